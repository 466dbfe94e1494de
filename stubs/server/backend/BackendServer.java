/*
 * A small working replacement for the app's backend server, written for this project.
 *
 * It answers every endpoint of the app's HTTP contract on the JDK's own HTTP server, keeps its
 * state in memory and seeds it from the JSON files in /backend/data/. This class holds the HTTP
 * plumbing, sessions, accounts, SMS codes, messages and the back-office calls; Market holds the
 * quotes and requests, Content the reference data, pages and images.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every map below is read and changed only while holding this object's monitor: dispatch runs the
 * access check and the action inside synchronized (this), and each public back-office method is
 * synchronized too. That is why handlers like login or messages can walk sessions or users without
 * their own locks.
 */
public final class BackendServer {
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Default rows per page when a request has no usable pageSize; page then clamps any value to
	 * 1..100.
	 */
	static final int PAGE_SIZE = 10;

	/** Who may call an endpoint: anyone, a session holder, or a session holder found by cookie or device token. */
	static final int PUBLIC = 0, LOGIN = 1, SESSION_OR_TOKEN = 2;
	/**
	 * The purpose is the second half of the smsCodes key "mobile|purpose", so one mobile can hold
	 * one live code per purpose at a time.
	 */
	static final String SMS_REGISTER = "register", SMS_PASSWORD = "password", SMS_VALIDATE = "validate";
	/**
	 * Ten minutes, compared against System.currentTimeMillis in sendCode and checkCode.
	 */
	private static final long SMS_LIFETIME_MS = 10 * 60 * 1000L;
	private static final int SMS_MAX_ATTEMPTS = 5;
	/**
	 * Whole-string match through matches(): eleven digits starting with 1, so "13800138000" passes
	 * and "+8613800138000" does not.
	 */
	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
	/**
	 * "@-3 09:30:00" gives group 1 "-3" and group 2 " 09:30:00"; DOTALL lets the trailing text
	 * span lines.
	 */
	private static final Pattern RELATIVE_DATE = Pattern.compile("^@(-?\\d+)(.*)$", Pattern.DOTALL);

	final int port;
	private final HttpServer http;
	private final ExecutorService pool;
	/**
	 * Keyed by the URL path with leading slashes stripped, as dispatch looks it up.
	 */
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	/**
	 * Keyed by mobile; insertion order keeps seed order for users().
	 */
	private final Map<String, User> users = new LinkedHashMap<>();
	/**
	 * Keyed by the JSESSIONID value handed out at login.
	 */
	private final Map<String, Session> sessions = new HashMap<>();
	/**
	 * Keyed by "mobile|purpose"; an entry is removed only when a right code is used, not when it
	 * expires.
	 */
	private final Map<String, Sms> smsCodes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final JsonObject defaultBroker;
	private final int signPoint;
	/**
	 * nextId pre-increments, so the first id is 1001; user ids and message ids share this counter.
	 * Seeding the first user takes U1001, then its seed messages take 1002, 1003 and so on before
	 * the next user.
	 */
	private long sequence = 1000;
	final Content content;
	final Market market;

	/**
	 * The order matters: signPoint must be set before User.seed reads it, Market takes the built
	 * Content, routes() calls into both, and the port is read back from the bound address so that
	 * port 0 yields the real free port.
	 */
	private BackendServer(int port) throws IOException {
		JsonObject seed = load("users.json");
		defaultBroker = seed.getAsJsonObject("defaultBroker");
		signPoint = seed.get("signPoint").getAsInt();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			User u = User.seed(this, e.getAsJsonObject());
			users.put(u.mobile, u);
		}
		content = new Content(this);
		market = new Market(this, content);
		routes();
		// Bound to loopback only; a backlog of 0 lets the JDK pick its default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.port = http.getAddress().getPort();
		// Each exchange runs on a pool thread, so requests can arrive concurrently and meet at the
		// monitor in dispatch.
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts a server on the loopback address at port (0 picks a free port) with freshly seeded state. */
	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer(port);
		server.http.start();
		log("listening on http://localhost:" + server.port + "/");
		return server;
	}

	public void stop() {
		// A delay of 0 does not wait for open exchanges; shutdownNow then interrupts the pool
		// threads.
		http.stop(0);
		pool.shutdownNow();
	}

	/** The SMS code last sent to a mobile for a purpose ("register", "password" or "validate") and not yet used, or null. */
	public synchronized String lastSmsCode(String mobile, String purpose) {
		// Because expired entries stay in the map, this can return a code that checkCode would
		// refuse with 4; after a successful use it returns null.
		Sms sms = smsCodes.get(mobile + "|" + purpose);
		return sms == null ? null : sms.code;
	}

	/** Marks a device token as validated for the user, as a login with an SMS code does. */
	public synchronized void trustDevice(String mobile, String token) {
		// user() throws IllegalArgumentException for an unknown mobile, as do photo, sendMessage
		// and deviceToken below.
		user(mobile).tokens.add(token);
	}

	/**
	 * The back office moves a request along: kind is "bill", "bond", "fund", "deposit" or
	 * "finance", id the number the lists show (batchId, F1 or applyNo), status that kind's code.
	 */
	public synchronized void setStatus(String kind, String id, int status) {
		// Each back-office call here takes the same monitor as dispatch, so it never runs in the
		// middle of a request's action.
		market.setStatus(kind, id, status);
	}

	/** The photo a user sent with the organisation info, as the back office sees it, or null. */
	public synchronized byte[] photo(String mobile) {
		return user(mobile).photo;
	}

	/** Puts a message in a user's box, as the back office or push service would. */
	public synchronized void sendMessage(String mobile, String text) {
		addMessage(user(mobile), text);
	}

	/** The push token the user's last login sent (deviceToken), or "". */
	public synchronized String deviceToken(String mobile) {
		return user(mobile).deviceToken;
	}

	/** The back office releases a newer build of the newest package; force makes the update required. */
	public synchronized void releaseVersion(int versionCode, String versionName, boolean force) {
		content.releaseVersion(versionCode, versionName, force);
	}

	// ------------------------------------------------------------------ routing

	private void routes() {
		// Content and Market register after these, and on() replaces an existing path, so a path
		// they reuse would override the one registered here.
		on("login", PUBLIC, this::login);
		on("logout", LOGIN, this::logout);
		on("register", PUBLIC, this::register);
		on("register_perfect", SESSION_OR_TOKEN, this::registerPerfect);
		on("get_captchar", PUBLIC, r -> sendCode(r, SMS_REGISTER));
		on("get_captchar_for_password", PUBLIC, r -> sendCode(r, SMS_PASSWORD));
		on("get_reg_validate_captcha", PUBLIC, r -> sendCode(r, SMS_VALIDATE));
		on("reset_password", PUBLIC, this::resetPassword);
		on("get_user_infor", LOGIN, this::userInfo);
		on("sign_user", SESSION_OR_TOKEN, this::sign);
		on("feed_back", LOGIN, this::feedBack);
		on("list_my_msg", LOGIN, this::messages);
		on("clear_msgs", LOGIN, this::clearMessages);
		content.routes(this);
		market.routes(this);
	}

	void on(String path, int access, Action action) {
		// The access level is checked in dispatch before the action runs; PUBLIC actions get no
		// session or user.
		endpoints.put(path, new Endpoint(access, action));
	}

	/**
	 * Any exception from reading, routing or an action becomes HTTP 500 with responseCode 3; the
	 * cookie header is sent only when the reply carries one, which only login sets.
	 */
	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = dispatch(ex);
		} catch (Exception e) {
			log("error on " + ex.getRequestURI() + ": " + e);
			reply = Reply.json(500, fail(3));
		}
		try {
			Headers h = ex.getResponseHeaders();
			h.set("Content-Type", reply.type);
			if (reply.cookie != null) {
				h.set("Set-Cookie", "JSESSIONID=" + reply.cookie + "; Path=/");
			}
			ex.sendResponseHeaders(reply.status, reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * "//login" and "login" reach the same endpoint. Content gets the first look, so a file it
	 * serves shadows an endpoint of the same name. The body is read outside the lock; the session
	 * check and the action run inside it. An action may return a Reply or a JsonElement, and any
	 * other type makes the cast fail into a 500.
	 */
	private Reply dispatch(HttpExchange ex) throws Exception {
		String name = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		Reply file = content.file(name, ex.getRequestURI().getRawQuery());
		if (file != null) {
			return file;
		}
		Endpoint ep = endpoints.get(name);
		if (ep == null) {
			return Reply.text(404, "not found: /" + name);
		}
		Req r = read(ex);
		synchronized (this) {
			if (ep.access != PUBLIC) {
				// LOGIN endpoints accept only the cookie; SESSION_OR_TOKEN falls back to the
				// newest session opened with the request's token field.
				Session s = sessions.get(r.sessionId);
				if (s == null && ep.access == SESSION_OR_TOKEN) {
					s = sessionOfToken(r.token);
				}
				if (s == null) {
					return Reply.json(401, fail(0));
				}
				// A session replaced by a login elsewhere is kept so that the old device learns
				// when it was pushed out (409) instead of getting a plain 401.
				if (s.supersededAt != null) {
					JsonObject o = new JsonObject();
					o.addProperty("lastLoginTime", s.supersededAt);
					return Reply.json(409, o);
				}
				r.session = s;
				r.user = s.user;
			}
			Object out = ep.action.run(r);
			return out instanceof Reply ? (Reply) out : Reply.json(200, (JsonElement) out);
		}
	}

	/** The newest session opened from this device token (used when a request carries no cookie). */
	private Session sessionOfToken(String token) {
		// Without this check every session opened with an empty token would match.
		if (token.isEmpty()) {
			return null;
		}
		Session found = null;
		for (Session s : sessions.values()) {
			// started is a nanoTime, so the later login wins; the winner may be a superseded
			// session, which dispatch then answers with 409.
			if (token.equals(s.token) && (found == null || s.started > found.started)) {
				found = s;
			}
		}
		return found;
	}

	/** Reads a form body or a multipart body, and the JSESSIONID cookie. */
	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		byte[] body = readAll(ex.getRequestBody());
		// With no Content-Type header this is the text "null", and the body is parsed as a form.
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (m.find()) {
				parseMultipart(body, m.group(1), r);
			}
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
						// If several JSESSIONID cookies are sent, the last one wins.
						r.sessionId = kv[1];
					}
				}
			}
		}
		r.token = r.p("token");
		return r;
	}

	/**
	 * "a=1&b" gives b the value ""; a repeated key keeps its last value; URLDecoder turns "+" into
	 * a space and throws IllegalArgumentException on a broken % escape, which handle answers with
	 * a 500.
	 */
	private static void parseForm(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
				kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req r) {
		// ISO-8859-1 maps each byte to one char and back, so file bytes survive substring and
		// getBytes unchanged; text fields are then decoded again as UTF-8.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = all.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			// A delimiter followed by "--" is the closing one, so nothing after it is read.
			if (all.startsWith("--", start)) {
				break;
			}
			int next = all.indexOf(delimiter, start);
			if (next < 0) {
				break;
			}
			// Removes the CRLF that ends the delimiter line and the CRLF that comes before the
			// next delimiter, leaving headers, a blank line and the content.
			String part = all.substring(start, next).replaceFirst("^\r\n", "").replaceFirst("\r\n$", "");
			int split = part.indexOf("\r\n\r\n");
			if (split >= 0) {
				String head = part.substring(0, split);
				// Takes the first name="..." in the part header.
				Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (n.find()) {
					byte[] bytes = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
					if (head.contains("filename=")) {
						// Parts with a filename are collected per field name, so several uploads
						// under "files" keep their order.
						r.files.computeIfAbsent(n.group(1), k -> new ArrayList<>()).add(bytes);
					} else {
						r.params.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ accounts

	private Object login(Req r) {
		User u = users.get(r.p("mobile"));
		if (u == null) {
			return fail(1);
		}
		// Compared case-insensitively with the stored value: a seeded user stores the lowercase
		// MD5 hex of its seed password, so it logs in with that digest in either case; a
		// registered user stores exactly what register received.
		if (!u.passwordHash.equalsIgnoreCase(r.p("password"))) {
			return fail(9);
		}
		if (!r.p("code").isEmpty()) {
			int check = checkCode(u.mobile, SMS_VALIDATE, r.p("code"));
			if (check != 0) {
				return fail(check);
			}
			// A right SMS code trusts the device, so later logins from the same token need no
			// code.
			u.tokens.add(r.token);
		}
		if (!u.tokens.contains(r.token)) {
			return fail(18);
		}
		if (u.perfectType.equals("1") && u.enterpriseId.isEmpty()) {
			return fail(19);
		}
		String now = now().format(TIME);
		// A live session of this user from the same device is dropped outright; live sessions from
		// other devices are marked with this login's time and get 409 from then on.
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
			Session s = it.next();
			if (s.user == u && s.supersededAt == null) {
				if (s.token.equals(r.token)) {
					it.remove();
				} else {
					s.supersededAt = now;
				}
			}
		}
		// 16 random bytes give a 32-character upper-case hex session id.
		Session s = new Session(randomHex(16).toUpperCase(Locale.ROOT), u, r.token);
		sessions.put(s.id, s);
		// An empty deviceToken keeps the push token from the previous login.
		if (!r.p("deviceToken").isEmpty()) {
			u.deviceToken = r.p("deviceToken");
		}
		JsonObject o = userFields(u);
		o.addProperty("encryptRandom", u.encryptRandom);
		o.add("menu", u.menu.deepCopy());
		log("login " + u.mobile + " session " + s.id);
		Reply reply = Reply.json(200, o);
		reply.cookie = s.id;
		return reply;
	}

	private Object logout(Req r) {
		sessions.remove(r.session.id);
		return ok();
	}

	private Object sendCode(Req r, String purpose) {
		String mobile = r.p("mobile");
		// Refusals: 10 malformed mobile, 2 registering a known mobile, 1 other purposes for an
		// unknown mobile, 5 too many wrong tries.
		if (!MOBILE.matcher(mobile).matches()) {
			return fail(10);
		}
		boolean known = users.containsKey(mobile);
		if (purpose.equals(SMS_REGISTER) && known) {
			return fail(2);
		}
		if (!purpose.equals(SMS_REGISTER) && !known) {
			return fail(1);
		}
		// the attempt limit is per mobile and purpose: a new code keeps the wrong tries made on an unexpired one
		Sms old = smsCodes.get(mobile + "|" + purpose);
		// For example, three wrong tries and a resend within ten minutes give a new code already
		// at 3, so two more wrong tries lock it; once the old code has expired the count starts
		// again at 0.
		int attempts = old != null && System.currentTimeMillis() <= old.expires ? old.attempts : 0;
		if (attempts >= SMS_MAX_ATTEMPTS) {
			return fail(5);
		}
		// Always six digits: 42 becomes "000042".
		String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		smsCodes.put(mobile + "|" + purpose, new Sms(code, System.currentTimeMillis() + SMS_LIFETIME_MS, attempts));
		log("SMS to " + mobile + " (" + purpose + "): code " + code);
		return ok();
	}

	/** 0 when the code is right (and then used up), else the responseCode: 11 wrong, 4 expired, 5 too many tries. */
	private int checkCode(String mobile, String purpose, String code) {
		Sms sms = smsCodes.get(mobile + "|" + purpose);
		if (sms == null) {
			return 11;
		}
		if (sms.attempts >= SMS_MAX_ATTEMPTS) {
			return 5;
		}
		if (System.currentTimeMillis() > sms.expires) {
			return 4;
		}
		if (!sms.code.equals(code)) {
			sms.attempts++;
			return sms.attempts >= SMS_MAX_ATTEMPTS ? 5 : 11;
		}
		// Removing the entry makes each code single-use; lastSmsCode then returns null.
		smsCodes.remove(mobile + "|" + purpose);
		return 0;
	}

	/**
	 * A known mobile answers 2 before the format check; the SMS code is checked and used up only
	 * after the mobile and password pass.
	 */
	private Object register(Req r) {
		String mobile = r.p("mobile");
		if (users.containsKey(mobile)) {
			return fail(2);
		}
		if (!MOBILE.matcher(mobile).matches() || r.p("password").isEmpty()) {
			return fail(3);
		}
		int check = checkCode(mobile, SMS_REGISTER, r.p("code"));
		if (check != 0) {
			return fail(check);
		}
		User u = new User();
		// A new user starts with perfectType "0", canSign "2" and the menu of an unapproved user.
		u.userId = "U" + nextId();
		u.mobile = mobile;
		u.userName = mobile;
		u.passwordHash = r.p("password");
		u.encryptRandom = randomHex(8);
		u.signPoint = signPoint;
		u.brokerName = defaultBroker.get("name").getAsString();
		u.brokerPhone = defaultBroker.get("phone").getAsString();
		u.menu = User.menu(false);
		// The registering device is trusted, so its first login needs no SMS code; without a token
		// the first login must bring one.
		if (!r.token.isEmpty()) {
			u.tokens.add(r.token);
		}
		users.put(mobile, u);
		addMessage(u, "欢迎注册，请完善机构信息以便审核。");
		log("registered " + mobile);
		return ok();
	}

	/**
	 * Reachable with only a device token, since a user whose info is not approved cannot log in.
	 * Only the first upload under "files" is kept, and orgName may be empty.
	 */
	private Object registerPerfect(Req r) {
		User u = r.user;
		if (r.p("applyUserName").isEmpty() || r.p("bankRegisterCity").isEmpty() || r.p("detailAddress").isEmpty()) {
			return fail(3);
		}
		List<byte[]> photos = r.files.get("files");
		if (photos != null && !photos.isEmpty()) {
			u.photo = photos.get(0);
		}
		u.userRealName = r.p("applyUserName");
		u.enterpriseName = r.p("orgName");
		u.perfectType = "1";
		// With perfectType "1" and no enterpriseId, login refuses with 19 and sign refuses with 3
		// until an enterpriseId is set.
		if (u.enterpriseId.isEmpty()) {
			u.canSign = "0";
			log("registration of " + u.mobile + " awaits review");
		}
		return ok();
	}

	private Object resetPassword(Req r) {
		// The mobile may also arrive as userName; either must be a known mobile.
		String mobile = r.p("mobile").isEmpty() ? r.p("userName") : r.p("mobile");
		User u = users.get(mobile);
		if (u == null) {
			return fail(1);
		}
		if (r.p("password").isEmpty()) {
			return fail(3);
		}
		int check = checkCode(mobile, SMS_PASSWORD, r.p("code"));
		if (check != 0) {
			return fail(check);
		}
		u.passwordHash = r.p("password");
		return ok();
	}

	private Object userInfo(Req r) {
		User u = r.user;
		// Counts messages whose readFlag is 0.
		int unread = 0;
		for (JsonObject m : u.messages) {
			unread += m.get("readFlag").getAsInt() == 0 ? 1 : 0;
		}
		JsonObject o = userFields(u);
		o.addProperty("signPoint", String.valueOf(u.signPoint));
		// Compares yyyy-MM-dd strings, so "signed today" resets at local midnight.
		o.addProperty("isSign", today().equals(u.lastSignDate) ? "1" : "0");
		o.addProperty("pushMessageCount", String.valueOf(unread));
		return o;
	}

	/** The user fields that both the login and the profile reply carry. */
	private static JsonObject userFields(User u) {
		JsonObject o = ok();
		o.addProperty("userId", u.userId);
		o.addProperty("userName", u.userName);
		o.addProperty("mobile", u.mobile);
		o.addProperty("userRealName", u.userRealName);
		o.addProperty("enterpriseName", u.enterpriseName);
		o.addProperty("enterpriseId", u.enterpriseId);
		o.addProperty("perfectType", u.perfectType);
		o.addProperty("canSign", u.canSign);
		o.addProperty("bankPoint", String.valueOf(u.bankPoint));
		o.addProperty("companyPoint", String.valueOf(u.companyPoint));
		return o;
	}

	private Object sign(Req r) {
		User u = r.user;
		// Refusals: 3 when signing is not enabled ("1"), 2 when already signed today. For example,
		// bankPoint 100 and signPoint 5 give 105 after one sign.
		if (!u.canSign.equals("1")) {
			return fail(3);
		}
		if (today().equals(u.lastSignDate)) {
			return fail(2);
		}
		u.lastSignDate = today();
		u.bankPoint += u.signPoint;
		return ok();
	}

	private Object feedBack(Req r) {
		if (r.p("content").isEmpty()) {
			return fail(3);
		}
		log("feedback from " + (r.p("userName").isEmpty() ? r.user.userName : r.p("userName")) + ": " + r.p("content"));
		return ok();
	}

	/** The user's messages newest first; the ones listed are marked read. */
	private Object messages(Req r) {
		List<JsonObject> all = new ArrayList<>(r.user.messages);
		// yyyy-MM-dd HH:mm:ss strings sort in time order; a tie goes by numeric messageId, and
		// reversing the whole order puts the newest first and the higher id first on a tie.
		all.sort(Comparator.comparing((JsonObject m) -> s(m, "messageTime"))
			.thenComparing(m -> Long.parseLong(s(m, "messageId"))).reversed());
		// The page holds deep copies made before marking, so the reply still shows readFlag 0 for
		// messages that were unread until now.
		JsonObject o = page(all, r, true, JsonObject::deepCopy);
		for (JsonElement e : o.getAsJsonArray("data")) {
			// Only the rows on the returned page are marked read; later pages stay unread until
			// they are listed.
			for (JsonObject m : r.user.messages) {
				if (s(m, "messageId").equals(s(e.getAsJsonObject(), "messageId"))) {
					m.addProperty("readFlag", 1);
				}
			}
		}
		return o;
	}

	private Object clearMessages(Req r) {
		// Each comma-separated piece must equal a messageId exactly; ids that match nothing are
		// ignored.
		List<String> ids = Arrays.asList(r.p("messageIds").split(","));
		r.user.messages.removeIf(m -> ids.contains(s(m, "messageId")));
		return ok();
	}

	void addMessage(User u, String text) {
		addMessage(u, text, now().format(TIME), 0);
	}

	void addMessage(User u, String text, String time, int readFlag) {
		JsonObject m = new JsonObject();
		// Every message takes a fresh id from the shared sequence, stored as text, while readFlag
		// is stored as a number.
		m.addProperty("messageId", String.valueOf(nextId()));
		m.addProperty("userId", u.userId);
		m.addProperty("messageText", text);
		m.addProperty("messageTime", time);
		m.addProperty("readFlag", readFlag);
		u.messages.add(m);
	}

	// ------------------------------------------------------------------ shared helpers

	private User user(String mobile) {
		User u = users.get(mobile);
		if (u == null) {
			throw new IllegalArgumentException("no user with mobile " + mobile);
		}
		return u;
	}

	User userByMobile(String mobile) {
		return users.get(mobile);
	}

	Collection<User> users() {
		return users.values();
	}

	synchronized long nextId() {
		// Synchronized so that ids stay unique even outside dispatch; the lock is reentrant, so
		// calls from synchronized code are fine.
		return ++sequence;
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		// Two hex characters per byte, so randomHex(8) gives 16 characters.
		return hex(b);
	}

	static LocalDateTime now() {
		return LocalDateTime.now();
	}

	static String today() {
		return LocalDate.now().format(DAY);
	}

	static String md5(String text) {
		try {
			// Lowercase hex of the UTF-8 bytes; MD5 is a required JDK algorithm, so the catch
			// should not run.
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// %02x on a Byte formats negatives unsigned: -1 becomes "ff", 10 becomes "0a".
			sb.append(String.format(Locale.ROOT, "%02x", b));
		}
		return sb.toString();
	}

	static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		return o;
	}

	/** A success answer carrying data. */
	static JsonObject ok(JsonElement data) {
		JsonObject o = ok();
		o.add("data", data);
		return o;
	}

	/** A failure answer; code 0 leaves responseCode out. */
	static JsonObject fail(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		// dispatch uses fail(0) for its 401, which has no code to report.
		if (code != 0) {
			o.addProperty("responseCode", code);
		}
		return o;
	}

	/**
	 * One page of rows as {success, data, hasMore}. oneBased: pageIndex 1 (or 0) is the first
	 * page, 2 the second, ...; otherwise pageIndex 0 is the first page, 1 the second, ...
	 */
	static <T> JsonObject page(List<T> rows, Req r, boolean oneBased, Function<T, JsonObject> toJson) {
		// For example, with oneBased, pageSize 10 and pageIndex 2, first is 10, rows 10..19 are
		// sent, and hasMore is true when there are more than 20 rows. pageSize 500 is clamped to
		// 100 and 0 to 1; a non-numeric value falls back to the default.
		int size = Math.min(Math.max(r.i("pageSize", PAGE_SIZE), 1), 100);
		int index = r.i("pageIndex", oneBased ? 1 : 0);
		int first = (oneBased ? Math.max(index, 1) - 1 : Math.max(index, 0)) * size;
		JsonArray data = new JsonArray();
		for (int i = first; i < Math.min(first + size, rows.size()); i++) {
			data.add(toJson.apply(rows.get(i)));
		}
		JsonObject o = ok(data);
		o.addProperty("hasMore", first + size < rows.size());
		return o;
	}

	/** Reads /backend/data/name, with every text "@N..." turned into the date N days from today and the rest. */
	static JsonObject load(String name) {
		// Read from the classpath; a missing file or a JSON root that is not an object fails
		// seeding with an exception.
		try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data/" + name)) {
			if (in == null) {
				throw new IllegalStateException("missing resource /backend/data/" + name);
			}
			return resolveDates(JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8))).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Rebuilds objects and arrays instead of changing them in place, so only matching strings
	 * differ from the parsed tree. "@-2" becomes the date two days before today; any text after
	 * the number, such as a time, is kept after the date.
	 */
	private static JsonElement resolveDates(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
				o.add(en.getKey(), resolveDates(en.getValue()));
			}
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) {
				a.add(resolveDates(x));
			}
			return a;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			Matcher m = RELATIVE_DATE.matcher(e.getAsString());
			if (m.matches()) {
				LocalDate day = LocalDate.now().plusDays(Long.parseLong(m.group(1)));
				// a seed time later today than now is moved to the day before, so nothing is dated in the future
				if (m.group(2).matches(" \\d\\d:\\d\\d:\\d\\d") && day.atTime(LocalTime.parse(m.group(2).trim())).isAfter(now())) {
					day = day.minusDays(1);
				}
				return new JsonPrimitive(day.format(DAY) + m.group(2));
			}
		}
		return e;
	}

	/** Copies the request fields named into a stored object, as text. */
	static void copy(JsonObject to, Req r, String... keys) {
		for (String key : keys) {
			// Values are stored trimmed, and a missing field is stored as "".
			to.addProperty(key, r.p(key));
		}
	}

	/** A field as text, "" when absent or null. */
	static String s(JsonObject o, String key) {
		// A null object counts as absent, which lets User.seed read a missing broker as empty
		// names.
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static void log(String text) {
		System.out.println("[backend] " + text);
	}

	// ------------------------------------------------------------------ small types

	interface Action {
		/**
		 * Returns a Reply when the action sets status or cookie itself, otherwise a JsonElement
		 * sent with status 200.
		 */
		Object run(Req r) throws Exception;
	}

	private static final class Endpoint {
		final int access;
		final Action action;

		Endpoint(int access, Action action) {
			this.access = access;
			this.action = action;
		}
	}

	/** One request: its form or multipart fields, the session cookie and, on protected endpoints, the user. */
	static final class Req {
		final Map<String, String> params = new HashMap<>();
		final Map<String, List<byte[]>> files = new HashMap<>();
		String sessionId = "";
		String token = "";
		Session session;
		User user;

		String p(String key) {
			// Values are trimmed, and absent ones read as "", so handlers test isEmpty instead of
			// null.
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}

		int i(String key, int otherwise) {
			try {
				// Blank or non-numeric text gives the default.
				return Integer.parseInt(p(key));
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		/**
		 * Set only by login, as the new JSESSIONID.
		 */
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, JsonElement e) {
			return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static final class Session {
		final String id;
		final User user;
		final String token;
		/**
		 * nanoTime is used only to compare sessions by start order, never as a clock time.
		 */
		final long started = System.nanoTime();
		/** Time of the later login that replaced this session, or null while it is the user's live one. */
		String supersededAt;

		Session(String id, User user, String token) {
			this.id = id;
			this.user = user;
			this.token = token;
		}
	}

	private static final class Sms {
		final String code;
		final long expires;
		/**
		 * Wrong tries on this code; reaching SMS_MAX_ATTEMPTS locks it until it expires and a new
		 * one is sent.
		 */
		int attempts;

		Sms(String code, long expires, int attempts) {
			this.code = code;
			this.expires = expires;
			this.attempts = attempts;
		}
	}

	static final class User {
		String userId;
		String mobile;
		String passwordHash;
		String userName;
		String userRealName = "";
		String enterpriseName = "";
		String enterpriseId = "";
		String perfectType = "0";
		/**
		 * canSign: "2" for a newly registered user, "0" after the organisation info awaits review,
		 * and seeded users take theirs from the seed; sign works only with "1".
		 */
		String canSign = "2";
		String encryptRandom;
		String lastSignDate = "";
		String deviceToken = "";
		String brokerName;
		String brokerPhone;
		int bankPoint;
		int companyPoint;
		int signPoint;
		JsonObject menu;
		byte[] photo;
		/**
		 * Device tokens allowed to log in without an SMS code.
		 */
		final Set<String> tokens = new HashSet<>();
		final List<JsonObject> messages = new ArrayList<>();

		/**
		 * A seed entry must have bankPoint, companyPoint, tokens and messages, or seeding fails
		 * with an exception; a missing broker just gives empty names. A non-empty enterpriseId
		 * gives the approved menu.
		 */
		static User seed(BackendServer server, JsonObject o) {
			User u = new User();
			u.userId = "U" + server.nextId();
			u.mobile = s(o, "mobile");
			u.passwordHash = md5(s(o, "password"));
			u.userName = s(o, "userName");
			u.userRealName = s(o, "userRealName");
			u.enterpriseName = s(o, "enterpriseName");
			u.enterpriseId = s(o, "enterpriseId");
			u.perfectType = s(o, "perfectType");
			u.canSign = s(o, "canSign");
			u.encryptRandom = s(o, "encryptRandom");
			u.bankPoint = o.get("bankPoint").getAsInt();
			u.companyPoint = o.get("companyPoint").getAsInt();
			u.signPoint = server.signPoint;
			u.brokerName = s(o.getAsJsonObject("broker"), "name");
			u.brokerPhone = s(o.getAsJsonObject("broker"), "phone");
			u.menu = menu(!u.enterpriseId.isEmpty());
			for (JsonElement t : o.getAsJsonArray("tokens")) {
				u.tokens.add(t.getAsString());
			}
			for (JsonElement e : o.getAsJsonArray("messages")) {
				JsonObject m = e.getAsJsonObject();
				server.addMessage(u, s(m, "text"), s(m, "time"), m.get("readFlag").getAsInt());
			}
			return u;
		}

		/** Menu flags: the hall pages always; submissions, records and bond valuation once approved. */
		static JsonObject menu(boolean approved) {
			// Five kinds with three flags each plus bondValue make 16 flags; only the Center flags
			// are true for an unapproved user.
			JsonObject m = new JsonObject();
			for (String kind : new String[] {"bill", "bond", "fund", "cft", "assets"}) {
				m.addProperty(kind + "Center", true);
				m.addProperty(kind + "Apply", approved);
				m.addProperty(kind + "Business", approved);
			}
			m.addProperty("bondValue", approved);
			return m;
		}
	}
}
