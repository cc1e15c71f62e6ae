/*
 * Shows abstracts as an alphabetically sectioned, searchable list, narrowed by optional type,
 * category and subcategory arguments and by a favorites toggle, and opens a detail screen on tap.
 * onActivityCreated registers an "abstractUpdated" receiver and calls init, which reads the
 * arguments, sets titles and list styling and runs the first search. filterList starts
 * SearchAbstractsTask, whose background step builds and runs the SQL in getAbstractsCursor and
 * groups rows in setupListAdapter, and whose UI-thread step installs the adapter. scrollPosition
 * is shared: onPause and updateUI save it, while the task and updateUI restore it.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AbstractsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "AbstractsListFragment";
	private static final String CAPTION_CONTEXT = "Abstracts";
	
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_SERVERID = "serverId";
	public static final String ITEM_ROWID = "rowid";
	
	String bookmarkIconPath, bookmarkIconActivePath;
	ImageView favoriteFilter;
	JSONObject listMetrics, tableMetrics, rowMetrics;
	boolean filterFavorites = false;
	boolean filterVisited = false;
	SearchAbstractsTask st;
	String type = null;
	String category = null;
	String subcategory = null;
	
	boolean initialized = false;
	
	int bookmarkIconDrawable = R.drawable.android_star_unfilled_white;
	int bookmarkIconActiveDrawable = R.drawable.android_star_filled_white;
	
	private BroadcastReceiver mMessageReceiver;
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	
	public AbstractsListFragment() {	
		fragmentTag = TAG;
		// An "abstractUpdated" local broadcast only redraws the visible rows through updateUI; it
		// does not re-run the query.
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("abstractUpdated")) {
					updateUI();
				}
			}
		};
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Remembered so the next adapter install or updateUI can scroll back to the same first
		// row.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	/**
	 * Chooses the abstracts screen for a request: a "type" parameter leads to that type's
	 * categories, or to a list filtered by that type when it has none; otherwise the launcher
	 * appears when papers have both types and categories, a types or categories screen when only
	 * one exists, and the plain list when neither does.
	 */
	public static TimedFragment handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment;
		
		// Does the abstracts have types?
		boolean types = false;
		
		// The count must exceed one, so a database where only a single paper has a type leaves
		// types false.
		if (FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM papers WHERE paperType IS NOT NULL AND length(paperType) > 0", null)
				.getCount() > 1)
			types = true;
		
		// Does the abstracts have categories?
		boolean cats = false;
		
		if (FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0", null)
				.getCount() > 1)
			cats = true;

		
		// Figure out what we're doing.
		if (parameters.containsKey("type")) {
			
			// Checking if this type has categories.
			boolean typeHasCats = FMDatabase.queryHasResults(ctx, 
					"SELECT rowid FROM papers WHERE category IS NOT NULL AND " +
					"length(category) > 0 AND paperType = ? LIMIT 1", 
					new String[]{ parameters.get("type") });
			
			if (typeHasCats) {
				Bundle args = new Bundle();
				args.putString("type", parameters.get("type"));					
				fragment = new AbstractCategoriesFragment();
				fragment.setArguments(args);
			}
			else {
				Bundle args = new Bundle();
				args.putString("type", parameters.get("type"));					
				fragment = new AbstractsListFragment();
				fragment.setArguments(args);
			}
		}
		else if (types && cats) {
			fragment = new AbstractsLauncherFragment();
		}
		else if (types) {
			fragment = new AbstractTypesFragment();
		}
		else if (cats) {
			fragment = new AbstractCategoriesFragment();
		}
		else {
			fragment = new AbstractsListFragment();
		}
		
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction(CAPTION_CONTEXT);
		
        // Paired with the unregister in onDestroy, so the receiver stays registered from view
        // creation until the fragment is destroyed.
        LocalBroadcastManager.getInstance(activity).
        	registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
        
        init();
	}
	
	@Override
    public void onDestroy() {
 	   super.onDestroy();
 	   
 	   LocalBroadcastManager.getInstance(activity).
 	   		unregisterReceiver(mMessageReceiver);
    }
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		favoriteFilter = new ImageView(activity);
		favoriteFilter.setClickable(true);
		favoriteFilter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Flipping the flag clears the search text and re-queries, so the favorites filter
				// replaces any current search; the star icon is then redrawn to match.
				filterFavorites = !filterFavorites;

				resetSearchText();
				filterList();
				toggleFavoritesFilter();
			}
		});
		menuItems.add(favoriteFilter);
		
		// Sets the star to the current filterFavorites state when the action bar is built.
		toggleFavoritesFilter();
	}

    private void toggleFavoritesFilter() {
		if (filterFavorites) {
			favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActiveDrawable));
		} else {
			favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconDrawable));
		}
	}
    
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		HashMap<String, String> item = (HashMap<String, String>) parent.getAdapter().getItem(position);
		Bundle args = new Bundle();
		// The adapter item stores rowid as text, so it is parsed back to a long for the detail
		// screen's "id" argument.
		args.putLong("id", Long.valueOf(item.get(ITEM_ROWID)));
		
		TimedFragment detail = new AbstractDetailFragment();
		detail.setArguments(args);
		
		addFragment(this, detail);
	}
	
	public void filterList() {
        // An AsyncTask can run only once, so a finished task is replaced. A task just created here
        // is PENDING too, so it is also cancelled and replaced; in every case a fresh task is
        // executed, and any earlier search still running is cancelled first.
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED)
        	st = new SearchAbstractsTask();
        if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
        	st.cancel(true);
        	st = new SearchAbstractsTask();
        }
        st.execute();
	}
	
	public void cancelSearch() {
		super.cancelSearch();
		
	    // Only a running or pending search is cancelled; a finished one is left alone.
	    if (st != null && (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING))
	    	st.cancel(true);
	}
	
	public void updateUI() {
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
		// Redraws the existing rows without re-querying, then scrolls back to the saved first
		// visible row.
		lv.invalidateViews();
		if (scrollPosition > 0)
			lv.setSelectionFromTop(scrollPosition, 0);
	}

	public static boolean areAbstractsUnlocked(Context ctx) {
		return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
	}
	
	public static void showUnlockDialog(Context ctx) {
		SyncEngine.handleUnlock(ctx, "abstracts", null);
	}
	
	/**
	 * Builds one SQL statement from the filters and search text; positional parameters bind in the
	 * order they are added to paramList, which follows the order the conditions are appended:
	 * favorites or visited ids, then type, category, subcategory, then search terms.
	 */
	private QueryResults getAbstractsCursor(Context ctx, String type, String category, String subcategory) {
		String constraint = getFilterText();

		BooleanSearch searchParser = new BooleanSearch();
		searchParser.setSearchString(constraint);
		
		// DISTINCT keeps a paper with several authors from appearing once per author row produced
		// by the joins below.
		QueryBuilder query = new QueryBuilder(
				"SELECT DISTINCT papers.rowid as _id, papers.name, papers.serverId, " +
				"papers.sortText, embargoDate, embargoType ");
		query.addFrom("papers");
		
		boolean searchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
		boolean searchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);
		
		// The author joins are added only when author search is enabled, matching the only branch
		// that references speakers.name.
		if (searchAuthor) {
			query.addJoin("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId");			
			query.addJoin("LEFT OUTER JOIN speakers ON speakers.rowid = paperAuthors.speakerId");
		}
		
		List<String> paramList = new ArrayList<String>();
		
		query.appendAnd("length(papers.name) > 0");
		
		// If we're filtering favorites and/or viewed.
		if (filterVisited && filterFavorites) {
			Cursor c = null;
			try {
				// Only serverIds that are both tagged and visited come back from this inner join.
				c = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT userAbstractTags.serverId FROM userAbstractTags " +
				"INNER JOIN userAbstractVisits " +
				"ON userAbstractVisits.serverId = userAbstractTags.serverId", null);
				
				// One placeholder is created per returned serverId, and the loop below adds that
				// many parameters, keeping placeholders and values in step.
				query.appendAnd("papers.serverId IN (" + 
						Utils.createQueryPlaceholders(c.getCount()) + ")");

				while (c.moveToNext())
					paramList.add(c.getString(0));
			}
			finally {
				if (c != null)
					c.close();
			}
		}
		else if (!filterVisited && filterFavorites){
			Cursor c = null;
			
			try {
				// Tags whose deleted flag is null or 0 count as favorites.
				c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT serverId FROM userAbstractTags WHERE deleted " +
					"IS NULL or deleted = 0", null);
				
				query.appendAnd("papers.serverId IN (" + 
						Utils.createQueryPlaceholders(c.getCount()) + ")");
				
				while (c.moveToNext())
					paramList.add(c.getString(0));
			}
			finally {
				if (c != null)
					c.close();
			}
		}
		else if (filterVisited) {
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT serverId FROM userAbstractVisits", null);
				
				query.appendAnd("papers.serverId IN (" + 
						Utils.createQueryPlaceholders(c.getCount()) + ")");

				while (c.moveToNext())
					paramList.add(c.getString(0));
			}
			finally {
				if (c != null)
					c.close();
			}
		}
		

		if (type != null) {
			query.appendAnd("paperType = ?");
			paramList.add(type);
		}

		if (category != null) {
			query.appendAnd("category = ?");
			paramList.add(category);
		}

		if (subcategory != null) {
			query.appendAnd("subcategory = ?");
			paramList.add(subcategory);
		}
		
		String[] queryParams = searchParser.getQueryParams();
		
		// Search conditions are added only for a non-empty search string that the parser turned
		// into at least one parameter.
		if (constraint != null && constraint.length() > 0 && queryParams.length > 0) {
			StringBuilder constraintConditions;

			constraintConditions = new StringBuilder();
			constraintConditions.append("(" + searchParser.getQuery("papers.name") + ")");
			// Each column condition adds the parser's parameters again, so with body and author
			// search enabled they appear four times, for name, body, authors and speakers.name.
			QueryBuilder.addParams(paramList, queryParams);
			
			if (searchBody) {
				constraintConditions.append(" OR (" + searchParser.getQuery("papers.body") + ")");
				QueryBuilder.addParams(paramList, queryParams);
			}
			
			if (searchAuthor) {
				constraintConditions.append(" OR (" + searchParser.getQuery("papers.authors") + ")");
				QueryBuilder.addParams(paramList, queryParams);
	
				constraintConditions.append(" OR (" + searchParser.getQuery("speakers.name") + ")");
				QueryBuilder.addParams(paramList, queryParams);
			}
			
			query.appendAnd("(" + constraintConditions.toString() + ")");
		}
		
		// setupListAdapter re-sorts the rows by name, and because Collections.sort is stable, this
		// database order only decides ties.
		query.addOrder("coalesce(upper(papers.sortText), upper(papers.name))");
		
		String[] params = new String[paramList.size()];
		paramList.toArray(params);

		return FMDatabase.getDatabase(ctx).rawQuery(query.getQuery(), params);
	}
	
	public Map<String, String> createItem(String rowid, String serverId, String title) {
		Map<String, String> item;

		item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_SERVERID, serverId);
		
		return item;
	}
	
	public static boolean isAbstractEmbargoed(Date embargoDate, String embargoType) {
		// True only when the type is "all" in any letter case and the current time is still before
		// embargoDate; such abstracts are dropped from the list entirely. For example, type "ALL"
		// with a date one hour ahead returns true.
		return (embargoDate != null && embargoType != null &&
				!embargoType.equalsIgnoreCase("body") &&
				embargoType.equalsIgnoreCase("all") &&
				new Date().getTime() < embargoDate.getTime());
	}

	public static boolean isAbstractBodyEmbargoed(Date embargoDate, String embargoType) {
		// Mirrors isAbstractEmbargoed for type "body": true while the embargo date is still in the
		// future, and such abstracts stay in the list.
		return (embargoDate != null && embargoType != null &&
				!embargoType.equalsIgnoreCase("all") &&
				embargoType.equalsIgnoreCase("body") &&
				new Date().getTime() < embargoDate.getTime());
	}

	private SeparatedListAdapter setupListAdapter(QueryResults abstracts) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

		List<String> sections = new ArrayList<String>();
		HashMap<String, List<Map<String, String>>> listsBySection = new HashMap<String, List<Map<String, String>>>();
		ArrayList<SortableAbstract> sortedAbstractsList = new ArrayList<SortableAbstract>();
		
		while (abstracts.moveToNext()) {
			SortableAbstract a = new SortableAbstract(activity);
			
			a.rowid = abstracts.getString(abstracts.getColumnIndex("_id"));
			a.name = abstracts.getString(abstracts.getColumnIndex("name"));
			a.serverId = abstracts.getString(abstracts.getColumnIndex("serverId"));
			a.sortText = abstracts.getString(abstracts.getColumnIndex("sortText"));
			a.embargoType = abstracts.getString(abstracts.getColumnIndex("embargoType"));
			
			// embargoDate is stored in seconds, so it is multiplied by 1000 for Date's
			// milliseconds; a value that fails to read leaves embargoDate null, which counts as
			// not embargoed.
			if (!abstracts.isNull(abstracts.getColumnIndex("embargoDate"))) {
				try {
					a.embargoDate = new Date(abstracts.getLong(
							abstracts.getColumnIndex("embargoDate")) * 1000);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (!isAbstractEmbargoed(a.embargoDate, a.embargoType))
				sortedAbstractsList.add(a);
		}
		
		// Sorting before grouping means sections are created in the sorted order of their first
		// names, and the items within each section stay sorted.
		Collections.sort(sortedAbstractsList);
		
		for (SortableAbstract a : sortedAbstractsList) {
			String section = a.getSection();
			List<Map<String, String>> tempList;

			// The HashMap itself has no order, so the sections list records the order in which
			// each section first appears.
			if (!listsBySection.containsKey(section)) {
				tempList = new ArrayList<Map<String, String>>();
				listsBySection.put(section, tempList);
				sections.add(section);
			} else
				tempList = listsBySection.get(section);

			tempList.add(createItem(a.rowid, a.serverId, a.name));
		}

		for (int i = 0; i < sections.size(); i++) {
			String section = sections.get(i);
			adapter.addSection(section, new AbstractAdapter(activity,
					listsBySection.get(section)));
		}

		return adapter;
	}
	
	private class SearchAbstractsTask extends AsyncTask<Void, Void, SeparatedListAdapter> {
		@Override
		protected void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}
		
		@Override
		protected SeparatedListAdapter doInBackground(Void... params) {
			// Runs on a background thread so the query and grouping stay off the UI thread;
			// onPostExecute then installs the result.
			QueryResults abstracts = getAbstractsCursor(activity, type, category, subcategory);
			return setupListAdapter(abstracts);
		}

		@Override
		public void onPostExecute(SeparatedListAdapter adapter) {
			setListAdapter(adapter);
			
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);		
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				// Reset so later searches show their results from the top rather than at the old
				// position.
				scrollPosition = 0;
			}

			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}
	
	private class SortableAbstract extends SortableListData {
		String rowid;
		String serverId;
		Date embargoDate;
		String embargoType;

		public SortableAbstract(Context ctx) {
			super(ctx);
		}
		
		@Override
		public int compareTo(SortableListData another) {
			// Sorting compares names only; sortText is read from the cursor but not used here.
			return HumanComparer.compareStringTo(name, another.name);
		}
		
		@Override
		public String getSection() {
			// if 'name' is blank, we don't have enough info to sort, so just return a blank string
			if ((name == null) || (name.length() == 0)) {
				return "";
			} else {
				// Examples: "apple" gives "A", "3D study" gives "#", and a name starting with a
				// character above 127 gets that character upper-cased.
				char key = name.charAt(0);
				// letters (and non-ASCII characters) get their own section, everything else goes under "#"
				if (((key >= 'a') && (key <= 'z')) || ((key >= 'A') && (key <= 'Z')) || (key > 127))
					return name.substring(0, 1).toUpperCase();
				else 
					return "#"; 
			}
		}
	}
	
	private void init() {
	    
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity,"img-list-item-star");
		bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity,"img-list-item-selected-star");
		
		searchHelp.setVisibility(View.VISIBLE);
	    searchHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});

		// Title precedence: subcategory wins over type, and type wins over category; with none of
		// them the localized "Abstracts" caption is used. For example, type "Poster" with
		// subcategory "Oral" gives "Oral".
		String title = null;
		
		// See what we're supposed to be filtering by.
		Bundle args = getArguments();
		
		// Missing arguments leave the filters at whatever they already hold, which is null on a
		// new instance.
		if (args != null) {
			type = args.getString("type");
			category = args.getString("category");
			subcategory = args.getString("subcategory");
		}

		// Set up the titles.
		if (type != null)
			title = type;
		else if (category != null)
			title = category;
		
		if (subcategory != null)
			title = subcategory;
		
		if (title == null)
			title = SyncEngine.localizeString(activity, 
					"Abstracts", "Abstracts", CAPTION_CONTEXT);

		setActionBarTitle(title);
		setSearchBoxHint(title);
		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);

			// The top and bottom of any "padding" object become the list's vertical margins.
			if (padding != null) {
				// optInt returns 0 for a missing top or bottom, so a padding object that gives
				// only one side sets the other margin to 0.
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			}
			lv.setLayoutParams(layoutParams);
			
			if (tableMetrics.has("background-color")) {
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
		}
		
		// A row separator entry sets both the divider color and its thickness, which is converted
		// from dp to pixels.
		if (rowMetrics != null && rowMetrics.has("separator")) {
			JSONObject separator = rowMetrics.optJSONObject("separator");
			ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
			lv.setDivider(color);
			lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
		}
		
		lv.setOnItemClickListener(this);
		
		lv.setTextFilterEnabled(true);
		
		initSearchUI(listMetrics);
		
		// The first search runs only on this instance's first init, so a later onActivityCreated
		// does not re-query the list here.
		if (!initialized) {
			filterList();
			initialized = true;
		}
	};
}
