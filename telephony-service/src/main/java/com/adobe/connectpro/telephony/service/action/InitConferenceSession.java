/*
 * Opens a new conference session from the request's profile fields. TelephonyManager converts the
 * fields to string telephony info, which is passed to the adaptor. The resulting conference id is
 * returned under "conference-id", stored on the connection, and registered with the handler
 * together with that connection.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class InitConferenceSession implements TelephonyAction {
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		Map<String, Object> profileFieldsObject = (Map<String, Object>) parameters.get("profile-fields");
		Map<String, String> telephonyFieldInfo = TelephonyManager.buildTelephonyInfoFromRequest(profileFieldsObject);
		String conferenceId = adaptorInstance.initConferenceSession(telephonyFieldInfo);
		responseMap.put("conference-id", conferenceId);
		// The same two binding steps end the Telephony Service failover path in
		// ConferenceReconnect, so both ways of starting a session leave the connection and handler
		// in the same state.
		rtmpConnection.setConferenceId(conferenceId);
		adaptorInstanceHandler.conferenceSessionStarted(conferenceId, rtmpConnection);
		return responseMap;
	}
}
