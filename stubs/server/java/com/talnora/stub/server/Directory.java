package com.talnora.stub.server;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * The directory screens' endpoints of the show server stand-in (A = abbreviation):
 * - GET /A/abstract_body_on_demand?id=&body_crc32=: the paper's body from the show database,
 *   {status: "match"} when the app's CRC32 (decimal) is that of the body, else
 *   {status: "no match", new_body_crc32, body}; an unknown paper answers 404;
 * - GET /A/friends/request?myid=&theirid=: stores {from, to, key} in Store "friendRequests" (once
 *   per pair), which the friends answer of UserData hands to the addressee; an unknown sender
 *   answers 403, a request to oneself 400.
 */
final class Directory implements ShowServer.Module {
	public void register(ShowServer server) {
		server.route("GET", "/([^/]+)/abstract_body_on_demand", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				if (!ShowData.known(r.group(1))) return ShowServer.Response.status(404, "unknown show");
				String body = paperBody(r.param("id"));
				if (body == null) return ShowServer.Response.status(404, "no such paper");
				CRC32 crc = new CRC32();
				crc.update(body.getBytes(StandardCharsets.UTF_8));
				String bodyCrc = Long.toString(crc.getValue());
				if (bodyCrc.equals(r.param("body_crc32"))) {
					return ShowServer.Response.json(new JSONObject().put("status", "match"));
				}
				return ShowServer.Response.json(new JSONObject().put("status", "no match").put("new_body_crc32", bodyCrc).put("body", body));
			}
		});
		server.route("GET", "/([^/]+)/friends/request", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return friendRequest(r.param("myid"), r.param("theirid"));
			}
		});
	}

	private static String paperBody(String serverId) throws Exception {
		Connection c = ShowData.open();
		try {
			PreparedStatement st = c.prepareStatement("SELECT body FROM papers WHERE serverId = ?");
			st.setString(1, serverId);
			ResultSet rs = st.executeQuery();
			return rs.next() && rs.getString(1) != null ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	private static synchronized ShowServer.Response friendRequest(String myid, String theirid) throws Exception {
		if (myid == null || Store.first("users", "fmid", myid) == null) return ShowServer.Response.status(403, "Unknown user");
		if (theirid == null || theirid.length() == 0 || theirid.equals(myid)) {
			return ShowServer.Response.status(400, "You cannot send a friend request to yourself.");
		}
		for (JSONObject request : Store.find("friendRequests", "from", myid)) {
			if (theirid.equals(request.optString("to"))) return ShowServer.Response.text("OK");
		}
		Store.list("friendRequests").add(new JSONObject().put("from", myid).put("to", theirid)
				.put("key", UUID.randomUUID().toString().replace("-", "")));
		return ShowServer.Response.text("OK");
	}
}
