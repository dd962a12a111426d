package com.adobe.connectpro.telephony.adaptor;

/**
 * Standard conference options; toString gives the name used on the wire.
 */
public enum ConferenceOption {
	LOCK("lock"),
	MUTE_ON_ENTRY("mute-on-entry");

	private final String name;

	private ConferenceOption(String name) {
		this.name = name;
	}

	/**
	 * Throws IllegalArgumentException for a name that is not a standard option.
	 */
	public static ConferenceOption valueOfCustom(String name) {
		for (ConferenceOption option : values()) {
			if (option.name.equals(name)) {
				return option;
			}
		}
		throw new IllegalArgumentException("Unknown conference option: " + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
