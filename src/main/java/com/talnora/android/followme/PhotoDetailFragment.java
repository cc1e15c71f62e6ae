/*
 * Shows a full-screen, swipeable viewer for a list of gallery photos, with a themed control bar
 * for done, previous/next, a share popup and flagging. Photos arrive through displayImage, called
 * either from the arguments in onActivityCreated or from outside. refreshImage then builds an
 * ImagePagerAdapter whose pages load full images through the shared ImageLoader. The position
 * field is the shared cursor: the arrow buttons and the page-change listener update it, and save,
 * share, flag and getShareUrl read it. Flagging posts a report on a background AsyncTask, then
 * pops this fragment and reloads the gallery.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

import uk.co.senab.photoview.PhotoView;

/**
 * A TimedFragment shown with the action bar hidden. It is also the long-click listener for every
 * page's PhotoView, so a long press on a photo opens the save dialog.
 */
public class PhotoDetailFragment extends TimedFragment implements View.OnLongClickListener{

    final public static String TAG = "photoDetailFragment";
    private static final String FLAG_MENU_ITEM = "Flag";
    private static final String SHARE_MENU_ITEM = "Share";
    
    /**
     * These codes are sent as the "type" form field of the flag request, and they choose which
     * action FlagPhotoTask logs; flag() maps dialog item 0 and 1 to them.
     */
    public static int FLAG_PHOTO = 0;
	public static int FLAG_CAPTION = 1;
	
    //Views
	View mainLayout;
	/**
	 * updateNavButtons dims these arrows to half opacity when the viewer is at the first or last
	 * photo.
	 */
	ImageView prev,next;
	
	/**
	 * Both colours come from theme variables in onActivityCreated and tint the control bar, its
	 * text and its icons.
	 */
	int bgColor,fgColor;
	
	/**
	 * A new dialog is created on every share; dismissProgressDialog closes whichever one is
	 * current.
	 */
	ProgressDialog progressDialog;
	ViewPager pager;
    /**
     * Replaced with a new adapter on every refreshImage call.
     */
    ImagePagerAdapter adapter;
    ImageLoader imageLoader;

    // Photo And Position
    private ArrayList<GalleryPhoto> photos;
    /**
     * The index of the page on screen. It must stay a valid index into photos, because every photo
     * action calls photos.get(position).
     */
    private int position;

    /**
     * Fetched from PhotosGridViewFragment on the first refreshImage and reused after that.
     */
    DisplayImageOptions options;
    /**
     * The save/share popup. initShareMenu creates it in onActivityCreated, and
     * populateActionBarMenuItems creates it only if it is still null.
     */
    ListPopupWindow listPopupWindow;
    
    //flag
    FlagPhotoTask flagPhotoTask;

    /**
     * The fragment is marked as not belonging to the left pane.
     */
    public PhotoDetailFragment() {
        // Required empty public constructor
        leftPaneFragment = false;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.photo_detail_layout);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout's own control bar stands in for the action bar; onBackPressed shows the
        // action bar again.
        hideActionBar();

        pager = (ViewPager) parentView.findViewById(R.id.pager);

        imageLoader = ImageLoader.getInstance();
        
        
        // A missing theme variable falls back to white for the foreground and light gray for the
        // background.
        ThemeVariable fg = SyncEngine.getThemeVariable(activity, "navbar-fg-color");
        fgColor = (fg != null)?
        		Color.parseColor(fg.value) :
        		Color.WHITE;
        ThemeVariable bg = SyncEngine.getThemeVariable(activity, "navbar-bg-color");
        bgColor = (bg != null)?
        		Color.parseColor(bg.value) :
        		activity.getResources().getColor(R.color.ios_light_gray);
        
        View controls = parentView.findViewById(R.id.photo_controls);
        controls.setBackgroundColor(bgColor);
        
        TextView done = (TextView)controls.findViewById(R.id.done_button);
        done.setText(SyncEngine.localizeString(activity,"Done"));
        done.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				onBackPressed(false);
			}
        	
        });
        done.setTextColor(fgColor);
        
        ImageView flag = (ImageView)controls.findViewById(R.id.flag_button);
        flag.setImageResource(R.drawable.flag);
        flag.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				flag();
			}
        	
        });
        flag.setColorFilter(fgColor);
        
        
        // initShareMenu has to run before the popup is anchored below and before the share button
        // can be clicked, because both use listPopupWindow.
        initShareMenu();
        ImageView share = (ImageView)controls.findViewById(R.id.share_button);
        share.setImageResource(R.drawable.share);
        share.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				listPopupWindow.show();
			}
        	
        });
        share.setColorFilter(fgColor);
        listPopupWindow.setAnchorView(share);
        
        prev = (ImageView) controls.findViewById(R.id.prev_button);
        prev.setImageResource(R.drawable.arrow_back);
        prev.setColorFilter(fgColor);
        prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At the first photo the click does nothing. Calling setCurrentItem also reaches
				// the page-change listener set in refreshImage, which sets position again and logs
				// the view.
				if(position > 0){
					position--;
					pager.setCurrentItem(position);
					updateNavButtons();
				}
			}
		});
        next = (ImageView) controls.findViewById(R.id.next_button);
        next.setImageResource(R.drawable.arrow_next);
        next.setColorFilter(fgColor);
        next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At the last index (size - 1) the click does nothing, which keeps position within
				// the list.
				if(position < photos.size()-1){
					position++;
					pager.setCurrentItem(position);
					updateNavButtons();
				}
			}
		});
        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
    	.discCache(new UnlimitedDiscCache(activity.getFilesDir()))
    	.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
        .build();
        imageLoader.init(config);
        
        
        // The "position" key opens a static photo list at that index, and the social_screen flag
        // chooses which list. Otherwise an "openPhotoId" key refreshes the gallery first and then
        // looks up that id.
        if(getArguments() != null){
	        if(getArguments().containsKey("position")){
	            if(getArguments().getBoolean("social_screen", false)){
	                displayImage(SocialPictures.photos, getArguments().getInt("position"));
	            }else{
	                displayImage(PhotosGridViewFragment.photos, getArguments().getInt("position"));
	            }
	        }else if (getArguments().containsKey("openPhotoId")) {
	            final String photoId = getArguments().getString("openPhotoId");
	            // The listener runs only once the refresh is complete, so the lookup sees the
	            // refreshed PhotosGridViewFragment.photos.
	            PhotosGridViewFragment.refreshPhotos(activity, new PhotosGridViewFragment.GetPhotosListener() {
	                @Override
	                public void onGetPhotosComplete() {
	                    // If no photo matches the id, the viewer opens at index 0. An empty gallery,
	                    // or one that failed to load, displays nothing.
	                    if (PhotosGridViewFragment.photos == null || PhotosGridViewFragment.photos.isEmpty()) {
	                        return;
	                    }
	                    // This is a linear search for the first photo with a matching id. With ids
	                    // [a, b, c] and photoId "b" the viewer opens at 1; with "z" it stays at 0.
	                    int photoIndex = 0;
	                    for (int i = 0; i < PhotosGridViewFragment.photos.size(); i++) {
	                        GalleryPhoto photo = PhotosGridViewFragment.photos.get(i);
	                        if (photoId.equals(photo.id)) {
	                            photoIndex = i;
	                            break;
	                        }
	                    }
	                    displayImage(PhotosGridViewFragment.photos, photoIndex);
	                }
	            });
	        }
        }
    }

    /**
     * While the panes menu is open, back steps the menu back and leaves this fragment. Otherwise
     * the action bar hidden on creation is restored before the base class handles back.
     */
    @Override public void onBackPressed(boolean hardwarePressed) {
        if (!((PanesActivity)activity).isMenuOpen()) {
            actionBar.show();
            super.onBackPressed(hardwarePressed);
        } else {
            ((PanesActivity) activity).menuBack();
        }
    }

    /**
     * Method for passing the data to the <code>PhotoDetailFragment</code> for display.
     * @param photos
     * @param position
     */
    public void displayImage(ArrayList<GalleryPhoto> photos,int position){
        // The data is stored before refreshImage runs, so a call made before the pager exists
        // still keeps it.
        this.photos = photos;
        this.position = position;
        refreshImage();

    }

    /**
     * Method that creates the adapter and starts the population of the images.
     */
    private void refreshImage(){
        // Nothing happens until both the photos and the pager are set. A displayImage call made
        // before onActivityCreated therefore only stores its arguments.
        if(this.photos != null && this.pager != null){
            if(options == null)
                options = PhotosGridViewFragment.getGalleryDisplayImageOptions();
            // Each refresh gives the pager a new adapter over the current list, which rebuilds its
            // pages.
            adapter = new ImagePagerAdapter(activity, photos);
            pager.setAdapter(adapter);
            pager.setCurrentItem(position);
            updateNavButtons();
            // The first photo is logged here and later ones in onPageSelected. An empty list or an
            // index out of range throws at this get.
            UserDatabase.logAction(activity, "Viewing Photo", photos.get(position).id);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int newPosition) {
					// A swipe moves the shared cursor, so the save, share and flag actions that
					// follow apply to the photo now on screen.
					PhotoDetailFragment.this.position = newPosition;
					UserDatabase.logAction(PhotoDetailFragment.this.activity, "Viewing Photo", photos.get(PhotoDetailFragment.this.position).id);
					updateNavButtons();
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
            
        }
    }


    /**
     * Handle long click event for adapter.
     * @param v
     * @return
     */
    @Override public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no other long-click handling runs.
        savePhoto();
        return true;
    }

    /**
     * Method that displays an error if the photo could not be saved.
     */
    public void displaySaveError(){
        Crouton.makeText(activity, SyncEngine.localizeString(activity,"Unable to save Photo"), Style.ALERT).show();
    }

    /**
     * Pager adapter for the photo viewer.
     * This adapter is used with the given ImageLoader, so photos automatically load.
     */
    private class ImagePagerAdapter extends PagerAdapter{

        private LayoutInflater inflater;
        private ArrayList<GalleryPhoto> photos;
        ImagePagerAdapter(Context ctx,ArrayList<GalleryPhoto> photos){
            this.photos = photos;
            inflater = LayoutInflater.from(ctx);
        }

        @Override public int getCount() {
            return photos.size();
        }

        /**
         * instantiateItem returns the inflated view as the page key, so matching that view is
         * enough here.
         */
        @Override public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * The page is inflated without being attached; the explicit addView below attaches it to
         * the pager.
         */
        @Override public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            final PhotoView imageView = (PhotoView) imageLayout.findViewById(com.evernote.androidsdk.R.id.image);
            imageView.setOnLongClickListener(PhotoDetailFragment.this);
            final RelativeLayout loadingPanel = (RelativeLayout) imageLayout.findViewById(R.id.loadingPanel);

            final TextView captionTv = (TextView) imageLayout.findViewById(R.id.photoCaption);
            GalleryPhoto photo = photos.get(position);
            // A caption that is null, empty or the literal text "null" hides the caption view.
            if(photo.caption == null || photo.caption.length() <= 0|| photo.caption.equals("null")){
	        	captionTv.setVisibility(TextView.GONE);
	        }else{
	        	captionTv.setText(photo.caption);
	        	// Linkify marks every kind of link it finds. The movement method set below makes
	        	// those links respond to taps.
	        	Linkify.addLinks(captionTv, Linkify.ALL);
	        	captionTv.setVisibility(TextView.VISIBLE);
	            captionTv.setMovementMethod(LinkMovementMethod.getInstance());
	        }
            // While the image loads, the photo is hidden and the loading panel is shown.
            // Completion, failure and cancellation all reverse this, so the panel never stays up
            // after the load ends.
            imageLoader.displayImage(photos.get(position).fullImage, imageView, options, new ImageLoadingListener() {
            		
            	
                @Override public void onLoadingStarted(String imageUri, View view) {
                    imageView.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.VISIBLE);
                }

                @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override public void onLoadingCancelled(String imageUri, View view) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }
            });

            // Each page view is added at child index 0 of the pager.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * Removes the page view given as object, which is the same view instantiateItem added.
         */
        @Override public void destroyItem(View collection, int position, Object object) {
            View view = (View) object;
            ((ViewPager) collection).removeView(view);
        }

    }
    
    /**
     * With 5 photos at position 4, prev is at full opacity and next at 0.5. With a single photo
     * both arrows are dimmed, because 0 is both the first and the last index.
     */
    protected void updateNavButtons(){
    	if(position ==0){
			prev.setAlpha(.5f);
		}else{
			prev.setAlpha(1f);
		}
		
		if(position == photos.size()-1){
			next.setAlpha(.5f);
		}else{
			next.setAlpha(1f);
		}
    }
    
    /**
     * Adds share and flag icons for an action-bar layout. The popup is anchored to this share icon
     * only if it did not exist yet; otherwise it keeps the anchor set in onActivityCreated.
     */
    @Override protected void populateActionBarMenuItems(List<View> menuItems) {
        ImageView share = new ImageView(activity);
        share.setClickable(true);
        Drawable d = activity.getResources().getDrawable(android.R.drawable.ic_menu_share);
        share.setImageDrawable(d);
        share.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listPopupWindow.show();
            }
        });
        menuItems.add(share);
        
        if(listPopupWindow == null){
	        initShareMenu();
	        listPopupWindow.setAnchorView(share);
        }
        
        ImageView flag = new ImageView(activity);
        flag.setClickable(true);
        Drawable f = activity.getResources().getDrawable(R.drawable.flag);
        flag.setImageDrawable(f);
        flag.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                flag();
            }
        });
        
        menuItems.add(flag);
        
    }
    
    protected void initShareMenu(){
    	// The popup width comes from a dimension resource and the vertical offset is 20 pixels.
    	int width = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
        listPopupWindow = new ListPopupWindow(activity);
        listPopupWindow.setWidth(width);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPopupWindow.setModal(true);
        listPopupWindow.setVerticalOffset(20);
        
        String share = SyncEngine.localizeString(activity,"Share");
		String save = SyncEngine.localizeString(activity,"Save Photo");
	
		
        // Order matters: the click listener treats item 0 as save and item 1 as share.
        String[] options = {save,share};
        listPopupWindow.setAdapter(new ShareMenuAdapter(activity, R.layout.popout_menu_row, options));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The popup is dismissed first, so the save dialog or progress dialog that follows
				// appears on its own.
				listPopupWindow.dismiss();
				if(position == 0)
					savePhoto();
				else if(position ==1)
					sharePhoto();
				
			}
        
        });
    }

    /**
     * Method used to save the given photo to the disc.
     */
    private void savePhoto(){
        // Asks for confirmation. On "Yes" the full image is loaded through the shared loader and
        // written to external storage as a PNG.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity,"Save photo."));
        builder.setPositiveButton(SyncEngine.localizeString(activity,"Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final GalleryPhoto photo = photos.get(position);
                imageLoader.loadImage(photo.fullImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        displaySaveError();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        UserDatabase.logAction(activity, "Save/Share Photo", photo.id);
                        try {
                            // Saved photos go into a "followme" folder under the external storage
                            // root, which is created if it does not exist yet.
                            String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/followme";
                            File dir = new File(file_path);
                            if(!dir.exists()){
                                dir.mkdirs();
                            }

                            // The file name is the URL's last path segment, so ".../img/abc.jpg"
                            // is saved as "abc.jpg". The content is PNG whatever the extension
                            // says, and saving the same photo again overwrites the file.
                            File file = new File(dir, photo.fullImage.substring(photo.fullImage.lastIndexOf('/')+1));
                            FileOutputStream fOut = new FileOutputStream(file);

                            // Bitmap.compress ignores the quality argument for lossless PNG.
                            loadedImage.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            Crouton.makeText(activity, SyncEngine.localizeString(activity,"Photo Saved."), Style.CONFIRM).show();
                            // Asks the media scanner to index the new file so gallery apps can
                            // list it; both callbacks are left empty.
                            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {

                                }

                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });

                            Crouton.makeText(activity, SyncEngine.localizeString(activity,"Photo Saved."), Style.CONFIRM).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            displaySaveError();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        displaySaveError();
                    }
                });
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(activity,"No"), null);
        builder.create().show();
    }

    /**
     * Method used to share the photo.
     */
    private void sharePhoto(){
        // The photo is captured when share is tapped. The image is written to a fixed
        // "temp/photo.png", which each share overwrites, and is then offered through a send
        // chooser.
        final GalleryPhoto photo = photos.get(position);
        showProgressDialog();
        imageLoader.loadImage(photo.fullImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                displayShareError();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/temp";
                    File dir = new File(file_path);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    File file = new File(dir, "photo.png");
                    FileOutputStream fOut = new FileOutputStream(file);

                    loadedImage.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                    fOut.flush();
                    fOut.close();

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("image/*");
                    // The caption is normalised on the shared photo object itself. instantiateItem
                    // hides empty and "null" captions alike, so the page shows no change.
                    if(photo.caption == null || photo.caption.equals("null")){
                    	photo.caption = "";
                    }
                    // The text is the caption, a blank line, then the share URL; with an empty
                    // caption it begins with the two newlines.
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, photo.caption+"\n\n"+ getShareUrl());
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    // The progress dialog closes before the chooser opens, so it does not remain
                    // behind it.
                    dismissProgressDialog();
                    startActivity(Intent.createChooser(sharingIntent, SyncEngine.localizeString(activity,"Share")));
                    UserDatabase.logAction(activity, "Save/Share Photo", photo.id);
                } catch (Exception e) {
                    // A write failure, or a failure to start the chooser, dismisses the progress
                    // dialog and shows the share error.
                    e.printStackTrace();
                    displayShareError();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                displayShareError();
            }
        });

    }
    /**
     * The URL is the server URL, the abbreviation, "photos" and the id, joined with slashes. For
     * example, server "S", abbreviation "ab" and id "42" give "S/ab/photos/42".
     */
    protected String getShareUrl() {
        return SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/photos/" + photos.get(position).id;
    }

    private void displayShareError(){
        // The dialog is dismissed first so that the error message is not hidden behind the
        // spinner.
        dismissProgressDialog();
        Crouton.makeText(activity, SyncEngine.localizeString(activity,"Unable to share Photo"), Style.ALERT).show();
    }
    @Override protected void dismissProgressDialog() {
        // This guard allows the call when no dialog has been created yet or when the dialog is
        // already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * The dialog can be cancelled, but cancelling only dismisses it. The image load goes on, so
     * the chooser may still open later.
     */
    @Override protected void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);

        progressDialog.setMessage(SyncEngine.localizeString(activity,"Loading"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Item 0 leads to flagPhoto and item 1 to flagCaption; each asks for confirmation before
     * anything is sent.
     */
    private void flag(){
    	
    	CharSequence[] list = {SyncEngine.localizeString(activity,"The photo is inappropriate."),
    							SyncEngine.localizeString(activity,"The caption is inappropriate.")
    	};
    	AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    	alert.setTitle(SyncEngine.localizeString(activity,"Flag Photo"));
    	alert.setItems(list,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0)
					flagPhoto();
				else if (which == 1)
					flagCaption();
			}
        	
        });
    	
    	alert.show();
    }
    
    private void flagCaption(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity,"Would you like to report this caption as inappropriate?"));
        builder.setPositiveButton(SyncEngine.localizeString(activity,"Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new task is created on each confirmation, because an AsyncTask instance can
                // run execute only once.
                flagPhotoTask = new FlagPhotoTask(FLAG_CAPTION);
                flagPhotoTask.execute();
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(activity,"No"), null);
        builder.create().show();
    	
    }
    private void flagPhoto(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity,"flagMessage", "Would you like to flag this photograph as inappropriate?"));
        builder.setPositiveButton(SyncEngine.localizeString(activity,"Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	flagPhotoTask = new FlagPhotoTask(FLAG_PHOTO);
            	
                flagPhotoTask.execute();
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(activity,"No"), null);
        builder.create().show();
    }


    /**
     * Sends the flag report off the main thread and, back on the main thread, closes the viewer.
     * The type value is fixed when the task is constructed.
     */
    private class FlagPhotoTask extends AsyncTask<Void, Void, Boolean>{
    	private int type;
    	
    	public FlagPhotoTask(int type){
    		this.type = type;
    	}
    	
        @Override
        protected Boolean doInBackground(Void... params) {
            // photos and position are read when the background work starts, not when the task was
            // created.
            final GalleryPhoto photo = photos.get(position);
            Uri u = Uri.parse(photo.fullImage);
            // The id in the query is the last path segment of the full image URL, passed through
            // Utils.removeExtention.
            String postURL = SyncEngine.getServerAPIUrl(activity) + "/" + SyncEngine.abbreviation(activity)  + "/iphone/flagPhoto?id=" +
                    Utils.removeExtention(u.getLastPathSegment());
           
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(postURL);
                // The local flag record is written before the request, so it is kept whatever the
                // network outcome.
                UserDatabase.flagPhoto(activity, photo.fullImage);
                try{
                	List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
                    // The form body carries a single field, "type", holding FLAG_PHOTO or
                    // FLAG_CAPTION as text.
                    nvps.add(new BasicNameValuePair("type", Integer.toString(type)));
                    post.setEntity(new UrlEncodedFormEntity(nvps));
                    
                    BasicHttpResponse response = (BasicHttpResponse) client.execute(post);
                    // Only HTTP 200 returns true. Other status codes and caught network exceptions
                    // fall through to false.
                    if(response.getStatusLine().getStatusCode() == 200){
                        return true;
                    }
                }catch(ClientProtocolException e){
                	e.printStackTrace();
                }catch(IOException e){
                	e.printStackTrace();
                }
            
            return false;
        }
        
        @Override
        public void onPostExecute(Boolean result){
        	// This runs the same steps whether doInBackground returned true or false: close the
        	// viewer, reload the gallery and log the action that matches type.
        	photoFlagged(position, type);
        	if(type == FLAG_PHOTO)
        		UserDatabase.logAction(activity, "Flagging Photo", photos.get(position).id);
        	else if(type == FLAG_CAPTION)
        		UserDatabase.logAction(activity, "Flagging Caption", photos.get(position).id);
        }
    }
    
    /**
     * Pops this fragment off the back stack and asks PhotosGridViewFragment to reload its photos.
     */
    public void photoFlagged(final int position, int type){
    	
        popLastFragment();
        PhotosGridViewFragment.reloadPhotos(activity);
    }
    
    /**
     * Shows each menu label in the popout_menu_row layout. Views are recycled through a
     * ListViewHolder kept in each row's tag.
     */
    public static class ShareMenuAdapter extends ArrayAdapter<String>{
		
		private Context ctx;
		private int resource;
		private String[] objects;
		
		public ShareMenuAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			
			this.ctx = context;
			this.resource = resource;
			this.objects = objects;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder holder;
			
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in its tag is reused.
			if(v == null){
				
				LayoutInflater inflater = LayoutInflater.from(ctx);
				v = (RelativeLayout)inflater.inflate(resource,parent, false);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView)v.findViewById(R.id.tvTitle);
				holder.listImage = (ImageView)v.findViewById(com.evernote.androidsdk.R.id.checkbox);
				// The row's image view is hidden, so the share menu shows text only.
				holder.listImage.setVisibility(View.GONE);
				
				v.setTag(holder);
				
			}else{
				holder = (ListViewHolder)v.getTag();
				
			}
			// Indexes the array kept by this adapter; its order matches the save/share order used
			// in initShareMenu.
			holder.listTitle.setText(objects[position]);
			
			return v;
		}
	}


	
   
}
