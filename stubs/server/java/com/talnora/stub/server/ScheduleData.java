package com.talnora.stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Session check-in on the show server stand-in (A = abbreviation, which is also the app's URL
 * scheme), answered from data/schedule.json (each session's check-in code, announced in the room)
 * and Store ("sessionCheckins": {fmid, schedule_id, date}):
 * - GET /A/attendees/FMID/schedules/ID/checkin: the check-in page, a form asking for the code;
 * - the same with ?code=: a right code records the check-in and the page answers with
 *   A://checkinSuccess, a wrong one with A://checkinFailure (the links the app's check-in view
 *   acts on).
 */
final class ScheduleData implements ShowServer.Module {
	private static JSONObject data;

	public void register(ShowServer server) {
		server.route("GET", "/([^/]+)/attendees/([^/]*)/schedules/([^/]+)/checkin", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				String code = r.param("code");
				String body;
				if (code == null) {
					body = "<h1>Session check-in</h1><form method=\"get\"><p>Enter the code announced in the session.</p>"
							+ "<input type=\"text\" name=\"code\"> <input type=\"submit\" value=\"Check in\"></form>";
				} else {
					String expected = data().getJSONObject("checkinCodes").optString(r.group(3), null);
					boolean right = expected != null && code.trim().equalsIgnoreCase(expected);
					if (right) {
						Store.list("sessionCheckins").add(new JSONObject().put("fmid", r.group(2)).put("schedule_id", r.group(3))
								.put("date", System.currentTimeMillis() / 1000));
					}
					String link = r.group(1) + "://" + (right ? "checkinSuccess" : "checkinFailure");
					body = "<script>location.href = '" + link + "';</script><a href=\"" + link + "\">" + (right ? "Checked in" : "Wrong code") + "</a>";
				}
				return ShowServer.Response.bytes(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
						.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
			}
		});
	}

	private static synchronized JSONObject data() throws Exception {
		if (data == null) {
			data = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "schedule.json")));
		}
		return data;
	}
}
