package com.lanviren.cloudscan.wifi;

/** The active connection as WifiAdmin.getActiveWifiInfo reports it. */
public class WifiState {
	public String bssid;
	public String ssid;
	public String mac;
	public int signal;
}
