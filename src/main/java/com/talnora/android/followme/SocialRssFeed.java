/*
 * Shows news items from the local newsItems table as a pull-to-refresh list inside a pager page.
 * update() counts the distinct feeds and picks one of two background tasks: InitSingleNewsListTask
 * fills a flat cursor-backed list when a feed name was given or at most one feed exists, and
 * InitMultipleNewsListTask builds one section per feed with up to three recent posts plus a "Read
 * more..." row. Each task queries in doInBackground, then binds its adapter and click listener and
 * stops the refresh spinner in onPostExecute. Tapping a post opens its permalink with an
 * ACTION_VIEW intent, and "Read more..." launches a NewsListFragment for that feed.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SocialRssFeed extends Page implements SwipeRefreshLayout.OnRefreshListener {
	public static final String ITEM_TITLE = "title";
    public static final String ITEM_DATE = "date";
    public static final String ITEM_FEED = "feed";
    public static final String ITEM_URL = "url";

    String title;
    protected String feedName;
    /**
     * These localized strings are looked up once, while the page is being constructed, so
     * getContext() must already return a context at field-initialization time.
     */
    protected String justNowString =  SyncEngine.localizeString(getContext(), "Just Now");
    protected String agoString =  SyncEngine.localizeString(getContext(), "ago");

    protected ListView postsList;
    protected SwipeRefreshLayout swipeView;

    /**
     * Keys are a row's 1-based position within a feed section and values are the row's rowid;
     * positions restart at 1 for every feed, so later feeds overwrite earlier entries.
     */
    public HashMap<Integer, Long> rowidMap = new HashMap<Integer, Long>();
    ImageLoader imageLoader;
    DisplayImageOptions defaultOptions;
    /**
     * Sized in the multi-feed task's background step and filled in its onPostExecute, indexed by
     * the feed cursor's position.
     */
    String[] allFeedNames;

    String disclosureIconPath;

    public SocialRssFeed(ParentController host, String _title, String _feedName) {
		super(host);
		title = _title;
        feedName = _feedName;

        imageLoader = ImageLoader.getInstance();
        // Initializes the shared ImageLoader with a default configuration each time a page is
        // constructed.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        // Resolved once here and reused by both adapters for every row's arrow image.
        disclosureIconPath = SyncEngine.getThemeResourceUrl(getContext(),"img-list-item-disclosure");
        defaultOptions = ListUtils.getListDisplayImageOptions();
	}

	@Override
	protected View initView(Context context) {
        View myView = LayoutInflater.from(context).inflate(R.layout.social_feed, null);
        Utils.applyBackgroundWebView(context,myView);

        swipeView = (SwipeRefreshLayout) myView.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);
        postsList = (ListView) myView.findViewById(R.id.postsList);



        return myView;
	}

    @Override
    public void onShow() {
        if (mParentController != null) {
            mParentController.updateActionBar(title);
        }

        // Timing runs only while the page is visible, under the "RSS" label; onHide stops it.
        setTimedAction("RSS");
        startTiming();
    }

    @Override
    public void onHide() {
        stopTiming();
    }

	@Override
	public void update() {
        if (swipeView != null) {
            swipeView.setRefreshing(true);
        }
        // Only the row count of this query is used, to decide between the flat list and the
        // sectioned list.
        QueryResults c = FMDatabase.getDatabase(getContext()).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
        int numberOfFeeds = c.getCount();

        // With feedName "Sports" the flat list is used whatever the count; with feedName null or
        // "" and one feed it is also flat; with feedName null and three feeds the sectioned list
        // is built.
        if ((feedName != null && feedName.length() > 0) || numberOfFeeds <= 1) {
            setupSingleNewsList();
        } else {
            setupMultipleNewsList();
        }
    }

    public void onRefresh(){
        update();
    }

    private void setupSingleNewsList() {
        new InitSingleNewsListTask().execute();
    }

    /**
     * Runs the posts query off the UI thread; the resulting cursor is handed to the adapter, which
     * reads it directly as rows are drawn.
     */
    private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void> {
        QueryResults news;
        @Override
        protected Void doInBackground(Void... params) {
            if (feedName != null && feedName.length() > 0) {
                // Newest first, with ties broken by case-insensitive title; the columns are rowid
                // (0, used as the item id), title (1) and date in seconds (2).
                news = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)", new String[] { feedName });
            } else {
                news = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);

            }


            return null;
        }

        public void onPostExecute(Void result){
            SingleNewsListAdapter adapter = new SingleNewsListAdapter(getContext(), news);
            if (postsList != null) {
                postsList.setAdapter(adapter);
                postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // function for clicking on the item
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                        // The id passed here is the rowid returned by
                        // SingleNewsListAdapter.getItemId, so the permalink lookup finds the
                        // tapped post.
                        QueryResults c = FMDatabase.getDatabase(getContext()).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] { Long.toString(id)});
                        c.moveToFirst();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(c.getString(0)));
                        getContext().startActivity(i);

                    }
                });
            }
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }

        }
    }

    private void setupMultipleNewsList(){
        new InitMultipleNewsListTask().execute();
    }

    private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void> {
        QueryResults feedNames;
        SimpleDateFormat captionFormat;
         @Override
        protected Void doInBackground(Void... params) {
            // The localized pattern falls back to the given default and is prefixed with the
            // literal text "Posted at ".
            captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(getContext(), "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
            captionFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
            feedNames = FMDatabase.getDatabase(getContext()).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);
            // Only sized here; the names are written on the UI thread while iterating the same
            // cursor.
            allFeedNames = new String[feedNames.getCount()];

            return null;
        }

        public void onPostExecute(Void result){
            SeparatedListAdapter adapter = new SeparatedListAdapter(getContext());

            // Each feed gets its own posts query, and these queries run on the UI thread inside
            // onPostExecute.
            while (feedNames.moveToNext()) {

                List<Map<String,String>> tempList = new LinkedList<Map<String,String>>();
                allFeedNames[feedNames.getPosition()] = feedNames.getString(0);

                // LIMIT 4 fetches one more post than is shown, so a count above 3 signals that
                // more exist: with ten posts the cursor holds four, three rows are shown and a
                // "Read more..." row is added; with exactly three posts no link appears.
                QueryResults news = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid as _id, title, date, permalink FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title) LIMIT 4", new String[] { feedNames.getString(0) });
                int pos = 1;

                // A feed with no posts gets no section.
                if (news.moveToFirst()) {
                    // Stored dates are seconds since the epoch, so they are multiplied by 1000 for
                    // Date, which takes milliseconds.
                    tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), feedNames.getString(0), news.getString(3)));
                    rowidMap.put(pos, news.getLong(0));

                    pos++;
                    while (news.moveToNext()){
                        // Stops after the third row; the fourth fetched post only marks that more
                        // exist.
                        if (pos > 3) {
                            break;
                        }

                        tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), feedNames.getString(0), news.getString(3)));
                        rowidMap.put(pos, news.getLong(0));
                        pos++;
                    }

                    if (news.getCount() > 3) {
                        // The "Read more..." row has a null date and url and carries its feed
                        // name, which the click handler passes on.
                        tempList.add(createItem(SyncEngine.localizeString(getContext(), "Read more..."), null, feedNames.getString(0), null));
                    }

                    adapter.addSection(feedNames.getString(0), new NewsAdapter(getContext(), tempList));
                }

                // This runs inside the loop, so the same adapter and listener are set once per
                // feed; when there are no feeds the list keeps whatever adapter it had.
                if (postsList != null) {
                    postsList.setAdapter(adapter);
                    postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // function for clicking on the item
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                            // The tap is acted on only after the connectivity check reports a
                            // connection.
                            ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
                                 @Override
                                 public void onConnectionEstablished() {
                                     @SuppressWarnings("unchecked")
                                     Map<String, String> item = (Map<String, String>) postsList.getItemAtPosition(position);
                                     String itemTitle = item.get(ITEM_TITLE);

                                     // The "Read more..." row is recognised only by comparing its
                                     // title with the localized string, so any post whose title
                                     // matches that text is treated the same way.
                                     if (itemTitle.equals(SyncEngine.localizeString(getContext(), "Read more..."))) {
                                         Fragment nextFragment = new NewsListFragment();
                                         Bundle args = new Bundle();

                                         // The next fragment receives the feed name so it can list
                                         // every post of that one feed.
                                         args.putString("feedName", item.get(ITEM_FEED));
                                         nextFragment.setArguments(args);

                                         if (mParentController != null){
                                            mParentController.launchFragment(nextFragment);
                                         }
                                     } else {
                                         Intent i = new Intent(Intent.ACTION_VIEW);
                                         i.setData(Uri.parse(item.get(ITEM_URL)));
                                         getContext().startActivity(i);
                                     }
                                 }
                             });

                        }
                    });
                }
            }
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }

        }
    }

    /**
     * Serves rows straight from the posts cursor by moving it to the requested position on each
     * call.
     */
    private class SingleNewsListAdapter extends BaseAdapter{
        QueryResults c;
        Context ctx;

        public SingleNewsListAdapter(Context _ctx, QueryResults _c){
            super();
            c = _c;
            ctx = _ctx;

        }
        public int getCount() {
            return c.getCount();
        }

        public Object getItem(int position) {
            // Returns the shared cursor itself, positioned on the row, so it only stays valid
            // until the cursor is moved again.
            c.moveToPosition(position);
            return c;
        }

        public long getItemId(int position) {
            c.moveToPosition(position);
            return c.getLong(0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder holder;

            // A new row view is inflated and its disclosure icon loaded only when no recycled view
            // is available; recycled views reuse the holder stored in their tag.
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            c.moveToPosition(position);

            // The caption format is rebuilt for every row drawn, using the same pattern and time
            // zone as the sectioned list.
            SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));

            captionFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
            Date datePosted = new Date(c.getLong(2)*1000);

            holder.listTitle.setText(c.getString(1));
            holder.listCaption.setText(captionFormat.format(datePosted));
            holder.listCaption.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Backs one feed section with the list of item maps built in InitMultipleNewsListTask; the
     * item id is simply the position.
     */
    private class NewsAdapter extends BaseAdapter {
        List<Map<String,String>> items;
        Context ctx;

        public NewsAdapter(Context _ctx, List<Map<String,String>> _items){
        super();
        ctx = _ctx;
        items = _items;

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
            ListViewHolder holder;
            if (convertView == null) {
                holder = new ListViewHolder();

                convertView = ListUtils.getListLayout(ctx);

                holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);

                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            Map<String,String> item = items.get(position);

            holder.listTitle.setText(item.get(ITEM_TITLE));
            // The "Read more..." row has no date, so its caption is hidden; every other row shows
            // its formatted date.
            if (!item.get(ITEM_TITLE).equals(SyncEngine.localizeString(ctx, "Read more..."))) {
                holder.listCaption.setText(item.get(ITEM_DATE));
                holder.listCaption.setVisibility(View.VISIBLE);
            } else {
                holder.listCaption.setVisibility(View.GONE);
            }




            return convertView;
        }
    }

    /**
     * Builds the row map read by NewsAdapter and the click handler; any value may be null, as the
     * "Read more..." row passes null for its date and url.
     */
    public Map<String,String> createItem(String title, String date, String feed, String url) {
        Map<String,String> item = new HashMap<String,String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_DATE, date);
        item.put(ITEM_FEED, feed);
        item.put(ITEM_URL, url);
        return item;
    }

}
