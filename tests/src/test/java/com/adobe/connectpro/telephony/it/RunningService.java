/*
 * Builds a fresh app root in a temp directory from the shipped conf files and newly generated
 * keys, then rewrites config.xml and telephony-settings.xml so they name loopback ports picked
 * here, then runs the given web-app folder in an embedded Tomcat with app.root pointing at that
 * root. Tests drive the running service through api, which sends GET requests to
 * /telephony/api/xml and parses the reply with JDOM, and read the outcome with status. The
 * constructor reads the static configExtra, so it must be set before construction. startCentral
 * may be called before or after Tomcat starts, and stop shuts down Tomcat and, when it was
 * started, the central server.
 */
package com.adobe.connectpro.telephony.it;

import com.adobe.connectpro.telephony.service.global.GlobalSettings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import stubs.centralserver.CentralServer;

/**
 * The service as the start runs it: the shipped app root with keys made here, web.xml's listener
 * and servlet in Tomcat 9, and the central-server stand-in on a loopback port.
 */
public class RunningService {

	/**
	 * Shared secret handed to CentralServer, which tests also send as the shared-secret parameter.
	 */
	public static final String SECRET = "telephony-secret";

	public final File appRoot;
	public final int centralPort;
	public final int recordingPort;
	/**
	 * Stays null until startCentral runs, which is why stop checks it.
	 */
	public CentralServer central;
	/** Lines that the next service gets at the end of config.xml. */
	public static String configExtra = "";
	private final Tomcat tomcat;

	/**
	 * Starts the service; the central-server stand-in only when startCentral is set (else call
	 * startCentral later).
	 */
	public RunningService(boolean startCentral, long failoverWaitTime) throws Exception {
		this(startCentral, failoverWaitTime, "../telephony-service/src/main/webapp", null);
	}

	/**
	 * Starts Tomcat on the given web-app folder, with the named conf file left out of the app root
	 * when missingConf is not null.
	 */
	public RunningService(boolean startCentral, long failoverWaitTime, String webapp, String missingConf) throws Exception {
		// Each instance gets its own temp root, so files written by one run never reach the next.
		appRoot = Files.createTempDirectory("telephony-app").toFile();
		File conf = new File(appRoot, "conf");
		conf.mkdirs();
		// The relative paths resolve against the working directory, so the tests must run from a
		// folder next to telephony-service.
		for (File shipped : new File("../telephony-service/src/main/approot/conf").listFiles()) {
			Files.copy(shipped.toPath(), new File(conf, shipped.getName()).toPath());
		}
		File keys = new File(appRoot, "keys");
		keys.mkdirs();
		// Only the public half of a 1024-bit DSA pair is written, in its encoded X.509 form.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		Files.write(new File(keys, "publickey").toPath(), generator.generateKeyPair().getPublic().getEncoded());
		// The 40 random bytes are split: bytes 0 to 7 become the 8-byte DESKey and bytes 8 to 39
		// become the 32-byte, 256-bit AESKey256.
		byte[] key = new byte[40];
		new SecureRandom().nextBytes(key);
		Files.write(new File(keys, "DESKey").toPath(), Arrays.copyOf(key, 8));
		Files.write(new File(keys, "AESKey256").toPath(), Arrays.copyOfRange(key, 8, 40));

		// Both ports are chosen before anything listens, so the conf files can name them ahead of
		// the service's start.
		centralPort = freePort();
		recordingPort = freePort();
		edit(new File(conf, "config.xml"), "http://localhost:8095", "http://localhost:" + centralPort);
		edit(new File(conf, "config.xml"), ">120000<", ">" + failoverWaitTime + "<");
		// The extra lines go just before the closing tag, so they become the last children of the
		// config element.
		edit(new File(conf, "config.xml"), "</config>", configExtra + "</config>");
		edit(new File(conf, "telephony-settings.xml"), ">8096<", ">" + recordingPort + "<");
		// The delete runs after the edits, so editing config.xml still works when config.xml is
		// the file left out.
		if (missingConf != null) {
			new File(conf, missingConf).delete();
		}
		if (startCentral) {
			startCentral();
		}

		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the OS choose; api reads the real port back from the connector.
		tomcat.setPort(0);
		// getConnector creates the default HTTP connector, which Tomcat 9 does not add by itself.
		tomcat.getConnector();
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context context = tomcat.addWebapp("/telephony", new File(webapp).getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		ApplicationParameter appRootParameter = new ApplicationParameter();
		appRootParameter.setName("app.root");
		appRootParameter.setValue(appRoot.getPath());
		// With override false, a context-param of the same name in the app's web.xml cannot
		// replace this value.
		appRootParameter.setOverride(false);
		context.addApplicationParameter(appRootParameter);
		tomcat.start();
	}

	public void startCentral() throws Exception {
		central = new CentralServer(centralPort, SECRET, "admin", "admin-password", new File(appRoot, "stored"));
	}

	/**
	 * The socket is closed before the port number is returned, so the port is free again but not
	 * reserved.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Replaces every occurrence of from, reading and writing the file as UTF-8.
	 */
	private static void edit(File file, String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Polls every 50 ms for up to 20 seconds; any exception thrown by the check propagates at
	 * once.
	 */
	public static void waitFor(String what, Check check) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!check.done()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	public interface Check {
		boolean done() throws Exception;
	}

	public void waitUntilReady() throws Exception {
		waitFor("the service to be ready", () -> GlobalSettings.getInstance().isServiceReady);
	}

	/**
	 * Calls /api/xml with name, value pairs; a name may repeat.
	 */
	public Element api(String... params) throws Exception {
		// Arguments are read in name, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException. For example, ("action", "get-health", "shared-secret",
		// "s") gives ?action=get-health&shared-secret=s. Only the values are URL-encoded.
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/telephony/api/xml" + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// For an error status such as 404, getInputStream throws, for example
		// FileNotFoundException, instead of returning a body.
		try (InputStream in = connection.getInputStream()) {
			return new SAXBuilder().build(in).getRootElement();
		}
	}

	/**
	 * Joins the status code and subcode. For example, code no-access with subcode not-ready gives
	 * "no-access/not-ready", and code Ok with no subcode gives "Ok".
	 */
	public static String status(Element results) {
		Element status = results.getChild("status");
		String subcode = status.getAttributeValue("subcode");
		return status.getAttributeValue("code") + (subcode == null ? "" : "/" + subcode);
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		if (central != null) {
			central.stop();
		}
	}
}
