/*
 * Maps remote image URLs to local copies and hands back bitmaps, sizes or URIs for them. Each
 * lookup checks files bundled in the app assets under cache/ first, named by fileNameFromURL. It
 * then checks the map of earlier downloads, and otherwise either downloads on the calling thread
 * or queues the URL for one background thread started on first use. The queue, the per-URL
 * listener lists and the download map are static and shared, and most access to them goes through
 * the class lock. Most entry points call initialize first; deleteImage and addDelegate do not, so
 * they expect an earlier call to have done it. After each download the map is written to
 * ImageCache.obj, so it survives restarts.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCaching {
    /**
     * Pending download queue. Index 0 is downloaded next, and high-priority requests are inserted
     * there. The list is also the monitor the worker thread waits on.
     */
    private static ArrayList<String> urlsToCache;
    /**
     * Listeners waiting on each URL. The list is dropped once the URL succeeds, after calling
     * them, or when the fetch returns nothing, without calling them.
     */
    private static Hashtable<String, ArrayList<Delegate>> downloadingDelegates;
    /**
     * Source URL to file name inside downloadsPath, loaded from and saved to persistentCacheFile.
     */
    private static Hashtable<String, String> downloadedUrls;

    private static File downloadsPath;
    private static File persistentCacheFile;

    /**
     * Single worker thread. It is created once and never cleared, so at most one runs per process.
     */
    private static Thread backgroundThread;

    /**
     * Callback for when a URL's image has been saved locally. It runs on whichever thread did the
     * download, either the worker or a caller that asked to wait, and the class lock is held
     * during the call.
     */
    public interface Delegate {

        public void imageCached(String url);

    }

    public synchronized static void cacheURL(Context ctx, String url, Delegate delegate) {
        cacheURL(ctx, url, delegate, false);
    }

    public synchronized static void cacheHighPriorityURL(Context ctx, String url, Delegate delegate) {
        cacheURL(ctx, url, delegate, true);
    }

    /**
     * Queues a URL unless a bundled asset or an earlier download already covers it. A URL that is
     * still queued is added again, so it may be fetched twice, and listeners registered for it are
     * only called by the first success.
     */
    private synchronized static void cacheURL(Context ctx, String url, Delegate delegate, boolean highPriority) {


        initialize(ctx);

        try {
            String fileName = fileNameFromURL(url);
            // AssetManager.open throws when the asset is missing, so reaching the null check means
            // a bundled copy exists and nothing is queued.
            InputStream inputStream = ctx.getAssets().open("cache/" + fileName);
            if (inputStream != null) {
                return;
            }
        } catch (Exception e) {
        }

        if (downloadedUrls != null && downloadedUrls.get(url) != null) {
            // the url is already downloaded, do nothing
            return;

        } else {
            // queue the url
            if (highPriority) {
                // Goes to the front, so the worker takes it before any earlier normal requests.
                urlsToCache.add(0, url);
            } else {
                urlsToCache.add(url);
            }

            // notify urlsToCache waiting thread
            try {
                // notify must be called while holding the urlsToCache monitor; it wakes the worker
                // if it is blocked in its wait loop.
                synchronized (urlsToCache) {
                    urlsToCache.notify();
                }
            } catch (Exception e) {
            }

            // Listeners are only stored when the URL was actually queued. For assets or earlier
            // downloads the method returns above, and the listener is never called.
            if (delegate != null) {
                ArrayList<Delegate> delegateList = downloadingDelegates.get(url);
                if (delegateList == null) {
                    delegateList = new ArrayList<Delegate>();
                    downloadingDelegates.put(url, delegateList);
                }

                // Add this delegate to the list of delegates
                delegateList.add(delegate);
            }
            fireBackgroundThread();
        }
    }

    /**
     * Starts the worker on the first queued URL. The worker drains the queue, then waits on
     * urlsToCache until something is added. The loop around wait re-checks for emptiness after
     * every wake-up, and the thread never exits.
     */
    synchronized static void fireBackgroundThread() {
        // start the background thread if needed
        if (backgroundThread == null) {
            backgroundThread = new Thread(new Runnable() {

                public void run() {
                    while (true) {

                        // downloadImage runs here without the class lock, so callers can keep
                        // queueing while a download is in progress.
                        downloadQueuedImages();

                        synchronized (urlsToCache) {
                        while (urlsToCache.isEmpty()) {
                            // wait for something to be put in urlsToCache
                            try {
                                    urlsToCache.wait();
                            } catch (Exception e) {
                            }
                        }
                        }
                    }

                }

            });
            backgroundThread.start();
        }

    }

    /**
     * Removes and returns the head of the queue under the class lock, or null when it is empty,
     * which ends the loop in downloadQueuedImages.
     */
    private synchronized static String dequeueURL() {
        String retVal;
        if (urlsToCache.size() > 0) {
            retVal = urlsToCache.get(0);
            urlsToCache.remove(0);
        } else {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, two
     * characters per byte (32 in all). Returns null if MD5 is unavailable.
     */
    private static String computeMD5(String input) {
        String retVal;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(input.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < digest.getDigestLength(); i++) {


                // Maps a signed byte to 0..255 and pads it to two digits: byte -1 becomes 255 and
                // "ff", and byte 10 becomes "a" and then "0a".
                String hexString = Integer.toHexString( (hash[i]<0) ? hash[i]+256 : hash[i] );
                if(hexString.length() == 1)
                    sb.append('0');
                sb.append(hexString);
            }
            retVal = sb.toString();
        } catch (Exception e) {
            retVal = null;
        }

        return retVal;
    }

    private static void downloadQueuedImages() {
        String url;
        while ((url = dequeueURL()) != null) {
            // download URL
            downloadImage(url);
        }
    }

    /**
     * Builds the cache file name from the MD5 of the full URL plus the text after the last dot, so
     * a URL ending "/img/a.png" gives hash + ".png". With no dot after the last slash, as in
     * "/img/photo", the extension is empty and the name ends in a bare dot. Question marks are
     * removed but not what follows them, so "a.jpg?w=10" gives the extension "jpgw=10".
     */
    private static String fileNameFromURL(String url) {
        // take everything after the last dot in the path as the file extension
        String extension = url.substring(url.lastIndexOf(".") + 1);
        if (url.lastIndexOf(".") < url.lastIndexOf("/")) {
            extension = "";
        }
        extension = extension.replaceAll("\\?", "");

        return computeMD5(url) + "." + extension;
    }

    /**
     * Downloads on the calling thread, saves the bytes under the hashed name in downloadsPath,
     * records the file, notifies listeners and persists the map. Returns only the file name, not
     * the full path, or null on failure.
     */
    private static String downloadImage(String url) {
        String localURL;
        try {
            byte[] contents = downloadURL(url);
            if (contents != null) {
                File imageFile = new File(downloadsPath, fileNameFromURL(url));
                // An existing file of the same name is kept and then truncated and overwritten by
                // the stream.
                imageFile.createNewFile();
                OutputStream os = new FileOutputStream(imageFile);
                os.write(contents);
                os.close();
                localURL = imageFile.getName();

                // Recorded before notifying, so a listener that looks the URL up again, as
                // ImageViewHelper does, finds the file.
                addFileToCache(url, imageFile.getName());
                notifyDelegatesOfURL(url);
                // Rewrites the whole map file after every successful download.
                writeToDisk();
            } else {
                removeDelegatesOfURL(url);
                localURL = null;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            localURL = null;
        }

        return localURL;
    }

    private synchronized static void addFileToCache(String url, String fileName) {
        downloadedUrls.put(url, fileName);
    }

    /**
     * Calls each listener in registration order, then drops the list, so a listener fires at most
     * once per download. This runs under the class lock, so a listener that blocks holds up every
     * other synchronized call here.
     */
    private synchronized static void notifyDelegatesOfURL(String url) {
        ArrayList<Delegate> delegateList = downloadingDelegates.get(url);
        if (delegateList != null) {
            for (Delegate del : delegateList) {
                del.imageCached(url);
            }
            downloadingDelegates.remove(url);
        }
    }

    private synchronized static void removeDelegatesOfURL(String url) {
        downloadingDelegates.remove(url);
    }

    /**
     * Detaches a listener from every pending URL; ArrayList.remove drops only its first
     * registration in each list.
     */
    synchronized static void removeDelegate(Delegate delegate) {
        for (ArrayList<Delegate> value : downloadingDelegates.values()) {
            value.remove(delegate);
        }
    }

    /**
     * Returns the bare file name; callers join it with downloadsPath.
     */
    private synchronized static String fileFromCache(String url) {
        return downloadedUrls.get(url);
    }

    /**
     * Returns the pixel size without decoding pixels, because inJustDecodeBounds is set. A missing
     * asset throws and falls through to the download map. If there is no download yet, it either
     * queues the URL and returns null, or downloads now when waitTillLoaded is set.
     */
    public static Point imageDimensionsForURL(Context ctx, String urlToRetrieve, boolean waitTillLoaded, boolean highPriority) {
        Point retVal;
        if (urlToRetrieve == null || urlToRetrieve.length() == 0) {
            return null;
        }

        initialize(ctx);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inJustDecodeBounds = true;

        retVal = new Point();
        InputStream inputStream = null;
        try {
            // Check if the file is in assets
            inputStream = ctx.getAssets().open("cache/" + fileNameFromURL(urlToRetrieve));
            BitmapFactory.decodeStream(inputStream, null, options);
            retVal.set(options.outWidth, options.outHeight);
        } catch (Exception exc) {
            String filePath;
            exc.fillInStackTrace();

            if (inputStream != null) {
                IoUtils.closeSilently(inputStream);
            }

            filePath = fileFromCache(urlToRetrieve);
            if (filePath == null) {
                if (!waitTillLoaded) {
                    cacheURL(ctx, urlToRetrieve, null, highPriority);
                    return null;
                } else {
                    filePath = downloadImage(urlToRetrieve);
                    if (filePath == null) {
                        return null;
                    }
                }
            }

            // if reached here, then read the dimensions of the downloaded file
            BitmapFactory.decodeFile((new File(downloadsPath, filePath)).getAbsolutePath(), options);
            retVal.set(options.outWidth, options.outHeight);
        } finally {
            if (inputStream != null) {
                IoUtils.closeSilently(inputStream);
            }
        }
        return retVal;
    }

    public static Bitmap imageForURL(Context ctx, String urlToRetrieve, boolean waitTillLoaded) {
        return imageForURL(ctx, urlToRetrieve, waitTillLoaded, false);
    }

    /**
     * Defaults to calling System.gc before decoding.
     */
    public static Bitmap imageForURL(Context ctx, String urlToRetrieve, boolean waitTillLoaded, boolean highPriority) {
        return imageForURL(ctx, urlToRetrieve, waitTillLoaded, highPriority, false);
    }

    /**
     * Decodes the full bitmap with the same lookup order as imageDimensionsForURL. Returns null
     * for an empty URL, a URL only just queued, a failed download, or a decode that runs out of
     * memory twice.
     */
    public static Bitmap imageForURL(Context ctx, String urlToRetrieve, boolean waitTillLoaded, boolean highPriority, boolean disableGcCall) {
        Bitmap retVal;
        if (urlToRetrieve == null || urlToRetrieve.length() == 0) {
            return null;
        }

        initialize(ctx);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        InputStream inputStream = null;
        try {
            // Check if the file is in assets
            inputStream = ctx.getAssets().open("cache/" + fileNameFromURL(urlToRetrieve));
            retVal = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception exc) {
            String filePath;
            exc.fillInStackTrace();

            if (inputStream != null) {
                IoUtils.closeSilently(inputStream);
            }

            filePath = fileFromCache(urlToRetrieve);
            if (filePath == null) {
                if (!waitTillLoaded) {
                    cacheURL(ctx, urlToRetrieve, null, highPriority);
                    return null;
                } else {
                    filePath = downloadImage(urlToRetrieve);
                    if (filePath == null) {
                        return null;
                    }
                }
            }

            // if reached here, then return the decoded bitmap of the file
            try {
                if (!disableGcCall) {
                    // Runs a collection before the decode; callers decoding many images in a row
                    // can skip it with disableGcCall.
                    System.gc();
                }

                retVal = BitmapFactory.decodeFile((new File(downloadsPath, filePath)).getAbsolutePath(), options);
            } catch (OutOfMemoryError err) {
                // retry with a smaller pixel format
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                // ARGB_4444 uses 2 bytes per pixel instead of the 4 of the default ARGB_8888, so a
                // 1000x1000 image needs about 2 MB instead of 4 MB.
                try {
                    retVal = BitmapFactory.decodeFile((new File(downloadsPath, filePath)).getAbsolutePath(), options);
                } catch (OutOfMemoryError err2) {
                    err2.printStackTrace();
                    // Only the second failure is reported; the first leads to the smaller-format
                    // retry.
                    Rollbar.reportException(err2);
                    retVal = null;

                }
            }
        } finally {
            if (inputStream != null) {
                IoUtils.closeSilently(inputStream);
            }
        }

        return retVal;
    }

    /**
     * Resolves an image name or URL into a URI the Universal Image Loader can load. A name without
     * a scheme is looked up under assets screens/ and, failing that, turned into a URL on the
     * remote screens server. The result then goes through localURLForURL, falling back to the
     * remote URL itself while the download is pending.
     */
    public static Uri localURLForName(Context ctx, String name, boolean waitTillLoaded) {
        Uri retVal;
        if (!name.contains("://")) {
            // If the passed URL string doesn't contain ://, consider it to be a screen image
            retVal = screenImageUri(ctx, name);
            if (retVal == null && !name.contains("://")) {
                // If it's still not a URL (from loading the screens/ dir),
                // assume it's on the remote screens image server
                if (name.startsWith("media.example")) {
                    // A name that already starts with the server host only needs a scheme.
                    name = "http://" + name;
                } else {
                    name = "http://media.example/screens/" + name;
                }
            }
        } else {
            retVal = null;
        }
        if (retVal == null) {
            retVal = localURLForURL(ctx, name, waitTillLoaded);
            if (retVal == null) {
                retVal = Uri.parse(name); // no screen image and no local URL downloaded, use the original URL
            }
        }

        // Transform the file:///android_asset/ path to the assets:// that works with
        // the Universal Image Loader
        String retString = retVal.toString().replaceFirst(".*android_asset/", "assets://");
        if (!retString.contains("://")) {
            retString = "file://" + retString;
        }

        retVal = Uri.parse(retString);

        return retVal;
    }

    public static Uri localURLForURL(Context ctx, String urlToRetrieve, boolean waitTillLoaded) {
        Uri retVal;

        retVal = null;
        if (urlToRetrieve == null || urlToRetrieve.length() == 0) {
            return null;
        }

        initialize(ctx);
        InputStream inputStream = null;
        try {
            // Check if the file is in assets
            String fileName = fileNameFromURL(urlToRetrieve);
            inputStream = ctx.getAssets().open("cache/" + fileName);
            if (inputStream != null) {
                inputStream.close();
                return Uri.parse("file:///android_asset/cache/" + fileName);
            }
        } catch (Exception exc) {
            exc.fillInStackTrace();
        }

        String localPath = localPathForURL(ctx, urlToRetrieve, waitTillLoaded);

        if (localPath != null) {
            retVal = Uri.fromFile(new File(localPath));
        }

        return retVal;
    }

    /**
     * Checks assets screens/ for the name. Because open throws for a missing asset, a null result
     * comes from the catch.
     */
    public static Uri screenImageUri(Context ctx, String imageName) {
        Uri retVal;

        InputStream inputStream = null;
        try {
            inputStream = ctx.getAssets().open("screens/" + imageName);
            if (inputStream != null) {
                inputStream.close();
                retVal = Uri.parse("file:///android_asset/screens/" + imageName);
            } else {
                retVal = null;
            }
        } catch (Exception exc) {
            // Ignore the error--it's just a file reading error
            retVal = null;
        }

        return retVal;
    }

    /**
     * Returns the absolute path of the downloaded copy, or null, without looking in assets.
     * Without waitTillLoaded it queues the URL at normal priority with no listener and returns
     * null.
     */
    static String localPathForURL(Context ctx, String urlToRetrieve, boolean waitTillLoaded) {
        String retVal;

        retVal = null;

        initialize(ctx);

        String filePath;

        filePath = fileFromCache(urlToRetrieve);
        if (filePath == null) {
            if (!waitTillLoaded) {
                cacheURL(ctx, urlToRetrieve, null);
            } else {
                filePath = downloadImage(urlToRetrieve);
            }
        }

        if (filePath != null) {
            retVal = (new File(downloadsPath, filePath)).getAbsolutePath();
        }

        return retVal;
    }

    /**
     * Fetches the body with a GET and returns it only for HTTP 200. Any exception, including the
     * one HttpURLConnection throws on opening the stream of a 4xx or 5xx response, yields null.
     * Running out of memory while buffering also yields null.
     */
    private static byte[] downloadURL(String url) {
        byte[] retVal;

        retVal = null;

        try {
            // Connect to the web resource
            URL imageURL = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) imageURL.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Read the response as to determine its length and get its content
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            InputStream is = urlConnection.getInputStream();

            if (urlConnection.getResponseCode() == 200) {

                // Reads in 1 KB chunks into a buffer that starts at 1 KB and grows as bytes are
                // appended one at a time.
                byte[] imageData = new byte[1024];
                int numBytesRead;
                while ((numBytesRead = is.read(imageData)) > 0) {
                    for (int i = 0; i < numBytesRead; i++) {
                        baf.append((char) imageData[i]);
                    }
                }
                retVal = baf.toByteArray();
            }

        } catch (Exception e) {
            retVal = null;

        } catch (OutOfMemoryError oom) {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Sets up the shared state on first use; later calls only redo what is still null. Downloaded
     * files go to the app's private files directory, next to ImageCache.obj.
     */
    private synchronized static void initialize(Context ctx) {

        // Check for the downloadsPath variable
        if (downloadsPath == null) {
            downloadsPath = ctx.getFilesDir();
            persistentCacheFile = ctx.getFileStreamPath("ImageCache.obj");
            downloadingDelegates = new Hashtable<String, ArrayList<Delegate>>();
        }

        // Check if the urlsToCache variable is initialized
        if (urlsToCache == null) {
            urlsToCache = new ArrayList<String>();
        }

        // The map is restored with Java serialization. A missing or unreadable file, as on first
        // launch, starts an empty map.
        if (downloadedUrls == null) {
            File cacheFile = persistentCacheFile;
            try {
                InputStream is = new FileInputStream(cacheFile);
                ObjectInputStream ois = new ObjectInputStream(is);
                Object readObject = ois.readObject();
                if (readObject instanceof Hashtable) {
                    downloadedUrls = (Hashtable<String, String>) readObject;
                }
                ois.close();
                is.close();
            } catch (Exception exc) {
                downloadedUrls = new Hashtable<String, String>();
            }
        }
    }

    /**
     * Overwrites ImageCache.obj with the current map. Failures are ignored, so the in-memory map
     * stays the reference for this process.
     */
    private static synchronized void writeToDisk() {
        try {
            OutputStream os = new FileOutputStream(persistentCacheFile);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(downloadedUrls);
            oos.close();
            os.close();
        } catch (Exception exc) {

        }
    }

    /**
     * True if a bundled asset or a download record exists; the recorded file itself is not checked
     * on disk.
     */
    public static boolean imageDownloaded(Context ctx, String url) {
        boolean retVal;
        initialize(ctx);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        try {
            // Check if the file is in assets
            ctx.getAssets().open("cache/" + fileNameFromURL(url));
            retVal = true;
        } catch (Exception exc) {

            String filePath = fileFromCache(url);
            if (filePath == null) {
                retVal = false;
            } else {
                retVal = true;
            }

        }

        return retVal;
    }

    /**
     * Removes the record and the file; Context.deleteFile works in the same private files
     * directory that downloadsPath points to. The removal reaches ImageCache.obj only at the next
     * writeToDisk, which runs after a download.
     */
    public static void deleteImage(Context ctx, String url) {
        //delete the image, if present
        String localUrl = fileFromCache(url);
        downloadedUrls.remove(url);
        try {
            ctx.deleteFile(localUrl);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a listener without queueing anything, so it is called only if the URL is already
     * pending or is queued later and then succeeds. initialize must have run first, since
     * downloadingDelegates is created there.
     */
    public static void addDelegate(Delegate delegate, String url) {
        ArrayList<Delegate> delegateList = downloadingDelegates.get(url);
        if (delegateList == null) {
            delegateList = new ArrayList<Delegate>();
            downloadingDelegates.put(url, delegateList);
        }

        // Add the delegate to the list of delegates
        delegateList.add(delegate);
    }

    /**
     * Works like localURLForName but returns a string and skips the asset-path rewrite. When
     * nothing local exists, it queues the download and returns the remote URL as it is.
     */
    public static String localUrlForImageName(Context ctx, String imageName) {
        Uri imageUri = null;
        String retValue;
        if(!imageName.contains("://")) { //local screen image
            imageUri =  ImageCaching.screenImageUri(ctx, imageName);
            if(imageUri == null) {
                imageName = "http://media.example/screens/" + imageName;
            }
        }
        if(imageUri == null) {
            imageUri = ImageCaching.localURLForURL(ctx, imageName, false);
            if (imageUri == null) {
                imageUri =  Uri.parse(imageName);
                ImageCaching.cacheURL(ctx, imageName, null);
            }
        }

        if(imageUri != null)
            retValue=  imageUri.toString();
        else
            retValue =  Uri.parse(imageName).toString();

        return retValue;
    }
}
