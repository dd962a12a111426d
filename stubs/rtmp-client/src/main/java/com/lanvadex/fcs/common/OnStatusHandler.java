/*
 * Stand-in for the RTMP client library, which cannot be had (see README.md): the sink of a
 * connection's status events.
 */
package com.lanvadex.fcs.common;

public interface OnStatusHandler {

	void onStatus(StatusInfo info);
}
