/*
 * Keeps the search and replacement expressions from a number-mask capability's child elements and
 * returns them together with the enabled flag as a map.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class BreezeNumberMaskCapability extends Capability {

        private String searchExpression;
        private String replacementExpression;
        
        private String SEARCH_EXPRESSION = "search-expression";
        private String REPLACE_EXPRESSION = "replacement-expression";
	
	public BreezeNumberMaskCapability(Element element) throws Exception {
		super(element);
                // getChildText gives null when the child element is absent, and that null is
                // carried into getValue's map.
                searchExpression = element.getChildText(SEARCH_EXPRESSION);
                replacementExpression = element.getChildText(REPLACE_EXPRESSION);
	}
        
        /**
         * Builds a new map on each call with the keys enabled, search-expression and
         * replacement-expression, so changing it does not affect this object.
         */
        public Map<String, Object> getValue(){
            Map<String, Object> valueMap = new HashMap<String, Object>();
            valueMap.put("enabled", super.isEnabled());
            valueMap.put(SEARCH_EXPRESSION, searchExpression);
            valueMap.put(REPLACE_EXPRESSION, replacementExpression);
            return valueMap;
        }
}
