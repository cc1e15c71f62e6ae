/*
 * Shows stored press items as a list grouped into date sections, and offers open, download or
 * email actions for each item. Once the activity exists, init applies theme list styling and
 * starts RefreshPressItemsTask. That task queries items dated no later than now, newest first, and
 * hands a sectioned adapter back on the UI thread. While the fragment is started, a one-second
 * timer and download-change callbacks both call updateList. updateList reloads download states
 * into the shared downloaded map, which each row's getView reads to show a spinner with a queued
 * or downloading caption, or the item date. onStop undoes what onStart registered.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PressCenterFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener {
	public final static String TAG = "PressCenterFragment";
	public static final String CAPTION_CONTEXT = "PressCenter";
	
	/**
	 * Use this method to open or download press
	 * @param ctx Activity context
	 * @param pressItemUrl URL to press item download to
	 * @param serverId ID of the press item from the server
	 * @param pressItemTitle Title of the press item
	 */
	public static void handlePressItemAction(final Context ctx, final String pressItemUrl, final String serverId, final String pressItemTitle) {
		// The buttons depend on the userDownloads row for this URL. A row with a non-null
		// completed column gets Open, and no row gets Download. A row whose completed is null gets
		// no positive button, so only Email (when enabled) and Cancel remain.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this press item?"));	
		String query = "SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?"; 
		Cursor p = UserDatabase.getDatabase(ctx).rawQuery(query, new String[] { pressItemUrl });
		if (p.moveToFirst()) {
			if (!p.isNull(0)) {
				// Only the path is copied out, because the cursor is closed before the dialog is
				// shown and before any click.
				final String localPath = p.getString(2);
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(localPath);
						// If the local file has since been deleted, tapping Open does nothing.
						if (file.exists()) { 
							UserDatabase.logAction(ctx, "Opening Press Item", serverId);
							Intent target = new Intent(Intent.ACTION_VIEW);					
							// The type is always PDF whatever the file holds; the chooser lets the
							// user pick a viewer.
							target.setDataAndType(Uri.fromFile(file), "application/pdf");
							ctx.startActivity(Intent.createChooser(target, "Open PDF:"));
						} 
					}
				});
			}
		} else {	
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Runnable downloader = new Runnable() {
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Press Item", serverId);
							DownloadsManager.addDownload(ctx, "Press Center", serverId, pressItemTitle, serverId, pressItemTitle, pressItemUrl);
						}
					};
					// The runnable is run directly on the click's thread, so addDownload is called
					// on the UI thread.
					downloader.run();		
				}
			});
		}
		p.close();
		// Email is offered unless the feature flag turns it off; the default is on.
		if (SyncEngine.isFeatureEnabled(ctx, "emailPressItems", true)) {
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Press Item", serverId);
					Intent emailIntent = new Intent(Intent.ACTION_VIEW);
					// Title and URL are percent-encoded so spaces or an ampersand in them cannot
					// break the mailto query.
					emailIntent.setData(Uri.parse("mailto:?subject=" + Uri.encode(pressItemTitle) + "&body=" + Uri.encode(pressItemUrl)));
					ctx.startActivity(emailIntent);
				}
			});
		}
		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton(SyncEngine.localizeString(ctx,"Cancel"),null);
		builder.create().show();
	}
	
	String disclosureIconPath;
	ImageLoader imageLoader;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	DisplayImageOptions imageDisplayOptions;
	/**
	 * Keyed by the download's name column and looked up by item title in getView; updateList
	 * replaces the whole map rather than editing it.
	 */
	private Map<String,DownloadStatus> downloaded = new HashMap<String,DownloadStatus>();
	Timer timer;
	Handler handler;
	
	class DownloadStatus {
		public boolean completed;
		/**
		 * Null when the row's amountCompleted column is null.
		 */
		public Long amountCompleted;
	}
	
	public PressCenterFragment() {
		super();
		fragmentTag = TAG;
		// The handler is bound to the constructing thread's looper and carries timer and listener
		// callbacks back to it.
		handler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return onCreateView(inflater, container, savedInstanceState, R.layout.press_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		
		// The first tick fires at once, then every 1000 ms. TimerTask runs on the Timer's own
		// thread, so the update is posted through the handler.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						updateList();
					}
					
				});
			}
		}, 0, 1000);
	}
	
	@Override
	public void onStop() {
		if (timer != null) {
			timer.cancel();
			// Clearing the reference makes a second onStop skip the cancel.
			timer = null;
		}
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	@Override
	public void downloadsChanged() {
		// DownloadsManager may call this from any thread; posting keeps updateList on the
		// handler's thread.
		handler.post(new Runnable(){
			@Override
			public void run() {
				updateList();
			}
			
		});
	}
	
	private void init() {
		setTimedAction("Press Center");
		setActionBarTitle(SyncEngine.localizeString(activity, "Press Center"));

		final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
  
		listMetrics = SyncEngine.getListMetrics(activity, "default");		
		// optJSONObject returns null when the key is missing, so either metrics object may be null
		// below.
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
				
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		
		if (tableMetrics != null) {
			JSONObject padding = tableMetrics.optJSONObject("padding");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// A table object without a padding object keeps the default margins.
			if (padding != null) {
				// Values are used as raw pixels, unlike the separator thickness. For example,
				// {"top":8,"bottom":4} gives an 8 px top margin and a 4 px bottom margin.
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
			}
			lv.setLayoutParams(layoutParams);
			if (tableMetrics.has("background-color")) {
				// Color.parseColor throws IllegalArgumentException if the string is not a
				// recognised color.
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
		}
		
		// rowMetrics may be null, like tableMetrics.
		if (rowMetrics != null && rowMetrics.has("separator")) {
			JSONObject separator = rowMetrics.optJSONObject("separator");
			ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
			lv.setDivider(color);
			// Thickness is given in dp and converted to pixels for the current screen density.
			lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
		}
		
		new RefreshPressItemsTask().execute();
		
	}

	public class RefreshPressItemsTask extends AsyncTask<Void, Void, SeparatedListAdapter> {
		@Override
		public SeparatedListAdapter doInBackground(Void... params) {
			SeparatedListAdapter adapter;
			try {
				// serverId is aliased to _id; createItem reads it back as column 0.
				String[] fields = new String[] {"serverId as _id", "name", "url", "date"};
				String where = "date <= ?";
				// Dates are stored in seconds, so milliseconds are divided by 1000; items dated in
				// the future are left out.
				String[] whereArgs = new String[] { Long.toString(new Date().getTime()/1000) };
				String orderBy = "date DESC";
				QueryResults pressItems = FMDatabase.getDatabase(activity).query("pressItems", fields, where, whereArgs, null, null, orderBy);
				adapter = setupListAdapter(pressItems);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure in the query or grouping yields an empty adapter instead of ending
				// the task with an exception.
				adapter = new SeparatedListAdapter(activity);
 			}
			return adapter;
		}
		
		@Override
		public void onPostExecute(SeparatedListAdapter adapter){
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
		}

		/**
		 * These two fields carry state between setupListAdapter and isCurrentPressItemOnNewDay
		 * across loop iterations.
		 */
		Date currentSection;
		Date previousSection;
		private SeparatedListAdapter setupListAdapter(QueryResults pressItems) {
			SimpleDateFormat captionFormat = Utils.getDateTimeFormat(activity);
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));

			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			List<PressItem> tempList = new LinkedList<PressItem>();

			// Rows arrive newest first. For 10:00 and 08:00 on one day, then a row the day before,
			// the first two form one section when the day changes. That section is captioned with
			// the 08:00 item's date, the last one added. An empty query adds no sections.
			if (pressItems.moveToFirst()) {
					PressItem pressItem = createItem(pressItems);
					currentSection = pressItem.date;
					tempList.add(pressItem);
					previousSection = currentSection;
					
					while (pressItems.moveToNext()) {
					pressItem = createItem(pressItems);
					currentSection = pressItem.date;
					if (isCurrentPressItemOnNewDay()) {
						adapter.addSection(captionFormat.format(previousSection) , new PressItemListAdapter(tempList));
						// reset to temp list to show a new day section
						tempList = new LinkedList<PressItem>();
					}
					previousSection = currentSection;
					tempList.add(pressItem);
				}

				// Flushes the last group, which the loop never closes itself.
				adapter.addSection(captionFormat.format(previousSection) , new PressItemListAdapter(tempList));
			}

			return adapter;
 		}

		public boolean isCurrentPressItemOnNewDay() {
			boolean isOnNewDay = false;

			// Returns false when no previous date has been set yet.
			if (previousSection != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentSection);
				// Day of year is taken in the device's default time zone, which
				// Calendar.getInstance uses.
				int currentPressItemDay = cal.get(Calendar.DAY_OF_YEAR);

				cal.setTime(previousSection);
				int previousPressItemDay = cal.get(Calendar.DAY_OF_YEAR);

				isOnNewDay = currentPressItemDay != previousPressItemDay;
			}

			return isOnNewDay;
		}

		public PressItem createItem(QueryResults pressItems) {
			PressItem pressItem = new PressItem();
			pressItem.serverId = pressItems.getString(0); // serverId as _id
			pressItem.title = pressItems.getString(1);
			pressItem.url = pressItems.getString(2);
			// Converts seconds to milliseconds: 1700000000 becomes 1700000000000.
			pressItem.date = new Date(pressItems.getLong(3)*1000);
			return pressItem;
		}
	}
	
	public class PressItem {
		public String serverId;
		public String title;
		public String url;
		public Date date;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The separated adapter returns the clicked row's PressItem, whose URL, id and title drive
		// the action dialog.
		PressItem pressItem = (PressItem) parent.getItemAtPosition(position);
		handlePressItemAction(activity, pressItem.url, pressItem.serverId, pressItem.title);
	}
	
	public void updateList() {
		new AsyncTask<Void,Void,Void>(){
			Map<String,DownloadStatus> fresh;
			@Override
			public Void doInBackground(Void... params) {
				// The new map is filled on the background thread and only handed to getView on
				// the UI thread.
				fresh = new HashMap<String,DownloadStatus>();
				Cursor p = null;
				try {
					p = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads", null);
					while(p.moveToNext()) {
						DownloadStatus s = new DownloadStatus();
						// Only a stored value of exactly 1 counts as completed.
						s.completed = p.getInt(1) == 1;
						s.amountCompleted = p.isNull(2) ? null : p.getLong(2);
						// If two rows share a name, the later row overwrites the earlier one.
						fresh.put(p.getString(0),s);
					}
				} catch (Exception ex) {
					// After a failure, whatever was read so far, possibly nothing, still replaces
					// the shown states.
					ex.printStackTrace();
				} finally {
					if (p != null) {
						p.close();
					}
				}
				return null;
			}
			@Override
			public void onPostExecute(Void nullResult) {
				// The map is swapped on the UI thread, and invalidateViews rebinds the visible
				// rows so getView reads the new states.
				downloaded = fresh;
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				// The list view may be absent if the view has been torn down by the time the task
				// finishes.
				if (lv != null) {
					lv.invalidateViews();
				}
			}
		}.execute();
	}
	
	/**
	 * List adapter to show a list of press items
	 */
	private class PressItemListAdapter extends BaseAdapter {
		List<PressItem> items;
		SimpleDateFormat captionFormat;

		public PressItemListAdapter(List<PressItem> items) {
			this.items = items;
			// Each section adapter builds its own formatter, in the database's time zone, for the
			// row captions.
			captionFormat = Utils.getDateTimeFormat(activity);
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is the position within this section only.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder = null;
		
			// A new row view is inflated only when there is nothing to recycle; its child views
			// are cached in the tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = ListUtils.getListLayout(activity);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressRight);
				// Progress is shown as indeterminate; amountCompleted only chooses between the two
				// captions.
				holder.progressBar.setIndeterminate(true);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				
				// The disclosure icon is loaded only when a row view is first built; recycled
				// views keep it.
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag(); 
			}
			
			PressItem item = items.get(position);
			holder.listTitle.setText(item.title);
			
			DownloadStatus p = downloaded.get(item.title);
			// An unfinished download with amountCompleted above zero reads Downloading, and one
			// with null or zero reads Queued. A finished download shows its date with the arrow,
			// and an item with no download entry shows its date without it.
			if (p != null && !p.completed) {
				holder.arrow.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				if (p.amountCompleted != null && p.amountCompleted > 0) {
					holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
				} else {
					holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
				}
			} else {
				holder.listCaption.setText(captionFormat.format(item.date));
				holder.progressBar.setVisibility(View.GONE);
				if (p != null && p.completed) {
					holder.arrow.setVisibility(View.VISIBLE);
				} else {
					holder.arrow.setVisibility(View.GONE);
				}
			}
			
			// The suffix check is case-sensitive, so a URL ending in ".PDF" gets no icon.
			if (item.url.endsWith(".pdf"))
			{
				holder.listImage.setImageResource(R.drawable.pdf);
				holder.listImage.setVisibility( View.VISIBLE);

			}
			
	     	// Limits are applied after the text is set, on every bind.
	     	ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
	     	ListUtils.enforceTextSizeLimits(activity, holder.listCaption);
			return convertView;
		}
		
	}
}
