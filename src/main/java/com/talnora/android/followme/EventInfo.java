package com.talnora.android.followme;

/**
 * One event to write into the device calendar (see CalendarAbstractor). Times are epoch
 * milliseconds; rowid is the userScheduleItems row the event belongs to, 0 when there is none.
 */
public class EventInfo {
    public long rowid;
    public long calendarId;
    public String title;
    /**
     * Epoch milliseconds, unlike the Unix seconds used in the show database.
     */
    public long dtstart;
    public long dtend;
    public String location;
}
