package com.mivarix.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.MessageCenterFragment;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone layout: one pane at a time in activity_content, the menu in menu_frame, a drawer of the
 * template's DrawerLayout.
 *
 * The first fragment is the root and stays off the back stack; every later one is added above the
 * visible fragment, which is hidden, paused and stopped, and goes on the back stack under its tag.
 * Popping the back stack (PanesActivity.popLastFragment) shows the fragment below again.
 */
public class PhoneDelegate extends ActivityDelegate {
    private DrawerLayout drawer;
    private View menuFrame;
    private Fragment rootFragment;
    /** The last fragment added, until its back stack entry exists. */
    private Fragment pendingFragment;
    private String pendingTag;

    public PhoneDelegate(PanesActivity activity) {
        super(activity);
    }

    public PhoneDelegate(PanesActivity activity, boolean menuPaneEnabled) {
        super(activity, menuPaneEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        drawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        menuFrame = mActivity.findViewById(R.id.menu_frame);
        if (!mMenuPaneEnabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (mRootMenu instanceof MessageCenterFragment) {
                    ((MessageCenterFragment) mRootMenu).onDrawerOpened(mActivity);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mActivity.hideKeyboard();
                if (mRootMenu instanceof MessageCenterFragment) {
                    ((MessageCenterFragment) mRootMenu).onDrawerClosed(mActivity);
                }
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                if (pendingFragment != null && count > 0 && pendingTag.equals(fm.getBackStackEntryAt(count - 1).getName())) {
                    pendingFragment = null;
                }
            }
        });
        if (savedInstanceState != null) {
            // The fragment manager has brought the fragments back; the root menu is the one in
            // the menu frame under its tag, and those opened in the menu stack on it.
            mRootMenu = getSupportFragmentManager().findFragmentByTag(MessageCenterFragment.BASE_TAG);
            restoreMenuStack();
        }
    }

    @Override
    public void addFragment(Fragment prevFragment, Fragment newFragment) {
        if (newFragment == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        String tag = newFragment instanceof TimedFragment && ((TimedFragment) newFragment).fragmentTag != null
                ? ((TimedFragment) newFragment).fragmentTag : newFragment.toString();

        hideMenu();

        FragmentTransaction ft = fm.beginTransaction();
        if (getRootFragment() == null) {
            rootFragment = newFragment;
            ft.add(R.id.activity_content, newFragment, tag);
        } else {
            Fragment covered = getActiveFragment();
            if (covered != null) {
                if (covered.isAdded()) {
                    covered.onPause();
                    covered.onStop();
                }
                if (covered instanceof AcceleratedMapWrapperFragment) {
                    ((AcceleratedMapWrapperFragment) covered).setHidden(true);
                }
                ft.hide(covered);
            }
            ft.add(R.id.activity_content, newFragment, tag);
            ft.addToBackStack(tag);
            pendingFragment = newFragment;
            pendingTag = tag;
        }
        ft.commitAllowingStateLoss();
    }

    /** Pops every pane above the root. */
    @Override
    public void clearFragments() {
        clearFragments(1);
    }

    /** Keeps the first depth panes (the root counts as one) and pops the rest. */
    @Override
    public void clearFragments(int depth) {
        FragmentManager fm = getSupportFragmentManager();
        int first = Math.max(depth - 1, 0);
        if (first < fm.getBackStackEntryCount()) {
            fm.popBackStack(fm.getBackStackEntryAt(first).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public Fragment getActiveFragment() {
        if (pendingFragment != null) {
            return pendingFragment;
        }
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            return fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
        }
        return getRootFragment();
    }

    @Override
    public Fragment getTopFragment() {
        return getActiveFragment();
    }

    @Override
    public List<Fragment> getVisibleFragments() {
        List<Fragment> visible = new ArrayList<Fragment>();
        Fragment f = getActiveFragment();
        if (f != null) {
            visible.add(f);
        }
        return visible;
    }

    /** Phones pop their panes from the back stack. */
    @Override
    protected int getCurrentIndex() {
        return -1;
    }

    @Override
    public void setMenuFragment(Fragment menuFragment) {
        if (mRootMenu == null) {
            mRootMenu = menuFragment;
        }
        Bundle args = menuFragment.getArguments();
        if (args == null) {
            args = new Bundle();
            menuFragment.setArguments(args);
        }
        args.putBoolean("menuFragment", true);

        String tag = menuFragment instanceof TimedFragment && ((TimedFragment) menuFragment).fragmentTag != null
                ? ((TimedFragment) menuFragment).fragmentTag : MessageCenterFragment.BASE_TAG;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.menu_frame, menuFragment, tag);
        ft.commitAllowingStateLoss();
        // found by its tag at once (a notification's alert is opened while the activity is created)
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void addMenuFragment(Fragment menuFragment) {
        String tag = menuFragment instanceof TimedFragment ? ((TimedFragment) menuFragment).fragmentTag : null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.menu_frame, menuFragment, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public Fragment getMenuFragment() {
        Fragment f = getMenuStackTop();
        return f != null ? f : getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    @Override
    public void showMenu() {
        if (mMenuPaneEnabled) {
            drawer.openDrawer(menuFrame);
        }
    }

    @Override
    public void hideMenu() {
        drawer.closeDrawer(menuFrame);
    }

    @Override
    public boolean isMenuOpen() {
        return drawer.isDrawerOpen(menuFrame);
    }

    /** An open menu handles back: it steps back to its root, then closes. */
    @Override
    public boolean onBackPressed() {
        if (isMenuOpen()) {
            if (isAtRootMenu()) {
                hideMenu();
            } else {
                menuBack();
            }
            return true;
        }
        return false;
    }

    /** Home opens and closes the menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isMenuOpen()) {
                hideMenu();
            } else {
                showMenu();
            }
            return true;
        }
        return false;
    }

    /** The root fragment, found again in the content frame after the activity was recreated. */
    private Fragment getRootFragment() {
        if (rootFragment == null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null && f.getId() == R.id.activity_content) {
                        rootFragment = f;
                        break;
                    }
                }
            }
        }
        return rootFragment;
    }
}
