/*
 * Shows one level of a product category tree (columns level1 to level3 of productCategories) as a
 * list and drills down on tap. An AsyncTask reads the path of already chosen names from the
 * "categories" argument, loads menu metrics and the distinct names of the next level off the UI
 * thread, then binds them to the list and styles the "All" row and the header. Tapping a row opens
 * either this fragment one level deeper or a ProductsListFragment, and the "All" row opens the
 * products list for the current path. The list position is saved in onPause and restored after the
 * next load.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	
    public static final String TAG = "ProductCategoryFragment";
	private static final String CAPTION_CONTEXT = "Products";
	/**
	 * Chosen names from the outermost level inward; its size picks the column listed, so size 0
	 * lists level1. It is replaced in onPreExecute, so it is null until init has run.
	 */
	private ArrayList<String> categories;
	String disclosureIconPath;
	JSONObject menuMetrics;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	/**
	 * First visible row, saved in onPause and used once by onPostExecute before being reset to 0.
	 */
	int scrollPosition = 0;
	
	public ProductCategoryFragment() {
		fragmentTag = TAG;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Product Categories");
        init();
    }
    
	public void onPause() {
		super.onPause();
		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Kept so that returning from a deeper fragment shows the list at the same row instead of
		// the top.
		scrollPosition = lv.getFirstVisiblePosition();
	}
    
    protected void init() {
    	new InitializeFragmentTask().execute();
    }

	@Override
	public void onClick(View v) {
        Fragment f = new ProductsListFragment();
        Bundle args = new Bundle();
        // At the top level the path is empty and the key is left out, so the products list gets an
        // empty bundle.
        if (categories.size() > 0) {
            args.putSerializable("categories", categories);
        }
        f.setArguments(args);
		// The navigation call runs only when the activity implements FragmentLauncher, and the
		// activity is then used as a PanesActivity.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, f);
		}
	}
	
	/**
	 * Lists the distinct names one level below the given path. For ["A"] the level is 2 and the
	 * SQL becomes "SELECT rowId as _id, level2 FROM productCategories WHERE level1 = ? AND level2
	 * IS NOT NULL GROUP BY level2" with args ["A"]. For an empty path it filters only on level1 IS
	 * NOT NULL and passes null args. Only the first two path entries are bound.
	 */
	public static QueryResults getCategoriesCursor(Context ctx, ArrayList<String> categories) {
		int level = categories.size() + 1;
		ArrayList<String> args = new ArrayList<String>();
        // The text ends with an open "level1 " so each branch below can append "= ? AND " plus the
        // next column name.
        StringBuilder query = new StringBuilder(
			"SELECT rowId as _id, level" + level + " " +
            "FROM productCategories " + 
            "WHERE " +
                "level1 ");
        if (categories.size() > 0) {
            query.append("= ? AND " +
                    "level2 ");
            args.add(categories.get(0));
        }
        if (categories.size() > 1) {
            query.append("= ? AND " +
                    "level3 ");
            args.add(categories.get(1));
        }
        // Closes whichever column was left open; GROUP BY folds rows sharing the same name into
        // one list entry.
        query.append("IS NOT NULL " +
                "GROUP BY level"+ level);
        
		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(),
				args.isEmpty() ? null : args.toArray(new String[args.size()]));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
	    // check to see what level this selection is at
	    String query =  "SELECT level" + (categories.size() + 1) + " " +
	                    "FROM productCategories " +
	                    "WHERE rowId = ? AND " +
                        "level" + (categories.size() + 1) + " IS NOT NULL";
	    QueryResults categoryName = FMDatabase.getDatabase(activity).rawQuery(query, new String[]{Long.toString(rowId)});
	    // If no row matches, the tap does nothing.
	    if (categoryName.moveToFirst()) {
	        // A copy, so this fragment's own path stays unchanged when it is revisited.
	        ArrayList<String> newCategories = new ArrayList<String>(categories);
            newCategories.add(categoryName.getString(0));
	        QueryResults next = null;
            // Checks whether anything exists below the new path. Example: path ["A"], tap "B",
            // newCategories is ["A","B"], so level3 is checked under A and B. With three names
            // next stays null and the products list always opens.
            if (newCategories.size() == 1) {
	            next =    FMDatabase.getDatabase(activity).rawQuery(
	                            "SELECT level2 " +
	                            "FROM productCategories " +
	                            "WHERE " +
	                                "level1 = ? AND " +
	                                "level2 IS NOT NULL", 
	                            new String[] { newCategories.get(0) });
	        } else if (newCategories.size() == 2) {
	            next =    FMDatabase.getDatabase(activity).rawQuery(
	                            "SELECT level3 " +
	                            "FROM productCategories " +
	                            "WHERE " +
	                                "level1 = ? AND " +
	                                "level2 = ? AND " +
	                                "level3 IS NOT NULL", 
	                            new String[] { newCategories.get(0), newCategories.get(1) });
	        }
	        // Another category level opens only if the probe returns a first row with a non-null
	        // value; otherwise the path is final and its products are shown.
	        if (next != null && next.moveToFirst() && !next.isNull(0)) {
	            Fragment f = new ProductCategoryFragment();
	            Bundle args = new Bundle();
	            args.putSerializable("categories", newCategories);
	            f.setArguments(args);
	    		if (activity != null && activity instanceof FragmentLauncher) {
	    			((PanesActivity)activity).addFragment(this, f);
	    		}
	        } else {
	            Fragment f = new ProductsListFragment();
                Bundle args = new Bundle();
                args.putSerializable("categories", newCategories);
                f.setArguments(args);
	            if (activity != null && activity instanceof FragmentLauncher) {
	                ((PanesActivity)activity).addFragment(this, f);
	            }
	        }
	    }
	}
	
	/**
	 * onPreExecute must set categories before doInBackground builds the query from it;
	 * onPostExecute then binds the cursor on the UI thread.
	 */
	private class InitializeFragmentTask extends AsyncTask <Void, Void, QueryResults> {
		@Override
		public void onPreExecute() {
			showProgressDialog();
            setActionBarTitle(SyncEngine.localizeString(activity, "Product Categories", "Product Categories", CAPTION_CONTEXT));
			
			// Default empty path for the top level when no arguments were given.
			categories = new ArrayList<String>();
			Bundle extras = getArguments();
			if (extras != null && extras.containsKey("categories")) {
			    categories = extras.getStringArrayList("categories");
			    
			    // update categories title
			    String allCats = "";
			    // Joins the path for the "All" label, for example ["A","B"] gives "A, B" and ["A"]
			    // gives "A".
			    if (categories.size() == 1) {
			        allCats = categories.get(0);
			    } else {
	                for (int i = 0; i < categories.size(); i++) {
	                    allCats += categories.get(i);
	                    if (i < categories.size() - 1) {
	                        allCats += ", ";
	                    }
	                }
			    }
			    final String allText = allCats;
		        final TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
			    activity.runOnUiThread(new Runnable() {
		            public void run() {
		    	        all.setText(SyncEngine.localizeString(activity, "All") + " " + allText);
		            }
		        });
			}
		}
		
		@Override
		protected QueryResults doInBackground(Void... params) {
			// tableMetrics and rowMetrics come from the same "default" menu; rowMetrics supplies
			// the disclosure icon and the row separator used later.
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			tableMetrics = menuMetrics.optJSONObject("table");
			rowMetrics = menuMetrics.optJSONObject("row");
        	
        	imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        	imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
        	
		    QueryResults cursor = getCategoriesCursor(activity, categories);
		    return cursor;
		}
		
		@Override
		public void onPostExecute(final QueryResults c) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			
			lv.setAdapter(new MenuQueryAdapter(activity, c, disclosureIconPath));
			lv.setOnItemClickListener(ProductCategoryFragment.this);
						
			// Only a saved position is restored, and resetting it makes a later fresh load start
			// at the top.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

            LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
            LayoutParams menuLayoutPrams;
            // Existing params are reused so their values stay in place; otherwise match-parent
            // width and wrap-content height are used.
            if (all.getLayoutParams() != null) {
                menuLayoutPrams = (LayoutParams) all.getLayoutParams();
            } else {
                menuLayoutPrams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyMenuLayout(activity, all, menuLayoutPrams);


            
            TextView title = (TextView) all.findViewById(R.id.list_complex_title);
            title.setText(SyncEngine.localizeString(activity, "All %%Products%%", "All %%Products%%", CAPTION_CONTEXT));
            // Taps on the "All" row go to onClick, which opens the products list for the current
            // path.
            all.setOnClickListener(ProductCategoryFragment.this);

	        ImageView disclosureIcon = (ImageView) all.findViewById(R.id.arrow);
	        imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
	        
            RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
            LayoutParams layoutParams;
            if (groupsHeader.getLayoutParams() != null) {
                layoutParams = (LayoutParams) groupsHeader.getLayoutParams();
            } else {
                layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
            
            int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
            // Horizontal margins come from the menu's item-container padding, vertical ones from
            // ListUtils.
            JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
            layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
            groupsHeader.setLayoutParams(layoutParams);
            
            TextView browse = (TextView) findViewById(R.id.list_header_title);
            browse.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT));

	        ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);

			// Closes the dialog opened in onPreExecute once the list and header are ready.
			dismissProgressDialog();
			helpManager.trigger("ch_tmpl_products_menu");
		}
	}

}
