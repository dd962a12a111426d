package com.adobe.connectpro.telephony.adaptor;

/**
 * Standard per-user options; toString gives the name used on the wire.
 */
public enum UserOption {
	MUTE("mute"),
	HOLD("hold");

	private final String name;

	private UserOption(String name) {
		this.name = name;
	}

	/**
	 * Throws IllegalArgumentException for a name that is not a standard option.
	 */
	public static UserOption valueOfCustom(String name) {
		for (UserOption option : values()) {
			if (option.name.equals(name)) {
				return option;
			}
		}
		throw new IllegalArgumentException("Unknown user option: " + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
