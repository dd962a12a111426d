package com.adobe.connectpro.telephony.service.prefs.capabilities;

import org.jdom.Element;

/**
 * Dial-out-by-user capability. It may not be enabled together with dial-out.
 */
public class BreezeDialoutByUserCapability extends Capability {
	
	public BreezeDialoutByUserCapability(Element element) throws Exception {
		super(element);
	}
}
