/*
 * Servlet context listener that starts and stops the telephony service. On startup it loads the
 * encryption helper and the XML configuration under app.root/conf into the GlobalSettings
 * singleton, derives host names and paths, and initialises TelephonyManager. It then starts
 * ConnectUpdator, saves the general config and clears the download directory. A startup failure is
 * logged, triggers shutdown, which asks the local Tomcat to stop, and is rethrown. Teardown
 * destroys the adaptors and removes the global attribute.
 */
package com.adobe.connectpro.telephony.service.main;

import com.adobe.connectpro.telephony.interservice.APIException;
import com.adobe.connectpro.telephony.interservice.ServerInfo;
import com.adobe.connectpro.telephony.interservice.ServiceAPICallerBasic;
import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.global.Constants;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.prefs.GeneralConfigReader;
import com.adobe.connectpro.telephony.service.prefs.TelephonyCapabilities;
import com.adobe.connectpro.telephony.service.prefs.TelephonyProviders;
import com.adobe.connectpro.telephony.service.prefs.TelephonySettings;
import com.adobe.connectpro.telephony.service.util.EncryptUtil;
import com.adobe.connectpro.telephony.service.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class InitService implements ServletContextListener{

	private static Logger logger = Logger.getLogger(InitService.class.getName());
	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent servletContextEvent) {

		logger.info("TelephonyService context is being destroyed.");

		ServletContext context = servletContextEvent.getServletContext();

		// Adaptors are destroyed even when no global attribute is stored, which is the case when
		// initGlobal threw before setAttribute.
		GlobalSettings global = (GlobalSettings) context.getAttribute("global");
		TelephonyManager.destroyAdaptors();
		if (global != null) {
			destroyGlobal(global);
		}

		context.removeAttribute("global");
	}

	public void contextInitialized(ServletContextEvent servletContextEvent) {

		logger.info("Initializing TelephonyService");
		ServletContext context = servletContextEvent.getServletContext();
		GlobalSettings global = GlobalSettings.getInstance();

		try{
			initGlobal(global, context);
			// The attribute is set only after initGlobal returns, and by then ConnectUpdator may
			// already be registering in the background.
			context.setAttribute("global", global);        
			// Cleanup runs only for a non-empty path; initGlobal defaults it to app.root plus temp
			// unless config.xml says otherwise.
			if (global.downloadDirectory != null && !"".equals(global.downloadDirectory)) {
				cleanupDownloadDirectory();
			}
			logger.info("Successfully Initialized TelephonyService");

		}catch(InitException ie){
			logger.fatal("Error Initializing TelephonyService", ie);
			shutdown();
			// Throwing from the listener makes the container fail the context start; shutdown's
			// delayed thread then stops the server.
			throw new RuntimeException("Error initializing TelephonyService.");
		} catch (APIException ae) {
			logger.fatal("Error logging to connect server", ae);
			shutdown();
			throw new RuntimeException("Error logging to connect server.");
		}
	}

	private void cleanupDownloadDirectory() {
		GlobalSettings global = GlobalSettings.getInstance();
		// A missing folder is skipped, and any exception from IOUtils.deleteFolder is only logged,
		// so startup still completes.
		File downloadDirectory = new File(global.downloadDirectory);
		if (downloadDirectory.exists()) {
			logger.debug("Cleaning up download directory");
			try {
				IOUtils.deleteFolder(downloadDirectory);
				logger.debug("Download directory cleanup complete");
			} catch (Exception e) {
				logger.warn("Error while deleting download directory", e);
			}
		}
	}

	private void destroyGlobal(GlobalSettings global){
		global.generalSettings = null;
	}

	private void initGlobal(GlobalSettings global, ServletContext sCtx) throws InitException, APIException {

		logger.info("Initializing Globals");
		global.applicationRoot = sCtx.getInitParameter("app.root");

		try {
			// EncryptUtil is set up from the application root before any config is read; its
			// failure becomes an InitException with code unknown-error.
			EncryptUtil.init(global.applicationRoot);
		} catch (Exception e) {
			throw new InitException("Unble to initialize EncryptUtil", e, "unknown-error");
		}

		//Set file path
		String configFilePath = global.applicationRoot + "/conf/" + Constants.GENERAL_CONFIG_FILENAME;
		InputStream acConfigstream;
		try {
			acConfigstream = new FileInputStream(new File(configFilePath));

			InputStream telephonySettingsConfigstream = new FileInputStream(
					new File(global.applicationRoot + "/conf/" + Constants.TELEPHONY_SETTINGS_FILENAME));
			
			InputStream telephonyCapabilitiesConfigstream = new FileInputStream(
					new File(global.applicationRoot + "/conf/" + Constants.TELEPHONY_CAPABILITIES_FILENAME));
			
			// The providers file is optional: when it is absent, TelephonyProviders receives a
			// null stream along with the conf directory path.
			InputStream telephonyProvidersConfigstream = null;
			File providersConfigFile = new File(global.applicationRoot + "/conf/" + Constants.TELEPHONY_PROVIDERS_FILENAME);
			if (providersConfigFile != null && providersConfigFile.exists()) {
				telephonyProvidersConfigstream = new FileInputStream(providersConfigFile);
			}
			
			global.telephonySettings = new TelephonySettings(Constants.TELEPHONY_SETTINGS_FILENAME, telephonySettingsConfigstream);
			global.telephonyCapabilities = new TelephonyCapabilities(Constants.TELEPHONY_CAPABILITIES_FILENAME, telephonyCapabilitiesConfigstream);
			global.telephonyProviders = new TelephonyProviders(Constants.TELEPHONY_PROVIDERS_FILENAME, telephonyProvidersConfigstream, global.applicationRoot + "/conf/");
			
			// If TelephonySettings reports changes after loading, the same file is rewritten
			// through a new output stream.
			if (global.telephonySettings.isChanged()) {
				global.telephonySettings.witeBack(new FileOutputStream(new File(global.applicationRoot + "/conf/" + Constants.TELEPHONY_SETTINGS_FILENAME)));
			}
		} catch (FileNotFoundException fileNotFoundException) {
			// A missing general, settings or capabilities file, or a settings file that cannot be
			// opened for writing, ends startup with error-config-file-missing.
			throw new InitException("Unble to initialize settings", fileNotFoundException, "error-config-file-missing");
		}

		global.generalSettings = new GeneralConfigReader(Constants.GENERAL_CONFIG_FILENAME, acConfigstream);

		global.connectBaseUrl = global.generalSettings.getString("connectURL", "http://localhost");
		// A non-numeric failoverWaitTime makes Long.parseLong throw NumberFormatException, which
		// propagates out of contextInitialized without calling shutdown.
		global.failoverWaitTime = Long.parseLong(global.generalSettings.getString("failoverWaitTime", "120000"));

		global.telephonyAPISession = new ServiceAPICallerBasic(new ServerInfo("telephonySession", global.connectBaseUrl));
		global.sharedSecret = global.generalSettings.getString("sharedSecret", "");
		// Boolean.parseBoolean yields true only for a case-insensitive true, so any other
		// configured value, e.g. yes, turns registration off.
		boolean doRegister = Boolean.parseBoolean(global.generalSettings.getString("doRegister", "true"));

		// Both names fall back to localhost when the local address lookup throws, because the
		// exception is swallowed.
		String hostName = "localhost";
		String canonicalHostName = "localhost";

		try{
			InetAddress myInetAddress = InetAddress.getLocalHost();
			hostName = myInetAddress.getHostName();
			canonicalHostName = myInetAddress.getCanonicalHostName();
			logger.info("hostName: " + hostName);
			logger.info("canonicalHostName: " + canonicalHostName);
		}catch (Exception e) {
		}

		// Config values take precedence: hostName defaults to the looked-up host name, and
		// externalHostName defaults to the canonical name.
		global.myHostName = global.generalSettings.getString("hostName", hostName);
		global.myExternalHostName = global.generalSettings.getString("externalHostName", canonicalHostName);
		global.useInternalHostnameForCallbacks = Boolean.parseBoolean(
				global.generalSettings.getString("useInternalHostnameForCallbacks", "false"));
		
		logger.info("myHostName: " + global.myHostName);
		logger.info("myExternalHostName: " + global.myExternalHostName);

		global.downloadDirectory = global.generalSettings.getString("downloadDirectory", global.applicationRoot + File.separator + "temp");

		//initialize the telephony manager
		TelephonyManager.init(global);

		// Registration runs on its own thread so that startup does not block while Connect is
		// unreachable.
		new ConnectUpdator(global.myHostName, global.myExternalHostName, global.connectBaseUrl, doRegister).start();

		try {
			// config.xml is written back after the updater has started, so a write failure here
			// triggers shutdown while registration may already be under way.
			global.generalSettings.updateConfig(configFilePath);
		}catch(Exception e) {
			throw new InitException("Unable to persist settings", e, "error-config-file-writing");
		}
	}

	protected static void shutdown() {
		// Made on the caller's thread: once Tomcat has stopped a failed context, its class loader
		// loads no class, not even java.net.Socket.
		final Socket localSocket = new Socket();
		// Port 8005 with the text SHUTDOWN is Tomcat's default shutdown port and command.
		final InetSocketAddress shutdownAddress = new InetSocketAddress("127.0.0.1", 8005);
		new Thread() {
			@Override
			public void run() {
				// Waits two seconds before connecting; an interrupt only ends the wait early.
				try { Thread.sleep(2000); } catch (InterruptedException e) {}
				try {
					logger.fatal("Shutting down TelephonyService");
					localSocket.connect(shutdownAddress);
					OutputStream outStream = localSocket.getOutputStream();
					String shutDownCommand = "SHUTDOWN";

					// write(int) sends the low eight bits of each char, so the ASCII command goes
					// out as one byte per letter.
					for (int i = 0; i < shutDownCommand.length(); i++) {
						outStream.write(shutDownCommand.charAt(i));
					}
					outStream.flush();
					outStream.close();
				} catch (UnknownHostException e) {
					logger.fatal("Error trying to shutdown", e);
				} catch (IOException e) {
					logger.fatal("Error trying to shutdown", e);
				}
			}
		}.start();
	}
}
