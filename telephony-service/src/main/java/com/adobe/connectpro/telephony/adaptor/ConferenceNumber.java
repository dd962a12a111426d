package com.adobe.connectpro.telephony.adaptor;

/**
 * A dial-in number of a provider and the location it serves.
 */
public class ConferenceNumber {

	private String location;
	private String confNumber;
	private String numberType;
	private boolean tollFree;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getConfNumber() {
		return confNumber;
	}

	public void setConfNumber(String confNumber) {
		this.confNumber = confNumber;
	}

	/**
	 * Null unless the adaptor classifies the number.
	 */
	public String getNumberType() {
		return numberType;
	}

	public boolean isTollFree() {
		return tollFree;
	}
}
