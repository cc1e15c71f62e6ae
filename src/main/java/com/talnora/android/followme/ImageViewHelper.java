/*
 * Puts a cached remote image into an ImageView, waiting for the download when needed. loadImage
 * tries an immediate decode. If the image isn't local yet, a helper registers as an ImageCaching
 * listener and, when called back, decodes and sets the bitmap on the thread that created it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageViewHelper implements ImageCaching.Delegate {
    private Handler handler;
    /**
     * Holds each pending helper until its callback runs; imageCached removes it.
     */
    static ArrayList<ImageViewHelper> sImageViewsLoading;
    /**
     * Weak references, so a pending download does not keep the view or its context alive.
     */
    private WeakReference<Context> context;
    private WeakReference<ImageView> view;
    private String url;

    public static void loadImage(Context ctx, ImageView view, String urlToRetrieve)
    {
        if(sImageViewsLoading == null)
            sImageViewsLoading = new ArrayList<ImageViewHelper>();
        Bitmap bitmap = ImageCaching.imageForURL(ctx, urlToRetrieve, false);
        if(bitmap != null)
            finishLoadingImage(ctx, view, bitmap);
        else
        {
            ImageViewHelper delegate = new ImageViewHelper(ctx, view, urlToRetrieve);
            sImageViewsLoading.add(delegate);
            ImageCaching.cacheURL(ctx, urlToRetrieve, delegate);
        }
    }

    private static void finishLoadingImage(Context ctx, ImageView view, Bitmap bmp) {
        view.setImageBitmap(bmp);
        view.requestLayout();
    }

    private ImageViewHelper(Context ctx, ImageView view, String url) {
        context = new WeakReference<>(ctx);
        this.view = new WeakReference<>(view);
        this.url = url;
        // Binds to the constructing thread's Looper, so loadImage must run on a thread that has
        // one, normally the UI thread.
        handler = new Handler();
    }
    @Override
    public void imageCached(final String url) {
        final Context ctx = context.get();
        final ImageView imageView = view.get();
        // The callback arrives on the download thread, so the view is only touched inside the
        // posted Runnable. If the view or context is gone, nothing is posted.
        if(view.get() != null && context.get() != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishLoadingImage(ctx, imageView, ImageCaching.imageForURL(ctx, url, false));
                }
            });
        sImageViewsLoading.remove(this);
    }
}
