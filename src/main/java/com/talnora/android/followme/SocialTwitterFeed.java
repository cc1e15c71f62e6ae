/*
 * Shows a pull-to-refresh list of tweets fetched as JSON from the event's server API, with an
 * optional menu button for composing a tweet and a tap action that opens a tweet's page. update(),
 * called directly or from a swipe, turns on the spinner and runs InitializeTweetsTask, whose
 * background step downloads the feed, writes it to a cache file, and reads that file back when
 * anything in the download fails. onPostExecute then puts the new adapter on the list and stops
 * the spinner. The static OAuth consumer is created lazily by the task and receives the stored
 * token pair when the compose button is pressed.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class SocialTwitterFeed extends Page implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Null until the first InitializeTweetsTask finishes; initView attaches whatever is current,
     * and onPostExecute reattaches each new one.
     */
    protected ListAdapter adapter;
    protected ImageLoader imageLoader;
    /**
     * Last parsed feed, downloaded or cached; null when both fail, in which case the adapter gets
     * an empty row array.
     */
    protected JSONObject tweets;
    protected String justNowString;
    protected String agoString;
    protected SocialServices.SocialItem[] items;
    protected boolean postTweets = true;

    protected ListView postsList;
    /**
     * Shared by every instance; assigned only in the background task when still null, and read by
     * the compose button.
     */
    private static CommonsHttpOAuthConsumer consumer;
    /**
     * Preference key for the token secret, read together with TwitterAuthFragment.ACCESS_TOKEN
     * from the "FM_Profile" preferences.
     */
    static String SECRET = "TOKEN_SECRET";

    protected SwipeRefreshLayout swipeView;

    protected String title;

    public SocialTwitterFeed(ParentController controller, String title) {
        super(controller);

        this.justNowString = SyncEngine.localizeString(getContext(), "Just Now");
        this.agoString = SyncEngine.localizeString(getContext(), "ago");
        // A null or empty title falls back to the localized "Twitter".
        this.title = ((title == null) || (title.length() <= 0)) ? SyncEngine.localizeString(getContext(), "Twitter") : title;
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
    }

    @Override
    public void onShow() {
        if (mParentController != null)
            mParentController.updateActionBar(title);
        // Timing runs only while the page is shown; onHide stops it.
        setTimedAction("TwitterPosts");
        startTiming();
    }

    @Override
    public void onHide() {
        stopTiming();
    }

    @Override
    public void update() {
        // swipeView is null until initView runs, so update() can be called before the view exists;
        // the spinner is switched off in onPostExecute.
        if (swipeView != null)
            swipeView.setRefreshing(true);
        // Each call starts a new task and nothing cancels an earlier one, so overlapping refreshes
        // replace the adapter in the order they finish.
        new InitializeTweetsTask().execute();
    }

    @Override
    protected View initView(final Context ctx) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.social_feed, null);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);

        postsList = (ListView) view.findViewById(R.id.postsList);
        // The adapter may still be null here if the first load has not finished; onPostExecute
        // sets it later.
        postsList.setAdapter(adapter);
        postsList.setOnItemClickListener(this);

        WebView bg = (WebView) view.findViewById(R.id.webBackground);
        Utils.applyBackgroundWebView(ctx, bg);
        return view;
    }

    @Override
    protected List<View> populateMenuItems() {
        List<View> menuItems = new ArrayList<View>();
        // The compose button is added only when the androidPostTweet feature is on, which is the
        // default.
        if (SyncEngine.isFeatureEnabled(this.getContext(), "androidPostTweet", true)) {
            ImageView tweet = new ImageView(this.getContext());
            tweet.setClickable(true);
            tweet.setImageDrawable(Utils.getActionBarDrawable(this.getContext(), R.drawable.comment));
            tweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(SocialTwitterFeed.this.getContext(), "FM_Profile", Context.MODE_PRIVATE);
                    // A non-empty stored access token counts as signed in: the token and secret
                    // are loaded into the shared consumer before the compose screen opens.
                    // Otherwise the sign-in screen opens instead.
                    if (myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, "").length() > 0) {
                        consumer.setTokenWithSecret(myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""), myPrefs.getString(SECRET, ""));
                        logAction(SocialTwitterFeed.this.getContext(), "Compose Tweet");
                        Fragment f = new TwitterPostFragment();
                        if (mParentController != null)
                            mParentController.launchFragment(f);
                    } else {
                        Fragment f = new TwitterAuthFragment();
                        if (mParentController != null)
                            mParentController.launchFragment(f);
                    }
                }
            });
            menuItems.add(tweet);
        }
        return menuItems;
    }

    @Override
    public void onRefresh() {
        this.update();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        JSONObject d = (JSONObject) adapterView.getItemAtPosition(position);
        JSONObject data = d.optJSONObject("value");
        String username = data.optString("from_user");
        String tweetId = data.optString("tweet_id");

        Fragment f = new TwitterDetailFragment();
        Bundle extras = new Bundle();
        extras.putString("title", SyncEngine.localizeString(getContext(), "Twitter") + " - " + username);
        extras.putString("url", "http://twitter.com/" + username + "/status/" + tweetId);
        f.setArguments(extras);

        if (mParentController != null)
            mParentController.launchFragment(f);
    }

    private class InitializeTweetsTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(Void... params) {

            SocialTwitterFeed.this.postTweets = !SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true);
            // Created once per process, on the first refresh of any instance.
            if (consumer == null)
                consumer = TwitterAuthFragment.getConsumer(getContext());
            try {
                // Built as server API base + "/" + event abbreviation + "/data/twitter.json".
                String twitterPath = SyncEngine.getServerAPIUrl(SocialTwitterFeed.this.getContext()) + "/" + SyncEngine.abbreviation(SocialTwitterFeed.this.getContext()) + "/data/twitter.json";
                URL url = new URL(twitterPath);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                // A 10 s connect and 60 s read timeout; a timeout throws into the cache fallback
                // below.
                ucon.setConnectTimeout(10000);
                ucon.setReadTimeout(60000);
                ucon.setRequestMethod("GET");
                ucon.connect();

                StringBuilder sb = new StringBuilder();
                InputStream in = ucon.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String s;
                while ((s = br.readLine()) != null)
                    sb.append(s);

                String value = sb.toString();
                // Parsing happens before the cache write, so a malformed response throws before it
                // can overwrite the cached copy.
                SocialTwitterFeed.this.tweets = new JSONObject(value);
                FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(getContext()), "twitter.json"));
                os.write(value.getBytes("UTF-8"));
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception lands here, including a failed cache write after a successful
                // parse, which then replaces the fresh feed with the older cached one.
                SocialTwitterFeed.this.tweets = loadTweetsFromCachedFile();
            }
            // A missing feed or a missing "rows" array yields an empty adapter rather than null.
            JSONArray rows = new JSONArray();
            if ((SocialTwitterFeed.this.tweets != null) && (SocialTwitterFeed.this.tweets.optJSONArray("rows") != null))
                rows = SocialTwitterFeed.this.tweets.optJSONArray("rows");
            return new TwitterAdapter(getContext(), rows, imageLoader);
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            // Runs on the UI thread; if the list is not built yet, initView picks this adapter up
            // later.
            SocialTwitterFeed.this.adapter = adapter;
            if (postsList != null)
                postsList.setAdapter(SocialTwitterFeed.this.adapter);
            if (SocialTwitterFeed.this.swipeView != null)
                swipeView.setRefreshing(false);
        }

        /**
         * Returns null when the cache file is missing or unreadable or does not parse; read lines
         * are rejoined with newlines.
         */
        private JSONObject loadTweetsFromCachedFile() {
            JSONObject object = null;
            try {
                File f = new File(ShellUtils.getFilesDir(getContext()), "twitter.json");
                BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String oneLine;
                while ((oneLine = stream.readLine()) != null) {
                    builder.append(oneLine);
                    builder.append('\n');
                }
                stream.close();
                object = new JSONObject(builder.toString());
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            return object;
        }
    }
}
