/*
 * Holds the data for one tab: an internal name, a title, an optional image given either as a
 * drawable resource id or as an image URL, and a badge count. A TextView can be kept so the badge
 * can be updated.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.database.Cursor;
import android.widget.TextView;

public class Tab {
	public String name;
	public String title;
	/**
	 * Boxed, so it stays null when the tab has no drawable image.
	 */
	public Integer imgDrawable;
	public String imgUrl;
	public int badge = 0;
	public TextView badgeTextView;

	public Tab() {
		
	}
	
	/**
	 * Reads column 0 as the name and column 1 as the title from the cursor's current row, so the
	 * cursor must already point at a row.
	 */
	public Tab(Cursor cursor) {
		this.name = cursor.getString(0);
		this.title = cursor.getString(1);
	}

	public Tab(String name, String title) {
		this.name = name;
		this.title = title;
	}

	public Tab(String name, String title, int image) {
		this(name, title, image, 0);
	}

	public Tab(String name, String title, int image, int badge) {
		this.name = name;
		this.title = title;
		this.imgDrawable = image;
		this.badge = badge;
	}

	public Tab(String name, String title, String image) {
		this.name = name;
		this.title = title;
		this.imgUrl = image;
	}
}
