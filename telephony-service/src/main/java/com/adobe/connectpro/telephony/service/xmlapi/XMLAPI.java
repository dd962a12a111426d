package com.adobe.connectpro.telephony.service.xmlapi;

import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;

import java.util.Map;

import org.jdom.Element;

/**
 * These are the API methods implemented for the telephony service.
 *
 */
public interface XMLAPI 
{
    /**
     * Method executed every time a new XMLAPI method is called
     * @param requestParameters the XML parameters associated with the CGI request
     * @param global the global settings of the telephony service
     * @return XML response associated with the API
     * @throws StatusException
     */
	public abstract Element execute(Map <String, String[]> requestParameters, GlobalSettings global) throws StatusException ;
}
