/*
 * A message from an attendee or exhibitor, possibly tied to a meeting.
 */
package com.talnora.android.followme.DataTypes;

/**
 * User message data type
 */

public class UserMessage extends FMUserData {
	public String fromAttendeeId;
	public String fromExhibitorId;
	public String meetingId;
	public String subject;
	public String message;
	public boolean deleted;
	
	@Override
	public int compareTo(FMUserData another) {
		// The arguments are reversed, so newer messages sort first.
		return another.date.compareTo(this.date);
	}
}
