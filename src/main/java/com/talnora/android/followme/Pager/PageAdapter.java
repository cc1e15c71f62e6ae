/*
 * Feeds a list of Page objects to a ViewPager, using each page's root view as the key object for
 * its position. Because Page caches its view, a page that is destroyed and later instantiated
 * again reattaches the same view, and update() refreshes it each time it is added.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages page instantiation and destruction.
 *
 */
public class PageAdapter extends PagerAdapter {
    Context mContext;
    List<Page> mPages;

    public PageAdapter(Context ctx){
        mContext = ctx;
        mPages = new ArrayList<>();
    }

    public PageAdapter(Context ctx, List<Page> pages){
        mContext = ctx;
        mPages = pages;
    }

    public void setContext(Context ctx){
        mContext = ctx;
    }

    public void setPages(List<Page> pages){
        mPages = pages;
        notifyDataSetChanged();
    }

    public void addPage(Page page){
        mPages.add(page);
        notifyDataSetChanged();
    }

    public Page getPage(int position){
        // Any out-of-range position gives null instead of throwing, including every position when
        // the list is empty.
        if (position < 0 || position > mPages.size()-1) return null;
        return mPages.get(position);
    }

    public int getPosition(Page page) {
        return mPages.indexOf(page);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page page = mPages.get(position);
        View v = page.getView(mContext);
        container.addView(v);
        // Runs after the view is attached, so content is refreshed each time the page comes back
        // into the pager's window.
        page.update();
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the Page keeps it for reuse.
        container.removeView((View) object);
    }
}
