package com.adobe.connectpro.telephony.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNoException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class MissingConfigTest {

	/**
	 * Runs the exploded WAR of the telephony-service build, so that the service's classes come from
	 * Tomcat's web-application class loader as in a deployment.
	 */
	@Test
	public void missingConfigFailsTheStartAndShutsTomcatDown() throws Exception {
		RunningService service = new RunningService(true, 120000, "../telephony-service/target/telephony", "config.xml");
		// like Tomcat, listens on the shutdown port only once the start has returned
		ServerSocket shutdownPort = null;
		try {
			shutdownPort = new ServerSocket(8005, 1, InetAddress.getLoopbackAddress());
		} catch (IOException busy) {
			service.stop();
			assumeNoException(busy);
		}
		try {
			try {
				service.api("action", "get-connection");
				throw new AssertionError("the service is up without config.xml");
			} catch (FileNotFoundException expected) {
			}
			shutdownPort.setSoTimeout(10000);
			try (Socket shutdown = shutdownPort.accept()) {
				assertEquals("SHUTDOWN", new String(shutdown.getInputStream().readAllBytes(), "US-ASCII"));
			}
		} finally {
			shutdownPort.close();
			service.stop();
		}
	}
}
