package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Full-screen offer page of an ad (the "offer?offer=<ad serverId>" route): the ad's creatives, or
 * its landing page image when it has none, each with its tappable regions. A region's action is an
 * app function or a full URI and is opened like any link of a template page.
 */
public class FullScreenAdViewFragment extends FMTemplateFragment {
	public static final String TAG = "FullScreenAdViewFragment";

	/**
	 * The landing page image is sized 320x417; its regions are given in those units.
	 */
	private static final double LANDING_PAGE_WIDTH = 320;
	private static final double LANDING_PAGE_HEIGHT = 417;

	/**
	 * Shown while the offer page loads. Screens that want a loading dialog meanwhile reuse it
	 * instead of opening a second one (TimedFragment, FMTemplateFragment).
	 */
	public static ProgressDialog loadingDialog;

	public FullScreenAdViewFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Returns null when no ad has the given server id.
	 */
	public static Fragment handleOfferAction(Context ctx, HashMap<String, String> parameters) {
		Cursor c = AdEngine.getDatabase(ctx).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { parameters.get("offer") });
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Bundle args = new Bundle();
			args.putLong("id", c.getLong(0));
			Fragment fragment = new FullScreenAdViewFragment();
			fragment.setArguments(args);
			return fragment;
		} finally {
			c.close();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AdEngine.Ad ad = AdEngine.load(activity, getArguments().getLong("id"));
		// Without an ad, no title is set and no loading dialog opens, so none is left to close.
		if (ad == null) {
			return;
		}
		setTimedId(ad.serverId);
		setTimedAction("Special Offer");
		setActionBarTitle(ad.vendor != null && ad.vendor.length() > 0 ? ad.vendor : SyncEngine.localizeString(activity, "Special Offer"));

		// Static so other screens can reuse it. It is cleared in onLoadFinished and onDestroy.
		loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
		// Cancelable so the user can dismiss it if the page never finishes loading.
		loadingDialog.setCancelable(true);
		webView.loadDataWithBaseURL(null, buildPage(ad), "text/html", "UTF-8", null);
	}

	private String buildPage(AdEngine.Ad ad) {
		StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<style>body{margin:0}.ad{position:relative}.ad img{display:block;width:100%}.ad a{position:absolute;display:block}</style></head><body>");
		AdEngine.AdCreative[] creatives = AdEngine.loadCreatives(activity, ad.rowid);
		// Creatives take precedence. The landing page image is used only when the ad has none.
		if (creatives.length > 0) {
			for (AdEngine.AdCreative creative : creatives) {
				appendImage(html, creative.image_url, AdEngine.getAdCreativeRects(activity, creative), creative.width, creative.height);
			}
		} else if (ad.landingPageURL != null && ad.landingPageURL.length() > 0) {
			appendImage(html, ad.landingPageURL, AdEngine.getAdRects(activity, ad), LANDING_PAGE_WIDTH, LANDING_PAGE_HEIGHT);
		}
		return html.append("</body></html>").toString();
	}

	/**
	 * Regions are placed in percent of the image size so they stay on their spot at any width.
	 */
	private void appendImage(StringBuilder html, String imageUrl, AdEngine.AdRect[] rects, double width, double height) {
		Uri cached = ImageCaching.localURLForURL(activity, imageUrl, false);
		// Falls back to the remote URL when there is no local copy.
		String src = cached != null ? cached.toString() : imageUrl;
		// Encoded so quotes or ampersands in the URL cannot end the attribute early.
		html.append("<div class=\"ad\"><img src=\"").append(TextUtils.htmlEncode(src)).append("\"/>");
		for (AdEngine.AdRect rect : rects) {
			// Regions without an action are skipped. A zero or negative image size would make the
			// percentages meaningless, so it skips all regions.
			if (rect.action == null || rect.action.length() == 0 || width <= 0 || height <= 0) {
				continue;
			}
			// A bare action such as "offer?offer=12" gets the app's scheme. Anything containing
			// :// is kept as a full URI.
			String action = rect.action.contains("://") ? rect.action : SyncEngine.urlscheme(activity) + "://" + rect.action;
			// Locale.US keeps a dot as the decimal sign, since a comma would break the CSS. x 32
			// on width 320 gives left:10.000%.
			html.append(String.format(Locale.US, "<a href=\"%s\" style=\"left:%.3f%%;top:%.3f%%;width:%.3f%%;height:%.3f%%\"></a>",
					TextUtils.htmlEncode(action), rect.x * 100 / width, rect.y * 100 / height, rect.width * 100 / width, rect.height * 100 / height));
		}
		html.append("</div>");
	}

	@Override
	protected void onLoadFinished(WebView view, String url) {
		super.onLoadFinished(view, url);
		closeLoadingDialog();
	}

	@Override
	public void onDestroy() {
		closeLoadingDialog();
		super.onDestroy();
	}

	/**
	 * Clears the field even when the dialog is no longer showing, so a dismissed dialog is never
	 * reused.
	 */
	private static void closeLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}
}
