/*
 * Runs the app's launch screen: it picks a launch or sponsor image, decides whether a show sync is
 * needed, drives that sync with a progress bar, and then hands off to the dashboard, a shell
 * activity, an unlock screen or a launch URI. On first launch or a forced sync, LaunchScreenSync
 * is followed by a connectivity check, an optional show-picker dialog, a storage check,
 * initializeApp, handleSync, appUpdateCheck and runSync. runSync passes this activity to
 * SyncEngine as the delegate for progress and syncDone. When valid show data already exists and no
 * sync is forced, an auto-sync check leads straight to launchMainActivity. A Timer started in
 * handleSync and syncDone share launchNewActivity, syncFinished and artificialDelayTimer so that
 * whichever finishes last launches the main activity.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LaunchScreen extends TimedDualPaneActivity implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {
	/**
	 * Set in onCreate to the most recently created launch screen and read by getContext and by
	 * many methods here, including the preference lookups in syncDone.
	 */
	static Context ctx;
	/**
	 * setupLaunchScreen turns this into a shellRefresh extra and clears it whenever it hands off
	 * to the shell, so one request affects only the next shell launch.
	 */
	public static boolean shellRefreshRequested = false;
	
	// Launch image shown on this screen; recycled in onStop
	static Bitmap scaledImage;
	/**
	 * Set true by syncDone once a sync finishes, cleared when syncDone launches directly or when
	 * the data is invalid, and read by the delay timer to decide whether it should launch.
	 */
	private boolean launchNewActivity;
	/**
	 * Cleared at the start of handleSync and set by syncDone on both success and failure; the
	 * delay timer uses it to choose between launching and revealing the progress bar.
	 */
	private boolean syncFinished;
	
	/**
	 * Read from the AlternateSyncLook feature in LaunchScreenSync.onPostExecute; until then the
	 * default progress views, status text and cancel button are used.
	 */
	private boolean alternateInterfaceEnabled = false;
	/**
	 * Refreshed from SyncEngine on each handleSync call and exposed statically.
	 */
	public static boolean isExhDevice = false;
	
	public static Context getContext() {
		return ctx;
	}
	
	/**
	 * Receives the end of a sync started by runSync. On success it refreshes caches, records the
	 * newest past alert and launches the main activity only if the delay timer has already fired;
	 * otherwise the timer launches when it fires. On failure it shows a connection error and
	 * purges the stored data.
	 */
	public void syncDone() {
		// For shell apps, hand off to the shell activity instead of the dashboard when requested
		if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
			SharedPreferences slugPrefs = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor slugEditor = slugPrefs.edit();
			SharedPreferences fmPrefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			// Marks the current show in SlugPrefs, using the abbreviation string from Prefs as the
			// key.
			slugEditor.putBoolean(fmPrefs.getString("fm_abbreviation", ""), true);
			slugEditor.commit();
			
			if (slugPrefs.getBoolean("syncOpenMsaShell", false)) {
				Intent i = new Intent(this, ShellFragmentActivity.class);
				i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
				startActivity(i);
				finish();
				// The one-shot flag is cleared after the shell starts, so later syncs fall through
				// to the normal dashboard launch.
				slugEditor.putBoolean("syncOpenMsaShell", false);
				slugEditor.commit();
				return;
			}
		}
		
		// Both flags are set before the validity check; the failure branch below resets
		// launchNewActivity so a pending timer will not launch with bad data.
		launchNewActivity = true;
		syncFinished = true;
		
		MapRouter.reloadRoutes();
		
		// Success requires a valid database, a valid theme JSON and a show record, the same test
		// setupLaunchScreen uses to decide whether data already exists.
		if (FMDatabase.isValidDatabase(this) && SyncEngine.hasValidThemeJson(this) && SyncEngine.getShowRecord(this) != null) { //success
			FMDatabaseConveniences.resetTrackCache();
			FMDatabaseConveniences.resetCachedSessionType();
			
			// Remember the most recent past alert id
			ShowDatabase db = FMDatabase.getDatabase(this);
			
			// Only after a download: the query keeps the single newest alert dated before now,
			// with now converted from milliseconds to seconds (for example 5,000 ms becomes 5)
			// because the date column is compared in seconds.
			if (SyncEngine.downloadedUpdates()) {
				QueryResults cursor = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[] {Long.toString(new Date().getTime() / 1000)});
				if (cursor.moveToFirst()) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
					SharedPreferences.Editor pedit = prefs.edit();
					pedit.putString("LatestAlertId", cursor.getString(0));
					pedit.commit();
				}
			}
			
			AdEngine.reload(this);
			// The timer task sets artificialDelayTimer to null when it fires, and no timer is
			// created with the no_delay extra, so null here means no wait remains; otherwise the
			// timer task launches when it fires.
			if(launchNewActivity && artificialDelayTimer == null) { // launch activity here if the delay timer has already fired
				launchNewActivity = false;
				launchMainActivity(false);
			} else {
				System.out.println("Sync finished, but timer appears to be alive");
			}
		} else {
			Utils.showConnectionError(this,
        					  SyncEngine.localizeString(this, "serverConnectionErrorTitle", "Unable to connect to server"),
        					  SyncEngine.localizeString(this, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
        					  true, true);
			SyncEngine.purgeBadData(ctx); // try to fix problem
			// syncFinished true with launchNewActivity false makes a still-pending timer only log,
			// instead of launching or revealing the progress bar.
			syncFinished = true;
			launchNewActivity = false;
		}
	}
	
	/**
	 * Starts background services and location updates, then leaves this screen for a launch URI or
	 * the dashboard. doSync is true only when the auto-sync check chose to continue; it then asks
	 * the dashboard to start a background sync if that feature is enabled.
	 */
	private void launchMainActivity(boolean doSync) {
		if (!BootReceiver.installed)
			BootReceiver.installAlarm(this);
		
		DownloadsManager.startServiceIfNeeded(this);
		ConnectivityCheck.startServiceIfNeeded(this);
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Location updates start only when the show has GPS places or a location server is
				// configured; this is posted to the UI thread because launchMainActivity may also
				// be called from the delay Timer's thread.
				if ((FMDatabase.isValidDatabase(ctx) && FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null)) ||
						MapsLocationProvider.getInstance(ctx).isLocationServerProvided()) {
					MapsLocationProvider.getInstance(ctx).startUpdatingLocation(true);
				}				
			}
		});
		
		Bundle extras = this.getIntent().getExtras();

		// A launch_uri extra takes priority over the dashboard; the URI launcher decides where to
		// go and this screen finishes.
		if (extras != null && extras.containsKey("launch_uri")) {
			Uri uri = Uri.parse(extras.getString("launch_uri"));
			FMUriLauncher.launchUri(ctx, uri);
			finish();
		} else {
			// With the screens feature off no activity is started here, but the screen still
			// finishes.
			if (SyncEngine.isFeatureEnabled(this, "screens", true)) {
				Intent sr = new Intent(this, ScreenRendererActivity.class);
				sr.putExtra("name", "dashboard");
				if(extras != null && extras.containsKey("user_sync")) {
					sr.putExtra("user_sync", true);
				}
				boolean backgroundSyncEnabled = SyncEngine.isFeatureEnabled(this, "backgroundShowDataSync", false);
				if (doSync && backgroundSyncEnabled && backgroundSyncEnabled) {
					sr.putExtra("startBgSync", true);
				}
				// A force_sync extra sets disableSplash to true; any other launch sets it to
				// false.
				sr.putExtra("disableSplash", (extras != null && extras.containsKey("force_sync")));
				sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(sr);
			}
			
			finish();
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
    /**
     * Sets up a full-screen launch screen, starts the geofence service or sends the BlackBerry
     * boot broadcast, and resets an interrupted show sync before handing control to
     * setupLaunchScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // ctx must be set first because setupLaunchScreen and the sync callbacks read it.
        ctx = this;
        logResumes = false;
        
        //make activity full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	//disable splash screen
    	disableSplashScreen();
        
        // BlackBerry devices get a boot-completed broadcast instead; elsewhere the geofence
        // service is started only when it is not already running.
        if (Utils.isBlackBerry(this)) {
        	Intent i = new Intent();
       		i.setAction("com.talnora.android.followme.BB10_BOOT_COMPLETED");
        	sendBroadcast(i);
        }else if(!GeofenceService.serviceRunning) {
        	startService(new Intent(this, GeofenceService.class));
        }
        if (Utils.isPanesTablet(this)) {
        	LinearLayout view = (LinearLayout) findViewById(R.id.activity_content_wrapper);
        	android.widget.LinearLayout.LayoutParams contentLayout;
        	if(view.getLayoutParams() != null) {
        		contentLayout = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
        	}else {
        		contentLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        	}
        	contentLayout.width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        // hiding default menu
        FrameLayout menu = (FrameLayout) findViewById(R.id.menu_frame);
        menu.setVisibility(View.GONE);       
		// Hide the secondary pane on tablets
		if (Utils.isPanesTablet(this)) {
        	View secondaryContent = findViewById(R.id.activity_secondary_content_wrapper);
        	secondaryContent.setVisibility(View.GONE);
        }
		
        setContentView(R.layout.launch_screen);
        
        // hide the action bar
        if (actionBar != null) {
        	actionBar.hide();
        }
        
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
        // A sync_incomplete flag together with a slug and an abbreviation deactivates the show,
        // removes any forcedToShow marker and clears the flag, so this reset runs once.
        if (prefs.getBoolean("sync_incomplete", false) && SyncEngine.slug(this).length() != 0 && SyncEngine.abbreviation(this) != null && SyncEngine.abbreviation(this).length() > 0) {
        	SharedPreferences slugPrefs = getSharedPreferences("SlugPrefs", MODE_PRIVATE);
        	if (slugPrefs.getBoolean("forcedToShow", false)) {
        		slugPrefs.edit().remove("forcedToShow").commit();
        	}
        	Utils.deactivateShow(this);
        	prefs.edit().putBoolean("sync_incomplete", false).commit();
        }

        registerForGCM();

        setupLaunchScreen();
    }

    /**
     * Registers for push messages when no registration id exists yet, and otherwise stores the
     * current id in the GCM preferences if it differs. Any exception from the checks is printed
     * and launch continues.
     */
    private void registerForGCM() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					GCMRegistrar.checkDevice(LaunchScreen.this);
					GCMRegistrar.checkManifest(LaunchScreen.this);
					String regId = GCMRegistrar.getRegistrationId(LaunchScreen.this);
					if (regId.equals("")) {
						GCMRegistrar.register(LaunchScreen.this, "YOUR_GCM_SENDER_ID");
					} else {
						SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(LaunchScreen.this, "GCM", MODE_PRIVATE);
						if (!regId.equals(gcmPrefs.getString("id", ""))) {
							SharedPreferences.Editor editor = gcmPrefs.edit();
							editor.putString("id", regId);
							editor.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Decides the first branch: a slug without an abbreviation goes to the shell activity.
	 * Existing valid show data without force_sync goes through the auto-sync check. Anything else
	 * runs LaunchScreenSync to pick a launch image and start the full sync flow.
	 */
	protected void setupLaunchScreen() {
		Bundle extras = this.getIntent().getExtras();
		if (SyncEngine.slug(this).length() != 0 && (SyncEngine.abbreviation(this) == null
				|| SyncEngine.abbreviation(this).length() == 0)) {
			// have a slug so doing shellapp
			Intent i = new Intent(this, ShellFragmentActivity.class);
			if (extras != null) {
				// An explicit shellRefresh extra wins and cancels the static request; with no
				// extra, a pending static request is forwarded as true.
				if (extras.containsKey("shellRefresh")) {
					i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
					shellRefreshRequested = false;
				}
				if (extras.containsKey("abbreviation"))
					i.putExtra("abbreviation", extras.getString("abbreviation"));
			}
			if (shellRefreshRequested)
				i.putExtra("shellRefresh", true);
			shellRefreshRequested = false;
			startActivity(i);
			finish();
		} else { // do normal download flow
			final boolean forceSync;
			boolean isUpdateDownload;
			if (extras != null && extras.containsKey("force_sync")) {
				forceSync = true;
			} else {
				forceSync = false;
			}
			
			if (FMDatabase.isValidDatabase(ctx) && SyncEngine.hasValidThemeJson(ctx) && SyncEngine.getShowRecord(ctx) != null) {
				isUpdateDownload = true;
			} else {
				isUpdateDownload = false;
			}
			if (isUpdateDownload && !forceSync) {
				SyncConveniences.performAutoSyncCheck(ctx, new SyncConveniences.SyncCheckCallback() {
					public void onContinue() {
						LaunchScreen.this.launchMainActivity(true);
					}
			
					public void onSkip() {
						LaunchScreen.this.launchMainActivity(false);
					}
					
					// Abort leaves this screen open without launching anything.
					public void onAbort() {}
				});
			} else {
				new LaunchScreenSync(forceSync).execute();
			}
		}
	}

	/**
	 * Clears the ImageView before recycling so the view no longer holds the bitmap being recycled,
	 * and nulls the static reference so the next LaunchScreenSync decodes a fresh image.
	 */
	@Override
    public void onStop() {
    	super.onStop();
    	ImageView image = (ImageView) findViewById(com.evernote.androidsdk.R.id.image);
    	image.setImageBitmap(null);
    	if (scaledImage != null) {
    		if (!scaledImage.isRecycled()) scaledImage.recycle();
    		scaledImage = null;
    	}
    }
    
    /**
     * Non-null only while the delay is pending; the task nulls it on firing, and syncDone reads it
     * to know whether the delay has passed.
     */
    private Timer artificialDelayTimer;
    
    /**
     * Prepares the progress UI and the launch delay, then starts the update check that leads to
     * runSync. Without no_delay the progress view stays invisible until the timer fires. At that
     * point either the sync is done and the main activity launches, or the bar is shown.
     */
    public void handleSync() {
    	Bundle extras = this.getIntent().getExtras();
    	
    	syncFinished = false;
    	
    	LinearLayout progView;
    	if(alternateInterfaceEnabled){
    		progView = (LinearLayout)findViewById(R.id.progress_view_alt);
    	}
    	else{		
    		progView = (LinearLayout)findViewById(R.id.progress_view);
    	}
    	
    	final LinearLayout progressView = progView;
    	
    	if(alternateInterfaceEnabled){
    		// Posted to the view so the root and progress heights are already measured when the
    		// margin is computed.
    		progressView.post(new Runnable(){
    			public void run(){
    				try {
    					JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this);
    					// The feature value is a percentage of the free height: 25 gives 0.25, and
    					// with a 1000 px root and a 200 px progress view the top margin is
    					// (1000-200)*0.25 = 200 px. Values outside 0-100 leave the layout
    					// unchanged, and a missing show record or features object ends in the
    					// catch below.
    					float heightPercentage = (float)show.optJSONObject("features").optDouble("AlternateSyncHeightPercentage", 0) / 100;
    					if(heightPercentage < 0 || heightPercentage > 1){
    						return;
    					}
    					RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.launch_screen_root_layout);
    					int availableHeight = rootLayout.getHeight() - progressView.getHeight();
    					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressView.getLayoutParams();
    					int topMargin = (int)(availableHeight * heightPercentage);
    					params.setMargins(0, topMargin, 0, 0);
    					progressView.setLayoutParams(params);
    				}
    				catch (Exception ex) {
    					ex.printStackTrace();
    					Rollbar.reportException(ex, "warning", "error applying sync screen customization");
    				}
    			}
    		});
    	}
    	else{
    		progressView.setBackgroundResource(R.drawable.progress_background);
    	}
    	
    	boolean shouldShowMultiGraphic = false;
    	boolean hasSponsorMultipleLaunchGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(this);
    	boolean hasLegacySponsorLaunch = false;
    	boolean hideProgress = false;
    	
    	// Sponsor state only sets the delay length; the legacy check also starts caching the
    	// sponsor image when it is not cached yet.
    	if(!hasSponsorMultipleLaunchGraphics) {
    		hasLegacySponsorLaunch = hasLegacySponsorLaunch (this, true);
    	}
    	else {
    		shouldShowMultiGraphic = SponsorGraphics.shouldShowGraphic(ctx, false);
    	}
    	if (extras == null || !extras.containsKey("no_delay")) {
    		// delay before launching or showing the progress bar
    		artificialDelayTimer = new Timer();
    		hideProgress = true;
        	// The delay is twice sponsor_launch_duration when a sponsor graphic applies and
        	// sponsor_resume_duration otherwise, both converted from seconds to ms; for example
        	// 1.5 gives 3000 ms or 1500 ms.
        	artificialDelayTimer.schedule(new TimerTask(){
    			public void run(){
    				// Runs on the Timer thread; clearing the field first tells a later syncDone
    				// that it must launch the main activity itself.
    				artificialDelayTimer = null;
    				if(syncFinished){
    					if(launchNewActivity){ // syncDone was called before the timer fired
    						launchMainActivity(false);
    						System.out.println("Launching main activity from timer");
    					}
    					else {
    						System.out.println("Sync finished, but launchNewActivity is false");
    					}
    				}
    				else{
    					System.out.println("Displaying progress bar...");
    					// View changes from the Timer thread have to go through runOnUiThread.
    					runOnUiThread(new Runnable(){
    						public void run(){
    							progressView.setVisibility(View.VISIBLE);
    						}
    					});
    				}
    			}
    		}, (hasLegacySponsorLaunch || shouldShowMultiGraphic)? (long)(SyncEngine.positiveFloatNamed(this, "sponsor_launch_duration", 1.5f)*2*1000) : (long)(SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f)*1000));
    	}
    	
    	isExhDevice = SyncEngine.isExhibitorDevice(this);
		// Called after the timer is scheduled, so the delay counts down while the update check and
		// sync proceed.
		appUpdateCheck();
		if(hideProgress) {
	    	progressView.setVisibility(View.INVISIBLE);
    	}
		else {
	    	progressView.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Replaces this screen with the unlock screen; no sync is started.
	 */
	private void handleUnlock() {
		Intent i = new Intent(this, UnlockActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
   	/**
   	 * Gate before syncing: a locked build or locked preference requires an unlocked entry, either
   	 * stored already or passed as an unlocked extra that is then stored. Shell apps keep the entry
   	 * in shell preferences, others in this activity's own preferences. Any stored key named
   	 * unlocked counts, whatever its value.
   	 */
   	private void initializeApp() {
		// check to see if it's locked
		if (getResources().getString(R.string.locked).equals("true") || getSharedPreferences("Prefs", MODE_PRIVATE).getBoolean("locked", false)) {
			SharedPreferences prefs;
			if (SyncEngine.slug(this).length() > 0) {
				prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
			} else {
				prefs = this.getPreferences(MODE_PRIVATE);
			}
			// outOfPreview is written whenever the app is locked, before the unlock decision.
			prefs.edit().putBoolean("outOfPreview", true).commit();
			if (prefs.contains("unlocked")) {
				// it's unlocked, so keep going
			} else {
				// it's locked, so check if there's an unlock flag in the bundle and store it
				Bundle extras = this.getIntent().getExtras();
				if (extras != null && extras.containsKey("unlocked")) {
					prefs.edit().putBoolean("unlocked", true).commit();
				} else { // still locked
					handleUnlock();
					return;
				}
			}
			handleSync();
		}else{
			handleSync();
		}
   	}

	/**
	 * Builds the show-picker dialog with abbreviation, slug, URL scheme, rotation and tablet
	 * toggles and a server choice of production, staging or custom. OK checks the custom URL and
	 * connectivity, then passes the values to verifyAbbreviation. Invalid input dismisses the
	 * dialog and opens a new one.
	 */
	public void showAbbreviationDialog() {
		View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.abbr_dialog, null);
		TextView explanationField = (TextView) textEntryView.findViewById(android.R.id.text1);
		explanationField.setText("Please enter which show abbreviation or group slug to use. (Leave blank for " +  getString(R.string.default_show)+")");
		
		final EditText etAbbr = (EditText) textEntryView.findViewById(R.id.username);
		etAbbr.setHint("Show Abbreviation");
		etAbbr.setTransformationMethod(null);
		
		final EditText etSlug = (EditText) textEntryView.findViewById(R.id.unlock_code);
		etSlug.setHint("Slug"); 
		etSlug.setTransformationMethod(null);
		
		final EditText etUrlScheme = (EditText) textEntryView.findViewById(R.id.urlscheme);
		etUrlScheme.setVisibility(View.VISIBLE);
		etUrlScheme.setHint("Urlscheme (def: "+ctx.getString(R.string.fm_shortcode)+")");
		
		textEntryView.findViewById(R.id.rotLayout).setVisibility(View.VISIBLE);
		
		final ToggleButton rotToggle = (ToggleButton) textEntryView.findViewById(R.id.toggleRot);
		rotToggle.setVisibility(View.VISIBLE);
		
		final ToggleButton tabletToggle = (ToggleButton) textEntryView.findViewById(R.id.toggleTabletMode);
		if(Utils.isTablet(this) && Utils.isMultiPaneAllowed(this)) {
			textEntryView.findViewById(R.id.tabletLayout).setVisibility(View.VISIBLE);
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE);
			boolean curMultiPane = prefs.getBoolean("multiPane", false);
			tabletToggle.setChecked(curMultiPane);
		}
		
		// Both fields copy their text into the URL scheme field; see AbbreviationChangeListener.
		etAbbr.addTextChangedListener(new AbbreviationChangeListener(etUrlScheme));
		etSlug.addTextChangedListener(new AbbreviationChangeListener(etUrlScheme));

		// Kept in a field because the click listener, verifyAbbreviation and saveServerUrl read
		// the same checkboxes later.
		chkArray = new CheckBox[3];
		chkArray[0] = (CheckBox)textEntryView.findViewById(R.id.chkProd);
		chkArray[1] = (CheckBox)textEntryView.findViewById(R.id.chkStaging);
		chkArray[2] = (CheckBox)textEntryView.findViewById(R.id.chkCustom);
		
		final int checkedIdCustomUrl = chkArray[2].getId();
		final EditText etCustomUrl = (EditText)textEntryView.findViewById(R.id.etCustomUrl);
		etCustomUrl.setHint(getString(R.string.server_m_url_staging));
		
		// Makes the three checkboxes act like radio buttons and shows the custom URL field only
		// for the custom choice.
		View.OnClickListener mListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checkedId = v.getId();
				for (int i=0; i<chkArray.length; i++) {
					CheckBox current = chkArray[i];
					if (current.getId() == checkedId) {
						current.setChecked(true);
					} else {
						current.setChecked(false);
					}
				}
				if(checkedId == checkedIdCustomUrl) {
					etCustomUrl.setVisibility(View.VISIBLE);
				} else {
					etCustomUrl.setVisibility(View.GONE);
				}
			}
		};
		textEntryView.findViewById(R.id.newStagingLayout).setVisibility(View.VISIBLE);
		chkArray[0].setOnClickListener(mListener);
		chkArray[1].setOnClickListener(mListener);
		chkArray[2].setOnClickListener(mListener);

		new AlertDialog.Builder(ctx)
			.setTitle("Which Show? " + this.getString(com.kbeanie.imagechooser.R.string.app_name) + " V" + SyncEngine.getFMVersion(ctx))
			.setView(textEntryView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				public void onClick(final DialogInterface dialog, int whichButton) {
					// A custom server with a blank URL reopens the dialog instead of verifying.
					if (chkArray[2].isChecked() && etCustomUrl.getText().toString().trim().length() < 1) {
						Toast.makeText(LaunchScreen.this, "Please Enter a custom url...", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						showAbbreviationDialog();
					} else {
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
							@Override
							public void onConnectionDetermined(boolean isConnected, boolean capturedWifi) {
        						// Verification needs a real connection; a captive Wifi network
        						// gets its own message, and in both error cases the dialog is not
        						// reopened.
        						if (isConnected && !capturedWifi) {
        					    	verifyAbbreviation(dialog, etUrlScheme.getText(), etAbbr.getText(), etSlug.getText(), etCustomUrl.getText(), rotToggle.isChecked(), tabletToggle.isChecked());
        						} else if (capturedWifi) {
        							Utils.showConnectionError(LaunchScreen.this, 
        									SyncEngine.localizeString(LaunchScreen.this, "onCapturedWifiTitle", "Unable to connect to server"),
        									SyncEngine.localizeString(LaunchScreen.this, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
        									false, false);
        						} else {
        							Utils.showConnectionError(LaunchScreen.this,
        									SyncEngine.localizeString(LaunchScreen.this, "noConnectionTitle", "Unable to connect to the internet"),
        									SyncEngine.localizeString(LaunchScreen.this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
        									false, false);
        						}
        					}
						});
					}
				}
			}).create().show();
	}
      
    /**
     * Builds the server base URL, then handles four cases. An abbreviation alone is checked
     * against the show's currentVersion API, and a slug alone against the groups page. Both
     * together are rejected, and neither falls back to the default show without a network check.
     * Accepted values are written through editor and lead to the storage check for shows or the
     * shell activity for slugs.
     */
    protected void verifyAbbreviation(final DialogInterface dialog, Editable schemeTxt, final Editable abbrTxt, final Editable slugTxt, final Editable customUrlTxt, final boolean rot, boolean tablet) {
    	SharedPreferences prefs = ShellUtils.getShellSharedPreferences(this, "Prefs", 0);
		final SharedPreferences.Editor editor = prefs.edit();
		
		String customUrlScheme = null;
		if (schemeTxt != null && schemeTxt.length()>0) {
			customUrlScheme = schemeTxt.toString();
		}
		
		final String urlScheme = customUrlScheme;
		String scheme = "";
		// In dev mode with production unchecked, the base is the staging URL, prefixed by the
		// typed scheme text when custom is checked; otherwise it is the production URL.
		if (SyncEngine.isDevMode(ctx) && !chkArray[0].isChecked()) {
			if (chkArray[2].isChecked()) {
				scheme += customUrlScheme;
			}
			scheme += ctx.getString(R.string.server_m_url_staging);
		} else {
			scheme += ctx.getString(R.string.server_m_url);
		}
		
    	if (abbrTxt.toString().length() > 0 && slugTxt.toString().length() == 0) {
    		// For example, abbreviation abc on base B is checked at B/api/abc/data/currentVersion.
    		CheckAbbrevationTask cat = new CheckAbbrevationTask(scheme + "/api/" + abbrTxt.toString() + "/data/currentVersion") {
				@Override
				protected void onPostExecute(Boolean valid) {
					try {
						if (valid) {
							saveServerUrl(editor, customUrlTxt);
							editor.putBoolean("rot", rot);
							
							String abbrevation = abbrTxt.toString();
							// Underscores become hyphens before storing, so my_show is saved as
							// my-show.
							abbrevation = abbrevation.replace("_", "-");
							
							editor.putString("fm_abbreviation", abbrevation);
							if (urlScheme != null) {
								editor.putString("urlscheme", urlScheme);
							}
							editor.commit();
							FMApplication.updateRollbarCustomData(LaunchScreen.this);
							SyncConveniences.performDeviceStorageCheck(LaunchScreen.this, new StorageSpaceCheckCallback());
						} else {
							Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							showAbbreviationDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			cat.execute();
		} else if (slugTxt.toString().length() > 0	&& abbrTxt.toString().length() == 0) {
			CheckAbbrevationTask cat = new CheckAbbrevationTask(scheme + "/groups/" + slugTxt.toString()) {
				@Override
				protected void onPostExecute(Boolean valid) {
					try {
						if (valid) {
							saveServerUrl(editor, customUrlTxt);
							editor.putString("fm_slug", slugTxt.toString());
							editor.putBoolean("rot", rot);
							if (urlScheme != null) {
								editor.putString("urlscheme", urlScheme);
							}
							editor.commit();
							// A valid slug opens the shell activity directly instead of syncing a
							// show here.
							Intent i = new Intent(LaunchScreen.this, ShellFragmentActivity.class);
							startActivity(i);
							finish();
						} else {
							Toast.makeText(ctx, "Invalid slug", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							showAbbreviationDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			cat.execute();
		} else if (slugTxt.toString().length() > 0 && abbrTxt.toString().length() > 0) {
			Toast.makeText(ctx, "Enter either an abbreviation or a slug.", Toast.LENGTH_SHORT).show();
			dialog.dismiss();
			showAbbreviationDialog();
		} else {
			editor.putBoolean("rot", rot);
			saveServerUrl(editor, customUrlTxt);
			// With neither field filled in, the default show from resources is stored without
			// asking the server.
			editor.putString("fm_abbreviation", getString(R.string.default_show));
			if (customUrlScheme != null) {
				editor.putString("urlscheme", customUrlScheme);
			}
			editor.commit();
			FMApplication.updateRollbarCustomData(this);
			SyncConveniences.performDeviceStorageCheck(this, new StorageSpaceCheckCallback());
		}
		// The tablet toggle is saved through its own editor right away, even while an async check
		// above is still pending or later fails.
		prefs.edit().putBoolean("multiPane", tablet).commit();
    }

	/**
	 * Maps the checked server box to the staging flag: production gives false, staging true, and
	 * custom true plus the trimmed customStagingAPIUrl. With no box checked nothing is written.
	 */
	private void saveServerUrl(SharedPreferences.Editor editor, Editable etCustomUrl) {
		if (chkArray[0].isChecked()) {
			editor.putBoolean("staging", false);
		} else if (chkArray[1].isChecked()) {
			editor.putBoolean("staging", true);
		} else if (chkArray[2].isChecked()) {
			editor.putBoolean("staging", true);
			String url = etCustomUrl.toString().trim();
			editor.putString("customStagingAPIUrl", url);
		}
	}
	
	private CheckBox[] chkArray;
	
	/**
	 * Reports whether a GET to urlString answers HTTP 200; any other code and any exception give
	 * false. Callers override onPostExecute to act on the result on the UI thread.
	 */
	private class CheckAbbrevationTask extends AsyncTask<Void, Void, Boolean> {
		String urlString;
		
		public CheckAbbrevationTask(String urlString) {
			this.urlString = urlString;
		}
		
		public Boolean doInBackground(Void... params) {
			Boolean b;
			try {
				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
				b = connection.getResponseCode() == 200 ? true : false;
			} catch (Exception e) {
				b = false;
			}
			return b;
		}
	}
	
	/**
	 * Copies the watched field's text, with underscores turned into hyphens, into the target
	 * field, which here is the URL scheme field; typing a_b into the abbreviation sets the scheme
	 * to a-b.
	 */
	private class AbbreviationChangeListener implements TextWatcher {
		EditText editText;
		
		public AbbreviationChangeListener(EditText editText) {
			this.editText = editText;
		}
		
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
		
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
		
		public void afterTextChanged(Editable editable) {
			editText.setText(editable.toString().replaceAll("_", "-"));
		}
	}
	
	/**
	 * Continue and skip both go on to initializeApp; only abort closes this screen.
	 */
	class StorageSpaceCheckCallback implements SyncConveniences.SyncCheckCallback {
		public void onContinue() {
			initializeApp();
		}

		public void onSkip() {
			initializeApp();
		}
		
		public void onAbort() {
			finish();
		}
	}
	
	
	/**
	 * Chooses and decodes the launch image off the UI thread, shows it, then runs the sync
	 * connectivity check that leads to the show picker or the storage check. doInBackground
	 * returns whether a sponsor graphic was loaded; if so, the normal launch image chain is
	 * skipped.
	 */
	class LaunchScreenSync extends AsyncTask<Void, Void, Boolean> {
		boolean forceSync;
		
		public LaunchScreenSync(boolean forceSync) {
			this.forceSync = forceSync;
		}
		
		JSONObject show;
		float bitmapWidth;
		float bitmapHeight;
		
		@Override
		public void onPreExecute() {
			// Hiding the navigation bar needs API 14 or later.
			if (Build.VERSION.SDK_INT >= 14)
				findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		
		@Override
		public Boolean doInBackground(Void... params) {
			boolean gotSponsor = false;
			show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
			scaledImage = null;
			float screenWidth = getResources().getDisplayMetrics().widthPixels;
			float screenHeight = getResources().getDisplayMetrics().heightPixels;
			// limit the decoded launch image resolution
			if( Math.min(screenWidth, screenHeight) < 1152 ) {
				// A 720x1280 screen has a short side under 1152, so the target is 1152 wide by
				// 1280/720*1152 = 2048 high.
				bitmapWidth = 1152;
				bitmapHeight = screenHeight / screenWidth * bitmapWidth;
			} else {
				// A 1440x2560 screen gives 2048 high by 1440/2560*2048 = 1152 wide. These sizes
				// are used only for the bundled drawable fallback.
				bitmapHeight = 2048;
				bitmapWidth = screenWidth / screenHeight * bitmapHeight;
			}
			
	    	if(forceSync && show != null) { // only try to load the sponsor graphic if a sync was forced
				boolean hasSponsorMultipleLaunchGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(LaunchScreen.this);
				boolean hasLegacySponsorLaunch = false;
				
				if(!hasSponsorMultipleLaunchGraphics) {
					hasLegacySponsorLaunch = hasLegacySponsorLaunch (LaunchScreen.this, true);
				}
				
        		if (hasLegacySponsorLaunch) {
    				try {
	    				scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "sponsor", show.optJSONObject("graphics"), false);
	    				// The sponsor view is logged only after the legacy image loads without
	    				// throwing.
	    				UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
	    				gotSponsor = true;
    				}catch (Exception e) {
    					e.printStackTrace();
    					FMApplication.handleSilentException(e);
    				}catch (OutOfMemoryError e) {
    					e.printStackTrace();
    					FMApplication.handleSilentException(e);
    				}
	    		}
	        	else if (hasSponsorMultipleLaunchGraphics) {
    				try {
	    				scaledImage = SponsorGraphics.loadNextSponsorBitmap(LaunchScreen.this);
    					if(scaledImage != null) {
    						gotSponsor = true;
    					}
    				}catch (Exception e) {
    					e.printStackTrace();
    					FMApplication.handleSilentException(e);
    				}catch (OutOfMemoryError e) {
    					e.printStackTrace();
    					FMApplication.handleSilentException(e);
    				}
	        	}
	    	}

			return gotSponsor;
		}
		
		@Override
		public void onPostExecute(Boolean gotSponsor) {
			// Decided here, before handleSync starts the sync, so later status and progress
			// updates all use the same set of views.
			alternateInterfaceEnabled = SyncEngine.isFeatureEnabled(LaunchScreen.this, "AlternateSyncLook", false);
			
			Button cancelButton;			
			if(alternateInterfaceEnabled){
				cancelButton = (Button)findViewById(R.id.cancel_button_alt);
			}
			else{
				cancelButton = (Button)findViewById(R.id.cancel_button);
			}
			cancelButton.setText(SyncEngine.localizeString(LaunchScreen.this, "Cancel"));
			if (Utils.apiLevelCheck(11)) {
				cancelButton.setTextColor(Color.WHITE);
			}
			updateStatus(SyncEngine.localizeString(LaunchScreen.this, "Downloading Updates", "Downloading Updates"));
	        if (!gotSponsor) {
	        	// The initial launch image is tried only for apps without a slug, then the
	        	// full-screen launch image, then the bundled drawable at the size computed in
	        	// doInBackground. Each later step runs only while scaledImage is still null.
	        	if (show != null && show.optJSONObject("graphics") != null && (SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() < 1)) {
	        		// try the initial launch image first
	        		try {
	        			scaledImage = SyncEngine.initialLaunchImage(LaunchScreen.this, "launch", show.optJSONObject("graphics"));
	        		}catch(Exception e) {
	        			e.printStackTrace();
						FMApplication.handleSilentException(e);
	        		}catch (OutOfMemoryError e) {
	        			e.printStackTrace();
						FMApplication.handleSilentException(e);
	        		}
	    		}
	    		if (scaledImage == null && show != null && show.optJSONObject("graphics") != null) {
	    			try {
	    				scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "launch", show.optJSONObject("graphics"), false);
	        		}catch(Exception e) {
	        			e.printStackTrace();
						FMApplication.handleSilentException(e);
	        		}catch (OutOfMemoryError e) {
	        			e.printStackTrace();
						FMApplication.handleSilentException(e);
	        		}
	    		}
		        if (scaledImage == null) {
		        	try {
		        		scaledImage = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.launch_screen, (int)bitmapWidth, (int)bitmapHeight);
		            	
	        		}catch(Exception e) {
	        			e.printStackTrace();
						FMApplication.handleSilentException(e);
	        		}catch (OutOfMemoryError e) {
	        			e.printStackTrace();
						FMApplication.handleSilentException(e);
	        		}
		        }
	        }
	        ImageView image = (ImageView) findViewById(com.evernote.androidsdk.R.id.image);
	        if (scaledImage != null && !scaledImage.isRecycled()) {
	        	int screenWidth = SyncEngine.getScreenWidth(ctx);
	        	int screenHeight = SyncEngine.getScreenHeight(ctx);
	        	int imageWidth = scaledImage.getWidth();
	        	int imageHeight = scaledImage.getHeight();
	        	
	    		// Only a square image larger than the screen in some dimension is center-cropped:
	    		// 2048x2048 on a 1080x1920 screen crops, while 1152x2048 is stretched with FIT_XY.
	    		if ((imageWidth > screenWidth || imageHeight > screenHeight) && imageWidth == imageHeight) {
	    			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		} else {
	    			image.setScaleType(ImageView.ScaleType.FIT_XY);
	    		}
	        	image.setImageBitmap(scaledImage);
	        }
	        
	        // This local shadows the task's forceSync field and repeats the same force_sync test
	        // on the intent.
	        boolean forceSync = LaunchScreen.this.getIntent().getExtras() != null &&  LaunchScreen.this.getIntent().getExtras().containsKey("force_sync");
	        
	        SyncConveniences.performSyncConnectivityCheck(LaunchScreen.this, forceSync, new SyncConveniences.SyncCheckCallback() {
	        	public void onContinue() {
        			// No stored abbreviation means no show has been chosen, so the picker runs
        			// first and reaches the storage check after verification.
        			if (SyncEngine.abbreviation(LaunchScreen.this) == null) {
        				showAbbreviationDialog();
        			} else {
        				SyncConveniences.performDeviceStorageCheck(LaunchScreen.this, new StorageSpaceCheckCallback());
        			}
	        	}
	        	
	        	public void onSkip() {
	        		// skip sync and launch to main activity
	        		Intent i = new Intent(LaunchScreen.this, ScreenRendererActivity.class);
	    			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			i.putExtra("name", "dashboard");
	    			Bundle extras = LaunchScreen.this.getIntent().getExtras();
	    			if(extras != null && extras.containsKey("user_sync")) {
	    				i.putExtra("user_sync", true);
	    			}
	    			LaunchScreen.this.startActivity(i);
	        		LaunchScreen.this.finish();
	        	}
	        	
	        	public void onAbort() {
	        		LaunchScreen.this.finish();
	        	}
	        });	
	    }
	}

	/**
	 * With the alternate look, status text that wraps is cut to the first line's length: if the
	 * first line ends at index 20, the text becomes characters 0-16 plus three dots, 20 characters
	 * in all.
	 */
	@Override
	public void updateStatus(String status) {
		if(alternateInterfaceEnabled){
			TextView tv = (TextView)findViewById(R.id.status_text_view_alt);
			tv.setText(status);
			if(tv.getLineCount() > 1){
				if(status.length() > 4){
					String truncatedStatus = status.substring(0, tv.getLayout().getLineEnd(0) - 3) + "...";
					tv.setText(truncatedStatus);
				}
			}
		}
		else{
			TextView tv = (TextView)findViewById(R.id.status_text_view);
			tv.setText(status);
		}
	}

	/**
	 * Progress callbacks from SyncEngine choose the same view set as updateStatus, based on
	 * alternateInterfaceEnabled.
	 */
	@Override
	public void setMaxProgress(int max) {
		ProgressBar pb;
		if(alternateInterfaceEnabled){
			pb = (ProgressBar)findViewById(R.id.progress_alt);
		}
		else{
			pb = (ProgressBar)findViewById(R.id.progress);
		}
		
		pb.setMax(max);
	}

	@Override
	public void setCurrentProgress(int progress) {
		ProgressBar pb;
		
		if(alternateInterfaceEnabled){
			pb = (ProgressBar)findViewById(R.id.progress_alt);
		}
		else{
			pb = (ProgressBar)findViewById(R.id.progress);
		}
		
		pb.setProgress(progress);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	} 
	
	/**
	 * Back does not leave the screen; it only requests cancellation and changes the status text.
	 */
	@Override
    public void onBackPressed() {
		cancelSync(null);
	}
	
	/**
	 * True exactly when the show record has sponsor_launch_url. With cache set, a cached copy is
	 * loaded only to test that it exists and is recycled at once; if no copy exists, caching of
	 * the URL is started.
	 */
	public static boolean hasLegacySponsorLaunch (Context ctx, boolean cache) {
		boolean result = false;
		// sponsor_launch_url indicates a legacy sponsor launch graphic; optionally make sure it is cached
		JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
		if (show != null && show.has("sponsor_launch_url")) {
			if (cache) {
				Bitmap img = ImageCaching.imageForURL(ctx, show.optString("sponsor_launch_url"), false);
				if (img == null) {
					ImageCaching.cacheURL(ctx, show.optString("sponsor_launch_url"), null);
				}
				else {
					img.recycle();
				}
			}
			result = true;
		}
		return result;
	}
    
    /**
     * Sets the shared SyncEngine.cancelled flag; v is not read, so onBackPressed passes null.
     */
    public void cancelSync(View v) {
    	SyncEngine.cancelled = true;
    	updateStatus(SyncEngine.localizeString(this, "Cancelling..."));
    }
    
    /**
     * A shell_update_check flag in the app-wide global_flags preferences is used once: it is
     * cleared, the app update check is skipped and the sync starts with download true. Otherwise
     * the update check runs first; continue or skip start the sync with download false, and abort
     * closes this screen.
     */
    public void appUpdateCheck() {
    	boolean shellUpdate = false;
    	
    	// the shell may request a forced update check
    	SharedPreferences appPrefs = ShellUtils.getAppPreferences(LaunchScreen.this, "global_flags", MODE_PRIVATE);
    	shellUpdate = appPrefs.getBoolean("shell_update_check", false);
    	
    	if(!shellUpdate) {
			SyncConveniences.performAppUpdateCheck(LaunchScreen.this, new SyncConveniences.SyncCheckCallback() {
				public void onContinue() {
					runSync(false);
				}
		
				public void onSkip() {
					runSync(false);
				}
				
				public void onAbort() {
		    		LaunchScreen.this.finish();
				}
			});
    	}
    	else{
    		appPrefs.edit().putBoolean("shell_update_check", false).commit();
    		runSync(true);
		}
    }
    
    /**
     * Registers this activity for progress before starting. It forces a full sync when the intent
     * has force_sync or the GCM preferences hold forceSync, and otherwise leaves the decision to
     * SyncEngine.autosync. Either way this activity is passed as the delegate, and syncDone is the
     * callback where the sync result arrives.
     */
    private void runSync(boolean download) {
		Bundle extras = this.getIntent().getExtras();
    	final SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(LaunchScreen.this, "GCM", MODE_PRIVATE);
    	
    	SyncEngine.setProgressDelegate(this, this);
    	if ((extras != null && extras.containsKey("force_sync")) || gcmPrefs.getBoolean("forceSync", false) == true) {
            SyncEngine.sync(this, this, false, download); // force sync
    	} else {
    		SyncEngine.autosync(this, this, false, download);
    	}
    }
}
