/*
 * A guided tour whose ordered stops load lazily from the tourStops table, and each stop loads its
 * assets as it is created. Images and audio go through ImageCaching, keyed by URL. Purchase state
 * comes from GuidedToursHelper: a tour with a productId is premium and is owned only if that SKU
 * is in the owned list. Call getTourStops or refreshTourStops before the audio count and caching
 * methods, which iterate the loaded list.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.graphics.Bitmap;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.GuidedToursHelper;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

public class GuidedTour {
    public String serverId;
    public long rowId;
    public String productId;
    private String imageUrl;
    public String name;
    public String description;

    private ArrayList<GuidedTourStop> tourStops;

    /**
     * Stores the URL, and when a context is given also starts caching the image; a null ctx only
     * records the URL.
     */
    public void setTourImageUrl (Context ctx, String tourImageUrl) {
        this.imageUrl = tourImageUrl;
        if (ctx != null && tourImageUrl != null) {
            ImageCaching.cacheURL(ctx, tourImageUrl, null);
        }
    }

    public boolean isTourImageCached (Context ctx) {
        if(this.imageUrl != null)
            return ImageCaching.imageDownloaded(ctx, this.imageUrl);
        return false;
    }

    public Bitmap getTourImage(Context ctx) {
        return ImageCaching.imageForURL(ctx, this.imageUrl, false);
    }

    /**
     * Loads on first use only; after that the same list is returned until refreshTourStops runs
     * again.
     */
    public ArrayList<GuidedTourStop> getTourStops(Context ctx) {
        if (this.tourStops == null) {
            refreshTourStops(ctx);
        }
        return this.tourStops;
    }

    /**
     * Replaces the list, then fills it with stops whose tourId equals this tour's serverId, in
     * position order. Each stop also loads its assets and starts caching their images, so this
     * runs one asset query per stop.
     */
    public void refreshTourStops(Context ctx) {
        this.tourStops = new ArrayList<GuidedTourStop>();
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, submissionId, position, " +
                "exhibitorId, boothId, rowId FROM tourStops WHERE tourId = ? ORDER BY position",
            new String[] {this.serverId});
        while (c.moveToNext()) {
            GuidedTourStop tourStop = new GuidedTourStop();
            tourStop.serverId = c.getString(c.getColumnIndex("serverId"));
            tourStop.name = c.getString(c.getColumnIndex("name"));
            tourStop.description = c.getString(c.getColumnIndex("description"));
            tourStop.submissionId = c.getString(c.getColumnIndex("submissionId"));
            tourStop.position = c.getString(c.getColumnIndex("position"));
            tourStop.exhibitorId = c.getString(c.getColumnIndex("exhibitorId"));
            tourStop.boothId = c.getString(c.getColumnIndex("boothId"));
            // If the booth lookup throws, boothId is cleared and booth stays null, so the stop
            // still loads.
            if (tourStop.boothId != null) {
                try {
                    tourStop.booth = Booth.getBoothMatching(ctx, "WHERE serverId = ?",
                            new String[] {tourStop.boothId});
                } catch (Exception e) {
                    tourStop.boothId = null;
                }
            }

            tourStop.refreshTourStopAssets(ctx);
            this.tourStops.add(tourStop);
        }
    }

    /**
     * Sums the per-stop counts of assets that have an audio URL.
     */
    public int getAudioFileCount() {
        int totalAudioFiles = 0;
        for (GuidedTourStop tourStop: tourStops) {
            totalAudioFiles += tourStop.getAudioFileCount();
        }
        return totalAudioFiles;
    }

    /**
     * Counts only the files ImageCaching reports as downloaded; set against getAudioFileCount it
     * gives progress, for example 3 of 5.
     */
    public int getCachedAudioFileCount(Context ctx) {
        int totalCachedAudioFiles = 0;
        for (GuidedTourStop tourStop: tourStops) {
            totalCachedAudioFiles += tourStop.getCachedAudioFileCount(ctx);
        }
        return totalCachedAudioFiles;
    }

    /**
     * Logs the action once, then asks every stop to cache its audio, handing the delegate to
     * ImageCaching for each file.
     */
    public void cacheAudioFiles(Context ctx, ImageCaching.Delegate delegate) {
        UserDatabase.logAction(ctx, "Guided Tour Cache All Assets", serverId);
        for (GuidedTourStop tourStop: tourStops) {
            tourStop.cacheAudioFiles(ctx, delegate);
        }
    }

    /**
     * A non-empty productId marks an in-app purchase; null or empty means free.
     */
    public boolean isPremium() {
        return (productId != null) && (productId.length() > 0);
    }

    public int getTourStopCount() {
        return (tourStops != null) ? tourStops.size() : 0;
    }

    /**
     * Only a null productId is owned without a lookup; an empty string is looked up among the
     * owned SKUs like any other. A null SKU list means not owned.
     */
    public boolean isTourOwned() {
        if (productId != null) {
            List<String> skus = GuidedToursHelper.getOwnedSkus();
            return skus != null && skus.contains(productId);
        } else {
            return true; // no in-app purchase is required, so say we "own" it
        }
    }

    /**
     * Null for free tours; otherwise the price GuidedToursHelper reports for productId.
     */
    public String getPrice() {
        return isPremium() ? GuidedToursHelper.getPrice(productId) : null;
    }
}
