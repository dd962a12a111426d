package com.adobe.connectpro.telephony.interservice;

import com.adobe.connectpro.telephony.service.global.Constants;
import com.adobe.connectpro.telephony.service.util.SAXParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Calls the server's XML API. Subclasses hook in through doValidations, addRequestDetails and
 * doResponseProcessing.
 */
public class ServiceAPICallerBasic {
	protected Logger logger = Logger.getLogger(getClass().getName());

	private ServerInfo serverInfo;
	
	public ServiceAPICallerBasic(ServerInfo info) {
		serverInfo = info;
	}
	
	/**
	 * Do a multipart api post of a file.
	 * @param file
	 * @return Element Api response
	 */
	public Element multiPartApiPost (File file, String action, Map<String, String[]> requestParameters) throws APIException {
		PostMethod filePost = null;
		InputStream filePostResultStream = null;
		try {
			// Unlike apiPost, this path runs no doValidations, so subclass checks do not apply to
			// uploads.
			String apiUrlString = serverInfo.getBaseURLString() + "/api/xml";
			
			//create query string
			String queryString = createQueryString(action, requestParameters);
			
			// Action and parameters go in the query string here, because the body carries the
			// file.
			filePost = new PostMethod(apiUrlString + queryString);
			
			// The part is named after the file, e.g. "a.wav" for /tmp/a.wav.
			Part[] parts = {
					new FilePart(file.getName(), file)
			};
			
			// set file to POST request
			filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
			// Only the first value of "breeze-session-cookie" is sent.
			if (requestParameters != null && requestParameters.containsKey("breeze-session-cookie")) {
				filePost.setRequestHeader("Cookie", Constants.BREEZE_COOKIE_NAME + "=" + requestParameters.get("breeze-session-cookie")[0]);
			}
			//execute post
			HttpClient httpClient = new HttpClient();
			httpClient.executeMethod(filePost);
			
			filePostResultStream = filePost.getResponseBodyAsStream();

			SAXBuilder builder = SAXParserFactory.getSAXBuilder(false);
			Document doc = builder.build(filePostResultStream);
			// Detaching makes the root parentless, so callers can add it to another JDOM tree.
			Element responseElement = (Element) doc.getRootElement().detach();

			return responseElement;
		} catch (HttpException ex) {
			logger.warn("Http Error connecting to server");
			logger.debug("Exception Trace", ex);
			throw new APIException("Error connecting to server", ex
					, APIException.ERROR_SERVER_CONNECTING);
		} catch (IOException ioe) {
			logger.warn("IO Error connecting to server");
			logger.debug("Exception Trace", ioe);
			throw new APIException("Error connecting to server", ioe
					, APIException.ERROR_SERVER_CONNECTING);
		} catch (JDOMException je) {
			logger.warn("Error parsing API response");
			logger.debug("Exception Trace", je);
			throw new APIException("Error parsing API response", je
					, APIException.ERROR_API_RESPONSE_PARSING);
		} finally {
			// The connection is released before the stream is closed. A close failure is reported
			// with ERROR_ANY.
			if (filePost != null) {
				filePost.releaseConnection();
			}
			
			if (filePostResultStream != null) {
				try {
					filePostResultStream.close();
				} catch (IOException ex) {
					logger.warn("IO Error closing stream");
					logger.debug("Exception Trace", ex);
					throw new APIException("Error connecting to server", ex
							, APIException.ERROR_ANY);
				}
			}
		}
	}
	
	/**
	 *	Connect Server, send post data and receive response.
	 * @param action
	 * @param requestParameters
	 * @return API response Element
	 */
	public Element apiPost(String action, Map<String, String[]> requestParameters) throws APIException{
		try {
			// Runs before any connection is opened, so a rejected call makes no network traffic.
			doValidations(action, requestParameters);
			String apiUrlString = serverInfo.getBaseURLString() + "/api/xml";
			URL apiURL = new URL(apiUrlString);

			HttpURLConnection apiURLConnection = (HttpURLConnection) apiURL.openConnection();
			try {
				// After a redirect this is the connection that gave the final reply.
				apiURLConnection = openConnectionCheckRedirects(
					apiURLConnection, action, requestParameters);
				InputStream apiResultStream = apiURLConnection.getInputStream();

				//Heart of processing: convert the API response stream to JDOM element. This is the api reply, which callee can use
				SAXBuilder builder = SAXParserFactory.getSAXBuilder(false);
				Document doc = builder.build(apiResultStream);
				// Parsing finishes before the finally block disconnects, so the stream is fully
				// read first.
				Element responseElement = (Element) doc.getRootElement().detach();

				// Runs while the connection is still open, so response headers such as Set-Cookie
				// can still be read.
				doResponseProcessing(responseElement, apiURLConnection);

				return responseElement;
			} finally {
				apiURLConnection.disconnect();  // apiResultStream is derived from this. so there is no need to worry explicitly.
			}
		} catch (IllegalStateException ise) {
			// Thrown by setDefaultTrustManagers when no SSL context can be built; reported as a
			// connection error.
			logger.warn("Error while setting all trust manager");
			logger.debug("Exception Trace", ise);
			throw new APIException("Error connecting to server", ise
					, APIException.ERROR_SERVER_CONNECTING);
		} catch (SecurityException se) {
			// Thrown by openConnectionCheckRedirects for a missing Location, a non-HTTP(S) target,
			// another host, a move from HTTPS to HTTP or too many redirects.
			logger.warn("Invalid redirection while connecting to server");
			logger.debug("Exception Trace", se);
			throw new APIException("Error connecting to server", se
					, APIException.ERROR_SERVER_CONNECTING);
		} catch (MalformedURLException mue) {
			logger.warn("Malformed URL Error connecting to server");
			logger.debug("Exception Trace", mue);
			throw new APIException("Error connecting to server", mue
					, APIException.ERROR_SERVER_CONNECTING);
		} catch (ProtocolException pe) {
			logger.warn("Protocol Error connecting to server");
			logger.debug("Exception Trace", pe);
			throw new APIException("Error connecting to server", pe
					, APIException.ERROR_SERVER_CONNECTING);
		} catch (IOException ioe) {
			logger.warn("IO Error connecting to server");
			logger.debug("Exception Trace", ioe);
			throw new APIException("Error connecting to server", ioe
					, APIException.ERROR_SERVER_CONNECTING);
		} catch (JDOMException je) {
			logger.warn("Error parsing API response");
			logger.debug("Exception Trace", je);
			throw new APIException("Error parsing API response", je
					, APIException.ERROR_API_RESPONSE_PARSING);
		}
	}

	/**
	 * Redirect processing. Keeps processing till redirect count reaches thereshold.
	 * @param httpConnection
	 * @param action
	 * @param requestParameters
	 * @return the connection that gave the final reply; its input stream is already open
	 * @throws IOException
	 */
	private HttpURLConnection openConnectionCheckRedirects(
		HttpURLConnection httpConnection,
		String action,
		Map<String, String[]> requestParameters) throws IOException {

		// Counts redirects followed. It is checked before each follow, so at most five are
		// followed and a sixth redirect response throws.
		int redirects = 0;

		while (true) {
			boolean expectedReply;
			if (httpConnection instanceof HttpsURLConnection) {
				setDefaultTrustManagers((HttpsURLConnection) httpConnection);
			}

			// The body and headers are rebuilt on every pass, because a redirect target is a new
			// connection that has sent nothing yet.
			Element actionsElement = createActionXML(action, requestParameters);
			addRequestDetails(action, requestParameters, actionsElement, httpConnection);

			//write xml
			OutputStream apiURLConnectionOutputStream = httpConnection.getOutputStream();
			new XMLOutputter().output(actionsElement, apiURLConnectionOutputStream);
			apiURLConnectionOutputStream.close();

			// Must come before getInputStream so this loop, not the connection, handles redirects
			// and applies the protocol and count limits.
			httpConnection.setInstanceFollowRedirects(false);
			httpConnection.getInputStream();


			int responseCode = httpConnection.getResponseCode();

			// 300, 301, 302, 303, 305 and 307 count as redirects; 304 and 306 are returned as the
			// reply.
			expectedReply = !(responseCode >= 300
					&& responseCode <= 307
					&& responseCode != 306
					&& responseCode != 304);	// whether the status is != redirect

			if (!expectedReply) {
				logger.info("Http redirect detected :" + redirects + ", stat:" + responseCode);

				// read the redirected url
				URL base = httpConnection.getURL();
				String loc = httpConnection.getHeaderField("Location");
				URL target = null;
				if (loc != null) {
					target = new URL(base, loc);
				}
				httpConnection.disconnect();

				// Redirection should be allowed only for HTTP and HTTPS, only to the same host,
				// never from HTTPS to HTTP (the cookie and access key are sent again) and only if
				// max redirects not reached
				if (target == null
					|| !(target.getProtocol().equals("http")
						|| target.getProtocol().equals("https"))
					|| !target.getHost().equalsIgnoreCase(base.getHost())
					|| (base.getProtocol().equals("https") && !target.getProtocol().equals("https"))
					|| redirects >= 5) {

					throw new SecurityException("Illegal URL redirect, protocol:"
						+ (target == null ? null : target.getProtocol()) + ", redirect count:" + redirects);

				}
				// follow the redirect with a new connection
				httpConnection = (HttpURLConnection) target.openConnection();
				// The new connection goes round the loop again and gets the same POST body and
				// headers.
				redirects++;

			} else {
				break;	// break if the response is not a redirect
			}
		}
		return httpConnection;
	}

	private void setDefaultTrustManagers(HttpsURLConnection httpConnection) {
		logger.info("Setting default trust managers for :" + httpConnection.getURL());

		SSLContext context;
		try {
			context = SSLContext.getInstance("SSL");
			// Null key and trust managers make the context use the installed defaults.
			context.init(null, null, new SecureRandom());
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException(gse.getMessage());
		}

		httpConnection.setSSLSocketFactory(context.getSocketFactory());
	}
	

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * Add specific request details to http connection.
	 * @param action
	 * @param requestParameters
	 * @param actionsElement
	 * @param apiURLConnection
	 * @throws ProtocolException 
	 */
	protected void addRequestDetails(String action, Map<String, String[]> requestParameters
		, Element actionsElement, HttpURLConnection apiURLConnection) throws ProtocolException {
			
			// Must be set before getOutputStream in the caller, which starts the request.
			apiURLConnection.setRequestMethod("POST");
			apiURLConnection.setDoOutput(true);
			
			if (requestParameters != null && requestParameters.containsKey("breeze-session-cookie")) {
				// Only the first value of "breeze-session-cookie" is sent.
				apiURLConnection.setRequestProperty("Cookie", Constants.BREEZE_COOKIE_NAME + "=" + requestParameters.get("breeze-session-cookie")[0]);
			}
			apiURLConnection.setRequestProperty("Content-type", "application/xml");
	}

	/**
	 * Do response processing. By default do nothing.
	 * @param responseElement
	 * @param apiURLConnection
	 */
	protected void doResponseProcessing(Element responseElement, HttpURLConnection apiURLConnection) {
		// By default do nothing.
	}

	/**
	 * Do specific validations. By default do nothing.
	 * @param action
	 * @param requestParameters
	 * @throws APIException
	 */
	protected void doValidations(String action, Map<String, String[]> requestParameters) throws APIException {
		//By default do nothing
	}

	/**
	 * Builds, for example, <actions mode="single" accesskey="k"><action name="x"><param
	 * name="p">v</param></action></actions>.
	 */
	private Element createActionXML(String action, Map<String, String[]> requestParameters) {
		Element actionsElement = new Element("actions");
		actionsElement.setAttribute("mode", "single");
		Element actionElement = new Element("action");
		actionsElement.addContent(actionElement);
		actionElement.setAttribute("name", action);

		//add accesskey to actions element
		if (requestParameters != null && requestParameters.containsKey("accesskey")) {
			// Only the first accesskey value is used, and it goes on <actions>, not as a param.
			actionsElement.setAttribute("accesskey", requestParameters.get("accesskey")[0]);
		}

		//add params
		if (requestParameters != null) {
			for (Map.Entry<String, String[]> parameter : requestParameters.entrySet()) {
				if (parameter.getKey().equals("accesskey")) {
					continue;
				}
				// Each array value becomes its own param element; an empty array adds none. Every
				// value array must be non-null.
				for (String value: parameter.getValue()) {
					Element parameterElement = new Element("param");
					actionElement.addContent(parameterElement);
					parameterElement.setAttribute("name", parameter.getKey());
					parameterElement.addContent(value);
				}
			}
		}

		return actionsElement;
	}
	
	/**
	 * Action "x" with {accesskey:[k], p:[a,b]} gives "?action=x&accesskey=k&p=a&p=b". Names and
	 * values are URL-encoded as UTF-8.
	 */
	private String createQueryString(String action, Map<String, String[]> requestParameters) throws UnsupportedEncodingException {
		StringBuilder queryString = new StringBuilder("?");
		
		queryString.append("action=" + action);

		//add accesskey
		if (requestParameters != null && requestParameters.containsKey("accesskey")) {
			queryString.append("&accesskey=" + URLEncoder.encode(requestParameters.get("accesskey")[0], "UTF-8"));
		}

		//add params
		if (requestParameters != null) {
			for (Map.Entry<String, String[]> parameter : requestParameters.entrySet()) {
				if (parameter.getKey().equals("accesskey")) {
					continue;
				}
				for (String value: parameter.getValue()) {
					queryString.append("&" + URLEncoder.encode(parameter.getKey(), "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
				}
			}
		}
		
		return queryString.toString();
	}
}
