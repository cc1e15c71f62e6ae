/*
 * Shows the track types the user can still filter sessions by, with an extra first row for
 * browsing by day. A background task reads the fragment arguments, or the parent activity's intent
 * extras when the arguments are empty. It builds labelled rows from
 * FMDatabaseConveniences.TrackCacher and the tracks table, sorts them, and gives an adapter to the
 * UI thread. Tapping a row opens an EventsListFragment or a TracksListFragment through the hosting
 * PanesActivity, passing the session type and a copy of the selected-track map. If no track types
 * remain, the task opens the events list directly. The scroll position is saved on pause and
 * restored after the next load.
 */
package com.talnora.android.followme;

import android.app.Activity;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TracksFilterFragment extends TimedFragment {

	public static final String TAG = "TracksFilterFragment";

	private static final String CAPTION_CONTEXT = "Events";

	/**
	 * Set to the first visible row in onPause, applied once by onPostExecute, then reset to 0.
	 */
	int scrollPosition = 0;
	/**
	 * Holds list rows 1..n, because row 0 is the browse-by-day entry, so list position p maps to
	 * index p - 1. It is rebuilt by each run of the background task.
	 */
	ArrayList<TrackType> unselectedTrackTypesSorted;
	Map<String,ThemeVariable> variables;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	String disclosureIconPath;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;

	public TracksFilterFragment () { 
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	private void init() {
		new InitializeTracksTask().execute();
	}

	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		// The row metrics also feed the row separator in onPostExecute and name the theme variable
		// for the disclosure icon below.
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
	}

	/**
	 * Rows sort by their displayed label, so displayText must be filled in before Collections.sort
	 * runs.
	 */
	private class TrackType implements Comparable<TrackType> {
		String trackType;
		String displayText;

		public TrackType(String trackType) {
			this.trackType = trackType;
		}

		@Override
		public int compareTo(TrackType another) {
			return this.displayText.compareTo(another.displayText);
		}
	}

	private class TracksFilterListAdapter extends BaseAdapter {

		Context ctx;
		LayoutInflater inflater;


		public TracksFilterListAdapter(Context ctx) {
			this.ctx = ctx;
	        inflater = LayoutInflater.from(this.ctx);

		}


		@Override
		public int getCount() {
			// The extra row is browse-by-day, so three unselected types give four rows.
			return unselectedTrackTypesSorted.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			// Position 0 has no TrackType behind it and yields null.
			return i > 0 ? unselectedTrackTypesSorted.get(i - 1) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			View v;
			// The arrow icon is only loaded when a row view is created, so a recycled view keeps
			// its icon and only its title is set again.
			if (convertView == null) {
				v = ListUtils.getMenuLayout(ctx);

				ImageView disclosure = (ImageView) v.findViewById(R.id.arrow);

				imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
			} else {
				v = convertView;
			}
			TextView text = (TextView) v.findViewById(R.id.list_complex_title);
			if (position == 0) {
				text.setText(SyncEngine.localizeString(ctx, "Browse by %%Day%%", "Browse by %%Day%%", CAPTION_CONTEXT));
			} else {
				TrackType trackType = unselectedTrackTypesSorted.get(position - 1);
				text.setText(trackType.displayText);
			}

			return v;
		}
	}

	private class InitializeTracksTask extends AsyncTask<Void,Void,ListAdapter> {

		/**
		 * The type value for plain tracks, which is logged as "Track" and gets the generic Track
		 * or Sub-Track label.
		 */
		final String NULL_TRACK_TYPE = "track";

		Bundle extras;
		String sessionType;
		HashMap<String,String> selectedTracks;
		String trackType;
		String parentTrack;

		ArrayList<String> unselectedTrackTypes;
		ArrayList<String> trackTypes;


		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			// The fallback to the parent intent happens only for an empty bundle; null arguments
			// go straight to the TrackCacher(activity) branch.
			extras = getArguments();
			// Resources are loaded here, off the UI thread, before any label or adapter uses them.
			initResources();
			if (extras != null && extras.isEmpty()) {
				Activity parent = activity.getParent();
				if (parent!=null) {
					extras = parent.getIntent().getExtras();
				}
			}
			if (extras != null) {
				sessionType = extras.getString("type");
				selectedTracks = (HashMap) extras.getSerializable("selectedTracks");
				trackType = extras.getString("trackType");
				parentTrack = extras.getString("parentTrack");
				FMDatabaseConveniences.TrackCacher trackCacher =
					new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, trackType);
				unselectedTrackTypes = trackCacher.unselectedTrackTypes;
				// A selection passed in the extras takes precedence; otherwise the cacher's
				// selection is used.
				if (selectedTracks == null) {
					selectedTracks = trackCacher.selectedTracks;
				}
			} else {
				FMDatabaseConveniences.TrackCacher trackCacher =
					new FMDatabaseConveniences.TrackCacher(activity);
				unselectedTrackTypes = trackCacher.unselectedTrackTypes;
				selectedTracks = trackCacher.selectedTracks;

			}

			// With nothing left to filter, the events list is opened at once. addFragment is
			// posted to the UI thread, and this task still goes on to build an adapter with only
			// the day row.
			if (unselectedTrackTypes.size() == 0) {
				Fragment frag = new EventsListFragment();
				Bundle args = new Bundle();
				if (sessionType != null) {
					args.putString("type", sessionType);
				}
				if (selectedTracks.size() > 0) {
					// Passes a copy so the new fragment does not share this task's map.
					args.putSerializable("selectedTracks", new HashMap<String,String>(selectedTracks));
				}
				frag.setArguments(args);
				final Fragment f = frag;
				if (activity != null && activity instanceof FragmentLauncher) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							((PanesActivity)activity).addFragment(TracksFilterFragment.this, f);
						}
					});
				}
			}

			unselectedTrackTypesSorted = new ArrayList<TrackType>();
			for (String type : unselectedTrackTypes) {
				TrackType trackType = new TrackType(type);

				// check if we should use the single track name
				String singleTrackId = null;
				String singleTrackTitle = null;
				String getSingleTrackRowid = null;
				// When exactly one track matches this type under the current filters, the label
				// names that track instead of the type.
				List<String> subTracks = FMDatabaseConveniences.TrackCacher.getFilteredTracks(activity, type, sessionType, parentTrack, selectedTracks);
				if (subTracks.size() == 1) {

				    // Looks up the track's title and rowid by its server id. If no row is found,
				    // the generic label is kept.
				    QueryResults	c = FMDatabase.getDatabase(activity).rawQuery("SELECT title, rowid FROM tracks WHERE serverId = ?", new String[] { subTracks.get(0) });

					if (c.moveToFirst()) {
						singleTrackId = subTracks.get(0);
						singleTrackTitle = c.getString(0);
						getSingleTrackRowid = c.getString(1);
					}
				}

				// For example, the plain track type with a parentTrack and several matching tracks
				// gets "Browse by %%Sub-Track%%" after localization.
				if (type.equals(NULL_TRACK_TYPE)) {
					if (singleTrackId != null) {
						trackType.displayText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT)
							.replace("%@", Utils.getTrackTranslation(activity, "title", singleTrackTitle, SyncEngine.getLanguage(activity), getSingleTrackRowid));
					} else if (parentTrack != null) {
						trackType.displayText = SyncEngine.localizeString(activity, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT);
					} else {
						trackType.displayText = SyncEngine.localizeString(activity, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT);
					}
				} else {

					if (singleTrackId != null) {
						trackType.displayText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT)
							.replace("%@", Utils.getTrackTranslation(activity, "title", singleTrackTitle, SyncEngine.getLanguage(activity), getSingleTrackRowid));
					} else if (parentTrack != null && selectedTracks.get(type) != null) {
						trackType.displayText = SyncEngine.localizeString(activity, "Browse by Sub-%@", "Browse by Sub-%@", CAPTION_CONTEXT)
							.replace("%@", Utils.getTrackTypeTranslation(activity, type));
					} else {
						String browseText = "Browse by "+Utils.getTrackTypeTranslation(activity, type);
						trackType.displayText = SyncEngine.localizeString(activity, browseText, browseText, CAPTION_CONTEXT);
					}
				}
				unselectedTrackTypesSorted.add(trackType);
			}
			// Sorting fixes the order that onItemClick relies on when it indexes by position - 1.
			Collections.sort(unselectedTrackTypesSorted);

			// Searches session_types for the key whose value equals sessionType and uses that key
			// as the title. For example, {"Workshops":"ws"} with sessionType "ws" gives
			// "Workshops". If no key matches, the title is "Events".
			JSONObject sessionTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
			Iterator<String> types = sessionTypes.keys();
			String typeName = CAPTION_CONTEXT;
			while (types.hasNext()) {
				String currentType = types.next();
				if (sessionTypes.optString(currentType).equals(sessionType)) {
					typeName = currentType;
					break;
				}
			}
			setActionBarTitle(SyncEngine.localizeString(activity, typeName, typeName, CAPTION_CONTEXT));
			return new TracksFilterListAdapter(activity);
		}

		/**
		 * Set the appropriate data objects for the ListView in the
		 * Activity's layout.
 		 */
		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long l) {
					Fragment f;
					// The day row opens the events list with the current selection unchanged.
					if (position == 0) {
						UserDatabase.logAction(activity, "Session Browse By", "Day");
						f = new EventsListFragment();
						Bundle args = new Bundle();
						args.putString("type", sessionType);
						args.putSerializable("selectedTracks", selectedTracks);
						f.setArguments(args);
					} else {
						String type = unselectedTrackTypesSorted.get(position - 1).trackType;
						UserDatabase.logAction(activity, "Session Browse By", type.equals(NULL_TRACK_TYPE) ? "Track" : type);
						// The copy keeps this fragment's own selection unchanged when a track is
						// auto-picked.
						HashMap<String,String> newSelected = new HashMap<String,String>(selectedTracks);
						String singleTrackId = null;
						List<String> subTracks = FMDatabaseConveniences.TrackCacher.getFilteredTracks(activity, type, sessionType, parentTrack, selectedTracks);
						// A single matching track is selected automatically and the track list is
						// skipped.
						if (subTracks.size() == 1) {
							singleTrackId = subTracks.get(0);
						}

						if (singleTrackId != null) {
							newSelected.put(type, singleTrackId);
							f = new EventsListFragment();
							Bundle args = new Bundle();
							if (sessionType != null) {
								args.putString("type", sessionType);
							}
							// The selection is passed along with the auto-picked track
							// included.
							if (newSelected.size() > 0) {
								args.putSerializable("selectedTracks", newSelected);
							}
							f.setArguments(args);
						} else {
							f = new TracksListFragment();
							Bundle args = new Bundle();
							args.putString("type", sessionType);
							args.putString("trackType", unselectedTrackTypesSorted.get(position-1).trackType);
							args.putSerializable("selectedTracks", newSelected);
							// The parent track is forwarded only for the plain track type.
							if (unselectedTrackTypesSorted.get(position-1).trackType.equals(NULL_TRACK_TYPE)) {
								args.putString("parentTrack", parentTrack);
							}
							f.setArguments(args);
						}
					}
					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity)activity).addFragment(TracksFilterFragment.this, f);
					}
				}
			});

			// Restores the position saved in onPause only once, so later reloads start from the
			// top.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);

			// Get rid of the old header
			parentView.findViewById(R.id.list_header_title).setVisibility(View.GONE);
			parentView.findViewById(R.id.browseByDay).setVisibility(View.GONE);
			parentView.findViewById(R.id.background).setVisibility(View.GONE);
			parentView.findViewById(R.id.menuLayout).setVisibility(View.GONE);

			dismissProgressDialog();
			// Fires the help item for this menu only after the list is ready and the progress
			// dialog is gone.
			helpManager.trigger("ch_tmpl_sessions_menu");
		}

	}
}
