/*
 * Holds the header state of one list group: a title picked from string resources by group number,
 * a display size string, a check status and a ProgressBar created for it. Group numbers other than
 * the three Constants cases leave the title null until setTitle is called.
 */
package com.lanviren.cloudscan.quick_cc;

import android.content.Context;
import android.widget.ProgressBar;

import com.lanviren.cloudscan.Constants;
import com.lanviren.cloudscan.R;

/**
 * 分组信息
 * 
 */

public class Group {
	private String title;// 分组标题
	private ProgressBar progress = null;
	private String size;//分组的大小
	private int checked = 3;// checkall默认选中

	public int getGroupNo() {
		return groupno;
	}

	private int groupno;

	public Group(Context ctx, int groupNo) {
		progress = new ProgressBar(ctx);
		groupno = groupNo;

		switch (groupNo) {// 分组

		case Constants.group_cache:
			setTitle(ctx.getResources().getString(R.string.group_cache));
			break;

		case Constants.group_uninstalled:
			setTitle(ctx.getResources().getString(R.string.group_uninstlled));
			break;
		case Constants.group_alreadinstalled:
			setTitle(ctx.getResources().getString(
					R.string.group_alreadyinstalled));
			break;

		default:
			break;
		}
	}

	public String getTitle() {
		return title;
	}
	public String getSZ(){
		return size;
	}

	public int getCheckStatus() {
		return checked;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * The size is stored as already formatted text; nothing here parses or sums it.
	 */
	public void setSZ(String l){
		this.size=l;
	}

	public void setCheckStatus(int l) {
		this.checked = l;
	}
}
