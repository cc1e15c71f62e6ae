/*
 * Lists documents of one type from the local documents table: all of them, those under one
 * category, or a single document by row id, chosen from the fragment arguments. Setup runs on an
 * AsyncTask. Its background step reads the arguments, logs the visit and builds the adapter from a
 * document query plus a snapshot of userDownloads keyed by document name. Its post step attaches
 * the adapter, first adding category header rows when no category or id was given. While started,
 * a one-second timer and DownloadsManager callbacks both go through the main-thread handler to
 * updateList, which reloads the download map and redraws rows.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ShowDocumentsFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {
	
	public static final String TAG = "ShowDocumentsFragment";
	private ShowDocumentsAdapter adapter;
	private String category;
	/**
	 * -1 means no single document was requested; setupList treats any value above -1 as a row-id
	 * filter.
	 */
	private long documentId = -1;
	/**
	 * Guards against adding the category headers twice; onCreateView resets it so a recreated view
	 * gets them again.
	 */
	private boolean categoriesAdded;	
	private String type;
	String disclosureIconPath;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	/**
	 * Bound to the thread that constructs the fragment; timer ticks and download callbacks post
	 * here so that updateList is started from that thread.
	 */
	Handler handler = new Handler();

	public ShowDocumentsFragment() {
		fragmentTag = "ShowDocumentsFragment";
	}
	
	private class InitializeDocumentsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			// Set up in onPreExecute so the loader, options and icon path are ready before getView
			// and addCategories use them after the background step.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			options = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		}
		
		protected Void doInBackground(Void... params) {
			Bundle extras = getArguments();
			type = extras.getString("type");
			// A category argument takes precedence, so at most one of category and documentId is
			// set from the arguments.
			if (extras.containsKey("category")) {
				category = extras.getString("category");				
			} else if (extras.containsKey("id")) {
				documentId = extras.getLong("id");
			}
			// Case-insensitive, so "Daily" or "DAILY" also selects the dailies title and log
			// label; the logged category may be null.
			if (type != null && type.toLowerCase().equals("daily")) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Dailies"));
				UserDatabase.logAction(activity, SyncEngine.localizeString(activity, "Dailies List"), category);			
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Documents"));
				UserDatabase.logAction(activity, SyncEngine.localizeString(activity, "Documents List"), category);					
			}
			// Runs off the UI thread and only builds the adapter; the adapter is attached to the
			// list in onPostExecute.
			setupList();
			return null;
		}

		public void onPostExecute(Void v) {
			// Headers are added only for the unfiltered list, and before setAdapter below, because
			// older Android ListView versions reject addHeaderView once an adapter is set.
			if ((category == null || category.length() == 0) && documentId < 0 && !categoriesAdded) {
				categoriesAdded = true;
				addCategories();
			}
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			// Once headers exist, the ListView wraps this adapter, so positions in the click
			// callbacks are read through parent.getAdapter() rather than this field.
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(ShowDocumentsFragment.this);
			lv.setOnItemLongClickListener(ShowDocumentsFragment.this);
			registerForContextMenu(lv); 
		}
		
	}
	
	
	
	/**
	 * Reset so that a view rebuilt for the same fragment instance gets its category headers again.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		categoriesAdded = false;
		return onCreateView(inflater, container, savedInstanceState, R.layout.show_documents);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Show Documents");
		init();
	}
		
	/**
	 * Built from one query row whose columns must be rowid, name and url in that order, as
	 * selected in setupList.
	 */
	class DocumentData {
		public String name;
		public String url;
		public Long rowId;
		
		public DocumentData(QueryResults results) {
			this.rowId = results.getLong(0);
			this.name = results.getString(1);
			this.url = results.getString(2);
		}
	}
	
	/**
	 * Adapter over a fixed list of documents; per-row download state is read from the fragment's
	 * downloaded map each time a row is drawn.
	 */
	private class ShowDocumentsAdapter extends BaseAdapter {

		Context ctx;
		List<DocumentData> doc;
		
		public ShowDocumentsAdapter (Context ctx, List<DocumentData> documents) {
			this.ctx = ctx;
			this.doc = documents;
		}
		
		public int getCount() {
			return doc.size();
		}

		public Object getItem(int position) {
			return doc.get(position);
		}

		public long getItemId(int position) {
			// Returns the position, not the document rowId.
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			// Recycled rows reuse their holder; the disclosure arrow image is loaded only when a
			// row view is first created.
			if (convertView == null) {
				convertView = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressRight);
				holder.progressBar.setIndeterminate(true);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			// Example: a status with completed false and amountCompleted 0 shows "Queued", the
			// spinner and no arrow; amountCompleted 512 shows "Downloading"; completed true hides
			// the caption and shows the arrow; with no status both are hidden.
			boolean showProgressBar = false;
			
			DocumentData data = doc.get(position);
			if (data != null) {
				holder.listTitle.setText(data.name);
				ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
				
				// Download state is looked up by document name, so documents that share a name
				// share a status.
				DownloadStatus status = downloaded.get(data.name);
				if (status != null && !status.completed) {
					showProgressBar = true;
					holder.arrow.setVisibility(View.GONE);
					holder.listCaption.setVisibility(View.VISIBLE);
					if (status.amountCompleted != null && status.amountCompleted > 0) {
						holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
					} else {
						holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
					}
				} else {
					holder.listCaption.setVisibility(View.GONE);
					if (status != null && status.completed) {
						holder.arrow.setVisibility(View.VISIBLE);
					} else {
						holder.arrow.setVisibility(View.GONE);
					}
				}
				// Only URLs ending in lowercase ".pdf" get the PDF icon.
				if (data.url != null && data.url.endsWith(".pdf")) {
					ImageView button = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
					button.setImageResource(R.drawable.pdf);
					button.setVisibility(View.VISIBLE);
				}
			}
			
			if (showProgressBar) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
			}
			return convertView;
		} 
	}
	
	/**
	 * Collects distinct, non-empty values from all three category levels of documents of this
	 * type; the LEFT JOIN yields null levels for uncategorised documents, and those are skipped.
	 */
	private List<String> getAllDocumentCategories() {
		List<String> categories = new ArrayList<String>();
		QueryResults documents = FMDatabase.getDatabase(activity).rawQuery("SELECT level1, level2, level3 FROM documents d LEFT JOIN documentCategories dc ON d.rowid = dc.documentId WHERE d.type = ?", new String [] { type });
		
		String category;
		while (documents.moveToNext()) {
			category = documents.getString(0);
			// Short-circuit evaluation means length() is only called when the column is not NULL.
			if (!documents.isNull(0) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}
			category = documents.getString(1);
			if (!documents.isNull(1) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}
			category = documents.getString(2);
			if (!documents.isNull(2) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}			
		}
		
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(categories);
		
		return categories;
	}
	
	/**
	 * Each category becomes a header row that opens a new instance of this fragment filtered to
	 * that category and the same type; a non-clickable separator labelled "All ..." then sits
	 * above the document rows.
	 */
	private void addCategories() {
		List<String> categories = getAllDocumentCategories();
		if (!categories.isEmpty()) {

			ListView listView = (ListView) findViewById(android.R.id.list);
			
			for (String category : categories) {
				View v = ListUtils.getListLayout(activity);
				TextView text = (TextView) v.findViewById(R.id.list_complex_title);
				text.setText(category);
				ListUtils.enforceTextSizeLimits(activity, text);
				// The tag carries the category to the click listener, which reads it from the
				// clicked view.
				v.setTag(category);
				
				View.OnClickListener clickListener = new View.OnClickListener() {
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putString("category", (String) v.getTag());				
						args.putString("type", type);
						
						ShowDocumentsFragment showDocumentsFragment = new ShowDocumentsFragment();
						showDocumentsFragment.setArguments(args);
						
						// The new fragment is pushed only when the host activity is a
						// FragmentLauncher.
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(ShowDocumentsFragment.this, showDocumentsFragment);
						}
					}
				};
				v.setOnClickListener(clickListener);
				
				listView.addHeaderView(v);
				
				ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, arrow, options);
			}

			View separator = ListUtils.getListSeparator(activity);
			TextView text = (TextView) separator.findViewById(R.id.list_header_title);
			if (type != null && type.toLowerCase().equals("daily")) {
				text.setText("All " + SyncEngine.localizeString(activity, "Show Dailies"));
			} else {
				text.setText("All " + SyncEngine.localizeString(activity, "Show Documents"));
			}
			ListUtils.enforceTextSizeLimits(activity, text);
			// optString returns an empty string when the key is missing, and Color.parseColor
			// throws IllegalArgumentException for any string it cannot parse.
			separator.setBackgroundColor(Color.parseColor(SyncEngine.getListMetrics(activity, "default").optJSONObject("section-header").optString("background-color")));
			// Swallows clicks so the separator header does nothing when tapped
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) { } };
			separator.setOnClickListener(clickListener);
			separator.setMinimumHeight(0);
			listView.addHeaderView(separator);
		}
	}
	
	private void init() {
		new InitializeDocumentsTask().execute();
	}
	
	/**
	 * Picks one of three queries. A non-empty category other than "all" matches documents in any
	 * of the three levels. Otherwise a documentId above -1 selects that single row. Otherwise
	 * every document of the type is listed. Example: category "all" falls through to the full
	 * list, since documentId is not read when a category is present.
	 */
	private void setupList() {
		String query = "SELECT DISTINCT rowid as _id, name, url FROM documents WHERE type = ? ORDER BY sortText, name";
		String [] parameters = new String [] { type };
		if (category != null && category.length() > 0 && !category.equals("all")) {
			query = "SELECT DISTINCT d.rowid as _id, d.name, d.url FROM documents d INNER JOIN documentCategories dc ON d.rowid = dc.documentId WHERE type = ? AND (dc.level1 = ? OR dc.level2 = ? OR dc.level3 = ?) ORDER BY sortText, name";
			parameters = new String [] { type, category, category, category };
		} else if (documentId > -1) {
			query = "SELECT DISTINCT rowid as _id, name, url FROM documents WHERE rowid = ?";
			parameters = new String [] { String.valueOf(documentId) };
		}
		QueryResults documentResults = FMDatabase.getDatabase(activity).rawQuery(query, parameters);
		List<DocumentData> documents = new ArrayList<DocumentData>();
		while (documentResults.moveToNext()) {
			DocumentData data = new DocumentData(documentResults);
			documents.add(data);
		} 
		
		// Initial snapshot; updateList later replaces the whole map instead of editing it.
		downloaded = new HashMap<String, ShowDocumentsFragment.DownloadStatus>();
		Cursor dl = null;
		try {
			dl = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads", null);
			while (dl.moveToNext()) {
				DownloadStatus status = new DownloadStatus();
				// Only a stored value of exactly 1 counts as completed.
				status.completed = dl.getInt(1) == 1;
				status.amountCompleted = !dl.isNull(2) ? Long.valueOf(dl.getLong(2)) : null; 
				downloaded.put(dl.getString(0), status);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (dl != null) {
				dl.close();
			}
		}

		adapter = new ShowDocumentsAdapter(activity, documents);
	}
	
	/**
	 * Callbacks may arrive on another thread; posting keeps the list refresh on the handler's
	 * thread.
	 */
	public void downloadsChanged() {
		handler.post(new Runnable() {
			public void run() {
				updateList();
			}
		});
	}	

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DocumentData data = (DocumentData) parent.getAdapter().getItem(position);
		handleDocumentAction(activity, data.url);
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final DocumentData data = (DocumentData) parent.getAdapter().getItem(position);
		Cursor c = null;
		try {
			
			// Only a completed download matching both url and name offers deletion; returning
			// false leaves the long press unconsumed.
			c = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ? AND name = ?", new String[] { data.url, data.name });
			if (!c.moveToFirst()) {
				return false;
			}
			final String downloadId = c.getString(0);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "What would you like to do?")));
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DownloadsManager.deleteDownloadedFile(downloadId, activity);
					// Refreshes rows so the arrow and status reflect the deletion.
					updateList();
				} });
			builder.show();
			return true;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		// Fires immediately and then every 1000 ms; TimerTask runs on the timer's own thread,
		// hence the post to the handler.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						updateList();
					}
				});
			} }, 0, 1000);
	}
	
	Timer timer;
	
	@Override
	public void onStop() {
		// Mirrors onStart: stops the polling and unregisters from download callbacks while the
		// fragment is not visible.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	/**
	 * Looks up the document by url and does nothing if no row matches. Menu labels and listeners
	 * are built as parallel lists, so each label's index must equal its listener's index.
	 */
	public void handleDocumentAction(final Context ctx, final String url) {
		QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT documents.serverId,  documents.url, documents.name, documents.rowId FROM documents WHERE url = ?", new String [] { url });
		if (handout.moveToFirst()) {
			
			final String documentId = handout.getString(0);
			final String permalink = handout.getString(1);
			final String name = handout.getString(2);
			
			ArrayList<String> menuItems = new ArrayList<String>();
			ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] { url });
			// Three cases: a completed download offers Open; an existing but incomplete download
			// offers neither Open nor Download; no download row offers Download.
			if (dl.moveToFirst()) {
				if (!dl.isNull(0) && dl.getInt(0) == 1) {
					final String path = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open"));
					listeners.add(new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
						try {
							UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
						} catch (Exception ex) { }
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							File file = new File(path);
							// The file is always opened with the PDF MIME type; if starting the
							// chooser throws, an alert asks the user to install a viewer.
							i.setDataAndType(Uri.fromFile(file), "application/pdf");
							disableSplashScreen();
							ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
						} catch (Exception ex) {
							new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found")).setMessage(
									SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type.")).setNegativeButton(
											SyncEngine.localizeString(ctx, "OK", "OK"), null).create().show();
							
						} } });
				}
			} else {
				menuItems.add(SyncEngine.localizeString(ctx, "Download"));
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The download is queued and the list refreshed only after connectivity is
						// confirmed.
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							public void onConnectionEstablished() {
								UserDatabase.logAction(ctx, "Downloading Show Document", documentId);
								DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url);
								updateList();
							}
						});
					} });
			}
			dl.close();	
			
			menuItems.add(SyncEngine.localizeString(ctx, "Email"));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Show Document", documentId);					
					disableSplashScreen();
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Uri.encode escapes the name and url, so a space becomes %20 in the mailto
					// subject and body.
					i.setData(Uri.parse("mailto:?subject="+Uri.encode(name)+"&body="+Uri.encode(permalink)));
					ctx.startActivity(i);
				} });
			
			// The notes option is shown unless the feature is configured off, since the default
			// passed is true.
			if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, documentId, "document"));
				listeners.add(new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
					disableSplashScreen();
					PDFViewer.handlePDFAction(ctx, documentId, "document");
				} });
			}
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
	}
	
	/**
	 * Replaced as a whole by setupList and updateList, never changed in place; read by getView on
	 * the UI thread.
	 */
	private Map<String, DownloadStatus> downloaded;
	
	class DownloadStatus {
		public boolean completed;
		/**
		 * Null when the amountCompleted column is NULL, which getView treats the same as zero
		 * progress.
		 */
		public Long amountCompleted;
	}
			
	/**
	 * Rebuilds the download map in the background, then redraws the visible rows without replacing
	 * the adapter. The new map is filled off the UI thread and swapped in on it.
	 */
	public void updateList() {
		// Uses the same query and mapping as setupList, but only the status map is rebuilt; the
		// document list and adapter stay unchanged.
		new AsyncTask<Void, Void, Void>() {
			Map<String, DownloadStatus> fresh;
			protected Void doInBackground(Void... params) {
				fresh = new HashMap<String, ShowDocumentsFragment.DownloadStatus>();
				Cursor dl = null; 
				try {
					dl = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads", null);
					while (dl.moveToNext()) {
						DownloadStatus status = new DownloadStatus();
						status.completed = dl.getInt(1) == 1;
						status.amountCompleted = !dl.isNull(2) ? Long.valueOf(dl.getLong(2)) : null; 
						fresh.put(dl.getString(0), status);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (dl != null) {
						dl.close();
					}
				}
				return null;
			}
			public void onPostExecute(Void nothing) {
				// Swapped on the UI thread after the map is complete, so getView never reads a
				// half-filled map; invalidateViews redraws visible rows, and the null check covers
				// a view that is no longer there.
				downloaded = fresh;
				ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				if (lv != null) {
					lv.invalidateViews();
				}
			}
		}.execute();
	}
}
