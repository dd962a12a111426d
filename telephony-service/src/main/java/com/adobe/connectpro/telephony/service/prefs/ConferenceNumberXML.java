/*
 * Builds conference numbers from XML elements and flattens lists of them for callers. Each
 * element's "location" attribute and text give one number. Two static helpers turn a list into an
 * array of per-number maps or into a map of parallel arrays, both in list order.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.util.InterfaceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ConferenceNumberXML
        extends ConferenceNumber {
    private static final String LOCATION = "location";
    private static final String CONF_NUMBER = "conf-number";
    
    /**
     * Location is set only when the attribute exists; otherwise it is left as the base class sets
     * it.
     */
    public ConferenceNumberXML(Element confNumberElement)
            throws InitException {
        if (confNumberElement.getAttribute(LOCATION) != null) {
            setLocation(confNumberElement.getAttribute(LOCATION).getValue());
        }

        setConfNumber(confNumberElement.getText());
    }

    /**
     * One map per number, at the same index as in the list; an empty list gives an empty array.
     */
    public static Object[] getAsMapArray(List<ConferenceNumber> conferenceNumbers) {
        @SuppressWarnings("unchecked")
        Map<String, Object>[] conferenceNumberResponse = (Map<String, Object>[]) new Map[conferenceNumbers.size()];
        int arrayIndex = 0;
        for (ConferenceNumber conferenceNumber : conferenceNumbers) {
            conferenceNumberResponse[arrayIndex++] = InterfaceUtils.toMap(conferenceNumber);
        }
        return conferenceNumberResponse;
    }

    /**
     * For example [(123, "A"), (456, "B")] gives location → ["A","B"] and conf-number →
     * ["123","456"]; index i in both arrays refers to the same entry.
     */
    public static Map<String, String[]> getAsMultiValueMap(List<ConferenceNumber> conferenceNumbers) {
        Map<String, String[]> multiValueMap = new HashMap<String, String[]>();
        int fieldCount = conferenceNumbers.size();
        String[] numbers = new String[fieldCount];
        String[] locations = new String[fieldCount];
        int fieldArrayIndex = 0;
        for (ConferenceNumber conferenceNumber : conferenceNumbers) {
            numbers[fieldArrayIndex] = conferenceNumber.getConfNumber();
            locations[fieldArrayIndex] = conferenceNumber.getLocation();
            fieldArrayIndex++;
        }
        multiValueMap.put(LOCATION, locations);
        multiValueMap.put(CONF_NUMBER, numbers);
        return multiValueMap;
    }
}
