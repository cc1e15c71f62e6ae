package com.mivarix.paneslayout;

import android.support.v4.app.Fragment;

/**
 * An activity that shows fragments as panes. The new fragment is shown after (on top of) the
 * fragment it was opened from.
 */
public interface FragmentLauncher {
    /**
     * PhoneDelegate.addFragment does not use prevFragment. It covers the active fragment instead.
     */
    void addFragment(Fragment prevFragment, Fragment newFragment);
}
