/*
 * Abstract base for an alert, holding its title, description and read flag. Each subclass decides
 * how markAsRead acts through the given Context.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

public abstract class Alert extends FMUserData {

	public String title;
	public String description;
	public boolean read;
	
	public abstract void markAsRead(Context ctx);

}
