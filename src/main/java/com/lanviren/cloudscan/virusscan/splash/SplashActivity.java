/*
 * Shows a splash screen and opens MainActivity after 3 seconds. On first run, meaning the
 * init_over flag is not yet set in shared preferences, it unpacks a zipped asset into the files
 * directory if libavlm.so is not there. It then starts DetectService with a Messenger over
 * mHandler, and when a message with what 0 arrives it stores the returned map through DBManager
 * and marks initialisation done. Every step runs as a message on mHandler.
 */
package com.lanviren.cloudscan.virusscan.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.lanviren.cloudscan.MainActivity;
import com.lanviren.cloudscan.R;
import com.lanviren.dh.myapplication.app.Apk;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.DetectService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity {
	
	/**
	 * Message codes for mHandler. Code 0 is not listed here; it is handled as the result delivered
	 * through the Messenger.
	 */
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private static final int DO_WORK = 1002;
	/**
	 * Delay before leaving the splash screen, 3000 ms, used on first and later runs alike.
	 */
	private static final long SPLASH_DELAY_MILLIS = 3000;

	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	private static final String CHECK_COUNT = "check_count";
    /**
     * Set true only after setWork has stored the result; init() reads it with default false to
     * decide whether this is a first run.
     */
    private static final String INIT_OVER_NAME = "init_over";
    
	final String ACTION_DETECT = "com.lanviren.dh.myapplication.app.action.FOO";
	final String EXTRA_MESSENGER = "com.lanviren.dh.myapplication.app.extra.PARAM1";
	final String EXTRA_SCAN_TYPE = "com.lanviren.dh.myapplication.app.extra.PARAM2";

	private SharedPreferences preferences;

	private static final String tag = "SplashActivity";

    private DBManager mgr;

	boolean isFirstIn = false;
    
    /**
     * Last result map received in setWork: outer key to inner key to list of Apk.
     */
    private Map<String, Map<String, ArrayList<Apk>>> mObjs = null;
    
    /**
     * Bound to the thread that created the activity, so setWork, doWork and navigation all run
     * there in message order.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
            case 0:
                setWork(msg);
                break;
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
            case DO_WORK:
                doWork();
                break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		init();
	}

	/**
	 * msg.obj must be the nested map. A wrong type, or a failure in addApksTable, is caught and
	 * only logged, leaving init_over unset so the next launch counts as a first run again.
	 */
	protected void setWork(Message msg) {
		try {
	        mObjs = (Map<String, Map<String, ArrayList<Apk>>>) msg.obj;
	        mgr.addApksTable(mObjs);
	        
	        // The flags are written only after addApksTable returns, so a failed store never marks
	        // initialisation as done.
	        SharedPreferences.Editor editor = preferences.edit();
			// 标识初始化工作是否完成
            editor.putBoolean(INIT_OVER_NAME, true);
            editor.commit();
			// 标识检查次数
            editor.putInt(CHECK_COUNT, 0);
            editor.commit();
        } catch (Exception e) {
            Log.e(tag, "set work exception:" + e);
        }	    
    }
    
    /**
     * The Messenger wraps mHandler, so messages sent through it by the service arrive in
     * handleMessage; scan type is fixed at 3.
     */
    protected void doWork() {
        Intent i = new Intent(this, DetectService.class);
        i.setAction(ACTION_DETECT);
        
        i.putExtra(EXTRA_MESSENGER, new Messenger(mHandler));
        i.putExtra(EXTRA_SCAN_TYPE, 3);
        startService(i);
    }
    
	private void init() {
		// 读取SharedPreferences中需要的数据
	    preferences = getSharedPreferences(SHAREDPREFERENCES_NAME,
				MODE_MULTI_PROCESS);

		// A missing key reads as false, so a fresh install counts as a first run.
		isFirstIn = !preferences.getBoolean(INIT_OVER_NAME, false);

		
		// 判断程序是否第一次运行
		if (!isFirstIn) {
			// 3秒后跳转到MainActivity
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
            // Unzipping runs synchronously on the UI thread, before any handler message is queued,
            // and only when libavlm.so is absent from the files directory.
            if(!(new File(this.getFilesDir(), "libavlm.so").exists())){
                copyToFiles();
            }
            // mgr is created only on this first-run path, and setWork dereferences it.
            mgr = new DBManager(this);
            mHandler.sendEmptyMessage(DO_WORK);
			// GO_GUIDE fires 3 s after DO_WORK is queued whether or not a result has arrived, and
			// the activity then finishes.
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
	}

	private void goHome() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		finish();

	}

	private void goGuide() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		finish();

	}

	/**
	 * Extracts each entry of the zipped asset into getFilesDir(), using entry names as relative
	 * paths; directory entries become folders. Files are copied through a 4096-byte buffer, so a
	 * 10000-byte entry takes reads of 4096, 4096 and 1808 bytes.
	 */
	private boolean copyToFiles() { 
		AssetManager asset = getAssets();
		byte[] buf = new byte[4096];
		ZipInputStream zipStream;
		try {
			zipStream = new ZipInputStream(
					new BufferedInputStream(asset.open("assetstroj_lsts.db.zip")));
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				FileOutputStream fo;
				if (!entry.isDirectory()) {
					fo = new FileOutputStream(new File(this.getFilesDir(),
							entry.getName()));
					int i;
					while ((i = zipStream.read(buf)) != -1) {
						fo.write(buf, 0, i);
					}
					fo.close();
				} else {
					new File(this.getFilesDir(), entry.getName()).mkdirs();
				}
				zipStream.closeEntry();
			}
			zipStream.close();
		} catch (IOException e) {
			// An IOException ends extraction at that point and is only printed; entries already
			// written stay in place.
			e.printStackTrace();
		}
		return true;
	}
}
