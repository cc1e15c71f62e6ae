/*
 * Adds or removes a 'notes' button adornment on one item of a detail page in a WebView, through
 * the page's Template object.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;

public class DetailInterface extends TemplateInterface {
	Activity activity;
	
	public DetailInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}
	
	public void addHandoutNotesAdornment(String itemId) {
		String handoutIcon = SyncEngine.getThemeVariable(activity, "notes_icon").value;
		// When a local cached copy of the theme's notes icon is found, its local URI replaces the
		// theme value; otherwise the theme value is sent as is.
		Uri handoutIconUri = ImageCaching.localURLForURL(activity, handoutIcon, false);
		if (handoutIconUri != null) {
			handoutIcon = handoutIconUri.toString();
		}
		// A null icon is sent as the literal null rather than passed to escapeParameter.
		executeUiJavascript(activity, "Template.addButtonAdornment(" + escapeParameter(itemId) + ",'notes'," + (handoutIcon != null ? escapeParameter(handoutIcon) : "null") + ");");
	}
	
	public void removeHandoutNotesAdornment(String itemId) {
		executeUiJavascript(activity, "Template.removeButtonAdornment(" + escapeParameter(itemId) + ",'notes');");
	}
}
