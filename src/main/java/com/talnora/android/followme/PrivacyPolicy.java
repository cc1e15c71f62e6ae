/*
 * Loads the localized "Privacy Policy" string as HTML into the inherited web view, using the
 * bundled index page as base URL.
 */
package com.talnora.android.followme;

import android.os.Bundle;

public class PrivacyPolicy extends HTMLView{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		defaultBar.setTitle("PrivacyPolicy");
		
		webView.loadDataWithBaseURL("file:///android_asset/index.html",
				SyncEngine.localizeString(this, "Privacy Policy"), "text/html",
				"UTF-8", null);
	}

}
