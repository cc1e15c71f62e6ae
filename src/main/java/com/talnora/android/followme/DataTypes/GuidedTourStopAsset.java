/*
 * A tour stop asset whose image and audio are both downloaded and checked through ImageCaching by
 * URL. The caching methods skip the download when there is no URL or when ImageCaching already
 * returns something for it.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.graphics.Bitmap;

import com.talnora.android.followme.ImageCaching;

public class GuidedTourStopAsset {
    public String serverId;
    public String description;
    public String imageURL;
    public String audioURL;

    public void cacheImage(Context ctx) {
        if ((this.imageURL != null) && (ImageCaching.imageForURL(ctx, this.imageURL, false) == null))
            ImageCaching.cacheURL(ctx, this.imageURL, null);
    }

    public void cacheAudioFile(Context ctx, ImageCaching.Delegate delegate) {
        // audio files are stored in the image cache
        if ((this.audioURL != null) && (ImageCaching.imageForURL(ctx, this.audioURL, false) == null))
            ImageCaching.cacheURL(ctx, this.audioURL, delegate);
    }

    /**
     * False when the asset has no audio URL, so it matches hasAudioFile in GuidedTourStop's
     * counts.
     */
    public boolean isAudioFileCached(Context ctx) {
        return this.audioURL != null && ImageCaching.imageDownloaded(ctx, this.audioURL);
    }

    public boolean hasAudioFile() {
        return this.audioURL != null;
    }

    public boolean isImageCached (Context ctx) {
        if(this.imageURL != null)
            return ImageCaching.imageDownloaded(ctx, this.imageURL);
        return false;
    }

    /**
     * Null both when there is no image URL and when ImageCaching has nothing for it.
     */
    public Bitmap getCachedImage (Context ctx) {
        return this.imageURL != null ? ImageCaching.imageForURL(ctx, this.imageURL, false) : null;
    }

    public String getImageUrl() {
        return this.imageURL;
    }
}
