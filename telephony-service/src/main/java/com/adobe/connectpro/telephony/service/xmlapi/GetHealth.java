package com.adobe.connectpro.telephony.service.xmlapi;

import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Implementation of the GetHealth API, which provides stats related to the health of
 * the telephony service.
 *
 */
public class GetHealth implements XMLAPI
{

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Implementation of the GetHealth API. Returns stats including telephony service health, memory usage, and
     * number of conferences hosted on this instance.
     *
     * @param requestParameters the XML parameters associated with the CGI request
     * @param global the global settings of the telephony service
     */
    public Element execute(Map<String, String[]> requestParameters, GlobalSettings global)
    {
        // Log for debugging
        logger.debug("Received request for health information.");

        // Create XML entities required for the response
        Element resultsElement = new Element("results");

        Element statusElement = new Element("status");
        resultsElement.addContent(statusElement);
        // This top-level code is always Ok; nothing below changes it.
        statusElement.setAttribute("code", "Ok");

        Element dataElement = new Element("server-health");
        resultsElement.addContent(dataElement);

        // This inner status carries the service state and is separate from the top-level status
        // element and its code attribute.
        Element stateElement = new Element("status");
        dataElement.addContent(stateElement);

        // Get status of the telephony service, and return value
        switch (TelephonyManager.getServiceState())
        {
            // Only these two states produce text. Any other state leaves the inner status element
            // empty.
            case kStateNormal:
            {
                stateElement.addContent("normal");
                break;
            }

            case kStateMaintenance:
            {
                stateElement.addContent("maintenance");
                break;
            }
        }

        // Get memory usage stats and return value
        Element memoryUsageElement = new Element("memory-usage");
        dataElement.addContent(memoryUsageElement);
        // totalMemory is the heap the JVM has currently reserved, not the amount in use, and is
        // reported in kilobytes. For example, 268435456 bytes reads 262144.
        memoryUsageElement.addContent(String.valueOf(Runtime.getRuntime().totalMemory() / 1024));

        // Get conference count and return value
        Element conferenceCountElement = new Element("conference-count");
        dataElement.addContent(conferenceCountElement);
        conferenceCountElement.addContent(String.valueOf(TelephonyManager.getConferenceCount()));

        return resultsElement;
    }
}
