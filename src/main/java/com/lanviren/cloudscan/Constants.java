/*
 * Shared constants for share-dialog text and links, the database file name, group indices for
 * cache, uninstalled and installed entries, and drawable ids read by the drawing views.
 */
package com.lanviren.cloudscan;

public class Constants {
	private static final String TIPS = "请移步官方网站 ";
	private static final String END_TIPS = ", 查看相关说明.";

	public static final String SOCIAL_TITLE = "友盟社会化组件帮助应用快速整合分享功能";
	public static final String SOCIAL_CONTENT = "友盟社会化组件（SDK）让移动应用快速整合社交分享功能，我们简化了社交平台的接入，为开发者提供坚实的基础服务："
			+ "（一）支持各大主流社交平台，（二）支持图片、文字、gif动图、音频、视频；@好友，关注官方微博等功能"
			+ "（三）提供详尽的后台用户社交行为分析。http://www.umeng.com/social";
	public static final String SOCIAL_IMAGE = "http://www.umeng.com/images/pic/banner_module_social.png";
	public static final String SOCIAL_LINK = "http://www.umeng.com/social";
	public static final String DESCRIPTOR = "com.umeng.share";


	/**
	 * TIPS and END_TIPS wrap each URL, so these values are full sentences rather than bare links.
	 */
	public static final String PERMISSION_URL = TIPS
			+ "http://wiki.connect.qq.com/openapi权限申请" + END_TIPS;
	public static final String TENCENT_OPEN_URL = TIPS
			+ "http://wiki.connect.qq.com/android_sdk使用说明" + END_TIPS;

	
	
	
	
	
	/**
	 * Same file name that DBManager keeps in its own private field, so the two must change
	 * together.
	 */
	public static final String pkgPathsDb = "mypkg_paths.db";
	
	
	public static final int group_cache = 0;
	public static final int group_uninstalled = 1;
	public static final int group_alreadinstalled = 2;
	
	public static final int act_finish = R.drawable.act_finish;
	public static final int percent = R.drawable.percent;
	public static final int mb = R.drawable.mb;
	public static final int gb = R.drawable.gb;
	public static final int kb = R.drawable.kb;

	/**
	 * Indexed by digit: element i holds the drawable for digit i, so 7 maps to n7. Only indexes 0
	 * to 9 exist.
	 */
	public static final int[] percent_numbers = new int[]{
		R.drawable.n0,
		R.drawable.n1,
		R.drawable.n2,
		R.drawable.n3,
		R.drawable.n4,
		R.drawable.n5,
		R.drawable.n6,
		R.drawable.n7,
		R.drawable.n8,
		R.drawable.n9
	};

	
	
	
}
