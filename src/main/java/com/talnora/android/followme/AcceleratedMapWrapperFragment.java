/*
 * Hosts an interactive map as a child fragment that is built about one second after each resume
 * and removed on pause, so the map only exists while this screen is active. loadPlace reads the
 * place row from the local database, picks the help topic to show and notes whether an initial
 * booth applies. The setters store camera position, saved route and a note to move, and the next
 * child built picks them up. A local "mapImageUpdated" broadcast for the shown place resets the
 * child's renderer. The action bar gets either a category filter button or a routing search
 * button, depending on feature flags.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.List;

public class AcceleratedMapWrapperFragment extends TimedFragment {
    /**
     * Set false in onResume and true in onPause; the delayed runnable in createWrappedFragment
     * checks it, so no child is added once the fragment has paused.
     */
    private boolean mIsPaused = false;
    /**
     * Only recorded by setHidden and written to the log.
     */
    private boolean mIsHidden = false;
    /**
     * Handed to every new child as its arguments; filled from getArguments in onCreateView or
     * replaced through setSavedArgs.
     */
    private Bundle mSavedArgs = null;
    private MapRoute mSavedRoute = null;
    private AcceleratedMapFragment mCurrentFragment = null;
    /**
     * Used only when all three are non-null, and never cleared, so every rebuild of the child
     * restores the same camera.
     */
    private Float mRestartX = null, mRestartY = null, mRestartCamSize = null;
    /**
     * Cleared once handed to a child, so the move-note toast shows only for the first rebuild
     * after setMoveNoteId.
     */
    private Long mMoveNoteId = null;
    private Place mPlace = null;
    /**
     * Set by loadPlace and reset after the next child is built, so only that child may focus on
     * the initial booth.
     */
    private boolean mHasInitialBooth = false;
    /**
     * Created only when the filter button is chosen in populateActionBarMenuItems;
     * updateFilterIcon does nothing while it is null.
     */
    private ImageView filter;

    public static final String CAPTION_CONTEXT = "Maps";

    public static final String TAG = "AcceleratedMapWrapperFragment";

    public AcceleratedMapWrapperFragment() {
        this.fragmentTag = TAG;
        this.leftPaneFragment = false;
    }

    /**
     * Resets the renderer only when the broadcast's placeId equals the loaded place's serverId and
     * a child exists; between a pause and the delayed rebuild there is no child, so the update is
     * dropped.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();
            if (action.equals("mapImageUpdated")) {
                Bundle extras = intent.getExtras();
                if (mPlace != null && mPlace.serverId.equals(extras.getString("placeId"))
                        && mCurrentFragment != null) {
                    mCurrentFragment.resetRenderer(null, false);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTimedAction("Interactive Map");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the fragment, paused or not.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("mapImageUpdated"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The base class inflates the accelerated_map layout, which holds the map_content
        // container the child is added to.
        parentView = onCreateView(inflater, container, savedInstanceState, R.layout.accelerated_map);
        disableCustomBackground();
        mSavedArgs = getArguments();

        loadPlace(mSavedArgs);

        return parentView;
    }

    @Override
    public void onResume() {
        Log.d("AccMapWrapperFragment", "onResume - hidden: " + (mIsHidden ? "yes" : "no"));
        mIsPaused = false;
        // The child is created later, on a delayed runnable; the filter icon is refreshed because
        // the FMPrimaryCategory preference may have changed while this fragment was paused.
        createWrappedFragment();
        updateFilterIcon();
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d("AccMapWrapperFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d("AccMapWrapperFragment", "onPause - hidden: " + (mIsHidden ? "yes" : "no"));
        // Removal comes before setting mIsPaused, and with fromOnPause true it is skipped when the
        // child has already paused itself.
        removeWrappedFragment(true);
        mIsPaused = true;
        super.onPause();
    }

    public void loadPlace(Bundle args) {
        // A fresh Place each call; without an "id" key its fields keep their defaults and type
        // stays null, so no help topic is triggered below.
        mPlace = new Place();
        if (args.containsKey("id")) {
            mPlace.id = args.getLong("id");

            QueryResults c = FMDatabase.getDatabase(getActivity()).rawQuery(
                    "SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name," +
                            " equatorialCorrection, scale, locationTechnology, contentType, minZoomLevel, maxZoomLevel, type" +
                            " FROM places WHERE rowid = ?", new String[]{Long.toString(mPlace.id)}
            );
            c.moveToFirst();

            mPlace.backgroundImageURL = c.getString(0);
            mPlace.backgroundImageScale = c.getFloat(1);
            // A stored scale of zero or below is replaced by 1.
            if (mPlace.backgroundImageScale <= 0) {
                mPlace.backgroundImageScale = 1f;
            }
            mPlace.offsetX = c.getFloat(2);
            mPlace.offsetY = c.getFloat(3);
            mPlace.width = c.getFloat(4);
            mPlace.height = c.getFloat(5);
            mPlace.serverId = c.getString(6);
            mPlace.locationTechnology = c.getString(10);
            // A null correction is stored as -1.
            if (!c.isNull(8)) {
                mPlace.equatorialCorrection = c.getFloat(8);
            } else {
                mPlace.equatorialCorrection = -1.f;
            }
            mPlace.scale = c.getFloat(9);
            // Read by column name; in the select list it is index 11.
            mPlace.contentType = c.getString(c.getColumnIndex("contentType"));
            // Null zoom limits become 0.
            mPlace.minZoom = c.isNull(12) ? 0 : c.getFloat(12);
            mPlace.maxZoom = c.isNull(13) ? 0 : c.getFloat(13);
            mPlace.type = c.getString(14);

            if (mPlace.backgroundImageURL != null) {
                // The background thread replaces the URL field with a local cached path from
                // ImageCaching after loadPlace has returned.
                AsyncTask<Void, Integer, Object> t = new AsyncTask<Void, Integer, Object>() {
                    @Override
                    protected Object doInBackground(Void...voids) {
                        mPlace.backgroundImageURL = ImageCaching.localPathForURL(getActivity(), mPlace.backgroundImageURL,true);
                        return null;
                    };
                };
                t.execute();
            }
        }

        // Only dynamic places trigger help, in this priority: opened from the hit list, then maps
        // with routes, then the general maps topic.
        if ("dynamic".equalsIgnoreCase(mPlace.type)) {
            if (args != null && args.getBoolean("fromHitList", false)) {
                helpManager.trigger("ch_tmpl_quicklist_map");
            } else if (mapHasRouting()) {
                helpManager.trigger("ch_tmpl_map_routing");
            } else {
                helpManager.trigger("ch_tmpl_maps");
            }
        }

        // Precedence: an explicit booth row id, then a booth looked up by server id (nothing if no
        // row matches), then a "selectedBooth" preference. Only whether one was found is kept.
        Long initialBoothId = null;
        if(args.containsKey("initialBoothId")) {
            initialBoothId = args.getLong("initialBoothId");
        } else if(args.containsKey("initialBoothServerId") && args.getString("initialBoothServerId")!= null) {
            QueryResults b = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT rowid FROM booths WHERE serverId = ?",
                    new String[]{args.getString("initialBoothServerId")});
            if(b.moveToFirst()) {
                initialBoothId = b.getLong(0);
            }
        } else if(ShellUtils.getSharedPreferences(getActivity(), "Prefs", 0).contains("selectedBooth")) {
            initialBoothId = ShellUtils.getSharedPreferences(getActivity(), "Prefs", 0).getLong("selectedBooth", 0L);
        }

        if(initialBoothId != null) {
            mHasInitialBooth = true;
        }
    }

    private void updateFilterIcon(){
        if(filter != null) {
            Drawable i;
            // A primary category above 0 counts as an active filter; the tag records which
            // drawable is shown.
            if (ShellUtils.getSharedPreferences(activity, "FM_Filters", 0).getInt("FMPrimaryCategory", 0) > 0) {
                i = Utils.getActionBarFilterSelectedDrawable(activity);
                filter.setTag(R.id.theme_override_key,true);
            } else {
                i = Utils.getActionBarFilterUnSelectedDrawable(activity);
                filter.setTag(R.id.theme_override_key,false);
            }

            filter.setImageDrawable(i);
            // Makes the action bar redraw with the new drawable.
            defaultBar.invalidateMenu();
        }
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems)
    {
        // Holds when a place is loaded and its type is null or "dynamic".
        if (mPlace != null && (mPlace == null || mPlace.type == null || mPlace.type.equals("dynamic")))
        {
            // The filter button needs four conditions: the mapFilters feature (on by default),
            // exactly one exhibit map, some categories, and content type null or "exhibits".
            // Otherwise a routing search button is added if mapRouting is enabled (off by
            // default), so at most one button is added.
            if (SyncEngine.isFeatureEnabled(activity, "mapFilters", true)
                    && PlacesListFragment.getExhibitMapsCount(activity) == 1
                    && PlacesFilterSelectionFragment.hasCategories(activity)
                    && (mPlace.contentType == null || mPlace.contentType.equals("exhibits")))
            {
                filter = new ImageView(activity);
                filter.setClickable(true);
                updateFilterIcon();
                filter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Fragment f = new PlacesFilterSelectionFragment();
                        Bundle args = new Bundle();
                        args.putString("context", "Maps");
                        f.setArguments(args);
                        if (AcceleratedMapWrapperFragment.this.activity != null && AcceleratedMapWrapperFragment.this.activity instanceof FragmentLauncher)
                        {
                            ((PanesActivity) AcceleratedMapWrapperFragment.this.activity).addFragment(AcceleratedMapWrapperFragment.this, f);
                        }
                    }
                });
                menuItems.add(filter);
            }
            else if (SyncEngine.isFeatureEnabled(activity, "mapRouting", false))
            {
                ImageView routing = new ImageView(activity);
                routing.setClickable(true);
                routing.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.search_ab));
                routing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Fragment f = new ExhibitorSearchFragment();
                        // The Bundle from getArguments is modified, so the "routing" and
                        // "comingFromPlace" keys also stay in this fragment's own arguments.
                        Bundle args = getArguments();
                        // Between a pause and the delayed rebuild mCurrentFragment is null; the
                        // search then opens without routing.
                        if (mCurrentFragment != null && mCurrentFragment.mInitialBooth != null
                                && (mCurrentFragment.mAnyBoothSelected || mCurrentFragment.mCurrentMapLocation != null))
                        {
                            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
                            prefs.edit().putLong("selectedBooth", mCurrentFragment.mInitialBooth.rowid).commit();
                            args.putBoolean("routing", true);
                        }
                        else if (mCurrentFragment != null && mCurrentFragment.mInteractiveEndLocation != null)
                        {
                            args.putBoolean("routing", true);
                        }
                        System.gc();
                        // Uses the child's place id when a child exists, otherwise this fragment's
                        // loaded place.
                        args.putLong("comingFromPlace", mCurrentFragment != null ? mCurrentFragment.mPlace.id : mPlace.id);
                        f.setArguments(args);
                        if (activity != null && activity instanceof FragmentLauncher)
                        {
                            ((PanesActivity) activity).addFragment(AcceleratedMapWrapperFragment.this, f);
                        }
                    }
                });
                menuItems.add(routing);
            }
        }
    }

    /**
     * Affects only the log lines in onResume and onPause.
     */
    public void setHidden(boolean hidden) {
        mIsHidden = hidden;
    }

    /**
     * Each call posts one runnable on the current thread's looper. Example: resume, then pause
     * within 1000 ms, and the runnable sees mIsPaused true and adds nothing. Pause and resume
     * again within that time, and both runnables run; the second removes the child the first added
     * and builds a new one.
     */
    private void createWrappedFragment() {
        // Create the wrapped map fragment after a short delay, unless paused by then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mIsPaused) {
                        // Removes any existing child unconditionally, so each run builds a fresh
                        // child from the stored state.
                        removeWrappedFragment(false);
                        if (mCurrentFragment == null) {
                            FragmentTransaction t = getChildFragmentManager().beginTransaction();
                            mCurrentFragment = new AcceleratedMapFragment();
                            mCurrentFragment.setArguments(mSavedArgs);
                            if (mRestartX != null && mRestartY != null && mRestartCamSize != null) {
                                mCurrentFragment.setCameraRestart(mRestartX, mRestartY, mRestartCamSize);
                            }
                            if (mMoveNoteId != null) {
                                mCurrentFragment.setMoveNoteId(mMoveNoteId);
                                mMoveNoteId = null;
                                Toast.makeText(getActivity(), SyncEngine.localizeString(
                                        getActivity(), "Move Note Explaination", "Tap a new location to move the note.", CAPTION_CONTEXT),
                                        Toast.LENGTH_LONG).show();
                            }
                            mCurrentFragment.setSavedRoute(mSavedRoute);
                            if (mHasInitialBooth) {
                                // Focusing defaults to true unless the arguments set
                                // "focusOnInitialBooth" to false.
                                if (mSavedArgs.getBoolean("focusOnInitialBooth", true)) {
                                    mCurrentFragment.setFocusOnInitialBooth();
                                }
                                mHasInitialBooth = false;
                            }
                            // Tagged with the child's own id so removeWrappedFragment can find it
                            // again.
                            t.add(R.id.map_content, mCurrentFragment, mCurrentFragment.getFragmentId());

                            t.commit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while building the child is only logged and reported, so the
                    // screen stays without a map.
                    FMApplication.handleSilentException(e);
                }
            }
        }, 1000);
    }

    private void removeWrappedFragment(boolean fromOnPause) {
        // From onPause a child that is already paused is left in place, and mCurrentFragment stays
        // set; other calls always remove it.
        if (mCurrentFragment != null && (!fromOnPause || (fromOnPause && !mCurrentFragment.isPaused()))) {
            FragmentManager fm = getChildFragmentManager();
            Fragment f = fm.findFragmentByTag(mCurrentFragment.getFragmentId());
            FragmentTransaction t = fm.beginTransaction();
            t.remove(f);
            // Allows state loss so the removal does not throw when state has already been saved.
            t.commitAllowingStateLoss();
            mCurrentFragment = null;
        }
    }

    /**
     * True only when the mapRouting feature is enabled and at least one route connection starts or
     * ends at this place's serverId.
     */
    protected boolean mapHasRouting() {
        return SyncEngine.isFeatureEnabled(activity, "mapRouting", false)
                && FMDatabase.queryHasResults(activity,
                "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1",
                new String[] { mPlace.serverId, mPlace.serverId });
    }

    public void setSavedArgs(Bundle args) {
        // Used as the arguments of every child built after this call.
        mSavedArgs = args;
    }

    public void setSavedRoute(MapRoute route) {
        // Passed to each later child, including a null route.
        mSavedRoute = route;
    }

    public void setCameraDetails(float x, float y, float camSize) {
        // All three together enable the camera restart in createWrappedFragment.
        mRestartX = x;
        mRestartY = y;
        mRestartCamSize = camSize;
    }

    public void setMoveNoteId(Long noteId) {
        // Consumed by the next child built, which also shows the move-note toast.
        mMoveNoteId = noteId;
    }
}
