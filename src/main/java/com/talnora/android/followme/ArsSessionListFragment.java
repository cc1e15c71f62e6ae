/*
 * Lists the audience-response sessions that are now running and opens the one the user picks. When
 * the activity is created, a task shows a cancelable progress dialog and reads list styling, then
 * in the background refreshes available sessions and queries the ongoing ones. The resulting
 * cursor is bound to the list through an adapter that shows each session's title and end time.
 * Cancelling the dialog runs onCancel, which stops the task and pops the fragment. A row click
 * re-runs the ongoing-sessions query and reads the row at the same position, so it relies on the
 * query returning rows in the same order as when the list was built.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;

import org.json.JSONObject;

public class ArsSessionListFragment extends TimedFragment
        implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
    public static final String TAG = "ArsSessionListFragment";
    
    private InitializeArsSessionListTask initializeArsSessionListTask;
    
    /**
     * listMetrics and tableMetrics are filled in onPreExecute and read in onPostExecute to style
     * the list.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    /**
     * The icon path and imageLoader are set in doInBackground and used by the adapter for every
     * new row.
     */
    String disclosureIconPath;
    ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;
    
    public ArsSessionListFragment() {
        fragmentTag = "ArsSessionListFragment";
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuses the shared list-with-search layout and hides its search bar, since this list has
        // no search.
        View v = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
        v.findViewById(com.evernote.androidsdk.R.id.search_bar).setVisibility(View.GONE);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("ARS Session List");
        init();
    }
    
    private void init() {
        initializeArsSessionListTask = new InitializeArsSessionListTask();
        initializeArsSessionListTask.execute();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        if (initializeArsSessionListTask != null &&
                initializeArsSessionListTask.getStatus() == AsyncTask.Status.RUNNING ||
                initializeArsSessionListTask.getStatus() == AsyncTask.Status.PENDING) {
            initializeArsSessionListTask.cancel(true);
        }
        // The fragment is popped only while still attached, so a cancel after detaching does
        // nothing to the back stack.
        if (isAdded()) {
            popLastFragment();
        }
    }
    
    private class InitializeArsSessionListTask
            extends AsyncTask<Void, Void, QueryResults> {
        
        /**
         * Owned by the task: created in onPreExecute and dismissed and cleared in onPostExecute.
         */
        ProgressDialog progressDialog;
        
        @Override
        public void onPreExecute() {
            ((EditText)findViewById(R.id.searchText)).setVisibility(View.GONE);
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // A back press or outside tap on the dialog reaches the fragment's onCancel, which
            // stops loading and leaves the screen.
            progressDialog.setOnCancelListener(ArsSessionListFragment.this);
            progressDialog.show();
            ArsSessionListFragment.this.listMetrics  = SyncEngine
                    .getListMetrics(activity, "default");
            // tableMetrics may be null; onPostExecute skips styling in that case, and a table with
            // no "padding" object keeps the default margins.
            ArsSessionListFragment.this.tableMetrics =
                    listMetrics.optJSONObject("table");
        }
        
        @Override
        protected QueryResults doInBackground(Void... params) {
            // The loader is initialised before the adapter exists, because getView calls
            // displayImage on it.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            disclosureIconPath =
                    SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            
            setActionBarTitle(SyncEngine.localizeString(activity, "ARS"));
            // Sessions are refreshed first, so the following query sees the updated set.
            Ars.updateAvailableSessions(activity);
            QueryResults openSessions = Ars.getOngoingSessionsCursor(activity);
            
            return openSessions;
        }
        
        @Override
        public void onPostExecute(QueryResults openSessions) {
            ListView lv = (ListView) findViewById(android.R.id.list);
            // With a null or empty cursor no adapter is set, and because the empty view is hidden
            // below, the list just stays blank.
            if (openSessions != null && openSessions.getCount() > 0) {
                ArsSessionListAdapter adapter = new ArsSessionListAdapter(
                        activity, R.layout.generic_list_row, openSessions,
                        new String[] { "title" },
                        new int[] { R.id.list_complex_title });

                lv.setAdapter(adapter);
            }
            if (tableMetrics != null) {
                // optInt returns 0 for a missing key; for example, padding {"top":8,"bottom":4}
                // gives top margin 8 and bottom margin 4.
                JSONObject padding = tableMetrics.optJSONObject("padding");
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                if (padding != null) {
                    layoutParams.setMargins(0, padding.optInt("top"), 0,
                                            padding.optInt("bottom"));
                }
                // Whenever table metrics exist, the params are replaced with full width and
                // wrap-content height, even when there is no padding.
                lv.setLayoutParams(layoutParams);
                if (tableMetrics.has("background-color")) {
                    // The colour string must be in a form Color.parseColor accepts, such as
                    // "#RRGGBB"; otherwise it throws.
                    lv.setBackgroundColor(Color.parseColor(
                            tableMetrics.optString("background-color")));
                }
            }
            lv.setOnItemClickListener(ArsSessionListFragment.this);
            
            TextView emptyView = (TextView) findViewById(android.R.id.empty);
            emptyView.setVisibility(View.GONE);
            
            // The dialog is dismissed only while the fragment is attached.
            if (isAdded() && progressDialog != null &&
                    progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // A fresh cursor is queried here, so position maps to the clicked row only if the order
        // has not changed since the list was built.
        QueryResults cursor = Ars.getOngoingSessionsCursor(activity);
        cursor.moveToPosition(position);
        
        // Column 6 equal to 1 enables question submittal, column 0 is the schedule id, and column
        // 1 is the title.
        boolean questionSubmittal = (cursor.getInt(6) == 1) ? true : false;
        boolean audienceResponseEnabled = (cursor.getInt(cursor.getColumnIndex(
                "audienceResponseEnabled")) == 1) ? true : false;
        String scheduleId = cursor.getString(0);
        
        Bundle args = new Bundle();
        args.putString("scheduleId", scheduleId);
        args.putString("title", cursor.getString(1));
        Ars.openArsFragment(activity, this, scheduleId, questionSubmittal,
                audienceResponseEnabled);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Open questions are refreshed each time the list comes back to the front.
        Ars.refreshOpenQuestions(activity);
    }
    
    /**
     * Reads rows straight from the shared cursor by moving it to each position, with no copy of
     * the data.
     */
    private class ArsSessionListAdapter extends BaseAdapter {
        private LayoutInflater inflater; 
        private Context ctx;

        QueryResults c;
        DateFormat timeFormatter;
        
        public ArsSessionListAdapter(Context context, int layout, QueryResults c,
                String[] from, int[] to) {
            this.inflater = LayoutInflater.from(context);
            this.ctx = context;
            this.c = c;
            
            // End times are formatted in the database's time zone, not the device's.
            timeFormatter = Utils.getTimeFormat(ctx);
            
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
        }

        public long getItemId(int i) {
            c.moveToPosition(i);
            // Column 7 of the row serves as the stable item id.
            return c.getLong(7);
        }

        public Object getItem(int i) {
            c.moveToPosition(i);
            // Returns the cursor itself, positioned at row i, so it stays valid only until the
            // next move.
            return c;
        }

        public int getCount() {
            return c.getCount();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ListViewHolder holder;
            if (convertView == null) {
                // New rows are inflated and their views cached in a holder; recycled rows reuse
                // that holder from the view tag.
                v = ListUtils.getListLayout(ctx);
                
                holder = new ListViewHolder();
                holder.listTitle = (TextView) v.findViewById(
                        R.id.list_complex_title);
                holder.listCaption = (TextView) v.findViewById(
                        R.id.list_complex_caption);
                holder.arrow = (ImageView) v.findViewById(R.id.arrow);
                
                holder.listCaption.setVisibility(View.VISIBLE);
                // The disclosure icon is loaded only when a row is first created; recycled rows
                // keep the image they already show.
                imageLoader.displayImage(disclosureIconPath, holder.arrow,
                                         imageDisplayOptions);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ListViewHolder) v.getTag();
            }

            c.moveToPosition(position);
            holder.listTitle.setText(c.getString(1));
            
            // Column 4 is the duration in minutes and column 3 the start in seconds; a start of
            // 36000 with a duration of 90 gives 36,000,000 + 5,400,000 = 41,400,000 ms.
            long durationInMs = c.getLong(4) * 60000;
            long sessionEndTime = (c.getLong(3) * 1000) + durationInMs;
            
            // The localized "%@" placeholder is replaced with the formatted end time.
            holder.listCaption
                    .setText(SyncEngine.localizeString(ctx, "Ends at %@").replace("%@",
                            timeFormatter.format(sessionEndTime)));

            return v;
        }
    }
}
