/*
 * Picks which sponsor a place watermark shows, and holds the watermark's box and opacity.
 * prepareSponsors loads every placeSponsors row matching placeId and rowId into placeSponsorsList.
 * getSponsor then chooses one and copies its fields into the sponsor* fields, which the getters
 * and log methods read. placeId and rowId must be set before prepareSponsors runs, and the getters
 * return null until a sponsor has been chosen. cacheSponsorLogos works on its own across all
 * places, downloading logos ahead of display.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

public class PlaceWatermark {
    private static final String PREFS_PART = "PlaceWatermark:";
    public float x;
    public float y;
    public float width;
    public float height;
    public float opacity;

    String sponsorName;
    String sponsorImageUrl;
    Uri sponsorActionUrl;
    String sponsorExhibitorServerId;
    long rowId;
    long placeId;
    private List<PlaceSponsor> placeSponsorsList;

    /**
     * Converts the stored origin and size into edge coordinates: x=10, y=20, width=30, height=40
     * gives left 10, top 20, right 40, bottom 60.
     */
    public RectF getDefaultRect () {
        return new RectF( this.x, this.y, this.x + this.width, this.y + this.height);
    }

    private class PlaceSponsor{
        public String name;
        public String imageUrl;
        public String exhibitorServerId;
        public Uri actionUrl;
    }

    /**
     * The list is rebuilt on each call, so a second call reloads the rows and advances the
     * rotation again. Nullable columns are checked with isNull so absent values stay null and
     * Uri.parse never receives a missing action URL.
     */
    public void prepareSponsors(Context context){
        placeSponsorsList = new ArrayList<PlaceSponsor>();

        QueryResults placeSponsorsCursor = FMDatabase.getDatabase(context).rawQuery(
            "SELECT rowid, name, imageURL, exhibitorId, actionURL from placeSponsors WHERE placeId = ? AND watermarkId = ?", new String[]{
                    Long.toString(placeId),
                    Long.toString(rowId)
            });

        while( placeSponsorsCursor.moveToNext()){
            PlaceSponsor ps = new PlaceSponsor();

            ps.name = placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("name"));
            if (!placeSponsorsCursor.isNull(placeSponsorsCursor.getColumnIndex("imageURL"))){
                ps.imageUrl = placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("imageURL"));
            }
            if (!placeSponsorsCursor.isNull(placeSponsorsCursor.getColumnIndex("exhibitorId"))){
                ps.exhibitorServerId = placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("exhibitorId"));
            }
            if (!placeSponsorsCursor.isNull(placeSponsorsCursor.getColumnIndex("actionURL"))){
                ps.actionUrl = Uri.parse(placeSponsorsCursor.getString(placeSponsorsCursor.getColumnIndex("actionURL")));
            }

            placeSponsorsList.add(ps);
        }

        getSponsor(context);
    }

    private void getSponsor(Context context) {
        // Each place and watermark pair gets its own preferences file, e.g. placeId 5 and rowId 7
        // give "PlaceWatermark:_5_7", so their rotation positions stay separate.
        String prefsString = PREFS_PART + "_" + placeId + "_" + rowId;
        PlaceSponsor sponsor = null;

        // With no rows the sponsor fields keep whatever they already held, which is null unless an
        // earlier call set them.
        if (placeSponsorsList == null || placeSponsorsList.isEmpty() ){
            // no sponsors to choose from
        } else if ( placeSponsorsList.size() == 1){
            sponsor = placeSponsorsList.get(0);
        } else {
            // rotate through the sponsors, remembering the next position
            SharedPreferences prefs = ShellUtils.getSharedPreferences(context,
                    prefsString, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();

            // Rotation trace with three sponsors: a stored pos of 2 shows index 2 and saves 3. The
            // next call sees 3, which is out of range, resets to 0, shows index 0 and saves 1. A
            // list that has shrunk is handled the same way.
            int position = prefs.getInt("pos", 0);
            if (position >= placeSponsorsList.size()){
                position = 0;
            }
            // commit writes synchronously, so a watermark prepared right after reads the advanced
            // position.
            editor.putInt("pos", position + 1);
            editor.commit();

            sponsor =  placeSponsorsList.get(position);
        }

        if (sponsor != null){
            sponsorImageUrl = sponsor.imageUrl;
            sponsorName = sponsor.name;
            sponsorActionUrl = sponsor.actionUrl;
            sponsorExhibitorServerId = sponsor.exhibitorServerId;
        }
    }

    public String getImageURL(){
        return sponsorImageUrl;
    }

    public String getExhibitorServerId(){
        return sponsorExhibitorServerId;
    }

    public Uri getActionUrl(){
        return sponsorActionUrl;
    }

    public String getSponsorName(){
        return sponsorName;
    }


    /**
     * Each log entry uses the sponsor chosen by the last prepareSponsors, so that call must come
     * first for the name to be set.
     */
    public void logSponsorLogoDisplayedStat(Context context) {
        UserDatabase.logAction(context, "Place Sponsor Displayed", sponsorName);
    }

    public void logExhibitorClickStat(Context context) {
        UserDatabase.logAction(context, "Clicked On Place Sponsor", sponsorName, sponsorExhibitorServerId);
    }

    public void logActionUrlClickStat(Context context) {
        UserDatabase.logAction(context, "Clicked On Place Sponsor", sponsorName, sponsorActionUrl.toString());
    }

    public static void cacheSponsorLogos(Context context){
        try {
            QueryResults imageUrls = FMDatabase.getDatabase(context).rawQuery("SELECT imageURL FROM placeSponsors WHERE imageURL IS NOT NULL", null);

            // Column 0 is the only selected column. An image already in the cache is skipped, and
            // any exception stops the loop and is reported without reaching the caller.
            while (imageUrls.moveToNext()){
                if (!ImageCaching.imageDownloaded(context, imageUrls.getString( 0 )) )
                        ImageCaching.cacheURL(context, imageUrls.getString( 0 ), null);
            }
        } catch (Exception e){
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }
}
