package com.adobe.connectpro.telephony.adaptor;

import java.util.List;
import java.util.Map;

/**
 * What an adaptor tells the service, and asks of it, about its conferences. The service hands it
 * to TelephonyAdaptor.initAdaptor. Events must come from the adaptor's own threads, never from the
 * thread of a call the service made into the adaptor.
 */
public interface TelephonyCallback {

	void audioDownloadComplete(String downloadId, boolean success) throws SynchronousException;

	void audioRecordingStarted(String conferenceId, String downloadUrl, String downloadHeader) throws SynchronousException;

	void audioRecordingStopped(String conferenceId) throws SynchronousException;

	void audioRecordingFailed(String conferenceId) throws SynchronousException;

	void conferenceStarted(String conferenceId, ConferenceInfo conferenceInfo, List<TelephonyUserInfo> userList) throws SynchronousException;

	void conferenceReconnected(String conferenceId, ConferenceInfo conferenceInfo, List<TelephonyUserInfo> userList) throws SynchronousException;

	void conferenceEnded(String conferenceId) throws SynchronousException;

	void conferenceInfoUpdated(String conferenceId, ConferenceInfo conferenceInfo) throws SynchronousException;

	void startConferenceFailed(String conferenceId, FailureCode failureCode) throws SynchronousException;

	void reconnectFailed(String conferenceId, FailureCode failureCode) throws SynchronousException;

	void dialOutFailed(String conferenceId, String telephonyUserId, FailureCode failureCode) throws SynchronousException;

	void hangupFailed(String conferenceId, String telephonyUserId, FailureCode failureCode) throws SynchronousException;

	void movedToSubConferenceFailed(String conferenceId, String telephonyUserId, FailureCode failureCode) throws SynchronousException;

	void userOnline(String conferenceId, TelephonyUserInfo userInfo) throws SynchronousException;

	void userOnline(String conferenceId, TelephonyUserInfo userInfo, String principalId) throws SynchronousException;

	void userOffline(String conferenceId, String telephonyUserId) throws SynchronousException;

	void userInfoUpdated(String conferenceId, TelephonyUserInfo userInfo) throws SynchronousException;

	void userInfoUpdated(String conferenceId, List<TelephonyUserInfo> userInfoList) throws SynchronousException;

	void sendCustomMessage(String conferenceId, String[] telephonyUserIds, TelephonyUserInfo.UserType[] userTypes, String messageId, Map<String, String> messageParameters) throws SynchronousException;

	/**
	 * Blocks until the meeting answers whether the telephone user is a known meeting user.
	 */
	boolean isConnectProUser(String conferenceId, String telephonyUserId) throws SynchronousException;

	/**
	 * Blocks until the meeting answers whether it issued the token.
	 */
	boolean isValidTelephonyToken(String conferenceId, String telephonyToken) throws SynchronousException;

	boolean isActiveConferenceSession(String conferenceId);

	String getCallBackServerHostName();

	String getCallBackServerPort();
}
