/*
 * Keeps a vertical index strip scrolled in step with the grid's vertical scroll view, as the
 * vertical counterpart of the horizontal index view. Its touches are handled here and passed to
 * the grid's own scrolling without being sent back. Flings follow the same rule: the view touched
 * last leads, the other adopts its velocity or is snapped into line, and a 50 ms watcher copies
 * this view's scrollY to the grid until scrolling stops.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EventGridVerticalIndexScrollView extends ScrollView {
	
    /**
     * Must be set before any touch or fling; its isFlinging, scrollVelocity and lastEventTime
     * drive the lead-or-follow choice.
     */
    public EventGridScrollView gridScrollView;
    public long lastEventTime = 0;   
    public boolean isFlinging = false;
    public int scrollVelocity;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
    
    public EventGridVerticalIndexScrollView(Context context) {
        super(context);
    }

    public EventGridVerticalIndexScrollView(Context context, AttributeSet buildAttributes) {
        super(context, buildAttributes);
    }
    
    public EventGridVerticalIndexScrollView(Context context, AttributeSet buildAttributes, int defStyle) {
        super(context, buildAttributes, defStyle);
    }
    
    public void fling (int velocityY) 
    {
    	// This strip leads when it was touched after the grid, e.g. 1500 here against 1400 there.
    	if (gridScrollView.lastEventTime < lastEventTime) {
    		scrollVelocity = velocityY;
    		gridScrollView.scrollTo(0, getScrollY());
		} else if (gridScrollView.isFlinging) {
			// The grid is already flinging, so use its speed to move with it.
			velocityY = gridScrollView.scrollVelocity;
		} else {
			// Nothing to follow, so align to the grid's scrollY and skip the fling.
			scrollTo(0, gridScrollView.getScrollY());
			return;
		}
        
        // watch the scroll state, when it stops (scrolls by 0px) it must be done scrolling
        isFlinging = true;
        previousPosition = this.getScrollY();
        
        if (flingSyncWatcher == null) {
        	flingSyncWatcher = new Runnable() {
                public void run() {
                    int position = getScrollY();
                    int diff = previousPosition - position;
                    
                    // No movement since the last tick ends the watch: the flags are cleared and
                    // the grid is snapped to the final scrollY.
                    if (diff == 0) {
                    	isFlinging = false;
                    	flingSyncWatcher = null;
                    	gridScrollView.scrollTo(0, getScrollY());
                    } else {
	                    previousPosition = getScrollY();	                   
	                    
	                    if (!gridScrollView.isFlinging) {
		                    // If the other view isn't flinging, keep it in step with this one
		                    gridScrollView.scrollTo(0, previousPosition);
		                }
	                    
	                    postDelayed(this, WATCH_DELAY);
                    }
                }           
            };
	        
            this.postDelayed(flingSyncWatcher, WATCH_DELAY);
        }
        
        super.fling(velocityY);
    }
    
    public boolean onTouchEvent (MotionEvent event) 
    {
    	lastEventTime = event.getEventTime();
        super.onTouchEvent(event);
        // The grid passes it to its superclass handler, which scrolls its content vertically along
        // with this strip.
        gridScrollView.onVerticalIndexScroll (event);
        return true;
    }
    
    public boolean onInterceptTouchEvent (MotionEvent event) 
    {
        super.onInterceptTouchEvent(event);
        gridScrollView.onVerticalIndexScrollIntercept (event);
        // Never intercepts, while super still observes the event so its gesture tracking stays
        // current.
        return false;
    }
}
