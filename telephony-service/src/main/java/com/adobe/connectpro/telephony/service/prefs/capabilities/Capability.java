/*
 * Base capability that reads the id and enabled attributes from a capability element. Subclasses
 * call this constructor and then parse their own children. getChildrenCapabilites returns null
 * unless overridden, as the dial-out-by-role type does.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import java.util.Map;

import org.jdom.Element;

public class Capability  {
	
	private String id;
	private boolean enabled;
	
	public Capability(Element element) throws Exception {
			id = element.getAttributeValue(AdaptorCapabilities.ID);
			// parseBoolean enables only for "true" ignoring case, so a missing attribute means
			// disabled.
			enabled = Boolean.parseBoolean(element.getAttributeValue(AdaptorCapabilities.ENABLED));
	}
	
	public Map<String, Object> getChildrenCapabilites(){
		return null;
	}

	public String getID(){
		return id;
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	
	@Override
	public  String toString(){
		return this.getID() + " = " + this.isEnabled();
	}

}
