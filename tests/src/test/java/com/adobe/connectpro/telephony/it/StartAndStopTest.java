/*
 * Starts one service for the whole class, with an extra keyless element in config.xml, then posts
 * an enabled provider straight to the central server before waiting for readiness. The checks then
 * read the central server's record of hosts and providers, the rewritten conf files and the
 * service log, and finally stop the service. Name-ascending method order is required: c_ stops
 * Tomcat, so it must run after a_ and b_, and the class teardown then has only the central server
 * left to stop.
 */
package com.adobe.connectpro.telephony.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.connectpro.telephony.interservice.ServerInfo;
import com.adobe.connectpro.telephony.interservice.ServiceAPICallerBasic;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.util.EncryptUtil;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.centralserver.CentralServer.Provider;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndStopTest {

	private static RunningService service;

	@BeforeClass
	public static void start() throws Exception {
		// an element without a key, which the readers skip
		RunningService.configExtra = "\t<comment>set up by the tests</comment>\n";
		service = new RunningService(false, 120000);
		// an enabled provider left from an earlier configuration
		service.startCentral();
		Map<String, String[]> retired = new HashMap<String, String[]>();
		retired.put("shared-secret", new String[] {RunningService.SECRET});
		retired.put("name", new String[] {"Retired Bridge"});
		retired.put("adaptor-id", new String[] {"retired"});
		retired.put("provider-status", new String[] {"enabled"});
		// Posted directly to the central server, not through the service, using the same shared
		// secret.
		new ServiceAPICallerBasic(new ServerInfo("central", "http://localhost:" + service.centralPort)).apiPost("telephony-provider-update", retired);
		service.waitUntilReady();
	}

	@AfterClass
	public static void stopCentral() throws Exception {
		service.central.stop();
	}

	@Test
	public void a_startRegistersAndSyncsProviders() throws Exception {
		assertEquals(Arrays.asList("localhost"), service.central.getHosts());

		Provider bridge = service.central.getProvider("Audio Bridge");
		assertEquals("integrated", bridge.get("provider-type"));
		assertArrayEquals(new String[] {"Bridge Region", "Conference Code", "Moderator PIN"}, bridge.fields.get("name"));
		assertArrayEquals(new String[] {"conference-number", "pause", "dtmf"}, bridge.dialInSteps.get("step-type"));
		assertArrayEquals(new String[] {"+1 555 0199"}, bridge.conferenceNumbers.get("conf-number"));

		Provider branded = service.central.getProvider("Northwind Audio");
		assertEquals("xml-conf", branded.get("provider-type"));
		assertArrayEquals(new String[] {"en", "de", "en"}, branded.messages.get("lang-id"));
		// The field name carries the provider's own id in brackets, so it can only be checked
		// after the id is known.
		assertEquals("[" + branded.id + ":Conference Number]", branded.fields.get("name")[0]);
		assertArrayEquals(new String[] {"conf-number", "", "participant-code"}, branded.dialInSteps.get("field-id"));

		assertEquals("enabled", service.central.getProvider("Generic Conferencing").get("provider-status"));
		// Posted as enabled during setup, this provider must come out disabled once the service
		// has synced.
		assertEquals("disabled", service.central.getProvider("Retired Bridge").get("provider-status"));
	}

	@Test
	public void b_plainSecretsAreWrittenBackEncrypted() throws Exception {
		String config = new String(Files.readAllBytes(new File(service.appRoot, "conf/config.xml").toPath()));
		String settings = new String(Files.readAllBytes(new File(service.appRoot, "conf/telephony-settings.xml").toPath()));
		// In the XML text an ampersand is stored as &amp;, so the prefix is escaped the same way
		// before searching.
		String encryptedPrefix = EncryptUtil.SETTINGS_PASSWORD_PREFIX.replace("&", "&amp;");
		assertTrue(config.contains("<setting key=\"sharedSecret\">" + encryptedPrefix));
		assertTrue(settings.contains("<setting id=\"BRIDGE_PASSWORD\">" + encryptedPrefix));
		// The in-memory value is the decrypted secret, even though the file now holds it
		// encrypted.
		assertEquals(RunningService.SECRET, GlobalSettings.getInstance().sharedSecret);
		// catalina.base is the base directory that the embedded Tomcat was given.
		String log = new String(Files.readAllBytes(new File(System.getProperty("catalina.base"), "logs/telephony-service.log").toPath()));
		assertTrue(log.startsWith("#Version: 1.0"));
	}

	@Test
	public void c_stopDestroysTheAdaptors() throws Exception {
		// Connecting before the stop proves the recording port was open, so the later refusal can
		// only come from the stop.
		new Socket("localhost", service.recordingPort).close();
		service.stop();
		try {
			new Socket("localhost", service.recordingPort).close();
			throw new AssertionError("the adaptor's recording server is still up");
		} catch (ConnectException expected) {
		}
		// the adaptor handlers' failover timers run on threads named Timer-n
		RunningService.waitFor("the failover timers to stop",
				() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-")));
	}
}
