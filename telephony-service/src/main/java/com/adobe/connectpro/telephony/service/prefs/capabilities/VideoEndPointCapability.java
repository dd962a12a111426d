/*
 * For each child of a video-end-point capability element, records three things keyed by the
 * child's element name: its enabled flag, the texts of its option children, and the option marked
 * default="true". Each of these is kept in its own map. The getters return the live maps.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class VideoEndPointCapability extends Capability {

	private Map<String, String> defaultOptionValues;
	private Map<String, Boolean> enabledOptions;
	private Map<String, Object[]> videoOptions;

	@SuppressWarnings("unchecked")
	public VideoEndPointCapability(Element element) throws Exception{
		super(element);
        defaultOptionValues = new HashMap<String, String>();
        enabledOptions = new HashMap<String, Boolean>();
        videoOptions = new HashMap<String, Object[]>();
		
		for (Object elementChild : element.getChildren()) {
			Element videoCapabilityElement = (Element)elementChild;
			// parseBoolean gives false for a missing attribute, so a child without enabled is
			// recorded as disabled rather than left out.
			boolean enabled = Boolean.parseBoolean(videoCapabilityElement.getAttributeValue(AdaptorCapabilities.ENABLED));
			enabledOptions.put(videoCapabilityElement.getName(), enabled);
			List<String> optionNames = new ArrayList<String>();
			for (Object videoCapabilityElementChild : videoCapabilityElement.getChildren(AdaptorCapabilities.OPTION)) {
				Element optionElement = (Element)videoCapabilityElementChild;
				String optionName = optionElement.getText();
				optionNames.add(optionName);
				
				String defaultString = optionElement.getAttributeValue("default");
				// The match is case-sensitive, and when several options are marked default the
				// last one wins. A child with no default option has no key in defaultOptionValues.
				if(defaultString != null && defaultString.equals("true")){
						defaultOptionValues.put(videoCapabilityElement.getName(), optionName);
				}
			}
			// A child with no option children maps to an empty array. A repeated child name
			// overwrites its earlier entries in all three maps.
			videoOptions.put(videoCapabilityElement.getName(), optionNames.toArray());
		}
	}

	public Map<String, String> getDefaultOptionValues() {
		return defaultOptionValues;
	}

	public Map<String, Boolean> getEnabledOptions() {
		return enabledOptions;
	}

	public Map<String, Object[]> getVideoOptions() {
		return videoOptions;
	}

	
}
