/*
 * Shows one attendee's profile as an HTML page in a WebView and handles the links that page
 * raises. handlePersonAction maps a server or attendee id to a local rowid and passes it in the
 * fragment's arguments. onActivityCreated then starts InitializePersonDetailTask, which reads that
 * people row, fills a Template section by section and loads the resulting HTML into the WebView.
 * Taps on app-scheme links come back through overrideUrl, which adds the person to the device
 * contacts, sends a friend request, toggles a bookmark or opens a meeting request. These actions
 * read fields that the task fills first, and a local "personUpdated" broadcast refreshes the
 * bookmark button.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
    public static final String TAG = "PersonDetailFragment";
    public static final String CAPTION_CONTEXT = "People";

	/**
	 * name, company, title, email and phone are copied from the people row by the init task only
	 * when adding to contacts is enabled and the person is not the current user; addToContacts
	 * skips each one left null.
	 */
	String name;
	String company;
	String title;
	String email;
	String phone;
	/**
	 * Set by the init task only when the Request Friend button is rendered; FriendRequest sends it
	 * as the other party's id.
	 */
	String attendeeId;
	/**
	 * Server id of the shown person, read from column 14 by the init task and used as the bookmark
	 * key and the timed id.
	 */
	String serverId;
    /**
     * Built by the init task; updateBookmarkUI switches its favorite button on or off.
     */
    private TemplateSidebar sidebar;


    /**
     * Matches the "person" parameter against both serverId and attendee_id, so either kind of id
     * opens the same page. Returns null when no row matches or the query throws. Otherwise it
     * returns a fragment whose "id" argument holds the rowid of the first matching row, which
     * doInBackground reads back.
     */
    public static TimedFragment handlePersonAction(Context context, HashMap<String, String> params) {
        PersonDetailFragment frag = null;
        String path = params.get("person");
        try {
            FMDatabase db = FMDatabase.getDatabase(context);
            QueryResults results = db.rawQuery("SELECT rowid FROM people WHERE serverId = ? OR attendee_id = ?", new String[] { path, path });
            if (!results.moveToFirst()){
                frag = null;
            } else {
                frag = new PersonDetailFragment();
                Bundle args = new Bundle();
                args.putLong("id", results.getLong(0));
                frag.setArguments(args);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        return frag;
    }

    /**
     * Fragments are re-created through a public no-argument constructor, so the input travels in
     * the arguments Bundle rather than in constructor parameters.
     */
    public PersonDetailFragment() {
        this.fragmentTag = TAG;
        this.leftPaneFragment = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Person Detail");
        setURLListener(this);
        // Paired with the unregister in onDestroy so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("personUpdated"));
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onLoadFinished(WebView view, String url) {
        // The help trigger fires only when the "friendsAllowPublish" feature is on; it defaults to
        // off.
        if (SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false))
            helpManager.trigger("ch_tmpl_person");
    }

    /**
     * Builds the page off the UI thread. onPreExecute shows the loading dialog, doInBackground
     * returns the finished HTML, and onPostExecute loads that HTML into the WebView.
     */
    private class InitializePersonDetailTask extends AsyncTask<Void, Void, String> {
        /**
         * Localized captions of the rows added so far; reset to an empty list just before the name
         * row is parsed.
         */
        List<String> parsedFields;
        Template tpl;

        /**
         * Returns the "caption" of the profile field definition with this name. It falls back to
         * the raw name when there is no definition or the key is missing, so "title" with no
         * definition stays "title".
         */
        private String getProfileCaption(String name) {
            String caption = name;
            JSONObject field = MyProfileFragment.getProfileField(activity, name);
            if (field != null) {
                try {
                    caption = field.getString("caption");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return caption;
        }

        /**
         * Localizes the caption in the People context and HTML-encodes both the shown value and
         * the link target before parsing a link row. Any failure is printed and reported to
         * Rollbar, and the rest of the page still builds.
         */
        private void parseLinkTableRow(String name, String value, String btnurl) {
            try {
                name = SyncEngine.localizeString(activity, name, name, "People");
                tpl.assign("NAME", name);
                tpl.assign("VALUE", TextUtils.htmlEncode(value));
                tpl.assign("BTNURL", TextUtils.htmlEncode(btnurl));
                parsedFields.add(name);
                tpl.parse("main.content.section.item.table.link_table_row");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
        }

        /**
         * Default form: the caption is localized and recorded in parsedFields.
         */
        private void parseTableRow(String name, String value) {
            parseTableRow(name, value, true);
        }

        /**
         * With detectFields false, the name is used exactly as passed and is not recorded. VALUE
         * is assigned without encoding in both cases, so every caller must pass a value that is
         * already HTML-safe.
         */
        private void parseTableRow(String name, String value, boolean detectFields) {
            try{
                if (detectFields) {
                    name = SyncEngine.localizeString(activity, name, name, "People");
                    parsedFields.add(name);
                }
                tpl.assign("NAME", name);
                tpl.assign("VALUE", value);
                tpl.parse("main.content.section.item.table.table_row");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // "id" is the rowid that handlePersonAction stored.
            Bundle args = getArguments();
            long id = args.getLong("id");

            setActionBarTitle(SyncEngine.localizeString(activity, "Person", "Person", "People"));
            FMDatabase db = FMDatabase.getDatabase(activity);
            // The column order fixes the indexes used below: 0 name, 1 title, 2 company, 3 bio,
            // 4–9 address lines through country, 10 email, 11 phone, 12 photoUrl, 13 attendee_id,
            // 14 serverId, 15 twitter, 16 facebook, 17 linkedin.
            QueryResults people = db.query(
                    "people",
                    new String[] { "name", "title", "company", "bio",
                            "address1", "address2", "city", "state", "zip",
                            "country", "email", "phone", "photoUrl", "attendee_id", "serverId" ,"twitter", "facebook", "linkedin"},
                    "rowid = ?", new String[] { Long.toString(id) }, null,
                    null, null);

            people.moveToFirst();
            serverId = people.getString(14);
            setTimedId(serverId);

            // The People template is fetched for this specific serverId.
            tpl = FMTemplateTheme.getTemplate(activity, "People", null, serverId);

            tpl.assign("DETAILTYPE", "person");
            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
            // Both ids default to an empty string when they have not been stored yet.
            String myFMID = prefs.getString("FMID", "");
            String myMDSID = prefs.getString("mds_id", "");
            boolean isMyself = false;
            // The person counts as the current user when attendee_id equals the stored FMID or
            // serverId equals the stored mds_id. Both checks run only when attendee_id is
            // non-null, so a row with a null attendee_id is never treated as the current user.
            if (!people.isNull(13) && (people.getString(13).equals(myFMID) || people.getString(14).equals(myMDSID))) {
                isMyself = true;
            }
            // Stays false unless the contact fields below are copied, and it decides whether the
            // person_address sidebar button is visible.
            boolean shouldShowAddButton = false;

            try {
                // "attendeesAddToContacts" defaults to off. These copies are what addToContacts
                // later writes into the device contacts.
                if (SyncEngine.isFeatureEnabled(activity, "attendeesAddToContacts", false) && !isMyself) {
                    name = people.getString(0);
                    email = people.getString(10);
                    phone = people.getString(11);
                    company = people.getString(2);
                    title = people.getString(1);
                    shouldShowAddButton = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                // All overrides and visibility settings must be applied before sidebar.parse,
                // which runs last in this block.
                sidebar = new TemplateSidebar(activity, tpl, "person", webView);
                sidebar.setUrlVariable("SERVERID", serverId);
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
                // A bookmarked person gets the toggled title and the "toggled" class on the
                // add_favorite button.
                if (UserDatabase.isPersonBookmarked(activity, serverId)) {
                    sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, "People"));
                    sidebar.addClassOverride("add_favorite", "toggled");
                }
                // Routes the person_address button to the addPersonToContacts host, which
                // overrideUrl handles itself.
                sidebar.setUrlOverride("person_address", SyncEngine.urlscheme(activity) + "://addPersonToContacts");
                sidebar.setVisible("person_address", shouldShowAddButton);

                // The meeting button needs a person other than the current user, a non-null
                // attendee id, and the "arbitraryMeetings" feature, which defaults to on. The link
                // keeps the {URLSCHEME} placeholder, matching the URLSCHEME variable set above.
                if (!isMyself && !people.isNull(13) && SyncEngine.isFeatureEnabled(activity, "arbitraryMeetings", true))
                    sidebar.setUrlOverride("request_arbitrary_meeting", "{URLSCHEME}://arMeetingEdit?attendeeId=" + people.getString(13));
                else
                    sidebar.setVisible("request_arbitrary_meeting", false);
                sidebar.parse("People");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            tpl.assign("SECTIONCLASS", "header");



            try {
                // When a cached local copy of the photo exists, its URL is used. Otherwise the
                // remote URL is shown and caching starts, so a later visit can use the local file.
                if (!people.isNull(12) && !people.getString(12).isEmpty()) {
                    if (ImageCaching.localURLForURL(activity, people.getString(12), false) != null) {
                        tpl.assign("IMAGEURL", ImageCaching.localURLForURL(activity, people.getString(12), true).toString());
                    } else {
                        tpl.assign("IMAGEURL", people.getString(12));
                        ImageCaching.cacheURL(activity, people.getString(12), null);
                    }
                    tpl.parse("main.content.section.item.image");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Reset here so that the list holds only the rows added from this point on, starting
            // with the name.
            parsedFields = new ArrayList<>();
            try {
                tpl.assign("TEXT", TextUtils.htmlEncode(people.getString(0)));
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");
                parsedFields.add(SyncEngine.localizeString(activity, "Name", "Name", "People"));
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Title and company rows are skipped when the value is null or only whitespace.
            if (!people.isNull(1) && people.getString(1).trim().length() > 0)
                parseTableRow(getProfileCaption("title"), TextUtils.htmlEncode(people.getString(1)));

            if (!people.isNull(2) && people.getString(2).trim().length() > 0)
                parseTableRow(getProfileCaption("company"), TextUtils.htmlEncode(people.getString(2)));

            // Adds one row per custom attribute. Attributes named in the static profile fields are
            // skipped because they are rendered from their own columns, and attributes with empty
            // values are skipped too.
            List<String> staticFields = MyProfileFragment.getStaticFieldNames();
            List<Attribute> attributes = Utils.getAttributes(activity, "person", id);
            for (Attribute attribute : attributes) {
                if (staticFields.contains(attribute.name)) continue;
                if (attribute.value == null || attribute.value.length() == 0) continue;

                String type = null;
                String name = null;
                String value = null;
                boolean valueIsHtml = false;
                try {
                    // The profile field definition supplies the caption and the type. For
                    // multiselect, brackets and quotes are stripped, so ["Red","Blue"] becomes
                    // Red,Blue. For multiline, the value becomes HTML and is not encoded again.
                    JSONObject field = MyProfileFragment.getProfileField(activity, attribute.name);
                    value = attribute.value;
                    name = attribute.name;
                    if (field != null) {
                        name = field.getString("caption");
                        type = field.getString("type");
                        if ("multiselect".equals(type)) {
                            value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
                        }
                        if ("multiline".equals(type)) {
                            value = Utils.convertPlainTextToHtml(activity, value, 2);
                            valueIsHtml = true;
                        }
                    }
                } catch (JSONException e) {
                    name = attribute.name;
                    value = attribute.value;
                    valueIsHtml = false;
                }
                if (!valueIsHtml) {
                    value = TextUtils.htmlEncode(value);
                }
                // The caption is encoded here and passed with detectFields false, so it is neither
                // localized nor recorded in parsedFields.
                parseTableRow(TextUtils.htmlEncode(name), value, false);
            }

            if (!people.isNull(11) && people.getString(11).trim().length() > 0)
                parseLinkTableRow(getProfileCaption("phone"), people.getString(11), "tel://" + people.getString(11).replaceAll(" ", ""));

            if (!people.isNull(10) && people.getString(10).trim().length() > 0)
                parseLinkTableRow(getProfileCaption("email"), people.getString(10), "mailto:" + people.getString(10));

            if (!people.isNull(15) && people.getString(15).trim().length() > 0) {
                String twitterHandle = people.getString(15);
                String twitterProfileLink = twitterHandle;
                if (!twitterProfileLink.contains("twitter.com/")) {
                    twitterProfileLink = "https://twitter.com/" + twitterProfileLink;
                } else if (!twitterProfileLink.startsWith("http://") && !twitterProfileLink.startsWith("https://")) {
                    twitterProfileLink = "https://" + twitterProfileLink;
                }
                parseLinkTableRow(getProfileCaption("twitter_profile"), twitterHandle, twitterProfileLink);
            }

            if (!people.isNull(16) && people.getString(16).trim().length() > 0) {
                String facebookProfile = people.getString(16);
                String facebookProfileLink = facebookProfile;
                if (!facebookProfileLink.startsWith("http://") && !facebookProfileLink.startsWith("https://"))
                    facebookProfileLink = "http://" + facebookProfileLink;
                parseLinkTableRow(getProfileCaption("facebook_profile"), facebookProfile, facebookProfileLink);
            }

            if (!people.isNull(17) && people.getString(17).trim().length() > 0) {
                String linkedinProfile = people.getString(17);
                String linkedinProfileLink = linkedinProfile;
                if (!linkedinProfileLink.startsWith("http://") && !linkedinProfileLink.startsWith("https://"))
                    linkedinProfileLink = "http://" + linkedinProfileLink;
                parseLinkTableRow(getProfileCaption("linkedin_profile"), linkedinProfile, linkedinProfileLink);
            }

            // Joins the non-blank address parts, each HTML-encoded, with <br>. For example,
            // address1 "1 Main St" and city "Springfield" give "1 Main St<br>Springfield", and no
            // Address row is added when every part is blank.
            StringBuilder address = new StringBuilder();
            if (!people.isNull(4) && people.getString(4).trim().length() > 0)
                address.append(TextUtils.htmlEncode(people.getString(4)));
            if (!people.isNull(5) && people.getString(5).trim().length() > 0) {
                if (address.length() > 0) address.append("<br>");
                address.append(TextUtils.htmlEncode(people.getString(5)));
            }
            if (!people.isNull(6) && people.getString(6).trim().length() > 0){
                if (address.length() > 0) address.append("<br>");
                address.append(TextUtils.htmlEncode(people.getString(6)));
            }
            if (!people.isNull(7) && people.getString(7).trim().length() > 0){
                if (address.length() > 0) address.append("<br>");
                address.append(TextUtils.htmlEncode(people.getString(7)));
            }
            if (!people.isNull(8) && people.getString(8).trim().length() > 0){
                if (address.length() > 0) address.append("<br>");
                address.append(TextUtils.htmlEncode(people.getString(8)));
            }
            if (!people.isNull(9) && people.getString(9).trim().length() > 0){
                if (address.length() > 0) address.append("<br>");
                address.append(TextUtils.htmlEncode(people.getString(9)));
            }
            if (address.length() > 0) {
                // The value is already encoded, and the "Address" caption is localized and
                // recorded through the default overload.
                parseTableRow("Address", address.toString());
            }

            // Closes the table and the item that holds it, after all rows have been parsed.
            tpl.parse("main.content.section.item.table");
            tpl.parse("main.content.section.item");

            // The friend-request button needs a non-empty attendee id and a person other than the
            // current user. Storing attendeeId here is what lets overrideUrl pass it to
            // FriendRequest.
            if (!isMyself && !people.isNull(13) && people.getString(13).length() > 0) {
                attendeeId = people.getString(13);
                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Request Friend", "Request Friend", "People"));
                tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://friendRequest");
                tpl.parse("main.content.section.item.link");
                tpl.parse("main.content.section.item");

            }

            // Closes the first section with header classes before the optional About section
            // begins.
            tpl.assign("SECTIONCLASS", "section-header");
            tpl.assign("SECTIONHEADERCLASS", "header");
            tpl.parse("main.content.section");

            try {
                // The About section is added only when the bio is non-blank and its HTML
                // conversion is non-empty, and it gets its own section classes.
                if (!people.isNull(3) && people.getString(3).trim().length() > 0) {
                    String bio = Utils.convertPlainTextToHtml(activity, people.getString(3), 2);
                    if (bio != null && bio.length() > 0) {
                        tpl.assign("TEXT", bio);
                        tpl.parse("main.content.section.item.paragraph");
                        tpl.parse("main.content.section.item");

                        tpl.assign("SECTIONCLASS", "section-about");
                        tpl.assign("SECTIONHEADERCLASS", "");
                        tpl.parse("main.content.section");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            tpl.parse("main.content");

            // finishParsingTemplate turns the filled template into the HTML string handed to
            // onPostExecute.
            return PersonDetailFragment.this.finishParsingTemplate(tpl);
        }

        @Override
        public void onPostExecute(String result) {
            // The WebView can be gone by the time the task finishes, in which case the page is
            // dropped.
            if (webView != null) {
                webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
                // Exposes GenericJavascriptInterface to page scripts under the name "Android".
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
            }
        }
    }

	private void init() {
        new InitializePersonDetailTask().execute();
	}

    @Override
    public boolean overrideUrl(WebView p_wv, String url) {
        boolean overriden = true;
        Uri u = Uri.parse(url);
        // Uri.getScheme and getHost can return null for some URLs; such URLs match no branch here.
        if ("mailto".equals(u.getScheme())) {
            overriden = super.shouldOverrideUrlLoading(p_wv, url);
        } else if ("addPersonToContacts".equals(u.getHost())) {
            addToContacts();
        } else if ("friendRequest".equals(u.getHost())){
            // A friend request is sent only when the user's profile is filled out, and only after
            // the connectivity check reports a connection. Otherwise a dialog offers to open
            // MyProfileFragment.
            if (MyProfileFragment.profileFilledOut(activity)) {
                // Do a quick connectivity check
                ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                    @Override
                    public void onConnectionEstablished() {
                        new FriendRequest(activity).execute(attendeeId);
                    }
                });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity);
                builder.setMessage(
                        SyncEngine.localizeString(
                                activity,
                                "noProfileText",
                                "You must fill our your profile before you can use the friends feature within this application.",
                                "People"))
                        .setTitle(
                                SyncEngine.localizeString(activity,
                                        "mustFillOutProfileTitle",
                                        "Profile Empty", "People"))
                        .setCancelable(false)
                        .setTitle(
                                SyncEngine.localizeString(activity, "Your Profile", "Your Profile", "People"))
                        .setNegativeButton(
                                SyncEngine.localizeString(
                                        activity, "Not Now", "Not Now", "People"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }
                        )
                        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", "People"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        addFragment(new MyProfileFragment());
                                    }
                                }
                        );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
            toggleBookmark();
        } else if ("arMeetingEdit".equals(u.getHost())) {
            // A meeting request needs a profile that is both filled out and published; otherwise
            // the dialog offers to open the profile.
            if (MyProfileFragment.profileFilledOut(activity) && MyProfileFragment.isProfilePublished(activity)) {
                overriden = super.shouldOverrideUrlLoading(p_wv, url);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(SyncEngine.localizeString(activity, "To request a meeting, you must either publish your profile, or become friends with the attendee you would like to meet with."))
                        .setCancelable(false)
                        .setTitle(SyncEngine.localizeString(activity, "Request Meeting"))
                        .setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The fragment change is posted to the UI thread through
                                // runOnUiThread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addFragment(new MyProfileFragment());
                                    }
                                });
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            overriden = super.shouldOverrideUrlLoading(p_wv, url);
        }
        return overriden;
    }

    /**
     * The stored bookmark state is flipped first, so that updateBookmarkUI and the panes activity
     * both read the new value.
     */
    private void toggleBookmark() {
        UserDatabase.togglePersonBookmark(activity, serverId);
        updateBookmarkUI();
        FMPanesActivity.onPersonBookmarkToggled(activity, serverId);
    }

    /**
     * Reads the stored state instead of flipping it, so a repeated call, such as one from the
     * personUpdated receiver, only re-syncs the spoken text and the button.
     */
    public void updateBookmarkUI() {
        boolean bookmarked = UserDatabase.isPersonBookmarked(activity, serverId);
        if (bookmarked){
            speakText("Exhibitor Bookmarked");
        } else {
            speakText("Exhibitor Unbookmarked");
        }
        sidebar.toggleButton("add_favorite", bookmarked, "People");
    }

	/**
	 * Builds one batch: op 0 inserts a raw contact with no account, and each later op attaches a
	 * data row to it through a back reference to index 0. Name, phone (mobile) and email (work)
	 * are added only when non-null. The organization row needs both company and title to be
	 * non-blank.
	 */
	private void addToContacts() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());

		if (name != null) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, name)
					.build());
		}

		if (phone != null) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE)
					             .withValue(Phone.NUMBER, phone)
					             .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					             .build());
		}

		if (email != null) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Email.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							Email.CONTENT_ITEM_TYPE)
					             .withValue(Email.ADDRESS, this.email)
					             .withValue(Email.TYPE, Email.TYPE_WORK)
					             .build());
		}

		if (company != null && company.trim().length() > 0 && title != null && title.trim().length() > 0) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
							0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					             .withValue(
							ContactsContract.CommonDataKinds.Organization.COMPANY,
							company)
					             .withValue(
							ContactsContract.CommonDataKinds.Organization.TYPE,
							ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					             .withValue(
							ContactsContract.CommonDataKinds.Organization.TITLE,
							title)
					             .withValue(
							ContactsContract.CommonDataKinds.Organization.TYPE,
							ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					             .build());
		}
		
		// A failed batch is only printed; the confirmation dialog below is shown either way.
		try {
			activity.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}

		showConfirmDialog();
	}

	/**
	 * The message is the stored name followed by the localized "has been added" text.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(
				name + " "
						+ SyncEngine.localizeString(activity, "attendeeMessageAdded", "has been added to your address book", "People"))
				.setCancelable(false)
				.setNegativeButton(
						SyncEngine.localizeString(activity, "Ok", "Ok", "People"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setTitle(
						SyncEngine.localizeString(activity,
								"Attendee Added", "Attendee Added", "People"));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Adds the show's theme block only when the features object has a "themeBlock" with "content"
	 * and a non-empty "themeSettings". JSON errors are printed, and the template is returned
	 * either way.
	 */
	private Template parseTheme(Template tpl) {
		try {
			JSONObject showRecord = SyncEngine.getShowRecord(activity);
			JSONObject showFeatures = showRecord.getJSONObject("features");
			JSONObject showThemeSettings = null;
			if (showFeatures.has("themeSettings")) {
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			}
			if (showFeatures.has("themeBlock")
					&& showThemeSettings != null
					&& showThemeSettings.length() > 0) {
				JSONObject showThemeData = showFeatures
						.getJSONObject("themeBlock");
				if (showThemeData.has("content")) {
					tpl.assign("SHOWTHEMEBLOCK",
							showThemeData.getString("content"));
					tpl.parse("main.showthemeblock");
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return tpl;
	}

	/**
	 * Sends the user's information, then a GET to friends/request with the stored FMID as myid and
	 * the attendee id as theirid. It records the response code and, on failure, the error body,
	 * and onPostExecute reports the result in a dialog.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void> {
		Context ctx;
		int responseCode;
        String responseMessage;
		String attendeeId;

		public FriendRequest(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Void doInBackground(String... params) {
			SyncEngine.sendUserInformation(ctx);

			attendeeId = params[0];
			String fmid = ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getString(
					"FMID", null);
			try {
				URL url = new URL(SyncEngine.getServerUrl(ctx) + "/"
						+ SyncEngine.abbreviation(ctx) + "/friends/request"
						+ "?myid=" + fmid + "&theirid=" + attendeeId);
				// Create the request
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				// The connection may take up to 10 seconds to open and 60 seconds to answer.
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				this.responseCode = urlConnection.getResponseCode();
				// On any status other than 200, the error stream is read line by line into
				// responseMessage.
				if (responseCode != HttpURLConnection.HTTP_OK) {
                    BufferedReader reader;
                    StringBuilder out = new StringBuilder();
                    InputStream is = urlConnection.getErrorStream();
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    responseMessage = out.toString();
                }

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			String message;
			// On success, a localized confirmation is shown and the request is logged against the
			// attendee id.
			if (responseCode == HttpURLConnection.HTTP_OK) {

				message = SyncEngine
						.localizeString(ctx,
								"A friend request has been successfully sent.",
								"A friend request has been successfully sent.", "People");

                UserDatabase.logAction(ctx, "Friend request sent", attendeeId);

			} else {
				// On failure, the server's error body serves as both the localization key and its
				// default text.
				message = SyncEngine.localizeString(ctx, responseMessage,
						responseMessage, "People");
            }

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message)
					.setTitle(
							SyncEngine.localizeString(ctx, "Friend Request",
									"Friend Request", "People")).setCancelable(false)
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();

		}
	}

    /**
     * Refreshes the bookmark button when a local "personUpdated" broadcast arrives.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("personUpdated")) {
                updateBookmarkUI();
            }
        }
    };
}
