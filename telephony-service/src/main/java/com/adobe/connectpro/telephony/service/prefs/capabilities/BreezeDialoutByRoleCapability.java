/*
 * Reads each child element of a dial-out capability as a role name mapped to that child's enabled
 * attribute. Both getters return the same map, and getDialoutCapability answers per role.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class BreezeDialoutByRoleCapability extends Capability {

	private Map<String, Object> m_dialoutCapabilities = null;
	
	public BreezeDialoutByRoleCapability(Element element)
		throws Exception{
		super(element);
		m_dialoutCapabilities = new HashMap<String, Object>();
		for (Object childElement : element.getChildren()) {
			Element elem = (Element)childElement;
			// Boolean.valueOf is true only for "true" ignoring case, so a missing or other value
			// stores false. A repeated role name keeps the last value.
			m_dialoutCapabilities.put(elem.getName(), Boolean.valueOf(elem.getAttributeValue(AdaptorCapabilities.ENABLED)));
		}
	}

	@Override
	public Map<String, Object> getChildrenCapabilites() {
		return m_dialoutCapabilities;
	}

	public Map<String, Object> getDialoutCapabilities() {
		return m_dialoutCapabilities;
	}

	/**
	 * A role with no child element returns false, the same answer as an explicitly disabled role.
	 */
	public boolean getDialoutCapability(String role) {
		Boolean enabled = (Boolean) m_dialoutCapabilities.get(role);
		return enabled == null ? false : enabled.booleanValue();
	}

	
}
