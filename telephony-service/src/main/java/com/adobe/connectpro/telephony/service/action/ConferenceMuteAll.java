/*
 * Mutes every participant of a conference through the adaptor. It does so only when the adaptor's
 * bridge capabilities include an enabled "mute-all" entry. The reply is always an empty map.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.MuteAllCapability;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class ConferenceMuteAll implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) parameters.get("conference-id");
		// The null check keeps the lookup from running when no capabilities are loaded. The result
		// is cast to MuteAllCapability, so the "mute-all" id must map to that class or the cast
		// throws ClassCastException.
		MuteAllCapability muteAllCapability = capabilities == null ? null : (MuteAllCapability) capabilities.getBridgeCapability("mute-all");
		
		// Without capabilities or the capability nothing is muted, and the same empty response is
		// returned. The caller cannot tell a skipped mute from a done one.
		if(muteAllCapability != null && muteAllCapability.isEnabled()) {
			adaptorInstance.muteAll(conferenceId);
		}
		return responseMap;
	}
}
