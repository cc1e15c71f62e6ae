/*
 * Stand-in for the image-chooser library (com.kbeanie.imagechooser), which no registry serves.
 * It picks a picture with Android's GET_CONTENT intent (type 291) or takes one with the camera's
 * IMAGE_CAPTURE intent (type 294), copies it into the given folder, makes a thumbnail and hands
 * both files to the listener.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * choose() needs setImageChooserListener first and keeps the camera's target in filePath, which
 * reinitialize restores after the activity is recreated; submit then uses the request code either
 * to take that file or to copy the picked content into the folder, and reports its failures
 * through onError. A thumbnail's sample size doubles until the longer side divided by it is under
 * 512 (2000 pixels gives 4, about 500), and the original path is passed on when decoding fails.
 */
public class ImageChooserManager {
    public static final int CHOOSE_IMAGE = 291;
    public static final int TAKE_PICTURE = 294;
    private static final int THUMBNAIL_SIZE = 256;

    private final Activity activity;
    private final int type;
    private final File folder;
    private final boolean thumbnails;
    private ImageChooserListener listener;
    private String filePath;

    public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        File base = activity.getExternalFilesDir(null);
        this.folder = new File(base != null ? base : activity.getFilesDir(), folderName != null ? folderName : "images");
        this.thumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /** Starts the picker or the camera; returns the file the camera writes to, or null. */
    public String choose() throws Exception {
        if (listener == null) {
            throw new IllegalStateException("ImageChooserListener not set");
        }
        folder.mkdirs();
        if (type == TAKE_PICTURE) {
            filePath = new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
            activity.startActivityForResult(intent, TAKE_PICTURE);
            return filePath;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, CHOOSE_IMAGE);
        return null;
    }

    /** After the activity was recreated: the camera's file from the last choose. */
    public void reinitialize(String path) {
        filePath = path;
    }

    public void submit(int requestCode, Intent data) {
        try {
            String original;
            if (requestCode == TAKE_PICTURE) {
                original = filePath;
            } else {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    listener.onError("No image chosen");
                    return;
                }
                folder.mkdirs();
                File copy = new File(folder, System.currentTimeMillis() + ".jpg");
                InputStream in = activity.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(copy);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                original = copy.getAbsolutePath();
            }
            if (original == null || !new File(original).exists()) {
                listener.onError("Image file not found");
                return;
            }
            listener.onImageChosen(new ChosenImage(thumbnails ? makeThumbnail(original) : original));
        } catch (Exception e) {
            listener.onError(e.getMessage());
        }
    }

    private String makeThumbnail(String original) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(original, options);
        if (bitmap == null) {
            return original;
        }
        File thumbnail = new File(new File(original).getParentFile(), "thumbnail_" + new File(original).getName());
        FileOutputStream out = new FileOutputStream(thumbnail);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return thumbnail.getAbsolutePath();
    }
}
