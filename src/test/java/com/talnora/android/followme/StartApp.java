package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The start command (README, "Start"): runs the app under Robolectric the way Android starts it,
 * from the launcher intent of LaunchScreen, with the show server stand-in running; waits for the
 * sync and prints the screen reached, its visible texts and the dashboard buttons.
 * Run with: mvn -B test -Dtest=StartApp  (its name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		TestSupport.startServerAndReset();
		Context ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);

		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity launch = Robolectric.buildActivity(LaunchScreen.class, launcher).setup().get();
		System.out.println("== started " + launcher.getComponent().getShortClassName() + ", syncing with " + SyncEngine.getServerUrl(ctx));

		final Intent[] next = new Intent[1];
		// The intent is kept from inside the condition because getNextStartedActivity takes it off
		// the queue. The wait ends on whichever comes first: the next activity is started, or a
		// dialog shows (as when the sync fails).
		TestSupport.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				|| (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// No started activity means the dialog ended the wait.
		if (next[0] == null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println("== screen reached: " + launch.getClass().getSimpleName() + " with a dialog");
			System.out.println(StartTest.texts(dialog.getWindow().getDecorView()));
			return;
		}

		// Robolectric only records the start, so the activity the launch screen asked for is built
		// here from its intent.
		ScreenRendererActivity app = Robolectric.buildActivity(ScreenRendererActivity.class, next[0]).setup().get();
		String name = next[0].getStringExtra("name");
		String html = StartTest.awaitScreen(app, name);
		Fragment screen = app.getActiveFragment();
		System.out.println("== screen reached: " + app.getClass().getSimpleName() + " / " + screen.getTag());
		System.out.println("== visible texts:");
		System.out.print(StartTest.texts(app.getWindow().getDecorView()));
		System.out.println("== page text:");
		// Drops everything up to the body tag, then scripts, styles and links of class "hide",
		// then the remaining tags and runs of whitespace. This leaves only the page's readable
		// text.
		System.out.println(html.replaceAll("(?s).*<body[^>]*>", "").replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ")
				.replaceAll("(?s)<a [^>]*class=\"hide\"[^>]*>.*?</a>", " ")
				.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
		System.out.println("== dashboard buttons:");
		for (Map.Entry<String, String> button : StartTest.dashboardButtons(html).entrySet()) {
			System.out.println(button.getKey() + " -> " + button.getValue());
		}
	}
}
