/*
 * Turns one tab of a pager into a view that is built lazily, plus the hooks a pager needs:
 * subclasses supply initView, update, optional menu items and show/hide callbacks, and reach their
 * context and activity-level actions only through the ParentController. Action logging and action
 * timing go to UserDatabase when SyncEngine.abbreviation returns non-null for the context,
 * otherwise to ShellStats. Timing keeps its name, id and sub id in fields, so the id and sub id
 * should be set before setTimedAction, which starts timing at once; stopTiming later sends
 * whatever values the fields then hold.
 */
package com.talnora.android.followme.Pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.ShellStats;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface/Abstract class for a single view in the PagerTabController.
 * Access to parent properties handled via ParentController interface.
 */
public abstract class Page {
    /**
     * Built by the first getView call and returned as-is on every later call.
     */
    protected View mRootView;
    protected Boolean mRootViewCreated = false;
    protected ParentController mParentController;

    /**
     * Null until the first updateMenuItems call, which fills it from populateMenuItems and keeps
     * it.
     */
    protected List<View> mMenuItems;

    /**
     * Set after a start is sent and cleared after a stop, so repeated startTiming or stopTiming
     * calls send nothing more.
     */
    private boolean isTiming = false;
    private String timedAction, timedId, timedSubId;

    public Page(ParentController controller){
        mParentController = controller;
    }

    /**
     * Gets the context for this page.
     * @return context or if revoked, null.
     */
    protected Context getContext(){
        // Null when no controller is attached, and every timing call passes this value on as its
        // context.
        if (mParentController != null) return mParentController.getContext();
        return null;
    }

    public View getView(Context ctx){
        synchronized (mRootViewCreated) {
            // Only the first call uses ctx; later calls return the cached view whatever context
            // they pass.
            if (!mRootViewCreated) {
                mRootView = initView(ctx);
                mRootViewCreated = true;
            }
        }

        return mRootView;
    }

    /**
     * Appends this page's items to the caller's list without clearing what it already holds.
     */
    public void updateMenuItems(List<View> menuItems) {
        if (mMenuItems == null) mMenuItems = populateMenuItems();

        if (mMenuItems.size() > 0) {
            menuItems.addAll(mMenuItems);
        }
    }

    public void setParentController(ParentController controller) {
        mParentController = controller;
    }

    public abstract void update();

    protected abstract View initView(Context ctx);

    public void onShow(){}

    public void onHide(){}

    protected List<View> populateMenuItems(){ return new ArrayList<View>(); }

    /**
     * Uses the same routing as the instance overload below, but logs no action id.
     */
    protected static void logAction(Context ctx, String actionName){
        if (SyncEngine.abbreviation(ctx) != null) UserDatabase.logAction(ctx, actionName);
        else ShellStats.logAction(ctx, actionName);
    }

    public void logAction(Context ctx, String actionName, String actionId){
        if (SyncEngine.abbreviation(ctx) != null) UserDatabase.logAction(ctx, actionName, actionId);
        else ShellStats.logAction(ctx, actionName, actionId);
    }

    protected void setTimedAction(String timedAction){
        this.timedAction = timedAction;
        // If timing is already running, only the stored name changes and no new start is sent.
        startTiming();
    }

    protected void setTimedId(String timedId){
        this.timedId = timedId;
    }

    protected void setTimedSubId(String timedSubId){
        this.timedSubId = timedSubId;
    }

    protected String getTimedAction() {
        return timedAction;
    }

    protected void startTiming(){
        // Does nothing until an action name is set, or while a start is still unmatched.
        if (timedAction != null && !isTiming) {
            if (SyncEngine.abbreviation(getContext()) != null) {
                UserDatabase.timeAction(getContext(), timedAction, timedId, timedSubId);
            } else {
                ShellStats.timeAction(getContext(), timedAction, timedId, timedSubId);
            }
            isTiming = true;
        }
    }

    public void stopTiming(){
        if (timedAction != null && isTiming) {
            // Unlike startTiming, the stop also goes to UserDatabase when the context is a
            // ScreenRendererActivity, even if the abbreviation is null.
            if (SyncEngine.abbreviation(getContext()) != null || getContext() instanceof ScreenRendererActivity) {
                UserDatabase.stopTimingAction(getContext(), timedAction, timedId, timedSubId);
            } else {
                ShellStats.stopTimingAction(getContext(), timedAction, timedId, timedSubId);
            }
            isTiming = false;
        }
    }

    /**
     * Implemented by the host screen; pages use it to open activities or fragments, handle URLs,
     * set the action bar title and run code on the UI thread.
     */
    public interface ParentController {
        public Context getContext();
        public void launchActivity(Intent intent);
        public void launchFragment(Fragment fragment);
        public void launchActivityForResult(Intent intent, int requestCode);
        public void finishActivity();
        public void handleUrl(String url);
        public void updateActionBar(String title);
        public void runOnUiThread(Runnable runnable);
        public Activity getActivity();
    }
}
