package com.talnora.android.followme.DataTypes;

/**
 * The next upcoming item of the user's schedule, shown on the dashboard.
 * type: 0 user item, 1 schedule, 2 abstract session, 5 meeting. date is in epoch seconds.
 */
public class ScheduleItem {
	public String title;
	public long date;
	public String serverId;
	/**
	 * Boxed, so an item without a local row can hold null.
	 */
	public Long rowid;
	public int type;
}
