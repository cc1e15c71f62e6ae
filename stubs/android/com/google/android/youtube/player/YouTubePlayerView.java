/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), a host program
 * that no registry serves. The view initializes at once with a stand-in player that shows the
 * cued video's id and state as text instead of playing it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key is never checked here, unlike the real view.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            private String videoId;

            public void cueVideo(String id) {
                videoId = id;
                setText("YouTube video " + id);
            }

            public void play() {
                setText("Playing YouTube video " + videoId);
            }

            public void release() {
                setText("");
            }
        }, false);
    }
}
