package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An exhibitor staff meeting (user DB "meetings", by serverId in the "meetingid" argument) as seen
 * by one of its attendees: its details and attendees, with accept, decline and propose-changes
 * sidebar buttons and links to the meeting's comments. A "declined" argument marks a meeting note
 * about a declined meeting, which can no longer be answered.
 */
public class MeetingResponseDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {

	public static final String TAG = "MeetingResponseDetailFragment";
	public static final String CAPTION_CONTEXT = "Meetings";
	private static final String RESPONSE_SCHEME = "meetingresponse";

	String meetingId;
	String fmid;
	String topic;
	String otherAttendees;
	boolean isStaffMember;
	MessageCenterNav messageCenterNav;
	TemplateSidebar sidebar;

	public MeetingResponseDetailFragment() {
		fragmentTag = TAG;
		useActionBar = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is the meeting's serverId. It keys the meetings, meetingAttendees, meetingComments
		// and meetingResponses rows below.
		meetingId = getArguments().getString("meetingid");
		setTimedAction("Meeting Detail");
		setTimedId(meetingId);
		setURLListener(this);
		messageCenterNav = new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar),
				SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT), false);
		init();
	}

	private void init() {
		new InitializeMeetingResponseTask().execute();
	}

	private class InitializeMeetingResponseTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			// fmid, topic, otherAttendees and isStaffMember are filled here on the background
			// thread. overrideUrl reads them later, so its links only carry correct values once
			// this task has run.
			fmid = prefs.getString("FMID", null);
			String linkedStaffId = prefs.getString("linkedStaffId", null);
			SQLiteDatabase db = UserDatabase.getDatabase(activity);

			Cursor meeting = db.rawQuery("SELECT topic, location, date, duration, status, notes FROM meetings WHERE serverId = ?", new String[] { meetingId });
			// With no meeting row, the task returns null. onPostExecute then shows an error toast
			// and navigates back.
			if (!meeting.moveToFirst()) {
				meeting.close();
				return null;
			}
			topic = meeting.getString(0);
			String location = meeting.getString(1);
			String date = meeting.getString(2);
			int duration = meeting.getInt(3);
			boolean declined = getArguments().getBoolean("declined", false);
			// The "declined" argument overrides the stored status, both for the Status row and for
			// the buttons below.
			String status = declined ? "declined" : meeting.getString(4);
			String notes = meeting.getString(5);
			meeting.close();

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
			tpl.assign("DETAILTYPE", "meeting");

			try {
				sidebar = new TemplateSidebar(activity, tpl, "meeting", webView);
				sidebar.setUrlVariable("SERVERID", meetingId);
				sidebar.setUrlOverride("meeting_accept", RESPONSE_SCHEME + "://accept");
				sidebar.setUrlOverride("meeting_decline", RESPONSE_SCHEME + "://decline");
				sidebar.setUrlOverride("meeting_change", RESPONSE_SCHEME + "://change");
				// Accept is hidden once the meeting is accepted, and decline once it is declined.
				// All three buttons are hidden when the "declined" argument is set.
				sidebar.setVisible("meeting_accept", !declined && !"accepted".equals(status));
				sidebar.setVisible("meeting_decline", !declined && !"declined".equals(status));
				sidebar.setVisible("meeting_change", !declined);
				sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			// Attendees: the current user (FMID or linked staff id) is left out of the list.
			StringBuilder others = new StringBuilder();
			Cursor attendees = db.rawQuery("SELECT attendeeId, name, title, company, accepted, staff FROM meetingAttendees WHERE meetingServerId = ?", new String[] { meetingId });
			tpl.assign("LISTCLASS", "");
			boolean hasAttendees = false;
			while (attendees.moveToNext()) {
				String attendeeId = attendees.getString(0);
				// A null attendeeId never matches the user.
				boolean isMe = attendeeId != null && (attendeeId.equals(fmid) || attendeeId.equals(linkedStaffId));
				if (isMe) {
					// Uses OR, so once any of the user's rows has staff = 1 this stays true for
					// the fragment's life, including across reloads.
					isStaffMember = isStaffMember || attendees.getInt(5) == 1;
					continue;
				}
				String name = attendees.getString(1) != null ? attendees.getString(1) : "";
				if (others.length() > 0) others.append(", ");
				others.append(name);
				String details = joinNonEmpty(attendees.getString(2), attendees.getString(3));
				tpl.assign("ITEMURL", "attendee://" + TextUtils.htmlEncode(attendeeId));
				tpl.assign("LINEONE", "");
				tpl.assign("LABEL", TextUtils.htmlEncode(name));
				// Inner blocks must be parsed before their parent list_item. The second line is
				// only added when there is a title or company.
				tpl.parse("main.content.section.item.list.list_item.lineone.label");
				tpl.parse("main.content.section.item.list.list_item.lineone");
				if (details.length() > 0) {
					tpl.assign("LINETWO", TextUtils.htmlEncode(details));
					tpl.parse("main.content.section.item.list.list_item.linetwo");
				}
				tpl.parse("main.content.section.item.list.list_item");
				hasAttendees = true;
			}
			attendees.close();
			// Used both for the "With" row and as the "to" of a new comment.
			otherAttendees = others.toString();

			try {
				tpl.assign("TEXT", TextUtils.htmlEncode(topic != null ? topic : ""));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");

				addRow(tpl, "With", otherAttendees);
				Date start = parseDate(date);
				if (start != null) {
					SimpleDateFormat dateFormat = Utils.getDateFormat(activity);
					SimpleDateFormat timeFormat = Utils.getTimeFormat(activity);
					dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
					timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
					addRow(tpl, "Date", dateFormat.format(start));
					// The end time is start plus duration minutes, e.g. 10:00 with 45 gives "10:00
					// - 10:45". The long literal keeps the multiplication out of int range.
					addRow(tpl, "Time", timeFormat.format(start) + " - " + timeFormat.format(new Date(start.getTime() + duration * 60000L)));
				} else {
					// A date that cannot be parsed is shown as its raw text.
					addRow(tpl, "Date", date);
				}
				addRow(tpl, "Duration", SyncEngine.localizeString(activity, "%@ minutes", "%@ minutes", CAPTION_CONTEXT).replace("%@", Integer.toString(duration)));
				addRow(tpl, "Location", location);
				// The stored status is used as its own localization key.
				addRow(tpl, "Status", status != null ? SyncEngine.localizeString(activity, status, status, CAPTION_CONTEXT) : null);
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");

				// The literal text "null" counts as empty, as in addRow and joinNonEmpty.
				if (notes != null && notes.trim().length() > 0 && !"null".equals(notes)) {
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, notes, 2));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
				}
				tpl.parse("main.content.section");

				// The Attendees heading and list appear only when someone other than the user
				// attends.
				if (hasAttendees) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Attendees", "Attendees", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}

				int comments = 0;
				Cursor c = db.rawQuery("SELECT COUNT(*) FROM meetingComments WHERE meetingServerId = ?", new String[] { meetingId });
				if (c.moveToFirst()) comments = c.getInt(0);
				c.close();
				// The link text includes the comment count, e.g. "Comments (3)".
				addLink(tpl, RESPONSE_SCHEME + "://comments", SyncEngine.localizeString(activity, "Comments", "Comments", CAPTION_CONTEXT) + " (" + comments + ")");
				addLink(tpl, RESPONSE_SCHEME + "://addComment", SyncEngine.localizeString(activity, "Add Comment", "Add Comment", CAPTION_CONTEXT));
				tpl.parse("main.content.section");
				tpl.parse("main.content");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			// Runs even after an exception above, so a partly built page is still shown.
			return finishParsingTemplate(tpl);
		}

		@Override
		protected void onPostExecute(String html) {
			// The result is dropped if the fragment was detached while the task ran.
			if (!isAdded()) {
				return;
			}
			if (html == null) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred"), Toast.LENGTH_SHORT).show();
				messageCenterNav.back();
				return;
			}
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			if (sidebar != null) {
				sidebar.setTemplateLoaded(activity);
			}
		}
	}

	private void addRow(Template tpl, String name, String value) {
		if (value != null && value.trim().length() > 0 && !"null".equals(value)) {
			tpl.assign("NAME", SyncEngine.localizeString(activity, name, name, CAPTION_CONTEXT));
			tpl.assign("VALUE", TextUtils.htmlEncode(value));
			tpl.parse("main.content.section.item.table.table_row");
		}
	}

	private void addLink(Template tpl, String url, String text) {
		tpl.assign("BTNURL", url);
		tpl.assign("BTNTEXT", TextUtils.htmlEncode(text));
		tpl.assign("BTNCLASS", "");
		tpl.parse("main.content.section.item.link");
		tpl.parse("main.content.section.item");
	}

	/**
	 * Joins title and company, skipping empty parts. ("Manager", "Acme") gives "Manager, Acme",
	 * ("Manager", null) gives "Manager", and two empty parts give "".
	 */
	private static String joinNonEmpty(String a, String b) {
		boolean hasA = a != null && a.trim().length() > 0 && !"null".equals(a);
		boolean hasB = b != null && b.trim().length() > 0 && !"null".equals(b);
		return hasA && hasB ? a + ", " + b : hasA ? a : hasB ? b : "";
	}

	/**
	 * Synced meeting dates are stored as Date.toString() text, the form MeetingProposeChangesFragment
	 * also reads back.
	 */
	@SuppressWarnings("deprecation")
	private static Date parseDate(String date) {
		try {
			// Date(String) throws IllegalArgumentException on text it cannot parse. null then
			// makes the caller show the raw text.
			return date != null ? new Date(date) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (!RESPONSE_SCHEME.equals(uri.getScheme())) {
			return false;
		}
		String host = uri.getHost();
		if ("accept".equals(host)) {
			respond(true);
		} else if ("decline".equals(host)) {
			respond(false);
		} else if ("change".equals(host)) {
			Bundle args = new Bundle();
			args.putString("meetingid", meetingId);
			args.putBoolean("isStaffMember", isStaffMember);
			MeetingProposeChangesFragment f = new MeetingProposeChangesFragment();
			f.setArguments(args);
			messageCenterNav.openInMenu(f);
		} else if ("comments".equals(host)) {
			Intent intent = new Intent(activity, MeetingComments.class);
			intent.putExtra("meetingid", meetingId);
			startActivity(intent);
		} else if ("addComment".equals(host)) {
			Bundle args = new Bundle();
			args.putString("meetingid", meetingId);
			// The comment is attributed to the FMID, not the linked staff id.
			args.putString("attendeeid", fmid);
			args.putString("to", otherAttendees);
			args.putString("subject", topic);
			MeetingNewCommentFragment f = new MeetingNewCommentFragment();
			f.setArguments(args);
			messageCenterNav.openInMenu(f);
		}
		// Every meetingresponse URL is consumed, including unknown hosts.
		return true;
	}

	/**
	 * Stores the answer as the meeting's response row (response 1 accepts, 0 declines; synced 0
	 * queues it for the next upload), marks the user's attendee row and the meeting status, and
	 * redraws the screen.
	 */
	private void respond(final boolean accept) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SQLiteDatabase db = UserDatabase.getDatabase(activity);
				ContentValues values = new ContentValues();
				values.put("meetingId", meetingId);
				values.put("response", accept ? 1 : 0);
				values.put("synced", 0);
				// Keeps a single response row per meeting. A later answer replaces the earlier
				// one, and synced goes back to 0 so it is uploaded again.
				if (UserDatabase.queryHasResults(activity, "SELECT rowid FROM meetingResponses WHERE meetingId = ?", new String[] { meetingId })) {
					db.update("meetingResponses", values, "meetingId = ?", new String[] { meetingId });
				} else {
					db.insert("meetingResponses", null, values);
				}
				// Only the attendee row matching the FMID is marked. A row matched only through
				// linkedStaffId is not updated.
				db.execSQL("UPDATE meetingAttendees SET accepted = ? WHERE meetingServerId = ? AND attendeeId = ?",
						new String[] { accept ? "1" : "0", meetingId, fmid });
				db.execSQL("UPDATE meetings SET status = ? WHERE serverId = ?", new String[] { accept ? "accepted" : "declined", meetingId });
				UserDatabase.logAction(activity, accept ? "Meeting Accepted" : "Meeting Declined", meetingId);
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				// Runs even if the fragment has gone, so the change is still reported.
				SyncEngine.userInfoUpdated(activity);
				if (isAdded()) {
					Toast.makeText(activity, SyncEngine.localizeString(activity, accept ? "Meeting accepted" : "Meeting declined",
							accept ? "Meeting accepted" : "Meeting declined", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
					// Rebuilds the page so the status row and button visibility follow the new
					// answer.
					init();
				}
			}
		}.execute();
	}
}
