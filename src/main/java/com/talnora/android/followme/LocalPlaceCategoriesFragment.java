/*
 * Shows a menu of distinct local place types, plus an "All Places" row, inside a panes layout.
 * init starts InitializeCategoriesTask, whose background step loads theme resources and queries
 * the types. Its onPostExecute then binds the cursor to the list, styles the All row and header,
 * and restores the scroll position that onPause saved. Tapping a type opens
 * LocalPlacesListFragment with that type as its "type" argument; tapping All opens it with no
 * arguments.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class LocalPlaceCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = "LocalPlaceCategoriesFragment";
	public static final String CAPTION_CONTEXT = "LocalPlaces";

	String disclosureIconPath;
	Map<String, ThemeVariable> variables;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	/**
	 * First visible list row, saved in onPause and restored once the categories reload; 0 needs no
	 * restore.
	 */
	int scrollPosition = 0;

	public LocalPlaceCategoriesFragment() {
		fragmentTag = TAG;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return this.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Local Places Categories");

		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);	
		scrollPosition = lv.getFirstVisiblePosition();
	}

	/**
	 * Must run before onPostExecute, which uses imageLoader, disclosureIconPath, menuMetrics and
	 * rowMetrics set here; doInBackground calls it first.
	 */
	protected void initResources() {

		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");

		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

	}

	private void init() {
		new InitializeCategoriesTask().execute();
	}
	
	public void onClick(View v) {
		
		// Nothing opens unless the host activity is a FragmentLauncher.
		if(activity != null && activity instanceof FragmentLauncher) {
			LocalPlacesListFragment listFragment = new LocalPlacesListFragment();
			((PanesActivity)activity).addFragment(this, listFragment);
		}
		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The type is read back from the row's displayed text rather than from the cursor.
		TextView text = (TextView) view.findViewById(R.id.list_complex_title);
		String clickedType = text.getText().toString();
		TimedFragment timedFragment = new LocalPlacesListFragment();
		Bundle args = new Bundle();
		args.putString("type", clickedType);
		timedFragment.setArguments(args);
		
		if(activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, timedFragment);
		}
		
	}
	
	/**
	 * Reads the cursor directly, with column 0 as _id and column 1 as the type. Each call moves
	 * the cursor to the requested position first, because the list asks for rows in any order.
	 */
	private class LocalPlaceAdapter extends BaseAdapter {
		
		QueryResults c;
		
		public LocalPlaceAdapter(QueryResults c) {
			this.c = c;
		}

		public int getCount() {
			return c.getCount();
		}

		public Object getItem(int position) {
			c.moveToPosition(position);
			return c.getString(1);
		}

		public long getItemId(int position) {
			c.moveToPosition(position);
			return c.getLong(0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			// The disclosure icon is loaded only when a row is inflated; recycled rows keep the
			// icon they already show.
			if(rowView == null) {

				rowView = ListUtils.getMenuLayout(activity);
				
				final ImageView disclosureIcon = (ImageView)rowView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);

			}

			c.moveToPosition(position);
			TextView text = (TextView) rowView.findViewById(R.id.list_complex_title);
			text.setText(c.getString(1));

			return rowView;

		}
		
	}
	
	private class InitializeCategoriesTask extends AsyncTask<Void, Void, QueryResults> {

		@Override
		protected QueryResults doInBackground(Void... params) {
			
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));
			
			initResources();
			
			ShowDatabase db = FMDatabase.getDatabase(activity);
			
			// length(type) > 0 drops both null and empty types. Grouping on upper(type) yields one
			// row per type regardless of letter case, and _id is the rowid of one row from that
			// group.
			QueryResults categoriesCursor = db.rawQuery(
				"SELECT rowid as _id, type" + 
				" FROM localPlaces" +
				" WHERE length(type) > 0" +
				" GROUP BY upper(type)" +
				" ORDER BY upper(type)",
				null
			);
			
			return categoriesCursor;
			
		}
		
		@Override
		public void onPostExecute(QueryResults categoriesCursor) {
			
			final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			
			lv.setAdapter(new LocalPlaceAdapter(categoriesCursor));
			lv.setOnItemClickListener(LocalPlaceCategoriesFragment.this);
			
			// Restores the position saved in onPause now that the reloaded list has its adapter.
			if(scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
			}
			
			final LinearLayout all = (LinearLayout)parentView.findViewById(R.id.allButton);
			
			LinearLayout.LayoutParams menuLayoutPrams;
			if(all.getLayoutParams() != null) {
				menuLayoutPrams = (LinearLayout.LayoutParams) all.getLayoutParams();
			} else {
				menuLayoutPrams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			}
			
			ListUtils.applyMenuLayout(activity, all, menuLayoutPrams);
			final TextView title = (TextView)all.findViewById(R.id.list_complex_title);
			title.setText(SyncEngine.localizeString(activity, "All Places", "All Places", CAPTION_CONTEXT));
			all.setOnClickListener(LocalPlaceCategoriesFragment.this);
			
			final ImageView disclosureIcon = (ImageView)all.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
			
			final RelativeLayout groupsHeader = (RelativeLayout)findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams layoutParams;
			if(groupsHeader.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			}
			
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			// Side margins come from the menu metrics' item-container padding, while top and
			// bottom use the shared vertical menu margin.
			final int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			final JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);

			final TextView browse = (TextView)findViewById(R.id.list_header_title);
			browse.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));
			
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			
			helpManager.trigger("ch_tmpl_local_places_menu");

		}

	}
	
}
