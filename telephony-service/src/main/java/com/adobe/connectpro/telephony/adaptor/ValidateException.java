package com.adobe.connectpro.telephony.adaptor;

import java.util.List;

/**
 * Thrown by validateTelephonyProfile; names the profile fields that are missing or malformed.
 */
public class ValidateException extends AdaptorException {

	private static final long serialVersionUID = 1L;

	private final List<String> invalidFields;

	public ValidateException(FailureCode errorCode, String message, List<String> invalidFields) {
		super(errorCode, message);
		this.invalidFields = invalidFields;
	}

	public List<String> getInvalidFields() {
		return invalidFields;
	}
}
