/*
 * Holds an iBeacon's server record and tracks presence in its AltBeacon region. getRegion builds
 * the Region from guid, major and minor once and caches it. didEnterRegion records the entry time,
 * and didExitRegion writes the time spent inside to userStatistics and resets it, so each
 * enter-and-exit pair yields one row.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class IBeacon {
    public String serverId;
    public String rev;
    public String name;
    public String externalId;
    public Date updated;
    public Date created; 
    public String guid;
    public int majorVersion; 
    public int minorVersion; 
    public String extendedAttributes;
    public String groupName;
    public boolean activated;
    public boolean deleted;
    public Date lastDetected;
    public String physicalLabel;

    private Region region;
    /**
     * Entry time in milliseconds; 0 means outside, which both isInRegion and didExitRegion rely
     * on.
     */
    private long entered;
    public long version;

    public Beacon beacon;

    public Region getRegion() {
        if (region == null) {
            try {
                // Returns null without caching, so each call checks again until guid is set. If
                // parsing throws, the error is printed and region stays null.
                if (guid == null || guid.length() < 1) {
                    return null;
                }
                // don't want to listen for all beacons, which will happen if guid isn't specified
                region = new Region(name, Identifier.parse(guid), Identifier.fromInt(majorVersion), Identifier.fromInt(minorVersion));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return region;
    }

    /**
     * A second entry before an exit moves the start time forward.
     */
    public void didEnterRegion(Region region) {
        entered = (new Date()).getTime();
    }

    public boolean isInRegion() {
        return (entered > 0);
    }

    /**
     * An exit with no recorded entry writes nothing. The date is the exit time in seconds, and the
     * duration is truncated to whole seconds, so 90,500 ms gives 90. subId is bound as null.
     */
    public void didExitRegion(Context ctx) {
        if (entered != 0) {
            long durationMillis = (new Date()).getTime() - entered;
            String[] args = new String[] {
                    Long.toString(new Date().getTime() / 1000),
                    "Inside iBeacon Region",
                    this.serverId,
                    null,
                    Long.toString(TimeUnit.MILLISECONDS.toSeconds(durationMillis))
            };
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", args);
            entered = 0;
        }
    }
}
