/*
 * Shows one meeting attendee's details as HTML built from a template, and lets the user save the
 * attendee as a phone contact. Once the activity exists, the fragment registers itself as URL
 * listener and runs a task. The task builds the nav bar on the UI thread, fills the template from
 * the attendee's database row in the background, then loads the HTML into the web view or shows an
 * error. The name, phone and email the task stores are what overrideUrl uses for "addToContacts".
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;

import java.io.IOException;
import java.io.InputStreamReader;

public class MeetingAttendeeDetailFragment extends HTMLViewFragment implements HTMLViewFragment.URLListener {
	
	public static final String TAG = "MeetingAttendeeDetailFragment";
	
	MessageCenterNav messageCenterNav;
	
	/**
	 * Set by the task's background step; they stay null before it finishes or when the row lacks
	 * them.
	 */
	String attendeeId;
	String name;
	String phoneNumber;
	String email;
	
	public MeetingAttendeeDetailFragment() {
		super();
		fragmentTag = TAG;
		useActionBar = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setURLListener(this);
		init();
	}

	private void init() {
		new InitializeMeetingAttendeeDetailTask().execute();
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		boolean handled = false;
		if (url.contains("addToContacts")) {
			ContactInfo cinfo = new ContactInfo();
			cinfo.setDisplayName(name);
			cinfo.setEmailAddress(email);
			cinfo.setPhoneNumber(phoneNumber);
			addToContacts(cinfo);
			handled = true;
		}
		return handled;
	}
	
	public void addToContacts(ContactInfo cinfo) {
		ContactAbstractor contacts = ContactAbstractor.getInstance();
		contacts.saveContact(activity, cinfo);
		Toast.makeText(activity, 
				SyncEngine.localizeString(activity, "Saved to contacts!"), Toast.LENGTH_SHORT).show();
	}

	private class InitializeMeetingAttendeeDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread after onCreateView, which parentView needs.
			messageCenterNav = new MessageCenterNav(MeetingAttendeeDetailFragment.this, 
					parentView.findViewById(R.id.message_center_navbar),
					SyncEngine.localizeString(activity, "Attendee"),
					false);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The fragment's arguments must carry "attendeeId".
			attendeeId = getArguments().getString("attendeeId");

			Template tpl = null;
			try {
				// If the template cannot be read the task returns null, which leads to the error
				// toast and leaving the screen.
				tpl = new Template(new InputStreamReader(activity.getResources().openRawResource(R.raw.attendee_html)));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			SQLiteDatabase db = UserDatabase.getDatabase(activity);
			Cursor attendeeCursor = db.rawQuery("SELECT name, title, company, phone, email, pictureUrl FROM " +
					"meetingAttendees WHERE attendeeId = ?", new String[] {attendeeId});
			
			if (attendeeCursor.moveToFirst()) {
				name = attendeeCursor.getString(0);
				// Database values are HTML-encoded before insertion; URLSCHEME is inserted as is.
				tpl.assign("NAME", TextUtils.htmlEncode(name != null ? name : ""));
				tpl.assign("URLSCHEME", SyncEngine.urlscheme(activity));
				
				// Each optional block is parsed only when its column has text. Title is not
				// trimmed; photo is rejected if it contains "null" anywhere, phone only if it
				// equals "null".
				if (attendeeCursor.getString(1) != null && attendeeCursor.getString(1).length() > 0) {
					tpl.assign("TITLE", TextUtils.htmlEncode(attendeeCursor.getString(1)));
					tpl.parse("main.title");
				}

				if (attendeeCursor.getString(5) != null && 
						attendeeCursor.getString(5).trim().length() > 0 &&
						!attendeeCursor.getString(5).contains("null")) {
					tpl.assign("PHOTO", "<img src=\"" + TextUtils.htmlEncode(attendeeCursor.getString(5)) + "\">");
					tpl.parse("main.photo");
				}

				if (attendeeCursor.getString(2) != null && attendeeCursor.getString(2).trim().length() > 0) {
					tpl.assign("COMPANY", TextUtils.htmlEncode(attendeeCursor.getString(2)));
					tpl.parse("main.company");
				}

				if (attendeeCursor.getString(3) != null && 
						attendeeCursor.getString(3).trim().length() > 0 &&
						!"null".equals(attendeeCursor.getString(3))) {
					// Stored for addToContacts only when the phone is shown.
					phoneNumber = attendeeCursor.getString(3);
					tpl.assign("PHONE", TextUtils.htmlEncode(phoneNumber));
					tpl.parse("main.phone");
				}

				if (attendeeCursor.getString(4) != null && attendeeCursor.getString(4).trim().length() > 0) {
					email = attendeeCursor.getString(4);
					tpl.assign("EMAIL", TextUtils.htmlEncode(email));
					tpl.parse("main.email");
				}
				
				tpl.assign("ADDCONTACT", SyncEngine.localizeString(activity, "Add to Contacts"));
				
				// Parsing "main" last pulls in the sub-blocks parsed above.
				tpl.parse("main");
				
				attendeeCursor.close();
				
				return tpl.out();
			} else {
				// No matching row returns null.
				attendeeCursor.close();
			}
			return null;
		}

		@Override
		public void onPostExecute(String html) {
			if (html != null) {
				// The asset base URL lets relative references in the template resolve against app
				// assets.
				webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
			} else {
            	Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred"), Toast.LENGTH_SHORT).show();
            	popLastFragment();
            }
		}
	}
	
}
