/*
 * Compose screen for one comment on a meeting: it shows To and Subject from the fragment arguments
 * and, when the send icon is tapped, stores the comment locally as unsynced.
 * InitializeMeetingCommentTask builds the MessageCenterNav and its send item in onPreExecute, so
 * messageCenterNav exists before any tap. SendMessageTask writes the comment and makes sure the
 * meeting's meetingResponses row is unsynced. It then calls userInfoUpdated and goes back on the
 * main thread.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MeetingNewCommentFragment extends TimedFragment {

    public static final String TAG = "MeetingNewCommentFragment";

    Bundle extras;
	MessageCenterNav messageCenterNav;

	public MeetingNewCommentFragment() {
		fragmentTag = TAG;
		// The screen uses its own MessageCenterNav bar in place of the action bar.
		useActionBar = false;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		useActionBar = false;
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.meeting_new_comment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("New Meeting Comment");
		setHasOptionsMenu(true);

		// The arguments supply "attendeeid", "meetingid", "to" and "subject".
		extras = getArguments();

		parentView.setBackgroundColor(Color.WHITE);

		init();
	}

	private void init() {
		new InitializeMeetingCommentTask().execute();
	}

	protected void addNavbarItems() {
        ImageView send = new ImageView(activity);
        send.setClickable(true);
        send.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.messages));

        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SendMessageTask().execute();
            }
        });

        messageCenterNav.addMenuItem(send);
	}

    private class SendMessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            EditText etBody = (EditText)findViewById(R.id.etBody);

            // An empty body writes nothing, but onPostExecute still notifies and navigates back.
            if (etBody.getText().length() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("attendeeId", extras.getString("attendeeid"));
                cv.put("text", etBody.getText().toString());
                cv.put("meetingServerId", extras.getString("meetingid"));
                cv.put("synced", 0);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZZ");
                // The date is formatted in GMT, so the stored string does not depend on the
                // device's time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateString = sdf.format(new Date());
                cv.put("date", dateString);

                UserDatabase.getDatabase(activity).insert("meetingComments", null, cv);

                // There are three cases. A row with synced 1 is set to 0, a row already at 0 is
                // left alone, and a missing row is inserted with synced 0.
                Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT synced FROM meetingResponses WHERE meetingId = ?", new String[] { extras.getString("meetingid") });

                if (c.moveToFirst()) {
                    if (c.getInt(0) == 1) {
                        UserDatabase.getDatabase(activity).execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String[] { extras.getString("meetingid") });
                    }
                } else {
                    ContentValues v = new ContentValues();
                    v.put("meetingId", extras.getString("meetingid"));
                    v.put("synced", 0);

                    UserDatabase.getDatabase(activity).insert("meetingResponses", null, v);
                }
                c.close();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Runs on the main thread after the database writes have finished.
            SyncEngine.userInfoUpdated(activity);
            messageCenterNav.back();
        }
    }

	private class InitializeMeetingCommentTask extends
			AsyncTask<Void, Void, Void> {

        String toText;
        String subjectText;

        @Override
        protected void onPreExecute() {
            // Built in onPreExecute on the main thread, so the nav bar and send item are in place
            // before the background step.
            messageCenterNav = new MessageCenterNav(MeetingNewCommentFragment.this,
                    parentView.findViewById(R.id.message_center_navbar),
                    SyncEngine.localizeString(activity, "Compose"), false);
            addNavbarItems();
        }

		@Override
		protected Void doInBackground(Void... params) {
            // The labels are localized in the background and then applied to views in
            // onPostExecute.
            toText = SyncEngine.localizeString(activity, "To");
            subjectText = SyncEngine.localizeString(activity, "Subject");
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			TextView tvTo = (TextView) findViewById(R.id.tvTo);
			// Produces text such as "To: " plus the recipient. A missing "to" argument is
			// concatenated as the text "null".
			tvTo.setText(toText + ": " + extras.getString("to"));

			TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
			tvSubject.setText(subjectText + ": " + extras.getString("subject"));
		}
	}

}
