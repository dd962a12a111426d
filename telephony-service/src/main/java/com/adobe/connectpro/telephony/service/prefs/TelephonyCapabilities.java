/*
 * Reads adaptor capability definitions. Each child of the config element is one adaptor: its id
 * and class-name attributes name it, and its content is serialized back to bytes and parsed by
 * AdaptorCapabilities. When an adaptor with id default-adaptor is present, each of its breeze and
 * bridge capabilities is copied into every other adaptor that has no capability with that id. The
 * default set therefore acts as a fallback. The constructors create the maps before calling
 * initialize because readConfig writes into them.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.Capability;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class TelephonyCapabilities extends ConfigReader {

	public static final String ID = "id";
	public static final String CLASS_NAME = "class-name";
	public static final String DEFAULT_ADAPTOR_ID = "default-adaptor";
	/**
	 * This class name is always assigned to the default adaptor, replacing its class-name
	 * attribute.
	 */
	public static final String DEFAULT_ADAPTOR_CLASS_NAME = "com.lanvadex.breeze_ext.telephony.DefaultAdaptor";

	private Logger logger;

	/**
	 * Keyed by adaptor id. updateCapabilites checks this map for the default adaptor before
	 * merging.
	 */
	private Map<String, String> m_adaptorClassNames;
	private Map<String, AdaptorCapabilities> m_telephonyAdaptors;

	public TelephonyCapabilities(String name, InputStream settingsFileInputStream) throws InitException {
		super(name);
		logger=Logger.getLogger(getClass().getName());
		m_adaptorClassNames = new HashMap<String, String>();
		m_telephonyAdaptors = new HashMap<String, AdaptorCapabilities>();

		initialize(settingsFileInputStream);
	}

	public TelephonyCapabilities(String name, String filePath) throws InitException {
		super(name);
		logger=Logger.getLogger(getClass().getName());
		m_adaptorClassNames = new HashMap<String, String>();
		m_telephonyAdaptors = new HashMap<String, AdaptorCapabilities>();

		initialize(filePath);
	}

	public Map<String, AdaptorCapabilities> getAdaptorCapabilities(){

		return m_telephonyAdaptors;
	}

	@Override
	protected void readConfig(Element configElement) throws InitException {
		
		logger=Logger.getLogger(getClass().getName());
		List<Element> adaptorElementList = configElement.getChildren();
		Iterator<Element> iter = adaptorElementList.iterator();
		while(iter.hasNext()){
			Element adaptorElement = iter.next();

			// Attribute names are matched ignoring case. A missing attribute leaves "", so
			// adaptors without an id all share the key "" and the last one read wins.
			List atts = adaptorElement.getAttributes();
			String adaptorID = "";
			String className = "";

			Iterator attIter = atts.iterator();
			while(attIter.hasNext()){

				Attribute att = (Attribute)attIter.next();
				if(att == null){
					continue;
				}

				String attName = att.getName();
				if(attName.equalsIgnoreCase(ID)) {
					adaptorID = att.getValue();
				} else if(attName.equalsIgnoreCase(CLASS_NAME)) {
					className = att.getValue();
				}
			}

			// outputElementContent writes only the adaptor's children, without its own tag or
			// attributes.
			XMLOutputter output = new XMLOutputter();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				output.outputElementContent(adaptorElement, baos);
			} catch (IOException e) {
				// The IOException is wrapped with the error code "error-config-element-parsing".
				throw new InitException("", e,"error-config-element-parsing");
			}
			byte[] inputArray = baos.toByteArray();

			ByteArrayInputStream bais = new ByteArrayInputStream(inputArray);
			AdaptorCapabilities capabilities = new AdaptorCapabilities(bais);
			// default-adaptor, in any letter case, always gets the built-in class name, whatever
			// its class-name attribute says, and is stored under its own id to be merged.
			if(DEFAULT_ADAPTOR_ID.equalsIgnoreCase(adaptorID)) {
				adaptorID = DEFAULT_ADAPTOR_ID;
				className = DEFAULT_ADAPTOR_CLASS_NAME;
			}
			m_telephonyAdaptors.put(adaptorID, capabilities);
			m_adaptorClassNames.put(adaptorID, className);
		}

		// The merge runs once after every adaptor is read, so the default adaptor may appear
		// anywhere in the list.
		updateCapabilites();
	}

	/**
	 * Only adds missing capabilities and never overrides an adaptor's own. Example: if the default
	 * has breeze capabilities A and B and an adaptor has only A, the adaptor keeps its A and
	 * receives the default's B object.
	 */
	private void updateCapabilites() {

		// Without a default adaptor, no merging happens and each adaptor keeps only what it
		// declared.
		if(!m_adaptorClassNames.containsKey(DEFAULT_ADAPTOR_ID)){
			return;
		}

		AdaptorCapabilities defaultCaps = m_telephonyAdaptors.get(DEFAULT_ADAPTOR_ID);

		List defaultBreezeCaps = defaultCaps.getBreezeCapabilites();
		List defaultBridgeCaps = defaultCaps.getBridgeCapabilites();

		Set<String> adaptorIds = m_telephonyAdaptors.keySet();
		for (String adaptorId : adaptorIds) {
			if(adaptorId.equals(DEFAULT_ADAPTOR_ID)) {
				continue;
			}
			AdaptorCapabilities caps = m_telephonyAdaptors.get(adaptorId);
			for (int i = 0; i < defaultBreezeCaps.size(); i++) {
				Capability cap = (Capability) defaultBreezeCaps.get(i);
				if(caps.getBreezeCapability(cap.getID()) == null) {
					caps.setBreezeCapability(cap);
				}
			}
			for (int i = 0; i < defaultBridgeCaps.size(); i++) {
				Capability cap = (Capability) defaultBridgeCaps.get(i);
				if(caps.getBridgeCapability(cap.getID()) == null) {
					caps.setBridgeCapability(cap);
				}
			}
			// This puts a value under a key that already exists while iterating over keySet.
			// Replacing a value is not a structural change to the HashMap, so the iteration is not
			// disturbed.
			m_telephonyAdaptors.put(adaptorId, caps);
		}
	}
}
