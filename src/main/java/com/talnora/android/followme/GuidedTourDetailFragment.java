/*
 * Shows one guided tour: a header with the tour image, description and audio-download widget,
 * above a list of the tour's stops. onCreateView builds the list and attaches the header.
 * onActivityCreated then runs init, which loads the tour named by the tourId argument and applies
 * the list metrics. onResume either hides the audio widget and stops for an unowned premium tour,
 * or wires the download dialog and fills the stop list. The fragment passes itself as the delegate
 * when caching audio, so every imageCached callback recounts the cached files and redraws the
 * widget.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

public class GuidedTourDetailFragment extends TimedFragment implements ImageCaching.Delegate {

    /**
     * The constructor copies this into the inherited fragmentTag.
     */
    public static final String TAG = "GuidedTourDetailFragment";
    private GuidedTour tour;
    private ListView list;
    private View headerLayout;
  
    /**
     * Parsed from the "default" list metrics in init. rowMetrics and tableMetrics are null when
     * those keys are absent, which init checks before using them.
     */
    private JSONObject tableMetrics, rowMetrics, listMetrics;
    private String disclosureIconPath;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    
    public GuidedTourDetailFragment() {
    	this.fragmentTag = TAG;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Uses the TimedFragment overload that inflates the given layout. The header must be built
        // here because onResume and refreshAudioFileWidget look up their views in headerLayout.
        View v = onCreateView(inflater, container, savedInstanceState, R.layout.guided_tour_detail);
        
        this.list = (ListView) v.findViewById(R.id.list);
        
        // Inflate the tour header
        headerLayout = inflater.inflate(R.layout.guided_tour_detail_header, null);
        
        // Hide the "Purchase Tour" button
        Button btnPurchase = (Button) headerLayout.findViewById(R.id.purchaseButton); 
        btnPurchase.setVisibility(View.GONE); 

        // Passing false keeps the header from being clicked as a list item, but it still takes
        // list position 0, which the click handler offsets.
        list.addHeaderView(headerLayout, null, false);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// init runs here, after onCreateView has set headerLayout and list, and before onResume,
    	// which reads tour.
    	super.onActivityCreated(savedInstanceState);
	    init();
	}
    
    @Override
	public void onResume() {
    	super.onResume();
		final RelativeLayout tourAudioLayout = (RelativeLayout) headerLayout.findViewById(R.id.tourAudioLayout);
		// A tour takes the else branch unless it is premium and not yet owned.
		if (tour.isPremium() && !tour.isTourOwned()) {
    	   // This is a tour that we haven't purchased yet. Don't let them see the contents
			tourAudioLayout.setVisibility(View.GONE);
	 		list.setVisibility(View.GONE);
		} else {
	       tourAudioLayout.setVisibility(View.VISIBLE);
	 	   list.setVisibility(View.VISIBLE);
	     	   
	       tourAudioLayout.setOnClickListener(new View.OnClickListener(){
		 	   public void onClick(View v) {
		 		  // The dialog is offered only when the tour has audio, some of it is not cached,
		 		  // and no download-all has started since init reset the flag. For example, 3 of 5
		 		  // cached shows the dialog, while 5 of 5 does nothing.
		 		  if (audioFileCount > 0 && cachedAudioFileCount < audioFileCount && !GuidedToursHelper.downloadAllFilesStarted){
		 			 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 		 	 builder.setTitle(SyncEngine.localizeString(activity, "Download Audio"));
		 		 	 builder.setMessage(SyncEngine.localizeString(activity, "Would you like to download all audio clips? This process will continue in the background even if you leave this screen."));
		 		 	 builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
                         // Set before caching starts so later taps skip the dialog while files
                         // download. The flag is static, so other screens see it too.
                         GuidedToursHelper.downloadAllFilesStarted = true;
		            	 // This fragment is the delegate, so each cached file triggers imageCached
		            	 // and refreshes the counts.
		            	 tour.cacheAudioFiles(activity, GuidedTourDetailFragment.this);
		                }
		 		 	 });
		 		 	 builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
		 		 	 builder.show();
		 		  }
		 	   }
	       });
		    
	    	// Start populating the various list items
			refreshAudioFileWidget();
			// Runs on every resume, so a new adapter with the current stops replaces the previous
			// one each time the screen returns.
			setupTourStopsList();
		}
	}

	protected void init() {
    	// Check for arguments
		Bundle args = getArguments();
		// args must hold tourId. The tour is read straight from the database rather than from the
		// lists cached in GuidedToursHelper.
		tour = GuidedToursHelper.getGuidedTour(activity, args.getString("tourId"));
        // Resets the shared flag so that opening a tour can offer the download dialog again.
        GuidedToursHelper.downloadAllFilesStarted = false;
		
		// Set actionBar title to the tour name
		setActionBarTitle(tour.name);
		
		setTimedAction("Guided Tour Detail");
	 	setTimedId(tour.serverId);
		
		// Metrics stuff
	 	listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");
        // The stop adapter uses the loader, the options and disclosureIconPath to draw each row's
        // arrow.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		
        // Draw/fill in tour image if available
        ImageView tourImage = (ImageView) headerLayout.findViewById(R.id.tourImage);
        // The header image is replaced only when the tour image is already cached; otherwise the
        // layout's own image stays.
        if (tour.isTourImageCached(activity)) {
	         final Bitmap image = tour.getTourImage(activity);
		     if (image != null) {
   			   image.setDensity(72);
   			   tourImage.setImageBitmap(image);
   		       tourImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
   		       // A fixed 500 by 500 size in raw pixels, centred horizontally.
   		       LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(500, 500);
   		       params.gravity = Gravity.CENTER_HORIZONTAL;
   		       tourImage.setLayoutParams(params);
		     }
        }
		
		
        // Fill in tour description (web URLs and email addresses are linked)
		final TextView tourDescription = (TextView) headerLayout.findViewById(R.id.tourDescription);
        // The plain description is turned into HTML and parsed back into styled text before
        // Linkify adds links.
        String tourDescriptionHtml = Utils.convertPlainTextToHtml(activity, tour.description, true, 2);
        tourDescription.setText(Html.fromHtml(tourDescriptionHtml));      
        // This expects any row metrics to give a parseable background colour. Color.parseColor
        // throws on an empty or malformed string.
        if (rowMetrics != null) {
            tourDescription.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
        }
        // Requires the metrics to contain cell.primary-font. Its size is given in points and is
        // converted to sp for setTextSize.
        JSONObject font = listMetrics.optJSONObject("cell").optJSONObject("primary-font");
        tourDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(activity, font.optInt("size")));
        tourDescription.setTextColor(Color.parseColor(font.optString("color")));
        Linkify.addLinks(tourDescription, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        
        // List dividers
        if (rowMetrics != null && rowMetrics.has("separator")) {
            // The separator thickness is given in dp and converted to pixels; for example, 1
            // becomes 2 px at twice the base density.
            JSONObject JSONseparator = rowMetrics.optJSONObject("separator");
            ColorDrawable separator = new ColorDrawable(Color.parseColor(JSONseparator.optString("color")));
            list.setDivider(separator);
            list.setDividerHeight(Utils.dpToPx(activity, JSONseparator.optInt("thickness")));
        }
        
     if (tableMetrics != null){
        // Only top and bottom padding are applied, as list margins, with left and right left at 0.
        // The new params replace the list's existing ones.
        JSONObject padding = tableMetrics.optJSONObject("padding");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (padding != null) {
            layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
        }
        list.setLayoutParams(layoutParams);
        if (tableMetrics.has("background-color")) {
            list.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }
     }
	}
	
	// Audio Management
	int audioFileCount, cachedAudioFileCount;  // total number of audio files for this tour, and how many of them are cached
	
	/**
	 * Recounts the tour's audio files and rewrites the two header lines. For example, 5 files with
	 * 3 cached gives "Download All Tour Audio" and "3/5 files downloaded". A tour with no audio
	 * has equal counts, so it shows the all-downloaded text and 0/0. The counts stay in fields for
	 * the click check in onResume.
	 */
	public void refreshAudioFileWidget() {
		final RelativeLayout tourAudioLayout = (RelativeLayout) headerLayout.findViewById(R.id.tourAudioLayout);
        tourAudioLayout.setVisibility(View.VISIBLE);
       
        audioFileCount = tour.getAudioFileCount();
        cachedAudioFileCount = tour.getCachedAudioFileCount(activity);

        String tourAudio1Text;
        if (audioFileCount == cachedAudioFileCount) {
            tourAudio1Text = SyncEngine.localizeString(activity, "All Audio Downloaded");
        } else {
            tourAudio1Text = SyncEngine.localizeString(activity, "Download All Tour Audio");
        }
        // A final copy so the Runnable can capture it. The Runnable reads the two count fields
        // when it runs, not when it is posted.
        final String s = tourAudio1Text;
        activity.runOnUiThread(new Runnable() {
            public void run() {
        	       TextView tourAudio1 = ((TextView)headerLayout.findViewById(R.id.tourAudio1));
        	       tourAudio1.setText(s);
        	       TextView tourAudio2 = ((TextView)headerLayout.findViewById(R.id.tourAudio2));
        	       tourAudio2.setText(cachedAudioFileCount+"/"+audioFileCount + " " + SyncEngine.localizeString(activity, "files downloaded"));
    	        }
        });

     	((TextView)headerLayout.findViewById(R.id.tourAudio1)).setVisibility(View.VISIBLE);
     	((TextView)headerLayout.findViewById(R.id.tourAudio2)).setVisibility(View.VISIBLE);

	}
	// End Audio Management
	
	
	
	// Tour Stop functionality
	private void setupTourStopsList() {
        // List Area
    	SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
    	// A single section titled Tour Stops, with one row per stop in the order getTourStops
    	// returns them.
    	adapter.addSection(SyncEngine.localizeString(activity, "Tour Stops"), new GuidedTourStopAdapter(activity));
		list.setAdapter(adapter);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
    			Bundle b = new Bundle();
    			b.putString("tourId", tour.serverId);
    			// position counts the header view from onCreateView and one more leading row, so
    			// position 2 is sent as stopNumber 0.
    			b.putInt("stopNumber", (position-2));
    			TimedFragment frag = new GuidedTourStopFragment();
    			frag.setArguments(b);
    	        // The stop screen opens only when the activity is a FragmentLauncher. It is then
    	        // added through the PanesActivity cast.
    	        if (activity != null && activity instanceof FragmentLauncher){
    	        	((PanesActivity) activity).addFragment(GuidedTourDetailFragment.this, frag);
    	        }
    		}
    	});
    	// Redraws rows already on screen with the new adapter.
    	list.invalidateViews();
	}
	
	/**
	 * Supplies one row per stop of the enclosing fragment's tour, loading the stops once in the
	 * constructor. It relies on the fragment's imageLoader, options and disclosure path, so it
	 * must be built after init.
	 */
	private class GuidedTourStopAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<GuidedTourStop> guidedTourStops;
		int imgSize;
		
		public GuidedTourStopAdapter(Context context){
			this.ctx = context;
			this.guidedTourStops = tour.getTourStops(context);
			// Thumbnail edge of 50 dp in pixels, used as both width and height.
			this.imgSize = Utils.dpToPx(ctx, 50);
		}

		@Override
		public int getCount() {
			return guidedTourStops.size();
		}

		@Override
		public Object getItem(int i) {
			return guidedTourStops.get(i);			
	    }

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, so clicks are resolved by position instead.
			return 0;
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// BUILD VIEW HOLDERS
			ListViewHolder holder;
			View v;
			// A row is built, and its views cached in a holder tag, only when no recycled view is
			// offered. The arrow is loaded only here because it is the same on every row.
			if (convertView == null) {
				v = ListUtils.getListLayout(ctx, R.layout.simplified_list_row);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) v.findViewById(com.facebook.android.R.id.button);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);	
				holder.listImage.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params;
				// Reuses the view's own params when present and only sets their size; new
				// AbsListView params are the fallback.
				if (holder.listImage.getLayoutParams()  != null) {
					params = holder.listImage.getLayoutParams();				
				} else {
					params = new AbsListView.LayoutParams(imgSize, imgSize);
				}
				params.width = imgSize;
				params.height = imgSize;
				holder.listImage.setLayoutParams(params);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ListViewHolder) v.getTag();
			}
			final GuidedTourStop oneTourStop = guidedTourStops.get(position);
			// Set a title
    			holder.listTitle.setText(oneTourStop.name);
			
			// Set a caption
			StringBuilder captionStringBuilder = new StringBuilder();
			
			// The caption joins exhibitor and booth with a comma, such as "Hall B, 12". With only
			// one of them, no comma is added.
			if (oneTourStop.hasExhibitor()){
				captionStringBuilder.append(oneTourStop.getExhibitorName(ctx));
			}
			if (oneTourStop.hasBooth()) {
				if (captionStringBuilder.length() > 0) { captionStringBuilder.append(", "); }
				captionStringBuilder.append(oneTourStop.getBoothName(ctx));
			}
			// An empty caption is made INVISIBLE, not GONE, so the row keeps its height. Recycled
			// rows get their caption state set again here.
			if (captionStringBuilder.length() > 0){
				holder.listCaption.setVisibility(View.VISIBLE);
    			holder.listCaption.setText(captionStringBuilder.toString());
			} else
				holder.listCaption.setVisibility(View.INVISIBLE);
				
			// Set image if is there
			ArrayList<GuidedTourStopAsset> stopAssets = oneTourStop.getTourStopAssets(ctx);
			// A thumbnail is shown only when the stop has exactly one asset with an image URL.
			// Zero or several assets hide the image with GONE.
			if (stopAssets.size() == 1 && stopAssets.get(0).imageURL != null) {
				GuidedTourStopAsset oneAsset = stopAssets.get(0);
    			holder.listImage.setImageBitmap(oneAsset.getCachedImage(ctx));
				holder.listImage.setVisibility(View.VISIBLE);
			} else
				holder.listImage.setVisibility(View.GONE);

		    return v;
		}
	}

	@Override
	public void imageCached(String imageUrl) {
       refreshAudioFileWidget();
	}


}
