/*
 * Stand-in for the RTMP client library, which cannot be had (see README.md): asked to answer a call
 * from the peer for which the sink has no public method of that name.
 */
package com.lanvadex.fcs.common;

public interface OnRemoteCallHandler {

	Object onResolve(String methodName, Object[] args) throws NoSuchMethodException;
}
