/*
 * Draws a scrollable time grid of events: stripes mark full and half intervals along the time
 * axis, then each group gets a band holding one lane per row of items, and each item is painted as
 * a rounded rectangle with its name and location clipped inside it. The constructor converts dp
 * sizes to pixels and copies colours from the fragment's static settings. onMeasure grows the view
 * to at least the size of its scroll container. onDraw lays everything out in one pass and stores
 * each drawn item's rectangle on the item, and the gesture callbacks hit-test touches against
 * those stored rectangles, so a single tap on an item asks the parent fragment to show that event.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.EventCalendarFragment;
import com.talnora.android.followme.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own gesture listener, so touch handling and drawing share the same group and item
 * data.
 */
public class EventGridView extends View implements GestureDetector.OnGestureListener {
    /**
     * Corner radius in dp; once converted to roundingPx it is also used as the inset between an
     * item's edge and its text.
     */
    private int roundingPoints = 8;
    /**
     * Text sizes in dp for an item's name and its location, converted to pixels in the
     * constructor.
     */
    private int textSize = 14;
    private int locationTextSize = 12;


	/**
	 * Host scroll view, whose measured size sets the minimum drawn area and whose vertical scroll
	 * offset maps touch points into content coordinates.
	 */
	public EventGridScrollView		gridScrollView;
    private GestureDetector tapDetector;
    private EventCalendarFragment 	parentFragment;

    /**
     * Content size passed in by the caller; the view is measured as the larger of this and the
     * container size.
     */
    private int width;
    private int height;
    private int containerWidth;
    private int containerHeight;
    private boolean verticalTimeAxis;
    private List<EventGroup> groups;
    private Calendar endDate;
    private Calendar startDate;
    private int minutesPerInterval;
    private int intervals;
    private int pxPerInterval;
    /**
     * Thickness in pixels of one item lane across the time axis, used as-is without dp conversion.
     */
    private int pxPerGroup;
    private int paddingPxBetweenGroups;
    private int intervalSeparatorPxWidth;
    private int halfIntervalSeparatorPxWidth;
    private int roundingPx;
    private int textSizePx;
    private int locationTextSizePx;

    private int calendarBackgroundColor;
    private int intervalSeparatorColor;
    private int halfIntervalSeparatorColor;


    public EventGridView(Context ctx) {
        super(ctx);
    }

    /**
     * Inflation constructor; it sets none of the grid fields, so groups and sizes stay unset.
     */
    public EventGridView(Context ctx, AttributeSet dunno) {
        super(ctx, dunno);
    }

    /**
     * Reads the scroll view's measured size right away; if that view has not been measured yet the
     * values are 0 until onMeasure reads them again.
     */
    public EventGridView(Context ctx, EventCalendarFragment parent,  int width, int height,
                         boolean verticalTimeAxis, Calendar startDate, Calendar endDate,
                         int minutesPerInterval, List<EventGroup> groups, EventGridScrollView gridScrollView) {
        super(ctx);
        parentFragment = parent;
        tapDetector = new GestureDetector(ctx, this);
        // With long press off, a slow press still ends in onSingleTapUp rather than onLongPress.
        tapDetector.setIsLongpressEnabled(false);



        this.gridScrollView = gridScrollView;
        this.width = width;
        this.height = height;
        this.containerWidth = gridScrollView.getMeasuredWidth();
        this.containerHeight = gridScrollView.getMeasuredHeight();

        this.verticalTimeAxis = verticalTimeAxis;
        this.groups = groups;
        this.endDate = endDate;
        this.startDate = startDate;
        this.minutesPerInterval = minutesPerInterval;
        this.intervals = EventCalendarFragment.getIntervalLength(startDate, endDate, minutesPerInterval);
        this.pxPerInterval = Utils.dpToPx(ctx, EventCalendarFragment.pointsPerInterval);
        this.pxPerGroup = EventCalendarFragment.pxPerGroup;
        this.paddingPxBetweenGroups = Utils.dpToPx(ctx, EventCalendarFragment.paddingBetweenGroups);
        this.intervalSeparatorPxWidth = Utils.dpToPx(ctx, EventCalendarFragment.intervalSeparatorWidth);
        this.halfIntervalSeparatorPxWidth = Utils.dpToPx(ctx, EventCalendarFragment.intervalSeparatorWidth);
        this.roundingPx = Utils.dpToPx(ctx, roundingPoints);
        this.textSizePx = Utils.dpToPx(ctx, textSize);
        this.locationTextSizePx = Utils.dpToPx(ctx, locationTextSize);

        this.calendarBackgroundColor = EventCalendarFragment.calendarBackgroundColor;
        this.intervalSeparatorColor = EventCalendarFragment.intervalSeparatorColor;
        this.halfIntervalSeparatorColor = EventCalendarFragment.halfIntervalSeparatorColor;
    }


    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // The container may only be measured after this view is built, so its size is read again
        // on every measure pass, and the incoming measure specs are not used.
        this.containerWidth = gridScrollView.getMeasuredWidth();
        this.containerHeight = gridScrollView.getMeasuredHeight();

        // Each side is the larger of content and container, e.g. content width 800 in a 1080-wide
        // container gives 1080, so the stripes fill the visible area.
        setMeasuredDimension((width >= containerWidth ? width : containerWidth), (height >= containerHeight ? height : containerHeight));
    }

    @Override
    protected void onDraw (Canvas canvas) {
         super.onDraw(canvas);


         // Two paints are made on every draw: background is reused for every stripe and border,
         // and textPaint for both text lines of each item.
         Paint background = new Paint();
         background.setStyle(Paint.Style.FILL);

        TextPaint textPaint = new TextPaint(Color.BLACK);
        textPaint.setAntiAlias(true);


        // draw half-interval separators
        background.setColor(halfIntervalSeparatorColor);
        // Each half-interval stripe ends at the middle of its interval, e.g. with pxPerInterval
        // 100 and a stripe width of 2, interval 0 covers 48–50 and interval 1 covers 148–150.
        for (int interval = 0; interval < intervals; interval++) {
            if (verticalTimeAxis) {
                canvas.drawRect(0,
                                (pxPerInterval / 2) + (pxPerInterval * interval) - halfIntervalSeparatorPxWidth,
                                (width >= containerWidth ? width : containerWidth),
                                (pxPerInterval / 2) + (pxPerInterval * interval),
                                background);
            } else {
                canvas.drawRect((pxPerInterval / 2) + (pxPerInterval * interval) - halfIntervalSeparatorPxWidth,
                                0,
                                (pxPerInterval / 2) + (pxPerInterval * interval),
                                (height >= containerHeight ? height : containerHeight),
                                background);
            }
        }

        // draw intervals between time cells
        background.setColor(intervalSeparatorColor);
        // Full separators end on each interval boundary, starting at interval 1, so no line is
        // drawn at the origin; with 100 px intervals and width 2, interval 1 covers 98–100.
        for (int interval = 1; interval <= intervals; interval++) {
            if (verticalTimeAxis) {
                canvas.drawRect(0,
                                (pxPerInterval * interval) - intervalSeparatorPxWidth,
                                (width >= containerWidth ? width : containerWidth),
                                (pxPerInterval * interval),
                                background);
            } else {
                canvas.drawRect((pxPerInterval * interval) - intervalSeparatorPxWidth,
                                0,
                                (pxPerInterval * interval),
                                (height >= containerHeight ? height : containerHeight),
                                background);
            }
        }


        Paint bg = new Paint();
        bg.setAntiAlias(true);
        // Running offset across the non-time axis: x when time runs vertically, y otherwise. Each
        // group adds a border, its lanes, a second border and padding.
        int basePx = 0;

        // Example: border 2, pxPerGroup 60, two rows and padding 10 take 2+120+2+10 = 134 px, so
        // the next group starts at 134.
        for (EventGroup group : groups) {
            background.setColor(EventCalendarFragment.groupBorderColor);
            if (verticalTimeAxis) {
                canvas.drawRect(basePx,
                                0,
                                basePx + halfIntervalSeparatorPxWidth,
                                (height >= containerHeight ? height : containerHeight),
                                background);
            } else {
                canvas.drawRect(0,
                                basePx,
                                (width >= containerWidth ? width : containerWidth),
                                basePx + halfIntervalSeparatorPxWidth,
                                background);
            }

            basePx += halfIntervalSeparatorPxWidth; // keep track of how far along on one or the other axis we are


            for (List<EventItem> row : group.itemRows) {
                for (EventItem item : row) {
                    // Only items lying wholly inside the start–end window are drawn; other items
                    // are skipped and their drawnRect is not set here.
                    if (item.startDate.getTimeInMillis() >= startDate.getTimeInMillis() &&
                            item.endDate.getTimeInMillis() <= endDate.getTimeInMillis()) {

                        // Integer arithmetic multiplies before dividing: with pxPerInterval 100,
                        // an item 45 minutes after the start and 30-minute intervals gives
                        // 100*45/30 = 150 px.
                        int itemCoordPx = pxPerInterval *
                                (int) ((item.startDate.getTimeInMillis()-startDate.getTimeInMillis())/1000/60)/minutesPerInterval;
                        // item.duration is in the same unit as minutesPerInterval; 90 over
                        // 30-minute intervals at 100 px gives 300 px, and the float division keeps
                        // partial intervals.
                        int durationPx = (int) (pxPerInterval * ((float) item.duration / minutesPerInterval));

                        if (verticalTimeAxis) {
                            // The rectangle is inset by half the border width on every side, so
                            // neighbouring items and group borders keep a visible gap.
                            item.drawnRect = new RectF(basePx + (halfIntervalSeparatorPxWidth / 2),
                                                       itemCoordPx + (halfIntervalSeparatorPxWidth / 2),
                                                       basePx + pxPerGroup - (halfIntervalSeparatorPxWidth / 2),
                                                       itemCoordPx + durationPx - (halfIntervalSeparatorPxWidth / 2));
                        } else {
                            item.drawnRect = new RectF(itemCoordPx + (halfIntervalSeparatorPxWidth / 2),
                                                       basePx + (halfIntervalSeparatorPxWidth / 2),
                                                       itemCoordPx + durationPx - (halfIntervalSeparatorPxWidth / 2),
                                                       basePx + pxPerGroup - (halfIntervalSeparatorPxWidth / 2));
                        }


                        // Bookmarked items use the shared bookmark colour and ignore the item's
                        // own colour.
                        if (item.bookmarked) {
                            bg.setColor(EventCalendarFragment.defaultBookmarkedItemColor);
                        } else {
                            bg.setColor(item.itemColor);
                        }

                        bg.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(item.drawnRect, roundingPx, roundingPx, bg);


                        bg.setStyle(Paint.Style.STROKE);
                        if (item.bookmarked) {
                            // The outline is a darker shade of the fill with the same alpha:
                            // bookmarked items halve each channel and get a stroke 1.5 times as
                            // wide, others keep 3/4, e.g. red 200 becomes 100 or 150.
                            bg.setARGB(bg.getAlpha(),
                                    Color.red(EventCalendarFragment.defaultBookmarkedItemColor)/2,
                                    Color.green(EventCalendarFragment.defaultBookmarkedItemColor)/2,
                                    Color.blue(EventCalendarFragment.defaultBookmarkedItemColor)/2);
                            bg.setStrokeWidth((halfIntervalSeparatorPxWidth * 3) / 2);
                        } else {
                            bg.setARGB(bg.getAlpha(),
                                    Color.red(item.itemColor) * 3/4,
                                    Color.green(item.itemColor) * 3/4,
                                    Color.blue(item.itemColor) * 3/4);
                            bg.setStrokeWidth(halfIntervalSeparatorPxWidth);
                        }
                        canvas.drawRoundRect(item.drawnRect, roundingPx, roundingPx, bg);




                        if (item.bookmarked) {
                            textPaint.setColor(EventCalendarFragment.defaultBookmarkedItemTextColor);
                        } else {
                            textPaint.setColor(item.itemTextColor);
                        }

                        // Clipping keeps text inside the item; the matching restore after the
                        // location text also undoes both translations.
                        canvas.save();
                        canvas.clipRect(item.drawnRect);

                        int totalNameCharPadding = 0;
                        textPaint.setTextSize(textSizePx);
                        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                        SpannableStringBuilder nameSpan;
                        if (item.bookmarked) {
                            // A one-character placeholder carries an ImageSpan of the bookmark
                            // icon, sized to the text height and tinted to the bookmarked text
                            // colour; the drawable is shared and reconfigured on each draw.
                            nameSpan = new SpannableStringBuilder(" ");
                            EventCalendarFragment.bookmarkDrawable.setBounds(0, 0, textSizePx, textSizePx);


                            EventCalendarFragment.bookmarkDrawable.setColorFilter(EventCalendarFragment.defaultBookmarkedItemTextColor, PorterDuff.Mode.SRC_IN);
                            ImageSpan bookmarkImageSpan = new ImageSpan(EventCalendarFragment.bookmarkDrawable, ImageSpan.ALIGN_BASELINE);
                            nameSpan.setSpan(bookmarkImageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            nameSpan.append(item.name);
                        } else {
                            nameSpan = new SpannableStringBuilder(item.name);
                        }

                        // Wrap width is the rectangle width minus the text inset, held at 0 or
                        // above so very narrow items still give a valid layout.
                        DynamicLayout nameLayout = new DynamicLayout(nameSpan,
                                                            textPaint,
                                                            Math.max(0, (int) item.drawnRect.width() - roundingPx),
                                                            Layout.Alignment.ALIGN_NORMAL,
                                                            1.0f,
                                                            0.0f,
                                                            false);

                        boolean nameTruncated = false;
                        // Removes three characters at a time while the wrapped name is taller than
                        // the item; a DynamicLayout watches its text and reflows after each
                        // delete, and stopping at three characters keeps the loop from running out
                        // of text.
                        while (nameLayout.getHeight() > item.drawnRect.height() - (roundingPx/2) && nameSpan.length() > 3) {
                            nameSpan.delete(nameSpan.length() - 3, nameSpan.length());
                            totalNameCharPadding += 3;
                            nameTruncated = true;
                        }

                        // If any characters were removed and at least three of the original name
                        // remain, the last three are replaced by an ellipsis, e.g. a 20-character
                        // name cut by 6 keeps 11 characters plus "...".
                        if (totalNameCharPadding > 1 &&
                                item.name.length() - totalNameCharPadding >= 3) {
                            nameSpan.delete(nameSpan.length() - 3, nameSpan.length());
                            nameSpan.append("...");
                        }

                        // The text origin sits one inset in from the left edge and half an inset
                        // below the top; a top above 0 is used as-is, a negative one is treated as
                        // 0.
                        float translateX = item.drawnRect.left + roundingPx;
                        float translateY = roundingPx/2 +
                                ((item.drawnRect.top >= 0) ? item.drawnRect.top : 0);
                        canvas.translate(translateX, translateY);
                        nameLayout.draw(canvas);

                        // The counter is reset and reused to count characters removed from the
                        // location.
                        totalNameCharPadding = 0;


                        textPaint.setTextSize(locationTextSizePx);
                        textPaint.setTypeface(Typeface.SANS_SERIF);
                        SpannableStringBuilder locationSpan = new SpannableStringBuilder(item.location);

                        DynamicLayout locationLayout = new DynamicLayout(locationSpan,
                                textPaint,
                                Math.max(0, (int) item.drawnRect.width() - roundingPx),
                                Layout.Alignment.ALIGN_NORMAL,
                                1.0f,
                                0.0f,
                                false);


                        // Location text is cut to a single line, three characters at a time, in
                        // the same way as the name.
                        while (locationLayout.getLineCount() > 1 && locationSpan.length() > 3) {
                            locationSpan.delete(locationSpan.length() - 3, locationSpan.length());
                            totalNameCharPadding += 3;
                        }

                        if (totalNameCharPadding > 1 &&
                                item.location.length() - totalNameCharPadding >= 3) {
                            locationSpan.delete(locationSpan.length() - 3, locationSpan.length());
                            locationSpan.append("...");
                        }


                        // Shifts down from the name's origin so the bottom of the location line
                        // sits half an inset above the item's bottom edge.
                        canvas.translate(0.0f, item.drawnRect.bottom - item.drawnRect.top - locationLayout.getHeight() - (roundingPx/2));
                        // The location is drawn only when the name was not cut and the space left
                        // under it is taller than the location line, so the two texts never
                        // overlap.
                        if (!nameTruncated && item.drawnRect.height() - nameLayout.getHeight() - roundingPx/2 > locationLayout.getHeight())
                            locationLayout.draw(canvas);

                        canvas.restore();


                    }
                }

                // Each row of the group takes one lane of pxPerGroup pixels, whether or not any of
                // its items were drawn.
                basePx += pxPerGroup;
            }


            // Closing border of the group, matching the opening one.
            background.setColor(EventCalendarFragment.groupBorderColor);
            if (verticalTimeAxis) {
                canvas.drawRect(basePx,
                                0,
                                basePx + halfIntervalSeparatorPxWidth,
                                (height >= containerHeight ? height : containerHeight),
                                background);
            } else {
                canvas.drawRect(0,
                                basePx,
                                (width >= containerWidth ? width : containerWidth),
                                basePx + halfIntervalSeparatorPxWidth,
                                background);
            }

            basePx += halfIntervalSeparatorPxWidth;


            // Gap between groups is filled with the calendar background so separator stripes don't
            // show through it.
            background.setColor(calendarBackgroundColor);
            if (verticalTimeAxis) {
                canvas.drawRect(basePx,
                                0,
                                basePx + paddingPxBetweenGroups,
                                (height >= containerHeight ? height : containerHeight),
                                background);
            } else {
                canvas.drawRect(0,
                                basePx,
                                (width >= containerWidth ? width : containerWidth),
                                basePx + paddingPxBetweenGroups,
                                background);
            }

            basePx += paddingPxBetweenGroups;
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector; when onDown returns false the detector returns false
        // for the down event, and the view receives no more events from that gesture.
        return tapDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Adds the scroll view's vertical offset so y is in content coordinates; x is used
        // unchanged.
        float hitY = motionEvent.getY() + gridScrollView.getScrollY();
        float hitX = motionEvent.getX();

        for (EventGroup group : groups) {
            for (List<EventItem> row : group.itemRows) {
                for (EventItem item : row) {
                    // Claims the gesture only when it starts on an item, so touches on empty grid
                    // go elsewhere and taps on items can reach onSingleTapUp.
                    if (item.drawnRect.contains(hitX, hitY)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        float hitY = motionEvent.getY() + gridScrollView.getScrollY();
        float hitX = motionEvent.getX();

        for (EventGroup group : groups) {
            for (List<EventItem> row : group.itemRows) {
                for (EventItem item : row) {
                    if (item.drawnRect.contains(hitX, hitY)) {
                        // The first matching item in group, row and item order wins, and only its
                        // server id is passed to the fragment.
                        parentFragment.showEvent(item.serverId);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scrolls and flings are not consumed here.
     */
    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        return false;
    }
}
