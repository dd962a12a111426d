/*
 * Reads each child of a conference-options capability as an announcement name, then maps that name
 * to the texts of its option children and to the option marked default="true".
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class AnnouncementOptionsCapability extends Capability {

	private Map<String, Object[]> m_announcementOptions;
	private Map<String, Object> m_defaultOptionValues;
	
	@SuppressWarnings("unchecked")
	public AnnouncementOptionsCapability(Element element) throws Exception{
		super(element);
		m_announcementOptions = new HashMap<String, Object[]>();
		m_defaultOptionValues = new HashMap<String, Object>();
		// Every child becomes a key whatever its name. A child with no option children maps to an
		// empty array, and a repeated name replaces the earlier entry.
		for (Object elementChild : element.getChildren()) {
			Element announcementElement = (Element)elementChild;
			List<Object> optionNames = new ArrayList<Object>();
			String announcementName = announcementElement.getName();
			for (Object announcementElementChild : announcementElement.getChildren(AdaptorCapabilities.OPTION)) {
				Element optionElement = (Element)announcementElementChild;
				Object optionName = optionElement.getText();
				optionNames.add(optionName);
				
				String defaultFlagString = optionElement.getAttributeValue("default");
				// The match is case-sensitive, so "TRUE" is not a default. If several options are
				// marked default, the last one is kept, and a name with none has no entry.
				if(defaultFlagString != null && defaultFlagString.equals("true")){
						m_defaultOptionValues.put(announcementName, optionName);
				}
			}
			m_announcementOptions.put(announcementName, optionNames.toArray());
		}
	}


	public Map<String, Object[]> getAnnouncementOptions() {
		return m_announcementOptions;
	}
	
	public Map<String, Object> getDefaultOptionValues() {
		return m_defaultOptionValues;
	}

}
