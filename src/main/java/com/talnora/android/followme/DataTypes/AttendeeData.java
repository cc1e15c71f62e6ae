/*
 * Plain holder of one attendee's id, name, company, image and type strings.
 */
package com.talnora.android.followme.DataTypes;

public class AttendeeData {

	public String attendeeId;
	public String name;
	public String company;
	public String image;
	public String type;
}
