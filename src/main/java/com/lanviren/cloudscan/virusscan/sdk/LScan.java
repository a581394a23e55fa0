package com.lanviren.cloudscan.virusscan.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

//the scan sdk for the local bw list
public class LScan {
	private SQLiteDatabase db;
	public LScan(Context ctx){
		db = SQLiteDatabase.openOrCreateDatabase(
			ctx.getFilesDir().toString() + "/troj_lsts.db", null);
	}

	//return the desc of the matching bw entry, or "".
	public String Scan(String sha) {
		String queryStr = "SELECT * FROM bw where sha = ?";
		Cursor bwCur = db.rawQuery(queryStr, new String[] { sha });
		try {
			if (bwCur.moveToNext()){
				return bwCur.getString(bwCur.getColumnIndex("desc"));
			} else
				return "";
		} finally {
			bwCur.close();
		}
	}
	
}
