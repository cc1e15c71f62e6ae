/*
 * Runs script calls on a help page's WebView: one passes the page its close URL, the other asks
 * the page to report, through Android.onLoadCheck, whether window.ThemeJsLoaded is exactly true.
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.Template.TemplateInterface;

public class HelpInterface extends TemplateInterface {

	protected Activity activity;

	public HelpInterface(Activity activity, WebView webView) {
		super(webView);

		this.activity = activity;
	}

	public void setCloseCallback(String url) {
		executeUiJavascript(activity, "ContextHelp.setCloseCallback("
				+ escapeParameter(url) + ");");
	}

	public void jsLoadedCheck() {
		executeUiJavascript(activity, "Android.onLoadCheck(window.ThemeJsLoaded === true);");
	}
}
