/*
 * SQLite helper for bspdata.db at schema version 1. The first open creates every table named in
 * TABLES, each with a path primary key and a text value. open() must be called before db or the
 * clear methods are used, and other classes in the package run their statements through that same
 * field.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// the player's stored data: a table each, rows keyed by the media file's path
public class ResumePositionStore extends SQLiteOpenHelper
{
	public static final String DB_NAME = "bspdata.db";
	/**
	 * CleanupTask walks this array, so a table added here is also checked for missing files.
	 */
	static final String[] TABLES = {"positions", "tracks", "states", "history"};
	SQLiteDatabase db;

	public ResumePositionStore(Context ctx)
	{
		super(ctx, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A path primary key allows one row per media file in each table.
		for(String table : TABLES)
			db.execSQL("CREATE TABLE " + table + " (path TEXT PRIMARY KEY, val TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public void open()
	{
		db = getWritableDatabase();
	}

	public void clearPositions()
	{
		db.delete("positions", null, null);
	}

	public void clearTrackSettings()
	{
		db.delete("tracks", null, null);
	}

	public void clearMediaStates()
	{
		db.delete("states", null, null);
	}
}
