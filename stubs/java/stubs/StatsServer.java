/*
 * Stand-in for the statistics server (HostConst: http://stats.example:8080/sdkria/logserver, the
 * name mapped to 127.0.0.1 by stubs/hosts). It decodes what the SDK sends (gzip or plain form,
 * GET query), records every request, keeps the uploaded logs and feedback, and answers from that
 * state and from the send strategy a test or the launcher sets.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StatsServer {

	public static final String DEFAULT_POLICY = "{\"sdk_switch\":1,\"gps_switch\":1,\"report_policy\":1,"
			+ "\"report_time_interval\":\"60000\",\"norm_time_interval\":300000}";

	/** One request as received: path, headers, decoded form or query, decoded "data" JSON. */
	public static class Request {
		public final String path;
		public final Map<String, String> headers = new HashMap<>();
		public final Map<String, String> form;
		public final JsonObject data;

		Request(String path, Map<String, String> form, JsonObject data) {
			this.path = path;
			this.form = form;
			this.data = data;
		}
	}

	private static final String BASE = "/sdkria/logserver/";

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<>();
	private final List<JsonObject> feedback = new ArrayList<>();
	private String policy = DEFAULT_POLICY;
	private String nextUploadAnswer;

	private StatsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext(BASE, this::handle);
	}

	public static StatsServer start() throws IOException {
		StatsServer stats = new StatsServer();
		stats.server.start();
		return stats;
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets every request and stored item, and goes back to the default policy. */
	public synchronized void reset() {
		requests.clear();
		feedback.clear();
		policy = DEFAULT_POLICY;
		nextUploadAnswer = null;
	}

	public synchronized void setPolicy(String json) {
		policy = json;
	}

	/** The answer to the next upload, instead of the one computed from what it carries. */
	public synchronized void answerNextUpload(String answer) {
		nextUploadAnswer = answer;
	}

	/** The requests received so far on one endpoint, e.g. "upload.do". */
	public synchronized List<Request> requests(String endpoint) {
		List<Request> found = new ArrayList<>();
		for (Request request : requests) {
			if (request.path.equals(endpoint)) {
				found.add(request);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			respond(exchange);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void respond(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> form = decodeForm(exchange);
		JsonObject data = parse(form.get("data"));
		Request request = new Request(path, form, data);
		for (String name : exchange.getRequestHeaders().keySet()) {
			request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
		}
		String answer;
		String type = "text/plain; charset=UTF-8";
		synchronized (this) {
			requests.add(request);
			answer = answer(path, request);
		}
		if (path.equals("getAppUnloadPage.do")) {
			type = "text/html; charset=UTF-8";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Request request) {
		switch (path) {
		case "upload.do":
			String answer = nextUploadAnswer;
			nextUploadAnswer = null;
			boolean decoded = request.data != null && request.data.has("header") && request.data.has("body");
			return answer != null ? answer : decoded ? "0000" : "0001";
		case "getSendStrategy.do":
			return policy;
		case "getUtcTime.do":
			return String.valueOf(System.currentTimeMillis());
		case "unloadFeedbackLog.do":
			JsonArray items = request.data == null || !request.data.has("body") ? null
					: request.data.getAsJsonObject("body").getAsJsonArray("feedback");
			if (items == null || items.size() == 0) {
				return "0001";
			}
			for (JsonElement item : items) {
				feedback.add(item.getAsJsonObject());
			}
			return "0000";
		case "getAppUnloadPage.do":
			return "<html><body><h1>Feedback for " + escape(request.form.get("package_name")) + "</h1><p>"
					+ escape(request.form.toString()) + "</p></body></html>";
		default:
			return "";
		}
	}

	/** The feedback items received on unloadFeedbackLog.do. */
	public synchronized List<JsonObject> feedback() {
		return new ArrayList<>(feedback);
	}

	private static Map<String, String> decodeForm(HttpExchange exchange) throws IOException {
		String text = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] bytes = exchange.getRequestBody().readAllBytes();
			InputStream in = new ByteArrayInputStream(bytes);
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> form = new HashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return form;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	private static JsonObject parse(String json) {
		try {
			JsonElement element = JsonParser.parseString(json);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
	}
}
