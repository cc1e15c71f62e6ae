package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Sync.SyncManager;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The show data engine. It syncs the show from the server (show record, theme, strings and the
 * complete show database file, swapped in with ShowDatabase.swapDatabase) and answers everything
 * read from them: identity and server settings, features and feature locks, localized strings,
 * theme variables, CSS, templates and resources. It also uploads the user's information and
 * downloads friends, messages and people.
 *
 * Server paths (S = getServerUrl, A = abbreviation, or the slug in the shell):
 * S/api/A/data/{currentVersion, show.json, theme.json, strings.json, database, alerts.json};
 * S/A/unlock/CODE; S/A/android/{userInfo, people, friends, meetingAvailability, profilePicture,
 * deleteProfilePicture}. Files kept per show in ShellUtils.getFilesDir: show.json, theme.json,
 * strings.json, resources/ (cached theme images), meetings_ID.json.
 */
public class SyncEngine {

	public interface Delegate {
		void syncDone();
	}

	public interface ProgressDelegate {
		void updateStatus(String status);
		void setMaxProgress(int max);
		void setCurrentProgress(int progress);
	}

	public interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean unlocked, String[] features);
	}

	public interface LocalizeStringListener {
		void onStringLocalized(String key, String originalText, String localizedText);
	}

	public interface UpdateFriendsCompleted {
		void onUpdateFriendsCompleted();
	}

	/** Set by the launch screen to stop a running sync at its next step. */
	public static boolean cancelled;

	private static final String SHOW_FILE = "show.json";
	private static final String THEME_FILE = "theme.json";
	private static final String STRINGS_FILE = "strings.json";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/** User-DB tables whose rows carry a synced flag; rows not yet synced are uploaded. */
	private static final String[] SYNCED_TABLES = { "userScheduleItems", "userExhibitorTags", "userExhibitorVisits",
			"userAbstractTags", "userPersonTags", "userProductBookmarks", "userNotes", "userHandoutBookmarks",
			"userHandoutNotes", "leads", "completedGoals", "survey_responses", "meetings", "meetingResponses", "meetingComments" };
	/** User-DB tables that queue rows for the server; rows are deleted once uploaded. */
	private static final String[] QUEUED_TABLES = { "userStatistics", "userGlobalActivityPosts",
			"userGlobalActivityComments", "globalActivityMessageFlags", "globalActivityLikes" };
	/** Link state the server reports in the user information answer. */
	private static final String[] LINK_KEYS = { "mds_id", "linkedStaffId", "linkedStaffExhibitorId", "QuickCheckinImage" };

	private static JSONObject showRecord;
	private static String showRecordKey;
	private static JSONObject theme;
	private static String themeKey;
	private static Map<String, ThemeVariable> themeVariables;
	private static JSONObject strings;
	private static String stringsKey;
	private static Boolean devMode;

	private static ProgressDelegate progressDelegate;
	private static SyncTask runningSync;
	private static final List<Delegate> waitingDelegates = new ArrayList<Delegate>();
	private static boolean downloadedUpdates;
	private static boolean updateAvailable;
	private static boolean updateRequired;
	private static final StringBuffer syncLog = new StringBuffer();

	private static final ExecutorService userExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "user-information");
			t.setDaemon(true);
			return t;
		}
	});
	private static final AtomicBoolean userUploadQueued = new AtomicBoolean();
	private static final Object userLock = new Object();

	// ---------------------------------------------------------------- identity and settings

	private static SharedPreferences rawPrefs(Context ctx) {
		return FMApplication.getSafeContext(ctx).getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	}

	private static SharedPreferences prefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	}

	/**
	 * The chosen show; without one, the app's default show, except in the shell (a slug) and on
	 * development devices, where a show must be chosen first (null).
	 */
	public static String abbreviation(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String abbr = rawPrefs(ctx).getString("fm_abbreviation", null);
		if (abbr != null && abbr.length() > 0) {
			return abbr;
		}
		if (slug(ctx).length() > 0 || isDevMode(ctx)) {
			return null;
		}
		abbr = ctx.getString(R.string.default_show);
		return abbr.length() > 0 ? abbr : null;
	}

	public static String slug(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String slug = rawPrefs(ctx).getString("fm_slug", null);
		return slug != null && slug.length() > 0 ? slug : ctx.getString(R.string.fm_slug);
	}

	public static String urlscheme(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String scheme = rawPrefs(ctx).getString("urlscheme", null);
		return scheme != null && scheme.length() > 0 ? scheme : ctx.getString(R.string.fm_shortcode);
	}

	/** The abbreviation, or the slug in the shell: the name the show data is kept and served under. */
	private static String dataKey(Context ctx) {
		String abbr = abbreviation(ctx);
		return abbr != null ? abbr : slug(ctx);
	}

	public static boolean isDevMode(Context ctx) {
		if (devMode == null) {
			devMode = ScreenRendererFragment.isDevDevice(ctx);
		}
		return devMode;
	}

	public static boolean useStagingServer(Context ctx) {
		return rawPrefs(ctx).getBoolean("staging", false);
	}

	public static String getServerUrl(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		if (isDevMode(ctx) && useStagingServer(ctx)) {
			String custom = rawPrefs(ctx).getString("customStagingAPIUrl", null);
			if (custom != null && custom.length() > 0) {
				return custom.endsWith("/") ? custom.substring(0, custom.length() - 1) : custom;
			}
			return ctx.getString(R.string.server_m_url_staging);
		}
		return ctx.getString(R.string.server_m_url);
	}

	public static String getServerAPIUrl(Context ctx) {
		return getServerUrl(ctx) + "/api";
	}

	public static String getSyncEndpoint(Context ctx) {
		return new SyncManager().getSyncEndpoint(ctx);
	}

	public static String getFmid(Context ctx) {
		return prefs(ctx).getString("FMID", "");
	}

	public static void setFmid(Context ctx, String fmid) {
		prefs(ctx).edit().putString("FMID", fmid).commit();
	}

	public static String getSecureId(Context ctx) {
		return prefs(ctx).getString("secure_id", "");
	}

	public static void setSecureId(Context ctx, String secureId) {
		prefs(ctx).edit().putString("secure_id", secureId).commit();
	}

	public static String getMdsId(Context ctx) {
		return prefs(ctx).getString("mds_id", "");
	}

	public static String getLinkedStaffId(Context ctx) {
		return prefs(ctx).getString("linkedStaffId", "");
	}

	/** A device linked to an exhibitor staff account (the link comes with the user information). */
	public static boolean isExhibitorDevice(Context ctx) {
		return getLinkedStaffId(ctx).length() > 0;
	}

	/** Replaces {FMID} in an app or web URI with the user's id. */
	public static Uri parseFmid(Context ctx, String uri) {
		return Uri.parse(uri.replace("{FMID}", Uri.encode(getFmid(ctx))));
	}

	/** Replaces {SECUREID} in an app or web URI with the user's secure id. */
	public static Uri parseSecureId(Context ctx, String uri) {
		return Uri.parse(uri.replace("{SECUREID}", Uri.encode(getSecureId(ctx))));
	}

	public static String getDeviceId(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null && id.length() > 0 ? id : getInstallId(ctx);
	}

	public static String getInstallId(Context ctx) {
		return Installation.id(ctx);
	}

	public static String getDeviceBrand() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getFMVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static int versionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean multiPaneEnabled(Context ctx) {
		return prefs(ctx).getBoolean("multiPane", false);
	}

	public static boolean isAmazonInstall(Context ctx) {
		return "com.amazon.venezia".equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
	}

	/** Whether a market app can show this app's store page. */
	public static boolean checkIfMarketAccess(Context ctx) {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		return !ctx.getPackageManager().queryIntentActivities(market, 0).isEmpty();
	}

	/** Free bytes where the app keeps its data. */
	public static long getStorageSpace() {
		Context app = FMApplication.getContext();
		return (app != null ? app.getFilesDir() : Environment.getDataDirectory()).getUsableSpace();
	}

	/** Free bytes on the volume of path (or of its nearest existing parent). */
	public static long getStorageSpace(String path) {
		File f = new File(path);
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		return f != null ? f.getUsableSpace() : 0;
	}

	// ---------------------------------------------------------------- show record and features

	private static File dataFile(Context ctx, String name) {
		File dir = ShellUtils.getFilesDir(ctx);
		dir.mkdirs();
		return new File(dir, name);
	}

	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, false, false);
	}

	public static JSONObject getShowRecord(Context ctx, boolean save, boolean download) {
		return getShowRecord(ctx, save, download, null);
	}

	/**
	 * The show record of the current show, or of the show abbr. With download it is fetched from
	 * the server (blocking); save then keeps it as the current show's record. Without download,
	 * the record synced last (null for another show, or when there is none).
	 */
	public static JSONObject getShowRecord(Context ctx, boolean save, boolean download, String abbr) {
		ctx = FMApplication.getSafeContext(ctx);
		if (ctx == null) {
			return null;
		}
		String key = dataKey(ctx);
		boolean current = abbr == null || abbr.equals(key);
		if (download) {
			try {
				String text = fetchText(getServerAPIUrl(ctx) + "/" + (current ? key : abbr) + "/data/" + SHOW_FILE);
				JSONObject record = new JSONObject(text);
				if (save && current) {
					writeFile(dataFile(ctx, SHOW_FILE), text);
				}
				return record;
			} catch (Exception e) {
				filterExceptions(e);
			}
		}
		return current ? cachedShowRecord(ctx) : null;
	}

	private static synchronized JSONObject cachedShowRecord(Context ctx) {
		File f = dataFile(ctx, SHOW_FILE);
		String key = f.getPath() + f.lastModified();
		if (!key.equals(showRecordKey)) {
			showRecord = readJson(f);
			showRecordKey = key;
		}
		return showRecord;
	}

	public static synchronized void clearShowRecordCache() {
		showRecord = null;
		showRecordKey = null;
	}

	/** The data version of the show synced last. */
	public static int getCurrentShowVersion(Context ctx) {
		return prefs(ctx).getInt("show_version", 0);
	}

	public static String getShowName(Context ctx) {
		JSONObject show = getShowRecord(ctx);
		String name = show != null ? show.optString("name", "") : "";
		return name.length() > 0 ? name : ctx.getString(R.string.app_name);
	}

	public static Date getShowStartDate(Context ctx) {
		return FMDatabase.getShowStartDate(ctx);
	}

	public static Date getShowEndDate(Context ctx) {
		return FMDatabase.getShowEndDate(ctx);
	}

	/** Parses a server date ("yyyy-MM-dd", optionally with " HH:mm:ss") in the show's time zone. */
	public static Date dateFromServerString(Context ctx, String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(FMDatabase.getTimeZone(ctx));
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (java.text.ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	public static String getAboutShowString(Context ctx) {
		return localizeString(ctx, "aboutShowButton", "About %%SHOWNAME%%");
	}

	public static String getExhibitorSurveyId(Context ctx) {
		JSONObject show = getShowRecord(ctx);
		String id = show != null ? show.optString("exhibitor_survey_id", "") : "";
		return id.length() > 0 ? id : null;
	}

	/** A setting from the show record's features, else from the record itself; null when absent. */
	private static Object setting(Context ctx, String name, boolean featuresOnly) {
		JSONObject show = getShowRecord(ctx);
		if (show == null) {
			return null;
		}
		JSONObject features = show.optJSONObject("features");
		if (features != null && features.has(name) && !features.isNull(name)) {
			return features.opt(name);
		}
		return featuresOnly || show.isNull(name) ? null : show.opt(name);
	}

	/** A feature's on/off value (true/false, 1/0, "yes"/"no"); the default when the show does not set it. */
	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		Object value = setting(ctx, name, true);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim().toLowerCase(Locale.US);
			if (s.equals("true") || s.equals("yes") || s.equals("1")) {
				return true;
			}
			if (s.equals("false") || s.equals("no") || s.equals("0")) {
				return false;
			}
		}
		return defaultValue;
	}

	private static Double number(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public static int getFeatureIntNamed(Context ctx, String name, int defaultValue) {
		Double value = number(setting(ctx, name, false));
		return value != null ? value.intValue() : defaultValue;
	}

	/** A setting that must be above zero; the default otherwise. */
	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		if (FMApplication.getSafeContext(ctx) == null) {
			return defaultValue;
		}
		Double value = number(setting(ctx, name, false));
		return value != null && value > 0 ? value.floatValue() : defaultValue;
	}

	/** A colour setting ("#RRGGBB" or a number). */
	public static int colorNamed(Context ctx, String name, int defaultColor) {
		Object value = setting(ctx, name, false);
		try {
			if (value instanceof String) {
				return Color.parseColor(((String) value).trim());
			}
		} catch (RuntimeException e) {
			return defaultColor;
		}
		return value instanceof Number ? ((Number) value).intValue() : defaultColor;
	}

	/** Seconds between banner ads on the dashboard. */
	public static long bannerRefreshPeriod(Context ctx) {
		return getFeatureIntNamed(ctx, "bannerRefreshPeriod", 10);
	}

	/** Dashboard targets that come first, in this order. */
	public static String[] buttonOrder(Context ctx) {
		Object value = setting(ctx, "buttonOrder", true);
		if (!(value instanceof JSONArray)) {
			return new String[0];
		}
		JSONArray order = (JSONArray) value;
		String[] targets = new String[order.length()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = order.optString(i);
		}
		return targets;
	}

	/**
	 * A feature is locked when the show record's locked_features says so (the default when it does
	 * not name the feature), unless the server accepted an unlock code for it on this device.
	 */
	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		JSONObject show = getShowRecord(ctx);
		JSONObject locks = show != null ? show.optJSONObject("locked_features") : null;
		boolean locked = locks != null && locks.has(feature) ? locks.optBoolean(feature, defaultValue) : defaultValue;
		return locked && !unlockedFeatures(ctx).contains(feature);
	}

	private static Set<String> unlockedFeatures(Context ctx) {
		Set<String> features = new HashSet<String>();
		try {
			JSONArray list = new JSONArray(prefs(ctx).getString("unlocked_features", "[]"));
			for (int i = 0; i < list.length(); i++) {
				features.add(list.getString(i));
			}
		} catch (JSONException e) {
			filterExceptions(e);
		}
		return features;
	}

	/**
	 * Asks for an unlock code and has the server check it. Codes the server accepts unlock the
	 * features it names; the delegate (may be null) hears the result.
	 */
	public static void handleUnlock(final Context ctx, final String feature, final UnlockDelegate delegate) {
		final EditText code = new EditText(ctx);
		code.setSingleLine();
		new AlertDialog.Builder(ctx)
			.setTitle(localizeString(ctx, "unlockTitle", "Unlock"))
			.setMessage(localizeString(ctx, "unlockMessage", "Please enter the unlock code."))
			.setView(code)
			.setPositiveButton(localizeString(ctx, "Unlock"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new UnlockTask(ctx, feature, code.getText().toString().trim(), delegate).execute();
				}
			})
			.setNegativeButton(localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (delegate != null) {
						delegate.unlockFinished(ctx, false, null);
					}
				}
			})
			.show();
	}

	private static class UnlockTask extends AsyncTask<Void, Void, String[]> {
		final Context ctx;
		final String feature;
		final String code;
		final UnlockDelegate delegate;

		UnlockTask(Context ctx, String feature, String code, UnlockDelegate delegate) {
			this.ctx = ctx;
			this.feature = feature;
			this.code = code;
			this.delegate = delegate;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				JSONObject answer = new JSONObject(fetchText(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/unlock/" + Uri.encode(code)
						+ "?feature=" + Uri.encode(feature) + "&device=android&fmid=" + Uri.encode(getFmid(ctx))));
				if (!"OK".equals(answer.optString("result"))) {
					return null;
				}
				JSONArray granted = answer.optJSONArray("features");
				if (granted == null) {
					granted = new JSONArray().put(feature);
				}
				Set<String> unlocked = unlockedFeatures(ctx);
				String[] features = new String[granted.length()];
				for (int i = 0; i < features.length; i++) {
					features[i] = granted.getString(i);
					unlocked.add(features[i]);
				}
				prefs(ctx).edit().putString("unlocked_features", new JSONArray(unlocked).toString()).commit();
				return features;
			} catch (Exception e) {
				filterExceptions(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] features) {
			if (features == null) {
				Toast.makeText(ctx, localizeString(ctx, "unlockFailed", "That code is not valid."), Toast.LENGTH_LONG).show();
			}
			if (delegate != null) {
				delegate.unlockFinished(ctx, features != null, features);
			}
		}
	}

	/** Compares the server's current and required app versions (show record) with this build. */
	public static void checkForUpdate(Context ctx) {
		JSONObject show = getShowRecord(ctx);
		int installed = versionCode(ctx);
		updateAvailable = show != null && show.optInt("current_android_version", 0) > installed;
		updateRequired = show != null && show.optInt("required_android_version", 0) > installed;
	}

	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public static boolean isUpdateRequired() {
		return updateRequired;
	}

	// ---------------------------------------------------------------- localization

	/** The language-COUNTRY chosen in the settings, else the device's when the show offers it, else the show's first. */
	public static String getLocale(Context ctx) {
		String chosen = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getString("language", null);
		if (chosen != null && chosen.length() > 0) {
			return chosen;
		}
		Locale device = Locale.getDefault();
		String tag = device.getCountry().length() > 0 ? device.getLanguage() + "-" + device.getCountry() : device.getLanguage();
		List<String> codes = new ArrayList<String>();
		JSONObject show = getShowRecord(ctx);
		for (String list : new String[] { "full_locales", "locales" }) {
			JSONArray locales = show != null ? show.optJSONArray(list) : null;
			for (int i = 0; locales != null && i < locales.length(); i++) {
				JSONObject locale = locales.optJSONObject(i);
				if (locale != null && locale.optString("code").length() > 0) {
					codes.add(locale.optString("code"));
				}
			}
		}
		for (String code : codes) {
			if (code.equalsIgnoreCase(tag)) {
				return code;
			}
		}
		for (String code : codes) {
			if (code.split("-")[0].equalsIgnoreCase(device.getLanguage())) {
				return code;
			}
		}
		return codes.isEmpty() ? tag : codes.get(0);
	}

	/** The two-letter language of the app's texts. */
	public static String getLanguage(Context ctx) {
		String chosen = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getString("language_code", null);
		return chosen != null && chosen.length() > 0 ? chosen : getLocale(ctx).split("-")[0];
	}

	private static synchronized JSONObject texts(Context ctx) {
		File f = dataFile(ctx, STRINGS_FILE);
		String key = f.getPath() + f.lastModified();
		if (!key.equals(stringsKey)) {
			strings = readJson(f);
			stringsKey = key;
		}
		return strings != null ? strings.optJSONObject(getLanguage(ctx)) : null;
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		return localizeString(ctx, key, defaultValue, null);
	}

	/**
	 * The synced text for key in the app's language (or the shell's string cache); "{context}key"
	 * overrides key for the caption context. Without a text, the default (the key itself in the
	 * short form). Then each %%Name%% marker becomes its caption (see localizeTemplate).
	 */
	public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
		ctx = FMApplication.getSafeContext(ctx);
		JSONObject texts = texts(ctx);
		String value = null;
		if (key != null) {
			if (captionContext != null) {
				value = text(ctx, texts, "{" + captionContext + "}" + key);
			}
			if (value == null) {
				value = text(ctx, texts, key);
			}
		}
		if (value == null) {
			value = defaultValue;
		}
		return value != null ? replaceCaptions(ctx, value, captionContext, texts) : null;
	}

	/** Calls the listener with the localized text. */
	public static void localizeStringSync(Context ctx, String key, String defaultValue, LocalizeStringListener listener) {
		listener.onStringLocalized(key, defaultValue, localizeString(ctx, key, defaultValue));
	}

	public static String localizedStringResource(Context ctx, String key) {
		return localizeString(ctx, key);
	}

	/**
	 * Replaces each %%Name%% marker: SCHEME by the URL scheme, SHOWNAME by the show's name, any
	 * other name by its caption ("{context}Name", then "Name"), or by the name itself.
	 */
	public static String localizeTemplate(Context ctx, String source, String captionContext) {
		return source == null ? null : replaceCaptions(ctx, source, captionContext, texts(ctx));
	}

	/** A synced text of the show, else one of the shell's string cache (ShellUtils). */
	private static String text(Context ctx, JSONObject texts, String key) {
		String value = texts != null ? texts.optString(key, null) : null;
		return value != null ? value : ShellUtils.getShellSharedPreferences(ctx, "StringPrefs", Context.MODE_PRIVATE).getString(key, null);
	}

	private static String replaceCaptions(Context ctx, String text, String captionContext, JSONObject texts) {
		if (!text.contains("%%")) {
			return text;
		}
		String[] pieces = text.split("%%", -1);
		StringBuilder out = new StringBuilder(pieces[0]);
		for (int i = 1; i < pieces.length; i += 2) {
			String name = pieces[i];
			if (i + 1 >= pieces.length) {
				// an unpaired marker stays as it was
				out.append("%%").append(name);
				break;
			}
			String caption = null;
			if ("SCHEME".equals(name)) {
				caption = urlscheme(ctx);
			} else if ("SHOWNAME".equals(name)) {
				caption = getShowName(ctx);
			} else {
				if (captionContext != null) {
					caption = text(ctx, texts, "{" + captionContext + "}" + name);
				}
				if (caption == null) {
					caption = text(ctx, texts, name);
				}
			}
			out.append(caption != null ? caption : name).append(pieces[i + 1]);
		}
		return out.toString();
	}

	// ---------------------------------------------------------------- theme

	private static synchronized JSONObject theme(Context ctx) {
		File f = dataFile(ctx, THEME_FILE);
		String key = f.getPath() + f.lastModified();
		if (!key.equals(themeKey)) {
			theme = readJson(f);
			themeKey = key;
			themeVariables = null;
		}
		return theme;
	}

	public static boolean hasValidThemeJson(Context ctx) {
		JSONObject t = theme(ctx);
		return t != null && t.optJSONObject("templates") != null && t.optJSONObject("variables") != null;
	}

	public static synchronized void resetThemeObjects() {
		theme = null;
		themeKey = null;
		themeVariables = null;
		strings = null;
		stringsKey = null;
	}

	public static synchronized Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		JSONObject t = theme(ctx);
		if (themeVariables == null) {
			Map<String, ThemeVariable> variables = new HashMap<String, ThemeVariable>();
			JSONObject list = t != null ? t.optJSONObject("variables") : null;
			if (list != null) {
				for (Iterator<String> it = list.keys(); it.hasNext();) {
					String name = it.next();
					variables.put(name, new ThemeVariable(list.optString(name)));
				}
			}
			themeVariables = variables;
		}
		return themeVariables;
	}

	public static ThemeVariable getThemeVariable(Context ctx, String name) {
		return getThemeVariables(ctx).get(name);
	}

	private static int themeColor(Context ctx, String name, int defaultColor) {
		ThemeVariable v = getThemeVariable(ctx, name);
		try {
			return v != null ? Color.parseColor(v.value) : defaultColor;
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}

	public static int getMessageCenterHeaderBackgroundColor(Context ctx) {
		return themeColor(ctx, "message-center-header-bg", Color.BLACK);
	}

	public static int getMessageCenterHeaderForegroundColor(Context ctx) {
		return themeColor(ctx, "message-center-header-fg", Color.WHITE);
	}

	/** Icon size of the message center header, in pixels. */
	public static int getMessageCenterIconSize(Context ctx) {
		ThemeVariable v = getThemeVariable(ctx, "message-center-icon-size");
		Double dp = v != null ? number(v.value) : null;
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return Math.round((dp != null ? dp.floatValue() : 32f) * metrics.density);
	}

	public static boolean hasListFontLimits(Context ctx) {
		return getMinListFontSize(ctx) != null || getMaxListFontSize(ctx) != null;
	}

	public static Double getMinListFontSize(Context ctx) {
		ThemeVariable v = getThemeVariable(ctx, "list-font-size-min");
		return v != null ? number(v.value) : null;
	}

	public static Double getMaxListFontSize(Context ctx) {
		ThemeVariable v = getThemeVariable(ctx, "list-font-size-max");
		return v != null ? number(v.value) : null;
	}

	private static JSONObject metrics(Context ctx, String kind, String name) {
		JSONObject t = theme(ctx);
		JSONObject metrics = t != null ? t.optJSONObject("metrics") : null;
		JSONObject set = metrics != null ? metrics.optJSONObject(kind) : null;
		return set != null ? set.optJSONObject(name) : null;
	}

	public static JSONObject getListMetrics(Context ctx, String name) {
		return metrics(ctx, "list", name);
	}

	public static JSONObject getMenuMetrics(Context ctx, String name) {
		return metrics(ctx, "menu", name);
	}

	/** An array of a theme section, such as ("defaults", "sidebar-buttons"); null when absent. */
	public static JSONArray getThemeArray(Context ctx, String section, String name) {
		JSONObject t = theme(ctx);
		JSONObject part = t != null ? t.optJSONObject(section) : null;
		return part != null ? part.optJSONArray(name) : null;
	}

	public static String getThemeCSS(Context ctx) {
		JSONObject t = theme(ctx);
		return t != null ? t.optString("css", "") : "";
	}

	public static String getDefaultThemeCss(Context ctx) {
		return getThemeCSS(ctx);
	}

	/** The theme CSS plus the CSS the theme gives one object (objects.ID.css). */
	public static String getObjectThemeCss(Context ctx, String objectId) {
		JSONObject object = themeObject(ctx, objectId);
		return getThemeCSS(ctx) + (object != null ? object.optString("css", "") : "");
	}

	private static JSONObject themeObject(Context ctx, String objectId) {
		JSONObject t = theme(ctx);
		JSONObject objects = t != null && objectId != null ? t.optJSONObject("objects") : null;
		return objects != null ? objects.optJSONObject(objectId) : null;
	}

	/** The theme's HTML template of that name, or null. */
	public static String getThemeTemplate(Context ctx, String name) {
		JSONObject t = theme(ctx);
		JSONObject templates = t != null ? t.optJSONObject("templates") : null;
		return templates != null ? templates.optString(name, null) : null;
	}

	public static String getThemeData(Context ctx) {
		JSONObject t = theme(ctx);
		return t != null ? t.toString() : null;
	}

	/** The theme JSON with its header, footer and templates localized for the caption context. */
	public static String getThemeData(Context ctx, String captionContext) {
		JSONObject t = theme(ctx);
		if (t == null) {
			return null;
		}
		try {
			JSONObject localized = new JSONObject(t.toString());
			localized.put("header", localizeTemplate(ctx, t.optString("header"), captionContext));
			localized.put("footer", localizeTemplate(ctx, t.optString("footer"), captionContext));
			JSONObject templates = localized.optJSONObject("templates");
			for (Iterator<String> it = templates != null ? templates.keys() : new ArrayList<String>().iterator(); it.hasNext();) {
				String name = it.next();
				templates.put(name, localizeTemplate(ctx, templates.optString(name), captionContext));
			}
			return localized.toString();
		} catch (JSONException e) {
			filterExceptions(e);
			return t.toString();
		}
	}

	/** The server URL of a theme resource (an object's own first), or null when the theme has none of that name. */
	private static String resourceUrl(Context ctx, String name, String objectId) {
		JSONObject object = themeObject(ctx, objectId);
		JSONObject resources = object != null ? object.optJSONObject("resources") : null;
		if (resources == null || !resources.has(name)) {
			JSONObject t = theme(ctx);
			resources = t != null ? t.optJSONObject("resources") : null;
		}
		return resources != null && name != null ? resources.optString(name, null) : null;
	}

	public static String getThemeResourceUrl(Context ctx, String name) {
		return getThemeResourceUrl(ctx, name, null);
	}

	/**
	 * For a theme resource, the URL of its cached file (else its server URL); for a theme
	 * variable, its value; "" for neither.
	 */
	public static String getThemeResourceUrl(Context ctx, String name, String objectId) {
		String url = resourceUrl(ctx, name, objectId);
		if (url != null) {
			String path = cachedFileURL(ctx, getResourceFileName(url));
			return path != null ? "file://" + path : url;
		}
		ThemeVariable v = name != null ? getThemeVariable(ctx, name) : null;
		return v != null ? v.value : "";
	}

	/** The path of a theme resource's cached file (else its server URL, "" when there is none). */
	public static String getThemeResourceUrlLegacy(Context ctx, String name) {
		String url = resourceUrl(ctx, name, null);
		if (url == null) {
			return "";
		}
		String path = cachedFileURL(ctx, getResourceFileName(url));
		return path != null ? path : url;
	}

	/** For pages: a theme resource as a data: URL, or a variable's value. */
	public static String getThemeVariableContents(Context ctx, String name) {
		String url = resourceUrl(ctx, name, null);
		if (url != null) {
			String path = cachedFileURL(ctx, getResourceFileName(url));
			if (path != null) {
				try {
					String type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
					return "data:" + type + ";base64," + Base64.encodeToString(readBytes(new FileInputStream(path)), Base64.NO_WRAP);
				} catch (IOException e) {
					filterExceptions(e);
				}
			}
			return url;
		}
		ThemeVariable v = getThemeVariable(ctx, name);
		return v != null ? v.value : "";
	}

	private static File resourceDir(Context ctx) {
		File dir = new File(ShellUtils.getFilesDir(ctx), "resources");
		dir.mkdirs();
		return dir;
	}

	/** The cache file name of a resource URL: a hash of the URL plus its extension. */
	public static String getResourceFileName(String url) {
		String path = Uri.parse(url).getPath();
		String extension = "";
		if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
			extension = path.substring(path.lastIndexOf('.'));
		}
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			return name + extension;
		} catch (Exception e) {
			return Integer.toHexString(url.hashCode()) + extension;
		}
	}

	/** The path of a cached resource file, or null when it is not cached. */
	public static String cachedFileURL(Context ctx, String fileName) {
		File f = new File(resourceDir(ctx), fileName);
		return f.isFile() && f.length() > 0 ? f.getAbsolutePath() : null;
	}

	/** Caches a resource in the background. */
	public static void cacheResource(final Context ctx, final String url) {
		new Thread(new Runnable() {
			public void run() {
				cacheResourceNow(ctx, url);
			}
		}).start();
	}

	private static boolean cacheResourceNow(Context ctx, String url) {
		try {
			File target = new File(resourceDir(ctx), getResourceFileName(url));
			if (!target.isFile() || target.length() == 0) {
				File part = new File(target.getPath() + ".part");
				download(url, part);
				if (!part.renameTo(target)) {
					throw new IOException("could not store " + url);
				}
			}
			return true;
		} catch (Exception e) {
			filterExceptions(e);
			return false;
		}
	}

	/** Downloads and keeps the theme JSON of the current show (or shell). */
	public static void cacheThemeJson(Context ctx) {
		try {
			String text = fetchText(getServerAPIUrl(ctx) + "/" + dataKey(ctx) + "/data/" + THEME_FILE);
			new JSONObject(text);
			writeFile(dataFile(ctx, THEME_FILE), text);
		} catch (Exception e) {
			filterExceptions(e);
		}
	}

	/** Caches every image of the kept theme (blocking). */
	public static void cacheShellThemeResources(Context ctx) {
		JSONObject t = theme(ctx);
		JSONObject resources = t != null ? t.optJSONObject("resources") : null;
		for (Iterator<String> it = resources != null ? resources.keys() : new ArrayList<String>().iterator(); it.hasNext();) {
			cacheResourceNow(ctx, resources.optString(it.next()));
		}
	}

	public static Bitmap initialLaunchImage(Context ctx, String name, JSONObject graphics) {
		return graphic(ctx, name, graphics, false, false);
	}

	/**
	 * A show graphic (graphics.NAME, an image URL) sized for the screen. When it is not cached
	 * yet, wait downloads it first; otherwise it is cached in the background and null returned.
	 */
	public static Bitmap fullScreenImage(Context ctx, String name, JSONObject graphics, boolean wait) {
		return graphic(ctx, name, graphics, wait, true);
	}

	private static Bitmap graphic(Context ctx, String name, JSONObject graphics, boolean wait, boolean fetch) {
		String url = graphics != null ? graphics.optString(name, null) : null;
		if (url == null || url.length() == 0) {
			return null;
		}
		String path = cachedFileURL(ctx, getResourceFileName(url));
		if (path == null && fetch) {
			if (wait && cacheResourceNow(ctx, url)) {
				path = cachedFileURL(ctx, getResourceFileName(url));
			} else if (!wait) {
				cacheResource(ctx, url);
			}
		}
		if (path == null) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= getScreenWidth(ctx)
				&& bounds.outHeight / (options.inSampleSize * 2) >= getScreenHeight(ctx)) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	// ---------------------------------------------------------------- show data sync

	public static void setProgressDelegate(Context ctx, ProgressDelegate delegate) {
		progressDelegate = delegate;
	}

	/** Downloads the show record, theme and strings, and the show database when it changed. */
	public static void sync(Context ctx, Delegate delegate, boolean userSync) {
		sync(ctx, delegate, userSync, false);
	}

	/**
	 * As sync(ctx, delegate, userSync); download forces the database download. userSync also
	 * uploads the user information and refreshes friends and messages; without it, this forced
	 * sync still exchanges the user information (links, profile). The delegate hears the end
	 * on the main thread, whatever the outcome: callers check the data (FMDatabase.isValidDatabase,
	 * hasValidThemeJson, getShowRecord); a failed sync leaves the data as it was.
	 */
	public static void sync(Context ctx, Delegate delegate, boolean userSync, boolean download) {
		startSync(ctx, delegate, userSync, download, true);
	}

	/** As sync, but only when the server has a new data version or the local data is incomplete. */
	public static void autosync(Context ctx, Delegate delegate, boolean userSync, boolean download) {
		startSync(ctx, delegate, userSync, download, false);
	}

	private static synchronized void startSync(Context ctx, Delegate delegate, boolean userSync, boolean download, boolean forced) {
		if (runningSync != null) {
			// one sync at a time; this caller hears the end of the running one
			if (delegate != null) {
				waitingDelegates.add(delegate);
			}
			return;
		}
		runningSync = new SyncTask(ctx, delegate, userSync, download, forced);
		runningSync.execute();
	}

	/** Whether the last sync brought a new show database. */
	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	/**
	 * Whether the server's data version differs from the one synced last, or no valid database
	 * stands at the current path (false when unreachable).
	 */
	public static boolean serverHasUpdates(Context ctx) {
		try {
			JSONObject version = fetchVersion(ctx, dataKey(ctx));
			return version.optInt("version", 0) != getCurrentShowVersion(ctx) || !FMDatabase.isValidDatabase(ctx);
		} catch (Exception e) {
			filterExceptions(e);
			return false;
		}
	}

	private static JSONObject fetchVersion(Context ctx, String key) throws IOException, JSONException {
		JSONObject version = new JSONObject(fetchText(getServerAPIUrl(ctx) + "/" + key + "/data/currentVersion"));
		prefs(ctx).edit().putLong("database_size", version.optLong("database_size", 0)).commit();
		return version;
	}

	/** Size in bytes of the server's show database (the last known size when the server is unreachable). */
	public static int getDatabaseSize(Context ctx) {
		try {
			fetchVersion(ctx, dataKey(ctx));
		} catch (Exception e) {
			filterExceptions(e);
		}
		return (int) prefs(ctx).getLong("database_size", 0);
	}

	public static long getLocalDatabaseSize(Context ctx) {
		return FMDatabase.getDatabasePath(ctx).length();
	}

	/** Downloads the show (or shell) database and swaps it in, and keeps its record (the shell's features). */
	public static void downloadDatabase(Context ctx) {
		String key = dataKey(ctx);
		try {
			int version = fetchVersion(ctx, key).optInt("version", 0);
			File downloaded = fetchDatabase(ctx, key);
			getShowRecord(ctx, true, true);
			ShowDatabase.swapDatabase(ctx, downloaded);
			IBeaconManger.resetBeaconAlerts(ctx);
			downloadedUpdates = true;
			prefs(ctx).edit().putInt("show_version", version).commit();
		} catch (Exception e) {
			log("Database download failed: " + e);
			filterExceptions(e);
		}
	}

	/** Downloads the database next to its place and checks that it opens and has tables. */
	private static File fetchDatabase(Context ctx, String key) throws IOException {
		File target = FMDatabase.getDatabasePath(ctx);
		target.getParentFile().mkdirs();
		File part = new File(target.getPath() + ".download");
		download(getServerAPIUrl(ctx) + "/" + key + "/data/database", part);
		boolean valid = false;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(part.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'", null);
			valid = c.moveToFirst() && c.getInt(0) > 0;
			c.close();
			db.close();
		} catch (RuntimeException e) {
			filterExceptions(e);
		}
		if (!valid) {
			part.delete();
			throw new IOException("the downloaded show database is not valid");
		}
		return part;
	}

	private static class SyncTask extends AsyncTask<Void, Integer, Boolean> {
		private static final int STEPS = 6;
		final Context ctx;
		final Delegate delegate;
		final boolean userSync;
		final boolean download;
		final boolean forced;
		List<Delegate> waiting;

		SyncTask(Context ctx, Delegate delegate, boolean userSync, boolean download, boolean forced) {
			this.ctx = ctx;
			this.delegate = delegate;
			this.userSync = userSync;
			this.download = download;
			this.forced = forced;
		}

		@Override
		protected void onPreExecute() {
			cancelled = false;
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("sync_started"));
			if (progressDelegate != null) {
				progressDelegate.updateStatus(localizeString(ctx, "Downloading Updates", "Downloading Updates"));
				progressDelegate.setMaxProgress(STEPS);
				progressDelegate.setCurrentProgress(0);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			syncLog.setLength(0);
			downloadedUpdates = false;
			String key = dataKey(ctx);
			log("Sync of " + key + " from " + getServerUrl(ctx) + " at " + new Date());
			File newDatabase = null;
			try {
				String api = getServerAPIUrl(ctx) + "/" + key + "/data/";
				int version = fetchVersion(ctx, key).optInt("version", 0);
				publishProgress(1);
				boolean newVersion = version != getCurrentShowVersion(ctx);
				boolean needDatabase = download || newVersion || !FMDatabase.isValidDatabase(ctx);
				if (!forced && !needDatabase && hasValidThemeJson(ctx) && getShowRecord(ctx) != null) {
					log("Show data is up to date (version " + version + ")");
					prefs(ctx).edit().putLong("last_sync_date", new Date().getTime()).putLong("last_sync_version", versionCode(ctx)).commit();
				} else {
					String show = fetchText(api + SHOW_FILE);
					new JSONObject(show);
					publishProgress(2);
					String themeText = fetchText(api + THEME_FILE);
					if (new JSONObject(themeText).optJSONObject("templates") == null) {
						throw new IOException("the theme has no templates");
					}
					publishProgress(3);
					String stringsText = fetchText(api + STRINGS_FILE);
					new JSONObject(stringsText);
					publishProgress(4);
					if (needDatabase && !cancelled) {
						newDatabase = fetchDatabase(ctx, key);
					}
					publishProgress(5);
					if (cancelled) {
						log("Sync cancelled");
						return false;
					}
					// everything arrived: keep it
					SharedPreferences prefs = prefs(ctx);
					prefs.edit().putBoolean("sync_incomplete", true).commit();
					writeFile(dataFile(ctx, SHOW_FILE), show);
					writeFile(dataFile(ctx, THEME_FILE), themeText);
					writeFile(dataFile(ctx, STRINGS_FILE), stringsText);
					if (newDatabase != null) {
						ShowDatabase.swapDatabase(ctx, newDatabase);
						IBeaconManger.resetBeaconAlerts(ctx);
						newDatabase = null;
						downloadedUpdates = true;
					}
					clearShowRecordCache();
					resetThemeObjects();
					prefs.edit().putInt("show_version", version).putLong("last_sync_date", new Date().getTime())
						.putLong("last_sync_version", versionCode(ctx)).putBoolean("sync_incomplete", false).commit();
					log("Synced show data version " + version + (downloadedUpdates ? " with a new database" : ""));
					cacheShellThemeResources(ctx);
					JSONObject record = getShowRecord(ctx);
					JSONObject graphics = record != null ? record.optJSONObject("graphics") : null;
					for (Iterator<String> it = graphics != null ? graphics.keys() : new ArrayList<String>().iterator(); it.hasNext();) {
						cacheResourceNow(ctx, graphics.optString(it.next()));
					}
					GeofenceService.updateSettings(ctx);
					try {
						GeofenceService.setGeofences(ctx);
					} catch (Exception e) {
						filterExceptions(e);
					}
					AdEngine.synchronize(ctx);
				}
				publishProgress(STEPS);
				// a staff activation link (activateLeads, linkStaffAccount) waits for this sync
				if (userSync || prefs(ctx).contains("linkExhibitorAccEmail")) {
					sendUserInformation(ctx);
					updateFriendsNow(ctx);
				} else if (forced) {
					// a link or login (force_sync) gets its staff id, mds id and profile now
					sendUserInformation(ctx);
				}
				return true;
			} catch (Exception e) {
				log("Sync failed: " + e);
				filterExceptions(e);
				return false;
			} finally {
				if (newDatabase != null) {
					newDatabase.delete();
				}
				// the work is over: a new sync may start, and the callers that waited hear this one's end
				synchronized (SyncEngine.class) {
					runningSync = null;
					waiting = new ArrayList<Delegate>(waitingDelegates);
					waitingDelegates.clear();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progressDelegate != null) {
				progressDelegate.setCurrentProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			progressDelegate = null;
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("sync_complete"));
			if (delegate != null) {
				delegate.syncDone();
			}
			for (Delegate d : waiting) {
				d.syncDone();
			}
		}
	}

	/**
	 * Removes show data that fails its checks (database, theme, show record) and interrupted
	 * downloads, so the next start syncs again. Valid data stays.
	 */
	public static void purgeBadData(Context ctx) {
		boolean purged = false;
		File db = FMDatabase.getDatabasePath(ctx);
		new File(db.getPath() + ".download").delete();
		if (db.exists() && !FMDatabase.isValidDatabase(ctx)) {
			FMDatabase.resetDatabase();
			purged = db.delete();
		}
		if (dataFile(ctx, THEME_FILE).exists() && !hasValidThemeJson(ctx)) {
			purged = dataFile(ctx, THEME_FILE).delete() || purged;
		}
		if (dataFile(ctx, SHOW_FILE).exists() && getShowRecord(ctx) == null) {
			purged = dataFile(ctx, SHOW_FILE).delete() || purged;
		}
		if (dataFile(ctx, STRINGS_FILE).exists() && readJson(dataFile(ctx, STRINGS_FILE)) == null) {
			purged = dataFile(ctx, STRINGS_FILE).delete() || purged;
		}
		if (purged) {
			clearShowRecordCache();
			resetThemeObjects();
			prefs(ctx).edit().remove("show_version").remove("last_sync_date").commit();
			log("Removed show data that failed its checks");
		}
	}

	private static void log(String line) {
		syncLog.append(line).append('\n');
	}

	/** The log of the last sync, for support mails. */
	public static String getSyncLog() {
		return syncLog.toString();
	}

	/** Logs an exception; only those that are not network or server failures are reported. */
	public static void filterExceptions(Exception e) {
		log(String.valueOf(e));
		if (!(e instanceof IOException)) {
			Rollbar.reportException(e);
		}
	}

	// ---------------------------------------------------------------- user information

	/** The profile for the server: fn, ln, e, pub, profile_version and the other fields. Empty before any is entered. */
	public static JSONObject getProfileUpdateJson(Context ctx, boolean sharedProfile) {
		SharedPreferences profile = MyProfileFragment.getProfileData(ctx, sharedProfile);
		JSONObject json = new JSONObject();
		if (!profile.getBoolean(MyProfileFragment.PROFILE_EDITED, false) && profile.getString(MyProfileFragment.FNAME, "").length() == 0) {
			return json;
		}
		try {
			json.put("fn", profile.getString(MyProfileFragment.FNAME, ""));
			json.put("ln", profile.getString(MyProfileFragment.LNAME, ""));
			json.put("e", profile.getString(MyProfileFragment.EMAIL, ""));
			json.put("pub", profile.getBoolean(MyProfileFragment.PUBLISH_PROFILE, false));
			json.put("profile_version", profile.getInt(MyProfileFragment.VERSION, 0));
			JSONObject fields = new JSONObject();
			for (Map.Entry<String, ?> entry : profile.getAll().entrySet()) {
				String name = entry.getKey();
				if (entry.getValue() instanceof String && !name.equals(MyProfileFragment.FNAME) && !name.equals(MyProfileFragment.LNAME)
						&& !name.equals(MyProfileFragment.EMAIL) && !name.equals(MyProfileFragment.PROFILE_PICTURE)) {
					fields.put(name, entry.getValue());
				}
			}
			json.put("fields", fields);
		} catch (JSONException e) {
			filterExceptions(e);
		}
		return json;
	}

	/**
	 * Stores a profile from the server (the form getProfileUpdateJson sends) as the user's
	 * (sharedProfile: the shell's shared) profile, at the server's version. The third argument is
	 * not used.
	 */
	public static void setProfileData(Context ctx, JSONObject profile, Object unused, boolean sharedProfile, int version) {
		if (profile == null) {
			return;
		}
		SharedPreferences.Editor editor = MyProfileFragment.getProfileData(ctx, sharedProfile).edit();
		editor.putString(MyProfileFragment.FNAME, profile.optString("fn"));
		editor.putString(MyProfileFragment.LNAME, profile.optString("ln"));
		editor.putString(MyProfileFragment.EMAIL, profile.optString("e"));
		editor.putBoolean(MyProfileFragment.PUBLISH_PROFILE, profile.optBoolean("pub", false));
		JSONObject fields = profile.optJSONObject("fields");
		for (Iterator<String> it = fields != null ? fields.keys() : new ArrayList<String>().iterator(); it.hasNext();) {
			String name = it.next();
			editor.putString(name, fields.optString(name));
		}
		editor.putInt(MyProfileFragment.VERSION, version);
		editor.commit();
	}

	public static void userInfoUpdated(Context ctx) {
		userInfoUpdated(ctx, true);
	}

	/** Local user data changed: uploads it, in the background or (background false) right away. */
	public static void userInfoUpdated(Context ctx, boolean background) {
		if (background) {
			backgroundUpdateUserInformation(ctx, null);
		} else {
			sendUserInformation(ctx);
		}
	}

	/** Uploads the user information on a background thread; the delegate (may be null) hears the end on the main thread. */
	public static void backgroundUpdateUserInformation(Context ctx, final Delegate delegate) {
		final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// without a delegate, one queued upload covers any number of changes
		if (delegate == null && !userUploadQueued.compareAndSet(false, true)) {
			return;
		}
		userExecutor.execute(new Runnable() {
			public void run() {
				if (delegate == null) {
					userUploadQueued.set(false);
				}
				sendUserInformation(app);
				if (delegate != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							delegate.syncDone();
						}
					});
				}
			}
		});
	}

	/**
	 * Uploads the user information (blocking): device, profile, the user-DB rows not yet synced
	 * and the state of the messages. The answer gives the user's fmid and secure id, a newer
	 * profile, the exhibitor staff link and the badge assets.
	 */
	public static void sendUserInformation(Context ctx) {
		String abbr = abbreviation(ctx);
		if (abbr == null) {
			return;
		}
		synchronized (userLock) {
			sendUserInformation(ctx, abbr);
			exportScheduleToCalendar(ctx);
		}
	}

	/**
	 * While Settings "Export All Events to Calendar" is on, writes each item of the user's schedule
	 * not exported yet into the device's first calendar, as the event page's add-to-calendar does
	 * (CalendarAbstractor marks it exported, so each goes there once).
	 */
	private static void exportScheduleToCalendar(Context ctx) {
		if (!prefs(ctx).getBoolean("exportEventsToCalendar", false)) {
			return;
		}
		try {
			Cursor calendars = ctx.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), new String[] { "_id" }, null, null, null);
			long calendarId = calendars != null && calendars.moveToFirst() ? calendars.getLong(0) : 0;
			if (calendars != null) {
				calendars.close();
			}
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, location FROM userScheduleItems"
					+ " WHERE (isDeleted IS NULL OR isDeleted <> 1) AND (exported IS NULL OR exported = 0)", null);
			while (calendarId > 0 && c.moveToNext()) {
				EventInfo info = new EventInfo();
				info.rowid = c.getLong(0);
				info.calendarId = calendarId;
				info.title = c.getString(1);
				info.dtstart = (long) (c.getDouble(2) * 1000);
				info.dtend = info.dtstart + (long) (c.getDouble(3) * 60000);
				info.location = c.getString(4);
				CalendarAbstractor.getInstance().saveEvent(ctx, info);
			}
			c.close();
		} catch (Exception e) {
			filterExceptions(e);
		}
	}

	private static void sendUserInformation(Context ctx, String abbr) {
		SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
		Map<String, List<Long>> sent = new LinkedHashMap<String, List<Long>>();
		try {
			activateStaffLink(ctx, abbr);
			JSONObject body = new JSONObject();
			body.put("device_id", getDeviceId(ctx));
			body.put("install_id", getInstallId(ctx));
			body.put("fmid", getFmid(ctx));
			body.put("secure_id", getSecureId(ctx));
			body.put("device_brand", getDeviceBrand());
			body.put("device_model", getDeviceModel());
			body.put("system_version", getSystemVersion());
			body.put("app_version", getFMVersion(ctx));
			body.put("language", getLocale(ctx));
			body.put("gcm_id", ShellUtils.getSharedPreferences(ctx, "GCM", Context.MODE_PRIVATE).getString("id", ""));
			// a linked staff member's choice (ExhibitorLoginFragment) that My Schedule blocks the meeting availability
			body.put("schedule_blocks_availability", prefs(ctx).getBoolean("schedule_blocks_availability", false));
			JSONObject profile = getProfileUpdateJson(ctx, false);
			body.put("profile", profile);
			JSONObject data = new JSONObject();
			for (String table : SYNCED_TABLES) {
				collectRows(userDb, table, "synced = 0 OR synced IS NULL", null, data, sent);
			}
			for (String table : QUEUED_TABLES) {
				collectRows(userDb, table, null, null, data, sent);
			}
			collectRows(userDb, "userScheduleRatings", "uploaded = 0 OR uploaded IS NULL", null, data, sent);
			JSONArray surveys = data.optJSONArray("survey_responses");
			for (int i = 0; surveys != null && i < surveys.length(); i++) {
				JSONObject survey = surveys.getJSONObject(i);
				JSONObject answers = new JSONObject();
				collectRows(userDb, "survey_response_answers", "surveyId = ?", new String[] { Long.toString(survey.getLong("rowid")) },
						answers, new HashMap<String, List<Long>>());
				survey.put("answers", answers.optJSONArray("survey_response_answers"));
			}
			body.put("data", data);
			JSONArray messages = new JSONArray();
			Cursor c = userDb.rawQuery("SELECT serverId, read, deleted FROM userMessages", null);
			while (c.moveToNext()) {
				messages.put(new JSONObject().put("serverId", c.getString(0)).put("read", c.getInt(1)).put("deleted", c.getInt(2)));
			}
			c.close();
			body.put("messages", messages);

			JSONObject answer = new JSONObject(postJson(getServerUrl(ctx) + "/" + abbr + "/android/userInfo", body));
			for (Map.Entry<String, List<Long>> table : sent.entrySet()) {
				for (Long rowid : table.getValue()) {
					String[] id = new String[] { Long.toString(rowid) };
					if (table.getKey().equals("userScheduleRatings")) {
						userDb.execSQL("UPDATE userScheduleRatings SET uploaded = 1 WHERE rowid = ?", id);
					} else if (isQueued(table.getKey())) {
						userDb.delete(table.getKey(), "rowid = ?", id);
					} else {
						userDb.execSQL("UPDATE " + table.getKey() + " SET synced = 1 WHERE rowid = ?", id);
					}
				}
			}
			applyUserInformation(ctx, answer, profile.optInt("profile_version", 0));
			storeMeetings(ctx, answer.optJSONArray("meetings"));
			if (isExhibitorDevice(ctx)) {
				downloadRegistrants(ctx, abbr);
			}
			ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().remove(MyProfileFragment.PROFILE_DIRTY).commit();
		} catch (Exception e) {
			filterExceptions(e);
		}
	}

	/**
	 * Hands the server the staff activation link kept by activateLeads / linkStaffAccount; the
	 * user information answer then brings the staff link. The link is used once.
	 */
	private static void activateStaffLink(Context ctx, String abbr) throws IOException, JSONException {
		String email = prefs(ctx).getString("linkExhibitorAccEmail", null);
		if (email != null) {
			JSONObject answer = new JSONObject(readAnswer(open(getServerUrl(ctx) + "/" + abbr + "/staff/activateLeads?device_id="
					+ Uri.encode(getDeviceId(ctx)) + "&install_id=" + Uri.encode(getInstallId(ctx)) + "&email=" + Uri.encode(email)
					+ "&token=" + Uri.encode(prefs(ctx).getString("linkExhibitorAccToken", "")), "POST")));
			SharedPreferences.Editor editor = prefs(ctx).edit().remove("linkExhibitorAccEmail").remove("linkExhibitorAccToken");
			if (!answer.optBoolean("error", true)) {
				editor.putString("linkedStaffEmail", email);
			}
			editor.commit();
		}
	}

	/** Replaces the registrants (encrypted; CaptureLeadsFragment reads them) of a staff device. */
	private static void downloadRegistrants(Context ctx, String abbr) throws IOException, JSONException {
		JSONArray registrants = new JSONObject(fetchText(getServerUrl(ctx) + "/" + abbr + "/staff/registrants?install_id="
				+ Uri.encode(getInstallId(ctx)))).getJSONArray("registrants");
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.beginTransaction();
		try {
			db.delete("registrants", null, null);
			for (int i = 0; i < registrants.length(); i++) {
				JSONObject r = registrants.getJSONObject(i);
				UserDatabase.addRegistrant(ctx, r.optString("firstName"), r.optString("lastName"), r.optString("serverId"), r.optString("data"));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static boolean isQueued(String table) {
		for (String queued : QUEUED_TABLES) {
			if (queued.equals(table)) {
				return true;
			}
		}
		return false;
	}

	private static void collectRows(SQLiteDatabase db, String table, String where, String[] args, JSONObject data, Map<String, List<Long>> sent) throws JSONException {
		Cursor c = db.rawQuery("SELECT * FROM " + table + (where != null ? " WHERE " + where : ""), args);
		try {
			JSONArray rows = new JSONArray();
			List<Long> ids = new ArrayList<Long>();
			int rowidColumn = c.getColumnIndex("rowid");
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(c.getColumnName(i), c.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(c.getColumnName(i), c.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						row.put(c.getColumnName(i), c.getString(i));
						break;
					default:
						break;
					}
				}
				rows.put(row);
				ids.add(c.getLong(rowidColumn));
			}
			if (rows.length() > 0) {
				data.put(table, rows);
				sent.put(table, ids);
			}
		} finally {
			c.close();
		}
	}

	private static void applyUserInformation(Context ctx, JSONObject answer, int profileVersion) {
		SharedPreferences prefs = prefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		if (answer.optString("fmid").length() > 0) {
			editor.putString("FMID", answer.optString("fmid"));
		}
		if (answer.optString("secure_id").length() > 0) {
			editor.putString("secure_id", answer.optString("secure_id"));
		}
		for (String key : LINK_KEYS) {
			if (answer.has(key)) {
				editor.putString(key, answer.optString(key));
			}
		}
		if (!answer.has("linkedStaffId") && prefs.getString("linkedStaffId", "").length() > 0) {
			// the server no longer links this device to a staff account
			editor.remove("linkedStaffId").remove("linkedStaffExhibitorId").putBoolean("unlinked", true);
		}
		editor.commit();
		int version = answer.optInt("pversion", 0);
		if (answer.has("profile") && version > profileVersion) {
			setProfileData(ctx, answer.optJSONObject("profile"), null, false, version);
		}
		JSONArray assets = answer.optJSONArray("assets");
		if (assets != null) {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			db.beginTransaction();
			try {
				db.delete("userAssets", null, null);
				for (int i = 0; i < assets.length(); i++) {
					JSONObject asset = assets.optJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("url", asset.optString("url"));
					values.put("serverId", asset.optString("serverId"));
					values.put("name", asset.optString("name"));
					db.insert("userAssets", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Replaces the uploaded exhibitor staff meetings, their attendees and comments by the server's
	 * list ({serverId, status, name, topic, location, date, duration, exhibitorServerId, attendeeId,
	 * notes, attendees[], comments[]}); an accepted meeting is also an item of My Schedule (its
	 * serverId). Dates are kept as Date.toString() text in GMT, which the meeting screens read back.
	 */
	private static void storeMeetings(Context ctx, JSONArray meetings) throws JSONException {
		if (meetings == null) {
			return;
		}
		SimpleDateFormat text = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT' yyyy", Locale.US);
		text.setTimeZone(TimeZone.getTimeZone("GMT"));
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.beginTransaction();
		try {
			// an accepted meeting already in the device calendar stays there once
			Map<String, String> inCalendar = new HashMap<String, String>();
			Cursor exported = db.rawQuery("SELECT serverId, calendarEventId FROM userScheduleItems WHERE exported = 1 AND serverId IN (SELECT serverId FROM meetings)", null);
			while (exported.moveToNext()) {
				inCalendar.put(exported.getString(0), exported.getString(1));
			}
			exported.close();
			db.execSQL("DELETE FROM userScheduleItems WHERE serverId IN (SELECT serverId FROM meetings)");
			db.delete("meetings", "synced = 1", null);
			db.delete("meetingAttendees", null, null);
			db.delete("meetingComments", "synced = 1", null);
			for (int i = 0; i < meetings.length(); i++) {
				JSONObject m = meetings.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (String key : new String[] { "serverId", "status", "name", "topic", "location", "exhibitorServerId", "attendeeId", "notes" }) {
					values.put(key, m.optString(key, null));
				}
				values.put("date", text.format(new Date(m.optLong("date") * 1000)));
				values.put("duration", m.optDouble("duration", 0));
				values.put("synced", 1);
				values.put("hidden", 0);
				db.insert("meetings", null, values);
				JSONArray attendees = m.optJSONArray("attendees");
				for (int j = 0; attendees != null && j < attendees.length(); j++) {
					JSONObject a = attendees.getJSONObject(j);
					ContentValues row = new ContentValues();
					for (String key : new String[] { "attendeeId", "name", "title", "company", "phone", "email", "pictureUrl" }) {
						row.put(key, a.optString(key, null));
					}
					row.put("accepted", a.optInt("accepted"));
					row.put("staff", a.optInt("staff"));
					row.put("meetingServerId", m.optString("serverId"));
					db.insert("meetingAttendees", null, row);
				}
				JSONArray comments = m.optJSONArray("comments");
				for (int j = 0; comments != null && j < comments.length(); j++) {
					JSONObject c = comments.getJSONObject(j);
					ContentValues row = new ContentValues();
					row.put("meetingServerId", m.optString("serverId"));
					row.put("attendeeId", c.optString("attendeeId"));
					row.put("text", c.optString("text"));
					row.put("date", c.optString("date"));
					row.put("synced", 1);
					db.insert("meetingComments", null, row);
				}
				if ("accepted".equals(m.optString("status"))) {
					ContentValues item = new ContentValues();
					item.put("name", m.optString("topic"));
					item.put("location", m.optString("location"));
					item.put("date", m.optLong("date"));
					item.put("duration", m.optDouble("duration", 0));
					item.put("exhibitorServerId", m.optString("exhibitorServerId"));
					item.put("serverId", m.optString("serverId"));
					item.put("isFromServer", 1);
					item.put("isDeleted", 0);
					item.put("synced", 1);
					if (inCalendar.containsKey(m.optString("serverId"))) {
						item.put("exported", 1);
						item.put("calendarEventId", inCalendar.get(m.optString("serverId")));
					}
					db.insert("userScheduleItems", null, item);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Uploads a new profile picture (blocking). */
	public static void uploadProfilePicture(Context ctx, Uri picture) {
		try {
			if (getFmid(ctx).length() == 0) {
				sendUserInformation(ctx);
			}
			byte[] data = readBytes(ctx.getContentResolver().openInputStream(picture));
			HttpURLConnection c = open(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/profilePicture?fmid="
					+ Uri.encode(getFmid(ctx)) + "&install_id=" + Uri.encode(getInstallId(ctx)), "POST");
			c.setRequestProperty("Content-Type", "image/jpeg");
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(data);
			out.close();
			readAnswer(c);
		} catch (Exception e) {
			filterExceptions(e);
		}
	}

	/** Removes the profile picture on the server (in the background). */
	public static void deleteProfilePicture(final Context ctx) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection c = open(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/deleteProfilePicture?fmid="
							+ Uri.encode(getFmid(ctx)), "POST");
					c.setDoOutput(true);
					c.getOutputStream().close();
					readAnswer(c);
				} catch (Exception e) {
					filterExceptions(e);
				}
			}
		}).start();
	}

	/** Uploads the user information, then refreshes the people list in the show database (blocking). */
	public static void syncPeople(Context ctx) {
		sendUserInformation(ctx);
		try {
			JSONArray people = new JSONObject(fetchText(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/people")).getJSONArray("people");
			ShowDatabase db = FMDatabase.getDatabase(ctx);
			for (int i = 0; i < people.length(); i++) {
				JSONObject p = people.getJSONObject(i);
				db.execSQL("DELETE FROM people WHERE attendee_id = ?", new Object[] { p.optString("attendee_id") });
				db.execSQL("INSERT INTO people (serverId, attendee_id, name, title, company, email, phone, photoUrl, sortText, hide) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { p.optString("serverId"), p.optString("attendee_id"), p.optString("name"), p.optString("title"),
								p.optString("company"), p.optString("email"), p.optString("phone"), p.optString("photoUrl"),
								p.optString("sortText"), p.optInt("hide", 0) });
			}
		} catch (Exception e) {
			filterExceptions(e);
		}
	}

	/** Refreshes friends, friend requests, friends' schedules and messages now (its one caller runs in the background). */
	public static void updateFriends(Context ctx) {
		updateFriendsNow(ctx);
	}

	/** Refreshes friends, friend requests, friends' schedules and messages in the background; the callback (may be null) follows on the main thread. */
	public static void updateFriendsSync(final Context ctx, final UpdateFriendsCompleted callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				updateFriendsNow(ctx);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (callback != null) {
					callback.onUpdateFriendsCompleted();
				}
			}
		}.execute();
	}

	private static void updateFriendsNow(Context ctx) {
		if (getFmid(ctx).length() == 0) {
			sendUserInformation(ctx);
		}
		int newMessages = 0;
		try {
			JSONObject answer = new JSONObject(fetchText(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/friends?fmid="
					+ Uri.encode(getFmid(ctx)) + "&device_id=" + Uri.encode(getDeviceId(ctx)) + "&install_id=" + Uri.encode(getInstallId(ctx))));
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			db.beginTransaction();
			try {
				db.delete("friends", null, null);
				db.delete("friendScheduleItems", null, null);
				JSONArray friends = answer.optJSONArray("friends");
				for (int i = 0; friends != null && i < friends.length(); i++) {
					JSONObject friend = friends.getJSONObject(i);
					JSONArray schedule = (JSONArray) friend.remove("schedule");
					ContentValues values = new ContentValues();
					values.put("firstName", friend.optString("first_name"));
					values.put("lastName", friend.optString("last_name"));
					values.put("serverId", friend.optString("id"));
					values.put("encryptedAsJson", friend.toString());
					values.put("shareSchedule", friend.optBoolean("sharing_schedule") ? 1 : 0);
					values.put("timeStamp", new Date().getTime() / 1000);
					db.insert("friends", null, values);
					for (int j = 0; schedule != null && j < schedule.length(); j++) {
						JSONObject item = schedule.getJSONObject(j);
						ContentValues row = new ContentValues();
						for (String column : new String[] { "name", "location", "notes", "scheduleServerId", "exhibitorServerId" }) {
							row.put(column, item.optString(column, null));
						}
						row.put("color", item.optString("color", null));
						row.put("date", item.optDouble("date", 0));
						row.put("duration", item.optDouble("duration", 0));
						row.put("isExternal", item.optInt("isExternal", 0));
						row.put("isFromServer", 1);
						row.put("deleted", 0);
						row.put("isDeleted", 0);
						row.put("friendId", friend.optString("id"));
						db.insert("friendScheduleItems", null, row);
					}
				}
				Map<String, Integer> ignored = new HashMap<String, Integer>();
				Cursor c = db.rawQuery("SELECT attendeeId, ignored FROM friendRequests", null);
				while (c.moveToNext()) {
					ignored.put(c.getString(0), c.getInt(1));
				}
				c.close();
				db.delete("friendRequests", null, null);
				JSONArray requests = answer.optJSONArray("requests");
				for (int i = 0; requests != null && i < requests.length(); i++) {
					JSONObject request = requests.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("firstName", request.optString("first_name"));
					values.put("lastName", request.optString("last_name"));
					values.put("title", request.optString("title"));
					values.put("company", request.optString("company"));
					values.put("profileThumbUrl", request.optString("profile_image_url"));
					values.put("key", request.optString("key"));
					values.put("attendeeId", request.optString("attendee_id"));
					Integer wasIgnored = ignored.get(request.optString("attendee_id"));
					values.put("ignored", wasIgnored != null ? wasIgnored : 0);
					db.insert("friendRequests", null, values);
				}
				JSONArray messages = answer.optJSONArray("messages");
				for (int i = 0; messages != null && i < messages.length(); i++) {
					JSONObject message = messages.getJSONObject(i);
					String serverId = message.optString("id");
					if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages WHERE serverId = ?", new String[] { serverId })) {
						continue;
					}
					ContentValues values = new ContentValues();
					values.put("serverId", serverId);
					values.put("fromAttendeeId", message.optString("from_attendee_id", null));
					values.put("fromExhibitorId", message.optString("from_exhibitor_id", null));
					values.put("subject", message.optString("subject"));
					values.put("message", message.optString("message"));
					values.put("date", message.optDouble("date", new Date().getTime() / 1000));
					values.put("meetingId", message.optString("meeting_id", null));
					values.put("read", message.optInt("read", 0));
					values.put("deleted", message.optInt("deleted", 0));
					db.insert("userMessages", null, values);
					newMessages++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			filterExceptions(e);
		}
		if (newMessages > 0) {
			// the dashboard's message count and the open message center show them at once (in this
			// order: the dashboard's update recounts the message center's messages, then its list is redrawn)
			ScreenRendererActivity.updateNotifications(ctx);
			MessageCenterFragment.refreshMessages(ctx);
		}
	}

	/** The newest alert already sent, when it is not the one seen last: {title, description}; else null. */
	public static JSONObject getNewestAlert(Context ctx) {
		try {
			JSONArray alerts = new JSONArray(fetchText(getServerAPIUrl(ctx) + "/" + abbreviation(ctx) + "/data/alerts.json"));
			long now = new Date().getTime() / 1000;
			JSONObject newest = null;
			for (int i = 0; i < alerts.length(); i++) {
				JSONObject alert = alerts.getJSONObject(i);
				if (alert.optLong("date") <= now && (newest == null || alert.optLong("date") >= newest.optLong("date"))) {
					newest = alert;
				}
			}
			SharedPreferences prefs = prefs(ctx);
			if (newest == null || newest.optString("serverId").equals(prefs.getString("LatestAlertId", null))) {
				return null;
			}
			prefs.edit().putString("LatestAlertId", newest.optString("serverId")).commit();
			return new JSONObject().put("title", newest.optString("title")).put("description", newest.optString("description"));
		} catch (Exception e) {
			filterExceptions(e);
			return null;
		}
	}

	private static File meetingFile(Context ctx, String exhibitorServerId) {
		return dataFile(ctx, "meetings_" + exhibitorServerId.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
	}

	/** Downloads the meeting availability of an exhibitor's staff (blocking); see getMeetingJSON. */
	public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			String text = fetchText(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/meetingAvailability?exhibitor=" + Uri.encode(exhibitorServerId));
			new JSONArray(text);
			writeFile(meetingFile(ctx, exhibitorServerId), text);
		} catch (Exception e) {
			filterExceptions(e);
		}
	}

	/** The staff availability downloaded last: [{attendee_id, name, title, meeting_slots, busy_slots}], or null. */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
		File f = meetingFile(ctx, exhibitorServerId);
		try {
			return f.exists() ? new JSONArray(readText(f)) : null;
		} catch (Exception e) {
			filterExceptions(e);
			return null;
		}
	}

	// ---------------------------------------------------------------- HTTP and files

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(CONNECT_TIMEOUT);
		c.setReadTimeout(READ_TIMEOUT);
		c.setRequestMethod(method);
		return c;
	}

	private static String readAnswer(HttpURLConnection c) throws IOException {
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " from " + c.getURL());
			}
			return new String(readBytes(c.getInputStream()), "UTF-8");
		} finally {
			c.disconnect();
		}
	}

	private static String fetchText(String url) throws IOException {
		return readAnswer(open(url, "GET"));
	}

	private static String postJson(String url, JSONObject body) throws IOException {
		HttpURLConnection c = open(url, "POST");
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return readAnswer(c);
	}

	private static void download(String url, File to) throws IOException {
		HttpURLConnection c = open(url, "GET");
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
			}
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			to.delete();
			throw e;
		} finally {
			c.disconnect();
		}
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String readText(File f) throws IOException {
		return new String(readBytes(new FileInputStream(f)), "UTF-8");
	}

	private static JSONObject readJson(File f) {
		try {
			return f.exists() ? new JSONObject(readText(f)) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes through a temporary file, so readers never see half a file. */
	private static void writeFile(File f, String text) throws IOException {
		File part = new File(f.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (!part.renameTo(f)) {
			throw new IOException("could not write " + f);
		}
	}
}
