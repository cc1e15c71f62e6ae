/*
 * Shows a server-supplied photo gallery as a grid with pull-to-refresh, opens a detail view when a
 * photo is tapped, and lets the user pick or take a picture, caption it and pass it to an upload
 * activity. A background task downloads a JSON list, drops flagged entries and stores the result
 * in the static photos list. That list, the running task and the displayed count are all static,
 * so they outlive any one fragment instance. When the fetch completes, a listener rebuilds the
 * adapter on the main thread, but only if this fragment is still active. Pick, capture and upload
 * results all return through onActivityResult, keyed by the GALLERY_ request codes, and a
 * successful upload starts a fresh fetch.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.provider.MediaStore;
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
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.rollbar.android.Rollbar;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh, item-click and scroll listener. The scroll callbacks arrive through the
 * PauseOnScrollListener set in initGridview.
 */
public class PhotosGridViewFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
	private static final String CAMERA_MENU_ITEM = "Camera";
	/**
	 * Starting number of grid cells. refreshGallery applies it only while numPhotosToLoad is still
	 * zero.
	 */
	public static final int INITIAL_PHOTOS_TO_LOAD = 50;
	public static final int PHOTOS_INCREMENT_COUNT = 50;
	SwipeRefreshLayout swipeView;
	GridView gridview;
	public static final String TAG = "photosGridViewFragment";
	public static final String PHOTOS_REFRESH = "photoGalleryRefresh";
	private static final String STATS_SCREEN_IDENTIFIER = "Photo Gallery";
	private static final int PHOTO_PREVIEW_SIZE = 300;
	public final static int GALLERY_UPLOAD_PHOTO = 0;
	public final static int GALLERY_TAKE_PHOTO = 1;
	public final static int GALLERY_CHOOSE_PHOTO = 2;
	ProgressDialog progressDialog;
	/**
	 * Shared across instances: how many photos the grid currently reveals, so a rebuilt adapter
	 * reopens at the same size. Zero means not yet set.
	 */
	private static int numPhotosToLoad = 0;
	PhotoGalleryAdapter adapter;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	private static DisplayImageOptions galleryDisplayImageOptions;
	/**
	 * Set on the main thread in onPostExecute. It is null before the first fetch finishes and
	 * after any fetch that fails before the images array is parsed.
	 */
	public static ArrayList<GalleryPhoto> photos;
	/**
	 * Shared by all instances so that at most one fetch runs at a time; refreshPhotos checks its
	 * status before starting another.
	 */
	static GetPhotosTask getPhotosTask;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		disableCustomBackground();
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.photos_grid_layout);
	}


	public void onStart()
	{
		super.onStart();
	}
	
	public PhotosGridViewFragment()
	{
		super();
		fragmentTag = TAG;
	}
	
	/**
	 * Returns the detail fragment for the given photo id if one is present, otherwise a new photos grid fragment.
	 * @param params  may contain the detail photo id under "openPhotoId"
	 * @return	The right fragment to launch for the params
	 */
	public static TimedFragment handlePhotosAction(HashMap<String, String> params)
	{
		TimedFragment flipView;
		
		// With openPhotoId the caller lands directly on the detail view, otherwise on the grid.
		// Example: params holding openPhotoId "42" yield a PhotoDetailFragment whose arguments
		// carry "42".
		if(params.containsKey("openPhotoId"))
		{
			flipView = new PhotoDetailFragment();
			Bundle args = new Bundle();
			args.putString("openPhotoId", params.get("openPhotoId"));
			flipView.setArguments(args);
		}
		else
			flipView = new PhotosGridViewFragment();
		
		return flipView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(SyncEngine.localizeString(activity, "Photo Gallery"));
		setTimedAction("Photos");
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; it must be configured here before the adapter
		// calls displayImage.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		// Must run before refreshGallery, which uses swipeView and gridview without null checks.
		initGridview();
		ImageView emptyGallery = (ImageView)parentView.findViewById(R.id.emptyGallery);
		emptyGallery.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));
		// Registered here and unregistered in onDestroy, so PHOTOS_REFRESH broadcasts reach this
		// fragment between those two points.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
			     new IntentFilter(PHOTOS_REFRESH));
		// Fetches on every creation, even when an earlier instance already filled the static
		// photos list.
		refreshPhotosAndGallery();
	}

	private void refreshPhotosAndGallery()
	{
		// Starts the pull-to-refresh spinner; refreshGallery stops it once the fetch callback
		// runs.
		if(swipeView != null)
			swipeView.setRefreshing(true);
		
		refreshPhotos(activity, new GetPhotosListener()
		{
			@Override
			public void onGetPhotosComplete()
			{
				// The fetch can finish after the user has moved to another fragment; in that case
				// the grid is not redrawn.
				if(isActiveFragment())
					refreshGallery();
			}
		});
	}
	
	public void initGridview(){
		swipeView = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
		gridview = (GridView) parentView.findViewById(R.id.pull_to_refresh_gridview);
		// Pauses image loading during flings but not during slow scrolls, so the grid stays
		// smooth. Scroll events are also passed on to the fragment's own onScroll.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true, this);
		gridview.setOnScrollListener(listener);
		gridview.setOnItemClickListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Returning to the screen reuses the cached static list instead of downloading again. A
		// fetch happens only when no list exists yet.
		if(photos != null)
			refreshGallery();
		else
			refreshPhotosAndGallery();
	}
	
	public void refreshGallery(){
		if(options == null)
			options = getGalleryDisplayImageOptions();
		
		// Zero means no count has been set yet; any larger value grown by earlier scrolling is
		// kept.
		if(numPhotosToLoad == 0)
			numPhotosToLoad = INITIAL_PHOTOS_TO_LOAD;
		
		swipeView.setRefreshing(false);
		// The new adapter reads numPhotosToLoad in its constructor, so the count must be settled
		// above first.
		adapter = new PhotoGalleryAdapter(photos);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		// Switches between the grid and the empty-gallery image based on the new list, then closes
		// any dialog that onRefresh opened.
		updateVisibility();
		dismissProgressDialog();
	}
	
	
	
	public static interface GetPhotosListener
	{
		void onGetPhotosComplete();
	}

	/**
	 * 
	 * @param context The activity context to use
	 * @param listener callback for post processing when the photos are refreshed
	 */
	public static void refreshPhotos(final Context context, final GetPhotosListener listener)
	{
		// The task starts only from onConnectionEstablished, which is also the only path by which
		// the listener can be reached here.
		ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener()
		{
			@Override
			public void onConnectionEstablished()
			{			
				// While a task is running, no new one starts and this call's listener is dropped,
				// so only the first caller is notified on completion.
				if 	(getPhotosTask == null || 
					getPhotosTask.getStatus() == AsyncTask.Status.FINISHED ||
					getPhotosTask.getStatus() == AsyncTask.Status.PENDING)
				{
					getPhotosTask = new GetPhotosTask(context, listener);
					getPhotosTask.execute();
				}
			}
		});
	}

	private static class GetPhotosTask extends AsyncTask<Void, Void, Boolean>
	{
		JSONArray images;
		Context ctx;
		ArrayList<GalleryPhoto> allPhotos;
		GetPhotosListener listener;

		public GetPhotosTask(Context context, GetPhotosListener listener)
		{
			this.ctx = context;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			String jsonURL = SyncEngine.getServerUrl(ctx)+"/"+SyncEngine.abbreviation(ctx)+"/pictures/json";
			try
			{
				URL u = new URL(jsonURL);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				// Allows ten seconds to connect and sixty seconds for each read.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
	
				c.connect();
				int len1 = 0;
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				InputStream in = c.getInputStream();
	
				// read on the 1024-byte buffer blocks until it returns at least one byte or -1 at
				// end of stream, so the loop collects the whole body.
				while ((len1 = in.read(buffer)) > 0)
				{
					sb.write(buffer, 0, len1);
				}
	
				try
				{
					// The body is decoded as UTF-8 only after it has been fully buffered, and it
					// must be a JSON object with an images array.
					images = new JSONObject(sb.toString("UTF-8")).getJSONArray("images");
					organizePhotos();
					return true;
				}
				catch (JSONException e) { e.printStackTrace(); }
			}
			catch (IOException e) { e.printStackTrace(); }
			catch (Exception e) { SyncEngine.filterExceptions(e); }
			
			// Any network, JSON or other error reaches this line with allPhotos still null, and
			// onPostExecute copies that null into photos.
			return false;
		}
	
		private void organizePhotos()
		{
			// Photos keep the order the server sent them in.
			allPhotos = new ArrayList<GalleryPhoto>();
			
			for(int i = 0; i < images.length(); i++)
			{
				try
				{
					JSONObject photo = images.getJSONObject(i);
					GalleryPhoto galleryPhoto = new GalleryPhoto();
					galleryPhoto.fullImage = photo.getString("full_image");
					// The flag is checked before the other fields are read, so a flagged photo
					// never appears in the grid.
					if(UserDatabase.isPhotoFlagged(ctx, galleryPhoto.fullImage)) continue;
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
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	
		@Override
		public void onPostExecute(Boolean result)
		{
			// Runs on the main thread, where the grid also reads the list. result is not checked,
			// so a failed fetch sets photos to null.
			photos = allPhotos;
			
			if(listener != null) listener.onGetPhotosComplete();
		}
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  	@Override
		  	public void onReceive(Context context, Intent intent) {
		  		// Refetches and redraws when reloadPhotos sends PHOTOS_REFRESH.
		  		if(intent.getAction().equals(PhotosGridViewFragment.PHOTOS_REFRESH))
		  			refreshPhotosAndGallery();
		  	}
		};
	
	@Override
	public void onRefresh(){
		// A manual pull also shows a cancelable Loading dialog, which refreshGallery or its cancel
		// listener closes.
		showProgressDialog();
		refreshPhotosAndGallery();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		itemClicked(position);
	}
	
	public class PhotoGalleryAdapter extends BaseAdapter
	{
		ArrayList<GalleryPhoto> photos;
		int count;
		
		public PhotoGalleryAdapter(ArrayList<GalleryPhoto> photos)
		{
			this.photos = photos;
			count = INITIAL_PHOTOS_TO_LOAD;
			this.photos = photos;
			// The visible count comes from the shared numPhotosToLoad rather than the initial
			// constant, so growth from earlier scrolling carries over.
			this.count = numPhotosToLoad;
		}

		@Override
		public int getCount()
		{
			if(photos == null)
				return 0;
			// Caps the cells at the list size. Example: with 30 photos and count 50, the grid
			// shows 30.
			return Math.min(count, photos.size());
		}

		@Override
		public Object getItem(int position)
		{
			return photos.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh cell is inflated for every position; convertView is not reused.
			View cardView = LayoutInflater.from(activity).inflate(R.layout.gallery_grid_item, null);
			int currentColumnWidth;
			// Each image is a square whose side is the gallery_image_size dimension from the
			// pull-to-refresh library's resources.
			int currentRowWidth = activity.getResources().getDimensionPixelSize(com.handmark.pulltorefresh.library.R.dimen.gallery_image_size);
			
			currentColumnWidth = currentRowWidth;
			
			final ImageView imageView = (ImageView) cardView.findViewById(R.id.gallery_grid_image);
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(currentRowWidth,currentColumnWidth);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(3, 3, 3, 3);
			final RelativeLayout loadingPanel = (RelativeLayout) cardView.findViewById(R.id.loadingPanel);
			
			GalleryPhoto photo = photos.get(position);
			// While the thumbnail loads, the image is hidden behind the loading panel; on
			// completion, failure or cancel, the two swap back.
			imageLoader.displayImage(photo.thumbnail, imageView, 
				options, new ImageLoadingListener(){
				@Override
				public void onLoadingStarted(String s, View rootView) {
					imageView.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String s, View rootView, FailReason fail) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String s, View rootView, Bitmap bitmap) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingCancelled(String s, View rootView) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
			});
			
			return cardView;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){}

	// Grows the number of shown photos once the end of the grid is reached
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount){
		// Example: count 50, 12 cells visible starting at index 38, total 50. Since 38 + 12
		// reaches 50, count becomes min(62, photos.size()), which is 55 when there are 55 photos.
		// Later scrolls then leave it at 55.
		if (adapter != null && photos != null && firstVisibleItem + visibleItemCount >= totalItemCount){
			adapter.count = Math.min(adapter.count + visibleItemCount, photos.size());
			// Stored in the static field so the next adapter built by refreshGallery starts at
			// this size.
			numPhotosToLoad = adapter.count;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Stops the spinner. Any exception, such as a null swipeView, is printed and ignored.
	 */
	public void cancelRefresh(){
		try{
			swipeView.setRefreshing(false);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		ImageView uploadView = new ImageView(activity);
		uploadView.setClickable(true);
		// Tapping the action-bar camera icon opens the choose-or-take dialog.
		uploadView.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_menu_camera));
		uploadView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cameraIconPressed();
			}
		});
		menuItems.add(uploadView);
	}
	
	
	private void updateVisibility() {
		// A non-empty list shows the grid on black. A null or empty list hides the grid and shows
		// the no-photos image on white.
		if(photos != null && photos.size() > 0){
			parentView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.VISIBLE);
			parentView.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.black));
			parentView.findViewById(R.id.emptyGallery).setVisibility(View.GONE);
		} else {
			parentView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.GONE);
			parentView.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.white));
			parentView.findViewById(R.id.emptyGallery).setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void showProgressDialog() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading"));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)	{
				// Cancelling before any list has loaded leaves the screen by popping this
				// fragment. Otherwise the dialog closes and the spinner stops.
				if(photos == null)
				{
					popLastFragment();
				}
				else
				{
					dismissProgressDialog();
					cancelRefresh();
				}
			}
		});
		progressDialog.show();
	}
	@Override
	public void dismissProgressDialog() {
		// Does nothing when no dialog was shown or it is already closed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	public void itemClicked(final int position){
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener()
		{
			@Override
			public void onConnectionEstablished()
			{
				loadDetailPager(position);
			}
		});
	}
	
	private void loadDetailPager(int position)
	{
		PhotoDetailFragment photoDetailFragment = new PhotoDetailFragment();
		Bundle args = new Bundle();
		// Only the tapped index is passed, and it refers to the static photos list the grid is
		// showing.
		args.putInt("position", position);
		photoDetailFragment.setArguments(args);
		dismissProgressDialog();
		addFragment(photoDetailFragment);
	}
	
	public static DisplayImageOptions getGalleryDisplayImageOptions() {
		// Built once and shared by all instances. Images are cached in memory and on disk and
		// decoded as RGB_565, which uses two bytes per pixel instead of four.
		if(galleryDisplayImageOptions == null)
		{
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.badimage)
				.showImageForEmptyUri(R.drawable.badimage)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			
			galleryDisplayImageOptions = options;
		}
		return galleryDisplayImageOptions;
	}

	public void cameraIconPressed()
	{
		CharSequence[] optionItems = 
		{
			SyncEngine.localizeString(activity, "Choose Picture..."),
			SyncEngine.localizeString(activity, "Take Picture...")
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setItems(optionItems, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the index into optionItems: 0 picks from the gallery, 1 opens the
				// camera.
				if(which == 0)
					choosePictureToUpload();
				else if(which == 1)
					takePictureToUpload();
			}
			
		});
		builder.show();
	}
	
	private void choosePictureToUpload()
	{
		UserDatabase.logAction(activity, "Choosing Photo", STATS_SCREEN_IDENTIFIER);
		Intent choosePictureIntent = new Intent(Intent.ACTION_PICK ,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(choosePictureIntent,GALLERY_CHOOSE_PHOTO);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A picked image is previewed and captioned directly from the URI returned by the picker.
		if(resultCode == Activity.RESULT_OK && requestCode == GALLERY_CHOOSE_PHOTO)
		{
			Uri selectedImageUri = data.getData();
			captionPicture(selectedImageUri, activity, PhotosGridViewFragment.this);
		}
		else if(resultCode == Activity.RESULT_OK && requestCode == GALLERY_TAKE_PHOTO)
		{
			// The image is read back from the temp.jpg that takePictureToUpload passed as
			// EXTRA_OUTPUT, not from data.
			Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
			activity.getContentResolver().notifyChange(imageUri, null);
			captionPicture(imageUri, activity, PhotosGridViewFragment.this);
		}
		else if(requestCode == GALLERY_UPLOAD_PHOTO)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Crouton.makeText(activity, SyncEngine.localizeString(activity, "Your picture has been uploaded."), Style.CONFIRM).show();
				UserDatabase.logAction(activity, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
				refreshPhotosAndGallery();
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Crouton.makeText(activity,SyncEngine.localizeString(activity,
						"There was an error uploading this picture. Please try again later."),
						Style.ALERT).show();
				UserDatabase.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
			}
		}
	}

	/**
	 * The upload activity is started from the given fragment, so its result returns to that
	 * fragment's onActivityResult with GALLERY_UPLOAD_PHOTO.
	 */
	public static void captionPicture(final Uri imageUri, final Context activity, final TimedFragment fragment)
	{
		Bitmap photoBitmap = null;		
		try
		{
			// Decodes a thumbnail sized by PHOTO_PREVIEW_SIZE and corrects its rotation.
			// Out-of-memory and other errors are reported to Rollbar and leave the bitmap null,
			// which hides the preview below.
			photoBitmap = Utils.autoRotateBitmap(activity, Utils.getThumbnail(activity, imageUri, PHOTO_PREVIEW_SIZE), imageUri);
		}
		catch (OutOfMemoryError merr)
		{
			merr.printStackTrace();
			Rollbar.reportException(merr);
		}
		catch (Exception e)	
		{
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View promptView = layoutInflater.inflate(R.layout.caption_photo, null);
		ImageView photoPreview = (ImageView)promptView.findViewById(R.id.photoPreviewIv);
		// When Utils.apiLevelCheck(19) is false, the preview is drawn with a software layer.
		if (!Utils.apiLevelCheck(19))
			photoPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		if(photoBitmap!=null)
			photoPreview.setImageBitmap(photoBitmap);
		else
			photoPreview.setVisibility(View.GONE);
		final EditText photoCaption = (EditText)promptView.findViewById(R.id.photoCaptionEt);
		photoCaption.setHint(SyncEngine.localizeString(activity, "Caption"));
		new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Caption Picture"))
		.setView(promptView)
		.setPositiveButton(SyncEngine.localizeString(activity, "Upload"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String caption = photoCaption.getText().toString();
				Intent i = new Intent(activity, UploadPicture.class);
				i.putExtra(Intent.EXTRA_STREAM, imageUri);
				// An empty caption is left out of the intent rather than sent as an empty string.
				if(caption!=null && caption.length()>0)
					i.putExtra("caption", caption);
				i.putExtra("silent",true);
				UserDatabase.logAction(activity, "Uploading Photo", STATS_SCREEN_IDENTIFIER);
				// The dialog has only an Upload button, so dismissing it any other way starts no
				// upload.
				fragment.startActivityForResult(i, GALLERY_UPLOAD_PHOTO);
			}
		})
		.create()
		.show();
	}
	
	private void takePictureToUpload()
	{
		UserDatabase.logAction(activity, "Taking Photo", STATS_SCREEN_IDENTIFIER);
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to temp.jpg at the root of external storage, replacing
		// any earlier file of that name.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
		startActivityForResult(takePictureIntent, GALLERY_TAKE_PHOTO);
	}
	
	/**
	 * Any component can call this; every grid fragment with a registered receiver then refetches.
	 */
	public static void reloadPhotos(Context ctx)
	{
		Intent intent = new Intent(PHOTOS_REFRESH);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the registration made in onActivityCreated.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
}
