/*
 * Exposes one SQLite table, images, with columns uid, url, seq and ctg, through a ContentProvider.
 * A static UriMatcher maps the "images" path to TABLE and "images/#" to ROW. query accepts both,
 * insert, update and delete only TABLE, and any other URI throws IllegalArgumentException.
 * onCreate only builds the helper, so the database file is opened, and the table created, on the
 * first call that asks for it.
 */
package com.cybetor.beauty;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DBContentProvider extends ContentProvider {
	private static final UriMatcher sUriMatcher;

	private static final String DATABASE_NAME = "aurora_img.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * uid is the autoincrement key, the id that insert appends to the returned URI.
	 */
	private static final String CREATE_IMAGES_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ "images"
			+ "(uid integer primary key autoincrement,url text,seq integer,ctg integer)";

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// TABLE matches the whole table, ROW a single row by numeric id.
		sUriMatcher.addURI("com.cybetor.beauty.storage", "images", Provider.BeautyImage.TABLE);
		sUriMatcher.addURI("com.cybetor.beauty.storage", "images" + "/#", Provider.BeautyImage.ROW);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_IMAGES_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.beginTransaction();
			
			db.endTransaction();
		}

	}

	private DatabaseHelper mDBHelper;

	@Override
	public boolean onCreate() {
		mDBHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c;

		switch (sUriMatcher.match(uri)) {
		// ROW is handled exactly like TABLE: the id in the URI is not added to the query, so only
		// the selection filters rows.
		case Provider.BeautyImage.ROW:
		case Provider.BeautyImage.TABLE:
			qb.setTables("images");

			// The first call creates the database and runs DatabaseHelper.onCreate.
			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (sUriMatcher.match(uri)) {
		case Provider.BeautyImage.TABLE: {
			String table = "images";

			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			long rawid = db.insert(table, null, values);
			// SQLiteDatabase.insert returns -1 on failure; on success the id is appended, e.g. id
			// 7 on the images URI gives images/7.
			if (rawid > 0) {
				return ContentUris.withAppendedId(uri, rawid);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String deleteWhere, String[] whereArgs) {
		switch (sUriMatcher.match(uri)) {
		case Provider.BeautyImage.TABLE: {
			String table = "images";

			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			// Returns the number of rows removed; a null where clause removes every row.
			return db.delete(table, deleteWhere, whereArgs);
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String updateWhere,
			String[] whereArgs) {
		switch (sUriMatcher.match(uri)) {
		case Provider.BeautyImage.TABLE: {
			String table = "images";

			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			return db.update(table, values, updateWhere, whereArgs);
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
