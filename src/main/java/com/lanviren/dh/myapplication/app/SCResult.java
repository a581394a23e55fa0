/*
 * Plain data holder for one APK scan result: hashes, names, icon bytes, detection counts and scan
 * time.
 */
package com.lanviren.dh.myapplication.app;

public class SCResult
{
	public int virus_no;
	public int virus_total;
	public String apk_md5;
	public String apk_sha1;
	public int processed;
	public int is_extern=0;
	public long scan_time;
	public String apk_name;
	public String package_name;
    public byte[] apk_icon;
	public String description="";
}
