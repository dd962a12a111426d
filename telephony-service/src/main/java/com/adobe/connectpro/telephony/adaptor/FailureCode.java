package com.adobe.connectpro.telephony.adaptor;

/**
 * Why an adaptor call or event failed. toString gives the code sent on the wire.
 */
public enum FailureCode {
	TELEPHONY_INVALID_ARGUMENT("invalid-argument"),
	TELEPHONY_SERVER_DOWN("server-down");

	private final String code;

	private FailureCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
