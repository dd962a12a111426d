package com.adobe.connectpro.telephony.adaptor;

/**
 * Announcements a conference can play, as named in telephony-capabilities.xml; toString gives the name used on the wire.
 */
public enum AnnouncementOption {
	END_OF_MEETING("End-of-meeting"),
	MEETING_EXTENSION("Meeting-extension");

	private final String name;

	private AnnouncementOption(String name) {
		this.name = name;
	}

	/**
	 * Throws IllegalArgumentException for a name that is not an announcement.
	 */
	public static AnnouncementOption valueOfCustom(String name) {
		for (AnnouncementOption option : values()) {
			if (option.name.equals(name)) {
				return option;
			}
		}
		throw new IllegalArgumentException("Unknown announcement option: " + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
