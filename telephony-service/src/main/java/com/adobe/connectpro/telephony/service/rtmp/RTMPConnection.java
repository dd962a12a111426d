/*
 * Bridges one RTMP client connection to the telephony layer. The constructor opens the connection
 * and registers the object as its status and remote-call sink. Incoming "action" calls are run
 * through TelephonyManager and answered with a status map, while telephonyCallback pushes calls
 * the other way. A close or failure is reported to the AdaptorInstanceHandler: as a failed session
 * while no conference id is set, and as a disconnect for that conference once setConferenceId has
 * run.
 */
package com.adobe.connectpro.telephony.service.rtmp;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.error.StatusException;
import com.adobe.connectpro.telephony.service.main.TelephonyManager;
import com.adobe.connectpro.telephony.service.util.TextUtil;
import com.lanvadex.fcs.client.SyncNetConnection;
import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RTMPConnection implements OnStatusHandler, OnRemoteCallHandler
{
	/**
	 * Receives the session-failure and disconnect notifications raised by action and onStatus.
	 */
	AdaptorInstanceHandler adaptorInstanceHandler;
	private Logger logger = Logger.getLogger(getClass().getName());
	private SyncNetConnection netConnection;

	public RTMPConnection(AdaptorInstanceHandler adaptorInstanceHandler, String url)
	{
		this.adaptorInstanceHandler = adaptorInstanceHandler;
		this.url = url;
		netConnection = new SyncNetConnection("service");
		// The sink is registered before connect so that onStatus can see the outcome of the
		// connect attempt.
		netConnection.registerSink(this);
		netConnection.connect(url, "telephony");
	}

	/**
	 * invocation on RPC.
	 */
	public Object action(Object parameters) throws Exception
	{
		// Every outcome returns a map with a "code" entry. It is "ok" unless the action set one,
		// "ext-error" with the adaptor error code as subcode, the StatusException's code and
		// subcode (plus "parameter" when one is named), or plain "error". A missing "action" makes
		// action.equals throw, which lands in the catch and yields "error".
		Map<String, Object> responseMap = null;
		Map<String, Object> rtmpParams = (Map<String, Object>)parameters;
		String action = (String)rtmpParams.get("action");
		try
		{
			logger.debug("Calling telephony action on request from MeetingApp. action: " + action + ", parameters: " + TextUtil.mapToString(rtmpParams));
			// "disconnect-rtmp" is handled here without TelephonyManager: the connection is closed
			// and an empty map comes back, which then gets code "ok".
			if (action.equals("disconnect-rtmp"))
			{
				responseMap = new HashMap<String, Object>();
				netConnection.close();
			}
			else
			{
				responseMap = TelephonyManager.executeTelephonyaction(this, adaptorInstanceHandler, action, rtmpParams);
			}
			if (!responseMap.containsKey("code"))
				responseMap.put("code", "ok");
		}
		catch (Throwable error)
		{
			// Only a failed session-initialising action is reported to the handler as a session
			// failure; failures of other actions just produce an error response.
			if ("init-conference-session".equals(action))
				adaptorInstanceHandler.conferenceSessionFailed(this);
			logger.warn("Error invoking telephony action on request from MeetingApp. action: " + action + ", error: ", error);
			// responseMap is non-null here only if the failure came after it was filled, for
			// example when adding "code" threw; its entries are kept and "code" is overwritten.
			if (responseMap == null)
				responseMap = new HashMap<String, Object>();
			if (error instanceof AdaptorException)
			{
				AdaptorException adaptorException = (AdaptorException)error;
				responseMap.put("code", "ext-error");
				responseMap.put("subcode", adaptorException.getErrorCode().toString());
			}
			else if (error instanceof StatusException)
			{
				StatusException statusException = (StatusException)error;
				responseMap.put("code", statusException.getCode());
				responseMap.put("subcode", statusException.getSubcode());
				if (statusException.getParameterName() != null)
					responseMap.put("parameter", statusException.getParameterName());
			}
			else
			{
				responseMap.put("code", "error");
			}
		}
		logger.debug("Returning telephony action response to MeetingApp. acrion: " + action + ", response: " + TextUtil.mapToString(responseMap));
		return responseMap;
	}

	public String getConferenceId()
	{
		return conferenceId;
	}

	public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException
	{
		// Calls to methods this object cannot resolve are logged and answered with null;
		// NoSuchMethodException is declared but not thrown here.
		logger.debug("Got unresolved method Call, Name: " + methodName + ", Args: " + args);
		return null;
	}

	/**
	 * onStatus-status handler for connection event.
	 * @param info
	 */
	public void onStatus(StatusInfo info)
	{
		logger.debug("Got OnStatus on RTMP Connection. url: " + url + ", Status Code: " + info.code);
		// A normal close and a failed connect take the same branch; any other status code is only
		// logged.
		if (info.code.equals("NetConnection.Connect.Closed") || info.code.equals("NetConnection.Connect.Failed"))
		{
			if (conferenceId == null)
				adaptorInstanceHandler.conferenceSessionFailed(this);
			else
				adaptorInstanceHandler.rtmpDisconnected(conferenceId, this);
		}
	}

	public void setConferenceId(String conferenceId)
	{
		this.conferenceId = conferenceId;
	}

	public Object telephonyCallback(String methodName, Map<String, Object> parameters, boolean blockForReturnVal)
	{
		logger.debug("Calling MeetingApp method. methodName: " + methodName + ", parameters: " + TextUtil.mapToString(parameters));
		// The method name travels inside the parameter map, so the caller's map is modified in
		// place and keeps this entry after the call.
		parameters.put("method-name", methodName);
		if (blockForReturnVal)
		{
			Object returnVal = null;
			try
			{
				// Blocks until the remote side answers; a RemoteException is logged and turns into
				// a null return.
				returnVal = netConnection.callWait("telephonyCallback", new Object[] { parameters });
			}
			catch (com.lanvadex.fcs.client.SyncNetConnection.RemoteException e)
			{
				logger.info("Error invoking MeetingApp method. methodName: " + methodName, e);
			}
			logger.debug("Got response from calling MeetingApp method. methodName: " + methodName + ", response: " + (returnVal instanceof Map ? TextUtil.mapToString((Map<String, Object>)returnVal) : String.valueOf(returnVal)));
			return returnVal;
		}
		else
		{
			// No result handler is passed, so nothing waits for an answer and null is returned at
			// once.
			netConnection.call("telephonyCallback", null, new Object[] { parameters });
			return null;
		}
	}

	/**
	 * Null until setConferenceId runs; onStatus uses that to choose between reporting a session
	 * failure and a disconnect.
	 */
	private String conferenceId = null;
	/**
	 * Used only for log output in onStatus.
	 */
	private String url;
	private boolean isDestroyed = false;
}
