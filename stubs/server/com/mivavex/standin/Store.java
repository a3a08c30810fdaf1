package com.mivavex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in server's state, in memory, seeded from seed.json: subjects with their chapters,
 * sections, knowledge points, questions and papers; exam rooms; users with their sessions, coins,
 * ledgers and progress; threads and replies; messages; and the files it serves.
 */
public class Store {
	public String base;
	public int version;
	public int online;
	public final List<Category> categories = new ArrayList<Category>();
	public final Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();
	public final Map<String, Chapter> chapters = new HashMap<String, Chapter>();
	public final Map<String, Section> sections = new HashMap<String, Section>();
	public final Map<String, Point> points = new HashMap<String, Point>();
	public final Map<String, Question> questions = new HashMap<String, Question>();
	public final Map<String, Paper> papers = new LinkedHashMap<String, Paper>();
	public final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** session id to user id */
	public final Map<String, String> sessions = new HashMap<String, String>();
	public final Map<String, UserTrade> userTrades = new HashMap<String, UserTrade>();
	public final Map<String, UserPaper> userPapers = new HashMap<String, UserPaper>();
	public final Map<String, Talk> talks = new LinkedHashMap<String, Talk>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<JSONObject> advice = new ArrayList<JSONObject>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** the verification codes the server would have sent by SMS or e-mail, by user name */
	public final Map<String, String> sentCodes = new HashMap<String, String>();
	/** open id to the account offered to it for binding (bind.aspx's oldid) */
	public final Map<String, String> offered = new HashMap<String, String>();
	private int nextId = 5000;

	public static class Category {
		public String name;
		public final List<Subject> subjects = new ArrayList<Subject>();
	}

	public static class Subject {
		public String id, name;
		public double kprice, oprice, bprice;
		public int days;
		public final List<Chapter> chapters = new ArrayList<Chapter>();
		public final List<Paper> papers = new ArrayList<Paper>();

		/** every question of every knowledge point, in order */
		public List<Question> questions() {
			List<Question> list = new ArrayList<Question>();
			for (Chapter c : chapters) {
				list.addAll(c.questions());
			}
			return list;
		}
	}

	public static class Chapter {
		public String id, name;
		public Subject subject;
		public final List<Section> sections = new ArrayList<Section>();

		public List<Question> questions() {
			List<Question> list = new ArrayList<Question>();
			for (Section s : sections) {
				for (Point p : s.points) {
					list.addAll(p.questions);
				}
			}
			return list;
		}
	}

	public static class Section {
		public String id, name, audio;
		public Chapter chapter;
		public final List<Point> points = new ArrayList<Point>();
	}

	public static class Point {
		public String id, html;
		public Section section;
		public final List<Question> questions = new ArrayList<Question>();
	}

	public static class Question {
		/** type: "1" single, "2" multiple, "3" true/false, "0" composite (children) */
		public String id, type, sub, da, jx;
		public final String[] opts = { "", "", "", "", "" };
		/** the knowledge point it tests (for a child, its own; for a composite, null) */
		public Point point;
		public Question parent;
		public Subject subject;
		public final List<Question> children = new ArrayList<Question>();
	}

	public static class Paper {
		public String id, name;
		public int minutes;
		public boolean race;
		public Subject subject;
		/** the four sections: single, multiple, true/false, and composite or mixed */
		public final List<List<Question>> sections = new ArrayList<List<Question>>();

		/** the answerable questions: composites give their children */
		public List<Question> answerable() {
			List<Question> list = new ArrayList<Question>();
			for (List<Question> section : sections) {
				for (Question q : section) {
					if (q.children.isEmpty()) {
						list.add(q);
					} else {
						list.addAll(q.children);
					}
				}
			}
			return list;
		}
	}

	public static class Room {
		public String id, name;
		public int cost;
		public long start, end;
		public Paper paper;
		/** seeded results of an ended room: name, score, minutes, award */
		public final List<JSONObject> results = new ArrayList<JSONObject>();
		/** user id to the user's paper in this room */
		public final Map<String, UserPaper> entries = new LinkedHashMap<String, UserPaper>();
	}

	public static class User {
		public String id, userName, password, salt, nick, sex = "", tel = "", email = "", job = "",
				school = "", field = "", img = "";
		public boolean visitor;
		/** the tab the app opens on after login (getLoginInfo's model) */
		public String model = "0";
		public int gold;
		public String tradeNow;
		/** open ids of QQ (1), Weibo (2) and WeChat (3) bound to this user, by type */
		public final Map<String, String> openIds = new HashMap<String, String>();
		public final Set<String> goodAt = new LinkedHashSet<String>();
		/** subject id to purchase */
		public final Map<String, Bought> bought = new LinkedHashMap<String, Bought>();
		/** rows of the coin ledger (getMoreDetail type 2) */
		public final List<JSONObject> ledger = new ArrayList<JSONObject>();
		/** share flag ("1"-"4") to the week it was credited */
		public final Map<String, String> shares = new HashMap<String, String>();
		/** when the user last listed their threads (myTalk flag "1"): later replies count as new */
		public long talksSeen;
	}

	public static class Bought {
		public long buyTime, endTime;
		public boolean baoguo;
	}

	/** a user's study of one subject: its id is the utId */
	public static class UserTrade {
		public String id;
		public User user;
		public Subject subject;
		/** question id to whether the latest answer was right */
		public final Map<String, Boolean> answers = new HashMap<String, Boolean>();
		public int stage = 1, stageRight, stageCursor;
	}

	/** one user's sitting of a paper: its id is the userPapersId */
	public static class UserPaper {
		public String id, raceId, orderId;
		public User user;
		public Paper paper;
		public final Map<String, String> answers = new HashMap<String, String>();
		public final Map<String, String> marks = new HashMap<String, String>();
		public int minutesLeft;
		public Double score;
		public long submitted;
	}

	/** a thread on a question (parentId null) or a reply to one */
	public static class Talk {
		public String id, queId, parentId, userId, nick, content = "", audioUrl = "", audioTime = "";
		public long created;
		public boolean bonus;
	}

	/** a system message (userId null, to everyone) or a reply message to one user */
	public static class Message {
		public String id, userId, title, msg;
		public long time;
		public final Set<String> readBy = new LinkedHashSet<String>();
		public final Set<String> deletedBy = new LinkedHashSet<String>();
		/** "3" system, "4" reply */
		public String type;
	}

	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	public static Store load() {
		try {
			InputStream in = Store.class.getResourceAsStream("/seed.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			Store store = new Store();
			store.seed(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
			return store;
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	private void seed(JSONObject seed) throws Exception {
		version = seed.getInt("version");
		files.put("avatar.png", png(64, 64));
		online = seed.getInt("online");
		long now = System.currentTimeMillis();
		JSONArray subjectArray = seed.getJSONArray("subjects");
		for (int i = 0; i < subjectArray.length(); i++) {
			JSONObject s = subjectArray.getJSONObject(i);
			Subject subject = new Subject();
			subject.id = s.getString("id");
			subject.name = s.getString("name");
			subject.kprice = s.getDouble("kprice");
			subject.oprice = s.getDouble("oprice");
			subject.bprice = s.getDouble("bprice");
			subject.days = s.getInt("days");
			subjects.put(subject.id, subject);
			JSONArray chapterArray = s.getJSONArray("chapters");
			for (int c = 0; c < chapterArray.length(); c++) {
				JSONObject co = chapterArray.getJSONObject(c);
				Chapter chapter = new Chapter();
				chapter.id = co.getString("id");
				chapter.name = co.getString("name");
				chapter.subject = subject;
				subject.chapters.add(chapter);
				chapters.put(chapter.id, chapter);
				JSONArray sectionArray = co.getJSONArray("sections");
				for (int k = 0; k < sectionArray.length(); k++) {
					JSONObject so = sectionArray.getJSONObject(k);
					Section section = new Section();
					section.id = so.getString("id");
					section.name = so.getString("name");
					section.audio = so.getString("audio");
					section.chapter = chapter;
					chapter.sections.add(section);
					sections.put(section.id, section);
					files.put(section.audio, silentWav());
					JSONArray pointArray = so.getJSONArray("points");
					for (int p = 0; p < pointArray.length(); p++) {
						JSONObject po = pointArray.getJSONObject(p);
						Point point = new Point();
						point.id = po.getString("id");
						point.html = po.getString("html");
						point.section = section;
						section.points.add(point);
						points.put(point.id, point);
						// One height per point, so that no two points' pictures are the same file.
						files.put(point.id + ".png", png(120, 60 + points.size()));
						JSONArray qs = po.getJSONArray("questions");
						for (int q = 0; q < qs.length(); q++) {
							Question question = question(qs.getJSONObject(q), subject);
							question.point = point;
							point.questions.add(question);
						}
					}
				}
			}
			for (String key : new String[] { "papers", "racePapers" }) {
				JSONArray paperArray = s.getJSONArray(key);
				for (int p = 0; p < paperArray.length(); p++) {
					JSONObject po = paperArray.getJSONObject(p);
					Paper paper = new Paper();
					paper.id = po.getString("id");
					paper.name = po.getString("name");
					paper.minutes = po.getInt("minutes");
					paper.race = key.equals("racePapers");
					paper.subject = subject;
					for (String part : new String[] { "one", "two", "three", "four" }) {
						List<Question> list = new ArrayList<Question>();
						JSONArray qs = po.getJSONArray(part);
						for (int q = 0; q < qs.length(); q++) {
							list.add(question(qs.getJSONObject(q), subject));
						}
						paper.sections.add(list);
					}
					papers.put(paper.id, paper);
					if (!paper.race) {
						subject.papers.add(paper);
					}
				}
			}
		}
		JSONArray categoryArray = seed.getJSONArray("categories");
		for (int i = 0; i < categoryArray.length(); i++) {
			JSONObject co = categoryArray.getJSONObject(i);
			Category category = new Category();
			category.name = co.getString("name");
			JSONArray ids = co.getJSONArray("subjects");
			for (int k = 0; k < ids.length(); k++) {
				category.subjects.add(subjects.get(ids.getString(k)));
			}
			categories.add(category);
		}
		JSONArray roomArray = seed.getJSONArray("rooms");
		for (int i = 0; i < roomArray.length(); i++) {
			JSONObject ro = roomArray.getJSONObject(i);
			Room room = new Room();
			room.id = ro.getString("id");
			room.name = ro.getString("name");
			room.cost = ro.getInt("cost");
			room.start = now + ro.getLong("start") * 60000;
			room.end = now + ro.getLong("end") * 60000;
			room.paper = papers.get(ro.getString("paper"));
			JSONArray results = ro.optJSONArray("results");
			for (int k = 0; results != null && k < results.length(); k++) {
				room.results.add(results.getJSONObject(k));
			}
			rooms.put(room.id, room);
		}
		JSONArray userArray = seed.getJSONArray("users");
		for (int i = 0; i < userArray.length(); i++) {
			JSONObject uo = userArray.getJSONObject(i);
			User user = newUser(uo.getString("id"), uo.getString("userName"), uo.getString("password"),
					uo.getString("nick"), uo.getString("tradeNow"));
			user.sex = uo.getString("sex");
			user.gold = uo.getInt("gold");
			user.model = uo.optString("model", "0");
			JSONArray goodAt = uo.getJSONArray("goodAt");
			for (int k = 0; k < goodAt.length(); k++) {
				user.goodAt.add(goodAt.getString(k));
			}
			JSONArray bought = uo.getJSONArray("bought");
			for (int k = 0; k < bought.length(); k++) {
				buy(user, subjects.get(bought.getString(k)), now);
			}
		}
		JSONArray talkArray = seed.getJSONArray("talks");
		for (int i = 0; i < talkArray.length(); i++) {
			JSONObject to = talkArray.getJSONObject(i);
			Talk talk = new Talk();
			talk.id = to.getString("id");
			talk.queId = to.getString("queId");
			talk.parentId = to.optString("parent", null);
			talk.userId = to.getString("userId");
			talk.nick = users.get(talk.userId).nick;
			talk.content = to.getString("content");
			talk.created = now - to.getLong("minutesAgo") * 60000;
			talks.put(talk.id, talk);
		}
		JSONArray messageArray = seed.getJSONArray("messages");
		for (int i = 0; i < messageArray.length(); i++) {
			JSONObject mo = messageArray.getJSONObject(i);
			Message message = new Message();
			message.id = mo.getString("id");
			message.type = "3";
			message.title = mo.getString("title");
			message.msg = mo.getString("msg");
			message.time = now - mo.getLong("minutesAgo") * 60000;
			messages.add(message);
		}
	}

	private Question question(JSONObject o, Subject subject) throws Exception {
		Question q = new Question();
		q.id = o.getString("id");
		q.type = o.getString("type");
		q.sub = o.getString("sub");
		q.da = o.optString("da", "");
		q.jx = o.optString("jx", "");
		q.subject = subject;
		JSONArray opts = o.optJSONArray("opts");
		for (int i = 0; opts != null && i < opts.length(); i++) {
			q.opts[i] = opts.getString(i);
		}
		if (o.has("point")) {
			q.point = points.get(o.getString("point"));
		}
		JSONArray child = o.optJSONArray("child");
		for (int i = 0; child != null && i < child.length(); i++) {
			Question c = question(child.getJSONObject(i), subject);
			c.parent = q;
			q.children.add(c);
		}
		questions.put(q.id, q);
		return q;
	}

	/** Adds a user with a salted password and a first subject. */
	public User newUser(String id, String userName, String password, String nick, String tradeNow) {
		User user = new User();
		user.id = id;
		user.userName = userName;
		user.password = password;
		user.salt = "s" + id;
		user.nick = nick;
		user.tradeNow = tradeNow;
		if (userName != null && userName.contains("@")) {
			user.email = userName;
		} else if (userName != null) {
			user.tel = userName;
		}
		users.put(id, user);
		return user;
	}

	public User findUser(String userName) {
		for (User user : users.values()) {
			if (!user.visitor && userName.equals(user.userName)) {
				return user;
			}
		}
		return null;
	}

	/** Records a purchase of the subject for its days. */
	public Bought buy(User user, Subject subject, long now) {
		Bought b = user.bought.get(subject.id);
		if (b == null) {
			b = new Bought();
			b.buyTime = now;
			user.bought.put(subject.id, b);
		}
		b.endTime = Math.max(b.endTime, now) + subject.days * 86400000L;
		return b;
	}

	/** Whether the user holds an unexpired purchase of the subject. */
	public boolean paid(User user, Subject subject) {
		Bought b = user.bought.get(subject.id);
		return b != null && b.endTime > System.currentTimeMillis();
	}

	/** The user's study of the subject, made on first use. */
	public UserTrade userTrade(User user, Subject subject) {
		for (UserTrade ut : userTrades.values()) {
			if (ut.user == user && ut.subject == subject) {
				return ut;
			}
		}
		UserTrade ut = new UserTrade();
		ut.id = newId();
		ut.user = user;
		ut.subject = subject;
		userTrades.put(ut.id, ut);
		return ut;
	}

	/**
	 * Adds a ledger row; gains and spendings go under the keys getMoreDetail type 2 reads, every
	 * other key 0. {@code key} is one of friend, queC, queE, info, wx, zone, sina, qq, pk, raceC,
	 * raceE, input, buyG, buyT, sell, sysC, sysE; {@code log} is sent as logR, logT or logS.
	 */
	public void ledger(User user, String key, double amount, String log) {
		try {
			JSONObject row = new JSONObject();
			for (String k : new String[] { "friend", "queC", "queE", "info", "wx", "zone", "sina", "qq", "pk",
					"raceC", "raceE" }) {
				row.put(k, 0);
			}
			for (String k : new String[] { "input", "buyG", "buyT", "sell", "sysC", "sysE" }) {
				row.put(k, "0");
			}
			if (row.get(key) instanceof Integer) {
				row.put(key, (int) amount);
			} else {
				row.put(key, format(amount));
			}
			if (log != null) {
				row.put(key.equals("raceC") ? "logR" : key.equals("buyT") ? "logT" : "logS", log);
			}
			row.put("time", time(System.currentTimeMillis()));
			user.ledger.add(0, row);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String format(double d) {
		return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	public static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	/** Lowercase hex MD5 of the UTF-8 text, as the app's Util.EncoderByMd5. */
	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** HTML with {base} filled in, so images point at this server. */
	public String html(String html) {
		return html.replace("{base}", base);
	}

	/** The APK the update downloads: a stand-in file naming the version. */
	public byte[] apk() {
		return ("stand-in apk, version " + version).getBytes(StandardCharsets.UTF_8);
	}

	/** One second of silence, 8 kHz mono 8-bit WAV. */
	static byte[] silentWav() {
		int n = 8000;
		byte[] b = new byte[44 + n];
		String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
		int[] at = { 0, 8, 12, 36 };
		for (int i = 0; i < 4; i++) {
			System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, b, at[i], 4);
		}
		le(b, 4, 36 + n);
		le(b, 16, 16);
		b[20] = 1;
		b[22] = 1;
		le(b, 24, 8000);
		le(b, 28, 8000);
		b[32] = 1;
		b[34] = 8;
		le(b, 40, n);
		for (int i = 44; i < b.length; i++) {
			b[i] = (byte) 128;
		}
		return b;
	}

	private static void le(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	/** A solid blue PNG of the given size, the image in a knowledge point. */
	static byte[] png(int w, int h) {
		try {
			byte[] raw = new byte[h * (1 + w * 3)];
			for (int y = 0, i = 0; y < h; y++) {
				raw[i++] = 0;
				for (int x = 0; x < w; x++) {
					raw[i++] = (byte) 0x09;
					raw[i++] = (byte) 0x82;
					raw[i++] = (byte) 0xDC;
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw);
			deflater.finish();
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished()) {
				deflated.write(buf, 0, deflater.deflate(buf));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			byte[] ihdr = new byte[13];
			be(ihdr, 0, w);
			be(ihdr, 4, h);
			ihdr[8] = 8;
			ihdr[9] = 2;
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", deflated.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		byte[] len = new byte[4];
		be(len, 0, data.length);
		out.write(len);
		byte[] td = new byte[4 + data.length];
		System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, td, 0, 4);
		System.arraycopy(data, 0, td, 4, data.length);
		out.write(td);
		CRC32 crc = new CRC32();
		crc.update(td);
		byte[] c = new byte[4];
		be(c, 0, (int) crc.getValue());
		out.write(c);
	}

	private static void be(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * (3 - i)));
		}
	}
}
