/*
 * Tests SyncEngine against the sample show. A successful sync stores a valid database, theme and
 * show record. A failed sync with no earlier data leaves nothing valid, while a failed sync after
 * a good one keeps the earlier data. Further tests cover localization with caption substitution
 * and a language preference, feature flags, numeric settings, locks, and the unlock dialog, whose
 * code the server refuses. Unlike the other test classes, setUp does not call connectNetwork.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.stub.server.ShowServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
	/**
	 * Application context, set in setUp.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void syncDownloadsTheShow() {
		TestSupport.syncShow(ctx);

		assertTrue(FMDatabase.isValidDatabase(ctx));
		assertTrue(SyncEngine.hasValidThemeJson(ctx));
		assertEquals("AGS Conclave 2027", SyncEngine.getShowRecord(ctx).optString("name"));
		assertTrue(SyncEngine.downloadedUpdates());
		QueryResults screen = FMDatabase.getDatabase(ctx).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { "dashboard" });
		assertTrue(screen.moveToFirst() && screen.getString(0).contains("buttonGrid"));
		assertTrue(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM schedules", null));
		assertNotNull(SyncEngine.getThemeTemplate(ctx, "dashboard"));
		assertEquals("#2E75B6", SyncEngine.getThemeVariable(ctx, "secondary-theme-color").value);
		// The sync log is the assertion message, so a failure shows what the sync did.
		assertTrue(SyncEngine.getSyncLog(), SyncEngine.getThemeResourceUrl(ctx, "img-list-item-disclosure").startsWith("file://"));
		// Right after a full sync, the server reports no newer data.
		assertFalse(SyncEngine.serverHasUpdates(ctx));
	}

	@Test
	public void offlineSyncReportsFailureAndKeepsTheData() {
		try {
			// Stopping the server inside the try lets the finally block restart it for later
			// tests.
			ShowServer.stop();
			TestSupport.syncShow(ctx);
			assertFalse(FMDatabase.isValidDatabase(ctx));
			assertFalse(SyncEngine.hasValidThemeJson(ctx));
			assertNull(SyncEngine.getShowRecord(ctx));
			assertTrue(SyncEngine.getSyncLog().contains("Sync failed"));

			// One good sync, then a failed one. The failed sync downloads nothing but keeps the
			// database, theme and show record from the good sync.
			ShowServer.start();
			TestSupport.syncShow(ctx);
			ShowServer.stop();
			TestSupport.syncShow(ctx);
			assertFalse(SyncEngine.downloadedUpdates());
			assertTrue(FMDatabase.isValidDatabase(ctx));
			assertTrue(SyncEngine.hasValidThemeJson(ctx));
			assertEquals("AGS Conclave 2027", SyncEngine.getShowRecord(ctx).optString("name"));
			// purgeBadData leaves a valid database in place.
			SyncEngine.purgeBadData(ctx);
			assertTrue(FMDatabase.isValidDatabase(ctx));
		} finally {
			ShowServer.start();
		}
	}

	@Test
	public void localizedStringsFollowCaptionsAndLanguage() {
		TestSupport.syncShow(ctx);

		// With the caption key "People", the placeholder is replaced by the show's caption.
		// Without a key, the placeholder becomes the plain word, and an unknown key returns the
		// given default.
		assertEquals("About Attendees", SyncEngine.localizeString(ctx, "About %%People%%", "About %%People%%", "People"));
		assertEquals("About People", SyncEngine.localizeString(ctx, "About %%People%%"));
		assertEquals("Not synced yet", SyncEngine.localizeString(ctx, "noSuchKey", "Not synced yet"));
		assertEquals("About AGS Conclave 2027", SyncEngine.getAboutShowString(ctx));

		// Setting the FM_Profile language switches getLanguage and the localized result to German.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit()
			.putString("language", "de-DE").putString("language_code", "de").commit();
		assertEquals("de", SyncEngine.getLanguage(ctx));
		assertEquals("Über Teilnehmer", SyncEngine.localizeString(ctx, "About %%People%%", "About %%People%%", "People"));
	}

	@Test
	public void featureFlagsAndLocks() {
		TestSupport.syncShow(ctx);

		assertTrue(SyncEngine.isFeatureEnabled(ctx, "photos", false));
		assertFalse(SyncEngine.isFeatureEnabled(ctx, "leads", true));
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "dashboardShowFriendsButtonWithMessageCenter", true));
		assertFalse(SyncEngine.isFeatureEnabled(ctx, "dashboardShowFriendsButtonWithMessageCenter", false));
		// The show's value 30 wins over the default 20, and sponsor_launch_duration gives 2.0
		// rather than 1.5.
		assertEquals(30, SyncEngine.getFeatureIntNamed(ctx, "activityPollTime", 20));
		assertEquals(2.0f, SyncEngine.positiveFloatNamed(ctx, "sponsor_launch_duration", 1.5f), 0);
		assertEquals(100f, SyncEngine.positiveFloatNamed(ctx, "gpsAccuracyThreshold", 100f), 0);

		assertTrue(SyncEngine.isFeatureLocked(ctx, "premiumDocuments", false));
		assertFalse(SyncEngine.isFeatureLocked(ctx, "exhibitorModuleMeetings", true));
		// A feature the show does not name returns the default passed in, here true.
		assertTrue(SyncEngine.isFeatureLocked(ctx, "notNamedByTheShow", true));

		// the server refuses every unlock code: the lock stays
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicReference<Boolean> unlocked = new AtomicReference<Boolean>();
		SyncEngine.handleUnlock(activity, "premiumDocuments", new SyncEngine.UnlockDelegate() {
			public void unlockFinished(Context c, Boolean result, String[] features) {
				unlocked.set(result);
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("1234-5678");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(new TestSupport.Condition() {
			public boolean holds() {
				return unlocked.get() != null;
			}
		});
		// The server refuses the code, so the callback reports false and the feature stays locked.
		assertFalse(unlocked.get());
		assertTrue(SyncEngine.isFeatureLocked(ctx, "premiumDocuments", false));
	}
}
