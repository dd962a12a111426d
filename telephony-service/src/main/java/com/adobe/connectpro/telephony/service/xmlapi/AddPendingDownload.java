package com.adobe.connectpro.telephony.service.xmlapi;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.util.TextUtil;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.owasp.esapi.ESAPI;

/**
 * This class defines the handler for telephony service API method add-pending-download
 *
 */
public class AddPendingDownload implements XMLAPI
{

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * This is the implementation of the add-pending-download API method. This method takes an 
     * adaptor-id, sco-id, download-urls and headers, validates the download URLs and hands the 
     * valid ones to the adaptor instance as pending audio downloads.
     *  
     * @param requestParameters the XML parameters associated with the CGI request
     * @param global the global settings of the telephony service
     * @return XML response associated with the API
     * @throws StatusException if the sco-id is invalid or the adaptor reports an error
     */
    public Element execute(Map<String, String[]> requestParameters, GlobalSettings global) throws StatusException
    {
        logger.info("Received request for adding an audio download");

        // Create XML entities required for the response
        Element resultsElement = new Element("results");

        Element statusElement = new Element("status");
        resultsElement.addContent(statusElement);
        // Status starts as Ok and is never changed afterwards; every failure path below throws
        // instead, so a returned element always reports Ok.
        statusElement.setAttribute("code", "Ok");

        try
        {
            // Parse request parameters
            String adaptorId = requestParameters.get("adaptor-id")[0];
            String scoId = requestParameters.get("sco-id")[0];

            // Any sco-id that does not yield a positive number is rejected before a URL is looked
            // at. This includes one that parseLong maps to its -1 default.
            if (TextUtil.parseLong(scoId, -1) <= 0)
            {
                logger.warn("Invalid SCO format: " + scoId);
                throw new StatusException("invalid", "format", "sco-id");
            }

            String[] downloadURLs = requestParameters.get("download-urls");
            String[] headers = requestParameters.get("headers");

             ArrayList<String> validDownloadURLList = new ArrayList<String>();
             // URLs that fail validation are logged and dropped rather than failing the request.
             // If none pass, the adaptor still receives an empty array and the response still says
             // Ok.
             for (String url: downloadURLs)
             {
                 try
                 {
                     // The maximum length is the URL's own length, so only the HTTPURL rule
                     // decides; false means a null URL is not accepted.
                     if(!ESAPI.validator().isValidInput("URLContext",url , "HTTPURL", url.length() , false))
                     {
                         logger.warn("adaptorId:" + adaptorId + "scoId  Calling addPendingAudioDownload with invalid filename=" + url);
                     }
                     else
                     {
                         validDownloadURLList.add(url);
                     }
                 }
                 catch(Exception e)
                 {
                     // An exception from the validator is treated like a failed match: the URL is
                     // skipped and the loop goes on with the next one.
                     logger.warn("adaptorId: " + adaptorId + "scoId: " + scoId + " Calling addPendingAudioDownload with invalid filename=" + url);
                 }
             }
             String[] validDownloadURLs = validDownloadURLList.toArray(new String[validDownloadURLList.size()]);
            // Hand the valid downloads to the adaptor instance
            TelephonyManager.getAdaptorInstanceHandler(adaptorId).addPendingAudioDownload(scoId, validDownloadURLs, headers);

            // Dump the XML response for debugging purposes
            logger.debug("Returning response XML: " + new XMLOutputter(Format.getCompactFormat()).outputString(resultsElement));

            return resultsElement;
        }
        catch (AdaptorException adaptorException)
        {
            // An adaptor failure becomes an ext-error status carrying the adaptor's error code,
            // and the Ok element built above is never returned.
            throw new StatusException("ext-error", adaptorException.getErrorCode().toString(), null);
        }
    }

}
