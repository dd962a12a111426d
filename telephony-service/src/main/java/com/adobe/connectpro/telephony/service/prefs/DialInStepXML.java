package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.adaptor.DialInStep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Dial-in step read from an element: the element name gives the type, and the text gives the
 * value.
 */
public class DialInStepXML
        extends DialInStep {

    /**
     * Constructor initializes the corresponding member variables from the provided <code>dialInStepElement</code>
     *
     * @param dialInStepElement the {@link Element} describing the dial-in step
     */
    public DialInStepXML(Element dialInStepElement) {
        final String elementName = dialInStepElement.getName();
        // The type comes from the element's name, not from an attribute.
        setType(DialInStep.StepType.valueOfCustom(elementName));
        setValue(dialInStepElement.getText());
    }

    /**
     * Converts the provided dialInSteps to a multi-value map, which is used to
     * split the iteration and Object's toMap() part. This is necessary for error-page iteration
     * and it expects a multi-value map in the request.
     *
     * @param dialInSteps to be converted into a multi-value map
     * @return a multi-value map containing the mapping for the {@link DialInStep} attributes for the provided list.
     */
    public static Map<String, String[]> getAsMultiValueMap(List<DialInStep> dialInSteps) {
        // Parallel arrays, where index i describes the i-th step. setValue assigns only one of
        // field-id or value per step.
        Map<String, String[]> multiValueMap = new HashMap<String, String[]>();
        int stepCount = dialInSteps.size();
        String[] types = new String[stepCount];
        String[] fixedValues = new String[stepCount];
        String[] fieldIds = new String[stepCount];

        int fieldArrayIndex = 0;
        for (DialInStep dialInStep : dialInSteps) {
            types[fieldArrayIndex] = dialInStep.getType().toString();
            fixedValues[fieldArrayIndex] = dialInStep.getFixedValue();
            fieldIds[fieldArrayIndex] = dialInStep.getFieldId();
            fieldArrayIndex++;
        }
        multiValueMap.put("step-type", types);
        multiValueMap.put("field-id", fieldIds);
        multiValueMap.put("value", fixedValues);
        return multiValueMap;
    }


    /**
     * A value enclosed in curly braces refers to a field id; any other value is a fixed value.
     */
    protected void setValue(String value) {
        // "{pin}" becomes field id "pin", and "{}" gives an empty field id. "123#", "{pin" and
        // empty text are fixed values.
        if (value.startsWith("{") && value.endsWith("}")) {
            setFieldId(value.substring(1, value.length() - 1));
        } else {
            setFixedValue(value);
        }
    }
}
