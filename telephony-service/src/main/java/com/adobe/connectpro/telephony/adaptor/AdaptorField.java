package com.adobe.connectpro.telephony.adaptor;

/**
 * A profile field that a provider asks for: its label, its id in the profile, how it is entered
 * and who sees it in the meeting.
 */
public class AdaptorField {

	/**
	 * How the field is entered; toString gives the input-type used in telephony-settings.xml.
	 */
	public enum UIType {
		TEXT("text"),
		PASSWORD("password"),
		HIDDEN("hidden");

		private final String name;

		private UIType(String name) {
			this.name = name;
		}

		/**
		 * Throws IllegalArgumentException for a name that is not an input type.
		 */
		public static UIType valueOfCustom(String name) {
			for (UIType uiType : values()) {
				if (uiType.name.equals(name)) {
					return uiType;
				}
			}
			throw new IllegalArgumentException("Unknown input type: " + name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Who sees the field's value in the meeting; toString gives the display-in-meeting value.
	 */
	public enum InMeetingDisplayLevel {
		NONE("none"),
		HOSTS("hosts"),
		ALL("all");

		private final String name;

		private InMeetingDisplayLevel(String name) {
			this.name = name;
		}

		/**
		 * Throws IllegalArgumentException for a name that is not a display level.
		 */
		public static InMeetingDisplayLevel valueOfCustom(String name) {
			for (InMeetingDisplayLevel level : values()) {
				if (level.name.equals(name)) {
					return level;
				}
			}
			throw new IllegalArgumentException("Unknown display level: " + name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private String name;
	private String fieldId;
	private UIType uiType = UIType.TEXT;
	private boolean required;
	private InMeetingDisplayLevel inMeetingDisplayLevel = InMeetingDisplayLevel.NONE;
	private boolean userDefined;

	public AdaptorField() {
	}

	public AdaptorField(AdaptorField field) {
		this.name = field.name;
		this.fieldId = field.fieldId;
		this.uiType = field.uiType;
		this.required = field.required;
		this.inMeetingDisplayLevel = field.inMeetingDisplayLevel;
		this.userDefined = field.userDefined;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public UIType getUIType() {
		return uiType;
	}

	public void setUIType(UIType uiType) {
		this.uiType = uiType;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public InMeetingDisplayLevel getInMeetingDisplayLevel() {
		return inMeetingDisplayLevel;
	}

	public void setInMeetingDisplayLevel(InMeetingDisplayLevel inMeetingDisplayLevel) {
		this.inMeetingDisplayLevel = inMeetingDisplayLevel;
	}

	public boolean isUserDefined() {
		return userDefined;
	}

	public void setUserDefined(boolean userDefined) {
		this.userDefined = userDefined;
	}
}
