/*
 * Connects a telephony adaptor to RTMP connections. Adaptor callbacks are checked against the
 * conference maps and passed on as named telephonyCallback calls to the connection mapped to that
 * conference. A connection goes into the pending list in createConnection and moves to the active
 * map in conferenceSessionStarted. On rtmpDisconnected it moves to the failover map, where
 * rtmpReconnected can restore it; otherwise a timer task drops it and destroys the adaptor
 * session. Audio downloads are keyed by sco id and handed to the adaptor; on completion the files
 * are posted to the telephony API and the folder is deleted. A thread-local flag marks threads on
 * which callbacks checked as asynchronous are refused.
 */
package com.adobe.connectpro.telephony.adaptor.impl;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.SynchronousException;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.interservice.APIException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;
import com.adobe.connectpro.telephony.service.util.IOUtils;
import com.adobe.connectpro.telephony.service.util.InterfaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class AdaptorInstanceHandler implements TelephonyCallback {

	/**
	 * Connections made by createConnection that have no conference yet. Entries leave through
	 * conferenceSessionStarted, conferenceSessionFailed or rtmpReconnected.
	 */
	protected List<RTMPConnection> rtmpConnectionsPendingConferenceSession = Collections.synchronizedList(new ArrayList<RTMPConnection>());
	/**
	 * Conference id mapped to the connection that receives that conference's callbacks. Its size
	 * is the value getConferenceCount reports.
	 */
	protected Map<String, RTMPConnection> activeRtmpConnections = new ConcurrentHashMap<String, RTMPConnection>();
	/**
	 * Conferences whose connection dropped, held until failoverWaitTime passes or rtmpReconnected
	 * restores them. While a conference is here and not active, checkConferenceId returns false
	 * and callbacks for it are dropped rather than rejected.
	 */
	protected Map<String, RTMPConnection> conferenceSessionsPendingFailover = new ConcurrentHashMap<String, RTMPConnection>();
	
	private AdaptorCapabilities adaptorCapabilities;
	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Keyed by sco id. Completions arrive with the adaptor's download id, so getRecordingInfo
	 * scans the values to find the request.
	 */
	private Map<String, RecordingInfo> downloadRequests = new ConcurrentHashMap<String, RecordingInfo>();
	private TelephonyAdaptor adaptorInstance;
	/**
	 * One timer thread runs every failover cleanup task; destroy cancels it.
	 */
	private Timer sessionCleanupTimer = new Timer();
	
	/**
	 * False on each thread until setConnectProCallThread sets it; checkConferenceId reads it.
	 */
	private static final ThreadLocal<Boolean> isConnectProCallThread =
	new  ThreadLocal<Boolean>() {
	@Override protected Boolean initialValue() {
	return false;
	}
	};				
	
	/**
	 * Constructor
	 * @param adaptorCapabilities
	 * @param adaptorInstance
	 */
	public AdaptorInstanceHandler(AdaptorCapabilities adaptorCapabilities, TelephonyAdaptor adaptorInstance) {
		this.adaptorCapabilities = adaptorCapabilities;
		this.adaptorInstance = adaptorInstance;
	}

	/**
	 * Synchronized on the handler. Each URL becomes a file under downloadDirectory/scoId, named
	 * after the URL's last path segment. For example, scoId "123" and URL "a/b/rec1.mp3" give
	 * downloadDirectory/123/rec1.mp3.
	 */
	public synchronized void addPendingAudioDownload(String scoId, String[] downloadURLs, String[] headers) throws AdaptorException {
		// Requests are keyed by scoId, so a second request for the same sco is dropped until
		// audioDownloadComplete removes the first. Requests run one at a time, so two for the same
		// sco cannot both pass this check.
		if (downloadRequests.containsKey(scoId)) {
			logger.info("Ignoring this request. It is already in progress!!");
			return;
		}
		// Only a bare name passes, so the download folder is always created directly under the
		// download directory.
		if (!isPlainFileName(scoId)) {
			logger.info("Throwing IllegalArgumentException. Received invalid scoId for audio download: " + scoId);
			throw new IllegalArgumentException("Invalid scoId: " + scoId);
		}
		String downloadPath = GlobalSettings.getInstance().downloadDirectory + File.separator + scoId;
		// The result of mkdirs is not checked, so a folder that already exists is reused.
		new File(downloadPath).mkdirs();
		
		String[] downloadFiles = new String[downloadURLs.length];
		for (int i = 0; i < downloadURLs.length; i++) {
			// A URL with no '/' gives lastIndexOf -1, so the whole URL string becomes the file
			// name.
			String fileName = downloadURLs[i].substring(downloadURLs[i].lastIndexOf('/') + 1);
			downloadFiles[i] = downloadPath + File.separator + fileName;
		}
		
		// The request is stored only after the adaptor accepts it. If this call throws, nothing is
		// recorded and the same scoId can be requested again. The map is held until then, so an
		// audioDownloadComplete that comes at once waits for the request.
		synchronized (downloadRequests) {
			String downloadId = adaptorInstance.addPendingAudioDownload(downloadURLs, headers, downloadPath);
			RecordingInfo recordingInfo = new RecordingInfo(downloadId, downloadFiles, scoId); 
			downloadRequests.put(scoId, recordingInfo);
		}
	}

	/**
	 * Ids that are not in the map are logged and ignored. On success, each file is posted on its
	 * own. On failure, one post with success=false is sent. In both cases the sco folder is
	 * deleted afterwards.
	 */
	@Override
	public void audioDownloadComplete(String downloadId, boolean success) throws SynchronousException {
		Map<String, String[]> apiParams = new HashMap<String, String[]>();
		RecordingInfo recordingInfo = getRecordingInfo(downloadId);
		if (recordingInfo == null) {
			logger.info("Ignoring completion of unknown download: " + downloadId);
			return;
		}
		String scoId = recordingInfo.getScoId();
		apiParams.put("sco-id", new String[]{scoId});
		apiParams.put("success", new String[]{success ? "true" : "false"});
		try {
			if (success) {
				String[] recodingFiles = recordingInfo.getDownloadFiles();
				for(String recordingFile: recodingFiles) {
					File recFile = new File(recordingFile);
					//post the audio file that is successfully downloaded
					Element resultElement = GlobalSettings.getInstance().telephonyAPISession.multiPartApiPost(recFile, "audio-download-complete", apiParams);
					// A reply with no status child counts as accepted, so the file is not kept.
					if(resultElement.getChild("status") != null){
						String status = resultElement.getChild("status").getAttributeValue("code");
						logger.debug("audio-download-complete to Adobe Connect returned the status: "+status+" for file "+recordingFile);
						//if the post to ConnectPro fails, copy the file to the failed directory
						if(!"ok".equals(status)){
							// The copy into downloadDirectory/failed is made before the sco folder
							// is deleted below, so the rejected file survives the deletion.
							File failedRecordingsDir = new File(GlobalSettings.getInstance().downloadDirectory,"failed");
							if(!failedRecordingsDir.exists()){
								failedRecordingsDir.mkdir();
							}
							File failedRecordingFile = new File(failedRecordingsDir,recFile.getName());
							try{
								IOUtils.copyFile(recFile,failedRecordingFile);
							}catch(Exception ex){
								logger.warn("Error while copying " + recFile + " to " + failedRecordingFile);
							}
						}
					}
				}
			} else {
				GlobalSettings.getInstance().telephonyAPISession.apiPost("audio-download-complete", apiParams);
			}
			// Delete recording
			File downloadDir = new File(GlobalSettings.getInstance().downloadDirectory + File.separator + scoId);
			if (downloadDir.exists()) {
				try {
					logger.debug("Since recording is moved, deleting " + downloadDir);
					IOUtils.deleteFolder(downloadDir);
				} catch (Exception ex) {
					logger.warn("Error while deleting folder: " + downloadDir);
				}
			}
		} catch (APIException ex) {
			// An APIException from any post skips the folder deletion. The finally block still
			// removes the map entry, so the sco can be requested again.
			logger.fatal(null, ex);
		} finally {
			// Finally, remove from downloads map
			downloadRequests.remove(scoId);
		}		
	}

	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	/**
	 * Scans under the map lock, so it waits for an addPendingAudioDownload that has called the
	 * adaptor but has not stored its record yet. Returns the first match, or null when no record
	 * matches.
	 */
	private RecordingInfo getRecordingInfo(String downloadId) {
		RecordingInfo result = null;
		synchronized (downloadRequests) {
			for (RecordingInfo recordingInfo: downloadRequests.values()) {
				if (recordingInfo.getDownloadId().equals(downloadId)) {
					result = recordingInfo;
					break;
				}			
			}
		}
		return result;
	}

	/**
	 * Most callbacks below follow this pattern. checkConferenceId throws for an unknown id. It
	 * returns false for a conference that is only pending failover, which drops the event.
	 * Otherwise the event goes to the mapped connection with a final argument of false, which
	 * means no reply is read.
	 */
	@Override
	public void audioRecordingStarted(String conferenceId, String downloadUrl, String downloadHeader) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("download-url", downloadUrl);
			parameterMap.put("download-header", downloadHeader);
			activeRtmpConnections.get(conferenceId).telephonyCallback("recordingStarted", parameterMap, false);			
		}
	}

	@Override
	public void audioRecordingStopped(String conferenceId) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			activeRtmpConnections.get(conferenceId).telephonyCallback("recordingStopped", parameterMap, false);			
		}
	}

	/**
	 * The conference keeps its entry in activeRtmpConnections here; only destroyConferenceSession
	 * and rtmpDisconnected remove it.
	 */
	@Override
	public void conferenceEnded(String conferenceId) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			RTMPConnection rtmpConnection = activeRtmpConnections.get(conferenceId);
			rtmpConnection.telephonyCallback("conferenceStopped", parameterMap, false);			
		}
	}
	
	@Override
	public void conferenceInfoUpdated(String conferenceId, ConferenceInfo conferenceInfo) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			activeRtmpConnections.get(conferenceId).telephonyCallback("conferenceInfoUpdated", InterfaceUtils.toMap(conferenceInfo), false);			
		}
	}

	@Override
	public void conferenceReconnected(String conferenceId, ConferenceInfo conferenceInfo, List<TelephonyUserInfo> userList) throws SynchronousException {
		sendConferenceStartedEvent(conferenceId, conferenceInfo, userList, true);
	}

	/**
	 * Drops a connection whose session never started; no active mapping is made.
	 */
	public void conferenceSessionFailed(RTMPConnection connection) {
		rtmpConnectionsPendingConferenceSession.remove(connection);
	}

	/**
	 * Only a connection still in the pending list is promoted. A connection already removed, for
	 * example by conferenceSessionFailed, is not mapped.
	 */
	public void conferenceSessionStarted(String conferenceId, RTMPConnection connection) {
		if(rtmpConnectionsPendingConferenceSession.remove(connection)){
			activeRtmpConnections.put(conferenceId, connection);
		}
	}

	/**
	 * Binds the conference to the requesting connection, replacing any other connection that held
	 * it.
	 */
	public void conferenceUpdateRequested(String conferenceId, RTMPConnection connection) {
		if(activeRtmpConnections.get(conferenceId) != connection){
			activeRtmpConnections.put(conferenceId, connection);
		}
	}

	@Override
	public void conferenceStarted(String conferenceId, ConferenceInfo conferenceInfo, List<TelephonyUserInfo> userList) throws SynchronousException {
		sendConferenceStartedEvent(conferenceId, conferenceInfo, userList, false);
	}

	/**
	 * Reads the "rtmp-url" request parameter and passes this handler to the new connection.
	 */
	public void createConnection(Map<String, Object> requestParameters) {
		String appUrl = (String) requestParameters.get("rtmp-url");
		// The list is held while the connection is made, so a connect that fails at once is
		// only reported after the connection is listed as pending.
		synchronized (rtmpConnectionsPendingConferenceSession) {
			rtmpConnectionsPendingConferenceSession.add(new RTMPConnection(this, appUrl));
		}
	}

	/**
	 * Asks the adaptor to end the session before unmapping the conference. The failover map is
	 * left as it is.
	 */
	public void destroyConferenceSession(String conferenceId) {
        adaptorInstance.destroyConferenceSession(conferenceId);
        activeRtmpConnections.remove(conferenceId);
    }

	@Override
	public void dialOutFailed(String conferenceId, String telephonyUserId, FailureCode failureCode) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("telephony-user-id", telephonyUserId);
			parameterMap.put("failure-code", failureCode.toString());
			activeRtmpConnections.get(conferenceId).telephonyCallback("dialoutFailed", parameterMap, false);
		}
	}

    /**
	 * Gets the adaptor capabilities.
	 *
	 * @return the adaptor capabilities
	 */
	public AdaptorCapabilities getAdaptorCapabilities() {
		return adaptorCapabilities;
	}

	public TelephonyAdaptor getAdaptorInstance() {
		return adaptorInstance;
	}

	/**
	 * The global setting decides whether callbacks go to the internal or the external host name.
	 */
	@Override
	public String getCallBackServerHostName() {
		if (GlobalSettings.getInstance().useInternalHostnameForCallbacks) {
			return GlobalSettings.getInstance().myHostName;
		} else {
			return GlobalSettings.getInstance().myExternalHostName;
		}
	}

	@Override
	public String getCallBackServerPort() {
		//No callback port is provided
		return null;
	}

	/**
	 * Returns a count of the number of active conferences this adaptor is hosting
     *
	 * @return the number of active conferences hosted by this adaptor.
	 */
	public int getConferenceCount() {
		// Pending connections and conferences awaiting failover are not counted.
		return activeRtmpConnections.size();
	}

	@Override
	public void hangupFailed(String conferenceId, String telephonyUserId, FailureCode failureCode) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("telephony-user-id", telephonyUserId);
			parameterMap.put("failure-code", failureCode.toString());
			activeRtmpConnections.get(conferenceId).telephonyCallback("hangupFailed", parameterMap, false);
		}
	}

	/**
	 * Also true during the failover wait, while the conference has no active connection.
	 */
	@Override
	public boolean isActiveConferenceSession(String conferenceId) {
		return activeRtmpConnections.containsKey(conferenceId) || conferenceSessionsPendingFailover.containsKey(conferenceId);
	}

	/**
	 * Asks the connection and waits for its reply (final argument true). Returns false without
	 * asking when the conference is only pending failover.
	 */
	@Override
	public boolean isConnectProUser(String conferenceId, String telephonyUserId) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("telephony-user-id", telephonyUserId);
			Map<String, Object> responseMap = (Map<String, Object>) activeRtmpConnections.get(conferenceId).telephonyCallback("isBreezeUser", parameterMap, true);
			// A missing reply or "is-breeze-user" value gives false.
			return responseMap != null && Boolean.parseBoolean((String) responseMap.get("is-breeze-user"));					
		}
		return false;
	}

	/**
	 * Unlike isConnectProUser, a null reply throws SynchronousException. A reply without
	 * "is-valid-token" still gives false.
	 */
	@Override
	public boolean isValidTelephonyToken(String conferenceId, String telephonyToken) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("telephony-token", telephonyToken);
			Map<String, Object> responseMap = (Map<String, Object>) activeRtmpConnections.get(conferenceId).telephonyCallback("validateToken", parameterMap, true);
			if (responseMap == null ) {
				logger.error("Error occurred while validating Token conferenceId:"+conferenceId+" telephonyToken:"+telephonyToken);
				throw new SynchronousException("Error occurred while validating Token conferenceId:"+conferenceId+" telephonyToken:"+telephonyToken);
			}
			return Boolean.parseBoolean((String) responseMap.get("is-valid-token"));
		}
		return false;
	}

	@Override
	public void movedToSubConferenceFailed(String conferenceId, String telephonyUserId, FailureCode failureCode) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("telephony-user-id", telephonyUserId);
			parameterMap.put("failure-code", failureCode.toString());
			activeRtmpConnections.get(conferenceId).telephonyCallback("movedToSubConferenceFailed", parameterMap, false);
		}
	}

	/**
	 * Passes false for checkAsynchronous, so this callback is allowed on a Connect Pro call
	 * thread; startConferenceFailed and the conference-started events do the same.
	 */
	@Override
	public void reconnectFailed(String conferenceId, FailureCode failureCode) throws SynchronousException {
		if(checkConferenceId(conferenceId, false)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("failure-code", failureCode.toString());
			activeRtmpConnections.get(conferenceId).telephonyCallback("reconnectFailed", parameterMap, false);
		}
	}

	/**
	 * Acts only when the dropping connection is the one currently mapped; a stale connection is
	 * ignored. The entry goes into the failover map before it leaves the active map, so
	 * isActiveConferenceSession stays true throughout. Cleanup runs after failoverWaitTime
	 * milliseconds.
	 */
	public void rtmpDisconnected(final String conferenceId, final RTMPConnection connection) {
		if(activeRtmpConnections.get(conferenceId) == connection){
			conferenceSessionsPendingFailover.put(conferenceId, connection);
			activeRtmpConnections.remove(conferenceId);
			sessionCleanupTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The task acts only if this same connection is still waiting. A reconnect
					// removes the entry, and a later disconnect replaces it, so an older task then
					// does nothing. The adaptor session is destroyed only if no connection has
					// taken the conference back.
					if(conferenceSessionsPendingFailover.get(conferenceId) == connection){
						conferenceSessionsPendingFailover.remove(conferenceId);
						if(!activeRtmpConnections.containsKey(conferenceId)){
							adaptorInstance.destroyConferenceSession(conferenceId);
						}
					}
				}
			}, GlobalSettings.getInstance().failoverWaitTime);
		}
	}

	/**
	 * Applies only to conferences still in the failover map. The connection is taken off the
	 * pending list in case it is there, then becomes the active connection.
	 */
	public void rtmpReconnected(String conferenceId, RTMPConnection connection) {
		if(conferenceSessionsPendingFailover.remove(conferenceId) != null){
			rtmpConnectionsPendingConferenceSession.remove(connection);
			activeRtmpConnections.put(conferenceId, connection);
		}
	}

	@Override
	public void sendCustomMessage(String conferenceId, String[] telephonyUserIds, TelephonyUserInfo.UserType[] userTypes, String messageId, Map<String, String> messageParameters) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("telephony-user-id-list", telephonyUserIds);
			parameterMap.put("telephony-user-role-list", userTypes);
			parameterMap.put("message-id", messageId);
			parameterMap.put("message-paramters", messageParameters);
			activeRtmpConnections.get(conferenceId).telephonyCallback("sendCustomMessage", parameterMap, false);
		}
	}

	/**
	 * Sets the adaptor capabilities.
	 *
	 * @param adaptorCapabilities the new adaptor capabilities
	 */
	public void setAdaptorCapabilities(AdaptorCapabilities adaptorCapabilities) {
		this.adaptorCapabilities = adaptorCapabilities;
	}

	public void setAdaptorInstance(TelephonyAdaptor adaptorInstance) {
		this.adaptorInstance = adaptorInstance;
	}

	public static void setConnectProCallThread(boolean isCallThread) {
		//Marks the current thread as a Connect Pro call thread; callbacks checked for asynchronous use are refused on it
		isConnectProCallThread.set(isCallThread);
	}

	@Override
	public void audioRecordingFailed(String conferenceId) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			activeRtmpConnections.get(conferenceId).telephonyCallback("recordingFailed", parameterMap, false);			
		}
	}

	/**
	 * Checks if is pending failover.
	 *
	 * @param conferenceId the conference id
	 * @return true, if is pending failover
	 */
	public boolean isPendingFailover(String conferenceId) {
		// Also true for active conferences, so it gives the same answer as
		// isActiveConferenceSession.
		return conferenceSessionsPendingFailover.containsKey(conferenceId) || activeRtmpConnections.containsKey(conferenceId);
	}

	/**
	 * Start conference failed.
	 *
	 * @param conferenceId the conference id
	 * @param failureCode the failure code
	 */
	@Override
	public void startConferenceFailed(String conferenceId, FailureCode failureCode) throws SynchronousException {
		if(checkConferenceId(conferenceId, false)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("failure-code", failureCode.toString());
			activeRtmpConnections.get(conferenceId).telephonyCallback("startConferenceFailed", parameterMap, false);
		}
	}

	@Override
	public void userInfoUpdated(String conferenceId, TelephonyUserInfo userInfo) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			activeRtmpConnections.get(conferenceId).telephonyCallback("userInfoUpdated", InterfaceUtils.toMap(userInfo), false);			
		}
	}

	/**
	 * Each element goes through the single-user overload, which checks the conference id again.
	 */
	@Override
	public void userInfoUpdated(String conferenceId, List<TelephonyUserInfo> userInfoList) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			for(TelephonyUserInfo userInfo: userInfoList){
				userInfoUpdated(conferenceId, userInfo);
			}
		}
	}

	@Override
	public void userOffline(String conferenceId, String telephonyUserId) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-id", conferenceId);
			parameterMap.put("telephony-user-id", telephonyUserId);
			activeRtmpConnections.get(conferenceId).telephonyCallback("telephonyUserOffline", parameterMap, false);
		}
	}

	@Override
	public void userOnline(String conferenceId, TelephonyUserInfo userInfo) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			activeRtmpConnections.get(conferenceId).telephonyCallback("telephonyUserOnline", InterfaceUtils.toMap(userInfo), false);			
		}
	}

	/**
	 * Same as the single-argument userOnline, with "principal-id" added to the converted map.
	 */
	@Override
	public void userOnline(String conferenceId, TelephonyUserInfo userInfo, String principalId) throws SynchronousException {
		if(checkConferenceId(conferenceId, true)){
			Map<String, Object> userInfoMap = InterfaceUtils.toMap(userInfo);
			userInfoMap.put("principal-id", principalId);
			activeRtmpConnections.get(conferenceId).telephonyCallback("telephonyUserOnline", userInfoMap, false);			
		}
	}

	/**
	 * Check conference id.
	 *
	 * @param conferenceId the conference id
	 * @param checkAsynchronous the check asynchronous
	 * @return true, if successful
	 */
	private boolean checkConferenceId(String conferenceId, boolean checkAsynchronous) throws SynchronousException {
		// Three outcomes. An id in neither map throws IllegalArgumentException. An id only in the
		// failover map returns false, so the caller drops the event. An active id returns true.
		// After that, a flagged thread with checkAsynchronous set throws SynchronousException,
		// whatever the first result. For example, a conference in failover, checked on a flagged
		// thread with checkAsynchronous true, throws instead of returning false.
		boolean proceed = true;
		if(!activeRtmpConnections.containsKey(conferenceId)){
			if (!isPendingFailover(conferenceId)) {
			    logger.info("Throwing IllegalArgumentException. Received invalid conferenceId from Adaptor: "+conferenceId);
				// The exception carries no message; the conference id appears only in the log
				// line.
				throw new IllegalArgumentException();
			}else{
				proceed = false;
			}
		}
		if(checkAsynchronous && (isConnectProCallThread.get())){
		    logger.info("Throwing SynchronousException. Received callback from Adaptor in a Connect Pro thread. conferenceId: "+conferenceId);
			throw new SynchronousException();
		}
		
		return proceed;
	}

	/**
	 * Waits once, with no retry. If the conference is still unmapped and not in failover,
	 * checkConferenceId then throws IllegalArgumentException. An interrupt ends the wait early,
	 * and the interrupt flag is restored.
	 */
	private void sendConferenceStartedEvent(String conferenceId, ConferenceInfo conferenceInfo, List<TelephonyUserInfo> userList, boolean isReconnected) {
		if(!activeRtmpConnections.containsKey(conferenceId)){
		    //Give the conference session a moment to become active
			try {Thread.sleep(2000);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
		}
		if(checkConferenceId(conferenceId, false)){
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("conference-info", InterfaceUtils.toMap(conferenceInfo));
			List<Object> convertedUserList = new ArrayList<Object>();
			// A null user list is sent as an empty array.
			if (userList != null) {
				for (TelephonyUserInfo userInfo : userList) {
					convertedUserList.add(InterfaceUtils.toMap(userInfo));
				}
			}
			parameterMap.put("telephony-user-list", convertedUserList.toArray());
			activeRtmpConnections.get(conferenceId).telephonyCallback(isReconnected ? "conferenceReconnected" : "conferenceStarted", parameterMap, false);
		}
	}

	/**
	 * The timer is cancelled first, so cleanup tasks still scheduled never call
	 * destroyConferenceSession on an adaptor that has been destroyed.
	 */
	public void destroy() {
		sessionCleanupTimer.cancel();
		adaptorInstance.destroyAdaptor();
	}

}
