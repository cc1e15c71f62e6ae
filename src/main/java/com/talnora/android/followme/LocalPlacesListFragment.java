/*
 * Shows a searchable list of rows from the localPlaces table, split into headed sections by type,
 * or by "type - subtype", when the table has those columns filled. Creating the fragment and each
 * filter run start an InitializeLocalPlacesTask. Its onPreExecute loads the list metrics and sets
 * up the search bar. Its doInBackground reads the "type" and "subtype" arguments, builds and runs
 * the query and groups the rows into adapters, and its onPostExecute styles the ListView and
 * installs the adapter. Tapping a row opens a LocalPlaceDetailFragment for that row id, and the
 * static handleLocalPlacesFragmentAction chooses between this list and a categories screen by
 * counting values in the same table.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocalPlacesListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "LocalPlacesListFragment";
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	/**
	 * Keys of the item maps built by createItem; onItemClick and LocalBusinessAdapter read them
	 * back.
	 */
	public final static String ITEM_TITLE = "title";
	public final static String ITEM_ROWID = "rowid";
	/**
	 * Both are reset to null and reloaded from the fragment arguments at the start of each task
	 * run.
	 */
	private String type, subtype;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * These metrics and image settings are filled in onPreExecute and read later by onPostExecute
	 * and LocalBusinessAdapter.getView.
	 */
	JSONObject listMetrics;
	JSONObject rowMetrics;
	JSONObject tableMetrics;
	String disclosureIconPath;
	int disclosureSize;
	/**
	 * The most recent filter task; filterList replaces it and cancelSearch cancels it.
	 */
	InitializeLocalPlacesTask st;
	/**
	 * Set to true by getLocalPlacesCursor when the table has filled type or subtype values;
	 * setupLocalPlaceList reads them to choose how rows are grouped.
	 */
	boolean useSubtypes;
	boolean useTypes;
	
	public LocalPlacesListFragment() {
		this.fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.setTimedAction("Local Places");

		init();
	}
    
    private void init() {
    	// The current search text is passed as is; an empty string is turned into null later in
    	// getLocalPlacesCursor.
    	new InitializeLocalPlacesTask().execute(this.etSearchText.getText().toString());
    }	
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> localPlace = (Map<String, String>)parent.getAdapter().getItem(position);
		
		TimedFragment f = new LocalPlaceDetailFragment();
		ListView listView = (ListView)parentView.findViewById(android.R.id.list);

		Bundle args = new Bundle();
		// The row map carries the database rowid as a string; Long.parseLong throws if it is
		// missing or not numeric.
		args.putLong("id", Long.parseLong(localPlace.get(ITEM_ROWID)));
		f.setArguments(args);
		
		// The detail screen is added only when the host activity is a FragmentLauncher.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, f);
		}

		parent.clearFocus();
	}

	public void filterList() {
		String search = etSearchText.getText().toString();
		
		if (search != null) {
			// Blank or whitespace-only text becomes null, so the query gets no name filter.
			if (search.trim().length() < 1) {
				search = null;
			}
		}

		// An AsyncTask can be executed only once, so a finished task is replaced before a new run.
		if (st == null 
				|| st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new InitializeLocalPlacesTask();
		}

		// A task that is still pending or running is cancelled and replaced; a cancelled AsyncTask
		// does not reach onPostExecute, so only the newest search fills the list.
		if (st.getStatus() == AsyncTask.Status.RUNNING 
				|| st.getStatus() == AsyncTask.Status.PENDING) {
			st.cancel(true);
			st = new InitializeLocalPlacesTask();
		}
		
		st.execute(search);
	}
	
	public void cancelSearch() {
		super.cancelSearch();

		if (st != null 
				&& (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
		}
	}
	
	/**
	 * Picks the fragment for a local-places action. A subtype always opens the plain list. A type
	 * opens the categories screen only when it has more than one subtype, and no parameter only
	 * when there is more than one type.
	 */
	public static TimedFragment handleLocalPlacesFragmentAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment newFragment;
		Bundle args = new Bundle();
		
		if (parameters.containsKey("subtype")) {
			newFragment = new LocalPlacesListFragment ();
			args.putString("subtype", parameters.get("subtype"));
			newFragment.setArguments(args);
		} else if (parameters.containsKey("type")) {
			// One count row gives the number of distinct subtypes (case-insensitive).
			QueryResults count = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT upper(subtype)) FROM localPlaces WHERE type = ?", new String[]{parameters.get("type")});
			// The query returns one COUNT row, and the cursor must be moved onto it before
			// getInt(0).
			count.moveToNext();

			if (count.getInt(0) > 1) {
				newFragment = new LocalPlaceCategoriesFragment();
			} else {
				newFragment = new LocalPlacesListFragment();
			}
			
			// The type goes to either choice, so the categories screen or the list is limited to
			// that type.
			args.putString("type", parameters.get("type"));
			newFragment.setArguments(args);
		} else {
			// Unlike the subtype count above, types are counted case-sensitively. For example,
			// "Food" and "Shops" give 2 and open the categories screen; zero or one type opens the
			// plain list.
			QueryResults result = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			result.moveToNext();

			if (result.getInt(0) > 1) {
				newFragment = new LocalPlaceCategoriesFragment();
			} else {
				newFragment = new LocalPlacesListFragment();
			}
		}

		return newFragment;
	}
	
	/**
	 * Takes the search text (or null) and returns the adapter for the list, which can be null when
	 * nothing matches and no grouping is in use.
	 */
	private class InitializeLocalPlacesTask extends AsyncTask<String, Void, ListAdapter> {
		/**
		 * Header of the section being filled; compared with each row's category by
		 * isPlaceInNewCategory.
		 */
		String previousCategory;
	
		public void onPreExecute() {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");			
			// The icon size comes from the table metrics in dp, 16 when unset, converted to
			// pixels.
			disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
					
			// The help button is wired here, hidden again below while the task runs, and shown
			// once more by onPostExecute.
			searchHelp.setVisibility(View.VISIBLE);
			searchHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					helpManager.forceTrigger("ch_tmpl_search_local");
				}
			});
	
			initSearchUI(listMetrics);
			ImageView disclosure = (ImageView) searchLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);			

			// Progress and cancel stay visible until onPostExecute hides them.
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}
		
		protected ListAdapter doInBackground(String... searchText) {
			String searchType = SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT);
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));
			type = null;
			subtype = null;
			Bundle args = getArguments();
			
			// The subtype check runs after the type check, so a subtype wins for the title and
			// hint. For example, type "Dining" with subtype "Cafes" gives the title "Cafes" and
			// the hint "Search Cafes".
			if (args != null && args.containsKey("type")) {
				type = args.getString("type");
				setActionBarTitle(type);
				searchType = type;
			}
			
			if (args != null && args.containsKey("subtype")) {
				subtype = args.getString("subtype");
				setActionBarTitle(subtype);
				searchType = subtype;
			}
			
			setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search") + " " + searchType);
			
			// Only the first parameter is used; execute is always called with one string.
			return setupLocalPlaceList(searchText[0]);
		}
		
		public Map<String, String> createItem(String title, String rowId) {
			Map<String, String> item = new HashMap<String, String>();
			item.put(ITEM_TITLE, title);
			item.put(ITEM_ROWID, rowId);
			return item;
		}

		/**
		 * A null category matches only another null category.
		 */
		private boolean isPlaceInNewCategory(String category) {
			// For example, a previous category of "Food" against "Food" gives false, and null
			// against "Food" gives true.
			return (previousCategory == null ? category != null : !previousCategory.equals(category));
		}
		
		private QueryResults getLocalPlacesCursor(String constraint) {
			ShowDatabase db = FMDatabase.getDatabase(activity);
			
			// An empty constraint is turned into null before it reaches BooleanSearch and the
			// check further down.
			if (constraint != null && constraint.isEmpty()) {
				constraint = null;
			}
			
			BooleanSearch searchParser = new BooleanSearch();
			searchParser.setSearchString(constraint);
			
			QueryBuilder query = new QueryBuilder();
			query.addFrom("localPlaces");
			List<String> paramList = new ArrayList<String>();
			
			// With a subtype argument, rows are filtered by subtype. The subtype column is
			// selected only if some row in the table has both type and subtype filled; otherwise
			// it is returned as null and rows are grouped by type alone.
			if (subtype != null) {
				if(FMDatabase.queryHasResults(activity, "SELECT DISTINCT  type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
					query.setSelect("SELECT DISTINCT  rowid as _id, name, sortText, type, subtype");
					query.appendAnd("subtype = ?");
					paramList.add(subtype);
					query.addOrder("type, subtype, sortText");
					useTypes = true;
					useSubtypes = true;
				} else {
					query.setSelect("SELECT DISTINCT rowid as _id, name, sortText, type, null as subtype");
					query.appendAnd("subtype = ?");
					paramList.add(subtype);
					query.addOrder("type, sortText, upper(name)");
					useTypes = true;
				}
			} else if (type != null) {
				if(FMDatabase.queryHasResults(activity, "SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
					query.setSelect("SELECT DISTINCT rowid as _id, name, sortText, type, subtype");
					query.appendAnd("type = ?");
					paramList.add(type);
					query.addOrder("type, subtype, sortText");
					useTypes = true;
					useSubtypes = true;
				} else if (FMDatabase.queryHasResults(activity, "SELECT type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) { // if types are already being used, but not subtypes
					query.setSelect("SELECT DISTINCT rowid as _id, name, sortText, type, null as subtype");
					query.appendAnd("type = ?");
					paramList.add(type);
					query.addOrder("type, sortText, upper(name)");
					useTypes = true;
				} else {
					query.setSelect("SELECT DISTINCT rowid as _id, name, sortText, null as type, null as subtype");
					query.addOrder("sortText, upper(name)");
				}
			} else {
				if(FMDatabase.queryHasResults(activity, "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
					query.setSelect("SELECT DISTINCT rowid as _id, name, sortText, type, subtype");
					query.addOrder("type, subtype, sortText");
					useTypes = true;
					useSubtypes = true;
				} else if (FMDatabase.queryHasResults(activity, "SELECT DISTINCT  type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {
					query.setSelect("SELECT DISTINCT rowid as _id, name, sortText, type, null as subtype");
					query.addOrder("type, sortText, upper(name)");
					useTypes = true;
				} else {
					query.setSelect("SELECT DISTINCT rowid as _id, name, sortText, null as type, null as subtype");
					query.addOrder("sortText, upper(name)");
				}
			}
			
			// The name filter is added only when the search parses into at least one parameter.
			// Its parameters are appended after any type or subtype value, which keeps them in the
			// same order as the placeholders in the query.
			String[] queryParams = searchParser.getQueryParams();
			if (constraint != null && queryParams.length > 0) {
				query.appendAnd("(" + searchParser.getQuery("name") + ")");
				QueryBuilder.addParams(paramList, queryParams);
			}
			
			int paramCount = paramList.size();
			QueryResults localPl = db.rawQuery(query.getQuery(), paramList.toArray(new String[paramCount]));
			return localPl;
		}
		
		private ListAdapter setupLocalPlaceList(String constraint) {
			ListAdapter adapter = null;
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			String currentCategory;
			int position;
			// Resets section state in the superclass before a new list is built.
			resetPreviousSection();
			
			QueryResults localPl = getLocalPlacesCursor(constraint);
			ArrayList<SortableLocalPlace> sortedLocalPlaces = new ArrayList<LocalPlacesListFragment.SortableLocalPlace>();
			// Column indexes follow the select order: rowid, name, sortText, type, subtype. An SQL
			// null leaves type or subtype at its default of null.
			while (localPl.moveToNext()) {
				SortableLocalPlace localPlace = new SortableLocalPlace(activity);
				
				localPlace.rowid = localPl.getString(0);
				localPlace.name = localPl.getString(1);
				localPlace.sortText = localPl.getString(2);
				if (!localPl.isNull(3)) {
					localPlace.type = localPl.getString(3);
				}
				
				if (!localPl.isNull(4)) {
					localPlace.subtype = localPl.getString(4);	
				}
				
				sortedLocalPlaces.add(localPlace);
			}
			
			position = 1;
			// Rows arrive ordered by type, subtype and sortText, so each category forms one run.
			// For example, (Food, Bar, C), (Food, Cafe, A), (Food, Cafe, B) give the sections
			// "Food - Bar" [C] and "Food - Cafe" [A, B]. A row with no subtype uses its type alone
			// as the header.
			if (useTypes && useSubtypes) {
				adapter = new SeparatedListAdapter(activity);

				// With no rows, an empty SeparatedListAdapter is returned.
				if (!sortedLocalPlaces.isEmpty()) {
					SortableLocalPlace place = sortedLocalPlaces.get(0);
					currentCategory = place.subtype == null ? place.type : place.type + " - " + place.subtype;
					tempList.add(createItem(place.name, place.rowid));
					previousCategory = currentCategory;
					position++;

					for (int i = 1; i < sortedLocalPlaces.size(); i++) {
						place = sortedLocalPlaces.get(i);
						currentCategory = place.subtype == null ? place.type : place.type + " - " + place.subtype;
	
						// When the category changes, the collected items are added under the
						// previous header and a new list is started. The last run is added after
						// the loop.
						if (isPlaceInNewCategory(currentCategory)) {
							((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
							tempList = new LinkedList<Map<String, String>>();
							position++;
						}
	
						previousCategory = currentCategory;
						tempList.add(createItem(place.name, place.rowid));
						position++;
					}
	
					((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
				}
			} else if (useTypes && !useSubtypes) {
				// Same grouping as above, keyed on type alone.
				adapter = new SeparatedListAdapter(activity);

				if (!sortedLocalPlaces.isEmpty()) {
					SortableLocalPlace place = sortedLocalPlaces.get(0);
					currentCategory = place.type;
					tempList.add(createItem(place.name, place.rowid));
					previousCategory = currentCategory;
					position++;

					for (int i = 1; i < sortedLocalPlaces.size(); i++) {
						place = sortedLocalPlaces.get(i);
						currentCategory = place.type;
	
						if (isPlaceInNewCategory(currentCategory)) {
							((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
							tempList = new LinkedList<Map<String, String>>();
							position++;
						}
	
						previousCategory = currentCategory;
						tempList.add(createItem(place.name, place.rowid));
						position++;
					}
	
					((SeparatedListAdapter)adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
				}
			} else {
				// Flat list without headers. With no rows, adapter stays null and onPostExecute
				// installs a null adapter.
				if (!sortedLocalPlaces.isEmpty()) {
					for (int i = 0; i < sortedLocalPlaces.size(); i++) {
						SortableLocalPlace place = sortedLocalPlaces.get(i);
						tempList.add(createItem(place.name, place.rowid));
					}
					adapter = new LocalBusinessAdapter(activity, tempList);
				}
			}
			
			return adapter;
		}
		
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);

			// The separator takes its color string and its thickness in dp from the row metrics.
			// Color.parseColor throws on a string it cannot parse.
			if (rowMetrics != null && rowMetrics.has("separator")) {
				JSONObject separator = rowMetrics.optJSONObject("separator");
				ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				// The list's layout params are replaced. The top and bottom padding values are
				// applied as margins without dp conversion.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
				if (padding != null) {
					layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				}
				lv.setLayoutParams(layoutParams);
				if (tableMetrics.has("background-color")) {
					lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
				}
			}
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(LocalPlacesListFragment.this);
			// Scrolls back to the position kept by the superclass, for example after returning
			// from a detail screen.
			lv.setSelectionFromTop(scrollPosition, 0);
			
			helpManager.trigger("ch_tmpl_local_places_list");

			initializationComplete();
	
			// Undoes the search-in-progress state set in onPreExecute.
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One query row. The name and sortText fields it is filled with come from SortableListData.
	 */
	private class SortableLocalPlace extends SortableListData {
		String rowid;
		String type;
		String subtype;
		
		public SortableLocalPlace(Context ctx) {
			super(ctx);
		}
	}

	/**
	 * Shows one title per item map; the item id is simply the position.
	 */
	public class LocalBusinessAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;

		public LocalBusinessAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;

		    // New rows get a ListViewHolder stored as the view tag, and recycled rows reuse it.
		    // The disclosure image is loaded only when a row view is created, so a recycled row
		    // keeps the image it already has.
		    if (convertView == null) {
		    	convertView = ListUtils.getListLayout(ctx);
		    	
		        holder = new ListViewHolder();
		        holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
		        holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);			        
		        convertView.setTag(holder);
		    } else {
		        holder = (ListViewHolder) convertView.getTag();
		    }
		    
			if (items != null) {
				Map<String, String> map = items.get(position);
				
				holder.listTitle.setText(map.get(ITEM_TITLE));
			}

			return convertView;
		}
	}
}
