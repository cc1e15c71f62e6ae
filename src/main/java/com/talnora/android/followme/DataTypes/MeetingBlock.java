package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * One meeting time block of a staff member: a free slot, a busy slot, or a merged range.
 * attendeeId names the staff member and is null for blocks merged across staff.
 */
public class MeetingBlock {
	public Date start;
	public Date end;
	public String attendeeId;

	/**
	 * attendeeId starts null, as for a merged block; set it for one staff member's block.
	 */
	public MeetingBlock(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
}
