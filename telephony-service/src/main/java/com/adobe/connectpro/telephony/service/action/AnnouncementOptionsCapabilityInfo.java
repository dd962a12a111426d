/*
 * Answers a request for announcement settings. It scans the adaptor's bridge capabilities for an
 * enabled announcement-options capability and copies that capability's option list and default
 * values into the reply map. With no capabilities loaded, or no enabled match, the reply is an
 * empty map.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AnnouncementOptionsCapability;
import com.adobe.connectpro.telephony.service.prefs.capabilities.Capability;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnouncementOptionsCapabilityInfo implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		if(capabilities != null) {
			List<Capability> bridgeCapabilityList = capabilities.getBridgeCapabilites();
			// Every enabled match writes the same two keys, so if the list held more than one, the
			// last one in list order would be the one that is returned.
			for(Capability bridgeCapability : bridgeCapabilityList) {
				if(bridgeCapability !=null && bridgeCapability.isEnabled()) {
					if(bridgeCapability instanceof AnnouncementOptionsCapability) {
						AnnouncementOptionsCapability conferenceOptionsCapability = (AnnouncementOptionsCapability) bridgeCapability;
						responseMap.put("announcement-options", conferenceOptionsCapability.getAnnouncementOptions());
						responseMap.put("default-option-values", conferenceOptionsCapability.getDefaultOptionValues());
					}
				}
			}
		}
		return responseMap;
	}
}
