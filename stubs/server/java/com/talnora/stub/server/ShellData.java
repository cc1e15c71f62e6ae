package com.talnora.stub.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
 */
final class ShellData implements ShowServer.Module {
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
