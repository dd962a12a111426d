/*
 * Stand-in adaptor for a telephone audio bridge, which cannot be had (see README.md). It keeps its
 * conferences and telephone users in memory and does what a bridge would with them. Every event
 * reaches the TelephonyCallback from the adaptor's own event thread, never from the calling thread:
 *   startConference                 -> conferenceStarted, or startConferenceFailed when
 *                                      MAX_CONFERENCES conferences are already running
 *   reconnectConference             -> conferenceReconnected, or reconnectFailed past MAX_CONFERENCES
 *   endConference                   -> conferenceEnded
 *   dialOut                         -> isConnectProUser, then userOnline (with the user name as
 *                                      principal when the meeting knows the user), or dialOutFailed
 *                                      for a number it cannot dial
 *   hangUp                          -> userOffline, or hangupFailed for an unknown user
 *   muteAll, setUserOption          -> userInfoUpdated
 *   setCustomUserOption             -> userInfoUpdated; a value of DTMF digits between the token
 *                                      prefix and postfix asks isValidTelephonyToken and merges the
 *                                      token, or sends sendCustomMessage "invalid-token"
 *   setConferenceOption, setAnnouncementOption, setCustomConferenceOption -> conferenceInfoUpdated
 *   moveUserToSubConference         -> userInfoUpdated, or movedToSubConferenceFailed
 *   moveAllToMainConference         -> userInfoUpdated
 *   startRecording                  -> audioRecordingStarted with the URL and header of the
 *                                      recording, served on loopback; audioRecordingFailed when
 *                                      one is already running
 *   stopRecording                   -> audioRecordingStopped, or audioRecordingFailed
 *   addPendingAudioDownload         -> audioDownloadComplete after downloading every URL
 *   every 10 s                      -> isActiveConferenceSession; conferences the service no longer
 *                                      knows are dropped
 * Settings: DIAL_IN_NUMBERS ("location=number;..."), MAX_CONFERENCES, RECORDING_PORT (0: any free
 * port), RECORDING_USER, BRIDGE_PASSWORD (the recordings' basic-auth password), DTMF_PREFIX_TOKEN,
 * DTMF_POSTFIX_TOKEN.
 */
package stubs.bridge;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.AdaptorField;
import com.adobe.connectpro.telephony.adaptor.AnnouncementOption;
import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.DialInStep;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class AudioBridgeAdaptor implements TelephonyAdaptor {

	private static final Pattern DIALABLE = Pattern.compile("^\\+?[0-9][0-9 ()-]{2,}$");
	private static final Pattern DIGITS = Pattern.compile("^[0-9]+$");

	/** A conference on the bridge. */
	private static class Conference {
		final ConferenceInfo info;
		final Map<String, String> profile;
		final Map<String, TelephonyUserInfo> users = Collections.synchronizedMap(new LinkedHashMap<String, TelephonyUserInfo>());
		final List<String> subConferenceIds = new ArrayList<String>();
		volatile boolean started;
		volatile long recordingSince;
		volatile String recordingName;
		volatile long recordedMillis;

		Conference(String id, Map<String, String> profile) {
			this.info = new ConferenceInfo(id);
			this.profile = profile;
		}
	}

	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<String, Conference> conferences = new ConcurrentHashMap<String, Conference>();
	private TelephonyCallback callback;
	private Map<String, String> settings;
	private ExecutorService events;
	private ScheduledExecutorService sweeper;
	private HttpServer recordingServer;

	public AudioBridgeAdaptor() {
	}

	@Override
	public void initAdaptor(TelephonyCallback callback, Map<String, String> settings, String instanceId) throws AdaptorException {
		this.callback = callback;
		this.settings = settings;
		events = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, instanceId + " events"));
		sweeper = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, instanceId + " sweeper"));
		sweeper.scheduleWithFixedDelay(() -> {
			for (String conferenceId : conferences.keySet()) {
				if (!callback.isActiveConferenceSession(conferenceId)) {
					conferences.remove(conferenceId);
				}
			}
		}, 10, 10, TimeUnit.SECONDS);
		try {
			recordingServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
					Integer.parseInt(setting("RECORDING_PORT", "0"))), 0);
		} catch (IOException e) {
			throw new AdaptorException(FailureCode.TELEPHONY_SERVER_DOWN, "Recording server cannot start: " + e);
		}
		recordingServer.createContext("/recordings/", this::serveRecording);
		recordingServer.start();
	}

	@Override
	public void destroyAdaptor() {
		recordingServer.stop(0);
		sweeper.shutdownNow();
		events.shutdownNow();
		conferences.clear();
	}

	@Override
	public List<AdaptorField> getTelephonyFieldInfo() {
		List<AdaptorField> fields = new ArrayList<AdaptorField>();
		fields.add(field("Conference Code", "conference-code", AdaptorField.UIType.TEXT, true));
		fields.add(field("Moderator PIN", "moderator-pin", AdaptorField.UIType.PASSWORD, false));
		return fields;
	}

	@Override
	public List<DialInStep> getDialInSteps() {
		List<DialInStep> steps = new ArrayList<DialInStep>();
		steps.add(step(DialInStep.StepType.CONFERENCE_NUMBER, dialInNumbers().get(0).getConfNumber(), null));
		steps.add(step(DialInStep.StepType.PAUSE, "2", null));
		steps.add(step(DialInStep.StepType.DTMF, null, "conference-code"));
		return steps;
	}

	@Override
	public List<ConferenceNumber> validateTelephonyProfile(Map<String, String> telephonyInfo) throws AdaptorException {
		List<String> invalidFields = new ArrayList<String>();
		for (AdaptorField field : getTelephonyFieldInfo()) {
			String value = telephonyInfo.get(field.getFieldId());
			if ((value == null || value.isEmpty()) ? field.isRequired() : !DIGITS.matcher(value).matches()) {
				invalidFields.add(field.getFieldId());
			}
		}
		if (!invalidFields.isEmpty()) {
			throw new ValidateException(FailureCode.TELEPHONY_INVALID_ARGUMENT, "Invalid profile fields: " + invalidFields, invalidFields);
		}
		return dialInNumbers();
	}

	@Override
	public String initConferenceSession(Map<String, String> telephonyInfo) throws AdaptorException {
		validateTelephonyProfile(telephonyInfo);
		Conference conference = new Conference("conference-" + lastId.incrementAndGet(), telephonyInfo);
		conferences.put(conference.info.getConferenceId(), conference);
		return conference.info.getConferenceId();
	}

	@Override
	public String reconnectConference(Map<String, String> telephonyInfo, List<TelephonyUserInfo> lastKnownUserList) throws AdaptorException {
		final String conferenceId = initConferenceSession(telephonyInfo);
		final Conference conference = conferences.get(conferenceId);
		for (TelephonyUserInfo user : lastKnownUserList) {
			conference.users.put(user.getTelephonyUserId(), user);
		}
		event(() -> {
			if (runningConferences() >= maxConferences()) {
				callback.reconnectFailed(conferenceId, FailureCode.TELEPHONY_SERVER_DOWN);
			} else {
				conference.started = true;
				callback.conferenceReconnected(conferenceId, conference.info, userList(conference));
			}
		});
		return conferenceId;
	}

	@Override
	public void destroyConferenceSession(String conferenceId) {
		conferences.remove(conferenceId);
	}

	@Override
	public void startConference(final String conferenceId) throws AdaptorException {
		final Conference conference = conference(conferenceId);
		event(() -> {
			if (!conference.started && runningConferences() >= maxConferences()) {
				callback.startConferenceFailed(conferenceId, FailureCode.TELEPHONY_SERVER_DOWN);
			} else {
				conference.started = true;
				callback.conferenceStarted(conferenceId, conference.info, userList(conference));
			}
		});
	}

	@Override
	public void endConference(final String conferenceId) throws AdaptorException {
		final Conference conference = conference(conferenceId);
		conference.started = false;
		conference.users.clear();
		event(() -> callback.conferenceEnded(conferenceId));
	}

	@Override
	public ConferenceInfo getConferenceInfo(String conferenceId) throws AdaptorException {
		return conference(conferenceId).info;
	}

	@Override
	public List<TelephonyUserInfo> getUserList(String conferenceId) throws AdaptorException {
		return userList(conference(conferenceId));
	}

	@Override
	public String dialOut(final String conferenceId, final String phoneNumber, TelephonyUserInfo.UserType userType, final String userName, boolean isVideo) throws AdaptorException {
		final Conference conference = conference(conferenceId);
		final TelephonyUserInfo user = new TelephonyUserInfo("user-" + lastId.incrementAndGet());
		user.setPhoneNumber(phoneNumber);
		user.setUserType(userType);
		user.setVideo(isVideo);
		event(() -> {
			if (!DIALABLE.matcher(phoneNumber).matches()) {
				callback.dialOutFailed(conferenceId, user.getTelephonyUserId(), FailureCode.TELEPHONY_INVALID_ARGUMENT);
				return;
			}
			conference.users.put(user.getTelephonyUserId(), user);
			boolean knownUser = callback.isConnectProUser(conferenceId, user.getTelephonyUserId());
			if (knownUser && userName != null) {
				callback.userOnline(conferenceId, user, userName);
			} else {
				callback.userOnline(conferenceId, user);
			}
		});
		return user.getTelephonyUserId();
	}

	@Override
	public void hangUp(final String conferenceId, final String telephonyUserId) throws AdaptorException {
		final TelephonyUserInfo user = conference(conferenceId).users.remove(telephonyUserId);
		event(() -> {
			if (user == null) {
				callback.hangupFailed(conferenceId, telephonyUserId, FailureCode.TELEPHONY_INVALID_ARGUMENT);
			} else {
				callback.userOffline(conferenceId, telephonyUserId);
			}
		});
	}

	@Override
	public void muteAll(final String conferenceId) throws AdaptorException {
		final Conference conference = conference(conferenceId);
		final List<TelephonyUserInfo> users = userList(conference);
		for (TelephonyUserInfo user : users) {
			user.setOption(UserOption.MUTE, "true");
		}
		event(() -> callback.userInfoUpdated(conferenceId, users));
	}

	@Override
	public void setUserOption(final String conferenceId, String telephonyUserId, UserOption option, String value) throws AdaptorException {
		final TelephonyUserInfo user = user(conferenceId, telephonyUserId);
		user.setOption(option, value);
		event(() -> callback.userInfoUpdated(conferenceId, user));
	}

	@Override
	public void setCustomUserOption(final String conferenceId, String telephonyUserId, String optionName, String value) throws AdaptorException {
		final TelephonyUserInfo user = user(conferenceId, telephonyUserId);
		String prefix = setting("DTMF_PREFIX_TOKEN", "#4");
		String postfix = setting("DTMF_POSTFIX_TOKEN", "#");
		if (value.length() > prefix.length() + postfix.length() && value.startsWith(prefix) && value.endsWith(postfix)
				&& DIGITS.matcher(value.substring(prefix.length(), value.length() - postfix.length())).matches()) {
			final String token = value.substring(prefix.length(), value.length() - postfix.length());
			event(() -> {
				if (callback.isValidTelephonyToken(conferenceId, token)) {
					user.setTelephonyToken(token);
					callback.userInfoUpdated(conferenceId, user);
				} else {
					Map<String, String> parameters = new LinkedHashMap<String, String>();
					parameters.put("telephony-token", token);
					callback.sendCustomMessage(conferenceId, new String[] {user.getTelephonyUserId()},
							new TelephonyUserInfo.UserType[] {user.getUserType()}, "invalid-token", parameters);
				}
			});
		} else {
			user.setCustomOption(optionName, value);
			event(() -> callback.userInfoUpdated(conferenceId, user));
		}
	}

	@Override
	public void setConferenceOption(String conferenceId, ConferenceOption option, String value) throws AdaptorException {
		conference(conferenceId).info.setConferenceOption(option, value);
		conferenceInfoUpdated(conferenceId);
	}

	@Override
	public void setAnnouncementOption(String conferenceId, AnnouncementOption option, String value) throws AdaptorException {
		conference(conferenceId).info.setAnnouncementOption(option, value);
		conferenceInfoUpdated(conferenceId);
	}

	@Override
	public void setCustomConferenceOption(String conferenceId, String optionName, String value) throws AdaptorException {
		conference(conferenceId).info.setCustomOption(optionName, value);
		conferenceInfoUpdated(conferenceId);
	}

	@Override
	public List<String> getSubConferenceIds(String conferenceId, int maxSubConferences) throws AdaptorException {
		Conference conference = conference(conferenceId);
		synchronized (conference.subConferenceIds) {
			while (conference.subConferenceIds.size() < maxSubConferences) {
				conference.subConferenceIds.add(conferenceId + "-sub-" + (conference.subConferenceIds.size() + 1));
			}
			return new ArrayList<String>(conference.subConferenceIds.subList(0, maxSubConferences));
		}
	}

	@Override
	public void moveUserToSubConference(final String conferenceId, final String telephonyUserId, final String subConferenceId) throws AdaptorException {
		Conference conference = conference(conferenceId);
		final TelephonyUserInfo user = conference.users.get(telephonyUserId);
		final boolean known;
		synchronized (conference.subConferenceIds) {
			known = conference.subConferenceIds.contains(subConferenceId);
		}
		if (user != null && known) {
			user.setSubconferenceId(subConferenceId);
		}
		event(() -> {
			if (user != null && known) {
				callback.userInfoUpdated(conferenceId, user);
			} else {
				callback.movedToSubConferenceFailed(conferenceId, telephonyUserId, FailureCode.TELEPHONY_INVALID_ARGUMENT);
			}
		});
	}

	@Override
	public void moveAllToMainConference(final String conferenceId) throws AdaptorException {
		final List<TelephonyUserInfo> users = userList(conference(conferenceId));
		for (TelephonyUserInfo user : users) {
			user.setSubconferenceId(null);
		}
		event(() -> callback.userInfoUpdated(conferenceId, users));
	}

	@Override
	public void startRecording(final String conferenceId, String fileName) throws AdaptorException {
		final Conference conference = conference(conferenceId);
		final boolean alreadyRecording = conference.recordingSince != 0;
		if (!alreadyRecording) {
			conference.recordingName = (fileName == null || fileName.isEmpty()) ? conferenceId + ".wav" : fileName;
			conference.recordedMillis = 0;
			conference.recordingSince = System.currentTimeMillis();
		}
		event(() -> {
			if (alreadyRecording) {
				callback.audioRecordingFailed(conferenceId);
			} else {
				String url = "http://" + callback.getCallBackServerHostName() + ":" + recordingServer.getAddress().getPort()
						+ "/recordings/" + conferenceId + "/" + conference.recordingName;
				callback.audioRecordingStarted(conferenceId, url, "Authorization: " + recordingAuthorization());
			}
		});
	}

	@Override
	public void stopRecording(final String conferenceId, StopRecordingCause cause) throws AdaptorException {
		Conference conference = conference(conferenceId);
		final long since = conference.recordingSince;
		if (since != 0) {
			conference.recordedMillis = System.currentTimeMillis() - since;
			conference.recordingSince = 0;
		}
		event(() -> {
			if (since == 0) {
				callback.audioRecordingFailed(conferenceId);
			} else {
				callback.audioRecordingStopped(conferenceId);
			}
		});
	}

	@Override
	public String addPendingAudioDownload(final String[] downloadURLs, final String[] headers, final String downloadPath) throws AdaptorException {
		final String downloadId = "download-" + lastId.incrementAndGet();
		event(() -> {
			boolean success = true;
			for (String downloadURL : downloadURLs) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(downloadURL).openConnection();
					for (String header : headers == null ? new String[0] : headers) {
						if (header.indexOf(':') > 0) {
							connection.setRequestProperty(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
						}
					}
					try (InputStream in = connection.getInputStream()) {
						Files.copy(in, new File(downloadPath, downloadURL.substring(downloadURL.lastIndexOf('/') + 1)).toPath(),
								StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					success = false;
				}
			}
			callback.audioDownloadComplete(downloadId, success);
		});
		return downloadId;
	}

	/**
	 * Serves /recordings/<conference-id>/<name> as 8 kHz 8-bit mono silence as long as the
	 * recording ran, to a request carrying the recording's authorization header.
	 */
	private void serveRecording(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Conference conference = path.length == 4 ? conferences.get(path[2]) : null;
		int status = 200;
		byte[] body = new byte[0];
		if (!recordingAuthorization().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (conference == null || !path[3].equals(conference.recordingName)) {
			status = 404;
		} else {
			long millis = conference.recordingSince != 0 ? System.currentTimeMillis() - conference.recordingSince : conference.recordedMillis;
			int samples = (int) (millis * 8);
			ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
			wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
			wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
			wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
			for (int i = 0; i < samples; i++) {
				wav.put((byte) 0x80);
			}
			body = wav.array();
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String recordingAuthorization() {
		String credentials = setting("RECORDING_USER", "bridge") + ":" + setting("BRIDGE_PASSWORD", "");
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	private void conferenceInfoUpdated(final String conferenceId) throws AdaptorException {
		final ConferenceInfo info = conference(conferenceId).info;
		event(() -> callback.conferenceInfoUpdated(conferenceId, info));
	}

	private Conference conference(String conferenceId) throws AdaptorException {
		Conference conference = conferences.get(conferenceId);
		if (conference == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT, "Unknown conference: " + conferenceId);
		}
		return conference;
	}

	private TelephonyUserInfo user(String conferenceId, String telephonyUserId) throws AdaptorException {
		TelephonyUserInfo user = conference(conferenceId).users.get(telephonyUserId);
		if (user == null) {
			throw new AdaptorException(FailureCode.TELEPHONY_INVALID_ARGUMENT, "Unknown user: " + telephonyUserId);
		}
		return user;
	}

	private static List<TelephonyUserInfo> userList(Conference conference) {
		synchronized (conference.users) {
			return new ArrayList<TelephonyUserInfo>(conference.users.values());
		}
	}

	private int runningConferences() {
		int running = 0;
		for (Conference conference : conferences.values()) {
			running += conference.started ? 1 : 0;
		}
		return running;
	}

	private int maxConferences() {
		return Integer.parseInt(setting("MAX_CONFERENCES", "10"));
	}

	private List<ConferenceNumber> dialInNumbers() {
		List<ConferenceNumber> numbers = new ArrayList<ConferenceNumber>();
		for (String entry : setting("DIAL_IN_NUMBERS", "Main=+1 555 0199").split(";")) {
			ConferenceNumber number = new ConferenceNumber();
			number.setLocation(entry.substring(0, entry.indexOf('=')).trim());
			number.setConfNumber(entry.substring(entry.indexOf('=') + 1).trim());
			numbers.add(number);
		}
		return numbers;
	}

	private String setting(String name, String defaultValue) {
		String value = settings.get(name);
		return value == null ? defaultValue : value;
	}

	/** Runs an event on the event thread; an event the service refuses is dropped. */
	private void event(Runnable event) {
		events.execute(() -> {
			try {
				event.run();
			} catch (RuntimeException refused) {
				System.err.println("audio-bridge: event refused: " + refused);
			}
		});
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	private static AdaptorField field(String name, String fieldId, AdaptorField.UIType uiType, boolean required) {
		AdaptorField field = new AdaptorField();
		field.setName(name);
		field.setFieldId(fieldId);
		field.setUIType(uiType);
		field.setRequired(required);
		field.setUserDefined(true);
		field.setInMeetingDisplayLevel(AdaptorField.InMeetingDisplayLevel.HOSTS);
		return field;
	}

	private static DialInStep step(DialInStep.StepType type, String fixedValue, String fieldId) {
		DialInStep step = new DialInStep();
		step.setType(type);
		step.setFixedValue(fixedValue);
		step.setFieldId(fieldId);
		return step;
	}
}
