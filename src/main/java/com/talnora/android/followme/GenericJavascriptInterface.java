/*
 * Exposes methods to JavaScript in a WebView: one reads a theme variable through SyncEngine, and
 * the others show or hide the soft keyboard for that view. Calls from the JavaScript bridge arrive
 * on a background thread, so showing the keyboard is posted to the UI thread and the caller waits
 * for its result.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class GenericJavascriptInterface {

	Activity activity;
	protected WebView webView;

	public GenericJavascriptInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}
	
	@JavascriptInterface
	public String getThemeResourceData(String key) {
		return SyncEngine.getThemeVariableContents(activity, key);
	}
	
	@JavascriptInterface
	public boolean showKeyboard() {
		if (webView != null) {
			// Focus and the keyboard request must run on the UI thread. task.get() blocks the
			// bridge thread until they finish. The result is true only when the view took focus
			// and showSoftInput did not throw.
			FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					if (webView.requestFocus()) {
						try {
							InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
							return true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return false;
				}
			});
			activity.runOnUiThread(task);
			try {
				return task.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// False is returned when there is no WebView, or when waiting for the UI task failed or
		// was interrupted.
		return false;
	}

	@JavascriptInterface
	public void hideKeyboard() {
		if (webView != null) {
			try {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
