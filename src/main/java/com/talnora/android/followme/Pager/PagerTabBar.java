/*
 * Draws a tab bar for the pager. It shows as many tabs as fit the screen width, puts the rest in a
 * popup list behind a "more" button, and passes each selection to PagerTabController.openPage by
 * tab name. getVisibleTabs works out the visible count again on every call. Overflow rows are
 * offset by that count, so currentTab always indexes the full tabs list. Colours and height come
 * from synced theme variables, with fixed fallbacks for each key.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.BaseTabBar;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PagerTabBar extends BaseTabBar{
    /**
     * Added to each tab as raw pixels, twice per tab, while TAB_MIN_WIDTH is converted from dp.
     */
    protected static final int TAB_SPACE = 40; //The forced spacing between adjacent tabs (For size calculations)
    protected static final int TAB_MIN_WIDTH = 40; //The minimum width of a tab
    /**
     * Checked in useOverflow; more tabs than this shows the More button even if they all fit.
     */
    protected static final int TAB_OVERFLOW = 12; //If there are more tabs than this, display overflow

    protected PagerTabController controller;

    // More button and pop out list related fields
    Drawable listPopoutMenuIcon;
    ImageView moreButton;
    TabOverflowAdapter adapter;
    ListPopupWindow listPopupWindow;
    /**
     * The tabs after the visible ones, in their original order; popup row n is full-list tab
     * visibleCount + n.
     */
    List<Tab> overflowTabs; //Tabs that don't fit on the screen

    public PagerTabBar(Context ctx, PagerTabController controller, List<Tab> tabs){
        super(ctx);
        this.controller = controller;
        this.tabs = tabs;

        listPopoutMenuIcon = ctx.getResources().getDrawable(R.drawable.android_menu_icon_white_square);
    }

    /**
     * Must be called before initTabs, which sets this button's visibility without a null check.
     */
    public void setMoreButton(ImageView moreButton){
        this.moreButton = moreButton;
    }

    /**
     * Initializes tab bar and pager controller.
     * @param index Page index to open.
     */
    public void load(int index){
        super.load();
        // Marks the index as current even when it is out of range, but only opens a page for an
        // index inside the tabs list.
        super.setCurrentTab(index);
        if (tabs.size() > index) {
            openTab(tabs.get(index).name);
        }
    }

    @Override
    public void load(){
        super.load();

        if (tabs.size() > 0) {
            openTab(tabs.get(0).name);
        }
    }

    @Override
    protected void openTab(String name) {
        // The tab name doubles as the controller's page tag; an unknown name makes openPage fall
        // back to the first page.
        controller.openPage(name);
    }

    @Override
    protected void updateThemeValues() {
        Map<String, ThemeVariable> themeVars = SyncEngine.getThemeVariables(mContext);
        // With no theme map, the colour and height fields keep whatever values they already had.
        if(themeVars != null) {
            if (themeVars.containsKey("general-light-tab-bar-bg")) {
                // Color.parseColor throws IllegalArgumentException if the stored value is not a
                // valid colour string.
                bgColor = Color.parseColor(themeVars.get("general-light-tab-bar-bg").value);
            } else {
                bgColor = Color.parseColor("#fffa9f07");
            }

            if (themeVars.containsKey("general-light-tab-bar-fg")) {
                fgColor = Color.parseColor(themeVars.get("general-light-tab-bar-fg").value);
            } else {
                fgColor = Color.parseColor("#ff80f8c6");
            }

            if (themeVars.containsKey("general-light-tab-bar-highlight")) {
                highlight = Color.parseColor(themeVars.get("general-light-tab-bar-highlight").value);
            } else {
                highlight = Color.parseColor("#ffff0095");
            }

            if (themeVars.containsKey("general-tab-bar-height")) {
                // The value is read as whole dp, so 60 at density 2 gives 120 px; a non-integer
                // string throws NumberFormatException.
                height = Utils.dpToPx(mContext, Integer.valueOf(themeVars.get("general-tab-bar-height").value));
            } else {
                height = Utils.dpToPx(mContext, 60);
            }
        }
    }

    @Override
    protected void initTabs() {
        // Clears the old tab views so that repeated calls rebuild the bar instead of adding
        // duplicates.
        if (mTabWidget.getChildCount() > 0) {
            mTabWidget.removeAllViews();
        }


        // Add tabs
        List<Tab> displayTabs = getVisibleTabs();
        if (displayTabs.size() > 0) {
            mTabWidget.setVisibility(View.VISIBLE);

        for (Tab tab : displayTabs) {
                // A tab with either an image URL or a drawable gets an image tab; all others are
                // text.
                if (tab.imgUrl != null || tab.imgDrawable != null) {
                    createImageTab(tab);
                } else {
                    createTextTab(tab);
                }
            }
        } else{
            mTabWidget.setVisibility(View.GONE);
        }

        if (useOverflow()) {
            moreButton.setVisibility(View.VISIBLE);
            initTabOverflowMenu();
        } else {
            moreButton.setVisibility(View.GONE);
        }
    }

    protected void initTabOverflowMenu() {
        ((View) moreButton.getParent()).setBackgroundColor(bgColor);
        moreButton.setColorFilter(fgColor);
        listPopupWindow = new ListPopupWindow(mContext);
        // Empty when every tab fits, even if the More button is still shown because the tab count
        // exceeds TAB_OVERFLOW.
        overflowTabs = tabs.subList(getVisibleTabs().size(), tabs.size());

        int numTabs = overflowTabs.size();

        adapter = new TabOverflowAdapter(mContext, overflowTabs.toArray(new Tab[overflowTabs.size()]));
        listPopupWindow.setAdapter(adapter);

        moreButton.setTag("Overflow");
        moreButton.setImageDrawable(listPopoutMenuIcon);

        listPopupWindow.setAnchorView(moreButton);

        int popupWidth =  mContext.getResources().getDimensionPixelSize(R.dimen.overflow_width);
        int itemHeight = Utils.dpToPx(mContext, 56);
        listPopupWindow.setWidth(popupWidth);
        // Show up to 4-ish rows in the dropdown. If there are more than that, make it scrollable
        listPopupWindow.setHeight(numTabs < 5 ? (itemHeight * numTabs) : itemHeight * 4);
        listPopupWindow.setModal(true);
        listPopupWindow.setVerticalOffset(20);

        moreButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listPopupWindow.show();
            }
        });

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                listPopupWindow.dismiss();
                // Maps the popup row to its full-list index: with 5 visible tabs, row 2 becomes
                // tab 7.
                currentTab = getVisibleTabs().size() + position;
                openTab(overflowTabs.get(position).name);
                // Redraws the bar highlight, then the popup rows so that their colours follow the
                // new currentTab.
                updateTabDisplay();
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected boolean useOverflow(){
        // True for a missing or empty tab list, more than TAB_OVERFLOW tabs, or more tabs than fit
        // the width.
        return tabs == null || tabs.size() < 1 || tabs.size() > TAB_OVERFLOW || tabs.size() > getVisibleTabs().size();
    }

    /**
     * Computes which tabs should be displayed based on the width of the screen.
     * @return List of tabs to display on the tab bar
     */
    protected List<Tab> getVisibleTabs(){
        List<Tab> displayTabs = new ArrayList<>();
        if (tabs != null) {
            final int minWidth = Utils.dpToPx(mContext, TAB_MIN_WIDTH);
            DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
            int screenWidth = displaymetrics.widthPixels;

            for (Tab tab : tabs) {
                // Each tab needs dpToPx(40) + 80 px; at density 3 on a 1080 px screen that is 200
                // px, so 5 tabs fit and 80 px is left over.
                if (screenWidth >= minWidth + (2 * (TAB_SPACE))) {
                    displayTabs.add(tab);
                    screenWidth -= minWidth + (2 * (TAB_SPACE));
                } else {
                    break;
                }
            }
        }

        return displayTabs;
    }

    /**
     * Renders popup rows for the overflow tabs, using the bar's colours and marking the current
     * tab.
     */
    public class TabOverflowAdapter extends ArrayAdapter<Tab> {
        private Context ctx;
        private Tab[] objects;

        public TabOverflowAdapter(Context context, Tab[] objects) {
            super(context, R.layout.tab_overflow_row, objects);
            this.ctx = context;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View rowView = convertView;
            TabOverflowHolder holder;
            // Inflates a row once and keeps its views in a holder stored in the tag, so recycled
            // rows skip findViewById.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                rowView = inflater.inflate(R.layout.tab_overflow_row, parent, false);
                holder = new TabOverflowHolder();
                holder.title = (TextView) rowView.findViewById(R.id.title);
                holder.icon = (ImageView) rowView.findViewById(R.id.icon);

                rowView.setTag(holder);
            } else {
                holder = (TabOverflowHolder) rowView.getTag();
            }

            Tab item = objects[position];

            // A nonzero badge is appended in brackets, so title "News" with badge 3 shows "News
            // (3)".
            String itemTitleText = "" + item.title + (item.badge != 0 ? " (" + item.badge + ")" : "");
            holder.title.setText(itemTitleText);
            int offset = getVisibleTabs().size();
            // Adds the visible count back to the row position to get the full-list index, matching
            // how the click handler sets currentTab.
            if (position + offset == currentTab) {
                holder.title.setTextColor(highlight);
            } else {
                holder.title.setTextColor(fgColor);
            }
            rowView.setBackgroundColor(bgColor);

            if (item.imgDrawable != null) {
                holder.icon.setImageResource(item.imgDrawable);
            } else if (item.imgUrl != null) {
                imageLoader.displayImage(item.imgUrl, holder.icon);
            } else {
                imageLoader.displayImage("", holder.icon);
            }

            // The icon tint finds the tab's full-list index with indexOf, which returns the first
            // equal tab.
            if (tabs.indexOf(item) == currentTab) {
                holder.icon.setColorFilter(highlight);
            } else {
                holder.icon.setColorFilter(fgColor);
            }

            return rowView;
        }
    }

    public class TabOverflowHolder {
        public TextView title;
        public ImageView icon;
    }
}
