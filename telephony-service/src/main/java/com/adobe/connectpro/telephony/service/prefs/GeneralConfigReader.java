/*
 * Loads key/value settings from a config element into a map and serves them as strings with
 * defaults, decryption and application-root substitution. Values that start with the marker prefix
 * are decrypted while reading. An element that has child elements is stored as its first child
 * Element instead of as text. The constructors hand their source to the inherited initialize, and
 * the readConfig override fills both maps. A plain-text sharedSecret is queued in encrypted form,
 * and updateConfig later writes queued values back into the XML file at the given path.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.util.EncryptUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralConfigReader extends ConfigReader {

	private Logger logger = Logger.getLogger(getClass().getName());
	/**
	 * Maps each key to its decrypted or plain text, or to its first child Element. It stays null
	 * until readConfig runs.
	 */
	private Map<String, Object> settings;
	/**
	 * Holds prefixed, encrypted replacement text to be written into the file by updateConfig. Only
	 * sharedSecret entries are ever queued.
	 */
	private Map<String, String> settingsToUpdate;

	public GeneralConfigReader(String name, String filePath) throws InitException {
		super(name);
		initialize(filePath);
	}
	
	public GeneralConfigReader(String name, InputStream settingsFileInputStream) throws InitException {
		super(name);
		initialize(settingsFileInputStream);
	}
	
	/**
	 * An absent key gives null after an info log. A present key may give an Element rather than a
	 * String.
	 */
	public Object getSetting(String id) {
		if(!settings.containsKey(id)) {
			logger.info("No string found for key '" + id + "'");
			return null;
		}
		
		return settings.get(id);
	}

	/**
	 * Element-valued settings come back as the Element's toString, not as its text. Example: a
	 * stored "${app.root}/logs" with applicationRoot "/opt/app" gives "/opt/app/logs".
	 */
	public String getString(String id, String defaultValue) {
		Object settingObj = getSetting(id);
		if (settingObj == null) {
			return defaultValue;
		}
		String res = settingObj.toString();
		// readConfig has already decrypted prefixed text, so this step covers only values that
		// still carry the prefix. If decryption fails, the prefixed string itself is returned
		// after a warning.
		if(res.startsWith("#E&P!W#D%")) {
			try {
				res = EncryptUtil.decryptString(res);
			} catch(Exception e) {
				logger.warn("Couldn't decrypt string for key: " + id, e);
			}
		}
		// replace substitutes every occurrence, not only the first.
		if(res.contains("${app.root}")) {
			res = res.replace("${app.root}", GlobalSettings.getInstance().applicationRoot);
		}
		return res;
	}

	@Override
	protected void readConfig(Element configElement) {
		// Both maps are rebuilt on each call, so a repeated read drops earlier settings and queued
		// updates.
		settings = new HashMap<String, Object>();
		settingsToUpdate = new HashMap<String, String>();
		List<Element> settingElementList = configElement.getChildren();
		Iterator<Element> iter = settingElementList.iterator();
		while (iter.hasNext()) {
			Element settingElement = iter.next();
			String key = settingElement.getAttributeValue("key");
			List<Element> settingChildrenList = settingElement.getChildren();
			if (key == null) {
				continue;
			} else {
				// Only the first child element is kept. Any further children of the setting are
				// ignored.
				if (!settingChildrenList.isEmpty()) {
					settings.put(key, settingChildrenList.get(0));
				} else {
					// If decryption fails, the key is left out of the map entirely, so getSetting
					// later returns null for it.
					if(settingElement.getText().startsWith("#E&P!W#D%")) {
						try {
							settings.put(key, EncryptUtil.decryptString(settingElement.getText()));
						} catch(Exception e) {
							logger.error("Key " + key + " couldn't be decrypted from config file.", e);
						}
					} else {
						settings.put(key, settingElement.getText());
					}
				}
				
				// The test looks at the element's raw text. Example: the text "abc" queues the
				// prefix followed by encryptString("abc"), while text that already starts with the
				// prefix queues nothing.
				if(key.equals("sharedSecret") && !settingElement.getText().startsWith("#E&P!W#D%")) {
					try {
						settingsToUpdate.put(key, "#E&P!W#D%" + EncryptUtil.encryptString(settingElement.getText()));
					} catch(Exception e) {
						logger.warn("Key " + key + " couldn't be encrypted and saved in config file", e);
					}
				}
			}
		}
	}
	
	/**
	 * Relies on settingsToUpdate having been filled by readConfig. It re-parses the file with DOM,
	 * replaces the text of each matching keyed element under the first node, and overwrites the
	 * same path. The queue is not cleared afterwards, so a second call writes the same values
	 * again. Any exception is logged and rethrown.
	 */
	public void updateConfig(String configFilePath) throws Exception {
		logger.info("------ Starting config update ------");
		if(settingsToUpdate.isEmpty()) {
			logger.info("No new configs to update");
			return;
		}
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while reading the config file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(configFilePath);
			// The settings container must be the document's first child node. Keyed elements are
			// looked for only one level below it.
			Node root = doc.getFirstChild();
			NodeList settings = root.getChildNodes();
			for(int i = 0; i < settings.getLength(); i++) {
				Node node = settings.item(i);
				// Only element nodes have attributes; text and whitespace nodes between settings
				// return null here. Elements without a key are skipped, as readConfig skips them.
				if(node.getAttributes() == null || node.getAttributes().getNamedItem("key") == null) {
					continue;
				}
				Node key = node.getAttributes().getNamedItem("key");
				if(settingsToUpdate.containsKey(key.getNodeValue())) {
					// setTextContent replaces all of the element's children, including any child
					// elements, with this single text.
					node.setTextContent(settingsToUpdate.get(key.getNodeValue()));
				}
				// This is logged for every keyed element, whether or not its text was replaced.
				logger.info("Updating key " + key.getNodeValue());
			}
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			
			// The transformer writes the whole document over the file that was just parsed.
			StreamResult result = new StreamResult(new File(configFilePath));
			transformer.transform(source, result);
			logger.info("Updating the config is over");
		} catch(Exception e) {
			logger.error("Error trying to update configuration.", e);
			throw e;
		}
	}
}
