package com.adobe.connectpro.telephony.service.xmlapi;

import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.util.TextUtil;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class implements the XMLAPI for the validate telephony profile API call.
 *
 */
public class ValidateTelephonyProfile implements XMLAPI {

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Implements the validate-profile request. This invokes TelephonyManager#executeTelephonyaction 
     * with the validate-profile action and returns its response.
     *
     * @param requestParameters the XML parameters associated with the CGI request
     * @param global the global settings of the telephony service
     * @throws StatusException
     */
    public Element execute(Map<String, String[]> requestParameters, GlobalSettings global) throws StatusException {
        logger.info("Received request for new telephony profile validation");

        //Invoke command to execute validate profile function
        Element resultsElement = TelephonyManager.executeTelephonyaction("validate-profile", TextUtil.singularizeMapString(requestParameters));
        logger.debug("Returning response XML: " + new XMLOutputter(Format.getCompactFormat()).outputString(resultsElement));
        return resultsElement;
    }
}
