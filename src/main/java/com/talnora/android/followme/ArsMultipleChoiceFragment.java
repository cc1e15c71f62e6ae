/*
 * Shows an audience-response answer screen in a WebView and sends the chosen letter for whichever
 * question is currently open. When the activity is created, a background task looks up the session
 * by scheduleId and fills the "ars_multichoice" template with six answer links, A to F. If
 * questions are enabled for the session, it also adds an ask button, then loads the HTML. Taps
 * reach overrideUrl through the URL listener, which takes the answer letter from the link's host
 * and submits it against currentQuestionId. onPollComplete keeps currentQuestionId, statusMessage
 * and isLive in step with the latest poll, so overrideUrl can turn answers away while nothing is
 * live.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

public class ArsMultipleChoiceFragment extends ArsTemplateFragment implements FMTemplateFragment.URLListener {
    /**
     * Scheme of the answer links built in the init task; overrideUrl recognises links by this same
     * value, so the two must stay in step.
     */
    private static final String MULTIPLE_CHOICE_URLSCHEME = "arsmulti";
    
    public static final String TAG = "ArsMultipleChoiceFragment";

    public static final String CAPTION_CONTEXT = "Ars";

    /** The text to display as the action bar title */
    protected String title;
    
    /**
     * Last status text from a poll, shown as the error dialog message when an answer is tapped
     * while no question is live; null until the first poll completes.
     */
    protected String statusMessage;
    
    /** The id of the currently open question */
    private String currentQuestionId;
    
    /**
     * Set to true only by a poll reply whose status is "OK"; it starts false, so answers are
     * refused until the first successful poll.
     */
    boolean isLive;

    
    public ArsMultipleChoiceFragment() {
        fragmentTag = TAG;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("ARS Clicker View");
        setTimedId(scheduleId);

        // Registered before the page is loaded in init, so every link tapped in the rendered
        // template is routed to overrideUrl.
        setURLListener(this);

        init();
    }

    private void init() {
        new InitializeArsMultipleChoiceTask().execute();
    }

    @Override
    public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);

        if (uri.getScheme().equals(MULTIPLE_CHOICE_URLSCHEME)) {
            // When this feature is on, only profile completeness is checked and the isLive test
            // below is not reached; when it is off, answers are refused while no question is live.
            if (SyncEngine.isFeatureEnabled(this.activity, "arsProfileRequired", false)) {
                if (!MyProfileFragment.profileFilledOut(this.activity)) {
                    displayMyProfileRequiredDialog();
                    return true;
                }
            } else if (!isLive) {
                String description = statusMessage;
                // Falls back to a localized connection error when no poll has set a message yet,
                // or the message is empty.
                if (description == null || description.length() < 1){
                    description = SyncEngine.localizeString(this.activity, "arsConnectionError", "Error connecting to server.  Please check your internet connection.");
                }
                new AlertDialog.Builder(this.activity)
                .setTitle(SyncEngine.localizeString(this.activity, "Error"))
                .setMessage(description)
                .setPositiveButton(SyncEngine.localizeString(this.activity, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).create().show();
                // Returning true consumes the link, so the WebView never navigates to the custom
                // scheme.
                return true;
            }
            //link is arsmulti://, host gives the chosen answer letter
            submitResponse(uri.getHost());
        } else if (uri.getScheme().equals("askquestion")) {
            // The ask-button link from the template opens the question form with this fragment's
            // own arguments.
            ArsSubmitQuestionFragment fragment = new ArsSubmitQuestionFragment();
            fragment.setArguments(getArguments());
            addFragment(fragment);
        }

        // Every URL is consumed, including unknown schemes, so the template page is never replaced
        // by navigation.
        return true;
    }

    public void onPollComplete(String status, JSONObject liveQuestion) {
        try {
            // The id is taken before the status is checked, so an error reply also replaces it;
            // for example, {"status":"OK","question_id":"17"} gives id "17", a green indicator and
            // isLive true.
            this.currentQuestionId = (liveQuestion != null)?liveQuestion.optString("question_id", null):null;
            if (status != null && !status.equals("nonetconnection")){
                if (liveQuestion != null && "OK".equals(liveQuestion.optString("status"))){
                    this.statusMessage = SyncEngine.localizeString(activity, "Question Available");
                    setConnectivityIndicatiorGreen(statusMessage);
                    isLive = true;
                } else {
                    String message = (liveQuestion != null)?liveQuestion.optString("error"):"No open questions";
                    // Yellow is shown only when moving from live to "No open questions"; the same
                    // message while already not live falls through to red.
                    if (isLive && message.equals("No open questions")){
                        this.statusMessage = SyncEngine.localizeString(activity, "Waiting for question");
                        
                        setConnectivityIndicatiorYellow(statusMessage);;
                        isLive = false;
                    } else {
                        this.statusMessage = SyncEngine.localizeString(activity, message);
                        
                        setConnectivityIndicatiorRed(statusMessage);
                        isLive = false;
                    }
                }
            } else {
                // A null status or "nonetconnection" counts as disconnected, whatever the reply
                // holds.
                this.statusMessage = SyncEngine.localizeString(activity, "Disconnected");
                setConnectivityIndicatiorRed(statusMessage);
                isLive = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
    /**
     * Sets the indicator from two flags with fixed text and leaves isLive, statusMessage and
     * currentQuestionId untouched.
     */
    public void setConnectivityStatus(boolean connected, boolean hasQuestion) {
        if (connected){
            if (hasQuestion){
                setConnectivityIndicatiorGreen("Question Available");
            } else {
                setConnectivityIndicatiorYellow("Waiting for question");
            }
        } else {
            setConnectivityIndicatiorRed("Disconnected");
        }
    }
    
    private void submitResponse(String response) {
        // A response is dropped without any message when no question id has been received.
        if (this.currentQuestionId != null && this.currentQuestionId.length() > 0) {
            Ars.submitResponse(activity, this.currentQuestionId, response);
        }
    }
    
    /**
     * Builds the answer page off the main thread and records whether the ask button was included,
     * which decides the help topic.
     */
    private class InitializeArsMultipleChoiceTask extends AsyncTask<Void, Void, String> {
        
        /** Whether the Ask A Question button should be shown or not */
        private boolean hasQuestion = false;
        
        @Override
        protected String doInBackground(Void... params) {
            String parsedHtml = null;
            Template tpl = null;
            
            try {
                // Result columns are 0 title, 1 locationDescription, 2 questionsEnabled, 3
                // audienceResponseEnabled, for the one schedule matching scheduleId.
                QueryResults arsSession = FMDatabase.getDatabase(activity).rawQuery(
                        "SELECT sessions.title, sessions.locationDescription, questionsEnabled, audienceResponseEnabled FROM schedules " +
                        "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                        "WHERE schedules.serverId = ?", new String[] {scheduleId});
                
                // With no matching row, title and tpl stay null and tpl is still handed to
                // finishParsingTemplate.
                if (arsSession.moveToFirst()) {
                    title = arsSession.getString(0);
                    
                    tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "ars_multichoice", null);
                    
                    tpl.assign("URLA", MULTIPLE_CHOICE_URLSCHEME + "://A");
                    tpl.assign("LABELA", "A");
                    
                    tpl.assign("URLB", MULTIPLE_CHOICE_URLSCHEME + "://B");
                    tpl.assign("LABELB", "B");
                    
                    tpl.assign("URLC", MULTIPLE_CHOICE_URLSCHEME + "://C");
                    tpl.assign("LABELC", "C");
                    
                    tpl.assign("URLD", MULTIPLE_CHOICE_URLSCHEME + "://D");
                    tpl.assign("LABELD", "D");
                    
                    tpl.assign("URLE", MULTIPLE_CHOICE_URLSCHEME + "://E");
                    tpl.assign("LABELE", "E");
                    
                    tpl.assign("URLF", MULTIPLE_CHOICE_URLSCHEME + "://F");
                    tpl.assign("LABELF", "F");
                    
                    // Column 2 (questionsEnabled) non-zero adds the ask-button block and marks
                    // hasQuestion for the help choice.
                    if (arsSession.getInt(2) != 0) {
                        tpl.assign("ASKQUESTIONURL", "askquestion://");
                        tpl.parse("main.askbutton");
                        hasQuestion = true;
                    }
                }
                
                // Any exception in the query or the template leaves parsedHtml null.
                parsedHtml = finishParsingTemplate(tpl);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return parsedHtml;
        }

        @Override
        public void onPostExecute(String parsedHtml) {
            // Set the ActionBar title
            setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));
            
            // Runs on the UI thread; "Android" is the name under which page scripts reach the
            // JavaScript interface.
            if (webView != null) {
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
                
                // Null HTML leaves the WebView's current content as it is.
                if (parsedHtml != null) {
                    webView.loadDataWithBaseURL(null, parsedHtml, "text/html", "UTF-8", null);
                }
            }
            
            // Help
            if (hasQuestion) {
                // The help topic depends on whether the ask button was rendered.
                helpManager.trigger("ch_tmpl_ars_mult_question");
            } else {
                helpManager.trigger("ch_tmpl_ars_mult");
            }
        }
    }
   
}
