/*
 * SQLite helper for the package-paths database at schema version 1. Its onCreate and onUpgrade
 * leave the schema untouched.
 */
package com.lanviren.cloudscan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {

	private static final String TAG = "DBManager";
	private static final String dbFileName = "mypkg_paths.db";
	private static SQLiteDatabase mDB = null;
	private static DBManager mDBMan = null;

	private static final int DATABASE_VERSION = 1;

	private Context ctx;

	public DBManager(Context context) {
		super(context, dbFileName, null, DATABASE_VERSION);
		ctx = context;
	}

	/**
	 * The first call builds a static helper from this instance's context. Each call then opens a
	 * writable database, stores it in the shared static mDB and returns it.
	 */
	public SQLiteDatabase getInstance() {
		if (mDBMan == null) 
			mDBMan = new DBManager(ctx);
		
		mDB = mDBMan.getWritableDatabase();
		
		return mDB;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}
}
