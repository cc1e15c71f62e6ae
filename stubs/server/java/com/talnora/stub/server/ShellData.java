package com.talnora.stub.server;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The multi-show shell's groups and the shows' ads, read from stubs/server/data:
 * - shell/SLUG.json: a group ("name", "settings", app versions, "shows"), the "features" of the
 *   group's own record and its "hidden" shows, each with the code that reveals it;
 * - ads/A.json: the ads of show A ({rows[{id, value{...}}]}).
 * The group's shows other than the sample show, and the group itself (its slug), share the sample
 * show's data (ShowData serves their theme, strings, database); their show records are the
 * sample record with the group's show entry over it. Endpoints ("{SERVER}" stands for this
 * server's address): GET /groups/SLUG, /groups/SLUG/redeem (the code page),
 * /groups/SLUG/unlockHiddenShow?code=, /A/lockdatalogo, /api/A/data/show.json, /A/ads/android.json.
 * The shell's own host (the app's server_shell_url), also here:
 * - GET /A/android/alerts/json: the alerts of an installed show for the shell's alert count
 *   ([{id, title, description, date, show_on_android, deleted}], from the show database);
 * - GET /strings/json?chunked=true&timestamp=T: the shell's strings (data/shellstrings.json,
 *   rows of doc {language, name, value, timestamp}) newer than T, oldest first, CHUNK at a time,
 *   as {total_rows, offset (rows up to T), rows};
 * - POST /groups/SLUG/update?device_type=android&msaid=: the shell's usage statistics and shared
 *   profile (JSON: device, s [{n, d, o, i, s}] with the maps sn and i, p); each statistic is
 *   kept in Store "shellStatistics" {msaid, slug, install_id, action, date, serverId, subId,
 *   duration}; answers {msaid (new for a new install), pversion, profile when newer}, keeping
 *   the device in "shellUsers" {msaid, install_id, pversion, profile}.
 */
final class ShellData implements ShowServer.Module {
	private static final int CHUNK = 100;
	private static Map<String, JSONObject> groups;

	public void register(ShowServer server) {
		server.route("GET", "/groups/([^/]+)", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject group = groups().get(r.group(1));
				if (group == null) return notFound();
				JSONObject served = new JSONObject(group.toString());
				served.remove("hidden");
				served.remove("features");
				return ShowServer.Response.json(served.toString().replace("{SERVER}", r.baseUrl()));
			}
		});
		server.route("GET", "/groups/([^/]+)/redeem", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!groups().containsKey(r.group(1))) return notFound();
				// the page hands the code to the app as a link the app catches (MsaRedeemFragment)
				String html = "<html><body><form onsubmit=\"location.href='" + r.group(1)
						+ "://msaRedeem?code='+encodeURIComponent(this.code.value);return false;\">"
						+ "<input name=\"code\" placeholder=\"Code\"><input type=\"submit\" value=\"Redeem\"></form></body></html>";
				return ShowServer.Response.bytes(html.getBytes("UTF-8"), "text/html; charset=utf-8");
			}
		});
		server.route("GET", "/groups/([^/]+)/unlockHiddenShow", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject group = groups().get(r.group(1));
				if (group == null) return notFound();
				JSONArray hidden = group.optJSONArray("hidden");
				for (int i = 0; hidden != null && i < hidden.length(); i++) {
					if (hidden.getJSONObject(i).getString("code").equals(r.param("code"))) {
						String abbr = hidden.getJSONObject(i).getJSONObject("show").getString("abbreviation");
						return ShowServer.Response.json(new JSONObject().put("status", "OK").put("shows", new JSONArray().put(abbr)));
					}
				}
				return ShowServer.Response.json(new JSONObject().put("status", "error").put("message", "Code not recognized"));
			}
		});
		server.route("GET", "/([^/]+)/lockdatalogo", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject show = show(r.group(1));
				JSONObject lockdata = show != null ? show.optJSONObject("lockdata") : null;
				String logo = lockdata != null ? lockdata.optString("logo", "") : "";
				File file = new File(ShowServer.dataDir(), "files/" + logo.replace("{SERVER}/files/", ""));
				if (!logo.startsWith("{SERVER}/files/") || !file.isFile()) return notFound();
				return ShowServer.Response.bytes(java.nio.file.Files.readAllBytes(file.toPath()), "image/png");
			}
		});
		server.route("GET", "/([^/]+)/android/alerts/json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!ShowData.known(r.group(1))) return notFound();
				SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				JSONArray alerts = new JSONArray();
				Connection c = ShowData.open();
				try {
					ResultSet rs = c.createStatement().executeQuery(
							"SELECT serverId, status, description, date, android FROM conferenceAlerts WHERE filter = 0 ORDER BY date");
					while (rs.next()) {
						alerts.put(new JSONObject().put("id", rs.getString(1)).put("title", rs.getString(2)).put("description", rs.getString(3))
								.put("date", format.format(new Date(rs.getLong(4) * 1000))).put("show_on_android", rs.getInt(5) != 0).put("deleted", "false"));
					}
				} finally {
					c.close();
				}
				return ShowServer.Response.json(alerts);
			}
		});
		server.route("GET", "/strings/json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONArray all = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "shellstrings.json"))).getJSONArray("rows");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (int i = 0; i < all.length(); i++) {
					rows.add(all.getJSONObject(i));
				}
				rows.sort((a, b) -> Long.compare(timestamp(a), timestamp(b)));
				long after = r.param("timestamp") != null ? Long.parseLong(r.param("timestamp")) : 0;
				int offset = 0;
				while (offset < rows.size() && timestamp(rows.get(offset)) <= after) offset++;
				JSONArray chunk = new JSONArray();
				for (int i = offset; i < rows.size() && i < offset + CHUNK; i++) {
					chunk.put(rows.get(i));
				}
				return ShowServer.Response.json(new JSONObject().put("total_rows", rows.size()).put("offset", offset).put("rows", chunk));
			}
		});
		server.route("POST", "/groups/([^/]+)/update", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!groups().containsKey(r.group(1))) return notFound();
				return ShowServer.Response.json(update(r.group(1), r.param("msaid"), r.json()));
			}
		});
		// before ShowData's route, for the names that share the sample show's data
		List<String> names = new ArrayList<String>();
		for (String name : sharedNames()) {
			names.add(Pattern.quote(name));
		}
		server.route("GET", "/api/(" + String.join("|", names) + ")/data/show\\.json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject record = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "show.json")));
				JSONObject group = groups().get(r.group(1));
				JSONObject over = group != null ? new JSONObject().put("abbreviation", "").put("name", group.getString("name"))
						.put("features", group.optJSONObject("features")) : show(r.group(1));
				for (Iterator<String> it = over.keys(); it.hasNext();) {
					String key = it.next();
					record.put(key, over.get(key));
				}
				return ShowServer.Response.json(record.toString().replace("{SERVER}", r.baseUrl()));
			}
		});
		server.route("GET", "/([^/]+)/ads/android\\.json", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!ShowData.known(r.group(1))) return notFound();
				File file = new File(ShowServer.dataDir(), "ads/" + r.group(1) + ".json");
				String ads = file.isFile() ? ShowData.read(file) : "{\"rows\":[]}";
				return ShowServer.Response.json(new JSONObject(ads.replace("{SERVER}", r.baseUrl())));
			}
		});
	}

	/** Keeps a shell's statistics upload and its device's shared profile; the answer the shell reads. */
	private static synchronized JSONObject update(String slug, String msaid, JSONObject body) throws Exception {
		JSONObject user = msaid != null ? Store.first("shellUsers", "msaid", msaid) : null;
		if (user == null) user = Store.first("shellUsers", "install_id", body.optString("install_id"));
		if (user == null) {
			user = new JSONObject().put("msaid", UUID.randomUUID().toString().replace("-", "")).put("install_id", body.optString("install_id"));
			Store.list("shellUsers").add(user);
		}
		JSONObject profile = body.optJSONObject("p");
		int clientVersion = profile != null ? profile.optInt("profile_version", 0) : 0;
		if (profile != null && clientVersion >= user.optInt("pversion", 0)) {
			user.put("profile", profile).put("pversion", clientVersion);
		}
		Map<String, String> names = inverse(body.optJSONObject("sn"));
		Map<String, String> ids = inverse(body.optJSONObject("i"));
		JSONArray stats = body.optJSONArray("s");
		for (int i = 0; stats != null && i < stats.length(); i++) {
			JSONObject stat = stats.getJSONObject(i);
			Store.list("shellStatistics").add(new JSONObject().put("msaid", user.getString("msaid")).put("slug", slug)
					.put("install_id", body.optString("install_id")).put("action", names.get(stat.optString("n")))
					.put("date", stat.optString("d")).put("serverId", stat.has("o") ? ids.get(stat.optString("o")) : JSONObject.NULL)
					.put("subId", stat.has("i") ? ids.get(stat.optString("i")) : JSONObject.NULL).put("duration", stat.optDouble("s", -1)));
		}
		JSONObject answer = new JSONObject().put("msaid", user.getString("msaid")).put("pversion", user.optInt("pversion", 0));
		if (user.optInt("pversion", 0) > clientVersion && user.has("profile")) {
			answer.put("profile", user.getJSONObject("profile"));
		}
		return answer;
	}

	/** {name: index} as index (text) -> name. */
	private static Map<String, String> inverse(JSONObject map) throws Exception {
		Map<String, String> inverse = new LinkedHashMap<String, String>();
		for (Iterator<String> it = map != null ? map.keys() : new ArrayList<String>().iterator(); it.hasNext();) {
			String name = it.next();
			inverse.put(map.optString(name), name);
		}
		return inverse;
	}

	private static long timestamp(JSONObject row) {
		return row.optJSONObject("doc").optLong("timestamp");
	}

	/** True for a slug and for the abbreviation of a group's show: they share the sample show's data. */
	static boolean sharesShowData(String name) throws Exception {
		return groups().containsKey(name) || show(name) != null;
	}

	/** Slugs and the group shows other than the sample show. */
	private static List<String> sharedNames() {
		try {
			String sample = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "show.json"))).getString("abbreviation");
			List<String> names = new ArrayList<String>(groups().keySet());
			for (JSONObject group : groups().values()) {
				for (JSONObject show : shows(group)) {
					if (!show.getString("abbreviation").equals(sample)) names.add(show.getString("abbreviation"));
				}
			}
			return names;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The entry of a show listed or hidden in a group, or null. */
	private static JSONObject show(String abbr) throws Exception {
		for (JSONObject group : groups().values()) {
			for (JSONObject show : shows(group)) {
				if (show.getString("abbreviation").equals(abbr)) return show;
			}
		}
		return null;
	}

	private static List<JSONObject> shows(JSONObject group) throws Exception {
		List<JSONObject> shows = new ArrayList<JSONObject>();
		JSONArray listed = group.optJSONArray("shows");
		for (int i = 0; listed != null && i < listed.length(); i++) {
			shows.add(listed.getJSONObject(i));
		}
		JSONArray hidden = group.optJSONArray("hidden");
		for (int i = 0; hidden != null && i < hidden.length(); i++) {
			shows.add(hidden.getJSONObject(i).getJSONObject("show"));
		}
		return shows;
	}

	private static synchronized Map<String, JSONObject> groups() throws Exception {
		if (groups == null) {
			Map<String, JSONObject> loaded = new LinkedHashMap<String, JSONObject>();
			File[] files = new File(ShowServer.dataDir(), "shell").listFiles();
			for (File f : files != null ? files : new File[0]) {
				if (f.getName().endsWith(".json")) {
					loaded.put(f.getName().substring(0, f.getName().length() - 5), new JSONObject(ShowData.read(f)));
				}
			}
			groups = loaded;
		}
		return groups;
	}

	private static ShowServer.Response notFound() {
		return ShowServer.Response.status(404, "unknown group or show");
	}
}
