/*
 * Backs a searchable list of exhibitors and rooms, loading both from the local database once in
 * setup and then filtering and ranking them in memory. Each row is a string map, and a map holds
 * an "exhibitor" or a "room" key to mark its kind. setSearchText lowercases the query and calls
 * rescore, which rebuilds currentResults. getCount, getView, getItem and getItemId all read
 * currentResults by position, so they only reflect the latest rescore.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.evernote.androidsdk.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Rows are HashMaps rather than typed objects, so every field, including scores and ids, is stored
 * as a string and parsed back when needed.
 */
public class ExhibitorSearchListAdapter extends ArrayAdapter<HashMap<String, String> > {
    private LayoutInflater mInflater;
    private Context ctx;
    /**
     * Filled once in setup and reused by every rescore; rescore writes a new "score" into these
     * same maps.
     */
    private ArrayList<HashMap<String, String> > cachedExhibitors;
    private ArrayList<HashMap<String, String> > cachedRooms;
    /**
     * Holds only the current matches in ranked order; it is empty whenever the search text is
     * empty.
     */
    private ArrayList<HashMap<String, String> > currentResults;
    /**
     * Kept lowercased so that it can be matched directly against "lname" and lowercased booth and
     * room numbers.
     */
    private String searchText;
    private ImageLoader imageLoader;
    private String disclosureIconPath;
    private DisplayImageOptions options;

    public ExhibitorSearchListAdapter(Context context, int textViewResourceId, ImageLoader imageLoader, String disclosureIconPath, DisplayImageOptions options) {
        super(context, textViewResourceId);
        this.imageLoader = imageLoader;
        this.disclosureIconPath = disclosureIconPath;
        this.options = options;
        setup(context);
    }

    public void setup(Context ctx) {
        this.ctx = ctx;
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Rows come back ordered by sort_text, or by the uppercased name when sort_text is null,
        // but rescore re-sorts its matches anyway.
        QueryResults exhibitors = FMDatabase.getDatabase(ctx).query("exhibitors", new String[] {"rowid as _id", "name", "boothNumbers", "score", "serverId"}, null, null, null, null, "coalesce(sort_text,upper(name))");
        cachedExhibitors = new ArrayList<HashMap<String,String>>();
        cachedRooms = new ArrayList<HashMap<String, String> >();
        currentResults = new ArrayList<HashMap<String, String>>();
        searchText = "";
        
        while (exhibitors.moveToNext()) {
            HashMap<String, String> exhibMap = new HashMap<String, String>();
            exhibMap.put("serverId", exhibitors.getString(4));
            exhibMap.put("rowid", Long.toString(exhibitors.getLong(0)));
            exhibMap.put("name", exhibitors.getString(1));
            // Lowercased copy used for case-insensitive substring matching and for tie-breaking in
            // the sort.
            exhibMap.put("lname", exhibitors.getString(1).toLowerCase());
            exhibMap.put("score", Integer.toString(exhibitors.getInt(3)));
            // A null score column becomes "0", and an exhibitor with base score 0 can never enter
            // the results because its new score is never above zero.
            exhibMap.put("baseScore", Integer.toString( (exhibitors.isNull(3) ? 0 : exhibitors.getInt(3))));
            exhibMap.put("booths", exhibitors.getString(2));
            // Only the presence of this key matters; getView and the comparator test for it to
            // tell exhibitors from rooms.
            exhibMap.put("exhibitor", "");
            cachedExhibitors.add(exhibMap);
        }
        
        // Only booths of type 'room' are loaded, each joined to its place so the place name can be
        // shown as the caption.
        QueryResults rooms = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.serverId, booths.rowid, booths.number, booths.placeId, places.name FROM booths INNER JOIN places ON booths.placeId = places.rowid WHERE booths.type = 'room'", null);

        while (rooms.moveToNext()) {
        	HashMap<String, String> roomMap = new HashMap<String, String>();
        	roomMap.put("serverId", rooms.getString(0));
        	roomMap.put("boothId", rooms.getString(1));
        	roomMap.put("number", rooms.getString(2));
        	roomMap.put("placeId", rooms.getString(3));
        	roomMap.put("placeName", rooms.getString(4));
        	// Duplicates the booth rowid under "rowid" so that getItemId can read the same key for
        	// rooms as for exhibitors.
        	roomMap.put("rowid", rooms.getString(1));
        	roomMap.put("room", "");
        	cachedRooms.add(roomMap);
        }
        
        // Runs with an empty search text here, so the adapter starts out with no results.
        rescore();
    }
    
    /**
     * The argument must not be null, because it is lowercased before it is stored.
     */
    public void setSearchText(String newSearchText) {
        searchText = newSearchText.toLowerCase();
        rescore();
    }
    
    /**
     * Rebuilds currentResults from scratch: exhibitors score base score times a match multiplier,
     * rooms score a configured constant, and everything is then sorted by descending score.
     */
    public void rescore() {
        currentResults = new ArrayList<HashMap<String, String> >();
        // An empty query produces no results at all rather than the full list.
        if (searchText != null && !searchText.equals("")) {
            UserDatabase.logAction(this.getContext(), "LocateMeSearch", searchText);
            for (HashMap<String, String> exhibitor : cachedExhibitors) {
                float multiplier = 0;
                // A match at the start of the name weighs 1.0 and a match anywhere else weighs
                // 0.3.
                int location = exhibitor.get("lname").indexOf(searchText);
                if (location == 0) { multiplier = 1.0f; }
                else if (location != -1) { multiplier = 0.3f; }
                
                String boothString = exhibitor.get("booths");
                if (boothString != null && boothString.length() > 0) {
                    // Each booth that starts with the query adds 1.0 more, so booths "AC12, 300",
                    // name "acme" and query "ac" give a multiplier of 1.0 + 1.0 = 2.0.
                    for (String booth : boothString.split(",")) {
                        if (booth.trim().toLowerCase().indexOf(searchText) == 0) {
                            multiplier = multiplier + 1.0f;
                        }
                    }
                }
                if (multiplier > 0) {
                    exhibitor.remove("score");
                    // With that multiplier of 2.0 and a base score of 5, the new score is 10.0.
                    float newScore = Float.valueOf(exhibitor.get("baseScore")) * multiplier;
                    if (newScore > 0) {
                        exhibitor.put("score", Float.toString(newScore));
                        currentResults.add(exhibitor);
                    }
                }
            }
            
            // Rooms are searched only while the locateMeRooms feature is enabled; true is passed
            // as the fallback.
            if (SyncEngine.isFeatureEnabled(ctx, "locateMeRooms", true)) {
                for (HashMap<String, String> room : cachedRooms) {
                	String number = room.get("number").toLowerCase();
                	int location = number.indexOf(searchText);
                	float multiplier = 0;
                	
                	if (location == 0) {
                		// A room's score does not depend on any base score; it is just the leading
                		// or the inner setting, depending on where the number matches.
                		multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreLeading", 10);
                	}
                	else if (location != -1) {
                		multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreInner", 1);
                	}
                	
                	if (multiplier > 0) {
                        room.put("score", Float.toString(multiplier));
                        currentResults.add(room);
                	}
                }
            }
            
            // Higher scores come first; equal scores fall back to a case-insensitive comparison of
            // the exhibitor's lowercased name or the room number.
            Collections.sort(currentResults, new Comparator<HashMap<String, String> >() {
                public int compare(HashMap<String, String> ex1, HashMap<String, String> ex2) {
                    int result;
                    float score1 = Float.valueOf(ex1.get("score"));
                    float score2 = Float.valueOf(ex2.get("score"));
                    if (score1 == score2) {
                        String compareStringA = "";
                        String compareStringB = "";
                        
                        if (ex1.containsKey("exhibitor")) {
                        	compareStringA = ex1.get("lname");
                        } else if (ex1.containsKey("room")) {
                        	compareStringA = ex1.get("number");
                        }
                        
                        if (ex2.containsKey("exhibitor")) {
                        	compareStringB = ex2.get("lname");
                        } else if (ex2.containsKey("room")) {
                        	compareStringB = ex2.get("number");
                        }
                    	
                        result = compareStringA.compareToIgnoreCase(compareStringB);
                    } else {
                        // A lower score1 returns 1 and sorts later, which makes the order
                        // descending; equal scores never reach this branch.
                        result = score1 - score2 < 0 ? 1 : -1;
                    }
                    return result;
                }
            });
        }
    }

    @Override
    public int getCount() {
        return currentResults.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        
        // Only a freshly built row looks up its views and loads the disclosure arrow; a recycled
        // row reuses the holder stored in its tag.
        if (convertView == null) {
            holder = new ListViewHolder();
            
            convertView = ListUtils.getSearchResultLayout(ctx);
            holder.listTitle = (TextView)convertView.findViewById(R.id.title);
            holder.listCaption = (TextView)convertView.findViewById(com.talnora.android.followme.agsconclave.R.id.caption);
            holder.arrow = (ImageView) convertView.findViewById(com.talnora.android.followme.agsconclave.R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, holder.arrow, this.options);
        } else {
            holder = (ListViewHolder)convertView.getTag();
        }
        
        HashMap<String, String> currentResult = currentResults.get(position);
        
        String name = "";
        
        // Rooms carry no "exhibitor" key, so this null check sends them to the room-number branch.
        if (currentResult.get("exhibitor") != null) {
        	name = currentResult.get("name");
        } else {
        	name = currentResult.get("number");
        }
        
        holder.listTitle.setText(name);
        
        // Exhibitors show their booth list as the caption, rooms show their place name, and the
        // caption is hidden when neither is present.
        if (currentResult.get("booths") != null && currentResult.get("booths").length() > 0) {
            holder.listCaption.setVisibility(View.VISIBLE);
            holder.listCaption.setText(SyncEngine.localizeString(ctx, "Booths") + ": " + currentResult.get("booths"));
        } else if (currentResult.get("placeName") != null && currentResult.get("placeName").length() > 0) {
        	holder.listCaption.setVisibility(View.VISIBLE);
        	holder.listCaption.setText(currentResult.get("placeName"));
        } else {
        	holder.listCaption.setVisibility(View.GONE);
        }

        // The tag is set on every call, so the holder is already attached when this view comes
        // back recycled.
        convertView.setTag(holder);
        return convertView;
    }
    
    @Override
    public HashMap<String, String> getItem(int position) {
        return currentResults.get(position);
    }
    
    public long getItemId(int position) {
        // Throws if "rowid" does not parse as a long; exhibitor and room maps both store it.
        return Long.valueOf(currentResults.get(position).get("rowid"));
    }
}
