/*
 * Robolectric tests of the app's map features against a freshly reset stub show server. Each test
 * either syncs the show data directly or opens the dashboard through openApp. It then reaches a
 * screen by sending an app URI through PanesURILauncher and waits until that fragment is active
 * and idle. The helpers share the ctx and app fields: open and await poll the activity's active
 * fragment, texts and clickItem read and tap list rows by their visible text, and booth,
 * graphNodes and assertPoint check MapRouter routes in map coordinates. Tests that change
 * process-wide state, such as the location provider instance or the guided-tour lists, restore it
 * in finally blocks.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.ShowServer;
import com.talnora.stub.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places and their filters, the map of a place (up to its libGDX view, which needs GL),
 * routing, map notes, "you are here" from the server location, local places, guided tours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsJobsTest.ZoomButtons.class)
public class MapsJobsTest {
	/** Robolectric's zoom-button shadow builds no controls; osmdroid's MapView sets their state. */
	@Implements(ZoomButtonsController.class)
	public static class ZoomButtons extends ShadowZoomButtonsController {
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}

	/**
	 * The Robolectric application context, taken anew in setUp for each test.
	 */
	private Context ctx;
	/**
	 * Set only by openApp or inside the server-location test. It stays null in tests that only
	 * sync data, so those tests must not call open, await, awaitTitle or menuItem.
	 */
	private ScreenRendererActivity app;

	@Before
	public void setUp() {
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
		// Reloaded for every test because the router test adds a row to routePoints and reloads;
		// without this a later test could route over a graph built from that changed data.
		MapRouter.reloadRoutes();
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void placesListAndItsCategoryFilter() {
		openApp();
		final PlacesListFragment places = open("places", PlacesListFragment.class);
		awaitTitle("Maps");
		final ListView list = (ListView) places.getView().findViewById(android.R.id.list);
		// The adapter is attached only after background loading, so the rows are read once it
		// exists.
		TestSupport.await(() -> list.getAdapter() != null);
		assertEquals("Exhibit Hall A|Conference Level B|Outdoor Pavilion|Campus Overview|", texts(list));

		// two exhibit maps: the list offers the category filter the maps highlight booths by
		List<View> menu = places.defaultBar.getAllViews();
		// The bar holds exactly one item, the filter button, and clicking it opens the category
		// selection screen.
		assertEquals(1, menu.size());
		menu.get(0).performClick();
		PlacesFilterSelectionFragment filter = await(PlacesFilterSelectionFragment.class);
		ListView categories = (ListView) filter.getView().findViewById(R.id.category_list);
		assertEquals("No Category|Event Technology|Software|", texts(categories));
		clickItem(categories, "Software");
		// The primary choice is written to the FM_Filters preferences at once: Software is stored
		// as 1, and the secondary category stays -1 until a subcategory is picked.
		Map<String, ?> filters = ShellUtils.getSharedPreferences(ctx, "FM_Filters", 0).getAll();
		assertEquals(1, filters.get(PlacesFilterSelectionFragment.PRIMARY_CATEGORY));
		assertEquals(-1, filters.get(PlacesFilterSelectionFragment.SECONDARY_CATEGORY));

		// Picking a primary category opens a second selection screen of the same class. Passing
		// the first screen as notThis makes await wait for the new instance instead of returning
		// the old one.
		PlacesFilterSelectionFragment subcategories = await(PlacesFilterSelectionFragment.class, filter);
		ListView sub = (ListView) subcategories.getView().findViewById(R.id.category_list);
		assertEquals("No Category|Cloud Services|Security|", texts(sub));
		clickItem(sub, "Security");
		// Security is stored as 3; the default 0 in getInt would show up if nothing had been
		// written.
		assertEquals(3, ShellUtils.getSharedPreferences(ctx, "FM_Filters", 0).getInt(PlacesFilterSelectionFragment.SECONDARY_CATEGORY, 0));
	}

	@Test
	public void mapUriOpensTheMapOfThePlaceOnTheBooth() {
		openApp();
		// map=pl-hall-a resolves to local place id 1, and the booth server id passes through
		// unchanged as the initial booth; this URI asks for no you-are-here marker.
		AcceleratedMapWrapperFragment map = open("map?map=pl-hall-a&booth=bo-101", AcceleratedMapWrapperFragment.class);
		assertEquals(1L, map.getArguments().getLong("id"));
		assertEquals("bo-101", map.getArguments().getString("initialBoothServerId"));
		assertFalse(map.getArguments().getBoolean("showYouAreHere"));
		// the place's map image is fetched for the renderer (which needs GL and is not started here)
		TestSupport.await(() -> ImageCaching.imageDownloaded(ctx, fileUrl("maps/hall-a.png")));

		// the route link of a tour stop: from one booth to another on the same map
		map = open("map?map=pl-hall-a&routeStartBoothServerId=bo-101&routeEndBoothServerId=bo-102", AcceleratedMapWrapperFragment.class);
		// Giving both route endpoints turns on DrawRoute; the start booth becomes the initial
		// booth and the end booth becomes the destination.
		assertTrue(map.getArguments().getBoolean("DrawRoute"));
		assertEquals("bo-101", map.getArguments().getString("initialBoothServerId"));
		assertEquals("bo-102", map.getArguments().getString("destinationBoothServerId"));
	}

	@Test
	public void routerFindsTheShortestRouteAndNoneToAnUnconnectedBooth() {
		TestSupport.syncShow(ctx);
		// a point whose coordinate can't be read is left out of the map and the routes
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO routePoints (serverId, placeId, coordinate, exitType) VALUES (?, ?, ?, ?)",
				new Object[] { "rp-broken", "pl-hall-a", "{\"x\": ", null });
		// Reloading after the insert makes the router read the unparsable row. The next line shows
		// that the row was skipped rather than making the load fail.
		MapRouter.reloadRoutes();
		assertFalse(RoutePoint.getRoutePointsMatching(ctx, "WHERE placeId = ?", new String[] { "pl-hall-a" }).containsKey("rp-broken"));
		// Hall A's aisle, the escalator, then Level B's corridor up to Room 201
		MapRoute route = MapRouter.routeFromBooth(ctx, booth("bo-101"), booth("bo-b2"));
		// graphNodes drops the booth hook-in nodes, which have no serverId, so only the four graph
		// points along the way are compared.
		assertEquals("[rp-a2, rp-a3, rp-a4, rp-b1]", graphNodes(route).toString());
		assertPoint(175, 270, route.getStartPoint()); // booth 101's exit point
		assertPoint(600, 250, route.getEndPoint()); // the middle of Room 201's side on the corridor
		// booth 102 next door: the aisle point between them, entering at its aisle side
		route = MapRouter.routeFromBooth(ctx, booth("bo-101"), booth("bo-102"));
		assertEquals("[rp-a2]", graphNodes(route).toString());
		assertPoint(375, 270, route.getEndPoint());

		// bo-p1 has no path to Hall A's graph, so the result is null rather than a partial route.
		assertNull(MapRouter.routeFromBooth(ctx, booth("bo-101"), booth("bo-p1")));
	}

	@Test
	public void gpsFixOnAPlaceWithOneReferencePointHasNoPosition() {
		TestSupport.syncShow(ctx);
		// Only the gps-1 reference point is left, and the test expects that a single point cannot
		// place a GPS fix on the map.
		FMDatabase.getDatabase(ctx).execSQL("DELETE FROM placeGPSPoints WHERE serverId != ?", new Object[] { "gps-1" });
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(-87.6100);
		fix.setLatitude(41.8890);
		fix.setAccuracy(10);
		assertNull(new MapsLocationProvider(ctx).mapCoordinateFromLocation(fix));
	}

	@Test
	public void boothHitTestAndCaptionFollowTheBoothShape() {
		TestSupport.syncShow(ctx);
		Booth lShaped = booth("bo-202"); // (300,330)-(500,400) over (300,400)-(400,480)
		assertTrue(lShaped.pointIsInside(new Point(450, 350)));
		assertTrue(lShaped.pointIsInside(new Point(350, 450)));
		assertFalse(lShaped.pointIsInside(new Point(450, 450)));
		// The test expects a non-empty caption rectangle lying wholly inside the L shape. A
		// rectangle reaching into the empty corner of the bounding box, where (450,450) lies,
		// would fail rectIsInside.
		lShaped.calculateCaptionRect();
		RectF caption = lShaped.captionRect;
		assertTrue(caption.width() > 0 && caption.height() > 0);
		assertTrue(lShaped.rectIsInside(caption));

		Booth rect = booth("bo-101");
		// (249,269) lies inside booth 101 and (251,200) lies outside it, pinning its rectangle's
		// edge near x 250.
		assertTrue(rect.pointIsInside(new Point(249, 269)));
		assertFalse(rect.pointIsInside(new Point(251, 200)));
	}

	@Test
	public void mapNoteIsKept() {
		openApp();
		AcceleratedMapWrapperFragment map = open("map?map=pl-hall-a", AcceleratedMapWrapperFragment.class);
		// what a long tap on the map opens (AcceleratedMapFragment.dropNote)
		HashMap<String, String> note = new HashMap<String, String>();
		// All values are strings. Map "1" is the local id of pl-hall-a, the same id the map URI
		// produced in the earlier test.
		note.put("map", "1");
		note.put("placeServerId", "pl-hall-a");
		note.put("noteX", "420.0");
		note.put("noteY", "310.0");
		note.put("linkedName", "Exhibit Hall A");
		// Opens the note editor above the map screen that was passed in.
		NotesFragment.handleMapNotesFragment(app, note, map);
		NotesFragment editor = await(NotesFragment.class);
		((EditText) editor.getView().findViewById(R.id.noteEditText)).setText("Meet Priya here at 3");
		menuItem(editor, "Save").performClick();
		await(AcceleratedMapWrapperFragment.class);

		// Notes are read per map id; the check on map 2 below confirms the note was stored only
		// under map 1.
		HashMap<String, MapNote> notes = MapNote.getMapNotes(ctx, 1, false);
		assertEquals(1, notes.size());
		MapNote kept = notes.values().iterator().next();
		assertEquals("Meet Priya here at 3", kept.notes);
		// noteX and noteY arrive as the strings "420.0" and "310.0" and come back as float
		// coordinates.
		assertEquals(420f, kept.x, 0.01f);
		assertEquals(310f, kept.y, 0.01f);
		assertTrue(MapNote.getMapNotes(ctx, 2, false).isEmpty());
	}

	@Test
	public void youAreHereComesFromTheServerLocation() throws Exception {
		TestSupport.syncShow(ctx);
		// Registers the user so that getFmid returns a non-empty id; the server-side location
		// record is keyed by that id.
		SyncEngine.userInfoUpdated(ctx, false);
		String fmid = SyncEngine.getFmid(ctx);
		assertFalse(fmid.isEmpty());
		// The location the stub server holds for this device: point (400,290) on Hall A, with
		// accuracy 20.
		JSONObject fix = new JSONObject().put("fmid", fmid).put("x", 400).put("y", 290).put("place_id", "pl-hall-a").put("accuracy", 20);
		Store.list("deviceLocations").add(fix);
		MapsLocationProvider.instance = new MapsLocationProvider(ctx); // not the one of an earlier test's app
		try {
			// The app is started through LaunchScreen, and the intent it starts is kept to build
			// ScreenRendererActivity further down.
			Robolectric.buildActivity(LaunchScreen.class).setup();
			Intent next = StartTest.awaitStartedActivity();
			final MapsLocationProvider provider = MapsLocationProvider.getInstance(ctx);
			// Polls until the provider has a position, since the server location arrives
			// asynchronously.
			TestSupport.await(() -> provider.getCurrentLocation() != null);
			MapLocation here = provider.getCurrentLocation();
			assertEquals("pl-hall-a", here.place.serverId);
			assertEquals(400f, here.location.x, 0.01f);
			assertEquals(290f, here.location.y, 0.01f);
			assertEquals(20f, here.accuracy, 0.01f);
			// The same position is also stored exactly once in the user database's userLocations
			// table.
			assertEquals(1, userDbRows("SELECT rowid FROM userLocations WHERE placeServerId = 'pl-hall-a' AND x = 400 AND y = 290"));

			// with a fresh position the exhibitor search opens the map the device is on
			app = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
			StartTest.awaitScreen(app, "dashboard");
			// With a known position, exhibitorSearch opens a map; id 1 is the local id of
			// pl-hall-a, the place in the fix.
			AcceleratedMapWrapperFragment map = open("exhibitorSearch", AcceleratedMapWrapperFragment.class);
			assertEquals(1L, map.getArguments().getLong("id"));
			// and a route runs from there to an exhibitor's booth, as the map asks MapRouter for it
			MapRoute route = MapRouter.routeFromBooth(ctx, Booth.loadBoothFromLocation(here), booth("bo-102"));
			// The route starts at the device's own point (400,290), not at a booth exit. It ends
			// at booth 102's aisle entry, the same (375,270) the router test expects.
			assertPoint(400, 290, route.getStartPoint());
			assertPoint(375, 270, route.getEndPoint());
		} finally {
			// Runs even when an assertion fails, so the stub store and the provider's updates do
			// not carry this fix into other tests.
			Store.list("deviceLocations").remove(fix);
			MapsLocationProvider.getInstance(ctx).stopUpdatingLocation();
			MapsLocationProvider.instance = null; // its position would reach later tests
		}
	}

	@Test
	public void localPlacesByCategoryAndDetailOnAMap() {
		openApp();
		LocalPlaceCategoriesFragment categories = open("localPlaces", LocalPlaceCategoriesFragment.class);
		awaitTitle("Local Places");
		ListView types = (ListView) categories.getView().findViewById(android.R.id.list);
		assertEquals("Cafe|Hotel|Restaurant|", texts(types));
		clickItem(types, "Hotel");
		LocalPlacesListFragment hotels = await(LocalPlacesListFragment.class);
		ListView list = (ListView) hotels.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> list.getAdapter() != null);
		// Section rows (Hotel - Boutique, Hotel - Full Service) are interleaved with the hotels
		// under them, and texts reads both kinds of row.
		assertEquals("Hotel - Boutique|Lakeside Inn|Hotel - Full Service|Harbor View Hotel|", texts(list));
		clickItem(list, "Harbor View Hotel");

		LocalPlaceDetailFragment detail = await(LocalPlaceDetailFragment.class);
		WebView page = (WebView) detail.getView().findViewById(R.id.webview);
		// The detail page is built as HTML and loaded with a base URL; the shadow keeps the last
		// such load for inspection.
		TestSupport.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h3>Harbor View Hotel</h3>"));
		assertTrue(html.contains("+1 312 555 0203"));
		assertTrue(html.contains("1 Harbor Drive, Chicago, IL"));
		assertTrue(html.contains("<p>Show hotel with a shuttle to the venue.</p>"));

		// The test calls the page client's onPageFinished itself, and the map view is expected to
		// be visible after that and the layout pass.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass
		FixedPointMapView mapView = (FixedPointMapView) detail.getView().findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, mapView.getVisibility());
		assertEquals(1, mapView.getOverlays().size());
		// Centred on the hotel's coordinates within 0.0005 degrees.
		assertCenter(41.8890, -87.6140, mapView.getMapCenter());
		mapView.scrollBy(120, -80); // panning keeps the place in the middle
		assertCenter(41.8890, -87.6140, mapView.getMapCenter());
	}

	@Test
	public void guidedTourStopShowsItsDataAndPlaysItsAudio() {
		// Every media source reports a duration of 125000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		openApp();
		GuidedToursListFragment tours = open("guidedTours", GuidedToursListFragment.class);
		ListView list = (ListView) tours.getView().findViewById(R.id.list);
		// Tours sit under section headers; only the end of the list, the free section, is checked.
		assertTrue(texts(list).endsWith("|Free Tours|Expo Highlights Tour|"));
		clickItem(list, "Expo Highlights Tour");

		GuidedTourDetailFragment tour = await(GuidedTourDetailFragment.class);
		awaitTitle("Expo Highlights Tour");
		ListView stops = (ListView) tour.getView().findViewById(R.id.list);
		// The header row reports 0 of the tour's 2 files downloaded. Each stop then appears twice,
		// as the exhibitor's name and as the name with its booth number.
		assertTrue(texts(stops).contains("0/2 files downloaded|Tour Stops|Aurora Analytics|Aurora Analytics, 101|Bastion Labs|Bastion Labs, 102|Boothly|Boothly, 202|"));
		// The trailing newline that clickItem adds to the text means this picks the row with the
		// booth number, not the plain name row.
		clickItem(stops, "Aurora Analytics, 101");

		final GuidedTourStopFragment stop = await(GuidedTourStopFragment.class);
		WebView page = (WebView) stop.getView().findViewById(R.id.webview);
		TestSupport.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The links use the app's URI scheme; Locate Booth is the same map URI the map test opens.
		assertTrue(html.contains("<a class=\"tour_header\" href=\"agsconclave://exhibitor?exhibitor=ex-101\">"));
		assertTrue(html.contains("href=\"agsconclave://map?map=pl-hall-a&booth=bo-101\">Locate Booth</a>"));
		assertTrue(html.contains("<p>See live attendance data for the hall.</p>"));
		assertEquals("The Aurora wall of screens.", ((TextView) stop.getView().findViewById(R.id.assetDescription)).getText().toString());

		// the stop's audio is fetched, prepared and played with the controls
		TestSupport.await(() -> stop.mediaPlayer != null && View.VISIBLE == stop.getView().findViewById(R.id.seekBar1).getVisibility());
		// 125000 ms is 2 minutes and 5 seconds, shown as "02 : 05" in the right-hand time label.
		assertEquals("02 : 05", ((TextView) stop.getView().findViewById(R.id.tvRight)).getText().toString());
		// The play button toggles: this click starts playback and the second click below pauses
		// it.
		stop.getView().findViewById(R.id.playButton).performClick();
		assertTrue(stop.isPlaying());
		stop.getView().findViewById(R.id.fastForwardButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Starting from the beginning, one fast-forward lands at 15000 ms once the main looper has
		// run.
		assertEquals(15000, stop.getCurrentPosition());
		stop.getView().findViewById(R.id.playButton).performClick();
		assertFalse(stop.isPlaying());

		// the next stop offers directions from this one
		stop.rightNavButton.performClick();
		// The next stop loads into the same web view, so the test waits for HTML naming the next
		// exhibitor.
		TestSupport.await(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Bastion Labs"));
		// The directions link carries the previous stop's booth as the route start and this stop's
		// booth as the end.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(
				"href=\"agsconclave://map?map=pl-hall-a&routeStartBoothServerId=bo-101&routeEndBoothServerId=bo-102\">Get Directions From \"Aurora Analytics\"</a>"));
	}

	@Test
	public void paidTourIsListedButLockedUntilBought() {
		openApp();
		// Deleting every tour without a product id leaves only the paid tours in the local table.
		FMDatabase.getDatabase(ctx).delete("guidedTours", "product_id IS NULL", null);
		GuidedToursHelper.refreshGuidedTours(ctx); // the lists are kept for the process
		try {
			GuidedToursListFragment tours = open("guidedTours", GuidedToursListFragment.class);
			ListView list = (ListView) tours.getView().findViewById(R.id.list);
			assertTrue(texts(list).contains("|Paid Tours|Research Deep Dive|"));
			clickItem(list, "Research Deep Dive");
			GuidedTourDetailFragment tour = await(GuidedTourDetailFragment.class);
			// A tour that has not been bought hides its stop list entirely.
			assertEquals(View.GONE, tour.getView().findViewById(R.id.list).getVisibility());
		} finally {
			// Syncing again restores the deleted free tours, and the refresh rebuilds the kept
			// lists so later tests see the full set.
			TestSupport.syncShow(ctx);
			GuidedToursHelper.refreshGuidedTours(ctx);
		}
	}

	/**
	 * Syncs the show and starts ScreenRendererActivity straight on the dashboard without going
	 * through LaunchScreen. It sets the app field that every screen helper needs.
	 */
	private void openApp() {
		TestSupport.syncShow(ctx);
		Intent dashboard = new Intent(ctx, ScreenRendererActivity.class).putExtra("name", "dashboard");
		app = Robolectric.buildActivity(ScreenRendererActivity.class, dashboard).setup().get();
		StartTest.awaitScreen(app, "dashboard");
	}

	/** Sends the app URI (scheme://uri) to PanesURILauncher and waits for the screen it opens. */
	private <T extends Fragment> T open(String uri, Class<T> type) {
		// The screen active before the launch is passed to await as well, so the wait ignores it
		// if it stays active.
		Fragment before = app.getActiveFragment();
		PanesURILauncher.launchUri(app, Uri.parse(SyncEngine.urlscheme(ctx) + "://" + uri), before);
		return await(type, before);
	}

	private <T extends Fragment> T await(Class<T> type) {
		return await(type, null);
	}

	/** Waits until the active screen is a new one of the type, shown and idle. */
	private <T extends Fragment> T await(final Class<T> type, final Fragment notThis) {
		// All three must hold together: the right type, not the screen being left, and a created
		// view.
		TestSupport.await(() -> type.isInstance(app.getActiveFragment()) && app.getActiveFragment() != notThis
				&& app.getActiveFragment().getView() != null);
		// Every screen awaited here must be a TimedFragment for this cast to succeed.
		TestSupport.await(() -> ((TimedFragment) app.getActiveFragment()).activity != null);
		// Runs the work the new screen posted, so callers see it settled.
		shadowOf(Looper.getMainLooper()).idle();
		return type.cast(app.getActiveFragment());
	}

	/** The action bar title is set from the screens' background loading. */
	private void awaitTitle(final String title) {
		// Polls the action bar title view until it shows the expected text.
		TestSupport.await(() -> title.equals(((TextView) app.findViewById(R.id.title)).getText().toString()));
	}

	/** Visible texts under the view, each followed by "|". */
	private static String texts(View v) {
		// A ListView under Robolectric has no child rows until populateItems, so its rows would
		// otherwise be missing from the text.
		if (v instanceof ListView) {
			shadowOf((ListView) v).populateItems();
		}
		// StartTest.texts ends each text with a newline; turning newlines into "|" gives strings
		// such as "Cafe|Hotel|Restaurant|".
		return StartTest.texts(v).replace('\n', '|');
	}

	private static void clickItem(ListView list, String text) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Appending a newline stops prefix matches. For example, "Hotel\n" is not found in a
			// row reading "Hotel - Boutique\n".
			if (StartTest.texts(list.getChildAt(i)).contains(text + "\n")) {
				// Only populated children are searched. The adapter position is the child index
				// plus the first visible position; for example, child 2 with first visible 0 is
				// position 2.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// Reached only when no row matches; the message lists every row seen.
		fail("no row " + text + " in " + texts(list));
	}

	private static View menuItem(TimedFragment f, String text) {
		// Matches only TextView items whose whole text equals the label, and throws if none does.
		for (View item : f.defaultBar.getAllViews()) {
			if (item instanceof TextView && text.equals(((TextView) item).getText().toString())) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private Booth booth(String serverId) {
		return Booth.getBoothMatching(ctx, "WHERE serverId = ?", new String[] { serverId });
	}

	private int userDbRows(String sql) {
		// Counts the result rows and closes the cursor even if counting throws.
		android.database.Cursor c = UserDatabase.getDatabase(ctx).rawQuery(sql, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static String fileUrl(String path) {
		return ShowServer.BASE_URL + "/files/agsconclave/" + path;
	}

	/** The route points of the sample graph a route passes through (not its booth hook-ins). */
	private static List<String> graphNodes(MapRoute route) {
		// A null route, such as one to an unconnected booth, fails here as an assertion rather
		// than as a NullPointerException.
		assertNotNull(route);
		List<String> ids = new ArrayList<String>();
		for (MapRouteNode node : route.points) {
			// Booth hook-in nodes have no serverId and are skipped.
			if (node.serverId != null) {
				ids.add(node.serverId);
			}
		}
		return ids;
	}

	private static void assertPoint(float x, float y, MapRouteNode node) {
		// Map coordinates are compared within 0.01.
		assertEquals(x, node.coordinateX, 0.01f);
		assertEquals(y, node.coordinateY, 0.01f);
	}

	private static void assertCenter(double latitude, double longitude, IGeoPoint center) {
		// Degrees are compared within 0.0005.
		assertEquals(latitude, center.getLatitude(), 0.0005);
		assertEquals(longitude, center.getLongitude(), 0.0005);
	}
}
