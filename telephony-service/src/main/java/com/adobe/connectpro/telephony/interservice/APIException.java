/*
 * Holds an API failure together with a string code that classifies it; each constructor passes its
 * arguments unchanged to ServiceException, with or without a message and cause.
 */
package com.adobe.connectpro.telephony.interservice;

import com.adobe.connectpro.telephony.service.error.ServiceException;

public class APIException extends ServiceException {
	/**
	 * Callers pass one of these as the code argument; ERROR_ANY is used when closing a response
	 * stream fails.
	 */
	public static String ERROR_ANY = "error-any";
	public static String ERROR_SERVER_URL_INVALID = "error-server-url-invalid";
	public static String ERROR_SERVER_CONNECTING = "error-server-connecting";
	public static String ERROR_API_RESPONSE_PARSING = "error-api-response-parsing";
	public static String ERROR_API_EXECUTION_REJECTED = "error-api-execution-rejected";

	public APIException(String msg, Throwable t, String code) {
		super(msg, t, code);
	}

	public APIException(Throwable t, String code) { 
		super(t, code);
	}
	
	public APIException(String msg, String code) {
		super(msg, code);
	}

	public APIException(String code) {
		super(code);
	}
}
