/*
 * Keeps a local SQLite copy of the ad catalogue for the current sync abbreviation, refreshes it
 * from the server's JSON feed, and picks ads to show. synchronize downloads the feed inside one
 * transaction. It inserts or updates each ad row, replaces its creatives and regions, then calls
 * reload to rebuild the in-memory list of live ads and their summed bias. getNextAd makes a
 * bias-weighted random choice from that list, and the load and get methods read single ads,
 * creatives and clickable regions back out. Every database path goes through getDatabase, which
 * shares one static connection and reopens it when the abbreviation changes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rollbar.android.Rollbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEngine {
	/**
	 * Shared connection used by every method; getDatabase reopens it whenever dbAbbr no longer
	 * matches the current abbreviation.
	 */
	private static SQLiteDatabase mDB = null;
	/**
	 * Abbreviation the open connection belongs to; null forces the next getDatabase call to
	 * reopen.
	 */
	private static String dbAbbr = null;
	
	/**
	 * Created lazily on the first pick in getNextAd and reused afterwards.
	 */
	private static Random adGenerator = null;
	/**
	 * Live ads built by reload; null until the first reload, which getNextAd triggers on demand.
	 */
	private static ArrayList<Ad> activeAds = null;
	/**
	 * Sum of bias over activeAds, used as the exclusive upper bound for the random draw in
	 * getNextAd.
	 */
	private static int totalBias = 0;

	/**
	 * In-memory copy of one ads row; reload and load fill rowid, banner, vendor, landing page,
	 * exhibitor, server id, type, favorite, live, bias and action.
	 */
	public static class Ad {
		public long rowid;
		public boolean isFavorite;
		public String status;
		public String metro;
		public String vendor;
		public String serverId;
		/**
		 * Relative weight in getNextAd; an ad with bias 4 beside one with bias 1 is drawn about
		 * four times as often.
		 */
		public int bias;
		public String bannerImageURL;
		public String landingPageURL;
		public String show;
		public String exhibitorId;
		public String platform;
		public String type;
		public boolean isLive;
		public String action;
	}
    
	/**
	 * One adCreatives row as returned by loadCreatives; its rowid links it to its regions in
	 * adCreativeRects.
	 */
	public static class AdCreative {
		public long rowid;
		public String name;
		public String image_url;
		public double width;
		public double height;
	}
    
	/**
	 * One clickable region read from adRects or adCreativeRects, with the action string stored for
	 * it.
	 */
	public static class AdRect {
		public double x;
		public double y;
		public double width;
		public double height;
		public String action;
	}

	/**
	 * The file name embeds the sync abbreviation, so each abbreviation gets its own database file.
	 */
	public static File getDatabasePath(Context ctx) {
		return ShellUtils.getDatabasePath(ctx, "advertising-" + SyncEngine.abbreviation(ctx) + ".sqlite3");
	}

	/**
	 * Closes the shared connection and clears dbAbbr, so the next getDatabase call opens the file
	 * again.
	 */
	public static void resetDatabase() {
		if(mDB != null) {
			mDB.close();
			mDB = null;
		}
		dbAbbr = null;
	}

	/**
	 * Drops the cached list so the next getNextAd call rebuilds it through reload.
	 */
	public static void resetActiveAds() {
		activeAds = null;
		totalBias = 0;
	}

	public static SQLiteDatabase getDatabase(Context ctx) {
		// If the instance is null, has not been opened or belongs to a different
		// database abbreviation, create the db at the new path.
		if(mDB == null || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(ctx))) {
			File toDb = getDatabasePath(ctx);
			mDB = SQLiteDatabase.openOrCreateDatabase(toDb, null);
			// IF NOT EXISTS makes these statements no-ops on a database that already has the
			// tables.
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT COLLATE NOCASE, bannerImageURL TEXT COLLATE NOCASE, metro TEXT COLLATE NOCASE, vendor TEXT COLLATE NOCASE, isFavorite INTEGER, listingId TEXT COLLATE NOCASE, show TEXT COLLATE NOCASE, platform TEXT COLLATE NOCASE, live INTEGER, bias INTEGER, landingPageURL TEXT COLLATE NOCASE, exhibitorId TEXT COLLATE NOCASE, serverId TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE, action TEXT)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreatives (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, name TEXT COLLATE NOCASE, imageURL TEXT COLLATE NOCASE, width REAL, height REAL)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreativeRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adCreativeId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
			// For backwards compatibility, check if the ads.action column exists yet,
			// and if not, add it.
			try {
				// CREATE TABLE IF NOT EXISTS leaves an existing ads table unchanged, so a missing
				// column can only be added by ALTER; this probe throws when action is absent.
				Cursor c = mDB.rawQuery("SELECT action FROM ads LIMIT 1", null);
				c.close();
			} catch (Exception e) {
				mDB.execSQL("ALTER TABLE ads ADD COLUMN action TEXT");
			}
		}
		// Recorded on every call, so the check above reopens only when the abbreviation actually
		// differs.
		dbAbbr = SyncEngine.abbreviation(ctx);		
        
		return mDB;
	}
    
	public static void synchronize(Context ctx) {
		if(ctx == null) {
			return;
		}
        
		SQLiteDatabase db = getDatabase(ctx);
		if(db == null) {
			return;
		}
        
		// All deletes and inserts share one transaction. An exception anywhere before
		// setTransactionSuccessful rolls back the whole sync, including the removal of server-less
		// ads, and the previous data stays.
		db.beginTransaction();
		try {
			// Get the ads
			HttpURLConnection c = (HttpURLConnection)(new URL(String.format("%s/%s/ads/android.json", SyncEngine.getServerUrl(ctx), SyncEngine.abbreviation(ctx))).openConnection());
			c.setRequestMethod("GET");
			c.connect();
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
            
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while((len1 = in.read(buffer)) > 0) {
				// Bytes are collected whole and decoded once, so multi-byte UTF-8 characters stay intact.
				sb.write(buffer, 0, len1);
			}
            
			String value = sb.toString("UTF-8");
            
			// Expected shape: an object whose rows array holds entries with an id string and a
			// value object carrying the ad fields.
			JSONObject ads = new JSONObject(value);
			
			// Remove all ads from the database that have no server id
			db.execSQL("DELETE FROM ads WHERE serverId IS NULL OR serverId = ?", new String[] { "" });
			
			// Insert the ads into the table
			JSONArray rows = ads.getJSONArray("rows");
			for(int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				// The row id is stored as serverId and is the key for matching an ad that is
				// already stored.
				String adServerId = row.getString("id");
				JSONObject adObj = row.getJSONObject("value");
                
				// -1 marks a new ad; it is replaced by the existing rowid, or by the rowid of the
				// insert below.
				long rowid = -1;
				Cursor c2 = null;
				try {
					c2 = db.rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { adServerId });
					if(c2.moveToFirst()) {
						// This ad is already stored
						rowid = c2.getLong(0);
						
						// Clear out old regions for the existing ad
						db.execSQL("DELETE FROM adRects WHERE adId = ?", new String[] { Long.toString(rowid) });
						
						// Clear out old creatives for the existing ad
						Cursor c3 = db.rawQuery("SELECT rowid FROM adCreatives WHERE adId = ?", new String[] { Long.toString(rowid) });
						// Each creative's regions are deleted by creative rowid, together with the
						// creatives stored for the ad.
						while(c3.moveToNext()) {
							long _rowid = c3.getLong(0);
							db.execSQL("DELETE FROM adCreativeRects WHERE adCreativeId = ?", new String[] { Long.toString(_rowid) });		
							db.execSQL("DELETE FROM adCreatives WHERE adId = ?", new String[] { Long.toString(rowid) });
						}
						c3.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					FMApplication.handleSilentException(e1);
				} finally {
					if(c2 != null) {
						c2.close();
					}
				}
                
				String metro = adObj.optString("metro_id");
				String show = adObj.optString("show_id");
				String exhibitorId = adObj.optString("exhibitor_id");
				String type = adObj.optString("ad_type");
				String status = adObj.optString("status");
                
				// live defaults to 1, so an ad without the key counts as live; any nonzero value
				// means live.
				boolean live = (adObj.optInt("live", 1) != 0 ? true : false);
				String rev_share_vendor = adObj.optString("vendor");
				// bias defaults to 0 when absent, adding nothing to totalBias.
				int bias = adObj.optInt("bias");
				
				String bannerURL = null;
				// has() decides the fallback: a present but empty banner_url yields an empty
				// string, not null. In that case banner_320x55_url is not consulted, and the
				// length check below skips the ad.
				if(adObj.has("banner_url")) {
					bannerURL = adObj.optString("banner_url");
				}

				if(bannerURL == null && adObj.has("banner_320x55_url")) {
					bannerURL = adObj.optString("banner_320x55_url");
				}

				String landingPageURL = null;
				// landingPageURL stays null when the key is absent and is stored as NULL.
				if(adObj.has("landing_page_320x417_url")) {
					landingPageURL = adObj.optString("landing_page_320x417_url");
				}

				String _bannerAction = adObj.optString("banner_action");
                                				
				// Ads without a non-empty banner URL are neither inserted nor updated, and no
				// creatives or regions are written for them. An existing ad then keeps its row,
				// but its old regions and creatives were already deleted above.
				if(bannerURL != null && bannerURL.length() >= 1) {
					ImageCaching.cacheURL(ctx, bannerURL, null);

					if(rowid != -1) {
						db.execSQL("UPDATE ads SET metro = ?, show = ?, exhibitorId = ?, type = ?, status = ?, live = ?, vendor = ?, bias = ?, bannerImageURL = ?, landingPageURL = ?, action = ? WHERE rowid = ?",
								new String[] { metro, show, exhibitorId, type, status,
												live ? "1" : "0",
												rev_share_vendor,
												Integer.toString(bias),
												bannerURL,
												landingPageURL,
												_bannerAction, Long.toString(rowid) });
					} else {
						db.execSQL("INSERT INTO ads (metro, show, exhibitorId, type, status, live, vendor, bias, bannerImageURL, landingPageURL, action, serverId) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
								new String[] { metro, show, exhibitorId, type, status,
												live ? "1" : "0",
												rev_share_vendor,
												Integer.toString(bias),
												bannerURL, landingPageURL, _bannerAction, adServerId });
						try {
							// last_insert_rowid returns the rowid just assigned on this
							// connection, which becomes the parent key for the creatives and
							// regions below; if this read fails, rowid stays -1.
							c2 = db.rawQuery("SELECT last_insert_rowid()", null);
							c2.moveToFirst();
							rowid = c2.getLong(0);
						} catch (Exception e1) {
							e1.printStackTrace();
							Rollbar.reportException(e1);
						} finally {
							if(c2 != null) {
								c2.close();
							}
						}
					}
                    
					JSONArray _creatives = adObj.optJSONArray("creatives");
					// When a creatives array is present, landing_page_regions is ignored, and
					// regions hang off each creative instead of the ad.
					if(_creatives != null) {
						for(int j = 0; j < _creatives.length(); j++) {
							JSONObject _creative = _creatives.optJSONObject(j);
							synchronizeAdCreative(ctx, db, rowid, _creative);
						}
					} else {
						JSONArray regions = adObj.optJSONArray("landing_page_regions");
						if(regions != null) {
							for(int j = 0; j < regions.length(); j++) {
								synchronizeAdRect(ctx, db, rowid, regions.getJSONObject(j), false);
							}
						}
					}
				}                        
			}
            
			// Reached only if every row parsed; a missing id or value, or a bad region, throws
			// into the catch below and rolls everything back.
			db.setTransactionSuccessful();
		} catch(Exception e) { 
			e.printStackTrace();
			SyncEngine.filterExceptions(e);
			System.out.println("Exception occurred while downloading ads.");
		} finally {
			db.endTransaction();
		}
        
		// Runs even after a failed sync, so the in-memory list matches whatever the database now
		// holds.
		reload(ctx);
	}
    
	/**
	 * Passes every non-empty banner, landing page and creative image URL to ImageCaching. The two
	 * queries have separate try blocks, so a failure in the first still lets creative images be
	 * cached.
	 */
	public static void cacheAdImages(Context ctx) {
		Cursor c = null;
		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT bannerImageURL, landingPageURL FROM ads", null);
			while(c.moveToNext()) {
				if(!c.isNull(0) && c.getString(0).length() > 0) {
					ImageCaching.cacheURL(ctx, c.getString(0), null);
				}

				if(!c.isNull(1) && c.getString(1).length() > 0) {
					ImageCaching.cacheURL(ctx, c.getString(1), null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}

		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT imageURL FROM adCreatives", null);
			while(c.moveToNext()) {
				if(!c.isNull(0) && c.getString(0).length() > 0) {
					ImageCaching.cacheURL(ctx, c.getString(0), null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}
	}

	/**
	 * Inserts one creative under ad adId, then its regions under the new creative rowid. The
	 * length check only counts keys: name, image_url, width and height must all be present, or
	 * getString/getDouble throw and the caller's transaction rolls back.
	 */
	private static void synchronizeAdCreative(Context ctx, SQLiteDatabase db, long adId, JSONObject creative) throws Exception {
		if(creative.length() < 4) {
			// Not enough information to parse, skip row
			return;
		}
        
		if(db == null) {
			db = getDatabase(ctx);
		}
        
		db.execSQL("INSERT INTO adCreatives (adId, name, imageURL, width, height) values (?, ?, ?, ?, ?)",
				new String[] { Long.toString(adId), creative.getString("name"), creative.getString("image_url"), Double.toString(creative.getDouble("width")), Double.toString(creative.getDouble("height")) });
		// The creative's rowid is read back so its regions can reference it through adCreativeId.
		Cursor c = db.rawQuery("SELECT last_insert_rowId()", null);
		c.moveToFirst();
		long creativeRowid = c.getLong(0); 
        
		JSONArray regions = creative.optJSONArray("regions");
		if(regions != null) {
			for(int i = 0; i < regions.length(); i++) {
				JSONObject region = regions.optJSONObject(i);
				synchronizeAdRect(ctx, db, creativeRowid, region, true);
			}
		}
	}

	/**
	 * Writes one region into adCreativeRects keyed by creative rowid when isCreativeRect is true,
	 * otherwise into adRects keyed by ad rowid. Table and column names come only from these two
	 * literal choices, and all six values are bound as strings. A missing x, y, width, height or
	 * action throws.
	 */
	private static void synchronizeAdRect(Context ctx, SQLiteDatabase db, long adRowId, JSONObject region, boolean isCreativeRect) throws Exception {
		String tableName = isCreativeRect ? "adCreativeRects" : "adRects";
		String adIdColumn = isCreativeRect ? "adCreativeId" : "adId";
		if(db == null) {
			db = getDatabase(ctx);
		}
		db.execSQL("INSERT INTO " + tableName + " (" + adIdColumn + ", x, y, width, height, action) values (?, ?, ?, ?, ?, ?)",
				new String[] { Long.toString(adRowId), Double.toString(region.getDouble("x")), Double.toString(region.getDouble("y")),
								Double.toString(region.getDouble("width")), Double.toString(region.getDouble("height")), region.getString("action") });
	}

	/**
	 * Rebuilds activeAds and totalBias from every row whose live is nonzero; for biases 3, 5 and
	 * 2, totalBias becomes 10. On a query error, the list keeps the rows read before the failure.
	 */
	public static void reload(Context ctx) {
		activeAds = new ArrayList<Ad>();
		totalBias = 0;
        
		Cursor c = null;
		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE live <> 0", null);
			while(c.moveToNext()) {
				Ad a = new Ad();
				a.rowid = c.getLong(0);
				a.bannerImageURL = c.getString(1);
				a.vendor = c.getString(2);
				a.landingPageURL = c.getString(3);
				a.exhibitorId = c.getString(4);
				a.serverId = c.getString(5);
				a.type = c.getString(6);
				a.isFavorite = c.getInt(7) != 0;
				a.isLive = c.getInt(8) != 0;
				a.bias = c.getInt(9);
				a.action = c.getString(10);
                
				activeAds.add(a);
    			totalBias += a.bias;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads one ad by rowid without the live filter; returns null when no row matches or the query
	 * fails.
	 */
	public static Ad load(Context ctx, long rowid) {
		Ad a = null;

		Cursor c = null;
		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE rowid = ?", new String[] { Long.toString(rowid) });
			if(c.moveToFirst()) {
				a = new Ad();
				a.rowid = c.getLong(0);
				a.bannerImageURL = c.getString(1);
				a.vendor = c.getString(2);
				a.landingPageURL = c.getString(3);
				a.exhibitorId = c.getString(4);
				a.serverId = c.getString(5);
				a.type = c.getString(6);
				a.isFavorite = c.getInt(7) != 0;
				a.isLive = c.getInt(8) == 0 ? false : true;
				a.bias = c.getInt(9);
				a.action = c.getString(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return a;
	}

	/**
	 * Returns the creatives stored under the ad rowid; the array is empty, not null, when there
	 * are none or the query fails.
	 */
	public static AdCreative[] loadCreatives(Context ctx, long adRowId) {
		ArrayList<AdCreative> creatives = new ArrayList<AdCreative>();
		Cursor c = null;

		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT rowid, name, imageURL, width, height FROM adCreatives WHERE adId = ?", new String[] { Long.toString(adRowId) });
			while(c.moveToNext()) {
				AdCreative creative = new AdCreative();
				creative.rowid = c.getLong(0);
				creative.name = c.getString(1);
				creative.image_url = c.getString(2);
				creative.width = c.getDouble(3);
				creative.height = c.getDouble(4);
				creatives.add(creative);   
			}
		} catch (Exception e) {
	        e.printStackTrace();
	        FMApplication.handleSilentException(e);
	    } finally {
			if(c != null) {
				c.close();
			}
		}

		AdCreative[] r = new AdCreative[creatives.size()];
		return creatives.toArray(r);
	}
    
	/**
	 * Counts creatives for ad.rowid; any failure, including a null ad inside the try, yields 0.
	 */
	public static long creativesCount(Context ctx, Ad ad) {
		long count = 0;
		Cursor c = null;

		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT count(rowid) FROM adCreatives WHERE adId = ?", new String[] { Long.toString(ad.rowid) });
			if(c.moveToFirst()) {
				count = c.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return count;
	}
    
	/**
	 * Regions with a null or empty action are dropped, so only actionable areas come back;
	 * getAdCreativeRects applies no such filter.
	 */
	public static AdRect[] getAdRects(Context ctx, Ad ad) {
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		Cursor c = null;

		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[] { Long.toString(ad.rowid) });
			while(c.moveToNext()) {
				AdRect rect = new AdRect();
				rect.x = c.getDouble(0);
				rect.y = c.getDouble(1);
				rect.width = c.getDouble(2);
				rect.height = c.getDouble(3);
				rect.action = c.getString(4);
				if(rect.action != null && rect.action.length() > 0) {
					rects.add(rect);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}

		AdRect[] r = new AdRect[rects.size()];
		return rects.toArray(r);
	}
    
    
	/**
	 * Returns every region stored under the creative's rowid, as an empty array when there are
	 * none or on error.
	 */
	public static AdRect[] getAdCreativeRects(Context ctx, AdCreative creative) {
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		Cursor c = null;

		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery("SELECT x, y, width, height, action FROM adCreativeRects WHERE adCreativeId = ?", new String[] { Long.toString(creative.rowid) });
			while(c.moveToNext()) {
				AdRect rect = new AdRect();
				rect.x = c.getDouble(0);
				rect.y = c.getDouble(1);
				rect.width = c.getDouble(2);
				rect.height = c.getDouble(3);
				rect.action = c.getString(4);
				rects.add(rect);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}

		AdRect[] r = new AdRect[rects.size()];
		return rects.toArray(r);
	}
    
	/**
	 * Runs any query against the ad database and reports whether it yields at least one row; an
	 * error yields false.
	 */
	public static boolean queryHasResults(Context ctx, String query, String[] args) {
		boolean r = false;
		Cursor c = null;

		try {
			SQLiteDatabase db = getDatabase(ctx);
			c = db.rawQuery(query, args);
			r = c.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if(c != null) {
				c.close();
			}
		}

		return r;
	}
    
	/**
	 * Weighted random choice. With biases 3, 5 and 2, totalBias is 10 and rand falls in 0..9. For
	 * rand 4, it drops to 1 after the first ad and to -4 after the second, so the second ad is
	 * returned.
	 */
	public static Ad getNextAd(Context ctx) {
		if(activeAds == null) {
			reload(ctx);
		}
		// Returns null when nothing is live or the live biases sum to 0, since nextInt requires a
		// positive bound.
		if(totalBias == 0 || activeAds.size() == 0) {
			return null;
		}
        
		if(adGenerator == null) {
			adGenerator = new Random();
		}

		// Weighted random pick by bias
		int rand = adGenerator.nextInt(totalBias);
		for(int i = 0; i < activeAds.size(); i++) {
			Ad a = activeAds.get(i);
			rand -= a.bias;
			// Once rand is negative, ads without a banner are passed over and the next ad that has
			// one is returned, whatever its bias. If none follows, the last ad is returned even
			// when its banner is empty.
			if(rand < 0 && a.bannerImageURL != null && a.bannerImageURL.length() > 0) {
				return a;
			}
		}

		// If we reach this point, return the last ad in the list
		return activeAds.get(activeAds.size() - 1);
	}
}
