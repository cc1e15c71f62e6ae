/*
 * Base class for a settings screen that shows a list of SettingsListItem rows built by a subclass.
 * On activity creation a task calls the subclass's populateSettings, appends a version row when a
 * version string exists, wraps the rows in SettingsListAdapter, and sizes the ListView to the
 * total height of its rows so it can sit inside a scrolling parent. Clicks are turned back into
 * SettingsListItem objects and passed to the subclass's handleItemClick, skipping rows with no
 * title. Each row is either a titled entry with a disclosure arrow or a toggle, or a version
 * footer.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public abstract class SettingsFragment extends TimedFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "SettingsFragment";
    public static final String CAPTION_CONTEXT = "Msa";
    
    /**
     * Assigned in InitializeSettingsTask.doInBackground and used by the Runnable it posts and by
     * onPostExecute.
     */
    protected ListView settingsList;


    public SettingsFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.settings);        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        init();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ListView settingsList = (ListView) findViewById(R.id.settingsList);
        // The cast holds for SettingsListAdapter, whose getItem returns the SettingsListItem at
        // that index.
        SettingsListItem item = (SettingsListItem) settingsList.getAdapter().getItem(position);
        String caption = item.title;

        // Rows with a null title are ignored and never reach handleItemClick.
        if (caption == null) {
            return;
        }
        
        handleItemClick(item);
    }

    /**
     * Subclass hook receiving the tapped row object.
     */
    protected abstract void handleItemClick(SettingsListItem item);
    
    protected void init() {
        InitializeSettingsTask task = new InitializeSettingsTask();
        task.execute();
    }

    /**
     * Gives the list a fixed height equal to all its rows plus the dividers between them, so it
     * does not scroll on its own. Example: 3 rows of 48px with a 1px divider gives 144 + 1*2 =
     * 146px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        View listItem = null;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed as convertView, so adapters that recycle views can reuse
            // it.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
            	listItem.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // A height spec of 0 is MeasureSpec UNSPECIFIED with size 0, which lets each row take
            // its natural height.
            listItem.measure(widthSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
    
    protected abstract void populateSettings(ArrayList<SettingsListItem> settings);
    
    /**
     * Returns null when SyncEngine has no version, so no footer is added; otherwise the title
     * reads like "Follow Me v" followed by the version.
     */
    protected SettingsListItem getVersionNumber() {
        String versionNumber = SyncEngine.getFMVersion(activity);

        if (versionNumber != null) {
            return new SettingsListItem("Follow Me v" + versionNumber, true);
        }
        return null;
    }
    
    
    protected class InitializeSettingsTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        public void onPreExecute() {
        }

        @Override
        protected ListAdapter doInBackground(Void... args) {

            setActionBarTitle(SyncEngine.localizeString(activity, "Settings"));
            // populateSettings is called inside doInBackground, so subclasses fill the list on a
            // worker thread.
            ArrayList<SettingsListItem> settings = new ArrayList<SettingsListItem>();

            populateSettings(settings);
            
            // Setup the version number
            SettingsListItem version = getVersionNumber();

            if (version != null) {
                // Added after the subclass rows, so the version footer is the last row.
                settings.add(version);
            }
            
            settingsList = (ListView) findViewById(R.id.settingsList);
            

            // Posted to the UI thread before the adapter is set in onPostExecute, so this measures
            // whatever adapter the list holds at that moment; onPostExecute measures it again.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setListViewHeightBasedOnChildren(settingsList);
                }
            });

            return new SettingsListAdapter(activity, settings);
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            // The click listener and touch handler are attached before the adapter is set.
            settingsList.setOnItemClickListener(SettingsFragment.this);
            settingsList.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Asks the parent not to intercept this touch so the list gets its gestures
                    // inside a scrolling parent; returning false lets the list handle the event as
                    // usual.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    return false;
                }
            });
            
            settingsList.setAdapter(adapter);
            // Measured again now that the list holds the new adapter's rows.
            setListViewHeightBasedOnChildren(settingsList);
        }
    }

    /**
     * Which constructor is used decides the row's look: a title alone gives an arrow row, the
     * six-argument form can give a toggle row, and isVersion gives the footer.
     */
    protected class SettingsListItem {
        String title;
        
        boolean hasToggleButton;
        boolean isVersion;
        String onText;
        String offText;
        boolean toggleButtonState;
        
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

        /**
         * No toggle and isVersion left false, so the row shows a disclosure arrow.
         */
        public SettingsListItem(String title) {
            this.title = title;
            this.hasToggleButton = false;
        }

        public SettingsListItem(String title, boolean hasToggleButton, String onText, String offText, boolean toggleButtonState, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            this.title = title;
            this.hasToggleButton = hasToggleButton;
            this.onText = onText;
            this.offText = offText;
            this.toggleButtonState = toggleButtonState;
            this.onCheckedChangeListener = onCheckedChangeListener;
        }
        
        /**
         * hasToggleButton stays false; when isVersion is true, getView renders the footer layout
         * instead of a list row.
         */
        public SettingsListItem(String title, boolean isVersion) {
            this.title = title;
            this.isVersion = isVersion;
        }
    }
    
    protected class SettingsListAdapter extends BaseAdapter {
        ArrayList<SettingsListItem> items;
        Context ctx;
        private ImageLoader imageLoader;
        private DisplayImageOptions options;
        private String disclosureIconPath;

        public SettingsListAdapter(Context ctx, ArrayList<SettingsListItem> items) {
            this.ctx = ctx;
            this.items = items;
            
            imageLoader = ImageLoader.getInstance();
            // Initializes the shared ImageLoader singleton with its default configuration before
            // any displayImage call.
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            options = ListUtils.getListDisplayImageOptions();
            // Resolved once and reused for every arrow row.
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int index) {
            return items.get(index);
        }

        public long getItemId(int index) {
            return index;
        }
        
        @Override
        public boolean isEnabled(int position) {
            if (position == items.size()) {
                return false;
            }

            return true;
        }

        /**
         * Builds a new row view on each call, ignoring v, and chooses the layout by isVersion.
         */
        public View getView(int index, View v, ViewGroup parent) {

            SettingsListItem item = items.get(index);
            View retval = null;
            // Check to see if this is a version section or a settings item
            if (!item.isVersion) {
                retval = ListUtils.getListLayout(this.ctx);
            
                TextView title = (TextView) retval.findViewById(R.id.list_complex_title);
                title.setText(item.title);
                ImageView arrow = (ImageView) retval.findViewById(R.id.arrow);
                ToggleButton toggleButton = (ToggleButton) retval.findViewById(R.id.toggle);
                
                if (!item.hasToggleButton) {
                    arrow.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(disclosureIconPath, arrow, options);
                    toggleButton.setVisibility(View.GONE);
                } else {
                    arrow.setVisibility(View.GONE);
                    toggleButton.setVisibility(View.VISIBLE);
                    toggleButton.setTextOn(item.onText);
                    toggleButton.setTextOff(item.offText);
                    // The checked state is set before the listener is attached, so the item's
                    // listener is not called for the initial state.
                    toggleButton.setChecked(item.toggleButtonState);
                    toggleButton.setOnCheckedChangeListener(item.onCheckedChangeListener);
                }
            } else {
                // The footer is inflated without a parent and its version text is forced to black.
                retval = LayoutInflater.from(ctx).inflate(R.layout.settings_footer, null);
            
                TextView version = (TextView) retval.findViewById(R.id.version);
                version.setText(item.title);
                version.setTextColor(Color.BLACK);
            }
            return retval;
        }
    }
}
