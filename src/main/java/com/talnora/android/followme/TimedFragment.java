/*
 * Base fragment for screens hosted in a panes activity with a flexible action bar. It binds to the
 * primary or secondary action bar, depending on its pane and whether the panes tablet layout is
 * active. It attaches its menu item views when resumed or shown, and removes them when paused or
 * hidden. It also times a named action between start and pause. Lifecycle order matters: onAttach
 * stores the activity, the four-argument onCreateView stores parentView, and onActivityCreated and
 * onResume resolve the bar modules; later helpers dereference these without checks.
 * Text-to-speech, the image options and the surface view list are static, so every instance shares
 * them.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the action bar listener so the bar can call onActionBarAttach and onActionBarDetach
 * when this fragment gains or loses it.
 */
public class TimedFragment extends Fragment implements FlexibleActionBar.Listener {
	
	/**
	 * Action bar item keys; the underscore-suffixed forms are distinct keys from their plain
	 * counterparts.
	 */
	public static final String AB_ACTIONS = "Actions";
	public static final String AB_CLOSE = "Close";
	public static final String AB_SAVE = "Save";
	public static final String AB_FAVORITE = "Favorite";
	public static final String AB_FAVORITE_LV = "Favorite_";
	public static final String AB_MESSAGE = "Message";
	public static final String AB_FILTER = "Filter";
	public static final String AB_SEARCH = "Search";
	public static final String AB_DASH_SEARCH = "Search_";
	public static final String AB_DASH_SETTINGS = "Settings_";
	public static final String AB_TWEET = "Tweet";
	public static final String AB_VISITED = "Visited";
	public static final String AB_TIPSHEET = "Tip Sheet";
	public static final String AB_SYNC = "Sync";
	public static final String AB_DASH_SYNC = "Sync_";
	public static final String AB_SEND = "Send";
	public static final String AB_ADD = "Add";
	public static final String AB_SETTINGS = "Settings";
	
	/**
	 * isActiveFragment() calls equals on this tag, so it must be non-null before that runs.
	 */
	public String fragmentTag;
	protected HelpManager helpManager;
	
	/**
	 * Built lazily on the first onActionBarAttach; setting it to null makes the next attach
	 * repopulate it from populateActionBarMenuItems.
	 */
	protected List<View> actionbarMenuItems;
	
	/**
	 * Set by casting in onAttach, so the host must be a FlexibleActionBarActivity; the pane
	 * helpers further cast it to PanesActivity.
	 */
	protected FlexibleActionBarActivity activity;
    private ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;
	
	protected DefaultModule defaultBar;
	protected QuickAccessModule quickAccessBar;
	protected FlexibleActionBar actionBar;
	/**
	 * Remembered so onResume can reapply show or hide after the bar was used by another fragment.
	 */
	protected boolean actionBarVisibile = true;
	protected boolean quickAccessBarVisible = true;

	// surface views of started fragments; only the last one in the list is kept visible
	protected static List<SurfaceView> surfaceViews = Collections.synchronizedList(new ArrayList<SurfaceView>());
	/**
	 * Set by a subclass that owns a surface; onStart adds it to the shared list and onStop removes
	 * it.
	 */
	protected SurfaceView surfaceView = null;
	
	protected boolean useActionBar = true;
	protected boolean inSidebar = false;
	protected boolean enableBackButton = true;
	public boolean leftPaneFragment = true;
	protected boolean customBackgroundApplied;
	protected boolean useCustomBackground = true;
	 
	private String timedAction;
	private String timedId;
	private String timedSubId;
	private String secondaryId;
	/**
	 * Guards startTiming and stopTiming so repeated lifecycle calls record one start and one stop
	 * per cycle.
	 */
	private boolean isTiming = false;
	protected ProgressDialog progressDialog;
	/**
	 * Static and replaced on every onAttach, so speakText always uses the instance made by the
	 * most recently attached fragment.
	 */
	private static FMTextToSpeech textToSpeech;
	private boolean menuItems = true;
	/**
	 * Selects attachLast/detachLast instead of attach/detach on the bar; onActivityCreated forces
	 * it to true.
	 */
	private boolean onlyActiveMenu = false;
	
	protected DefaultModule mainDefaultBar;
	/**
	 * On a panes tablet a right-pane fragment drives the back icon on this main bar instead of its
	 * own secondary bar.
	 */
	protected FlexibleActionBar mainActionBar;
	protected static Drawable background;
	protected static String backgroundPath;
	boolean backButtonOverride = false;
    private static DisplayImageOptions options;
    
    private boolean initializationComplete = false;
	/**
	 * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; it is applied once, in
	 * onActivityCreated.
	 */
	private int screenOrientation = -1;
	/**
	 * Cached so the title can be pushed again on resume and on each action bar attach.
	 */
	private String actionBarTitle;
	protected View parentView;

	
	
	/**
	 * A fragment that is not in the left pane, running on a panes tablet, takes the secondary bar;
	 * every other case takes the main bar.
	 */
	public void onAttach (Activity act) {
        super.onAttach(act);
        
        this.activity = (FlexibleActionBarActivity) act;
        this.actionBar = !leftPaneFragment && Utils.isPanesTablet(activity) ? activity.getFlexibleActionBarSecondary() : activity.getFlexibleActionBar();
        
        textToSpeech = new FMTextToSpeech(activity);
	}
	
	/**
	 * True when this fragment opts out of the action bar or sits in the sidebar; toggleBackButton
	 * skips such fragments.
	 */
	public boolean inMenuPane() {
		return !useActionBar || inSidebar;
	}
	
	Drawable listPopoutMenuIcon;
	/**
	 * Requires parentView from the four-argument onCreateView, since it is painted white here. It
	 * also applies any requested orientation and resolves the Default module.
	 */
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateScreenOrientation();
		setUseActiveFragmentMenuOnly(true);
		parentView.setBackgroundColor(Color.WHITE);
        actionBar = !leftPaneFragment && Utils.isPanesTablet(activity) ? activity.getFlexibleActionBarSecondary() : activity.getFlexibleActionBar();
        if(actionBar != null){
        	defaultBar = (DefaultModule) actionBar.getModule("Default");
        	// The quick access bar is enabled unless the "quickBarEnabled" feature is switched
        	// off; the default is true.
        	quickAccessBarVisible = SyncEngine.isFeatureEnabled(activity, "quickBarEnabled", true);
        	if(!leftPaneFragment) {
        		quickAccessBar = (QuickAccessModule) actionBar.getModule("QuickAccess");
        		if(quickAccessBar != null) {
        			// Only right-pane fragments register with the quick access bar here; onResume
        			// picks the module up for the rest.
        			quickAccessBar.setActiveFragment(this);
        		}
        	}
        }
        if(!leftPaneFragment && Utils.isPanesTablet(activity)) {
        	mainActionBar = activity.getFlexibleActionBar();
        	if(mainActionBar != null) mainDefaultBar = (DefaultModule) mainActionBar.getModule("Default");
        }
        listPopoutMenuIcon = activity.getResources().getDrawable(R.drawable.android_menu_icon_white_square);
    }
	
	/**
	 * Skipped for the message center; the flag stores the util's result, so once it reports
	 * success later calls do nothing.
	 */
	protected void setupBackgroundWebView() {
		if(!(this instanceof MessageCenterFragment) && !customBackgroundApplied){
			customBackgroundApplied = Utils.applyBackgroundWebView(activity, parentView);
		}
	}
	
	protected boolean isCustomBackgroundEnabled() {
		return useCustomBackground;
	}
	
	/**
	 * Besides clearing the flag, hides a web background that was already applied; onResume will
	 * then paint the view white.
	 */
	protected void disableCustomBackground() {
		useCustomBackground = false;
		if(customBackgroundApplied) {
			WebView frameWebView = (WebView) parentView.findViewById(R.id.webBackground);
			if(frameWebView != null) {
				frameWebView.setVisibility(View.GONE);
			}
		}
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(activity instanceof ScreenRendererFragment.RefreshDashboardListener) {
			refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener) activity;
			helpManager = HelpManager.getInstance(activity);
		}else if(activity instanceof ShellFragmentActivity){
			helpManager = HelpManager.getInstance(activity);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases the background web view's resources when the fragment is destroyed.
		WebView frameWebView = (WebView) parentView.findViewById(R.id.webBackground);
		if(frameWebView != null) frameWebView.destroy();
	}
	
	/**
	 * The dialog is dismissed on the UI thread. The reference is copied first because the field is
	 * cleared before the runnable runs, and a dismiss on a detached window is caught.
	 */
	protected void dismissProgressDialog() {
		try{
			if(progressDialog != null && progressDialog.isShowing()) {
				// keep the dialog for the runnable, the field is cleared right away
				final ProgressDialog dialog = progressDialog;
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
				progressDialog = null;
			}
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is created inside a UI-thread runnable, so the field is only set after that
	 * runnable runs. A loading dialog left by the full-screen ad fragment is reused instead of
	 * creating a new one.
	 */
	protected void showProgressDialog() {
		if(progressDialog == null){
			try {
				if(progressDialog == null){
					activity.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							if(FullScreenAdViewFragment.loadingDialog != null) {
								progressDialog = FullScreenAdViewFragment.loadingDialog;
							}else {
								progressDialog = ProgressDialog.show(activity,
										SyncEngine.localizeString(activity, "Loading..."), null,
										true);
							}
							progressDialog.setCancelable(true);
						}
					});
				}
			}catch(WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts timing at once, so set the id and sub-id first. For example, setTimedId("42") then
	 * setTimedAction("view") records timeAction(activity, "view", "42", null).
	 */
	protected void setTimedAction(String type) {
		this.timedAction = type;
		startTiming();
	}
	
	protected void setTimedId(String id) {
		this.timedId = id;
	}
	
	protected String getTimedAction() {
		return timedAction;
	}
	
	protected void setSecondaryId(String typeId) {
		secondaryId = typeId;
	}
	
	/**
	 * Falls back to the timed id when no secondary id was set.
	 */
	public String getSecondaryId() {
		return secondaryId != null ? secondaryId : timedId;
	}
	
	/**
	 * Attach is skipped for sidebar fragments, for fragments without the action bar, and while no
	 * bar is resolved.
	 */
	protected void attachActionBar() {
		if(useActionBar && !inSidebar && actionBar != null && useActionBar){
			if(!useActiveFragmentMenuOnly()) actionBar.attach(this);
			else actionBar.attachLast(this);
		}
	}
	
	/**
	 * Blanks the title on the UI thread before detaching, so a fragment that does not set one does
	 * not show the previous title.
	 */
	protected void detachActionBar() {
		if(useActionBar && !inSidebar) {
			if(actionBar != null && defaultBar != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						defaultBar.setTitle("");
					}
				});
			}
			if(actionBar != null && useActionBar) {
				if(!useActiveFragmentMenuOnly()) actionBar.detach(this);
				else actionBar.detachLast(this);
			}
		}
	}
	
	public void deactivate() {
	}
	
	/**
	 * Showing or hiding a fragment gives or takes the action bar, the same as resume and pause do.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden) {
			detachActionBar();
		}else {
			attachActionBar();
		}
	}
	
	@Override
	public void onStart() {
		startTiming();
		super.onStart();
		if(surfaceViews.size() > 0) {
	    	SurfaceView latestSurfaceView = surfaceViews.get(surfaceViews.size()-1); 
	    	latestSurfaceView.setZOrderOnTop(false);
	    	if(surfaceView == null) {
	    		latestSurfaceView.setVisibility(View.VISIBLE);
	    	}
		}
    	if(surfaceView != null) {
    		// hide the most recent surfaceView before showing this one
    		if(surfaceViews.size() > 0) {
	    		SurfaceView latestSurfaceView = surfaceViews.get(surfaceViews.size()-1);  // will be last item in list
	    		if(latestSurfaceView != surfaceView) latestSurfaceView.setVisibility(View.GONE);
    		}
    		if(!surfaceViews.contains(surfaceView)) surfaceViews.add(surfaceView);
    		surfaceView.setZOrderOnTop(true);
    		surfaceView.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Recorded in UserDatabase when an abbreviation is configured, and in ShellStats otherwise.
	 */
	protected void startTiming(){
		if(timedAction != null && !isTiming){
			if(SyncEngine.abbreviation(activity) != null)
				UserDatabase.timeAction(activity, timedAction, timedId, timedSubId);
			else 
				ShellStats.timeAction(activity, timedAction, timedId, timedSubId);
			isTiming = true;
		}
	}
	
	/**
	 * Uses UserDatabase when an abbreviation exists or the host is a ScreenRendererActivity, and
	 * ShellStats otherwise.
	 */
	public void stopTiming(){
		if(timedAction != null && isTiming){
			if((SyncEngine.abbreviation(activity) != null || activity instanceof ScreenRendererActivity))
				UserDatabase.stopTimingAction(activity, timedAction, timedId, timedSubId);
			else ShellStats.stopTimingAction(activity, timedAction, timedId, timedSubId);
			isTiming = false;
		}
	}
	
	@Override
	public void onPause() {
		stopTiming();
		detachActionBar();
		super.onPause();
	}
	
	/**
	 * Checks whether the activity uses the tablet panes layout; false if the check fails.
	 */
	protected boolean isPanesTablet() {
		boolean panesTablet = false;
		try {
			panesTablet = Utils.isPanesTablet(activity);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return panesTablet;
	}
	
	/**
	 * Re-resolves the bar and its modules on every resume and reapplies the quick bar state,
	 * title, visibility and attachment. The home button is shown only when the quick access bar is
	 * disabled.
	 */
	public void onResume() {
        super.onResume();
        actionBar = !leftPaneFragment && Utils.isPanesTablet(activity) ? activity.getFlexibleActionBarSecondary() : activity.getFlexibleActionBar();
        if(actionBar != null){
        	defaultBar = (DefaultModule) actionBar.getModule("Default");
        	if(quickAccessBar == null && actionBar.getModule("QuickAccess") != null) {
        		quickAccessBar = (QuickAccessModule) actionBar.getModule("QuickAccess");
        	}
        	if(quickAccessBar != null) {
				quickAccessBar.setEnabled(quickAccessBarVisible);
				quickAccessBar.setActiveFragment(this);
        	}
        	if(defaultBar != null){
        		defaultBar.showHomeButton(!quickAccessBarVisible);
        	}
        	if(actionBarTitle != null) defaultBar.setTitle(actionBarTitle);
        	if(actionBarVisibile) {
        		actionBar.show();
        	}else {
        		actionBar.hide();
        	}
        	attachActionBar();
        	if (actionBar.getActionBarContainer() != null) {
        		actionBar.invalidate();
        	}
        }
        // Attaches again after the block; with no bar resolved, attachActionBar returns without
        // effect.
        attachActionBar();
        if(useCustomBackground) {
        	setupBackgroundWebView();
        }else {
        	parentView.setBackgroundColor(Color.WHITE);
        }

	}
	
	/**
	 * The default back action pops the top fragment whether or not the hardware button was used.
	 */
	public void onBackPressed(boolean hardwareBtn) {
		popLastFragment();
	}

	/**
	 * Not the framework override, because of the extra layout id; subclasses call it so parentView
	 * is set and the instance is retained across configuration changes.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resource) {
        setRetainInstance(true);
        parentView = inflater.inflate(resource, container, false);
        return parentView;
    }
	
	public String getActionBarTitle(){
		return actionBarTitle;
	}
	
	/**
	 * Posts to the UI thread because callers may be on background threads; nothing is done until a
	 * title was cached.
	 */
	public void updateText() {
		if(actionBar != null && actionBarTitle != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}
	
	/**
	 * The title is stored only when the bar and its Default module exist; otherwise the name is
	 * dropped and will not reappear on resume.
	 */
	public void setActionBarTitle(String name) {
		if(actionBar != null && name != null && defaultBar != null) {
			actionBarTitle = name;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}
	
	public void updateActionBarTitle(){
		if(actionBar != null && actionBarTitle != null){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}
	
	/**
	 * Unlike the title, the subtitle is not cached, so it is not restored on resume.
	 */
	public void setActionBarSubtitle(final String text){
		if(actionBar != null && text != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					defaultBar.setSubtitle(text);
				}
			});
		}
	}
	
	/**
	 * Silently does nothing until some fragment has been attached and created the shared engine.
	 */
	static protected void speakText(String text) {

            if(textToSpeech != null) {
                textToSpeech.speakText(text);
            }
    }
	
	protected void setTimedSubId(String id) {
		timedSubId = id;
	}
	
	/**
	 * Stops speech, then removes this surface and reveals the one below it. From [A, B, C],
	 * stopping C leaves [A, B] with B visible.
	 */
	public void onStop() {
		super.onStop();
		
		if(textToSpeech != null) textToSpeech.stop();
		
		if(surfaceView != null) {
			surfaceView.setZOrderOnTop(false);
			// take it out of list
			surfaceViews.remove(surfaceView);
			// then make the last item in list visible
			if(surfaceViews.size() > 0) {
				SurfaceView latestSurfaceView = surfaceViews.get(surfaceViews.size()-1);  // will be last item in list
				latestSurfaceView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Posted to the UI thread, unlike the synchronous variants below, which run on the calling
	 * thread.
	 */
	protected void popLastFragment() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((PanesActivity) activity).popLastFragment();
			}
		});
	}
	
	protected void popLastFragmentSync(PanesActivity.PopFragmentListener popListener) {
		((PanesActivity) activity).popLastFragmentSync(popListener);
	}
	
	protected void popBackTo(int index) {
		((PanesActivity) activity).popBackTo(index);
	}
	
	protected void hideKeyboard() {
		((PanesActivity)activity).hideKeyboard();
	}
	
	/**
	 * Focus is requested first because the input method shows the keyboard for the focused view.
	 */
	protected void showKeyboard(EditText text) {
		text.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Hook for subclasses; the base adds nothing.
	 */
	public void addMenuItems(Menu menu) {
		
	}
	
	public void setHasMenuItems(boolean hasItems) {
		menuItems = hasItems;
	}
	
	public boolean hasMenuItems() {
		return menuItems;
	}
	
	public void setUseActiveFragmentMenuOnly(boolean value) {
		onlyActiveMenu = value;
	}
	
	public boolean useActiveFragmentMenuOnly() {
		return onlyActiveMenu;
	}
	
	/**
	 * Hook where subclasses add their bar item views; it is called once per list, lazily on attach
	 * or again from updateActionBarMenu.
	 */
	protected void populateActionBarMenuItems(List<View> viewList) {

	}
	
	/**
	 * An open overflow popup is dismissed because its anchor geometry no longer holds after
	 * rotation.
	 */
	public void onConfigurationChanged (Configuration config) {
		super.onConfigurationChanged(config);
		if(listPopupWindow != null && listPopupWindow.isShowing()) listPopupWindow.dismiss();
	}
	
	/**
	 * When set, these views are put back into the Default module on detach.
	 */
	List<View> originalMenuItems;
	
	/**
	 * The list is populated only once. Existing views are cleared, except for the message center,
	 * so the previous fragment's items do not remain; then the back icon, items and title are
	 * applied.
	 */
	public void onActionBarAttach() {
		if(actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}
		if(defaultBar != null) {
			
			if(!(this instanceof MessageCenterFragment)) {
				defaultBar.removeAllViews();
			}
			
			toggleBackButton(); 
			setMenuItems();
			updateText();
		}
	}
	
	public void onActionBarDetach() {
		if(defaultBar != null) {
			removeMenuItems();
			if(originalMenuItems != null) {
				defaultBar.addViews(originalMenuItems);
			}
		}
	}
	
	/**
	 * The old views must be removed before the list is replaced, or they would stay in the bar
	 * with no reference left to remove them.
	 */
	public void updateActionBarMenu() {                                                                                                                                                       
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	/**
	 * completely rebuilds all action bar menu items (using new listeners, views, etc.)
	 */
	protected void rebuildActionBarMenuItems() {
		actionBar.detachAll();
        actionbarMenuItems = null;
        actionBar.reattachAll();
	}

    /**
     * Hook: return false to stop the back icon from calling onBackPressed.
     */
    protected boolean shouldContinueBack() {
        return true;
    }

    /**
     * Configures the icon on the bar that owns navigation. On a panes tablet a right-pane fragment
     * disables its own secondary icon and drives the main bar. The dashboard icon toggles the side
     * menu; elsewhere it goes to the dashboard when visible as home, or goes back.
     */
    protected void toggleBackButton() {
		if(isAdded() && !(this instanceof MessageCenterFragment) && !inMenuPane()) {
			boolean isDashboard = isDashboardFragment();
			DefaultModule menuBar = !leftPaneFragment && Utils.isPanesTablet(activity) ? mainDefaultBar : defaultBar;
			if(menuBar != null) {
				if(defaultBar != null) {
					if(!leftPaneFragment && Utils.isPanesTablet(activity)) {
						defaultBar.setIconEnabled(false);
					}
				}
				menuBar.setIconEnabled(enableBackButton);
				// Only the active dashboard shows the message center icon; every other case
				// restores the default icon.
				if(isDashboard && isActiveFragment()) {
					((ScreenRendererFragment)this).updateMessageCenterIcon();
				}else {
					menuBar.resetIcon();
				}
				// When a subclass sets the override, its own icon action is kept.
				if(!backButtonOverride) {
					if(isDashboard) {
						menuBar.setIconAction(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PanesActivity panesActivity = (PanesActivity) activity;
								if(panesActivity.isMenuOpen()) {
									panesActivity.hideMenu();
								}else {
									panesActivity.showMenu();
								}
							}
						});
					}else {
						final DefaultModule module = menuBar;
						menuBar.setIconAction(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(module.isIconVisible() && module.isHomeButtonEnabled()) {
									PanesURILauncher.launchDashboard(activity, TimedFragment.this);
								}else {
                                    if(shouldContinueBack()) {
                                        onBackPressed(false);
                                    }
								}
							}
						});
					}
				}
				// At the root of the active navigation stack (for the primary stack, only for
				// non-dashboard fragments), the icon is disabled and given an empty action, since
				// there is nothing to go back to.
				if(((!isDashboardFragment() && ((PanesActivity) activity).isPrimaryNavStackActive() && ((PanesActivity) activity).isPrimaryStackRoot()) ||
					(!((PanesActivity) activity).isPrimaryNavStackActive() && ((PanesActivity) activity).isSecondaryStackRoot()))) {
					menuBar.setIconEnabled(false);
					menuBar.setIconAction(new View.OnClickListener() {
						@Override
						public void onClick(View v) { }
					});
				}
			}
		}
	}
	
	/**
	 * Both helpers do nothing on a null or empty list; a non-empty one needs defaultBar resolved.
	 */
	protected void setMenuItems() {
		if(actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.addViews(actionbarMenuItems);
		}
	}
	
	protected void removeMenuItems() {
		if(actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.removeViews(actionbarMenuItems);
		}
	}
	
	public void clearMenuItems() {
		actionbarMenuItems = null;
	}
	
	protected boolean isInitializationComplete(){
		return initializationComplete;
	}

	protected void initializationComplete() {
		initializationComplete = true;
	}
	
	protected void resetInitialization() {
		initializationComplete = false;
	}

	/**
	 * Searches only this fragment's inflated layout, not the whole activity.
	 */
	protected View findViewById(int id) {
		return parentView.findViewById(id);
	}
	
	protected Drawable getActionBarDrawable(int drawable) {
		return Utils.getActionBarDrawable(activity, drawable);
	}
	
	/**
	 * The splash screen is disabled before leaving so it is not shown again on return.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		disableSplashScreen();
		activity.startActivityForResult(intent, requestCode);
	}
	
	protected int getCurrentIndex() {
		return ((PanesActivity) activity).getCurrentIndex();
	}
	
	protected int getNumPanes() {
		return ((PanesActivity) activity).getNumPanes();
	}
	
	/**
	 * Calls equals on instanceName, so it must not be null; a null active tag gives false.
	 */
	public boolean isActiveFragment(String instanceName) {
		String activeFragmentTag = ((PanesActivity) activity).getActiveFragmentTag();
		return instanceName.equals(activeFragmentTag);
	}
	
	/**
	 * The placeholder fragment counts as active for every fragment.
	 */
	public boolean isActiveFragment() {
		return fragmentTag.equals(getActiveFragmentTag()) || "PlaceHolderFragment".equals(getActiveFragmentTag());
	}
	
	public String getActiveFragmentTag() {
		return ((PanesActivity) activity).getActiveFragmentTag();
	}
	
	/**
	 * Clears the support Fragment's private child fragment manager field through reflection. A
	 * missing field or refused access is rethrown unchecked, so each detach would then throw.
	 */
	public void onDetach() {
		super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");   
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Does nothing unless the host is a FragmentLauncher; it is then cast to PanesActivity, so it
	 * must be both.
	 */
	protected void addFragment(Fragment returnFragment, Fragment fragment) {
		if(activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(returnFragment, fragment);
		}
	}
	
	protected void addFragment(Fragment fragment) {
		addFragment(this, fragment);
	}
	
	protected void openInMenu(Activity activity, Fragment fragment) {
		if(activity != null && activity instanceof FragmentLauncher) {
			PanesURILauncher.openInMenu(activity, fragment);
		}
	}

	/**
	 * A screen renderer with no screen name counts as the dashboard, the same as one named
	 * "dashboard".
	 */
	private boolean isDashboardFragment() {
		if(this instanceof ScreenRendererFragment) {
			String screen = ((ScreenRendererFragment) this).getScreenName();
			if(screen == null || screen.equals("dashboard")) {
				return true;
			}
		}
		return false;
	}

    @SuppressLint("NewApi")
	protected ImageView getBaseOverflowMenu(ImageView overflowMenuIcon, String[] objects, final AdapterView.OnItemClickListener onItemClickListener) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24, 24);
		overflowMenuIcon.setLayoutParams(lp);
		listPopupWindow = new ListPopupWindow( activity);
		listPopupWindow.setAdapter(new OverflowAdapter(activity, R.layout.popout_menu_row, objects, this));
		overflowMenuIcon.setTag("Overflow");
		overflowMenuIcon.setImageDrawable(listPopoutMenuIcon);
		listPopupWindow.setAnchorView(overflowMenuIcon);
		int width = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
		listPopupWindow.setWidth(width);
		listPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		listPopupWindow.setModal(true);
		listPopupWindow.setVerticalOffset(20);

		overflowMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listPopupWindow.show();
			}
		});
		final ListPopupWindow copy = listPopupWindow;
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				copy.dismiss();
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		});
		return overflowMenuIcon;
	}

    /**
     * Built lazily and shared by all fragments until createDisplayImageOptions replaces it.
     */
    public static DisplayImageOptions getDisplayImageOptions() {
        if(options == null) {
            createDisplayImageOptions();
        }
        return options;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must first run on a thread that
     * has one. Images are cached on disk, not in memory, and decoded as RGB_565.
     */
    public static void createDisplayImageOptions() {
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisc(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler()).build();
    }

    /**
     * Overflow rows with an optional check image; for the exhibitors list, rows 0, 1 and 2 reflect
     * the favorites, visited and unvisited filters.
     */
    public static class OverflowAdapter extends ArrayAdapter<String> {
		private Context ctx;
		private int resource;
		private String[] objects;
		private TimedFragment fragment;
		public OverflowAdapter(Context context, int resource, String[] objects, TimedFragment fragment) {
			super(context, resource, objects);
			this.ctx = context;
			this.resource = resource;
			this.objects = objects;
			this.fragment = fragment;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			View row = convertView;
			// Recycled rows reuse the holder in their tag, so visibility is reset on every bind,
			// not only when a row is inflated.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = (RelativeLayout) inflater.inflate(resource, parent, false);
				holder = new ListViewHolder();
				
				holder.listTitle = (TextView) row.findViewById(R.id.tvTitle);
				holder.listImage = (ImageView) row.findViewById(R.id.checkbox);
				row.setTag(holder);
			} else {
				holder = (ListViewHolder) row.getTag();
			}
			String extra = objects[position];
			holder.listTitle.setText(extra);
			if(fragment != null && fragment instanceof ExhibitorsListFragment) {
				// Position 1, for example, shows the check only while filterVisited is true; rows
				// beyond 2 never show it.
				switch(position) {
				case 0:
					if(((ExhibitorsListFragment)fragment).filterFavorites) {
						holder.listImage.setVisibility(View.VISIBLE);
					}else {
						holder.listImage.setVisibility(View.INVISIBLE);
					}
					break;
				case 1:
					if(((ExhibitorsListFragment)fragment).filterVisited) {
						holder.listImage.setVisibility(View.VISIBLE);
					}else {
						holder.listImage.setVisibility(View.INVISIBLE);
					}
					break;
				case 2:
					if(((ExhibitorsListFragment)fragment).filterUnvisited) {
						holder.listImage.setVisibility(View.VISIBLE);
					}else {
						holder.listImage.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					holder.listImage.setVisibility(View.INVISIBLE);
					break;
				}
			}else {
				holder.listImage.setVisibility(View.INVISIBLE);
			}
			return row;
		}
	}

	/**
	 * A sidebar fragment reports the activity's active fragment instead of itself.
	 */
	protected Fragment getCurrentFragment() {
		return inSidebar ? ((PanesActivity) activity).getActiveFragment() : (Fragment) this;
	}

	protected void disableSplashScreen() {
		((PanesActivity) activity).disableSplashScreen();
	}
	public void startActivity(Intent intent) {
		disableSplashScreen();
		activity.startActivity(intent);
	}

	protected ListPopupWindow listPopupWindow;
	/**
	 * The flag persists, so onResume hides the bar again when the fragment returns.
	 */
	protected void hideActionBar() {
		actionBarVisibile = false;
		if(actionBar != null) actionBar.hide();
	}
	
	/**
	 * The flag is reapplied on resume; it also decides there whether the Default module shows the
	 * home button.
	 */
	protected void hideQuickAccessBar() {
		quickAccessBarVisible = false;
		if(quickAccessBar != null) quickAccessBar.setEnabled(false);
	}
	
	protected void showQuickAccessBar() {
		quickAccessBarVisible = true;
		if(quickAccessBar != null) quickAccessBar.setEnabled(true);
	}
	
	/**
	 * Builds a clickable 24 by 24 pixel icon for populateActionBarMenuItems lists.
	 */
	public ImageView getActionBarMenuItem(int resId, View.OnClickListener onClickListener) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24, 24);
		ImageView imageView = new ImageView(activity);
		imageView.setClickable(true);
		imageView.setImageResource(resId);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setOnClickListener(onClickListener);
		imageView.setLayoutParams(lp);
		
		return imageView;
	} 
	
	/**
	 * Same icon rule as toggleBackButton, but only on this fragment's own Default module.
	 */
	public void updateIcon() {
		if(!(this instanceof MessageCenterFragment) && defaultBar != null) {
			if(!isDashboardFragment() || !isActiveFragment()) {
				defaultBar.resetIcon();
			}else if(this instanceof ScreenRendererFragment){
				((ScreenRendererFragment)this).updateMessageCenterIcon(); 
			}
		}
	}
	
	/**
	 * Only takes effect if called before onActivityCreated, where the stored value is applied.
	 */
	protected void setOrientation(int screenOrientation) {
		this.screenOrientation = screenOrientation;
	}
	
	private void updateScreenOrientation() {
		activity.setRequestedOrientation(screenOrientation);
	}
}
