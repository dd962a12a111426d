/*
 * Runs bridge-side jobs against a running service through its HTTP API with the shared secret:
 * profile validation, recording downloads and uploads, and a connection request to a port with
 * nothing listening. A small local HTTP server gives the recordings, but only to requests carrying
 * the download key header. Download outcomes are seen through files under the service's app root,
 * through the central server's list of failed downloads, and through the adaptor handler's pending
 * connections.
 */
package com.adobe.connectpro.telephony.adaptor.impl;

import static com.adobe.connectpro.telephony.it.RunningService.SECRET;
import static com.adobe.connectpro.telephony.it.RunningService.status;
import static com.adobe.connectpro.telephony.it.RunningService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adobe.connectpro.telephony.it.RunningService;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BridgeJobsTest {

	private static RunningService service;
	private static HttpServer files;

	@BeforeClass
	public static void start() throws Exception {
		service = new RunningService(true, 120000);
		service.waitUntilReady();
		// recordings to download, given only to a request with the download key
		files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each file's body is built from its name; only a request with the right key gets it,
		// others get 403.
		files.createContext("/files/", exchange -> {
			// Strips the 7 characters of "/files/", so "/files/rec1.wav" gives "rec1.wav".
			String name = exchange.getRequestURI().getPath().substring(7);
			// Names starting with "empty" give no body, the case the upload then refuses.
			byte[] body = name.startsWith("empty") ? new byte[0] : ("audio of " + name).getBytes();
			boolean allowed = "k1".equals(exchange.getRequestHeaders().getFirst("X-Download-Key"));
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(allowed ? 200 : 403, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(allowed ? body : new byte[0]);
			}
		});
		files.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		files.stop(0);
		service.stop();
	}

	private static String fileUrl(String name) {
		// The server was bound to port 0, so the port the system picked is read back here.
		return "http://localhost:" + files.getAddress().getPort() + "/files/" + name;
	}

	@Test
	public void validateProfile() throws Exception {
		// A valid conference code gives ok with the bridge's numbers, the second of which is
		// checked, and echoes the code under profile-values.
		Element good = service.api("action", "validate-profile", "shared-secret", SECRET, "adaptor-id", "bridge-1", "conference-code", "123456");
		assertEquals("ok", status(good));
		List<?> numbers = good.getChild("conference-number-list").getChildren("conference-number");
		assertEquals("+49 30 5550199", ((Element) numbers.get(1)).getChildText("conference-number"));
		assertEquals("123456", good.getChild("profile-values").getChildText("conference-code"));

		// No conference-code and a moderator-pin of "12x" mark both fields invalid, listed in that
		// order.
		Element bad = service.api("action", "validate-profile", "shared-secret", SECRET, "adaptor-id", "bridge-1", "moderator-pin", "12x");
		assertEquals("invalid-parameters", status(bad));
		assertEquals("[conference-code, moderator-pin]", bad.getChild("invalid-field-list").getChildren("invalid-field").stream()
				.map(field -> ((Element) field).getText()).toList().toString());

		// status joins code and subcode: an unknown adaptor id gives invalid/format, no adaptor id
		// gives invalid/missing.
		assertEquals("invalid/format", status(service.api("action", "validate-profile", "shared-secret", SECRET, "adaptor-id", "nobody")));
		assertEquals("invalid/missing", status(service.api("action", "validate-profile", "shared-secret", SECRET)));
	}

	@Test
	public void recordingsAreDownloadedAndUploaded() throws Exception {
		// Downloads go into a folder per sco-id under temp, which is removed once the upload is
		// done.
		File downloads = new File(service.appRoot, "temp");
		// The request carries three URLs and the key header; "Ok" only says it was accepted. Both
		// HTTP files end up stored, so the javascript: URL does not stop the others.
		assertEquals("Ok", status(service.api("action", "add-pending-audio-download", "shared-secret", SECRET, "adaptor-id", "bridge-1",
				"sco-id", "1001", "download-urls", fileUrl("rec1.wav"), "download-urls", "javascript:alert(1)",
				"download-urls", fileUrl("rec2.wav"), "headers", "X-Download-Key: k1")));
		File stored = new File(service.appRoot, "stored/1001/rec2.wav");
		// rec2.wav is waited for, then rec1.wav's content is checked, because both land in the
		// same stored folder for sco 1001.
		waitFor("the upload", () -> stored.exists() && !new File(downloads, "1001").exists());
		assertEquals("audio of rec1.wav", new String(Files.readAllBytes(new File(stored.getParentFile(), "rec1.wav").toPath())));

		// the central server refuses an empty recording: a copy is kept under failed/
		service.api("action", "add-pending-audio-download", "shared-secret", SECRET, "adaptor-id", "bridge-1",
				"sco-id", "1002", "download-urls", fileUrl("empty.wav"), "headers", "X-Download-Key: k1");
		// An empty body fetches fine but the upload is refused, leaving temp/failed/empty.wav and
		// no sco folder.
		waitFor("the refused upload", () -> new File(downloads, "failed/empty.wav").exists() && !new File(downloads, "1002").exists());

		// without its key the download fails, which the central server is told
		service.api("action", "add-pending-audio-download", "shared-secret", SECRET, "adaptor-id", "bridge-1",
				"sco-id", "1003", "download-urls", fileUrl("rec3.wav"));
		// Without the key header the server answers 403, and the central server records sco 1003
		// as a failed download.
		waitFor("the failed download", () -> service.central.getFailedDownloads().contains("1003"));

		// A sco-id that is not a number is refused at once with invalid/format.
		assertEquals("invalid/format", status(service.api("action", "add-pending-audio-download", "shared-secret", SECRET,
				"adaptor-id", "bridge-1", "sco-id", "abc", "download-urls", fileUrl("rec1.wav"))));

		// the upload's query string carries the sco-id as given, space included
		service.api("action", "add-pending-audio-download", "shared-secret", SECRET, "adaptor-id", "bridge-1",
				"sco-id", "1004 ", "download-urls", fileUrl("rec4.wav"), "headers", "X-Download-Key: k1");
		// The sco-id "1004 " keeps its trailing space in the stored folder's name.
		waitFor("the upload of sco 1004 ", () -> new File(service.appRoot, "stored/1004 /rec4.wav").exists());

		// a completion for a download that is not pending, such as a repeated one, is ignored
		TelephonyManager.getAdaptorInstanceHandler("bridge-1").audioDownloadComplete("no-such-download", true);
	}

	@Test
	public void connectionToNothingIsDropped() throws Exception {
		AdaptorInstanceHandler handler = TelephonyManager.getAdaptorInstanceHandler("bridge-1");
		// The port comes from freePort and no server is started on it, yet the request itself is
		// still accepted with "Ok".
		assertEquals("Ok", status(service.api("action", "get-connection", "shared-secret", SECRET, "adaptor-id", "bridge-1",
				"rtmp-url", "rtmp://localhost:" + RunningService.freePort() + "/meeting")));
		// The connection attempt fails in the background, after which the handler's pending list
		// is empty again.
		waitFor("the pending connection to be dropped", () -> handler.rtmpConnectionsPendingConferenceSession.isEmpty());
		// A dropped connection with no conference leaves nothing pending failover.
		assertFalse(handler.isPendingFailover("anything"));
	}
}
