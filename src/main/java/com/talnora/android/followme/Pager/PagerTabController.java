/*
 * Drives a ViewPager by page name. A LinkedHashMap maps each name to an adapter position, built in
 * the iteration order of the map that was passed in. openPage jumps without animation, then calls
 * onHide on the page that was showing and onShow on the new one. Replacing the page set builds a
 * new PageAdapter and sets it on the pager, so earlier adapters are no longer used.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic class for handling a ViewPager setup.
 * Needs to be passed in a Context and an instantiated ViewPager
 * PagerTabBar class will be needed to render any tab bar features.
 */

public class PagerTabController {
    protected Context mContext;
    protected ViewPager mPager;
    protected PageAdapter mPageAdapter;
    protected Map<String, Integer> mPageIndex;

    public PagerTabController(Context ctx, ViewPager pager){
        mContext = ctx;
        mPager = pager;
        mPageIndex = new LinkedHashMap<>();
        mPageAdapter = new PageAdapter(ctx);
        mPager.setAdapter(mPageAdapter);
    }

    public PagerTabController(Context ctx, ViewPager pager, Map<String, Page> pages){
        mContext = ctx;
        mPager = pager;
        mPageIndex = new LinkedHashMap<>();
        List<Page> pageList = new ArrayList<>();
        for (String key : pages.keySet()){
            pageList.add(pages.get(key));
            // Each name maps to its page's position in the list: keys "a", "b", "c" become 0, 1
            // and 2.
            mPageIndex.put(key, pageList.size()-1);
        }
        mPageAdapter = new PageAdapter(ctx, pageList);
        mPager.setAdapter(mPageAdapter);
    }

    public void setContext(Context ctx){
        mContext = ctx;
    }

    public void setPager(ViewPager pager){
        mPager = pager;
        // Reattaches the existing adapter to the new pager so that pages and name indexes carry
        // over.
        mPager.setAdapter(mPageAdapter);
    }

    public void updatePages(Context ctx, Map<String, Page> pages){
        mPageIndex = new LinkedHashMap<>();
        List<Page> pageList = new ArrayList<>();
        for (String key : pages.keySet()){
            pageList.add(pages.get(key));
            mPageIndex.put(key, pageList.size()-1);
        }
        mPageAdapter = new PageAdapter(ctx, pageList);
        mPager.setAdapter(mPageAdapter);
    }

    public Page getCurrentPage(){
        // Null when the pager's current item is out of range, such as when there are no pages.
        return mPageAdapter.getPage(mPager.getCurrentItem());
    }

    public String getCurrentName(){
        String ret = null;
        // Reverse lookup over all names; returns null if no name maps to the current item.
        for(String key : mPageIndex.keySet()){
            int value = mPageIndex.get(key);
            if(value == mPager.getCurrentItem()){
                ret = key;
                break;
            }
        }
        return ret;
    }

    public int getPageIndex(String name){
        if (mPageIndex.containsKey(name)) return mPageIndex.get(name);
        return -1;
    }

    /**
     *
     * @param tag Page name.
     * @return True if the open screen is identified by the tag.
     */
    public boolean isOpen(String tag){
        // The stored Integer is unboxed for the comparison, and containsKey guards it against
        // null.
        return (mPageIndex.containsKey(tag) && (mPager.getCurrentItem() == mPageIndex.get(tag)));
    }

    public boolean containsPage(String tag){
        return mPageIndex.containsKey(tag);
    }

    public void addPage(Page page, String tag){
        mPageAdapter.addPage(page);
        // The tag gets the index that indexOf returns, so a page added twice maps to its first
        // position; an existing tag is overwritten.
        mPageIndex.put(tag, mPageAdapter.getPosition(page));
    }

    /**
     *
     * @param tag The ID of the page to open.
     */
    public void openPage(String tag){
        if (mPageIndex.containsKey(tag)) {
            // Taken before the switch so that onHide reaches the page that was showing; reopening
            // the current page calls onHide and then onShow on it.
            Page oldPage = getCurrentPage();

            int index = mPageIndex.get(tag);
            mPager.setCurrentItem(index, false);

            if (oldPage != null) oldPage.onHide();
            mPageAdapter.getPage(index).onShow();
        } else{
            // An unknown tag opens the first page instead.
            openPage(0);
        }
    }

    public void openPage(int index){
        Page oldPage = getCurrentPage();
        mPager.setCurrentItem(index, false);
        if (oldPage != null) oldPage.onHide();
        // The index must be within the page count, because the result of getPage is used without a
        // null check.
        mPageAdapter.getPage(index).onShow();
    }


    public void pause(){
        Page page = getCurrentPage();
        // Hides the current page without showing another, and does nothing when there is no
        // current page.
        if (page != null) page.onHide();
    }

    public void updatePage(String tag){
        if (mPageIndex.containsKey(tag)) {
            mPageAdapter.getPage(mPageIndex.get(tag)).update();
        }
    }

    public void updatePage(){
        // Needs a valid current item, because the result of getPage is used without a null check.
        mPageAdapter.getPage(mPager.getCurrentItem()).update();
    }
}
