/*
 * Contract for one telephony request handler: execute reads the request params, acts through the
 * handler's adaptor, and returns response fields, or signals failure with AdaptorException or
 * StatusException.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.Map;

public interface TelephonyAction {

	Map<String, Object> execute(RTMPConnection rtmpConn, AdaptorInstanceHandler adaptorInstanceHandler,
			Map<String, Object> params) throws AdaptorException, StatusException;

}
