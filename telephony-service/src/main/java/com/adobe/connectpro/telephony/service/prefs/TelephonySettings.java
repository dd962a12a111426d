/*
 * Reads adaptor settings. Each child of the config element becomes an AdaptorSettings, stored
 * under its adaptor id, and its class name is recorded when it has one. The root element is kept
 * so that, if any adaptor reports a change during parsing, witeBack can pretty-print the whole
 * tree to a stream the caller supplies. The changed flag is cleared only after a successful write.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.service.error.InitException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TelephonySettings extends ConfigReader {
	
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String CLASS_NAME = "class-name";
	public static final String ENABLED = "enabled";
	public static final String PASSWORD = "PASSWORD";
	/**
	 * This is the same marker that GeneralConfigReader tests for on encrypted values.
	 */
	public static final String PWD_PREFIX = "#E&P!W#D%";
	
	public static final String GENERIC = "generic";
	public static final String ADAPTOR_FIELDS = "adaptor-fields";
	public static final String DIAL_IN_SEQUENCE = "dial-in-sequence";
	public static final String CONFERENCE_NUMBERS = "conference-numbers";
	public static final String DISABLE_PROFILES_ON_EDIT = "disable-profiles-on-edit";
	public static final String DISABLE_PROFILES_ON_DISABLE = "disable-profiles-on-disable";
	public static final String DEFAULT_RECORDING_SOURCE = "default-recording-source";
	public static final String DEFAULT_PROVIDER = "default-provider";
	public static final String USE_BACKUP_PROVIDER = "use-backup-provider";
	public static final String USE_PROVIDER_UV = "use-provider-uv";
        
        
	private Logger logger;
	
	private Map<String, AdaptorSettings> m_idToAdaptorMap;
	private Map<String, String> m_idToClassNameMap;
	/**
	 * Set when any adaptor reports a change while being read. It stays true until witeBack
	 * succeeds.
	 */
	private boolean changed;
	
	/**
	 * The element passed to readConfig. witeBack serializes it as it stands.
	 */
	private Element rootElement;
	
	public TelephonySettings(String name, InputStream settingsFileInputStream) throws InitException {
		super(name);
		this.logger = Logger.getLogger(this.getClass().getName());
		this.m_idToAdaptorMap = new HashMap<String, AdaptorSettings>();
		this.m_idToClassNameMap = new HashMap<String, String>();
		this.changed = false;
		
		this.initialize(settingsFileInputStream);
	}
	
	public TelephonySettings(String name, String filePath) throws InitException {
		super(name);
		this.logger = Logger.getLogger(this.getClass().getName());
		this.m_idToAdaptorMap = new HashMap<String, AdaptorSettings>();
		this.m_idToClassNameMap = new HashMap<String, String>();
		this.changed = false;
		
		this.initialize(filePath);
	}
	
	/**
	 * Does nothing unless changed is set. On success it closes the given stream and clears the
	 * flag. On failure it only logs a warning, so changed stays true and a later call writes
	 * again.
	 */
	public void witeBack(OutputStream settingsFileOutputStream) {
		
		if(!this.changed) {
			return;
		}
		
		XMLOutputter xmloutputter = new XMLOutputter();
		try {
			xmloutputter.setFormat(Format.getPrettyFormat());
			xmloutputter.output(this.rootElement, settingsFileOutputStream);
			settingsFileOutputStream.close();
			this.changed = false;
		} catch(Exception e) {
			this.logger.warn("witeBack failed. Exception: ", e);
		}
	}
	
	public Map<String, String> getAdaptorClassNames() {
		
		return m_idToClassNameMap;
	}
	
	/**
	 * Gives null when no adaptor has this id. Otherwise it gives whatever the adaptor's getSetting
	 * returns.
	 */
	public Setting getAdaptorSetting(String adaptorId, String settingId) {
		
		AdaptorSettings adaptor = m_idToAdaptorMap.get(adaptorId);
		if(adaptor != null) {
			return adaptor.getSetting(settingId);
		}
		
		return null;
	}
	
	public AdaptorSettings getAdaptorSettings(String adaptorId) {
		
		return m_idToAdaptorMap.get(adaptorId);
	}

	/**
	 * Returns the live map, not a copy, so callers share its state with this reader.
	 */
	public Map<String, AdaptorSettings> getAdaptorSettings() {
		
		return this.m_idToAdaptorMap;
	}
	
	@Override
	protected void readConfig(Element configElement) throws InitException {
		this.rootElement = configElement;
		this.logger = Logger.getLogger(this.getClass().getName());
		
		List<Element> adaptorElementList = configElement.getChildren();
		Iterator<Element> iter = adaptorElementList.iterator();
		while(iter.hasNext()){
						//parse each adaptor element and record its settings
			Element adaptorElement = iter.next();
			AdaptorSettings adaptor = new AdaptorSettings(adaptorElement);
			// Once any adaptor reports a change the flag stays true, whatever the order of the
			// adaptors.
			this.changed = this.changed || adaptor.isChanged();
			String adaptorClassName = adaptor.getAdaptorClassName();
			// A repeated adaptor id replaces the earlier entry. An adaptor with no class name
			// still goes into this map but gets no entry in the class-name map.
			m_idToAdaptorMap.put(adaptor.getAdaptorID(), adaptor);
			
			if(adaptorClassName != null){
				m_idToClassNameMap.put(adaptor.getAdaptorID(),adaptorClassName);
			}
		}
	}
	
	public boolean isChanged() {
		return changed;
	}
}
