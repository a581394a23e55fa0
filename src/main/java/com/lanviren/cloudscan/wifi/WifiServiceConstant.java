/*
 * Broadcast action names and integer codes shared by the service and its clients.
 */
package com.lanviren.cloudscan.wifi;

public class WifiServiceConstant {
	public static final int UNKOWN = -1;
	public static final String INTENTFILTER = "com.lanviren.cloudscan.wifi";
	public static final String OPERATION = "com.lanviren.cloudscan.wifi.operation";
	public static final String INFORMATION = "com.lanviren.cloudscan.wifi.information";
	public static final String RSSICHANGE = "com.cybetor.swb.rssichange";
	public static final String WIFISTATECHANGE ="com.cybetor.swb.wifistatechange";
	public static final String NETWORKSTATECHANGE = "com.cybetor.swb.networkstatechange";
	public static final String WIFICONNECTRET = "com.cybetor.swb.connectresult"; 
	public static final String WIFILISTREADY = "com.cybetor.swb.wifi.available";
	public static final String WIFICURRENT = "com.cybetor.swb.wifi.current";
	

	/**
	 * "cmd" values for INFORMATION; CONNECT and DISCONNECT below are "cmd" values for OPERATION
	 * and reuse the same numbers.
	 */
	public static final int CURRENT = 1;
	public static final int AVAILABLE = 2;
	
	public static final int CONNECT = 1;
	public static final int DISCONNECT = 2;
	
	/**
	 * retCode values sent with WIFICONNECTRET.
	 */
	public static final int CONNECTED = 3;
	public static final int DISCONNECTED = 4;
	public static final int AUTHORITY_FAILD = 2;
	public static final int IPOBTAIN = 5;
	
	/**
	 * Security types returned by getSecurity and used by createWifiInfo.
	 */
	public static final int TYPE_NO_PASSWD = 17;
	public static final int TYPE_WEP = 18;
	public static final int TYPE_WPA = 19;
	public static final int TYPE_EAP = 20;

	public static final int ADD_NETWORK_ERROR = 1;
}
