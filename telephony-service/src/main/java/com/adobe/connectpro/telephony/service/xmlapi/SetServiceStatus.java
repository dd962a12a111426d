package com.adobe.connectpro.telephony.service.xmlapi;

import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * This class implements the given API method and sets the status of the telephony service.
 * 
 * The possible values for new status of the telephony service are:
 * 1. normal
 * 2. maintenance
 *
 */
public class SetServiceStatus implements XMLAPI
{

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * This implementation executes the setServiceStatus method which sets the status of the telephony service.
     * The new state can be:
     * 1. normal
     * 2. maintenance
     * 
     * @param requestParameters the XML parameters associated with the CGI request
     * @param global the global settings of the telephony service
     */
    public Element execute(Map<String, String[]> requestParameters, GlobalSettings global)
    {
        // Log for debugging
        logger.info("Received request for change of telephony service status");

        // Create XML entities required for the response
        Element resultsElement = new Element("results");

        Element statusElement = new Element("status");
        resultsElement.addContent(statusElement);
        statusElement.setAttribute("code", "Ok");

        // Parse request parameters; a missing status is an unknown one
        String serviceStatus = requestParameters.containsKey("status") ? requestParameters.get("status")[0] : "";

        // Update the service status
        if (serviceStatus.equalsIgnoreCase("normal"))
        {
            logger.info("changing status of the telephony service to normal");
            TelephonyManager.setServiceState(TelephonyManager.TState.kStateNormal);
        }
        else if (serviceStatus.equalsIgnoreCase("maintenance"))
        {
            logger.info("changing status of the telephony service to maintenance");
            TelephonyManager.setServiceState(TelephonyManager.TState.kStateMaintenance);
        }
        else
        {
            logger.info("unknown status code received : " + serviceStatus);

            // Set error code to indicate failure
            statusElement.setAttribute("code", "error");
            return resultsElement;
        }

        return resultsElement;
    }
}
