/*
 * Stand-in for the cloud speech recognition service that MscClient talks to (login, session
 * begin, audio write, audio end, get result, session end). It recognises digits from the audio
 * it is sent (16 kHz, 16-bit little-endian mono PCM): each burst of voice (|sample| > 1000,
 * ended by 100 ms without voice) reads as round(ms / 100) mod 10. It also computes the volume
 * and the voice activity status (ep) of every chunk. Every reply starts with a k=v,k=v line.
 * Switches in the session config: busy=N answers ret=10129 to the first N session begins,
 * hold=1 never finishes a result.
 */
package speech;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechServer {

	private static final int RATE = 16000;

	private final HttpServer server;

	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, Session> sessions = new HashMap<String, Session>();

	private int nextId = 0;

	private SpeechServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the service on the given port of this machine (0: a free port). */
	public static SpeechServer start(int port) throws IOException {
		SpeechServer speech = new SpeechServer(
				HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		speech.server.createContext("/", speech::handle);
		speech.server.start();
		return speech;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The requests received so far: method, path and decoded query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(exchange.getRequestMethod() + " " + uri.getPath() + "?" + decode(uri.getRawQuery()));
		Map<String, String> query = parse(uri.getRawQuery(), "&", true);
		byte[] body = readAll(exchange.getRequestBody());
		String reply;
		synchronized (this) {
			reply = answer(uri.getPath().substring(1), query, body);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String answer(String command, Map<String, String> query, byte[] body) {
		if (command.equals("login")) {
			return "ret=0,loginid=" + query.get("appid") + "-" + (++nextId);
		}
		if (command.equals("ssb")) {
			return begin(query, parse(new String(body, StandardCharsets.UTF_8), ",", false));
		}
		Session session = sessions.get(query.get("sid"));
		if (session == null) {
			return "ret=30003";
		}
		switch (command) {
		case "auw":
			return session.write(body);
		case "aue":
			session.closeBurst();
			session.over = true;
			return "ret=0";
		case "grs":
			return session.result();
		case "sse":
			sessions.remove(query.get("sid"));
			return "ret=0";
		default:
			return "ret=30003";
		}
	}

	private String begin(Map<String, String> query, Map<String, String> config) {
		int busy = number(config.get("busy"));
		if (busy > 0 && number(query.get("try")) <= busy) {
			return "ret=10129";
		}
		String sid = "sid" + (++nextId);
		Session session = new Session();
		session.vad = "1".equals(query.get("vad"));
		session.grammar = !query.getOrDefault("grammar", "").isEmpty();
		session.hold = "1".equals(config.get("hold"));
		sessions.put(sid, session);
		return "ret=0,sid=" + sid;
	}

	/** The state of one recognition session, built from the audio written to it. */
	private static class Session {
		boolean vad;
		boolean grammar;
		boolean hold;
		boolean over;
		long position = 0;
		long burstStart = -1;
		long lastVoiced = -1;
		int ep = 0;
		int reported = 0;
		byte odd = 0;
		boolean hasOdd = false;
		StringBuilder digits = new StringBuilder();
		StringBuilder floorDigits = new StringBuilder();

		String write(byte[] audio) {
			double sum = 0;
			int count = 0;
			boolean voiceBefore = lastVoiced >= 0;
			for (int i = 0; i < audio.length; i++) {
				if (!hasOdd) {
					odd = audio[i];
					hasOdd = true;
					continue;
				}
				hasOdd = false;
				int sample = (short) ((odd & 0xff) | (audio[i] << 8));
				sum += (double) sample * sample;
				count++;
				sample(sample);
			}
			if (lastVoiced >= 0) {
				boolean ended = vad && position - 1 - lastVoiced >= RATE * 600 / 1000;
				ep = ep == 3 || ended ? 3 : voiceBefore ? 2 : 1;
			}
			int rms = count == 0 ? 0 : (int) Math.sqrt(sum / count);
			int rs = !grammar && digits.length() > reported ? 1 : 0;
			return "ret=0,ep=" + ep + ",vol=" + Math.min(30, rms * 30 / 10000) + ",rs=" + rs;
		}

		void sample(int sample) {
			if (Math.abs(sample) > 1000) {
				if (burstStart < 0) {
					burstStart = position;
				}
				lastVoiced = position;
			} else if (burstStart >= 0 && position - lastVoiced >= RATE / 10) {
				closeBurst();
			}
			position++;
		}

		void closeBurst() {
			if (burstStart < 0) {
				return;
			}
			double tenths = (lastVoiced - burstStart) * 1000.0 / RATE / 100;
			digits.append(Math.round(tenths) % 10);
			floorDigits.append((long) Math.floor(tenths) % 10);
			burstStart = -1;
		}

		String result() {
			if (over) {
				return hold ? "ret=0,rss=none\n" : "ret=0,rss=over\n" + (grammar ? nBest() : line(1));
			}
			if (!grammar && digits.length() > reported) {
				reported = digits.length();
				return "ret=0,rss=partial\n" + line(0);
			}
			return "ret=0,rss=none\n";
		}

		String line(int last) {
			return digits.length() == 0 ? "" : "text=" + digits + ";ls=" + last;
		}

		String nBest() {
			if (digits.length() == 0) {
				return "";
			}
			String best = "text=" + digits + ";ls=1;sem=digits:" + digits;
			if (floorDigits.toString().equals(digits.toString())) {
				return best;
			}
			return best + "\ntext=" + floorDigits + ";ls=1;sem=digits:" + floorDigits;
		}
	}

	private static Map<String, String> parse(String text, String separator, boolean decode) {
		Map<String, String> values = new HashMap<String, String>();
		for (String part : text == null ? new String[0] : text.split(separator)) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				String value = part.substring(eq + 1);
				values.put(part.substring(0, eq), decode ? decode(value) : value);
			}
		}
		return values;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
