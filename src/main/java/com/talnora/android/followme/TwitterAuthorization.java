/*
 * Activity form of the PIN-based Twitter sign-in, using the consumer built by
 * TwitterAuthFragment.getConsumer. onCreate shows the instructions dialog, OK runs promptLogin to
 * request a token and show the authorization page, and submitPressed trades the typed PIN for an
 * access token. The consumer field carries the request token between those steps, so promptLogin
 * must succeed before a submit can. The outcome goes back to the caller as an activity result:
 * RESULT_CANCELED on Cancel, RESULT_FIRST_USER once the token and secret are saved.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterAuthorization extends TimedDualPaneActivity {

	/**
	 * Holds the request token from promptLogin and then the access token after submitPressed
	 * succeeds.
	 */
	private CommonsHttpOAuthConsumer consumer;

	/*
	 * Shows the authorization instructions and sets up PIN entry
	 * for validating access to Twitter.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_auth);

		consumer = TwitterAuthFragment.getConsumer(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(SyncEngine.localizeString(this, "Authorize Twitter"));
		builder.setMessage(SyncEngine.localizeString(this, "authorizeTwitterInstructions", "You must authorize this app to use your Twitter account. Please log in to Twitter, enter the PIN provided, and tap the Submit button to continue."));
		builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				promptLogin(TwitterAuthorization.this);
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Cancel reports RESULT_CANCELED and closes, without touching stored credentials.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		builder.show();
		EditText pinText = (EditText) findViewById(R.id.pin);
		pinText.setHint(SyncEngine.localizeString(this, "Enter PIN here"));
		
		defaultBar.setTitle(SyncEngine.localizeString(this, "Twitter"));
	}

	/**
	 * Prompt user for authorization login
	 */
	public void promptLogin(Context ctx) {
		// The request-token call below does network I/O on this, the UI thread.
		FMApplication.disableStrictMode();
		WebView webView = (WebView) findViewById(R.id.webview);
	    // Stops the page from following any link, keeping the PIN on screen.
	    webView.setWebViewClient(new TwitterAuthorizationWebViewClient());
	    webView.setOnTouchListener(new View.OnTouchListener() {
	    	
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
	    		case MotionEvent.ACTION_DOWN:
	    		case MotionEvent.ACTION_UP:
	    			// Focusing the web view on touch lets the page's fields take typed input;
	    			// returning false leaves normal touch handling in place.
	    			if (!v.hasFocus()) {
	    				v.requestFocus();
	    			}
	    			break;
	    		}
	    		return false;
	    	}
	    });
		
		
		Button submitButton = (Button) findViewById(R.id.submit);
		submitButton.setText(SyncEngine.localizeString(this, "Submit"));

		OAuthProvider provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");

		String authUrl = null;

		try {
			// "oob" requests the PIN flow; success stores the request token on the consumer and
			// returns the URL to show.
			authUrl = provider.retrieveRequestToken(consumer, "oob");
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.fillInStackTrace();
			e.printStackTrace();
		}

		// Any exception above leaves authUrl null, so the user gets a toast instead of a page.
		if (authUrl != null) {
			webView.loadUrl(authUrl);
		} else {
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Unable to get an authorization URL. If this issue persists, please contact support."), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Submit is pressed: exchange the PIN for an access token, store it and dismiss the activity
	 */
	public void submitPressed(View btn) {
		EditText etPin = (EditText) findViewById(R.id.pin);
		// Surrounding spaces are trimmed, and an empty PIN returns silently.
		String pinCode = etPin.getText().toString().trim();
		if (pinCode.length() == 0) {
			return;
		}

		OAuthProvider provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");

		// The PIN is sent as the OAuth 1.0a verifier, which needs this flag.
		provider.setOAuth10a(true);
		try {
			provider.retrieveAccessToken(consumer, pinCode);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Invalid PIN"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Invalid PIN"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Authentication Failed"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "Invalid PIN"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "FM_Profile", 0);
	    SharedPreferences.Editor prefsEditor = prefs.edit();
	    // The token goes under TwitterAuthFragment.ACCESS_TOKEN, and the secret under the local
	    // SECRET, which holds the same text as TwitterAuthFragment.SECRET, so both sign-in paths
	    // share stored keys.
	    prefsEditor.putString(TwitterAuthFragment.ACCESS_TOKEN, consumer.getToken());
	    prefsEditor.putString(SECRET, consumer.getTokenSecret());
	    prefsEditor.commit();
	    
	    // RESULT_FIRST_USER tells the caller the sign-in finished and the credentials were saved.
	    setResult(RESULT_FIRST_USER);
	    finish();
	}

	/**
	 * Extends the WebViewClient to override the shouldOverrideUrlLoading method so that no url can be loaded
	 */
	private class TwitterAuthorizationWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL cancels all navigation inside the web view.
			return true;
		}
	}

	/**
	 * Preference key under which the token secret is stored.
	 */
	String SECRET = "TOKEN_SECRET";
}
