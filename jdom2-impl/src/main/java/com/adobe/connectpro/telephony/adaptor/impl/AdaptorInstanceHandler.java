/*
 * Routes the events of one TelephonyAdaptor to the RTMP connections of the meetings that own each
 * conference, and runs that adaptor's recording downloads. Connections pass through three
 * collections: createConnection queues them as pending, conferenceSessionStarted or
 * conferenceUpdateRequested files them per conference in activeRtmpConnections, and
 * rtmpDisconnected parks them in conferenceSessionsPendingFailover. From there rtmpReconnected
 * restores them, or a timer task destroys the conference session after failoverWaitTime. Each
 * adaptor callback first passes checkConferenceId, then callMeetingApp sends a named method with a
 * parameter map to every active connection of that conference. Downloads are keyed by sco id in
 * downloadRequests, from addPendingAudioDownload until audioDownloadComplete posts the files to
 * the telephony API.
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * This class directs event call to the appropriate Adaptor instance.
 * There can be one instance of this class for each Adaptor instance.
 */
public class AdaptorInstanceHandler implements TelephonyCallback {
    /**
     * Per-thread flag, false on every thread until setConnectProCallThread changes it. While it is
     * true, checkConferenceId throws SynchronousException for callbacks that ask for the
     * asynchronous check, so adaptor events arriving on such a thread are refused.
     */
    private static final ThreadLocal<Boolean> isConnectProCallThread = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };
    /**
     * Connections made by createConnection wait here until conferenceSessionStarted promotes them
     * or conferenceSessionFailed drops them. The synchronized wrapper makes each single add or
     * remove atomic.
     */
    protected List<RTMPConnection> rtmpConnectionsPendingConferenceSession = Collections
            .synchronizedList(new ArrayList<RTMPConnection>());
    /**
     * Conference id to the connections that receive its callbacks. Having a key here is what makes
     * a conference fully valid for checkConferenceId and counted by getConferenceCount.
     * rtmpDisconnected removes a key once its set is empty.
     */
    protected Map<String, Set<RTMPConnection>> activeRtmpConnections = new ConcurrentHashMap<String, Set<RTMPConnection>>();
    /**
     * Conference id to connections that disconnected and have not yet reconnected. A key here
     * keeps isActiveConferenceSession true and makes checkConferenceId return false instead of
     * throwing.
     */
    protected Map<String, Set<RTMPConnection>> conferenceSessionsPendingFailover = new ConcurrentHashMap<String, Set<RTMPConnection>>();
    
    private AdaptorCapabilities adaptorCapabilities;
    private Logger logger = LogManager.getLogger(this.getClass().getName());
    /**
     * Sco id to the RecordingInfo of a running download. The key makes addPendingAudioDownload
     * ignore repeats. audioDownloadComplete removes it in a finally block, so even a failed post
     * frees the sco id for a new request.
     */
    private Map<String, RecordingInfo> downloadRequests = new ConcurrentHashMap<String, RecordingInfo>();
    private TelephonyAdaptor adaptorInstance;
    /**
     * One Timer thread runs all failover wait tasks in order. After destroy cancels it, a further
     * schedule call throws IllegalStateException, which rtmpDisconnected catches and logs.
     */
    private Timer sessionCleanupTimer = new Timer();
    

    public AdaptorInstanceHandler(AdaptorCapabilities adaptorCapabilities, TelephonyAdaptor adaptorInstance) {
        this.adaptorCapabilities = adaptorCapabilities;
        this.adaptorInstance = adaptorInstance;
    }
    
    /**
     * This method tells the Adaptor Instance to download the given audio. When Adaptor Instance completes download, this class will try to import the recording to the Adobe Connect
     * @param scoId
     * @param downloadURLs
     * @param headers
     * @throws AdaptorException
     */
    public void addPendingAudioDownload(String scoId, String[] downloadURLs, String[] headers) throws AdaptorException {
        // The check is by sco id alone, so a second request for the same sco is dropped even when
        // it names other URLs.
        if (downloadRequests.containsKey(scoId)) {
            // A download for this sco is already running; ignore the request.
            logger.info("Ignoring this request. It is already in progress!!");
            return;
        }
        
        // Create the download directory
        checkScoDirectoryName(scoId);
        // checkScoDirectoryName has already ensured that scoId names exactly one level below
        // downloadDirectory, so this path stays inside it. mkdirs also creates downloadDirectory
        // itself when it is missing.
        String downloadPath = GlobalSettings.getInstance().downloadDirectory + File.separator + scoId;
        new File(downloadPath).mkdirs();
        
        String[] downloadFiles = new String[downloadURLs.length];
        // Take the file name from the URL
        for (int i = 0; i < downloadURLs.length; i++) {
            String fileName = downloadURLs[i].substring(downloadURLs[i].lastIndexOf('/') + 1);
            downloadFiles[i] = downloadPath + File.separator + fileName;
        }
        
        // Tell the Adaptor instance to download the file
        String downloadId = adaptorInstance.addPendingAudioDownload(downloadURLs, headers, downloadPath);
        
        RecordingInfo recordingInfo = new RecordingInfo(downloadId, downloadFiles, scoId);
        
        downloadRequests.put(scoId, recordingInfo);
    }
    
    /**
     * Called with an id from addPendingAudioDownload. On success, each file is posted on its own
     * as a multipart audio-download-complete request with sco-id and success=true. On failure, one
     * plain post with success=false is made. The sco directory is then deleted. An APIException
     * skips that delete, but the finally block still forgets the request.
     */
    @Override
    public void audioDownloadComplete(String downloadId, boolean success) throws SynchronousException {
        Map<String, String[]> apiParams = new HashMap<String, String[]>();
        RecordingInfo recordingInfo = getRecordingInfo(downloadId);
        String scoId = recordingInfo.getScoId();
        
        apiParams.put("sco-id", new String[]{scoId});
        apiParams.put("success", new String[]{success ? "true" : "false"});
        
        try {
            if (success) {
                String[] recodingFiles = recordingInfo.getDownloadFiles();
                for (String recordingFile : recodingFiles) {
                    File recFile = new File(recordingFile);
                    Element resultElement = GlobalSettings.getInstance().telephonyAPISession.multiPartApiPost(recFile, "audio-download-complete", apiParams);
                    
                    // A response with no status child is neither logged nor treated as failed, so
                    // its file is lost when the directory is deleted.
                    if (resultElement.getChild("status") != null) {
                        String status = resultElement.getChild("status").getAttributeValue("code");
                        logger.debug("audio-download-complete to Adobe Connect returned the status: " + status + " for file " + recordingFile);
                        
                        // Any status other than ok keeps a copy in downloadDirectory/failed under
                        // the file's own name, because the whole sco directory is deleted after
                        // the loop. A copy error is only logged, and the loop moves on to the next
                        // file.
                        if (!("ok".equals(status))) {
                            File failedRecordingsDir = new File(GlobalSettings.getInstance().downloadDirectory, "failed");
                            if (!failedRecordingsDir.exists()) {
                                // mkdir creates only this last level; its parent exists because
                                // addPendingAudioDownload created the sco folder inside it.
                                failedRecordingsDir.mkdir();
                            }
                            
                            File failedRecordingFile = new File(failedRecordingsDir, recFile.getName());
                            try {
                                IOUtils.copyFile(recFile, failedRecordingFile);
                            } catch (Exception ex) {
                                logger.warn("Error while copying " + recFile + " to " + failedRecordingFile);
                            }
                        }
                    }
                }
            } else {
                // just make an empty post
                GlobalSettings.getInstance().telephonyAPISession.apiPost("audio-download-complete", apiParams);
            }
            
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
            logger.fatal("Error while downloading audio recording", ex);
        } finally {
            downloadRequests.remove(scoId);
        }
    }

    /**
     * Accepts scoId only if the normalized result of resolving it against the absolute download
     * directory has that directory as its direct parent. For example, "123" gives base/123 and is
     * accepted. "../123" normalizes to a sibling of base, "a/b" has parent base/a, and "."
     * normalizes to base itself, so all three are rejected with IllegalArgumentException. An empty
     * id is rejected explicitly.
     */
    private void checkScoDirectoryName(String scoId) {
        Path baseDir = new File(GlobalSettings.getInstance().downloadDirectory + File.separator).toPath()
                .toAbsolutePath().normalize();
        Path scoDir = baseDir.resolve(scoId).normalize();
        if (scoId.isEmpty() || scoDir.getParent() == null || !scoDir.getParent().equals(baseDir)) {
            logger.info("Invalid sco-id for download directory: " + scoId);
            throw new IllegalArgumentException("Invalid sco-id: " + scoId);
        }
    }

    /**
     * downloadRequests is keyed by sco id, so finding a download id takes a linear scan over the
     * values. The result is null when no entry matches.
     */
    private RecordingInfo getRecordingInfo(String downloadId) {
        RecordingInfo result = null;
        for (RecordingInfo recordingInfo : downloadRequests.values()) {
            if (recordingInfo.getDownloadId().equals(downloadId)) {
                result = recordingInfo;
                break;
            }
        }
        
        return result;
    }

    @Override
    public void audioRecordingStarted(String conferenceId, String downloadUrl, String downloadHeader) throws SynchronousException {
        // As in the other event callbacks, the event is forwarded only when checkConferenceId
        // returns true. An unknown id throws IllegalArgumentException, an id waiting only on
        // failover is silently dropped, and a call on a thread flagged by setConnectProCallThread
        // throws SynchronousException.
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("download-url", downloadUrl);
            parameterMap.put("download-header", downloadHeader);
            callMeetingApp(conferenceId, "recordingStarted", parameterMap);
        }
    }

    @Override
    public void audioRecordingStopped(String conferenceId) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);      
            callMeetingApp(conferenceId, "recordingStopped", parameterMap);
        }
    }

    @Override
    public void conferenceEnded(String conferenceId) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            
            callMeetingApp(conferenceId, "conferenceStopped", parameterMap);
        }
    }

    @Override
    public void conferenceInfoUpdated(String conferenceId, ConferenceInfo conferenceInfo) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            // The whole ConferenceInfo is sent as the map from InterfaceUtils.toMap. Unlike most
            // events, no separate conference-id key is added here.
            callMeetingApp(conferenceId, "conferenceInfoUpdated", InterfaceUtils.toMap(conferenceInfo));
        }
    }

    @Override
    public void conferenceReconnected(String conferenceId, ConferenceInfo conferenceInfo,
            List<TelephonyUserInfo> userList) throws SynchronousException {
        // conferenceReconnected and conferenceStarted share sendConferenceStartedEvent and differ
        // only in the method name the meeting receives.
        sendConferenceStartedEvent(conferenceId, conferenceInfo, userList, true);
    }
    
    /**
     * Only pending connections are affected; a connection that is already active is not in this
     * list, so the call leaves it alone.
     */
    public void conferenceSessionFailed(RTMPConnection connection) {
    	rtmpConnectionsPendingConferenceSession.remove(connection);
    }
    
    public void conferenceSessionStarted(String conferenceId, RTMPConnection connection) {
    	// Only a connection still pending is promoted, so a repeated call, or one for a connection
    	// not made by createConnection, changes nothing. computeIfAbsent on the concurrent map
    	// creates the set once, so the first connections of a conference share one set.
    	if(rtmpConnectionsPendingConferenceSession.remove(connection)) {
    		activeRtmpConnections.computeIfAbsent(conferenceId, conf -> Collections.synchronizedSet(new HashSet<RTMPConnection>())).add(connection);
    	}
    }
    
    public void conferenceUpdateRequested(String conferenceId, RTMPConnection connection) {
    	// Unlike conferenceSessionStarted, this does not consult the pending list, so any
    	// connection joins the conference. The set ignores duplicates.
    	activeRtmpConnections.computeIfAbsent(conferenceId, c -> Collections.synchronizedSet(new HashSet<RTMPConnection>())).add(connection);
    }

    @Override
    public void conferenceStarted(String conferenceId, ConferenceInfo conferenceInfo, List<TelephonyUserInfo> userList)
            throws SynchronousException {
        sendConferenceStartedEvent(conferenceId, conferenceInfo, userList, false);
    }

    public void createConnection(Map<String, Object> requestParameters) {
        // The cast throws ClassCastException if rtmp-url holds a non-String. A missing key passes
        // a null URL to the new connection.
        String appUrl = (String)requestParameters.get("rtmp-url");
        rtmpConnectionsPendingConferenceSession.add(new RTMPConnection(this, appUrl));            
    }

    public void destroyConferenceSession(String conferenceId) {
        // The adaptor is told first, then the active connections are forgotten. Entries in
        // conferenceSessionsPendingFailover are left as they are, so isActiveConferenceSession
        // stays true while any remain.
        adaptorInstance.destroyConferenceSession(conferenceId);
        activeRtmpConnections.remove(conferenceId);
    }

    @Override
    public void dialOutFailed(String conferenceId, String telephonyUserId, FailureCode failureCode)
            throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("telephony-user-id", telephonyUserId);
            parameterMap.put("failure-code", failureCode.toString());
            
            callMeetingApp(conferenceId, "dialoutFailed", parameterMap);
        }
    }

    public AdaptorCapabilities getAdaptorCapabilities() {
        return adaptorCapabilities;
    }

    public TelephonyAdaptor getAdaptorInstance() {
        return adaptorInstance;
    }

    @Override
    public String getCallBackServerHostName() {
        if (GlobalSettings.getInstance().useInternalHostnameForCallbacks) {
            return GlobalSettings.getInstance().myHostName;
        } else {
            return GlobalSettings.getInstance().myExternalHostName;
        }
    }

    /**
     * No callback port is provided; always returns null.
     */
    @Override
    public String getCallBackServerPort() {
        return null;
    }

    public int getConferenceCount() {
        // Counts conference ids that have active connections; conferences waiting only on failover
        // are not counted.
        return activeRtmpConnections.size();
    }

    @Override
    public void hangupFailed(String conferenceId, String telephonyUserId, FailureCode failureCode)
            throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("telephony-user-id", telephonyUserId);
            parameterMap.put("failure-code", failureCode.toString());
            callMeetingApp(conferenceId, "hangupFailed", parameterMap);
        }
    }
    
    @Override
    public boolean isActiveConferenceSession(String conferenceId) {
    	// True while a conference has active connections or connections waiting to reconnect, so
    	// the adaptor sees the conference as alive during the failover wait.
    	return activeRtmpConnections.containsKey(conferenceId) || conferenceSessionsPendingFailover.containsKey(conferenceId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isConnectProUser(String conferenceId, String telephonyUserId) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("telephony-user-id", telephonyUserId);
            try {
            	// Asks each active connection in turn, with the synchronous flag set, and returns
            	// true at the first reply whose is-breeze-user parses as true.
            	// Boolean.parseBoolean gives false for null or any text other than "true" (case
            	// ignored). Any exception, including a cast failure on an unexpected reply, gives
            	// false.
            	for(RTMPConnection conn : activeRtmpConnections.get(conferenceId)) {
            		Map<String, Object> responseMap = (Map<String, Object>) conn.telephonyCallback("isConnectProUser", parameterMap, true);
            		if (responseMap != null) {
            			if (Boolean.parseBoolean((String) responseMap.get("is-breeze-user")) == true) {
            				return true;
            			}
            		}
            	}
            	return false;
            } catch (Exception ex) {
                logger.info("Exception which calling isConnectProUser for conference id " + conferenceId, ex);
                return false;
            }
        } else {
            // this is ignored because failover is pending
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isValidTelephonyToken(String conferenceId, String telephonyToken) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("telephony-token", telephonyToken);
            try {
            	// Same scheme as isConnectProUser, with the validateToken method and the
            	// is-valid-token reply key: the first connection that confirms the token wins.
            	for(RTMPConnection conn : activeRtmpConnections.get(conferenceId)) {
	                Map<String, Object> responseMap = (Map<String, Object>) conn.telephonyCallback("validateToken", parameterMap, true);
	                if (responseMap != null) {
	                    if (Boolean.parseBoolean((String) responseMap.get("is-valid-token")) == true) {
	                    	return true;
	                    }
	                } 
            	}
            	return false;
            } catch (Exception ex) {
                logger.info("Exception calling isValidTelephonyToken for conference id " + conferenceId, ex);
                return false;
            }
        } else {
            // this is ignored because failover is pending
            return false;
        }
    }
    
    

    @Override
    public void movedToSubConferenceFailed(String conferenceId, String telephonyUserId, FailureCode failureCode)
            throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("telephony-user-id", telephonyUserId);
            parameterMap.put("failure-code", failureCode.toString());
            
            callMeetingApp(conferenceId, "movedToSubConferenceFailed", parameterMap);
        }
    }    

    @Override
    public void reconnectFailed(String conferenceId, FailureCode failureCode) throws SynchronousException {
        // Passes false for checkAsynchronous, so this failure event is forwarded even on a thread
        // flagged by setConnectProCallThread. startConferenceFailed and sendConferenceStartedEvent
        // do the same.
        if (checkConferenceId(conferenceId, false)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("failure-code", failureCode.toString());
            
            callMeetingApp(conferenceId, "reconnectFailed", parameterMap);
        }
    }

    public void rtmpDisconnected(String conferenceId, RTMPConnection connection) {
    	try {
	       	// The call acts only when the connection is currently active for this conference;
	       	// otherwise nothing changes.
	       	if(activeRtmpConnections.containsKey(conferenceId) 
	       			&& activeRtmpConnections.get(conferenceId) != null &&
	       			activeRtmpConnections.get(conferenceId).contains(connection)) {
	       				
	       				// Replaces the set with a new synchronized set that holds every other
	       				// connection, then drops the key if the set is now empty. Once the last
	       				// connection is gone, the conference is no longer active, and
	       				// checkConferenceId takes its failover branch for it.
	       				activeRtmpConnections.computeIfPresent(conferenceId, (k,v) -> v.stream()
	       						.filter(c -> !connection.equals(c))
	       						 .collect(Collectors.toCollection(() -> Collections.synchronizedSet(new HashSet<RTMPConnection>()))));
	       				activeRtmpConnections.entrySet().removeIf(entry -> 
	       				(entry.getKey().equals(conferenceId) 
	       						&& entry.getValue().isEmpty()));
	       				
	       				
	            /*
	             * Keep the connection pending failover for a while and give it
	             * time to reconnect before the conference session is destroyed.
	             */
	       				
	       				conferenceSessionsPendingFailover.computeIfAbsent(conferenceId, 
	       						key -> Collections.synchronizedSet(new HashSet<RTMPConnection>())).add(connection);
	       				
	       				// After failoverWaitTime milliseconds, the task checks whether the
	       				// connection is still pending, meaning rtmpReconnected did not take it
	       				// back. If so, it drops the connection, removes this conference's empty
	       				// keys from both maps, and destroys the conference session when no active
	       				// connection is left. Example: with connections A and B, A drops, giving
	       				// active {B} and pending {A}. After the wait, A is removed, B remains
	       				// active, and nothing is destroyed.
	       				sessionCleanupTimer.schedule(new TimerTask() {
	       					public void run() {
	       						try {
	       							// If rtmpReconnected has already removed the pending key, get
	       							// returns null here. The exception this raises is caught and
	       							// logged below, and the task ends without destroying anything.
	       							if(conferenceSessionsPendingFailover.get(conferenceId).stream()
	       	       								.anyMatch(e -> e.equals(connection))) {
	       								conferenceSessionsPendingFailover.computeIfPresent(conferenceId, (k,v) -> v.stream()
	       										.filter(c -> !connection.equals(c))
	       										.collect(Collectors.toCollection(() -> Collections.synchronizedSet(new HashSet<RTMPConnection>()))));
	       									conferenceSessionsPendingFailover.entrySet().removeIf(entry -> 
	       									(entry.getKey().equals(conferenceId) 
	       											&& entry.getValue().isEmpty()));
	       									activeRtmpConnections.entrySet().removeIf(entry -> 
			       							(entry.getKey().equals(conferenceId) 
			       									&& entry.getValue().isEmpty()));
	       									if(!activeRtmpConnections.containsKey(conferenceId)) {
	       										destroyConferenceSession(conferenceId);
	       									}
	       							}
	       								
	       						} catch (Exception ex) {
	       				            logger.info("exception in failover wait  for conference id " + conferenceId, ex);
	       				        }

	       					}    
	       				}, GlobalSettings.getInstance().failoverWaitTime);
	       		}
    	} catch (Exception ex) {
            logger.info("Exception executing rtmpDisconnected for conference id " + conferenceId, ex);
        }
       
    }
    
    /**
     * Removes the connection from the pending set, dropping the key if it empties, and adds it to
     * the active set even if it was never pending. A reconnect after the timer destroyed the
     * session therefore makes the conference active again. A later timer run finds the connection
     * no longer pending and does nothing.
     */
    public void rtmpReconnected(String conferenceId, RTMPConnection connection) {
    	try {
	    	// remove the connection from failover handling list
	    	conferenceSessionsPendingFailover.computeIfPresent(conferenceId, (k,v) -> v.stream()
							.filter(c -> !connection.equals(c))
							 .collect(Collectors.toCollection(() -> Collections.synchronizedSet(new HashSet<RTMPConnection>()))));
			conferenceSessionsPendingFailover.entrySet().removeIf(entry -> 
			(entry.getKey().equals(conferenceId) 
					&& entry.getValue().isEmpty()));
			activeRtmpConnections.computeIfAbsent(conferenceId, conf -> Collections.synchronizedSet(new HashSet<RTMPConnection>())).add(connection);
			
		} catch (Exception ex) {
	            logger.debug("Exception while executing rtmpDisconnected for conference " + conferenceId, ex);
	    }
    }

    @Override
    public void sendCustomMessage(String conferenceId, String[] telephonyUserIds, TelephonyUserInfo.UserType[] userTypes,
            String messageId, Map<String, String> messageParameters) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("telephony-user-id-list", telephonyUserIds);
            parameterMap.put("telephony-user-role-list", userTypes);
            parameterMap.put("message-id", messageId);
            // The meeting side receives these keys, including message-paramters, exactly as
            // written here, so renaming any of them changes the message.
            parameterMap.put("message-paramters", messageParameters);

            callMeetingApp(conferenceId, "sendCustomMessage", parameterMap);
        }
    }

    public void setAdaptorCapabilities(AdaptorCapabilities adaptorCapabilities) {
        this.adaptorCapabilities = adaptorCapabilities;
    }

    public void setAdaptorInstance(TelephonyAdaptor adaptorInstance) {
        this.adaptorInstance = adaptorInstance;
    }

    public static void setConnectProCallThread(boolean isCallThread) {
        // Affects only the calling thread and stays set on that thread, including a pooled one,
        // until it is set again.
        isConnectProCallThread.set(isCallThread);
    }

    @Override
    public void audioRecordingFailed(String conferenceId) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            
            callMeetingApp(conferenceId, "recordingFailed", parameterMap);
        }        
    }
    
    public boolean isPendingFailover(String conferenceId) {
    	// Also true for active conferences. checkConferenceId calls it only after the active check
    	// has failed, so there it amounts to the pending-failover check.
    	return conferenceSessionsPendingFailover.containsKey(conferenceId) || 
    			activeRtmpConnections.containsKey(conferenceId);
    }

    @Override
    public void startConferenceFailed(String conferenceId, FailureCode failureCode) throws SynchronousException {
        if (checkConferenceId(conferenceId, false)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("failure-code", failureCode.toString());
            
            callMeetingApp(conferenceId, "startConferenceFailed", parameterMap);
        }
    }

    @Override
    public void userInfoUpdated(String conferenceId, TelephonyUserInfo userInfo) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            callMeetingApp(conferenceId, "userInfoUpdated", InterfaceUtils.toMap(userInfo));
        }
    }

    @Override
    public void userInfoUpdated(String conferenceId, List<TelephonyUserInfo> userInfoList)
            throws SynchronousException {
        // The conference is checked once here and again in each per-user call. The meeting
        // receives one userInfoUpdated per user, not one batch.
        if (checkConferenceId(conferenceId, true)) {
            for (TelephonyUserInfo userInfo: userInfoList) {
                userInfoUpdated(conferenceId, userInfo);
            }
        }        
    }

    @Override
    public void userOffline(String conferenceId, String telephonyUserId) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-id", conferenceId);
            parameterMap.put("telephony-user-id", telephonyUserId);
            callMeetingApp(conferenceId, "telephonyUserOffline", parameterMap);
        }       
    }

    @Override
    public void userOnline(String conferenceId, TelephonyUserInfo userInfo) throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            callMeetingApp(conferenceId, "telephonyUserOnline", InterfaceUtils.toMap(userInfo));
        }
    }

    @Override
    public void userOnline(String conferenceId, TelephonyUserInfo userInfo, String principalId)
            throws SynchronousException {
        if (checkConferenceId(conferenceId, true)) {
            Map<String, Object> userInfoMap = InterfaceUtils.toMap(userInfo);
            // The same telephonyUserOnline event as the two-argument userOnline, with a
            // principal-id key added to the user map.
            userInfoMap.put("principal-id", principalId);
            
            callMeetingApp(conferenceId, "telephonyUserOnline", userInfoMap);
        }
    }

    /**
     * This method checks whether there is a valid conferenceId already registered. This method
     * also disallows synchronous call back if checkAsynchronous is true.
     * Returns true for valid state, false if failover is pending and throws an exception if the conferenceId is unknown
     */
    private boolean checkConferenceId(String conferenceId, boolean checkAsynchronous) throws SynchronousException {
        boolean proceed = true;
        
        // The unknown-id check runs before the thread check. So an unknown id throws
        // IllegalArgumentException even on a flagged thread, and an id waiting on failover throws
        // SynchronousException on a flagged thread when checkAsynchronous is true, instead of
        // returning false.
        if (!activeRtmpConnections.containsKey(conferenceId)) {
            if (!isPendingFailover(conferenceId)) {
                logger.info("Throwing IllegalArgumentException. Received invalid conferenceId from Adaptor: "
                        + conferenceId);
                throw new IllegalArgumentException();
            }
            proceed = false;
        }
        
        if (checkAsynchronous && isConnectProCallThread.get()) {
            logger.info("Throwing SynchronousException. Received callback from Adaptor in a Connect Pro thread. conferenceId: "
                    + conferenceId);
            throw new SynchronousException();
        }
        
        return proceed;
    }

    private void sendConferenceStartedEvent(String conferenceId, ConferenceInfo conferenceInfo,
            List<TelephonyUserInfo> userList, boolean isReconnected) {
        // When the conference has no active connections yet, waits once for 2 seconds so
        // conferenceSessionStarted can register one. If the id is still unknown afterwards,
        // checkConferenceId throws IllegalArgumentException back to the adaptor. An interrupt
        // restores the thread's flag and continues at once.
        if(!activeRtmpConnections.containsKey(conferenceId))	{
	    		try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
    	} 
       
    	if(checkConferenceId(conferenceId, false)) {
        		Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("conference-info",
                    InterfaceUtils.toMap(conferenceInfo));
            // A null user list becomes an empty telephony-user-list array. The map carries no
            // separate conference-id key, only the conference-info map.
            List<Object> convertedUserList = new ArrayList<Object>();
            if (userList != null) {
                for (TelephonyUserInfo userInfo : userList) {
                    convertedUserList.add(InterfaceUtils.toMap(userInfo));
                }
            }
            parameterMap.put("telephony-user-list", convertedUserList.toArray());
            
            callMeetingApp(conferenceId, isReconnected ? "conferenceReconnected" : "conferenceStarted", parameterMap);
        }
    }

	public void destroy() {		
		// Cancelling the timer discards every scheduled failover task, so conferences still
		// waiting are not destroyed through destroyConferenceSession. The adaptor is then shut
		// down with destroyAdaptor.
		sessionCleanupTimer.cancel();
		adaptorInstance.destroyAdaptor();		
	}
    
	public void callMeetingApp(String conferenceId, String methodName, Map<String, Object> parameters) {
		try {
		 // Sends to every active connection with the synchronous flag off and ignores the replies.
		 // When the conference has no active set, the exception is caught and logged. An exception
		 // from one connection stops delivery to the connections after it.
		 activeRtmpConnections.get(conferenceId)
		 						 .stream()
		 						 .forEach(e -> e.telephonyCallback(methodName, parameters, false));
		 	
		} catch (Exception ex) {
			logger.info("Exception while making telephony callback for conf " + conferenceId, ex);
		}
	}
}
