/*
 * Front controller for the XML API. Each GET or POST is checked in a fixed order: service
 * readiness, presence of "action", shared secret, known action, maintenance mode. The first
 * failing check produces a blank error response; otherwise the API registered for the action runs.
 * Either way the resulting JDOM element is serialized as XML to the response. The action table is
 * static and filled once at class load, so one API object serves every request.
 */
package com.adobe.connectpro.telephony.service.servlet;

import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.util.XMLAPIUtil;
import com.adobe.connectpro.telephony.service.xmlapi.AddPendingDownload;
import com.adobe.connectpro.telephony.service.xmlapi.GetConnection;
import com.adobe.connectpro.telephony.service.xmlapi.GetHealth;
import com.adobe.connectpro.telephony.service.xmlapi.SetServiceStatus;
import com.adobe.connectpro.telephony.service.xmlapi.ValidateTelephonyProfile;
import com.adobe.connectpro.telephony.service.xmlapi.XMLAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * APIServlet : acts as front end controller for all XML API calls
 */
public class XMLApiServlet extends HttpServlet
{
	/**
	 * Maps the "action" request parameter to its handler; an action missing from this table is
	 * answered with invalid/format/action.
	 */
	private static Map<String, XMLAPI> actionMap = new HashMap<String, XMLAPI>();
	static
	{
		actionMap.put("get-connection", new GetConnection());
		actionMap.put("set-service-state", new SetServiceStatus());
		actionMap.put("get-health", new GetHealth());
		actionMap.put("validate-profile", new ValidateTelephonyProfile());
		actionMap.put("add-pending-audio-download", new AddPendingDownload());
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		// GET and POST are handled identically.
		doPost(request, response);
	}

	/**
	 * doPost method
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession httpSession = request.getSession();
		String sessionId = httpSession.getId();
		// Relies on a GlobalSettings object stored under "global" in the servlet context; its
		// readiness flag and shared secret drive the checks below.
		GlobalSettings global = (GlobalSettings)httpSession.getServletContext().getAttribute("global");

		// get the parameters and pass them to the API for execution
		Element resultsElement;
		// The request's parameter map is copied because the servlet API returns it unmodifiable,
		// and "action" and "shared-secret" are removed below so the API sees only its own
		// parameters.
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		parameters.putAll(request.getParameterMap());
		if (logger.isDebugEnabled())
			logRequestParams(parameters, sessionId);
		String[] actions = parameters.remove("action");
		String[] sharedSecret = parameters.remove("shared-secret");
		// Only the first value of a repeated "action" parameter counts; a missing action looks up
		// "" and yields null.
		XMLAPI actionApi = actionMap.get(actions != null ? actions[0] : "");

		if (!global.isServiceReady)
		{
			logger.info("Telephony Service is not yet ready, rejecting API call");
			resultsElement = XMLAPIUtil.createBlankResponse("no-access", "not-ready");
		}
		else if (actions == null)
		{
			logger.info("Missing parameter: action");
			resultsElement = XMLAPIUtil.createBlankResponse("invalid", "missing", "action");
		}
		else if (sharedSecret == null && !"adaptor-callback".equals(actions[0]))
		{
			logger.info("Missing parameter: shared-secret");
			resultsElement = XMLAPIUtil.createBlankResponse("no-access", "denied");
		}
		else if (sharedSecret != null && !sharedSecret[0].equals(global.sharedSecret))
		{
			logger.info("wrong parameter: shared-secret");
			resultsElement = XMLAPIUtil.createBlankResponse("no-access", "denied");
		}
		else if (actionApi == null)
		{
			logger.info("Unknown action: " + actions[0]);
			resultsElement = XMLAPIUtil.createBlankResponse("invalid", "format", "action");
		}
		else
		{
			try
			{
				Boolean bExecuteAPI = true;
				//If the service is in Maintenance mode only some API has to be allowed ex: set-service-state and get-health
				if (TelephonyManager.getServiceState() == TelephonyManager.TState.kStateMaintenance)
				{
					bExecuteAPI = false;
					if ((actionApi instanceof SetServiceStatus) || (actionApi instanceof GetHealth))
						bExecuteAPI = true;
				}
					
				if(bExecuteAPI)
					resultsElement = actionApi.execute(parameters, global);
				else
				{
					logger.info("rejecting connection : maintenance mode");
					resultsElement = XMLAPIUtil.createBlankResponse("no-access", "maintenace-mode");
				}
			}
			catch (StatusException statusException)
			{
				logger.info("API call " + actions[0] + " failed, error: ", statusException);
				// A StatusException from the API becomes a blank response carrying its code,
				// subcode and parameter name; other exceptions are not caught here.
				resultsElement = XMLAPIUtil.createBlankResponse(statusException.getCode(), statusException.getSubcode(), statusException.getParameterName());
			}
		}
		try
		{
			// send XML response to client
			response.setContentType("application/xml");
			response.setHeader("Expires", "now"); // don't cache me
			XMLOutputter responseXMLOutputter = new XMLOutputter();
			// Written straight to the servlet output stream; an IOException is only logged, so the
			// client may receive a partial body.
			responseXMLOutputter.output(resultsElement, response.getOutputStream());
			if (logger.isDebugEnabled())
				logger.debug("Response XML: " + responseXMLOutputter.outputString(resultsElement));
		}
		catch (IOException e)
		{
			logger.fatal("Exception while sending response", e);
		}
	}

	/**
	 * logRequestParams
	 * @param parameters
	 * @param sessionId
	 */
	public void logRequestParams(Map<String, String[]> parameters, String sessionId)
	{
		// iterate over set elements (map entries) and get key and value
		Set<Map.Entry<String, String[]>> parameterSet = parameters.entrySet();
		// Builds one log line per parameter as "key = {v1,v2} ". For example, shared-secret=abc
		// and action=get-health give "shared-secret = {***} " and "action = {get-health} ".
		// Entries with a null key are skipped, and a null value array prints "{}".
		Iterator<Map.Entry<String, String[]>> parameterIterator = parameterSet.iterator();
		String parametersLogMessage = "Key = {Values}:";
		while (parameterIterator.hasNext())
		{
			Map.Entry<String, String[]> parameterEntry = parameterIterator.next();

			String parameterKey = parameterEntry.getKey();
			String logValue;
			if (parameterKey == null)
			{
				// an empty key.. can handle/warn here
			}
			else
			{
				parametersLogMessage +=
						System.getProperty("line.separator") + // new line
								parameterKey + " = " +
								"{";

				String[] parameterValues = parameterEntry.getValue();
				if (parameterValues != null)
				{
					boolean first = true;
					for (String parameterValue : parameterValues)
					{
						logValue = parameterValue;
						// do not log shared-secret
						if (parameterKey.equals("shared-secret"))
							logValue = "***";

						if (first)
						{
							parametersLogMessage += logValue;
						}
						else
						{
							parametersLogMessage += "," + logValue;
						}
						first = false;
					}
				}

				parametersLogMessage += "} ";
			}
		}
		logger.debug("Request Parameters:" +
				System.getProperty("line.separator") + // new line
				parametersLogMessage);
	}

	/**
	 * Instance logger named after the runtime class.
	 */
	private Logger logger = Logger.getLogger(getClass().getName());
}
