/*
 * Stand-in for the RTMP client library, which cannot be had (see README.md): a connection status
 * event, such as NetConnection.Connect.Success.
 */
package com.lanvadex.fcs.common;

public class StatusInfo {

	public String code;

	public StatusInfo(String code) {
		this.code = code;
	}
}
