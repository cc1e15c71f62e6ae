package com.talnora.android.followme.scanner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talnora.android.followme.ScreenRendererActivity;

/**
 * Stand-in for the scanner's decode loop: the camera preview and the commercial decoder that
 * Intents names are a device and can't be had here. Whatever decodes a code sends this handler a
 * DECODE_SUCCEEDED message whose obj is the code's bytes. Like the real loop, it hands the first
 * code to the activity's handleDecode and then holds further codes until restartPreviewAndDecode.
 */
public class ActivityCaptureHandler extends Handler {
	public static final int DECODE_SUCCEEDED = 1;

	private final ScreenRendererActivity activity;
	/**
	 * Cleared by the first decoded code, so later codes are dropped rather than queued; only
	 * restartPreviewAndDecode lets the next one through.
	 */
	private boolean scanning = true;

	public ActivityCaptureHandler(ScreenRendererActivity activity) {
		// The main looper makes handleDecode run on the UI thread, whatever thread sent the
		// message.
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == DECODE_SUCCEEDED && scanning) {
			scanning = false;
			activity.handleDecode((byte[]) message.obj);
		}
	}

	public void restartPreviewAndDecode() {
		scanning = true;
	}
}
