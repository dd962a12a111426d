/*
 * Drives one running service through RTMP connections that it opens, on get-connection, to a local
 * meeting server, and checks both the replies to meeting actions and the callbacks the adaptor
 * sends back. All tests share the service, the meeting server and the bridge-1 handler, so
 * connections are numbered in the order the meeting sees them. Most tests start a conference on a
 * new connection, then take callbacks in the order they are expected, each takeCallback consuming
 * one. The failover test also checks the handler's maps and the conference count from get-health.
 */
package com.adobe.connectpro.telephony.adaptor.impl;

import static com.adobe.connectpro.telephony.it.RunningService.SECRET;
import static com.adobe.connectpro.telephony.it.RunningService.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.it.RunningService;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.meeting.MeetingServer;

/**
 * Meeting actions over the RTMP connection and adaptor events back to the meeting, with the
 * meeting-server and audio-bridge stand-ins.
 */
public class MeetingJobsTest {

	/**
	 * Handed to RunningService when the shared service starts.
	 */
	private static final long FAILOVER_WAIT = 2000;
	private static RunningService service;
	private static MeetingServer meeting;
	private static AdaptorInstanceHandler handler;
	/**
	 * Counts connections made over the whole class; connect is synchronized so the increment and
	 * the wait agree.
	 */
	private static int connections = 0;

	@BeforeClass
	public static void start() throws Exception {
		service = new RunningService(true, FAILOVER_WAIT);
		service.waitUntilReady();
		// Port 0 lets the system pick the port, read back with getPort; "123456" is the one token
		// the meeting accepts in tokensTheMeetingIssuedAreMerged.
		meeting = new MeetingServer(0, Collections.singleton("123456"));
		handler = TelephonyManager.getAdaptorInstanceHandler("bridge-1");
	}

	@AfterClass
	public static void stop() throws Exception {
		meeting.stop();
		service.stop();
	}

	/**
	 * Reads alternating names and values; a repeated name keeps its last value, and an odd count
	 * runs off the end of the array.
	 */
	private static Map<String, Object> params(Object... nameValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put((String) nameValues[i], nameValues[i + 1]);
		}
		return params;
	}

	/** Asks the service through get-connection for a new connection to the meeting; returns its number. */
	private static synchronized int connect() throws Exception {
		// The service opens a connection to the meeting; awaitConnections waits until the meeting
		// has seen this many, so the returned number names the new one.
		service.api("action", "get-connection", "shared-secret", SECRET, "adaptor-id", "bridge-1",
				"rtmp-url", "rtmp://localhost:" + meeting.getPort() + "/meeting");
		meeting.awaitConnections(++connections);
		return connections;
	}

	private static Map<String, Object> action(int connection, Object... nameValues) throws Exception {
		return meeting.action(connection, params(nameValues));
	}

	/** A new connection with an initialised, started conference; returns {connection, conference-id}. */
	private static Object[] startedConference() throws Exception {
		int connection = connect();
		// The reply to init-conference-session carries the new conference id, used by every later
		// action on that conference.
		String conferenceId = (String) action(connection, "action", "init-conference-session",
				"profile-fields", params("conference-code", "123456")).get("conference-id");
		action(connection, "action", "conference-update", "conference-id", conferenceId, "type", "start");
		// The conferenceStarted callback is taken here, so the caller's next takeCallback sees
		// only later events.
		meeting.takeCallback("conferenceStarted");
		return new Object[] {connection, conferenceId};
	}

	/** Calls a participant out into the conference; returns the telephony user id once online. */
	private static String participant(int connection, String conferenceId, String phoneNumber) throws Exception {
		String user = (String) action(connection, "action", "conference-call-out", "conference-id", conferenceId,
				"phone-number", phoneNumber, "user-type", "participant").get("telephony-user-id");
		// Returns only after the telephonyUserOnline callback names the same user the call-out
		// reply gave.
		assertEquals(user, meeting.takeCallback("telephonyUserOnline").get("telephony-user-id"));
		return user;
	}

	private static int conferenceCount() throws Exception {
		// Reads conference-count from server-health in the get-health reply.
		return Integer.parseInt(service.api("action", "get-health", "shared-secret", SECRET).getChild("server-health").getChildText("conference-count"));
	}

	@Test
	public void conferenceStartsAndEnds() throws Exception {
		// a refused session drops its connection from those waiting for one
		int refused = connect();
		// An empty conference code is refused with subcode invalid-argument.
		assertEquals("invalid-argument", action(refused, "action", "init-conference-session",
				"profile-fields", params("conference-code", "")).get("subcode"));
		// After a refused session the connection no longer waits for one, so the next connect
		// starts from an empty pending list.
		waitFor("the refused connection to be dropped", () -> handler.rtmpConnectionsPendingConferenceSession.isEmpty());
		int connection = connect();
		Map<String, Object> init = action(connection, "action", "init-conference-session", "profile-fields", params("conference-code", "777"));
		assertEquals("ok", init.get("code"));
		String conferenceId = (String) init.get("conference-id");
		// A session that was set up moves the connection into the active map under its conference
		// id.
		assertTrue(handler.activeRtmpConnections.containsKey(conferenceId));

		assertEquals("ok", action(connection, "action", "conference-update", "conference-id", conferenceId, "type", "start").get("code"));
		Map<String, Object> started = meeting.takeCallback("conferenceStarted");
		assertEquals(conferenceId, ((Map<?, ?>) started.get("conference-info")).get("conference-id"));
		// Only start and end are used as types here; "pause" gives code invalid, subcode format
		// and parameter type.
		Map<String, Object> wrongType = action(connection, "action", "conference-update", "conference-id", conferenceId, "type", "pause");
		assertEquals("invalid/format/type", wrongType.get("code") + "/" + wrongType.get("subcode") + "/" + wrongType.get("parameter"));
		assertEquals("ok", action(connection, "action", "telephony-health-check").get("code"));
		action(connection, "action", "conference-update", "conference-id", conferenceId, "type", "end");
		// Ending the conference gives a conferenceStopped callback with its id.
		assertEquals(conferenceId, meeting.takeCallback("conferenceStopped").get("conference-id"));
	}

	@Test
	public void participantsAreCalledUpdatedAndHungUp() throws Exception {
		Object[] conference = startedConference();
		int connection = (Integer) conference[0];
		String conferenceId = (String) conference[1];

		Map<String, Object> callOut = action(connection, "action", "conference-call-out", "conference-id", conferenceId,
				"phone-number", "+1 555 0101", "user-type", "presenter", "user-name", "alice");
		String alice = (String) callOut.get("telephony-user-id");
		Map<String, Object> online = meeting.takeCallback("telephonyUserOnline");
		assertEquals(alice, online.get("telephony-user-id"));
		// The user-name given to call-out comes back as principal-id; bob, called without one,
		// gets none.
		assertEquals("alice", online.get("principal-id"));
		String bob = (String) action(connection, "action", "conference-call-out", "conference-id", conferenceId,
				"phone-number", "+1 555 0102", "user-type", "participant").get("telephony-user-id");
		assertFalse(meeting.takeCallback("telephonyUserOnline").containsKey("principal-id"));
		// A blank number and user-type guest are both refused in the reply itself with ext-error.
		assertEquals("ext-error", action(connection, "action", "conference-call-out", "conference-id", conferenceId,
				"phone-number", " ", "user-type", "participant").get("code"));
		assertEquals("ext-error", action(connection, "action", "conference-call-out", "conference-id", conferenceId,
				"phone-number", "+1 555 0103", "user-type", "guest").get("code"));
		// "no-number" passes the first checks, but the dial fails afterwards and is reported by a
		// dialoutFailed callback.
		action(connection, "action", "conference-call-out", "conference-id", conferenceId, "phone-number", "no-number", "user-type", "host");
		assertEquals("invalid-argument", meeting.takeCallback("dialoutFailed").get("failure-code"));

		action(connection, "action", "conference-muteall", "conference-id", conferenceId);
		// Mute-all gives one userInfoUpdated per online user; alice and bob are online, so the
		// second callback is taken and dropped.
		assertEquals("true", meeting.takeCallback("userInfoUpdated").get("mute"));
		meeting.takeCallback("userInfoUpdated");
		// The value may be a Boolean or a string; both come back as strings in the callback.
		action(connection, "action", "user-option-update", "conference-id", conferenceId, "telephony-user-id", bob, "name", "hold", "value", true);
		assertEquals("true", meeting.takeCallback("userInfoUpdated").get("hold"));
		action(connection, "action", "user-option-update", "conference-id", conferenceId, "telephony-user-id", bob, "name", "language", "value", "de");
		assertEquals("de", meeting.takeCallback("userInfoUpdated").get("language"));

		action(connection, "action", "conference-option-update", "conference-id", conferenceId, "name", "lock", "value", "true");
		assertEquals("true", meeting.takeCallback("conferenceInfoUpdated").get("lock"));
		// Option names and values are passed through, so each callback carries the value under the
		// option's own name.
		action(connection, "action", "conference-option-update", "conference-id", conferenceId, "name", "End-of-meeting", "value", "five-minutes");
		assertEquals("five-minutes", meeting.takeCallback("conferenceInfoUpdated").get("End-of-meeting"));
		action(connection, "action", "conference-option-update", "conference-id", conferenceId, "name", "topic", "value", "budget");
		assertEquals("budget", meeting.takeCallback("conferenceInfoUpdated").get("topic"));

		// The first hang-up of bob takes him offline; the second, with unset as a Boolean, finds
		// no such user and gives hangupFailed.
		action(connection, "action", "conference-call-out", "conference-id", conferenceId, "telephony-user-id", bob, "unset", "true");
		assertEquals(bob, meeting.takeCallback("telephonyUserOffline").get("telephony-user-id"));
		action(connection, "action", "conference-call-out", "conference-id", conferenceId, "telephony-user-id", bob, "unset", true);
		assertEquals(bob, meeting.takeCallback("hangupFailed").get("telephony-user-id"));
	}

	@Test
	public void tokensTheMeetingIssuedAreMerged() throws Exception {
		Object[] conference = startedConference();
		int connection = (Integer) conference[0];
		String conferenceId = (String) conference[1];
		String user = participant(connection, conferenceId, "+1 555 0104");

		// The digits between "#4" and the closing "#" become the token "999999", which the meeting
		// is asked to check.
		action(connection, "action", "user-option-update", "conference-id", conferenceId, "telephony-user-id", user, "name", "dtmf", "value", "#4999999#");
		assertEquals("999999", meeting.takeCallback("validateToken").get("telephony-token"));
		Map<String, Object> refused = meeting.takeCallback("sendCustomMessage");
		// The meeting does not know that token, so a custom message invalid-token goes to the
		// participant role.
		assertEquals("invalid-token", refused.get("message-id"));
		assertArrayEquals(new Object[] {"participant"}, (Object[]) refused.get("telephony-user-role-list"));

		// "123456" is the token the meeting accepts, so after the check the user's info is updated
		// with it.
		action(connection, "action", "user-option-update", "conference-id", conferenceId, "telephony-user-id", user, "name", "dtmf", "value", "#4123456#");
		meeting.takeCallback("validateToken");
		assertEquals("123456", meeting.takeCallback("userInfoUpdated").get("telephony-token"));
	}

	@Test
	public void recordingStartsAndStops() throws Exception {
		Object[] conference = startedConference();
		int connection = (Integer) conference[0];
		String conferenceId = (String) conference[1];
		// An empty file name gives invalid/missing, and a name with a slash gives invalid/format.
		Map<String, Object> missing = action(connection, "action", "recording-update", "conference-id", conferenceId, "type", "start", "file-name", "");
		assertEquals("invalid/missing", missing.get("code") + "/" + missing.get("subcode"));
		Map<String, Object> format = action(connection, "action", "recording-update", "conference-id", conferenceId, "type", "start", "file-name", "a/b.wav");
		assertEquals("invalid/format", format.get("code") + "/" + format.get("subcode"));

		action(connection, "action", "recording-update", "conference-id", conferenceId, "type", "start", "file-name", "minutes.wav");
		Map<String, Object> started = meeting.takeCallback("recordingStarted");
		// The download URL ends with the conference id and file name, and the header carries basic
		// authentication.
		assertTrue(((String) started.get("download-url")).endsWith("/recordings/" + conferenceId + "/minutes.wav"));
		assertTrue(((String) started.get("download-header")).startsWith("Authorization: Basic "));
		// A second start while recording is reported with a recordingFailed callback.
		action(connection, "action", "recording-update", "conference-id", conferenceId, "type", "start", "file-name", "again.wav");
		meeting.takeCallback("recordingFailed");
		action(connection, "action", "recording-update", "conference-id", conferenceId, "type", "stop");
		assertEquals(conferenceId, meeting.takeCallback("recordingStopped").get("conference-id"));
	}

	@Test
	public void breakoutsFollowTheCapabilities() throws Exception {
		Object[] conference = startedConference();
		int connection = (Integer) conference[0];
		String conferenceId = (String) conference[1];
		String user = participant(connection, conferenceId, "+1 555 0105");

		// Asking for 2 sub-conferences gives a list of two ids.
		Object[] rooms = (Object[]) action(connection, "action", "breakoutroom-list", "conference-id", conferenceId, "max-sub-confs", "2")
				.get("subconference-id-list");
		assertEquals(2, rooms.length);
		action(connection, "action", "move-user-to-subconference", "conference-id", conferenceId, "telephony-user-id", user, "subconference-id", rooms[1]);
		assertEquals(rooms[1], meeting.takeCallback("userInfoUpdated").get("subconference-id"));
		// An unknown sub-conference id gives movedToSubConferenceFailed for the user.
		action(connection, "action", "move-user-to-subconference", "conference-id", conferenceId, "telephony-user-id", user, "subconference-id", "nowhere");
		assertEquals(user, meeting.takeCallback("movedToSubConferenceFailed").get("telephony-user-id"));
		action(connection, "action", "move-all-to-mainconference", "conference-id", conferenceId);
		// After moving everyone back, the user's info update has no subconference-id.
		assertNull(meeting.takeCallback("userInfoUpdated").get("subconference-id"));
	}

	@Test
	public void capabilityListsAndProfileValidation() throws Exception {
		int connection = connect();
		Map<?, ?> bridge = (Map<?, ?>) action(connection, "action", "bridge-capability-list").get("bridge-capabilities");
		// Bridge capabilities come back as Booleans, except the number hint format, which comes
		// back as "E164".
		assertEquals(true, bridge.get("mute-all"));
		assertEquals(false, bridge.get("web-audio-breakouts"));
		assertEquals("E164", bridge.get("telephone-number-hint-format"));
		Map<?, ?> breeze = (Map<?, ?>) action(connection, "action", "breeze-capability-list").get("breeze-capabilities");
		assertEquals(true, breeze.get("dial-out"));
		assertEquals(false, breeze.get("participant"));
		// The number mask holds a regular expression matching numbers that start with 1, with or
		// without a plus.
		assertEquals("^\\+?1", ((Map<?, ?>) breeze.get("number-mask")).get("search-expression"));
		Map<String, Object> announcements = action(connection, "action", "announcement-options-capability-info");
		assertArrayEquals(new Object[] {"none", "five-minutes"}, (Object[]) ((Map<?, ?>) announcements.get("announcement-options")).get("End-of-meeting"));
		assertEquals("off", ((Map<?, ?>) announcements.get("default-option-values")).get("Meeting-extension"));
		Map<String, Object> video = action(connection, "action", "video-capability-list");
		assertEquals(true, ((Map<?, ?>) video.get("enabled-options")).get("video-layout"));

		// validate-profile sent over the connection gives two conference numbers for a good code
		// and invalid-parameters for "x".
		Map<String, Object> valid = action(connection, "action", "validate-profile", "conference-code", "4242");
		assertEquals(2, ((Object[]) valid.get("conference-number-list")).length);
		assertEquals("invalid-parameters", action(connection, "action", "validate-profile", "conference-code", "x").get("code"));
	}

	@Test
	public void closedConnectionsFailOver() throws Exception {
		Object[] conference = startedConference();
		String conferenceId = (String) conference[1];
		// The count before the disconnect, to compare with the counts that follow.
		int conferences = conferenceCount();

		// the meeting's connection closes: the conference waits for it, uncounted
		try {
			// disconnect-rtmp closes the connection, so the reply may never arrive; the
			// IOException that follows is expected.
			action((Integer) conference[0], "action", "disconnect-rtmp");
		} catch (java.io.IOException closed) {
		}
		// While its session waits in the pending-failover map, the conference is left out of the
		// health count, one fewer.
		waitFor("the failover", () -> handler.conferenceSessionsPendingFailover.containsKey(conferenceId));
		assertEquals(conferences - 1, conferenceCount());
		int second = connect();
		// conference-reconnect on a second connection takes the session back and restores the
		// count.
		assertEquals("ok", action(second, "action", "conference-reconnect", "conference-id", conferenceId).get("code"));
		assertNotNull(meeting.takeCallback("conferenceReconnected").get("conference-info"));
		assertEquals(conferences, conferenceCount());

		// not taken back in time: the session is destroyed
		try {
			action(second, "action", "disconnect-rtmp");
		} catch (java.io.IOException closed) {
		}
		// This time no reconnect arrives, so the session leaves pending failover and is destroyed.
		waitFor("the session to be destroyed", () -> !handler.isPendingFailover(conferenceId));
		try {
			// The bridge no longer knows the conference, so getConferenceInfo must throw
			// AdaptorException.
			handler.getAdaptorInstance().getConferenceInfo(conferenceId);
			throw new AssertionError("the bridge still holds " + conferenceId);
		} catch (AdaptorException expected) {
		}

		// service failover: a new conference with the users the meeting last knew
		int third = connect();
		// With last-started-state, profile fields and a user list, reconnect builds a new
		// conference and reports the listed users, so the old id is not reused.
		Map<String, Object> reconnected = action(third, "action", "conference-reconnect", "conference-id", conferenceId,
				"last-started-state", true, "profile-fields", params("conference-code", "123456"),
				"user-list", new Object[] {params("telephony-user-id", "user-old", "phone-number", "+1 555 0106", "user-type", "host")});
		String newConferenceId = (String) reconnected.get("conference-id");
		assertFalse(conferenceId.equals(newConferenceId));
		Map<String, Object> callback = meeting.takeCallback("conferenceReconnected");
		Object[] users = (Object[]) callback.get("telephony-user-list");
		assertEquals("user-old", ((Map<?, ?>) users[0]).get("telephony-user-id"));
		assertEquals("host", ((Map<?, ?>) users[0]).get("user-type"));
	}
}
