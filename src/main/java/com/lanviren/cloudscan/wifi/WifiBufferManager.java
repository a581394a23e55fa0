package com.lanviren.cloudscan.wifi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by WifiService and WifiAdmin: keeps the latest scans and the passwords users entered, one
 * row per BSSID in OffWifiProvider's offline_wifi table (BSSID, SSID, PASSWORD, FLAG = the type,
 * 0 = shared by me), so they last across runs.
 */
public class WifiBufferManager {
	private static WifiBufferManager instance = null;

	private Context mContext = null;
	private List<ScanResult> mScans = new ArrayList<ScanResult>();

	private WifiBufferManager() {
	}

	public static synchronized WifiBufferManager getInstance() {
		if (instance == null) {
			instance = new WifiBufferManager();
		}
		return instance;
	}

	public static WifiBufferManager getInstance(Context context) {
		WifiBufferManager manager = getInstance();
		manager.setContext(context);
		return manager;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	public synchronized void putWifiScans(List<ScanResult> scans) {
		mScans = new ArrayList<ScanResult>(scans);
	}

	/** Stores the password for the BSSID, with the SSID the latest scans give it. */
	public synchronized void updateUserInput(String bssid, String password, int type) {
		ContentValues values = new ContentValues();
		for (ScanResult scan : mScans) {
			if (bssid.equals(scan.BSSID)) {
				values.put("SSID", scan.SSID);
			}
		}
		values.put("PASSWORD", password);
		values.put("FLAG", type);
		ContentResolver resolver = mContext.getContentResolver();
		String[] args = new String[] {bssid};
		if (resolver.update(Provider.OfflineWifi.CONTENT_URI, values, "BSSID=?", args) == 0) {
			values.put("BSSID", bssid);
			resolver.insert(Provider.OfflineWifi.CONTENT_URI, values);
		}
	}

	/** The stored password for the BSSID, "" when none. */
	public String getWifiPassword(String bssid) {
		String password = "";
		Cursor cursor = mContext.getContentResolver().query(Provider.OfflineWifi.CONTENT_URI,
				new String[] {"PASSWORD"}, "BSSID=?", new String[] {bssid}, null);
		if (cursor.moveToFirst() && cursor.getString(0) != null) {
			password = cursor.getString(0);
		}
		cursor.close();
		return password;
	}

	public boolean isAvailable(String bssid) {
		return bssid != null && !getWifiPassword(bssid).equals("");
	}

	/** A password for this BSSID is in the store, so the network can be joined without asking. */
	public boolean isSharedWifi(String bssid) {
		return isAvailable(bssid);
	}

	public boolean isMyshare(String bssid) {
		if (bssid == null) {
			return false;
		}
		Cursor cursor = mContext.getContentResolver().query(Provider.OfflineWifi.CONTENT_URI,
				new String[] {"FLAG"}, "BSSID=?", new String[] {bssid}, null);
		boolean mine = cursor.moveToFirst() && !cursor.isNull(0) && cursor.getInt(0) == 0;
		cursor.close();
		return mine;
	}
}
