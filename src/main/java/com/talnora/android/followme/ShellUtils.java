/*
 * Static helpers for a shell app that hosts many shows. They decide where each show's files,
 * SharedPreferences and databases live, based on whether a slug is set and whether an abbreviation
 * matches the msaupgradeabbr string resource. The shell JSON is cached in the static shellData
 * field: getShellData loads it from shell.json, and updateShellData downloads it and writes it
 * back. refreshShell first runs SyncShellStatsTask. When that finishes, RefreshShellData fetches
 * the shell data, icons, alerts and strings, then clears the cache, broadcasts SYNC_COMPLETE,
 * calls the delegate and starts ForcedShowTask. Show lists are built from server and redeemed
 * entries, then filtered and grouped by sortShows for the UI.
 */
package com.talnora.android.followme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellUtils {

	/**
	 * Local broadcast actions. SYNC_STARTED is sent by RefreshShellData.onPreExecute only on a
	 * first sync without a progress dialog; SYNC_COMPLETE is sent at the end of every refresh that
	 * reaches onPostExecute.
	 */
	public static final String SYNC_STARTED = "shell_sync_started";
	public static final String SYNC_COMPLETE = "shell_sync_complete";
	/**
	 * Shell-level prefs file. uninstallShow reads it through getShellSharedPreferences, which may
	 * add the shell_ prefix, while ForcedShowTask opens it directly from the context.
	 */
	private static final String PREFS_NAME = "SlugPrefs";
	/**
	 * Holds the cached localized strings by name, plus the strings_preloaded flag and
	 * string_update_timestamp.
	 */
	private static final String STRING_PREFS = "StringPrefs";
	/**
	 * In-memory shell JSON; null means not loaded yet. getShellData fills it from disk,
	 * updateShellData replaces it, and RefreshShellData.onPostExecute clears it. It is read and
	 * written from both background and main threads without synchronization.
	 */
	private static JSONObject shellData;
	/**
	 * Handles to the last task of each kind. updateShowList and refreshShell reuse a task that is
	 * still pending or running, and syncStats and refreshShell cancel and replace the stats task.
	 */
	static UpdateShowListTask updateShowListTask;
	static SyncShellStatsTask syncShellStatsTask;
	static RefreshShellData refreshShellData;
	/**
	 * Cleared after the first getShellFilesDir call in an upgrade build, so the shell folder's
	 * mkdir is tried once per process, whether or not it succeeded.
	 */
	private static boolean firstMSAUpgrade = true;
	/**
	 * Connect and read timeouts in milliseconds (10 s and 15 s), applied to the HttpURLConnection
	 * requests that set them explicitly.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_READ_TIMEOUT = 15000;
	
	/**
	 * Picks the files folder. Without a slug it is the app files dir. With a slug but no abbr it
	 * is the shell folder. For the upgrade abbreviation in an upgrade build it is the app files
	 * dir. Otherwise it is files/<abbr>; for example, abbr "abc" gives <filesDir>/abc. The folder
	 * is not created here, and slug(ctx) must not return null because .length() is called on it.
	 */
	public static File getFilesDir(Context ctx, String abbr){
		if(SyncEngine.slug(ctx).length() == 0 || abbr == null || abbr.length() == 0){
			if(SyncEngine.slug(ctx).length() == 0)return ctx.getFilesDir(); 
			else return getShellFilesDir(ctx);
		}
		else if(isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbr)){
			return ctx.getFilesDir();
		}
		else return new File(ctx.getFilesDir() + "/" + abbr);
	}
	/**
	 * Same decision as the overload above, but it uses the current abbreviation from SyncEngine
	 * and isCurrentAbbrMSAUpgrade.
	 */
	public static File getFilesDir(Context ctx){
		if(SyncEngine.slug(ctx).length() == 0 || SyncEngine.abbreviation(ctx) == null || SyncEngine.abbreviation(ctx).length() == 0){
			if(SyncEngine.slug(ctx).length() == 0)return ctx.getFilesDir(); 
			else return getShellFilesDir(ctx);
		}
		else if(isMSAUpgrade(ctx) && isCurrentAbbrMSAUpgrade(ctx)){
			return ctx.getFilesDir();
		}
		else return new File(ctx.getFilesDir() + "/" + SyncEngine.abbreviation(ctx));
	}
	/**
	 * Returns the plain name when there is no slug or no abbreviation, or when the abbreviation is
	 * the upgrade one. Otherwise it returns "<abbreviation>_<name>", so abbreviation "abc" with
	 * name "Prefs" opens "abc_Prefs". Unlike getFilesDir, this does not also require isMSAUpgrade
	 * before the upgrade check.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode, String abbreviation){
		Context context = FMApplication.getSafeContext(ctx);

		if(SyncEngine.slug(context) == null || SyncEngine.slug(context).length() == 0 || abbreviation == null || abbreviation.length() == 0){
			return context.getSharedPreferences(name, mode);				
		} else{
			if(isAbbrMSAUpgrade(context, abbreviation)){
				return context.getSharedPreferences(name, mode);
			}else{
				return context.getSharedPreferences(abbreviation + "_" + name, mode);
			}
		}
	}

	/**
	 * Same naming as the overload above, applied to the current abbreviation.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode){
		Context context = FMApplication.getSafeContext(ctx);

		if(SyncEngine.slug(context) == null || SyncEngine.slug(context).length() == 0 || SyncEngine.abbreviation(context) == null || SyncEngine.abbreviation(context).length() == 0){
			return context.getSharedPreferences(name, mode);				
		} else{
			if(isCurrentAbbrMSAUpgrade(context)){
				return context.getSharedPreferences(name, mode);
			} else{
				return context.getSharedPreferences(SyncEngine.abbreviation(context) + "_" + name, mode);
			}
		}
	}
	/**
	 * App-wide prefs, always named "App_prefs_<name>" whatever the slug or show, so they survive
	 * switching shows.
	 */
	public static SharedPreferences getAppPreferences(Context ctx, String name, int mode){
		Context context = FMApplication.getSafeContext(ctx);

		return context.getSharedPreferences("App_prefs_" + name, mode);
	}

	public static File getDefaultFilesDir(Context ctx){
		return ctx.getFilesDir();
	}

	/**
	 * In an upgrade build the shell keeps its own "shell" subfolder apart from the legacy show
	 * files in the root. Otherwise the shell shares the app files dir.
	 */
	public static File getShellFilesDir(Context ctx){
		File f;
		if(isMSAUpgrade(ctx)){
			f = new File(ctx.getFilesDir() + "/shell");
			//Create folder if its first run
			if(firstMSAUpgrade){
				try{
					// The mkdir result is ignored. updateShellData calls mkdir again before
					// writing shell.json, so it does not rely on this attempt.
					f.mkdir();
				}catch(Exception e){
					e.printStackTrace();
				}
				firstMSAUpgrade = false;
			}
		}
		else{
			f = ctx.getFilesDir();
		}

		return f;
	}
	/**
	 * In an upgrade build, shell prefs get a "shell_" prefix so they do not collide with the
	 * legacy show's unprefixed prefs files of the same name.
	 */
	public static SharedPreferences getShellSharedPreferences(Context ctx, String s, int i){
		Context context = FMApplication.getSafeContext(ctx);

		if(isMSAUpgrade(context)){
			return context.getSharedPreferences("shell_" + s, i);
		}
		else{
			return context.getSharedPreferences(s, i);
		}
	}

	/**
	 * Rewrites the default database path by replacing "databases/<s>" in the path text. In an
	 * upgrade build, a non-upgrade abbreviation "abc" with s "abc_db.sqlite3" turns
	 * .../databases/abc_db.sqlite3 into .../files/abc/databases/abc_db.sqlite3, while the upgrade
	 * abbreviation keeps the default path. In other builds with a slug, the path becomes
	 * .../abc/databases/abc_db.sqlite3, without "files/".
	 */
	public static File getDatabasePath(Context ctx, String s, String abbreviation) {

		File f;
		Context context = FMApplication.getSafeContext(ctx);

		if(isMSAUpgrade(context) && abbreviation != null && abbreviation.length() > 0){
			if (isAbbrMSAUpgrade(context, abbreviation)) {
				f = context.getDatabasePath(s);
			}else{
				f = new File(context.getDatabasePath(s).toString().replace("databases/" + s, "files/" + abbreviation + "/databases/" + s));
			}
		}else{
			if(SyncEngine.slug(context) != null && SyncEngine.slug(context).length() != 0){
				String abbr = abbreviation;
				if(abbreviation == null || abbreviation.length() < 1){
					// When no abbreviation is given, it falls back to the previously active one
					// stored in the plain "Prefs" file. If that is also missing, the default path
					// is kept.
					abbr = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("prev_fm_abbreviation", null);
				}
				String path = context.getDatabasePath(s).toString();
				if(abbr != null){
					path = path.replace("databases/" + s, abbr + "/databases/" + s);
				}
				f = new File(path);
			}
			else{
				f = context.getDatabasePath(s);
			}
		}
		return f;
	}
	/**
	 * Resolves against the current abbreviation, which may be null or empty and then takes the
	 * fallback branch.
	 */
	public static File getDatabasePath(Context ctx, String s) {
		return getDatabasePath(ctx, s, SyncEngine.abbreviation(ctx));
	}	

	/**
	 * Returns the cached object when present; otherwise it reads shell.json into the cache. An
	 * empty or freshly created file leaves the cache null and returns null, and a parse error also
	 * yields null. getAllShows and getUpcommingShows call into the result without a null check, so
	 * they need valid shell data already on disk or in memory.
	 */
	public static JSONObject getShellData(Context ctx){
		if(shellData != null) return shellData;
		File f = new File(getShellFilesDir(ctx), "shell.json");
		try{
			if(!f.exists()){
				// Creating the file when it is missing lets the read below succeed on an empty
				// file instead of failing with FileNotFoundException.
				f.createNewFile();
			}
			BufferedReader r = null;
			try{
				r = new BufferedReader(
						new InputStreamReader(new FileInputStream(f), "UTF-8"));
				StringBuilder b = new StringBuilder();
				String oneLine;
				while ((oneLine = r.readLine()) != null) {
					// The newline re-added per line keeps line breaks; the JSON parser ignores
					// them anyway.
					b.append(oneLine).append('\n');
				}
				if(b.length() > 0){
					shellData = new JSONObject(b.toString());
				}
			} catch(Exception err){
				err.printStackTrace();
				// A partial or broken file must not leave a half-built cache, so the cache is
				// reset and null is returned.
				shellData = null;
			} finally{
				IoUtils.closeSilently(r);
			}
			return shellData;
		} catch(Exception err){
			err.printStackTrace();
			return null; 
		}
	}


	public static void updateShowList(Context ctx, boolean showProgressDialog, UpdateShowListDelegate delegate){
		// Passing an empty filter keeps every show, because any string contains "".
		updateShowList(ctx, showProgressDialog, "", delegate);
	}

	/**
	 * A new task with these arguments is created only when there is no task yet or the last one
	 * has FINISHED. If a task is pending or running, this call's filter and delegate are dropped
	 * and no second task starts.
	 */
	public static void updateShowList(Context ctx, boolean showProgressDialog, String filterText, UpdateShowListDelegate delegate){
		if (updateShowListTask == null || updateShowListTask.getStatus() == AsyncTask.Status.FINISHED) { 
			updateShowListTask = new UpdateShowListTask(ctx, showProgressDialog, filterText, delegate);
		}

		if (updateShowListTask.getStatus() != AsyncTask.Status.RUNNING) {
			// AsyncTask.execute may run only once per instance and throws on a second call, so
			// only a PENDING task is started.
			if (updateShowListTask.getStatus() == AsyncTask.Status.PENDING) {
				updateShowListTask.execute();
			}		
		}
	} 
	/**
	 * Builds the full show list: server "shows" entries first, then redeemed shows stored in
	 * prefs. Abbreviations are de-duplicated with the first one kept, so a redeemed show also
	 * listed by the server uses the server data. Each server entry is looked up again by
	 * abbreviation through getShow.
	 */
	public static ArrayList<FMShow> getAllShows(Context ctx){
		ArrayList<FMShow> showsList = new ArrayList<FMShow>();
		JSONArray shows = getShellData(ctx).optJSONArray("shows");
		ArrayList<String> abbreviations = new ArrayList<String>();
		for(int i = 0; i < shows.length(); i++){
			JSONObject showJson = shows.optJSONObject(i);
			FMShow show = getShow(ctx, showJson.optString("abbreviation"));
			if(abbreviations.contains(show.abbreviation)) continue;
			showsList.add(show);
			abbreviations.add(show.abbreviation);
		}
		SharedPreferences prefs = getShellSharedPreferences(ctx, "redeemed_shows", 0);
		Set<String> redeemedShows = prefs.getStringSet("all_redeemed", null);
		if(redeemedShows != null && redeemedShows.size() > 0){
			for(String abbr : redeemedShows){
				try{
					// Each redeemed abbreviation maps to the JSON written by saveHiddenShow. A bad
					// entry is reported and skipped, and the rest of the list is still built.
					JSONObject config = new JSONObject(prefs.getString(abbr, null));
					FMShow show = getShow(ctx, config.optString("abbreviation"), config);
					if(abbreviations.contains(show.abbreviation)) continue;
					showsList.add(show);
					abbreviations.add(show.abbreviation);
				}catch(Exception ex){
					ex.printStackTrace();
					FMApplication.handleSilentException(ex);
				}
			}
		}
		return showsList;	
	}
	/**
	 * Stores a show that is not in the server list so getAllShows can include it. The abbreviation
	 * is normalized to hyphens, the show record is fetched from SyncEngine, its icon is saved as
	 * <abbreviation>.png in the shell folder, and a subset of fields is written as JSON under the
	 * abbreviation. The abbreviation is also added to the all_redeemed set.
	 */
	public static void saveHiddenShow(Context ctx, String abbreviation){
		try{
			abbreviation = abbreviation.replace("_", "-");
			JSONObject showConfig = SyncEngine.getShowRecord(ctx, false, true, abbreviation);
			JSONObject hiddenData = new JSONObject();
			// Android's org.json returns a JSON null as the text "null" from optString, which is
			// why description and required_android_version are also compared with "null" below.
			if(showConfig.optString("icon", null) != null){
				hiddenData.put("icon", showConfig.optString("icon"));
				try{
					File localFile = shellFile(ctx, abbreviation + ".png");
					if(!localFile.exists()){
						byte[] contents = downloadURL(showConfig.optString("icon"));
						// If the icon download fails, the method returns before anything is
						// written to prefs, so the show is not saved as redeemed.
						if(contents == null) return;
						localFile.createNewFile();
						OutputStream os = null;
						try{
							os = new FileOutputStream(localFile);
							os.write(contents);
						}finally{
							os.close();
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
					FMApplication.handleSilentException(ex);
				}
			}
			hiddenData.put("name", showConfig.optString("name"));
			hiddenData.put("abbreviation", showConfig.optString("abbreviation"));
			if(showConfig.optString("location", null) != null){
				hiddenData.put("location", showConfig.optString("location"));
			}
			if(showConfig.optString("description", null) != null && !"null".equals(showConfig.optString("description"))){
				hiddenData.put("description", showConfig.optString("description"));
			}
			if(showConfig.optString("start_date", null) != null){
				hiddenData.put("start_date", showConfig.optString("start_date"));
			}
			if(showConfig.optString("end_date", null) != null){
				hiddenData.put("end_date", showConfig.optString("end_date"));
			}
			if(showConfig.optString("size", null) != null){
				// optLong also parses numeric strings and yields 0 for values it cannot parse.
				hiddenData.put("size", showConfig.optLong("size"));
			}
			if(showConfig.optString("in_preview", null) != null 
					&& showConfig.optString("in_preview", "").length() > 0){
				hiddenData.put("in_preview", showConfig.optString("in_preview"));
			}
			if(showConfig.optString("required_android_version", null) != null 
					&& showConfig.optString("required_android_version", "").length() > 0 
					&& !"null".equals(showConfig.optString("required_android_version", ""))){
				hiddenData.put("required_android_version", showConfig.optString("required_android_version"));

			}
			// Redeemed shows are stored as not featured, so sortShows never puts them in the
			// Featured group.
			hiddenData.put("featured", false);

			SharedPreferences prefs = getShellSharedPreferences(ctx, "redeemed_shows", 0);
			Set<String> redeemedShows = prefs.getStringSet("all_redeemed", null);
			if(redeemedShows == null) redeemedShows = new HashSet<String>();
			redeemedShows.add(abbreviation);
			// The updated set and the show's JSON go into one edit, and commit writes them
			// synchronously before returning.
			prefs.edit().putStringSet("all_redeemed", redeemedShows).putString(abbreviation, hiddenData.toString()).commit();

		}catch(Exception ex){
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
	}
	/**
	 * Removes the abbreviation from all_redeemed and deletes its JSON entry. An unknown
	 * abbreviation leaves the set unchanged, and removing a missing key does nothing.
	 */
	public static void removeHiddenShow(Context ctx, String abbreviation){
		SharedPreferences prefs = getShellSharedPreferences(ctx, "redeemed_shows", 0);
		abbreviation = abbreviation.replace("_", "-");
		SharedPreferences.Editor edit = prefs.edit();
		Set<String> redeemedShows = prefs.getStringSet("all_redeemed", null);
		if(redeemedShows != null){
			redeemedShows.remove(abbreviation);
			edit.putStringSet("all_redeemed", redeemedShows);
		}
		edit.remove(abbreviation).commit();
	}
	/**
	 * Returns null when no entry is stored or its JSON fails to parse. Because underscores are
	 * normalized, "a_b" and "a-b" find the same entry.
	 */
	public static FMShow getHiddenShow(Context ctx, String abbreviation){
		SharedPreferences prefs = getShellSharedPreferences(ctx, "redeemed_shows", 0);
		abbreviation = abbreviation.replace("_", "-");
		if(prefs.contains(abbreviation)){
			try{
				JSONObject config = new JSONObject(prefs.getString(abbreviation, null));
				return getShow(ctx, abbreviation, config);
			}catch(Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
		}
		return null;
	}
	public static FMShow getShow(Context ctx, String abbreviation){
		// Looks in both the server list and the redeemed prefs through getShowData before building
		// the FMShow.
		JSONObject showData = getShowData(ctx, abbreviation);
		FMShow show = getShow(ctx, abbreviation, showData);		
		return show;
	}
	/**
	 * Builds an FMShow from show JSON. The name prefers app_store_short_name unless it is empty or
	 * "null". Dates are parsed as yyyy-MM-dd into local midnight Calendars, and an unparseable
	 * date makes the method return null.
	 */
	public static FMShow getShow(Context ctx, String abbreviation, JSONObject showData){
		try{
			String name = showData.optString("app_store_short_name", null);
			if(name == null || name.length() < 1 || "null".equals(name)) name = showData.optString("name");
			FMShow show = new FMShow(abbreviation, name);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

			if(showData.optString("location", null) != null){
				show.location = showData.optString("location");
			}
			if(showData.optString("description", null) != null && !"null".equals(showData.optString("description"))){
				show.description = showData.optString("description");
			}
			if(showData.optString("icon", null) != null){
				// The icon path always points at the local PNG, whether or not it has been
				// downloaded yet. The hyphenated abbreviation matches the file names written by
				// saveHiddenShow and the refresh threads.
				show.icon = getShellFilesDir(ctx) + "/" + abbreviation.replace("_", "-") + ".png";
			}
			if(showData.optString("start_date", null) != null){
				show.startDate = Calendar.getInstance();
				show.startDate.setTime(formatter.parse(showData.optString("start_date")));
			}
			if(showData.optString("end_date", null) != null){
				show.endDate = Calendar.getInstance();
				show.endDate.setTime(formatter.parse(showData.optString("end_date")));
			}
			if(showData.optString("size", null) != null){
				show.size = showData.optLong("size");
			}
			if(showData.optString("in_preview", null) != null 
					&& showData.optString("in_preview", "").length() > 0){
				show.previewCode = showData.optString("in_preview");
			}
			if(showData.optString("required_android_version", null) != null 
					&& showData.optString("required_android_version", "").length() > 0
					&& !"null".equals(showData.optString("required_android_version", ""))){
				show.requiredVersion = showData.optString("required_android_version");
			}
			// Entries without these flags count as not featured and not locked.
			show.featured = showData.optBoolean("featured", false);
			show.locked = showData.optBoolean("locked", false);

			return show;
		}catch(ParseException e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Matches server entries by abbreviation with underscores treated as hyphens, then falls back
	 * to redeemed prefs. Any failure, including missing shell data or an entry without an
	 * abbreviation, is caught and yields null.
	 */
	public static JSONObject getShowData(Context ctx, String abbreviation){
		try {
			JSONArray shows = getShellData(ctx).getJSONArray("shows");
			for(int i = 0; i < shows.length(); i++){
				JSONObject jsonObject = shows.getJSONObject(i);

				if(jsonObject.getString("abbreviation").replace("_", "-").equals(abbreviation.replace("_", "-"))){
					return jsonObject;
				}
			}
			SharedPreferences prefs = getShellSharedPreferences(ctx, "redeemed_shows", 0);
			abbreviation = abbreviation.replace("_", "-");
			if(prefs.contains(abbreviation)){
				return new JSONObject(prefs.getString(abbreviation, null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Checks only the server "shows" list, not redeemed shows. Missing shell data or bad entries
	 * give false.
	 */
	public static boolean hasShow(Context ctx, String abbreviation){
		try {
			JSONArray shows = getShellData(ctx).getJSONArray("shows");
			for(int i = 0; i < shows.length(); i++){
				JSONObject jsonObject = shows.getJSONObject(i);
				if(jsonObject.getString("abbreviation").replace("_", "-").equals(abbreviation.replace("_", "-"))){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isShowInstalled(Context context, FMShow show){
		return isShowInstalled(context, show.abbreviation);
	}
	/**
	 * A show counts as installed only when its <abbreviation>_db.sqlite3 file exists; for example,
	 * "my_show" checks "my-show_db.sqlite3". The upgrade show uses the default databases folder,
	 * and every other show uses the path from getDatabasePath.
	 */
	public static boolean isShowInstalled(Context context, String abbreviation) {
		File fmDatabase;
		boolean installed = true;

		if(isMSAUpgrade(context) && isAbbrMSAUpgrade(context, abbreviation)){
			fmDatabase = context.getDatabasePath(abbreviation.replace("_", "-") + "_db.sqlite3");
			if (fmDatabase == null || !fmDatabase.exists()){
				installed = false;
			}
		}else{
			fmDatabase = ShellUtils.getDatabasePath(context, abbreviation.replace("_", "-") + "_db.sqlite3",
					abbreviation.replace("_", "-"));
			if (fmDatabase == null || !fmDatabase.exists()){
				installed = false;
			}
		}
		return installed;
	}

	/**
	 * Starts a new UninstallShowTask on every call, so repeated calls for the same show are not
	 * merged. Like any AsyncTask.execute, it has to be called on the main thread.
	 */
	public static void uninstallShowSync(Context ctx, String abbreviation, UninstallShowCompleteListener listener){
		UninstallShowTask uninstallTask = new UninstallShowTask(ctx, abbreviation, listener);
		uninstallTask.execute();
	}

	//Performed Asynchronously only 
	static boolean uninstallShow(Context ctx, String abbreviation) {

		// uninstallShow deletes a show's database, files and prefs, marks it not installed, drops
		// its redeemed entry and logs the action. It returns true only when every step completes
		// without an exception.
		File f;
		boolean success = false;

		try{
			abbreviation = abbreviation.replace("_", "-");

			// These are the shell-scoped per-show prefs; they are cleared below, after the files
			// are deleted.
			SharedPreferences showPrefs = ShellUtils.getShellSharedPreferences(ctx, abbreviation + "_Prefs", 0);
			SharedPreferences helpPrefs = ShellUtils.getShellSharedPreferences(ctx, abbreviation + "_HelpPrefs", 0);

			//Clean up normal databases/files
			if(isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbreviation)){

				// The upgrade show uses the legacy layout, with its database in the default folder
				// and its settings in the plain "Prefs" file, so that whole file is cleared.
				f = ctx.getDatabasePath(abbreviation + "_db.sqlite3");
				if(f != null && f.exists()){
					f.delete();
				}
				ctx.getSharedPreferences("Prefs", ctx.MODE_PRIVATE).edit().clear().commit();
			}
			else{
				// Other shows keep everything under files/<abbreviation>. The database path is
				// rewritten from .../databases/<abbr> to .../<abbr>/databases/<abbr>_db.sqlite3,
				// and deleteDirectory also handles a plain file.
				deleteDirectory(new File(getDefaultFilesDir(ctx) + "/" + abbreviation));
				deleteDirectory(new File(ctx.getDatabasePath(abbreviation).toString()
						.replace("databases/" + abbreviation, abbreviation + "/databases/" + abbreviation+ "_db.sqlite3")));
				ctx.getSharedPreferences(abbreviation + "_Prefs", ctx.MODE_PRIVATE).edit().clear().commit();

			}

			//Clean up user databases and files
			f = getDatabasePath(ctx, "user.sqlite3", abbreviation);

			if(f != null && f.exists()){
				deleteDirectory(f);
			}

			SharedPreferences.Editor showEditor = showPrefs.edit();

			showEditor.clear().commit();
			helpPrefs.edit().clear().commit();

			SharedPreferences slugPrefs = getShellSharedPreferences(ctx, PREFS_NAME, 0);
			SharedPreferences.Editor slugEditor = slugPrefs.edit();
			// The show's flag in the shell prefs file is set to false rather than removed.
			slugEditor.putBoolean(abbreviation, false);
			slugEditor.commit();

			// Also removes the show from the redeemed list, so getAllShows no longer returns it
			// unless the server lists it.
			removeHiddenShow(ctx, abbreviation);
			ShellStats.logAction(ctx, "Show Uninstalled", abbreviation);
			
			success = true;

		} catch(Exception err){
			// Steps that already ran before an exception stay done, and the method reports false.
			err.printStackTrace();
		}
		return success;
	}

	/**
	 * Resolves a name inside the shell folder and throws IOException when the canonical path falls
	 * outside it; for example, "../x.png" resolves to the parent folder and is rejected. The icon,
	 * lock-logo and alerts files all go through this check.
	 */
	private static File shellFile(Context ctx, String name) throws IOException {
		File dir = getShellFilesDir(ctx);
		File f = new File(dir, name);
		if(!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)){
			throw new IOException("Invalid file name: " + name);
		}
		return f;
	}

	/**
	 * Deletes depth first, so each directory is empty by the time its own delete runs. The delete
	 * results are not checked.
	 */
	private static void deleteDirectory(File f){
		if(f.isDirectory()){
			for(File c : f.listFiles()){
				deleteDirectory(c);
			}
		}
		f.delete();
	}
	public interface UninstallShowCompleteListener {
		public abstract void onShowUninstalled(String abbreviation, boolean success);
	}

	//Checks to see if the shell can handle that uri
	public static boolean canShellHandleUri(Context ctx,Uri uri){
		// Returns true when the URI host exactly equals a show abbreviation, without treating
		// underscores as hyphens. Any error while building the list gives false.
		try{
			String host = uri.getHost();
			ArrayList<FMShow> shows = getAllShows(ctx);
			for(int i = 0; i < shows.size(); i++){
				FMShow show = shows.get(i);
				if(show.abbreviation.equals(host)) return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * An installed show's services and databases are stopped and reset, it is made the current
	 * show, and LaunchScreen is restarted in a cleared task. Otherwise the current show is cleared
	 * and the host is passed to LaunchScreen as the "abbreviation" extra.
	 */
	public static void launchUri(Context ctx, Uri uri){
		String host = uri.getHost();
		SharedPreferences shellPrefs = ShellUtils.getShellSharedPreferences(ctx, "Prefs", 0);
		SharedPreferences.Editor editor = shellPrefs.edit();
		if(isShowInstalled(ctx, host)){
			DownloadsManager.stopService(ctx);
			FMApplication.stopMonitoringBeacons(ctx);
			AdEngine.resetActiveAds();
			// The reset runs before fm_abbreviation is changed, so the cached database handles are
			// dropped while the old show is still current.
			resetDatabases(ctx);

			editor.putString("fm_abbreviation", host.replace("_", "-"));
			editor.commit();
			FMApplication.updateRollbarCustomData(ctx);

			Intent restartContext = new Intent(ctx, LaunchScreen.class);
			restartContext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(restartContext);
		}
		else{
			editor.remove("fm_abbreviation");
			editor.commit();

			Intent restartContext = new Intent(ctx, LaunchScreen.class);
			restartContext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			restartContext.putExtra("abbreviation", host);
			ctx.startActivity(restartContext);
		}
	}
	//Gets the number of unread alerts for the specific show
	public static int getUnreadAlertCount(Context ctx, String abbreviation){

		// The count is the number of visible, already-dated, not-deleted alerts in
		// <abbreviation>_alerts.json minus the distinct read ids in userReadAlerts. For example, 5
		// visible alerts with 2 read gives 3. The result is not clamped at zero, and any read or
		// parse failure returns 0.
		abbreviation = abbreviation.replace("_", "-");

		File dbFile;

		// The upgrade show keeps its user database in the default databases folder; other shows
		// use the per-abbreviation path.
		if(isMSAUpgrade(ctx) && isAbbrMSAUpgrade(ctx, abbreviation)){
			dbFile = ctx.getDatabasePath("user.sqlite3");
		}else{
			dbFile = getDatabasePath(ctx, "user.sqlite3", abbreviation);
		}

		SQLiteDatabase userDb;
		Cursor alerts;
		JSONArray serverAlerts;
		int readAlerts;

		try{
			userDb = UserDatabase.getDatabase(ctx, dbFile);
			alerts = userDb.rawQuery("SELECT DISTINCT alertServerId FROM userReadAlerts "
					+ "WHERE read = 1", null);

			readAlerts = alerts.getCount();
			alerts.close();
			userDb.close();

			//Read the Json from the file system
			File dataFile = shellFile(ctx, (abbreviation + "_alerts.json"));
			if(!dataFile.exists()){
				if(!dataFile.getParentFile().exists()){
					dataFile.getParentFile().mkdirs();
				}
				// A missing alerts file is created empty. Parsing "" as a JSONArray then throws,
				// so the method returns 0 until a refresh downloads the file.
				dataFile.createNewFile();
			}

			BufferedReader r = new BufferedReader(
					new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));

			StringBuilder b = new StringBuilder();
			String oneLine;
			while ((oneLine = r.readLine()) != null) {
				b.append(oneLine).append('\n');
			}
			r.close();
			serverAlerts = new JSONArray(b.toString());
		}catch(Exception e){
			e.printStackTrace();
			return 0;
		}

		try {
			int totalAlertCount = 0;
			long nowTime = new Date().getTime();
			for (int x = 0;x<serverAlerts.length();x++) {
				JSONObject obj = serverAlerts.getJSONObject(x);

				// getString turns a boolean deleted value into the text "true", so both boolean
				// and string forms are excluded. Alerts dated in the future are not counted yet.
				boolean showOnAndroid = obj.getBoolean("show_on_android");
				String deleted = obj.getString("deleted");
				Date alertDate = new Date(obj.getString("date"));

				if (showOnAndroid && !deleted.equals("true") && alertDate.getTime() < nowTime) {
					totalAlertCount++;
				}   
			}
			return (totalAlertCount - readAlerts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The key doubles as the default text, so an untranslated key is shown as is.
	 */
	public static String localizeString(Context ctx, String key) {
		if(ShellUtils.getShellData(ctx) != null){
			return ShellUtils.localizeString(ctx, key, key); 
		} else{
			return key;
		}
	}

	/**
	 * Strings are looked up in SyncEngine only when shell data can be loaded; otherwise the
	 * default is returned.
	 */
	public static String localizeString(Context ctx, String key, String def) {

		if(ShellUtils.getShellData(ctx) != null){
			return SyncEngine.localizeString(ctx, key, def);
		}
		else{
			return def;
		}
	}

	/**
	 * Reads the installed versionCode and returns 0 when the package cannot be found.
	 */
	private static int packageVersion(Context ctx){
		int version = 0;
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * True when the server's current_android_version is above the installed versionCode; for
	 * example, server 42 against app 40 gives true. A missing key reads as 0, and missing shell
	 * data gives false.
	 */
	public static boolean isUpdateAvailable(Context ctx){
		boolean serverIs = false;
		JSONObject shellData = ShellUtils.getShellData(ctx);
		if(shellData == null){
			return false;
		}
		int serverVersion = shellData.optInt("current_android_version", 0);
		if(serverVersion > packageVersion(ctx)){
			serverIs = true;
		}
		return serverIs;
	}

	/**
	 * Same comparison as isUpdateAvailable, but against required_android_version.
	 */
	public static boolean isUpdateRequired(Context ctx){
		boolean serverIs = false;
		JSONObject shellData = ShellUtils.getShellData(ctx);
		if(shellData == null){
			return false;
		}
		int serverVersion = shellData.optInt("required_android_version", 0);
		if(serverVersion > packageVersion(ctx)){
			serverIs = true;
		}
		return serverIs;
	}

	/**
	 * Decided by build resources, not runtime state: true only when both fm_slug and
	 * msaupgradeabbr are non-empty strings. A null context gives false.
	 */
	public static boolean isMSAUpgrade(Context ctx){
		boolean isMSAUpgrade = false;
		if(ctx == null) return isMSAUpgrade;
		if(ctx.getString(R.string.fm_slug) != null &&
				ctx.getString(R.string.fm_slug).length() > 0 &&
				ctx.getString(R.string.msaupgradeabbr) != null &&
				ctx.getString(R.string.msaupgradeabbr).length() > 0){
			isMSAUpgrade = true;
		}
		return isMSAUpgrade;
	}
	public static String getMSAUpgradeAbbr(Context ctx){
		return ctx.getString(R.string.msaupgradeabbr);
	}
	/**
	 * Compares with underscores treated as hyphens, so "my_show" matches "my-show". abbr must not
	 * be null.
	 */
	public static boolean isAbbrMSAUpgrade(Context ctx, String abbr){
		return abbr.replace("_", "-").equals(getMSAUpgradeAbbr(ctx).replace("_", "-"));
	}
	public static boolean isCurrentAbbrMSAUpgrade(Context ctx){
		// No current abbreviation means the current show is not the upgrade show.
		if(SyncEngine.abbreviation(ctx) != null)
			return (SyncEngine.abbreviation(ctx).replace("_", "-").equals(getMSAUpgradeAbbr(ctx).replace("_", "-")));
		else return false;
	}

	public static void resetDatabases(Context ctx){
		// Drops the database handles and cached show records of the current show and stops
		// downloads, so the next access resolves paths for whichever show is then current.
		FMDatabase.resetDatabase();
		AdEngine.resetDatabase();
		UserDatabase.resetDatabase();
		SyncEngine.clearShowRecordCache();
		DownloadsManager.stopService(ctx);

	}


	/**
	 * Builds the filtered and grouped show list on a background thread and hands it to the
	 * delegate on the main thread, with an optional progress dialog around it.
	 */
	private static class UpdateShowListTask extends AsyncTask<Void, Boolean, List<FMShow>> {
		ProgressDialog pd;
		Context ctx;
		String filterText;
		boolean showProgressDialog;
		UpdateShowListDelegate delegate;
		List<FMShow> list;

		public UpdateShowListTask(Context ctx, boolean showProgressDialog, String filterText, UpdateShowListDelegate delegate) {
			this.ctx = ctx;
			this.filterText = filterText;
			this.showProgressDialog = showProgressDialog;
			this.delegate = delegate;
		}

		@Override
		public void onPreExecute() {
			if(showProgressDialog){
				pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"),
						ShellUtils.localizeString(ctx, "Please Wait"));
			}
		}

		@Override
		protected List<FMShow> doInBackground(Void... params) {
			ArrayList<FMShow> allShows = getAllShows(ctx);
			List<FMShow> filteredShows = sortShows(ctx, allShows, filterText);
			return filteredShows;
		}

		@Override
		public void onPostExecute(List<FMShow> list) {
			// The delegate gets the list before the dialog is dismissed; pd stays null when no
			// dialog was asked for.
			delegate.showListUpdateComplete(list);
			if(pd != null && pd.isShowing()){ 
				pd.dismiss();
			}}
	}

	/**
	 * Groups shows in this order: featured, current, installed, upcoming, past. Featured, current
	 * and upcoming are sorted by ascending start date; installed and past are sorted newest first.
	 * Each show is tested for installed, then current, then upcoming, then past. A featured
	 * current or upcoming show appears only as its featured copy, and a show that matches none of
	 * the date tests is left out.
	 */
	private static ArrayList<FMShow> sortShows(Context ctx, ArrayList<FMShow> allShows, String filterText){
		String filter = filterText.toLowerCase();

		ArrayList<FMShow> sortedShows = new ArrayList<FMShow>();
		ArrayList<FMShow> installedShows = new ArrayList<FMShow>();
		ArrayList<FMShow> featuredShows = new ArrayList<FMShow>();
		ArrayList<FMShow> currentShows = new ArrayList<FMShow>();
		ArrayList<FMShow> upcomingShows = new ArrayList<FMShow>();
		ArrayList<FMShow> pastShows = new ArrayList<FMShow>();
		String installedText = localizeString(ctx, "Installed Shows");
		for(FMShow show : allShows){
			if(!filterShow(show, filter)) continue;

			if(show.featured){
				// Featured entries are copies, so giving them the Featured group label does not
				// change the label of the original show placed in another group.
				FMShow copy = new FMShow(show);
				copy.group = localizeString(ctx, "Featured Shows");
				featuredShows.add(copy);
			}

			if(isShowInstalled(ctx, show)){
				show.group = installedText; 
				installedShows.add(show);
			}else if(isShowCurrent(show)) {
				if(!show.featured){
					show.group = localizeString(ctx, "Current Shows");
					currentShows.add(show);
				}
			}else if(isShowUpcoming(show)){
				if(!show.featured){
					show.group = localizeString(ctx, "Upcoming Shows");
					upcomingShows.add(show);
				}
			}else if(isShowPast(show)){
				show.group = localizeString(ctx, "Past Shows");
				pastShows.add(show);
				if(featuredShows.contains(show)) featuredShows.remove(show);
			}
		}

		if(featuredShows.size() > 0){
			Collections.sort(featuredShows, new FMShowComparator());
			for(int i = 0; i < featuredShows.size(); i++){
				FMShow show = featuredShows.get(i);
				if(!show.group.equals(installedText)){
					sortedShows.add(show);
				}
			}
		}

		if(currentShows.size() > 0){
			Collections.sort(currentShows, new FMShowComparator());
			for(int i = 0; i < currentShows.size(); i++){
				FMShow show = currentShows.get(i);
				sortedShows.add(show);
			}
		}

		if(installedShows.size() > 0){
			Collections.sort(installedShows, new FMShowComparatorInverseDate());
			for(int i = 0; i < installedShows.size(); i++){
				FMShow show = installedShows.get(i);
				// Skips a show that FMShow's equality already finds in the list.
				if(!sortedShows.contains(show))sortedShows.add(show);
			}
		}

		if(upcomingShows.size() > 0){
			Collections.sort(upcomingShows, new FMShowComparator());
			for(int i = 0; i < upcomingShows.size(); i++){
				FMShow show = upcomingShows.get(i);
				sortedShows.add(show);
			}
		}

		if(pastShows.size() > 0){
			Collections.sort(pastShows, new FMShowComparatorInverseDate());
			for(int i = 0; i < pastShows.size(); i++){
				FMShow show = pastShows.get(i);
				sortedShows.add(show);
			}
		}

		return sortedShows;
	}
	/**
	 * Case-insensitive substring match on name, description or location. The caller lowercases the
	 * filter once, and an empty filter matches every show.
	 */
	private static boolean filterShow(FMShow show, String filterText){
		if(show.name.toLowerCase().contains(filterText)
				|| show.description.toLowerCase().contains(filterText)
				|| show.location.toLowerCase().contains(filterText)){
			return true;
		}
		return false;
	}
	/**
	 * Ascending start date, with ties broken by name in descending order. For two shows starting
	 * the same day, "Beta" comes before "Alpha".
	 */
	private static class FMShowComparator implements Comparator<FMShow>{
		@Override
		public int compare(FMShow lhs, FMShow rhs) {
			int result = lhs.startDate.compareTo(rhs.startDate);
			if(result == 0){
				result = rhs.name.compareTo(lhs.name);
			}
			return result;
		}        
	}
	/**
	 * Descending start date, so the newest show is first; ties are also broken by descending name.
	 */
	private static class FMShowComparatorInverseDate implements Comparator<FMShow>{
		@Override
		public int compare(FMShow lhs, FMShow rhs) {
			int result = rhs.startDate.compareTo(lhs.startDate);
			if(result == 0){
				result = rhs.name.compareTo(lhs.name);
			}
			return result;
		}
	}
	/**
	 * The id lives in the plain "Prefs" file, outside shell and show scoping. It is appended to
	 * stats uploads and refreshed from their responses.
	 */
	public static String getMSAId(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String msaId = prefs.getString("MSAID", null);
		return msaId;
	}
	public static void updateMSAId(Context ctx, String id){
		SharedPreferences.Editor e = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		e.putString("MSAID", id);
		e.commit();
	}
	public static void refreshShell(final Context ctx, final ShellRefreshDelegate delegate, final boolean firstSync, 
			boolean showProgressDialog, TimedFragment currentFragment, boolean updateJson){
		// An empty filter keeps every show in the refreshed list.
		refreshShell(ctx, delegate, firstSync, "", showProgressDialog, currentFragment, updateJson);
	}

	public static void refreshShell(final Context ctx, final ShellRefreshDelegate delegate, final boolean firstSync, 
			final String filterText, final boolean showProgressDialog, final TimedFragment currentFragment, final boolean updateJson){
		// A pending or running stats sync is cancelled. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so only the newest stats sync goes on to start a refresh.
		if(syncShellStatsTask != null && (syncShellStatsTask.getStatus() == AsyncTask.Status.RUNNING
				|| syncShellStatsTask.getStatus() == AsyncTask.Status.PENDING)){
			syncShellStatsTask.cancel(true);
		}
		syncShellStatsTask = new SyncShellStatsTask(ctx, new SyncShellStatsListener() {

			@Override
			public void shellStatsSyncComplete() {
				// Same reuse rule as updateShowList: if a refresh is still pending or running,
				// this call's delegate, filter and flags are dropped.
				if (refreshShellData == null || refreshShellData.getStatus() == AsyncTask.Status.FINISHED) { 
					refreshShellData = new RefreshShellData(ctx, delegate, firstSync, filterText, showProgressDialog, currentFragment, updateJson);
				}

				if (refreshShellData.getStatus() != AsyncTask.Status.RUNNING) {
					if (refreshShellData.getStatus() == AsyncTask.Status.PENDING) {
						refreshShellData.execute();
					}		
				}			
			}
		}, currentFragment);
		syncShellStatsTask.execute();
	}
	/**
	 * Same cancel-and-replace rule as refreshShell, but the listener decides what follows instead
	 * of a shell refresh.
	 */
	public static void syncStats(Context ctx, TimedFragment currentFragment, SyncShellStatsListener listener){
		if(syncShellStatsTask != null && (syncShellStatsTask.getStatus() == AsyncTask.Status.RUNNING
				|| syncShellStatsTask.getStatus() == AsyncTask.Status.PENDING)){
			syncShellStatsTask.cancel(true);
		}
		syncShellStatsTask = new SyncShellStatsTask(ctx, listener, currentFragment);
		syncShellStatsTask.execute();
	}
	/**
	 * cancel(true) interrupts the worker, and a cancelled task skips onPostExecute, so no
	 * SYNC_COMPLETE broadcast, delegate callback or forced-show check follows.
	 */
	public static void cancelRefresh(){
		if(refreshShellData != null &&
				refreshShellData.getStatus() != AsyncTask.Status.FINISHED &&
				(refreshShellData.getStatus() == AsyncTask.Status.RUNNING || refreshShellData.getStatus() == AsyncTask.Status.PENDING)){
			refreshShellData.cancel(true);
		}
	}
	/**
	 * Performs one shell refresh. onPreExecute shows the splash on a first sync, doInBackground
	 * downloads data, images and strings, and onPostExecute tears the UI down and reports the
	 * result. Fields set in the background, such as list and scaledImage, are read later on the
	 * main thread.
	 */
	private static class RefreshShellData extends AsyncTask <Void, Boolean, Boolean> {

		ProgressDialog pd;
		Context ctx;
		int dimensions[];
		ShellRefreshDelegate delegate;
		boolean firstSync;
		boolean showProgressDialog;
		private String filterText;
		List<FMShow> list;
		private TimedFragment currentFragment;
		protected Dialog splashDialog;
		private Bitmap scaledImage;
		private ImageView image;
		boolean updateJson;

		public RefreshShellData(Context ctx, ShellRefreshDelegate delegate, boolean firstSync, 
				String filterText, boolean showProgressDialog, TimedFragment currentFragment, boolean updateJson){
			this.ctx = ctx;
			this.delegate = delegate;
			this.firstSync = firstSync;
			this.filterText = filterText;
			this.showProgressDialog = showProgressDialog;
			this.currentFragment = currentFragment;
			this.updateJson = updateJson;
		}

		public void onPreExecute() {
			// A first sync covers the screen with a non-cancelable launch-screen dialog. It adds
			// either a progress dialog or a SYNC_STARTED broadcast for listeners that draw their
			// own indicator.
			if(firstSync){
				splashDialog = new Dialog(ctx ,
						android.R.style.Theme);
				splashDialog.setContentView(R.layout.launch_screen);
				splashDialog.setCancelable(false);

				image = (ImageView) splashDialog.findViewById(R.id.image);

				splashDialog.show();
				if (showProgressDialog) {
					pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Syncing"),
							ShellUtils.localizeString(ctx, "Please Wait"));
				}
				else{
					Intent startIntent = new Intent(ShellUtils.SYNC_STARTED);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(startIntent);
				}
			}
			// Always called, with a null splash when this is not a first sync, so the delegate can
			// keep the task and dialog to cancel or hide them.
			delegate.syncBegin(firstSync, this, splashDialog);
		}

		public Boolean doInBackground(Void... params) {
			boolean success;
			list = null;
			try{
				// Clears SyncEngine's cancel flag so a previous cancellation does not stop this
				// download.
				SyncEngine.cancelled = false;
				// A failed show database download, even an OutOfMemoryError, is only reported; the
				// shell refresh goes on.
				if (SyncEngine.serverHasUpdates(ctx)){
					try{
						SyncEngine.downloadDatabase(ctx);
					} catch (Exception e) {
						FMApplication.handleSilentException(e);
					} 
					catch(OutOfMemoryError e){
						FMApplication.handleSilentException(e);
					}
				}

				JSONObject data = null;
				// The download is retried once. A second failure throws to the outer catch, and
				// the refresh reports false.
				if(updateJson){
					try{
						data = updateShellData(ctx);
					} catch(Exception ex){
						ex.printStackTrace();
					}
					if(data == null){
						data = updateShellData(ctx);
					}
				}else{
					// Without updateJson the cached or on-disk data is used. If it is null, the
					// shows lookup below throws and the refresh reports false.
					data = getShellData(ctx);
				}

				// The launch image is loaded only on a first sync and when the heap limit exceeds
				// 35 MiB (36,700,160 bytes).
				if(firstSync && Runtime.getRuntime().maxMemory() > 35L*1024L*1024L){
					if(data.has("settings") 
							&& data.optJSONObject("settings").has("graphics")){
						try{
							scaledImage = SyncEngine.initialLaunchImage(ctx, "launch", 
									data.optJSONObject("settings").optJSONObject("graphics"));
						}catch(OutOfMemoryError memerr){
							memerr.printStackTrace();
							FMApplication.handleSilentException(memerr);
						}catch(Exception ex){
							ex.printStackTrace();
							FMApplication.handleSilentException(ex);
						}
					}
					if(scaledImage != null){
						dimensions = new int[]{scaledImage.getWidth(), scaledImage.getHeight()};
					}
					else{
						try{
							float sw = ctx.getResources().getDisplayMetrics().widthPixels;
							float sh = ctx.getResources().getDisplayMetrics().heightPixels;	

							float rw;
							float rh;
							// Target decode size: if the shorter screen side is under 1152 px, the
							// width is fixed at 1152 and the height set from sw/sh; otherwise the
							// height is fixed at 2048. A 720x1280 screen gives 1152x648, and a
							// 1600x2560 screen gives 1280x2048.
							if(Math.min(sw, sh) < 1152){
								rw = 1152;
								rh = rw * (sw / sh);
							} else {
								rh = 2048;
								rw = rh * (sw / sh);
							} 

							dimensions = Utils.getDimensionsOfBitmapFromResource(ctx.getResources(), 
									R.drawable.launch_screen);
							scaledImage = Utils.decodeSampledBitmapFromResource(ctx.getResources(), 
									R.drawable.launch_screen, (int)rw, (int)rh);

						}catch(OutOfMemoryError memerr){
							memerr.printStackTrace();
							FMApplication.handleSilentException(memerr);
						}catch(Exception ex){
							ex.printStackTrace();
							FMApplication.handleSilentException(ex);
						}
					}

					if(scaledImage != null){
						// Views may only be changed on the main thread, so the bitmap is applied
						// through a Handler on the main looper.
						Handler refresh = new Handler(Looper.getMainLooper());
						refresh.post(new Runnable() {

							@SuppressWarnings("deprecation")
							public void run() {
								if(scaledImage == null) return;
								int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
								int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
								int bitmapWidth = scaledImage.getWidth();
								int bitmapHeight = scaledImage.getHeight();
								// A square bitmap larger than the screen in either dimension is
								// center-cropped. Every other case is stretched with FIT_XY.
								if(bitmapWidth > screenWidth || bitmapHeight > screenHeight){
									if (bitmapWidth == bitmapHeight) { 
										image.setScaleType(ImageView.ScaleType.CENTER_CROP); 
									}  else { 
										image.setScaleType(ImageView.ScaleType.FIT_XY); 
									}
								} else {
									image.setScaleType(ImageView.ScaleType.FIT_XY);
								}
								image.setImageBitmap(scaledImage);
							}
						});
					}
				}

				// en-US stays the locale when settings or its locale key is missing.
				String locale = "en-US";
				try{
					JSONObject settings = data.optJSONObject("settings");
					locale = settings.optString("locale", "en-US");
				}catch(Exception e){
					e.printStackTrace();
				}

				JSONArray shows = data.optJSONArray("shows");
				ArrayList<FMShow> allShows = getAllShows(ctx);
				// getAllShows reads the cache that updateShellData just refreshed, so the list
				// reflects the new server data.
				list = sortShows(ctx, allShows, filterText);
				//Attempt to store the json files regarding the setup of the theme for the shell
				try{
					// The theme JSON is cached before returning, while theme resources load on a
					// detached thread that the refresh does not wait for.
					SyncEngine.cacheThemeJson(ctx);
				}catch(Exception exception){
					SyncEngine.filterExceptions(exception);
				}

				new Thread(new Runnable(){
					@Override
					public void run(){
						try{
							SyncEngine.cacheShellThemeResources(ctx);
						}catch(Exception exception){
							SyncEngine.filterExceptions(exception);
						}catch(OutOfMemoryError memerror){
							FMApplication.handleSilentException(memerror);
						}
					}
				}).start();


				// One detached thread per show fetches its icon, lock logo and alerts. The refresh
				// does not wait for them, so the sync can report completion before these files
				// exist.
				for(int i = 0; i < shows.length(); i++){
					final int index = i;
					new Thread(new Runnable() {
						public void run() {
							try{
								JSONObject show = shows.getJSONObject(index);
								String abbreviation = show.optString("abbreviation");

								abbreviation = abbreviation.replace("_", "-");
								// Icons are downloaded only when no local file exists, so a
								// changed icon URL does not replace an existing file.
								if(show.optString("icon", null) != null){
									File localFile = shellFile(ctx, abbreviation + ".png");
									if(!localFile.exists()){
										byte[] contents = downloadURL(show.getString("icon"));
										// A failed icon download ends this show's thread, so its
										// lock logo and alerts are skipped too.
										if(contents == null) return;
										localFile.createNewFile();
										OutputStream os = null;
										try{
											os = new FileOutputStream(localFile);
											os.write(contents);
										}finally{
											os.close();
										}
									}

								}

								// Locked shows get their lock-screen logo fetched again on every
								// refresh and overwritten in place.
								if(show.optBoolean("locked", false)){
									File localFile = shellFile(ctx, abbreviation 
											+ "_lockscreenlogo.png");
									String url = SyncEngine.getServerUrl(ctx) + "/"+
											abbreviation + "/lockdatalogo";
									byte[] contents = downloadURL(url);
									if(contents != null){
										localFile.createNewFile();
										OutputStream os = null;
										try{
											os = new FileOutputStream(localFile);
											os.write(contents);
										}finally{
											os.close();
										}
									}
								}

								// Alerts are fetched only for installed shows, into the
								// <abbreviation>_alerts.json file that getUnreadAlertCount reads.
								if(isShowInstalled(ctx, abbreviation)){

									URL u = new URL(ctx.getString(R.string.server_shell_url) + "/" + abbreviation + "/android/alerts/json");
									HttpURLConnection c = (HttpURLConnection) u.openConnection();
									c.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
									c.setReadTimeout(DEFAULT_READ_TIMEOUT);
									c.setRequestMethod("GET");

									c.connect();

									InputStream in = null;
									FileOutputStream os = null;
									try{
										in = c.getInputStream();
										File destination = shellFile(ctx, abbreviation +"_alerts.json");
										os = new FileOutputStream(destination);

										// The response is copied in 1 KB chunks, replacing any
										// earlier alerts file.
										byte[] buffer = new byte[1024];
										int len1 = 0;
										while ( (len1 = in.read(buffer)) != -1 ) {
											os.write(buffer, 0, len1);
										}
										os.flush();
									}finally{
										if(in != null)in.close();
										if(os != null)os.close();
										if(c != null)c.disconnect();
									}
								}
							}catch(Exception e){
								//Icon and alert downloads are best-effort
							}
						}
					}).start(); 


				}
				try{
					System.gc();
					SharedPreferences stringPrefs = getShellSharedPreferences(ctx, STRING_PREFS, 0);
					// The bundled strings are loaded once per install, then only newer strings are
					// fetched, starting from the stored timestamp. Failures here are reported but
					// do not change the refresh result.
					if(!stringPrefs.getBoolean("strings_preloaded", false)){
						initStringCache(locale);
					}
					downloadStrings(locale);
				}catch(Exception ex){
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
				// Reached even if some optional steps above failed, since each of them catches its
				// own errors.
				success = true;
			}catch(Exception ex){
				SyncEngine.filterExceptions(ex);
				success = false;
			}

			return success;
		}

		public void onPostExecute(Boolean result) {
			//Null out the local reference to shell data so it won't be cached
			try{
				// Always dismisses dialogs and recycles the launch bitmap on a first sync, then
				// broadcasts, informs the delegate and runs the forced-show check, whether the
				// refresh succeeded or not.
				shellData = null;
				if(firstSync){
					if(pd != null && pd.isShowing()){
						pd.dismiss();
					}
					if (splashDialog != null && splashDialog.isShowing()) {
						splashDialog.dismiss();
					}
					if(scaledImage != null){
						// The bitmap's memory is freed once the splash is gone; the field is
						// nulled so nothing draws it afterwards.
						scaledImage.recycle();
						scaledImage = null;
					}
				}
				Intent doneIntent = new Intent(ShellUtils.SYNC_COMPLETE);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(doneIntent);
				delegate.syncComplete(firstSync, result, list);
				// The forced-show check runs after every completed refresh, including failed ones.
				new ForcedShowTask(ctx, currentFragment).execute();
			}catch(Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
		}

		private void initStringCache(String locale){
			// The language is the part before the first hyphen, so "en-US" gives "en". A locale
			// without a hyphen makes substring throw, which doInBackground catches and reports.
			String language = locale.substring(0, locale.indexOf("-"));
			SharedPreferences prefs = getShellSharedPreferences(ctx, STRING_PREFS, 0);
			SharedPreferences.Editor editor = prefs.edit();

			//Load up the ones from the asset folder
			editor.putBoolean("strings_preloaded", true).commit();
			// strings_preloaded was committed just above, before the asset is read, so a missing
			// or broken asset is not tried again on later syncs.
			InputStream input;
			try{
				input = ctx.getAssets().open("cache/preloaded_strings.json");
				if(input == null) return;
			}catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
				return;
			}

			JSONObject stringJson = null;
			Reader inputReader = null;
			char[] buffer = new char[1024];
			StringBuilder out = new StringBuilder();
			try {
				inputReader = new InputStreamReader(input, "UTF-8");
				for (int read; (read = inputReader.read(buffer, 0, buffer.length)) > 0;) {
					out.append(buffer, 0, read);
				}
				stringJson = new JSONObject(out.toString());
			}catch(Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
				return;
			}finally{
				if(inputReader != null){IoUtils.closeSilently(inputReader);}
				if(input != null){IoUtils.closeSilently(input);}
			}

			if(stringJson == null || stringJson.length() < 1)return;

			try{
				JSONArray rows = stringJson.getJSONArray("rows");
				if(rows == null || rows.length() == 0) return;

				for(int i = 0; i < rows.length(); i++){
					JSONObject row = rows.optJSONObject(i);
					JSONObject oneRow = row.optJSONObject("doc");
					try{
						// Only rows whose doc language matches are kept, stored as name to value.
						// A malformed row is skipped.
						if(oneRow.getString("language").equals(language)){
							editor.putString(oneRow.getString("name"), oneRow.getString("value"));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				editor.commit();
				// The last row's timestamp is stored as the point from which downloadStrings asks
				// for newer strings.
				JSONObject lastRow = rows.getJSONObject(rows.length() - 1);
				int timestamp = lastRow.getJSONObject("doc").getInt("timestamp");

				editor.putInt("string_update_timestamp", timestamp).commit();
			}catch(Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

		}

		/**
		 * Same language filter as initStringCache, applied to one downloaded chunk. Later chunks
		 * overwrite earlier values that have the same name.
		 */
		private void buildStringCache(JSONArray rows, String locale){
			String language = locale.substring(0, locale.indexOf("-"));
			SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, 
					STRING_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			for(int i = 0; i < rows.length(); i++){
				JSONObject row = rows.optJSONObject(i);
				JSONObject oneRow = row.optJSONObject("doc");
				try{
					if(oneRow.getString("language").equals(language)){
						editor.putString(oneRow.getString("name"), oneRow.getString("value"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			editor.commit();
		}

		/**
		 * Pages through new strings. totalRows starts at 1 only to enter the loop and is replaced
		 * by total_rows after the first chunk. With total_rows 250 and 100-row chunks,
		 * offset+count goes 100, 200, then 250, and the loop stops. Each request starts from the
		 * last row's timestamp, and a null or empty chunk ends the loop early.
		 */
		private void downloadStrings(String locale) throws IOException, JSONException {
			SharedPreferences prefs = getShellSharedPreferences(ctx, STRING_PREFS, 0);
			int timestamp = prefs.getInt("string_update_timestamp", 0);

			JSONObject chunkJson;
			JSONArray rows;
			int totalRows = 1;
			int resultOffset = 0;
			int resultRowCount = 0;

			while(resultRowCount + resultOffset < totalRows){
				chunkJson = downloadStringChunk(timestamp);

				if(chunkJson == null) break;

				rows = chunkJson.optJSONArray("rows");
				if(rows.length() == 0) break;

				buildStringCache(rows, locale);
				if(totalRows == 1) totalRows = chunkJson.getInt("total_rows");
				resultOffset = chunkJson.optInt("offset", 0);
				resultRowCount = rows.length();
				timestamp = rows.getJSONObject(resultRowCount - 1).getJSONObject("doc").getInt("timestamp");
			}

			// The newest timestamp reached is saved even when the loop stopped early; if no chunk
			// arrived, the old value is written back unchanged.
			SharedPreferences.Editor editor = ShellUtils.getShellSharedPreferences(ctx, STRING_PREFS, 
					Context.MODE_PRIVATE).edit();
			editor.putInt("string_update_timestamp", timestamp);
			editor.commit();
		}

		private JSONObject downloadStringChunk(int timestamp) throws IOException, JSONException{
			// Asks for strings newer than the timestamp in chunked form; 0 requests everything.
			URL u = new URL(ctx.getString(R.string.server_shell_url) + "/strings/json?chunked=true&timestamp=" + Integer.toString(timestamp));
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
			c.setReadTimeout(DEFAULT_READ_TIMEOUT);
			c.setRequestMethod("GET");

			c.connect();

			try{
				// Any status other than 200 returns null, which downloadStrings treats as the end
				// of the data.
				if(c.getResponseCode() != 200) return null;

				StringBuilder sb = new StringBuilder();
				BufferedReader br = null;
				try {
					sb = new StringBuilder();
					br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
				}finally {
					if (br != null) {
						br.close();
					}

				}
				// Lines are joined without separators, which JSON parsing tolerates.
				return new JSONObject(sb.toString());
			}finally{
				if(c != null) {
					c.disconnect();
				}
			}
		}
	}

	/**
	 * Returns the raw JSON of shows whose end date is still ahead. The current show is excluded by
	 * exact abbreviation text, and shows with a non-empty in_preview are excluded unless
	 * includePreview is set.
	 */
	public static List<JSONObject> getUpcommingShows(Context ctx, boolean includePreview){
		List<JSONObject> upcomingShowList = new ArrayList<JSONObject>();
		JSONArray jsonShowArray = getShellData(ctx).optJSONArray("shows");
		if(jsonShowArray != null){
			for(int i = 0; i < jsonShowArray.length(); i++){
				JSONObject show = jsonShowArray.optJSONObject(i);
				String end = show.optString("end_date");
				Date endDate = SyncEngine.dateFromServerString(ctx, end);
				Date now = new Date();

				if(now.getTime() < endDate.getTime() 
						&& !show.optString("abbreviation").equals(SyncEngine.abbreviation(ctx))
						&& (show.optString("in_preview", "").equals("") || includePreview)){
					upcomingShowList.add(jsonShowArray.optJSONObject(i));
				}
			}
		}
		return upcomingShowList;
	}

	/**
	 * Upcoming means the start moment is still in the future.
	 */
	private static boolean isShowUpcoming(FMShow show){
		if(show.startDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()){
			return true;
		}
		return false;
	}

	/**
	 * Past means the end moment has already passed. Because sortShows calls isShowCurrent first,
	 * the end date checked here has already been moved to 23:59:59 of its day.
	 */
	private static boolean isShowPast(FMShow show){
		if(show.endDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()){
			return true;
		}	
		return false;
	}

	private static boolean isShowCurrent(FMShow show){
		// tempCal is the same Calendar object as show.endDate, so the show's stored end date
		// itself is moved to 23:59:59 of its day and stays that way after this call.
		Calendar tempCal = show.endDate;
		tempCal.set(Calendar.HOUR_OF_DAY, 23);
		tempCal.set(Calendar.MINUTE, 59);
		tempCal.set(Calendar.SECOND, 59);
		tempCal.set(Calendar.MILLISECOND, 59);
		// Current means started and not past the end of the end day. A show ending today at
		// midnight still counts as current until 23:59:59.
		if(show.startDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()
				&& tempCal.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()){
			return true;
		}
		return false;
	}
	/**
	 * Copies the shell-wide profile into the current show's FM_Profile prefs. Name, email and
	 * picture are always copied. With profile_fields in the show record, only those fields found
	 * in the shared profile are added ("custom" ones under custom_name); otherwise a fixed set of
	 * extra fields is copied, defaulting to "". Everything is written in one commit.
	 */
	public static void copySharedProfileData(Context ctx){
		SharedPreferences sharedProfile = getShellSharedPreferences(ctx, "FM_Shared_Profile", 0);
		SharedPreferences.Editor showProfile = getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit();
		showProfile.putString("first_name", sharedProfile.getString("first_name", ""));
		showProfile.putString("last_name", sharedProfile.getString("last_name", ""));
		showProfile.putString("email", sharedProfile.getString("email", ""));
		showProfile.putString("FM_Profile_Picture", sharedProfile.getString("FM_Profile_Picture", null));

		JSONObject show = SyncEngine.getShowRecord(ctx);
		if(show != null && show.has("profile_fields")){
			try{
				JSONArray showProfileFields = show.getJSONArray("profile_fields");
				for(int i = 0; i < showProfileFields.length(); i++){
					try {
						JSONObject profileField = showProfileFields.getJSONObject(i);
						String name = profileField.getString("name");
						if("custom".equals(name)){
							name = profileField.getString("custom_name");
						}
						if(sharedProfile.contains(name)){
							String values = sharedProfile.getString(name, "");
							showProfile.putString(name, values);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}catch(JSONException jex){
				jex.printStackTrace();
			}    
		}else{
			showProfile.putString("title", sharedProfile.getString("title", ""));
			showProfile.putString("company", sharedProfile.getString("company", ""));
			showProfile.putString("phone", sharedProfile.getString("phone", ""));
			showProfile.putString("twitter_profile", sharedProfile.getString("twitter_profile", ""));
			showProfile.putString("facebook_profile", sharedProfile.getString("facebook_profile", ""));
			showProfile.putString("linkedin_profile", sharedProfile.getString("linkedin_profile", ""));
		}

		showProfile.commit();
	}

	/**
	 * Asynchronously checks for a forced show and opens it or its details screen, if necessary
	 */
	public static class ForcedShowTask extends AsyncTask<Void, Void, Object>{
		private Context ctx;
		private TimedFragment currentFragment;

		public ForcedShowTask(Context ctx, TimedFragment currentFragment) {
			this.ctx = ctx;
			this.currentFragment = currentFragment;
		}
		@Override
		protected Object doInBackground(Void... params) {
			// Without a context nothing can be read or launched, so the task finishes with no
			// result.
			if(ctx == null) return null;

			try {
				// make sure we have the latest shell JSON
				JSONObject json = ShellUtils.updateShellData(ctx);
				// Shell data without settings throws JSONException, so no forced show is handled.
				JSONObject settings = json.getJSONObject("settings");
				SharedPreferences slugPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				// if there is forced show
				if(settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0)  {

					long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0); // time in milliseconds, from which 
																						// app was forced to display the show

					long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod"); // time in minutes

					long now = new Date().getTime(); // current time

					// Launches when the repeat period has passed since the last forced launch, or
					// when forcedToShow is still set; for example, a period of 30 minutes is
					// 1,800,000 ms. Otherwise nothing happens until a later refresh.
					if( (now - lastForcedToShow >= forcedRepeatPeriod * 60000) || slugPrefs.getBoolean("forcedToShow", false)) {
						// forced to show time has expired, launch forced show

						FMShow show = ShellUtils.getShow(ctx, settings.optString("forcedShowCode",""));
						// An unknown or unparseable forced show code produces no action, and the
						// timestamps are left unchanged.
						if (show == null) return null;

						// update last forced show time
						SharedPreferences.Editor slugPrefsEditor = slugPrefs.edit();
						slugPrefsEditor.putBoolean("forcedToShow", true);
						slugPrefsEditor.putLong("lastForcedToShow", now);
						slugPrefsEditor.putBoolean("forcedDialogDisplayed", false);
						slugPrefsEditor.commit();

						// an unlocked show out of preview is launched; otherwise it is displayed in ShowDetailFragment
						if(show.isUnlocked(ctx) && show.isOutOfPreview(ctx)) {
							// The current show is deactivated before switching. The new
							// abbreviation and locked flag go into the "Prefs" file resolved for
							// the show that was current when this call ran, and its files folder
							// is created.
							Utils.deactivateShow(ctx);
							SharedPreferences.Editor e = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
							e.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));
							e.putBoolean("locked", show.locked);
							e.commit();
							File f = ShellUtils.getFilesDir(ctx);
							f.mkdirs();

							ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("userSelectedShow", true).commit();
							Intent i = new Intent(ctx, LaunchScreen.class);
							i.putExtra("no_delay", true);
							// no_delay is passed to LaunchScreen along with the switched show.
							return i;
						} else {

							// A locked or still-in-preview forced show is opened in a detail
							// screen with the forcedToShow argument instead of being launched.
							ShowDetailFragment sdf = new ShowDetailFragment();
							Bundle b = new Bundle();
							b.putString("abbreviation", show.abbreviation);
							b.putBoolean("forcedToShow", true);
							sdf.setArguments(b); 
							return sdf;
						}

					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Object result) {
			if(ctx == null) return;

			// The result is applied only while the fragment is still attached, so nothing is added
			// or started after the screen has gone.
			if(result != null && currentFragment.isAdded()) {
				FMApplication.updateRollbarCustomData(ctx);
				if (result instanceof TimedFragment) {
					currentFragment.addFragment((TimedFragment) result); // add ShowDetailFragment
				} else if (result instanceof Intent) {
					currentFragment.startActivity((Intent) result);
				}
			}
		}
	}
	public interface SyncShellStatsListener {
		public abstract void shellStatsSyncComplete();
	}

	//This Syncs the stats from the Shell.
	private static class SyncShellStatsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Uploads locally recorded usage statistics together with device and profile data, stores
		 * the returned id and newer profile, and deletes the uploaded rows only after a 200
		 * response.
		 */
		private Context ctx;
		private SyncShellStatsListener l;
		private TimedFragment currentFragment;

		public SyncShellStatsTask(Context context, SyncShellStatsListener l, TimedFragment currentFragment) {
			ctx = context;
			this.l = l;
			this.currentFragment = currentFragment;
		}

		@Override
		public void onPostExecute(Void v) {
			if(l != null) l.shellStatsSyncComplete();
		}

		@Override
		protected Void doInBackground(Void... params) {
			android.os.Process.setThreadPriority(9);
			Lock lock = new ReentrantLock();

			if(lock.tryLock()){
				try{

					JSONObject fullObject = new JSONObject();

					ArrayList<Long> statisticsUploaded = new ArrayList<Long>();

					SQLiteDatabase shellDb = ShellStats.getDatabase(ctx);
					// The transaction spans reading, uploading and deleting. An exception ends it
					// without success, which rolls back any deletes.
					shellDb.beginTransaction();
					fullObject.put("device_id", SyncEngine.getDeviceId(ctx));
					String gcmId = null;
					try{
						gcmId = GCMRegistrar.getRegistrationId(ctx);
					}catch(Exception ex){ 
						gcmId = null;
					}
					if(gcmId != null){
						fullObject.put("device_token_id", gcmId);
					}
					fullObject.put("system_version", SyncEngine.getSystemVersion());
					fullObject.put("device_brand", SyncEngine.getDeviceBrand());
					fullObject.put("device_model", SyncEngine.getDeviceModel());
					fullObject.put("install_id", SyncEngine.getInstallId(ctx));
					fullObject.put("mac", Utils.getMacAddress(ctx));



					// Dates are sent as yyMMddHHmm in GMT; the stored value is in seconds and is
					// multiplied by 1000 for Date.
					SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

					HashMap<String, Integer> serverIdMap = new HashMap<String, Integer>();
					HashMap<String, Integer> nameMap = new HashMap<String, Integer>();
					JSONArray statistics = new JSONArray();
					Cursor stats = shellDb.rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
					while(stats.moveToNext()) {
						JSONObject oneStat = new JSONObject();

						// The row id is recorded before the null-action skip, so rows without an
						// action are also deleted after a successful upload.
						statisticsUploaded.add(stats.getLong(0));
						if(stats.getString(1) == null) {
							continue;
						}
						// Action names are replaced by small indices, with the name-to-index map
						// sent as "sn". Actions "View", "View", "Tap" become n 0, 0, 1 and sn
						// {"View":0,"Tap":1}.
						Integer n = nameMap.get(stats.getString(1));
						if(n == null) {
							n = nameMap.size();
							nameMap.put(stats.getString(1), n);
						}
						oneStat.put("n", n);

						oneStat.put("d", formatter.format(new Date(stats.getLong(3) * 1000L)));

						if(!stats.isNull(2)) {
							// serverId and subId share one index map, sent as "i", so an id seen
							// in either column gets the same number.
							Integer i = serverIdMap.get(stats.getString(2));
							if(i == null) {
								i = serverIdMap.size();
								serverIdMap.put(stats.getString(2), i);
							}
							oneStat.put("o", i);
						}

						if(!stats.isNull(5)) {
							Integer i = serverIdMap.get(stats.getString(5));
							if(i == null) {
								i = serverIdMap.size();
								serverIdMap.put(stats.getString(5), i);
							}
							oneStat.put("i", i);
						}

						// Duration goes in "s" only when positive; zero and negative durations are
						// left out.
						if(stats.getFloat(4) > 0)  oneStat.put("s", Float.valueOf(stats.getFloat(4)));
						statistics.put(oneStat);
					}
					stats.close();

					fullObject.put("s", statistics);
					fullObject.put("sn", new JSONObject(nameMap));
					fullObject.put("i", new JSONObject(serverIdMap));

					String url = ctx.getString(R.string.server_shell_url) + "/groups/" + SyncEngine.slug(ctx) + "/update?device_type=android";
					String msaId = getMSAId(ctx);

					// The id returned by an earlier sync is sent back once it is known.
					if(msaId != null){
						url += "&msaid=" + msaId;
					}

					// The profile goes in "p" only when it is non-empty, and it also sets the
					// person data for error reports.
					JSONObject profile = SyncEngine.getProfileUpdateJson(ctx, true);
					if(profile != null && profile.length() > 0) {
						fullObject.put("p", profile);
						Rollbar.setPersonData(msaId, (profile.optString("fn") + " " + profile.optString("ln")).trim(), profile.optString("e") );
					}

					String jsonSource = fullObject.toString();
					byte[] data = jsonSource.getBytes("UTF-8");

					URL u = new URL(url);
					HttpURLConnection c = (HttpURLConnection)u.openConnection();
					c.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
					c.setReadTimeout(DEFAULT_READ_TIMEOUT);
					c.setRequestMethod("POST");
					c.addRequestProperty("Content-Type", "application/json");
					c.setDoOutput(true);
					c.setDoInput(true);
					c.connect();

					OutputStream upload = c.getOutputStream();
					upload.write(data);
					upload.close();

					// Any other status keeps every row for the next sync; the transaction still
					// ends as successful, with nothing deleted.
					if(c.getResponseCode() == 200) {
						BufferedReader r = null;
						StringBuilder b = new StringBuilder();
						try {
							r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
							String line;
							while ((line = r.readLine()) != null) {
								b.append(line).append('\n');
							}
						} finally {
							if (r != null) {
								IoUtils.closeSilently(r);
							}
						}

						JSONObject jsonResponse = new JSONObject(b.toString());
						if(jsonResponse.has("msaid")) {
							updateMSAId(ctx, jsonResponse.optString("msaid", null));
						}

						int version = jsonResponse.optInt("pversion", 0);
						// If getProfileUpdateJson returned null, the local version is taken
						// as 0.
						int curVersion = profile != null ? profile.optInt("profile_version", 0) : 0;
						// The server profile is applied only when its pversion is higher than the
						// local profile_version; local 3 against server 5 applies it, while equal
						// versions keep the local one.
						if(jsonResponse.has("profile") && version > curVersion) {
							SyncEngine.setProfileData(ctx, jsonResponse.optJSONObject("profile"), null, true, version);
						}

						for(Long id : statisticsUploaded) {
							// Only rows read in this run are deleted, by rowid, so statistics
							// recorded during the upload stay for the next sync.
							shellDb.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[]{Long.toString(id)});
						}
					}
					shellDb.setTransactionSuccessful();
					shellDb.endTransaction();
				}catch(Exception ex){
					// The database is fetched again here because shellDb is out of scope in the
					// catch block; any open transaction is ended without success, which rolls it
					// back.
					SyncEngine.filterExceptions(ex);
					SQLiteDatabase shellDb = ShellStats.getDatabase(ctx);
					if(shellDb != null && shellDb.inTransaction()) shellDb.endTransaction();
				}
				lock.unlock();
			}
			return null;
		}

	}

	/**
	 * syncBegin runs from onPreExecute on the main thread, and syncComplete runs from
	 * onPostExecute with the sorted list, which is null when the refresh failed before building
	 * it.
	 */
	public interface ShellRefreshDelegate {
		public abstract void syncBegin(boolean firstSync, AsyncTask task, Dialog splash);
		public abstract void syncComplete(boolean firstSync, boolean success, List<FMShow> list);
	}

	public interface UpdateShowListDelegate {
		void showListUpdateComplete(List<FMShow> list);
	} 


	/**
	 * GETs a URL and returns the body. When the first response is 301, 302 or 303, it requests the
	 * Location URL once more. It returns null for any other final status or on any exception.
	 */
	private static byte[] downloadURL(String url){

		try{
			URL curURL = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) curURL.openConnection();
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(true);
			connection.connect();


			int responseCode = connection.getResponseCode();

			if(responseCode != HttpURLConnection.HTTP_OK
					&& responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER){

				String newUrl = connection.getHeaderField("Location");
				connection.disconnect();
				url =newUrl;

				curURL = new URL(url);
				connection = (HttpURLConnection) curURL.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
			}

			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
				// The buffer grows from 1 KB as bytes are appended one at a time from each read.
				ByteArrayBuffer readData = new ByteArrayBuffer(1024);
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int inCount = 0;
				while((inCount = in.read(buffer)) > 0){
					for(int i = 0; i < inCount; i++){
						readData.append((char) buffer[i]);
					}
				}
				return readData.toByteArray();
			}
		}catch(Exception ex){
		}
		return null;
	}

	/**
	 * Falls back to en-US when there is no slug, no shell data or no settings.
	 */
	public static String getLocale(Context ctx){
		String locale = "en-US";
		if(SyncEngine.slug(ctx) != null){
			JSONObject shellData = getShellData(ctx);
			if (shellData != null && shellData.has("settings")) {
				locale = shellData.optJSONObject("settings").optString("locale", "en-US");
			}
		}
		return locale;
	}

	/**
	 * Downloads the group JSON for the slug and parses it before touching the cache or disk. A
	 * network or parse failure therefore throws and leaves both the cached object and shell.json
	 * as they were. On success the cache is replaced and the text is written to shell.json for
	 * getShellData on later launches.
	 */
	public static JSONObject updateShellData(Context context) throws IOException, JSONException {
		URL u = new URL(SyncEngine.getServerUrl(context) + "/groups/" + SyncEngine.slug(context));
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
		c.setReadTimeout(DEFAULT_READ_TIMEOUT);
		c.setRequestMethod("GET");
		c.connect();
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
			if(c != null){
				c.disconnect();
			}
		}

		String value = sb.toString();
		JSONObject newShellData = new JSONObject(value);
		if (newShellData != null) {
			shellData = newShellData;
		}

		File filesDir = ShellUtils.getShellFilesDir(context);
		// The shell folder is created here too, so the write works even if the mkdir in
		// getShellFilesDir failed or was never tried.
		filesDir.mkdir();
		File shellFile = new File(filesDir, "shell.json");
		if (!shellFile.exists()) {
			shellFile.createNewFile();
		}
		FileOutputStream os = null;
		try {
			// FileOutputStream truncates, so the file holds only the newly downloaded text.
			os = new FileOutputStream(shellFile);
			os.write(value.getBytes("UTF-8"));
		} finally {
			if (os != null) {
				os.close();
			}
		}

		return shellData;

	}

}
