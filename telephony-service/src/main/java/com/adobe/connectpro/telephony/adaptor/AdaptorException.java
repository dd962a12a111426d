package com.adobe.connectpro.telephony.adaptor;

/**
 * Thrown by an adaptor when a request fails; the failure code is reported to the caller.
 */
public class AdaptorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final FailureCode errorCode;

	public AdaptorException(FailureCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public FailureCode getErrorCode() {
		return errorCode;
	}
}
