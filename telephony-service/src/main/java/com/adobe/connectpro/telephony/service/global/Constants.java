/*
 * Holds shared string constants: the names of the four XML configuration files that InitService
 * opens under the application root's conf directory, plus key names, a session cookie name, and
 * default sizes and timeouts stored as strings.
 */
package com.adobe.connectpro.telephony.service.global;

public class Constants {
	
	static public String GENERAL_CONFIG_FILENAME = "config.xml";
	static public String TELEPHONY_SETTINGS_FILENAME = "telephony-settings.xml";
	static public String TELEPHONY_CAPABILITIES_FILENAME = "telephony-capabilities.xml";
	static public String TELEPHONY_PROVIDERS_FILENAME = "telephony-providers.xml";
	
	static public String URL = "url";
	static public String LOGIN = "login";
	static public String PASSWORD = "password";
	
	
	public static String BREEZE_COOKIE_NAME = "BREEZESESSION";
	
	
	public static final String DEFAULT_CACHE_TIMEOUT = "60";
	
	public static final String DEFAULT_API_EXECUTOR_CORE_THREADS = "100";
	public static final String DEFAULT_API_EXECUTOR_MAX_THREADS = "200";
	
	public static final String DEFAULT_API_EXECUTOR_QUEUE_SIZE = "100"; 
}
