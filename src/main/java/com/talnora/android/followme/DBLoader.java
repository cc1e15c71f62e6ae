package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens an SQLite file by its path (an absolute path, or a name in the app's databases folder).
 * The show database arrives complete from the server and is replaced as a whole, so there is no
 * schema to create or upgrade here; callers that need tables create them themselves.
 */
public class DBLoader extends SQLiteOpenHelper {

	public DBLoader(Context ctx, String path) {
		// Version 1: a file whose user_version is 0 goes through onCreate, which leaves it as it
		// is, and is then marked version 1.
		super(ctx, path, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// the file already holds its tables (see the class comment)
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// a new show database replaces the file instead of upgrading it
	}
}
