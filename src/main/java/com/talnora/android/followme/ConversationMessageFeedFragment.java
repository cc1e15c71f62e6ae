/*
 * Shows one conversation's message feed in a WebView built from a template, and lets the user post
 * comments, flag messages and open hashtag searches. At startup a background task renders the
 * template, then page 1 is downloaded with the cache cleared. The two sync callbacks hand the
 * cached rows back to the page through the feed bridge object. A Handler-driven refresh task polls
 * page 1 on a slow interval and switches to a quicker interval for a counted number of runs after
 * the user posts. The poll chain starts in onResume and is torn down in onPause, and
 * feedRefreshRunning stops the timer from starting a second poll while one is pending.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.List;

import org.json.JSONObject;

public class ConversationMessageFeedFragment extends FMTemplateFragment {

	public static final String CONVERSATION_FEED_SCHEME = "conversationmessagefeed";
	public static final String CAPTION_CONTEXT = "ConversationMessageFeed";

    /**
     * Page size sent with every download this class requests: first load, load more and polls.
     */
    private static final int FEED_PAGE_ENTRY_LIMIT = 100;
	public static final String TAG = "ConversationMessageFeedFragment";
	private GlobalActivityFeedInterface activityFeedInterface;
	/**
	 * Set from the ga_id argument once the template is shown, and stays null if the arguments lack
	 * that key. Every download and comment post passes it along.
	 */
	private String globalActivityId;

	/**
	 * Set when a poll download starts. It is cleared by UpdateSyncCallback, by an offline result
	 * or by cancelFeedRefreshTimer, so a timer tick that finds a poll pending skips it rather than
	 * stacking downloads.
	 */
	boolean feedRefreshRunning = false;
	private Handler feedRefreshHandler;
	private Runnable refreshTask;

	/**
	 * Stays true until a StandardSyncCallback either succeeds or finds cached rows. While it is
	 * true, a failure with an empty cache shows the error dialog that closes this screen.
	 */
	private boolean firstLoad = true;
	/**
	 * Last page requested. It is reset to 1 when the template is shown and raised by one on each
	 * load more.
	 */
	private int currentPage = 1;
	/**
	 * Quick-rate polls still to run. While this is above zero the refresh task reschedules at
	 * globalActivityPostedPollTime seconds instead of globalActivityPollTime.
	 */
	private int pollCount = 0;
	
	public ConversationMessageFeedFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Conversation Feed");
		init();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new task is made on every resume, but the handler and the first queued run are only
		// created when no handler exists, which holds after onPause has nulled it. With the
		// default of 60, the first poll runs 60000 ms after resume.
		refreshTask = new FeedRefreshTask();
		if (feedRefreshHandler == null) {
			feedRefreshHandler = new Handler();
			feedRefreshHandler.postDelayed(refreshTask, (SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60) * 1000));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the poll chain while the screen is hidden; onResume builds a new one.
		cancelFeedRefreshTimer();
	}

	private void showOPLDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Your Profile"))
				.setMessage(SyncEngine.localizeString(activity, "gafNoOPLPostingPrompt"))
				.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OPLFragment fragment = new OPLFragment();
						// Opens the profile screen only when the activity is attached and is a
						// FragmentLauncher.
						if (fragment != null && activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity) activity).addFragment(ConversationMessageFeedFragment.this, fragment);
						}
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	private void showProfileDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Your Profile"))
				.setMessage(SyncEngine.localizeString(activity, "gafNoProfilePostingPrompt"))
				.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						addFragment(new MyProfileFragment());
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int resource) {

		View root = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_conversation);

		final EditText addCommentView = (EditText) root.findViewById(R.id.add_comment);
		// The send listener is attached only if the inflated layout has the add_comment field.
		if(addCommentView!=null) {
			addCommentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the keyboard's send action is acted on. Posting needs an online
					// username and a filled-out, published profile; otherwise the matching prompt
					// shows and the event is reported as unhandled.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						if(!isLoggedInToOPL()) {
							showOPLDialog();
						} else if (!isProfileFilledOut()) {
							showProfileDialog();
						}else {
							handled = true;
							String commentText = addCommentView.getText().toString();
							// Empty text is still reported as handled but posts nothing.
							if(commentText.length() > 0){
								UserDatabase.gafPostAddComment(activity, globalActivityId, commentText);
								SyncEngine.backgroundUpdateUserInformation(activity, null);
								// After a post, polling switches to the quick rate so the feed is
								// refreshed soon after.
								beginUpdatePolling();
								addCommentView.setText("");
								hideKeyboard();
							}
						}
					}
					return handled;
				}
			});
		}

		return root;
	}

	private void init(){
		new InitializeTemplateTask().execute();
	}

	@Override
	protected void onLoadFinished(WebView view, String url) {
		// activityFeedInterface is created in InitializeTemplateTask before the page is loaded, so
		// it exists by the time this runs.
		activityFeedInterface.setTemplateLoaded(activity);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = true;

		Uri uri = Uri.parse(url);
		// URLs with this feed's own scheme are always consumed, and only the loadMore host does
		// anything. The flag and hashtag hosts are matched under any other scheme, and everything
		// else goes to the base class.
		if (CONVERSATION_FEED_SCHEME.equals(uri.getScheme())) {

			if ("loadMore".equals(uri.getHost())) {
				loadMore();
			}
			return true;

	    } else if ("flagMessage".equals(uri.getHost())) {
			flagMessageUriHandler(uri);
		} else if ("hashtagGASearch".equals(uri.getHost())) {
			hashtagGASearchUriHandler(uri);
		} else {
			result = super.shouldOverrideUrlLoading(view, url);
		}

	    return result;
	}

	/**
	 * Acts only when a connection is found. The page number is raised before the request, so the
	 * first tap fetches page 2. With clearCache false the new rows join the cached ones, and
	 * StandardSyncCallback redraws from the whole cache and hides the overlay.
	 */
	private void loadMore() {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                currentPage++;
                activityFeedInterface.showOverlay();
                ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, currentPage, FEED_PAGE_ENTRY_LIMIT, false, null, new StandardSyncCallback());
            }
        });
	}

	 /**
	  * Builds the page HTML off the main thread; onPostExecute then loads it and starts the first
	  * download.
	  */
	 class InitializeTemplateTask extends AsyncTask<Void, Void, String> {
		 Template tpl;

		 @Override
		 protected String doInBackground(Void... arg0) {
			 setActionBarTitle(SyncEngine.localizeString(activity, "Conversation Feed", "Conversation Feed", CAPTION_CONTEXT));
			 tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "conversation_feed", null);
			 // The template ties its load-more control to this URL, which shouldOverrideUrlLoading
			 // catches.
			 tpl.assign("LOADMORECALLBACK", CONVERSATION_FEED_SCHEME + "://loadMore");

			 // The flag is assigned only when both features are on, and the second is off by
			 // default.
			 if(SyncEngine.isFeatureEnabled(activity,"gafConversationsEnabled", true) && SyncEngine.isFeatureEnabled(activity,"onlineProfile", false)) {
				 tpl.assign("GAFCONVERSATIONSENABLED", "true");
			 }

			// Prefers the app abbreviation and falls back to the slug, giving the scheme that
			// template links use.
			String fullUriScheme = SyncEngine.abbreviation(activity) != null ? SyncEngine.abbreviation(activity) : SyncEngine.slug(activity);
			tpl.assign("FULLURISCHEME", fullUriScheme + "://");

			 // Created here so that it exists before the page finishes loading and onLoadFinished
			 // uses it.
			 activityFeedInterface = new GlobalActivityFeedInterface(activity, webView);

			 return finishParsingTemplate(tpl);
		 }

		 @Override
		 public void onPostExecute(String bodyHtml) {
			 if (webView != null){
				String html = bodyHtml;
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

				// Exposes the generic bridge to page scripts under the name Android.
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

				currentPage = 1;

				Bundle args = getArguments();
				if (args != null && args.containsKey("ga_id")) {
					 globalActivityId = args.getString("ga_id");

					// The first download empties the whole cached message table before storing
					// this page, so the list then holds only rows from this download onward.
					ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, currentPage, FEED_PAGE_ENTRY_LIMIT, true, null, new StandardSyncCallback());
				}
			 }
		}
	}

	private void updateFeed() {
		// Polls always fetch page 1 without clearing the cache. When offline, the running flag is
		// cleared so the next tick can try again.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean showMessage) {
				if (isConnected) {
					ConversationMessagesFeedManager.downloadConversationFeed(activity, globalActivityId, 1, FEED_PAGE_ENTRY_LIMIT, false, null, new UpdateSyncCallback());
				} else {
					feedRefreshRunning = false;
				}
			}
		});
	}

	/**
	 * False when the profile is either not filled out or not published.
	 */
	private boolean isProfileFilledOut() {
		boolean result = true;

		boolean filledOut = MyProfileFragment.profileFilledOut(activity);
		boolean isPublished=MyProfileFragment.isProfilePublished(activity);

		if(!filledOut || !isPublished){
			result = false;
		}

		return result;
	}

	/**
	 * A missing or empty OnlineUsername preference counts as logged out.
	 */
	private boolean isLoggedInToOPL() {
		boolean isLoggedIn = true;
		SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
		String onlineUsername = settings.getString("OnlineUsername", "");
		if(null==onlineUsername || onlineUsername.length() <=0){
			isLoggedIn = false;
		}

		return isLoggedIn;
	}

	private void showFeedSyncErrorDialog() {
		new AlertDialog.Builder(activity)
			.setMessage(SyncEngine.localizeString(activity, "gafUnableToLoadFeed"))
			.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new AlertDialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing the error dialog leaves this screen.
					popLastFragment();
				}
			})
			.create()
			.show();
	}

	private void beginUpdatePolling() {
		// With the defaults of 6 and 5, the next six polls that actually start run 5 seconds
		// apart, and then the 60 second rate resumes.
		pollCount = SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollQuantity", 6);
		// This moves the running chain to the quick rate; the queued run is removed first so only
		// one chain stays scheduled.
		if (feedRefreshHandler != null && refreshTask != null) {
			feedRefreshHandler.removeCallbacks(refreshTask);
			feedRefreshHandler.postDelayed(refreshTask, (SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5) * 1000));
		}

		// The toast wording depends only on connectivity; the comment was already handed to
		// UserDatabase before this call.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean showMessage) {
				String comment = null;
				if (isConnected) {
					comment = SyncEngine.localizeString(activity, "Your comment will appear in the feed shortly.", "Your comment will appear in the feed shortly.", CAPTION_CONTEXT);
				} else {
					comment = SyncEngine.localizeString(activity, "Your comment will be sent as soon as you reconnect to the internet.", "Your comment will be sent as soon as you reconnect to the internet.", CAPTION_CONTEXT);
				}
				Toast.makeText(activity, comment, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void cancelFeedRefreshTimer() {
		// Nulling the handler lets onResume build a new chain and stops FeedRefreshTask from
		// rescheduling, since it checks the handler first.
		if (feedRefreshHandler != null) {
			feedRefreshHandler.removeCallbacks(refreshTask);
			feedRefreshHandler = null;
		}
		feedRefreshRunning = false;
	}

	/**
	 * Each run starts a poll unless one is pending and uses up one quick poll, then schedules
	 * itself again. The chain ends once the handler is nulled.
	 */
	class FeedRefreshTask implements Runnable {
		public void run() {
			if (feedRefreshHandler != null) {
				if (!feedRefreshRunning) {
					feedRefreshRunning = true;
					updateFeed();
					if (pollCount > 0) {
						pollCount--;
					}
				}

				// After the decrement, a pollCount of 3 gives a 5000 ms wait with the defaults,
				// and a pollCount of 0 gives 60000 ms.
				int interval = 0;
				if (pollCount > 0) {
					interval = ((SyncEngine.getFeatureIntNamed(activity, "globalActivityPostedPollTime", 5)) * 1000);
				} else {
					interval = ((SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60)) * 1000);
				}
				feedRefreshHandler.postDelayed(this,  interval);
			}
		}
	}

	private boolean flagMessageUriHandler(final Uri uri) {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				// The mds_id query parameter carries the id of the message being flagged.
				UserDatabase.logAction(activity, "Flagging GAF Post", "Conversation Feed", uri.getQueryParameter("mds_id"));

				new AlertDialog.Builder(activity)
						.setTitle(SyncEngine.localizeString(activity, "Flag message"))
						.setMessage(SyncEngine.localizeString(activity, "flagGAFMessage"))
						.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Posts the flag for that message id and removes the message from
								// the page, then refreshes user information.
								new AsyncTask<Void,Void,Void>() {

									@Override
									public Void doInBackground(Void... arg0) {
										String cm_id = uri.getQueryParameter("mds_id");
										UserDatabase.gafPostFlagPost(activity, cm_id);
										activityFeedInterface.removeConversationElement(cm_id);

										return null;
									}

									@Override
									public void onPostExecute(Void result) {
										SyncEngine.backgroundUpdateUserInformation(activity, null);
									}
								}.execute();
							}
						})
						.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setCancelable(false)
						.create()
						.show();
			}
		});

		return true;
	}

	private boolean hashtagGASearchUriHandler(final Uri uri) {
		// Only when online, opens the global activity feed with the link's query parameter as its
		// search.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				UserDatabase.logAction(activity, "Sharing GAF Post", "Conversation Feed");

				Bundle args = new Bundle();
				String query = uri.getQueryParameter("query");
				args.putString("query", query);

				GlobalActivityFeedFragment gafFragment = new GlobalActivityFeedFragment();
				gafFragment.setArguments(args);

				PanesURILauncher.launchFragment(activity, gafFragment, null);
			}
		});

		return true;
	}

	/**
	 * Handles poll results. The running flag is cleared first so the next tick may poll even after
	 * a failure. Rows are added only when the request succeeded and the cache is not empty.
	 */
	class UpdateSyncCallback implements ConversationMessagesFeedManager.FeedListener {
		@Override
		public void feedUpdated(boolean success, int pages, List<JSONObject> gafElements) {
			feedRefreshRunning = false;
			if (success && gafElements.size() > 0) {
				String mdsId = SyncEngine.getMdsId(activity);
				//take the mds_id for the entry even if it's empty the next check will handle it
				if (mdsId == null || mdsId.isEmpty()) {
					//mds_id is null or empty so take the fmid
					mdsId = SyncEngine.getFmid(activity);
				}

				// Every cached row is passed back to the page, not only the newly downloaded ones.
				for (JSONObject element : gafElements) {
					activityFeedInterface.addConversationElement(element.toString(), mdsId);
				}
			}
			activityFeedInterface.hideOverlay();
		}
	}

	/**
	 * Handles first-load and load-more results. On failure it still shows whatever rows the cache
	 * holds.
	 */
	class StandardSyncCallback implements ConversationMessagesFeedManager.FeedListener {
		@Override
		public void feedUpdated(boolean success, int pages, List<JSONObject> gafElements) {

		    // If the first load fails with 4 cached rows, no dialog shows and firstLoad becomes
		    // false. With 0 rows the error dialog shows and firstLoad stays true.
		    if (firstLoad) {
				if (!success && gafElements.size() < 1) {
					showFeedSyncErrorDialog();
				} else {
					firstLoad = false;
				}
			}

			// pages here is the count of pages left after the current one, so at least one must
			// remain for Load more to show.
			if (success && pages >= 1 && gafElements.size() >= 1)
			{
				activityFeedInterface.showLoadMore();
			} else {
				activityFeedInterface.hideLoadMore();
			}

			String userId = SyncEngine.getMdsId(activity);
			//take the mds_id for the entry even if it's empty the next check will handle it
			if (userId == null || userId.isEmpty()) {
				//mds_id is null or empty so take the fmid
				userId = SyncEngine.getFmid(activity);
			}

			for (JSONObject element : gafElements){
				activityFeedInterface.addConversationElement(element.toString(), userId);
			}
			activityFeedInterface.hideOverlay();
		}
	}
}
