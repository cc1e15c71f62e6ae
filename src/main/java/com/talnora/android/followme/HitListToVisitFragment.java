/*
 * Shows a place's bookmarked exhibitor booths as a walking route. Unvisited booths are chained
 * from a start point by always picking the nearest next booth, and visited booths are listed after
 * them. A background task reads the place, the saved start point and the list styling, and builds
 * both lists into staging fields. On the UI thread it then publishes them to the fields that the
 * adapter and click handlers read. Ticking a booth, receiving a start point as a local broadcast,
 * or tapping refresh saves state to shared preferences and runs the task again.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class HitListToVisitFragment extends TimedFragment {

	public static final String TAG = "HitListToVisitFragment";
	/**
	 * Local broadcast action this fragment listens for; the intent carries the chosen start as a
	 * serializable "routePoint" extra.
	 */
	public static final String START_ROUTE_POINT = "startRoutePoint";
	
	private static String CONTEXTUAL_HELP_TRIGGER = "ch_tmpl_quicklist";
	private static String CONTEXTUAL_HELP_REQUESTED_TRIGGER = "ch_tmpl_quicklist_requested";

	Place place;
	/**
	 * Also used as the suffix of the start point preference keys, so each place keeps its own
	 * start.
	 */
	String placeServerId;

	/**
	 * Read by the adapter, the item clicks and the progress bar, and replaced only on the UI
	 * thread in onPostExecute. orderedBooths holds the start row at index 0, followed by the
	 * unvisited booths in route order.
	 */
	List<Booth> orderedBooths;
	List<Booth> visitedBooths;
	/**
	 * Staging lists filled by orderBooths on the background thread, so the adapter never reads a
	 * half-built list.
	 */
	List<Booth> builtOrderedBooths;
	List<Booth> builtVisitedBooths;
	ProgressBar progressBar;
	TextView visitedTextView;
	private ListView hitListView;

	RoutePoint startRoutePoint;
	/**
	 * Server ids of the point on this place's side of each exit connection, appended by
	 * findPlaceExits; the first entry becomes the default entrance.
	 */
	ArrayList<String> exitsArray = new ArrayList<String>();

	/**
	 * Static, so one load task is shared by every instance of this fragment.
	 */
	private static InitHitListToVisit initHitListToVisit;

	/**
	 * Styling JSON from the "default" list metrics: tableMetrics styles the list view once, and
	 * rowMetrics sets each row's background.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;

	public HitListToVisitFragment() {
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState,
				R.layout.hit_list_to_visit);
	}

	@Override
	public void onResume() {
		super.onResume();

		init(false);
	}
	
	/**
	 * The first visible row is saved in onPause and restored after the next load, so a reload
	 * keeps the user's place in the list.
	 */
	private int previousScrollPosition = 0;
	@Override
	public void onPause() {
		super.onPause();
		// hitListView stays null until the first load has finished.
		if (hitListView != null) {
			previousScrollPosition = hitListView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Hit List To Visit");

		setHasOptionsMenu(true);

		// The first load reads the place from the arguments; later loads from onResume and refresh
		// reuse it.
		init(true);

		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver, new IntentFilter(START_ROUTE_POINT));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				mMessageReceiver);
	}

	/**
	 * Starts a fresh load task. A task that is null or finished is replaced first. Any task that
	 * is still pending or running, including one just created, is then cancelled and replaced, and
	 * the replacement keeps the first flag if either task asked for it. A cancelled AsyncTask does
	 * not run onPostExecute, so only the last task started publishes its lists.
	 */
	private void init(boolean first) {
		if (initHitListToVisit == null
				|| initHitListToVisit.getStatus() == AsyncTask.Status.FINISHED) {
			initHitListToVisit = new InitHitListToVisit(first);
		}
		if (initHitListToVisit.getStatus() == AsyncTask.Status.RUNNING
						|| initHitListToVisit.getStatus() == AsyncTask.Status.PENDING) {
			initHitListToVisit.cancel(true);
			// a replaced first load may not have set the place yet: the new one does it
			initHitListToVisit = new InitHitListToVisit(first || initHitListToVisit.first);
		}
		initHitListToVisit.execute();
	}

	private class InitHitListToVisit extends AsyncTask<Void, Void, ListAdapter> {

		/**
		 * True for the load that must resolve the place and style the progress bar and the list.
		 */
		boolean first;
		public InitHitListToVisit(boolean first){
			this.first = first;
		}
		
		@Override
		public void onPreExecute() {
			// The bar is styled and reset to 0% only on the first load; later loads keep the old
			// value until updateProgressBar runs.
			if (first) {
				findViewById(R.id.progressbarRl).setBackgroundColor(Color.LTGRAY);
				int paddingPoints = Utils.dpToPx(activity, 4);
				findViewById(R.id.progressbarRl).setPadding(0, paddingPoints, 0, paddingPoints);
				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				Resources res = getResources();
				progressBar.setProgressDrawable(res
						.getDrawable(R.drawable.progress_bar_ios));
				visitedTextView = (TextView) findViewById(R.id.visitedTv);
				progressBar.setProgress(0);
				visitedTextView.setText("0% "
						+ SyncEngine
								.localizeString(activity, "Visited"));
			}
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			Bundle extras = getArguments();
			// The place comes from the "placeId" argument; without arguments, placeServerId keeps
			// its previous value.
			if (first) {
				if (extras != null) {
					place = Place.getPlaceMatching(activity,
							"WHERE serverId = ?",
							new String[] { extras.getString("placeId") });
					setActionBarTitle(place.name);
					placeServerId = place.serverId;
				}
				setTimedId(placeServerId);
			}

			// Must run before orderBooths, which picks the start row from startRoutePoint.
			getStartRoutePoint();

			// Metrics are reloaded on the first run or whenever a part is missing. optJSONObject
			// returns null for an absent key, so a metrics set without "table" or "row" is fetched
			// again on every load.
			if (first || listMetrics == null || tableMetrics == null
					|| rowMetrics == null) {
				listMetrics = SyncEngine.getListMetrics(activity, "default");
				tableMetrics = listMetrics.optJSONObject("table");
				rowMetrics = listMetrics.optJSONObject("row");
			}

			// Fills the staging lists. The adapter returned next reads the published lists, which
			// onPostExecute sets before attaching it.
			orderBooths();

			return new HitListToVisitAdapter();
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// Published on the UI thread before setAdapter, so getCount already sees the new
			// lists.
			orderedBooths = builtOrderedBooths;
			visitedBooths = builtVisitedBooths;
			hitListView = (ListView) findViewById(android.R.id.list);
			hitListView.setAdapter(adapter);

			// Table margins and background are applied once, on the first load.
			if (first && tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				if (padding != null) {
					layoutParams.setMargins(0, padding.optInt("top"), 0,
							padding.optInt("bottom"));
				}
				hitListView.setLayoutParams(layoutParams);
				if (tableMetrics.has("background-color")) {
					hitListView.setBackgroundColor(Color.parseColor(tableMetrics
							.optString("background-color")));
				}
			}

			hitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int pos, long l) {

					// Row 0 is the start row. It opens the map in single-booth selection mode to
					// pick a new start, showing the current start booth when the start came from a
					// booth.
					if (pos == 0) {
						AcceleratedMapWrapperFragment tileMapFragment = new AcceleratedMapWrapperFragment();

						Bundle args = new Bundle();
						args.putLong("id", place.id);
						args.putBoolean("singleBoothSelectionMode", true);
						args.putBoolean("skipPopup", true);

						args.putBoolean("defaultEntrance",
								((HitListToVisitAdapter) adapter).defaultEntrance);

						if (startRoutePoint != null
								&& startRoutePoint.boothRowId != null) {
							args.putLong("initialBoothId",
									startRoutePoint.boothRowId);
							args.putBoolean("showYouAreHere", true);
							args.putBoolean("focusOnInitialBooth", false);
						}

						args.putBoolean("fromHitList", true);

						tileMapFragment.setArguments(args);
						addFragment(tileMapFragment);
					} else {
						// Maps a list position to a booth. Positions below orderedBooths.size()
						// are route rows, and the rest index visitedBooths. For example, with 4
						// route rows and 2 visited booths, position 5 gives visitedBooths.get(1).
						Booth b = null;
						if (visitedBooths.isEmpty()) {
							b = orderedBooths.get(pos);
						} else if (pos < orderedBooths.size()) {
							b = orderedBooths.get(pos);
						} else {
							b = visitedBooths.get(pos - orderedBooths.size());
						}
						QueryResults c = FMDatabase
								.getDatabase(activity)
								.rawQuery(
										"SELECT exhibitors.rowid, exhibitors.serverId FROM exhibitors "
												+ "INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid "
												+ "WHERE boothExhibitors.boothId = ?",
										new String[] { Long
												.toString(b.rowid) });
						c.moveToFirst();

						// The detail page opens for the booth's primary exhibitor, and the visit
						// is logged under that exhibitor's server id.
						ExhibitorDetailFragment exhibitorDetailFragment = new ExhibitorDetailFragment();
						Bundle args = new Bundle();
						args.putLong("id", b.primaryExhibitorRowid);
						exhibitorDetailFragment.setArguments(args);
						UserDatabase.logAction(activity,
								"Hit List Route to %%Booth%%",
								b.primaryExhibitorId);
						addFragment(exhibitorDetailFragment);
					}
				}
			});

			updateProgressBar();

			// A configured contextual help trigger takes priority. Otherwise the tip sheet is
			// shown once, and the "hitListTipped" flag stops it on later loads.
			if (helpManager.triggerExists(CONTEXTUAL_HELP_TRIGGER)) {
				helpManager.trigger(CONTEXTUAL_HELP_TRIGGER);
			} else {
				if (!ShellUtils.getSharedPreferences(activity, "FM_Prefs",
						Context.MODE_PRIVATE).contains("hitListTipped")) {
					openTipSheet();
					ShellUtils.getSharedPreferences(activity, "FM_Prefs",
							Context.MODE_PRIVATE).edit()
							.putBoolean("hitListTipped", true).commit();
				}
			}

			hitListView.setSelection(previousScrollPosition);
		}

	}

	/**
	 * Builds the route into builtOrderedBooths and builtVisitedBooths. Bookmarked booths that are
	 * already visited move to the visited list, and a start row is chosen. The remaining booths
	 * are then ordered greedily: each step appends the unordered booth nearest to the last one
	 * appended.
	 */
	public void orderBooths() {
		ArrayList<Booth> boothsInPlace = new ArrayList<Booth>(Arrays.asList(
				Booth.getBoothsWithExhibitorsMatching(activity,
						new String[] { placeServerId },
						bookmarkedExhibitorServerIds())));
		List<Booth> orderedBooths = new ArrayList<Booth>();
		List<Booth> visitedBooths = new ArrayList<Booth>();

		int i;
		// Removing index i shifts the next booth into i, so i-- makes the loop check it.
		for (i = 0; i < boothsInPlace.size(); i++) {
			Booth b = boothsInPlace.get(i);

			if (UserDatabase.isExhibitorVisited(activity,
					b.primaryExhibitorId)) {
				b.visited = true;
				visitedBooths.add(boothsInPlace.get(i));
				boothsInPlace.remove(i);
				i--;
			}
		}

		// Start row choice: a saved start point (either a relabelled booth or a bare coordinate),
		// else the first place exit as "Default Entrance", else a placeholder at (-1,-1) asking
		// the user to pick one.
		if (startRoutePoint != null) {
			Booth startBooth = null;

			if (startRoutePoint.boothRowId != null) {
				startBooth = Booth.getBoothMatching(activity, " WHERE rowid = ?", 
						new String[] { String.valueOf(startRoutePoint.boothRowId) });
				startBooth.number = SyncEngine.localizeString(activity,
						"hitListStartPointSelected",
						"Start Point Selected"); // Hack to show "start point Selected" instead of the booth number
				startBooth.serverId = null; // Hack so the row is shown as the start point rather than an exhibitor booth
			} else {
				startBooth = new Booth();
				startBooth.boundsX = startRoutePoint.coordinateX;
				startBooth.boundsY = startRoutePoint.coordinateY;
				startBooth.number = SyncEngine.localizeString(activity,
						"hitListStartPointSelected",
						"Start Point Selected");
				startBooth.placeServerId = place.serverId;
			}
			orderedBooths.add(startBooth);
		} else {
			// Default Entrance

			HashMap<String, String> exits = findPlaceExits();
			// exitsArray.get(0) is the first exit recorded, which exists whenever the returned map
			// is non-empty.
			if (exits != null && exits.size() > 0) {
				String exitRoutePointId = exitsArray.get(0);
				RoutePoint exitPoint = RoutePoint.getRoutePointMatching(activity, "WHERE serverId = ?",
						new String[] { exitRoutePointId });
				Booth startBooth = new Booth();
				startBooth.boundsX = exitPoint.coordinateX;
				startBooth.boundsY = exitPoint.coordinateY;
				startBooth.number = SyncEngine.localizeString(activity,
						"hitListDefaultEntrance", "Default Entrance");
				startBooth.placeServerId = place.serverId;
				orderedBooths.add(startBooth);
			} else {
				// No default points found
				Booth startBooth = new Booth();
				startBooth.boundsX = -1;
				startBooth.boundsY = -1;
				startBooth.number = SyncEngine.localizeString(activity,
						"hitListPleaseSelectEntrance",
						"Please Select Start Point");
				orderedBooths.add(startBooth);
			}
		}

		// Greedy nearest neighbour on squared distance; only the comparison matters, so no square
		// root is taken. Example: from (0,0), booth A at (3,4) scores 25 and booth B at (1,1)
		// scores 2, so B comes next. From B, A scores 4+9=13 and follows. Because the test is
		// strict, a tie keeps the earlier booth.
		while (boothsInPlace.size() > 0) {
			float lowestDistanceSq = Float.MAX_VALUE;
			int lowestBoothIndex = -1;

			Booth currentBooth = orderedBooths.get(orderedBooths.size() - 1);

			for (i = 0; i < boothsInPlace.size(); i++) {
				Booth testBooth = boothsInPlace.get(i);

				float distanceSq = (testBooth.boundsX - currentBooth.boundsX)
						* (testBooth.boundsX - currentBooth.boundsX)
						+ (testBooth.boundsY - currentBooth.boundsY)
						* (testBooth.boundsY - currentBooth.boundsY);

				if (distanceSq < lowestDistanceSq) {
					lowestBoothIndex = i;
					lowestDistanceSq = distanceSq;
				}
			}

			orderedBooths.add(boothsInPlace.get(lowestBoothIndex));
			boothsInPlace.remove(lowestBoothIndex);
		}
		builtOrderedBooths = orderedBooths;
		builtVisitedBooths = visitedBooths;
	}

	/**
	 * Rows are the route list followed by the visited list; getCount, getItem and getItemId all
	 * split positions at orderedBooths.size().
	 */
	private class HitListToVisitAdapter extends BaseAdapter {
		/**
		 * Set while drawing the start row when its label equals the localized "Default Entrance";
		 * the row 0 click reads it and passes it to the map.
		 */
		boolean defaultEntrance = false;

		@Override
		public int getCount() {
			return orderedBooths.size() + visitedBooths.size();
		}

		@Override
		public Object getItem(int i) {

			return i > orderedBooths.size() - 1 ? visitedBooths.get(i
					- orderedBooths.size()) : orderedBooths.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i > orderedBooths.size() - 1 ? visitedBooths.get(
					i - orderedBooths.size()).rowid : orderedBooths.get(i).rowid;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {

			View row;
			// A new row is inflated on every call; the recycled view is not reused.
			row = LayoutInflater.from(activity).inflate(
					R.layout.hit_list_list_row, null);
			final int pos = i;

			TextView caption = (TextView) row.findViewById(R.id.caption);
			final TextView secondaryCaption = (TextView) row
					.findViewById(R.id.secondCaption);
			ImageView iv = (ImageView) row.findViewById(R.id.bookmark);
			ImageView arrow = (ImageView) row.findViewById(R.id.arrow);
			Button routeButton = (Button) row.findViewById(R.id.route);
			routeButton.setVisibility(View.VISIBLE);

			String exhibitorName;

			// Visited booths come after the route rows and are shown ticked, without a number or a
			// route button.
			if (pos > orderedBooths.size() - 1) {
				final Booth b = visitedBooths.get(i - orderedBooths.size());

				QueryResults c = FMDatabase
						.getDatabase(activity)
						.rawQuery(
								"SELECT exhibitors.name FROM exhibitors "
										+ "INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid "
										+ "WHERE boothExhibitors.boothId = ?",
								new String[] { Long.toString(b.rowid) });
				c.moveToFirst();

				exhibitorName = c.getString(0);

				arrow.setVisibility(View.GONE);
				routeButton.setVisibility(View.GONE);
				caption.setText(b.primaryExhibitorName);
				caption.setTypeface(null, Typeface.BOLD);
				secondaryCaption.setText(b.number);
				secondaryCaption.setTypeface(null, Typeface.BOLD);
				iv.setVisibility(View.VISIBLE);
				iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				// Tapping a visited tick looks up the exhibitor's server id. If the exhibitor is
				// still visited, a confirmation appears; on OK the booth is unmarked and the list
				// reloads, so the booth rejoins the route. If it was already unmarked, it is
				// marked visited again without asking.
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						QueryResults c = FMDatabase
								.getDatabase(activity)
								.rawQuery(
										"SELECT exhibitors.serverId FROM exhibitors "
												+ "INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid "
												+ "WHERE boothExhibitors.boothId = ?",
										new String[] { Long
												.toString(b.rowid) });
						c.moveToFirst();

						AlertDialog.Builder altert = new AlertDialog.Builder(activity);
						altert.setTitle(SyncEngine.localizeString(activity,
								"Warning"));
						altert.setMessage(SyncEngine.localizeString(activity,
								"hitListConfirmRefreshMessage",
								"To revisit a booth, you must refresh the current list in order to find a new shortest route."));
						final String exhibitorServerId = c.getString(0);

						altert.setPositiveButton(
								SyncEngine.localizeString(activity, "OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										UserDatabase
												.toggleExhibitorVisited(
														activity,
														b.primaryExhibitorId);
										init(false);
									}
								});
						altert.setNegativeButton(
								SyncEngine.localizeString(activity,
										"Cancel"), null);
						
						if(UserDatabase.isExhibitorVisited(activity, exhibitorServerId)){
							altert.show();
						}else{
							// If not yet visited, mark it visited without a popup
							UserDatabase.toggleExhibitorVisited(activity, exhibitorServerId);
							iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
						}
					}
				});
			} else {
				caption.setTextColor(Color.BLACK);
				secondaryCaption.setTextColor(Color.BLACK);

				final Booth b = orderedBooths.get(i);
				// Start row: shown by its label with a hint to pick a start, and with no tick or
				// route button.
				if (b.serverId == null) {
					defaultEntrance = b.number.equals(SyncEngine
							.localizeString(activity, "Default Entrance"));
					arrow.setVisibility(View.VISIBLE);

					caption.setText(b.number);
					caption.setTypeface(null, Typeface.NORMAL);

					iv.setVisibility(View.GONE);
					secondaryCaption
							.setText(SyncEngine
									.localizeString(
											activity,
											"hitListSelectStartDetail",
											"Tap to select a %%booth%% or exit to start at."));
					secondaryCaption.setTypeface(null, Typeface.NORMAL);
					routeButton.setVisibility(View.GONE);
				} else {
					QueryResults c = FMDatabase
							.getDatabase(activity)
							.rawQuery(
									"SELECT exhibitors.name FROM exhibitors "
											+ "INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid "
											+ "WHERE boothExhibitors.boothId = ?",
									new String[] { Long.toString(b.rowid) });
					c.moveToFirst();
					exhibitorName = c.getString(0);

					arrow.setVisibility(View.GONE);
					// Position 0 is the start row, so the first booth is numbered "1.".
					caption.setText((i) + ". " + b.primaryExhibitorName);
					caption.setTypeface(null, Typeface.BOLD);
					secondaryCaption.setText(b.number);
					secondaryCaption.setTypeface(null, Typeface.BOLD);
					if (b.visited) {
						iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
					} else {
						iv.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
					}
					iv.setVisibility(View.VISIBLE);
					// Toggles the visited state. When the booth becomes visited, its centre
					// becomes the saved start point, so the next reload routes from there. For
					// example, a rectangular booth at boundsX 100 with width 40 gives x = 100 +
					// 40/2 = 120. The list is not reordered until a reload.
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ImageView imageView = (ImageView) view;

							UserDatabase.toggleExhibitorVisited(activity,
									b.primaryExhibitorId);

							if (UserDatabase.isExhibitorVisited(activity,
									b.primaryExhibitorId)) {
								b.visited = true;
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));

								RoutePoint routePoint = new RoutePoint();
								if (b.isRectangular) {
									routePoint.coordinateX = b.boundsX + b.boundsWidth
											/ 2;
									routePoint.coordinateY = b.boundsY + b.boundsHeight
											/ 2;
								} else {
									routePoint.coordinateX = b.boundsX;
									routePoint.coordinateY = b.boundsY;
								}

								startRoutePoint = routePoint;
								saveStartRoutePoint();

							} else {
								b.visited = false;
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
							}
							
							imageView.invalidate();
							updateProgressBar();
						}
					});

					routeButton.setVisibility(View.VISIBLE);
					routeButton.setText(SyncEngine.localizeString(activity, "Route"));
					// Shows the route from the row above to this booth. Equal row ids open the
					// single-booth map; otherwise the map shows both booths as start and end.
					routeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Booth startBooth = orderedBooths.get(pos - 1);
							Booth endBooth = orderedBooths.get(pos);

							if (startBooth.rowid == endBooth.rowid) {
								Fragment map = PlacesListFragment
										.handleMapFragmentAction(
												activity,
												place.serverId,
												endBooth.serverId, true);
								addFragment(HitListToVisitFragment.this, map);
							} else {
								HashMap<String, Booth> booths = new HashMap<String, Booth>();
								booths.put("startBooth", startBooth);
								booths.put("endBooth", endBooth);

								Fragment map = new AcceleratedMapWrapperFragment();
								Bundle args = new Bundle();
								args.putLong("id", place.id);
								args.putSerializable("booths", booths);
								args.putBoolean("skipPopup", true);
								args.putBoolean("showStartAndEnd", true);
								map.setArguments(args);

								addFragment(map);

							}
						}
					});
				}
			}

			ListUtils.enforceTextSizeLimits(activity, caption);
			ListUtils.enforceTextSizeLimits(activity, secondaryCaption);
			if (rowMetrics != null) {
				row.setBackgroundColor(Color.parseColor(rowMetrics
						.optString("background-color")));
			}
			return row;
		}
	}

	/**
	 * Loads the saved start for this place. Coordinates default to 0, and a point is adopted only
	 * when both coordinates are above 0; otherwise the field keeps its previous value.
	 */
	void getStartRoutePoint() {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		RoutePoint startRoutePoint = new RoutePoint();

		startRoutePoint.coordinateX = prefs.getFloat(
				"startRoutePointX" + placeServerId, 0);
		startRoutePoint.coordinateY = prefs.getFloat(
				"startRoutePointY" + placeServerId, 0);

		if (prefs.contains("startRouteBooth" + placeServerId)) {
			startRoutePoint.boothRowId = prefs.getLong(
					"startRouteBooth" + placeServerId, 0);
		}

		if (startRoutePoint.coordinateX > 0 && startRoutePoint.coordinateY > 0) {
			this.startRoutePoint = startRoutePoint;
		}
	}

	/**
	 * Returns the bookmarked exhibitor server ids as a quoted, comma-separated list for the booth
	 * query. For ids a and b, toString gives "['a', 'b']", and stripping the brackets leaves "'a',
	 * 'b'". Rows whose isDeleted is 0 or null count, and the HashSet drops duplicates in no fixed
	 * order.
	 */
	public String bookmarkedExhibitorServerIds() {
		
		Set<String> serverIds = new HashSet<String>();

		Cursor c = UserDatabase
				.getDatabase(activity)
				.rawQuery(
						"SELECT exhibitorServerId FROM userExhibitorTags " +
						"WHERE isDeleted = 0 OR isDeleted IS NULL", null);
				
		while (c.moveToNext()) {
			serverIds.add("'" + c.getString(0) + "'");
		}
		c.close();
		
		return serverIds.toString().replaceAll("\\[", "").replaceAll("]", "");
	}
	/**
	 * Stores the start point sent with the broadcast, saves it for this place, and reloads the
	 * route from it.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startRoutePoint = (RoutePoint) intent.getExtras().getSerializable(
					"routePoint");
			saveStartRoutePoint();
			init(false);
		}
	};

	/**
	 * Finds connections with exactly one end in this place. For each, it maps the point on this
	 * place's side to the place at the other end. exitsArray is appended to and is not cleared
	 * here.
	 */
	public HashMap<String, String> findPlaceExits() {
		HashMap<String, String> placeExitRoutePointServerIds = new HashMap<String, String>();
		RouteConnection[] connectionExits;

		connectionExits = RouteConnection
				.getRouteConnectionsMatching(
						activity,
						"WHERE ((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))",
						new String[] { placeServerId, placeServerId,
								placeServerId, placeServerId });

		for (RouteConnection c : connectionExits) {
			if (c.startPlaceServerId.equals(placeServerId)) {
				exitsArray.add(c.startPointServerId);
				placeExitRoutePointServerIds.put(c.startPointServerId,
						c.endPlaceServerId);
			} else {
				exitsArray.add(c.endPointServerId);
				placeExitRoutePointServerIds.put(c.endPointServerId,
						c.startPlaceServerId);
			}
		}

		return placeExitRoutePointServerIds;
	}

	/**
	 * Percentage of bookmarked booths visited. The count is ticked route booths that have an
	 * exhibitor id plus the visited list. The total is the route rows minus the start row, plus
	 * the visited list. With 5 route rows, 1 ticked and 2 visited, (1+2)/(4+2) gives 50%. With no
	 * booths, 0f/0 is NaN, which the int cast turns into 0.
	 */
	void updateProgressBar() {
		int visitedBoothCount = 0;
		for (Booth b : orderedBooths) {
			if(b.primaryExhibitorId != null){
				if (UserDatabase.isExhibitorVisited(activity, b.primaryExhibitorId)) {
					visitedBoothCount++;
				}
			}
		}
		visitedBoothCount += visitedBooths.size();

		int totalBooths = orderedBooths.size() - 1; // don't count the fake
													// entrance point
		totalBooths += visitedBooths.size();
		int percentage = (int) (((float) visitedBoothCount / totalBooths) * 100)
				;
		progressBar.setProgress(percentage);
		visitedTextView.setText(percentage
				+ "% "
				+ SyncEngine.localizeString(activity,
						"hitListVisited", "Visited"));
	}

	/**
	 * Writes the start point under keys suffixed with the place server id. When the point is a
	 * bare coordinate, the booth key is removed, so getStartRoutePoint never pairs new coordinates
	 * with an old booth.
	 */
	void saveStartRoutePoint() {
		SharedPreferences.Editor e = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();

		e.putFloat("startRoutePointX" + placeServerId,
				startRoutePoint.coordinateX);
		e.putFloat("startRoutePointY" + placeServerId,
				startRoutePoint.coordinateY);

		if (startRoutePoint.boothRowId != null) {
			e.putLong("startRouteBooth" + placeServerId,
					startRoutePoint.boothRowId);
		} else {
			e.remove("startRouteBooth" + placeServerId);
		}
		
		e.commit();
	}
	
	/**
	 * Adds two icons: a help icon, which fires the requested-help trigger or else opens the tip
	 * sheet, and a refresh icon, which reruns the load so newly ticked booths move to the visited
	 * list.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(16, 16);
		
		ImageView helpIcon = new ImageView(activity);
		helpIcon.setClickable(true);
		helpIcon.setImageResource(R.drawable.android_help_circled);
		helpIcon.setLayoutParams(layoutParams);
		helpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (helpManager.triggerExists(CONTEXTUAL_HELP_REQUESTED_TRIGGER)) {
					helpManager.forceTrigger(CONTEXTUAL_HELP_REQUESTED_TRIGGER);
				} else {
					openTipSheet();
				}
			}
		});
		menuItems.add(helpIcon);
		
		
		ImageView refreshIcon = new ImageView(activity);
		refreshIcon.setClickable(true);
		refreshIcon.setImageResource(R.drawable.android_quicklist_refresh);
		refreshIcon.setLayoutParams(layoutParams);
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				init(false);
			}
		});
		menuItems.add(refreshIcon);
	}
	
	/**
	 * Opens the localized help text as an HTML page with a close button.
	 */
	private void openTipSheet() {
		HTMLViewFragment htmlViewFragment = new HTMLViewFragment();
		Bundle args = new Bundle();
		
		args.putString("html", SyncEngine.localizeString(activity, "hitListMainHelp",  "<p>Tap <b>Default Entrance</b> to select a new starting point on the map.\n\n" +
						"<p>Tap <b>Route</b> to view the path from the previous location to this exhibitor.\n\n" +
						"<p>To mark an exhibitor as Visited, tap the checkbox next to their name.\n\n" +
						"<p>Tap Refresh to remove visited exhibitors and reload the list.\n\n" +
						"<p>You can view the Exhibitor detail page at any time by tapping on their name."));
		args.putString("title", SyncEngine.localizeString(activity, "Hit List",  "Hit List Help"));
		args.putBoolean("showCloseButton", true);
		htmlViewFragment.setArguments(args);
		
		addFragment(htmlViewFragment);
	}
	
}
