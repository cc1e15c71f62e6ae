package com.talnora.stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the app has posted to the show server stand-in, kept in memory (until ShowServer.reset(),
 * which each test's start calls) in named lists of JSON records. Lists used by several areas:
 * - "users": {fmid, secure_id, install_id, device_id, gcm_id, pversion, profile{fn, ln, e, fields{...}},
 *   picture (bytes in "pictures"), and optional linkedStaffId, linkedStaffExhibitorId, mds_id, QuickCheckinImage}
 * - "friendships": {a, b} (two fmids); "friendRequests": {from, to, key};
 *   "messages": {id, to, from_attendee_id, from_exhibitor_id, subject, message, date, meeting_id}
 * - "meetingAvailability": {staff_id, meeting_slots[]} as set on the staff availability page;
 *   "staffMeetings": exhibitor staff meetings (Meetings), which take the uploaded meetings,
 *   meetingResponses and meetingComments tables
 * - "userAssets": {fmid, url, serverId, name}
 * - "deviceLocations": {fmid, x, y, place_id, accuracy}, where the venue placed a device (MapsData)
 * - client sync (Messaging): "meetingRequests" {fmid, id, orig_seq, seq, value} as posted;
 *   "meetings" {meeting_id, client_id, conversation_id, subject, description, location, start,
 *   duration, last_updated, participants[{id, type, status, initiator}]} and "conversationMessages"
 *   {conversation_id, id, author_id, author_type, message, sent_on, last_updated, ...}, answered
 *   to the participants; "friendTokens" {token, fmid}; "globalActivities", "globalActivityComments"
 *   (seeded feed items)
 * - one list per user-DB table the app uploads (userScheduleItems, leads, userNotes...), each row
 *   with the uploader's "fmid".
 */
public final class Store {
	private static final Map<String, List<JSONObject>> lists = new HashMap<String, List<JSONObject>>();

	private Store() {
	}

	/** The named list, created empty on first use; synchronize on it while iterating. */
	public static synchronized List<JSONObject> list(String name) {
		List<JSONObject> list = lists.get(name);
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<JSONObject>());
			lists.put(name, list);
		}
		return list;
	}

	/** Records of the named list whose key has the given value (compared as text). */
	public static List<JSONObject> find(String name, String key, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<JSONObject> list = list(name);
		synchronized (list) {
			for (JSONObject record : list) {
				if (record.has(key) && String.valueOf(value).equals(record.optString(key))) {
					found.add(record);
				}
			}
		}
		return found;
	}

	/** The first record found, or null. */
	public static JSONObject first(String name, String key, Object value) {
		List<JSONObject> found = find(name, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Forgets everything posted so far. */
	public static synchronized void clear() {
		lists.clear();
	}
}
