/*
 * Models one group of cache entries for the quick-clean screen: a record per package name with
 * totals, a choice flag and a list of child entries, each a file path with a size and an icon.
 * getInstance keeps one record per package name in a static map and stores the given Context in a
 * static field. The second constructor and every ChildCacheInfo build their CheckBoxes from that
 * field. addChildCache appends entries whose path is new and keeps the count and byte total in
 * step with the list. clearCache drops every record, so the next getInstance builds fresh ones.
 */
package com.lanviren.cloudscan.quick_cc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 缓存信息
 * 
 */
public class CacheInfo {
	private static Context context = null;
	/**
	 * Keyed by package name; records stay shared by all callers until clearCache empties the map.
	 */
	private static HashMap<String, CacheInfo> group_caches = new HashMap<String, CacheInfo>();//以包名作为键

	public long group_cache_size = 0;// 总大小
	public int group_packageid = 0;// 包的主键ID
	public String group_appname = null;// 程序名称
	public String group_packagename = null;// 包名
	public Drawable group_packageicon = null;// 包图标
	public String group_packageadvice = null;// 建议
	public boolean group_packagechoose = true;// 默认为当前的程序显示缓存+傻瓜式清理是否选中
	public CheckBox groupCheckBox = null;
	private List<ChildCacheInfo> mChilds = null;
	public int child_total = 0;// 子项的数量

	public List<ChildCacheInfo> getChilds() {
		return mChilds;
	}

	/**
	 * Leaves groupCheckBox null; only the other constructor, reached through getInstance, creates
	 * one.
	 */
	public CacheInfo(Context ctx, int group_packageid, String group_packagename, String group_appname, Drawable group_packageicon, String group_packageadvice) {
		this.group_packageid = group_packageid;
		this.group_appname = group_appname;
		this.group_packagename = group_packagename;
		this.group_packageicon = group_packageicon;
		this.group_packageadvice = group_packageadvice;
		mChilds = new ArrayList<ChildCacheInfo>();

	}

	/**
	 * Builds the CheckBox from the static context rather than ctx; getInstance assigns that field
	 * just before calling here. The box starts checked.
	 */
	public CacheInfo(Context ctx, String group_packagename, Drawable bd) {
		this.group_packagename = group_packagename;
		group_packageicon = bd;
		groupCheckBox = new CheckBox(context);
		groupCheckBox.setChecked(true);
		mChilds = new ArrayList<ChildCacheInfo>();

	}

	/**
	 * When a record already exists for this name it is returned unchanged and bd is ignored, but
	 * the static context is still replaced on every call.
	 */
	public static CacheInfo getInstance(Context ctx,String group_packagename, Drawable bd) {
        context = ctx;
		if (null == group_caches.get(group_packagename)) {
			group_caches.put(group_packagename, new CacheInfo(ctx,group_packagename, bd));
		}
		return group_caches.get(group_packagename);
	}

	/**
	 * Worked example: adding paths /a (100 bytes) then /b (50) gives child_no 0 and 1, child_total
	 * 2 and group_cache_size 150. Adding /a again returns false and changes nothing. Synchronized
	 * on the record, so concurrent callers can't interleave the size read, the add and the sum.
	 */
	public synchronized boolean addChildCache(String child_desc, long child_size, Drawable child_avatar, String child_path) {
		if (mChilds == null) {
			return false;
		}
		int childno = mChilds.size();
		ChildCacheInfo child = new ChildCacheInfo(child_desc, child_size, child_avatar, child_path, childno);
		if (mChilds.contains(child)) {
			return false;
		} else {
			mChilds.add(child);
			child_total = mChilds.size();
			group_cache_size += child_size;
			return true;

		}

	}

	public class ChildCacheInfo implements Comparable<ChildCacheInfo> {
		public CheckBox childCheckBox = null;
		public String child_desc;
		public long child_size;
		public Drawable child_avatar;
		public String child_path;// 条目所在的真实路径
		public boolean child_choose;
		public int child_no;

		@Override
		public int compareTo(ChildCacheInfo arg0) {
			// Orders larger sizes first: 500 against 200 gives -1. The cast branch is reached only
			// when the sizes are equal, so it yields 0.
			return child_size > arg0.child_size ? -1 : child_size < arg0.child_size ? 1 : (int) (child_size - arg0.child_size);
		}

		public ChildCacheInfo(String child_desc, long child_size, Drawable child_avatar, String child_path, int child_no) {
			this.child_desc = child_desc;
			this.child_size = child_size;
			this.child_avatar = child_avatar;
			this.child_path = child_path;
			this.child_no = child_no;
			childCheckBox = new CheckBox(context);

		}

		/** Two entries are the same when they name the same path. */
		@Override
		public boolean equals(Object o) {
			return o instanceof ChildCacheInfo && TextUtils.equals(child_path, ((ChildCacheInfo) o).child_path);
		}

		@Override
		public int hashCode() {
			// Agrees with equals, which compares only child_path; a null path hashes to 0.
			return child_path == null ? 0 : child_path.hashCode();
		}

	}

	public static void clearCache() {
		group_caches.clear();
	}

}
