/*
 * Stand-in for the company's HTTPS API server, which can't be had here. It answers every call the app
 * makes, on all of the app's API host names (pointed at 127.0.0.1 by build/tls.sh's hosts file), from
 * its own in-memory state seeded with a small company: members, groups, feeds with comments, images and
 * attachments, direct messages, notifications and shared files. Images are small PNGs it makes.
 * Start it alone with main(), or in the app's JVM with start().
 */
package com.bridarex.quik2.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubApiServer {
	public static final String PASSWORD = "quik1234";
	static final String FILES = "https://api.quik.co.kr/files/";
	static final long BASE_DATE = 1780000000L;

	private static HttpsServer server;
	/** The state that the running server answers from; reset() seeds a new one. */
	public static StubApiServer current = new StubApiServer();

	public static class Member {
		public String id, login, name, department, position, phone, mobile, email, email1, birthday, bio;
		public boolean admin;
		public Set<String> groups = new HashSet<>();
	}

	public static class FileRec {
		public int id;
		public String name, type, link = "", groupId;
		public byte[] bytes;
	}

	public static class Message {
		public int id, thread;
		public long date;
		public String text, groupId, author;
		public boolean notice;
		public Set<String> likes = new HashSet<>(), favorites = new HashSet<>();
		public List<FileRec> images = new ArrayList<>(), attachments = new ArrayList<>();
		public List<Message> comments = new ArrayList<>();
	}

	public static class Dm {
		public int id;
		public String from, to, text;
		public long date;
		public boolean read;
	}

	public static class Note {
		public String member, text, type, threadId = "", colleagueId = "";
		public long date;
		public boolean read;
	}

	public final Map<String, Member> members = new LinkedHashMap<>();
	public final Map<String, String> groups = new LinkedHashMap<>();
	public final Map<String, String> tokens = new HashMap<>();
	/** member id to the push registration it sent through gcm.json */
	public final Map<String, String> registrations = new HashMap<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<FileRec> files = new ArrayList<>();
	public final List<Dm> dms = new ArrayList<>();
	public final List<Note> notes = new ArrayList<>();
	int nextId = 1000;

	StubApiServer() {
		String[] first = {"Minsu", "Jiwoo", "Seoyeon", "Hyunwoo", "Yuna", "Dohyun", "Sora", "Jihoon", "Eunji", "Taeyang",
				"Hana", "Junho", "Mina", "Sungmin", "Boram", "Kyungsoo", "Nari", "Wonjin", "Haeun", "Siwoo",
				"Dabin", "Inho", "Yerin", "Gunwoo", "Somin"};
		String[] last = {"Kim", "Lee", "Park", "Choi", "Jung"};
		String[] departments = {"Sales", "Engineering", "Design", "HR", "Finance"};
		String[] positions = {"Manager", "Engineer", "Designer", "Lead", "Associate"};
		for (int i = 1; i <= first.length; i++) {
			Member m = new Member();
			m.id = String.valueOf(i);
			m.name = first[i - 1] + " " + last[i % 5];
			m.login = (first[i - 1] + "." + last[i % 5]).toLowerCase();
			m.department = i == 24 ? "" : departments[i % 5];
			m.position = i == 24 ? "" : positions[(i / 5) % 5];
			m.phone = i % 5 == 0 || i == 25 ? "" : "02-555-" + (1000 + i);
			m.mobile = i % 4 == 0 || i == 25 ? "" : "010-4000-" + (2000 + i);
			m.email = m.login + "@quik.example";
			m.email1 = i % 3 == 0 ? m.login + "@home.example" : "";
			m.birthday = i % 2 == 0 ? "1990-0" + (i % 9 + 1) + "-1" + (i % 10) : "";
			m.bio = i % 3 == 1 ? "Working on " + departments[i % 5].toLowerCase() + " at Quik." : "";
			m.admin = i <= 2;
			members.put(m.id, m);
		}
		groups.put("1", "Engineering");
		groups.put("2", "Product launch");
		groups.put("3", "Book club");
		for (Member m : members.values()) {
			int i = Integer.parseInt(m.id);
			if (i % 2 == 1) m.groups.add("1");
			if (i <= 10) m.groups.add("2");
			if (i % 3 == 1) m.groups.add("3");
		}
		// 20 older notices and Engineering messages, so that those feeds fill more than a page of 20
		for (int k = 0; k < 20; k++) {
			Message msg = new Message();
			msg.id = 960 + k;
			msg.thread = msg.id;
			msg.date = BASE_DATE - (200 - k) * 3600L;
			msg.notice = k % 2 == 0;
			msg.author = msg.notice ? "2" : "5";
			msg.groupId = msg.notice ? null : "1";
			msg.text = (msg.notice ? "Old notice " : "Old message ") + k;
			messages.add(msg);
		}
		// 80 messages: company, notice and group feeds, oldest first
		int n = 80;
		for (int k = 0; k < n; k++) {
			Message msg = new Message();
			msg.id = nextId++;
			msg.thread = msg.id;
			msg.date = BASE_DATE - (n - k) * 3600L;
			msg.author = String.valueOf(k % 7 + 1);
			if (k % 4 == 1) {
				msg.notice = true;
				msg.author = String.valueOf(k % 2 + 1);
			} else if (k % 4 == 2) {
				msg.groupId = k % 3 == 0 ? "2" : "1";
			}
			msg.text = (msg.notice ? "Notice " : "Message ") + k + ": " + (k % 2 == 0 ? "weekly update & plans" : "lunch at <noon>");
			for (Member m : members.values())
				if ((Integer.parseInt(m.id) + k) % 3 == 0) msg.likes.add(m.id);
			if (k % 3 == 0) msg.favorites.add("1");
			if (k % 4 == 0) msg.images.add(file(msg.groupId, "photo" + k + ".png", null, png(8, 6, 0x3366cc + k)));
			if (k % 3 == 0) {
				String[] names = {"agenda" + k + ".html", "notes" + k + ".txt", "link" + k};
				String name = names[(k / 3) % 3];
				if (name.startsWith("link")) msg.attachments.add(file(msg.groupId, name, "https://www.example.com/docs/" + k, null));
				else msg.attachments.add(file(msg.groupId, name, null,
						(name.endsWith(".html") ? "<html><body><h1>Agenda " + k + "</h1></body></html>" : "Notes of message " + k + "\n").getBytes(StandardCharsets.UTF_8)));
			}
			messages.add(msg);
		}
		for (Message msg : messages) {
			for (int c = 0; c < (msg.id % 5); c++) {
				Message comment = new Message();
				comment.id = nextId++;
				comment.thread = msg.id;
				comment.date = msg.date + 60 * (c + 1);
				comment.author = String.valueOf((msg.id + c) % 6 + 1);
				comment.text = "Comment " + (c + 1) + " on " + msg.id;
				if ((comment.id + 1) % 3 == 0) comment.likes.add("1");
				msg.comments.add(comment);
			}
		}
		String[] lines = {"Hi, do you have a minute?", "Sure, what's up?", "Can you review my draft?", "On it.", "Thanks!"};
		for (int p = 2; p <= 6; p++) {
			for (int k = 0; k < p; k++) {
				Dm dm = new Dm();
				dm.id = nextId++;
				boolean mine = k % 2 == 1;
				dm.from = mine ? "1" : String.valueOf(p);
				dm.to = mine ? String.valueOf(p) : "1";
				dm.text = lines[k % lines.length];
				dm.date = BASE_DATE - (10 - p) * 7200L + k * 60L;
				dm.read = mine || k < p - 1 || p % 2 == 0;
				dms.add(dm);
			}
		}
		Dm other = new Dm();
		other.id = nextId++;
		other.from = "2";
		other.to = "3";
		other.text = "Not for member 1";
		other.date = BASE_DATE;
		dms.add(other);
		for (int k = 0; k < 6; k++) {
			Note note = new Note();
			note.member = "1";
			note.date = BASE_DATE - k * 1800L;
			note.read = k >= 3;
			if (k % 3 == 2) {
				note.type = "3";
				note.text = "Your storage is almost full";
			} else if (k % 2 == 0) {
				Message msg = messages.get(messages.size() - 1 - k);
				note.type = "1";
				note.threadId = String.valueOf(msg.thread);
				note.text = members.get(msg.author).name + " posted a message";
			} else {
				note.type = "2";
				note.colleagueId = String.valueOf(k + 10);
				note.text = members.get(note.colleagueId).name + " joined the company";
			}
			notes.add(note);
		}
	}

	FileRec file(String groupId, String name, String link, byte[] bytes) {
		FileRec f = new FileRec();
		f.id = 5000 + files.size();
		f.name = name;
		f.groupId = groupId;
		f.bytes = bytes;
		if (link != null) {
			f.type = "link";
			f.link = link;
		} else {
			f.type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		}
		files.add(f);
		return f;
	}

	public static byte[] png(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/** Binds 127.0.0.1:443 once per JVM, with the keystore that build/tls.sh made. */
	public static synchronized void start() throws Exception {
		if (server != null) return;
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", StubApiServer::handle);
		server.start();
	}

	public static synchronized void reset() {
		current = new StubApiServer();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stub API server on https://127.0.0.1:443; sign in as " + current.members.get("1").login + " / " + PASSWORD);
	}

	static void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] request = exchange.getRequestBody().readAllBytes();
			Map<String, String> params = new HashMap<>();
			Map<String, byte[]> uploads = new LinkedHashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (contentType.startsWith("multipart/form-data"))
				parseMultipart(request, contentType.substring(contentType.indexOf("boundary=") + 9), params, uploads);
			else
				parseForm(new String(request, StandardCharsets.UTF_8), params);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Bearer ") && !params.containsKey("access_token"))
				params.put("access_token", auth.substring(7));
			if (path.startsWith("/files/")) {
				byte[] bytes;
				synchronized (StubApiServer.class) {
					bytes = current.fileBytes(path.substring(7));
				}
				if (bytes == null) {
					status = 404;
					bytes = new byte[0];
				}
				type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
				body = bytes;
			} else {
				Object reply;
				synchronized (StubApiServer.class) {
					reply = current.api(path, params, uploads);
				}
				body = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = ("{\"error\":\"SERVER_ERROR\",\"error_description\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static void parseMultipart(byte[] request, String boundary, Map<String, String> params, Map<String, byte[]> uploads) {
		String all = new String(request, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String headers = part.substring(0, split);
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			if (filename.find()) uploads.put(filename.group(1), content);
			else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
		}
	}

	byte[] fileBytes(String name) {
		Matcher profile = Pattern.compile("profile/(\\d+)_([smlo])\\.png").matcher(name);
		if (profile.matches() && members.containsKey(profile.group(1))) {
			int size = "smlo".indexOf(profile.group(2)) * 16 + 16;
			return png(size, size, 0x204080 + Integer.parseInt(profile.group(1)) * 0x0a0905);
		}
		Matcher file = Pattern.compile("(\\d+)/(download|image\\.png|thumb\\.png)").matcher(name);
		if (!file.matches()) return null;
		for (FileRec f : files) {
			if (f.id != Integer.parseInt(file.group(1))) continue;
			if (file.group(2).equals("thumb.png")) return png(4, 4, f.type.equals("link") ? 0x2e9d4a : 0x8899aa);
			return f.bytes;
		}
		return null;
	}

	static JSONObject error(String error, String description) throws JSONException {
		return new JSONObject().put("error", error).put("error_description", description);
	}

	Object api(String path, Map<String, String> p, Map<String, byte[]> uploads) throws JSONException {
		if (path.equals("/oauth2/token.json")) {
			for (Member m : members.values()) {
				if (m.login.equals(p.get("username")) && PASSWORD.equals(p.get("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, m.id);
					return new JSONObject().put("access_token", token).put("token_type", "bearer");
				}
			}
			return error("invalid_grant", "The id or password is wrong.");
		}
		if (!path.startsWith("/v2/")) return error("NOT_FOUND", path);
		String me = tokens.get(p.get("access_token"));
		if (me == null) return error("INVALID_ACCESS_TOKEN", "Sign in again.");
		path = path.substring(4);
		int cursor = Integer.parseInt(p.getOrDefault("cursor", "0"));
		int count = Integer.parseInt(p.getOrDefault("count", "20"));
		String q = p.getOrDefault("q", "").toLowerCase();
		Matcher m;
		switch (path) {
			case "android_logout.json":
				tokens.remove(p.get("access_token"));
				return ok();
			case "gcm.json":
				registrations.put(me, p.get("registration_id"));
				return ok();
			case "users/current.json": {
				int unreadNotes = 0, unreadDms = 0;
				for (Note note : notes)
					if (note.member.equals(me) && !note.read) unreadNotes++;
				for (Dm dm : dms)
					if (dm.to.equals(me) && !dm.read) unreadDms++;
				return person(members.get(me)).put("quik", new JSONObject().put("name", "Bridarex Inc."))
						.put("new_noti_count", unreadNotes).put("new_dm_count", unreadDms);
			}
			case "users.json": {
				JSONArray out = new JSONArray();
				List<Member> found = new ArrayList<>();
				for (Member member : members.values())
					if (member.name.toLowerCase().contains(q)) found.add(member);
				for (int i = cursor; i < found.size() && i < cursor + count; i++)
					out.put(person(found.get(i)));
				return out;
			}
			case "groups/joined.json": {
				List<String> joined = new ArrayList<>();
				for (String id : groups.keySet())
					if (members.get(me).groups.contains(id)) joined.add(id);
				JSONArray out = new JSONArray();
				for (int i = cursor; i < joined.size() && i < cursor + count; i++)
					out.put(group(joined.get(i)));
				return out;
			}
			case "messages/company.json":
				return feed(me, p, msg -> msg.groupId == null && !msg.notice && msg.text.toLowerCase().contains(q));
			case "messages/myfeeds.json":
				return feed(me, p, msg -> msg.author.equals(me) && msg.text.toLowerCase().contains(q));
			case "messages/notice.json":
				return feed(me, p, msg -> msg.notice);
			case "messages/favorites.json": {
				JSONArray out = new JSONArray();
				List<Message> favorites = new ArrayList<>();
				for (int i = messages.size() - 1; i >= 0; i--)
					if (messages.get(i).favorites.contains(me)) favorites.add(messages.get(i));
				for (int i = cursor; i < favorites.size() && i < cursor + count; i++)
					out.put(message(favorites.get(i), me, false));
				return out;
			}
			case "messages/create.json":
				return create(me, p, uploads);
			case "messages/like.json":
			case "messages/unlike.json":
			case "messages/bookmark.json":
			case "messages/unbookmark.json":
			case "messages/delete.json":
				return change(me, path.substring(9, path.length() - 5), p.get("message_id"));
			case "dm/timeline.json": {
				List<Dm> mine = new ArrayList<>();
				for (int i = dms.size() - 1; i >= 0; i--)
					if (dms.get(i).from.equals(me) || dms.get(i).to.equals(me)) mine.add(dms.get(i));
				mine.sort((a, b) -> Long.compare(b.date, a.date));
				JSONArray out = new JSONArray();
				for (int i = cursor; i < mine.size() && i < cursor + count; i++) {
					out.put(dm(mine.get(i), me));
					if (mine.get(i).to.equals(me)) mine.get(i).read = true;
				}
				return out;
			}
			case "dm/new.json": {
				if (!members.containsKey(p.get("member_id")) || p.getOrDefault("text", "").trim().isEmpty())
					return error("INVALID_REQUEST", "A member and a text are needed.");
				Dm dm = new Dm();
				dm.id = nextId++;
				dm.from = me;
				dm.to = p.get("member_id");
				dm.text = p.get("text");
				dm.date = System.currentTimeMillis() / 1000;
				dms.add(dm);
				return dm(dm, me);
			}
			case "notifications.json": {
				JSONArray out = new JSONArray();
				for (Note note : notes) {
					if (!note.member.equals(me)) continue;
					out.put(new JSONObject().put("text", note.text).put("date", note.date).put("type", note.type)
							.put("read", note.read).put("thread_id", note.threadId).put("colleague_id", note.colleagueId));
					note.read = true;
				}
				return out;
			}
			case "files.json":
				return files(cursor, count, f -> f.name.toLowerCase().contains(q));
		}
		if ((m = Pattern.compile("users/(\\d+)\\.json").matcher(path)).matches() && members.containsKey(m.group(1)))
			return person(members.get(m.group(1)));
		if ((m = Pattern.compile("messages/in_group/(\\d+)\\.json").matcher(path)).matches()) {
			String groupId = m.group(1);
			return feed(me, p, msg -> groupId.equals(msg.groupId));
		}
		if ((m = Pattern.compile("messages/in_thread/(\\d+)\\.json").matcher(path)).matches()) {
			Message msg = find(Integer.parseInt(m.group(1)));
			return msg == null ? error("NOT_FOUND", "No such message.") : message(msg, me, true);
		}
		if ((m = Pattern.compile("files/in_group/(\\d+)\\.json").matcher(path)).matches()) {
			String groupId = m.group(1);
			return files(cursor, count, f -> groupId.equals(f.groupId));
		}
		return error("NOT_FOUND", path);
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("error", "0");
	}

	JSONArray feed(String me, Map<String, String> p, Predicate<Message> filter) throws JSONException {
		int olderThan = Integer.parseInt(p.getOrDefault("older_than", "0"));
		int count = Integer.parseInt(p.getOrDefault("count", "20"));
		JSONArray out = new JSONArray();
		for (int i = messages.size() - 1; i >= 0 && out.length() < count; i--) {
			Message msg = messages.get(i);
			if ((olderThan == 0 || msg.id < olderThan) && filter.test(msg)) out.put(message(msg, me, false));
		}
		return out;
	}

	JSONArray files(int cursor, int count, Predicate<FileRec> filter) throws JSONException {
		List<FileRec> found = new ArrayList<>();
		for (int i = files.size() - 1; i >= 0; i--)
			if (filter.test(files.get(i))) found.add(files.get(i));
		JSONArray out = new JSONArray();
		for (int i = cursor; i < found.size() && i < cursor + count; i++)
			out.put(file(found.get(i)));
		return out;
	}

	public Message find(int id) {
		for (Message msg : messages) {
			if (msg.id == id) return msg;
			for (Message comment : msg.comments)
				if (comment.id == id) return comment;
		}
		return null;
	}

	Object create(String me, Map<String, String> p, Map<String, byte[]> uploads) throws JSONException {
		String text = p.getOrDefault("text", "");
		if (text.trim().isEmpty()) return error("EMPTY_TEXT", "Write something first.");
		Message msg = new Message();
		msg.id = nextId++;
		msg.author = me;
		msg.text = text;
		msg.date = System.currentTimeMillis() / 1000;
		if (p.containsKey("thread_id")) {
			Message thread = find(Integer.parseInt(p.get("thread_id")));
			if (thread == null || thread.thread != thread.id) return error("NOT_FOUND", "No such message.");
			msg.thread = thread.id;
			thread.comments.add(msg);
			return message(msg, me, false);
		}
		msg.thread = msg.id;
		if ("true".equals(p.get("notice"))) {
			if (!members.get(me).admin) return error("FORBIDDEN", "Only admins can post notices.");
			msg.notice = true;
		} else if (p.containsKey("group_id")) {
			if (!groups.containsKey(p.get("group_id"))) return error("NOT_FOUND", "No such group.");
			msg.groupId = p.get("group_id");
		}
		for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
			String name = upload.getKey().toLowerCase();
			boolean image = name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif");
			(image ? msg.images : msg.attachments).add(file(msg.groupId, upload.getKey(), null, upload.getValue()));
		}
		messages.add(msg);
		return message(msg, me, false);
	}

	JSONObject change(String me, String action, String messageId) throws JSONException {
		Message msg = messageId == null ? null : find(Integer.parseInt(messageId));
		if (msg == null) return error("NOT_FOUND", "No such message.");
		switch (action) {
			case "like": msg.likes.add(me); break;
			case "unlike": msg.likes.remove(me); break;
			case "bookmark": msg.favorites.add(me); break;
			case "unbookmark": msg.favorites.remove(me); break;
			default:
				if (!msg.author.equals(me)) return error("FORBIDDEN", "You can delete only your own messages.");
				if (!messages.remove(msg))
					find(msg.thread).comments.remove(msg);
		}
		return ok();
	}

	JSONObject person(Member m) throws JSONException {
		String picture = FILES + "profile/" + m.id;
		return new JSONObject().put("id", m.id).put("name", m.name).put("department", m.department)
				.put("position", m.position).put("profile_image_url", picture + "_s.png")
				.put("profile_image_url_medium", picture + "_m.png").put("profile_image_url_large", picture + "_l.png")
				.put("profile_image_url_original", picture + "_o.png").put("email", m.email).put("email1", m.email1)
				.put("phone", m.phone).put("mobile", m.mobile).put("birthday", m.birthday).put("bio", m.bio)
				.put("admin", m.admin);
	}

	JSONObject group(String id) throws JSONException {
		return new JSONObject().put("id", id).put("name", groups.get(id));
	}

	JSONObject file(FileRec f) throws JSONException {
		String url = FILES + f.id + "/";
		return new JSONObject().put("id", f.id).put("filename", f.name).put("filetype", f.type)
				.put("filesize", f.bytes == null ? 0 : f.bytes.length).put("link", f.link)
				.put("download_url", f.bytes == null ? "" : url + "download")
				.put("image_url", url + "image.png").put("thumb_url", url + "thumb.png");
	}

	JSONObject message(Message msg, String me, boolean allComments) throws JSONException {
		JSONArray images = new JSONArray(), attachments = new JSONArray(), comments = new JSONArray();
		for (FileRec f : msg.images) images.put(file(f));
		for (FileRec f : msg.attachments) attachments.put(file(f));
		// a feed page carries the latest two comments, a thread all of them
		int from = allComments ? 0 : Math.max(0, msg.comments.size() - 2);
		for (int i = from; i < msg.comments.size(); i++) comments.put(message(msg.comments.get(i), me, false));
		String plaintext = msg.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return new JSONObject().put("id", msg.id).put("thread_id", msg.thread).put("text", msg.text)
				.put("plaintext", plaintext).put("date", msg.date).put("notice", msg.notice)
				.put("liked", msg.likes.contains(me)).put("liked_count", msg.likes.size())
				.put("favorited", msg.favorites.contains(me)).put("deletable", msg.author.equals(me))
				.put("comments_count", msg.comments.size()).put("user", person(members.get(msg.author)))
				.put("group", msg.groupId == null ? JSONObject.NULL : group(msg.groupId))
				.put("images", images).put("attachments", attachments).put("comments", comments);
	}

	JSONObject dm(Dm dm, String me) throws JSONException {
		JSONObject sender = person(members.get(dm.from)), recipient = person(members.get(dm.to));
		return new JSONObject().put("id", dm.id).put("text", dm.text).put("date", dm.date).put("sender", sender)
				.put("recipient", recipient).put("read", dm.from.equals(me) || dm.read);
	}
}
