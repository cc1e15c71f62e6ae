/*
 * Hosts the app's main tabbed screen: it decides when to sync shell data, runs that sync through
 * ShellUtils and builds the pager tabs from the synced settings. A refresh starts from
 * onActivityCreated or a SHOW_LIST_REFRESH local broadcast. It then passes a connectivity check
 * and, when online, a shell-data update and version check, and ends in startRefresh, which picks a
 * full refresh, a show-list-only update or a first-time refresh. ShellUtils reports back through
 * syncBegin and syncComplete; syncComplete clears refreshInProgress and calls updateList, which
 * themes the action bar, records lastSync, rebuilds the tabs and re-queues a periodic forced-show
 * check posted on the pager. The static fields refreshRequested, millisTillRepeat and alertTab are
 * shared by every instance in the process.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the three callback interfaces so that ShellUtils (refresh progress), the pages
 * (navigation, menus) and ShellController (show list display) can all call back into this
 * fragment.
 */
public class ShellFragment extends TimedFragment implements
		ShellUtils.ShellRefreshDelegate, Page.ParentController, ShellController.ShellFragmentHandler {

	/**
	 * Assigned to the base class's fragmentTag in the constructor.
	 */
	public static final String BASE_TAG = "ShellScreenRendererFragment";
	public static final String CAPTION_CONTEXT = "Msa";
	/**
	 * Created lazily by showProgressDialog and then reused. dismissSyncIndicator checks whether it
	 * is showing to choose between dismissing it and broadcasting shell_sync_complete.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Set to true just before ShellUtils.refreshShell is called, and cleared in syncComplete or
	 * when the progress dialog is cancelled. While it is true, startRefresh skips its branches
	 * that start work, and the forced-show loop skips its task but keeps rescheduling.
	 */
	private boolean refreshInProgress;
	/**
	 * Static so that updateAlertBadge can reach it without an instance. It is assigned only when
	 * setupTabbar builds an alerts tab.
	 */
	public static Tab alertTab;

	// Tab Bar
	ViewPager pager;
	ImageView moreButton;
	View tabControlWrapper;
	TabWidget tabWidget;
	SharedPreferences prefs;
	PagerTabController tabController;
	PagerTabBar tabBar;

	/**
	 * Set by setRefreshRequested or by a "shellRefresh" fragment argument. It forces a refresh on
	 * the next startRefresh even when the sync interval has not elapsed, and that call always
	 * clears it, whichever branch it takes.
	 */
	private static boolean refreshRequested = false;

	/**
	 * Period of the forced-show check in milliseconds, derived in updateList from the settings'
	 * forcedRepeatPeriod in minutes. At 0 no check is queued.
	 */
	private static long millisTillRepeat = 0;
	/**
	 * Preferences file that holds the lastSync timestamp read by startRefresh and syncTimeElasped.
	 */
	private static final String PREFS_NAME = "SlugPrefs";

    /**
     * Self-rescheduling check built in onResume. Each run re-posts itself only while this field
     * still refers to it.
     */
    private Runnable forcedShowCheck;
	protected ShellController shellController;

	// Constants for LocalBroadcastManager
	public static final String SHOW_LIST_REFRESH = "SHOW_LIST_REFRESH";

	/**
	 * Re-runs refreshShell whenever onShowListUpdated is broadcast. The run is in background mode
	 * when the "backgroundShellDataSync" feature is enabled.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SHOW_LIST_REFRESH))
			{
				boolean backgroundSyncEnabled = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
				refreshShell(backgroundSyncEnabled);
			}
		}
	};

	/**
	 * Static entry point that lets other code trigger a refresh in any ShellFragment whose
	 * receiver is registered with the process-wide LocalBroadcastManager, without holding a
	 * reference to it.
	 */
	public static void onShowListUpdated(final Context ctx)
	{
		// Send shell refresh notification using LocalBroadcastManager
		Intent intent = new Intent(SHOW_LIST_REFRESH);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * The controller is created here and told to report to this fragment before any view exists.
	 * setupTabbar later gives it its show-list handler.
	 */
	public ShellFragment() {
		fragmentTag = BASE_TAG;
		enableBackButton = false;
		shellController = new ShellController();
		shellController.setShellFragmentHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class inflates the tabbed_pager layout into parentView, and the view lookups
		// below depend on that.
		super.onCreateView(inflater, container, savedInstanceState, R.layout.tabbed_pager);

		pager = (ViewPager) parentView.findViewById(R.id.pager);
		// ViewPager treats a limit below 1 as 1, so one page on each side of the current page is
		// still kept alive.
		pager.setOffscreenPageLimit(0);
		tabControlWrapper = parentView.findViewById(R.id.tab_controls);
		tabWidget = (TabWidget) parentView.findViewById(R.id.tabbar);
		moreButton = (ImageView) parentView.findViewById(R.id.more_button);

		return parentView;
	}

	/**
	 * Order matters here: prefs must be loaded and the receiver registered before refreshShell
	 * runs, because startRefresh reads prefs and later refreshes arrive through the receiver.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		prefs = ShellUtils.getShellSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);

		Bundle bundle = this.getArguments();

		if (bundle != null) {
			if (bundle.containsKey("shellRefresh")) {
				// Stored in the static field, so the request also applies to the startRefresh that
				// this onActivityCreated triggers.
				refreshRequested = this.getArguments().getBoolean("shellRefresh", false);
			}
		}

		// But don't show by default; it will show after a successful sync
		actionBar.hide();

        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(SHOW_LIST_REFRESH));

		// First refresh for this fragment. It uses the same background flag as the broadcast
		// receiver.
		boolean backgroundSyncEnabled = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
		refreshShell(backgroundSyncEnabled);
	}

    /**
     * Pausing the tab controller lets the current page stop its own work while the fragment is
     * hidden.
     */
    public void onPause() {
        super.onPause();
        // Clearing this stops the self-rescheduling loop on its next run.
        forcedShowCheck = null;
        if(tabController != null) {
            tabController.pause();
        }
    }

	/**
	 * Refreshes the current page, then creates a new forced-show runnable, because onPause set the
	 * field to null. The old runnable, if still queued, sees that the field no longer refers to it
	 * and stops.
	 */
	public void onResume() {
		super.onResume();
		if (tabController != null) {
			tabController.updatePage();
		}

        if( forcedShowCheck == null ) {
            forcedShowCheck = new Runnable() {
                public void run() {
                    try {
                        // The identity check ends the loop for a runnable replaced by a later
                        // onResume, or dropped by onPause, at its next run.
                        if(pager != null && millisTillRepeat>0 && forcedShowCheck == this) {
                            if( !refreshInProgress )
                                new ShellUtils.ForcedShowTask(activity,ShellFragment.this).execute();
                            // The check re-posts even while a refresh is running, so the loop
                            // survives; only the ForcedShowTask is skipped for that cycle.
                            pager.postDelayed(this, millisTillRepeat);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Rollbar.reportException(e);
                    }
                }
            };
        }

		// Has no effect until updateList has set millisTillRepeat above 0.
		startForcedShowChecking();
	}

    /**
     * Unregisters the receiver registered in onActivityCreated, so broadcasts no longer reach a
     * destroyed fragment.
     */
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

	/**
	 * Queues forcedShowCheck once, replacing a run already queued. It does nothing while a refresh is running,
	 * before the pager exists, or while millisTillRepeat is 0. forcedShowCheck is null between
	 * onPause and onResume, so a run queued before a pause is dropped.
	 */
	private void startForcedShowChecking() {
		if(!refreshInProgress && pager != null && millisTillRepeat>0 && forcedShowCheck != null) {
			try {
				// Removing first keeps one copy in the queue, for example when onResume and then
				// updateList both call this method.
				pager.removeCallbacks(forcedShowCheck);
				pager.postDelayed(forcedShowCheck, millisTillRepeat);
			} catch (Exception e) {
				e.printStackTrace();
                Rollbar.reportException(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Only the visible fragment re-lays out its current page after a rotation or other
		// configuration change.
		if (isActiveFragment() && tabController != null) {
			tabController.updatePage();
		}
	}

	/**
	 * With a connection and no captive portal, the flow goes through the version check. Offline
	 * with cached shell data, startRefresh runs and re-checks the connection itself. Offline on
	 * first launch there is nothing to display, so the dialog's OK button finishes the activity.
	 */
	@Override
	public void refreshShell(final boolean inBackground)
	{
		// Captured before the asynchronous connectivity check, so firstLaunch reflects the state
		// at the moment the refresh was requested.
		final boolean firstLaunch = ShellUtils.getShellData(activity) == null;

		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean hasConnection, boolean captiveWifi) {
				if (hasConnection && !captiveWifi) {
					runVersionCheck(inBackground);
				} else {
					if (!firstLaunch) {
						startRefresh(inBackground);
					} else if (captiveWifi) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
						builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
						builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							}
						);
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
						builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
						builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.finish();
								}
							}
						);
						builder.show();
					}
				}

				// Written on every connectivity outcome, including the cases that end in a dialog.
				SharedPreferences prefs = ShellUtils.getAppPreferences(activity, "global_flags", Context.MODE_PRIVATE);
				prefs.edit().putBoolean("shell_update_check", true).commit();
			}
		});
	}

	/**
	 * Fetches fresh shell data off the UI thread. A non-null result counts as success. Any
	 * exception is printed and treated as failure, and the flow then falls back to startRefresh
	 * with the cached data. Success goes through doVersionCheck, which may stop at an update
	 * prompt.
	 */
	private void runVersionCheck(final boolean inBackground) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			public Boolean doInBackground(Void... params) {
				JSONObject shellSettings = null;
				try {
					shellSettings = ShellUtils.updateShellData(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return (shellSettings != null);
			}

			@Override
			public void onPostExecute(Boolean updateSuccess) {
				if (updateSuccess) {
					doVersionCheck(inBackground);
	            } else {
	            	startRefresh(inBackground);
	            }
			}
		}.execute();
	}

	/**
	 * Branches, in order. With shell data and lastSync stored: a full refresh when the sync
	 * interval has elapsed; the same when refreshRequested is set; otherwise only a show-list
	 * update. With no shell data or no lastSync: a connectivity check and a refresh passing true
	 * where the other branches pass false. Every branch is skipped while refreshInProgress is
	 * true, except the last one, which does not check it.
	 */
	private void startRefresh(final boolean inBackground) {
		if (ShellUtils.getShellData(activity) != null
				&& prefs.contains("lastSync")) {
			// syncTimeElasped compares the stored lastSync with the forcedSyncHours interval.
			if (!refreshInProgress && syncTimeElasped()) {

				if (inBackground) {
					// Send notification using LocalBroadcastManager
					Intent intent = new Intent("shell_sync_started");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}

				// The second argument is the inverse of inBackground. The connectivity check runs
				// again after the show list is updated, so the full refresh starts only if the
				// connection is still usable.
				ShellUtils.updateShowList(activity, inBackground ? false : true, new ShellUtils.UpdateShowListDelegate() {

					@Override
					public void showListUpdateComplete(List<FMShow> showList) {
						ConnectivityCheck.isConnected(
                                activity,
		    					new ConnectivityCheck.ConnectivityDeterminedListener2() {
		    						@Override
		    						public void onConnectionDetermined(boolean hasConnection, boolean captiveWifi) {
		    							// Offline outcomes here only dismiss the sync indicator,
		    							// because the show list was already updated and cached
		    							// data remains on screen.
		    							if (hasConnection && !captiveWifi) {
                                            refreshInProgress = true;
                                            ShellUtils.refreshShell(activity, ShellFragment.this, false, false,
                                                    ShellFragment.this, false);
		    							} else if (captiveWifi) {
		    								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    								builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
		    								builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
		    								builder.setPositiveButton("OK",
		    									new DialogInterface.OnClickListener() {
		    										@Override
		    										public void onClick(DialogInterface dialog, int which) {
		    											dismissSyncIndicator();
		    										}
		    									}
		    								);
		    								builder.show();
		    							} else {
		    								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    								builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
		    								builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
		    								builder.setPositiveButton("OK",
		    									new DialogInterface.OnClickListener() {
		    										@Override
		    										public void onClick(DialogInterface dialog, int which) {
		    											dismissSyncIndicator();
		    										}
		    									}
		    								);
		    								builder.show();

		    							}
		    						}
        				    	}
                            );
	                    }
			    });
			} else if (!refreshInProgress && refreshRequested) {

				// Reached when the sync interval has not elapsed but a refresh was explicitly
				// requested. Apart from clearing refreshRequested, it behaves like the branch
				// above.
				if (inBackground) {
					// Send notification using LocalBroadcastManager
					Intent intent = new Intent("shell_sync_started");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}

				ShellUtils.updateShowList(activity, inBackground ? false : true, new ShellUtils.UpdateShowListDelegate() {

					@Override
					public void showListUpdateComplete(List<FMShow> showList) {
						ConnectivityCheck.isConnected(
                                activity,
		    					new ConnectivityCheck.ConnectivityDeterminedListener2() {
		    						@Override
		    						public void onConnectionDetermined(boolean hasConnection, boolean captiveWifi) {
		    							if (hasConnection && !captiveWifi) {
		    								// startRefresh has already cleared this flag
		    								// synchronously before this callback runs; clearing it
		    								// again here keeps the branch correct on its own.
		    								refreshRequested = false;
		    								refreshInProgress = true;
			    		    		        ShellUtils.refreshShell(activity, ShellFragment.this, false, false,
                                                    ShellFragment.this, false);
		    							} else if (captiveWifi) {
		    								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    								builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
		    								builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
		    								builder.setPositiveButton("OK",
		    									new DialogInterface.OnClickListener() {
		    										@Override
		    										public void onClick(DialogInterface dialog, int which) {
		    											dismissSyncIndicator();
		    										}
		    									}
		    								);
		    								builder.show();
		    							} else {
		    								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    								builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
		    								builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
		    								builder.setPositiveButton("OK",
		    									new DialogInterface.OnClickListener() {
		    										@Override
		    										public void onClick(DialogInterface dialog, int which) {
		    											dismissSyncIndicator();
		    										}
		    									}
		    								);
		    								builder.show();
		    							}
		    						}
        				    	}
                            );
	                    }
			    });
			} else if (!refreshInProgress) {
				// Update the show list.
				ShellUtils.updateShowList(activity, false,
                        new ShellUtils.UpdateShowListDelegate() {

					@Override
					public void showListUpdateComplete(List<FMShow> showList) {
						// The dialog is dismissed before syncComplete runs. syncComplete then
						// calls dismissSyncIndicator, which finds no dialog showing and broadcasts
						// shell_sync_complete.
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						// Completion is reported as a successful, non-first sync, so updateList
						// themes the action bar, stamps lastSync and rebuilds the tabs.
						syncComplete(false, true, showList);
					}
				});

				// The dialog is shown only after updateShowList has been started; its completion
				// callback above dismisses the dialog only if it is showing at that moment.
				if (!inBackground) {
					showProgressDialog();
				} else {
					// Send notification using LocalBroadcastManager
					Intent intent = new Intent("shell_sync_started");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}

                // Forced show code
                new ShellUtils.ForcedShowTask(activity, this).execute();
			}
		} else {
			// No shell data or no lastSync is stored, so there is nothing usable to fall back on.
			// The offline dialogs here therefore finish the activity instead of dismissing an
			// indicator.
			ConnectivityCheck.isConnected(
                    activity,
	    			new ConnectivityCheck.ConnectivityDeterminedListener2() {
	    				@Override
	    				public void onConnectionDetermined(boolean hasConnection, boolean captiveWifi) {
							// The start broadcast goes out before the connectivity outcome is
							// known, including the cases that end in a dialog.
							if (inBackground) {
								// Send notification using LocalBroadcastManager
								Intent intent = new Intent("shell_sync_started");
								LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
							}

							if (hasConnection && !captiveWifi) {
								refreshInProgress = true;
								// The action bar stays hidden until a successful sync reaches
								// updateList, which shows it.
								actionBar.hide();
                                ShellUtils.refreshShell(activity, ShellFragment.this, true, false,
                                        ShellFragment.this, false);
							} else if (captiveWifi) {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"));
								builder.setMessage(SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
								builder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											activity.finish();
										}
									}
								);
								builder.show();
	    					} else {
	    						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    						builder.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
	    						builder.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
	    						builder.setPositiveButton("OK",
	    							new DialogInterface.OnClickListener() {
	    								@Override
	    								public void onClick(DialogInterface dialog, int which) {
	    									activity.finish();
	    								}
	    							}
	    						);
	    						builder.show();
	    					}
	    				}
	    		    }
                );
		}
		// Runs synchronously, before any asynchronous callback above, so a request is consumed by
		// one call whichever branch it takes.
		refreshRequested = false;
	}

	/**
	 * Exactly one signal is sent: it dismisses the progress dialog when one is showing, and
	 * otherwise broadcasts shell_sync_complete for listeners of the background sync.
	 */
	protected void dismissSyncIndicator()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		else
		{
			Intent intent = new Intent("shell_sync_complete");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	/**
	 * Posts to the UI thread so that callers on any thread can start the dialog. The dialog
	 * appears when a splash screen is supplied or background sync is disabled; otherwise progress
	 * is signalled only by the start and complete broadcasts.
	 */
	@Override
	public void syncBegin(boolean firstSync, final AsyncTask refreshTask,
			final Dialog splashScreen) {
		boolean backgroundSyncEnabled = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
		if(splashScreen != null || !backgroundSyncEnabled) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressDialog(refreshTask, splashScreen);
				}
			});
		}
	}

	@Override
	public void syncComplete(boolean firstSync, boolean success, List<FMShow> showList) {
		// Cleared before updateList, because updateList ends in startForcedShowChecking, which
		// queues nothing while a refresh is in progress.
		refreshInProgress = false;
		updateList(success, showList);

		if (!success) {
			// A failed sync still runs updateList above, so the cached tabs are rebuilt before the
			// error is shown. The sync indicator is dismissed after the error has been raised.
			Utils.showConnectionError(
                    activity,
					SyncEngine
						.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"),
					SyncEngine
						.localizeString(
							activity,
							"serverConnectionErrorBody",
							"The app is unable to connect to our servers at this time, please try again in a few minutes."),
					true, firstSync
			);
		}
		dismissSyncIndicator();
	}

	/**
	 * Tabs and title are rebuilt only when shell data exists and this fragment is active. Theme,
	 * lastSync, show list display and action bar visibility change only on success.
	 */
	public void updateList(boolean success, List<FMShow> showList) {
		final JSONObject shellData = ShellUtils.getShellData(activity);

		if (shellData != null) {
			if (isActiveFragment()) {
				setActionBarTitle(shellData.optString("name"));
				setupTabbar(showList);
			}
		}

		if (success) {
            Map<String, ThemeVariable> theme = SyncEngine.getThemeVariables(activity);
                if (theme != null && theme.containsKey("secondary-theme-color")) {
                    // Theme values must be color strings that Color.parseColor accepts, such as
                    // "#RRGGBB"; the second branch is the fallback when the theme has no secondary
                    // color.
                    actionBar.setBackgroundColor(Color.parseColor(theme.get("secondary-theme-color").value));
                } else {
                    actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
                }

			Calendar now = Calendar.getInstance();
			SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(
                    activity, PREFS_NAME, Context.MODE_PRIVATE).edit();
			// Read back by syncTimeElasped, so only successful syncs restart the forcedSyncHours
			// interval.
			editor.putLong("lastSync", now.getTimeInMillis());
			editor.commit();

			shellController.displayShowList(showList);

			actionBar.show();
		}

		try {
            // Any exception here, such as a missing settings object or a missing
            // forcedRepeatPeriod, is reported. millisTillRepeat then keeps its previous value,
            // which it also keeps when forcedShowCode is absent or empty.
            JSONObject settings = shellData.getJSONObject("settings");
            if (settings.has("forcedShowCode")
                    && settings.optString("forcedShowCode", "").length() > 0) {
                long millis = settings.getLong("forcedRepeatPeriod");
                // Converts minutes to milliseconds; for example, a forcedRepeatPeriod of 30 gives
                // 30 * 60 * 1000 = 1,800,000.
                millisTillRepeat = millis * 60 * 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }

        // Runs after every list update; the one periodic check is queued again when
        // millisTillRepeat is positive and no refresh is running.
        startForcedShowChecking();
	}

	/**
	 * Rebuilds the action bar menu from scratch so that it reflects the menu items of the page now
	 * current.
	 */
	@Override
	public void updateActionBar(String title) {
		setActionBarTitle(title);

		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	/**
	 * This override and the following ones let pages and the shell controller navigate through the
	 * fragment without needing a reference to its activity.
	 */
	@Override
	public void launchFragment(Fragment fragment) {
		addFragment(fragment);
	}

	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void launchActivity(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void finishActivity() {
		getActivity().finish();
	}

	@Override
	public void handleUrl(String url) {
	    // The URL string is parsed into a Uri and handed to PanesURILauncher along with this
	    // fragment.
	    PanesURILauncher.launchUri(activity, Uri.parse(url), this);
	}

	/**
	 * The current page supplies the menu items. Nothing is added before setupTabbar has created
	 * the tab controller.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		if (tabController != null) {
			Page currentTab = tabController.getCurrentPage();
			if (currentTab != null) { // Will only be null if called before
										// setupTabbar
				currentTab.updateMenuItems(items);
			}
		}
	}

	@Override
	public Context getContext() {
		// getActivity returns null while the fragment is not attached to an activity.
		return getActivity();
	}

	public void runOnUiThread(Runnable action) {
		getActivity().runOnUiThread(action);
	}

	/**
	 * Builds one page and one tab per entry of the settings' "tabbar-config", in config order. An
	 * entry whose target is "selectShow", "alerts", a screen name found in the shellScreens table,
	 * or a string containing "://" gets a page; other entries are skipped. Without any config
	 * entries, an optional alerts tab and a show list tab are used. A tab controller that already
	 * exists is reused, and the previously selected tab is restored by name.
	 */
	protected void setupTabbar(List<FMShow> showList)
	{
		Map<String, String> tabCaptions = new LinkedHashMap<String, String>();
		List<String> tabNames = new ArrayList<String>();

		// Maps screen name to title; only the names are checked below.
		Map<String, String>validScreenNames = new HashMap<String, String>();

		try {
			ShowDatabase db = FMDatabase.getDatabase(activity);
			if (db != null) {
				QueryResults qr = db.rawQuery("SELECT name, title FROM shellScreens", null);
				if (qr != null) {
					while (qr.moveToNext()) {
						validScreenNames.put(qr.getString(0), qr.getString(1));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
            Rollbar.reportException(e);
		}

		// Insertion order is kept, so the pages come out in the same order as the tabs list built
		// alongside them.
		final Map<String, Page> pageList = new LinkedHashMap<String,Page>();

		List<Tab> tabs = new ArrayList<Tab>();

		JSONObject shellData = ShellUtils.getShellData(activity);
		JSONObject settings = shellData.optJSONObject("settings");
		JSONArray shellTabsData = settings.optJSONArray("tabbar-config");

		ArrayList<ShellAlert> shellAlerts = null;
		ArrayList<ShellAlert> unreadShellAlerts = null;
		// Becomes the badge count on the alerts tab; it stays 0 when the shellAlerts feature is
		// off or no unread list is returned.
		int unreadAlertCount = 0;
		if (SyncEngine.isFeatureEnabled(activity, "shellAlerts", false))
		{
			shellAlerts = AlertConveniences.getShellAlerts(activity, true);
			unreadShellAlerts = AlertConveniences.getShellAlerts(activity, false);

			if( unreadShellAlerts != null )
				unreadAlertCount =  unreadShellAlerts.size();
		}

		if (shellTabsData != null && shellTabsData.length() >= 1) {
			for (int i = 0; i < shellTabsData.length(); i++) {
				JSONObject tabData = shellTabsData.optJSONObject(i);
				String tabType = tabData.optString("target");
				String tabIconPath = Utils.resourcePathForImage(activity, tabData.optString("image"));
				String tabCaption = tabData.optString("caption");

				// The selectShow page is also registered as the controller's show-list handler, so
				// displayShowList reaches it.
				if ("selectShow".equals(tabType)) {
					// TODO: I18N Caption (Selectshow)
					ShellScreenRenderer page = new ShellScreenRenderer(this, shellController, "selectShow", "selectShow");
					pageList.put("selectShow", page);
					shellController.setShowListHandler(page);
					tabs.add(new Tab("selectShow", tabCaption, tabIconPath));
				} else if ("alerts".equals(tabType)) {
					// The alerts tab is added only when at least one alert exists; its badge
					// starts at the unread count.
					if (shellAlerts != null && shellAlerts.size() > 0) {
						pageList.put("alertList", new ShellAlertListPage(this));
						alertTab = new Tab("alertList", ShellUtils.localizeString(activity, "Alerts"), R.drawable.alerts, unreadAlertCount);
						tabs.add(alertTab);
					}
				} else if (validScreenNames.containsKey(tabType)) {
					// The tab target doubles as the screen name.
					pageList.put(tabType,
							new ShellScreenRenderer(
                                    this,
									shellController,
									tabCaption,
									tabType
							)
					);
					tabs.add(new Tab(tabType, tabCaption, tabIconPath));
				} else if (tabType.contains("://")) {
					pageList.put(
							tabType,
							new UrlPage(this, tabCaption, tabType,
									!tabData.optBoolean("hideControls", false),
									tabData.optBoolean("alwaysReload", false)));
					tabs.add(new Tab(tabType, tabCaption, tabIconPath));
				}
			}
		} else {
			// The default layout puts the alerts tab, when there are alerts, ahead of the show
			// list tab.
			if( shellAlerts != null && shellAlerts.size() > 0) {
				pageList.put("alertList", new ShellAlertListPage(this));
				alertTab = new Tab("alertList", ShellUtils.localizeString(activity, "Alerts"), R.drawable.alerts, unreadAlertCount);
				tabs.add(alertTab);
			}

			// Default tab setup if the shell config has no tabs.
			// TODO: I18N Caption (Selectshow)
			ShellScreenRenderer page = new ShellScreenRenderer(this, shellController, "selectShow", "selectShow");
			pageList.put("selectShow", page);
			shellController.setShowListHandler(page);
			tabs.add(new Tab("selectShow", "Show List", R.drawable.home_white));
		}

        String currentPageName = null;
        // The first call creates the controller. Later calls keep it, remember the current page
        // name and swap in the new pages.
        if (tabController == null) {
            tabController = new PagerTabController(activity, pager, pageList);
        } else {
            currentPageName = tabController.getCurrentName();
            tabController.updatePages(activity, pageList);
        }

		tabBar = new ShellTabBar(activity, tabController, tabs);
		// TODO: Not sure this belongs here. We can pass the controls into
		// tabBar, it seems appropriate
		tabBar.setTabWidget(tabWidget);
		tabBar.setMoreButton(moreButton);

        // Restore the previous tab, if present.
		if(currentPageName != null) {
            // For example, if "alertList" was showing and is still among the new pages, its new
            // index is loaded; if it was dropped, the first tab is loaded.
            if(tabController.getPageIndex(currentPageName) > -1)
                tabBar.load(tabController.getPageIndex(currentPageName));
            else
                tabBar.load(0);
        }
        else
            tabBar.load(0);

		// Ensure that modified data is displayed in the currently visible list.
		tabWidget.post(new Runnable() {
			public void run() {
				// Posted to the tab widget's queue so that the list is pushed to the show-list
				// handler after the tab bar has loaded its page.
				shellController.displayShowList(showList);
			}
		});

		// With a single tab, the whole tab controls area is hidden.
		if (tabs.size() > 1) {
			tabControlWrapper.setVisibility(View.VISIBLE);
		} else {
			tabControlWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Tab bar with built-in default size and colors that the theme's "msa-" variables can
	 * override.
	 */
	protected class ShellTabBar extends PagerTabBar {
	    private static final int HEIGHT_DEFAULT = 49;
	    private static final String BG_DEFAULT = "#fffa9f07";
		private static final String FG_DEFAULT = "#ff80f8c6";
		private static final String HIGHLIGHT_DEFAULT = "#ffff0095";

		public ShellTabBar(Context context, PagerTabController controller,
				List<Tab> tabs) {
			super(context, controller, tabs);
			// The default height is given in dp and converted to pixels for this device.
			height = Utils.dpToPx(activity, HEIGHT_DEFAULT);
			bgColor = Color.parseColor(BG_DEFAULT);
			fgColor = Color.parseColor(FG_DEFAULT);
			highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
		}

		@Override
		protected void updateThemeValues() {
			Map<String, ThemeVariable> theme = SyncEngine.getThemeVariables(activity);

			if (theme != null)
			{

				if (theme.containsKey("msa-light-tab-bar-bg")) {
					bgColor = Color.parseColor(theme.get("msa-light-tab-bar-bg").value);
				} else {
					bgColor = Color.parseColor(BG_DEFAULT);
				}

				if (theme.containsKey("msa-light-tab-bar-fg")) {
					fgColor = Color.parseColor(theme.get("msa-light-tab-bar-fg").value);
				} else {
					fgColor = Color.parseColor(FG_DEFAULT);
				}

				if (theme.containsKey("msa-tab-bar-highlight")) {
					highlight = Color.parseColor(theme.get("msa-tab-bar-highlight").value);
				} else {
					highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
				}

                // The height variable must be an integer number of dp; Integer.valueOf throws on
                // any other text.
                if (theme.containsKey("msa-tab-bar-height")) {
                    height = Utils.dpToPx(
                            activity,
                            Integer.valueOf(theme.get("msa-tab-bar-height").value)
                    );
                } else {
                    height = Utils.dpToPx(activity, HEIGHT_DEFAULT);
                }
			}
		}

	}

	@Override
	protected void showProgressDialog() {
		showProgressDialog(null, null);
	}
	/**
	 * Reuses the single dialog, showing it again if it is hidden. The cancel listener is attached
	 * only when the dialog is first created, so it keeps the refreshTask and splashScreen from
	 * that first call. Cancelling stops the task, closes the splash, clears refreshInProgress and
	 * passes null to displayShowList.
	 */
	protected void showProgressDialog(final AsyncTask refreshTask,
			final Dialog splashScreen) {
		try {
			if (progressDialog != null) {
				if (!progressDialog.isShowing())
					progressDialog.show();
			} else {
				progressDialog = ProgressDialog.show(activity,
						ShellUtils.localizeString(activity, "Syncing"), ShellUtils
								.localizeString(activity, "Please Wait"), true,
						true, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (refreshTask != null
										&& !refreshTask.isCancelled())
									refreshTask.cancel(true);
								if (splashScreen != null
										&& splashScreen.isShowing())
									splashScreen.dismiss();

								refreshInProgress = false;
								shellController.displayShowList(null);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
            Rollbar.reportException(e);
		}
	}
	/**
	 * When an update is required, both buttons finish the activity and the dialog cannot be
	 * dismissed any other way. When an update is only available, "Not Now" carries on with
	 * startRefresh. With no update, startRefresh runs directly.
	 */
	private void doVersionCheck(final boolean inBackground) {

		if (ShellUtils.isUpdateAvailable(activity)) {
			if (ShellUtils.isUpdateRequired(activity)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "updateRequiredTitle",
						"An update is required"));
				builder.setMessage(SyncEngine.localizeString(activity, "updateRequiredMessage",
						"An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Chooses between opening the app's store listing and opening the
								// app's page on the sync server in a browser.
								if (SyncEngine.checkIfMarketAccess(activity)) {
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/search?q=pname:"
													+ activity.getPackageName()));

									dialog.dismiss();
									startActivity(goToMarket);
									activity.finish();
								} else {

									Intent openBrowser = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://"
													+ SyncEngine
															.getServerUrl(activity)
													+ "/"
													+ SyncEngine.slug(activity)
													+ "/android"));

									dialog.dismiss();
									startActivity(openBrowser);
									activity.finish();
								}
							}
						});

				builder.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								dialogInterface.dismiss();
								activity.finish();
							}
						});
				// Not cancelable, so the back button cannot skip a required update.
				builder.setCancelable(false);

				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity,
						"updatedAvailableTitle", "An update is available"));
				builder.setMessage(SyncEngine.localizeString(activity,
						"updateAvailableMessage",
						"An update to this application is available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (SyncEngine.checkIfMarketAccess(activity)) {
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/search?q=pname:"
													+ activity.getPackageName()));
									startActivity(goToMarket);
									activity.finish();
								} else {

									Intent openBrowser = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://"
													+ SyncEngine
															.getServerUrl(activity)
													+ "/"
													+ SyncEngine.slug(activity)
													+ "/android"));

									startActivity(openBrowser);
									activity.finish();
								}
							}
						});
				builder.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"),
						new DialogInterface.OnClickListener() {

							// Choosing "Not Now" on an optional update carries on with the normal
							// refresh.
							@Override
							public void onClick(DialogInterface dialog, int id) {

								startRefresh(inBackground);
								dialog.cancel();
							}
						});

				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		} else {
			startRefresh(inBackground);
		}

	}

	/**
	 * The hours are truncated to whole hours before conversion; for example, a forcedSyncHours of
	 * 8.9 gives 8 hours, so with lastSync at time T the result is true once the current time
	 * passes T + 28,800,000 ms. A missing lastSync reads as 0, which has always elapsed.
	 */
	private boolean syncTimeElasped() {
		Date date = new Date();
		Long currentTime = date.getTime();
		float forcedSyncHours = SyncEngine.positiveFloatNamed(activity,
				"forcedSyncHours", 8f);
		long syncElaspedTimeInHours = (long) forcedSyncHours;
		long savedTime = prefs.getLong("lastSync", 0);
		Long futureDatedTime = savedTime + syncElaspedTimeInHours * 60L * 60L
				* 1000L;

		return futureDatedTime < currentTime;
	}

	/**
	 * Takes effect at the next startRefresh call of any instance, because the flag is static.
	 */
	public static void setRefreshRequested() {
		refreshRequested = true;
	}

	/**
	 * Recounts the unread alerts and updates the badge on the last alerts tab built. A count of 0
	 * hides the badge view; any other count only sets its text and leaves its visibility as it is.
	 * Exceptions are printed and otherwise ignored.
	 */
	public static void updateAlertBadge(Context context)
	{
		try {
			if (alertTab != null)
			{
				ArrayList<ShellAlert> unreadShellAlerts = AlertConveniences.getShellAlerts(context, false);

				if( unreadShellAlerts != null )
					alertTab.badge =  unreadShellAlerts.size();


				if (alertTab.badge == 0)
				{
					alertTab.badgeTextView.setVisibility(View.GONE);
				}
				else
				{
					alertTab.badgeTextView.setText(String.valueOf(alertTab.badge));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
