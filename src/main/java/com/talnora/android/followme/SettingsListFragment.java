/*
 * Builds the settings screen's list of rows and acts on the row the user taps. populateSettings
 * decides which rows appear from feature flags, the API level, installed apps, beacon support and
 * values stored in the "Prefs" file, and toggle rows write their state straight back to that file.
 * handleItemClick matches the tapped row's title against the same localized strings used to build
 * it, and then opens a URI, a fragment, an activity or a dialog. The static deactivate methods
 * tear down the current show and restart the launch screen in a fresh task.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings fragment for the right-hand pane; the parent class supplies the list, the activity
 * field and the two callbacks overridden here.
 */
public class SettingsListFragment extends SettingsFragment {

	public static final String TAG = "SettingsListFragment";
	
	/**
	 * Sets the parent's tag and marks this fragment as not belonging to the left pane.
	 */
	public SettingsListFragment() {
		fragmentTag="SettingsListFragment";
		leftPaneFragment = false;
	}

	/**
	 * Tears down the active show in a fixed order: it stops background downloads and beacon
	 * monitoring, clears the ad and database state, forgets the current abbreviation, and then
	 * relaunches the launch screen.
	 */
	public static void deactivateShow(Context ctx) {
		
		// Services stop before the databases are reset, so nothing is still writing to them when
		// they are cleared.
		DownloadsManager.stopService(ctx);
		FMApplication.stopMonitoringBeacons(ctx);
		
		AdEngine.resetActiveAds();
		
		ShellUtils.resetDatabases(ctx);

		SharedPreferences prefs = ctx.getSharedPreferences("Prefs",
				Context.MODE_PRIVATE);
		// prev_fm_abbreviation receives null when no abbreviation was stored.
		SharedPreferences.Editor e = prefs.edit();
		// Save the previous abbreviation before removing it.
		e.putString("prev_fm_abbreviation",
				prefs.getString("fm_abbreviation", null));
		e.remove("fm_abbreviation");
		// commit writes synchronously, so the launch screen started below already sees the
		// abbreviation removed.
		e.commit();
		
		// Refreshes the error-reporting custom data from the preferences that were just changed.
		FMApplication.updateRollbarCustomData(ctx);
		SyncEngine.resetThemeObjects();
		Intent i = new Intent(ctx, LaunchScreen.class);
		// NEW_TASK lets a non-activity Context start the screen, and CLEAR_TASK drops every screen
		// of the old show from the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The shellRefresh extra tells LaunchScreen that it is being entered after a show was
		// deactivated.
		i.putExtra("shellRefresh", true);
		ctx.startActivity(i);
	}

	@Override
	protected void populateSettings(ArrayList<SettingsListItem> items) {
		
		// Both labels are localized once and shared by every toggle row below.
		final String offText = SyncEngine.localizeString(activity, "Off");
		final String onText = SyncEngine.localizeString(activity, "On");
		
		// Each row's title is its localized caption, and handleItemClick relies on that same
		// caption text to tell the rows apart. The order of the add calls is the order shown on
		// screen.
		if(SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Online Profile Login")));
		}
		if(SyncEngine.isFeatureEnabled(activity, "leadsAllowBadgeLink", false)) {
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Link My Badge")));
		}
		
		// Unlike most flags here, myProfile defaults to true, so the row appears unless the
		// feature is turned off explicitly.
		if(SyncEngine.isFeatureEnabled(activity, "myProfile", true)) {
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "MyProfile")));
		}
		
		items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Invite your Friends")));
		
		if(SyncEngine.isFeatureEnabled(activity, "globalNotes", true))
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "View All Notes")));
		
		items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Email My Show Summary")));
		
		// The note toggle needs an ICE_CREAM_SANDWICH-or-later device, the drop-notes feature and
		// at least one dynamic map, and its default is on when no value has been saved.
		if(Utils.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && SyncEngine.isFeatureEnabled(activity, "mapsAllowDropNotes", true) && PlacesListFragment.hasDynamicMaps(activity)) {
						items.add(new SettingsListItem(
                                SyncEngine.localizeString(activity,"Show Notes on Maps"), 
                                true, onText, offText,
								ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("showNotesOnMaps", true), 
								new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
										// Only the preference is written here; whatever reads
										// showNotesOnMaps picks up the new value.
										prefs.edit().putBoolean("showNotesOnMaps", isChecked).commit();
									}
							}));
		}

		// The row appears only when the feature flag is on and the named package is installed, and
		// its default is off.
		if(SyncEngine.isFeatureEnabled(activity, "takeNotesInEvernote", true) && Utils.isAppInstalled(activity, "com.evernote")) {
			items.add(new SettingsListItem(
					SyncEngine.localizeString(activity,"Take Notes In Evernote"), 
					true, onText, offText,
					ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("takeNotesInEvernote", false), 
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
							prefs.edit().putBoolean("takeNotesInEvernote", isChecked).commit();
						}
			}));
		}
		
		if(SyncEngine.isFeatureEnabled(activity, "linkExhibitorAccount", false))
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Link Exhibitor Account")));

        if(SyncEngine.isFeatureEnabled(activity, "multidevicesync", false))
            items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Multi Device Sync")));

        // Set Availability requires a non-empty linkedStaffId. The contains check together with
        // the "" default means both a missing key and an empty value hide the row.
        SharedPreferences sp = ShellUtils.getSharedPreferences(activity, "Prefs", android.content.Context.MODE_PRIVATE);
        if(sp.contains("linkedStaffId") && sp.getString("linkedStaffId", "").length() > 0) {
            // isFeatureLocked receives true as its last argument, and the row is added only when
            // that call returns false.
            if(SyncEngine.isFeatureEnabled(activity, "exhibitorMeetings", false) && !SyncEngine.isFeatureLocked(activity, "exhibitorModuleMeetings", true)) {
                items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Set Availability")));
            }
        }
		
		if(SyncEngine.isFeatureEnabled(activity, "languageSelector", false))
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Select Language")));
		
		if(SyncEngine.isExhibitorDevice(activity))
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Lead Scanner Settings")));
		
		items.add(new SettingsListItem(SyncEngine.localizeString(activity, "Send Backup to Support")));
		
		items.add(new SettingsListItem(SyncEngine.localizeString(activity, "PrivacyPolicy")));
		
		 // The developer rows use fixed English captions that are not localized.
		 if(SyncEngine.isDevMode(activity)) {
			 items.add(new SettingsListItem("Custom URI"));

			 items.add(new SettingsListItem("Custom Captions"));
			 
			 // Beacon test UI
			 if(IBeaconManger.hasBeacons(activity)) {
				 items.add(new SettingsListItem("Beacon Debug Screen"));
                items.add(new SettingsListItem("Beacons List"));
				items.add(new SettingsListItem("Beacon Messages List"));
			 }
		 }
		 
		 // The two-argument localizeString supplies an English fallback, and handleItemClick must
		 // use the same key and fallback so the titles still match.
		 items.add(new SettingsListItem(SyncEngine.localizeString(activity, "ResetPromptTitle", "Reset Help Prompts")));
		
		// The calendar export toggle defaults to off and only stores the flag here.
		if(Utils.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && SyncEngine.isFeatureEnabled(activity, "calendarsync", false)) {
			items.add(new SettingsListItem(
					SyncEngine.localizeString(activity,"Export All Events to Calendar"), 
					true, onText, offText,
					ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("exportEventsToCalendar", false), 
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
							prefs.edit().putBoolean("exportEventsToCalendar", isChecked).commit();
							
						}
			}));
		}
		 
		// Proximity notifications require beacons for the show, Bluetooth switched on and no
		// incompatibility reason, where a null reason means compatible.
		if(IBeaconManger.hasBeacons(activity) && IBeaconManger.isBluetoothEnabled() && IBeaconManger.getIncompatibilityReason(activity) == null) {
			items.add(new SettingsListItem(
					SyncEngine.localizeString(activity,"Proximity Notifications"), 
                    true, onText, offText,
					ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("proximityAlertsEnabled", true),
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
							prefs.edit().putBoolean("proximityAlertsEnabled", isChecked).commit();
							// The toggle takes effect at once: monitoring starts or stops in the
							// same tap, not only on the next launch.
							if(isChecked) {
								FMApplication.startMonitoringBeacons(activity);
							}
							else {
								FMApplication.stopMonitoringBeacons(activity);
							}
						}
					}));
		}
		
		// An empty slug hides the exit row; a non-empty slug shows it.
		if(SyncEngine.slug(activity).length() > 0)
			items.add(new SettingsListItem(SyncEngine.localizeString(activity, "ExitToShell", "Exit to show list")));

		
		// Tablet Mode appears only when multi-pane is allowed and the device is a tablet.
		if(Utils.isMultiPaneAllowed(activity) && Utils.isTablet(activity))
            items.add(new SettingsListItem(
            		SyncEngine.localizeString(activity,"Tablet Mode"), 
            		true, onText, offText,
            		ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getBoolean("multiPane", false), 
            		new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
							prefs.edit().putBoolean("multiPane", isChecked).commit();
							
					          // Changing the pane mode rebuilds the UI: the current activity
					          // finishes and ScreenRendererActivity restarts with the splash
					          // screen turned off.
					          Intent intent = new Intent(activity, ScreenRendererActivity.class);
					          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					          intent.putExtra("disableSplash", true);
					          activity.finish();
					          activity.startActivity(intent);
						}
	                	
	                }));
	}

	/**
	 * Dispatches on the tapped row's title. The chain is checked top to bottom and stops at the
	 * first match, so if two captions localize to the same text, the earlier branch wins. A title
	 * that matches no branch does nothing.
	 */
	@Override
	protected void handleItemClick(SettingsListItem item) {
		String caption = item.title;
		
		// Each caption is localized again here rather than stored, so these strings must stay
		// identical to the ones passed in populateSettings.
		if (caption.equals(SyncEngine.localizeString(activity, "Online Profile Login"))) {
			Utils.onlineProfileLogin(activity, this);	
		} else
		if (caption.equals(SyncEngine.localizeString(activity, "MyProfile"))) {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://myProfile"), this);
		} else 
		if (caption.equals(SyncEngine.localizeString(activity, "Invite your Friends"))) {
			inviteYourFriends();
		} else
		if (caption.equals(SyncEngine.localizeString(activity, "View All Notes"))) {
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://globalNotes"), this);
			
		} else
		if (caption.equals(SyncEngine.localizeString(activity, "Email My Show Summary"))) {
			Utils.emailShowSummary(activity);
		} else
		if (caption.equals(SyncEngine.localizeString(activity, "Link My Badge"))) {
			// The badge dialog is built only once the connectivity check reports a connection.
			ConnectivityCheck.isConnected(activity,  new ConnectivityCheck.ConnectivityDeterminedListener() {
				public void onConnectionEstablished() {
					final Context ctx = activity;
					LayoutInflater factory = LayoutInflater.from(ctx);
		            final View textEntryView = factory.inflate(R.layout.link_account_dialog, null);
		            ((TextView)textEntryView.findViewById(R.id.online_profile_help)).setText(SyncEngine.localizeString(ctx, "linkBadgeExplaination", "This allows you to link your show badge to this device."));
		            // The link-account layout is reused for the badge form: its email field holds
		            // the badge number and its password field holds the last name.
		            EditText email = ((EditText) textEntryView.findViewById(R.id.email_address));
		            email.setHint(SyncEngine.localizeString(ctx, "Badge Number"));
		            EditText password = ((EditText) textEntryView.findViewById(R.id.password));
		            password.setHint(SyncEngine.localizeString(ctx, "Last Name"));
		            // These repeat the lookups above and return the same two views, declared final
		            // so the click listener can read them.
		            final EditText emailAddressField = ((EditText) textEntryView.findViewById(R.id.email_address));
		            final EditText passwordField = ((EditText) textEntryView.findViewById(R.id.password));
		            final AlertDialog dialog = new AlertDialog.Builder(ctx)
		                .setTitle(SyncEngine.localizeString(ctx, "Link Account"))
		                .setView(textEntryView)
		                .setPositiveButton(SyncEngine.localizeString(ctx, "Link"), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	
		                    	String emailAddress = emailAddressField.getText().toString();
		                    	String password = passwordField.getText().toString();
		                    	
		                    	// Badge and last name go through Uri.encode, so spaces or
		                    	// ampersands in them cannot break the query string.
		                    	String url = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity)+"/android/linkBadge?device_id="+SyncEngine.getDeviceId(activity)+"&install_id="+Installation.id(ctx)+"&badge="+Uri.encode(emailAddress) + "&lastname=" + Uri.encode(password);
								
						    	// Failure is the default: any exception, a response that is not
						    	// JSON, or a response without an "error" key all leave this true.
						    	boolean error = true;
								
						    	try {
									URL u = new URL(url);
									final HttpURLConnection c = (HttpURLConnection) u.openConnection();
									// The connection waits up to 30 seconds to connect and 60
									// seconds for data.
									c.setConnectTimeout(30000);
									c.setReadTimeout(60000);
									c.setRequestMethod("GET");
									c.addRequestProperty("Content-Type", "application/json");
									c.setDoInput(true);
									c.connect();
		
									StringBuilder b = new StringBuilder();
									// The whole response is read line by line and joined with
									// newlines before being parsed as one JSON object.
									BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
									String oneLine = null; 
									while((oneLine = reader.readLine()) != null) {
										b.append(oneLine);
										b.append('\n');
									}
									JSONObject resultObj = new JSONObject(b.toString());
									// optBoolean falls back to true, so only an explicit "error":
									// false counts as success.
									error = resultObj.optBoolean("error", true);
						    	} catch (Exception e) {}
						    	
						    	if(!error) {
						    		// On success the badge number is stored in the FM_Profile file
						    		// under BadgeId.
						    		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
									SharedPreferences.Editor prefsEditor = myPrefs.edit();
									prefsEditor.putString("BadgeId", emailAddress);
									prefsEditor.commit();
									// Clear the cached assets before syncing again.
									UserDatabase.getDatabase(activity).execSQL("DELETE FROM userAssets WHERE 1");
									// The forced sync runs after the user assets are cleared, and
									// the Assets screen opens only when syncDone is called.
									SyncEngine.sync(activity, new SyncEngine.Delegate() {
										
										@Override
										public void syncDone() {
											startActivity(new Intent(activity, Assets.class));
										}
									}, true);
						    	} else {
						    		// Connectivity is checked again before the mismatch message is
						    		// shown, which keeps a lost connection from being reported as
						    		// a wrong badge.
						    		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
										public void onConnectionEstablished() {
											new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(ctx, "Error")).setMessage(SyncEngine.localizeString(ctx, "invalidBadgeMessage",
									    			"The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours.")).setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null).create().show();

										}
									});
						    	}
		                    }
		                })
		                .setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null)
		                .create();
		            
		            dialog.show();
				}
			});
		} else
		if (caption.equals(SyncEngine.localizeString(activity, "Link Exhibitor Account"))) {
			
			ConnectivityCheck.isConnected(activity,  new ConnectivityCheck.ConnectivityDeterminedListener() {
				public void onConnectionEstablished() {
					// The new fragment is added only when the activity can launch fragments. It is
					// cast to PanesActivity so ExhibitorLoginFragment can be added beside this
					// fragment.
					if(activity != null && activity instanceof FragmentLauncher) {
						PanesActivity launcher = (PanesActivity) SettingsListFragment.this.activity;
						launcher.addFragment(SettingsListFragment.this, new ExhibitorLoginFragment());
					}
				}
			});
		} else
        if (caption.equals(SyncEngine.localizeString(activity, "Multi Device Sync"))) {
    			
    			// The multi-device sync screen opens through its URI and only after a connection
    			// is confirmed.
    			ConnectivityCheck.isConnected(activity,  new ConnectivityCheck.ConnectivityDeterminedListener() {
    				public void onConnectionEstablished() {
                        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://multiDeviceSync"), SettingsListFragment.this);

    				}
    			});
                        
        } else
        if(caption.equals(SyncEngine.localizeString(activity, "Set Availability"))) {
        	// Opens the availability editor as a fragment without a connectivity check.
        	addFragment(new ExhibitorAvailabilityFragment());
        } else
		if (caption.equals(SyncEngine.localizeString(activity, "Select Language"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Select Language"));
			
			try {
				// Any missing part of the show record causes an exception, which the outer catch
				// logs; in that case the language dialog is never shown.
				JSONObject languageSelectorLanguages = SyncEngine.getShowRecord(activity).optJSONObject("features").optJSONObject("languageSelectorLanguages");
				JSONArray localeArray = SyncEngine.getShowRecord(activity).optJSONArray("full_locales");
				JSONArray partialLocaleArray = SyncEngine.getShowRecord(activity).optJSONArray("locales");

				// Both lists grow together, so index n in languages and index n in languageCodes
				// always describe the same entry, and the dialog's click index relies on that.
				final ArrayList<String> languages = new ArrayList<String>();
				final ArrayList<String> languageCodes = new ArrayList<String>();

				// Add the full locales
				for(int i = 0; i < localeArray.length(); i++) {
					// Full locales come first, and a code seen before is skipped.
					JSONObject oneLocale = localeArray.getJSONObject(i);
					if(!languageCodes.contains(oneLocale.getString("code"))) {
						languages.add(oneLocale.getString("name"));
						languageCodes.add(oneLocale.getString("code"));
					}

				}
				
				// Add the partial locales
				for(int i = 0; i < partialLocaleArray.length(); i++) {
					// Partial locales add only codes that are not yet listed. For example, with
					// full [en] and partial [en, fr], the list becomes English followed by the fr
					// entry's name.
					JSONObject oneLocale = partialLocaleArray.getJSONObject(i);
					if(!languageCodes.contains(oneLocale.getString("code"))) {
						languages.add(oneLocale.getString("name"));
						languageCodes.add(oneLocale.getString("code"));
					}
					
				}
				
				try {

					int i = 0;
					// Entries from the feature map are keyed by display name with the code as the
					// value, and they are added last. A failure here is caught on its own, so the
					// locales already collected still appear.
					for (Iterator<String> iter = languageSelectorLanguages.keys(); iter.hasNext();) {
						String key = iter.next();
						String code = languageSelectorLanguages.optString(key);
						if(!languageCodes.contains(code)) {
							languages.add(key);
							languageCodes.add(code);
						}
						i++;
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
				// The collected names become the dialog's rows, in the same order as the codes.
				String[] x = new String[languages.size()];
				languages.toArray(x);
				builder.setItems(x, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						// The selected row's index picks the matching code from the parallel list.
						String languageCode = languageCodes.get(id);
						if(languageCode != null) {
						SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).edit();
						editor.putString("language", languageCode);
							// language_code keeps only the text before the first hyphen; for
							// example, "pt-BR" is stored as "pt", and "en" stays "en".
							String[] separated = languageCode.split("-");
							if(separated.length > 0) {
								editor.putString("language_code", separated[0]);
							} else {
								editor.putString("language_code", languageCode);
							}
						// profile_edited is set along with the language so the profile change is
						// recorded, and the background update call follows the commit.
						editor.putBoolean("profile_edited", true);
						editor.commit();
						
						SyncEngine.backgroundUpdateUserInformation(activity, null);
						
						// Return the user to the home screen
						Intent i = new Intent(activity, ScreenRendererActivity.class);
						i.putExtra("name", "dashboard");
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// After the language is saved, the current activity finishes and the
						// dashboard opens with CLEAR_TOP, so the screens are rebuilt in the new
						// language.
						activity.finish();
						startActivity(i);
					
						}
					}
				});
	
				//Creating the popup menu
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
		if (caption.equals(SyncEngine.localizeString(activity, "PrivacyPolicy"))) {
			 PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://privacyPolicy"), this);
		} else

		if (caption.equals(SyncEngine.localizeString(activity, "Lead Scanner Settings"))) {
			LeadsListFragment.showScannerSettings(activity);
			
		} else if (caption.equals(SyncEngine.localizeString(activity, "ExitToShell", "Exit to show list"))) {
			// Uses the static teardown below, which ends on a fresh launch screen.
			deactivateShowAndLaunchShell(activity);
		} else if("Custom URI".equals(caption)) {
			launchCustomUri();
			
		} else if("Custom Captions".equals(caption)) {
			launchCustomCaptionTool();
			
		} else if(caption.equals(SyncEngine.localizeString(activity, "Send Backup to Support"))) {
			// The backup screen opens through FMUriLauncher instead of the pane launcher used by
			// the other URI rows.
			FMUriLauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://emergencyBackup"));
		} else if("Beacon Debug Screen".equals(caption)) {
			// The checks run from the most basic up: API level, then Bluetooth LE hardware, then
			// whether Bluetooth is on, and each failure shows its own alert.
			if(IBeaconManger.beaconApiLevelCheck()) {
				if(IBeaconManger.hasBluetoothLE(activity)) {
					if(IBeaconManger.isBluetoothEnabled()) {
						Intent i = new Intent(activity, BeaconDebugScreen.class);
						startActivity(i);
					} else {
						Utils.showSimpleAlertDialog(activity, "Uh oh :(", "Bluetooth not enabled", "Ok");
					}
				} else {
					Utils.showSimpleAlertDialog(activity, "Uh oh :(", "Sorry, Bluetooth LE required.", "Ok");
				}
			} else {
				Utils.showSimpleAlertDialog(activity, "Uh oh :(", "Sorry, sdk level 18 required. You're on "+Build.VERSION.SDK_INT+". Sucks to be you.", "Ok");
			}
		} else if(caption.equals(SyncEngine.localizeString(activity, "Beacons List"))) {
            // Opens the plain beacon list as its own activity.
            Intent i = new Intent(activity, BeaconList.class);
            startActivity(i);
        } else if("Beacon Messages List".equals(caption)) {
            Intent i = new Intent(activity, BeaconMessagesList.class);
            startActivity(i);
        } else if(caption.equals(SyncEngine.localizeString(activity, "ResetPromptTitle", "Reset Help Prompts"))) {
			 // This will reset the contextual help.
			 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			 builder.setTitle(SyncEngine.localizeString(activity, "ResetPromptTitle", "Reset Help Prompts"));
			 builder.setMessage(SyncEngine.localizeString(activity, "ResetPromptText", "Are you sure that you want to reset the help prompts? " +
			 		"This will reset the prompts to display as if the app were opened for the first time."));
			 // Confirmation is required before the contextual help is reset; Cancel only closes
			 // the dialog.
			 builder.setPositiveButton(SyncEngine.localizeString(activity, "Reset"), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialogInterface, int i) {
					 dialogInterface.dismiss();
					 HelpManager.resetContextualHelp(activity);
					 Log.d("DEBUG","Resetting contextual help");
				 }
			 });
			 builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialogInterface, int i) {
					 dialogInterface.dismiss();
				 }
			 });
			 builder.create().show();
		 }
	}

	/**
	 * Builds an invitation email from localized templates and hands it to the system's email
	 * chooser. If no app can handle ACTION_VIEW, it shows an alert instead.
	 */
	private void inviteYourFriends() {
		UserDatabase.logAction(activity, "Tapped Invite Friends Button");
        // The tap is logged before the availability check, so it is recorded in both branches.
        if (FMApplication.isIntentAvailable(activity, Intent.ACTION_VIEW)) {
            	// This local variable shadows the field of the same name, and the code below still
            	// reaches the field through SettingsListFragment.this.
            	FlexibleActionBarActivity activity = this.activity;
                SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(activity,
                                "FM_Profile", Context.MODE_PRIVATE);
                // The show's slug is used for the link, or its abbreviation when the slug is null
                // or empty.
                String s = ((SyncEngine.slug(
                                SettingsListFragment.this.activity) == null)
                                || (SyncEngine.slug(SettingsListFragment.this.activity)
                                                .length() == 0)) ? SyncEngine
                                .abbreviation(SettingsListFragment.this.activity) : SyncEngine
                                .slug(SettingsListFragment.this.activity);
                // The body template has four %@ placeholders, filled in order by show name, slug
                // or abbreviation, first name and last name. Each replaceFirst fills the leftmost
                // placeholder that remains.
                String email_body = SyncEngine.localizeString(activity, "inviteFriendsEmailBodyNew", "I'm using the mobile app for %@ and think you'd like it too.  Here is a link: <br>http://m.eventapp.example/%@<br><br>%@ %@")
                               .replaceFirst("%@", SyncEngine.getShowName(
                                               SettingsListFragment.this.activity));
                // replaceFirst treats the replacement text as a regex replacement, so a dollar
                // sign or backslash in a name is handled specially and not inserted literally.
                email_body = email_body.replaceFirst("%@", s).replaceFirst(
                                "%@", profilePrefs.getString("FM_First_Name", ""));
                // A missing first or last name is replaced with an empty string, so no placeholder
                // is left in the body.
                email_body = email_body.replaceFirst("%@", profilePrefs.getString(
                                "FM_Last_Name", ""));
                // The subject template has one %@, which is filled with the show name.
                String subject = SyncEngine.localizeString(activity, "inviteFriendsEmailSubjectNew", "Check out the app for %@").replaceFirst(
                                "%@", SyncEngine.getShowName(
                                                SettingsListFragment.this.activity));
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The body is turned from HTML into styled text, so its <br> tags become line
                // breaks.
                i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email_body));
                startActivity(Intent.createChooser(i, "Email:"));
        }
        else {

                // Fallback when no handler is available: a dismissible alert whose OK button does
                // nothing beyond closing it.
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setTitle(SyncEngine.localizeString(activity, "Email Account Needed"));
                builder2.setMessage(SyncEngine.localizeString(activity, "inviteFriendsNoEmailMessage", "You need an email account configured on your device to invite your friends."));

                builder2.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
                });
                builder2.setCancelable(true);
                builder2.show();

        }
}
	
	/**
	 * Reopens the dashboard with CLEAR_TOP and then finishes the current activity.
	 */
	private void universalToggled() {
        Intent sr = new Intent(activity, ScreenRendererActivity.class);
        sr.putExtra("name", "dashboard");
        sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(sr);
        activity.finish();
	}
	
	/**
	 * Developer tool: a dialog that launches whatever URI is typed, through the same pane launcher
	 * used by the regular rows.
	 */
	private void launchCustomUri() {
		LayoutInflater factory = LayoutInflater.from(activity);	        
        // The abbr_dialog layout is reused: its username field holds the URI and its unlock-code
        // field is hidden.
        final View textEntryView = factory.inflate(R.layout.abbr_dialog, null);
        ((TextView)textEntryView.findViewById(android.R.id.text1)).setText("Enter a Uri to launch");
        final EditText etAbbr = ((EditText) textEntryView.findViewById(R.id.username));
        etAbbr.setHint("Uri");
        // Removing the transformation method shows the typed text as it is, without masking.
        etAbbr.setTransformationMethod(null);
        // The field starts with the app's own scheme followed by "://", with the cursor at the
        // end, so only the path needs typing.
        String text = SyncEngine.urlscheme(activity) + "://";
        etAbbr.setText(text);
        etAbbr.setSelection(text.length());
        ((EditText) textEntryView.findViewById(R.id.unlock_code)).setVisibility(View.GONE);
        
        new AlertDialog.Builder(activity)
            .setTitle("URI")
            .setView(textEntryView)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PanesURILauncher.launchUri(activity, Uri.parse(etAbbr.getText().toString()), SettingsListFragment.this);
				}
            	
            })
            .create().show();
	}
	
	/**
	 * Developer tool: shows what localizeString returns for any typed text, so caption overrides
	 * can be checked.
	 */
	private void launchCustomCaptionTool() {
		LayoutInflater factory = LayoutInflater.from(activity);	        
        final View textEntryView = factory.inflate(R.layout.abbr_dialog, null);
        ((TextView)textEntryView.findViewById(android.R.id.text1)).setText("Enter any text to view its captioning");
        final EditText etAbbr = ((EditText) textEntryView.findViewById(R.id.username));
        etAbbr.setHint("String");
        ((EditText) textEntryView.findViewById(R.id.unlock_code)).setVisibility(View.GONE);
        
        new AlertDialog.Builder(activity)
            .setTitle("Custom Captions")
            .setView(textEntryView)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder noSessions = new AlertDialog.Builder(activity);
	                noSessions.setTitle(SyncEngine.localizeString(activity, "Custom Captions"));
	                // The message shows the typed text and then its localized result. When no
	                // caption is defined, the two may be the same.
	                noSessions.setMessage(etAbbr.getText().toString() + "\n\n is captioned to \n\n" + SyncEngine.localizeString(activity, etAbbr.getText().toString())).setCancelable(true).setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {

	                        @Override
	                        public void onClick(DialogInterface di, int i) {
	                        }
	                    });
	                noSessions.create().show();
				}
            	
            })
            .create().show();
	}
	
	/**
	 * Tears down the active show through Utils.deactivateShow and then starts the launch screen in
	 * a fresh task with the shellRefresh extra, the same way as the method at the top of this
	 * class.
	 */
	public static void deactivateShowAndLaunchShell(Context ctx) {
		Utils.deactivateShow(ctx);
		Intent i = new Intent(ctx, LaunchScreen.class);
		// As above, NEW_TASK allows a non-activity Context and CLEAR_TASK removes the old show's
		// screens from the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("shellRefresh", true);
		ctx.startActivity(i);
	}
}
