package com.adobe.connectpro.telephony.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.adobe.connectpro.telephony.interservice.APIException;
import com.adobe.connectpro.telephony.interservice.ServerInfo;
import com.adobe.connectpro.telephony.interservice.ServiceAPICallerWithSession;
import com.adobe.connectpro.telephony.service.util.XPathUtil;

import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

import stubs.centralserver.CentralServer;

public class SessionCallerTest {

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
		CentralServer central = new CentralServer(0, "secret", "admin", "admin-password", Files.createTempDirectory("store").toFile());
		try {
			ServerInfo server = new ServerInfo("central", "http://localhost:" + central.getPort());
			ServiceAPICallerWithSession refused = new ServiceAPICallerWithSession(server);
			refused.login("admin", "wrong");
			assertNull(refused.getBreezeSessionCookie());
			assertNotLoggedIn(refused);

			ServiceAPICallerWithSession caller = new ServiceAPICallerWithSession(server);
			caller.login("admin", "admin-password");
			assertEquals(32, caller.getBreezeSessionCookie().length());
			assertEquals("admin", XPathUtil.getXPathValue(caller.apiPost("common-info", null), "common/user/@login"));

			caller.logout();
			assertEquals("", caller.getBreezeSessionCookie());
			assertEquals("", XPathUtil.getXPathValue(caller.apiPost("common-info", null), "common/user/@login"));
		} finally {
			central.stop();
		}
	}
}
