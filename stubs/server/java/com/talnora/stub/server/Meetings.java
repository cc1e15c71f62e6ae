package com.talnora.stub.server;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meetings on the show server stand-in (A = abbreviation, SYNC = /sync/A/v1), answered from Store
 * and the show database:
 * - GET /A/android/meetingAvailability?exhibitor= (UserData's route answers availability()): the
 *   exhibitor's staff (show DB exhibitorStaff, named from people) with their meeting slots, as last
 *   set on the availability page or else from the show DB, and their busy slots (meetings not
 *   declined; also the uploaded schedule of the linked user who chose that My Schedule blocks the
 *   availability, schedule_blocks_availability), times as "yyyy/MM/dd HH:mm:ss +0000";
 * - GET|POST /A/staff/availability?device_id=&install_id=&staff_id=: the availability page of the
 *   staff member linked to the device (403 for anyone else); its form field "slots" holds one
 *   "yyyy-MM-dd HH:mm - HH:mm" line (show time) per slot, a POST stores them in Store
 *   "meetingAvailability" {staff_id, meeting_slots[]};
 * - exhibitor staff meetings, carried by the user information upload (UserData hands over its
 *   data and answer): new "meetings" rows are requests (Store "staffMeetings" {id, exhibitor_id,
 *   topic, location, start, duration, declined, fmid, rowid, attendees[{id, staff, accepted}],
 *   comments[{id, text, date, fmid, rowid}]}), "meetingResponses" accept (response 1), decline (0)
 *   or propose changes (date yyMMddHHmm GMT, location, duration), "meetingComments" are added;
 *   each request and answer sends the other attendees a message with its meeting_id; the answer
 *   lists the user's meetings ("meetings") with their attendees and comments;
 * - meeting_request updates of the client sync (Messaging hands them over before it answers):
 *   create, update, accept and decline MeetingObjects (Store "meetings");
 * - GET SYNC/common_meeting_times?vh=&vfmid=&vts=&a=&b=: {status:"OK", times[]}, the half hours of
 *   the show days (9:00-17:00 show time, not past) when neither a nor b has a meeting or an item
 *   in their uploaded schedule.
 */
final class Meetings implements ShowServer.Module {
	private static final long HALF_HOUR = 30 * 60;
	/** Meeting ids are numbers (the user DB keeps some in INTEGER columns), never used twice. */
	private static int lastId = 4000;

	public void register(ShowServer server) {
		server.route("*", "/([^/]+)/staff/availability", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return availabilityPage(r);
			}
		});
		server.route("GET", "/sync/([^/]+)/v1/common_meeting_times", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				JSONObject user = Store.first("users", "fmid", r.param("vfmid"));
				if (user == null || !Messaging.sha1(r.param("vfmid") + Messaging.sha1(r.group(1) + r.param("vts")) + user.optString("secure_id")).equals(r.param("vh"))) {
					return ShowServer.Response.json(new JSONObject().put("status", "Invalid token"));
				}
				return ShowServer.Response.json(new JSONObject().put("status", "OK").put("times", commonTimes(r.param("a"), r.param("b"))));
			}
		});
	}

	// ---------------------------------------------------------------- availability

	static synchronized JSONArray availability(String abbr, String exhibitor) throws Exception {
		ShowData.known(abbr);
		JSONArray staff = new JSONArray();
		Connection c = ShowData.open();
		try {
			PreparedStatement st = c.prepareStatement("SELECT s.serverId, s.meetingSlots, p.name, p.title FROM exhibitorStaff s "
					+ "LEFT JOIN people p ON p.attendee_id = s.serverId WHERE s.exhibitorId = ?");
			st.setString(1, exhibitor);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				JSONObject set = Store.first("meetingAvailability", "staff_id", id);
				JSONArray busy = new JSONArray();
				List<String> ids = ids(id);
				for (JSONObject user : snapshot("users")) {
					if (id.equals(user.optString("linkedStaffId")) && user.optBoolean("schedule_blocks_availability")) ids.add(user.getString("fmid"));
				}
				for (long[] span : busy(ids)) {
					busy.put(new JSONObject().put("start_time", slotTime(span[0])).put("end_time", slotTime(span[1])));
				}
				staff.put(new JSONObject().put("attendee_id", id).put("name", rs.getString(3)).put("title", rs.getString(4))
						.put("meeting_slots", set != null ? set.getJSONArray("meeting_slots") : new JSONArray(rs.getString(2) != null ? rs.getString(2) : "[]"))
						.put("busy_slots", busy));
			}
		} finally {
			c.close();
		}
		return staff;
	}

	private static ShowServer.Response availabilityPage(ShowServer.Request r) throws Exception {
		JSONObject user = r.param("install_id") != null ? Store.first("users", "install_id", r.param("install_id")) : null;
		String staffId = user != null ? user.optString("linkedStaffId") : "";
		if (staffId.length() == 0 || !staffId.equals(r.param("staff_id"))) {
			return ShowServer.Response.status(403, "This device is not linked to the staff account");
		}
		SimpleDateFormat day = showFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat time = showFormat("HH:mm");
		String message = "";
		if ("POST".equals(r.method)) {
			JSONArray slots = new JSONArray();
			try {
				for (String line : (r.param("slots") != null ? r.param("slots") : "").split("\n")) {
					String[] parts = line.trim().split("\\s+-\\s+");
					if (line.trim().length() == 0) continue;
					Date start = day.parse(parts[0]);
					Date end = day.parse(parts[0].substring(0, 10) + " " + parts[1]);
					if (!end.after(start)) throw new IllegalArgumentException(line);
					slots.put(new JSONObject().put("start_time", slotTime(start.getTime() / 1000)).put("end_time", slotTime(end.getTime() / 1000)));
				}
				synchronized (Meetings.class) {
					Store.list("meetingAvailability").removeAll(Store.find("meetingAvailability", "staff_id", staffId));
					Store.list("meetingAvailability").add(new JSONObject().put("staff_id", staffId).put("meeting_slots", slots));
				}
				message = "<p class=\"saved\">Your availability has been saved.</p>";
			} catch (Exception e) {
				message = "<p class=\"error\">Each line needs a day and a time span, e.g. 2027-03-08 14:00 - 16:00.</p>";
			}
		}
		StringBuilder lines = new StringBuilder();
		JSONObject set = Store.first("meetingAvailability", "staff_id", staffId);
		JSONArray slots = set != null ? set.getJSONArray("meeting_slots") : showSlots(staffId);
		SimpleDateFormat parse = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
		for (int i = 0; i < slots.length(); i++) {
			Date start = parse.parse(slots.getJSONObject(i).getString("start_time"));
			lines.append(day.format(start)).append(" - ").append(time.format(parse.parse(slots.getJSONObject(i).getString("end_time")))).append('\n');
		}
		return ShowServer.Response.bytes(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Set Availability</title></head><body>"
				+ "<h1>Set Availability</h1>" + message + "<form method=\"post\"><p>One line per time you are free to meet (show time):</p>"
				+ "<textarea name=\"slots\" rows=\"8\">" + lines.toString().replace("&", "&amp;").replace("<", "&lt;") + "</textarea>"
				+ "<button type=\"submit\">Save</button></form></body></html>").getBytes("UTF-8"), "text/html; charset=utf-8");
	}

	private static JSONArray showSlots(String staffId) throws Exception {
		Connection c = ShowData.open();
		try {
			PreparedStatement st = c.prepareStatement("SELECT meetingSlots FROM exhibitorStaff WHERE serverId = ?");
			st.setString(1, staffId);
			ResultSet rs = st.executeQuery();
			return rs.next() && rs.getString(1) != null ? new JSONArray(rs.getString(1)) : new JSONArray();
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- exhibitor staff meetings

	/**
	 * Takes the meeting tables out of an uploaded user information (they are not kept as posted)
	 * and keeps whether the staff member's schedule blocks their availability.
	 */
	static synchronized void received(JSONObject user, JSONObject body) throws Exception {
		user.put("schedule_blocks_availability", body.optBoolean("schedule_blocks_availability"));
		JSONObject data = body.optJSONObject("data");
		JSONArray rows = data != null ? (JSONArray) data.remove("meetings") : null;
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.has("serverId") || row.optString("attendeeId").length() == 0 || uploaded("staffMeetings", user, row) != null) continue;
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			JSONObject meeting = new JSONObject().put("id", Integer.toString(++lastId))
					.put("exhibitor_id", row.optString("exhibitorServerId")).put("topic", row.optString("topic"))
					.put("location", row.optString("location")).put("start", format.parse(row.getString("date")).getTime() / 1000)
					.put("duration", row.optLong("duration")).put("declined", false).put("fmid", user.getString("fmid")).put("rowid", row.optLong("rowid"))
					.put("attendees", new JSONArray().put(attendee(user.getString("fmid"), 0, 1)).put(attendee(row.getString("attendeeId"), 1, 0)))
					.put("comments", new JSONArray());
			Store.list("staffMeetings").add(meeting);
			notify(meeting, user.getString("fmid"), "Meeting request");
		}
		rows = data != null ? (JSONArray) data.remove("meetingResponses") : null;
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			JSONObject meeting = Store.first("staffMeetings", "id", row.optString("meetingId"));
			JSONObject me = meeting != null ? me(meeting, user) : null;
			if (me != null) respond(meeting, me, row);
		}
		rows = data != null ? (JSONArray) data.remove("meetingComments") : null;
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			JSONObject meeting = Store.first("staffMeetings", "id", row.optString("meetingServerId"));
			JSONObject me = meeting != null ? me(meeting, user) : null;
			if (me == null || row.optString("text").length() == 0 || row.has("serverId")) continue;
			JSONArray comments = meeting.getJSONArray("comments");
			boolean known = false;
			for (int j = 0; j < comments.length(); j++) {
				known |= comments.getJSONObject(j).optString("fmid").equals(user.getString("fmid")) && comments.getJSONObject(j).optLong("rowid") == row.optLong("rowid");
			}
			if (!known) {
				comments.put(new JSONObject().put("id", me.getString("id")).put("text", row.getString("text"))
						.put("date", System.currentTimeMillis() / 1000).put("fmid", user.getString("fmid")).put("rowid", row.optLong("rowid")));
			}
		}
	}

	/** An answer: proposed changes (what differs from the meeting) reopen it for the others, else 1 accepts and 0 declines. */
	private static void respond(JSONObject meeting, JSONObject me, JSONObject row) throws Exception {
		boolean changed = false;
		if (row.has("date")) {
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			long start = format.parse(row.getString("date")).getTime() / 1000;
			changed |= start != meeting.getLong("start");
			meeting.put("start", start);
		}
		if (row.has("location") && !row.getString("location").trim().equals(meeting.optString("location").trim())) {
			meeting.put("location", row.getString("location"));
			changed = true;
		}
		if (row.has("duration") && row.getLong("duration") != meeting.getLong("duration")) {
			meeting.put("duration", row.getLong("duration"));
			changed = true;
		}
		JSONArray attendees = meeting.getJSONArray("attendees");
		if (changed) {
			for (int i = 0; i < attendees.length(); i++) {
				attendees.getJSONObject(i).put("accepted", attendees.getJSONObject(i) == me ? 1 : 0);
			}
			meeting.put("declined", false);
			notify(meeting, me.getString("id"), "Meeting change proposed");
		} else if (row.has("response") && row.getInt("response") == 1 && (me.getInt("accepted") != 1 || meeting.getBoolean("declined"))) {
			me.put("accepted", 1);
			meeting.put("declined", false);
			notify(meeting, me.getString("id"), "Meeting accepted");
		} else if (row.has("response") && row.getInt("response") == 0 && !meeting.getBoolean("declined")) {
			me.put("accepted", 0);
			meeting.put("declined", true);
			notify(meeting, me.getString("id"), "Meeting declined");
		}
	}

	/** The meetings of the user (or of the staff member linked to it), as the user information answer lists them. */
	static synchronized JSONArray of(JSONObject user) throws Exception {
		JSONArray list = new JSONArray();
		SimpleDateFormat commentDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT' yyyy", Locale.US);
		commentDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (JSONObject meeting : snapshot("staffMeetings")) {
			if (me(meeting, user) == null) continue;
			JSONArray attendees = new JSONArray();
			StringBuilder names = new StringBuilder();
			String staffId = "";
			boolean all = true;
			for (int i = 0; i < meeting.getJSONArray("attendees").length(); i++) {
				JSONObject a = meeting.getJSONArray("attendees").getJSONObject(i);
				JSONObject person = person(a.getString("id"));
				attendees.put(new JSONObject(person.toString()).put("attendeeId", a.getString("id")).put("accepted", a.getInt("accepted")).put("staff", a.getInt("staff")));
				all &= a.getInt("accepted") == 1;
				if (a.getInt("staff") == 1) staffId = a.getString("id");
				if (a != me(meeting, user)) names.append(names.length() > 0 ? ", " : "").append(person.optString("name"));
			}
			JSONArray comments = new JSONArray();
			for (int i = 0; i < meeting.getJSONArray("comments").length(); i++) {
				JSONObject comment = meeting.getJSONArray("comments").getJSONObject(i);
				comments.put(new JSONObject().put("attendeeId", comment.getString("id")).put("text", comment.getString("text"))
						.put("date", commentDate.format(new Date(comment.getLong("date") * 1000))));
			}
			list.put(new JSONObject().put("serverId", meeting.getString("id"))
					.put("status", meeting.getBoolean("declined") ? "declined" : all ? "accepted" : "pending")
					.put("name", names.toString()).put("topic", meeting.optString("topic")).put("location", meeting.optString("location"))
					.put("date", meeting.getLong("start")).put("duration", meeting.getLong("duration"))
					.put("exhibitorServerId", meeting.optString("exhibitor_id")).put("attendeeId", staffId)
					.put("attendees", attendees).put("comments", comments));
		}
		return list;
	}

	private static JSONObject attendee(String id, int staff, int accepted) throws Exception {
		return new JSONObject().put("id", id).put("staff", staff).put("accepted", accepted);
	}

	/** The attendee entry of the user in the meeting (by fmid, else by linked staff id), or null. */
	private static JSONObject me(JSONObject meeting, JSONObject user) throws Exception {
		JSONArray attendees = meeting.getJSONArray("attendees");
		for (int i = 0; i < attendees.length(); i++) {
			String id = attendees.getJSONObject(i).getString("id");
			if (id.equals(user.optString("fmid")) || id.equals(user.optString("linkedStaffId"))) return attendees.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject uploaded(String list, JSONObject user, JSONObject row) {
		for (JSONObject earlier : Store.find(list, "fmid", user.optString("fmid"))) {
			if (earlier.optLong("rowid") == row.optLong("rowid")) return earlier;
		}
		return null;
	}

	/** A message about the meeting to each other attendee's device (the user, or the user linked to the staff member). */
	private static void notify(JSONObject meeting, String from, String subject) throws Exception {
		JSONArray attendees = meeting.getJSONArray("attendees");
		for (int i = 0; i < attendees.length(); i++) {
			String id = attendees.getJSONObject(i).getString("id");
			if (id.equals(from)) continue;
			for (JSONObject user : snapshot("users")) {
				if (id.equals(user.optString("fmid")) || id.equals(user.optString("linkedStaffId"))) {
					Store.list("messages").add(new JSONObject().put("id", "mm-" + (Store.list("messages").size() + 1)).put("to", user.getString("fmid"))
							.put("from_attendee_id", from).put("subject", subject).put("message", meeting.optString("topic"))
							.put("date", System.currentTimeMillis() / 1000).put("meeting_id", meeting.getString("id")));
				}
			}
		}
	}

	/** Name, title, company, phone, email and picture of a user (by fmid) or else of a person of the show. */
	private static JSONObject person(String id) throws Exception {
		JSONObject user = Store.first("users", "fmid", id);
		JSONObject p = user != null ? user.optJSONObject("profile") : null;
		if (p != null) {
			JSONObject fields = p.optJSONObject("fields") != null ? p.optJSONObject("fields") : new JSONObject();
			return new JSONObject().put("name", (p.optString("fn") + " " + p.optString("ln")).trim()).put("title", fields.optString("title"))
					.put("company", fields.optString("company")).put("phone", fields.optString("phone")).put("email", p.optString("e"))
					.put("pictureUrl", user.optString("profile_image_url"));
		}
		Connection c = ShowData.open();
		try {
			PreparedStatement st = c.prepareStatement("SELECT name, title, company, phone, email, photoUrl FROM people WHERE attendee_id = ?");
			st.setString(1, id);
			ResultSet rs = st.executeQuery();
			JSONObject person = new JSONObject();
			if (rs.next()) {
				person.put("name", rs.getString(1)).put("title", rs.getString(2)).put("company", rs.getString(3)).put("phone", rs.getString(4))
						.put("email", rs.getString(5)).put("pictureUrl", rs.getString(6));
			}
			return person;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- attendee meetings (client sync)

	/** Applies the meeting_request updates of a client sync by the user. */
	static synchronized void apply(String fmid, JSONObject meetingRequest) throws Exception {
		JSONArray updates = meetingRequest != null ? meetingRequest.optJSONArray("updates") : null;
		for (int i = 0; updates != null && i < updates.length(); i++) {
			JSONObject value = updates.getJSONObject(i).optJSONObject("value");
			if (value == null) continue;
			JSONObject meeting = value.has("meeting_id") ? Store.first("meetings", "meeting_id", value.getString("meeting_id")) : null;
			if (meeting == null && value.has("client_id")) meeting = Store.first("meetings", "client_id", value.getString("client_id"));
			String action = value.optString("action");
			long now = System.currentTimeMillis() / 1000;
			if ("create".equals(action) && meeting == null) {
				String id = Integer.toString(++lastId);
				meeting = new JSONObject().put("meeting_id", id).put("client_id", value.optString("client_id")).put("conversation_id", "conv-" + id)
						.put("participants", new JSONArray());
				Store.list("meetings").add(meeting);
			} else if (meeting == null || participant(meeting, fmid) == null) {
				continue;
			}
			if ("create".equals(action) || "update".equals(action)) {
				boolean moved = meeting.optLong("start") != value.optLong("start") || meeting.optDouble("duration", 0) != value.optDouble("duration", 0)
						|| !meeting.optString("location").equals(value.optString("location"));
				for (String key : new String[] { "subject", "description", "location", "start", "duration" }) {
					meeting.put(key, value.opt(key));
				}
				JSONArray added = value.optJSONArray("participants");
				for (int j = 0; added != null && j < added.length(); j++) {
					String id = added.getJSONObject(j).optString("id");
					if (participant(meeting, id) == null) {
						meeting.getJSONArray("participants").put(new JSONObject().put("id", id).put("type", added.getJSONObject(j).optString("type", "attendee"))
								.put("status", "pending").put("initiator", "create".equals(action) && id.equals(fmid)));
					}
				}
				JSONArray participants = meeting.getJSONArray("participants");
				for (int j = 0; j < participants.length(); j++) {
					JSONObject p = participants.getJSONObject(j);
					if (p.getString("id").equals(fmid)) p.put("status", "accepted");
					else if (moved && "update".equals(action)) p.put("status", "pending");
				}
			} else if ("accept".equals(action) || "decline".equals(action)) {
				participant(meeting, fmid).put("status", "accept".equals(action) ? "accepted" : "declined");
			} else {
				continue;
			}
			meeting.put("last_updated", now);
		}
	}

	private static JSONObject participant(JSONObject meeting, String id) throws Exception {
		JSONArray participants = meeting.optJSONArray("participants");
		for (int i = 0; participants != null && i < participants.length(); i++) {
			if (participants.getJSONObject(i).optString("id").equals(id)) return participants.getJSONObject(i);
		}
		return null;
	}

	// ---------------------------------------------------------------- busy times

	/** The fmid or staff id, and the staff id linked to a user with that fmid. */
	private static List<String> ids(String id) {
		List<String> ids = new ArrayList<String>();
		ids.add(id);
		JSONObject user = Store.first("users", "fmid", id);
		if (user != null && user.optString("linkedStaffId").length() > 0) ids.add(user.optString("linkedStaffId"));
		return ids;
	}

	/** [start, end] in Unix seconds of the meetings (not declined) of any of the ids, and of their uploaded schedule items. */
	private static List<long[]> busy(List<String> ids) throws Exception {
		List<long[]> spans = new ArrayList<long[]>();
		for (JSONObject meeting : snapshot("staffMeetings")) {
			JSONArray attendees = meeting.getJSONArray("attendees");
			for (int i = 0; i < attendees.length() && !meeting.getBoolean("declined"); i++) {
				if (ids.contains(attendees.getJSONObject(i).getString("id"))) {
					spans.add(new long[] { meeting.getLong("start"), meeting.getLong("start") + meeting.getLong("duration") * 60 });
					break;
				}
			}
		}
		for (JSONObject meeting : snapshot("meetings")) {
			JSONArray participants = meeting.optJSONArray("participants");
			boolean mine = false, declined = false;
			for (int i = 0; participants != null && i < participants.length(); i++) {
				mine |= ids.contains(participants.getJSONObject(i).optString("id"));
				declined |= "declined".equals(participants.getJSONObject(i).optString("status"));
			}
			if (mine && !declined) spans.add(new long[] { meeting.optLong("start"), meeting.optLong("start") + (long) (meeting.optDouble("duration", 0) * 60) });
		}
		Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
		for (String id : ids) {
			for (JSONObject item : Store.find("userScheduleItems", "fmid", id)) {
				items.put(id + "/" + item.optString("scheduleServerId", item.optString("rowid")), item);
			}
		}
		for (JSONObject item : items.values()) {
			if (item.optInt("isDeleted", 0) == 0) spans.add(new long[] { item.optLong("date"), item.optLong("date") + (long) (item.optDouble("duration", 0) * 60) });
		}
		return spans;
	}

	private static JSONArray commonTimes(String a, String b) throws Exception {
		List<long[]> spans = busy(ids(a != null ? a : ""));
		spans.addAll(busy(ids(b != null ? b : "")));
		JSONObject show = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "show.json")));
		SimpleDateFormat day = showFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(show.optString("timezone", "UTC")));
		cal.setTime(day.parse(show.getString("start_date")));
		Date last = day.parse(show.getString("end_date"));
		JSONArray times = new JSONArray();
		long now = System.currentTimeMillis() / 1000;
		for (; !cal.getTime().after(last); cal.add(Calendar.DAY_OF_MONTH, 1)) {
			for (long t = cal.getTimeInMillis() / 1000 + 9 * 3600; t + HALF_HOUR <= cal.getTimeInMillis() / 1000 + 17 * 3600; t += HALF_HOUR) {
				boolean free = t > now;
				for (long[] span : spans) {
					free &= !(span[0] < t + HALF_HOUR && span[1] > t);
				}
				if (free) times.put(t);
			}
		}
		return times;
	}

	// ---------------------------------------------------------------- helpers

	/** A format in the show's time zone (show.json "timezone"). */
	private static SimpleDateFormat showFormat(String pattern) throws Exception {
		JSONObject show = new JSONObject(ShowData.read(new File(ShowServer.dataDir(), "show.json")));
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(show.optString("timezone", "UTC")));
		return format;
	}

	/** A slot time as the meeting JSON gives it: "yyyy/MM/dd HH:mm:ss +0000". */
	private static String slotTime(long seconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(seconds * 1000));
	}

	private static List<JSONObject> snapshot(String name) {
		List<JSONObject> list = Store.list(name);
		synchronized (list) {
			return new ArrayList<JSONObject>(list);
		}
	}
}
