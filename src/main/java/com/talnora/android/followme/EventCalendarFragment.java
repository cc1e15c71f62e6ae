/*
 * Shows one day of events as a scrollable grid, with time on one axis and track or room groups on
 * the other, plus a day picker for moving between event days. onActivityCreated reads the fragment
 * arguments, registers a local broadcast receiver for bookmark and day-selection changes, and
 * calls init. init runs a background task that picks the day and loads theme settings. The task
 * then packs the day's events into non-overlapping rows per group, narrows the time window and
 * assigns colors; its UI-thread half builds the day picker and posts buildViews, which sizes and
 * adds the labels and the EventGridView. Every day change updates selectionIndex and calls init
 * again, and the colors and sizes are public static fields that each constructor call resets.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.EventGrid.EventGridHorizontalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridInnerHorizontalScrollView;
import com.talnora.android.followme.EventGrid.EventGridScrollView;
import com.talnora.android.followme.EventGrid.EventGridVerticalIndexScrollView;
import com.talnora.android.followme.EventGrid.EventGridView;
import com.talnora.android.followme.EventGrid.EventGroup;
import com.talnora.android.followme.EventGrid.EventItem;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.mivarix.paneslayout.TabletDelegate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends TimedFragment; activity, parentView, helpManager, fragmentTag and leftPaneFragment, plus
 * helpers such as findViewById, setActionBarTitle and popLastFragment, are not declared in this
 * class and come from the superclass chain.
 */
public class EventCalendarFragment extends TimedFragment {
	
  /**
   * Also copied into fragmentTag by the constructor, so it identifies this fragment to the panes
   * code.
   */
  public static final String TAG = "EventCalendarFragment";
  /**
   * Used as the timed action name, as the action bar title when no custom name is set, and as the
   * default for the screen JSON "calendarName".
   */
  public static final String DEFAULT_CALENDAR_NAME = "Event Calendar";
  /**
   * Point size that useScrollSelect does not read; buildDayPicker converts it with Utils.ptToSp
   * for the day button text.
   */
  private static final int DAY_BUTTON_FONT_SIZE = 12;
  /**
   * Together with DAY_BUTTON_SPACE on both sides, sets the minimum room one day button needs in
   * useScrollSelect.
   */
  private static final int DAY_BUTTON_MIN_WIDTH = 50;
  private static final int DAY_BUTTON_SPACE = 5;
  /**
   * With more event days than this, the day picker falls back to the caption with left and right
   * arrows instead of one button per day.
   */
  private static final int MAX_DAY_BUTTON_COUNT = 6;
  
  /**
   * Index into calendars; -1 means no day has been chosen yet, which makes the background task
   * pick one from today's date.
   */
  private int selectionIndex = -1; // user's day selection
  /**
   * Set at the end of each day choice in the background task; the broadcast receiver compares
   * against it so a repeated day does not trigger another load.
   */
  private int previousSelectionIndex = -1; // the day loaded previously
  /**
   * When true the flip icon is added to the action bar and back presses pop this fragment.
   */
  private boolean allowFlip = false;
  /**
   * False while a load is running; the flip icon ignores taps until onPostExecute sets it back to
   * true.
   */
  private boolean loaded = false;
  private boolean hideDayPicker = false;
  private SimpleDateFormat dateFormatter;
  private SimpleDateFormat dayButtonFormatter;
  private SimpleDateFormat hourFormatter;
  private SimpleDateFormat timeFormatter;
  private RelativeLayout dateLayout;
  private LinearLayout dayButtonContainer;
  
  /**
   * One Calendar per event day, in the order EventDataSource returns them; selectionIndex and the
   * day buttons' tags index into this list.
   */
  private ArrayList<Calendar> calendars;
  private ArrayList<String> captions;
  private TimeZone zone;
  private ImageButton leftButton;
  private ImageButton rightButton;

  private String customName;
  private String eventType;
  private String calendarId;
  private String boothId;
  /**
   * Filled by loadCustomThemes for each load, keyed by trackId or boothId depending on the
   * grouping in force when the screen JSON is read.
   */
  private HashMap<String, JSONObject> customGroupThemes; // custom themes per group
  private HashMap<String, String> selectedTracks; // to determine if a specific track applies on the calendar
  /**
   * Passed as the group filter to getGroupsForDay only when at least one track is selected;
   * otherwise null is passed.
   */
  private HashMap<String, String> displayTracks; // selected tracks and their child tracks
  /**
   * Only built for room grouping, keyed by the event's free-text location, to split the ungrouped
   * bucket into one group per location.
   */
  private HashMap<String, EventGroup> locationGroups;
  /**
   * Starts at midnight of the selected day and is later moved forward to the hour before the first
   * event; buildViews and the grid view measure time from it.
   */
  private Calendar startDate;
  /**
   * Starts 24 hours after startDate and is later pulled back to the hour after the last event
   * ends.
   */
  private Calendar endDate;
  private ProgressDialog loadingDialog;
  /**
   * Keyed by event serverId in query order; events placed in a real group are removed from it so
   * that the ungrouped bucket only receives what is left.
   */
  private LinkedHashMap<String, EventItem> events;
  /**
   * Read on the background thread by loadCustomThemes and on the UI thread by buildDayPicker for
   * the day button colors.
   */
  private Map<String, ThemeVariable> themeVariables;
  private String language;

  private ImageLoader imageLoader;
  /**
   * Registered twice in onActivityCreated, once per action, and unregistered in onDestroy.
   */
  private BroadcastReceiver bookmarkMessageReceiver;

  // theme variables
  private int horizontalBarHeight = 40; // default height of horizontal separator bar in dp
  /**
   * Also sets the width of the time label column and corner cell in vertical mode, and of the
   * group header column in horizontal mode.
   */
  private int columnWidth = 80; // default width of vertical separator bar in dp
  /**
   * Either "tracks" or "rooms"; every theme source normalises the singular forms "track" and
   * "room" to these.
   */
  private String groupingType = "tracks";
  /**
   * True puts time down the rows with groups as columns; false puts time across the columns with
   * groups as rows.
   */
  private boolean verticalTimeAxis = true;
   
  // interval size in dp, converted to px
  public static int pointsPerInterval = 100;
  /**
   * Each interval spans this many minutes and gets one time label; getIntervalLength divides the
   * visible window by it.
   */
  public static int minutesPerInterval = 60;
  /**
   * Computed in buildViews from pointsPerInterval; every interval label plus its separator is
   * exactly this many pixels along the time axis.
   */
  private int pxPerInterval;
  
  // group size in dp
  public static int pointsPerGroup = 120;  
  /**
   * Gap in dp between neighbouring groups; converted to paddingPxBetweenGroups in buildViews.
   */
  public static int paddingBetweenGroups = 5;
  public static int headerTextPadding = 2;
  public static int intervalSeparatorWidth = 1;
	/**
	 * Height of the group header strip in vertical mode, of the time strip in horizontal mode, and
	 * of the corner cell.
	 */
	private int horizontalBarHeightPx;
	private int columnWidthPx;  
  /**
   * Pixels given to one row of a group across the time axis; buildViews recomputes it from
   * pointsPerGroup and may stretch it to fill the container.
   */
  public static int pxPerGroup = 80; // size of groups in px
  private int paddingPxBetweenGroups;
  private int headerTextPxPadding;  
  /**
   * Thickness of the border drawn on each side of a group header; each group adds two of these to
   * the grid size.
   */
  private int halfIntervalSeparatorPxWidth;  
    
  // UI elements
  private TextView cornerTextView; 
  private LinearLayout columnLabelLayout; 
  private LinearLayout rowLabelLayout;
  private EventGridVerticalIndexScrollView verticalIndexScrollView;
  private EventGridHorizontalIndexScrollView horizontalIndexScrollView;
  private EventGridScrollView gridScrollView;
  private EventGridInnerHorizontalScrollView innerScrollView;
  private EventGridView gridView;
  private LinearLayout gridContainer;
  
  /**
   * Number of whole intervals between startDate and endDate, which is also the number of time
   * labels drawn.
   */
  private int intervals;
  private int intervalSeparatorPxWidth;
  
  // event and data structures used to populate the grid
  private List<EventGroup> groups;
  private List<EventGroup> tracks;
  private List<EventGroup> rooms;
  
  // defaults for theme
  public static int calendarBackgroundColor;
  public static int timeBarBackgroundColor;
  public static int timeBarTextColor;
  public static int intervalSeparatorColor;
  public static int halfIntervalSeparatorColor;
  public static int groupBorderColor;
  public static int groupBackgroundColor;
  public static int groupBarBackgroundColor;
  
  public static int defaultTrackColor;
  public static int defaultTrackTextColor;
  public static int defaultRoomColor;
  public static int defaultRoomTextColor;
  public static int defaultBookmarkedItemColor;
  public static int defaultBookmarkedItemTextColor;
  /**
   * Fallback palette: groups without a custom theme take entry fallbackIndex modulo five, and
   * theme variables or event type configs may replace single entries.
   */
  private int[] headerColors = new int[] {
  	Color.parseColor("#00a0b0"),
  	Color.parseColor("#6a4a3c"),
  	Color.parseColor("#cc333f"),
  	Color.parseColor("#eb6841"),
  	Color.parseColor("#edc951")
  };
  private int[] headerTextColors = new int[] {
  	Color.parseColor("#FFFFFF"),
  	Color.parseColor("#FFFFFF"),
  	Color.parseColor("#FFFFFF"),
  	Color.parseColor("#FFFFFF"),
  	Color.parseColor("#FFFFFF")
  };
  /**
   * Background colors for event items in uncustomised groups, indexed the same way as
   * headerColors.
   */
  private int[] itemColors = new int[] {
  	Color.parseColor("#ccecef"),
  	Color.parseColor("#e1dbd8"),
  	Color.parseColor("#f5d6d9"),
  	Color.parseColor("#fbe7d9"),
  	Color.parseColor("#fbf4dc")
  };
  private int[] itemTextColors = new int[] {
  	Color.parseColor("#333333"),
  	Color.parseColor("#333333"),
  	Color.parseColor("#333333"),
  	Color.parseColor("#333333"),
  	Color.parseColor("#333333")
  };

  /**
   * Static, so the bookmark image is loaded synchronously only on the first load of any instance
   * and then reused.
   */
  public static Drawable bookmarkDrawable;
  
  /**
   * Creates the fragment and sets leftPaneFragment after the constructor has set it to false.
   */
  public static EventCalendarFragment getNewInstance(boolean leftPaneFragment) {
    EventCalendarFragment gridCalendar = new EventCalendarFragment();
    gridCalendar.leftPaneFragment = leftPaneFragment;
  
    return gridCalendar;
  }
  
  /**
   * Resets all shared static colors to their defaults, so themed colors from an earlier instance
   * do not carry over until this instance loads its own theme.
   */
  public EventCalendarFragment() {
    this.fragmentTag = TAG;
    this.leftPaneFragment = false;
    calendarBackgroundColor = Color.parseColor("#C8FFFFFF");
    timeBarBackgroundColor = Color.parseColor("#555555");
    timeBarTextColor = Color.parseColor("#FFFFFF");
    intervalSeparatorColor = Color.parseColor("#DCDCDC");
    halfIntervalSeparatorColor = Color.parseColor("#F0F0F0");
    groupBorderColor = Color.parseColor("#DCDCDC");
    groupBackgroundColor = Color.parseColor("#C8FFFFFF");
    groupBarBackgroundColor = Color.parseColor("#555555");
    defaultTrackColor = Color.parseColor("#00a0b0");
    defaultTrackTextColor = Color.parseColor("#FFFFFF");
    defaultRoomColor = Color.parseColor("#00a0b0");
    defaultRoomTextColor = Color.parseColor("#FFFFFF");
    defaultBookmarkedItemColor = Color.parseColor("#ccecef");
    defaultBookmarkedItemTextColor = Color.parseColor("#333333");
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates the event_calendar layout through the superclass overload, which supplies the views
    // that the post-load steps look up by id.
    return onCreateView(inflater, container, savedInstanceState, R.layout.event_calendar);
  }
  /**
   * The message center is disabled while the calendar is in the foreground and enabled again in
   * onPause, so the two calls must stay paired.
   */
  @Override
  public void onResume() {
  	((ScreenRendererActivity)activity).disableMessageCenter();
  	super.onResume();
  }

  @Override
  public void onPause() {
  	((ScreenRendererActivity)activity).enableMessageCenter();
  	super.onPause();
  }
  
  @Override
  public void onDestroy() {
  	// Removes the receiver registered in onActivityCreated; one unregister call drops both of its
  	// intent filters.
  	super.onDestroy();
  	LocalBroadcastManager.getInstance(activity).unregisterReceiver(bookmarkMessageReceiver);
  }
  
  /**
   * Requires the fragment arguments to be set; every getArguments() call here would throw on a
   * null bundle.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    setTimedAction(DEFAULT_CALENDAR_NAME);
 		calendarId = getArguments().getString("calendarId");
  	eventType = getArguments().getString("eventType");
  	boothId = getArguments().getString("boothId");
  	// The "title" argument is only a starting value, since loadCustomThemes replaces it when a
  	// calendar screen is found.
  	customName = getArguments().getString("title");
  	if(getArguments().containsKey("selectedTracks")){
  		// The map holds track ids as values; only its values are read later, and a null argument
  		// leaves all tracks shown.
  		selectedTracks = (HashMap<String, String>)getArguments().getSerializable("selectedTracks");
  	}
  	else{
  		selectedTracks = null;
  	}
  	
  	if (getArguments().getString("day") != null) {
  		// The "day" argument is a string holding the index into the event days; a non-numeric
  		// value throws here.
  		selectionIndex = Integer.parseInt(getArguments().getString("day"));
  	}
  	
  	if (getArguments().containsKey("allowCalendarFlip")) {
  		this.allowFlip = getArguments().getBoolean("allowCalendarFlip");
  		// On a panes tablet, flipping is turned back off unless the delegate reports this
  		// calendar's tag as its left fragment tag.
  		if (isPanesTablet() && !(((TabletDelegate)((PanesActivity)activity).mDelegate).getLeftFragmentTag() == "EventCalendarFragment")) {
  			this.allowFlip = false;
  		}
  	}
  	
  	hideDayPicker = getArguments().getBoolean("hideDayPicker", false);
  	
		// One receiver handles both actions: "eventUpdated" refreshes bookmark flags in place,
		// while "eventsDateSelectionChanged" switches the day and reloads.
		bookmarkMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(final Context context, Intent intent) {
		  	if (intent.getAction().equals("eventUpdated")) {
		  		updateBookmarks();
		  	}
		  	else if (intent.getAction().equals("eventsDateSelectionChanged")) {
		  		// A missing extra keeps the current index; a reload happens only when the index
		  		// differs from the day last loaded.
		  		selectionIndex = intent.getIntExtra("dateSelectionIndex", selectionIndex);
		  		if (selectionIndex != previousSelectionIndex) {	  			
		  			init();
		  		}
		  	}
		  }
		};
		
		// Local broadcasts stay within the app process; the receiver is held in a field so
		// onDestroy can unregister it.
		LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkMessageReceiver,
      		new IntentFilter("eventUpdated"));
		
		LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkMessageReceiver,
      		new IntentFilter("eventsDateSelectionChanged"));
		
		// First load; later loads come from the day picker, the arrows and the date-selection
		// broadcast.
		init();
  }
  
  /**
   * Resets the per-load collections, shows the loading dialog and starts the background load; it
   * may be called repeatedly, once per day change.
   */
  public void init(){
  	loaded = false;
  	events = new LinkedHashMap<String, EventItem>();
  	customGroupThemes = new HashMap<String, JSONObject>();
  	displayTracks = new HashMap<String, String>();
  	// The dialog is created only when none is pending, and onPostExecute sets the field back to
  	// null after dismissing it, so each load shows at most one dialog.
  	if(loadingDialog==null){
 			loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);  		
  	}
  	  	
    this.imageLoader = ImageLoader.getInstance();
		this.imageLoader.init(ImageLoaderConfiguration.createDefault(activity)); 
  	
  	// doInBackground does all database and JSON work and fills fields such as groups, startDate
  	// and endDate; onPostExecute then uses them on the UI thread.
  	new AsyncTask<Void, Integer, Object>() {
        @Override
        protected Object doInBackground(Void... params) {
          zone = FMDatabase.getTimeZone(activity);
          Calendar today = new GregorianCalendar(zone);
          // today is floored to the start of the day, so any event day at midnight of the current
          // date counts as on or after today.
          today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
      		Calendar showEnd = new GregorianCalendar(zone);
      		showEnd.setTime(SyncEngine.getShowEndDate(activity));
      		ArrayList<String> childTracks = null;
      		
      		// With exactly one track selected through the arguments, its child tracks are
      		// collected so the query can include their events as well.
      		if(selectedTracks != null && selectedTracks.size() == 1){
      			for(String trackId : selectedTracks.values()) {
      				if(trackId != null){
      					childTracks = EventDataSource.getChildTracks(activity,  trackId);
      				}
          	}
      		}
      		
      		// A calendar screen can override the event type and force a single track filter; the
      		// string "null" in its JSON is treated like a missing value.
      		if(calendarId != null){
        		QueryResults screenCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { calendarId });
        		if (screenCursor.moveToFirst()) {
        			try {
        				JSONObject themeJSON = new JSONObject(Utils.getScreenTranslation(activity, calendarId, screenCursor.getString(0), language));
        				themeJSON = themeJSON.getJSONArray("content").getJSONObject(0);
        				eventType = themeJSON.optString("eventType", null);
        				eventType = (eventType != null && eventType.equalsIgnoreCase("null")) ? null : eventType;
        				String filterTrackId = themeJSON.optString("trackId", null);
        				filterTrackId = (filterTrackId != null && filterTrackId.equalsIgnoreCase("null")) ? null : filterTrackId;
        				// A screen track filter replaces any tracks from the arguments with that
        				// one track and recomputes its child tracks.
        				if(filterTrackId != null){
        					selectedTracks = new HashMap<String, String>();
        					selectedTracks.put(filterTrackId, filterTrackId);
        					childTracks = EventDataSource.getChildTracks(activity,  filterTrackId);	
        				}
        			} catch (Exception e) {
        				e.printStackTrace();
        				Rollbar.reportException(e);
        			}
        		}
          }
      		
      		calendars = EventDataSource.getEventDays(activity, boothId, eventType, selectedTracks);
      		// With no event days the task stops here; onPostExecute checks the same empty list and
      		// only dismisses the dialog.
      		if (calendars.isEmpty()) {
      			return null;
      		}
      		// Picks the first day whose midnight is on or after today; the selectionIndex check
      		// stops later days from replacing it. With three days and today equal to the second,
      		// index 1 is chosen.
      		for (Calendar currentDay : calendars) {
      			if (selectionIndex == -1 && currentDay.getTimeInMillis() >= today.getTimeInMillis()) {
      				selectionIndex = calendars.indexOf(currentDay);
      			}
      		}
      		
      		// When every day is before today, the first day is shown if the show has already
      		// ended, and the last day otherwise.
      		if (selectionIndex == -1) {
      			if (showEnd.getTimeInMillis() < today.getTimeInMillis()) {
      				selectionIndex = 0;
      			}
      			else {	
      				selectionIndex = calendars.size()-1;
      			}
      		}
      		
      		// Only for a day change after the first load, and only when this calendar's own picker
      		// is hidden, is the new index passed on to FMPanesActivity.
      		if (previousSelectionIndex != -1 && previousSelectionIndex != selectionIndex && hideDayPicker) {
      			FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
      		}
      		// Recorded before the rest of the load, so a broadcast carrying this same index does
      		// not start another init.
      		previousSelectionIndex = selectionIndex;
      		
      		language = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("language", null);
          
          // loadCustomThemes needs themeVariables, language and the freshly cleared
          // customGroupThemes, so these lines must run before it.
          themeVariables = SyncEngine.getThemeVariables(activity);
          loadCustomThemes();
          // The window starts as the full selected day: midnight to 24 hours later in the show's
          // time zone.
          startDate = new GregorianCalendar(zone);
          startDate.setTime(calendars.get(selectionIndex).getTime());
          endDate = new GregorianCalendar(zone);
          endDate.setTime(startDate.getTime());
          endDate.add(Calendar.HOUR, 24);
          
          // firstStart begins at the window end and lastEnd at the window start, so the first
          // event placed in a group narrows both to its own times.
          Calendar firstStart = new GregorianCalendar(zone);
          Calendar lastEnd = new GregorianCalendar(zone);
          firstStart.setTime(endDate.getTime());
          lastEnd.setTime(startDate.getTime());
          
          // A null map is replaced with an empty one so the value loop below and the later query
          // can run without tracks selected.
          if(selectedTracks == null){
          	selectedTracks = new HashMap<String, String>();
          }
          
          // Track ids from the selection go into both selectedTrackIds and displayTracks; child
          // tracks are then added to displayTracks only.
          ArrayList<String> selectedTrackIds = new ArrayList<String>();
          for(String trackId : selectedTracks.values()) {
          	if(trackId != null){
          		selectedTrackIds.add(trackId);
          		displayTracks.put(trackId, trackId);
          	}
          }
          
         	if(childTracks != null){
	  				for(String id : childTracks) {
	  					if(!displayTracks.containsKey(id)){
	  						displayTracks.put(id, id);
	  					}
	          }
         	}
          
          // load the track and room groups for the selected day
          tracks = EventDataSource.getGroupsForDay(activity, calendars.get(selectionIndex), "track", selectedTrackIds.size() > 0 ? displayTracks : null);
          // Both lists are always loaded because the grouping choice below compares their sizes.
          rooms = EventDataSource.getGroupsForDay(activity, calendars.get(selectionIndex), "room", selectedTrackIds.size() > 0 ? displayTracks : null);
          // Bucket for events that no real group claimed; it has no serverId, so the grouping loop
          // feeds it from the leftover events map.
          EventGroup unGrouped = new EventGroup();
          unGrouped.sortOrder = Integer.MAX_VALUE;
          if(groupingType.equalsIgnoreCase("tracks")){
          	groups = tracks;
          	unGrouped.title = SyncEngine.localizeString(activity, "No Track", "No Track");
          }
          else{
          	groups = rooms;
          	unGrouped.title = SyncEngine.localizeString(activity, "No Room", "No Room");
          }
          
          // When either list has at most one group, the list with more groups wins. For example, 1
          // track and 4 rooms switches to rooms. On a tie, tracks are used only if tracks were
          // selected, and otherwise the themed grouping stays.
          if(tracks.size() <= 1 || rooms.size() <= 1){
	          // default grouping to follow those with more than one element, or left unspecified
	          if(tracks.size() < rooms.size()){
	          	groupingType = "rooms";
	          	groups = rooms;
	          	unGrouped.title = SyncEngine.localizeString(activity, "No Room", "No Room");
	          }
	          else if(tracks.size() > rooms.size() || selectedTrackIds.size() > 0){
	          	groupingType = "tracks";
	          	groups = tracks;
	          	unGrouped.title = SyncEngine.localizeString(activity, "No Track", "No Track");
	          }
          }
          
          // Added last so that, when the second-to-last group is processed, everything claimed by
          // real groups has already been removed from events.
          groups.add(unGrouped);
          // Cursor columns used below: 0 rowid, 1 title key, 2 start in epoch seconds, 3 duration
          // in minutes, 4 location, 7 serverId.
          QueryResults eventsCursor = FMDatabaseConveniences.eventsOnDay(activity, startDate.getTime(), selectedTrackIds, eventType, childTracks, boothId);
          while (eventsCursor.moveToNext()) {
          	EventItem currentEvent = new EventItem();
          	currentEvent.name = Utils.getSessionTranslation(activity, "title", eventsCursor.getString(1), language, eventsCursor.getString(0)); 
          	currentEvent.startDate = new GregorianCalendar();
          	// The stored start is in seconds and Date needs milliseconds, hence the factor of
          	// 1000.
          	currentEvent.startDate.setTime(new Date(eventsCursor.getLong(2)*1000));
          	currentEvent.duration = eventsCursor.getInt(3); // duration is in minutes
          	
          	currentEvent.endDate = Calendar.getInstance();
          	currentEvent.endDate.setTime(currentEvent.startDate.getTime());
          	currentEvent.endDate.add(Calendar.MINUTE, currentEvent.duration);
          	// Events that run past endDate are clipped to it, shortening the duration to match.
          	// For example, a 120 minute event starting at 23:00 with endDate at midnight loses 60
          	// minutes and ends at midnight.
          	if(currentEvent.endDate.getTimeInMillis() > endDate.getTimeInMillis()){
				  		long durationDifference = (currentEvent.endDate.getTimeInMillis() - endDate.getTimeInMillis())/1000/60;
				  		currentEvent.duration -= durationDifference;	
				  		currentEvent.endDate.setTime(endDate.getTime());
				  	}
          	
          	currentEvent.location = eventsCursor.getString(4);
          	currentEvent.serverId = eventsCursor.getString(7);
          	currentEvent.rowid = eventsCursor.getLong(0);
          	currentEvent.bookmarked = UserDatabase.isScheduleBookmarked(activity, currentEvent.rowid);
          	
          	// An empty location sends the event to the no-location group when rooms are split by
          	// location.
          	if (currentEvent.location == null) {
          		currentEvent.location = "";
          	}

          	// Keyed by serverId, so a second row with the same serverId replaces the first one.
          	events.put(currentEvent.serverId, currentEvent);
          }
          
          // Each real group re-queries the day for its own track or booth and matches rows to
          // events by serverId; the ungrouped bucket instead iterates whatever is left in events.
          for (EventGroup currentGroup : groups) {
          	Iterator entryIterator = null;
          	QueryResults groupEventsCursor = null;
          	// Every group starts with one empty row; a group whose first row is still empty after
          	// packing has no events and is removed later.
          	currentGroup.itemRows = new ArrayList<List<EventItem>>();
          	currentGroup.itemRows.add(new ArrayList<EventItem>());
          	
          	if(currentGroup.serverId != null){
          		// Local list that hides the tracks field inside this block; for track groups it
          		// holds just the group's serverId.
          		ArrayList<String> tracks = new ArrayList<String>();
          		if(groupingType.equalsIgnoreCase("tracks")){
          			tracks.add(currentGroup.serverId);
          			groupEventsCursor = FMDatabaseConveniences.eventsOnDay(activity, startDate.getTime(), tracks, eventType, null, null);
          		}
          		else if(groupingType.equalsIgnoreCase("rooms")){
          			// Room groups query with an empty track list and the group's booth id, and
          			// with no child tracks.
          			groupEventsCursor = FMDatabaseConveniences.eventsOnDay(activity, startDate.getTime(), tracks, eventType, null, currentGroup.boothId);
          		}
          	}
          	else if(events.size() > 0){
          		entryIterator = events.entrySet().iterator();
          	}
          	
          	while((groupEventsCursor != null && groupEventsCursor.moveToNext()) || 
          			(entryIterator != null && entryIterator.hasNext())){
          		EventItem currentEvent;
          		
          		if (entryIterator != null) {
               Map.Entry<String, EventItem> entry = (Map.Entry<String, EventItem>)entryIterator.next();
               currentEvent = entry.getValue();
          		}
          		else {
          			// Rows missing from the day's filtered events map give null and are skipped,
          			// so a group only shows events that passed the main query's filters.
          			currentEvent = events.get(groupEventsCursor.getString(7));
          		}
          		
          		if (currentEvent != null) {
	            // First-fit packing: an event joins the first row whose last event ends no later
	            // than its start, or else a new row. For example, with row 0 holding 9:00-10:00,
	            // an event at 9:30-11:00 opens row 1, and one at 10:00-11:00 joins row 0.
	            if (currentGroup.itemRows.get(0).size() > 0) {
	              //check if the current event doesn't overlap with the previous rows
	              //we add it to the first existing row after the previous elements of the row
	              int rowIndex = 1;
	              for (List<EventItem> currentRow : currentGroup.itemRows) {
	                EventItem lastEvent = currentRow.get(currentRow.size() - 1);
	                if (lastEvent.endDate.getTimeInMillis() <= currentEvent.startDate.getTimeInMillis()) {
	                  // Each group receives its own copy, so the colors assigned per group later
	                  // do not affect the same event shown in another group.
	                  currentRow.add(cloneEventItem(currentEvent));
	                  break;
	                }
	                else {
	                  if (rowIndex == currentGroup.itemRows.size()) {
	                    currentGroup.itemRows.add(new ArrayList<EventItem>());
	                    currentGroup.itemRows.get(rowIndex).add(cloneEventItem(currentEvent));
	                    break;
	                  }
	                }
	                rowIndex++;
	              }
	            }
	            else {
	              currentGroup.itemRows.get(0).add(cloneEventItem(currentEvent));
	            }
	            
	            // Only events that were actually placed widen the window, so filtered-out rows do
	            // not stretch the grid.
	            if (firstStart.getTimeInMillis() > currentEvent.startDate.getTimeInMillis()) {
	            	firstStart.setTime(currentEvent.startDate.getTime());
	            }
	            
	            if (lastEnd.getTimeInMillis() < currentEvent.endDate.getTimeInMillis()) {
	            	lastEnd.setTime(currentEvent.endDate.getTime());
	            } 
          		}
          	}
          	
          	// Runs right after the last real group is packed: every event placed in a real group
          	// is removed from events, leaving only unclaimed events for the ungrouped bucket. With
          	// groups [A, B, ungrouped], this happens after B.
          	if(groups.size() > 1 && groups.indexOf(currentGroup) == groups.size()-2){
          		for(int i = 0; i < groups.size()-1; i++){
          			for(List<EventItem> row : groups.get(i).itemRows){
          				for(EventItem eventToRemove : row){
          					events.remove(eventToRemove.serverId);
          				}
          			}
          		}
          	}
          }
          
        	// further partition the last group into sub groups
        	if(groupingType.equals("rooms")){
        		// In room mode the ungrouped bucket is replaced by one group per distinct location
        		// text, plus a final no-location group.
        		locationGroups = new HashMap<String, EventGroup>();
        		EventGroup noLocationGroup = new EventGroup();
        		noLocationGroup.title = SyncEngine.localizeString(activity, "No Room", "No Room");
        		noLocationGroup.sortOrder = Integer.MAX_VALUE;
        		noLocationGroup.itemRows = new ArrayList<List<EventItem>>();
    	      noLocationGroup.itemRows.add(new ArrayList<EventItem>());
        		for (List<EventItem> locationGroupRow : groups.get(groups.size()-1).itemRows) {
        			for (EventItem locationEvent : locationGroupRow) {
        				// Each location group packs its rows with the same first-fit rule as the
        				// main loop.
        				if (locationEvent.location != null && !locationEvent.location.isEmpty()) {
  	      				if (locationGroups.containsKey(locationEvent.location)) {
  	        		     //check if the current event doesn't overlap with the previous rows
  	        		     //we add it to the first existing row after the previous elements of the row
  	        		     int rowIndex = 1;
  	        		     for (List<EventItem> currentRow : locationGroups.get(locationEvent.location).itemRows) {
  	        		       EventItem lastEvent = currentRow.get(currentRow.size() - 1);
  	        		       if (lastEvent.endDate.getTimeInMillis() <= locationEvent.startDate.getTimeInMillis()) {
  	        		         currentRow.add(cloneEventItem(locationEvent));
  	        		         break;
  	        		       }
  	        		       else {
  	        		         if (rowIndex == locationGroups.get(locationEvent.location).itemRows.size()) {
  	        		           locationGroups.get(locationEvent.location).itemRows.add(new ArrayList<EventItem>());
  	        		           locationGroups.get(locationEvent.location).itemRows.get(rowIndex).add(cloneEventItem(locationEvent));
  	        		           break;
  	        		         }
  	        		       }
  	        		       rowIndex++;
  	        		     }
  	        		   }
  	        		   else {
  	        		   	 EventGroup locationGroup = new EventGroup();
  		        		   // One below the ungrouped sort order, placing location groups between
  		        		   // the real groups and the no-location group.
  		        		   locationGroup.sortOrder =  Integer.MAX_VALUE - 1;
  		        		   locationGroup.title = locationEvent.location;
  		        		   locationGroup.itemRows = new ArrayList<List<EventItem>>();
  		        		   locationGroup.itemRows.add(new ArrayList<EventItem>());
  		        		  	        		   	
  		        		   locationGroup.itemRows.get(0).add(cloneEventItem(locationEvent));
  		        		   // Keyed by the location text, which is also the group title, so later
  		        		   // events with the same text join this group.
  		        		   locationGroups.put(locationGroup.title, locationGroup);
  	        		   }
        				}
        		   	else {
  		       			// The no-location group starts with one empty row, so its first event goes
  		       			// straight into row 0.
  		       			if (noLocationGroup.itemRows.get(0).size() > 0) {
  		      		     int rowIndex = 1;
  		      		     for (List<EventItem> currentRow : noLocationGroup.itemRows) {
  		      		       EventItem lastEvent = currentRow.get(currentRow.size() - 1);
  		      		       if (lastEvent.endDate.getTimeInMillis() <= locationEvent.startDate.getTimeInMillis()) {
  		      		         currentRow.add(cloneEventItem(locationEvent));
  		      		         break;
  		      		       }
  		      		       else {
  		      		         if (rowIndex == noLocationGroup.itemRows.size()) {
  		      		        		  noLocationGroup.itemRows.add(new ArrayList<EventItem>());
                      	    noLocationGroup.itemRows.get(rowIndex).add(cloneEventItem(locationEvent));
  		      		           break;
  		      		         }
  		      		       }
  		      		       rowIndex++; 
  		      		     }
  		      		   }
  		      		   else {
  		      		     noLocationGroup.itemRows.get(0).add(cloneEventItem(locationEvent));
  		      		   }
        				}
        			}
          	}
        		
    	      // The original ungrouped bucket is dropped and the location groups are added in
    	      // HashMap order, which Collections.sort later replaces.
    	      groups.remove(groups.size()-1);  	      
    	   		Iterator it = locationGroups.entrySet().iterator();
    	   		while(it.hasNext()){
    	   			Map.Entry<String, EventGroup> entry = (Map.Entry<String, EventGroup>)it.next();
    	   			groups.add(entry.getValue());
    	   		}
    	   		groups.add(noLocationGroup);
    	   		    	   		
          }
        	
          // Removes every group whose first row is empty; with first-fit packing, an empty first
          // row means the group got no events.
          Iterator<EventGroup> groupsIterator = groups.iterator();
          while(groupsIterator.hasNext()){
         		EventGroup group = groupsIterator.next();
         		if(group.itemRows.get(0).size() == 0){
         			groupsIterator.remove();
         		}
         	}
          
        	// show first and one hour less as the starting of the calendar grid
        	firstStart.add(Calendar.HOUR, -1);
        	if(startDate.getTimeInMillis() < firstStart.getTimeInMillis()){
        		startDate.clear();
        		startDate.set(firstStart.get(Calendar.YEAR), firstStart.get(Calendar.MONTH),
        								 firstStart.get(Calendar.DAY_OF_MONTH), firstStart.get(Calendar.HOUR_OF_DAY), 0);
        	}
        	
        	// show the last hour + 1 as the end of the calendar grid
        	lastEnd.add(Calendar.HOUR, 1);
        	// Rounds up to a full hour of margin. An end at 17:20 becomes 18:20, then 19:20, and
        	// the window ends at 19:00; an end at 17:00 becomes 18:00 and ends there.
        	if (lastEnd.get(Calendar.MINUTE) > 0) {
        		lastEnd.add(Calendar.HOUR, 1);
        	}
        	
          // The window end is only ever pulled back, never pushed past 24 hours after the day
          // start.
          if(endDate.getTimeInMillis() > lastEnd.getTimeInMillis()){
          	endDate.clear();
        		endDate.set(lastEnd.get(Calendar.YEAR), lastEnd.get(Calendar.MONTH),
        				lastEnd.get(Calendar.DAY_OF_MONTH), lastEnd.get(Calendar.HOUR_OF_DAY), 0);
          }
          
          // Counts only groups without a custom theme, so the fallback palette cycles through them
          // in order. The sixth such group wraps back to entry 0.
          int fallbackIndex = 0;
          for (EventGroup currentGroup : groups) {
          	// A custom theme supplies the group order and colors, plus optional per-event colors
          	// keyed by event serverId; other events get the group's default item colors.
          	if ((currentGroup.serverId) != null 
          			&& (customGroupThemes.containsKey(currentGroup.serverId))) { // There is a custom theme for this group
	          	try {
	          		JSONObject customThemeJSON = customGroupThemes.get(currentGroup.serverId);
	          		// Any missing key or bad color string throws and skips the rest of this
	          		// group's theming; the error is only printed.
	          		currentGroup.sortOrder = customThemeJSON.getInt("order");
	          		currentGroup.headerColor = Color.parseColor(customThemeJSON.getString("headerColor"));
	          		currentGroup.headerTextColor = Color.parseColor(customThemeJSON.getString("headerTextColor"));
	          		currentGroup.defaultItemColor = Color.parseColor(customThemeJSON.getString("defaultItemColor"));
	          		currentGroup.defaultItemTextColor = Color.parseColor(customThemeJSON.getString("defaultItemTextColor"));
	          		
	              HashMap<String, JSONObject> customItemThemes = new HashMap<String, JSONObject>();
	              JSONObject itemThemes = customThemeJSON.optJSONObject("items");
	              if (itemThemes != null) {
	                Iterator eventIt = itemThemes.keys();
	                while (eventIt.hasNext()) {
	                  String key = (String) eventIt.next();
	                  JSONObject itemTheme = itemThemes.getJSONObject(key);
	                  customItemThemes.put(key, itemTheme);
	                }
	              }
	              
	              for (List<EventItem> currentRow : currentGroup.itemRows) {
		          		for (EventItem currentEvent : currentRow) {
		          			
		          			if (customItemThemes.containsKey(currentEvent.serverId)) { // There is a custom theme for this event
	        					JSONObject itemThemeJSON = customItemThemes.get(currentEvent.serverId);
	        					currentEvent.itemColor = Color.parseColor(itemThemeJSON.getString("itemColor"));
	              		currentEvent.itemTextColor = Color.parseColor(itemThemeJSON.getString("itemTextColor"));
		          			}
		          			else {
		          				currentEvent.itemColor = currentGroup.defaultItemColor;
		  	              currentEvent.itemTextColor = currentGroup.defaultItemTextColor;
		          			}
		          		}	
	              }
	          	}
	          	catch (Exception ex) {
		        		ex.printStackTrace();
		        	}
          	}
	        	else {
	        		// Fallback colors were used
      				currentGroup.headerColor = headerColors[fallbackIndex % headerColors.length];
        			currentGroup.headerTextColor = headerTextColors[fallbackIndex % headerTextColors.length];
        			currentGroup.defaultItemColor = itemColors[fallbackIndex % itemColors.length];
        			currentGroup.defaultItemTextColor = itemTextColors[fallbackIndex % itemTextColors.length];
        			
        			for (List<EventItem> currentRow : currentGroup.itemRows) {
	          		for (EventItem currentEvent : currentRow) {
	          			// If event is bookmarked, it overrides the default colors
                  if (currentEvent.bookmarked) {
                  	currentEvent.itemColor = defaultBookmarkedItemColor;
              			currentEvent.itemTextColor = defaultBookmarkedItemTextColor;
                  } else {
                  	currentEvent.itemColor = currentGroup.defaultItemColor;
                		currentEvent.itemTextColor = currentGroup.defaultItemTextColor;
                  }
	          		}	
        			}
        			
        			// Sets the default grouping colors, overrides current default colors if any.
	          	if(currentGroup.groupType == null && groupingType.equalsIgnoreCase("tracks")){
	          		currentGroup.headerColor = defaultTrackColor;
	          		currentGroup.headerTextColor = defaultTrackTextColor;
	          	}
	          	else if(currentGroup.groupType == null && groupingType.equalsIgnoreCase("rooms")){
	          		currentGroup.headerColor = defaultRoomColor;
	          		currentGroup.headerTextColor = defaultRoomTextColor;
	          	}
	          	
	        		fallbackIndex++;
	          }
          }
          
          // Sorts with EventGroup's own ordering, which uses the sortOrder values set above and in
          // the custom themes.
          Collections.sort(groups);
          
          // The image is fetched synchronously, which is allowed here because this still runs on
          // the background thread.
          if (bookmarkDrawable == null) {
            Bitmap bookmarkBitmap = imageLoader.loadImageSync(SyncEngine.getThemeResourceUrl(activity, "event-calendar-bookmarked-image"));
            bookmarkDrawable = new BitmapDrawable(getResources(), bookmarkBitmap);
          }
          
          return null;
        }
        
        @Override
        protected void onPostExecute(Object object) { 
        	setActionBarTitle(SyncEngine.localizeString(activity, (customName != null && !customName.isEmpty()) ? customName : DEFAULT_CALENDAR_NAME));
        	// With no event days, only the dialog is dismissed and loaded is set; no day picker or
        	// grid is built.
        	if (calendars.isEmpty()) {
        		if(loadingDialog!=null && loadingDialog.isShowing()){
        			loadingDialog.dismiss();
        			loadingDialog = null;
        		}
        		loaded = true;
        		return;
        	}
        	
        	dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
        	dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
        	leftButton = ((ImageButton)findViewById(R.id.leftButton));
        	rightButton = ((ImageButton)findViewById(R.id.rightButton));
        	
        	// A hidden picker hides both the arrow caption and the button row; otherwise
        	// buildDayPicker decides which of the two to show.
        	if (hideDayPicker) {
        		dateLayout.setVisibility(View.GONE);
        		dayButtonContainer.setVisibility(View.GONE);
        	}
        	else {
        		buildDayPicker();
        	}
        	
        	// buildViews reads the grid container's measured size to stretch the groups, so it
        	// runs from a Runnable posted to the container instead of inline.
        	findViewById(R.id.calendarGridLayout).post(new Runnable() {
				    @Override
				    public void run() {
				    	buildViews();

				    }
				  });
        	
        	if(loadingDialog!=null && loadingDialog.isShowing()){
        		loadingDialog.dismiss();
        		loadingDialog = null;
        	}
        	
        	// Fires the help trigger for the grid calendar once each load has been shown.
        	helpManager.trigger("ch_tmpl_grid_calendar");
        	
        	// Marks the load finished, which re-enables the flip icon.
        	loaded = true;
        }
    }.execute();
  }
  
  /**
   * Applies theme settings in three layers, with later layers winning: app theme variables, then
   * the show record's config for the event type, then the calendar's screen JSON. Each layer has
   * its own try block, so a failure in one does not stop the next, but inside a layer the first
   * bad value skips that layer's remaining keys.
   */
  private void loadCustomThemes(){
  	try {
  		if (themeVariables.containsKey("event-calendar-default-orientation")) {
  			// Any value other than "vertical", ignoring case, gives the horizontal layout.
  			verticalTimeAxis = themeVariables.get("event-calendar-default-orientation").value.equalsIgnoreCase("vertical");
    	}
  		if (themeVariables.containsKey("event-calendar-time-bar-background-color")) {
        timeBarBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-time-bar-background-color").value);
      }
  		if (themeVariables.containsKey("event-calendar-points-per-interval")) {
        // Integer.parseInt throws on a non-numeric value, which jumps to the catch below and skips
        // the remaining theme variables.
        pointsPerInterval = Integer.parseInt(themeVariables.get("event-calendar-points-per-interval").value);
      }
  		if (themeVariables.containsKey("event-calendar-minutes-per-interval")) {
        minutesPerInterval = Integer.parseInt(themeVariables.get("event-calendar-minutes-per-interval").value);
      }   	
  		if (themeVariables.containsKey("event-calendar-points-per-interval")) {
        pointsPerInterval = Integer.parseInt(themeVariables.get("event-calendar-points-per-interval").value);
      }
  		if (themeVariables.containsKey("event-calendar-points-per-group")) {
        pointsPerGroup = Integer.parseInt(themeVariables.get("event-calendar-points-per-group").value);
      }
  		if (themeVariables.containsKey("event-calendar-padding-between-groups")) {
        paddingBetweenGroups = Integer.parseInt(themeVariables.get("event-calendar-padding-between-groups").value);
      }
  		
  		if (themeVariables.containsKey("event-calendar-background-color")) {
        calendarBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-background-color").value);
      }
  		if (themeVariables.containsKey("event-calendar-group-border-color")) {
        groupBorderColor = Color.parseColor(themeVariables.get("event-calendar-group-border-color").value);
      }
  		if (themeVariables.containsKey("event-calendar-group-background-color")) {
        groupBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-group-background-color").value);
      }
  		if (themeVariables.containsKey("event-calendar-group-bar-background-color")) {
        groupBarBackgroundColor = Color.parseColor(themeVariables.get("event-calendar-group-bar-background-color").value);
      }
  		if(themeVariables.containsKey("event-calendar-default-grouping")){
  			// The theme value is stored as given and only the singular forms are normalised, so
  			// other values pass through unchanged.
  			groupingType = themeVariables.get("event-calendar-default-grouping").value;
  			if(groupingType.equalsIgnoreCase("track")){
  				groupingType = "tracks";
  			}
  			else if(groupingType.equalsIgnoreCase("room")){
  				groupingType = "rooms";
  			}
  		}
      if (themeVariables.containsKey("event-calendar-time-bar-text-color")) {
        timeBarTextColor = Color.parseColor(themeVariables.get("event-calendar-time-bar-text-color").value);
      }
      if (themeVariables.containsKey("event-calendar-interval-separator-color")) {
        intervalSeparatorColor = Color.parseColor(themeVariables.get("event-calendar-interval-separator-color").value);
      }
      if (themeVariables.containsKey("event-calendar-half-interval-separator-color")) {
        halfIntervalSeparatorColor = Color.parseColor(themeVariables.get("event-calendar-half-interval-separator-color").value);
      }
      
      // Keys are numbered from 1 while the array is indexed from 0, so
      // "event-calendar-header-color-1" sets entry 0.
      for (int headerNumber = 1; headerNumber <= headerColors.length; headerNumber++) {
        if (themeVariables.containsKey("event-calendar-header-color-" + String.valueOf(headerNumber))) {
        	headerColors[headerNumber - 1] = Color.parseColor(themeVariables.get("event-calendar-header-color-" + String.valueOf(headerNumber)).value);
        }
      }
      
      for (int headerTextNumber = 1; headerTextNumber <= headerTextColors.length; headerTextNumber++) {
        if (themeVariables.containsKey("event-calendar-header-text-color-" + String.valueOf(headerTextNumber))) {
        	headerTextColors[headerTextNumber - 1] = Color.parseColor(themeVariables.get("event-calendar-header-text-color-" + String.valueOf(headerTextNumber)).value);
        }
      }

      for (int itemNumber = 1; itemNumber <= itemColors.length; itemNumber++) {
        if (themeVariables.containsKey("event-calendar-item-color-" + String.valueOf(itemNumber))) {
        	itemColors[itemNumber - 1] = Color.parseColor(themeVariables.get("event-calendar-item-color-" + String.valueOf(itemNumber)).value);
        }
      }
      
      for (int itemTextNumber = 1; itemTextNumber <= itemTextColors.length; itemTextNumber++) {
        if (themeVariables.containsKey("event-calendar-item-text-color-" + String.valueOf(itemTextNumber))) {
        	itemTextColors[itemTextNumber - 1] = Color.parseColor(themeVariables.get("event-calendar-item-text-color-" + String.valueOf(itemTextNumber)).value);
        }
      }
      
      if (themeVariables.containsKey("event-calendar-default-track-header-color")) {
        defaultTrackColor = Color.parseColor(themeVariables.get("event-calendar-default-track-header-color").value);
      }
      if (themeVariables.containsKey("event-calendar-default-track-header-text-color")) {
        defaultTrackTextColor = Color.parseColor(themeVariables.get("event-calendar-default-track-header-text-color").value);
      }
      if (themeVariables.containsKey("event-calendar-default-room-header-color")) {
        defaultRoomColor = Color.parseColor(themeVariables.get("event-calendar-default-room-header-color").value);
      }
      if (themeVariables.containsKey("event-calendar-default-room-header-text-color")) {
        defaultRoomTextColor = Color.parseColor(themeVariables.get("event-calendar-default-room-header-text-color").value);
      }
      if (themeVariables.containsKey("event-calendar-bookmarked-item-color")) {
        defaultBookmarkedItemColor = Color.parseColor(themeVariables.get("event-calendar-bookmarked-item-color").value);
      }
      if (themeVariables.containsKey("event-calendar-bookmarked-item-text-color")) {
        defaultBookmarkedItemTextColor = Color.parseColor(themeVariables.get("event-calendar-bookmarked-item-text-color").value);
      }
      
      
    }
    catch (Exception ex) {
      ex.printStackTrace();
      Rollbar.reportException(ex);
    }
  	
  	// load custom configs json if exists
  	if (eventType != null) {
  		try {
	  		JSONObject eventTypeConfigs = SyncEngine.getShowRecord(activity).getJSONObject("features").optJSONObject("eventCalendarConfigs");
	  		if (eventTypeConfigs != null) {
	  			JSONObject eventTypeCustomJSON = eventTypeConfigs.optJSONObject(eventType);
	  			if (eventTypeCustomJSON != null) {
	  				// When a config exists for the event type, its displayBy and orientation
	  				// always apply, with defaults of tracks and horizontal, even if the config
	  				// does not set them.
	  				groupingType = eventTypeCustomJSON.optString("displayBy", "tracks");
	  				if(groupingType.equalsIgnoreCase("track")){
	  					groupingType = "tracks";
	  				}
	  				else if(groupingType.equalsIgnoreCase("room")){
	  					groupingType = "rooms";
	  				}
	  				
	  				verticalTimeAxis = eventTypeCustomJSON.optString("orientation", "horizontal").equalsIgnoreCase("vertical");
	  	
					  JSONArray colorCustomJSON = eventTypeCustomJSON.optJSONArray("colors");
					  if (colorCustomJSON != null) {
						  // Reads exactly five rows, one per palette entry, each with header,
						  // headerText, item and itemText colors.
						  for (int i = 0; i < 5; i++) {
				  			JSONObject row = colorCustomJSON.getJSONObject(i);
				  			headerColors[i] = Color.parseColor(row.getString("header"));
				  			headerTextColors[i] = Color.parseColor(row.getString("headerText"));
				        itemColors[i] = Color.parseColor(row.getString("item"));
				        itemTextColors[i] = Color.parseColor(row.getString("itemText"));
						  }
					  }
					  
					  // Each default color is replaced only when its key is present, so a partial
					  // defaultColors object keeps the other values.
					  if (eventTypeCustomJSON.has("defaultColors")) {
						  JSONObject defaultColors = eventTypeCustomJSON.getJSONObject("defaultColors");
						  if(defaultColors.has("defaultTrack")){
						  	defaultTrackColor = Color.parseColor(defaultColors.getString("defaultTrack"));
						  }
						  if(defaultColors.has("defaultTrackText")){
						  	defaultTrackTextColor = Color.parseColor(defaultColors.getString("defaultTrackText"));
						  }
						  if(defaultColors.has("defaultRoom")){
						  	defaultRoomColor = Color.parseColor(defaultColors.getString("defaultRoom"));
						  }
						  if(defaultColors.has("defaultRoomText")){
						  	defaultRoomTextColor = Color.parseColor(defaultColors.getString("defaultRoomText"));
						  }
						  if(defaultColors.has("defaultBookmark")){
						  	defaultBookmarkedItemColor = Color.parseColor(defaultColors.getString("defaultBookmark"));
						  }
						  if(defaultColors.has("defaultBookmarkText")){
						  	defaultBookmarkedItemTextColor = Color.parseColor(defaultColors.getString("defaultBookmarkText"));
						  }
					  }
	  			}
	  		}
  		}
  		catch (Exception ex) {
  			ex.printStackTrace();
  			Rollbar.reportException(ex);
  		}
  	}
    	  	
  	// load custom theme settings for this calendar (calendarId)
  	if(calendarId != null){
    	QueryResults screenCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { calendarId });
    	if (screenCursor.moveToFirst()) {  		
    		try {
    			JSONObject themeJSON = new JSONObject(Utils.getScreenTranslation(activity, calendarId, screenCursor.getString(0), language));
    			themeJSON = themeJSON.getJSONArray("content").getJSONObject(0);
    			// Replaces the title from the arguments; a screen without "calendarName" gives the
    			// default name.
    			customName = themeJSON.optString("calendarName", DEFAULT_CALENDAR_NAME);
    			groupingType = themeJSON.optString("displayBy", "tracks");
    			if(groupingType.equalsIgnoreCase("track")){
    				groupingType = "tracks";
    			}
    			else if(groupingType.equalsIgnoreCase("room")){
    				groupingType = "rooms";
    			}
    			verticalTimeAxis = themeJSON.optString("orientation", "horizontal").equalsIgnoreCase("vertical");
    			JSONArray groupThemes = themeJSON.optJSONArray("groups");

				  if (groupThemes != null) {
            // Group themes are keyed by the field that matches the grouping chosen just above, so
            // one screen can theme either tracks or rooms.
            for (int groupIndex = 0; groupIndex < groupThemes.length(); groupIndex++) {
            	JSONObject groupTheme = groupThemes.getJSONObject(groupIndex);
            	if(groupingType.equalsIgnoreCase("tracks")){
            		customGroupThemes.put(groupTheme.getString("trackId"), groupTheme);
            	}
            	else if(groupingType.equalsIgnoreCase("rooms")){
            		customGroupThemes.put(groupTheme.getString("boothId"), groupTheme);
            	}
				    }
				  }
				  
				  if(themeJSON.has("defaultTrackColor")){
						defaultTrackColor = Color.parseColor(themeJSON.getString("defaultTrackColor"));
				  }
				  if(themeJSON.has("defaultTrackTextColor")){
						defaultTrackTextColor = Color.parseColor(themeJSON.getString("defaultTrackTextColor"));
				  }
				  if(themeJSON.has("defaultRoomColor")){
						defaultRoomColor = Color.parseColor(themeJSON.getString("defaultRoomColor"));
				  }
				  if(themeJSON.has("defaultRoomTextColor")){
						defaultRoomTextColor = Color.parseColor(themeJSON.getString("defaultRoomTextColor"));
				  }
				  if(themeJSON.has("defaultBookmarkedItemColor")){
						defaultBookmarkedItemColor = Color.parseColor(themeJSON.getString("defaultBookmarkedItemColor"));
				  }
				  if(themeJSON.has("defaultBookmarkedItemTextColor")){
						defaultBookmarkedItemTextColor = Color.parseColor(themeJSON.getString("defaultBookmarkedItemTextColor"));
				  }
    		}
    		catch (Exception ex) {
    			ex.printStackTrace();
    			Rollbar.reportException(ex);
    		}
    	}
    }
  }
  
  /**
   * Builds both day picker forms, the caption with arrows and the row of day buttons, then shows
   * the one that fits; it is rebuilt after each load.
   */
  private void buildDayPicker() {
    captions = new ArrayList<String>();
    // The formatters use the show's time zone so the captions and button labels match the event
    // days computed in that zone.
    dateFormatter = Utils.getDateFormat(activity);
    dateFormatter.setTimeZone(zone);
  	hourFormatter = Utils.getTimeFormat(activity);
  	timeFormatter = Utils.getTimeFormat(activity);
  	hourFormatter.setTimeZone(zone);
  	timeFormatter.setTimeZone(zone);
  	
    Calendar today = new GregorianCalendar(zone);
    today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
    Calendar showEnd = new GregorianCalendar(zone);
		showEnd.setTime(SyncEngine.getShowEndDate(activity));
    dayButtonFormatter = Utils.getDayFormat(activity);
    dayButtonFormatter.setTimeZone(zone);
    
    for (Calendar currentDay : calendars) {
      captions.add(dateFormatter.format(currentDay.getTime()));
    }
    
    ((TextView)parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
		LinearLayout.LayoutParams dateParams = (dateLayout.getLayoutParams() != null) ? (LinearLayout.LayoutParams) dateLayout.getLayoutParams()
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ListUtils.applyDatePickerMetrics(activity, dateLayout, dateParams);
        
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // At the first day the click does nothing; otherwise the previous day is selected and
          // the whole calendar reloads.
          if (selectionIndex > 0) {
            selectionIndex--;
            init();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          Rollbar.reportException(ex);
        }
      }
    });

    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // At the last day the click does nothing, which mirrors the left button's lower bound.
          if (selectionIndex < calendars.size() - 1) {
            selectionIndex++;
            init();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          Rollbar.reportException(ex);
        }
      }
    });
    
    // Each arrow is hidden at its end of the list and shown otherwise; with a single day both stay
    // hidden.
    if (selectionIndex == 0) {
      leftButton.setVisibility(View.INVISIBLE);
    }
    if (selectionIndex == calendars.size() - 1) {
      rightButton.setVisibility(View.INVISIBLE);
    }
    if (selectionIndex > 0) {
      leftButton.setVisibility(View.VISIBLE);
    }
    if (selectionIndex < calendars.size() - 1) {
      rightButton.setVisibility(View.VISIBLE);
    }
    
    // Buttons from the previous load are removed, since this method runs after every load.
    if (dayButtonContainer.getChildCount() > 0) {
    	dayButtonContainer.removeAllViews();
    }
    
    int margin = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
    float fontSize = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE); 
    // Local formatter that hides the field of the same name; both are set up the same way.
    SimpleDateFormat dayButtonFormatter = Utils.getDayFormat(activity);
    dayButtonFormatter.setTimeZone(zone);
    
    // The weight sum equals the day count and each button gets weight 1 with zero width, so all
    // buttons share the row equally.
    dayButtonContainer.setWeightSum(calendars.size());
    for (Calendar cal : calendars) {
    	Date date = cal.getTime();
    	TextView dateButton = new TextView(activity);
    	GradientDrawable bg = new GradientDrawable();
	    int color;
	    // This first background is replaced for every button by the normal or selected drawable in
	    // the loop below.
	    if (themeVariables.containsKey("daypicker-normal-bg")) {
	      color = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
	    }
	    else {
	      color = Color.parseColor("#555555"); // default color for normal BG
	    }
	    bg.setColor(color);
    	bg.setCornerRadius(Utils.dpToPx(activity, 5));
    	dateButton.setBackgroundDrawable(bg);
    	
    	LinearLayout.LayoutParams layoutParams = (dateButton.getLayoutParams() != null) ? (LinearLayout.LayoutParams) dateButton.getLayoutParams()
        	: new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    	layoutParams.weight = 1;
  		layoutParams.width = 0;
  		layoutParams.setMargins(margin, margin, margin, margin);
  		dateButton.setLayoutParams(layoutParams);
  		dateButton.setGravity(Gravity.CENTER);
  		dateButton.setTextSize(fontSize);
  		dateButton.setText(dayButtonFormatter.format(date));
  		// The tag stores the day's index, which the click handler reads back to select that day
  		// and reload.
  		dateButton.setTag(calendars.indexOf(cal));
  		dateButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	selectionIndex = (Integer) view.getTag(); 
          init();
        }
      });
  		
  		dayButtonContainer.addView(dateButton);
    }
   	
  	GradientDrawable normalBg = new GradientDrawable();
    int normalBgColor;
    if (themeVariables.containsKey("daypicker-normal-bg")) {
      normalBgColor = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
    }
    else {
      normalBgColor = Color.parseColor("#555555");
    }
    
    normalBg.setColor(normalBgColor);
    normalBg.setCornerRadius(Utils.dpToPx(activity, 5));  
    
    int normalFgColor;
    if (themeVariables.containsKey("daypicker-normal-fg")) {
      normalFgColor = Color.parseColor(themeVariables.get("daypicker-normal-fg").value);
    }
    else {
      normalFgColor = Color.WHITE;
    }
    
    GradientDrawable selectedBg = new GradientDrawable();
    int selectedBgColor;
    if (themeVariables.containsKey("daypicker-selected-bg")) {
      selectedBgColor = Color.parseColor(themeVariables.get("daypicker-selected-bg").value);
    }
    else {
      selectedBgColor = Color.parseColor("#aaaaaa");
    }
        
    int selectedFgColor;
    if (themeVariables.containsKey("daypicker-selected-fg")) {
      selectedFgColor = Color.parseColor(themeVariables.get("daypicker-selected-fg").value);
    }
    else {
      selectedFgColor = Color.BLACK;
    }
    
    selectedBg.setColor(selectedBgColor);
    selectedBg.setCornerRadius(Utils.dpToPx(activity, 5));  
 
    // Buttons were added in the same order as calendars, so child index i is day i.
    for (int i = 0; i < dayButtonContainer.getChildCount(); i++) {
    	TextView dayButton = (TextView) dayButtonContainer.getChildAt(i);
    	
    	if (selectionIndex == i) {
    		dayButton.setBackgroundDrawable(selectedBg);
    		dayButton.setTextColor(selectedFgColor);
    	}
    	else {
    		dayButton.setBackgroundDrawable(normalBg);
      	dayButton.setTextColor(normalFgColor);
    	}
    }
   	
  	// The arrow caption is used when buttons do not fit; the button row is used otherwise.
  	if (useScrollSelect()) {
  		dateLayout.setVisibility(View.VISIBLE);
  		dayButtonContainer.setVisibility(View.GONE);
  	}
  	else {
      dateLayout.setVisibility(View.GONE);
  		dayButtonContainer.setVisibility(View.VISIBLE);
  	}
    
  }
  
	/**
	 * Converts the dp sizes to pixels, wires the scroll views together, then fills the time
	 * labels, group headers and grid from the data the load prepared.
	 */
	private void buildViews() {
		// For a window from 8:00 to 19:00 with 60 minute intervals this gives 11.
		intervals = getIntervalLength(startDate, endDate, minutesPerInterval);
    pxPerInterval = Utils.dpToPx(activity, pointsPerInterval);
    pxPerGroup = Utils.dpToPx(activity, pointsPerGroup);
    paddingPxBetweenGroups = Utils.dpToPx(activity, paddingBetweenGroups);
    headerTextPxPadding = Utils.dpToPx(activity, headerTextPadding);
    intervalSeparatorPxWidth = Utils.dpToPx(activity, intervalSeparatorWidth);
    halfIntervalSeparatorPxWidth = Utils.dpToPx(activity, intervalSeparatorWidth);
    horizontalBarHeightPx = Utils.dpToPx(activity, horizontalBarHeight);
    columnWidthPx = Utils.dpToPx(activity, columnWidth);
    
		gridContainer = (LinearLayout) findViewById(R.id.calendarGridLayout);
		gridScrollView = (EventGridScrollView) findViewById(R.id.eventGridScrollView);
		innerScrollView = (EventGridInnerHorizontalScrollView) findViewById(R.id.innerScrollView);
		verticalIndexScrollView = (EventGridVerticalIndexScrollView) findViewById(R.id.verticalIndexScrollView);
		horizontalIndexScrollView = (EventGridHorizontalIndexScrollView) findViewById(R.id.horizontalIndexScrollView);
		
		// Each scroll view gets references to the others; the grid classes use these to keep the
		// index strips in line with the grid.
		gridScrollView.innerScrollView = innerScrollView;
		gridScrollView.horizontalIndexScrollView = horizontalIndexScrollView;
		gridScrollView.verticalIndexScrollView = verticalIndexScrollView;
		innerScrollView.horizontalIndexScrollView = horizontalIndexScrollView;
		innerScrollView.parentGridView = gridScrollView;
		verticalIndexScrollView.gridScrollView = gridScrollView;
		horizontalIndexScrollView.gridScrollView = gridScrollView;
		
		// reset scroll position
		gridScrollView.scrollTo(0, 0);
		innerScrollView.scrollTo(0, 0);
		verticalIndexScrollView.scrollTo(0, 0);
		horizontalIndexScrollView.scrollTo(0, 0);
		
		gridScrollView.setBackgroundColor(calendarBackgroundColor);
		gridScrollView.innerScrollView.setBackgroundColor(calendarBackgroundColor);
		// The time strip and the group strip swap sides with the orientation, so their background
		// colors swap with them.
		if (verticalTimeAxis) {
			verticalIndexScrollView.setBackgroundColor(timeBarBackgroundColor);
			horizontalIndexScrollView.setBackgroundColor(groupBarBackgroundColor);
		}
		else {
			verticalIndexScrollView.setBackgroundColor(groupBarBackgroundColor);
			horizontalIndexScrollView.setBackgroundColor(timeBarBackgroundColor);
		}
		
		cornerTextView = (TextView) findViewById(R.id.cornerTextView);
		columnLabelLayout = (LinearLayout) findViewById(R.id.columnLabelLayout);
		rowLabelLayout = (LinearLayout) findViewById(R.id.rowLabelLayout);
		cornerTextView.setBackgroundColor(timeBarBackgroundColor);
		cornerTextView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, horizontalBarHeightPx));
		
		    
    // Every row of every group takes pxPerGroup pixels, so the total row count sets how much room
    // the groups need.
    int totalRows = 0;
    for (EventGroup groupToCount : groups) {
    	totalRows += groupToCount.itemRows.size();
    }
    
    // When the groups would not fill the container, pxPerGroup grows so they do. For example, 1000
    // px available, 3 groups at 7 px of borders and padding each, and 4 rows give (1000 - 21) / 4
    // = 244 px per row.
    if (verticalTimeAxis) {
    	int availableWidth = gridContainer.getMeasuredWidth() - columnWidthPx;
    	int width = (groups.size() * (2 * halfIntervalSeparatorPxWidth + paddingPxBetweenGroups)) + (pxPerGroup * totalRows);
    	if (width < availableWidth) {
    		pxPerGroup = (availableWidth - (groups.size() * (2 * halfIntervalSeparatorPxWidth + paddingPxBetweenGroups))) / totalRows;
    	}
    }
    else {
      int availableHeight = gridContainer.getMeasuredHeight() - horizontalBarHeightPx;
      if ((groups.size() * (2 * halfIntervalSeparatorPxWidth + paddingPxBetweenGroups)) + (pxPerGroup * totalRows) < availableHeight) {
  		  pxPerGroup = (availableHeight - (groups.size() * (2 * halfIntervalSeparatorPxWidth + paddingPxBetweenGroups))) / totalRows;
  	  }
    }
    
  	// Views from the previous load are removed before new ones are added.
  	rowLabelLayout.removeAllViews();
  	columnLabelLayout.removeAllViews();
    innerScrollView.removeAllViews();
    
    SimpleDateFormat timeFormatter;
    // Follows the device's 24-hour setting, with localisable patterns and plain defaults.
    if (DateFormat.is24HourFormat(activity)) {
      timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(activity, "timeFormatString24", "HH:mm"));
    } else {
      timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(activity, "timeFormatString", "h:mm a"));
    }
    
    timeFormatter.setTimeZone(zone);
    Calendar intervalCalendar = new GregorianCalendar(zone);
    intervalCalendar.clear();
		// Labels start at the full hour of startDate, which is already on the hour after the load.
		intervalCalendar.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
				startDate.get(Calendar.DAY_OF_MONTH), startDate.get(Calendar.HOUR_OF_DAY), 0);  
    String timeString = timeFormatter.format(intervalCalendar.getTime());
    // Each label shows its interval's start and is sized pxPerInterval minus the separator, so
    // label plus separator is exactly one interval long, matching the grid.
    for (int i = 0; i < intervals; i++) {
			TextView timeLabel = new TextView(activity);	
			timeLabel.setText(timeString);
			intervalCalendar.add(Calendar.MINUTE, minutesPerInterval);
	    timeString = timeFormatter.format(intervalCalendar.getTime()); 
			timeLabel.setBackgroundColor(timeBarBackgroundColor);
			timeLabel.setTextColor(timeBarTextColor);
			timeLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			timeLabel.setPadding(headerTextPxPadding, headerTextPxPadding, headerTextPxPadding, headerTextPxPadding);
			View intervalSeparatorView = new View(activity);
			intervalSeparatorView.setBackgroundColor(intervalSeparatorColor);
			
			if (verticalTimeAxis) {
				timeLabel.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, pxPerInterval-intervalSeparatorPxWidth));
				intervalSeparatorView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, intervalSeparatorPxWidth));
				rowLabelLayout.addView(timeLabel);
				rowLabelLayout.addView(intervalSeparatorView);
			}
			else {
				timeLabel.setLayoutParams(new LinearLayout.LayoutParams(pxPerInterval-intervalSeparatorPxWidth, horizontalBarHeightPx));
				intervalSeparatorView.setLayoutParams(new LinearLayout.LayoutParams(intervalSeparatorPxWidth, horizontalBarHeightPx));
				columnLabelLayout.addView(timeLabel);
				columnLabelLayout.addView(intervalSeparatorView);
			}
    }
    
	  int totalGroupSize = 0;
	  for (final EventGroup currentGroup : groups) {
	  	LinearLayout backgroundLayout = new LinearLayout(activity);
	  	TextView groupLabel = new TextView(activity);
			backgroundLayout.setBackgroundColor(currentGroup.headerColor);
	    // Underlined headers mark groups with a groupType, which are the ones given a click
	    // handler below.
	    if (currentGroup.groupType != null) {
	    	groupLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	    }

			groupLabel.setText(currentGroup.title);
			groupLabel.setTextColor(currentGroup.headerTextColor);
			groupLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
			groupLabel.setPadding(headerTextPxPadding, headerTextPxPadding, headerTextPxPadding, headerTextPxPadding);
			View groupPaddingView = new View(activity);
			groupPaddingView.setBackgroundColor(groupBarBackgroundColor);
			View groupStartBorderView = new View(activity);
			groupStartBorderView.setBackgroundColor(groupBorderColor);
			View groupEndBorderView = new View(activity);
			groupEndBorderView.setBackgroundColor(groupBorderColor);
			// A group's header spans all of its rows, so it lines up with the group's rows in the
			// grid.
			int groupSize = pxPerGroup * currentGroup.itemRows.size();
			totalGroupSize += groupSize;
			
			// Each group adds border, header, border and padding, in that order, along the group
			// axis, the same sizes the grid dimensions use below.
			if (verticalTimeAxis) {  
				backgroundLayout.setLayoutParams(new LinearLayout.LayoutParams(groupSize, horizontalBarHeightPx));
				groupLabel.setLayoutParams(new LinearLayout.LayoutParams(groupSize, horizontalBarHeightPx));
				groupPaddingView.setLayoutParams(new LinearLayout.LayoutParams(paddingPxBetweenGroups, horizontalBarHeightPx));
				groupStartBorderView.setLayoutParams(new LinearLayout.LayoutParams(halfIntervalSeparatorPxWidth, horizontalBarHeightPx));
				groupEndBorderView.setLayoutParams(new LinearLayout.LayoutParams(halfIntervalSeparatorPxWidth, horizontalBarHeightPx));
				backgroundLayout.addView(groupLabel);
				columnLabelLayout.addView(groupStartBorderView);
				columnLabelLayout.addView(backgroundLayout);
				columnLabelLayout.addView(groupEndBorderView);
				columnLabelLayout.addView(groupPaddingView);
			}
			else {
				backgroundLayout.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, groupSize));
				groupLabel.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, groupSize));
				groupPaddingView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, paddingPxBetweenGroups));
				groupStartBorderView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, halfIntervalSeparatorPxWidth));
				groupEndBorderView.setLayoutParams(new LinearLayout.LayoutParams(columnWidthPx, halfIntervalSeparatorPxWidth));
				backgroundLayout.addView(groupLabel);
				rowLabelLayout.addView(groupStartBorderView);
				rowLabelLayout.addView(backgroundLayout);
				rowLabelLayout.addView(groupEndBorderView);
				rowLabelLayout.addView(groupPaddingView);
			}
			
	    // Room headers open the booth's place on the map and track headers open the events list
	    // for that track; other groups are not clickable.
	    if (currentGroup.groupType != null) {
	    	groupLabel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	          if (currentGroup.groupType.equals("room")) {
	            showBooth(currentGroup.boothId);
	          }
	          else if (currentGroup.groupType.equals("track")) {
	          	showTrack(currentGroup.serverId, currentGroup.title);
	          }
	        }
	      });	 
	    }
	    
		}
			  
  // The group-axis size repeats the header strip's sum of padding, two borders and row sizes per
  // group, so the grid matches its labels.
  int height;
  int width;
    	
	if (verticalTimeAxis) {
		height = intervals * pxPerInterval; //height is the time axis
		width = (groups.size() * paddingPxBetweenGroups) + (groups.size() * 2 *halfIntervalSeparatorPxWidth) + totalGroupSize;
	}
	else {
		width = intervals * pxPerInterval; //width is the time axis
		height = (groups.size() * paddingPxBetweenGroups) + (groups.size() * 2 *halfIntervalSeparatorPxWidth) + totalGroupSize;
	}
		    
  // The grid view receives this fragment, the window, the interval length and the packed groups.
  gridView = new EventGridView(activity, this, width, height, verticalTimeAxis, startDate, endDate, 
  		minutesPerInterval, groups, gridScrollView);
  gridView.setLayoutParams(new FrameLayout.LayoutParams(width, height));    
  innerScrollView.addView(gridView);
	}
	
  /**
   * Truncates the span to whole minutes and then to whole intervals; 90 minutes with 60 minute
   * intervals gives 1, and a start after the end gives a negative count.
   */
  public static int getIntervalLength(Calendar start, Calendar end, int intervalLength) {
    int difference = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 60000); // in minutes
    return difference / intervalLength;
  }
  
  /**
   * Logs the tap and opens the event through the app's own URI scheme, which lets the panes
   * launcher decide where it is shown.
   */
  public void showEvent(String id) {  	
    UserDatabase.logAction(activity, "grid calendar item tapped", id);
    String url = SyncEngine.urlscheme(activity) + "://event?event=" + id;
    PanesURILauncher.launchUri(activity, Uri.parse(url), this);
  }  
  
  /**
   * For example, at one pixel per dp, 6 days need (2 * 5 + 50) * 6 = 360 px; on a 320 px wide
   * screen the arrow picker is used instead.
   */
  private boolean useScrollSelect() {
  	int minButtonWidth = Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
  	int minButtonSpace = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
  	int minRequiredWith = ((minButtonSpace * 2) + minButtonWidth) * calendars.size();
  	int availableWidth = Utils.getScreenWidthInPixels(activity);
  	return (calendars == null || calendars.size() <= 1 || calendars.size() > MAX_DAY_BUTTON_COUNT || minRequiredWith > availableWidth);  		
  }
  
  /**
   * Copies everything except the colors, which are set per group after packing, and gives the copy
   * new Calendars in the show's time zone.
   */
  private EventItem cloneEventItem(EventItem original) {
    EventItem clone = new EventItem();
    clone.serverId = original.serverId;
    clone.rowid = original.rowid;
    clone.name = original.name;
    clone.location = original.location;
    clone.duration = original.duration;
    clone.startDate = new GregorianCalendar(zone);
    clone.startDate.setTime(original.startDate.getTime());
    clone.endDate = new GregorianCalendar(zone);
    clone.endDate.setTime(original.endDate.getTime());
    clone.bookmarked = original.bookmarked;
    return clone;
  }
  
  /**
   * The id is a booth rowid; the query turns it into the booth and place server ids that the map
   * fragment expects.
   */
  private void showBooth(String id) {
  	UserDatabase.logAction(activity, "grid calendar booth header tapped", id);
    QueryResults booth = FMDatabase.getDatabase(activity).rawQuery("SELECT booths.serverId, places.serverId FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.rowId = ?",
    		new String[] { id });
    
    if (booth.moveToNext()) {
      HashMap<String, String> parameters = new HashMap<String, String>();
      parameters.put("booth", booth.getString(0));
      parameters.put("map", booth.getString(1));
      ((PanesActivity)activity).addFragment(PlacesListFragment.handleMapFragmentAction(activity, parameters));
    }  
  }
   
  /**
   * Opens the events list filtered to this one track, using the same map shape this fragment reads
   * from its own "selectedTracks" argument.
   */
  private void showTrack(String serverId, String title) {
  	UserDatabase.logAction(activity, "grid calendar track header tapped", serverId);
  	HashMap<String, String> selectedTrack = new HashMap<String, String>();
  	selectedTrack.put(serverId, serverId);
  	Fragment fragment = new EventsListFragment();
  	Bundle args = new Bundle();
  	args.putSerializable("selectedTracks", selectedTrack);
    args.putString("title", title);
    args.putString("type", eventType);
    fragment.setArguments(args);
  	if(activity != null && activity instanceof FragmentLauncher){
  		((PanesActivity)activity).addFragment(this, fragment);
    }
  }
  
  /**
   * Refreshes only the bookmarked flags of the items already in the grid and redraws it; the item
   * colors chosen during the load are not recomputed here.
   */
  private void updateBookmarks() {
  	// Both checks keep a bookmark broadcast from acting before the first grid has been built.
  	if (groups != null && gridView != null) {
  		for (EventGroup currentGroup : groups) {
      	for (List<EventItem> currentGroupRow : currentGroup.itemRows) {
          for (EventItem currentEvent : currentGroupRow) {
          	currentEvent.bookmarked = UserDatabase.isScheduleBookmarked(activity, currentEvent.rowid);
          }
      	}
      }
      gridView.invalidate();
  	}
  }
  
  @Override
  protected void populateActionBarMenuItems(List<View> menuItemList) {
    // The flip icon is only added to the action bar when flipping is allowed; a tap turns flipping
    // off and acts as a back press.
    String flipIconUrl = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");
    ImageView flipIcon = new ImageView(activity);
    flipIcon.setClickable(true);
    flipIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      	if (loaded) {
      		allowFlip = false;
      		onBackPressed(false);
      	}
      }
    });
    
    if (allowFlip) {
    	menuItemList.add(flipIcon);
      this.imageLoader.displayImage(flipIconUrl, flipIcon);
    }
  }
  
  @Override
  public void onBackPressed(boolean hardwarePressed) {
    // When flipping is allowed, or the picker is hidden on a panes tablet, this fragment is popped
    // before the normal back handling runs.
    if (allowFlip || (hideDayPicker && isPanesTablet())) {
      popLastFragment();
    }
    
    super.onBackPressed(hardwarePressed);
  }
}
