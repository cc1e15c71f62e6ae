package com.talnora.stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The social side of the show server stand-in (A = abbreviation). The show's tweets and gallery
 * pictures are seeded from data/media.json ("{SERVER}" stands for this server's address) into
 * Store lists "tweets" and "galleryPictures"; uploads are added to the gallery:
 * - GET /api/A/data/twitter.json: {rows[{value{tweet_id, from_user, from_user_profile_image, text, date}}]}, newest first;
 * - GET /A/pictures/json: {images[{id, raw_id, full_image, thumbnail, original_url, service, caption, width, height, date}]}, newest first;
 * - POST /A/pictures/upload?fmid= (multipart: caption, image): stores the picture, served at
 *   GET /A/pictures/ID.jpg;
 * - POST /api/A/iphone/flagPhoto?id= (form type 0 = photo, 1 = caption): kept in "photoFlags".
 * Dates are "yyyy-MM-dd HH:mm:ss Z".
 */
final class Media implements ShowServer.Module {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

	public void register(ShowServer server) {
		server.route("GET", "/api/([^/]+)/data/twitter\\.json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!seeded(r, r.group(1))) return notFound();
				JSONArray rows = new JSONArray();
				for (JSONObject tweet : newestFirst("tweets")) {
					rows.put(new JSONObject().put("id", tweet.getString("tweet_id")).put("value", tweet));
				}
				return ShowServer.Response.json(new JSONObject().put("total_rows", rows.length()).put("rows", rows));
			}
		});
		server.route("GET", "/([^/]+)/pictures/json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!seeded(r, r.group(1))) return notFound();
				JSONArray images = new JSONArray();
				for (JSONObject picture : newestFirst("galleryPictures")) {
					JSONObject image = new JSONObject(picture.toString());
					image.remove("data");
					image.remove("fmid");
					images.put(image);
				}
				return ShowServer.Response.json(new JSONObject().put("images", images));
			}
		});
		server.route("POST", "/([^/]+)/pictures/upload", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!seeded(r, r.group(1))) return notFound();
				String type = r.header("Content-Type");
				int at = type != null ? type.indexOf("boundary=") : -1;
				if (at < 0) return ShowServer.Response.status(400, "not multipart");
				byte[][] parts = multipart(r.body(), type.substring(at + "boundary=".length()));
				if (parts[1] == null || parts[1].length == 0) return ShowServer.Response.status(400, "no image");
				String id = "up-" + (Store.list("galleryPictures").size() + 1);
				String url = r.baseUrl() + "/" + r.group(1) + "/pictures/" + id + ".jpg";
				int width = 0, height = 0;
				try {
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(parts[1]));
					width = image.getWidth();
					height = image.getHeight();
				} catch (Exception e) {
					// not an image format this JDK reads: the size stays unknown
				}
				Store.list("galleryPictures").add(picture(id, url, r.baseUrl() + "/" + r.group(1), parts[0] != null ? new String(parts[0], StandardCharsets.UTF_8) : "",
						width, height, new SimpleDateFormat(DATE_FORMAT).format(new Date())).put("data", parts[1]).put("fmid", r.param("fmid")));
				return ShowServer.Response.json(new JSONObject().put("result", "OK").put("id", id));
			}
		});
		server.route("GET", "/([^/]+)/pictures/([^/]+)\\.jpg", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject picture = seeded(r, r.group(1)) ? Store.first("galleryPictures", "id", r.group(2)) : null;
				return picture == null || !picture.has("data") ? notFound() : ShowServer.Response.bytes((byte[]) picture.get("data"), "image/jpeg");
			}
		});
		server.route("POST", "/api/([^/]+)/iphone/flagPhoto", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!seeded(r, r.group(1)) || Store.first("galleryPictures", "id", r.param("id")) == null) return notFound();
				Store.list("photoFlags").add(new JSONObject().put("id", r.param("id")).put("type", r.param("type")));
				return ShowServer.Response.json(new JSONObject().put("result", "OK"));
			}
		});
	}

	private static ShowServer.Response notFound() {
		return ShowServer.Response.status(404, "not found");
	}

	/** Seeds the tweets and pictures of data/media.json once; true when abbr names the show served. */
	private static synchronized boolean seeded(ShowServer.Request r, String abbr) throws Exception {
		if (!ShowData.known(abbr)) {
			return false;
		}
		if (Store.list("tweets").isEmpty() && Store.list("galleryPictures").isEmpty()) {
			JSONObject social = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "media.json")).replace("{SERVER}", r.baseUrl()));
			JSONArray tweets = social.getJSONArray("tweets");
			for (int i = 0; i < tweets.length(); i++) {
				Store.list("tweets").add(tweets.getJSONObject(i));
			}
			JSONArray pictures = social.getJSONArray("pictures");
			for (int i = 0; i < pictures.length(); i++) {
				JSONObject p = pictures.getJSONObject(i);
				Store.list("galleryPictures").add(picture(p.getString("id"), r.baseUrl() + "/files/" + abbr + "/" + p.getString("file"),
						r.baseUrl() + "/" + abbr, p.getString("caption"), p.getInt("width"), p.getInt("height"), p.getString("date")));
			}
		}
		return true;
	}

	private static JSONObject picture(String id, String url, String showUrl, String caption, int width, int height, String date) throws Exception {
		return new JSONObject().put("id", id).put("raw_id", id).put("full_image", url).put("thumbnail", url)
				.put("original_url", showUrl + "/photos/" + id).put("service", "Upload").put("caption", caption)
				.put("width", width).put("height", height).put("date", date);
	}

	private static List<JSONObject> newestFirst(String name) {
		List<JSONObject> list = Store.list(name);
		List<JSONObject> copy;
		synchronized (list) {
			copy = new ArrayList<JSONObject>(list);
		}
		Collections.sort(copy, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return date(b).compareTo(date(a));
			}
		});
		return copy;
	}

	private static Date date(JSONObject record) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(record.optString("date"));
		} catch (Exception e) {
			return new Date(0);
		}
	}

	/**
	 * The caption text and the image bytes of a multipart body. The app ends each part with CRLF
	 * before the next "--boundary" (the CRLF is dropped from the content).
	 */
	private static byte[][] multipart(byte[] body, String boundary) {
		byte[][] found = new byte[2][];
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = next < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
			if (headers.contains("name=\"caption\"")) {
				found[0] = content;
			} else if (headers.contains("name=\"image\"")) {
				found[1] = content;
			}
			start = next;
		}
		return found;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
