/*
 * Shows the device's captured leads as a list and offers static helpers that other screens use for
 * lead scanning settings and lead lookups. When the activity is created, a background task reads
 * every row of the leads table into an adapter, attaches it to the list, and shows either the list
 * or an empty message. Tapping a row opens a detail fragment for that row id. A long press asks
 * for confirmation, deletes the row and reloads the whole list. The image loader, display options
 * and disclosure icon path are static fields set by the task and read by the adapter, which is
 * attached only in onPostExecute, after they are set.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment itself is the click and long-click listener; both are registered on the list each
 * time the loading task finishes.
 */
public class LeadsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final String TAG = "LeadsListFragment";

	/**
	 * Shared by all instances. Each load of the list fetches the singleton again, initializes it
	 * with a default configuration and replaces the options.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	/**
	 * Set in the background step of the loading task from the theme's disclosure image and read by
	 * every row in getView.
	 */
	private static String disclosureIconPath;
	
	public LeadsListFragment() {
		fragmentTag = TAG;
	}
	
	private static final String LEAD_SURVEY_CAPTURE_KEY = "leadSurveyCapture";
	private static final String QUICK_CAPTURE_KEY = "QuickCapture";
	
	/**
	 * Resolves the survey id to show during lead capture, or null. An id stored as the linked
	 * exhibitor's lead_survey_id attribute wins; otherwise the show record's lead_survey_id is
	 * used. Both apply only while the feature flag is on. The flag's default is true only when the
	 * exhibitor has its own survey and the show has not ended. Example: with no linked exhibitor
	 * the default is false, but if the flag is still on, the show-level id is returned.
	 */
	public static String getExhibitorLeadSurvey(Context ctx) {
		boolean globalEnableSetting = false;
		
		String exhibitorServerId = ShellUtils.getSharedPreferences(ctx, "Prefs", 0)
				.getString("linkedStaffExhibitorId", null);
		String sid = null;
		if (exhibitorServerId != null) {
			QueryResults r = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM exhibitorAttributes INNER JOIN exhibitors " +
					"ON exhibitorAttributes.exhibitorId = exhibitors.rowId " +
					"WHERE exhibitors.serverid = ? AND exhibitorAttributes.name = 'lead_survey_id' ", new String[] {exhibitorServerId});
			
			if (r.moveToFirst()) {
				sid = r.getString(0);
			}
			
			// Without a linked exhibitor this line is skipped, so the default stays false.
			globalEnableSetting = sid != null;
		}
			
		// After the show's end date the default is off, even when the exhibitor has a survey.
		if (new Date().getTime() > FMDatabase.getShowEndDate(ctx).getTime()) {
			globalEnableSetting = false;
		}
		
		if (SyncEngine.isFeatureEnabled(ctx, "showExhibitorPortalSurveyTab", globalEnableSetting)) {
			// optString with a null fallback yields null when the show record has no
			// lead_survey_id key.
			sid = (sid != null) ? sid :	SyncEngine.getShowRecord(ctx).optString("lead_survey_id", null);
		} else {
			sid = null;
		}
		
		return sid;
	}
	
	/**
	 * Survey capture defaults to on when the user never touched the toggle; quick capture below
	 * defaults to off.
	 */
	public static boolean leadSurveyCaptureEnabled(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getBoolean(LEAD_SURVEY_CAPTURE_KEY, true);
	}
	
	public static boolean isQuickCaptureEnabled(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getBoolean(QUICK_CAPTURE_KEY, false);
	}
	
	/**
	 * Only exhibitor devices are checked; on any other device this returns false without querying.
	 * Rows whose synced column is null count as unsynced, and LIMIT 1 is used because only
	 * existence matters.
	 */
	public static boolean hasUnsyncedLeads(Context ctx) {
		boolean hasUnsyncedLeads = false;
		
		if (SyncEngine.isExhibitorDevice(ctx)) {
			String q = "SELECT rowid FROM leads WHERE synced = 0 OR synced is null LIMIT 1";
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery(q, null);
			
			if (c.moveToFirst()) {
				hasUnsyncedLeads = true;
			}
			
			c.close();
		}
		
		return hasUnsyncedLeads;
	}
	
	/**
	 * Builds the scanner settings dialog. There is no save button: each toggle writes its
	 * preference with commit as soon as it changes and confirms the change with a toast.
	 */
	public static void showScannerSettings(final Context ctx) {
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.scanner_settings);
		dialog.setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"));
		
		TextView quickCaptureText = (TextView) dialog.findViewById(R.id.quickCapture);
		quickCaptureText.setText(SyncEngine.localizeString(ctx, "Quick Capture"));
		
		TextView quickCaptureInfo = (TextView) dialog.findViewById(R.id.quickCaptureInfo);
		quickCaptureInfo.setText(SyncEngine.localizeString(ctx, "When Quick Capture is enabled, you can " +
				"scan one lead after another. When it is disabled, you will be able to review the lead " +
				"details after every scan. You can always enter notes by opening the lead from the " +
				"Leads and Statistics screen."));
		
		ToggleButton quickCaptureToggle = (ToggleButton) dialog.findViewById(R.id.toggle);
		quickCaptureToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
		quickCaptureToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
		
		
		// Uses the same false default as isQuickCaptureEnabled, so the toggle matches what callers
		// read.
		boolean quickCaptureEnabled = prefs.getBoolean(QUICK_CAPTURE_KEY, false);
		
		quickCaptureToggle.setChecked(quickCaptureEnabled);
		quickCaptureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean(QUICK_CAPTURE_KEY, isChecked);
				e.commit();
				
				String label;
				if (isChecked) {
					label = SyncEngine.localizeString(ctx, "Quick Capture Enabled");
				} else {
					label = SyncEngine.localizeString(ctx, "Quick Capture Disabled");
				}
				
				Toast.makeText(ctx, label, Toast.LENGTH_SHORT).show();
			}
		});
		
		RelativeLayout surveyLayout = (RelativeLayout) dialog.findViewById(R.id.surveyLayout);
		// The survey section is hidden only when both checks fail. A show record that merely has
		// the key keeps the toggle visible, even after the show has ended, when
		// getExhibitorLeadSurvey returns null.
		if (getExhibitorLeadSurvey(ctx) == null && !SyncEngine.getShowRecord(ctx).has("lead_survey_id")) {
			surveyLayout.setVisibility(View.GONE);
		} else {
			surveyLayout.setVisibility(View.VISIBLE);
			TextView surveyText = (TextView) dialog.findViewById(R.id.surveyTv);
			surveyText.setText(SyncEngine.localizeString(ctx, "Show Lead Survey"));
			
			TextView surveyInfo = (TextView) dialog.findViewById(R.id.surveyInfo);
			surveyInfo.setText(SyncEngine.localizeString(ctx, "showLeadSurveyHelp", 
					"When lead surveys are enabled, any applicable survey will be displayed in-line as part of the lead capture process."));
			
			ToggleButton surveyToggle = (ToggleButton) dialog.findViewById(R.id.surveyToggle);
			surveyToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
			surveyToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
			
			// Uses the same true default as leadSurveyCaptureEnabled.
			boolean leadSurveyCaptureEnabled = prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true);
			
			surveyToggle.setChecked(leadSurveyCaptureEnabled);
			surveyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean(LEAD_SURVEY_CAPTURE_KEY, isChecked);
					e.commit();
					
					String label;
					if (isChecked) {
						label = SyncEngine.localizeString(ctx, "Show Lead Survey Enabled");
					} else {
						label = SyncEngine.localizeString(ctx, "Show Lead Survey Disabled");
					}
					
					Toast.makeText(ctx, label, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		dialog.show();
		// Stretches the dialog window to the full width and sizes its height to the content.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		
		// The search bar is hidden, which is why filterList below is left empty.
		rootView.findViewById(R.id.search_bar).setVisibility(View.GONE);
		
		return rootView;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Leads");
		init();
	}
	
	private void init() {
		// Each call starts a new task that rereads the whole table, so it serves both the first
		// load and the reload after a delete.
		new InitializeLeadsTask().execute();
	}
	
	@Override public void filterList() {
		
	}

	/**
	 * The id here comes from LeadsAdapter.getItemId, so it is the lead's rowid. LeadDetailFragment
	 * receives it under the key "id".
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		Bundle args = new Bundle();
		args.putLong("id", id);
		LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
		leadDetailFragment.setArguments(args);		
		addFragment(leadDetailFragment);
	}

	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Delete %%Lead%%"));
		builder.setMessage(SyncEngine.localizeString(activity, "Would you like to delete this %%lead%%?"));
		
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialogInterface, int which) {
				// Deletes by rowid and then reloads the list from the database instead of removing
				// the row from the adapter.
				UserDatabase.getDatabase(activity).delete("leads", "rowId = ?", new String[] {Long.toString(id)});
				init();
			}
		});
		
		builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
		
		builder.show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
	/*** Database Operations ***/
	
	private static List<Lead> getAllLeads(Context ctx) {
		// There is no ORDER BY, so rows come back in the database's default order. Columns are
		// read by position below, so the SELECT order must match those indexes.
		String q = "SELECT rowid as _id, title, firstname, lastName, date, badgeId, company FROM leads";
		Cursor leads = UserDatabase.getDatabase(ctx).rawQuery(q, null);
		List<Lead> leadsList = new ArrayList<Lead>();
		
		while (leads.moveToNext()) {
			Lead lead = new Lead();
			lead.rowId = leads.getLong(0);
			lead.title = leads.getString(1);
			lead.firstName = leads.getString(2);
			lead.lastName = leads.getString(3);
			lead.date = leads.getLong(4);
			lead.badgeId = leads.getString(5);
			lead.company = leads.getString(6);
			leadsList.add(lead);
		}
		
		leads.close();
		return leadsList;
	}
	
	public static Lead getLead(Context ctx, long rowId) {
		return getLead(ctx, rowId, null);
	}
	
	/**
	 * When badgeId is non-null it takes precedence and rowId is ignored; getLead(ctx, 0, "B1")
	 * matches on badge "B1". Only the first matching row is used, and null is returned when
	 * nothing matches.
	 */
	public static Lead getLead(Context ctx, long rowId, String badgeId) {
		Cursor leadCursor = null;
		if (badgeId != null) {
			String q = "SELECT badgeId, firstName, lastName, title, company, phone, date, email, rowId "
					+ "FROM leads WHERE badgeId = ?";
			leadCursor = UserDatabase.getDatabase(ctx).rawQuery(q, new String[] {badgeId});
		} else {
			String q = "SELECT badgeId, firstName, lastName, title, company, phone, date, email, rowId "
					+ "FROM leads WHERE rowId = ?";
			leadCursor = UserDatabase.getDatabase(ctx).rawQuery(q, new String[] {Long.toString(rowId)});
		}
		Lead lead = null;
		if (leadCursor.moveToFirst()) {
			lead = new Lead();
			lead.badgeId = leadCursor.getString(0);
			lead.firstName = leadCursor.getString(1);
			lead.lastName = leadCursor.getString(2);
			lead.title = leadCursor.getString(3);
			lead.company = leadCursor.getString(4);
			lead.phone = leadCursor.getString(5);
			lead.date = leadCursor.getLong(6);
			lead.email = leadCursor.getString(7);
			lead.rowId = leadCursor.getLong(8);
		}	
		
		leadCursor.close();
		return lead;
	}
	
	/*** Adapter ***/
	
	private class LeadsAdapter extends BaseAdapter {
		/**
		 * Holds the caller's list by reference. getView mutates its Lead objects in place.
		 */
		List<Lead> leadsList;
		Context ctx;
		
		public LeadsAdapter(List<Lead> mainGroupsList) {
			leadsList = mainGroupsList;
			ctx = activity;
		}
		
		@Override public int getCount() {
			return leadsList.size();
		}

		@Override public Object getItem(int position) {
			return leadsList.get(position);
		}

		@Override public long getItemId(int position) {
			return leadsList.get(position).rowId;
		}

		/**
		 * Reuses recycled rows through a view holder. The disclosure arrow is not cached and is
		 * looked up and reloaded on every bind.
		 */
		@Override public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder viewHolder;
			if (v == null) {
				viewHolder = new ListViewHolder();
				v = ListUtils.getListLayout(ctx);
				viewHolder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				viewHolder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				v.setTag(viewHolder);
			} else { viewHolder = (ListViewHolder) v.getTag(); }
			
			ImageView arrow = (ImageView)v.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, arrow, options);
	        
			try {
				Lead lead = leadsList.get(position);
				if (lead == null) { lead = new Lead(); }
				
				// Overwrites the lead's fields in the shared list. A lead whose stored first name
				// is literally "Pending" takes the same pending branch as one with no name.
				lead.firstName = lead.firstName == null ? "Pending" : lead.firstName;
				lead.lastName = lead.lastName == null ? "" : lead.lastName;
				lead.company = lead.company == null ? "" : lead.company;
				
				String title;
				String caption;
				
				// Leads without a first name are still pending and show their badge id
				if (lead.firstName.equals("Pending")) {
					// Pending leads show their badge id as the title and a localized "Pending..."
					// caption.
					title = lead.badgeId;
					caption = SyncEngine.localizeString(ctx, "Pending...");
				} else {
					title = lead.firstName + " " + lead.lastName;
					caption = lead.company;
				}
				
				viewHolder.listTitle.setText(title);
				if (caption != null) {
					viewHolder.listCaption.setText(caption);
					viewHolder.listCaption.setVisibility(View.VISIBLE);
				}
				
				ListUtils.enforceTextSizeLimits(ctx, viewHolder.listTitle);
				ListUtils.enforceTextSizeLimits(ctx, viewHolder.listCaption);
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			return v;
		}
	}
	
	/*** Threading ***/
	
	private class InitializeLeadsTask extends AsyncTask<Void, Void, ListAdapter> {

		/**
		 * Runs on the UI thread before the background step, so the image loader and options exist
		 * before any row can use them.
		 */
		@Override public void onPreExecute() {
			TextView nothing = (TextView) findViewById(android.R.id.empty);
			nothing.setText(SyncEngine.localizeString(activity, "No captured leads to display"));
	 	    
	 	    imageLoader = ImageLoader.getInstance();
	        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	        options = ListUtils.getListDisplayImageOptions();
		}
		
		/**
		 * Gathers the localized labels and the icon path, then reads all leads and wraps them in a
		 * new adapter.
		 */
		@Override protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));
			String search = SyncEngine.localizeString(activity, "Search", "Search");
			String leads = SyncEngine.localizeString(activity, "Leads");
			setSearchBoxHint(search + " " + leads);
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			return new LeadsAdapter(getAllLeads(activity));
		}
		
		@Override public void onPostExecute(ListAdapter adapter) {	
			// Listeners are set again on each load, so the list stays responsive after a delete
			// triggers a reload.
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(LeadsListFragment.this);
			lv.setOnItemLongClickListener(LeadsListFragment.this);
			
			TextView nothing = (TextView) parentView.findViewById(android.R.id.empty);
			// The empty view's text set in onPreExecute is replaced here by the final "no leads"
			// message when the adapter has no rows.
			if (adapter.isEmpty()) { 
				nothing.setVisibility(View.VISIBLE); 
				nothing.setText(SyncEngine.localizeString(activity, "You have not captured any %%Leads%%"));
			} else { nothing.setVisibility(View.GONE); }
		}
	}
	
	public interface ScannerCallback {
		TimedFragment getFragment();
		void displayCodeEntryDialog();
		void resetScanner();
		void removeOrientationLock();
	}
}
