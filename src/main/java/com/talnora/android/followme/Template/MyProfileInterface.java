/*
 * Sets or clears the profile picture on a page's MyProfile object through executeUiJavascript.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

public class MyProfileInterface extends TemplateInterface {
	protected Activity activity;

	public MyProfileInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void setProfilePicture(String profilePictureUrl) {
		executeUiJavascript(activity, "MyProfile.setProfilePicture(" + escapeParameter(profilePictureUrl) + ");");
	}
	
	/**
	 * Takes no arguments, so there is nothing to escape.
	 */
	public void clearProfilePicture() {
		executeUiJavascript(activity, "MyProfile.clearProfilePicture();");
	}
}
