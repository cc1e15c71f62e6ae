/*
 * Shows a fixed welcome and help page in the web view it inherits. The page's text is built once
 * the activity exists, with the show's name filled in.
 */
package com.talnora.android.followme;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

/**
 * Fragment showing the welcome and help HTML in the right pane
 *
 */
public class PlaceHolderFragment extends HTMLViewFragment
{
	public static final String TAG = "PlaceHolderFragment";

	public PlaceHolderFragment()
	{
		fragmentTag = TAG;
		// Sets the flag to false so this fragment is not treated as a left-pane fragment.
		leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// init runs after super.onActivityCreated, and it reads activity to look up the show
		// record.
		init();
	}
	
	private void init()
	{
		disableCustomBackground();
		String html = "<div id=\"main\" style=\"margin:15\">\n" + "Welcome to SHOWNAME, optimized for the iPad! \n" + "<br/>" + "<br/>\n" + "Important Buttons: \n" + "<br/>\n" + "<ul>\n" + "<li>The Gear (upper right) takes you to settings where you can enter your profile. You can also invite friends to the app and e-mail all your notes.\n</li>\n"
		        + "<li>The refresh button (circular arrows) downloads the latest data updates from the server. It will turn red if new data is available.\n</li>\n" + "</ul>" + "\n\n" + "Your dashboard is the command center. From here, you can navigate to:\n" + "<ul>\n" + "<li>My Schedule: A customized list of events that you want to attend.  (Just press the "
		        + "\u2729" + " on events you want to remember.)\n</li>\n" + "<li>Exhibitors: An interactive list of all the companies exhibiting at your show. Press the "
		        + "\u2729" + " to bookmark booths you want to highlight.\n</li>\n" + "<li>Maps: Detailed maps where events are taking place.\n</li>\n" + "<li>Events/Sessions: A complete and up-to-date agenda of events at the show.\n</li>\n"
		        + "<li>Speakers: Everyone presenting is listed here with bios and links to their events.\n</li>\n" + "<li>Videos: If enabled, videos from the show organizers will appear here.\n</li>\n"
		        + "<li>Twitter: Keep up to date on the buzz, or add some of your own!\n</li>\n"
		        + "<li>Alerts: Venue change? Special presentation? Alerts can be pushed right to your device so you won't miss a thing. They're all listed under this icon.\n</li>\n" + "</ul>" + "\n" + "TIP: To get back to your dashboard, simply tap the button in the upper left and it will lead you there.\n"
		        + "</div>";
		// Both patterns are regular expressions. Example: a show named Expo turns "Welcome to
		// SHOWNAME, optimized for the iPad!" into "Welcome to Expo, optimized for Android
		// tablets!".
		html = html.replaceAll("SHOWNAME", SyncEngine.getShowRecord(activity).optString("name")).replaceAll("the iPad", "Android tablets");
		// When Utils.apiLevelCheck(19) is false, the web view renders with a software layer.
		if (!Utils.apiLevelCheck(19))
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		// A null base URL is passed; the markup uses no relative links or outside resources.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
