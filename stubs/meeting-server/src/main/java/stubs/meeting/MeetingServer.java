/*
 * Stand-in for a meeting server, which cannot be had (see README.md): the peer of the RTMP client
 * stand-in (stubs/rtmp-client), speaking its wire format: Java-serialized Object[] messages,
 * {"connect", url, args}, {"call", id, method, args}, {"result", id, value} and {"error", id, text}.
 * It accepts the telephony service's connections on a loopback port, sends each JSON object read
 * from standard input as the parameter map of a remote "action" call (on the newest connection, or
 * on the one the object's "connection" number names) and prints the reply. It prints every
 * telephonyCallback the service sends and answers the blocking ones from what it knows:
 * validateToken is "true" only for the tokens given at its start, isBreezeUser only for a
 * telephony-user-id that came back from a conference-call-out it sent with a user-name.
 *
 *   java -cp ... stubs.meeting.MeetingServer port=1935 tokens=123456,654321
 */
package stubs.meeting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class MeetingServer {

	/** One connection of the service. */
	private class Connection {
		final int number;
		final Socket socket;
		final ObjectOutputStream out;
		final Map<Integer, CompletableFuture<Object>> pendingCalls = new ConcurrentHashMap<Integer, CompletableFuture<Object>>();
		volatile boolean closed;

		Connection(int number, Socket socket) throws IOException {
			this.number = number;
			this.socket = socket;
			out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.flush();
		}

		synchronized void send(Object[] message) throws IOException {
			out.writeObject(message);
			out.reset();
			out.flush();
		}

		void read() {
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				Object[] connect = (Object[]) in.readObject();
				print("connection " + number + " from the telephony service to " + connect[1]);
				while (true) {
					final Object[] message = (Object[]) in.readObject();
					if ("call".equals(message[0])) {
						new Thread(() -> answer(this, (Integer) message[1], (Object[]) message[3])).start();
					} else {
						CompletableFuture<Object> reply = pendingCalls.remove(message[1]);
						if (reply != null && "result".equals(message[0])) {
							reply.complete(message[2]);
						} else if (reply != null) {
							reply.completeExceptionally(new IOException(String.valueOf(message[2])));
						}
					}
				}
			} catch (Exception e) {
				closed = true;
				for (CompletableFuture<Object> reply : pendingCalls.values()) {
					reply.completeExceptionally(new IOException("connection " + number + " closed"));
				}
				print("connection " + number + " closed");
			}
		}
	}

	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final ServerSocket serverSocket;
	private final Set<String> validTokens;
	private final Set<String> meetingUsers = ConcurrentHashMap.newKeySet();
	private final List<Connection> connections = new ArrayList<Connection>();
	private final List<Map<String, Object>> callbacks = new ArrayList<Map<String, Object>>();
	private final AtomicInteger lastCallId = new AtomicInteger();
	private final Object actionLock = new Object();

	public MeetingServer(int port, Set<String> validTokens) throws IOException {
		this.validTokens = validTokens;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					Connection connection;
					synchronized (connections) {
						connection = new Connection(connections.size() + 1, socket);
						connections.add(connection);
						connections.notifyAll();
					}
					new Thread(connection::read).start();
				}
			} catch (IOException closed) {
				// stopped
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		synchronized (connections) {
			for (Connection connection : connections) {
				connection.socket.close();
			}
		}
	}

	/**
	 * Waits until the service has opened that many connections.
	 */
	public void awaitConnections(int count) throws InterruptedException {
		synchronized (connections) {
			long deadline = System.currentTimeMillis() + 20000;
			for (long left = 20000; connections.size() < count && left > 0; left = deadline - System.currentTimeMillis()) {
				connections.wait(left);
			}
		}
	}

	/**
	 * Sends one "action" call on the connection of that number (the newest when null) and returns
	 * the reply.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> action(Integer connectionNumber, Map<String, Object> parameters) throws IOException, InterruptedException {
		Connection connection;
		synchronized (connections) {
			if (connections.isEmpty()) {
				throw new IOException("no connection from the telephony service yet");
			}
			connection = connections.get(connectionNumber == null ? connections.size() - 1 : connectionNumber - 1);
		}
		synchronized (actionLock) {
			int callId = lastCallId.incrementAndGet();
			CompletableFuture<Object> reply = new CompletableFuture<Object>();
			connection.pendingCalls.put(callId, reply);
			if (connection.closed) {
				throw new IOException("connection " + connection.number + " closed");
			}
			connection.send(new Object[] {"call", callId, "action", new Object[] {new HashMap<String, Object>(parameters)}});
			try {
				Map<String, Object> result = (Map<String, Object>) reply.get();
				if ("conference-call-out".equals(parameters.get("action")) && parameters.get("user-name") != null
						&& result.get("telephony-user-id") != null) {
					meetingUsers.add((String) result.get("telephony-user-id"));
				}
				return result;
			} catch (ExecutionException e) {
				throw new IOException(e.getCause().getMessage());
			}
		}
	}

	/**
	 * Waits for the next telephonyCallback of that method-name not yet taken, and takes it.
	 */
	public Map<String, Object> takeCallback(String methodName) throws InterruptedException {
		synchronized (callbacks) {
			long deadline = System.currentTimeMillis() + 20000;
			for (long left = 20000; left > 0; left = deadline - System.currentTimeMillis()) {
				for (Map<String, Object> callback : callbacks) {
					if (methodName.equals(callback.get("method-name"))) {
						callbacks.remove(callback);
						return callback;
					}
				}
				callbacks.wait(left);
			}
		}
		throw new AssertionError("no " + methodName + " callback arrived");
	}

	@SuppressWarnings("unchecked")
	private void answer(Connection connection, int callId, Object[] args) {
		Map<String, Object> parameters = (Map<String, Object>) args[0];
		print("connection " + connection.number + " telephonyCallback " + gson.toJson(parameters));
		Map<String, Object> reply = null;
		if ("validateToken".equals(parameters.get("method-name"))) {
			reply = new HashMap<String, Object>();
			reply.put("is-valid-token", String.valueOf(validTokens.contains(parameters.get("telephony-token"))));
		} else if ("isBreezeUser".equals(parameters.get("method-name"))) {
			// a call-out still waiting for its reply may be the one that names this user
			synchronized (actionLock) {
				reply = new HashMap<String, Object>();
				reply.put("is-breeze-user", String.valueOf(meetingUsers.contains(parameters.get("telephony-user-id"))));
			}
		}
		synchronized (callbacks) {
			callbacks.add(parameters);
			callbacks.notifyAll();
		}
		if (callId >= 0) {
			try {
				connection.send(new Object[] {"result", callId, reply});
			} catch (IOException e) {
				print("connection " + connection.number + " closed before the answer");
			}
		}
	}

	private static synchronized void print(String line) {
		System.out.println("meeting-server: " + line);
	}

	/**
	 * JSON objects become maps, arrays Object[]; strings and booleans stay as they are.
	 */
	static Object fromJson(JsonElement json) {
		if (json.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
				map.put(entry.getKey(), fromJson(entry.getValue()));
			}
			return map;
		}
		if (json.isJsonArray()) {
			JsonArray array = (JsonArray) json;
			Object[] items = new Object[array.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = fromJson(array.get(i));
			}
			return items;
		}
		if (json.isJsonNull()) {
			return null;
		}
		return json.getAsJsonPrimitive().isBoolean() ? (Object) json.getAsBoolean()
				: json.getAsJsonPrimitive().isNumber() ? (Object) json.getAsNumber() : json.getAsString();
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (String arg : args) {
			options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		String tokens = options.getOrDefault("tokens", "");
		MeetingServer meeting = new MeetingServer(Integer.parseInt(options.getOrDefault("port", "1935")),
				new HashSet<String>(tokens.isEmpty() ? new ArrayList<String>() : Arrays.asList(tokens.split(","))));
		print("listening on rtmp://localhost:" + meeting.getPort() + "/meeting; type one JSON object a line");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			try {
				Map<String, Object> parameters = (Map<String, Object>) fromJson(JsonParser.parseString(line));
				Object connection = parameters.remove("connection");
				Map<String, Object> reply = meeting.action(connection == null ? null : ((Number) connection).intValue(), parameters);
				print("reply " + meeting.gson.toJson(reply));
			} catch (Exception e) {
				print("error " + e.getMessage());
			}
		}
	}
}
