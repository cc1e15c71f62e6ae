/*
 * Lists synced videos newest first, each row showing a cached thumbnail, title, summary and
 * formatted date. Tapping a row reads the video's external id and format URL and opens VideoPlayer
 * with either a YouTube id extra or a direct data URI. handleVideoFragmentAction builds a dialog
 * for one exhibitor video. It offers Open when a completed download exists, Download and Stream
 * when no download row exists, and Email in every case, logging each chosen action through
 * UserDatabase.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Videos extends TimedDualPaneActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.library_list);
        
        defaultBar.setTitle("Videos");
        
        setTimedAction("Videos");

		// rowid is aliased to _id so the adapter's getItemId returns it, and the click handler
		// receives it as id. Rows sort by date descending, then by title case-insensitively.
		QueryResults c = FMDatabase.getDatabase(this).rawQuery(
				"SELECT rowid as _id, title, summary, thumbnail, date FROM videos ORDER BY date desc, upper(title)", null);

		ListAdapter mAdapter = new VideosListAdapter(this, c);

		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The inner join yields no row for a video without any format, and the tap then
				// does nothing; with several formats only the first row is used.
				QueryResults c = FMDatabase.getDatabase(Videos.this).rawQuery(
						"SELECT videos.externalId, videoFormats.type, videoFormats.url FROM videos INNER JOIN videoFormats ON videos.serverId = videoFormats.videoId WHERE videos.rowid = ?",
						new String[] { Long.toString(id) });
				if (!c.moveToFirst()) {
					return;
				}
				Intent videoIntent = new Intent(Videos.this, VideoPlayer.class);
				
				// An external id containing a slash is reduced to its last path segment, so an id
				// ending in /abc123 yields abc123.
				if (!c.isNull(0) && c.getString(0).contains("/")) {
					videoIntent.putExtra("videoExternalId", c.getString(0)
							.substring(c.getString(0).lastIndexOf("/") + 1));
				} else if (c.isNull(2)) {
					return;
				} else if (c.getString(2).contains("/") && c.getString(2).contains("?")) {
					String externalId = c.getString(2).substring(c.getString(2).lastIndexOf("/") + 1);
					
					externalId = externalId.substring(0, externalId.indexOf("?"));
					videoIntent.putExtra("videoExternalId", externalId);
				} else {
					// Any other URL is passed as data and played directly by the VideoView.
					videoIntent.setData(Uri.parse(c.getString(2)));
				}

				startActivity(videoIntent);
			}
		});        	
	}
	
	public static Intent handleVideoAction(final Context ctx, final String url, final String name, final String exhibitorName, final String videoId, final String exhibitorId) {
		return null;
	}	
	
	public static void handleVideoFragmentAction(final Context ctx, final String url, final String name, final String exhibitorName, final String videoId, final String exhibitorId) {
		AlertDialog.Builder actionBuilder = new AlertDialog.Builder(ctx);
		actionBuilder.setTitle(SyncEngine.localizeString(ctx,"What would you like to do with ") + name + "?");
		actionBuilder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
		
		// completed is null while a download row exists but has not finished.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?",
				new String[] { url });

		// A row whose completed value is null adds none of Open, Download or Stream, leaving only
		// Email.
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				String userDownloadId = dl.getString(1);
				// The path is copied into a final string here because the cursor is closed before
				// any button can be pressed.
				final String filePath = dl.getString(2);
				
				actionBuilder.setPositiveButton(
						"Open",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
									UserDatabase
											.logAction(
													ctx,
													"Opening Exhibitor Video",
													exhibitorId,
													videoId);
									Intent videoIntent = new Intent(
											ctx,
											VideoPlayer.class);
									videoIntent.setData(Uri
											.fromFile(new File(filePath)));
									ctx.startActivity(videoIntent);
								}
						});
			}
		} else {
			actionBuilder.setNeutralButton(
					SyncEngine.localizeString(ctx, "Download"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Both network actions run only inside ConnectivityCheck's callback,
							// once a connection is reported.
							ConnectivityCheck
									.isConnected(
											ctx,
											new ConnectivityCheck.ConnectivityDeterminedListener() {
												public void onConnectionEstablished() 
												{
													UserDatabase
															.logAction(
																	ctx,
																	"Downloading Exhibitor Video",
																	exhibitorId,
																	videoId);
													
													// The permalink lookup supplies the exhibitor and
													// video server ids for the download record. When no
													// exhibitor video matches, the download is still
													// added with null ids.
													QueryResults video = FMDatabase.getDatabase(ctx)
															.rawQuery(
																	"SELECT exhibitorVideos.serverId, exhibitors.serverId FROM exhibitorVideos "
																	+ "INNER JOIN exhibitors ON exhibitorId = exhibitors.rowid WHERE permalink = ?",
																	new String[] {url});
													if (video.moveToFirst()) {
														DownloadsManager.addDownload(
																ctx,
																"Video",
																video.getString(1),
																exhibitorName,
																video.getString(0),
																name,
																url);
													} else {
														DownloadsManager.addDownload(
																ctx,
																"Video", 
																null, 
																exhibitorName,
																null, 
																name, 
																url);
													}
												}
											});
						}
					});

			actionBuilder.setPositiveButton(
					SyncEngine.localizeString(ctx, "Stream"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							ConnectivityCheck
									.isConnected(
											ctx,
											new ConnectivityCheck.ConnectivityDeterminedListener() {
												public void onConnectionEstablished() 
												{
													UserDatabase
															.logAction(
																	ctx,
																	"Streaming Exhibitor Video",
																	exhibitorId,
																	videoId);
													Intent videoIntent = new Intent(
															ctx,
															VideoPlayer.class);
													// Streaming hands the remote URL to VideoPlayer as
													// its data URI.
													videoIntent.setData(Uri
															.parse(url));
													ctx.startActivity(videoIntent);
												}
											});
						}
					});
		}

		// Closed once the buttons are configured; the listeners keep only the strings captured
		// above.
		dl.close();

		actionBuilder.setNegativeButton(
				SyncEngine.localizeString(ctx, "Email"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						UserDatabase.logAction(ctx,
								"Emailing Exhibitor Video",
								exhibitorId, videoId);
						Intent emailIntent = new Intent(
								Intent.ACTION_VIEW);
						// Name and URL are percent-encoded so spaces, ampersands or question marks
						// cannot break the mailto query; for example, "A & B" becomes A%20%26%20B.
						emailIntent.setData(Uri
								.parse("mailto:"
										+ "?subject="
										+ Uri.encode(name)
										+ "&body=" + Uri.encode(url)));
						ctx.startActivity(emailIntent);
					}
				});

		actionBuilder.create().show();
		return;
	}
	
	/**
	 * Adapter over a single query cursor. Every accessor moves that cursor first, so the object
	 * returned by getItem is valid only until the next move.
	 */
	private class VideosListAdapter extends BaseAdapter 
    {
    	public VideosListAdapter(Context context, QueryResults c) {
    		this.context = context;
    		this.c = c;
    	}
    	
    	private Context context;
    	QueryResults c;
    	int[] to;
    	String[] from;
    	int layout;
    	
		public int getCount() {
			return c.getCount();
		}

		public Object getItem(int i) {
			c.moveToPosition(i);
			return c;
		}

		/**
		 * Column 0 is the rowid alias, which AdapterView passes to onItemClick as id.
		 */
		public long getItemId(int i) {
			c.moveToPosition(i);
			return c.getLong(0);
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null) {
	            // A row is inflated only when no recycled view is supplied.
	            convertView = LayoutInflater.from(Videos.this).inflate(R.layout.videos_list_row, parent, false);
			}
			
			final TextView title = (TextView) convertView
					.findViewById(R.id.list_complex_title);
			final TextView caption = (TextView) convertView
					.findViewById(R.id.list_complex_caption);
			
			final ImageView thumbnail = (ImageView) convertView
					.findViewById(R.id.thumbnail);	
			
			TextView videoDate = (TextView) convertView.findViewById(R.id.video_date);
			
			// The cursor is shared, so it must be repositioned before each read. The callback
			// below uses the URL captured here and only applies it if the view still shows it.
			c.moveToPosition(position);
			
			// A recycled row shows the placeholder until its own thumbnail (if any) is set.
			final String thumbnailUrl = c.isNull(3) ? null : c.getString(3);
			thumbnail.setTag(thumbnailUrl);
			thumbnail.setImageResource(R.drawable.videos);
			if (thumbnailUrl != null) {
				if (!ImageCaching.imageDownloaded(Videos.this, thumbnailUrl)) {
		    		ImageCaching.cacheURL(Videos.this, thumbnailUrl, new ImageCaching.Delegate() {
		    			public void imageCached(String url) {
		    				if (!thumbnailUrl.equals(thumbnail.getTag())) {
		    					return;
		    				}
		    				thumbnail.setImageBitmap(ImageCaching.imageForURL(Videos.this, thumbnailUrl, false));
		    				thumbnail.setVisibility(View.VISIBLE);
		    			}
		    		});
		    	} else {
		    		thumbnail.setImageBitmap(ImageCaching.imageForURL(Videos.this, thumbnailUrl, false));
		    		thumbnail.setVisibility(View.VISIBLE);
		    	}
			}
	    	
			title.setText(c.getString(1));
			caption.setText(c.getString(2));
			
			SimpleDateFormat sdf = Utils.getDateTimeFormat(Videos.this);
			// Dates are stored in seconds; multiplying by 1000 gives the milliseconds that Date
			// expects.
			videoDate.setText(sdf.format(new Date(c.getLong(4)*1000)));
			
			ListUtils.enforceTextSizeLimits(context, title);
	        ListUtils.enforceTextSizeLimits(context, caption);
	        ListUtils.enforceTextSizeLimits(context, videoDate);
	        
	        return convertView;
			
		}
    }
}
