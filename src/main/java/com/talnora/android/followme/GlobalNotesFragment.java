/*
 * Shows every user note from three note tables on one searchable, filterable screen, grouped into
 * a "recent" section and one section per note type. Each resume calls populateNoteList, which sets
 * up the search box and then filterList. filterList runs a NoteSearchTask: its background step
 * unions the three tables, turns the rows into UniversalNote objects through buildNoteList and
 * builds a sectioned adapter, and its UI step installs that adapter and restores the saved scroll
 * position. The filter popup edits selectedFilterTypes and reruns the task, while the task adds
 * each newly seen note type to availableFilterTypes and rebuilds the popup's items. Tapping a row
 * goes to openNote, and the button in a row goes to openAssociatedObject.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

public class GlobalNotesFragment extends TimedSearchableListFragment {
	public static final String TAG = "GlobalNotesFragment";

	/**
	 * Written on the UI thread in onPreExecute and read in doInBackground; null means no search
	 * condition is added.
	 */
	private String searchTerm;
	/**
	 * Both the filter popup's adapter and its click handler index this array, so a click position
	 * always names the row that was drawn. onPostExecute rebuilds it from availableFilterTypes
	 * when their sizes differ.
	 */
	private String[] availableFilterTypesArray = new String[] {
			"all",
			"recent"
	};
	private ImageView overflowMenuIcon;
	/**
	 * Only one task is kept. filterList replaces it before each run and cancelSearch cancels it.
	 */
	NoteSearchTask searchTask;
	private ImageView filterMenuIcon;
	private ListPopupWindow filterPopup;
	/**
	 * Only grows: the constructor seeds it and doInBackground appends each note type it has not
	 * seen before.
	 */
	private ArrayList<String> availableFilterTypes;
	/**
	 * Holds either just "all" or a set of specific types. It can become empty when the last
	 * specific type is toggled off, and then no section passes the checks in doInBackground.
	 */
	private ArrayList<String> selectedFilterTypes;
	/**
	 * Saved in onPause and applied after each search, so returning to the screen keeps the same
	 * first visible row.
	 */
	private int previousScrollPosition = 0;
	private JSONObject listMetrics;
	private ListView notesListView;
	
	/**
	 * Seeded with the same two entries as availableFilterTypesArray, so onPostExecute keeps the
	 * initial popup items until a search finds a new note type.
	 */
	public GlobalNotesFragment() {
		fragmentTag = TAG;
		this.availableFilterTypes = new ArrayList<String>();
		this.availableFilterTypes.add("all");
		this.availableFilterTypes.add("recent");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must run before any search or popup drawing, because both read selectedFilterTypes.
		// Starting with only "all" shows every section.
		resetSelectedFilterTypes();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTimedAction("Global Notes");
		setSearchBoxHint(SyncEngine.localizeString(activity, "Notes", "Notes"));
		setActionBarTitle(SyncEngine.localizeString(activity, "Notes", "Notes"));
		helpManager.trigger("ch_tmpl_note_list");

		// The query reruns on every resume, so notes changed on other screens appear when the user
		// comes back.
		populateNoteList();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The view is null if the fragment pauses before any search has finished.
		if (notesListView != null)
			previousScrollPosition = notesListView.getFirstVisiblePosition();
	}
	
	public void populateNoteList() {
		listMetrics = SyncEngine.getListMetrics(activity, "default");
		// The search UI is prepared first; the search then uses whatever text the search box
		// holds.
		initSearchUI(listMetrics);
		
		filterList();
	}

	@Override
	public void filterList() {
		// An AsyncTask instance can execute only once, so a missing or finished task is replaced.
		// A task that is still running or pending is cancelled and replaced too, so execute is
		// always called on a task that has never started, and a cancelled task does not reach
		// onPostExecute, leaving the latest search to fill the list.
		if (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED)
			searchTask = new NoteSearchTask();

		if (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING) {
			searchTask.cancel(true);
			searchTask = new NoteSearchTask();
		}

		searchTask.execute();
	}

	@Override
	public void cancelSearch() {
		super.cancelSearch();
		
		// Only a task that has not finished is cancelled; a finished task has already delivered
		// its list.
		if (searchTask != null)
			if (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING) 
				searchTask.cancel(true);
	}

	/**
	 * Gives the same state as choosing "all" in the filter popup.
	 */
	private void resetSelectedFilterTypes() {
		selectedFilterTypes = new ArrayList<String>();
		selectedFilterTypes.add("all");
	}

	/**
	 * Reads columns by position, so this order must match the SELECT lists in doInBackground:
	 * rowid, linkedName, linkedId, date, evernoteRef, notes, noteType, handoutType, owningId.
	 * Names for map and handout notes come from FMDatabase lookups. The cursor is closed once
	 * every row is read.
	 */
	private ArrayList<UniversalNote> buildNoteList(Cursor notesCursor) {
		// Non-handout dates are stored as a number whose digits follow this pattern, from a
		// two-digit year down to minutes, and are read in the device's time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
		dateFormat.setTimeZone(TimeZone.getDefault());
		ArrayList<UniversalNote> noteList = new ArrayList<GlobalNotesFragment.UniversalNote>();
		
		while (notesCursor.moveToNext()) {
			UniversalNote newNote = new UniversalNote(activity);
			newNote.id = notesCursor.getInt(0);
			newNote.linkedName = notesCursor.getString(1);
			newNote.linkedId = notesCursor.getString(2);
			Long modifiedDate = notesCursor.getLong(3);
			newNote.evernoteRef = notesCursor.getString(4);
			newNote.noteText = notesCursor.getString(5);
			newNote.noteType = notesCursor.getString(6);
			newNote.handoutType = notesCursor.getString(7);
			// The owningId column is kept here and, for the three handout types looked up below,
			// is replaced by the linked object's serverId.
			newNote.linkedHandoutObjectId = notesCursor.getString(8);

			// If parsing fails, the stack trace is printed and modifiedDate falls back to the epoch.
			// compareTo and the row date format both read it later.
			try{
				newNote.modifiedDate = dateFormat.parse(modifiedDate.toString());
			} catch (Exception ex){
				ex.printStackTrace();
				newNote.modifiedDate = new Date(0);
			}
			
			// Map notes have a placeId and we need the map id and name. 
			// If it's a handout we need the handout name and the connected object name.
			if (newNote.noteType.equals("map")) {
				QueryResults placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM places WHERE rowid = ?", 
										new String[]{ newNote.linkedId });

				// For a map note, linkedId holds the places rowid and is replaced by the place's
				// serverId, which openAssociatedObject puts into the map URI. If no place row
				// matches, the rowid and the empty name remain.
				if (placeCursor.moveToNext()) {
					newNote.linkedName = placeCursor.getString(0);
					newNote.linkedId = placeCursor.getString(1);
				}
			}
			else if (newNote.noteType.equals("handout")) {
				// The handout's own id must parse as a long, or NumberFormatException ends the
				// whole search.
				newNote.linkedName = UserDatabase.getHandoutName(activity, Long.parseLong(newNote.linkedId), newNote.handoutType, FMDatabase.getDatabase(activity));
				// Handout dates are stored in seconds rather than the pattern above, so this
				// overwrites the parsed value: 1500 seconds becomes 1,500,000 milliseconds.
				newNote.modifiedDate = new Date((modifiedDate * 1000));
				QueryResults linkedObjectCursor = null;
				// Any other handoutType, such as "document", leaves the cursor null, so
				// linkedHandoutObjectName stays null and the id stays the owningId.
				switch (newNote.handoutType) {
					case "exhibitor":
						linkedObjectCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM exhibitors WHERE rowid = ?", 
								new String[]{ newNote.linkedHandoutObjectId });
						break;
					case "session":
						// The join with schedules makes the stored id a schedule serverId; if a
						// session has several schedules, only the first returned row is read.
						linkedObjectCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT title, schedules.serverId FROM sessions JOIN schedules ON schedules.sessionId = sessions.rowid WHERE sessions.rowid = ?", 
								new String[]{ newNote.linkedHandoutObjectId });
						break;
					case "product":
						linkedObjectCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM products WHERE rowid = ?", 
								new String[]{ newNote.linkedHandoutObjectId });
						break;
				}
				
				if (linkedObjectCursor != null && linkedObjectCursor.moveToNext()) {
					newNote.linkedHandoutObjectName = linkedObjectCursor.getString(0);
					newNote.linkedHandoutObjectId = linkedObjectCursor.getString(1);
				}
			}
			
			// Notes without a usable name are labelled by their localized note type.
			if (newNote.linkedName == null || newNote.linkedName.isEmpty())
				newNote.linkedName = SyncEngine.localizeString(activity, newNote.noteType, newNote.noteType);

			noteList.add(newNote);
		}
		
		notesCursor.close();
		
		return noteList;
	}

	private void openNote(AdapterView<?> parentView, int position) {
		UserDatabase.logAction(activity, "Note opened from Notes List");
		// The item comes from the adapter of the clicked list and must be a UniversalNote for the
		// cast to hold.
		final UniversalNote currentNote = (UniversalNote) parentView.getAdapter().getItem(position);

		if (currentNote.noteType.equals("handout")) {
			// The cast throws when the activity is not a ScreenRendererActivity; the exception is
			// caught and printed so the document still opens.
			try {
				((ScreenRendererActivity)activity).disableSplashScreen();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			PDFViewer.handlePDFAction(activity, Long.parseLong(currentNote.linkedId), currentNote.handoutType);
		} else {
			// Notes linked to Evernote get a dialog when Evernote use is on; every other
			// non-handout note opens in NotesFragment.
			if (Utils.useEvernote(activity) && currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
		        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		        alertDialog.setTitle(SyncEngine.localizeString(activity, "Open Evernote?", "Open Evernote?"));
		        alertDialog.setMessage(SyncEngine.localizeString(activity, "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)", "Do you want to open this note, or unlink this Evernote from the app.  (The note will not be deleted from Evernote.)")); 
		        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, SyncEngine.localizeString(activity, "OPEN", "OPEN"), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
						Utils.openEvernote(activity, null, currentNote.noteType, currentNote.linkedId, currentNote.linkedName, String.valueOf(currentNote.id), null, null);
		           	}});
		        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, SyncEngine.localizeString(activity, "UNLINK EVERNOTE", "UNLINK EVERNOTE"), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		           		// The table follows the note type because map notes come from userMapNotes
		           		// and their id is that table's rowid. Handouts never reach this dialog.
		           		// The list is rebuilt afterwards so the unlinked row disappears.
		           		if( currentNote.noteType.equals("map") ) {
		           			UserDatabase.getDatabase(activity).execSQL("DELETE FROM userMapNotes WHERE rowid = ?", new String[]{ String.valueOf(currentNote.id) });
		           		} else {
		           			UserDatabase.getDatabase(activity).execSQL("DELETE FROM userNotes WHERE rowid = ?", new String[]{ String.valueOf(currentNote.id) });
		           		}
		           		dialog.dismiss();
		           		populateNoteList();
		           	}});
		        alertDialog.show();
			} else {
				Fragment fragment = new NotesFragment();
				Bundle args = new Bundle();
				// The note's rowid is passed as both mapNoteId and noteId. The fragment is added
				// only when the activity implements FragmentLauncher, and it is then cast to
				// PanesActivity.
				args.putString("linkedId", currentNote.linkedId);
				args.putString("linkedName", currentNote.linkedName);
				args.putString("type", currentNote.noteType);
				args.putString("mapNoteId", String.valueOf(currentNote.id));
				args.putString("noteId", String.valueOf(currentNote.id));
				fragment.setArguments(args);
				if(activity!=null && activity instanceof FragmentLauncher)
					((PanesActivity)activity).addFragment(this,fragment);
			}
		}
	}

	private void openAssociatedObject(UniversalNote noteClicked)
	{
		// Builds an in-app URI from the app's scheme for each note type. For map notes, linkedId
		// already holds the place serverId set in buildNoteList. Types not listed here, such as
		// "general", do nothing, and the row button is hidden for "general".
		switch (noteClicked.noteType) {
			case "exhibitor": {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + noteClicked.linkedId), this);
				break;
			}
			case "event": {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + noteClicked.linkedId), this);
				break;
			}
			case "map": {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://map?map=" + noteClicked.linkedId), this);
				break;
			}
			case "handout": {
				// Document handouts open the file itself. The other handout types open their
				// linked object by the serverId fetched in buildNoteList, and sessions use the
				// event URI.
				if (noteClicked.handoutType.equals("document"))
					PDFViewer.handlePDFAction(activity, Long.parseLong(noteClicked.linkedId), noteClicked.handoutType);
				else {
					switch (noteClicked.handoutType) {
						case "session": {
							PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://event?event=" + noteClicked.linkedHandoutObjectId), this);
							break;
						}
						case "exhibitor": {
							PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + noteClicked.linkedHandoutObjectId), this);
							break;
						}
						case "product": {
							PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://product?product=" + noteClicked.linkedHandoutObjectId), this);
							break;
						}
					}
				}
	
				
				break;
			}
			case "friend": {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://friend?id=" + noteClicked.linkedId), this);
				break;
			}
			case "lead": {
				// Leads open LeadDetailFragment directly with the badge id instead of going
				// through a URI.
				Bundle args = new Bundle();
				args.putString("badgeId", noteClicked.linkedId);
				LeadDetailFragment nextFrag = new LeadDetailFragment();
				nextFrag.setArguments(args);
			
				addFragment(nextFrag);
				
				break;
			}
			case "meeting": {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://meetingNote?meetingid=" + noteClicked.linkedId), this);
				break;
			}
			case "ar_meeting": {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://arMeeting?meetingId=" + noteClicked.linkedId), this);
				break;
			}
		}
	}

	/**
	 * One list row from any of the three note tables; buildNoteList fills every field.
	 */
	private class UniversalNote extends SortableListData {
		public int id;
		public String linkedName;
		public String linkedId;
		public Date modifiedDate;
		public String evernoteRef;
		public String noteText;
		public String noteType;
		public String handoutType;
		public String linkedHandoutObjectId;
		public String linkedHandoutObjectName;

		public UniversalNote(Context ctx) {
			super(ctx);
		}
		
		@Override
		public int compareTo(SortableListData other) {
			if (other instanceof UniversalNote) {
				// The receiver and argument are swapped so that sorting puts the newest note
				// first: for an older this and a newer other, newer.compareTo(older) is positive,
				// so this sorts after other. Items that are not UniversalNote use the parent's
				// ordering.
				return ((UniversalNote)other).modifiedDate.compareTo(modifiedDate);
			} else {
				return super.compareTo(other);
			}
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// The notes menu icon is added before the filter icon.
		menuItems.add(getNotesOverflowMenu());
		menuItems.add(getFilterOverflowPopupMenu(availableFilterTypesArray));
	}

	private ImageView getNotesOverflowMenu() {
		// The icon view is created once and reused. Item 0 emails the show summary and item 1
		// opens a new note.
		if (overflowMenuIcon == null) 
			overflowMenuIcon = new ImageView(activity);

		ImageView overflowIcon = getBaseOverflowMenu(overflowMenuIcon, new String[] {
				SyncEngine.localizeString(activity, "Email My Show Summary", "Email My Show Summary"),
				SyncEngine.localizeString(activity, "Add Note", "Add Note")
		}, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (position == 0) {
					Utils.emailShowSummary(activity);
				} else {
					Fragment fragment = new NotesFragment();
					Bundle args = new Bundle();
					// Starts a "general" note with no linked object and no note id.
					args.putString("linkedId", "");
					args.putString("linkedName", "");
					args.putString("noteId", "");
					args.putString("type", "general");
					fragment.setArguments(args);
					if(activity!=null && activity instanceof FragmentLauncher)
						((PanesActivity)activity).addFragment(GlobalNotesFragment.this,fragment);
				}
			}
		});
		

		overflowIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.share));

		return overflowIcon;
	}

	private ImageView getFilterOverflowPopupMenu(String[] filterMenuItems) {
		// The icon is reused but a new popup is built on each call. LinearLayout.LayoutParams
		// takes pixels, so the icon is 24 by 24 pixels, not density-scaled units.
		if (filterMenuIcon == null) 
			filterMenuIcon = new ImageView(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24,24);
		filterMenuIcon.setLayoutParams(layoutParams);

		filterPopup = new ListPopupWindow(activity);

		filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, filterMenuItems));

		filterMenuIcon.setTag("FilterOverflow");

		filterMenuIcon.setImageDrawable(listPopoutMenuIcon);
		filterPopup.setAnchorView(filterMenuIcon);
		int width = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
		filterPopup.setWidth(width);
		filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		filterPopup.setModal(true);
		filterPopup.setVerticalOffset(20);


		filterMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPopup.show();
			}
		});

		filterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing "all" clears every other choice. A specific type removes "all" and then
				// toggles itself. Starting from [all], tapping "recent" gives [recent], and
				// tapping it again gives [] with every section hidden.
				if (availableFilterTypesArray[position].equals("all")) {
					selectedFilterTypes = new ArrayList<String>();
					selectedFilterTypes.add("all");
				} else {
					selectedFilterTypes.remove("all");
					if (selectedFilterTypes.contains(availableFilterTypesArray[position]))
						selectedFilterTypes.remove(availableFilterTypesArray[position]);
					else
						selectedFilterTypes.add(availableFilterTypesArray[position]);
				}

				// Joins the choices for the action log: [recent, map] becomes "recent,map".
				String filterTypesCSV = "";
				for (int i=0; i < selectedFilterTypes.size(); i++) {
					filterTypesCSV += selectedFilterTypes.get(i);
					if (i != selectedFilterTypes.size() - 1) {
						filterTypesCSV += ",";
					}
				}

				UserDatabase.logAction(activity, "Notes List Filters Applied", filterTypesCSV);
				// Redraws the popup rows so their check marks follow the new selection before the
				// list is searched again.
				filterPopup.getListView().invalidateViews();
				filterList();
			}
		});

		return filterMenuIcon;
	}

	/**
	 * Draws each filter choice with a localized title and a check mark that reflects
	 * selectedFilterTypes.
	 */
	private class NoteFilterOverflowAdapter extends ArrayAdapter<String> {
		private Context ctx;
		private int resource;
		private String[] objects;

		public NoteFilterOverflowAdapter(Context context, int resource,
				String[] objects) {
			super(context, resource, objects);
			this.ctx = context;
			this.resource = resource;
			this.objects = objects;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			View row = cv;
			ListViewHolder holder;
			// Rows are recycled: the holder is built once per inflated row and reused from its tag
			// afterwards.
			if (cv == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = inflater.inflate(resource, parent, false);

				holder = new ListViewHolder();
				holder.listTitle = (TextView)row.findViewById(R.id.tvTitle);
				holder.listImage = (ImageView)row.findViewById(com.evernote.androidsdk.R.id.checkbox);

				row.setTag(holder);
			} else {
				holder = (ListViewHolder)row.getTag();
			}

			String title;
			// "all", "recent" and "general" use their own name as the key. "ar_meeting" is shown
			// as meeting. Any other type is pluralized: "exhibitor" uses key "%%exhibitors%%" with
			// fallback "exhibitors" and shows "Exhibitors"; capitalizeFully lowercases every
			// letter except the first in each word.
			switch (objects[position].toLowerCase()) {
				case "all":
				case "recent":
				case "general":
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "%%", objects[position]));
					break;
				case "ar_meeting":
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "meeting", "meeting")); 
					break;
				default:
					title = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + objects[position] + "s%%", objects[position] + "s")); 
			}

			holder.listTitle.setText(title);

			// When "all" is selected only the "all" row is checked, even though every section is
			// shown.
			if (selectedFilterTypes.contains("all")) {
				if (objects[position].equals("all"))
					holder.listImage.setImageResource(R.drawable.checked);
				else
					holder.listImage.setImageResource(R.drawable.unchecked);
			} else {
				if (selectedFilterTypes.contains(objects[position]))
					holder.listImage.setImageResource(R.drawable.checked);
				else
					holder.listImage.setImageResource(R.drawable.unchecked);
			}

			return row;
		}
	}


	/**
	 * Runs one search: onPreExecute captures the query text and shows progress, doInBackground
	 * builds the sectioned adapter, and onPostExecute installs it and hides progress.
	 */
	protected class NoteSearchTask extends AsyncTask<Void, Integer, ListAdapter> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the text view is read here and the background step reads
			// only the stored field. Empty text becomes null, meaning no search.
			searchTerm = etSearchText.getText().toString();
			if( searchTerm != null && searchTerm.isEmpty() )
				searchTerm = null;
			searchProgress.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.VISIBLE);
			searchHelp.setVisibility(View.GONE);
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			SQLiteDatabase db = UserDatabase.getDatabase(activity);
			
			//Construct the queries
			QueryBuilder notesQuery = new QueryBuilder("SELECT rowid, linkedName, linkedId, date, evernoteRef, notes, noteType, '' AS handoutType, '' AS owningId, " +  
					" CASE noteType " +
					" WHEN 'exhibitor' THEN 0" + 
					" WHEN 'event' THEN 1" + 
					" WHEN 'map' THEN 2" + 
					" WHEN 'handout' THEN 3" + 
					" WHEN 'general' THEN 4" + 
					" WHEN 'lead' THEN 5" + 
					" WHEN 'meeting' THEN 6" + 
					" WHEN 'ar_meeting' THEN 7" +
					" WHEN 'friend' THEN 8 " +
					" END AS typeOrder ");
			notesQuery.addFrom("userNotes");
			
			QueryBuilder mapNotesQuery = new QueryBuilder("SELECT rowid, '' AS linkedName, placeId AS linkedId, date, evernoteRef, notes, 'map' AS noteType, '' AS handoutType, '' AS owningId, 2 AS typeOrder ");
			mapNotesQuery.addFrom("userMapNotes");
			
			QueryBuilder handoutQuery = new QueryBuilder("SELECT rowid, '' AS linkedName, handoutId AS linkedId, date, NULL AS evernoteRef, notes, 'handout' AS noteType, type AS handoutType, owningId, 3 as typeOrder ");
			handoutQuery.addFrom("userHandoutNotes");
			
			BooleanSearch searchParser = new BooleanSearch();
			searchParser.setSearchString(searchTerm);
			List<String> paramList = new ArrayList<String>();
			String[] queryParams = searchParser.getQueryParams();
			// Each condition is added with its own copy of the parameters, bound in the order
			// added: two for notes, one for handouts, two for map notes, then the map ids. This
			// matches the order in which the queries are joined below, so reordering either one
			// misbinds the parameters. How QueryBuilder combines conditions is decided by that
			// class.
			if (searchTerm != null &&  queryParams.length > 0 ) {
				notesQuery.append("(" +  searchParser.getQuery("UPPER(notes)") + ")");
				QueryBuilder.addParams(paramList, queryParams);

				notesQuery.append("(" +  searchParser.getQuery("UPPER(linkedName)") + ")");
				QueryBuilder.addParams(paramList, queryParams);

				handoutQuery.append("(" +  searchParser.getQuery("UPPER(notes)") + ")");
				QueryBuilder.addParams(paramList, queryParams);

				mapNotesQuery.append("(" +  searchParser.getQuery("UPPER(notes)") + ")");
				QueryBuilder.addParams(paramList, queryParams);

				mapNotesQuery.append("(" +  searchParser.getQuery("UPPER(linkedName)") + ")");
				QueryBuilder.addParams(paramList, queryParams);

				// Map notes also match when their place name matches the search. One placeholder
				// is generated for each place id returned.
				List<String> mapIds = UniversalSearchFragment.searchMapNames(activity, searchParser);
				if (mapIds.size() > 0) {
					int mapIdCount = mapIds.size();
					mapNotesQuery.append(" linkedId IN (" +  Utils.createQueryPlaceholders(mapIdCount) + ") ");
					QueryBuilder.addParams(paramList,mapIds.toArray(new String[mapIdCount]));
				}

			}

			Cursor notesCursor = null;
			List<UniversalNote> noteList;
			try {
				StringBuilder query = new StringBuilder();
				query.append(notesQuery.getQuery());
				// UNION ALL keeps every row with no dedupe. The rows are then ordered by
				// typeOrder so each note type forms one run.
				query.append(" UNION ALL ");
				query.append(handoutQuery.getQuery());
				query.append(" UNION ALL ");
				query.append(mapNotesQuery.getQuery());
				query.append(" ORDER BY typeOrder");
				String[] arguments = paramList.toArray(new String[paramList.size()]);
				notesCursor = db.rawQuery(query.toString(), arguments);
				// buildNoteList already closes the cursor; the finally block also closes it when
				// reading throws.
				noteList = buildNoteList(notesCursor);	
			}
			finally {
				if (notesCursor!= null) 
					notesCursor.close();
			}


			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

			resetPreviousSection();

			String noteType = "recent";
			String noteTypeTitle = SyncEngine.localizeString(activity, "Recent Notes", "Recent Notes");

			//Grab the ten most recent ones
			ArrayList<UniversalNote> currentList = new ArrayList<GlobalNotesFragment.UniversalNote>();
			// A copy is sorted so that noteList keeps its typeOrder order for the section loop.
			// With 14 notes, only the 10 newest stay in the recent section.
			currentList.addAll(noteList);
			Collections.sort(currentList);
			if (currentList.size() > 10) {
				currentList = new ArrayList<GlobalNotesFragment.UniversalNote>(currentList.subList(0, 10));
			}

			// The recent section is shown only when it is allowed by the filter and not empty. Its
			// notes also appear again in their own type sections.
			if ((selectedFilterTypes.contains("all") || selectedFilterTypes.contains(noteType)) && currentList.size() > 0) {
				adapter.addSection(noteTypeTitle, new NoteListAdapter(activity, currentList));
			}

			// Sort all of the data into sections
			currentList = new ArrayList<GlobalNotesFragment.UniversalNote>();

			// Sections are cut every time the note type changes in query order. The rows are
			// ordered by typeOrder, so each type gives one section. New types are also added here
			// to the filter choices.
			for (final UniversalNote currentNote : noteList) {
				// noteType starts as "recent", which no row carries, so the first note always
				// starts a run, and the empty list at that point adds no section. For rows
				// exhibitor, exhibitor, map, the map row flushes "Exhibitor Notes" with two notes,
				// and the last run is flushed after the loop.
				if (!currentNote.noteType.equalsIgnoreCase(noteType)) {
					if (!availableFilterTypes.contains(currentNote.noteType)) {
						availableFilterTypes.add(currentNote.noteType);
					}

					if (!currentList.isEmpty()) {
						if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(noteType))
							adapter.addSection(noteTypeTitle, new NoteListAdapter(activity, currentList));

						currentList = new ArrayList<GlobalNotesFragment.UniversalNote>();
					}
					
					noteType = currentNote.noteType;
					String noteTypeName = noteType;
					if (currentNote.noteType.equals("ar_meeting")) {
						noteTypeName = "meeting";
					}
					
					// For "map", the key is "%%map%% Notes" with fallback "map Notes", which is
					// shown as "Map Notes".
					noteTypeTitle = WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + noteTypeName + "%% Notes", noteTypeName + " Notes"));
				}

				currentList.add(currentNote);
			}

			// The loop flushes a run only when the type changes, so the final run is added here.
			if (!currentList.isEmpty()) {
				if (selectedFilterTypes.contains("all") || selectedFilterTypes.contains(noteType))
					adapter.addSection(noteTypeTitle, new NoteListAdapter(activity, currentList));
			}

			return adapter;
		}

		@Override
		protected void onPostExecute(ListAdapter result) {
			// Runs on the UI thread. The click listener is attached again to each new adapter.
			notesListView = (ListView) parentView.findViewById(android.R.id.list);
			notesListView.setAdapter(result);

			notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					openNote(parent, position);
				}
			});

			// availableFilterTypes only grows, so a size difference means new note types were
			// found. filterPopup must already exist, which happens once populateActionBarMenuItems
			// has built the filter icon.
			if (!(availableFilterTypesArray.length == availableFilterTypes.size())) {
				availableFilterTypesArray = new String[availableFilterTypes.size()];
				for (int i = 0; i < availableFilterTypes.size(); i++) {
					availableFilterTypesArray[i] = availableFilterTypes.get(i);
				}

				filterPopup.setAdapter(new NoteFilterOverflowAdapter(activity, R.layout.popout_menu_row, availableFilterTypesArray));
			}

			// Restores the first visible row saved in onPause.
			notesListView.setSelection(previousScrollPosition);
			
			searchProgress.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			searchHelp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Supplies the rows of one section. getItemId is always 0, so item ids are not used to tell
	 * rows apart.
	 */
	public class NoteListAdapter extends BaseAdapter {
		Context ctx;
		List<UniversalNote> notes;
		LinearLayout.LayoutParams params;
		ContentDescriptionManager cdm;

		public NoteListAdapter(Context ctx, List<UniversalNote> notes) {
			this.ctx = ctx;
			this.notes = notes;
		}

		public int getCount() {
			return notes.size();
		}

		public Object getItem(int position) {
			return notes.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final UniversalNote currentNote = (UniversalNote) getItem(position);

			ListViewHolder holder;
			if (convertView == null) {
				// The holder is built once per new row, and the content padding is trimmed only
				// then; recycled rows reuse both.
				convertView = ListUtils.getListLayout(ctx);

				holder = new ListViewHolder();
				holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
				holder.listDate = (TextView)convertView.findViewById(R.id.list_timestamp);
				holder.adornmentTimestamp = (ImageView)convertView.findViewById(R.id.adornmentTimestamp);
				holder.associatedObjectButton = (LinearLayout)convertView.findViewById(R.id.associated_object_button);
				holder.associatedObjectButtonTitle = (TextView)convertView.findViewById(R.id.associated_object_button_title);
				
				LinearLayout contentLayout = (LinearLayout)convertView.findViewById(R.id.content_cell);
				contentLayout.setPadding(contentLayout.getPaddingLeft(), 0, contentLayout.getPaddingRight(), 0);

				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder)convertView.getTag();
			}

			if (currentNote.noteType.equals("general")) {
				holder.listTitle.setText(SyncEngine.localizeString(activity, "General Note", "General Note"));
			} else {
				holder.listTitle.setText(currentNote.linkedName);
			}

			holder.listDate.setVisibility(View.VISIBLE);
			// Formats as full day name, short month, day of month, 12-hour time and AM/PM marker,
			// using the default locale and time zone.
			DateFormat dateFormatter = new SimpleDateFormat("EEEE, MMM d hh:mm aaa");
			holder.listDate.setText("Modified:  " + dateFormatter.format(currentNote.modifiedDate));


			// Plain-text notes show their first non-empty line, notes linked to Evernote show a
			// fixed caption and the Evernote icon, and other notes hide the caption.
			if (currentNote.evernoteRef == null && currentNote.noteText != null && !currentNote.noteText.isEmpty()) {
				String caption = "";
				// For "\nBuy milk\nCall" the pieces are "", "Buy milk", "Call", so the caption is
				// "Buy milk...". For "Hello\n", split drops the trailing empty piece, giving
				// "Hello" with no ellipsis.
				String[] captionPieces = currentNote.noteText.split("\\n");
				for (int i=0; i < captionPieces.length; i++) {
					if (!captionPieces[i].isEmpty()) {
						caption = captionPieces[i];
						if (i < captionPieces.length - 1)
							caption += "...";
						break;
					}
				}
				holder.listCaption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setVisibility(View.GONE);
			} else if (currentNote.evernoteRef != null && !currentNote.evernoteRef.isEmpty()) {
				holder.listCaption.setText(SyncEngine.localizeString(activity, "Contents in Evernote", "Contents in Evernote"));
				holder.listCaption.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setVisibility(View.VISIBLE);
				holder.adornmentTimestamp.setImageResource(R.drawable.evernote_adornment_icon);
			} else { 
				holder.listCaption.setVisibility(View.GONE);
				holder.adornmentTimestamp.setVisibility(View.GONE);
			}

			String handoutType;
			// Sessions are labelled as events on the button, matching the event URI that
			// openAssociatedObject uses for them.
			if (currentNote.handoutType.equals("session")) {
				handoutType = "event";
			} else {
				handoutType = currentNote.handoutType;
			}
			// For handouts other than documents, the caption is replaced by the handout type and
			// linked object name, such as "Product: " followed by the name.
			if (currentNote.noteType.equals("handout") && !currentNote.handoutType.equals("document")) {
				holder.listCaption.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "%%" + currentNote.handoutType + "%%", currentNote.handoutType) + ": ") + currentNote.linkedHandoutObjectName);
				holder.associatedObjectButtonTitle.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "Open", "Open")+"\n"+SyncEngine.localizeString(activity, "%%"+handoutType+"%%", handoutType)));
			} else {
				String noteTypeName = currentNote.noteType;
				if (currentNote.noteType.equals("ar_meeting")) {
					noteTypeName = "meeting";
				}
				
				holder.associatedObjectButtonTitle.setText(WordUtils.capitalizeFully(SyncEngine.localizeString(activity, "Open", "Open")+"\n"+SyncEngine.localizeString(activity, noteTypeName, noteTypeName)));
			}
			
			
			ListUtils.enforceTextSizeLimits(ctx,holder.listCaption);
			
			// The listener is set on every bind because rows are recycled; otherwise a reused row
			// would open the note it first showed.
			holder.associatedObjectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openAssociatedObject(currentNote);
				}
			});
			
			// General notes have no linked object, so their button is hidden.
			if (currentNote.noteType.equals("general")) {
				holder.associatedObjectButton.setVisibility(View.GONE);
			} else {
				holder.associatedObjectButton.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}
}
