/*
 * Shows one picture full screen in a WebView, titled by the "title" argument, preferring a local
 * cached copy of the "url" argument.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.agsconclave.R;

public class ProductPictureFragment extends TimedFragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	disableCustomBackground();
        return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }  
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		WebView webView = (WebView) findViewById(R.id.webview);

		String url = getArguments().getString("url");		
		defaultBar.setTitle(getArguments().getString("title"));
		try {
			webView.loadUrl(ImageCaching.localURLForURL(activity, url, false).toString());
		} catch (Exception e) {
			// If the local lookup throws, a caching request is made for the url and the WebView
			// loads it from the network instead.
			ImageCaching.cacheURL(activity, url, null);
			webView.loadUrl(url);    				
		}
    }
}
