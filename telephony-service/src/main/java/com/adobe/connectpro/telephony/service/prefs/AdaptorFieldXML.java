package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.adaptor.AdaptorField;
import com.adobe.connectpro.telephony.service.error.InitException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Adaptor field read from one custom-field XML element. It also flattens a field list into
 * parallel string arrays for redisplaying a form.
 */
public class AdaptorFieldXML
        extends AdaptorField {
    public static final String USER_SPECIFIED = "user-specified";
    public static final String DISPLAY_IN_MEETING = "display-in-meeting";

    public static final String NAME = "name";
    public static final String XML_NAME = "xml-name";
    public static final String INPUT_TYPE = "input-type";
    public static final String REQUIRED = "required";

    /**
     * Converts the given adaptor fields to a multi-value map, which is used to split the AdaptorField
     * iteration and Object's toMap() part. This is necessary for error-page iteration and it expects a
     * multi-value map in the request.
     * <p>
     * E.g.
     * [Field-1(required=false, XMLName=fieldId1, name=f1), Field-2 (required=true, XMLName=fieldId2, name=f2)]
     * should be converted to
     * {
     *      "name"           is "f1","f2",
     *      "xml-name"       is "fieldId1", "fieldId2",
     *      "required"       is "false", "true"
     * }
     * To summarize, the returned map will contain key for each attribute of the AdaptorField. Each value will
     * contain an entry per AdaptorField object. Their order corresponds to that of their respective AdaptorField
     * object. Hidden fields are reported with the text input type and "is-hidden" set to "true".
     *
     * @param adaptorFields - list of AdaptorField objects to process
     * @return a multi-value map containing the mapping for the {@link AdaptorField} attributes for the provided list.
     */
    public static Map<String, String[]> getAsMultiValueMap(List<AdaptorField> adaptorFields) {
        // Every array has the list's length, and index i in each array describes the i-th field.
        // An empty list gives a map of seven empty arrays.
        Map<String, String[]> multiValueMap = new HashMap<String, String[]>();
        int fieldCount = adaptorFields.size();
        String[] names = new String[fieldCount];
        String[] xmlNames = new String[fieldCount];
        String[] inputTypes = new String[fieldCount];
        String[] requiredFlags = new String[fieldCount];
        String[] displayInMeetingFlags = new String[fieldCount];
        String[] userSpecifiedFlags = new String[fieldCount];
        String[] hiddenFlags = new String[fieldCount];
        
        int fieldArrayIndex = 0;
        for (AdaptorField adaptorField : adaptorFields) {
            names[fieldArrayIndex] = adaptorField.getName();
            xmlNames[fieldArrayIndex] = adaptorField.getFieldId();
            AdaptorField.UIType uIType = adaptorField.getUIType();
            // Hidden fields are reported as TEXT with is-hidden set to "true", so input-type never
            // carries HIDDEN.
            if (uIType == AdaptorField.UIType.HIDDEN) {
                uIType = AdaptorField.UIType.TEXT;
                hiddenFlags[fieldArrayIndex] = "true";
            } else {
                hiddenFlags[fieldArrayIndex] = "false";
            }
            inputTypes[fieldArrayIndex] = uIType.toString();
            requiredFlags[fieldArrayIndex] = String.valueOf(adaptorField.isRequired());
            displayInMeetingFlags[fieldArrayIndex] = String.valueOf(adaptorField.getInMeetingDisplayLevel());
            userSpecifiedFlags[fieldArrayIndex] = String.valueOf(adaptorField.isUserDefined());
            fieldArrayIndex++;
        }
        multiValueMap.put(NAME, names);
        multiValueMap.put(XML_NAME, xmlNames);
        multiValueMap.put(INPUT_TYPE, inputTypes);
        multiValueMap.put("is-hidden", hiddenFlags);
        multiValueMap.put(REQUIRED, requiredFlags);
        multiValueMap.put(DISPLAY_IN_MEETING, displayInMeetingFlags);
        multiValueMap.put(USER_SPECIFIED, userSpecifiedFlags);
        return multiValueMap;
    }

    
    /**
     * Attribute names match case-insensitively, and unknown attributes are ignored. A missing
     * attribute leaves the inherited value. If two attributes differ only in case, the later one
     * wins.
     */
    public AdaptorFieldXML(Element adaptorCustomFieldElement)
            throws InitException {
        List customFieldAttributes = adaptorCustomFieldElement.getAttributes();
        Iterator fieldAttributeIterator = customFieldAttributes.iterator();

        while (fieldAttributeIterator.hasNext()) {
            Attribute fieldAttribute = (Attribute) fieldAttributeIterator.next();
            String fieldAttributeName = fieldAttribute.getName();

            if (fieldAttributeName.equalsIgnoreCase(NAME)) {
                setName(fieldAttribute.getValue());
            } else if (fieldAttributeName.equalsIgnoreCase(XML_NAME)) {
                setFieldId(fieldAttribute.getValue());
            } else if (fieldAttributeName.equalsIgnoreCase(INPUT_TYPE)) {
                setUIType(AdaptorField.UIType.valueOfCustom(fieldAttribute.getValue()));
            } else if (fieldAttributeName.equalsIgnoreCase(USER_SPECIFIED)) {
                // Boolean.parseBoolean gives true only for "true" in any case. Every other value,
                // including a misspelling, gives false.
                setUserDefined(Boolean.parseBoolean(fieldAttribute.getValue()));
            } else if (fieldAttributeName.equalsIgnoreCase(REQUIRED)) {
                setRequired(Boolean.parseBoolean(fieldAttribute.getValue()));
            } else if (fieldAttributeName.equalsIgnoreCase(DISPLAY_IN_MEETING)) {
                setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.valueOfCustom(fieldAttribute.getValue()));
            }
        }
    }
}
