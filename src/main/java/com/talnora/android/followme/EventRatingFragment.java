/*
 * Shows a rating form for one schedule and saves what the user submits. onActivityCreated reads
 * the schedule server id from the arguments before init runs, because init's queries and template
 * lookup depend on it. init fills the form with any earlier rating and comments and loads it into
 * the web view. The form submits by GET to the app's own URL scheme with host submitRating.
 * shouldOverrideUrlLoading catches that URL and hands it to save, which checks the rating, stores
 * it, confirms to the user and then leaves the screen.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;

import org.json.JSONObject;

/**
 * The built-in session rating, used when neither the session nor the show names a survey: a star
 * rating and comments on the survey template, saved to userScheduleRatings under the schedule
 * server id (argument "id") for the next sync. Only the overall rating is asked; q1 to q5 stay 0.
 */
public class EventRatingFragment extends FMTemplateFragment {
	public static final String TAG = "EventRatingFragment";
	public static final String CAPTION_CONTEXT = "Events";
	private static final String HOST = "submitRating";

	private String scheduleServerId;

	public EventRatingFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		scheduleServerId = getArguments().getString("id");
		setTimedAction("Event Rating");
		setTimedId(scheduleServerId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Rate Session", "Rate Session", CAPTION_CONTEXT));
		init();
	}

	private void init() {
		String title = null;
		QueryResults event = FMDatabase.getDatabase(activity).rawQuery("SELECT sessions.title, sessions.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?",
				new String[] {scheduleServerId});
		// When no schedule row matches the id, title stays null and the form gets no heading.
		if (event.moveToFirst()) {
			title = Utils.getSessionTranslation(activity, "title", event.getString(0), SyncEngine.getLanguage(activity), event.getString(1));
		}

		// Defaults of 0 and null give an empty form when this schedule has no saved rating yet.
		int previousRating = 0;
		String previousComments = null;
		Cursor previous = UserDatabase.getDatabase(activity).rawQuery("SELECT rating, comments FROM userScheduleRatings WHERE scheduleId = ?", new String[] {scheduleServerId});
		if (previous.moveToFirst()) {
			previousRating = previous.getInt(0);
			previousComments = previous.getString(1);
		}
		previous.close();

		Template tpl = FMTemplateTheme.getTemplate(activity, null, "survey", scheduleServerId);
		TemplateForm form = new TemplateForm(activity, tpl);
		// A GET form puts the field values into the query of the action URL, so they reach
		// shouldOverrideUrlLoading instead of a network request.
		form.setFormMethod("get");
		form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
		// Turns off the web view's built-in form validation, leaving the rating check to save.
		tpl.assign("FORMATTR", "novalidate");
		if (title != null) {
			form.createSurveyHeading(title);
		}
		form.createLegacySurveyRating("rating", SyncEngine.localizeString(activity, "Rate this session", "Rate this session", CAPTION_CONTEXT), previousRating);
		form.createMultiline("comments", SyncEngine.localizeString(activity, "Comments", "Comments", CAPTION_CONTEXT), previousComments, null, null, false);
		form.createHR();
		form.createSubmitButton(SyncEngine.localizeString(activity, "SUBMIT"));

		String html = finishParsingTemplate(tpl);
		form.setWebview(webView);
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		form.setTemplateLoaded(activity);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Only the submitRating host is handled here; every other link goes through the base
		// class's handling.
		if (HOST.equals(uri.getHost())) {
			save(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private void save(String url) {
		int rating = 0;
		String comments = "";
		try {
			// If parsing throws, rating stays 0 and the user sees the choose-a-rating prompt
			// instead of a save.
			JSONObject params = SurveyFragment.getQueryParams(url);
			rating = params.optInt("rating", 0);
			comments = params.optString("comments", "");
		} catch (Exception ex) {
			FMApplication.handleSilentException(ex);
		}

		// A rating below 1 means no star was picked, so nothing is stored or logged and the form
		// stays open.
		if (rating < 1) {
			new AlertDialog.Builder(activity)
					.setMessage(SyncEngine.localizeString(activity, "Please choose a rating.", "Please choose a rating.", CAPTION_CONTEXT))
					.setNeutralButton(SyncEngine.localizeString(activity, "OK"), null)
					.show();
			return;
		}

		UserDatabase.rateSession(activity, scheduleServerId, rating, 0, 0, 0, 0, 0, comments);
		UserDatabase.logAction(activity, "Rated Session", scheduleServerId, Integer.toString(rating));
		SyncEngine.userInfoUpdated(activity);

		// The dialog cannot be cancelled, so the user leaves only through OK, which pops the
		// rating screen off the back stack.
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Rating Submitted", "Rating Submitted", CAPTION_CONTEXT))
				.setMessage(SyncEngine.localizeString(activity, "ratingConfirmation", "Your rating has been saved. It will be sent up to the show organizers the next time you sync this app.", CAPTION_CONTEXT))
				.setCancelable(false)
				.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						popLastFragment();
					}
				}).show();
	}
}
