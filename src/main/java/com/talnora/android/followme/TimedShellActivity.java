/*
 * Reports a timed action to ShellStats while the activity is in the foreground, and gives
 * subclasses a text-to-speech helper. Subclasses must set the action and ids before onResume,
 * because onResume starts timing with the current values and onPause stops timing with those same
 * values.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class TimedShellActivity extends ActionBarActivity {

	private String timedAction;
	private String timedId;
	private String timedSubId;
	private String secondaryId;

	/** TTS stuff */
	private FMTextToSpeech textToSpeech;

	protected void setTimedAction(String action) {
		timedAction = action;
	}

	protected void setTimedId(String id) {
		timedId = id;
	}

	protected void setTimedSubId(String id) {
		timedSubId = id;
	}

	protected void setSecondaryId(String id) {
		secondaryId = id;
	}

	public String getSecondaryId() {
		// Falls back to the timed id when no secondary id was set.
		return secondaryId != null ? secondaryId : timedId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textToSpeech = new FMTextToSpeech(this);
	}

	@Override
	protected void onResume() {
		ShellStats.timeAction(this, timedAction, timedId, timedSubId);
		super.onResume();
	}

	@Override
	protected void onPause() {
		ShellStats.stopTimingAction(this, timedAction, timedId, timedSubId);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		textToSpeech.stop();
	}

	protected void speakText(String text) {
		// The helper is only created in onCreate, so a call made before then is ignored.
		if (textToSpeech != null) {
			textToSpeech.speakText(text);
		}
	}
}
