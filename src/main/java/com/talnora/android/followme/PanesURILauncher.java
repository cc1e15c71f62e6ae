/*
 * Dispatches app URIs to screens and activities inside a multi-pane host. launchUri rewrites the
 * URI through SyncEngine.parseFmid and then parseSecureId, drops an about:blank result, and acts
 * only when the caller is a PanesActivity. It then branches on the scheme: the app's own scheme
 * goes either to dashboard handling or to a dispatch over the host and path segments, web schemes
 * go to deep-link, PDF or in-app browser handling, and other schemes go to FMUriLauncher. The two
 * static fields hold the activity and source fragment that addFragment and openInMenu read, so
 * launchUri or launchFragment must set them first. Started as an activity, the class forwards its
 * intent URI to another activity and finishes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves two roles: a set of static routing helpers called from anywhere in the app, and a
 * short-lived activity whose onCreate only forwards the incoming intent's URI and then finishes.
 */
public class PanesURILauncher extends FragmentActivity {

    /**
     * Shared routing state: the activity most recently given to launchUri (only when it was a
     * PanesActivity) or to launchFragment. addFragment, openInMenu(Fragment) and several callbacks
     * read it later, so it keeps pointing at the last caller's activity between calls.
     */
    private static Activity mActivity;
    /**
     * The fragment that new fragments are pushed from. launchUri and launchFragment overwrite it,
     * and addFragment may replace it with the host's active fragment when it is null or is the
     * menu fragment.
     */
    private static Fragment mCurrentFragment;

    /**
     * Shorthand for the full overload with no original string. The original string is only used
     * further down by logUrl handling, the hunt code entry branch and the FMUriLauncher fallback.
     */
    public static void launchUri(Activity activity, Uri uri, Fragment currentFragment) {
        launchUri(activity, uri, null, currentFragment);
    }
    /**
     * Opens a ready-made fragment without any URI parsing. The activity is cast to PanesActivity
     * when no source fragment is given, so callers must pass a PanesActivity in that case. A null
     * currentFragment falls back to the delegate's active fragment before the fragment is added.
     */
    public static void launchFragment(Activity activity, Fragment fragmentToOpen, Fragment currentFragment) {
        mActivity = activity;
        if (currentFragment == null) {
            mCurrentFragment = ((PanesActivity) mActivity).mDelegate.getActiveFragment();
        } else {
            mCurrentFragment = currentFragment;
        }
        addFragment(fragmentToOpen, null);
    }
    /**
     * Main router. A null URI does nothing. Callbacks and the unlock, logUrl, iBeacon and
     * deep-link paths all re-enter this method with a derived URI, so one user action can pass
     * through it several times.
     */
    public static void launchUri(Activity activity, Uri uri, String originalString, Fragment currentFragment) {
        if (uri != null) {
            // The two rewrites run in order, and the second one works on the string form of the
            // first one's result.
            Uri fixedUri = SyncEngine.parseFmid(activity, uri.toString());
            Uri newUri = SyncEngine.parseSecureId(activity, fixedUri.toString());
            // An about:blank result from the rewrites means there is nothing to open, so the whole
            // method does nothing.
            if (!newUri.toString().equals("about:blank")) {
                FMLog.out("launchUri: " + newUri.toString());
				// Callers that are not a PanesActivity get no handling at all, not even the
				// FMUriLauncher fallback. The static fields are also left untouched for them.
				if (activity instanceof PanesActivity) {
                    mActivity = activity;
                    mCurrentFragment = currentFragment;
                    // New screens are not pushed from the message center or an alert detail. The
                    // delegate's active fragment becomes the source instead.
                    if (mCurrentFragment instanceof MessageCenterFragment || mCurrentFragment instanceof AlertDetailFragment)
                        mCurrentFragment = ((PanesActivity) mActivity).mDelegate.getActiveFragment();
                    // Handles URIs in the app's own scheme. Everything from here down to the
                    // web-scheme branch works on the host and the path segments as function names.
                    if (newUri.getScheme() != null && newUri.getScheme().equals(SyncEngine.urlscheme(activity))) {

						// Query parameters keyed by name. Branches below read them, and the
						// entertainment branch and the video branch write into this same map
						// before handing it on.
						HashMap<String, String> extras = Utils.getUriParameters(activity, newUri);
						// The host that counts as "home" besides dashboard. It is read from the
						// show record's features and cut at the first "?", so a value of
						// "agenda?day=2" becomes "agenda". It stays "dashboard" when there is no
						// show record or no features object.
						String initialAppTarget = "dashboard";
                        JSONObject showRecord = SyncEngine.getShowRecord(activity);
                        if (showRecord != null) {
                            JSONObject jsonFeatures = showRecord.optJSONObject("features");
                            if (jsonFeatures != null)
							initialAppTarget = jsonFeatures.optString("initialAppTarget", "dashboard").split("\\?")[0];
						}

						// A position parameter selects the active nav stack. navStackSwitched is
						// true only when the stack really changes. For example, position=secondary
						// while the primary stack is active sets it, and that sends even a
						// dashboard URI to the function dispatch below. Other position values,
						// such as "left" used by eventCalendar, switch nothing.
						boolean navStackSwitched = false;
						if (extras.containsKey("position")) {
							if (extras.get("position").equals("secondary")) {
								if (((PanesActivity) mActivity).isPrimaryNavStackActive())
									navStackSwitched = true;
								((PanesActivity) mActivity).setSecondaryNavStackActive();
							} else if (extras.get("position").equals("primary")) {
								if (!((PanesActivity) mActivity).isPrimaryNavStackActive())
									navStackSwitched = true;
								((PanesActivity) mActivity).setPrimaryNavStackActive();
							}
						}

						if (!navStackSwitched && (newUri.getHost() == null || newUri.getHost().length() < 1 ||
								 initialAppTarget.equals(newUri.getHost()) || "dashboard".equals(newUri.getHost()))) {
							// URI could be handled within the current activity
							if (!activity.isFinishing() && activity instanceof ScreenRendererActivity) {
								// only act when the active nav stack isn't already at the dashboard root
								if (((PanesActivity) mActivity).isPrimaryNavStackActive() ?
								!(((PanesActivity) mActivity).isPrimaryStackRoot() && ((PanesActivity) mActivity).primaryNavRoot != null 
								&& ((PanesActivity) mActivity).primaryNavRoot.getTag() != null && (((PanesActivity) mActivity).primaryNavRoot.getTag().equals("ScreenRendererFragment_dashboard") 
								|| ((PanesActivity) mActivity).primaryNavRoot.getTag().equals("ScreenRendererFragment_" + initialAppTarget))) : 
								!(((PanesActivity) mActivity).isSecondaryStackRoot() && ((PanesActivity) mActivity).secondaryNavRoot != null 
								&& ((PanesActivity) mActivity).secondaryNavRoot.getTag() != null && (((PanesActivity) mActivity).secondaryNavRoot.getTag().equals("ScreenRendererFragment_dashboard") 
								|| ((PanesActivity) mActivity).secondaryNavRoot.getTag().equals("ScreenRendererFragment_" + initialAppTarget)))) {
									// pop all nav stacks so it returns to a root
									try {
										((PanesActivity) mActivity).popToNavRoot();
	                                    // check to see if were re-popping due to dashboard root
	                                    String tag = null;
	                                    // If the popped-to root is not a home renderer, it is
	                                    // replaced by a fresh ScreenRendererFragment and
	                                    // registered as the root of the active stack.
	                                    Fragment f = ((PanesActivity) mActivity).getActiveNavTopFragment();
	                                    if (f != null) tag = f.getTag();
	                                    if (!tag.equals("ScreenRendererFragment_dashboard") && !tag.equals("ScreenRendererFragment_" + initialAppTarget)) {
	                                        String showDash = newUri.getHost();
	    									if (showDash == null || showDash.isEmpty()) showDash = "dashboard";
	    									Bundle bundle2 = new Bundle();
	    									bundle2.putString("name", showDash);
	    									ScreenRendererFragment f2 = new ScreenRendererFragment();
	    									f2.fragmentTag = "ScreenRendererFragment_" + showDash;
	    									f2.setArguments(bundle2);
	    									((PanesActivity) mActivity).replaceFragment(f, f2);
	    									// The new renderer must become the root of the same
	    									// stack that was just popped, or the root check at the
	    									// top of this block would not match it on the next
	    									// home request.
	    									if (((PanesActivity) mActivity).isPrimaryNavStackActive()) {
	    										((PanesActivity) mActivity).addPrimaryNavRoot(f2);
	    									} else {
	    										((PanesActivity) mActivity).addSecondaryNavRoot(f2);
	    									}
	                                    } else {
	                                        // the dashboard root was popped, so restart the fragment now on top
	                                        FragmentManager fm = ((PanesActivity) mActivity).getSupportFragmentManager();
	                                        fm.executePendingTransactions();
	                                        f = ((PanesActivity) mActivity).getActiveNavTopFragment();
	                                        f.onStart();
	                                        f.onResume();
	                                    }
									} catch (Exception e) {
										e.printStackTrace();
	                                    Rollbar.reportException(e);
									}
								}
							} else {
								// not a screen renderer, so start the dashboard activity
								if (SyncEngine.abbreviation(activity) != null) {
									Intent intent = new Intent(activity, ScreenRendererActivity.class);
									intent.putExtra("name", "dashboard");
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									activity.startActivity(intent);
								}
							}
						} else {
                            // parse the functions out of the uri and handle them in order

							if (SyncEngine.slug(activity).length() > 0 && "selectShow".equals(newUri.getHost())) {
								// sending us to select a different show
								Utils.deactivateShow(activity);

								Intent intent = new Intent(activity, LaunchScreen.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);
								activity.finish();
							} else {

								ArrayList<String> functions = new ArrayList<String>();
                                if (!(SyncEngine.slug(activity).length() > 0 && SyncEngine.slug(activity).equals(newUri.getScheme())) || SyncEngine.abbreviation(activity) == null || !SyncEngine.abbreviation(activity).equals(newUri.getHost()))
								    functions.add(newUri.getHost());
								functions.addAll(newUri.getPathSegments());

								// logUrl URIs wrap a target. UserDatabase.logUrl receives the URI
								// and the original string, and whatever it returns is routed again
								// with the same source fragment.
								if (newUri.getHost().equals("logUrl") || (newUri.getHost().equals(SyncEngine.abbreviation(activity)) 
                                    && functions.contains("logUrl"))) {

									// it uses the lUrl format so yank out the real url that follows lurl
									launchUri(activity, UserDatabase.logUrl(activity, newUri, originalString), currentFragment);
                                } else if (extras.containsKey("ibeaconalertid")) {
									// this alert was launched as an ibeacon alert notification. log that accordingly.
									IBeaconManger.markBeaconAlertRead(activity, extras);
									// The target is cut from the raw URI text between
									// "ibeaconalerturl=" and "&ibeaconalertid=", so the parameters
									// must appear in that order. If either marker is missing, the
									// index error is caught and only printed, and no target is
									// opened; the alert has already been marked read above.
									try {
										String ibeaconalerturl = newUri.toString().split("ibeaconalerturl=")[1].split("&ibeaconalertid=")[0];
										launchUri(activity, Uri.parse(ibeaconalerturl), currentFragment);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// Set by most handling branches, which also break out of the
									// loop, so only the first recognised function runs. It stays
									// false for eventCalendar and when nothing matches, and that
									// leads to the FMUriLauncher fallback.
									Boolean fragmentAdded = false;
									// Functions are tried in list order: the host first (unless
									// skipped above), then each path segment.
									for (String function : functions) {
										if (SyncEngine.slug(activity).length() > 0 && "selectShow".equals(function)) {
											// sending us to select a different show
											Utils.deactivateShow(activity);

											Intent intent = new Intent(activity, LaunchScreen.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											activity.startActivity(intent);
											activity.finish();
											fragmentAdded = true;
											break;
										} else if (SyncEngine.isFeatureLocked(activity, function, false)) {
											final Uri finalUri = newUri;
											SyncEngine.handleUnlock(activity, function, new SyncEngine.UnlockDelegate() {

												@Override
												public void unlockFinished(Context context, Boolean unlocked, String[] features) {
													if (unlocked) {
														launchUri(activity, finalUri, originalString, currentFragment);
													}
												}
											});
											fragmentAdded = true;
											break;
										} else if ("friends".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectFriends();
											fragmentAdded = true;
											break;
										} else if ("friend".equals(function)) {
											// Friend detail opens in the menu pane, with the id
											// query parameter passed as serverid.
											TimedFragment f = new FriendDetailFragment();
											Bundle bundle = new Bundle();
											bundle.putString("serverid", extras.get("id"));
											f.setArguments(bundle);
											openInMenu(f);
											fragmentAdded = true;
											break;
										} else if ("friendCode".equals(function)) {
											// Friend codes need a filled-out profile. The task
											// runs only after the connectivity check reports a
											// connection, and it reads mActivity when that
											// callback fires, so a later launchUri call could
											// change which activity it gets.
											if (MyProfileFragment.profileFilledOut(mActivity)) {
												ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
													public void onConnectionEstablished() {
														new FriendCodeEntryTask(mActivity, extras.get("code"), new CodeEntryCallback(mActivity), "Friends").execute();
													}
												});
											} else {
												activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														AlertDialog.Builder profileNotCompletedError = new AlertDialog.Builder(mActivity);
														profileNotCompletedError.setTitle(SyncEngine.localizeString(mActivity, "mustFillOutProfileTitle",
																"Profile Empty", "Friends"));
														profileNotCompletedError
																.setMessage(SyncEngine
																		.localizeString(
																				mActivity,
																				"noProfileText",
																				"You must fill out your profile before you can use the friends feature within this application.",
																				"Friends"));
														profileNotCompletedError.setNeutralButton(
																SyncEngine.localizeString(mActivity, "My Profile", "My Profile", "Friends"),
																new DialogInterface.OnClickListener() {

																	public void onClick(DialogInterface dialog, int which) {
																		launchUri(mActivity, Uri.parse(SyncEngine.urlscheme(activity) + "://profile"),
																				mCurrentFragment);
																	}
																});
														profileNotCompletedError.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
														profileNotCompletedError.create().show();
													}
												});
											}
											fragmentAdded = true;
											break;
										} else if ("exhibitors".equals(function)) {
											// Several handlers return a fragment built from the
											// parameters. addFragment ignores a null result, so a
											// handler that declines still counts as handled here.
											addFragment(ExhibitorCategoryFragment.handleExhibitorsFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("exhibitor".equals(function)) {
											addFragment(ExhibitorDetailFragment.handleExhibitorAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("mySchedule".equals(function)) {
											addFragment(new MyScheduleFragment());
											fragmentAdded = true;
											break;
										} else if ("myProfile".equals(function) || "profile".equals(function)) {
											addFragment(new MyProfileFragment());
											fragmentAdded = true;
											break;
										} else if ("places".equals(function)) {
											addFragment(PlacesListFragment.handlePlacesFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("localPlace".equals(function)) {
											addFragment(LocalPlaceDetailFragment.handleLocalPlace(extras));
											fragmentAdded = true;
											break;
										} else if ("map".equals(function)) {
											addFragment(PlacesListFragment.handleMapFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("alerts".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectAlerts();
											fragmentAdded = true;
											break;
										} else if ("friendrequests".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectFriends();
											fragmentAdded = true;
											break;
										} else if ("alert".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectAlerts();

											TimedFragment f = AlertDetailFragment.handleAlertFragmentAction(extras);
											openInMenu(f);
											fragmentAdded = true;
											break;
										} else if ("twitter".equals(function)) {
											ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

												public void onConnectionEstablished() {
													addFragment(new TwitterListFragment());
												}
											});
											fragmentAdded = true;
											break;
										} else if ("entertainment".equals(function)) {
											// Writes the type into the shared parameter map, then
											// uses the same events-list handler as the events
											// branch, so entertainment is the events list limited
											// to that type.
											extras.put("type", "Entertainment");
											addFragment(EventsListFragment.handleEventsFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("speakers".equals(function)) {
											addFragment(SpeakersListFragment.handleSpeakersFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("speaker".equals(function)) {
                                            addFragment(SpeakerDetailFragment.handleSpeakerAction(activity, extras, mCurrentFragment));
											fragmentAdded = true;
											break;
										} else if ("videos".equals(function)) {
											addFragment(new VideosListFragment());
											fragmentAdded = true;
											break;
										} else if ("event".equals(function)) {
											addFragment(EventsListFragment.handleEventFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("events".equals(function)) {
											addFragment(EventsListFragment.handleEventsFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("news".equals(function)) {
											addFragment(NewsListFragment.handleNewsAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("aboutShow".equals(function)) {
											// If the local screens table has a screen named
											// aboutShow, it is rendered in-app. Otherwise a web
											// page built from the show abbreviation opens in an
											// external viewer.
											if (FMDatabase.queryHasResults(activity, "SELECT rowId FROM screens WHERE name = ?", new String[] { function })) {
												Bundle bundle = new Bundle();
												bundle.putString("name", function);

												addFragment(new ScreenRendererFragment(), bundle);
												fragmentAdded = true;
												break;
											} else {
												activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.eventapp.example/" + SyncEngine.abbreviation(activity) + "/iphone/show.html")));
												fragmentAdded = true;
												break;
											}
										} else if ("aboutApp".equals(function)) {
											// Same pattern as aboutShow. With no local aboutApp
											// screen, the page is built from the server URL and
											// the abbreviation and opens externally.
											if (FMDatabase.queryHasResults(activity, "SELECT rowId FROM screens WHERE name = ?", new String[] { function })) {
												Bundle bundle = new Bundle();
												bundle.putString("name", function);

												addFragment(new ScreenRendererFragment(), bundle);
												fragmentAdded = true;
												break;
											} else {
												activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(activity) + "/"
														+ SyncEngine.abbreviation(activity) + "/about/android")));
												fragmentAdded = true;
												break;
											}
										} else if ("settings".equals(function)) {
											addFragment(new SettingsListFragment());
											fragmentAdded = true;
											break;
										} else if ("privacyPolicy".equals(function)) {
											Bundle args = new Bundle();
											// Both the title and the HTML body come from localized
											// strings. The body uses the single-argument lookup
											// under the key "Privacy Policy".
											args.putString("title", SyncEngine.localizeString(activity, "PrivacyPolicy", "Privacy Policy"));
                                            args.putString("html", SyncEngine.localizeString(activity, "Privacy Policy"));
                                            addFragment(new HTMLViewFragment(), args);
											fragmentAdded = true;
											break;
										} else if ("multiDeviceSync".equals(function)) {
											addFragment(new MultiDeviceSyncFragment());
											fragmentAdded = true;
											break;
										} else if ("search".equals(function)) {
											addFragment(UniversalSearchFragment.handleSearchFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("meetingNote".equals(function)) {

											Bundle bundle = new Bundle();
											bundle.putString("meetingid", extras.get("meetingid"));

                                            Fragment f = new MeetingResponseDetailFragment();
											f.setArguments(bundle);
											openInMenu(f);
											fragmentAdded = true;
											break;
                                        } else if ("messages".equals(function)) {
                                            MessageCenterFragment.getInstance((PanesActivity) activity).selectMessages();
											fragmentAdded = true;
											break;
										} else if ("message".equals(function)) {
											// check to see if it should be interperted as a meeting note
											Cursor cu = UserDatabase.getDatabase(activity).rawQuery(
													"SELECT meetingId FROM userMessages WHERE serverId = ? AND meetingId != 'null'", new String[] { extras.get("message") });
											// With no meeting row, it is a plain message. On a
											// phone layout the menu is opened before the detail is
											// placed in it.
											if (!cu.moveToFirst()) {
												// no meeeting was found so it must be a regular message
												if (!Utils.isPanesTablet(activity) && !((PanesActivity) activity).isMenuOpen()) {
													((PanesActivity) activity).showMenu();
												}
												Bundle bundle = new Bundle();
												bundle.putString("serverId", extras.get("message"));
												cu.close();

												Fragment f = new MessageDetailFragment();
												f.setArguments(bundle);
												openInMenu(f);
												fragmentAdded = true;
												break;
											} else {
												// Meeting notes carry the meeting id, plus a
												// declined flag when the message subject contains
												// "decline". The message is marked read and
												// notification counts are refreshed before the
												// detail opens.
												Bundle bundle = new Bundle();
												bundle.putString("meetingid", cu.getString(0));

												Cursor cu2 = UserDatabase.getDatabase(activity).rawQuery("SELECT subject FROM userMessages WHERE serverId = ?", new String[] { extras.get("message") });
												if (cu2.moveToFirst()) {
													// marked as a declined meeting note
													if (cu2.getString(0).contains("decline")) {
														bundle.putBoolean("declined", true);
													}
												}
												cu2.close();
												UserDatabase.getDatabase(activity).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] { extras.get("message") });
												ScreenRendererActivity.updateNotifications(activity);

												cu.close();
                                                Fragment f = new MeetingResponseDetailFragment();
												f.setArguments(bundle);
												openInMenu(f);
												fragmentAdded = true;
												break;
											}
                                        } else if ("documents".equals(function)) {
											Bundle bundle = new Bundle();
											bundle.putString("type", "document");
											addFragment(new ShowDocumentsFragment(), bundle);
											fragmentAdded = true;
											break;
										} else if ("dailies".equals(function)) {
											Bundle bundle = new Bundle();
											bundle.putString("type", "daily");
											addFragment(new ShowDocumentsFragment(), bundle);
											fragmentAdded = true;
											break;
										} else if ("localPlaces".equals(function)) {
											addFragment(LocalPlacesListFragment.handleLocalPlacesFragmentAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("survey".equals(function)) {
											Bundle bundle = new Bundle();
											// SurveyFragment takes a list of survey ids. Here the
											// list holds only the one id from the survey
											// parameter, with an optional otherId beside it.
											ArrayList<String> surveyLinkIds = new ArrayList<String>();
											surveyLinkIds.add(extras.get("survey"));
											if (extras.containsKey("otherId"))
												bundle.putString("otherId", extras.get("otherId"));
											bundle.putSerializable("surveys", surveyLinkIds);
											addFragment(new SurveyFragment(), bundle);
											fragmentAdded = true;
											break;
										} else if ("onlineProfileLogin".equals(function)) {
											Utils.onlineProfileLogin(activity, currentFragment);
											fragmentAdded = true;
											break;
										} else if ("social".equals(function)) {
											ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                                public void onConnectionEstablished() {
                                                    // After connectivity is confirmed, a nonempty
                                                    // social_screen_features array in the show record
                                                    // selects the tabbed social screen. A missing or
                                                    // empty array selects the legacy one.
                                                    JSONArray tabs = SyncEngine.getShowRecord(activity).optJSONArray("social_screen_features");
                                                    if (tabs != null && tabs.length() > 0) {
                                                        addFragment(new SocialFragment());
                                                    } else {
                                                        addFragment(new SocialLeagacyFragment());
                                                    }
                                                }
                                            });

											fragmentAdded = true;
											break;
										} else if ("ars".equals(function)) {
											Ars.handleArsFragmentAction(activity, mCurrentFragment, extras.get("session"));
											fragmentAdded = true;
											break;
										} else if ("sync".equals(function)) {
											// The sync branch uses the listener variant that
											// reports both connectivity and a captive portal. Each
											// case shows a different error dialog.
											ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {

												@Override
												public void onConnectionDetermined(boolean connectionFound, boolean captivePortal) {

													if (connectionFound && !captivePortal) {

														// Background sync is used only when
														// backgroundShowDataSync is enabled and either
														// manualSyncShowSponsor is off or there are no
														// sponsor graphics. For example, background sync on,
														// sponsor flag on and sponsor graphics present leads
														// to the full LaunchScreen sync instead, so sponsor
														// art is shown.
														boolean backgroundSync = false;
														if (SyncEngine.isFeatureEnabled(activity, "backgroundShowDataSync", false)) {
															backgroundSync = true;
														}

														boolean manualTriggerShowSponsor = false;

														if (SyncEngine.isFeatureEnabled(activity, "manualSyncShowSponsor", true)) {
															manualTriggerShowSponsor = true;
														}

														boolean hasSponsorGraphics = false;
														if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(activity) || LaunchScreen.hasLegacySponsorLaunch(activity, false)) {
															hasSponsorGraphics = true;
														}

														if (backgroundSync && (!manualTriggerShowSponsor || !hasSponsorGraphics)) {
															SyncConveniences.performBackgroundSync(activity, new SyncEngine.Delegate() {
																@Override
																public void syncDone() {
																	SyncConveniences.handleSyncComplete(activity);
																}
															});
														} else {
															// A full sync restarts at LaunchScreen in a cleared
															// task, with force_sync and no_delay extras.
															Intent intent = new Intent(activity, LaunchScreen.class);
															intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
															intent.putExtra("force_sync", true);
															intent.putExtra("no_delay", true);
															activity.startActivity(intent);
														}
													} else {
														if (captivePortal) {
															Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
																	SyncEngine.localizeString(activity, "onCapturedWifiBody",
																			"You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
																	false, false);

														} else {
															Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
																	SyncEngine.localizeString(activity, "noConnectionBody",
																			"Please check that you have either a Wifi connection or access to the cellular data network and try again."),
																	false, false);
														}
													}
												}
											});
											fragmentAdded = true;
											break;
										} else if ("exhibitorSearch".equals(function)) {
											ExhibitorSearchFragment exFrag = new ExhibitorSearchFragment();
											addFragment(exFrag);
											fragmentAdded = true;
											break;

										} else if ("offer".equals(function)) {
											// The offer handler's fragment is passed on even if
											// null, and addFragment then skips it. The offers
											// branch checks for null itself.
											Fragment offerFragment = FullScreenAdViewFragment.handleOfferAction(activity, extras);
											addFragment(offerFragment);
											fragmentAdded = true;
											break;
										} else if ("offers".equals(function)) {
											TimedFragment offers = SpecialOffersFragment.handleSpecialOffersAction(activity, extras);
											if (offers != null) {
												addFragment(offers);
											}
											fragmentAdded = true;
											break;
										} else if ("people".equals(function)) {
											addFragment(PeopleListFragment.handlePeopleFragmentAction(activity));
											fragmentAdded = true;
											break;
										} else if ("person".equals(function)) {
											addFragment(PersonDetailFragment.handlePersonAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("handout".equals(function)) {
											// The handout type picks the owner: exhibitor and
											// product handlers take only the url, and any other
											// type goes to the event handler with the whole
											// parameter map.
											if ("exhibitor".equals(extras.get("type"))) {
												ExhibitorDetailFragment.handleHandoutAction(mActivity, extras.get("url"), mCurrentFragment);
											} else if ("product".equals(extras.get("type"))) {
												ProductDetailFragment.handleHandoutAction(mActivity, extras.get("url"), mCurrentFragment);
                                            } else {
                                                EventDetailFragment.handleHandoutAction(activity, extras, mCurrentFragment);
                                            }
                                            fragmentAdded = true;
                                            break;
										} else if ("downloads".equals(function)) {
											Fragment d = new DownloadsFragment();
											addFragment(d);
											fragmentAdded = true;
											break;
										} else if ("hunt".equals(function)) {
											TreasureHuntFragment.handleHuntAction(activity, mCurrentFragment, extras);
											fragmentAdded = true;
											break;
										} else if ("huntWithNoProfile".equals(function)) {
											TreasureHuntFragment.handleNoProfile(activity, mCurrentFragment);
											fragmentAdded = true;
											break;
										} else if ("huntCode".equals(function)) {
											TreasureHuntFragment.handleHuntCode(activity, mCurrentFragment, extras);
											fragmentAdded = true;
											break;
										} else if ("enterHuntCode".equals(function)) {
											TreasureHuntFragment.handleHuntCodeEntry(activity, mCurrentFragment, originalString);
											fragmentAdded = true;
											break;
										} else if ("product".equals(function)) {
											addFragment(ProductDetailFragment.handleProductAction(activity, extras));
											fragmentAdded = true;
											break;
										} else if ("products".equals(function)) {
											addFragment(ProductsListFragment.handleProductAction(activity, extras));
											fragmentAdded = true;
											break;
                                        } else if ("guidedTours".equals(function)) {
                                            addFragment(new GuidedToursListFragment());
                                            fragmentAdded = true;
                                            break;
                                        } else if ("video".equals(function)) {
											// If the url matches an exhibitor video permalink, the
											// video and exhibitor names and ids from the joined
											// row are added to the parameters. Otherwise those
											// keys stay absent and the video handler receives
											// nulls for them.
											if (FMDatabase.queryHasResults(activity, "SELECT rowid FROM exhibitorVideos WHERE permalink = ?", new String[] { extras.get("url") })) {
												QueryResults cu = FMDatabase
														.getDatabase(activity)
														.rawQuery(
																"SELECT exhibitorVideos.name, exhibitors.name, exhibitorVideos.serverId, exhibitors.serverId FROM exhibitorVideos "
																		+ "INNER JOIN exhibitors ON exhibitorVideos.exhibitorId = exhibitors.rowid "
																		+ "WHERE exhibitorVideos.permalink = ?",
																new String[] { extras.get("url") });
												if (cu.moveToFirst()) {
													extras.put("name", cu.getString(0));
													extras.put("exhibitorName", cu.getString(1));
													extras.put("videoId", cu.getString(2));
													extras.put("exhibitorId", cu.getString(3));
												}
											}
											Videos.handleVideoFragmentAction(activity, extras.get("url"), extras.get("name"), extras.get("exhibitorName"), extras.get("videoId"),
													extras.get("exhibitorId"));
											fragmentAdded = true;
											break;
										} else if ("hitList".equals(function)) {
											HitListPlacesFragment.handleHitListAction(activity, extras, currentFragment);
											fragmentAdded = true;
											break;
										} else if ("scheduleItem".equals(function)) {
                                            Fragment editFragment = new EditEventFragment();
                                            Bundle args = new Bundle();
                                            // The scheduleItem parameter must hold a decimal
                                            // number for parseLong. The edit screen opens outside
                                            // the sidebar.
                                            args.putLong("id", Long.parseLong(extras.get("scheduleItem")));
                                            args.putBoolean("inSidebar", false);
                                            addFragment(editFragment, args);
                                            fragmentAdded = true;
                                            break;
                                        } else if ("barcodeScanner".equals(function)) {
											addFragment(new ActivityCaptureFragment());
											fragmentAdded = true;
											break;
										} else if ("productBarcodeScanner".equals(function)) {
											Bundle args = new Bundle();
											// The same capture fragment is reused for product
											// scanning, switched by the productScan argument.
											args.putBoolean("productScan", true);
											ActivityCaptureFragment splash = new ActivityCaptureFragment();
											splash.setArguments(args);
											addFragment(splash);
											fragmentAdded = true;
											break;
                                        } else if ("socialImage".equals(function)) {
                                            Bundle args = new Bundle();
                                            args.putString("image", extras.get("image"));
                                            // The image is shown in the HTML view with the flag
                                            // argument set and an optional caption.
                                            args.putBoolean("flag", true);
                                            if (extras.containsKey("caption")) {
                                                args.putString("caption", extras.get("caption"));
                                            }
                                            addFragment(new HTMLViewFragment(), args);
                                            fragmentAdded = true;
                                            break;
                                        } else if ("premiumDocuments".equals(function)) {
                                            addFragment(new PremiumDocumentsListFragment());
                                            fragmentAdded = true;
                                            break;
                                        } else if ("leads".equals(function)) {
                                            addFragment(new LeadsListFragment());
                                            fragmentAdded = true;
                                            break;
                                    	} else if ("leadCapture".equals(function)) {
											addFragment(new CaptureLeadsFragment());
											fragmentAdded = true;
											break;
										} else if ("captureLead".equals(function) && mActivity instanceof PanesActivity) {
											if (extras.containsKey("fromLeadScanner") && !Boolean.parseBoolean(extras.get("fromLeadScanner")))
												return;
											CaptureLeadsFragment.captureLead(extras.get("lead"), (PanesActivity)mActivity, null);
											fragmentAdded = true;
											break;
										} else if ("library".equals(function)) {
											addFragment(new LibraryFragment());
											fragmentAdded = true;
											break;
										} else if ("abstracts".equals(function)) {
											// Abstract list and detail open only after
											// AbstractsListFragment reports them unlocked.
											// Otherwise its unlock dialog is shown, and the URI
											// still counts as handled.
											if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
												Fragment abstractsFrag = AbstractsListFragment.handleAbstractsAction(activity, extras);
												addFragment(abstractsFrag);
											} else {
												AbstractsListFragment.showUnlockDialog(activity);
											}
											fragmentAdded = true;
											break;
										} else if ("abstract".equals(function)) {
											if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
												Bundle args = new Bundle();
												args.putString("serverId", extras.get("abstract"));
												TimedFragment abstractFrag = new AbstractDetailFragment();
												abstractFrag.setArguments(args);
												addFragment(abstractFrag);
											} else {
												AbstractsListFragment.showUnlockDialog(activity);
											}
											fragmentAdded = true;
											break;

										} else if ("paper".equals(function)) {
											// Paper URLs ending in ".pdf" go to the abstract
											// download handler. Any other URL opens in an external
											// viewer once connectivity is confirmed.
											final String url = extras.get("url");
											if (url.endsWith(".pdf")) {
												AbstractDetailFragment.handleAbstractDownload(activity, currentFragment, url);
											} else {
												ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

													@Override
													public void onConnectionEstablished() {
														Intent intent = new Intent(Intent.ACTION_VIEW);
														intent.setData(Uri.parse(url));
														activity.startActivity(intent);
													}
												});
											}

											fragmentAdded = true;
											break;
										} else if ("photos".equals(function)) {
											ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

												@Override
												public void onConnectionEstablished() {
													addFragment(PhotosGridViewFragment.handlePhotosAction(extras));
												}
											});
											fragmentAdded = true;
											break;
										} else if ("share".equals(function)) {
											ShareFriendsListFragment.handleShareAction(activity, extras, currentFragment);
											fragmentAdded = true;
											break;
										} else if ("customLink".equals(function)) {
											Utils.customLink(activity, extras);
											fragmentAdded = true;
											break;
										} else if ("emailMsaNotes".equals(function)) {
											Utils.emailMSANotes(activity);
											fragmentAdded = true;
											break;
										} else if ("registration".equals(function)) {
											// A stored QuickCheckinImage preference means
											// registration data is already present, so the assets
											// screen opens directly. An empty or missing value
											// goes through the registration flow.
											SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
											if (myPrefs.getString("QuickCheckinImage", "").length() > 0) {
												addFragment(new AssetsFragment());
												fragmentAdded = true;
												break;
											} else {
												AssetsFragment.handleRegistration(activity, currentFragment);
												fragmentAdded = true;
												break;
											}
                                        } else if (SyncEngine.slug(activity).length() > 0 && !newUri.getHost().equals(SyncEngine.abbreviation(activity)) && ShellUtils.canShellHandleUri(activity, newUri)) {
                                            // the shell handles uris for other shows
                                            ShellUtils.launchUri(activity, newUri);
                                            fragmentAdded = true;
                                            break;
										} else if ("whatsNow".equals(function) || "whatsnow".equals(function)) {
											// What's Now opens only when at least one current
											// event exists. With zero events, an explanation
											// dialog is shown instead and the URI still counts as
											// handled.
											if (CurrentEventsFragment.getEventsCount(activity) > 0) {
												addFragment(new CurrentEventsFragment());
												fragmentAdded = true;
												break;

											} else {
												// no events running now.
												AlertDialog.Builder whatsOnNowExplanation = new AlertDialog.Builder(activity);
												whatsOnNowExplanation.setTitle(SyncEngine.localizeString(activity, "What's On Now", "What's On Now", "Events"));
												whatsOnNowExplanation
														.setMessage(
																SyncEngine
																		.localizeString(
																				activity,
																				"UpNextExplanation",
																				"When viewed during the show, this screen will show you what events are currently happening and what %%events%% are coming up soon. Be sure to check back once the show is on so you can quickly decide what %%events%% to go!",
																				"Events"))
														.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														}).create().show();
												fragmentAdded = true;
												break;
											}
										} else if ("detectBeacon".equals(function)) {
											IBeaconDiagnosticFragment.handleDetectBeacon(activity, extras);
											fragmentAdded = true;
											break;
										} else if ("notesList".equals(function) || "globalNotes".equals(function)) {
											addFragment(new GlobalNotesFragment());
											fragmentAdded = true;
											break;
										} else if ("notes".equals(function)) {
											addFragment(NotesFragment.handleNotesAction(extras));
											fragmentAdded = true;
											break;
										} else if ("messageCenterActivityFeed".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectActivityFeed();
											fragmentAdded = true;
											break;
										} else if ("messageCenterAlerts".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectAlerts();
											fragmentAdded = true;
											break;
										} else if ("messageCenterMessages".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectMessages();
											fragmentAdded = true;
											break;
										} else if ("messageCenterFriends".equals(function)) {
											MessageCenterFragment.getInstance((PanesActivity) activity).selectFriends();
											fragmentAdded = true;
											break;
										} else if ("eventCalendar".equals(function)) {
											// Calendar id, event type and day are passed through
											// unchanged. The pane choice is true only for position
											// "left", compared without regard to case; any other
											// value, or no position, keeps it false.
											Bundle args = new Bundle();
											boolean openInLeftPane = false;
											args.putString("calendarId", extras.get("calendarId"));
											args.putString("eventType", extras.get("eventType"));
											args.putString("day", extras.get("day"));
											if(extras.containsKey("position")) {
												if(extras.get("position").equalsIgnoreCase("left")){
													openInLeftPane = true;
												}
												else{
													openInLeftPane = false;
												}
                                            }
                                            
                                            addFragment(EventCalendarFragment.getNewInstance(openInLeftPane), args);
                                            // Unlike the other branches this continues the loop,
                                            // so later segments are still tried and fragmentAdded
                                            // is left unchanged. If no later segment is handled,
                                            // the URI also reaches the FMUriLauncher fallback
                                            // after the calendar is added.
                                            continue;
                                        } else if ("globalActivityFeed".equals(function)) {
                                            GlobalActivityFeedFragment gaf = new GlobalActivityFeedFragment();
                                            // The activity feed id comes from a query parameter of
                                            // the same name. Arguments are set only when it is
                                            // nonempty.
                                            String ga_id = newUri.getQueryParameter("globalActivityFeed");
                                            if (ga_id != null && !ga_id.isEmpty()) {
                                                Bundle bundle2 = new Bundle();
                                                bundle2.putString("ga_id", ga_id);
                                                gaf.setArguments(bundle2);
                                            }
                                            addFragment(gaf);
                                            fragmentAdded = true;
                                            break;
                                        } else if ("meeting".equals(function)) {

											Bundle bundle = new Bundle();
											// The id parameter must parse as a long. The meeting
											// detail opens in the menu pane.
											bundle.putLong("id", Long.parseLong(extras.get("id")));

                                            Fragment f = new ArbitraryMeetingDetailFragment();
											f.setArguments(bundle);
											openInMenu(f);
                                            fragmentAdded = true;
                                            break;
                                        } else if ("arMeeting".equals(function)) {
                                            openInMenu(ArbitraryMeetingDetailFragment.handleMeetingAction(extras));
                                            fragmentAdded = true;
                                            break;
                                        } else if ("arMeetingEdit".equals(function)) {
                                        	Fragment arEdit = ArbitraryMeetingEditFragment.handleMeetingEditAction(extras);
                                        	openInMenu(arEdit);
                                        	fragmentAdded = true;
                                        	break;
                                    	} else if ("pressCenter".equals(function)) {
											addFragment(new PressCenterFragment());
											fragmentAdded = true;
											break;
										} else {
											// check if this function is a show screen id
											JSONObject showRecordForScreens = SyncEngine.getShowRecord(activity);
											JSONArray showResults = showRecordForScreens != null ? showRecordForScreens.optJSONArray("screens") : null;
											if (showResults != null) {
												for (int i = 0; i < showResults.length(); i++) {
													JSONObject row = showResults.optJSONObject(i);
													if (function.equals(row.optString("name"))) {
														Bundle bundle = new Bundle();
														bundle.putString("name", function);
														addFragment(new ScreenRendererFragment(), bundle);
														return;
													}
												}

											}

											// check if this is a screen id from the database
											if (FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM screens WHERE name = ?", new String[] { function }).moveToFirst()) {
												Bundle bundle = new Bundle();
												bundle.putString("name", function);
												addFragment(new ScreenRendererFragment(), bundle);
												return;
											}
										}
									}

									// Reached when no segment was handled. FMUriLauncher receives
									// the rewritten URI and the original string.
									if (!fragmentAdded) {
										// nothing here handled the uri, pass it on
										Log.d("debug", "Passing to FMURILauncher: " + newUri.toString());
										FMUriLauncher.launchUri(activity, newUri, originalString);
									}
								}
							}
						}
                    } else if (newUri.getScheme() != null && newUri.getScheme().contains("http")) {
						// Links on the short deep-link host are mapped back to app URIs where
						// possible. Links with no path segments open in the external browser.
						if ("l.eventapp.example".equals(newUri.getHost())) {
							// this is a deep link
							List<String> paths = newUri.getPathSegments();
							if (paths.size() > 0) {
								// An inApp link carries a full app URI. Only the text between the
								// first and second "=" is taken, decoded, and routed again.
								if (paths.contains("inApp")) {
									String[] uriParts = newUri.toString().split("=");
									if (uriParts.length > 1) {
										String inAppUri = Uri.decode(uriParts[1]);
										launchUri(activity, Uri.parse(inAppUri), mCurrentFragment);
										return;
									}
								}
								// The first segment names the show, with "_" turned into "-". The
								// path is the rest of the URL text after that segment, leading
								// slash removed and query kept. For example,
								// ".../my_show/exhibitor?id=5" gives "my-show" and
								// "exhibitor?id=5".
								String showAbr = paths.get(0).replace("_", "-");
								String newURIStr = newUri.toString();
								String path = newURIStr.substring(newURIStr.indexOf(paths.get(0)) + paths.get(0).length());
								if (path.startsWith("/"))
									path = path.substring(1);
								if (SyncEngine.slug(activity).length() > 0 && ShellUtils.hasShow(activity, showAbr)) {
									// shell
									Uri showUri = Uri.parse(SyncEngine.urlscheme(activity) + "://" + showAbr + "/" + path);
									if (showAbr.equals(SyncEngine.abbreviation(activity))) {
										launchUri(activity, showUri, mCurrentFragment);
									} else {
										ShellUtils.launchUri(activity, showUri);
									}
								} else if (SyncEngine.urlscheme(activity).equals(showAbr)) {
									// the deep link names this app's own url scheme
									Uri showUri = Uri.parse(SyncEngine.urlscheme(activity) + "://" + path);
									launchUri(activity, showUri, mCurrentFragment);
								} else {
									// deep link to a show we don't have a local copy for
									// just launch it externally.
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(newUri);
									activity.startActivity(intent);
								}
							} else {
								// this is just from the (l.) url but isn't particularly a link to anything so just open it in the external browser
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(newUri);
								activity.startActivity(intent);
							}
						} else if (newUri.getLastPathSegment() != null && newUri.getLastPathSegment().endsWith(".pdf")) {
							final Uri uri2 = newUri;

							// could be a file download
							ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {

								@Override
								public void onConnectionEstablished() {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(uri2);
									activity.startActivity(intent);
								}
							});
	                    } else {
	                        // this is a regular web link
							((PanesActivity) activity).disableSplashScreen();
	                        Intent intent = new Intent(activity, InternalBrowserActivity.class);
	                        intent.putExtra("url", newUri.toString());
	                        activity.startActivity(intent);
	                    }
	                } else {
	                    // Schemes that are neither the app's own nor web go straight to
	                    // FMUriLauncher.
	                    Log.d("debug", "Passing to FMURILauncher: " + newUri.toString());
	                    FMUriLauncher.launchUri(activity, newUri, originalString);
	                }
                }
            }
        }
    }
    private static void addFragment(Fragment f) {
        addFragment(f, null);
    }

    /**
     * Does nothing when the fragment is null or no FragmentLauncher activity is stored. A null or
     * menu source is swapped for the active fragment, so new screens are pushed from the content
     * pane rather than the menu. The swap is kept in the static field for later calls.
     */
    private static void addFragment(Fragment f, Bundle args) {
        if (f != null && mActivity != null && mActivity instanceof FragmentLauncher) {
            if (mCurrentFragment == null || mCurrentFragment == ((PanesActivity) mActivity).getMenuFragment())
                mCurrentFragment = ((PanesActivity) mActivity).getActiveFragment();
            // Arguments are set before the fragment is handed to the activity, since a fragment's
            // arguments cannot be set once it is added.
            if (args != null)
                f.setArguments(args);
            ((PanesActivity) mActivity).addFragment(mCurrentFragment, f);
        }
    }
	/**
	 * Uses the activity stored by the last launchUri or launchFragment call.
	 */
	private static void openInMenu(Fragment f) {
		openInMenu(mActivity, f);
	}
	/**
	 * Places the fragment in the menu pane. On a phone layout it also opens the menu if it is
	 * closed; on a panes tablet the menu is left as it is. Activities that are not a PanesActivity
	 * are ignored.
	 */
	public static void openInMenu(Activity activity, Fragment f) {
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).openInMenu(f);
			if (!Utils.isPanesTablet(activity) && !((PanesActivity) activity).isMenuOpen()) {
				((PanesActivity) activity).showMenu();
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
		HashMap<String, String> extras = Utils.getUriParameters(this, uri);
        // Web landing pages on the matching host with "android/landing" in the path carry the real
        // app URI. The original parameter is used when present; otherwise the first path segment
        // is taken as the host of an app-scheme URI.
        if (uri.getHost() != null && uri.getHost().matches(".*\\.eventapp.example") && uri.getPath() != null && uri.getPath().contains("android/landing")) {
			if (extras.containsKey("original")) {
				uri = Uri.parse(extras.get("original"));
			} else {
				// it didn't include the original launch URI so attempt to intuit it.
				List<String> paths = uri.getPathSegments();
				uri = Uri.parse(SyncEngine.urlscheme(this) + "://" + paths.get(0));
			}
		}
		// A linked external profile forces a full sync from LaunchScreen in a fresh task, and the
		// URI itself is not routed.
		if (uri.getHost() != null && "externalProfileLinked".equals(uri.getHost())) {
			// Update the show
			Intent intent = new Intent(this, LaunchScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("force_sync", true);
			startActivity(intent);
		} else if(SyncEngine.abbreviation(this) != null) {
            Intent intent = new Intent(this, ScreenRendererActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setData(uri);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ShellFragmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setData(uri);
            startActivity(intent);
        }
        // Finishing keeps this pass-through activity out of the back stack.
        finish();
    }
	
	public static void launchDashboard(Activity activity, final Fragment currentFragment) {
		if (activity instanceof PanesActivity)
			((PanesActivity) activity).hideKeyboard();

		launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://dashboard"), currentFragment);
	}

    /**
     * Receives the friend-code task's result and, after a success, the friends sync completion.
     * After showing the success dialog it passes itself as the completion listener for that sync.
     */
    static class CodeEntryCallback implements FriendCodeEntryTask.FriendCodeEntryCallback, SyncEngine.UpdateFriendsCompleted {
        Activity activity;

        public CodeEntryCallback(Activity activity) {
            this.activity = activity;
        }

        /**
         * On success the server's message text is shown as the dialog body and a friends sync
         * starts. On failure, a network error shows the connection dialog and any other error
         * shows the server message.
         */
        public void onCodeSubmitComplete(boolean success, String errorMessage, boolean networkError) {
            if (success) {
                UserDatabase.logAction(activity, "Friend Code Success");
                // Success code
                AlertDialog.Builder present = new AlertDialog.Builder(activity);
                present.setTitle(SyncEngine.localizeString(activity, "Success", "Success", "Friends"));
                present.setMessage(errorMessage);
                present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
                present.create().show();
                SyncEngine.updateFriendsSync(activity, this);
            } else {
                UserDatabase.logAction(activity, "Friend Code Fail");
                // Error code
                if (!networkError) {
                    AlertDialog.Builder present = new AlertDialog.Builder(activity);
                    present.setTitle(SyncEngine.localizeString(activity, "Error", "Error", "Friends"));
                    present.setMessage(errorMessage);
                    present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
                    present.create().show();
                } else {
                    // Network error
                    Utils.showConnectionError(activity, SyncEngine
                            .localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"),
                            SyncEngine.localizeString(activity, "serverConnectionErrorBody",
                                    "The app is unable to connect to our servers at this time, please try again in a few minutes."),
                            false, false);
                }
            }

        }

		@Override
		public void onUpdateFriendsCompleted() {
			MessageCenterFragment.refreshFriends(activity);
		}
    }
}
