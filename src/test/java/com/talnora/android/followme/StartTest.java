/*
 * Covers the app's start: the first sync from LaunchScreen, routing to ScreenRendererActivity with
 * the dashboard, entry through an app URI, the message-center drawer, the connection error when
 * the server is down, an offline later start, and the bundled dashboard fallback. Its static
 * helpers are package-visible and are reused by ShellJobsTest and StartApp. They connect the
 * network, take started intents, wait for a named screen's page, parse the dashboard buttons and
 * collect visible texts.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.ShowServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The start (LaunchScreen, sync, ScreenRendererActivity with the dashboard). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Application context, set in setUp.
	 */
	private Context ctx;

	/**
	 * The server must be up and the network connected before LaunchScreen checks its connection.
	 */
	@Before
	public void setUp() {
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		connectNetwork(ctx);
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	/**
	 * On first start, the launcher intent resolves to LaunchScreen. After the sync it starts the
	 * renderer with the "dashboard" name extra, finishes itself, and leaves a valid show database.
	 */
	@Test
	public void firstStartSyncsAndOpensTheDashboard() throws Exception {
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(LaunchScreen.class.getName(), launcher.getComponent().getClassName());
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, launcher).setup().get();

		Intent next = awaitStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dashboard", next.getStringExtra("name"));
		TestSupport.await(launch::isFinishing);
		assertTrue(FMDatabase.isValidDatabase(ctx));

		ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
		// Joining the values checks the full button order, which depends on dashboardButtons
		// keeping page order in a LinkedHashMap. Removing the app scheme from each link shortens
		// them for comparison.
		Map<String, String> buttons = dashboardButtons(awaitScreen(app, "dashboard"));
		// the sample show's dashboard screen, those of its buttonOrder first; Messages is left out while
		// there are no messages, Leads and Capture Lead on a device that is no exhibitor's
		assertEquals("exhibitors speakers places events mySchedule whatsNow entertainment eventCalendar?calendarId=roomCalendar hitList"
				+ " exhibitorSearch products productBarcodeScanner people abstracts guidedTours localPlaces search alerts globalActivityFeed"
				+ " social twitter photos videos news documents dailies downloads premiumDocuments library pressCenter offers ars"
				+ " hunt?hunt=hunt-1 barcodeScanner registration onlineProfileLogin detectBeacon?identifier=bc-1 welcome aboutShow settings",
				String.join(" ", buttons.values()).replace("agsconclave://", ""));
		assertEquals("agsconclave://events", buttons.get("Schedule"));
		// The title bar must show the title taken from the dashboard's stored screen JSON.
		QueryResults screen = FMDatabase.getDatabase(ctx).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { "dashboard" });
		assertTrue(screen.moveToFirst());
		assertEquals(new JSONObject(screen.getString(0)).getString("title"), ((TextView) app.findViewById(R.id.title)).getText().toString());
		// The message center is attached at startup in menu_frame, which is the drawer's content.
		assertTrue(MessageCenterFragment.getInstance(app).isAdded());
		assertEquals(R.id.menu_frame, MessageCenterFragment.getInstance(app).getId());
	}

	@Test
	public void appUriOpensTheDashboard() {
		TestSupport.syncShow(ctx);
		// Builds "<scheme>://dashboard" from the synced show's scheme. The manifest resolves it to
		// PanesURILauncher, which finishes at once and forwards the same data URI to the renderer.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.urlscheme(ctx) + "://dashboard"));
		assertEquals(PanesURILauncher.class.getName(),
				ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		PanesURILauncher launcher = Robolectric.buildActivity(PanesURILauncher.class, view).setup().get();
		assertTrue(launcher.isFinishing());

		Intent next = awaitStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(view.getData(), next.getData());
		ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
		assertTrue(dashboardButtons(awaitScreen(app, "dashboard")).containsKey("Exhibitors"));
		assertEquals("ScreenRendererFragment_dashboard", app.getActiveFragmentTag());
		// The dashboard opened by URI is the root pane, so nothing is pushed onto the back stack.
		assertEquals(0, app.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void dashboardIconOpensTheMessageCenterMenu() {
		Robolectric.buildActivity(LaunchScreen.class).setup();
		final ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, awaitStartedActivity()).setup().get();
		awaitScreen(app, "dashboard");
		assertFalse(app.isMenuOpen());

		app.findViewById(R.id.icon).performClick();
		final DrawerLayout drawer = (DrawerLayout) app.findViewById(R.id.menu_frame).getParent();
		// computeScroll is called on every poll to advance the drawer's scroller, so that its open
		// state can settle.
		TestSupport.await(() -> {
			drawer.computeScroll();
			return app.isMenuOpen();
		});
		assertTrue(app.getMenuFragment() instanceof MessageCenterFragment);
		assertTrue(app.getMenuFragment().isVisible());
	}

	@Test
	public void serverDownFirstStartShowsTheConnectionError() {
		// The server is restarted in the finally block so later tests find it running even if an
		// assertion fails.
		ShowServer.stop();
		try {
			LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
			TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(texts(dialog.getWindow().getDecorView()).contains("Unable to connect to the internet"));
			// Nothing is started and no database exists while the error dialog shows.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertFalse(FMDatabase.isValidDatabase(ctx));

			// Confirming the dialog finishes LaunchScreen without starting anything.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.await(launch::isFinishing);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			ShowServer.start();
		}
	}

	/**
	 * With a show already synced, a start while the server is down still reaches the dashboard and
	 * raises no dialog.
	 */
	@Test
	public void laterStartOpensTheStoredShowWithoutSyncing() {
		TestSupport.syncShow(ctx);
		ShowServer.stop();
		try {
			Robolectric.buildActivity(LaunchScreen.class).setup();
			Intent next = awaitStartedActivity();
			assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
			assertNull(ShadowDialog.getLatestDialog());
			ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
			assertTrue(dashboardButtons(awaitScreen(app, "dashboard")).containsKey("Exhibitors"));
		} finally {
			ShowServer.start();
		}
	}

	@Test
	public void showWithoutADashboardScreenGetsTheBundledOne() {
		TestSupport.syncShow(ctx);
		// Exactly one dashboard row must be deleted. The app then falls back to its bundled
		// screen, whose title is "Dashboard".
		assertEquals(1, FMDatabase.getDatabase(ctx).delete("screens", "name = ?", new String[] { "dashboard" }));

		Robolectric.buildActivity(LaunchScreen.class).setup();
		ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, awaitStartedActivity()).setup().get();
		Map<String, String> buttons = dashboardButtons(awaitScreen(app, "dashboard"));
		assertEquals("agsconclave://mySchedule", buttons.get("My Schedule"));
		assertEquals("agsconclave://exhibitors", buttons.get("Exhibitors"));
		assertEquals("Dashboard", ((TextView) app.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Static so other test classes can call it. It marks the shadow ConnectivityManager's active
	 * network as a connected Wi-Fi network.
	 */
	static void connectNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Each call removes one intent from the shadow application's started-activity queue. The array
	 * holds the value set inside the lambda.
	 */
	static Intent awaitStartedActivity() {
		final Intent[] next = new Intent[1];
		TestSupport.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits until the active pane is the named screen and its page is loaded; returns the page. */
	static String awaitScreen(final ScreenRendererActivity app, final String name) {
		final String[] html = new String[1];
		TestSupport.await(() -> {
			Fragment f = app.getActiveFragment();
			// Rejects other fragment types, other screen names and fragments whose view is not yet
			// created.
			if (!(f instanceof ScreenRendererFragment) || !name.equals(((ScreenRendererFragment) f).getScreenName()) || f.getView() == null) {
				return false;
			}
			WebView webView = (WebView) f.getView().findViewById(R.id.webview);
			// The page is the data of the web view's last loadDataWithBaseURL call, which stays
			// null until the screen has loaded a page.
			html[0] = shadowOf(webView).getLastLoadDataWithBaseURL() != null ? shadowOf(webView).getLastLoadDataWithBaseURL().data : null;
			return html[0] != null;
		});
		return html[0];
	}

	/** Caption to link of each button of the dashboard page. */
	static Map<String, String> dashboardButtons(String html) {
		Map<String, String> buttons = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<a class=\"button [^\"]*\" href=\"([^\"]*)\">.*?<span class=\"caption\">([^<]*)</span>").matcher(html);
		while (m.find()) {
			buttons.put(m.group(2), m.group(1));
		}
		return buttons;
	}

	/** The texts of the visible text views under the view. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE returns an empty string, which skips its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Each TextView adds its text and a newline, in depth-first order. A ViewGroup that is
		// itself a TextView contributes both its own text and its children's.
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
