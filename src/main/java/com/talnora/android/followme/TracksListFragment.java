/*
 * Shows the tracks that still match the current track selection and, when a row is tapped, opens a
 * sub-track list, a filter screen or an events list. After the activity is created, an AsyncTask
 * shows a progress dialog and reads the arguments (trackType, selectedTracks, parentTrack, type,
 * singleTrack). Its background step loads theme resources, sets the titles and header text on the
 * UI thread, and fills cachedTracks from the tracks table. The list adapter reads its rows from
 * cachedTracks. onPostExecute attaches the adapter and the click routing, restores the scroll
 * position saved in onPause, and dismisses the dialog.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMDatabaseConveniences.TrackCacher;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TracksListFragment extends TimedFragment {

	public final static String TAG = "TracksListFragment";
	
	/**
	 * The trackType value meaning "tracks with no type": when it is the selected type, the list
	 * query uses trackType IS NULL instead of an equality match.
	 */
	private final static String NULL_TRACK_TYPE = "track";
	private TextView browseBy;
	private TextView browseByDay;
	
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	Map<String, ThemeVariable> variables;
	JSONObject rowMetrics;
	JSONObject menuMetrics;
	String disclosureIconPath;
	
	/**
	 * Set in onPause and applied once when the list is next built, then reset to 0 so later
	 * rebuilds start at the top.
	 */
	int scrollPosition = 0;
	
	public TracksListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task is started here because doInBackground uses activity for its theme and database
		// lookups.
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Saves the first visible row so the list can scroll back to it the next time the task
		// fills it.
		scrollPosition = lv.getFirstVisiblePosition(); 
	}
	
	private void init() {
		new InitializeTracksTask().execute();
	}
	
	/**
	 * Runs inside doInBackground, off the UI thread. It fills the image loader, display options
	 * and disclosure icon used by the adapter's getView, and rowMetrics, which onPostExecute uses.
	 * rowMetrics is null when the default menu metrics have no "row" object.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();		
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
	}
	
	/**
	 * Loads and binds the list. It also serves as the click listener for the "Browse by Day"
	 * header, which opens the events for the current selection.
	 */
	private class InitializeTracksTask extends AsyncTask<Void, Void, ListAdapter> implements
			View.OnClickListener {
		private final static String NULL_TRACK_TYPE = "track";
		String trackType;
		String parentTrack;
		String sessionType;
		/**
		 * Maps a track type to the serverId of the track chosen for it, and is passed on to the
		 * next screen.
		 */
		HashMap<String, String> selectedTracks;
		ArrayList<String> cachedTracks;
		String language;
		/**
		 * False when the arguments are missing or do not contain the key.
		 */
		boolean singleTrack;
		private static final String CAPTION_CONTEXT = "Events";

		protected void onPreExecute() {
			// Runs on the UI thread, so the header views are looked up here, before the background
			// step posts text to them.
			showProgressDialog();
			browseBy = (TextView) parentView.findViewById(
					R.id.list_header_title);
			
			browseByDay = (TextView) parentView.findViewById(R.id.list_complex_title);
		}

		protected ListAdapter doInBackground(Void... v) {
			initResources();
			language = SyncEngine.getLanguage(activity);

			Bundle extras = getArguments();
			if (extras != null) {
				trackType = extras.getString("trackType");
				selectedTracks = (HashMap<String, String>) extras
						.getSerializable("selectedTracks");
				parentTrack = extras.getString("parentTrack");
				sessionType = extras.getString("type");
				singleTrack = extras.getBoolean("singleTrack");
			}

			// The map is null when there are no arguments or no "selectedTracks" key. An empty map
			// keeps the later copies and loops working.
			if (selectedTracks == null)
				selectedTracks = new HashMap<String, String>();
			
			// Title choice, for example: if singleTrack is set and selectedTracks is {"track":
			// T1}, the title is T1's own title. Otherwise a trackType other than "track" gives its
			// localized type name, and a null trackType or "track" gives "Tracks".
			if (singleTrack && selectedTracks.size() == 1 && selectedTracks.get(NULL_TRACK_TYPE) != null) {
				setActionBarTitle(getTrackTitle(activity, selectedTracks.get(NULL_TRACK_TYPE)));
			} else {
				if (trackType != null && !trackType.equals(NULL_TRACK_TYPE)) {
					setActionBarTitle(SyncEngine.localizeString(activity, Utils.getTrackTypeTranslation(activity, trackType), Utils.getTrackTypeTranslation(activity, trackType), CAPTION_CONTEXT));
				} else {
					setActionBarTitle(SyncEngine.localizeString(activity, "Tracks", "Tracks", CAPTION_CONTEXT));
				}
			}
			
			// View changes are posted to the UI thread because this method runs on a worker
			// thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (parentTrack != null) {
						browseBy.setText(SyncEngine.localizeString(activity, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT));					
					} else {
						browseBy.setText(SyncEngine.localizeString(activity, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT));					
					}
					
					ImageView backgroundView = (ImageView) parentView.findViewById(R.id.background);
					if (backgroundView != null) {
						backgroundView.setBackgroundColor(Color.WHITE);
					}
				}
			});
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					browseByDay.setText(SyncEngine.localizeString(activity, "Browse by Day", "Browse by Day", CAPTION_CONTEXT));					
					LinearLayout menuLayout = (LinearLayout) parentView.findViewById(R.id.menuLayout);
					// Without singleTrack, both headers, the background and the menu layout are
					// hidden, so only the list shows.
					if (!singleTrack) {
						browseByDay.setVisibility(View.GONE);
						browseBy.setVisibility(View.GONE);
						parentView.findViewById(R.id.background).setVisibility(View.GONE);
						menuLayout.setVisibility(View.GONE);
					} else {
						// Reuses the existing params, which must be LinearLayout.LayoutParams for
						// the cast to succeed. If there are none, it creates match-parent width by
						// wrap-content height.
						LinearLayout.LayoutParams params = (menuLayout.getLayoutParams() != null) ? (LinearLayout.LayoutParams)menuLayout.getLayoutParams() :
						    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						ListUtils.applyMenuLayout(activity, menuLayout, params);
					}
				}
			});
			
			// This must run before the adapter is created, because getCount reads cachedTracks.
			reloadCachedTracks();

			return new TracksListAdapter(activity);
		}

		@Override
		public void onClick(View v) {
			// Browse by Day opens the events list with the current type, trackType and selection.
			// Navigation happens only when the activity is a FragmentLauncher, which is then cast
			// to PanesActivity.
			Fragment fragment = new EventsListFragment();

			Bundle args = new Bundle();

			if (sessionType != null) {
				args.putString("type", sessionType);
			}

			if (trackType != null) {
				args.putString("trackType", trackType);
			}

			args.putSerializable("selectedTracks", selectedTracks);

			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(TracksListFragment.this, fragment);
			}

		}
		
		public void onPostExecute(ListAdapter adapter) {

			browseByDay.setOnClickListener(this);

			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int pos, long id) {

					// pos indexes cachedTracks directly, because the adapter maps each row to the
					// element at the same position.
					UserDatabase.logAction(activity, "Track Click", cachedTracks.get(pos));

					// Copies the map so this screen's selection is left unchanged. The tapped
					// track is stored under the current trackType; a null trackType becomes a null
					// key, which HashMap allows.
					HashMap<String, String> newSelectedTracks = new HashMap<String, String>(
							selectedTracks);
					newSelectedTracks.put(trackType, cachedTracks.get(pos));

					// This branch handles a tapped track that has child tracks in the tracks
					// table.
					if (FMDatabase.queryHasResults(activity,
							"SELECT tracks.rowid FROM tracks WHERE parentServerId = ?",
							new String[] { cachedTracks.get(pos) })) {

						TrackCacher cacher = new TrackCacher(activity,
								newSelectedTracks, cachedTracks.get(pos),
								sessionType, trackType);

						boolean openEvents = false;
						boolean openList = false;

						// If the only unselected type left is "track", the tapped track's filtered
						// sub-tracks are fetched, and an empty result opens events directly. If no
						// types are left, or all remaining tracks share the same events, a plain
						// track list opens instead. If sub-tracks exist, both flags stay false.
						if ((cacher.unselectedTrackTypes.size() == 1)
								&& cacher.unselectedTrackTypes.get(0).equals(NULL_TRACK_TYPE)) {

							List<String> subTracks = TrackCacher
									.getFilteredTracks(activity,
											cacher.unselectedTrackTypes.get(0),
											sessionType, cachedTracks.get(pos),
											newSelectedTracks);
							if (subTracks.size() < 1) {
								openEvents = true;
							}
						} else if (cacher.unselectedTrackTypes.size() == 0
								|| cacher.allRemainingTracksHaveSameEvents(activity)) {
							openList = true;
						}

						Bundle args = new Bundle();
						Fragment f;
						// Without openEvents, the next screen is a TracksFilterFragment unless
						// singleTrack or openList is set, in which case it is a
						// TracksListFragment. The tapped track becomes parentTrack, so that screen
						// lists its children.
						if (openEvents) {
							f = new EventsListFragment();
							if (sessionType != null) {
								args.putString("type", sessionType);
							}
							args.putSerializable("selectedTracks",
									newSelectedTracks);
						} else {
							if ((!singleTrack) && (!openList)) {
								f = new TracksFilterFragment();
							} else {
								f = new TracksListFragment();
							}

							if (sessionType != null) {
								args.putString("type", sessionType);
							}

							if (trackType != null) {
								args.putString("trackType", trackType);
							}

							args.putString("parentTrack",
									cachedTracks.get(pos));
							
							args.putSerializable("selectedTracks",
									newSelectedTracks);

							if (singleTrack) {
								args.putSerializable("singleTrack",
										singleTrack);
							}
						}

						f.setArguments(args);
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity) activity).addFragment(TracksListFragment.this, f);
						}

					} else {
						// This branch handles a leaf track, so the cacher is built with the
						// current parentTrack rather than the tapped track.
						TrackCacher cacher = new TrackCacher(activity,
								newSelectedTracks, parentTrack, sessionType,
								trackType);

						boolean consolidateTracks = false;

						// The consolidation check runs when one unselected type is left, or two
						// where one is "track". trackIndex picks the other type: for ["track", X],
						// nullIndex is 0, so trackIndex is 1 and X is used.
						if ((cacher.unselectedTrackTypes.size() == 2
								&& cacher.unselectedTrackTypes
										.contains(NULL_TRACK_TYPE))
								|| cacher.unselectedTrackTypes.size() == 1) {
							int trackIndex = 0;

							if (cacher.unselectedTrackTypes.size() == 2) {
								int nullIndex = cacher.unselectedTrackTypes
										.indexOf(NULL_TRACK_TYPE);
								trackIndex = (nullIndex == 0) ? 1 : 0;
							}

							TrackCacher subtrackCacher = new TrackCacher(
									activity, newSelectedTracks, parentTrack,
									sessionType,
									cacher.unselectedTrackTypes.get(trackIndex));

							// consolidateTracks ends true only if every filtered sub-track, added
							// to the selection, matches exactly the same schedules as the
							// selection alone. If subTracks is empty, it stays false.
							if (subtrackCacher.unselectedTrackTypes.size() == 1) {
								List<String> subTracks = TrackCacher
										.getFilteredTracks(activity,
												cacher.unselectedTrackTypes
														.get(trackIndex),
												sessionType, parentTrack,
												newSelectedTracks);

								// Null entries are skipped, so only real serverIds go into the
								// schedule query.
								ArrayList<String> tracks = new ArrayList<String>();
								for (String s : newSelectedTracks.values()) {
									if (s != null) {
										tracks.add(s);
									}
								}
								Set<String> allSchedules = FMDatabaseConveniences
										.schedulesMatchingTracks(activity,
												tracks, sessionType);

								for (String trackId : subTracks) {
									ArrayList<String> testTracks = new ArrayList<String>(
											tracks);
									testTracks.add(trackId);
									Set<String> trackSchedules = FMDatabaseConveniences
											.schedulesMatchingTracks(activity,
													testTracks, sessionType);
									// Equal sizes plus containment of every schedule means the two
									// sets are equal. The first sub-track that changes the set
									// stops the loop with false.
									if (allSchedules.size() == trackSchedules
											.size()) {
										consolidateTracks = true;
										for (String schedule : allSchedules) {
											if (!trackSchedules
													.contains(schedule)) {
												consolidateTracks = false;
												break;
											}
										}
										if (!consolidateTracks) {
											break;
										}
									} else {
										consolidateTracks = false;
										break;
									}
								}
							}
						}

						// Another track screen opens when there is no consolidation and at least
						// one type is left. The exception is exactly one type left with
						// singleTrack set; that case, like consolidation, falls through to the
						// events list.
						if (!consolidateTracks
								&& (cacher.unselectedTrackTypes.size() >= 1 && (!(cacher.unselectedTrackTypes
										.size() == 1) || !singleTrack))) {
							Fragment f;
							if ((!singleTrack)) {
								f = new TracksFilterFragment();
							} else {
								f = new TracksListFragment();
							}
							Bundle args = new Bundle();
	
							if (sessionType != null) {
								args.putString("type", sessionType);
							}
	
							args.putSerializable("selectedTracks",
									newSelectedTracks);
	
							if (singleTrack) {
								args.putBoolean("singleTrack", singleTrack);
							}
							f.setArguments(args);
							if (activity != null
									&& activity instanceof FragmentLauncher) {
								((PanesActivity) activity).addFragment(TracksListFragment.this, f);
							}
	
						} else {
	
							Fragment fragment = new EventsListFragment();
							Bundle args = new Bundle();
	
							if (sessionType != null) {
								args.putString("type", sessionType);
							}
	
							if (newSelectedTracks.size() > 0) {
								args.putSerializable("selectedTracks",
										new HashMap<String, String>(
												newSelectedTracks));

								// With exactly one selected entry, its track title is passed as
								// the events screen title.
								if (newSelectedTracks.size() == 1) {
									List<String> list = new ArrayList<String>(newSelectedTracks.values());
									args.putString("title", getTrackTitle(activity, list.get(0)));
								}
							}
	
							fragment.setArguments(args);
							
							if (activity != null
									&& activity instanceof FragmentLauncher) {
								((PanesActivity) activity).addFragment(TracksListFragment.this, fragment);
							}
						}
					}
				}
			});
			
			// Restores the saved scroll position only when one was saved, then clears it.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			
			dismissProgressDialog();
			// Fires the help entry for this menu once the list is ready.
			helpManager.trigger("ch_tmpl_sessions_menu");
		}

		/**
		 * Builds the rows. With a parentTrack, it takes that track's children. Otherwise it takes
		 * top-level tracks (null or empty parent), limited by trackType: "track" means a null
		 * type, any other value must match exactly, and a null trackType applies no limit. Both
		 * queries order by sortText, then uppercase title.
		 */
		private void reloadCachedTracks() {
			ArrayList<String> allTracks = new ArrayList<String>();

			if (parentTrack != null) {
				QueryResults mCursor = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT serverId FROM tracks WHERE parentServerId = ?"
								+ " ORDER BY sortText, upper(title)",
						new String[] { parentTrack });

				while (mCursor.moveToNext()) {
					allTracks.add(mCursor.getString(0));
				}
			} else {
				StringBuilder query = new StringBuilder(
						"SELECT serverId FROM tracks WHERE (parentServerId IS NULL OR parentServerId = '')");
				String[] queryArgs = null;

				if (trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
					query.append(" AND (trackType IS NULL) ");
				} else if (trackType != null) {
					query.append(" AND (trackType = ?)");
					queryArgs = new String[] { trackType };
				}
				query.append(" ORDER BY sortText, upper(title)");

				QueryResults mCursor = FMDatabase.getDatabase(activity).rawQuery(
						query.toString(), queryArgs);

				while (mCursor.moveToNext()) {
					allTracks.add(mCursor.getString(0));
				}
			}

			ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for (String track : selectedTracks.values()) {
				if (track != null) {
					selectedTrackIds.add(track);
				}
			}

			// Keep only tracks that still match at least one schedule with the current selection
			ArrayList<String> filteredTracks = new ArrayList<String>(allTracks);
			// The loop iterates allTracks while removing from the copy, so the collection being
			// iterated is never modified.
			for (String track : allTracks) {
				ArrayList<String> testSelectedTracks = new ArrayList<String>(
						selectedTrackIds);
				testSelectedTracks.add(track);

				Set<String> scheduleIds = FMDatabaseConveniences
						.schedulesMatchingTracks(activity, testSelectedTracks,
								sessionType);

				// A track is dropped when adding it to the selection leaves no matching schedule,
				// whether the result is null or empty.
				if (scheduleIds == null || scheduleIds.size() < 1) {
					filteredTracks.remove(track);
				}
			}

			// When nothing is left to pick, the events list for the current selection is opened at
			// once on the UI thread. cachedTracks is still set to the empty list, so the adapter
			// shows no rows.
			if (filteredTracks.size() == 0 && activity != null
					&& activity instanceof FragmentLauncher) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Fragment fragment = new EventsListFragment();
						Bundle args = new Bundle();
						// Uses the key "type", like other launches of EventsListFragment here.
						args.putString("type", sessionType);
						args.putSerializable("selectedTracks", selectedTracks);
						fragment.setArguments(args);
						((PanesActivity) activity).addFragment(TracksListFragment.this, fragment);
					}
				});
			}

			cachedTracks = filteredTracks;
		}



		/**
		 * Serves one row per entry of cachedTracks, with the position as the item id.
		 */
		private class TracksListAdapter extends BaseAdapter {

			Context ctx;
			LayoutInflater inflater;

			public TracksListAdapter(Context ctx) {
				this.ctx = ctx;
				inflater = LayoutInflater.from(ctx);
			}

			public int getCount() {
				return cachedTracks.size();
			}

			public Object getItem(int position) {
				return cachedTracks.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup container) {
				final View view;

				// The menu layout and disclosure icon are created only for new views; recycled
				// views keep the icon they already have.
				if (convertView == null) {
					view = ListUtils.getMenuLayout(ctx);
					ImageView disclosure = (ImageView)view.findViewById(R.id.arrow);
					imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
				} else {
					view = convertView;
				}

				TextView text = (TextView) view.findViewById(R.id.list_complex_title);
				// Looks up the title in the database each time a row is bound.
				text.setText(getTrackTitle(ctx, cachedTracks.get(position)));

				return view;
			}
		}
	}
	
	/**
	 * Requires a tracks row with this serverId. It passes the stored title and rowId, with the
	 * current language, to Utils.getTrackTranslation and returns the result.
	 */
	public static String getTrackTitle(Context ctx, String serverId) {
		QueryResults trackCursor = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT title, rowId FROM tracks WHERE serverId = ?",
				new String[] { serverId });
		trackCursor.moveToFirst();
		String trackTitle = Utils
				.getTrackTranslation(ctx, "title",
						trackCursor.getString(0),
						SyncEngine.getLanguage(ctx),
						trackCursor.getString(1));
		
		return trackTitle;
	}

}
