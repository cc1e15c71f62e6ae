/*
 * Shows the comments stored locally for one meeting as a list, and stores a new comment when
 * another screen returns text. onCreate reads the meeting id from the launching intent and the
 * user's FMID from preferences, then calls setupList. setupList queries meetingComments joined
 * with meetingAttendees and hands three parallel arrays to the row adapter. onActivityResult
 * inserts an unsynced comment row, marks the meeting's response row unsynced, and rebuilds the
 * list so the new comment shows at once.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MeetingComments extends TimedDualPaneActivity {
	private boolean newComments;
	
	private String meetingId;
	private String FMID;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.meeting_comments_list);

		Intent intent = getIntent();
    	// The "meetingid" extra keys the comment query, the stored comments and the timed id.
    	meetingId = intent.getExtras().getString("meetingid");
    	UserDatabase.logAction(this, "Viewing meeting comments", meetingId);
    	
    	SharedPreferences settings = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		// Null when the preference was never written; this value is stored as the attendeeId of
		// comments added in onActivityResult.
		FMID = settings.getString("FMID", null);
		
		setupList();
		defaultBar.setTitle(SyncEngine.localizeString(this, "Comments"));
		
		setTimedAction("Meeting Comments");
		setTimedId(meetingId);
	}
	
	private void setupList() {
		// The inner join drops comments whose attendeeId has no match in meetingAttendees. GROUP
		// BY text folds comments with identical text into one row. Dates are ordered as strings,
		// so a "Just Now" row sorts after any date string that begins with a digit.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT mc.date, ma.name, mc.text FROM meetingComments mc, meetingAttendees ma WHERE mc.meetingServerId = ? AND mc.attendeeId = ma.attendeeId GROUP BY mc.text ORDER BY mc.date", new String[] { meetingId });
		
		// Each array is sized from the row count, so idx stays in bounds and one index links
		// sender, date and text.
		String[] senders = new String[c.getCount()];
		String[] dates = new String[c.getCount()];
		String[] texts = new String[c.getCount()];
		
		int idx = 0;
		SimpleDateFormat sdf = Utils.getDateTimeFormat(this);
		while (c.moveToNext()) {
			senders[idx] = c.getString(1);
			try {
				// The Date(String) constructor throws IllegalArgumentException on text it cannot
				// parse, such as "Just Now"; the raw stored string is then shown unchanged.
				dates[idx] = sdf.format(new Date(c.getString(0)));
			} catch (IllegalArgumentException e) {
				dates[idx] = c.getString(0);
			}
			
			texts[idx] = Utils.convertPlainTextToHtml(this, c.getString(2), 2);
			idx += 1;
		}
		
		c.close();
		
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, senders, dates, texts);
        getListView().setAdapter(adapter);
	}
	
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			String comments = data.getExtras().getString("comments");
			
			// Empty text is ignored, so no blank comment is ever stored.
			if (comments.length() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("attendeeId", FMID);
				cv.put("text", comments);
				cv.put("meetingServerId", meetingId);
				cv.put("synced", 0);
				// Placeholder date; setupList cannot parse it and displays it verbatim.
				cv.put("date", "Just Now");
				UserDatabase.getDatabase(this).insert("meetingComments", null, cv);
			
				// Affects nothing when the meeting has no meetingResponses row.
				UserDatabase.getDatabase(this).execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String[] { meetingId });
			
				setupList();
			
				newComments = true;
			}
		}
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepare calls from adding a second "Add" item.
		menu.clear();
		
		MenuItem reply = menu.add("Add");
		reply.setIcon(getActionBarDrawable(R.drawable.add_ab));
		MenuItemCompat.setShowAsAction(reply, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context ctx;
		private final String[] names;
		private final String[] dates;
		private final String[] texts;

		public MySimpleArrayAdapter(Context ctx, String[] names, String[] dates, String[] texts) {
			// Passing names to the superclass sets the row count to names.length, so dates and
			// texts must be at least as long.
			super(ctx, R.layout.meeting_comments_row, names);
			this.ctx = ctx;
			this.names = names;
			this.dates = dates;
			this.texts = texts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.meeting_comments_row, parent, false);
			
			TextView tvName = (TextView)rowView.findViewById(R.id.tvNameComment);
			TextView tvDate = (TextView)rowView.findViewById(R.id.tvDateComment);
			TextView text = (TextView)rowView.findViewById(R.id.tvTextComment);
			
			tvName.setText(names[position]);
			tvDate.setText(dates[position]);
			// The texts were converted to HTML in setupList and are parsed back into styled text
			// here.
			text.setText(Html.fromHtml(texts[position]));
			
			ListUtils.enforceTextSizeLimits(ctx, tvName);
			ListUtils.enforceTextSizeLimits(ctx, tvDate);
			ListUtils.enforceTextSizeLimits(ctx, text);
			
			return rowView;
		}
	}
}
