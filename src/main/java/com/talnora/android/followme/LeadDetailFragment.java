/*
 * Shows one lead as an HTML page in the fragment's web view. A background task looks the lead up
 * and fills a template with a name header, date, title, company and optional email and phone rows.
 * It also adds the sidebar and any show theme block, then loads the result. The same task stores
 * the lead's badge id, row id, name and survey id in fields that overrideUrl later uses to route
 * "notes" and "survey" links to a notes screen or Evernote and to a survey screen. Those links
 * come from the loaded page, so the fields are set before the page that uses them appears.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
    public static final String TAG = "LeadDetailFragment";

    /**
     * These four fields are filled by InitializeLeadDetailTask and read by overrideUrl.
     */
    private long leadId;
    private String badgeId;
    private String leadName;
    private String surveyId;
    public final static String CAPTION_CONTEXT = "Leads";

    public LeadDetailFragment() {
        super();
        this.fragmentTag = "LeadDetailFragment";

        showProgressDialog = false;
        leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Lead Detail");
        setUseActiveFragmentMenuOnly(true);

        // Registered before the task starts, so links in the page reach overrideUrl once it loads.
        setURLListener(this);

        init();
    }

    private void init() {
        new InitializeLeadDetailTask().execute();
    }

    /**
     * Returns true when the link was handled here; any other host, including a URL with no host,
     * returns false and leaves the link to the caller.
     */
    public boolean overrideUrl(WebView view, String strUrl){
        Uri incoming = Uri.parse(strUrl);
        boolean wasProcessed = true;

        // getHost() is null for URLs that have no host; such URLs are not processed here.
        if ("notes".equals(incoming.getHost())) {
            // The Evernote path gets the badge id and name with the remaining arguments null;
            // otherwise the same values go to a NotesFragment as its "type", "linkedId" and
            // "linkedName" arguments.
            if (Utils.useEvernote(activity, badgeId)) {
                Utils.openEvernote(activity, this, "lead", badgeId, leadName, null, null, null);
            } else {
                Bundle args = new Bundle();
                args.putString("type", "lead");
                args.putString("linkedId", badgeId);
                args.putString("linkedName", leadName);

                NotesFragment fragment = new NotesFragment();
                fragment.setArguments(args);
                addFragment(fragment);
            }
        } else if ("survey".equals(incoming.getHost())) {
            SurveyFragment fragment = new SurveyFragment();
            Bundle args = new Bundle();
            // The survey screen takes a list of survey ids; this passes a one-item list holding
            // surveyId, along with the lead's row id.
            ArrayList<String> surveys = new ArrayList<String>(1);
            surveys.add(surveyId);
            args.putSerializable("surveys", surveys);
            args.putString("type", "lead");
            args.putLong("leadId", leadId);

            fragment.setArguments(args);
            addFragment(fragment);
        } else {
            wasProcessed = false;
        }

        return wasProcessed;
    }

    private class InitializeLeadDetailTask extends AsyncTask<Void, Void, String> {
        private TemplateSidebar sidebar;

        /**
         * Runs on a worker thread and returns the finished HTML, which onPostExecute loads.
         */
        @Override
        protected String doInBackground(Void... arg0) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Lead"));
            setTimedAction("Lead Detail");
            SimpleDateFormat formatter = Utils.getDateTimeFormat(activity);
            formatter.setTimeZone(FMDatabase.getTimeZone(activity));

            Lead l;
            // A "badgeId" argument takes precedence and the lookup passes 0 as the id; otherwise
            // the long "id" argument is used.
            if (getArguments().containsKey("badgeId")) {
                l = LeadsListFragment.getLead(activity, 0, getArguments().getString("badgeId"));
            } else {
                l = LeadsListFragment.getLead(activity, getArguments().getLong("id"));
            }

            badgeId = l.badgeId;
            leadId = l.rowId;

            Template tpl = FMTemplateTheme.getTemplate(activity, null);
            tpl.assign("DETAILTYPE", "lead");

            sidebar = new TemplateSidebar(activity, tpl, "lead", webView);
            sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
            sidebar.setUrlVariable("SERVERID", l.badgeId);
            // The exhibitor's lead survey is preferred and the show record's lead_survey_id is the
            // fallback; when neither exists, the sidebar's survey entry is hidden.
            surveyId = LeadsListFragment.getExhibitorLeadSurvey(activity);

            if (surveyId == null && SyncEngine.getShowRecord(activity).has("lead_survey_id")) {
                surveyId = SyncEngine.getShowRecord(activity).optString("lead_survey_id");
            }

            if (surveyId == null) {
                sidebar.setVisible("survey", false);
            }

            // Sidebar parsing comes after the survey entry's visibility has been decided.
            sidebar.parse(CAPTION_CONTEXT);

            leadName = l.firstName + " " + l.lastName;

            // Template blocks are parsed from the innermost path outward: the title, then its
            // item, then later the rows' item, the section and the content.
            tpl.assign("SECTIONCLASS", "header");
            tpl.assign("TEXT", htmlEncode(leadName));
            tpl.parse("main.content.section.item.title");

            tpl.parse("main.content.section.item");

            // Lead dates are stored in seconds and scaled to milliseconds, so a stored 90 becomes
            // 90000, then formatted in the database's time zone.
            assignRow(tpl, "Date", formatter.format(new Date(l.date * 1000L)));
            assignRow(tpl, "Title", htmlEncode(l.title));
            assignRow(tpl, "Company", htmlEncode(l.company));

            // Email and phone are trimmed and HTML-encoded, then used as both the link target and
            // the link text; empty values add no row.
            if (l.email != null && l.email.length() > 0) {
                String email = htmlEncode(l.email.trim());
                assignRow(tpl, "Email", "<a href=\"mailto://" + email + "\">" + email + "</a>");
            }
            if (l.phone != null && l.phone.length() > 0) {
                String phone = htmlEncode(l.phone.trim());
                assignRow(tpl, "Phone", "<a href=\"tel://" + phone + "\">" + phone + "</a>");
            }

            tpl.parse("main.content.section.item");

            tpl.parse("main.content.section");
            tpl.parse("main.content");

            // parseTheme may add the show theme block before the template is finished into a
            // string.
            return finishParsingTemplate(parseTheme(tpl));
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPostExecute(String result) {
            // Loaded as UTF-8 HTML with no base URL; the "Android" JavaScript interface is then
            // added and the sidebar is told that the template has loaded.
            webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");

            sidebar.setTemplateLoaded(activity);
        }
    }

    /**
     * Null-safe, so a missing title or company stays null and assignRow skips it.
     */
    private static String htmlEncode(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * Adds one localized name/value row to the item's table and re-parses the table each time;
     * null or empty values add nothing.
     */
    private void assignRow(Template tpl, String name, String value) {
        if (value != null && value.length() > 0) {
            tpl.assign("NAME", SyncEngine.localizeString(activity, name));
            tpl.assign("VALUE", value);
            tpl.parse("main.content.section.item.table.table_row");
            tpl.parse("main.content.section.item.table");
        }
    }

    /**
     * The theme block is used only when the show features have a non-empty themeSettings object
     * and also a themeBlock with content; themeData is then reused to hold the block.
     */
    private Template parseTheme(Template tpl) {
        JSONObject themeData = null;
        try {
            // A missing "features" object throws JSONException, which is printed, and the template
            // is returned without the block.
            JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
            if (showFeatures.has("themeSettings")) {
                themeData = showFeatures.getJSONObject("themeSettings");
            }

            if (showFeatures.has("themeBlock") && themeData != null && themeData.length() > 0) {
                themeData = showFeatures.getJSONObject("themeBlock");

                if (themeData.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", themeData.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return tpl;
    }
}
