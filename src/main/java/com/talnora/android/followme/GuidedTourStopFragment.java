/*
 * Shows one stop of a guided tour as template-built HTML in a WebView, with an optional audio
 * player and previous/next buttons in the action bar. After the activity is created, init reads
 * the "tourId" and "stopNumber" arguments, picks the stop and starts ParseTemplateTask, which
 * builds the page off the UI thread (or reuses the HTML already built for that stop) and then
 * loads it. When the stop's first asset has an audio URL, setupAudioControls wires the buttons,
 * waits until the audio file is cached locally, and prepares a MediaPlayer; onPrepared then starts
 * progressUpdater, which refreshes the seek bar every 500 ms. The navigation buttons call
 * loadStop, which pauses audio, swaps the stop fields and reruns the task, while links tapped in
 * the page go through shouldOverrideUrlLoading.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GuidedTourStopFragment extends TimedFragment implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
    public static final String TAG = "GuidedTourStopFragment";
    /**
     * Vertical offset the WebView is scrolled to each time a page finishes loading.
     */
    protected int scrollPosition;
    /**
     * Set to false when a page starts loading and back to true when it finishes or fails.
     */
    protected boolean fullyLoaded = false;
    protected String src;
    ImageView rightNavButton;
    ImageView leftNavButton;
    /**
     * First asset of the current stop, or null; loadStop clears it so the audio of one stop is
     * never set up for the next.
     */
    GuidedTourStopAsset assets;
    /**
     * Runs progressUpdater; onDestroy removes its pending posts.
     */
    Handler handler = new Handler();
    MediaPlayer mediaPlayer;
    SeekBar seekBar;
    /**
     * Gate for the play, rewind and forward handlers: initMediaPlayerControls sets it to false and
     * initMediaPlayer sets it to true only after a data source was set.
     */
    boolean audioControlsEnabled;
    /**
     * Finished HTML keyed by stop serverId, so going back to a stop skips rebuilding its template;
     * init replaces the map with an empty one.
     */
    Map<String, String> templates;

    /**
     * Zero-based index into tour.getTourStops(activity).
     */
    int currentStopNumber;
    GuidedTour tour;
    protected Template tpl;
    protected String tplName = "tour_stop";
    private WebView webView;
    GuidedTourStop guidedTourStop;
    /**
     * Stop just before the current one, or null on the first stop; it is the start point for the
     * routing links.
     */
    GuidedTourStop previousGuidedTourStop;

    String placeId;
    String URL;
    /**
     * Shown by init and dismissed by the web client when the page finishes or fails, which also
     * sets it to null.
     */
    ProgressDialog progressDialog;

    public final static String CAPTION_CONTEXT = "GuidedTours";

    static HashMap<String, String> cachedHTML = new HashMap<String, String>();
    /**
     * Gives the superclass this fragment's tag.
     */
    public GuidedTourStopFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.guided_tour_stop);

        webView = (WebView) findViewById(R.id.webview);
        // Colour value 0 is fully transparent, so the layout behind shows through the page.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new HTMLViewWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the page load file: URLs.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs here and not in onCreateView because it needs the attached activity and the
        // views inflated above.
        init();
    }

    @Override
    public void onDestroy() {
        // Stops the progress loop before the player is released so it never reads a released
        // player.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only stops with audio have a player worth pausing; isPlaying returns false when there is
        // no player.
        if (assets != null && assets.audioURL != null) {
            if (isPlaying())
                pause();
        }
        super.onPause();
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {

        // Both buttons are built once and reused on later calls; they start disabled and stay
        // blank until updateNavigation gives them an image and listener.
        if (leftNavButton == null && rightNavButton == null) {

            // One 24 x 24 pixel layout and one margin attribute object are shared by both buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);

            final MenuItemAttributes itemAttrs = new MenuItemAttributes();
            itemAttrs.leftMargin = 0;
            itemAttrs.rightMargin = 10;

            leftNavButton = new ImageView(activity);
            leftNavButton.setEnabled(false);
            leftNavButton.setLayoutParams(params);
            leftNavButton.setTag(itemAttrs);
            menuItems.add(leftNavButton);

            rightNavButton = new ImageView(activity);
            rightNavButton.setEnabled(false);
            rightNavButton.setLayoutParams(params);
            rightNavButton.setTag(itemAttrs);
            menuItems.add(rightNavButton);
        }
    }

    /**
     * Enables "next" unless this is the last stop and "back" unless it is the first: with 5 stops,
     * index 3 enables next (3 < 4) and index 4 greys it out. The listeners read currentStopNumber
     * at click time. Both buttons must exist first.
     */
    protected void updateNavigation() {
        if (currentStopNumber < tour.getTourStopCount()-1){
            rightNavButton.setImageResource(R.drawable.forward_small_white_2x);
            rightNavButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   loadStop(currentStopNumber + 1);
               }
            });
            rightNavButton.setClickable(true);
            rightNavButton.setEnabled(true);
        }
        else {
            rightNavButton.setImageResource(R.drawable.forward_small_gray_2x);
            rightNavButton.setEnabled(false);
            rightNavButton.setClickable(false);
        }
        rightNavButton.clearColorFilter();


        if (currentStopNumber > 0){
            leftNavButton.setImageResource(R.drawable.back_small_white_2x);
            leftNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadStop(currentStopNumber - 1);
                }
            });
            leftNavButton.setClickable(true);
            leftNavButton.setEnabled(true);
        }
        else {
            leftNavButton.setImageResource(R.drawable.back_small_gray_2x);
            leftNavButton.setEnabled(false);
            leftNavButton.setClickable(false);
        }
        leftNavButton.clearColorFilter();
    }

    /**
     * Sends link taps to the fragment, tracks whether the page has loaded, and closes the loading
     * dialog when loading ends.
     */
    private class HTMLViewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The fragment's handler returns true on every path, so the app handles every tapped
            // link and the WebView does not load it.
            if (GuidedTourStopFragment.this.shouldOverrideUrlLoading(view, url))
                    return true;
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            fullyLoaded = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
            fullyLoaded = true;
            // Puts the saved scroll offset back and restyles the audio bar after each load.
            view.scrollTo(0, scrollPosition);
            styleAudioLayout();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            dismissProgressDialog();
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Catches the IllegalArgumentException that dismiss can throw when the dialog's window is
         * no longer attached.
         */
        public void dismissProgressDialog() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles links by URL. The exhibitorSearch link opens a map with a route from the previous
     * stop's booth to this one. The booth link opens the map fragment from PlacesListFragment when
     * it gives one, and otherwise launches the URI. Every other URL is launched as a URI.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url.equals("{EXHIBITORURL}")) {
            return true;

        }
        else if (url.startsWith(SyncEngine.urlscheme(activity) + "://exhibitorSearch")) {
            // The first stop has no previous booth, so the link is consumed and nothing happens.
            if (previousGuidedTourStop == null)
                return true;
            AcceleratedMapWrapperFragment map = new AcceleratedMapWrapperFragment();

            // create an array of data to pass into map
            Booth startBooth = previousGuidedTourStop.booth;
            Booth endBooth = guidedTourStop.booth;
            HashMap<String,Booth> booths = new HashMap<String,Booth>();
            booths.put("startBooth", startBooth);
            booths.put("endBooth", endBooth);

            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            // The map reads the route's start booth from the "selectedBooth" preference; commit
            // writes it synchronously before the map fragment is created.
            e.putLong("selectedBooth", startBooth.rowid);
            e.commit();

            Bundle args = new Bundle();
            // The map opens on the place that holds the previous stop's booth; getPlaceRowid
            // returns 0 when that place is not found.
            args.putLong("id", getPlaceRowid(previousGuidedTourStop.booth.placeServerId));
            args.putSerializable("booths", booths);
            args.putBoolean("skipPopup", true);

            map.setArguments(args);
            if (activity != null && activity instanceof FragmentLauncher)
                ((PanesActivity)activity).addFragment(this, map);
        }
        else if (url.startsWith(SyncEngine.urlscheme(activity) + "://booth") && guidedTourStop.hasBooth()) {

            Fragment f = PlacesListFragment.handleMapAction(activity, guidedTourStop.booth.placeServerId, guidedTourStop.booth.serverId);
            if (f != null) {
                if (activity != null && activity instanceof FragmentLauncher)
                    ((PanesActivity)activity).addFragment(this, f);
                return true;
            }

            PanesURILauncher.launchUri(activity, Uri.parse(url), this);
        }
        else
            PanesURILauncher.launchUri(activity, Uri.parse(url), this);
        return true;
    }

    protected void init() {
        // Indeterminate dialog that the user can cancel.
        progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
        progressDialog.setCancelable(true);

        Bundle extras = getArguments();

        // The arguments must be present and hold "tourId"; with no "stopNumber" the tour opens at
        // its first stop.
        if (extras.containsKey("stopNumber"))
            currentStopNumber = extras.getInt("stopNumber");
        else
            currentStopNumber = 0;

        tour = GuidedToursHelper.getGuidedTour(activity, extras.getString("tourId"));
        guidedTourStop = tour.getTourStops(activity).get(currentStopNumber);

        // Shrinks the default bar's maximum width by 20%, rounded: a maximum of 500 becomes 500 -
        // 100 = 400.
        defaultBar.setMaxWidth((int)Math.round(defaultBar.getMaxWidth() - defaultBar.getMaxWidth() * 0.2));

        if (currentStopNumber > 0)
            previousGuidedTourStop = tour.getTourStops(activity).get(currentStopNumber - 1);

        setActionBarTitle(guidedTourStop.name);

        // Time on this stop is tracked under this action and the stop's serverId.
        setTimedAction("Guided Tour Stop");
        setTimedId(guidedTourStop.serverId);

        templates = new HashMap<String, String>();

        new ParseTemplateTask().execute();
    }

    /**
     * Moves to another stop in place: pause any audio, end timing for the old stop, reset the stop
     * fields, refresh navigation, start timing for the new stop and rebuild the page.
     */
    protected void loadStop (int stopNumber) {
        if (assets != null && assets.audioURL != null) {
            if (isPlaying())
                pause();
        }
        stopTiming();
        // Must be cleared: on a cached stop the background task sets assets only when that stop
        // has assets, so the old stop's audio would otherwise be set up again.
        assets = null;
        currentStopNumber = stopNumber;
        guidedTourStop = tour.getTourStops(activity).get(currentStopNumber);

        if (currentStopNumber > 0)
            previousGuidedTourStop = tour.getTourStops(activity).get(currentStopNumber - 1);
        else
            previousGuidedTourStop = null;

        updateNavigation();
        setTimedId(guidedTourStop.serverId);
        startTiming();

        new ParseTemplateTask().execute();
    }

    /**
     * Releases any earlier player, then prepares a new one from the locally cached copy of the
     * audio. Any error while setting the data source releases the player and leaves it null with
     * controls disabled. Preparation is asynchronous and ends in onPrepared. A path with no cached
     * copy leaves controls disabled.
     */
    public void initMediaPlayer(String path)  {
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (path != null) {
            String _currentFile = ImageCaching.localPathForURL(activity, path, true);
            if (_currentFile != null) {
                boolean dataSourceSet = false;
                try {
                    mediaPlayer = new MediaPlayer();
                    FileInputStream fileInputStream = new FileInputStream(_currentFile);
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    dataSourceSet = true;
                    fileInputStream.close();
                } catch (IllegalStateException e) {
                    Log.d("debug", "IllegalStateException: "  + e.getMessage());
                }
                catch (IOException e) {
                    Log.d("debug", "IOException: "  + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Log.d("debug", "IllegalArgumentException: "  + e.getMessage());
                } catch (SecurityException e) {
                    Log.d("debug", "SecurityException: "  + e.getMessage());
                }
                // Skips preparation after any failure above, so the later calls never run on a
                // player without a source.
                if (!dataSourceSet) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return;
                }

                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d("debug", "onCompletion");
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d("debug", "ERROR What: " + what +" Extra: " + extra);

                        // Returning true marks the error as handled, so the completion listener is
                        // not called after an error.
                        return true;
                    }
                });

                seekBar=(SeekBar)findViewById(R.id.seekBar1);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        // Only drags by the user seek; the progress that progressUpdater sets on
                        // the bar arrives with fromUser false and is ignored.
                        if (mediaPlayer!=null && fromUser) {
                            mediaPlayer.seekTo(progress);
                            seekBar.setProgress(progress);
                        }
                    }
                });

                audioControlsEnabled = true;
            }

        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The bar's maximum is the duration in milliseconds, so bar progress maps straight to a
        // seek position.
        seekBar.setMax(mp.getDuration());

        ((TextView) findViewById(R.id.tvRight)).setText(getTimeASReadableString(mp.getDuration()));

        // Removing pending posts first keeps a single update loop when a new player is prepared
        // for another stop.
        handler.removeCallbacks(progressUpdater);
        activity.runOnUiThread(progressUpdater);
    }

    /**
     * Sets the play, rewind and forward icons at imgSize and wires their taps. Controls stay
     * disabled until initMediaPlayer has a data source.
     */
    public void initMediaPlayerControls() {
        //Play Image
        playButton = (ImageView) findViewById(R.id.playButton);
        playButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.play, imgSize, imgSize));

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButton();
            }
        });

        //Rewind Image
        ImageButton rewindButton = (ImageButton) findViewById(R.id.rewindButton);
        rewindButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.rewind, imgSize, imgSize));
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewindButton();
            }
        });

        //Fast forward Image
        ImageButton fastForwardButton = (ImageButton) findViewById(R.id.fastForwardButton);
        fastForwardButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.fastforward, imgSize, imgSize));
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forwardButton();
            }
        });

        audioControlsEnabled = false;

    }

    /**
     * Needs a player; switches the button to the pause icon and logs the action with the stop's
     * serverId.
     */
    @Override
    public void start() {
        mediaPlayer.start();
        playButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.pause, imgSize, imgSize));
        UserDatabase.logAction(activity, "Guided Tour Stop Started Playing", guidedTourStop.serverId);
    }

    /**
     * Needs a player; switches the button back to the play icon and logs the pause.
     */
    @Override
    public void pause() {
        mediaPlayer.pause();
        playButton.setImageDrawable(Utils.resizeDrawable(activity, R.drawable.play, imgSize, imgSize));
        UserDatabase.logAction(activity, "Guided Tour Stop Paused Playing", guidedTourStop.serverId);
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    /**
     * Null-safe and returns false if the player throws IllegalStateException, which lets onPause
     * and loadStop call it freely.
     */
    @Override
    public boolean isPlaying() {
        try {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Toggles playback; does nothing with no player or while controls are disabled.
     */
    public void playButton() {
        if (mediaPlayer != null && audioControlsEnabled) {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                start();
            }
        }
    }

    /**
     * Jumps back 15000 ms (15 s) from the current position.
     */
    public void rewindButton() {
        if (mediaPlayer != null && audioControlsEnabled) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 15000);
        }
    }

    /**
     * Jumps ahead 15 s: at 60000 ms it seeks to 75000 ms.
     */
    public void forwardButton() {
        if (mediaPlayer != null && audioControlsEnabled) {
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 15000);
        }
    }

    /**
     * Returns the rowid of the place with this serverId, or 0 when there is no match.
     */
    public long getPlaceRowid(String placeServerId) {
        long result = 0;
        QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM places WHERE serverId = ?",
                new String[] {placeServerId});

        if (c.moveToFirst()) {
            result = c.getLong(c.getColumnIndex("rowid"));
        }

        return result;
    }

    /**
     * Every 500 ms, while a player exists, hides the loading label, shows the time labels and seek
     * bar, and updates the position. A NullPointerException from a missing view is ignored. An
     * IllegalStateException, for example from a released player, skips the repost and ends the
     * loop.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try{
                if(mediaPlayer!=null){
                    try{
                        findViewById(R.id.loadingAudioTv).setVisibility(View.GONE);
                        findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
                        findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
                        findViewById(R.id.seekBar1).setVisibility(View.VISIBLE);
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        ((TextView) findViewById(R.id.tvLeft)).setText(getTimeASReadableString(mediaPlayer.getCurrentPosition()));
                    } catch (NullPointerException npe) {

                    }
                }
                handler.postDelayed(this, 500);
            } catch(IllegalStateException ise) {
                ise.printStackTrace();
                FMApplication.handleSilentException(ise);
            }
        }
    };

    /**
     * Formats milliseconds as minutes and leftover seconds: 125000 ms gives 2 minutes and 125 -
     * 120 = 5 seconds, "02 : 05". Minutes do not wrap at an hour, so 3700000 ms gives "61 : 40".
     */
    private String getTimeASReadableString(int position){
        String result = String.format("%02d : %02d", TimeUnit.MILLISECONDS.toMinutes(position),
                TimeUnit.MILLISECONDS.toSeconds(position) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))
                );
        return result;
    }

    //Template & html management
    protected class ParseTemplateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void ... params) {
            // First visit to a stop: fetch a fresh template for this stop and fill it;
            // parseTemplate also sets assets.
            if (!templates.containsKey(guidedTourStop.serverId)) {
                tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, guidedTourStop.serverId);
                //Assign tags
                tpl.assign("DETAILTYPE", "tour-stop");
                parseTemplate();
            }
            else if (guidedTourStop.getTourStopAssets(activity) != null && guidedTourStop.getTourStopAssets(activity).size() > 0) {
                assets = guidedTourStop.getTourStopAssets(activity).get(0);
            }
            // Runs on the background thread. setupAudioControls posts its UI work to the UI thread
            // and only sets up audio when assets was filled above.
            setupAudioControls();

            String html;
            try {
                if (templates.containsKey(guidedTourStop.serverId))
                    html = templates.get(guidedTourStop.serverId);
                else {
                    // Render once and cache it; an IllegalStateException from rendering yields
                    // null.
                    html = tpl.out();
                    templates.put(guidedTourStop.serverId,html);
                }
            } catch (IllegalStateException e) {
                html = null;
            }

            return html;
        }

        @Override
        public void onPostExecute(String html) {
            // With null HTML the previous page stays on screen, but navigation and title still
            // move to the new stop.
            if (html != null)
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            updateNavigation();
            setActionBarTitle(guidedTourStop.name);
            dismissProgressDialog();
        }
    }

    //Set Asset info
    private void setupAudioControls(){
        // Posts the control wiring to the UI thread now, and starts the player-setup thread only
        // once the audio file is cached: at once if it is already downloaded, otherwise from the
        // cache callback.
        if (assets != null && assets.audioURL != null) {
            //Prepare the player once the audio is available
            Thread thread =  new Thread() {
                @Override
                public void run() {
                    try {
                        // Because of this delay, initMediaPlayer runs after the control wiring
                        // posted below, so the reset of audioControlsEnabled to false comes before
                        // it is set back to true. Interruption just ends the wait.
                        Thread.sleep(333);
                    } catch (InterruptedException e) {

                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads assets again at run time: if another stop was loaded
                            // meanwhile, it uses that stop's audio, or skips when assets was
                            // cleared.
                            if (assets != null && assets.audioURL != null) {
                                initMediaPlayer(assets.audioURL);
                            }
                        }
                    });

                }
            };

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initMediaPlayerControls();
                }
            });

            //Cache the audio, then start the thread that prepares the player
            if (ImageCaching.imageDownloaded(activity, assets.audioURL)) {
                thread.start();
            } else {
                ImageCaching.cacheHighPriorityURL(activity, assets.audioURL, new ImageCaching.Delegate() {
                    @Override
                    public void imageCached(String src) {
                        thread.start();
                    }
                });

            }

        }
    }

    /**
     * Fills the stop's template in order: header, booth buttons, the about section, then the page.
     * Child blocks are parsed before the blocks that contain them, item before section before
     * main.content before main. Each stage has its own try, so a failure in one is reported to
     * Rollbar and later blocks still render.
     */
    private void parseTemplate() {

        if (guidedTourStop.getTourStopAssets(activity) != null) {

            if (guidedTourStop.getTourStopAssets(activity).size() > 0) {
                assets = guidedTourStop.getTourStopAssets(activity).get(0);


                // The description TextView lives in the layout outside the page, so it is updated
                // on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView assetDescription = (TextView) findViewById(R.id.assetDescription);
                        //Check if description exists
                        if (assets != null && assets.description != null && assets.description.length() > 0) {
                            assetDescription.setText(assets.description);
                            assetDescription.setVisibility(View.VISIBLE);
                        }
                        else {
                            assetDescription.setVisibility(View.GONE);
                        }

                    }
                });
            }
        }

        // Class for the header section; it is changed to "section-about" before the description
        // section below.
        tpl.assign("SECTIONCLASS", "header");
        boolean hasSection = false;
        try {
            // A stop with an exhibitor gets a linked header that always has the title and has the
            // image only when it is cached; otherwise a plain header appears only if there is a
            // cached image or a non-empty name.
            if (guidedTourStop.exhibitorId != null) {
                tpl.assign("TOURURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + guidedTourStop.exhibitorId);
                if (assets != null && assets.isImageCached(activity)) {
                        tpl.assign("IMAGEURL", assets.getImageUrl());
                        tpl.parse("main.content.section.item.tour_header_link.image");
                }
                tpl.assign("TEXT", guidedTourStop.name);
                tpl.parse("main.content.section.item.tour_header_link.title");

                tpl.parse("main.content.section.item.tour_header_link");
                tpl.parse("main.content.section.item");
                hasSection = true;
            }
            else {
                boolean hasHeader = false;
                if (assets != null && assets.isImageCached(activity)) {
                    tpl.assign("IMAGEURL", assets.getImageUrl());
                    tpl.parse("main.content.section.item.tour_header.image");
                    hasSection = true;
                    hasHeader = true;
                }
                if (guidedTourStop.name != null && guidedTourStop.name.length() > 0) {
                    tpl.assign("TEXT", guidedTourStop.name);
                    tpl.parse("main.content.section.item.tour_header.title");
                    hasSection = true;
                    hasHeader = true;
                }
                if (hasHeader) {
                    tpl.parse("main.content.section.item.tour_header");
                    tpl.parse("main.content.section.item");
                }
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        try {

            if (guidedTourStop.hasBooth()) {
                QueryResults booth = FMDatabase.getDatabase(activity).rawQuery("SELECT placeId FROM booths WHERE serverId = ?", new String[] {guidedTourStop.boothId});

                if (booth.moveToFirst()) {
                    String placeRowId = booth.getString(0);
                    QueryResults placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM places WHERE rowid = ?", new String[] {placeRowId});
                    if (placeCursor.moveToFirst()) {
                        tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://map?map=" + placeCursor.getString(0) + "&booth=" + guidedTourStop.boothId);
                        tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Locate %%Booth%%"));
                        tpl.parse("main.content.section.item.link");
                        tpl.parse("main.content.section.item");
                        hasSection = true;
                    }
                }
            }

            // Directions appear only when the feature is enabled, at least one route point exists
            // and both this stop and the previous one have a booth. The route is drawn on the map
            // of the current stop's booth.
            if (guidedTourStop.hasBooth() && SyncEngine.isFeatureEnabled(activity, "mapRouting", false)) {
                if (areRoutesDefined()) {

                    if (previousGuidedTourStop != null && previousGuidedTourStop.hasBooth()) {
                        QueryResults booth = FMDatabase.getDatabase(activity).rawQuery("SELECT placeId FROM booths WHERE serverId = ?", new String[] {guidedTourStop.boothId});

                        if (booth.moveToFirst()) {
                            String placeRowId = booth.getString(0);
                            QueryResults placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM places WHERE rowid = ?", new String[] {placeRowId});
                            if (placeCursor.moveToFirst()) {

                                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Get Directions From") + " \"" + previousGuidedTourStop.name + "\"");
                                tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://map?map=" + placeCursor.getString(0) + "&routeStartBoothServerId=" + previousGuidedTourStop.boothId + "&routeEndBoothServerId=" + guidedTourStop.boothId);
                                tpl.parse("main.content.section.item.link");
                                tpl.parse("main.content.section.item");
                                hasSection = true;
                            }
                        }

                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        // The header section is emitted only if a header or button item was added above.
        if (hasSection) {
            try {
                tpl.parse("main.content.section");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
        }


        tpl.assign("SECTIONCLASS", "section-about");
        try {
            // The about section is added only for a non-empty description.
            if (guidedTourStop.description != null && guidedTourStop.description.length() > 0) {
                tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, guidedTourStop.description, 2));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                tpl.parse("main.content.section");

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        try {
            tpl.parse("main.content");
            tpl.parse("main");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

    }

    /**
     * True when the routePoints table has at least one row.
     */
    private boolean areRoutesDefined() {
        return FMDatabase.queryHasResults(activity, "SELECT rowId FROM routePoints LIMIT 1", null);
    }

    ImageView playButton;
    /**
     * Edge length in pixels for the audio control icons.
     */
    int imgSize = 50;

    /**
     * Runs after each page load: uses the theme background file named by "themeBackground" under
     * the files directory when both the preference and the file exist, and the bundled cloth
     * drawable otherwise.
     */
    private void styleAudioLayout() {
        RelativeLayout audioLayout = (RelativeLayout) findViewById(R.id.audio_layout);

        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);

        if (prefs.contains("themeBackground")) {
            String path = ShellUtils.getFilesDir(activity) + "/" + prefs.getString("themeBackground", null);
            File f = new File(path);
            if (f.exists()) {
                audioLayout.setBackgroundDrawable(Drawable.createFromPath(path));
            }
            else {
                audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
            }

        }
        else {
            audioLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
        }
    }

}
