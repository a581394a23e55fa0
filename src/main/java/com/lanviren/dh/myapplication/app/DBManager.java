/*
 * Stores scanned APK records and per-scan virus history in the SQLite database that DBHelper
 * provides, over one connection held in static fields and opened by the first DBManager built.
 * Batch writers take a nested map of group key, then inner key, then Apk list, and run inside a
 * transaction; readers walk a full-table cursor and rebuild Apk or SCResult objects from named
 * columns. Every public method calls openDB first, which only checks that the connection exists,
 * and closeDB, which leaves it open. History rows that share one scan_time form one scan, read
 * back newest first.
 */
package com.lanviren.dh.myapplication.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBManager {
	private final static String APKS_TABLE_NAME = "apks_table";
	private final static String SCAN_HISTOY_TABLE_NAME = "scan_history_table";
	/**
	 * Static, so every DBManager shares one helper and one writable database; later constructors
	 * reuse them even when given a different Context.
	 */
	private static DBHelper  helper = null;
	private static SQLiteDatabase db = null;
	final String tag = "DBManager";
	public DBManager(Context context){
		Log.i(tag, "dbmanager,context:"+context);
		if(helper == null){
			helper = DBHelper.getInstance(context);
			db = helper.getWritableDatabase();
		}
	}
	
	/**
	 * Upserts the non-external APKs of a scan in one transaction: a new md5 is inserted, a known
	 * md5 is updated only when its virus flag is newly set or its processed or uploaded flag
	 * changed, and anything else is left as stored.
	 */
	public void addApksTable(Map<String, Map<String,ArrayList<Apk>>> obj){
		openDB();
		db.beginTransaction();
		try{
			Map<String, ArrayList<Apk>> mapks;
			ArrayList<Apk> al;
			for(String key1 : obj.keySet()){
				mapks = obj.get(key1);
				for(String key2 : mapks.keySet()){
					al = (ArrayList<Apk>)mapks.get(key2);
					for(int i=0;i<al.size();i++){
						Apk apk = al.get(i);
						if(!apk.is_extern){
							// Reads through the same connection inside the open transaction, so a
							// row inserted earlier in this loop is found and a second Apk with
							// that md5 is not inserted again.
							Apk query_apk = query(APKS_TABLE_NAME,apk.apk_md5); 
							// The eleven values follow the table's column order after the leading
							// null. Example: stored is_virus 1 and processed 0 against incoming
							// is_virus 0 and processed 1 takes the update branch on processed,
							// keeps is_virus true with the stored description, and writes
							// processed 1.
							if(query_apk == null)
								db.execSQL("INSERT INTO "+APKS_TABLE_NAME + " VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
										new Object[]{apk.apk_md5,apk.apk_sha1,apk.apk_path,apk.package_name,apk.processed?1:0,apk.uploaded?1:0,apk.is_virus?1:0,apk.is_extern?1:0,apk.apk_name,apk.apk_icon,apk.description});
							else if((!query_apk.is_virus && apk.is_virus) || (query_apk.processed != apk.processed) || (query_apk.uploaded != apk.uploaded)){
								// a stored verdict stays, with its description
								if(query_apk.is_virus){
									apk.is_virus = true;
									apk.description = query_apk.description;
								}
								updateVirus(apk);
							}
							
						}
					}
				}
			}
			
			// Without this mark endTransaction rolls back; an exception thrown in the loop skips
			// it, so none of the batch's rows are kept.
			db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
				closeDB();
			}
	}
	/**
	 * Rewrites the verdict, description and both flags of every row with this md5; no row is
	 * created when none matches.
	 */
	public void updateVirus(Apk a){
		openDB();
		ContentValues cv = new ContentValues();
		cv.put("is_virus", a.is_virus?1:0);
		cv.put("description", a.description);
		cv.put("processed", a.processed?1:0);
		cv.put("uploaded", a.uploaded?1:0);
		db.update(APKS_TABLE_NAME, cv, "apk_md5 = ?", new String[]{String.valueOf(a.apk_md5)});
		closeDB();				
	}
	
	public void deleteApk(String apk_md5){
		openDB();
		// SQLite treats == as =, so this removes every row with the md5.
		db.delete(APKS_TABLE_NAME,"apk_md5 == ?",new String[]{apk_md5});
		closeDB();		
	}
	
	public void deleteApkByPackage(String packagename){
		openDB();
		db.delete(APKS_TABLE_NAME,"package_name == ?",new String[]{packagename});
		closeDB();		
	}
	
	/**
	 * Inserts without checking for an existing md5 and, unlike addApksTable, also stores external
	 * APKs.
	 */
	public void insertApk(Apk a){
		openDB();
		ContentValues cv = new ContentValues();
		cv.put("is_virus", a.is_virus?1:0);
		cv.put("description", a.description);
		cv.put("apk_md5", a.apk_md5);
		cv.put("apk_sha1", a.apk_sha1);
		cv.put("apk_path", a.apk_path);
		cv.put("package_name", a.package_name);
		cv.put("processed", a.processed);
		cv.put("uploaded", a.uploaded);
		cv.put("apk_name", a.apk_name);
		cv.put("apk_icon", a.apk_icon);
		cv.put("is_extern", a.is_extern?1:0);
		db.insert(APKS_TABLE_NAME, null, cv);
		closeDB();		
	}
	
	
	/**
	 * Scans every row of the table in Java and returns the first whose apk_md5 equals md5, or null
	 * when none does; md5 must be non-null or equals throws.
	 */
	public Apk query(String table, String md5){
		Apk a = null;
		openDB();
		Cursor c = queryTheCursor(table);
		while(c.moveToNext()){
			if(md5.equals(c.getString(c.getColumnIndex("apk_md5")))){
				a = new Apk();
				a.apk_md5 = md5;
				a.apk_sha1 =  c.getString(c.getColumnIndex("apk_sha1"));
				a.apk_path = c.getString(c.getColumnIndex("apk_path"));
				a.package_name = c.getString(c.getColumnIndex("package_name"));
				a.description = c.getString(c.getColumnIndex("description"));
				a.processed = (c.getInt(c.getColumnIndex("processed")) == 0 ? false : true);
				a.uploaded = (c.getInt(c.getColumnIndex("uploaded")) == 0 ? false : true);
				a.is_virus = (c.getInt(c.getColumnIndex("is_virus")) == 0 ? false : true);
				a.is_extern = (c.getInt(c.getColumnIndex("is_extern")) == 0 ? false : true);
				a.apk_name = c.getString(c.getColumnIndex("apk_name"));
				a.apk_icon = c.getBlob(c.getColumnIndex("apk_icon"));
				break;
			}
		}
		c.close();
		closeDB();
		return a;		
	}
	
	/**
	 * Returns every row as an Apk without path, package name or icon. uploaded and processed count
	 * as true only when stored as 1, while is_virus and is_extern count any nonzero value as true.
	 */
	public List<Apk> queryall(String table){
		List<Apk> apks = new ArrayList<Apk>();
		Apk a;
		openDB();
		Cursor c = queryTheCursor(table);
		while (c.moveToNext()){
			a = new Apk();
			a.apk_name = c.getString(c.getColumnIndex("apk_name"));
			a.apk_md5 = c.getString(c.getColumnIndex("apk_md5"));
			a.apk_sha1 = c.getString(c.getColumnIndex("apk_sha1"));
			a.uploaded = (c.getInt(c.getColumnIndex("uploaded")) == 1 ? true : false);
			a.processed = (c.getInt(c.getColumnIndex("processed")) == 1 ? true : false);
			a.is_virus = (c.getInt(c.getColumnIndex("is_virus")) == 0 ? false : true);
			a.description = c.getString(c.getColumnIndex("description"));
			a.is_extern = (c.getInt(c.getColumnIndex("is_extern")) == 0 ? false : true);
			apks.add(a);
		}
		c.close();
		closeDB();
		return apks;		
	}
	
	/**
	 * Maps md5+sha1 to a fresh one-element list for each non-external row; a later row with a
	 * repeated key replaces the earlier one.
	 */
	public Map<String,ArrayList<Apk>> queryInstalledApks(String table){
		Map<String, ArrayList<Apk>> apks = new HashMap<String, ArrayList<Apk>>();
		Apk a;
		ArrayList<Apk> al;
		int is_extern;
		openDB();
		Cursor c = queryTheCursor(table);
		while(c.moveToNext()){
			is_extern = c.getInt(c.getColumnIndex("is_extern"));
			if( is_extern == 1)
				continue;
			a = new Apk();
			al = new ArrayList<Apk>();
			a.apk_md5 = c.getString(c.getColumnIndex("apk_md5"));
			a.apk_sha1 = c.getString(c.getColumnIndex("apk_sha1"));
			a.apk_path = c.getString(c.getColumnIndex("apk_path"));
			a.package_name = c.getString(c.getColumnIndex("package_name"));
			a.processed = (c.getInt(c.getColumnIndex("processed")) == 0 ? false : true);
			a.uploaded = (c.getInt(c.getColumnIndex("uploaded")) == 0 ? false : true);
			a.is_virus = (c.getInt(c.getColumnIndex("is_virus")) == 0 ? false : true);
			a.apk_name = c.getString(c.getColumnIndex("apk_name"));
			a.apk_icon = c.getBlob(c.getColumnIndex("apk_icon"));
			a.description = c.getString(c.getColumnIndex("description"));
			al.add(a);
			apks.put(a.apk_md5+a.apk_sha1, al);
		}
		c.close();
		closeDB();
		return apks;
	}

	/**
	 * Like queryInstalledApks but keeps external rows and maps each key to the Apk itself;
	 * duplicate keys keep the last row read.
	 */
	public Map<String,Apk> queryAllApks(String table){
		Map<String, Apk> apks = new HashMap<String, Apk>();
		Apk a;
		openDB();
		Cursor c = queryTheCursor(table);
		while(c.moveToNext()){
			a = new Apk();
			a.apk_md5 = c.getString(c.getColumnIndex("apk_md5"));
			a.apk_sha1 = c.getString(c.getColumnIndex("apk_sha1"));
			a.apk_path = c.getString(c.getColumnIndex("apk_path"));
			a.package_name = c.getString(c.getColumnIndex("package_name"));
			a.processed = (c.getInt(c.getColumnIndex("processed")) == 0 ? false : true);
			a.uploaded = (c.getInt(c.getColumnIndex("uploaded")) == 0 ? false : true);
			a.is_virus = (c.getInt(c.getColumnIndex("is_virus")) == 0 ? false : true);
			a.is_extern =  (c.getInt(c.getColumnIndex("is_extern")) == 0 ? false : true);
			a.apk_name = c.getString(c.getColumnIndex("apk_name"));
			a.apk_icon = c.getBlob(c.getColumnIndex("apk_icon"));
			a.description = c.getString(c.getColumnIndex("description"));
			apks.put(a.apk_md5+a.apk_sha1, a);
		}
		c.close();
		closeDB();
		return apks;
	}
	
	public Cursor queryTheCursor(String table){
		return db.rawQuery("SELECT * FROM "+table, null);
	}
	/**
	 * sortOrd is appended as the ORDER BY direction on scan_time, such as the desc that both
	 * callers in this class pass.
	 */
	public Cursor queryTheHistoryCursor(String table, String sortOrd){
		return db.rawQuery("SELECT * FROM "+table + " order by scan_time "+sortOrd, null);
	}
	
	/**
	 * Throws IllegalStateException when no constructor has set the shared connection; otherwise
	 * does nothing.
	 */
	public synchronized void openDB() {
		if(db == null){
			Log.i(tag, "db is null!!!!");
			throw new IllegalStateException(DBManager.class.getSimpleName() + ":db is null");
		}
	}
	
	/**
	 * Left empty, so the shared connection stays open between calls.
	 */
	public synchronized void closeDB(){
	}
	
	/**
	 * Writes one scan's history with a single scan_time shared by all its rows, which queryAllRes
	 * later uses to regroup them.
	 */
	public void addHistoryTable(Map<String, Map<String,ArrayList<Apk>>> obj, int virus_total){
		long scan_time = System.currentTimeMillis();
		openDB();
		db.beginTransaction();
		try{
			Map<String, ArrayList<Apk>> mapks;
			ArrayList<Apk> al;
			int virus_no = 0;
			// A clean scan still gets a placeholder row with null APK fields so it appears in
			// history. A nonzero virus_total with no flagged Apk in obj writes no row.
			if(virus_total == 0){
				db.execSQL("INSERT INTO "+SCAN_HISTOY_TABLE_NAME + " VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{scan_time,null,null,null,null,null,null,null,0,virus_total,0});
			}
			else{
			for(String key1 : obj.keySet()){
				mapks = obj.get(key1);
				for(String key2 : mapks.keySet()){
					al = (ArrayList<Apk>)mapks.get(key2);
					for(int i=0;i<al.size();i++){
						Apk res = al.get(i);
						if(res.is_virus){
						// The fourth value is the file path for external APKs and the package name
						// otherwise. virus_no numbers the flagged APKs 0, 1, 2 in map iteration
						// order, and processed starts at 0.
						db.execSQL("INSERT INTO "+SCAN_HISTOY_TABLE_NAME + " VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[]{scan_time,res.apk_md5,res.apk_sha1,res.is_extern?res.apk_path:res.package_name,res.apk_name,
								res.apk_icon,res.description,res.is_extern?1:0,virus_no,virus_total,0});
						virus_no++;
						}
					}
				}
			}
			}
			
			db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
				closeDB();
			}
	}
	
	/**
	 * Sets processed on every matching row across all scans, not only the latest one.
	 */
	public void updateHistory(String packagename, int is_extern, int processed){
		openDB();
		db.execSQL("UPDATE "+SCAN_HISTOY_TABLE_NAME + " SET processed = ? WHERE package_name = ? and is_extern = ?",
				new Object[]{processed,packagename,is_extern});
		closeDB();		
	}
	
	/**
	 * Rebuilds scans from history rows sorted by scan_time descending; the LinkedHashMap keeps
	 * newest-first order, and an empty table yields an empty map.
	 */
	public Map<Long,ArrayList<SCResult>> queryAllRes(){
		Map<Long, ArrayList<SCResult>> mRecords = new LinkedHashMap<Long, ArrayList<SCResult>>();
		ArrayList<SCResult> mLists =  new ArrayList<SCResult>();
		long scan_time = 0;

		openDB();
		Cursor c = queryTheHistoryCursor(SCAN_HISTOY_TABLE_NAME,"desc");
		while (c.moveToNext()){
			SCResult a = new SCResult();
			a.scan_time = c.getLong(c.getColumnIndex("scan_time"));
			a.apk_md5 = c.getString(c.getColumnIndex("apk_md5"));
			a.apk_sha1 = c.getString(c.getColumnIndex("apk_sha1"));
			a.package_name = c.getString(c.getColumnIndex("package_name"));
			a.apk_name = c.getString(c.getColumnIndex("apk_name"));
			a.apk_icon = c.getBlob(c.getColumnIndex("apk_icon"));
			a.is_extern = c.getInt(c.getColumnIndex("is_extern"));
			a.description = c.getString(c.getColumnIndex("description"));
			a.virus_no = c.getInt(c.getColumnIndex("virus_no"));			
			a.virus_total = c.getInt(c.getColumnIndex("virus_total"));			
			a.processed = c.getInt(c.getColumnIndex("processed"));			
			
			// A new scan_time closes the previous group. Example: times 300, 300, 200 store 300
			// with two results when the third row arrives, then 200 with one after the loop. 0 is
			// the start value, so nothing is stored before the first row.
			if(scan_time !=  a.scan_time){
				if(scan_time != 0 && mLists.size() > 0){
				// Copied because mLists is cleared and reused for the next group.
				ArrayList<SCResult> tmp = (ArrayList<SCResult>)mLists.clone();
				mRecords.put(scan_time, tmp);
				mLists.clear();
				}
				scan_time = a.scan_time;
			}

			mLists.add(a);
		}
		// The final group is stored as mLists itself, since nothing reuses it afterwards.
		if(mLists.size() > 0)
			mRecords.put(scan_time, mLists);
		c.close();
		closeDB();
		return mRecords;
	}
	
	/**
	 * Returns processed from the newest history row matching package and external flag, or 0 when
	 * none matches; rows with a null package name are skipped.
	 */
	public int queryHistoryRes(String packagename,int is_extern){
		int processed = 0;
		openDB();
		Cursor c = queryTheHistoryCursor(SCAN_HISTOY_TABLE_NAME,"desc");
		while (c.moveToNext()){
			String pn = c.getString(c.getColumnIndex("package_name"));
			if(pn != null && pn.equals(packagename)){
				int ie = c.getInt(c.getColumnIndex("is_extern"));
				if(ie == is_extern){
					processed = c.getInt(c.getColumnIndex("processed"));
					break;
				}
			}
		}
		c.close();
		closeDB();
		return processed;
	}
	
	/**
	 * True when no row of that scan has processed 0, including when the scan has no rows at all.
	 */
	public boolean queryHistoryGroup(String scan_time){
		boolean mProcessed = true;
		openDB();
    	// scan_time is bound as a parameter and compared as a number
    	String queryStr = "SELECT * FROM scan_history_table where scan_time = CAST(? AS INTEGER)";
    	Cursor c = db.rawQuery(queryStr, new String[]{String.valueOf(scan_time)});
		while (c.moveToNext()){
			int processed = c.getInt(c.getColumnIndex("processed"));
			if(processed == 0){
				mProcessed = false;
				break;
			}
		}
		c.close();
		closeDB();
		return mProcessed;		
	}
}
