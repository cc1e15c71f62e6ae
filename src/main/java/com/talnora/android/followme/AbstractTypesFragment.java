/*
 * Shows a menu of the distinct paper types in the papers table and opens the abstracts list
 * filtered by the tapped type. onActivityCreated starts InitializeTypesTask. Its onPreExecute
 * shows a progress dialog and loads theme metrics, its doInBackground builds one Bundle per type
 * holding both the stored value and a capitalized label, and its onPostExecute attaches the
 * adapter, styles the "All" button and header, restores the saved scroll row and dismisses the
 * dialog. The adapter displays the label, while a row tap forwards the stored value.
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

public class AbstractTypesFragment extends TimedFragment implements AdapterView.OnItemClickListener{
	
	public final static String TAG = "AbstractTypesFragment";

	String category="";
	String type="";
	JSONObject menuMetrics, rowMetrics;
    
    String disclosureIconPath;
    
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    
    /**
     * Set in onPause to the first visible row and applied once after the list is rebuilt, then
     * reset to 0.
     */
    int scrollPosition = 0;
    
    private static final String CAPTION_CONTEXT = "Abstracts";

	public AbstractTypesFragment() {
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

		final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	/**
	 * getItemAtPosition returns the adapter's Bundle for that row, so the tap reads its data
	 * directly instead of the row's text.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle args = new Bundle();
		// The stored paperType, not the capitalized title shown
		args.putString("type", ((Bundle) parent.getItemAtPosition(position)).getString("type"));
		AbstractsListFragment list = new AbstractsListFragment();
		list.setArguments(args);
		addFragment(this, list);
	}

	
	/**
	 * Pushes the abstracts list without any arguments, so no type is passed, unlike a row tap.
	 */
	public void allAbstractsClicked(){
		
		AbstractsListFragment list = new AbstractsListFragment();
		addFragment(this, list);
	}
	
	private void init(){
		
		new InitializeTypesTask().execute();

	}


	public class AbstractsTypeAdapter extends BaseAdapter{

		Context ctx;
		List<Bundle> items;
		
		public AbstractsTypeAdapter(Context ctx, List<Bundle> items){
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
			// The icon is loaded only when a row view is first built; recycled rows reuse their
			// holder and get a new title only.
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
			// Shows the capitalized "paperType"; "type" holds the stored value.
			holder.listTitle.setText(data.getString("paperType"));
			
			return v;
		}
		
	}
	
	
	private class InitializeTypesTask extends AsyncTask<Void, Void, ListAdapter>{

		String allText, browseByText;
		
		@Override
		protected void onPreExecute() {
			// The dialog stays up across the background query and is dismissed as the last step of
			// onPostExecute.
			showProgressDialog();
			setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"));
			setTimedAction("Abstract Categories");

			allText = SyncEngine.localizeString(activity, "All %%Abstracts%%", "All %%Abstracts%%", "Abstracts");
			browseByText = SyncEngine.localizeString(activity, "Browse by %%Type%%", "Browse by %%Type%%", "Abstracts");
			
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			rowMetrics = menuMetrics.optJSONObject("row");
			
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			
				// NULL and empty types are excluded, which guarantees that every value reaching
				// the capitalization below has at least one character. GROUP BY returns one row
				// per exact value, so values that differ only in case appear as separate rows.
				QueryResults listItems = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, paperType FROM papers WHERE " +
																			"paperType IS NOT NULL AND paperType != '' GROUP BY paperType ORDER BY paperType COLLATE NOCASE",
																			null);
					
			
			List<Bundle> items = new ArrayList<Bundle>();
			while(listItems.moveToNext()){
				Bundle bundle = new Bundle();
				bundle.putLong("_id", listItems.getLong(0));
				bundle.putString("type", listItems.getString(1));
				// Only the first character is upper-cased, using the default locale, and the rest
				// is kept as stored. For example, "poster" becomes "Poster" and "oral session"
				// becomes "Oral session".
				bundle.putString("paperType", listItems.getString(1).substring(0, 1).toUpperCase().concat(listItems.getString(1).substring(1,listItems.getString(1).length())));
				items.add(bundle);
			}
			return new AbstractsTypeAdapter(activity, items);
		}
		
		@Override
		protected void onPostExecute(ListAdapter adapter) {
			// lv is reused below to restore the scroll row after the adapter is set.
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
	        lv.setAdapter(adapter);
	        lv.setOnItemClickListener(AbstractTypesFragment.this);
	        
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
			// Margins use the theme's item-container left and right padding plus ListUtils'
			// vertical margin, and they are then re-applied with setLayoutParams.
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			layoutParams.setMargins(padding.optInt("left"), verticalPadding,
								    padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);
			
			// Restoring after setAdapter matters because the list has no rows to scroll to before
			// then.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			dismissProgressDialog();
		}
	}
	
}
