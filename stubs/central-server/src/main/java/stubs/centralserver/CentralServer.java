/*
 * Stand-in for the central conferencing server, which cannot be had (see README.md). It answers
 * the XML API that the telephony service calls at <connectURL>/api/xml from state it keeps in
 * memory: registered hosts, providers with their fields, dial-in steps, conference numbers and
 * messages, login sessions, and uploaded recordings, which it stores in a folder. It prints one
 * line per action it answers.
 *
 *   java stubs.centralserver.CentralServer port=8095 shared-secret=S login=L password=P store=DIR
 */
package stubs.centralserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CentralServer {

	public static final String SESSION_COOKIE = "BREEZESESSION";

	/**
	 * A telephony provider as the service last sent it; each map holds the parameters of one
	 * update action.
	 */
	public static class Provider {
		public final String id;
		public final Map<String, String[]> settings = new HashMap<String, String[]>();
		public final Map<String, String[]> fields = new HashMap<String, String[]>();
		public final Map<String, String[]> dialInSteps = new HashMap<String, String[]>();
		public final Map<String, String[]> conferenceNumbers = new HashMap<String, String[]>();
		public final Map<String, String[]> messages = new HashMap<String, String[]>();

		Provider(String id) {
			this.id = id;
		}

		public String get(String name) {
			String[] values = settings.get(name);
			return values == null ? null : values[0];
		}
	}

	private final HttpServer server;
	private final String sharedSecret;
	private final String login;
	private final String password;
	private final File storeDirectory;
	private final List<String> hosts = new ArrayList<String>();
	private final Map<String, Provider> providers = new LinkedHashMap<String, Provider>();
	/**
	 * Sessions in this stub are never dropped except by logout, and nothing times them out, unlike
	 * a real web server's login sessions, which expire.
	 */
	private final Set<String> sessions = new HashSet<String>();
	private final List<String> failedDownloads = new ArrayList<String>();
	private int lastProviderId = 0;

	public CentralServer(int port, String sharedSecret, String login, String password, File storeDirectory) throws IOException {
		this.sharedSecret = sharedSecret;
		this.login = login;
		this.password = password;
		this.storeDirectory = storeDirectory;
		// This stub listens only on the loopback address, so only programs on the same machine can
		// reach it, whereas a central server serves the telephony service over the network.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/xml", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> getHosts() {
		return new ArrayList<String>(hosts);
	}

	public synchronized Provider getProvider(String name) {
		for (Provider provider : providers.values()) {
			if (name.equals(provider.get("name"))) {
				return provider;
			}
		}
		return null;
	}

	public synchronized List<String> getFailedDownloads() {
		return new ArrayList<String>(failedDownloads);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int split = pair.indexOf('=');
				String name = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8);
				add(params, name, URLDecoder.decode(split < 0 ? "" : pair.substring(split + 1), StandardCharsets.UTF_8));
			}
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Object[] upload = null;
		String reply;
		try {
			if (contentType.startsWith("multipart/form-data")) {
				upload = readUpload(body, contentType.substring(contentType.indexOf("boundary=") + 9));
			} else if (body.length > 0) {
				readActions(body, params);
			}
			String[] action = params.remove("action");
			reply = answer(action == null ? "" : action[0], params, sessionOf(exchange), upload, exchange);
		} catch (Exception e) {
			reply = status("invalid", "format") + "<!-- " + e + " -->";
		}
		byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><results>" + reply + "</results>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	private synchronized String answer(String action, Map<String, String[]> params, String session, Object[] upload, HttpExchange exchange) throws IOException {
		String reply;
		String[] secret = params.remove("shared-secret");
		if (action.startsWith("telephony-") && (secret == null || !sharedSecret.equals(secret[0]))) {
			reply = status("no-access", "denied");
		} else if (action.equals("telephony-host-register")) {
			hosts.add(first(params, "telephony-host-name") + (params.containsKey("external-name") ? " " + first(params, "external-name") : ""));
			reply = status("ok", null);
		} else if (action.equals("common-info")) {
			reply = status("ok", null) + (sessions.contains(session) ? "<common><user login=\"" + login + "\"/></common>" : "<common/>");
		} else if (action.equals("telephony-provider-update")) {
			Provider provider = params.containsKey("provider-id") ? providers.get(first(params, "provider-id")) : getProvider(first(params, "name"));
			if (provider == null && params.containsKey("provider-id")) {
				reply = status("no-data", null);
			} else {
				if (provider == null) {
					provider = new Provider(String.valueOf(++lastProviderId));
					providers.put(provider.id, provider);
				}
				provider.settings.putAll(params);
				reply = status("ok", null) + "<telephony-provider provider-id=\"" + provider.id + "\"/>";
			}
		} else if (action.equals("telephony-enabled-provider-list")) {
			StringBuilder list = new StringBuilder("<provider-list>");
			for (Provider provider : providers.values()) {
				if ("enabled".equals(provider.get("provider-status"))) {
					list.append("<provider provider-id=\"" + provider.id + "\" provider-type=\"" + provider.get("provider-type")
							+ "\"><adaptor-id>" + provider.get("adaptor-id") + "</adaptor-id></provider>");
				}
			}
			reply = status("ok", null) + list + "</provider-list>";
		} else if (action.equals("telephony-message-update") || action.equals("telephony-provider-fields-update")
				|| action.equals("telephony-provider-dial-in-info-udpate") || action.equals("telephony-provider-conf-number-update")) {
			Provider provider = providers.get(first(params, "provider-id"));
			if (provider == null) {
				reply = status("no-data", null);
			} else {
				Map<String, String[]> target = action.equals("telephony-message-update") ? provider.messages
						: action.equals("telephony-provider-fields-update") ? provider.fields
						: action.equals("telephony-provider-conf-number-update") ? provider.conferenceNumbers : provider.dialInSteps;
				target.clear();
				target.putAll(params);
				reply = status("ok", null);
			}
		} else if (action.equals("audio-download-complete")) {
			String scoId = first(params, "sco-id");
			if (upload == null) {
				failedDownloads.add(scoId);
				reply = status("ok", null);
			} else if (((byte[]) upload[1]).length == 0) {
				reply = status("invalid", "empty-file");
			} else {
				File folder = new File(storeDirectory, new File(scoId).getName());
				folder.mkdirs();
				Files.write(new File(folder, new File((String) upload[0]).getName()).toPath(), (byte[]) upload[1]);
				reply = status("ok", null);
			}
		} else if (action.equals("login")) {
			if (login.equals(first(params, "login")) && password.equals(first(params, "password"))) {
				// Only a successful login sets a session cookie here; a real central server may
				// also hand out a session before login, so a client that relies on getting a
				// cookie before login sees none from this stub.
				String newSession = UUID.randomUUID().toString().replace("-", "");
				sessions.add(newSession);
				exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + newSession + "; path=/");
				reply = status("ok", null);
			} else {
				reply = status("no-data", null);
			}
		} else if (action.equals("logout")) {
			sessions.remove(session);
			reply = status("ok", null);
		} else {
			reply = status("invalid", "unknown-action");
		}
		params.remove("password");
		StringBuilder line = new StringBuilder("central-server: " + action);
		for (Map.Entry<String, String[]> param : params.entrySet()) {
			line.append(" " + param.getKey() + "=" + String.join(",", param.getValue()));
		}
		System.out.println(line + (upload == null ? "" : " file=" + upload[0]) + " -> " + reply.substring(reply.indexOf("code=") + 6, reply.indexOf('"', reply.indexOf("code=") + 6)));
		return reply;
	}

	private static String status(String code, String subcode) {
		return "<status code=\"" + code + "\"" + (subcode == null ? "" : " subcode=\"" + subcode + "\"") + "/>";
	}

	private static String first(Map<String, String[]> params, String name) {
		String[] values = params.get(name);
		return values == null ? null : values[0];
	}

	private static void add(Map<String, String[]> params, String name, String value) {
		String[] values = params.get(name);
		String[] added = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
		added[added.length - 1] = value;
		params.put(name, added);
	}

	private static String sessionOf(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				if (cookie.trim().startsWith(SESSION_COOKIE + "=")) {
					return cookie.trim().substring(SESSION_COOKIE.length() + 1);
				}
			}
		}
		return null;
	}

	/**
	 * Reads <actions><action name="A"><param name="p">v</param>...</action></actions>.
	 */
	private static void readActions(byte[] body, Map<String, String[]> params) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element action = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getElementsByTagName("action").item(0);
		add(params, "action", action.getAttribute("name"));
		NodeList paramElements = action.getElementsByTagName("param");
		for (int i = 0; i < paramElements.getLength(); i++) {
			Element param = (Element) paramElements.item(i);
			add(params, param.getAttribute("name"), param.getTextContent());
		}
	}

	/**
	 * Returns {file name, content} of the first part that carries a file.
	 */
	private static Object[] readUpload(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start + delimiter.length);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			int fileName = headers.indexOf("filename=\"");
			if (fileName >= 0) {
				String name = headers.substring(fileName + 10, headers.indexOf('"', fileName + 10));
				return new Object[] {name, Arrays.copyOfRange(body, headersEnd + 4, next - 2)};
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (String arg : args) {
			options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		CentralServer centralServer = new CentralServer(Integer.parseInt(options.getOrDefault("port", "8095")),
				options.getOrDefault("shared-secret", "telephony-secret"), options.getOrDefault("login", "admin"),
				options.getOrDefault("password", "admin-password"), new File(options.getOrDefault("store", "recordings")));
		System.out.println("central-server: listening on http://localhost:" + centralServer.getPort() + "/api/xml");
	}
}
