/*
 * Shows a paged activity feed inside the inherited WebView, lets the user post comments or
 * captioned photos, and keeps the feed current by polling. onActivityCreated starts
 * InitializeTemplateTask, which fills the template off the main thread and creates
 * activityFeedInterface; its onPostExecute loads the HTML and downloads page 1 through
 * StandardSyncCallback. onResume starts a Handler-driven FeedRefreshTask whose ticks call
 * updateFeed, and UpdateSyncCallback appends the results; feedRefreshRunning keeps fetches from
 * overlapping, and pollCount shortens the interval after a post. Links tapped in the page reach
 * shouldOverrideUrlLoading, which sends each one to a handler chosen by the URI host, and onPause
 * stops the timer.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.Sync.GlobalActivitiesFeedManager;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on the inherited activity and webView fields and on the template helpers of
 * FMTemplateFragment; every SyncEngine feature lookup below supplies its own default for when the
 * feature is not configured.
 */
public class GlobalActivityFeedFragment extends FMTemplateFragment {
    /**
     * Stored as fragmentTag by the constructor.
     */
    public static final String TAG = "GlobalActivityFeedFragment";
    /**
     * Doubles as the localization context for captions and as the template context name passed to
     * FMTemplateTheme.getTemplate.
     */
    public static final String CAPTION_CONTEXT = "GlobalActivityFeed";

    /**
     * Page size for the initial download and for each load-more request; polling uses the much
     * smaller globalActivityPollLimit instead.
     */
    private static final int FEED_PAGE_ENTRY_LIMIT = 100;
    private static final String GLOBAL_ACTIVITY_SCHEME = "globalactivityfeed";
    /**
     * Preview size in dp, turned into pixels with Utils.dpToPx before the thumbnail is built.
     */
    private static final int PHOTO_PREVIEW_SIZE = 80;

    /**
     * Assigned by InitializeTemplateTask.doInBackground; stays null when no template exists for
     * this context.
     */
    Template tpl;

    /**
     * Set by FeedRefreshTask before a poll and cleared by UpdateSyncCallback, by updateFeed when
     * offline, or by cancelFeedRefreshTimer, so at most one poll is in flight.
     */
    boolean feedRefreshRunning = false;
    /**
     * Stays true until a download either succeeds or returns entries, so the error dialog can only
     * appear for the very first result.
     */
    private boolean firstLoad = true;

    /**
     * Reset to 1 when the template loads and advanced by loadMore before each further page is
     * requested.
     */
    private int currentPage = 1;
    /**
     * Extra query string built from the fragment arguments; every download reuses it, so a search
     * or single-item view stays filtered while paging and polling.
     */
    private String uriParams;

    /**
     * A null handler means the refresh timer is stopped; FeedRefreshTask checks this to end its
     * chain.
     */
    private Handler feedRefreshHandler;
    private Runnable refreshTask;
    /**
     * Created in InitializeTemplateTask.doInBackground, before the HTML is loaded, and used by the
     * callbacks and link handlers to change the page.
     */
    private GlobalActivityFeedInterface activityFeedInterface;

    /**
     * Non-null while a caption dialog is open; captionPicture ignores new pictures until it is
     * cleared again.
     */
    private AlertDialog captionPictureDialog;
    private Uri newPictureUri = null;

    /**
     * Number of polls to perform after a user has posted a comment or photo.
     */
    private int pollCount = 0;

    private boolean profileDialogDisplayed = false;

    /**
     * Sets the inherited tag and marks this fragment as not belonging to the left pane.
     */
    public GlobalActivityFeedFragment() {
        super();
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Global Activity Feed");

        // Only the template build starts here; the first feed download waits for the template task
        // to finish on the main thread.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh task is made on each resume; the previous one was removed from the handler by
        // cancelFeedRefreshTimer in onPause.
        refreshTask = new FeedRefreshTask();

        // The null check stops a second resume without a pause from starting a second chain. The
        // first tick waits the poll time, for example the default of 60 seconds gives 60000 ms.
        if (feedRefreshHandler == null) {
            feedRefreshHandler = new Handler();
            feedRefreshHandler.postDelayed(refreshTask,
                    (SyncEngine.getFeatureIntNamed(activity, "globalActivityPollTime", 60) * 1000));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops polling while the fragment is not visible; onResume will build a new handler and
        // task.
        cancelFeedRefreshTimer();
    }

    private void init() {
        new InitializeTemplateTask().execute();
    }

    @Override
    protected void onLoadFinished(WebView vies, String url) {
        // Called once the page has loaded; activityFeedInterface was already created before the
        // HTML was handed to the WebView.
        activityFeedInterface.setTemplateLoaded(activity);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // The Post button appears unless the gafUserPostingEnabled feature is turned off; it
        // defaults to on.
        if (SyncEngine.isFeatureEnabled(activity, "gafUserPostingEnabled", true)) {
            TextView upload = new TextView(activity);
            upload.setClickable(true);
            upload.setText(SyncEngine.localizeString(activity, "Post"));
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posting needs a profile that is both filled out and published; otherwise the
                    // user is sent toward their profile instead.
                    if (isProfileFilledOut()) {
                        showPostDialog();
                    } else {
                        showProfileDialog();
                    }
                }
            });
            menuItems.add(upload);
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Starts as handled, so any globalactivityfeed link is consumed even when its host is not
        // loadMore.
        boolean navigationHandled = true;

        Uri uri = Uri.parse(url);

        if (GLOBAL_ACTIVITY_SCHEME.equals(uri.getScheme())) {
            if ("loadMore".equals(uri.getHost())) {
                loadMore();
            }
        } else {
            // The conversation hosts are only honored when both features are on; onlineProfile
            // defaults to off, so these links fall through unless it is configured.
            if (SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", true) &&
                    SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {

                if ("conversation".equals(uri.getHost())) {
                    return conversationUriHandler(uri);

                } else if ("likeFeedItem".equals(uri.getHost())) {
                    return likeFeedItemUriHandler(uri);

                } else if ("likesList".equals(uri.getHost())) {
                    return likesListUriHandler(uri);

                } else if ("flagMessage".equals(uri.getHost())) {
                    return flagMessageUriHandler(uri);

                } else if ("hashtagGASearch".equals(uri.getHost())) {
                    return hashtagGASearchUriHandler(uri);

                } else if ("shareFeedItem".equals(uri.getHost())) {
                    return shareFeedItemUriHandler(uri);
                }
            }

            // An attendee link is recognized either by an attendee path segment or by an attendee
            // host; its attendee query value is passed on as the person parameter.
            if (uri.getPathSegments().contains("attendee") ||
                    "attendee".equals(uri.getHost())) {

                HashMap<String, String> parameters = Utils.getUriParameters(activity, uri);
                parameters.put("person", uri.getQueryParameter("attendee"));
                PanesURILauncher.launchFragment(activity, PersonDetailFragment.handlePersonAction(activity, parameters), null);

            } else {
                // Anything else keeps the superclass behavior, whose result decides whether the
                // WebView navigates.
                navigationHandled = super.shouldOverrideUrlLoading(view, url);
            }
        }

        return navigationHandled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1010 pairs with choosePic and delivers the picked image in the result data;
        // 1011 pairs with takePic, whose camera output goes to a fixed file, so its data is not
        // read.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1010)) {
            // Missing data gives a null uri, which captionPicture ignores.
            onChoosePic(data != null ? data.getData() : null);

        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 1011)) {
            onTakePic();
        }
    }

    private void showPostDialog() {
        // The three choices are shown with localized labels.
        ArrayList<String> items = new ArrayList<String>();

        final String commentLabel = SyncEngine.localizeString(activity, "Comment");
        final String choosePicLabel = SyncEngine.localizeString(activity, "Choose Picture...");
        final String takePicLabel = SyncEngine.localizeString(activity, "Take Picture...");

        items.add(commentLabel);
        items.add(choosePicLabel);
        items.add(takePicLabel);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Post"));

        final String[] itemsArray = items.toArray(new String[items.size()]);

        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The tapped row is matched by its label text, so the order of the items can
                // change without touching this listener.
                if (commentLabel.equals(itemsArray[i])) {
                    comment();
                } else if (choosePicLabel.equals(itemsArray[i])) {
                    choosePic();
                } else if (takePicLabel.equals(itemsArray[i])) {
                    takePic();
                }
            }
        });

        builder.show();
    }

    /**
     * Shown by the like handler when no online username is stored; the positive button starts the
     * online profile login for this fragment.
     */
    private void showOPLDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoOPLPostingPrompt"))
                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.onlineProfileLogin(activity, GlobalActivityFeedFragment.this);
                            }
                        })
                .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).create().show();
    }

    /**
     * Shown by the Post button and the like handler when the profile is not filled out or not
     * published.
     */
    private void showProfileDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                .setMessage(SyncEngine.localizeString(activity, "gafNoProfilePostingPrompt"))
                .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addFragment(new MyProfileFragment());
                            }
                        })
                .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).create().show();
    }

    /**
     * Shown by StandardSyncCallback when the first load fails with no entries; confirming it
     * removes this fragment.
     */
    private void showFeedSyncErrorDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(SyncEngine.localizeString(activity, "gafUnableToLoadFeed"))
                .setPositiveButton(SyncEngine.localizeString(activity, "OK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // pop this fragment since the feed could not be loaded.
                                popLastFragment();
                            }
                        }).create().show();
    }

    /**
     * The comment text is read when Post is tapped and stored in the background; Cancel discards
     * it.
     */
    private void comment() {
        UserDatabase.logAction(activity, "Commenting", "Global Activity Feed");

        // Inflated with no parent because the dialog hosts the view through setView.
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.text_input_dialog_, null);
        final EditText comment = (EditText) dialogView
                .findViewById(R.id.text_input);
        new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(SyncEngine.localizeString(activity, "Post"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The EditText is read on the main thread in onPreExecute, and
                                // only the storing work runs in doInBackground.
                                new AsyncTask<Void, Void, Void>() {
                                    String postText;

                                    @Override
                                    public void onPreExecute() {
                                        postText = comment.getText().toString();
                                    }

                                    @Override
                                    public Void doInBackground(Void... params) {
                                        // An empty comment stores nothing, but onPostExecute still
                                        // runs the user update and starts the faster polling.
                                        if (postText != null && postText.length() > 0) {
                                            UserDatabase.addUserGlobalActivityPost(activity, postText, null);
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void param) {
                                        // After storing, the background user information update
                                        // runs and the short polling interval starts so the new
                                        // post appears soon.
                                        SyncEngine.backgroundUpdateUserInformation(activity, null);
                                        beginPostUpdatePolling();
                                    }
                                }.execute();

                            }
                        })
                .setNegativeButton(SyncEngine.localizeString(activity, "Cancel"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setTitle(SyncEngine.localizeString(activity, "Enter a comment")).show();
    }

    /**
     * Opens a chooser for any image; the result arrives in onActivityResult under request code
     * 1010.
     */
    private void choosePic() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        UserDatabase.logAction(activity, "Choosing Photo", "Global Activity Feed");

        startActivityForResult(Intent.createChooser(i,
                SyncEngine.localizeString(activity, "Select Picture")), 1010);
    }

    private void onChoosePic(Uri uri) {
        captionPicture(uri);
    }

    /**
     * The camera is told to write its picture to temp.jpg in external storage; onTakePic rebuilds
     * the same path to find it.
     */
    private void takePic() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory(), "temp.jpg")));

            UserDatabase.logAction(activity, "Taking Photo", "Global Activity Feed");

            startActivityForResult(takePictureIntent, 1011);
        } catch (Exception e) {
            e.printStackTrace();

        } catch (OutOfMemoryError e) {
            UploadPicture.showPictureTooLargeToast(activity);
        }
    }

    private void onTakePic() {
        // Must match the output path set in takePic; notifyChange tells content observers that the
        // file at this URI changed.
        Uri captureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        activity.getContentResolver().notifyChange(captureUri, null);

        captionPicture(captureUri);
    }

    private void captionPicture(final Uri imageUri) {
        // Nothing happens when a caption dialog is already open or no image uri was returned.
        if (captionPictureDialog == null && imageUri != null) {
            Bitmap bitmap = null;

            try {
                // The image is scaled to the preview size in pixels, for example 80 dp at a
                // density of 2 gives 160, then passed to autoRotateBitmap with its source uri; any
                // failure is reported and leaves bitmap null.
                bitmap = Utils.autoRotateBitmap(activity,
                        Utils.getThumbnail(activity, imageUri, Utils.dpToPx(activity, PHOTO_PREVIEW_SIZE)), imageUri);

            } catch (OutOfMemoryError merr) {
                merr.printStackTrace();
                Rollbar.reportException(merr);

            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }


            View dialogView = LayoutInflater.from(activity).inflate(R.layout.caption_photo, null);
            ImageView photoPreview = (ImageView) dialogView.findViewById(R.id.photoPreviewIv);
                if (!Utils.apiLevelCheck(19)) {
                    // Use a software layer for the preview on older API levels
                    photoPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
                }
            // Without a preview bitmap the image view is hidden, but the dialog still opens so the
            // photo can be uploaded.
            if (bitmap != null) {
                photoPreview.setImageBitmap(bitmap);
            } else {
                photoPreview.setVisibility(View.GONE);
            }

            final EditText photoCaption = (EditText) dialogView
                    .findViewById(R.id.photoCaptionEt);
            photoCaption.setHint(SyncEngine.localizeString(activity, "Caption"));

            captionPictureDialog = new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "Caption Picture"))
                    .setView(dialogView)
                    .setPositiveButton(SyncEngine.localizeString(activity, "Upload"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The caption is read before the dialog is dismissed and its
                                    // reference cleared.
                                    String caption = photoCaption.getText().toString();
                                    dismissCaptionDialog();
                                    // The upload is queued first, then the faster polling is
                                    // started so the new post is fetched soon.
                                    savePicPost(caption, imageUri);
                                    beginPostUpdatePolling();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dismissCaptionDialog();
                        }
                    }).create();

            captionPictureDialog.show();
        }
    }

    /**
     * Stores the post with its image in the background and then runs the user update; unlike
     * comment, an empty caption is still stored.
     */
    private void savePicPost(final String message, final Uri uri) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... params) {
                UserDatabase.addUserGlobalActivityPost(activity, message, uri);

                return null;
            }

            @Override
            public void onPostExecute(Void param) {
                SyncEngine.backgroundUpdateUserInformation(activity, null);
            }
        }.execute();
    }

    private void loadMore() {
        // The page number is advanced only once a connection is established, so no page is
        // skipped when there is no connection.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                // For example, after the initial page 1 the first tap requests page 2 with up to
                // 100 entries, and StandardSyncCallback appends them.
                currentPage++;
                activityFeedInterface.showOverlay();
                GlobalActivitiesFeedManager.downloadGlobalActivities(
                        activity,
                        currentPage,
                        FEED_PAGE_ENTRY_LIMIT,
                        false,
                        uriParams,
                        null,
                        new StandardSyncCallback());
            }
        });
    }

    /**
     * Called from onPause and before a hashtag search opens a new feed.
     */
    private void cancelFeedRefreshTimer() {
        if (feedRefreshHandler != null) {
            feedRefreshHandler.removeCallbacks(refreshTask);
            // Clearing the handler ends the FeedRefreshTask chain, since run checks it, and lets
            // onResume create a new one.
            feedRefreshHandler = null;
        }
        // This ensures that if our Handler object is destroyed before the task
        // is done we don't block next time.
        feedRefreshRunning = false;
    }

    /**
     * Polls the first page with the small globalActivityPollLimit, default 5, and hands the result
     * to UpdateSyncCallback.
     */
    private void updateFeed() {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captured) {
                if (connected) {
                    GlobalActivitiesFeedManager.downloadGlobalActivities(
                            activity,
                            1,
                            SyncEngine.getFeatureIntNamed(activity, "globalActivityPollLimit", 5),
                            false,
                            uriParams,
                            null,
                            new UpdateSyncCallback());
                } else {
                    // Offline, the flag is cleared here because no callback will come, so the next
                    // tick can try again.
                    feedRefreshRunning = false;
                }
            }
        });
    }

    /**
     * Dismisses the caption dialog if it is showing and clears the member reference.
     */
    private synchronized void dismissCaptionDialog() {
        // The dialog is dismissed only when it is showing, but the reference is always cleared.
        if (captionPictureDialog != null && captionPictureDialog.isShowing()) {
            captionPictureDialog.dismiss();
        }
        captionPictureDialog = null;
    }

    /**
     * Makes the next pollCount timer ticks use the short interval; with the defaults, six ticks 5
     * seconds apart, then back to 60 seconds.
     */
    private void beginPostUpdatePolling() {
        pollCount = SyncEngine.getFeatureIntNamed(activity,
                "globalActivityPostedPollQuantity", 6);

        // The extra early tick is only scheduled while the refresh timer is active, because the
        // handler is null between onPause and onResume. The already-scheduled regular tick is
        // replaced by the early one.
        if (feedRefreshHandler != null && refreshTask != null) {
            feedRefreshHandler.removeCallbacks(refreshTask);
            feedRefreshHandler.postDelayed(refreshTask,
                    1000 * SyncEngine.getFeatureIntNamed(activity,
                            "globalActivityPostedPollTime", 5));
        }

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captured) {
                String toastMessage;
                if (connected) {
                    toastMessage = SyncEngine.localizeString(activity,
                            "Your post will appear in the feed shortly.",
                            "Your post will appear in the feed shortly.",
                            CAPTION_CONTEXT);
                } else {
                    toastMessage = SyncEngine.localizeString(activity,
                            "Your post will be sent as soon as you reconnect to the internet.",
                            "Your post will be sent as soon as you reconnect to the internet.",
                            CAPTION_CONTEXT);
                }
                // The toast text depends on whether a connection was found when the post was made.
                Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True only when the profile is both filled out and published.
     */
    private boolean isProfileFilledOut() {

        boolean profileFilledOut = MyProfileFragment.profileFilledOut(activity);
        boolean profileIsPublished = MyProfileFragment.isProfilePublished(activity);

        return (profileFilledOut && profileIsPublished);
    }

    /**
     * Being logged in means a non-empty OnlineUsername is stored in the Prefs shared preferences.
     */
    private boolean isLoggedInToOPL() {
        String username = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
                .getString("OnlineUsername", "");

        return (username != null && username.length() > 0);
    }

    /**
     * Opens the conversation for the item whose ga_id comes from the link and always reports the
     * link as handled.
     */
    private boolean conversationUriHandler(Uri uri) {
        Bundle args = new Bundle();
        args.putString("ga_id", uri.getQueryParameter("ga_id"));
        ConversationMessageFeedFragment fragment = new ConversationMessageFeedFragment();
        fragment.setArguments(args);

        PanesURILauncher.launchFragment(activity, fragment, null);
        return true;
    }

    /**
     * Returns true at once so the WebView never navigates; offline, the tap simply does nothing,
     * and otherwise the user confirms before the flag is sent.
     */
    private boolean flagMessageUriHandler(final Uri uri) {

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captured) {
                if (connected) {

                    UserDatabase.logAction(activity, "Flagging GAF Post", "Global Activity Feed",
                            uri.getQueryParameter("cm_id"));
                    new AlertDialog.Builder(activity)
                            .setTitle(SyncEngine.localizeString(activity, "Flag message"))
                            .setMessage(SyncEngine.localizeString(activity, "flagGAFMessage"))
                            .setPositiveButton(SyncEngine.localizeString(activity, "Yes"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                public Void doInBackground(Void... params) {
                                                    // The cm_id query value identifies the message that
                                                    // is flagged on the server side and removed from the
                                                    // page.
                                                    String cm_id = uri.getQueryParameter("cm_id");
                                                    UserDatabase.gafPostFlagPost(activity, cm_id);
                                                    activityFeedInterface.removeConversationElement(cm_id);
                                                    return null;
                                                }

                                                @Override
                                                public void onPostExecute(Void param) {
                                                    SyncEngine.backgroundUpdateUserInformation(activity, null);
                                                }
                                            }.execute();
                                        }
                                    })
                            .setNegativeButton(SyncEngine.localizeString(activity, "No"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setCancelable(false).create().show();
                }
            }
        });
        return true;
    }

    /**
     * Checks in order: online login, then a complete published profile, then a connection; only
     * after all three is the like stored and toggled on the page.
     */
    private boolean likeFeedItemUriHandler(final Uri uri) {
        if (!isLoggedInToOPL()) {
            showOPLDialog();

        } else if (!isProfileFilledOut()) {
            showProfileDialog();
        } else {
            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                @Override
                public void onConnectionDetermined(boolean connected, boolean captured) {
                    if (connected) {
                        UserDatabase.logAction(activity, "Liking GAF Post", "Global Activity Feed",
                                uri.getQueryParameter("ga_id"));
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            public Void doInBackground(Void... params) {
                                String ga_id = uri.getQueryParameter("ga_id");
                                String action = uri.getQueryParameter("action");
                                // The action value from the link is passed through unchanged with
                                // the item id.
                                UserDatabase.gafPostAddLike(activity, ga_id, action);
                                activityFeedInterface.toggleLike(ga_id);
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void param) {
                                SyncEngine.backgroundUpdateUserInformation(activity, null);
                            }
                        }.execute();
                    }
                }
            });
        }
        return true;
    }

    /**
     * Fetches the list of people who liked an item and opens a people list with it; offline,
     * nothing opens.
     */
    private boolean likesListUriHandler(final Uri uri) {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captured) {
                if (connected) {
                    UserDatabase.logAction(activity, "Displaying likes list for GAF Post", "Global Activity Feed",
                            uri.getQueryParameter("ga_id"));
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        public void onPreExecute() {
                        }

                        String attendeeList = null;

                        @Override
                        public Void doInBackground(Void... params) {
                            try {
                                // The ga_id is URI-encoded before it is appended to the sync
                                // endpoint.
                                String urlString = SyncEngine.getSyncEndpoint(activity)
                                        + "/global_activity_likes?ga_id=" + Uri.encode(uri.getQueryParameter("ga_id"));
                                URL u = new URL(urlString);
                                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                                // Connect timeout of 10 seconds and read timeout of 60 seconds.
                                c.setConnectTimeout(10000);
                                c.setReadTimeout(60000);
                                c.setRequestMethod("GET");
                                c.connect();

                                StringBuilder sb = new StringBuilder();
                                String line;

                                InputStream in = c.getInputStream();

                                // Only an HTTP 200 body is kept; any other status leaves
                                // attendeeList null.
                                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    BufferedReader br = new BufferedReader(
                                            new InputStreamReader(in, "UTF-8"));

                                    while ((line = br.readLine()) != null) {
                                        sb.append(line);
                                    }

                                    attendeeList = sb.toString();
                                }
                            } catch (Exception ex) {
                                System.out
                                        .println("likesListUriHandler: Exception occurred download attendee list. "
                                                + ex.toString());
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void param) {
                            TimedFragment fragment = PeopleListFragment.handlePeopleFragmentAction(activity);
                            // With a downloaded list, the fragment receives it as
                            // customAttendeeList; without one it opens with its default arguments.
                            if (attendeeList != null) {
                                Bundle args = new Bundle();
                                fragment.setArguments(args);
                                args.putString("customAttendeeList", attendeeList);
                            }

                            PanesURILauncher.launchFragment(activity, fragment, null);
                        }
                    }.execute();
                }
            }
        });
        return true;
    }

    /**
     * Opens a new feed fragment whose query argument becomes "&query=..." in that fragment's
     * uriParams, filtering the feed to the hashtag.
     */
    private boolean hashtagGASearchUriHandler(final Uri uri) {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captured) {
                if (connected) {
                    // This fragment's timer is stopped first so it does not keep polling behind
                    // the new feed.
                    cancelFeedRefreshTimer();

                    UserDatabase.logAction(activity, "Hashtag search for GAF Post", "Global Activity Feed");

                    Bundle args = new Bundle();
                    args.putString("query", uri.getQueryParameter("query"));
                    GlobalActivityFeedFragment fragment = new GlobalActivityFeedFragment();
                    fragment.setArguments(args);

                    PanesURILauncher.launchFragment(activity, fragment, null);
                }
            }
        });
        return true;
    }

    private boolean shareFeedItemUriHandler(final Uri uri) {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
            public void onConnectionDetermined(boolean connected, boolean captured) {
                if (connected) {
                    UserDatabase.logAction(activity, "Sharing GAF Post", "Global Activity Feed");

                    // The link's parameters are collected and handed to the share action together
                    // with the current fragment.
                    HashMap<String, String> parameters = Utils.getUriParameters(activity, uri);
                    // This is a signal to the share action handler that our
                    // edits are global activity based
                    parameters.put("globalActivityFeed", "");

                    ShareFriendsListFragment.handleShareAction(activity, parameters, getCurrentFragment());
                }
            }
        });
        return true;
    }

    /**
     * Each tick polls once unless a poll is still running, then always schedules the next tick
     * while the handler exists.
     */
    class FeedRefreshTask implements Runnable {
        @Override
        public void run() {
            // A null handler means cancelFeedRefreshTimer ran, so the chain ends without posting
            // again.
            if (feedRefreshHandler != null) {
                // A tick that finds a poll still running skips the fetch but still reschedules.
                if (!feedRefreshRunning) {
                    feedRefreshRunning = true;
                    updateFeed();

                    // Each fetch uses up one of the faster polls. With pollCount 1, the fetch
                    // drops it to 0 and the next delay becomes the regular 60 seconds.
                    if (pollCount > 0) {
                        pollCount--;
                    }
                }

                int delay;
                // Remaining fast polls use globalActivityPostedPollTime, default 5 seconds;
                // otherwise globalActivityPollTime, default 60 seconds.
                if (pollCount > 0) {
                    delay = 1000 * SyncEngine.getFeatureIntNamed(activity,
                            "globalActivityPostedPollTime", 5);
                } else {
                    delay = 1000 * SyncEngine.getFeatureIntNamed(activity,
                            "globalActivityPollTime", 60);
                }

                feedRefreshHandler.postDelayed(this, delay);
            }
        }
    }

    /**
     * Handles poll results: clears the running flag so later ticks can fetch, then adds any
     * returned entries to the page.
     */
    class UpdateSyncCallback implements GlobalActivitiesFeedManager.FeedListener {
        @Override
        public void feedUpdated(boolean success, int pagesAvailable,
                                List<JSONObject> activities) {

            // Cleared before anything else so a later tick can poll again whatever the outcome.
            feedRefreshRunning = false;

            if (success && activities.size() > 0) {
                for (JSONObject jsonObject : activities) {
                    activityFeedInterface.addItem(jsonObject.toString());
                }
            }

            activityFeedInterface.hideOverlay();
        }
    }

    /**
     * Handles the initial download and load-more pages: reports a failed first load, shows or
     * hides the Load More link, and appends the entries.
     */
    class StandardSyncCallback implements GlobalActivitiesFeedManager.FeedListener {
        @Override
        public void feedUpdated(boolean success,
                                int pagesAvailable,
                                List<JSONObject> activities) {
            // If this was the first load of the Feed and we were unable to
            // download anything and we have no local content, then display an
            // error
            if (firstLoad) {
                // Only a failed first download with no entries shows the error; local content or
                // any success ends the first-load state.
                if (success == false && activities.size() < 1) {
                    showFeedSyncErrorDialog();
                } else {
                    firstLoad = false;
                }
            }

            // If the sync succeeded, and we have downloaded a new page, and we
            // have available entries to display, then we make the call to cause
            // the "Load More" link to appear.
            if (success && pagesAvailable >=2 && activities.size() >= 1) {
                // For example, a successful download reporting 3 pages with 100 entries shows the
                // link, while a single-page result hides it.
                activityFeedInterface.showLoadMore();
            } else {
                activityFeedInterface.hideLoadMore();
            }

            // Entries are appended even when the download reported failure, so any returned
            // content is still shown.
            for (JSONObject jsonObject : activities) {
                activityFeedInterface.addItem(jsonObject.toString());
            }

            // Removes the overlay that loadMore showed before requesting the page.
            activityFeedInterface.hideOverlay();
        }
    }

    /**
     * Builds the page HTML in the background and, once back on the main thread, loads it and
     * starts the first download; no template means null HTML.
     */
    class InitializeTemplateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String html = null;

            setActionBarTitle(SyncEngine.localizeString(activity,
                    "Global Activity", "Global Activity", CAPTION_CONTEXT));

            tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "global_activity_feed",
                    null, false);

            if (tpl != null) {
                tpl.assign("LOADMORECALLBACK", GLOBAL_ACTIVITY_SCHEME + "://" + "loadMore");

                if (SyncEngine.isFeatureEnabled(activity, "gafConversationsEnabled", true) &&
                        SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
                    // Assigned only when both features are on, matching the check in
                    // shouldOverrideUrlLoading; otherwise the variable stays unassigned.
                    tpl.assign("GAFCONVERSATIONSENABLED", "true");
                }

                AttendeeData attendeeData = MyProfileFragment.getAttendeeData(activity);
                if (attendeeData != null) {
                    // Without profile data the USERNAME variable is set to an empty string.
                    tpl.assign("USERNAME", attendeeData.name);
                } else {
                    tpl.assign("USERNAME", "");
                }
                String mdsId = SyncEngine.getMdsId(activity);

                String userId;
                // The user id is the MDS id when it is non-empty, otherwise the fmid.
                if (mdsId != null && !mdsId.isEmpty()) {
                    userId = mdsId;
                } else {
                    userId = SyncEngine.getFmid(activity);
                }
                tpl.assign("USERID", userId);
                tpl.assign("Likes", SyncEngine.localizeString(activity, "Likes"));

                String s = (SyncEngine.abbreviation(activity) != null) ?
                        SyncEngine.abbreviation(activity) :
                        SyncEngine.slug(activity);

                tpl.assign("FULLURISCHEME", s + "://");

                // Created before the HTML is loaded so onLoadFinished and the callbacks can use
                // it; its item list starts empty.
                activityFeedInterface = new GlobalActivityFeedInterface(activity, webView);
                activityFeedInterface.clearItems();

                html = finishParsingTemplate(tpl);
            }

            return html;
        }
        @Override
        public void onPostExecute(String html) {
            // Without a WebView nothing is loaded and no download starts.
            if (webView != null) {
                webView.loadDataWithBaseURL(null,
                        html,
                        "text/html",
                        "UTF-8",
                        null);
                // Exposes a GenericJavascriptInterface to page scripts under the name Android.
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

                // Every template load restarts paging at page 1.
                currentPage = 1;

                // Built from the arguments, for example query "music" gives "&query=music" and an
                // added ga_id 42 gives "&query=music&ga_id=42".
                uriParams = new String();
                Bundle args = getArguments();
                if (args != null) {
                    if (args.containsKey("query")) {
                        uriParams += "&query=" + args.getString("query");
                    }

                    if (args.containsKey("ga_id")) {
                        uriParams += "&ga_id=" + args.getString("ga_id");
                    }
                }

                // The initial download passes true where loadMore and polling pass false, and uses
                // StandardSyncCallback so the first-load error handling applies.
                GlobalActivitiesFeedManager.downloadGlobalActivities(
                        activity,
                        currentPage,
                        FEED_PAGE_ENTRY_LIMIT,
                        true,
                        uriParams,
                        null,
                        new StandardSyncCallback());

            }
        }
    }

}
