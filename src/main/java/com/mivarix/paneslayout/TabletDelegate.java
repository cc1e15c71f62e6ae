/*
 * Places fragments into two content containers and a sliding menu pane through the support
 * FragmentManager. addFragment(Fragment, Fragment) pauses and stops the fragment being covered and
 * closes the menu. It then adds the new fragment to the left or right container according to its
 * leftPaneFragment flag and records it on the back stack. The back-stack entry is named after the
 * fragment's tag, so getActiveFragment can find the newest fragment from the top entry. The left
 * and right fields remember the latest fragment placed in each container, and the menu fragment is
 * cached weakly and looked up again when cleared.
 */
package com.mivarix.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MenuItem;
import android.view.View;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.agsconclave.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabletDelegate extends ActivityDelegate implements PanesLayout.OnIndexChangedListener {
    /**
     * The fragments most recently placed in the primary and secondary containers by
     * addFragment(Fragment, Fragment); clearFragments() resets both to null.
     */
    Fragment left, right;

    /**
     * Starts at -1; onOptionsItemSelected sets it to 0, and getVisibleFragments includes the left
     * fragment only when it is above 0.
     */
    protected int index = -1;
    private ArrayList<Fragment> fragmentStack = new ArrayList<Fragment>();
    /**
     * Held weakly so the delegate does not keep the menu fragment alive; getMenuFragment
     * re-resolves it from menu_frame once the reference is cleared.
     */
    private WeakReference<Fragment> wMenuFragment = new WeakReference<Fragment>(null);

    public TabletDelegate(PanesActivity activity) {
        super(activity);
    }

    public TabletDelegate(PanesActivity activity, boolean menuPaneEnabled) {
        super(activity, menuPaneEnabled);
    }

    /**
     * The up icon is off only when the first fully visible pane is index 0; for example,
     * firstCompleteIndex 1 turns it on. The cast assumes the "Default" module is a DefaultModule.
     */
    public void onIndexChanged(int firstIndex, int lastIndex, int firstCompleteIndex, int lastCompleteIndex) {
        DefaultModule defaultModule = (DefaultModule)getActionBar().getModule("Default");
        if (firstCompleteIndex == 0) {
            defaultModule.setIconAsUpEnabled(false);
        }
        else {
            defaultModule.setIconAsUpEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        // Only the home item is handled, so every other item returns false and stays available to
        // other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                index = 0;
                supportInvalidateOptionsMenu();
                updateActionBarText();
                selected = true;
                break;
        }
        return selected;
    }

    private void updateActionBarText() {
        Fragment f = getActiveFragment();
        if (f != null && f instanceof TimedFragment) {
        }
    }

    @Override
    protected int getCurrentIndex() {
        return index;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle b) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }


    /**
     * Always removes at position depth so the later entries shift down into it; for example, depth
     * 2 on five entries removes three. A depth at or beyond the size changes nothing.
     */
    public void clearFragments(int depth) {
        while (depth<fragmentStack.size())
        {
            fragmentStack.remove(depth);
        }
    }

    private void addFragment(Fragment f, int parentViewId)
    {

        if (f != null) {

            FragmentManager fm = this.getSupportFragmentManager();

            if (f != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // A tagged TimedFragment uses its tag both as the fragment tag and as the
                // back-stack name, which is what getActiveFragment relies on.
                if (f instanceof TimedFragment && ((TimedFragment)f).fragmentTag != null) {
                    ft.add(parentViewId, f, ((TimedFragment)f).fragmentTag);
                    ft.addToBackStack(((TimedFragment)f).fragmentTag);
                }
                else {
                    ft.add(parentViewId, f);
                    ft.addToBackStack(f.toString());
                }

                // Commits even if the activity state was already saved, accepting that this
                // transaction may be lost on restore.
                ft.commitAllowingStateLoss();
            }
        }
    }


    public void addFragment(Fragment oldFragment, Fragment newFragment) {


        if (newFragment != null) {
            int parentId = R.id.activity_content;
            FragmentManager fm = this.getSupportFragmentManager();

            // A fragment in the menu pane is treated as if there were no old fragment, so the menu
            // is never paused or stopped here.
            if (oldFragment instanceof TimedFragment) {
                if (((TimedFragment) oldFragment).inMenuPane())
                    oldFragment = null;
            }

            if (oldFragment != null) {
                if (oldFragment instanceof TimedFragment && newFragment instanceof TimedFragment) {

                    TimedFragment oldFrag = (TimedFragment) oldFragment;
                    TimedFragment newFrag = (TimedFragment) newFragment;

                    // Same pane: the old fragment is being covered, so it is paused and stopped.
                    // Otherwise the fragment tracked for the target pane is paused instead, and
                    // the old fragment keeps running in the other pane.
                    if (oldFrag.leftPaneFragment == newFrag.leftPaneFragment) {
                        oldFragment.onPause();
                        oldFragment.onStop();
                    }
                    else {
                        Fragment left = null;
                        if (newFrag.leftPaneFragment)
                            left = this.left;
                        else
                            left = right;

                        if (left != null && left.isAdded()) {
                            left.onPause();
                            left.onStop();
                        }
                    }
                }
                else {
                    oldFragment.onPause();
                    oldFragment.onStop();
                }

                if (oldFragment instanceof AcceleratedMapWrapperFragment) {
                    ((AcceleratedMapWrapperFragment) oldFragment).setHidden(true);
                }
            }

            // Closes the sliding menu before the new content is shown.
            hideMenu();

            FragmentTransaction ft = fm.beginTransaction();

            // Only a TimedFragment whose leftPaneFragment is false goes to the secondary
            // container; any other fragment, including a non-TimedFragment, goes to
            // activity_content and becomes left.
            if (newFragment instanceof TimedFragment && !((TimedFragment) newFragment).leftPaneFragment) {
                parentId = R.id.activity_secondary_content;
                right = newFragment;
            }
            else {
                left = newFragment;
            }

            if (newFragment instanceof TimedFragment  && ((TimedFragment) newFragment).fragmentTag != null) {
                ft.add(parentId, newFragment, ((TimedFragment) newFragment).fragmentTag);
                ft.addToBackStack(((TimedFragment) newFragment).fragmentTag);
            }
            else {
                ft.add(parentId, newFragment);
                ft.addToBackStack(newFragment.toString());
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Resets only the local list and pane references; fragments already added to the
     * FragmentManager stay in place.
     */
    public void clearFragments() {
        clearFragments(0);
        left = null;
        right = null;
    }

    @Override
    public void setMenuFragment(Fragment menuFragment) {
        // The first menu fragment set is kept as the root; later calls do not replace it.
        if (mRootMenu == null)
            mRootMenu = menuFragment;

        // Flags the fragment as the menu through its arguments, creating a Bundle when it has
        // none.
        if (menuFragment.getArguments() != null) {
            menuFragment.getArguments().putBoolean("menuFragment", true);
        }
        else {
            Bundle args = new Bundle();
            args.putBoolean("menuFragment", true);
            menuFragment.setArguments(args);
        }

        FragmentManager fm = this.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.menu_frame, menuFragment, "MessageCenterFragment");
        ft.commitAllowingStateLoss();
        // Runs the add immediately so the menu fragment is attached before this method returns.
        fm.executePendingTransactions();
        wMenuFragment = new WeakReference<Fragment>(menuFragment);
    }

    @Override
    public void addMenuFragment(Fragment menuFragment) {
        // Unlike setMenuFragment, this adds no tag or arguments and does not execute the
        // transaction immediately.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.menu_frame, menuFragment);
        ft.commitAllowingStateLoss();

        wMenuFragment = new WeakReference<Fragment>(menuFragment);
    }

    /**
     * Compares by identity and returns -1 when the fragment is not in the stack.
     */
    private int getIndex(Fragment f) {
        for (int i = 0; i < fragmentStack.size(); i++) {
            if (fragmentStack.get(i) == f) {
                return i;
            }
        }
        return -1;
    }


    public Fragment getFragment(int index)
    {
        FragmentManager fm = this.getSupportFragmentManager();
        // Indexes the FragmentManager's own fragment list, not fragmentStack; an out-of-range
        // index gives null.
        List<Fragment> fragments = fm.getFragments();
        return index < fragments.size() && index >= 0 ? fragments.get(index) : null;
    }

    @Override
    public Fragment getMenuFragment() {
        // On a cache miss, looks up the fragment in menu_frame and caches it again; the result is
        // null if there is none.
        Fragment f = wMenuFragment.get();
        if (f == null) {
            f = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            wMenuFragment = new WeakReference<Fragment>(f);
        }
        return f;
    }

    @Override
    public Fragment getMenuFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }


    public Fragment getTopFragment() {
        return getActiveFragment();
    }

    // The active fragment is the one added by the topmost back stack entry.
    public Fragment getActiveFragment() {
        // An empty back stack gives null. The top entry's name only finds a fragment when it
        // equals that fragment's tag.
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return null;
        }
        FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
        Fragment f = null;
        if (backEntry != null) {
            f = fm.findFragmentByTag(backEntry.getName());
        }

        return f;
    }

    public String getActiveFragmentTag() {
        Fragment f = getActiveFragment();

        return f != null ? f.getTag() : null;
    }
    public String getLeftFragmentTag() {
        Fragment f = getLeftFragment();

        return f != null ? f.getTag() : null;
    }



    public Fragment getLeftFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        // Reads whatever currently occupies activity_content, which may differ from the left
        // field.
        Fragment left = fm.findFragmentById(R.id.activity_content);
        return left;
    }

    @Override
    public List<Fragment> getVisibleFragments() {
        List<Fragment> visible = new ArrayList<Fragment>();
        // The active fragment is added even when it is null, and the left fragment is added only
        // when index is above 0, so the list may hold the same fragment twice.
        visible.add(getActiveFragment());
        if (getCurrentIndex() > 0)
            visible.add(getLeftFragment());

        return visible;
    }

    public int getNumPanes() {
        return 2;
    }

    public void showMenu() {
        ((SlidingPaneLayout)mActivity.findViewById(R.id.sliding_pane_layout)).openPane();
    }

    public void hideMenu() {
        ((SlidingPaneLayout)mActivity.findViewById(R.id.sliding_pane_layout)).closePane();
    }
    public boolean isMenuOpen() {
        // The menu counts as open when the sliding layout is open and menu_frame is either absent
        // or not GONE.
        return (mActivity.findViewById(R.id.menu_frame) == null || mActivity.findViewById(R.id.menu_frame).getVisibility() != View.GONE)  &&  ((SlidingPaneLayout)mActivity.findViewById(R.id.sliding_pane_layout)).isOpen();
    }
}
