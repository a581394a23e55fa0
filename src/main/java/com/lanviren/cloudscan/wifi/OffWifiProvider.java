/*
 * Serves the offline_wifi table through content URIs. Each call passes its URI through a two-entry
 * sUriMatcher to get the table name, then works on the database opened by dbHelper. onCreate has
 * to run first so that dbHelper is set; each operation opens the file through getWritableDatabase,
 * creating it on first use. Insert, update and delete take the caller's values and where clause
 * unchanged, and only query adds its own filter.
 */
package com.lanviren.cloudscan.wifi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider for offline_wifi under Provider.WifiAuthority, kept in its own file,
 * offline_wifi.db. As in LocalDBProvider, only query accepts the table/<id> form, and reads that one
 * row; other operations throw for it.
 */
public class OffWifiProvider extends ContentProvider{
	
	private DatabaseHelper dbHelper;
	/**
	 * Kept separate from local_db.db, so the two providers share no connection and no schema
	 * version.
	 */
	private static final String DATABASE_NAME = "offline_wifi.db";
	private static final int DATABASE_VERSION = 1;
	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(Provider.WifiAuthority, Provider.OfflineWifi.TABLE_NAME,
				Provider.OfflineWifi.TABLE);
		sUriMatcher.addURI(Provider.WifiAuthority, Provider.OfflineWifi.TABLE_NAME + "/#",
				Provider.OfflineWifi.ROW);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper{
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates offline_wifi from CREATE_TABLE_SQL when the helper first makes the file; its
			// id column is the key used by query's row filter.
			db.execSQL(CREATE_TABLE_SQL);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.beginTransaction();
			
			db.endTransaction();
		}
	}
	
	@Override
	public boolean onCreate() {
		// Builds only the helper; the database stays closed until an operation needs it.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String deleteWhere, String[] whereArgs) {
		String tableName=null;
		switch (sUriMatcher.match(uri)) {
		case Provider.OfflineWifi.TABLE:
			tableName = Provider.OfflineWifi.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.delete(tableName,deleteWhere,whereArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = null;
		// No null-column hack is used, so an empty values set makes the insert fail and end in the
		// SQLException below.
		String nullColumn = null;
		switch (sUriMatcher.match(uri)) {
		case Provider.OfflineWifi.TABLE:
			tableName = Provider.OfflineWifi.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rawid = db.insert(tableName, nullColumn , values);
		if (rawid > 0) {
			return ContentUris.withAppendedId(uri, rawid);
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setStrict(true);
		switch (sUriMatcher.match(uri)) {
		case Provider.OfflineWifi.TABLE:
		case Provider.OfflineWifi.ROW:
			query.setTables(Provider.OfflineWifi.TABLE_NAME);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Compares against ROW directly rather than by parity. For offline_wifi/5 with selection
		// "FLAG=1", the where becomes "(FLAG=1) AND (id=?)" and "5" is appended as the last
		// argument.
		if (sUriMatcher.match(uri) == Provider.OfflineWifi.ROW) {
			selection = DatabaseUtils.concatenateWhere(selection, "id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return query.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String updateWhere,
			String[] whereArgs) {
		String tableName = null;
		// Row URIs fall to default and throw; a single row is updated by putting its id in
		// updateWhere.
		switch (sUriMatcher.match(uri)) {
		case Provider.OfflineWifi.TABLE:
			tableName = Provider.OfflineWifi.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(tableName, values, updateWhere, whereArgs);
	}

	/**
	 * CREATE TABLE IF NOT EXISTS offline_wifi(
	 * id integer primary key autoincrement,
	 * LONGITUDE real,
	 * LATIDUDE real,
	 * AP_TYPE text,
	 * AP_CHARGE text,
	 * SSID text,
	 * BSSID text,
	 * PASSWORD text, 
	 * BUSINESS_ADDR text,
	 * BUSINESS_INFO text,
	 * FLAG integer,
	 * LASTQUERY text);
	 */
	
	private static final String CREATE_TABLE_SQL =
		      "CREATE TABLE IF NOT EXISTS offline_wifi(id integer primary key autoincrement,"
		        + "LONGITUDE real," // longitude
		        + "LATIDUDE real," // latitude
		        + "AP_TYPE text," // ap type
		        + "AP_CHARGE text,"
		        + "SSID text," //SSID
		        + "BSSID text," //BSSID
		        + "PASSWORD text, " //PWD
		        + "BUSINESS_ADDR text," // ap addr
		        + "BUSINESS_INFO text," //business info
		        + "FLAG integer,"
		        + "LASTQUERY text);";//last query time
	
}
