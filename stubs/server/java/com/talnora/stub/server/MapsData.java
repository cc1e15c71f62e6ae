package com.talnora.stub.server;

import java.util.List;

import org.json.JSONObject;

/**
 * The maps side of the show server stand-in (A = abbreviation), answered from Store:
 * - GET /A/deviceLocation?fmid=: where the venue's positioning system last placed the device,
 *   {x, y, place_id, accuracy}, from Store list "deviceLocations" (records {fmid, x, y, place_id,
 *   accuracy}, the latest last; tests add them); 404 while the device has not been placed.
 */
final class MapsData implements ShowServer.Module {
	public void register(ShowServer server) {
		server.route("GET", "/([^/]+)/deviceLocation", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				List<JSONObject> fixes = Store.find("deviceLocations", "fmid", r.param("fmid") != null ? r.param("fmid") : "");
				if (fixes.isEmpty()) {
					return ShowServer.Response.status(404, "no location for this device");
				}
				JSONObject fix = fixes.get(fixes.size() - 1);
				return ShowServer.Response.json(new JSONObject().put("x", fix.getDouble("x")).put("y", fix.getDouble("y"))
						.put("place_id", fix.getString("place_id")).put("accuracy", fix.getDouble("accuracy")));
			}
		});
	}
}
