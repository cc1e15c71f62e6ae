/*
 * Acts as the hub of the grid: a vertical scroll view that holds the inner horizontal content and
 * the two index views and routes touches between them. It intercepts every touch, handles it
 * itself, then dispatches it to the inner view and both index views so they all scroll together.
 * The index views hand their own touches back through the on…Scroll and on…Intercept methods.
 * Vertical flings are synced with the vertical index view by the same lead-or-follow rule and 50
 * ms position watcher that the horizontal views use.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class EventGridScrollView extends ScrollView {
	
	/**
	 * All three views must be assigned before the first touch or fling; onTouchEvent catches the
	 * exception if one is missing, but fling does not.
	 */
	public EventGridInnerHorizontalScrollView innerScrollView;
	public EventGridHorizontalIndexScrollView horizontalIndexScrollView;
	public EventGridVerticalIndexScrollView verticalIndexScrollView;
	/**
	 * Time of the last touch seen here; the vertical index view and the inner view both compare
	 * against it to pick a fling leader.
	 */
	public long lastEventTime = 0;
	public boolean isFlinging = false;
	public int scrollVelocity;
	private Runnable flingSyncWatcher = null;
    private int previousPosition = 0;
    private static final int WATCH_DELAY = 50;
	
    public EventGridScrollView(Context context) {
        super(context);
    }

    public EventGridScrollView(Context context, AttributeSet buildAttributes) {
        super(context, buildAttributes);
    }
    
    public EventGridScrollView(Context context, AttributeSet buildAttributes, int defStyle) {
        super(context, buildAttributes, defStyle);
    }
    
    public void onVerticalIndexScroll (MotionEvent event) 
    {
        // Calls the superclass directly so the event is not dispatched back to the index views,
        // which would send it here again without end.
        super.onTouchEvent(event);
    }
    
    public void onHorizontalIndexScroll (MotionEvent event) 
    {
    	// The inner view has no touch override of its own, so dispatching to it does not loop back
    	// here.
    	innerScrollView.dispatchTouchEvent(event);
    }
    
    public void onVerticalIndexScrollIntercept (MotionEvent event) 
    {
        // Uses super for the same reason as onVerticalIndexScroll, since this class's override
        // forwards to the index views again.
        super.onInterceptTouchEvent(event);
    }
    
    public void onHorizontalIndexScrollIntercept (MotionEvent event) 
    {
    	innerScrollView.onInterceptTouchEvent(event);
    }
    
    public void fling (int velocityY) 
    {
		// This view leads when its last touch is newer than the vertical index view's, and the
		// index is aligned to it before the fling.
		if (verticalIndexScrollView.lastEventTime < lastEventTime) {
			scrollVelocity = velocityY;
			verticalIndexScrollView.scrollTo(0, getScrollY());
		} else if (verticalIndexScrollView.isFlinging) {
			velocityY = verticalIndexScrollView.scrollVelocity;
		} else {
			scrollTo(0, verticalIndexScrollView.getScrollY());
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
	                
	                // No movement over one 50 ms tick means the fling has stopped, so the index
	                // view gets the final scrollY, e.g. 800 when two ticks both read 800.
	                if (diff == 0) {
                    	isFlinging = false;
                    	flingSyncWatcher = null;
                    	verticalIndexScrollView.scrollTo(0, getScrollY());
	                } else {
	                    previousPosition = getScrollY();	                   
	                    
	                    if (!verticalIndexScrollView.isFlinging) {
		                    // If the other view isn't flinging, keep it in step with this one
		                    verticalIndexScrollView.scrollTo(0, previousPosition);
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
    	// Any exception in a forwarded dispatch, such as from an unassigned view, is printed and
    	// swallowed, so the touch is still reported as consumed.
    	try {
        	lastEventTime = event.getEventTime();
            super.onTouchEvent(event);
        	// Each view gets the same event after this one has handled it, so all three follow the
        	// drag.
        	innerScrollView.dispatchTouchEvent (event);
            horizontalIndexScrollView.dispatchTouchEvent (event);
            verticalIndexScrollView.dispatchTouchEvent (event);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
        return true;
    }
    
    public boolean onInterceptTouchEvent (MotionEvent event) 
    {
    	super.onInterceptTouchEvent(event);
    	innerScrollView.onInterceptTouchEvent(event);
        horizontalIndexScrollView.onInterceptTouchEvent(event);
        verticalIndexScrollView.onInterceptTouchEvent(event);
        // Always intercepting sends every touch in the grid to onTouchEvent above, which then
        // hands it to the inner and index views.
        return true;
    }
}
