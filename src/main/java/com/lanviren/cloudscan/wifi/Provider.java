/*
 * Contract shared by both providers and their callers: four authority strings and one nested class
 * per table. Each class holds its content URI, its matcher codes, a sort clause and its table
 * name. LocalDBProvider and OffWifiProvider register these same codes and names in their
 * UriMatchers, so a URI built from CONTENT_URI here resolves to the matching table in the provider
 * that serves it.
 */
package com.lanviren.cloudscan.wifi;

import android.net.Uri;
import android.provider.BaseColumns;

public class Provider {
	/**
	 * Authority of LocalDBProvider; the nine classes from AccountInfo through ScanedWifi build
	 * their URIs on it.
	 */
	public static final String LocalAuthority = "com.lanviren.cloudscan.local"; 
	/**
	 * Authority of OffWifiProvider, used by OfflineWifi.
	 */
	public static final String WifiAuthority = "com.lanviren.cloudscan.wifi"; 
	/**
	 * APAuthority and VpnAuthority are used by the URIs of OfflineAP and OfflineVpn respectively.
	 */
	public static final String APAuthority = "com.lanviren.cloudscan.wifi.ap"; 
	public static final String VpnAuthority = "com.lanviren.cloudscan.wifi.vpn"; 
	
	public static final class AccountInfo implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + AccountInfo.TABLE_NAME);
		
		/**
		 * Codes run in pairs, with TABLE odd and ROW = TABLE + 1 even, and they are unique across
		 * every class here. LocalDBProvider.query relies on that parity to add its id=? filter, so
		 * a new table must keep the pattern.
		 */
		public static final int TABLE = 1;
		
		public static final int ROW = 2;
		
		/**
		 * Highest id first, which under autoincrement means the latest insert first; providers
		 * pass sortOrder through unchanged, so callers must supply this themselves.
		 */
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "account_info";
		
	}
	
	public static final class DeviceInfo implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + DeviceInfo.TABLE_NAME);
		
		public static final int TABLE = 3;
		
		public static final int ROW = 4;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "device_info";
		
	}
	
	public static final class DeviceStatus implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + DeviceStatus.TABLE_NAME);
		
		public static final int TABLE = 5;
		
		public static final int ROW = 6;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "device_status";
		
	}
	
	public static final class LocalSharedWifi implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + LocalSharedWifi.TABLE_NAME);
		
		public static final int TABLE = 7;
		
		public static final int ROW = 8;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "local_shared_wifi";
		
	}
	
	public static final class LoggedWifi implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + LoggedWifi.TABLE_NAME);
		
		public static final int TABLE = 9;
		
		public static final int ROW = 10;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "logged_wifi";
		
	}
	
	public static final class MyInviter implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + MyInviter.TABLE_NAME);
		
		public static final int TABLE = 11;
		
		public static final int ROW = 12;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "my_inviter";
		
	}
	
	public static final class MyShared implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + MyShared.TABLE_NAME);
		
		public static final int TABLE = 13;
		
		public static final int ROW = 14;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "my_shared";
		
	}
	
	public static final class OftenArea implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + OftenArea.TABLE_NAME);
		
		public static final int TABLE = 15;
		
		public static final int ROW = 16;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "often_area";
		
	}
	
	public static final class ScanedWifi implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocalAuthority + "/" + ScanedWifi.TABLE_NAME);
		
		/**
		 * 17 and 18 are the last pair that LocalDBProvider registers.
		 */
		public static final int TABLE = 17;
		
		public static final int ROW = 18;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "scaned_wifi";
		
	}
	
	/**
	 * Served by OffWifiProvider under WifiAuthority with codes 19 and 20; that provider checks ROW
	 * by equality, not parity.
	 */
	public static final class OfflineWifi implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ WifiAuthority + "/" + OfflineWifi.TABLE_NAME);
		
		public static final int TABLE = 19;
		
		public static final int ROW = 20;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "offline_wifi";
		
	}
	
	/**
	 * Continues the code sequence with 21 and 22 under APAuthority.
	 */
	public static final class OfflineAP implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ APAuthority + "/" + OfflineAP.TABLE_NAME);
		
		public static final int TABLE = 21;
		
		public static final int ROW = 22;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "offline_ap";
		
	}
	
	/**
	 * 23 and 24 under VpnAuthority close the sequence.
	 */
	public static final class OfflineVpn implements BaseColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ VpnAuthority + "/" + OfflineVpn.TABLE_NAME);
		
		public static final int TABLE = 23;
		
		public static final int ROW = 24;
		
		public static final String DEFAULT_ORDER = "id desc";
		
		public static final String TABLE_NAME = "offline_vpn";
		
	}
}
