/*
 * Shows the books table as a searchable list split into alphabetical sections, and opens a
 * BookFragment for the tapped book. init styles the list from the "default" list metrics, wires up
 * the search box and starts the first load, and every later text change runs filterList again.
 * Each load queries the database in a background task. Then, on the UI thread, it sorts the rows,
 * builds a SeparatedListAdapter of per-section LibraryListAdapters and rebuilds rowIdMap, which
 * onItemClick uses to turn a list position back into a book rowid. The first visible row is saved
 * on pause and restored on resume.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class LibraryFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "LibraryFragment";
	/**
	 * Maps a list position to books.rowid and is rebuilt by each getLibraryAdapter call; positions
	 * taken by section headers have no entry.
	 */
	HashMap<Integer, Long> rowIdMap;
	private static final String CAPTION_CONTEXT = "Books";

	// keys of the item maps used by the list adapter
    private static final String ITEM_TITLE = "name";
    private static final String ITEM_DESCRIPTION = "description";
    private static final String ITEM_IMAGEURL = "imageUrl";
	
	
	/**
	 * One books row as read in getLibraryAdapter; name and sortText come from SortableListData,
	 * and sortText is set to the name before sorting.
	 */
	private class SortableBook extends SortableListData{
		String rowid;
		String description;
		String imageUrl; 

		public SortableBook(Context ctx) {
			super(ctx);
		}
	}
	
	/**
	 * The "table" and "row" objects of the default list metrics; either may be null, and init then
	 * skips that styling.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	String disclosureIconPath;
	/**
	 * Used for the disclosure arrows; book images use the adapter's own options with the gray
	 * library placeholder.
	 */
	DisplayImageOptions imageDisplayOptions;
	ImageLoader imageLoader;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Library");
		init();	
	}
	
	private void init(){
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		tableMetrics=listMetrics.optJSONObject("table");
		rowMetrics=listMetrics.optJSONObject("row");
		disclosureIconPath=SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		 
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		
		initSearchUI(listMetrics);
		
		
		String libraryStr = SyncEngine.localizeString(activity, "Library", "Library", CAPTION_CONTEXT);
		setActionBarTitle(libraryStr);
		String searchHintStr = SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT);
		setSearchBoxHint(searchHintStr + " " + libraryStr);
		
		// Starts the first asynchronous load; the adapter arrives later in onPostExecute, so the
		// styling below is applied to the list before it has rows.
		filterList();
		
		if (isAdded()) {
			etSearchText.setHint(searchHintStr);
			// Each edit reloads the whole list with a new query and nothing debounces typing, so
			// several tasks can be started, and each one that finishes replaces the adapter and
			// rowIdMap.
			etSearchText.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable e) { filterList(); }
			});

			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			// A missing padding object or background-color is skipped, and so is a missing row below.
			if (tableMetrics!=null){
				JSONObject padding=tableMetrics.optJSONObject("padding");
				// The table padding's top and bottom are applied as raw vertical margins of the
				// list, not converted from dp as the separator thickness is; left and right are
				// not used.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (padding != null) {
					params.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				}
				lv.setLayoutParams(params);
				if (tableMetrics.has("background-color")) {
					// Color.parseColor throws IllegalArgumentException for a string it cannot
					// parse, such as an empty one.
					lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
				}
			}
			lv.setOnItemClickListener(this);
			
			// Restores the position saved in onPause when the fragment's view is recreated.
			lv.setSelectionFromTop(scrollPosition, 0);
			
			if (rowMetrics != null && rowMetrics.has("separator")){
				JSONObject separator=rowMetrics.optJSONObject("separator");
				ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				// Thickness is given in dp and converted to pixels; a missing thickness gives 0,
				// so no divider is drawn.
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}

			ImageView disclosure = (ImageView)parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);	
			
			initializationComplete();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView listView = (ListView)parentView.findViewById(android.R.id.list);
		// Only the index of the first visible row is kept, not its pixel offset, so on return that
		// row is aligned to the top.
		scrollPosition = listView.getFirstVisiblePosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Position 0 is skipped because the list already starts at the top.
		if (scrollPosition > 0) {
			ListView listView = (ListView)parentView.findViewById(android.R.id.list);
			listView.setSelectionFromTop(scrollPosition, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// position counts section headers, which is the same numbering getLibraryAdapter used to
		// fill rowIdMap.
		args.putLong("id", rowIdMap.get(position));
		TimedFragment fragment = new BookFragment();
        fragment.setArguments(args);
        addFragment(fragment);
	}

	@Override
	public void filterList() {
		// Reloads from the database instead of filtering the current adapter.
		setupLibraryList();
	}
	
	/**
	 * Adapter for the rows of one section; its items are the maps built by createItem.
	 */
	private class LibraryListAdapter extends BaseAdapter {
		
		Context ctx;
		List<Map<String, String>> items;
		Bitmap placeHolder;
		DisplayImageOptions options;
		
		public LibraryListAdapter (Context ctx, List<Map<String, String>> items) {
			this.ctx= ctx;
			this.items = items;
			// Decoded once per adapter and shown when a book has no image URL.
			this.placeHolder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.slibrarygray);
			this.options = ListUtils.getListDisplayImageOptions(R.drawable.slibrarygray);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself rather than the item map.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder viewHolder;
			View view = v;
			// A recycled row already has its holder, visible caption and image, and arrow icon, so
			// only new rows go through that setup.
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				viewHolder = new ListViewHolder();
				viewHolder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				viewHolder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				viewHolder.listImage = (ImageView) view.findViewById(R.id.button);
				viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);	
				viewHolder.listCaption.setVisibility(View.VISIBLE);
				viewHolder.listImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(disclosureIconPath, viewHolder.arrow, imageDisplayOptions);
				view.setTag(viewHolder);
			}
			else {
				viewHolder = (ListViewHolder) view.getTag();
			}
			
			Map<String, String> item = items.get(position);
			viewHolder.listTitle.setText(item.get("name"));
			viewHolder.listCaption.setText(item.get("description"));
			String imageUrl = item.get("imageUrl");
			String imageUrlToLoad = null;
			// A null or empty URL falls through to the placeholder. Otherwise a locally cached
			// copy is preferred; if there is none, the remote URL is shown and
			// ImageCaching.cacheURL is asked to cache it, with no callback.
			if (imageUrl != null && imageUrl.length() > 0) {
				Uri localPath = ImageCaching.localURLForURL(activity, imageUrl, false);
				if (localPath != null) {
					imageUrlToLoad = localPath.toString();
				}
				else {
					imageUrlToLoad = imageUrl;
					ImageCaching.cacheURL(activity, imageUrl, null);
				}
			}
			if (imageUrlToLoad != null) {
				imageLoader.displayImage(imageUrlToLoad, viewHolder.listImage, options);
			}
			else {
				viewHolder.listImage.setImageBitmap(placeHolder);
			}
			
			// Screen readers get the name and description joined by ". ", for example "Dune. A
			// novel".
			view.setContentDescription(item.get("name") + ". " + item.get("description"));

			return view;
		}
	}

	/**
	 * doInBackground always returns null; onPostExecute ignores that argument and replaces it with
	 * the adapter built from books.
	 */
	private class SearchLibraryTask extends AsyncTask<Void, Void, ListAdapter> {
		
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes that write visible on
		 * the UI thread.
		 */
		QueryResults books;
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			// Runs off the UI thread and reads the search box text. The adapter and rowIdMap,
			// which onItemClick reads on the UI thread, are built in onPostExecute.
			books = getLibraryCursor();
			return null;
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			adapter = getLibraryAdapter(books);
			// The empty view is updated before the adapter is set; when no books match, the
			// adapter has no sections.
			updateEmptyTextView(adapter);
			setListAdapter(adapter);
		}
	}
	
	private void setupLibraryList() {
		SearchLibraryTask task = new SearchLibraryTask();
		task.execute();
	}
	
	private SeparatedListAdapter getLibraryAdapter(QueryResults books) {
		SeparatedListAdapter listAdapter = new SeparatedListAdapter(activity);
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		// list positions start at 1 and each section header takes a position
		int persistantCount = 1;
		rowIdMap = new HashMap<Integer, Long>();
		
		SortableBook b;
		ArrayList<SortableBook> sortedBooksList = new ArrayList<SortableBook>();
		while (books.moveToNext()) {
			b = new SortableBook(activity);
			b.rowid = books.getString(0);
			b.name = books.getString(1);
			b.description = books.getString(2);
			b.imageUrl = books.getString(3);
			b.sortText = b.name;
			sortedBooksList.add(b);
		}
		// The SQL already orders by upper(name), but the rows are sorted again here by
		// SortableListData's ordering before sections are assigned.
		Collections.sort(sortedBooksList);
		
		if(!sortedBooksList.isEmpty()) {
			for (SortableBook book : sortedBooksList) {
				// currentSection and previousSection are inherited fields, and previousSection is
				// set only after the check and addSection, so both still see the preceding book's
				// section. Example: if books one and two share a section and book three starts a
				// new one, they get keys 1 and 2, the new header takes position 3 and book three
				// gets key 4.
				currentSection = book.getSection();					
				if (isListItemInNewSection()) {
					listAdapter.addSection(getSectionTitle(), new LibraryListAdapter(activity, tempList));
					// A fresh list is needed because the section adapter just added still holds
					// the old one.
					tempList = new LinkedList<Map<String, String>>();
					persistantCount+=1;
				}
				previousSection = currentSection;
				tempList.add(createItem(book.name, book.description, book.imageUrl));
				// rowid is read as text from column 0, and parseLong turns it into the id that
				// BookFragment receives.
				rowIdMap.put(persistantCount, Long.parseLong(book.rowid));
				persistantCount+=1;
			}
			// Adds the last section, which the loop only collects and never adds.
			listAdapter.addSection(getSectionTitle(), new LibraryListAdapter(activity, tempList));
		}	
		return listAdapter;
	}
	
	private QueryResults getLibraryCursor() {
		String constraint = etSearchText.getText().toString();
		ShowDatabase db = FMDatabase.getDatabase(activity);
		QueryResults books;
		if (constraint != null && constraint.length() > 0) {
			// The text is bound as a parameter, not spliced into the SQL, but a % or _ in it still
			// acts as a LIKE wildcard. Example: "war" becomes "%war%", which matches any name or
			// description containing it.
			String pattern = "%" + constraint + "%";
			books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl " +
					"FROM books WHERE name LIKE ? OR description LIKE ? " +
					"ORDER BY upper(name)", new String[]{pattern, pattern});
		}
		else {

			// The column order _id, name, description, imageUrl must match the indexes 0 to 3 read
			// in getLibraryAdapter.
			books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl " +
					"FROM books ORDER BY upper(name)", null);
		}
		return books;
	}
	
    /**
     * A null title, description or URL is stored as null, and getView shows the placeholder for a
     * null URL.
     */
    public Map<String, String> createItem(String title, String description, String imageurl) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_DESCRIPTION, description);
        item.put(ITEM_IMAGEURL, imageurl);
        return item;
    }	
}
