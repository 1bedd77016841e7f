/*
 * Stand-in for the courier app's server (WLGServerVer2), not the real one. A small working
 * server for tests and local runs: state lives in memory, seeded from data.json, files from upload/.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	static final String ROOT = "/WLGServerVer2/";
	static final List<String> DATES = Arrays.asList("senddate", "createdate", "cdate", "cdate2", "gqdate", "time2", "gdate");
	static final String[] STATES = {"", "等待抢单", "已抢单", "已支付", "配送中", "已完成", "已取消"};
	static final double RADIUS_KM = 5;
	static final int ORDER_PAGE = 3, PARCEL_PAGE = 5;

	public final JSONObject data;
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final HttpServer http;
	final ExecutorService pool = Executors.newFixedThreadPool(4);
	final Random rnd = new Random();
	int seq;

	public static StubServer start(String dataFile) throws IOException {
		return new StubServer(dataFile);
	}

	StubServer(String dataFile) throws IOException {
		Path path = Paths.get(dataFile);
		try {
			data = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
			long now = System.currentTimeMillis();
			toMillis(data, now);
			for (JSONObject o : list("orders")) {
				if (o.has("gdate") && !o.has("f2")) o.put("f2", fmt(o.getLong("gdate")));
				if (isExpress(o) && !o.has("adate")) o.put("adate", o.has("time2") ? fmt(o.getLong("time2")) : "");
			}
			if (!data.has("vcodes")) data.put("vcodes", new JSONObject());
		} catch (JSONException e) {
			throw new IOException("bad seed " + dataFile, e);
		}
		Path up = path.resolveSibling("upload");
		if (Files.isDirectory(up)) {
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(up)) {
				for (Path f : ds) files.put(f.getFileName().toString(), Files.readAllBytes(f));
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith(ROOT)) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			String name = path.substring(ROOT.length());
			if (name.startsWith("upload/") || name.startsWith("message/uploadmsgCate/")) {
				String f = name.substring(name.lastIndexOf('/') + 1);
				byte[] b = files.get(f);
				if (b == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, mime(f), b);
				return;
			}
			Req r = new Req(ex);
			boolean isPage = name.startsWith("page/");
			String out;
			synchronized (data) {
				Object o = isPage ? page(name.substring(5), r) : api(name, r);
				out = o == null ? null : o.toString();
			}
			if (out == null) send(ex, 404, "text/plain", "not found");
			else send(ex, 200, isPage ? "text/html;charset=UTF-8" : "application/json;charset=UTF-8", out);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	Object api(String name, Req r) throws JSONException {
		switch (name) {
		case "getVcode.do": {
			String code = String.format("%04d", rnd.nextInt(10000));
			data.getJSONObject("vcodes").put(r.get("mobile"), code);
			return ok(new JSONObject().put("code", code));
		}
		case "addCourieOrder.do":
			return saveCourier(r);
		case "checkCourieLogin.do": {
			JSONObject c = find("couriers", "mobile", r.get("mobile"));
			if (c == null || !c.optString("password").equals(r.get("kpassword"))) return err("手机号或密码错误");
			c.put("online", 1);
			JSONObject pub = new JSONObject();
			for (Iterator<String> it = c.keys(); it.hasNext();) {
				String k = it.next();
				if (!k.equals("password") && !k.equals("online")) pub.put(k, c.get(k));
			}
			return ok(new JSONArray().put(pub));
		}
		case "CheckCourieExit.do": {
			JSONObject c = byId("couriers", r.get("userid"));
			if (c != null) c.put("online", 0);
			return ok(null);
		}
		case "checkversion.do": {
			JSONObject v = new JSONObject(data.getJSONObject("version").toString());
			if (!v.getString("url").startsWith("http")) v.put("url", base() + ROOT.substring(1) + v.getString("url"));
			return ok(new JSONArray().put(v));
		}
		case "getCompany.do": {
			JSONObject c = byId("companies", r.get("id"));
			JSONArray a = new JSONArray();
			return ok(c == null ? a : a.put(new JSONObject().put("pxnum", c.getInt("pxnum"))));
		}
		case "getNearExpress.do":
			return ok(near(num(r.get("lat")), num(r.get("lon")), "1".equals(r.get("usertype"))));
		case "getCourierQDList.do": {
			final int cid = (int) num(r.get("cid"));
			final boolean done = "2".equals(r.get("stype"));
			return ok(pageOf("orders", o -> o.optInt("cid") == cid && (o.optInt("stype") == 5) == done && o.optInt("stype") > 1,
					r.get("id"), ORDER_PAGE));
		}
		case "CourieView.do":
			return ok(summary((int) num(r.get("id"))));
		case "insertOrderList.do": {
			JSONObject o = byId("orders", r.get("eid"));
			JSONObject c = byId("couriers", r.get("cid"));
			if (o == null) return err("订单不存在");
			if (o.optInt("stype") != 1) return err("此单已被抢");
			if (c == null) return err("用户不存在");
			long now = System.currentTimeMillis();
			o.put("stype", 2).put("cid", c.getInt("id")).put("f5", o.optInt("f5") + 1).put("gdate", now).put("f2", fmt(now));
			return ok(null);
		}
		case "setOrderCancle.do": {
			JSONObject o = byId("orders", r.get("eid"));
			if (o == null || o.optInt("stype") != 2 || o.optInt("cid") != (int) num(r.get("cid"))) return err("无法取消此单");
			o.put("stype", 1);
			o.remove("cid");
			o.remove("gdate");
			o.remove("f2");
			return ok(null);
		}
		case "addExpress.do": {
			for (JSONObject o : list("orders")) {
				if (isExpress(o) && o.optInt("stype") == 2 && o.optString("f1").equals(r.get("smobile"))
						&& String.valueOf(o.optLong("senddate")).equals(r.get("senddate"))) {
					long now = System.currentTimeMillis();
					o.put("number", r.get("number")).put("money", r.get("money").replace("元", "").trim())
							.put("stype", 5).put("time2", now).put("adate", fmt(now));
					return ok(null);
				}
			}
			return err("找不到此订单");
		}
		case "updateExpressPt.do": {
			JSONObject o = byId("orders", r.get("id"));
			if (o == null || isExpress(o) || o.optInt("stype") != 3 || o.optInt("cid") != (int) num(r.get("userid")))
				return err("无法配送此单");
			o.put("stype", 4);
			return ok(null);
		}
		case "selectKDRreceipt.do": {
			final String mobile = r.get("mobile"), no = r.get("orderno").toUpperCase();
			return ok(pageOf("parcels", p -> p.optString("mobile").equals(mobile) && p.optString("orderno").toUpperCase().contains(no),
					r.get("id"), PARCEL_PAGE));
		}
		case "getMessageInfo.do": {
			JSONObject b = byId("batches", r.get("id"));
			return ok(b == null ? new JSONArray() : b.getJSONArray("messages"));
		}
		default:
			return null;
		}
	}

	JSONObject saveCourier(Req r) throws JSONException {
		String mobile = r.get("mobile");
		JSONObject other = mobile.isEmpty() ? null : find("couriers", "mobile", mobile);
		if (r.has("id")) {
			JSONObject c = byId("couriers", r.get("id"));
			if (c == null) return err("用户不存在");
			if (other != null && other != c) return err("该手机号已注册");
			for (String k : new String[] {"name", "mobile", "idnum", "province", "city", "bank", "bankaccounts"})
				if (!r.get(k).isEmpty()) c.put(k, r.get(k));
			String f = store(r, "idfile");
			if (f != null) c.put("idimage", f);
			if (r.get("f5").matches("\\d+")) c.put("f5", Integer.parseInt(r.get("f5")));
			return ok(null);
		}
		if (!r.get("vcode").equals(data.getJSONObject("vcodes").optString(mobile, null))) return err("验证码错误");
		if (r.has("password")) {
			if (other == null) return err("该手机号未注册");
			other.put("password", r.get("password"));
			return ok(null);
		}
		if (r.has("kpassword") && r.has("name")) {
			if (other != null) return err("该手机号已注册");
			if (mobile.isEmpty()) return err("请输入手机号");
			int id = 0;
			for (JSONObject c : list("couriers")) id = Math.max(id, c.getInt("id"));
			String img = store(r, "avatorfile");
			JSONObject c = new JSONObject().put("id", id + 1).put("name", r.get("name")).put("mobile", mobile)
					.put("password", r.get("kpassword")).put("stype", 2).put("f5", 0).put("accounts", "0")
					.put("qrImage", qrImage(mobile)).put("image", img == null ? "" : img);
			data.getJSONArray("couriers").put(c);
			return ok(new JSONObject().put("id", id + 1));
		}
		return err("参数错误");
	}

	/** Draws a QR code of the text as a PNG and keeps it with the uploads; returns its file name. */
	String qrImage(String text) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			return keep("qr", ".png", png.toByteArray());
		} catch (WriterException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	JSONArray near(final double lat, final double lon, boolean express) throws JSONException {
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject o : list("orders"))
			if (o.optInt("stype") == 1 && isExpress(o) == express && dist(lat, lon, o) <= RADIUS_KM) hits.add(o);
		hits.sort((a, b) -> Double.compare(dist(lat, lon, a), dist(lat, lon, b)));
		return new JSONArray(hits);
	}

	JSONObject summary(int cid) throws JSONException {
		int n = 0;
		double money = 0;
		long minutes = 0;
		for (JSONObject o : list("orders")) {
			if (o.optInt("cid") != cid || o.optInt("stype") != 5) continue;
			n++;
			money += o.optDouble(isExpress(o) ? "money" : "pmoney", 0);
			long start = o.has("gdate") ? o.getLong("gdate") : o.optLong("senddate");
			if (o.has("time2")) minutes += Math.max(0, o.getLong("time2") - start) / 60000;
		}
		return new JSONObject().put("num", n).put("pmoney", (int) money)
				.put("time", n == 0 ? 0 : (int) (minutes / 60.0 / n)).put("ztime", (int) minutes);
	}

	String page(String name, Req r) throws JSONException {
		switch (name) {
		case "Express.do": {
			JSONObject o = find("orders", "number", r.get("number"));
			if (o == null || r.get("number").isEmpty()) return html("物流信息", "<p>未查到单号 " + esc(r.get("number")) + " 的物流信息</p>");
			return html("物流信息", "<p>快递单号：" + esc(o.getString("number")) + "</p><p>状态：" + STATES[o.optInt("stype")]
					+ "</p><p>" + esc(o.optString("saddress")) + " → " + esc(o.optString("gaddress")) + "</p>"
					+ (o.optString("adate").isEmpty() ? "" : "<p>完成时间：" + esc(o.getString("adate")) + "</p>"));
		}
		case "OpList.do": {
			JSONObject c = courier(r.get("userid"));
			return html("意见反馈", c == null ? "<p>用户不存在</p>" : "<p>" + esc(c.getString("name")) + "，请留下您的意见。</p>");
		}
		case "Money.do":
		case "Moneyout.do": {
			JSONObject c = courier(r.get("userid"));
			return html(name.equals("Money.do") ? "账户管理" : "提现", c == null ? "<p>用户不存在</p>"
					: "<p>" + esc(c.getString("name")) + "</p><p>账户余额：" + esc(c.optString("accounts", "0")) + " 元</p>");
		}
		case "Message.do":
			for (JSONObject b : list("batches")) {
				JSONArray ms = b.getJSONArray("messages");
				for (int i = 0; i < ms.length(); i++) {
					JSONObject m = ms.getJSONObject(i);
					if (r.get("id").equals(m.optString("id"))) return html(m.optString("title"), "<p>" + esc(m.optString("cname")) + " "
							+ fmt(m.optLong("cdate")) + " 来源：" + esc(m.optString("laiyuan")) + "</p><p>" + esc(m.optString("shormsg")) + "</p>");
				}
			}
			return html("消息", "<p>消息不存在</p>");
		default:
			return null;
		}
	}

	JSONObject courier(String idOrMobile) throws JSONException {
		JSONObject c = find("couriers", "mobile", idOrMobile);
		return c != null ? c : byId("couriers", idOrMobile);
	}

	JSONArray pageOf(String key, Predicate<JSONObject> keep, String after, int size) throws JSONException {
		long last = (long) num(after);
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject o : list(key))
			if (keep.test(o) && (last <= 0 || o.getLong("id") < last)) all.add(o);
		all.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		return new JSONArray(all.subList(0, Math.min(size, all.size())));
	}

	String store(Req r, String field) {
		byte[] b = r.file.get(field);
		if (b == null) return null;
		String fn = r.fname.get(field), ext = fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".jpg";
		return keep("up", ext, b);
	}

	/** Keeps the bytes as a file under a new name, served under upload/; returns the name. */
	String keep(String prefix, String ext, byte[] b) {
		String name = prefix + System.currentTimeMillis() + "_" + (++seq) + ext;
		files.put(name, b);
		return name;
	}

	List<JSONObject> list(String key) throws JSONException {
		JSONArray a = data.optJSONArray(key);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	JSONObject find(String key, String field, String value) throws JSONException {
		for (JSONObject o : list(key)) if (o.optString(field).equals(value)) return o;
		return null;
	}

	JSONObject byId(String key, String id) throws JSONException {
		return id.isEmpty() ? null : find(key, "id", id);
	}

	static boolean isExpress(JSONObject o) {
		return "1".equals(o.optString("expresstype"));
	}

	static double dist(double lat, double lon, JSONObject o) {
		double dLat = Math.toRadians(o.optDouble("lat") - lat), dLon = Math.toRadians(o.optDouble("lon") - lon);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(o.optDouble("lat"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	static void toMillis(Object v, long now) throws JSONException {
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) toMillis(a.get(i), now);
		} else if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (String k : keys(o)) {
				Object x = o.get(k);
				if (DATES.contains(k) && x instanceof Number) o.put(k, now + Math.round(((Number) x).doubleValue() * 1000));
				else toMillis(x, now);
			}
		}
	}

	static List<String> keys(JSONObject o) {
		List<String> ks = new ArrayList<>();
		for (Iterator<String> it = o.keys(); it.hasNext();) ks.add(it.next());
		return ks;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String fmt(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	static JSONObject ok(Object d) throws JSONException {
		return new JSONObject().put("code", "OK").put("data", d);
	}

	static JSONObject err(String msg) throws JSONException {
		return new JSONObject().put("code", "error").put("msg", msg);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h3>"
				+ esc(title) + "</h3>" + body + "</body></html>";
	}

	static String mime(String f) {
		String e = f.substring(f.lastIndexOf('.') + 1).toLowerCase();
		return e.equals("png") ? "image/png" : e.equals("jpg") || e.equals("jpeg") ? "image/jpeg" : e.equals("spx") ? "audio/ogg"
				: e.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
	}

	/** Query string plus a urlencoded or multipart body, as one parameter map; files kept apart. */
	static class Req {
		final Map<String, String> p = new HashMap<>(), fname = new HashMap<>();
		final Map<String, byte[]> file = new HashMap<>();

		Req(HttpExchange ex) throws IOException {
			form(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
			byte[] body = buf.toByteArray();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
			if (ct.startsWith("multipart/") && m.find()) multipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1));
			else if (ct.contains("urlencoded")) form(new String(body, StandardCharsets.UTF_8));
		}

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		boolean has(String k) {
			return p.containsKey(k) || file.containsKey(k);
		}

		void form(String s) throws IOException {
			if (s == null) return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) continue;
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}

		void multipart(byte[] b, byte[] delim) {
			int i = indexOf(b, delim, 0);
			while (i >= 0 && i + delim.length + 2 <= b.length && b[i + delim.length] != '-') {
				int start = i + delim.length + 2, head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = head < 0 ? -1 : indexOf(b, delim, head);
				if (next < 0) return;
				String h = new String(b, start, head - start, StandardCharsets.UTF_8);
				byte[] val = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
				String name = attr(h, "name"), fn = attr(h, "filename");
				if (name != null && fn != null) {
					file.put(name, val);
					fname.put(name, fn);
				} else if (name != null) p.put(name, new String(val, StandardCharsets.UTF_8));
				i = next;
			}
		}

		static String attr(String head, String key) {
			Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}

		static int indexOf(byte[] b, byte[] pat, int from) {
			outer:
			for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
				for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
				return i;
			}
			return -1;
		}
	}
}
