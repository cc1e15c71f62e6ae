/*
 * Abstract base activity that keeps two navigation stacks of fragments, primary and secondary,
 * alongside the support FragmentManager back stack, and hands most fragment, menu and pane work to
 * a phone or tablet delegate. Fragments pushed through addFragment land on whichever stack
 * primaryNavActive selects, and popLastFragment pops that same stack. Switching stacks or popping
 * to the root subtracts the local stack size from the FragmentManager's entry count to get a
 * back-stack index, then pops inclusively from there. onCreate must run first: it builds both
 * stacks and mDelegate, which nearly every other method dereferences. Lifecycle hooks also theme
 * the action bars, report resume and stop to FMApplication for splash handling, and manage GCM
 * registration.
 */
package com.mivarix.paneslayout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMLog;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.FriendDetailFragment;
import com.talnora.android.followme.FriendsListFragment;
import com.talnora.android.followme.GCMRegistrar;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.SendMessageFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SplashScreenFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils;
import com.rollbar.android.Rollbar;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Base activity that routes fragment navigation through a device-specific delegate and tracks
 * fragments on a primary and a secondary stack.
 */
public abstract class PanesActivity extends FlexibleActionBarActivity implements FragmentLauncher,
										FriendDetailFragment.FriendsListListener,
										ScreenRendererFragment.ScreenRendererInterface {
	/**
	 * Callback fired from PopFragmentSync.onPostExecute after its queued popLastFragment has run.
	 */
	public interface PopFragmentListener {
		void popFragmentComplete();
	}
	
	/**
	 * TabletDelegate when Utils.isPanesTablet is true, otherwise PhoneDelegate; assigned in
	 * initActivityDelegate and null before onCreate.
	 */
	public ActivityDelegate mDelegate;
	
	protected DefaultModule defaultBar;
	protected DefaultModule secondaryDefaultBar;
	protected QuickAccessModule quickAccessBar;
	
	/**
	 * Fragments pushed while the primary stack is active; its size sets how far back
	 * setSecondaryNavStackActive and popToNavRoot pop the FragmentManager back stack.
	 */
	private Stack<Fragment> primaryNav;
	private Stack<Fragment> secondaryNav;
	/**
	 * Starts true; initActionBar reads it, so the secondary nav bar colour applies only after
	 * setSecondaryNavStackActive.
	 */
	private boolean primaryNavActive = true;	
	public Fragment primaryNavRoot;
	public Fragment secondaryNavRoot;
	/**
	 * One-shot flag: while set, onStop skips FMApplication.activityStopped and onPostResume skips
	 * splash handling, then clears it.
	 */
	boolean disableSplashScreen = false;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The delegate writes into the bundle before super saves it, so both share one saved
		// state.
		mDelegate.onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both stacks are created before the action bar and delegate, because later calls push
		// onto them.
		primaryNav = new Stack<Fragment>();
		secondaryNav = new Stack<Fragment>();
		// When actionBar is null, defaultBar and quickAccessBar stay null; onResume checks for
		// that before using them.
		if (actionBar != null) {
			initActionBar();
		}

		FMLog.init(this);

		initActivityDelegate(savedInstanceState);
		setPaneSizer(new ExamplePaneSizer());
	}
	
	
	protected void initActionBar() {
		// themeVariables may be null, in which case the fixed fallback colour below is used.
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
			actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			if (secondaryActionBar != null && Utils.isPanesTablet(this)) {
				secondaryActionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			}
		} else {
			actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
			if (secondaryActionBar != null && Utils.isPanesTablet(this)) {
				secondaryActionBar.setBackgroundColor(Color.parseColor("#006BBD"));
			}
		}
		// if secondary background color...
		if (!primaryNavActive && themeVariables != null && themeVariables.containsKey("secondary-nav-bar-color")) {
			actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-nav-bar-color").value));
			if (secondaryActionBar != null && Utils.isPanesTablet(this)) {
				secondaryActionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-nav-bar-color").value));
			}
		}
		
		// A new DefaultModule is built on every call, including the calls made when switching nav
		// stacks.
		defaultBar = new DefaultModule(this);
		defaultBar.setIconEnabled(false);
		defaultBar.styleDefaultBar(themeVariables);

		quickAccessBar = QuickAccessModule.getInstance(this);
		QuickAccessModule.styleSuperBar(quickAccessBar, themeVariables);

		actionBar.addModule(quickAccessBar);
		actionBar.addModule(defaultBar);

		// The anchor uses quickAccessBar's id, so quickAccessBar must be obtained before this
		// line.
		defaultBar.setAnchorId(quickAccessBar.getId());
		
		if (secondaryActionBar != null && Utils.isPanesTablet(this)) {
			secondaryDefaultBar = new DefaultModule(this);
			secondaryDefaultBar.setIconEnabled(false);
			secondaryDefaultBar.styleDefaultBar(themeVariables);
			secondaryActionBar.addModule(secondaryDefaultBar);
		}
	}
	
	protected void initActivityDelegate(Bundle savedInstanceState) {
		if (Utils.isPanesTablet(this)) {
			mDelegate = new TabletDelegate(this);
		}
		else {
			mDelegate = new PhoneDelegate(this);
		}
		
		// The delegate gets the saved state so it can restore its own panes.
		mDelegate.onCreate(savedInstanceState);
		setPaneSizer(new ExamplePaneSizer());
	}
	    

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Starts true, so on a panes tablet a non-home item returns true even when no fragment
		// handled it.
		boolean handled = true;
		// Home goes to the delegate first and falls back to the superclass only if the delegate
		// declines.
		if (item.getItemId() == android.R.id.home) {
			handled = mDelegate.onOptionsItemSelected(item);
			
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		else {
			// On a panes tablet the item goes to the active fragment found by the delegate's tag;
			// that fragment's return value is not used.
			if (Utils.isPanesTablet(this)) {
				String tag = getActiveFragmentTag();
				FragmentManager fm = getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag(tag);
				if (fragment != null && fragment.isAdded()) {
					fragment.onOptionsItemSelected(item);
				}
			}
			else {
				handled = mDelegate.onOptionsItemSelected(item);
				
				if (!handled) {
					handled = super.onOptionsItemSelected(item);
				}
			}
		}
		
		return handled;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {        
	    super.onPostCreate(savedInstanceState);
	   
	    // Runs after super so the delegate sees the activity's post-create state.
	    mDelegate.onPostCreate(savedInstanceState);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDelegate.onConfigurationChanged(newConfig);
    }

	@Override
	public void onBackPressed() {

		// An open menu absorbs the back press; otherwise a TimedFragment on top gets
		// onBackPressed(true) in place of the default back handling.
		if (isMenuOpen()) {
			hideMenu();
		}
		else {
			Fragment top = getActiveFragment();
			if (top instanceof TimedFragment) {
				((TimedFragment) top).onBackPressed(true);
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	private void updateActionBarText() {
		if (Utils.isPanesTablet(this)) {
			Fragment f = getActiveFragment();
			if (f != null && f instanceof TimedFragment) {
				if (((TimedFragment) f).getActionBarTitle() != null) {
					if (actionBar != null && actionBar != null ) {
					}
				}
			}
		}
	}
	
	protected boolean onBackPressedHelper() {
		return mDelegate.onBackPressed();
	}
	
	/**
	 * Deactivates the previous fragment, pushes the new one onto the active local stack, then lets
	 * the delegate show it. A non-null prevFragment must be a TimedFragment, or the cast throws
	 * ClassCastException.
	 */
	public void addFragment(Fragment prevFragment, Fragment newFragment) {
		hideKeyboard();
		// A null prevFragment, as passed by addFirstPanesFragment, skips stopping and
		// deactivating.
		if (newFragment != null && prevFragment != null) {
			((TimedFragment) prevFragment).stopTiming();
			((TimedFragment) prevFragment).deactivate();
		}

		// The new fragment is pushed even when null, so the local stack always grows by one.
		if (primaryNavActive) {
			primaryNav.push(newFragment);
		}
		else {
			secondaryNav.push(newFragment);
		}
		
		mDelegate.addFragment(prevFragment, newFragment);

		actionBar.show();
	}
	
	public void addFragment(Fragment newFragment) {
		// The previous fragment is whatever the delegate reports as active.
		Fragment prevFragment = mDelegate.getActiveFragment();
		addFragment(prevFragment, newFragment);
	}
	
	//for menu fragments
	public void setMenuFragment(Fragment f) {
		mDelegate.setMenuFragment(f);
	}
	
	public void clearFragments() {
		mDelegate.clearFragments();
	}
	
	public void clearFragments(int numFragments) {
		mDelegate.clearFragments(numFragments);
	}
	
	public Fragment getMenuFragment() {
		return mDelegate.getMenuFragment();
	}
	
	public Fragment getMenuFragmentByTag(String tag) {
		return mDelegate.getMenuFragmentByTag(tag);
	}
	
	public Fragment getTopFragment() {
		return mDelegate.getTopFragment();
	}
	
	public boolean isMenuOpen() {
		return mDelegate.isMenuOpen();
	}
	
	public boolean isAtRootMenu() {
		return mDelegate.isAtRootMenu();
	}
	
	public void showMenu() {
		mDelegate.showMenu();
	}
	
	public void hideMenu() {
		mDelegate.hideMenu();
	}
	
	/**
	 * Does nothing while a NotesFragment or SendMessageFragment is shown in the menu.
	 */
	public void openRootMenu() {
		
		Fragment currentMenu = getMenuFragment();
		if (!(currentMenu instanceof NotesFragment)
				&& !(currentMenu instanceof SendMessageFragment)) {

			mDelegate.openRootMenu();
		}
		
	}
	
	public void setPaneSizer(PanesSizer.PaneSizer sizer) {
	}
	
	/**
	 * Pane widths depend only on orientation: half width in landscape, full width in portrait. For
	 * example, 1280x800 gives 640 for any default-type pane and 800x1280 gives 800. A pane whose
	 * type is not default throws IllegalStateException.
	 */
	private class ExamplePaneSizer implements PanesSizer.PaneSizer {
		private static final int UNKNOWN_PANE_TYPE = -1;
		private static final int DEFAULT_PANE_TYPE = 0;
		
		@Override
		public int getWidth(int paneIndex, int paneType, int screenWidth, int screenHeight) {
			int width = 0;
			// A square screen fails this test and is sized as portrait.
			if (screenWidth > screenHeight) {
				// landscape uses 1/2 width
				if (paneType == DEFAULT_PANE_TYPE && paneIndex == 0) {
					// root pane in landscape uses 1/2 width
					width = (int) (screenWidth * 0.5);
				}
				else if (paneType == DEFAULT_PANE_TYPE) {
					width = (int) (screenWidth * 0.5);
				}
				else {
					throw new IllegalStateException("Pane has unknown type");
				}
			}
			else {
				// portrait uses full width 
				if (paneType == DEFAULT_PANE_TYPE && paneIndex == 0) {
					// root pane in portrait uses full width
					width = (int) (screenWidth * 1.0);
				}
				else if (paneType == DEFAULT_PANE_TYPE) {
					width = (int) (screenWidth * 1.0);
				}
				else {
					throw new IllegalStateException("Pane has unknown type");
				}
			}
			return width;
		}

		@Override
		public int getType(Object o) {
			// Only TimedFragment instances get the default type; everything else is -1, which
			// getWidth rejects.
			if (o instanceof TimedFragment) {
				return DEFAULT_PANE_TYPE;
			}
			else {
				return UNKNOWN_PANE_TYPE;
			}
		}

		@Override
		public boolean getFocused(Object o) {
			return false;
		}
	}
	
	/**
	 * Unlike Utils.isPanesTablet, which the rest of this class calls, this static method returns
	 * false for any context.
	 */
	public static boolean isPanesTablet(Context ctx){
	    return false;
	}
	
	public static boolean isMultiPaneAllowed(Context ctx) {
	    return false;
	}
	
	public static boolean isTablet(Context ctx) {
	    // Masks out the screen-size bits of screenLayout; only LARGE or XLARGE counts as a tablet.
	    int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
	    		|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	  }
	
	public void addFirstPanesFragment(Fragment f) {	
		addFragment(null, f);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The check uses the one-shot flag, which onPostResume clears on the next resume.
		if (!disableSplashScreen) {
			FMApplication.activityStopped(this);
		}
		// Runs on every stop while registered; an IllegalArgumentException from GCMRegistrar is
		// swallowed.
		try {
			if (GCMRegistrar.isRegistered(this)) {
				GCMRegistrar.onDestroy(this);
			}
		} catch (IllegalArgumentException e) {/* ignored */}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// quickAccessBar and defaultBar are set together in initActionBar, so a non-null
		// quickAccessBar means defaultBar is set too.
		if (actionBar != null && quickAccessBar != null) {
			quickAccessBar.setDropShadowTarget(defaultBar.getModuleView());
		}
		
		// On a panes tablet both branches request landscape, so the activity is held in landscape
		// whatever its current orientation.
		if (Utils.isPanesTablet(this)) {
		    Configuration config = getResources().getConfiguration();
		    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    } else { 
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    }
		    updateActionBarText();
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Splash handling is skipped for exactly one resume after disableSplashScreen.
		if (!disableSplashScreen) {
			FMApplication.activityResumed(this, true);
			SplashScreenFragment.handleResume(this);
		}
		else {
			disableSplashScreen = false;
		}		
	}

	
	public void disableSplashScreen() {
		// Persists skipSplashScreen in the Prefs file with a synchronous commit, and also sets the
		// in-memory one-shot flag.
		SharedPreferences settings = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		settings.edit().putBoolean("skipSplashScreen", true).commit();
		disableSplashScreen = true;
	}
	
	public void enableSplashScreen() {
		disableSplashScreen = false;
	}
	
	public void popLastFragment() {
		popLastFragment(true);
	}
	
	public void popLastFragment(boolean commitImmediately) {
		hideKeyboard();
		
		// The delegate index is read before the local pop; -1 means the delegate leaves popping to
		// the FragmentManager back stack.
		int index = getCurrentIndex();
		
		// Popping an empty Stack throws EmptyStackException; it is caught so the back-stack pop
		// below still runs.
		try {
			if (primaryNavActive) {
				primaryNav.pop();
			}
			else {
				secondaryNav.pop();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		if (index == -1) {

			FragmentManager fm = getSupportFragmentManager();
			// The entry count before popping decides below whether the activity falls back to
			// super.onBackPressed.
			int initialBackStackSize = fm.getBackStackEntryCount();
			int backStackEntryCount = fm.getBackStackEntryCount();
			// The top entry's name is used as a fragment tag, and that fragment is paused and
			// stopped by hand before it is popped; it must be a TimedFragment or the cast throws.
			if (backStackEntryCount >= 1) {
				BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
				String str = backEntry.getName();
				TimedFragment fragment = (TimedFragment) getSupportFragmentManager().findFragmentByTag(str);
					if (fragment != null && fragment.isAdded()) {
						fragment.onPause();
						fragment.onStop();
					}
			}
			// With commitImmediately true the pop completes now; with false it is only queued, as
			// replaceFragment needs so its add follows the pop.
			if (commitImmediately) {
				fm.popBackStackImmediate();
				fm.executePendingTransactions();
			}
			else {
				fm.popBackStack();
			}
			
			// After an immediate pop, the new top entry's fragment is started and resumed by hand,
			// and a map wrapper is unhidden first.
			if (commitImmediately && fm.getBackStackEntryCount() >= 1){
					BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
					String str = backEntry.getName();
					TimedFragment fragment = (TimedFragment) getSupportFragmentManager().findFragmentByTag(str);
					if (fragment != null && fragment.isAdded()) {
						if(fragment instanceof AcceleratedMapWrapperFragment){
							((AcceleratedMapWrapperFragment)fragment).setHidden(false);
						}
						fragment.onStart();
						fragment.onResume();
					}
				}
			else if (initialBackStackSize > 0){
					ScreenRendererFragment dashboardFragment = (ScreenRendererFragment) getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment_dashboard");
					if (commitImmediately) {
						if (dashboardFragment != null && dashboardFragment.isAdded()) {				
							dashboardFragment.onStart();
							dashboardFragment.onResume();
						}
						else {
							Fragment topFragment = getTopFragment();
							topFragment.onStart();
							topFragment.onResume();
						}
					}
			} else {
				super.onBackPressed();
			}
			
		}
	
		else {
			// The delegate clears its panes from the index it reported.
			clearFragments(index);
		}
	
	}
	
	/**
	 * Pops the entry at index and every entry above it. Example: with five entries, index 2 leaves
	 * entries 0 and 1. An index outside the back stack makes getBackStackEntryAt throw.
	 */
	public void popBackTo(int index) {
		hideKeyboard();
		
		FragmentManager manager = getSupportFragmentManager();
		BackStackEntry initialFragment = manager.getBackStackEntryAt(index); 
		manager.popBackStack(initialFragment.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
	}
	
	/**
	 * doInBackground posts popLastFragment to the main thread before it returns, and the result is
	 * delivered to the main thread after that, so the pop runs before popFragmentComplete.
	 */
	private class PopFragmentSync extends AsyncTask<Void, Void, Void> {
		PopFragmentListener mCallback;
		
		public PopFragmentSync(PopFragmentListener callback) {
			this.mCallback = callback;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			runOnUiThread(new Runnable() {
				public void run() {
					popLastFragment();
				}
			});
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			if (mCallback != null) {
				mCallback.popFragmentComplete();
			}
		}
	}
	
	public void popLastFragmentSync(PopFragmentListener callback) {
		new PopFragmentSync(callback).execute();
	}

	/**
	 * The pop is queued without committing, then the add follows; the local stack keeps its size
	 * because one fragment is popped and one pushed, and currentFragment is stopped and
	 * deactivated as the previous fragment.
	 */
	public void replaceFragment(Fragment currentFragment, Fragment newFragment) {
		popLastFragment(false);
		addFragment(currentFragment, newFragment);
	}
	
	/**
	 * Runs 10 ms later on a Handler bound to the calling thread's looper. With no focused view
	 * getCurrentFocus returns null and the exception is swallowed; the soft input mode is still
	 * set to always hidden.
	 */
	public void hideKeyboard() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				catch (Exception ex) {
					// don't die if it doesn't work
				}
				try {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				catch (Exception ex) {
					// don't die if it doesn't work
					ex.printStackTrace();
				}
			}
		}, 10);
	}
	
	public Fragment getFragmentByTag(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		return fragment;
	}
	
	public Fragment getActiveFragment() {
		return mDelegate.getActiveFragment();
	}
	
	public String getActiveFragmentTag() {
		return mDelegate.getActiveFragmentTag();
	}
	
	public int getCurrentIndex() {
		return mDelegate.getCurrentIndex();
	}
	
	/**
	 * Only the tablet delegate has panes; the phone delegate always reports 0.
	 */
	public int getNumPanes() {
		if (mDelegate instanceof TabletDelegate) {
			return ((TabletDelegate)mDelegate).getNumPanes();
		}
		else {
			return 0;
		}
	}
	
	public List<Fragment> getVisibleFragments() {
		return mDelegate.getVisibleFragments();
	}
	
	/**
	 * Returns the first visible fragment not equal to the active one, or null when the list is
	 * empty or holds only the active fragment.
	 */
	public Fragment getLeftFragment() {
		List<Fragment> fragments = mDelegate.getVisibleFragments();
		Fragment activeFragment = getActiveFragment();
		for (Fragment f : fragments) {
			if (!f.equals(activeFragment)) {
				return f;
			}
		}
		
		return null;
	}

	/**
	 * Passes the item to the FriendsListFragment found by tag, returning false when it is absent
	 * or not added.
	 */
	public boolean onFriendsListActionBarItemPressed(MenuItem item) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag("FriendsListFragment");
		if(frag != null && frag.isAdded()){
		return frag.onOptionsItemSelected(item);
		} else {
			return false;
		}
	}

	public void onUpdateFriendsListRequested() {
		FragmentManager fm = getSupportFragmentManager();
		FriendsListFragment frag = (FriendsListFragment)fm.findFragmentByTag("FriendsListFragment");
		if(frag != null && frag.isAdded()){
			frag.updateFriends();
		} 
	}
	
	/**
	 * On the UI thread: with an empty registration id it registers; otherwise it stores the id in
	 * the GCM prefs under "id" only when it differs from the stored value. Any exception is
	 * printed and swallowed.
	 */
	public void registerForGCM(){
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					GCMRegistrar.checkDevice(PanesActivity.this);
					GCMRegistrar.checkManifest(PanesActivity.this);
					final String regId = GCMRegistrar.getRegistrationId(PanesActivity.this);
					if (regId.equals("")) {
						// Not registered yet, register with GCM.
						GCMRegistrar.register(PanesActivity.this, "YOUR_GCM_SENDER_ID");
					} else {
						// Already registered, store the id if it changed.
						SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(PanesActivity.this, "GCM", Context.MODE_PRIVATE);
						if (!regId.equals(gcmPrefs.getString("id", ""))) {
							SharedPreferences.Editor edit = gcmPrefs.edit();
							edit.putString("id", regId);
							edit.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public boolean isPrimaryNavStackActive() {
		return this.primaryNavActive;
	}
	
	public void openInMenu(Fragment fragment) {
		if (!mDelegate.isMenuOpen()) {
			mDelegate.showMenu();
		}
		mDelegate.openInMenu(fragment);
	}
	
	public void menuBack() {
		mDelegate.menuBack();
	}
	
	public void close() {
		mDelegate.hideMenu();
	}

	/**
	 * Drops the primary stack's entries from the back stack. Example: five entries with primaryNav
	 * of size 3 gives index 2, so entries 2 to 4 are popped and two remain; an index of 0 or below
	 * pops nothing.
	 */
	public void setSecondaryNavStackActive() {
		if (isPrimaryNavStackActive()) {
			primaryNavActive = false;
			FragmentManager manager = getSupportFragmentManager();
			int previousNavIndex = manager.getBackStackEntryCount() - primaryNav.size();
			if (previousNavIndex > 0) {
				popBackTo(previousNavIndex);
			}
			
			// Forces the pop to finish before the stack is cleared and the bars are rethemed.
			manager.executePendingTransactions();
			
			primaryNav.clear();
			initActionBar();
		}
	}
	
	/**
	 * Same steps as setSecondaryNavStackActive, with the two stacks swapped.
	 */
	public void setPrimaryNavStackActive() {
		if (!isPrimaryNavStackActive()) {
			primaryNavActive = true;
			FragmentManager manager = getSupportFragmentManager();
			int previousNavIndex = manager.getBackStackEntryCount() - secondaryNav.size();
			if (previousNavIndex > 0) {
				popBackTo(previousNavIndex);
			}
			manager.executePendingTransactions();
			
			secondaryNav.clear();
			initActionBar();
		}
	}
	
	/**
	 * One fragment counts as the root; on a panes tablet two do as well.
	 */
	public boolean isSecondaryStackRoot() {
		return secondaryNav.size() == 1 || (Utils.isPanesTablet(this) && secondaryNav.size() == 2);
	}
	
	public boolean isPrimaryStackRoot() {
		return primaryNav.size() == 1 || (Utils.isPanesTablet(this) && primaryNav.size() == 2);
	}
	
	/**
	 * Resets the stack so it holds only f, which also becomes the primary root.
	 */
	public void addPrimaryNavRoot(Fragment f) {
		primaryNav.clear();
		primaryNav.push(f);
		primaryNavRoot = f;
	}

	public void addSecondaryNavRoot(Fragment f) {		
		secondaryNav.clear();
		secondaryNav.push(f);
		secondaryNavRoot = f;
	}
	
	/**
	 * peek on an empty stack throws EmptyStackException; it is reported to Rollbar and the
	 * delegate's active fragment is returned.
	 */
	public Fragment getActiveNavTopFragment() {
		Fragment fragment = null;
		try {
			if (primaryNavActive) {
				fragment = primaryNav.peek();
			}
			else {
				fragment = secondaryNav.peek();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
			
			// Fall back to the active fragment
			fragment = getActiveFragment();
		}
		return fragment;
	}
	
	public void popToNavRoot() {
		int navStackSize;
		if (primaryNavActive) {
			// Size minus one is the number of entries above the root; an empty stack gives -1.
			navStackSize = primaryNav.size() - 1;
			primaryNav.clear();
		}
		else {
			navStackSize = secondaryNav.size() - 1;
			secondaryNav.clear();
		}
		
		FragmentManager manager = getSupportFragmentManager();
		
		// Example: six back-stack entries and primaryNav of size 4 give navStackSize 3 and index
		// 3, so entries 3 to 5 are popped and three remain.
		int previousNavIndex = manager.getBackStackEntryCount() - navStackSize;
		
		// On tablets always keep the first back stack entry
		if (Utils.isPanesTablet(this) && previousNavIndex <= 0) {
			previousNavIndex = 1;
		}

		// An index equal to the entry count, or beyond it as with an empty local stack, pops
		// nothing.
		if (previousNavIndex >= 0 && previousNavIndex < manager.getBackStackEntryCount()) {
			BackStackEntry initialFragment = manager.getBackStackEntryAt(previousNavIndex);
			
			manager.popBackStack(initialFragment.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			manager.executePendingTransactions();
		}
		
		// The local stack is rebuilt with whatever fragment the delegate now reports as active, so
		// it becomes the new root.
		if (primaryNavActive) {
			addPrimaryNavRoot(getActiveFragment());
		}
		else {
			addSecondaryNavRoot(getActiveFragment());
		}
	}
	
}
