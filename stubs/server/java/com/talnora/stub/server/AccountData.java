package com.talnora.stub.server;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account side of the show server stand-in (A = abbreviation), answered from
 * data/lockdata.json, data/accounts.json (the registration system's online profiles, exhibitor
 * staff logins and badges) and Store. A link is kept on the user record of the device (Store
 * "users", found by install_id), where the user information answer (UserData) reports it:
 * - GET /A/lockdata: the lock screen's logo, colours and captions;
 * - GET /A/android/linkAccount?device_id=&install_id=&username=&password=: links an online
 *   profile (mds_id, and its profile as a newer version);
 * - POST /A/staff/linkAccount?device_id=&install_id= with form email, password: links an
 *   exhibitor staff login (linkedStaffId, linkedStaffExhibitorId);
 * - GET /A/android/linkBadge?device_id=&install_id=&badge=&lastname=: links a badge (quick
 *   check-in image, badge assets) and answers the registrant's profile;
 * - GET /A/linkBadge?device_id=&badge=&lastName=: the registration portal's (the app's
 *   server_portal_url) badge link for the profile screen: answers the registrant's profile and
 *   keeps the link in Store "badgeLinks" {device_id, badge};
 * - GET /A/attendee/device_login?fmid=: the multi-device sync page, whose form hands email and
 *   password to the app (scheme A://, the single-show app's scheme) for linkAccount;
 * - GET and POST /A/externalLogin: the single sign-on page, which refuses every login.
 * Each answers {error:false} when linked, else {error:true, message}.
 */
final class AccountData implements ShowServer.Module {
	private static JSONObject accounts;

	public void register(ShowServer server) {
		server.route("GET", "/([^/]+)/lockdata", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!ShowData.known(r.group(1))) return ShowServer.Response.status(404, "unknown show");
				return ShowServer.Response.json(ShowData.read(new File(ShowServer.dataDir(), "lockdata.json")).replace("{SERVER}", r.baseUrl()));
			}
		});
		server.route("GET", "/([^/]+)/android/linkAccount", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject account = find("online_profiles", "email", r.param("username"), "password", r.param("password"));
				if (account == null) return refused("Unknown email address or password");
				JSONObject user = deviceUser(r);
				JSONObject profile = new JSONObject().put("fn", account.optString("first_name")).put("ln", account.optString("last_name"))
						.put("e", account.optString("email")).put("pub", false)
						.put("fields", new JSONObject().put("title", account.optString("title")).put("company", account.optString("company")));
				user.put("mds_id", account.getString("id")).put("profile", profile).put("pversion", user.optInt("pversion", 0) + 1);
				return linked();
			}
		});
		server.route("POST", "/([^/]+)/staff/linkAccount", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject staff = find("staff", "email", r.param("email"), "password", r.param("password"));
				if (staff == null) return refused("Invalid email address or password");
				deviceUser(r).put("linkedStaffId", staff.getString("staff_id")).put("linkedStaffExhibitorId", staff.getString("exhibitor_id"));
				return linked();
			}
		});
		server.route("GET", "/([^/]+)/android/linkBadge", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject badge = find("badges", "badge", r.param("badge"), "last_name", r.param("lastname"));
				if (badge == null) return refused("The badge and last name do not match");
				badge = new JSONObject(badge.toString().replace("{SERVER}", r.baseUrl()));
				JSONObject user = deviceUser(r);
				String fmid = user.getString("fmid");
				user.put("QuickCheckinImage", badge.optString("quick_checkin_image"));
				Store.list("userAssets").removeAll(Store.find("userAssets", "fmid", fmid));
				JSONArray assets = badge.optJSONArray("assets");
				for (int i = 0; assets != null && i < assets.length(); i++) {
					Store.list("userAssets").add(new JSONObject(assets.getJSONObject(i).toString()).put("fmid", fmid));
				}
				return ShowServer.Response.json(new JSONObject().put("error", false).put("profile", profile(badge, user.optInt("pversion", 0) + 1)));
			}
		});
		server.route("GET", "/([^/]+)/linkBadge", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject badge = find("badges", "badge", r.param("badge"), "last_name", r.param("lastName"));
				if (badge == null) return refused("The badge and last name do not match");
				Store.list("badgeLinks").add(new JSONObject().put("device_id", r.param("device_id")).put("badge", badge.getString("badge")));
				JSONObject user = Store.first("users", "device_id", r.param("device_id"));
				return ShowServer.Response.json(new JSONObject().put("error", false).put("profile", profile(badge, (user != null ? user.optInt("pversion", 0) : 0) + 1)));
			}
		});
		server.route("GET", "/([^/]+)/attendee/device_login", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return page("Multi Device Sync", "", "get", r.group(1) + "://multiDeviceSync", "email");
			}
		});
		server.route("*", "/([^/]+)/externalLogin", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				String message = "";
				if ("POST".equals(r.method)) {
					Store.list("externalLogins").add(new JSONObject().put("username", r.param("username")));
					message = "<p class=\"error\">The login was not accepted.</p>";
				}
				return page("Login", message, "post", "externalLogin?type=android", "username");
			}
		});
	}

	/** The account of the named list whose two keys have the given values, or null. */
	private static synchronized JSONObject find(String list, String key1, String value1, String key2, String value2) throws Exception {
		if (accounts == null) {
			accounts = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "accounts.json")));
		}
		JSONArray entries = accounts.getJSONArray(list);
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			if (entry.optString(key1).equalsIgnoreCase(value1 != null ? value1.trim() : "") && entry.optString(key2).equals(value2)) {
				return entry;
			}
		}
		return null;
	}

	/** The registrant's profile of a badge, at the given version. */
	private static JSONObject profile(JSONObject badge, int version) throws Exception {
		JSONObject profile = new JSONObject().put("version", version);
		for (String key : new String[] { "first_name", "last_name", "email", "title", "company", "phone", "twitter_profile",
				"facebook_profile", "linkedin_profile" }) {
			profile.put(key, badge.optString(key));
		}
		return profile;
	}

	/** The user record of the requesting device, created (as on the first user information upload) when new. */
	private static JSONObject deviceUser(ShowServer.Request r) throws Exception {
		synchronized (UserData.class) {
			JSONObject user = Store.first("users", "install_id", r.param("install_id"));
			if (user == null) {
				user = new JSONObject().put("fmid", Integer.toString(700001 + Store.list("users").size()))
						.put("secure_id", UUID.randomUUID().toString().replace("-", "")).put("install_id", r.param("install_id"))
						.put("device_id", r.param("device_id"));
				Store.list("users").add(user);
			}
			return user;
		}
	}

	private static ShowServer.Response page(String title, String message, String method, String action, String user) throws Exception {
		return ShowServer.Response.bytes(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + message + "<form method=\"" + method + "\" action=\"" + action + "\"><input name=\"" + user
				+ "\" placeholder=\"Email\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
				+ "<button type=\"submit\">Login</button></form></body></html>").getBytes("UTF-8"), "text/html; charset=utf-8");
	}

	private static ShowServer.Response linked() throws Exception {
		return ShowServer.Response.json(new JSONObject().put("error", false));
	}

	private static ShowServer.Response refused(String message) throws Exception {
		return ShowServer.Response.json(new JSONObject().put("error", true).put("message", message));
	}
}
