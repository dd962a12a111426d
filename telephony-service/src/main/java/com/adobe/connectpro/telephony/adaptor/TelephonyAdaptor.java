package com.adobe.connectpro.telephony.adaptor;

import java.util.List;
import java.util.Map;

/**
 * An audio-bridge plug-in. TelephonyManager loads the class named in telephony-settings.xml through
 * its single no-argument constructor, then calls initAdaptor.
 */
public interface TelephonyAdaptor {

	/**
	 * Why a recording is stopped.
	 */
	public enum StopRecordingCause {
		HOST_REQUEST
	}

	void initAdaptor(TelephonyCallback callback, Map<String, String> settings, String instanceId) throws AdaptorException;

	void destroyAdaptor();

	/**
	 * The profile fields the bridge needs, or null.
	 */
	List<AdaptorField> getTelephonyFieldInfo();

	/**
	 * The bridge's dial-in sequence, or null to keep the configured one.
	 */
	List<DialInStep> getDialInSteps();

	/**
	 * Throws ValidateException naming the fields that are missing or malformed.
	 */
	List<ConferenceNumber> validateTelephonyProfile(Map<String, String> telephonyInfo) throws AdaptorException;

	String initConferenceSession(Map<String, String> telephonyInfo) throws AdaptorException;

	String reconnectConference(Map<String, String> telephonyInfo, List<TelephonyUserInfo> lastKnownUserList) throws AdaptorException;

	void destroyConferenceSession(String conferenceId);

	void startConference(String conferenceId) throws AdaptorException;

	void endConference(String conferenceId) throws AdaptorException;

	ConferenceInfo getConferenceInfo(String conferenceId) throws AdaptorException;

	List<TelephonyUserInfo> getUserList(String conferenceId) throws AdaptorException;

	String dialOut(String conferenceId, String phoneNumber, TelephonyUserInfo.UserType userType, String userName, boolean isVideo) throws AdaptorException;

	void hangUp(String conferenceId, String telephonyUserId) throws AdaptorException;

	void muteAll(String conferenceId) throws AdaptorException;

	void setUserOption(String conferenceId, String telephonyUserId, UserOption option, String value) throws AdaptorException;

	void setCustomUserOption(String conferenceId, String telephonyUserId, String optionName, String value) throws AdaptorException;

	void setConferenceOption(String conferenceId, ConferenceOption option, String value) throws AdaptorException;

	void setAnnouncementOption(String conferenceId, AnnouncementOption option, String value) throws AdaptorException;

	void setCustomConferenceOption(String conferenceId, String optionName, String value) throws AdaptorException;

	List<String> getSubConferenceIds(String conferenceId, int maxSubConferences) throws AdaptorException;

	void moveUserToSubConference(String conferenceId, String telephonyUserId, String subConferenceId) throws AdaptorException;

	void moveAllToMainConference(String conferenceId) throws AdaptorException;

	void startRecording(String conferenceId, String fileName) throws AdaptorException;

	void stopRecording(String conferenceId, StopRecordingCause cause) throws AdaptorException;

	/**
	 * Downloads each URL, sending the headers, into downloadPath, then reports
	 * audioDownloadComplete with the id returned here.
	 */
	String addPendingAudioDownload(String[] downloadURLs, String[] headers, String downloadPath) throws AdaptorException;
}
