package com.adobe.connectpro.telephony.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNoException;

import com.adobe.connectpro.telephony.service.main.InitService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

public class MissingConfigTest {

	@Test
	public void missingConfigFailsTheStartAndShutsTomcatDown() throws Exception {
		RunningService service = new RunningService(true, 120000);
		service.stop();
		new File(service.appRoot, "conf/config.xml").delete();
		final String appRoot = service.appRoot.getPath();
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
				(proxy, method, args) -> "getInitParameter".equals(method.getName()) ? appRoot : null);

		ServerSocket shutdownPort = null;
		try {
			shutdownPort = new ServerSocket(8005, 1, InetAddress.getLoopbackAddress());
		} catch (IOException busy) {
			assumeNoException(busy);
		}
		try {
			new InitService().contextInitialized(new ServletContextEvent(context));
			throw new AssertionError("the start went on without config.xml");
		} catch (RuntimeException expected) {
			assertEquals("Error initializing TelephonyService.", expected.getMessage());
		}
		shutdownPort.setSoTimeout(10000);
		try (Socket shutdown = shutdownPort.accept()) {
			assertEquals("SHUTDOWN", new String(shutdown.getInputStream().readAllBytes(), "US-ASCII"));
		} finally {
			shutdownPort.close();
		}
	}
}
