/*
 * Keeps a horizontal index strip scrolled in step with the grid's inner horizontal view. Touches
 * on the strip are timestamped, handled here, then passed through the grid to the inner view. A
 * fling is led by whichever of the two views saw the newer touch, and the other either adopts the
 * leader's velocity or is snapped to its position. While flinging, a watcher runs every 50 ms and
 * copies this view's position to the inner view until scrolling stops.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class EventGridHorizontalIndexScrollView extends HorizontalScrollView {
	
    /**
     * Must be set, with its innerScrollView, before any touch or fling reaches this view, because
     * neither method checks for null.
     */
    public EventGridScrollView gridScrollView;
    /**
     * Event time of the last touch handled here, compared with the grid's to decide which view
     * leads a fling.
     */
    public long lastEventTime = 0;   
    public boolean isFlinging = false;
    /**
     * Velocity of the last fling this view led, read by the inner view when it follows.
     */
    public int scrollVelocity;
    private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
    
    public EventGridHorizontalIndexScrollView(Context context) {
        super(context);
    }

    public EventGridHorizontalIndexScrollView(Context context, AttributeSet buildAttributes) {
        super(context, buildAttributes);
    }
    
    public EventGridHorizontalIndexScrollView(Context context, AttributeSet buildAttributes, int defStyle) {
        super(context, buildAttributes, defStyle);
    }
    
    public void fling (int velocityX) 
    {
    	// This view leads when its last touch is newer than the grid's, e.g. 1200 here against
    	// 1000 there, so the inner view is first snapped to this position.
    	if (gridScrollView.lastEventTime < lastEventTime) {
    		scrollVelocity = velocityX;
    		gridScrollView.innerScrollView.scrollTo(getScrollX(), 0);
		} else if (gridScrollView.innerScrollView.isFlinging) {
			// Follow the fling already running in the inner view at the same speed.
			velocityX = gridScrollView.innerScrollView.scrollVelocity;
		} else {
			// Neither view is flinging and this one did not lead, so just align to the inner view
			// and skip the fling.
			scrollTo(gridScrollView.innerScrollView.getScrollX(), 0);
			return;
		}
        
        // watch the scroll state, when it stops (scrolls by 0px) it must be done scrolling
        isFlinging = true;
        previousPosition = this.getScrollX();
        
        // Only one watcher runs at a time: a second fling only resets previousPosition and lets
        // the running watcher carry on.
        if (flingSyncWatcher == null) {
        	flingSyncWatcher = new Runnable() {
                public void run() {
                    int position = getScrollX();
                    int diff = previousPosition - position;
                    
                    // Position unchanged since the last tick, e.g. 420 twice in a row, so the
                    // fling is over; the inner view gets the final position, and clearing the
                    // field lets a later fling start a new watcher.
                    if (diff == 0) {
                    	isFlinging = false;
                    	flingSyncWatcher = null;
                    	gridScrollView.innerScrollView.scrollTo(getScrollX(), 0);
                    } else {
	                    previousPosition = getScrollX();	                   
	                    
	                    if (!gridScrollView.innerScrollView.isFlinging) {
		                    // If the other view isn't flinging, keep it in step with this one
		                    gridScrollView.innerScrollView.scrollTo(previousPosition, 0);
		                }
	                    
	                    postDelayed(this, WATCH_DELAY);
                    }
                }           
            };
        
            this.postDelayed(flingSyncWatcher, WATCH_DELAY);
        }
        
		super.fling(velocityX);
    }
    
    public boolean onTouchEvent (MotionEvent event) 
    {
    	lastEventTime = event.getEventTime();
    	super.onTouchEvent(event);
        // The grid dispatches it to the inner view after local handling; returning true keeps the
        // rest of the gesture coming here.
        gridScrollView.onHorizontalIndexScroll (event);
        return true;
    }
    
    public boolean onInterceptTouchEvent (MotionEvent event) 
    {
    	super.onInterceptTouchEvent(event);
        gridScrollView.onHorizontalIndexScrollIntercept (event);
        // Returns false so this view never takes events from its children, while super still sees
        // each one to track the gesture.
        return false;
    }
}
