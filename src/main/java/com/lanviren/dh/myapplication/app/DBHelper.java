/*
 * Opens one SQLite file through a single lazily created helper, so every caller shares the same
 * helper. onCreate makes the apk table and the scan history table when the file is first created.
 * onUpgrade does nothing, so raising DATABASE_VERSION alone would leave existing tables as they
 * are.
 */
package com.lanviren.dh.myapplication.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one helper of the scan database. The columns follow the order of DBManager's
 * "INSERT ... VALUES(null, ?, ...)" statements.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "cloudscan.db";
	private static final int DATABASE_VERSION = 1;
	private static DBHelper instance = null;

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null)
			instance = new DBHelper(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The Apk boolean flags are stored as INTEGER columns and the icon bytes as a BLOB; IF NOT
		// EXISTS makes a repeated create harmless.
		db.execSQL("CREATE TABLE IF NOT EXISTS apks_table (id INTEGER PRIMARY KEY AUTOINCREMENT, apk_md5 TEXT, apk_sha1 TEXT, "
				+ "apk_path TEXT, package_name TEXT, processed INTEGER, uploaded INTEGER, is_virus INTEGER, is_extern INTEGER, "
				+ "apk_name TEXT, apk_icon BLOB, description TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS scan_history_table (id INTEGER PRIMARY KEY AUTOINCREMENT, scan_time INTEGER, "
				+ "apk_md5 TEXT, apk_sha1 TEXT, package_name TEXT, apk_name TEXT, apk_icon BLOB, description TEXT, "
				+ "is_extern INTEGER, virus_no INTEGER, virus_total INTEGER, processed INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
