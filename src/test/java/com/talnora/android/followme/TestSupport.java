package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talnora.stub.server.ShowServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helpers for tests of the app's jobs: the show server stand-in, a clean show state and waiting
 * for background work while the main looper (LooperMode PAUSED) is idled.
 */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Starts the show server stand-in and forgets what an earlier test left open or cached (each
	 * test gets fresh app files, while the static connections and caches live on).
	 */
	public static void startServerAndReset() {
		ShowServer.start();
		forgetBroadcastReceivers();
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		UserDatabase.getDatabase(RuntimeEnvironment.getApplication()); // this test's, before a timer left by an earlier test opens its own
		AdEngine.resetDatabase();
		AdEngine.resetActiveAds();
		SyncEngine.clearShowRecordCache();
		SyncEngine.resetThemeObjects();
	}

	/**
	 * The screens of earlier tests are never destroyed, and their receivers stay registered with the
	 * LocalBroadcastManager singleton, where a broadcast of this test would reach them (and their
	 * old files): a new manager is made for this test.
	 */
	private static void forgetBroadcastReceivers() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Idles the main looper until the condition holds; fails after 30 s. */
	public static void await(Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs SyncEngine.sync (the forced sync of the launch screen) and waits until it reports back. */
	public static void syncShow(Context ctx) {
		final AtomicBoolean done = new AtomicBoolean();
		SyncEngine.sync(ctx, new SyncEngine.Delegate() {
			public void syncDone() {
				done.set(true);
			}
		}, false, false);
		await(new Condition() {
			public boolean holds() {
				return done.get();
			}
		});
	}
}
