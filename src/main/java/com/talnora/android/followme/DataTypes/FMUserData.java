/*
 * Base for sortable user items with server and local ids, a date and a read flag.
 */
package com.talnora.android.followme.DataTypes;

import java.util.Date;

public abstract class FMUserData implements Comparable<FMUserData> {
    public String serverId;
    public long rowId;
    public Date date;
    public boolean read;
}
