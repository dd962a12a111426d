/*
 * Sets one conference option by name, trying three kinds in turn. It first tries a known
 * conference option, then a known announcement option, and finally passes the name through as a
 * free-form custom option. The value is always sent as its toString text, and the reply is an
 * empty map.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.AnnouncementOption;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.Map;

public class ConferenceOptionUpdate implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		String conferenceId = (String) parameters.get("conference-id");
		String optionName = (String) parameters.get("name");
		String optionValue = parameters.get("value").toString();
		// An IllegalArgumentException from either the name lookup or the adaptor's setter moves on
		// to the next kind. For example, a name matching neither enum reaches
		// setCustomConferenceOption unchanged.
		try {
			ConferenceOption basicOption = ConferenceOption.valueOfCustom(optionName);
			adaptorInstance.setConferenceOption(conferenceId, basicOption, optionValue);
		} catch (IllegalArgumentException argumentExceptionBasic) {
			try {
				AnnouncementOption announcementOption = AnnouncementOption.valueOfCustom(optionName);
				adaptorInstance.setAnnouncementOption(conferenceId, announcementOption, optionValue);
			} catch (IllegalArgumentException argumentExceptionAnnouncement) {
				adaptorInstance.setCustomConferenceOption(conferenceId, optionName, optionValue);
			}
		}
		return responseMap;
	}
}
