package com.talnora.android.followme.DataTypes;

/**
 * A captured lead, one row of the user table leads. The date is in whole seconds.
 */
public class Lead {

	public long rowId;
	public String badgeId;
	public String firstName;
	public String lastName;
	public String title;
	public String company;
	public String phone;
	public String email;
	/**
	 * Multiply by 1000 before building a java.util.Date, which takes milliseconds.
	 */
	public long date;
	public int synced;

}
