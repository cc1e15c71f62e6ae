/*
 * Shows a special offer image in a web view and launches the offer's stored action URI when the
 * view is tapped. onCreate reads the image URL and the ad rowid from the intent extras, then looks
 * up the action in the adRects table. It then wraps the image in a small HTML page and loads it,
 * and the touch listener hands the action to FMUriLauncher.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SpecialOfferDetail extends HTMLView {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		defaultBar.setTitle(SyncEngine.localizeString(this, "Special Offer Details"));
		
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		long id = extras.getLong("id");
		
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT action FROM adRects WHERE rowid = ?", new String[]{Long.toString(id)}); 
		ad.moveToFirst();
		final String action = ad.getString(0);
	
		String html = "<h1>Header</h1><p></p><p><center><img src=\"" + url + "\" width=100% height=100% /></center></p>";

		// After each new picture, pages down to the bottom of the content and turns off the zoom
		// controls and both scrollbars.
		webView.setPictureListener(new WebView.PictureListener() {
			
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				webView.pageDown(true);
				
				WebSettings webSettings = webView.getSettings();
				webSettings.setBuiltInZoomControls(false);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
			}
		});

		// A tap (its up event) on the offer launches its stored action; every touch event is
		// consumed, so the page cannot scroll by touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					launchAction(action);
				}
				return true;
			}
		});
		
		webView.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
	}
	
	public void launchAction(String action) {
		FMUriLauncher.launchUri(this, Uri.parse(action));
	}
}
