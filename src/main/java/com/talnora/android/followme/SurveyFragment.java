package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the form as its JavaScript callback target and handed to the parent activity as
 * the image chooser listener, so picker results arrive in onImageChosen and onError.
 */
public class SurveyFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks, ImageChooserListener {

	public static final String TAG = "SurveyFragment";
	/**
	 * Host of the form action URL; shouldOverrideUrlLoading treats a navigation to this host as a
	 * submit and hands the URL to save.
	 */
	private static final String HOST = "submitTemplate";
	/**
	 * Host of the per-question photo link built in setupSurveyQuestion; loading it opens the
	 * take-or-choose picture menu instead of navigating.
	 */
	private static final String PHOTO_CAPTURE_HOST = "photo";
	/**
	 * Answer type strings as stored in surveyQuestions.answerType; each is also the first
	 * underscore-separated part of a field name, which save switches on after splitParams.
	 */
	public static final String PHOTO_UPLOAD_ANSWER_TYPE = "photoupload";
	public static final String IMAGE_ANSWER_TYPE = "image";
	private static final String TEXT_ANSWER_TYPE = "text";
	private static final String RATING_ANSWER_TYPE = "rating";
	private static final String RATING_6_ANSWER_TYPE = "rating6";
	private static final String RATING_10_ANSWER_TYPE = "rating10";
	private static final String MULTISELECT_ANSWER_TYPE = "multiselect";
	private static final String SINGLESELECT_ANSWER_TYPE = "singleselect";
	private static final String INSTRUCTIONSANSWER_TYPE = "instructions";
	private static final String SPEAKERS_ANSWER_TYPE = "speakers";
	private static final String EXTENDED_SPEAKERS_ANSWER_TYPE = "extendedspeakers";
	private static final String SESSION_DESCRIPTION_ANSWER_TYPE = "session_description";
    private static final String HINT_TEXT = "";
    /**
     * Action of the local broadcast that carries the lead id when a lead survey finishes with
     * quick capture enabled.
     */
    public static final String QUICK_CAPTURE_SURVEY_END = "quickCaptureSurveyComplete;";

	/**
	 * Localized label for every photo button, read once in init before any question is laid out.
	 */
	private String uploadPhotoText;
	/**
	 * Form builder that questions are appended to while the page is built; the Submit menu item
	 * also runs its submit script.
	 */
	TemplateForm form;
	Template tpl;
	/**
	 * Same object as form once init finishes; used to run JavaScript on the loaded page, and null
	 * before that.
	 */
	private TemplateForm templateForm = null;
	/**
	 * Set to 0 in init and read only to number the default "Survey (n of m)" title.
	 */
	int currentSurvey;
	/**
	 * Survey kind from the arguments; "lead" and "hunt" change how other ids are chosen and how
	 * the screen finishes.
	 */
	String type;
	/**
	 * First entry of the surveys argument; selects the page template, the timed id and the first
	 * survey laid out.
	 */
	String rootSurveyServerId;
	ArrayList<String> surveyIds;
	ArrayList<String> huntIds;
	/**
	 * Id the answers are about, stored as otherId in survey_responses; for lead surveys it is
	 * rebuilt from the lead's badge id and the linked staff id.
	 */
	String rootOtherId;
	String surveyCode;
	String surveyGoalId;
	String surveyHuntId;
    /**
     * Select answers keyed by field name; rebuilt by each save, completed by receivedOtherAnswer
     * and written by saveAnswers.
     */
    private HashMap<String, SurveyQuestion> answeredQuestions = new HashMap<String, SurveyQuestion>();
	/**
	 * Number of "other" text lookups sent to the page and not yet answered; the collected answers
	 * are written only when it drops to zero.
	 */
	private int pendingAnswers = 0;
	/**
	 * Set by onBackPressed so that onCompleteCheck knows the edited-form check was started by the
	 * back key.
	 */
	private boolean backPressed = false;
	long leadId;
	private SurveyParentActivity surveyParentActivity;
	/**
	 * Question whose photo link was tapped last; onImageChosen attaches the chosen picture to this
	 * question.
	 */
	private SurveyQuestion surveyPictureQuestion;
	/**
	 * Base64 thumbnails keyed by survey id, question index and, if present, other id; created on
	 * the first chosen image and read by save for photo answers.
	 */
	private HashMap<String, String> userSelectedPhotos;
    /**
     * Photo questions in layout order, reset in init and filled by setupSurveyQuestion.
     */
    private List<SurveyQuestion> pictureQuestions;
    /**
     * True between onResume and onPause or onStop.
     */
    private boolean fragmentRunning;

    /**
     * Stored photo answers to redisplay after the page loads; created only when a photo question
     * has a non-blank previous answer.
     */
    private HashMap<SurveyQuestion, String> previousPictures;

    /**
     * Activity capability for getting a picture; init picks it up only when the hosting activity
     * implements it, and attachPicture calls it.
     */
    public interface SurveyParentActivity {
		void takePicture(ImageChooserListener ourListener);
		void selectPicture(ImageChooserListener ourListener);
	}
	
	/**
	 * Sets the fragment tag used by the superclass to this class's TAG.
	 */
	public SurveyFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * Opens the given surveys for a hunt goal by one of three routes: as a pane in ctx when it is
	 * a PanesActivity, as a pane in the current application activity when that is one, or in a new
	 * ScreenRendererActivity started from ctx or the current activity.
	 */
	public static void openHuntSurveys(Context ctx, ArrayList<String> surveys, ArrayList<String> hunts, long goalId, String goalCode) {
        Bundle args = new Bundle();
        args.putStringArrayList("surveys", surveys);
        args.putStringArrayList("hunts", hunts);
        args.putLong("goal", goalId);
        args.putString("goalCode", goalCode);
        // The goal id and code travel in the arguments so confirmSubmission can complete the goal
        // for each hunt after submission.
        if (ctx instanceof PanesActivity) {
            FMTemplateFragment f2 = new SurveyFragment();
            f2.setArguments(args);
            ((PanesActivity) ctx).addFragment(f2);
        }
        else if (FMApplication.getActivity() instanceof PanesActivity) {
            FMTemplateFragment f2 = new SurveyFragment();
            f2.setArguments(args);
            ((PanesActivity) FMApplication.getActivity()).addFragment(f2);
        }
        else {
            Activity a;
            if (ctx instanceof Activity) {
                a = (Activity) ctx;
            } else {
                a = FMApplication.getActivity();
            }
            Intent i = new Intent(a, ScreenRendererActivity.class);
            // Only the activity route adds the huntSurvey flag; SINGLE_TOP reuses a renderer
            // already on top instead of stacking another.
            args.putBoolean("huntSurvey", true);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtras(args);
            a.startActivity(i);
        }
    }

    /**
     * Names the timed action before init, which then tags it with the root survey id through
     * setTimedId.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Survey");
		
		init();
	}
	
	/**
	 * Builds the whole page in one pass: arguments first, then the template and form, then each
	 * survey's questions, then the submit controls, and only after that the WebView content,
	 * JavaScript bridge and client.
	 */
	private void init() {
        if (activity instanceof SurveyParentActivity) {
            surveyParentActivity = (SurveyParentActivity) activity;
        }

		
		// Must run first, because the template lookup, timed id and survey list all come from the
		// arguments.
		handleArgs(getArguments());

		tpl = FMTemplateTheme.getTemplate(activity, null, "survey", rootSurveyServerId);
		form = new TemplateForm(activity, tpl);
		form.setFormMethod("get");
		// Submitting the form loads "<scheme>://submitTemplate?..." with the fields as a GET
		// query, which shouldOverrideUrlLoading catches and routes to save.
		form.setFormAction(SyncEngine.urlscheme(activity) + "://" + HOST);
		uploadPhotoText = SyncEngine.localizeString(activity, "Upload Photo", "Upload Photo");

        // Browser validation is switched off, so every submit reaches save whether or not fields
        // are filled.
        tpl.assign("FORMATTR", "novalidate");

		currentSurvey = 0;
		
		setTimedId(rootSurveyServerId);

        pictureQuestions = new ArrayList<SurveyQuestion>();
		
		// For hunts the first survey is answered about the goal id, and any later surveys use
		// rootOtherId; other kinds use rootOtherId for all.
		if ("hunt".equals(type)) {
			setupSurvey(rootSurveyServerId, surveyGoalId);
			if (surveyIds.size() > 1) {
				for (int i = 1; i < surveyIds.size(); i++) {
					setupSurvey(surveyIds.get(i), rootOtherId);
				}
			}
		} else {
			setupSurvey(rootSurveyServerId, rootOtherId);
			if (surveyIds.size() > 1) {
				for (int i = 1; i < surveyIds.size(); i++) {
					setupSurvey(surveyIds.get(i), rootOtherId);
				}
			}
		}
		
		// The divider and submit button come after all questions, so they end the page whatever
		// the number of surveys.
		form.createHR();
		form.createSubmitButton(SyncEngine.localizeString(activity, "SUBMIT"));
		
		String html = finishParsingTemplate(tpl);
		templateForm = form;
		templateForm.setWebview(webView);
		templateForm.setCallbacks(this);
		
		// A null base URL means the page's own links, including the photo and submit URLs, are
		// absolute custom-scheme URLs handled by shouldOverrideUrlLoading.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		templateForm.setTemplateLoaded(activity);
		
		// Handle JS callbacks (onCompleteCheck, receivedOtherAnswer)
		webView.addJavascriptInterface(new SurveyJavascriptInterface(activity, webView), "Android");

        // Set after loading, and its onPageFinished also restores previously saved photos.
        webView.setWebViewClient(new SurveyWebViewClient());
    }

    /**
     * Runs after each page finish; does nothing when no photo question had a stored answer.
     */
    private void handlePreviousPictures() {
        if (previousPictures != null && !previousPictures.isEmpty()) {
            new HandlePreviousUserPicturesTask().execute();
        }
    }

    /**
     * Requires a surveys list with at least one id, since index 0 becomes the root survey; missing
     * optional keys leave huntIds, surveyHuntId, surveyCode and surveyGoalId null.
     */
    private void handleArgs(Bundle args) {
        surveyIds = args != null ? args.getStringArrayList("surveys") : new ArrayList<String>();
        if (args != null && args.containsKey("hunts")) {
            huntIds = args.getStringArrayList("hunts");
        }

        rootSurveyServerId = surveyIds.get(0);
        if (args != null && args.containsKey("otherId")) {
            rootOtherId = args.getString("otherId");
        } else {
            rootOtherId = null;
        }

        type = args != null ? args.getString("type") : null;

        // For a lead the other id becomes "<badgeId>:<staffId>"; for example badge "B12" and staff
        // "7" give "B12:7", so answers are kept per lead and per staff member.
        if (type != null && type.equals("lead")) {
            leadId = args.getLong("leadId");
            Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT badgeId FROM leads WHERE rowId = ?", new String[]{Long.toString(leadId)});
            c.moveToFirst();
            rootOtherId = c.getString(0) + ":" + SyncEngine.getLinkedStaffId(activity);
            c.close();
        }

        // A single hunt goal; its id also marks the timed action and later drives
        // huntSurveyFinish's goal record.
        if (args.containsKey("surveyHuntId")) {
            surveyHuntId = args.getString("surveyHuntId");
            setTimedSubId(surveyHuntId);
            surveyCode = args.getString("surveyCode");
        }

        if (args.containsKey("surveyGoalId")) {
            surveyGoalId = args.getString("surveyGoalId");
        }
    }

    /**
     * Lays out one survey's intro and questions with otherId copied to each question; also called
     * recursively for extended speaker surveys, once per speaker.
     */
    private void setupSurvey(String surveyServerId, String otherId) {

        Log.v(TAG, "setupSurvey - surveyServerId(" + surveyServerId + ") otherId(" + otherId + ")");

		Survey survey = Survey.getSurvey(activity, surveyServerId, otherId);
		
		// Set the action bar title to be the survey title (if one exists), or
        // the default "Survey" text which includes the number of surveys in this group.
        if (getActionBarTitle() == null) {
            if (survey.name != null && survey.name.length() > 0) {
                setActionBarTitle(survey.name);
            } else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Survey")
                        + " (" + (currentSurvey+1) + " " + SyncEngine.localizeString(activity, "of")
                        + " " + surveyIds.size() + ")");
            }
        }
		
		// Put intro text at the top
		if (survey.hasIntro()) {
			form.createSurveyTextBox(survey.intro, true);
		}
		
		// Add questions
		ArrayList<SurveyQuestion> surveyQuestions = survey.getQuestions(activity);
		// Questions arrive sorted by questionIndex, so the page shows them in that order.
		for (SurveyQuestion surveyQuestion : surveyQuestions) {
			setupSurveyQuestion(surveyQuestion);
		}

	}

    /**
     * Reads every remaining row as rowid, name and serverId in that column order; the caller's
     * query must select those columns in that order.
     */
    private ArrayList<SpeakerInfo> addSpeakersToList(QueryResults speakersCursor) {
        ArrayList<SpeakerInfo> speakers = new ArrayList<SpeakerInfo>();
        while (speakersCursor.moveToNext()) {
            speakers.add(new SpeakerInfo(speakersCursor.getString(0), speakersCursor.getString(1), speakersCursor.getString(2)));
        }

    return speakers;
    }

    // Get speakers from all the subsessions that make up the session
    private ArrayList<SpeakerInfo> getSubsessionSpeakersAtSessionLevel(SurveyQuestion surveyQuestion) {
        ArrayList<SpeakerInfo> speakers = new ArrayList<SpeakerInfo>();
        // A schedule matches by its own server id or as the parent of a subsession, and DISTINCT
        // keeps a speaker who appears in several subsessions to a single entry, sorted by
        // sort_text.
        QueryResults speakersCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT speakers.rowid, speakers.name, speakers.serverId FROM speakers INNER JOIN scheduleSpeakers ON scheduleSpeakers.speakerId = speakers.rowid INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId WHERE schedules.serverId = ? OR schedules.parentServerId = ? ORDER BY speakers.sort_text", new String[]{surveyQuestion.otherId, surveyQuestion.otherId});
        speakers.addAll(addSpeakersToList(speakersCursor));
        return speakers;
    }

    /**
     * Returns the stored rating for this speaker and question under the question's survey and
     * other id, or 0 when no row exists or the value is null.
     */
    private int getSpeakerPreviousRating(SurveyQuestion surveyQuestion, String speakerId) {
        Cursor speakerRating = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND speakerId = ? AND questionId = ?", new String[]{surveyQuestion.surveyServerId, surveyQuestion.otherId, speakerId, Integer.toString(surveyQuestion.questionIndex)});
        int previousRating = 0;
        if (speakerRating.moveToFirst() && !speakerRating.isNull(0)) {
            previousRating = speakerRating.getInt(0);
        }
        speakerRating.close();
        return previousRating;
    }

    /**
     * Appends the HTML for one question by answer type; every field is named by
     * surveyQuestion.getName(), which save later splits back into its parts.
     */
    private void setupSurveyQuestion(SurveyQuestion surveyQuestion) {
		if (surveyQuestion.answerType.equals(TEXT_ANSWER_TYPE)) {
			form.createSurveyHeading(surveyQuestion.question);
			// The previous text answer is used as the initial value, so reopening a survey shows
			// what was saved.
			form.createMultiline(surveyQuestion.getName(), HINT_TEXT, surveyQuestion.getPreviousTextAnswer(activity), null, null, false);
		} else if (surveyQuestion.answerType.equals(MULTISELECT_ANSWER_TYPE)) {
			form.createSurveyHeading(surveyQuestion.question);
			ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);

            // Choice texts in choiceIndex order; the page submits the chosen texts, and
            // parseMultiSelectResponses maps them back to choiceIndex values.
            JSONArray jsonOptionsArray = new JSONArray();

            for(SurveyQuestionChoice choice: surveyQuestionChoices) {
                jsonOptionsArray.put(choice.text);
            }

            String[] previousChoicesArray;
            try{
                // If any stored index fails to parse, the whole prefill is dropped and nothing is
                // preselected. Indices matching no choiceIndex are skipped.
                List<String> previousChoices = surveyQuestion.getPreviousMultiSelectAnswer(activity);
                ArrayList<String> previousTexts = new ArrayList<String>();
                // For example a stored {"v":{"2":null}} yields "2", which preselects the choice
                // whose choiceIndex is 2 by its text.
                for(String previous: previousChoices){
                    int previousIndex = Integer.parseInt(previous.trim());
                    for(SurveyQuestionChoice choice: surveyQuestionChoices){
                        if(choice.choiceIndex == previousIndex){
                            previousTexts.add(choice.text);
                        }
                    }
                }
                previousChoicesArray = previousTexts.toArray(new String[previousTexts.size()]);
            }
            catch(Exception e){
                previousChoicesArray = new String[]{};
            }

            try {
                form.createMultiSelect(jsonOptionsArray, surveyQuestion.getName(), "myMulitSelectCaption", null, null, previousChoicesArray, false, surveyQuestion.getPreviousTextAnswer(activity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (surveyQuestion.answerType.equals(RATING_ANSWER_TYPE) || surveyQuestion.answerType.equals(RATING_6_ANSWER_TYPE) || surveyQuestion.answerType.equals(RATING_10_ANSWER_TYPE)) {
			// A stored rating is parsed as a float and rounded, so "3.6" prefills 4; an empty or
			// unparsable value leaves 0.
			String previousChoiceString = surveyQuestion.getPreviousTextAnswer(activity);
			int previousRating = 0;
			if (previousChoiceString != null && previousChoiceString.length() > 0) {
				try {
					float previousRatingFloat = Float.parseFloat(previousChoiceString);
					previousRating = Math.round(previousRatingFloat);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// "rating" uses the legacy widget; "rating6" and "rating10" use the numbered widget
			// with 6 or 10 steps.
			if (surveyQuestion.answerType.equals(RATING_ANSWER_TYPE)) {
				form.createLegacySurveyRating(surveyQuestion.getName(), surveyQuestion.question, previousRating);
			}
			else if (surveyQuestion.answerType.equals(RATING_6_ANSWER_TYPE)) {
				form.createNumberedSurveyRating(surveyQuestion.getName(), surveyQuestion.question, previousRating, 6);
			}
			else if (surveyQuestion.answerType.equals(RATING_10_ANSWER_TYPE)) {
				form.createNumberedSurveyRating(surveyQuestion.getName(), surveyQuestion.question, previousRating, 10);
			}
		} else if (surveyQuestion.answerType.equals(SINGLESELECT_ANSWER_TYPE)) {

			form.createSurveyHeading(surveyQuestion.question);

            JSONArray jsonOptionsArray = new JSONArray();

            // Option order here is choiceIndex order, and the prefill and
            // parseSingleSelectResponse both treat a position in this list as the answer key.
            ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);
			for(SurveyQuestionChoice choice: surveyQuestionChoices) {
                jsonOptionsArray.put(choice.text);
            }

            String previousChoiceString = surveyQuestion.getPreviousTextAnswer(activity);
            // If the previous answer is a choice index, map it to the choice text
            if(previousChoiceString.length() > 0) {
                try {
                    previousChoiceString = jsonOptionsArray.getString(Integer.parseInt(previousChoiceString));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                form.createSingleSelect(jsonOptionsArray, surveyQuestion.getName(), surveyQuestion.question, previousChoiceString, null, null, false);
            } catch (JSONException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

        } else if (surveyQuestion.answerType.equals(INSTRUCTIONSANSWER_TYPE)) {
			form.createSurveyHeading(surveyQuestion.question);
			form.createSurveyTextBox(surveyQuestion.instructionsText, false);
        } else if (surveyQuestion.answerType.equals(SESSION_DESCRIPTION_ANSWER_TYPE)) {
            // Looks up the description by rootOtherId, not by the question's otherId; when no
            // session matches, neither heading nor text is added.
            QueryResults sessionDescriptionCursor = FMDatabase.getDatabase(activity).rawQuery("select sessions.description from sessions INNER JOIN schedules WHERE sessions.rowId = schedules.sessionId AND schedules.serverId = ?", new String[]{rootOtherId});
            if (sessionDescriptionCursor.moveToFirst()) {
                form.createSurveyHeading(surveyQuestion.question);
                String sessionDescription = Utils.convertPlainTextToHtml(activity, sessionDescriptionCursor.getString(0), 6);
                form.createSurveyTextBox(sessionDescription, false);
            }
		} else if (surveyQuestion.answerType.equals(SPEAKERS_ANSWER_TYPE)) {
            // With the feature flag on, speakers come from the session and all of its subsessions,
            // and prefills use getSpeakerPreviousRating.
            if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
                ArrayList<SpeakerInfo> speakers = getSubsessionSpeakersAtSessionLevel(surveyQuestion);
                form.createSurveyHeading(surveyQuestion.question);
                for(SpeakerInfo speaker: speakers) {
                    // speakerId is set before getName so each rating field ends with that
                    // speaker's server id, which splitParams later reads back as speakerServerId.
                    surveyQuestion.speakerId = speaker.serverId;
                    form.createLegacySurveyRating(surveyQuestion.getName(), speaker.name, getSpeakerPreviousRating(surveyQuestion, speaker.serverId));
                }
            } else {
                // The schedule's local rowid is needed because scheduleSpeakers refers to
                // schedules by rowid; the heading is added only when at least one speaker is
                // found.
                QueryResults schedulesCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM schedules WHERE serverId = ?", new String[]{surveyQuestion.otherId});
                if (schedulesCursor.moveToFirst() && !schedulesCursor.isNull(0)) {
                    QueryResults speakersCursor = FMDatabase.getDatabase(activity).rawQuery("select DISTINCT s.name, s.serverId FROM speakers s, scheduleSpeakers ss WHERE ss.scheduleId = ? AND ss.speakerId = s.rowId ORDER BY upper(ss.role)", new String[]{schedulesCursor.getString(0)});
                    if (speakersCursor.moveToFirst()) {
                        form.createSurveyHeading(surveyQuestion.question);
                        do {

                            // Check if any pre-existing speaker ratings exist in the db and prefill them.
                            surveyQuestion.speakerId = speakersCursor.getString(1);
                            // Same prefill query as getSpeakerPreviousRating, scoped to this
                            // survey, other id, speaker and question.
                            Cursor speakerRating = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND speakerId = ? AND questionId = ?", new String[]{surveyQuestion.surveyServerId, surveyQuestion.otherId, speakersCursor.getString(1), Integer.toString(surveyQuestion.questionIndex)});
                            int previousRating = 0;
                            if (speakerRating.moveToFirst() && !speakerRating.isNull(0)) {
                                previousRating = speakerRating.getInt(0);
                            }
                            speakerRating.close();
                            form.createLegacySurveyRating(surveyQuestion.getName(), speakersCursor.getString(0), previousRating);
                        } while (speakersCursor.moveToNext());
                    }
                }
            }
		} else if (surveyQuestion.answerType.equals(EXTENDED_SPEAKERS_ANSWER_TYPE)) {
            // Renders, for each speaker of the schedule, a full copy of the child survey whose
            // parentId is this survey's server id, with that speaker's server id as the copy's
            // other id; without a child survey, an other id or a matching schedule nothing is
            // added.
            boolean rateSubsessionSpeakersAtSessionLevel = SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false);
			QueryResults subSurvey = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, serverId, intro FROM surveys WHERE parentId = ?", new String[]{surveyQuestion.surveyServerId});
			if (subSurvey.moveToFirst()) {
				String subSurveyServerid = subSurvey.getString(1);
				if (surveyQuestion.otherId != null) {
					QueryResults scheduleId = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId from schedules WHERE serverId = ?", new String[]{surveyQuestion.otherId});
					if (scheduleId.moveToFirst()) {
                        if (rateSubsessionSpeakersAtSessionLevel) {
                            ArrayList<SpeakerInfo> speakers = getSubsessionSpeakersAtSessionLevel(surveyQuestion);
                            for(SpeakerInfo speaker: speakers) {
                                form.addSeparatorHeading(speaker.name);
                                // Recurses through setupSurvey, so the child survey's own
                                // questions can include any answer type handled here.
                                setupSurvey(subSurveyServerid, speaker.serverId);
                            }
                        } else {
                            QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT speakers.name, scheduleSpeakers.role, speakers.serverId  FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)", new String[]{scheduleId.getString(0)});

                            while (speakers.moveToNext()) {
                                String speakerServerId = speakers.getString(2);
                                String role;
                                // A null or empty role falls back to the localized "Speaker" label
                                // in the separator heading.
                                if (speakers.isNull(1) || speakers.getString(1).length() <= 0) {
                                    role = SyncEngine.localizeString(activity, "Speaker");
                                } else {
                                    role = speakers.getString(1);
                                }
                                form.addSeparatorHeading(role + ": " + speakers.getString(0));
                                setupSurvey(subSurveyServerid, speakerServerId);
                            }
                        }
					}
				}
			}
		} else if (surveyQuestion.answerType.equals(PHOTO_UPLOAD_ANSWER_TYPE)) {
            // For question 3 of survey "S1" this gives
            // "<scheme>://photo?questionid=3&surveyserverid=S1", plus "&otherid=..." when the
            // question has an other id; shouldOverrideUrlLoading parses these parameters back out.
            String photoCaptureURL = SyncEngine.urlscheme(activity) + "://" + PHOTO_CAPTURE_HOST + "?questionid="+surveyQuestion.questionIndex + "&surveyserverid="+surveyQuestion.surveyServerId;
            if (surveyQuestion.otherId != null) {
                photoCaptureURL = photoCaptureURL + "&otherid="+surveyQuestion.otherId;
            }
            form.createSurveyPicture(photoCaptureURL, surveyQuestion.question, surveyQuestion.getName(), uploadPhotoText);
            pictureQuestions.add(surveyQuestion);

            // A non-blank stored answer is the base64 image; it is kept until the page finishes
            // loading, since the photo cannot be set on the page before then.
            String previous = surveyQuestion.getPreviousTextAnswer(activity);
            if (previous != null && previous.trim().length() > 0) {
                if(previousPictures == null){
                    previousPictures = new HashMap<SurveyQuestion, String>();
                }

                //Add the previous picture to a hashmap for retrieval later in onPageFinished
                previousPictures.put(surveyQuestion, previous);
            }
		} else if (surveyQuestion.answerType.equals(IMAGE_ANSWER_TYPE)) {
			try {
                Uri imageUri;
                if (ImageCaching.imageDownloaded(activity, surveyQuestion.answerType)) {
                    imageUri = ImageCaching.localURLForURL(activity, surveyQuestion.answerType, true);
                } else {
                    // Without a cached copy, the question text itself is parsed as the image URI.
                    imageUri = Uri.parse(surveyQuestion.question);
                }
                form.addSurveyImage(imageUri);
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		} else {
			//don't know this answer type
			FMApplication.handleSilentException(new UnknownSurveyQuestionType(surveyQuestion.answerType));
		}
    }

    /**
     * Called through the bridge with whether the form changed; it acts only when the check came
     * from the back key, and the flag is cleared either way.
     */
    public void onCompleteCheck(boolean surveyEdited) {
		if (backPressed) {
			handleBackButton(surveyEdited);
		}
        backPressed = false;
    }

	/**
	 * Loads one question by survey server id and question index; otherId and speakerId stay null,
	 * so callers set otherId themselves before building names or keys.
	 */
	public SurveyQuestion getSurveyQuestion(String surveyServerId, long questionId){
		QueryResults surveyCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[]{surveyServerId});
		surveyCursor.moveToFirst();
		
		QueryResults questionsCursor = FMDatabase.getDatabase(activity).query("surveyQuestions", 
				new String[] { "question", "answerType", "rowid", "questionIndex", "instructionsText",  "surveyid" }, 
				"questionIndex = ? AND surveyId = ?", 
				new String[]{Long.toString(questionId), Long.toString(surveyCursor.getLong(0))}, 
				null, null, "questionIndex ASC");
		questionsCursor.moveToFirst();
		
		SurveyQuestion surveyQuestion = new SurveyQuestion();
		surveyQuestion.question = questionsCursor.getString(questionsCursor.getColumnIndex("question"));
		surveyQuestion.answerType = questionsCursor.getString(questionsCursor.getColumnIndex("answerType"));
		surveyQuestion.instructionsText = questionsCursor.getString(questionsCursor.getColumnIndex("instructionsText"));
		surveyQuestion.questionIndex = questionsCursor.getInt(questionsCursor.getColumnIndex("questionIndex"));
		surveyQuestion.rowId = questionsCursor.getLong(questionsCursor.getColumnIndex("rowid"));
		surveyQuestion.surveyServerId = surveyServerId;
		return surveyQuestion;
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {

		Uri uri = Uri.parse(url);
		// A URL with no host makes getHost() return null, which matches neither host.
		if(HOST.equals(uri.getHost())){
			// The whole submit URL, query included, is handed to save.
			save(uri);
			return true;
		}
		else if(PHOTO_CAPTURE_HOST.equals(uri.getHost())){
			HashMap<String, String> params = Utils.getUriParameters(activity, uri);
			// Rebuilds the tapped question from the link's parameters, so the picture is tied to
			// that question and its other id.
			int questionId = Integer.parseInt(params.get("questionid"));
            String surveyServerId = params.get("surveyserverid");
            SurveyQuestion surveyQuestion = getSurveyQuestion(surveyServerId, questionId);
            if (params.containsKey("otherid")) {
                surveyQuestion.otherId = params.get("otherid");
            }
            attachPicture(surveyQuestion);
           	return true;
		}


		// Any other host is not handled here.
		return false;
	}

    @Override
    public void onLoadFinished(WebView view, String url) {
        // The help hint is shown only for non-lead surveys.
        if (!isLeadSurvey()) {
            helpManager.trigger("ch_tmpl_survey");
        }
    }

    private boolean isLeadSurvey() {
        return type != null && type.equals("lead");
    }

    private boolean isHuntSurvey() {
        // True for a single hunt goal from the arguments or a list of hunts from openHuntSurveys.
        return surveyHuntId != null || huntIds != null;
    }

    /**
     * Ends the screen after a non-hunt submission confirms: hunts show the goal dialog, leads
     * either broadcast for quick capture or open the lead's detail pane, and anything else pops
     * this fragment.
     */
    private void finish() {
        if (isHuntSurvey()) {
            huntSurveyFinish();
        } else if (isLeadSurvey()) {
            if (LeadsListFragment.isQuickCaptureEnabled(activity)) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        broadcaseQuickCaptureSurveyComplete();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Bundle args = new Bundle();
                        args.putLong("id", leadId);
                        LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
                        leadDetailFragment.setArguments(args);
                        ((PanesActivity) activity).addFragment(SurveyFragment.this, leadDetailFragment);
                    }
                });
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    popLastFragment();
                }
            });
        }
    }
	
	/**
	 * Stores one submission; the counters and answeredQuestions are reset first so a repeated
	 * submit starts clean.
	 */
	private void save(Uri uri) {
		try {
			pendingAnswers = 0;
			answeredQuestions = new HashMap<String, SurveyQuestion>();
			JSONObject params = getQueryParams(uri.toString());
			ArrayList<String> responses = new ArrayList<String>();
			
			// Capture the answers and save them
			String key, value, surveyServerId;
			// Each key is a field name such as "text_4_S1_B12:7"; repeated keys were already
			// joined with "&&" by getQueryParams.
			Iterator<String> i = params.keys();
			ArrayList<String> surveysList = new ArrayList<String>();

            while (i.hasNext()) {
				key = i.next();
				value = params.getString(key);
				try{
					JSONObject splitKey =  splitParams(key);
					String answerType = splitKey.getString("type");
					surveyServerId = splitKey.getString("surveyServerId");	
					// Collects each distinct survey id once so one "Survey Saved" action is logged
					// per survey.
					if(!surveysList.contains(surveyServerId)){
						surveysList.add(surveyServerId);
					}
					long questionId = Long.parseLong(splitKey.getString("questionIndex"));
					String otherId = null;
					// Lead surveys fall back to rootOtherId when the field name carries no other
					// id.
					if(splitKey.has("otherId")){
						otherId = splitKey.getString("otherId");
                    } else if (isLeadSurvey()) {
                        otherId = rootOtherId;
					}

                    // Needed only to build the photo key, but looked up for every field.
                    SurveyQuestion surveyQuestion = getSurveyQuestion(surveyServerId, questionId);
                    // Multiselect, speakers and singleselect answers are handled by their own
                    // methods, and continue skips the direct write below; photo answers replace
                    // the submitted value with the stored base64 image.
                    switch (answerType) {
                        case MULTISELECT_ANSWER_TYPE:
                            parseMultiSelectResponses(splitKey, value);
                            continue;
                        case SPEAKERS_ANSWER_TYPE:
                            saveSpeakerRatings(splitKey, value);
                            continue;
                        case SINGLESELECT_ANSWER_TYPE:
                            parseSingleSelectResponse(splitKey, value);
                            continue;
                        case PHOTO_UPLOAD_ANSWER_TYPE:
                            // For question 3 of survey "S1" answered about "B12:7" the key is
                            // "S1_3_B12:7", the same format EncodeUserPictureTask uses when it
                            // stores the image.
                            String questionPhotoKey = surveyQuestion.surveyServerId + "_" + Integer.toString(surveyQuestion.questionIndex);
                            if (otherId != null) {
                                questionPhotoKey = questionPhotoKey + "_" + otherId;
                            }

                            if (userSelectedPhotos == null || !userSelectedPhotos.containsKey(questionPhotoKey)) {
                                // The user didn't select a photo for this question, so skip it
                                continue;
                            }
                            value = userSelectedPhotos.get(questionPhotoKey);
                            break;
                    }

                    // Text and rating answers, and photo answers with a chosen image, are written
                    // as submitted.
                    saveResponseAnswer(activity, questionId, value, surveyServerId, otherId);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			String id;
			for (Iterator<String> stringIterator = surveysList.iterator();stringIterator.hasNext();) {
                id = stringIterator.next();
                UserDatabase.logAction(activity, "Survey Saved", id);
            }

			// With no "other" texts pending the answers are written now; otherwise the last
			// receivedOtherAnswer reply writes them.
			if(pendingAnswers <=0){
				saveAnswers();
				confirmSubmission();
			}
		} catch (Exception e) {
			e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
	}

	/**
	 * Hunt surveys complete the goal for each hunt id passed in the arguments and show the goal
	 * dialog; other surveys show a saved message whose OK button calls finish.
	 */
	private void confirmSubmission() {
		if (isHuntSurvey()) {
			// Submit the goal codes for completion lookup
            Bundle args = getArguments();
            if(args != null && args.containsKey("goal") && huntIds != null) {
                for(String huntId: huntIds) {
                    TreasureHuntFragment.completeGoal(activity, args.getLong("goal"), huntId, args.getString("goalCode"));
                }
            }
            huntSurveyFinish();
		} else {

			String title = SyncEngine.localizeString(activity, "Survey Submitted");
			String message = SyncEngine.localizeString(activity, "surveyConfirmation", "Your survey responses have been saved. They will be sent up to the show organizers the next time you sync this app.");
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}

					}).show();
		}
        // Runs in both branches, right after the dialog is shown and before the user dismisses it.
        SyncEngine.userInfoUpdated(activity);
	}

	/**
	 * Upserts one speaker rating: finds the response row by survey and other id, then updates or
	 * inserts the answer row keyed by response, question index and speaker id, creating an
	 * unsynced response row when none exists.
	 */
	private void saveSpeakerRatings(JSONObject splitKey, String value){
		try{
			String surveyServerId = splitKey.getString("surveyServerId");
			// A field name with no other id makes this throw; the rating is then only reported.
			String otherId = splitKey.getString("otherId");
			String speakerServerId = splitKey.getString("speakerServerId");
			int questionIndex = Integer.parseInt(splitKey.getString("questionIndex"));

			QueryResults surveyCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM surveys WHERE serverId = ?", new String[]{surveyServerId});
			surveyCursor.moveToFirst();

			Cursor prev = UserDatabase.getDatabase(activity).query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);

			if(prev.moveToFirst()) {
				Cursor existingRating = UserDatabase.getDatabase(activity).rawQuery("SELECT surveyId FROM survey_response_answers WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[]{prev.getString(0), Integer.toString(questionIndex), speakerServerId});
				if (existingRating.moveToFirst()) {
					UserDatabase.getDatabase(activity).execSQL("UPDATE survey_response_answers SET value = ? WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[]{value, prev.getString(0), Integer.toString(questionIndex), speakerServerId});
					existingRating.close();
				} else {
					ContentValues values = new ContentValues();
					values.put("surveyId", prev.getString(0));
					values.put("questionId", questionIndex);
					// New rows store the rating as an integer, so a non-numeric value throws here
					// and nothing is inserted, while the update path stores the string as given.
					values.put("value", Integer.parseInt(value));
					values.put("speakerId", speakerServerId);
					UserDatabase.getDatabase(activity).insert("survey_response_answers", null, values);
				}
			} else {
				ContentValues values = new ContentValues();
				values.put("surveyServerId", surveyServerId);
				values.put("otherId", otherId);
				// Dates are Unix seconds, as in setSurveyUnsynced and huntSurveyFinish.
				values.put("date", Long.toString(new Date().getTime()/1000));
				values.put("synced", 0);
				Long newResponseRowId = UserDatabase.getDatabase(activity).insert("survey_responses", null, values);

				ContentValues values1 = new ContentValues();
				values1.put("surveyId", newResponseRowId);
				values1.put("questionId", questionIndex);
				values1.put("value", Integer.parseInt(value));
				values1.put("speakerId", speakerServerId);
				UserDatabase.getDatabase(activity).insert("survey_response_answers", null, values1);
			}

			prev.close();
		}
		catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Builds {"v":{...}} for a multiselect answer, with each chosen choiceIndex as a key holding
	 * null; "other" options are filled in later by receivedOtherAnswer.
	 */
	private void parseMultiSelectResponses(JSONObject splitKey, String value){
		try{

			JSONObject answer = new JSONObject();
			answer.put("v", new JSONObject());

			String start = "[";
			String end = "]";

			/* splitCheckedValues gets what was returned and splits each piece around and adds to answer */
			String[] splitCheckedValues = value.replace(start, "").replace(end, "").replaceAll("\"", "").split("&&");

			long questionId = Long.parseLong(splitKey.getString("questionIndex"));
			String surveyServerId = splitKey.getString("surveyServerId");

			SurveyQuestion surveyQuestion = getSurveyQuestion(surveyServerId, questionId);

			ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);
			// otherId must be set before getName is called below, so the name sent to the page and
			// the answeredQuestions key match the submitted field.
			if(splitKey.has("otherId")){
				surveyQuestion.otherId = splitKey.getString("otherId");
            } else if (isLeadSurvey()) {
				surveyQuestion.otherId = rootOtherId;
			}

			for(int i=0; i < splitCheckedValues.length; i++) {
				if(splitCheckedValues[i].contains("OTHEROPTION")){
					// "OTHEROPTION2" asks the page for the value of input "<name>_2", and the
					// reply stores that text under key "2".
					String otherIndex = splitCheckedValues[i].replace("OTHEROPTION", "");
					String otherInputID = surveyQuestion.getName() + "_" + otherIndex;
					//prime the answer to get it at the end of the form submit
					String javascript = "Android.receivedOtherAnswer(Survey.getAnswer(" + "'" + otherInputID+"'" + "), " + "'"+otherIndex+"'" +", '" + surveyQuestion.getName() + "');";
					templateForm.executeJavascript(javascript);
					pendingAnswers++;
				}
				else{
					for(SurveyQuestionChoice choice: surveyQuestionChoices){
						if(choice.text.equals(splitCheckedValues[i])){
							answer.getJSONObject("v").put(String.valueOf(choice.choiceIndex), JSONObject.NULL);
						}
					}
				}
			}

           

			surveyQuestion.answer = answer;
			// Stored under the field name, so a later field with the same name in the same
			// submission replaces this entry.
			answeredQuestions.put(surveyQuestion.getName(), surveyQuestion);
		}
		catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Builds {"v":{"<position>":null}} for the chosen option; unlike the multiselect, the key is
	 * the option's position in the list, so choices A, B, C with value "B" give {"v":{"1":null}}.
	 */
	private void parseSingleSelectResponse(JSONObject splitKey, String value){
		try{
			JSONObject answer = new JSONObject();
            answer.put("v", new JSONObject());
			long questionId = Long.parseLong(splitKey.getString("questionIndex"));
			String surveyServerId = splitKey.getString("surveyServerId");

            SurveyQuestion surveyQuestion = getSurveyQuestion(surveyServerId, questionId);
			if(splitKey.has("otherId")){
				surveyQuestion.otherId = splitKey.getString("otherId");
            } else if (isLeadSurvey()) {
				surveyQuestion.otherId = rootOtherId;
			}

			ArrayList<SurveyQuestionChoice> surveyQuestionChoices = surveyQuestion.getSurveyQuestionChoices(activity);

			String s = value.trim();

			if(s.contains("OTHEROPTION")){
				// A non-numeric remainder throws NumberFormatException, which this method does not
				// catch; save's per-field handler then skips the field.
				int otherIndex = Integer.parseInt(s.replace("OTHEROPTION", ""));
				String otherInputID = surveyQuestion.getName() + "_" + otherIndex;
				String javascript = "Android.receivedOtherAnswer(Survey.getAnswer(" + "'" + otherInputID+"'" + "), " + "'"+otherIndex+"'" +", '" + surveyQuestion.getName() + "');";
				templateForm.executeJavascript(javascript);
				pendingAnswers++;
			}

            for(int i = 0; i < surveyQuestionChoices.size(); i++){
                SurveyQuestionChoice choice = surveyQuestionChoices.get(i);
                if(choice.text.equals(s)){
                    answer.getJSONObject("v").put(String.valueOf(i), JSONObject.NULL);
                }
            }

			surveyQuestion.answer = answer;
			answeredQuestions.put(surveyQuestion.getName(), surveyQuestion);

		}
		catch(JSONException e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

	}

	/**
	 * Splits a field name on "_" into type, questionIndex and surveyServerId, then otherId, or for
	 * speakers speakerServerId then otherId; "speakers_2_S1_SP9_B12:7" gives speaker "SP9" and
	 * other id "B12:7", and "text_4_S1_X" gives other id "X".
	 */
	private JSONObject splitParams(String params) {

        JSONObject split = null;
		try{
			String[] parts = params.split("_");
			split = new JSONObject();

			// A name with fewer than three parts throws an index exception here, which passes
			// through the JSONException handler to the caller.
			String ourType = parts[0];
			split.put("type", parts[0]);
			split.put("questionIndex", parts[1]);
			split.put("surveyServerId", parts[2]);
			if(parts.length >3){

				if(ourType.equals(SPEAKERS_ANSWER_TYPE)){
					split.put("speakerServerId", parts[3]);
					// A speakers name with exactly four parts has no other id; the index error is
					// logged and otherId stays absent.
					try{	
						split.put("otherId", parts[4]);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else{
					try{	
						split.put("otherId", parts[3]);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}

		}
		catch(JSONException e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			split = null;
		}


		return split;

	}

	/**
	 * Makes sure a response row exists for the survey and other id and marks it unsynced with the
	 * current time; with no or empty other id the match is on survey id alone.
	 */
	private void setSurveyUnsynced(Context ctx, String surveyServerId, String otherId) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		Cursor prev;
		if (otherId != null && otherId.length() > 0) {
			prev = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId,otherId}, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime()/1000), Long.toString(prev.getLong(0))});
				prev.close();
			}
			else {
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[]{surveyServerId, otherId, Long.toString(new Date().getTime()/1000)});
			}
		}
		else {
			prev = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime()/1000), Long.toString(prev.getLong(0))});
				prev.close();
			}
			else {
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)", new String[]{surveyServerId, Long.toString(new Date().getTime()/1000)});
			}
		}
	}

	/**
	 * Upserts one answer row keyed by question index and response row; setSurveyUnsynced runs
	 * first so the response row queried next always exists.
	 */
	private void saveResponseAnswer(Context ctx, long questionId, String value, String surveyServerId, String otherId) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// Mark the parent survey as needing to be synced
		setSurveyUnsynced(ctx, surveyServerId, otherId);

		Cursor response;
		if (otherId != null && otherId.length() > 0) {
			response = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId,otherId}, null, null, null);			
		}
		else {
			response = db.query("survey_responses", new String[] { "rowid" }, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
		}
		// The first response row with this survey and other id is the one the answer attaches to.
		response.moveToFirst();
		long responseId = response.getLong(0);
		
		Cursor prev = db.query("survey_response_answers", new String[] { "rowid" }, "questionId = ? AND surveyId = ?", new String[]{Long.toString(questionId), Long.toString(responseId)}, null, null, null);
		if (prev.moveToNext()) {
			//update answer
			db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[]{value, Long.toString(prev.getLong(0))});
			prev.close();
		}
		else {
			//add answer
			prev.close();
			db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[]{Long.toString(responseId), Long.toString(questionId), value});
		}
	}

    /**
     * Writes each collected select answer as JSON text through saveResponseAnswer, using the
     * survey and other id stored on the question.
     */
    private void saveAnswers(){
        for(HashMap.Entry<String, SurveyQuestion> questionEntry : answeredQuestions.entrySet()) {
            SurveyQuestion question = questionEntry.getValue();
            saveResponseAnswer(activity, question.questionIndex, question.answer.toString(), question.surveyServerId, question.otherId);
        }
    }

    /**
     * Asks the page whether the form changed; the result comes back asynchronously through the
     * bridge's onCompleteCheck.
     */
    public void surveyEditedCheck(){
        String javascript = "Android.onCompleteCheck( Template.formHasChanged() );";
        templateForm.executeJavascript(javascript);
    }

	/**
	 * An edited non-lead survey asks before leaving, and Yes pops this pane; lead surveys and
	 * unedited forms are popped without asking.
	 */
	private void handleBackButton(boolean surveyEdited){

            if(surveyEdited && !isLeadSurvey()){
                String title = SyncEngine.localizeString(activity, "Cancel Survey?");
                String message = SyncEngine.localizeString(activity, "surveyCancel", "Are you sure you wish to cancel? Your survey responses will not be submitted if you cancel. Click Yes to cancel, or No to remain on this screen.");
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        popLastFragment();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else{
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        popLastFragment();
                    }
                });
                return;
            }
	}

	/**
	 * Adds a white "Submit" action that runs the page's form submit, which leads through the
	 * submit URL to save.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		TextView save = new TextView(activity);
		save.setText(SyncEngine.localizeString(activity, "Submit"));
		save.setTextColor(Color.WHITE);
		save.setClickable(true);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (SurveyFragment.this.form != null) {
                    SurveyFragment.this.form.executeJavascript("$('form').submit()");
                }
			}
		});
		menuItems.add(save);
	}

	public static JSONObject getQueryParams(String url) throws JSONException {
		
		JSONObject params = new JSONObject();
	    
		// Only the text between the first and second "?" is read as the query.
		String[] urlParts = url.split("\\?");
	    if (urlParts.length > 1) {
	    	List<String> rawParams = new ArrayList<String>(Arrays.asList(urlParts[1].split("&")));
	    	for(String s: rawParams){
	    		String[] keyValuePair = s.split("=", -1);
	    		String key = Uri.decode(keyValuePair[0]);
	    		// Form values arrive URL-encoded, so '+' is turned into a space before decoding.
	    		// split("=", -1) keeps an empty value as "" instead of dropping it, so
	    		// keyValuePair[1] exists for "a="; a pair with no '=' at all gets "".
	    		String value = keyValuePair.length > 1 ? Uri.decode(keyValuePair[1].replaceAll("\\+", " ")) : "";
	    			
	    		// Repeated keys, as from several checked boxes, are joined with "&&", which
	    		// parseMultiSelectResponses splits again.
	    		if(params.has(key)){
	    			String oldValue = params.getString(key);
	    			value = oldValue + "&&" + value;
	    			params.put(key, value);
	    		}
	    		else{
	    			params.put(key, value);
	    		}
	    		
	    	}

	    }

	    return params;
	}

	/**
	 * A back press first closes an open menu; otherwise it starts the async edit check, and
	 * onCompleteCheck decides whether to leave.
	 */
	public void onBackPressed(boolean hardwarePressed) {
		if (((PanesActivity) activity).isMenuOpen()) {
			((PanesActivity) activity).hideMenu();
		} else {
			backPressed = true;
			surveyEditedCheck();
		}
	}

    /**
     * One speaker row: local rowid, display name and server id, the last being the id stored with
     * ratings and used as the child survey's other id.
     */
    private class SpeakerInfo {
        SpeakerInfo(String id, String name, String serverId) {
            this.id = id;
            this.name = name;
            this.serverId = serverId;
        }

        String id;
        String name;
        String serverId;
    }

	/**
	 * Tells listeners in this process that the lead survey is done, passing the lead's row id.
	 */
	private void broadcaseQuickCaptureSurveyComplete() {
		Intent intent = new Intent(QUICK_CAPTURE_SURVEY_END);
		intent.putExtra("id", leadId);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

    /**
     * Restores previously saved photos after each page load, on top of the base client's handling.
     */
    private class SurveyWebViewClient extends FMTemplateFragment.HTMLViewWebViewClient {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            //Show any previously submitted pictures
            handlePreviousPictures();
        }
    }

    /**
     * Encodes the picked image's thumbnail for surveyPictureQuestion in the background; below
     * Jelly Bean the task shows the image only after writing a cached copy, otherwise it shows the
     * thumbnail path at once.
     */
    @Override
    public void onImageChosen(ChosenImage chosenImage){
        if(userSelectedPhotos == null){
            userSelectedPhotos = new HashMap<String, String>();
        }

        String path = chosenImage.getFileThumbnail();

        boolean isIceCreamSandwichOrOlder = !Utils.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN);

        SurveyFragment.EncodeUserPictureTask imageEncoder = new SurveyFragment.EncodeUserPictureTask(surveyPictureQuestion, path, isIceCreamSandwichOrOlder);
        imageEncoder.execute();
    }

    /**
     * Decodes each stored base64 photo off the main thread, writes it as an image, and sets it on
     * the page one second later.
     */
    private class HandlePreviousUserPicturesTask extends AsyncTask<Void, Void, Void> {
        Handler handler  ;

        @Override
        public void onPreExecute() {
            // Created in onPreExecute, which runs on the main thread, so the delayed runnables are
            // posted to the main looper.
            handler = new Handler();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Iterator it = previousPictures.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();

                final SurveyQuestion question = (SurveyQuestion) pairs.getKey();

                String previousEncodedImage = (String)pairs.getValue();
                try{
                    Bitmap bmp = Utils.base64DecodeBitmap(previousEncodedImage);
                    if(bmp != null){
                        // Each restored picture is written out and shown by its URI rather than
                        // inline base64.
                        final Uri path = Utils.getImageUri(activity, bmp, "survey");

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePhoto(question, path.toString());
                                    }
                                });
                            }
                            //delay makes sure the picture shows up on the UI when previously saved
                        }, 1000);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                }
            }
            return null;
        }

    }

    /**
     * Shrinks the chosen image, base64-encodes it into userSelectedPhotos for save, and when
     * cachedPath is true shows it on the page from a freshly written copy.
     */
    private class EncodeUserPictureTask extends AsyncTask<Void, Void, Bitmap> {
        private SurveyQuestion surveyQuestion;
        private String imagePath;
        private boolean cachedPath;

        public EncodeUserPictureTask(SurveyQuestion surveyQuestion, String imagePath, boolean cachedPath) {
            this.surveyQuestion = surveyQuestion;
            this.imagePath = imagePath;
            this.cachedPath = cachedPath;
        }

        @Override
        public void onPreExecute(){
            //Show the chosen path right away unless a cached copy is needed
            if(!cachedPath) {
                // Shows the picked file at once; the cached-copy case waits for onPostExecute
                // instead.
                updatePhoto(surveyPictureQuestion, imagePath);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Scaled so the longest side is about 250 pixels.
            Bitmap bitmap = getThumbnailBitmap(imagePath, 250);

            // Convert bitmap to base64 and keep it in memory for saving later
            String imageEncoded = Utils.base64EncodeBitmap(bitmap);
            
            String questionPhotoKey = surveyQuestion.surveyServerId + "_" + Integer.toString(surveyQuestion.questionIndex);
            if (surveyQuestion.otherId != null) {
                questionPhotoKey = questionPhotoKey + "_" + surveyQuestion.otherId;
            }

            // Runs on the background thread; the key format must match the one save builds, or the
            // photo answer is skipped.
            userSelectedPhotos.put(questionPhotoKey, imageEncoded);

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bmp){
            // Returns early when decoding failed or when the image was already shown in
            // onPreExecute.
            if (bmp == null || !cachedPath) {
                return;
            }

            //Get a cached image path
            Uri newPath = Utils.getImageUri(activity, bmp, "survey");

            updatePhoto(surveyQuestion, newPath.toString());
        }

        /**
         * Reads only the image size first, then decodes with inSampleSize set to the longest side
         * divided by thumbnailSize; a 3000x2000 image with 250 gives 12, and a result below 1
         * decodes at full size.
         */
        private Bitmap getThumbnailBitmap(String path, int thumbnailSize) {

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);

            if ((bounds.outWidth == -1) && (bounds.outHeight == -1))
            {

            }

            int originalSize =  (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
                    : bounds.outWidth;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = originalSize / thumbnailSize;
            return BitmapFactory.decodeFile(path, opts);
        }
    }

    private void updatePhoto(SurveyQuestion surveyQuestion, String imagePath) {
        if(surveyQuestion == null || imagePath == null){
            return;
        }
        if (imagePath.startsWith("/storage") || imagePath.startsWith("/data")) {
            imagePath = "file://" + imagePath;
        } else if (imagePath.startsWith("content:/media")) {
            String newPath = imagePath.replace("content:/", "content:///");
        }

        final Uri imagePathFinal = Uri.parse(imagePath);
        final SurveyQuestion finalquestion = surveyQuestion;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Survey.SetPhoto receives the image URI and the field name, so the page shows the
                // image in the matching question.
                templateForm.executeJavascript("Survey.SetPhoto('" + imagePathFinal + "','"+finalquestion.getName()+"')");
            }
        });

    }

    // Callback
    @Override
    public void onError(String s) {
        // The error text is added to the message before localization, and the toast is posted on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred. Error: " + s), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Remembers the tapped question for onImageChosen, then offers camera as option 0 and gallery
     * as any other index.
     */
    private void attachPicture(SurveyQuestion surveyQuestion) {
        surveyPictureQuestion = surveyQuestion;
        ArrayList<String> options = new ArrayList<String>(2);
        options.add(SyncEngine.localizeString(activity, "Take Picture"));
        options.add(SyncEngine.localizeString(activity, "Choose Picture"));
        Utils.showMenu(activity, SyncEngine.localizeString(activity, "Picture"), options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int index) {
                if (index == 0) {
                    // Camera
                    surveyParentActivity.takePicture(SurveyFragment.this);
                } else {
                    surveyParentActivity.selectPicture(SurveyFragment.this);
                }
            }
        });
    }

    /**
     * For a single-goal hunt it records the goal as completed and unsynced and logs the code; it
     * then shows a success dialog whose OK reopens the hunt at this goal.
     */
    private void huntSurveyFinish() {
        if (surveyHuntId != null) {
            UserDatabase.getDatabase(activity).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)", new String[]{surveyHuntId, surveyCode, surveyGoalId, Long.toString(new Date().getTime()/1000)});
            UserDatabase.logAction(activity, "ValidHuntCodeEntered", surveyCode);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "codeSuccess", "Success"));
        builder.setMessage(SyncEngine.localizeString(activity, "codeEntrySuccessMessage", "Goal Completed!"));
        builder.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri actionUrl;
                if (MyProfileFragment.profileFilledOut(activity)) {
                    // The profile check decides between the "hunt" and "huntWithNoProfile" routes;
                    // both carry the hunt and goal ids.
                    actionUrl = Uri.parse(SyncEngine.urlscheme(activity) + "://hunt?hunt=" + surveyHuntId + "&openToGoal=" + surveyGoalId);
                } else {
                    actionUrl = Uri.parse(SyncEngine.urlscheme(activity) + "://huntWithNoProfile?hunt=" + surveyHuntId + "&openToGoal=" + surveyGoalId);
                }
                popLastFragment();
                // Launched after this pane is popped, so getCurrentFragment is read once the
                // survey is gone.
                PanesURILauncher.launchUri(activity, actionUrl, getCurrentFragment() );
            }
        });
        builder.create().show();
    }

	/**
	 * Survey row loaded from the content database by server id, plus the other id its questions
	 * are answered about.
	 */
	public static class Survey {
		public long rowId;
		public String name;
		public String serverId;
		public String intro;
		public String parentId;
		public String otherId;
		boolean live;
		
		/**
		 * Returns null when the server id is null or no survey row matches; otherwise the row's
		 * fields, with live true only for the value 1.
		 */
		public static Survey getSurvey(Context ctx, String surveyServerId, String otherId) {
			Survey survey = null;
			if (surveyServerId != null) {
				QueryResults surveyCursor = FMDatabase.getDatabase(ctx).query("surveys", 
						new String[] { "name", "intro", "rowId", "parentId", "live" }, "serverId = ?", new String[]{surveyServerId}, null, null, null);
				if (surveyCursor.moveToFirst()) {
					survey = new Survey();
					survey.serverId = surveyServerId;
					survey.rowId = surveyCursor.getLong(surveyCursor.getColumnIndex("rowid"));
					survey.intro = surveyCursor.getString(surveyCursor.getColumnIndex("intro"));
					survey.name = surveyCursor.getString(surveyCursor.getColumnIndex("name"));
					survey.parentId = surveyCursor.getString(surveyCursor.getColumnIndex("parentId"));
					survey.live = surveyCursor.getInt(surveyCursor.getColumnIndex("live")) == 1;
					survey.otherId = otherId;
				}
			}
			return survey;
		}
		
		public boolean hasIntro() {
			return this.intro != null && this.intro.length() > 0;
		}
		
		/**
		 * Loads this survey's questions in questionIndex order, copying this survey's row id,
		 * server id and other id onto each.
		 */
		public ArrayList<SurveyQuestion> getQuestions(Context ctx) {
			ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<SurveyQuestion>();
			QueryResults questionsCursor = FMDatabase.getDatabase(ctx).query("surveyQuestions", 
					new String[] { "question", "answerType", "rowid", "questionIndex", "instructionsText" }, 
					"surveyId = ?", 
					new String[]{Long.toString(this.rowId)}, 
					null, null, "questionIndex ASC");
			while (questionsCursor.moveToNext()) {
				SurveyQuestion surveyQuestion = new SurveyQuestion();
				surveyQuestion.question = questionsCursor.getString(questionsCursor.getColumnIndex("question"));
				surveyQuestion.answerType = questionsCursor.getString(questionsCursor.getColumnIndex("answerType"));
				surveyQuestion.instructionsText = questionsCursor.getString(questionsCursor.getColumnIndex("instructionsText"));
				surveyQuestion.questionIndex = questionsCursor.getInt(questionsCursor.getColumnIndex("questionIndex"));
				surveyQuestion.rowId = questionsCursor.getLong(questionsCursor.getColumnIndex("rowid"));
				surveyQuestion.surveyId = this.rowId;
				surveyQuestion.surveyServerId = this.serverId;
				surveyQuestion.otherId = otherId;
				surveyQuestions.add(surveyQuestion);
			}
			return surveyQuestions;
		}
	}

    /**
     * One question with its routing ids; speakerId is filled only while laying out speaker
     * ratings, and answer only while saving select answers.
     */
    public static class SurveyQuestion {
		long rowId;
		int questionIndex;
		String question;
		String answerType;
		String instructionsText;
		String surveyServerId;
		long surveyId;
		String otherId;
		JSONObject answer;
		String speakerId;

		/**
		 * Choices for this question in choiceIndex order, keyed by the question's rowid.
		 */
		public ArrayList<SurveyQuestionChoice> getSurveyQuestionChoices(Context ctx) {
			ArrayList<SurveyQuestionChoice> surveyQuestionChoices = new ArrayList<SurveyQuestionChoice>();
			QueryResults surveyQuestionChoicesCursor = FMDatabase.getDatabase(ctx).query("surveyQuestionChoices", new String[] { "rowid", "choice", "choiceIndex" }, "surveyQuestionId = ?", new String[]{Long.toString(this.rowId)}, null, null, "choiceIndex ASC");
			while (surveyQuestionChoicesCursor.moveToNext()) {
				SurveyQuestionChoice surveyQuestionChoice = new SurveyQuestionChoice();
				surveyQuestionChoice.rowId = surveyQuestionChoicesCursor.getLong(surveyQuestionChoicesCursor.getColumnIndex("rowid"));
				surveyQuestionChoice.text = surveyQuestionChoicesCursor.getString(surveyQuestionChoicesCursor.getColumnIndex("choice"));
				surveyQuestionChoice.choiceIndex = surveyQuestionChoicesCursor.getInt(surveyQuestionChoicesCursor.getColumnIndex("choiceIndex"));
				surveyQuestionChoice.surveyQuestionId = this.rowId;
				surveyQuestionChoices.add(surveyQuestionChoice);
			}
			return surveyQuestionChoices;
		}

        /**
         * Field name "type_index_survey[_speaker][_other]", for example "speakers_2_S1_SP9_B12:7";
         * it is the inverse of splitParams and the key for answeredQuestions.
         */
        public String getName(){
            String name = answerType + "_" + questionIndex + "_" + surveyServerId;
            if (speakerId != null) {
                name = name + "_" + speakerId;
            }
            if (otherId != null) {
                name = name + "_" + otherId;
            }
            return name;
        }

		/**
		 * Returns the stored answer for this question, or "" when none exists; JSON objects are
		 * returned reformatted, and other text loses brackets and quotes, so ["a","b"] becomes
		 * a,b.
		 */
		public String getPreviousTextAnswer(Context ctx){
			Cursor previousCursor;
			String value = "";
			if (otherId != null) {
				previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(questionIndex)});
			} else {
				previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(questionIndex)});
			}

			if(previousCursor.moveToFirst() && !previousCursor.isNull(0)){
				value = previousCursor.getString(0).trim();
				JSONObject previousJson = null;
				try{
					previousJson = new JSONObject(value);
				}
				catch(Exception e){
					//Do nothing, just don't set the previous json object
				}
				if(previousJson != null){
					value = previousJson.toString();
				}
				else{
					//Not JSON data, so strip the list brackets and quotes
					String start = "[";
					String end = "]";
					value = value.replace(start, "").replace(end, "").replaceAll("\"", "");
				}
			}
			previousCursor.close();

			return value;
		}

		/**
		 * A stored JSON answer yields the choiceIndex keys of its "v" object that hold null (the
		 * "other" entries hold their text and are keyed by position); any other value is split on
		 * commas into index strings. The caller parses each with Integer.parseInt and matches it
		 * to a choiceIndex.
		 */
		public List<String> getPreviousMultiSelectAnswer(Context ctx){

            Cursor previousCursor;

            // Unlike getPreviousTextAnswer, an empty other id is treated like a missing one here.
            if (otherId != null && otherId.length() > 0) {
                previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(questionIndex)});
            } else {
                previousCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(questionIndex)});
            }

            List<String> previouslySelectedItems;
            // A stored "1,3" is not JSON, so it becomes the items "1" and "3".
            if(previousCursor.moveToFirst()){
                String stored = previousCursor.getString(0);
                previouslySelectedItems = new ArrayList<String>();
                try {
                    JSONObject v = new JSONObject(stored).getJSONObject("v");
                    Iterator<String> keys = v.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (v.isNull(key)) previouslySelectedItems.add(key);
                    }
                } catch (Exception e) {
                    previouslySelectedItems = Arrays.asList(stored.split(","));
                }
            } else {
                previouslySelectedItems = new ArrayList<String>();
            }

            previousCursor.close();
			return previouslySelectedItems;
		}

        }



	/**
	 * One answer choice; choiceIndex comes from the database and can differ from the choice's
	 * position in the list.
	 */
	public static class SurveyQuestionChoice {
		long rowId;
		int choiceIndex;
		String text;
		long surveyQuestionId;
	}

    /**
     * Exposed to the page as "Android"; WebView calls these methods off the main thread, so each
     * one passes its work to the UI thread.
     */
    public class SurveyJavascriptInterface extends GenericJavascriptInterface {
        public SurveyJavascriptInterface(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @JavascriptInterface
        public void onCompleteCheck(final boolean isComplete){
            SurveyFragment.this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    SurveyFragment.this.onCompleteCheck(isComplete);
                }
            });
        }

        @JavascriptInterface
        public void receivedOtherAnswer(final String answer, final String choiceId, final String name){
            SurveyFragment.this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    SurveyFragment.this.receivedOtherAnswer(answer, choiceId, name);
                }
            });
        }
    }

	/**
	 * Reported when a question's answer type matches none of the handled types.
	 */
	public class UnknownSurveyQuestionType extends Exception {
		public UnknownSurveyQuestionType(String answerType) {
			super ("Unknown answer type: " + answerType);
		}
	}

	/**
	 * Stores the page's text for an "other" option under its index in the matching answer; the
	 * count drops even if storing fails, and the reply that brings it to zero writes all answers
	 * and confirms.
	 */
	private void receivedOtherAnswer(String answer, String choiceId, String name){
        try {
            SurveyQuestion answeredQuestion = answeredQuestions.get(name);
            answeredQuestion.answer.getJSONObject("v").put(choiceId, answer);
        }
        catch (Exception ex) {
            Rollbar.reportException(ex);
        }
        pendingAnswers--;
        if(pendingAnswers == 0){
            saveAnswers();
            confirmSubmission();
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment as visible until the next pause or stop.
        fragmentRunning = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentRunning = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        fragmentRunning = false;
    }

}
