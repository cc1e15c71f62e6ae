/*
 * Shows a searchable list of premium documents from the show database, with a first row that
 * switches between all documents and only those whose download has completed. An initialization
 * task loads theme metrics, localized labels and the first query result, then attaches the adapter
 * and a text watcher. Each text change or filter toggle runs a fresh search task, which rebuilds
 * the query and swaps in a new adapter. List position 0 is always the filter row, so document rows
 * sit at position minus one in the adapter's list, and tapping one opens a detail fragment with
 * its row id.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PremiumDocumentsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "PremiumDocumentsListFragment";
    
	/**
	 * Static, so the loader and display options set by the initialization task are shared by every
	 * instance of this fragment.
	 */
	private static ImageLoader imageLoader = null;
	private static DisplayImageOptions options;

	/**
	 * Theme URL of the disclosure arrow, loaded by the initialization task in the background and
	 * drawn on every document row.
	 */
	private static String disclosureIconPath;
    
    ShowDatabase showDb;
    private EditText etSearchText = null;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	/**
	 * Maps list positions, starting at 1 after the filter row, to document row ids; replaced with
	 * a new map on each adapter build.
	 */
	private Map<Integer, Long> rowIdMap;
	/**
	 * When true, queries return only documents with a completed download, and the filter row shows
	 * the label that switches back to all.
	 */
	private boolean downloadedFilter;
	/**
	 * Latest search task; an AsyncTask can be executed only once, so filterList always replaces it
	 * before running a search.
	 */
	PremiumDocumentSearch st;
	String allLocalized;
	String downloadedLocalized;
	
	public PremiumDocumentsListFragment() {
        fragmentTag = TAG;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Premium Documents");
		searchHelp.setVisibility(View.VISIBLE);
		searchHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpManager.forceTrigger("ch_tmpl_search_local");
			}
		});
		init();
    }

    private void init() {
        // execute must be called on the main thread, because the task's pre-execute and
        // post-execute steps touch views.
        new InitializePremiumDocumentsList().execute();
    }
    
    @Override
    public void filterList() {
    	// interrupt the last task if needed
    	if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
    		st = new PremiumDocumentSearch();
    	}
    	
    	// A task that was just created but not yet run also reports PENDING, so this branch
    	// replaces that one too. Either way the task executed below is always a new instance. Any
    	// older running search is cancelled with interruption, and a cancelled AsyncTask never
    	// reaches onPostExecute, so its stale adapter is never swapped in.
    	if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
    		st.cancel(true);
    		st = new PremiumDocumentSearch();
    	}
    	
    	// Run a new asynctask to calculate document filtering
    	st.execute();
    }
    
    @Override
    public void cancelSearch() {
		super.cancelSearch();
		// Cancel old search
		if (st != null && 
			(st.getStatus() == AsyncTask.Status.RUNNING ||
			st.getStatus() == AsyncTask.Status.PENDING)) {
			// Only a pending or running search is cancelled; once cancelled, its results never
			// replace the current adapter.
			st.cancel(true);
		}
    }
    
    /**
     * Builds the first adapter in three steps. Pre-execute runs on the main thread to set up the
     * image loader and metrics. The background step does the database and localization work.
     * Post-execute binds the list and the search box.
     */
    private class InitializePremiumDocumentsList
    	extends AsyncTask<Void, Void, PremiumDocumentsAdapter> {
    	
    	@Override
    	public void onPreExecute() {
    		// Initialize imageloader
    		imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            options = ListUtils.getListDisplayImageOptions();
            // List metrics drive the search UI here and, in post-execute, the list's margins and
            // background color.
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            initSearchUI(listMetrics);

    	}

        @Override
        protected PremiumDocumentsAdapter doInBackground(Void... nothings) {
            UserDatabase.logAction(activity, "Viewing Premium Documents");
    		setActionBarTitle(SyncEngine.localizeString(activity, "Premium Documents"));
    		showDb = FMDatabase.getDatabase(activity);

    		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
    		
    		allLocalized = SyncEngine.localizeString(activity, "All");
            downloadedLocalized = SyncEngine.localizeString(activity, "Downloaded");
    		// Create a Cursor containing the query results
            QueryResults c = getPremiumDocumentsCursor(null);
            return getAdapter(c);
        }
        
        @Override
        public void onPostExecute(PremiumDocumentsAdapter adapter) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setOnItemClickListener(PremiumDocumentsListFragment.this);
            lv.setAdapter(adapter);
            // The search box is assigned before any search can run, because PremiumDocumentSearch
            // reads its text in onPreExecute.
            etSearchText = (EditText) findViewById(R.id.searchText);
            etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));
            etSearchText.addTextChangedListener(new TextWatcher() {
	    		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
	    		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
	    		public void afterTextChanged(Editable e) {
	    			// Every edit, including each typed character, starts a new search through
	    			// filterList, which cancels the previous one.
	    			filterList();
	    		}
	           });

            // set background color and padding
            if (tableMetrics != null) {
	        	JSONObject padding = tableMetrics.optJSONObject("padding");
	        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
	        	// A table without "padding" keeps the default margins.
	        	if (padding != null) {
	        		// optInt yields 0 for a missing top or bottom key, so only the edges that are
	        		// given get a margin.
	        		layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
	        	}
	        	lv.setLayoutParams(layoutParams);
	        	if (tableMetrics.has("background-color")) {
	        		// Color.parseColor throws IllegalArgumentException for a value it cannot
	        		// parse.
	        		lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
	        	}
            }
        }
     }

	/**
	 * One-shot search task. It reads the box text on the main thread, queries and builds the
	 * adapter in the background, and swaps the adapter in only if it finishes without being
	 * cancelled.
	 */
	protected class PremiumDocumentSearch extends AsyncTask<Void, Void, ListAdapter> {
		int scrollPosition;
		String search = null;

		@Override
		protected void onPreExecute() {
			search = etSearchText.getText().toString();
			scrollPosition = scrollPosition;
			// Blank or whitespace-only text becomes null, so the query adds no search clause. For
			// example, "  " gives null, while " pdf " is kept as typed, untrimmed.
			if (search != null && search.trim().length() < 1)
				search = null;
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}

		@Override
		protected ListAdapter doInBackground(Void... nothings) {
            QueryResults c = getPremiumDocumentsCursor(search);
			ListAdapter adapter = getAdapter(c);
        	return adapter;
		}

		@Override
		protected void onPostExecute(ListAdapter result) {
			// With a null adapter the current list stays in place, but the search views below are
			// still restored.
			if (result != null) {
	            ListView lv = (ListView) parentView.findViewById(android.R.id.list);			
				lv.setAdapter(result);
				if (scrollPosition > 0) {
					lv.setSelectionFromTop(scrollPosition, 0);
				}
	            
            }			
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}	
	

	private class PremiumDocument {
		public long id;
		public String imageUrl;
		public String name;
		public String price;
	}
	
	/**
	 * Walks the cursor once, reading columns by index from the select in
	 * getPremiumDocumentsCursor: 0 is _id, 1 is name, 3 is thumbnailUrl and 4 is price, and date
	 * is not read. For three rows, rowIdMap gets positions 1, 2 and 3, matching their list
	 * positions after the filter row. An empty cursor gives an adapter that holds only the filter
	 * row.
	 */
	private PremiumDocumentsAdapter getAdapter(QueryResults c) {
		List<PremiumDocument> premiumDocumentList = new ArrayList<PremiumDocument>();
		int position = 1; // We'll add the filter row first
		rowIdMap = new HashMap<Integer, Long>();
		while (c.moveToNext()) {
			PremiumDocument premiumDocument = new PremiumDocument();
			premiumDocument.id = c.getLong(0);
			premiumDocument.name = c.getString(1);
			premiumDocument.imageUrl = c.getString(3);
			premiumDocument.price = c.getString(4);
			premiumDocumentList.add(premiumDocument);
			rowIdMap.put(Integer.valueOf(position), premiumDocument.id);
			position++;
		}
        return new PremiumDocumentsAdapter(premiumDocumentList);
	}

	/**
	 * Position 0 is the filter row, and position n shows premiumDocuments[n-1], so getCount is the
	 * list size plus one.
	 */
	private class PremiumDocumentsAdapter extends BaseAdapter {
		List<PremiumDocument> premiumDocuments;
		Context ctx;
		ImageLoader imageLoader;
		DisplayImageOptions options;
		Bitmap placeHolder;
		
		public PremiumDocumentsAdapter(List<PremiumDocument> premiumDocuments) {
			this.premiumDocuments = premiumDocuments;
			ctx = PremiumDocumentsListFragment.this.activity;
			imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
            // Placeholder bitmap for documents with no thumbnail URL; the display options also use
            // the pdf drawable.
            placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pdf);
            options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
		}

		public int getCount() {
			return premiumDocuments.size() + 1; // For the filter row
		}

		public Object getItem(int position) {
			return premiumDocuments.get(position - 1);
		}

		public long getItemId(int position) {
			// The filter row reports id 0; document rows report their database row id, which
			// onItemClick passes on.
			return position == 0 ? 0 : premiumDocuments.get(position - 1).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// Rows are recycled, so each branch below must reset any view state that the other
			// branch changes.
			if (convertView == null) {
				row = ListUtils.getListLayout(ctx);
			} else {
				row = convertView;
			}
			
            
            ImageView icon = (ImageView) row.findViewById(com.facebook.android.R.id.button);
            
            if (position == 0) {
            	// This is the filter row
            	TextView titleView = (TextView)row.findViewById(R.id.list_complex_title);
            	// The label names the mode a tap switches to: "All" while the downloaded filter is
            	// on, "Downloaded" while it is off.
            	if (downloadedFilter) {
	            	titleView.setText(allLocalized);
            	} else {
            		titleView.setText(downloadedLocalized);
            	}
            	icon.setVisibility(View.GONE);
            	return row;
            }
            
    		PremiumDocument premiumDocument = premiumDocuments.get(position - 1);
    		TextView priceView = (TextView)row.findViewById(R.id.list_complex_caption);
    		priceView.setText(premiumDocument.price);
    		TextView titleView = (TextView)row.findViewById(R.id.list_complex_title);
    		titleView.setText(premiumDocument.name);
            // Shows the icon again, since a recycled filter row may have hidden it.
            icon.setVisibility(View.VISIBLE);
            
            ImageView arrow = (ImageView)row.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, arrow, options);            
            String icon_url = premiumDocument.imageUrl;
            // A null or empty URL falls back to the placeholder bitmap instead of making a loader
            // request.
            if (icon_url != null && icon_url.length() > 0) {
            	imageLoader.displayImage(icon_url, icon, options);
            } else {
            	icon.setImageBitmap(placeHolder);
            }

            priceView.setVisibility(View.VISIBLE);
            ListUtils.enforceTextSizeLimits(ctx, priceView);
            ListUtils.enforceTextSizeLimits(ctx, titleView);
            
			return row;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
		// The filter row toggles the filter only when at least one download has completed;
		// otherwise a dialog is shown instead of an empty filtered list.
		if (position == 0) {
			// This is the filter cell
			if (hasDownloadedPremiumDocs(activity)) {
				downloadedFilter = !downloadedFilter;
				// Reruns the search with the current text and the flipped flag.
				filterList();
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setTitle(SyncEngine.localizeString(activity, "No Downloaded Documents"));
				b.setMessage(SyncEngine.localizeString(activity, "You haven't downloaded any Premium Documents yet. When you do, they will be shown here."));
				b.setCancelable(true);
				b.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.create().show();
			}
			
			return;
		}
		PremiumDocumentFragment premiumDocumentFragment = new PremiumDocumentFragment();
		Bundle args = new Bundle();
		// Takes the id reported by the adapter on screen, so it always matches the row tapped.
		long rowId = id;
		args.putLong("id", rowId);
		premiumDocumentFragment.setArguments(args);
		addFragment(premiumDocumentFragment);
		adapter.clearFocus();
	}
	
	public static boolean hasDownloadedPremiumDocs(Context ctx) {
        // LIMIT 1 because only existence matters: moveToFirst is true exactly when some completed
        // download row exists.
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userPremiumDownloads WHERE completed = 1 LIMIT 1", null);
        boolean result = c.moveToFirst();
        c.close();
        return result;
	}

    /**
     * Parameters are collected in the same order as their placeholders in the SQL: first the
     * completed download server ids, then the search terms for the name clause, then the same
     * terms again for the description clause.
     */
    public QueryResults getPremiumDocumentsCursor(String searchString) {
    	QueryBuilder query = new QueryBuilder("SELECT rowid as _id, name, date, thumbnailUrl, price");
    	query.addFrom("premiumDocuments");
    	List<String> paramList = new ArrayList<String>();
    	// Limit to downloaded documents, if needed
    	if (downloadedFilter) {
        	Cursor bk = null;
    		try {
    			// Each completed download's server id becomes one parameter of the IN list, with
    			// one placeholder per row.
    			bk = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userPremiumDownloads WHERE completed = 1", null);
    			while(bk.moveToNext())
    				paramList.add(bk.getString(0));

    			query.appendAnd("serverId IN (" + Utils.createQueryPlaceholders(bk.getCount()) + ")"); 
    		} finally {
    			if (bk != null)
    				bk.close();
    		}
    	}
    	BooleanSearch searchParser = new BooleanSearch();
    	searchParser.setSearchString(searchString);
		String[] queryParams = searchParser.getQueryParams();
    	// Build the search string
    	if (searchString != null && queryParams.length > 0) {
    		// Search the name
        	String nameQuery = "(" + searchParser.getQuery("name") + ")";
    		// queryParams is added twice, once for each getQuery clause. For example, terms a and
    		// b give the parameters a, b, a, b.
    		QueryBuilder.addParams(paramList, queryParams);
        	// Search the description
        	String descriptionQuery = " OR (" + searchParser.getQuery("description") + ")";
    		QueryBuilder.addParams(paramList, queryParams);
    		query.appendAnd("(" + nameQuery + descriptionQuery + ")");
    	}
    	// upper(name) sorts case-insensitively for ASCII letters.
    	query.addOrder("upper(name)");    	
    	int paramCount = paramList.size();
    	
        return showDb.rawQuery(query.getQuery(), paramList.toArray(new String[paramCount]));    	
    }
}
