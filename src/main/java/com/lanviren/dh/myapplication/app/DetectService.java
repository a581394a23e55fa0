/*
 * Runs a virus scan on a background worker thread for each detect intent and reports progress and
 * results through the caller's Messenger. The first intent lists installed APKs, plus external
 * ones for a complete scan, into mAllapks, which later intents reuse; each Apk is then checked
 * against stored verdicts and the LScan engine, and those still clean go in one cloud query whose
 * answers flag more. Messages use what 0 for the listing, 5 for each APK before its check, 3 for
 * the final tally, and ErrMsg.errno on failure.
 */
package com.lanviren.dh.myapplication.app;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanviren.cloudscan.virusscan.sdk.LScan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectService extends IntentService {
    private static final String ACTION_DETECT = "com.lanviren.dh.myapplication.app.action.FOO";
    private static final String EXTRA_MESSENGER = "com.lanviren.dh.myapplication.app.extra.PARAM1";
    private static final String EXTRA_SCAN_TYPE = "com.lanviren.dh.myapplication.app.extra.PARAM2";
	private final static String APKS_TABLE_NAME = "apks_table";
    final String tag = "DetectService";
    /**
     * Set once the APK lists load; the scan type of later intents then no longer changes which
     * groups are scanned.
     */
    private boolean inited=false;	
    private DBManager mgr;
    private int virusLocal = 0;
    private ApkEngine engine;
    /**
     * Groups keyed "installed" and, after a complete scan, "extern".
     */
    private Map<String, Map<String,ArrayList<Apk>>> mAllapks;
    private Map<String, ArrayList<Apk>> mExternapks;
    private Map<String, ArrayList<Apk>> mInstalledapks;
    private int scan_type = QUICK_SCAN; //1-quick scan; 2-complete scan; 3-prescan
    static final int QUICK_SCAN = 1;
    static final int COMPLETE_SCAN = 2;
    static final int PRE_SCAN = 3;
	/**
	 * Read from preferences before each scan; 0 makes checkLocal consult LScan for every APK.
	 */
	private int checkCount = 0;
	private LScan mLScan;
    public DetectService() {
        super("DetectService");
    }
    @Override
    public void onCreate(){
	mgr = new DBManager(this);	
	mAllapks = new HashMap<String, Map<String,ArrayList<Apk>>>();
	mLScan = new LScan(this);
	super.onCreate();
    }
    
    @Override
    public void onDestroy(){
	super.onDestroy();
    }
    
    /**
     * A pre-scan stops after the installed list. An exception returns false with inited still
     * false, so the next intent retries the listing.
     */
    private boolean initEngineOnce(Messenger messenger){
	if(!inited){
	    try {
		engine = new ApkEngine();
		mInstalledapks = engine.listInstalledApks(this);
		mAllapks.put("installed",mInstalledapks);
		if(scan_type==COMPLETE_SCAN){
		    mExternapks = engine.listExternApks(this);
		    mAllapks.put("extern", mExternapks);   
		}
		else if(scan_type == PRE_SCAN){
		    inited = true;
	    	    return true;
		}
		
	    } catch (Exception e) {
		e.printStackTrace();
		return false;
	    }
	    inited=true;
	}	
	return true;
    }
    
    /**
     * Skips LScan only when check_count is nonzero and the stored row is a virus, which is counted
     * at once, or is clean with an empty description; APKs with no stored row and first runs are
     * always scanned.
     */
    private void checkLocal(Apk apk){
    	boolean need_check=true;
    	Apk qa = mgr.query(APKS_TABLE_NAME, apk.apk_md5);
    	if(checkCount != 0 && qa != null){
    		if(qa.is_virus){
    			apk.is_virus = true;
    			virusLocal++;
    			need_check = false;
    		}
    		else {
    			if(qa.description.isEmpty())
    				need_check = false;
    		}
    	}
    	if(need_check){
    		String scan_result = mLScan.Scan(apk.getMd5Sha1());
    		if(scan_result != ""){
    			apk.is_virus = true;
    			apk.description = scan_result;
    			virusLocal++;
    		}
    	} 	
    }
    
    private boolean initEngine(Messenger messenger){
    	SharedPreferences preferences = getSharedPreferences("first_pref", MODE_MULTI_PROCESS);
    	// check_count counts finished check passes; it grows only after the loop below completes.
    	checkCount = preferences.getInt("check_count", 0);
    	if(!initEngineOnce(messenger))
    		return false;
        // The listing is sent before any check, so the receiver sees every APK even when the scan
        // later fails.
        Message msg1 = Message.obtain();
        msg1.what = 0;
        msg1.obj = mAllapks;
        try {
		messenger.send(msg1);
            } catch (RemoteException e) {
		e.printStackTrace();
		return false;
            } catch (Exception e){
            	e.printStackTrace();
            	return false;
            }
    	if(scan_type != PRE_SCAN ){
        Map<String, ArrayList<Apk>> mapks;
        Apk apk;
        int checkno = 0;
        ArrayList<Apk> al;    
        Message msg;
        for(String key1 : mAllapks.keySet()){
    		mapks = mAllapks.get(key1);
    		for(String key2 : mapks.keySet()){
    	    	    al = (ArrayList<Apk>)mapks.get(key2);
    	    	    for(int i=0;i<al.size();i++){
	    	    			apk=al.get(i);
	                        msg = Message.obtain();
	                        msg.what = 5;
	                        msg.obj = apk;
	                        // arg1 is a running index across both groups, and the message goes out
	                        // before checkLocal can flag the APK.
	                        msg.arg1 = checkno;
	                        try {
	                            messenger.send(msg);
	    		            } catch (RemoteException e) {
	    						e.printStackTrace();
	    						return false;
	    		            } catch (Exception e){
	    		            	e.printStackTrace();
	    		            	return false;
	    		            }
	    	    	    		checkLocal(apk);    	
	    	    	    		checkno++;
    	    	   		}
    		}
        }
        // commit writes synchronously; a send failure above returns before this, leaving the count
        // unchanged.
        preferences.edit().putInt("check_count", checkCount+1).commit();
	}    	
    	return true;
    }
    /**
     * EXTRA_MESSENGER carries the reply Messenger and EXTRA_SCAN_TYPE the scan type, defaulting to
     * quick scan. On failure the ErrMsg is sent back with what equal to its errno.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Lowers the worker thread's priority so scanning competes less with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DETECT.equals(action)) {
                Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
                scan_type = intent.getIntExtra(EXTRA_SCAN_TYPE, QUICK_SCAN);     
                // Reset per intent because the service instance, and so this counter, can outlive
                // one scan.
                virusLocal = 0;
                // errno keeps the 255 set by ErrMsg's constructor, since nothing here changes it,
                // so a failure reply has what 255.
                ErrMsg errmsg = new ErrMsg(messenger);
                if(!handleActionDetect(messenger,errmsg)){
                    Message msg = Message.obtain();
                    msg.what = errmsg.errno;
                    msg.obj = errmsg;
                    try {
                	messenger.send(msg);
                    } catch (RemoteException e) {
                	e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Collects only APKs not yet flagged; equal md5+sha1 keys collapse into one entry, and a null
     * reply from queryCloud is passed on to the caller.
     */
    private JSONObject detectApk(Messenger messenger){
	Map<String,Apk> CloudApks = new HashMap<String, Apk>();

        Map<String, ArrayList<Apk>> mapks;
        Apk apk;
        ArrayList<Apk> al;
        for(String key1 : mAllapks.keySet()){
    		mapks = (Map<String, ArrayList<Apk>>)mAllapks.get(key1);
    		for(String key2 : mapks.keySet()){
    	    	al = (ArrayList<Apk>)mapks.get(key2);
    	    	    for(int i=0;i<al.size();i++){
    	    	    		apk=al.get(i);
    	    	    		if(!apk.is_virus)
    	    	    			CloudApks.put(apk.getMd5Sha1(),apk);
    	    	    	}
            }
        }
	return engine.queryCloud(CloudApks);

    }
    
    /**
     * Matches each cloud entry to its Apk list by md5+sha1 in the first group holding it, marks
     * the list uploaded, and flags it when ScanStatus is "4", or "success" with ScanDetail "4".
     * Entries with missing fields or a JSONException are skipped one at a time.
     */
    private int sendResult(Messenger messenger, JSONArray uploaded){
        ArrayList<Apk> mal = null;
	for(int i=0;i<uploaded.length();i++){
	    try {
		JSONObject obj = uploaded.getJSONObject(i);
		if(!obj.has("sample_md5") || !obj.has("sample_sha1"))
		    continue;
		for(String key1 : mAllapks.keySet()){
		    Map<String, ArrayList<Apk>> mapks = (Map<String, ArrayList<Apk>>)mAllapks.get(key1);
		    mal = (ArrayList<Apk>)mapks.get(obj.getString("sample_md5")+obj.getString("sample_sha1"));
		    if(mal != null)
		    	break;
		}

		if(mal != null){
		    for(int j = 0;j<mal.size();j++)
		    	mal.get(j).uploaded = true;
		}

		if(mal == null || !obj.has("detail"))
		    continue;
		
		JSONObject detail = obj.getJSONObject("detail");
		if(!detail.has("ScanStatus") || !detail.has("ScanDetail"))
		    continue;
		
		String scanStatus=detail.getString("ScanStatus");
		String scanDetail=detail.getString("ScanDetail");
		if(scanStatus.equals("4") || (scanStatus.equals("success") && scanDetail.equals("4"))){
		    Log.w(tag,"cloud found virus:"+obj.getString("sample_md5"));
	            for(int j = 0;j<mal.size();j++){
	            	Apk apk=mal.get(j);
	            	// Only newly flagged APKs raise virusLocal, so one already flagged by
	            	// checkLocal is not counted twice.
	            	if(!apk.is_virus){
	            		apk.is_virus = true;
	            		virusLocal++;
	            	}
	            }
		}		
	    } catch (JSONException e) {
		e.printStackTrace();
		Log.e(tag,"json exception!");
	    }
	}

	return virusLocal;
    }
    
    private boolean handleActionDetect(Messenger messenger, ErrMsg errmsg) {
        JSONObject jdata = null;
        // exterr1 -1 marks a failure while listing or sending; -2 marks one after the listing.
        if (!initEngine(messenger)){
            errmsg.exterr1 = -1;		
            return false;
        }
        if(scan_type == PRE_SCAN)
    	    return true;        

        	try {
        		Message msg = Message.obtain();
        		jdata = detectApk(messenger);
        		JSONArray uploaded;

        		// With no cloud reply the tally from local checks alone is final.
        		if (jdata == null) {
        			msg.what = 3;
        			msg.arg1 = 0;
        			msg.arg2 = virusLocal;
        			msg.obj = mAllapks;
        			messenger.send(msg);
        			return true;
        		}
        		// The result is discarded, but a reply lacking noupload throws JSONException and
        		// takes the error path.
        		jdata.getJSONArray("noupload");
        		uploaded = jdata.getJSONArray("uploaded");
        		
        		sendResult(messenger, uploaded);
        		// arg2 carries the total flagged, local and cloud, and obj the whole map with
        		// updated flags.
        		msg.what = 3;
        		msg.arg1 = 0;
    			msg.arg2 = virusLocal;
    			msg.obj = mAllapks;
        		messenger.send(msg);
        		return true;
        	} catch (RemoteException e) {
        		e.printStackTrace();        
        		errmsg.exterr1 = -2;
        		errmsg.exterr2 = virusLocal;
        		errmsg.obj = mAllapks;
        		Log.e(tag,"remote exception");
        	} catch (JSONException e) {
        		e.printStackTrace();
        		errmsg.exterr1 = -2;
        		errmsg.exterr2 = virusLocal;
        		errmsg.obj = mAllapks;
        		Log.e(tag,"json exception");
        	} catch (NullPointerException e){
        		e.printStackTrace();
        		errmsg.exterr1 = -2;
        		errmsg.exterr2 = virusLocal;
        		errmsg.obj = mAllapks;
        		Log.e(tag,"null pointer exception");
        	}
     
        return false;
    }
}
