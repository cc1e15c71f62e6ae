/*
 * An exhibitor-sent alert that sorts newest first and is marked read by its serverId.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

public class ConferenceAlert extends Alert {
    public String fromExhibitorId;
    
    /**
     * Reversed comparison: a later date sorts first, and a null date throws.
     */
    @Override
    public int compareTo(FMUserData data) {
        return data.date.compareTo(this.date);
    }

    @Override
    public void markAsRead(Context ctx) {
        AlertConveniences.markAlertRead(ctx, serverId);
    }
}
