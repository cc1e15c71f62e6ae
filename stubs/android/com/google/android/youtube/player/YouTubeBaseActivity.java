/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), a host program
 * that no registry serves. A plain activity, so that VideoPlayer runs.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
