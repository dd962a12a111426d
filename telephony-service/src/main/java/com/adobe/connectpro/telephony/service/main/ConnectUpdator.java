/*
 * Background thread that announces this telephony host to Connect and then brings the telephony
 * manager up. run loops, posting through the shared API session in GlobalSettings. It sends
 * telephony-host-register, or common-info when registration is disabled. While Connect cannot be
 * reached, it waits five seconds and retries. After the first successful call it initialises
 * adaptors, then providers, and only then sets isServiceReady. Any other failure is logged and
 * triggers InitService.shutdown.
 */
package com.adobe.connectpro.telephony.service.main;

import com.adobe.connectpro.telephony.interservice.APIException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * This class goes and registers to the ACH and initialize the managers after the ACH is ready to 
 * talk.
 */
public class ConnectUpdator extends Thread {

	private Logger logger = Logger.getLogger(this.getClass().getName());
	private String myHostName;
	private String myExternalHostName;
	private boolean doRegister;


	private class MyUncaughtExceptionHandler implements UncaughtExceptionHandler {

		public void uncaughtException(Thread t, Throwable e) {
			logger.fatal(e.getMessage(), e);
		}
	}

	private MyUncaughtExceptionHandler eh = new MyUncaughtExceptionHandler();

	public ConnectUpdator(String myHostName, String myExternalHostName, String connectBaseUrl, boolean doRegister) {
		this.myHostName = myHostName;
		this.myExternalHostName = myExternalHostName;
		this.doRegister = doRegister;
		// Any throwable escaping run is logged as fatal rather than going to the default handler.
		setUncaughtExceptionHandler(eh);
	}

	@Override
	public void run() {
		try {
			GlobalSettings global = GlobalSettings.getInstance();
			while (true) {
				try {
					if (doRegister) {
						Map<String, String []> registerParameters = new HashMap<String, String[]>();
						registerParameters.put("telephony-host-name", new String[]{myHostName});
						registerParameters.put("shared-secret", new String[]{global.sharedSecret});
						// The external name is sent only when it is set and differs from the
						// internal name ignoring case, e.g. host1 against HOST1 sends nothing
						// extra.
						if (myExternalHostName != null && !myExternalHostName.equalsIgnoreCase(myHostName)) {
							registerParameters.put("external-name", new String[]{myExternalHostName});
						}
						global.telephonyAPISession.apiPost("telephony-host-register", registerParameters);
					} else {
						Map<String, String []> registerParameters = new HashMap<String, String[]>();
						global.telephonyAPISession.apiPost("common-info", registerParameters);
					}
				} catch (APIException apiException) {
					if (APIException.ERROR_SERVER_CONNECTING.equals(apiException.getCode())) {
						logger.warn("Error connecting to Connect for registration", apiException);
						try { Thread.sleep(5000); } catch (InterruptedException e) {}
						// Connect is not reachable yet, retry the registration
						continue;
					} else {
						// Errors other than a connection failure end the loop and reach the outer
						// catch, which shuts the service down.
						throw apiException;
					}
				}
				//Once registration has been successful, init the adaptors.
				TelephonyManager.initAdaptors();
				TelephonyManager.initProviders();
				global.isServiceReady = true;
				break;
			}
		} catch (Exception registerException) {
			logger.fatal("Error registering to Adobe Connect", registerException);
			InitService.shutdown();
		}
	}
}
