/*
 * Tracks apps as they are installed or removed, and every six hours on Wi-Fi uploads their stored
 * APK files and marks those the cloud reports as malicious. On install, the receiver hashes the
 * package's APK, renders its icon to JPEG bytes, runs a local scan, opens a dialog activity when
 * the scan returns text, and stores a record. The timer runnable reschedules itself on a static
 * Handler; when the Globals check flag is off and no worker is running, it starts a thread that
 * calls uploadApk and then updateDB. onCreate registers the receiver and schedules the first run,
 * and onDestroy removes both.
 */
package com.lanviren.cloudscan.virusscan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lanviren.cloudscan.virusscan.sdk.LScan;
import com.lanviren.dh.myapplication.app.Apk;
import com.lanviren.dh.myapplication.app.ApkEngine;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {


	private static final String tag = "MyService";
	private static final String APKS_TABLE_NAME = "apks_table";
	
    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes; uploadApk skips any file at or above this size.
     */
    final int MaxFileSize = 1024 * 1024 * 100; // 100M 大的不传
	private ApkEngine engine = new ApkEngine();
	private DBManager mgr;
	private Map<String, Apk> mApks;
	/**
	 * The worker thread raises this while it runs uploadApk and updateDB, and the timer reads it
	 * so it does not start a second worker.
	 */
	private boolean inHandle = false;
	Globals g = Globals.getInstance();
	
	

	private static Handler mHandler = new Handler();
	final long ONEMIN = 1000 * 60; // one minute
	final long ONEHOUR = ONEMIN * 60;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reloads every record into mApks and uploads each file under MaxFileSize; on success it marks
	 * the record uploaded and saves it. A file that does not exist has length 0, so it passes the
	 * size check.
	 */
	private void uploadApk() {
		
		mApks = mgr.queryAllApks(APKS_TABLE_NAME);
		
		for (Apk a : mApks.values()) {
			
			File f = new File(a.apk_path);
			long size=f.length();
			if (size<MaxFileSize) {
				
				if (engine.uploadFileSigned(a.apk_path))
					{
					a.uploaded = true;
				    mgr.updateVirus(a);
					}
			}
			
		}

	}

	/**
	 * Collects the records that are neither processed nor virus, keyed by md5 followed by sha1,
	 * sends them to the cloud, and reads its "uploaded" array. If two records share a key, the
	 * later one replaces the earlier.
	 */
	private void updateDB() {
		Map<String, Apk> CloudApks = new HashMap<String, Apk>();
		try {
			List<Apk> apkLists = mgr.queryall(APKS_TABLE_NAME);

			for (Apk l : apkLists) {
				// 未处理且不是病毒文件
				if (!l.processed && !l.is_virus)
					CloudApks.put( l.apk_md5 + l.apk_sha1, l);
			}

			JSONArray uploaded = engine.queryCloud(CloudApks).getJSONArray("uploaded");

			for (int i = 0; i < uploaded.length(); i++) {
				try {
					// A malformed entry, or a ScanDetail that is not a number, throws and is caught
					// below, so only that entry is skipped.
					JSONObject m = uploaded.getJSONObject(i);
					if (!m.has("detail") )
						continue;
					JSONObject x = m.getJSONObject("detail");
					if (x.has("ScanStatus") && x.has("ScanDetail")) {
						
						String ScanStatus = x.getString("ScanStatus");
						String ScanDetail = x.getString("ScanDetail");
						
						// An entry matches if ScanStatus is "4", or if it is "success" and
						// ScanDetail parses to 4; for example
						// {"ScanStatus":"success","ScanDetail":"4"} marks the sample.
						if (ScanStatus.equals("4") || (ScanStatus.equals("success")  && Integer.parseInt(ScanDetail)==4))
						{
							// Uses the same md5+sha1 key as CloudApks; a key not in the map gives
							// null, and the NullPointerException it causes reaches the outer
							// catch, which ends the whole loop.
							Apk p = CloudApks.get(m.getString("sample_md5")+m.getString("sample_sha1"));
							p.is_virus=true;
							p.processed=true;
							p.uploaded=true;
							mgr.updateVirus(p);
						}
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		registerReceiver(appl, intentFilter);
		mgr = new DBManager(this.getApplicationContext());
		// The first run comes six hours after creation.
		mHandler.postDelayed(mRunnable, 6 * ONEHOUR);
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mRunnable);
        unregisterReceiver(appl);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private AppListener appl = new AppListener();

	private class AppListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			DBManager dbm = new DBManager(ctx);
			PackageManager pm = ctx.getPackageManager();
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

				try {
					String packageName = intent.getData().getSchemeSpecificPart();
					ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
					String fname = app.sourceDir;
					
					String md5 = Util.Md5(fname);
					String sha1 = Util.Sha1(fname);
					
					Apk apk = new Apk();
					apk.apk_md5 = md5;
					apk.apk_sha1 = sha1;
					apk.apk_path = fname;
					apk.package_name = app.packageName;
					apk.processed = false;
					apk.uploaded = false;
					apk.is_virus = false;
					apk.is_extern = false;
					apk.description = "x";
					apk.apk_name = (String) pm.getApplicationLabel(app);

					Drawable d = pm.getApplicationIcon(app);
					Bitmap bitmap = ApkEngine.drawIcon(d);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					apk.apk_icon = stream.toByteArray();

					String scan_result = new LScan(ctx).Scan(apk.getMd5Sha1());
					// An empty result means clean; any other text is stored as the description and
					// opens testDlg with the app name. FLAG_ACTIVITY_NEW_TASK is needed to start
					// an activity from a receiver context.
					if (!"".equals(scan_result)) {
						apk.is_virus = true;
						apk.description = scan_result;

						Intent mi = new Intent(ctx, testDlg.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mi.putExtra("appname", apk.apk_name);
						ctx.startActivity(mi);
					}
					// The record is inserted whether it was flagged or not.
					dbm.insertApk(apk);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

				String packageName = intent.getData().getSchemeSpecificPart();
				dbm.deleteApkByPackage(packageName);
			}

		}

	}

	private Runnable mRunnable = new Runnable() {
		public void run() {
			// 需要定时执行的代码

			mHandler.postDelayed(this, 6 * ONEHOUR);// 计划下一次执行时间
			
			if (!g.getCheck() && !inHandle) {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Only the Wi-Fi state is checked.
				NetworkInfo.State wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (wifi != NetworkInfo.State.CONNECTED) {
					Log.w(tag, "not connected wifi!!!!!");

				}
				else
				{
					new Thread(new Runnable() {

						@Override
						public void run() {
							// The flag is set inside the new thread, so it goes up only once that
							// thread runs.
							inHandle=true;
							uploadApk();
							updateDB();
							inHandle = false;
						}

					}).start();

				}

			}
			
		}
	};

}
