/*
 * Tests ServiceAPICallerWithSession against a CentralServer on a port the OS picks. A login with a
 * wrong password leaves no session cookie, a good login keeps a 32-character cookie for later
 * calls, and logout drops it. Small JDK HttpServer redirectors check that a 307 redirect is
 * followed to the same host, and that the caller refuses with a SecurityException cause when the
 * redirect points to another host.
 */
package com.adobe.connectpro.telephony.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.connectpro.telephony.interservice.APIException;
import com.adobe.connectpro.telephony.interservice.ServerInfo;
import com.adobe.connectpro.telephony.interservice.ServiceAPICallerWithSession;
import com.adobe.connectpro.telephony.service.util.XPathUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

import stubs.centralserver.CentralServer;

public class SessionCallerTest {

	/**
	 * Passes only if the call fails with an APIException whose message is exactly "Not logged in".
	 */
	private static void assertNotLoggedIn(ServiceAPICallerWithSession caller) {
		try {
			caller.apiPost("common-info", new HashMap<String, String[]>());
			fail("called without a session");
		} catch (APIException expected) {
			assertEquals("Not logged in", expected.getMessage());
		}
	}

	@Test
	public void loginKeepsTheSessionCookieUntilLogout() throws Exception {
		// Port 0 makes the server bind to a free port, which getPort then reports.
		CentralServer central = new CentralServer(0, "secret", "admin", "admin-password", Files.createTempDirectory("store").toFile());
		try {
			ServerInfo server = new ServerInfo("central", "http://localhost:" + central.getPort());
			// A separate caller is used so the failed login cannot leave state behind in the
			// caller that logs in correctly.
			ServiceAPICallerWithSession refused = new ServiceAPICallerWithSession(server);
			refused.login("admin", "wrong");
			assertNull(refused.getBreezeSessionCookie());
			assertNotLoggedIn(refused);

			ServiceAPICallerWithSession caller = new ServiceAPICallerWithSession(server);
			caller.login("admin", "admin-password");
			assertEquals(32, caller.getBreezeSessionCookie().length());
			assertEquals("admin", XPathUtil.getXPathValue(caller.apiPost("common-info", null), "common/user/@login"));

			caller.logout();
			assertNull(caller.getBreezeSessionCookie());
			assertNotLoggedIn(caller);
			// Logging in again after logout must give a working session on the same caller object.
			caller.login("admin", "admin-password");
			assertEquals("admin", XPathUtil.getXPathValue(caller.apiPost("common-info", null), "common/user/@login"));
		} finally {
			central.stop();
		}
	}

	/**
	 * Every path gets a 307 reply with the Location header and no body (length -1); a 307 keeps
	 * the request method, so a POST stays a POST.
	 */
	private static HttpServer redirectTo(String location) throws Exception {
		HttpServer redirector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		redirector.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Location", location);
			exchange.sendResponseHeaders(307, -1);
			exchange.close();
		});
		redirector.start();
		return redirector;
	}

	@Test
	public void redirectsAreFollowedOnTheSameHostOnly() throws Exception {
		CentralServer central = new CentralServer(0, "secret", "admin", "admin-password", Files.createTempDirectory("store").toFile());
		HttpServer sameHost = redirectTo("http://localhost:" + central.getPort() + "/api/xml");
		// The loopback address is written as an IP literal instead of "localhost", so it counts as
		// another host even though it reaches the same server.
		HttpServer otherHost = redirectTo("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + central.getPort() + "/api/xml");
		try {
			// the session cookie is read from the reply the redirect leads to
			ServiceAPICallerWithSession caller = new ServiceAPICallerWithSession(new ServerInfo("central", "http://localhost:" + sameHost.getAddress().getPort()));
			caller.login("admin", "admin-password");
			assertEquals("admin", XPathUtil.getXPathValue(caller.apiPost("common-info", null), "common/user/@login"));

			// the session cookie is not sent on to another host
			caller.setServerInfo(new ServerInfo("central", "http://localhost:" + otherHost.getAddress().getPort()));
			try {
				caller.apiPost("common-info", null);
				fail("followed a redirect to another host");
			} catch (APIException expected) {
				// The caller wraps the refused redirect, so the cause has to be checked, not the
				// APIException itself.
				assertTrue(expected.getCause() instanceof SecurityException);
			}
		} finally {
			sameHost.stop(0);
			otherHost.stop(0);
			central.stop();
		}
	}
}
