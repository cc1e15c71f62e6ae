/*
 * Builds the "Locate Me" screen, where the user types an exhibitor or room name, picks a match
 * from a filtered list, and is taken to that booth on a map or into a route. When a recent
 * location fix exists and the screen was not opened for routing or from a place, it swaps itself
 * for a map right away. Otherwise a background task loads localized text, list styling and the
 * adapter, then wires the search field and list on the UI thread. A list tap looks up the item's
 * booths and, after a dialog when there are several, calls displayOption. displayOption then shows
 * the map, asks how to route, or calls handleRouting.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Search list fragment; keyboard text changes, list taps and help completion all come back to this
 * instance as listener callbacks.
 */
public class ExhibitorSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener, MapsLocationProvider.MapLocationChanged, HelpManager.ContextualHelpCallback {
	public static final String TAG = "ExhibitorSearchFragment";
	private static final String CAPTION_CONTEXT = "LocateMe";

	private ExhibitorSearchListAdapter listAdapter;

	private EditText searchField;
	/**
	 * Main-thread handler used to debounce and replay list filtering and to delay the keyboard
	 * after help closes.
	 */
	private Handler mHandler = new Handler();

	/**
	 * These styling values and the image loader are set in the background task and read in
	 * onPostExecute, so they are only valid after init has finished.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	JSONObject separatorMetrics;
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
	/**
	 * First visible list row saved in onPause; mUpdateListTask scrolls back to it once and then
	 * resets it to 0.
	 */
	int scrollPosition = 0;
	/**
	 * Booths offered in the multi-booth dialog, in the same order as its items, so a dialog index
	 * maps straight to a booth.
	 */
	ArrayList<Booth> boothArrayList;
	/**
	 * Set only during init, when the arguments hold "routing" and the mapRouting feature is on;
	 * displayOption reads it to choose between routing and plain map display.
	 */
	private boolean routing;
	
	public ExhibitorSearchFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_search_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction(CAPTION_CONTEXT);

		// A missing arguments bundle is replaced with an empty one so the key checks below need no
		// null test.
		Bundle args;
		if (getArguments() != null) {
			args = getArguments();
		} else {
			args = new Bundle();
		}
		
		if (MapsLocationProvider.getInstance(activity).getCurrentLocation() != null 
				&& !args.containsKey("routingFromExhibitorDetail")
				&& !args.containsKey("comingFromPlace")) {
			Date currentDate = MapsLocationProvider.getInstance(activity).getMostRecentDate();
			Date now = new Date();
			// A fix counts as fresh for 30 seconds: a fix taken 20000 ms ago passes and jumps to
			// the map, one taken 45000 ms ago falls through to init.
			if (now.getTime() - currentDate.getTime() <= 30000) {
				final Fragment fragment = new AcceleratedMapWrapperFragment();
				Bundle fragArgs = new Bundle();
				fragArgs.putLong("id", MapsLocationProvider.getInstance(activity).getCurrentLocation().place.id);
				fragment.setArguments(fragArgs);
				
				// This fragment is popped first and the map is added only in the completion
				// callback, so the map replaces the search screen instead of stacking on top of
				// it.
				popLastFragmentSync(new PanesActivity.PopFragmentListener() {
					
					@Override
					public void popFragmentComplete() {
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(ExhibitorSearchFragment.this, fragment);		
						}
					}
				});
				// Returning here skips init, so the search field and list are never wired on this
				// path.
				return;
			}
		}
		
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Saved so that a later list refresh, such as the one after coming back from another
		// fragment, can scroll to the same row.
		scrollPosition = lv.getFirstVisiblePosition();
	}

	private void init() {
		new InitializeExhibitorSearchTask().execute();
	}
	
	/**
	 * Does the slow setup off the UI thread and hands the results to onPostExecute through its own
	 * fields and the fragment's fields.
	 */
	private class InitializeExhibitorSearchTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Prompt text chosen in the background and applied to the search field in onPostExecute.
		 */
		String hint;
		String secondPassServerId;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Create the search input label text
			if (SyncEngine.isFeatureEnabled(activity, "locateMeSearchRooms", true)) {
				// Rooms and exhibitors are interchangeable		
				hint = SyncEngine.localizeString(activity, "What exhibitor or room is near you?", "What exhibitor or room is near you?", CAPTION_CONTEXT);
			} else {
				// Strictly exhibitors
				hint = SyncEngine.localizeString(activity, "What exhibitor do you see near you?", "What exhibitor do you see near you?", CAPTION_CONTEXT);
			}
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			separatorMetrics = listMetrics.optJSONObject("section-header");

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			
			// The adapter is built here but attached to the ListView only in onPostExecute,
			// because views may only be touched on the UI thread.
			listAdapter = new ExhibitorSearchListAdapter(activity, R.id.caption, imageLoader, disclosureIconPath, imageDisplayOptions);
			
			if (getArguments()  != null 
					&& getArguments().containsKey("routing")
					&& SyncEngine.isFeatureEnabled(activity, "mapRouting", false)) { 
				routing = true;
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread after setup and expects parentView to hold the inflated search
		 * layout.
		 */
		@Override
		public void onPostExecute(Void result) {
			// Set the view title
			setActionBarTitle(SyncEngine.localizeString(activity, "Locate Me", "Locate Me", CAPTION_CONTEXT));


			// Uses the same feature check as the hint, so the help template matches the prompt
			// shown.
			if (SyncEngine.isFeatureEnabled(activity, "locateMeSearchRooms", true)) {
				helpManager.trigger("ch_tmpl_locate_me_rooms", ExhibitorSearchFragment.this);
			} else {
				helpManager.trigger("ch_tmpl_locate_me", ExhibitorSearchFragment.this);
			}
			
			// Init search field
			searchField = (EditText) parentView.findViewById(R.id.searchText);
			searchField.addTextChangedListener(ExhibitorSearchFragment.this);
			searchField.setHint(hint);
			searchField.setSingleLine(true);
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId,
						KeyEvent keyEvent) {
					boolean handled = false;
					// Treats a hardware key event, IME_NULL or the Done action as "search
					// finished" and only hides the keyboard; the list is already filtered as the
					// user types.
					if (keyEvent != null || actionId == EditorInfo.IME_NULL
							|| actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
						handled = true;
					}
					return handled;
				}
			});
			
			LinearLayout searchBar = (LinearLayout) parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
			ListUtils.applySearchBarMetrics(activity, searchBar);
			
			// Init results list
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The list gets only vertical margins from the "table" padding, when there is one.
				if (padding != null) {
					// optInt yields 0 for a missing key, so padding {"top":8} gives margins (0, 8,
					// 0, 0).
					params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				}
				lv.setLayoutParams(params);
				if (tableMetrics.has("background-color")) {
					lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
				}
			}
			
			lv.setAdapter(listAdapter);
			lv.setOnItemClickListener(ExhibitorSearchFragment.this);
			
			// In case we're back from another fragment
			// Reapply search results
			final String searchText = searchField.getText().toString();
			// A non-empty field here means the text survived a trip back from another fragment, so
			// the filter is run at once instead of waiting for a keystroke.
			if (searchText.length() > 0) {
				// Removing the callback first keeps the update from running twice if a debounced
				// update is already queued.
				mHandler.removeCallbacks(mUpdateListTask);
				mHandler.post(mUpdateListTask);
			}
			
			showKeyboard(searchField);
		}
	}
	
    /**
     * Applies the current field text to the adapter and refreshes the list, then restores the
     * scroll position saved in onPause, if any.
     */
    private Runnable mUpdateListTask = new Runnable() {
        public void run() {
            String searchString = searchField.getText().toString();

            listAdapter.setSearchText(searchString);
            listAdapter.notifyDataSetChanged();
            if (scrollPosition != 0) {
            	ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            	lv.setSelectionFromTop(scrollPosition, 0);
            	scrollPosition = 0;
            }
        }
    };
    
	@Override
	public void afterTextChanged(Editable s) {
		// Debounce list updates while typing
		mHandler.removeCallbacks(mUpdateListTask);
		// Each keystroke cancels the queued update and starts a new 500 ms wait: typing "abc" 200
		// ms apart runs one update 500 ms after the "c".
		mHandler.postDelayed(mUpdateListTask, 500);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void newLocation(MapLocation location) {}

	@Override
	public void onContextualHelpComplete(String trigger) {
		// The field is null until onPostExecute has run, so nothing is scheduled for help that
		// closes before init ends.
		if (searchField != null) {
			// The keyboard is reopened 250 ms after the help overlay closes, not at once.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showKeyboard(searchField);
				}
			}, 250);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, String> currentResult = listAdapter.getItem(position);
		// Columns used later: index 1 is the booth number, 4 the place serverId, 5 the booth
		// serverId.
		String sql = "SELECT DISTINCT booths.rowid as _id, number, places.name, places.rowid, places.serverId, booths.serverId FROM booths LEFT OUTER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId INNER JOIN places ON booths.placeId = places.rowid";
		// The same id is matched against an exhibitor id when the row is an exhibitor, or against
		// a booth rowid when it is not, such as a room.
		if (currentResult.get("exhibitor") != null) {
			sql += " WHERE boothExhibitors.exhibitorId = ?";
		} else {
			sql += " WHERE booths.rowid = ?";
		}
		// Largest booth area comes first, so the biggest booth heads the choice dialog.
		sql += " ORDER BY (booths.boundsHeight * booths.boundsWidth) DESC";
		
		QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery(sql, new String[] {Long.toString(id)});
		final HashMap<String, String> exhibHash = listAdapter.getItem(position);
		// Logs the located item's serverId together with its list position.
		UserDatabase.logAction(activity, "ExhibitorLocated", exhibHash.get("serverId"), Integer.toString(position));
		
		// Several booths open a choice dialog, one booth goes straight to displayOption, and zero
		// rows do nothing.
		if (cursor.getCount() > 1) {
			hideKeyboard();
			
			AlertDialog.Builder mapAlert = new AlertDialog.Builder(activity);
			
			// Custom bold title view for the longer dialog text
			final TextView myTitle = new TextView(activity);
			myTitle.setTypeface(Typeface.DEFAULT_BOLD);
			int paddingDp = 5;
			int paddingPx = Utils.dpToPx(activity, paddingDp);
			myTitle.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
			myTitle.setText(SyncEngine.localizeString(activity, "Multiple Booths", "This exhibitor has multiple booths. Which one is closest to you?", CAPTION_CONTEXT));
			mapAlert.setCustomTitle(myTitle);
			
			boothArrayList = new ArrayList<Booth>();
			// Sized from the row count so each booth number lines up with the booth of the same
			// index in boothArrayList.
			String[] boothNumbersArray = new String[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()){
				Booth curBooth = new Booth();
				curBooth.number = cursor.getString(1);
				curBooth.placeServerId = cursor.getString(4);
				curBooth.serverId = cursor.getString(5);
				boothArrayList.add(curBooth);
				boothNumbersArray[i] = curBooth.number;
				i++;
			}
			mapAlert.setItems(boothNumbersArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					Booth selectedBooth = boothArrayList.get(item);
					final String placeServerId = selectedBooth.placeServerId;
					final String boothServerId = selectedBooth.serverId;
					displayOption(placeServerId, boothServerId);
				}
			});
			// A null listener makes Cancel just close the dialog.
			mapAlert.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null);;
			AlertDialog mapOptionsDialog = mapAlert.create();
			mapOptionsDialog.show();
		} else if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			final String placeServerId = cursor.getString(4);
			final String boothServerId = cursor.getString(5);
			displayOption(placeServerId, boothServerId);
		}
	}

	/**
	 * Delays the action by 500 ms while the keyboard is hidden right away. A routing request from
	 * exhibitor detail goes to handleRouting, and so does the routing flag when a current location
	 * exists. The routing flag without a location asks the user what to do, and any other case
	 * shows the booth on the map.
	 */
	public void displayOption(final String placeServerId, final String boothServerId) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bundle args = getArguments();
				if (args != null && args.containsKey("routingFromExhibitorDetail")) {
					handleRouting(placeServerId, boothServerId);				
				} else if (routing) {
					if (MapsLocationProvider.getInstance(activity).getCurrentLocation() != null) {
						handleRouting(placeServerId, boothServerId);
						
					} else {

						// We're not centered on a location, might be a saved interactive start or end point
						hideKeyboard();
						SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);		
						
						ArrayList<String> itemList = new ArrayList<String>();

						// "Route to Here" or "Route from Here"?
						if (!prefs.contains("interactiveEndLocation")) {
							// A saved interactive end point means this booth should be the route
							// start, so the first item's wording flips; either way item 0 leads to
							// handleRouting.
							itemList.add(SyncEngine.localizeString(activity, "Route to Here", "Route to Here", CAPTION_CONTEXT));
						} else {
							itemList.add(SyncEngine.localizeString(activity, "Route from Here", "Route from Here", CAPTION_CONTEXT));
						}
						itemList.add(SyncEngine.localizeString(activity, "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));	

						final String[] items = itemList.toArray(new String[itemList.size()]);

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "Found Booth", "Found Booth", CAPTION_CONTEXT));
						builder.setItems(items, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface, int id) {
								if (id == 0) {
									handleRouting(placeServerId, boothServerId);

								} else {
									// Choosing "Set as Current Location" drops any saved end point
									// before showing the booth on the map with the you-are-here
									// marker.
									SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
									if (prefs.contains("interactiveEndLocation")) {
										prefs.edit().remove("interactiveEndLocation").commit();
									}

									Bundle bundle = new Bundle();
									bundle.putBoolean("clickThroughAllowed", true);
									bundle.putBoolean("showYouAreHere", true);
									PlacesListFragment.handleMapAction((PanesActivity)activity, 
											placeServerId, 
											boothServerId, 
											ExhibitorSearchFragment.this, 
											bundle);
								}
							}
						});
						builder.show();
					}
				} else {
					// Show the booth on the map
					Bundle bundle = new Bundle();
					bundle.putBoolean("clickThroughAllowed", true);
					bundle.putBoolean("showYouAreHere", true);
					PlacesListFragment.handleMapAction((PanesActivity)activity, 
							placeServerId, 
							boothServerId, 
							ExhibitorSearchFragment.this, 
							bundle);
				}
			}
		}, 500);
		hideKeyboard();
	}
	
	/**
	 * Clears any saved route, then fills the bundle for a new map fragment in one of three ways:
	 * from exhibitor detail, from a current or saved location, or with no booths when no start is
	 * known. The map is added only when the activity is a FragmentLauncher.
	 */
	public void handleRouting(final String placeServerId, final String boothServerId) {
		Fragment fragment = new AcceleratedMapWrapperFragment();
		Bundle bundle = new Bundle();
		Bundle args = getArguments();
		
		// Clear Saved Route
		FMApplication.clearSavedRoute();
		
		hideKeyboard();

		// From exhibitor detail, the destination comes from the "destinationBooth" argument and
		// the booth picked here is the start; its rowid and its place rowid are looked up from its
		// serverId.
		if (args != null && args.containsKey("routingFromExhibitorDetail")) {
			// Routing from Exhibitor Detail
			bundle.putBoolean("DrawRoute", true); 

			bundle.putString("destinationBoothServerId", args.getString("destinationBooth"));
			QueryResults startCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[] {boothServerId});
			startCursor.moveToFirst();

			bundle.putLong("initialBoothId", startCursor.getLong(0));
			bundle.putBoolean("skipPopup", true);

			QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT places.rowid FROM places INNER JOIN booths ON booths.placeId = places.rowid WHERE booths.rowid = ?", new String[] {startCursor.getString(0)});
			cursor.moveToFirst();

			bundle.putLong("id", cursor.getLong(0));

		} else {
			// Routing from the current or a saved location
			MapLocation currentLocation = MapsLocationProvider.getInstance(activity).getCurrentLocation();

			// With a live location, the start booth comes from that location, the picked booth is
			// the end, and the map opens on the current place.
			if (currentLocation != null) {
				Booth b = Booth.getBoothMatching(activity, "WHERE serverId = ?", new String[]{ boothServerId });
				Booth startBooth = Booth.loadBoothFromLocation(currentLocation);

				HashMap<String, Booth> booths = new HashMap<String, Booth>();
				booths.put("startBooth", startBooth);
				booths.put("endBooth", b);
				bundle.putSerializable("booths", booths);
				bundle.putLong("id", currentLocation.place.id);
				bundle.putBoolean("showStartAndEnd", true);

			} else {

				SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
				// With a saved end point, only the picked booth goes into the bundle, under
				// "startBooth", and the place id is set only if the place query returns a row.
				if (prefs.contains("interactiveEndLocation")) {
					Booth endBooth = Booth.getBoothMatching(activity, "WHERE serverId = ?", new String[]{ boothServerId });

					HashMap<String, Booth> booths = new HashMap<String, Booth>();
					booths.put("startBooth", endBooth);
					bundle.putSerializable("booths", booths);
					bundle.putLong("initialBoothId", endBooth.rowid);

					QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT places.rowid FROM places INNER JOIN booths ON booths.placeId = places.rowid WHERE booths.rowid = ?", new String[] {Long.toString(endBooth.rowid)});
					if (cursor.moveToFirst()) {
						bundle.putLong("id", cursor.getLong(0));
					}

				} else if (prefs.contains("selectedBooth")) {
					// The 0 default is not reached, since this branch runs only when the key
					// exists.
					long savedStart = prefs.getLong("selectedBooth", 0);

					QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT places.rowid FROM places INNER JOIN booths ON booths.placeId = places.rowid WHERE booths.rowid = ?", new String[] {Long.toString(savedStart)});
					cursor.moveToFirst();

					Booth endBooth = Booth.getBoothMatching(activity, "WHERE serverId = ?", new String[]{ boothServerId });
					Booth startBooth = Booth.getBoothMatching(activity, "WHERE rowid = ?", new String[]{ Long.toString(savedStart) });

					HashMap<String, Booth> booths = new HashMap<String, Booth>();
					booths.put("startBooth", startBooth);
					booths.put("endBooth", endBooth);
					bundle.putSerializable("booths", booths);
					bundle.putLong("id", cursor.getLong(0));
					bundle.putBoolean("showStartAndEnd", true);
				}
			}
		}
		
		fragment.setArguments(bundle);
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, fragment);		
		}
	}
}
