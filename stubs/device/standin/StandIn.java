// Stand-in for the game vendor's servers: CGI account hosts, push, pay catalogue, payment gateway, app config CDNs,
// log collectors, battle record storage and promotion hosts, answered by one local server on 127.0.0.1:80, 9000, 443.
//
// Data files are read from stubs/data (property standin.data overrides). The HTTPS key comes from stubs/standin.p12
// (property standin.keystore overrides), which also serves as the tests' trust store. It was made from /work/main with:
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname CN=standin \
//     -ext SAN=dns:pay.payments.example,dns:promotion.example,dns:promotion-alt.example \
//     -keystore stubs/standin.p12 -storetype PKCS12 -storepass standin -keypass standin
//   keytool -exportcert -alias standin -keystore stubs/standin.p12 -storepass standin -file /tmp/standin.crt
//   keytool -importcert -noprompt -alias standin-trust -file /tmp/standin.crt -keystore stubs/standin.p12 -storepass standin
//
// State lives in a map kept in System.getProperties() under "standin.state" (JDK types only), so that tests read it
// through the public accessors from any class loader of the JVM.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("unchecked")
public class StandIn implements HttpHandler {

	static final Charset UTF8 = StandardCharsets.UTF_8;
	/** The standard access key keep time, in seconds. */
	static final long KEEP = 2592000L;

	public static synchronized void start() {
		// System.class is shared by every class loader, so two Robolectric sandboxes cannot both start it.
		synchronized (System.class) {
			if (System.getProperty("standin.server") != null) return;
			try {
				StandIn handler = new StandIn();
				ThreadFactory daemons = new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "standin");
						t.setDaemon(true);
						return t;
					}
				};
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
				HttpServer[] servers = {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50),
						HttpServer.create(new InetSocketAddress("127.0.0.1", 9000), 50), https};
				for (HttpServer s : servers) {
					s.createContext("/", handler);
					s.setExecutor(Executors.newCachedThreadPool(daemons));
					s.start();
				}
				state();
				System.setProperty("standin.server", "127.0.0.1:80,9000,443");
			} catch (Exception e) {
				throw new RuntimeException("stand-in server could not start", e);
			}
		}
	}

	// ---- test hooks and state accessors ----

	/** The next n requests to host get their connection closed without any response. */
	public static void down(String host, int n) {
		synchronized (state()) {
			map("down").put(host.toLowerCase(Locale.ROOT), Integer.valueOf(n));
		}
	}

	/** The next n requests to host get HTTP 503 with body "refused". */
	public static void refuse(String host, int n) {
		synchronized (state()) {
			map("refuse").put(host.toLowerCase(Locale.ROOT), Integer.valueOf(n));
		}
	}

	/** Forgets all accounts, keys, records and pending hooks. */
	public static void reset() {
		synchronized (state()) {
			state().clear();
		}
	}

	/** The account (iggid, guest, name, pass, email, hasbind, googleplus, facebook), or null. */
	public static Map<String, String> account(String iggid) {
		return copy("accounts", iggid);
	}

	/** The IGG id an access key was issued for, or null. */
	public static String iggidOfKey(String accessKey) {
		Map<String, String> k = copy("keys", accessKey);
		return k == null ? null : k.get("iggid");
	}

	/** Makes an access key expired, as if its keep time had passed. */
	public static void expireKey(String accessKey) {
		synchronized (state()) {
			Map<String, String> k = (Map<String, String>) map("keys").get(accessKey);
			if (k != null) k.put("expires", "0");
		}
	}

	/** The parameters of the registered push device, or null. */
	public static Map<String, String> device(String regid) {
		return copy("devices", regid);
	}

	/** The parameters last sent to set_user.php for that game and IGG id, or null. */
	public static Map<String, String> pushUser(String gameId, String iggid) {
		return copy("users", gameId + ":" + iggid);
	}

	/** The last q_status accepted for a push message id, or null. */
	public static String messageState(String qid) {
		synchronized (state()) {
			return (String) map("messages").get(qid);
		}
	}

	/** The bytes of a stored battle record, or null. */
	public static byte[] battleRecord(String gameId, String name) {
		synchronized (state()) {
			byte[] b = (byte[]) map("records").get(gameId + "/" + name);
			return b == null ? null : b.clone();
		}
	}

	/** The u_id an order was delivered to, or null if it was never delivered. */
	public static String deliveredTo(String orderId) {
		synchronized (state()) {
			return (String) map("orders").get(orderId);
		}
	}

	/** Whether the user ignored that showcase. */
	public static boolean showcaseIgnored(String uid, String showcaseId) {
		synchronized (state()) {
			return map("ignored").containsKey(uid + ":" + showcaseId);
		}
	}

	/** The accepted adlog/loginlog requests (their parameters plus "host" and "path"). */
	public static List<Map<String, String>> logs() {
		return copyList("logs");
	}

	/** The accepted bugcollect requests (their parameters plus "host"). */
	public static List<Map<String, String>> incidents() {
		return copyList("incidents");
	}

	static Map<String, Object> state() {
		synchronized (System.class) {
			Map<String, Object> s = (Map<String, Object>) System.getProperties().get("standin.state");
			if (s == null) {
				s = new HashMap<String, Object>();
				System.getProperties().put("standin.state", s);
			}
			return s;
		}
	}

	static Map<String, Object> map(String name) {
		Map<String, Object> s = state();
		if (!s.containsKey(name)) s.put(name, new LinkedHashMap<String, Object>());
		return (Map<String, Object>) s.get(name);
	}

	static List<Object> list(String name) {
		Map<String, Object> s = state();
		if (!s.containsKey(name)) s.put(name, new ArrayList<Object>());
		return (List<Object>) s.get(name);
	}

	static Map<String, String> copy(String name, String key) {
		synchronized (state()) {
			Map<String, String> m = (Map<String, String>) map(name).get(key);
			return m == null ? null : new HashMap<String, String>(m);
		}
	}

	static List<Map<String, String>> copyList(String name) {
		synchronized (state()) {
			List<Map<String, String>> out = new ArrayList<Map<String, String>>();
			for (Object o : list(name)) out.add(new HashMap<String, String>((Map<String, String>) o));
			return out;
		}
	}

	// ---- dispatch ----

	public void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			synchronized (state()) {
				if (take("down", host)) {
					// Closing before any response is sent drops the connection: the client sees an I/O error.
					ex.close();
					return;
				}
				if (take("refuse", host)) {
					send(ex, 503, "text/plain", "refused".getBytes(UTF8));
					return;
				}
				route(ex, host, ex.getRequestURI().getPath(), params(ex, body), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	static boolean take(String hook, String host) {
		Integer n = (Integer) map(hook).get(host);
		if (n == null || n.intValue() <= 0) return false;
		map(hook).put(host, Integer.valueOf(n.intValue() - 1));
		return true;
	}

	void route(HttpExchange ex, String host, String path, Map<String, String> p, byte[] body) throws Exception {
		String text = null;
		if (host.startsWith("cgi.")) {
			text = cgi(path, p);
			if (text != null) text += md5(text);
		} else if (host.startsWith("push.")) {
			text = push(path, p);
			if (text != null) text += md5(text);
		} else if (host.equals("pay.payments.example") && path.equals("/android/callback.php")) {
			text = gateway(p);
		} else if (host.startsWith("pay") && path.equals("/api/get_game_card.php")) {
			JSONArray items = ((JSONObject) data("catalogue.json")).optJSONArray(v(p, "g_id"));
			text = items == null ? "[]" : items.toString();
		} else if (host.startsWith("config") && path.startsWith("/appconf/")) {
			appConfig(ex, path.substring("/appconf/".length()));
			return;
		} else if (host.startsWith("collect.")) {
			text = collect(host, path, p);
		} else if (host.endsWith("-storage.vendor.example")) {
			storage(ex, path, p, body);
			return;
		} else if (host.startsWith("promotion")) {
			text = promotion(p);
		}
		if (text == null) {
			send(ex, 404, "text/plain", ("no stand-in for " + host + path).getBytes(UTF8));
		} else {
			send(ex, 200, text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain", text.getBytes(UTF8));
		}
	}

	// ---- CGI account hosts (port 9000) ----

	String cgi(String path, Map<String, String> p) throws Exception {
		String game = v(p, "m_game_id");
		String secret = ((JSONObject) data("games.json")).optString(game, null);
		if (!path.equals("/public/get_iggid_by_key") && secret == null) return err("100001", "unknown game " + game);

		if (path.equals("/public/guest_user_login_igg")) {
			String guest = v(p, "m_guest");
			if (guest.length() == 0 || !md5(guest + secret + v(p, "m_key")).equals(v(p, "m_data"))) return err("100004", "bad m_data");
			Map<String, String> a = find("guest", guest);
			if (a == null) a = create("guest", guest, "0");
			return ok0(login(a, "guest", guest, p));
		}
		if (path.equals("/public/google_plus_login_igg")) {
			if (!md5(v(p, "m_guest") + secret + v(p, "m_key") + game).equals(v(p, "m_data"))) return err("100004", "bad m_data");
			String email = platformUid("googleplus", v(p, "m_google_plus_token"));
			if (email == null) return err("100007", "bad google token");
			Map<String, String> a = find("googleplus", email);
			if (a == null) a = create("googleplus", email, "1");
			return ok0(login(a, "googleplus", email, p));
		}
		if (path.equals("/public/3rd_guest_login_igg_by_key")) {
			String type = v(p, "s_type").toLowerCase(Locale.ROOT);
			String id = v(p, "platform_id");
			if (id.length() == 0 || !id.equals(platformUid(type, v(p, "platform_key")))) return err("100007", "bad platform key");
			Map<String, String> a = find(type, id);
			if (a == null) a = create(type, id, "1");
			return flat(login(a, type, id, p));
		}
		if (path.equals("/public/get_iggid_by_key")) {
			String key = v(p, "signed_key");
			Map<String, String> k = key(key);
			if (k == null) {
				// errCode stays "0": the client takes an empty iggid as "rejected", an errCode as a network failure.
				return flat(obj("iggid", "", "login_type", "", "platformUid", "", "keep_time", "0", "access_key", "", "hasbind", "0"));
			}
			k.put("expires", String.valueOf(System.currentTimeMillis() + KEEP * 1000));
			Map<String, String> a = (Map<String, String>) map("accounts").get(k.get("iggid"));
			return flat(obj("iggid", k.get("iggid"), "login_type", k.get("type"), "platformUid", k.get("uid"),
					"keep_time", String.valueOf(KEEP), "access_key", key, "hasbind", a.get("hasbind")));
		}
		if (path.equals("/public/GuestBind3rdByKey")) {
			Map<String, String> k = key(v(p, "access_key"));
			if (k == null) return err("100045", "unknown access key");
			String type = v(p, "s_type").toLowerCase(Locale.ROOT);
			String uid = platformUid(type, v(p, "3rd_access_key"));
			if (uid == null) return err("100007", "bad platform token");
			Map<String, String> a = (Map<String, String>) map("accounts").get(k.get("iggid"));
			Map<String, String> owner = find(type, uid);
			if (owner != null && owner != a) return err("10024", "platform account belongs to another IGG account");
			if (a.get(type) != null && !uid.equals(a.get(type))) return ok0(obj("return", "0"));
			a.put(type, uid);
			a.put("hasbind", "1");
			return ok0(obj("return", "1"));
		}
		if (path.equals("/iggaccount/CheckHasBind")) {
			String id = v(p, "m_id");
			Map<String, String> a = find("guest", id);
			if (a == null) a = find("googleplus", id);
			if (a == null) a = find("facebook", id);
			return ok0(obj("return", a == null ? "0" : a.get("hasbind")));
		}
		if (path.equals("/public/igg_login")) {
			Map<String, String> a = byName(v(p, "m_name"));
			if (a == null) return err("100005", "unknown account");
			if (!a.get("pass").equals(v(p, "m_pass"))) return err("100006", "wrong password");
			return flat(obj("login", 1, "iggid", a.get("iggid"), "access_key", newKey(a, "igg", a.get("name"), p)));
		}
		if (path.equals("/public/igg_register")) {
			String code = checkNew(p);
			if (code != null) return err(code, "registration refused");
			Map<String, String> a = create("name", v(p, "m_name"), "1");
			a.put("pass", v(p, "m_pass"));
			a.put("email", v(p, "email"));
			return flat(obj("login", 1, "iggid", a.get("iggid"), "access_key", newKey(a, "igg", a.get("name"), p)));
		}
		if (path.equals("/public/GuestBindParentAccountByKey")) {
			Map<String, String> k = key(v(p, "access_key"));
			if (k == null) return err("100045", "unknown access key");
			Map<String, String> g = (Map<String, String>) map("accounts").get(k.get("iggid"));
			if ("1".equals(g.get("hasbind"))) return err("100043", "guest already bound");
			Map<String, String> a = byName(v(p, "m_name"));
			if (a == null) return err("100042", "unknown account");
			if (!a.get("pass").equals(v(p, "m_pass"))) return err("100031", "wrong password");
			// The guest id now logs into the named account.
			if (g.get("guest") != null) a.put("guest", g.remove("guest"));
			g.put("hasbind", "1");
			return ok0(obj("return", "1"));
		}
		if (path.equals("/public/CreateIGGAccountByKey")) {
			Map<String, String> k = key(v(p, "access_key"));
			if (k == null) return err("100045", "unknown access key");
			Map<String, String> a = (Map<String, String>) map("accounts").get(k.get("iggid"));
			if (a.get("name") != null) return err("100043", "account already has an IGG name");
			String code = checkNew(p);
			if (code != null) return err(code, "registration refused");
			a.put("name", v(p, "m_name"));
			a.put("pass", v(p, "m_pass"));
			a.put("email", v(p, "email"));
			a.put("hasbind", "1");
			return ok0(obj("return", "1"));
		}
		return null;
	}

	/** The error code for a new IGG name/password/email, or null when acceptable. */
	static String checkNew(Map<String, String> p) {
		if (v(p, "m_name").length() == 0) return "100003";
		if (find("name", v(p, "m_name")) != null) return "100002";
		if (v(p, "m_pass").length() == 0) return "100011";
		if (!v(p, "m_pass").equals(v(p, "m_pass2"))) return "100005";
		if (v(p, "email").indexOf('@') < 0) return "100008";
		return null;
	}

	static Map<String, String> find(String field, String value) {
		if (value == null || value.length() == 0) return null;
		for (Object o : map("accounts").values()) {
			Map<String, String> a = (Map<String, String>) o;
			if (value.equals(a.get(field))) return a;
		}
		return null;
	}

	static Map<String, String> byName(String name) {
		Map<String, String> a = find("name", name);
		return a != null ? a : find("email", name);
	}

	static Map<String, String> create(String field, String value, String hasbind) {
		Map<String, Object> accounts = map("accounts");
		Map<String, String> a = new HashMap<String, String>();
		a.put("iggid", String.valueOf(10001 + accounts.size()));
		a.put(field, value);
		a.put("hasbind", hasbind);
		accounts.put(a.get("iggid"), a);
		return a;
	}

	static JSONObject login(Map<String, String> a, String type, String uid, Map<String, String> p) throws JSONException {
		return obj("iggid", a.get("iggid"), "login", "1", "access_key", newKey(a, type, uid, p), "platformUid", uid,
				"hasbind", a.get("hasbind"));
	}

	static String newKey(Map<String, String> a, String type, String uid, Map<String, String> p) {
		String keep = v(p, "keep_time").length() > 0 ? v(p, "keep_time") : v(p, "m_keeptime");
		long seconds = keep.matches("\\d+") ? Long.parseLong(keep) : KEEP;
		String key = md5(UUID.randomUUID() + ":" + System.nanoTime());
		Map<String, String> k = new HashMap<String, String>();
		k.put("iggid", a.get("iggid"));
		k.put("type", type);
		k.put("uid", uid == null ? "" : uid);
		k.put("expires", String.valueOf(System.currentTimeMillis() + seconds * 1000));
		map("keys").put(key, k);
		return key;
	}

	/** The entry of a known, unexpired access key, or null. */
	static Map<String, String> key(String key) {
		Map<String, String> k = (Map<String, String>) map("keys").get(key);
		return k != null && Long.parseLong(k.get("expires")) > System.currentTimeMillis() ? k : null;
	}

	/** Google tokens are "ya29." + base64url(email), Facebook ones "EAAB" + base64url(user id). */
	static String platformUid(String type, String token) {
		String prefix = type.equals("googleplus") ? "ya29." : type.equals("facebook") ? "EAAB" : null;
		if (prefix == null || !token.startsWith(prefix)) return null;
		try {
			String uid = new String(Base64.getUrlDecoder().decode(token.substring(prefix.length())), UTF8);
			if (uid.length() == 0 || (prefix.equals("ya29.") && uid.indexOf('@') < 0)) return null;
			return uid;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static String ok0(JSONObject r) throws JSONException {
		return flat(obj("0", r));
	}

	static String flat(JSONObject r) throws JSONException {
		return obj("errCode", "0", "errStr", "", "result", r).toString();
	}

	static String err(String code, String text) throws JSONException {
		return obj("errCode", code, "errStr", text, "result", new JSONObject()).toString();
	}

	// ---- push hosts ----

	String push(String path, Map<String, String> p) throws Exception {
		String reg = v(p, "d_regid");
		String game = v(p, "g_id");
		Map<String, Object> devices = map("devices");
		JSONObject r = obj("success", "0");
		boolean ok;
		if (path.equals("/api/register_device.php")) {
			ok = reg.length() > 0 && game.length() > 0;
			if (ok) devices.put(reg, new HashMap<String, String>(p));
		} else if (path.equals("/api/unregister_device.php")) {
			Map<String, String> d = (Map<String, String>) devices.get(reg);
			ok = d != null && game.equals(d.get("g_id"));
			if (ok) devices.remove(reg);
		} else if (path.equals("/api/get_msg_type.php")) {
			JSONArray types = ((JSONObject) data("message_types.json")).optJSONArray(game);
			ok = types != null;
			if (ok) r.put("types", types);
		} else if (path.equals("/api/set_msg_opened.php")) {
			String qid = v(p, "qid");
			ok = qid.length() > 0 && Arrays.asList("2", "4", "5").contains(v(p, "q_status"));
			if (ok) map("messages").put(qid, v(p, "q_status"));
		} else if (path.equals("/api/set_device.php")) {
			Map<String, String> d = (Map<String, String>) devices.remove(reg);
			if (d == null) return obj("errCode", "1", "errStr", "unknown device " + reg, "result", new JSONObject()).toString();
			String to = v(p, "new_regid").length() > 0 ? v(p, "new_regid") : reg;
			d.putAll(p);
			d.remove("new_regid");
			d.put("d_regid", to);
			devices.put(to, d);
			ok = true;
		} else if (path.equals("/api/set_user.php")) {
			ok = v(p, "iggid").length() > 0 && game.length() > 0;
			if (ok) map("users").put(game + ":" + v(p, "iggid"), new HashMap<String, String>(p));
		} else {
			return null;
		}
		r.put("success", ok ? "1" : "0");
		return obj("errCode", "0", "result", obj("return", r)).toString();
	}

	// ---- payment gateway ----

	String gateway(Map<String, String> p) throws Exception {
		String signed = v(p, "signed_data");
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(signed.getBytes(UTF8)));
		String code;
		if (!expected.equals(v(p, "signature"))) {
			code = "3";
		} else {
			String order = "";
			try {
				order = new JSONObject(signed).optString("orderId");
			} catch (JSONException e) {
				// stays empty
			}
			Map<String, Object> orders = map("orders");
			if (order.length() == 0 || v(p, "u_id").length() == 0) {
				code = "4";
			} else if (orders.containsKey(order)) {
				code = "1";
			} else {
				orders.put(order, v(p, "u_id"));
				code = "0";
			}
		}
		return obj("code", code).toString();
	}

	// ---- app config CDNs ----

	void appConfig(HttpExchange ex, String rel) throws Exception {
		File f = new File(dataDir(), "appconf/" + rel);
		if (rel.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", ("no app config " + rel).getBytes(UTF8));
			return;
		}
		JSONObject headers = ((JSONObject) data("appconf_headers.json")).optJSONObject(rel);
		if (headers != null) {
			JSONArray names = headers.names();
			for (int i = 0; i < names.length(); i++) {
				exactHeader(ex.getResponseHeaders(), names.getString(i), headers.getString(names.getString(i)));
			}
		}
		send(ex, 200, rel.endsWith(".xml") ? "text/xml" : "application/json", Files.readAllBytes(f.toPath()));
	}

	/**
	 * com.sun.net.httpserver sends "X-IGG-Id" as "X-igg-id", but IGGAppConfigService matches the header names
	 * case-sensitively, so the exact name is put straight into the Headers' own map.
	 */
	static void exactHeader(Headers h, String name, String value) {
		try {
			// sun.misc.Unsafe (module jdk.unsupported, open) reads the field that jdk.httpserver does not open.
			Class<?> unsafe = Class.forName("sun.misc.Unsafe");
			Field f = unsafe.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			Object u = f.get(null);
			Object offset = unsafe.getMethod("objectFieldOffset", Field.class).invoke(u, Headers.class.getDeclaredField("map"));
			Map<String, List<String>> m = (Map<String, List<String>>) unsafe.getMethod("getObject", Object.class, long.class).invoke(u, h, offset);
			m.put(name, new ArrayList<String>(Arrays.asList(value)));
		} catch (Exception e) {
			h.set(name, value);
		}
	}

	// ---- log collectors ----

	String collect(String host, String path, Map<String, String> p) throws Exception {
		Map<String, String> entry = new HashMap<String, String>(p);
		entry.put("host", host);
		entry.put("path", path);
		if (path.equals("/adlog.php") || path.equals("/loginlog.php")) {
			if (v(p, "g_id").length() == 0 || v(p, "userid").length() == 0) return obj("error_no", 1, "msg", "g_id and userid are required").toString();
			list("logs").add(entry);
			return obj("error_no", 0).toString();
		}
		if (path.equals("/bugcollect.php")) {
			if (v(p, "g_id").length() == 0 || v(p, "b_title").length() == 0 || v(p, "b_note").length() == 0) {
				return obj("error_code", "0", "msg", "g_id, b_title and b_note are required").toString();
			}
			list("incidents").add(entry);
			return obj("error_code", "1").toString();
		}
		return null;
	}

	// ---- battle record storage ----

	void storage(HttpExchange ex, String path, Map<String, String> p, byte[] body) throws Exception {
		Map<String, Object> records = map("records");
		if (path.equals("/push.php")) {
			Map<String, Object> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
			String game = parts.get("g_id") instanceof String ? (String) parts.get("g_id") : "";
			String name = (String) parts.get("video.filename");
			boolean ok = game.length() > 0 && name != null && name.length() > 0 && parts.get("video") instanceof byte[];
			if (ok) records.put(game + "/" + name, parts.get("video"));
			send(ex, 200, "text/plain", (game + (ok ? ":startupload success" : ":startupload failed")).getBytes(UTF8));
		} else if (path.equals("/pull.php")) {
			byte[] b = (byte[]) records.get(v(p, "g_id") + "/" + v(p, "video"));
			if (b == null) {
				send(ex, 404, "text/html", "<html><body>not found</body></html>".getBytes(UTF8));
			} else {
				send(ex, 200, "application/octet-stream", b);
			}
		} else {
			send(ex, 404, "text/html", "<html><body>not found</body></html>".getBytes(UTF8));
		}
	}

	/** Text fields as String; a file field as byte[] with its file name under "<field>.filename". */
	static Map<String, Object> multipart(byte[] body, String contentType) {
		Map<String, Object> parts = new HashMap<String, Object>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) return parts;
		String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = new byte[body.length + 2];
		b[0] = '\r';
		b[1] = '\n';
		System.arraycopy(body, 0, b, 2, body.length);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
			if (next < 0) break;
			String head = new String(b, start, headEnd - start, UTF8);
			String name = attribute(head, "name");
			String file = attribute(head, "filename");
			byte[] content = Arrays.copyOfRange(b, headEnd + 4, next);
			if (name != null && file != null) {
				parts.put(name, content);
				parts.put(name + ".filename", file);
			} else if (name != null) {
				parts.put(name, new String(content, UTF8));
			}
			pos = next;
		}
		return parts;
	}

	static String attribute(String head, String name) {
		int at = head.indexOf("; " + name + "=\"");
		if (at < 0) return null;
		int start = at + name.length() + 4;
		return head.substring(start, head.indexOf('"', start));
	}

	static int indexOf(byte[] b, byte[] what, int from) {
		for (int i = from; i <= b.length - what.length; i++) {
			int j = 0;
			while (j < what.length && b[i + j] == what[j]) j++;
			if (j == what.length) return i;
		}
		return -1;
	}

	// ---- promotion ----

	String promotion(Map<String, String> p) throws Exception {
		JSONArray cases = (JSONArray) data("showcases.json");
		String uid = v(p, "uid");
		String action = v(p, "action");
		Map<String, Object> ignored = map("ignored");
		if (action.equals("fetch-promotion")) {
			for (int i = 0; i < cases.length(); i++) {
				JSONObject c = cases.getJSONObject(i);
				if (!ignored.containsKey(uid + ":" + c.getString("id"))) return obj("error", 0, "result", c).toString();
			}
			return obj("error", 30001, "msg", "no showcase available").toString();
		}
		if (action.equals("close") || action.equals("ignore")) {
			String id = v(p, "id");
			boolean known = false;
			for (int i = 0; i < cases.length(); i++) {
				known |= cases.getJSONObject(i).getString("id").equals(id);
			}
			if (!known) return obj("error", 1, "msg", "unknown showcase " + id).toString();
			if (action.equals("ignore")) ignored.put(uid + ":" + id, "1");
			return obj("error", 0).toString();
		}
		return obj("error", 2, "msg", "unknown action " + action).toString();
	}

	// ---- helpers ----

	static String v(Map<String, String> p, String name) {
		String s = p.get(name);
		return s == null ? "" : s;
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static File dataDir() {
		return new File(System.getProperty("standin.data", "stubs/data"));
	}

	/** A parsed data file (JSONObject or JSONArray); read on every call so edits show at once. */
	static Object data(String name) throws Exception {
		return new JSONTokener(new String(Files.readAllBytes(new File(dataDir(), name).toPath()), UTF8)).nextValue();
	}

	/** Query string and url-encoded form body, merged. */
	static Map<String, String> params(HttpExchange ex, byte[] body) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded")) decode(new String(body, UTF8), p);
		return p;
	}

	static void decode(String s, Map<String, String> p) throws Exception {
		if (s == null || s.length() == 0) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			if (name.length() > 0) p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static SSLContext ssl() throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"));
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, password);
		// SunJSSE explicitly: Robolectric may put Conscrypt first in the provider list.
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
