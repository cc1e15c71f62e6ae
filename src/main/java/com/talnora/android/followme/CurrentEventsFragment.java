/*
 * Lists the sessions running now and those starting within the hour. currentEvents runs one query
 * against the show database; getEventsCount reuses it to count, and LoadCurrentEventsTask runs it
 * off the main thread. The task formats each row into an Event with a translated title and a
 * time-range caption, and splits the rows by whether they have started. It builds a
 * SeparatedListAdapter with up to two sections, which onPostExecute installs, with an explanatory
 * empty text when nothing qualifies. Tapping a row opens EventDetailFragment with the schedule's
 * rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * "What's On Now": the listed sessions running now, then those starting within the next hour.
 * Choosing one opens its detail.
 */
public class CurrentEventsFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "CurrentEventsFragment";
	public static final String CAPTION_CONTEXT = "Events";
	/**
	 * Seconds, matching schedules.date, which the query compares in epoch seconds.
	 */
	private static final long UP_NEXT_SECONDS = 60 * 60;

	public CurrentEventsFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Sessions running now or starting within the next hour.
	 */
	public static int getEventsCount(Context ctx) {
		// Counts the running and the upcoming sessions together, from the same query the list
		// uses.
		return currentEvents(ctx, new Date()).getCount();
	}

	/**
	 * rowid, title, date, duration, location and session rowid of the listed top-level schedules
	 * that have not ended at now and start at most an hour after it, by start time.
	 */
	static QueryResults currentEvents(Context ctx, Date now) {
		long nowSeconds = now.getTime() / 1000;
		// Arguments are bound as strings, so CAST makes the comparisons numeric. duration is in
		// minutes, hence the factor 60. Example with now = 1000 s: date 400 with duration 15 ends
		// at 1300 > 1000 and is included. Date 4600 is included and date 4601 is not (4600 = 1000
		// + 3600).
		return FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, " +
				"schedules.locationDescription, sessions.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
				"WHERE schedules.parentServerId IS NULL AND schedules.unlisted = 0 " +
				"AND schedules.date + schedules.duration * 60 > CAST(? AS INTEGER) AND schedules.date <= CAST(? AS INTEGER) " +
				"ORDER BY schedules.date, sessions.sortText, UPPER(sessions.title)",
				new String[] {Long.toString(nowSeconds), Long.toString(nowSeconds + UP_NEXT_SECONDS)});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the searchable list layout and hides its search bar, since this list is not
		// filtered.
		View v = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		v.findViewById(R.id.search_bar).setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("What's On Now");
		setActionBarTitle(SyncEngine.localizeString(activity, "What's On Now", "What's On Now", CAPTION_CONTEXT));
		new LoadCurrentEventsTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Section headers from SeparatedListAdapter are not Event objects, so taps on them do
		// nothing.
		if (!(item instanceof Event)) {
			return;
		}
		Fragment f = new EventDetailFragment();
		Bundle args = new Bundle();
		args.putLong("id", ((Event) item).rowid);
		f.setArguments(args);
		// Outside a FragmentLauncher activity the tap opens nothing.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}
	}

	private static class Event {
		long rowid;
		String title;
		String caption;
	}

	private class LoadCurrentEventsTask extends AsyncTask<Void, Void, SeparatedListAdapter> {
		@Override
		protected SeparatedListAdapter doInBackground(Void... params) {
			// One now serves both the query and the running/upcoming split below, so a session
			// starting during the load is classified consistently.
			Date now = new Date();
			String language = SyncEngine.getLanguage(activity);
			SimpleDateFormat timeFormatter = Utils.getTimeFormat(activity);
			// The formatter uses the show's time zone, so captions give show-local times whatever
			// zone the device is set to.
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

			List<Event> running = new ArrayList<Event>();
			List<Event> upNext = new ArrayList<Event>();
			QueryResults c = currentEvents(activity, now);
			while (c.moveToNext()) {
				Event event = new Event();
				event.rowid = c.getLong(0);
				event.title = Utils.getSessionTranslation(activity, "title", c.getString(1), language, c.getString(5));
				// Seconds become milliseconds and minutes become milliseconds. For example, date
				// 3600 and duration 45 give a start of 3,600,000 ms and an end of 6,300,000 ms.
				long start = c.getLong(2) * 1000;
				long end = start + c.getLong(3) * 60000;
				event.caption = timeFormatter.format(new Date(start)) + " - " + timeFormatter.format(new Date(end));
				String location = c.getString(4);
				// The location is appended only when it is not blank, giving for example "9:00 AM
				// - 9:45 AM, Hall B".
				if (location != null && location.trim().length() > 0) {
					event.caption += ", " + location;
				}
				// A session starting exactly at now counts as happening now.
				if (start <= now.getTime()) {
					running.add(event);
				} else {
					upNext.add(event);
				}
			}

			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			// Empty sections are left out, so the adapter's count is zero only when there are no
			// sessions at all.
			if (!running.isEmpty()) {
				adapter.addSection(SyncEngine.localizeString(activity, "Happening Now", "Happening Now", CAPTION_CONTEXT), new EventsAdapter(running));
			}
			if (!upNext.isEmpty()) {
				adapter.addSection(SyncEngine.localizeString(activity, "Up Next", "Up Next", CAPTION_CONTEXT), new EventsAdapter(upNext));
			}
			return adapter;
		}

		@Override
		protected void onPostExecute(SeparatedListAdapter adapter) {
			// The task can finish after the fragment has been detached, when its views no longer
			// exist.
			if (!isAdded()) {
				return;
			}
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(CurrentEventsFragment.this);
			TextView empty = (TextView) findViewById(android.R.id.empty);
			if (adapter.getCount() == 0) {
				empty.setText(SyncEngine.localizeString(activity, "UpNextExplanation",
						"When viewed during the show, this screen will show you what events are currently happening and what %%events%% are coming up soon. Be sure to check back once the show is on so you can quickly decide what %%events%% to go!",
						CAPTION_CONTEXT));
				empty.setVisibility(View.VISIBLE);
			} else {
				empty.setVisibility(View.GONE);
			}
		}
	}

	private class EventsAdapter extends BaseAdapter {
		final List<Event> events;
		/**
		 * The icon URL is resolved once per adapter, not once per row.
		 */
		final String disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

		EventsAdapter(List<Event> events) {
			this.events = events;
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int i) {
			return events.get(i);
		}

		@Override
		public long getItemId(int i) {
			return events.get(i).rowid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ListViewHolder holder;
			// New row views get a holder and the disclosure icon once; reused views keep both,
			// since every row shows the same icon.
			if (convertView == null) {
				v = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				holder.listCaption.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(disclosureIconPath, holder.arrow, ListUtils.getListDisplayImageOptions());
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ListViewHolder) v.getTag();
			}
			Event event = events.get(position);
			holder.listTitle.setText(event.title);
			holder.listCaption.setText(event.caption);
			return v;
		}
	}
}
