/*
 * Auto-stop capability that holds only the id and enabled flag from Capability.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import org.jdom.Element;

public class AutoStopCapability extends Capability {
	
	public AutoStopCapability(Element element) throws Exception{
		super(element);
	}

}
