/*
 * An alert tied to a place by placeServerId; it sorts newest first and is marked read through its
 * own AlertConveniences call.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

public class GeofencedAlert extends Alert {
    public String placeServerId;
    public boolean recurring;

    @Override
    public int compareTo(FMUserData data) {
        return data.date.compareTo(date);
    }

    @Override
    public void markAsRead(Context ctx) {
        AlertConveniences.markGeofencedAlertRead(ctx, serverId);
    }
}
