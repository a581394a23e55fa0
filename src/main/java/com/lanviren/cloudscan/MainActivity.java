/*
 * On create it finds the result label, progress bar and icon gallery, copies a bundled database
 * out of the assets once, opens the scan database and starts MyService. A scan click sets the
 * global check flag, clears the previous icons and starts DetectService with a Messenger around
 * mHandler, so the service reports back on the main thread by message code: 0 sets the progress
 * maximum, 5 advances it and may add an icon, 3 stores the results and shows the count, 255 shows
 * the failure. Codes 3 and 255 clear the flag again. The other buttons open tool screens.
 */
package com.lanviren.cloudscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetor.beauty.FragmentMain;
import com.lanviren.cloudscan.adblock.ADSafeActivity;
import com.lanviren.cloudscan.quick_cc.Quick_CC;
import com.lanviren.cloudscan.virusscan.Globals;
import com.lanviren.cloudscan.virusscan.HistoryReport;
import com.lanviren.cloudscan.virusscan.ImageAdapter;
import com.lanviren.cloudscan.virusscan.MyService;
import com.lanviren.cloudscan.wifi.WifiActivity;
import com.lanviren.dh.myapplication.app.Apk;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.DetectService;
import com.lanviren.dh.myapplication.app.ErrMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Home screen: starts MyService, runs quick and complete scans through DetectService and stores
 * their results, and opens the other tools.
 */
public class MainActivity extends Activity {
	final String ACTION_DETECT = "com.lanviren.dh.myapplication.app.action.FOO";
	final String EXTRA_MESSENGER = "com.lanviren.dh.myapplication.app.extra.PARAM1";
	final String EXTRA_SCAN_TYPE = "com.lanviren.dh.myapplication.app.extra.PARAM2";
	private static final String tag = "MainActivity";

	private DBManager mgr;
	private TextView result;
	private ProgressBar progress;
	private Gallery gallery;
	private ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
	private ImageAdapter adapter;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int total = 0;
				// The maximum counts every Apk over both map levels, e.g. one outer entry holding
				// lists of 2 and 1 Apks and another holding a list of 1 gives 4.
				for (Map<String, ArrayList<Apk>> apks : ((Map<String, Map<String, ArrayList<Apk>>>) msg.obj).values())
					for (ArrayList<Apk> al : apks.values())
						total += al.size();
				progress.setMax(total);
				break;
			case 5:
				Apk apk = (Apk) msg.obj;
				// arg1 is treated as the zero-based index of the Apk just handled, so adding 1
				// fills the bar exactly at the last one.
				progress.setProgress(msg.arg1 + 1);
				if (apk.apk_icon != null) {
					// Only Apks with icon bytes add a bitmap, so the gallery can hold fewer icons
					// than the progress count; the selection follows the newest icon.
					icons.add(BitmapFactory.decodeByteArray(apk.apk_icon, 0, apk.apk_icon.length));
					adapter.notifyDataSetChanged();
					gallery.setSelection(icons.size() - 1);
				}
				break;
			case 3:
				Map<String, Map<String, ArrayList<Apk>>> objs = (Map<String, Map<String, ArrayList<Apk>>>) msg.obj;
				mgr.addApksTable(objs);
				// arg2 is used twice: it is stored with the history rows and shown as the number
				// in the result text.
				mgr.addHistoryTable(objs, msg.arg2);
				result.setText(getString(R.string.scan_result, msg.arg2));
				Globals.getInstance().setCheck(false);
				break;
			case 255:
				Log.e(tag, "scan failed:" + ((ErrMsg) msg.obj).exterr1);
				result.setText(R.string.scan_failed);
				Globals.getInstance().setCheck(false);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		result = (TextView) findViewById(R.id.scan_result);
		progress = (ProgressBar) findViewById(R.id.scan_progress);
		gallery = (Gallery) findViewById(R.id.scan_icons);
		adapter = new ImageAdapter(this, icons);
		gallery.setAdapter(adapter);
		copyPaths();
		mgr = new DBManager(this);
		startService(new Intent(this, MyService.class));
	}

	/**
	 * Quick clean reads its cache folders from this database, which cloudscan's DBManager opens
	 * but never fills.
	 */
	private void copyPaths() {
		// An existing file is never overwritten, so the asset is copied only when the database is
		// not there yet.
		File db = getDatabasePath(Constants.pkgPathsDb);
		if (db.exists())
			return;
		// The databases folder may not exist before any database is opened, and FileOutputStream
		// does not create folders.
		db.getParentFile().mkdirs();
		try {
			InputStream in = getAssets().open(Constants.pkgPathsDb);
			FileOutputStream out = new FileOutputStream(db);
			byte[] buf = new byte[4096];
			// Copies 4096-byte chunks until read returns -1; writing only i bytes keeps a short
			// last chunk from adding stale buffer bytes.
			for (int i; (i = in.read(buf)) != -1; )
				out.write(buf, 0, i);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.e(tag, "copy " + Constants.pkgPathsDb + " exception:" + e);
		}
	}

	private void scan(int type) {
		// Set before the service starts; only handler codes 3 and 255 clear it.
		Globals.getInstance().setCheck(true);
		icons.clear();
		adapter.notifyDataSetChanged();
		progress.setProgress(0);
		result.setText(R.string.scanning);
		Intent i = new Intent(this, DetectService.class);
		i.setAction(ACTION_DETECT);
		// The Messenger lets DetectService send Messages that are handled by mHandler on this
		// activity's main thread.
		i.putExtra(EXTRA_MESSENGER, new Messenger(mHandler));
		// 1 for the quick scan and 2 for the complete scan, as onClick passes them.
		i.putExtra(EXTRA_SCAN_TYPE, type);
		startService(i);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quick_scan:
			scan(1);
			break;
		case R.id.complete_scan:
			scan(2);
			break;
		case R.id.quick_clean:
			startActivity(new Intent(this, Quick_CC.class));
			break;
		case R.id.ad_safe:
			startActivity(new Intent(this, ADSafeActivity.class));
			break;
		case R.id.wifi:
			startActivity(new Intent(this, WifiActivity.class));
			break;
		case R.id.history:
			startActivity(new Intent(this, HistoryReport.class));
			break;
		case R.id.images:
			startActivity(new Intent(this, FragmentMain.class));
			break;
		}
	}
}
