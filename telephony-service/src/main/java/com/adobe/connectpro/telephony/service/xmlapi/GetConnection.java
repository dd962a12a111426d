package com.adobe.connectpro.telephony.service.xmlapi;

import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.util.TextUtil;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Implements the GetConnection API method. This method asks the adaptor instance named by the 
 * adaptor-id request parameter to create a connection from the request parameters.
 *
 */
public class GetConnection implements XMLAPI
{

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Implements the GetConnection API call. Uses the adaptor-id to find the appropriate telephony instance, and calls its
     * createConnection method. Returns XML with an Ok status.
     * 
     * @param requestParameters the XML parameters associated with the CGI request
     * @param global the global settings of the telephony service
     */
    public Element execute(Map<String, String[]> requestParameters, GlobalSettings global)
    {
        logger.info("Received request for new telephony service instance");

        // Create XML entities required for the response
        Element resultsElement = new Element("results");

        Element statusElement = new Element("status");
        resultsElement.addContent(statusElement);
        // The status is set to Ok before the adaptor is called and is never changed. If
        // createConnection throws, no response element is returned at all.
        statusElement.setAttribute("code", "Ok");

        // Parse request parameters
        String adaptorId = requestParameters.get("adaptor-id")[0];

        // Connect and return
        TelephonyManager.getAdaptorInstanceHandler(adaptorId).createConnection(TextUtil.singularizeMapString(requestParameters));
        // Nothing from createConnection is written into the response, so callers learn only that
        // the call returned.
        return resultsElement;
    }
}
