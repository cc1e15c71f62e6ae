/*
 * Shows the visible exhibitor categories under one parent as a tappable list, with an "All
 * Exhibitors" row and a "Browse by Category" header above it, and picks which exhibitor screen to
 * open for a set of link parameters. InitializeCategoriesTask runs first: its background step
 * loads theme metrics, the image loader and the category rows into fields. Its UI step then binds
 * the adapter and styles the header rows, and ExhibitorCategoriesAdapter reads those same fields
 * for each row. Tapping a category opens ExhibitorsListFragment filtered by that category's rowid.
 * The list's scroll position is saved in onPause and restored the next time the task binds the
 * list.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ExhibitorCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public final static String TAG = "ExhibitorCategoryFragment";
    private final static String CAPTION_CONTEXT = "Exhibitors";

    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    String disclosureIconPath;
    JSONObject menuMetrics;
    JSONObject rowMetrics;
    String language;
    /**
     * First visible list row, saved in onPause and applied in onPostExecute only when greater than
     * 0, so a fresh fragment starts at the top.
     */
    int scrollPosition = 0;

    public ExhibitorCategoryFragment() {
        fragmentTag = TAG;
    }
    
    /**
     * Checks the keys in a fixed order: "category", then "location", then "exhibitor", then a
     * fallback menu choice. For category and location, the server id is mapped to a local rowid.
     * If no row matches, rowid stays 0 and a list fragment is still returned with 0 as its filter.
     * An "exhibitor" key returns a detail fragment only when the exhibitor exists; otherwise it
     * falls through to the menu choice.
     */
    public static TimedFragment handleExhibitorsFragmentAction(Context ctx, HashMap<String, String> parameters) {
    	TimedFragment ret;
        Bundle args = new Bundle();
        if (parameters.containsKey("category")) {
        	long rowid = 0;
        	QueryResults c =
        			FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM categories WHERE serverId = ?", new String[] { parameters.get("category") });
        	if (c.moveToFirst()) {
        		rowid = c.getLong(0);
        	}
            ret = new ExhibitorsListFragment();
            args.putLong("categoryId", rowid);
            ret.setArguments(args);
        } else if (parameters.containsKey("location")) {
        	long rowid = 0;
        	QueryResults c =
        			FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[] { parameters.get("location") });
        	if (c.moveToFirst()) {
        		rowid = c.getLong(0);
        	}
            ret = new ExhibitorsListFragment();
            args.putLong("locationId", rowid);
            ret.setArguments(args);
        } else {
            if (parameters.containsKey("exhibitor")) {
                QueryResults cur =
                        FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor") });
                if (cur.moveToFirst()) {
                    ret = new ExhibitorDetailFragment();
                    args.putLong("id", cur.getLong(0));
                    ret.setArguments(args);
                    return ret;
                }
            }
        	try {
        		// LIMIT 2 caps the count at 2, so getCount() > 1 means exhibitors sit in at least
        		// two distinct places without counting them all.
        		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(
        				"SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId " +
        				"WHERE boothExhibitors.exhibitorId IS NOT NULL " +
        				"LIMIT 2", null);
    		    // Four outcomes. With visible top-level categories and 2 or more places, the
    		    // result is the launcher. With categories and at most 1 place, it is this category
    		    // list. With no categories and 2 or more places, it is the locations list. With
    		    // neither, it is the plain exhibitors list.
    		    if ( FMDatabase.queryHasResults(ctx,
    		            "SELECT rowid FROM categories WHERE hide = 0 AND parentServerId is NULL AND exhibitorCount > 0 LIMIT 1", null)
        		   ) {
        		    if (c.getCount() > 1)
        		        ret = new ExhibitorLauncherFragment();
        		    else
        		        ret = new ExhibitorCategoryFragment();
        		} else {
        		    if (c.getCount() > 1) {
        		        ret = new ExhibitorLocationsFragment();
        		    } else {
                        ret = new ExhibitorsListFragment();
        		    }
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        		FMApplication.handleSilentException(e);
        		ret = new ExhibitorsListFragment();
        	}
        }
    	return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_categories);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onPause() {
		super.onPause();
		// Assumes parentView still holds the list inflated in onCreateView.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
    }

    private void init() {
    	new InitializeCategoriesTask().execute();
    }
    
    /**
     * doInBackground fills the outer fields (metrics, imageLoader, disclosureIconPath, language)
     * that onPostExecute and the adapter's getView dereference. The adapter is therefore only
     * attached after those fields are set.
     */
    private class InitializeCategoriesTask extends AsyncTask<Void, Void, ListAdapter> {
        String allExhibitorsText;
        String browseByText;
        Drawable listSeparatorImage;

    	private long parentId = 0;
    	boolean launcherSelection = false;
    	
    	@Override
    	protected void onPreExecute() {
    		showProgressDialog();
    	}

        @Override
        protected ListAdapter doInBackground(Void... nothing) {
            Bundle args = getArguments();
            // The "launcher" key is set by ExhibitorLauncherFragment.launchFragment. When present,
            // the title becomes "Categories" and onPostExecute hides the All Exhibitors row and
            // the header.
            launcherSelection = (args != null && args.containsKey("launcher"));
            if (launcherSelection) {
                setActionBarTitle(SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
            } else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
            }
            setTimedAction("Exhibitor Categories");

            language = SyncEngine.getLanguage(activity);
            menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
            rowMetrics = menuMetrics.optJSONObject("row");

            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));

        	Bundle extras = getArguments();
            // Without a "parentId" argument the query uses parentid = 0, which lists the top
            // level.
            if (extras != null && extras.containsKey("parentId")) {
                parentId = extras.getLong("parentId");
            }
            
            ArrayList<ExhibitorCategory> categories = new ArrayList<>();

            // Only categories that are not hidden and have at least one exhibitor are listed,
            // ordered by sortText and then by case-insensitive name. Column 0 is the rowid, later
            // returned by getItemId.
            QueryResults cat = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories " +
                    "WHERE parentid = ? AND exhibitorCount > 0 and hide = 0 " +
                    "ORDER BY sortText, upper(name)",
                    new String[] { Long.toString(parentId) });
            while (cat.moveToNext()) {
                ExhibitorCategory category = new ExhibitorCategory();
                category.rowId = cat.getLong(0);
                category.name = cat.getString(1);
                // The label is the translated name plus the count in parentheses, e.g. name "Food"
                // with exhibitorCount 12 gives "Food (12)" when no translation differs. The rowid
                // is passed as a string for the translation lookup.
                category.nameTranslated = Utils.getCategoryTranslation(activity, "name", cat.getString(1), language, cat.getString(0)) +
                    " (" + cat.getString(2) + ")";
                categories.add(category);
            }
            
            allExhibitorsText = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
            browseByText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);
            listSeparatorImage = ListUtils.getListSeparatorImage(activity);

            ExhibitorCategoriesAdapter adapter = new ExhibitorCategoriesAdapter(activity, categories);

            return adapter;
        }
        @Override
    	public void onPostExecute(ListAdapter adapter) {
	        // Runs on the UI thread, so all view work happens here rather than in doInBackground.
	        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
	        lv.setAdapter(adapter);
	        lv.setOnItemClickListener(ExhibitorCategoryFragment.this);
	        if (scrollPosition > 0) {
	            lv.setSelectionFromTop(scrollPosition, 0);
	        }

            // Row separator and table styling come from the "default" menu metrics loaded in the
            // background step.
            ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
            ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));

	        LinearLayout allExhibitors = (LinearLayout)findViewById(R.id.allExhibitorsButton);
    		RelativeLayout groupsHeader = (RelativeLayout)findViewById(R.id.groupsHeader);

            // In launcher mode the category list stands alone, because the launcher already offers
            // an All Exhibitors entry.
            if (launcherSelection) {
                allExhibitors.setVisibility(View.GONE);
                groupsHeader.setVisibility(View.GONE);
            } else {
                allExhibitors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment f = new ExhibitorsListFragment();
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(
                            ExhibitorCategoryFragment.this, f);
                        }
                    }
                });

                // Reuses the row's existing LinearLayout params when present, otherwise starts
                // from full width and wrap-content height before applyMenuLayout styles it.
                LinearLayout.LayoutParams menuLayoutPrams = (allExhibitors.getLayoutParams() != null) ?
                    (LinearLayout.LayoutParams) allExhibitors.getLayoutParams() :
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                ListUtils.applyMenuLayout(activity, allExhibitors, menuLayoutPrams);
    		
                TextView title = (TextView)allExhibitors.findViewById(R.id.list_complex_title);
                title.setText(allExhibitorsText);

                LinearLayout.LayoutParams layoutParams = (groupsHeader.getLayoutParams() != null) ? (LinearLayout.LayoutParams) groupsHeader.getLayoutParams() :
                    new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                //Used to create header similar in styling to the header on other menus
                ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
                TextView browse = (TextView)groupsHeader.findViewById(R.id.list_header_title);
                browse.setText(browseByText);

                // The header's top and bottom margins both use the vertical menu margin. Its left
                // and right margins come from the item-container padding in the menu metrics.
                int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
                //Used in case the All Exhibitors and Browse row have left and right horizontal padding
                JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
                layoutParams.setMargins(padding.optInt("left"), (verticalPadding), padding.optInt("right"), verticalPadding);
                groupsHeader.setLayoutParams(layoutParams);
            }

            // This runs in both modes, so the icon is loaded even when the row is hidden.
            ImageView disclosureIcon =(ImageView) allExhibitors.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);

            JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
            JSONObject listRowMetrics = listMetrics.optJSONObject("row");
            // The divider is applied only when the default list metrics define row.separator. The
            // colour string goes through Color.parseColor and the thickness is converted from dp
            // to pixels.
            if (listRowMetrics != null && listRowMetrics.has("separator")) {
                JSONObject separator = listRowMetrics.optJSONObject("separator");
                ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
                lv.setDivider(color);
                lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
            }

	        // The dialog opened in onPreExecute is dismissed only after all views are set up.
	        dismissProgressDialog();
			helpManager.trigger("ch_tmpl_exhibitors_menu");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment f = new ExhibitorsListFragment();
        Bundle args = new Bundle();
        args.putLong("categoryId", id);
        f.setArguments(args);
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(
                    this, f);
        }
        parent.clearFocus();    
        }
    
    
    private static class ExhibitorCategory {
        long rowId;
        String name;
        int exhibitorCount;
        String nameTranslated;
    }

    /**
     * Uses the view-holder pattern. The disclosure icon is loaded only when a new row view is
     * created, and recycled rows keep it. Only the title is rebound for each position.
     */
    private class ExhibitorCategoriesAdapter extends BaseAdapter {
        Context ctx;
        ArrayList<ExhibitorCategory> categories;

        public ExhibitorCategoriesAdapter(Context ctx, ArrayList<ExhibitorCategory> categories) {
            this.ctx = ctx;
            this.categories = categories;
            }

        @Override
        public int getCount() {
            return categories.size();
            }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
            }

        @Override
        public long getItemId(int position) {
            return categories.get(position).rowId;
            }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder; 
            if (view == null) {
                view = ListUtils.getMenuLayout(ctx);

                holder = new ListViewHolder();
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
        }
            ExhibitorCategory category = categories.get(position);
            holder.listTitle.setText(category.nameTranslated);
            return view;
    }
}

}
