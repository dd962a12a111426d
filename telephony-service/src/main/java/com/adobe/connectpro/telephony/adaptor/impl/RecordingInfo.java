/*
 * Holds, in final fields, the adaptor's download id, the sco id and the local file paths for one
 * audio download request, so completions can be matched.
 */
package com.adobe.connectpro.telephony.adaptor.impl;

public class RecordingInfo {

	private final String downloadId;
	private final String scoId;
	private final String[] downloadFiles;

	public RecordingInfo(String downloadId, String[] downloadFiles, String scoId) {
		this.downloadId = downloadId;
		this.downloadFiles = downloadFiles;
		this.scoId = scoId;
	}

	public String getScoId() {
		return scoId;
	}

	public String[] getDownloadFiles() {
		return downloadFiles;
	}

	public String getDownloadId() {
		return downloadId;
	}
}
