/*
 * Shows a searchable list of exhibitors that can be narrowed to a category, a location, or
 * bookmarked, visited or unvisited exhibitors, and sorted either alphabetically or into
 * booth-number ranges. On creation, an initialization task first reads list metrics and fragment
 * arguments on the UI thread. It then loads booth attributes and theme resources in the
 * background, styles the list view and starts a load task. Each load task builds a SQL query from
 * the current filters and search text and turns the rows into sorted Exhibitor objects. It packs
 * these into a sectioned adapter of item maps, with sub-category and featured sections ahead of
 * the alphabetical or booth sections. Row adapters read shared fragment state such as the
 * bookmarked server ids, icon paths and pixel sizes, and an "exhibitorUpdated" local broadcast
 * redraws rows through updateUI without requerying.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExhibitorsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Exhibitors";
	/**
	 * Sentinel group for exhibitors with no usable booth number; compareTo sorts it after every
	 * real group.
	 */
	private static final String EMPTY_GROUP = "#EMPTY#GROUP#";
	/**
	 * Keys of the per-row item maps built by createItem and read by the adapters and onItemClick.
	 * Flag keys such as ITEM_BOOKMARKED are present with the value "true" only when set, so
	 * readers test containsKey rather than the value.
	 */
	public static final String ITEM_COUNT = "count";
    public static final String ITEM_BOOKMARKED = "bookmarked";
    public static final String ITEM_VIDEOS = "videos";
    public static final String ITEM_HANDOUTS = "handouts";
    public static final String ITEM_NOTES = "notes";
    public static final String ITEM_ROWID = "rowid";
    public static final String ITEM_SERVERID = "serverId";
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_BOOTHS = "boothNumbers";
    public static final String ITEM_ROWCOLOR = "rowColor";
    public static final String ITEM_TYPE = "type";
    public static final String ITEM_EVENTS = "events";
    public static final String ITEM_EVERNOTE_LINKED = "evernote_linked";

    public static final String TAG = "ExhibitorsListFragment";
    /**
     * Server ids of bookmarked exhibitors, refreshed by updateUI and setupListAdapter;
     * ExhibitorListAdapter.getView checks it to pick each row's star icon.
     */
    private ArrayList<String> bookmarked = new ArrayList<String>();
    /**
     * Row id of the category whose exhibitors are shown, read from the "categoryId" argument in
     * updateTitleBar; zero or less means no category filter.
     */
    private long categoryFilter = -1;
    /**
     * Row id of a place read from the "locationId" argument; zero or less means no location
     * filter.
     */
    private long locationFilter = -1;
    /**
     * Redraws the rows when an "exhibitorUpdated" local broadcast arrives; registered in
     * onActivityCreated and unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals("exhibitorUpdated")) {
    			updateUI();
    		}
    	}
    };
    
	/**
	 * Overflow menu filters, which fragment arguments can also seed. The menu handler keeps
	 * visited and unvisited from being on together; either can combine with bookmarks.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	boolean filterUnvisited = false;
	/**
	 * True when the filtered category has child categories that hold exhibitors; set in
	 * updateTitleBar and used to withhold the booth sort toggle.
	 */
	boolean showingCatsList;
	/**
	 * Theme list metrics loaded in InitializeFragmentTask.onPreExecute; tableMetrics and
	 * rowMetrics are its "table" and "row" objects and may be null.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	/**
	 * Maximum title lines per row, parsed from a theme value.
	 */
	int listItemMaxTitleLines;
	
	//boothSort objects below
	private static boolean boothSort = false;
	/**
	 * Count of sub-category rows last added by setupCategories.
	 */
	int numberOfCategoriesDisplayed = 0;
	TextView alphaTxt, numericText;
	Drawable black, white;
	/**
	 * Current language code, set in the background init step and used for category and exhibitor
	 * name translations.
	 */
	static String language;
	/**
	 * Extra booth values from exhibitor attributes, keyed by exhibitor row id; several values for
	 * one exhibitor are joined with ", ".
	 */
	Map<Long, String> exhibitorAttriBooths;
	/**
	 * Translated exhibitor names keyed by row id as a string; loaded just before items are created
	 * so createItem can substitute them.
	 */
	private Map<String, String> exhibitorNameTranslations;
	/**
	 * Current list load; setupExhibitorsList cancels it before starting another so only the latest
	 * results reach the list.
	 */
	private LoadExhibitorsListTask loadExhibitorsListTask;
	
	// Variables for displaying images
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String disclosureIconPath;
	String categoryDisclosureIconPath;
	/**
	 * Pixel sizes converted from dp in initResources and applied to row views when they are first
	 * inflated.
	 */
	int adornmentSize;
	int buttonSize;
	int disclosureSize;
	public ExhibitorsListFragment() {
        super();
        fragmentTag = "ExhibitorsListFragment";
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction(CAPTION_CONTEXT);
        setupBroadcastListener("exhibitor");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
			      new IntentFilter("exhibitorUpdated"));
        init(true);
    }
	
	/**
	 * Creates a new InitializeFragmentTask on every call, since an AsyncTask instance can execute
	 * only once; first controls whether the action bar title is replaced.
	 */
	private void init(boolean first) {
    	InitializeFragmentTask alert = new InitializeFragmentTask(first);
    	alert.execute();
	}
	
	/**
	 * Runs on the background thread of InitializeFragmentTask after onPreExecute has loaded
	 * tableMetrics, which the disclosure size below reads; calling it before then would find
	 * tableMetrics null.
	 */
	protected void initResources() {
    	imageLoader = ImageLoader.getInstance();
    	imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageDisplayOptions = imageOptionsBuilder.build();
        bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");		
        // The theme value must parse as an integer, or this throws NumberFormatException and
        // initialization stops.
        listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeResourceUrl(activity, "list-item-max-title-lines-exhibitors"));
        
        // Category rows use the menu row's disclosure icon; if the menu metrics or its "row"
        // object is missing, the chain throws and the generic disclosure icon is used instead.
        try {
			categoryDisclosureIconPath = SyncEngine.getThemeResourceUrl(activity, SyncEngine.getMenuMetrics(activity, "default").optJSONObject("row").optString("disclosure-icon-variable"));
		} catch (Exception e) {
			e.printStackTrace();
			categoryDisclosureIconPath = disclosureIconPath;
		}
        
        buttonSize = Utils.dpToPx(activity, 30);
        adornmentSize = Utils.dpToPx(activity, 16);
        // The disclosure size defaults to 16dp when the table metrics lack "disclosure-icon-size".
        disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
    }
	
	/**
	 * Reloads the bookmarked ids and redraws the visible rows in place, keeping the current
	 * adapter. The first visible position is saved and reapplied so the list does not jump; for
	 * example, with row 12 at the top, the list is redrawn and set back to row 12.
	 */
	public void updateUI() {
		bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		if (scrollPosition > 0) {
			lv.setSelectionFromTop(scrollPosition, 0);
		}
	}
	
	/**
	 * A pending or running load is cancelled and replaced by a new task; a finished or absent task
	 * is also replaced, since an AsyncTask cannot be executed twice. The new task reapplies
	 * scrollPosition after its adapter is set.
	 */
	private void setupExhibitorsList(int scrollPosition) {
    	if (loadExhibitorsListTask != null
    		&& loadExhibitorsListTask.getStatus() != AsyncTask.Status.FINISHED) {
    		if (loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING
    			|| loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING) {
    			loadExhibitorsListTask.cancel(true);
    			loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
    		}
    	} else {
    		loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
    	}
    	loadExhibitorsListTask.execute();
    }
	
	@Override
	public void cancelSearch() {
		// Besides the base cancel, stops a pending or running load so its adapter is never
		// applied.
		super.cancelSearch();
		if (loadExhibitorsListTask != null
			&& (loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING
			|| loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING)) {
			loadExhibitorsListTask.cancel(true);
		}
	}
	
	/**
	 * Derives the list title from the category argument, then from the location's place name, and
	 * otherwise uses the localized "Exhibitors". It then builds the action bar title from the
	 * active filters. Example: with bookmarks and visited on and no category, the modifier becomes
	 * "Visited and Bookmarked " and the title "Visited and Bookmarked Exhibitors", replacing the
	 * "Exhibitor Bookmarks" text set by the bookmarks step. The action bar changes only when first
	 * is true; the search hint always takes the plain list title.
	 */
	public void updateTitleBar(boolean first) {
		String categoryTitle = null;
		String listTitle = null;
		String titleModifier = "";
		
		Bundle extras = getArguments();
		if (extras != null) {
			if (extras.containsKey("categoryId")) {
				categoryFilter = extras.getLong("categoryId");
				// Only a positive category can have sub-categories; zero or below counts as no
				// category, and showingCatsList is then false.
				showingCatsList = categoryFilter > 0 ? FMDatabase.queryHasResults(activity, "SELECT rowid FROM categories WHERE parentId = ?  AND exhibitorCount > 0", new String[]{Long.toString(categoryFilter)}) : false;
				categoryTitle = getCategoryName(Long.toString(categoryFilter));
			}
		}
		
		if (categoryTitle != null) {
			listTitle = categoryTitle;
			String categoryId = getCategoryServerId(Long.toString(categoryFilter));
			// Viewing a category is logged with its server id.
			UserDatabase.logAction(activity, "Exhibitor Category", categoryId);
		} else if (locationFilter > -1) {
        	try {
				String name = null;
				// If the place row is missing, listTitle stays null and falls back to the generic
				// caption below; query errors are reported silently.
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT places.name FROM places WHERE rowid = ?", new String[]{Long.toString(locationFilter)});
				if (c.moveToFirst()) {
					name = c.getString(0);
					listTitle = name;
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
        }
		
		if (listTitle == null) {
			listTitle = SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT);
		}
		
		String actionBarTitle = listTitle;
		if (filterFavorites) {
			if (categoryTitle == null) {
				actionBarTitle = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT);
			}
			actionBarTitle += " " + SyncEngine.localizeString(activity, "Bookmarks", "Bookmarks", CAPTION_CONTEXT);
			titleModifier = SyncEngine.localizeString(activity, "Bookmarked", "Bookmarked", CAPTION_CONTEXT);
		}
		if (filterVisited) {
			if (titleModifier.isEmpty()) {
				titleModifier = SyncEngine.localizeString(activity, "Visited", "Visited", CAPTION_CONTEXT) + " ";
			} else {
				// Visited goes in front of an existing modifier, giving for example "Visited and
				// Bookmarked ".
				titleModifier = SyncEngine.localizeString(activity, "Visited", "Visited", CAPTION_CONTEXT) + " and " + titleModifier + " ";
			}
			actionBarTitle = titleModifier + listTitle;
		}
		if (filterUnvisited) {
			if (titleModifier.isEmpty()) {
				titleModifier = SyncEngine.localizeString(activity, "Unvisited", "Unvisited", CAPTION_CONTEXT) + " ";
			} else {
				titleModifier = SyncEngine.localizeString(activity, "Unvisited", "Unvisited", CAPTION_CONTEXT) + " and " + titleModifier + " ";
			}
			actionBarTitle = titleModifier + listTitle;
		}
		
		if (first) {
		    setActionBarTitle(actionBarTitle);
		}
		setSearchBoxHint(listTitle);
	}

	@Override
	public void filterList() { 
		// Search text changes reload the list from the top.
		setupExhibitorsList(0);
	}
	
	/**
	 * Returns the category's name translated for the current language, or null when the row is
	 * missing or its name is null; updateTitleBar falls back on null.
	 */
	private String getCategoryName(String categoryId) {
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name, rowId FROM categories WHERE rowid = ?", new String[]{categoryId});
		String categoryName = null;
		if (c.moveToFirst() && !c.isNull(0)) {
			categoryName = Utils.getCategoryTranslation(activity, "name", c.getString(0), language, c.getString(1));
		}
		return categoryName;
	}
	
	/**
	 * Returns the category's serverId, or null when the row or value is absent.
	 */
	private String getCategoryServerId(String categoryId) {
		QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, rowId FROM categories WHERE rowid = ?", new String[]{categoryId});
		String categoryName = null;
		if (c.moveToFirst() && !c.isNull(0)) {
			categoryName = c.getString(0);
		}
		return categoryName;
	}
	
	/**
	 * Packs one row into a string map for the adapters. Only exhibitor rows look up a translated
	 * title, so category rows work before exhibitorNameTranslations is loaded; for exhibitor rows
	 * that map must already be set. Boolean flags become keys with "true" and are simply absent
	 * when false.
	 */
	public Map<String, String> createItem(String serverId, String rowid, String title, String boothNumbers, String rowColor, String type, String count, boolean bookmarked, boolean hasVideos, boolean hasHandouts, boolean hasNotes, boolean hasEvents, boolean hasEvernote) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_SERVERID, serverId);
		item.put(ITEM_ROWID, rowid);
		// Exhibitor names use the translation for the current language when one exists
		if (type.equals("exhibitor") && exhibitorNameTranslations.containsKey(rowid)) {
			item.put(ITEM_TITLE, exhibitorNameTranslations.get(rowid));
		} else {
			item.put(ITEM_TITLE, title);
		}
		item.put(ITEM_BOOTHS, boothNumbers);
		item.put(ITEM_ROWCOLOR, rowColor);
		item.put(ITEM_TYPE, type);
		item.put(ITEM_COUNT, count);
		if (bookmarked)
			item.put(ITEM_BOOKMARKED, "true");
		if (hasVideos)
			item.put(ITEM_VIDEOS, "true");
		if (hasHandouts)
			item.put(ITEM_HANDOUTS, "true");
		if (hasNotes)
			item.put(ITEM_NOTES, "true");
		if (hasEvents)
			item.put(ITEM_EVENTS, "true");
		if (hasEvernote)
			item.put(ITEM_EVERNOTE_LINKED, "true");
		return item;
	}
	
	/**
	 * Builds the alphabetical adapter on the load task's background thread. Rows become Exhibitor
	 * objects with flags from the user database and booths from attributes, and the list is
	 * sorted. Sections are cut by the first character of the sort text, wherever
	 * isListItemInNewSection reports a change. Sub-categories come first when the category has
	 * children, then a featured section, then the alphabetical sections.
	 */
	private SeparatedListAdapter setupListAdapter(QueryResults c) {
		ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
		int alphaSortIndex = c.getColumnIndex("alphasort");
		int videoCountIndex = c.getColumnIndex("videoCount");
		int handoutCountIndex = c.getColumnIndex("handoutCount");
		int serverIdIndex = c.getColumnIndex("serverId");
		int rowidIndex = c.getColumnIndex("_id");
		int nameIndex = c.getColumnIndex("name");
		int rowColorIndex = c.getColumnIndex("rowColor");
		int boothsIndex = c.getColumnIndex("boothNumbers");
		int eventCountIndex = c.getColumnIndex("scheduleCount");
		// Refreshes the shared bookmark list so the rows built here and the icons drawn later
		// agree.
		bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
		ArrayList<String> notes = UserDatabase.getExhibitorsWithNotes(activity, false);
		ArrayList<String> evernotes = UserDatabase.getExhibitorsWithNotes(activity, true);
		String constraint = getFilterText();
		List<String> featuredExhibitors = null;
		// Featured exhibitors are looked up only inside a category and only when there is no
		// search text.
		if (categoryFilter > 0 && (constraint == null || constraint.length() == 0)) {
			featuredExhibitors = getFeaturedExhibitorsByCategory(activity, categoryFilter);
		}
		List<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();
		while (c.moveToNext()) {
			Exhibitor exhObject = new Exhibitor(activity);
			exhObject.rowId = c.getLong(rowidIndex);
			exhObject.serverId = c.getString(serverIdIndex);
			exhObject.name = c.getString(nameIndex);
			exhObject.boothNumbers = c.getString(boothsIndex);
			// Append booths stored as exhibitor attributes
			if (exhibitorAttriBooths.containsKey(exhObject.rowId)) {
				if (exhObject.boothNumbers != null && exhObject.boothNumbers.length() > 0) {
					exhObject.boothNumbers = exhObject.boothNumbers + ", " + exhibitorAttriBooths.get(exhObject.rowId);
				} else {
					exhObject.boothNumbers = exhibitorAttriBooths.get(exhObject.rowId);
				}
			}
			exhObject.rowColor = c.getString(rowColorIndex);
			exhObject.type = "exhibitor";
			exhObject.count = null;
			exhObject.sortText = c.getString(alphaSortIndex);
			// Bookmarks, notes and Evernote links are matched by server id; videos, handouts and
			// events by the joined counts being above zero.
			exhObject.bookmarked = bookmarked.contains(c.getString(serverIdIndex));
			exhObject.hasVideos = c.getInt(videoCountIndex) > 0;
			exhObject.hasHandouts = c.getInt(handoutCountIndex) > 0;
			exhObject.hasNotes = notes.contains(c.getString(serverIdIndex));
			exhObject.hasEvernote = evernotes.contains(c.getString(serverIdIndex));
			exhObject.hasEvents = c.getInt(eventCountIndex) > 0;
			exhibitorsList.add(exhObject);
			// Featured exhibitors go into both lists, so they also appear in their normal section.
			if (featuredExhibitors != null && featuredExhibitors.contains(exhObject.serverId))
				featuredExhibitorsList.add(exhObject);
		}
		// Sorted through compareTo, which defers to the superclass order while boothSort is false.
		Collections.sort(exhibitorsList);
		if (!featuredExhibitorsList.isEmpty())
			Collections.sort(featuredExhibitorsList);
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		
		// Section tracking state is reset before any section is built.
		resetPreviousSection();
		shouldNormalize = true;
		// Unlike showingCatsList, this test counts any child category; setupCategories still lists
		// only visible children with exhibitors and adds nothing when there are none.
		if (categoryFilter > 0 && FMDatabase.queryHasResults(activity, "SELECT rowid FROM categories WHERE parentId = ?", new String[]{Long.toString(categoryFilter)})) {
			adapter = setupCategories(adapter);
		}
		if (!exhibitorsList.isEmpty()) {
			// Translations must be loaded before createItem is called for the exhibitor rows
			// below.
			exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
			if (!featuredExhibitorsList.isEmpty()) { // add featured items section
				for (Exhibitor e : featuredExhibitorsList) {
					tempList.add(createItem(e.serverId, Long.toString(e.rowId), e.name, e.number, e.rowColor, "exhibitor", null, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
				}
				adapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, tempList));
				tempList = new LinkedList<Map<String, String>>();
			}
			for (Exhibitor e : exhibitorsList) {
				// Rows with a blank sort text are left out of the alphabetical sections, which
				// also keeps getCurrentSection from receiving an empty string.
				if (e.sortText != null && e.sortText.trim().length() > 0) {
					currentSection = getCurrentSection(e.sortText);
					// When the section changes, the rows gathered so far are added as a section
					// titled by getSectionTitle and a new list is started.
					if (isListItemInNewSection()) {
						adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, tempList));
						tempList = new LinkedList<Map<String, String>>();
					}
					previousSection = currentSection;
					tempList.add(createItem(e.serverId, Long.toString(e.rowId), e.name, e.boothNumbers, e.rowColor, e.type, e.count, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
				}
			}
			// The last open section is added after the loop.
			adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, tempList));
		}
		return adapter;
	}
	
	/**
	 * The section key is the upper-cased first character. Example: "acme" gives "A", while "3M"
	 * and "#1 Corp" both give "#". The caller must pass a non-empty string.
	 */
	private String getCurrentSection(String sortText) {
		String firstChar = sortText.toUpperCase().substring(0, 1);
		// Digits and symbols share one section
		if (firstChar.matches("[0-9!@#$%^&*\\-+=]")) {
			firstChar = "#";
		}
		return firstChar;
	}
	
	/**
	 * One query row, sortable by name or by booth group. The group fields are filled only by
	 * calculateExhibitorGroup in booth mode.
	 */
	private class Exhibitor extends SortableListData {
		String alpha;
		boolean bookmarked;
		String boothNumbers;
		String count;
		String group;
		String groupDisplayName;
		long groupNumber;
		boolean hasEvents;
		boolean hasEvernote;
		boolean hasHandouts;
		boolean hasNotes;
		boolean hasVideos;
		String name;
		String number;
		String rowColor;
		long rowId;
		String serverId;
		String type;
		
		public Exhibitor(Context ctx) {
			super(ctx);
		}
		
		/**
		 * In booth mode, exhibitors with the same group and group number are ordered by booth
		 * number through HumanComparer, and other pairs by group text. Exhibitors without a group
		 * sort after all others and tie with each other.
		 */
		@Override
		public int compareTo(SortableListData o) {
			if (!boothSort) {
				return super.compareTo(o);
			}
			Exhibitor other = (Exhibitor) o;
			boolean emptyGroup = group.equals(EMPTY_GROUP);
			boolean otherEmptyGroup = other.group.equals(EMPTY_GROUP);
			if (!emptyGroup && !otherEmptyGroup) {
				if ((group + groupNumber).equalsIgnoreCase(other.group + other.groupNumber)) {
					return HumanComparer.compareStringTo(number, other.number);
				}
				return HumanComparer.compareStringTo(group, other.group);
			}
			// Exhibitors without a booth group go last
			if (emptyGroup && otherEmptyGroup) {
				return 0;
			}
			if (emptyGroup) {
				return 1;
			}
			return -1;
		}
	}
	
	/**
	 * Runs setup in three steps: arguments and title on the UI thread, database and theme work in
	 * the background, then list view styling and the first load. The order matters: updateTitleBar
	 * sets showingCatsList and onPreExecute sets tableMetrics before doInBackground reads them.
	 */
	private class InitializeFragmentTask extends AsyncTask<Void, Void, Void>{
		private boolean first = false;
		/**
		 * Set in the background when booth sorting should be offered, and applied to the views in
		 * onPostExecute.
		 */
		private boolean initBoothSortUI = false;
		public InitializeFragmentTask(boolean first) {
			this.first = first;
		}
		
		@Override
		public void onPreExecute() {
			// The metrics must be read here because initResources, in the background step, uses
			// tableMetrics.
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			Bundle extras = getArguments();
			if (extras != null) {
				if (extras.containsKey("locationId"))
					locationFilter = extras.getLong("locationId");
				if (extras.containsKey("filterFavorites"))
					filterFavorites = extras.getBoolean("filterFavorites");
				if (extras.containsKey("filterVisited"))
					filterVisited = extras.getBoolean("filterVisited");
				if (extras.containsKey("filterUnvisited"))
					filterUnvisited = extras.getBoolean("filterUnvisited");
			}
			// Also computes showingCatsList, which the background step needs.
			updateTitleBar(first);
			initSearchUI(listMetrics);
			searchHelp.setVisibility(View.VISIBLE);
			searchHelp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					helpManager.forceTrigger("ch_tmpl_search_local");
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			language = SyncEngine.getLanguage(activity);
			initResources();
			// Each initialization starts in alphabetical mode; the flag is static, so this also
			// affects other instances of this fragment.
			boothSort = false;
			exhibitorAttriBooths = new HashMap<Long, String>();
			// Booth attributes are matched by the localized "Booth" attribute name.
			QueryResults exhibitorAttributes = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitorid, value FROM exhibitorAttributes WHERE name = ?", new String[]{SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT)});
			// Multiple attribute rows for one exhibitor are joined. Example: rows (7, "A1") and
			// (7, "A2") leave "A1, A2" for exhibitor 7.
			while (exhibitorAttributes.moveToNext()) {
				Long exhID = exhibitorAttributes.getLong(0);
				String attriValue = exhibitorAttributes.getString(1);
				if (exhibitorAttriBooths.containsKey(exhID)) {
					String previous = exhibitorAttriBooths.get(exhID);
					exhibitorAttriBooths.put(exhID, previous + ", " + attriValue);
				} else {
					exhibitorAttriBooths.put(exhID, attriValue);
				}
			}
			// True when at least one booth links to an existing exhibitor.
			boolean hasBoothNumbers = FMDatabase.queryHasResults(activity, "SELECT be.rowid FROM boothExhibitors be INNER JOIN exhibitors e ON e.rowid = be.exhibitorId INNER JOIN booths b ON b.rowid = be.boothId LIMIT 1", null);
			// Booth sorting is offered only with the feature flag on, booth data present and no
			// sub-category list.
			if (SyncEngine.isFeatureEnabled(activity, "exhibitorsSortByBooth", false) && !showingCatsList && hasBoothNumbers) {
				initBoothSortUI = true;
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Applies the table padding as top and bottom margins, plus the table background and
			// the row separator color and thickness when the theme defines them.
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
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
			if (rowMetrics != null && rowMetrics.has("separator")) {
				JSONObject separator = rowMetrics.optJSONObject("separator");
				Drawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}
			// The fragment handles row clicks itself.
			lv.setOnItemClickListener(ExhibitorsListFragment.this);
			lv.setTextFilterEnabled(true);
			// Shows the Alpha/Booth toggle; each button sets the static boothSort flag, recolors
			// both buttons and reloads from the top.
			if (initBoothSortUI) {
				parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
				alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
				numericText = (TextView) parentView.findViewById(R.id.numericTxt);
				alphaTxt.setText(SyncEngine.localizeString(activity, "Alpha", "Alpha", CAPTION_CONTEXT));
				numericText.setText(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT));
				
				alphaTxt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						boothSort = false;
						updateBoothSortButtons();
						setupExhibitorsList(0);
					}
				});
				numericText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						boothSort = true;
						updateBoothSortButtons();
						setupExhibitorsList(0);
					}
				});
				//update it according to current setting.
				updateBoothSortButtons();
			}
			TextView empty = (TextView)parentView.findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "emptyExhibitors", "There are no Exhibitors", CAPTION_CONTEXT));
			// Starts the first load with any saved scrollPosition, then refreshes the action bar
			// and signals that initialization finished.
			setupExhibitorsList(scrollPosition);
			rebuildActionBarMenuItems();
			helpManager.trigger("ch_tmpl_exhibitors_list");
			initializationComplete();
		}
	}
	
	/**
	 * Builds one adapter off the UI thread. The progress and cancel controls show while it runs,
	 * and the help control returns when it finishes.
	 */
	private class LoadExhibitorsListTask extends AsyncTask<Void, Void, ListAdapter> {
		Context ctx;
		int scrollPosition;
		String constraint;
		
		public LoadExhibitorsListTask(Context ctx, int scrollPosition) {
			this.ctx = ctx;
			this.scrollPosition = scrollPosition;
		}
		
		@Override
		protected void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}

		@Override
		protected ListAdapter doInBackground(Void... args) {
			// Build the query
			QueryResults c = null;
			if (!isCancelled()) {
			    c = getExhibitorCursor();
			}
            // Returns null if the task was cancelled before or after the query; a null result
            // leaves the current adapter in place.
            return !isCancelled() && c != null ? boothSort ? setupBoothSortAdapter(c) : setupListAdapter(c) : null;
		}

		@Override
		protected void onPostExecute(ListAdapter result) {
			// Only a built adapter replaces the list's adapter, and the scroll position is
			// reapplied after it.
			if (result != null) {
			    ListView lv = (ListView)ExhibitorsListFragment.this.parentView.findViewById(android.R.id.list);
	            lv.setAdapter(result);
	            if (scrollPosition > 0) {
	                lv.setSelectionFromTop(scrollPosition, 0);
	            }
			}
			searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Assembles the SELECT with QueryBuilder and collects the bind values in paramList.
		 * Parameters are appended in the same order as their placeholders: bookmark ids, visit
		 * ids, category or location values, then search terms and handout times. Reordering these
		 * blocks would bind values to the wrong placeholders.
		 */
		private QueryResults getExhibitorCursor() {
			String constraint = etSearchText.getText().toString();
            // Empty search text becomes null, which skips the search clause and selects the
            // no-search ordering.
            if (constraint != null && constraint.length() == 0) {
				constraint = null;
			}
            BooleanSearch searchParser = new BooleanSearch();
            searchParser.setSearchString(constraint);
            String select = "SELECT DISTINCT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.serverId as serverId, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, count(schedules.rowid) AS scheduleCount,  ";
            // Booth mode selects booths.number, giving one row per booth; alphabetical mode
            // selects the exhibitor's boothNumbers and its sort text as alphasort.
            if (boothSort) {
				select += "booths.number ";
			} else {
				select += "exhibitors.boothNumbers, exhibitors.sort_text as alphasort ";
			}
            QueryBuilder query = new QueryBuilder(select);
            List<String> paramList = new ArrayList<String>();
            // Without a category or location, booth mode lists booths, exhibitors and links in
            // FROM and joins them with WHERE conditions added further down; every other case
            // starts from exhibitors.
            if (categoryFilter <= 0 && locationFilter <= 0 && boothSort) {
            	query.addFrom("booths, exhibitors, boothExhibitors ");
            } else {
            	query.addFrom("exhibitors ");
            }
            // Booth tables are joined when booth numbers are needed within a category, or for any
            // location filter, since places are reached through booths.
            if ((categoryFilter > 0 && boothSort) || locationFilter > 0)  {
            	query.addJoin("INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorid ");
            	query.addJoin("INNER JOIN booths on boothExhibitors.boothid = booths.rowid ");
            }
            if (categoryFilter > 0) {
                query.addJoin("INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid ");
                query.addJoin("INNER JOIN categories ON categories.rowid = exhibitorCategories.categoryId ");
            } else if (locationFilter > 0) {
            	query.addJoin("INNER JOIN places ON booths.placeId = places.rowid ");
            }
            // Left joins keep exhibitors with no handouts, videos or schedules, whose counts are
            // then zero. The counts are only tested for being above zero, so duplicates from the
            // joins do not change the flags.
            query.addJoin("LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId ");
		    query.addJoin("LEFT OUTER JOIN exhibitorVideos ON exhibitorVideos.exhibitorId = exhibitors.rowid ");
		    query.addJoin("LEFT OUTER JOIN schedules ON schedules.exhibitorServerId = exhibitors.serverId ");
		    ShowDatabase db = FMDatabase.getDatabase(activity);
		    
		 // Visited and Bookmarked exhibitors filters
			if (filterFavorites) {
				Cursor cursor = null;
            	try {
            		cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted <> 1 OR isDeleted IS NULL", null);
            		// One placeholder is generated per tag row, then each server id is bound in
            		// cursor order; for example, three tags give three placeholders and three
            		// bound ids.
            		query.appendAnd("exhibitors.serverId IN (" + Utils.createQueryPlaceholders(cursor.getCount()) + ")");
            		while (cursor.moveToNext()) {
            			paramList.add(cursor.getString(0));
            		}
            	} finally {
            		if (cursor != null)
            			cursor.close();
            	}
			}
			if (filterVisited || filterUnvisited) {
				Cursor cursor = null;
            	try {
            		cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
            		// Unvisited uses NOT IN and visited uses IN over the same visit list; the menu
            		// keeps at most one of them on.
            		String column = filterUnvisited ? "exhibitors.serverId NOT IN (" : "exhibitors.serverId IN (";
            		query.appendAnd(column + Utils.createQueryPlaceholders(cursor.getCount()) + ")");
            		while (cursor.moveToNext()) {
            			paramList.add(cursor.getString(0));
            		}
            	} finally {
            		if (cursor != null)
            			cursor.close();
            	}
			}
		    
		    // Keeps categories whose hierarchy range lies within the chosen category's range,
		    // binding its lower and upper bounds in that order.
		    if (categoryFilter > 0) {
	    		query.appendAnd("categories.lowerHierarchyTest >= ?");
	    		query.appendAnd("categories.upperHierarchyTest <= ?");
	    		QueryResults c = db.query("categories", new String[]{"lowerHierarchyTest", "upperHierarchyTest"}, "rowId = ?", new String[]{Long.toString(categoryFilter)}, null, null, null);
	    		if (c.moveToFirst()) {
	    			paramList.add(Long.toString(c.getLong(0)));
	    			paramList.add(Long.toString(c.getLong(1)));
	    		}
	    	} else if(locationFilter > 0) {
	    		query.appendAnd("places.rowid = ?");
	    		paramList.add(Long.toString(locationFilter));
	    	} else if (boothSort) {
		    	// Completes the implicit booth join from the FROM list.
		    	query.appendAnd("booths.rowId = boothExhibitors.boothId");
		    	query.appendAnd("exhibitors.rowId = boothExhibitors.exhibitorId");
		    }
		    
		    String[] queryParams = searchParser.getQueryParams();
		    // The search clause is added only for non-empty text that the parser turned into
		    // terms. Each getQuery call emits its own placeholders, so the same term values are
		    // appended once per searched column: name, boothNumbers, description and, when
		    // enabled, handout names.
		    if (constraint != null && constraint.length() > 0 && queryParams.length > 0) {
		    	StringBuilder constraintConditions = new StringBuilder();
		    	constraintConditions.append("(" + searchParser.getQuery("UPPER(exhibitors.name)") + ") ");
		    	QueryBuilder.addParams(paramList, queryParams);
	    		constraintConditions.append("OR (" + searchParser.getQuery("UPPER(exhibitors.boothNumbers)") + ") ");
	    		QueryBuilder.addParams(paramList, queryParams);
	    		constraintConditions.append("OR (" + searchParser.getQuery("UPPER(exhibitors.description)") + ") ");
	    		QueryBuilder.addParams(paramList, queryParams);
	    		if (SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true)) {
	    			constraintConditions.append(" OR (");
	    	    	constraintConditions.append("(" + searchParser.getQuery("UPPER(exhibitorHandouts.name)") + ") ");
	    	    	QueryBuilder.addParams(paramList, queryParams);
	    			// Handouts match only while visible: holdUntil unset or past, and removeAfter
	    			// unset or future, both compared with the current time in whole seconds. For
	    			// example, 12,345 ms binds 12 twice.
	    			constraintConditions.append("AND (exhibitorHandouts.holdUntil IS NULL OR exhibitorHandouts.holdUntil < ?) ");
	    			constraintConditions.append("AND  (exhibitorHandouts.removeAfter IS NULL OR exhibitorHandouts.removeAfter > ?) ");
	    			constraintConditions.append(")");
	    			long now = new Date().getTime() / 1000;
	    			paramList.add(Long.toString(now));
					paramList.add(Long.toString(now));
	    		}
	    		query.appendAnd("(" + constraintConditions.toString() + ")");
			}
		    
		    // Grouping collapses the outer-join duplicates to one row per exhibitor, or per
		    // exhibitor and booth number in booth mode, so an exhibitor with two booths appears
		    // twice there.
		    query.addGroup("exhibitors.rowid, exhibitors.name, exhibitors.rowColor");
		    if (boothSort) {
				query.addGroup("booths.number");
				
				query.addOrder("booths.number");
			} else {
				query.addGroup("exhibitors.boothNumbers");
				// Add order
				String order = null;
				// Collections.sort is stable, so this SQL order still decides ties after the Java
				// sort. Without a location filter, or with search text, rows are ordered by alpha
				// and sort text. A location filter without search text orders by sort text,
				// falling back to the name only when no visit or bookmark filter is on.
				if (locationFilter <= 0 || constraint != null) {
					order = "upper(exhibitors.alpha || exhibitors.sort_text)";
				} else {
					if (filterVisited || filterUnvisited || filterFavorites) {
						order = "upper(exhibitors.sort_text)";
					} else {
						order = "coalesce(upper(exhibitors.sort_text),upper(exhibitors.name))";
					}
				}
				if (order != null) {
					query.addOrder(order);
				}
			}
			String[] params = paramList.toArray(new String[paramList.size()]);
			QueryResults cursor = db.rawQuery(query.toString(), params);
			return cursor;
		}
		
		/**
		 * Booth-mode counterpart of setupListAdapter: each row gets a booth group from
		 * calculateExhibitorGroup and the rows are sorted by group. Each time
		 * isListItemInNewSection reports a change of group display name, the rows so far become a
		 * section titled with the previous group. Exhibitors without a usable booth number have a
		 * blank display name and sort into the last section.
		 */
		private SeparatedListAdapter setupBoothSortAdapter(QueryResults c) {
			List<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
			int rowidIndex = c.getColumnIndex("_id");
            int nameIndex = c.getColumnIndex("name");
            int alphaIndex = c.getColumnIndex("alpha");
            int rowColorIndex = c.getColumnIndex(ITEM_ROWCOLOR);
            int boothIndex = c.getColumnIndex("number");
            int serverIdIndex = c.getColumnIndex("serverId");
            int videoCountIndex = c.getColumnIndex("videoCount");
            int handoutCountIndex = c.getColumnIndex("handoutCount");
            int eventCountIndex = c.getColumnIndex("scheduleCount");
            ArrayList<String> bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
            ArrayList<String> notes = UserDatabase.getExhibitorsWithNotes(activity, false);
            ArrayList<String> evernotes = UserDatabase.getExhibitorsWithNotes(activity, true);
            String constraint = getFilterText();
            ArrayList<String> featuredExhibitors = null;
            if (categoryFilter > 0 && (constraint == null || constraint.length() == 0)) {
            	featuredExhibitors = getFeaturedExhibitorsByCategory(activity, categoryFilter);
            }
            ArrayList<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();
            while(c.moveToNext()) {
            	Exhibitor exhObject = new Exhibitor(activity);
            	exhObject.rowId = c.getLong(rowidIndex);
            	exhObject.serverId = c.getString(serverIdIndex);
            	exhObject.name = c.getString(nameIndex);
            	exhObject.alpha = c.getString(alphaIndex);
            	exhObject.rowColor = c.getString(rowColorIndex);
            	exhObject.number = c.getString(boothIndex);
            	calculateExhibitorGroup(exhObject);
            	exhObject.bookmarked = bookmarked.contains(c.getString(serverIdIndex));
        		exhObject.hasVideos = c.getInt(videoCountIndex) > 0;
        		exhObject.hasHandouts = c.getInt(handoutCountIndex) > 0;
        		exhObject.hasNotes = notes.contains(c.getString(serverIdIndex));
        		exhObject.hasEvernote = evernotes.contains(c.getString(serverIdIndex));
        		exhObject.hasEvents = c.getInt(eventCountIndex) > 0;
            	exhibitorsList.add(exhObject);
            	if (featuredExhibitors != null && featuredExhibitors.contains(exhObject.serverId))
            		featuredExhibitorsList.add(exhObject);
            }
            Collections.sort(exhibitorsList);
            if (!featuredExhibitorsList.isEmpty())
            	Collections.sort(featuredExhibitorsList);
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			
			resetPreviousSection();
			shouldNormalize = false;
			// Sub-categories are shown only when the category has children with exhibitors.
			if (showingCatsList) {
				adapter = setupCategories(adapter);
			}
			if (!exhibitorsList.isEmpty()) {
				exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
				if (!featuredExhibitorsList.isEmpty()) { // add featured items section
					for (Exhibitor e : featuredExhibitorsList) {
						tempList.add(createItem(e.serverId, Long.toString(e.rowId), e.name, e.number, e.rowColor, "exhibitor", null, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
					}
					adapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, tempList));
					tempList = new LinkedList<Map<String, String>>();
				}
				for (Exhibitor e : exhibitorsList) {
					currentSection = e.groupDisplayName;
					if (isListItemInNewSection()) {
						adapter.addSection(previousSection, new ExhibitorListAdapter(activity, tempList));
						tempList = new LinkedList<Map<String, String>>();
					}
					previousSection = currentSection;
					// The caption of each booth row shows that row's single booth number.
					tempList.add(createItem(e.serverId, Long.toString(e.rowId), e.name, e.number, e.rowColor, "exhibitor", null, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes, e.hasEvents, e.hasEvernote));
				}
				adapter.addSection(previousSection, new ExhibitorListAdapter(activity, tempList));
			}
			return adapter;
		}
		
		/**
		 * Finds the last run of digits in the booth number, rounds it down to a hundred and keeps
		 * any text before it as a prefix. Example: "MM1845" scans back over 5, 4, 8 and 1, stops
		 * at M, takes 1845, rounds it to 1800, and gives group "MM1800" and display "MM1800 -
		 * MM1899". Characters after the digits are dropped, so "12B" gives group "0" and display
		 * "0 - 99".
		 */
		private void calculateExhibitorGroup(Exhibitor e) {
			String boothNumber = e.number;
			// No booth number, or no digits at all, puts the exhibitor in the empty group with a
			// blank display name.
			if (boothNumber == null || boothNumber.length() == 0) {
				e.group = EMPTY_GROUP;
				e.groupDisplayName = "";
				return;
			}
			long groupNumber;
			int finalDigitsStart = -1;
			int finalDigitsEnd = -1;
			// Scans from the end: non-digits are skipped until a digit is seen, and the first
			// non-digit after that ends the run.
			for (int i = boothNumber.length() - 1; i >= 0; i--) {
				char ch = boothNumber.charAt(i);
				if (Character.isDigit(ch)) {
					if (finalDigitsEnd == -1)
						finalDigitsEnd = i;
					finalDigitsStart = i;
				} else {
					if (finalDigitsEnd != -1) {
						break;
					}
				}
			}
			if (finalDigitsStart == -1 && finalDigitsEnd == -1) { // no numeric portion
				e.group = EMPTY_GROUP;
				e.groupDisplayName = "";
				return;
			}
			
			if (finalDigitsStart == finalDigitsEnd) {
				char ch = boothNumber.charAt(finalDigitsStart);
				groupNumber = Math.round(Math.floor(ch / 100) * 100);
			} else {
				// from the digits we extracted, round down to lowest hundred
				int tempNum = Integer.parseInt(boothNumber.substring(finalDigitsStart, finalDigitsEnd + 1));
				// Integer division already drops the last two digits: 1845 / 100 = 18, and 18 *
				// 100 = 1800.
				double flooredTempNum = Math.floor(tempNum / 100) * 100;
				groupNumber = Math.round(flooredTempNum);
			}
			e.groupNumber = groupNumber;
			
			// Is there a non-digit value preceding the numeric one? Keep it for display
			String groupText = null;
			// Text before the digit run becomes the prefix, so "Hall B 210" keeps "Hall B " and
			// gives group "Hall B 200" and display "Hall B 200 - Hall B 299".
			if (finalDigitsStart > 0) { // add the indices before the first digit to the group name
				groupText = boothNumber.substring(0, finalDigitsStart);
			}
			
			// Create group names (e.g. MM1800, MM1900, MM2400, etc)
			StringBuilder group = new StringBuilder("");
			if (groupText != null) {
				group.append(groupText);
			}
			group.append(Long.toString(groupNumber));
			
			String groupDisplayText = group.toString();
			groupDisplayText += " - ";
			
			if (groupText != null) {
				groupDisplayText += groupText;
			}
			// Adds 99 to the number before appending, so 1800 becomes 1899.
			groupDisplayText += groupNumber + 99;
			// Trim removes only outer spaces; the group string doubles as the compare key in
			// compareTo.
			e.group = group.toString().trim();
			e.groupDisplayName = groupDisplayText.trim();
		}
	}
	
	/**
	 * Highlights the active sort with a black background and white text, and gives the other
	 * button the reverse. The drawables are loaded once and reused.
	 */
	private void updateBoothSortButtons() {
		TextView alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
		TextView numericText = (TextView) parentView.findViewById(R.id.numericTxt);
		
		if (black == null)
			black = getResources().getDrawable(R.drawable.black);
		if (white == null)
			white = getResources().getDrawable(R.drawable.white);
		if (boothSort) {
			numericText.setBackgroundDrawable(black);
			alphaTxt.setBackgroundDrawable(white);
			numericText.setTextColor(Color.WHITE);
			alphaTxt.setTextColor(Color.BLACK);
		} else {
			numericText.setBackgroundDrawable(white);
			alphaTxt.setBackgroundDrawable(black);
			numericText.setTextColor(Color.BLACK);
			alphaTxt.setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
        Map<String, String> item = (Map<String, String>)l.getAdapter().getItem(position);
        Fragment f;
        Bundle args = new Bundle();
        if (item.get("type").equals("exhibitor")) {
            f = new ExhibitorDetailFragment();
            args.putLong("id", Long.valueOf(item.get("rowid")));
        } else {
            f = new ExhibitorsListFragment();
            args.putLong("categoryId", Long.valueOf(item.get("rowid")));
        }
        f.setArguments(args);
        if (activity != null && activity instanceof FragmentLauncher) {
	        ((PanesActivity) activity).addFragment(this, f);
        }
        l.clearFocus();
	}
	
	/**
	 * Called from the load task's background thread, so hiding the booth toggle is posted to the
	 * UI thread. Lists visible child categories that have exhibitors, ordered by sort text then
	 * name, as "category" items carrying their exhibitor count. A Sub-Categories section is added
	 * only when there is at least one.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter adapter) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.GONE);
			}
		});
		QueryResults cat = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentId = ? AND exhibitorCount > 0 AND hide = 0 ORDER BY sortText, upper(name)", new String[]{Long.toString(categoryFilter)});
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		
		String sectionTitle = SyncEngine.localizeString(activity, "Sub-Categories", "Sub-Categories", CAPTION_CONTEXT);
		while (cat.moveToNext()) {
			tempList.add(createItem("", cat.getString(0), cat.getString(1), null, null, "category", cat.getString(2), false, false, false, false, false, false));
		}
		numberOfCategoriesDisplayed = cat.getCount();
		if (numberOfCategoriesDisplayed > 0) {
			adapter.addSection(sectionTitle, new ExhibitorCategoriesAdapter(activity, tempList));
		}
		return adapter;
	}
	
	/**
	 * Draws the exhibitor rows of one section from its item maps and lets the star button toggle a
	 * bookmark directly.
	 */
	public class ExhibitorListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		LinearLayout.LayoutParams params;
		String eventAdornmentIcon = "";
		ContentDescriptionManager cdm;
		private ContentDescriptionManager bookmarkButtonCdm;
		String boothsLabel, boothLabel;

		public ExhibitorListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items; 
			// Booth labels are localized once per adapter; getView picks the plural when the booth
			// text holds a comma.
			eventAdornmentIcon = SyncEngine.getThemeResourceUrl(activity, "calendar_adornment_icon");
			// Localize booth string
			boothsLabel = SyncEngine.localizeString(ctx, "Booths", "Booths", CAPTION_CONTEXT);
			boothLabel = SyncEngine.localizeString(ctx, "Booth", "Booth", CAPTION_CONTEXT);
		}
		
		/**
		 * Method to setup the bookmark buttons, including the accessibility/content description.
		 * @param ctx_
		 * @param exhibitorId_
		 * @param button_
		 * @return Value indicating whether the button is currently active (true) or not (false).
		 */
		public boolean setupButtons(Context ctx_, long exhibitorId_, ImageView button_) {
			// Reads the bookmark state back from the user database after a toggle, so the icon and
			// its spoken description follow the stored state.
			if (bookmarkButtonCdm == null) {
				bookmarkButtonCdm = new ContentDescriptionManager(ctx_, button_);
			} else {
				bookmarkButtonCdm.clear();
			}
			if (UserDatabase.isExhibitorBookmarked(ctx_, exhibitorId_)) {
				imageLoader.displayImage(bookmarkIconActivePath, button_, imageDisplayOptions);
				bookmarkButtonCdm.addBookmarked();
				bookmarkButtonCdm.complete();
				button_.invalidate();
				return true;
			} else {
				imageLoader.displayImage(bookmarkIconPath, button_, imageDisplayOptions);
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				button_.invalidate();
				return false;
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Item ids are simply positions.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
            ListViewHolder holder;
			if (v == null) {
                v = ListUtils.getListLayout(ctx);

                holder = new ListViewHolder();
                holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView)v.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView)v.findViewById(com.facebook.android.R.id.button);
                holder.adornmentPdf = (ImageView)v.findViewById(R.id.adornmentPdf);
                holder.adornmentVideo = (ImageView)v.findViewById(R.id.adornmentVideo);
                holder.adornmentNotes = (ImageView)v.findViewById(R.id.adornmentNotes);
                holder.adornmentEvent = (ImageView)v.findViewById(R.id.adornmentEvent);
                holder.arrow = (ImageView)v.findViewById(R.id.arrow);

                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)holder.listImage.getLayoutParams();
    			buttonParams.width = buttonSize;
    			buttonParams.height = buttonSize;
    			holder.listImage.setLayoutParams(buttonParams);
    			buttonParams = (LinearLayout.LayoutParams)holder.adornmentVideo.getLayoutParams();
    			buttonParams.width = adornmentSize;
    			buttonParams.height = adornmentSize;
    			holder.adornmentVideo.setLayoutParams(buttonParams);
    			buttonParams = (LinearLayout.LayoutParams)holder.adornmentPdf.getLayoutParams();
    			buttonParams.width = adornmentSize;
    			buttonParams.height = adornmentSize;
    			holder.adornmentPdf.setLayoutParams(buttonParams);
    			buttonParams = (LinearLayout.LayoutParams)holder.adornmentNotes.getLayoutParams();
    			buttonParams.width = adornmentSize;
    			buttonParams.height = adornmentSize;
    			holder.adornmentNotes.setLayoutParams(buttonParams);
    			buttonParams = (LinearLayout.LayoutParams)holder.adornmentEvent.getLayoutParams();
    			buttonParams.width = adornmentSize;
    			buttonParams.height = adornmentSize;
    			holder.adornmentEvent.setLayoutParams(buttonParams);
    			imageLoader.displayImage(eventAdornmentIcon, holder.adornmentEvent, imageDisplayOptions);
    			buttonParams = (LinearLayout.LayoutParams)holder.arrow.getLayoutParams();
    			buttonParams.width = disclosureSize;
    			buttonParams.height = disclosureSize;
    			holder.arrow.setLayoutParams(buttonParams);
    			imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

                v.setTag(holder);
	        } else {
                holder = (ListViewHolder)v.getTag();
            }
			
			// A new description manager per call collects the spoken text for this row.
			cdm = new ContentDescriptionManager(ctx, v);
            final Map<String, String> map = items.get(position);
            final ImageView button = holder.listImage;
            final View buttonParent = (View)button.getParent();
            final int pos = position;
            // Posted so the hit rectangle is read after layout; it is widened by 7 pixels on each
            // side and handed to the parent as a touch delegate.
            if (buttonParent != null) {
            	// Widen the button's touch area beyond the image bounds
                buttonParent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = new Rect();
                        button.getHitRect(r);
                        r.right += 7;
                        r.left -= 7;
                        // Apply a delegate to the *parent* to mirror this behaviour, as we should never have the parent and
                        // its child receiving touch events at the same time!
                        buttonParent.setTouchDelegate(new TouchDelegate(r, button));
                    }
                });
            }
            
            // set the background color
            String rowColor = map.get(ITEM_ROWCOLOR);
            // A row color is a decimal integer string, and "-1" or empty means none. The alpha
            // byte is forced to opaque, so "3368601" (0x336699) becomes 0xFF336699. Without a row
            // color, the theme's row background is used.
            if (rowColor != null && rowColor.length() > 0 && !rowColor.equals("-1")) {
                int color = Integer.parseInt(rowColor);
                v.setBackgroundColor(0xFF000000 | color);
            } else if (rowMetrics != null) {
                v.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
            }
            
            final long exhibitorId = Long.valueOf(map.get(ITEM_ROWID));
            button.setVisibility(View.VISIBLE);
            // Show the appropriate bookmark button based on the bookmark status
            if (bookmarked.contains(map.get(ITEM_SERVERID))) {
            	imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
            	cdm.addBookmarked();
            } else {
            	imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
            	cdm.addNotBookmarked();
            }
            // Click listener to bookmark button
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The toggle needs the server id, so it is looked up by row id, and
                	// setupButtons then redraws the star from the stored state. The item map is
                	// updated to match, the change is spoken, and the activity is notified.
                	QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[]{Long.toString(exhibitorId)});
                	c.moveToFirst();
                    UserDatabase.toggleExhibitorBookmark(ctx, c.getString(0));
                    boolean isBookmarked = setupButtons(ctx, exhibitorId, button);
                    Map<String, String> ctxItem = items.get(pos);
                    if (isBookmarked) {
    		    		TimedFragment.speakText("Exhibitor Bookmarked");
    		    		ctxItem.put(ITEM_BOOKMARKED, "true");
    		    	} else {
    		    		TimedFragment.speakText("Exhibitor Unbookmarked");
    		    		ctxItem.remove(ITEM_BOOKMARKED);
    		    	}
                    items.set(pos, ctxItem);
                    FMPanesActivity.onExhibitorUpdatedUpdated(activity);
                }
            });
            
            // Extract data fields and populate views
            boolean hasVideos = map.containsKey(ITEM_VIDEOS);
            boolean hasHandouts = map.containsKey(ITEM_HANDOUTS);
            boolean hasNotes = map.containsKey(ITEM_NOTES);
            boolean hasEvernote = map.containsKey(ITEM_EVERNOTE_LINKED);
            boolean hasEvents = map.containsKey(ITEM_EVENTS);
            
            // Title layout params are captured from the first row drawn and reapplied to each row.
            if (params == null) {
            	params = (LinearLayout.LayoutParams)holder.listTitle.getLayoutParams();
            }
            // With booths, the caption shows the label and the list: "10, A1" gives "Booths: 10,
            // A1" and "10" gives "Booth: 10". Without booths the caption is hidden.
            if (map.get(ITEM_BOOTHS) != null) {
            	holder.listTitle.setLayoutParams(params);
            	String booths = map.get(ITEM_BOOTHS);
            	String str = booths.contains(",") ? boothsLabel: boothLabel;
            	holder.listCaption.setText(str + ": " + booths);
            	cdm.add(holder.listCaption.getText().toString());
            	holder.listCaption.setVisibility(View.VISIBLE);
            } else if (hasHandouts || (hasVideos| hasNotes)) {
            	holder.listTitle.setLayoutParams(params);
            	holder.listCaption.setVisibility(View.GONE);
            } else { //no booths nor adornments
            	holder.listTitle.setLayoutParams(params);
            	holder.listCaption.setVisibility(View.GONE);
            }
            
            // Caps the title at the theme's line count and ends longer titles with an ellipsis.
            ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines);
            holder.listTitle.setText(map.get(ITEM_TITLE));
            holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            cdm.add(map.get(ITEM_TITLE));
            if (hasVideos) {
            	holder.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
            	holder.adornmentVideo.setVisibility(View.VISIBLE);
            	cdm.addVideoAdornment();
            } else {
            	holder.adornmentVideo.setVisibility(View.GONE);
            }
            if (hasHandouts) {
            	holder.adornmentPdf.setBackgroundResource(R.drawable.icon_document);
            	holder.adornmentPdf.setVisibility(View.VISIBLE);
            	cdm.addHandoutAdornment();
            } else {
            	holder.adornmentPdf.setVisibility(View.GONE);
            }
            // The notes adornment shows for app notes first, and for an Evernote link only when
            // Evernote is in use.
            if (hasNotes) {
            	holder.adornmentNotes.setBackgroundResource(R.drawable.icon_notes);
            	holder.adornmentNotes.setVisibility(View.VISIBLE);
            	cdm.addHandoutAdornment();
            } else if (hasEvernote && Utils.useEvernote(activity)) {
            	holder.adornmentNotes.setBackgroundResource(R.drawable.evernote_adornment_icon);
            	holder.adornmentNotes.setVisibility(View.VISIBLE);
            	cdm.addHandoutAdornment();
            } else {
            	holder.adornmentNotes.setVisibility(View.GONE);
            }
            if (hasEvents) {
            	holder.adornmentEvent.setVisibility(View.VISIBLE);
            	cdm.addEventAdornment();
            } else {
            	holder.adornmentEvent.setVisibility(View.GONE);
            }
            
            return v;
		}
		
	}
	
	/**
	 * Draws sub-category rows as "name (count)", e.g. "Food (12)", loading the category disclosure
	 * icon once per inflated row. Item ids are category row ids.
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		public ExhibitorCategoriesAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return Long.valueOf(items.get(i).get(ITEM_ROWID));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
            ListViewHolder holder;
			if (v == null) {
                v = ListUtils.getMenuLayout(ctx);
                holder = new ListViewHolder();
                holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
                holder.arrow = (ImageView)v.findViewById(R.id.arrow);
                imageLoader.displayImage(categoryDisclosureIconPath, holder.arrow, imageDisplayOptions);
                v.setTag(holder);
	        } else {
                holder = (ListViewHolder)v.getTag();
            }

            Map<String, String> item = items.get(position);
            ListUtils.setMaxLinesParams(v, holder.listTitle, listItemMaxTitleLines);
            holder.listTitle.setText(item.get(ITEM_TITLE) + " (" + item.get(ITEM_COUNT) + ")");
            holder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
            ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            return v;
		}
	}
	
	/**
	 * The menu positions must match the switch in getExhibitorsOverflowMenu: bookmarks, visited,
	 * and unvisited only when its feature flag is on.
	 */
	private String[] getOverflowMenuItems() {
		String bookmarkFilterString = SyncEngine.localizeString(activity, "Filter by Bookmarks",
				"Filter by Bookmarks", CAPTION_CONTEXT);
		String visitedFilterString = SyncEngine.localizeString(activity, "Filter by Visited",
				"Filter by Visited", CAPTION_CONTEXT);
		String unvisitedFilterString = SyncEngine.localizeString(activity, "Filter by Unvisited",
				"Filter by Unvisited", CAPTION_CONTEXT);
		if (SyncEngine.isFeatureEnabled(activity, "exhibitorUnvisitedFilterEnabled", true)) {
			String[] entries = new String[]{bookmarkFilterString, visitedFilterString, unvisitedFilterString};
			return entries;
		} else {
			String[] entries = new String[]{bookmarkFilterString, visitedFilterString};
			return entries;
		}
	}
	/**
	 * Reused across menu rebuilds so the same icon view is passed to the base menu.
	 */
	private ImageView overflowMenuIcon;
	
	private ImageView getExhibitorsOverflowMenu() {
		if (overflowMenuIcon == null) {
			overflowMenuIcon = new ImageView(activity);
		}
		
		ImageView v = super.getBaseOverflowMenu(overflowMenuIcon, getOverflowMenuItems(), new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the chosen filter. Turning visited on clears unvisited and the reverse,
				// so at most one of them is on, while bookmarks combine with either. Example: with
				// unvisited on, choosing visited leaves visited on and unvisited off.
				switch (position) {
				case 0:
					filterFavorites = !filterFavorites;
					break;
				case 1:
					filterVisited = !filterVisited;
					filterUnvisited = filterVisited ? false : filterUnvisited;
					break;
				case 2:
					filterUnvisited = !filterUnvisited;
					filterVisited = filterUnvisited ? false : filterVisited;
					break;
				}
				// Logs the first matching combination; nothing is logged when every filter is off.
				if (filterFavorites && filterVisited) {
					UserDatabase.logAction(activity, "Visited and Bookmarked Exhibitors", "Exhibitor Filter");
				} else if (filterFavorites && filterUnvisited) {
					UserDatabase.logAction(activity, "Unvisited and Bookmarked Exhibitors", "Exhibitor Filter");
				} else if (filterFavorites) {
					UserDatabase.logAction(activity, "Bookmarked Exhibitors", "Exhibitor Filter");
				} else if (filterVisited) {
					UserDatabase.logAction(activity, "Visited Exhibitors", "Exhibitor Filter");
				} else if (filterUnvisited) {
					UserDatabase.logAction(activity, "Unvisited Exhibitors", "Exhibitor Filter");
				}
				// Clears the search, retitles the action bar and reloads from the top.
				resetSearchText();
				updateTitleBar(true);
				setupExhibitorsList(0);
			}
			
		});

		return v;
	}
	
	/**
     * Adds the filter overflow menu to the action bar menu items.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> mActionBarMenuItems) {
		mActionBarMenuItems.add(getExhibitorsOverflowMenu());
    }
    
    @Override
    public void onPause() {
    	// Saves the top visible row so the next initialization restores it.
    	super.onPause();
    	ListView lv = (ListView)parentView.findViewById(android.R.id.list);
    	scrollPosition = lv.getFirstVisiblePosition();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registration in onActivityCreated.
    	LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

	/**
	 * Returns the server ids of the category's featured exhibitors in query order, or an empty
	 * list when it has none.
	 */
	public ArrayList<String> getFeaturedExhibitorsByCategory(
			Context ctx, long categoryId) {
		ArrayList<String> featured = new ArrayList<String>();
		QueryResults exhibitors = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorServerId FROM categoryFeaturedExhibitors WHERE categoryId = ?", new String[]{Long.toString(categoryId)});
		while (exhibitors.moveToNext()) {
			featured.add(exhibitors.getString(0));
		}
		return featured;
	}
	
	@Override
	public void onResume() {
		// When the list was marked invalid, reinitializes with first=false so the action bar title
		// is kept, and tries to restore the top visible row.
		super.onResume();
		if(listInvalidated) {
			int index = getListView().getFirstVisiblePosition();
			init(false);
			listInvalidated = false;
			if (index > 0) {
				getListView().setSelectionFromTop(index, 0);
			}
		}
	}

}
