package com.pridelix.server;

/*
 * Stands in for the maker's server (version check, config, cloud game list, feedback upload and
 * replies, log report, update package), which can't be reached from here. Answers are computed
 * from the files in stubs/server/data/ (or the folder named by system property makerserver.data)
 * and the request; what it is sent to store goes under storeDir.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MakerServer {

	/** Salts of the app: RequestUtil.prefix (API) and StatisticsReport.prefix (log report). */
	static final String API_SALT = "TOKEN_SALT_PLACEHOLDER";
	/** set("log_salt", other) puts the log report on another salt, so the app's tokens come out bad. */
	static final String LOG_SALT = "YOUR_TOKEN_PREFIX";
	/** The key string the app hands AesUtils.decryptBase64 for type 1 content. */
	static final String AES_KEY = "AES_KEY_PLACEHOLDER";
	static final long MAX_SKEW = 300;

	/** Seconds added to this server's clock, so a test can put it out of step with the phone. */
	public volatile long clockOffsetSeconds;

	private final HttpServer server;
	private final ExecutorService pool;
	private final File dataDir;
	private final File storeDir;
	private final Map<String, String> overrides = new HashMap<String, String>();
	/** "mac,replyTime" of the replies already handed out: getReply answers only new ones. */
	private final Set<String> delivered = new HashSet<String>();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private MakerServer(int port, File storeDir, File dataDir) throws IOException {
		this.storeDir = storeDir;
		this.dataDir = dataDir;
		storeDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "maker-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public static MakerServer start(int port, File storeDir) throws IOException {
		return new MakerServer(port, storeDir,
				new File(System.getProperty("makerserver.data", "stubs/server/data")));
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private int port() {
		return server.getAddress().getPort();
	}

	/** Overrides one key of data/server.properties for this server, e.g. set("versionCode", "9"). */
	public synchronized void set(String key, String value) {
		overrides.put(key, value);
	}

	/** The feedback uploads stored so far, one UserFeedback JSON each. */
	public List<String> problems() throws IOException {
		return lines(new File(storeDir, "problems.txt"));
	}

	/** The log reports stored so far, one LogInfo JSON each. */
	public List<String> logs() throws IOException {
		return lines(new File(storeDir, "logs.txt"));
	}

	private long now() {
		return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/download/phonehelper.apk")) {
				byte[] apk = Files.readAllBytes(new File(dataDir, "phonehelper.apk").toPath());
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				send(ex, 200, apk);
				return;
			}
			if (!path.startsWith("/api/") || !"POST".equals(ex.getRequestMethod())) {
				send(ex, 404, new byte[0]);
				return;
			}
			Map<String, String> form = form(ex.getRequestBody());
			boolean log = path.equals("/api/reportLog");
			String bad = checkSign(form, log ? props().getProperty("log_salt", LOG_SALT) : API_SALT);
			String answer = bad != null ? bad : answer(path, form);
			if (answer == null) {
				send(ex, 404, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		}
	}

	/** Null when v, t and token agree and t is within MAX_SKEW of this clock; else the envelope to answer. */
	private String checkSign(Map<String, String> form, String salt) throws Exception {
		String v = form.get("v"), t = form.get("t"), token = form.get("token");
		if (v == null || t == null || token == null || !token.equalsIgnoreCase(md5Hex(salt + v + t))) {
			return envelope(-100, "token error", null, 0);
		}
		long now = now();
		long time;
		try {
			time = Long.parseLong(t);
		} catch (NumberFormatException e) {
			return envelope(-100, "token error", null, 0);
		}
		if (Math.abs(now - time) > MAX_SKEW) {
			return envelope(-101, "time error", String.valueOf(now), 0);
		}
		return null;
	}

	private String answer(String path, Map<String, String> form) throws Exception {
		Properties p = props();
		JsonObject client = jsonObject(form.get("clientInfo"));
		switch (path) {
		case "/api/checkVersion": {
			int clientCode = 0;
			if (client != null && client.has("versionCode")) {
				try {
					clientCode = Integer.parseInt(client.get("versionCode").getAsString().trim());
				} catch (NumberFormatException e) {
					clientCode = 0;
				}
			}
			JsonObject update = new JsonObject();
			if (Integer.parseInt(p.getProperty("versionCode").trim()) > clientCode) {
				update.addProperty("result", "1");
				update.addProperty("updateType", p.getProperty("updateType", "0"));
				update.addProperty("updateUrl", "http://127.0.0.1:" + port() + "/download/phonehelper.apk");
				update.addProperty("versionCode", p.getProperty("versionCode").trim());
				update.addProperty("versionName", p.getProperty("versionName"));
				update.addProperty("versionDesc", p.getProperty("versionDesc"));
			} else {
				update.addProperty("result", "0");
			}
			return envelope(1, "success", encrypt(update.toString()), 1);
		}
		case "/api/getConfig": {
			JsonObject config = new JsonObject();
			config.addProperty("log_report_url", "http://127.0.0.1:" + port() + "/api/reportLog");
			config.addProperty("log_report_cycle", p.getProperty("log_report_cycle"));
			return envelope(1, "success", config.toString(), 0);
		}
		case "/api/cloudGameList": {
			JsonArray games;
			try (Reader r = Files.newBufferedReader(new File(dataDir, "games.json").toPath(), StandardCharsets.UTF_8)) {
				games = JsonParser.parseReader(r).getAsJsonArray();
			}
			JsonObject list = new JsonObject();
			list.addProperty("code", "0");
			list.add("games", games);
			return envelope(1, "success", list.toString(), 0);
		}
		case "/api/uploadProblem": {
			if (client == null || !client.has("problem")) {
				return envelope(0, "no problem given", null, 0);
			}
			append("problems.txt", client.toString());
			return envelope(1, "success", "{}", 0);
		}
		case "/api/getReply": {
			String mac = client != null && client.has("mac") && !client.get("mac").isJsonNull()
					? client.get("mac").getAsString() : form.get("mac");
			JsonArray replies = new JsonArray();
			for (String line : lines(new File(dataDir, "replies.txt"))) {
				String[] f = line.split(",", 3);
				if (line.startsWith("#") || f.length < 3 || !f[0].trim().equalsIgnoreCase(String.valueOf(mac))) {
					continue;
				}
				synchronized (delivered) {
					if (!delivered.add(f[0].trim().toLowerCase() + "," + f[1].trim())) {
						continue;
					}
				}
				JsonObject reply = new JsonObject();
				reply.addProperty("replyTime", Long.parseLong(f[1].trim()));
				reply.addProperty("content", f[2].trim());
				replies.add(reply);
			}
			JsonObject list = new JsonObject();
			list.add("replyList", replies);
			return envelope(1, "success", list.toString(), 0);
		}
		case "/api/reportLog": {
			JsonObject logInfo = jsonObject(form.get("logInfos"));
			if (logInfo == null || !logInfo.has("logList")) {
				return envelope(0, "no logs given", null, 0);
			}
			append("logs.txt", logInfo.toString());
			return envelope(1, "success", "{}", 0);
		}
		default:
			return null;
		}
	}

	private String envelope(int returnCode, String returnMsg, String content, int type) {
		JsonObject o = new JsonObject();
		o.addProperty("returnCode", returnCode);
		o.addProperty("returnMsg", returnMsg);
		o.addProperty("content", content);
		o.addProperty("type", type);
		return gson.toJson(o);
	}

	/** AES/ECB/PKCS5Padding with the MD5 digest of AES_KEY as key, in standard Base64. */
	static String encrypt(String text) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(AES_KEY.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String md5Hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** data/server.properties, read again at each request, with this server's overrides on top. */
	private synchronized Properties props() throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(new File(dataDir, "server.properties").toPath(), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		p.putAll(overrides);
		return p;
	}

	private static JsonObject jsonObject(String s) {
		try {
			JsonElement e = s == null || s.isEmpty() ? null : JsonParser.parseString(s);
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private synchronized void append(String name, String line) throws IOException {
		Files.write(new File(storeDir, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static List<String> lines(File f) throws IOException {
		return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
