/*
 * Restores a conference after a failover. If the request's conference id is still pending failover
 * in the handler, the new connection is attached to it and the reply returns at once. A background
 * thread later pushes the conference info and user list through a "conferenceReconnected"
 * callback. Otherwise the conference is rebuilt from the profile fields, and its new id is bound
 * to the connection and registered with the handler.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;
import com.adobe.connectpro.telephony.service.util.InterfaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConferenceReconnect implements TelephonyAction {
	
	protected Logger logger = Logger.getLogger(getClass().getName());
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler,
			Map<String, Object> parameters) throws AdaptorException {
		final TelephonyAdaptor adaptorInstance = adaptorInstanceHandler.getAdaptorInstance();
		final String conferenceId = (String) parameters.get("conference-id");
		Map<String, Object> responseMap = new HashMap<String, Object>();
		
		if (conferenceId != null && ! "".equals(conferenceId)) {
			// Connect failover scenario - the conference may still be pending failover in Telephony Service
			logger.info("This is a Connect failover case for conferenceId: " + conferenceId);
			if (adaptorInstanceHandler.isPendingFailover(conferenceId)) {
				// The connection is bound and handed to the handler before the thread starts, so
				// the handler already knows this connection when the callback runs.
				rtmpConnection.setConferenceId(conferenceId);
				adaptorInstanceHandler.rtmpReconnected(conferenceId, rtmpConnection);
				
				new Thread() {
					@Override
					public void run() {
						// Wait a moment before sending the reconnect callback
						try {
							// The one-second pause delays the callback after the synchronous
							// reply, and an interrupt only cuts the wait short.
							Thread.sleep(1000);
						} catch (InterruptedException ignore) {
						}
						try {
							// An adaptor failure here is logged, and the callback is still sent
							// with whatever entries were put before the failure. A null conference
							// info becomes an empty map, and a null user list becomes an empty
							// array.
							Map<String, Object> convertedConferenceInfo = new HashMap<String, Object>();
							ConferenceInfo conferenceInfo = adaptorInstance.getConferenceInfo(conferenceId);
							if (conferenceInfo != null) {
								convertedConferenceInfo = InterfaceUtils.toMap(conferenceInfo);
							}
							responseMap.put("conference-info", convertedConferenceInfo);
							List<Object> convertedUserList = new ArrayList<Object>();
							List<TelephonyUserInfo> userList = adaptorInstance.getUserList(conferenceId);
							if(userList != null) {
								for(TelephonyUserInfo userInfo : userList) {
									convertedUserList.add(InterfaceUtils.toMap(userInfo));
								}
							}
							responseMap.put("telephony-user-list", convertedUserList.toArray());
						} catch (AdaptorException e) {
							logger.info("Adaptor threw exception while retrieving user list", e);
						}
						rtmpConnection.telephonyCallback("conferenceReconnected", responseMap, false);
					}
				}.start();
				// The map returned here is the same object the thread fills in afterwards, so the
				// immediate reply and the callback share it.
				return responseMap;
			} else {
				logger.info("Conference is already lost before Connect failover was initiated for conferenceId: " + conferenceId
						+ " We can still handle it as Telephony Service failover case.");
			}
		}
		
		// Telephony Service failover scenario
		boolean lastStartedState = (Boolean) parameters.get("last-started-state");
		logger.info("This is a Telephony Service failover case. Pre-failover started state:" + lastStartedState);
		Map<String, Object> profileFieldsObject = (Map<String, Object>) parameters.get("profile-fields");
		Map<String, String> telephonyFieldInfo = TelephonyManager.buildTelephonyInfoFromRequest(profileFieldsObject);
		
		String newConferenceId;
		// The pre-failover started state is unboxed from the request, so "last-started-state" must
		// be present. It chooses between reconnecting with the last known users and starting a
		// fresh session.
		if (lastStartedState) {
			List<TelephonyUserInfo> lastKnownUserList = new ArrayList<TelephonyUserInfo>();
			if (parameters.containsKey("user-list")) {
				// Each "user-list" entry must be a map that InterfaceUtils can convert to user
				// info. Without the key, the adaptor receives an empty list.
				Object[] userList = (Object[]) parameters.get("user-list");
				for (Object user : userList) {
					lastKnownUserList.add(InterfaceUtils.toTelephonyUserInfo((Map<String, Object>) user));
				}
			}
			newConferenceId = adaptorInstance.reconnectConference(telephonyFieldInfo, lastKnownUserList);
		} else {
			newConferenceId = adaptorInstance.initConferenceSession(telephonyFieldInfo);
		}
		responseMap.put("conference-id", newConferenceId);
		rtmpConnection.setConferenceId(newConferenceId);
		adaptorInstanceHandler.conferenceSessionStarted(newConferenceId, rtmpConnection);
		
		return responseMap;
	}
}
