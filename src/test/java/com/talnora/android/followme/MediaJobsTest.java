/*
 * Robolectric tests of the app's media screens. setUp starts the app through LaunchScreen into
 * ScreenRendererActivity's dashboard against a reset stub server, and each test reaches its screen
 * by an app URI sent to PanesURILauncher. Robolectric only records the activities and services the
 * app starts, such as the picker, the uploader, the PDF viewer, the downloads service and the
 * video player. Tests therefore build them from the recorded intents and hand results back with
 * receiveResult. Checks look both at the views and at what the app wrote, on the server through
 * the stub Store and locally in the user database. Helpers read list rows, photo captions and
 * dialog items as joined text.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PageAdapter;
import com.talnora.android.followme.agsconclave.R;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The social hub, photos, videos, handouts in the PDF viewer, downloads and premium
 * documents, each opened by the app URI the app builds from a started ScreenRendererActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	/**
	 * Address of the sample handout on the stub server, used both in handout URIs and to find its
	 * download rows.
	 */
	private static final String HANDOUT = ShowServer.BASE_URL + "/files/agsconclave/handouts/aurora-brochure.pdf";
	private Context ctx;
	private ScreenRendererActivity app;

	@Before
	public void setUp() {
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		// The intent LaunchScreen started becomes the activity that all helpers use.
		app = Robolectric.buildActivity(ScreenRendererActivity.class, StartTest.awaitStartedActivity()).setup().get();
		StartTest.awaitScreen(app, "dashboard");
		// Empties the starts recorded so far, so each test's getNextStartedActivityForResult sees
		// only its own starts.
		forgetStartsForResult();
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void photoGalleryListsThePicturesAndAnUploadAppearsInIt() throws Exception {
		PhotosGridViewFragment gallery = open("photos", PhotosGridViewFragment.class);
		final GridView grid = (GridView) gallery.getView().findViewById(R.id.pull_to_refresh_gridview);
		// Three photos; the first has an empty caption, which is why the joined captions begin
		// with "|".
		TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		assertEquals("|Keynote stage|Hall A on opening day", captions(grid.getAdapter()));

		// the camera menu item: choose a picture, caption it, upload it
		gallery.cameraIconPressed();
		// Item 0 of the source dialog asks for a picture, which shows up as an ACTION_PICK start
		// for a result.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(ctx.getCacheDir(), "picked.png");
		Files.copy(new File(ShowServer.dataDir(), "files/agsconclave/pictures/ph-1.png").toPath(), picture.toPath());
		// A copy of a sample picture in the cache directory is returned as the picker's result.
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Receiving the picture opens a caption dialog.
		AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) caption.findViewById(R.id.photoCaptionEt)).setText("Our booth crew");
		caption.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the caption starts UploadPicture for a result; the test builds that activity
		// itself and waits until it finishes.
		Intent upload = shadowOf(app).getNextStartedActivityForResult().intent;
		UploadPicture uploader = Robolectric.buildActivity(UploadPicture.class, upload).setup().get();
		TestSupport.await(uploader::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
		// The uploader's result code is handed back to the gallery activity, which then refreshes
		// the grid from 3 to 4 photos.
		shadowOf(app).receiveResult(upload, shadowOf(uploader).getResultCode(), null);
		TestSupport.await(() -> grid.getAdapter().getCount() == 4);
		// The upload appears first, ahead of the photo with no caption.
		assertEquals("Our booth crew||Keynote stage|Hall A on opening day", captions(grid.getAdapter()));
		// The server stored the upload under this device's fmid.
		assertEquals(SyncEngine.getFmid(ctx), Store.first("galleryPictures", "caption", "Our booth crew").getString("fmid"));
	}

	@Test
	public void flaggedPhotoLeavesTheGallery() throws Exception {
		final PhotosGridViewFragment gallery = open("photos", PhotosGridViewFragment.class);
		final GridView grid = (GridView) gallery.getView().findViewById(R.id.pull_to_refresh_gridview);
		TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// Position 1 is the second photo, "Keynote stage".
		grid.performItemClick(null, 1, 0);
		TestSupport.await(() -> app.getActiveFragment() instanceof PhotoDetailFragment && app.getActiveFragment().getView() != null);
		View detail = app.getActiveFragment().getView();
		assertTrue(StartTest.texts(detail).contains("Keynote stage"));

		detail.findViewById(R.id.flag_button).performClick();
		AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
		// Two reasons are offered; item 0 flags the photo itself and is recorded on the server as
		// type "0".
		assertEquals("The photo is inappropriate.|The caption is inappropriate.|", items(reasons));
		shadowOf(reasons).clickOnItem(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Flagging returns to the same gallery fragment, which drops the flagged photo, so 3
		// becomes 2.
		TestSupport.await(() -> app.getActiveFragment() == gallery && grid.getAdapter().getCount() == 2);
		assertEquals("|Hall A on opening day", captions(grid.getAdapter()));
		assertEquals("0", Store.first("photoFlags", "id", "ph-2").getString("type"));
	}

	@Test
	public void socialFeedShowsTheShowsTweets() throws Exception {
		// a show with no social tabs: the combined feed of tweets and pictures
		File showFile = new File(ShellUtils.getFilesDir(ctx), "show.json");
		// The stored show record is rewritten without social_screen_features, and the cached
		// record is cleared so the app reads the edited file.
		JSONObject show = new JSONObject(new String(Files.readAllBytes(showFile.toPath()), "UTF-8"));
		show.remove("social_screen_features");
		Files.write(showFile.toPath(), show.toString().getBytes("UTF-8"));
		SyncEngine.clearShowRecordCache();
		// Without social tabs, the social URI opens the legacy combined feed.
		SocialLeagacyFragment social = open("social", SocialLeagacyFragment.class);
		final ListView posts = (ListView) social.getView().findViewById(R.id.postsList);
		// Six rows that mix tweets and gallery pictures; row 5 is a picture.
		TestSupport.await(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 6);
		// A tweet row reads as source, handle, text and a relative time ending in " ago".
		String[] first = rowTexts(posts, 0).split("\n");
		assertEquals("TWITTER", first[0]);
		assertEquals("@agsconclave", first[1]);
		assertEquals("Registration for AGS Conclave 2027 is open. See you in Chicago in March! #agsconclave", first[2]);
		assertTrue(first[3].endsWith(" ago"));
		assertTrue(rowTexts(posts, 2).contains("@mira_plans_events"));
		assertTrue(rowTexts(posts, 5).contains("Hall A on opening day"));

		TwitterListFragment twitter = open("twitter", TwitterListFragment.class);
		final ListView tweets = (ListView) twitter.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> tweets.getAdapter() != null);
		// The twitter screen lists the three tweets alone.
		assertEquals(3, tweets.getAdapter().getCount());
		assertTrue(rowTexts(tweets, 1).startsWith("AuroraAnalytics\n"));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-normal")
	public void socialHubTabsShowTweetsPicturesNewsAndAPage() throws Exception {
		// the sample show's social tabs (room for four on this screen)
		String page = ShowServer.BASE_URL + "/files/agsconclave/news/programme.html";
		final SocialFragment social = open("social", SocialFragment.class);
		assertEquals("Tweets\nPictures\nNews\nWeb\n", StartTest.texts(social.tabWidget));
		// Waits for the first tab's page and for its adapter, which is set once the feed has
		// loaded.
		TestSupport.await(() -> page(social) instanceof SocialTwitterFeed && ((SocialTwitterFeed) page(social)).adapter != null);
		assertEquals(3, ((SocialTwitterFeed) page(social)).adapter.getCount());
		assertTrue(rowTexts(((SocialTwitterFeed) page(social)).postsList, 0).endsWith("Registration for AGS Conclave 2027 is open. See you in Chicago in March! #agsconclave\n"));

		// A tab click moves the pager; page() reads whichever page is current.
		social.tabWidget.getChildAt(1).performClick();
		TestSupport.await(() -> page(social) instanceof SocialPictures && ((SocialPictures) page(social)).adapter != null);
		final SocialPictures pictures = (SocialPictures) page(social);
		assertEquals("|Keynote stage|Hall A on opening day", captions(pictures.adapter));
		// pulled to refresh, a caption beyond ASCII comes through whole
		Store.first("galleryPictures", "id", "ph-2").put("caption", "Grüße aus Köln");
		// onRefresh fetches the list again, where ph-2's caption now has non-ASCII letters; the
		// wait ends once the old caption is gone.
		pictures.onRefresh();
		TestSupport.await(() -> !captions(pictures.adapter).contains("Keynote"));
		assertEquals("|Grüße aus Köln|Hall A on opening day", captions(pictures.adapter));
		// a gallery of more than fifty: scrolled to the end, the grid shows the rest
		for (int i = 0; i < 50; i++) {
			// Fifty copies of ph-2 with new ids bring the gallery to 53 pictures.
			Store.list("galleryPictures").add(new JSONObject(Store.first("galleryPictures", "id", "ph-2").toString()).put("id", "ph-more-" + i));
		}
		pictures.onRefresh();
		TestSupport.await(() -> pictures.adapter.photos.size() == 53);
		// All 53 are loaded, but the adapter shows only the first 50.
		assertEquals(50, pictures.adapter.getCount());
		// The grid's scroll listener is read from AbsListView's private field so it can be called
		// directly.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(pictures.gridview, "mOnScrollListener");
		// 41 first visible plus 9 visible makes 50, the count shown, so the end of the grid is
		// reached and the adapter shows the remaining 3.
		scroll.onScroll(pictures.gridview, 41, 9, 50);
		assertEquals(53, pictures.adapter.getCount());

		social.tabWidget.getChildAt(2).performClick();
		TestSupport.await(() -> page(social) instanceof SocialRssFeed && ((SocialRssFeed) page(social)).postsList.getAdapter() != null);
		ListView news = ((SocialRssFeed) page(social)).postsList;
		assertEquals(3, news.getAdapter().getCount());
		assertTrue(rowTexts(news, 0).startsWith("Outdoor Pavilion added for 2027\n"));

		social.tabWidget.getChildAt(3).performClick();
		TestSupport.await(() -> page(social) instanceof UrlPage && ((UrlPage) page(social)).webview != null);
		// The web tab loads the page's URL directly, not HTML data.
		assertEquals(page, shadowOf(((UrlPage) page(social)).webview).getLastLoadedUrl());

		// once the screen is left, a picture chosen later opens no caption dialog of its picture page
		app.onBackPressed();
		// Waits until Back has left the social screen.
		TestSupport.await(() -> !(app.getActiveFragment() instanceof SocialFragment));
		File picture = new File(ctx.getCacheDir(), "chosen.png");
		// A real 40x30 PNG is written so the chosen URI points to a readable image.
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(Looper.getMainLooper()).idle();
		// Dialogs shown so far are counted first, so the check compares against that count and not
		// against zero.
		int dialogs = ShadowDialog.getShownDialogs().size();
		SocialPictures.onChoosePicture(ctx, Uri.fromFile(picture));
		shadowOf(Looper.getMainLooper()).idle();
		// No new dialog was shown after the screen had gone.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void videoOpensInThePlayer() {
		VideosListFragment videos = open("videos", VideosListFragment.class);
		final ListView list = (ListView) videos.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(rowTexts(list, 0).startsWith("AGS Conclave 2026 Highlights\nThree days in three minutes.\n"));

		// a YouTube video plays in the YouTube player
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		// The list only recorded the start of VideoPlayer; the test builds the activity from that
		// intent.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Playing YouTube video AgsKeynote26", ((TextView) player.findViewById(R.id.surface_view)).getText().toString());

		// an mp4 plays in the video view
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// Row 0 is an mp4: the video view is shown with the file's server URL, and surface_view is
		// hidden.
		player = Robolectric.buildActivity(VideoPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoview);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(ShowServer.BASE_URL + "/files/agsconclave/videos/highlights.mp4", shadowOf(video).getVideoURIString());
		assertEquals(View.GONE, player.findViewById(R.id.surface_view).getVisibility());
	}

	@Test
	public void videoWithoutAFormatDoesNothingWhenTapped() {
		// a video the show lists before its formats have arrived
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO videos (serverId, title, summary, date) VALUES (?, ?, ?, ?)",
				new Object[] { "vi-3", "Closing Panel 2026", "Coming soon.", 1735000000L });
		// The inserted row has no formats and becomes a third list row.
		VideosListFragment videos = open("videos", VideosListFragment.class);
		final ListView list = (ListView) videos.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(rowTexts(list, 2).startsWith("Closing Panel 2026\n"));

		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping it starts nothing, and the list stays the active screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertSame(videos, app.getActiveFragment());
	}

	@Test
	public void handoutDownloadsThroughTheServiceAndOpensFromTheDownloads() throws Exception {
		// The URI names the handout by its server URL and its exhibitor, and launching it opens an
		// action menu instead of a screen.
		String handout = SyncEngine.urlscheme(ctx) + "://handout?type=exhibitor&url=" + HANDOUT + "&exhibitorId=ex-101&handoutId=";
		PanesURILauncher.launchUri(app, Uri.parse(handout), app.getActiveFragment());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Download|Email|Take Notes on Handout|", items(menu));
		// Item 0 is Download.
		shadowOf(menu).clickOnItem(0);
		TestSupport.await(() -> shadowOf(app).peekNextStartedService() != null);
		// The downloads service is built from the recorded start and given one start command;
		// Robolectric does not run it on its own.
		ServiceController<DownloadsManager> service = Robolectric.buildService(DownloadsManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		try {
			// Waits for the row marked completed; the service is destroyed even if the wait fails.
			TestSupport.await(() -> UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ?", new String[] { HANDOUT }));
		} finally {
			service.destroy();
		}
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE url = ?", new String[] { HANDOUT });
		assertTrue(c.moveToFirst());
		File file = new File(c.getString(0));
		c.close();
		// The local file named by the row must equal the server's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(ShowServer.dataDir(), "files/agsconclave/handouts/aurora-brochure.pdf").toPath()), Files.readAllBytes(file.toPath()));

		// the downloads list shows it and opens the file
		DownloadsFragment downloads = open("downloads", DownloadsFragment.class);
		ListView list = (ListView) downloads.getView().findViewById(android.R.id.list);
		// The row shows the handout's title and then its exhibitor.
		assertEquals("Aurora Product Brochure\nAurora Analytics\n", rowTexts(list, 0));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// The started intent wraps the view intent for the file in EXTRA_INTENT.
		Intent open = (Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(file), open.getData());
		assertEquals("application/pdf", open.getType());
	}

	@Test
	public void handoutPagesShowInThePdfViewerWhereAPageGetsANoteAndABookmark() {
		// notes on the handout open the PDF viewer, which asks the page split service for the pages
		String handout = SyncEngine.urlscheme(ctx) + "://handout?type=exhibitor&url=" + HANDOUT + "&exhibitorId=ex-101&handoutId=";
		PanesURILauncher.launchUri(app, Uri.parse(handout), app.getActiveFragment());
		// Item 2, Take Notes on Handout, starts the PDF viewer for a result.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		TestSupport.await(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		PDFViewer pdf = Robolectric.buildActivity(PDFViewer.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
		// Pages appear only after the split service answers, so the wait needs both the pager and
		// at least one page in it.
		TestSupport.await(() -> pdf.findViewById(R.id.pager) != null && ((ViewPager) pdf.findViewById(R.id.pager)).getChildCount() > 0);
		ViewPager pager = (ViewPager) pdf.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(StartTest.texts(pdf.getWindow().getDecorView()).contains("Aurora Product Brochure\nPage 1 of 2\n"));
		// the page image rendered from the handout (US Letter at 72 dpi, or scaled down to the screen)
		ImageView page = (ImageView) pager.getChildAt(0).findViewById(com.evernote.androidsdk.R.id.image);
		TestSupport.await(() -> page.getVisibility() == View.VISIBLE);
		Bitmap image = ((BitmapDrawable) page.getDrawable()).getBitmap();
		// Compares aspect ratios times 1000 with integer division: 612*1000/792 = 772, so the
		// bitmap's width*1000/height must also truncate to 772, whatever its scale.
		assertEquals(612 * 1000 / 792, image.getWidth() * 1000 / image.getHeight());

		// the second page: bookmarked, then a note taken on it
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartTest.texts(pdf.getWindow().getDecorView()).contains("Page 2 of 2"));
		// The page fragment is found by tag. Its action bar item 1 bookmarks the current page and
		// item 2 opens the note editor.
		TimedFragment pages = (TimedFragment) pdf.getSupportFragmentManager().findFragmentByTag("PDFViewerFragment");
		pages.actionbarMenuItems.get(1).performClick();
		pages.actionbarMenuItems.get(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimedFragment notes = (TimedFragment) pdf.getSupportFragmentManager().findFragmentByTag("PDFNotesFragment");
		((EditText) notes.getView().findViewById(R.id.noteEditText)).setText("Ask about the plan prices");
		// In the notes fragment, item 2 saves the typed note.
		notes.actionbarMenuItems.get(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pages are stored counting from zero, so the second page is page 1; a bookmark counts
		// only while it is not marked deleted.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userHandoutBookmarks WHERE type = 'exhibitor' AND page = 1 AND (isDeleted IS NULL OR isDeleted = 0)", null));
		// The note is stored with the split service's address for the page image, not with the
		// handout's URL.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userHandoutNotes WHERE type = 'exhibitor' AND handoutPage = 1 AND notes = ? AND url = ?",
				new String[] { "Ask about the plan prices", ShowServer.BASE_URL + "/pdf/pages/1/2.png" }));
	}

	@Test
	public void backAfterAFailedSplitClosesThePdfViewer() {
		// the split service finds no PDF at the handout's address: no pages, and Back closes the viewer
		String missing = ShowServer.BASE_URL + "/files/agsconclave/handouts/missing.pdf";
		// The handout's row is pointed at the missing file, so the viewer asks the split service
		// for that address.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE exhibitorHandouts SET permalink = ? WHERE permalink = ?", new Object[] { missing, HANDOUT });
		String handout = SyncEngine.urlscheme(ctx) + "://handout?type=exhibitor&url=" + missing + "&exhibitorId=ex-101&handoutId=";
		PanesURILauncher.launchUri(app, Uri.parse(handout), app.getActiveFragment());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		TestSupport.await(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		PDFViewer pdf = Robolectric.buildActivity(PDFViewer.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
		TestSupport.awaitBackgroundTasks();
		// After all background tasks have finished, no page fragment was ever added.
		assertEquals(null, pdf.getSupportFragmentManager().findFragmentByTag("PDFViewerFragment"));
		pdf.onBackPressed();
		// With no pages, Back finishes the viewer instead of stepping back inside it.
		assertTrue(pdf.isFinishing());
	}

	@Test
	public void premiumDocumentStaysLockedWhileUnpaidAndOpensAfterAPurchase() {
		// the feature lock of the sample show asks for a code first
		PanesURILauncher.launchUri(app, Uri.parse(SyncEngine.urlscheme(ctx) + "://premiumDocuments"), app.getActiveFragment());
		AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(StartTest.texts(unlock.getWindow().getDecorView()).startsWith("Unlock\n"));
		// Cancelling the unlock dialog leaves a ScreenRendererFragment active, so the documents
		// screen did not open.
		unlock.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getActiveFragment() instanceof ScreenRendererFragment);
		// Unlocks the feature by writing the preference directly, without the code dialog.
		unlockPremiumDocuments();

		PremiumDocumentsListFragment documents = open("premiumDocuments", PremiumDocumentsListFragment.class);
		final ListView list = (ListView) documents.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// The third row shows the report's title and price.
		assertEquals("Event Technology Market Report 2027\n$4.99\n", rowTexts(list, 2));
		PremiumDocumentFragment detail = openPremiumDocument(list, 2);
		assertTrue(shadowOf(detail.webView).getLastLoadDataWithBaseURL().data.contains("href=\"purchase://pd-1\""));

		// unpaid: the purchase goes to the store, which answers that it can't sell here
		AlertDialog confirm = clickPurchase(detail, "pd-1");
		assertTrue(StartTest.texts(confirm.getWindow().getDecorView()).contains("Would you like to purchase Event Technology Market Report 2027 for $4.99?"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmed purchase only produces a toast saying in-app purchases are not supported,
		// and no user row is written.
		assertEquals("In-app purchases not supported!", ShadowToast.getTextOfLatestToast());
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userPremiumDocuments", null));

		// the store's answer, set by the test: the document is bought and its download queued
		BillingHelper.Transaction purchase = new BillingHelper.Transaction();
		purchase.orderId = "GPA.1234-5678";
		purchase.productId = "pd-1";
		purchase.purchaseState = BillingHelper.Transaction.PurchaseState.PURCHASED;
		purchase.purchaseTime = System.currentTimeMillis();
		// A completed purchase is built by hand and placed in the static
		// BillingHelper.latestPurchase before the handler runs.
		BillingHelper.latestPurchase = purchase;
		try {
			// Message 0 on the fragment's transaction handler processes that purchase; the field
			// is cleared afterwards even if the handler throws, so it cannot reach other tests.
			detail.mTransactionHandler.sendEmptyMessage(0);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			BillingHelper.latestPurchase = null;
		}
		// The purchase is stored with its order and product ids, and the document's download is
		// queued under its product id.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userPremiumDocuments WHERE orderId = ? AND productId = ?", new String[] { "GPA.1234-5678", "pd-1" }));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE id = ? AND url = ?",
				new String[] { "pd-1", ShowServer.BASE_URL + "/agsconclave/premiumdocs/market-report-2027.pdf" }));

		app.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back returns to the list, and the same document is opened again.
		PremiumDocumentFragment bought = openPremiumDocument(list, 2);
		AlertDialog view = clickPurchase(bought, "pd-1");
		// The dialog now reports the earlier purchase, and its positive button opens the premium
		// downloads screen.
		assertTrue(StartTest.texts(view.getWindow().getDecorView()).startsWith("You have already purchased this item."));
		view.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> app.getActiveFragment() instanceof PremiumDownloadsFragment
				&& ((ListView) app.getActiveFragment().getView().findViewById(android.R.id.list)).getAdapter() != null);
		ListView premiumDownloads = (ListView) app.getActiveFragment().getView().findViewById(android.R.id.list);
		assertEquals(1, premiumDownloads.getAdapter().getCount());
		// That screen lists the single bought document.
		assertTrue(rowTexts(premiumDownloads, 0).startsWith("Event Technology Market Report 2027\n"));
	}

	@Test
	public void freePremiumDocumentIsQueuedOnce() {
		unlockPremiumDocuments();
		PremiumDocumentsListFragment documents = open("premiumDocuments", PremiumDocumentsListFragment.class);
		final ListView list = (ListView) documents.getView().findViewById(android.R.id.list);
		TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Position 3 holds pd-3, which gets a Download choice instead of a price.
		PremiumDocumentFragment detail = openPremiumDocument(list, 3);
		AlertDialog choice = clickPurchase(detail, "pd-3");
		assertEquals(View.VISIBLE, choice.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals("Download", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Download queues the document in userPremiumDownloads with type "document", its URL and
		// its name.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userPremiumDownloads WHERE type = ? AND serverId = ? AND url = ? AND name = ?",
				new String[] { "document", "pd-3", ShowServer.BASE_URL + "/agsconclave/premiumdocs/exhibitor-prospectus-2027.pdf", "Exhibitor Prospectus 2027" }));

		// queued and not yet done: neither Download nor Open
		choice = clickPurchase(detail, "pd-3");
		// While the download is queued and unfinished, the positive button is hidden.
		assertEquals(View.GONE, choice.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	/** Robolectric keeps every start (LaunchScreen's, choosers) as a start for a result too. */
	private void forgetStartsForResult() {
		// Each call removes one recorded start; the loop ends when none remain.
		while (shadowOf(app).getNextStartedActivityForResult() != null) {
			// dropped
		}
	}

	/** The test's own unlock of the locked feature, recorded as a code the server accepted records it. */
	private void unlockPremiumDocuments() {
		// Stores the unlocked feature ids as a JSON array in the Prefs preferences; commit writes
		// synchronously, so the next launch sees the change.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("unlocked_features", "[\"premiumDocuments\"]").commit();
	}

	private PremiumDocumentFragment openPremiumDocument(ListView list, final int position) {
		final Fragment before = app.getActiveFragment();
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		// Requires a new screen and waits until its page HTML is loaded, since clickPurchase and
		// the assertions read that load.
		TestSupport.await(() -> app.getActiveFragment() != before && app.getActiveFragment() instanceof PremiumDocumentFragment
				&& ((PremiumDocumentFragment) app.getActiveFragment()).webView != null
				&& shadowOf(((PremiumDocumentFragment) app.getActiveFragment()).webView).getLastLoadDataWithBaseURL() != null);
		return (PremiumDocumentFragment) app.getActiveFragment();
	}

	/** A tap on the document's download link, which the page's web view hands to the fragment. */
	private static AlertDialog clickPurchase(PremiumDocumentFragment detail, String serverId) {
		// True means the fragment handled the link itself; the dialog it opened is then the latest
		// one.
		assertTrue(shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "purchase://" + serverId));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Sends the app URI the app builds for the function and waits until its screen is active. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T open(String function, final Class<T> type) {
		PanesURILauncher.launchUri(app, Uri.parse(SyncEngine.urlscheme(ctx) + "://" + function), app.getActiveFragment());
		// The screen active before the launch is not excluded, so if a screen of the same type
		// stays active this returns at once.
		TestSupport.await(() -> type.isInstance(app.getActiveFragment()) && app.getActiveFragment().getView() != null);
		return (T) app.getActiveFragment();
	}

	private static Page page(SocialFragment social) {
		// Returns the page of the pager's current item from its PageAdapter.
		return ((PageAdapter) social.pager.getAdapter()).getPage(social.pager.getCurrentItem());
	}

	private static String rowTexts(ListView list, int position) {
		// Builds the row's view straight from the adapter, so any position can be read without
		// layout.
		return StartTest.texts(list.getAdapter().getView(position, null, list));
	}

	private static String captions(Adapter photos) {
		String captions = "";
		for (int i = 0; i < photos.getCount(); i++) {
			// "|" goes only between items, so an empty first caption gives a leading "|", and a
			// null caption would print as "null".
			captions += (i > 0 ? "|" : "") + ((GalleryPhoto) photos.getItem(i)).caption;
		}
		return captions;
	}

	private static String items(AlertDialog dialog) {
		String items = "";
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			// Each item is followed by "|", including the last.
			items += dialog.getListView().getAdapter().getItem(i) + "|";
		}
		return items;
	}
}
