package com.talnora.android.followme.FlexibleActionBar;

/**
 * Margins, in dp, of an action bar menu item; set as the item view's tag.
 */
public class MenuItemAttributes {
    /**
     * All four margins are in dp and must be converted to pixels before use as layout margins.
     */
    public int leftMargin;
    public int rightMargin;
    public int topMargin;
    public int bottomMargin;
}
