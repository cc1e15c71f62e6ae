/*
 * Modal screen that shows a single UrlPage as an in-app browser, with back, reload and forward
 * buttons in the action bar. It acts as the page's parent controller: it supplies itself as
 * context and activity, takes title updates for the action bar and closes on request. Requests
 * from the page to open fragments or activities or to handle a URL are ignored.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.agsconclave.R;

import java.util.List;

public class InternalBrowserActivity extends ModalActivity implements Page.ParentController{

    UrlPage urlPage;

    @Override
    public void init() {
        // The page starts with an empty title and is loaded only when the launching intent carries
        // a url extra; otherwise it stays blank.
        urlPage = new UrlPage(this, "", null, false, false);
        activityContentView.addView(urlPage.initView(this));
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("url")) {
            // Set before loadUrl, so the setting is in place for the first page loaded.
            urlPage.setUsePageTitle(true);
            urlPage.loadUrl(extras.getString("url"));
        }
    }

    @Override
    protected View createDoneButton() {
        TextView textView = new TextView(this);
        textView.setText(SyncEngine.localizeString(this, "Done"));
        return textView;
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        LinearLayout.LayoutParams lp;

        // One 24x24 params object, in pixels, is shared by all three buttons.
        lp = new LinearLayout.LayoutParams(24,24);
        ImageView backBtn = new ImageView(this);
        backBtn.setClickable(true);
        backBtn.setImageResource(R.drawable.back_small_white_2x);
        backBtn.setLayoutParams(lp);
        backBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is passed straight to the page, and each button keeps the activity's
                // urlPage field.
                urlPage.goBack();
            }
        });
        menuItems.add(backBtn);

        ImageView reloadBtn = new ImageView(this);
        reloadBtn.setClickable(true);
        reloadBtn.setImageResource(R.drawable.sync_ab);
        reloadBtn.setLayoutParams(lp);
        reloadBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlPage.reload();
            }
        });
        menuItems.add(reloadBtn);

        ImageView fwdBtn = new ImageView(this);
        fwdBtn.setClickable(true);
        fwdBtn.setImageResource(R.drawable.forward_small_white_2x);
        fwdBtn.setLayoutParams(lp);
        fwdBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        fwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlPage.goForward();
            }
        });
        menuItems.add(fwdBtn);

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void updateActionBar(String title) {
        setActionBarTitle(title);
    }

    /**
     * Left empty, as are launchActivity, launchActivityForResult and handleUrl, so the page cannot
     * leave this screen through them.
     */
    @Override
    public void launchFragment(Fragment frag) {
    }

    /**
     * Closes the modal when the page asks its parent to finish.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void launchActivity(Intent i) {

    }

    @Override
    public void launchActivityForResult(Intent i, int requestCode) {

    }

    @Override
    public void handleUrl(String newUrl) {

    }
}
