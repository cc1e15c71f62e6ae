/*
 * Runs the treasure-hunt feature: one hunt's goal list is rendered as HTML in a WebView, and hunt
 * codes are checked against hashed goal codes and recorded as completed goals. The static handlers
 * are entry points that take an Activity, the fragment to stack on, and a parameter map; they open
 * a hunt, ask for a code, react to beacon goals, or validate a code. handleHuntCode reads goals
 * and hunts from FMDatabase and writes completedGoals in UserDatabase, and init/updateAll read
 * those rows back to mark goals completed. The page calls back through a JavaScript bridge into
 * handleHuntCode, and the list is re-rendered afterwards.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.altbeacon.beacon.Region;

public class TreasureHuntFragment extends HTMLViewFragment {
	public static final String TAG = "TreasureHuntFragment";
	
	/**
	 * Row id of the hunt in treasureHunts, read from the "id" argument in init; init and updateAll
	 * both use it to load the hunt row and its goals.
	 */
	long huntId;
	/**
	 * The hunt's serverId, loaded in init; it is the key completedGoals rows use for huntId, and
	 * it feeds the template's HUNTID and the timed action id.
	 */
	String huntServerId;
	TreasureHuntTemplateInterface templateInterface;
	String openToGoal;

	/**
	 * Profile fields passed to MyProfileFragment.profileFilledOut when deciding whether to show
	 * the page's no-profile block; filled in init, so updateAll needs init to have run first.
	 */
	private HashMap<String, Boolean> myProfileRequiredFields;


	
	/**
	 * Points threshold of the hunt, set only in init; updateAll does not reselect it and reuses
	 * this value, and 0 makes both methods skip point counting.
	 */
	int pointsRequired = 0;
	
	/**
	 * Resolves the "hunt" parameter (a serverId) to its local rowid and stacks a new
	 * TreasureHuntFragment carrying it as "id"; when no hunt matches, or the activity is not a
	 * FragmentLauncher, nothing is shown.
	 */
	public static void handleHuntAction(Activity activity, Fragment previousFragment, HashMap<String, String> parameters) {
		QueryResults hunt = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT rowid FROM treasureHunts WHERE serverId = ?",
				new String[]{ parameters.get("hunt") });
		
		TreasureHuntFragment f = null;
		
		if (hunt.moveToFirst()) {
			f = new TreasureHuntFragment();
			Bundle b = new Bundle();
			b.putLong("id", hunt.getLong(0));

			f.setArguments(b);
		}
		
		if (f != null && activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(previousFragment, f);
		}
	}

	/**
	 * Shows a two-button alert telling the user a profile is required; the positive button
	 * dismisses it and launches MyProfileFragment after previousFragment, the negative one only
	 * dismisses.
	 */
	public static void handleNoProfile(final Activity activity, final Fragment previousFragment) {
		new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "noProfileTreasureHuntTitle", "Error"))
			.setMessage(SyncEngine.localizeString(activity, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."))
			.setNegativeButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener () {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PanesURILauncher.launchFragment(activity, new MyProfileFragment(), previousFragment);
				}
			})
			.create()
			.show();

	}

	/**
	 * Shows a dialog built from hunt_code_dialog; on confirm the text of its "code" field is
	 * turned into a huntCode URI and passed to PanesURILauncher, so typed codes take the same
	 * route as scanned or linked ones.
	 */
	public static void handleHuntCodeEntry(final Activity activity, final Fragment previousFragment, final String myId) {
		final View textEntryView = LayoutInflater.from(activity).inflate(R.layout.hunt_code_dialog, null);
		new AlertDialog.Builder(activity)
		.setTitle(SyncEngine.localizeString(activity, "Enter Code"))
		.setView(textEntryView)
		.setPositiveButton(SyncEngine.localizeString(activity, "Code"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TextView tv = (TextView) textEntryView.findViewById(R.id.code);
				String code = tv.getText().toString();
				// The URI carries only code= and no hunt=, which routes the entry to the branch of
				// handleHuntCode that searches all hunts.
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://huntCode?code=" + code), myId, previousFragment);
			}
		})
		.create()
		.show();
	}


	/**
	 * Records one completed goal and logs it as a valid code; it does no duplicate or validity
	 * check, so the caller must know the goal is valid and not already recorded.
	 */
	public static void completeGoal(Context ctx, long goalId, String huntId, String goalCode) {
		// The date column stores whole seconds: for example a getTime() of 5,250 ms is stored as
		// 5, and synced starts at 0.
		UserDatabase.getDatabase(ctx).execSQL(
			"INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)",
			new String[]{
				huntId,
				goalCode,
				Long.toString(goalId),
				Long.toString(new java.util.Date().getTime() / 1000)
			}
		);
		
		UserDatabase.logAction(ctx, "ValidHuntCodeEntered", goalCode);
	}
	
	/**
	 * Handles reaching a beacon goal in one of three ways: with the app in the background it posts
	 * a notification that relaunches through IBeaconLauncher with all goal data as extras; in the
	 * foreground but out of the region it shows a non-cancelable message; otherwise it opens the
	 * hunt surveys directly.
	 */
	public static void handleBeaconGoalSurvey(final Context ctx, Region region, ArrayList<String> huntSurveys, ArrayList<String> huntIds, long goalId, String goalName, final String codeHash) {
		if (FMApplication.isInBackground()) {
			// we need to put up a background notification
			final String description = SyncEngine.localizeString(ctx, "treasureHuntbackgroundWarning", "You are nearby " + goalName + ". Launch %%App Name%% to complete the goal.");
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx)
			.setContentTitle(goalName)
			.setContentText(description)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.icon);
			Intent launchIntent = new Intent(ctx, IBeaconLauncher.class);
			launchIntent.putExtra("surveys", huntSurveys);
			launchIntent.putStringArrayListExtra("hunts", huntIds);
			launchIntent.putExtra("region", region.getUniqueId());
			launchIntent.putExtra("goal", goalId);
			launchIntent.putExtra("goalName", goalName);
			launchIntent.putExtra("goalCode", codeHash);
			// The id mixes the current time with the goal id; it serves both as the PendingIntent
			// request code and as the notification id, so a later beacon hit does not replace an
			// earlier notification with the same id.
			final int id = (int) (new Date().getTime() + goalId);
			
			Notification n = notificationBuilder.build();
			// FLAG_ONE_SHOT lets the pending intent fire only once; the notification is also
			// auto-cancelled when tapped.
			PendingIntent pi = PendingIntent.getActivity(ctx, id, launchIntent, PendingIntent.FLAG_ONE_SHOT);
			n.contentIntent = pi;
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.notify(id, n);
		}
		else if (!FMApplication.isInRegion(region.getUniqueId())) {
			// no longer in iBeacon range, so can't open survey - just show a message
			Context dialogActivity = FMApplication.getActivity();
			AlertDialog.Builder alert = new AlertDialog.Builder(dialogActivity);
			alert.setTitle(goalName);
			alert.setMessage(SyncEngine.localizeString(dialogActivity, "treasureHuntBeaconNoLongerVisible", "Please go back to " + goalName + " to complete the goal."));
			alert.setCancelable(false);
			alert.setPositiveButton(SyncEngine.localizeString(dialogActivity, "OK"), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
			});
			alert.show();
		}
		else {
			// Foreground and still inside the region: the surveys open at once with the goal id
			// and code hash.
			SurveyFragment.openHuntSurveys(ctx, huntSurveys, huntIds, goalId, codeHash);
		}
	}


	/**
	 * Validates a hunt code given in parameters. With both "hunt" and "code" it checks that one
	 * hunt, records the goal, copies it to other hunts that share the code, totals points, and may
	 * queue goal and completion surveys. With only "code" it tries every hunt. Both branches first
	 * require a filled profile. Each ends by showing one dialog through runOnUiThread, and the
	 * dialog may lead on to a SurveyFragment.
	 */
	public static void handleHuntCode(final Activity ctx, final Fragment previousFragment, final HashMap<String, String> parameters) {
		// Survey server ids to present; final so the dialog click listeners can pass the same list
		// into the SurveyFragment arguments after this method returns.
		final ArrayList<String> surveys = new ArrayList<String>();
		
		if (parameters.get("hunt") != null && parameters.get("code") != null) {
			// Without a profile no database work happens; the "My Profile" button opens
			// MyProfileFragment with the hunt and code in its arguments.
			if (!MyProfileFragment.profileFilledOut(ctx)) {
				final Activity activity = ctx;   // Used to launch fragment below
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
				builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
				builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener () {
					@Override public void onClick(DialogInterface dialog, int which) {
						MyProfileFragment profileFragment = new MyProfileFragment();
						Bundle b = new Bundle();
						b.putBoolean("treasureHunt", true);
						b.putString("hunt", parameters.get("hunt"));
						b.putString("code", parameters.get("code"));
						profileFragment.setArguments(b);
						
						if (previousFragment != null && profileFragment != null && activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(previousFragment, profileFragment);
						}
					}
				});
				builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
				
				// Dialogs go through runOnUiThread because this method is also reached from
				// onCodeSubmit, a JavascriptInterface call that does not run on the UI thread.
				ctx.runOnUiThread(
					new Runnable() {
						public void run() {
							builder.create().show();
						}
					}
				);
			}
			else {
				// Goals store only a hash of hunt serverId, a fixed string and the lowercased
				// code, so a match needs the same hunt and the code in any letter case.
				String hash = computeSHA1(parameters.get("hunt") + "p6ag9SEqaDRerECrastudRuyachuTa9H" + parameters.get("code").toLowerCase());
				
				QueryResults goals = FMDatabase.getDatabase(ctx).rawQuery(
						"SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?",
						new String[]{ hash });
				// Repeat entries are found by the plain lowercased code stored in completedGoals,
				// not by the hash.
				Cursor codesEntered = UserDatabase.getDatabase(ctx).rawQuery(
						"SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?",
						new String[]{ parameters.get("hunt"), parameters.get("code").toLowerCase() });
				
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				
				// The already-entered check runs before the goal match, so a code entered twice
				// gets the "Already Checked In" message and nothing is written again.
				if (codesEntered.moveToNext()) {
					UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", parameters.get("code"));
					builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already Checked In"));
					builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
					builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
				}
				else if (goals.moveToNext()) {
					// log as an exhibitor visit if this goal has an exhibitor and this goal is set to do
					String exhibitorId = goals.getString(3);
					
					// Exhibitor visits are recorded only when the goal has an exhibitor and the
					// treasureHuntGoalMarkVisited feature is on; it defaults to off.
					if (exhibitorId != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)) {
						UserDatabase.visitExhibitor(ctx, goals.getString(3));
					}
					
					UserDatabase.logAction(ctx, "ValidHuntCodeEntered", parameters.get("code"));
					builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
					builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
					
					// Column goalId gets the goal's rowid (column 0), which the points total below
					// looks up again in treasureHuntGoals.
					UserDatabase.getDatabase(ctx).execSQL(
						"INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)",
						new String[]{
							parameters.get("hunt"),
							parameters.get("code").toLowerCase(),
							Long.toString(goals.getLong(0)),
							Long.toString(new java.util.Date().getTime() / 1000)
						}
					);
					
					// Stays true on this path, so the survey checks below always run once a goal
					// has matched.
					boolean complete = true;
					
					// check all other hunts to see if there is a goal duplicated between the hunts
					String huntCode = parameters.get("hunt");
					// A code can be a goal in several hunts; each other hunt's serverId is hashed
					// with the same code and every matching goal is recorded for that hunt as
					// well.
					QueryResults ah = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM treasureHunts WHERE serverId != ?",
																			new String[]{ huntCode });
					
					while(ah.moveToNext()){
						String allHuntsCode = computeSHA1(ah.getString(0) + "p6ag9SEqaDRerECrastudRuyachuTa9H" + parameters.get("code").toLowerCase());
						QueryResults atg = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM treasureHuntGoals WHERE codeHash = ?",
								new String[]{ allHuntsCode });
						
						while(atg.moveToNext()){
							// Skips goals already recorded for that hunt (by huntId and goalId),
							// so repeated entries across hunts do not add duplicate rows.
							if(!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[]{ah.getString(0), atg.getString(0)})){
								UserDatabase.getDatabase(ctx).execSQL(
										"INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)",
										new String[]{
											ah.getString(0),
											parameters.get("code").toLowerCase(),
											atg.getString(0),
											Long.toString(new java.util.Date().getTime() / 1000)
										}
									);
							}
						}
					}
					// after this, add up the points the user has collected for the hunt
					String huntRowId = Long.toString(goals.getLong(1));
					final Long goalRowId = goals.getLong(0);
					
					QueryResults ph = FMDatabase.getDatabase(ctx).rawQuery("SELECT pointsRequired, serverId FROM treasureHunts WHERE rowId = ?",
							new String[]{huntRowId});
					// The hunt is looked up by the goal's treasureHuntId (a rowid), not by the
					// "hunt" parameter, so points are totalled for the hunt that owns the matched
					// goal.
					ph.moveToFirst();
					int phRequired = ph.getInt(0);
					int phTotal = 0;
					
					// Sums the points of every completed goal in the hunt, including the one
					// inserted above. For example, with pointsRequired 10 and goals of 4 and 6
					// points recorded, phTotal becomes 10.
					if(phRequired != 0){
						Cursor count = UserDatabase.getDatabase(ctx).rawQuery("SELECT goalId FROM completedGoals WHERE huntId = ?", new String[]{ph.getString(1)});
						
						
						while(count.moveToNext()){
							QueryResults cq = FMDatabase.getDatabase(ctx).rawQuery("SELECT points FROM treasureHuntGoals WHERE rowId = ?",
									new String[]{count.getString(0)});
							
							if(cq.moveToFirst()){
								phTotal += cq.getInt(0);
							}
						}
					}
					

					if (complete) {
						// The goal's survey is matched by otherId equal to the goal rowid, so each
						// goal's survey is asked once.
						if (goals.getString(2) != null && goals.getString(2).length() > 0) {
							// Ask for the goal's survey unless it has already been answered
							if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM survey_responses WHERE surveyServerId = ? AND otherId = ?", new String[]{ goals.getString(2), Long.toString(goalRowId) })) {
								parameters.put("survey", goals.getString(2));
								surveys.add(goals.getString(2));
							}
						}
						
						// if we've reached points, we should open the completion survey if there is one
						QueryResults h = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, surveyServerId FROM treasureHunts WHERE serverId = ? AND (pointsRequired IS NULL OR pointsRequired <= ?)",
								new String[] {parameters.get("hunt"), Integer.toString(phTotal) });
						
						// The row matches when pointsRequired is NULL or at most phTotal; with a
						// threshold of 10, totals 4 and then 10 match only on the second code. A
						// threshold of 0 leaves phTotal at 0, and 0 <= 0 still matches.
						if (h.moveToFirst()) {
							if (h.getString(1) != null && h.getString(1).length() > 0) {
								String query = "SELECT rowId FROM survey_responses WHERE surveyServerId = ?";
								String[] args;
								// The completion survey counts as answered per exhibitor when the
								// goal has one, and only for responses without an otherId when it
								// does not.
								if (exhibitorId != null && exhibitorId.length() > 0) {
									query += " AND otherId = ?";
									args = new String[]{ h.getString(1), exhibitorId };
								}
								else {
									query += " AND otherId IS NULL";
									args = new String[]{ h.getString(1) };
								}
								if (!UserDatabase.queryHasResults(ctx, query, args)) {
									parameters.put("survey", h.getString(1));
									surveys.add(h.getString(1));
								}
							}
						}
					}
					
					
					if (surveys.isEmpty()) {
						// If they don't need to answer any surveys, just show the dialog
						builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
					}
					else {
						// Otherwise, take them to the appropriate surveys
						final String myExhibitorId = exhibitorId;   // same as exhibitor above
						
						
						
						// OK opens a SurveyFragment of type "hunt" with the queued surveys, the
						// exhibitor as otherId when there is one, and the goal rowid as
						// surveyGoalId.
						builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								SurveyFragment surveyFragment = new SurveyFragment();
								Bundle b = new Bundle();
								b.putString("type", "hunt");
								b.putStringArrayList("surveys", surveys);
								if(myExhibitorId != null){
									b.putString("otherId", myExhibitorId);
								}
								b.putLong("surveyGoalId", goalRowId);
								
								surveyFragment.setArguments(b);
								// The fragment is stacked only when there is a previous fragment
								// and the activity is a FragmentLauncher; otherwise OK just closes
								// the dialog.
								if (previousFragment != null && surveyFragment != null && ctx != null && ctx instanceof FragmentLauncher) {
									((PanesActivity)ctx).addFragment(previousFragment, surveyFragment);
								}
							}
						});
					}
					
				}
				else {
					builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
					builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
					builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
				}
			
				// All three outcomes above (already entered, success, invalid) share this builder
				// and are shown here on the UI thread.
				ctx.runOnUiThread(
						new Runnable() {
							public void run() {
								builder.create().show();
							}
						}
				);
			}
		}
		else if (parameters.get("code") != null) {
			// Code without a hunt: every hunt is tried, so a code valid in several hunts completes
			// a goal in each.
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			if (!MyProfileFragment.profileFilledOut(ctx)) {
				builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
				builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
				builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyProfileFragment profileFragment = new MyProfileFragment();
						Bundle b = new Bundle();
						b.putBoolean("treasureHunt", true);
						b.putString("code", parameters.get("code"));
						profileFragment.setArguments(b);
						
						if (previousFragment != null && profileFragment != null && ctx != null && ctx instanceof FragmentLauncher) {
							((PanesActivity)ctx).addFragment(previousFragment, profileFragment);
						}
					}
				});
				// OK only dismisses; the neutral button opens MyProfileFragment with the code and
				// no hunt.
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null);
				
				ctx.runOnUiThread(
						new Runnable() {
							public void run() {
								builder.show();
							}
						}
				);
				
			}
			else {
				// complete is set by any hunt whose goal matches; codeEntered by any hunt where
				// this code is already recorded; the two are combined after the loop to choose the
				// message.
				boolean complete = false;
				boolean codeEntered = false;
				
				// Reads every hunt with its completion survey; each is checked against the code in
				// turn.
				QueryResults hunts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, surveyServerId FROM treasureHunts", null);

				String exhibitor = null;
				String surveyHuntId = null;
				String surveyCode = null;
				String surveyGoalId = null;
				
				// Look through all hunts to find one with a matching code
				while (hunts.moveToNext()) {
					String hash = computeSHA1(hunts.getString(0) + "p6ag9SEqaDRerECrastudRuyachuTa9H" + parameters.get("code").toLowerCase());
					
					QueryResults goals = FMDatabase.getDatabase(ctx).rawQuery(
							"SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?",
							new String[]{ hash });
					Cursor codesEntered = UserDatabase.getDatabase(ctx).rawQuery(
							"SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?",
							new String[]{ hunts.getString(0), parameters.get("code").toLowerCase() });
					
					// This hunt is skipped when the code is already recorded in it, and the loop
					// moves on to the next hunt.
					if (codesEntered.moveToNext()) {
						codeEntered = true;
						
						codesEntered.close();
					}
					else if (goals.moveToNext()) {
						complete = true;
						
						// log as an exhibitor visit if this goal has an exhibitor and this goal is set to do
						exhibitor = goals.getString(3);
						if(exhibitor != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)){
							UserDatabase.visitExhibitor(ctx, goals.getString(3));
						}
						
						String huntId = hunts.getString(0);
						String goalCode = parameters.get("code").toLowerCase();
						String goalId = Long.toString(goals.getLong(0));
						
						// compare the user's completed goals with the hunt's goals
						QueryResults hg = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM treasureHuntGoals WHERE treasureHuntId = ?",
								new String[]{Long.toString(goals.getLong(1))});
						Cursor cg = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ?", new String[]{hunts.getString(0)});
						hg.moveToFirst();
						cg.moveToFirst();
						
						// open the hunt survey when this goal completes the hunt (the completed goals
						// do not count it yet), or else the goal's survey
						if (cg.getCount() + 1 >= hg.getCount() && hunts.getString(1) != null && hunts.getString(1).length() > 0) {
							parameters.put("survey", hunts.getString(1));
							surveys.add(hunts.getString(1));
						}
						else if (goals.getString(2) != null && goals.getString(2).length() > 0) {
							// open exhibitor survey if above did not apply
							parameters.put("survey", goals.getString(2));
							surveys.add(goals.getString(2));
						}
						
						// The completion row is written here only while no survey is queued.
						// Because surveys is shared across hunts, once any hunt has queued one,
						// later matching hunts skip this insert and overwrite the remembered hunt,
						// code and goal ids, which go to the SurveyFragment.
						if(surveys.isEmpty()){
							UserDatabase.getDatabase(ctx).execSQL(
								"INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)",
								new String[]{
									huntId,
									goalCode,
									goalId,
									Long.toString(new java.util.Date().getTime() / 1000)
								}
							);
						}
						else{
							surveyHuntId = huntId;
							surveyCode = goalCode;
							surveyGoalId = goalId;
						}
					}
					
					codesEntered.close();
				}
				
				// The checks run in this order: a new completion without surveys is success;
				// otherwise an earlier entry means "already checked in"; with no survey either,
				// the code is invalid and logged. A queued survey skips all three and uses the
				// dialog below.
				if (complete && surveys.isEmpty()) {
					UserDatabase.logAction(ctx, "ValidHuntCodeEntered", parameters.get("code"));
					builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
					builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
				}
				else if (codeEntered) {
					builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already checked in"));
					builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
					
				}
				else if (surveys.isEmpty()) {
					UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", parameters.get("code"));
					builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
					builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
				}
				
				// This dialog cannot be cancelled, so the user either goes on to the survey or
				// leaves it open; OK stacks a SurveyFragment with the remembered hunt, code, goal
				// id and exhibitor.
				if(!surveys.isEmpty()){
					final String finalSurveyHuntId = surveyHuntId;
					final String finalSurveyCode = surveyCode;
					final String finalSurveyGoalId = surveyGoalId;
					final String exhibitorId = exhibitor;
					
					ctx.runOnUiThread(
							new Runnable() {
								public void run() {
									new AlertDialog.Builder(ctx)
									.setTitle(SyncEngine.localizeString(ctx, "Success"))
									.setMessage(SyncEngine.localizeString(ctx, "codeEntrySurveyMessage", "Please fill out the following survey to complete this goal."))
									.setCancelable(false)
									.setPositiveButton(SyncEngine.localizeString(ctx, "OK"),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												
												SurveyFragment surveyFragment = new SurveyFragment();
												
												Bundle b = new Bundle();
												b.putStringArrayList("surveys", surveys);
												b.putString("type", "hunt");
												b.putString("surveyHuntId", finalSurveyHuntId);
												b.putString("surveyCode", finalSurveyCode);
												b.putString("surveyGoalId", finalSurveyGoalId);
												if(exhibitorId != null){
													b.putString("otherId", exhibitorId);
												}
												surveyFragment.setArguments(b);
												if (previousFragment != null && surveyFragment != null && ctx != null && ctx instanceof FragmentLauncher) {
													((PanesActivity)ctx).addFragment(previousFragment, surveyFragment);
												}
											}
									})
									.show();
								}
							}
					);
				}
				else {
					// The OK button is added on the UI thread just before showing; it only
					// dismisses.
					ctx.runOnUiThread(
						new Runnable() {
							public void run() {
								builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
								builder.create().show();
							}
						}
					);
				}
			}
		}
	}
	
	/**
	 * Sets fragmentTag to TAG so the pane framework can identify this fragment.
	 */
	public TreasureHuntFragment() {
		super();
		fragmentTag = TAG;
	}
	
	/**
	 * init runs here, after the activity exists, because it needs activity and webView; it also
	 * sets the state that the updateAll call from onResume relies on.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		init();
	}
	
	
	/**
	 * Builds the hunt page once: it loads the hunt row, starts action timing, replays any pending
	 * survey question, then fills the template with one block per goal and parses the points,
	 * no-profile and completed sections. The HTML is loaded into the WebView together with the
	 * "Android" bridge.
	 */
	private void init(){
		Bundle b = getArguments();
		ShowDatabase db = FMDatabase.getDatabase(activity);
		
		templateInterface = new TreasureHuntTemplateInterface();
		templateInterface.setWebview(webView);

		myProfileRequiredFields = new HashMap<String, Boolean>();
		myProfileRequiredFields.put("first_name", true);
		myProfileRequiredFields.put("last_name", true);
		myProfileRequiredFields.put("email", true);
		
		huntId = b.getLong("id");
		openToGoal = b.containsKey("openToGoal") ? b.getString("openToGoal") : null;
		
		QueryResults hunt = db.rawQuery("SELECT serverId, name, template, pointsRequired FROM treasureHunts WHERE rowid=?", new String[] { Long.toString(huntId) });
		hunt.moveToFirst();
		
		huntServerId = hunt.getString(0);
		setTimedAction("Treasure Hunt");
		setTimedId(huntServerId);
		setActionBarTitle(hunt.getString(1));
		
		UserDatabase.timeAction(activity, "TreasureHunt", huntServerId );
		
		// A saved "pendingSurveyQuestion" URI is removed and committed before it is launched, so
		// it is opened once even if launching leads back here.
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		if (prefs.contains("pendingSurveyQuestion")) {
			SharedPreferences.Editor editor = prefs.edit();
			Uri uri = Uri.parse(prefs.getString("pendingSurveyQuestion", null));
			if (uri != null) {
				editor.remove("pendingSurveyQuestion");
				editor.commit();
				PanesURILauncher.launchUri(activity, uri, this);
			}
		}
		
		// The template text comes from the hunt row; URLSCHEME, HUNTID and JQUERYURL are shared by
		// all of its blocks.
		Template tpl = new Template(hunt.getString(2));
		tpl.assign("URLSCHEME", SyncEngine.urlscheme(activity));
		tpl.assign("HUNTID", huntServerId);
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		
		pointsRequired = hunt.getInt(3);
		
		// Columns used by index below: 0 rowid, 1 name, 2 exhibitorId, 3 link, 4 description, 5
		// points, 6 codeHash, 7 placeId, 8 and 9 route coordinates.
		QueryResults goals = db.rawQuery("SELECT rowid, name, exhibitorId, link, description, points, codeHash, placeId, xCoordinate, yCoordinate FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[]{ Long.toString(huntId) });
		boolean hasGoals = false;
		boolean finishedAll = true;
		boolean pointsCompleted = false;
		int finishedGoalPoints = 0;
		while (goals.moveToNext()) {
			hasGoals = true;
			String link = null;
			
			// Link choice runs in this order: an explicit link wins, then the exhibitor page, then
			// the map place. For example, place P with coordinates x and y becomes
			// "<scheme>://map?map=P&endRoutePointX=x&endRoutePointY=y", and without both
			// coordinates only the map part is kept.
			if (!goals.isNull(3))
				link = goals.getString(3);
			else if (!goals.isNull(2))
				link = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + goals.getString(2);
			else if (!goals.isNull(7)){
				// link to the goal's place on the map
				String goalUri = SyncEngine.urlscheme(activity) + "://map?map=" + goals.getString(7);
				if (!goals.isNull(8) && !goals.isNull(9)) {
					goalUri += "&endRoutePointX=" + goals.getString(8) + "&endRoutePointY=" + goals.getString(9);
				}
				link = goalUri;
			}
			
			if (link != null) {
				// The anchor is named by the goal rowid, so the page can jump to a goal by id.
				tpl.assign("GOALNAME", "<a name=\"" + goals.getString(0) + "\" href=\"" + link + "\">" + goals.getString(1) + "</a>");
			}
			else
				tpl.assign("GOALNAME", goals.getString(1));
			if(goals.getString(4) != null){
				tpl.assign("DESCRIPTION", goals.getString(4));
			}
			else{
				tpl.assign("DESCRIPTION", "");
			}
			// The points sub-block is parsed only for a positive value, so goals worth 0 or NULL
			// show no points.
			if (goals.getString(5) != null && goals.getInt(5) > 0) { 
				tpl.assign("POINTS", goals.getString(5));
				tpl.parse("main.goals.goal.points");
			}
			
			String codeHash = goals.getString(6);

			// Completion is decided by hashing each recorded code for this hunt and comparing it
			// with the goal's codeHash; rows hold codes, not goal ids.
			Cursor completed = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid, goalCode FROM completedGoals WHERE huntId = ?", new String[]{ huntServerId });
			
			boolean completedAlready = false;
			
			
			// The scan stops at the first matching code, so one goal adds its points once even if
			// several rows match it.
			while (completed.moveToNext() && !completedAlready) {
				String code = completed.getString(1);
				
				if (computeTreasureHuntSha1(hunt.getString(0), code).equals(codeHash)) {
					completedAlready = true;

					// if points are required and the goal has points then we
					// should count them up and see if we've reached the point
					// threshold
					if (goals.getInt(5) > 0 && pointsRequired > 0) {

						// Running total over the goals in query order: with pointsRequired 10 and
						// completed goals of 4 and 6, the total reaches 10 at the second goal and
						// pointsCompleted becomes true.
						finishedGoalPoints += goals.getInt(5);
						
						if (finishedGoalPoints >= pointsRequired) {
							pointsCompleted = true;
						}
					}
				}
				
			}
			
			completed.close();
			
			if (completedAlready) {
				tpl.assign("GOALCOMPLETED", "completed");
			}
			else { 
				tpl.assign("GOALCOMPLETED", "notcompleted");
				// One unfinished goal is enough to clear finishedAll; a hunt can still show as
				// completed through pointsCompleted.
				finishedAll = false;
			}

			// assign finishedPoints to the hunt
			tpl.assign("TOTALPOINTS", Integer.toString(finishedGoalPoints));
			tpl.assign("GOALID", Long.toString(goals.getLong(0)));
			
			// TOTALPOINTS holds the running total at this goal, so each row can show a different
			// value and only the last row has the full sum.
			tpl.parse("main.goals.goal");
		}
		
		// The goals wrapper is parsed only when at least one goal row exists.
		if (hasGoals)
			tpl.parse("main.goals");

		if (!MyProfileFragment.profileFilledOut(activity, myProfileRequiredFields)) {
			tpl.parse("main.noprofile");
		}
		
		// A hunt with no goals leaves finishedAll true, so its completed section is shown as well.
		if (finishedAll || pointsCompleted) {
			tpl.parse("main.completed");
		}
		
		tpl.parse("main");
		
		String html = tpl.out();
		// Registered as "Android", the name the script in submitCode calls, so a typed code
		// reaches onCodeSubmit.
		webView.addJavascriptInterface(new TreasureHuntWebInterface(activity), "Android");
		// Set WebView background to white
		webView.setBackgroundColor(0);
		// The transparent colour set first is replaced by the white background resource.
		webView.setBackgroundResource(android.R.color.white);
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
		
		// Tells the template interface that the page is loaded, which its UI scripts need.
		templateInterface.setTemplateLoaded(activity);
	}
	
	/**
	 * A huntCode URL without code= comes from the page's own form: the code is read from the page
	 * by script instead of the URL. URLs carrying a code are handled by the superclass, and the
	 * list is then re-rendered.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean didHandle = false;
		
		// *** HANDLING A HUNTCODE ***
		if(url.contains("huntCode") && !url.contains("code=")){
			templateInterface.submitCode();
			
			didHandle = true;
		}
		else {
			didHandle = super.shouldOverrideUrlLoading(view, url);
			// The superclass handles the code first, then the list reloads so it shows the
			// recorded goal.
			if (url.contains("huntCode?")){
				updateAll();
			}
		}
		
		
		return didHandle;
	}
	
	
	/**
	 * Re-renders the hunt page from the databases with the same steps as init, but without timing,
	 * the pending survey or the JavaScript bridge. It uses pointsRequired, huntServerId and
	 * myProfileRequiredFields as init left them.
	 */
	protected void updateAll() {
		ShowDatabase db = FMDatabase.getDatabase(activity);
		
		// pointsRequired is not selected here; the value stored by init is reused.
		QueryResults hunt = db.rawQuery("SELECT serverId, name, template FROM treasureHunts WHERE rowid=?", new String[] { Long.toString(huntId) });
		hunt.moveToFirst();

		Template tpl = new Template(hunt.getString(2));
		tpl.assign("URLSCHEME", SyncEngine.urlscheme(activity));
		tpl.assign("HUNTID", huntServerId);
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");

		QueryResults goals = db
				.rawQuery(
						"SELECT rowid, name, exhibitorId, link, description, points, codeHash, placeId, xCoordinate, yCoordinate FROM treasureHuntGoals WHERE treasureHuntId = ?",
						new String[] { Long.toString(huntId) });
		boolean hasGoals = false;
		boolean finishedAll = true;
		boolean pointsCompleted = false;
		int finishedGoalPoints = 0;
		while (goals.moveToNext()) {
			hasGoals = true;
			String link = null;

			if (!goals.isNull(3))
				link = goals.getString(3);
			else if (!goals.isNull(2))
				link = SyncEngine.urlscheme(activity)
						+ "://exhibitor?exhibitor=" + goals.getString(2);
			else if (!goals.isNull(7)) {
				// link to the goal's place on the map
				String goalUri = SyncEngine.urlscheme(activity)
						+ "://map?map=" + goals.getString(7);
				if (!goals.isNull(8) && !goals.isNull(9)) {
					goalUri += "&endRoutePointX=" + goals.getString(8)
							+ "&endRoutePointY=" + goals.getString(9);
				}
				link = goalUri;
			}

			if (link != null) {
				tpl.assign("GOALNAME", "<a name=\"" + goals.getString(0)
						+ "\" href=\"" + link + "\">" + goals.getString(1)
						+ "</a>");
			} else
				tpl.assign("GOALNAME", goals.getString(1));
			if (goals.getString(4) != null) {
				tpl.assign("DESCRIPTION", goals.getString(4));
			} else {
				tpl.assign("DESCRIPTION", "");
			}
			if (goals.getString(5) != null && goals.getInt(5) > 0) {
				tpl.assign("POINTS", goals.getString(5));
				tpl.parse("main.goals.goal.points");
			}

			String codeHash = goals.getString(6);

			Cursor completed = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid, goalCode FROM completedGoals WHERE huntId = ?",
					new String[] { huntServerId });

			boolean completedAlready = false;

			while (completed.moveToNext() && !completedAlready) {
				String code = completed.getString(1);

				// Same hash comparison as in init, so both renderings agree on which goals are
				// completed.
				if (computeTreasureHuntSha1(hunt.getString(0), code).equals(codeHash)) {
					completedAlready = true;

					// if points are required and the goal has points then we
					// should count them up and see if we've reached the point
					// threshold
					if (goals.getInt(5) > 0 && pointsRequired > 0) {

						finishedGoalPoints += goals.getInt(5);

						if (finishedGoalPoints >= pointsRequired) {
							pointsCompleted = true;
						}
					}
				}

			}

			completed.close();

			if (completedAlready) {
				tpl.assign("GOALCOMPLETED", "completed");
			} else {
				tpl.assign("GOALCOMPLETED", "notcompleted");
				finishedAll = false;
			}

			// assign finishedPoints to the hunt
			tpl.assign("TOTALPOINTS", Integer.toString(finishedGoalPoints));
			tpl.assign("GOALID", Long.toString(goals.getLong(0)));

			tpl.parse("main.goals.goal");
		}

		if (hasGoals)
			tpl.parse("main.goals");

		if (!MyProfileFragment.profileFilledOut(activity, myProfileRequiredFields))
			tpl.parse("main.noprofile");

		if (finishedAll || pointsCompleted) {
			tpl.parse("main.completed");
		}

		tpl.parse("main");
		webView.loadDataWithBaseURL("file:///android_asset/index.html",
				tpl.out(), "text/html", "UTF-8", null);
	}
	
	/**
	 * Hex-encodes the SHA digest of the string's bytes in the platform default charset, two
	 * lowercase digits per byte, for comparison with stored codeHash values.
	 */
	static private String computeSHA1(String hash) {
		String hexString;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA");
			digest.reset();
			digest.update(hash.getBytes());
			byte[] bytes = digest.digest();
			
			hexString = new StringBuffer(digest.getDigestLength() * 2).toString();
			for(int i = 0; i < digest.getDigestLength(); ++i) {
				// Negative bytes are shifted into 0 to 255: byte -1 gives 255, printed "ff"; byte
				// 10 gives "a", padded to "0a".
				String hex = Integer.toHexString(bytes[i] < 0 ? bytes[i] + 0x100 : bytes[i]);
				if(hex.length() == 1) hexString += '0';
				hexString += hex;
			}
		}
		catch (Exception e) {
			// On any exception the result is null, and the codeHash lookups that use it then find
			// no goal.
			hexString = null;
		}
		
		return hexString;
	}
	
	
	
	/**
	 * Builds the same hunt, fixed string and lowercased code input as handleHuntCode, but hashes
	 * it with Utils.computeSHA1; init and updateAll compare its result with goal codeHash values.
	 */
	public static String computeTreasureHuntSha1(String x, String y) {
		return Utils.computeSHA1(x + "p6ag9SEqaDRerECrastudRuyachuTa9H" + y.toLowerCase());
	}
	
	/**
	 * Re-renders on every resume so completions recorded elsewhere, such as after a survey, appear
	 * in the list.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		updateAll();
	}
	
	/**
	 * Template interface that can run script in the hunt page; shouldOverrideUrlLoading uses it to
	 * read the code the user typed.
	 */
	class TreasureHuntTemplateInterface extends TemplateInterface {
		
		TreasureHuntTemplateInterface(){
			super();
		}
		
		/**
		 * Reads the first "code" input and, if present, the first "hunt" input (else an empty
		 * string) and passes both to Android.onCodeSubmit.
		 */
		public void submitCode(){
			executeUiJavascript(TreasureHuntFragment.this.activity, "Android.onCodeSubmit(document.getElementsByName(\"code\")[0].value, document.getElementsByName(\"hunt\").length > 0 ? document.getElementsByName(\"hunt\")[0].value : \"\");");
		}
	}
	
	/**
	 * Bridge object exposed to the page; its one method turns a submitted code into a
	 * handleHuntCode call.
	 */
	private class TreasureHuntWebInterface {
		Context ctx;
		
		public TreasureHuntWebInterface(Context ctx) {
			this.ctx = ctx;
		}
		
		
		/**
		 * Called by page script, so it does not run on the UI thread; handleHuntCode posts its
		 * dialogs, and the re-render is posted to the UI thread below.
		 */
		@JavascriptInterface
		public void onCodeSubmit(String code, String hunt) {
		    if (code == null) {
		      code = "";
		    }
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			
			parameters.put("code", code);
			
			// An empty hunt leaves the "hunt" key out, which sends the code to the branch that
			// searches all hunts.
			if(hunt.length() > 0){
				parameters.put("hunt", hunt);
			}
			
			// Runs the database checks and writes on this bridge thread before the refresh is
			// posted.
			handleHuntCode(activity, TreasureHuntFragment.this, parameters);
	
			// Re-renders on the UI thread after handling, as the WebView must be used from that
			// thread.
			activity.runOnUiThread(new Runnable() {
                public void run() {
                	updateAll();
                }
            });
		}
	}
}
