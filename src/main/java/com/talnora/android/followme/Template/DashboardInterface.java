/*
 * Pushes state into a dashboard page shown in a WebView by building calls on the page's Dashboard
 * object and handing each one, with the stored Activity, to executeUiJavascript. Every method is
 * one-way: nothing is read back from the page. Boolean and int arguments are written in as
 * literals through Boolean.toString and Integer.toString, while every string argument goes through
 * escapeParameter first. Calls can be made in any order.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

public class DashboardInterface extends TemplateInterface {
	/**
	 * Set once in the constructor and passed to every executeUiJavascript call.
	 */
	Activity activity;
	
	public DashboardInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void showAds(boolean showAds)
	{
		// Boolean.toString gives the bare literal, so showAds(false) runs
		// Dashboard.showAds(false).
		executeUiJavascript(activity, "Dashboard.showAds(" + Boolean.toString(showAds) + ")");
	}
	public void changeAd(String srcImageUri, String href)
	{
		executeUiJavascript(activity, "Dashboard.changeAd(" + escapeParameter(srcImageUri) + ", " + escapeParameter(href) + ")");
	}
	
	public void setBadgeCount(String id, int count)
	{
		// The count is spliced in unquoted, so setBadgeCount(id, 3) ends the call with ",3)".
		executeUiJavascript(activity, "Dashboard.setBadgeCount(" + escapeParameter(id) + "," + Integer.toString(count) + ")");
	}
	
	public void showMessageNotifications(boolean show)
	{
		executeUiJavascript(activity, "Dashboard.showMessageNotifications(" + Boolean.toString(show) + ")");
	}
	public void setMessageCount(String messageCenterUrl, int count)
	{
		executeUiJavascript(activity, "Dashboard.setMessageCount(" + escapeParameter(messageCenterUrl) + "," + Integer.toString(count) + ")");
	}
	
	public void showAlertsNotifications(boolean show)
	{
		executeUiJavascript(activity, "Dashboard.showAlertsNotifications(" + Boolean.toString(show) + ")");
	}
	public void setCurrentAlert(String url, String title, String timestamp, int count)
	{
		executeUiJavascript(activity, "Dashboard.setCurrentAlert(" + escapeParameter(url) + "," + escapeParameter(title) + "," + escapeParameter(timestamp) + "," + Integer.toString(count) + ")");
	}
	
	public void showScheduleNotifications(boolean show)
	{
		executeUiJavascript(activity, "Dashboard.showScheduleNotifications(" + Boolean.toString(show) + ")");
	}
	public void setUpcomingSchedule(String url, String title, String timestamp)
	{
		executeUiJavascript(activity, "Dashboard.setUpcomingSchedule(" + escapeParameter(url) + "," + escapeParameter(title) + "," + escapeParameter(timestamp) + ")");
	}
	
	public void showSyncBanner(boolean show, String text, String onclick)
	{
		// The page-side function is Dashboard.showSyncAlert, not a showSyncBanner; the flag goes
		// in as a literal and both strings are escaped.
		executeUiJavascript(activity, "Dashboard.showSyncAlert(" + Boolean.toString(show) + ", " + escapeParameter(text) + ", " + escapeParameter(onclick) + ")");
	}
	
	public void showFriendRequests(boolean show)
	{
		// Friend requests map onto the page's Requests-named functions, showRequestsNotifications
		// here and setRequestCount below.
		executeUiJavascript(activity, "Dashboard.showRequestsNotifications(" + Boolean.toString(show) + ")");
	}
	public void setFriendRequestCount(String friendRequestUrl, int count)
	{
		executeUiJavascript(activity, "Dashboard.setRequestCount(" + escapeParameter(friendRequestUrl) + "," + Integer.toString(count) + ")");
	}
}
