/*
 * Builds one telephony adaptor's configuration from a JDOM element. Attributes on the element give
 * its identity and flags, and its children give custom fields, a dial-in sequence, conference
 * numbers and named settings. The constructor does all parsing in two passes: attributes first, so
 * the enabled flag is known before children are read, then children. Password settings are either
 * decrypted into the setting or encrypted in place in the element. A few settings also fill typed
 * token and sub-conference values. After construction the object is read through getters, and
 * setSetting and two setters allow later changes.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.adaptor.AdaptorField;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.DialInStep;
import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.util.EncryptUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

public class AdaptorSettings {
    public static final int DEFAULT_TOKEN_LENGTH = 6;
    public static final int DEFAULT_MAX_SUB_CONFS = 0;
    public static final int DEFAULT_MAX_USERS_PER_SUB_CONF = 0;
    /**
     * Used when no valid prefix setting is found after parsing; the postfix default below works
     * the same way.
     */
    public static final String DEFAULT_TOKEN_PREFIX = "#4";
    public static final String DEFAULT_TOKEN_POSTFIX = "#";
    private List<AdaptorField> m_adaptorFields = new ArrayList<AdaptorField>();
    private List<ConferenceNumber> m_confNumbers = new ArrayList<ConferenceNumber>();
    private List<DialInStep> m_dialInSequence = new ArrayList<DialInStep>();
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Keyed by setting ID; a later child with the same ID replaces an earlier one.
     */
    private Map<String, Setting> m_settings = new HashMap<String, Setting>();
    private String m_adaptorID;
    private String m_className;

    /**
     * Stays null when the attribute is absent or empty.
     */
    private String m_defaultRecordingSource = null;

    private String m_name;
    private String m_tokenPostfix;
    private String m_tokenPrefix;
    /**
     * These defaults hold when the matching attribute is absent; the constructor can only move
     * some of these flags in one direction.
     */
    private boolean m_defaultProvider = true;
    private boolean m_disableOnDisable = true;
    private boolean m_disableOnEdit = true;
    private boolean m_enabled = true;
    private boolean m_generic = false;
    /**
     * Set only after a plain-text password has been encrypted into the element's text.
     */
    private boolean m_isChanged = false;
    private int m_tokenLength = DEFAULT_TOKEN_LENGTH;
    private int m_maxSubConfs = DEFAULT_MAX_SUB_CONFS;
    private int m_maxUsersPerSubConf = DEFAULT_MAX_USERS_PER_SUB_CONF;
    private boolean m_use_backup_provider = false;
    private boolean m_use_provider_uv = false;

    /**
     * Reads attributes in any case, then child elements; InitException comes from building fields,
     * conference numbers or dial-in steps.
     */
    public AdaptorSettings(Element adaptor) throws InitException {

        // read the attributes
        List<Attribute> adaptorAttributes = adaptor.getAttributes();
        Iterator<Attribute> adaptorAttributeIterator = adaptorAttributes.iterator();

        while (adaptorAttributeIterator.hasNext()) {
            Attribute adaptorAttribute = adaptorAttributeIterator.next();

            if (adaptorAttribute != null) {
                String attributeName = adaptorAttribute.getName();

                if (attributeName.equalsIgnoreCase("id")) {
                    m_adaptorID = adaptorAttribute.getValue();
                } else if (attributeName.equalsIgnoreCase("name")) {
                    m_name = adaptorAttribute.getValue();
                } else if (attributeName.equalsIgnoreCase("class-name")) {
                    m_className = adaptorAttribute.getValue();
                } else if (attributeName.equalsIgnoreCase("use-backup-provider")) {
                    String useBackupProvider = adaptorAttribute.getValue();

                    // Only a value of "true", in any case, turns this on; any other value leaves
                    // it false.
                    if (useBackupProvider != null && useBackupProvider.equalsIgnoreCase("true"))
                        m_use_backup_provider = true;
                } else if (attributeName.equalsIgnoreCase("use-provider-uv")) {
                    String useProviderUV = adaptorAttribute.getValue();

                    if (useProviderUV != null && useProviderUV.equalsIgnoreCase("true"))
                        m_use_provider_uv = true;
                } else if (attributeName.equalsIgnoreCase("enabled")) {
                    // Only "true" or "false", in any case, changes the flag; for example "yes"
                    // keeps the default true.
                    String enabled = adaptorAttribute.getValue();

                    if (enabled != null && enabled.equalsIgnoreCase("true"))
                        m_enabled = true;

                    if (enabled != null && enabled.equalsIgnoreCase("false"))
                        m_enabled = false;
                } else if (attributeName.equalsIgnoreCase("generic")) {
                    String generic = adaptorAttribute.getValue();

                    // Generic can only be switched on here.
                    if (generic != null && generic.equalsIgnoreCase("true"))
                        m_generic = true;
                } else if (attributeName.equalsIgnoreCase("disable-profiles-on-edit")) {
                    String disableOnEdit = adaptorAttribute.getValue();

                    // Only "false" switches this off, and the disable-on-disable check below works
                    // the same way.
                    if (disableOnEdit != null && disableOnEdit.equalsIgnoreCase("false"))
                        m_disableOnEdit = false;
                } else if (attributeName.equalsIgnoreCase("disable-profiles-on-disable")) {
                    String disableOnDisable = adaptorAttribute.getValue();

                    if (disableOnDisable != null && disableOnDisable.equalsIgnoreCase("false"))
                        m_disableOnDisable = false;
                } else if (attributeName.equalsIgnoreCase("default-recording-source")) {
                    m_defaultRecordingSource = adaptorAttribute.getValue();
                    // An empty attribute is treated as if it were not set.
                    if ("".equals(m_defaultRecordingSource)) {
                        m_defaultRecordingSource = null;
                    }
                } else if (attributeName.equalsIgnoreCase("default-provider")) {
                    // Unlike the flags above, any present value other than "true" (for example
                    // "yes") sets this false; absence keeps true.
                    m_defaultProvider = "true".equalsIgnoreCase(adaptorAttribute.getValue());
                }
            }
        }

        // short adaptor id, used to search for settings of this adaptor
        String adaptorIdShort = m_adaptorID;
        // Prefix and postfix must be one or more of the characters 0-9, * and #.
        Pattern validTokenPattern = Pattern.compile("^[0-9*#]+$");

        // Relies on an id attribute having been read. For example "xyz-1" becomes "XYZ", so
        // "XYZ_TOKEN_LENGTH" is recognised below; an ID without a hyphen is used as-is and is not
        // upper-cased.
        if (adaptorIdShort.contains("-")) {
            adaptorIdShort = adaptorIdShort.substring(0, adaptorIdShort.indexOf("-")).toUpperCase();
        }

        // read the children
        List settings = adaptor.getChildren();
        Iterator iter = settings.iterator();

        while (iter.hasNext()) {
            Element elem = (Element) iter.next();

            // Child names are compared case-sensitively, unlike attributes; a repeated section
            // replaces the list read earlier.
            if (elem.getName().equals("adaptor-fields")) {
                m_adaptorFields = readAdaptorFields(elem);
            } else if (elem.getName().equals("dial-in-sequence")) {
                m_dialInSequence = readDialInSequence(elem);
            } else if (elem.getName().equals("conference-numbers")) {
                m_confNumbers = readConfNumbers(elem, m_adaptorID);
            } else {
                // Every other child becomes a named setting.
                Setting setting = new Setting(elem);

                // Applies only to enabled adaptors and to IDs containing "PASSWORD" in upper case,
                // for example "XYZ_PASSWORD".
                if (m_enabled && !setting.getID().equals("") && setting.getID().indexOf("PASSWORD") != -1) {
                    String password = setting.getValue();

                    // The literal prefix marks a value already stored encrypted. If decryption
                    // fails, a warning is logged and the setting keeps the prefixed text.
                    if (password.startsWith("#E&P!W#D%")) {
                        try {
                            password = EncryptUtil.decryptString(password);
                        } catch (Exception exception) {
                            logger.warn("Unable to decrypt password for setting: " + setting.getID(), exception);
                        }

                        setting.setValue(password);
                    } else {
                        // The element's text is replaced with the prefix plus ciphertext, and
                        // isChanged reports this. The setting's value is not reassigned here. If
                        // encryption fails, the element keeps the plain text and m_isChanged stays
                        // false.
                        try {
                            String encryptedPWD = EncryptUtil.encryptString(password);
                            elem.setText("#E&P!W#D%" + encryptedPWD);
                            m_isChanged = true;
                        } catch (Exception exception) {
                            logger.warn("Unable to encrypt password for setting: " + setting.getID(), exception);
                        }
                    }
                }

                // Typed values below are taken from the same setting that is stored here.
                m_settings.put(setting.getID(), setting);

                // Both the short-ID form and the bare name are accepted; if both appear, the later
                // one in document order wins. For example "8" gives 8, while "eight" falls back to
                // 6.
                if (setting.getID().equals(adaptorIdShort + "_TOKEN_LENGTH") || setting.getID().equals("TOKEN_LENGTH")) {
                    try {
                        m_tokenLength = Integer.parseInt(setting.getValue());
                    }
                    catch (NumberFormatException nfe) {
                        m_tokenLength = DEFAULT_TOKEN_LENGTH;
                    }
                } else if (setting.getID().equals(adaptorIdShort + "_MAX_SUB_CONFS") || setting.getID()
                        .equals("MAX_SUB_CONFS")) {
                    try {
                        m_maxSubConfs = Integer.parseInt(setting.getValue());
                    }
                    catch (NumberFormatException nfe) {
                        m_maxSubConfs = DEFAULT_MAX_SUB_CONFS;
                    }
                } else if (setting.getID().equals(adaptorIdShort + "_MAX_USERS_PER_SUB_CONF") || setting.getID()
                        .equals("MAX_USERS_PER_SUB_CONF")) {
                    try {
                        m_maxUsersPerSubConf = Integer.parseInt(setting.getValue());
                    }
                    catch (NumberFormatException nfe) {
                        m_maxUsersPerSubConf = DEFAULT_MAX_USERS_PER_SUB_CONF;
                    }
                } else if (setting.getID().equals(adaptorIdShort + "_DTMF_PREFIX_TOKEN") || setting.getID()
                        .equals("DTMF_PREFIX_TOKEN")) {
                    // Stored unchecked here; validated against the token pattern after the loop.
                    m_tokenPrefix = setting.getValue();
                } else if (setting.getID().equals(adaptorIdShort + "_DTMF_POSTFIX_TOKEN") || setting.getID()
                        .equals("DTMF_POSTFIX_TOKEN")) {
                    m_tokenPostfix = setting.getValue();
                }
            }
        }

        // For example "*9" is kept, while an absent value, "" or "A1" becomes "#4".
        if (m_tokenPrefix == null || !validTokenPattern.matcher(m_tokenPrefix).matches()) {
            m_tokenPrefix = AdaptorSettings.DEFAULT_TOKEN_PREFIX;
        }

        if (m_tokenPostfix == null || !validTokenPattern.matcher(m_tokenPostfix).matches()) {
            m_tokenPostfix = AdaptorSettings.DEFAULT_TOKEN_POSTFIX;
        }
    }

    public String getAdaptorClassName() {
        return m_className;
    }

    public boolean getAdaptorEnabledStatus() {
        return m_enabled;
    }

    public String getAdaptorID() {
        return m_adaptorID;
    }

    public String getDefaultRecordingSource() {
        return m_defaultRecordingSource;
    }

    public List<DialInStep> getDialInSteps() {
        return m_dialInSequence;
    }

    public List<ConferenceNumber> getConfNumbers() {
        return m_confNumbers;
    }

    /**
     * Returns the held list itself, so changes to it are visible through this object.
     */
    public List<AdaptorField> getFields() {
        return m_adaptorFields;
    }

    /**
     * Returns all adaptorFields whose name attribute matches the given <code>fieldName</code>.
     *
     * @param fieldName the name property to match on
     * @return a list of adaptorFields whose name attribute matches the given value
     * @throws Exception if it fails to get the matching adaptorFields
     */
    public List<AdaptorField> getFields(String fieldName)
            throws Exception {
        ArrayList<AdaptorField> fieldList = new ArrayList<AdaptorField>();

        Iterator fieldIterator = m_adaptorFields.iterator();

        while (fieldIterator.hasNext()) {
            AdaptorField field = (AdaptorField) fieldIterator.next();

            // Case-insensitive, so "PIN" matches a field named "pin". A new list is returned, and
            // it is empty when nothing matches.
            if (field.getName().equalsIgnoreCase(fieldName)) {
                fieldList.add(field);
            }
        }

        return fieldList;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Exact, case-sensitive ID lookup; returns null for an unknown ID.
     */
    public Setting getSetting(String id) {
        return m_settings.get(id);
    }

    /**
     * A new map is built on each call, so changes to it do not write back to the settings.
     */
    public Map<String, String> getSettingsAsNameValueMap() {
        Map<String, String> nameValueMap = new HashMap<String, String>();
        for (Setting setting : m_settings.values()) {
            nameValueMap.put(setting.getID(), setting.getValue());
        }
        return nameValueMap;
    }
    
    public int getTokenLength() {
        return m_tokenLength;
    }

    public int getMaxSubConfs() {
        return m_maxSubConfs;
    }

    public int getMaxUsersPerSubConf() {
        return m_maxUsersPerSubConf;
    }

    public String getTokenPostfix() {
        return m_tokenPostfix;
    }

    public String getTokenPrefix() {
        return m_tokenPrefix;
    }

    public boolean isChanged() {
        return m_isChanged;
    }

    public boolean isGeneric() {
        return m_generic;
    }

    public ArrayList<AdaptorField> readAdaptorFields(Element fieldsElement)
            throws InitException {
        ArrayList<AdaptorField> fieldList = new ArrayList<AdaptorField>();
        Iterator fieldElementIterator = fieldsElement.getChildren().iterator();

        // Each child, whatever its name, becomes an AdaptorFieldXML; document order is kept.
        while (fieldElementIterator.hasNext()) {
            Element fieldElement = (Element) fieldElementIterator.next();
            AdaptorField field = new AdaptorFieldXML(fieldElement);
            fieldList.add(field);
        }

        return fieldList;
    }

    public ArrayList<ConferenceNumber> readConfNumbers(Element confNumbersElement, String adaptorId)
            throws InitException {
        ArrayList<ConferenceNumber> confNumberList = new ArrayList<ConferenceNumber>();
        Iterator confNumberElementIterator = confNumbersElement.getChildren().iterator();

        while (confNumberElementIterator.hasNext()) {
            Element confNumberElement = (Element) confNumberElementIterator.next();
            ConferenceNumber confNum = new ConferenceNumberXML(confNumberElement);

            // Entries missing a number or a location are dropped with a warning rather than
            // failing the whole adaptor.
            if (confNum.getConfNumber() != null && confNum.getLocation() != null) {
                confNumberList.add(confNum);
            } else {
                logger.warn("One of the number-location pairs under the adaptor-id " + adaptorId +
                        " is empty/incorrectly configured. Being ignored.");
            }
        }

        return confNumberList;
    }

    public ArrayList<DialInStep> readDialInSequence(Element dialInSequenceElement)
            throws InitException {
        ArrayList<DialInStep> dialInStepList = new ArrayList<DialInStep>();
        Iterator dialInStepIterator = dialInSequenceElement.getChildren().iterator();

        while (dialInStepIterator.hasNext()) {
            // Each child's element name selects the step type and its text gives the value.
            Element dialInStepElement = (Element) dialInStepIterator.next();
            DialInStep dialInStep = new DialInStepXML(dialInStepElement);
            dialInStepList.add(dialInStep);
        }

        return dialInStepList;
    }

    /**
     * Replaces any setting with the same ID. Token length, prefixes and sub-conference limits are
     * not recomputed here.
     */
    public void setSetting(Setting setting) {
        m_settings.put(setting.getID(), setting);
    }

    public boolean isDisableOnDisable() {
        return m_disableOnDisable;
    }

    public boolean isDisableOnEdit() {
        return m_disableOnEdit;
    }

    /**
     * True unless a default-provider attribute held something other than "true".
     */
    public boolean defaultProvider() {
        return m_defaultProvider;
    }

    public boolean isUsedBackupProvider() {
        return this.m_use_backup_provider;
    }

    public void setUseBackupProvider(boolean m_use_backup_provider) {
        this.m_use_backup_provider = m_use_backup_provider;
    }

    public boolean isUsedProviderUV() {
        return this.m_use_provider_uv;
    }

    public void setUseProviderUV(boolean m_use_provider_uv) {
        this.m_use_provider_uv = m_use_provider_uv;
    }
}
