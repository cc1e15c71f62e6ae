/*
 * Orders alerts newest first by comparing the other alert's date to this one, and marks an alert
 * read through AlertConveniences by serverId.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

public class ShellAlert extends Alert {

	@Override
	public int compareTo(FMUserData data) {
		return data.date.compareTo(this.date);
	}

	@Override
	public void markAsRead(Context ctx) {
		AlertConveniences.markAlertRead(ctx, serverId);
	}
	
	
}
