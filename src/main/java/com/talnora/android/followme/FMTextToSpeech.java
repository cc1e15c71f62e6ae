/*
 * Speaks localized text aloud, but only when the device is at API level 14 or higher and both
 * accessibility and touch exploration are on. Otherwise no engine is created and speakText does
 * nothing. The constructor starts the engine, onInit sets the default locale, and stop shuts the
 * engine down.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityManager;

import java.util.Locale;

public class FMTextToSpeech implements TextToSpeech.OnInitListener {
	
	boolean ttsEnabled;
	Context ctx;
	TextToSpeech textToSpeech;

	public FMTextToSpeech(Context ctx) {
		this.ctx = ctx;

		AccessibilityManager am =
				(AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);

		if (Utils.apiLevelCheck(14) && am != null && am.isEnabled() && am.isTouchExplorationEnabled()) {
			ttsEnabled = true;
		}

		if (ttsEnabled) {
			textToSpeech = new TextToSpeech(ctx, this);
		}
	}

	@Override
	public void onInit(int status) {

		if (status != TextToSpeech.ERROR) {
			textToSpeech.setLanguage(Locale.getDefault());
		}
	}

	public void stop() {
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
	}

	/**
	 * Utterances are queued behind any that are still playing instead of cutting them off.
	 */
	public void speakText(String string){
		if(ttsEnabled && textToSpeech != null)
			textToSpeech.speak(SyncEngine.localizeString(ctx, string), TextToSpeech.QUEUE_ADD, null);
	}

}
