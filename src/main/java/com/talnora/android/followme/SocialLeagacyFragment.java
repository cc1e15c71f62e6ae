/*
 * Shows a combined feed of recent tweets, Facebook posts and pictures in a swipe-to-refresh list,
 * with three filter buttons and a Post action. Startup runs through InitializeSocialScreenTask. It
 * binds the list views, loads localized strings, the Twitter consumer and a SocialServices
 * instance. It then reads sidebar style and list metrics, builds the filter buttons and asks
 * SocialServices to fetch. SocialServices reports back through socialFeedsUpdated, which calls
 * updateList; updateList turns the three active flags into a mask, stores the matching items in
 * the shared items array and installs a new SocialAdapter that renders them. The Post action
 * starts tweet composing, photo picking or capture, or Instagram, and onActivityResult routes
 * returned images to captioning or to an Instagram share.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

/**
 * Acts as the SocialServices callback target and the swipe refresh listener. Both paths lead back
 * to updateList, which needs the views bound in InitializeSocialScreenTask and setupFilterButtons
 * before it can run.
 */
public class SocialLeagacyFragment extends TimedFragment implements SocialServices.UpdateDelegate,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Localized labels for the Post dialog, assigned in onPostExecute. showPostDialog builds its
     * item list from them and compares the tapped label against them, so they must be set before
     * the Post action is used. Being static, the values are shared by every instance.
     */
    static String TWEET_OPTION;
    static String PICTURE_CHOOSE;
    static String PICTURE_TAKE;
    static String INSTAGRAM_POST;
    static String INSTAGRAM_TAKE;
    static String INSTAGRAM_CHOOSE;
    private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";
    public static final String TAG = "SocialLegacyFragment";
    String agoString;
    /**
     * Filter flags: a service's posts appear in the list only while its flag is true. updateList
     * clears a flag whenever its service has no recent items.
     */
    boolean twitterActive;
    boolean instagramActive;
    boolean facebookActive;
    /**
     * Rows shown by SocialAdapter, replaced wholesale by updateList. The adapter reads this field
     * directly, so a new adapter is set after each replacement.
     */
    SocialServices.SocialItem items[];
    ListView lv;
    ProgressDialog progressDialog;
    String justNowString;
    /**
     * Created in the background step of InitializeSocialScreenTask, or lazily by update. onResume
     * treats null here as a screen that is not initialized yet.
     */
    SocialServices s;
    GradientDrawable instagramDrawable, twitterDrawable, facebookDrawable;
    /**
     * OAuth consumer from TwitterAuthFragment.getConsumer. twitterPost loads the stored access
     * token and secret into it before opening the compose screen.
     */
    private static CommonsHttpOAuthConsumer consumer;
    /**
     * Private-use code points, drawn as icons by the icomoon font held in customFont.
     */
    private static final String TWITTER_ICON = "\ue000";
    private static final String FACEBOOK_ICON = "\ue001";
    private static final String INSTAGRAM__ICON = "\ue002";
    /**
     * Colours for the filter buttons and row headings. onPostExecute sets borderColor and
     * inactiveColor before setupFilterButtons reads borderColor.
     */
    private int twitterActiveColor, instagramActiveColor, facebookActiveColor, borderColor, inactiveColor;

    private LinearLayout llTwitter, llFacebook, llInstagram;

    TextView filterInstagram, filterFacebook, filterTwitter;
    SwipeRefreshLayout swipeView;
    private Typeface customFont;
    String pictureLocalized;
    JSONObject sidebarInfo;
    int homePrimaryFontColor;
    int homeSecondaryFontColor;
    int homeHeadingFontSize;
    int homePrimaryFontSize;
    int homeSecondaryFontSize;

    /**
     * Optional list styling from SyncEngine.getListMetrics: tableMetrics gives margins and
     * background, rowMetrics the separator.
     */
    JSONObject listMetrics, tableMetrics, rowMetrics;

    /**
     * Fill colour of a filter button's background while its service is toggled off.
     */
    int deselectedBgColor = Color.LTGRAY;


    /**
     * Sets default heading and body font sizes of 11 and 16. onPostExecute replaces them from the
     * sidebar style when one exists.
     */
    public SocialLeagacyFragment() {
        super();
        this.homeHeadingFontSize = 11;
        this.homePrimaryFontSize = 16;
        this.fragmentTag = TAG;
        this.useCustomBackground = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.social);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction(STATS_SCREEN_IDENTIFIER);
        this.setHasOptionsMenu(true);

        // Initialization runs here because the task reads parentView and activity, which are
        // available once the activity exists.
        init();
    }

    @Override
    public void onResume() {
        // Skips refreshing until the init task has created SocialServices. After that, returning
        // to this screen rebuilds the list from the data SocialServices holds, and any failure
        // goes to Rollbar instead of ending the resume.
        if (s != null) {
            try {
                updateList();
            }catch (Exception e) {
                Rollbar.reportException(e);
            }
        }
        super.onResume();
    }
    private void init() {
        InitializeSocialScreenTask m = new InitializeSocialScreenTask();
        m.execute();
    }

    @Override
    public void socialFeedsUpdated(String error) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isAdded()) {
            // An error of "connection" shows a no-connection alert whose OK button also leaves
            // this screen through popLastFragment. Any other value, including null, falls through
            // to a normal list rebuild.
            if ("connection".equals(error)) {
                AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
                bldr.setTitle(SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"));
                bldr.setMessage(SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
                bldr.setCancelable(true);
                bldr.setPositiveButton(SyncEngine.localizeString(activity, "Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        popLastFragment();
                    }
                });
                AlertDialog alert = bldr.create();
                alert.show();
            } else {
                updateList();
            }

        }

    }



    /**
     * Starts a feed fetch. The result arrives later through socialFeedsUpdated, not as a return
     * value.
     */
    public void update() {
        if (s == null) {
            s = new SocialServices();
        }
        s.update(activity, this);
    }

    /**
     * Returns true only on the first call for this preference store and records the visit at once,
     * so any later call returns false. For example, the first visit shows the loading dialog and
     * later visits do not.
     */
    private boolean isFirstLaunch() {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
        boolean firstLaunch = !prefs.getBoolean("socialScreenVisited", false);
        if (firstLaunch) {
            prefs.edit().putBoolean("socialScreenVisited", true).commit();
        }
        return firstLaunch;
    }

    /**
     * Filter colours come from the sidebar style as decimal strings, with built-in defaults. A
     * sidebar without a "style" object uses the defaults.
     */
    private void setupFilterButtons() {
        if (sidebarInfo != null) {
            JSONObject social = sidebarInfo.optJSONObject("style");
            if (social == null) {
                social = new JSONObject();
            }
            // Each colour is a decimal string read with Integer.parseInt, so a non-numeric value
            // in the style throws NumberFormatException here.
            twitterActiveColor  = Utils.getColorFromDecimal(Integer.parseInt(social.optString("twitterColor", "105170")));
            instagramActiveColor = Utils.getColorFromDecimal(Integer.parseInt(social.optString("photoColor", "10844513")));
            facebookActiveColor = Utils.getColorFromDecimal(Integer.parseInt(social.optString("facebookColor", "3889560")));
        } else {

            twitterActiveColor  = Utils.getColorFromDecimal(Integer.parseInt("105170"));
            instagramActiveColor = Utils.getColorFromDecimal(Integer.parseInt("10844513"));
            facebookActiveColor = Utils.getColorFromDecimal(Integer.parseInt("3889560"));
        }

        // Icon glyph size shared by all three buttons, passed to setTextSize in scaled pixels.
        final int size = 30;

        filterTwitter = (TextView)findViewById(R.id.icon_twitter);
        filterTwitter.setText(TWITTER_ICON);
        filterTwitter.setTypeface(customFont);
        filterTwitter.setTextSize(size);
        filterTwitter.setTextColor(twitterActiveColor);
        filterTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTwitter();
            }
        });
        llTwitter = (LinearLayout)findViewById(R.id.ll_twitter);
        // The cast requires the ll_twitter layout background to be a shape drawable. Its white
        // fill and one-pixel border are then changed in place by the toggle methods, and the same
        // holds for the other two buttons below.
        twitterDrawable = (GradientDrawable)llTwitter.getBackground();
        twitterDrawable.setColor(Color.WHITE);
        twitterDrawable.setStroke(1, borderColor);

        filterInstagram = (TextView)findViewById(R.id.icon_instagram);
        filterInstagram.setText(INSTAGRAM__ICON);
        filterInstagram.setTypeface(customFont);
        filterInstagram.setTextSize(size);
        filterInstagram.setTextColor(instagramActiveColor);
        filterInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleInstagram();
            }
        });
        llInstagram = (LinearLayout)findViewById(R.id.ll_instagram);
        instagramDrawable = (GradientDrawable)llInstagram.getBackground();
        instagramDrawable.setColor(Color.WHITE);
        instagramDrawable.setStroke(1, borderColor);



        filterFacebook = (TextView)findViewById(R.id.icon_facebook);
        filterFacebook.setText(FACEBOOK_ICON);
        filterFacebook.setTypeface(customFont);
        filterFacebook.setTextSize(size);
        filterFacebook.setTextColor(facebookActiveColor);
        filterFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFacebook();
            }
        });
        llFacebook = (LinearLayout)findViewById(R.id.ll_facebook);
        facebookDrawable = (GradientDrawable)llFacebook.getBackground();
        facebookDrawable.setColor(Color.WHITE);
        facebookDrawable.setStroke(1, borderColor);

    }

    /**
     * Switches on only the services that currently have recent content and restores their active
     * colours. A service without content keeps its flag as it was, and no flag is switched off
     * here.
     */
    private void setAllTypesActive() {
        if (s.hasRecentTweets(activity)) {
            twitterActive = true;
            filterTwitter.setTextColor(twitterActiveColor);
            twitterDrawable.setColor(Color.WHITE);
        }

        if (s.hasRecentPictures(activity)) {
            instagramActive = true;
            filterInstagram.setTextColor(instagramActiveColor);
            instagramDrawable.setColor(Color.WHITE);
        }

        if (s.hasRecentFacebookPosts(activity)) {
            facebookActive = true;
            filterFacebook.setTextColor(facebookActiveColor);
            facebookDrawable.setColor(Color.WHITE);
        }
    }

    /**
     * Flips the Facebook filter, repaints its icon and background in the active or inactive look,
     * then rebuilds the list with the new mask.
     */
    private void toggleFacebook() {
        facebookActive = !facebookActive;
        int color, bgColor;

        if (facebookActive) {
            color  = facebookActiveColor;
            bgColor = Color.WHITE;
        } else {
            color = inactiveColor;
            bgColor = deselectedBgColor;
        }

        filterFacebook.setTextColor(color);
        facebookDrawable.setColor(bgColor);

        updateList();
    }

    /**
     * Same pattern as toggleFacebook, applied to the picture filter.
     */
    private void toggleInstagram() {
        instagramActive = !instagramActive;
        int color, bgColor;

        if (instagramActive) {
            color = instagramActiveColor;
            bgColor = Color.WHITE;
        } else {
            color = inactiveColor;
            bgColor = deselectedBgColor;
        }
        filterInstagram.setTextColor(color);
        instagramDrawable.setColor(bgColor);

        updateList();
    }

    /**
     * Same pattern as toggleFacebook, applied to the Twitter filter.
     */
    private void toggleTwitter() {
        twitterActive = !twitterActive;
        int color, bgColor;
        if (twitterActive) {
            color = twitterActiveColor;
            bgColor = Color.WHITE;
        } else {
            color = inactiveColor;
            bgColor = deselectedBgColor;
        }
        twitterDrawable.setColor(bgColor);
        filterTwitter.setTextColor(color);

        updateList();

    }



    /**
     * Rebuilds items from the three flags and installs a new adapter. First each button is hidden,
     * and its flag cleared, when its service has no recent content, so a filter cannot stay on for
     * an empty service. Requires s, the filter views, lv and swipeView to be bound.
     */
    private void updateList() {
        if (!s.hasRecentTweets(activity)) {
            twitterActive = false;
            llTwitter.setVisibility(View.GONE);
        } else {
            llTwitter.setVisibility(View.VISIBLE);
        }

        if (!s.hasRecentPictures(activity)) {
            instagramActive = false;
            llInstagram.setVisibility(View.GONE);
        } else {
            llInstagram.setVisibility(View.VISIBLE);
        }

        if (!s.hasRecentFacebookPosts(activity)) {
            facebookActive = false;
            llFacebook.setVisibility(View.GONE);
        } else {
            llFacebook.setVisibility(View.VISIBLE);
        }

        // When every filter is off, all services with content are switched back on and the method
        // restarts with them. For example, with only Twitter on, tapping Twitter clears its flag;
        // this block re-enables every service with content and the recursive call lists them. The
        // recursion stops because that call finds a flag set. With no content anywhere, the list
        // is emptied.
        if (!facebookActive && !twitterActive && !instagramActive) {
            setAllTypesActive();
            if (facebookActive || twitterActive || instagramActive) {
                updateList();
            } else {
                items = new SocialServices.SocialItem[0];
            }
        }

        // Each branch passes a bitmask of the active services: Twitter is 1, pictures are 2, and
        // Facebook is 4. For example, Twitter plus Facebook gives 1 + 4 = 5, and all three give 7.
        // When no flag is set, no branch matches and items stays empty.
        if (twitterActive && instagramActive && facebookActive) {
            items = s.getRecentItems(activity, 7);
        } else if (!twitterActive && instagramActive && facebookActive) {
            items = s.getRecentItems(activity,6);
        } else if (twitterActive && !instagramActive && facebookActive) {
            items = s.getRecentItems(activity,5);
        } else if (twitterActive && instagramActive && !facebookActive) {
            items = s.getRecentItems(activity,3);
        } else if (twitterActive && !instagramActive && !facebookActive) {
            items = s.getRecentItems(activity,1);
        } else if (!twitterActive && instagramActive && !facebookActive) {
            items = s.getRecentItems(activity,2);
        } else if (!twitterActive && !instagramActive && facebookActive) {
            items = s.getRecentItems(activity,4);
        }

        // The adapter gets the screen width in pixels to choose how images are scaled. The refresh
        // spinner is stopped on every rebuild, whether it came from a pull or a fetch callback.
        float w = getResources().getDisplayMetrics().widthPixels;
        lv.setAdapter(new SocialAdapter(activity, w));
        swipeView.setRefreshing(false);
    }


    @Override
    public void onRefresh() {
        // Fetches again only when connected and hardCaptive is false; otherwise no fetch is
        // started.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean isConnected, boolean hardCaptive) {
                if (isConnected && !hardCaptive) {
                    update();
                }
            }
        });

    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // Adds a single white "Post" text button to the action bar that opens the post chooser.
        TextView send = new TextView(activity);
        send.setText(SyncEngine.localizeString(activity, "Post"));
        send.setTextColor(Color.WHITE);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPostDialog();
            }
        });
        menuItems.add(send);
    }

    /**
     * Chooses between acting directly and showing a menu. With Twitter and photo posting both
     * enabled, instagram is false and the dialog lists Tweet, Choose Picture and Take Picture.
     * With only Twitter enabled and the picture filter off, twitterPost runs at once. With both
     * features disabled and the picture filter on, instagramPost runs at once.
     */
    private void showPostDialog() {
        final boolean twitter, image, instagram;


        twitter = SyncEngine.isFeatureEnabled(activity, "socialPostTwitter", true);
        image = SyncEngine.isFeatureEnabled(activity, "socialPostPhoto", true);
        // Instagram is only offered when photo posting is disabled
        instagram = !image && instagramActive;

        if (twitter && !image && !instagram) {
            twitterPost();
            return;
        } else if (instagram && !twitter) {
            instagramPost();
            return;
        }

        ArrayList<String> items = new ArrayList<String>();
        if (twitter) {
            items.add(SyncEngine.localizeString(activity, TWEET_OPTION));
        }
        if (image) {
            items.add(SyncEngine.localizeString(activity, PICTURE_CHOOSE));
            items.add(SyncEngine.localizeString(activity, PICTURE_TAKE));
        }
        if (instagram) {
            items.add(SyncEngine.localizeString(activity, INSTAGRAM_POST));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Post"));
        // The listener compares the tapped label with the static option strings, so a choice acts
        // only when its label equals one of them.
        final String[] itemsArray = items.toArray(new String[items.size()]);
        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (itemsArray[item].equals(TWEET_OPTION)) {
                    twitterPost();
                } else if (itemsArray[item].equals(PICTURE_CHOOSE)) {
                    photosPostPic();
                } else if (itemsArray[item].equals(PICTURE_TAKE)) {
                    photosTakePic();
                } else if (itemsArray[item].equals(INSTAGRAM_POST)) {
                    instagramPost();
                }
            }
        });
        builder.show();
    }

    /**
     * Opens any image picker. The result returns with request code 1007 and goes to captioning in
     * onActivityResult.
     */
    private void photosPostPic() {
        UserDatabase.logAction(activity, "Choosing Photo", STATS_SCREEN_IDENTIFIER);
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(
                Intent.createChooser(i, SyncEngine.localizeString(activity, "Select Picture")), 1007);
    }

    private void twitterPost() {
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", 0);
        // An empty stored access token means Twitter has not been authorized, so the auth screen
        // opens instead of the composer.
        if (myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, "").length() > 0 ) {
            UserDatabase.logAction(activity, "Social Screen Composing Tweet");
            consumer.setTokenWithSecret( myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""),
                    myPrefs.getString(TwitterAuthFragment.SECRET, ""));
            addFragment(new TwitterPostFragment());
        } else {
            addFragment(new TwitterAuthFragment());
        }
    }

    /**
     * The camera writes the full-size photo to temp.jpg at the external storage root, and
     * onActivityResult for request 1008 reads the same path, so both places must name the same
     * file. An OutOfMemoryError here shows the too-large toast.
     */
    private void photosTakePic() {
        try {
            UserDatabase.logAction(activity, "Taking Photo", STATS_SCREEN_IDENTIFIER);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File localFile = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri u = Uri.fromFile(localFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, u);

            startActivityForResult(takePictureIntent, 1008);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oome) {
            UploadPicture.showPictureTooLargeToast(activity);
        }
    }



    /**
     * Opens the Instagram app when it is installed, otherwise its store page; no content is passed
     * to it.
     */
    private void instagramPost() {
        Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (LaunchIntent!=null) {
            // Instagram installed
            LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(LaunchIntent);
        } else {
            // Instagram not installed
            Utils.openPlayStoreApp(activity, "com.instagram.android");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1005) {
            Uri selectedImage = data.getData();

            Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            if (LaunchIntent!=null) {
                // Instagram installed
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setPackage("com.instagram.android");
                try {
                    // The image is copied into the MediaStore and the returned content URI is
                    // sent. If the copy throws FileNotFoundException, the share still starts,
                    // without an EXTRA_STREAM.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(android.provider.MediaStore.Images.Media.insertImage(activity.getContentResolver(), Utils.getRealPathFromURI(activity, selectedImage), "", "")));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                share.setType("image/jpeg");
                startActivity(share);
            } else {
                // Instagram not installed
                Utils.openPlayStoreApp(activity, "com.instagram.android");
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1006) {
            // Same Instagram share as request 1005, but the source is the temp.jpg capture file.
            // notifyChange signals content observers of that URI that the file has changed.
            File localFile = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri uri = Uri.fromFile(localFile);
            activity.getContentResolver().notifyChange(uri, null);

            Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            if (LaunchIntent!=null) {
                // Instagram installed
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setPackage("com.instagram.android");
                try {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(android.provider.MediaStore.Images.Media.insertImage(activity.getContentResolver(), Utils.getRealPathFromURI(activity, uri), "", "")));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                share.setType("image/jpeg");
                startActivity(share);
            } else {
                // Instagram not installed
                Utils.openPlayStoreApp(activity, "com.instagram.android");
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1007) {
            Uri selectedImageUri = data.getData();

            try {
                // captionPicture also receives this fragment. Both Exception and OutOfMemoryError
                // are caught, so an unreadable or very large image does not end the screen.
                PhotosGridViewFragment.captionPicture(selectedImageUri, activity, this);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                UploadPicture.showPictureTooLargeToast(activity);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1008) {
            // file located at Environment.getExternalStorageDirectory()
            File localFile =
                    new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri uri = Uri.fromFile(localFile);
            this.activity.getContentResolver().notifyChange(uri, null);

            // A collection is requested before the capture is handed to captionPicture.
            System.gc();

            try {
                PhotosGridViewFragment.captionPicture(uri, activity, this);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                UploadPicture.showPictureTooLargeToast(activity);
            }
        } else if (requestCode == 1009) {
            // A successful upload refreshes the feeds, again only when connected, so the new
            // picture can appear. A failure is only logged.
            if (resultCode == Activity.RESULT_OK) {
                UserDatabase.logAction(activity, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
                ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                    @Override
                    public void onConnectionDetermined(boolean isConnected, boolean hardCaptive) {
                        if (isConnected && !hardCaptive) {
                            update();
                        }
                    }
                });
            } else {
                UserDatabase.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
            }
        }
    }

    /**
     * Renders the fragment's items array and holds no copy of its own, so it must be replaced
     * whenever items changes, as updateList does.
     */
    public class SocialAdapter extends BaseAdapter {

        float screenWidth;

        Context ctx;

        public SocialAdapter(Context ctx, float w) {
            super();
            this.screenWidth = w;
            this.ctx = ctx;
        }

        @Override
        public int getCount() {

                return items.length;

        }

        @Override
        public Object getItem(int i) {
            return SocialLeagacyFragment.this.items[i];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int i) {
            // Row 0 reports itself disabled; every later row is enabled.
            return i != 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            View rowView = convertView;
            SocialServices.SocialItem item = SocialLeagacyFragment.this.items[i];
            String action = null;

            if (item instanceof SocialServices.Tweet) {
                rowView = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_twitter, null);

                TextView typeTwitter = (TextView) rowView.findViewById(R.id.type);
                typeTwitter.setText(SyncEngine.localizeString(ctx, "TWITTER"));
                ListUtils.enforceTextSizeLimits(ctx, typeTwitter);
                typeTwitter.setTextColor(twitterActiveColor);
                typeTwitter.setTextSize(homeHeadingFontSize);
                typeTwitter.setTypeface(null, Typeface.BOLD);

                // Captured as final for the avatar click handler, which opens the author's profile
                // page.
                final String username = ((SocialServices.Tweet)item).fromUser;

                ImageView displayPic = (ImageView) rowView.findViewById(R.id.displayPic);
                ImageViewHelper.loadImage(ctx, displayPic,
                        ((SocialServices.Tweet)item).fromUserProfileImage);

                displayPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PanesURILauncher.launchUri(activity, Uri.parse("http://twitter.com/" + username), SocialLeagacyFragment.this);
                    }
                });

                TextView userName = (TextView) rowView.findViewById(R.id.fromUser);
                userName.setText("@" + ((SocialServices.Tweet) item).fromUser);
                userName.setTextColor(Color.GRAY);
                ListUtils.enforceTextSizeLimits(ctx, userName);

                TextView content = (TextView) rowView.findViewById(R.id.content);
                content.setText(Html.fromHtml(((SocialServices.Tweet) item).content));
                content.setTextSize(homePrimaryFontSize);
                ListUtils.enforceTextSizeLimits(ctx, content);
                Linkify.addLinks(content, Linkify.ALL);

                action = "http://twitter.com/" + ((SocialServices.Tweet)item).fromUser + "/status/" + ((SocialServices.Tweet)item).id;

            } else if (item instanceof SocialServices.FacebookPost) {
                rowView = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null);

                TextView typeFacebook = (TextView) rowView.findViewById(R.id.type);
                typeFacebook.setText(SyncEngine.localizeString(ctx, "FACEBOOK"));
                typeFacebook.setTextSize(homeHeadingFontSize);
                typeFacebook.setTextColor(facebookActiveColor);
                typeFacebook.setTypeface(null, Typeface.BOLD);
                ListUtils.enforceTextSizeLimits(ctx, typeFacebook);

                ImageView picture = (ImageView) rowView.findViewById(R.id.picture);
                // The scale choice uses a cached bitmap when one exists. On a 1080-pixel-wide
                // screen, an image 1100 wide exceeds 1090 and gets FIT_CENTER, while one 1085 wide
                // stays CENTER. Without a cached bitmap the scale type stays as the layout set it,
                // and ImageViewHelper loads the image.
                Bitmap img = ImageCaching.imageForURL(ctx, ((SocialServices.FacebookPost)item).picture, false);
                if (img != null) {

                    if (img.getWidth() > screenWidth + 10.0F) {
                        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        picture.setScaleType(ImageView.ScaleType.CENTER);
                    }
                }

                picture.setImageBitmap(img);
                ImageViewHelper.loadImage(ctx, picture, ((SocialServices.FacebookPost)item).picture);

                TextView facebookName = (TextView) rowView.findViewById(R.id.fromUser);
                facebookName.setText(((SocialServices.FacebookPost)item).fromName);
                ListUtils.enforceTextSizeLimits(ctx, facebookName);

                TextView content = (TextView) rowView.findViewById(R.id.content);
                // A message that is null or the literal text "null" hides the content view.
                if (((SocialServices.FacebookPost)item).message != null && !((SocialServices.FacebookPost)item).message.equals("null")) {
                    content.setVisibility(View.VISIBLE);
                    content.setText(Html.fromHtml(((SocialServices.FacebookPost)item).message));
                    content.setTextSize(homePrimaryFontSize);
                    Linkify.addLinks(content, Linkify.ALL);
                } else {
                    content.setVisibility(View.GONE);
                }
                ListUtils.enforceTextSizeLimits(ctx, content);

                // The post's link becomes the tap target. A null or "null" link leaves the row
                // without a tap action, through the check in the click handler.
                action = ((SocialServices.FacebookPost)item).link;

            } else if (item instanceof SocialServices.Picture) {
                rowView = LayoutInflater.from(ctx).inflate(R.layout.social_list_row_facebook, null);
                TextView photosTitle = (TextView)rowView.findViewById(R.id.type);

                // The heading shows the picture's own service name when present, otherwise the
                // localized PICTURE label.
                if (((SocialServices.Picture)item).service != null) {
                    photosTitle.setText(((SocialServices.Picture)item).service);
                } else {
                    photosTitle.setText(pictureLocalized);
                }
                photosTitle.setTextSize(homeHeadingFontSize);
                photosTitle.setTextColor(instagramActiveColor);
                photosTitle.setTypeface(null, Typeface.BOLD);
                ListUtils.enforceTextSizeLimits(ctx, photosTitle);

                ImageView picture = (ImageView) rowView.findViewById(R.id.picture);

                // Uses the width reported by the item rather than a bitmap, with the same 10-pixel
                // margin as Facebook rows.
                if (((SocialServices.Picture)item).width > screenWidth + 10.0F) {
                    picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    picture.setScaleType(ImageView.ScaleType.CENTER);
                }

                ImageViewHelper.loadImage(ctx, picture, ((SocialServices.Picture)item).fullImage);

                TextView content = (TextView) rowView.findViewById(R.id.content);
                Spanned spannedText = null;
                boolean caption = false;
                // The caption is shown only if it is neither null nor "null", both before and
                // after HTML conversion. caption records whether it was shown, so it can be added
                // to the tap URI.
                if (((SocialServices.Picture)item).caption != null && !((SocialServices.Picture)item).caption.equals("null")) {
                    spannedText = Html.fromHtml(((SocialServices.Picture)item).caption);

                    if (spannedText != null && !spannedText.toString().equals("null")) {
                        content.setVisibility(View.VISIBLE);
                        content.setText(spannedText);
                        content.setTextSize(homePrimaryFontSize);
                        Linkify.addLinks(content, Linkify.ALL);
                        caption = true;
                    } else {
                        content.setVisibility(View.GONE);
                    }

                } else {
                    content.setVisibility(View.GONE);
                }
                ListUtils.enforceTextSizeLimits(ctx, content);

                // Tapping opens the app's own socialImage URI. The caption is URI-encoded so
                // spaces or & cannot break the query; for example "a b" becomes a%20b.
                action = SyncEngine.urlscheme(activity) + "://socialImage?image=" + ((SocialServices.Picture)item).fullImage;
                if (caption && spannedText != null) {
                    action += "&caption=" + Uri.encode(spannedText.toString());
                }

            }

            final String finalAction = action;

            TextView timeView = (TextView)rowView.findViewById(R.id.time);


            Calendar cal2 = Calendar.getInstance();
            // Age is the gap between now and the item date in milliseconds. An empty or blank
            // formatted age shows the just-now text; otherwise a space and the localized ago word
            // are appended.
            long millis = cal2.getTimeInMillis() - item.date.getTime();
            String timeString = Utils.millisToLongDHMS(millis, false, justNowString);
            if (timeString == null || timeString.trim().length() == 0) {
                timeString = justNowString;
            } else {
                timeString += " " + agoString;
            }

            timeView.setText(timeString);
            timeView.setTextSize(homeHeadingFontSize);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "null" text check matches Facebook links that arrive as that literal
                    // string.
                    if (finalAction != null && !finalAction.equals("null")) {
                        PanesURILauncher.launchUri(activity, Uri.parse(finalAction), SocialLeagacyFragment.this);
                    }
                }
            });

            ListUtils.enforceTextSizeLimits(ctx, timeView);

            return rowView;

        }



    }

    /**
     * Splits setup into three steps. Views are looked up and the optional loading dialog is shown
     * on the main thread. Strings and the service are created in the background. Styling and the
     * first fetch run back on the main thread, and only if the fragment is still attached.
     */
    private class InitializeSocialScreenTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            setActionBarTitle(SyncEngine.localizeString(activity, "Social"));

            swipeView = (SwipeRefreshLayout)parentView.findViewById(R.id.swipeRefreshView);
            swipeView.setOnRefreshListener(SocialLeagacyFragment.this);
            lv = (ListView) parentView.findViewById(R.id.postsList);

            if (isFirstLaunch()) {
                progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Fields filled here are read only from onPostExecute or later, which runs after this
            // method returns.
            pictureLocalized = SyncEngine.localizeString(activity, "PICTURE");
            justNowString =  SyncEngine.localizeString(activity, "Just Now");
            agoString = SyncEngine.localizeString(activity, "ago");
            consumer = TwitterAuthFragment.getConsumer(activity);

            s = new SocialServices();
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            if (isAdded()) {
                // The post dialog labels are localized here, before the filter buttons and the
                // first fetch are set up.
                TWEET_OPTION = SyncEngine.localizeString(activity, "Tweet");
                PICTURE_CHOOSE = SyncEngine.localizeString(activity, "Choose Picture...");
                PICTURE_TAKE = SyncEngine.localizeString(activity, "Take Picture...");
                INSTAGRAM_POST = SyncEngine.localizeString(activity, "Post to Instagram");

                listMetrics = SyncEngine.getListMetrics(activity, "default");
                // Either sub-object may be missing; the optJSONObject results are null-checked
                // before use below.
                tableMetrics = listMetrics.optJSONObject("table");
                rowMetrics = listMetrics.optJSONObject("row");


                customFont = Typeface.createFromAsset(activity.getAssets(), "icomoon.ttf");

                sidebarInfo = SyncEngine.getShowRecord(activity).optJSONObject("sidebar");

                if (sidebarInfo != null) {
                    JSONObject social = sidebarInfo.optJSONObject("style");
                    if (social == null) {
                        social = new JSONObject();
                    }

                    // Sidebar style values are decimal strings. Missing keys fall back to 11, 16
                    // and the default border colour.
                    homeHeadingFontSize = Integer.parseInt(social.optString("homeHeadingFontSize", "11"));
                    homePrimaryFontSize = Integer.parseInt(social.optString("homePrimaryFontSize", "16"));
                    borderColor = Utils.getColorFromDecimal(Integer.parseInt(social.optString("homeBorderColor", "15658734")));

                } else {
                    borderColor = Utils.getColorFromDecimal(Integer.parseInt("15658734"));
                }

                inactiveColor = Color.GRAY;


                // Table padding becomes the list's top and bottom margins. A background-color
                // string must be in a form Color.parseColor accepts, such as #RRGGBB.
                if (tableMetrics != null) {
                    JSONObject padding = tableMetrics.optJSONObject("padding");

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);

                    if (padding != null) {
                        lp.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                    }

                    lv.setLayoutParams(lp);

                    if (tableMetrics.has("background-color")) {
                        lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
                    }
                }

                if (rowMetrics != null && rowMetrics.has("separator") ) {
                    JSONObject separator = rowMetrics.optJSONObject("separator");
                    // The separator colour is parsed the same way, and its thickness is converted
                    // from dp to pixels.
                    ColorDrawable ld = new ColorDrawable(Color.parseColor(separator.optString("color")));
                    lv.setDivider(ld);
                    lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
                }

                // Order matters: borderColor and inactiveColor are set above before the buttons
                // are built. The buttons must exist before setAllTypesActive colours them and
                // update later leads to updateList.
                setupFilterButtons();


                setAllTypesActive();
                update();
            }
        }
    }
}
