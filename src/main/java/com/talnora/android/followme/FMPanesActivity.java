/*
 * Hosts the app's panes and sits between the system and its fragments. Menu selections and menu
 * preparation are forwarded to fragments on panes tablets. Activity results are routed by
 * request-code range to the fragment that started the request, or handled here for the image
 * chooser. Static helpers send local broadcasts under the action strings declared at the top. For
 * the image chooser, selectPicture or takePicture first sets the listener and chooserType, then
 * getPicture builds the manager. chooserType and filePath survive recreation, so a result that
 * arrives later can rebuild the manager through reinitializeImageChooser.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.mivarix.paneslayout.PanesActivity;

public class FMPanesActivity extends PanesActivity implements ScreenRendererFragment.RefreshDashboardListener, SurveyFragment.SurveyParentActivity {
    /**
     * Intent actions used by the static broadcast helpers below; anything listening must filter on
     * these exact strings, and each helper attaches its own extras.
     */
    public static final String EXHIBITOR_UPDATED        = "exhibitorUpdated";
    public static final String EVENT_UPDATED            = "eventUpdated";
    public static final String EVENT_FILTER_UPDATED     = "eventFilterUpdated";
    public static final String ABSTRACT_UPDATED         = "abstractUpdated";
    public static final String PERSON_UPDATED           = "personUpdated";
    public static final String FRIEND_UPDATED           = "friendUpdated";
    public static final String OUT_OF_SPACE             = "outOfSpace";
    public static final String PRODUCT_UPDATED          = "productUpdated";
    public static final String MAP_IMAGE_UPDATED        = "mapImageUpdated";
    public static final String EVENTS_DATE_SELECTION_CHANGED = "eventsDateSelectionChanged";
    
    /**
     * onActivityResult matches these codes by inclusive ranges, not one by one: 1001-1004 go to
     * the profile fragment, 1005-1009 to the social fragments and 1101-1103 to the photos grid.
     * 1010, 1011, 2 and 3 fall outside every range, so their results reach the active fragment
     * instead. A new code must be placed inside the right range to reach its handler.
     */
    public static class RequestCodes {
        public static final int PICTURE = 1001;
        public static final int PICK_CONTACT = 1002;
        public static final int FACEBOOK_PROFILE_IMPORT = 1003;
        public static final int LINKEDIN_PROFILE_IMPORT = 1004;
        protected static final int MY_PROFILE_IMPORT_CONTACT = 2;
        protected static final int MY_PROFILE_CHOOSE_PROFILE_PHOTO = 3;

        public static final int SOCIAL_INSTAGRAM_SELECT_PICTURE = 1005;
        public static final int SOCIAL_INSTAGRAM_TAKE_PICTURE = 1006;
        public static final int SOCIAL_PHOTOS_SELECT_PICTURE = 1007;
        public static final int SOCIAL_PHOTOS_TAKE_PICTURE = 1008;
        public static final int SOCIAL_PHOTO_UPLOAD = 1009;
        
        public static final int PHOTOS_CHOOSE_PICTURE = 1101;
        public static final int PHOTOS_UPLOAD_PICTURE = 1102;
        public static final int PHOTOS_TAKE_PICTURE = 1103;

        public static final int GLOBAL_ACTIVITY_SELECT_PICTURE = 1010;
        public static final int GLOBAL_ACTIVITY_TAKE_PICTURE = 1011;
    }
    
    /**
     * Either 291 (select) or 294 (take); these same values are the request codes tested in
     * onActivityResult and the chooser type passed to ImageChooserManager.
     */
    private int chooserType;
    /**
     * Path returned by the last choose() call; reinitialize needs it to finish a result after the
     * manager was rebuilt.
     */
    private String filePath;
    private ImageChooserListener imageChooserListener;
    private ImageChooserManager imageChooserManager;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manager and listener are not saved, only these two values, so they can be rebuilt if
        // the activity is recreated while the camera or gallery is open.
        outState.putInt("chooserType", chooserType);
        outState.putString("filePath", filePath);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the current chooserType when the key is absent.
        chooserType = savedInstanceState.getInt("chooserType", chooserType);
        filePath = savedInstanceState.getString("filePath");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes straight to the panes superclass and is never forwarded to a
        // fragment.
        if (item.getItemId() == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        // On panes tablets, only the items titled Sync_, Search_ and Settings_ are also given to
        // the fragment tagged "ScreenRendererFragment". Afterwards the superclass still sees every
        // item.
        if (Utils.isPanesTablet(this)) {
            String title = item.getTitle().toString();
            if (title != null && (title.equals("Sync_") || title.equals("Search_") || title.equals("Settings_"))) {
                // Flushes committed but unexecuted transactions so that a fragment added just
                // before this call can already be found by its tag.
                getSupportFragmentManager().executePendingTransactions();
                Fragment dashboardFrag = getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment");
                if (dashboardFrag != null && dashboardFrag.isAdded()) {
                    dashboardFrag.onOptionsItemSelected(item);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On tablets the active pane's fragment adjusts the menu first; the superclass runs after
        // it in either case.
        if (Utils.isPanesTablet(this)) {
            String activeFramentTag = getActiveFragmentTag();
            Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(activeFramentTag);
            if (activeFragment != null && activeFragment.isAdded()) {
                activeFragment.onPrepareOptionsMenu(menu);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Carries no extras; receivers only learn that some exhibitor changed.
     */
    public static void onExhibitorUpdatedUpdated(Context ctx) {
        Intent intent = new Intent(EXHIBITOR_UPDATED);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    /**
     * Receivers read the changed event from the long extra "scheduleId".
     */
    public static void onEventBookmarkToggled(Context ctx, long scheduleId) {
        Intent intent = new Intent(EVENT_UPDATED);
        intent.putExtra("scheduleId", scheduleId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    public static void onEventFiltersUpdated(Context ctx, String type) {
        Intent intent = new Intent(EVENT_FILTER_UPDATED);
        // The "type" extra is set only for a non-null type, so receivers must handle it being
        // absent.
        if (type != null) {
            intent.putExtra("type", type);
        }
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * "abstractId" is always set; "fragment" appears only when a tag is given, which lets a
     * receiver tell which fragment caused the toggle.
     */
    public static void onAbstractBookmarkToggled(Context ctx, String serverId, String fragmentTag) {
        Intent intent = new Intent(ABSTRACT_UPDATED);
        intent.putExtra("abstractId", serverId);
        if (fragmentTag != null) {
            intent.putExtra("fragment", fragmentTag);
        }
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void onPersonBookmarkToggled(Context ctx, String serverId) {
        Intent intent = new Intent(PERSON_UPDATED);
        intent.putExtra("personId", serverId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    public static void onFriendRemoved(Context ctx, String serverId) {
        Intent intent = new Intent(FRIEND_UPDATED);
        intent.putExtra("friendId", serverId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    public static void onOutOfSpace(Context ctx) {
        Intent intent = new Intent(OUT_OF_SPACE);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    public static void onProductUpdated(Context ctx, String serverId) {
        Intent intent = new Intent(PRODUCT_UPDATED);
        intent.putExtra("productId", serverId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    public static void onMapImageUpdated(Context ctx, String serverId) {
        Intent intent = new Intent(MAP_IMAGE_UPDATED);
        intent.putExtra("placeId", serverId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    /**
     * Receivers get the new selection as the int extra "dateSelectionIndex".
     */
    public static void onEventDateSelectionChanged(Context ctx, int selectionIndex) {
        Intent intent = new Intent(EVENTS_DATE_SELECTION_CHANGED);
        intent.putExtra("dateSelectionIndex", selectionIndex);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
    
    @Override
    public void refreshDashboard(TimedFragment f) {
        //reload the dashboard fragment if it is shown
        String tag = "ScreenRendererFragment" + "_dashboard";
        // Looks up the tag "ScreenRendererFragment_dashboard", not the plain tag used for menu
        // forwarding. Nothing happens unless that fragment exists and is attached.
        ScreenRendererFragment dashboardFragment = (ScreenRendererFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dashboardFragment != null && dashboardFragment.isAdded()) {
            dashboardFragment.reload(false);
        }
    }

    @Override
    public boolean serverHasUpdates() {
        // Reports the static flag only while the menu pane holds an attached
        // ScreenRendererFragment; in every other state the answer is false.
        Fragment fragment = mDelegate.getMenuFragment();
        if (fragment != null && fragment instanceof ScreenRendererFragment && fragment.isAdded()){
            return ScreenRendererFragment.serverHasUpdates;
        }
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (requestCode >= RequestCodes.PICTURE && requestCode <= RequestCodes.LINKEDIN_PROFILE_IMPORT) {
            //photo and contact picker result
            MyProfileFragment myProfileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
            // Result codes 1001 to 1004 are dropped silently if the profile fragment is gone or
            // detached.
            if (myProfileFragment != null && myProfileFragment.isAdded()) {
                myProfileFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if (requestCode >= RequestCodes.SOCIAL_INSTAGRAM_SELECT_PICTURE && requestCode <= RequestCodes.SOCIAL_PHOTO_UPLOAD) {
            //social photo selection and upload
            SocialLeagacyFragment socialLeagacyFragment = (SocialLeagacyFragment) getSupportFragmentManager().findFragmentByTag("SocialLegacyFragment");
            // The legacy social fragment is searched under the tag "SocialLegacyFragment".
            // SocialFragment receives the result only when the legacy one is absent or detached,
            // so at most one of them gets it.
            if (socialLeagacyFragment != null && socialLeagacyFragment.isAdded()){
                socialLeagacyFragment.onActivityResult(requestCode, resultCode, data);
            }
            else {
                SocialFragment socialFragment = (SocialFragment) getSupportFragmentManager().findFragmentByTag("SocialFragment");
                if (socialFragment != null && socialFragment.isAdded()){
                    socialFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        else if (requestCode >= RequestCodes.PHOTOS_CHOOSE_PICTURE && requestCode <= RequestCodes.PHOTOS_TAKE_PICTURE) {
            //photo selection for photos widget
            PhotosGridViewFragment photosGridViewFragment = (PhotosGridViewFragment) getSupportFragmentManager().findFragmentByTag("photosGridViewFragment");
            // Photo-widget results are dropped if the grid fragment is not attached.
            if (photosGridViewFragment != null && photosGridViewFragment.isAdded()) {
                photosGridViewFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        //image chooser results (select = 291, take = 294)
        else if (requestCode == 291 || requestCode == 294) {
            // Only RESULT_OK hands data to the manager. A cancel is silent, and any other result
            // code shows a localized error toast.
            if (resultCode == RESULT_OK) {
                // A null manager means the activity was recreated after choose() started. The
                // listener is then recovered from the active fragment if it implements
                // ImageChooserListener. The manager is rebuilt from the restored chooserType and
                // filePath before submit can run.
                if (imageChooserManager == null) {
                    if (imageChooserListener == null && getActiveFragment() instanceof ImageChooserListener) {
                        imageChooserListener = (ImageChooserListener) getActiveFragment();
                    }
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            } else if (resultCode != RESULT_CANCELED) {
                Toast.makeText(this, SyncEngine.localizeString(this, "Error Choosing Image"), Toast.LENGTH_SHORT).show();
            }
        }
        //any other request goes to the active fragment
        else {

            // Results whose codes match no range, for example 1010 or 1011, are passed to whatever
            // fragment is active.
            TimedFragment fragment = (TimedFragment)getActiveFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        //update the activity title if applicable
        TimedFragment fragment = (TimedFragment)getActiveFragment();
        // Runs after every result, whichever branch handled it, because a result may change the
        // title or icon the active fragment shows.
        if (fragment != null) {
            fragment.updateText();
            fragment.updateIcon();
        }

        
        // The superclass runs last, after the dispatch above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSearchRequested() {
        // The search key stacks a universal search fragment on top of the active one; returning
        // true consumes the request.
        addFragment(getActiveFragment(), new UniversalSearchFragment());
        return true;
    }

    @Override
    public void selectPicture(ImageChooserListener listener) {
        this.imageChooserListener = listener;
        // chooserType must be set before getPicture, which reads it to build the manager; the same
        // holds in takePicture.
        chooserType = 291;
        getPicture();
    }

    @Override
    public void takePicture(ImageChooserListener listener) {
        this.imageChooserListener = listener;
        chooserType = 294;
        getPicture();
    }

    private void getPicture() {
        // A fresh manager is built for every request, replacing any previous one along with its
        // listener.
        imageChooserManager = new ImageChooserManager(this, chooserType, SyncEngine.abbreviation(this), true);
        imageChooserManager.setImageChooserListener(imageChooserListener);
        try {
            disableSplashScreen();
            // filePath is kept for a later reinitialize. If choose throws, the trace is printed
            // and filePath keeps its old value.
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, SyncEngine.abbreviation(this), true);
        imageChooserManager.setImageChooserListener(imageChooserListener);
        // Gives the rebuilt manager the path from the earlier choose() so that the following
        // submit can resolve the image.
        imageChooserManager.reinitialize(filePath);
    }

}
