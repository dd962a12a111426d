/*
 * Either dials a phone number into a conference or hangs up a telephony user, depending on the
 * "unset" flag. A dial-out needs a non-blank phone number and a recognised user type. It also
 * takes optional "user-name" and "isVideo" values and returns the adaptor's new telephony user id.
 * A hang-up returns an empty map.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class ConferenceCallOut implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) parameters.get("conference-id");
		boolean isVideo = false;
		String userName = null;
		if(parameters.containsKey("isVideo")) {
			// The flag is read through toString, so both a Boolean and the text "true" or "false"
			// work. Any other text parses as false.
			String isVideoString = parameters.get("isVideo").toString();
			if(isVideoString != null) {
				isVideo = Boolean.parseBoolean(isVideoString);
			}
		}
		
		if(parameters.containsKey("user-name")) {
			userName = (String) parameters.get("user-name");
		}
		
		// "unset" is read through toString as well. A true Boolean or the string "true" in any
		// letter case selects hang-up, while an absent key or any other value selects dial-out.
		if(parameters.containsKey("unset") && Boolean.parseBoolean(parameters.get("unset").toString())) {
			String telephonyUserId = (String) parameters.get("telephony-user-id");
			adaptorInstance.hangUp(conferenceId, telephonyUserId);
		} else {
			String phoneNumber = (String) parameters.get("phone-number");
			TelephonyUserInfo.UserType userType = TelephonyUserInfo.UserType.valueOfCustom((String) parameters.get("user-type"));
			if(phoneNumber == null || phoneNumber.trim().length() == 0 || userType == null) {
				throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT, "Phone number and user type are required.");
			}
			String telephonyUserId = adaptorInstance.dialOut(conferenceId, phoneNumber, userType, userName, isVideo);
			responseMap.put("telephony-user-id", telephonyUserId);
		}
		return responseMap;
	}
}
