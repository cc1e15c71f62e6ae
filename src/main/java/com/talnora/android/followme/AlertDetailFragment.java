/*
 * Shows one alert in a web view. A static factory turns navigation parameters into fragment
 * arguments, and onActivityCreated then starts a background task that loads the alert from them.
 * When the task finishes on the UI thread, it fills an HTML template with a title-and-sent-time
 * section and, when available, a second section holding an exhibitor link and the description.
 * Opening the alert also marks it read, updates notifications and starts timing under an action
 * that depends on the alert type. If the alert cannot be loaded or the fragment is gone, the
 * screen navigates back.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertDetailFragment extends FMTemplateFragment {
    
    public static final String TAG = "AlertDetailFragment";
    public static final String CAPTION_CONTEXT = "Alerts";
    
    MessageCenterNav messageCenterNav;
    private Alert alert;
    private String language;

    public AlertDetailFragment(){
    	fragmentTag = TAG;
        this.useActionBar = false;
    }
    
    /**
     * Builds the bundle the loading task reads. "alert" becomes "serverid", a missing "type"
     * defaults to "conferenceAlert", and "fromNotification" is stored as true whenever the key
     * exists, whatever its value. For example {alert=42} yields serverid "42" and type
     * "conferenceAlert", with no fromNotification flag.
     */
    public static TimedFragment handleAlertFragmentAction(HashMap<String, String> newFragmentParams) {
        AlertDetailFragment newFragment = new AlertDetailFragment();
        
        Bundle alertExtra = new Bundle();
        alertExtra.putString("serverid", newFragmentParams.get("alert"));
        if (newFragmentParams.containsKey("type")) {
            alertExtra.putString("type", newFragmentParams.get("type"));
        } else {
            alertExtra.putString("type", "conferenceAlert");
        }
        
        if (newFragmentParams.containsKey("fromNotification")) {
            alertExtra.putBoolean("fromNotification", true);
        }
        newFragment.setArguments(alertExtra);
        return newFragment;
    }
    
    public void onLoadFinished(WebView webView, String url) {
        helpManager.trigger("ch_tmpl_alert");
    }
    
    ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;
    /**
     * A failed cast is only logged, so an activity without the listener leaves
     * refreshDashboardListener null.
     */
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener) a;
        } catch (ClassCastException e) {
            Log.d("debug", "Exception: " + a.toString() + " does not implement " +
                    "ScreenRendererFragment.RefreshDashboardListener");
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }
    
    private void init() {
        new InitializeAlertDetailTask().execute();
    }
    private class InitializeAlertDetailTask extends AsyncTask<Void, Void, Alert> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading because it touches views. inSidebar defaults to
            // true when absent, so the message center navbar is built unless the caller passes
            // false.
            inSidebar = getArguments().getBoolean("inSidebar", true);
            if (inSidebar) {
            	messageCenterNav = new MessageCenterNav(AlertDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), 
                		SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts"),
                		false);
                if (messageCenterNav != null) {
                    MessageCenterFragment.openAlertsTab(activity);
                }
            }

            // Read here and used later to translate exhibitor names.
            language = SyncEngine.getLanguage(activity);
        }

        @Override
        protected Alert doInBackground(Void... params) {
            // Runs off the UI thread. The result is also stored in the alert field, and a null
            // result means the alert was not found.
            alert = AlertConveniences.getAlert(activity, getArguments());
            return alert;
        }
        
        public void onPostExecute(Alert a) {
            // Guards against the fragment being detached or hidden while loading. Any failed
            // check, including a null alert, falls through to the back navigation below.
            if (isAdded() && isVisible() && a != null) {
                String alertType = AlertConveniences.getAlertType(a);
                boolean fromNotification = getArguments().getBoolean("fromNotification", false);
                // Beacon alerts are timed under their own action name, so they are counted
                // separately from ordinary alert views.
                if (alertType.equals("beaconAlert")) {
                    setTimedAction("iBeacon Alert Opened");
                    setTimedId(((IBeaconAlert) a).serverId);
                }
                else {
                    setTimedAction("Alert Detail");
                    setTimedId(a.serverId);
                }
                startTiming();
                SimpleDateFormat dateFmt;
                // Chooses the 24-hour or 12-hour pattern from the device setting. A localized
                // string may replace the default pattern, which embeds quoted literal text and a
                // <br> because the output is HTML.
                if (DateFormat.is24HourFormat(activity)) {
                    dateFmt = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm", CAPTION_CONTEXT));
                }
                else {
                    dateFmt = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a",  CAPTION_CONTEXT));
                }
                // Formats the date in the time zone from the database rather than the device's
                // zone.
                dateFmt.setTimeZone(FMDatabase.getTimeZone(activity));
                Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, a.serverId);
                tpl.assign("SECTIONHEADERCLASS","header");
                tpl.assign("DETAILTYPE", "alert");
                tpl.assign("TEXT", a.title);
                // Each item is built by assigning variables, then parsing the inner block before
                // its enclosing item. Reversing that order would lose the content. The parse of
                // "main.content.section" below closes the first section.
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");
                // If formatting fails, for example on a null date, only the sent-time line is
                // dropped; the title section still renders.
                try{
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Sent at") + " " + dateFmt.format(a.date));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");
                } catch (Exception e){
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }
                tpl.parse("main.content.section");
                boolean hasSecondSection = false;
                // Resets the section variables so the optional second section does not inherit the
                // header class.
                tpl.assign("SECTIONCLASS", "section-description");
                tpl.assign("SECTIONHEADERCLASS","");
                
                try {
                    // Marks the alert read and updates notifications only while it is unread.
                    // Failures are reported but do not stop rendering.
                    if (!a.read) {
                        a.markAsRead(activity);
                        ScreenRendererActivity.updateNotifications(activity, a, alertType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }
                try {
                    if (AlertConveniences.getAlertType(a).equals("conferenceAlert")) {
                        if (((ConferenceAlert) a).fromExhibitorId != null) {
                            // Conference alerts refer to the exhibitor by rowId, while beacon
                            // alerts below match by serverId. Both build the same link from the
                            // exhibitor's serverId, e.g.
                            // <scheme>://exhibitor?exhibitor=<serverId>.
                            QueryResults r = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId FROM exhibitors WHERE rowId = ?", 
                                    new String[] {((ConferenceAlert) a).fromExhibitorId});
                            if (r.moveToFirst()) {
                                tpl.assign("BTNCLASS","disclosed");
                                tpl.assign("BTNTEXT", Utils.getExhibitorTranslation(activity, "name", r.getString(0), language, ((ConferenceAlert) a).fromExhibitorId));
                                tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor="+r.getString(1));
                                tpl.parse("main.content.section.item.link");
                                tpl.parse("main.content.section.item");
                                // Records which exhibitor the timed view relates to.
                                setTimedSubId(r.getString(1));
                                hasSecondSection = true;
                            }
                        }
                    }
                    else if (alertType.equals("beaconAlert")) {
                        // When the screen was not opened from the notification itself, the
                        // matching system notification is removed here.
                        if (!fromNotification && "notification" != null) {
                            // Beacon notifications are posted with the alert time as their id
                            NotificationManager nMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            nMgr.cancel((int) ((IBeaconAlert) a).date.getTime());
                        }
                        if (((IBeaconAlert) a).exhibitorId != null) {
                            QueryResults r = FMDatabase.getDatabase(activity).rawQuery("SELECT name, serverId, rowId FROM exhibitors WHERE serverId = ?", 
                                    new String[] {((IBeaconAlert) a).exhibitorId});
                            if (r.moveToFirst()) {
                                tpl.assign("BTNCLASS","disclosed");
                                tpl.assign("BTNTEXT", Utils.getExhibitorTranslation(activity, "name", r.getString(0), language, ((IBeaconAlert) a).exhibitorId));
                                tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor="+r.getString(1));
                                tpl.parse("main.content.section.item.link");
                                tpl.parse("main.content.section.item");
                                setTimedSubId(r.getString(1));
                                hasSecondSection = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }
                try {
                    if(a.description != null && a.description.length() > 0){
                        // Converts the plain-text description to HTML. An empty conversion result
                        // adds no paragraph.
                        String tmpStr = Utils.convertPlainTextToHtml(activity, a.description, 6);
                        if(tmpStr != null && tmpStr.length() > 0){
                            tpl.assign("SECTIONHEADERCLASS","");
                            tpl.assign("TEXT", tmpStr);
                            tpl.parse("main.content.section.item.paragraph");
                            tpl.parse("main.content.section.item");
                            hasSecondSection = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }
                // Closes the second section only if a link or description was added, so no empty
                // section is emitted.
                if(hasSecondSection){
                    tpl.parse("main.content.section");
                }
                tpl.parse("main.content");
                // Registers the "Android" JavaScript bridge before loading so that page scripts
                // can call it.
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
                String html = finishParsingTemplate(parseTheme(tpl));
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
            else {
                // This fragment sets useActionBar to false; messageCenterNav is only built when
                // inSidebar is true, so outside the sidebar a missing alert pops this screen.
                if (useActionBar) {
                    popLastFragment();
                }
                else if (messageCenterNav != null) {
                    messageCenterNav.back();
                }
                else if (a == null && isAdded()) {
                    popLastFragment();
                }
            }
        }

    }
    
    /**
     * Adds the show's theme block only when the show features contain a non-empty "themeSettings"
     * object and a "themeBlock" with "content". Otherwise the template is returned unchanged. A
     * JSON error is printed and the template is still returned.
     */
    private Template parseTheme(Template tpl) {
        JSONObject themeBlock = null;
        try {
            JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
            if (showFeatures.has("themeSettings")) {
                themeBlock = showFeatures.getJSONObject("themeSettings");
            }
            if (showFeatures.has("themeBlock")) {
                if (themeBlock != null && themeBlock.length() > 0) {
                    JSONObject theme = showFeatures.getJSONObject("themeBlock");
                    if (theme.has("content")) {
                        tpl.assign("SHOWTHEMEBLOCK",theme.getString("content"));
                        tpl.parse("main.showthemeblock");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tpl;
    }

}
