/*
 * Shows a menu of abstract categories from the papers table, or the subcategories of one category
 * when the fragment gets a "category" argument, optionally filtered by a "type" argument matched
 * against paperType. onActivityCreated starts InitializeCategoriesTask. Its onPreExecute reads the
 * arguments into the category and type fields and loads theme metrics. Its doInBackground picks
 * one of four queries from those fields and builds the adapter, and onPostExecute attaches the
 * adapter and styles the "All" button and the header. Taps on rows and on the "All" button read
 * the same fields to decide which fragment to push next and with which arguments.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AbstractCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener{

	public final static String TAG = "AbstractCategoriesFragment";
	
	/**
	 * Empty means the top-level category list; a non-empty value means this instance lists that
	 * category's subcategories. It stays empty until onPreExecute copies the argument, so it must
	 * not be read before the task starts.
	 */
	String category="";
	/**
	 * Empty means no paperType filter; both the queries and the arguments passed onward skip it
	 * when empty.
	 */
	String type="";
	JSONObject menuMetrics, rowMetrics;
    
    String disclosureIconPath;
    
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    
    /**
     * Holds the first visible row saved in onPause, so that when the view is rebuilt and the task
     * runs again the list returns to the same row; 0 means nothing to restore.
     */
    int scrollPosition = 0;
    
    private static final String CAPTION_CONTEXT = "Abstracts";

	public AbstractCategoriesFragment() {
		super();
		this.fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.init();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list is read from parentView, the root returned by onCreateView, so this assumes the
		// view still exists at pause time.
		final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	/**
	 * The tapped row's title text is the category or subcategory name itself, so it is both the
	 * query parameter and the argument passed on. At the top level a category with subcategories
	 * opens another instance of this fragment one level down, and one without opens the abstracts
	 * list directly. Example: tapping "Oncology" with subcategories "Breast" and "Lung" pushes a
	 * category fragment with category "Oncology"; tapping "Breast" there pushes the list with
	 * category "Oncology" and subcategory "Breast".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TimedFragment categories;
		if(category.length() == 0){
			// Only non-null, non-empty subcategories count, matching the filter used when listing
			// subcategories, so the next level is never opened empty.
			if(FMDatabase.queryHasResults(activity, "SELECT subcategory FROM papers WHERE category = ? AND subcategory IS NOT NULL AND length(subcategory) > 0",
										  new String[]{((TextView)view.findViewById(R.id.list_complex_title)).getText().toString()})){
				Bundle args = new Bundle();
				args.putString("category",
						((TextView)view.findViewById(R.id.list_complex_title)).getText().toString());
				// Passed even when empty; the next instance then reads "" and treats it as no
				// filter.
				args.putString("type", type);
				categories = new AbstractCategoriesFragment();
				categories.setArguments(args);
				addFragment(this, categories);				
			} else {
				Bundle args = new Bundle();
				args.putString("category",
						((TextView)view.findViewById(R.id.list_complex_title)).getText().toString());
				if(type.length() > 0) {
					args.putString("type", type);
				}
				categories = new AbstractsListFragment();
				categories.setArguments(args);
				addFragment(this, categories);
			}
		} else {
			// Subcategory level: both the remembered category and the tapped subcategory are
			// passed, so the list is narrowed by both.
			Bundle args = new Bundle();
			args.putString("category", category);
			args.putString("subcategory",
					((TextView)view.findViewById(R.id.list_complex_title)).getText().toString());
			if(type.length() > 0) {
				args.putString("type", type);
			}
			categories = new AbstractsListFragment();
			categories.setArguments(args);
			addFragment(this, categories);
		}
	}

	private void init(){
		new InitializeCategoriesTask().execute();
	}
	
	
	/**
	 * Each item is a Bundle holding "_id" and "category". getItemId returns the position rather
	 * than the stored _id.
	 */
	public class AbstractsCategoriesAdapter extends BaseAdapter{

		Context ctx;
		List<Bundle> items;
		
		public AbstractsCategoriesAdapter(Context ctx, List<Bundle> items){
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

		public View getView(int position, View v, ViewGroup parent) {

			ListViewHolder holder;
			Bundle data = items.get(position);
			// A new row view is built only when there is none to recycle. The disclosure icon is
			// loaded only here, because a recycled row keeps its icon and only the title changes.
			if (v == null) {
				v = ListUtils.getMenuLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}
			// The subcategory queries alias subcategory as category, so this single key serves
			// both levels.
			holder.listTitle.setText(data.getString("category"));
			
			return v;
		}
		
	}
	
	
	private class InitializeCategoriesTask extends AsyncTask<Void, Void, ListAdapter>{

		String allText, browseByText;
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the category and type
			// fields are set before the queries read them.
			setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"));
			setTimedAction("Abstract Categories");

			allText = SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", "Abstracts");
			browseByText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", "Abstracts");
			
			Bundle extras = getArguments();
			if(extras != null && extras.containsKey("category")){
				category = extras.getString("category");
				// With a category argument the "All" label names that category, for example the
				// localized "All" followed by " Oncology".
				allText = SyncEngine.localizeString(activity, "All", "All", "Abstracts") + " " + category;
				browseByText = SyncEngine.localizeString(activity, "Browse by %%Subcategory%%", "Browse by %%Subcategory%%", "Abstracts");
			}
			if(extras != null && extras.containsKey("type")){
				type = extras.getString("type");
			}
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			QueryResults listItems;
			// Four query shapes cover category set or not, crossed with type set or not. GROUP BY
			// yields one row per distinct name, and COLLATE NOCASE sorts without regard to case.
			// The _id is the rowid of a row inside each group.
			if(category.length() > 0){
				if(type.length() > 0){
					listItems = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, subcategory as category FROM papers WHERE " +
																   "category = ? AND subcategory IS NOT NULL AND paperType = ? " +
																   "AND length(subcategory) > 0 GROUP BY subcategory ORDER BY subcategory COLLATE NOCASE ",
																   new String[]{category, type});
				} else {
					listItems = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, subcategory as category FROM papers WHERE " +
																   "category = ? AND subcategory IS NOT NULL AND length(subcategory) > 0 " +
																   "GROUP BY subcategory ORDER BY subcategory COLLATE NOCASE",
																   new String[]{category});
				}
			} else {
				if(type.length() > 0){
					listItems = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, category FROM papers WHERE " +
																   "category IS NOT NULL AND paperType = ? AND length(category) > 0 " +
																   "GROUP BY category ORDER BY category COLLATE NOCASE",
																   new String[]{type});
				} else {
					listItems = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, category FROM papers WHERE " +
																   "category IS NOT NULL AND length(category) > 0 GROUP BY category " +
																   "ORDER BY category COLLATE NOCASE",
																   null);
				}
			}
			// The cursor is copied into plain Bundles so the adapter does not depend on it once
			// the rows are built.
			List<Bundle> items = new ArrayList<Bundle>();
			while(listItems.moveToNext()){
				Bundle bundle = new Bundle();
				bundle.putLong("_id", listItems.getLong(0));
				bundle.putString("category", listItems.getString(1));
				items.add(bundle);
			}
			return new AbstractsCategoriesAdapter(activity, items);
		}
		
		@Override
		protected void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
	        lv.setAdapter(adapter);
	        // The listener is attached only after the adapter, so taps can only arrive once the
	        // category and type fields are set.
	        lv.setOnItemClickListener(AbstractCategoriesFragment.this);
	        
	        ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
	        ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));
	        
	        // Format the All Abstracts Button
			LinearLayout allExhibitors = (LinearLayout) findViewById(R.id.allButton);
			allExhibitors.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					allAbstractsClicked();
				}
			});

			LayoutParams menuLayoutPrams;
			// The cast assumes existing params are LinearLayout.LayoutParams; when there are none,
			// full-width wrap-content params are used.
			if(allExhibitors.getLayoutParams() != null){
				menuLayoutPrams = (LayoutParams) allExhibitors.getLayoutParams();
			} else {
				menuLayoutPrams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, allExhibitors, menuLayoutPrams);

			TextView title = (TextView)allExhibitors.findViewById(R.id.list_complex_title);
			title.setText(allText);
			ImageView disclosureIcon = (ImageView)allExhibitors.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
			
			RelativeLayout groupsHeader = (RelativeLayout)findViewById(R.id.groupsHeader);
			LayoutParams layoutParams;
			if(groupsHeader.getLayoutParams() != null){
				layoutParams = (LayoutParams) groupsHeader.getLayoutParams();
			} else {
				layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			TextView browse = (TextView)groupsHeader.findViewById(R.id.list_header_title);
			browse.setText(browseByText);
			
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			// Horizontal margins come from the theme's item-container padding and vertical margins
			// from ListUtils. setLayoutParams is called again afterward so that the edited margins
			// take effect.
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			layoutParams.setMargins(padding.optInt("left"), verticalPadding,
								    padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);
			ListView listView = (ListView) parentView.findViewById(android.R.id.list);
			// Restores the saved row once and then clears it, so a later reload without a pause
			// starts at the top.
			if (scrollPosition > 0) {
				listView.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
		}
	}

	
	/**
	 * Opens the full abstracts list, narrowed only by whichever of category and type are
	 * non-empty; at the top level with no type it passes an empty Bundle.
	 */
	public void allAbstractsClicked(){
		Bundle args = new Bundle();
		if(category.length() > 0){
			args.putString("category", category);
		}
		if(type.length() > 0){
			args.putString("type", type);
		}
		AbstractsListFragment list = new AbstractsListFragment();
		list.setArguments(args);
		addFragment(this, list);
	}
	

}
