package com.adobe.connectpro.telephony.adaptor;

/**
 * Thrown to an adaptor that calls back on the thread of a call it is serving, or whose blocking
 * question could not be answered.
 */
public class SynchronousException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SynchronousException() {
		super();
	}

	public SynchronousException(String message) {
		super(message);
	}
}
