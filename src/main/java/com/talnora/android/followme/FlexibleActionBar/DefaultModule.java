package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.PDFViewer;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An actionbar module containing icons at the "left" side
 * of the module which resize with the next/back icons, followed by any number of menu icons
 */
public class DefaultModule extends ActionBarModule {


    protected int backgroundColor;
    protected int titleColor;
    protected int iconSize;
    protected int backButtonIconSize;
    protected LinearLayout menu;
    LinearLayout iconParent;
    protected ImageView icon;
    Fragment fragment;
    protected TextView title;
    protected TextView subtitle;
    protected boolean iconAsUp;
    protected boolean iconClickEnabled;
    protected String titleText;
    protected String subtitleText;
    protected Drawable iconDrawable;
    protected List<View> menuItems;
    protected List<View> rightMenuItems;
    protected View.OnClickListener iconAction;
    protected boolean iconVisible;
    private boolean homeButtonEnabled = false;
    private static int mMaxWidth;

    public static final String NAME = "Default";
    protected static final int LAYOUT = R.layout.default_actionbar_module;
    public static final int DEFAULT_ICON_SIZE = 28;
    public static final int DEFAULT_BACK_BUTTON_SIZE = 20;
    public static final int HOME_BUTTON_DEFAULT = R.drawable.home_white;
    public static final int BACK_BUTTON_DEFAULT = R.drawable.icon_back_chevron_2x;

    private Activity activity;

    public DefaultModule(Activity context) {
        super(context, NAME, LAYOUT);
        this.activity = context;

        init();
    }

    public DefaultModule(Context context, int layoutToAddTo) {
        super(context, NAME, LAYOUT, layoutToAddTo);

        init();
    }

    @Override
    public void onAttach(Activity activity, ViewGroup layout) {
        super.onAttach(activity, layout);
        this.activity = activity;

        createViews();
    }


    /**
     * This is a collection of all the automatic styling applied to the default bar
     * @param themeVariables the theme variables to apply, may be null
     */
    public void styleDefaultBar(Map<String, ThemeVariable> themeVariables) {
        // Remote theme
        if (themeVariables != null) {
            if (themeVariables.containsKey("nav-bar-text-fg")) {
                // Color.parseColor throws IllegalArgumentException on a malformed value, so a bad
                // theme string fails the whole styling pass.
                setTitleColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
            }

            // Apply theming to all the list of buttons
            List<View> barThemeItems = new ArrayList<View>();
            // Left items, right items and the home icon are themed alike; null lists are skipped,
            // not treated as empty.
            if (menuItems != null) {
                barThemeItems.addAll(menuItems);
            }
            if (rightMenuItems != null) {
                barThemeItems.addAll(rightMenuItems);
            }

            if (icon != null) {
                barThemeItems.add(icon);
            }

            // Loop through all these buttons so we can apply theming
            for (View menuItem : barThemeItems) {
                Utils.applyNavBarTheme(themeVariables, menuItem);
            }
        }
    }

    /**
     * Sets the background color
     *
     * @param color the new background color
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;

        // The color is stored first so createViews can apply it if the view does not exist yet.
        if (moduleView != null) {
            moduleView.setBackgroundColor(color);
        }
    }


    /**
     * Sets whether the default home icon is visible or not
     *
     * @param enabled
     */
    public void setIconEnabled(boolean enabled) {
        iconVisible = enabled;
        if (icon != null) {
            icon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the icon resource for the left most item
     *
     * @param imgResource the image resource
     */
    public void setIcon(int imgResource) {
        setIcon(imgResource, false);
    }

    public void setIcon(int imgResource, boolean overrideTheme) {
        // The drawable is kept so createViews can show it later; the override tag is only set once
        // the icon view exists.
        iconDrawable = context.getResources().getDrawable(imgResource);

        if (icon != null) {
            // Mark whether this icon should be left alone by the theming
            icon.setTag(R.id.theme_override_key, overrideTheme);
            icon.setImageResource(imgResource);
        }
    }

    public void setIcon(Drawable img) {
        iconDrawable = img;

        if (icon != null) {
            icon.setImageDrawable(iconDrawable);
        }
    }

    /**
     * Reset the icon to the default or whatever has been set so far. In the case of PdfViewer
     * we do not reset the icons unless it has been asked to do so explicitly
     */
    public void resetIcon() {
        // Inside a PDFViewer the current icon is kept, so a custom icon set there survives
        // showHomeButton.
        if (!isPdfViewer()) {
            if (homeButtonEnabled) {
                setIcon(HOME_BUTTON_DEFAULT);
            } else {
                setIcon(BACK_BUTTON_DEFAULT);
            }
        }
    }

    /**
     * Sets a click listener for the text icon if used
     * in panes
     *
     * @param listener the click listener
     */
    public void setTvIconAction(View.OnClickListener listener) {
        // moduleView must already be inflated; calling this before attach throws a
        // NullPointerException.
        LinearLayout textIconParent = (LinearLayout) moduleView.findViewById(R.id.textIconParent);
        if (textIconParent != null) {
            textIconParent.setOnClickListener(listener);
            TextView textIcon = (TextView) moduleView.findViewById(R.id.textIcon);
            if (textIcon != null) {
                textIcon.setOnClickListener(listener);
            }
        }
    }

    /**
     * Sets a click listener for the leftmost icon
     *
     * @param listener the click listener
     */
    public void setIconAction(View.OnClickListener listener) {
        iconAction = listener;

        // The listener is stored even when the click is off, but is only wired to the views while
        // iconClickEnabled is true.
        if (icon != null && iconClickEnabled) {
            if (iconParent != null) {
                iconParent.setOnClickListener(listener);
            }
            icon.setOnClickListener(listener);
        }
    }

    /**
     * Sets the title text.
     *
     * @param text
     */
    public void setTitle(String text) {
        titleText = text;

        if (title != null) {
            title.setText(titleText);
        }
    }

    /**
     * Sets the title text color
     *
     * @param color the new text color. ex: Color.BLACK
     */
    public void setTitleColor(int color) {
        titleColor = color;

        if (title != null) {
            title.setTextColor(color);
        }
    }

    /**
     * Sets the subtitle text.
     *
     * @param text
     */
    public void setSubtitle(String text) {
        subtitleText = text;

        if (subtitle != null) {
            subtitle.setText(subtitleText);

            // An empty or null subtitle hides the view so it takes no space under the title.
            if (subtitleText != null && subtitleText.length() > 0) {
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the size of the icons. Will update any currently
     * loaded menu items.
     *
     * @param dpSize the size of the icons to use
     */
    public void setIconSize(int dpSize) {
        // Takes a dp value and stores pixels, and it needs the Activity; a module built with the
        // Context constructor has none.
        iconSize = Utils.dpToPx(activity, dpSize);

        if (icon != null) {
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            icon.setLayoutParams(buttonParams);
        }

        // Rebuilding the menu is what applies the new size to the existing image items.
        invalidateMenu();
    }

    /**
     * Adds a view to the right hand menu
     *
     * @param view
     */
    public void addView(View view) {
        // Appends without a rebuild, so this item keeps the layout params it already has.
        menuItems.add(view);

        if (menu != null) {
            menu.addView(view);
        }
    }

    /**
     * Adds a view to the menu at a specified index
     *
     * @param location
     * @param view
     */
    public void addView(int location, View view) {
        menuItems.add(location, view);

        invalidateMenu();
    }

    /**
     * Add multiple views to the menu at once
     *
     * @param list a collection of views to add to the menu
     */
    public void addViews(Collection<View> list) {
        menuItems.addAll(list);

        invalidateMenu();
    }

    /**
     * Gets the view at the specified location from the menu
     *
     * @param location
     */
    public View getView(int location) {
        // Throws IndexOutOfBoundsException for a bad index rather than returning null.
        return menuItems.get(location);
    }

    /**
     * Returns the view with the given id or null if not found
     *
     * @param id id to find
     * @return
     */
    public View getViewById(int id) {
        return menu == null ? null : menu.findViewById(id);
    }

    /**
     * Get all the menu items of this module
     *
     * @return an arraylist of views
     */
    public List<View> getAllViews() {
        // Returns a copy, so changes to the result never reach the menu.
        return new ArrayList<View>(menuItems);
    }

    /**
     * Removes a view from the menu
     *
     * @param view
     */
    public void removeView(View view) {
        menuItems.remove(view);

        invalidateMenu();
    }

    /**
     * Removes a view from the menu
     *
     * @param location
     */
    public void removeView(int location) {
        menuItems.remove(location);

        invalidateMenu();
    }

    /**
     * Removes views from the menu
     *
     * @param view
     */
    public void removeViews(Collection<View> view) {
        menuItems.removeAll(view);

        invalidateMenu();
    }

    /**
     * Removes all views from the menu
     */
    public void removeAllViews() {
        menuItems.clear();

        invalidateMenu();
    }

    /**
     * Invalidates the menu when modifications
     * have been made to its views
     */
    public void invalidateMenu() {
        if (menu != null) {
            // The menu is fully rebuilt from menuItems, which stays the single source of its
            // order.
            menu.removeAllViews();

            // Check if the menu is empty, if so we're done, if not add all the
            // items in that are set
            if (menuItems.size() > 0) {
                // Reserves one icon width per item, for example 3 items at 84 px each gives 252
                // px.
                menu.setMinimumWidth(menuItems.size() * iconSize);

                ViewGroup parent;
                for (View view : menuItems) {
                    // can't just remove from our collection, we may have stale items
                    // hanging out, so make sure we remove them
                    parent = (ViewGroup) view.getParent();
                    // A view can only have one parent, so it is detached from any earlier
                    // container before being added again.
                    if (parent != null) {
                        parent.removeView(view);
                    }

                    MenuItemAttributes itemAttrs = null;
                    if (view.getTag() != null && view.getTag() instanceof MenuItemAttributes) {
                        itemAttrs = (MenuItemAttributes) view.getTag();
                    }

                    // Margins come from a MenuItemAttributes tag, in dp; an untagged view gets 2
                    // dp on each side.
                    int left = itemAttrs != null ? Utils.dpToPx(activity, itemAttrs.leftMargin) : Utils.dpToPx(activity, 2);
                    int right = itemAttrs != null ? Utils.dpToPx(activity, itemAttrs.rightMargin) : Utils.dpToPx(activity, 2);
                    int top = itemAttrs != null ? Utils.dpToPx(activity, itemAttrs.topMargin) : Utils.dpToPx(activity, 2);
                    int bottom = itemAttrs != null ? Utils.dpToPx(activity, itemAttrs.bottomMargin) : Utils.dpToPx(activity, 2);

                    // Images get a fixed icon size, otherwise wrap content would scale
                    // the icon down to the smallest thing ever.
                    LinearLayout.LayoutParams layoutParams;
                    if (view instanceof ImageView){
                        layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                        layoutParams.setMargins(left, top, right, bottom);
                    } else {
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.setMargins(left, top, right, bottom);

                        // For anything that has text, center it within its space.
                        if (view instanceof TextView) {
                            ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        }
                    }
                    view.setLayoutParams(layoutParams);

                    menu.addView(view);
                }
            }

            // Theming runs again on every rebuild, so newly added items pick up the nav bar
            // colors.
            styleDefaultBar(SyncEngine.getThemeVariables(activity));
        }
    }

    /**
     * Adds a view to the "right" side of the home button. This is a space for a more persistent
     * icon such as a search widget
     *
     * @param view
     */
    public void addViewToRight(View view) {
        // Duplicates are refused so a repeat call does not list the view twice.
        if (!rightMenuItems.contains(view)) {
            rightMenuItems.add(view);
        }

        if (iconParent != null) {
            iconParent.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            // Assumes the current parent is a LinearLayout; any other parent type throws a
            // ClassCastException.
            if (view.getParent() != null) {
                LinearLayout layout = (LinearLayout) view.getParent();
                layout.removeView(view);
            }
            iconParent.addView(view);
        }
    }

    /**
     * Removes a view from the right side of the home button
     *
     * @param view
     */
    public void removeViewFromRight(View view) {
        rightMenuItems.remove(view);

        if (iconParent != null) {
            iconParent.removeView(view);
        }
    }

    /**
     * Sets whether the home button will operate as an Up navigation button (true)
     * or an App Home navigation button (false)
     *
     * @param enabled false to use as app home, true to use as the Up navigation
     */
    public void setIconAsUpEnabled(boolean enabled) {
        iconAsUp = enabled;
    }

    /**
     * Initializes variables. Is automatically called from the constructor.
     */
    protected void init() {
        // Defaults set before any view exists; createViews later copies them onto the inflated
        // views.
        iconDrawable = context.getResources().getDrawable(BACK_BUTTON_DEFAULT);
        titleText = context.getApplicationInfo().name;
        menuItems = new ArrayList<View>();
        rightMenuItems = new ArrayList<View>();

        // For example 28 dp at density 3.0 gives 84 px, and the back button's 20 dp gives 60 px.
        iconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ICON_SIZE, context.getResources().getDisplayMetrics()));
        backButtonIconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BACK_BUTTON_SIZE, context.getResources().getDisplayMetrics()));

        backgroundColor = Color.TRANSPARENT;
        titleColor = Color.WHITE;
        iconVisible = true;
        iconAsUp = false;
        iconClickEnabled = true;
        iconAction = defaultOnClickListener;

    }

    /**
     * Creates all the appropriate views
     */
    protected void createViews() {
        // Set bgcolor
        moduleView.setBackgroundColor(backgroundColor);

        // Add home button
        iconParent = (LinearLayout) moduleView.findViewById(R.id.iconParent);

        // Create view for the icon
        icon = (ImageView) moduleView.findViewById(com.evernote.androidsdk.R.id.icon);
        icon.setImageDrawable(iconDrawable);
        // The leftmost icon starts at the back-button size, not at iconSize.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(backButtonIconSize, backButtonIconSize);

        icon.setLayoutParams(buttonParams);

        // Only the icon gets the listener here, not iconParent.
        if (iconAction != null && iconClickEnabled) {
            icon.setOnClickListener(iconAction);
        }

        icon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);

        // Create view for the title
        title = (TextView) moduleView.findViewById(com.evernote.androidsdk.R.id.title);
        title.setText(titleText);
        title.setTextColor(titleColor);

        int maxWidth = Utils.getScreenWidthInPixels(activity);
        // The title may take at most 60% of the screen width, for example 1080 px becomes 648 px.
        maxWidth = (int) Math.round(maxWidth - (maxWidth * 0.4));
        title.setMaxWidth(maxWidth);

        // Create view for the subtitle
        subtitle = (TextView) moduleView.findViewById(R.id.subtitle);
        subtitle.setText(subtitleText);
        subtitle.setMaxWidth(maxWidth);

        if (subtitleText != null && subtitleText.length() > 0) {
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        // Add menu
        menu = (LinearLayout) moduleView.findViewById(R.id.menu);
        // Needs menu to be set just above, or the rebuild does nothing.
        invalidateMenu();

    }

    public int getMaxWidth() {
        return DefaultModule.mMaxWidth;
    }

    public void setMaxWidth(int maxWidth) {

        // The static value is shared by every DefaultModule, so all of them get the same max
        // width.
        DefaultModule.mMaxWidth = maxWidth;

        if (title != null) {
            title.setMaxWidth(mMaxWidth);
        }

        if (subtitle != null) {
            subtitle.setMaxWidth(mMaxWidth);
        }
    }

    public void updateMaxWidth() {
        int maxWidth = Utils.getScreenWidthInPixels(activity);
        maxWidth = (int) Math.round(maxWidth - (maxWidth * 0.4));

        setMaxWidth(maxWidth);
    }

    /**
     * Gets whether we are using the home button or not
     * @return true if we are using the built in home button logic, false if not
     */
    public boolean isHomeButtonEnabled() {
        return homeButtonEnabled;
    }

    public boolean isIconVisible() {
        return iconVisible;
    }

    /**
     * Switches the icon between the home button and the back button
     *
     * @param showHomeButton true to use the home button
     */
    public void showHomeButton(boolean showHomeButton) {
        this.homeButtonEnabled = showHomeButton;
        resetIcon();
    }

    /**
     * The default onClickListener for this module.
     */
    protected View.OnClickListener defaultOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are switched off after the first tap so a double tap does not navigate twice;
            // the flag is never turned back on here.
            iconClickEnabled = false;

            if (homeButtonEnabled) {
                PanesURILauncher.launchDashboard(activity, fragment);
            } else {

                //go back. set intent accordingly
                //depending on the mode (back or app home)
                Intent upIntent;
                // With iconAsUp on, the parent declared in the manifest is used, and it may be
                // null if none is declared.
                if (iconAsUp) {
                    //go back to the previous item in the hierarchy
                    upIntent = NavUtils.getParentActivityIntent(activity);
                } else {
                    //go to app home
                    upIntent = new Intent(Intent.ACTION_MAIN);
                }
                if (upIntent != null) {
                    NavUtils.navigateUpTo(activity, upIntent);
                } else {
                    activity.finish();
                }
            }
        }
    };

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private boolean isPdfViewer() {
        // The instanceof test is already false for null, so the null check is extra.
        return activity != null && activity instanceof PDFViewer;
    }
}
