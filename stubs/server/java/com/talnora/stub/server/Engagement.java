package com.talnora.stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audience response and lead retrieval on the show server stand-in (A = abbreviation), answered
 * from data/engagement.json (the sessions' polls, the staff activation links, the registrants)
 * and Store ("arsResponses", "arsQuestions"):
 * - GET /A/ars_poll?fmid=&schedule_id=: the session's open poll {status:"OK", question_id,
 *   question, choices[]}, else {status:"closed", error:"No open questions"};
 * - POST /A/ars_submit?fmid=&id=&response=: one answer (A-F) per user and open poll, a later one
 *   replaces it; {success};
 * - POST /A/ars_ask_question?fmid=&schedule_id=&question=: keeps the question; {success};
 * - POST /A/staff/activateLeads?device_id=&install_id=&email=&token=: the activation link sent to
 *   exhibitor staff; links the device's user (Store "users", found by install_id) to the staff
 *   account, which the user information answer reports; {error};
 * - GET /A/staff/registrants?install_id=: for a device linked to staff, every registrant as the
 *   lead capture reads it: {registrants[{firstName, lastName, serverId, data}]} with serverId =
 *   md5(A + badge) and data = Base64(IV + AES-256-CBC(json of title, company, email, phone)), the
 *   key being SHA-256(A + badge).
 */
final class Engagement implements ShowServer.Module {
	private static JSONObject data;

	public void register(ShowServer server) {
		server.route("GET", "/([^/]+)/ars_poll", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject poll = openPoll("schedule_id", r.param("schedule_id"));
				if (poll == null) {
					return ShowServer.Response.json(new JSONObject().put("status", "closed").put("error", "No open questions"));
				}
				return ShowServer.Response.json(new JSONObject(poll.toString()).put("status", "OK"));
			}
		});
		server.route("POST", "/([^/]+)/ars_submit", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject poll = openPoll("question_id", r.param("id"));
				String response = r.param("response") != null ? r.param("response") : "";
				boolean valid = poll != null && response.length() == 1
						&& response.charAt(0) - 'A' >= 0 && response.charAt(0) - 'A' < poll.getJSONArray("choices").length();
				if (valid) {
					synchronized (Engagement.class) {
						for (JSONObject earlier : Store.find("arsResponses", "question_id", r.param("id"))) {
							if (earlier.optString("fmid").equals(r.param("fmid"))) Store.list("arsResponses").remove(earlier);
						}
						Store.list("arsResponses").add(new JSONObject().put("fmid", r.param("fmid")).put("question_id", r.param("id"))
								.put("response", response));
					}
				}
				return ShowServer.Response.json(new JSONObject().put("success", valid));
			}
		});
		server.route("POST", "/([^/]+)/ars_ask_question", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				String question = r.param("question") != null ? r.param("question").trim() : "";
				boolean valid = question.length() > 0 && r.param("schedule_id") != null;
				if (valid) {
					Store.list("arsQuestions").add(new JSONObject().put("fmid", r.param("fmid")).put("schedule_id", r.param("schedule_id"))
							.put("question", question));
				}
				return ShowServer.Response.json(new JSONObject().put("success", valid));
			}
		});
		server.route("POST", "/([^/]+)/staff/activateLeads", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject activation = null;
				JSONArray activations = data().getJSONArray("activations");
				for (int i = 0; i < activations.length(); i++) {
					JSONObject a = activations.getJSONObject(i);
					if (a.getString("email").equalsIgnoreCase(String.valueOf(r.param("email"))) && a.getString("token").equals(r.param("token"))) {
						activation = a;
					}
				}
				if (activation == null || r.param("install_id") == null) {
					return ShowServer.Response.json(new JSONObject().put("error", true).put("message", "Invalid activation link"));
				}
				synchronized (UserData.class) {
					JSONObject user = Store.first("users", "install_id", r.param("install_id"));
					if (user == null) {
						user = new JSONObject().put("fmid", Integer.toString(700001 + Store.list("users").size()))
								.put("secure_id", UUID.randomUUID().toString().replace("-", "")).put("install_id", r.param("install_id"))
								.put("device_id", r.param("device_id"));
						Store.list("users").add(user);
					}
					user.put("linkedStaffId", activation.getString("staff_id")).put("linkedStaffExhibitorId", activation.getString("exhibitor_id"));
				}
				return ShowServer.Response.json(new JSONObject().put("error", false));
			}
		});
		server.route("GET", "/([^/]+)/staff/registrants", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject user = Store.first("users", "install_id", r.param("install_id"));
				if (user == null || !user.has("linkedStaffId")) {
					return ShowServer.Response.status(403, "not an exhibitor staff device");
				}
				JSONArray registrants = new JSONArray();
				JSONArray list = data().getJSONArray("registrants");
				for (int i = 0; i < list.length(); i++) {
					JSONObject p = list.getJSONObject(i);
					String key = r.group(1) + p.getString("badge");
					JSONObject secret = new JSONObject().put("title", p.get("title")).put("company", p.get("company"))
							.put("email", p.get("email")).put("phone", p.get("phone"));
					registrants.put(new JSONObject().put("firstName", p.getString("first_name")).put("lastName", p.getString("last_name"))
							.put("serverId", hex(digest("MD5", key))).put("data", encrypt(digest("SHA-256", key), secret.toString())));
				}
				return ShowServer.Response.json(new JSONObject().put("registrants", registrants));
			}
		});
	}

	private static synchronized JSONObject data() throws Exception {
		if (data == null) {
			data = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "engagement.json")));
		}
		return data;
	}

	/** The open poll whose key has the value, or null. */
	private static JSONObject openPoll(String key, String value) throws Exception {
		JSONArray polls = data().getJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			JSONObject poll = polls.getJSONObject(i);
			if (poll.optBoolean("open") && poll.getString(key).equals(value)) {
				return poll;
			}
		}
		return null;
	}

	private static byte[] digest(String algorithm, String text) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b & 0xff));
		}
		return s.toString();
	}

	private static String encrypt(byte[] key, String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] secret = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + secret.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(secret, 0, all, iv.length, secret.length);
		return java.util.Base64.getEncoder().encodeToString(all);
	}
}
