/*
 * Mirrors the fling syncing of the horizontal index view for the grid's inner horizontal content.
 * The leader is chosen from the grid's last touch time against the index view's, since touches
 * reach this view through the grid. While flinging, a 50 ms watcher copies this view's position to
 * the index view until scrolling stops.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class EventGridInnerHorizontalScrollView extends HorizontalScrollView {

    /**
     * Its lastEventTime stands in for this view's own touch time in fling; this field and
     * horizontalIndexScrollView must both be set before any fling.
     */
    public EventGridScrollView parentGridView;
    public EventGridHorizontalIndexScrollView horizontalIndexScrollView;
    public boolean isFlinging = false;
    /**
     * Velocity of the last fling this view led; the index view adopts it when it follows.
     */
    public int scrollVelocity;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
    
    public EventGridInnerHorizontalScrollView(Context context) {
        super(context);
    }

    public EventGridInnerHorizontalScrollView(Context context, AttributeSet buildAttributes) {
        super(context, buildAttributes);
    }
    
    public EventGridInnerHorizontalScrollView(Context context, AttributeSet buildAttributes, int defStyle) {
        super(context, buildAttributes, defStyle);
    }
    
    public void fling (int velocityX) 
    {
    	// The grid was touched more recently than the index view, so this view leads and the index
    	// view is aligned to it first.
    	if (horizontalIndexScrollView.lastEventTime < parentGridView.lastEventTime) {
    		scrollVelocity = velocityX;
    		horizontalIndexScrollView.scrollTo(getScrollX(), 0);
		} else if (horizontalIndexScrollView.isFlinging) {
			velocityX = horizontalIndexScrollView.scrollVelocity;
		} else {
			// No fling to follow and no lead, so only align to the index view and return without
			// flinging.
			scrollTo(horizontalIndexScrollView.getScrollX(), 0);
			return;
		}
        
        // watch the scroll state, when it stops (scrolls by 0px) it must be done scrolling
        isFlinging = true;
        previousPosition = this.getScrollX();
        
        // A watcher already running keeps going with the reset previousPosition instead of being
        // posted twice.
        if (flingSyncWatcher == null) {
        	flingSyncWatcher = new Runnable() {
                public void run() {
                    int position = getScrollX();
                    int diff = previousPosition - position;
                    
                    // Two ticks at the same scrollX end the fling; clearing the watcher lets the
                    // next fling post a new one.
                    if (diff == 0) {
                    	isFlinging = false;
                    	flingSyncWatcher = null;
                    	horizontalIndexScrollView.scrollTo(getScrollX(), 0);
                    } else {
	                    previousPosition = getScrollX();	                   
	                    
	                    if (!horizontalIndexScrollView.isFlinging) {
		                    // If the other view isn't flinging, keep it in step with this one
		                    horizontalIndexScrollView.scrollTo(previousPosition, 0);
		                }
	                    
	                    postDelayed(this, WATCH_DELAY);
                    }
                }           
            };
        
            this.postDelayed(flingSyncWatcher, WATCH_DELAY);
        }
        
		super.fling(velocityX);
    }
}
