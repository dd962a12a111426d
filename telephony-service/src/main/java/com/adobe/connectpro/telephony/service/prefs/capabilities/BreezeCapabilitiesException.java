/*
 * Checked exception that parse throws when mutually exclusive capabilities are enabled together.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

public class BreezeCapabilitiesException extends Exception{
    public BreezeCapabilitiesException(String msg) {
        super(msg);
	}
}
