package com.lanviren.dh.myapplication.app;

/**
 * One installed app or apk file: its hashes, where it is, and what the scans said of it.
 */
public class Apk {
	public String apk_md5;
	public String apk_sha1;
	public String apk_path;
	public String package_name;
	public String apk_name;
	public String description = "";
	public byte[] apk_icon;
	public boolean processed;
	public boolean uploaded;
	public boolean is_virus;
	public boolean is_extern;

	/** md5 followed by sha1: the key of every map of Apks and of the virus list. */
	public String getMd5Sha1() {
		return apk_md5 + apk_sha1;
	}
}
