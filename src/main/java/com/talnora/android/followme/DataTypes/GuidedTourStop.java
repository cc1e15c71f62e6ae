/*
 * One stop of a guided tour, with a lazily loaded list of image and audio assets read from
 * tourStopAssets by this stop's serverId. Loading the asset list also starts caching each asset's
 * image, while audio is cached only on request through cacheAudioFiles. The counting and caching
 * methods iterate the asset list directly, so it must be loaded first, as
 * GuidedTour.refreshTourStops does for each stop it creates.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;

import java.util.ArrayList;

public class GuidedTourStop {
    public String serverId;
    public String name;
    public String description;
    public String submissionId;
    public String position;
    public String exhibitorId;
    public String boothId;
    /**
     * Set by GuidedTour from boothId; null when there is no boothId or the lookup threw.
     */
    public Booth booth;
  
    private ArrayList<GuidedTourStopAsset> tourStopAssets;

    public ArrayList<GuidedTourStopAsset> getTourStopAssets(Context ctx) {
        if (this.tourStopAssets == null) {
            refreshTourStopAssets(ctx);
        }
        return this.tourStopAssets;
    }

    /**
     * Replaces any earlier list, so repeated calls do not accumulate duplicates.
     */
    public void refreshTourStopAssets(Context ctx) {
        tourStopAssets = new ArrayList<GuidedTourStopAsset>();
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, description, imageURL, audioURL " +
                "FROM tourStopAssets WHERE tourStopId = ?", new String[] {this.serverId});
        while (c.moveToNext()) {
            GuidedTourStopAsset tourStopAsset = new GuidedTourStopAsset();
            tourStopAsset.serverId = c.getString(c.getColumnIndex("serverId"));
            tourStopAsset.description = c.getString(c.getColumnIndex("description"));
            // Spaces become %20, so the stored URL is the encoded form used for fetching and cache
            // lookups; for example, 'a b.jpg' becomes 'a%20b.jpg'.
            if (!c.isNull(c.getColumnIndex("imageURL"))) {
              tourStopAsset.imageURL = c.getString(c.getColumnIndex("imageURL"));
              try {
                  tourStopAsset.imageURL = tourStopAsset.imageURL.replace(" ", "%20");
              } catch (Exception e) {}
            }
            if (!c.isNull(c.getColumnIndex("audioURL"))) {
              tourStopAsset.audioURL = c.getString(c.getColumnIndex("audioURL"));
              try {
                  tourStopAsset.audioURL =  tourStopAsset.audioURL.replace(" ", "%20");
              } catch (Exception e) {}
            }

            // Images are fetched eagerly as assets load, and only when not already cached.
            tourStopAsset.cacheImage(ctx);
            tourStopAssets.add(tourStopAsset);
        }
    }

    public void cacheAudioFiles(Context ctx, ImageCaching.Delegate delegate) {
        for (GuidedTourStopAsset tourStopAsset: this.tourStopAssets) {
            tourStopAsset.cacheAudioFile(ctx, delegate);
        }
    }

    /**
     * Counts assets whose audio ImageCaching reports as downloaded; assets without an audio URL
     * never count.
     */
    public int getCachedAudioFileCount(Context ctx) {
        int cachedAudioFiles = 0;
        for (GuidedTourStopAsset asset: this.tourStopAssets) {
            if (asset.isAudioFileCached(ctx)) {
                cachedAudioFiles += 1;
            }
        }
        return cachedAudioFiles;
    }

    public int getAudioFileCount() {
        int audioFiles = 0;
        for (GuidedTourStopAsset asset: this.tourStopAssets) {
            if (asset.hasAudioFile()) {
                audioFiles += 1;
            }
        }
        return audioFiles;
    }

    public boolean hasBooth () {
        return this.booth != null;
    }

    /**
     * The booth number serves as the display name, or null without a booth.
     */
    public String getBoothName(Context ctx) {
        return booth != null ? booth.number : null;
    }

    /**
     * An empty exhibitorId counts as no exhibitor.
     */
    public boolean hasExhibitor () {
        return exhibitorId != null && exhibitorId.length() != 0;
    }

    /**
     * Returns an empty string when there is no exhibitorId or no matching exhibitors row, so
     * callers always get a string.
     */
    public String getExhibitorName(Context ctx) {
        String exhName = "";
        if (exhibitorId != null) {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", 
                new String[] {exhibitorId});
            if (c.moveToFirst()) {
                exhName = c.getString(c.getColumnIndex("name"));
            }
        }

        return exhName;
    }
}
