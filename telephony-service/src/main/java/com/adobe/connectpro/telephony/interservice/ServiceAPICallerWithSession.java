package com.adobe.connectpro.telephony.interservice;

import com.adobe.connectpro.telephony.service.global.Constants;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Holds a session cookie captured from a successful login response and sends it with every later
 * call.
 */
public class ServiceAPICallerWithSession extends ServiceAPICallerBasic {
	private String breezeSessionCookie;

	public ServiceAPICallerWithSession(ServerInfo serverInfo) {
		super(serverInfo);
	}

	public String getBreezeSessionCookie() {
		return breezeSessionCookie;
	}

	public void login(String login, String password) throws Exception {
		Map<String, String[]> loginParameters = new HashMap<String, String[]>();
		loginParameters.put("login", new String[]{login});
		loginParameters.put("password", new String[]{password});
		// The cookie is stored by doResponseProcessing only while none is held, so logging in
		// again does not replace it.
		apiPost("login", loginParameters);
	} 
	
	public void logout() {
		try {
			apiPost("logout", null);
		} catch (APIException e) {
			logger.warn("Exception while logging out", e);
		}
		// Runs even when the logout call fails, because that exception is logged and not rethrown.
		// With no cookie held, later calls are refused until a new login stores one.
		breezeSessionCookie = null;
	}
	
	/**
	 * Override addRequestDetails to add the bsession details
	 */
	protected void addRequestDetails(String action, Map<String, String[]> requestParameters
		, Element actionsElement, HttpURLConnection apiURLConnection) throws ProtocolException {
			
			super.addRequestDetails(action, requestParameters, actionsElement, apiURLConnection);
			// Set after super, so it replaces any Cookie taken from the "breeze-session-cookie"
			// parameter.
			if (breezeSessionCookie != null) {
				apiURLConnection.setRequestProperty("Cookie", Constants.BREEZE_COOKIE_NAME + "=" + breezeSessionCookie);
			}			
	}

	/**
	 * After a successful login (i.e. breeze session cookie is null and login is ok) read the session key
	 */
	protected void doResponseProcessing(Element responseElement, HttpURLConnection apiURLConnection) {
		super.doResponseProcessing(responseElement, apiURLConnection);
	
		if (breezeSessionCookie == null) {
			// Requires a <status> child in the response.
			if ("ok".equals(responseElement.getChild("status").getAttributeValue("code"))) {
				setSessionKey(apiURLConnection);
			}
		}
	}	

	/**
	 * Do specific validations. In this case throw exception if sessionkey is not set.
	 */
	protected void doValidations(String action, Map<String, String[]> requestParameters) throws APIException {
		// Only "login" may run without a stored cookie.
		super.doValidations(action, requestParameters);
		
		//no session cookie
		if ((!"login".equals(action)) && (breezeSessionCookie == null)) {
			logger.warn("Not logged in");
			throw new APIException("Not logged in");
		}
	}
	
	private void setSessionKey(URLConnection connection) {
		// For "<name>=abc123; path=/", the "=" tokens are "<name>", "abc123; path" and "/". The
		// value is cut at ';', giving "abc123"; a value with no ';' is kept whole.
		String breezesessionString = connection.getHeaderField("Set-Cookie");
		StringTokenizer st = new StringTokenizer(breezesessionString, "=");
		String sessionName = null;
		if (st.countTokens() > 1) {
			sessionName = st.nextToken();
		}

		if ((sessionName != null) && sessionName.equals(Constants.BREEZE_COOKIE_NAME)) {
			String breezesessionNext = st.nextToken();
			int semiIndex = breezesessionNext.indexOf(';');
			breezeSessionCookie = semiIndex < 0 ? breezesessionNext : breezesessionNext.substring(0, semiIndex);
		}
	}
}
