package com.mivarix.paneslayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal row of panes that scrolls sideways. Each pane is a FrameLayout whose width comes
 * from the {@link PanesSizer.PaneSizer}; the listener hears which panes are on screen.
 */
public class PanesLayout extends HorizontalScrollView {

    public interface OnIndexChangedListener {
        /** Indexes of the first and last panes on screen, and of the first and last fully shown. */
        void onIndexChanged(int firstIndex, int lastIndex, int firstCompleteIndex, int lastCompleteIndex);
    }

    private final LinearLayout panes;
    private PanesSizer.PaneSizer paneSizer;
    private OnIndexChangedListener listener;
    private final int[] indexes = {-1, -1, -1, -1};

    public PanesLayout(Context context) {
        this(context, null);
    }

    public PanesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        panes = new LinearLayout(context);
        panes.setOrientation(LinearLayout.HORIZONTAL);
        addView(panes, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPaneSizer(PanesSizer.PaneSizer sizer) {
        paneSizer = sizer;
        requestLayout();
    }

    public void setOnIndexChangedListener(OnIndexChangedListener l) {
        listener = l;
    }

    /**
     * Adds a pane at the end holding the view; shown is the object (fragment) the sizer is asked
     * about. Returns the pane, whose id is paneId.
     */
    public FrameLayout addPane(int paneId, View content, Object shown) {
        FrameLayout pane = new FrameLayout(getContext());
        pane.setId(paneId);
        pane.setTag(shown);
        if (content != null) {
            pane.addView(content);
        }
        panes.addView(pane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return pane;
    }

    /** Removes the pane at index and every pane after it. */
    public void removePanes(int index) {
        while (panes.getChildCount() > Math.max(index, 0)) {
            panes.removeViewAt(panes.getChildCount() - 1);
        }
    }

    public int getNumPanes() {
        return panes.getChildCount();
    }

    public View getPane(int index) {
        return panes.getChildAt(index);
    }

    /** Scrolls so that the pane at index is the first one on screen. */
    public void setIndex(int index) {
        View pane = panes.getChildAt(index);
        if (pane != null) {
            smoothScrollTo(pane.getLeft(), 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (paneSizer != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            for (int i = 0; i < panes.getChildCount(); i++) {
                View pane = panes.getChildAt(i);
                pane.getLayoutParams().width = paneSizer.getWidth(i, paneSizer.getType(pane.getTag()), screenWidth, screenHeight);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateIndexes();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateIndexes();
    }

    private void updateIndexes() {
        int left = getScrollX();
        int right = left + getWidth();
        int first = -1, last = -1, firstComplete = -1, lastComplete = -1;
        for (int i = 0; i < panes.getChildCount(); i++) {
            View pane = panes.getChildAt(i);
            if (pane.getRight() > left && pane.getLeft() < right) {
                if (first == -1) first = i;
                last = i;
                if (pane.getLeft() >= left && pane.getRight() <= right) {
                    if (firstComplete == -1) firstComplete = i;
                    lastComplete = i;
                }
            }
        }
        if (first != indexes[0] || last != indexes[1] || firstComplete != indexes[2] || lastComplete != indexes[3]) {
            indexes[0] = first;
            indexes[1] = last;
            indexes[2] = firstComplete;
            indexes[3] = lastComplete;
            if (listener != null) {
                listener.onIndexChanged(first, last, firstComplete, lastComplete);
            }
        }
    }
}
