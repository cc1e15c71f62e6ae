/*
 * Lists the map places stored in the show database and turns place lookups into configured map
 * fragments. The static factory methods query the Places table by rowid or serverId. Each builds
 * an argument Bundle that carries the place rowid under "id", adds booth, route and you-are-here
 * options for non-static places, and then returns or launches an AcceleratedMapWrapperFragment.
 * Once the activity is created, InitializePlacesTask loads the language, theme icon and place
 * names off the main thread and then installs a PlacesListBaseAdapter on the list. The adapter
 * reads the image loader, options, language and icon path from static fields that the task fills
 * in first. Tapping a row pushes a map fragment for that place through the panes activity.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlacesListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public static final String CAPTION_CONTEXT = "Maps";
    /**
     * Static state shared with the adapter: onPreExecute sets imageLoader and options, and
     * doInBackground sets language and disclosureIconPath. All four stay null until
     * InitializePlacesTask has run.
     */
    private static String disclosureIconPath = null;
    private static ImageLoader imageLoader = null;
    private static String language = null;
    private static DisplayImageOptions options = null;
    public static final String TAG = "PlacesListFragment";

    /**
     * Returns true as soon as any Places row has type 'dynamic', since LIMIT 1 stops at the first
     * match. A failing query is reported silently and gives false.
     */
    public static boolean hasDynamicMaps(Context ctx) {
        boolean hasDynamicMaps = false;
        try {
            QueryResults maps = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE type = 'dynamic' LIMIT 1", null);
            if (maps.moveToFirst()) {
                hasDynamicMaps = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
        return hasDynamicMaps;
    }

    /**
     * Builds a map fragment for a place rowid, with "id" as its only argument. If the query or
     * reading its first row throws, the exception is reported and null is returned.
     */
    public static Fragment handlePlacesAction(Context ctx, long rowId) {
        Fragment f = null;
        try {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE rowId=?", new String[]{Long.toString(rowId)});
            c.moveToFirst();
            if ("static".equals(c.getString(0))) {
                f = new AcceleratedMapWrapperFragment();
            } else {
                f = new AcceleratedMapWrapperFragment();
            }
            Bundle args = new Bundle();
            args.putLong("id", rowId);
            f.setArguments(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
        return f;
    }

    /**
     * Resolves the place by server id and takes "id" from the rowid in the second column. For
     * non-static places, a non-null boothId also selects the initial booth and turns on
     * showYouAreHere.
     */
    public static Fragment handleMapAction(Context ctx, String placeId, String boothId) {
        Fragment f = null;
        try {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeId});
            c.moveToFirst();
            Bundle args = new Bundle();
            if ("static".equals(c.getString(0))) {
                f = new AcceleratedMapWrapperFragment();
            } else {
                f = new AcceleratedMapWrapperFragment();
                if (boothId != null) {
                    args.putString("initialBoothServerId", boothId);
                    args.putBoolean("showYouAreHere", true);
                }
            }
            args.putLong("id", c.getLong(1));
            f.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        return f;
    }

    /**
     * Takes the place server id from the "map" parameter and always passes false for
     * showYouAreHere.
     */
    public static Fragment handleMapFragmentAction(Context ctx, HashMap<String, String> parameters) {
        return handleMapFragmentActionWithParameters(ctx, parameters.get("map"), parameters, false);
    }

    /**
     * Example: parameters {map: "M1", booth: "B7"} with showYouAreHere true. If booth B7 has
     * backgroundColor -2, then transparentBooth is true and "showYouAreHere" is stored as false.
     * An explicit "exhibitor" parameter wins over the exhibitor found through the booth join. The
     * end route point is used only when no "booth" key is present.
     */
    public static Fragment handleMapFragmentActionWithParameters(Context ctx, String placeId, HashMap<String, String> parameters, boolean showYouAreHere) {
        Fragment fragment = null;
        try {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeId});
            c.moveToFirst();
            Bundle args = new Bundle();
            if ("static".equals(c.getString(0))) {
                fragment = new AcceleratedMapWrapperFragment();
            } else {
                fragment = new AcceleratedMapWrapperFragment();
                if (parameters.containsKey("booth")) {
                    args.putString("initialBoothServerId", parameters.get("booth"));
                    String exhibitorId = null;
                    if (parameters.containsKey("exhibitor")) {
                        exhibitorId = parameters.get("exhibitor");
                    }
                    boolean transparentBooth = false;
                    // The LEFT JOINs keep the booth row even when it has no exhibitor, so column 1
                    // may be null. LIMIT 1 picks a single exhibitor when several share the booth.
                    QueryResults booth = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.backgroundColor, exhibitors.serverId FROM booths LEFT JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId LEFT JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE booths.serverId = ? LIMIT 1", new String[]{parameters.get("booth")});
                    if (booth.moveToFirst()) {
                        // A background color of -2 marks a transparent booth
                        if (!booth.isNull(0) && booth.getInt(0) == -2) {
                            transparentBooth = true;
                        } else {
                            transparentBooth = false;
                        }
                        if (exhibitorId == null && !booth.isNull(1)) {
                            exhibitorId = booth.getString(1);
                        }
                    }
                    // The you-are-here marker is requested only when the caller asks for it and
                    // the booth is not transparent.
                    args.putBoolean("showYouAreHere", showYouAreHere && !transparentBooth);
                    if (exhibitorId != null && exhibitorId.length() > 0) {
                        UserDatabase.logAction(ctx, "Locate Exhibitor on Map", exhibitorId);
                    }
                } else if (parameters.containsKey("endRoutePointX") && parameters.containsKey("endRoutePointY")) {
                    // Float.valueOf throws NumberFormatException on non-numeric text, and the
                    // catch below reports it.
                    args.putFloat("endRoutePointX", Float.valueOf(parameters.get("endRoutePointX")).floatValue());
                    args.putFloat("endRoutePointY", Float.valueOf(parameters.get("endRoutePointY")).floatValue());
                }
                // This block runs after the booth block, so a route start booth replaces any
                // initialBoothServerId set from "booth". DrawRoute asks the map to draw between
                // the two booths.
                if (parameters.containsKey("routeStartBoothServerId") && parameters.containsKey("routeEndBoothServerId")) {
                    args.putString("initialBoothServerId", parameters.get("routeStartBoothServerId"));
                    args.putString("destinationBoothServerId", parameters.get("routeEndBoothServerId"));
                    args.putBoolean("DrawRoute", true);
                }
            }
            args.putLong("id", c.getLong(1));
            fragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        return fragment;
    }

    /**
     * The list fragment is the default result. When the places table holds exactly one row, that
     * place's map is returned instead. Zero or several rows, or a failing query, keep the list,
     * and failures here are only printed.
     */
    public static Fragment handlePlacesFragmentAction(Context ctx, HashMap<String, String> parameters) {
        Fragment fragment = new PlacesListFragment();
        try {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, type FROM places", null);
            if (c.getCount() == 1) {
                c.moveToFirst();
                if ("static".equals(c.getString(1))) {
                    fragment = new AcceleratedMapWrapperFragment();
                } else {
                    fragment = new AcceleratedMapWrapperFragment();
                }
                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                fragment.setArguments(args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    public PlacesListFragment() {
        // fragmentTag is inherited from TimedFragment and identifies this fragment by TAG.
        this.fragmentTag = TAG;
    }

    /**
     * Unlike the other overloads, this one has no try/catch, so query or cursor errors reach the
     * caller.
     */
    public static Fragment handleMapFragmentAction(Context ctx, long rowId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE rowId=?", new String[]{Long.toString(rowId)});
        c.moveToFirst();
        Bundle args = new Bundle();
        Fragment fragment = "static".equals(c.getString(0)) ? new AcceleratedMapWrapperFragment() : new AcceleratedMapWrapperFragment();
        args.putLong("id", rowId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When the caller supplies a Bundle, it is reused, so its keys are kept and "id" and the booth
     * are added to it. The new fragment is added after previous only when the activity implements
     * FragmentLauncher. Errors propagate, because there is no try/catch.
     */
    public static void handleMapAction(PanesActivity activity, String placeId, String boothId, Fragment previous, Bundle args) {
        QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeId});
        c.moveToFirst();
        if (args == null) {
            args = new Bundle();
        }
        Fragment f;
        if ("static".equals(c.getString(0))) {
            f = new AcceleratedMapWrapperFragment();
        } else {
            f = new AcceleratedMapWrapperFragment();
            if (boothId != null) {
                args.putString("initialBoothServerId", boothId);
            }
        }
        args.putLong("id", c.getLong(1));
        f.setArguments(args);
        if (activity != null && (activity instanceof FragmentLauncher)) {
            activity.addFragment(previous, f);
        }
    }

    /**
     * showYouAreHere is stored only when a boothId is given, the place is not static and the flag
     * is true.
     */
    public static Fragment handleMapFragmentAction(Context ctx, String placeId, String boothId, boolean showYouAreHere) {
        Fragment fragment = null;
        try {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeId});
            c.moveToFirst();
            Bundle args = new Bundle();
            if ("static".equals(c.getString(0))) {
                fragment = new AcceleratedMapWrapperFragment();
            } else {
                fragment = new AcceleratedMapWrapperFragment();
                if (boothId != null) {
                    args.putString("initialBoothServerId", boothId);
                    if (showYouAreHere) {
                        args.putBoolean("showYouAreHere", true);
                    }
                }
            }
            args.putLong("id", c.getLong(1));
            fragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        return fragment;
    }

    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes the places_list layout to the inherited four-argument onCreateView.
        return onCreateView(inflater, container, savedInstanceState, R.layout.places_list);
    }

    @Override // com.talnora.android.followme.TimedFragment, android.support.v4.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timed action is labelled before loading starts. init then fills the list
        // asynchronously.
        setTimedAction("Places");
        init();
    }

    private void init() {
        // Each call starts a fresh task, because an AsyncTask instance can be executed only once.
        new InitializePlacesTask().execute(new Void[0]);
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            QueryResults c = FMDatabase.getDatabase(this.activity).rawQuery("SELECT type FROM Places WHERE rowid=?", new String[]{Long.toString(id)});
            c.moveToFirst();
            Fragment f = "static".equals(c.getString(0)) ? new AcceleratedMapWrapperFragment() : new AcceleratedMapWrapperFragment();
            Bundle args = new Bundle();
            args.putLong("id", id);
            f.setArguments(args);
            if (this.activity != null && (this.activity instanceof FragmentLauncher)) {
                ((PanesActivity) this.activity).addFragment(this, f);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
        // Focus is cleared on the list whether or not launching the map succeeded.
        parent.clearFocus();
    }

    /**
     * Loads the places in three phases. onPreExecute runs on the UI thread to show progress and
     * set up the image loader. doInBackground reads settings and rows. onPostExecute installs the
     * adapter and dismisses progress.
     */
    private class InitializePlacesTask extends AsyncTask<Void, Void, ListAdapter> {
        boolean isLocationServerProvided;

        @Override // android.os.AsyncTask
        public void onPreExecute() {
            PlacesListFragment.this.showProgressDialog();
            // The location-server flag is read here and later passed to the adapter, where it can
            // mark places as GPS-capable.
            this.isLocationServerProvided = MapsLocationProvider.getInstance(PlacesListFragment.this.activity).isLocationServerProvided();
            PlacesListFragment.imageLoader = ImageLoader.getInstance();
            // Initialises the shared ImageLoader with the default configuration for this activity
            // before any row requests an image.
            PlacesListFragment.imageLoader.init(ImageLoaderConfiguration.createDefault(PlacesListFragment.this.activity));
            PlacesListFragment.options = ListUtils.getListDisplayImageOptions();
        }

        @Override // android.os.AsyncTask
        protected ListAdapter doInBackground(Void... params) {
            PlacesListFragment.language = SyncEngine.getLanguage(PlacesListFragment.this.activity);
            PlacesListFragment.disclosureIconPath = SyncEngine.getThemeResourceUrl(PlacesListFragment.this.activity, "img-list-item-disclosure");
            ShowDatabase db = FMDatabase.getDatabase(PlacesListFragment.this.activity);
            PlacesListFragment.this.setActionBarTitle(SyncEngine.localizeString(PlacesListFragment.this.activity, "Maps", "Maps", PlacesListFragment.CAPTION_CONTEXT));
            ArrayList<Place> placesList = new ArrayList<>();
            try {
                // Rows are ordered case-insensitively by sortText, falling back to name when
                // sortText is null. If reading fails, the partly filled list is still used, giving
                // a short or empty list instead of an error.
                QueryResults placesCursor = db.query("places", new String[]{"rowid as _id", "name"}, null, null, null, null, "UPPER(coalesce(sortText, name))");
                while (placesCursor.moveToNext()) {
                    Place place = new Place();
                    place.id = placesCursor.getLong(0);
                    place.name = placesCursor.getString(1);
                    placesList.add(place);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
            return new PlacesListBaseAdapter(PlacesListFragment.this.activity, placesList, this.isLocationServerProvided);
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(ListAdapter result) {
            // parentView must already contain a ListView with the id android.R.id.list, created by
            // onCreateView.
            ListView lv = (ListView) PlacesListFragment.this.parentView.findViewById(android.R.id.list);
            lv.setAdapter(result);
            lv.setOnItemClickListener(PlacesListFragment.this);
            // Rebuilds the action bar so that populateActionBarMenuItems runs again once the
            // places are loaded.
            PlacesListFragment.this.rebuildActionBarMenuItems();
            PlacesListFragment.this.dismissProgressDialog();
        }
    }

    @Override // com.talnora.android.followme.TimedFragment
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // The filter button appears only when the "mapFilters" feature is enabled (it defaults to
        // on) and more than one exhibit map exists.
        if (SyncEngine.isFeatureEnabled(this.activity, "mapFilters", true) && getExhibitMapsCount(this.activity) > 1) {
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this.activity, "FM_Filters", 0);
            ImageView filter = new ImageView(this.activity);
            filter.setClickable(true);
            // A stored FMPrimaryCategory of 0 or more means a category is selected, so the active
            // funnel is shown. The default of -1 shows the plain funnel.
            Drawable icon = myPrefs.getInt("FMPrimaryCategory", -1) > -1 ? Utils.getActionBarDrawable(this.activity, R.drawable.funnel_small_active) : Utils.getActionBarDrawable(this.activity, R.drawable.funnel_small);
            filter.setImageDrawable(icon);
            filter.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    Fragment f = new PlacesFilterSelectionFragment();
                    Bundle args = new Bundle();
                    // Passes the caption context "Maps" so the filter screen knows which list it
                    // filters.
                    args.putString("context", PlacesListFragment.CAPTION_CONTEXT);
                    f.setArguments(args);
                    if (PlacesListFragment.this.activity != null && (PlacesListFragment.this.activity instanceof FragmentLauncher)) {
                        ((PanesActivity) PlacesListFragment.this.activity).addFragment(PlacesListFragment.this, f);
                    }
                }
            });
            menuItems.add(filter);
        }
    }

    public static int getExhibitMapsCount(Context ctx) {
        int count = 0;
        try {
            // Counts dynamic places whose contentType is null or "exhibits", so a missing
            // contentType counts as an exhibit map. Any failure leaves the count at 0.
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT count(rowid) FROM places WHERE type = ? AND (contentType IS NULL OR contentType = ?)", new String[]{"dynamic", "exhibits"});
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
        return count;
    }

    /**
     * Adapter over the loaded Place list. Positions map one-to-one onto placesList, and item ids
     * are place rowids.
     */
    private static class PlacesListBaseAdapter extends BaseAdapter {
        Context ctx;
        MapLocation currentLocation;
        ArrayList<Place> placesList;
        boolean placesHaveGps;

        public PlacesListBaseAdapter(Context ctx, ArrayList<Place> arrayList, boolean isLocationServerProvided) {
            this.ctx = ctx;
            this.placesList = arrayList;
            // GPS is treated as available when any place uses 'gps' technology or a location
            // server is provided. Only then is the current location fetched, once, at
            // construction.
            this.placesHaveGps = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null) || isLocationServerProvided;
            if (this.placesHaveGps) {
                this.currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
            }
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.placesList.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return this.placesList.get(position);
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            // Returning the place rowid here lets onItemClick use the clicked id directly as the
            // Places rowid.
            return this.placesList.get(position).id;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new row from ListUtils and attaches a fresh ListViewHolder as its
            // tag.
            View listLayout = ListUtils.getListLayout(this.ctx);
            ListViewHolder holder = new ListViewHolder();
            listLayout.setTag(holder);
            holder.listTitle = (TextView) listLayout.findViewById(R.id.list_complex_title);
            Place place = this.placesList.get(position);
            // The title is translated through Utils.getPlaceTranslation, keyed by the place id and
            // the language loaded in doInBackground.
            holder.listTitle.setText(Utils.getPlaceTranslation(this.ctx, "name", place.name, PlacesListFragment.language, Long.toString(place.id)));
            ImageView arrow = (ImageView) listLayout.findViewById(R.id.arrow);
            // 0 is View.VISIBLE, which makes the disclosure arrow visible.
            arrow.setVisibility(0);
            // Depends on imageLoader, disclosureIconPath and options having been set by
            // InitializePlacesTask before this adapter was created.
            PlacesListFragment.imageLoader.displayImage(PlacesListFragment.disclosureIconPath, arrow, PlacesListFragment.options);
            return listLayout;
        }
    }
}
