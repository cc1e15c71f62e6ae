package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.agsconclave.R;

import java.util.Map;

/**
 * Base of the app's stand-alone activities: the action bar with the default and quick access
 * modules, two fragment panes side by side (leftFragment, rightFragment; the right one starts
 * hidden), usage timing like TimedFragment, the splash-screen counting of PanesActivity, and the
 * list helpers of a ListActivity for layouts holding an android:id/list.
 */
public abstract class TimedDualPaneActivity extends FlexibleActionBarActivity {
	/** The intent's extras, never null. */
	protected Bundle extras;
	/** Whether a resume of this activity counts as an app open. */
	protected boolean logResumes = true;

	protected DefaultModule defaultBar;
	protected QuickAccessModule quickAccessBar;

	protected View leftFragment;
	protected View rightFragment;
	protected String leftFragmentTag = "";
	protected String rightFragmentTag;

	private String timedAction;
	private String timedId;
	private boolean isTiming = false;
	private boolean disableSplashScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}

		initActionBar();

		// These activities put nothing in the template's side menu, so its drawer stays shut.
		View drawer = findViewById(R.id.drawer_layout);
		if (drawer instanceof DrawerLayout) {
			((DrawerLayout) drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		LinearLayout panes = new LinearLayout(this);
		panes.setOrientation(LinearLayout.HORIZONTAL);
		leftFragment = new FrameLayout(this);
		leftFragment.setId(R.id.leftFragment);
		panes.addView(leftFragment, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		rightFragment = new FrameLayout(this);
		rightFragment.setId(R.id.rightFragment);
		rightFragment.setVisibility(View.GONE);
		panes.addView(rightFragment, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		activityContentView.addView(panes, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The quick access module goes first and the default module is anchored below it, as in
	 * PanesActivity. Colors come from the theme, with the same fallback.
	 */
	protected void initActionBar() {
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
			actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		} else {
			actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
		}

		defaultBar = new DefaultModule(this);
		defaultBar.styleDefaultBar(themeVariables);

		quickAccessBar = QuickAccessModule.getInstance(this);
		QuickAccessModule.styleSuperBar(quickAccessBar, themeVariables);

		actionBar.addModule(quickAccessBar);
		actionBar.addModule(defaultBar);
		defaultBar.setAnchorId(quickAccessBar.getId());
	}

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}

	public String getTimedAction() {
		return timedAction;
	}

	public String getSecondaryId() {
		return timedId;
	}

	public Drawable getActionBarDrawable(int drawable) {
		return Utils.getActionBarDrawable(this, drawable);
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/** Sets the adapter of the android:id/list view, with android:id/empty as its empty view. */
	public void setListAdapter(ListAdapter adapter) {
		ListView list = getListView();
		View empty = findViewById(android.R.id.empty);
		if (empty != null) {
			list.setEmptyView(empty);
		}
		list.setAdapter(adapter);
	}

	/**
	 * Skips the splash screen and the app-open count for the next resume, and records the skip in
	 * the preferences, as PanesActivity does.
	 */
	public void disableSplashScreen() {
		SharedPreferences settings = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		settings.edit().putBoolean("skipSplashScreen", true).commit();
		disableSplashScreen = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTiming();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!disableSplashScreen) {
			FMApplication.activityResumed(this, logResumes);
			SplashScreenFragment.handleResume(this);
		} else {
			disableSplashScreen = false;
		}
	}

	@Override
	protected void onPause() {
		stopTiming();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!disableSplashScreen) {
			FMApplication.activityStopped(this);
		}
	}

	/** Times into the show's user database, or the shell statistics when no show is chosen. */
	private void startTiming() {
		if (timedAction != null && !isTiming) {
			if (SyncEngine.abbreviation(this) != null) {
				UserDatabase.timeAction(this, timedAction, timedId, null);
			} else {
				ShellStats.timeAction(this, timedAction, timedId, null);
			}
			isTiming = true;
		}
	}

	private void stopTiming() {
		if (timedAction != null && isTiming) {
			if (SyncEngine.abbreviation(this) != null) {
				UserDatabase.stopTimingAction(this, timedAction, timedId, null);
			} else {
				ShellStats.stopTimingAction(this, timedAction, timedId, null);
			}
			isTiming = false;
		}
	}
}
