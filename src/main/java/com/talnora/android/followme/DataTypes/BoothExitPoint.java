/*
 * Reads rows of the boothExitPoints table into objects that hold an x/y point and the booth it
 * belongs to. Both public queries select the same three columns in the same order and hand each
 * row to loadBoothExitPoint. That method reads the columns by position and runs a second query per
 * row to fetch the booth by rowid. A booth is attached only when its type is null, 'booth' or
 * 'room'; otherwise the exit point's booth stays null.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class BoothExitPoint {
    public Booth booth;
    public float x;
    public float y;

    public static List<BoothExitPoint> getAllBoothExitPoints(Context ctx) {
        List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();

        // The column order boothId, x, y is what loadBoothExitPoint reads as indexes 0, 1 and 2,
        // so changing the select list means changing those indexes too.
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothId, x, y FROM boothExitPoints", null);
        while (c.moveToNext()) {
            BoothExitPoint bep = loadBoothExitPoint(ctx, c);
            boothExitPoints.add(bep);
        }

        return boothExitPoints;
    }

    /**
     * Expects c to be positioned on a row of the three-column exit point query. It issues one
     * booths query per exit point, so loading N exit points runs N+1 queries. The boothId value is
     * passed as a string argument and matched against the booths rowid.
     */
    private static BoothExitPoint loadBoothExitPoint (Context ctx, QueryResults c) {
        BoothExitPoint bep = new BoothExitPoint();
        bep.x = c.getFloat(1);
        bep.y = c.getFloat(2);

        // get booth
        QueryResults booths = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, number, backgroundColor, requiredCaption, " +
                "fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, " +
                "captionWidth, captionHeight, isRectangular, image, type, exhibitorId " +
                "FROM booths WHERE " +
                "(type is null or type = 'booth' or type = 'room') AND rowid = ?",
            new String[] {Long.toString(c.getLong(0))});
        // If no booth matches, because the row is missing or its type is outside the filter,
        // bep.booth stays null and the exit point is still returned.
        if (booths.moveToFirst()) {
            Booth b = new Booth();
            b.rowid = booths.getInt(0);
            b.number = booths.getString(1);
            b.backgroundColor = booths.getInt(2);
            b.requiredCaption = booths.getString(3);
            // If reading fullCaption throws, the error is printed and fullCaption is left unset
            // while the rest of the booth still loads.
            try {
                b.fullCaption = booths.getString(4);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            b.boundsX = booths.getFloat(5);
            b.boundsY = booths.getFloat(6);
            b.boundsWidth = booths.getFloat(7);
            b.boundsHeight = booths.getFloat(8);
            b.captionX = booths.getFloat(9);
            b.captionY = booths.getFloat(10);
            b.captionWidth = booths.getFloat(11);
            b.captionHeight = booths.getFloat(12);
            // Any nonzero integer counts as rectangular.
            b.isRectangular = booths.getInt(13) == 0 ? false : true;
            b.image = booths.getString(14);

            // primaryExhibitorId keeps its default when exhibitorId is NULL.
            if (!booths.isNull(16)) {
                b.primaryExhibitorId = booths.getString(16);
            }
            // A NULL type is stored as an empty string, so a booth loaded here never has a null
            // type.
            if (booths.getString(15) != null) {
                b.type = booths.getString(15);
            } else {
                b.type = "";
            }

            bep.booth = b;
        }

        return bep;
    }

    /**
     * clause is appended verbatim after the FROM, so it has to begin with a keyword such as WHERE
     * or ORDER BY; args fill its ? placeholders in order.
     */
    public static List<BoothExitPoint> getBoothExitPointsMatching(Context ctx, String clause, String[] args) {
        List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();

        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothId, x, y FROM boothExitPoints " + clause, args);
        while (c.moveToNext()) {
            BoothExitPoint bep = loadBoothExitPoint(ctx, c);
            boothExitPoints.add(bep);
        }

        return boothExitPoints;
    }
}
