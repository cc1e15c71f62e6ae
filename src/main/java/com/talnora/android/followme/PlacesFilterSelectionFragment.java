/*
 * Shows a checkable list of exhibitor categories for one level of a two-level hierarchy and saves
 * the choice in the "FM_Filters" preferences. The list is loaded on a background task. The
 * parentId argument picks the level: "0" lists top-level categories, saved under the primary key,
 * and any other value lists the children of that row, saved under the secondary key. Tapping a
 * top-level category that has visible children pushes a new instance of this fragment for that
 * parent. Every tap commits the preferences and sends a local broadcast so listeners can refresh
 * their exhibitor filter.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlacesFilterSelectionFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	public static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
	public static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
	public static final String UPDATE_EXHIBITOR_FILTER = "updateExhibitorFilter";
	final public static String TAG = "PlacesFilterSelectionFragment";
	String captionContext;
	List<Category> categoryList;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	/**
	 * "0" means the root level; a sub-level fragment gets another value through its "parentId"
	 * argument.
	 */
	String parentId = "0";
	/**
	 * Row id drawn with the checked icon. -1 matches the "No Category" row, so that row is checked
	 * when nothing is stored.
	 */
	int previouslySelectedRowId = -1;
	ListAdapter adapter = null;

	public PlacesFilterSelectionFragment() {
		fragmentTag = TAG;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.filter_selection);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setTimedAction("Filters");
		init();
	}

	private void init() {
		new InitializeFilterSelectionTask().execute();
	}

	private class InitializeFilterSelectionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Arguments are read and fields filled on the worker thread; views are touched only in
			// onPostExecute.
			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey("context")) {
					captionContext = args.getString("context");
				}
				
				if (args.containsKey("parentId")) {
					parentId = args.getString("parentId", "0");
				}
			}

			setActionBarTitle(SyncEngine.localizeString(activity, "Category Filter", "Category Filter", captionContext));

			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", 0);
			// Reset before reading so only the key for this level is used; at parentId "12", for
			// example, only the secondary key is consulted.
			previouslySelectedRowId = -1;
			if ("0".equals(parentId) && myPrefs.contains(PlacesFilterSelectionFragment.PRIMARY_CATEGORY)) {
				previouslySelectedRowId = myPrefs.getInt(PlacesFilterSelectionFragment.PRIMARY_CATEGORY, -1);
			} else if (!"0".equals(parentId) && myPrefs.contains(PlacesFilterSelectionFragment.SECONDARY_CATEGORY)) {				
				previouslySelectedRowId = myPrefs.getInt(PlacesFilterSelectionFragment.SECONDARY_CATEGORY, -1);
			}
			

			categoryList = new ArrayList<Category>();

			// The first row, with rowid -1, lets the user clear the filter. It is added before the
			// query, so the list still has this row if the query fails.
			Category none = new Category();
			none.name = SyncEngine.localizeString(activity, "No Category", "No Category", captionContext);
			none.rowid = -1;
			categoryList.add(none);

			try {
				FMDatabase db = FMDatabase.getDatabase(activity);
				// Lists only categories under this parent that have exhibitors and are not hidden,
				// sorted by sortText and then by name ignoring case.
				QueryResults results = db.rawQuery("SELECT rowid as _id, name FROM categories WHERE parentId = ? AND exhibitorCount > 0 AND hide = 0"
						+ " ORDER BY sortText, upper(name)",
						new String[] { parentId });

				while (results.moveToNext()) {
					Category cat = new Category();
					cat.rowid = results.getLong(0);
					cat.name = results.getString(1);
					categoryList.add(cat);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Built here, but attached to the ListView in onPostExecute on the UI thread.
			adapter = new ExhibitorCategoryAdapter();

			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			ListView lv = (ListView) parentView.findViewById(R.id.category_list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(PlacesFilterSelectionFragment.this);
			
			helpManager.trigger("ch_tmpl_places_exhibitor_categories");
		}

	}

	private class ExhibitorCategoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return categoryList.size();
		}

		@Override
		public Object getItem(int i) {
			return categoryList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return categoryList.get(i).rowid;
		}

		@Override
		public View getView(int i, View v, ViewGroup parent) {

			Category category = categoryList.get(i);

			ListViewHolder holder;

			// Recycled rows reuse the holder stored in the view tag, which avoids repeated
			// findViewById calls.
			if (v == null) {
				holder = new ListViewHolder();

				v = ListUtils.getListLayout(activity);

				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);

				holder.arrow = (ImageView) v.findViewById(R.id.arrow);

				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			holder.listTitle.setText(category.name);

			// A long row id is compared with the int field, so the -1 row is checked when no
			// category is stored.
			if (category.rowid == previouslySelectedRowId) {
				holder.arrow.setImageResource(R.drawable.checked);
			} else {
				holder.arrow.setImageResource(R.drawable.unchecked);
			}

			return v;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
					
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", 0);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		
		Category category = categoryList.get(pos);
		
		// Tapping the row that is already checked at the root level leaves the stored values
		// alone, but can still open the sub-level list.
		boolean reselected = false;
		if (previouslySelectedRowId == (int) category.rowid) {
			reselected = true;
		}
		
		previouslySelectedRowId = (int) category.rowid;
		// Setting the same adapter again redraws the rows, which moves the checked icon to the
		// tapped row.
		updateList();
				
		if ("0".equals(parentId)) {
			if (!reselected) {			
				prefsEditor.putInt(PRIMARY_CATEGORY, previouslySelectedRowId);
				// Choosing a new primary category resets the secondary key to -1, because the old
				// subcategory belongs to another parent.
				prefsEditor.putInt(SECONDARY_CATEGORY, -1);
			}
			
			// if has sub categories display fragment
			if (category.rowid > -1) {
				
				// The "LIMIT 1" query only checks that at least one visible child exists. If the
				// query throws, this stays false and no sub-level opens.
				boolean hasSubcategories = false;
				try {
					FMDatabase db = FMDatabase.getDatabase(activity);
					QueryResults results = db.rawQuery("SELECT rowid as _id FROM categories WHERE parentId = ? AND exhibitorCount > 0 AND hide = 0 LIMIT 1",
							new String[] { String.valueOf(previouslySelectedRowId) });
					
					hasSubcategories = results.moveToFirst();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (hasSubcategories) {
					// Selecting row 12, for example, pushes a list of categories whose parentId is
					// "12", with the same caption context.
					Bundle args = new Bundle();
					args.putString("parentId", Integer.toString(previouslySelectedRowId));
					args.putString("context", captionContext);
					PlacesFilterSelectionFragment filter = new PlacesFilterSelectionFragment();
					filter.setArguments(args);
					
					addFragment(filter);
				}
			}			
		} else {
			// At a sub-level every tap, reselects included, overwrites the secondary key and
			// leaves the primary key untouched.
			prefsEditor.putInt(SECONDARY_CATEGORY, previouslySelectedRowId);
		}
		
		// commit writes synchronously before the broadcast, so receivers that read FM_Filters see
		// the new values.
		prefsEditor.commit();
		updateExhibitorFilter();
	}
	
	public void updateExhibitorFilter() {
        // The intent carries no extras; receivers must read the selection from the preferences.
        Intent intent = new Intent(UPDATE_EXHIBITOR_FILTER);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
	
	protected void updateList() {
		ListView lv = (ListView) parentView.findViewById(R.id.category_list);
		lv.setAdapter(adapter);
	}

	private class Category {
		String name;
		long rowid;
	}

	/**
	 * True when at least one top-level category has exhibitors and is not hidden, using the same
	 * filter as the root list but without sorting.
	 */
	public static boolean hasCategories(Context context) {
		String sqlStr =
	            "SELECT rowid as _id, name FROM categories" +
	            " WHERE parentId = ? AND exhibitorCount > 0  AND hide = 0" +
	            " LIMIT 1";

		return FMDatabase.queryHasResults(
				context,
				sqlStr,
				new String[] { "0" });
	}
}
