/*
 * Shows one day of scheduled events at a time as a list split into hour sections. Above the list
 * sits a day picker, either left/right arrows or a row of day buttons, plus a debounced search
 * box; when the new filtering feature is on there is also a filter button whose label counts
 * active filters. The two static handlers turn a map of link parameters into the fragment to open:
 * this list, a track list, a track filter or an event detail. On start, init runs one background
 * task that fills calendars, captions and selectionIndex (getDates) and then another that builds
 * the sectioned adapter (setupAdapter), both reading the argument Bundle kept in extras. Day
 * changes, searches and broadcasts rebuild the adapter from calendars.get(selectionIndex), so
 * getDates must run before setupAdapter or any picker method indexes into calendars. Most
 * broadcasts only set flags (listInvalidated, eventFilterUpdated), and onResume acts on those
 * flags.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Serves as the click listener for the two date arrows (onClick, switched on view id) and for list
 * rows (onItemClick), so both kinds of click reach the shared selection and adapter state held
 * below.
 */
public class EventsListFragment extends TimedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "EventsListFragment";
    public static String defaultProfilePhoto = "drawable://2130837672";
    /**
     * The four day-button constants feed useScrollSelect. Each day needs (2 × DAY_BUTTON_SPACE +
     * DAY_BUTTON_MIN_WIDTH) dp. At a density of 2 that is (2×10 + 100) = 120 px per day, so 6 days
     * need 720 px and still fit a 720 px wide screen. A seventh day switches to arrows through
     * MAX_DAY_BUTTON_COUNT, whatever the width.
     */
    private static final int DAY_BUTTON_FONT_SIZE = 12;
    private static final int DAY_BUTTON_MIN_WIDTH = 50;
    private static final int DAY_BUTTON_SPACE = 5;
    private static final int MAX_DAY_BUTTON_COUNT = 6;
    public static final String CAPTION_CONTEXT = "Events";

    /**
     * Days that have events, as returned by the filter cache or by EventDataSource. getDates adds
     * an entry for the current moment when the list comes back empty, so index 0 is valid
     * afterwards. Positions line up with captions and with the Integer tags of the day buttons.
     */
    ArrayList<Calendar> calendars;
    public String actionBarTitle;
    public String boothId;

    Bundle extras;
    ArrayList<String> captions = null;
    LinearLayout dayButtonContainer;
    SimpleDateFormat dateFormatter;

    SimpleDateFormat hourFormatter;
    SimpleDateFormat timeFormatter;
    String language;
    SimpleDateFormat dayButtonFormatter;
    View dateLayout;

    /**
     * Widest measured day-button label in pixels at DAY_BUTTON_FONT_SIZE. It only grows, because
     * getDates compares against the value left by earlier calls instead of resetting it.
     */
    int dateButtonTextWidth = 0;
    /**
     * Denominator of the filter button label. updateTotalSessionCount writes it on the filter
     * task's background thread before the label is built.
     */
    int totalSessionsForType = 0;

    String type;

    /**
     * Set by the eventFilterUpdated broadcast. onResume consumes it by recomputing days,
     * re-running the search and refreshing the filter label, then clears it.
     */
    boolean eventFilterUpdated = false;

    /**
     * Index into calendars and captions for the day on screen. It is -1 until getDates picks a
     * day, and later changes through the arrows, the day buttons or the eventsDateSelectionChanged
     * broadcast.
     */
    int selectionIndex = -1;
    /**
     * The selection that setupAdapter last built. A difference from selectionIndex means the day
     * changed, and the -1 start value suppresses the tablet notification on the first build.
     */
    int previousSelectionIndex = -1;
    /**
     * First visible row saved just before a rebuild. updateScrollPosition scrolls the new list
     * back to it when it is above 0, and otherwise uses its jump-to-current-hour logic.
     */
    int scrollPosition = 0;

    Map<String, ThemeVariable> themeVariables;
    ProgressBar searchProgress;
    TextView searchCancel;
    ImageView searchHelp;
    EditText etSearchText;
    /**
     * The search task in use. An AsyncTask can be executed once, so filterList replaces it
     * whenever it has finished or is still queued or running.
     */
    SearchEventsTask st;

    /**
     * Label and icon colours for the filter button. The active colour is used while any filter
     * applies. initFilterButton sets both from theme variables, falling back to white and red.
     */
    int filterTextColor;
    int filterTextActiveColor;

    boolean filteringEnabled = false;

    SeparatedListAdapter adapter;

    /**
     * Hour-floored start times of the row being added and the row before it. setupAdapter compares
     * their hours to decide where one section ends and the next begins.
     */
    Calendar currentSection;
    Calendar previousSection;
    /**
     * Whether the last built result had any rows. toggleListDisplay hides the ListView when it is
     * false. setupAdapter and the search task write it from background threads.
     */
    boolean displayList = true;


    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;

    private ListAdapter listAdapter;

    private String searchBoxHint;


    private RelativeLayout searchLayout;

    private ImageButton leftButton;

    private ImageButton rightButton;

    String bookmarkIconPath, bookmarkIconActivePath, disclosureIconPath;
    private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;

    int listItemMaxTitleLines;
    int adornmentSize;
    int buttonSize;
    int disclosureSize;

    /**
     * Session rowids with at least one handout visible at the moment of the query. Rebuilt by
     * generateSessionHandoutIndex and read by the row views to show the document adornment.
     */
    List<Long> sessionsWithHandouts;
    /**
     * Set once the first adapter is attached. onCreateView skips reloading list metrics and
     * re-running initSearch when the view is created again after that.
     */
    boolean initialized = false;

    /**
     * Search text last applied by the delayed search action. The universal-search prompt and its
     * tap handler read it, so they follow the debounced text, not each keystroke.
     */
    private String filterText = null;


    private boolean globalSearchEnabled = false;

    View separator = null;
    /**
     * Set when another screen broadcasts that the event list is stale. onResume then reruns init
     * completely and clears it.
     */
    boolean listInvalidated = false;

    /**
     * Handles four local broadcast actions. An invalidateList whose "list" extra is "event" marks
     * the list stale for the next resume. eventUpdated redraws visible rows in place.
     * eventsDateSelectionChanged follows a day chosen in another pane. eventFilterUpdated flags a
     * filter change for this list's session type.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("invalidateList") && intent.getExtras().getString("list").equals("event")) {
                listInvalidated = true;
            } else if (intent.getAction().equals("eventUpdated")) {
                updateUI();
            } else if (intent.getAction().equals("eventsDateSelectionChanged")) {
                // Keeps the current index when the broadcast has no "dateSelectionIndex" extra.
                // Only a real change restyles the picker and marks the list for rebuilding on
                // resume.
                selectionIndex = intent.getIntExtra("dateSelectionIndex", selectionIndex);
                if (selectionIndex != previousSelectionIndex) {
                    setupButtons();
                    listInvalidated = true;
                }
            } else if (intent.getAction().equals("eventFilterUpdated")) {
                String broadcastType = intent.getStringExtra("type");
                // A filter broadcast counts only when the types match, unless this list shows all
                // types and the broadcast names none. With type "5": broadcast "5" counts and null
                // is ignored. With type "0": null counts and "3" is ignored. With type null: "3"
                // is ignored and null counts.
                if ((type != null && !type.equals("0")) || broadcastType != null) {
                    if (type != null && type.equals(broadcastType)) {
                        eventFilterUpdated = true;
                        updateFilterButton();
                    }
                } else {
                    eventFilterUpdated = true;
                    updateFilterButton();
                }
            }
        }
    };

    public EventsListFragment() {
        fragmentTag = TAG;
    }

    /**
     * Maps the "event" parameter, a schedule serverId, to its local rowid and returns an
     * EventDetailFragment for that row. It returns null when no schedule has that serverId, so the
     * caller has to handle a missing event.
     */
    public static TimedFragment handleEventFragmentAction(Context ctx, HashMap<String, String> parameters) {
        FMDatabase db = FMDatabase.getDatabase(ctx);
        QueryResults evt = db.rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { parameters.get("event")});

        TimedFragment fragment;
        if (!evt.moveToFirst()) {
            fragment = null;
        } else {
            fragment = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", evt.getLong(0));
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Chooses the fragment for an events link. A "type" name is turned into its id through the
     * show record's session_types map, and "0" stands for every type. With newEventFiltering on,
     * the result is this list with the link's arguments. Otherwise track and track-type counts
     * decide between this list, a single-track list and a track filter.
     */
    public static TimedFragment handleEventsFragmentAction(Context ctx, HashMap<String, String> parameters) {
        Bundle args = new Bundle();
        String typeId = "0";
        if (parameters.containsKey("type")) {
            JSONObject typeMap = SyncEngine.getShowRecord(ctx).optJSONObject("session_types");
            // org.json's optString returns an empty string when the name is missing from
            // session_types, so an unknown type name becomes the id "".
            typeId = typeMap.optString(parameters.get("type"));
        }
        HashMap<String, String> selectedTracks = null;
        // A "track" key with an empty value still gives a non-null, empty map. That skips the
        // track-routing block below, and the size checks keep the empty map out of the arguments.
        if (parameters.containsKey("track")) {
            selectedTracks = new HashMap<String, String>();
            if (parameters.get("track") != null && !parameters.get("track").isEmpty())
                selectedTracks.put(parameters.get("track"), parameters.get("track"));
        }

        TimedFragment fragment;

        if (SyncEngine.isFeatureEnabled(ctx, "newEventFiltering", false)) {
            fragment = new EventsListFragment();

            String parentTrack = null;
            // parentTrack is forwarded only together with a "track" parameter. A link that has
            // parentTrack but no track drops it.
            if (parameters.containsKey("track"))
                parentTrack = parameters.get("parentTrack");
            if (parentTrack != null)
                args.putString("parentTrack", parentTrack);

            if (selectedTracks != null && selectedTracks.size() > 0)
                args.putSerializable("selectedTracks", selectedTracks);
            args.putString("type", typeId);

            // The comma-separated "tracks" value is split as-is. For example "12,15" becomes the
            // array {"12","15"}, with no trimming.
            if (parameters.containsKey("tracks"))
                args.putCharSequenceArray("tracks", parameters.get("tracks").split(","));
            if (parameters.containsKey("autoOpenFilters"))
                args.putBoolean("autoOpenFilters", true);
            if (parameters.containsKey("autoOpenTrackTypeFilter"))
                args.putString("autoOpenTrackTypeFilter", parameters.get("autoOpenTrackTypeFilter"));

            // A single selected track gives the list that track's title, which later overrides the
            // session-type title in init.
            if (selectedTracks != null && selectedTracks.size() == 1) {
                String trackId = new ArrayList<String>(selectedTracks.values()).get(0);
                args.putString("title", EventFilterSelectionFragment.getTrackTitle(ctx, trackId));
            }

            fragment.setArguments(args);
        } else {
            FMDatabase db = FMDatabase.getDatabase(ctx);

            QueryResults c;
            int numTracks;
            int numTrackTypes;
            // For the all-types id "0", tracks are counted through top-level schedules
            // (parentServerId NULL) whose session type is negative or equal to the id. The
            // track-type count query does not restrict to top-level schedules.
            if (typeId.equals("0")) {
                c = db.rawQuery(
                        "SELECT DISTINCT tracks.rowid " +
                        "FROM tracks " +
                        "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                        "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
                        "INNER JOIN schedules ON schedules.sessionId = sessions.rowid " +
                        "WHERE schedules.parentServerId IS NULL " +
                        "AND (sessions.typeId < 0 " +
                        "OR sessions.typeId = ?)", new String[] { typeId });
                numTracks = c.getCount();
                // DISTINCT does not merge groups, so with GROUP BY trackType getCount() returns
                // the number of distinct track types among the matching tracks, not the number of
                // tracks.
                numTrackTypes = db.rawQuery(
                        "SELECT DISTINCT tracks.rowid " +
                        "FROM tracks " +
                        "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                        "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
                        "WHERE sessions.typeId < 0 " +
                        "OR sessions.typeId = ? " +
                        "GROUP BY trackType", new String[] { typeId }).getCount();
            } else {
                c = db.rawQuery(
                        "SELECT DISTINCT tracks.rowid " +
                        "FROM tracks " +
                        "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                        "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
                        "WHERE sessions.typeId = ?", new String[] { typeId });
                numTracks = c.getCount();
                numTrackTypes = db.rawQuery(
                        "SELECT DISTINCT tracks.rowid " +
                        "FROM tracks " +
                        "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                        "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
                        "WHERE sessions.typeId = ? " +
                        "GROUP BY trackType", new String[]{typeId}).getCount();
            }


            // Routing when no track was given. With exactly one track type and some tracks, either
            // the list is opened pre-filtered to the only track, or a single-track
            // TracksListFragment is opened. With several track types, TracksFilterFragment is
            // opened. With no tracks at all, control falls through to a plain list.
            if (selectedTracks == null) {
                if (numTrackTypes == 1 && numTracks > 0) {
                    if (numTracks == 1) {
                        // Collects every schedule rowid of the type. A lone track only replaces
                        // the track chooser when it covers all of them.
                        Set<String> scheduleIds = new HashSet<String>();
                        c = db.rawQuery("SELECT schedules.rowid FROM schedules " +
                                "INNER JOIN sessions on sessions.rowid = schedules.sessionId " +
                                "WHERE sessions.typeId = ?", new String[]{typeId});
                        while (c.moveToNext()) {
                            scheduleIds.add(c.getString(0));
                        }

                        // numTracks is 1 here, so the first row gives the single track's serverId,
                        // which is used both for matching and as the selectedTracks key and value.
                        c = db.rawQuery("SELECT tracks.serverId " +
                                "FROM tracks " +
                                "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                                "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
                                "WHERE sessions.typeId = ?", new String[]{typeId});
                        c.moveToFirst();

                        ArrayList<String> tracks = new ArrayList<String>();
                        tracks.add(c.getString(0));

                        // Example: the type has schedules {10, 11} and the set returned for the
                        // track contains both, so the list opens filtered to that track. If the
                        // set held only 10, control continues to the TracksListFragment below.
                        Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, typeId);
                        if (sessionList.containsAll(scheduleIds)) {
                            selectedTracks = new HashMap<String, String>();
                            selectedTracks.put(c.getString(0), c.getString(0));
                            args.putString("type", typeId);
                            args.putSerializable("selectedTracks", selectedTracks);
                            fragment = new EventsListFragment();
                            fragment.setArguments(args);
                            return fragment;
                        }

                    }


                    fragment = new TracksListFragment();
                    args.putString("type", typeId);
                    // The trackType comes from the first matching track. A NULL column becomes
                    // "track". When there are no rows, neither trackType nor singleTrack is put
                    // into the arguments.
                    c = db.rawQuery("SELECT trackType FROM tracks " +
                            "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                            "INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
                            "WHERE sessions.typeId = ?", new String[] { typeId });
                    if (c.moveToFirst()) {
                        if (!c.isNull(0)) {
                            args.putString("trackType", c.getString(0));
                        } else {
                            args.putString("trackType", "track");
                        }
                        args.putBoolean("singleTrack", true);
                    }
                    fragment.setArguments(args);
                    return fragment;
                } else if (numTracks > 0) {
                    fragment = new TracksFilterFragment();
                    args.putString("type", typeId);
                    fragment.setArguments(args);
                    return fragment;
                }
            }

            // Reached when tracks were selected or when no track matched. The list gets the type,
            // any non-empty track selection and, for one track, that track's title.
            fragment = new EventsListFragment();
            if (selectedTracks != null && selectedTracks.size() > 0)
                args.putSerializable("selectedTracks", selectedTracks);
            args.putString("type", typeId);

            if (selectedTracks != null && selectedTracks.size() == 1) {
                String trackId = new ArrayList<String>(selectedTracks.values()).get(0);
                args.putString("title", TracksListFragment.getTrackTitle(ctx, trackId));
            }

            fragment.setArguments(args);
        }
        return  fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated by the TimedFragment helper. Metrics and search wiring run only
        // before the first adapter is attached, because initSearch reads tableMetrics.
        View v = onCreateView(inflater, container, savedInstanceState, R.layout.events_list_new);
        if (! initialized) {
            this.listMetrics = SyncEngine.getListMetrics(this.activity, "default");
            this.tableMetrics = listMetrics.optJSONObject("table");
            this.rowMetrics = listMetrics.optJSONObject("row");

            initSearch();
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // invalidateList is registered separately in onResume. onDestroy's single unregister call
        // removes this receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventsDateSelectionChanged"));
        if (SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false)) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventFilterUpdated"));
        }
        init();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Screen width changes on rotation, so on phones the picker style is chosen again. A panes
        // tablet keeps its layout unchanged.
        super.onConfigurationChanged(newConfig);

        if (isPanesTablet())
            return;

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.dateLayout);
        LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
        // Arrow mode shows the date bar and hides the button row. Button mode rebuilds the buttons
        // because the available width changed. setupButtons then restyles whichever picker is
        // shown.
        if (useScrollSelect()) {
            rl.setVisibility(View.VISIBLE);
            dayButtonContainer.setVisibility(View.GONE);

            leftButton = (ImageButton) findViewById(R.id.leftButton);
            leftButton.setOnClickListener(this);

            rightButton = (ImageButton) findViewById(R.id.rightButton);
            rightButton.setOnClickListener(this);
        } else {
            rl.setVisibility(View.GONE);
            dayButtonContainer.setVisibility(View.VISIBLE);
            addDateButtons();
        }

        setupButtons();
    }

    @Override
    public void onBackPressed(boolean hardwarePressed) {
        // Back first cancels a queued or running search and keeps the screen. Only when no search
        // is active does it navigate back.
        if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
            cancelSearch();
        } else {
            super.onBackPressed(hardwarePressed);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // Rows from both the day adapter and the search adapter are HashMaps whose "rowid" holds
        // the schedule rowid, which becomes the detail fragment's "id".
        HashMap<String, String> event = (HashMap<String, String>)adapterView.getItemAtPosition(pos);
        Fragment f = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", Long.parseLong(event.get("rowid")));
        f.setArguments(args);
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity)activity).addFragment(this, f);
        }
    }

    /**
     * Builds the whole screen from the argument Bundle. It runs from onActivityCreated and again
     * from onResume after an invalidation, so each step has to tolerate running twice. Days and
     * the adapter are computed on background threads, and the filter button, the calendar pane and
     * the help trigger are set up without waiting for them.
     */
    private void init() {
        setTimedAction(CAPTION_CONTEXT);

        this.dateLayout = parentView.findViewById(R.id.dateLayout);
        this.dayButtonContainer = (LinearLayout) parentView.findViewById(R.id.day_button_container);
        this.themeVariables = SyncEngine.getThemeVariables(activity);
        etSearchText = (EditText) findViewById(R.id.searchText);
        LinearLayout searchBar = (LinearLayout) parentView.findViewById(R.id.search_bar);
        ListUtils.applySearchBarMetrics(activity, searchBar);

        // The image loader singleton is initialised with the default configuration before any icon
        // URL below is loaded into a view.
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        this.imageDisplayOptions = ListUtils.getListDisplayImageOptions();

        this.bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        this.bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        this.disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

        ThemeVariable listItemMaxTitleLinesVar = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events");
        // The theme value is parsed as an integer line limit that getView applies to each row
        // title through ListUtils.setMaxLinesParams.
        this.listItemMaxTitleLines = Integer.parseInt(listItemMaxTitleLinesVar.value);

        // The bookmark button is 30 dp, adornments 16 dp and the disclosure arrow uses the table
        // metric (16 dp by default), converted to pixels once here for all rows.
        this.buttonSize = Utils.dpToPx(activity, 30);
        this.adornmentSize = Utils.dpToPx(activity, 16);
        this.disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

        // Get shortcuts for the following
        extras = getArguments();
        language = SyncEngine.getLanguage(activity);

        searchHelp = (ImageView) parentView.findViewById(R.id.search_help_button);
        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });

        searchProgress = (ProgressBar)parentView.findViewById(R.id.searchProgress);
        searchCancel = (TextView)parentView.findViewById(R.id.search_cancel_button);
        searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
        searchCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelSearch();
            }
        });

        // Initialize search UI
        initSearchUI();

        filteringEnabled = SyncEngine.isFeatureEnabled(activity, "newEventFiltering", false);

        // The title comes from reversing session_types: the name whose id equals type. For example
        // {"Workshop":"7"} with type "7" gives "Workshop". Type "0" is titled "Events".
        // localizeString receives the name as both key and fallback.
        if (extras != null && extras.containsKey("type") && extras.getString("type") != null) {
            type = extras.getString("type", "0");
            JSONObject sessionTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
            Iterator<String> types = sessionTypes.keys();
            String typeName = null;
            while (types.hasNext()) {
                String currentType = types.next();
                if (sessionTypes.optString(currentType).equals(type)) {
                    typeName = currentType;
                    break;
                }
            }
            // The all-types id "0" overrides whatever the reverse lookup found.
            if (type.equals("0")) typeName = "Events";


            actionBarTitle = SyncEngine.localizeString(activity, typeName, typeName, "Events");

        } else if (extras.containsKey("boothId")) {
            filteringEnabled = false;
            boothId = Long.toString(extras.getLong("boothId"));
            Booth booth = Booth.getBoothMatching(activity, "WHERE rowid = ?", new String[]{boothId});
            if (booth != null) {
                if (booth.fullCaption != null) actionBarTitle = booth.fullCaption;
            }

        }
        // An explicit "title" argument wins over both the type name and the booth caption.
        if (extras != null && extras.containsKey("title"))
            actionBarTitle = extras.getString("title");

        if (actionBarTitle != null) {
            setActionBarTitle(actionBarTitle);
            setSearchBoxHint(actionBarTitle);
        }


        leftButton = (ImageButton) parentView.findViewById(R.id.leftButton);
        rightButton = (ImageButton) parentView.findViewById(R.id.rightButton);
        // getDates runs off the main thread and posts its own caption update. onPostExecute then
        // chooses the picker: arrows with date-picker metrics, or a row of buttons that are built
        // and styled immediately.
        AsyncTask<Void, Void, Void> dateTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    getDates();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
                return null;
            }

            public void onPostExecute(Void param) {
                if (useScrollSelect()) {
                    dateLayout.setVisibility(View.VISIBLE);
                    dayButtonContainer.setVisibility(View.GONE);

                    // The date bar's existing layout params are reused when present, so the
                    // metrics adjust them instead of replacing the parent's settings.
                    LinearLayout.LayoutParams params = (dateLayout.getLayoutParams() != null) ? (LinearLayout.LayoutParams) dateLayout.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ListUtils.applyDatePickerMetrics(activity, (RelativeLayout) dateLayout, params);
                    
                    leftButton.setOnClickListener(EventsListFragment.this);
                    rightButton.setOnClickListener(EventsListFragment.this);
                } else {
                    dateLayout.setVisibility(View.GONE);
                    dayButtonContainer.setVisibility(View.VISIBLE);
                    addDateButtons();
                    setupButtons();
                }
            }
        };
        // AsyncTask.execute uses its default serial executor, so this task completes before
        // adapterTask starts and setupAdapter can read calendars and selectionIndex.
        dateTask.execute();

        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);

        // Table metrics give the list top and bottom margins and an optional background colour
        // string that Color.parseColor accepts.
        if (tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (padding != null) {
                layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            }
            lv.setLayoutParams(layoutParams);
            if (tableMetrics.has("background-color")) {
                lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
            }
        }

        // A row separator metric styles the list divider and also the thin views under the date
        // picker, the search bar and the global-search prompt, with the same colour and thickness
        // in dp.
        if (rowMetrics != null && rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
            lv.setDivider(color);
            lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));

            View datepickerSeparator = parentView.findViewById(R.id.datepicker_separator);
            JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
            LinearLayout.LayoutParams datepickerSeparatorParams = (datepickerSeparator.getLayoutParams() != null) ? (LinearLayout.LayoutParams) datepickerSeparator.getLayoutParams() :  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            datepickerSeparatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            datepickerSeparator.setLayoutParams(datepickerSeparatorParams);
            datepickerSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));

            View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
            LinearLayout.LayoutParams separatorParams = (searchBarSeparator.getLayoutParams() != null) ? (LinearLayout.LayoutParams) searchBarSeparator.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            separatorParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            searchBarSeparator.setLayoutParams(separatorParams);
            searchBarSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));

            View resultsSeparator = parentView.findViewById(R.id.results_separator);
            LinearLayout.LayoutParams layoutParams = (resultsSeparator.getLayoutParams() != null) ? (LinearLayout.LayoutParams) resultsSeparator.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
            resultsSeparator.setLayoutParams(layoutParams);
            resultsSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
        }

        // The arrow in the global-search prompt uses the same disclosure icon and display options
        // as the list rows.
        ImageView disclosure = (ImageView) searchLayout.findViewById(R.id.arrow);
        imageLoader.displayImage(this.disclosureIconPath, disclosure, this.imageDisplayOptions);

        // A link can ask for the filter screen straight away, optionally opening one track-type
        // filter.
        if (filteringEnabled && extras.getBoolean("autoOpenFilters"))
            openFilters(extras.getString("autoOpenTrackTypeFilter"));

        // The adapter is built off the main thread. Attaching it, restoring scroll, showing or
        // hiding the list and setting initialized happen on the main thread afterwards.
        AsyncTask<Void, Void, Void> adapterTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                listAdapter = setupAdapter();
                return null;
            }

            @Override
            public void onPostExecute(Void param) {
                ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                lv.setAdapter(listAdapter);
                updateScrollPosition();
                toggleListDisplay();
                initialized = true;
            }
        };
        adapterTask.execute();

        // Runs right after the adapter task is started. Its own background task decides whether
        // the filter bar is shown at all.
        initFilterButton();


        // On a panes tablet with the calendar feature, a calendar pane opens beside the list. It
        // gets the same type, track and booth arguments, plus the day index read at this point as
        // a string, and day flipping and its own day picker are turned off.
        if (isPanesTablet() && SyncEngine.isFeatureEnabled(activity, "eventCalendar", false)) {
            EventCalendarFragment cal = new EventCalendarFragment();
            cal.leftPaneFragment = false;
            Bundle args = new Bundle();
            if (boothId != null && ! boothId.isEmpty()) {
                args.putString("boothId", boothId);
            }
            if (extras != null) {
                args.putString("eventType", extras.getString("type"));
                args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
                if (extras.containsKey("title")) {
                    args.putString("title", extras.getString("title"));
                }
            }
            args.putString("day", String.valueOf(selectionIndex));
            args.putBoolean("allowCalendarFlip", false);
            args.putBoolean("hideDayPicker", true);
            cal.setArguments(args);

            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(this, cal);
            }
        }

        helpManager.trigger("ch_tmpl_sessions_list");
    }

    /**
     * Without filtering the whole filter bar is hidden. Otherwise it is coloured from theme
     * variables and a background task counts track types, tracks and active filters to decide
     * whether the bar appears.
     */
    public void initFilterButton() {
        if (!filteringEnabled) {
            findViewById(R.id.filter_controls).setVisibility(View.GONE);
        } else {
            final View filterButton = findViewById(R.id.filter_button);
            TextView filterButtonText = (TextView) filterButton.findViewById(R.id.filter_button_text);
            ImageView filterButtonIcon = (ImageView) filterButton.findViewById(R.id.filter_button_icon);

            // This default blue is used when the theme lacks secondary-theme-color or when no
            // theme variables loaded.
            int bgColor = Color.parseColor("#006BBD");
            if (themeVariables != null) {
                if (themeVariables.containsKey("secondary-theme-color"))
                    bgColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
                if (themeVariables.containsKey("nav-bar-text-fg"))
                    this.filterTextColor = Color.parseColor(themeVariables.get("nav-bar-text-fg").value);
                else
                    this.filterTextColor = Color.WHITE;
                if (themeVariables.containsKey("dashboard-sync-alert-bg"))
                    this.filterTextActiveColor = Color.parseColor(themeVariables.get("dashboard-sync-alert-bg").value);
                else
                    this.filterTextActiveColor = Color.RED;
            } else {
                this.filterTextColor = Color.WHITE;
                this.filterTextActiveColor = Color.RED;
            }
            filterButton.setBackgroundColor(bgColor);
            Utils.applyViewColor(filterTextColor, filterButtonText);
            Utils.applyViewColor(filterTextColor, filterButtonIcon);
            filterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openFilters(null);
                }
            });

            // The fields hold this task's inputs and results. onPreExecute copies the Bundle
            // values on the main thread, doInBackground computes showFilterButton, and
            // onPostExecute wires the scroll behaviour.
            AsyncTask<Void, Void, Void> filterTask = new AsyncTask<Void, Void, Void>() {

                boolean showFilterButton = false;
                int trackTypeCount = 0;
                int trackCount = 0;
                String sessionType;
                String parentTrack;
                String selectedType;
                HashMap<String,String> selectedTracks = null;

                public void onPreExecute() {
                    sessionType = extras.getString("type");
                    parentTrack = extras.getString("parentTrack");
                    selectedType = extras.getString("trackType");
                    if (extras.containsKey("selectedTracks"))
                        selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
                }

                @Override
                public Void doInBackground(Void... params) {
                    // Any failure is logged and reported silently, leaving showFilterButton false,
                    // so the bar stays hidden but its label is still updated.
                    try {
                        FMDatabaseConveniences.TrackCacher typeCacher = new FMDatabaseConveniences.TrackCacher(
                                activity,
                                selectedTracks,
                                parentTrack,
                                sessionType,
                                selectedType
                        );

                        // Counts the track types not yet selected and the track ids still
                        // selectable under the current type, parent track and selection.
                        trackTypeCount = typeCacher.unselectedTrackTypes.size();
                        List<String> unselectedTracks = EventFilterSelectionFragment.fetchTrackIds(activity, selectedType, sessionType, parentTrack, selectedTracks);
                        trackCount = unselectedTracks.size();

                        // always show the filter button if there is more than 1 of both filters, or several selected tracks
                        if ((trackTypeCount > 1 && trackCount > 1) || (selectedTracks != null && selectedTracks.size() > 1)) {
                            showFilterButton = true;
                        } else if (selectedTracks != null && selectedTracks.size() > 0) {
                            String selectedTrack = null;
                            for (String s : selectedTracks.values()) {
                                if (s != null) {
                                    selectedTrack = s;
                                    break;
                                }
                            }
                            // A selection whose values are all null leaves showFilterButton false.
                            if (selectedTrack == null) return null;
                            HashMap<String, ArrayList<String>> tracksByParentId = (HashMap<String, ArrayList<String>>) FMDatabaseConveniences.cachedTrackHierarchy(activity).get("tracks");
                            List<String> children = tracksByParentId.get(selectedTrack);

                            if (children.size() > 0) {
                                // a selected track with child tracks can always be filtered further
                                showFilterButton = true;
                                return null;
                            }

                            // check if any filters are applied
                            EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
                            // With a single leaf track selected, the bar still appears when other
                            // tracks remain or when the cache holds active filters.
                            showFilterButton = trackCount > 1 || cache.hasFilters();
                        } else {
                            // check if any filters are applied
                            EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
                            showFilterButton = trackCount > 1 || cache.hasFilters();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void param) {
                    if (showFilterButton) {
                        final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                        // The bar slides in while the first row is at the top and slides out once
                        // the list scrolls past it. showFilterButton and hideFilterButton ignore
                        // repeated calls that would not change visibility.
                        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                            }

                            @Override
                            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                if (firstVisibleItem == 0)
                                    showFilterButton();
                                else
                                    hideFilterButton();
                            }
                        });

                        // The Handler is created in onPostExecute on the main thread, so the first
                        // show is posted to the main looper 100 ms later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showFilterButton();
                            }
                        }, 100);
                    }
                    // The label is refreshed whether or not the bar is shown.
                    updateFilterButton();
                }
            };
            filterTask.execute();
        }
    }

    /**
     * Builds the filter label in the background from the filter cache for this list's arguments,
     * then colours label and icon with the active colour when filters apply. The
     * eventFilterUpdated broadcast and onResume call it again, so it reads extras each time.
     */
    protected void updateFilterButton() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            boolean filtersActive = false;
            // updateTotalSessionCount runs first so that totalSessionsForType is current before it
            // is used as the third number.
            public String doInBackground(Void... params) {
                updateTotalSessionCount();
                String buttonLabel = "";
                String sessionType = extras.getString("type");
                String parentTrack = extras.getString("parentTrack");
                String selectedType = extras.getString("trackType");
                HashMap<String,String> selectedTracks = (HashMap<String,String>) extras.getSerializable("selectedTracks");


                EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
                if (cache.hasFilters()) {
                    int selectedSessionCount = cache.getMatchingEventIds(activity, sessionType, true).size();
                    String s = "Filters";
                    // The singular word is chosen when exactly one event matches, not when exactly
                    // one filter is active.
                    if (selectedSessionCount == 1)
                        s = "Filter";
                    String filterString = SyncEngine.localizeString(activity, s);
                    // With the default template, 2 filters and 14 of 40 events read "2 Active
                    // Filters: Displaying 14/40". replaceFirst fills the three %i markers in
                    // order: filter count, matching events, total.
                    buttonLabel = SyncEngine.localizeString(activity, "eventFilterButtonText", "%i Active %@: Displaying %i/%i %%Events%%").replace("%@", filterString);
                    buttonLabel = buttonLabel.replaceFirst("%i", Integer.toString(cache.filterCount()));
                    buttonLabel = buttonLabel.replaceFirst("%i", Integer.toString(selectedSessionCount));
                    buttonLabel = buttonLabel.replaceFirst("%i", Integer.toString(totalSessionsForType));
                    filtersActive = true;
                } else {

                    buttonLabel = SyncEngine.localizeString(activity, "Tap To Filter %%Events%%");
                }
                return buttonLabel;
            }

            // The label comes back through onPostExecute and is set on the views inside a posted
            // Runnable.
            public void onPostExecute(String label) {
                final String buttonLabel = label;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        View filterButton = findViewById(R.id.filter_button);
                        TextView filterButtonText = (TextView) filterButton.findViewById(R.id.filter_button_text);
                        filterButtonText.setText(buttonLabel);

                        ImageView filterButtonIcon = (ImageView) filterButton.findViewById(R.id.filter_button_icon);
                        if (filtersActive) {
                            Utils.applyViewColor(filterTextActiveColor, filterButtonText);
                            Utils.applyViewColor(filterTextActiveColor, filterButtonIcon);
                        } else {
                            Utils.applyViewColor(filterTextColor, filterButtonText);
                            Utils.applyViewColor(filterTextColor, filterButtonIcon);
                        }

                    }
                });
            }
        };
        task.execute();
    }

    /**
     * The slide-up animation runs only on a real change from hidden to visible. That matters
     * because the onScroll callback calls this many times per scroll.
     */
    protected void showFilterButton() {
        View filterControls = findViewById(R.id.filter_controls);
        if (filterControls.getVisibility() != View.VISIBLE) {
            Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            filterControls.setAnimation(bottomUp);
            filterControls.setVisibility(View.VISIBLE);
        }
    }

    protected void hideFilterButton() {
        View filterControls = findViewById(R.id.filter_controls);
        if (filterControls.getVisibility() == View.VISIBLE) {
            Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            filterControls.setAnimation(bottomUp);
            filterControls.setVisibility(View.GONE);
        }
    }

    /**
     * Counts listed top-level schedules for the denominator. Under the EventFiltering flag it
     * restricts to this list's type, or to typeId 0 when type is null. Selected tracks restrict
     * further by track serverId.
     */
    protected void updateTotalSessionCount() {
        List<String> baseSelected = new ArrayList<String>();
        if (extras.containsKey("selectedTracks")) {
            HashMap<String, String> selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
            if (selectedTracks != null) baseSelected.addAll(selectedTracks.keySet());
        }

        // The selected-track keys are bound after the type parameter because the type condition is
        // appended first. The parameter order must follow the order of appendAnd calls.
        QueryBuilder query = new QueryBuilder("SELECT sc.rowid");
        query.addFrom("schedules sc");
        query.addJoin("LEFT JOIN sessions s ON s.rowid = sc.sessionId");
        query.appendAnd("sc.parentServerId is NULL");
        List<String> paramList = new ArrayList<String>();
        if (SyncEngine.isFeatureEnabled(activity, "EventFiltering", false)) {
            if (type != null) {
                query.appendAnd("s.typeId = ? AND unlisted = 0");
                paramList.add(type);
            } else {
                query.appendAnd("s.typeId = 0 AND unlisted = 0");
            }
        } else {
            query.appendAnd("unlisted = 0");
        }
        // Example: keys {"t1","t2"} with type "5" add "t.serverId IN (?,?)" and the parameters
        // ["5","t1","t2"].
        if (baseSelected.size() > 0) {
            int selected = baseSelected.size();
            query.addJoin("LEFT JOIN trackSessions ts ON s.rowid = ts.sessionId");
            query.addJoin("LEFT JOIN tracks t ON ts.trackId = t.rowid");
            query.appendAnd("t.serverId IN (" + Utils.createQueryPlaceholders(selected) + ")");
            paramList.addAll(baseSelected);
        }
        // With no parameters, null is passed instead of an empty array.
        String[] params = null;
        if (paramList.size() > 0)
            params = paramList.toArray(new String[paramList.size()]);
        QueryResults count = FMDatabase.getDatabase(activity).rawQuery(query.getQuery(), params);
        totalSessionsForType = count.getCount();
    }


    /**
     * Opens the filter screen with this list's type, parent track and selection. A non-null
     * filterType makes that screen open one track-type filter directly. The open is logged with
     * the type.
     */
    protected void openFilters(String filterType) {
        Bundle args = new Bundle();
        if (type != null)
            args.putString("type", type);
        if (extras.getString("parentTrack") != null)
            args.putString("parentTrack", extras.getString("parentTrack"));
        if (extras.getSerializable("selectedTracks") != null)
            args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
        if (filterType != null)
            args.putString("autoOpenTrackTypeFilter", filterType);
        Fragment eventFilter = new EventFilterSelectionFragment();
        eventFilter.setArguments(args);

        UserDatabase.logAction(activity, "Events - Opened Filters", type);

        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity)activity).addFragment(this, eventFilter);
        }
    }


    /**
     * The list's first visible row is saved before the adapter is replaced, so
     * updateScrollPosition can return to it on the new day. Errors are reported to Rollbar instead
     * of ending the click.
     */
    @Override
    public void onClick(View v) {
        try {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            scrollPosition = lv.getFirstVisiblePosition();

            switch (v.getId()) {
                case R.id.leftButton:
                    // Left stops at the first day and right at the last, so selectionIndex stays
                    // within calendars. Here the adapter is rebuilt on the main thread.
                    if (selectionIndex > 0) {
                        selectionIndex--;
                        lv.setAdapter(setupAdapter());
                        updateScrollPosition();
                        setupButtons();
                    }
                    break;
                case R.id.rightButton:
                    if (selectionIndex < calendars.size() - 1) {
                        selectionIndex++;
                        lv.setAdapter(setupAdapter());
                        updateScrollPosition();
                        setupButtons();
                    }
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Stores the name for initSearchUI and sets the hint and the "Searching" title, prefixed by
     * localized words from the Events context.
     */
    public void setSearchBoxHint(String searchName) {
        this.searchBoxHint = searchName;
        if (etSearchText != null)
            etSearchText.setHint(
                    SyncEngine.localizeString(activity, "Search", "Search", "Events") + " " + searchName);
        TextView etSearchingText = (TextView)searchLayout.findViewById(R.id.search_layout_title);
        if (etSearchingText != null) etSearchingText.setText(
                SyncEngine.localizeString(activity, "Searching", "Searching", "Events") + " " +searchName);
    }

    /**
     * Restores the saved row when it is above 0. Otherwise, when the selected day is today, it
     * jumps near the current hour. On other days nothing moves, and a freshly set adapter starts
     * at the top.
     */
    private void updateScrollPosition() {
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        if (scrollPosition > 0) {
            lv.setSelectionFromTop(scrollPosition, 0);
        }
        else if (calendars.size() > 0) {
            // Day and year are compared in the show's time zone, because both calendars are built
            // with FMDatabase.getTimeZone.
            Calendar selected = calendars.get(selectionIndex);
            Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            if (selected.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                    selected.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                int position = 0;
                // Walks the last built day adapter, skipping items that are not Maps. Example at
                // 14:20 with entries at positions 1 (09:00) and 3 (14:00): position 3 is the first
                // whose hour is at least 14, so the list shows from position 2.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i) instanceof Map) {
                        HashMap<String, String> item = (HashMap) adapter.getItem(i);
                        if (item.get("date") != null) {
                            Calendar itemDate = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                            itemDate.setTimeInMillis(Long.parseLong(item.get("date")) * 1000l);
                            // Only hours are compared, so a 14:05 event counts at 14:50. When no
                            // event reaches the current hour, position stays 0.
                            if (now.get(Calendar.HOUR_OF_DAY) <= itemDate.get(Calendar.HOUR_OF_DAY)) {
                                position = i > 0 ? i -1: 0;
                                break;
                            }
                        }
                    }
                }
                lv.setSelectionFromTop(position, 0);
            }
        }
    }

    /**
     * Fills calendars, captions, the formatters and selectionIndex. It runs on the date task's
     * thread and also on the main thread from updateDateSelect, and its final view update is
     * posted with runOnUiThread, which runs at once when already on the main thread.
     */
    void getDates() {
        String sessionType = extras.getString("type");
        HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");

        // With filtering on, the filter cache supplies the days. A null result, or filtering off,
        // falls back to EventDataSource with the booth, type and selected tracks.
        if (filteringEnabled) {
            String parentTrack = extras.getString("parentTrack");
            String selectedType = extras.getString("trackType");
            EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
            calendars = cache.getEventDays(activity, boothId, sessionType);
        }
        if (!filteringEnabled || calendars == null)
            calendars = EventDataSource.getEventDays(activity, boothId, sessionType, selectedTracks);

        // An empty list gets a calendar for the current moment, so selectionIndex 0,
        // captions.get(0) and calendars.get(0) remain valid and the list shows an empty day.
        if (calendars.size() == 0) {
            calendars.add(new GregorianCalendar(FMDatabase.getTimeZone(activity)));
        }

        // Captions and all formatters use the show's time zone, so labels match the calendars'
        // days on a device set to another zone.
        captions = new ArrayList<String>();
        dateFormatter = Utils.getDateFormat(activity);
        dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        hourFormatter = Utils.getTimeFormat(activity);
        timeFormatter = Utils.getTimeFormat(activity);
        hourFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

        // today is the current date floored to the start of the day, so a day that began at
        // midnight today counts as upcoming.
        Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
        Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        showEnd.setTime(SyncEngine.getShowEndDate(activity));

        dayButtonFormatter = Utils.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

        // Reset before the scan so the first day at or after today is chosen fresh on each call.
        // Example: days 3, 4 and 5 of a month with today the 4th gives index 1.
        selectionIndex = -1;
        for (Calendar currentDay: calendars) {
            captions.add(dateFormatter.format(currentDay.getTime()));
            Rect textDim = Utils.getTextDrawDimensions(dayButtonFormatter.format(currentDay.getTime()), DAY_BUTTON_FONT_SIZE);
            if (textDim.width() > dateButtonTextWidth) {
                dateButtonTextWidth = textDim.width();
            }

            // Select the first day that is today or later
            if (selectionIndex == -1) {
                if (currentDay.getTimeInMillis() >= today.getTimeInMillis()) {
                    selectionIndex = calendars.indexOf(currentDay);
                }
            }
        }

        // No upcoming day: start on the first day once the show has ended, otherwise on the last day
        if (selectionIndex == -1) {
            // With every day in the past, a show that has ended opens on its first day. A show
            // whose end is still ahead, for example when event days end before the final show day,
            // opens on the last listed day.
            if (showEnd.getTimeInMillis() < today.getTimeInMillis()) {
                selectionIndex = 0;
            } else {
                selectionIndex = calendars.size() - 1;
            }
        }

        // View changes have to happen on the main thread. The caption is set before setupButtons
        // so arrow mode shows the chosen day.
        activity.runOnUiThread(new Runnable(){
            public void run(){
                ((TextView) parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
                setupButtons();
            }
        });
    }

    /**
     * Returns true for arrows. That happens with no days, a single day, more than six days, or
     * buttons that need more width than the screen. Example: 4 days × 120 px = 480 px fits a 720
     * px screen, so buttons are used.
     */
    private boolean useScrollSelect() {
        int minButtonWidth = Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
        int minButtonSpace = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
        // calendars is null until getDates has run. The required width is then 0, and the null
        // check in the return gives arrows.
        int minRequiredWith = calendars == null ? 0 : ((minButtonSpace * 2) + minButtonWidth) * calendars.size();
        int availableWidth = Utils.getScreenWidthInPixels(activity);

        // A null list falls back to the left/right arrows.
        return calendars == null || calendars.size() <= 1 || calendars.size() > MAX_DAY_BUTTON_COUNT || minRequiredWith > availableWidth;
    }

    /**
     * Rebuilds one equal-weight button per day. The weight sum equals the day count and each
     * button has width 0 and weight 1, so the buttons split the row evenly. setupDayButtons later
     * sets their selected and normal styles.
     */
    private void addDateButtons() {
        LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);
        if (dayButtonContainer.getChildCount() > 0) {
            dayButtonContainer.removeAllViews();
        }

        int margin = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
        float fontSize = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE);

        SimpleDateFormat dayButtonFormatter = Utils.getDayFormat(activity);
        dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

        // The setup colour here is only a first style. setupDayButtons overwrites backgrounds and
        // text colours using selectionIndex.
        dayButtonContainer.setWeightSum(calendars.size());
        for (Calendar cal : calendars) {
            Date date = cal.getTime();
            final TextView dateButton = new TextView(activity);

            GradientDrawable bg = new GradientDrawable();
            int color;
            if (themeVariables.containsKey("daypicker-normal-bg")) {
                color = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
            } else {
                color = Color.parseColor("#555555");
            }
            bg.setColor(color);
            bg.setCornerRadius(Utils.dpToPx(activity, 5));
            dateButton.setBackgroundDrawable(bg);

            LinearLayout.LayoutParams layoutParams = (dateButton.getLayoutParams() != null) ? (LinearLayout.LayoutParams) dateButton.getLayoutParams() : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layoutParams.width = 0;
            layoutParams.setMargins(margin, margin, margin, margin);
            dateButton.setLayoutParams(layoutParams);

            dateButton.setGravity(Gravity.CENTER);
            dateButton.setTextSize(fontSize);
            dateButton.setText(dayButtonFormatter.format(date));
            // The tag holds the day's index in calendars, which the click handler uses as the new
            // selectionIndex.
            dateButton.setTag(calendars.indexOf(cal));
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A button click rebuilds the adapter on the main thread, the same way the
                    // arrows do.
                    selectionIndex = (Integer)view.getTag();
                    final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                    scrollPosition = lv.getFirstVisiblePosition();
                    lv.setAdapter(setupAdapter());
                    updateScrollPosition();
                    setupButtons();
                }
            });
            dayButtonContainer.addView(dateButton);
        }
    }

    /**
     * Does the date task's work synchronously on the main thread: recompute days and pick the
     * picker style. onResume calls it after a filter change, because the set of days with events
     * can change.
     */
    private void updateDateSelect() {

        getDates();
        if (useScrollSelect()) {
            dateLayout.setVisibility(View.VISIBLE);
            dayButtonContainer.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (dateLayout.getLayoutParams() != null) ? (LinearLayout.LayoutParams) dateLayout.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ListUtils.applyDatePickerMetrics(activity, (RelativeLayout) dateLayout, params);

            leftButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);
        } else {
            dateLayout.setVisibility(View.GONE);
            dayButtonContainer.setVisibility(View.VISIBLE);
            addDateButtons();
            setupButtons();
        }
    }

    /**
     * True at the first row and whenever the hour of day differs. Only the hour is compared, since
     * sections belong to a single day.
     */
    boolean isCurrentEventInNewHour() {
        return (previousSection == null || currentSection.get(Calendar.HOUR_OF_DAY) != previousSection.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Both overloads read the same columns: 0 schedule rowid, 1 title (translated for the current
     * language), 2 start in seconds, 3 duration in minutes, 6 row colour as an int. Columns 4 and
     * 5 are not read.
     */
    HashMap<String, String> createItem(QueryResults eventsOnDay){
        HashMap<String, String> item = new HashMap<String, String>();

        long rowId = eventsOnDay.getLong(0);
        item.put("rowid", Long.toString(rowId));
        item.put("title", Utils.getSessionTranslation(activity, "title", eventsOnDay.getString(1), language, Long.toString(rowId)));
        item.put("date", Long.toString(eventsOnDay.getLong(2)));
        item.put("duration", Long.toString(eventsOnDay.getLong(3)));
        item.put("color", Integer.toString(eventsOnDay.getInt(6)));

        return item;
    }

    /**
     * Cursor version of the row mapping above, for result sets that arrive as a plain Cursor, with
     * the same column positions.
     */
    HashMap<String, String> createItem(Cursor eventsOnDay){
        HashMap<String, String> item = new HashMap<String, String>();

        long rowId = eventsOnDay.getLong(0);
        item.put("rowid", Long.toString(rowId));
        item.put("title", Utils.getSessionTranslation(activity, "title", eventsOnDay.getString(1), language, Long.toString(rowId)));
        item.put("date", Long.toString(eventsOnDay.getLong(2)));
        item.put("duration", Long.toString(eventsOnDay.getLong(3)));
        item.put("color", Integer.toString(eventsOnDay.getInt(6)));

        return item;
    }

    /**
     * Applies selectionIndex to whichever picker useScrollSelect currently chooses, and must be
     * called after any change to the selection or to calendars.
     */
    void setupButtons() {
        if (useScrollSelect()) {
            setupScollSelectButtons();
        } else {
            setupDayButtons();
        }
    }
    /**
     * Button i is matched to day i, which holds because addDateButtons adds buttons in calendars
     * order. The normal background drawable is built once and set on every unselected button.
     */
    void setupDayButtons() {
        LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

        // set default style of buttons
        GradientDrawable normalBg = new GradientDrawable();
        int normalBgColor;
        if (themeVariables.containsKey("daypicker-normal-bg")) {
            normalBgColor = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
        } else {
            normalBgColor = Color.parseColor("#555555");
        }
        normalBg.setColor(normalBgColor);
        normalBg.setCornerRadius(Utils.dpToPx(activity, 5));

        int normalFgColor;
        if (themeVariables.containsKey("daypicker-normal-fg")) {
            normalFgColor = Color.parseColor(themeVariables.get("daypicker-normal-fg").value);
        } else {
            normalFgColor = Color.WHITE;
        }

        // set selected style of buttons
        GradientDrawable selectedBg = new GradientDrawable();
        int selectedBgColor;
        if (themeVariables.containsKey("daypicker-selected-bg")) {
            selectedBgColor = Color.parseColor(themeVariables.get("daypicker-selected-bg").value);
        } else {
            selectedBgColor = Color.parseColor("#aaaaaa");
        }

        int selectedFgColor;
        if (themeVariables.containsKey("daypicker-selected-fg")) {
            selectedFgColor = Color.parseColor(themeVariables.get("daypicker-selected-fg").value);
        } else {
            selectedFgColor = Color.BLACK;
        }

        selectedBg.setColor(selectedBgColor);
        selectedBg.setCornerRadius(Utils.dpToPx(activity, 5));

        // A selectionIndex outside the range of buttons leaves every button in the normal style.
        for (int i = 0; i < dayButtonContainer.getChildCount(); i++) {
            TextView dayButton = (TextView) dayButtonContainer.getChildAt(i);
            if (selectionIndex == i) {
                dayButton.setBackgroundDrawable(selectedBg);
                dayButton.setTextColor(selectedFgColor);
            } else {
                dayButton.setBackgroundDrawable(normalBg);
                dayButton.setTextColor(normalFgColor);
            }
        }
    }

    /**
     * Arrows hide at the ends of the range. With a single day, both arrows become invisible.
     */
    void setupScollSelectButtons() {
        if (selectionIndex == 0) leftButton.setVisibility(View.INVISIBLE);
        if (selectionIndex == calendars.size() - 1) rightButton.setVisibility(View.INVISIBLE);
        if (selectionIndex > 0) leftButton.setVisibility(View.VISIBLE);
        if (selectionIndex < calendars.size() - 1) rightButton.setVisibility(View.VISIBLE);

        // The caption lookup is guarded because captions can be null or shorter than the index
        // before getDates finishes. Failures go to Rollbar instead of crashing the click.
        try {
            ((TextView)parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
        } catch (Exception ex) {
            Rollbar.reportException(ex);
        }
    }

    /**
     * Builds the day's adapter: one EventsListAdapter per hour, added as a section labelled with
     * the lowercased hour. It runs on background threads (init, search) and on the main thread
     * (arrows, day buttons), and sets this.adapter, which updateScrollPosition reads.
     */
    SeparatedListAdapter setupAdapter() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
        String sessionType = extras.getString("type");
        HashMap<String, String> selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");

        // The booth id is re-read from extras here instead of using the boothId field.
        String boothId = null;
        if (extras != null && extras.containsKey("boothId")) {
            boothId = Long.toString(extras.getLong("boothId"));
        }

        TimeZone timeZone = FMDatabase.getTimeZone(activity);
        Calendar now = new GregorianCalendar(timeZone);
        Calendar selectedDay = calendars.get(selectionIndex);
        // Other panes are told about a day change only on a panes tablet, only when the day
        // differs from the last build, and never on the first build.
        if (selectionIndex != previousSelectionIndex && previousSelectionIndex != -1 && isPanesTablet()) {
            FMPanesActivity.onEventDateSelectionChanged(activity, selectionIndex);
        }
        previousSelectionIndex = selectionIndex;

        // The selected day counts as today when year and day of year match in the show's time
        // zone. Hour highlighting applies only then.
        boolean selectedToday = false;
        if (now.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR))
            selectedToday = true;

        QueryResults eventsOnDay;
        // The filter cache supplies the rows when filtering is on. Otherwise the non-null selected
        // track values are passed to eventsOnDay with an empty extra list.
        if (filteringEnabled) {
            String parentTrack = extras.getString("parentTrack");
            String selectedType = extras.getString("trackType");
            EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
            eventsOnDay = cache.eventsOnDay(activity, selectedDay.getTime(), sessionType, boothId);
        } else {

            ArrayList<String> tracks = new ArrayList<String>();
            if (selectedTracks != null) {
                for (String s : selectedTracks.values()) {
                    if (s != null)
                        tracks.add(s);
                }
            }
            eventsOnDay = FMDatabaseConveniences.eventsOnDay(activity, selectedDay.getTime(), tracks, sessionType, new ArrayList<String>(), boothId);
        }

        // Stays -1 unless a section's hour equals the current hour on today's date.
        int highlightSection = -1;
        if (eventsOnDay.moveToFirst()) {
            currentSection = new GregorianCalendar(timeZone);
            // Start times are stored in seconds, so they are multiplied by 1000 for Date. Zeroing
            // the minutes turns 09:40 into 09:00 for the section label.
            currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000l));

            currentSection.set(Calendar.MINUTE, 0);

            tempList.add(createItem(eventsOnDay));

            // The first row opens section 0. Rows are expected in start-time order, so a change in
            // hour closes the previous section.
            previousSection = currentSection;
            int sectionIndex = 0;

            if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY))
                highlightSection = sectionIndex;

            // These indices are built only when the day has rows. The row views read them, and
            // search results reuse whatever the last build left.
            generateSessionHandoutIndex(activity);
            generateSubsessionIndices(activity);
            while (eventsOnDay.moveToNext()) {
                currentSection = new GregorianCalendar(timeZone);
                currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000l));

                currentSection.set(Calendar.MINUTE, 0);

                // Example with rows at 09:00, 09:30 and 10:15: the 10:15 row closes a section
                // holding the two 09 rows, labelled by hourFormatter for 09:00 in lower case. It
                // then starts section 1.
                if (isCurrentEventInNewHour()) {
                    adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
                    tempList = new ArrayList<HashMap<String, String>>();
                    sectionIndex++;

                    if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY))
                        highlightSection = sectionIndex;
                }

                previousSection = currentSection;
                tempList.add(createItem(eventsOnDay));
            }
            // The rows left after the loop form the last section. Every row ends up in exactly one
            // section.
            adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
            // This checks the hour of the last row, which belongs to the last section, so a
            // current hour that only the last section covers is still highlighted.
            if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY))
                highlightSection = sectionIndex;

            displayList = true;
        } else {
            displayList = false;
        }
        // The current-hour section header uses the theme colour, or red when event-current-hour-fg
        // is missing.
        if (highlightSection > -1) {
            adapter.setHighlightSection(highlightSection, themeVariables.containsKey("event-current-hour-fg") ? Color.parseColor(themeVariables.get("event-current-hour-fg").value) : Color.parseColor("#ff0000"));
        }
        this.adapter = adapter;
        return adapter;
    }

    /**
     * Hides the list for a day or search with no rows, using displayList from the last build or
     * search.
     */
    private void toggleListDisplay() {
        ListView results = (ListView) parentView.findViewById(android.R.id.list);
        if (displayList) {
            results.setVisibility(View.VISIBLE);
        } else {
            results.setVisibility(View.GONE);
        }
    }

    public String getFilterText() {
        return filterText;
    }

    /**
     * Starts a search with the text in the field at call time. A finished task cannot be executed
     * again, so it is replaced. A queued or running task is cancelled and replaced, so only the
     * newest search reaches onPostExecute.
     */
    public void filterList() {
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
            st = new SearchEventsTask();
        }
        if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
            st.cancel(true);
            st = new SearchEventsTask();
        }
        st.execute(new String[]{etSearchText.getText().toString()});

    }

    /**
     * Restores the search indicators right away. A cancelled AsyncTask does not call
     * onPostExecute, so the list keeps its current adapter.
     */
    public void cancelSearch() {
        searchProgress.setVisibility(View.GONE);
        searchCancel.setVisibility(View.GONE);
        searchHelp.setVisibility(View.VISIBLE);
        if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
            st.cancel(true);
        }
    }

    /**
     * Redraws rows in place, for example bookmark stars after an eventUpdated broadcast, without
     * building a new adapter, then restores the first visible row.
     */
    public void updateUI() {
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
        lv.invalidateViews();
        updateScrollPosition();
    }

    /**
     * Wires the search box. Text edits trigger a debounced local search, and the global-search
     * prompt is shown only when the globalSearch feature is on (default true). Padding and
     * search-layout metrics are applied once. Runs from onCreateView before the first adapter
     * exists.
     */
    private void initSearch() {
        globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
        searchLayout = (RelativeLayout) parentView.findViewById(R.id.search_layout);
        try {
            separator =  parentView.findViewById(R.id.results_separator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With global search off, the prompt and its separator are hidden, and handleSearch later
        // leaves them hidden.
        if (globalSearchEnabled) {
            searchLayout.setOnClickListener(universalSearchListener);
        } else {
            searchLayout.setVisibility(View.GONE);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
        }
        // Table padding is applied as margins on all four sides of the prompt. The list itself
        // gets only top and bottom margins in init.
        LinearLayout.LayoutParams layoutParams = (searchLayout.getLayoutParams() != null) ? (LinearLayout.LayoutParams) searchLayout.getLayoutParams() : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        JSONObject padding = tableMetrics.optJSONObject("padding");
        if (padding != null) {
            layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
        }
        ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);

        etSearchText = (EditText) parentView.findViewById(R.id.searchText);
        // Example with a start length of 3 and a delay of 500 ms: "ab" schedules nothing, "abc"
        // schedules a search, and typing "d" within 500 ms replaces it, so one search runs for
        // "abcd". Clearing the box schedules a reset.
        final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
        final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
        etSearchText.addTextChangedListener(new TextWatcher() {
            Handler handler = new Handler();
            Runnable delayedAction = null;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
            @Override
            public void afterTextChanged(final Editable e) {
                 // The Runnable reads the Editable when it runs, not when it is scheduled, so the
                 // search uses the text present at that moment.
                 if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
                    if (delayedAction != null) {
                        handler.removeCallbacks(delayedAction);
                    }
                    // Only one delayed action is pending at a time, because the previous one is
                    // removed from the handler before the new one is posted.
                    delayedAction = new Runnable() {
                        public void run() {
                            filterText = e.toString();
                            filterList();
                        }
                    };
                    handler.postDelayed(delayedAction, searchAutoStartDelay);
                 }
            }
        });
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        lv.setFastScrollEnabled(true);
    }

    /**
     * Titles the search UI with the stored hint, or the localized timed-action name if there is
     * none. Pressing the keyboard's search action searches at once, bypassing the debounce.
     */
    protected void initSearchUI() {
        String title = null;
        if (searchBoxHint != null) {
            title = searchBoxHint;
        }
        if (title == null && getTimedAction() != null) {
            title = SyncEngine.localizeString(activity, getTimedAction(), getTimedAction(), "Events");
        }
        ((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(
                SyncEngine.localizeString(activity, "Searching", "Searching", "Events") + " " + title);
        ((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(
                SyncEngine.localizeString(activity, "Tap here to search across all data",
                                          "Tap here to search across all data", "Events"));
        etSearchText.setHint(
                SyncEngine.localizeString(activity, "Search", "Search", "Events") + " " + title);
        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    filterList();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Opens the app's own search URL with the encoded text. For example "data lab" gives
     * "<scheme>://search?query=data%20lab". Taps do nothing while the text is empty.
     */
    private View.OnClickListener universalSearchListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (filterText != null && filterText.length() > 0) {
                PanesURILauncher.launchUri(
                    activity, Uri.parse(
                        SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(filterText)
                    ), EventsListFragment.this);
            }
        }
    };

    /**
     * Shows the global-search prompt and separator while filterText is non-empty and hides them
     * otherwise. With global search off they stay hidden.
     */
    private void handleSearch() {
        if (globalSearchEnabled) {
            if (filterText != null && filterText.toString().length() > 0) {
                searchLayout.setVisibility(View.VISIBLE);
                if (separator != null) separator.setVisibility(View.VISIBLE);
            }
            else {
                searchLayout.setVisibility(View.GONE);
                if (separator != null) separator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the stale-list and filter flags one at a time. An invalidation reruns init and takes
     * priority, so a filter update flagged at the same time waits for a later resume.
     * invalidateList is registered on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("invalidateList"));
        // The first visible row is read before init replaces the views' state, then restored after
        // the flag is cleared.
        if (listInvalidated) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            int index = lv.getFirstVisiblePosition();

            init();

            listInvalidated = false;
            if (index > 0)
                lv.setSelectionFromTop(index, 0);
        } else if (eventFilterUpdated) {
            // The days are recomputed first because filtering can change which days have events.
            // filterList then rebuilds either the search results or the day list for the current
            // text.
            updateDateSelect();
            filterList();
            updateFilterButton();
            eventFilterUpdated = false;
        }
        defaultBar.setIconEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregister removes every filter this receiver was registered with, including
        // invalidateList.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The calendar icon is offered only on phones with eventCalendar on, because tablets open the
     * calendar pane in init. It passes the current day index and lets the calendar flip days.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        final String calendarIconUrl = SyncEngine.getThemeResourceUrl(activity, "event-calendar-navbar-icon-android");
        ImageView calendarIcon = new ImageView(activity);
        calendarIcon.setClickable(true);
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment f = new EventCalendarFragment();
                Bundle args = new Bundle();
                if (boothId != null && ! boothId.isEmpty()) {
                    args.putString("boothId", boothId);
                }
                if (extras != null) {
                    args.putString("eventType", extras.getString("type"));
                    args.putSerializable("selectedTracks", extras.getSerializable("selectedTracks"));
                    if (extras.containsKey("title")) {
                        args.putString("title", extras.getString("title"));
                    }
                }
                args.putString("day", String.valueOf(selectionIndex));
                args.putBoolean("allowCalendarFlip", true);
                f.setArguments(args);

                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(EventsListFragment.this, f);
                }
            }
        });
        if (SyncEngine.isFeatureEnabled(activity, "eventCalendar", false) && !isPanesTablet()) {
            menuItems.add(calendarIcon);
            imageLoader.displayImage(calendarIconUrl, calendarIcon);
        }
    }

    /**
     * Runs a text search in the background. Non-empty text queries every day's listed schedules
     * and returns one flat adapter without sections. Empty text rebuilds the selected day through
     * setupAdapter and shows the pickers again.
     */
    private class SearchEventsTask extends AsyncTask<String, Void, ListAdapter> {
        String searchText;
        /**
         * Set for a non-empty search, whose results cover all days. onPostExecute then hides both
         * date pickers.
         */
        boolean removeDateLayout = false;

        public void onPreExecute() {
            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);
        }

        @Override
        protected ListAdapter doInBackground(String... params) {
            String constraint = params[0];
            if (constraint == null) constraint = "";

            BaseAdapter adapter;

            HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
            String sessionType = extras.getString("type");

            // Rows are selected with the same columns createItem expects, so search rows and day
            // rows render identically.
            if (! constraint.isEmpty()) {
                removeDateLayout = true;

                ArrayList<String> tracks = new ArrayList<String>();
                // With filtering on, tracks stays empty because the filter cache already narrows
                // the schedules by serverId.
                if (!filteringEnabled && selectedTracks != null) {
                    for (String s : selectedTracks.values()) {
                        if (s != null)
                            tracks.add(s);
                    }
                }

                boolean searchHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
                // The current time in seconds is bound into the handout window, so expired or held
                // handouts do not match.
                String now = Long.toString(new Date().getTime() / 1000l);

                QueryBuilder query = new QueryBuilder("SELECT DISTINCT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor");
                query.addFrom("schedules");
                query.addJoin("INNER JOIN sessions ON sessions.rowid = schedules.sessionId");
                query.addJoin("LEFT OUTER JOIN sessionHandouts ON sessionHandouts.sessionId = sessions.rowid ");
                query.appendAnd("schedules.unlisted = 0");

                // The cache's matching serverIds are inlined as a quoted, comma-separated list.
                // For example ids A and B give "IN ('A','B')".
                if (filteringEnabled) {
                    String parentTrack = extras.getString("parentTrack");
                    String selectedType = extras.getString("trackType");
                    EventFilterCache cache = EventFilterCache.getCache(activity, sessionType, parentTrack, selectedType, selectedTracks);
                    List<String> eventIds = cache.getMatchingEventIds(activity, sessionType, true);
                    StringBuilder ids = new StringBuilder();
                    for (String id : eventIds) {
                        if (ids.length() > 0)
                            ids.append(",");
                        ids.append("'").append(id).append("'");
                    }
                    query.appendAnd("schedules.serverId IN (" + ids.toString() + ")");
                } else {
                    // Fall back to all schedules of the session type when no track is selected
                    Set<String> trackSessions = FMDatabaseConveniences.schedulesMatchingTracks(activity, tracks, sessionType, true);
                    // With no tracks and no matches, or a null result, every schedule of the
                    // session type is searched.
                    if (trackSessions == null || (trackSessions.isEmpty() && tracks.isEmpty())) {
                        trackSessions = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, sessionType, true);
                    }
                    // Set.toString() gives "[12, 15]", which becomes "(12, 15)" for the IN clause.
                    // Element order follows the set's iteration order.
                    String sessions = trackSessions.toString().replace("[", "(").replace("]", ")");
                    query.appendAnd("schedules.rowid IN " + sessions);
                }

                // The same parser parameters are appended once per searched column. The parameter
                // list must follow the order in which the column conditions are appended, or
                // values bind to the wrong placeholders.
                BooleanSearch searchParser = new BooleanSearch();
                searchParser.setSearchString(constraint);
                List<String> paramList = new ArrayList<String>();
                String[] queryParams = searchParser.getQueryParams();
                if (constraint != null && constraint.length() > 0 && queryParams.length > 0) {
                    StringBuilder constraintConditions = new StringBuilder();
                    constraintConditions.append("(" + searchParser.getQuery("UPPER(schedules.locationDescription)") + ") ");
                    QueryBuilder.addParams(paramList, queryParams);
                    constraintConditions.append(" OR (" + searchParser.getQuery("UPPER(sessions.description)") + ") ");
                    QueryBuilder.addParams(paramList, queryParams);
                    constraintConditions.append(" OR (" + searchParser.getQuery("UPPER(sessions.title)") + ") ");
                    QueryBuilder.addParams(paramList, queryParams);
                    // The handout clause matches only handout names currently visible. The value
                    // now is added for the holdUntil and removeAfter placeholders that follow it.
                    if (searchHandouts) {
                        constraintConditions.append(" OR (");
                        constraintConditions.append("(" + searchParser.getQuery("UPPER(sessionHandouts.name)") + ") ");
                        QueryBuilder.addParams(paramList, queryParams);
                        constraintConditions.append(" AND (sessionHandouts.holdUntil IS NULL ");
                        constraintConditions.append("OR sessionHandouts.holdUntil < ?) ");
                        constraintConditions.append(" AND (sessionHandouts.removeAfter IS NULL ");
                        constraintConditions.append("OR sessionHandouts.removeAfter > ?) ");
                        QueryBuilder.addParam(paramList, now, 2);
                        constraintConditions.append(")");
                    }
                    query.appendAnd("(" + constraintConditions.toString() + ")");
                }

                // Results are ordered by start time, then sort text, then title without regard to
                // case.
                query.addOrder("schedules.date, sessions.sortText, UPPER(sessions.title)");

                int paramCount = paramList.size();
                ArrayList<HashMap<String,String>> eventsList = new ArrayList<HashMap<String,String>>();
                QueryResults c = FMDatabase.getDatabase(activity).rawQuery(query.getQuery(), paramList.toArray(new String[paramCount]));
                while (c.moveToNext()){
                    eventsList.add(createItem(c));
                }
                // Written on the background thread. onPostExecute then uses it to show or hide the
                // list.
                displayList = !eventsList.isEmpty();
                adapter = new EventsListAdapter(eventsList);
            } else {
                adapter = setupAdapter();
            }

            return adapter;
        }

        /**
         * After a search the day caption is refreshed, and the pickers are shown again only when
         * the text was empty, using useScrollSelect to pick which one.
         */
        @Override
        public void onPostExecute(ListAdapter adapter){
            ((TextView) parentView.findViewById(R.id.dateText)).setText(captions.get(selectionIndex));

            if (removeDateLayout) {
                dateLayout.setVisibility(View.GONE);
                dayButtonContainer.setVisibility(View.GONE);
            } else if (useScrollSelect()) {
                dateLayout.setVisibility(View.VISIBLE);
            }
            else {
                dayButtonContainer.setVisibility(View.VISIBLE);
            }

            handleSearch();
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            toggleListDisplay();

            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Lists sessions that have a handout visible now: holdUntil is null or already passed, and
     * removeAfter is null or still ahead. Example: holdUntil 1000, now 1500, removeAfter null
     * means visible. Times are seconds.
     */
    public void generateSessionHandoutIndex(Context ctx) {
        sessionsWithHandouts = new ArrayList<Long>();
        QueryResults eventHandouts = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT sessionHandouts.sessionId " +
                "FROM sessionHandouts " +
                "WHERE (holdUntil IS NULL OR holdUntil < ?) " +
                "AND (removeAfter IS NULL OR removeAfter > ?)",
                new String[] {
                        Long.toString((new Date()).getTime() / 1000l),
                        Long.toString((new Date()).getTime() / 1000l)
                });

        while(eventHandouts.moveToNext()) {
            sessionsWithHandouts.add(eventHandouts.getLong(0));
        }
    }

    /**
     * Note-linked ids and the parent serverIds whose child sessions have handouts or linked notes.
     * generateSubsessionIndices fills them and getView reads them.
     */
    List<String> noteLinkedIds;
    List<String> evernoteLinkedIds;
    List<String> subsessionsWithHandouts;
    List<String> subsessionNoteLinkedIds;
    List<String> subsessionEvernoteLinkedIds;
    /**
     * Marks each parent schedule, by serverId, when any child session has a visible handout or a
     * linked note of either kind. Must run after generateSessionHandoutIndex, whose list it reads.
     */
    public void generateSubsessionIndices(Context ctx) {
        noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, false);
        evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity, true);
        subsessionsWithHandouts = new ArrayList<String>();
        subsessionNoteLinkedIds = new ArrayList<String>();
        subsessionEvernoteLinkedIds = new ArrayList<String>();

        QueryResults results = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT sessions.rowid, schedules.parentServerId " +
                "FROM sessions " +
                "INNER JOIN schedules ON sessions.rowid = schedules.sessionId " +
                "WHERE schedules.parentServerId IS NOT NULL",
                null);

        // The contains checks keep each parent serverId at most once per list, even when several
        // children match.
        while (results.moveToNext()) {
            String parent = results.getString(1);
            if (! subsessionsWithHandouts.contains(parent) && sessionsWithHandouts.contains(results.getLong(0)))
                subsessionsWithHandouts.add(parent);
            if (! subsessionNoteLinkedIds.contains(parent) && noteLinkedIds.contains(results.getString(0)))
                subsessionNoteLinkedIds.add(parent);
            if (! subsessionEvernoteLinkedIds.contains(parent) && evernoteLinkedIds.contains(results.getString(0)))
                subsessionEvernoteLinkedIds.add(parent);
        }
    }

    /**
     * Links a schedule rowid to its session rowid and schedule serverId. These are the keys for
     * the handout and note lookups in getView.
     */
    class EventId {
        public long sessionRowId;
        public String scheduleServerId;

    }

    /**
     * Adapter for one hour section or for a flat search result. Its rows are createItem maps. It
     * looks up the session ids of all its rows once when built, and draws each row with bookmark,
     * handout and note state.
     */
    private class EventsListAdapter extends BaseAdapter {
        /**
         * Captured from the fragment's activity when the adapter is built, which can be on a
         * background thread.
         */
        Context ctx = activity;
        Map<Long, EventId> eventIdMap;

        ArrayList<HashMap<String, String>> data;

        public EventsListAdapter(ArrayList<HashMap<String, String>> data) {
            this.data = data;
            this.generateIdMap();
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // the schedule rowid of the item
            return Long.parseLong(data.get(position).get("rowid"));
        }

        /**
         * One query fetches the ids for every row. Example: three rows give "IN (?,?,?)" with
         * their rowids. Map keys are the schedule rowids as Long, matching the parsed value that
         * getView looks up.
         */
        protected void generateIdMap() {
            List<String> scheduleIds = new ArrayList<String>();
            for (HashMap map : data) {
                scheduleIds.add((String)map.get("rowid"));
            }
            int idCount = scheduleIds.size();
            String placeholders = Utils.createQueryPlaceholders(idCount);
            FMDatabase db = FMDatabase.getDatabase(ctx);

            QueryResults cur = db.rawQuery(
                    "SELECT schedules.rowId, sessions.rowId, schedules.serverId " +
                            "FROM schedules " +
                            "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                            "WHERE schedules.rowId IN (" + placeholders + ")", scheduleIds.toArray(new String[idCount]));

            eventIdMap = new HashMap<Long, EventId>();
            while (cur.moveToNext()) {
                EventId id = new EventId();
                id.sessionRowId = cur.getLong(1);
                id.scheduleServerId = cur.getString(2);

                eventIdMap.put(cur.getLong(0), id);
            }
        }

        /**
         * Chooses the active or plain star icon from the stored bookmark state of the schedule.
         */
        public void setUpButtons(ImageView button, Long scheduleId) {
            if (UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
                imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            } else {
                imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            }
        }

        /**
         * Checks for clashes only when the schedule is about to be added. Duration is in minutes,
         * so start 36000 s with 45 minutes ends at 38700 s, and both are converted to
         * milliseconds.
         */
        public void eventConflictCheck(Context ctx, long scheduleId) {
            if (!UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
                QueryResults event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
                if (event.moveToFirst()) {
                    long newEventStartTime = event.getLong(event.getColumnIndex("date"));
                    long newEventEndTime = newEventStartTime + event.getLong(event.getColumnIndex("duration")) * 60;
                    Utils.scheduleConflictCheck(new Date(newEventStartTime * 1000l), new Date(newEventEndTime * 1000l), null, activity);
                }
            }
        }

        /**
         * Binds one row. A new row gets its sizes, arrow image and enlarged touch area once. A
         * recycled row reuses the holder stored in its tag. Every call resets text, background,
         * star and adornments, because a recycled view still shows its previous event.
         */
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final HashMap<String, String> event = data.get(position);
            final long scheduleId = Long.parseLong(event.get("rowid"));

            //this is where the views are created.
            ListViewHolder holder;
            // Only freshly built rows get the layout sizes, since recycled rows keep them.
            if (convertView == null) {
                holder = new ListViewHolder();

                convertView = ListUtils.getListLayout(ctx);
                // The row's own background, put back when a recycled row shows an event with no
                // row color.
                holder.data = convertView.getBackground();
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) convertView.findViewById(R.id.button);
                holder.adornmentPdf = (ImageView) convertView.findViewById(R.id.adornmentPdf);
                holder.adornmentVideo = (ImageView) convertView.findViewById(R.id.adornmentVideo);
                holder.adornmentNotes = (ImageView) convertView.findViewById(R.id.adornmentNotes);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

                // The button, adornment and arrow sizes are the pixel values computed in init.
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
                buttonParams.width = buttonSize;
                buttonParams.height = buttonSize;
                holder.listImage.setLayoutParams(buttonParams);

                LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
                videoParams.width = adornmentSize;
                videoParams.height = adornmentSize;
                holder.adornmentVideo.setLayoutParams(videoParams);

                LinearLayout.LayoutParams handoutParams = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
                handoutParams.width = adornmentSize;
                handoutParams.height = adornmentSize;
                holder.adornmentPdf.setLayoutParams(handoutParams);

                LinearLayout.LayoutParams noteParams = (LinearLayout.LayoutParams) holder.adornmentNotes.getLayoutParams();
                noteParams.width = adornmentSize;
                noteParams.height = adornmentSize;
                holder.adornmentNotes.setLayoutParams(noteParams);

                LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
                disclosureParams.width = disclosureSize;
                disclosureParams.height = disclosureSize;
                holder.arrow.setLayoutParams(disclosureParams);

                // The caption takes the title's colour at creation time.
                holder.listImage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());

                //Make the bookmark button touch area bigger than the actual button
                final ImageView b = holder.listImage;
                final View parent = (View) b.getParent();
                if (parent != null) {
                    // Posted so it runs after layout, when getHitRect returns real bounds. The
                    // parent then routes touches in the area 7 px wider on each side to the
                    // button.
                    parent.post( new Runnable() {
                        public void run() {
                            final Rect r = new Rect();
                            b.getHitRect(r);
                            r.right += 7;
                            r.left -= 7;
                            parent.setTouchDelegate( new TouchDelegate( r , b));
                        }
                    });
                }
            } else {
                // The holder comes from setTag at the end of a previous getView for this view.
                holder = (ListViewHolder)convertView.getTag();
            }
            final ImageView button = holder.listImage;

            setUpButtons(button, scheduleId);
            // The listener is set again on every bind because the row's scheduleId changes when
            // the view is recycled.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three outcomes: the schedule cannot be added, so explain; it cannot be
                    // removed, so explain; otherwise toggle it. The dialogs' OK buttons only close
                    // them.
                    if (!UserDatabase.canBookmarkSchedule(ctx, scheduleId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noAddTitle", "Unable to add to your schedule", "Events"));
                        builder.setMessage(SyncEngine.localizeString(activity, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", "Events"));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    } else if (!UserDatabase.canUnbookmarkSchedule(ctx, scheduleId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", "Events"));
                        builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage", "This event cannot be removed.", "Events"));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    } else {
                        // The clash check runs before the toggle because it acts only while the
                        // schedule is still unbookmarked. The star is then redrawn from the new
                        // state.
                        eventConflictCheck(ctx, scheduleId);
                        UserDatabase.toggleScheduleBookmark(ctx, scheduleId);
                        FMPanesActivity.onEventBookmarkToggled(ctx, scheduleId);
                        setUpButtons(button, scheduleId);
                    }
                }
            });
            // The title may contain HTML markup, which is rendered and then ellipsized at the line
            // limit from the theme.
            ListUtils.setMaxLinesParams(convertView, holder.listTitle, listItemMaxTitleLines);
            holder.listTitle.setText(Html.fromHtml(event.get("title")));
            holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            Date startDate = new Date(Long.parseLong(event.get("date"))*1000l);
            // The caption shows "start - end". Example: start 36000 s with duration 90 minutes
            // ends 5,400,000 ms after a start of 36,000,000 ms.
            holder.listCaption.setText(timeFormatter.format(startDate) + " - " + timeFormatter.format(new Date(Long.parseLong(event.get("date"))*1000l + Long.parseLong(event.get("duration"))*1000*60)));
            holder.listCaption.setVisibility(View.VISIBLE);
            // A non-white row colour is made opaque by setting the alpha byte. For example
            // 0x3366CC becomes 0xFF3366CC. White restores the row's original background kept in
            // holder.data.
            if (Integer.parseInt(event.get("color")) != Color.WHITE) {
                convertView.setBackground(new ColorDrawable(Integer.parseInt(event.get("color")) | 0xFF000000));
            } else {
                convertView.setBackground((Drawable) holder.data);
            }

            // The id map was built for exactly this adapter's rows, so every row's schedule rowid
            // has an entry as long as its schedule joins to a session.
            EventId id = eventIdMap.get(scheduleId);

            long sessionRowId = id.sessionRowId;
            String scheduleServerId = id.scheduleServerId;
            // Show handout icon if handouts are attached to this session
            boolean hasHandouts = sessionsWithHandouts.contains(sessionRowId);
            // A schedule also shows the handout icon when a child session has one, looked up by
            // this schedule's serverId.
            if (! hasHandouts) {
                hasHandouts = subsessionsWithHandouts.contains(scheduleServerId);
            }
            if (hasHandouts) {
                holder.adornmentPdf.setVisibility(View.VISIBLE);
                holder.adornmentPdf.setImageResource(R.drawable.icon_document);
            } else {
                holder.adornmentPdf.setVisibility(View.GONE);
            }

            // Notes linked to the schedule or to any of its children count. Ordinary notes take
            // precedence, and the second kind shows only when the Utils check here allows it.
            boolean hasNotes = noteLinkedIds.contains(scheduleServerId);
            boolean hasEvernote = evernoteLinkedIds.contains(scheduleServerId);

            if (!hasNotes) hasNotes = subsessionNoteLinkedIds.contains(scheduleServerId);
            if (!hasEvernote) hasEvernote = subsessionEvernoteLinkedIds.contains(scheduleServerId);

            if (hasNotes) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
            } else if (hasEvernote && Utils.useEvernote(activity)) {
                holder.adornmentNotes.setVisibility(View.VISIBLE);
                holder.adornmentNotes.setImageResource(R.drawable.evernote_adornment_icon);
            } else {
                holder.adornmentNotes.setVisibility(View.GONE);
            }

            // The holder is stored after each bind, so a newly created row carries it for its next
            // reuse.
            convertView.setTag(holder);
            return convertView;
        }
    }

}
