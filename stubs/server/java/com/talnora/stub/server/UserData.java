package com.talnora.stub.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user side of the show server stand-in (A = abbreviation), answered from Store:
 * - POST /A/android/userInfo: the device's user information (profile, local changes of user-DB
 *   tables, message states); creates the user on first contact and answers its fmid/secure_id,
 *   profile version and profile, linked staff ids and badge assets;
 * - GET /A/android/people: every user with a profile, "hide" unless published;
 * - GET /A/android/friends?fmid=: friends (with their shared schedules), friend requests, messages;
 * - GET /A/android/meetingAvailability?exhibitor=: the exhibitor's staff availability (Meetings);
 * - POST /A/android/profilePicture?fmid= (image bytes), GET /A/android/profilePicture/FMID.jpg,
 *   POST /A/android/deleteProfilePicture?fmid=.
 */
final class UserData implements ShowServer.Module {
	private static final String[] LINK_KEYS = { "mds_id", "linkedStaffId", "linkedStaffExhibitorId", "QuickCheckinImage" };

	public void register(ShowServer server) {
		server.route("POST", "/([^/]+)/android/userInfo", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return ShowServer.Response.json(userInfo(r.json()));
			}
		});
		server.route("GET", "/([^/]+)/android/people", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONArray people = new JSONArray();
				for (JSONObject user : snapshot("users")) {
					if (user.has("profile")) people.put(person(user));
				}
				return ShowServer.Response.json(new JSONObject().put("people", people));
			}
		});
		server.route("GET", "/([^/]+)/android/friends", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return ShowServer.Response.json(friends(r.param("fmid") != null ? r.param("fmid") : ""));
			}
		});
		server.route("GET", "/([^/]+)/android/meetingAvailability", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return ShowServer.Response.json(Meetings.availability(r.group(1), r.param("exhibitor")));
			}
		});
		server.route("POST", "/([^/]+)/android/profilePicture", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject user = Store.first("users", "fmid", r.param("fmid"));
				if (user == null || r.body().length == 0) return ShowServer.Response.status(400, "no user or no picture");
				Store.list("pictures").removeAll(Store.find("pictures", "fmid", r.param("fmid")));
				Store.list("pictures").add(new JSONObject().put("fmid", r.param("fmid")).put("data", r.body()));
				String url = r.baseUrl() + "/" + r.group(1) + "/android/profilePicture/" + r.param("fmid") + ".jpg";
				user.put("profile_image_url", url);
				return ShowServer.Response.json(new JSONObject().put("result", "OK").put("url", url));
			}
		});
		server.route("GET", "/([^/]+)/android/profilePicture/([^/]+)\\.jpg", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject picture = Store.first("pictures", "fmid", r.group(2));
				return picture == null ? ShowServer.Response.status(404, "no picture") : ShowServer.Response.bytes((byte[]) picture.get("data"), "image/jpeg");
			}
		});
		server.route("POST", "/([^/]+)/android/deleteProfilePicture", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				Store.list("pictures").removeAll(Store.find("pictures", "fmid", r.param("fmid")));
				JSONObject user = Store.first("users", "fmid", r.param("fmid"));
				if (user != null) user.remove("profile_image_url");
				return ShowServer.Response.json(new JSONObject().put("result", "OK"));
			}
		});
	}

	private static synchronized JSONObject userInfo(JSONObject body) throws Exception {
		JSONObject user = Store.first("users", "fmid", body.optString("fmid"));
		if (user == null || !user.optString("secure_id").equals(body.optString("secure_id"))) {
			user = Store.first("users", "install_id", body.optString("install_id"));
		}
		if (user == null) {
			user = new JSONObject().put("fmid", Integer.toString(700001 + Store.list("users").size()))
					.put("secure_id", UUID.randomUUID().toString().replace("-", ""));
			Store.list("users").add(user);
		}
		String fmid = user.getString("fmid");
		user.put("install_id", body.optString("install_id")).put("device_id", body.optString("device_id")).put("gcm_id", body.optString("gcm_id"));
		JSONObject profile = body.optJSONObject("profile");
		int clientVersion = profile != null ? profile.optInt("profile_version", 0) : 0;
		if (profile != null && profile.length() > 0 && clientVersion >= user.optInt("pversion", 0)) {
			user.put("profile", profile).put("pversion", clientVersion);
		}
		Meetings.received(user, body);
		JSONObject data = body.optJSONObject("data");
		if (data != null) {
			for (java.util.Iterator<String> it = data.keys(); it.hasNext();) {
				String table = it.next();
				JSONArray rows = data.getJSONArray(table);
				for (int i = 0; i < rows.length(); i++) {
					Store.list(table).add(rows.getJSONObject(i).put("fmid", fmid));
				}
			}
		}
		JSONArray states = body.optJSONArray("messages");
		for (int i = 0; states != null && i < states.length(); i++) {
			JSONObject state = states.getJSONObject(i);
			for (JSONObject message : Store.find("messages", "id", state.optString("serverId"))) {
				if (fmid.equals(message.optString("to"))) {
					message.put("read", state.optInt("read", 0)).put("deleted", state.optInt("deleted", 0));
				}
			}
		}
		JSONObject answer = new JSONObject().put("result", "OK").put("fmid", fmid).put("secure_id", user.getString("secure_id"))
				.put("pversion", user.optInt("pversion", 0));
		if (user.optInt("pversion", 0) > clientVersion && user.has("profile")) {
			answer.put("profile", user.getJSONObject("profile"));
		}
		for (String key : LINK_KEYS) {
			if (user.has(key)) answer.put(key, user.get(key));
		}
		JSONArray assets = new JSONArray();
		for (JSONObject asset : Store.find("userAssets", "fmid", fmid)) {
			assets.put(new JSONObject().put("url", asset.optString("url")).put("serverId", asset.optString("serverId")).put("name", asset.optString("name")));
		}
		return answer.put("assets", assets).put("meetings", Meetings.of(user));
	}

	private static JSONObject person(JSONObject user) throws Exception {
		JSONObject p = user.getJSONObject("profile");
		JSONObject fields = p.optJSONObject("fields") != null ? p.optJSONObject("fields") : new JSONObject();
		String name = (p.optString("fn") + " " + p.optString("ln")).trim();
		return new JSONObject().put("serverId", user.getString("fmid")).put("attendee_id", user.getString("fmid")).put("name", name)
				.put("title", fields.optString("title")).put("company", fields.optString("company")).put("email", p.optString("e"))
				.put("phone", fields.optString("phone")).put("photoUrl", user.optString("profile_image_url"))
				.put("sortText", (p.optString("ln") + " " + p.optString("fn")).trim().toUpperCase())
				.put("hide", p.optBoolean("pub", false) ? 0 : 1);
	}

	private static JSONObject friends(String fmid) throws Exception {
		JSONArray friends = new JSONArray();
		for (JSONObject link : snapshot("friendships")) {
			String other = fmid.equals(link.optString("a")) ? link.optString("b") : fmid.equals(link.optString("b")) ? link.optString("a") : null;
			JSONObject user = other != null ? Store.first("users", "fmid", other) : null;
			if (user == null) continue;
			JSONObject p = user.optJSONObject("profile") != null ? user.optJSONObject("profile") : new JSONObject();
			JSONObject fields = p.optJSONObject("fields") != null ? p.optJSONObject("fields") : new JSONObject();
			boolean shares = link.optBoolean("share_schedule", true);
			// the latest uploaded state of each of the friend's schedule items
			Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
			for (JSONObject item : Store.find("userScheduleItems", "fmid", other)) {
				items.put(item.optString("scheduleServerId", item.optString("rowid")), item);
			}
			JSONArray schedule = new JSONArray();
			for (JSONObject item : items.values()) {
				if (shares && item.optInt("isDeleted", 0) == 0) schedule.put(item);
			}
			friends.put(new JSONObject().put("id", other).put("first_name", p.optString("fn")).put("last_name", p.optString("ln"))
					.put("status", fields.optString("status")).put("profile_image_url", user.optString("profile_image_url"))
					.put("title", fields.optString("title")).put("company", fields.optString("company")).put("email", p.optString("e"))
					.put("sharing_schedule", shares).put("schedule", schedule));
		}
		JSONArray requests = new JSONArray();
		for (JSONObject request : Store.find("friendRequests", "to", fmid)) {
			JSONObject from = Store.first("users", "fmid", request.optString("from"));
			JSONObject p = from != null && from.optJSONObject("profile") != null ? from.optJSONObject("profile") : new JSONObject();
			JSONObject fields = p.optJSONObject("fields") != null ? p.optJSONObject("fields") : new JSONObject();
			requests.put(new JSONObject().put("attendee_id", request.optString("from")).put("key", request.optString("key"))
					.put("first_name", p.optString("fn")).put("last_name", p.optString("ln")).put("title", fields.optString("title"))
					.put("company", fields.optString("company")).put("profile_image_url", from != null ? from.optString("profile_image_url") : ""));
		}
		return new JSONObject().put("friends", friends).put("requests", requests)
				.put("messages", new JSONArray(Store.find("messages", "to", fmid)));
	}

	private static List<JSONObject> snapshot(String name) {
		List<JSONObject> list = Store.list(name);
		synchronized (list) {
			return new java.util.ArrayList<JSONObject>(list);
		}
	}
}
