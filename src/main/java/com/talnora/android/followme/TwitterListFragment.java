/*
 * Shows a list of tweets fetched as JSON from the app's own server, keeping the last good response
 * in a file and falling back to it when fetching fails. A background task fetches or loads the
 * data and builds the adapter, then on the UI thread attaches it to the list and makes this
 * fragment the row click handler, which opens a detail screen for the tweet's web page. The action
 * bar always offers a refresh button that reruns the task and, when the posting feature is on, a
 * compose button. The compose button opens the post screen when an access token is stored and the
 * authorization screen otherwise. The static OAuth consumer is shared state: the load task and
 * postUpdate assign it, and the compose button loads the stored token into it. postUpdate signs
 * and sends a status update, and on any non-200 reply clears the stored credentials.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterListFragment extends TimedFragment implements AdapterView.OnItemClickListener {


	public static final String TAG = "TwitterListFragment";
	/**
	 * Static, so it is shared by every instance and by postUpdate; each load task run and each
	 * postUpdate call replaces it, and the compose button then loads the stored token into it.
	 */
	private static CommonsHttpOAuthConsumer consumer;
	static View textEntryView;
	/**
	 * Preference key in "FM_Profile" under which the token secret is stored next to
	 * TwitterAuthFragment.ACCESS_TOKEN.
	 */
	static String SECRET = "TOKEN_SECRET";

	ImageLoader imageLoader;
	private JSONObject tweets;
	public int scrollPosition = 0;
	/**
	 * Set by the load task to the inverse of the androidPostTweet flag, so it becomes true when
	 * posting is disabled.
	 */
	boolean postTweets = true; 

	
	public TwitterListFragment() {
		fragmentTag = TAG;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_list);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Twitter");


		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

		setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));


        // First load; the refresh button reruns the same task, and each run installs a fresh
        // adapter.
        init();
	}
	
	private void init() {
		new InitializeTweetsTask().execute();
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// The flag defaults to true, so the compose button shows unless the feature is explicitly
		// turned off.
		if (SyncEngine.isFeatureEnabled(activity, "androidPostTweet", true)) {		
			ImageView tweet = new ImageView(activity);
			tweet.setClickable(true);
			tweet.setImageDrawable(getActionBarDrawable(R.drawable.comment));
			tweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
					// Any non-empty stored access token counts as authorized; its secret comes
					// from the SECRET key, and a missing secret becomes an empty string.
					if (myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, "").length() > 0) {
						consumer.setTokenWithSecret(myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""), myPrefs.getString(SECRET, ""));
						Fragment f = new TwitterPostFragment();
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity) activity).addFragment(TwitterListFragment.this, f);
						}
					}
					else {
						
						Fragment f = new TwitterAuthFragment();
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity) activity).addFragment(TwitterListFragment.this, f);
						}
					}
				}
			});
			menuItems.add(tweet);
		}		
		ImageView sync = new ImageView(activity);
		sync.setClickable(true);
		sync.setImageDrawable(getActionBarDrawable(R.drawable.sync_ab));
		sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                init();
			}
		});
		menuItems.add(sync);
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		JSONObject data = (JSONObject) adapterView.getItemAtPosition(position);
		data = data.optJSONObject("value");
		String username = data.optString("from_user"); 
		String tweetId = data.optString("tweet_id");
		
		// push a fragment onto the stack
		Fragment f = new TwitterDetailFragment();
		
		// set the arguments for the next fragment
		Bundle extras = new Bundle();
		extras.putString("title", SyncEngine.localizeString(activity, "Twitter")+ " - " + username);
		extras.putString("url", "http://twitter.com/"+username+"/status/"+tweetId);

		f.setArguments(extras);
		
		// add the new fragment to the stack
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}

	}


	/**
	 * Fetches the tweet feed off the UI thread and returns a ready adapter; its result is handled
	 * in onPostExecute on the UI thread.
	 */
	private class InitializeTweetsTask extends AsyncTask<Void, Void, ListAdapter> {

		@Override
		protected ListAdapter doInBackground(Void... params) {
			postTweets = !SyncEngine.isFeatureEnabled(activity, "androidPostTweet", true);
			consumer = TwitterAuthFragment.getConsumer(activity);
			try {
				// Feed URL is the server API base, then "/", then the show abbreviation, then
				// "/data/twitter.json".
				URL u = new URL(SyncEngine.getServerAPIUrl(activity)+"/"+SyncEngine.abbreviation(activity)+"/data/twitter.json");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				// Waits up to 10 seconds to connect and 60 seconds between reads before throwing,
				// which leads to the cache fallback.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60 * 1000);
				c.setRequestMethod("GET");
				c.connect();
				StringBuilder sb = new StringBuilder();

				InputStream in = c.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				
				String line = null;

				while ((line = br.readLine()) != null) {
					// readLine drops line breaks, so the lines are joined directly before parsing.
					sb.append(line); 
				}
				String value = sb.toString();
				// Parsing happens before the cache is written, so a response that fails to parse
				// never replaces the cached file.
				tweets =  new JSONObject(value);
				FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(activity), "twitter.json"));
				os.write(value.getBytes("UTF-8"));
				os.close();

			} catch (Exception e) {
				e.printStackTrace();
				// fall back to the last cached copy
				tweets = loadTweetsFromCachedFile();
			}
			
			// Defaults to an empty array, so the adapter gets rows even when both fetch and cache
			// fail or "rows" is absent.
			JSONArray rows = new JSONArray();

			if(tweets != null && tweets.optJSONArray("rows") != null) {
				rows = tweets.optJSONArray("rows");
			}

			return new TwitterAdapter(activity, rows, imageLoader);
		}
		
		

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// Runs on the UI thread; parentView must already contain the android.R.id.list view.
			ListView list = (ListView) parentView.findViewById(android.R.id.list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(TwitterListFragment.this);
		}
		
		

		/**
		 * Returns null when the cache file is missing or unreadable or does not parse; lines are
		 * rejoined with newlines.
		 */
		private JSONObject loadTweetsFromCachedFile() {
			JSONObject object = null;
			try {
				File f = new File(ShellUtils.getFilesDir(activity), "twitter.json");
				BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8")); 
				StringBuilder b = new StringBuilder();
				String oneLine;
				while ((oneLine = stream.readLine()) != null) {
					b.append(oneLine + '\n');
				}
				stream.close();
				object = new JSONObject(b.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return object;
		}
	}
	

	/**
	 * Posts a status update to the Twitter API and shows a toast with the outcome. The network
	 * call runs on the calling thread, and IOException from sending the request reaches the
	 * caller.
	 */
	public static void postUpdate(Activity activity, String status) throws IOException {
		Context ctx = activity;
		consumer = TwitterAuthFragment.getConsumer(ctx);


		HttpClient client = new DefaultHttpClient();
		// API endpoint for posting a status update
		HttpPost post = new HttpPost("https://api.twitter.com/1.1/statuses/update.json");
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("status", status));
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Disables the "Expect: 100-continue" handshake, so the form body is sent together with
		// the headers.
		post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		// Credentials come from preferences; if nothing is stored, both are empty strings.
		consumer.setTokenWithSecret(prefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""), prefs.getString(SECRET, ""));

		// Signing errors are only logged, and the request is still sent afterwards.
		try {
			consumer.sign(post);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}

		BasicHttpResponse response = (BasicHttpResponse) client.execute(post);

		// Any status other than 200 counts as an authorization failure: both stored credentials
		// are blanked, so the next compose tap opens the authorization screen.
		if (response.getStatusLine().getStatusCode() != 200) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(TwitterAuthFragment.ACCESS_TOKEN, ""); 
			prefsEditor.putString(SECRET, ""); 
			// commit writes synchronously, so the credentials are cleared before the toast
			// appears.
			prefsEditor.commit();
			CharSequence text = SyncEngine.localizeString(ctx, "Invalid Authentication. Please authorize this app.");
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(ctx, text, duration);
			toast.show();
		}
		else {
			CharSequence text = SyncEngine.localizeString(ctx, "Post successful.");
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(ctx, text, duration);
			toast.show();
		}
	}
}
