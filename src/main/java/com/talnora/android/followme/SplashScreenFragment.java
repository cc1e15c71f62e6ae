package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.agsconclave.R;

import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen sponsor graphic shown as a dialog, which closes itself after the sponsor resume
 * duration. The bitmap is static, so it is shared between instances: initialize on one instance
 * loads it, and the static show helpers check it before displaying.
 */
public class SplashScreenFragment extends DialogFragment {
	public static final String TAG = "SplashScreenFragment";
	public static final String SKIP = "skipSplashScreen";
	/**
	 * One single-thread executor is created lazily and reused for every close timer.
	 */
	private static ScheduledThreadPoolExecutor closeThread = null;
	private static boolean showingGraphic = false;
	
	View mainLayout;
	private static Bitmap scaledSponsor;
	/**
	 * Tracks the resumed state so the timed close only dismisses while the dialog is in the
	 * foreground.
	 */
	private boolean isResumed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mainLayout= inflater.inflate(R.layout.launch_screen, container, false);
		return mainLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a usable bitmap, no close timer is scheduled here.
		if (scaledSponsor != null && !scaledSponsor.isRecycled()) {
			//if we can create the bitmap, show the splash screen
			final ImageView imageView = (ImageView) mainLayout.findViewById(com.evernote.androidsdk.R.id.image);
			final Bitmap shownSponsor = scaledSponsor;
			
			try {
				Activity activity = getActivity();
				int screenWidth = SyncEngine.getScreenWidth(activity);
				int screenHeight = SyncEngine.getScreenHeight(activity);
				int sponsorWidth = scaledSponsor.getWidth();
				int sponsorHeight = scaledSponsor.getHeight();
				
				if ((sponsorWidth > screenWidth || sponsorHeight > screenHeight) && sponsorWidth == sponsorHeight) {
					// a square image larger than the screen is cropped around its center
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				else {
					// otherwise the image is stretched to fill the view
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				
				imageView.setImageBitmap(scaledSponsor);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (closeThread == null) {
				closeThread = new ScheduledThreadPoolExecutor(1);
			}
			
			//after some time, get rid of the splash screen
			closeThread.schedule(new Runnable() {
					public void run() {
						try {
							Activity activity = getActivity();
							if (activity != null && !activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {
									
									public void run() {
										// Dismissing is skipped once the fragment is detached,
										// hidden or paused. This avoids state errors after the
										// activity has saved its state.
										if (isAdded() && isVisible() && isResumed) {
											try {
												//clear out the bitmap from the image view
												imageView.setImageBitmap(null);
												
												dismiss();
												if (scaledSponsor == shownSponsor && !shownSponsor.isRecycled()) {
													shownSponsor.recycle();
													scaledSponsor = null;
												}
										    } catch (Exception ex) {
										    	ex.printStackTrace();
										    	FMApplication.handleSilentException(ex);
											}
										}
									}
								});
							}
							
							// This runs on the executor thread right after the dismiss is posted.
							// It clears the showing flag even when the activity is gone; the shared
							// bitmap is freed on the UI thread once this splash has been dismissed.
							try {
								showingGraphic = false;
							} catch (Exception ex) {
								ex.printStackTrace();
						    	FMApplication.handleSilentException(ex);
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
					    	FMApplication.handleSilentException(ex);
						}
					}
				}, getSponsorResumeDuration(getActivity()), TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Returns true when loading did not throw, even if no bitmap came back. Callers therefore
	 * check scaledSponsor separately. OutOfMemoryError is caught because a full-screen bitmap may
	 * not fit in memory.
	 */
	public boolean initialize(Context ctx) {
		showingGraphic = true;
		try {
			if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx)) {
				scaledSponsor = SponsorGraphics.loadNextSponsorBitmap(ctx);
			}
			else {
				JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
				JSONObject graphics = show.optJSONObject("graphics");
				scaledSponsor = SyncEngine.fullScreenImage(ctx, "sponsor", graphics, false);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
	    	FMApplication.handleSilentException(e);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();      		
	    	FMApplication.handleSilentException(e);
		}
		return false;
	}
	
	/**
	 * Shows the splash on return to the foreground only when the queue says enough time has passed
	 * or a rotating sponsor is due. Any existing "dialog" fragment is replaced.
	 */
	public static void handleResume(Activity activity) {
		if (SplashScreenFragment.Queue.hasQueue(activity)) {
			SplashScreenFragment frag = new SplashScreenFragment();
			if (frag.initialize(activity)) {
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
				Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
			    }
			    try {
			    	if (!activity.isFinishing()) {
						if (scaledSponsor != null && !scaledSponsor.isRecycled()) {//check to see that the bitmap was created successfully, if so, display it.  
							frag.show(ft, "dialog");
						}
			    	}
			    }
			    catch (IllegalStateException e) {
			    	//if show() is attempted, but the app is no longer active (in the background, for instance), it will throw java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState 
			    	e.printStackTrace();
			    }
			}
		}	
	}	
	
	public static void displaySplashScreen(Activity activity) {
		SplashScreenFragment frag = new SplashScreenFragment();
		if (frag.initialize(activity)) {
			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
			Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
		    }
		    try {
		    	if (!activity.isFinishing()) {
		    		if (scaledSponsor != null && !scaledSponsor.isRecycled()) {//check to see that the bitmap was created successfully, if so, display it.  
		    			frag.show(ft, "dialog");
					}
		    	}
		    }
		    catch (IllegalStateException e) {
		    	//if show() is attempted, but the app is no longer active (in the background, for instance), it will throw java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState 
		    	e.printStackTrace();
		    }
		}
	}
	
	public static class Queue {
		//grace period in the background before the splash screen is shown again
		private static final int BACKGROUND_ALLOWANCE_SECONDS = 1;
		
		public static void enqueue(Context ctx) {
			//If we don't have a brand, nothing has been synced so this is effectively a no op
			if (SyncEngine.abbreviation(ctx) != null) {
				//If there's no sponsor graphic, nothing's displayed and this is a no op
				if (LaunchScreen.hasLegacySponsorLaunch(ctx, false) && //is there a splash screen?
						SplashScreenFragment.getSponsorResumeDuration(ctx) >= BACKGROUND_ALLOWANCE_SECONDS) {
					
					SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editPrefs = prefs.edit();
					editPrefs.putLong("backgroundTime", (new Date()).getTime());
					editPrefs.commit();
				}
			}
		}
		
		public static void clear(Context ctx) {
			if (SyncEngine.abbreviation(ctx) != null) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.remove("backgroundTime");
				editPrefs.commit();
			}
		}
		
		public static boolean hasQueue(Context ctx) {
			boolean returnValue = false;
			
			//If we don't have a brand, nothing has been synced so there's no graphic to show and this is effectively a no op
			if (SyncEngine.abbreviation(ctx) != null) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				
				// The skip flag suppresses exactly one check and is reset as it is read.
				if (prefs.getBoolean(SKIP, false)) {
					prefs.edit().putBoolean(SKIP, false).commit();
				}
				else if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx)) {
					//If there are multiple sponsor graphics, it shouldn't depend on the background time
					//It should show every activity that is coming in fresh
					
					returnValue = SponsorGraphics.shouldShowGraphic(ctx);
				}
				else if (prefs.contains("backgroundTime")) {
					// The stored time is removed once it is read, so each stay in the background
					// can trigger the splash at most once.
					returnValue = false;
					Date now = new Date();
					Date backgroundTime = new Date();
					backgroundTime.setTime(prefs.getLong("backgroundTime", 0));
					long diffInMs = now.getTime() - backgroundTime.getTime();
					// Whole seconds are truncated, so 1900 ms counts as 1 second and does not
					// exceed the 1-second allowance, while 2500 ms counts as 2 and does.
					long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
					
					SharedPreferences.Editor editPrefs = prefs.edit();
					editPrefs.remove("backgroundTime");
					editPrefs.commit();
					
					if (diffInSec > BACKGROUND_ALLOWANCE_SECONDS) {
						//It was in the background for more than the allowed grace period. Let it show
						returnValue = true;
					}
				}
			}
			
			return returnValue;
		}
	}

	/**
	 * Configured seconds are converted to milliseconds. The default 1.5 gives 1500 ms.
	 */
	public static long getSponsorResumeDuration(Context ctx) {
		//get time the splash screen stays in view
		return (long) (SyncEngine.positiveFloatNamed(ctx, "sponsor_resume_duration", 1.5f) * 1000); //convert to milliseconds
	}
}
