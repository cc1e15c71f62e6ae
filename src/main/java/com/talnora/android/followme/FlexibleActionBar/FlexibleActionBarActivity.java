/*
 * Hosts a FlexibleActionBar above the activity's own content. It picks a multi-pane template on
 * panes tablets and a single-pane template otherwise. onCreate sets the template through the
 * superclass setContentView, looks up the status strip and containers, then builds the primary
 * bar. On panes tablets whose layout has a secondary container, it also builds a second bar. The
 * overridden setContentView inflates subclass layouts into the content container, so it only works
 * after onCreate has run.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.agsconclave.R;

import java.util.Map;

/**
 * A basic activity with an {@link FlexibleActionBar}
 */
public class FlexibleActionBarActivity extends FragmentActivity implements FlexibleActionBar.Listener {

    protected FlexibleActionBar actionBar;
    protected FlexibleActionBar secondaryActionBar;
    protected RelativeLayout activityContentView;
    protected RelativeLayout actionBarContentView;
    protected RelativeLayout secondaryActionBarContentView;
    private TextView screenStatus;

    /**
     * Subclasses can set this to false before super.onCreate to get the single-pane template even
     * on a panes tablet.
     */
    protected boolean tabletModeEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isPanesTablet(this) && tabletModeEnabled) {
            // The superclass version is called because the overridden setContentView would inflate
            // into activityContentView, which is still null at this point.
            super.setContentView(R.layout.flexible_actionbar_multipane_template);
        } else {
            super.setContentView(R.layout.flexible_actionbar_template);
        }

        screenStatus = (TextView) findViewById(R.id.screen_status);
        // Styling must follow the lookup above, since it writes to screenStatus.
        applyStatusBarStyle();
        actionBarContentView = (RelativeLayout) findViewById(R.id.action_bar_content);
        activityContentView = (RelativeLayout) findViewById(R.id.activity_content);

        secondaryActionBarContentView = (RelativeLayout) findViewById(R.id.secondary_action_bar_content);

        // A bar that already exists keeps its modules and is only moved into the newly found
        // container.
        if (actionBar == null) {
            actionBar = new FlexibleActionBar(this, actionBarContentView);
        } else {
            actionBar.setActionBarContainer(actionBarContentView);
        }

        // This check ignores tabletModeEnabled, so the null test on the container decides whether
        // a second bar is created.
        if (Utils.isPanesTablet(this) && secondaryActionBarContentView != null) {
            if (secondaryActionBar == null) {
                secondaryActionBar = new FlexibleActionBar(this, secondaryActionBarContentView);
            } else {
                secondaryActionBar.setActionBarContainer(secondaryActionBarContentView);
            }
        }

    }

    /**
     * These status methods rely on onCreate having already found screenStatus.
     */
    public void setScreenStatusMessage(String message) {
        screenStatus.setText(message);
    }

    public void setScreenStatusHeight(float height) {
        screenStatus.setHeight(Utils.iOSPtToPx(this, height));
    }

    public void toggleScreenStatus(boolean show) {
        screenStatus.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public void setClickable(boolean clickable) {
        actionBar.setClickable(clickable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Invalidating clears the container, re-attaches every module in order and calls the
        // registered listener's onActionBarAttach.
        actionBar.invalidate();
    }

    /**
     * Sets the layout for the activity
     *
     * @param layout
     */
    @Override
    public void setContentView(int layout) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to activityContentView places the layout inside the template's content area
        // instead of replacing the template.
        inflater.inflate(layout, activityContentView, true);
    }

    @Override
    public void onActionBarAttach() {

    }

    @Override
    public void onActionBarDetach() {
    }

    public FlexibleActionBar getFlexibleActionBar() {
        if (actionBar == null) {
            actionBar = new FlexibleActionBar(this, actionBarContentView);
        }

        return actionBar;
    }

    public FlexibleActionBar getFlexibleActionBarSecondary() {
        // Returns null on non-tablets or when the layout has no secondary container.
        if (secondaryActionBar == null && Utils.isPanesTablet(this) && secondaryActionBarContentView != null) {
            secondaryActionBar = new FlexibleActionBar(this, secondaryActionBarContentView);
        }

        return secondaryActionBar;
    }

    protected void applyStatusBarStyle() {
        Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);

        // Styling for the status bar
        if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
            // Theme values go through Color.parseColor, which throws on a malformed colour string;
            // missing keys fall back to fixed colours.
            screenStatus.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
        } else {
            screenStatus.setBackgroundColor(Color.parseColor("#006BBD"));
        }

        if (themeVariables != null && themeVariables.containsKey("nav-bar-text-fg")) {
            screenStatus.setTextColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
        } else {
            screenStatus.setTextColor(Color.parseColor("#000000"));
        }
    }
}
