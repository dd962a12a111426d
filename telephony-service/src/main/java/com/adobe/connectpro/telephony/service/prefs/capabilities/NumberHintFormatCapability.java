/*
 * Reduces a number hint format capability's value attribute to one of two format names.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import org.jdom.Element;

public class NumberHintFormatCapability extends Capability {
	
        private String value;
        private String E164_FORMAT = "E164";
        private String US_FORMAT = "US";
        
	public NumberHintFormatCapability(Element element) throws Exception{
		super(element);
                value = element.getAttributeValue("value");
                // "e164" in any case becomes "E164"; everything else, including a missing
                // attribute, becomes "US".
                if(E164_FORMAT.equalsIgnoreCase(value)) value = E164_FORMAT;
                else value = US_FORMAT;
	}

	public String getValue() {
		return value;
	}

}
