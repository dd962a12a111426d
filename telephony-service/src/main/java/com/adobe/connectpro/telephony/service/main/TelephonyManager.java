/*
 * Dispatches telephony actions by name, and at startup loads adaptors and registers their
 * providers with the remote telephony API. The static initializer fills the action table. init
 * replaces the adaptor and provider maps with those held by the GlobalSettings singleton.
 * initAdaptors builds a handler for each enabled non-generic adaptor and may add default
 * providers, and initProviders then pushes every provider of an enabled adaptor to the API and
 * disables remote providers that were not pushed, so the three must run in that order. Requests
 * arrive either with a handler from an RTMP connection or as a name plus parameter map, whose
 * result map is converted into a "results" XML element. All state lives in static maps, and only
 * the conference count and service state accessors are synchronized.
 */
package com.adobe.connectpro.telephony.service.main;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.AdaptorField;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.DialInStep;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.action.AnnouncementOptionsCapabilityInfo;
import com.adobe.connectpro.telephony.service.action.BreakoutRoomListing;
import com.adobe.connectpro.telephony.service.action.BreezeCapabilityList;
import com.adobe.connectpro.telephony.service.action.BridgeCapabilityList;
import com.adobe.connectpro.telephony.service.action.ConferenceCallOut;
import com.adobe.connectpro.telephony.service.action.ConferenceMuteAll;
import com.adobe.connectpro.telephony.service.action.ConferenceOptionUpdate;
import com.adobe.connectpro.telephony.service.action.ConferenceReconnect;
import com.adobe.connectpro.telephony.service.action.ConferenceUpdate;
import com.adobe.connectpro.telephony.service.action.HealthCheck;
import com.adobe.connectpro.telephony.service.action.InitConferenceSession;
import com.adobe.connectpro.telephony.service.action.MoveAllToMainConference;
import com.adobe.connectpro.telephony.service.action.MoveUserToSubConference;
import com.adobe.connectpro.telephony.service.action.ProfileValidate;
import com.adobe.connectpro.telephony.service.action.RecordingUpdate;
import com.adobe.connectpro.telephony.service.action.TelephonyAction;
import com.adobe.connectpro.telephony.service.action.UserOptionUpdate;
import com.adobe.connectpro.telephony.service.action.VideoCapabilityList;
import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.prefs.AdaptorFieldXML;
import com.adobe.connectpro.telephony.service.prefs.AdaptorSettings;
import com.adobe.connectpro.telephony.service.prefs.ConferenceNumberXML;
import com.adobe.connectpro.telephony.service.prefs.DialInStepXML;
import com.adobe.connectpro.telephony.service.prefs.ProviderMessage;
import com.adobe.connectpro.telephony.service.prefs.ProviderSettings;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;
import com.adobe.connectpro.telephony.service.util.EncryptUtil;
import com.adobe.connectpro.telephony.service.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Holds only static members, and the private constructor prevents instantiation.
 */
public class TelephonyManager {

	private static Logger logger = Logger.getLogger(TelephonyManager.class.getName());

	/**
	 * Maps each request action name to a single action instance, which is reused for every call
	 * with that name.
	 */
	protected static Map<String, TelephonyAction> actionMap = new HashMap<String, TelephonyAction>();

	/**
	 * Keyed by adaptor ID. initAdaptor adds an entry only when a non-generic adaptor is
	 * instantiated and initialized without error, so generic adaptors and failed adaptors have no
	 * handler here.
	 */
	protected static Map<String, AdaptorInstanceHandler> m_adaptorInstanceHandlers;
	/**
	 * Keyed by adaptor ID. The entry under "default-adaptor" is the fallback when an adaptor has
	 * no capabilities of its own.
	 */
	protected static Map<String, AdaptorCapabilities> m_adaptorCapabilities;
	protected static Map<String, AdaptorSettings> m_adaptorSettings;
	protected static Map<String, String> m_adaptorClassNames;
	
	/**
	 * Keyed by provider name. initAdaptor adds default providers to this map, so they are pushed
	 * to the API only if initAdaptors runs before initProviders.
	 */
	protected static Map<String, ProviderSettings> m_providerSettings;

	/**
	 * Supplies the shared secret and API session for every remote call, so the provider methods
	 * depend on init having run first.
	 */
	private static GlobalSettings m_globalSettings;
	
	public static final String TELEPHONY_SETTINGS_PATH = "\\conf\\telephony-settings.xml";
	public static final String TELEPHONY_CAPABILITIES_PATH = "\\conf\\telephony-capabilities.xml";
	
	/**
	 * Starts as kStateNormal and is read and written only through the synchronized accessors
	 * below.
	 */
	private static TState serviceState;
	
	public enum TState {
		kStateNormal,
		kStateMaintenance
	}

	static {
		// The action table is built once at class load, and every name the request entry points
		// accept must be registered here.
		actionMap.put("init-conference-session", new InitConferenceSession());
		actionMap.put("bridge-capability-list", new BridgeCapabilityList());
		actionMap.put("breeze-capability-list", new BreezeCapabilityList());
		actionMap.put("announcement-options-capability-info", new AnnouncementOptionsCapabilityInfo());
		actionMap.put("breakoutroom-list", new BreakoutRoomListing());
		actionMap.put("conference-update", new ConferenceUpdate());
		actionMap.put("conference-reconnect", new ConferenceReconnect());
		actionMap.put("recording-update", new RecordingUpdate());
		actionMap.put("conference-option-update", new ConferenceOptionUpdate());
		actionMap.put("user-option-update", new UserOptionUpdate());
		actionMap.put("conference-muteall", new ConferenceMuteAll());
		actionMap.put("move-user-to-subconference", new MoveUserToSubConference());
		actionMap.put("move-all-to-mainconference", new MoveAllToMainConference());
		actionMap.put("video-capability-list", new VideoCapabilityList());
		actionMap.put("conference-call-out", new ConferenceCallOut());
		actionMap.put("telephony-health-check", new HealthCheck());
		actionMap.put("validate-profile", new ProfileValidate());
		
		// Empty maps exist before init runs, so early lookups return null instead of failing on a
		// null map.
		m_adaptorInstanceHandlers = new HashMap<String, AdaptorInstanceHandler>();
		m_adaptorCapabilities = new HashMap<String, AdaptorCapabilities>();
		m_adaptorSettings = new HashMap<String, AdaptorSettings>();
		m_adaptorClassNames = new HashMap<String, String>();
		
		m_providerSettings = new HashMap<String, ProviderSettings>();
		
		serviceState = TState.kStateNormal;
	}

	private TelephonyManager() {
	}
	
	// function to build telephony Info for init conference action
    public static Map<String, String> buildTelephonyInfoFromRequest(Map<String, Object> parameters) {
        // Copies every request parameter into a String map. Each value is cast to String, so a
        // non-String value throws ClassCastException, and null values are copied as null.
        Map<String, String> resultMap = new HashMap<String, String>();
        Iterator<Map.Entry<String, Object>> parameterIterator = parameters.entrySet().iterator();
        while (parameterIterator.hasNext()) {
            Map.Entry<String, Object> parameterEntry = parameterIterator.next();
            String fieldId = parameterEntry.getKey();
            String fieldValue = (String)parameterEntry.getValue();
            
            // The test is a case-sensitive substring match on the key, so "user-password"
            // qualifies. Only values that start with the fixed marker prefix are decrypted, and
            // any other value is copied unchanged.
            if (fieldId.contains("password") && (fieldValue != null) && fieldValue.startsWith("#C$F%P@E!")) {
                try {
                    fieldValue = EncryptUtil.decryptString(fieldValue);
                }
                catch (Exception exception) {
                    // If decryption fails, fieldValue still holds the undecrypted text, and that
                    // text is what goes into the result.
                    logger.warn("Unable to decrypt password field value", exception);
                }
            }
            resultMap.put(fieldId, fieldValue);
        }
        return resultMap;
    }

	/**
	 * Entry point for RTMP callers, who supply the adaptor handler directly. The action name must
	 * already be registered in actionMap, because no lookup check is made before execute is
	 * called.
	 */
	public static Map<String, Object> executeTelephonyaction(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, String action, Map<String, Object> breezeParams)
	throws AdaptorException, StatusException {
		try {
			// The thread flag is set for the duration of the adaptor work and cleared in finally,
			// so an exception cannot leave the thread marked.
			AdaptorInstanceHandler.setConnectProCallThread(true);
			return actionMap.get(action).execute(rtmpConnection, adaptorInstanceHandler, breezeParams);
		} finally {
			AdaptorInstanceHandler.setConnectProCallThread(false);
		}
	}

	/**
	 * Entry point for name-and-map requests. The checks run in a fixed order: the "adaptor-id" key
	 * must be present, then it must name a loaded handler, then the action must be registered. The
	 * first failure decides which StatusException the caller sees.
	 */
	public static Element executeTelephonyaction(String actionName,
			Map<String, Object> parameters) throws StatusException {

		Element resultsElement = new Element("results");

		Element statusElement = new Element("status");
		resultsElement.addContent(statusElement);
		TelephonyAction xmlAction = actionMap.get(actionName);
		AdaptorInstanceHandler adaptorInstanceHandler;
		if (!parameters.containsKey("adaptor-id")) {
			throw new StatusException("invalid","missing","adaptor-id");
		}
		// remove changes the caller's map, so the action never receives "adaptor-id".
		// String.valueOf lets a non-String ID match, for example Integer 5 becomes "5".
		String adaptorId = String.valueOf(parameters.remove("adaptor-id"));
		if (!m_adaptorInstanceHandlers.containsKey(adaptorId)) {
			throw new StatusException("invalid","format","adaptor-id");
		}
		adaptorInstanceHandler = m_adaptorInstanceHandlers.get(adaptorId);
		// The action check comes after both adaptor checks, so a request that has a bad adaptor ID
		// and a bad action reports the adaptor-id error.
		if (xmlAction == null) {
			throw new StatusException("invalid","format","action");
		}
		try {
			Map<String, Object> responseMap;
			try {
				AdaptorInstanceHandler.setConnectProCallThread(true);
				responseMap = xmlAction.execute(null, adaptorInstanceHandler, parameters);
			} finally {
				AdaptorInstanceHandler.setConnectProCallThread(false);
			}
			
			// The reserved "code" and "subcode" entries become attributes of the status element
			// and are removed from the action's map, so they are not also emitted as child
			// elements. For example, the map {code:"x", subcode:"y", id:"7"} produces status
			// code="x" subcode="y" and a single id element. A missing code defaults to "ok".
			if (responseMap.containsKey("code")) {
				statusElement.setAttribute("code", (String)responseMap.get("code"));
				responseMap.remove("code");
			} else {
				statusElement.setAttribute("code", "ok");				
			}
			
			if (responseMap.containsKey("subcode")) {
				statusElement.setAttribute("subcode", (String)responseMap.get("subcode"));
				responseMap.remove("subcode");
			}
			
			addResponseDetails(resultsElement, responseMap);
			
		} catch (AdaptorException adaptorException) {
			// Adaptor failures reach the caller as a StatusException with code "ext-error" and the
			// adaptor's error code text as the second argument.
			throw new StatusException("ext-error", adaptorException.getErrorCode().toString(), null);
		}
		return resultsElement;
	}

	public static TelephonyAction getAction(String actionName) {
		return actionMap.get(actionName);
	}
	
	public static AdaptorInstanceHandler getAdaptorInstanceHandler(String adaptorID) {
		return m_adaptorInstanceHandlers.get(adaptorID);
	}

	/**
	 * Adds up each loaded handler's conference count, and returns zero when no handlers are
	 * loaded.
	 */
	public static synchronized int getConferenceCount() {
		int totalConferenceCount = 0;
		for (AdaptorInstanceHandler handler: m_adaptorInstanceHandlers.values()) {
			totalConferenceCount += handler.getConferenceCount();
		}
		return totalConferenceCount;
	}
	
	public static synchronized TState getServiceState() {
		return serviceState;
	}
	
	public static synchronized void setServiceState(TState state) {
		serviceState = state;		
	}

	/**
	 * The maps are read from GlobalSettings.getInstance() rather than from the argument. The
	 * argument is only stored for later API calls. The reassignment discards the empty maps
	 * created by the static initializer and anything already put into them.
	 */
	public static void init(GlobalSettings globalSettings) throws InitException {
		
		// load adaptor classes, adaptor settings, capabilities and providers from the global settings
		m_adaptorClassNames = GlobalSettings.getInstance().telephonySettings.getAdaptorClassNames();
		m_adaptorSettings = GlobalSettings.getInstance().telephonySettings.getAdaptorSettings();
		
		m_adaptorCapabilities = GlobalSettings.getInstance().telephonyCapabilities.getAdaptorCapabilities();
		
		m_providerSettings = GlobalSettings.getInstance().telephonyProviders.getProvidersMap();
		
		m_globalSettings = globalSettings;
		
	}

	/**
	 * Only adaptors whose settings are enabled are initialized. The first exception that escapes
	 * initAdaptor is wrapped in InitException and ends the loop, so adaptors later in the map are
	 * not initialized.
	 */
	public static void initAdaptors() throws InitException {
		for (AdaptorSettings adaptorSettings: m_adaptorSettings.values()){
			if (adaptorSettings.getAdaptorEnabledStatus()){
				try {
					AdaptorInstanceHandler.setConnectProCallThread(true);
					try {
						initAdaptor(adaptorSettings);
					} catch (Exception e) {
						throw new InitException("Adaptor initialization error", e, "error-initializing-adaptor");
					}
				} finally {
					AdaptorInstanceHandler.setConnectProCallThread(false);
				}
			}
		}	
	}
	
	/**
	 * Collects the ID of every provider that is created or updated without error. A provider whose
	 * update throws is logged and left out of that list, so disableProviders will disable it
	 * remotely if it is currently enabled there.
	 */
	public static void initProviders() throws Exception {
		List<String> currentProviderIds = new ArrayList<String>();
		
		// iterate through provider list to create each provider in DB
		for (ProviderSettings provider: m_providerSettings.values()) {
			// The adaptor settings are looked up by the provider's adaptor ID, and providers of
			// disabled adaptors are skipped entirely.
			AdaptorSettings adaptorSettings = m_adaptorSettings.get(provider.getAdaptorId());
			if (adaptorSettings.getAdaptorEnabledStatus()){
				String providerId = null;
				
				// in case of any exception in creating a provider, log warning and move ahead
				try {
					providerId = createOrUpdateProvider(provider);
				}catch(Exception ex){
					logger.warn("There was an exception creating the provider:" + provider.getProviderName(), ex);
				}
				// A null or empty ID counts as not pushed, just as a failure does.
				if (providerId != null && !"".equals(providerId)) {
					currentProviderIds.add(providerId);
				}
			}
		}
		// providers enabled in the DB that were not created or updated above are disabled
		disableProviders(currentProviderIds);
	}
	
	/**
	 * Disables every remotely enabled provider whose ID was not pushed in this run. For example,
	 * if providers A, B and C are enabled remotely and the current list is [A, C], only B is
	 * disabled, with its adaptor ID passed along.
	 */
	private static void disableProviders(List<String> currentProviderIds) throws Exception {
		Map<String, String> allEnabledProviders = getAllEnabledProviders();
		logger.info("Current provider IDs: " + TextUtil.listToString(currentProviderIds));
		logger.info("All enabled provider IDs: " + TextUtil.setToString(allEnabledProviders.keySet()));
		if (allEnabledProviders != null) {
			for (Map.Entry<String, String> enabledProvider: allEnabledProviders.entrySet())
				if (!currentProviderIds.contains(enabledProvider.getKey())) {
					disableProvider(enabledProvider.getKey(), enabledProvider.getValue());
				}
		}
	}
	
	/*
	 *  Look up a provider's adaptor instance and then call create provider.
	 */
	private static String createOrUpdateProvider(ProviderSettings provider) throws Exception {
		// adaptorInstance stays null when the adaptor has no loaded handler, which is the case for
		// generic adaptors.
		String adaptorId = provider.getAdaptorId();
		AdaptorInstanceHandler instanceHandler = m_adaptorInstanceHandlers.get(adaptorId);
		
		TelephonyAdaptor adaptorInstance = null;
		if (instanceHandler != null) {
			adaptorInstance = instanceHandler.getAdaptorInstance();
		} 
		
		// Falls back to the "default-adaptor" capabilities when the adaptor has none of its own.
		AdaptorCapabilities adaptorCapability = m_adaptorCapabilities.get(adaptorId);
		if (adaptorCapability == null) {
			adaptorCapability = m_adaptorCapabilities.get("default-adaptor");
		}
		
		AdaptorSettings adaptorSetting = m_adaptorSettings.get(adaptorId);
		
		List<ProviderMessage> messageList = provider.getMessageList();
		// A provider counts as branded when it carries at least one message. Branded providers get
		// their messages stored and their field names prefixed with the provider ID.
		boolean branded = (messageList != null && messageList.size() > 0);
		String providerId = createProvider(adaptorSetting, adaptorCapability, 
				provider.getProviderName(), 
				adaptorInstance, branded, messageList);
		
		return providerId;
	}
	
	/*
	 * Helper method to create a provider given provider-classes, provider-fields and provider-dial-in-info
	 */
	private static String createProvider(AdaptorSettings adaptorSetting, AdaptorCapabilities capabilities,
			String providerName, TelephonyAdaptor adaptorInstance,
			boolean branded, List<ProviderMessage> messageList) throws Exception {
		// These lists start from the adaptor's configured settings, and for integrated adaptors
		// they are merged below with what the adaptor instance reports.
		List<AdaptorField> adaptorFields = adaptorSetting.getFields();
		List<DialInStep> dialInSteps = adaptorSetting.getDialInSteps();
		
		List<ConferenceNumber> confNumbers = adaptorSetting.getConfNumbers();
		
		String providerId = null;
		
		// Merges only for integrated adaptors, whose instance reports its own fields and dial-in
		// steps. A configured field wins over an instance field with the same ID. For example,
		// configured [pin, host] and instance [host, region] give [pin, host, region].
		if (!adaptorSetting.isGeneric()) {
			List<AdaptorField> adaptorInstanceFields = adaptorInstance.getTelephonyFieldInfo();
			if (adaptorInstanceFields != null) {
				// Merge custom field info with adaptor instance.
				// Priority is given to custom field info.
				// If custom field info has a field which is already there in adaptor instance
				// then remove that field from adaptor instance.
				if(adaptorFields.size()>0){
					for (int i =0; i<adaptorFields.size(); i++) {
						AdaptorField customAdaptorField = adaptorFields.get(i);
						for(int j=0; j<adaptorInstanceFields.size();j++){
							AdaptorField adaptorInstanceField= adaptorInstanceFields.get(j);
							if(customAdaptorField.getFieldId().equals(adaptorInstanceField.getFieldId())){
								adaptorInstanceFields.remove(adaptorInstanceField);
								// Stops at the first match, so at most one instance field is
								// removed for each configured field.
								break;
							}
						}
					}
				}
				adaptorFields.addAll(adaptorInstanceFields); 
			}

			// When the instance reports dial-in steps, they replace the configured ones entirely
			// rather than merging with them.
			List<DialInStep> adaptorInstanceDialInSteps = adaptorInstance.getDialInSteps();
			if (adaptorInstanceDialInSteps != null) {
				dialInSteps = adaptorInstanceDialInSteps;
			}
		}

		// The provider record is written first because the messages, fields, dial-in steps and
		// numbers written after it are all keyed by its ID.
		providerId = updateProviderInDB(adaptorSetting, capabilities, providerName);

		// Provider has been created. Now update other info.
		if (providerId != null) {
			
			// Provider messages are updated only in case of branded providers
			if (messageList != null && messageList.size() > 0) {
				updateProviderMessagesInDB(providerId, messageList);
			}
			// Each of these updates throws when it fails, so the steps after it are skipped and
			// initProviders treats the whole provider as not pushed.
			updateProviderFieldsInDB(providerId, adaptorFields, adaptorSetting, branded);			
			updateProviderDialInStepsInDB(providerId, dialInSteps, adaptorSetting);
			updateProviderConfNumbersInDB(providerId, confNumbers, adaptorSetting);
		}
		return providerId;
	}

	/*
	 * Helper method to add 'response' details to the result element
	 */
	private static void addResponseDetails(Element resultsElement, Map<String, Object> responseMap) {

		// Each map key becomes a child element. Arrays expand into repeated elements, nested maps
		// recurse, other values become text through toString, and a null value leaves the element
		// empty.
		for (Map.Entry<String, Object> responseEntry: responseMap.entrySet()) {			
			String responseName = responseEntry.getKey();
			Element responseElement = new Element(responseName);
			resultsElement.addContent(responseElement);

			Object responseValue = responseEntry.getValue();
			if (responseValue instanceof Object[]) {
				addResponseDetails(responseElement, responseName, (Object[]) responseValue);
			} else if (responseValue instanceof Map) {
				addResponseDetails(responseElement, (Map<String, Object>) responseValue);
			} else {
				if (responseValue != null) {
					responseElement.addContent(responseValue.toString());
				}
			}
		}
	}

	/*
	 * Helper method to add 'array response' details to the result element
	 */
	private static void addResponseDetails(Element resultsElement, String responseName, Object[] responseList) {
		// Items are named after the array key with its last hyphen segment removed, so
		// "conference-list" yields one conference element per item. A key with no hyphen, or whose
		// only hyphen is the first character, is used as it is.
		int splitIndex = responseName.lastIndexOf('-');
		if (splitIndex > 0) {
			responseName = responseName.substring(0, splitIndex);	
		}

		for (Object responseValue: responseList) {
			Element responseElement = new Element(responseName);
			resultsElement.addContent(responseElement);

			if (responseValue instanceof Object[]) {
				// A nested array is strip-named again from the already shortened name. For
				// example, "a-b-c" gives a-b elements on the outer level and a elements on the
				// inner level.
				addResponseDetails(responseElement, responseName, (Object[]) responseValue);
			} else if (responseValue instanceof Map) {
				addResponseDetails(responseElement, (Map<String, Object>) responseValue);
			} else {		
				// Unlike the map variant, this path calls toString on every item without a null
				// check, so array items must be non-null.
				responseElement.addContent(responseValue.toString());
			}
		}
	}

	/**
	 * Sends a disable request for a single provider. "disable-profiles" is added only when the
	 * adaptor ID is known locally, and the adaptor ID may be null when the remote entry had no
	 * adaptor-id child.
	 */
	private static void disableProvider(String providerId, String adaptorId) throws Exception {
		Map<String, String[]> providerUpdateApiParameters = new HashMap<String, String[]>();
		providerUpdateApiParameters.put("shared-secret", new String[] {m_globalSettings.sharedSecret});
		providerUpdateApiParameters.put("provider-id", new String[] {providerId});
		providerUpdateApiParameters.put("provider-status", new String[] {"disabled"});
		
		AdaptorSettings adaptorSettings = (adaptorId != null) ? 
				m_adaptorSettings.get(adaptorId) : null;
		
		if (adaptorSettings != null) {
			providerUpdateApiParameters.put("disable-profiles", new String[] {String.valueOf(adaptorSettings.isDisableOnDisable())});
		}
		
		m_globalSettings.telephonyAPISession.apiPost("telephony-provider-update", providerUpdateApiParameters);
	}

	/**
	 * The adaptor ID itself serves as the instance ID, so each adaptor ID yields one instance.
	 */
	private static String generateAdaptorInstanceId(AdaptorSettings adaptorSetting) {
		return adaptorSetting.getAdaptorID();
	}
	
	/**
	 * Returns remote provider IDs mapped to their trimmed adaptor IDs. The response must contain a
	 * provider-list child. Providers of type "user-conf" are left out, so disableProviders never
	 * touches them.
	 */
	private static Map<String, String> getAllEnabledProviders() throws Exception {
		Map<String, String[]> providerListApiParameters = new HashMap<String, String[]>();
		providerListApiParameters.put("shared-secret", new String[] {m_globalSettings.sharedSecret});
		Element response = m_globalSettings.telephonyAPISession.apiPost("telephony-enabled-provider-list", providerListApiParameters);

		Map<String, String> enabledProviderMap = new HashMap<String, String>();
		
		for (Object childElement: response.getChild("provider-list").getChildren("provider")) {
			Element providerElement = (Element) childElement;
			
			// Skip user-conf providers
			if (!"user-conf".equals(providerElement.getAttributeValue("provider-type")))
				enabledProviderMap.put(providerElement.getAttributeValue("provider-id"), 
						providerElement.getChildTextTrim("adaptor-id"));
		}
		return enabledProviderMap;
	}

	/**
	 * Generic adaptors get no instance or handler. For the others, the adaptor is initialized
	 * before its handler is registered, so a failing adaptor is logged and left unregistered, and
	 * the default-provider step below still runs.
	 */
	private static void initAdaptor(AdaptorSettings adaptorSetting) throws Exception{
		
		if (!adaptorSetting.isGeneric()) {
			try {
				TelephonyAdaptor adaptorInstance = instantiateAdaptor(adaptorSetting.getAdaptorClassName(), adaptorSetting.getAdaptorID());
				AdaptorInstanceHandler adaptorInstanceHandler = 
					new AdaptorInstanceHandler(
							m_adaptorCapabilities.get(adaptorSetting.getAdaptorID()), 
							adaptorInstance);
				adaptorInstance.initAdaptor(adaptorInstanceHandler, 
						adaptorSetting.getSettingsAsNameValueMap(),
						generateAdaptorInstanceId(adaptorSetting));
				m_adaptorInstanceHandlers.put(adaptorSetting.getAdaptorID(), 
						adaptorInstanceHandler);
				
				logger.info("Loaded adaptor. Adaptor-Id: " + adaptorSetting.getAdaptorID() + 
						", Adaptor-Class: " + adaptorSetting.getAdaptorClassName());
				
			} catch (Exception ex){
				logger.warn("Exception while init of adaptor: " + adaptorSetting.getAdaptorClassName(), ex);
			}
		}
		
		// The default provider is keyed by the adaptor's name, or by "{ID}" when no name is set,
		// for example "{bridge1}". If a configured provider already uses that name, it is
		// replaced.
		if (adaptorSetting.defaultProvider()) {
			String providerName = (adaptorSetting.getName() == null) ? 
					"{" + adaptorSetting.getAdaptorID() + "}" :
					adaptorSetting.getName();
			
			try {
				ProviderSettings defaultProvider = new ProviderSettings(providerName,
						adaptorSetting.getAdaptorID(),
						null // no adaptor setting required on initialization
				);
				
				m_providerSettings.put(providerName, defaultProvider);
			} catch (Exception ex) {
				logger.warn("Exception while init of provider: " + providerName, ex);
			}
		}
	}
	
	private static TelephonyAdaptor instantiateAdaptor(String adaptorClassName, String adaptorID) throws Exception {
		TelephonyAdaptor adaptorInstance = null;
		try {
			// Calls the first declared constructor with no arguments, so the adaptor class is
			// expected to declare one no-argument constructor. Only ClassNotFoundException is
			// wrapped here, and other reflection errors propagate to initAdaptor's catch.
			adaptorInstance = (TelephonyAdaptor)Class.forName(adaptorClassName).
			getDeclaredConstructors()[0].newInstance();
		} catch (ClassNotFoundException exception) {
			throw new InitException("Error instantiating adaptor", exception, "error-initializing-adaptor");
		}
		
		return adaptorInstance;
	}	
	
	private static String updateProviderInDB(AdaptorSettings adaptorSetting, AdaptorCapabilities capabilities, String providerName) throws Exception {
		String providerId = null;
		try{
			Map<String, String[]> providerUpdateApiParameters = new HashMap<String, String[]>();
			providerUpdateApiParameters.put("shared-secret", new String[]{m_globalSettings.sharedSecret});
			providerUpdateApiParameters.put("adaptor-id", new String[]{adaptorSetting.getAdaptorID()});
			providerUpdateApiParameters.put("class-name", new String[]{adaptorSetting.getAdaptorClassName()});
			providerUpdateApiParameters.put("name", new String[] {providerName});
			
			if (adaptorSetting.getDefaultRecordingSource() != null && !adaptorSetting.getDefaultRecordingSource().isEmpty()) {
				providerUpdateApiParameters.put("default-recording-source", new String[] {adaptorSetting.getDefaultRecordingSource()});
			}
			// Generic adaptors are registered as "xml-conf" and all others as "integrated".
			providerUpdateApiParameters.put("provider-type", new String[] {adaptorSetting.isGeneric() ? "xml-conf" : "integrated"});
			providerUpdateApiParameters.put("provider-status", new String[]{ adaptorSetting.getAdaptorEnabledStatus() ? "enabled" : "disabled"});
			providerUpdateApiParameters.put("use-backup-provider", new String[]{ adaptorSetting.isUsedBackupProvider() ? "true" : "false"});
			logger.info("API param use-backup-provider = " + providerUpdateApiParameters.get("use-backup-provider")[0]);
			providerUpdateApiParameters.put("use-provider-uv", new String[]{ adaptorSetting.isUsedProviderUV() ? "true" : "false"});
			logger.info("API param use-provider-uv = " + providerUpdateApiParameters.get("use-provider-uv")[0]);
			
			// Token length is sent as 0 unless the capabilities enable "token-merge", so the
			// capabilities must exist and must define that capability.
			int tokenLength = 0;
			if (capabilities.getBridgeCapability("token-merge").isEnabled()) {
				tokenLength = adaptorSetting.getTokenLength();
			}
			providerUpdateApiParameters.put("token-length", new String[]{String.valueOf(tokenLength)});
			
			int maxSubConfs = adaptorSetting.getMaxSubConfs();
			providerUpdateApiParameters.put("max-sub-confs", new String[]{ String.valueOf(maxSubConfs)});
			
			int maxUsersPerSubConf = adaptorSetting.getMaxUsersPerSubConf();
			providerUpdateApiParameters.put("max-users-per-sub-conf", new String[]{ String.valueOf(maxUsersPerSubConf)});
			
			providerUpdateApiParameters.put("token-prefix", new String[] {adaptorSetting.getTokenPrefix()});
			providerUpdateApiParameters.put("token-postfix", new String[] {adaptorSetting.getTokenPostfix()});
			providerUpdateApiParameters.put("name", new String[] {providerName});
			
			Element response = m_globalSettings.telephonyAPISession.apiPost("telephony-provider-update",providerUpdateApiParameters);
			checkResponse(response);

			logger.debug("API response for telephony-provider-update");
			logger.debug(TextUtil.elementToString(response));
			
			// A successful response must contain a telephony-provider element, because its
			// provider-id attribute is the ID used by every later update.
			providerId = response.getChild("telephony-provider").getAttributeValue("provider-id");
			return providerId;
		} catch (Exception exception) {
			// Errors are logged here and then rethrown, so the caller decides whether the provider
			// is skipped.
			logger.warn("Error updating Provider schema in DB", exception);
			throw exception;
		}
	}

	/*
	 * Throws an exception if there's some error response from CPS
	 */
	private static void checkResponse(Element response) throws Exception{
		// A null response or a missing status element counts as success, and only an explicit code
		// other than "ok" throws.
		if(response!=null){
			Element statusElement = response.getChild("status");
			if(statusElement!=null && !"ok".equals(statusElement.getAttributeValue("code"))){
    			throw new Exception("Error response from CPS. Code:" + statusElement.getAttributeValue("code"));
			}
		}

	}
	
	private static void updateProviderMessagesInDB(String providerId, List<ProviderMessage> messageList) throws Exception {
		try{
			Map<String, String[]> teleMsgUpdateApiParameters = new HashMap<String, String[]>();
			teleMsgUpdateApiParameters.put("provider-id", new String[] {providerId});
			teleMsgUpdateApiParameters.put("shared-secret", new String[]{m_globalSettings.sharedSecret});
			// The three arrays are index-aligned. Message i's code, language and text sit at
			// position i, so two messages give arrays of length two.
			String[] messageCodes = new String[messageList.size()];
			String[] messageLangs = new String[messageList.size()];
			String[] messageTexts = new String[messageList.size()];

			int count = 0;
			for (ProviderMessage message: messageList) {
				messageCodes[count] = message.getMessageCode();
				messageLangs[count] = message.getMessageLang();
				messageTexts[count] = message.getMessageText();
				count++;
			}
			teleMsgUpdateApiParameters.put("message-code", messageCodes);
			teleMsgUpdateApiParameters.put("lang-id", messageLangs);
			teleMsgUpdateApiParameters.put("message-text", messageTexts);
			logger.debug("Posting telephony-message-update for provider: " + providerId);
			// make API call
			Element response = m_globalSettings.telephonyAPISession.apiPost("telephony-message-update", teleMsgUpdateApiParameters);
			checkResponse(response);
		} catch (Exception exception) {
			logger.warn("Error updating Provider messages in DB", exception);
			throw exception;
		}
	}

	private static void updateProviderFieldsInDB(String providerId, List<AdaptorField> adaptorFields, AdaptorSettings adaptorSetting, boolean branded) throws Exception {
		try {
			// A null field list skips the remote call entirely.
			if (adaptorFields != null){
				Map<String, String[]> fieldUpdateApiParameters = new HashMap<String, String[]>();	
				fieldUpdateApiParameters.put("provider-id", new String[] {providerId});
				fieldUpdateApiParameters.put("adaptor-id", new String[] {adaptorSetting.getAdaptorID()});
				fieldUpdateApiParameters.put("shared-secret", new String[] {m_globalSettings.sharedSecret});
				// Branded providers send renamed copies of their fields. For example, field "pin"
				// of provider 42 is sent as "[42:pin]".
				if (branded) {
					fieldUpdateApiParameters.putAll(AdaptorFieldXML.getAsMultiValueMap(prefixProviderIdToField(adaptorFields, providerId)));
				} else {
					fieldUpdateApiParameters.putAll(AdaptorFieldXML.getAsMultiValueMap(adaptorFields));
				}
				// The disable-on-edit flag from the settings is sent with every field update.
				fieldUpdateApiParameters.put("disable-on-edit", new String[] {String.valueOf(adaptorSetting.isDisableOnEdit())});
				Element response = m_globalSettings.telephonyAPISession.apiPost("telephony-provider-fields-update", fieldUpdateApiParameters);
				checkResponse(response);
			}
		} catch (Exception ex) {
			logger.warn("Error updating Provider fields in DB", ex);
			throw ex;
		}
	}
	
	private static void updateProviderDialInStepsInDB(String providerId, List<DialInStep> dialInSteps, AdaptorSettings adaptorSetting) throws Exception {
		try {
			Map<String, String[]> dialInStepsApiParameters = new HashMap<String, String[]>();	
			dialInStepsApiParameters.put("provider-id", new String[] {providerId});
			dialInStepsApiParameters.put("shared-secret", new String[] {m_globalSettings.sharedSecret});
			dialInStepsApiParameters.put("adaptor-id", new String[] {adaptorSetting.getAdaptorID()});
			// The dial-in steps are converted into multi-valued request parameters by
			// DialInStepXML and sent along with the provider and adaptor IDs.
			dialInStepsApiParameters.putAll(DialInStepXML.getAsMultiValueMap(dialInSteps));
			Element response = m_globalSettings.telephonyAPISession.apiPost("telephony-provider-dial-in-info-udpate", dialInStepsApiParameters);
			checkResponse(response);
		} catch (Exception ex) {
			logger.warn("Error updating Provider dial-in-steps in DB", ex);
			throw ex;
		}
	}
	
	private static void updateProviderConfNumbersInDB(String providerId, List<ConferenceNumber> confNumbers, AdaptorSettings adaptorSetting) throws Exception{
		try {
			Map<String, String[]> confNumbersApiParameters = new HashMap<String, String[]>();	
			confNumbersApiParameters.put("provider-id", new String[] {providerId});
			confNumbersApiParameters.put("shared-secret", new String[] {m_globalSettings.sharedSecret});
			confNumbersApiParameters.put("adaptor-id", new String[] {adaptorSetting.getAdaptorID()});
			// The conference numbers are converted into multi-valued request parameters by
			// ConferenceNumberXML and sent along with the provider and adaptor IDs.
			confNumbersApiParameters.putAll(ConferenceNumberXML.getAsMultiValueMap(confNumbers));
			Element response = m_globalSettings.telephonyAPISession.apiPost("telephony-provider-conf-number-update", confNumbersApiParameters);
			checkResponse(response);
		} catch (Exception ex) {
			logger.warn("Error updating Provider conference numbers in DB", ex);
			throw ex;
		}
	}
	
	private static List<AdaptorField> prefixProviderIdToField(List<AdaptorField> origFieldList, String providerId){
		// Renames the copies made by the AdaptorField copy constructor rather than the list
		// entries passed in.
		List<AdaptorField> fieldList= new ArrayList<AdaptorField>();
		for(AdaptorField origField: origFieldList){
			AdaptorField clonedField = new AdaptorField(origField);
			clonedField.setName("["+providerId+":"+clonedField.getName()+"]");
			fieldList.add(clonedField);
		}
		return fieldList;
	}

	/**
	 * Destroys every loaded handler but does not clear the handler map afterwards.
	 */
	public static void destroyAdaptors() {
		for (AdaptorInstanceHandler adaptorInstanceHandler: m_adaptorInstanceHandlers.values()) {
			adaptorInstanceHandler.destroy();
		}
	}
}
