package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnora.android.followme.TestSupport.loadedPage;
import static com.talnora.android.followme.TestSupport.page;
import static com.talnora.android.followme.TestSupport.webView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;
import com.talnora.stub.server.ShowServer;
import com.talnora.stub.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The multi-show shell, special offers and ads, the sponsor splash. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
	/**
	 * Application context from RuntimeEnvironment, set in setUp; used for preferences, the files
	 * directory, databases and the ads database.
	 */
	private Context ctx;

	/**
	 * The server start and reset come first so each test starts from the same server data.
	 * connectNetwork then installs a connected Wi-Fi network on the shadow ConnectivityManager.
	 */
	@Before
	public void setUp() {
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
	}

	/**
	 * Pairs TestSupport.finish with the reset done in setUp.
	 */
	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void slugWithoutAShowOpensTheShowList() {
		ShellFragmentActivity shell = enterShell();
		String html = awaitShowList(shell);
		assertTrue(html.contains("<h2>Upcoming Shows</h2>"));
		assertTrue(html.contains("href=\"openshow://agsconclave\""));
		assertTrue(html.contains("<span class=\"title\">AGS Conclave 2027</span>"));
		assertTrue(html.contains("<span class=\"subtext\">Jun 14, 2027 - Jun 15, 2027 <span class=\"adornment locked\">locked</span>"));
		assertFalse(html.contains("agsretreat"));
		// the tabs of the group's settings; the alerts tab for the slug database's shell alert
		ShellFragment shellFragment = (ShellFragment) shell.getActiveFragment();
		assertEquals(2, shellFragment.tabController.getPageIndex("about"));
		assertEquals(1, shellFragment.tabController.getPageIndex("alertList"));
		// (fetched by a thread of its own, which the list does not wait for)
		TestSupport.await(() -> new File(ShellUtils.getShellFilesDir(ctx), "agsforum_lockscreenlogo.png").length() > 0);
	}

	/**
	 * Runs the whole install path through installSampleShow. Once the dashboard loads, SyncEngine
	 * reports the chosen show's abbreviation and its show.json exists under the app's files
	 * directory.
	 */
	@Test
	public void choosingAShowInstallsAndStartsIt() {
		ScreenRendererActivity app = installSampleShow();
		assertTrue(StartTest.dashboardButtons(StartTest.awaitScreen(app, "dashboard")).containsKey("Exhibitors"));
		assertEquals("agsconclave", SyncEngine.abbreviation(ctx));
		assertTrue(ShellUtils.isShowInstalled(ctx, "agsconclave"));
		assertTrue(new File(ctx.getFilesDir(), "agsconclave/show.json").isFile());
	}

	@Test
	public void hiddenShowCodeRedeemsThroughTheServerAndAWrongOneIsRefused() {
		ShellFragmentActivity shell = enterShell();
		awaitShowList(shell);
		showList(shell).populateMenuItems().get(0).performClick();
		clickSetting(shell, "Private Shows");
		// The Private Shows setting opens a web page served from the group's redeem URL on the
		// show server.
		final WebView redeem = webView(awaitFragment(shell, MsaRedeemFragment.class));
		assertEquals(ShowServer.BASE_URL + "/groups/agsevents/redeem", shadowOf(redeem).getLastLoadedUrl());

		// A code the server does not know produces the "Code not recognized." dialog.
		// getNextStartedActivity then returning null proves no launch was triggered.
		shadowOf(redeem).getWebViewClient().shouldOverrideUrlLoading(redeem, "agsevents://msaRedeem?code=NOPE");
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& StartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Code not recognized."));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A known code switches the current show to the hidden one, restarts through LaunchScreen,
		// stores the hidden show's record and saves its logo image into the shell files directory.
		shadowOf(redeem).getWebViewClient().shouldOverrideUrlLoading(redeem, "agsevents://msaRedeem?code=RETREAT27");
		Intent launch = StartTest.awaitStartedActivity();
		assertEquals(LaunchScreen.class.getName(), launch.getComponent().getClassName());
		assertEquals("agsretreat", SyncEngine.abbreviation(ctx));
		FMShow redeemed = ShellUtils.getHiddenShow(ctx, "agsretreat");
		assertEquals("AGS Leadership Retreat 2027", redeemed.name);
		assertTrue(new File(ShellUtils.getShellFilesDir(ctx), "agsretreat.png").length() > 0);
	}

	/**
	 * Installs the sample show, exits to the shell through the settings list, then deletes the
	 * show from its detail page. The test checks that both the show directory and the show
	 * database are removed.
	 */
	@Test
	public void leavingAShowRemovesItsFiles() throws Exception {
		ScreenRendererActivity app = installSampleShow();
		StartTest.awaitScreen(app, "dashboard");
		File showDir = new File(ctx.getFilesDir(), "agsconclave");
		File showDb = FMDatabase.getDatabasePath(ctx);
		assertTrue(showDir.isDirectory() && showDb.isFile());

		// Settings, "Exit to show list", back in the shell the show's page offers Delete
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://settings"), app.getActiveFragment());
		clickSetting(app, "Exit to show list");
		// LaunchScreen must be built from the intent it was actually started with before the shell
		// activity is awaited. awaitStarted passes over any other activities started in between.
		Robolectric.buildActivity(LaunchScreen.class, awaitStarted(LaunchScreen.class)).setup();
		ShellFragmentActivity shell = Robolectric.buildActivity(ShellFragmentActivity.class, awaitStarted(ShellFragmentActivity.class)).setup().get();
		assertTrue(awaitShowList(shell).contains("<h2>Installed Shows</h2>"));
		// the shell's usage statistics reached its server, which named this device
		TestSupport.await(() -> Store.first("shellStatistics", "action", "Show Installed") != null);
		JSONObject installed = Store.first("shellStatistics", "action", "Show Installed");
		assertEquals("agsconclave", installed.getString("serverId"));
		assertEquals(ShellUtils.getMSAId(ctx), installed.getString("msaid"));
		ShellScreenRenderer list = showList(shell);
		// its alerts tab lists the group's alert
		PagerTabController tabs = ((ShellFragment) shell.getActiveFragment()).tabController;
		// Switches the pager to the alerts tab so its ListView exists. The adapter items are cast
		// to ShellAlert to read the title.
		tabs.openPage("alertList");
		ListView alerts = (ListView) tabs.getCurrentPage().getView(shell).findViewById(R.id.shellAlertsListView);
		assertEquals(1, alerts.getAdapter().getCount());
		assertEquals("AGS Conclave 2027 is available", ((ShellAlert) alerts.getAdapter().getItem(0)).title);
		// Back on the show list, opening the installed show's page must now offer Delete instead
		// of Download.
		shadowOf(list.webview).getWebViewClient().shouldOverrideUrlLoading(list.webview, "openshow://agsconclave");
		ShowDetailFragment detail = awaitFragment(shell, ShowDetailFragment.class);
		assertTrue(page(detail).contains("<a id=\"delete\" class=\"button\" href=\"delete://\">Delete</a>"));

		shadowOf(webView(detail)).getWebViewClient().shouldOverrideUrlLoading(webView(detail), "delete://");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> !detail.isShowInstalled);
		assertFalse(ShellUtils.isShowInstalled(ctx, "agsconclave"));
		assertFalse(showDir.exists());
		assertFalse(showDb.exists());
	}

	/**
	 * A normal start syncs the ads, and each table's contents are compared as a bracketed list
	 * built by column. Four ads are stored, but the banner on the dashboard must come from one
	 * whose live column is 1.
	 */
	@Test
	public void adsSyncFillsTheAdsDatabaseAndTheDashboardShowsABanner() {
		Robolectric.buildActivity(LaunchScreen.class).setup();
		ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, StartTest.awaitStartedActivity()).setup().get();
		String html = StartTest.awaitScreen(app, "dashboard");

		assertEquals("[ad-1, ad-2, ad-3, ad-4]", column("SELECT serverId FROM ads ORDER BY serverId"));
		assertEquals("[exhibitor?exhibitor=ex-101]", column("SELECT action FROM adRects"));
		assertEquals("[coupon]", column("SELECT name FROM adCreatives"));
		assertEquals("[exhibitor?exhibitor=ex-102]", column("SELECT action FROM adCreativeRects"));
		// the banner is one of the live ads; ad-4 is not live
		int link = html.indexOf("://trackAdClick?ad=");
		assertTrue(link > 0);
		String rowid = html.substring(link + 19, html.indexOf('"', link));
		Cursor ad = AdEngine.getDatabase(ctx).rawQuery("SELECT live, bannerImageURL FROM ads WHERE rowid = ?", new String[] { rowid });
		assertTrue(ad.moveToFirst());
		assertEquals(1, ad.getInt(0));
		// The banner image may be referenced by its remote URL or by its locally cached URL, so
		// either form of the img tag is accepted. The cached form is only tried when
		// localURLForURL returns non-null.
		Uri banner = ImageCaching.localURLForURL(ctx, ad.getString(1), false);
		assertTrue(html.contains("<img id=\"ad_image\" src=\"" + ad.getString(1) + "\">")
				|| banner != null && html.contains("<img id=\"ad_image\" src=\"" + banner + "\">"));
		// Closes the cursor explicitly, since it was opened directly on the ads database.
		ad.close();
	}

	@Test
	public void anOfferOpensFullScreen() {
		Robolectric.buildActivity(LaunchScreen.class).setup();
		ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, StartTest.awaitStartedActivity()).setup().get();
		StartTest.awaitScreen(app, "dashboard");

		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://offers"), app.getActiveFragment());
		SpecialOffersFragment offers = awaitFragment(app, SpecialOffersFragment.class);
		final ListView list = (ListView) offers.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount()); // the live coupons, by vendor
		// Clicking the first coupon row opens it in a FullScreenAdViewFragment. Its page positions
		// each tap area of the creative as a link sized and placed in percentages.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));

		final FullScreenAdViewFragment offer = awaitFragment(app, FullScreenAdViewFragment.class);
		String page = page(offer);
		assertTrue(page.contains("aurora-offer.png\"/>"));
		assertTrue(page.contains("<a href=\"agsconclave://exhibitor?exhibitor=ex-101\" style=\"left:6.250%;top:81.535%;width:87.500%;height:11.990%\"></a>"));

		// an ad with creatives shows them instead of a landing page
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://offer?offer=ad-2"), app.getActiveFragment());
		// Waits for the active fragment to change first, because awaitFragment would otherwise
		// accept the earlier offer fragment, which is of the same type.
		TestSupport.await(() -> app.getActiveFragment() != offer);
		String coupon = page(awaitFragment(app, FullScreenAdViewFragment.class));
		assertTrue(coupon.contains("bastion-coupon.png\"/>"));
		assertTrue(coupon.contains("href=\"agsconclave://exhibitor?exhibitor=ex-102\""));
	}

	@Test
	public void comingBackToTheAppShowsTheNextSponsorGraphic() {
		// the "Which Show?" dialog's choice of a show whose record lists two sponsor graphics
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_abbreviation", "agsretreat").commit();
		Robolectric.buildActivity(LaunchScreen.class).setup();
		ActivityController<ScreenRendererActivity> app = Robolectric.buildActivity(ScreenRendererActivity.class, StartTest.awaitStartedActivity()).setup();
		StartTest.awaitScreen(app.get(), "dashboard");
		// The first start that reaches the dashboard must not leave a SplashScreenFragment under
		// the "dialog" tag.
		assertFalse(app.get().getFragmentManager().findFragmentByTag("dialog") instanceof SplashScreenFragment);

		// the graphics download on the first return that asks for one; from then on each return shows the next
		int first = returnUntilSponsorGraphic(app).getWidth();
		int second = returnUntilSponsorGraphic(app).getWidth();
		// A TreeSet sorts the two widths, so the assertion holds in either order. If both returns
		// had shown the same graphic, the set would hold one value and the comparison would fail.
		assertEquals("[180, 200]", new TreeSet<Integer>(Arrays.asList(first, second)).toString());
	}

	// ---------------------------------------------------------------- helpers

	/** The app leaves the foreground and comes back until a sponsor splash shows; returns its graphic. */
	private static Bitmap returnUntilSponsorGraphic(ActivityController<ScreenRendererActivity> app) {
		for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline;) {
			// Records the splash already present, so a fragment left over from an earlier return
			// is not mistaken for a new one.
			android.app.Fragment before = app.get().getFragmentManager().findFragmentByTag("dialog");
			app.pause().stop().restart().start().resume();
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
				// Idling the main looper runs the tasks the app posted on return, such as fragment
				// transactions and image loading, so the splash can appear within the inner loop.
				shadowOf(Looper.getMainLooper()).idle();
				android.app.Fragment splash = app.get().getFragmentManager().findFragmentByTag("dialog");
				if (splash instanceof SplashScreenFragment && splash != before && splash.getView() != null) {
					Drawable d = ((ImageView) splash.getView().findViewById(com.evernote.androidsdk.R.id.image)).getDrawable();
					if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
						return ((BitmapDrawable) d).getBitmap();
					}
				}
			}
		}
		throw new AssertionError("no sponsor graphic shown");
	}

	/** The app's own way to a slug: the "Which Show?" dialog stores it as Prefs fm_slug. */
	private ShellFragmentActivity enterShell() {
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("fm_slug", "agsevents").commit();
		Robolectric.buildActivity(LaunchScreen.class).setup();
		Intent next = StartTest.awaitStartedActivity();
		assertEquals(ShellFragmentActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ShellFragmentActivity.class, next).setup().get();
	}

	/** From the shell's show list: the sample show's page, Download, and the show's start. */
	private ScreenRendererActivity installSampleShow() {
		ShellFragmentActivity shell = enterShell();
		awaitShowList(shell);
		ShellScreenRenderer list = showList(shell);
		shadowOf(list.webview).getWebViewClient().shouldOverrideUrlLoading(list.webview, "openshow://agsconclave");
		WebView detail = webView(awaitFragment(shell, ShowDetailFragment.class));
		assertTrue(loadedPage(detail).contains("<a id=\"open\" class=\"button\" href=\"launch://\">Download</a>"));
		shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, "launch://");
		Robolectric.buildActivity(LaunchScreen.class, awaitStarted(LaunchScreen.class)).setup();
		return Robolectric.buildActivity(ScreenRendererActivity.class, awaitStarted(ScreenRendererActivity.class)).setup().get();
	}

	/** The next activity started of the type (others started meanwhile are passed over). */
	private static Intent awaitStarted(Class<?> type) {
		Intent next;
		do {
			next = StartTest.awaitStartedActivity();
		} while (!type.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	/**
	 * Assumes the shell fragment is active and the current tab is the show list; otherwise the
	 * casts throw ClassCastException.
	 */
	private static ShellScreenRenderer showList(ShellFragmentActivity shell) {
		return (ShellScreenRenderer) ((ShellFragment) shell.getActiveFragment()).tabController.getCurrentPage();
	}

	/**
	 * The one-element array lets the lambda hand the page back. The page is captured in the same
	 * pass that satisfies the condition, and the checks before it avoid a NullPointerException
	 * while the fragment or its tabController is not yet set up.
	 */
	private static String awaitShowList(final ShellFragmentActivity shell) {
		final String[] html = new String[1];
		TestSupport.await(() -> {
			Fragment f = shell.getActiveFragment();
			return f instanceof ShellFragment && ((ShellFragment) f).tabController != null
					&& (html[0] = loadedPage(showList(shell).webview)) != null;
		});
		return html[0];
	}

	/**
	 * Also requires a created view, so callers can look up views at once. The unchecked cast is
	 * backed by the isInstance check.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T awaitFragment(final PanesActivity activity, final Class<T> type) {
		TestSupport.await(() -> type.isInstance(activity.getActiveFragment()) && activity.getActiveFragment().getView() != null);
		return (T) activity.getActiveFragment();
	}

	/**
	 * Waits until the active SettingsFragment's list holds an item with the caption. position
	 * stays -1 until a match is found, and if captions repeat, the last match wins.
	 */
	private static void clickSetting(final PanesActivity activity, final String caption) {
		final int[] position = { -1 };
		TestSupport.await(() -> {
			Fragment f = activity.getActiveFragment();
			ListView list = f instanceof SettingsFragment && f.getView() != null ? (ListView) f.getView().findViewById(R.id.settingsList) : null;
			for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (caption.equals(((SettingsFragment.SettingsListItem) list.getAdapter().getItem(i)).title)) position[0] = i;
			}
			return position[0] >= 0;
		});
		ListView list = (ListView) activity.getActiveFragment().getView().findViewById(R.id.settingsList);
		// The position is passed as the item id as well.
		list.performItemClick(null, position[0], position[0]);
	}

	/**
	 * Reads the first column of each row from the ads database as strings and returns
	 * List.toString. For example, two rows give "[ad-1, ad-2]", and no rows give "[]".
	 */
	private String column(String sql) {
		List<String> values = new ArrayList<String>();
		Cursor c = AdEngine.getDatabase(ctx).rawQuery(sql, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values.toString();
	}
}
