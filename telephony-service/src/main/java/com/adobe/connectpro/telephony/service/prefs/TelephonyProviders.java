/*
 * Builds a map from provider name to ProviderSettings out of the telephony-provider children of
 * the config element. Each provider's message file is loaded from confPath followed by its
 * message-file attribute. A null input stream skips reading altogether and leaves the map empty.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.service.error.InitException;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class TelephonyProviders extends ConfigReader {

	private Logger logger;

	private final Map<String, ProviderSettings> providersMap;
	private final String confPath;

	public TelephonyProviders(String name,
			InputStream settingsFileInputStream, final String confPath)
			throws InitException {
		super(name);
		logger = Logger.getLogger(getClass().getName());
		providersMap = new HashMap<String, ProviderSettings>();
		this.confPath = confPath;
		if (settingsFileInputStream != null) {
			initialize(settingsFileInputStream);
		}
	}

	@Override
	protected void readConfig(Element configElement) throws InitException {
		List<Element> providerList = configElement
				.getChildren("telephony-provider");
		Iterator<Element> i = providerList.iterator();
		while (i.hasNext()) {
			Element provider = i.next();
			final String providerName = provider
					.getAttributeValue("provider-name");
			final String adaptorId = provider
					.getAttributeValue("adaptor-id");
			// The path is plain concatenation, so confPath must end with a separator. A missing
			// attribute appends the text "null".
			final File messageFile = new File(confPath + provider
					.getAttributeValue("message-file"));
			try {
				final ProviderSettings providerSettings = new ProviderSettings(
						providerName, adaptorId, messageFile);
				providersMap.put(providerName, providerSettings);
			} catch (Exception ex) {
				logger.warn("Exception while init of provider: " + providerName);
			}
		}
	}

	public Map<String, ProviderSettings> getProvidersMap() {
		return providersMap;
	}
}
