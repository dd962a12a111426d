/*
 * Capability for removing a selected user with hang-up, holding only the id and enabled flag.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import org.jdom.Element;

public class RemoveUserEnableHangUpCapability extends Capability {
	public RemoveUserEnableHangUpCapability(Element element) throws Exception {
		super(element);
	}
}
