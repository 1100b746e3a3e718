// A stand-in for the two web services the app calls: the comment service "CSApi" and the
// geocoding service with its basemap. It is written from the app's callers, not from the
// real service. Both host names resolve to 127.0.0.1 (stubs/hosts), so one
// server on port 80 answers both, from data loaded out of stubs/seed.json and kept in memory.
// The same answers come over https on port 443, with the stand-in's own certificate for
// api.onemap.sg (stubs/tls.p12; the app's JVM trusts it through stubs/trust.p12); comments and
// photos are taken only there.
package com.tallevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceServer {
	private static final String IMAGES = "http://api.onemap.sg/images/";
	private static final String JSON = "application/json; charset=utf-8";
	private static final String[] COMMENT_FIELDS = { "ThreadID", "CommentID", "Username",
			"UpdatedDate", "Comment", "ProfileImage", "UploadedImage1", "UploadedImage2",
			"VideoURL", "AudioURL" };
	/** Guards the data below; start() and the request handler take it, stop() does not. */
	private static final Object DATA = new Object();

	private static HttpServer server, secure;
	private static JSONObject seed;
	private static List<JSONObject> categories, threads, locations, comments, questions, addresses;
	private static Map<String, byte[]> images;
	private static int nextUpload;

	public static synchronized void start() {
		load();
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			((HttpsServer) secure).setHttpsConfigurator(new HttpsConfigurator(tls()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (HttpServer s : new HttpServer[] { server, secure }) {
			s.createContext("/", ServiceServer::handle);
			s.start();
		}
	}

	private static SSLContext tls() throws Exception {
		char[] password = "stand-in".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/tls.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			secure.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("ServiceServer listening on 127.0.0.1:80 and :443 (https)");
		Thread.currentThread().join();
	}

	/** Reads stubs/seed.json and stubs/images/* afresh; uploads and writes are forgotten. */
	private static void load() {
		synchronized (DATA) {
			try {
				seed = new JSONObject(Files.readString(new File("stubs/seed.json").toPath()));
				categories = list("categories");
				threads = list("threads");
				locations = list("locations");
				comments = list("comments");
				questions = list("questions");
				addresses = list("addresses");
				images = new HashMap<>();
				nextUpload = 1;
				File[] files = new File("stubs/images").listFiles();
				for (File f : files == null ? new File[0] : files) {
					images.put(f.getName(), Files.readAllBytes(f.toPath()));
					if (f.getName().matches("upload-\\d+\\..*"))
						nextUpload = Math.max(nextUpload, Integer.parseInt(f.getName().replaceAll("\\D", "")) + 1);
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot load stubs/seed.json", e);
			}
		}
	}

	private static List<JSONObject> list(String key) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = seed.getJSONArray(key);
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i));
		return out;
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status = 404;
		String type = "text/plain; charset=utf-8";
		byte[] out = "Not found".getBytes(StandardCharsets.UTF_8);
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (DATA) {
				if (path.startsWith("/CSApi/CSService.svc/")) {
					String name = path.substring(21);
					// what a user writes (comments and photos) is taken over https only
					JSONObject r = !(ex instanceof HttpsExchange) && name.matches("write_comment|upload_photo")
							? new JSONObject().put("StatusMessage", "Use https")
							: csapi(name, q, ex.getRequestMethod(), body);
					if (r != null) {
						status = 200;
						type = JSON;
						// a JSON string literal holding the object's text
						String t = text(r).replace("\\", "\\\\").replace("\"", "\\\"");
						out = ("\"" + t + "\"").getBytes(StandardCharsets.UTF_8);
					}
				} else if (path.startsWith("/API/services.svc/")) {
					JSONObject r = geocoding(path.substring(18), q);
					if (r != null) {
						status = 200;
						type = JSON;
						out = text(r).getBytes(StandardCharsets.UTF_8);
					}
				} else if (path.equals("/arcgis/rest/services/BASEMAP/MapServer")) {
					status = 200;
					type = JSON;
					out = new JSONObject().put("spatialReference", new JSONObject().put("wkid", 3414))
							.toString().getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/images/") && images.containsKey(path.substring(8))) {
					String name = path.substring(8);
					status = 200;
					type = name.endsWith(".png") ? "image/png" : "image/jpeg";
					out = images.get(name);
				}
			}
		} catch (Exception e) {
			status = 400;
			out = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0)
			ex.getResponseBody().write(out);
		ex.close();
	}

	/** org.json writes "/" as "\\/"; stored values hold no backslash, so every "\\/" is a slash. */
	private static String text(JSONObject o) {
		return o.toString().replace("\\/", "/");
	}

	/** A key given without "=" (the app's null values) reads as "". */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty())
					q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	private static JSONObject csapi(String name, Map<String, String> q, String method, byte[] body) throws Exception {
		int layer = num(q.get("layerid"));
		JSONArray data = new JSONArray();
		switch (name) {
		case "get_categories":
			for (JSONObject c : categories)
				data.put(pick(c, "LayerID", "TagName", "SymbologyURL"));
			break;
		case "get_agencySettings":
			return new JSONObject().put("Data", new JSONObject().put("AddThread", seed.getInt("AddThread")));
		case "get_recent_locations":
			Set<Integer> recent = new LinkedHashSet<>();
			for (JSONObject c : newestFirst(comments))
				if (recent.size() < 10)
					recent.add(c.getInt("LocationID"));
			for (int id : recent)
				data.put(pick(find(locations, "LocationID", id), "LayerID", "LocationID", "X", "Y"));
			break;
		case "get_locations":
			for (JSONObject l : locations)
				if (l.getInt("LayerID") == layer)
					data.put(pick(l, "LayerID", "LocationID", "X", "Y"));
			break;
		case "get_threads":
			for (JSONObject t : threads)
				if (t.getInt("LayerID") == layer)
					data.put(pick(t, "ThreadID", "ThreadTitle"));
			break;
		case "get_comment":
			int thread = q.containsKey("threadid") ? num(q.get("threadid")) : 0;
			int location = num(q.get("locationid"));
			int page = Math.max(1, num(q.get("pagenum")));
			int rows = num(q.get("rownum")) > 0 ? num(q.get("rownum")) : 10;
			int skip = (page - 1) * rows;
			for (JSONObject c : newestFirst(comments))
				if (c.getInt("LayerID") == layer && c.getInt("LocationID") == location
						&& (thread == 0 || c.getInt("ThreadID") == thread) && skip-- <= 0 && data.length() < rows)
					data.put(pick(c, COMMENT_FIELDS));
			break;
		case "write_comment":
			return new JSONObject().put("StatusMessage", writeComment(q));
		case "get_survey_questions":
			List<JSONObject> qs = new ArrayList<>();
			for (JSONObject x : questions)
				if (x.getInt("LayerID") == layer)
					qs.add(x);
			qs.sort((a, b) -> Integer.compare(a.optInt("QOrderNo"), b.optInt("QOrderNo")));
			for (JSONObject x : qs)
				data.put(pick(x, "QID", "QOrderNo", "QDesc", "CtrlValue", "QMandatory", "OptValue"));
			break;
		case "get_survey_questions_answers":
			JSONObject c = find(comments, "CommentID", num(q.get("commentid")));
			if (c == null || c.getInt("LayerID") != layer)
				break;
			// "QID^answer^QID^^..." with the final "^" dropped by the app: take pairs, a missing
			// answer reads as "".
			String[] parts = c.optString("SurveyAns", "").split("\\^", -1);
			for (int i = 0; i < parts.length; i += 2) {
				JSONObject question = find(questions, "QID", num(parts[i]));
				if (question != null && question.getInt("LayerID") == layer)
					data.put(new JSONObject().put("QText", question.getString("QDesc"))
							.put("Ans", i + 1 < parts.length ? parts[i + 1] : ""));
			}
			break;
		case "upload_photo":
			if (!method.equals("POST") || body.length == 0)
				return new JSONObject().put("StatusMessage", "No photo received");
			boolean png = body.length > 4 && body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
			String file = "upload-" + nextUpload++ + (png ? ".png" : ".jpg");
			images.put(file, body);
			return new JSONObject().put("Data", IMAGES + file);
		default:
			return null;
		}
		return new JSONObject().put("Data", data);
	}

	/** Checks everything first, then adds the thread, location and comment; returns the status text. */
	private static String writeComment(Map<String, String> q) throws Exception {
		for (String k : new String[] { "email", "username", "layerid", "threadid", "locationid", "comment" })
			if (q.get(k) == null || (!k.equals("locationid") && q.get(k).trim().isEmpty()))
				return "Unable to add comment: missing " + k;
		int layer = num(q.get("layerid"));
		int threadId = num(q.get("threadid"));
		String threadName = clean(q.get("threadname")).trim();
		String locationId = q.get("locationid").trim();
		if (find(categories, "LayerID", layer) == null)
			return "Unable to add comment: unknown layer " + q.get("layerid");
		if (threadId == 0 && threadName.isEmpty())
			return "Unable to add comment: missing threadname";
		JSONObject thread = find(threads, "ThreadID", threadId);
		if (threadId != 0 && (thread == null || thread.getInt("LayerID") != layer))
			return "Unable to add comment: unknown thread " + q.get("threadid");
		JSONObject location = null;
		if (locationId.isEmpty()) {
			double x = dbl(q.get("xaddr")), y = dbl(q.get("yaddr"));
			if (!Double.isFinite(x) || !Double.isFinite(y))
				return "Unable to add comment: missing xaddr or yaddr";
			for (JSONObject l : locations)
				if (l.getInt("LayerID") == layer && Math.hypot(l.getDouble("X") - x, l.getDouble("Y") - y) <= 10)
					return "Unable to add location: location " + l.getInt("LocationID")
							+ " of this category is within 10 meters";
			location = new JSONObject().put("LocationID", nextId(locations, "LocationID"))
					.put("LayerID", layer).put("X", x).put("Y", y);
			locations.add(location);
		} else {
			location = find(locations, "LocationID", num(locationId));
			if (location == null || location.getInt("LayerID") != layer)
				return "Unable to add comment: unknown location " + locationId;
		}
		if (threadId == 0) {
			thread = new JSONObject().put("ThreadID", nextId(threads, "ThreadID"))
					.put("LayerID", layer).put("ThreadTitle", threadName);
			threads.add(thread);
		}
		JSONObject c = new JSONObject().put("CommentID", nextId(comments, "CommentID"))
				.put("LayerID", layer).put("LocationID", location.getInt("LocationID"))
				.put("ThreadID", thread.getInt("ThreadID")).put("Username", clean(q.get("username")))
				.put("Email", clean(q.get("email")))
				.put("UpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("Comment", clean(q.get("comment"))).put("ProfileImage", "")
				.put("UploadedImage1", clean(q.get("image1"))).put("UploadedImage2", clean(q.get("image2")))
				.put("VideoURL", clean(q.get("videourl"))).put("AudioURL", clean(q.get("audiourl")))
				.put("SurveyAns", clean(q.get("surveyans")));
		comments.add(c);
		return "Comment added successfully, comment id " + c.getInt("CommentID") + ", location id "
				+ location.getInt("LocationID") + ", thread id " + thread.getInt("ThreadID");
	}

	private static JSONObject geocoding(String name, Map<String, String> q) throws Exception {
		JSONArray out = new JSONArray();
		if (name.equals("revgeocode")) {
			String[] xy = q.getOrDefault("location", "").split(",");
			double x = xy.length == 2 ? dbl(xy[0]) : Double.NaN, y = xy.length == 2 ? dbl(xy[1]) : Double.NaN;
			JSONObject best = null;
			double bestDist = 500;
			for (JSONObject a : addresses) {
				double d = Math.hypot(a.getDouble("X") - x, a.getDouble("Y") - y);
				if (d <= bestDist) {
					best = a;
					bestDist = d;
				}
			}
			return new JSONObject().put("GeocodeInfo",
					out.put(best == null ? new JSONObject() : pick(best, "BLOCK", "ROAD", "POSTALCODE")));
		} else if (name.equals("basicSearch")) {
			String s = q.getOrDefault("searchVal", "").trim().toLowerCase();
			for (JSONObject a : addresses) {
				String text = (a.getString("BLOCK") + " " + a.getString("ROAD") + " " + a.getString("POSTALCODE")).trim();
				if (!s.isEmpty() && text.toLowerCase().contains(s))
					out.put(new JSONObject().put("SEARCHVAL", text).put("X", a.getDouble("X")).put("Y", a.getDouble("Y")));
			}
			return new JSONObject().put("SearchResults", out);
		}
		return null;
	}

	/** Newest first: by UpdatedDate ("yyyy-MM-dd HH:mm:ss" sorts as text), then by CommentID. */
	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		List<JSONObject> sorted = new ArrayList<>(list);
		sorted.sort((a, b) -> {
			int d = b.optString("UpdatedDate").compareTo(a.optString("UpdatedDate"));
			return d != 0 ? d : Integer.compare(b.optInt("CommentID"), a.optInt("CommentID"));
		});
		return sorted;
	}

	/** A copy holding only the keys given, in that order; absent values are "". */
	private static JSONObject pick(JSONObject o, String... keys) throws Exception {
		JSONObject out = new JSONObject();
		for (String k : keys)
			out.put(k, o.has(k) ? o.get(k) : "");
		return out;
	}

	private static JSONObject find(List<JSONObject> list, String key, int id) {
		for (JSONObject o : list)
			if (o.optInt(key, -1) == id)
				return o;
		return null;
	}

	private static int nextId(List<JSONObject> list, String key) {
		int max = 0;
		for (JSONObject o : list)
			max = Math.max(max, o.optInt(key));
		return max + 1;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/** Stored text is kept as written; a missing field is "". */
	private static String clean(String s) {
		return s == null ? "" : s;
	}
}
