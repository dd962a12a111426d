/*
 * Process-wide holder for the configuration and shared objects that InitService fills in at
 * startup and passes to TelephonyManager and ConnectUpdator. Every field is public and set
 * directly, with no accessors. getInstance lazily creates one instance. cleanup drops that
 * instance, so the next getInstance call builds a fresh, empty one.
 */
package com.adobe.connectpro.telephony.service.global;

import com.adobe.connectpro.telephony.interservice.ServiceAPICallerBasic;
import com.adobe.connectpro.telephony.service.prefs.GeneralConfigReader;
import com.adobe.connectpro.telephony.service.prefs.TelephonyCapabilities;
import com.adobe.connectpro.telephony.service.prefs.TelephonyProviders;
import com.adobe.connectpro.telephony.service.prefs.TelephonySettings;

public class GlobalSettings {

	public ServiceAPICallerBasic  telephonyAPISession;
	public GeneralConfigReader generalSettings;
	
	public TelephonyCapabilities telephonyCapabilities;
	public TelephonySettings telephonySettings;
	public TelephonyProviders telephonyProviders;
	
	public String applicationRoot;
	public String sharedSecret;
	public String connectBaseUrl;
	
	public String myHostName;
	public String myExternalHostName;
	
	public boolean useInternalHostnameForCallbacks = false;
	
	/**
	 * ConnectUpdator's thread writes this after it has initialised adaptors and providers, so it
	 * is volatile to make the change visible to other threads.
	 */
	public volatile boolean isServiceReady = false;
	
	
	/** How long to wait before retaking/failing a failed over call*/
	public long failoverWaitTime;
	
	public String downloadDirectory;

	private static Object creationLock = new Object();

	private static GlobalSettings instance;

	private GlobalSettings() {
	}

	public static void cleanup() {
		instance = null;
	}

	public static GlobalSettings getInstance() {
		if (instance == null) {
			synchronized (creationLock) {
				if (instance == null) {
					instance = new GlobalSettings();
				}
			}
		}
		return instance;
	}
}
