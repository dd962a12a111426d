/*
 * Moves a telephony user into a sub-conference on the bridge, but only when the adaptor reports
 * breakout support. It reads the capabilities and the adaptor instance from the handler, checks
 * two capability entries, and hands the move to the adaptor. The returned map is always empty, so
 * callers learn of failure only through an AdaptorException.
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
import java.util.Map;

public class MoveUserToSubConference implements TelephonyAction {

	@Override
	public Map<String, Object> execute(RTMPConnection rtmpConn,
			AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> params)
			throws AdaptorException {

		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) params.get("conference-id");
		// Either lookup may return null when the bridge does not list that capability, which is
		// why the condition below checks both for null before calling isEnabled.
		BreakoutCapability breakoutCapability = (BreakoutCapability) capabilities.getBridgeCapability("breakout-room");
		WebAudioBreakoutsCapability webBreakoutCapability = (WebAudioBreakoutsCapability) capabilities.getBridgeCapability("web-audio-breakouts");
		// Either web-audio breakouts or breakout rooms alone is enough; with neither enabled the
		// request is silently ignored.
		if(( webBreakoutCapability != null && webBreakoutCapability.isEnabled()) || ( breakoutCapability != null && breakoutCapability.isEnabled())){
			String  userid = (String)(params.get("telephony-user-id"));
			String subConferenceId = (String)params.get("subconference-id");
			adaptorInstance.moveUserToSubConference(conferenceId, userid, subConferenceId);
		}
		return responseMap;
	}

}
