/*
 * Shows one shell alert as an HTML page in the fragment's web view. The alert is loaded on a
 * background thread from the arguments bundle. Back on the main thread it is marked read if
 * needed, and its title, its date and any description are filled into a template. The finished
 * page is then loaded. Any failure while loading or rendering is printed and reported to Rollbar
 * rather than thrown.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;

public class ShellAlertDetailFragment extends FMTemplateFragment {

	public static final String TAG = "ShellAlertDetailFragment";

	private ShellAlert alert;

	/**
	 * Sets the tag and marks this fragment as not belonging to the left pane, so the base class
	 * can place it.
	 */
	public ShellAlertDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.shell_alert_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setActionBarTitle(ShellUtils.localizeString(activity, "Alert"));

		init();
	}

	/**
	 * Builds the page in two steps: loading the alert in doInBackground, and everything that
	 * touches views or the template in onPostExecute on the main thread.
	 */
	private void init() {
		new AsyncTask<Void, Integer, ShellAlert>() {
			@Override
			protected ShellAlert doInBackground(Void... params) {

				ShellAlert alert = null;
				try {
					// The arguments carry the "serverid" and "type" keys that
					// ShellAlertListPage.openAlert puts in the bundle.
					alert = (ShellAlert) AlertConveniences.getAlert(activity, getArguments());
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}

				return alert;
			}

			@Override
			protected void onPostExecute(ShellAlert result) {
				// A null result, from a failed load, keeps whatever alert the field already holds.
				if (result != null)
					alert = result;

				try {
					// Marks the alert read when the page opens, so a list that is reloaded later
					// shows it without the unread styling.
					if (!alert.read) {
						alert.markAsRead(activity);
					}

					Template tpl = FMTemplateTheme.getTemplate(activity, null, null, alert.serverId);
					tpl.assign("TMPLBODYCLASS", "no_bg simple");
					tpl.assign("DETAILTYPE", "alert");

					// alert title item
					tpl.assign("TEXT", alert.title);
					// Blocks are parsed innermost first: the title or paragraph, then its item,
					// then the section, then the content.
					tpl.parse("main.content.section.item.title");
					tpl.parse("main.content.section.item");

					// alert date item
					try {
						SimpleDateFormat dateFormat;
						// Follows the device's 12 or 24 hour setting. In an English locale the
						// default patterns give "Monday, Mar 3 14:05" or "Monday, Mar 3 2:05 PM".
						if (DateFormat.is24HourFormat(activity)) {
							dateFormat = new SimpleDateFormat(
									SyncEngine.localizeString(activity, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
						} else {
							dateFormat = new SimpleDateFormat(
									SyncEngine.localizeString(activity, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
						}
						
						tpl.assign("TEXT", dateFormat.format(alert.date));
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
					} catch (Exception e) {
						e.printStackTrace();
						Rollbar.reportException(e);
					}

					// parse section item
					tpl.assign("SECTIONCLASS", "section-header");		
					tpl.assign("SECTIONHEADERCLASS", "header");
					tpl.parse("main.content.section");

					// parse alert description
					if (alert.description!=null && alert.description.length()>0) {

						// The description section is emitted only when both the raw text and its
						// HTML conversion are non-empty.
						String fixedDescription = Utils.convertPlainTextToHtml(activity, alert.description, 6);
						if (fixedDescription!=null && fixedDescription.length()>0) {

							tpl.assign("TEXT", fixedDescription);
							tpl.parse("main.content.section.item.paragraph");
							tpl.parse("main.content.section.item");

							// parse section item
							tpl.assign("SECTIONCLASS", "section-description");		
							tpl.assign("SECTIONHEADERCLASS", "");
							tpl.parse("main.content.section");
						} 
					}

					tpl.parse("main.content");

					// Exposes the JavaScript interface as "Android" before the page loads, so
					// scripts in the page can reach it.
					webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
					webView.loadDataWithBaseURL(null, finishParsingTemplate(tpl), "text/html", "UTF-8", null);
				} catch (Exception e) {
					e.printStackTrace();
					Rollbar.reportException(e);
				}

			}
		}.execute();
	}

}
