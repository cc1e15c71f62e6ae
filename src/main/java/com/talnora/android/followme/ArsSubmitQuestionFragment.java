/*
 * Shows a form for typing a free-text question and sends it for the session given by scheduleId. A
 * background task reads the session title, prepares the empty-question message and fills the
 * "ars_question" template, whose submit link uses the "submit" scheme. A custom WebViewClient
 * catches that link and passes its "question" query parameter to submitQuestion.
 * Ars.submitQuestion gets this fragment as its listener, and onQuestionReceived clears the text
 * area and pops back. Poll results drive the connectivity indicator, which treats "No open
 * questions" as still accepting questions.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

public class ArsSubmitQuestionFragment extends ArsTemplateFragment
        implements Ars.ArsQuestionListener {
    public static final String TAG = "ArsSubmitQuestionFragment";

    public static final String CAPTION_CONTEXT = "Ars";

    /** The text to display as the action bar title */
    protected String title;

    /**
     * Localized in doInBackground and shown as a toast when an empty question is submitted.
     */
    private String arsEmptyQuestionError;
    
    /** The id of the currently open question */
    private String currentQuestionId;
    
    /**
     * Kept as a field so the client installed in onPreExecute stays referenced for as long as the
     * fragment.
     */
    WebViewClient client;
    
    public ArsSubmitQuestionFragment() {
        fragmentTag = TAG;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("ARS Question View");
        setTimedId(scheduleId);

        init();
        Log.d("debug", "ArsSubmitQuestionFragment");
    }

    private void init() {
        new ArsSubmitQuestionInitTask().execute();
    }

    public void onPollComplete(String status, JSONObject liveQuestion) {
        currentQuestionId = liveQuestion.optString("question_id", null);
        if (status != null && !status.equals("nonetconnection")) {
            if ("OK".equals(liveQuestion.optString("status"))) {
                setConnectivityIndicatiorGreen(
                        SyncEngine.localizeString(activity, "Accepting Questions"));
            } else {
                String message = liveQuestion.optString("error");
                // Having no open poll question does not stop free-text questions, so this error
                // still shows the green "Accepting Questions" state.
                if ("No open questions".equals(message)) {
                    setConnectivityIndicatiorGreen(
                            SyncEngine.localizeString(activity, "Accepting Questions"));
                } else {
                    setConnectivityIndicatiorRed(SyncEngine.localizeString(activity, message));
                }
            }
        } else {
            setConnectivityIndicatiorRed(SyncEngine.localizeString(activity, "Disconnected"));
        }
    }
    
    /**
     * Overload with caller-supplied text; the no-message overload below uses fixed "Online" and
     * "Disconnected" text.
     */
    public void setConnectivityStatus(boolean connected, String message){
        if (connected){
            setConnectivityIndicatiorGreen(message);
        } else {
            setConnectivityIndicatiorRed(message);
        }
    }
    
    public void setConnectivityStatus(boolean connected) {
        if (connected) {
            setConnectivityIndicatiorGreen("Online");
        } else {
            setConnectivityIndicatiorRed("Disconnected");
        }
    }
        
    public void onQuestionReceived() {
        //we don't really receive a question anymore, we send one, but we didn't write a listener type
        //so we will just fake it to clear out the text field
        clearText();
        // Clearing comes first, so the field is empty if the form is shown again.
        popLastFragment();
    }
    
    private void clearText() {
        // Clears every element with the ars-textarea class through the page's $ function, so the
        // template must provide it.
        webView.loadUrl("javascript:$('.ars-textarea').val('')");
    }

    private void submitQuestion(String questionText) {
        
        // An empty question is stopped here with a toast and never sent.
        if(questionText.length() == 0) {
            Toast.makeText(activity, arsEmptyQuestionError, Toast.LENGTH_SHORT).show();
        } else {
            Ars.submitQuestion(activity, scheduleId, questionText, this);
        }
    }
    
    protected class ArsSubmitQuestionInitTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            
            // onPreExecute runs on the UI thread before the background work, so the client and
            // JavaScript interface are in place before onPostExecute loads the page.
            client = new ArsSubmitQuestionWebViewClient();
            
            webView.setWebViewClient(client);
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        }
        
        @Override
        public String doInBackground(Void... params) {
            // The title is looked up only for a non-empty scheduleId; column 1 of the session
            // cursor holds it, and null stays null.
            if (scheduleId != null && scheduleId.length() > 0) {
                try {
                    QueryResults session = Ars.getSessionCursor(activity, scheduleId);
                    if (session.moveToFirst()) {
                        title = session.isNull(1) ? null : session.getString(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            arsEmptyQuestionError = SyncEngine.localizeString(activity, "arsEmptyQuestionError", "Please enter a question to ask.");
            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "ars_question", null);
            // The template's submit link, which shouldOverrideUrlLoading catches by its scheme.
            tpl.assign("URLSUBMITQUESTION", "submit://");
            
            return finishParsingTemplate(tpl);
        }

        @Override
        public void onPostExecute(String parsedHtml) {
            // Set the ActionBar title
            setActionBarTitle(title != null && title.length() > 0 ? title : SyncEngine.localizeString(activity, "ARS"));
            
            webView.loadDataWithBaseURL(null, parsedHtml, "text/html", "UTF-8", null);
            
            // Focus is moved into the WebView so the question field can take input.
            webView.requestFocus(View.FOCUS_DOWN);
            
            helpManager.trigger("ch_tmpl_ars_question");
        }
    }
    
    private class ArsSubmitQuestionWebViewClient extends FMTemplateFragment.HTMLViewWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String address) {
            Uri u = Uri.parse(address);

            // Every URL is consumed; only the "submit" scheme does anything.
            if(u.getScheme().equals("submit")) {
                submitQuestion(u.getQueryParameter("question"));
            }
            
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            // The soft keyboard is requested only when the WebView actually gains focus.
            if (webView.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
}
