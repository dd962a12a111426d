/*
 * Starts or ends a conference according to the request's "type" value. The handler is told of the
 * update request, together with the connection, before the type is checked, so an invalid type
 * still reaches it. Any type other than "start" or "end" raises a StatusException.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class ConferenceUpdate implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException, StatusException {
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) parameters.get("conference-id");
		adaptorInstanceHandler.conferenceUpdateRequested(conferenceId, rtmpConnection);
		
		// The comparison is exact and case-sensitive, so a value such as "Start" is rejected as
		// invalid.
		if(((String)parameters.get("type")).equals("start")) {
			adaptorInstance.startConference(conferenceId);
		} else if(((String)parameters.get("type")).equals("end")) {
			adaptorInstance.endConference(conferenceId);
		} else {
			throw new StatusException("invalid", "format", "type");
		}
		return responseMap;
	}
}
