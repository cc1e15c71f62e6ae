package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that renders the app's templates (FMTemplateFragment, FMTemplateTheme, help).
 */
public class WebViewMod extends WebView {

	/**
	 * Layout inflation calls this two-argument constructor, so the view can be declared in XML.
	 */
	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
