/*
 * Shows one friend's profile in a WebView and handles the links on that page. On start the
 * fragment reads the friend's row from the local friends table, decrypts its JSON and fills an
 * HTML template in an AsyncTask. That template holds profile rows, a schedule-sharing toggle and
 * the preloaded activity feed, and is loaded into the WebView when done. Link taps come back
 * through overrideUrl, which opens messaging, notes, schedule or photo fragments, flips the
 * shareSchedule column, exports a contact or removes the friend through a server call. While
 * started, a Handler loop runs a background sync; each completed sync re-queries the friend's
 * activities and pushes them into the page through JavaScript. The name, email, phone and image
 * fields are filled by the init task, and the link handlers read them later.
 */
package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.Sync.PersonalActivitySync;
import com.talnora.android.followme.Sync.SyncManager;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements URLListener so taps on WebView links reach overrideUrl, and SyncCompleteCallback so
 * each finished poll sync calls onManagerSyncComplete.
 */
public class FriendDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener, SyncManager.SyncCompleteCallback {
    public static final String TAG = "FriendDetailFragment";
	public static final String CAPTION_CONTEXT = "Friends";
    /**
     * Set during template building and reused by refreshActivityFeed to resolve activity object
     * names.
     */
    String language;
    TemplateSidebar sidebar;
    FriendDetailInterface friendDetailInterface;
    /**
     * Comes from the "serverid" argument; every database query, server call and child fragment in
     * this class is keyed by it.
     */
    String friendServerId;
    /**
     * Filled by InitializeFriendTask as first_name + " " + last_name; exportFriend and the notes
     * links read it, so it is null until that task has run.
     */
    String name;
    /**
     * Set only when the friend has a non-empty email other than "null"; the mailto handler and
     * exportFriend read it.
     */
    String email;
    String phone;
    /**
     * Static, so it is shared by every instance and holds the last attached activity that
     * implements FriendsListListener; a failed cast leaves the earlier value in place.
     */
    static FriendsListListener mCallback;
    /**
     * Created only in menu mode (useActionBar false); every handler touches it only on that
     * branch.
     */
    MessageCenterNav messageCenterNav;
    /**
     * The poll loop reposts itself only while this is non-null and activityFeedRefreshing is true;
     * cancelActivityFeedRefreshTimer clears both.
     */
    Handler activityFeedRefreshHandler;
    boolean activityFeedRefreshing = false;
    /**
     * Runs on the main thread through the Handler and starts a background sync with this fragment
     * as the callback. The finally block reposts even after an exception, so one failed sync does
     * not end polling. The delay is the "activityPollTime" feature in seconds, times 1000: with
     * the default 20 the next run comes 20000 ms later.
     */
    Runnable activityFeedRefreshTask = new Runnable() {
        public void run() {
            try {
                syncManager.backgroundSync(activity, FriendDetailFragment.this);
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (activityFeedRefreshHandler != null && activityFeedRefreshing) {
                    activityFeedRefreshHandler.postDelayed(this, SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
                }
            }
        }
    };
    /**
     * Taken from the decrypted "sharing_schedule" flag, default false; gates the friendSchedule
     * link.
     */
    boolean canViewSchedule = false;
    /**
     * Holds the profile image as a local cached URI string when one exists, otherwise the remote
     * URL. It stays null when the friend has no image, and feed items then get an empty or null
     * user image.
     */
    String url = null;    //profile pic
    /**
     * Built in the constructor with a single PersonalActivitySync, so each poll syncs only
     * personal activities.
     */
    SyncManager syncManager;

	/**
	 * Implemented by the host activity; onUpdateFriendsListRequested is called after a friend is
	 * removed.
	 */
	public interface FriendsListListener {
		void onUpdateFriendsListRequested();
        boolean onFriendsListActionBarItemPressed(MenuItem item);
	}
	
    /**
     * Sets the base-class tag and marks this as a right-pane fragment before any lifecycle call.
     */
    public FriendDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
        this.syncManager = new SyncManager();
        this.syncManager.add(new PersonalActivitySync());
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	mCallback = (FriendsListListener) activity;
        } catch (ClassCastException e) {
        	Log.d("debug", "Exception: " + activity.toString() + " does not implement FriendsListActionBarListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared message-center detail layout through the base helper, which also
        // supplies the WebView.
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setTimedAction("Friend Detail View");
    	Bundle extras = getArguments();
    	friendServerId = extras.getString("serverid");
        useActionBar = !extras.containsKey("menuFragment");
		init();
    }

    @Override
    public void onLoadFinished(WebView view, String url) {
		friendDetailInterface.setTemplateLoaded(activity);
		helpManager.trigger("ch_tmpl_friend");
    }

    @Override
    public void onManagerSyncComplete() {
        refreshActivityFeed();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activityFeedRefreshHandler == null) {
            activityFeedRefreshHandler = new Handler();
            activityFeedRefreshing = true;
            activityFeedRefreshHandler.postDelayed(activityFeedRefreshTask, SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
        }
    }

    @Override
    public void onStop() {
        // Stops the poll loop whenever the fragment is no longer visible.
        super.onStop();
        cancelActivityFeedRefreshTimer();
    }

    /**
     * Posted callbacks are not removed here. Clearing the handler and the flag is what the
     * runnable's finally block checks before it reposts.
     */
    private void cancelActivityFeedRefreshTimer() {
        if (activityFeedRefreshHandler != null) {
            activityFeedRefreshHandler = null;
        }
        activityFeedRefreshing = false;
    }
    
    private void init() {
    	// All view setup and template building happen in the task, so this only needs the
    	// arguments read in onActivityCreated.
    	new InitializeFriendTask().execute();
    }
    
	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		System.out.println(url);
		String scheme = uri.getHost();
		if ("friendMessage".equals(scheme)) {
			Fragment f = new SendMessageFragment();
			Bundle args = new Bundle();
			args.putString("id", friendServerId);
            // inSidebar is set to false only in action-bar mode; in menu mode the key is left out.
            if (useActionBar) {
                args.putBoolean("inSidebar", false);
            }
			f.setArguments(args);
            if (!useActionBar) {
                messageCenterNav.openInMenu(f);
            } else if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, f);
            }
			return true;
		} else if ("friendRemove".equals(scheme)) {
			removeFriend();
			return true;
		} else if ("friendNotes".equals(scheme)) {

            // Utils.useEvernote decides whether this friend's notes go to the external notes
            // integration; otherwise a NotesFragment is linked to the friend by id, name and type
            // "friend".
            if (Utils.useEvernote(activity, friendServerId)) {
                Utils.openEvernote(activity, this, "friend", friendServerId, name, null, null, null);
            } else {
                Fragment fragment = new NotesFragment();
                Bundle args = new Bundle();
                args.putString("linkedId", friendServerId);
                args.putString("linkedName", name);
                args.putString("type", "friend");
                fragment.setArguments(args);
                if (!useActionBar) {
                    messageCenterNav.openInMenu(fragment);
                } else if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(this, fragment);
                }
            }

			return true;
		} else if (url.startsWith("mailto:")) {
			AccountManager am = AccountManager.get(activity);
    		Account[] acc = am.getAccountsByType("com.google");
            if (acc.length > 0) {
            	Intent i = new Intent(Intent.ACTION_SEND);
            	i.setType("text/html");
            	String[] tos = { email };
            	i.putExtra(Intent.EXTRA_EMAIL, tos);
            	startActivity(Intent.createChooser(i, "Email:"));
            } else {
        		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        		builder.setTitle(SyncEngine.localizeString(activity, "No Mail Accounts", "No Mail Accounts", CAPTION_CONTEXT));
        		builder.setMessage(SyncEngine.localizeString(activity, "You need an email account configured on your device to email your friends.", "You need an email account configured on your device to email your friends.", CAPTION_CONTEXT));
        		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        			}
        		});
        		builder.setCancelable(true);
        		builder.show();
            }
			return true;
        } else if (url.startsWith("notes://")) {

            NotesFragment notesFragment = new NotesFragment();
            Bundle args = new Bundle();
            args.putString("linkedId", friendServerId);
            args.putString("type", "friend");
            notesFragment.setArguments(args);
            if (!useActionBar) {
                messageCenterNav.openInMenu(notesFragment);
            } else if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, notesFragment);
            }
			return true;
        } else if ("friendSchedule".equals(scheme)) {
			// canViewSchedule comes from the friend record. When it is false, a dialog explains
			// that the friend must share their schedule first.
			if (canViewSchedule) {
                Fragment fragment = new FriendScheduleFragment();
                Bundle args = new Bundle();
                args.putString("friendserverid", friendServerId);
                fragment.setArguments(args);
                if (!useActionBar) {
                    messageCenterNav.openInMenu(fragment);
                } else if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity) activity).addFragment(this, fragment);
                }
			} else {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		builder.setTitle(SyncEngine.localizeString(activity, "Schedule not Shared", "Schedule not Shared", CAPTION_CONTEXT));
	    		builder.setMessage(SyncEngine.localizeString(activity, "scheduleNotSharedMessage", "In order to access your friend's schedule, they must allow access to it on their friends page. If they only recently allowed you access to their schedule, try refreshing on the friends page and trying again.", CAPTION_CONTEXT));
	    		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    			}
	    		});
	    		builder.setCancelable(true);
	    		builder.show();
			}
			return true;
        } else if (url.startsWith("sharescheduleon://")) {
        	Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", 
        			new String[] { friendServerId });
        	c.moveToFirst();
    		UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 1 WHERE serverId = ?", 
    				new String[] { friendServerId } );
        	c.close();
            UserDatabase.logAction (activity, "Share Schedule with Friend", friendServerId);
			return true;
        } else if (url.startsWith("sharescheduleoff")) {
        	Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", 
        			new String[] { friendServerId });
        	c.moveToFirst();
    		UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 0 WHERE serverId = ?", 
    				new String[] { friendServerId } );
        	c.close();
			return true;
		} else if ("friendAddress".equals(scheme)) {
			showExportDialog();
			return true;
        } else if ("photos".equals(scheme)) {
            // The URI's query parameters are parsed by Utils and handed to PhotosGridViewFragment,
            // which picks the fragment to open.
            Fragment f = PhotosGridViewFragment.handlePhotosAction(Utils.getUriParameters(activity, uri));
            if (!useActionBar) {
                messageCenterNav.openInMenu(f);
            } else if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, f);
            }
            return true;
		}
			// Any other URL is not consumed and loads normally in the WebView.
			return false;
	}
    
	/**
	 * Only the Yes button exports; No has a null listener, so it just dismisses the dialog.
	 */
	private void showExportDialog() {
		AlertDialog.Builder exportDialog = new AlertDialog.Builder(activity);
		exportDialog.setTitle(SyncEngine.localizeString(activity, "Add to Address Book", "Add to Address Book", CAPTION_CONTEXT));
		exportDialog.setMessage(SyncEngine.localizeString(activity, "addContactCheck", "Would you like to add this friend to your address book?", CAPTION_CONTEXT));
		exportDialog.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exportFriend();
			}
		});
		exportDialog.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", CAPTION_CONTEXT), null);

		exportDialog.show();
	}
	
	/**
	 * Builds the contact from the name, email and phone captured during template building; email
	 * and phone stay null when the friend has none. The toast and the log entry follow saveContact
	 * without checking any result.
	 */
	private void exportFriend() {
		ContactInfo info = new ContactInfo();
		info.setDisplayName(name);
		info.setEmailAddress(email);
		info.setPhoneNumber(phone);
		ContactAbstractor ca = ContactAbstractor.getInstance();
		ca.saveContact(activity, info);
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Exported to Address Book", "Exported to Address Book", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		
		UserDatabase.logAction(activity, "Friend Copied to Address Book", friendServerId);
	}
	
	private void removeFriend() {
		// Copied into a final local so the anonymous click listener can pass it to
		// RemoveFriendTask.
		final String serverId = friendServerId;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Remove Friend", "Remove Friend", CAPTION_CONTEXT));
		builder.setMessage(SyncEngine.localizeString(activity, "friendRemovalCheck", "Would you like to remove this friend?", CAPTION_CONTEXT));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new RemoveFriendTask(serverId).execute();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", CAPTION_CONTEXT), null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Injects the show-level theme block only when the show features have a "themeBlock" with
	 * "content" and a non-empty "themeSettings" object. A JSONException is printed and the
	 * template is returned with whatever was assigned before the error.
	 */
	private Template parseTheme(Template tpl) {
        // Show Theme Block
        try {
            JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
            JSONObject showThemeSettings = null;
            if (showFeatures.has("themeSettings")) {
                showThemeSettings = showFeatures.getJSONObject("themeSettings");
            }
            if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
                JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
                if (showThemeData.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return tpl;
    }
	
	/**
	 * Bridges activity-feed updates into the loaded page by building a
	 * Template.addActivityElement(...) call. The argument order in the script is feedId, name,
	 * userImagePath, userTarget, then the rest, which differs from the parameter order. Null
	 * arguments become "" except userImagePath, which becomes the JavaScript literal null; feedId
	 * is escaped without a null check.
	 */
	class FriendDetailInterface extends TemplateInterface {
	    public void setActivityItem(String feedId, String name, String userTarget, String userImagePath, String timestamp, String content, String contentImagePath, String contentImageTarget, boolean bottom) {
	        StringBuilder js = new StringBuilder();
	        
	        js.append("Template.addActivityElement(");
	        js.append(escapeParameter(feedId)).append(",");
	        js.append(name != null ? escapeParameter(name) : "\"\"").append(",");
	        js.append(userImagePath != null ? escapeParameter(userImagePath) : "null").append(",");
	        js.append(userTarget != null ? escapeParameter(userTarget) : "\"\"").append(",");
	        js.append(timestamp != null ? escapeParameter(timestamp) : "\"\"").append(",");
	        js.append(content != null ? escapeParameter(content) : "\"\"").append(",");
	        js.append(contentImagePath != null ? escapeParameter(contentImagePath) : "\"\"").append(",");
	        js.append(contentImageTarget != null ? escapeParameter(contentImageTarget) : "\"\"").append(",");
	        js.append(Boolean.toString(bottom)).append(");");
	        
	        executeUiJavascript(activity, js.toString());
	    }
	}
	
	/**
	 * onPreExecute prepares the navigation and loading dialog on the UI thread, doInBackground
	 * builds the full HTML string, and onPostExecute loads it into the WebView.
	 */
	private class InitializeFriendTask extends AsyncTask<Void, Void, String> {
	    /**
	     * Looks up the profile field definition for a key and returns its "caption"; with no
	     * definition or no caption the raw key, e.g. "title", is returned.
	     */
	    private String getProfileCaption(String name) {
	        String caption = name;
	        JSONObject fieldDefinition = MyProfileFragment.getProfileField(activity, name);
	        if (fieldDefinition != null) {
	            try {
	                caption = fieldDefinition.getString("caption");
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
            return caption;
	    }

		protected void onPreExecute() {

            // Menu mode builds the message-center nav bar titled "Friend" and switches the menu to
            // the friends tab; action-bar mode hides that bar and sets the action bar title
            // instead.
            if (!useActionBar) {
                messageCenterNav = new MessageCenterNav(FriendDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Friend", "Friend", CAPTION_CONTEXT), false);
                if (messageCenterNav != null) {
                    MessageCenterFragment.openFriendsTab(activity);
                }
            } else {
                findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
                setActionBarTitle(SyncEngine.localizeString(activity, "Friend", "Friend", CAPTION_CONTEXT));
            }

			// Created here so doInBackground can attach the WebView to it before the page exists.
			friendDetailInterface = new FriendDetailInterface();
			showLoadingDialog();
		}
		
		protected String doInBackground(Void... unused) {
			// Runs off the UI thread. It registers this fragment as the URL listener and caches
			// the language for later feed refreshes.
			setTimedId(friendServerId);
			setURLListener(FriendDetailFragment.this);
			language = SyncEngine.getLanguage(activity);
			friendDetailInterface.setWebview(webView);
			String jsonString;
			// moveToFirst assumes a friend row exists for this id. Column 4 (encryptedAsJson)
			// holds the encrypted profile, and column 5 (shareSchedule) is read much later for the
			// toggle, so the cursor stays open until then.
			Cursor friendData = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName, serverId, rowId, encryptedAsJson, shareSchedule FROM friends WHERE serverId = ?", 
					new String[] { friendServerId });
			friendData.moveToFirst();
			jsonString = friendData.getString(4);
			JSONObject friend = Utils.decryptAsJson(activity, friendServerId, "", jsonString);
			
			// Every tpl.parse below renders a named block; child blocks are parsed before their
			// parent, e.g. "main.header.heading" before "main.header".
			Template tpl = FMTemplateTheme.getTemplate(activity, "Friends");
			
			tpl.assign("DETAILTYPE", "friend");
			
			try {
                sidebar = new TemplateSidebar(activity, tpl, "friend", webView);
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
                sidebar.setUrlVariable("SERVERID", friendServerId);

                // The meeting-request link is rewritten with this friend as attendee only when the
                // user's own profile is filled out and the "arbitraryMeetings" feature is on
                // (default true); otherwise that sidebar item is hidden.
                if (MyProfileFragment.profileFilledOut(activity) && SyncEngine.isFeatureEnabled(activity, "arbitraryMeetings", true)) {
                    sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + friendServerId);
                } else {
                    sidebar.setVisible("request_arbitrary_meeting", false);
                }

                // Set inside the try, so an exception while building the sidebar leaves
                // canViewSchedule at its previous value.
                canViewSchedule = friend.optBoolean("sharing_schedule", false);

				sidebar.parse(CAPTION_CONTEXT);
            } catch (Exception e) {
                e.printStackTrace();
            }
			
			List<String> parsedFields = new ArrayList<String>();
			String profileUrl = friend.optString("profile_image_url");
			// Skips both an empty value and the literal string "null". A cached local copy is
			// preferred, so the header works offline when the image was cached before.
			if (profileUrl.length() > 0 && !"null".equals(profileUrl)) {
	            Uri uri = ImageCaching.localURLForURL(activity, profileUrl, false);
                url = uri != null ? uri.toString() : profileUrl;
                tpl.assign("LOGOURL", url);
                tpl.parse("main.header.logo");
			}
			// Missing keys give empty strings, so only a first_name "Ann" yields "Ann " with a
			// trailing space.
			name = friend.optString("first_name") + " " + friend.optString("last_name");
			tpl.assign("NAME", TextUtils.htmlEncode(name));
			tpl.parse("main.header.heading");
			tpl.parse("main.header");
			String item = null;
			// Each standard field below follows the same rule: it is rendered only when it is
			// non-empty and not "null", with a localized caption and an HTML-encoded value.
			if (friend.optString("title").length() > 0 && !"null".equals(friend.optString("title"))) {
				item = getProfileCaption("title");
				tpl.assign("NAME", SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.optString("title")));
				tpl.parse("main.content.section.item.table.table_row");
				parsedFields.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
			}

			if (friend.optString("company").length() > 0 && !"null".equals(friend.optString("company"))) {
                item = getProfileCaption("company");
				tpl.assign("NAME", SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.optString("company")));
				tpl.parse("main.content.section.item.table.table_row");
				parsedFields.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
			}

            // Custom fields
            JSONObject customFields = friend.optJSONObject("custom_profile");
            // The local variable name inside this loop shadows the name field, so the friend's
            // display name set above stays intact.
            if (customFields != null) {
                //noinspection unchecked
                Iterator<String> keys = (Iterator<String>) customFields.keys();
                while (keys.hasNext()) {
                    try {
                        String name = keys.next();
                        Object customField = customFields.get(name);
                        String value = "";

                        // A string value is used as is. Anything else is read as an array and
                        // joined with ", ", e.g. ["a","b"] gives "a, b". A value that is neither
                        // throws, and the per-key catch skips only that field.
                        if (customField instanceof String) {
                            value = (String) customField;
                        } else {
                            JSONArray values = customFields.getJSONArray(name);
                            for (int j = 0; j < values.length(); j++) {
                                value += (j > 0 ? ", " + values.getString(j) : values.getString(j));
                            }
                        }

                        if (!"null".equals(value)) {
                            String nameString = name;
                            boolean valueIsHtml = false;

                            try {
                                JSONObject fieldDefinition = MyProfileFragment.getProfileField(activity, name);
                                if (fieldDefinition != null) {
                                    nameString = fieldDefinition.getString("caption");
                                    if ("multiselect".equals(fieldDefinition.getString("type"))) {
                                        // Strips brackets and quotes from multiselect values, e.g.
                                        // ["a","b"] stored as a string becomes a,b.
                                        value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
                                    }
                                    if ("multiline".equals(fieldDefinition.getString("type"))) {
                                        // Multiline text becomes HTML here, so valueIsHtml keeps
                                        // it from being HTML-encoded a second time below.
                                        value = Utils.convertPlainTextToHtml(activity, value, 2);
                                        valueIsHtml = true;
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            tpl.assign("NAME", TextUtils.htmlEncode(SyncEngine.localizeString(activity, nameString, nameString, CAPTION_CONTEXT)));
                            tpl.assign("VALUE", valueIsHtml ? value : TextUtils.htmlEncode(value));
                            tpl.parse("main.content.section.item.table.table_row");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

			if (friend.optString("phone").length() > 0 && !"null".equals(friend.optString("phone"))) {
				phone = friend.optString("phone");
                item = getProfileCaption("phone");
				tpl.assign("NAME", SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(phone));
				tpl.assign("BTNURL", TextUtils.htmlEncode("tel://" + phone));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
			}
			
			if (friend.optString("email").length() > 0 && !"null".equals(friend.optString("email"))) {
				email = friend.optString("email");
                item = getProfileCaption("email");
				tpl.assign("NAME", SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(email));
				tpl.assign("BTNURL", TextUtils.htmlEncode("mailto://" + email));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
			}
			
			if (friend.optString("twitter_profile").length() > 0 && !"null".equals(friend.optString("twitter_profile"))) {
                item = getProfileCaption("twitter_profile");
				tpl.assign("NAME", SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.optString("twitter_profile")));
				// Social profile values are appended to fixed base URLs to build the button link;
				// the value itself is not validated.
				tpl.assign("BTNURL", TextUtils.htmlEncode("https://twitter.com/" + friend.optString("twitter_profile")));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
			}
			
			if (friend.optString("facebook_profile").length() > 0 && !"null".equals(friend.optString("facebook_profile"))) {
                item = getProfileCaption("facebook_profile");
				tpl.assign("NAME", SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.optString("facebook_profile")));
				tpl.assign("BTNURL", TextUtils.htmlEncode("http://" + friend.optString("facebook_profile")));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
			}

			if (friend.optString("linkedin_profile").length() > 0 && !"null".equals(friend.optString("linkedin_profile"))) {
                item = getProfileCaption("linkedin_profile");
				tpl.assign("NAME", SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.optString("linkedin_profile")));
				tpl.assign("BTNURL", TextUtils.htmlEncode("http://" + friend.optString("linkedin_profile")));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, item, item, CAPTION_CONTEXT));
			}

			// Unlike the other fields, status is checked only for length, not for the literal
			// "null".
			if (friend.optString("status").length() > 0) {
				String status = friend.optString("status");
				if (friend.optString("status_date").length() > 0) {
					try {
						// The server date is parsed as "yyyy/MM/dd HH:mm:ss Z" and appended as
						// relative time, e.g. "Busy (2 hours ago)". A parse failure leaves the
						// status without a time.
						SimpleDateFormat serverDf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
						item = friend.optString("status_date");
						long statusTime = serverDf.parse(item).getTime();
						CharSequence time = DateUtils.getRelativeTimeSpanString(statusTime);
						status += " (" + time + ")";
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				tpl.assign("NAME", SyncEngine.localizeString(activity, "Status", "Status", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(status));
				tpl.parse("main.content.section.item.table.table_row");
				parsedFields.add(SyncEngine.localizeString(activity, "Status", "Status", CAPTION_CONTEXT));
			}
			
            // Closes the profile table and its item so the toggle below starts a new item in the
            // same section.
            tpl.parse("main.content.section.item.table");			
            tpl.parse("main.content.section.item");
			
            tpl.assign("LABEL", SyncEngine.localizeString(activity, "Share Schedule", "Share Schedule", CAPTION_CONTEXT));
			tpl.assign("SETON", "shareScheduleOn://");
			tpl.assign("SETOFF", "shareScheduleOff://");
			// A NULL or non-1 shareSchedule renders the toggle off; only a stored 1 assigns ON.
			if(!friendData.isNull(5) && friendData.getInt(5) == 1) {
				tpl.assign("ON", "on");
				tpl.assign("VALUE", "true");
			} else {
				tpl.assign("VALUE", "false");
			}
			tpl.parse("main.content.section.item.toggle.option");
			tpl.parse("main.content.section.item.toggle");
			tpl.parse("main.content.section.item");
			
			tpl.parse("main.content.section");
			
	        List<PersonalActivity> friendActivities = PersonalActivity.getAllActivitiesFromId(activity, friendServerId);
	        // The activity-feed section is rendered only when the friend has at least one stored
	        // activity; later items arrive through refreshActivityFeed.
	        if (friendActivities.size() > 0) {  
                // Template content section item - activities
                tpl.assign("TEXT", SyncEngine.localizeString(activity, "Activity Feed", "Activity Feed", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.parse("main.content.section.item");

	            tpl.assign("FEEDID", "personal_activity");

	            for (PersonalActivity personalActivity : friendActivities) {
	                tpl.assign("ITEMID", personalActivity.serverId);
	                tpl.assign("NAME", TextUtils.htmlEncode(name));  // this is who this activity is about
	                tpl.assign("USERTARGET", "");
	                tpl.assign("USERIMAGEURI", (url != null ? url : ""));
	                tpl.assign("TIMESTAMP", Utils.formatDateRelativeToNow(activity, personalActivity.date));
                    String objName = personalActivity.getObjectName(activity, language);
                    // An activity is rendered when it has no object type, or when its object name
                    // resolves to non-blank text; it is skipped when it has a type but no readable
                    // name. refreshActivityFeed applies the same filter.
                    if ((personalActivity.objectType == null || personalActivity.objectType.length() <= 0) || (!(objName == null || objName.trim().length() < 1))) {
                        String activityString = SyncEngine.localizeString(activity, "Activity " + personalActivity.action);
                        if (objName == null) {
                            objName = "";
                        }
                        activityString = activityString.replace("{{OBJECTNAME}}", objName);
                        // The placeholders in the localized "Activity <action>" text are filled
                        // with the object name, the HTML-encoded message and the object URL. The
                        // whole string is then JavaScript-escaped because the template embeds it
                        // in a script.
                        activityString = activityString.replace("{{MESSAGE}}", (personalActivity.message != null ? TextUtils.htmlEncode(personalActivity.message) : ""));
                        String objectLink = "";

                        if (personalActivity.objectId != null) {
                            objectLink = personalActivity.createActivityUrl(activity);
                        }

                        activityString = activityString.replace("{{OBJECTURL}}", objectLink);

                        activityString = Utils.javascriptEscape(activityString);
                        tpl.assign("CONTENT", activityString);

                        if (personalActivity.imageUrl != null) {
                            String imgUrl = personalActivity.imageUrl;
                            // Uses the cached local image when present; otherwise it uses the
                            // remote URL now and queues it for caching, so a later render can use
                            // the local copy.
                            Uri uri = ImageCaching.localURLForURL(activity, imgUrl, false);
                            imgUrl = uri != null ? uri.toString() : imgUrl;
                            if (uri == null) {
                                ImageCaching.cacheURL(activity, imgUrl, null);
                            }

                            tpl.assign("IMAGEURI", imgUrl);
                            // if the target is empty, use a placeholder link
                            if (objectLink != null && objectLink.isEmpty()) {
                                tpl.assign("IMAGETARGET", "#");
                            } else {
                                tpl.assign("IMAGETARGET", objectLink);
                            }
                        } else {
                            tpl.assign("IMAGEURI", "");
                            tpl.assign("IMAGETARGET", "");
                        }
                        tpl.parse("main.content.section.item.activity_feed.preloaded.item");
                    }
	            }

                tpl.parse("main.content.section.item.activity_feed.preloaded");
                tpl.parse("main.content.section.item.activity_feed");
                tpl.parse("main.content.section.item");

	            tpl.parse("main.content.section");
	        }
	
            tpl.parse("main.content");
	    
			// The theme block is added before finishParsingTemplate, which produces the final HTML
			// string.
			return finishParsingTemplate(parseTheme(tpl));
		}
		
		public void onPostExecute(String template) {
			// The HTML is loaded with a null base URL, and the generic bridge is exposed to page
			// scripts under the name "Android".
			webView.loadDataWithBaseURL(null, template, "text/html", "UTF-8", null);
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			sidebar.setTemplateLoaded(activity);
		}
	}
	
	/**
	 * Removes a friend on the server with a GET to the defriend endpoint, under a progress dialog.
	 * A response body of exactly "OK" counts as success.
	 */
	private class RemoveFriendTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pd;
		private String serverId;	
		
		public RemoveFriendTask(String serverId) {
		       this.serverId = serverId;
		    }
		
		protected void onPreExecute() {
			pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Removing Friend...", "Removing Friend...", CAPTION_CONTEXT), "");
		}

        protected Boolean doInBackground(Void... unused) {
			String uid = SyncEngine.getDeviceId(activity);
			// The request carries the device id, friend id, installation id and fmid as query
			// parameters on the show-specific path.
			String urlString = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/defriend" + 
							"?device_id=" + uid +
							"&friend_id=" + serverId +
                            "&install_id=" + Installation.id(activity) +
                            "&fmid=" + SyncEngine.getFmid(activity);
        	Boolean b;
			try {
				URL u = new URL(urlString);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				// Allows 10 seconds to connect and 60 seconds to read.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				// Each byte is cast straight to a char, so only single-byte text reads correctly.
				// Success needs the whole body to equal "OK"; for example "OK\n" fails.
				while ( (len1 = in.read(buffer)) > 0 ) {
				  for(int i=0;i<len1;i++)
					  sb.append((char) buffer[i]);
				}
				if(sb.toString().equals("OK")) {
					// The local friends data is updated before reporting success, so the refresh
					// calls in onPostExecute see the removal.
					SyncEngine.updateFriends(activity);
					b = true;
				} else {
					b = false;
				}
			} catch(Exception exc) {
				exc.printStackTrace();
                FMApplication.handleSilentException(exc);
				b = false;
			}
			return b;
        }
		
		/**
		 * Dismisses the progress dialog first. On success it refreshes the message-center friend
		 * list and feed, then shows the success dialog, leaves this screen (nav back in menu mode,
		 * pop otherwise) and notifies FMPanesActivity with the removed id.
		 * MessageCenterFragment.getInstance is passed the activity cast to PanesActivity.
		 */
		protected void onPostExecute(Boolean b) {
		      if (pd != null && pd.isShowing()) {
		         pd.cancel();
		      }
		      if(b) {
                  MessageCenterFragment.getInstance((PanesActivity) activity).updateFriendsData();
                  MessageCenterFragment.getInstance((PanesActivity) activity).updateActivityFeed();
                  showRemovalSuccess();
                  if (!useActionBar) {
                      messageCenterNav.back();
                  } else {
                      popLastFragment();
                  }

                  FMPanesActivity.onFriendRemoved(activity, friendServerId);
		      } else {
			        showRemovalError();
		      }
        }
		
		/**
		 * The OK button asks the host to reload its friend list and, in menu mode, refreshes the
		 * friends tab and steps the nav bar back.
		 */
		private void showRemovalSuccess() {
			AlertDialog.Builder present = new AlertDialog.Builder(activity);
			present.setTitle(SyncEngine.localizeString(activity, "Success", "Success", CAPTION_CONTEXT));
			present.setMessage(SyncEngine.localizeString(activity, "friendRemoved", "This friend has been successfully removed.", CAPTION_CONTEXT));
			present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mCallback != null) {
						mCallback.onUpdateFriendsListRequested();
					}
                    if (messageCenterNav != null) {
						MessageCenterFragment.refreshFriends(activity);
						messageCenterNav.back();
					}
				}
			});
			AlertDialog alert = present.create();
			alert.show();
		}
		
		/**
		 * Only informs the user; the friend stays, and removal can be retried from the link.
		 */
		private void showRemovalError() {
			AlertDialog.Builder present = new AlertDialog.Builder(activity);
			present.setTitle(SyncEngine.localizeString(activity, "Error", "Error", CAPTION_CONTEXT));
			present.setMessage(SyncEngine.localizeString(activity, "Error communicating it with the server, please try again.", "Error communicating it with the server, please try again.", CAPTION_CONTEXT));
			present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), null);
			AlertDialog alert = present.create();
			alert.show();
		}
	}
	
	/**
	 * Reloads every stored activity for this friend off the UI thread, then pushes each one into
	 * the page through friendDetailInterface.
	 */
	private void refreshActivityFeed() {

        // async query
        new AsyncTask<Void, Void, List<PersonalActivity>>() {

            @Override
            public List<PersonalActivity> doInBackground(Void ... params) {
                return PersonalActivity.getAllActivitiesFromId(activity, friendServerId);
            }

            @Override
            public void onPostExecute(List<PersonalActivity> activities) {
                if (activities != null && activities.size() >= 1) {
                    for (PersonalActivity act : activities) {
                        String imageTarget = "";
                        if (act.objectId != null) {
                            imageTarget = act.createActivityUrl(activity);
                        }
                        String imageLocalUrl = null;
                        // An image is used only when its URL is longer than one character and not
                        // "null". A cached local URI replaces it when one exists; otherwise the
                        // remote URL is used and queued for caching.
                        if (act.imageUrl != null && act.imageUrl.length() > 1 && !"null".equals(act.imageUrl)) {
                            imageLocalUrl = act.imageUrl;
                            Uri uri = ImageCaching.localURLForURL(activity, imageLocalUrl, false);
                            if (uri == null) {
                                ImageCaching.cacheURL(activity, imageLocalUrl, null);
                            } else {
                                imageLocalUrl = uri.toString();
                            }
                        }

                        String objName = act.getObjectName(activity, language);
                        // Skips activities that have an object type whose name does not resolve,
                        // the same filter as the initial render.
                        if ((act.objectType != null && act.objectType.length() > 0) && (objName == null || objName.trim().length() < 1)) {
                            continue;
                        }
                        if (objName == null) {
                            objName = "";
                        }
                        String activityString = SyncEngine.localizeString(activity, "Activity " + act.action);
                        activityString = activityString.replace("{{OBJECTNAME}}", objName);
                        activityString = activityString.replace("{{MESSAGE}}", (act.message != null ? TextUtils.htmlEncode(act.message) : ""));
                        activityString = activityString.replace("{{OBJECTURL}}", imageTarget);

                        // Each item is sent with feed id "personal_activity", the activity's own
                        // name, the profile image url, and bottom set to false.
                        friendDetailInterface.setActivityItem("personal_activity", act.name, null, url, Utils.formatDateRelativeToNow(activity, act.date), Utils.javascriptEscape(activityString), imageLocalUrl, imageTarget, false);
                    }
                }
            }
        }.execute();
    }
}
