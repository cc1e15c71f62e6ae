/*
 * Runs a global search over conference content and the user's notes, and shows the hits as a
 * ranked list whose rows open detail screens. Typing, the keyboard search key or a "query"
 * argument calls performSearch, which starts a UniversalSearchTask. In the background the task
 * builds one UNION ALL SQL from per-type SELECTs, collecting bind values in queryParams as it
 * goes, and runs it on FMDatabase; a second such query runs on UserDatabase. Every row is scored
 * with BooleanSearch, and onPostExecute publishes the list to searchResults. The adapter sorts
 * that list, and onItemClick reads it by position to choose a detail fragment from the row's type
 * string.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UniversalSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener {

	public static final String TAG = "UniversalSearchFragment";

	/**
	 * Type keys that the SQL writes into the typeText column. scoreResults and onItemClick compare
	 * each row's type against these constants, so a SELECT literal and its constant must match
	 * exactly. DAILY and DOCUMENT instead come from the documents table's own type column.
	 */
	private static final String EXHIBITOR = "exhibitor";
	private static final String EVENT = "event";
	private static final String SPEAKER = "speaker";
	private static final String LOCALPLACE = "localplace";
	private static final String PAPER = "paper";
	private static final String PERSON = "person";
	private static final String PRODUCT = "product";
	private static final String PLACE = "place";
	private static final String BOOK = "book";
	private static final String ALERT = "alert";
	private static final String DAILY = "daily";
	private static final String DOCUMENT = "document";
	private static final String CATEGORY = "category";
	private static final String NOTE = "note";

	EditText etSearchText;
	TextView tvSearchResultCount;
	TextView searchCancel;
	ProgressBar searchProgress;
	/**
	 * Theme list metrics loaded in init from the "default" list. Each sub-object is read with
	 * optJSONObject, so a missing key leaves it null.
	 */
	JSONObject tableMetrics;
	JSONObject separatorMetrics;
	JSONObject rowMetrics;
	JSONObject listMetrics;
	/**
	 * Current time in whole seconds since the epoch, as a string. It is set at the start of each
	 * background run and bound into every handout clause, which compares it with holdUntil and
	 * removeAfter.
	 */
	String currentTimestamp;
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
	/**
	 * Results of the last task that was not cancelled. onPostExecute replaces the list, and the
	 * adapter sorts it in place. onItemClick indexes the same list by click position, so both
	 * always see one order.
	 */
	private ArrayList<FMSearchResult> searchResults;
	/**
	 * The current search task. It is null before the first search and after cancelSearch. An
	 * AsyncTask can execute only once, so performSearch replaces this with a new instance before
	 * each run.
	 */
	private UniversalSearchTask ust;
	String disclosureIconPath;
	/**
	 * Minimum untrimmed text length that starts an automatic search. The delay below is in
	 * milliseconds and serves both as the throttle window and as the post delay in
	 * handleTextChange.
	 */
	int searchAutoStartLength;
	int searchAutoStartDelay;
	/**
	 * Time of the last text change that handleTextChange acted on. Further changes that arrive
	 * within searchAutoStartDelay of it are ignored.
	 */
	private Date lastSearch;
	boolean searchExhibitorHandouts;
	/**
	 * Feature switches read in init, each defaulting to true. They choose which extra joins and
	 * columns the SQL searches and which extra fields scoreResults scores, so the filter and the
	 * ranking cover the same data.
	 */
	boolean searchSessionHandouts;
	boolean searchProductHandouts;
	boolean searchExhibitorCategorySubcategories;
	boolean abstractsSearchAuthor;
	boolean abstractsSearchBody;

	ImageView searchHelp;
	
	/**
	 * Action bar titles: the plain one is shown when there is no query, and the other is the
	 * prefix used before the quoted query after a search.
	 */
	String defaultActionBarTitle;
	String actionBarSearchString;
	private ProgressDialog pd;
	
	public UniversalSearchFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * Inflates search_results through the base class and keeps references to the search bar
	 * widgets. init, which runs later from onActivityCreated, depends on all of these being found.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.search_results);
		this.etSearchText = (EditText) view.findViewById(R.id.searchText);
		this.tvSearchResultCount = (TextView) view.findViewById(R.id.resultCount);
		this.searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
		this.searchCancel = (TextView) view.findViewById(R.id.search_cancel_button);
		this.searchHelp = (ImageView) view.findViewById(R.id.search_help_button);
		return view;
	}

	/**
	 * Registers the "Universal Search" label with the timed base class, then configures the views.
	 * The views from onCreateView already exist at this point.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Universal Search");
		init();
	}

	/**
	 * Stops any running task when the fragment stops, so a search does not keep working for a
	 * screen that is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		cancelSearch();
	}

	/**
	 * While the search field has focus, a back press only drops focus and hides the keyboard. The
	 * next press is passed to the base class.
	 */
	@Override
	public void onBackPressed(boolean hardwarePressed) {
		if (etSearchText != null && etSearchText.hasFocus()) {
			etSearchText.clearFocus();
			hideKeyboard();
		} else {
			super.onBackPressed(hardwarePressed);
		}
	}
	
	/**
	 * Loads localized strings, feature switches and theme metrics, wires the listeners, styles the
	 * list, and then decides whether to search. A "query" argument is searched at once with
	 * duplicates ignored. searchInProgress then stops the later text check from starting a second
	 * task for the same text.
	 */
	private void init() {
		defaultActionBarTitle = SyncEngine.localizeString(activity, "Search");
		actionBarSearchString = SyncEngine.localizeString(activity, "Search for");
		setActionBarTitle(defaultActionBarTitle);
		this.abstractsSearchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
		this.abstractsSearchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);
		
		boolean searchInProgress = false;
		Bundle args = getArguments();
		if (args != null && args.containsKey("query")) {
			String query = args.getString("query");
			etSearchText.setText(query);
			// Puts the cursor after the preset text so further typing appends to it.
			etSearchText.setSelection(query.length());
			performSearch(query, true);
			searchInProgress = true;
		}
		
		// getListMetrics must return an object here, because its sub-objects are read directly.
		// The row and table blocks further down check their own sub-object for null before use.
		this.listMetrics = SyncEngine.getListMetrics(activity, "default");
		this.tableMetrics = listMetrics.optJSONObject("table");
		this.rowMetrics = listMetrics.optJSONObject("row");
		this.separatorMetrics = listMetrics.optJSONObject("section-header");

		// The loader is initialised with its default configuration. The adapter uses it to draw
		// the disclosure icon on each new row.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

		searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
		searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

		etSearchText.setHint(SyncEngine.localizeString(activity,"Search"));
		// The watcher is attached after the argument text was set, so that setText does not also
		// trigger the throttled search. Later setText calls from performSearch do reach
		// afterTextChanged.
		etSearchText.addTextChangedListener(this);
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// The keyboard's search key searches the trimmed text at once, without the throttle.
			// Returning true consumes that action; every other action returns false and is left to
			// the default handling.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					performSearch();
					return true;
				}
				return false;
			}
		});
		
		searchHelp.setVisibility(View.VISIBLE);
		// The help button is visible while idle; a running task swaps it for the cancel button
		// until it ends. Tapping it forces the global search help topic.
		searchHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_global");
			}
		});
		
		this.searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
		this.searchCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelSearch();
			}
		});

		// Each switch defaults to true when the feature setting is absent.
		this.searchExhibitorHandouts = SyncEngine.isFeatureEnabled(activity, "exhibitorsSearchHandouts", true);
		this.searchSessionHandouts = SyncEngine.isFeatureEnabled(activity, "sessionsSearchHandouts", true);
		this.searchProductHandouts = SyncEngine.isFeatureEnabled(activity, "productsSearchHandouts", true);
		this.searchExhibitorCategorySubcategories = SyncEngine.isFeatureEnabled(activity, "categorySearchIncludeSubcategories", true);
		
		// Theme search bar metrics are applied to the bar that holds the search field.
		LinearLayout searchBar = (LinearLayout) parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, searchBar);

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setFastScrollEnabled(true);

		// When the row metrics define a separator, the same colour and dp thickness style both the
		// list divider and the line under the search bar, so the two match. Color.parseColor
		// throws IllegalArgumentException for an empty or malformed colour string.
		if (rowMetrics != null && rowMetrics.has("separator")) {
			JSONObject listSeparator = rowMetrics.optJSONObject("separator");
			ColorDrawable color = new ColorDrawable(Color.parseColor(listSeparator.optString("color")));
			list.setDivider(color);
			list.setDividerHeight(Utils.dpToPx(activity, listSeparator.optInt("thickness")));
			View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
			LinearLayout.LayoutParams layoutParams;
	         // Existing layout params are reused so that their other settings survive. Otherwise a
	         // full-width one-pixel line is the starting point, and its height is replaced just
	         // below.
	         if(searchBarSeparator.getLayoutParams() != null){
	        	 layoutParams = (LinearLayout.LayoutParams)searchBarSeparator.getLayoutParams();
	         }else{
	        	 layoutParams = new LinearLayout.LayoutParams(
	                     LinearLayout.LayoutParams.MATCH_PARENT, 1);
	         }
			layoutParams.height = Utils.dpToPx(activity, listSeparator.optInt("thickness"));
			searchBarSeparator.setLayoutParams(layoutParams);

			searchBarSeparator.setBackgroundColor(Color.parseColor(listSeparator.optString("color")));
		}
		
		// Table padding becomes the list's top and bottom margins, and the optional background
		// colour is applied. The list gets new LinearLayout params with full width and wrapped
		// height.
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (padding != null) {
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			}
			list.setLayoutParams(layoutParams);
			if (tableMetrics.has("background-color")) {
				list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
		}
		
		// Without a query argument, any text already in the field is searched now. An empty field
		// goes through cancelSearch, which puts the progress, cancel and help views in their idle
		// state.
		if (!searchInProgress) {
			if (getSearchText().length() > 0) {
				performSearch();
			} else {
				cancelSearch();
			}
		}
		
		// Open the keyboard
		etSearchText.requestFocus();
		// SHOW_IMPLICIT asks for the soft keyboard without forcing it, after focus has moved to
		// the field.
		InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);
		
		// Offers the global search help topic through the help manager. The help button uses
		// forceTrigger for the same topic.
		helpManager.trigger("ch_tmpl_search_global");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Fires on every edit, including setText calls made by performSearch.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		handleTextChange();
	}

	/**
	 * Throttles typing. A change is acted on only when at least searchAutoStartDelay ms have
	 * passed since the last acted-on change; changes in between are dropped, not queued. An
	 * acted-on change with enough characters posts a search that reads the field when it runs. For
	 * example, with a delay of 500 and a length of 3, a change at 0 ms to "abc" schedules a run
	 * for 500 ms. A change at 200 ms to "abcd" is dropped, yet the run at 500 ms reads and
	 * searches "abcd". Text that is too short clears the list instead.
	 */
	private void handleTextChange() {
		// Text watcher callbacks run on the UI thread, so this Handler and the search it posts are
		// on the UI thread too.
		Handler h = new Handler();
		Runnable r = null;
		boolean pendingTasks = false;
		Date now = new Date();

		if (lastSearch == null || now.getTime() - lastSearch.getTime() >= searchAutoStartDelay) {
			lastSearch = new Date();
			Editable e = etSearchText.getText();
			if (e.toString().length() >= searchAutoStartLength) {

				if (pendingTasks) {
					h.removeCallbacks(r);
				}
				r = new Runnable() {
					public void run() {
						performSearch(getSearchText(), false);
					}
				};
				h.postDelayed(r, searchAutoStartDelay);
			} else {
				if (pendingTasks) {
					h.removeCallbacks(r);
				}
				resetSearch();
			}
		}
	}

	/**
	 * Returns the screen to its empty state: the default title, no count line and no adapter. It
	 * does not touch ust, so a task that is still running can bind its results afterwards.
	 */
	private void resetSearch() {
		setActionBarTitle(defaultActionBarTitle);
		tvSearchResultCount.setVisibility(View.GONE);
	    ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(null);
	}

	private void performSearch() {
		performSearch(getSearchText(), false);
	}
	
	/**
	 * Syncs the field with query and then starts a task for it. The field text is trimmed before
	 * comparing, so setText runs only for a real difference; that setText also reaches
	 * afterTextChanged and may post a throttled search. With ignoreDupicateSearch true, a query
	 * equal to the current task's query is skipped. With false it always runs. A null query starts
	 * no task.
	 */
	public void performSearch(String query, boolean ignoreDupicateSearch) {
		if (!etSearchText.getText().toString().trim().equals(query)) {
			etSearchText.setText(query);
		}
		if (query != null
				&& (ust == null || (!ust.getQuery().equals(query) || !ignoreDupicateSearch))) {
			// A finished task cannot run again, so it is replaced. A RUNNING or PENDING task is
			// cancelled with interruption and replaced. A task created just above is PENDING as
			// well, so it is replaced once more; either way, the instance that executes is a fresh
			// task for query.
			if (ust == null || ust.getStatus() == AsyncTask.Status.FINISHED) {
				ust = new UniversalSearchTask(query);
			}
			if (ust.getStatus() == AsyncTask.Status.RUNNING
					|| ust.getStatus() == AsyncTask.Status.PENDING) {
				ust.cancel(true);
				ust = new UniversalSearchTask(query);
			}
			ust.execute();
		}
	}

	/**
	 * Resets the progress, cancel and help views here, because a cancelled AsyncTask receives
	 * onCancelled instead of onPostExecute and the task's own reset would not run. Clearing ust
	 * makes the next performSearch build a new task, whatever its duplicate flag.
	 */
	private void cancelSearch() {
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchHelp.setVisibility(View.VISIBLE);
		if (ust != null) {
			if (ust.getStatus() == AsyncTask.Status.RUNNING
					|| ust.getStatus() == AsyncTask.Status.PENDING) {
				ust.cancel(true);
			}
			ust = null;
		}
	}

	/**
	 * The search text with surrounding whitespace trimmed, as used for searches and duplicate
	 * checks.
	 */
	private String getSearchText() {
		return etSearchText.getText().toString().trim();
	}

	/**
	 * One search run. It holds the query, a BooleanSearch parser for it, and queryParams, the
	 * positional bind values. The get*Query methods append to queryParams in the same order in
	 * which they write ? placeholders. The fragment keeps the current instance in ust and replaces
	 * it for each new run.
	 */
	private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnCancelListener {

		private String query;
		BooleanSearch searchParser;
		FMSearchResultsAdapter adapter;
		List<String> queryParams;
		ArrayList<FMSearchResult> foundResults;
		
		/**
		 * Returns an empty string for a null query, so that callers can call equals on the result.
		 */
		public String getQuery() {
			return query == null ? "" : query;
		}

		public UniversalSearchTask(String query) {
			this.query = query;
			searchParser = new BooleanSearch();
		}

		/**
		 * Runs on the UI thread before the background work: it shows the spinner and swaps the
		 * help button for the cancel button.
		 */
		public void onPreExecute() {
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}
		
		/**
		 * Runs off the UI thread. It parses the query, stamps currentTimestamp, logs the action,
		 * then builds and runs the entity query and the user-data query. queryParams is reset
		 * before each SQL string is built, because the builders fill it while writing
		 * placeholders, and its length must equal that SQL's placeholder count. Both result sets
		 * are scored into one local list, which is published to foundResults only if the task was
		 * not cancelled.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Save query
			searchParser.setSearchString(query);
			
			// Must be set before the query builders run, because every handout clause binds this
			// value twice.
			currentTimestamp = Long.toString(new Date().getTime()/1000);
			
			UserDatabase.logAction(activity, "UniversalSearch", query);
			
			queryParams = new ArrayList<String>();
			String query = getEntityQuery();
			// Stays null when the entity query added no bind values.
			String[] paramArray = null;
			int paramCount = queryParams.size();
			if(paramCount > 0) {
				paramArray = queryParams.toArray(new String[paramCount]);
			}
			QueryResults results = FMDatabase.getDatabase(activity).rawQuery(query, paramArray);
			
			ArrayList<FMSearchResult> tempSearchResults = new ArrayList<FMSearchResult>();
			scoreResults(results, tempSearchResults);

			// A new list, so that the user-data bind values start at that query's first
			// placeholder.
			queryParams = new ArrayList<String>();
			query = getUserDataQuery();
			paramCount = queryParams.size();
			if(paramCount > 0) {
				paramArray = queryParams.toArray(new String[paramCount]);
			}
			// The user database returns a plain Cursor, which goes to the Cursor overload of
			// scoreResults; that overload closes it.
			Cursor userResults = UserDatabase.getDatabase(activity).rawQuery(query, paramArray);
			
			scoreResults(userResults, tempSearchResults);
			
			if (!isCancelled()) {
				foundResults = tempSearchResults;
			}

			return true;
		}

		/**
		 * Runs on the UI thread. It publishes foundResults to searchResults and binds a new
		 * adapter, whose constructor sorts the list in place. The count line and title quote the
		 * query, and an empty query hides the count instead. The spinner and cancel button are
		 * always hidden at the end.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				searchResults = foundResults;
				if (adapter == null) {
					adapter = new FMSearchResultsAdapter();
				}
				else {
					adapter.notifyDataSetChanged();
				}
				ListView list = (ListView) findViewById(android.R.id.list);
				list.setAdapter(adapter);
				list.setOnItemClickListener(UniversalSearchFragment.this);
				if (query != null && query.length() > 0) {
					// Builds, for example, "Your search returned 12 results." from localized
					// pieces, with the count taken from the adapter.
					tvSearchResultCount.setText(SyncEngine.localizeString(activity, "Your search returned") + " " 
							+ adapter.getCount() + " " 
							+ SyncEngine.localizeString(activity, "results") + ".");
					tvSearchResultCount.setVisibility(View.VISIBLE);
					setActionBarTitle(actionBarSearchString + " \"" + query + "\"");
				} else {
					tvSearchResultCount.setVisibility(View.GONE);
					setActionBarTitle(defaultActionBarTitle);
				}
			}
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Wraps term in % wildcards for a LIKE pattern and appends it once per placeholder. For
		 * example, term "bio" with 2 instances appends "%bio%" twice.
		 */
		public void addTermToParams(String term, int instances) {
			String param = "%" + term + "%";
			for(int i = 0; i < instances; i++) {
				queryParams.add(param);
			}
		}
		
		public void addTermToParams(String term) {
			queryParams.add("%" + term + "%");
		}
		
		/**
		 * Appends param unchanged, once per placeholder, for values that must not get wildcards.
		 */
		public void addRawParam(String param, int instances) {
			for(int i = 0; i < instances; i++) {
				queryParams.add(param);
			}
		}

		/**
		 * Lets a cancelled dialog stop this task, interrupting the background thread.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
		
		/**
		 * Turns each row into an FMSearchResult and keeps it only if its final score is positive.
		 * Columns are read by position: 0 id, 1 type, 2 name, 3 description, 4 date in seconds,
		 * and 5 to 8 type-specific data. Every SELECT must therefore keep this order. Field scores
		 * are averaged, and the integer title score is added afterwards. The loop stops at the
		 * next row once the task is cancelled, and the cursor is closed at the end.
		 */
		public void scoreResults(Cursor results, List<FMSearchResult> tempSearchResults) {
			// Event and alert dates are formatted in the database's time zone.
			SimpleDateFormat sdf = Utils.getDateTimeFormat(activity);
			sdf.setTimeZone(FMDatabase.getTimeZone(activity));
			
			int _id = 0;
			int typeText = 1;
			int name = 2;
			int description = 3;
			int date = 4;
			int meta1 = 5;
			int meta2 = 6;
			int meta3 = 7;
			int meta4 = 8;
						
			// Every label colour except the category one is read without a presence check, so the
			// theme must define those keys. The category colour falls back to a fixed value when
			// its key is missing.
			Map<String, ThemeVariable>  variables = SyncEngine.getThemeVariables(activity);
			
			String exhibitorString = SyncEngine.localizeString(activity,"Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
			int exhibitorColor = Color.parseColor(variables.get("label-color-exhibitor").value);
			String boothNumberString = SyncEngine.localizeString(activity,"Booths","Booths","Exhibitors");
			String categoryString = SyncEngine.localizeString(activity,"Exhibitor Category", "Exhibitor Category", "Maps").toUpperCase();
			int categoryColor = Color.parseColor("#BF3636"); 
			if(variables.containsKey("label-color-exhibitor-categories")) {
				categoryColor = Color.parseColor(variables.get("label-color-exhibitor-categories").value); 
			}
			String eventString = SyncEngine.localizeString(activity,"Event", "Event", "Events").toUpperCase();
			int eventColor = Color.parseColor(variables.get("label-color-event").value);
			String speakerString = SyncEngine.localizeString(activity,"Speaker", "Speaker", "Speakers").toUpperCase();
			int speakerColor = Color.parseColor(variables.get("label-color-speaker").value);
			String localPlaceString = SyncEngine.localizeString(activity,"Local Place", "Local Place", "LocalPlaces").toUpperCase();
			int localPlaceColor = Color.parseColor(variables.get("label-color-localplace").value);
			String abstractString = SyncEngine.localizeString(activity,"Abstract", "Abstract", "Abstracts").toUpperCase();
			int abstractColor = Color.parseColor(variables.get("label-color-abstract").value);
			String personString = SyncEngine.localizeString(activity,"Attendee", "Attendee", "People").toUpperCase();
			int personColor = Color.parseColor(variables.get("label-color-person").value);
			String productString = SyncEngine.localizeString(activity,"Product").toUpperCase();
			int productColor = Color.parseColor(variables.get("label-color-product").value);
			String placeString = SyncEngine.localizeString(activity,"Map", "Map", "Maps").toUpperCase();
			int placeColor = Color.parseColor(variables.get("label-color-place").value);
			String bookString = SyncEngine.localizeString(activity,"Book").toUpperCase();
			int bookColor = Color.parseColor(variables.get("label-color-showdocument").value);
			String alertString = SyncEngine.localizeString(activity,"Alert", "Alert", "Alerts").toUpperCase();
			int alertColor = Color.parseColor(variables.get("label-color-alert").value);
			String dailyString = SyncEngine.localizeString(activity,"Show Daily").toUpperCase();
			int dailyColor = Color.parseColor(variables.get("label-color-daily").value);
			String documentString = SyncEngine.localizeString(activity,"Show Document").toUpperCase();
			int documentColor = Color.parseColor(variables.get("label-color-showdocument").value);
			String noteString = SyncEngine.localizeString(activity,"note").toUpperCase();
			int noteColor = Color.parseColor(variables.get("label-color-showdocument").value);

			// isCancelled is checked before each row, so a cancel ends scoring at the next row.
			while(results.moveToNext() && !isCancelled()) {
				
				FMSearchResult r = new FMSearchResult();
				r.id = results.getLong(_id);
				r.name = results.getString(name);
				r.description = results.getString(description);
				
				// HTML in descriptions is reduced to plain text before it is scored or shown.
				if(r.description != null && !r.description.isEmpty()) {
					r.description = Html.fromHtml(r.description).toString();
				}
					
				String type = results.getString(typeText);
				r.type = type;
				
				// The title is scored with the heavier weight and truncated to an int. It is kept
				// apart from the averaged field scores.
				int mainScore = (int) scoreTitle(r.name);
				
				boolean addResult = true;
				int totalScores = 0;
				// For exhibitors, the plain description and the booth numbers are scored; the
				// booth numbers use the title weight. The caption then becomes the booth label, or
				// none when the column is null.
				if(type.equals(EXHIBITOR)) {
					r.typeText = exhibitorString;
					r.typeColor = exhibitorColor;
					
					r.score += scoreMetaData(r.description);
					totalScores++;
					
					r.score += scoreTitle(results.getString(meta1));
					totalScores++;
					
					if (!results.isNull(meta1)) {
						r.description = boothNumberString + ": " + results.getString(meta1);
					} else {
						r.description = null;
					}
					
					// Each handout name adds one scored field, so an exhibitor with many handouts
					// is averaged over more fields. A failing handout query is reported, and the
					// exhibitor keeps the score it had before.
					if (searchExhibitorHandouts) {
						try {
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitorHandouts WHERE exhibitorId = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				else if(type.equals(EVENT)) {
					r.typeText = eventString;
					// The date column holds seconds, hence the multiplication by 1000. The caption
					// becomes the formatted start time.
					Date d = new Date(results.getLong(date)*1000);
					r.description = sdf.format(d);
					r.typeColor = eventColor;
					
					// meta1 to meta3 are the session description, the schedule location and the
					// session location, each scored as a separate field.
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta3));
					totalScores++;

					if (searchSessionHandouts) {
						try {
							// The event id is a schedules rowid, so handouts are reached through
							// the schedule's session.
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM sessionHandouts sh INNER JOIN sessions s ON s.rowid = sh.sessionId INNER JOIN schedules sch ON sch.sessionId = s.rowid WHERE sch.rowid = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				
				else if(type.equals(SPEAKER)) {
					r.typeText = speakerString;
					r.typeColor = speakerColor;

					// Speakers score meta1 (bio) and meta2 (company); the description column
					// already holds the company.
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
				}
				
				else if(type.equals(LOCALPLACE)) {
					// Local places score meta1 to meta3: type, subType and address.
					r.typeText = localPlaceString;
					r.typeColor = localPlaceColor;
					
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
					
					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
					
					r.score += scoreMetaData(results.getString(meta3));
					totalScores++;
				}
				
				else if(type.equals(PAPER)) {
					// Abstracts always score their keywords. The body and the author text are
					// scored only when their switches are on. Each author row from the
					// paperAuthors join adds one more field, and a LEFT JOIN can yield a null name
					// for a paper without linked speakers.
					r.typeText = abstractString;
					r.typeColor = abstractColor; 

					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					if (abstractsSearchBody) {
						r.score += scoreMetaData(results.getString(meta2));
						totalScores++;
					}

					if (abstractsSearchAuthor) {
						r.score += scoreMetaData(results.getString(meta3));
						totalScores++;

						try {
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM papers LEFT JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId WHERE papers.rowid = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				
				else if(type.equals(PERSON)) {
					// People score meta1 (bio) and meta2 (company).
					r.typeText = personString;
					r.typeColor = personColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
				}
				
				else if(type.equals(PRODUCT)) {
					// Products score their description and, when enabled, each handout title.
					r.typeText = productString;
					r.typeColor = productColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
					
					if (searchProductHandouts) {
						try {
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM productHandouts WHERE productId = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				
				else if(type.equals(PLACE)) {
					// Places add no field scores, so totalScores stays 0 and only the title score
					// counts.
					r.typeText = placeString;
					r.typeColor = placeColor;
				}
				
				else if(type.equals(BOOK)) {
					// Books score meta1 (description) and meta2 (type).
					r.typeText = bookString;
					r.typeColor = bookColor;

					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
				}
				
				else if(type.equals(ALERT)) {
					// Alerts dated in the future are dropped whatever their score. Past alerts
					// score their description and show their date as the caption.
					Date d = new Date(results.getLong(date)*1000);
					Date now = new Date();
					if(d.getTime() > now.getTime()) {
						addResult = false;
					}
					else {
						r.typeText = alertString;
						r.typeColor = alertColor;
						r.score += scoreMetaData(results.getString(meta1));
						totalScores++;
						r.description = sdf.format(d);
					} 
				}
				
				else if(type.equals(DAILY)) {
					// Dailies and documents score their url column.
					r.typeText = dailyString;
					r.typeColor = dailyColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
				}
				
				else if(type.equals(DOCUMENT)) {
					r.typeText = documentString;
					r.typeColor = documentColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
				}
				
				else if(type.equals(NOTE)) {
					// Notes come only from the user-data query. meta1 is the note type, meta2 the
					// linked id and meta3 the handout type. meta4 holds evernoteRef, or owningId
					// for handout notes. For map and handout notes the displayed name is looked
					// up. The title score of that name is then averaged in as a field, on top of
					// mainScore, which came from the original name column.
					r.typeText = noteString;
					r.noteType = results.getString(meta1);
					r.linkedId = results.getString(meta2);
					r.handoutType = results.getString(meta3);
					r.evernoteRef = results.getString(meta4);
					
					if (r.noteType.equals("map")) {
						// Map notes take their name from the places row given by linkedId, when
						// one exists.
						QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[] { r.linkedId });
						if (c.moveToNext()) {
							r.name = c.getString(0);
						}
					}
					else if (r.noteType.equals("handout")) {
						r.name = UserDatabase.getHandoutName(activity, Long.parseLong(r.linkedId), r.handoutType, FMDatabase.getDatabase(activity));
					}
					// A note with no text but a stored evernoteRef gets a fixed caption, and that
					// caption is scored as well.
					if((r.description == null || r.description.isEmpty()) && 
							r.evernoteRef != null && !r.evernoteRef.isEmpty()
							) {
						r.description = "Saved in Evernote";
					}
					
					r.typeColor = noteColor;
					r.score += scoreTitle(r.name);
					totalScores++;
					r.score += scoreMetaData(r.description);
					totalScores++;
				}
				
				else if(type.equals(CATEGORY)) {
					// Categories are ranked by their title score alone.
					r.typeText = categoryString;
					r.typeColor = categoryColor;
				}
				
				// Worked example: a title score of 150 and field scores of 50, 0 and 40 give
				// (50+0+40)/3 = 30, and then 30+150 = 180. With no fields scored, only the title
				// score remains. A row the SQL matched but that scores 0 overall is left out.
				if(addResult) {
					if(totalScores > 0) {
						r.score = r.score / totalScores; // Account for the number of fields evaluated
					}
					r.score += mainScore; // And for the title score
					if(r.score > 0) {
						tempSearchResults.add(r);
					}
				}
			}
			// Closes the cursor, including when a cancel ended the loop early.
			results.close();
		}
		
		/**
		 * Same row scoring as the Cursor overload, for the QueryResults that FMDatabase returns.
		 * The two bodies must change together, so that entity rows and note rows are ranked by the
		 * same rules.
		 */
		public void scoreResults(QueryResults results, List<FMSearchResult> tempSearchResults) {
			SimpleDateFormat sdf = Utils.getDateTimeFormat(activity);
			sdf.setTimeZone(FMDatabase.getTimeZone(activity));
			
			int _id = 0;
			int typeText = 1;
			int name = 2;
			int description = 3;
			int date = 4;
			int meta1 = 5;
			int meta2 = 6;
			int meta3 = 7;
			int meta4 = 8;
						
			Map<String, ThemeVariable>  variables = SyncEngine.getThemeVariables(activity);
			
			String exhibitorString = SyncEngine.localizeString(activity,"Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
			int exhibitorColor = Color.parseColor(variables.get("label-color-exhibitor").value);
			String boothNumberString = SyncEngine.localizeString(activity,"Booths","Booths","Exhibitors");
			String categoryString = SyncEngine.localizeString(activity,"Exhibitor Category", "Exhibitor Category", "Maps").toUpperCase();
			int categoryColor = Color.parseColor("#BF3636"); 
			if(variables.containsKey("label-color-exhibitor-categories")) {
				categoryColor = Color.parseColor(variables.get("label-color-exhibitor-categories").value); 
			}
			String eventString = SyncEngine.localizeString(activity,"Event", "Event", "Events").toUpperCase();
			int eventColor = Color.parseColor(variables.get("label-color-event").value);
			String speakerString = SyncEngine.localizeString(activity,"Speaker", "Speaker", "Speakers").toUpperCase();
			int speakerColor = Color.parseColor(variables.get("label-color-speaker").value);
			String localPlaceString = SyncEngine.localizeString(activity,"Local Place", "Local Place", "LocalPlaces").toUpperCase();
			int localPlaceColor = Color.parseColor(variables.get("label-color-localplace").value);
			String abstractString = SyncEngine.localizeString(activity,"Abstract", "Abstract", "Abstracts").toUpperCase();
			int abstractColor = Color.parseColor(variables.get("label-color-abstract").value);
			String personString = SyncEngine.localizeString(activity,"Attendee", "Attendee", "People").toUpperCase();
			int personColor = Color.parseColor(variables.get("label-color-person").value);
			String productString = SyncEngine.localizeString(activity,"Product").toUpperCase();
			int productColor = Color.parseColor(variables.get("label-color-product").value);
			String placeString = SyncEngine.localizeString(activity,"Map", "Map", "Maps").toUpperCase();
			int placeColor = Color.parseColor(variables.get("label-color-place").value);
			String bookString = SyncEngine.localizeString(activity,"Book").toUpperCase();
			int bookColor = Color.parseColor(variables.get("label-color-showdocument").value);
			String alertString = SyncEngine.localizeString(activity,"Alert", "Alert", "Alerts").toUpperCase();
			int alertColor = Color.parseColor(variables.get("label-color-alert").value);
			String dailyString = SyncEngine.localizeString(activity,"Show Daily").toUpperCase();
			int dailyColor = Color.parseColor(variables.get("label-color-daily").value);
			String documentString = SyncEngine.localizeString(activity,"Show Document").toUpperCase();
			int documentColor = Color.parseColor(variables.get("label-color-showdocument").value);
			String noteString = SyncEngine.localizeString(activity,"note").toUpperCase();
			int noteColor = Color.parseColor(variables.get("label-color-showdocument").value);

			// isCancelled is checked before each row, so a cancel ends scoring at the next row.
			while(results.moveToNext() && !isCancelled()) {
				
				FMSearchResult r = new FMSearchResult();
				r.id = results.getLong(_id);
				r.name = results.getString(name);
				r.description = results.getString(description);
				
				if(r.description != null && !r.description.isEmpty()) {
					r.description = Html.fromHtml(r.description).toString();
				}
					
				String type = results.getString(typeText);
				r.type = type;
				
				int mainScore = (int) scoreTitle(r.name);
				
				boolean addResult = true;
				int totalScores = 0;
				if(type.equals(EXHIBITOR)) {
					r.typeText = exhibitorString;
					r.typeColor = exhibitorColor;
					
					r.score += scoreMetaData(r.description);
					totalScores++;
					
					r.score += scoreTitle(results.getString(meta1));
					totalScores++;
					
					// For exhibitors, the caption becomes the booth label, or none when the booth
					// column is null.
					if (!results.isNull(meta1)) {
						r.description = boothNumberString + ": " + results.getString(meta1);
					} else {
						r.description = null;
					}
					
					if (searchExhibitorHandouts) {
						try {
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitorHandouts WHERE exhibitorId = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				else if(type.equals(EVENT)) {
					r.typeText = eventString;
					Date d = new Date(results.getLong(date)*1000);
					r.description = sdf.format(d);
					r.typeColor = eventColor;
					
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta3));
					totalScores++;

					if (searchSessionHandouts) {
						try {
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM sessionHandouts sh INNER JOIN sessions s ON s.rowid = sh.sessionId INNER JOIN schedules sch ON sch.sessionId = s.rowid WHERE sch.rowid = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				
				else if(type.equals(SPEAKER)) {
					r.typeText = speakerString;
					r.typeColor = speakerColor;

					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
				}
				
				else if(type.equals(LOCALPLACE)) {
					r.typeText = localPlaceString;
					r.typeColor = localPlaceColor;
					
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
					
					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
					
					r.score += scoreMetaData(results.getString(meta3));
					totalScores++;
				}
				
				else if(type.equals(PAPER)) {
					r.typeText = abstractString;
					r.typeColor = abstractColor; 

					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					if (abstractsSearchBody) {
						r.score += scoreMetaData(results.getString(meta2));
						totalScores++;
					}

					if (abstractsSearchAuthor) {
						r.score += scoreMetaData(results.getString(meta3));
						totalScores++;

						try {
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM papers LEFT JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId WHERE papers.rowid = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				
				else if(type.equals(PERSON)) {
					r.typeText = personString;
					r.typeColor = personColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
				}
				
				else if(type.equals(PRODUCT)) {
					r.typeText = productString;
					r.typeColor = productColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
					
					if (searchProductHandouts) {
						try {
							QueryResults deepResults = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM productHandouts WHERE productId = ?", new String[] {Long.toString(r.id)});
							while(deepResults.moveToNext()) {
								r.score += scoreMetaData(deepResults.getString(0));
								totalScores++;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				}
				
				else if(type.equals(PLACE)) {
					r.typeText = placeString;
					r.typeColor = placeColor;
				}
				
				else if(type.equals(BOOK)) {
					r.typeText = bookString;
					r.typeColor = bookColor;

					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;

					r.score += scoreMetaData(results.getString(meta2));
					totalScores++;
				}
				
				else if(type.equals(ALERT)) {
					Date d = new Date(results.getLong(date)*1000);
					Date now = new Date();
					if(d.getTime() > now.getTime()) {
						addResult = false;
					}
					else {
						r.typeText = alertString;
						r.typeColor = alertColor;
						r.score += scoreMetaData(results.getString(meta1));
						totalScores++;
						r.description = sdf.format(d);
					} 
				}
				
				else if(type.equals(DAILY)) {
					r.typeText = dailyString;
					r.typeColor = dailyColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
				}
				
				else if(type.equals(DOCUMENT)) {
					r.typeText = documentString;
					r.typeColor = documentColor;
					r.score += scoreMetaData(results.getString(meta1));
					totalScores++;
				}
				
				else if(type.equals(NOTE)) {
					r.typeText = noteString;
					r.noteType = results.getString(meta1);
					r.linkedId = results.getString(meta2);
					r.handoutType = results.getString(meta3);
					r.evernoteRef = results.getString(meta4);
					
					if (r.noteType.equals("map")) {
						QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", new String[] { r.linkedId });
						if (c.moveToNext()) {
							r.name = c.getString(0);
						}
					}
					else if (r.noteType.equals("handout")) {
						r.name = UserDatabase.getHandoutName(activity, Long.parseLong(r.linkedId), r.handoutType, FMDatabase.getDatabase(activity));
					}
					if((r.description == null || r.description.isEmpty()) && 
							r.evernoteRef != null && !r.evernoteRef.isEmpty()
							) {
						r.description = "Saved in Evernote";
					}
					
					r.typeColor = noteColor;
					r.score += scoreTitle(r.name);
					totalScores++;
					r.score += scoreMetaData(r.description);
					totalScores++;
				}
				
				else if(type.equals(CATEGORY)) {
					r.typeText = categoryString;
					r.typeColor = categoryColor;
				}
				
				// Averages the field scores, then adds the integer title score. Only results with
				// a positive total are kept.
				if(addResult) {
					if(totalScores > 0) {
						r.score = r.score / totalScores; // Account for the number of fields evaluated
					}
					r.score += mainScore; // And for the title score
					if(r.score > 0) {
						tempSearchResults.add(r);
					}
				}
			}
		}
		
		/**
		 * The second argument to BooleanSearch.score weights the match: 200 for titles, four times
		 * the 50 used for metadata fields.
		 */
		private double scoreTitle(String title) {
			return searchParser.score(title, 200);
		}
		
		private double scoreMetaData(String title) {
			return searchParser.score(title, 50);
		}
		
		/**
		 * Joins one SELECT per unlocked content type with UNION ALL, in a fixed order. Each
		 * builder appends its bind values while writing its SQL, so the values end up in
		 * placeholder order. The separator is added only when text already exists, so any subset
		 * of types works. If every type is locked, the result is empty. Alerts use an enabled
		 * check that defaults to true, and both exhibitor parts depend on the same "exhibitors"
		 * lock.
		 */
		public String getEntityQuery() {
			StringBuilder q = new StringBuilder();
			if(!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
				q.append(getExhibitorQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "events", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getEventQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "speakers", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getSpeakerQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "localPlaces", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getLocalPlaceQuery());
			}
			if(AbstractsListFragment.areAbstractsUnlocked(activity)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getAbstractsQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "people", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getPeopleQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "products", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getProductsQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "places", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getPlacesQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "books", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getBooksQuery());
			}
			if(SyncEngine.isFeatureEnabled(activity, "alerts", true)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getAlertsQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "documents", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getDocumentsDailiesQuery());
			}
			if(!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
				if(q.length() > 0) q.append(" UNION ALL ");
				q.append(getExhibitorCategoryQuery());
			}
			
			return q.toString();
		}
		
		/**
		 * Map notes, notes and handout notes, in that order. Bind values are appended in the same
		 * order, so the three parts must not be reordered without the builders.
		 */
		public String getUserDataQuery() {
			return getMapNotesQuery() +
					" UNION ALL " +
					getNotesQuery() +
					" UNION ALL " +
					getHandoutNotesQuery();
		}
		
		public String getExhibitorQuery() {
			// Selects the nine standard columns from exhibitors. With search terms, it adds one
			// condition for each of name, description and booth numbers, each followed at once by
			// its bind values.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT e.rowid as _id, 'exhibitor' as typeText, e.name as name, e.description as description, 0 as date, e.boothNumbers as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
			b.addFrom("exhibitors e");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				
				 b.append("("+searchParser.getQuery("e.name")+")");
				 QueryBuilder.addParams(queryParams, params);

				 b.append("("+searchParser.getQuery("e.description")+")");
				 QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("e.boothNumbers")+")");
				QueryBuilder.addParams(queryParams, params);

				// With handouts enabled, a LEFT OUTER JOIN brings in handout names, limited to
				// handouts past holdUntil and before removeAfter. DISTINCT folds the rows the join
				// repeats.
				if (searchExhibitorHandouts) {
					b.addJoin("LEFT OUTER JOIN exhibitorHandouts eh ON eh.exhibitorId = e.rowid");
					String s = "("+searchParser.getQuery("eh.name")+")";
					 // Placeholders run as the term values of s, then holdUntil, then removeAfter.
					 // That is why the term values are added before the timestamp, which is bound
					 // twice.
					 b.append("(" + s + " AND (eh.holdUntil IS NULL OR eh.holdUntil < ?) AND (eh.removeAfter IS NULL OR eh.removeAfter > ?))");
					 QueryBuilder.addParams(queryParams, params);
					 QueryBuilder.addParam(queryParams, currentTimestamp, 2);
				}
			}
			
			return b.getQuery();
		}

		/**
		 * Events are schedule rows joined to their session. The unlisted filter comes first; rows
		 * marked unlisted still appear when tied to an exhibitor server id.
		 */
		public String getEventQuery() {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT schedules.rowid as _id, 'event' as typeText, sessions.title as name, description, schedules.date as date, sessions.description as meta1, schedules.locationDescription as meta2, sessions.locationDescription as meta3, 0 as meta4");
			b.addFrom("schedules");
			b.addJoin("INNER JOIN sessions ON sessions.rowid = schedules.sessionId");

			String[] params = searchParser.getQueryParams();
			
			if (params.length > 0) {
				b.appendAnd("(schedules.unlisted = 0 OR schedules.unlisted IS NULL OR schedules.exhibitorServerId IS NOT NULL)");
				// The where text is opened by hand so that the four column conditions are grouped
				// inside one parenthesis, closed after the last one. The handout condition is
				// appended after that group.
				b.where.append(" AND (");
				b.where.append("("+searchParser.getQuery("sessions.title")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("sessions.description")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("sessions.locationDescription")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("schedules.locationDescription")+")");
				QueryBuilder.addParams(queryParams, params);
				b.where.append(" ) ");
				
				if (searchSessionHandouts) {
					b.addJoin("LEFT OUTER JOIN sessionHandouts ON sessions.rowid = sessionHandouts.sessionId");
					String s = "("+searchParser.getQuery("sessionHandouts.name")+")";
					 b.append("(" + s + " AND (sessionHandouts.holdUntil IS NULL OR sessionHandouts.holdUntil < ?) AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?))");
					 QueryBuilder.addParams(queryParams, params);
					 QueryBuilder.addParam(queryParams, currentTimestamp, 2);
				}
			}
			
			return b.getQuery();
		}

		public String getSpeakerQuery() {
			// Speakers put company in the description column, so it becomes the list caption.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'speaker' as typeText, name as name, company description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM speakers");

			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("bio")+")");
				QueryBuilder.addParams(queryParams, params);
				
				b.append("("+searchParser.getQuery("company")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}
		
		public String getLocalPlaceQuery() {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'localplace' as typeText, name as name,  description, 0 as date, type as meta1, subType as meta2, address as meta3, 0 as meta4 FROM localPlaces");

			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("type")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("subType")+")");
				QueryBuilder.addParams(queryParams, params);
				
				b.append("("+searchParser.getQuery("address")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}
		
		public String getAbstractsQuery() {
			// Abstracts have an empty description. Their bind values follow the order name,
			// keywords, then authors and speaker names when author search is on, then body when
			// body search is on.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT papers.rowid as _id, 'paper' as typeText, papers.name as name, '' as description, 0 as date, papers.keywords as meta1, papers.body as meta2, papers.authors as meta3, 0 as meta4");
			b.addFrom("papers");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("papers.name")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("papers.keywords")+")");
				QueryBuilder.addParams(queryParams, params);
				
				if (abstractsSearchAuthor) {
					// The speaker join is added only with author search, because only then is
					// speakers.name referenced.
					b.addJoin("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId");
					b.addJoin("LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId");
					b.append("("+searchParser.getQuery("papers.authors")+")");
					QueryBuilder.addParams(queryParams, params);
					b.append("("+searchParser.getQuery("speakers.name")+")");
					QueryBuilder.addParams(queryParams, params);
				}

				if (abstractsSearchBody) {
					b.append("("+searchParser.getQuery("papers.body")+")");
					QueryBuilder.addParams(queryParams, params);
				}
			}
			
			return b.getQuery();
		}
		
		public String getPeopleQuery() {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'person' as typeText, name as name, company as description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM people");
			
			String[] params = searchParser.getQueryParams();
			if(params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);
				
				b.append("("+searchParser.getQuery("bio")+")");
				QueryBuilder.addParams(queryParams, params);
				
				b.append("("+searchParser.getQuery("company")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}
		
		public String getPlacesQuery() {
			// Places match on name only, and all data columns are zero.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id,'place' as typeText, name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}
		
		public String getProductsQuery() {
			// Products match on name and description, and, when enabled, on handout titles through
			// a LEFT OUTER JOIN.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT p.rowid as _id, 'product' as typeText, p.name as name, p.description, 0 as date, p.description as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
			b.addFrom("products p");
			
			String[] params = searchParser.getQueryParams();
			
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("p.name")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("p.description")+")");
				QueryBuilder.addParams(queryParams, params);

				if (searchProductHandouts) {
					b.addJoin("LEFT OUTER JOIN productHandouts ON productHandouts.productId = p.rowId");
					b.append("("+searchParser.getQuery("productHandouts.title")+")");
						QueryBuilder.addParams(queryParams, params);
				}
			}
			
			return b.getQuery();
		}
		
		public String getBooksQuery() {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'book' as typeText, name as name, description, 0 as date, description as meta1, type as meta2, 0 as meta3, 0 as meta4 FROM books");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("description")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("type")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}
		
		public String getAlertsQuery() {
			// Alerts use their status as the name and their date, in seconds, as the date column.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'alert' as typeText, status as name, description, date as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("status")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("description")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}
		
		public String getDocumentsDailiesQuery() {
			// The table's type column supplies typeText, so each row is labelled by its stored
			// value. Values other than "daily" and "document" match no branch in scoreResults and
			// get no label.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, type as typeText, name as name, '' as description, 0 as date, url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}
		
		public String getNotesQuery() {
			// Plain notes use linkedName as the title and their text as the description, with
			// noteType and linkedId as meta1 and meta2.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'note' as typeText, linkedName as name, notes as description, date as date, noteType as meta1, linkedId as meta2, 0 as meta3, evernoteRef as meta4");
			b.addFrom("userNotes");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);

				b.append("("+searchParser.getQuery("description")+")");
				QueryBuilder.addParams(queryParams, params);
			}
			
			return b.getQuery();
		}

		public String getMapNotesQuery() {
			
			// Map notes match through their place as well as their text. searchMapNames finds
			// matching place rowids in FMDatabase, while this SQL runs on UserDatabase. When no
			// place matches, only the text condition is added.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'note' as typeText, 'map' as name, notes as description, date as date, 'map' as meta1, placeId as meta2, 0 as meta3, evernoteRef as meta4");
			b.addFrom("userMapNotes");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				List<String> mapResults = searchMapNames(activity, searchParser);
				if (mapResults.size() > 0) {
					int mapResultsSize = mapResults.size();
					// One placeholder per place id; the ids are appended to queryParams right
					// after, in the same order.
					String placeIdFilter = " meta2 IN ("+com.talnora.android.followme.Utils.createQueryPlaceholders(mapResultsSize)+") ";
					b.append(placeIdFilter);
					QueryBuilder.addParams(queryParams, mapResults.toArray(new String[mapResultsSize]));
				}
			
				b.append("("+searchParser.getQuery("description")+")");
				QueryBuilder.addParams(queryParams, params);
			
			}
			
			return b.getQuery();
		}

		public String getHandoutNotesQuery() {
			// Handout notes have an empty name, which scoreResults replaces with the handout's
			// name. meta3 carries the handout type and meta4 the owningId.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'note' as typeText, '' as name, notes as description, date as date, 'handout' as meta1, handoutId as meta2, type as meta3, owningId as meta4");
			b.addFrom("userHandoutNotes");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {

				b.append("("+searchParser.getQuery("description")+")");
				QueryBuilder.addParams(queryParams, params);

			}
			
			return b.getQuery();
		}
		
		public String getExhibitorCategoryQuery() {
			// Categories match on name. Only top-level ones (parentId 0) are kept when
			// subcategories are excluded. The exhibitorCount and hide filters apply even without
			// search terms.
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'category' as typeText, name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4");
			b.addFrom("categories");
			
			String[] params = searchParser.getQueryParams();
			if (params.length > 0) {
				b.append("("+searchParser.getQuery("name")+")");
				QueryBuilder.addParams(queryParams, params);
				
				if(!searchExhibitorCategorySubcategories) {
					b.appendAnd("parentId = 0");
				}
			}
			
			b.appendAnd("exhibitorCount > 0");
			b.appendAnd("hide = 0");
			
			return b.getQuery();
		}
		
	}
	
	/**
	 * Builds one UPPER(name) LIKE clause per term, each wrapped in %, joined by OR. For example,
	 * terms A and B bind "%A%" and "%B%" to two clauses. An empty list leaves WHERE with nothing
	 * after it, so callers must pass at least one term.
	 */
	public static List<String>  searchMapNames(List<String> searchTerms, Context ctx) {
		List<String> results = new ArrayList<String>();
		
		String query = "SELECT rowid FROM Places WHERE ";
		String[] parameterArray = new String[searchTerms.size()];
		for(int i = 0; i < searchTerms.size(); i++) {
			String term = "%"+searchTerms.get(i)+"%";
			parameterArray[i] = term;
			query += "(UPPER(name) LIKE ?) ";
			if(i != searchTerms.size()-1) {
				query+= " OR ";
			}
		}

		QueryResults maps = FMDatabase.getDatabase(ctx).rawQuery(query, parameterArray);
		while (maps.moveToNext()) {
			results.add(maps.getString(0));
		}
		
		return results;
	}
	
	/**
	 * Returns rowids of places whose upper-cased name matches the parser's query. The parser's own
	 * values are bound directly, and no condition is added when there are none.
	 */
	public static List<String> searchMapNames(Context ctx, BooleanSearch searchParser) {
		List<String> results = new ArrayList<String>();
		QueryBuilder b = new QueryBuilder("SELECT rowid");
		b.addFrom("places");
		
		String[] params = searchParser.getQueryParams();
		if (params.length > 0) {
			b.append("("+searchParser.getQuery("UPPER(name)")+")");
		}
		QueryResults maps = FMDatabase.getDatabase(ctx).rawQuery(b.getQuery(), params);
		while (maps.moveToNext()) {
			results.add(maps.getString(0));
		}
		
		return results;
	}
	
	/**
	 * Builds the fragment for an action. A "query" parameter becomes the "query" argument, which
	 * init searches at once with duplicates suppressed; without one, the fragment opens empty.
	 */
	public static UniversalSearchFragment handleSearchFragmentAction(Context ctx, HashMap<String, String> parameters) {
		UniversalSearchFragment searchFragment = new UniversalSearchFragment();
		
		if(parameters.containsKey("query")) {
			Bundle b = new Bundle();
			b.putString("query", parameters.get("query"));
			searchFragment.setArguments(b);
		}
		
		return searchFragment;
	}
	
	/**
	 * Sorts searchResults in place when constructed, using FMSearchResult.compareTo. List
	 * positions then match the indexes onItemClick reads. getItemId returns the position, not the
	 * database id.
	 */
	public class FMSearchResultsAdapter extends BaseAdapter {			
		
		public FMSearchResultsAdapter() {
			Collections.sort(searchResults);
		}

		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			ListViewHolder holder = null;

			// Holder pattern: child views are looked up once, when a row is inflated. The
			// disclosure icon is loaded only then, and recycled rows keep theirs.
			if (v == null) {
				holder = new ListViewHolder();

				v = ListUtils.getSearchResultLayout(activity);
				
				holder.listTitle = (TextView) v.findViewById(com.evernote.androidsdk.R.id.title);
				holder.listCaption = (TextView) v.findViewById(R.id.caption);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				
				v.setTag(holder);

			} else {
				holder = (ListViewHolder) v.getTag();
			}

			FMSearchResult searchResult = searchResults.get(position);
			holder.listTitle.setText(searchResult.name);

			// Some results have no description, so hide the caption for those.
			if (searchResult.description != null) {

					holder.listCaption.setText(searchResult.description);
					holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			
			// The type label is looked up on every bind rather than held in the ViewHolder.
			TextView type = (TextView) v.findViewById(R.id.type);
			type.setText(searchResult.typeText);
			type.setTextColor(searchResult.typeColor);
			
			return v;
		}
	}
	
	/**
	 * One scored hit. noteType, linkedId, handoutType and evernoteRef are filled only for notes,
	 * and onItemClick uses them to decide how to open the note.
	 */
	private class FMSearchResult implements Comparable<FMSearchResult> {
		long id;
		String name;
		String type;
		String typeText;
		String description;
		double score = 0;
		int typeColor;
		String noteType;
		String linkedId;
		String handoutType;
		String evernoteRef;

		@Override
		public int compareTo(FMSearchResult r2) {
			// Higher scores sort first, because r2 is compared to this. For example, scores 180
			// and 120 put the 180 row ahead. Ties are ordered by trimmed name, compared in reverse
			// so that "Beta" comes before "Alpha". A null name sorts after a named one.
			int result = ((Double)r2.score).compareTo(((Double)score));
			if(result == 0) {
				if(r2.name == null) {
					result = -1;
				}
				else if(name == null) {
					result = 1;
				}
				else {
					result = r2.name.trim().compareTo(name.trim());
				}
			}
			return result;
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// The position indexes searchResults in the order the adapter sorted it.
		FMSearchResult r = searchResults.get(position);
		String type = r.type;
				
		long itemId = r.id;
		Fragment detail = null;
		
		Bundle extras = new Bundle();
		extras.putLong("id", itemId);
		// Each type opens its own detail fragment, and every fragment receives the row id under
		// "id".
		if (type.equals(EXHIBITOR)) {
			detail = new ExhibitorDetailFragment();
		}
		else if (type.equals(EVENT)) {
			detail = new EventDetailFragment();
		}
		else if (type.equals(SPEAKER)) {
			detail = new SpeakerDetailFragment();
		}
		else if (type.equals(LOCALPLACE)) {
			detail = new LocalPlaceDetailFragment();
		}
		else if (type.equals(PAPER)) {
			detail = new AbstractDetailFragment();
		}
		else if (type.equals(PERSON)) {
			detail = new PersonDetailFragment();
		}
		else if (type.equals(PRODUCT)) {
			Bundle pb = new Bundle();
			extras.putLong("id", itemId);
			detail = new ProductDetailFragment();
			detail.setArguments(pb);
		}
		else if (type.equals(PLACE)) {
			// PlacesListFragment builds the place screen from the id.
			detail = PlacesListFragment.handlePlacesAction(activity, itemId);
		}
		else if (type.equals(BOOK)) {
			detail = new BookFragment();
		}
		else if (type.equals(ALERT)) {
			detail = new AlertDetailFragment();
			extras.putBoolean("inSidebar", false);
		}
		else if (type.equals(DAILY) || type.equals(DOCUMENT)) {
			detail = new ShowDocumentsFragment();
		}
		else if (type.equals(NOTE)) {
			// Handout notes open the PDF viewer directly. A note with an evernoteRef opens in the
			// external note app when that is enabled. Neither path sets detail, so no fragment is
			// pushed. Any other note opens NotesFragment with its link data.
			if (r.noteType.equals("handout")) {
				PDFViewer.handlePDFAction(activity, Long.parseLong(r.linkedId), r.handoutType);
			}
			else if (Utils.useEvernote(activity) && r.evernoteRef != null && !r.evernoteRef.isEmpty()) {
				Utils.openEvernote(activity, null, r.noteType, r.linkedId, r.name, String.valueOf(r.id),  null, null);
			}
			else {
				detail = new NotesFragment();
				extras.putString("linkedId", r.linkedId);
				extras.putString("linkedName", r.name);
				extras.putString("type", r.noteType);
				// The map-note and note keys both carry the same row id.
				extras.putString("mapNoteId", String.valueOf(itemId));
				extras.putString("noteId", String.valueOf(itemId));
			}
		}
		else if (type.equals(CATEGORY)) {
			// Category rows open the exhibitor list filtered by categoryId.
			extras.putLong("categoryId", itemId);
			detail = new ExhibitorsListFragment();
		}
		
		// Arguments are set just before the push, while the fragment is not yet attached. The push
		// happens only when the activity is a FragmentLauncher, and it goes through
		// PanesActivity.addFragment.
		if (detail != null && activity != null && activity instanceof FragmentLauncher) {
			detail.setArguments(extras);
			((PanesActivity) activity).addFragment(this, detail);
		}
	}

}
