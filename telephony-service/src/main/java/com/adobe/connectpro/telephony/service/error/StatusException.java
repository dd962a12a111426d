package com.adobe.connectpro.telephony.service.error;

/**
 * Holds a status code, a subcode and the name of the offending parameter, and any of them may be
 * null. For example, ("invalid", "missing", "file-name") reports an empty file name.
 */
public class StatusException extends Exception {
	
	private String subcode;
	private String code;
	private String parameter;
	
	
	public StatusException(String code, String subcode, String parameter) {
		super();
		this.code = code;
		this.subcode = subcode;
		this.parameter = parameter;
	}

	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public StatusException() {
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the parameter
	 */
	public String getParameterName() {
		return parameter;
	}

	/**
	 * @return the subcode
	 */
	public String getSubcode() {
		return subcode;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @param parameter the parameter to set
	 */
	public void setParameterName(String parameter) {
		this.parameter = parameter;
	}

	/**
	 * @param subcode the subcode to set
	 */
	public void setSubcode(String subcode) {
		this.subcode = subcode;
	}
	
}
