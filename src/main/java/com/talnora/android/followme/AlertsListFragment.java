/*
 * Loads every alert on a background task, groups consecutive alerts into dated sections by the day
 * string they format to in the show's time zone, and shows them in a list. Tapping a row marks
 * that alert read, saves the scroll position, opens a detail fragment and reloads the list. The
 * "Mark All as Read" action item asks for confirmation, then a second background task records read
 * state for past alerts and reloads. The loading task fills rowIdMap, which onItemClick later
 * reads, and each reload restores scrollPosition.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the list of alerts.
 */
public class AlertsListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    /**
     * Localization context passed with every string lookup in this fragment.
     */
    private static final String CAPTION_CONTEXT = "Alerts";

    public static final String TAG = "AlertsListFragment";
    /**
     * Maps a flat list position to the alert shown there; it is rebuilt from scratch on each load,
     * so clicks always resolve against the latest list.
     */
    private HashMap<Integer, Alert> rowIdMap;

    public AlertsListFragment() {
        // Sets the inherited tag field so the base class identifies this fragment by TAG.
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates to the inherited overload with the alerts layout, which holds the alertsList
        // and the empty text view the tasks look up.
        return onCreateView(inflater, container, savedInstanceState, R.layout.alerts_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers the timed action before the first load starts.
        setTimedAction(CAPTION_CONTEXT);

        init();
    }


    private void init() {
        // Each call runs a fresh task, so the day-tracking fields start over on every reload.
        new InitializeAlertsTask().execute();
    }

    /**
     * First visible list position when the list was last left.
     * Used to restore position.
     */
    public int scrollPosition = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is the flat list position, so it is looked up with the same numbering used when
        // rowIdMap was built.
        Alert clickedAlert = rowIdMap.get(position);
        // The alert is marked read before the reload at the end, so the reloaded row renders in
        // the read style.
        clickedAlert.markAsRead(activity);

        ListView list = (ListView) parentView.findViewById(R.id.alertsList);

        // Save the state of the scrolling position...
        scrollPosition = list.getFirstVisiblePosition();

        // Add the detail fragment on top
        Fragment f = new AlertDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", clickedAlert.rowId);
        args.putString("type", AlertConveniences.getAlertType(clickedAlert));
        f.setArguments(args);

        // Only a FragmentLauncher host gets the detail fragment; the cast assumes such a host is a
        // PanesActivity.
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, f);
        }

        // Reload the whole list so the read state is shown
        init();
    }

    protected void populateActionBarMenuItems(List<View> menuItems) {
        // Builds a plain white clickable label that the caller adds to the action bar.
        TextView allRead = new TextView(activity);
        allRead.setText(SyncEngine.localizeString(activity, "Mark All as Read", "Mark All as Read", CAPTION_CONTEXT));
        allRead.setTextColor(Color.WHITE);
        allRead.setClickable(true);
        allRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the confirmation dialog rather than marking anything right away.
                markAllAlertsAsRead();
            }
        });
        menuItems.add(allRead);
    }

    /**
     * Clicking the Mark All as Read button will prompt to confirm marking all alerts as read
     */
    protected void markAllAlertsAsRead() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Mark All Read", "Mark All Read", CAPTION_CONTEXT));
        builder.setMessage(SyncEngine.localizeString(activity, "markAllReadMessage", "Would you like to mark all alerts as read?", CAPTION_CONTEXT))
                .setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Only the positive button starts the work.
                        markAllAsRead();
                    }
                }).setNegativeButton(SyncEngine.localizeString(activity, "No", "No", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                    // Left empty: the dialog closes on this button and nothing changes.
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        builder.show();
    }


    /**
     * Marks all past alerts as read in the user database, then reloads the list
     */
    public void markAllAsRead() {
        ListView list = (ListView) parentView.findViewById(R.id.alertsList);
        // Save the state of the scrolling position...
        scrollPosition = list.getFirstVisiblePosition();
        // The listener runs on the UI thread after the background work, so the reload sees the new
        // read rows.
        new MarkAllAlertsReadTask(new OnAllALertsReadListener() {
            @Override
            public void allAlertsRead() {
                init();
            }
        }).execute();
    }

    /**
     * Callback fired once both read-marking passes have finished.
     */
    private interface OnAllALertsReadListener {
        void allAlertsRead();
    }


    private class MarkAllAlertsReadTask extends AsyncTask<Void, Void, Boolean> {

        OnAllALertsReadListener listener;

        public MarkAllAlertsReadTask(OnAllALertsReadListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Conference alerts are handled before geofenced ones; the method returns true
            // regardless of how many rows changed.
            markAllConferenceAlertsRead();
            markAllGeofencedAlertsRead();

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A null listener just skips the reload.
            if (listener != null) {
                listener.allAlertsRead();
            }
        }

        private void markAllConferenceAlertsRead() {
            ShowDatabase db = FMDatabase.getDatabase(activity);
            SQLiteDatabase userDb = UserDatabase.getDatabase(activity);
            // Date.getTime() is in milliseconds, so dividing by 1000 compares against epoch
            // seconds, for example 1,700,000,000,500 ms becomes "1700000000"; only alerts dated
            // before now are selected.
            QueryResults c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[]{Long.toString(new Date().getTime() / 1000)});
            Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
            boolean updated = false;
            while (c.moveToNext()) {
                // Inserts a read row only when none exists for this server id, so repeated runs
                // never add duplicates.
                if (!UserDatabase.queryHasResults(activity, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[]{c.getString(0)})) {
                    UserDatabase.getDatabase(activity).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[]{c.getString(0)});
                    updated = true;
                }
            }
            userRead.close();

            // The dashboard refresh is queued only when at least one new row was inserted.
            if (updated) {
                ScreenRendererFragment.queueDashboardRefresh(activity);
            }
        }

        private void markAllGeofencedAlertsRead() {

            ArrayList<GeofencedAlert> alerts = AlertConveniences.getTriggeredGeofencedAlerts(activity);

            for (int i = 0; i < alerts.size(); i++) {
                // Each triggered geofenced alert records its own read state through markAsRead.
                alerts.get(i).markAsRead(activity);
            }


            ShowDatabase db = FMDatabase.getDatabase(activity);
            SQLiteDatabase userDb = UserDatabase.getDatabase(activity);
            // Repeats the insert-if-missing pass over past conference alerts; because of the
            // existence check, alerts already recorded gain no new rows.
            QueryResults c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[]{Long.toString(new Date().getTime() / 1000)});
            Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
            while (c.moveToNext()) {
                if (!UserDatabase.queryHasResults(activity, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[]{c.getString(0)})) {
                    UserDatabase.getDatabase(activity).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[]{c.getString(0)});
                }
            }
            userRead.close();
        }
    }


    // -----------------------------------------------------------------------------------

    private class InitializeAlertsTask extends AsyncTask<Void, Void, ListAdapter> {

        /**
         * Day-level format whose output is both the section label and the key for deciding whether
         * two alerts share a day.
         */
        SimpleDateFormat separatorFormat;
        /**
         * Date-and-time format for each row's caption; getView uses it, so it must be set before
         * any adapter renders.
         */
        SimpleDateFormat captionFormat;
        String nothingText;

        /**
         * Task fields rather than locals so isCurrentAlertOnNewDay can compare the two dates.
         */
        private Date previousAlertDate = null; // track this AND the current date to build future labels when each section fulfills
        private Date currentAlertDate = null;
        int index = 0;

        @Override
        protected ListAdapter doInBackground(Void... params) {

            separatorFormat = Utils.getDateFormat(activity);
            // Both formats use the show's time zone, so day boundaries follow that zone, not the
            // device's.
            separatorFormat.setTimeZone(FMDatabase.getTimeZone(activity));

            setActionBarTitle(SyncEngine.localizeString(activity, "Alerts", "Alerts", CAPTION_CONTEXT));

            ArrayList<Alert> allAlerts = AlertConveniences.getAllAlerts(activity);
            captionFormat = Utils.getDateTimeFormat(activity);
            captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
            SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
            ArrayList<Alert> tempList = new ArrayList<Alert>(); // the first section will always have an item and thus kickoff the loop

            // Starts at 1 and skips one extra number at each day change, leaving a slot before
            // each section's items. Example: A and B on one day and C on the next give A at 1, B
            // at 2, and C at 4.
            int mapPosition = 1;
            rowIdMap = new HashMap<Integer, Alert>();

            // Determine all the separator labels from each item
            if (allAlerts.size() > 0) {

                // prime the current section date, add the first item to the temp list
                Alert alert = allAlerts.get(0);
                currentAlertDate = alert.date;
                tempList.add(alert);
                previousAlertDate = currentAlertDate;
                rowIdMap.put(mapPosition, alert);
                mapPosition++;

                // Alerts are grouped only by comparing each with the one before it, so same-day
                // alerts form one section only when they are adjacent in getAllAlerts order.
                for (int iter = 1; iter < allAlerts.size(); iter++) {
                    alert = allAlerts.get(iter);
                    currentAlertDate = alert.date;

                    // Load up the temp array as long as it's the same day
                    if (isCurrentAlertOnNewDay()) {

                        // Closes the finished day under the previous alert's label, before the
                        // current alert is added to a fresh list.
                        adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(activity, tempList));
                        tempList = new ArrayList<Alert>(); // start fresh with the new date
                        // Extra increment for the slot that comes before the new section's items.
                        mapPosition++;
                    }

                    // Add the item to the correct group
                    previousAlertDate = currentAlertDate;
                    tempList.add(alert);
                    rowIdMap.put(new Integer(mapPosition), alert);
                    mapPosition++;
                }

                // make sure to add the last group
                adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(activity, tempList));

            } else {
                // Null tells onPostExecute there are no alerts, so it shows the empty text instead
                // of a list.
                adapter = null;
            }

            return adapter;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            TextView nothing = (TextView) parentView.findViewById(android.R.id.empty);
            ListView list = (ListView) parentView.findViewById(R.id.alertsList);

            if (adapter != null) {
                // Runs on the UI thread, so views are touched only here, not in doInBackground.
                list.setAdapter(adapter);

                nothing.setVisibility(View.GONE);
                list.setOnItemClickListener(AlertsListFragment.this);
                // Restore the scroll position...
                if (scrollPosition > 0) {
                    list.setSelectionFromTop(scrollPosition, 0);
                }
            } else {
                nothing.setText(nothingText);
                nothing.setVisibility(android.view.View.VISIBLE);
            }

            // Rebuilt after each load so the action bar matches the freshly shown list.
            rebuildActionBarMenuItems();
        }

        public boolean isCurrentAlertOnNewDay() {
            // Days match when their formatted strings are equal, so two times that format to the
            // same day text count as one day; with no previous date the answer is false.
            return (previousAlertDate != null) && (separatorFormat.format(currentAlertDate).compareTo(separatorFormat.format(previousAlertDate)) != 0);
        }

        /**
         * Adapter for one day's section, rendering each alert as a title with a date-time caption.
         */
        private class NewAlertAdapter extends BaseAdapter {
            Context ctx;
            LayoutInflater mLayoutInflater;
            ArrayList<Alert> alerts;

            ContentDescriptionManager cdm;

            public NewAlertAdapter(Context ctx, ArrayList<Alert> alerts) {
                init(ctx);
                this.alerts = alerts;
            }

            /**
             * Builds the same adapter from a list of maps by taking each map's "alert" entry in
             * order.
             */
            public NewAlertAdapter(Context ctx, List<Map<String, Alert>> alertList) {
                init(ctx);

                alerts = new ArrayList<Alert>();
                for (int i = 0; i < alertList.size(); i++)
                    alerts.add(alertList.get(i).get("alert"));
            }

            private void init(Context ctx) {
                this.ctx = ctx;
                mLayoutInflater = LayoutInflater.from(ctx);
            }

            @Override
            public int getCount() {
                return alerts.size();
            }

            @Override
            public Object getItem(int i) {
                return alerts.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Uses the alert's database row id as the list item id.
                return alerts.get(i).rowId;
            }

            @Override
            public View getView(int position, View view, ViewGroup container) {
                if (view == null) {
                    // Recycled views skip inflation, so every field below must be set on both
                    // paths.
                    view = mLayoutInflater.inflate(R.layout.generic_list_row, null);
                }

                // A new description collector per call gathers title, caption and read state for
                // this row's accessibility text.
                cdm = new ContentDescriptionManager(ctx, view);


                Alert alert = alerts.get(position);
                TextView title = (TextView) view.findViewById(R.id.list_complex_title);
                ImageView icon = (ImageView) view.findViewById(com.facebook.android.R.id.button);
                icon.setVisibility(View.VISIBLE);

                cdm.add(alert.title);
                cdm.add(captionFormat.format(alert.date));

                // Both branches set typeface, icon and description, because a recycled view may
                // still hold the other state.
                if (!alert.read) {
                    title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    icon.setImageDrawable(ctx.getResources().getDrawable(R.raw.unreadindicator));
                    cdm.addLocalized("Alert Unread");
                } else {
                    title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    icon.setImageDrawable(ctx.getResources().getDrawable(R.raw.blankalert));
                    cdm.addLocalized("Alert Read");
                }

                title.setText(alert.title);
                TextView subTitle = ((TextView) view.findViewById(R.id.list_complex_caption));
                subTitle.setText(captionFormat.format(alert.date));
                subTitle.setVisibility(View.VISIBLE);

                // Called only after all parts are added, so the description covers the whole row.
                cdm.complete();

                // Size limits are applied after the text is set, so they act on the final title
                // and caption.
                ListUtils.enforceTextSizeLimits(ctx, title);
                ListUtils.enforceTextSizeLimits(ctx, subTitle);

                return view;
            }

        }
    }

}
