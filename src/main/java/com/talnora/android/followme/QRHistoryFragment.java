/*
 * Fragment form of the scanned-code history. It loads the rows on an AsyncTask and excludes rows
 * whose type is "CaptureLead". onPreExecute sets up the image loader and list metrics,
 * doInBackground runs the query, and onPostExecute installs the cursor, adapter, click listener
 * and table styling. Opening goes through PanesURILauncher with this fragment. Removing deletes
 * the row and then runs the whole load again through init. hasQRHistory applies the same filter,
 * so it reports whether this list would have any rows.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class QRHistoryFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "TimedSearchableListFragment";
	
    /**
     * Stays null until the first onPostExecute. openItem and removeItem index it by list position.
     */
    Cursor history;
    int selectedId;
    
    /**
     * imageLoader and options are set in onPreExecute and used by the adapter to draw each row's
     * disclosure arrow.
     */
    ImageLoader imageLoader;
	DisplayImageOptions options;
	
	/**
	 * Static and written on the worker thread in doInBackground. It is read by getView only after
	 * onPostExecute has installed the adapter.
	 */
	private static String disclosureIconPath;
    
    public QRHistoryFragment() {
    	this.fragmentTag = TAG;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("QR History");
        
        init();
    }

    private void init() {
		// A new task is created on each call because an AsyncTask instance can execute only once.
		new InitializePremiumDocumentsList().execute();
	}

	public void filterList() {
    }

    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        openItem(pos);
    }
    
    private void openItem(int position) {
        history.moveToPosition(position);
        String uri = history.getString(1);
        
        PanesURILauncher.launchUri(activity, Uri.parse(uri), this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        selectedId = info.position;

        menu.setHeaderTitle("History");
        menu.add(SyncEngine.localizeString(activity, "Open"));
        menu.add(SyncEngine.localizeString(activity, "Remove"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().equals(SyncEngine.localizeString(activity, "Open"))) {
            openItem(selectedId);
        } else if (item.getTitle().equals(SyncEngine.localizeString(activity, "Remove"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(SyncEngine.localizeString(activity, "Remove"));
            builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to remove this item?"));
            builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeItem(selectedId);
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        return true;
    }

    private void removeItem(int position) {
        history.moveToPosition(position);
        UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[] {history.getString(0)});
        // The reload is asynchronous, so the old cursor and positions stay in place until
        // onPostExecute swaps them.
        init();
    }
    
    public static boolean hasQRHistory(Context ctx) {
    	// In SQL, type != 'CaptureLead' is not true when type is NULL, so NULL-type rows need IS
    	// NULL to be counted. LIMIT 1 stops at the first match.
    	return UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userScannedCodes WHERE type != ? OR type IS NULL limit 1", new String[] {"CaptureLead"});
    }

    private class QRListAdapter extends SimpleCursorAdapter {
        private Context context;
        public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(activity);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            
            // The arrow is looked up and loaded again on every bind, not cached in the holder.
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, arrow, options);
            
            Cursor c = getCursor();
            c.moveToPosition(position);

            SimpleDateFormat sdf = Utils.getDateTimeFormat(activity);
            // Seconds are converted to milliseconds, e.g. 1700000000 becomes 1700000000000.
            Date dateScanned = new Date(c.getLong(2) * 1000);

            // Rows with a non-null type other than CaptureLead show the type; rows with a NULL
            // type show the URI.
            if (!c.isNull(3)) {
                holder.listTitle.setText(c.getString(3));
            } else {
                holder.listTitle.setText(c.getString(1));
            }

            holder.listCaption.setText(sdf.format(dateScanned));
            holder.listCaption.setVisibility(View.VISIBLE);

            ListUtils.enforceTextSizeLimits(context, holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listCaption);
            return view;
        }
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread.
     */
    private class InitializePremiumDocumentsList extends AsyncTask<Void, Void, Cursor> {
    	
		JSONObject listMetrics;
		JSONObject tableMetrics;

		public void onPreExecute() {
    		listMetrics = SyncEngine.getListMetrics(activity, "default");
    		// May be null. onPostExecute applies styling only when it is present.
    		tableMetrics = listMetrics.optJSONObject("table");
			
			hideSearchUI();

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			
			// The pdf drawable is passed to ListUtils when building the image options for the
			// arrow.
			options = ListUtils.getListDisplayImageOptions(R.drawable.pdf);
		}

    	protected Cursor doInBackground(Void... params) {
    		setActionBarTitle(SyncEngine.localizeString(activity, "QR History"));
    		
    		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

    		// Same filter as hasQRHistory. rowid is aliased to _id for the cursor adapter.
    		return UserDatabase.getDatabase(activity).rawQuery(
    				"SELECT rowid as _id, fullUri, date, type FROM userScannedCodes WHERE type != ? OR type IS NULL ORDER BY date DESC", new String[] {"CaptureLead"});
    	}

    	public void onPostExecute(Cursor c) {
    		// Replaces the cursor used by openItem and removeItem; the old one is closed once the
    		// new adapter is set.
    		Cursor previous = history;
    		history = c;
    		
    		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
    		lv.setAdapter(new QRListAdapter(activity, R.layout.generic_list_row, history, new String[] {"fullUri", "date"}, new int[] {R.id.list_complex_title, R.id.list_complex_caption}));
    		lv.setOnItemClickListener(QRHistoryFragment.this);
    		if (previous != null) previous.close();
    		// Registered again on each load, including after every removal.
    		registerForContextMenu(getListView());
			
			if(tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.MATCH_PARENT,
		                LinearLayout.LayoutParams.WRAP_CONTENT);
				
		        if (padding != null) {
		            // Padding values become top and bottom margins, and optInt gives 0 for a
		            // missing key. For example, {"top":8} yields margins 0, 8, 0, 0.
		            layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
		        }
		        lv.setLayoutParams(layoutParams);
				
		        // optString returns an empty string when the key is absent, which skips the color.
		        // Color.parseColor takes forms such as #RRGGBB.
		        String backgroundColor = tableMetrics.optString("background-color");
		        if (backgroundColor.length() > 0) {
		            lv.setBackgroundColor(Color.parseColor(backgroundColor));
		        }
			}
    	}
    }
}
