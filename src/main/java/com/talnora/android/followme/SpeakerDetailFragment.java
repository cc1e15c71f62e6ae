/*
 * Builds and shows one speaker's detail page in a WebView. handleSpeakerAction turns a speaker
 * server id into a local rowid and creates the fragment with that rowid as its "id" argument. When
 * the activity is created, an AsyncTask reads the speaker's row, types, survey id, contact fields,
 * attributes, sessions and papers from the local database on a background thread. It fills a
 * Template section by section and returns the finished HTML, which onPostExecute loads into the
 * WebView. The fields language, speakerId, speakerServerId, speakerSurveyId and sidebar are
 * written by that task, and getTranslation and onPostExecute read them afterwards.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerDetailFragment extends FMTemplateFragment implements TranslationInterface {

	public static final String TAG = "SpeakerDetailFragment";
	public static final String CAPTION_CONTEXT = "Speakers";

	/**
	 * Set at the start of the background task and passed to every speaker and session translation
	 * lookup.
	 */
	private String language;
	private long speakerId;
	private String speakerServerId;
	/**
	 * An empty or null value means no survey applies: the page gets the "simple" body class and
	 * the rate_speaker sidebar entry is hidden.
	 */
	private String speakerSurveyId = "";

	/**
	 * Created and filled in doInBackground, then told in onPostExecute that the page has loaded.
	 */
	private TemplateSidebar sidebar;

	/**
	 * The caller must set arguments holding the speaker rowid under "id" before the fragment
	 * starts, because the background task reads them.
	 */
	public SpeakerDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Maps the "speaker" parameter, a server id, to the local rowid and returns null when no
	 * speakers row matches, so callers must expect null.
	 */
	public static SpeakerDetailFragment handleSpeakerAction(Activity a, Map<String, String> parameters, Fragment sharedState) {

		QueryResults speakerIdRow = FMDatabase.getDatabase(a).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[]{ parameters.get("speaker") });
		SpeakerDetailFragment f=null;
		// No matching row, so f stays null and the method returns null.
		if(!speakerIdRow.moveToFirst()) {
			// couldn't find the speaker in the db, something's wrong
		} else {
			f = new SpeakerDetailFragment();
			Bundle b = new Bundle();
			b.putLong("id", speakerIdRow.getLong(0));
			f.setArguments(b);
		}

		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The timed action is labelled before loading starts; the background task later attaches
		// the speaker's server id to it through setTimedId.
		setTimedAction("Speaker Detail");
		init();
	}

	@Override
	public void onLoadFinished(WebView wv, String url) {
		// Runs once the WebView reports the page as loaded, so the help item appears over rendered
		// content.
		helpManager.trigger("ch_tmpl_speaker");
	}

	private void init() {
		new InitializeSpeakerDetailTask().execute();
	}
	
	@Override
	public String getTranslation(String name, String defaultValue) {
		// Looks up speaker-specific text for the current language, keyed by the speaker's rowid as
		// a string, with the caller's value as the fallback.
		return Utils.getSpeakerTranslation(activity, name, defaultValue, language, Long.toString(speakerId));
	}

	private void parseContactField(Template tpl, QueryResults speaker, int fieldIndex, String fieldName, String translateColumn) {
		String link = speaker.getString(fieldIndex);
		if (link.contains("://") == false) {
			link = "http://" + link;
		}
		tpl.assign("NAME", SyncEngine.localizeString(activity, fieldName, fieldName, "Speakers"));
		tpl.assign("BTNURL", link);
		tpl.assign("VALUE", getTranslation(translateColumn, link));
		tpl.parse("main.content.section.item.table.link_table_row");
	}

	/**
	 * Adds the show's theme block to the page only when the show's features hold a non-empty
	 * themeSettings object and a themeBlock with a content key. A JSON error is printed, and the
	 * template is returned with whatever was assigned before the error.
	 */
	private Template parseTheme(Template tpl) {
		// check to see if this show has a theme block
		JSONObject myThemeSettings = null;
		try {
			JSONObject features = SyncEngine.getShowRecord(activity).getJSONObject("features");
			if (features.has("themeSettings")) {
				myThemeSettings = features.getJSONObject("themeSettings");
			}

			if (features.has("themeBlock") && myThemeSettings != null) {
				// An empty themeSettings object ({}) suppresses the theme block even when
				// themeBlock exists.
				if (myThemeSettings.length() > 0) {
					JSONObject themeBlock = features.getJSONObject("themeBlock");
					if (themeBlock.has("content")) {
						tpl.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
						tpl.parse("main.showthemeblock");
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return tpl;
	}

	/**
	 * onPreExecute shows the loading dialog on the UI thread, doInBackground builds the whole HTML
	 * string off the UI thread, and onPostExecute hands that string to the WebView on the UI
	 * thread.
	 */
	private class InitializeSpeakerDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... arg0) {

			Bundle b = getArguments();
			// Defaults to 0 when no "id" argument is present.
			speakerId = b.getLong("id", 0);
			language = SyncEngine.getLanguage(activity);

			/** GET THE SPEAKER FROM THE DATABASE **/

			QueryResults speaker = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, speakers.picture, speakers.disclosures, speakers.twitter, speakers.linkedin, speakers.facebook, speakers.website, speakers.email, speakers.phone "+
							"FROM speakers WHERE speakers.rowid=?",
							new String[]{ Long.toString(speakerId) });
			// The column indices used below follow this SELECT: 0 name, 1 title, 2 company, 3 bio,
			// 4 rowid, 5 serverId, 6 picture, 7 disclosures, 8 twitter, 9 linkedin, 10 facebook,
			// 11 website, 12 email, 13 phone. Reordering the SELECT means updating every index.
			speaker.moveToFirst();
			// The server id is reused as the timed id, in the sidebar URL variables and as the key
			// for the theme template.
			speakerServerId = speaker.getString(5);
			setTimedId(speakerServerId);
			
			// check to see if this speaker has an associated survey
			QueryResults attrRows = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM speakerAttributes WHERE speakerId = ? AND name = ? AND value IS NOT NULL",
							new String[]{ Long.toString(speakerId), "survey_id" }); 
			// A speaker-specific survey_id attribute wins; otherwise the show-wide
			// speaker_survey_id is used, or "" when that key is absent.
			if (attrRows.moveToFirst()) {
				speakerSurveyId = attrRows.getString(0);
			} else {
				// check the show record for a speaker_survey_id key
				JSONObject showRecord = SyncEngine.getShowRecord(activity);
				speakerSurveyId = showRecord.optString("speaker_survey_id", "");
			}

			/** SET UP THE TEMPLATE **/

			// GET THE SPEAKERS TYPE(S)
			QueryResults speakerTypes = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[]{ speaker.getString(4) });

			// CREATE THE TITLE TAG
			String speakerType = null;

			// With exactly one type, that type alone becomes the title, but only if it is non-null
			// and non-empty.
			if (speakerTypes.getCount() == 1) {

				// IF ONLY 1 TYPE EXISTS
				speakerTypes.moveToFirst();

				if (!speakerTypes.isNull(0) && speakerTypes.getString(0).length() > 0) {
					// Capitalizes only the first character of the stored type, e.g. "keynote"
					// becomes "Keynote", before using it as the localization key.
					String uppertitle = speakerTypes.getString(0).substring(0, 1).toUpperCase() + speakerTypes.getString(0).substring(1);
					speakerType = SyncEngine.localizeString(activity, uppertitle, uppertitle, CAPTION_CONTEXT);
				}

			} else if (speakerTypes.getCount() > 1) {

				// IF MORE THAN 1 EXISTS
				String temp2 = "";
				// Starting from before the first row, moveToNext visits every type. Types
				// "panelist" and "moderator" become "Panelist & Moderator", each word localized
				// after its first letter is capitalized.
				while (speakerTypes.moveToNext()) {
					if (!speakerTypes.isNull(0) && speakerTypes.getString(0).length() > 0) {
						temp2 += SyncEngine.localizeString(activity, speakerTypes.getString(0).substring(0, 1).toUpperCase() + speakerTypes.getString(0).substring(1), speakerTypes.getString(0).substring(0, 1).toUpperCase() + speakerTypes.getString(0).substring(1), CAPTION_CONTEXT);
						// getPosition is zero-based, so the last row is count - 1 and gets no " &
						// " after it.
						if (speakerTypes.getPosition() != speakerTypes.getCount() - 1)
							temp2 += " & ";
					}
				}
				
				if (temp2.length() > 0)
					speakerType = temp2;
			}

			// Falls back to the localized word "Speaker" when no non-empty type was found.
			if (speakerType == null)
				setActionBarTitle(SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
			else
				setActionBarTitle(speakerType);

			Template tpl = FMTemplateTheme.getTemplate(activity, "Speakers", null, speakerServerId);
			
			// This check and the one in the sidebar block below use the same test, so the body
			// class and the visibility of the rate entry stay consistent.
			if (speakerSurveyId == null || speakerSurveyId.isEmpty()) {
				tpl.assign("TMPLBODYCLASS", "no_bg simple");
			} else {
				tpl.assign("TMPLBODYCLASS", "no_bg");
			}
			tpl.assign("SECTIONHEADERCLASS", "header");
			tpl.assign("DETAILTYPE", "speaker");
			
			// Each block of the page has its own try, so a failure is printed and reported to
			// Rollbar while the rest of the page still renders.
			try {
				sidebar = new TemplateSidebar(activity, tpl, "speaker", webView);
				sidebar.setUrlVariable("SERVERID", speakerServerId);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				
				if (speakerSurveyId == null || speakerSurveyId.isEmpty()) {
					sidebar.setVisible("rate_speaker", false);
				} else {
					sidebar.setUrlVariable("SURVEYID", speakerSurveyId);
					sidebar.setUrlVariable("OTHERID", speakerServerId);
					// The names in braces match the variables set just above, so the rate entry
					// opens the survey for this speaker through the app's own URL scheme.
					sidebar.setUrlOverride("rate_speaker", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
					
				}				
				sidebar.parse("Speakers");
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

			try {
				// The image is shown only when a local cached copy already exists; otherwise
				// caching is started and this render leaves the image out.
				if (!speaker.isNull(6)) {
					Uri imagePath = ImageCaching.localURLForURL(activity, speaker.getString(6), false);
					if (imagePath != null) {
						tpl.assign("IMAGEURL", imagePath.toString());
						tpl.parse("main.content.section.item.image");
						tpl.parse("main.content.section.item");
					} else {
						ImageCaching.cacheURL(activity, speaker.getString(6), null);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				// The speaker's name becomes the title item of the header section.
				tpl.assign("TEXT", speaker.getString(0));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			String content;
			
			// CREATE THE SPEAKER TITLE HEADING
			content = null;
			try {
				if (!speaker.isNull(1) && speaker.getString(1).trim().length() > 0) {
					content = speaker.getString(1);
				}
				// A null or whitespace-only stored title is replaced by null before the lookup, so
				// the heading appears only when the stored title or its translation is non-null.
				content = getTranslation("title", content);
				if (content != null) {
					tpl.assign("TEXT", content);
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

			// CREATE THE SPEAKER COMPANY HEADING
			content = null;
			try {
				if (!speaker.isNull(2) && speaker.getString(2).trim().length() > 0) {
					content = speaker.getString(2);
				}
				content = getTranslation("company", content);
				if (content != null) {
					tpl.assign("TEXT", content);
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			// Closes the header section holding the image, name, title and company; this section
			// is always emitted.
			tpl.assign("SECTIONCLASS", "section-header");
			tpl.assign("SECTIONHEADERCLASS", "header");
			tpl.parse("main.content.section");
			
			// now let's go through the contact fields
			boolean parseTable = false;
			boolean parseSection = false;
			
			try {
				if (!speaker.isNull(8) && speaker.getString(8).length() > 0) {
 					String link = speaker.getString(8);
					if (link.contains("twitter.com/") == false) {
						link = "https://twitter.com/" + link;
					} else if (link.contains("://") == false) {
						link = "https://" + link;
					}
					
					tpl.assign("NAME",
							SyncEngine.localizeString(activity, "Twitter",
									"Twitter", CAPTION_CONTEXT));
					tpl.assign("BTNURL", link);
					tpl.assign("VALUE", getTranslation("twitter", link));
					tpl.parse("main.content.section.item.table.link_table_row");
					parseSection = true;
					parseTable = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}			
			
			try {
				if (!speaker.isNull(9) && speaker.getString(9).length() > 0) {
					parseContactField(tpl, speaker, 9, "LinkedIn", "linkedin");
					parseSection = true;
					parseTable = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				if (!speaker.isNull(10) && speaker.getString(10).length() > 0) {
					parseContactField(tpl, speaker, 10, "Facebook", "facebook");
					parseSection = true;
					parseTable = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				if (!speaker.isNull(11) && speaker.getString(11).length() > 0) {
					parseContactField(tpl, speaker, 11, "Website", "website");
					parseSection = true;
					parseTable = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				if (!speaker.isNull(12) && speaker.getString(12).length() > 0) {

					String link = speaker.getString(12);
					String value = speaker.getString(12);

					// The address is shown as stored, without translation, and is linked through a
					// mailto: URL.
					link = "mailto:" + link;

					tpl.assign("NAME",
							SyncEngine.localizeString(activity, "Email",
									"Email", CAPTION_CONTEXT));
					tpl.assign("BTNURL", link);
					tpl.assign("VALUE", value);
					tpl.parse("main.content.section.item.table.link_table_row");
					parseSection = true;
					parseTable = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				if (!speaker.isNull(13) && speaker.getString(13).length() > 0) {

					String link = speaker.getString(13);
					String value = speaker.getString(13);

					link = "tel://" + link;

					tpl.assign("NAME",
							SyncEngine.localizeString(activity, "Phone",
									"Phone", CAPTION_CONTEXT));
					tpl.assign("BTNURL", link);
					tpl.assign("VALUE", value);
					tpl.parse("main.content.section.item.table.link_table_row");
					parseSection = true;
					parseTable = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			/** Speaker Attributes **/
			try {
				// Attributes with a null or empty value are skipped; the rest become plain
				// label/value rows with no link.
				List<Attribute> attributeList = Utils.getAttributes(activity, "speaker", speakerId);
				if (attributeList.size() > 0) {
					for (Attribute attr : attributeList) {
						if (attr.value != null && !attr.value.isEmpty()) {
							tpl.assign("NAME",
									SyncEngine.localizeString(activity,
											attr.name, attr.name,
											CAPTION_CONTEXT));
							tpl.assign("VALUE", attr.value);
							tpl.parse("main.content.section.item.table.table_row");
							parseSection = true;
							parseTable = true;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			// Rows collect inside the table block, which is closed and placed into an item only
			// once, after all rows, and only if at least one row exists.
			if (parseTable) {
				try {
					tpl.parse("main.content.section.item.table");
					tpl.parse("main.content.section.item");
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
			}
			
			// ABOUT
			content = null;
			try {
				if (!speaker.isNull(3) && speaker.getString(3).trim().length() > 0) {
					content = speaker.getString(3);
				}
				// A null or blank stored bio leaves the fallback null, so the About heading and
				// paragraph appear only when some text results.
				content = getTranslation("bio", content);
				if (content != null) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "About", "About", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, content, 6));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					parseSection = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

			// The contact table and the bio share one section-about section; when neither was
			// added, no empty section is emitted.
			if (parseSection) {
				tpl.assign("SECTIONCLASS", "section-about");
				tpl.assign("SECTIONHEADERCLASS", "");
				tpl.parse("main.content.section");
			}			
			
			// DISCLOSURES
			content = null;
			try {
				if (!speaker.isNull(7) && speaker.getString(7).trim().length() > 0) {
					content = speaker.getString(7);
				}
				// Disclosures get their own section-about section, opened and closed inside this
				// block only when text exists.
				content = getTranslation("disclosures", content);
				if (content != null) {
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Disclosures", "Disclosures", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, content, 6));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

			// FIND ALL OF THE SPEAKER'S PRESENTATIONS
			try {
				QueryResults speakerSchedules = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date, sessions.rowId, scheduleSpeakers.role "+
						"FROM scheduleSpeakers " +
						"INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId " +
						"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
						"WHERE scheduleSpeakers.speakerId = ? "+
						"ORDER BY schedules.date",
						new String[]{ Long.toString(speakerId) });
	
				// The format uses the show's time zone, so times match the event rather than the
				// device.
				SimpleDateFormat dateFormat = Utils.getDateTimeFormat(activity);
				dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));			    
				if(speakerSchedules.getCount() > 0) {
	
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Related Sessions", "Related Sessions", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
	
					while (speakerSchedules.moveToNext( )) {
						tpl.assign("ITEMURL", "schedule://"+speakerSchedules.getString(1));
						// The stored date is in seconds and Date needs milliseconds, so 1700000000
						// becomes 1700000000000 before formatting.
						tpl.assign("LINEONE", Utils.getSessionTranslation(activity, "title", speakerSchedules.getString(2), language, speakerSchedules.getString(4))+" "+dateFormat.format(new Date(speakerSchedules.getLong(3)*1000)));
						tpl.parse("main.content.section.item.list.list_item.lineone");
						// An empty or null role falls back to the localized word "Speaker".
						if(speakerSchedules.isNull(5) || speakerSchedules.getString(5).length() <= 0) {
							tpl.assign("LINETWO", SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
						} else {
							tpl.assign("LINETWO", speakerSchedules.getString(5));
						}
						tpl.parse("main.content.section.item.list.list_item.linetwo");
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");						
					tpl.assign("SECTIONCLASS", "section-categories");
					tpl.parse("main.content.section");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			//Abstracts
			try {
				QueryResults abstracts = FMDatabase.getDatabase(activity).rawQuery(ABSTRACT_QUERY,
						new String[]{ Long.toString(speakerId) });
				
				if (abstracts.getCount() > 0) {
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.assign("TEXT", SyncEngine.localizeString(activity,
							"Related Abstracts", "Related Abstracts",
							CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					while (abstracts.moveToNext()) {
						if (!abstracts.isNull(2)) {
							long embargoDate = abstracts.getLong(2);
							// Both values are in seconds. Once now passes the embargo, the paper
							// is unlocked by its server id; it is listed whether or not it is
							// embargoed.
							long now = (new Date()).getTime() / 1000;
							if (now > embargoDate) {
								FMDatabase.unlockAbstract(activity,
										abstracts.getString(3));
							}
						}
						tpl.assign("ITEMURL",
								"abstract://" + abstracts.getString(1));
						tpl.assign("LINEONE", abstracts.getString(0));
						tpl.parse("main.content.section.item.list.list_item.lineone");
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-abstracts");
					tpl.parse("main.content.section");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}	
			
			// Closes the content block after every section, before the theme block is added and
			// the template is turned into the final HTML string.
			tpl.parse("main.content");

			return finishParsingTemplate(parseTheme(tpl));
		}

		/**
		 * Sorts case-insensitively by sortText and uses name only where sortText is null.
		 */
		static private final String ABSTRACT_QUERY = "SELECT p.name, p.rowid, p.embargoDate, p.serverId "+
				"FROM papers p, paperAuthors a WHERE p.rowId = a.paperId AND a.speakerId = ? " +
				"ORDER BY coalesce(upper(sortText),upper(name))";
		
		@Override
		public void onPostExecute(String html) {
			// If the view no longer exists, the built HTML is dropped. Otherwise the page is
			// loaded, the JavaScript bridge is registered as "Android", and the sidebar is told
			// the template has loaded.
			if (webView != null) {
				try {
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
					sidebar.setTemplateLoaded(activity);
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
			}
		}

	}
}
