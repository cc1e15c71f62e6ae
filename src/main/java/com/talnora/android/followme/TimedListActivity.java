/*
 * Base list screen that times one action: onResume starts timing the action and id with
 * UserDatabase and onPause stops it. A shared speech helper is built in onCreate and stopped in
 * onStop.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.os.Bundle;

public class TimedListActivity extends ListActivity {
	private String timedAction;
	private String timedId;
	
	
	/**
	 * Static, so speakText uses the helper from the most recently created instance and does
	 * nothing before any onCreate has run.
	 */
	private static FMTextToSpeech textToSpeech;
	

	protected void setTimedAction(String timedAction) {
		this.timedAction = timedAction;
	}
	
	protected void setTimedId(String timedId) {
		this.timedId = timedId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textToSpeech = new FMTextToSpeech(this);


	}
	
	@Override
	protected void onResume() {
		// timedAction and timedId are read here, so subclasses must call the setters before the
		// screen resumes.
		UserDatabase.timeAction(this, timedAction, timedId);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		UserDatabase.stopTimingAction(this, timedAction, timedId);
		super.onPause();
	}
	
	protected String getTimedAction() {
		return timedAction;
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		textToSpeech.stop();
	}

	protected static void speakText(String text) {
		if (textToSpeech != null) {
			textToSpeech.speakText(text);
		}
	}

}
