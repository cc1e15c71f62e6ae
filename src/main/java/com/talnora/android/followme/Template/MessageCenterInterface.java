/*
 * Bridges a message-center page in a WebView in both directions. Java-to-page calls build
 * MessageCenter.* calls and run them through executeUiJavascript. The constructor also registers
 * an inner bridge object under the name "Android". The page uses it to report back its loaded
 * state and the user status, and to fetch theme data. Reports go to an optional
 * JavascriptCallbacks, so getUserStatus is a round trip: Java asks the page, and the answer
 * arrives later through that object. Each list section (friends, alerts, messages, activities,
 * meetings) has a clear call plus set or remove calls for single entries.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

public class MessageCenterInterface extends TemplateInterface {
	private Activity activity;
	/**
	 * May be null; each bridge method checks it before forwarding, and a report is dropped when it
	 * is null.
	 */
	JavascriptCallbacks callbacks;

	public MessageCenterInterface(Activity activity, WebView webview, JavascriptCallbacks javascriptCallbacks) {
		super(webview);
		
		this.activity = activity;
		this.callbacks = javascriptCallbacks;
		// The registration is posted to the UI thread, so it may not have happened yet when the
		// constructor returns.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The name "Android" must match the Android. prefix in the script built by
				// getUserStatus.
				webview.addJavascriptInterface(new MessageCenterJavascriptInterface(), "Android");
			}
		});
	}
	
	public void setup(String title, boolean friendsAvailable, boolean alertsAvailable, boolean messagesAvailable, String editProfileUrl, String statusUpdateUrl, String addFriendUrl, String refreshFriendsUrl, String markAlertsReadUrl, String markMessagesReadUrl, boolean activityFeedAvailable, boolean meetingsAvailable, String refreshMeetingsUrl)
	{
		// Thirteen arguments in a fixed order that must match the page's MessageCenter.setup. The
		// booleans are literals, and the title and all URLs are escaped.
		executeUiJavascript(activity,
				"MessageCenter.setup(" + escapeParameter(title) + "," + Boolean.toString(friendsAvailable) + "," + Boolean.toString(alertsAvailable) + "," + Boolean.toString(messagesAvailable) + "," + escapeParameter(editProfileUrl) + "," + escapeParameter(statusUpdateUrl) + "," + escapeParameter(addFriendUrl) + "," + escapeParameter(refreshFriendsUrl) + "," + escapeParameter(markAlertsReadUrl) + "," + escapeParameter(markMessagesReadUrl) + "," + Boolean.toString(activityFeedAvailable) + "," + Boolean.toString(meetingsAvailable) + "," + escapeParameter(refreshMeetingsUrl) + ");");
	}
	
	public void setProfileInformation(boolean available, String status, String profilePicture, String statusUpdateUrl)
	{
		// Only profilePicture has a null case, where the literal null is sent; status and
		// statusUpdateUrl are always escaped.
		executeUiJavascript(activity,
				"MessageCenter.setProfileInformation(" + Boolean.toString(available) + "," + escapeParameter(status) + "," + (profilePicture != null ? escapeParameter(profilePicture) : "null") + ", " + escapeParameter(statusUpdateUrl) + ");");
	}
	
	public void setFriendsAvailable(boolean available) {
		executeUiJavascript(activity,
				"MessageCenter.setFriendsAvailable(" + Boolean.toString(available) + ");");
	}
	
	public void setMessageAvailable(boolean available) {
		// Calls the page's setMessagesAvailable, with the plural name.
		executeUiJavascript(activity,
				"MessageCenter.setMessagesAvailable(" + Boolean.toString(available) + ");");
	}
	
	public void setAlertsAvailable(boolean available) {
		executeUiJavascript(activity,
				"MessageCenter.setAlertsAvailable(" + Boolean.toString(available) + ");");
	}
	
	public void setActivityFeedAvailable(boolean available) {
		executeUiJavascript(activity,
				"MessageCenter.setActivityFeedAvailable(" + Boolean.toString(available) + ");");
	}

	public void getUserStatus()
	{
		// Asks the page for the status and feeds the result straight into the bridge's
		// onGetUserStatus, which passes it to callbacks. The result is not returned here.
		executeUiJavascript(activity, "Android.onGetUserStatus(MessageCenter.getUserStatus());");
	}
	
	public void selectFriends() {
		executeUiJavascript(activity, "MessageCenter.selectFriends();");
	}
	
	public void selectMessages() {
		executeUiJavascript(activity, "MessageCenter.selectMessages();");
	}

	public void selectAlerts() {
		executeUiJavascript(activity, "MessageCenter.selectAlerts();");
	}
	
	public void selectActivityFeed() {
		// The page-side function is selectActivity.
		executeUiJavascript(activity, "MessageCenter.selectActivity();");
	}
	
	public void setFriendsCount(int count) {
		executeUiJavascript(activity,
				"MessageCenter.setFriendsCount(" + Integer.toString(count) + ");");
	}
	
	public void setMessagesCount(int count) {
		executeUiJavascript(activity,
				"MessageCenter.setMessagesCount(" + Integer.toString(count) + ");");
	}
	
	public void setAlertsCount(int count) {
		executeUiJavascript(activity,
				"MessageCenter.setAlertsCount(" + Integer.toString(count) + ");");

	}
	public void setActivityCount(int count) {
		executeUiJavascript(activity,
				"MessageCenter.setActivityCount(" + Integer.toString(count) + ");");
	}

	public void clearFriends()
	{
		executeUiJavascript(activity, "MessageCenter.clearFriends();");
	}
	public void setFriend(String id, String displayName, String status, String statusLabel, String picture, String callbacksUrl)
	{
		// A null picture becomes the literal null; every other string is escaped with no null
		// check.
		executeUiJavascript(activity, "MessageCenter.setFriend(" + escapeParameter(id) + "," + escapeParameter(displayName) + "," + escapeParameter(status) + "," + escapeParameter(statusLabel)  + "," + (picture != null ? escapeParameter(picture) : "null") +  "," + escapeParameter(callbacksUrl) + ");");
	}
	public void setFriendRequest(String id, String displayName, String status, String picture, String acceptUrl, String rejectUrl, String callbacksUrl)
	{
		// Three URLs follow the picture: accept, reject, then the callbacks URL.
		executeUiJavascript(activity, "MessageCenter.setFriendRequest(" + escapeParameter(id) + "," + escapeParameter(displayName) + "," + escapeParameter(status) + "," + (picture != null ? escapeParameter(picture) : "null") +  "," + escapeParameter(acceptUrl) + "," + escapeParameter(rejectUrl) + "," + escapeParameter(callbacksUrl) + ");");
	}
	public void removeFriend(String id)
	{
		executeUiJavascript(activity, "MessageCenter.removeFriend(" + escapeParameter(id) + ");");
	}
	public void removeFriendRequest(String id)
	{
		executeUiJavascript(activity, "MessageCenter.removeFriendRequest(" + escapeParameter(id) + ");");
	}
	
	public void clearAlerts()
	{
		executeUiJavascript(activity,  "MessageCenter.clearAlerts();");
	}
	public void setAlert(String id, String displayName, String timestamp, boolean unread, String markAlertRead) {
		executeUiJavascript(activity,
				"MessageCenter.setAlert(" + escapeParameter(id) + "," + escapeParameter(displayName) + "," + escapeParameter(timestamp) + "," + Boolean.toString(unread) + "," + escapeParameter(markAlertRead) + ");");
	}
	
	public void clearMessages()
	{
		executeUiJavascript(activity,  "MessageCenter.clearMessages();");
	}
	public void setMessage(String id, String displayName, String timestamp, boolean unread, String markAlertRead) {
		executeUiJavascript(activity,
				"MessageCenter.setMessage(" + escapeParameter(id) + "," + escapeParameter(displayName) + "," + escapeParameter(timestamp) + "," + Boolean.toString(unread) + "," + escapeParameter(markAlertRead) + ");");
	}
	
	public void clearActivities()
	{
		executeUiJavascript(activity,  "MessageCenter.clearActivities();");
	}
	
	public void setActivityItem(String id, String name, String timestamp, String profilePicUrl, String title, String body, String imageUrl, String imageDetailUrl, boolean unseen) {
		// An empty detail URL is replaced with "#" before escaping, while a null one still takes
		// the "" fallback below.
		if (imageDetailUrl != null && imageDetailUrl.isEmpty()) {
			imageDetailUrl = "#";
		}
		StringBuilder javascriptString = new StringBuilder();
		// id is escaped with no null check, unlike the fields after it.
		javascriptString.append("MessageCenter.setActivityItem(").append(escapeParameter(id)).append(",");
		// For most fields a null value becomes the empty JS string "". profilePicUrl differs: null
		// or empty gives the literal null. For example, name null and profilePicUrl "" produce
		// ...,"",...,null,...
		javascriptString.append(name != null ? escapeParameter(name) : "\"\"").append(",");
		javascriptString.append(timestamp != null ? escapeParameter(timestamp) : "\"\"").append(",");
		javascriptString.append((profilePicUrl != null && profilePicUrl.length() > 0) ? escapeParameter(profilePicUrl) : "null").append(",");
		javascriptString.append(title != null ? escapeParameter(title) : "\"\"").append(",");
		javascriptString.append(body != null ? escapeParameter(body) : "\"\"").append(",");
		javascriptString.append(imageUrl != null ? escapeParameter(imageUrl) : "\"\"").append(",");
		javascriptString.append(imageDetailUrl != null ? escapeParameter(imageDetailUrl) : "\"\"").append(",");
		javascriptString.append(Boolean.toString(unseen)).append(");");
		
		executeUiJavascript(activity, javascriptString.toString());
	}
	
	public void clearMeetings()
	{
		executeUiJavascript(activity,  "MessageCenter.clearMeetings();");
	}
	
	public void setMeetingsAvailable(boolean available) {
		StringBuilder javascriptString = new StringBuilder();
		javascriptString.append("MessageCenter.setMeetingsAvailable(").append(Boolean.toString(available)).append(");");
		
		executeUiJavascript(activity, javascriptString.toString());
	}
	
	/**
	 * All eight arguments are strings, including unread, and each null becomes "".
	 */
	public void setMeetingItem(String id, String userContext, String otherUsers, String unread, String requestStatus, String timeRequested, String timeRead, String teaser) {
		StringBuilder javascriptString = new StringBuilder();
		javascriptString.append("MessageCenter.setMeetingItem(").append(escapeParameter(id)).append(",");
		javascriptString.append(userContext != null ? escapeParameter(userContext) : "\"\"").append(",");
		javascriptString.append(otherUsers != null ? escapeParameter(otherUsers) : "\"\"").append(",");
		javascriptString.append(unread != null ? escapeParameter(unread) : "\"\"").append(",");
		javascriptString.append(requestStatus != null ? escapeParameter(requestStatus) : "\"\"").append(",");
		javascriptString.append(timeRequested != null ? escapeParameter(timeRequested) : "\"\"").append(",");
		javascriptString.append(timeRead != null ? escapeParameter(timeRead) : "\"\"").append(",");
		javascriptString.append(teaser != null ? escapeParameter(teaser) : "\"\"").append(");");
		
		executeUiJavascript(activity, javascriptString.toString());
	}
	
	private class MessageCenterJavascriptInterface {
		
		@JavascriptInterface
		public void onGetUserStatus(String status)
		{
			if (callbacks != null) {
				callbacks.onGetUserStatus(status);
			}
		}
		
		@JavascriptInterface
		public String getThemeResourceData(String key)
		{
			// Returns the theme variable's contents for the key directly to the calling script.
			return SyncEngine.getThemeVariableContents(activity, key);
		}
		@JavascriptInterface
		public void onLoaded()
		{
			if (callbacks != null) {
				callbacks.onMessageCenterLoaded();
			}
		}
	}
	
	/**
	 * Set by whoever creates this interface to receive the page's reports. Both methods are
	 * reached only through the bridge object.
	 */
	public interface JavascriptCallbacks {
		public void onGetUserStatus(String status);
		public void onMessageCenterLoaded();
	}
}
