/*
 * Shows a sectioned, searchable list of speakers, optionally limited to one speaker type, and
 * opens a speaker detail fragment when a row is tapped. On activity creation an initialization
 * task prepares image loading and the search UI on the main thread. In the background it then
 * opens the database, resolves the type from the arguments, queries speakers and builds a
 * sectioned adapter, and finally installs that adapter on the list. Later calls to filterList run
 * a separate search task that repeats the query and adapter build with the typed text. Each
 * adapter build also records which list position holds which speaker rowid, and the click handler
 * reads that map.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpeakersListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Speakers"; // used for caption localization

	public static final String ITEM_TITLE = "title";							    // Item title
	public static final String ITEM_ROWID = "rowid";							    // Row id
	public static final String ITEM_IMAGEURL = "imageUrl";							    // Image URL

	/**
	 * Loaded from the "default" list metrics in the initialization task; its "table" object styles
	 * the list.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	ShowDatabase db;
	SearchTask st;
	/**
	 * Rebuilt on every adapter build; keys are list positions counting section header rows, values
	 * are speaker rowids read by onItemClick.
	 */
	HashMap<Integer, Long> rowIdMap;

	/**
	 * Null means all speakers; otherwise the query joins speakerTypes and keeps only this type.
	 */
	String speakerType = null;
	
	public static final String TAG = "SpeakersListFragment";
	/**
	 * With a "type" parameter, returns a list limited to that type. Without one, returns the
	 * categories fragment when any speakerTypes row has a non-null type, and otherwise an
	 * unfiltered speakers list.
	 */
	public static TimedFragment handleSpeakersFragmentAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment = null;
		if (parameters.containsKey("type")) {
			fragment = new SpeakersListFragment();
			Bundle args = new Bundle();
			args.putString("speakerType", parameters.get("type"));
			fragment.setArguments(args);
		} else {
			boolean hasResults = FMDatabase.queryHasResults(ctx, "SELECT rowid as _id FROM speakerTypes WHERE type IS NOT NULL", null);
			if (hasResults) {
				fragment = new SpeakerCategoriesFragment();
			} else {
				fragment = new SpeakersListFragment();
			}
		}

		return fragment;
	}

	public SpeakersListFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction(CAPTION_CONTEXT);
		init();
	}
	
	private void init() {
		new InitializeSpeakersTask().execute();
	}

	/**
	 * Keeps speakers with a non-empty name, filtered by type when one is set, plus an OR of the
	 * boolean search over name, title and bio. Parameters are appended in placeholder order: the
	 * type first, then the search parameters. Reads db, so it only works after the initialization
	 * task has set it.
	 */
	private QueryResults getSpeakersCursor(String constraint) {
		QueryBuilder query = new QueryBuilder("SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text, picture");
		query.addFrom("speakers");
		query.appendAnd("length(name) > 0");
		
		List<String> paramList = new ArrayList<String>();
		if (speakerType != null) {
			query.addJoin("INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid");
			query.appendAnd("speakerTypes.type = ?");
			paramList.add(speakerType);
		}
		
		BooleanSearch bs = new BooleanSearch();
		bs.setSearchString(constraint);
		String[] searchParams = bs.getQueryParams();
		// Modify the query if a filter is passed in from the search box or auto-initialized
		if ((constraint != null) && (constraint.length() > 0) && (searchParams.length > 0)) {
			String whereClause = "(" + bs.getQuery("name") + ")";
			// Each column's clause has its own placeholders, so the same search parameters are
			// added once per column, three times in all.
			QueryBuilder.addParams(paramList, searchParams);
			
			whereClause += " OR (" + bs.getQuery("title") + ")";
			QueryBuilder.addParams(paramList, searchParams);
			
			whereClause += " OR (" + bs.getQuery("bio") + ")";
			QueryBuilder.addParams(paramList, searchParams);
			query.appendAnd("(" + whereClause + ")");
		}
		query.addOrder("upper(sort_text)");

		ShowDatabase database = db;
		return database.rawQuery(query.toString(), paramList.toArray(new String[paramList.size()]));		
	}

	boolean displaySpeakerPhotos;
	/**
	 * Reads every row into a Speaker, sorts the speakers, then groups consecutive speakers that
	 * share a section into one SpeakersListAdapter per section. mapPosition skips one extra slot
	 * whenever a section closes, for the next header. For example, if the last item of a section
	 * got 2, the first item of the next section gets 4.
	 */
	private SeparatedListAdapter setupListAdapter(QueryResults speakers) {
		resetPreviousSection();
		ArrayList<Speaker> speakersList = new ArrayList<Speaker>();
		while(speakers.moveToNext()) {
			Speaker s = new Speaker(activity);
			s.rowid = speakers.getString(speakers.getColumnIndex("_id"));
			s.name = speakers.getString(speakers.getColumnIndex("name"));
			// Sort text is upper-cased before the sort and the section lookup.
			s.sortText = speakers.getString(speakers.getColumnIndex("sort_text")).toUpperCase();
			s.picture = speakers.getString(speakers.getColumnIndex("picture"));
			speakersList.add(s);
		}
		
		Collections.sort(speakersList);
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<Map<String,String>> tempList = new LinkedList<Map<String,String>>();
		rowIdMap = new HashMap<Integer, Long>();
		// Positions start at 1 and each section header takes one position
		int mapPosition = 1;
		if (!speakersList.isEmpty()) {
			for (Speaker speaker : speakersList) {
	            currentSection = speaker.getSection();
	            if (isListItemInNewSection()) {
	                // Adds the items gathered so far as one section, then starts a fresh list for
	                // the new section.
	                adapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity,tempList));
	                tempList = new LinkedList<Map<String,String>>();
	                mapPosition += 1;
	            }
	            previousSection = currentSection;
	            
	            tempList.add(createItem(speaker.rowid, speaker.name, speaker.picture));
				rowIdMap.put(mapPosition, Long.parseLong(speaker.rowid));
	            mapPosition += 1;
			}
			// The last group is never closed inside the loop, so it is added here. With no
			// speakers nothing is added and the adapter has no sections.
			adapter.addSection(getSectionTitle(), new SpeakersListAdapter(activity,tempList));
		}
		return adapter;
	}
	
	/**
	 * The keys are the same strings getView reads back: "rowid", "title" and "imageUrl".
	 */
	public Map<String,String> createItem(String rowid, String title, String imageURL) {
		Map<String,String> item = new HashMap<String,String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_IMAGEURL, imageURL);
		return item;
	}
	
	@Override
	public void filterList() {
		if ((st == null) || st.getStatus() == AsyncTask.Status.FINISHED) {
			st = new SearchTask();
		}
		if ((st.getStatus() == AsyncTask.Status.RUNNING) || (st.getStatus() == AsyncTask.Status.PENDING)) {
			st.cancel(true);
			st = new SearchTask();
		}

		st.execute();
	}
	
	@Override
	public void cancelSearch() {
		super.cancelSearch();
		if ( (st != null) && ((st.getStatus() == AsyncTask.Status.RUNNING) || (st.getStatus() == AsyncTask.Status.PENDING)) ) {
			st.cancel(true);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment f = new SpeakerDetailFragment();
		Bundle args = new Bundle();
		args.putLong("id", rowIdMap.get(position));
		f.setArguments(args);
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, f);
		}
	}

	@Override
    public void onPause()
    {
		super.onPause();
        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
    }
	
	/**
	 * Set in InitializeSpeakersTask.onPreExecute and read by getView, so rows can only be drawn
	 * after that step has run.
	 */
	String disclosureIconPath;
	String defaultImagePath;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	DisplayImageOptions speakerOptions;
	
	/**
	 * One instance per section; items are the maps built by createItem.
	 */
	public class SpeakersListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String,String>> items;
		
		public SpeakersListAdapter(Context context, List<Map<String,String>> itemList) {
			ctx = context;
			items = itemList;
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
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ListViewHolder lvh;
			// A new row gets the list layout and its child views cached in a holder. The
			// disclosure icon is loaded only here, because recycled rows keep it.
			if (convertView == null) {
				v = ListUtils.getListLayout(ctx);
				lvh = new ListViewHolder();
				lvh.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
				lvh.listImage = (ImageView)v.findViewById(R.id.fixedSizeImage);
				lvh.arrow = (ImageView)v.findViewById(R.id.arrow);
		        imageLoader.displayImage(disclosureIconPath, lvh.arrow, options);
			}
			else {
				v = convertView;
				lvh = (ListViewHolder)v.getTag();
			}
			
			// displaySpeakerPhotos is set in the background initialization step from whether any
			// speaker has a picture.
			if (displaySpeakerPhotos) {
				lvh.arrow.setVisibility(View.VISIBLE);
			}
			
			// Resets the image to the placeholder first, so a recycled row does not keep the
			// previous speaker's photo while the new one loads.
			lvh.listImage.setImageResource(R.drawable.nopicture2);
            lvh.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);																			  

			// Content description: Add the list item title
			ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, v);
			Map<String, String> item = items.get(position);
			cdm.add(item.get("title"));
			cdm.complete();
			
            lvh.listTitle.setText(item.get("title"));
            if (displaySpeakerPhotos) {
                ImageView listImage = lvh.listImage;
                listImage.setVisibility(View.VISIBLE);
                Uri url = null;
                // Prefers the locally cached copy that ImageCaching gives for the URL, and falls
                // back to the remote URL when there is none.
                if (item.get("imageUrl") != null) url = ImageCaching.localURLForURL(activity, item.get("imageUrl"),false);
                if (url != null) {
                	imageLoader.displayImage(url.toString(), lvh.listImage, speakerOptions);
                } else {
                    if (item.get("imageUrl") != null) {
                    	imageLoader.displayImage(item.get("imageUrl"), lvh.listImage, speakerOptions);                
                    } else 
                    	imageLoader.displayImage("", lvh.listImage, speakerOptions);                	
                }
            } 
            // Storing the holder as the tag lets the recycled-row branch fetch it again.
            v.setTag(lvh);
			return v;
		}

	}
	/**
	 * Reads the search box on the main thread, runs the query and adapter build in the background,
	 * then swaps in the adapter and toggles the progress, cancel and help views. Blank or
	 * whitespace-only text becomes null, so the query adds no search filter.
	 */
	private class SearchTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText;
		@Override
		public void onPreExecute() {
			searchText = etSearchText.getText().toString();
			if ((searchText != null) && (searchText.trim().length() < 1)) {
				searchText = null;
			}
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			QueryResults speakers = getSpeakersCursor(searchText);
			return setupListAdapter(speakers);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);

			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Must complete its background step before any SearchTask runs, because it sets db, the image
	 * loader fields and speakerType, which the query and getView use.
	 */
	private class InitializeSpeakersTask extends AsyncTask<Void, Void, ListAdapter> {
		String searchText;
		String speakerTypeCaption;
		
		@Override
		public void onPreExecute() {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			// Init imageLoader
	        imageLoader = ImageLoader.getInstance();
	        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	        options = ListUtils.getListDisplayImageOptions();
	        speakerOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2,
	        		R.drawable.nopicture2);
	        
	        defaultImagePath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
	        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
	        
			initSearchUI(listMetrics);
			ImageView disclosure = (ImageView)searchLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosure, options);
			searchText = etSearchText.getText().toString();
			if ((searchText != null) && (searchText.trim().length() < 1)) {
				searchText = null;
			}
			
			searchHelp.setVisibility(View.VISIBLE);
			searchHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			        helpManager.forceTrigger("ch_tmpl_search_local");
				}
			});
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			/*
			 * First check to see if any of the speakers have pictures.
			 * This determines the layout we use for each entry. 
			 */
			displaySpeakerPhotos = FMDatabase.queryHasResults(activity, "SELECT rowId FROM speakers WHERE picture IS NOT NULL LIMIT 1;", null);
			
			ShowDatabase database = FMDatabase.getDatabase(activity);
			db = database;
			
			// A "speakerType" string argument wins over "speakerTypeId", which is resolved to its
			// type text by a lookup. With neither argument, all speakers are shown.
			Bundle b = getArguments();
			if ((b != null) && b.containsKey("speakerType")) {
				speakerType = b.getString("speakerType");
			} else if ((b != null) && b.containsKey("speakerTypeId")) {
				QueryResults c = database.rawQuery("SELECT type FROM speakerTypes WHERE rowId = ? LIMIT 1", new String[]{Long.toString(b.getLong("speakerTypeId"))});
				if (c.moveToNext()) {
					speakerType = c.getString(0);
				}
			}
			
			// Builds the caption: "author" becomes "Authors", and other types are pluralised by
			// adding "s" unless they already end in "s". For example, "Panelist" becomes
			// "Panelists" while "Judges" stays as it is. Each form is localized in the "Speakers"
			// context.
			speakerTypeCaption = SyncEngine.localizeString(activity, "Speakers", "Speakers", "Speakers");
			if ((speakerType != null) && (speakerType.equals("author"))) {
				speakerTypeCaption = SyncEngine.localizeString(activity, "Authors", "Authors", "Speakers");
			} else if (speakerType != null) {
				if (speakerType.endsWith("s")) {
					speakerTypeCaption = SyncEngine.localizeString(activity, speakerType, speakerType, "Speakers");
				} else {
					speakerTypeCaption = SyncEngine.localizeString(activity, speakerType + "s", speakerType + "s", "Speakers");
				}
			}
			
			QueryResults speakers = getSpeakersCursor(searchText);
			return setupListAdapter(speakers);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			setActionBarTitle(speakerTypeCaption);
			setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search", "Speakers")
					+ " " + speakerTypeCaption);
			
			TextView searchLayoutTitle = (TextView)searchLayout.findViewById(R.id.search_layout_title);
			if (searchLayoutTitle != null) searchLayoutTitle.setText(SyncEngine.localizeString(activity, "Searching") + " " + speakerTypeCaption);
			
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(SpeakersListFragment.this);
			// Restores the scroll position saved in onPause.
			lv.setSelectionFromTop(scrollPosition, 0);
			
			lv.setScrollingCacheEnabled(false);
			lv.setAnimationCacheEnabled(false);

			if (tableMetrics != null) {
				// A table without a "padding" object keeps the default margins.
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (padding != null) {
					layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				}
				lv.setLayoutParams(layoutParams);
				// The value goes through Color.parseColor, so it must be a color string that
				// method accepts, for example "#FFFFFF".
				if (tableMetrics.has("background-color")) {
					lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
				}
			}
			helpManager.trigger("ch_tmpl_speakers_list");
			initializationComplete();
		}
	}

    /**
     * Adds the rowid and the picture URL to the sortable name and sort text, so a sorted speaker
     * can be turned back into a list item.
     */
    private class Speaker extends SortableListData {
    	public Speaker(Context ctx) {
    		super(ctx);
    	}
    	
    	String rowid;
    	String picture;
    }
}
