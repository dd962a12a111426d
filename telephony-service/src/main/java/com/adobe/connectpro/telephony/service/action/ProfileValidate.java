/*
 * Validates a telephony profile built from the request params against the adaptor and reports the
 * outcome in the response map. On success the map carries the checked profile values and, when the
 * adaptor returns any, its conference numbers. A ValidateException becomes error codes in the map,
 * while any other adaptor failure is raised as a StatusException.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.prefs.ConferenceNumberXML;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProfileValidate implements TelephonyAction {
	private Logger logger = Logger.getLogger(this.getClass().getName());

	@Override
	public Map<String, Object> execute(RTMPConnection rtmpConn,
			AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> params)
			throws AdaptorException, StatusException {
		Map<String, String> telephonyInfo = TelephonyManager
				.buildTelephonyInfoFromRequest(params);
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();

		try {
			List<ConferenceNumber> conferenceNumbers = adaptorInstance
					.validateTelephonyProfile(telephonyInfo);
			// A null list means the adaptor returned no numbers, so the key is left out rather
			// than holding an empty array.
			if (conferenceNumbers != null) {
				responseMap.put("conference-number-list",
						ConferenceNumberXML.getAsMapArray(conferenceNumbers));
			}
			responseMap.put("profile-values", telephonyInfo);

		} catch (ValidateException e) {
			// An unreachable bridge is reported as an external error, not as bad input; every
			// other validation failure lists the rejected fields.
			if(e.getErrorCode().equals(FailureCode.TELEPHONY_SERVER_DOWN)){				
				responseMap.put("code", "ext-error");
				responseMap.put("subcode", "audio-bridge-unavailable");
			} else {
				responseMap.put("code", "invalid-parameters");
				responseMap.put("invalid-field-list",
						e.getInvalidFields().toArray());
			}
		} catch (AdaptorException e) {
			// this is not due to invalid parameters
			logger.info("Exception thrown by adaptor on validateTelephonyProfile ", e);
			// Only the adaptor's error code survives, as the subcode; the parameter name is null
			// because no single field is at fault.
			throw new StatusException("ext-error", e.getErrorCode().toString(), null);
		}
		return responseMap;
	}
}
