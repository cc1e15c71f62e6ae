/*
 * Serves a show's friend codes, friend requests, direct messages, global activity feed and gzip
 * JSON client sync from named Store lists, which register seeds once from seed.json (skipped when
 * the seed's first user is already present) before it routes the paths. The synchronized static
 * methods keep each read-then-change step (issuing or redeeming a friend code, answering a
 * request, sending a message) apart from the others, and snapshot copies a list under its own lock
 * so it can be read while other requests change it. Uploaded posts and comments have no stored id,
 * so they are numbered by list position: post index 0 becomes 1001 and comment index 0 becomes
 * 5001. Client sync first checks the token, which must equal sha1(fmid + sha1(abbreviation +
 * timestamp) + the user's secure_id). It then passes the meeting updates to Meetings and stores
 * the latest copy of each. Finally it answers only the requested sections, each holding records
 * whose last_updated or date is later than that section's seq.
 */
package com.talnora.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friends, messages, the global activity feed and the client sync of the show server stand-in
 * (A = abbreviation, SYNC = /sync/A/v1), answered from Store:
 * - GET /A/android/newFriendToken?fmid= (or install_id=): a new six-digit friend code {token};
 * - GET /A/android/acceptFriend?token=&fmid=: befriends the code's owner ("OK"); an unknown code
 *   answers 404, the own code a refusal text; each code works once;
 * - GET /A/friends/approveRequest|ignoreRequest?myid=&theirid=&key=SHA1(request key + myid);
 * - GET /A/android/defriend?friend_id=&fmid=; POST /A/android/sendMessage (form to, subject,
 *   message; the sender is the device of install_id) into Store "messages";
 * - GET SYNC/global_activities?id=&page=&limit=[&from=&query=&ga_id=]: seeded activities and the
 *   users' uploaded posts (userGlobalActivityPosts) with their likes and comments, newest first;
 *   GET SYNC/global_activity_image?id= (a photo post's picture);
 * - GET SYNC/conversation_messages?ga_id=&id=&page=[&limit=&from=]: the comments of an activity
 *   (seeded and uploaded userGlobalActivityComments, less those the asker flagged);
 * - GET SYNC/global_activity_likes?ga_id=: the fmids of the users who like it;
 * - POST SYNC (gzip JSON {fmid, timestamp, token, requests}): checks the token, stores the
 *   meeting_request updates ("meetingRequests", the latest per user and id; Meetings applies them) and answers
 *   meeting_request (Store "meetings" naming the user as participant), conversation (Store
 *   "conversationMessages" of those meetings' conversations) and personal_activity (friends'
 *   posts and comments) newer than seq.
 * Seed data (users, a friend's schedule, activities, comments): data/messaging/seed.json.
 */
final class Messaging implements ShowServer.Module {
	private static final Random random = new Random();

	public void register(ShowServer server) {
		seed();
		server.route("GET", "/([^/]+)/android/newFriendToken", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject user = user(r);
				if (user == null) return ShowServer.Response.status(404, "unknown user");
				return ShowServer.Response.json(new JSONObject().put("token", newToken(user.getString("fmid"))));
			}
		});
		server.route("GET", "/([^/]+)/android/acceptFriend", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return acceptFriend(user(r), r.param("token"));
			}
		});
		server.route("GET", "/([^/]+)/friends/(approveRequest|ignoreRequest)", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return answerRequest(r.group(2).equals("approveRequest"), r.param("myid"), r.param("theirid"), r.param("key"));
			}
		});
		server.route("GET", "/([^/]+)/android/defriend", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject user = user(r);
				if (user == null || friendship(user.getString("fmid"), r.param("friend_id")) == null) {
					return ShowServer.Response.status(404, "no such friend");
				}
				Store.list("friendships").remove(friendship(user.getString("fmid"), r.param("friend_id")));
				return ShowServer.Response.text("OK");
			}
		});
		server.route("POST", "/([^/]+)/android/sendMessage", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return sendMessage(user(r), r.param("to"), r.param("subject"), r.param("message"));
			}
		});
		server.route("GET", "/sync/([^/]+)/v1/global_activities", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return ShowServer.Response.json(globalActivities(r));
			}
		});
		server.route("GET", "/sync/([^/]+)/v1/global_activity_image", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject post = postById(r.param("id"));
				if (post == null || post.optString("imageData").length() == 0) return ShowServer.Response.status(404, "no picture");
				return ShowServer.Response.bytes(java.util.Base64.getMimeDecoder().decode(post.getString("imageData")), "image/jpeg");
			}
		});
		server.route("GET", "/sync/([^/]+)/v1/conversation_messages", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				List<JSONObject> comments = comments(r.param("ga_id"), r.param("id"));
				Collections.reverse(comments);
				filterFrom(comments, r.param("from"), "sent_on");
				JSONObject page = page(comments, r.param("page"), r.param("limit"), "messages");
				return ShowServer.Response.json(page.put("current_page", page.getInt("page")));
			}
		});
		server.route("GET", "/sync/([^/]+)/v1/global_activity_likes", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return ShowServer.Response.json(new JSONArray(likers(r.param("ga_id"))));
			}
		});
		server.route("POST", "/sync/([^/]+)/v1", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return ShowServer.Response.json(clientSync(r.group(1), new JSONObject(gunzip(r.body()))));
			}
		});
	}

	/** Adds each list of the seed file to the Store list of its name, unless an earlier start or reset did. */
	static synchronized void seed() {
		try {
			JSONObject seed = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "messaging/seed.json")));
			if (Store.first("users", "fmid", seed.getJSONArray("users").getJSONObject(0).getString("fmid")) != null) {
				return;
			}
			for (Iterator<String> lists = seed.keys(); lists.hasNext();) {
				String list = lists.next();
				JSONArray records = seed.getJSONArray(list);
				for (int i = 0; i < records.length(); i++) {
					Store.list(list).add(records.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("messaging/seed.json", e);
		}
	}

	/** The asking user: by fmid, else by install_id (the only id some requests carry). */
	private static JSONObject user(ShowServer.Request r) {
		JSONObject user = r.param("fmid") != null && r.param("fmid").length() > 0 ? Store.first("users", "fmid", r.param("fmid")) : null;
		return user != null || r.param("install_id") == null ? user : Store.first("users", "install_id", r.param("install_id"));
	}

	private static synchronized String newToken(String fmid) throws Exception {
		String token;
		do {
			token = String.format("%06d", random.nextInt(1000000));
		} while (Store.first("friendTokens", "token", token) != null);
		Store.list("friendTokens").add(new JSONObject().put("token", token).put("fmid", fmid));
		return token;
	}

	private static synchronized ShowServer.Response acceptFriend(JSONObject user, String token) throws Exception {
		JSONObject code = token != null ? Store.first("friendTokens", "token", token) : null;
		if (code == null) return ShowServer.Response.status(404, "invalid friend code");
		if (user == null) return ShowServer.Response.status(403, "unknown user");
		String fmid = user.getString("fmid");
		if (code.getString("fmid").equals(fmid)) return ShowServer.Response.text("That is your own friend code");
		Store.list("friendTokens").remove(code);
		befriend(code.getString("fmid"), fmid);
		return ShowServer.Response.text("OK");
	}

	private static synchronized ShowServer.Response answerRequest(boolean approve, String myid, String theirid, String key) throws Exception {
		JSONObject request = null;
		for (JSONObject r : Store.find("friendRequests", "to", myid)) {
			if (r.optString("from").equals(theirid)) request = r;
		}
		if (request == null) return ShowServer.Response.status(404, "no such friend request");
		if (!sha1(request.optString("key") + myid).equals(key)) return ShowServer.Response.status(403, "wrong key");
		Store.list("friendRequests").remove(request);
		if (approve) befriend(theirid, myid);
		return ShowServer.Response.text("OK");
	}

	private static void befriend(String a, String b) throws Exception {
		if (friendship(a, b) == null) {
			Store.list("friendships").add(new JSONObject().put("a", a).put("b", b));
		}
	}

	private static JSONObject friendship(String a, String b) {
		for (JSONObject link : snapshot("friendships")) {
			if ((link.optString("a").equals(a) && link.optString("b").equals(b)) || (link.optString("a").equals(b) && link.optString("b").equals(a))) {
				return link;
			}
		}
		return null;
	}

	private static List<String> friends(String fmid) {
		List<String> friends = new ArrayList<String>();
		for (JSONObject link : snapshot("friendships")) {
			if (link.optString("a").equals(fmid)) friends.add(link.optString("b"));
			else if (link.optString("b").equals(fmid)) friends.add(link.optString("a"));
		}
		return friends;
	}

	private static synchronized ShowServer.Response sendMessage(JSONObject sender, String to, String subject, String message) throws Exception {
		if (sender == null) return ShowServer.Response.status(403, "unknown user");
		if (to == null || Store.first("users", "fmid", to) == null) return ShowServer.Response.status(404, "no such recipient");
		Store.list("messages").add(new JSONObject().put("id", "msg-" + (Store.list("messages").size() + 1)).put("to", to)
				.put("from_attendee_id", sender.getString("fmid")).put("subject", subject != null ? subject : "")
				.put("message", message != null ? message : "").put("date", System.currentTimeMillis() / 1000));
		return ShowServer.Response.text("OK");
	}

	// ---------------------------------------------------------------- activity feed

	private static String name(String fmid) {
		JSONObject user = Store.first("users", "fmid", fmid);
		JSONObject profile = user != null ? user.optJSONObject("profile") : null;
		return profile != null ? (profile.optString("fn") + " " + profile.optString("ln")).trim() : "";
	}

	private static String picture(String fmid) {
		JSONObject user = Store.first("users", "fmid", fmid);
		return user != null ? user.optString("profile_image_url") : "";
	}

	/** Uploaded posts and comments get numbers (the page's scripts take the ids as numbers) by upload order. */
	private static String postId(JSONObject post) {
		return Integer.toString(1001 + Store.list("userGlobalActivityPosts").indexOf(post));
	}

	private static JSONObject postById(String id) {
		for (JSONObject post : snapshot("userGlobalActivityPosts")) {
			if (postId(post).equals(id)) return post;
		}
		return null;
	}

	/** Seeded activities and uploaded posts as {id, from_id, from_name, from_image_url, message, image_url, date}, newest first. */
	private static List<JSONObject> activities(String baseUrl, String abbr) throws Exception {
		List<JSONObject> activities = new ArrayList<JSONObject>();
		for (JSONObject seeded : snapshot("globalActivities")) {
			activities.add(new JSONObject(seeded.toString()));
		}
		for (JSONObject post : snapshot("userGlobalActivityPosts")) {
			JSONObject activity = new JSONObject().put("id", postId(post)).put("from_id", post.optString("fmid"))
					.put("message", post.optString("message")).put("date", post.optLong("date"));
			if (post.optString("imageData").length() > 0) {
				activity.put("image_url", baseUrl + "/sync/" + abbr + "/v1/global_activity_image?id=" + postId(post));
			}
			activities.add(activity);
		}
		for (JSONObject activity : activities) {
			activity.put("from_name", name(activity.optString("from_id"))).put("from_image_url", picture(activity.optString("from_id")));
		}
		Collections.sort(activities, newestFirst("date"));
		return activities;
	}

	private static JSONObject globalActivities(ShowServer.Request r) throws Exception {
		String me = r.param("id") != null ? r.param("id") : "";
		List<JSONObject> activities = activities(r.baseUrl(), r.group(1));
		filterFrom(activities, r.param("from"), "date");
		for (Iterator<JSONObject> it = activities.iterator(); it.hasNext();) {
			JSONObject activity = it.next();
			String query = r.param("query");
			if ((r.param("ga_id") != null && !r.param("ga_id").equals(activity.optString("id")))
					|| (query != null && !activity.optString("message").toLowerCase().contains(query.toLowerCase()))) {
				it.remove();
				continue;
			}
			List<String> likers = likers(activity.optString("id"));
			activity.put("likes", likers.size()).put("liked", likers.contains(me)).put("comments", comments(activity.optString("id"), me).size());
		}
		return page(activities, r.param("page"), r.param("limit"), "activities")
				.put("cache_fields", new JSONArray().put("from_image_url").put("image_url"));
	}

	/** The comments of an activity as {id, ga_id, author_id, author_name, author_image_url, message, sent_on, last_updated}, newest first. */
	private static List<JSONObject> comments(String gaId, String asker) throws Exception {
		List<JSONObject> comments = new ArrayList<JSONObject>();
		for (JSONObject seeded : Store.find("globalActivityComments", "ga_id", gaId)) {
			comments.add(new JSONObject(seeded.toString()));
		}
		for (JSONObject uploaded : Store.find("userGlobalActivityComments", "ga_id", gaId)) {
			comments.add(new JSONObject().put("id", Integer.toString(5001 + Store.list("userGlobalActivityComments").indexOf(uploaded))).put("ga_id", gaId)
					.put("author_id", uploaded.optString("fmid")).put("message", uploaded.optString("message")).put("sent_on", uploaded.optLong("date")));
		}
		List<String> flagged = new ArrayList<String>();
		for (JSONObject flag : Store.find("globalActivityMessageFlags", "fmid", asker)) {
			flagged.add(flag.optString("cm_id"));
		}
		for (Iterator<JSONObject> it = comments.iterator(); it.hasNext();) {
			JSONObject comment = it.next();
			if (flagged.contains(comment.optString("id"))) {
				it.remove();
			} else {
				comment.put("author_name", name(comment.optString("author_id"))).put("author_image_url", picture(comment.optString("author_id")))
						.put("last_updated", comment.optLong("sent_on"));
			}
		}
		Collections.sort(comments, newestFirst("sent_on"));
		return comments;
	}

	/** The users whose latest like action on the activity is not "unlike". */
	private static List<String> likers(String gaId) {
		Map<String, String> actions = new LinkedHashMap<String, String>();
		for (JSONObject like : Store.find("globalActivityLikes", "ga_id", gaId)) {
			actions.put(like.optString("fmid"), like.optString("action"));
		}
		List<String> likers = new ArrayList<String>();
		for (Map.Entry<String, String> action : actions.entrySet()) {
			if (!"unlike".equals(action.getValue())) likers.add(action.getKey());
		}
		return likers;
	}

	private static void filterFrom(List<JSONObject> records, String from, String dateKey) {
		if (from == null) return;
		for (Iterator<JSONObject> it = records.iterator(); it.hasNext();) {
			if (it.next().optLong(dateKey) < Long.parseLong(from)) it.remove();
		}
	}

	/** One page (1-based, limit per page, 100 by default) under the key, with "pages" and "page". */
	private static JSONObject page(List<JSONObject> records, String page, String limit, String key) throws Exception {
		int size = limit != null ? Math.max(1, Integer.parseInt(limit)) : 100;
		int number = page != null ? Math.max(1, Integer.parseInt(page)) : 1;
		JSONArray items = new JSONArray();
		for (int i = (number - 1) * size; i < records.size() && i < number * size; i++) {
			items.put(records.get(i));
		}
		return new JSONObject().put(key, items).put("pages", (records.size() + size - 1) / size).put("page", number);
	}

	private static Comparator<JSONObject> newestFirst(final String key) {
		return new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong(key), a.optLong(key));
			}
		};
	}

	// ---------------------------------------------------------------- client sync

	private static JSONObject clientSync(String abbr, JSONObject body) throws Exception {
		String fmid = body.optString("fmid");
		JSONObject user = Store.first("users", "fmid", fmid);
		String timestamp = Long.toString(body.optLong("timestamp"));
		if (user == null || !sha1(fmid + sha1(abbr + timestamp) + user.optString("secure_id")).equals(body.optString("token"))) {
			return new JSONObject().put("error", true).put("message", "invalid token");
		}
		JSONObject requests = body.optJSONObject("requests") != null ? body.optJSONObject("requests") : new JSONObject();
		Meetings.apply(fmid, requests.optJSONObject("meeting_request"));
		JSONObject responses = new JSONObject();
		List<JSONObject> meetings = new ArrayList<JSONObject>();
		for (JSONObject meeting : snapshot("meetings")) {
			JSONArray participants = meeting.optJSONArray("participants");
			for (int i = 0; participants != null && i < participants.length(); i++) {
				if (fmid.equals(participants.getJSONObject(i).optString("id"))) {
					meetings.add(meeting);
					break;
				}
			}
		}
		JSONObject meetingRequest = requests.optJSONObject("meeting_request");
		if (meetingRequest != null) {
			JSONArray updates = meetingRequest.optJSONArray("updates");
			for (int i = 0; updates != null && i < updates.length(); i++) {
				JSONObject update = new JSONObject(updates.getJSONObject(i).toString()).put("fmid", fmid);
				// a request is sent again on each sync until a meeting answers it: the latest copy is kept
				for (JSONObject earlier : Store.find("meetingRequests", "id", update.optString("id"))) {
					if (fmid.equals(earlier.optString("fmid"))) Store.list("meetingRequests").remove(earlier);
				}
				Store.list("meetingRequests").add(update);
			}
			JSONArray data = new JSONArray();
			for (JSONObject meeting : meetings) {
				if (meeting.optLong("last_updated") > meetingRequest.optLong("seq")) data.put(meeting);
			}
			responses.put("meeting_request", new JSONObject().put("data", data));
		}
		JSONObject conversation = requests.optJSONObject("conversation");
		if (conversation != null) {
			JSONArray data = new JSONArray();
			for (JSONObject meeting : meetings) {
				JSONArray messages = new JSONArray();
				for (JSONObject message : Store.find("conversationMessages", "conversation_id", meeting.optString("conversation_id"))) {
					if (message.optLong("last_updated") > conversation.optLong("seq")) messages.put(message);
				}
				if (messages.length() > 0) {
					data.put(new JSONObject().put("conversation_id", meeting.optString("conversation_id")).put("messages", messages));
				}
			}
			responses.put("conversation", new JSONObject().put("data", data));
		}
		JSONObject personal = requests.optJSONObject("personal_activity");
		if (personal != null) {
			responses.put("personal_activity", personalActivities(abbr, fmid, personal.optLong("seq")));
		}
		return new JSONObject().put("responses", responses);
	}

	/** The friends' posts and comments newer than seq, and the newest date of all of them as the new seq. */
	private static JSONObject personalActivities(String abbr, String fmid, long seq) throws Exception {
		List<String> friends = friends(fmid);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject activity : activities(ShowServer.BASE_URL, abbr)) {
			if (friends.contains(activity.optString("from_id"))) {
				items.add(new JSONObject().put("id", "pa-" + activity.getString("id")).put("action", "post").put("date", activity.optLong("date"))
						.put("from_id", activity.optString("from_id")).put("from_name", activity.optString("from_name"))
						.put("message", activity.optString("message")).put("image_url", activity.opt("image_url")));
			}
			for (JSONObject comment : comments(activity.optString("id"), fmid)) {
				if (friends.contains(comment.optString("author_id"))) {
					items.add(new JSONObject().put("id", "pa-" + comment.getString("id")).put("action", "comment").put("date", comment.optLong("sent_on"))
							.put("from_id", comment.optString("author_id")).put("from_name", comment.optString("author_name"))
							.put("message", comment.optString("message")));
				}
			}
		}
		long newest = seq;
		JSONArray data = new JSONArray();
		for (JSONObject item : items) {
			item.put("last_updated", item.optLong("date"));
			newest = Math.max(newest, item.optLong("date"));
			if (item.optLong("date") > seq) data.put(item);
		}
		return new JSONObject().put("seq", newest).put("data", data);
	}

	private static String gunzip(byte[] body) throws Exception {
		InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			out.write(chunk, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static List<JSONObject> snapshot(String name) {
		List<JSONObject> list = Store.list(name);
		synchronized (list) {
			return new ArrayList<JSONObject>(list);
		}
	}
}
