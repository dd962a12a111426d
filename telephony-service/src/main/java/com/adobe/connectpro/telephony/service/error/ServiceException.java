package com.adobe.connectpro.telephony.service.error;

/**
 * Base of the service's checked failures. The code is a string key naming the kind of failure;
 * the single-argument form uses it as the message too.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public ServiceException(String message, Throwable cause, String code) {
		super(message, cause);
		this.code = code;
	}

	public ServiceException(Throwable cause, String code) {
		super(cause);
		this.code = code;
	}

	public ServiceException(String message, String code) {
		super(message);
		this.code = code;
	}

	public ServiceException(String code) {
		super(code);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
