package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fields below are filled by the background task and then only read by the dialog listeners
 * and the billing handler.
 */
public class PremiumDocumentFragment extends FMTemplateFragment implements
		FMTemplateFragment.URLListener {

	Handler handler = new Handler();
	String name;
	String serverId;
	/**
	 * Row id of the document in premiumDocuments, taken from the "id" argument and used as the
	 * rowid in the query.
	 */
	long documentId;
	String webUrl;
	/**
	 * True when the price column is null or the user database already holds an order for this
	 * serverId; it selects the first dialog branch in overrideUrl.
	 */
	boolean purchased;
	/**
	 * Numeric form of price; the dialog branches compare it against 0 and 200.
	 */
	float correctPrice;
	/**
	 * Product id for the billing request; it comes from the same serverId column, so the stored
	 * productId matches what determineIfPurchased looks up.
	 */
	String sku;
	/**
	 * Price text with any '$' removed, or "0.00" when the column is null.
	 */
	String price;
	/**
	 * Remote location of the document file; it is also the key matched against
	 * userPremiumDownloads.url to find an earlier download.
	 */
	String downloadUrl;
	Template tpl;
    /**
     * Cursor over the document's row, left open after the task so overrideUrl can re-read columns
     * from it.
     */
    QueryResults queryResults;


    public PremiumDocumentFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	public static final String TAG = "PremiumDocumentFragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setTimedAction("Premium Document");

		// The listener is set before init, so links in the page, which only appears after the task
		// finishes, reach overrideUrl.
		setURLListener(this);
		init();
	}

	/**
	 * Builds the page off the main thread and returns its HTML; onPostExecute receives that HTML
	 * on the main thread.
	 */
	private class InitializePremiumDocumentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			Bundle args = getArguments();
			// If the key is absent, Bundle.getLong yields 0 and the rowid query then matches no
			// row.
			documentId = args.getLong("id");

			// Starts the billing service and registers mTransactionHandler before the page, and so
			// its purchase link, exists, so completion messages reach this fragment.
			activity.startService(new Intent(activity, BillingService.class));
			BillingHelper.setCompletedHandler(mTransactionHandler);
			setActionBarTitle(SyncEngine.localizeString(activity, "Premium Document"));

            // Column positions read by index below: 0 serverId, 1 name, 2 price, 3 date, 4
            // pageCount, 5 thumbnailUrl, 6 resourceName, 7 webUrl, 8 description.
            queryResults = FMDatabase.getDatabase(activity).rawQuery(
                    "SELECT serverId, name, price, date, pageCount, thumbnailUrl, resourceName, webUrl, description FROM premiumDocuments WHERE rowid = ?",
                    new String[] { Long.toString(documentId) });

            // A rowid query yields at most one row; the index reads that follow assume moveToFirst
            // found it.
            queryResults.moveToFirst();
            name = queryResults.getString(1);

            // The date column holds seconds, while Date takes milliseconds; for example, a stored
            // 86400 becomes 86,400,000 ms, one day after the epoch.
            Date publishedDate = new Date(queryResults.getLong(3) * 1000);

            SimpleDateFormat dateFormat = Utils.getDateFormat(activity);
            String date = dateFormat.format(publishedDate);

            serverId = queryResults.getString(0);

            // A null price marks the document as free and owned; otherwise ownership comes from
            // the user database, and "$4.99" is kept as "4.99".
            if (!queryResults.isNull(2)) {
                price = queryResults.getString(2).replace("$", "");
                purchased = determineIfPurchased(serverId);
            } else {
                purchased = true;
                price = "0.00";
            }

            webUrl = queryResults.getString(6);

            // The Float constructor throws NumberFormatException unless the text is a plain number
            // once '$' is gone; "1,200.00" would throw, while "12.50" gives 12.5.
            correctPrice = new Float(price);
            sku = queryResults.getString(0);
            // Builds <server_premiumdocs_url resource>/<abbreviation>/premiumdocs/<resourceName>;
            // the free-document lookup and both addDownload calls use this exact string.
            downloadUrl = activity.getString(R.string.server_premiumdocs_url) + "/"
                    + SyncEngine.abbreviation(activity) + "/premiumdocs/"
                    + queryResults.getString(queryResults.getColumnIndex("resourceName"));
            // Template blocks are filled by assigning variables and then parsing a block, and
            // inner blocks are parsed before the block that contains them.
            tpl = FMTemplateTheme.getTemplate(activity, null);
            tpl.assign("DETAILTYPE", "premium-document");

            // The image item is emitted only for a non-empty thumbnail URL. A locally cached copy
            // goes into IMAGEURL; otherwise the remote URL goes into IMGSRC and caching is
            // requested, so a later visit can find a local URL.
            if (!queryResults.isNull(5)
                    && queryResults.getString(5).length() > 0) {
                Uri cachedUrl = ImageCaching.localURLForURL(activity,
                        queryResults.getString(5), false);
                if (cachedUrl == null) {
                    tpl.assign("IMGSRC", queryResults.getString(5));

                    ImageCaching.cacheURL(activity, queryResults.getString(5), null);
                } else {
                    tpl.assign("IMAGEURL", cachedUrl.toString());
                }
                tpl.parse("main.content.section.item.image");
                tpl.parse("main.content.section.item");
            }
            // Each table_row parse emits one row from the current NAME and VALUE, so the rows
            // appear in the order Title, Price, Pages, Date.
            tpl.assign("NAME", SyncEngine.localizeString(activity, "Title"));
            tpl.assign("VALUE", queryResults.getString(1));
            tpl.parse("main.content.section.item.table.table_row");

            tpl.assign("NAME", SyncEngine.localizeString(activity, "Price"));
            // The row shows the raw column text, including any '$', while the price field keeps
            // the stripped form.
            if (queryResults.isNull(2)) {
                tpl.assign("VALUE", "$0.00");
            }
            else {
                tpl.assign("VALUE", queryResults.getString(2));
            }
            tpl.parse("main.content.section.item.table.table_row");

            tpl.assign("NAME", SyncEngine.localizeString(activity, "Pages"));
            tpl.assign("VALUE", queryResults.getString(4));
            tpl.parse("main.content.section.item.table.table_row");

            tpl.assign("NAME", SyncEngine.localizeString(activity, "Date"));
            tpl.assign("VALUE", date);
            tpl.parse("main.content.section.item.table.table_row");

            // Closes the rows into the table, the table into an item and that item into the first
            // section, after any image item.
            tpl.parse("main.content.section.item.table");

            tpl.parse("main.content.section.item");
            tpl.parse("main.content.section");

            tpl.assign("BTNURL", "purchase://" + queryResults.getString(0));
            tpl.assign("BTNCLASS", "download");
            tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Download Product"));
            tpl.parse("main.content.section.item.link");
            tpl.parse("main.content.section.item");

            // With a non-empty description, BTNCLASS is cleared from the "download" value set
            // above, and the paragraph is parsed into a section with class section-about.
            if (!queryResults.isNull(8) && queryResults.getString(8).length() > 0) {
                tpl.assign("BTNCLASS", "");
                tpl.assign("SECTIONCLASS", "section-about");
                tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, queryResults.getString(8), 2));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                tpl.parse("main.content.section");
            }

            // main.content and main are parsed last so they take in every section emitted above;
            // out() then returns the finished HTML.
            tpl.parse("main.content");
            tpl.parse("main");

            return tpl.out();
		}

		@Override
		public void onPostExecute(String html) {

			// When webView is null, the HTML is dropped and nothing is shown.
			if (webView!=null) {
                webView.loadDataWithBaseURL(null, html, "text/html",
                        "UTF-8", null);

                // Exposes a GenericJavascriptInterface to the page's scripts under the name
                // "Android".
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity,webView), "Android");
            }
        }
    }
	/**
	 * Starts a new initialization task on each call; onActivityCreated calls it once.
	 */
	private void init()
	{
		new InitializePremiumDocumentTask().execute();
	}




	@Override
	public boolean overrideUrl(WebView view, final String url) {

		final Context ctx = activity;
		if (url.startsWith("purchase://")) {
			queryResults.moveToFirst();

			// Reads webUrl by column name from the kept cursor; the dialogs below use this local,
			// not the field of the same name.
			final String webUrl = queryResults.getString(queryResults
					.getColumnIndex("webUrl"));

			// Owned branch: View opens the downloads list, E-mail sends a text message containing
			// downloadUrl, and Cancel only closes the dialog.
			if (purchased) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(
                        SyncEngine.localizeString(activity, "You have already purchased this item. Would you like to view the document, e-mail it, or cancel?"));

                builder.setPositiveButton(
                        SyncEngine.localizeString(activity, "View"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                UserDatabase.logAction(ctx,"Viewed Document", serverId);
                                addFragment(new PremiumDownloadsFragment());
                            }
                        });

                builder.setNeutralButton(
                        SyncEngine.localizeString(activity, "E-mail"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Without a matching account, tapping E-mail here does nothing,
                                // whereas the web-only branch shows a toast.
                                if (doesUserHaveEmail()) {
                                    UserDatabase.logAction(ctx,"Shared Document", serverId);
                                    Intent i = new Intent(
                                            android.content.Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(
                                            android.content.Intent.EXTRA_SUBJECT,
                                            "Check out this document from "
                                                    + SyncEngine.getShowName(ctx));
                                    i.putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            "I purchased this document at "
                                                    + SyncEngine.getShowName(ctx)
                                                    + " and thought you might enjoy it. Here is a link: "
                                                    + downloadUrl);
                                    startActivity(i);
                                }

                            }
                        });
                builder.setNegativeButton(
                        SyncEngine.localizeString(activity, "Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.show();
			}

            else if (!purchased && correctPrice > 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(
                        SyncEngine.localizeString(activity,
                                "Due to the value of this item, it cannot be purchased through\n Google Play."
                                        + " Press back to cancel."));

                builder.setPositiveButton(
                        SyncEngine.localizeString(activity, "Purchase on web"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                UserDatabase.logAction(ctx,"Viewed external document page", serverId);

                                Intent i = new Intent(
                                        android.content.Intent.ACTION_VIEW);
                                i.setData(Uri.parse(webUrl));
                                startActivity(i);
                            }
                        });

                builder.setNeutralButton(
                        SyncEngine.localizeString(activity, "E-mail info"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (doesUserHaveEmail()) {
                                    UserDatabase.logAction(ctx,"Shared document", serverId);

                                    Intent i = new Intent(
                                            android.content.Intent.ACTION_VIEW);
                                    // Subject and body are each passed through Uri.encode, so
                                    // spaces, newlines and '&' cannot break the mailto query.
                                    i.setData(Uri
                                            .parse("mailto:?subject="
                                                    + Uri.encode("Check out this document from "
                                                    + SyncEngine.getShowName(ctx))
                                                    + "&body="
                                                    + Uri.encode("I found this document at "
                                                    + SyncEngine.getShowName(ctx)
                                                    + " and I think you'd like it too.  Here is a link: \n"
                                                    + webUrl)));
                                    startActivity(i);

                                } else {
                                    Toast toast = Toast
                                            .makeText(ctx,
                                                    "You must have an e-mail account configured!",
                                                    Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        });

                builder.setNegativeButton(
                        SyncEngine.localizeString(activity, "Contact me"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (doesUserHaveEmail()) {
                                    UserDatabase.logAction(ctx,"Requested info about document", serverId);
                                    Intent i = new Intent(
                                            android.content.Intent.ACTION_SEND);
                                    i.setType("plain/text");
                                    // The recipient comes from the premium_contact string
                                    // resource.
                                    i.putExtra(
                                            android.content.Intent.EXTRA_EMAIL,
                                            new String[] { getString(R.string.premium_contact) });
                                    i.putExtra(
                                            android.content.Intent.EXTRA_SUBJECT,
                                            "Please contact me about a document from "
                                                    + SyncEngine.getShowName(ctx));
                                    i.putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            "I saw "
                                                    + name
                                                    + " at "
                                                    + SyncEngine.getShowName(ctx)
                                                    + " and am requesting to be contacted about this document.");
                                    startActivity(i);
                                }
                            }
                        }
                );
                builder.show();
            }

            else if (!purchased && correctPrice == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(SyncEngine.localizeString(ctx, SyncEngine
                        .localizeString(ctx, "What would you like to do with "))
                        + name + "?");
                // Looks up an earlier download by the same downloadUrl that addDownload receives.
                Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
                        "SELECT completed, rowid, localPath"
                                + " FROM userPremiumDownloads WHERE url = ?",
                        new String[] { downloadUrl });

                // A matching row with a non-null completed column offers Open. A matching row with
                // completed null gets no positive button, leaving only Email and Cancel. No row at
                // all offers Download.
                if (dl.moveToFirst()) {
                    if (!dl.isNull(0)) {
                        dl.getString(1);
                        final String path = dl.getString(2);

                        builder.setPositiveButton(
                                SyncEngine.localizeString(ctx, "Open"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Open - hand the file to an external PDF viewer
                                        UserDatabase.logAction(activity,"Opening Premium Document", serverId);

                                        // Any exception from building or starting the viewer
                                        // intent shows a localized dialog asking the user to
                                        // install a PDF viewer.
                                        try {

                                            Intent i = new Intent(
                                                    Intent.ACTION_VIEW);
                                            File file = new File(path);
                                            i.setDataAndType(
                                                    Uri.fromFile(file),
                                                    "application/pdf");
                                            ctx.startActivity(Intent
                                                    .createChooser(i,
                                                            "Open PDF:"));

                                        } catch (Exception e) {
                                            new AlertDialog.Builder(ctx)
                                                    .setTitle(
                                                            SyncEngine
                                                                    .localizeString(
                                                                            ctx,
                                                                            "pdfApplicationNotFound",
                                                                            "Required Application Not Found"))
                                                    .setMessage(
                                                            SyncEngine
                                                                    .localizeString(
                                                                            ctx,
                                                                            "installPdfViewer",
                                                                            "Please make sure you have installed an application to view files of this type."))
                                                    .setNegativeButton(
                                                            SyncEngine
                                                                    .localizeString(
                                                                            ctx,
                                                                            "OK",
                                                                            "OK"),
                                                            null).create()
                                                    .show();
                                        }
                                    }
                                });
                    }
                } else {

                    builder.setPositiveButton(
                            SyncEngine.localizeString(ctx, "Download"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Download the document

                                    UserDatabase.logAction(activity, "Downloading Premium Document", serverId);
                                    // Queues the free document under the type "document", while
                                    // the paid path in mTransactionHandler uses "pdf".
                                    PremiumDownloadManager.addDownload(ctx, "document", serverId, downloadUrl, name);
                                }
                            });
                }
                // The cursor is closed once the buttons are set; the Open listener keeps only the
                // path string it captured.
                dl.close();
                builder.setNeutralButton(
                        SyncEngine.localizeString(ctx, "Email"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Email

                                UserDatabase.logAction(activity,"Emailing Premium Document", serverId);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // The mail body is the webUrl local read at the top of this
                                // method.
                                i.setData(Uri.parse("mailto:?subject="
                                        + Uri.encode(name)
                                        + "&body="
                                        + Uri.encode(webUrl)));
                                ctx.startActivity(i);
                            }
                        });
                builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
                builder.create().show();
            }

            else if (!purchased && correctPrice <= 200) {

                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(ctx);
                confirmBuilder.setTitle(SyncEngine.localizeString(activity, "Purchase"));

                confirmBuilder.setMessage("Would you like to purchase " + name
                        + " for $" + price + "?");

                confirmBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The check also requests the purchase when billing is supported, so the
                        // toast appears only when billing is unavailable.
                        if (!checkIfPurchasingSupported()) {
                            Toast toast = Toast
                                    .makeText(
                                            ctx,
                                            SyncEngine
                                                    .localizeString(ctx, "In-app purchases not supported!"),
                                            Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });

                confirmBuilder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
                confirmBuilder.show();

            }
		}

		return true;
	}

	/**
	 * Acts only when latestPurchase is present and purchased. It stores the order with its state
	 * ordinal and time, queues the file at downloadUrl, and shows a toast pointing to Downloads.
	 * purchased is set only during initialization, so the stored order changes the dialogs when
	 * the fragment is next initialized.
	 */
	public Handler mTransactionHandler = new Handler() {
		// Called when a billing transaction completes; records and downloads a successful purchase.
		public void handleMessage(Message msg) {
			if (BillingHelper.latestPurchase != null
					&& BillingHelper.latestPurchase.isPurchased()) {

				UserDatabase.logAction(activity,"Purchased Document", serverId);
				UserDatabase.addPremiumDocument(activity,
						BillingHelper.latestPurchase.orderId,
						BillingHelper.latestPurchase.productId,
						BillingHelper.latestPurchase.purchaseState.ordinal(),
						BillingHelper.latestPurchase.purchaseTime);
				PremiumDownloadManager.addDownload(activity,
						"pdf", BillingHelper.latestPurchase.productId, downloadUrl, name);
				Toast toast = Toast
						.makeText(
								activity,
								"Your download is in progress. Press back, and press Downloads to view.",
								Toast.LENGTH_SHORT);
				toast.show();

			}
		}
	};

	/**
	 * True when any userPremiumDocuments row has this productId, such as one written by
	 * mTransactionHandler for the same serverId.
	 */
	private boolean determineIfPurchased(String serverId) {
		return UserDatabase
				.queryHasResults(activity,
						"SELECT orderId FROM userPremiumDocuments WHERE productId = ?",
						new String[] { serverId });

	}

	/**
	 * Returns false only when billing is unsupported; otherwise it starts the purchase as a side
	 * effect and returns true.
	 */
	public boolean checkIfPurchasingSupported() {
		boolean retVal = true;
		if (!BillingHelper.isBillingSupported()) {
			retVal = false;
		} else {
			beginBillingProcess();
		}
		return retVal;
	}

	/**
	 * True when the account manager lists at least one account of the "com.google" type; the
	 * e-mail buttons require this before sending.
	 */
	public boolean doesUserHaveEmail() {
		Account[] acc = AccountManager.get(activity).getAccountsByType(
				"com.google");
		return acc.length > 0;
	}

	/**
	 * Requests a purchase of sku, the serverId read by the task, so it relies on the task having
	 * run first.
	 */
	public void beginBillingProcess() {
		BillingHelper.requestPurchase(activity, sku);
	}

}
