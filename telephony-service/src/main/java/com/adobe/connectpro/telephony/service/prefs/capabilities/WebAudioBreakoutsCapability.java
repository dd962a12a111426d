/*
 * Web-audio-breakouts capability that holds only the id and enabled flag from Capability.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import org.jdom.Element;

public class WebAudioBreakoutsCapability extends Capability {

    public WebAudioBreakoutsCapability(Element element) throws Exception {
        super(element);
    }
}
