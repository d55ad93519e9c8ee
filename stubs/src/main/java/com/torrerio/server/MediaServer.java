/*
 * Stand-in for the remote media server that the library syncs with, which cannot be had here:
 * an HTTP server on 127.0.0.1 and a free port, one user, the files kept in memory. Every answer
 * comes from what it stores.
 */
package com.torrerio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServer {
	/** One stored file: its name, and its bytes once uploaded. */
	private static class Entry {
		final String fileName;
		byte[] bytes = null;

		Entry(String fileName) {
			this.fileName = fileName;
		}
	}

	private static final Pattern DATA_PATH = Pattern
			.compile("/web/mycontent/datas/([^/]+?)(/upload\\.rjson|/download|\\.json)");

	private final String userName;
	private final String password;
	private final long maxCapacity;
	private final String session = UUID.randomUUID().toString();
	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
	/** Handlers run one at a time, on the server's own thread. */
	private int lastId = 0;
	private final HttpServer server;

	/** Starts serving on 127.0.0.1 at a free port. */
	public MediaServer(String userName, String password, long maxCapacity)
			throws IOException {
		this.userName = userName;
		this.password = password;
		this.maxCapacity = maxCapacity;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (JSONException e) {
				exchange.sendResponseHeaders(400, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** The address to log in at, such as http://127.0.0.1:40123/. */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The bytes stored under fileName, or null when none are. */
	public byte[] getFile(String fileName) {
		for (Entry entry : entries.values()) {
			if (entry.fileName.equals(fileName) && entry.bytes != null) {
				return entry.bytes;
			}
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException,
			JSONException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/web/login.rjson") && method.equals("POST")) {
			JSONObject login = new JSONObject(new String(exchange
					.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (userName.equals(login.optString("username"))
					&& password.equals(login.optString("password"))) {
				exchange.getResponseHeaders().add("Set-Cookie",
						"JSESSIONID=" + session + "; Path=/");
				send(exchange, 200, new JSONObject().put("succeed", true));
			} else {
				send(exchange, 401, error("wrong user name or password").put(
						"succeed", false));
			}
			return;
		}
		if (!path.startsWith("/web/mycontent/")) {
			send(exchange, 404, error("no such resource: " + path));
			return;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("JSESSIONID=" + session)) {
			send(exchange, 401, error("not logged in"));
			return;
		}
		if (path.equals("/web/mycontent/datas/capacity.rjson")) {
			long used = 0;
			for (Entry entry : entries.values()) {
				used += entry.bytes == null ? 0 : entry.bytes.length;
			}
			send(exchange, 200, new JSONObject().put("maxCapacity",
					String.valueOf(maxCapacity)).put("usedCapacity",
					String.valueOf(used)));
		} else if (path.equals("/web/mycontent/datas.rjson")
				&& method.equals("GET")) {
			String fileName = query(exchange, "fileName");
			JSONArray content = new JSONArray();
			for (Map.Entry<String, Entry> entry : entries.entrySet()) {
				Entry value = entry.getValue();
				if (value.fileName.equals(fileName)) {
					content.put(new JSONObject().put("id", entry.getKey())
							.put("fileName", value.fileName)
							.put("size", value.bytes == null ? 0 : value.bytes.length)
							.put("status", value.bytes == null ? "CREATED" : "OK"));
				}
			}
			send(exchange, 200, new JSONObject().put("content", content));
		} else if (path.equals("/web/mycontent/datas.rjson")) {
			JSONObject request = new JSONObject(new String(exchange
					.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String id = String.valueOf(++lastId);
			entries.put(id, new Entry(request.getString("fileName")));
			send(exchange, 201, new JSONObject().put("childID", id));
		} else {
			Matcher matcher = DATA_PATH.matcher(path);
			Entry entry = matcher.matches() ? entries.get(matcher.group(1)) : null;
			if (entry == null) {
				send(exchange, 404, error("no such data: " + path));
			} else if (matcher.group(2).equals("/upload.rjson")) {
				entry.bytes = filePart(exchange);
				send(exchange, 200, new JSONObject().put("childID", matcher.group(1)));
			} else if (matcher.group(2).equals("/download") && entry.bytes != null) {
				exchange.sendResponseHeaders(200, entry.bytes.length);
				exchange.getResponseBody().write(entry.bytes);
			} else if (matcher.group(2).equals(".json")
					&& "_method=DELETE".equals(exchange.getRequestURI().getQuery())) {
				entries.remove(matcher.group(1));
				send(exchange, 200, new JSONObject().put("succeed", true));
			} else {
				send(exchange, 404, error("no such resource: " + path));
			}
		}
	}

	/** The bytes of the multipart part named "file". */
	private static byte[] filePart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
		String body = new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.ISO_8859_1);
		int part = body.indexOf("name=\"file\"");
		int start = body.indexOf("\r\n\r\n", part) + 4;
		int end = body.indexOf("\r\n" + boundary, start);
		return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("errorMsg", message));
	}

	private static void send(HttpExchange exchange, int status, JSONObject body)
			throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
	}
}
