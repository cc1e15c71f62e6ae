/*
 * Shows the user's scanned codes from the userScannedCodes table, newest first, and lets the user
 * open or delete each entry. Each onResume queries the table again and swaps in a new adapter over
 * a fresh cursor, closing the old one. The history cursor is shared by the adapter and by
 * openItem/removeItem, which index it by list position. selectedId carries the long-pressed
 * position from onCreateContextMenu to the menu choice and then to the confirm dialog. The first
 * back key press is consumed.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class QRHistory extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
    Context ctx;
    /**
     * Columns are 0 = rowid aliased _id, 1 = fullUri, 2 = date, 3 = type. Its row order matches
     * the list order because the adapter is built over this same cursor.
     */
    Cursor history;
    /**
     * Holds a list position, not a row id. It is read only when a menu item or the dialog's Yes
     * button is chosen.
     */
    int selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_history);
        ctx = this;

        defaultBar.setTitle(SyncEngine.localizeString(ctx, "QR History"));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Queries again on every resume so the list includes codes added while this screen was
        // away.
        setupQrHistoryList();
    }

    private void setupQrHistoryList() {
        // The old cursor is kept and closed only after the new adapter replaces it, so the list is
        // never bound to a closed cursor.
        Cursor previous = history;
        history = UserDatabase.getDatabase(this).rawQuery(
                "SELECT rowid as _id, fullUri, date, type FROM userScannedCodes ORDER BY date DESC", null);
        // The from/to mapping goes to the superclass, but QRListAdapter.getView fills both text
        // views itself.
        QRListAdapter adapter = new QRListAdapter(this, R.layout.generic_list_row, history, new String[] {"fullUri", "date"}, new int[] {R.id.list_complex_title, R.id.list_complex_caption});
        setListAdapter(adapter);
        if (previous != null) {
            previous.close();
        }
        getListView().setOnItemClickListener(this);
        registerForContextMenu(getListView());
    }

    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        openItem(pos);
    }
    
    private void openItem(int position) {
        // The list position equals the cursor row because both use the same query order.
        history.moveToPosition(position);
        String uri = history.getString(1);
        FMUriLauncher.launchUri(ctx, Uri.parse(uri));
    }

    private void removeItem(int position) {
        history.moveToPosition(position);
        // Deletes by the row's rowid, bound as a string parameter. The list is then rebuilt so
        // positions line up with the remaining rows.
        UserDatabase.getDatabase(this).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[] {history.getString(0)});
        setupQrHistoryList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The cast holds because the context menu is registered only on the list view.
        selectedId = info.position;

        menu.setHeaderTitle("History");
        menu.add(SyncEngine.localizeString(ctx, "Open"));
        menu.add(SyncEngine.localizeString(ctx, "Remove"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by their localized titles, so these strings must equal the ones added
        // in onCreateContextMenu.
        if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Open"))) {
            openItem(selectedId);
        } else if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Remove"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(ctx, "Remove"));
            builder.setMessage(SyncEngine.localizeString(ctx, "Are you sure you want to remove this item?"));
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeItem(selectedId);
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(ctx, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        // Returns true for any item, including unmatched ones.
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back press (repeat count 0), so back does not leave this screen.
        // Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class QRListAdapter extends SimpleCursorAdapter {
        private Context context;
        public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            // A row view is built only when none is recycled. Its holder is stored in the tag so
            // later binds can skip findViewById.
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            
            Cursor c = getCursor();
            c.moveToPosition(position);

            SimpleDateFormat sdf = Utils.getDateTimeFormat(ctx);
            // The stored date is in seconds and Date takes milliseconds. For example, 1700000000
            // becomes 1700000000000. The long multiply avoids int overflow.
            Date dateScanned = new Date(c.getLong(2) * 1000);

            // The type is shown as the title when present; otherwise the raw URI is shown.
            if (!c.isNull(3)) {
                holder.listTitle.setText(c.getString(3));
            } else {
                holder.listTitle.setText(c.getString(1));
            }

            holder.listCaption.setText(sdf.format(dateScanned));
            holder.listCaption.setVisibility(View.VISIBLE);

            ListUtils.setTitleViewParams(holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listCaption);
            return view;
        }
    }
}
