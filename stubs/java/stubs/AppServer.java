/*
 * Stand-in for the LookLook app server and its weibo relay (Sina, Renren, Tencent), on
 * app.example:8081 (stubs/hosts maps the name to 127.0.0.1). It holds users, diaries with their
 * praisers, collectors and comment groups, weibo comment lists and files, seeded from
 * stubs/data/looklook/; every call answers from that state and changes it. Status "0" done, "1"
 * refused, "2" unknown.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppServer {
	public static final String HOST = "http://app.example:8081";
	private static final File DATA = new File("stubs/data/looklook");
	/** AMR-NB frame sizes by frame type, the header byte included. */
	private static final int[] AMR_FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

	/** One request as received: its path and its form (empty for uploads). */
	public static class Request {
		public final String path;
		public final Map<String, String> form;

		Request(String path, Map<String, String> form) {
			this.path = path;
			this.form = form;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private Map<String, JsonObject> users;
	private JsonArray diaries;
	private JsonObject weibo;
	private JsonObject renrenUsers;
	private int nextId = 100;

	private AppServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
		server.createContext("/", this::handle);
		reset();
	}

	public static AppServer start() throws IOException {
		AppServer s = new AppServer();
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	/** Re-seeds the state from stubs/data/looklook and forgets the requests and uploads. */
	public synchronized void reset() throws IOException {
		users = new HashMap<>();
		for (JsonElement u : read("users.json").getAsJsonArray()) {
			users.put(str(u.getAsJsonObject(), "userid"), u.getAsJsonObject());
		}
		diaries = read("diaries.json").getAsJsonArray();
		weibo = read("weibo.json").getAsJsonObject();
		renrenUsers = read("renren_users.json").getAsJsonObject();
		requests.clear();
		uploads.clear();
	}

	public synchronized List<Request> requests() {
		return new ArrayList<>(requests);
	}

	/** The login answer of a seeded user, as JSON. */
	public String login(String uid) throws IOException {
		for (JsonElement l : read("login.json").getAsJsonArray()) {
			if (uid.equals(str(l.getAsJsonObject(), "userid"))) {
				return l.toString();
			}
		}
		return null;
	}

	/** A diary's state as the server holds it (owner, praisers, collectors, groups). */
	public synchronized JsonObject diary(String diaryid) {
		return findDiary(diaryid);
	}

	/** Uploaded bytes under their files/ path, or null. */
	public synchronized byte[] upload(String path) {
		return uploads.get(path);
	}

	/** A weibo post's comment list. */
	public synchronized JsonArray weiboComments(String service, String weiboid) {
		return weibo.getAsJsonObject(service).getAsJsonArray(weiboid);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		byte[] answer;
		String type = "application/json; charset=utf-8";
		synchronized (this) {
			if (path.startsWith("/files/")) {
				answer = file(path.substring(7));
				type = "application/octet-stream";
			} else if (path.startsWith("/upload/audio/")) {
				requests.add(new Request(path, new HashMap<>()));
				answer = uploadAudio(path.substring(14), body);
			} else {
				Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
				requests.add(new Request(path, form));
				JsonElement json = answer(path, form);
				answer = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		}
		ex.close();
	}

	private JsonElement answer(String path, Map<String, String> f) {
		String uid = f.get("uid");
		switch (path) {
		case "/diary/shareinfo":
			return shareInfo(f.get("diaryid"), f.get("diaryids"));
		case "/diary/enjoy":
		case "/diary/unenjoy":
			return mark(f.get("diaryid"), "praisers", uid, path.equals("/diary/enjoy"));
		case "/diary/collect":
		case "/diary/uncollect":
			return mark(f.get("diaryid"), "collectors", uid, path.equals("/diary/collect"));
		case "/diary/permission":
			return permission(f.get("diaryid"), uid, f.get("publish_status"));
		case "/comment/add":
			return addComment(f);
		case "/comment/delete":
			return deleteComment(f.get("publishid"), f.get("commentid"), uid);
		case "/weibo/sina/comments":
			return cut("sina", f) == null ? null : wrap("comments", cut("sina", f));
		case "/weibo/renren/comments":
			return cut("renren", f) == null ? null : wrap("response", cut("renren", f));
		case "/weibo/tencent/comments":
			return cut("tencent", f) == null ? null : wrap("data", wrap("info", cut("tencent", f)));
		case "/weibo/sina/reply":
		case "/weibo/tencent/reply":
			return reply(path.split("/")[2], f.get("weiboid"), f.get("cid"), f.get("text"), uid);
		case "/weibo/renren/users":
			return renrenUsers(f.get("ids"));
		default:
			return null;
		}
	}

	private JsonObject shareInfo(String diaryid, String diaryids) {
		JsonObject d = findDiary(diaryid);
		if (d == null) {
			return status("2");
		}
		JsonObject r = status("0");
		r.addProperty("sharecontent", str(d, "sharecontent"));
		JsonObject idr = new JsonObject();
		idr.addProperty("diaryid", diaryid);
		idr.addProperty("userid", str(d, "userid"));
		r.add("diaryidr", idr);
		JsonArray list = new JsonArray();
		for (String id : diaryids.split(",")) {
			JsonObject one = findDiary(id);
			if (one != null) {
				list.add(myDiary(one));
			}
		}
		r.add("diaries", list);
		JsonArray heads = new JsonArray();
		for (JsonElement u : d.getAsJsonArray("praisers")) {
			JsonObject h = new JsonObject();
			h.addProperty("userid", u.getAsString());
			h.addProperty("headimageurl", str(users.get(u.getAsString()), "headimageurl"));
			heads.add(h);
		}
		r.add("enjoyheadurl", heads);
		JsonArray groups = new JsonArray();
		for (JsonElement g : d.getAsJsonArray("groups")) {
			groups.add(group(g.getAsJsonObject()));
		}
		r.add("commentlistr", groups);
		return r;
	}

	private JsonObject myDiary(JsonObject d) {
		JsonObject m = new JsonObject();
		for (String k : new String[] { "diaryid", "diaryuuid", "userid", "publish_status", "join_safebox", "mainurl" }) {
			m.addProperty(k, str(d, k));
		}
		JsonObject owner = users.get(str(d, "userid"));
		m.addProperty("nickname", str(owner, "nickname"));
		m.addProperty("headimageurl", str(owner, "headimageurl"));
		return m;
	}

	/** A group as answered: public groups with all their comments, weibo groups empty. */
	private JsonObject group(JsonObject g) {
		JsonObject r = new JsonObject();
		for (String k : new String[] { "share_status", "publishid", "weiboid", "share_time" }) {
			r.addProperty(k, str(g, k));
		}
		JsonArray comments = new JsonArray();
		if (g.has("comments")) {
			for (JsonElement c : g.getAsJsonArray("comments")) {
				JsonObject o = c.getAsJsonObject().deepCopy();
				JsonObject author = users.get(str(o, "userid"));
				o.addProperty("nickname", str(author, "nickname"));
				o.addProperty("headimageurl", str(author, "headimageurl"));
				o.addProperty("sex", str(author, "sex"));
				o.addProperty("publishid", str(g, "publishid"));
				comments.add(o);
			}
		}
		r.addProperty("comment_count", String.valueOf(comments.size()));
		r.add("comments", comments);
		return r;
	}

	private JsonObject mark(String diaryid, String list, String uid, boolean add) {
		JsonObject d = findDiary(diaryid);
		if (d == null || !users.containsKey(uid)) {
			return status("2");
		}
		JsonArray a = d.getAsJsonArray(list);
		a.remove(new com.google.gson.JsonPrimitive(uid));
		if (add) {
			JsonArray n = new JsonArray();
			n.add(uid);
			n.addAll(a);
			d.add(list, n);
		}
		return status("0");
	}

	private JsonObject permission(String diaryid, String uid, String publishStatus) {
		JsonObject d = findDiary(diaryid);
		if (d == null) {
			return status("2");
		}
		if (!str(d, "userid").equals(uid)) {
			return status("1");
		}
		d.addProperty("publish_status", publishStatus);
		return status("0");
	}

	private JsonObject addComment(Map<String, String> f) {
		JsonObject g = findGroup(f.get("publishid"));
		if (g == null || !users.containsKey(f.get("uid"))) {
			return status("2");
		}
		String cid = "c" + nextId++;
		String way = f.get("commentway");
		JsonObject c = new JsonObject();
		c.addProperty("commentid", cid);
		c.addProperty("commentuuid", f.get("commentuuid"));
		c.addProperty("userid", f.get("uid"));
		c.addProperty("createtime", String.valueOf(System.currentTimeMillis()));
		c.addProperty("commentcontent", f.get("content"));
		c.addProperty("commentway", way);
		c.addProperty("commenttype", f.get("commenttype"));
		JsonObject replied = findComment(g, f.get("commentid"));
		c.addProperty("replynickname", replied == null ? "" : str(users.get(str(replied, "userid")), "nickname"));
		c.addProperty("audiourl", "");
		c.addProperty("playtime", "");
		JsonArray n = new JsonArray();
		n.add(c);
		n.addAll(g.getAsJsonArray("comments"));
		g.add("comments", n);
		JsonObject r = status("0");
		r.addProperty("commentid", cid);
		r.addProperty("commentuuid", f.get("commentuuid"));
		r.addProperty("audiopath", "2".equals(way) || "3".equals(way) ? "/upload/audio/" + cid : "");
		return r;
	}

	private JsonObject deleteComment(String publishid, String commentid, String uid) {
		JsonObject g = findGroup(publishid);
		JsonObject c = g == null ? null : findComment(g, commentid);
		if (c == null) {
			return status("2");
		}
		if (!str(c, "userid").equals(uid) && !str(ownerOf(publishid), "userid").equals(uid)) {
			return status("1");
		}
		g.getAsJsonArray("comments").remove(c);
		return status("0");
	}

	private byte[] uploadAudio(String commentid, byte[] body) {
		for (JsonElement d : diaries) {
			for (JsonElement g : d.getAsJsonObject().getAsJsonArray("groups")) {
				JsonObject c = findComment(g.getAsJsonObject(), commentid);
				if (c != null) {
					uploads.put("audio/" + commentid + ".amr", body);
					c.addProperty("audiourl", HOST + "/files/audio/" + commentid + ".amr");
					c.addProperty("playtime", String.valueOf(amrMillis(body) / 1000));
					return status("0").toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		}
		return status("2").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The length of an AMR-NB file: one frame per 20 ms after the "#!AMR\n" header. */
	private static long amrMillis(byte[] amr) {
		long frames = 0;
		for (int i = 6; i < amr.length; i += AMR_FRAME[(amr[i] >> 3) & 15]) {
			frames++;
		}
		return frames * 20;
	}

	/** The page of a weibo post's comments that count and page ask for; null for an unknown post. */
	private JsonArray cut(String service, Map<String, String> f) {
		JsonArray all = weibo.getAsJsonObject(service).getAsJsonArray(f.get("weiboid"));
		if (all == null) {
			return null;
		}
		JsonArray r = new JsonArray();
		int count = Integer.parseInt(f.get("count"));
		int from = (Integer.parseInt(f.get("page")) - 1) * count;
		for (int i = from; i < Math.min(all.size(), from + count); i++) {
			r.add(all.get(i));
		}
		return r;
	}

	private JsonObject reply(String service, String weiboid, String cid, String text, String uid) {
		JsonArray all = weibo.getAsJsonObject(service).getAsJsonArray(weiboid);
		boolean known = false;
		for (int i = 0; all != null && i < all.size(); i++) {
			known |= cid.equals(all.get(i).getAsJsonObject().get("id").getAsString());
		}
		JsonObject r = new JsonObject();
		r.addProperty("result", known && users.containsKey(uid));
		if (r.get("result").getAsBoolean()) {
			JsonObject user = users.get(uid);
			long id = nextId++;
			JsonObject c = new JsonObject();
			if (service.equals("sina")) {
				c.addProperty("id", id);
				c.addProperty("text", text);
				c.addProperty("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
				JsonObject u = new JsonObject();
				u.addProperty("name", str(user, "nickname"));
				u.addProperty("profile_image_url", str(user, "headimageurl"));
				c.add("user", u);
			} else {
				c.addProperty("id", String.valueOf(id));
				c.addProperty("head", str(user, "headimageurl"));
				c.addProperty("nick", str(user, "nickname"));
				c.addProperty("text", text);
				c.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			}
			JsonArray n = new JsonArray();
			n.add(c);
			n.addAll(all);
			weibo.getAsJsonObject(service).add(weiboid, n);
		}
		return r;
	}

	private JsonObject renrenUsers(String ids) {
		JsonObject r = new JsonObject();
		for (String id : ids.split(",")) {
			if (renrenUsers.has(id)) {
				r.add(id, renrenUsers.get(id));
			}
		}
		return r;
	}

	private byte[] file(String path) throws IOException {
		if (uploads.containsKey(path)) {
			return uploads.get(path);
		}
		File f = new File(DATA, "files/" + path);
		return path.contains("..") || !f.isFile() ? null : Files.readAllBytes(f.toPath());
	}

	private JsonObject findDiary(String diaryid) {
		for (JsonElement d : diaries) {
			if (str(d.getAsJsonObject(), "diaryid").equals(diaryid)) {
				return d.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject findGroup(String publishid) {
		JsonObject d = ownerOf(publishid);
		if (d != null) {
			for (JsonElement g : d.getAsJsonArray("groups")) {
				if (str(g.getAsJsonObject(), "publishid").equals(publishid) && g.getAsJsonObject().has("comments")) {
					return g.getAsJsonObject();
				}
			}
		}
		return null;
	}

	/** The diary that holds the group with this publishid. */
	private JsonObject ownerOf(String publishid) {
		for (JsonElement d : diaries) {
			for (JsonElement g : d.getAsJsonObject().getAsJsonArray("groups")) {
				if (str(g.getAsJsonObject(), "publishid").equals(publishid)) {
					return d.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private static JsonObject findComment(JsonObject group, String commentid) {
		if (group.has("comments")) {
			for (JsonElement c : group.getAsJsonArray("comments")) {
				if (str(c.getAsJsonObject(), "commentid").equals(commentid)) {
					return c.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private static JsonObject status(String status) {
		JsonObject r = new JsonObject();
		r.addProperty("status", status);
		return r;
	}

	private static JsonObject wrap(String name, JsonElement value) {
		JsonObject r = new JsonObject();
		r.add(name, value);
		return r;
	}

	private static String str(JsonObject o, String key) {
		return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
