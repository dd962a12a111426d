/*
 * An immutable holder for one provider message: its code, its language and its text, as read from
 * a provider's message file by ProviderSettings.
 */
package com.adobe.connectpro.telephony.service.prefs;

public class ProviderMessage {

	private final String messageCode;
	private final String messageLang;
	private final String messageText;

	public ProviderMessage(final String messageCode, final String messageLang,
			final String messageText) {
		super();
		this.messageCode = messageCode;
		this.messageLang = messageLang;
		this.messageText = messageText;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public String getMessageLang() {
		return messageLang;
	}

	public String getMessageText() {
		return messageText;
	}

}
