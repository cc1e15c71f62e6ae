/*
 * Robolectric tests that drive the app's directory screens (exhibitors, products, the hit list,
 * speakers, people, abstracts, library, press, news, documents, universal search and sharing)
 * against a local stub server. setUp resets the server, syncs the show and opens the dashboard in
 * ScreenRendererActivity, and every test then moves by sending app URIs through PanesURILauncher
 * with open(). The screens fill in on background work, so the helpers poll until the expected
 * fragment, list row, page text or dialog is there before asserting. Results are read as row texts
 * from list adapters, as the HTML last loaded into a shadow WebView, or as rows of the user
 * database and records of the stub Store.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/** Exhibitors, products, hit list, speakers, people, abstracts, library, press, news, documents, search, share. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {
	/**
	 * The application context, used for the show and user databases, shared preferences and the
	 * URL scheme.
	 */
	private Context ctx;
	/**
	 * Hosts every screen; the helpers poll its active fragment to see which screen is showing.
	 */
	private ScreenRendererActivity app;

	@Before
	public void setUp() {
		// The stub server is started and reset before connectNetwork and syncShow below reach it,
		// so each test syncs from the same starting data.
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
		TestSupport.syncShow(ctx);
		// The "name" extra picks the first screen, and awaitScreen holds the test until the
		// dashboard shows, before any URI is launched from it.
		Intent start = new Intent(ctx, ScreenRendererActivity.class).putExtra("name", "dashboard");
		app = Robolectric.buildActivity(ScreenRendererActivity.class, start).setup().get();
		StartTest.awaitScreen(app, "dashboard");
	}

	@Test
	public void exhibitorsLauncherCategoriesLocationsAndList() {
		ExhibitorLauncherFragment launcher = open("exhibitors", ExhibitorLauncherFragment.class);
		// The launcher's texts appear asynchronously, so the test waits for the last button before
		// checking their order.
		awaitText(launcher.getView(), "Browse by Location");
		assertInOrder(StartTest.texts(launcher.getView()), "All Exhibitors", "Browse by Category", "Browse by Location");

		launcher.getView().findViewById(R.id.allCategoriesButton).performClick();
		ListView categories = awaitList(ExhibitorCategoryFragment.class, "Software");
		// visible top-level categories with their exhibitor counts, hidden "Research Partners" left out
		assertEquals("[Event Technology (3), Software (3)]", rows(categories).toString());
		// Position 1 is "Software", the second of the two category rows asserted above.
		click(categories, 1);
		ListView software = awaitList(ExhibitorsListFragment.class, "Aurora Analytics");
		// A single booth is labelled "Booth:", and two or more are labelled "Booths:" with the
		// numbers joined by commas, as for Cumulus with 103 and 203.
		assertInOrder(String.valueOf(rows(software)), "Sub-Categories", "Cloud Services (2)", "Security (2)",
				"Featured Exhibitors", "Cumulus Systems", "Aurora Analytics|Booth: 101", "Bastion Labs", "Cumulus Systems|Booths: 103, 203");

		ListView all = listOf(open("exhibitors?category=cat-2", ExhibitorsListFragment.class), "Cumulus");
		// The letter rows A and C are section headers inserted before each group of names sharing
		// an initial.
		assertEquals("[A, Aurora Analytics|Booth: 101, C, Cumulus Systems|Booths: 103, 203]", rows(all).toString());
		open("exhibitors", ExhibitorLauncherFragment.class).getView().findViewById(R.id.allLocationsButton).performClick();
		ListView locations = awaitList(ExhibitorLocationsFragment.class, "Outdoor Pavilion");
		assertEquals("[Exhibit Hall A, Outdoor Pavilion]", rows(locations).toString());
		click(locations, 1);
		ListView pavilion = awaitList(ExhibitorsListFragment.class, "Waypoint");
		assertEquals("[W, Waypoint Institute|Booth: P1]", rows(pavilion).toString());
		ListView hallA = listOf(open("exhibitors?location=pl-hall-a", ExhibitorsListFragment.class), "Northwind");
		// Boothly's second location is a named spot, so its booth label reads "202, Lobby Kiosk"
		// under the plural form.
		assertEquals("[A, Aurora Analytics|Booth: 101, B, Bastion Labs|Booth: 102, Boothly|Booths: 202, Lobby Kiosk, C, Cumulus Systems|Booths: 103, 203, N, Northwind Events|Booth: 201]",
				rows(hallA).toString());

		// the list's own search box
		EditText search = (EditText) app.getActiveFragment().getView().findViewById(R.id.searchText);
		// The filter works in place on the same ListView; awaitGone moves the main looper's clock
		// forward 100 ms on each poll, so filtering posted with a delay still gets to run.
		search.setText("bastion");
		awaitGone(hallA, "Aurora Analytics");
		assertEquals("[B, Bastion Labs|Booth: 102]", rows(hallA).toString());
		// a word of a handout's name finds its exhibitor
		search.setText("podcast");
		awaitGone(hallA, "Bastion Labs");
		assertEquals("[A, Aurora Analytics|Booth: 101]", rows(hallA).toString());
	}

	@Test
	public void exhibitorDetailShowsBoothHandoutsVideosAndProducts() {
		// awaitPage returns the HTML handed to the WebView once it contains the given text, so
		// later asserts see the built page and not an earlier load.
		String page = awaitPage(open("exhibitor?exhibitor=ex-101", ExhibitorDetailFragment.class), "Aurora Insights Dashboard");
		assertInOrder(page, "<h1>Aurora Analytics</h1>");
		// The map link carries the map, booth and exhibitor ids together, so the map can open at
		// this exhibitor's booth.
		assertInOrder(page, "agsconclave://map?map=pl-hall-a&booth=bo-101&exhibitor=ex-101");
		assertInOrder(page, "hello@aurora-analytics.example", "tel:+13125550101", "Aurora in 90 Seconds", "Videos (1)", "Aurora Product Brochure",
				"Aurora Podcast: Counting Crowds", "Handouts (2)", "Aurora Insights Dashboard", "Aurora Stream Connector", "Products (2)");
		// Cumulus: two booths; its withdrawn handout is not offered
		String cumulus = awaitPage(open("exhibitor?exhibitor=ex-103", ExhibitorDetailFragment.class), "Cumulus Systems");
		// Each of the two booths gets its own map link, in booth order.
		assertInOrder(cumulus, "booth=bo-103", "booth=bo-203");
		assertFalse(cumulus.contains("eh-5"));
	}

	@Test
	public void exhibitorBookmarkAndVisitAreKeptAndMakeTheHitList() {
		ExhibitorDetailFragment detail = open("exhibitor?exhibitor=ex-101", ExhibitorDetailFragment.class);
		String page = awaitPage(detail, "Aurora Analytics");
		// Both toggles are plain app links on the page, bookmark before visit.
		assertInOrder(page, "agsconclave://toggleBookmark?exhibitor=ex-101", "agsconclave://toggleVisit?exhibitor=ex-101");
		// tap hands the URL to the page's WebViewClient just as following the link would.
		tap(detail, "agsconclave://toggleBookmark?exhibitor=ex-101");
		tap(detail, "agsconclave://toggleVisit?exhibitor=ex-101");
		// Only rows not flagged isDeleted count, so a tag that has been toggled off would not be
		// returned here.
		assertEquals("ex-101", userValue("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted <> 1"));
		assertEquals("ex-101", userValue("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1"));
		assertTrue(UserDatabase.isExhibitorBookmarked(ctx, "ex-101") && UserDatabase.isExhibitorVisited(ctx, "ex-101"));

		// Bookmarking ex-106 without visiting it puts a booth to visit in the Outdoor Pavilion.
		tap(open("exhibitor?exhibitor=ex-106", ExhibitorDetailFragment.class), "agsconclave://toggleBookmark?exhibitor=ex-106");
		ListView places = listOf(open("hitList", HitListPlacesFragment.class), "Outdoor Pavilion");
		// Hall A reads 0 of 1 because ex-101 is both bookmarked and visited; the Pavilion reads 1
		// of 1 because ex-106 is only bookmarked.
		assertInOrder(String.valueOf(rows(places)), "Exhibit Hall A|0 Out Of 1 Booths To Visit", "Outdoor Pavilion|1 Out Of 1 Booths To Visit");
		click(places, 1);
		awaitActive(HTMLViewFragment.class); // the tips, shown once
		// Going back from the tips page reveals the to-visit list that sits behind it.
		app.onBackPressed();
		assertEquals("[Default Entrance|Tap to select a booth or exit to start at., Aurora Analytics|101]",
				rows(awaitList(HitListToVisitFragment.class, "Aurora")).toString());

		// The same link taps the bookmark off again, which isExhibitorBookmarked confirms.
		tap(open("exhibitor?exhibitor=ex-106", ExhibitorDetailFragment.class), "agsconclave://toggleBookmark?exhibitor=ex-106");
		assertFalse(UserDatabase.isExhibitorBookmarked(ctx, "ex-106"));
	}

	@Test
	public void hitListWithoutBookmarksExplainsItself() {
		// Launched directly rather than through open(), because with no bookmarks no screen
		// replaces the dashboard and a dialog appears instead.
		PanesURILauncher.launchUri(app, uri("hitList"), app.getActiveFragment());
		AlertDialog dialog = awaitDialog("Hit List");
		assertTrue(StartTest.texts(dialog.getWindow().getDecorView()).contains("bookmarked exhibitors"));
	}

	@Test
	public void locateMeSearchFindsExhibitorsAndRooms() {
		ExhibitorSearchFragment search = open("exhibitorSearch", ExhibitorSearchFragment.class);
		EditText field = (EditText) search.getView().findViewById(R.id.searchText);
		ListView list = (ListView) search.getView().findViewById(android.R.id.list);
		// type moves the looper on by 600 ms so the search has produced its rows before they are
		// read.
		type(field, "cumulus");
		assertEquals("[Cumulus Systems|Booths: 103, 203]", rows(list).toString());
		// rooms whose number starts with the text come before those that only contain it
		type(field, "room");
		// "Room 201" and "Room 202" start with "room" and so come first, while "Ballroom" only
		// contains it and comes last.
		assertEquals("[Room 201|Conference Level B, Room 202|Conference Level B, Ballroom|Conference Level B]", rows(list).toString());
		type(field, "qqqq");
		// With no match the adapter holds no rows at all, not even a header.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void productsCategoriesListDetailAndPictures() {
		ProductCategoryFragment products = open("products", ProductCategoryFragment.class);
		awaitText(products.getView(), "Software");
		assertInOrder(StartTest.texts(products.getView()), "All Products", "Browse by Category", "Hardware", "Software");
		// category1 opens the second level under Software and lists its subcategories below an
		// "All Software" button.
		View software = awaitText(open("products?category1=Software", ProductCategoryFragment.class).getView(), "Security");
		assertInOrder(StartTest.texts(software), "All Software", "Analytics", "Security");
		// The "All" button lists every product in Software, grouped under letter headers, each row
		// with its exhibitor's name.
		software.findViewById(R.id.allButton).performClick();
		ListView list = awaitList(ProductsListFragment.class, "Bastion Gateway");
		assertEquals("[A, Aurora Insights Dashboard|Aurora Analytics, Aurora Stream Connector|Aurora Analytics, B, Bastion Gateway|Bastion Labs]",
				rows(list).toString());

		String page = awaitPage(open("product?product=pr-1", ProductDetailFragment.class), "Insights Datasheet");
		assertInOrder(page, "Aurora Insights Dashboard", "Aurora Analytics", "Software > Analytics > Dashboards", "Insights Walkthrough",
				"Insights Datasheet", "Dashboard", "Reports");
		assertFalse(page.contains("agsconclave://notes?product=")); // products have no notes
		// The picture link opens ProductPictureFragment, whose WebView shows the chosen picture.
		tap(app.getActiveFragment(), "agsconclave://picture?url=x&picture_id=2");
		ProductPictureFragment picture = awaitActive(ProductPictureFragment.class);
		String report = "http://localhost:18080/files/agsconclave/products/insights-report.jpg";
		String loaded = shadowOf((WebView) picture.getView().findViewById(R.id.webview)).getLastLoadedUrl();
		Uri cached = ImageCaching.localURLForURL(ctx, report, false);
		// Either URL passes: the remote image, or its local copy when ImageCaching already holds
		// it by the time the picture loads.
		assertTrue(loaded, loaded.equals(report) || cached != null && loaded.equals(cached.toString()));
	}

	@Test
	public void handoutAndVideoLinksOfferDownloadAndStream() {
		String brochure = "http://localhost:18080/files/agsconclave/handouts/aurora-brochure.pdf";
		ExhibitorDetailFragment detail = open("exhibitor?exhibitor=ex-101", ExhibitorDetailFragment.class);
		String page = awaitPage(detail, "Aurora Product Brochure");
		// link pulls the app-link target out of the page, so the test taps what the page offers
		// and not a hand-built URL.
		tap(detail, link(page, "aurora-brochure"));
		download(brochure);

		tap(detail, link(page, "aurora-90s.mp4"));
		// A video link asks first; the positive button starts VideoPlayer with the remote file as
		// its data, so it streams rather than downloading.
		AlertDialog video = awaitDialog("What would you like to do with Aurora in 90 Seconds?");
		video.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent player = StartTest.awaitStartedActivity();
		assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("http://localhost:18080/files/agsconclave/videos/aurora-90s.mp4", player.getDataString());

		String datasheet = "http://localhost:18080/files/agsconclave/handouts/insights-datasheet.pdf";
		// A handout URI with type=product reaches the same Handouts menu without any page being
		// involved.
		PanesURILauncher.launchUri(app, uri("handout?type=product&url=" + datasheet), app.getActiveFragment());
		download(datasheet);
	}

	/** The target of the page's app link that names the file. */
	private static String link(String page, String file) {
		// (?s) lets the dots span newlines, and the greedy leading .* makes the last matching href
		// win; when nothing matches, replaceAll returns the whole page unchanged.
		return page.replaceAll("(?s).*href=\"(agsconclave://[^\"]*" + file + "[^\"]*)\".*", "$1");
	}

	/** Picks "Download" in the handout menu and waits for the download to be recorded. */
	private void download(final String url) {
		// The menu is matched by its text "Handouts", and the first item must read "Download"
		// before it is picked.
		AlertDialog menu = awaitDialog("Handouts");
		ShadowAlertDialog shadow = shadowOf(menu);
		assertEquals("Download", shadow.getItems()[0].toString());
		shadow.clickOnItem(0);
		// The download is recorded asynchronously, so the test polls the user database until a row
		// for this URL exists.
		TestSupport.await(() -> userValue("SELECT rowid FROM userDownloads WHERE url = ?", url) != null);
	}

	@Test
	public void speakersTypesListAndDetail() {
		SpeakerCategoriesFragment types = open("speakers", SpeakerCategoriesFragment.class);
		assertInOrder(StartTest.texts(awaitText(types.getView(), "Keynote")), "All Speakers", "Browse by Speaker Type", "Author", "Keynote", "Speaker");
		// type=author lists only that speaker type, in the order the screen sorts them.
		ListView authors = listOf(open("speakers?type=author", SpeakersListFragment.class), "Tanaka");
		assertInOrder(rows(authors).toString(), "Elena Kovacs", "Aiko Tanaka");

		String page = awaitPage(open("speaker?speaker=sp-1", SpeakerDetailFragment.class), "Related Sessions");
		// The detail page lists title, company and biography before the related sessions, in that
		// order.
		assertInOrder(page, "Dana Whitfield", "Chief Technology Officer", "Northwind Events", "About", "Dana has built event platforms",
				"Opening Keynote: The Next Decade of Events", "Closing Panel: What We Learned");
	}

	@Test
	public void peopleGroupsListDetailAndFriendRequest() throws Exception {
		PeopleGroupsFragment groups = open("people", PeopleGroupsFragment.class);
		assertInOrder(StartTest.texts(awaitText(groups.getView(), "Organizers")), "All Persons", "Attendees", "Developers", "Exhibitor Staff", "Organizers");
		// The all-people button skips the group list and shows everyone together under letter
		// headers.
		groups.getView().findViewById(R.id.btnAllPeople).performClick();
		ListView people = awaitList(PeopleListFragment.class, "Grace Ortiz");
		// Headers follow the surnames' initials (Becker, Novak, Ortiz, Shah), so the list is
		// sorted by last name.
		assertEquals("[B, Tom Becker, N, Liam Novak, O, Grace Ortiz, S, Priya Shah]", rows(people).toString());

		PersonDetailFragment person = open("person?person=pe-1", PersonDetailFragment.class);
		String page = awaitPage(person, "Request Friend");
		assertInOrder(page, "Grace Ortiz", "Event Director", "Northwind Events", "+1 212 555 0144", "Runs the AGS Conclave programme.");

		// With an empty profile the request is not sent; the dialog offering "Not Now" is
		// dismissed, and the Store holds no request addressed to att-5001.
		tap(person, "agsconclave://friendRequest");
		awaitDialog("Not Now").dismiss(); // an empty profile asks for it first
		assertTrue(Store.find("friendRequests", "to", "att-5001").isEmpty());
		// The profile is committed before the second tap, so its values are already stored when
		// the request is built.
		fillProfile();
		tap(person, "agsconclave://friendRequest");
		AlertDialog sent = awaitDialog("A friend request has been successfully sent.");
		// The sender recorded by the server must be this device's FMID from the "Prefs"
		// preferences.
		String fmid = ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getString("FMID", null);
		JSONObject request = Store.first("friendRequests", "to", "att-5001");
		assertEquals(fmid, request.getString("from"));
		sent.dismiss();
	}

	@Test
	public void abstractsLauncherTypesListAndDetailWithBodyOnDemand() throws Exception {
		AbstractsLauncherFragment launcher = open("abstracts", AbstractsLauncherFragment.class);
		ListView menu = listOf(launcher, "Browse by Type");
		assertEquals("[All Abstracts, Browse by Category, Browse by Type]", rows(menu).toString());
		// Position 2 is "Browse by Type", the last of the three menu rows.
		click(menu, 2);
		ListView types = awaitList(AbstractTypesFragment.class, "Poster");
		assertEquals("[Paper, Poster]", rows(types).toString());
		click(types, 1);
		assertEquals("[I, Indoor Wayfinding with Sparse Beacons, M, Measuring Beacon Accuracy in Crowded Halls]",
				rows(awaitList(AbstractsListFragment.class, "Indoor Wayfinding")).toString());
		click(listOf(open("abstracts", AbstractsLauncherFragment.class), "Browse by Category"), 1);
		ListView categories = awaitList(AbstractCategoriesFragment.class, "Systems");
		assertEquals("[Navigation, Systems]", rows(categories).toString());
		// "Navigation" has subcategories, so the click opens another AbstractCategoriesFragment
		// rather than a list of abstracts.
		click(categories, 0);
		ListView navigation = awaitList(AbstractCategoriesFragment.class, "Indoor");
		assertEquals("[Beacons, Indoor]", rows(navigation).toString());
		click(navigation, 1);
		assertEquals("[I, Indoor Wayfinding with Sparse Beacons]", rows(awaitList(AbstractsListFragment.class, "Indoor Wayfinding")).toString());

		// a body the show database lacks comes from the server, and is kept
		FMDatabase.getDatabase(ctx).execSQL("UPDATE papers SET body = NULL, bodyCRC32 = NULL WHERE serverId = ?", new String[] { "pa-2" });
		AbstractDetailFragment detail = open("abstract?abstract=pa-2", AbstractDetailFragment.class);
		// The first page shows "Loading..." where the body will go.
		assertInOrder(awaitPage(detail, "Measuring Beacon Accuracy"), "Measuring Beacon Accuracy in Crowded Halls", "P-02", "Aiko Tanaka", "Loading...");
		WebView web = (WebView) detail.getView().findViewById(R.id.webview);
		// The fetched body reaches the page through evaluated JavaScript, not through a new page
		// load, so the test polls the last evaluated script.
		TestSupport.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("per-hour calibration"));
		QueryResults stored = FMDatabase.getDatabase(ctx).rawQuery("SELECT body, bodyCRC32 FROM papers WHERE serverId = ?", new String[] { "pa-2" });
		assertTrue(stored.moveToFirst());
		assertTrue(stored.getString(0).contains("per-hour calibration"));
		// The stored CRC is the CRC32 of the body's UTF-8 bytes written as a decimal string, the
		// same form crc32() produces.
		assertEquals(crc32(stored.getString(0)), stored.getString(1));

		// an embargoed body stays hidden
		assertFalse(awaitPage(open("abstract?abstract=pa-4", AbstractDetailFragment.class), "Attendee Flow").contains("Results are embargoed"));

		// "Download" on a full paper no app can open
		String paper = "http://localhost:18080/files/agsconclave/papers/scaling-event-data-sync.pdf";
		PanesURILauncher.launchUri(app, uri("paper?url=" + paper), app.getActiveFragment());
		// The positive button of this dialog is the download choice; it lands on the downloads
		// screen.
		awaitDialog("What would you like to do with this abstract?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DownloadsFragment downloads = awaitActive(DownloadsFragment.class);
		awaitText(downloads.getView(), "Scaling Event Data Sync");
		// The download is filed under the type "Abstracts".
		assertEquals("Abstracts", userValue("SELECT type FROM userDownloads WHERE url = ?", paper));
	}

	@Test
	public void libraryPressNewsDocumentsAndDailies() {
		ListView books = listOf(open("library", LibraryFragment.class), "Proceedings");
		assertInOrder(rows(books).toString(), "P", "Proceedings of AGS Conclave 2026", "T", "The Event Technology Handbook|A practical guide");
		// Position 3 is the Handbook row, after the P header, the Proceedings row and the T
		// header.
		click(books, 3);
		assertInOrder(awaitPage(awaitActive(BookFragment.class), "Print edition"), "The Event Technology Handbook", "A practical guide",
				"handbook.html\"><span class=\"lineone\">Print edition", "Sample chapter", "Share this Book");

		String press = StartTest.texts(awaitText(open("pressCenter", PressCenterFragment.class).getView(), "Press Kit"));
		assertInOrder(press, "Press Kit", "Press Release: AGS Conclave 2027 Dates Announced");
		assertFalse(press.contains("Closing Figures"));

		String news = StartTest.texts(awaitText(open("news", NewsListFragment.class).getView(), "Partner Blog"));
		assertInOrder(news, "Conclave News", "Outdoor Pavilion added for 2027", "Programme for AGS Conclave 2027 published", "Registration opens",
				"Partner Blog", "Aurora Analytics announces live dashboards");

		String documents = StartTest.texts(awaitText(open("documents", ShowDocumentsFragment.class).getView(), "Code of Conduct"));
		assertInOrder(documents, "Guides", "Attendee Guide", "Floor Plan", "Code of Conduct");
		// Dailies are not listed among the documents, and the dailies screen below does not list
		// the guides, so the two screens share one fragment class but not their items.
		assertFalse(documents.contains("Conclave Daily"));
		ListView list = (ListView) app.getActiveFragment().getView().findViewById(android.R.id.list);
		// indexOf finds the row by its text, so the click does not depend on where headers fall.
		click(list, indexOf(rows(list), "Floor Plan"));
		download("http://localhost:18080/files/agsconclave/documents/floor-plan.pdf");
		String dailies = StartTest.texts(awaitText(open("dailies", ShowDocumentsFragment.class).getView(), "Day 2"));
		assertInOrder(dailies, "Conclave Daily - Day 1", "Conclave Daily - Day 2");
		assertFalse(dailies.contains("Attendee Guide"));
	}

	@Test
	public void universalSearchWithHitsAndWithNone() {
		UniversalSearchFragment search = open("search?query=beacon", UniversalSearchFragment.class);
		View view = awaitText(search.getView(), "results");
		ListView results = (ListView) view.findViewById(android.R.id.list);
		String found = rows(results).toString();
		// One query finds a product, an abstract and an exhibitor, so the results mix several
		// kinds of item.
		assertTrue(found, found.contains("Boothly Beacon Kit") && found.contains("Indoor Wayfinding with Sparse Beacons") && found.contains("Boothly"));

		click(results, indexOf(rows(results), "Boothly Beacon Kit"));
		assertInOrder(awaitPage(awaitActive(ProductDetailFragment.class), "Boothly Beacon Kit"), "Boothly Beacon Kit", "Hardware > Beacons", "Beacon Kit Quick Start");

		// alerts are searched; one that this device does not show closes again and leaves the search
		UniversalSearchFragment alerts = open("search?query=iPhone", UniversalSearchFragment.class);
		ListView alertHits = (ListView) awaitText(alerts.getView(), "results").findViewById(android.R.id.list);
		click(alertHits, indexOf(rows(alertHits), "Update your iPhone app"));
		// The alert is handled on background work; once it finishes, the same search fragment
		// instance must be active again.
		TestSupport.awaitBackgroundTasks();
		assertTrue(awaitActive(UniversalSearchFragment.class) == alerts);

		UniversalSearchFragment none = open("search?query=zzzz", UniversalSearchFragment.class);
		// With no hits the screen still shows its results line, reporting a count of 0.
		assertTrue(StartTest.texts(awaitText(none.getView(), "results")).contains("Your search returned 0 results."));
	}

	@Test
	public void shareAnExhibitorOutsideTheApp() {
		ExhibitorDetailFragment detail = open("exhibitor?exhibitor=ex-101", ExhibitorDetailFragment.class);
		awaitPage(detail, "Aurora Analytics");
		tap(detail, "agsconclave://share?exhibitor=ex-101");
		ListView friends = awaitList(ShareFriendsListFragment.class, "More Sharing Options");
		click(friends, 0);
		// The share chooser is the next activity started; the real ACTION_SEND intent is wrapped
		// inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the exhibitor's name, followed by a share link carrying the same
		// exhibitor id.
		assertEquals("Aurora Analytics http://l.share-links.example/agsconclave/exhibitor?exhibitor=ex-101", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@After
	public void tearDown() {
		// Runs after every test, including failed ones, through JUnit's @After.
		TestSupport.finish();
	}

	// ------------------------------------------------------------------ helpers

	private Uri uri(String function) {
		return Uri.parse(SyncEngine.urlscheme(ctx) + "://" + function);
	}

	/** Sends the app URI through PanesURILauncher and waits for its screen. */
	private <T extends Fragment> T open(String function, Class<T> type) {
		// The current fragment is passed as the source of the launch, as a link tapped on that
		// screen would be.
		PanesURILauncher.launchUri(app, uri(function), app.getActiveFragment());
		return awaitActive(type);
	}

	private <T extends Fragment> T awaitActive(final Class<T> type) {
		// Both conditions are checked, so callers never get a fragment of the right class whose
		// view is not yet created.
		TestSupport.await(() -> type.isInstance(app.getActiveFragment()) && app.getActiveFragment().getView() != null);
		return type.cast(app.getActiveFragment());
	}

	private ListView awaitList(Class<? extends Fragment> type, String text) {
		return listOf(awaitActive(type), text);
	}

	private static ListView listOf(Fragment f, final String text) {
		// Every list screen used here keeps its rows in the standard android.R.id.list view.
		final ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> {
			try {
				return rows(lv).toString().contains(text);
			} catch (IndexOutOfBoundsException e) {
				return false; // the screen's background task is replacing the rows
			}
		});
		return lv;
	}

	private static View awaitText(final View v, final String text) {
		// Polls until the texts of the whole view tree contain the text, then returns the same
		// view for chaining.
		TestSupport.await(() -> StartTest.texts(v).contains(text));
		return v;
	}

	private static void awaitGone(final ListView lv, final String text) {
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !rows(lv).toString().contains(text);
		});
	}

	/** The page the screen's WebView shows, once it holds the text. */
	private static String awaitPage(Fragment f, final String text) {
		final WebView web = (WebView) f.getView().findViewById(R.id.webview);
		// Nothing may have been loaded yet, so null is checked before the data is read.
		TestSupport.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** A tap on a link of the screen's page. */
	private static void tap(Fragment f, String url) {
		WebView web = (WebView) f.getView().findViewById(R.id.webview);
		// shouldOverrideUrlLoading must return true, meaning the app handled the link itself;
		// idling the looper then runs whatever work it posted.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(EditText field, String text) {
		field.setText(text);
		// The 600 ms step gives the search field's delayed work time to run before the test reads
		// results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The texts of each row the list's adapter makes, joined with '|'. */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = lv.getAdapter();
		// A list with no adapter yet yields an empty result instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row view is built fresh with no view to reuse; a row whose texts come out as
			// two lines reads as "Aurora Analytics|Booth: 101".
			rows.add(StartTest.texts(adapter.getView(i, null, lv)).trim().replace('\n', '|'));
		}
		return rows;
	}

	private static int indexOf(List<String> rows, String text) {
		for (int i = 0; i < rows.size(); i++) {
			// Matches by substring, and the first such row wins.
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	private static void click(ListView lv, int position) {
		// The click goes through the list's item listener with a freshly built row view and the
		// adapter's id; idling runs the navigation it posts.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog awaitDialog(final String text) {
		// The dialog must be the latest one, an AlertDialog and showing; its text may be in the
		// window's views or only in the title the shadow records.
		TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& (StartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text)
						|| String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()).contains(text)));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String userValue(String sql, String... args) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(sql, args);
		try {
			// Only the first column of the first row is read; with no rows the result is null.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// The cursor is closed in finally, so it is released even when reading fails.
			c.close();
		}
	}

	private void fillProfile() {
		// commit writes the values synchronously, before the next step reads the profile.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0).edit().putString("first_name", "Test").putString("last_name", "User")
				.putString("email", "test.user@example.com").commit();
	}

	private static String crc32(String text) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes("UTF-8"));
		// getValue is the unsigned 32-bit checksum, written in decimal.
		return Long.toString(crc.getValue());
	}

	/** Each part appears in the text, after the one before. */
	private static void assertInOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			int found = text.indexOf(part, at);
			assertTrue("'" + part + "' after position " + at + " in: " + text, found >= 0);
			// The search resumes after the end of each match, so parts cannot overlap; "A" then
			// "B" fails on "BA".
			at = found + part.length();
		}
	}
}
