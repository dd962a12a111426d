/*
 * Audience capability that holds only the id and enabled flag read by Capability.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import org.jdom.Element;

public class AudienceCapability extends Capability {
	
	public AudienceCapability(Element element)
		throws Exception{
		super(element);
	}

}
