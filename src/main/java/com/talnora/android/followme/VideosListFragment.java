/*
 * Lists the videos stored in the local database, newest first, and opens a player when one is
 * tapped. When the activity is created it starts timing the "Videos" action, initializes the
 * shared image loader and runs a task that reads the theme list metrics and every video row off
 * the UI thread. It then attaches the adapter on the UI thread and restores scrollPosition. A tap
 * passes the row's rowid to a format lookup, and the format URL becomes a YouTube id, a
 * last-path-segment id or a raw data URI for VideoPlayer.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class VideosListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "VideosListFragment";
		
	/**
	 * Row index given to setSelectionFromTop once the list is filled.
	 */
	public int scrollPosition = 0;
	/**
	 * Written by the background task and read by getView; rowMetrics may be null, and then rows
	 * keep their layout background.
	 */
	JSONObject listMetrics, rowMetrics, tableMetrics;
	
	ImageLoader imageLoader;
	    
    public VideosListFragment() {
    	super();
    	fragmentTag = TAG;
    }
    
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must hold a ListView with id android.R.id.list, which onPostExecute looks up.
		return onCreateView(inflater, container, savedInstanceState, R.layout.library_list);
		
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Videos");
		imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		init();
	}
	
	private void init() {
		new InitializeVideosTask().execute();
	}
    
    @Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The id here is the video rowid returned by getItemId; when a video has several formats,
		// only the first row returned is used.
		QueryResults videoId = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT videos.externalId, videoFormats.type, videoFormats.url FROM " +
				"videos INNER JOIN videoFormats ON videos.serverId = videoFormats.videoId " +
				"WHERE videos.rowid = ?", 
				new String[] { Long.toString(id) });
		// Nothing opens when the video has no format row or its URL is null.
		if (!videoId.moveToNext() || videoId.isNull(2)) return;

		Intent videoPlayer = new Intent(activity, VideoPlayer.class);
		String youtubePrefix = "http://www.youtube.com/watch?v=";
		String tempId;
		if (!videoId.isNull(2) && videoId.getString(2).startsWith(youtubePrefix)) {
			videoPlayer.putExtra("videoExternalId", videoId.getString(2).split("=")[1].split("&")[0]);
		} else if (videoId.getString(2).contains("/") && videoId.getString(2).contains("?")) {
			// Id is the last path segment, without the query string
			tempId = videoId.getString(2).substring(videoId.getString(2).lastIndexOf("/") + 1);
			// Example: ".../media/xyz?x=1" becomes "xyz?x=1" after the last slash, then "xyz".
			tempId = tempId.substring(0, tempId.indexOf("?"));
			videoPlayer.putExtra("videoExternalId", tempId);
			
		} else {
			// Any other URL is handed to the player as the intent's data.
			videoPlayer.setData(Uri.parse(videoId.getString(2)));
		}
		
		startActivity(videoPlayer);
	}
	
	private class Video {
		String title, summary;
		String thumbnailUrl;
		/**
		 * rowid is the database row id; date is in seconds since the epoch.
		 */
		long rowid, date;

	}
		
	private class VideosListAdapter extends BaseAdapter {

		ArrayList<Video> videosList;

		public VideosListAdapter(ArrayList<Video> videosList) {
			this.videosList = videosList;
		}

		public int getCount() {
			return videosList.size();
		}

		public Object getItem(int position) {
			return videosList.get(position);
		}

	    public long getItemId(int position) {
	    	// The row's rowid becomes the id that onItemClick receives.
	    	return videosList.get(position).rowid;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {

	    	// Reuses a recycled row view when the list offers one.
	    	if (convertView == null) {
	    		convertView = LayoutInflater.from(activity).inflate(R.layout.videos_list_row, null);
	    	}
	    	
	        TextView title = (TextView)convertView.findViewById(R.id.list_complex_title);
	        TextView caption = (TextView)convertView.findViewById(R.id.list_complex_caption);
			ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			TextView videoDate = (TextView) convertView.findViewById(R.id.video_date);

    		Video video = videosList.get(position);
    		
    		// The image is requested only when a thumbnail URL is present and non-empty.
    		if (video.thumbnailUrl != null && video.thumbnailUrl.length() > 0) {
    			imageLoader.displayImage(video.thumbnailUrl, thumbnail);
    		}
	    	
	        title.setText(video.title);
	        caption.setText(video.summary);
	        
	        SimpleDateFormat sdf = Utils.getDateTimeFormat(activity);
	        // date is a long, so multiplying by 1000 cannot overflow an int.
	        videoDate.setText(sdf.format(new Date(video.date*1000 /* s -> ms */)));
	        
	        //LIST_SIZING
	        ListUtils.enforceTextSizeLimits(activity, title);
	        ListUtils.enforceTextSizeLimits(activity, caption);
	        ListUtils.enforceTextSizeLimits(activity, videoDate);

	        // After the shared limits, the date may wrap onto more lines; getTextSize reports
	        // pixels while one-argument setTextSize takes scaled pixels.
	        videoDate.setEllipsize(null);
	        videoDate.setSingleLine(false);
	        if (videoDate.getTextSize() > 11.0f) videoDate.setTextSize(11.0f);
			
	        //Row background color
	        if (rowMetrics != null) {
	        	// Uses the theme's row background-color for every row.
	        	convertView.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
	        }
			
	        return convertView;
	    }
	}

	private class InitializeVideosTask	extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... arg0) {

			// The title and list metrics are read here, before the query, so getView sees them
			// once the adapter exists.
			setActionBarTitle(SyncEngine.localizeString(activity, "Videos"));
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");

			QueryResults c = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid as _id, title, summary, thumbnail, date FROM videos ORDER BY date desc, upper(title)", null);
			ArrayList <Video> videosList = new ArrayList<Video>();
			
			while (c.moveToNext()) {
				Video video = new Video();
				video.rowid = c.getLong(0);
				video.title = c.getString(1);
				video.summary = c.getString(2);
				video.thumbnailUrl = c.getString(3);
				video.date = c.getLong(4);
				videosList.add(video);
			}
			return new VideosListAdapter(videosList);
		}

		@Override
		public void onPostExecute (ListAdapter adapter) {
			// parentView is the view built by TimedFragment's onCreateView.
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(VideosListFragment.this);
			lv.setSelectionFromTop(scrollPosition, 0);
		}

	}

}
