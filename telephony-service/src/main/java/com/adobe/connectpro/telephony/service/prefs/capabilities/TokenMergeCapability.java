/*
 * Token-merge capability that holds only the id and enabled flag from Capability.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import org.jdom.Element;

public class TokenMergeCapability extends Capability {
	
	public TokenMergeCapability(Element element) throws Exception {
		super(element);
	}

}
