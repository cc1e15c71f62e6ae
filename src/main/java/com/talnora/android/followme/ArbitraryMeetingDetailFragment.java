/*
 * Loads one meeting on a worker thread, renders it into the template as HTML and shows it in the
 * web view, with sidebar buttons for accept, decline, change and notes. Accept and decline point
 * at this fragment's own URL scheme, so overrideUrl intercepts them and respond saves the answer,
 * queues it and starts a sync. The MEETING_UPDATED broadcast that follows, or a finished sync,
 * reaches updateReceiver, which reloads the page with the new status and buttons. The meeting,
 * currentUser and sidebar fields are written by the loading task in the background and read on the
 * UI thread afterwards.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.ConversationMessage;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * An attendee-to-attendee meeting (MeetingObject) with its participants and conversation. The
 * current user can accept or decline it and open it in ArbitraryMeetingEditFragment. Arguments:
 * "id" (row id) or "meetingId" (server or client id).
 */
public class ArbitraryMeetingDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {

	public static final String TAG = "ArbitraryMeetingDetailFragment";
	public static final String CAPTION_CONTEXT = "Meetings";
	/**
	 * Used both for the sidebar's accept and decline URLs and to recognise those URLs in
	 * overrideUrl; the two must stay equal.
	 */
	private static final String DETAIL_SCHEME = "armeeting";

	/**
	 * Both stay null until InitializeMeetingTask has run; currentUser also stays null when the
	 * user is not a participant, which hides accept and decline and makes respond do nothing.
	 */
	MeetingObject meeting;
	MeetingParticipant currentUser;
	MessageCenterNav messageCenterNav;
	TemplateSidebar sidebar;

	/**
	 * Reloads the whole page on a meeting update or a finished client sync; the guard skips
	 * fragments that are detached or being removed.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded() && !isRemoving()) {
				init();
			}
		}
	};

	public ArbitraryMeetingDetailFragment() {
		fragmentTag = TAG;
		useActionBar = false;
	}

	/**
	 * "id" is passed on as the row id; otherwise "meetingId" as the meeting's server or client id.
	 */
	public static Fragment handleMeetingAction(HashMap<String, String> parameters) {
		// When both keys are present, "id" wins; a non-numeric "id" makes Long.parseLong throw
		// NumberFormatException here, before any fragment is created.
		Bundle args = new Bundle();
		if (parameters.containsKey("id")) {
			args.putLong("id", Long.parseLong(parameters.get("id")));
		} else if (parameters.containsKey("meetingId")) {
			args.putString("meetingId", parameters.get("meetingId"));
		}
		Fragment fragment = new ArbitraryMeetingDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The receiver is registered before the first load, so an update that arrives during
		// loading starts another load. messageCenterNav is set up first because a failed load
		// calls its back().
		setTimedAction("Meeting Detail Screen");
		setURLListener(this);
		messageCenterNav = new MessageCenterNav(this, parentView.findViewById(R.id.message_center_navbar),
				SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT), false);
		IntentFilter filter = new IntentFilter(MeetingManager.MEETING_UPDATED);
		filter.addAction(ClientSyncManager.SYNC_COMPLETE);
		LocalBroadcastManager.getInstance(activity).registerReceiver(updateReceiver, filter);
		init();
	}

	@Override
	public void onDestroy() {
		// The receiver was registered against activity, so it can only be unregistered while
		// activity is still set.
		if (activity != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateReceiver);
		}
		super.onDestroy();
	}

	private void init() {
		// Each call starts a new task. Overlapping loads are possible, and the page shows
		// whichever finishes last.
		new InitializeMeetingTask().execute();
	}

	private boolean isCurrentUser(String participantId) {
		// A participant id counts as the current user when it matches either of the two ids that
		// SyncEngine keeps for this user.
		return participantId != null
				&& (participantId.equals(SyncEngine.getMdsId(activity)) || participantId.equals(SyncEngine.getFmid(activity)));
	}

	private class InitializeMeetingTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			Bundle args = getArguments();
			if (args.containsKey("id")) {
				meeting = MeetingManager.getMeetingObject(activity, Long.valueOf(args.getLong("id")));
			} else {
				meeting = MeetingManager.getMeetingObject(activity, args.getString("meetingId"));
			}
			// A null result makes onPostExecute show an error toast and navigate back.
			if (meeting == null) {
				return null;
			}
			setTimedId(meeting.getMeetingId());
			currentUser = null;
			// The loop does not break, so if several participants match, the last one becomes
			// currentUser.
			for (MeetingParticipant participant : meeting.participants) {
				if (isCurrentUser(participant.participantObjectId)) {
					currentUser = participant;
				}
			}

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
			tpl.assign("DETAILTYPE", "meeting");

			// The sidebar is built in its own try block, so a sidebar failure is only reported and
			// the meeting content below still renders.
			try {
				boolean declined = "declined".equals(meeting.status);
				sidebar = new TemplateSidebar(activity, tpl, "meeting", webView);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				sidebar.setUrlVariable("SERVERID", Uri.encode(meeting.getMeetingId()));
				// {URLSCHEME} and {SERVERID} are filled from setUrlVariable; a meeting id
				// containing a space, for example, reaches the URL percent-encoded as %20.
				sidebar.setUrlOverride("meeting_accept", DETAIL_SCHEME + "://accept");
				sidebar.setUrlOverride("meeting_decline", DETAIL_SCHEME + "://decline");
				sidebar.setUrlOverride("meeting_change", "{URLSCHEME}://arMeetingEdit?meetingId={SERVERID}");
				sidebar.setUrlOverride("edit_notes", "{URLSCHEME}://notes?type=" + NotesFragment.Type.ARMEETING + "&linkedId={SERVERID}");
				// A participant whose status is "accepted" sees only decline, one whose status is
				// "declined" sees only accept, and any other status shows both. Change is hidden
				// once the meeting itself is declined.
				sidebar.setVisible("meeting_accept", currentUser != null && !"accepted".equals(currentUser.status));
				sidebar.setVisible("meeting_decline", currentUser != null && !"declined".equals(currentUser.status));
				sidebar.setVisible("meeting_change", !declined);
				sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			try {
				// Each block is parsed from its innermost dotted name outward, so every item and
				// section takes in the parts parsed into it before.
				tpl.assign("TEXT", TextUtils.htmlEncode(meeting.subject != null ? meeting.subject : ""));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");

				SimpleDateFormat dateFormat = Utils.getDateFormat(activity);
				SimpleDateFormat timeFormat = Utils.getTimeFormat(activity);
				dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
				timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
				addRow(tpl, "Date", dateFormat.format(meeting.start));
				// The duration is printed with no decimals into the localised "for %@ minutes"; a
				// duration of 30.0 gives "for 30 minutes" after the start time.
				addRow(tpl, "Time", timeFormat.format(meeting.start) + " "
						+ SyncEngine.localizeString(activity, "for %@ minutes").replace("%@", String.format("%.0f", meeting.duration)));
				addRow(tpl, "Location", meeting.location);
				addRow(tpl, "Status", SyncEngine.localizeString(activity, meeting.status, meeting.status, CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				if (meeting.description != null && meeting.description.trim().length() > 0) {
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, meeting.description, 2));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
				}
				tpl.parse("main.content.section");

				// Participants with their answer to the invitation
				HashMap<String, String> names = new HashMap<String, String>();
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Participants", "Participants", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				tpl.parse("main.content.section.item");
				tpl.assign("LISTCLASS", "noninteractive");
				for (MeetingParticipant participant : meeting.participants) {
					AttendeeData data = participant.attendeeData;
					String name = data != null && data.name != null ? data.name : participant.participantObjectId;
					names.put(participant.participantObjectId, name);
					tpl.assign("ITEMURL", "#");
					if (data != null && data.image != null && data.image.length() > 0) {
						tpl.assign("THUMBURL", data.image);
						tpl.parse("main.content.section.item.list.list_item.thumbnail");
					}
					tpl.assign("LINEONE", "");
					tpl.assign("LABEL", TextUtils.htmlEncode(name != null ? name : ""));
					tpl.parse("main.content.section.item.list.list_item.lineone.label");
					tpl.parse("main.content.section.item.list.list_item.lineone");
					String status = participant.status != null ? SyncEngine.localizeString(activity, participant.status, participant.status, CAPTION_CONTEXT) : "";
					// With a company the second line reads "company - status"; without one it is
					// just the localised status, or empty when there is no status.
					String company = data != null && data.company != null ? data.company + " - " : "";
					tpl.assign("LINETWO", TextUtils.htmlEncode(company + status));
					tpl.parse("main.content.section.item.list.list_item.linetwo");
					tpl.parse("main.content.section.item.list.list_item");
				}
				tpl.parse("main.content.section.item.list");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");

				// Conversation of the meeting; deleted and unapproved messages are not shown
				boolean hasMessages = false;
				SimpleDateFormat messageFormat = Utils.getDateTimeFormat(activity);
				messageFormat.setTimeZone(FMDatabase.getTimeZone(activity));
				tpl.assign("LISTCLASS", "noninteractive");
				for (ConversationMessage message : MeetingManager.getMeetingMessages(activity, meeting)) {
					if (message.deleted || !message.approved || message.message == null) {
						continue;
					}
					// An author who is not a participant gets no name, and the label is only the
					// send time, without the " - " separator.
					String author = names.containsKey(message.authorId) ? names.get(message.authorId) : "";
					tpl.assign("ITEMURL", "#");
					tpl.assign("LINEONE", "");
					tpl.assign("LABEL", TextUtils.htmlEncode(author + (author.length() > 0 ? " - " : "") + messageFormat.format(message.sentOn)));
					tpl.parse("main.content.section.item.list.list_item.lineone.label");
					tpl.parse("main.content.section.item.list.list_item.lineone");
					tpl.assign("LINETWO", TextUtils.htmlEncode(message.message));
					tpl.parse("main.content.section.item.list.list_item.linetwo");
					tpl.parse("main.content.section.item.list.list_item");
					hasMessages = true;
				}
				if (hasMessages) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Messages", "Messages", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
				tpl.parse("main.content");
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			// Runs even after an exception in the content block, so the page is rendered with
			// whatever was parsed up to that point.
			return finishParsingTemplate(tpl);
		}

		@Override
		protected void onPostExecute(String html) {
			// The fragment may have been detached while the load ran; activity-bound work is
			// skipped then.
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
				// The sidebar is told the template is loaded only after the HTML has been handed
				// to the web view.
				sidebar.setTemplateLoaded(activity);
			}
		}
	}

	/**
	 * Blank or null values leave out the whole row; a meeting with no location, for example, shows
	 * no Location row. The row name is localised and the value HTML-encoded.
	 */
	private void addRow(Template tpl, String name, String value) {
		if (value != null && value.trim().length() > 0) {
			tpl.assign("NAME", SyncEngine.localizeString(activity, name, name, CAPTION_CONTEXT));
			tpl.assign("VALUE", TextUtils.htmlEncode(value));
			tpl.parse("main.content.section.item.table.table_row");
		}
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		// Every URL with this scheme is consumed, even one with an unknown host, so the web view
		// never tries to load it; other URLs return false for the caller to handle.
		Uri uri = Uri.parse(url);
		if (DETAIL_SCHEME.equals(uri.getScheme())) {
			if ("accept".equals(uri.getHost())) {
				respond("accept", "accepted");
			} else if ("decline".equals(uri.getHost())) {
				respond("decline", "declined");
			}
			return true;
		}
		return false;
	}

	/**
	 * Stores the user's answer on the meeting, queues it as a meeting request with the given
	 * action ("accept" or "decline") and starts a client sync, as ArbitraryMeetingEditFragment
	 * does for its changes.
	 */
	private void respond(final String action, final String status) {
		if (meeting == null || currentUser == null) {
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The request is sent with the action, while the current participant's new
					// status is what saveMeetingObject stores; the stored action is cleared.
					MeetingObject updated = new MeetingObject(meeting);
					updated.action = action;
					currentUser.status = status;
					currentUser.action = null;
					// The meeting is saved first, then the request is queued, then the sync is
					// started, so the sync finds the queued request.
					MeetingManager.saveMeetingObject(activity, updated);
					MeetingManager.createMeetingRequest(activity, updated);
					ClientSyncManager.sync(activity);
					UserDatabase.logAction(activity, "accept".equals(action) ? "Meeting Accepted" : "Meeting Declined", updated.getMeetingId());
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				if (!isAdded()) {
					return;
				}
				if (saved) {
					// This broadcast reaches updateReceiver, which reloads the page so the new
					// status and buttons appear.
					MeetingManager.broadcastMeetingUpdated(activity);
				} else {
					Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred"), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
