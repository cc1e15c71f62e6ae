/*
 * Shows one book in the fragment's web view. When the activity is created, a background task reads
 * the book row and its link rows, fills a template with a header section (image and name), a
 * description section and a links section, and loads the resulting HTML on the UI thread. The task
 * also stores the name, image URL and type in fields, and shareBook reads them to compose an HTML
 * email when the page follows a sharebook link.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.rollbar.android.Rollbar;

public class BookFragment extends FMTemplateFragment {

    public static final String CAPTION_CONTEXT = "Books";
    public static final String TAG = "BookFragment";

    /**
     * Taken from the "id" argument; it selects the row in books and the matching rows in
     * bookLinks.
     */
    long bookId;
    String bookServerId;
    String name;
    String imageUrl;
    String type;

    public BookFragment() {
        super();
        this.fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
    }
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        if (scheme != null && "sharebook".equals(scheme)) {
            shareBook();
            result = true;
        } else {
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }
    /**
     * doInBackground builds the page HTML off the UI thread, and onPostExecute, which runs on the
     * UI thread, loads the returned string into the web view.
     */
    private class InitializeBookTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Bundle args = getArguments();
            bookId = args.getLong("id");

            ShowDatabase db = FMDatabase.getDatabase(activity);
            QueryResults book = db.rawQuery("SELECT name, imageUrl, description, type, serverId FROM books WHERE rowId = ?", new String[] {Long.toString(bookId)});
            // Column indexes below follow the SELECT list: 0 name, 1 imageUrl, 2 description, 3
            // type, 4 serverId.
            book.moveToNext();

            // A null type falls back to the localized word Book here, in the share label and in
            // shareBook.
            type = book.getString(3);
            if (type != null) {
                setActionBarTitle(SyncEngine.localizeString(activity, type));
            } else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Book"));
            }
            setTimedAction("Book");

            bookServerId = book.getString(4);
            setTimedId(bookServerId);
            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, bookServerId);

            try {
                // The header class applies only to the first section and is reset to empty once it
                // is parsed, so later sections do not inherit it.
                tpl.assign("SECTIONCLASS","header");

                imageUrl = book.getString(1);
                if (imageUrl != null) {
                    // Uses the locally cached image when one exists; otherwise it shows the remote
                    // URL and starts caching it so a later visit can use the local copy.
                    Uri img = ImageCaching.localURLForURL(activity, imageUrl, false);
                    if (img != null) {
                        tpl.assign("IMAGEURL", img.toString());
                    } else {
                        tpl.assign("IMAGEURL", imageUrl);
                        ImageCaching.cacheURL(activity, imageUrl, null);
                    }
                    // Blocks are parsed from the innermost outward: the image or title block, then
                    // its item, then the enclosing section.
                    tpl.parse("main.content.section.item.image");
                    tpl.parse("main.content.section.item");
                }

                name = book.getString(0);
                tpl.assign("TEXT", name);
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");

                tpl.parse("main.content.section");
                tpl.assign("SECTIONCLASS","");
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            try {
                if (book.getString(2) != null) {
                    // The plain-text description is converted to HTML with email addresses turned
                    // into links.
                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, book.getString(2), Linkify.EMAIL_ADDRESSES));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");

                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONCLASS", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            try {
                QueryResults links = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[] {Long.toString(bookId)});
                // Counts list entries; the links section is emitted only when at least one entry
                // was added.
                int c = 0;
                if (links.getCount() > 0) {
                    while (links.moveToNext()) {
                        // Rows with a null or empty name or URL are skipped; for example, two link
                        // rows, one without a URL, leave c at 1.
                        if (links.getString(0) != null && links.getString(0).length() > 0 &&
                            links.getString(1) != null && links.getString(1).length() > 0) {
                            tpl.assign("LINEONE", links.getString(0));
                            tpl.assign("ITEMURL", links.getString(1));
                            tpl.parse("main.content.section.item.list.list_item.lineone");
                            tpl.parse("main.content.section.item.list.list_item");
                            c += 1;
                        }
                    }
                    // The share entry is added only when the book has link rows and some app can
                    // handle ACTION_VIEW; in the example above it raises c to 2.
                    if (FMApplication.isIntentAvailable(activity, Intent.ACTION_VIEW)) {
                        String s = SyncEngine.localizeString(activity, "Share this")
                                   + " "
                                   + (type != null ? type : SyncEngine.localizeString(activity, "Book"));

                        tpl.assign("LINEONE", s);
                        tpl.assign("ITEMURL", "sharebook://");
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                        c += 1;
                    }
                }
                if (c > 0) {
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");

                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONCLASS", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            try {
                // Closes the outer content block; finishParsingTemplate turns the template into
                // the string handed to onPostExecute.
                tpl.parse("main.content");
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
            return finishParsingTemplate(tpl);
        }

        @Override
        public void onPostExecute(String content) {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    private void init() {
        InitializeBookTask ibt = new InitializeBookTask();
        ibt.execute();
    }
    /**
     * Builds an HTML message from the image URL, a localized intro (default "Check out this"), the
     * type, and one "name - url" line per bookLinks row, then passes the book name and that HTML
     * to Utils.startEmailIntent. Unlike the page, it keeps link rows whose name or URL is empty.
     */
    private void shareBook() {
        StringBuilder html = new StringBuilder();
        if (imageUrl != null) {
            html.append("<img src=\"").append(imageUrl).append("\"/>");
        }
        html.append(SyncEngine.localizeString(activity, "libraryShareMessage", "Check out this")).append(" ");
        if (type != null) {
            html.append(type);
        } else {
            html.append(SyncEngine.localizeString(activity, "Book"));
        }
        html.append("<br/>Links:<br/>");

        try {
            QueryResults links = FMDatabase.getDatabase(activity).rawQuery("SELECT name, url FROM bookLinks WHERE bookId = ?", new String[] {Long.toString(bookId)});
            while (links.moveToNext()) {
                html.append(links.getString(0)).append(" - <a href=\"").append(links.getString(1)).append("\">")
                    .append(links.getString(1)).append("</a><br/>");
            }

            Utils.startEmailIntent(activity, name, html.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }
}
