/*
 * Sets a per-user option in a conference, preferring a known option and falling back to a
 * free-form custom one. The name is mapped through UserOption.valueOfCustom, and when an
 * IllegalArgumentException is raised the raw name goes to setCustomUserOption instead. The
 * returned map is always empty.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class UserOptionUpdate implements TelephonyAction {

	@Override
	public Map<String, Object> execute(RTMPConnection rtmpConn,
			AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> params)
			throws AdaptorException {

		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) params.get("conference-id");
		String optionName = (String) params.get("name");
		// toString lets non-string values pass through as text; for example, a Boolean true
		// becomes "true".
		String optionValue = params.get("value").toString();
		String userId = (String) params.get("telephony-user-id");
		
		try {
			UserOption option = UserOption.valueOfCustom(optionName);
			adaptorInstance.setUserOption(conferenceId, userId, option, optionValue);
		} catch (IllegalArgumentException e) {
			adaptorInstance.setCustomUserOption(conferenceId, userId, optionName, optionValue);
		}
		return responseMap;
	}
}
