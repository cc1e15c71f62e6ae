/*
 * Shows one indoor map (a "place") through a libGDX renderer embedded in a fragment, and turns
 * taps on the map into navigation, routing and note actions. onCreateView calls initializeView,
 * which builds the renderer and calls initialize. initialize loads the place row on an AsyncTask
 * and then runs finishInitialization on the UI thread. finishInitialization reads the argument
 * bundle, restores or requests a route, loads booths, exits, route points, notes and watermarks,
 * and pushes them all into the renderer. Start and destination booth ids, the current route and
 * display flags are shared fields. updateArgsForRoute mirrors them back into the argument bundle,
 * so a later resetRenderer, or a switch to another place, rebuilds the same state through
 * initialize. Tap callbacks run their work through runOnUiThread.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.mivarix.paneslayout.FragmentLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AcceleratedMapFragment extends AndroidFragmentApplication implements IRoutingViewHandler,AndroidFragmentApplication.Callbacks{
	/**
	 * Set by setCameraRestart. When true, initializeView and resetRenderer (with resetPosition
	 * true) replay the stored x, y and size into the renderer's camera.
	 */
	private boolean mCameraRestarted = false;
	private float mRestartX, mRestartY, mRestartSize;
	/**
	 * Becomes true in onPause and is reported by isPaused.
	 */
	private boolean mIsPaused = false;
	/**
	 * One-shot value: updateRenderer passes it to the renderer once and then clears it back to
	 * null.
	 */
	private Long mMoveNoteId = null;
	/**
	 * Set by setFocusOnInitialBooth. updateRendererBooths consumes it only when the start booth is
	 * found. finishInitialization clears it for the saved-route and booth-pair argument cases.
	 */
	private boolean mFocusOnBooth = false;
	/**
	 * Route handed in through setSavedRoute. For drawSavedRoute, finishInitialization uses it once
	 * in preference to FMApplication.getRoute() and then nulls it.
	 */
	private MapRoute mRestartRoute = null;

	//Storage for the fragment that owns it.
	AcceleratedMapWrapperFragment mWrapperFragment = null;
	
	//The renderer object to use.
	AcceleratedMapRenderer mRenderer = null;
	
	//Place we are currently looking at.
	Place mPlace = null;
		
	//Booth to use for the start of a route.
	Booth mInitialBooth = null;
	
	//Booth to use for the end of a route.
	Booth mDestinationBooth = null;
	
	/**
	 * Enabled by the presence of the "singleBoothSelectionMode" argument. Booth and exit taps then
	 * broadcast a "startRoutePoint" intent and pop the fragment instead of opening details.
	 */
	boolean mSingleBoothSelectionMode = false;
	
	/**
	 * Reset to false at the start of updateRendererBooths. Set true when a start booth is matched
	 * or chosen by a long tap.
	 */
	boolean mAnyBoothSelected = false;
	
	/**
	 * When non-null, it counts as an already chosen start. A long tap on a booth then routes from
	 * the booth at this location.
	 */
	MapLocation mCurrentMapLocation = null;
	
	//Exhibitor selected on the map
	String mSelectedExhibitor = null;
	
	/** IDs for booths to search for and put into start/end */
	long
		mInitialBoothId = 0,
		mDestinationBoothId = 0;
	/**
	 * The destination server id comes from arguments or from a route's end booth. The exit point
	 * id marks the exit this map was entered through, which loadExits colours differently.
	 */
	String
		mDestinationBoothServerId = null,
		mFromExitPointId = null; // exit id used when launched from another map
	/**
	 * All of these are re-read from arguments in finishInitialization. mIsRoutingEnabled gates the
	 * long-tap routing options. mShowYouAreHere is only drawn when mShowStartAndEnd is false.
	 */
	boolean
		mClickThroughAllowed = false,
		mMapHasRouting = false,
		mHasRouting = false,
		mIsRoutingEnabled = false,
		mSkipPopup = false,
		mShowYouAreHere = false,
		mShowStartAndEnd = false;
	
	/**
	 * End point built from the endRoutePointX/endRoutePointY arguments on this place. "Route from
	 * Here" uses it as the target, and clears it afterwards.
	 */
	RoutePoint
		mInteractiveEndLocation = null;
	
	/** Route to draw on the map, if populated */
	MapRoute mRoute = null;
	
	/**
	 * initializeView returns this view unchanged when it is non-null, instead of building a second
	 * renderer.
	 */
	View mRendererView = null;
	
	/**
	 * Notes for the current place. It is null when notes are disabled by feature flag or user
	 * preference.
	 */
	HashMap<String, MapNote> mMapNotes = null;
	
	boolean mInitialized = false;

	/**
	 * Booths of the current place, sorted by descending z by buildBooths. updateRendererBooths
	 * searches it.
	 */
	Booth[] mBooths;
	/**
	 * Maps an exit point server id on this place to the inter-place connection that uses it.
	 * loadExits fills it.
	 */
	Map<String, RouteConnection> mExitIdMapping;
	/**
	 * Route points of the current place. loadExits looks them up by point server id.
	 */
	HashMap<String, RoutePoint> mRoutePoints;
	
	/**
	 * Context string passed to every SyncEngine.localizeString call for the dialog captions in
	 * this class.
	 */
	private static final String CAPTION_CONTEXT = "Maps";
	
	/**
	 * Non-null while the long-tap options dialog is open. longTapAt ignores taps until a choice or
	 * a cancel clears it.
	 */
	private AlertDialog mLocationActionDialog = null;
	
	/**
	 * Random per-instance id. It appears in lifecycle log lines and in getFragmentId, so two
	 * instances can be told apart.
	 */
	private String mFragmentId = UUID.randomUUID().toString();
	
	/**
	 * Recreated by every buildBooths call. Used to compute booth caption rectangles in parallel.
	 */
	BlockingQueue<Runnable> mThreadQueue;
	ThreadPoolExecutor mThreadPoolExecutor;
	
	public AcceleratedMapFragment() {
		super();
	}
	
	public String getFragmentId() {
		return "AcceleratedMapFragment" + mFragmentId;
	}
	
	/**
	 * Only records the values. They take effect on the next initializeView, or on a resetRenderer
	 * with resetPosition true.
	 */
	public void setCameraRestart(float x, float y, float size) {
		this.mRestartX = x;
		this.mRestartY = y;
		this.mRestartSize = size;
		mCameraRestarted = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The parent must be an AcceleratedMapWrapperFragment; any other parent makes this cast
		// throw ClassCastException.
		mWrapperFragment = (AcceleratedMapWrapperFragment)getParentFragment();
		return initializeView();
	}
	
	/**
	 * Builds the renderer once and returns its view. Data loading started by initialize finishes
	 * asynchronously, after this returns. Later calls return the cached view without
	 * reinitialising.
	 */
	public View initializeView() {
		if(this.mRendererView != null) {
			return this.mRendererView;
		}
		
		Bundle args = getArguments();
		
		mRenderer = new AcceleratedMapRenderer(this, (AcceleratedMapWrapperFragment)getParentFragment());
		
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		// initializeForView from libGDX's AndroidFragmentApplication creates the GL view that
		// drives the renderer.
		View mRendererView = initializeForView(mRenderer, cfg);
		
		if(mCameraRestarted) {
			// The values are copied into finals at this point, so a later setCameraRestart does
			// not change the restore already queued.
			final float x = mRestartX, y = mRestartY, s = mRestartSize;
			// postRunnable queues the restore on the libGDX render loop, so cameraRestarted runs
			// on the rendering thread.
			postRunnable(new Runnable() {
				
				@Override
				public void run() {
					mRenderer.cameraRestarted(x, y, s);
				}
			});
		}
		
		// Starts the asynchronous place load. The view is returned before booths and exits reach
		// the renderer.
		initialize(args);
		mInitialized = true;
		return mRendererView;
	}
	
	@Override
	public void exit() {
		super.exit();
		Log.d("AcceleratedMapFragment", "exit()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("AcceleratedMapFragment", "onDestroy() " + mFragmentId);
		// resetRenderer treats a null wrapper as the sign that the fragment is destroyed, and
		// stops.
		mWrapperFragment = null;
	}

	/**
	 * Restarts the renderer by reinitializing the values
	 * in a queued runnable.
	 */
	public void resetRenderer(Bundle args, final boolean resetPosition) {	
		// With null args, it rebuilds from the fragment's own argument bundle.
		final Bundle finalArgs = (args != null) ? args : getArguments();
		// Three hops: reset on the render loop, initialize on the UI thread, then an optional
		// camera restore back on the render loop. Each hop re-checks mRenderer and
		// mWrapperFragment, because the fragment can be destroyed in between.
		postRunnable(new Runnable() {
			
			@Override
			public void run() {
				if(mRenderer != null && mWrapperFragment != null) {
					mRenderer.reset();
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if(mRenderer != null && mWrapperFragment != null) {
								// initialize runs on the UI thread because it reads the parent
								// fragment and starts an AsyncTask.
								initialize(finalArgs);
								// The camera is restored only when the caller asks for it and a
								// position was stored. launchPlace passes false, so a newly opened
								// place keeps the renderer's default camera.
								if(resetPosition && mCameraRestarted) {
									final float x = mRestartX, y = mRestartY, s = mRestartSize;
									postRunnable(new Runnable() {

										@Override
										public void run() {
											mRenderer.cameraRestarted(x,y,s);
										}
									});
								}
							} else {
								Log.d("AcceleratedMapFragment","resetRenderer() - Vital items are null, must be destroyed, not proceeding");
							}
						}});
				} else {
					Log.d("AcceleratedMapFragment","resetRenderer() - Vital items are null, must be destroyed, not proceeding");
				}
			}
		});
	}
	
	public void reinitialize() {
	}
	
	/**
	 * Pushes the current fields into the renderer and does nothing until mPlace is loaded.
	 * You-are-here is forced off while start and end are shown: with mShowStartAndEnd true and
	 * mShowYouAreHere true, setShowYouAreHere receives false.
	 */
	public void updateRenderer() {
		if (mPlace != null && mRenderer != null) {
			mRenderer.setPlace(mPlace);
				mRenderer.setBoothDefinitions(mBooths);
				mRenderer.setSelectedExhibitor(mSelectedExhibitor);
				mRenderer.setRoute(mRoute);
				mRenderer.setShowYouAreHere(mShowStartAndEnd ? false : mShowYouAreHere);
				mRenderer.setShowStartAndEnd(mShowStartAndEnd);
				if(mMoveNoteId != null) {
					mRenderer.setMoveNoteId(mMoveNoteId);
					mMoveNoteId = null;
				}
		}
	}
	
	/**
	 * Resolves the requested start and end booths against mBooths and hands the matching instances
	 * to the renderer. A side that is requested but not found is set to null. Example:
	 * mInitialBoothId 12 and mDestinationBoothServerId "B" scan until rowid 12 and serverId "B"
	 * are both seen. If neither side is requested, or booths are not loaded yet, it returns early
	 * without touching the renderer.
	 */
	public void updateRendererBooths() {
		mAnyBoothSelected = false;
		boolean isStartBooth = mInitialBoothId != 0 || mInitialBooth != null;
		boolean isEndBooth = mDestinationBoothId != 0 || mDestinationBoothServerId != null || mDestinationBooth != null;
		if(mBooths == null || !(isStartBooth || isEndBooth)) {
			return;
		}
		
		boolean startBoothSet = false;
		boolean endBoothSet = false;
		
		for(Booth b : mBooths) {
			// Start is tested before end in an else-if, so one booth is never assigned both roles
			// in the same pass.
			if(isStartBooth && (b.rowid == mInitialBoothId || (mInitialBooth != null && b.rowid == mInitialBooth.rowid))) {
				// Replaces the field with the element of mBooths, so later reference comparisons
				// such as booth != mInitialBooth compare against that instance.
				mInitialBooth = b;
				mAnyBoothSelected = true;
				mRenderer.setStartBooth(b);
				startBoothSet = true;
			} else if(isEndBooth && (b.rowid == mDestinationBoothId || 
									(mDestinationBoothServerId != null && b.serverId.equals(mDestinationBoothServerId)) || 
									(mDestinationBooth != null && b.rowid == mDestinationBooth.rowid))) {
				mRenderer.setEndBooth(b);
				endBoothSet = true;
			}
			// Stops once every requested side is found. A side that was not requested counts as
			// satisfied.
			if((isStartBooth && startBoothSet || !isStartBooth) && (isEndBooth && endBoothSet || !isEndBooth)) {
				break;
			}
		}
		
		if(!startBoothSet) {
			mRenderer.setStartBooth(null);
		} else if(mFocusOnBooth) {
			mRenderer.focusOnInitialBooth();
			mFocusOnBooth = false;
		}
		if(!endBoothSet) {
			mRenderer.setEndBooth(null);
		}
		mRenderer.refreshRenderBooths();
	}
				
	/**
	 * The args bundle must be non-null, because loadPlace and finishInitialization read it
	 * directly. It is also stored on the wrapper, so the wrapper keeps the arguments the map was
	 * last built from.
	 */
	public void initialize(final Bundle args) {
		AcceleratedMapWrapperFragment parent = (AcceleratedMapWrapperFragment)getParentFragment();
		parent.setSavedArgs(args);
		
		new AsyncTask<Void, Integer, Object>(){

			@Override
			protected Object doInBackground(Void... params) {
				// Runs on the AsyncTask's background thread and replaces mPlace with a newly built
				// Place.
				loadPlace(args);
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// onPostExecute runs on the UI thread, after loadPlace has filled mPlace.
				finishInitialization(args);
			}
			
		}.execute();
	}
	
	/**
	 * This completes the logic initiated by the initialize call, but is postponed until the place is loaded.
	 */
	private void finishInitialization(Bundle args) {
		AcceleratedMapWrapperFragment parent = (AcceleratedMapWrapperFragment)getParentFragment();
		// A null parent means the fragment was detached while the place was loading.
		if(parent == null) {
			Log.d("AcceleratedMapFragment","finishInitialization() - parent is gone, not proceeding");
			return;
		}
		// Routing counts as available only when at least one route connection starts or ends at
		// this place (LIMIT 1 turns the query into an existence test) and the "mapRouting" feature
		// is enabled, which defaults to false.
		mMapHasRouting = FMDatabase.queryHasResults(parent.activity, "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", 
				new String[] {mPlace.serverId, mPlace.serverId}) && SyncEngine.isFeatureEnabled(parent.activity, "mapRouting",false);
		
		if(args.containsKey("selectedExhibitorId")) {
			mSelectedExhibitor = args.getString("selectedExhibitorId");
		}
		
		// Sources for the start booth, in priority order: an explicit rowid, then a lookup by
		// server id, then the "selectedBooth" preference. If the server id matches no booth,
		// mInitialBoothId keeps its previous value.
		if(args.containsKey("initialBoothId")) {
			mInitialBoothId = args.getLong("initialBoothId");
		} else if(args.containsKey("initialBoothServerId") && args.getString("initialBoothServerId") != null){
			QueryResults c = FMDatabase.getDatabase(parent.activity).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[] {args.getString("initialBoothServerId")});
			if(c.moveToFirst()) {
				mInitialBoothId = c.getLong(0);
			}
		} else {
			if(ShellUtils.getSharedPreferences(parent.activity, "Prefs", Context.MODE_PRIVATE).contains("selectedBooth")) {
				mInitialBoothId = ShellUtils.getSharedPreferences(getActivity(), "Prefs", Context.MODE_PRIVATE).getLong("selectedBooth", 0);
			}
		}
		if(args.containsKey("clickThroughAllowed")) {
			mClickThroughAllowed = args.getBoolean("clickThroughAllowed");
		}
		
		if(args.containsKey("destinationBoothServerId")) {
			mDestinationBoothServerId = args.getString("destinationBoothServerId");
		}
		
		if(args.containsKey("fromPointId")) {
			mFromExitPointId = args.getString("fromPointId");
		}
		// Both coordinates must be present before an interactive end point is built.
		if(args.containsKey("endRoutePointX") && args.containsKey("endRoutePointY")) {
			mInteractiveEndLocation = new RoutePoint();
			
			mInteractiveEndLocation.coordinateX = args.getFloat("endRoutePointX");
			mInteractiveEndLocation.coordinateY = args.getFloat("endRoutePointY");
			mInteractiveEndLocation.placeServerId = mPlace.serverId;
		}
		
		// These flags test only for presence, so a key stored with the value false still enables
		// them. updateArgsForRoute removes keys rather than writing false for this reason.
		// showYouAreHere is the exception and reads the stored value.
		mHasRouting = args.containsKey("DrawRoute") || args.containsKey("drawSavedRoute");
		mSkipPopup = args.containsKey("skipPopup");
		mShowYouAreHere = args.getBoolean("showYouAreHere", false);
		mShowStartAndEnd = args.containsKey("showStartAndEnd");
		mSingleBoothSelectionMode = args.containsKey("singleBoothSelectionMode");

		
		//Restore the route from storage if needed.
		boolean generateRoute = false;
		// The three route sources are exclusive: a saved route, a "booths" pair, or DrawRoute with
		// booth ids that were passed in.
		if (args.containsKey("drawSavedRoute")) {
			MapRoute route;
			mFocusOnBooth = false;
			if(mRestartRoute != null) {
				route = mRestartRoute;
				mRestartRoute = null;
			} else {
				route = FMApplication.getRoute();
			}
			if(route != null) {
				if(route.startBooth != null) {
					mInitialBoothId = route.startBooth.rowid;
				}
				if(route.endBooth != null) {
					mDestinationBoothId = route.endBooth.rowid;
				}
				// A restored route always shows its start and end markers, and its booth rowids
				// become the ids that updateRendererBooths resolves.
				mShowStartAndEnd = true;
			}
			mRoute = route;
		} else if(args.containsKey("booths")){
			mFocusOnBooth = false;
			// MapRouter.reloadRoutes is called before any route task is started from this branch.
			MapRouter.reloadRoutes();
			// The serializable map is expected to hold "startBooth" and usually "endBooth".
			HashMap<String, Booth> booths = (HashMap<String, Booth>) args.getSerializable("booths");
			SharedPreferences prefs = ShellUtils.getSharedPreferences(getActivity(), "Prefs", Context.MODE_PRIVATE);
			// When an interactive end location was saved in preferences, it routes from the start
			// booth to that point. The -1 defaults mean missing coordinates skip routing, but the
			// start booth is still selected.
			if (prefs.contains("interactiveEndLocation")) {
				RoutePoint endPoint = null;
					if(prefs.contains("interactiveEndLocation")) {
						endPoint = new RoutePoint();
						endPoint.placeServerId = prefs.getString("interactiveEndLocation","");
						endPoint.coordinateX = prefs.getFloat("interactiveEndLocationX", -1);
						endPoint.coordinateY = prefs.getFloat("interactiveEndLocationY", -1);
					}
					mInitialBoothId = booths.get("startBooth").rowid;
					if(endPoint != null && endPoint.coordinateX > -1 && endPoint.coordinateY > -1) {
						new FMDatabaseConveniences.GetRouteTask(this, booths.get("startBooth"), endPoint, false,"Maps").execute();
					}
			} else {
				// Otherwise it routes between the two booths and records both rowids, so the
				// markers are shown.
				new FMDatabaseConveniences.GetRouteTask(this, booths.get("startBooth"), booths.get("endBooth"), false,"Maps").execute();
				mInitialBoothId = booths.get("startBooth").rowid;
				mDestinationBoothId = booths.get("endBooth").rowid;
				
			}
		} else if (args.containsKey("DrawRoute")
				&& (mInitialBoothId != 0 && mDestinationBoothServerId != null)) {
				//passed in booth IDs
				mInitialBooth = Booth.getBoothMatching(getActivity()," WHERE rowid = ?",new String[] { Long.toString(mInitialBoothId) });
				// Both ids are resolved to Booth objects here. GetRouteTask is started only after
				// the renderer has its booths.
				mDestinationBooth = Booth.getBoothMatching(getActivity()," WHERE serverId = ?",new String[] { mDestinationBoothServerId });
				generateRoute = true;
		}
			
		// Notes appear only when the feature flag and the user preference both allow them; both
		// default to true.
		boolean notesEnabled = SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true) 
				&& ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE).getBoolean("showNotesOnMaps", true);
		
		mIsRoutingEnabled = FMDatabase.queryHasResults(getContext(), "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1",
				new String[] {mPlace.serverId, mPlace.serverId}) && SyncEngine.isFeatureEnabled(getContext(), "mapRouting", false);
		if(notesEnabled) {
			mMapNotes = MapNote.getMapNotes(getContext(), mPlace.id, Utils.useEvernote(getContext()));
		} else {
			mMapNotes = null;
		}
		
		// With both ends known, start and end markers are shown whichever branch set the ids.
		if(mInitialBoothId != 0 && mDestinationBoothId != 0) {
			mShowStartAndEnd = true;
		}
		
		mRenderer.setMapNotes(mMapNotes);
		List<PlaceWatermark> watermarks = mPlace.getPlaceWatermarks(getContext());
		mRenderer.setWatermarks(watermarks);
		// The order matters. loadExits reads mRoutePoints from loadRoutePoints. updateRenderer and
		// updateRendererBooths need mBooths from buildBooths.
		loadSpecialBooths(args);
		buildBooths(args);
		loadRoutePoints(args);
		loadExits(args);
		updateRenderer();
		updateRendererBooths();
		if(generateRoute) {
			new FMDatabaseConveniences.GetRouteTask(this, mInitialBooth, mDestinationBooth, false,"Maps").execute();
		}
	}
	
	/**
	 * Without an "id" argument, mPlace stays a blank Place with no server id. Otherwise every
	 * field is filled from the places row with that rowid.
	 */
	public void loadPlace(Bundle args) {
		mPlace = new Place();
		if (args.containsKey("id")) {
			mPlace.id = args.getLong("id");
			QueryResults placeCursor = FMDatabase.getDatabase(mWrapperFragment.activity).rawQuery(
					"SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, contentType, minZoomLevel, maxZoomLevel, type FROM places WHERE rowid = ?",
					new String[] { Long.toString(mPlace.id) });
			placeCursor.moveToFirst();

			mPlace.backgroundImageURL = placeCursor.getString(0);
			mPlace.backgroundImageScale = placeCursor.getFloat(1);
			// A non-positive stored scale falls back to 1; for example, 0 becomes 1.
			if (mPlace.backgroundImageScale <= 0)
				mPlace.backgroundImageScale = 1;
			mPlace.offsetX = placeCursor.getFloat(2);
			mPlace.offsetY = placeCursor.getFloat(3);
			mPlace.width = placeCursor.getFloat(4);
			mPlace.height = placeCursor.getFloat(5);
			mPlace.serverId = placeCursor.getString(6);

			// The displayed name goes through Utils.getPlaceTranslation for the current SyncEngine
			// language. It is also used for the action bar title below.
			mPlace.name = Utils.getPlaceTranslation(mWrapperFragment.activity,
					"name", placeCursor.getString(7),
					SyncEngine.getLanguage(getActivity()),
					Long.toString(mPlace.id));
			
			mPlace.locationTechnology = placeCursor.getString(10);
			mWrapperFragment.setTimedId(placeCursor.getString(6));
			mWrapperFragment.setActionBarTitle(mPlace.name);
			// A NULL correction is stored as -1.
			if (!placeCursor.isNull(8)) {
				mPlace.equatorialCorrection = placeCursor.getFloat(8);
			} else {
				mPlace.equatorialCorrection = -1f;
			}
			mPlace.scale = placeCursor.getFloat(9);
			// This column is looked up by name, while the others are read by position.
			mPlace.contentType = placeCursor.getString(placeCursor.getColumnIndex("contentType"));

			// NULL zoom limits become 0.0.
			mPlace.minZoom = !placeCursor.isNull(12) ? placeCursor.getFloat(12) : 0.0f; 
			mPlace.maxZoom = !placeCursor.isNull(13) ? placeCursor.getFloat(13) : 0.0f;

			mPlace.type = placeCursor.getString(14);
			
			// The remote background image URL is replaced by ImageCaching's local path for it.
			if (mPlace.backgroundImageURL != null)
				mPlace.backgroundImageURL = ImageCaching.localPathForURL(getContext(),
						mPlace.backgroundImageURL, true);
		}
	}
	
	/**
	 * Collects three exhibitor server-id sets for the renderer. Bookmarks are tags whose isDeleted
	 * is 0. Visits are rows whose isDeleted is not 1. Filters are exhibitors in categories nested
	 * inside the category chosen in the "FM_Filters" preferences.
	 */
	public void loadSpecialBooths(Bundle args) {	
		Cursor c = UserDatabase.getDatabase(getActivity()).query("userExhibitorTags", new String[] {"exhibitorServerId", "isDeleted", "hasVisited"}, null, null, null, null, null);
		HashSet<String> bookmarks = new HashSet<String>();
		while(c.moveToNext()) {
			if(c.getInt(1) == 0) {
				bookmarks.add(c.getString(0));
			}
		}
		c.close();
		
		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(getActivity(), "FM_Filters", Context.MODE_PRIVATE);
		// -1 means no selection. A secondary category overrides the primary one.
		int catId = myPrefs.getInt("FMSecondaryCategory", -1);
		if (catId == -1)
			catId = myPrefs.getInt("FMPrimaryCategory", -1);

		HashSet<String> filters = new HashSet<String>();
		// With no category chosen, the filter set stays empty.
		if (catId != -1) {
			QueryResults category = FMDatabase.getDatabase(getActivity()).query("categories", new String[] { "lowerHierarchyTest", "upperHierarchyTest" }, "rowid = ?", new String[] { Integer.toString(catId) }, null, null, null);
			category.moveToFirst();

			// A category is included when its range lies inside the chosen one. With a chosen
			// range of 10..20, a category of 12..15 is included and one of 5..25 is not.
			QueryResults filter = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ?", new String[] { Integer.toString(category.getInt(0)), Integer.toString(category.getInt(1)) });
			
			while(filter.moveToNext()) {
				filters.add(filter.getString(0));
			}
		}

		HashSet<String> visits = new HashSet<String>();
		c = UserDatabase.getDatabase(getActivity()).query("userExhibitorVisits", new String[]{"exhibitorServerId"}, "isDeleted <> 1", null, null, null, null);
		while(c.moveToNext()) {
			visits.add(c.getString(0));
		}
		c.close();
		
		mRenderer.setBookmarks(bookmarks);
		mRenderer.setVisited(visits);
		mRenderer.setFilters(filters);
	}

	/**
	 * Loads every booth, room or untyped booth of the current place, adds polygon points and
	 * exhibitor ids, and then computes caption rectangles on a thread pool. The method returns
	 * without waiting for those caption tasks.
	 */
	public void buildBooths(Bundle args) {
        int threads = Runtime.getRuntime().availableProcessors();
		mThreadQueue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum size both equal the processor count. allowCoreThreadTimeOut lets every
		// worker exit after 500 ms idle, so the pool winds down once the captions are done.
		mThreadPoolExecutor = new ThreadPoolExecutor(threads, threads, 500, TimeUnit.MILLISECONDS, this.mThreadQueue);
		mThreadPoolExecutor.allowCoreThreadTimeOut(true);
		
		/* Booth list */
		ShowDatabase db = FMDatabase.getDatabase(getContext());
		QueryResults boothsc = db.rawQuery(
				"SELECT rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, z, actionUrl, subPlaceId, serverId FROM booths WHERE (type is null or type = 'booth' or type = 'room') AND placeId = ? ORDER BY z desc",
				new String[] { Long.toString(mPlace.id) });
		
		// Keyed by booth rowid, so the point and exhibitor queries below can attach their rows to
		// the right booth.
		HashMap<Long, Booth> boothNumbers = new HashMap<Long, Booth>();
		
		while (boothsc.moveToNext()) {
			Booth b = new Booth();
			
			b.rowid = boothsc.getInt(0);
			b.number = boothsc.getString(1);
			b.backgroundColor = boothsc.getInt(2);
			b.requiredCaption = boothsc.getString(3);
			try {
				b.fullCaption = boothsc.getString(4);
			} catch(SQLiteException exc) {
				exc.printStackTrace();
			}
			b.boundsX = boothsc.getFloat(5);
			b.boundsY = boothsc.getFloat(6);
			b.boundsWidth = boothsc.getFloat(7);
			b.boundsHeight = boothsc.getFloat(8);
			b.captionX = boothsc.getFloat(9);
			b.captionY = boothsc.getFloat(10);
			b.captionWidth = boothsc.getFloat(11);
			b.captionHeight = boothsc.getFloat(12);
			b.isRectangular = boothsc.getInt(13) != 0;
			b.image = boothsc.getString(14);
			b.z = boothsc.getLong(17);
			b.placeServerId = this.mPlace.serverId;
			
			if(!boothsc.isNull(16)) {
				b.primaryExhibitorId = boothsc.getString(16);
			}
			if(!boothsc.isNull(19)) {
				b.subPlaceId = boothsc.getLong(19);
			}
			b.serverId = boothsc.getString(20);
			
			// A missing type is stored as an empty string.
			if(boothsc.getString(15) != null) {
				b.type = boothsc.getString(15);
			} else {
				// A NULL type is stored as an empty string, so b.type is never null.
				b.type = "";
			}
			
			if(!boothsc.isNull(18)) {
				b.actionUrl = boothsc.getString(18);
			}
	
			boothNumbers.put(b.rowid, b);
			// Start and end booths reach the renderer while rows are read. updateRendererBooths
			// resolves them again later.
			if(b.rowid == mInitialBoothId) {
				mRenderer.setStartBooth(b);
			} else if(b.rowid == mDestinationBoothId) {
				mRenderer.setEndBooth(b);
			}
		}
		// HashMap iteration order is unspecified, so the array is only meaningful after the sort
		// below.
		mBooths = new Booth[boothNumbers.size()];
		int i = 0;
		for(Booth b : boothNumbers.values()) {
			mBooths[i++] = b;
		}
		//Sort into existing z order, needed for hit tests but also is a good idea anyways.
		Arrays.sort(mBooths, new Comparator<Booth>(){

			@Override
			public int compare(Booth lhs, Booth rhs) {
				// Compares rhs to lhs, giving descending z; for example, z values 5, 2, 9 sort to
				// 9, 5, 2.
				return new Long(rhs.z).compareTo(lhs.z);
			}});
		
		//Points arrays
		boothsc = db.rawQuery(
				"SELECT boothId, x, y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.placeId = ? ORDER BY boothId, orderNumber",
				new String[] { Long.toString(mPlace.id) });
		while (boothsc.moveToNext()) {
			Booth b = boothNumbers.get(boothsc.getLong(0));
			// Rows for booths skipped by the type filter above have no map entry and are ignored.
			if(b != null) {
				if (b.points == null)
					b.points = new ArrayList<Point>();
				
				b.points.add(new Point(boothsc.getFloat(1), boothsc.getFloat(2)));
			}
		}
		
		// A booth can list several exhibitors; each one's server id is collected into that booth's
		// set.
		QueryResults exhibitorsc = db.rawQuery(
				"SELECT booths.rowid, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE booths.placeId = ?",
				new String[] { Long.toString(mPlace.id) });
		while(exhibitorsc.moveToNext()) {
			Booth b = boothNumbers.get(exhibitorsc.getLong(0));
			if(b != null) {
				if (b.exhibitorIds == null)
					b.exhibitorIds = new HashSet<String>();
				
				b.exhibitorIds.add(exhibitorsc.getString(1));
			}
		}
		
		//Compute the size of the caption in here so it happens before we show it.
		for(final Booth b : mBooths) {
			// Each booth's caption size is computed on the pool rather than on the calling thread.
			mThreadPoolExecutor.execute(new Runnable(){

				@Override
				public void run() {
					b.calculateCaptionRect();
				}});
		}
	}

	public void loadRoutePoints(Bundle args) {
		mRoutePoints = RoutePoint.getRoutePointsMatching(getContext(), "WHERE placeId = ?", new String[] { mPlace.serverId });
	}
	
	/**
	 * Places a marker on every route point of this place that connects to a different place. The
	 * first query finds this place's side of each outgoing connection. The second query collects
	 * every inter-place connection touching those points, and each point found in mRoutePoints
	 * becomes a MapExit.
	 */
	public void loadExits(Bundle args) {
		final HashMap<String,String> placeExits = new HashMap<String,String>();
		mExitIdMapping = new HashMap<String, RouteConnection>();
		
		String queryIds = "";
		RouteConnection[] exits = RouteConnection.getRouteConnectionsMatching(getContext(), " WHERE ((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))",
				new String[] {mPlace.serverId, mPlace.serverId, mPlace.serverId, mPlace.serverId});
		for(RouteConnection oneExit : exits) {
			String key;
			// The side belonging to this place is the key. Example: start place P (this one),
			// start point "a", end place Q gives placeExits {"a" → Q} and key "a".
			if(oneExit.startPlaceServerId.equals(mPlace.serverId)) {
				placeExits.put(oneExit.startPointServerId, oneExit.endPlaceServerId);
				key = oneExit.startPointServerId;
			} else {
				placeExits.put(oneExit.endPointServerId, oneExit.startPlaceServerId);
				key = oneExit.endPointServerId;
			}
			// Builds a comma-separated quoted list such as 'a','b' for the IN clauses below.
			queryIds += (queryIds.length() > 0) ? ",'" + key + "'" :  "'" + key + "'";
		}

		
		if(placeExits.isEmpty()) {
			return;
		}
		if(queryIds.length() < 1) {
			return;
		}
		RouteConnection[] startConnections = 
				RouteConnection.getRouteConnectionsMatching(getContext(), 
				" WHERE startPlaceId <> endPlaceId AND (startPointId IN (" + queryIds + ") OR endPointId IN (" + queryIds + "))", null);
		
		for(RouteConnection connection : startConnections) {
			// The first connection seen for a point wins. A connection is skipped when either of
			// its points is already mapped.
			if(!mExitIdMapping.containsKey(connection.startPointServerId) && !mExitIdMapping.containsKey(connection.endPointServerId)) {
				if(queryIds.contains(connection.startPointServerId)) {
					mExitIdMapping.put(connection.startPointServerId, connection);
				} else {
					mExitIdMapping.put(connection.endPointServerId, connection);
				}
			}
		}
		
		for(String rpId : placeExits.keySet()) {
			RoutePoint rp = mRoutePoints.get(rpId);
			RouteConnection exit = mExitIdMapping.get(rpId);
			if (rp != null) {
				boolean oneWay = false;
				int color;
				// Colour precedence: the exit this map was entered through, then a one-way exit
				// whose end point is here, then any other exit. OR-ing with 0xFF000000 forces full
				// alpha; for example, 0x00A0A000 becomes 0xFFA0A000.
				if(rpId.equals(mFromExitPointId)) {
					color = SyncEngine.colorNamed(getContext(), "previousExitBackgroundColor", 0xFFA0A000) | 0xFF000000;
				} else if(exit != null && exit.oneWay && exit.endPointServerId.equals(rpId)) {
					color = SyncEngine.colorNamed(getContext(), "oneWayExitBackgroundColor", 0xFF808080) | 0xFF000000;
					oneWay = true;
				} else {
					color = SyncEngine.colorNamed(getContext(), "exitBackgroundColor", 0xFF004000) | 0xFF000000;
				}

				// Generic exit icon, replaced for the four exit types recognised below.
				String resource = "icon_exit.png";
				
				if(rp.exitType != null){
					if(rp.exitType.equals("escalator")){
						resource = "icon_escalator.png";
					} else if(rp.exitType.equals("stairs")) {
						resource = "icon_stairs.png";
					} else if(rp.exitType.equals("elevator")) {
						resource = "icon_elevator.png";
					} else if(rp.exitType.equals("shuttle")) {
						resource = "icon_bus.png";
					}
				}

				MapExit me = new MapExit(mPlace, color, resource, rp, exit, rp.coordinateX, rp.coordinateY, oneWay);
				
				mRenderer.addMapExit(me);
			}
		}
	}
	
	/**
	 * In selection mode, the booth's position is broadcast as the start route point. Otherwise the
	 * first match opens: the booth's action URL, then its exhibitor details, then its schedule,
	 * then its sub-place.
	 */
	public void boothTapped(final Booth booth) {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(mSingleBoothSelectionMode) {
					Intent intent = new Intent( "startRoutePoint" );
					intent.putExtra( "routePoint", new RoutePoint( 
							mPlace.serverId, 
							booth.boundsX, 
							booth.boundsY, 
							booth.rowid, 
							booth.serverId,
							null));
					
					LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
					mWrapperFragment.popLastFragment();
				} else {
					
					ShowDatabase db = FMDatabase.getDatabase(getContext());

					QueryResults exhibitor;					
					// With "multipleExhibitorPrompt", every exhibitor linked to the booth is
					// listed, together with the booth number. Otherwise only the booth's primary
					// exhibitor is listed, or all of them when the booth has none.
					if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt",false)) {
						exhibitor = db.rawQuery(
								"SELECT exhibitors.rowid, name, booths.number FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)",
								 new String[] { Long.toString(booth.rowid) });	
					} else {
						exhibitor = db.rawQuery(
								"SELECT exhibitors.rowid, name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)",
								 new String[] { Long.toString(booth.rowid) });	
					}
					
					QueryResults schedule = db.rawQuery(
							"SELECT scheduleid FROM boothSchedules WHERE boothSchedules.boothid = ?",
							 new String[] { Long.toString(booth.rowid) });

					if(booth.actionUrl != null && booth.actionUrl.length() > 0) {
						PanesURILauncher.launchUri(mWrapperFragment.getActivity(), Uri.parse(booth.actionUrl), mWrapperFragment);
					} else if (exhibitor.moveToFirst()) {
						UserDatabase.logAction(getContext(), "Clicked on booth", booth.serverId);
						// The chooser is used only when the feature is on and more than one
						// exhibitor matched. In that case the first query was used, so column 2
						// (the booth number) exists.
						if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false) && exhibitor.getCount() > 1) {
							int exhbitor_count = exhibitor.getCount();
							String exhibitorItems[] = new String[exhbitor_count];
							final long exhibitorIds[] = new long[exhbitor_count];

							String boothNumber = exhibitor.getString(2);
															
							// The cursor already sits on the first row, so each iteration reads
							// the current row and then advances.
							for(int i = 0; i < exhbitor_count; i++) {
								exhibitorItems[i] = exhibitor.getString(1);
								exhibitorIds[i] = exhibitor.getLong(0);
								exhibitor.moveToNext();
							}
								
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle("Booth "+boothNumber);
							builder.setItems(exhibitorItems, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int exhibitorItem) {
							    	// The dialog's item index lines up with exhibitorIds, because
							    	// both arrays were filled in the same loop.
							    	long rowid = exhibitorIds[exhibitorItem];
							    	Fragment f = new ExhibitorDetailFragment();
									Bundle args = new Bundle();
									args.putLong("id", rowid);
									f.setArguments(args);
											
									if(getActivity() != null && getActivity() instanceof FragmentLauncher) {
										((FragmentLauncher)getActivity()).addFragment(getParentFragment(), f);
									}
							    }
							});
							builder.show();
						} else {
							long rowid = exhibitor.getLong(0);
							Fragment f = new ExhibitorDetailFragment();
							Bundle args = new Bundle();
							args.putLong("id", rowid);
							f.setArguments(args);
										
							if(getActivity() != null && getActivity() instanceof FragmentLauncher) {
								((FragmentLauncher)getActivity()).addFragment(getParentFragment(), f);
							}
						}
					} else if (schedule.moveToFirst()) {
						UserDatabase.logAction(getContext(), "Clicked on Room", booth.serverId);
						// A single schedule opens its event directly. Several open an events list
						// filtered by this booth's rowid.
						if(schedule.getCount() == 1) {
							Fragment f = new EventDetailFragment();
							Bundle args = new Bundle();
							args.putLong("id", schedule.getLong(0));
							f.setArguments(args);
									
							if(mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
								((FragmentLauncher)mWrapperFragment.activity).addFragment(mWrapperFragment, f);
							}
						} else {
							Fragment f = new EventsListFragment();
							Bundle args = new Bundle();
							args.putLong("boothId", booth.rowid);
							f.setArguments(args);

							if(mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
								((FragmentLauncher)mWrapperFragment.activity).addFragment(mWrapperFragment, f);
							}
						}
					} else if (booth.subPlaceId > -1) {
						if(mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
							((FragmentLauncher)mWrapperFragment.activity).addFragment(mWrapperFragment, PlacesListFragment.handleMapFragmentAction(mWrapperFragment.activity, booth.subPlaceId));
						}
					}
				}
			}});
	}
	
	/**
	 * Looks up the inter-place connections at the tapped exit. In selection mode it instead
	 * broadcasts the exit's route point and pops the fragment. When there are several connections
	 * and a route is shown, they are narrowed to the one the route crosses. Any remaining choice
	 * is offered in a dialog sorted by place sortText, and a single connection is followed
	 * directly.
	 */
	public void exitTapped(final MapExit e) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			if(mSingleBoothSelectionMode) {
				Intent intent = new Intent( "startRoutePoint" );
				intent.putExtra( "routePoint", e.routePoint);
				
				LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
				mWrapperFragment.popLastFragment();
			} else {
				RouteConnection[] exits = RouteConnection.getRouteConnectionsMatching(getContext(),
						" WHERE (startPointId = ? OR endPointId = ?) AND startPlaceId <> endPlaceId",
						new String[] { e.routePoint.serverId, e.routePoint.serverId });
				if (mRoute != null && exits.length > 1) {
					// Checks consecutive route node pairs (i, i+1), stopping at i = size - 3.
					for (int i = 0; i < mRoute.points.size() - 2; i++) {
						boolean found = false;
						MapRouteNode thisNode = mRoute.points.get(i);
						MapRouteNode nextNode = mRoute.points.get(i + 1);
						for (int j = 0; j < exits.length; j++) {
							// A node without a server id cannot match a connection, so the scan of
							// that pair ends.
							if (thisNode.serverId == null
									|| nextNode.serverId == null)
								break;
	
							if ((thisNode.serverId
									.equals(exits[j].startPointServerId) && nextNode.serverId
									.equals(exits[j].endPointServerId))
									|| (nextNode.serverId
											.equals(exits[j].startPointServerId) && thisNode.serverId
											.equals(exits[j].endPointServerId))) { // found it!
								// Reducing the array to one element sends control into the
								// single-destination branch below.
								exits = new RouteConnection[] { exits[j] };
								found = true;
								break;
							}
						}
						if (found)
							break;
					}
	
				}
				
				if (exits.length > 1) {
					ArrayList<Place> places = new ArrayList<Place>();
					ArrayList<String> placeNames = new ArrayList<String>();
					ArrayList<String> exitPointIds = new ArrayList<String>();
					for (int i = 0; i < exits.length; i++) {
						String targetPointId, placeServerId;
						// The far side of the connection, relative to the tapped point, is the
						// destination.
						if (e.routePoint.serverId
								.equals(exits[i].startPointServerId)) {
							targetPointId = exits[i].endPointServerId;
							placeServerId = exits[i].endPlaceServerId;
						} else {
							targetPointId = exits[i].startPointServerId;
							placeServerId = exits[i].startPlaceServerId;
						}
						ArrayList<Place> pointPlaces = Place.getPlacesMatching(
								getContext(), " WHERE serverId = ?",
								new String[] { placeServerId });
						// Connections whose place is not found are skipped. The three lists are
						// appended together, so their indexes stay aligned.
						if (pointPlaces.size() > 0) {
							places.add(pointPlaces.get(0));
							placeNames.add(pointPlaces.get(0).name);
							exitPointIds.add(targetPointId);
						}
					}
					final Place[] finalPlaces = places.toArray(new Place[places.size()]);
					final String[] finalPlaceNames = placeNames.toArray(new String[placeNames.size()]);
					final String[] finalExitPointIds = exitPointIds.toArray(new String[exitPointIds.size()]);
	
					// Selection sort on sortText. Places and exit ids are swapped together, and
					// names are re-read from the swapped places, keeping all three arrays aligned.
					// Example: sortText ["B", "A"] gives lowest = 1 at i = 0, and both slots are
					// swapped to ["A", "B"].
					for (int i = 0; i < finalPlaces.length - 1; i++) {
						int lowest = i;
						for (int j = i + 1; j < finalPlaces.length; j++) {
							if (finalPlaces[lowest].sortText
									.compareTo(finalPlaces[j].sortText) > 0) {
								lowest = j;
							}
						}
						if (lowest != i) { // there was a lower one - swap
							Place tmpPlace = finalPlaces[lowest];
							String tmpExit = finalExitPointIds[lowest];
							finalPlaces[lowest] = finalPlaces[i];
							finalExitPointIds[lowest] = finalExitPointIds[i];
							finalPlaces[i] = tmpPlace;
							finalExitPointIds[i] = tmpExit;
							finalPlaceNames[lowest] = finalPlaces[lowest].name;
							finalPlaceNames[i] = finalPlaces[i].name;
						}
					}
	
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(SyncEngine.localizeString(getContext(), "Select Destination", "Select Destination", CAPTION_CONTEXT));
					builder.setItems(finalPlaceNames,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int placeItem) {
									String targetPointId = finalExitPointIds[placeItem];
									Place targetPlace = finalPlaces[placeItem];
									launchPlace(targetPointId, targetPlace.serverId);
								}
							});
					builder.show();
				} else { // only one place to go to
					String targetPointId, placeServerId;
					if (e.routePoint.serverId
							.equals(exits[0].startPointServerId)) {
						targetPointId = exits[0].endPointServerId;
						placeServerId = exits[0].endPlaceServerId;
					} else {
						targetPointId = exits[0].startPointServerId;
						placeServerId = exits[0].startPlaceServerId;
					}
					launchPlace(targetPointId, placeServerId);
				}
			}
			}
		});
	}
	
	/**
	 * Mutates the fragment's own argument bundle. It switches "id" to the target place, records
	 * the arrival point (loadExits colours it as the previous exit) and the place being left,
	 * saves route state, and rebuilds without restoring the camera.
	 */
	private void launchPlace(String targetPointId, String placeServerId) {
		Place newPlace = Place.getPlaceMatching(getContext(),
				" WHERE serverId = ?", new String[] { placeServerId });
		Bundle args = getArguments();
		args.putLong("id", newPlace.id);
		args.putString("fromPointId", targetPointId);
		args.putLong("comingFromPlace", mPlace.id);
		updateArgsForRoute(args, true);
		
		resetRenderer(args, false);
		
	}
	
	//Updates the arguments for the current route.
	private void updateArgsForRoute(Bundle args, boolean saveToWrapper) {
		if(args == null) {
			args = getArguments();
		}
		if(mRoute != null) {
			FMApplication.saveRoute(mRoute);
			args.putBoolean("drawSavedRoute", true);
		} else {
			args.remove("drawSavedRoute");
		}
		if(mInitialBooth != null) {
			args.putLong("initialBoothId", mInitialBooth.rowid);
		} else {
			args.remove("initialBoothId");
		}
		// An empty server id is treated the same as null and removes the key.
		if(mDestinationBoothServerId != null && !mDestinationBoothServerId.equals("")) {
			args.putString("destinationBoothServerId", mDestinationBoothServerId);
		} else {
			args.remove("destinationBoothServerId");
		}
		if(mShowYouAreHere) {
			args.putBoolean("showYouAreHere", true);
		} else {
			args.remove("showYouAreHere");
		}
		if(mShowStartAndEnd) {
			args.putBoolean("showStartAndEnd", true);
		} else {
			args.remove("showStartAndEnd");
		}
		if(saveToWrapper && mWrapperFragment != null) {
			mWrapperFragment.setSavedArgs(args);
		}
	}
	
	/**
	 * Ignores long taps while the options dialog is open. On "dynamic" places with note dropping
	 * allowed, a long tap goes to note handling. Elsewhere, only long taps on a booth do anything.
	 */
	public void longTapAt(final float mapX, final float mapY, final Booth b) {
		Log.d("AcceleratedMapFragment","longTapAt " + mapX + ", " + mapY + ", booth: " + ((b == null) ? "<null>" : b.serverId + ", " + b.number));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mLocationActionDialog != null) {
					return;
				}
				if (SyncEngine.isFeatureEnabled(getContext(), "mapsAllowDropNotes", true) && "dynamic".equals(mPlace.type)) { // handle long taps as map notes
					handleMapNote(mapX, mapY, b);
				} else if(b != null) { // handle long taps as routing booths
					handleLongBoothTap(mapX, mapY, b);					
				}
			}
		});
	}
	
	/**
	 * With routing enabled and no start chosen, a booth tap offers "Route from Here" when an
	 * interactive end is pending, and otherwise "Set as Current Location". With a start chosen and
	 * another booth tapped, it offers "Route to Here" (unless that booth is already the
	 * destination) and "Set as Current Location". "Drop A Note" is appended whenever a routing
	 * option was offered. Without one, it goes straight to the note prompt.
	 */
	private void handleMapNote(float mapX, float mapY, Booth booth) {
		List<String> dialogOptions = new ArrayList<String>();
		boolean possibleRoutingOptions = false;
		if(mIsRoutingEnabled && mInitialBooth == null && mInitialBoothId == 0 && mCurrentMapLocation == null) {
			// routing is enabled, but an initial booth has not been selected yet or the current location
			// should this become the initial booth?
			if(booth != null) { // user long tapped on a booth
				SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
				if(mInteractiveEndLocation != null || prefs.contains("interactiveEndLocation")) {
					dialogOptions.add(SyncEngine.localizeString(getContext(), "Route from Here", "Route from Here", CAPTION_CONTEXT));
				} else {
					dialogOptions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
				}
				possibleRoutingOptions = true;
			}
		} else if(mIsRoutingEnabled && booth != null && booth != mInitialBooth) {
			// routing is enabled, the initial booth or current location has been chosen. 
			// The current long tap isn't the start node. Does this tap set the end? Is this the starting booth?
			possibleRoutingOptions = true;
			if(booth != mDestinationBooth) {
				dialogOptions.add(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
			}
			dialogOptions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
		}
		if(possibleRoutingOptions) {
		// OK, show the options dialog, unless routing options weren't added.
			dialogOptions.add(SyncEngine.localizeString(getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT));
			if(!dialogOptions.isEmpty()) {
				displayLocationActionDialog(dialogOptions, mapX, mapY, booth);
			}
		} else {
			onDropANoteSelected(mapX, mapY, true);
		}
	}
	
	private void handleLongBoothTap(float mapX, float mapY, Booth booth) {
		List<String> dialogOptions = new ArrayList<String>();
		// With no start chosen, the tapped booth quietly becomes the start, without a dialog.
		if(mInitialBooth == null && mInitialBoothId == 0 && mCurrentMapLocation == null) {
			if(booth != null) {
				mInitialBooth = booth;
				mAnyBoothSelected = true;
				clearCache();
				return;
			}
		} else if(mIsRoutingEnabled && booth != null) {
			// With a current map location, it routes straight from that location's booth to the
			// tapped booth.
			if(mCurrentMapLocation != null) {
				Booth initialBooth = Booth.loadBoothFromLocation(mCurrentMapLocation);
				new FMDatabaseConveniences.GetRouteTask(this, initialBooth, booth, false,"Maps").execute();
				return;
			} else if(booth == mDestinationBooth || booth == mInitialBooth) {
				return;
			}
			
			dialogOptions.add(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT));
			dialogOptions.add(SyncEngine.localizeString(getContext(), "Set as Current Location", "Set as Current Location", CAPTION_CONTEXT));
			
			if(!dialogOptions.isEmpty()) {
				displayLocationActionDialog(dialogOptions, mapX, mapY, booth);
			}
		}
	}
	
	/**
	 * Items are matched by comparing the chosen title with the same localizeString call, because
	 * the list holds only localized captions. Any unmatched title with a booth falls through to
	 * the "Set as Current Location" behaviour.
	 */
	private void displayLocationActionDialog(List<String> dialogOptions, final float x, final float y, final Booth booth) {
		final String[] items = new String[dialogOptions.size()];
		dialogOptions.toArray(items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(SyncEngine.localizeString(getContext(), "What would you like to do?", "What would you like to do?", CAPTION_CONTEXT));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String title = items[i];
				if(title.equals(SyncEngine.localizeString(getContext(), "Route to Here", "Route to Here", CAPTION_CONTEXT))) {
					Booth initialBooth = mInitialBooth;
					mDestinationBooth = booth;
					if(initialBooth == null) {
						// reload the initial booth by its id
						initialBooth = Booth.getBoothMatching(getContext(), " WHERE rowid = ?", new String[] { Long.toString(mInitialBoothId) });
					}
					new FMDatabaseConveniences.GetRouteTask(AcceleratedMapFragment.this, initialBooth, mDestinationBooth, false,"Maps").execute();
				} else if(title.equals(SyncEngine.localizeString(getContext(), "Drop A Note", "Drop A Note", CAPTION_CONTEXT))) {
					onDropANoteSelected(x, y, true);
				} else if(title.equals(SyncEngine.localizeString(getContext(), "Route from Here", "Route from Here", CAPTION_CONTEXT))) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
					mInitialBooth = booth;
					updateRendererBooths();
					RoutePoint endPoint = mInteractiveEndLocation;
					if(prefs.contains("interactiveEndLocation")) {
						if(endPoint == null) {
							endPoint = new RoutePoint();
							endPoint.placeServerId = prefs.getString("interactiveEndLocation","");
							endPoint.coordinateX = prefs.getFloat("interactiveEndLocationX", -1);
							endPoint.coordinateY = prefs.getFloat("interactiveEndLocationY", -1);
						}
						prefs.edit().remove("interactiveEndLocation").commit();
					}
					mInteractiveEndLocation = null;
					if(endPoint.coordinateX > -1 && endPoint.coordinateY > -1) {
						new FMDatabaseConveniences.GetRouteTask(AcceleratedMapFragment.this, mInitialBooth, endPoint, false,"Maps").execute();	
					}
				} else if(booth != null) {
					// The chosen booth is saved in the "selectedBooth" preference, which
					// finishInitialization reads on the next open when no start booth is passed
					// in. Any destination is cleared and you-are-here is shown.
					mInitialBooth = booth;
					mInitialBoothId = booth.rowid;
					ShellUtils.getSharedPreferences(mWrapperFragment.activity, "Prefs", Context.MODE_PRIVATE).edit().putLong("selectedBooth", mInitialBoothId).commit();
					mDestinationBooth = null;
					mDestinationBoothId = 0;
					mDestinationBoothServerId = null;
					mShowYouAreHere = true;
					mShowStartAndEnd = false;
					if(mRenderer != null) {
						mRenderer.setShowYouAreHere(true);
					}
					if(mSingleBoothSelectionMode) {
						// start point mode, return the value
						Intent intent = new Intent( "startRoutePoint" );
						// The broadcast point is the bottom centre of the booth bounds. For
						// example, x 10, width 4, y 20, height 6 gives (12, 26).
						intent.putExtra( "routePoint", new RoutePoint(
								mPlace.serverId, 
								booth.boundsX + (booth.boundsWidth / 2f), 
								booth.boundsY + booth.boundsHeight, 
								null, 
								null));
						
						LocalBroadcastManager.getInstance(mWrapperFragment.activity).sendBroadcast(intent);
					}
					// Drops any current route. Booths and arguments are then refreshed to match
					// the new start.
					setRoute(null);
					updateRendererBooths();
					updateArgsForRoute(null, true);
				}
				// Cleared after every choice, so longTapAt accepts the next long tap.
				mLocationActionDialog = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				mLocationActionDialog = null;
			}});
		// Kept in the field so longTapAt can tell that a dialog is already showing.
		mLocationActionDialog = builder.create();
		mLocationActionDialog.show();
	}
	
	/**
	 * With prompt true the user confirms first; with false the note editor opens directly.
	 */
	private void onDropANoteSelected(float x, float y, boolean prompt) {
		if(prompt) {
			confirmNoteDrop(x, y);
		} else {
			dropNote(x, y);
		}
	}
	
	/**
	 * A ghost marker shows the spot while the prompt is open. Cancel and dismiss both remove it.
	 * Confirming turns off the "showMapNoteTooltip" preference if it is set, removes the ghost and
	 * then opens the note editor.
	 */
	private void confirmNoteDrop(final float x, final float y) {
        dropGhostNote(x, y);
        AlertDialog d = new AlertDialog.Builder(getContext()).setTitle(SyncEngine.localizeString(getContext(), "Drop a Note", "Drop a Note", CAPTION_CONTEXT)).setNegativeButton(SyncEngine.localizeString(getContext(), "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				removeGhostNote();
                dialog.dismiss();
            }
        }).setPositiveButton(SyncEngine.localizeString(getContext(), "Edit Notes", "Edit Notes", CAPTION_CONTEXT) ,new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	SharedPreferences prefs = ShellUtils.getSharedPreferences(getContext(), "Prefs", Context.MODE_PRIVATE);
            	if(prefs.getBoolean("showMapNoteTooltip", true)) {
            		prefs.edit().putBoolean("showMapNoteTooltip", false).commit();
            	}
                removeGhostNote();
                dialog.dismiss();
                dropNote(x, y); // do the drop after the prompt
            }
        }).create();

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
			public void onDismiss(DialogInterface dialog) {
                removeGhostNote();
            }
        });

        d.setMessage(SyncEngine.localizeString(getContext(), "MapNotePrompt", "You can make a note at any location on the map. Visit settings to show/hide all notes.", CAPTION_CONTEXT));
        d.show();		
	}
	
	/** "Ghost note" is a single, well-placed note to indicate a location while the note prompt is shown */
	private void dropGhostNote(float x, float y) {
		if(mRenderer != null) {
			mRenderer.setGhostNote(x, y);
		}
	}
	
	private void removeGhostNote() {
		if(mRenderer != null) {
			mRenderer.removeGhostNote();
		}
	}
	
	/**
	 * Hands the note's place, coordinates and translated place name to NotesFragment, which opens
	 * the editor with the wrapper fragment as host.
	 */
	private void dropNote(float x, float y) {
		HashMap<String,String> parameters = new HashMap<String,String>();
		parameters.put("map", Long.toString(mPlace.id));
		parameters.put("placeServerId", mPlace.serverId);
		parameters.put("noteX",Float.toString(x));
		parameters.put("noteY",Float.toString(y));
		parameters.put("linkedName", Utils.getPlaceTranslation(
				mWrapperFragment.activity, "name", mPlace.name,
				SyncEngine.getLanguage(mWrapperFragment.activity),
				mPlace.serverId));
		NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, parameters, mWrapperFragment);
	}
	
	/**
	 * When Evernote is in use, a tap offers edit, move and delete. Otherwise it opens the note
	 * editor directly. Coordinates are passed only in the edit path of the first case.
	 */
	public void mapNoteTapped(final MapNote note) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(Utils.useEvernote(getContext())) {
					final String items[] = new String[] {
							SyncEngine.localizeString(getContext(), "Edit Note", "Edit Note"), 
							SyncEngine.localizeString(getContext(), "Move Note", "Move Note"), 
							SyncEngine.localizeString(getContext(), "Delete Note", "Delete Note")
					
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							final String title = items[i];
							if(title.equals(SyncEngine.localizeString(getContext(), "Edit Note", "Edit Note"))) {
								HashMap<String,String> parameters = new HashMap<String,String>();
								parameters.put("map", Long.toString(note.placeId));
								parameters.put("mapNoteId",Long.toString(note.id));
								parameters.put("placeServerId", mPlace.serverId);
								parameters.put("linkedName",mPlace.name);
								parameters.put("noteX",Float.toString(note.x));
								parameters.put("noteY",Float.toString(note.y));
								NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, parameters, mWrapperFragment);
							} else if(title.equals(SyncEngine.localizeString(getContext(), "Move Note", "Move Note"))) {
								// Puts the renderer into move mode for this note. The new position
								// comes back through updateNotePosition.
								mRenderer.setMoveNoteId(note.id);
							} else if(title.equals(SyncEngine.localizeString(getContext(), "Delete Note", "Delete Note"))) {
								Place.getPlaceMatching(getContext(), "WHERE rowid = ?", new String[] { Long.toString(note.placeId) });
								AlertDialog d = new AlertDialog.Builder(getContext()).setTitle(SyncEngine.localizeString(getContext(), "Delete Note", "Delete Note")).setMessage(SyncEngine.localizeString(getContext(), "Delete Map Note Confirm", "Are you sure you wish remove this note from the map?")).setNegativeButton(SyncEngine.localizeString(getContext(), "Cancel", "Cancel"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setPositiveButton(SyncEngine.localizeString(getContext(), "OK", "OK"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// After the row is deleted, resetRenderer keeps the camera
										// and rebuilds, and finishInitialization reloads the notes
										// from the database.
										UserDatabase.getDatabase(getContext()).execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[] { Long.toString(note.id) });
										mMapNotes.remove(note.id);
										resetRenderer(null,true);
									}
								}).create();
								d.show();
							}
						}
					});
					builder.show();
				} else {
					HashMap<String,String> parameters = new HashMap<String,String>();
					parameters.put("map", Long.toString(note.placeId));
					parameters.put("mapNoteId",Long.toString(note.id));
					parameters.put("placeServerId", mPlace.serverId);
					parameters.put("linkedName",mPlace.name);
					NotesFragment.handleMapNotesFragment(mWrapperFragment.activity, parameters, mWrapperFragment);
				}				
			}
		});
	}
	
	/**
	 * Handles taps on map watermarks.
	 * 
	 * @param wm Watermark clicked on.
	 */
	public void watermarkTapped(final PlaceWatermark wm) {
		final PlaceWatermark w = wm;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A linked exhibitor takes precedence over an action URL. The click statistic is
				// logged only when the exhibitor's server id resolves to a row.
				if(w.getExhibitorServerId() != null && w.getExhibitorServerId().length() > 0){
					Fragment f = new ExhibitorDetailFragment();
					QueryResults exhibitors = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowId FROM exhibitors WHERE serverId = ?", new String[] { w.getExhibitorServerId() });
					if(exhibitors.moveToFirst()) {
						Bundle args = new Bundle();
						args.putLong("id", exhibitors.getLong(0));
						w.logExhibitorClickStat(getContext());
						f.setArguments(args);
								
						if(mWrapperFragment.activity != null && mWrapperFragment.activity instanceof FragmentLauncher) {
							((FragmentLauncher)mWrapperFragment.activity).addFragment(mWrapperFragment, f);
						}
					}
				} else if(w.getActionUrl() != null){
					w.logActionUrlClickStat(getContext());
					FMUriLauncher.launchUri(getContext(), w.getActionUrl());
				}
			}
		});
	}

	@Override
	public void onPause() {
		Log.d("AcceleratedMapFragment", "onPause()" + mFragmentId);
		
		if(mRenderer != null) {
			// The camera is saved before super.onPause, while the renderer is still available.
			mRenderer.saveCameraDetails();
		}
		mIsPaused = true;
		super.onPause();
	}
	
	public boolean isPaused() {
		return mIsPaused;
	}
	
	@Override
	public void onResume() {
		Log.d("AcceleratedMapFragment", "onResume() " + mFragmentId);
		super.onResume();
	}

	@Override
	public Place getPlace() {
		Log.d("AcceleratedMapFragment", "getPlace()");
		return mPlace;
	}

	@Override
	public void focusOnBooth(Booth booth) {
		Log.d("AcceleratedMapFragment", "focusOnBooth()");
		if(mRenderer != null) {
			updateRendererBooths();
			updateArgsForRoute(getArguments(), true);
			mRenderer.setRoute(mRoute);
		} else {
			resetRenderer(null, false);
		}
	}

	@Override
	public void clearCache() {
		Log.d("AcceleratedMapFragment","clearCache()");
	}

	@Override
	public void launchPlaceForRoute(Place place) {
		Log.d("AcceleratedMapFragment","launchPlaceForRoute()");
		Bundle args = getArguments();
		args.putLong("id", place.id);
		args.remove("fromPointId");
		args.remove("comingFromPlace");
		updateArgsForRoute(args, true);
		resetRenderer(args, false);
	}

	@Override
	public void clearSelectedBooths() {
		Log.d("AcceleratedMapFragment","clearSelectedBooths()");
	}
	
	@Override
	public void setRoute(MapRoute route) {
		Log.d("AcceleratedMapFragment","setRoute()");
		if(route != null) {
			if(route.startBooth != null && route.endBooth != null) {
				mInitialBoothId = route.startBooth.rowid;
				mDestinationBoothId = route.endBooth.rowid;
				mDestinationBoothServerId = route.endBooth.serverId;
				mShowStartAndEnd = true;
			} else {
				mShowStartAndEnd = false;
			}
		} else if(mRoute != null) {
			FMApplication.clearSavedRoute();
			mInitialBoothId = 0;
			mDestinationBoothId = 0;
			mDestinationBoothServerId = null;
			mShowStartAndEnd = false;
			if(mRenderer != null) {
				mRenderer.setRoute(null);
			}
		}
		mRoute = route;
		if(mRenderer != null) {
			mRenderer.setShowStartAndEnd(mShowStartAndEnd);
		}
		updateRendererBooths();
		updateArgsForRoute(null, true);
		mWrapperFragment.setSavedRoute(route);
	}
	
	public void setMoveNoteId(Long id) {
		// Stored until the next updateRenderer, which passes it on once.
		mMoveNoteId = id;
	}
	
	public void setFocusOnInitialBooth() {
		// The next updateRendererBooths that finds the start booth focuses the camera on it.
		mFocusOnBooth = true;
	}
	
	public void updateNotePosition(final long id,  final float x, final float y) {
		// Writes the new coordinates, logs the move, and rebuilds the renderer with the camera
		// kept, so the note is redrawn at its stored position.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UserDatabase.getDatabase(getContext()).execSQL("UPDATE userMapNotes SET x = ?, y = ? WHERE rowid = ?",
						new String[] { Float.toString(x), Float.toString(y), Long.toString(id) });
				UserDatabase.logAction(getContext(), "Moving Map Note", mPlace.serverId);
				resetRenderer(null, true);
			}
		});
	}

	public void setSavedRoute(MapRoute r) {
		// finishInitialization uses this route once, when the arguments contain "drawSavedRoute".
		mRestartRoute = r;
	}
}
