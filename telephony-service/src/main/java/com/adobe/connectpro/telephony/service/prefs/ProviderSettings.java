/*
 * Holds a provider's name, its adaptor id and the messages parsed from its optional message file.
 * Each child of the file's root becomes one ProviderMessage, taken from its msg-code and lang
 * attributes and its full text value. A null or missing file leaves the message list empty. Parse
 * errors propagate out of the constructor.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.service.util.SAXParserFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ProviderSettings {

	/**
	 * The list is filled only in the constructor. getMessageList returns this same list, so
	 * changes made by callers show up here.
	 */
	private final List<ProviderMessage> messageList = new ArrayList<ProviderMessage>();
	private final String adaptorId;
	private final String providerName;

	public ProviderSettings(final String providerName, final String adaptorId,
			File messageFile) throws Exception {
		super();
		this.providerName = providerName;
		this.adaptorId = adaptorId;
		if ((messageFile != null) && messageFile.exists()) {
			SAXBuilder builder = SAXParserFactory.getSAXBuilder();
			Document messageDocument = builder.build(messageFile);
			List<Element> msgList = messageDocument.getRootElement()
					.getChildren();
			Iterator<Element> i = msgList.iterator();
			while (i.hasNext()) {
				Element message = i.next();
				String messageCode = message.getAttributeValue("msg-code");
				String messageLang = message.getAttributeValue("lang");
				// getValue joins the text of all descendants. A missing attribute gives a null
				// code or language.
				String messageText = message.getValue();
				messageList.add(new ProviderMessage(messageCode, messageLang,
						messageText));
			}
		}
	}

	public String getProviderName() {
		return providerName;
	}

	public String getAdaptorId() {
		return adaptorId;
	}

	public List<ProviderMessage> getMessageList() {
		return messageList;
	}

}
