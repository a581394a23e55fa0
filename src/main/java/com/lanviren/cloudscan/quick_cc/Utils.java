/*
 * Small helpers: converting dp to pixels for the current display, and reading from a SQLite pathes
 * table every dir value that contains a given package string.
 */
package com.lanviren.cloudscan.quick_cc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;

import java.util.ArrayList;

public class Utils {
	public static int dp2px(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
				.getResources().getDisplayMetrics()));
	}
	/**
	 * The package text is bound as a query argument inside % wildcards, so any row whose dir
	 * contains it matches, and % or _ inside mpack also act as wildcards. Returns an empty list
	 * when no row matches.
	 */
	public static ArrayList<String> fetchAllPaths(SQLiteDatabase mdb, String mpack){
		ArrayList<String> mPaths=new ArrayList<String>();
		String sql = "select * from pathes where dir like ?";
		Cursor cursor = mdb.rawQuery(sql, new String[] { "%" + mpack + "%" });
        while(cursor.moveToNext()) {
            String dir = cursor.getString(cursor.getColumnIndex("dir"));
            System.out.println("dir:"+dir);
            mPaths.add(dir);
        }
        cursor.close();
		return mPaths;
	}
	
}
