/*
 * Shows a two-level picker for event filters and keeps the selection in an EventFilterCache.
 * onActivityCreated reads the session type, parent track, track type and preselected tracks from
 * the arguments, then init builds both list panes and runs InitializeFiltersTask. That task loads
 * the saved cache into savedFilters and a working copy into currentFilters. If more than one track
 * type is available, the primary pane lists the types and tapping one slides in a secondary pane
 * of tracks; otherwise the primary pane shows the tracks directly. Tapping a track toggles it in
 * currentFilters and rebuilds the list so its counts change. Apply persists currentFilters and
 * copies them into savedFilters, and cancelling restores currentFilters from savedFilters.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Screen state is held in fields shared by the lifecycle methods, the click listeners and the
 * background tasks. The tasks write savedFilters, currentFilters, isDualPane and
 * currentFilterType, and the UI callbacks read them afterwards.
 */
public class EventFilterSelectionFragment extends TimedFragment 
{
	public static final String TAG = "EventFilterSelectionFragment";
	public static final String CAPTION_CONTEXT = "Events";
	public static final String NULL_FILTER_SELECT_KEY = "NULL_FILTER_SELECT_KEY";
	/**
	 * Key used for tracks whose trackType column is NULL. The queries turn it into "trackType IS
	 * NULL", and TracksFilterListAdapter uses it to look up that group in currentFilters.caches.
	 */
	private static final String NULL_TRACK_TYPE = "track";
	
	boolean initialized = false;
	
	
	View filterControls;
	/**
	 * The three metrics objects come from the theme's "default" list metrics in onCreateView.
	 * initListPane reads them for list margins, background colour and row separators, and each one
	 * may be null.
	 */
	JSONObject rowMetrics;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	
	/**
	 * These come from the fragment arguments or the parent intent extras. A null parentTrack means
	 * top-level tracks, and a null sessionType becomes "typeId <= 0" in generateTrackList.
	 */
	String sessionType = null;
	String parentTrack = null;
	String selectedType = null;
	Map<String, String> preSelectedTracks;
	Map<String, Integer> trackSubtotals;

	/**
	 * savedFilters mirrors what was last persisted. currentFilters is the working copy that track
	 * taps edit, and it is replaced by a copy of savedFilters when the user confirms a cancel.
	 */
	EventFilterCache savedFilters;
	EventFilterCache currentFilters;
	
	/**
	 * Set to true in InitializeFiltersTask when there is more than one track type to choose from.
	 * It decides which pane UpdateTracksTask refreshes and whether back needs to confirm before
	 * closing.
	 */
	boolean isDualPane = false;
	
	Bundle extras = null;

	String selectionKey = null;
	
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	
	String disclosureIconPath;
	Drawable checkmarkIcon;
	
	View primaryListPane;
	View secondaryListPane;
	
	TextView cancelButton;
	TextView clearFilterType;
	
	/**
	 * The track type whose tracks are listed and toggled. It is null while the dual-pane type list
	 * is showing, and it is also the key passed to containsFilter, addFilter and clearFilters.
	 */
	String currentFilterType = null;

	TextView clearAll;
	TextView apply;
	
	/**
	 * Set by every track tap and cleared by apply or clear. onBackPressed reads it to decide
	 * whether discarding the selection needs a confirmation dialog.
	 */
	boolean filtersChanged = false;
	
	public EventFilterSelectionFragment()
	{
		super();
		fragmentTag = TAG;
	}
	
	/**
	 * Reads the title and rowId of the first track row with this serverId and passes them to the
	 * translation helper with the current sync language. The result is the text shown for the
	 * track, or its translation.
	 */
	public static String getTrackTitle(Context ctx, String serverId)
    {
    	FMDatabase db = FMDatabase.getDatabase(ctx); 
    	QueryResults c = db.rawQuery("SELECT title, rowId FROM tracks WHERE serverId = ?", new String [] {serverId});
    	c.moveToFirst();
    	String trackTitle = Utils.getTrackTranslation(ctx, "title", c.getString(0), SyncEngine.getLanguage(ctx), c.getString(1));
    	return trackTitle;  
    }
	
	/**
	 * Collects, in list order, the ids of tracks that have at least one session matching the full
	 * filter set. It walks the top-level tracks from topLevelTracks and then their descendants
	 * depth-first through addTracks, and skips ids already collected. Any exception is logged
	 * silently, and whatever was gathered up to that point is returned.
	 */
	public static List<String> fetchTrackIds(Context ctx, String selectedType, String sessionType, String parentTrack, Map<String, String> preSelectedTracks)
    {
    	List<String> allTracks = new ArrayList<String>();
    	try
    	{
    		EventFilterCache cache = EventFilterCache.getCache(ctx, sessionType, parentTrack, selectedType, preSelectedTracks);
    	
    		// Uses the two-argument overload, so the counts reflect all active filters, including
    		// those of selectedType.
    		Map<String, Integer> trackCounts = getTrackCounts(ctx, cache, selectedType, sessionType, parentTrack);
        	Map<String, Object> trackHierarchy = FMDatabaseConveniences.cachedTrackHierarchy(ctx);
        	HashMap<String, ArrayList<String>> tracksByParentId =  (HashMap<String, ArrayList<String>>) trackHierarchy.get("tracks");

        	QueryResults c = topLevelTracks(ctx, selectedType, parentTrack);
        	while (c.moveToNext())
        	{
        		String id = c.getString(0);
        		// A track with no count entry, or with a count of 0, is skipped together with its
        		// whole subtree, because its children are only visited from here.
        		if (trackCounts.containsKey(id) && trackCounts.get(id) > 0)
        		{
        			if (!allTracks.contains(id))
        			{
        				allTracks.add(id);
        			}
        			
	        		List<String> subtracks = tracksByParentId.get(id);
	        		if (subtracks != null && subtracks.size() > 0)
	        		{
	        			addTracks(allTracks, subtracks, tracksByParentId, trackCounts);
	        		}
        		}
        	}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		FMApplication.handleSilentException(ex);
    	}
		return allTracks;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// The base class helper inflates event_filter_list. The metrics, image loader and icons
    	// below are read before any list pane is initialised.
    	View v = onCreateView(inflater, container, savedInstanceState, R.layout.event_filter_list);
    	if (!initialized)
    	{
	    	
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
	    	
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			checkmarkIcon = getResources().getDrawable(R.drawable.checked);
    	}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		extras = getArguments();

		// A present but empty arguments bundle falls back to the extras of the parent activity's
		// intent. A parent-less activity keeps the empty bundle, so every getString below returns
		// null.
		if (extras != null && extras.isEmpty())
		{
			Activity parent = activity.getParent();
			if (parent != null) {
        		Intent intent = parent.getIntent();
        		extras = intent.getExtras();
			}
		}
		sessionType = extras.getString("type");
		parentTrack = extras.getString("parentTrack");
		selectedType = extras.getString("trackType");
		preSelectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
		trackSubtotals = new HashMap<String, Integer>();
		// Field from the base class; it is set false so the quick access bar is not shown on this
		// screen.
		quickAccessBarVisible = false;
		
		init();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The bar icon is disabled while the Close/Cancel button sits on the right. close() undoes
		// both before leaving.
		defaultBar.setIconEnabled(false);
		defaultBar.addViewToRight(cancelButton);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Handles three cases. With the secondary track pane open, back returns to the type list,
	 * asking for confirmation first if anything was toggled. In single-pane mode with changes,
	 * back asks before closing the fragment. Otherwise it closes at once. The primary list is
	 * redrawn afterwards so its "n Filters Selected" captions match currentFilters; this redraw
	 * runs immediately, even while a dialog is still showing.
	 */
	@Override
	public void onBackPressed(boolean hardwarePressed)
	{
		if (secondaryListPane.getVisibility() == View.VISIBLE)
		{
			if (!filtersChanged)
			{
				closeTrackSelection();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));
	            builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
	               
	            	@Override
	            	public void onClick(DialogInterface dialog, int id) {
	            		// A copy is used so later taps edit a separate object and cannot change
	            		// savedFilters.
	            		currentFilters = new EventFilterCache(savedFilters);
	                    dialog.dismiss();
	            		closeTrackSelection();
	                }
	            });
	            
	            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
	               
	            	@Override
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	                }
	            });
	            
	            builder.setCancelable(true);
	            builder.show();
			}
			
		}
		else if (!isDualPane && filtersChanged)
		{
			// Copied into a final local so the dialog's anonymous listener can use it after this
			// method returns.
			final boolean hardwareBackPressed = hardwarePressed;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel this selection?"));
            builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
               
            	@Override
            	public void onClick(DialogInterface dialog, int id) {
            		currentFilters = new EventFilterCache(savedFilters);
                    dialog.dismiss();
                    close(hardwareBackPressed);
                }
            });
            
            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
               
            	@Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            
            builder.setCancelable(true);
            builder.show();
		}
		else
		{
			close(hardwarePressed);
		}
		invalidatePrimaryList();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) 
	{
		// "Clear All" belongs to the type list of the dual-pane mode. InitializeFiltersTask and
		// closeTrackSelection show it, and LoadTracksTask hides it when a track list slides in.
		clearAll = new TextView(activity);
    	clearAll.setText(SyncEngine.localizeString(activity, "Clear All"));
    	Utils.applyNavBarTheme(activity, clearAll);
    	clearAll.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View view) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));
	            builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
	               
	            	@Override
	            	public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	            		clearAllFilters();
	                }
	            });
	            
	            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
	               
	            	@Override
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	                }
	            });
	            
	            builder.setCancelable(true);
	            builder.show();
			}
    	});
    	menuItems.add(clearAll);
    	// Both buttons start hidden; InitializeFiltersTask makes one of them visible once it knows
    	// which mode applies.
    	clearAll.setVisibility(View.GONE);
    	
    	
		// "Apply" is shown whenever a track list is on screen, both in single-pane mode and in the
		// secondary pane.
		apply = new TextView(activity);
		apply.setText(SyncEngine.localizeString(activity, "Apply"));
		Utils.applyNavBarTheme(activity, apply);
		apply.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View view) 
			{
				applyFilters();
			}
    	});
		menuItems.add(apply);
		apply.setVisibility(View.GONE);
	}

	/**
	 * initMenu has to run first, because the task's onPostExecute uses primaryListPane,
	 * secondaryListPane and cancelButton.
	 */
	protected void init()
	{
		initMenu();
    	new InitializeFiltersTask().execute();
	}
    
	
	
    protected void initMenu()
    {	
    	primaryListPane = findViewById(R.id.primary_filter_pane);
    	initListPane(primaryListPane);
    	
    	secondaryListPane = findViewById(R.id.secondary_filter_pane);
    	initListPane(secondaryListPane);
    	
    	// The button is built only once, so onResume's addViewToRight and close's
    	// removeViewFromRight always act on the same view instance.
    	if (cancelButton == null)
    	{
    		cancelButton = new TextView(activity);
    		cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
    		cancelButton.setTextColor(Color.WHITE);
    		cancelButton.setOnClickListener(new View.OnClickListener()
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				onBackPressed(false);
    			}
        	});
    	}
    }
    
    /**
     * Styles one pane's ListView from the theme metrics. The table padding becomes top and bottom
     * layout margins, an optional background colour is applied, and the row separator sets the
     * divider colour and a thickness given in dp and converted to pixels.
     */
    protected void initListPane(View listPane)
    {
    	if (isCustomBackgroundEnabled())
		{
			Utils.applyBackgroundWebView(activity, listPane);
		}
    	
    	ListView lv = (ListView) listPane.findViewById(R.id.filter_list);
    	if (tableMetrics != null)
    	{
	    	JSONObject padding = tableMetrics.optJSONObject("padding");
	    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	if (padding != null)
	    	{
	    		// optInt returns 0 for a missing key, so a padding object without "top" or
	    		// "bottom" leaves that margin at 0.
	    		layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
	    	}
	    	lv.setLayoutParams(layoutParams);
	    	if (tableMetrics.has("background-color"))
	    	{
	    		lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
	    	}
    	}
    	
    	//separator
    	if (rowMetrics != null && rowMetrics.has("separator"))
    	{
	    	JSONObject separator = rowMetrics.optJSONObject("separator");
	    	ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
	    	lv.setDivider(color);
	    	lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
    	}
    }
    
    /**
     * Restores the bar icon and removes the right-hand button, then calls TimedFragment's
     * onBackPressed directly so this class's confirmation logic is not run again.
     */
    protected void close(boolean hardwarePressed)
    {
    	defaultBar.setIconEnabled(true);
    	defaultBar.removeViewFromRight(cancelButton);
    	super.onBackPressed(hardwarePressed);
    }
    
    
    /**
     * Returns from the secondary pane to the type list. It swaps Apply for Clear All, resets the
     * button label and title, and clears currentFilterType. It then restarts timing as a
     * filter-type selection.
     */
    protected void closeTrackSelection()
    {
    	clearAll.setVisibility(View.VISIBLE);
    	apply.setVisibility(View.GONE);
    	hideSecondaryList();
    	cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
    	setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Events%%"));
		currentFilterType = null;
		stopTiming();
		startFilterTypeSelectionTimer();
    }
    
    /**
     * Persists the working copy and makes savedFilters a fresh copy of it. filtersChanged is reset
     * before calling onBackPressed(false) so no confirmation appears: in the secondary pane this
     * returns to the type list, and in single-pane mode it closes the fragment. Listeners are
     * notified last.
     */
    protected void applyFilters()
    {
		EventFilterCache.saveCache(activity, currentFilters);
		savedFilters = new EventFilterCache(currentFilters);
		UserDatabase.logAction(activity, "Events - Applied Filters", sessionType, currentFilterType);
		filtersChanged = false;
		onBackPressed(false);
		FMPanesActivity.onEventFiltersUpdated(activity, sessionType);
    }
    
    /**
     * Clears every type in both the saved and working caches and persists at once, without waiting
     * for Apply. Both panes are redrawn because either may show checkmarks or counts.
     */
    protected void clearAllFilters()
    {
    	savedFilters.clearAllFilters();
    	currentFilters.clearAllFilters();
    	EventFilterCache.saveCache(activity, currentFilters);
		UserDatabase.logAction(activity, "Events - Cleared All Filters", sessionType, currentFilterType);
		ListView lv = (ListView) primaryListPane.findViewById(R.id.filter_list);
		lv.invalidateViews();
		lv = (ListView) secondaryListPane.findViewById(R.id.filter_list);
		lv.invalidateViews();
		FMPanesActivity.onEventFiltersUpdated(activity, sessionType);
		filtersChanged = false;
    }
    
    /**
     * Themes the per-type clear button in the filter controls bar and wires it. The prompt appears
     * only when currentFilters.hasFilters() is true, which covers filters of any type, not just
     * the current one. The label is then filled in asynchronously.
     */
    protected void initClearFilterButton()
    {
    	Utils.applyNavBarBackground(activity, clearFilterType);
    	Utils.applyNavBarTheme(activity, clearFilterType);
    
    	clearFilterType.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View view)
			{
				if (currentFilters.hasFilters())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to clear all selections?"));
		            builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
		               
		            	@Override
		            	public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		            		clearTypeFilters();
		                }
		            });
		            
		            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
		               
		            	@Override
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		                }
		            });
		            
		            builder.setCancelable(true);
		            builder.show();
				}
			}
    	});
    	updateClearFilterButton();
    }
    

	
	/**
	 * Removes only currentFilterType's selections from both caches and persists at once. It then
	 * refreshes whichever pane is visible and the clear button label.
	 */
	protected void clearTypeFilters()
	{
		savedFilters.clearFilters(currentFilterType);
		currentFilters.clearFilters(currentFilterType);
		EventFilterCache.saveCache(activity, currentFilters);
		
		UserDatabase.logAction(activity, "Events - Cleared Filters", sessionType, currentFilterType);
		invalidateVisibleList();
		FMPanesActivity.onEventFiltersUpdated(activity, sessionType);
		updateClearFilterButton();
		filtersChanged = false;
	}
	
	/**
	 * Builds the clear button label on a background thread. When the current type has selections,
	 * the count is the number of event ids matching all current filters, and it replaces the first
	 * "%i" in the localized template; for example, 12 matching events gives "12 Events Selected -
	 * Tap to Clear". With no selection for this type the label is the fixed text "Nothing
	 * Selected".
	 */
	protected void updateClearFilterButton()
    {
		new AsyncTask<Void, Void, String>()
		{
			@Override
			public String doInBackground(Void... params) 
			{
				String label;
				if (currentFilters.hasTypeFilters(currentFilterType))
				{
					int scheduleCount = 0;
					List<String> eventIds = currentFilters.getMatchingEventIds(activity, sessionType, false);
					if (eventIds != null)
					{
						scheduleCount = eventIds.size();
					}
					label = SyncEngine.localizeString(activity, "EventsFilterNumSelectedInTrack", "%i Events Selected - Tap to Clear");
					label = label.replaceFirst("%i", Integer.toString(scheduleCount));
				}
				else
				{
					label = "Nothing Selected";
				}
				return label;
			}
			
			@Override
			public void onPostExecute(final String label)
			{
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() 
					{
						clearFilterType.setText(label);
					}
				});
			}
		}.execute();
    	
    }
	
	/**
	 * Regenerates the track list for the current type so the session counts and checkmarks reflect
	 * the new selection.
	 */
	protected void updateVisibleTracks()
	{
		new UpdateTracksTask(currentFilterType).execute();
	}
    
    /**
     * Type-list timing uses sessionType as its id and has no sub-id. Track-list timing below adds
     * currentFilterType as the sub-id, so that field must be set before calling it.
     */
    protected void startFilterTypeSelectionTimer()
	{
    	setTimedAction("Events - Filter Type Selection");
    	setTimedId(sessionType);
		setTimedSubId(null);
	}
	
	protected void startFilterSelectionTimer()
	{
		setTimedAction("Events - Filter Selection");
    	setTimedId(sessionType);
		setTimedSubId(currentFilterType);
	}
	
	/**
	 * Adapter for a list of Track rows. Each title is indented by four spaces per hierarchy level
	 * and followed by the session count; for example, a level-2 track with 5 sessions shows "
	 * Title (5)". A checkmark is visible when currentFilters holds the track under
	 * currentFilterType.
	 */
	private class TracksListAdapter extends BaseAdapter
	{
		Context ctx;
		List<Track> tracks;
		LayoutInflater inflater; 
		
		public TracksListAdapter(Context ctx, List<Track> tracks)
		{
			super();
			this.ctx = ctx;
			this.tracks = tracks;
			this.inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() 
		{
			return tracks.size();
		}

		@Override
		public Object getItem(int i) 
		{
			return tracks.get(i);
		}

		@Override
		public long getItemId(int i) 
		{
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) 
		{
			View view;
        	ListViewHolder holder;
			// A new row view gets its holder and checkmark drawable once. Recycled views reuse the
			// holder stored in the tag, so the checkmark visibility must be reset on every bind.
			if (convertView == null)
			{
				view = ListUtils.getListLayout(ctx);
				
            	holder = new ListViewHolder();
            	holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				holder.arrow.setImageDrawable(checkmarkIcon);
				holder.arrow.setVisibility(View.INVISIBLE);
				
				view.setTag(holder);
			}
			else
			{
            	view = convertView;
            	holder = (ListViewHolder) view.getTag();
			}
			
			Track track = tracks.get(position);

			// Each bind queries the database for the title through getTrackTitle.
			String title = getTrackTitle(ctx, track.serverId);
			if (track.level > 0)
			{
				for (int i = 0; i < track.level; i++) {
					title = "    "+title;
				}
			}
			title += " ("+track.sessionsCount+")"; 
			holder.listTitle.setText(title);
			if (currentFilters.containsFilter(currentFilterType, track.serverId))
			{
				holder.arrow.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.arrow.setVisibility(View.INVISIBLE);
			}

			return view;
		}
		
	}
	
	/**
	 * Adapter for the track-type list. Each row reads "Filter by <type>", and its caption shows
	 * how many filters that type has in currentFilters, or is hidden when there are none.
	 */
	private class TracksFilterListAdapter extends BaseAdapter
	{
		Context ctx;
		List<TrackType> trackTypes;
		LayoutInflater inflater; 
		
		public TracksFilterListAdapter(Context ctx, List<TrackType> trackTypes)
		{
			super();
			this.ctx = ctx;
			this.inflater = LayoutInflater.from(ctx);
			this.trackTypes = trackTypes;
		}
		
		@Override
		public int getCount() 
		{
			return trackTypes.size();
		}

		@Override
		public Object getItem(int i) 
		{
			return trackTypes.get(i);
		}

		@Override
		public long getItemId(int i) 
		{
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) 
		{
			View view;
        	ListViewHolder holder;
			if (convertView == null)
			{
				view = ListUtils.getListLayout(ctx);
				
            	holder = new ListViewHolder();
            	holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
            	holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				view.setTag(holder);
			}
			else
			{
            	view = convertView;
            	holder = (ListViewHolder) view.getTag();
			}
			
			TrackType trackType = trackTypes.get(position);

			String filterByText = SyncEngine.localizeString(activity, "Filter by %@", "Filter by %@", CAPTION_CONTEXT);
			filterByText = filterByText.replace("%@", trackType.displayText);
			holder.listTitle.setText(filterByText);
			
			
			// A null trackType is looked up under the "track" key, the same key the queries use
			// for NULL types.
			String type = (trackType.trackType != null ? trackType.trackType : NULL_TRACK_TYPE);
			if (currentFilters.caches.containsKey(type))
			{
				EventFilterCache.TypeFilters filters = currentFilters.caches.get(type);
				int tracksSelected = filters.filterCount();
				if (tracksSelected > 0)
				{
					// The word is chosen by count; with the default template, 1 gives "1 Filter
					// Selected" and 3 gives "3 Filters Selected".
					String s = (tracksSelected == 1 ? "Filter" : "Filters");
					String filterString = SyncEngine.localizeString(activity, s);
					String label = SyncEngine.localizeString(activity, "selectedTrackCount", "%i %@ Selected").replace("%@", filterString);
					label = label.replace("%i", Integer.toString(tracksSelected));
					holder.listCaption.setText(label);
					holder.listCaption.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.listCaption.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.listCaption.setVisibility(View.GONE);
			}

			return view;
		}
		
	}

    /**
     * Builds the ordered, indented track list for one type. The query selects distinct tracks of
     * that type that have scheduled sessions with typeId at or below sessionType, or at or below 0
     * when sessionType is null. It is optionally limited to the parent's subtree and to events
     * matching the other filters. Rows are indexed with a level and a session count, and the index
     * is then emitted in hierarchy order. Any exception is logged and the list built so far is
     * returned.
     */
    protected List<Track> generateTrackList(final EventFilterCache cache, final String selectedType, final String sessionType, final String parentId)
    {
    	final List<Track> trackList = new ArrayList<Track>();
    	try
    	{
    		QueryBuilder query = new QueryBuilder("SELECT DISTINCT tracks.serverId, tracks.parentServerId");
    		query.addFrom("tracks");
    		query.addOrder("tracks.sortText, upper(tracks.title)");
    		
    		List<String> params = new ArrayList<String>();
    		
        	query.addJoin("INNER JOIN trackSessions on trackSessions.tracKid = tracks.rowid");
        	query.addJoin("INNER JOIN sessions on trackSessions.sessionId = sessions.rowid");
    		query.addJoin("INNER JOIN schedules ON schedules.sessionId = sessions.rowid");
    		
        	if (sessionType != null)
            {
        		query.appendAnd("sessions.typeId <= ?");
            	params.add(sessionType);
            }
        	else
        	{
        		query.appendAnd("sessions.typeId <= 0");
        	}
        	
        	
        	// A null selectedType and the "track" key both select tracks with a NULL trackType.
        	if (selectedType != null && !NULL_TRACK_TYPE.equals(selectedType))
        	{
    			query.appendAnd("tracks.trackType = ?");
    			params.add(selectedType);
        	}
        	else
        	{
        		query.appendAnd("tracks.trackType IS NULL");
        	}
        	
    		// A track qualifies if it or its direct parent lies in the subtree of parentId, which
    		// includes parentId itself. The ids are inlined as quoted literals.
    		if (parentId != null)
    		{
    			Set<String> tracks = getTrackWithDescendants(activity, parentId);
    			StringBuilder ids = new StringBuilder();
    			for (String id : tracks)
    			{
    				if (ids.length() > 0)
    				{
    					ids.append(",");
    				}
    				ids.append("'").append(id).append("'");
    			}
    			
    			query.appendAnd("(tracks.serverId IN ("+ids+") OR tracks.parentServerId IN ("+ids+"))");
    		}
        
    		// If a filter is selected, apply all filters EXCEPT this one.
    		if (cache.hasFilters()
    			&& 
    			(
    			cache.cacheCount() > 1
    			||
    			!cache.hasTypeFilters(selectedType)
    			))
    		{
    			// The restriction is skipped only when the selected type is the sole filtered
    			// type, because ignoring it would leave nothing to restrict by. For example, with
    			// cacheCount() of 1 and hasTypeFilters(selectedType) true, every track of the type
    			// is listed.
    			List<String> filteredEvents =  cache.getEventsIgnoringSelectedFilters(activity, sessionType, selectedType, false);
    			StringBuilder eventIds = new StringBuilder();
    			for (String id : filteredEvents)
    			{
    				if (eventIds.length() > 0)
    				{
    					eventIds.append(",");
    				}
    				eventIds.append("'").append(id).append("'");
    			}
    			query.appendAnd("schedules.serverId IN ("+eventIds+")");
    		}
    		
    		
    		FMDatabase db = FMDatabase.getDatabase(activity);
    		QueryResults c = db.rawQuery(query.toString(), params.toArray(new String[params.size()]));

    		// ignoreSelected is true, so each count shows the sessions that match the other types'
    		// filters, not narrowed by this type's own choices.
    		Map<String, Integer> trackCounts = getTrackCounts(activity, currentFilters, selectedType, sessionType, parentId, true);
			Map<String, Track> trackIndex = new LinkedHashMap<String, Track>();
    		while (c.moveToNext())
    		{
    			String id = c.getString(0);
    			
    			int level = 0;
    			// The level is one more than the parent's, but only if the parent was already
    			// indexed from an earlier row. For example, A (level 0) followed by its child B
    			// gives B level 1; a child returned before its parent stays at level 0.
    			if (!c.isNull(1))
    			{
    				String parentSeverId = c.getString(1);
    				
    				if (trackIndex.containsKey(parentSeverId))
    				{
    					Track parentTrack = trackIndex.get(parentSeverId);
    					level = parentTrack.level+1;
    				}
    			}
    			Track track = new Track(id, level, 1);
    			track.events = new ArrayList<String>();
    			track.events.add(c.getString(1));
    			// A track with no count row defaults to showing 1.
    			track.sessionsCount = (trackCounts.containsKey(id) ? trackCounts.get(id) : 1);
    			trackIndex.put(id, track);
    		}
    		
    		
    		
    		Map<String, Object> trackHierarchy = FMDatabaseConveniences.cachedTrackHierarchy(activity);
        	Map<String, ArrayList<String>> tracksByParentId =  (Map<String, ArrayList<String>>) trackHierarchy.get("tracks");

        	// Output order comes from the top-level tracks and the cached parent-to-children map,
        	// not from the query order. Indexed tracks that cannot be reached from these roots are
        	// left out.
        	QueryResults t = topLevelTracks(activity, selectedType, parentId);
        	while (t.moveToNext())
        	{
        		String trackId = t.getString(0);
        		addTracksByHierarchy(trackList, trackId, trackIndex, tracksByParentId);
        	}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		FMApplication.handleSilentException(ex);
    	}
		return trackList;

    }
    
    /**
     * Adds the track, then its children recursively, depth-first in pre-order. Each id is removed
     * from the index when visited, so it is added at most once. If a track is missing from the
     * index, for example because the query filtered it out, its whole subtree is skipped.
     */
    protected void addTracksByHierarchy(List<Track> target, String trackId, Map<String, Track> trackIndex, Map<String, ArrayList<String>> tracksByParentId)
    {
    	Track track = trackIndex.get(trackId);
    	trackIndex.remove(trackId);
    	if (track != null)
    	{
			if (!target.contains(track))
			{
				target.add(track);
				
				List<String> children = tracksByParentId.get(trackId);
				if (children != null && children.size() >= 1)
				{
					for (String childId : children)
					{
						addTracksByHierarchy(target, childId, trackIndex, tracksByParentId);
					}
				}
			}
    	}
    }
    
    
    
    /**
     * Appends ids depth-first in pre-order, keeping only tracks whose count is above 0. A track
     * that fails this test also hides its descendants. Ids already in allTracks are not added
     * twice, but their children are still walked.
     */
    protected static void addTracks(List<String> allTracks, List<String> tracks, HashMap<String, ArrayList<String>> tracksByParentId, Map<String, Integer> trackCounts)
    {
    	for (String id : tracks)
    	{
    		if (trackCounts.containsKey(id) && trackCounts.get(id) > 0)
    		{
	    		if (!allTracks.contains(id))
	    		{
	    			allTracks.add(id);
	    		}
	    		List<String> subtracks = tracksByParentId.get(id);
	    		if (subtracks != null && subtracks.size() > 0)
	    		{
	    			addTracks(allTracks, subtracks, tracksByParentId, trackCounts);
	    		}
    		}
    	}
    }

    protected static Map<String, Integer> getTrackCounts(Context ctx, EventFilterCache cache, String selectedType, String sessionType, String parentId)
    {
    	return getTrackCounts(ctx, cache, selectedType, sessionType, parentId, false);
    }
    
    
    /**
     * Counts distinct sessions per track serverId, limited to the scheduled events that the cache
     * matches. With ignoreSelected set, selectedType's own filters are left out of that match.
     * parentId limits the counts to direct children only. If the event list is empty, no event
     * restriction is added, so counts cover all scheduled sessions.
     */
    protected static Map<String, Integer> getTrackCounts(Context ctx, EventFilterCache cache, String selectedType, String sessionType, String parentId, boolean ignoreSelected)
    {
    	
		QueryBuilder query = new QueryBuilder("SELECT tracks.serverId, COUNT(DISTINCT trackSessions.sessionId)");
		query.addFrom("tracks");
		
		List<String> params = new ArrayList<String>();
    	if (parentId != null)
		{
    		query.appendAnd("tracks.parentServerId = ?");
    		params.add(parentId);
		}
		
    	// A null selectedType adds no type condition here, unlike generateTrackList, where null
    	// means a NULL trackType.
    	if (selectedType != null && selectedType.equals(NULL_TRACK_TYPE))
		{
    		query.appendAnd("trackType IS NULL");
		}
    	else if (selectedType != null)
		{
    		query.appendAnd("trackType = ?");
    		params.add(selectedType);
		}
    	
    	
    	query.addJoin("INNER JOIN trackSessions on trackSessions.tracKid = tracks.rowid");
		query.addJoin("INNER JOIN sessions on trackSessions.sessionId = sessions.rowid");
        query.addJoin("INNER JOIN schedules ON schedules.sessionId = sessions.rowid");

    	List<String> eventIds;
		if (!ignoreSelected)
		{
			eventIds = cache.getMatchingEventIds(ctx, sessionType, false);
		}
		else
		{
			eventIds = cache.getEventsIgnoringSelectedFilters(ctx, sessionType, selectedType, false);
		}
		
		if (eventIds.size() > 0)
		{
		
			StringBuilder ids = new StringBuilder();
			for (String id : eventIds)
			{
				if (ids.length() > 0)
				{
					ids.append(",");
				}
				ids.append("'").append(id).append("'");
			}
		
    		query.appendAnd("schedules.serverId IN ("+ids+")");
		}
		query.addGroup("tracks.serverId");
		
		FMDatabase db = FMDatabase.getDatabase(ctx);
    	QueryResults c = db.rawQuery(query.toString(), params.toArray(new String[params.size()]));
    	
    	Map<String, Integer> trackCounts = new HashMap<String, Integer>();
    	while (c.moveToNext())
    	{
    		String id = c.getString(0);
    		Integer sCount = c.getInt(1);
    		trackCounts.put(id, sCount);
    	}
		
		
		return trackCounts;
    }
    
    
    /**
     * Returns an open cursor over root track ids in sortText and then case-insensitive title
     * order. When parentTrack is given, its direct children are returned and selectedType is
     * ignored.
     */
    protected static QueryResults topLevelTracks(Context ctx, String selectedType, String parentTrack)
    {
    	QueryBuilder topQuery = new QueryBuilder("SELECT tracks.serverId");
    	topQuery.addFrom("tracks");
        topQuery.addOrder("sortText, upper(title)");
        
        List<String> topParams = new ArrayList<String>();
        if (parentTrack != null)
        {
        	topQuery.appendAnd("parentServerId = ?");
        	topParams.add(parentTrack);
        }
        else
        {
        	topQuery.appendAnd("parentServerId IS NULL");
        	if (selectedType != null)
        	{
	        	if (selectedType.equals(NULL_TRACK_TYPE))
	        	{
	        		topQuery.appendAnd("trackType IS NULL");
        		}
	        	else
	        	{
		        	topQuery.appendAnd("trackType = ?");
		        	topParams.add(selectedType);
	        	}
        	}
        }
        
        FMDatabase db = FMDatabase.getDatabase(ctx);
    	QueryResults c = db.rawQuery(topQuery.toString(), topParams.toArray(new String[topParams.size()]));
    	return c;
    }
    
    /**
     * Returns the track followed by all its descendants from the cached hierarchy, in insertion
     * order without duplicates. A null trackId gives an empty set.
     */
    public Set<String> getTrackWithDescendants(Context ctx, String trackId)
    {
    	Map<String, Object> trackHierarchy = FMDatabaseConveniences.cachedTrackHierarchy(ctx);
    	Map<String, ArrayList<String>> tracksByParentId =  (Map<String, ArrayList<String>>) trackHierarchy.get("tracks");
    	
    	
    	Set<String> trackList = new LinkedHashSet<String>();

    	if (trackId != null)
    	{
	    	trackList.add(trackId);
	    	List<String> children = tracksByParentId.get(trackId);
	    	if (children != null && children.size() > 0)
	    	{
	    		// Children are added before recursing, so each level appears before the next one
	    		// down. The set absorbs any id that is reached twice.
	    		trackList.addAll(children);
	        	for (String child : children)
	        	{
	        		addAllDescendants(trackList, child, tracksByParentId);
	        	}
	    	}
    	}
    	return trackList;
    }

    protected void addAllDescendants(Set<String> tracks, String trackId, Map<String, ArrayList<String>> tracksByParentId)
    {
    	List<String> children = tracksByParentId.get(trackId);
    	if (children != null && children.size() > 0)
    	{
    		tracks.addAll(children);
        	for (String child : children)
        	{
        		addAllDescendants(tracks, child, tracksByParentId);
        	}
    	}
    }
    

	/**
	 * One displayed row. level is the indent depth and sessionsCount is the number shown in
	 * brackets.
	 */
	public static class Track
	{
		public String serverId;
		public int level = 0;
		public int sessionsCount = 0;
		public List<String> events;
		
		public Track(String serverId, int level, int sessionsCount)
		{
			super();
			this.serverId = serverId;
			this.level = level;
			this.sessionsCount = sessionsCount;
		}
	}
	
	/**
	 * Sorted by displayText, which must be set before Collections.sort runs, as
	 * InitializeFiltersTask does.
	 */
	private class TrackType implements Comparable<TrackType>
	{
		public String trackType;
		public String displayText;
		
		public TrackType(String trackType) {
			super();
			this.trackType = trackType;
		}

		@Override
		public int compareTo(TrackType another) {
			return displayText.compareTo(another.displayText);
		}
		
	}
	
	/**
	 * Toggles the tapped track under currentFilterType. It redraws the checkmarks at once, then
	 * rebuilds the list in the background so the counts follow the new selection, and marks the
	 * selection as changed for the back confirmation.
	 */
	private class TrackClickListener implements AdapterView.OnItemClickListener
    {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) 
		{
			Track t = (Track) adapter.getItemAtPosition(pos);
			if (currentFilters.containsFilter(currentFilterType, t.serverId))
			{
				currentFilters.removeFilter(currentFilterType, t.serverId);
			}
			else
			{
				
				currentFilters.addFilter(currentFilterType, t.serverId);
			}
			
			// The row's parent is the ListView that owns it, so invalidateViews rebinds every
			// visible row.
			ListView lv = (ListView) view.getParent();
			lv.invalidateViews();
			updateVisibleTracks();
			filtersChanged = true;
		}
    }
	
	private class TrackTypeClickListener implements AdapterView.OnItemClickListener
    {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) 
		{
			TrackType trackType = (TrackType) adapter.getItemAtPosition(pos);
			openTrackType(trackType);
		}
    }
	
	/**
	 * Updates the title and the right button label straight away. The secondary pane slides in
	 * only after LoadTracksTask has built the list.
	 */
	private void openTrackType(TrackType trackType)
	{
		String title = SyncEngine.localizeString(activity, "EventFilterTitle", "Filter  by %@");
		title = title.replace("%@", trackType.displayText);
		setActionBarTitle(title);
		cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
		new LoadTracksTask(trackType.trackType).execute();

	}
	
	private void invalidatePrimaryList()
	{
		ListView lv = (ListView) primaryListPane.findViewById(R.id.filter_list);
		lv.invalidateViews();
	}
	
	/**
	 * Redraws the secondary pane while it is showing, and the primary pane otherwise.
	 */
	private void invalidateVisibleList()
	{
		ListView lv;
		if (secondaryListPane.getVisibility() == View.VISIBLE)
		{
			lv = (ListView) secondaryListPane.findViewById(R.id.filter_list);
		}
		else
		{
			lv = (ListView) primaryListPane.findViewById(R.id.filter_list);
		}
		lv.invalidateViews();
	}
	
	/**
	 * Loads the track list for one type into the secondary pane. currentFilterType is set to that
	 * type only when the list is shown, after updateClearFilterButton has been started. An empty
	 * list opens the "no filters" dialog, whose OK runs the back logic to leave the pane.
	 */
	private class LoadTracksTask extends AsyncTask<Void, Void, ListAdapter>
	{
		String selectedType;
		public LoadTracksTask(String selectedType) {
			super();
			this.selectedType = selectedType;
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) 
		{
			return new TracksListAdapter(activity, generateTrackList(currentFilters, selectedType, sessionType, parentTrack));
		}
		
		@Override
		public void onPostExecute(final ListAdapter adapter)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					ListView lv = (ListView) secondaryListPane.findViewById(R.id.filter_list);
		            lv.setAdapter(adapter);
		            
					showSecondaryList();
	    			filterControls.setVisibility(View.VISIBLE);
	    			apply.setVisibility(View.VISIBLE);
	    			clearAll.setVisibility(View.GONE);
		            updateClearFilterButton();
		            currentFilterType = selectedType;
		            if (adapter.getCount() < 1)
		            {
		            	displayNoFiltersDialog();
		            }
				}
			});
			
			stopTiming();
			startFilterSelectionTimer();
		}
	}
	
	/**
	 * Rebuilds the current type's tracks with fresh counts. The result goes into the secondary
	 * pane in dual-pane mode and into the primary pane otherwise, and the clear button label is
	 * refreshed.
	 */
	private class UpdateTracksTask extends AsyncTask<Void, Void, ListAdapter>
	{
		String selectedType;
		public UpdateTracksTask(String selectedType) {
			super();
			this.selectedType = selectedType;
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) 
		{
			return new TracksListAdapter(activity, generateTrackList(currentFilters, selectedType, sessionType, parentTrack));
		}
		
		@Override
		public void onPostExecute(final ListAdapter adapter)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					ListView lv = (ListView) (isDualPane ? secondaryListPane : primaryListPane).findViewById(R.id.filter_list);
		            lv.setAdapter(adapter);
					updateClearFilterButton();
				}
			});
		}
	}
	
	/**
	 * Loads the caches and decides the mode in the background, then wires the panes on the UI
	 * thread. onPostExecute relies on isDualPane, which doInBackground sets.
	 */
	private class InitializeFiltersTask extends AsyncTask<Void, Void, ListAdapter>
	{
		@Override
		protected ListAdapter doInBackground(Void... params) 
		{
			HashMap<String, String> selectedTracks = null;
			if (extras.containsKey("selectedTracks"))
			{
				selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
			}
			
			savedFilters = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
			currentFilters = new EventFilterCache(savedFilters);
			
			FMDatabaseConveniences.TrackCacher typeCacher = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, selectedType);
			
			List<TrackType> trackTypesSorted = new ArrayList<TrackType>();
			ListAdapter a;
			// More than one unselected type means a sorted type list in the primary pane.
			// Otherwise the given type's tracks are listed directly and currentFilterType is fixed
			// to selectedType.
			if (typeCacher.unselectedTrackTypes.size() > 1)
			{
				
				for (String type : typeCacher.unselectedTrackTypes)
				{
					TrackType trackType = new TrackType(type);
					// The "track" type is labelled with the translation of "Track", and every
					// other type with its own translation.
					if (NULL_TRACK_TYPE.equals(type))
					{
						trackType.displayText = Utils.getTrackTypeTranslation(activity, "Track");
					}
					else
					{
						trackType.displayText = Utils.getTrackTypeTranslation(activity, trackType.trackType);
					}
					trackTypesSorted.add(trackType);
				}
				Collections.sort(trackTypesSorted);
				setActionBarTitle(SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT));
				
				a = new TracksFilterListAdapter(activity, trackTypesSorted);
				isDualPane = true;
			}
			else
			{
				currentFilterType = selectedType;
				a = new TracksListAdapter(activity, generateTrackList(currentFilters, selectedType, sessionType, parentTrack));
			}
			return a;
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter)
		{
			ListView lv = (ListView) primaryListPane.findViewById(R.id.filter_list);
            lv.setAdapter(adapter);

            
            if (isDualPane)
            {
            	lv.setOnItemClickListener(new TrackTypeClickListener());

            	lv = (ListView) secondaryListPane.findViewById(R.id.filter_list);
            	lv.setOnItemClickListener(new TrackClickListener());
            	
            	clearAll.setVisibility(View.VISIBLE);
                apply.setVisibility(View.GONE);

            	filterControls = secondaryListPane.findViewById(R.id.filter_controls);
            	clearFilterType = (TextView) filterControls.findViewById(R.id.filter_button);
            	initClearFilterButton();
            	
            	startFilterTypeSelectionTimer();
            	
            	// If the extras name a track type, the first adapter entry with an equal trackType
            	// is opened as if it had been tapped. No match leaves the type list showing.
            	if (extras != null && extras.containsKey("autoOpenTrackTypeFilter"))
            	{
            		String autoOpenType = extras.getString("autoOpenTrackTypeFilter");
            		TrackType openType = null;
            		for (int i = 0; i < adapter.getCount(); i++)
            		{
            			TrackType type = (TrackType) adapter.getItem(i);
            			if (autoOpenType.equals(type.trackType))
            			{
            				openType = type;
            				break;
            			}
            		}
            		if (openType != null)
            		{
            			openTrackType(openType);
            		}
            	}
            }
            else
            {
            	lv.setOnItemClickListener(new TrackClickListener());
            	startFilterSelectionTimer();
				
				apply.setVisibility(View.VISIBLE);
				clearAll.setVisibility(View.GONE);
            	filterControls = primaryListPane.findViewById(R.id.filter_controls);
            	filterControls.setVisibility(View.VISIBLE);
            	clearFilterType = (TextView) filterControls.findViewById(R.id.filter_button);
            	initClearFilterButton();
            }
            
            setActionBarTitle(SyncEngine.localizeString(activity, "Filter %%Events%%"));
		}
	}
	
	/**
	 * Tells the user that no filters are applicable here and leaves the
	 * selection once the dialog is confirmed.
	 */
	private void displayNoFiltersDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(SyncEngine.localizeString(activity, "noFiltersApplicable", "No %%filters%% applicable.", CAPTION_CONTEXT));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
           
        	@Override
        	public void onClick(DialogInterface dialog, int id) {
         		onBackPressed(false);
                 dialog.dismiss();
            }
        });
        
        builder.setCancelable(true);
        builder.show();
	}
	
	/**
	 * The slide-in animation is attached before the pane becomes visible, so it plays on show;
	 * hideSecondaryList does the reverse.
	 */
	private void showSecondaryList()
	{
		Animation rightIn = AnimationUtils.loadAnimation(activity, R.anim.slide_from_right);   
		secondaryListPane.setAnimation(rightIn);     
		secondaryListPane.setVisibility(View.VISIBLE);
	}
	
	private void hideSecondaryList()
	{
		Animation rightOut = AnimationUtils.loadAnimation(activity, R.anim.slide_to_right);        
		secondaryListPane.setAnimation(rightOut);     
		secondaryListPane.setVisibility(View.GONE);
	}
	
	    
}
