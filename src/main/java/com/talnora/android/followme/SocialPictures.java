/*
 * Shows a pull-to-refresh grid of photos fetched as JSON from the sync server, opens a detail view
 * when a photo is tapped, and lets the user pick or take a picture, caption it and hand it to an
 * upload activity. A refresh runs GetPhotosTask off the main thread after a connectivity check.
 * Its result replaces the static photos list, and PhotoGalleryAdapter shows a growing window of
 * that list, widened by onScroll through the static numPhotosToLoad. Camera and chooser results
 * come back as local broadcasts sent by the static helpers and handled by mMessageReceiver, which
 * leads to the caption dialog and then to uploadPhoto. initView must run before refreshGallery
 * touches swipeView and gridview, and the receivers registered in the constructor stay until
 * unregisterReceivers is called.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialPictures extends Page implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    protected String title;
    protected GetPhotosTask getPhotosTask;
    /**
     * Static, so the list outlives this page and is shared by every instance. GetPhotosTask
     * replaces it whole rather than editing it, and it is null until the first fetch finishes.
     */
    public static ArrayList<GalleryPhoto> photos;
    protected static DisplayImageOptions galleryDisplayImageOptions;
    protected DisplayImageOptions options;
    protected static int numPhotosToLoad = 0;
    public static final int INITIAL_PHOTOS_TO_LOAD = 50;
    protected SwipeRefreshLayout swipeView;
    protected ImageLoader imageLoader;
    protected PhotoGalleryAdapter adapter;
    GridView gridview;
    private static final int PHOTO_PREVIEW_SIZE = 300;
    protected AlertDialog captionPictureDialog;
    protected Uri mUri;
    /**
     * These are filled from SyncEngine.localizeString in the constructor. Being static, every
     * instance shares the values written by the most recent construction.
     */
    private static String PICTURE_CHOOSE;
    private static String PICTURE_TAKE;
    private static String INSTAGRAM_POST;
    private static final String CAMERA_MENU_ITEM = "Camera";
    private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";

    public static final String UPDATE_SOCIAL_PICTURES = "updateSocialPictures";
    public static final String TAKE_SOCIAL_PICTURE = "takeSocialPicture";
    public static final String CHOOSE_SOCIAL_PICTURE = "chooseSocialPicture";

    public SocialPictures(Page.ParentController parentController, String title) {
        super(parentController);
        this.title = title;

        // The image loader is a shared singleton and is initialized again each time a page is
        // built. The three receivers registered below live until unregisterReceivers.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        PICTURE_CHOOSE = SyncEngine.localizeString(getContext(), "Choose Picture...");
        PICTURE_TAKE = SyncEngine.localizeString(getContext(), "Take Picture...");
        INSTAGRAM_POST = SyncEngine.localizeString(getContext(), "Post to Instagram");

        // One receiver serves all three actions, and onReceive tells them apart by the action
        // string.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(UPDATE_SOCIAL_PICTURES));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(CHOOSE_SOCIAL_PICTURE));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(TAKE_SOCIAL_PICTURE));
    }

    /**
     * The image Uri travels as a string extra and is parsed back here. When the extra is absent,
     * null is passed and each handler picks its own fallback.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(UPDATE_SOCIAL_PICTURES)) {
                // The caption dialog is dismissed before the refresh, so one left open does not
                // stay over the refreshed gallery.
                dismissCaptionDialog();
                update();
            }
            else if(intent.getAction().equals(CHOOSE_SOCIAL_PICTURE)) {
                Uri uri = null;
                if(intent.hasExtra("image"))
                    uri = Uri.parse(intent.getStringExtra("image"));
                onChoosePicture(uri);
            }
            else if(intent.getAction().equals(TAKE_SOCIAL_PICTURE)) {
                Uri uri = null;
                if(intent.hasExtra("image"))
                    uri = Uri.parse(intent.getStringExtra("image"));
                onTakePicture(uri);
            }
        }
    };

    /** Called when the social screen that holds this page is destroyed. */
    public void unregisterReceivers() {
        // LocalBroadcastManager drops every filter this receiver was registered with, so one call
        // undoes all three registrations.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Static so other code can ask any registered page to refetch without holding a reference to
     * it. If no page is registered, nothing receives the broadcast.
     */
    public static void updatePictures(Context context){
        Intent intent = new Intent(UPDATE_SOCIAL_PICTURES);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null Uri sends no extra, and the receiver then falls back to the temp.jpg file the camera
     * was told to write.
     */
    public static void onTakePicture(Context context, Uri mUri){
        Intent intent = new Intent(TAKE_SOCIAL_PICTURE);
        if(mUri != null)
            intent.putExtra("image", mUri.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null Uri sends no extra, and the receiver then falls back to the mUri field.
     */
    public static void onChoosePicture(Context context, Uri mUri){
        Intent intent = new Intent(CHOOSE_SOCIAL_PICTURE);
        if(mUri != null)
            intent.putExtra("image", mUri.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected View initView(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.photos_grid_layout, null);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);

        gridview = (GridView) view.findViewById(R.id.pull_to_refresh_gridview);

        // With pauseOnFling true and pauseOnScroll false, image loading pauses only during a
        // fling. Passing this as the wrapped listener keeps onScroll below receiving events, and
        // that is what grows the grid.
        boolean pauseOnScroll = false;
        boolean pauseOnFling = true;
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling, this);
        gridview.setOnScrollListener(listener);
        gridview.setOnItemClickListener(this);

        ImageView emptyGallery = (ImageView) view.findViewById(R.id.emptyGallery);
        emptyGallery.setImageDrawable(context.getResources().getDrawable(R.drawable.nophotos));

        return view;
    }

    /**
     * The detail view opens only after ConnectivityCheck reports a connection, so without one the
     * tap does nothing here.
     */
    public void itemClicked(final int position){
        ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                loadDetailPager(position);
            }
        });
    }

    @Override
    protected List<View> populateMenuItems() {
        List<View> menuItems = new ArrayList<View>();
        // The flag is read with true passed as the default. The camera item appears when posting
        // is on; when posting is off it appears only if photos exist, and a tap then takes the
        // Instagram path in showPostDialog.
        boolean postToPhoto = SyncEngine.isFeatureEnabled(getContext(), "socialPostPhoto", true);
        boolean postToInstagram = !postToPhoto && photos != null && photos.size() > 0;
        if(postToPhoto || postToInstagram) {
            ImageView upload = new ImageView(getContext());
            upload.setClickable(true);
            upload.setImageDrawable(Utils.getActionBarDrawable(getContext(), R.drawable.ic_menu_camera));
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPostDialog();
                }
            });
            menuItems.add(upload);
        }

        return menuItems;
    }

    @Override
    public void update() {
        refreshPhotosAndGallery();
    }

    @Override
    public void onRefresh() {
        update();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        itemClicked(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    // Grows the number of shown photos by one screen of items once the end of the grid is reached
    // while more photos remain
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with 80 photos, a count of 50 and 12 visible cells, each arrival at the end
        // makes count 62, then 74, then 80. Once count equals the size, the condition stops
        // firing. The value is copied to numPhotosToLoad so a rebuilt adapter starts at the same
        // size.
        if (adapter != null && photos != null && adapter.count < photos.size() && firstVisibleItem + visibleItemCount >= totalItemCount) {
            adapter.count = Math.min(adapter.count + visibleItemCount, photos.size());
            numPhotosToLoad = adapter.count;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShow(){
        if(mParentController != null) {
            mParentController.updateActionBar(title);
        }
        // startTiming here pairs with stopTiming in onHide, so the timed span covers only the time
        // the page is shown.
        setTimedAction("Photo Gallery");
        startTiming();
    }

    @Override
    public void onHide(){
        stopTiming();
    }

    private void showPostDialog(){
        // This is the same test as in populateMenuItems, so the menu button and this dialog agree
        // on which path applies.
        boolean postToPhoto = SyncEngine.isFeatureEnabled(getContext(), "socialPostPhoto", true);
        boolean postToInstagram = !postToPhoto && photos != null && photos.size() > 0;

        ArrayList<String> items = new ArrayList<String>();
        // Both labels go through localizeString again. The click handler below repeats the same
        // calls, so the strings it compares match.
        if(postToPhoto) {
            items.add(SyncEngine.localizeString(getContext(), PICTURE_CHOOSE));
            items.add(SyncEngine.localizeString(getContext(), PICTURE_TAKE));
        } else if(postToInstagram) {
            instagramPost();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(SyncEngine.localizeString(getContext(), "Post"));
        final String[] itemsArray = items.toArray(new String[items.size()]);
        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The tapped row is identified by its label, not by its index i.
                if(itemsArray[i].equals(SyncEngine.localizeString(getContext(), PICTURE_CHOOSE))){
                    photosPostPic();
                }
                else if(itemsArray[i].equals(SyncEngine.localizeString(getContext(), PICTURE_TAKE))){
                    photosTakePic();
                }
            }
        });
        builder.show();
    }

    private void refreshPhotosAndGallery(){
        // refreshGallery runs only when the fetch task finishes. If a fetch is already running,
        // refreshPhotos starts nothing and this listener is never called.
        refreshPhotos(new GetPhotosListener() {
            @Override
            public void onGetPhotosComplete() {
                refreshGallery();
            }
        });
    }

    public void refreshGallery(){
        // The options come from the shared static instance on first use.
        if (options == null)
            options = getGalleryDisplayImageOptions();
        // numPhotosToLoad is static and only starts at 0, so the first gallery build shows
        // INITIAL_PHOTOS_TO_LOAD (50); scrolling to the end raises it and later instances keep it.
        if (numPhotosToLoad == 0) {
            numPhotosToLoad = INITIAL_PHOTOS_TO_LOAD;
        }
        // This stops the pull-to-refresh spinner. swipeView and gridview come from initView.
        swipeView.setRefreshing(false);
        // A new adapter is built on each call so it picks up the current static photos and
        // numPhotosToLoad.
        adapter = new PhotoGalleryAdapter(photos);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);
        updateVisibility();
    }

    public void refreshGallery(ArrayList<GalleryPhoto> photoList){
        // This writes the static list, so every instance sees the new photos, and then rebuilds
        // this page's adapter.
        SocialPictures.photos = photoList;
        refreshGallery();
    }

    public void refreshPhotos(final GetPhotosListener listener){
        ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                // A task starts only when none exists or the last one is not running, which keeps
                // one fetch in flight. An AsyncTask can run only once, so each fetch needs a new
                // object.
                if(getPhotosTask == null || getPhotosTask.getStatus() == AsyncTask.Status.FINISHED
                    || getPhotosTask.getStatus() == AsyncTask.Status.PENDING) {
                    getPhotosTask = new GetPhotosTask(listener);
                    getPhotosTask.execute();
                }
            }
        });
    }

    private interface GetPhotosListener{
        void onGetPhotosComplete();
    }

    private void updateVisibility(){
        if(photos != null && photos.size() > 0) {
            mRootView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.parent_rl).setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
            mRootView.findViewById(R.id.emptyGallery).setVisibility(View.GONE);
        }
        else{
            mRootView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.GONE);
            mRootView.findViewById(R.id.parent_rl).setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
            mRootView.findViewById(R.id.emptyGallery).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the photo list on a background thread and delivers it on the main thread in
     * onPostExecute. images and allPhotos stay null when the request or the parsing fails.
     */
    private class GetPhotosTask extends AsyncTask<Void, Void, Boolean> {
        GetPhotosListener listener;

        public GetPhotosTask(GetPhotosListener listener) {
            this.listener = listener;
        }

        JSONArray images;
        ArrayList<GalleryPhoto> allPhotos;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The endpoint is the server URL, a slash, the SyncEngine abbreviation and then
            // /pictures/json.
            String jsonURL = SyncEngine.getServerUrl(getContext()) + "/"
                    + SyncEngine.abbreviation(getContext()) + "/pictures/json";
            try {
                URL u = new URL(jsonURL);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                // Connecting gives up after 10 seconds and each read after 60. A timeout surfaces
                // as an IOException, and the task then returns false.
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                c.setRequestMethod("GET");
                c.connect();

                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;
                // The body is copied in 1 KB chunks. read returns -1 at the end of the stream,
                // which ends the loop.
                while ((bytesRead = in.read(buffer)) > 0) {
                    sb.write(buffer, 0, bytesRead);
                }

                try {
                    // The body is decoded as UTF-8 and must be a JSON object holding an images
                    // array. A JSONException here comes before organizePhotos, so allPhotos stays
                    // null.
                    JSONObject object = new JSONObject(sb.toString("UTF-8"));
                    images = object.getJSONArray("images");
                    organizePhotos();
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        private void organizePhotos(){
            // Each entry is parsed in its own try, so an entry with a missing key or a wrong type
            // is dropped without losing the rest. The server's order is kept.
            allPhotos = new ArrayList<GalleryPhoto>();
            for (int i = 0; i < images.length(); i++) {
                try {
                    JSONObject photo = images.getJSONObject(i);
                    final GalleryPhoto galleryPhoto = new GalleryPhoto();
                    galleryPhoto.fullImage = photo.getString("full_image");

                    String photoUrl = galleryPhoto.fullImage;
                    // Photos the user flagged are recognised by their full_image URL and left out,
                    // and their other keys are never read.
                    if(!UserDatabase.isPhotoFlagged(getContext(), photoUrl)){
                        galleryPhoto.rawId = photo.getString("raw_id");
                        galleryPhoto.id = photo.getString("id");
                        galleryPhoto.originalUrl = photo.getString("original_url");
                        galleryPhoto.thumbnail = photo.getString("thumbnail");
                        galleryPhoto.service = photo.getString("service");
                        galleryPhoto.caption = photo.getString("caption");
                        galleryPhoto.height = photo.getInt("height");
                        galleryPhoto.width = photo.getInt("width");
                        allPhotos.add(galleryPhoto);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // This runs on the main thread, and success is not consulted. After a failure
            // allPhotos is null, so the static list becomes null, the adapter reports 0 items and
            // the empty-gallery image shows.
            photos = allPhotos;
            refreshGallery(photos);
            if(listener != null) {
                listener.onGetPhotosComplete();
            }
        }
    }

    /**
     * Shows the first count photos of the list it was given. onScroll widens count from outside.
     */
    public class PhotoGalleryAdapter extends BaseAdapter {
        ArrayList<GalleryPhoto> photos;

        int count = INITIAL_PHOTOS_TO_LOAD;

        public PhotoGalleryAdapter(ArrayList<GalleryPhoto> photos){
            this.photos = photos;
            this.photos = photos;
            // This replaces the field default with the shared static count; getCount shows
            // min(count, photos.size()), so with 80 photos and a count of 50 the first 50 cells
            // appear until a scroll to the end grows it.
            count = numPhotosToLoad;
        }

        @Override
        public int getCount() {
            // No photos are available when the last fetch failed
            if (photos == null) {
                return 0;
            }
            return Math.min(count, photos.size());
        }

        @Override
        public Object getItem(int position) {
            // Callers pass a position below getCount, so it stays within the list.
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handlers use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh item view. The image is sized to a square of
            // gallery_image_size pixels and center-cropped, so thumbnails of any shape fill the
            // cell.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_grid_item, null);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.gallery_grid_image);
            int size = getContext().getResources().getDimensionPixelSize(
                    com.handmark.pulltorefresh.library.R.dimen.gallery_image_size);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The padding is 3 raw pixels, not scaled by density, and it leaves a thin gap between
            // cells.
            int padding = 3;
            imageView.setPadding(padding, padding, padding, padding);

            final RelativeLayout loadingPanel = (RelativeLayout) itemView.findViewById(R.id.loadingPanel);

            GalleryPhoto photo = photos.get(position);
            // The thumbnail URL is loaded with the gallery options. The loading panel covers the
            // cell until the load completes, fails or is cancelled, and each of these brings the
            // image back.
            imageLoader.displayImage(photo.thumbnail, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    imageView.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }
            });
            // Setting a click listener makes the image clickable, so taps on it reach this
            // listener. Both this route and the grid's onItemClick end in itemClicked with the
            // same position.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicked(position);
                }
            });

            return itemView;
        }
    }

    public static DisplayImageOptions getGalleryDisplayImageOptions(){
        // The options are built once and kept static. badimage shows while loading and when the
        // URI is empty, results are cached in memory and on disk, and RGB_565 stores each pixel in
        // 2 bytes instead of 4.
        if(galleryDisplayImageOptions == null) {
            galleryDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.badimage)
                    .showImageForEmptyUri(R.drawable.badimage)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return galleryDisplayImageOptions;
    }

    private void loadDetailPager(int position){
        if(mParentController != null) {
            Bundle args = new Bundle();
            // The position indexes the same list the grid shows, and social_screen marks the
            // launch as coming from this page.
            args.putInt("position", position);
            args.putBoolean("social_screen", true);
            PhotoDetailFragment photoDetailFragment = new PhotoDetailFragment();
            photoDetailFragment.setArguments(args);
            mParentController.launchFragment(photoDetailFragment);
        }
    }

    /**
     * Request code 1007 tells the chooser's result apart from the camera launch (1008) and the
     * upload launch (1009).
     */
    private void photosPostPic(){
        logAction(getContext(), "Choosing Photo", STATS_SCREEN_IDENTIFIER);
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        if(mParentController != null) {
            mParentController.launchActivityForResult(
                    Intent.createChooser(i, SyncEngine.localizeString(getContext(), "Select Picture")), 1007);
        }
    }

    private void photosTakePic(){
        try {
            logAction(getContext(), "Taking Photo", STATS_SCREEN_IDENTIFIER);
            // The camera writes its full-size result to temp.jpg on external storage.
            // onTakePicture falls back to this same file when the result broadcast carries no Uri.
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
            if(mParentController != null) {
                mParentController.launchActivityForResult(takePictureIntent, 1008);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch(OutOfMemoryError e){
            UploadPicture.showPictureTooLargeToast(getContext());
        }
    }

    private void onChoosePicture(Uri imageUri) {
        // A broadcast without an image falls back to the mUri field, and captionPicture ignores a
        // null Uri.
        if(imageUri == null){
            imageUri = mUri;
        }
        captionPicture(imageUri);
    }

    private void onTakePicture(Uri imageUri) {
        Context context = getContext();

        // Notify apps of a new picture
        context.getContentResolver().notifyChange(
                imageUri != null ? imageUri : Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")),
                null);
        // This call and the notification above use the same Uri: the broadcast's, or temp.jpg when
        // none came.
        captionPicture((imageUri != null ? imageUri : Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"))));
    }

    private void captionPicture(final Uri imageUri){
        // At most one caption dialog exists at a time. A request that arrives while one is open is
        // dropped, and so is one with a null Uri.
        if(captionPictureDialog == null && imageUri != null) {
            Bitmap bitmap = null;

            try {
                // The preview is a PHOTO_PREVIEW_SIZE (300) thumbnail passed through
                // Utils.autoRotateBitmap. On any failure the error goes to Rollbar and the bitmap
                // stays null, so the dialog shows without a preview.
                bitmap = Utils.autoRotateBitmap(getContext(), Utils.getThumbnail(getContext(), imageUri, PHOTO_PREVIEW_SIZE), imageUri);
            }  catch (OutOfMemoryError merr) {
                merr.printStackTrace();
                Rollbar.reportException(merr);
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.caption_photo, null);
            ImageView photoPreview = (ImageView) dialogView.findViewById(R.id.photoPreviewIv);
            if(!Utils.apiLevelCheck(android.os.Build.VERSION_CODES.KITKAT)) {
                // When Utils.apiLevelCheck reports false for KITKAT, the preview is drawn in a
                // software layer.
                photoPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
            }
            if(bitmap != null) {
                photoPreview.setImageBitmap(bitmap);
            } else {
                photoPreview.setVisibility(View.GONE);
            }

            final EditText photoCaption = (EditText) dialogView.findViewById(R.id.photoCaptionEt);
            photoCaption.setHint(SyncEngine.localizeString(getContext(), "Caption"));

            captionPictureDialog = new AlertDialog.Builder(getContext())
                    .setTitle(SyncEngine.localizeString(getContext(), "Caption Picture"))
                    .setView(dialogView)
                    .setPositiveButton(SyncEngine.localizeString(getContext(), "Upload"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caption is read before the dialog is dismissed and the field is
                            // cleared.
                            String caption = photoCaption.getText().toString();
                            dismissCaptionDialog();
                            uploadPhoto(imageUri, caption);
                        }
                    }).create();
            captionPictureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The field is cleared only if it still points at this dialog, so a newer
                    // dialog created in the meantime is not lost.
                    if(captionPictureDialog == dialog) {
                        captionPictureDialog = null;
                    }
                }
            });
            captionPictureDialog.show();
        }
    }

    private synchronized void dismissCaptionDialog(){
        // The field is cleared only when the dialog is still showing. A dialog closed some other
        // way, such as by back or a tap outside, has the field cleared by its dismiss listener.
        if(captionPictureDialog != null && captionPictureDialog.isShowing()){
            captionPictureDialog.dismiss();
            captionPictureDialog = null;
        }
    }

    private void uploadPhoto(Uri imageUri, String caption){
        // The picture goes to the UploadPicture activity as EXTRA_STREAM with silent set to true.
        // An empty caption is left out rather than sent.
        Intent i = new Intent(getContext(), UploadPicture.class);
        i.putExtra(Intent.EXTRA_STREAM, imageUri);
        if(caption != null && caption.length() > 0) {
            i.putExtra("caption", caption);
        }
        i.putExtra("silent", true);
        UserDatabase.logAction(getContext(), "Uploading Photo", STATS_SCREEN_IDENTIFIER);
        if(mParentController != null) {
            mParentController.launchActivityForResult(i, 1009);
        }
    }

    private void instagramPost(){
        // Opens the Instagram app when the package manager has a launch intent for it, and
        // otherwise sends the user to its store page.
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            getContext().startActivity(launchIntent);
        }
        else{
           Utils.openPlayStoreApp(getContext(), "com.instagram.android");
        }
    }
}
