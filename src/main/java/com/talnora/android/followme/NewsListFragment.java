/*
 * Shows the rows of the newsItems table as a list, in one of two forms. One is a single list of
 * every item, or of one feed's items when a feedName argument is given. The other is a sectioned
 * list with up to three items per feed, plus a "Read more..." row that opens a single-feed list.
 * init chooses the form from the arguments and the number of distinct feed names, then starts one
 * of two AsyncTasks, each of which queries and then builds the adapter and click handling for the
 * list in parentView. Tapping a news item opens its permalink through an ACTION_VIEW intent. The
 * image loader, the disclosure icon path and the display options are set up in init and read by
 * both adapters' getView.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewsListFragment extends TimedFragment{
	String title;
	String[] allFeedNames;
	
	/**
	 * TAG is stored in the base class's fragmentTag field, so every instance gets the same tag.
	 */
	public NewsListFragment(){
		super.fragmentTag = TAG;
	}
	
	/**
	 * Filled only by the multiple-feed task with keys 1 to 3, the item's position within a feed's
	 * section; each later feed overwrites the entries of earlier ones.
	 */
	public HashMap<Integer, Long> rowidMap = new HashMap<Integer, Long>();
	
	public static final String TAG = "NewsListFragment";
	/**
	 * Keys of the per-row maps built by createItem and read by NewsAdapter and the multiple-list
	 * click handler.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_URL = "url";
	public static final String ITEM_FEED = "feed";
	public static final String ITEM_DATE = "date";
	
	/**
	 * Set in init before either task runs; both adapters use these to load the disclosure arrow
	 * into new rows.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions defaultOptions;
	String disclosureIconPath;
	
	/**
	 * Hands the news_list layout to TimedFragment's four-argument onCreateView, which creates the
	 * view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.news_list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("News");
		
		// Runs here rather than in onCreateView because init queries the database and the image
		// loader through activity.
		init();
	}
	
	private void init() {
		// Create imageloader stuff
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		defaultOptions = ListUtils.getListDisplayImageOptions();
		
		Bundle extras = getArguments();

		// If we were given a feedName to find, we're definitely going to
		// do a single-news-list
		// Otherwise, check to see if there's more than one feed, in which case
		// we need a multiple-news-list
		QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
		// The count of distinct feed names decides the form when no feedName argument is given;
		// zero or one feed still gets the single list.
		int numberOfFeeds = cursor.getCount();
		// A feedName argument forces the single list even when several feeds exist, which is how
		// "Read more..." rows and handleNewsAction open one feed.
		if((extras != null) && (extras.containsKey("feedName"))) {
			setupSingleNewsList();
		} else if(numberOfFeeds<=1) {
			setupSingleNewsList();
		} else {
			setupMultipleNewsList();
		}
	}
	
	private void setupSingleNewsList() {
		new InitSingleNewsListTask().execute();
	}
	
	private void setupMultipleNewsList() {
		new InitMultipleNewsListTask().execute();
	}
	
	/**
	 * The "Read more..." row is built with a null date and a null url, so readers of these maps
	 * must handle both.
	 */
	public Map<String,String> createItem(String title, String date, String feed, String url) {
	    Map<String,String> item = new HashMap<String,String>();
	    item.put(ITEM_TITLE, title);
	    item.put(ITEM_DATE, date);
	    item.put(ITEM_FEED, feed);
	    item.put(ITEM_URL, url);
	    return item;
	}
	
	/**
	 * Without a feedName parameter no arguments are set, so the new fragment lets init choose the
	 * form from the feed count.
	 */
	public static TimedFragment handleNewsAction (Context ctx, HashMap<String, String> urlParams){
		NewsListFragment f = new NewsListFragment();

		if (urlParams.containsKey("feedName")){
			Bundle args = new Bundle();
			args.putString("feedName", urlParams.get("feedName"));
			f.setArguments(args);
		}
		
		return f;
	}
	
	

	
	/**
	 * Reads the query cursor directly by column index: 0 is the rowid, 1 the title and 2 the date
	 * in seconds.
	 */
	private class SingleNewsListAdapter extends BaseAdapter {
		Context ctx;
		QueryResults c;
		
		public SingleNewsListAdapter(Context context, int layout, QueryResults c,
				String[] from, int[] to) {
			this.ctx = context;
			this.c = c;
		}
		
		public Object getItem(int i){
			return this.c.moveToPosition(i);
		}
		
		/**
		 * Returning the rowid means the list passes it as the id argument of onItemClick, which
		 * the single-list click handler uses to look up the permalink.
		 */
		public long getItemId(int i){
			this.c.moveToPosition(i);
			// column 0 is the rowid (_id)
			return c.getLong(0);
		}
		
		public int getCount(){
			return this.c.getCount();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder; // to reference the child views for later actions
			
			if(convertView == null) {
				holder = new ListViewHolder();
								
				// inflate the layout
				convertView = ListUtils.getListLayout(ctx);
				
				// well set up the ViewHolder
		        holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
		        holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
		        holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		        // The arrow icon is loaded only when a row view is first created; recycled rows
		        // keep the icon already shown.
		        imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);

		        // Store the holder with the view.
		        convertView.setTag(holder);
			} else {
				// we've just avoided calling findViewById() on resource every time
				// just use the viewHolder
				holder = (ListViewHolder) convertView.getTag();
			}

			// The cursor is shared by all rows, so it must be positioned here before any column is
			// read.
			c.moveToPosition(position);
			
			// Get date in nice format
			SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '"+SyncEngine.localizeString(this.ctx,"dateTimeFormatString","EEEE, MMMM d 'at' HH:mm"));
			// Dates are formatted in the database's time zone, not the device's.
			captionFormat.setTimeZone(FMDatabase.getTimeZone(NewsListFragment.this.activity));
			// Stored dates are in seconds and Date needs milliseconds, so 1700000000 becomes
			// 1700000000000.
			Date datePosted = new Date(c.getLong(2)*1000);
			
			// Set view info
	        holder.listTitle.setText(c.getString(1));
	        holder.listCaption.setText(captionFormat.format(datePosted));
	        holder.listCaption.setVisibility(View.VISIBLE);
			
			return convertView;
		}
	}
	
	/**
	 * Backs one feed's section in the sectioned list; the ids are just the positions within that
	 * section.
	 */
	private class NewsAdapter extends BaseAdapter {
	    Context ctx;
	    List<Map<String,String>> items;
	    public NewsAdapter(Context ctx, List<Map<String,String>> items) {
	        this.ctx = ctx;            
	        this.items = items;
	    }
	    public int getCount() {
	        return items.size();
	    }
	    public Object getItem(int i) {
	        return items.get(i);
	    }
	    public long getItemId(int i) {
	        return i;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ListViewHolder holder; // to reference the child views for later actions
			
			if(convertView == null) {
				holder = new ListViewHolder();
								
				// inflate the layout
				convertView = ListUtils.getListLayout(ctx);
				
				// well set up the ViewHolder
		        holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
		        holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
		        holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		        imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);

		        // Store the holder with the view.
		        convertView.setTag(holder);
			} else {
				// we've just avoided calling findViewById() on resource every time
				// just use the viewHolder
				holder = (ListViewHolder) convertView.getTag();
			}

	        Map<String,String> item = items.get(position);

	        holder.listTitle.setText(item.get(ITEM_TITLE));
	        
	        // The "Read more..." row is recognised only by its localized title; its caption is
	        // hidden because it has no date.
	        if (!item.get(ITEM_TITLE).equals(SyncEngine.localizeString(ctx, "Read more..."))) {
	            holder.listCaption.setText(item.get(ITEM_DATE));
	            holder.listCaption.setVisibility(View.VISIBLE);
	        }
	        else {
	            // Both branches set visibility because a recycled view may come from either kind
	            // of row.
	            holder.listCaption.setVisibility(View.GONE);
	        }
	        
	        return convertView;
	    }
	}
	
	private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void> {
		QueryResults c;
		QueryResults c1;
		SimpleDateFormat captionFormat;
		
		protected Void doInBackground(Void... params) {
			// Also sets the title field, which the single list's empty-list message reads.
			title = SyncEngine.localizeString(activity, "News");
			
			// Set the action bar title
			setActionBarTitle(title);
			
			// Get date in nice format
			captionFormat = new SimpleDateFormat("'Posted at '"+SyncEngine.localizeString(activity,"dateTimeFormatString","EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			
			// Get all the unique feedNames
			c1 = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);
			 
			 // Sized to the feed count here and filled in onPostExecute by cursor position.
			 allFeedNames = new String[c1.getCount()];
			 
			 return null;
		}

		@Override
		public void onPostExecute(Void v) {
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
									
			// This loop and its per-feed queries run in onPostExecute, which means on the main
			// thread.
			while(c1.moveToNext()) {

			    List<Map<String,String>> tempList = new LinkedList<Map<String,String>>();
			    String newsTitle;
			    String date;
			    String feedName;
			    String permaLink;

			    allFeedNames[c1.getPosition()] = c1.getString(0);
				// LIMIT 4 fetches one row more than is shown, so a count above 3 tells that the
				// feed has more items.
				c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, title, date, permalink FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title) LIMIT 4", new String[]{c1.getString(0)});
				
				// A feed whose query returns no rows gets no section.
				if(c.moveToFirst()) {

					newsTitle = c.getString(1);
					date = captionFormat.format(new Date(c.getLong(2)*1000));
					feedName = c1.getString(0);
					permaLink = c.getString(3);
					
					tempList.add(NewsListFragment.this.createItem(newsTitle, date, feedName, permaLink));

					rowidMap.put(1, c.getLong(0));
					
					// Trace with 4 rows: the first row is added before the loop, i=2 and i=3 add
					// rows two and three, and at i=4 the test fails, so at most three items are
					// shown.
					int i = 2;
					while(c.moveToNext() && i<4) {
						newsTitle = c.getString(1);
						date = captionFormat.format(new Date(c.getLong(2)*1000));
						feedName = c1.getString(0);
						permaLink = c.getString(3);
						
						tempList.add(NewsListFragment.this.createItem(newsTitle, date, feedName, permaLink));
						rowidMap.put(i, c.getLong(0));
						
						i++;
					}

					// Only a feed with a fourth row gets the "Read more..." row, which carries its
					// feed name for the click handler.
					if(c.getCount()>3) {
						tempList.add(NewsListFragment.this.createItem(SyncEngine.localizeString(activity,"Read more..."), null, c1.getString(0), null));
					}
					
					adapter.addSection(c1.getString(0), new NewsAdapter(activity, tempList));
				}

					 
				 // This runs once per feed, setting the same adapter and a new listener each time;
				 // with no feeds the list gets no adapter.
				 final ListView lv;
				 lv = (ListView) parentView.findViewById(android.R.id.list);
				 lv.setAdapter(adapter);
				 
				 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    			
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				        // The click is acted on only once a connection is confirmed, in
				        // onConnectionEstablished.
				        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
				            public void onConnectionEstablished() {
				            	// The cast assumes the clicked position is an item row whose map
				            	// came from a NewsAdapter section.
				            	Map<String,String> item = (Map<String,String>)lv.getItemAtPosition(position);
				            	String itemTitle = item.get(ITEM_TITLE);
								// A "Read more..." row opens a new NewsListFragment with that
								// feed's name, which takes the single-list path in init.
								if(itemTitle.equals(SyncEngine.localizeString(activity,"Read more..."))) {
									//need to load separate list for feedname
									Fragment newFragment = new NewsListFragment();
									Bundle args = new Bundle();
									args.putString("feedName", item.get(ITEM_FEED));
									newFragment.setArguments(args);
									
									if (activity != null && activity instanceof FragmentLauncher) {
							 			((PanesActivity)activity).addFragment(NewsListFragment.this, newFragment);
							 		}
								}
								else {
									// A null url is skipped, so a news item with no permalink does
									// nothing when tapped.
									if(item.get(ITEM_URL) != null) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(item.get(ITEM_URL)));
										startActivity(i);
									}
								}
							}
				        });
					}
		    	});

			}
			
		}
	}
	
	
	private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void> {
		QueryResults news;
		
		protected Void doInBackground(Void... params) {
			Bundle extras = getArguments();

			
			// With a feedName, only that feed's items are queried, and the feed name becomes both
			// the action bar title and the timed id.
			if((extras != null) && (extras.containsKey("feedName"))) {
				 news = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)", new String[]{extras.getString("feedName")});
				 setActionBarTitle(extras.getString("feedName"));
				 setTimedId(extras.getString("feedName"));
			} else {
				 // Without arguments every item from every feed is listed, newest first, with ties
				 // ordered by case-insensitive title.
				 news = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);
				 setActionBarTitle(SyncEngine.localizeString(activity,"News"));
			}
			
			return null;
		}


		@Override
		public void onPostExecute(Void v) {
			final ListView lv;
			lv = (ListView) parentView.findViewById(android.R.id.list);
			

				// create the grid item mapping
		        String[] from = new String[] { "title" };
		        int[] to = new int[] { R.id.list_complex_title};
				
				// fill in the grid_item layout
				SingleNewsListAdapter myAdapter = new SingleNewsListAdapter(activity, R.layout.generic_list_row, news, from, to);
				
				//If no news to display, add custom text field to list
				TextView nothing = (TextView) parentView.findViewById(android.R.id.empty);
				
				// The android.R.id.empty view is shown with a localized message only when the
				// cursor has no rows.
				if(myAdapter.getCount() > 0){
					nothing.setVisibility(View.GONE);
				}
				else{
					nothing.setText(SyncEngine.localizeString(activity,"There are currently no "+title+" items."));
					nothing.setVisibility(View.VISIBLE);
				}
				lv.setAdapter(myAdapter);
			    
			    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    			
		    			// id is the rowid from SingleNewsListAdapter.getItemId, so the permalink
		    			// is fetched again from the database on each tap instead of being kept in
		    			// the list.
		    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							
							// create a new SQL query and retrieve the permalink
							final QueryResults c3 = FMDatabase.getDatabase(activity).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[]{Long.toString(id)});
							c3.moveToFirst();
							
							final Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(c3.getString(0)));
							startActivity(i);
						}
			    });
		}
		
	}
	
}
