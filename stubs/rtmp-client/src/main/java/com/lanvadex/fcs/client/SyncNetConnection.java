/*
 * Stand-in for the RTMP client library, which cannot be had (see README.md). It keeps only what
 * RTMPConnection calls. A connection is a TCP socket to the host and port of an
 * rtmp://host[:port]/app URL (1935 when none is given); each message is an Object[] written with
 * Java serialization:
 *   {"connect", url, args}                sent once, when the socket is open
 *   {"call", id, methodName, args}        a call; the other side answers it
 *   {"result", id, value} / {"error", id, message}
 * Values travel as maps, arrays, strings, booleans and numbers; any other value is sent as its
 * toString. Status events and calls from the peer reach the sink from threads of this class.
 */
package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncNetConnection {

	/**
	 * A call whose peer answered with an error, or whose connection closed first.
	 */
	public static class RemoteException extends Exception {

		private static final long serialVersionUID = 1L;

		public RemoteException(String message) {
			super(message);
		}
	}

	public static final int DEFAULT_PORT = 1935;

	private final String name;
	private Object sink;
	private volatile Socket socket;
	private ObjectOutputStream out;
	private volatile boolean closed;
	private final AtomicInteger nextCallId = new AtomicInteger();
	private final Map<Integer, CompletableFuture<Object>> pendingCalls = new ConcurrentHashMap<Integer, CompletableFuture<Object>>();

	public SyncNetConnection(String name) {
		this.name = name;
	}

	public void registerSink(Object sink) {
		this.sink = sink;
	}

	/**
	 * Returns at once; NetConnection.Connect.Success or NetConnection.Connect.Failed follows from
	 * the connection's own thread, and NetConnection.Connect.Closed when an open connection ends.
	 */
	public void connect(final String url, final Object... args) {
		Thread reader = new Thread(name + " " + url) {
			@Override
			public void run() {
				readLoop(url, args);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Sends a call without waiting for its answer.
	 */
	public void call(String methodName, Object responder, Object... args) {
		try {
			send(new Object[] {"call", -1, methodName, toWire(args)});
		} catch (IOException e) {
			// the connection is closing; its reader reports that
		}
	}

	/**
	 * Sends a call and waits for the peer's answer.
	 */
	public Object callWait(String methodName, Object... args) throws RemoteException {
		int callId = nextCallId.incrementAndGet();
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		pendingCalls.put(callId, answer);
		try {
			if (closed) {
				throw new RemoteException("Connection closed");
			}
			send(new Object[] {"call", callId, methodName, toWire(args)});
			return answer.get();
		} catch (IOException e) {
			throw new RemoteException("Connection failed: " + e.getMessage());
		} catch (ExecutionException e) {
			throw new RemoteException(e.getCause().getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RemoteException("Interrupted");
		} finally {
			pendingCalls.remove(callId);
		}
	}

	public void close() {
		closed = true;
		Socket openSocket = socket;
		if (openSocket != null) {
			try {
				openSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void readLoop(String url, Object[] args) {
		boolean connected = false;
		try {
			URI uri = new URI(url);
			int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
			Socket openSocket = new Socket(uri.getHost(), port);
			synchronized (this) {
				socket = openSocket;
				out = new ObjectOutputStream(new BufferedOutputStream(openSocket.getOutputStream()));
			}
			if (closed) {
				openSocket.close();
			}
			send(new Object[] {"connect", url, toWire(args)});
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openSocket.getInputStream()));
			connected = true;
			status("NetConnection.Connect.Success");
			while (true) {
				final Object[] message = (Object[]) in.readObject();
				if ("call".equals(message[0])) {
					Thread dispatcher = new Thread(name + " call " + message[2]) {
						@Override
						public void run() {
							dispatch((Integer) message[1], (String) message[2], (Object[]) message[3]);
						}
					};
					dispatcher.setDaemon(true);
					dispatcher.start();
				} else {
					CompletableFuture<Object> answer = pendingCalls.get(message[1]);
					if (answer != null && "result".equals(message[0])) {
						answer.complete(message[2]);
					} else if (answer != null) {
						answer.completeExceptionally(new RemoteException(String.valueOf(message[2])));
					}
				}
			}
		} catch (Exception e) {
			closed = true;
			for (CompletableFuture<Object> answer : pendingCalls.values()) {
				answer.completeExceptionally(new RemoteException("Connection closed"));
			}
			close();
			status(connected ? "NetConnection.Connect.Closed" : "NetConnection.Connect.Failed");
		}
	}

	/**
	 * Calls the sink's public method of that name, or onResolve when it has none, and sends back
	 * what it returns or throws.
	 */
	private void dispatch(int callId, String methodName, Object[] args) {
		Object[] reply;
		try {
			Method method = findMethod(methodName, args.length);
			Object value;
			if (method != null) {
				value = method.invoke(sink, args);
			} else if (sink instanceof OnRemoteCallHandler) {
				value = ((OnRemoteCallHandler) sink).onResolve(methodName, args);
			} else {
				throw new NoSuchMethodException(methodName);
			}
			reply = new Object[] {"result", callId, toWire(value)};
		} catch (InvocationTargetException e) {
			reply = new Object[] {"error", callId, String.valueOf(e.getCause())};
		} catch (Exception e) {
			reply = new Object[] {"error", callId, String.valueOf(e)};
		}
		try {
			send(reply);
		} catch (IOException e) {
			// the connection is closing; its reader reports that
		}
	}

	private Method findMethod(String methodName, int argumentCount) {
		for (Method method : sink.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == argumentCount
					&& !Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}

	private synchronized void send(Object[] message) throws IOException {
		if (out == null) {
			throw new IOException("Not connected");
		}
		out.writeObject(message);
		// the same map may be sent again after it has changed, so no back-references are kept
		out.reset();
		out.flush();
	}

	private void status(String code) {
		if (sink instanceof OnStatusHandler) {
			((OnStatusHandler) sink).onStatus(new StatusInfo(code));
		}
	}

	private static Object toWire(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
			return value;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(entry.getKey()), toWire(entry.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			value = ((Collection<?>) value).toArray();
		}
		if (value instanceof Object[]) {
			Object[] items = (Object[]) value;
			Object[] array = new Object[items.length];
			for (int i = 0; i < items.length; i++) {
				array[i] = toWire(items[i]);
			}
			return array;
		}
		return value.toString();
	}
}
