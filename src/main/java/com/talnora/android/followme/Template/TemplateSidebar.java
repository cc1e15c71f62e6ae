/*
 * Builds the sidebar button set for one template page from the theme's
 * "defaults"/"sidebar-buttons" array, renders it into the template, and updates it live through
 * JavaScript in the WebView. The setters fill maps for URL overrides, URL variables, class and
 * title overrides and visibility, and getSidebarButtons, getButtonUrl and parse read those maps
 * when they run, so the setters must be called first. getSidebarButtons rebuilds the shared
 * sidebarButtons map on every call, and setToggled marks entries in whichever map was built last.
 * parse assigns variables for each button, parses the button block once per button, and then
 * parses the sidebar block.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSidebar extends TemplateInterface {

	/**
	 * Receives the BTN* assignments and the block parses made in parse.
	 */
	Template tpl;
	
	/**
	 * Buttons we have specific support for. Any new buttons added will have
	 * to be entered here or they will not get populated on the page.
	 */
	static final String[] KNOWN_BUTTONS = {
		"request_arbitrary_meeting",
		"prem_doc_downlod",
		"meeting_decline",
		"meeting_accept",
		"meeting_change",
		"add_favorite",
		"mark_visited",
		"share",
		"product_rate",
		"download",
		"edit_notes",
		"survey",
		"session_checkin",
		"rate_session",
		"message_reply",
		"message_delete",
		"friend_message",
		"friend_notes",
		"friend_schedule",
		"friend_address",
		"friend_remove",
		"person_address",
		"person_request",
		"add_schedule",
		"add_schedule_session",
		"rate_exhibitor",
		"rate_speaker",
		"request_meeting",
		"get_directions",
		"see_booth",
		"session_add_calendar",
		"session_ars",
		"toggle_help"
	};
	
	Context ctx;
	/**
	 * Matched against each button's "default-types" entries, and used as the query key in
	 * generated URLs.
	 */
	String templateName;
	
	/**
	 * Button key to full URL; it bypasses the built-in URLs, but {variables} are still substituted
	 * afterwards.
	 */
	Map<String, String> urlOverrides;
	/**
	 * Variable name without braces to value; every {name} in every button URL is replaced by the
	 * value.
	 */
	Map<String, String> urlVariables;
	/**
	 * Replaces the whole computed class string, including the toggled and help classes.
	 */
	Map<String, String> classOverrides;
	/**
	 * A button with no entry here counts as visible.
	 */
	Map<String, Boolean> buttonVisibility;
	Map<String, String> titleOverrides;
	List knownButtonList;
	/**
	 * A LinkedHashMap, so buttons keep the order of the theme array; it is null until
	 * getSidebarButtons first runs.
	 */
	Map<String, JSONObject> sidebarButtons;
	
	public TemplateSidebar(Context ctx, Template tpl, String templateName, WebView webview) {
		super(webview);
		this.ctx = ctx;
		this.templateName = templateName;
		this.tpl = tpl;
		urlOverrides = new HashMap<String, String>();
		urlVariables = new HashMap<String, String>();
		classOverrides = new HashMap<String, String>();
		buttonVisibility = new HashMap<String, Boolean>();
		titleOverrides = new HashMap<String, String>();
		knownButtonList = Arrays.asList(KNOWN_BUTTONS);
	}

	/**
	 * Set a URL override for a sidebar button.
	 * 
	 * @param key					The button key
	 * @param url					The URL to override the default with
	 */
	public void setUrlOverride(String key, String url) {
		urlOverrides.put(key, url);
	}
	
	public void addClassOverride(String key, String class_) {
		classOverrides.put(key, class_);
	}

	public void addTitleOverride(String button, String title) {
		titleOverrides.put(button, title);
	}
	
	/**
	 * Set a URL variable replacement. This needs to be defined to replace
	 * variables in URLs ({SERVERID} for example).
	 * 
	 * @param key					The variable to replace
	 * @param value					The replacement value
	 */
	public void setUrlVariable(String key, String value) {
		urlVariables.put(key, value);
	}

	/**
	 * Create the list of buttons to be used in the page
	 */
	public Map<String, JSONObject> getSidebarButtons() {
		// A fresh map on each call, which replaces the previous result.
		sidebarButtons = new LinkedHashMap<String, JSONObject>();
		try {
			JSONArray buttons = SyncEngine.getThemeArray(ctx, "defaults", "sidebar-buttons");
			JSONObject helpButton = null;
			for(int i = 0; i < buttons.length(); i++) {
				JSONObject button = buttons.getJSONObject(i);
				String name = button.optString("name");
				// Names missing from KNOWN_BUTTONS are skipped.
				if (knownButtonList.contains(name)) {
					// Handle the help stuff separately for now.
					if ("toggle_help".equals(name)) {
						// Held aside so it can be appended last, and only when other buttons
						// exist.
						helpButton = button;
						continue;
					}

					// A button without a "default-types" array is never shown.
					JSONArray buttontypes = button.optJSONArray("default-types");
					if (buttontypes != null) {
						boolean visible = true;
						if (buttonVisibility.containsKey(name)) {
							visible = buttonVisibility.get(name);
						}

						if (visible) {
							// For example, templateName "session" with ["exhibitor","session"]
							// matches at j=1 and adds the button once.
							for (int j = 0; j < buttontypes.length(); j++) {
								String buttontype = buttontypes.getString(j);
								if (templateName.equals(buttontype)) {
									sidebarButtons.put(name, button);
									break;
								}
							}
						}
					}
				}
			}

			boolean toggleHelpVisible = true;
			if (helpButton != null && buttonVisibility.containsKey(helpButton.optString("name"))) {
				toggleHelpVisible = buttonVisibility.get(helpButton.optString("name"));
			}
			
			// Added after the loop, so help is always the final entry in iteration order.
			if (helpButton != null && sidebarButtons.size() > 0) {
				if (toggleHelpVisible) {
					// Only show the help button when there are other sidebar buttons.
					sidebarButtons.put("toggle_help", helpButton);
				}
			}
		} catch (Exception ex) {
			// A JSON failure ends the loop, and the buttons gathered so far are still returned.
			ex.printStackTrace();
		}
		return sidebarButtons;
	}

	/**
	 * Stores the flag and class on the JSONObject that parse later reads; names not in the current
	 * map are ignored.
	 */
	public void setToggled(String button, String buttonClass) {
		if (sidebarButtons.containsKey(button)) {
			try {
				sidebarButtons.get(button).put("toggled", true).put("toggled_class", buttonClass);
			} catch (JSONException jex) {
				jex.printStackTrace();
			}
		}
	}
	
	public void setVisible(String button, boolean visible) {
		buttonVisibility.put(button, visible);
	}
	
	public void parse(String context) {
		getSidebarButtons();
		// With no buttons, nothing is assigned or parsed, so no sidebar block is emitted.
		if (sidebarButtons.size() < 1) {
			return;
		}
		
		// Cycle through list and add them to template
		Iterator it = sidebarButtons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			String name = (String) pair.getKey();
			JSONObject button = (JSONObject)pair.getValue();
			// The theme's own "visible" flag defaults to true and is separate from
			// buttonVisibility.
			if (button.optBoolean("visible", true)) {
				String btnclass = "sidebar_btn";
				boolean toggled = button.optBoolean("toggled", false);
				// For example, toggled with toggled_class "on" gives "sidebar_btn on".
				if (toggled) {
					btnclass += " " + button.optString("toggled_class");
				}

				// The help button ends up as "sidebar_btn sidebar_btn-help js-sidebarbtn-help",
				// unless its class is overridden.
				if ("toggle_help".equals(name)) {
					btnclass += " sidebar_btn-help js-sidebarbtn-help";
				}

				tpl.assign("BTNID", name);
				tpl.assign("BTNICON", button.optString("icon"));
				tpl.assign("BTNURL", getButtonUrl(name));
				if (classOverrides.containsKey(name)) {
					tpl.assign("BTNCLASS", classOverrides.get(name));
				} else {
					tpl.assign("BTNCLASS", btnclass);
				}
				if (titleOverrides.containsKey(name)) {
					tpl.assign("BTNTEXT", titleOverrides.get(name));
				} else {
					// The title key is passed both as the lookup string and as the fallback, and
					// "title_toggled" is used when the button is toggled.
					tpl.assign("BTNTEXT", (!toggled
						? SyncEngine.localizeString(ctx,
							button.optString("title"), button.optString("title"),
							context)
						: SyncEngine.localizeString(ctx, button.optString("title_toggled"),
							button.optString("title_toggled"), context)));
				}
				// Each parse emits one button from the values assigned just above.
				tpl.parse("main.sidebar.sidebar_button");
			}
		}

		// BTNCLASS is then cleared, so a later block does not inherit the last button's class.
		tpl.parse("main.sidebar");

		// Clear button class
		tpl.assign("BTNCLASS", "");
	}

	/**
	 * Calls getSidebarButtons, which rebuilds the shared map, and returns null when the button is
	 * not shown for this template.
	 */
	public String getButtonTitle(String button, boolean toggled, String context) {
		final JSONObject sidebar_button = this.getSidebarButtons().get(button);
		return (sidebar_button == null) ? null : SyncEngine.localizeString(ctx,
			(toggled)? sidebar_button.optString("title_toggled") : sidebar_button.optString("title"),
			sidebar_button.optString((toggled)? "title_toggled" : "title"),
			context
		);
	}
	
	public void toggleButton(String button, boolean on, String context) {
		toggleItem(button, getButtonTitle(button, on, context), on);
	}
	
	public void toggleItem(String button, String text, boolean up) {
		// For example, ("share", true, "Shared") becomes Template.toggleSidebarItem("share", true,
		// "Shared");
		String js = "Template.toggleSidebarItem(\"" + escapeJs(button) + "\", " + up + ", \"" + escapeJs(text) +"\");";
		executeJavascript(js);
	}

	/**
	 * Escape a value for use inside a double-quoted JavaScript string literal.
	 */
	private static String escapeJs(String value) {
		// The caller wraps this in quotes, so a null value arrives in JavaScript as the text null.
		if (value == null) {
			return "null";
		}
		// Backslashes are doubled first so that the backslashes added by later replacements are
		// not doubled again; for example, a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Get the URL for a sidebar button.
	 *
	 * @param key				The button key to get the URL for
	 */
	protected String getButtonUrl(String key) {
		String url;
		
		if (urlOverrides.containsKey(key)) {
			url = urlOverrides.get(key);
		} else {
			// The scheme comes from SyncEngine, and each known key appends a path and, for most
			// keys, a query.
			url = SyncEngine.urlscheme(ctx) + "://";
			if ("add_favorite".equals(key)) {
				url += "toggleBookmark?" + templateName + "={SERVERID}";
			} else if ("mark_visited".equals(key)) {
				url += "toggleVisit?" + templateName + "={SERVERID}";
			} else if ("edit_notes".equals(key)) {
				
				url += "notes?" + templateName + "={SERVERID}";
			} else if ("add_schedule_session".equals(key) || "add_schedule".equals(key)) {
				url += "addToSchedule?" + templateName + "={SERVERID}";
			} else if ("person_address".equals(key)) {
				url += "addPersonToContacts?" + templateName + "={SERVERID}";
			} else if ("friend_schedule".equals(key)) {
				url += "friendSchedule?" + templateName + "={SERVERID}";
			} else if ("friend_notes".equals(key)) {
				url += "friendNotes?" + templateName + "={SERVERID}";
			} else if ("friend_remove".equals(key)) {
				url += "friendRemove?" + templateName + "={SERVERID}";
			} else if ("friend_message".equals(key)) {
				url += "friendMessage?" + templateName + "={SERVERID}";
			} else if ("friend_address".equals(key)) {
				url += "friendAddress?" + templateName + "={SERVERID}";
			} else if ("rate_exhibitor".equals(key)) {
				url += "rateExhibitor?" + templateName + "={SERVERID}";
			} else if ("session_add_calendar".equals(key)) {
				url += "sessionAddCalendar?" + templateName + "={SERVERID}";
			} else if ("rate_session".equals(key)) {
				url += "rateSession?" + templateName + "={SERVERID}";
			} else if ("rate_speaker".equals(key)) {
				url += "rateSpeaker?" + templateName + "={SERVERID}";
			} else if ("session_remove_calendar".equals(key)) {
				url += "sessionRemoveCalendar?" + templateName + "={SERVERID}";
			} else if ("get_directions".equals(key)) {
				url += "getDirections?" + templateName + "={SERVERID}";
			} else if ("session_checkin".equals(key)) {
				url += "sessionCheckin?" + templateName + "={SERVERID}";
			} else if ("request_meeting".equals(key)) {
				// This URL carries no query and so has no variable to replace.
				url += "requestMeeting";
			} else if ("survey".equals(key)) {
				url += "survey?" + templateName + "={SERVERID}";
			} else if ("share".equals(key)) {
				url += "share?" + templateName + "={SERVERID}";
			} else if ("session_ars".equals(key)) {
				url += "ars?" + templateName + "={SERVERID}";
			} else {
				// Unmatched keys get "#", with no scheme.
				url = "#";
			}
		}
		
		// Replace any URL variables that may be present
		Iterator it = urlVariables.keySet().iterator();
		while (it.hasNext()) {
            String variable = (String) it.next();
			// The braces are escaped because replaceAll treats its search string as a regular
			// expression.
			String search = "\\{" + variable + "\\}";
			String replace = urlVariables.get(variable);
			// Replaces every occurrence, not just the first.
			url = url.replaceAll(search, replace);
		}
		return url;
	}
}
