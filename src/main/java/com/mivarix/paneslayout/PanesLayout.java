package com.mivarix.paneslayout;

/**
 * The row of panes of the tablet layout; its callers use only the listener type, through which a
 * delegate hears which panes are on screen.
 */
public class PanesLayout {

    /**
     * Fully shown panes are also on screen, so the complete range lies inside the first-to-last
     * range.
     */
    public interface OnIndexChangedListener {
        /** Indexes of the first and last panes on screen, and of the first and last fully shown. */
        void onIndexChanged(int firstIndex, int lastIndex, int firstCompleteIndex, int lastCompleteIndex);
    }
}
