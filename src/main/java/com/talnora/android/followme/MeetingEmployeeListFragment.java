/*
 * Lists one exhibitor's staff who have meeting slots so the user can pick whom to request a
 * meeting with, then opens MeetingScheduleFragment for that choice. onActivityCreated reads the
 * exhibitor id and starts InitializeMeetingEmployeeListTask. The task's background step loads the
 * theme list metrics, sets up the image loader, and downloads and reads the meeting JSON. Its post
 * step then builds the list or leaves the screen. Row 0 is a synthetic "Any" entry for combined
 * availability, so names is one longer than titles and attendeeids, and every lookup past row 0
 * subtracts one. Fields filled in the background are read later on the main thread by the adapter
 * and by item clicks.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingEmployeeListFragment extends TimedFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "MeetingEmployeeListFragment";

    Context ctx;
    ProgressDialog pd;

    /**
     * Theme metrics: "row" supplies the separator, and "table" supplies padding and background
     * colour for the list.
     */
    JSONObject rowMetrics, listMetrics, tableMetrics;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    String disclosureIconPath;

    private String exhibitorServerId;
    private JSONArray values;

    /**
     * Parallel to titles: entry i belongs to list position i + 1. It is filled only in
     * setupEmployeeList.
     */
    private List<String> attendeeids;

    public MeetingEmployeeListFragment() {
        this.fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.meeting_employee_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Meeting Employee List");
        // The exhibitor id keys the download, the logged action and the arguments passed to the
        // schedule screen.
        exhibitorServerId = getArguments().getString("exhibitorserverid");
        setTimedId(exhibitorServerId);
        setHasOptionsMenu(true);
        // ctx aliases activity; the progress dialog and the meeting download use it.
        ctx = activity;

        init();
    }

    private void init() {
        new InitializeMeetingEmployeeListTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        MeetingScheduleFragment meetingScheduleFragment  = new MeetingScheduleFragment();

        Bundle args = new Bundle();
        args.putString("exhibitorserverid", exhibitorServerId);

        // Position 0 is "any attendee", so it is a combined list
        if (position != 0)
            args.putString("attendeeid", attendeeids.get(position - 1));

        FragmentManager fm = activity.getSupportFragmentManager();

        Bundle fragmentExtras = getArguments();
        // When the arguments already carry this value it is reused unchanged, so the value set by
        // the first screen in a chain is passed forward. Otherwise the index of the top back stack
        // entry is used: a count of 3 gives 2, and a count of 0 gives 0.
        int initialBackstack;
        if (fragmentExtras.containsKey("initialBackstackFragment")) {
            initialBackstack = fragmentExtras.getInt("initialBackstackFragment");
            args.putInt("initialBackstackFragment", initialBackstack);
        }
        else {
            initialBackstack = fm.getBackStackEntryCount() > 0 ? fm.getBackStackEntryCount() - 1 : fm.getBackStackEntryCount();
            args.putInt("initialBackstackFragment", initialBackstack);
        }

        meetingScheduleFragment.setArguments(args);

        // addFragment is reached only when the activity is a FragmentLauncher, and the activity is
        // then cast to PanesActivity.
        if (activity != null) {
            if (activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, meetingScheduleFragment);
            }
        }
    }

    /**
     * names includes the "Any" entry at index 0, while titles does not, so titles.get(position -
     * 1) matches row position.
     */
    public class MeetingEmployeeListAdapter extends ArrayAdapter<String> {
        private final Context ctx;
        private final List<String> names;
        private final List<String> titles;

        public MeetingEmployeeListAdapter(Context ctx, List<String> names,
                                          List<String> titles) {
            super(ctx, R.layout.generic_list_row, names);
            this.ctx = ctx;
            this.names = names;
            this.titles = titles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so the view lookups and the icon
            // load run only for new rows.
            View rowView = convertView;
            ListViewHolder viewHolder;
            if (rowView == null) {
                viewHolder = new ListViewHolder();

                rowView = ListUtils.getListLayout(ctx);

                viewHolder.listTitle = (TextView) rowView.findViewById(R.id.list_complex_title);
                viewHolder.listCaption = (TextView) rowView.findViewById(R.id.list_complex_caption);
                viewHolder.arrow = (ImageView) rowView.findViewById(R.id.arrow);

                viewHolder.listCaption.setVisibility(View.VISIBLE);
                // Runs only when a row is first created; the disclosure icon goes into the arrow view.
                imageLoader.displayImage(disclosureIconPath, viewHolder.arrow, imageDisplayOptions);

                rowView.setTag(viewHolder);
            } else
                viewHolder = (ListViewHolder) rowView.getTag();

            viewHolder.listTitle.setText(names.get(position));

            // Visibility is set in every branch because a recycled row may still be GONE from an
            // earlier position.
            if (position == 0) {
                viewHolder.listCaption.setVisibility(View.VISIBLE);
                viewHolder.listCaption.setText(SyncEngine.localizeString(ctx, "See combined availability "));
            } else if (titles.get(position - 1) == null || titles.get(position - 1).equals("null")) {
                viewHolder.listCaption.setVisibility(View.GONE);
            } else {
                viewHolder.listCaption.setVisibility(View.VISIBLE);
                viewHolder.listCaption.setText(titles.get(position - 1));
            }

            return rowView;
        }
    }

    private class InitializeMeetingEmployeeListTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            // Shown on the main thread before the background step, and dismissed in onPostExecute.
            pd = ProgressDialog.show(ctx,
                    SyncEngine.localizeString(ctx, "Loading..."),
                    SyncEngine.localizeString(ctx, "Please wait..."));
        }

        @Override
        protected Void doInBackground(Void... params) {
            listMetrics = SyncEngine.getListMetrics(activity, "default");

            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");

            // Configure the image loader for disclosure icon
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();

            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

            setActionBarTitle(SyncEngine.localizeString(activity, "Available Accounts"));

            UserDatabase.logAction(activity, "Viewing staff list for exhibitor", exhibitorServerId);

            // The download runs first, then the local copy is read. A null result becomes an empty
            // array, so setupEmployeeList can call length() without a check.
            SyncEngine.downloadMeetingJSON(ctx, exhibitorServerId);
            values = SyncEngine.getMeetingJSON(activity, exhibitorServerId);
            if (values == null) values = new JSONArray();

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            setupEmployeeList();

            // Dismissed only while it is showing and the activity is not finishing. pd is then
            // cleared so it is not dismissed twice.
            if (pd != null) {
                if (pd.isShowing() && !activity.isFinishing()) {
                    pd.dismiss();
                    pd = null;
                }
            }
            helpManager.trigger("ch_tmpl_meeting_request");
        }

        public void setupEmployeeList() {
            if (values.length() >= 1) {
                List<String> names = new ArrayList<String>();
                names.add(SyncEngine.localizeString(activity, "Any"));
                List<String> titles = new ArrayList<String>();
                attendeeids = new ArrayList<String>();
                try {
                    // Staff whose slots yield no meeting blocks are left out. For example, three
                    // staff with one lacking slots give the rows Any plus two names.
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject oneStaff = values.getJSONObject(i);

                        JSONArray jItems = oneStaff.optJSONArray("meeting_slots");
                        String attendeeId = oneStaff.optString("attendee_id");
                        ArrayList<MeetingBlock> meetingBlockArray = MeetingScheduleFragment.convertToMeetingBlock(jItems, attendeeId);
                        int totalDays = meetingBlockArray.size();

                        if (totalDays > 0) {
                            names.add(oneStaff.optString("name"));
                            titles.add(oneStaff.optString("title"));
                            attendeeids.add(oneStaff.optString("attendee_id"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TextView descriptive = (TextView) findViewById(R.id.descriptive);

                descriptive.setText(SyncEngine.localizeString(activity, "Select the employee with whom you would like to request a meeting"));

                // If no staff member had blocks, the list still shows the "Any" row alone.
                MeetingEmployeeListAdapter adapter = new MeetingEmployeeListAdapter(activity, names, titles);

                ListView lv = (ListView) findViewById(android.R.id.list);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(MeetingEmployeeListFragment.this);

                // Apply separator metrics
                if (rowMetrics != null && rowMetrics.has("separator")) {
                    JSONObject separator = rowMetrics.optJSONObject("separator");
                    // Color.parseColor throws IllegalArgumentException for a colour string it does
                    // not recognize. A missing thickness reads as 0 dp.
                    ColorDrawable d = new ColorDrawable(Color.parseColor(separator.optString("color")));
                    lv.setDivider(d);
                    lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
                }

                // Apply other table metrics
                if (tableMetrics != null) {
                    JSONObject padding = tableMetrics.optJSONObject("padding");
                    // Replaces the list's layout params. Only the top and bottom margins come from
                    // the theme, and a missing top or bottom reads as 0.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A table block without "padding" keeps the default margins.
                    if (padding != null) {
                        p.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                    }
                    lv.setLayoutParams(p);
                    if (tableMetrics.has("background-color")) {
                        lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
                    }
                }
            } else if (values.length() == 0) {
                // An empty staff array shows a toast and pops this fragment instead of showing an
                // empty list.
                Toast.makeText(activity, SyncEngine.localizeString(activity, "noStaffAvailableToast", "No staff is currently available for a meeting request."), Toast.LENGTH_LONG).show();
                popLastFragment();
            } else {
                MeetingScheduleFragment meetingScheduleFragment = new MeetingScheduleFragment();
                Bundle args = new Bundle();

                args.putString("exhibitorserverid", exhibitorServerId);

                try {
                    JSONObject oneStaff = values.getJSONObject(0);
                    args.putString("attendeeid", oneStaff.optString("attendee_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (activity != null) {
                    if (activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(MeetingEmployeeListFragment.this, meetingScheduleFragment);
                    }
                }
            }
        }
    }


}
