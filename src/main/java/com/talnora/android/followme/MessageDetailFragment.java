/*
 * Shows one message from the local userMessages table. A background task loads the row chosen by
 * the serverId or id argument and marks it read. It turns the sender into a friend link, a plain
 * attendee name or an exhibitor link, then fills the message template and its sidebar, and the
 * resulting HTML is loaded into the web view. The sidebar's reply and delete entries are rewritten
 * to app-scheme URLs, which overrideUrl catches and routes to messageReply and messageDelete.
 * Those handlers read fields that the task fills, so the fields hold values only after the task
 * has run.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {

	public static final String TAG = "MessageDetailFragment";
	public static final String CAPTION_CONTEXT = "Message";

	/**
	 * Filled from the loaded row. When an attendee id is present, it also becomes friendServerId
	 * and is chosen over the exhibitor id as the reply recipient.
	 */
	String fromAttendeeId;
	String fromExhibitorId;
	String messageSubject;
	String messageBody;
	/**
	 * Used to mark the message read and, after confirmation, deleted.
	 */
	String messageServerId;
	String friendServerId;
	MessageCenterNav messageCenterNav;
	/**
	 * Stays null when the host activity does not implement the listener; the failed cast is only
	 * logged.
	 */
	ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;

  private TemplateSidebar sidebar;
	
	/**
	 * Registers under TAG and turns off the shared action bar; this screen builds its own bar
	 * through MessageCenterNav in onPreExecute.
	 */
	public MessageDetailFragment() {
		fragmentTag = TAG;
		useActionBar = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Message View");
		setURLListener(this);
		// The URL listener is set before the task starts, so links in the page it loads reach
		// overrideUrl.
		init();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener) activity;
		} catch (ClassCastException e) {
			Log.d("debug", "Exception: " + activity.toString() + " does not implement ScreenRendererFragment.RefreshDashboardListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, parent, savedInstanceState, R.layout.message_center_detail);
	}

	@Override
	public void onLoadFinished(WebView view, String url) {
		helpManager.trigger("ch_tmpl_message");
	}
	
	private class InitializeMessageDetailTask extends AsyncTask<Void, Void, String> {
		long messageDate;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the bar's views are bound before the worker starts. The
			// bar title is the localized word for Message, and the back chevron is enabled.
			messageCenterNav = new MessageCenterNav(MessageDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Message"), false);
			if (messageCenterNav != null) {
				MessageCenterFragment.openMessagesTab(activity);
			}
		}

		@Override
		protected String doInBackground(Void... v) {
			Bundle args = getArguments();
			Cursor c = null;
			// serverId wins when both arguments are present; the numeric id is matched against
			// SQLite's rowid as a string bind argument. Columns by index: 0 sending attendee, 1
			// date, 2 sending exhibitor, 3 body, 4 subject, 5 rowid, 6 serverId.
			if (args.containsKey("serverId")) {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE serverId = ?", new String[] { args.getString("serverId") });
			} else if (args.containsKey("id")) {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE rowid = ?", new String[] { Long.toString(args.getLong("id")) });
			}
			// A message missing from the local table ends the task with no page.
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			messageServerId = c.getString(6);
			setTimedId(messageServerId);
			// The message is marked read as soon as it is opened, before any rendering, and
			// notification counts are refreshed from the worker thread.
			markMessageRead(activity, messageServerId);
			ScreenRendererActivity.updateNotifications(activity);
			// A blank or whitespace-only subject leaves messageSubject null, which the template
			// later renders as an empty title.
			if(!c.isNull(4) && c.getString(4).trim().trim().length() > 0) { //message subject
				messageSubject = c.getString(4);
			}
			messageDate = c.getLong(1);
			// The body is converted to HTML here, so it is put into the template later without
			// further encoding.
			if(!c.isNull(3) && c.getString(3).trim().length() > 0) { //message body
				messageBody = Utils.convertPlainTextToHtml(activity, c.getString(3), 6);
			}
			String from = "";
			if(!c.isNull(0)) { //message author is attendee
				friendServerId = fromAttendeeId = c.getString(0);
				Cursor result = null;
				try {
					result = UserDatabase.getDatabase(activity).query("friends", new String[] { "firstName", "lastName", "rowId" }, "serverId = ?", new String[] { friendServerId }, null, null, null);
					if(result.moveToFirst()) {
            // Null or empty name parts become empty strings on either side of one space; for
            // example, first name Sam with no last name gives "Sam ".
            String name = (!result.isNull(0) && result.getString(0).length() > 0 ? result.getString(0) : "") + " " + (!result.isNull(1) && result.getString(1).length() > 0 ? result.getString(1) : "");
						from = "<a href=\"friend://" + TextUtils.htmlEncode(fromAttendeeId) + "\">" + TextUtils.htmlEncode(name) + "</a>";
					} else { //message could be from attendee that's not a friend
						// A sender missing from the friends table gets a plain, unlinked name from
						// the people table. If neither table has the id, from stays empty and the
						// From row is left out.
						QueryResults attendee = FMDatabase.getDatabase(activity).query("people", new String[] { "name", "rowId" }, "attendee_id = ?", new String[] { friendServerId }, null, null, null);
						if(attendee.moveToFirst()) {
							from = (!attendee.isNull(0) && attendee.getString(0).length() > 0 ? TextUtils.htmlEncode(attendee.getString(0)) : "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (result != null) {
						result.close();
					}
				}
			} else if(!c.isNull(2)) { //message author is exhibitor
				fromExhibitorId = c.getString(2);
				try {
					QueryResults result = FMDatabase.getDatabase(activity).query("exhibitors", new String[] { "name" }, "serverId = ?", new String[] { fromExhibitorId }, null, null, null);
          // The exhibitor name gets a trailing space and is linked under the app's own URL scheme,
          // with the exhibitor id as host.
          String name = (!result.isNull(0) ? result.getString(0) : "") + " ";
					from = "<a href=\"" + SyncEngine.urlscheme(activity) + "://" + TextUtils.htmlEncode(fromExhibitorId) + "\">" + TextUtils.htmlEncode(name) + "</a>";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			c.close();

			Template t = FMTemplateTheme.getTemplate(activity, "message");
			t.assign("DETAILTYPE", "message");

      try {
        // Sidebar errors are printed and reported to Rollbar but not rethrown, so the main page is
        // still built.
        sidebar = new com.talnora.android.followme.Template.TemplateSidebar(activity, t, "message", webView);
        sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
        sidebar.setUrlOverride("message_reply", "{URLSCHEME}://messageReply");
        sidebar.setUrlOverride("message_delete", "{URLSCHEME}://messageDelete");

        // The meeting request link shows only when the sender is an attendee, the profile is
        // complete and the feature is on; otherwise the sidebar entry is hidden.
        if (fromAttendeeId != null && MyProfileFragment.profileFilledOut(activity) && SyncEngine.isFeatureEnabled(activity, "arbitraryMeetings", true)) {
          sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + fromAttendeeId);
        } else {
          sidebar.setVisible("request_arbitrary_meeting", false);
        }
        sidebar.parse(CAPTION_CONTEXT);
      } catch (Exception e) {
        e.printStackTrace();
        Rollbar.reportException(e);
      }

			try {
				// Each dotted path is parsed from the innermost block outward: title into item,
				// rows into table, table into item, and item into section. NAME and VALUE are
				// assigned again before each table_row parse.
				t.assign("TEXT", messageSubject != null ? TextUtils.htmlEncode(messageSubject) : "");
				t.parse("main.content.section.item.title");
				t.parse("main.content.section.item");

				if(from.length() > 0) {
					t.assign("NAME", SyncEngine.localizeString(activity, "From"));
					t.assign("VALUE", from);
					t.parse("main.content.section.item.table.table_row");
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d h:mm a");
				dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
				t.assign("NAME", SyncEngine.localizeString(activity, "Date"));
				// The stored date is in seconds and Date expects milliseconds, so 90 becomes
				// 90000. It is formatted as weekday, month, day and 12-hour time in the time zone
				// from FMDatabase.
				t.assign("VALUE", dateFormat.format(new Date(1000L * messageDate)));
				t.parse("main.content.section.item.table.table_row");

				t.parse("main.content.section.item.table");
				t.parse("main.content.section.item");

				// The first section is styled as a header; the body section below resets this
				// class to empty.
				t.assign("SECTIONHEADERCLASS", "header");
				t.parse("main.content.section");
			} catch (Exception e) {
				e.printStackTrace();
        Rollbar.reportException(e);
			}

			// Each block has its own try, so an error while building the header section does not
			// drop the body section, or the other way round.
			try {
				t.assign("SECTIONHEADERCLASS", "");
				t.assign("TEXT", messageBody != null ? messageBody : "");
				t.parse("main.content.section.item.paragraph");
				t.parse("main.content.section.item");
				t.parse("main.content.section");
			} catch (Exception e) {
				e.printStackTrace();
        Rollbar.reportException(e);
			}

			try {
				t.parse("main.content");
			} catch(Exception e) {
				e.printStackTrace();
        Rollbar.reportException(e);
			}

			return finishParsingTemplate(t);
		}

		@Override
		public void onPostExecute(String html) {
			// Null means no row was found: only the progress dialog is dismissed, and nothing is
			// loaded.
			if (html == null) {
				dismissProgressDialog();
				return;
			}
			// The JavaScript bridge is registered as Android before the page loads, so scripts can
			// reach it from the start.
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      sidebar.setTemplateLoaded(activity);
			rebuildActionBarMenuItems();
			dismissProgressDialog();
		}
	}
	
	private void init() {
		new InitializeMessageDetailTask().execute();
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();

		if (uri.getScheme().equals("friend")) {
			Fragment f = new FriendDetailFragment();
			Bundle args = new Bundle();
			args.putString("serverid", friendServerId);
			f.setArguments(args);
			if(activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).openInMenu(f);
			}
			return true;
		} else if (uri.getScheme().equals("friend")) {
			PersonDetailFragment f = new PersonDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", Long.valueOf(uri.getHost()));
			f.setArguments(args);
			addFragment(f);
			return true;
		} else if("messageReply".equals(host)) {
			messageReply();
			return true;
		} else if("messageDelete".equals(host)) {
			messageDelete();
			return true;
		}
		else return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Sets the read flag, then tells SyncEngine that user data changed.
	 */
	public static void markMessageRead(Context ctx, String serverId) {
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] { serverId });
		SyncEngine.userInfoUpdated(ctx);
	}

  /**
   * Deleting only sets a flag on the row and does not remove it. The action is also logged as
   * messageDeleted before SyncEngine is told.
   */
  public static void markMessageDeleted(Context ctx, String serverId) {
    UserDatabase.getDatabase(ctx).execSQL("UPDATE userMessages SET deleted = 1 WHERE serverId = ?", new String[] { serverId });
    UserDatabase.logAction(ctx, "messageDeleted", serverId);
    SyncEngine.userInfoUpdated(ctx);
  }
	
	/**
	 * Adds the localized "Re: " prefix only when it is missing, so Agenda becomes Re: Agenda while
	 * Re: Agenda stays the same. The recipient is the attendee id, or else the exhibitor id, and
	 * the send screen opens only when the activity is a FragmentLauncher.
	 */
	public void messageReply() {
		String originalSubject = messageSubject != null ? messageSubject : "";
		String subject = "";
		if(!originalSubject.startsWith(SyncEngine.localizeString(activity, "Re") + ": ")) {
			subject = SyncEngine.localizeString(activity, "Re") + ": ";
		}
		subject += originalSubject;
		
		Fragment f = new SendMessageFragment();
		Bundle args = new Bundle();
		args.putString("id", fromAttendeeId != null ? fromAttendeeId : fromExhibitorId);
		args.putString("subject", subject);
		f.setArguments(args);
		if(activity != null && activity instanceof FragmentLauncher) {
			messageCenterNav.openInMenu(f);
		}
	}
	
	/**
	 * Asks for confirmation first. Yes flags the message deleted, refreshes notifications and
	 * steps back through the nav bar, which still checks its callback; No or cancelling changes
	 * nothing.
	 */
	public void messageDelete() {
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Warning"));
		builder.setMessage(SyncEngine.localizeString(activity, "Do you wish to delete this message?"));
		
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
        markMessageDeleted(activity, messageServerId);
        ScreenRendererActivity.updateNotifications(activity);
        messageCenterNav.back();
			}
		});		
		builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setCancelable(true);
		builder.show();
	}
}
