/*
 * Lists the user's premium downloads from the user database, each row with a title, caption,
 * progress bar and file-type icon. Tapping a completed download opens its local file with a PDF
 * viewer. An initialization task builds the adapter, then a Timer fires every second and posts to
 * the fragment's handler, which makes the adapter drop its cursor and query again so progress
 * updates appear. The timer is cancelled in onStop and restarted in onStart once an adapter is
 * attached.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "PremiumDownloadsFragment";
	/**
	 * Refresh timer; it is null while the fragment is stopped, which tells onStart whether one
	 * must be started.
	 */
	Timer timer;
	/**
	 * Created along with the fragment, so timer ticks running on the Timer's own thread can hand
	 * adapter refreshes to the thread that constructed the fragment.
	 */
	Handler handler = new Handler();
	
    public PremiumDownloadsFragment() {
    	fragmentTag = TAG;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return onCreateView(inflater, container, savedInstanceState, R.layout.downloads);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Premium Downloads");
		init();
    }
    
    private void init() {
    	new InitializePremiumDownloadsTask().execute();
    }
    
    private class InitializePremiumDownloadsTask extends AsyncTask<Void, Void, DownloadsListAdapter> {
    	@Override
    	protected DownloadsListAdapter doInBackground(Void... params) {
    		// The adapter's constructor only stores the context; its cursor is first queried on
    		// the first getCount.
    		return new DownloadsListAdapter(activity);
    	}
    	
    	@Override
    	public void onPostExecute(DownloadsListAdapter adapter) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(PremiumDownloadsFragment.this);
            ((TextView)findViewById(android.R.id.empty)).setVisibility(View.GONE);
            final DownloadsListAdapter finalAdapter = adapter;
  	      	// Starts refreshing at once (delay 0) and then every 1000 ms; onStart skips creating
  	      	// its own timer while this one exists.
  	      	PremiumDownloadsFragment.this.timer = new Timer();
	      	PremiumDownloadsFragment.this.timer.schedule(new TimerTask() {	
		  			@Override
		  			public void run() {
		  				// TimerTask.run executes on the Timer's background thread, so the refresh
		  				// is posted to the handler instead of touching the adapter directly.
		  				PremiumDownloadsFragment.this.handler.post(new Runnable() {
		  					@Override
		  					public void run() {
		  						finalAdapter.refreshData();
		  					}			
		  				});
		  			}
	  		}, 0, 1000);
    	}
    }

    @Override
    public void onStart() {
    	super.onStart();
    	ListView lv = parentView == null ? null : (ListView) parentView.findViewById(android.R.id.list);
    	// On the first start the adapter is not attached yet, so the initialization task starts
    	// the timer; on later starts the existing adapter is reused.
    	if (timer == null && lv != null && lv.getAdapter() instanceof DownloadsListAdapter) {
    		final DownloadsListAdapter adapter = (DownloadsListAdapter) lv.getAdapter();
    		timer = new Timer();
    		timer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				handler.post(new Runnable() {
    					@Override
    					public void run() {
    						adapter.refreshData();
    					}
    				});
    			}
    		}, 0, 1000);
    	}
    }

    @Override
    public void onStop() {
    	if (timer != null) {
    		// A cancelled Timer cannot be scheduled again, so the field is cleared for onStart to
    		// create a new one.
    		timer.cancel();
    		timer = null;
    	}
    	super.onStop();
    }
    
	@Override
	public void onItemClick(AdapterView<?> adapter, View v,	int position, long id) {
		// The id passed in is the download's rowid, because getItemId returns the _id column.
		final Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT completed, type, localPath FROM userPremiumDownloads WHERE rowid = ?",
				new String[] { Long.toString(id) }
			);
		// Only rows whose completed column is non-null are opened; tapping an unfinished download
		// does nothing.
		if (c.moveToNext() && !c.isNull(0)) {
			try {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				// new File throws NullPointerException for a null local path; the catch below then
				// shows the viewer dialog.
				File file = new File(c.getString(2));
				i.setDataAndType(Uri.fromFile(file), "application/pdf");
				startActivity(Intent.createChooser(i, "Open PDF:"));
			} catch (Exception e) {
				new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"))
				.setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
				.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK"), null)
				.create().show();
			}
		}
		// Closed after either branch, including when no row matched.
		c.close();
	}
	
	/**
	 * Cursor-backed adapter that keeps one cursor open until refreshData or finalization closes
	 * it; positions follow the query's ordering.
	 */
	private class DownloadsListAdapter extends BaseAdapter {
		Cursor downloadsCursor;
        Context ctx;

        @Override
        public boolean hasStableIds() {
            return true;
        }
		
		private Cursor getCursor() {
			if(downloadsCursor == null)
				downloadsCursor = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid as _id, name, amountCompleted, totalSize, completed, url FROM userPremiumDownloads ORDER BY coalesce(lastAttempt,2147483647000) DESC", null);
			
			return downloadsCursor;
		}
		
		public int getCount() {
			return getCursor().getCount();
		}

		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}

		public long getItemId(int position) {
            Cursor c = getCursor();
            c.moveToPosition(position);
            return c.getInt(0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row layout is built for every position; convertView is not reused.
			View v = ListUtils.getListLayout(ctx);
			
			Cursor c = getCursor();
			c.moveToPosition(position);
			TextView tv;
			tv = (TextView)v.findViewById(R.id.list_complex_title);
			tv.setText(c.getString(1));
			// A null completed column marks an unfinished download, which gets a normal title;
			// finished downloads are bold.
			if(c.isNull(4))
			{
				tv.setTextColor(Color.BLACK);
                tv.setTypeface(null, Typeface.NORMAL);
			}
			else
			{
				tv.setTextColor(Color.BLACK);
                tv.setTypeface(null, Typeface.BOLD);
			}
            ListUtils.enforceTextSizeLimits(ctx, tv);

			tv = (TextView)v.findViewById(R.id.list_complex_caption);
			tv.setText(c.getString(1));
			tv.setVisibility(View.VISIBLE);
			if(c.isNull(4))
			{
				tv.setTextColor(Color.BLACK);
                tv.setTypeface(null, Typeface.NORMAL);
			}
			else
			{
				tv.setTextColor(Color.BLACK);
                tv.setTypeface(null, Typeface.BOLD);
			}
			
			ProgressBar pv = (ProgressBar)v.findViewById(R.id.progress);
			
			// Progress shows only for an unfinished download that has some amountCompleted. For
			// example, 512 of 2048 gives 512*100/2048 = 25. A totalSize of zero or less gives 0,
			// which avoids dividing by zero.
			if(c.isNull(4) && !c.isNull(2))
			{
				long totalSize = c.getLong(3);
				pv.setProgress(totalSize > 0 ? (int)(c.getLong(2)*100/totalSize) : 0);
				pv.setVisibility(View.VISIBLE);
			}
			else
				pv.setVisibility(View.GONE);
			

            ImageView iv = (ImageView)v.findViewById(com.facebook.android.R.id.button);
            iv.setVisibility(View.VISIBLE);

            // determine the file type from the url and set the icon appropriately
            String[] parts = c.getString(5).split("\\.");
            // get the file extension and compare if we are able to open it
            String ext = parts[parts.length - 1].toLowerCase();
            // Only a pdf extension sets an icon. A URL with no dot yields the whole lowercased URL
            // as ext, which does not match.
            if ("pdf".equals(ext)) {
                iv.setImageResource(R.drawable.pdf);
            }
            
            ListUtils.enforceTextSizeLimits(ctx, tv);
			return v;
		}
		
		public DownloadsListAdapter(Context ctx) {
            this.ctx = ctx;
		}
		
		@Override
		protected void finalize() throws Throwable {
			if(downloadsCursor != null)
				downloadsCursor.close();
			super.finalize();
		}
		
		/**
		 * Closing and clearing the cursor makes the next getCount or getView run the query again.
		 * notifyDataSetChanged triggers exactly those calls, so new progress values appear.
		 */
		public void refreshData() {
			if(downloadsCursor != null)
			{
				downloadsCursor.close();
				downloadsCursor = null;
			}
			this.notifyDataSetChanged();
		}
	}
}
