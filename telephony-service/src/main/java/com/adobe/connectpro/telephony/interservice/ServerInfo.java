/*
 * Holds a server name and the base URL string that API callers extend with paths such as /api/xml.
 */
package com.adobe.connectpro.telephony.interservice;

public class ServerInfo {
	protected String name;
	protected String baseURLString;

	public ServerInfo(String name, String baseURLString) {
		this.name =  name;
		this.baseURLString = baseURLString;
	}

	/**
	 * Leaves both fields null until the setters are called.
	 */
	protected ServerInfo() {
		super();
	}

	public String getBaseURLString() {
		return baseURLString;
	}

	public void setBaseURLString(String baseURLString) {
		this.baseURLString = baseURLString;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
