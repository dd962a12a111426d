/*
 * Checks that an adaptor instance can be obtained and returns an empty map. The instance itself is
 * discarded, so the check fails only if getting the instance throws.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class HealthCheck implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		return responseMap;
	}
}
