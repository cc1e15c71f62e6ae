package com.mivarix.paneslayout;

/**
 * Holds the strategy that gives each pane of the tablet layout its width.
 */
public class PanesSizer {

    /**
     * The Object parameters are loosely typed. An implementation must check the fragment's class
     * itself before using it.
     */
    public interface PaneSizer {
        /** Width in pixels of the pane at paneIndex, for the given pane type and screen size. */
        int getWidth(int paneIndex, int paneType, int screenWidth, int screenHeight);

        /** The pane type of the object (fragment) shown in a pane. */
        int getType(Object o);

        /** Whether the pane showing the object takes the focus. */
        boolean getFocused(Object o);
    }
}
