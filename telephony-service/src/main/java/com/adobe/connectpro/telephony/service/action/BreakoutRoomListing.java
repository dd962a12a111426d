/*
 * Lists the sub-conference ids of a conference when the adaptor reports breakout rooms or web
 * audio breakouts as enabled. It reads the conference id and a cap on the number of
 * sub-conferences from the request and asks the adaptor for the ids. The ids are returned as an
 * array under "subconference-id-list"; otherwise the reply is empty.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.BreakoutCapability;
import com.adobe.connectpro.telephony.service.prefs.capabilities.WebAudioBreakoutsCapability;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BreakoutRoomListing implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) parameters.get("conference-id");
		String maxSubConfsString = (String)parameters.get("max-sub-confs");
		// The cap arrives as a string and is parsed before any capability check, so a missing or
		// non-numeric "max-sub-confs" ends the call with a NumberFormatException even when
		// breakouts are disabled.
		int maxSubConfs = Integer.parseInt(maxSubConfsString);

		
		if(capabilities != null) {
			// Both lookups are cast to their concrete classes, so each id must map to a capability
			// of that class or the cast throws ClassCastException.
			BreakoutCapability breakoutCapabilities = (BreakoutCapability) capabilities.getBridgeCapability("breakout-room");
			WebAudioBreakoutsCapability webBreakoutCapabilities = (WebAudioBreakoutsCapability) capabilities.getBridgeCapability("web-audio-breakouts");
			/* Sub conferences are listed when either breakout rooms or web audio breakouts are enabled */
			if((breakoutCapabilities!=null && breakoutCapabilities.isEnabled()) || (webBreakoutCapabilities!=null && webBreakoutCapabilities.isEnabled())) {
				List<String> subconferenceIds = adaptorInstance.getSubConferenceIds(conferenceId,maxSubConfs);
				responseMap.put("subconference-id-list", subconferenceIds.toArray());
			}
		}
		return responseMap;
	}
}
