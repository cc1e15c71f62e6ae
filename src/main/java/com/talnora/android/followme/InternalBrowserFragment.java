/*
 * Hosts a single UrlPage as an in-app web view, loading the "url" argument when one is supplied
 * and acting as the page's parent controller, so the page's navigation, activity launches and URL
 * handling go through this fragment. While it is shown it hides the quick-access bar and records
 * that it did so. It restores the bar on back or destroy only when it was the one that hid it.
 * Each resume re-adds a Done label to the default action bar and forwards pause and resume to the
 * page's web view, and the action-bar menu supplies back, reload and forward buttons wired to the
 * same page.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.agsconclave.R;

import java.util.List;

public class InternalBrowserFragment extends TimedFragment implements Page.ParentController {
    public static final String TAG = "InternalBrowserFragment";
    /**
     * Created in the constructor, so it exists before onCreateView asks it for a view and before
     * any lifecycle call reaches its webview.
     */
    UrlPage urlPage;
    TextView doneButton;

    /**
     * True only while the quick-access bar is hidden by this fragment; it is checked before
     * showing the bar again, so a bar that was already hidden when the fragment opened stays
     * hidden.
     */
    boolean hidQuickAccessBar = false;

    public InternalBrowserFragment() {
        super();
        this.fragmentTag = "InternalBrowserFragment";

        urlPage = new UrlPage(this, "", null, false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page builds the whole view hierarchy from the stored activity; the inflater and
        // container are not used.
        parentView = urlPage.initView(activity);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without a "url" argument no page is loaded and the page-title setting stays as the
        // constructor left it.
        if (args != null && args.containsKey("url")) {
            urlPage.setUsePageTitle(true);
            urlPage.loadUrl(args.getString("url"));
        }

        // Only a visible bar is hidden, so the flag is set only when this fragment actually
        // changed the bar's state.
        if (quickAccessBarVisible) {
            hideQuickAccessBar();
            hidQuickAccessBar = true;
        }
    }

    @Override
    public void onPause() {
        // Exceptions from the web view are printed and swallowed so that super.onPause always
        // runs.
        try {
            if (urlPage != null) {
                urlPage.webview.onPause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden again on each resume if it is showing, which keeps the bar off whenever this
        // fragment is in front.
        if (quickAccessBarVisible) {
            hideQuickAccessBar();
            hidQuickAccessBar = true;
        }

        // setDoneButton detaches the single label before adding it, so repeated resumes move the
        // label rather than add a second one.
        setDoneButton();

        try {
            if (urlPage != null) {
                urlPage.webview.onResume();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Restores the bar before teardown and clears the flag, so whichever of back and destroy
        // runs second does not show the bar again.
        if (hidQuickAccessBar) {
            showQuickAccessBar();
            hidQuickAccessBar = false;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed(boolean hardwarePressed) {
        if (hidQuickAccessBar) {
            showQuickAccessBar();
            hidQuickAccessBar = false;
        }

        super.onBackPressed(hardwarePressed);
    }

    @Override
    public void updateActionBar(String title) {
    }

    @Override
    public void launchFragment(Fragment fragment) {
        addFragment(fragment);
    }

    @Override
    public void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public Context getContext() {
        // Falls back to the stored activity field when the fragment is not attached and
        // getActivity returns null.
        return getActivity() != null ? getActivity() : activity;
    }

    @Override
    public void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void handleUrl(String url) {
        // Hands the parsed URL to the app's URI launcher, passing this fragment along with it.
        PanesURILauncher.launchUri(activity, Uri.parse(url), this);
    }

    @Override
    public void runOnUiThread(Runnable runnableTask) {
        getActivity().runOnUiThread(runnableTask);
    }

    @Override
    protected void populateActionBarMenuItems (List<View> menuList) {
        // One shared 24 by 24 pixel layout is used for all three icons, which are added to the
        // menu list in back, reload, forward order.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(24, 24);
        ImageView back = new ImageView(activity);
        back.setClickable(true);
        back.setImageResource(R.drawable.back_small_white_2x);
        back.setLayoutParams(lp);
        back.setScaleType(ImageView.ScaleType.FIT_XY);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                urlPage.goBack();
            }
        });
        menuList.add(back);

        ImageView reload = new ImageView(activity);
        reload.setClickable(true);
        reload.setImageResource(R.drawable.sync_ab);
        reload.setLayoutParams(lp);
        reload.setScaleType(ImageView.ScaleType.FIT_XY);
        reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                urlPage.reload();
            }
        });
        menuList.add(reload);

        ImageView forward = new ImageView(activity);
        forward.setClickable(true);
        forward.setImageResource(R.drawable.forward_small_white_2x);
        forward.setLayoutParams(lp);
        forward.setScaleType(ImageView.ScaleType.FIT_XY);
        forward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                urlPage.goForward();
            }
        });
        menuList.add(forward);
    }

    /**
     * Creates the Done label only once and reuses it; tapping it acts as a non-hardware back
     * press, so the quick-access bar is restored first.
     */
    private void setDoneButton() {
        if (doneButton == null) {
            doneButton = new TextView(activity);
            doneButton.setText(SyncEngine.localizeString(activity, "Done"));
            doneButton.setTextColor(Color.WHITE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed(false);
                }
            });
        }

        // An Android view may have only one parent, and adding a view that already has one throws,
        // so the label is detached from its previous bar first.
        if (doneButton.getParent() != null) {
            ((ViewGroup) doneButton.getParent()).removeView(doneButton);
        }

        // Turns off the default bar's icon and places the label at its right side.
        defaultBar.setIconEnabled(false);
        defaultBar.addViewToRight(doneButton);
    }
}
