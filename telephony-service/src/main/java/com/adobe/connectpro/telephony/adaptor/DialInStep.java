package com.adobe.connectpro.telephony.adaptor;

/**
 * One step of a provider's dial-in sequence: a fixed value, or the id of the profile field whose
 * value is dialled.
 */
public class DialInStep {

	/**
	 * Kinds of step; toString gives the element name used in telephony-settings.xml.
	 */
	public enum StepType {
		CONFERENCE_NUMBER("conference-number"),
		DTMF("dtmf"),
		PAUSE("pause");

		private final String name;

		private StepType(String name) {
			this.name = name;
		}

		/**
		 * Throws IllegalArgumentException for a name that is not a step type.
		 */
		public static StepType valueOfCustom(String name) {
			for (StepType stepType : values()) {
				if (stepType.name.equals(name)) {
					return stepType;
				}
			}
			throw new IllegalArgumentException("Unknown dial-in step type: " + name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private StepType type;
	private String fixedValue;
	private String fieldId;

	public StepType getType() {
		return type;
	}

	public void setType(StepType type) {
		this.type = type;
	}

	public String getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(String fixedValue) {
		this.fixedValue = fixedValue;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
}
