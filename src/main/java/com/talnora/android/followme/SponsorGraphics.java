package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sponsor graphics shown full screen on launch and when the app comes back from the background.
 *
 * The show record lists them in "sponsor_launch_urls" (image URLs; the older single
 * "sponsor_launch_url" is handled by LaunchScreen.hasLegacySponsorLaunch). They are shown in turn,
 * one per app open: logAppOpen marks an open, shouldShowGraphic reports (and by default uses up)
 * that mark, and loadNextSponsorBitmap hands out the next graphic of the rotation.
 */
public class SponsorGraphics {
	private static final String SHOW_RECORD_KEY = "sponsor_launch_urls";
	private static final String PREF_PENDING = "sponsorGraphicPending";
	private static final String PREF_NEXT = "sponsorGraphicNext";

	public static void logAppOpen(Context ctx) {
		prefs(ctx).edit().putBoolean(PREF_PENDING, true).commit();
	}

	public static boolean hasMultipleSponsorLaunchGraphics(Context ctx) {
		return !getGraphicUrls(ctx).isEmpty();
	}

	public static boolean shouldShowGraphic(Context ctx) {
		return shouldShowGraphic(ctx, true);
	}

	/**
	 * @param consume true when the graphic is about to be shown, so the open that asked for it is used up
	 */
	public static boolean shouldShowGraphic(Context ctx, boolean consume) {
		SharedPreferences prefs = prefs(ctx);
		boolean show = prefs.getBoolean(PREF_PENDING, false) && hasMultipleSponsorLaunchGraphics(ctx);
		if (show && consume) {
			prefs.edit().putBoolean(PREF_PENDING, false).commit();
		}
		return show;
	}

	/**
	 * @return the next graphic of the rotation, or null while it is still being downloaded (the
	 *         download is started so it is ready next time, and the rotation waits for it)
	 */
	public static Bitmap loadNextSponsorBitmap(Context ctx) {
		List<String> urls = getGraphicUrls(ctx);
		if (urls.isEmpty()) {
			return null;
		}
		SharedPreferences prefs = prefs(ctx);
		int index = prefs.getInt(PREF_NEXT, 0) % urls.size();

		String url = urls.get(index);
		Bitmap bitmap = ImageCaching.imageDownloaded(ctx, url) ? ImageCaching.imageForURL(ctx, url, false) : null;
		// Keep the whole rotation cached, so every graphic is available when its turn comes (each
		// missing one queued once: a second download would rewrite a file while it is read).
		for (String graphic : urls) {
			if (!ImageCaching.imageDownloaded(ctx, graphic)) {
				ImageCaching.cacheURL(ctx, graphic, null);
			}
		}
		if (bitmap != null) {
			prefs.edit().putInt(PREF_NEXT, (index + 1) % urls.size()).commit();
			UserDatabase.logAction(ctx, "Showing Sponsor Page", url);
		}
		return bitmap;
	}

	private static List<String> getGraphicUrls(Context ctx) {
		List<String> urls = new ArrayList<String>();
		JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
		JSONArray list = show == null ? null : show.optJSONArray(SHOW_RECORD_KEY);
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				String url = list.optString(i, null);
				if (url != null && url.length() > 0) {
					urls.add(url);
				}
			}
		}
		return urls;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}
}
