/*
 * Screen for composing and sending a tweet. The text starts as the show's hashtag and is capped at
 * maxChars, with a live "characters left" counter. Post passes the text to
 * TwitterListFragment.postUpdate, which uses the credentials stored in preferences, and then
 * closes the screen; Cancel closes it without posting.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

import java.io.IOException;

public class TwitterPostFragment extends TimedFragment {

	public static final String TAG = "TwitterPostFragment";
	
	protected EditText postField;

	protected TextView charUpateField;
	
	/**
	 * Limit used both to truncate the text and to compute the remaining-character count.
	 */
	private int maxChars = 140;
	
	public TwitterPostFragment() {
		fragmentTag = TAG;
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_post_activity);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Twitter");
		
		setUseActiveFragmentMenuOnly(true);

		init();
	}

	private void init() {

		setActionBarTitle(SyncEngine.localizeString(activity, "Twitter Post"));

		postField = (EditText) findViewById(R.id.postField);
		
		charUpateField = (TextView) findViewById(R.id.charCountView);
		
		// pre-populate with hashtag if available
		String hashtag = SyncEngine.getShowRecord(activity).optString("twitter_hash_tag", "");
		
		postField.setText(hashtag);
		
		// Puts the cursor after the prefilled hashtag so typing continues after it.
		postField.setSelection(postField.getText().toString().length());
		
		// For example, a 5-character hashtag shows "135 characters left".
		charUpateField.setText(Integer.toString(maxChars - postField.getText().toString().length()) + " " + SyncEngine.localizeString(activity, "characters left"));
		
		postField.addTextChangedListener(new TextWatcher() {						
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				// nothing
			}			
			@Override
			public void afterTextChanged(Editable s) {

				// Pasting 150 characters keeps the first 140; the setText call fires this watcher
				// again, but the second pass is within the limit, so it only refreshes the
				// counter.
				if(postField.getText().toString().length() > maxChars) {
					postField.setText(postField.getText().toString().substring(0, maxChars));
				}
								
				charUpateField.setText(Integer.toString(maxChars - postField.getText().toString().length()) + " " + SyncEngine.localizeString(activity, "characters left"));
				
			}
		});
		
		
		Button postButton = (Button) findViewById(R.id.button1);
		postButton.setText(SyncEngine.localizeString(activity, activity.getString(R.string.post)));
		postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//  Post here
				try {
					// Sends on the UI thread; postUpdate shows its own success or failure toast,
					// and only an IOException reaches this catch.
					TwitterListFragment.postUpdate(activity, postField.getText().toString());
				} catch (IOException e) { 
					e.printStackTrace();
					Toast.makeText(activity, SyncEngine.localizeString(activity, "An Error has occurred"), Toast.LENGTH_SHORT).show();
				}
				// Runs whether or not the post succeeded, so the screen always closes after a Post
				// tap.
				popLastFragment();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.button2);
		cancelButton.setText(SyncEngine.localizeString(activity, activity.getString(R.string.cancel)));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				popLastFragment();
			}
		});
	}

}
