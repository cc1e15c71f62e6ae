/*
 * Plain pair of a name string and a value string, with no behavior.
 */
package com.talnora.android.followme.DataTypes;

public class Attribute {
	
	public String name;
	public String value;

}
