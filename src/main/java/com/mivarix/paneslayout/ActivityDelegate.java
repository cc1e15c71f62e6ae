package com.mivarix.paneslayout;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the fragments of a {@link PanesActivity}: the content panes and the side menu. Phones
 * use {@link PhoneDelegate}, pane tablets {@link TabletDelegate}.
 *
 * Fragments opened in the menu (openInMenu) stack on the root menu fragment; menuBack steps down
 * that stack and openRootMenu clears it.
 */
public abstract class ActivityDelegate {
    protected PanesActivity mActivity;
    /** The first menu fragment that was set; the bottom of the menu stack. */
    protected Fragment mRootMenu;
    protected boolean mMenuPaneEnabled;

    private final ArrayList<Fragment> menuStack = new ArrayList<Fragment>();

    public ActivityDelegate(PanesActivity activity) {
        this(activity, true);
    }

    public ActivityDelegate(PanesActivity activity, boolean menuPaneEnabled) {
        mActivity = activity;
        mMenuPaneEnabled = menuPaneEnabled;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void addFragment(Fragment prevFragment, Fragment newFragment);

    public abstract void clearFragments();

    public abstract void clearFragments(int depth);

    public abstract Fragment getActiveFragment();

    public abstract Fragment getTopFragment();

    public abstract List<Fragment> getVisibleFragments();

    /** The index of the active pane, or -1 when panes are popped from the back stack. */
    protected abstract int getCurrentIndex();

    public abstract void setMenuFragment(Fragment menuFragment);

    public abstract void addMenuFragment(Fragment menuFragment);

    public abstract Fragment getMenuFragment();

    public abstract void showMenu();

    public abstract void hideMenu();

    public abstract boolean isMenuOpen();

    /** Returns true when the delegate handled back itself. */
    public abstract boolean onBackPressed();

    public abstract boolean onOptionsItemSelected(MenuItem item);

    // Lifecycle hooks passed on by the activity; delegates override those they need.
    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public String getActiveFragmentTag() {
        Fragment f = getActiveFragment();
        return f != null ? f.getTag() : null;
    }

    public Fragment getMenuFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public FlexibleActionBar getActionBar() {
        return mActivity.getFlexibleActionBar();
    }

    public FragmentManager getSupportFragmentManager() {
        return mActivity.getSupportFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        mActivity.supportInvalidateOptionsMenu();
    }

    /**
     * Opens the fragment in the menu above the current menu fragment, which is hidden until
     * menuBack. The fragment gets the "menuFragment" argument, so it draws its own nav bar.
     */
    public void openInMenu(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putBoolean("menuFragment", true);

        Fragment current = getMenuStackTop();
        if (current != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(current);
            ft.commitAllowingStateLoss();
        }
        menuStack.add(fragment);
        addMenuFragment(fragment);
    }

    /** Closes the top fragment of the menu stack; at the root menu, closes the menu. */
    public void menuBack() {
        if (menuStack.isEmpty()) {
            hideMenu();
            return;
        }
        Fragment top = menuStack.remove(menuStack.size() - 1);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(top);
        Fragment below = getMenuStackTop();
        if (below != null) {
            ft.show(below);
        }
        ft.commitAllowingStateLoss();
    }

    public boolean isAtRootMenu() {
        return menuStack.isEmpty();
    }

    /** Closes every fragment opened in the menu and shows the root menu fragment again. */
    public void openRootMenu() {
        if (menuStack.isEmpty()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment f : menuStack) {
            ft.remove(f);
        }
        menuStack.clear();
        if (mRootMenu != null) {
            ft.show(mRootMenu);
        }
        ft.commitAllowingStateLoss();
    }

    /** After the activity was recreated: the fragments opened in the menu, in the order added. */
    protected void restoreMenuStack() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f != null && f.getArguments() != null && f.getArguments().getBoolean("menuFragment")) {
                menuStack.add(f);
            }
        }
    }

    /** The fragment on top of the menu stack, or the root menu fragment. */
    protected Fragment getMenuStackTop() {
        return menuStack.isEmpty() ? mRootMenu : menuStack.get(menuStack.size() - 1);
    }
}
