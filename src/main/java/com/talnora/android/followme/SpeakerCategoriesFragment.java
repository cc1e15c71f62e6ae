/*
 * Lists the distinct speaker types from the local database under a header, plus an "All" row, and
 * each entry opens SpeakersListFragment. onActivityCreated reads an optional speakerType argument,
 * starts timing and runs InitializeSpeakerCategoriesTask. Its onPreExecute shows progress and
 * prepares localized captions, doInBackground loads theme metrics and runs the query, and
 * onPostExecute binds the adapter, restores scroll, styles the header and "All" row and dismisses
 * progress. onPause records the first visible row so the next load can scroll back to it. A type
 * row passes its row id as speakerTypeId, while the "All" row passes no arguments.
 */
package com.talnora.android.followme;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class SpeakerCategoriesFragment extends TimedFragment
                                      implements AdapterView.OnItemClickListener,
                                                 View.OnClickListener {

    private static final String CAPTION_CONTEXT = "Speakers";
    public static final String TAG = "SpeakerCategoriesFragment";

    /**
     * Optional argument; when set, it is appended to the "All" row caption.
     */
    String speakerType;

    int disclosureSize;
    /**
     * Theme URL of the row arrow icon, set by initResources on the background thread before the
     * adapter or onPostExecute reads it.
     */
    String disclosureIconPath;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;

    /**
     * Saved in onPause, applied once after the next load, then reset to 0.
     */
    int scrollPosition = 0;

    /**
     * Theme metrics for the "default" menu; rowMetrics and tableMetrics are its "row" and "table"
     * sub-objects.
     */
    JSONObject menuMetrics;
    JSONObject rowMetrics;
    JSONObject tableMetrics;
    Map<String, ThemeVariable> variables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide the list, allButton, groupsHeader and list_header_title views
        // that onPostExecute looks up.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	setTimedAction("Speaker Categories");

        Bundle args = getArguments();
    	// Without the key, speakerType stays null and the "All" row shows the generic caption.
    	if (args != null && args.containsKey("speakerType")) {    		
            speakerType = args.getString("speakerType");
    	}

		init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reads the list from parentView, so this expects the view created in onCreateView to
        // still be present.
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        this.scrollPosition = lv.getFirstVisiblePosition();
    }

    public SpeakerCategoriesFragment() {
        this.fragmentTag = TAG;
    }
    
    private void init() {
        new InitializeSpeakerCategoriesTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Fragment f = new SpeakersListFragment();
		Bundle args = new Bundle();
		// The id comes from SpeakerCategoryAdapter.getItemId, which is the row's _id from the
		// query.
		args.putLong("speakerTypeId", id);
		f.setArguments(args);
		// Launches only when the activity implements FragmentLauncher; it is then cast to
		// PanesActivity to add the fragment.
		if ((activity != null) && (activity instanceof FragmentLauncher))
			((PanesActivity) activity).addFragment(this, f);
	}
	
	@Override
	public void onClick(View v) {
		// No arguments are set, so speakerTypeId is absent and the list is not limited to one
		// type.
		Fragment f = new SpeakersListFragment();
		if ((activity != null) && (activity instanceof FragmentLauncher))
			((PanesActivity) activity).addFragment(this, f);
	}
	
    private class SpeakerCategoryAdapter extends BaseAdapter {

        /**
         * Single shared cursor; each accessor moves it, so getItem returns the cursor itself at
         * that row, and callers must read it before another move.
         */
        QueryResults c;

        @Override
        public int getCount() {
            return c.getCount();
        }

        @Override
        public Object getItem(int position) {
            c.moveToPosition(position);
            return c;
        }

        @Override
        public long getItemId(int position) {
            c.moveToPosition(position);
            // Column 0 is the query's _id.
            return c.getLong(0);
        }

        public SpeakerCategoryAdapter(QueryResults c) {
            super();
            this.c = c;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            c.moveToPosition(position);
            View v;
            // A recycled view keeps the arrow image it already shows; only newly built rows load
            // the icon.
            if (convertView != null){
                v= convertView;
            } else {
                v = ListUtils.getMenuLayout(activity);
                ImageView disclosure = (ImageView) v.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
            }
            TextView tv = (TextView) v.findViewById(R.id.list_complex_title);
            // Capitalizes the first letter, for example "keynote" becomes "Keynote". An empty
            // type is shown as it is. The query excludes only NULL types.
            String type = c.getString(1);
            tv.setText(type.length() == 0 ? type : type.substring(0, 1).toUpperCase().concat(type.substring(1, type.length())));
            return v;
        }
    }
    
    /**
     * Called from doInBackground, so these fields are filled off the UI thread before
     * onPostExecute and the adapter use them.
     */
    protected void initResources() {
    	variables = SyncEngine.getThemeVariables(activity);
    	
       	menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
    	rowMetrics = menuMetrics.optJSONObject("row");
    	tableMetrics = menuMetrics.optJSONObject("table");

        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();

        this.disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
        // Icon size defaults to 16 dp when the table metrics omit it, converted to pixels.
        this.disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16)); 
    }
    
    private class InitializeSpeakerCategoriesTask extends AsyncTask<Void, Void, QueryResults> {

        String allSpeakersString;
        String browseSpeakersString;
        Drawable browseBackgroundDrawable;

    	@Override
		protected void onPreExecute() {
    		showProgressDialog();
    		SpeakerCategoriesFragment.this.setActionBarTitle(SyncEngine.localizeString(activity, "Speakers", "Speakers", "Speakers"));

            if(speakerType != null) {
                // With a type, the caption is the localized "All Speaker Types", a space, then the
                // type.
                allSpeakersString = SyncEngine.localizeString(activity, "All Speaker Types", "All Speaker Types", "Speakers")+" "+speakerType;
            }else{
                allSpeakersString = SyncEngine.localizeString(activity, "All %%Speakers%%", "All %%Speakers%%", "Speakers");
            }    
            browseSpeakersString = SyncEngine.localizeString(activity, "Browse by Speaker Type", "Browse by Speaker Type", "Speakers");

    	}
    	
        @Override
        protected QueryResults doInBackground(Void... params) {
        	initResources();
            FMDatabase database = FMDatabase.getDatabase(activity);
            // GROUP BY collapses duplicate type names into one row each, and ORDER BY upper(type)
            // sorts them case-insensitively. For a group with several rows, SQLite takes _id from
            // one of that group's rows.
            QueryResults c = database.rawQuery("SELECT rowid as _id, type FROM speakerTypes WHERE type IS NOT NULL GROUP BY type ORDER BY upper(type)",
                                    null);
            return c;
        }
        
        @Override
        public void onPostExecute(QueryResults c) {
        	ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        	lv.setAdapter(new SpeakerCategoryAdapter(c));
            lv.setOnItemClickListener(SpeakerCategoriesFragment.this);

            // Restores only a positive saved position, then clears it so later reloads start at
            // the top.
            if (scrollPosition > 0) {
                lv.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }

        	LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
            LinearLayout.LayoutParams menuLayoutPrams;
            // Reuses the row's existing layout params when present; otherwise full width and wrap
            // height.
            if (all.getLayoutParams() != null)
                menuLayoutPrams = (LinearLayout.LayoutParams) all.getLayoutParams();
            else
                menuLayoutPrams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ListUtils.applyMenuLayout(activity, all, menuLayoutPrams);

            TextView title = (TextView) all.findViewById(R.id.list_complex_title);
            title.setText(allSpeakersString);

            all.setOnClickListener(SpeakerCategoriesFragment.this);

            ImageView disclosureIcon = (ImageView) all.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
            
            // Set style based on group header
            RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
            LinearLayout.LayoutParams layoutParams;
            if (groupsHeader.getLayoutParams() != null)
                layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
            else
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
            int verticalPadding = ListUtils.getVerticalMenuMargins(activity);

            // Side margins come from the theme's item-container padding and the vertical ones from
            // ListUtils.getVerticalMenuMargins.
            JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
            layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
            groupsHeader.setLayoutParams(layoutParams);

            TextView browse = (TextView) parentView.findViewById(R.id.list_header_title);
            browse.setText(browseSpeakersString);

            ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);

            // The progress dialog shown in onPreExecute is closed only here, after all views are
            // styled.
            dismissProgressDialog();

            // The help prompt fires after the menu is fully built.
            helpManager.trigger("ch_tmpl_speakers_menu");

        }
    }
    
	
}
