/*
 * Plays a video full screen. With a "videoExternalId" extra it cues that id in a YouTube player.
 * Otherwise it hides the YouTube view and plays the intent's data URI in a VideoView with media
 * controls. Stop and resume are reported to FMApplication, and resume also to
 * SplashScreenFragment.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talnora.android.followme.agsconclave.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class VideoPlayer extends YouTubeBaseActivity
{
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videoview);
		
		YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.surface_view);
		 
		YouTubePlayer.OnInitializedListener mInitializedListener = new YouTubePlayer.OnInitializedListener() {

			public void onInitializationSuccess(YouTubePlayer.Provider provider,
					YouTubePlayer player, boolean wasRestored) {
				Bundle extras = getIntent().getExtras();
				if (extras == null || !extras.containsKey("videoExternalId")) {
					// Without an id the YouTube player is not needed, so it is released before
					// switching to the plain VideoView.
					player.release();
					playNonYoutubeVideo();
				} else {
					player.cueVideo(extras.getString("videoExternalId"));
					player.play();
				}
			}

			public void onInitializationFailure(YouTubePlayer.Provider provider,
					YouTubeInitializationResult result) {
				Bundle extras = getIntent().getExtras();
				// An initialization failure still allows direct playback when no YouTube id was
				// given.
				if (extras == null || !extras.containsKey("videoExternalId")) {
					playNonYoutubeVideo();
					return;
				}
				if (result.isUserRecoverableError()) {
					// Recoverable failures show the library's error dialog with request code 0;
					// any other failure closes the activity.
					result.getErrorDialog(VideoPlayer.this, 0).show();
				} else {
					finish();
				}
			}
		};
		
		youTubePlayerView.initialize(getString(R.string.youtube_api_key), mInitializedListener);
	}
	
	void playNonYoutubeVideo() {
		VideoView video = (VideoView)findViewById(R.id.videoview);
		video.setVisibility(View.VISIBLE);
		// The data may be a remote URL or a local file URI; Videos sets either one.
		video.setVideoURI(getIntent().getData());
		video.setMediaController(new MediaController(this));
		video.start();
		video.requestFocus();
		
		//remove the now defunct youtube player control view
		((YouTubePlayerView) findViewById(R.id.surface_view)).setVisibility(View.GONE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FMApplication.activityStopped(this);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		FMApplication.activityResumed(this, true);
		SplashScreenFragment.handleResume(this);
	}
}
