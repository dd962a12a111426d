/*
 * Checks the XML API's gates in order: before readiness a call is refused as not-ready, then a
 * missing action, a missing or wrong secret and an unknown action each get their own status. The
 * test then switches the service to maintenance and back through set-service-state. The central
 * server is started only inside the test, so the first call is sure to land before registration
 * can succeed.
 */
package com.adobe.connectpro.telephony.it;

import static com.adobe.connectpro.telephony.it.RunningService.SECRET;
import static com.adobe.connectpro.telephony.it.RunningService.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XmlApiTest {

	private static RunningService service;

	@BeforeClass
	public static void start() throws Exception {
		// the central server is not up yet: registration is retried until it is
		service = new RunningService(false, 120000);
	}

	@AfterClass
	public static void stop() throws Exception {
		service.stop();
	}

	/**
	 * Sends get-health with the right secret and returns its server-health element.
	 */
	private static Element health() throws Exception {
		return service.api("action", "get-health", "shared-secret", SECRET).getChild("server-health");
	}

	@Test
	public void refusedUntilReadyThenChecksActionAndSecret() throws Exception {
		assertEquals("no-access/not-ready", status(service.api("action", "get-health", "shared-secret", SECRET)));
		service.startCentral();
		service.waitUntilReady();
		// With the right secret but no action, the reply is invalid/missing rather than a denial.
		assertEquals("invalid/missing", status(service.api("shared-secret", SECRET)));
		assertEquals("no-access/denied", status(service.api("action", "get-health")));
		assertEquals("no-access/denied", status(service.api("action", "get-health", "shared-secret", "wrong")));
		// adaptor-callback needs no shared secret, but no API serves it
		assertEquals("invalid/format", status(service.api("action", "adaptor-callback")));
		assertEquals("invalid/format", status(service.api("action", "no-such-action", "shared-secret", SECRET)));
		Element health = health();
		assertEquals("normal", health.getChildText("status"));
		// The value is parsed as a long, so an empty or non-numeric value fails the test as well.
		assertTrue(Long.parseLong(health.getChildText("memory-usage")) > 0);
		assertEquals("0", health.getChildText("conference-count"));

		// Switches the service to maintenance; later calls must be refused until the state is set
		// back.
		assertEquals("Ok", status(service.api("action", "set-service-state", "status", "maintenance", "shared-secret", SECRET)));
		assertEquals("maintenance", health().getChildText("status"));
		assertEquals("no-access/maintenace-mode", status(service.api("action", "validate-profile", "adaptor-id", "bridge-1", "shared-secret", SECRET)));
		// An unknown state value gives error and leaves the state as it was; the next call sets
		// normal again.
		assertEquals("error", status(service.api("action", "set-service-state", "status", "asleep", "shared-secret", SECRET)));
		assertEquals("Ok", status(service.api("action", "set-service-state", "status", "normal", "shared-secret", SECRET)));
		assertEquals("normal", health().getChildText("status"));
	}
}
