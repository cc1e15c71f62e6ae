package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the spoken parts of a list row (texts, bookmark state, adornments) and sets them as the
 * row view's content description on complete().
 */
public class ContentDescriptionManager {
	private final Context ctx;
	private final View view;
	private final List<String> parts = new ArrayList<String>();

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}

	public void add(String text) {
		// Null and empty texts are dropped, so no empty part leaves a doubled ", " in the
		// description.
		if (text != null && text.length() > 0) {
			parts.add(text);
		}
	}

	public void addLocalized(String key) {
		// The key is its own fallback text when no translation exists.
		add(SyncEngine.localizeString(ctx, key, key));
	}

	public void addBookmarked() {
		addLocalized("Bookmarked");
	}

	public void addNotBookmarked() {
		addLocalized("Not Bookmarked");
	}

	public void addVideoAdornment() {
		addLocalized("Has Video");
	}

	public void addHandoutAdornment() {
		addLocalized("Has Handouts");
	}

	public void addEventAdornment() {
		addLocalized("Has Events");
	}

	/**
	 * complete() does not clear, so parts pile up; clear before describing another row.
	 */
	public void clear() {
		parts.clear();
	}

	/** Sets the collected parts, comma separated, as the view's content description. */
	public void complete() {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(part);
		}
		view.setContentDescription(sb.toString());
	}
}
