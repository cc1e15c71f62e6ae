/*
 * Lists the titles of sessions scheduled for the booth whose id arrives in the "id" intent extra.
 * It joins schedules to boothSchedules by schedule id and to sessions by session id, then binds
 * the result to a FormattedListCursorAdapter.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.agsconclave.R;

public class RoomSessionsList extends TimedListActivity implements AdapterView.OnItemClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Room Sessions");
        setContentView(R.layout.room_schedule_list);
        // Stays 0 when the extra is absent, so the query then matches booth id 0.
        long boothId = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("id")) {
            boothId = extras.getInt("id");
        }

        getListView().setOnItemClickListener(this);

        ShowDatabase db = FMDatabase.getDatabase(this);
        // Each row is one schedule. Its rowid is aliased to _id for the cursor adapter, and the
        // session title is bound to the row's title view.
        QueryResults schedules = db.rawQuery("SELECT schedules.rowid as _id, sessions.title as title " +
                                             "FROM schedules " +
                                             "INNER JOIN boothSchedules ON schedules.rowid = boothSchedules.scheduleid " +
                                             "INNER JOIN sessions ON sessions.rowid = schedules.sessionid " +
                                             "WHERE boothschedules.boothid = ?",
                                             new String[] { Long.toString(boothId) });
        setListAdapter(new FormattedListCursorAdapter(this, R.layout.generic_list_row, schedules,
                                                      new String[] { "title" },
                                                      new int[] { R.id.list_complex_title }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
