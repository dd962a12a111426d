/*
 * Parses a capabilities XML document into two lists of Capability objects: one from the children
 * of a bridge-capabilities group and one from the children of a breeze-capabilities group. Both
 * constructors lead to parse(ByteArrayInputStream), which builds a JDOM tree and hands each
 * capability element to makeCapability, which picks a subclass by its id attribute. parse then
 * rejects the breeze list if it has dial-out-by-user and dial-out-by-role both enabled, or
 * breakout-room and web-audio-breakouts both enabled. Any failure in that method is logged and
 * rethrown as InitException, so a constructed instance has passed those checks. Static arrays
 * define which ids count as valid and which count as v2.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.util.SAXParserFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AdaptorCapabilities{

    public static final String ID="id";
    public static final String CAPID="telephony-capability-id";
    public static final String ENABLED="enabled";
    public static final String BREAKOUTROOMS="breakoutrooms";
    public static final String BREAKOUTROOM="breakoutroom";
    public static final String CONFERENCEID="conferenceid";
    public static final String DISPLAYNAME="displayname";
    /*All cap ids */
    public static final String BREAKOUTCAP_ID = "breakout-room";
    public static final String WEB_AUDIO_BREAKOUT_CAP_ID = "web-audio-breakouts";
    public static final String MUTEALLCAP_ID = "mute-all";
    public static final String VIDEOENDPOINTCAP_ID = "video-end-point";
    public static final String CONFERENCEOPTIONCAP_ID = "conference-options";
    public static final String DIALOUT_BY_ROLE_CAP_ID = "dial-out";
    public static final String NUMBER_MASK_CAP_ID = "number-mask";
    public static final String DIALOUT_BY_USER_CAP_ID = "dial-out-by-user";
    public static final String HANGUP_ID = "hang-up";
    public static final String REMOVE_USER_ENABLE_HANGUP_ID = "remove-selected-user-enable-hangup";
	public static final String AUTO_START_ID = "auto-start-conference";
	public static final String AUTO_STOP_ID = "auto-stop-conference";
	public static final String CALL_SELECTED_ID = "call-selected-user";
	public static final String MULTIPLE_DIALIN_NOS = "multiple-dialin-numbers";
	public static final String AUDIENCE_ID = "audience";
	public static final String TOKEN_MERGE_ID = "token-merge";
//adaptor v2 capabilities 
    	public static final String OPTION = "option";
	public static final String MAIN_AUDIO_ROOM="main-room";
	public static final String ADAPTOR_VERSION="adaptor-version";
	public static final String ADAPTOR_V2_CAPS="adaptor-v2-capabilities";
	public static final String ADAPTOR_V1="adaptor-version-1";
	public static final String ADAPTOR_V2="adaptor-version-2";
        public static final String NUMBER_HINT_FORMAT = "telephone-number-hint-format";
        public static final String VALUE = "value";
  /**
   * isV2Capability checks membership in this array ignoring case. getV2CapIds hands out this same
   * array, so writing into the returned array changes later isV2Capability answers.
   */
  private static final String[] m_v2capIds = new String[]{BREAKOUTCAP_ID, WEB_AUDIO_BREAKOUT_CAP_ID, CONFERENCEOPTIONCAP_ID, MUTEALLCAP_ID ,VIDEOENDPOINTCAP_ID, AUTO_START_ID, AUTO_STOP_ID, MULTIPLE_DIALIN_NOS, DIALOUT_BY_USER_CAP_ID, TOKEN_MERGE_ID};	

  //List of all valid capability ids.
  
  private static final String[] validCapIds = new String[]{DIALOUT_BY_ROLE_CAP_ID, DIALOUT_BY_USER_CAP_ID, HANGUP_ID, REMOVE_USER_ENABLE_HANGUP_ID, BREAKOUTCAP_ID, WEB_AUDIO_BREAKOUT_CAP_ID, CONFERENCEOPTIONCAP_ID, MUTEALLCAP_ID ,VIDEOENDPOINTCAP_ID, AUTO_START_ID, AUTO_STOP_ID, CALL_SELECTED_ID, MULTIPLE_DIALIN_NOS, AUDIENCE_ID, TOKEN_MERGE_ID};	
  /**
   * Filled by parse in document order, so repeated ids from the XML are kept as separate entries.
   * setBreezeCapability later replaces entries by id.
   */
  private List<Capability> m_breezeCapabilities = new ArrayList<Capability>();
  /**
   * Filled the same way as the breeze list, from the bridge-capabilities group. Only this list is
   * rendered by toString.
   */
  private List<Capability> m_bridgeCapabilities = new ArrayList<Capability>();
  private Document m_doc;
  private Element m_root;
  private Logger logger = Logger.getLogger(this.getClass().getName());
  
  /**
   * Set only by the String constructor, and stays null when the instance is built from a stream.
   */
  private String m_xmlString;

	/**
	 * A null string fails with NullPointerException in parse() before the try block, so it is not
	 * wrapped in InitException.
	 */
	public AdaptorCapabilities(String xmlString) throws Exception{
	  m_xmlString = xmlString;
	  parse();
	}

	/**
	 * Parses the stream directly and leaves m_xmlString null.
	 */
	public AdaptorCapabilities(ByteArrayInputStream bais) throws
			InitException{
			parse(bais);
  }
  
  
  /**
   * Returns the live list rather than a copy, so caller changes are seen by getBreezeCapability
   * and the setters.
   */
  public List<Capability> getBreezeCapabilites(){
	  return m_breezeCapabilities;
  }
  
   /**
    * Linear scan that matches ids ignoring case and returns the first match, or null when none
    * matches.
    */
   public Capability getBreezeCapability(String id){
	   for(int i = 0; i < m_breezeCapabilities.size(); i++){
		 Capability cap = m_breezeCapabilities.get(i);
		 if (cap.getID().equalsIgnoreCase(id)) return cap;		 
	   }
	   return null;
   }
  
  public List<Capability> getBridgeCapabilites(){
	  return m_bridgeCapabilities;
  }
  
   /**
    * Same first-match, case-insensitive scan as getBreezeCapability, over the bridge list.
    */
   public Capability getBridgeCapability(String id){
	   for(int i = 0; i < m_bridgeCapabilities.size(); i++){
		 Capability cap = m_bridgeCapabilities.get(i);
		 if (cap.getID().equalsIgnoreCase(id)) return cap;		 
	   }
	   return null;
   }
  
  public Capability getNext(){
    return null;
  }
  
  public static String[] getV2CapIds(){
	  return m_v2capIds;
  }
  
  /**
   * Case-insensitive membership test: "MUTE-ALL" gives true, while "hang-up" gives false because
   * it is valid but not in the v2 array.
   */
  public static boolean isV2Capability(String id){
	for(int i=0;i<m_v2capIds.length;i++){
		if(m_v2capIds[i].equalsIgnoreCase(id))
			return true;
	}
  	return false;
  }

  /**
   * Case-insensitive test against validCapIds. number-mask and telephone-number-hint-format are
   * not listed, so they give false even though makeCapability builds dedicated types for them.
   */
  public static boolean isValidCapability(String id){
	for(int i=0;i<validCapIds.length;i++){
		if(validCapIds[i].equalsIgnoreCase(id))
			return true;
	}
  	return false;
  }

/**
 * Unlike the lookups, ids are compared case-sensitively here, so "Mute-All" falls through to a
 * plain Capability. Any unrecognised id also yields a plain Capability, so this method does not
 * return null. A missing id attribute makes getAttribute return null, and the getValue call then
 * throws.
 */
public Capability makeCapability(Element element) throws Exception {
	String id = element.getAttribute(ID).getValue();
	
	if(BREAKOUTCAP_ID.equals(id)){
		return new BreakoutCapability(element);
	}else if (WEB_AUDIO_BREAKOUT_CAP_ID.equals(id)){
        return new WebAudioBreakoutsCapability(element);    
    } else if(MUTEALLCAP_ID.equals(id)){
        return new MuteAllCapability(element); 
 	}else if(CONFERENCEOPTIONCAP_ID.equals(id)){
        return new AnnouncementOptionsCapability(element); 
    }else if(NUMBER_MASK_CAP_ID.equals(id)){
        return new BreezeNumberMaskCapability(element); 
     }else if(DIALOUT_BY_ROLE_CAP_ID.equals(id)){
 		return new BreezeDialoutByRoleCapability(element);    
 	}else if(DIALOUT_BY_USER_CAP_ID.equals(id)){
 		return new BreezeDialoutByUserCapability(element);    
 	}else if(HANGUP_ID.equals(id)){
 		return new HangUpCapability(element);    
 	}else if(REMOVE_USER_ENABLE_HANGUP_ID.equals(id)){
 		return new RemoveUserEnableHangUpCapability(element);    
 	}else if(VIDEOENDPOINTCAP_ID.equals(id)){
        return new VideoEndPointCapability(element);  
 	}else if(AUTO_START_ID.equals(id)){
        return new AutoStartCapability(element);   
 	}else if(AUTO_STOP_ID.equals(id)){
        return new AutoStopCapability(element);   
 	}else if(MULTIPLE_DIALIN_NOS.equals(id)){
        return new MultipleDialinNumbersCapability(element);   
        	}else if(AUDIENCE_ID.equals(id)){
        return new AudienceCapability(element);   
 	}else if(TOKEN_MERGE_ID.equals(id)){
        return new TokenMergeCapability(element);   
	} else if (NUMBER_HINT_FORMAT.equals(id)){
            return new NumberHintFormatCapability(element);
   } else return new Capability(element); 
}

/**
 * Replaces, in place, the first entry whose id matches ignoring case, keeping its position;
 * otherwise it appends. For example, with [hang-up, mute-all], setting MUTE-ALL overwrites index
 * 1. The exclusivity checks in parse are not re-run.
 */
public void setBreezeCapability(Capability capability) {
	String id = capability.getID();
	
	for(int i = 0; i < m_breezeCapabilities.size(); i++){
		 Capability cap = m_breezeCapabilities.get(i);
		 if (cap.getID().equalsIgnoreCase(id)) {
			 m_breezeCapabilities.set(i,capability);
			 return;
		 }		 
	}
	m_breezeCapabilities.add(capability);
	
}

/**
 * Same replace-or-append rule as setBreezeCapability, applied to the bridge list.
 */
public void setBridgeCapability(Capability capability) {
	String id = capability.getID();
	
	for(int i = 0; i < m_bridgeCapabilities.size(); i++){
		 Capability cap = m_bridgeCapabilities.get(i);
		 if (cap.getID().equalsIgnoreCase(id)) {
			 m_bridgeCapabilities.set(i,capability);
			 return;
		 }		 
	}
	m_bridgeCapabilities.add(capability);
}

/**
 * Joins only the bridge capabilities, each followed by "|", for example "hang-up = true|mute-all =
 * false|". An empty bridge list gives "".
 */
@Override
public String toString() {
	String retval = "";
	for(Iterator<Capability> iter = this.getBridgeCapabilites().iterator(); iter.hasNext();){
		Capability cap = iter.next();
		retval = retval + cap + "|";
	}
	return retval;
}

private void parse() throws Exception {
		// getBytes uses the platform default charset, so non-ASCII text depends on that setting.
		ByteArrayInputStream bais = new ByteArrayInputStream(m_xmlString.getBytes());
		parse(bais);
}

private void parse(ByteArrayInputStream bais) throws InitException  {
	try {
			SAXBuilder builder = SAXParserFactory.getSAXBuilder(false);
			m_doc = builder.build(bais);
			m_root = m_doc.getRootElement();
			// Each direct child of the root is treated as a group, and only its children named
			// capability are read. Groups with other names still go through makeCapability, which
			// can throw, but their results are dropped.
			for (Object elementChild : m_root.getChildren()) {
				Element capabilityTypeElement = (Element) elementChild;
				for (Object capabilityTypeElementChild : capabilityTypeElement.getChildren("capability")) {
					Element capabilityElement = (Element) capabilityTypeElementChild;
					Capability capability = this.makeCapability(capabilityElement);
					if (capability != null) {
						// Group names are matched ignoring case, so BRIDGE-CAPABILITIES is
						// accepted as well.
						if (capabilityTypeElement.getName().equalsIgnoreCase("bridge-capabilities")) {
							m_bridgeCapabilities.add(capability);
						} else if (capabilityTypeElement.getName().equalsIgnoreCase("breeze-capabilities")) {
							m_breezeCapabilities.add(capability);
						}
					}
				}

			}
			// Runs only after both lists are complete, because the conflicts span separate
			// capability elements.
			boolean dialOutByUserEnabled = false;
			boolean dialOutByRoleEnabled = false;
			boolean breakoutsEnabled = false;
			boolean wabBreakoutsEnabled = false;
			
			// Only the breeze list is checked; the same pairs enabled in the bridge list pass.
			for (Capability capability : m_breezeCapabilities) {
			    if (capability instanceof BreezeDialoutByUserCapability && capability.isEnabled()) {
			        dialOutByUserEnabled = true;
			    } else if (capability instanceof BreezeDialoutByRoleCapability && capability.isEnabled()) {
			        dialOutByRoleEnabled = true;
			    } else if (capability instanceof BreakoutCapability && capability.isEnabled()) {
			        breakoutsEnabled = true;
			    } else if (capability instanceof WebAudioBreakoutsCapability && capability.isEnabled()) {
			        wabBreakoutsEnabled = true;
			    }
            } 
            
	        // The exception thrown here is caught below and rewrapped, so callers only ever see
	        // InitException.
	        if (dialOutByUserEnabled && dialOutByRoleEnabled) {
	            throw new BreezeCapabilitiesException("Dialout By User capability cannot coexist with Dialout by role capabilty");
	        }
	        
            if (breakoutsEnabled && wabBreakoutsEnabled) {
                throw new BreezeCapabilitiesException("breakout-room capability cannot coexist with web-audio-breakouts capabilty");
            }
            

		} catch (Exception exception) {
			// Catches everything, including JDOM build errors and subclass
			// IllegalArgumentExceptions. The lists may already be partly filled, but the
			// constructor throws, so no instance reaches the caller.
			logger.fatal("Parsing error: " + exception.toString(), exception);
			throw new InitException("Telephony capabilities parsing error",
					exception, "error-config-element-parsing");
		} 
	}

}
