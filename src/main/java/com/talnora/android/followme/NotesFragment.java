/*
 * Edits one free-text note, either a general note or one attached to an item such as a meeting,
 * exhibitor, lead, event, friend, handout or map position. The two static builders turn navigation
 * parameters into an argument Bundle. InitializeNotesTask copies those arguments into fields,
 * loads any stored text off the UI thread, then fills the editor and adds the navbar buttons.
 * Ordinary notes are written to the userNotes table by saveNote and map notes to userMapNotes by
 * saveMapNote; these are reached from Save, the email action, the back/cancel prompt and a
 * Handler-driven auto-save loop. After inserting a row, both save methods store its id in noteId
 * or mapNoteId, so later saves from any of these paths update that same row instead of adding
 * another.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * A right-pane TimedFragment that registers itself as the MessageCenterNav callback when it runs
 * inside the sidebar navbar.
 */
public class NotesFragment extends TimedFragment implements MessageCenterNav.Callback {
	public static final String TAG = "NotesFragment";

	MessageCenterNav messageCenterNav;
	/**
	 * Display label built by setNoteTypeLabel and used in the title as "Notes for <label>". It
	 * stays null when the fragment has no arguments, which gives the plain "Notes" title.
	 */
	String noteType = null;
	TextView cancelButton;

	/**
	 * Values of the "type" argument, which are also written to the noteType column of userNotes
	 * and used as parameter keys by handleNotesAction; ARMEETING is given the "meeting" label.
	 */
	public class Type {
		public static final String MAP = "map";
		public static final String GENERAL = "general";
		public static final String LEAD = "lead";
		public static final String EXHIBITOR = "exhibitor";
		public static final String MEETING = "meeting";
		public static final String EVENT = "event";
		public static final String FRIEND = "friend";
		public static final String ARMEETING = "ar_meeting";
		public static final String HANDOUT = "handout";
	}

	/**
	 * type and linkedId select which note is edited. noteX and noteY hold the position of a new
	 * map note, and noteXY is the same pair joined as "x,y" for map log entries. placeServerId is
	 * passed to those log entries too.
	 */
	private String type, linkedId, noteX, noteY, noteXY, placeServerId;
	/**
	 * captionContext is the context argument passed to localizeString; doInBackground sets it to
	 * "Maps" for map notes and to null otherwise. noteId is a userNotes rowid kept as a string,
	 * and linkedName is the item name stored with a new note and shown in the email.
	 */
	private String captionContext, noteId, linkedName;
	/**
	 * mapNoteId is a userMapNotes rowid, or -1 while a new map note has not been inserted yet.
	 * exhibitorId comes from Bundle.getLong, so it is 0 when the argument is absent.
	 */
	private Long exhibitorId, mapNoteId;
	private AutoSaveTask autoSaveTask;
	private Handler autoSaveHandler;
	/**
	 * The only shown write to this flag resets it to false, in the Cancel button of the map-note
	 * save dialog.
	 */
	private boolean moveMapNoteOnClose = false;
	/**
	 * onDestroy clears this flag so that an AutoSaveTask run already under way does not post
	 * itself again.
	 */
	boolean autoSaveActive = false;

	public NotesFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * An explicit "type" key wins. Otherwise the first type key found, checked in the order
	 * meeting, map, exhibitor, event, lead, friend, handout, supplies both the type and the
	 * linkedId. With none of these keys, the type is general. Example:
	 * {"exhibitor":"42","lead":"7"} yields type "exhibitor" and linkedId "42". The ar_meeting type
	 * can only arrive through the "type" key.
	 */
	public static TimedFragment handleNotesAction(
			HashMap<String, String> parameters) {
		Bundle args = new Bundle();
		if (parameters.containsKey("type")) {
			args.putString("type", parameters.get("type"));
			args.putString("linkedId", parameters.get("linkedId"));
		} else if (parameters.containsKey(Type.MEETING)) {
			args.putString("type", Type.MEETING);
			args.putString("linkedId", parameters.get(Type.MEETING));
		} else if (parameters.containsKey(Type.MAP)) {
			args.putString("type", Type.MAP);
			args.putString("linkedId", parameters.get(Type.MAP));
		} else if (parameters.containsKey(Type.EXHIBITOR)) {
			args.putString("type", Type.EXHIBITOR);
			args.putString("linkedId", parameters.get(Type.EXHIBITOR));
		} else if (parameters.containsKey(Type.EVENT)) {
			args.putString("type", Type.EVENT);
			args.putString("linkedId", parameters.get(Type.EVENT));
		} else if (parameters.containsKey(Type.LEAD)) {
			args.putString("type", Type.LEAD);
			args.putString("linkedId", parameters.get(Type.LEAD));
		} else if (parameters.containsKey(Type.FRIEND)) {
			args.putString("type", Type.FRIEND);
			args.putString("linkedId", parameters.get(Type.FRIEND));
		} else if (parameters.containsKey(Type.HANDOUT)) {
			args.putString("type", Type.HANDOUT);
			args.putString("linkedId", parameters.get(Type.HANDOUT));
		} else {
			args.putString("type", Type.GENERAL);

			if (parameters.containsKey("linkedId")) {
				args.putString("linkedId", parameters.get("linkedId"));
			}
		}

		if (parameters.containsKey("noteId")) {
			args.putString("noteId", parameters.get("noteId"));
		}
		if (parameters.containsKey("exhibitorId")) {
			// Long.parseLong throws NumberFormatException if the exhibitorId value is not a plain
			// integer.
			args.putLong("exhibitorId", Long.parseLong(parameters.get("exhibitorId")));
		}
		if (parameters.containsKey("linkedName")) {
			args.putString("linkedName", parameters.get("linkedName"));
		}

		TimedFragment f = new NotesFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Turns off the custom background before the base class inflates the notes layout;
		// onActivityCreated then paints the view white.
		disableCustomBackground();
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.notes);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Notes");
		parentView.setBackgroundColor(Color.WHITE);

		Bundle args = getArguments();

		if (args != null) {
			// A "menuFragment" key means the fragment is shown in the sidebar. It then uses its
			// own MessageCenterNav instead of the action bar, and this choice decides where the
			// cancel button goes and how each exit path navigates.
			if (args.containsKey("menuFragment")) {
				useActionBar = false;
				inSidebar = true;
			}
			type = args.getString("type");
			linkedId = args.getString("linkedId");
			exhibitorId = args.getLong("exhibitorId");
			// This runs before init so that onPreExecute can put the label into the title;
			// captionContext is still null at this point. It needs a non-null type, and both
			// static builders always put one.
			setNoteTypeLabel(type);

		}

		init();

	}

	@Override
	public void onStart() {
		super.onStart();

		// The null check stops a second onStart from stacking a second repeating task. The first
		// auto-save runs one interval after start.
		if (autoSaveHandler == null) {
			autoSaveHandler = new Handler();
			autoSaveTask = new AutoSaveTask();
			autoSaveHandler.postDelayed(autoSaveTask, getAutoSaveInterval());

			autoSaveActive = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removing the pending callback stops the repeat chain, and the flag covers a run that is
		// executing at this moment.
		if (autoSaveHandler != null) {
			autoSaveActive = false;
			autoSaveHandler.removeCallbacks(autoSaveTask);
			autoSaveHandler = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; addCancelButton creates the view only once and reuses it
		// afterwards.
		addCancelButton();
	}

	private void init() {
		new InitializeNotesTask().execute();
	}

	/**
	 * Example: "AR_MEETING" is lowercased to "ar_meeting", mapped to "meeting", localized with the
	 * current captionContext, then capitalized word by word, e.g. "Meeting".
	 */
	protected void setNoteTypeLabel(String type) {
		String noteTypeName = type.toLowerCase();
		if (noteTypeName.equals(Type.ARMEETING)) {
			noteTypeName = "meeting";
		}
		this.noteType = WordUtils.capitalizeFully(SyncEngine.localizeString(
				activity, noteTypeName, noteTypeName, captionContext));
	}

	/**
	 * Builds the sidebar navbar; onPostExecute calls it only when useActionBar is false. Map notes
	 * get a settings button that opens the email/move/delete menu, and other notes get a direct
	 * email button. Both get Save, which writes the text and goes back without the unsaved-changes
	 * prompt.
	 */
	protected void addNavbarItems() {
		if (getArguments().getString("type").equals("map")) {
			// Setup actions menu button.
			ImageView actions = new ImageView(activity);
			actions.setClickable(true);
			actions.setImageDrawable(Utils.getActionBarDrawable(activity,
					R.drawable.settings_small));
			actions.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displayNoteActionMenu();
				}
			});
			messageCenterNav.addMenuItem(actions);
		} else {
			// Setup email button.
			ImageView send = new ImageView(activity);
			send.setClickable(true);
			send.setImageDrawable(Utils.getActionBarDrawable(activity,
					R.drawable.messages));
			send.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					emailNotes();
				}
			});
			messageCenterNav.addMenuItem(send);
		}

		// Setup save button.
		TextView save = new TextView(activity);
		save.setText(SyncEngine.localizeString(activity, "Save", "Save",
				captionContext));
		save.setTextColor(Color.WHITE);
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText noteField = (EditText) parentView
						.findViewById(R.id.noteEditText);
				if (type.equals("map")) {
					saveMapNote(noteField.getText().toString());
				} else {
					saveNote(type, linkedId, noteField.getText().toString());
				}
				messageCenterNav.back();
			}
		});
		messageCenterNav.addMenuItem(save);

	}

	/**
	 * Same buttons as addNavbarItems, but for the action bar. After saving it either pops the
	 * fragment or calls back(true) on the navbar, depending on useActionBar.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		if (getArguments().getString("type").equals("map")) {
			// Setup menu hamburger button.
			ImageView actions = new ImageView(activity);
			actions.setClickable(true);
			actions.setImageDrawable(Utils.getActionBarDrawable(activity,
					R.drawable.android_menu_icon_white_square));
			actions.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displayNoteActionMenu();
				}
			});
			menuItems.add(actions);
		} else {
			// Setup email button.
			ImageView send = new ImageView(activity);
			send.setClickable(true);
			send.setImageDrawable(Utils.getActionBarDrawable(activity,
					R.drawable.messages));
			send.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					emailNotes();
				}
			});
			menuItems.add(send);
		}

		// Setup save button.
		TextView save = new TextView(activity);
		save.setText(SyncEngine.localizeString(activity, "Save", "Save",
				captionContext));
		save.setTextColor(Color.WHITE);
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText noteField = (EditText) parentView
						.findViewById(R.id.noteEditText);
				if (type.equals("map")) {
					saveMapNote(noteField.getText().toString());
				} else {
					saveNote(type, linkedId, noteField.getText().toString());
				}
				if (useActionBar) {
					popLastFragment();
				} else {
					messageCenterNav.back(true);
				}
			}
		});
		menuItems.add(save);
	}

	/**
	 * Cancel calls onBackPressed(false), so it goes through the same unsaved-changes check as the
	 * back key rather than leaving at once.
	 */
	private void addCancelButton() {
		if (cancelButton == null) {
			cancelButton = new TextView(activity);
			cancelButton
					.setText(SyncEngine.localizeString(activity, "Cancel"));
			cancelButton.setTextColor(Color.WHITE);
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onBackPressed(false);
				}
			});
		}

		// In the sidebar the button sits on the right of the MessageCenterNav. Otherwise it goes
		// on defaultBar, and invalidateMenu refreshes that bar so the new view shows.
		if (inSidebar) {
			messageCenterNav.setIconEnabled(false);
			messageCenterNav.addRightMenuItem(cancelButton);
		} else {
			defaultBar.setIconEnabled(false);
			defaultBar.addViewToRight(cancelButton);

			defaultBar.invalidateMenu();
		}
		
	}

	/**
	 * Reverses addCancelButton on whichever bar holds the button and re-enables its icon; the
	 * dialog exits call it before navigating away.
	 */
	private void removeCancelButton() {
		if (cancelButton != null) {
			if (inSidebar) {
				messageCenterNav.setIconEnabled(true);
				messageCenterNav.removeRightMenuItem(cancelButton);
			} else {
				defaultBar.setIconEnabled(true);
				defaultBar.removeViewFromRight(cancelButton);
			}
		}
	}

	@Override
	public void onBackPressed(boolean isHardware) {
		// While the side menu is open and this fragment is not in it, back only closes the menu.
		// Otherwise the change check runs, and it leaves the screen on its own.
		if (((PanesActivity) activity).isMenuOpen() && !inSidebar) {
			((PanesActivity) activity).hideMenu();	
		} else {
			if (type.equals("map")) {
				checkMapNoteChanges();
			} else {
				saveChangesAndFinish();
			}
		}
	}

	/**
	 * Reloads the stored text, using the same row lookup as saveNote, and compares it with the
	 * editor. If they differ it asks whether to save; if not, it logs a cancelled edit and leaves.
	 */
	private void saveChangesAndFinish() {
		EditText noteField = (EditText) findViewById(R.id.noteEditText);
		Cursor previousNote;

		// "WHERE 0" matches no row, so a general note with neither a rowid nor a linkedId counts
		// as having no stored text.
		if (type.equals("general") && noteId != null) {
			previousNote = UserDatabase
					.getDatabase(activity)
					.rawQuery("SELECT notes from userNotes WHERE rowId = ?",
							new String[] { noteId });
		} else if (type.equals("general") && linkedId == null) {
			previousNote = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT notes from userNotes WHERE 0", null);
		} else {
			previousNote = UserDatabase
					.getDatabase(activity)
					.rawQuery(
							"SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?",
							new String[] { linkedId, type });
		}

		boolean displayDialog = false;
		boolean prevExists = previousNote.moveToFirst();
		String noteText = (noteField.getText() != null) ? noteField.getText()
				.toString() : null;

		// Examples: no stored row and editor "hi" gives a prompt; stored "abc" and editor "" gives
		// a prompt to confirm deletion; stored "abc" and editor "abc" gives no prompt; no row and
		// an empty editor gives no prompt.
		if (noteText != null && noteText.length() > 0 && !prevExists) {
			displayDialog = true;
		} else if (prevExists) {
			// Is there an empty field, but previous value exists, AND the
			// newValue is an empty string?
			if ((noteText == null || noteText.length() == 0)
					&& !previousNote.isNull(0)
					&& previousNote.getString(0).length() > 0) {
				// The user has deleted the field contents, so make them verify
				// deletion.
				displayDialog = true;
			} else if (noteText != null
					&& noteText.length() > 0
					&& (previousNote.isNull(0) || !noteText.equals(previousNote
							.getString(0)))) {
				displayDialog = true;
			}
		}

		if (displayDialog) {
			AlertDialog d = new AlertDialog.Builder(activity)
					.setTitle(
							SyncEngine.localizeString(activity, "Save Changes",
									"Save Changes", captionContext))
					.setMessage(
							SyncEngine
									.localizeString(
											activity,
											"discardNotePrompt",
											"You have made changes to your notes without saving them. Would you like to save them?",
											captionContext))
					.setNegativeButton(
							SyncEngine.localizeString(activity, "Cancel",
									"Cancel", captionContext),
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog; the user stays in the editor.
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setNeutralButton(
							SyncEngine.localizeString(activity, "No", "No",
									captionContext),
							new DialogInterface.OnClickListener() {
								// Leaves without saving. Text that AutoSaveTask has already
								// written to the table stays there.
								public void onClick(DialogInterface dialog,
										int which) {

									UserDatabase.logAction(activity,
											"Note Edit Cancelled", linkedId);
									dialog.dismiss();
									if (useActionBar) {
										removeCancelButton();
										popLastFragment();
									} else {
										removeCancelButton();
										messageCenterNav.back(true);
									}
								}
							}).setPositiveButton(
							SyncEngine.localizeString(activity, "Yes", "Yes",
									captionContext),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// A null editor text is passed as "", which saveNote treats as
									// a request to delete an existing row.
									saveNote(
											type,
											linkedId,
											(noteField.getText() != null) ? noteField
													.getText().toString() : "");
									dialog.dismiss();
									if (useActionBar) {
										removeCancelButton();
										popLastFragment();
									} else {
										removeCancelButton();
										messageCenterNav.back(true);
									}
								}
							}).create();
			d.show();
		} else {
			UserDatabase.logAction(activity, "Note Edit Cancelled", linkedId);
			if (useActionBar) {
				popLastFragment();
			} else {
				messageCenterNav.back(true);
			}
		}
		// Closing here is fine because the dialog callbacks do not read this cursor.
		previousNote.close();
	}

	public static void handleMapNotesFragment(Activity activity,
			HashMap<String, String> parameters, Fragment currentFragment) {
		// When Utils.useEvernote returns true, Utils.openEvernote takes the note and no fragment
		// is created.
		if (Utils.useEvernote(activity)) {
			Utils.openEvernote(activity, null, Type.MAP,
					parameters.get("map"), parameters.get("linkedName"),
					parameters.get("mapNoteId"), parameters.get("noteX"),
					parameters.get("noteY"));
		} else {
			Bundle args = new Bundle();

			if (parameters.containsKey("linkedName")) {
				args.putString("linkedName", parameters.get("linkedName"));
			}

			TimedFragment f = new NotesFragment();
			// linkedId holds the map's place id. An existing note is named by mapNoteId, and a new
			// one by its noteX/noteY position.
			args.putString("linkedId", parameters.get("map"));

			if (parameters.containsKey("mapNoteId")) {
				args.putString("mapNoteId", parameters.get("mapNoteId"));
			} else {
				args.putString("noteX", parameters.get("noteX"));
				args.putString("noteY", parameters.get("noteY"));
			}

			// This put is unconditional, so it replaces the earlier conditional value and may
			// store null.
			args.putString("linkedName", parameters.get("linkedName"));
			args.putString("placeServerId", parameters.get("placeServerId"));

			args.putString("type", Type.MAP);

			f.setArguments(args);

			// The fragment is added only when the activity is a FragmentLauncher; the call goes
			// through the PanesActivity cast.
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(currentFragment, f);
			}
		}
	}

	private void emailNotes() {
		EditText noteField = (EditText) parentView
				.findViewById(R.id.noteEditText);
		// Saving first keeps the stored note equal to the text being mailed.
		if (type.equals("map")) {
			UserDatabase.logAction(activity, "Map Note Emailed",
					this.placeServerId, this.noteXY);
			saveMapNote(noteField.getText().toString());
		} else {
			UserDatabase.logAction(activity, "Note Emailed", linkedId);
			saveNote(type, linkedId, noteField.getText().toString());
		}

		// Newlines become <br> because the template output is used as an HTML body.
		String body = noteField.getText().toString().replaceAll("\\n", "<br>");

		// Blocks are parsed innermost first (note_page, note, then main), and then the group
		// section is parsed the same way. Any exception here, including having no email app, ends
		// in the same toast.
		try {
			Template tpl = FMTemplateTheme.getTemplate(activity,
					captionContext, getNotesTemplateName(), null);
			tpl.assign("TITLE", "");
			tpl.assign("SUBTITLE",
					(this.linkedName + " " + SyncEngine.localizeString(activity,
							"Notes") + ": "));
			tpl.assign("TEXT", body);
			tpl.parse("main.note.note_page");

			tpl.parse("main.note");
			tpl.parse("main");

			// A lead's title is its name alone; every other type gets "Note on" plus the
			// linkedName argument.
			if (type.equals(Type.LEAD)) {
				tpl.assign("NOTETITLE", linkedName);
			} else {
				tpl.assign(
						"NOTETITLE",
						SyncEngine.localizeString(activity, "Note on") + " "
								+ getArguments().getString("linkedName"));
			}
			tpl.parse("main.group.note.note_regular.header");

			tpl.assign("NOTESUBTITLE", "");
			tpl.parse("main.group.note.note_regular.subtitle");
			tpl.assign("TEXT", body);
			tpl.parse("main.group.note.note_regular");
			tpl.parse("main.group.note");

			tpl.parse("main.group");
			tpl.parse("main");

			Utils.startEmailIntent(activity, tpl.out());
		} catch (Exception e) {
			Toast.makeText(
					activity,
					SyncEngine.localizeString(activity, "NoEmailApp",
							"No email application found on this device"),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Used only for map notes. The tapped item is found by localizing each label again and
	 * comparing strings, so these calls must return the same text each time.
	 */
	private void displayNoteActionMenu() {
		((PanesActivity) activity).hideKeyboard();
		final String items[] = new String[] {
				SyncEngine.localizeString(activity, "Email Note",
						"Email Note", captionContext),
				SyncEngine.localizeString(activity, "Move Note",
						"Move Note", captionContext),
				SyncEngine.localizeString(activity, "Delete Note",
						"Delete Note", captionContext) };

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				String title = items[i];

				if (title.equals(SyncEngine.localizeString(activity,
						"Email Note", "Email Note", captionContext))) {
					emailNotes();
				} else if (title.equals(SyncEngine.localizeString(activity,
						"Move Note", "Move Note", captionContext))) {
					moveMapNote();
				} else if (title.equals(SyncEngine.localizeString(activity,
						"Delete Note", "Delete Note", captionContext))) {
					confirmNoteDelete();
				}
			}
		});
		builder.show();
	}

	/**
	 * Finds the existing row for this note. If the text is identical, nothing is written. If it is
	 * different and non-empty, the row is updated, marked unsynced, re-dated and its evernoteRef
	 * cleared. If it is empty, the row is deleted. With no row, empty text returns early, and
	 * non-empty text is inserted as a new row.
	 */
	private void saveNote(String type, String linkedId, String note) {
		Date timeStamp = new Date();
		// Two-digit year, month, day, 24-hour hour and minute, ten characters in all, so the
		// stored date has minute precision.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
		Cursor c;

		// A general note that already has a row id is found by rowId, and a general note with
		// neither a row id nor a linkedId matches no row. Every other note is found by
		// its linkedId and noteType pair, so each linked item holds at most one note of a given
		// type.
		if (type.equals("general") && noteId != null) {
			c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowId, notes from userNotes WHERE rowId = ?",
					new String[] { noteId });
		} else if (type.equals("general") && linkedId == null) {
			c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowId, notes from userNotes WHERE 0", null);
		} else {
			c = UserDatabase
					.getDatabase(activity)
					.rawQuery(
							"SELECT rowId, notes from userNotes WHERE linkedId = ? AND noteType = ?",
							new String[] { linkedId, type });
		}

		if (c.moveToNext()) {
			// note must be non-null here because compareTo is called on it.
			if (!c.isNull(1) && note.compareTo(c.getString(1)) == 0) {

			} else {
				if (note != null && note.length() > 0) {
					UserDatabase
							.getDatabase(activity)
							.execSQL(
									"UPDATE userNotes SET notes = ?, synced = 0, date = ?, evernoteRef = NULL WHERE rowid = ?",
									new String[] { note,
											dateFormat.format(timeStamp),
											Long.toString(c.getLong(0)) });
					UserDatabase.logAction(activity, "Note Saved", linkedId);
				}
				// If the field is empty, interpret this as the user wanting to
				// delete it.
				else {
					UserDatabase
							.getDatabase(activity)
							.execSQL(
									"DELETE FROM userNotes WHERE rowid = ?",
									new String[] { Long
											.toString(c.getLong(0)) });
					UserDatabase
							.logAction(activity, "Note Deleted", linkedId);
				}
			}
		} else {
			if (note == null || note.length() == 0) {
				return;
			}

			// Only a new row resolves its name: exhibitors by exhibitorId from FMDatabase, and
			// event, friend, meeting and map notes from the linkedName argument. Other types keep
			// the current field value.
			if (type.equals(Type.EXHIBITOR)) {
				QueryResults cursor = FMDatabase.getDatabase(activity)
						.rawQuery(
								"SELECT name FROM exhibitors WHERE rowid = ?",
								new String[] { Long.toString(exhibitorId) });

				if (cursor.moveToFirst()) {
					linkedName = cursor.getString(0);
				}
			} else if (type.equals(Type.EVENT) || type.equals(Type.FRIEND)
					|| type.equals(Type.MEETING) || type.equals(Type.MAP)) {
				linkedName = getArguments().getString("linkedName");
			}

			if (!type.equals(Type.MAP)) {
				UserDatabase.logAction(activity, "Note Created", linkedId);
			} else {
				UserDatabase.logAction(activity, "Map Note Created",
						placeServerId, noteXY);
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put("linkedId", linkedId);
			contentValues.put("noteType", type);
			contentValues.put("notes", note);
			contentValues.put("linkedName", linkedName);
			contentValues.put("synced", "0");
			contentValues.put("date", dateFormat.format(timeStamp));

			long row = UserDatabase.getDatabase(activity).insert("userNotes",
					null, contentValues);
			// insert returns -1 on failure, so only a real rowid is kept. Keeping it matters for
			// unlinked general notes: without noteId, every later save would find no row and
			// insert another.
			if (row > 0) {
				noteId = String.valueOf(row);
			}
		}

		// Any path that reaches this point, including the unchanged-text case, marks the lead row
		// unsynced.
		if (type.equals(Type.LEAD)) {
			UserDatabase.getDatabase(activity).execSQL(
					"UPDATE leads SET synced = 0 WHERE badgeId = ?",
					new String[] { linkedId });
		}

		c.close();
		// Tells list screens for this note type to refresh, then reports the user-data change to
		// SyncEngine.
		invalidateList(type);
		SyncEngine.userInfoUpdated(activity);
	}

	/**
	 * Looks the row up by mapNoteId, which must be non-null; doInBackground sets it, using -1 for
	 * a new note. With -1 no row is found, so non-empty text is inserted with its place and
	 * position, and mapNoteId takes the new rowid for later saves. Empty text with no row writes
	 * nothing.
	 */
	private void saveMapNote(String note) {
		Date timeStamp = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
		Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT rowid, notes from userMapNotes WHERE rowid = ?",
				new String[] { mapNoteId.toString() });
		if (c.moveToNext()) {
			String oldValue = "";
			if (!c.isNull(1)) {
				oldValue = c.getString(1);
			}
			if (note.equals(oldValue)) {
				// Nothing changed---no need to save.
			}
			// Delete the note.
			else if (note.isEmpty()) {
				UserDatabase.getDatabase(activity).execSQL(
						"DELETE FROM userMapNotes WHERE rowid = ?",
						new String[] { mapNoteId.toString() });
				UserDatabase.logAction(activity, "Map Note Deleted",
						this.placeServerId, this.noteXY);
			} else {
				UserDatabase
						.getDatabase(activity)
						.execSQL(
								"UPDATE userMapNotes SET notes = ?, date = ?, evernoteRef = NULL WHERE rowid = ?",
								new String[] { note,
										dateFormat.format(timeStamp),
										c.getString(0) });
				UserDatabase.logAction(activity, "Map Note Saved",
						this.placeServerId, this.noteXY);
			}
		} else if (!note.isEmpty()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("notes", note);
			contentValues.put("date", dateFormat.format(timeStamp));
			contentValues.put("placeId", linkedId);
			contentValues.put("x", noteX);
			contentValues.put("y", noteY);
			mapNoteId = UserDatabase.getDatabase(activity).insert(
					"userMapNotes", null, contentValues);
			UserDatabase.logAction(activity, "Map Note Created",
					placeServerId, noteXY);
		}
		c.close();
		SyncEngine.userInfoUpdated(activity);
	}

	/**
	 * Saves first so that a new note gets a rowid, then hands mapNoteId to the map fragment found
	 * by tag and leaves. If a new note is empty, it has no row and the id passed on is -1.
	 */
	private void moveMapNote() {
		EditText noteField = (EditText) parentView
				.findViewById(R.id.noteEditText);
		String noteText = noteField.getText().toString();
		saveMapNote(noteText);

		AcceleratedMapWrapperFragment newMap = (AcceleratedMapWrapperFragment) ((PanesActivity) activity)
				.getFragmentByTag("AcceleratedMapWrapperFragment");
		if (newMap != null) {
			newMap.setMoveNoteId(mapNoteId);
		}

		popLastFragment();
	}

	private void mapNoteFinish() {
		popLastFragment();
	}

	@Override
	public boolean onBack() {
		if (type.equals("map")) {
			checkMapNoteChanges();
		} else {
			saveChangesAndFinish();
		}
		return false;
	}

	@Override
	protected boolean shouldContinueBack() {
		if (type.equals("map")) {
			checkMapNoteChanges();
		} else {
			saveChangesAndFinish();
		}
		return false;
	}

	/**
	 * Prompts unless a stored row exists whose text equals the editor's text. Keeping an unchanged
	 * note therefore leaves without a dialog.
	 */
	public void checkMapNoteChanges() {
		EditText noteField = (EditText) parentView
				.findViewById(R.id.noteEditText);
		String noteText = (noteField.getText().toString());
		boolean prompt = true;

		// null or -1 means no userMapNotes row has been created for this edit yet.
		if (mapNoteId != null && mapNoteId != -1) {
			Cursor c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid, notes from userMapNotes WHERE rowid = ?",
					new String[] { mapNoteId.toString() });
			if (c.moveToNext()) {
				if (noteText != null && !c.isNull(1)
						&& noteText.compareTo(c.getString(1)) == 0) {
					prompt = false;
				}
			}
		} else {
			if (noteText != null & noteText.length() > 0) {
				prompt = true;
			}
		}

		if (prompt) {
			AlertDialog d = new AlertDialog.Builder(activity)
					.setTitle(
							SyncEngine.localizeString(activity, "Save Changes",
									"Save Changes", captionContext))
					.setMessage(
							SyncEngine
									.localizeString(
											activity,
											"discardNotePrompt",
											"You have made changes to your notes without saving them. Would you like to save them?",
											captionContext))
					.setNegativeButton(
							SyncEngine.localizeString(activity, "Cancel",
									"Cancel", captionContext),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (moveMapNoteOnClose) {
										moveMapNoteOnClose = false;
									}

									dialog.dismiss();
								}
							}).setNeutralButton(
							SyncEngine.localizeString(activity, "No", "No",
									captionContext),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									UserDatabase.logAction(activity,
											"Map Note Edit Cancelled",
											placeServerId, noteXY);
									mapNoteFinish();
								}
							}).setPositiveButton(
							SyncEngine.localizeString(activity, "Yes", "Yes",
									captionContext),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// noteText was captured when the dialog was built, so later
									// typing is not included in this save.
									saveMapNote(noteText);
									dialog.dismiss();
									mapNoteFinish();
								}
							}).create();
			d.show();
		} else {
			mapNoteFinish();
		}
	}

	/**
	 * Loads the note and its place so that the delete log entry can carry the place's serverId;
	 * the row itself is removed only after OK.
	 */
	private void confirmNoteDelete() {
		MapNote note = MapNote.getMapNote(activity, mapNoteId);
		final Place place = Place.getPlaceMatching(activity,
				"WHERE rowid = ?", new String[] { Long.toString(note.placeId) });

		AlertDialog d = new AlertDialog.Builder(activity)
				.setTitle(
						SyncEngine.localizeString(activity, "Delete Note",
								"Delete Note", captionContext))
				.setMessage(
						SyncEngine
								.localizeString(
										activity,
										"Delete Map Note Confirm",
										"Are you sure you wish remove this note from the map?",
										captionContext))
				.setNegativeButton(
						SyncEngine.localizeString(activity, "Cancel", "Cancel",
								captionContext),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						SyncEngine.localizeString(activity, "OK", "OK",
								captionContext),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								UserDatabase.logAction(activity,
										"Map Note Deleted", place.serverId,
										noteXY);
								UserDatabase
										.getDatabase(activity)
										.execSQL(
												"DELETE FROM userMapNotes WHERE rowid = ?",
												new String[] { Long
														.toString(mapNoteId) });
								if (useActionBar) {
									popLastFragment();
								} else  {
									messageCenterNav.back();
								}
							}
						}).create();
		d.show();
	}

	/**
	 * Template name that emailNotes passes to FMTemplateTheme.getTemplate.
	 */
	public static String getNotesTemplateName() {
		return "simple_group_notes_email";
	}

	/**
	 * onPreExecute runs on the UI thread and sets the title and navbar. doInBackground copies the
	 * arguments into the fragment's fields and reads the stored text. onPostExecute, back on the
	 * UI thread, fills the editor and adds the navbar buttons.
	 */
	private class InitializeNotesTask extends AsyncTask<Void, Void, Void> {
		String previousNoteText;

		@Override
		protected void onPreExecute() {
			String title; 
			if (noteType != null) {
				 title = SyncEngine.localizeString(activity, "Notes for", "Notes for",
						captionContext) + " " + noteType;
			} else {
				title = SyncEngine.localizeString(activity, "Notes", "Notes", captionContext);
			}
			
			if (useActionBar) {
				setActionBarTitle(title);
			} else {
				messageCenterNav = new MessageCenterNav(NotesFragment.this,
						parentView.findViewById(R.id.message_center_navbar),
						title,
						false);
				messageCenterNav.setCallback(NotesFragment.this);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bundle extras = getArguments();
			type = extras.getString("type");
			linkedId = extras.getString("linkedId");
			exhibitorId = extras.getLong("exhibitorId");

			if (extras.containsKey("noteId")) {
				noteId = extras.getString("noteId");
			} else {
				noteId = null;
			}

			if (extras.containsKey("linkedName")) {
				linkedName = extras.getString("linkedName");
			}

			// The name is looked up only when no non-blank linkedName argument was given: from
			// exhibitors when an exhibitorId key exists, or from the meeting's subject, matched by
			// serverId or clientId.
			if (linkedName == null || linkedName.trim().length() == 0) {
				if (extras.containsKey("exhibitorId")) {
					QueryResults cursor = FMDatabase
							.getDatabase(activity)
							.rawQuery(
									"SELECT name FROM exhibitors WHERE rowId = ?",
									new String[] { Long
											.toString(exhibitorId) });

					if (cursor.moveToFirst() && !cursor.isNull(0)) {
						linkedName = cursor.getString(0);
					}
				} else if (Type.MEETING.equals(type)) {
					Cursor cursor = null;
					
					try {
						cursor = UserDatabase
								.getDatabase(activity)
								.rawQuery(
										"SELECT subject FROM userMeetingObjects WHERE serverId = ? OR clientId = ?",
										new String[] { linkedId, linkedId });

						if (cursor.moveToFirst() && !cursor.isNull(0)) {
							linkedName = cursor.getString(0);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}

			Cursor previousNote = null;
			if (type.equals(Type.MAP)) {
				// Long.valueOf throws if the mapNoteId argument is not numeric; without that
				// argument the value is -1, meaning a new note.
				mapNoteId = extras.containsKey("mapNoteId") ? Long
						.valueOf(extras.getString("mapNoteId")) : -1;
				placeServerId = extras.getString("placeServerId");
				linkedName = "";
				captionContext = "Maps";

				// Only a new map note records its position; for an existing note noteX, noteY and
				// noteXY stay null.
				if (mapNoteId == -1) {
					noteX = extras.getString("noteX");
					noteY = extras.getString("noteY");
					noteXY = noteX + "," + noteY;
				}

				previousNote = UserDatabase
						.getDatabase(activity)
						.rawQuery(
								"SELECT notes from userMapNotes WHERE rowid = ?",
								new String[] { Long.toString(mapNoteId) });
			} else if (noteId != null) {
				captionContext = null;
				previousNote = UserDatabase
						.getDatabase(activity)
						.rawQuery(
								"SELECT notes from userNotes WHERE rowid = ?",
								new String[] { noteId });
			} else if (linkedId != null && !linkedId.isEmpty()) {
				captionContext = null;
				previousNote = UserDatabase
						.getDatabase(activity)
						.rawQuery(
								"SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?",
								new String[] { linkedId, type });
			}

			// No query runs for a new general note without a noteId or linkedId, so the editor
			// starts blank.
			if (previousNote != null) {
				if (previousNote.moveToNext()) {
					previousNoteText = previousNote.getString(0);
				}
				previousNote.close();
			}
			return null;
		}
		@Override
		public void onPostExecute(Void v) {
			final EditText noteField = (EditText) parentView
					.findViewById(R.id.noteEditText);
			if (previousNoteText != null) {
				noteField.setText(previousNoteText);
			}

			// Puts the cursor after the loaded text and asks for the soft keyboard, only if the
			// editor actually took focus.
			if (noteField.requestFocus()) {
				noteField.setSelection(noteField.getText().length());

				InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(noteField, InputMethodManager.SHOW_IMPLICIT);
			}

			// Only the sidebar navbar needs buttons here; the action bar gets its buttons through
			// populateActionBarMenuItems.
			if (!useActionBar) {
				addNavbarItems();
			}
		}
	}
	
	/**
	 * Sends an in-process broadcast with action "invalidateList" and the note type in the "list"
	 * extra.
	 */
	private void invalidateList(String list) {
		Intent intent = new Intent("invalidateList");
		intent.putExtra("list", list);

		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
	
	/**
	 * Reposts itself in finally, so one failed save does not end the schedule; the loop stops once
	 * onDestroy clears the handler or the flag.
	 */
	class AutoSaveTask implements Runnable {

		@Override
		public void run() {
			try {
				autoSave();
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				if (autoSaveHandler != null && autoSaveActive) {
					autoSaveHandler.postDelayed(this, getAutoSaveInterval());
				}
			}
		}
	}
	
	/**
	 * Skips empty text, so auto-save never deletes a note. findViewById may return null before the
	 * view exists.
	 */
	private void autoSave() {
		try {
			EditText noteField = (EditText) findViewById(R.id.noteEditText);
			
			if (noteField != null && noteField.getText() != null) {
				String text = noteField.getText().toString();
				
				if (text.length() != 0) {
					if (type.equals(Type.MAP)) {
						saveMapNote(text);
					} else {
						saveNote(type, linkedId, text);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Reads noteSaveInterval in seconds from the show record, defaulting to 10, and converts it to
	 * milliseconds; e.g. 2.5 becomes 2500 ms. It is read again each time a run is scheduled.
	 */
	private long getAutoSaveInterval() {
		return (long)(SyncEngine.getShowRecord(activity).optDouble("noteSaveInterval", 10) * 1000);
	}
}
