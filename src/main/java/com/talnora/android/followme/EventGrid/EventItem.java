package com.talnora.android.followme.EventGrid;

import android.graphics.RectF;

import java.util.Calendar;

/**
 * One session cell of the calendar grid. Duration is in minutes; drawnRect is where EventGridView
 * last drew the cell, used to find the tapped item.
 */
public class EventItem {
    public String serverId;
    public long rowid;
    public String name;
    public String location;
    public Calendar startDate;
    public Calendar endDate;
    public int duration;
    public boolean bookmarked;
    public int itemColor;
    public int itemTextColor;
    /**
     * Starts null and is set only by drawing, so a tap can only match items drawn at least once.
     */
    public RectF drawnRect;
}
