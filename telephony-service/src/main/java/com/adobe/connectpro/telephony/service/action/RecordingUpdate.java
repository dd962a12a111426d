/*
 * Starts or stops conference recording on the adaptor depending on the "type" param. A start
 * request first checks any supplied file name with ESAPI and rejects a bad name with a
 * StatusException before the adaptor is called. A stop is always attributed to the host, any other
 * type does nothing, and the response map is always empty.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

import org.owasp.esapi.ESAPI;

public class RecordingUpdate implements TelephonyAction {

	@Override
	public Map<String, Object> execute(RTMPConnection rtmpConn,
			AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> params)
			throws AdaptorException, StatusException {
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();

		String conferenceId = (String) params.get("conference-id");
		if (((String) params.get("type")).equals("start")) {
			// validate file-name
			if(params.containsKey("file-name")) {
				String fileNameToValidate = (String) params.get("file-name");
				if((fileNameToValidate == null) || (fileNameToValidate.length() == 0)) {
					throw new StatusException("invalid", "missing", "file-name");
				} else {
					try {
						// The name must pass the "FileName" rule under the "URLContext" context,
						// be at most 255 characters, and not be null.
						if (!ESAPI.validator().isValidInput("URLContext",
								fileNameToValidate, "FileName", 255, false)) {
							throw new StatusException("invalid", "format", "file-name");
						}
					} catch (Exception e2) {
						// Any exception from the validator, including the StatusException thrown
						// just above, surfaces as the same format error.
						throw new StatusException("invalid", "format", "file-name");
					}
				}
			}
			
			adaptorInstance.startRecording(conferenceId, (String) params.get("file-name"));
		} else if (((String) params.get("type")).equals("stop")) {
			adaptorInstance.stopRecording(conferenceId, TelephonyAdaptor.StopRecordingCause.HOST_REQUEST);
		}
		return responseMap;
	}

}
