/*
 * Decides which scheduled sessions are open right now by reading schedule start times and
 * durations from the local database against a stored timestamp. It polls the server once per open
 * schedule for open questions, and routes the user to a session list, an answer screen or a
 * question screen. Background HTTP tasks send answers and questions and report back with a dialog
 * or toast. Static state is shared across calls: currentTime is set by updateAvailableSessions and
 * read by every open-window check, schedulesWithOpenQuestions is filled later by poll callbacks,
 * and one progress dialog is shared by showProgressDialog and dismissProgressDialog.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Ars {
	
	/**
	 * When true, getOpenScheduleIds ignores the clock and the enable flags and takes the five
	 * newest schedules as candidates.
	 */
	private static boolean arsDebuggingEnabled = false;
	public static final int DEFAULT_POLLING_TIMER = 5;
	/**
	 * Status passed to a poll listener whenever the request did not fail on host lookup; the JSON
	 * that comes with it can still be null after any other failure.
	 */
	public static final String POLLING_STATUS_OK = "OK";
	/**
	 * Status passed to a poll listener on a host lookup failure, but only when the poll was
	 * started with showError false.
	 */
	public static final String NO_NETWORK_CONNECTION = "nonetconnection";
	/**
	 * Snapshot of "now" used by every open-window check; it stays fixed until
	 * updateAvailableSessions runs again.
	 */
	private static Date currentTime;
	/**
	 * Replaced with a new list on each refresh and appended to by poll callbacks as they arrive,
	 * so it can still be incomplete just after refreshOpenQuestions returns.
	 */
	private static ArrayList<String> schedulesWithOpenQuestions = new ArrayList<>();
	protected static ProgressDialog progressDialog;

	/**
	 * Checks connectivity first, then refreshes the clock and reads the ongoing sessions. With no
	 * ongoing sessions it shows a dialog; with no serverId it opens the session list; otherwise it
	 * scans the rows for a matching serverId and opens that session.
	 */
	public static void handleArsFragmentAction(Activity a, Fragment f, String serverId) {
		final Activity activity = a;
		final Context context = a;
		final Fragment previousFragment = f;
		// with a serverId, open that ongoing session directly; otherwise list the ongoing sessions
		ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isCaptive) {
				// A captive Wifi portal counts as unusable even when a connection exists.
				if (isConnected && !isCaptive) {
					// Only the new timestamp matters to the query below; the polls this starts
					// finish later and their results are not read here.
					Ars.updateAvailableSessions(context);
					QueryResults ongoingSessions = Ars.getOngoingSessionsCursor(context);
					// The cursor is null when no schedule is open, which is treated the same as an
					// empty result.
					if (ongoingSessions == null || ongoingSessions.getCount() == 0) {
						// there were no open sessions, notify with dialog
						AlertDialog.Builder b = new AlertDialog.Builder(context);
						b.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
						b.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage")).setCancelable(true).setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						AlertDialog alert = b.create();
						alert.show();
					} else if (serverId == null || serverId.isEmpty()) {
						// there were open sessions, but no one passed in a serverId
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(previousFragment, new ArsSessionListFragment());
						}
					} else {
						// Column 0 is schedules.serverId, matched without regard to case; if the
						// last row still does not match, the no-open-sessions dialog is shown and
						// the scan stops.
						while (ongoingSessions.moveToNext()) {
							if (!ongoingSessions.getString(0).equalsIgnoreCase(serverId)) {
								if (ongoingSessions.isLast()) {
									// the schedule id was not found in the list of open schedule ids
									AlertDialog.Builder b = new AlertDialog.Builder(context);
									b.setTitle(SyncEngine.localizeString(context, "Audience Response System"));
									b.setMessage(SyncEngine.localizeString(context, "arsNoOpenSessionsMessage")).setCancelable(true).setNeutralButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
									AlertDialog alert = b.create();
									alert.show();
										return;
								} else {
									continue;
								}
							} else {
								// found it! now check if it's a multiple choice question or an essay question
								boolean questionsEnabled = ongoingSessions.getInt(6) == 1 ? true : false;
								boolean arsEnabled = ongoingSessions.getInt(ongoingSessions.getColumnIndex("audienceResponseEnabled")) == 1 ? true : false;
								String sId = ongoingSessions.getString(0);
								openArsFragment(activity, previousFragment, sId, questionsEnabled, arsEnabled);
								return;
							}
						}
					}
				} else if (isCaptive) {
					Utils.showConnectionError(
						activity,
						SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
						SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
						false,
						false);
				} else {
					Utils.showConnectionError(
						activity,
						SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
						SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
						false,
						false);
				}
			}

		});
	}
	
	/**
	 * Must run before getOpenScheduleIds for a fresh answer, since that method compares against
	 * the stored time rather than the current clock.
	 */
	public static void updateAvailableSessions(Context c) {
		currentTime = new Date();
		refreshOpenQuestions(c);
	}
	
	/**
	 * Starts one poll per open schedule with showError true, so on a host lookup failure the
	 * connectivity dialog is shown and that schedule's callback never runs. A schedule is added
	 * only for an OK status with JSON whose "error" is not "No open questions"; for example, {}
	 * gives optString "" and is added, while {"error":"No open questions"} is not.
	 */
	public static void refreshOpenQuestions(final Context c) {
		// poll known sessions with questions open, and compile a list of sessions that currently have unanswered questions
		ArrayList<String> scheduleIds = getOpenScheduleIds(c);
		// A new list is assigned rather than the old one cleared, so a list obtained earlier from
		// getSchedulesWithOpenQuestions keeps its old entries.
		schedulesWithOpenQuestions = new ArrayList<>();
		for (final String schedule : scheduleIds) {
			// poll the server for open questions, and when done:
			Ars.pollServer(c, new Ars.ArsPollListener() {
				@Override
				public void onPollComplete(String data, JSONObject jsonData) {
					if (POLLING_STATUS_OK.equals(data) && jsonData != null && !jsonData.optString("error").equals("No open questions")) {
						schedulesWithOpenQuestions.add(schedule);
					}
				}
			}, schedule, true);
		}
	}
	
	/**
	 * Returns the live list itself, which pending polls may still add to.
	 */
	public static ArrayList<String> getSchedulesWithOpenQuestions() {
		return schedulesWithOpenQuestions;
	}
	
	public static ArrayList<String> getOpenScheduleIdsAfterRefresh(Context c) {
		updateAvailableSessions(c);
		return getOpenScheduleIds(c);
	}
	
	/**
	 * Routing by flags: submittal without response opens the question screen, and response without
	 * submittal opens the answer screen. Both true, or both false, waits for a poll. With both
	 * false the poll result is ignored, because !questionSubmittal is true and the answer screen
	 * opens.
	 */
	public static void openArsFragment(final Activity activity, final Fragment prevFragment, String scheduleId, final boolean questionSubmittal, final boolean responseEnabled) {
		final Bundle args = new Bundle();
		args.putString("scheduleId", scheduleId);
		if (!responseEnabled && questionSubmittal) {
			// if electronic response isn't enabled and they submit questions, show submit question screen
			Fragment arsFragment = new ArsSubmitQuestionFragment();
			arsFragment.setArguments(args);
			PanesURILauncher.launchFragment(activity, arsFragment, prevFragment);
		} else if (responseEnabled && !questionSubmittal) {
			// else if they're only answering questions, show answer multiple choice questions/poll screen
			Fragment arsFragment = new ArsMultipleChoiceFragment();
			arsFragment.setArguments(args);
			PanesURILauncher.launchFragment(activity, arsFragment, prevFragment);
		} else {
			// else they can do both, and we have to determine which one to route to based on whether a question's open
			showProgressDialog(activity);
			Ars.pollServer(activity, 
			new Ars.ArsPollListener() {
				@Override
				public void onPollComplete(String status, JSONObject jsonData) {
					boolean hasData = jsonData != null;
					String errorMessage = hasData ? jsonData.optString("error") : "";
					Fragment arsFragment;
					// With both flags true, the answer screen opens only for OK with non-null JSON
					// whose error is not "No open questions"; a NO_NETWORK_CONNECTION or null
					// status falls to the question screen. hasData is checked first, so
					// status.equals is never reached with a null status, since onPostExecute
					// passes null only together with null JSON.
					if ((hasData && status.equals(Ars.POLLING_STATUS_OK) && (!errorMessage.equals("No open questions") && responseEnabled)) || !questionSubmittal) {
						arsFragment = new ArsMultipleChoiceFragment();
						arsFragment.setArguments(args);
					} else {
						arsFragment = new ArsSubmitQuestionFragment();
						arsFragment.setArguments(args);
					}
					PanesURILauncher.launchFragment(activity, arsFragment, prevFragment);
					dismissProgressDialog(activity);
				}
			}, scheduleId, true);
		}
	}
	
	/**
	 * The dismiss is posted to the UI thread, but the field is cleared at once, so a later
	 * showProgressDialog call creates a fresh dialog. An IllegalArgumentException is caught and
	 * printed instead of propagating.
	 */
	public static void dismissProgressDialog(final Activity a) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creation is posted to the UI thread, so the field stays null until that runnable runs; a
	 * second call made before then also posts a dialog.
	 */
	public static void showProgressDialog(final Activity a) {
		if (progressDialog == null) {
			try {
				if (progressDialog == null && a != null) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog = ProgressDialog.show(a, SyncEngine.localizeString(a, "Checking For Open Questions"), null, true);
							progressDialog.setCancelable(true);
						}
					});
				}
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If no time is stored yet, updateAvailableSessions stores one and comes back here once before
	 * this call continues. The query keeps schedules that started before now and have either flag
	 * set; the loop then keeps those whose end is after now. Example: date 1000 s and duration 30
	 * min with now at 2000 s gives an end of 1,000,000 + 1,800,000 = 2,800,000 ms, which is later
	 * than 2,000,000 ms, so the schedule is open.
	 */
	public static ArrayList<String> getOpenScheduleIds(Context c) {
		if (currentTime == null)
			updateAvailableSessions(c);
		Calendar cal = Calendar.getInstance(); 
		QueryResults queryResults;
		ArrayList<String> openScheduleIds = new ArrayList<>();
		
		if (!arsDebuggingEnabled) {
			queryResults = FMDatabase.getDatabase(c).rawQuery("SELECT " +
						"schedules.date, " +
						"schedules.duration, " +
						"schedules.serverId" +
						" FROM schedules" +
						" INNER JOIN sessions" +
						" ON sessions.rowId = schedules.sessionId" +
						" WHERE date < ?" +
						" AND (" +
						"questionsEnabled <> 0 OR " +
						"audienceResponseEnabled <> 0" +
						")" +
						" ORDER BY DATE desc",
						new String[] {Long.toString(currentTime.getTime()/1000)});
		} else {
			queryResults = FMDatabase.getDatabase(c).rawQuery("SELECT " +
						"schedules.date, " +
						"schedules.duration, " +
						"schedules.serverId" +
						" FROM schedules" +
						" INNER JOIN sessions" +
						" ON sessions.rowId = schedules.sessionId" +
						" ORDER BY DATE desc LIMIT 5", null);
		}
		
		while (queryResults.moveToNext()) {
			// for each schedule that has already started...
			cal.setTime(new Date((long)(queryResults.getDouble(0) * 1000))); // start time
			cal.add(Calendar.MINUTE, queryResults.getInt(1));				// add session duration in minutes
			if (cal.getTimeInMillis() > currentTime.getTime()) {
				// ...check if the current time is within the session
				openScheduleIds.add(queryResults.getString(2));
			}
		}
		return openScheduleIds;
	}

	/**
	 * Builds one placeholder per open id joined by OR; for two ids the clause is
	 * "schedules.serverId = ?  OR schedules.serverId = ? ". It returns null when no schedule is
	 * open, and handleArsFragmentAction reads its columns by position.
	 */
	public static QueryResults getOngoingSessionsCursor(Context c) {
		QueryResults results = null;
		ArrayList<String> arsScheduleIds;
		arsScheduleIds = getOpenScheduleIds(c);
		if (arsScheduleIds.size() != 0) {
			StringBuilder ongoingSessionsQuery = new StringBuilder("SELECT schedules.serverId as _id, sessions.title as title, sessions.locationDescription, schedules.date, schedules.duration, schedules.audienceResponseEnabled, questionsEnabled, schedules.rowId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE ");
			for (int i = 0; i < arsScheduleIds.size(); i++) {
				ongoingSessionsQuery.append("schedules.serverId = ? ");
				if (i != arsScheduleIds.size() - 1)
					ongoingSessionsQuery.append(" OR ");
			}
			String queryStr = ongoingSessionsQuery.toString();
			queryStr += " ORDER BY date asc, title";
			results = FMDatabase.getDatabase(c).rawQuery(queryStr, arsScheduleIds.toArray(new String[0]));
		}
		return results;
	}

	/**
	 * Same column order as getOngoingSessionsCursor for one serverId, with no open-window check.
	 */
	public static QueryResults getSessionCursor(Context c, String scheduleId) {
		StringBuilder sessionQuery = new StringBuilder("SELECT schedules.serverId as _id, sessions.title as title, sessions.locationDescription, schedules.date, schedules.duration, schedules.audienceResponseEnabled, questionsEnabled, schedules.rowId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?");
		QueryResults ongoingSession = FMDatabase.getDatabase(c).rawQuery(sessionQuery.toString(), new String[]{scheduleId});
		return ongoingSession;
	}
	
	/**
	 * The listener runs later on the UI thread from onPostExecute, never before this method
	 * returns.
	 */
	public static void pollServer(Context c, ArsPollListener l, String scheduleId, boolean showError) {
		// check to see if there are any open questions
		Ars.PollArs poll = new Ars.PollArs(c, l, scheduleId, showError);
		poll.execute();
	}
	
	/**
	 * Fetches ars_poll for one schedule with a GET request. A host lookup failure is kept
	 * separately so onPostExecute can tell it apart; any other failure is printed and leaves the
	 * result null.
	 */
	private static class PollArs extends AsyncTask<Void, Void, JSONObject> {
		private ArsPollListener l;
		private Context c;
		private UnknownHostException connectionError;
		private String scheduleId, fmid;
		private boolean showConnectionError;
		
		public PollArs(Context c, ArsPollListener l, String scheduleId, boolean showError) {
			this.c = c;
			this.l = l;
			this.scheduleId = scheduleId;
			// fmid is read once on the calling thread, not in the background task.
			fmid = SyncEngine.getFmid(c);
			this.showConnectionError = showError;
		}
		
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject json = null;
			try {
				String pollUrl = SyncEngine.getServerUrl(c) + "/" +
					SyncEngine.abbreviation(c) + "/ars_poll?fmid=" + fmid +
					"&schedule_id=" + scheduleId;
				URL url = new URL(pollUrl);
				HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
				httpConnection.setConnectTimeout(10 * 1000); // 10 seconds
				httpConnection.setReadTimeout(60 * 1000); // 60 seconds
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();
				
				 StringBuilder sb = new StringBuilder();
				 InputStream is = httpConnection.getInputStream();
				 BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				 String line = null;
				 // readLine drops line breaks, so the body is joined into one string before JSON
				 // parsing.
				 while ((line = br.readLine()) != null) { 
					 sb.append(line);
				 }
				 String jsonData = sb.toString();
				 json = new JSONObject(jsonData);
			} catch (UnknownHostException e) { 
				connectionError = e;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		
		/**
		 * Host failure with showError true shows a dialog and skips the listener. Host failure
		 * with showError false reports NO_NETWORK_CONNECTION with null JSON. Otherwise it reports
		 * OK with JSON that may be null. If that callback throws, the listener is called a second
		 * time with null, null.
		 */
		public void onPostExecute(JSONObject json) {
			try {
				if (connectionError != null) {
					if (showConnectionError)
						showArsConnectionError(c);
					else 
						l.onPollComplete(Ars.NO_NETWORK_CONNECTION, null);
				} else {
					l.onPollComplete(Ars.POLLING_STATUS_OK, json);
				}
			} catch (Exception e) {
				l.onPollComplete(null, null);
			}
		}
	}
	
	public interface ArsPollListener {
		public void onPollComplete(String data, JSONObject jsonData);
	}
	
	public static void submitResponse(Context c, String questionId, String arsResponse) {
			// send response to server
		Ars.SubmitArsResponse submitResponse = new Ars.SubmitArsResponse(c, questionId, arsResponse);
		submitResponse.execute();
	}
	
	private static void showArsConnectionError(Context c) {
		ConnectivityCheck.showConnectivityRequiredDialog(c);
	}
	
	/**
	 * Shows a non-cancelable progress dialog, POSTs the question id and response as query
	 * parameters, and treats only a JSON body with success true as accepted. Every other outcome
	 * shows the connectivity dialog.
	 */
	public static class SubmitArsResponse extends AsyncTask<Void, Void, JSONObject>{

		private Context ctx;
		ProgressDialog pd;
		private UnknownHostException connectionError;
		private String fmid, response, questionId;
		
		@Override
		public void onPreExecute() {
			// ctx is set by the constructor, which runs before execute triggers this method.
			pd = ProgressDialog.show(ctx, 
					SyncEngine.localizeString(ctx, "Submitting Answer"), 
					SyncEngine.localizeString(ctx, "Please wait..."), false);
		}
		
		public SubmitArsResponse(Context c, String questionId, String response) {
			this.ctx = c;
			this.response = response;
			this.questionId = questionId;
			this.fmid = SyncEngine.getFmid(c);
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String submittalUrl = SyncEngine.getServerUrl(ctx) + "/" +
						SyncEngine.abbreviation(ctx) + "/ars_submit?fmid=" + 
						fmid + "&id=" + questionId + "&response=" + response;
				URL url = new URL(submittalUrl);
				
				HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
				httpConnection.setConnectTimeout(10 * 1000); // 10 seconds
				httpConnection.setReadTimeout(60 * 1000); // 60 seconds
				httpConnection.setRequestMethod("POST");
				httpConnection.connect();
				StringBuilder sb = new StringBuilder();
				InputStream is = httpConnection.getInputStream();
				 BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				 String line = null;
				 while ((line = br.readLine()) != null) { 
					 sb.append(line);
				 }
				 String jsonData = sb.toString();
				 JSONObject json = new JSONObject(jsonData);
				 return json;
			} catch (UnknownHostException e) {
				connectionError = e;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (pd != null && pd.isShowing())
				pd.dismiss();
			// A parse failure or a missing or false "success" field gives the same dialog as a
			// lost connection.
			if (connectionError != null || json == null || !json.optBoolean("success", false)) {
				showArsConnectionError(ctx);
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedAnswerConfirmation", "Your answer has been received. You may change your answer while the question remains open."), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Returns at once; the listener is called later on the UI thread, and only after a successful
	 * submission.
	 */
	public static void submitQuestion(Context c, String scheduleId, String question, Ars.ArsQuestionListener listener) {
		// send question to server
		Ars.SubmitArsQuestion submitQuestion = new Ars.SubmitArsQuestion(c, scheduleId, question, listener);
		submitQuestion.execute();
	}
	
	public interface ArsQuestionListener {
		public void onQuestionReceived();
	}
	
	/**
	 * Works like SubmitArsResponse but sends the schedule id and the encoded question text, and
	 * notifies the listener on success.
	 */
	public static class SubmitArsQuestion extends AsyncTask<Void, Void, JSONObject>{

		private Context ctx;
		ProgressDialog pd;
		private UnknownHostException connectionError;
		private String fmid, question, scheduleId;
		private ArsQuestionListener listener;
		
		@Override
		public void onPreExecute() {
			pd = ProgressDialog.show(ctx, 
					SyncEngine.localizeString(ctx, "Submitting Question"), 
					SyncEngine.localizeString(ctx, "Please wait..."), false);
		}
		
		public SubmitArsQuestion(Context c, String scheduleId, String question, ArsQuestionListener listener) {
			this.ctx = c;
			this.question = question;
			this.scheduleId = scheduleId;
			this.fmid = SyncEngine.getFmid(c);
			this.listener = listener;
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				String submittalUrl = SyncEngine.getServerUrl(ctx) + "/" +
						SyncEngine.abbreviation(ctx) + "/ars_ask_question?" +
						"fmid=" + fmid + 
						"&schedule_id=" + scheduleId +
						"&question=" + Uri.encode(question, "utf-8").replace("%2B", "%20");
				URL url = new URL(submittalUrl);
				
				HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
				httpConnection.setConnectTimeout(10 * 1000); // 10 seconds
				httpConnection.setReadTimeout(60 * 1000); // 60 seconds
				httpConnection.setRequestMethod("POST");
				httpConnection.connect();
				StringBuilder sb = new StringBuilder();
				InputStream is = httpConnection.getInputStream();
				 BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				 String line = null;
				 while ((line = br.readLine()) != null) { 
					 sb.append(line);
				 }
				 String jsonData = sb.toString();
				 JSONObject json = new JSONObject(jsonData);
				 return json;
			} catch (UnknownHostException e) {
				connectionError = e;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (pd != null && pd.isShowing())
				pd.dismiss();
			// Any failure shows the connectivity dialog and the listener is not called.
			if (connectionError != null || json == null || !json.optBoolean("success", false)) {
				showArsConnectionError(ctx);
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "arsReceivedQuestionConfirmation", "Your question has been received."), Toast.LENGTH_SHORT).show();
				// The listener is optional and runs only after the confirmation toast.
				if (listener != null)
					listener.onQuestionReceived();
			}
		}
		
	}

}
