/*
 * Fragment that runs a PIN-based OAuth 1.0a sign-in with Twitter and holds the shared helpers that
 * build the app's OAuth consumer. On activity creation it builds a consumer and shows an
 * instructions dialog. OK fetches a request token with the "oob" callback and shows the
 * authorization page in a web view that refuses further navigation. Submit trades the typed PIN
 * for an access token, saves token and secret to the "FM_Profile" preferences, then replaces this
 * fragment with a posting fragment. The consumer field carries the request token from promptLogin
 * into onClick, so promptLogin must succeed before Submit can.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterAuthFragment extends TimedFragment implements View.OnClickListener {
	/**
	 * Created in init and kept for the whole sign-in, because the access-token exchange must use
	 * the same consumer that holds the request token.
	 */
	private CommonsHttpOAuthConsumer consumer;
	
	public TwitterAuthFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called before the base layout inflation so the custom background is off when the view is
		// built.
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_auth);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity exists, because init needs activity for the consumer, the dialog
		// and the localized strings.
		init();
	}
	
	private void init() {
		// Built before the dialog so promptLogin, reached through OK, always finds a consumer.
		consumer = getConsumer(activity);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(SyncEngine.localizeString(activity, "Authorize Twitter"));
		builder.setMessage(SyncEngine.localizeString(activity, "authorizeTwitterInstructions", "You must authorize this app to use your Twitter account. Please log in to Twitter, enter the PIN provided, and tap the Submit button to continue."));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				promptLogin();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Cancel leaves without signing in by removing this fragment.
				popLastFragment();
			}
		});
		// show does not block; the PIN hint and title below are set while the dialog is open.
		builder.show();
		EditText pinText = (EditText) findViewById(R.id.pin);
		pinText.setHint(SyncEngine.localizeString(activity, "Enter PIN here"));
		
        setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));
		
	}

	/**
	 * Prompt user for authorization login
	 */
	public void promptLogin() {
		// The request-token call below runs network I/O on this, the UI thread.
		FMApplication.disableStrictMode();
		WebView webView = (WebView) findViewById(R.id.webview);
	    // Blocks every link the page tries to follow, so the web view stays on the authorization
	    // page and the PIN it shows.
	    webView.setWebViewClient(new TwitterAuthorizationWebViewClient());
	    webView.setOnTouchListener(new View.OnTouchListener() {
	    	
	    	@Override
	    	public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
	    		case MotionEvent.ACTION_DOWN:
	    		case MotionEvent.ACTION_UP:
	    			// Focus is requested on touch so the page's text fields can take keyboard
	    			// input; returning false still lets the web view handle the event.
	    			if (!v.hasFocus()) {
	    				v.requestFocus();
	    			}
	    			break;
	    		}
	    		return false;
	    	}
	    });
		
		
		Button submitButton = (Button) findViewById(R.id.submit);
		submitButton.setText(SyncEngine.localizeString(activity, "Submit"));
		// Submit is wired here, not in init, so the PIN cannot be submitted before a request token
		// is requested.
		submitButton.setOnClickListener(this);

		OAuthProvider provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");

		String authUrl = null;

		try {
			// "oob" asks for out-of-band PIN verification instead of a redirect; on success the
			// request token and secret are stored on the consumer and the authorization URL is
			// returned.
			authUrl = provider.retrieveRequestToken(consumer, "oob");
		} catch (OAuthMessageSignerException e) {
			// Any failure leaves authUrl null, which the branch below reports to the user.
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.fillInStackTrace();
			e.printStackTrace();
		}

		// With no URL the web view stays empty and only a toast is shown, so the user has no PIN
		// to enter.
		if (authUrl != null) {
			webView.loadUrl(authUrl);
		} else {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Unable to get an authorization URL. If this issue persists, please contact support."), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		EditText etPin = (EditText) findViewById(R.id.pin);
		// Trimmed so surrounding spaces are not sent with the PIN; a blank field is ignored
		// without a message.
		String pinCode = etPin.getText().toString().trim();
		if (pinCode.length() == 0) {
			return;
		}

		// A fresh provider is used, so the only state carried over from promptLogin is in the
		// consumer.
		OAuthProvider provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");

		// OAuth 1.0a is needed so the PIN is sent as the verifier in the access-token request.
		provider.setOAuth10a(true);
		try {
			// On success the consumer's token and secret are replaced by the access token and
			// secret read below.
			provider.retrieveAccessToken(consumer, pinCode);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "Invalid PIN"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "Invalid PIN"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "Authentication Failed"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "Invalid PIN"), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		// Saved under ACCESS_TOKEN and SECRET, the keys TwitterAuthorization also writes, so
		// either sign-in path leaves the same stored credentials.
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", 0);
	    SharedPreferences.Editor prefsEditor = prefs.edit();
	    prefsEditor.putString(ACCESS_TOKEN, consumer.getToken());
	    prefsEditor.putString(SECRET, consumer.getTokenSecret());
	    prefsEditor.commit();
		
	    // The auth fragment is removed first, then the options menu is rebuilt to match the new
	    // sign-in state.
	    popLastFragment();
	    activity.supportInvalidateOptionsMenu();
	    Fragment f = new TwitterPostFragment();
	    // The posting fragment is only added when the host activity is a FragmentLauncher;
	    // otherwise the flow ends after the pop.
	    if (activity != null && activity instanceof FragmentLauncher){
        	((PanesActivity) activity).addFragment(this, f);
        }
		
	}

	/**
	 * Extends the WebViewClient to override the shouldOverrideUrlLoading method so that no url can be loaded
	 */
	private class TwitterAuthorizationWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL cancels each navigation, including links inside the
			// authorization page.
			return true;
		}
	}

	/**
	 * Preference key under which the token secret is stored.
	 */
	public static String SECRET = "TOKEN_SECRET";

	// 24-byte AES key
	private static byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    public static final String TAG = "TwitterAuthFragment";
    /**
     * Key for the access token in the "FM_Profile" preferences.
     */
    public static String ACCESS_TOKEN = "ACCESS_TOKEN";
	
	/**
	 * Credentials from the show record win only when it holds both key and secret; otherwise both
	 * come from string resources, so a key and secret from different sources are never mixed.
	 */
	public static CommonsHttpOAuthConsumer getConsumer(Context ctx) {
		boolean showHasTwitterKeys = showHasTwitterKeys(ctx);
		return new CommonsHttpOAuthConsumer(getTwitterKey(ctx, showHasTwitterKeys), getTwitterSecret(ctx, showHasTwitterKeys));
	}
	
	public static String getTwitterKey(Context ctx, boolean showHasTwitterKeys) {
		// Both sources hold encrypted Base64 text, so the value goes through decryptTwitter; a
		// failed decryption returns null.
		return showHasTwitterKeys ? decryptTwitter(SyncEngine.getShowRecord(ctx).optString("twitterApiKey", null)) : decryptTwitter(ctx.getString(R.string.twitter_k));
	}
	
	public static String getTwitterSecret(Context ctx, boolean showHasTwitterKeys) {
		return showHasTwitterKeys ? decryptTwitter(SyncEngine.getShowRecord(ctx).optString("twitterApiSecret", null)) : decryptTwitter(ctx.getString(R.string.twitter_s));
	}

	/**
	 * @return true if the show record contains "twitterApiKey" and "twitterApiSecret"
	 */
	private static boolean showHasTwitterKeys(Context ctx) {
		// JSONObject.optString with a null fallback returns null for a missing name, so a record
		// holding only one of the two names makes this false.
		return SyncEngine.getShowRecord(ctx).optString("twitterApiKey", null) != null && SyncEngine.getShowRecord(ctx).optString("twitterApiSecret", null) != null;
	}
	
	/**
	 * Reverses encryptTwitter: Base64-decodes the input, AES-decrypts it with keyBytes and builds
	 * a String with the platform default charset.
	 */
	public static String decryptTwitter(String cipherText) {
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		String s = null;
		// parameter should be the encrypted key
		try {
            // "AES" alone leaves mode and padding to the provider's default, so text is only
            // readable on a provider with the same default as when it was encrypted.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] clearText = cipher.doFinal(Base64.decode(cipherText.getBytes()));
            s = new String(clearText);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return s;
	}
	
	/**
	 * Inverse of decryptTwitter, producing the Base64 text it expects; it returns null if
	 * encryption fails.
	 */
	public static String encryptTwitter(String clearText) {
		String s = null;
        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(clearText.getBytes());
            s = Base64.encode(cipherText);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return s;
	}
}
