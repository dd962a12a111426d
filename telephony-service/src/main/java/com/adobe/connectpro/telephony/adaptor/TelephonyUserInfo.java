/*
 * Holds what an adaptor reports about one telephone participant. The id is fixed at construction,
 * and the token, phone number, subconference, role, video and speaking flags and two option maps
 * are plain mutable fields. The nested enum converts roles to and from their wire names.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One telephone participant of a conference, as an adaptor reports it.
 */
public class TelephonyUserInfo {

	/**
	 * The role a telephone participant dials in with; toString gives the name used on the wire.
	 */
	public enum UserType {
		HOST("host"),
		PRESENTER("presenter"),
		PARTICIPANT("participant");

		private final String name;

		private UserType(String name) {
			this.name = name;
		}

		/**
		 * Returns null for a name that is not a user type.
		 */
		public static UserType valueOfCustom(String name) {
			for (UserType userType : values()) {
				// Matching is exact and case-sensitive, so "Host" or a null name finds no constant
				// and falls through to null.
				if (userType.name.equals(name)) {
					return userType;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final String telephonyUserId;
	private String telephonyToken;
	private String phoneNumber;
	private String subconferenceId;
	/**
	 * A participant counts as PARTICIPANT until setUserType is called.
	 */
	private UserType userType = UserType.PARTICIPANT;
	private boolean video;
	private boolean speaking;
	private Map<UserOption, String> options = new HashMap<UserOption, String>();
	/**
	 * Insertion order is kept, so getCustomOptionNames lists names in the order they were first
	 * set; setting an existing name again replaces its value without moving it.
	 */
	private Map<String, String> customOptions = new LinkedHashMap<String, String>();

	public TelephonyUserInfo(String telephonyUserId) {
		this.telephonyUserId = telephonyUserId;
	}

	public String getTelephonyUserId() {
		return telephonyUserId;
	}

	public String getTelephonyToken() {
		return telephonyToken;
	}

	public void setTelephonyToken(String telephonyToken) {
		this.telephonyToken = telephonyToken;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getSubconferenceId() {
		return subconferenceId;
	}

	public void setSubconferenceId(String subconferenceId) {
		this.subconferenceId = subconferenceId;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void setSpeaking(boolean speaking) {
		this.speaking = speaking;
	}

	public String getOption(UserOption option) {
		// Gives null for an option that was never set.
		return options.get(option);
	}

	public void setOption(UserOption option, String value) {
		options.put(option, value);
	}

	public Set<String> getCustomOptionNames() {
		// This is the map's live key view, not a copy: later setCustomOption calls show up in it,
		// and removing a name through it drops that option.
		return customOptions.keySet();
	}

	public String getCustomOption(String name) {
		return customOptions.get(name);
	}

	public void setCustomOption(String name, String value) {
		customOptions.put(name, value);
	}
}
