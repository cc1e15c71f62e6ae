/*
 * Hosts a full-screen screen inside a shared modal layout, with a themed action bar above a
 * content area that subclasses fill in their own init(). onCreate inflates the layout, builds the
 * action bar and its default module, then hands off to the subclass. Action bar attach and detach
 * callbacks add the subclass's menu items and a done button that behaves like back, then remove
 * them again. On resume a timed action starts if both an action and an id were set, and on pause
 * it is stopped.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ModalActivity extends Activity implements FlexibleActionBar.Listener{
	protected FlexibleActionBar actionBar;
	protected RelativeLayout actionBarContentView;

	// Activities inheriting the modal activity will fill in the content view
	protected RelativeLayout activityContentView;
	
	protected DefaultModule defaultBar;
	protected View doneButton;

	/**
	 * Null until the first attach; it is then built once, so later attaches reuse the same views.
	 */
	protected List<View> actionbarMenuItems;							//  Subclasses should populate this list via the populateActionBarMenuItems method in order to specify custom action bar options

	/**
	 * Guards against starting a second timed action on repeated resumes, and ensures a stop is
	 * only sent after a start.
	 */
	private boolean isTiming = false;
	private String timedId;
	private String timedAction;
	private String actionBarTitle;

	Map<String, ThemeVariable> themeVariables;
	
	boolean disableSplashScreen = false;

	// Subclasses should specify custom action bar options here.
	protected void populateActionBarMenuItems(List<View> menuItems) {}

	/**
	 * Order matters: the layout must be set before the containers are looked up, setupActionbar
	 * needs actionBarContentView, and init runs last so subclasses see a ready action bar and
	 * content view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.modal_activity);

		actionBarContentView = (RelativeLayout) findViewById(R.id.action_bar_content);
		activityContentView = (RelativeLayout) findViewById(R.id.activity_content);

		setupActionbar();
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		startTiming();

		actionBar.attach(this);
	}

	@Override
	public void onPause() {
		// Timing stops and the bar detaches before super.onPause, mirroring onResume in reverse.
		stopTiming();
		actionBar.detach(this);		
		super.onPause();
	}

	public abstract void init();

	@Override
	public void onActionBarAttach() {
		if(actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}
		if(defaultBar != null) {
			// Clearing the module first keeps repeated attaches from adding the menu items twice.
			defaultBar.removeAllViews();
			if(actionbarMenuItems != null && actionbarMenuItems.size() > 0)
				defaultBar.addViews(actionbarMenuItems);
			// The done button is created and themed only once, and pressing it is routed to
			// onBackPressed.
			if(doneButton == null) {
				doneButton = createDoneButton();
				Utils.applyNavBarTheme(this, doneButton);
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
			// The icon stays hidden while this modal is attached; onActionBarDetach turns it back
			// on.
			defaultBar.setIconEnabled(false);
			defaultBar.addViewToRight(doneButton);
			// Reapplies any title stored earlier by setActionBarTitle.
			updateActionBarTitle();
		}
	}

	@Override
	public void onActionBarDetach() {
		if(defaultBar != null) {
			defaultBar.removeViews(actionbarMenuItems);
			defaultBar.removeViewFromRight(doneButton);
			defaultBar.setIconEnabled(true);
		}
	}
		
	protected abstract View createDoneButton();

	/**
	 * Writes the skip flag to the "Prefs" store with commit(), which saves it synchronously, and
	 * also records it in the field.
	 */
	public void disableSplashScreen() {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
		prefs.edit().putBoolean("skipSplashScreen", true).commit();
		disableSplashScreen = true;
	}

	protected void setupActionbar() {
		themeVariables = SyncEngine.getThemeVariables(this);
		
		// On a second call the existing bar is kept and only pointed at the current container.
		if(actionBar == null)
			actionBar = new FlexibleActionBar(this, actionBarContentView);
		else
			actionBar.setActionBarContainer(actionBarContentView);
		
		// Applied only when the key exists; Color.parseColor throws IllegalArgumentException for a
		// value it cannot parse.
		if(themeVariables != null && themeVariables.containsKey("secondary-theme-color"))
			actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		
		// The default module is created, styled and added only once per activity instance.
		if(defaultBar == null) {
			defaultBar = new DefaultModule(this);
			defaultBar.styleDefaultBar(themeVariables);
			actionBar.addModule(defaultBar);
		}
	}	
	
	protected void setTimedAction(String action) {
		this.timedAction = action;
	}

	protected void setTimedId(String id) {
		this.timedId = id;
	}

	protected void startTiming() {
		// Timing starts only when the action and id are both set and no timing is already running.
		if (this.timedAction != null) {
			if (timedId != null) {
				if (!isTiming) {
					UserDatabase.timeAction(this, timedAction, timedId, null);
					isTiming = true;
				}
			}
		}
	}

	protected void stopTiming() {
		if (this.timedAction != null) {
			// Stops only a timing that startTiming actually began, passing the same action and id.
			if (isTiming) {
				UserDatabase.stopTimingAction(this, timedAction, timedId, null);
				isTiming = false;
			}
		}
	}

	protected void setActionBarTitle(String title) {
		// The title is stored only when the bar and module exist, so a call made too early is
		// dropped rather than replayed later.
		if(actionBar == null || title == null || defaultBar == null)
			return;
		this.actionBarTitle = title;
		// Posting to the UI thread lets this be called from background threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				defaultBar.setTitle(actionBarTitle);
			}
		});
	}

	protected void updateActionBarTitle() {
		// Does nothing until a title has been stored.
		if(actionBar == null || actionBarTitle == null)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				defaultBar.setTitle(actionBarTitle);
			}
		});
	}
}
