/*
 * Exposes nine tables of the local_db.db SQLite file as content URIs under
 * Provider.LocalAuthority. Each call first resolves its URI through the shared static sUriMatcher
 * to a table name. It then opens the database through dbHelper and hands the caller's arguments to
 * SQLiteDatabase or SQLiteQueryBuilder. onCreate must have run to set dbHelper before any data
 * operation, and the file itself is opened or created lazily by the first getWritableDatabase
 * call. delete, insert and update accept only the bare table path, while query also takes
 * table/<id> and narrows the result to that row.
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

public class LocalDBProvider extends ContentProvider{
	
	/**
	 * Set once in onCreate and shared by all operations; SQLiteOpenHelper caches the database it
	 * opens and returns that instance on later getWritableDatabase calls.
	 */
	private DatabaseHelper dbHelper;
	private static final String DATABASE_NAME = "local_db.db";
	/**
	 * Passed to the helper; raising it makes SQLiteOpenHelper call onUpgrade for an existing file
	 * instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final UriMatcher sUriMatcher;
	static {
		// Each table is registered twice: the bare name maps to its odd TABLE code and name/# to
		// its even ROW code. Because # matches only a numeric segment, logged_wifi gives 9 and
		// logged_wifi/42 gives 10. logged_wifi/abc gives NO_MATCH (-1), which every data operation
		// rejects with IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.AccountInfo.TABLE_NAME,
				Provider.AccountInfo.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.AccountInfo.TABLE_NAME + "/#",
				Provider.AccountInfo.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.DeviceInfo.TABLE_NAME,
				Provider.DeviceInfo.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.DeviceInfo.TABLE_NAME + "/#",
				Provider.DeviceInfo.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.DeviceStatus.TABLE_NAME,
				Provider.DeviceStatus.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.DeviceStatus.TABLE_NAME + "/#",
				Provider.DeviceStatus.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.LocalSharedWifi.TABLE_NAME,
				Provider.LocalSharedWifi.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.LocalSharedWifi.TABLE_NAME + "/#",
				Provider.LocalSharedWifi.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.LoggedWifi.TABLE_NAME,
				Provider.LoggedWifi.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.LoggedWifi.TABLE_NAME + "/#",
				Provider.LoggedWifi.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.MyInviter.TABLE_NAME,
				Provider.MyInviter.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.MyInviter.TABLE_NAME + "/#",
				Provider.MyInviter.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.MyShared.TABLE_NAME,
				Provider.MyShared.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.MyShared.TABLE_NAME + "/#",
				Provider.MyShared.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.OftenArea.TABLE_NAME,
				Provider.OftenArea.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.OftenArea.TABLE_NAME + "/#",
				Provider.OftenArea.ROW);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.ScanedWifi.TABLE_NAME,
				Provider.ScanedWifi.TABLE);
		sUriMatcher.addURI(Provider.LocalAuthority, Provider.ScanedWifi.TABLE_NAME + "/#",
				Provider.ScanedWifi.ROW);
	}
	
	/**
	 * Opens or creates local_db.db on demand; SQLiteOpenHelper calls onCreate only when the file
	 * has no schema version yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs inside the helper's own first-open transaction, so an exception here rolls back
			// both the schema and the version stamp.
			db.execSQL(CREATE_TABLE_LOGGED_WIFI_SQL);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.beginTransaction();
			
			db.endTransaction();
		}
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; no database file is opened until the first query, insert, update
		// or delete calls getWritableDatabase.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String deleteWhere, String[] whereArgs) {
		String tableName=null;
		// Only bare table URIs are accepted; a table/<id> URI has a ROW code, falls to default and
		// throws, so a single row is removed by naming its id in deleteWhere.
		switch (sUriMatcher.match(uri)) {
		case Provider.AccountInfo.TABLE:
			tableName = Provider.AccountInfo.TABLE_NAME;
			break;
		case Provider.DeviceInfo.TABLE:
			tableName = Provider.DeviceInfo.TABLE_NAME;
			break;
		case Provider.DeviceStatus.TABLE:
			tableName = Provider.DeviceStatus.TABLE_NAME;
			break;
		case Provider.LocalSharedWifi.TABLE:
			tableName = Provider.LocalSharedWifi.TABLE_NAME;
			break;
		case Provider.LoggedWifi.TABLE:
			tableName = Provider.LoggedWifi.TABLE_NAME;
			break;
		case Provider.MyInviter.TABLE:
			tableName = Provider.MyInviter.TABLE_NAME;
			break;
		case Provider.MyShared.TABLE:
			tableName = Provider.MyShared.TABLE_NAME;
			break;
		case Provider.OftenArea.TABLE:
			tableName = Provider.OftenArea.TABLE_NAME;
			break;
		case Provider.ScanedWifi.TABLE:
			tableName = Provider.ScanedWifi.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null deleteWhere matches every row of the table.
		return db.delete(tableName,deleteWhere,whereArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = null;
		// Stays null, so no null-column hack is used: an empty or null values set makes
		// SQLiteDatabase.insert fail, return -1 and reach the SQLException below.
		String nullColumn = null;
		switch (sUriMatcher.match(uri)) {
		case Provider.AccountInfo.TABLE:
			tableName = Provider.AccountInfo.TABLE_NAME;
			break;
		case Provider.DeviceInfo.TABLE:
			tableName = Provider.DeviceInfo.TABLE_NAME;
			break;
		case Provider.DeviceStatus.TABLE:
			tableName = Provider.DeviceStatus.TABLE_NAME;
			break;
		case Provider.LocalSharedWifi.TABLE:
			tableName = Provider.LocalSharedWifi.TABLE_NAME;
			break;
		case Provider.LoggedWifi.TABLE:
			tableName = Provider.LoggedWifi.TABLE_NAME;
			break;
		case Provider.MyInviter.TABLE:
			tableName = Provider.MyInviter.TABLE_NAME;
			break;
		case Provider.MyShared.TABLE:
			tableName = Provider.MyShared.TABLE_NAME;
			break;
		case Provider.OftenArea.TABLE:
			tableName = Provider.OftenArea.TABLE_NAME;
			break;
		case Provider.ScanedWifi.TABLE:
			tableName = Provider.ScanedWifi.TABLE_NAME;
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
		// Unlike the other operations, ROW codes are accepted here: both codes of a table select
		// the same table, and the row restriction is added after the switch.
		switch (sUriMatcher.match(uri)) {
		case Provider.AccountInfo.TABLE:
		case Provider.AccountInfo.ROW:
			query.setTables(Provider.AccountInfo.TABLE_NAME);
			break;
		case Provider.DeviceInfo.TABLE:
		case Provider.DeviceInfo.ROW:
			query.setTables(Provider.DeviceInfo.TABLE_NAME);
			break;
		case Provider.DeviceStatus.TABLE:
		case Provider.DeviceStatus.ROW:
			query.setTables(Provider.DeviceStatus.TABLE_NAME);
			break;
		case Provider.LocalSharedWifi.TABLE:
		case Provider.LocalSharedWifi.ROW:
			query.setTables(Provider.LocalSharedWifi.TABLE_NAME);
			break;
		case Provider.LoggedWifi.TABLE:
		case Provider.LoggedWifi.ROW:
			query.setTables(Provider.LoggedWifi.TABLE_NAME);
			break;
		case Provider.MyInviter.TABLE:
		case Provider.MyInviter.ROW:
			query.setTables(Provider.MyInviter.TABLE_NAME);
			break;
		case Provider.MyShared.TABLE:
		case Provider.MyShared.ROW:
			query.setTables(Provider.MyShared.TABLE_NAME);
			break;
		case Provider.OftenArea.TABLE:
		case Provider.OftenArea.ROW:
			query.setTables(Provider.OftenArea.TABLE_NAME);
			break;
		case Provider.ScanedWifi.TABLE:
		case Provider.ScanedWifi.ROW:
			query.setTables(Provider.ScanedWifi.TABLE_NAME);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// ROW codes are even (TABLE + 1): the id in the path selects that one row.
		if (sUriMatcher.match(uri) % 2 == 0) {
			selection = DatabaseUtils.concatenateWhere(selection, "id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// groupBy and having are not used; sortOrder passes through unchanged, so Provider's
		// DEFAULT_ORDER applies only if the caller supplies it.
		return query.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String updateWhere,
			String[] whereArgs) {
		String tableName = null;
		// As in delete, only bare table URIs are accepted; to change one row the caller puts its
		// id in updateWhere.
		switch (sUriMatcher.match(uri)) {
		case Provider.AccountInfo.TABLE:
			tableName = Provider.AccountInfo.TABLE_NAME;
			break;
		case Provider.DeviceInfo.TABLE:
			tableName = Provider.DeviceInfo.TABLE_NAME;
			break;
		case Provider.DeviceStatus.TABLE:
			tableName = Provider.DeviceStatus.TABLE_NAME;
			break;
		case Provider.LocalSharedWifi.TABLE:
			tableName = Provider.LocalSharedWifi.TABLE_NAME;
			break;
		case Provider.LoggedWifi.TABLE:
			tableName = Provider.LoggedWifi.TABLE_NAME;
			break;
		case Provider.MyInviter.TABLE:
			tableName = Provider.MyInviter.TABLE_NAME;
			break;
		case Provider.MyShared.TABLE:
			tableName = Provider.MyShared.TABLE_NAME;
			break;
		case Provider.OftenArea.TABLE:
			tableName = Provider.OftenArea.TABLE_NAME;
			break;
		case Provider.ScanedWifi.TABLE:
			tableName = Provider.ScanedWifi.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the count of rows changed; a null updateWhere applies the values to every row.
		return db.update(tableName, values, updateWhere, whereArgs);
	}

	/**
	 * Schema for logged_wifi; id is the column that query's id=? filter relies on, and IF NOT
	 * EXISTS turns the statement into a no-op when the table already exists.
	 */
	private static final String CREATE_TABLE_LOGGED_WIFI_SQL =
		      "CREATE TABLE IF NOT EXISTS logged_wifi(id integer primary key autoincrement,"
		        + "ssid text," //SSID
		        + "bssid text," //BSSID
		        + "password text," //PWD
		        + "longitude real," //GPS
		        + "latitude real," //GPS
		        + "flag integer,"
		        + "updatetime text);"; //update
}
