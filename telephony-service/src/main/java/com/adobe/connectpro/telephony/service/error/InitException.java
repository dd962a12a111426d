/*
 * Exception for failures while setting up the telephony service, such as a missing, unreadable or
 * unparsable config file or an adaptor that fails to start. The string constants name those
 * failure kinds, and each constructor forwards its arguments unchanged to ServiceException.
 */
package com.adobe.connectpro.telephony.service.error;

public class InitException extends ServiceException {
	private static final long serialVersionUID = 3166498466482556759L;
	public static final String ERROR_CONFIG_FILE_MISSING = "error-config-file-missing";
	public static final String ERROR_CONFIG_FILE_READING = "error-config-file-reading";
	public static final String ERROR_CONFIG_FILE_PARSING = "error-config-file-parsing";
	public static final String ERROR_INIT_ADAPTOR = "error-initializing-adaptor";
	public static final String ERROR_CONFIG_ELEMENT_PARSING = "error-config-element-parsing";
	public static final String ERROR_UNKNOWN = "unknown-error";
	public static final String ERROR_CONFIG_FILE_WRITING = "error-config-file-writing";
	
    public InitException(String message, Throwable cause, String locKey) {
        super(message, cause, locKey);
    }
    
    public InitException(Throwable cause, String locKey) {
        super(cause, locKey);
    }
    
    public InitException(String locKey) {
        super(locKey);
    }
    
    public InitException(String message, String locKey) {
        super(message, locKey);
    }
}
