/*
 * Holds one conference's fixed id and three option tables that adaptors fill with setters and
 * readers query by key. Standard conference and announcement options are keyed by their enums, and
 * custom options by free-form name. A getter returns null for an option never set, and setting an
 * option again replaces its earlier value.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A conference's id and the options an adaptor reports for it.
 */
public class ConferenceInfo {

	private final String conferenceId;
	private Map<ConferenceOption, String> conferenceOptions = new HashMap<ConferenceOption, String>();
	private Map<AnnouncementOption, String> announcementOptions = new HashMap<AnnouncementOption, String>();
	/**
	 * A LinkedHashMap keeps custom names in the order they were first set; setting an existing
	 * name again keeps its place.
	 */
	private Map<String, String> customOptions = new LinkedHashMap<String, String>();

	public ConferenceInfo(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public String getConferenceOption(ConferenceOption option) {
		return conferenceOptions.get(option);
	}

	public void setConferenceOption(ConferenceOption option, String value) {
		conferenceOptions.put(option, value);
	}

	public String getAnnouncementOption(AnnouncementOption option) {
		return announcementOptions.get(option);
	}

	public void setAnnouncementOption(AnnouncementOption option, String value) {
		announcementOptions.put(option, value);
	}

	/**
	 * This is the map's live key view, so removing a name through it also drops that option.
	 */
	public Set<String> getCustomOptionNames() {
		return customOptions.keySet();
	}

	public String getCustomOption(String name) {
		return customOptions.get(name);
	}

	public void setCustomOption(String name, String value) {
		customOptions.put(name, value);
	}
}
