/*
 * Moves all participants back into the main conference. It does so only when the adaptor has an
 * enabled "breakout-room" capability; otherwise nothing happens. The reply is always an empty map,
 * so the caller cannot tell whether a move took place.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.BreakoutCapability;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class MoveAllToMainConference implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) parameters.get("conference-id");
		
		// The lookup is cast to BreakoutCapability, so "breakout-room" must map to that class. An
		// enabled web audio breakouts capability alone does not allow this move, although it does
		// allow listing sub-conferences.
		BreakoutCapability breakoutCap = (BreakoutCapability) capabilities.getBridgeCapability("breakout-room");
		if(breakoutCap != null && breakoutCap.isEnabled()) {
			adaptorInstance.moveAllToMainConference(conferenceId);
		}
		
		return responseMap;
	}
	
}
