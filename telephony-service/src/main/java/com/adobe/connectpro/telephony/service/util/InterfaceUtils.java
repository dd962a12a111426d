/*
 * Converts between adaptor model objects and the string-keyed maps exchanged with clients. The
 * three toMap overloads copy fixed fields under hyphenated keys. They then add enum options under
 * their toString names and custom options under their own names, skipping options whose values are
 * null. toTelephonyUserInfo goes the other way for users and reads the same keys that
 * toMap(TelephonyUserInfo) writes.
 */
package com.adobe.connectpro.telephony.service.util;

import com.adobe.connectpro.telephony.adaptor.AnnouncementOption;
import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains utility functions to convert various classes of adaptor  API to Map 
 * and vice-versa.
 */
public class InterfaceUtils
{
	/**
	 * Convert TelephonyUserInfo to Map
	 * @param userInfoObject TelephonyUserInfo object
	 * @return Map
	 */
	public static Map<String, Object> toMap(TelephonyUserInfo userInfoObject)
	{
		// Fixed fields are stored as returned, even when null; the two flags become the strings
		// "true" or "false".
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("telephony-user-id", userInfoObject.getTelephonyUserId());
		resultMap.put("telephony-token", userInfoObject.getTelephonyToken());
		resultMap.put("phone-number", userInfoObject.getPhoneNumber());
		resultMap.put("subconference-id", userInfoObject.getSubconferenceId());
		resultMap.put("user-type", userInfoObject.getUserType().toString());
		resultMap.put("is-video", Boolean.toString(userInfoObject.isVideo()));
		resultMap.put("is-speaking", Boolean.toString(userInfoObject.isSpeaking()));
		for (UserOption optionName : UserOption.values())
		{
			if (userInfoObject.getOption(optionName) != null )
				resultMap.put(optionName.toString(), userInfoObject.getOption(optionName));
		}
		// Custom options are put last, so one named like a fixed key or an enum option overwrites
		// that entry.
		for (String customOptionName : userInfoObject.getCustomOptionNames())
		{
			String optionValue = userInfoObject.getCustomOption(customOptionName);
			resultMap.put(customOptionName, optionValue);
		}
		return resultMap;
	}
	
	/**
	 * Convert ConferenceInfo object to Map
	 * @param conferenceInfoObject ConferenceInfo object
	 * @return Map
	 */
	public static Map<String, Object> toMap(ConferenceInfo conferenceInfoObject)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Same layering as the user map: conference options, then announcement options, then
		// custom options, with later ones winning on equal keys.
		resultMap.put("conference-id", conferenceInfoObject.getConferenceId());
		for (ConferenceOption optionName : ConferenceOption.values())
		{
			if (conferenceInfoObject.getConferenceOption(optionName) != null )
				resultMap.put(optionName.toString(), conferenceInfoObject.getConferenceOption(optionName));
		}
		for (AnnouncementOption optionName : AnnouncementOption.values())
		{
			if (conferenceInfoObject.getAnnouncementOption(optionName) != null )
				resultMap.put(optionName.toString(), conferenceInfoObject.getAnnouncementOption(optionName));
		}
		
		for (String customOptionName : conferenceInfoObject.getCustomOptionNames())
		{
			String optionValue = conferenceInfoObject.getCustomOption(customOptionName);
			resultMap.put(customOptionName, optionValue);
		}
		return resultMap;
	}
	
	/**
	 * Convert ConferenceNumber object to Map
	 * @param conferenceNumberObject ConferenceNumber object
	 * @return Map
	 */
	public static Map<String, Object> toMap(ConferenceNumber conferenceNumberObject)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("location", conferenceNumberObject.getLocation());
		resultMap.put("conference-number", conferenceNumberObject.getConfNumber());
		
		// Number type and toll-free flag are added together, and only when a number type is set;
		// the type is wrapped in braces, so a type whose toString is X is stored as "{X}".
		if (conferenceNumberObject.getNumberType() != null)
		{
			resultMap.put("number-type", "{" + conferenceNumberObject.getNumberType().toString() + "}");
			// Stored as returned by isTollFree, not turned into a string like the user map's
			// flags.
			resultMap.put("is-toll-free", conferenceNumberObject.isTollFree());
		}
		
		return resultMap;
	}
	
	/**
	 * Convert Map to TelephonyUserInfo
	 * @param user Map
	 * @return user TelephonyUserInfo object
	 */
	public static TelephonyUserInfo toTelephonyUserInfo(Map<String, Object> user)
	{
		// Consumes the passed map, removing every key it uses. "telephony-user-id" must be present
		// with a non-null value, otherwise toString throws a NullPointerException.
		TelephonyUserInfo userInfoObject = new TelephonyUserInfo(user.remove("telephony-user-id").toString());
		if (user.containsKey("telephony-token"))
		{
			Object token = user.remove("telephony-token");
			if (token != null)
				userInfoObject.setTelephonyToken(token.toString());
		}
		if (user.containsKey("phone-number"))
		{
			Object phoneNumber = user.remove("phone-number");
			if (phoneNumber != null)
				userInfoObject.setPhoneNumber(phoneNumber.toString());
		}
		if (user.containsKey("subconference-id"))
		{
			Object subconferenceId = user.remove("subconference-id");
			if (subconferenceId != null)
				userInfoObject.setSubconferenceId(subconferenceId.toString());
		}
		if (user.containsKey("user-type"))
		{
			Object userType = user.remove("user-type");
			// Parsed with valueOfCustom, while toMap writes the type with toString.
			if (userType != null)
				userInfoObject.setUserType(TelephonyUserInfo.UserType.valueOfCustom(userType.toString()));
		}
		if (user.containsKey("is-video"))
		{
			Object isVideo = user.remove("is-video");
			if (isVideo != null)
				userInfoObject.setVideo(isVideo.toString().equalsIgnoreCase("true"));
		}
		if (user.containsKey("is-speaking"))
		{
			Object isSpeaking = user.remove("is-speaking");
			if (isSpeaking != null)
				userInfoObject.setSpeaking(isSpeaking.toString().equalsIgnoreCase("true"));
		}
		// Known option keys are taken before the custom loop, so they become typed options rather
		// than custom ones; an entry with a null value is left in the map.
		for (UserOption optionName : UserOption.values())
		{
			if (user.get(optionName.toString()) != null )
				userInfoObject.setOption(optionName, user.remove(optionName.toString()).toString());
		}
		// iterate over a copy, since entries are removed from the map
		for (String customOptionName : new ArrayList<String>(user.keySet()))
		{
			// Every remaining non-null entry becomes a custom option, so on return the map holds
			// only keys whose values were null.
			if (user.get(customOptionName) != null )
				userInfoObject.setCustomOption(customOptionName, user.remove(customOptionName).toString());
		}
		return userInfoObject;
	}
}
