/*
 * Shows the download list from a cursor over userDownloads that the inner adapter opens lazily and
 * drops on every refresh, so the next getCount or getView runs the query again. The one-second
 * Timer and DownloadsManager's callbacks both go through downloadsChanged, which posts refresh to
 * the handler's thread. Taps and long presses receive the row's rowid as the item id and act on
 * that row directly. onStart registers the listener and starts the timer, and onStop undoes both.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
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

/**
 * Lists the files queued with DownloadsManager (user table userDownloads), newest attempt first,
 * with their progress. A finished file opens on tap, a failed one (status 2) is queued again, and
 * a long press offers to delete the download and its file. While started, the list refreshes every
 * second and whenever DownloadsManager reports a change.
 */
public class DownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DownloadsManager.DownloadListener {
	public static final String TAG = "DownloadsFragment";
	/**
	 * Created with the creating thread's looper; downloadsChanged posts through it so the adapter
	 * and views are changed there rather than on the Timer or download thread.
	 */
	Handler handler = new Handler();
	/**
	 * Non-null only between onStart and onStop.
	 */
	Timer timer;
	DownloadsListAdapter adapter;

	public DownloadsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.downloads);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Downloads");
		setActionBarTitle(SyncEngine.localizeString(activity, "Downloads"));
		adapter = new DownloadsListAdapter(activity);
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		((TextView) parentView.findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "No Downloads"));
		// The first getCount here runs the adapter's query.
		updateEmptyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		timer = new Timer();
		// The first run is one second after start, then once a second; it runs on the Timer's own
		// thread, hence the call through downloadsChanged.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				downloadsChanged();
			}
		}, 1000, 1000);
	}

	@Override
	public void onStop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	/**
	 * Called from the timer and from the download thread, so the refresh is posted to the UI
	 * thread.
	 */
	@Override
	public void downloadsChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		if (adapter != null) {
			// The list then calls getCount and getView again, which reopen the cursor and pick up
			// added, removed or progressed rows.
			adapter.refreshData();
			updateEmptyView();
		}
	}

	private void updateEmptyView() {
		TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
		// The "No Downloads" text is toggled by hand here from the row count, so every change to
		// the data must be followed by this call.
		empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the rowid the adapter exposes as item id, so the tap reads the row's current state
		// rather than the list's cursor.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, status, localPath, url FROM userDownloads WHERE rowid = ?",
				new String[] { Long.toString(id) });
		try {
			if (!c.moveToFirst()) {
				return;
			}
			// Completed wins over status; NULL in either column counts as no; queued or running
			// rows do nothing on tap.
			if (!c.isNull(0) && c.getInt(0) == 1) {
				openFile(c.getString(2), c.getString(3));
			} else if (!c.isNull(1) && c.getInt(1) == 2) {
				DownloadsManager.restartDownload(activity, id);
			}
		} finally {
			c.close();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "What would you like to do?"))
			.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DownloadsManager.deleteDownloadedFile(Long.toString(id), activity);
					// Refreshing right away removes the row without waiting for the next timer
					// tick.
					refresh();
				}
			})
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
			.show();
		// Returning true consumes the long press so no item click follows it.
		return true;
	}

	private void openFile(String path, String url) {
		// The type comes from the URL's extension, not the local path: a URL ending "Guide.PDF"
		// gives "PDF", lowercased to "pdf", so "application/pdf"; with an unknown extension the
		// lookup gives null and the fallback below also uses "application/pdf".
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		String type = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()) : null;
		UserDatabase.logAction(activity, "Opening Download", url);
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(new File(path)), type != null ? type : "application/pdf");
			startActivity(Intent.createChooser(i, SyncEngine.localizeString(activity, "Open")));
		} catch (Exception e) {
			new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"))
				.setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
				.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK"), null)
				.create().show();
		}
	}

	private class DownloadsListAdapter extends BaseAdapter {
		Context ctx;
		Cursor downloadsCursor;

		DownloadsListAdapter(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * One cursor serves all positions until refreshData closes it.
		 */
		private Cursor getCursor() {
			if (downloadsCursor == null) {
				// Rows without lastAttempt get Integer.MAX_VALUE seconds in milliseconds, so in
				// descending order they sort before every attempted row.
				downloadsCursor = UserDatabase.getDatabase(ctx).rawQuery(
						"SELECT rowid AS _id, name, owningName, amountCompleted, totalSize, completed, status, url FROM userDownloads ORDER BY coalesce(lastAttempt, 2147483647000) DESC", null);
			}
			return downloadsCursor;
		}

		public int getCount() {
			return getCursor().getCount();
		}

		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getLong(0);
		}

		public long getItemId(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getLong(0);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows carry the previous row's state, so each view below is set both visible
			// and hidden as the row requires.
			View v = convertView != null ? convertView : ListUtils.getListLayout(ctx);
			Cursor c = getCursor();
			c.moveToPosition(position);
			boolean completed = !c.isNull(5) && c.getInt(5) == 1;

			TextView title = (TextView) v.findViewById(R.id.list_complex_title);
			title.setText(c.getString(1));
			ListUtils.enforceTextSizeLimits(ctx, title);

			// Finished rows name what the file belongs to; unfinished rows tell their state.
			String caption;
			if (completed) {
				caption = c.getString(2);
			} else if (!c.isNull(6) && c.getInt(6) == 2) {
				caption = SyncEngine.localizeString(ctx, "Download failed, tap to retry");
			} else if (!c.isNull(3) && c.getLong(3) > 0) {
				caption = SyncEngine.localizeString(ctx, "Downloading");
			} else {
				caption = SyncEngine.localizeString(ctx, "Queued");
			}
			TextView captionView = (TextView) v.findViewById(R.id.list_complex_caption);
			captionView.setText(caption);
			captionView.setVisibility(caption != null && caption.length() > 0 ? View.VISIBLE : View.GONE);
			ListUtils.enforceTextSizeLimits(ctx, captionView);

			ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
			if (!completed && !c.isNull(3)) {
				long totalSize = c.getLong(4);
				// Computed in long before the cast: 250000 of 1000000 gives 25; a totalSize of 0
				// gives 0 rather than dividing by zero.
				progress.setProgress(totalSize > 0 ? (int) (c.getLong(3) * 100 / totalSize) : 0);
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}

			ImageView icon = (ImageView) v.findViewById(com.facebook.android.R.id.button);
			String url = c.getString(7);
			// Matches the extension regardless of case, so ".PDF" also gets the icon.
			if (url != null && url.toLowerCase().endsWith(".pdf")) {
				icon.setImageResource(R.drawable.pdf);
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			return v;
		}

		public void refreshData() {
			if (downloadsCursor != null) {
				// Closed before dropping the reference so the old cursor's resources are released;
				// getCursor opens a new one on demand.
				downloadsCursor.close();
				downloadsCursor = null;
			}
			notifyDataSetChanged();
		}
	}
}
