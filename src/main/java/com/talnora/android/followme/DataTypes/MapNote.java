/*
 * Loads the user's map notes from the userMapNotes table. Each note is a position (x, y) with text
 * on one place. Notes can be loaded for a place, split by whether they carry an evernoteRef, or
 * loaded singly by rowid.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;

public class MapNote {

    public long id;
    public long placeId;
    public float x;
    public float y;
    public String notes;

    public static HashMap<String, MapNote> getMapNotes(Context ctx, long placeId, boolean evernote) {
        HashMap<String, MapNote> mapNotes = new HashMap<>();

        // The evernote flag selects one group only: notes that have an evernoteRef, or notes that
        // do not. A single call never returns both.
        String query = "SELECT rowid, placeId, x, y, notes from userMapNotes WHERE placeId = ? ";
        if (evernote) {
            query += " AND evernoteRef IS NOT NULL ";
        }
        else {
            query += " AND evernoteRef IS NULL ";
        }

        Cursor mapNotesCursor = UserDatabase.getDatabase(ctx).rawQuery(query,
                new String[]{Long.toString(placeId)});

        while (mapNotesCursor.moveToNext()) {
            MapNote mapNote = new MapNote();
            mapNote.id = mapNotesCursor.getLong(0);
            mapNote.placeId = mapNotesCursor.getLong(1);
            mapNote.x = mapNotesCursor.getFloat(2);
            mapNote.y = mapNotesCursor.getFloat(3);
            mapNote.notes = mapNotesCursor.getString(4);

            // Keyed by the rowid as a string; rowid is unique, so no entry overwrites another.
            mapNotes.put(Long.toString(mapNote.id), mapNote);
        }

        mapNotesCursor.close();
        return mapNotes;
    }

    public static MapNote getMapNote(Context ctx, long noteId) {
        MapNote mapNote = null;
        Cursor mapNotesCursor = UserDatabase.getDatabase(ctx).rawQuery(
                "SELECT rowid, placeId, x, y, notes from userMapNotes WHERE rowid = ? ",
                new String[]{Long.toString(noteId)});

        // Returns null when no row has that rowid.
        if (mapNotesCursor.moveToFirst()) {
            mapNote = new MapNote();
            mapNote.id = mapNotesCursor.getLong(0);
            mapNote.placeId = mapNotesCursor.getLong(1);
            mapNote.x = mapNotesCursor.getFloat(2);
            mapNote.y = mapNotesCursor.getFloat(3);
            mapNote.notes = mapNotesCursor.getString(4);
        }

        mapNotesCursor.close();
        return mapNote;
    }
}
