/*
 * Builds an HTML form into a Template and then drives that form inside a WebView. Each create
 * method assigns template variables and parses its block followed by main.item, so fields appear
 * in call order; createSubmitButton parses main.submitbutton instead. The set...ByName methods and
 * checkFormComplete send jQuery snippets to the page, and page script answers through the object
 * registered as "Android". Names of multi-select fields go into a static list that is shared by
 * every instance and cleared by each constructor; getQueryParams reads that list to collect
 * repeated query keys into arrays.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateForm extends TemplateInterface {

    Template tpl;
    /**
     * Receives the page's completion result; it stays null until setCallbacks is called, and
     * results that arrive while it is null are dropped.
     */
    JavascriptCallbacks callbacks;
    /**
     * Object exposed to page script as "Android"; by default it is the inner bridge, so
     * onCompleteCheck and getThemeResourceData are reachable from the page.
     */
    Object javascriptInterface;
    /**
     * Used to localize captions and options and to look up theme content for the bridge.
     */
    Activity activity;

    /**
     * Prefix for the submitted value of a free-text option; the option's index is appended, so
     * index 2 yields OTHEROPTION2.
     */
    public static final String OTHER_OPTION = "OTHEROPTION";

    public TemplateForm(Activity activity, Template tpl)
    {
        this.tpl = tpl;
        this.callbacks = null;

        this.javascriptInterface = new TemplateFormJavascriptInterface();
        this.activity = activity;

        // Clears the static multi-select list so that field names from an earlier form don't make
        // getQueryParams treat those keys as arrays.
        resetMultiSelectFields();
    }

    @Override
    public void setWebview(WebView webview) {
        this.webview = webview;
        // Registered under "Android", the name that checkFormComplete's script calls back through.
        this.webview.addJavascriptInterface(javascriptInterface, "Android");
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        // Requires setWebview first, because webview is null before that.
        this.webview.setWebChromeClient(webChromeClient);
    }

    public void setJavascriptInterface(Object javascriptInterface) {
        // Null restores the default bridge; the new object is registered right away only if a
        // WebView is already set, otherwise setWebview registers it later.
        if (javascriptInterface == null) {
            javascriptInterface = new TemplateFormJavascriptInterface();
        }
        this.javascriptInterface = javascriptInterface;
        if (webview != null) {
            this.webview.addJavascriptInterface(this.javascriptInterface, "Android");
        }
    }

    public void setCallbacks(JavascriptCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    // Structure methods
    public void setFormMethod( String method )
    {
        tpl.assign("FORMMETHOD", method);
    }
    public void setFormAction( String action )
    {
        tpl.assign("FORMACTION", action);
    }
    public void createParagraph( String text )
    {
        tpl.assign("TEXT", text);
        tpl.parse("main.item.paragraph");
        tpl.parse("main.item");
    }

    public void createSingleline(String name, String placeholder, String value, boolean required) {
    	this.createSingleline(name, null, placeholder, value, required);
    }

    public void createSingleline(String name, String type, String placeholder, String value, boolean required)
    {
        this.createSingleline(name, type, placeholder, value, null, null, required);
    }

    public void createSingleline(String name, String type, String placeholder, String value, String attr, String keyAttr, boolean required )
    {
        // Default value
        if (type == null || type.equals("default")) {
            // Null or "default" falls back to a plain text input.
            type = "text";
        }

        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("INPUTTYPE", type);
        tpl.assign("NAME", name);
        // Optional values become empty strings, so these placeholders are filled with empty text
        // rather than null.
        tpl.assign("PLACEHOLDER", (placeholder == null) ? "" : placeholder);
        tpl.assign("VALUE", (value == null) ? "" : value);
        tpl.assign("ATTR", (attr == null) ? "" : attr);
        tpl.assign("KEYATTR", (keyAttr == null) ? "" : keyAttr);
        tpl.parse("main.item.singleline");
        tpl.parse("main.item");
    }
    public void createMultiline(String name, String placeholder, String value, String attr, String keyAttr, boolean required )
    {
        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("NAME", name);
        tpl.assign("PLACEHOLDER", (placeholder == null) ? "" : placeholder);
        tpl.assign("VALUE", (value == null) ? "" : value);
        tpl.assign("ATTR", (attr == null) ? "" : attr);
        tpl.assign("KEYATTR", (keyAttr == null) ? "" : keyAttr);
        tpl.parse("main.item.multiline");
        tpl.parse("main.item");
    }
    /**
     * Renders one radio group. previousSelections is either the plain text of the chosen option or
     * JSON whose "v" object maps option indexes to free-text answers, e.g. {"v":{"3":"blue"}}
     * checks option 3 and fills its text field with blue.
     */
    public void createSingleSelect( JSONArray selectOptions, String name, String legend, String previousSelections, String attr, String keyAttr, boolean required ) throws JSONException{

        tpl.assign("REQUIRED", Boolean.toString(required));

        if (required) {
            // The required marker is appended to the caption itself, e.g. "Size" becomes "Size
            // (Required)" with the localized word.
            legend += " (" + SyncEngine.localizeString(this.activity, "Required") + ")";

        }

        tpl.assign("CAPTION", legend);
        tpl.assign("KEYATTR", (keyAttr == null) ? "" : keyAttr);

        boolean otherOptionCreated = false;
        JSONObject otherOptionData = null;
        // A parse failure just means previousSelections is plain text or null; otherOptionData
        // then stays null.
        try {
            otherOptionData = new JSONObject(previousSelections);
        } catch (Exception e) {
            // Doesn't matter
        }

        for(int i = 0; i < selectOptions.length(); i++){
            String mOption = selectOptions.getString(i);
            // Options are localized before both the JSON test and the plain-text comparison with
            // previousSelections.
            mOption = SyncEngine.localizeString(this.activity, mOption);

            // Check for JSON object
            JSONObject optionData = null;
            try {
                optionData = new JSONObject(mOption);
            } catch (Exception e) {
                // Not a JSON object
            }

            // A JSON option is a free-text "other" entry: its text field is named name_i and its
            // radio value is OTHEROPTION plus i, e.g. field color at index 4 gives color_4 and
            // OTHEROPTION4; the prompt defaults to a localized Other.
            if (optionData != null) {
                otherOptionCreated = true;

                tpl.assign("OPTIONNAME", name + "_" + i);
                if (otherOptionData != null && otherOptionData.getJSONObject("v").has(String.valueOf(i))) {
                    tpl.assign("OPTIONVALUE", otherOptionData.getJSONObject("v").getString(String.valueOf(i)));
                } else {
                    tpl.assign("OPTIONVALUE", "");
                }
                tpl.assign("OPTIONPLACEHOLDER", optionData.optString("placeholder", ""));
                tpl.assign("LABEL", SyncEngine.localizeString(this.activity, optionData.optString("prompt", "Other")));
                tpl.assign("VALUE", OTHER_OPTION + String.valueOf(i));
            } else {
                tpl.assign("LABEL", mOption);
                tpl.assign("VALUE", mOption);
            }

            // With JSON selections, every option, plain or free-text, is checked only when "v" has
            // its index; otherwise the localized option text must equal previousSelections
            // exactly.
            if (otherOptionData == null) {
                tpl.assign("CHECKED", ( previousSelections != null && previousSelections.equals(mOption) ) ? "checked" : "");
            } else {
                tpl.assign("CHECKED", otherOptionData.getJSONObject("v").has(String.valueOf(i)) ? "checked" : "");
            }

            tpl.assign("NAME", name);
            tpl.assign("ATTR", (attr != null) ? attr : "");

            // Free-text options use their own sub-block, and the flag is cleared so the next
            // option starts out as plain.
            if (otherOptionCreated) {
                tpl.parse("main.item.singleselect.other_option");
                otherOptionCreated = false;
            } else {
                tpl.parse("main.item.singleselect.option");
            }
        }
        tpl.parse("main.item.singleselect");
        tpl.parse("main.item");
    }
    /**
     * Static, so all TemplateForm instances share it; null means no multi-select field has been
     * recorded since the last reset.
     */
    private static ArrayList<String> multiSelectFields;
    /**
     * Duplicates are allowed, since isMultiSelectParam only needs contains to find one entry.
     */
    private void saveMultiSelectField(String fieldName)
    {
        if (multiSelectFields == null) {
            multiSelectFields = new ArrayList<String>();
        }
        multiSelectFields.add(fieldName);
    }
    private static void resetMultiSelectFields()
    {
        multiSelectFields = null;
    }
    /**
     * False when nothing was recorded, so getQueryParams then stores every key as a single string.
     */
    private static boolean isMultiSelectParam(String paramName)
    {
        return (multiSelectFields == null) ? false : multiSelectFields.contains(paramName);
    }
    public void createMultiSelect( JSONArray selectOptions, String name, String legend, String attr, String keyAttr, String[] previousSelections, boolean required ) throws JSONException {
        createMultiSelect(selectOptions, name, legend, attr, keyAttr, previousSelections, required, null);
    }
    /**
     * Same option handling as createSingleSelect, but rendered as checkboxes: plain options are
     * checked when their localized text is in previousSelections, while free-text options use the
     * "v" index map from jsonObjectPreviousSelections when it parses.
     */
    public void createMultiSelect( JSONArray selectOptions, String name, String legend, String attr, String keyAttr, String[] previousSelections, boolean required, String jsonObjectPreviousSelections )
            throws JSONException
    {
        // Recorded before rendering so that getQueryParams later collects this field's repeated
        // keys into a JSONArray.
        saveMultiSelectField(name);
        JSONObject otherOptionData = null;

        if (jsonObjectPreviousSelections != null) {
            try {
                // An empty string is treated as no JSON data, and unparsable text also leaves
                // otherOptionData null.
                otherOptionData = (jsonObjectPreviousSelections.isEmpty() ) ? null : new JSONObject(jsonObjectPreviousSelections);
            } catch (Exception e) {
                // Not JSON data, doesn't matter
            }
        }

        List<String> mPreviousSelections = new ArrayList<String>();
        if( previousSelections != null ) {
            for( int i = 0; i < previousSelections.length; i++){
                mPreviousSelections.add(previousSelections[i]);
            }
        }

        if (required) {
            legend += " (" + SyncEngine.localizeString(this.activity, "Required") + ")";
        }

        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("CAPTION", legend);
        tpl.assign("KEYATTR", (keyAttr == null) ? "" : keyAttr);

        boolean otherOptionCreated = false;

        for(int i = 0; i < selectOptions.length(); i++){
            String mOption = selectOptions.getString(i);
            mOption = SyncEngine.localizeString(this.activity, mOption);

            // Check for JSON object
            JSONObject optionData = null;
            try {
                optionData = new JSONObject(mOption);
            } catch (Exception e) {
                // Not a JSON object
            }

            if (optionData != null) {
                otherOptionCreated = true;

                tpl.assign("OPTIONNAME", name + "_" + i);
                if (otherOptionData != null && otherOptionData.getJSONObject("v").has(String.valueOf(i))) {
                    tpl.assign("OPTIONVALUE", otherOptionData.getJSONObject("v").getString(String.valueOf(i)));
                } else {
                    tpl.assign("OPTIONVALUE", "");
                }
                tpl.assign("OPTIONPLACEHOLDER", optionData.optString("placeholder", ""));
                tpl.assign("LABEL", SyncEngine.localizeString(this.activity, optionData.optString("prompt", "Other")));
                tpl.assign("VALUE", OTHER_OPTION + String.valueOf(i));
            } else {
                tpl.assign("LABEL", SyncEngine.localizeString(this.activity, mOption, mOption));
                tpl.assign("VALUE", mOption);
            }

            tpl.assign("NAME", name);

            // Unlike single select, plain options ignore the JSON map and always use the string
            // list, so both kinds of previous selection can apply in one group.
            if (otherOptionData == null || optionData == null) {
                tpl.assign("CHECKED", mPreviousSelections.contains(mOption) ? "checked" : "");
            } else {
                tpl.assign("CHECKED", otherOptionData.getJSONObject("v").has(String.valueOf(i)) ? "checked" : "");
            }

            tpl.assign("ATTR", (attr != null) ? attr : "");
            if (otherOptionCreated) {
                tpl.parse("main.item.multiselect.other_option");
                otherOptionCreated = false;
            } else {
                tpl.parse("main.item.multiselect.option");
            }
        }
        tpl.parse("main.item.multiselect");
        tpl.parse("main.item");
    }
    /**
     * ON marks the on state and VALUE holds "true" or "false", the same pair that setToggleByName
     * updates in the page.
     */
    public void createToggle(String name, String text, String attr, String keyAttr, boolean previouslyOn, boolean required )
    {
        tpl.assign("REQUIRED", Boolean.toString(required));
        tpl.assign("LABEL", text);
        tpl.assign("NAME", name);
        tpl.assign("ON", previouslyOn ? "on" : "");
        tpl.assign("VALUE", Boolean.toString(previouslyOn));
        tpl.assign("ATTR", (attr == null) ? "" : attr );
        tpl.assign("KEYATTR", (keyAttr == null) ? "" : keyAttr);
        tpl.parse("main.item.toggle.option");
        tpl.parse("main.item.toggle");
        tpl.parse("main.item");
    }
    public void createButton( String text, String url )
    {
        tpl.assign("BUTTONTEXT", text);
        tpl.assign("BUTTONURL", url);
        tpl.parse("main.item.button");
        tpl.parse("main.item");
    }
    public void createSeparator( String text, String keyAttr) {
        tpl.assign("TEXT", (text == null) ? "" : text);
        tpl.assign("KEYATTR", (keyAttr == null) ? "" : keyAttr);
        tpl.parse("main.item.separator");
        tpl.parse("main.item");
    }
    /**
     * Parsed directly under main, outside main.item, unlike the other builders.
     */
    public void createSubmitButton( String text )
    {
        tpl.assign("BUTTONTEXT", text);
        tpl.parse("main.submitbutton");
    }
    // End structure methods

    // Population methods
    public void setTextFieldByName( String name, String text)
    {
        // The value is passed as a quoted JS string literal
        String jsString = elementsByName("[name]", name) + ".val("+escapeParameter(text)+")";
        executeJavascript(jsString);
    }
    /**
     * Builds a jQuery expression matching selector elements whose name attribute equals name
     * exactly; comparing inside a filter against a JSON-quoted literal means the name never has to
     * be escaped for a CSS attribute selector.
     */
    private String elementsByName(String selector, String name)
    {
        return "$(\"" + selector + "\").filter(function(){ return $(this).attr('name') === " + escapeParameter(name) + "; })";
    }
    /**
     * Narrows that match to inputs whose value attribute equals value, which is how one radio
     * button or checkbox of a group is picked.
     */
    private String elementsByNameAndValue(String name, String value)
    {
        return elementsByName("input", name) + ".filter(function(){ return $(this).attr('value') === " + escapeParameter(value) + "; })";
    }
    /**
     * Both steps run in one immediately invoked function, so the uncheck comes before the check in
     * a single evaluation; if no input has newSelection as its value, the whole group is left
     * unchecked.
     */
    public void setSingleselectByName(String name, String newSelection)
    {
        // Uncheck current option
        String uncheckJS = elementsByName("input", name) + ".each(function(){ this.checked = false; }); ";
        String newCheckJS = elementsByNameAndValue(name, newSelection) + ".prop('checked', true); ";
        executeJavascript("(function(){ " + uncheckJS + newCheckJS + "})()");
    }
    /**
     * An empty newSelections builds no check code, so nothing runs and the existing checks stay as
     * they are; otherwise all boxes are cleared and each listed value is then checked.
     */
    public void setMultiselectByName(String name, String[] newSelections)
    {
        // Uncheck current options
        String uncheckJS = elementsByName("input", name) + ".each(function(){ this.checked = false; }); ";

        // Build string of new checkboxes
        String newCheckJS = "";
        for( String newSelection : newSelections ){
            newCheckJS += elementsByNameAndValue(name, newSelection) + ".prop('checked', true); ";
        }
        if( newCheckJS.length() > 0 ) {
            executeJavascript("(function(){ " + uncheckJS + newCheckJS + "})()");
        }
    }
    /**
     * Sets the input's value to "true" or "false" and toggles the on class of the enclosing link,
     * matching the VALUE and ON that createToggle renders.
     */
    public void setToggleByName(String name, boolean onOrOff)
    {
        executeJavascript("(function(){ var input = " + elementsByName("input", name) + ";" +
                "input.val(\"" + Boolean.toString(onOrOff) + "\");" +
                "input.closest(\"a\").toggleClass(\"on\", " + Boolean.toString(onOrOff) + ");})()");
    }
    // End population methods

    // Validation methods
    public void checkFormComplete() {
        // Round trip: page script evaluates Template.formIsComplete and passes the result to the
        // bridge's onCompleteCheck, which forwards it to callbacks. This runs at once rather than
        // through the load queue.
        executeJavascript("Android.onCompleteCheck( Template.formIsComplete() )");
    }
    // End validation methods

    public interface JavascriptCallbacks {
        /**
         * Called with the page's completion result; because it arrives through the JavaScript
         * bridge, it may run on a thread other than the UI thread.
         */
        void onCompleteCheck(boolean formIsComplete);
    }

    private class TemplateFormJavascriptInterface {
        @JavascriptInterface
        public void onCompleteCheck( boolean formIsComplete) {
            if (callbacks != null) {
                callbacks.onCompleteCheck(formIsComplete);
            }
        }

        @JavascriptInterface
        public String getThemeResourceData( String imageName ) {
            // Returns theme content for the name the page passes in.
            return SyncEngine.getThemeVariableContents(activity, imageName);
        }
    }

    // Static helpers

    public static JSONObject getQueryParams( String url ) throws JSONException {
        // Parses the query part of url into a JSONObject. Plus signs become spaces before
        // Uri.decode, and a key without = gets an empty value, e.g. "x?name=Jo+Ann&flag" gives
        // {"name":"Jo Ann","flag":""}.
        JSONObject params = new JSONObject();
        String[] urlParts = url.split("\\?");
        // A url without ? yields an empty object.
        if (urlParts.length > 1) {
            List<String> query = new ArrayList<String> (Arrays.asList(urlParts[1].split("&")));
            for (String param : query) {
                // The limit of -1 keeps a trailing empty value, so "a=" reads as an empty string.
                String[] paramTuple = param.split("=", -1);
                String key = Uri.decode(paramTuple[0].replaceAll("\\+", " "));
                String val = (paramTuple.length > 1) ? Uri.decode(paramTuple[1].replaceAll("\\+", " ")) : "";

                // Keys recorded by createMultiSelect accumulate into arrays, e.g.
                // color=red&color=blue gives ["red","blue"], while other repeated keys keep only
                // the last value.
                if (isMultiSelectParam(key)) {
                    JSONArray vals;
                    if (params.has(key)) {
                        vals = params.getJSONArray(key);
                    } else {
                        vals = new JSONArray();
                    }
                    vals.put(val);
                    params.put(key, vals);
                } else {
                    params.put(key, val);
                }
            }
        }
        return params;
    }

    public void createSurveyRating(String name, String legend){
        // Renders the five-option rating with nothing checked.
        createLegacySurveyRating(name, legend, 0);
    }

    /**
     * Checks every option up to previousSelection, e.g. 3 out of 10 checks 1, 2 and 3; a
     * ratingCount of 0 renders only the header.
     */
    public void createNumberedSurveyRating(String name, String legend, int previousSelection, int ratingCount ){
        // Creates a list of numbered radio buttons for rating

        tpl.assign("REQUIRED", "false");
        tpl.assign("CLASS", "list-starrating-10");
        tpl.assign("CAPTION", legend);
        tpl.parse("main.item.starrating.listheader");
        for(int stars = 1; stars <= ratingCount; stars++){
            tpl.assign("NAME", name);
            tpl.assign("VALUE", Integer.toString(stars));
            if (previousSelection >= stars) {
                tpl.assign("CHECKED", "checked");
            } else {
                tpl.assign("CHECKED", "");
            }
            tpl.assign("ATTR", "");
            tpl.parse("main.item.starrating.rating");
        }
        tpl.parse("main.item.starrating");
        tpl.parse("main.item");
    }

    /**
     * Fixed at five options, using the same cumulative checking as createNumberedSurveyRating.
     */
    public void createLegacySurveyRating(String name, String legend, int previousSelection){
        // Creates star based multiple choice for rating
        tpl.assign("REQUIRED", "false");
        tpl.assign("CAPTION", legend);
        tpl.parse("main.item.starrating.listheader");
        for(int stars = 1; stars <= 5; stars++){
            tpl.assign("NAME", name);
            tpl.assign("VALUE", Integer.toString(stars));
            if (previousSelection >= stars) {
                tpl.assign("CHECKED", "checked");
            } else {
                tpl.assign("CHECKED", "");
            }
            tpl.assign("ATTR", "");
            tpl.parse("main.item.starrating.rating");
        }
        tpl.parse("main.item.starrating");
        tpl.parse("main.item");
    }

    public void createSurveyTextBox(String text, boolean hr){
        tpl.assign("TEXT", text);
        tpl.parse("main.item.textbox");
        // The optional rule is parsed inside the same item, after the text box.
        if (hr) {
            tpl.parse("main.item.hr");
        }
        tpl.parse("main.item");
    }

    public void createSurveyHeading(String text) {
        tpl.assign("TEXT", text);
        tpl.parse("main.item.heading");
        tpl.parse("main.item");
    }
    public void createHR() {
        tpl.parse("main.item.hr");
        tpl.parse("main.item");
    }

    public void addSeparatorHeading(String text) {
        tpl.assign("TEXT", text);
        tpl.parse("main.item.separatorheading");
        tpl.parse("main.item");
    }

    public void createSurveyPicture(String photoCaptureURL, String photoCaptureText, String photoCaptureName, String photoCaptureBtnText) {
        tpl.assign("NAME", photoCaptureName);
        tpl.assign("PHOTOCAPTUREURL", photoCaptureURL);
        tpl.assign("PHOTOCAPTURETEXT", photoCaptureText);
        tpl.assign("PHOTOCAPTUREBTNTEXT", photoCaptureBtnText);
        tpl.parse("main.item.photo.content");
        tpl.parse("main.item.photo");
        tpl.parse("main.item");
    }


    public void addSurveyImage(Uri mImageURI) {
        tpl.assign("IMAGESOURCE", mImageURI.toString());
        tpl.parse("main.item.image");
        tpl.parse("main.item");
    }


}
