/*
 * Holds one app's ad scan result: its label, icon, package info, matched ad prefixes and a blocked
 * flag. Two statics are shared by all scans: mjson, the ad platform table whose entries carry
 * packagename and adname, and allads, the distinct prefixes that the scan activity sets when a
 * scan completes.
 */
package com.lanviren.cloudscan.adblock;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

//广告扫描结果
public class ADScanResult implements Serializable {
	//当前的广告扫描结果
	private String appname;
	/**
	 * Comma-separated prefixes without the app index, e.g. "com.a,com.b".
	 */
	private String adplats;
	private Drawable appicon;
	private PackageInfo pinfo;
	private boolean isblocked;
	//广告插件信息的JSON
	private static JSONArray mjson = new JSONArray();
	//扫描中发现的广告插件
	private static ArrayList<String> allads = new ArrayList<String>();
	
	public static JSONArray getMjson() {
		return mjson;
	}
	/**
	 * Replaces the reference; an ADScanActivity that was already constructed keeps the table it
	 * read.
	 */
	public static void setMjson(JSONArray mjson) {
		ADScanResult.mjson = mjson;
	}
	public static ArrayList<String> getAllads() {
		return allads;
	}
	public static void setAllads(ArrayList<String> allads) {
		ADScanResult.allads = allads;
	}
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	public String getAdplats() {
		return adplats;
	}
	public void setAdplats(String adplats) {
		this.adplats = adplats;
	}
	public Drawable getAppicon() {
		return appicon;
	}
	public void setAppicon(Drawable appicon) {
		this.appicon = appicon;
	}
	public PackageInfo getPinfo() {
		return pinfo;
	}
	public void setPinfo(PackageInfo pinfo) {
		this.pinfo = pinfo;
	}
	public boolean isIsblocked() {
		return isblocked;
	}
	public void setIsblocked(boolean isblocked) {
		this.isblocked = isblocked;
	}
}
