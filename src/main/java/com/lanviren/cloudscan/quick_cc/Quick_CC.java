/*
 * Scans storage for clutter and lets the user pick which items to clean, shown in a three-group
 * expandable list. Three sources feed the groups: CacheInfoProvider, started on a worker thread,
 * is read on message 1000 for group 0; ProcessAsync walks per-app folders under external
 * Android/data and fills groups 0 and 2; AlreadyinstalledAsync collects .apk files that are not
 * installed into group 2. Each source reports through mHandler, which marks it done in
 * mAllCachesInit and, once all three are done, totals sizes and updates the header and button. The
 * action button passes the lists and the checked total to Globals and opens QuickCCAct.
 */
package com.lanviren.cloudscan.quick_cc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanviren.cloudscan.DBManager;
import com.lanviren.cloudscan.FileSizeUtil;
import com.lanviren.cloudscan.Globals;
import com.lanviren.cloudscan.R;
import com.lanviren.cloudscan.quick_cc.CacheInfo.ChildCacheInfo;
import com.lanviren.cloudscan.quick_cc.PinnedHeaderExpandableListView.OnHeaderUpdateListener;
import com.lanviren.cloudscan.quick_cc.StickyLayout.OnGiveUpTouchEventListener;
import com.lanviren.dh.myapplication.app.ApkEngine;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Quick_CC extends Activity implements OnChildClickListener,OnHeaderUpdateListener,OnGiveUpTouchEventListener{
	private PinnedHeaderExpandableListView expandableListView;
	private MyexpandableListAdapter adapter;
	private ArrayList<HashMap<String, CacheInfo>> childList;
	private ArrayList<Group> groupList;
	private static final String TAG="Quick_CC";
	private Context ctx;
	private PackageManager pm;
	private ProgressDialog mpd;
	private String package_advice1;
	private String empty_folder,sys_cache,alreadyinstalled_cache;
	private Drawable launcher_icon,empty_folder_icon,alreadyinstalled_icon;
	private List<ApplicationInfo> apps;
	private PackageManager mPackageManager=null;
	private ImageView header_img;
	private TextView progress_tx;
	private Button actBtn;
	private CacheInfoProvider mprovider;
	private Method getPackageSizeInfo;
	private StickyLayout stickyLayout;
	/**
	 * The message codes do not match the slot indexes: CACHE_INIT_FINISHED (0) marks slot 1,
	 * ALREADYINSTALLED_INIT_FINISHED (1) marks slot 2, and SYSCACHE_INIT_FINISHED (1000) marks
	 * slot 0.
	 */
	protected static final int CACHE_INIT_FINISHED=0,ALREADYINSTALLED_INIT_FINISHED=1,SYSCACHE_INIT_FINISHED=1000,CLEAR_CACHE_CHANGED=1001;
	/**
	 * Adds up the sizes of every entry in all three groups once all sources have finished. The
	 * total is only ever added to and is never reset here.
	 */
	private long totalCacheSize=0;
	/**
	 * Has one done flag per group index. Both the handler and the action button wait until all
	 * three flags are true.
	 */
	private boolean mAllCachesInit[];
	private CacheInfo mCache=null,mSysCache;
	private CacheInfo mAlreadyinstalledCache=null;
	HashMap<String, ApplicationInfo> mPackageHash;
	private Handler mHandler=null;
	private Drawable syscache_icon;
	/**
	 * Holds the entry lists for the three groups by index. Group 0 is cache, 1 is uninstalled and
	 * 2 is already installed, matching mCacheGroups and groupList. All three lists are created in
	 * initData before the adapter or the tasks touch them.
	 */
	private ArrayList<List<CacheInfo>> mAllCaches =null;
	private String[] mCacheGroups=null;
	long mGroupCS[]=new long[3];
	/**
	 * The group views fill these arrays each time they are bound, and the handler then updates
	 * them. A group's row must be bound before that group's finish message arrives.
	 */
	private ProgressBar[] mProgressbar=new ProgressBar[3];
	private TextView[] mGroupSizeText=new TextView[3];
	private ImageView[] mcheckbox=new ImageView[3];
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_cc);
		initView();
		// The handler must exist before initData, because initData passes mHandler to
		// CacheInfoProvider. The adapter is built after initData because it reads groupList and
		// mAllCaches.
		initHanlder();
		initData();
		adapter=new MyexpandableListAdapter(Quick_CC.this);
		expandableListView.setAdapter(adapter);
		expandableListView.setOnHeaderUpdateListener(this);
		expandableListView.setOnChildClickListener(this);
		stickyLayout.setOnGiveUpTouchEventListener(this);
		new ProcessAsync().execute();
		new AlreadyinstalledAsync().execute();
	}
	private void initHanlder()
	{
		mHandler=new Handler(){
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				// Runs on the UI thread. A finish message shows the group's check image in place
				// of its spinner. The block after the switch runs only when the third source has
				// reported.
				case CACHE_INIT_FINISHED:
					mAllCachesInit[1]=true;
					mcheckbox[1].setVisibility(View.VISIBLE);
					mProgressbar[1].setVisibility(View.GONE);
					break;
				case ALREADYINSTALLED_INIT_FINISHED:
					mAllCachesInit[2]=true;
					mcheckbox[2].setVisibility(View.VISIBLE);
					mProgressbar[2].setVisibility(View.GONE);
					break;
				case SYSCACHE_INIT_FINISHED:
				{
					mAllCachesInit[0]=true;
					mcheckbox[0].setVisibility(View.VISIBLE);
					mProgressbar[0].setVisibility(View.GONE);
					mSysCache=mprovider.getCacheInfos();
					if(mSysCache.child_total!=0)
					{
						List<ChildCacheInfo> mc =mSysCache.getChilds();
						Collections.sort(mc);
						// keep only the largest eighth of the system cache entries
						mSysCache.child_total=(mSysCache.child_total)/8;
						// The count is cut to a part of the entries before summing. For example,
						// 20 entries give 20/8 = 2, plus 1 = 3, so only the first three sorted
						// children count toward group_cache_size. A single entry gives 0 + 1 = 1,
						// so at least one child is always kept.
						mSysCache.child_total=mSysCache.child_total+1;
						mSysCache.group_cache_size=0;
						for(int i=0;i<mSysCache.child_total;i++)
						{
							mSysCache.group_cache_size+=mSysCache.getChilds().get(i).child_size;
						}
					}
				}
					break;
				case CLEAR_CACHE_CHANGED:
				{
					String act_clear=String.format(getResources().getString(R.string.act_btn_clear), totalClearCache());
					actBtn.setText(act_clear);
				}
					// Returns early so that a checkbox change only relabels the button and never
					// re-runs the totals block below.
					return;
				case 1002:
					mpd.dismiss();
					finish();
					return;
				}
				if(mAllCachesInit[0]&&mAllCachesInit[1]&&mAllCachesInit[2])
				{
					// The system cache entry goes into group 0 only here, after every source is
					// done, and only when at least one child survived.
					if(mSysCache.child_total!=0)
					{
						mAllCaches.get(0).add(mSysCache);
					}
					expandableListView.expandGroup(0);
					for(int i=0;i<=2;i++)
					{
						List<CacheInfo> mcl=mAllCaches.get(i);
						mGroupCS[i]=0;
						for(int j=0;j<mcl.size();j++)
						{
							CacheInfo mc = mcl.get(j);
							// Tags each entry with its group index. setGroupItemCheckedState later
							// uses this tag to find the sibling list.
							mc.group_packageid=i;
							totalCacheSize+=mc.group_cache_size;
							mGroupCS[i]+=mc.group_cache_size;
						}
						mGroupSizeText[i].setText(FileSizeUtil.formatFileSize(mGroupCS[i]));
						groupList.get(i).setSZ(FileSizeUtil.formatFileSize(mGroupCS[i]));
						// Every group starts fully checked (status 1) once the totals are known.
						groupList.get(i).setCheckStatus(1);
					}
					String mConvertSz=FileSizeUtil.formatFileSize(totalCacheSize);
					String total_cc_str=String.format(getResources().getString(R.string.total_quick_cc),mConvertSz);
					progress_tx.setText(total_cc_str);
					progress_tx.setGravity(Gravity.CENTER_HORIZONTAL);
					header_img.setImageDrawable(launcher_icon);
					String act_clear=String.format(getResources().getString(R.string.act_btn_clear), mConvertSz);
					actBtn.setText(act_clear);
				}
			}

			// Sums the sizes of checked entries and skips any group whose status is 3 (none
			// checked). This is the same sum the action button later hands to Globals.
			private String totalClearCache() {
				long totalcc=0;
				for(int i=0;i<=2;i++)
				{
					if(groupList.get(i).getCheckStatus()!=3)
					{
						List<CacheInfo> mcl=mAllCaches.get(i);
						for(int j=0;j<mcl.size();j++)
						{
							CacheInfo mc = mcl.get(j);
							if(mc.groupCheckBox.isChecked())
							{
								totalcc+=mc.group_cache_size;
							}
						}
					}
				}
				return FileSizeUtil.formatFileSize(totalcc);
			}
			
		};
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, including when the action button starts QuickCCAct.
		CacheInfo.clearCache();
	}
	private void initView()
	{
		ctx=this;
		expandableListView = (PinnedHeaderExpandableListView) findViewById(R.id.expandablelist);
		stickyLayout = (StickyLayout) findViewById(R.id.sticky_layout);
		progress_tx=(TextView) findViewById(R.id.scan_progress);
		actBtn=(Button) findViewById(R.id.button1);
		actBtn.setOnClickListener(new ActBtn());
		actBtn.setTextColor(getResources().getColor(R.color.scan_text_color));
		pm=ctx.getPackageManager();
		header_img=(ImageView)findViewById(R.id.header_img);
		package_advice1=ctx.getString(R.string.group_package_advice_1);
		empty_folder=ctx.getResources().getString(R.string.group_package_empty_folder);
		sys_cache=ctx.getResources().getString(R.string.group_package_sys_cache);
		alreadyinstalled_cache=ctx.getResources().getString(R.string.group_package_alreadyinstalled_cache);
		launcher_icon=ctx.getResources().getDrawable(R.drawable.ic_launcher);
		alreadyinstalled_icon=ctx.getResources().getDrawable(R.drawable.app_installed);
		empty_folder_icon=ctx.getResources().getDrawable(R.drawable.fm_folder);
		// The casts require these three drawables to be bitmaps. Each is scaled to a 100x100
		// thumbnail so the icons share one size.
		Bitmap bm = ThumbnailUtils.extractThumbnail(((BitmapDrawable)empty_folder_icon).getBitmap(), 100, 100);
		empty_folder_icon=new BitmapDrawable(bm);
		bm = ThumbnailUtils.extractThumbnail(((BitmapDrawable)launcher_icon).getBitmap(), 100, 100);
		launcher_icon=new BitmapDrawable(bm);
		bm = ThumbnailUtils.extractThumbnail(((BitmapDrawable)alreadyinstalled_icon).getBitmap(), 100, 100);
		alreadyinstalled_icon=new BitmapDrawable(bm);
	}
	void initData()
	{
		mprovider=new CacheInfoProvider(mHandler,ctx);
		mAllCachesInit=new boolean[3];
		mAllCaches =new ArrayList<List<CacheInfo>>();
		mAllCaches.add(0,new ArrayList<CacheInfo>());
		mAllCaches.add(1,new ArrayList<CacheInfo>());
		mAllCaches.add(2,new ArrayList<CacheInfo>());
		mCacheGroups=new String[]{ctx.getResources().getString(R.string.group_cache),ctx.getResources().getString(R.string.group_uninstlled),ctx.getResources().getString(R.string.group_alreadyinstalled)};
		try {
			// Looked up by reflection. If the method is missing, the field stays null after the
			// stack trace is printed.
			getPackageSizeInfo= PackageManager.class.getMethod("getPackageSizeInfo",new Class[]{String.class,IPackageStatsObserver.class});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		childList = new ArrayList<HashMap<String,CacheInfo>>();
		groupList = new ArrayList<Group>();
		for(int i=0;i<=2;i++)
		{
			Group group = new Group(ctx,i);
			groupList.add(group);
			HashMap<String, CacheInfo> child = new HashMap<String, CacheInfo>();
			childList.add(child);			
		}
		listApks();
	}
	private void listApks() {
		apps = pm.getInstalledApplications( PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_ACTIVITIES);
		new Thread(new Runnable() {
			public void run() {
				// The system cache scan runs off the UI thread. Its completion reaches the
				// activity only through the handler the provider was built with.
				mprovider.initCacheInfos();
			}
		}).start();
	}

	/**
	 * Returns true only when the archive parses and its package name resolves to an installed
	 * application. An archive that cannot be parsed returns false, so it is treated as not
	 * installed.
	 */
	private boolean isApkInstalled( String fname ){
	    PackageInfo info = pm.getPackageArchiveInfo(fname, PackageManager.GET_ACTIVITIES);
	    if(info != null) {
	        ApplicationInfo appInfo = info.applicationInfo;
	        appInfo.publicSourceDir = fname;
	        String pkgName = info.packageName;
	        try {
	            pm.getApplicationInfo(pkgName, PackageManager.GET_ACTIVITIES);
	            return true;
	        } catch (NameNotFoundException e) {
	        		Log.e(TAG, e+"");
	        }	        
	    }
	    return false;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		boolean result = false;
		// Returns true, consuming the click, when an entry exists at that position. An index
		// outside the group's list throws instead.
		if(mAllCaches.size()!=0)
		{
			List<CacheInfo> groupCaches = mAllCaches.get(groupPosition);
			CacheInfo mcache=groupCaches.get(childPosition);
			if (mcache!=null) {				
				result = true;
			}
		}
		return result;
	}
	class GroupHolder {
		TextView textView;
		TextView textViewSZ;
		ImageView checkbox;
		ProgressBar progressbar;
		ImageView imageView;
		public int groupno;
		public GroupHolder(int no){
			groupno=no;
		}
	}
	class ChildHolder {
		TextView child_desc,child_size,child_advice;
		ImageView child_avatar;
		CheckBox child_choose;
	}
	
	/**
	 * The outer adapter maps groupList to group rows and the entries in mAllCaches to child rows.
	 * Each child row is a nested one-group list built by SecondLevelAdapter.
	 */
	class MyexpandableListAdapter extends BaseExpandableListAdapter {
		private Context context;
		private int group_icons[]={R.drawable.icon1,R.drawable.icon2,R.drawable.icon3};
		private LayoutInflater inflater;
		public MyexpandableListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}
		@Override
		public int getGroupCount() {
			return groupList.size();
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns the entry count of a group, or 0 before initData has created the lists.
			return mAllCaches.size()==0?0:mAllCaches.get(groupPosition).size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object o = null;
			if(mAllCaches.size()==0)
			{
				o=null;
			}else{
				List<CacheInfo> groupCaches = mAllCaches.get(groupPosition);
				o=groupCaches.get(childPosition);
			}
			return o;
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Group group = groupList.get(groupPosition);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group, null);
			}
			// A fresh holder is built on every bind and is never stored as a tag. Views are looked
			// up again even when convertView is reused.
			GroupHolder groupHolder = new GroupHolder(groupPosition);			
			groupHolder.textView = (TextView) convertView
					.findViewById(R.id.group);
			groupHolder.textViewSZ = (TextView) convertView
					.findViewById(R.id.textView1);
			groupHolder.checkbox = (ImageView) convertView
					.findViewById(R.id.checkBox1);
			groupHolder.progressbar = (ProgressBar) convertView
					.findViewById(R.id.progressBar1);
			groupHolder.imageView = (ImageView) convertView
					.findViewById(R.id.icon1);
			groupHolder.imageView.setImageResource(group_icons[groupPosition]);
			mProgressbar[groupPosition]=(ProgressBar) convertView
					.findViewById(R.id.progressBar1);
			mGroupSizeText[groupPosition]=(TextView) convertView
					.findViewById(R.id.textView1);
			mcheckbox[groupPosition]=(ImageView) convertView
					.findViewById(R.id.checkBox1);
			
			groupHolder.checkbox.setOnClickListener(new GroupHolderClick(group));
			int state=groupList.get(groupPosition).getCheckStatus();
			// 1: all checked, 2: partially checked, 3: none checked
			switch(state)
			{	
			case 1:
				groupHolder.checkbox.setImageResource(R.drawable.ck_checked);
				break;
			case 2:
				groupHolder.checkbox.setImageResource(R.drawable.ck_partial_checked);
				break;
			case 3:
				groupHolder.checkbox.setImageResource(R.drawable.ck_unchecked);
				break;
			}
			groupHolder.textView.setText(group.getTitle());
			groupHolder.textViewSZ.setText(group.getSZ());
			// Chooses between the spinner and the check image from the group's done flag, so a row
			// that is re-bound after scrolling keeps the right state.
			if(mAllCachesInit[groupPosition])
			{
				mcheckbox[groupPosition].setVisibility(View.VISIBLE);
				mProgressbar[groupPosition].setVisibility(View.INVISIBLE);
			}else{
				mcheckbox[groupPosition].setVisibility(View.INVISIBLE);
				mProgressbar[groupPosition].setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// Builds a new nested list on every call, holding one header row for the entry and one
			// child row per cache path.
			ExpandableListView SecondLevelexplv = new CustExpListview(Quick_CC.this);
			SecondLevelexplv.setAdapter(new SecondLevelAdapter(groupPosition,childPosition));
			SecondLevelexplv.setOnGroupClickListener(new OnGroupClickListener(){
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// Returning false lets a header click open or close the entry's cache paths.
					return false;
				}
			});
			SecondLevelexplv.setGroupIndicator(null);
			return SecondLevelexplv;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		private class GroupHolderClick implements OnClickListener {
			private Group mg;
			public GroupHolderClick(Group m)
			{
				mg=m;
			}
			@Override
			public void onClick(View v) {
				// Toggles the group status: from 1 or 2 it becomes 3 (unchecked), and from any
				// other value it becomes 1 (checked). Each entry's checkbox is then set to match.
				// Any checkbox whose state changes fires its own ChildHolderClick.
				int oldstat=groupList.get(mg.getGroupNo()).getCheckStatus();
				int newstat=1;
				boolean checked=true;
				switch(oldstat){
				case 1:
				case 2:
					newstat=3;
					checked=false;
					break;
				default:
					checked=true;
				}
				groupList.get(mg.getGroupNo()).setCheckStatus(newstat);
				List<CacheInfo> childrenItems =mAllCaches.get(mg.getGroupNo());
				for (CacheInfo childrenItem : childrenItems) {
					childrenItem.groupCheckBox.setChecked(checked);
				}
				mHandler.sendEmptyMessage(CLEAR_CACHE_CHANGED);
				notifyDataSetChanged();
			}
		}
	}
	private class ActBtn implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Before all three scans finish, the button closes the screen instead of moving on.
			if(mAllCachesInit[0]&&mAllCachesInit[1]&&mAllCachesInit[2])
			{
				// Globals receives the live lists, so QuickCCAct sees the checkbox state through
				// each entry's groupCheckBox.
				Globals.getInstance().setQuickCaches(mAllCaches);
				long totalcc=0;
				for(int i=0;i<=2;i++)
				{
					if(groupList.get(i).getCheckStatus()!=3)
					{
						List<CacheInfo> mcl=mAllCaches.get(i);
						for(int j=0;j<mcl.size();j++)
						{
							CacheInfo mc = mcl.get(j);
							if(mc.groupCheckBox.isChecked())
							{
								totalcc+=mc.group_cache_size;
							}
						}
					}
				}
				Globals.getInstance().setQuickCC(totalcc);
				Intent intent=new Intent(Quick_CC.this,QuickCCAct.class);
				startActivity(intent);
			}else{
				finish();
			}
		}	
	}
	/**
	 * Shows a single entry (parentgroup, parentchild) as one header row with the entry's checkbox.
	 * Its children are the entry's cache paths.
	 */
	public class SecondLevelAdapter extends BaseExpandableListAdapter{
		private int parentchild;
		private int parentgroup;
		private LayoutInflater inflater= LayoutInflater.from(ctx);
		
		public SecondLevelAdapter(int parentgroup,int parentchild){
			this.parentchild=parentchild;
			this.parentgroup=parentgroup;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ChildCacheInfo info;
			if(mAllCaches.size()==0)
			{
				info=null;
			}else{
				List<CacheInfo> groupCaches = mAllCaches.get(parentgroup);
				CacheInfo mc=groupCaches.get(parentchild);
				info=mc.getChilds().get(childPosition);
			}
			return info;
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			List<CacheInfo> groupCaches = mAllCaches.get(parentgroup);
			CacheInfo mc=groupCaches.get(parentchild);
			ChildCacheInfo mcc=mc.getChilds().get(childPosition);
			ChildHolder childHolder;
			if(convertView==null){
				childHolder = new ChildHolder();
				convertView = inflater.inflate(R.layout.child2, null);
				childHolder.child_desc=(TextView)convertView.findViewById(R.id.child2_desc);
				childHolder.child_size=(TextView) convertView.findViewById(R.id.child2_size);
				childHolder.child_avatar=(ImageView) convertView.findViewById(R.id.child2_avatar);
				convertView.setTag(childHolder);
			}else{
				childHolder=(ChildHolder) convertView.getTag();
			}
			// System cache children are labelled by their description, and all other children by
			// their file path.
			if (mc.group_packagename.equals(sys_cache))
			{
				childHolder.child_desc.setText(mcc.child_desc);
			}else
			{
				childHolder.child_desc.setText(mcc.child_path);
			}
			childHolder.child_avatar.setImageDrawable(getResources().getDrawable(R.drawable.junk_list_logo));
			String sz=FileSizeUtil.formatFileSize(mcc.child_size);
			childHolder.child_size.setText(sz);
			int px = 30;
			convertView.setPadding(px, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView
					.getPaddingBottom());
			convertView.setBackgroundColor(getResources().getColor(R.color.LightGray));
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			List<CacheInfo> groupCaches = mAllCaches.get(parentgroup);
			CacheInfo mc=groupCaches.get(parentchild);
			// Uses child_total, not the list size. For the system cache entry this is the trimmed
			// count, so only the first children in sorted order are shown.
			return mc.child_total;
		}
		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}
		@Override
		public int getGroupCount() {
			return 1;
		}
		@Override
		public long getGroupId(int groupPosition) {
			// Returns the parent's child index as the id of the only group, which is consistent
			// with hasStableIds returning true.
			return parentchild;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			List<CacheInfo> groupCaches = mAllCaches.get(this.parentgroup);
			CacheInfo mCache=groupCaches.get(parentchild);
			// The header is bound only when it is first inflated. A recycled header view is
			// returned unchanged.
			if(convertView==null){
				ChildHolder childHolder = new ChildHolder();
				convertView = inflater.inflate(R.layout.child, null);
				childHolder.child_advice=(TextView)convertView.findViewById(R.id.child_advice);
				childHolder.child_desc=(TextView)convertView.findViewById(R.id.child_desc);
				childHolder.child_size=(TextView)convertView.findViewById(R.id.child_size);
				childHolder.child_avatar=(ImageView)convertView.findViewById(R.id.child_avatar);
				CheckBox child_choose=(CheckBox) convertView.findViewById(R.id.child_choose);
				// The listener is attached before the old checkbox state is copied over, so a
				// differing state fires ChildHolderClick once. Afterwards the entry's
				// groupCheckBox points at this new box.
				child_choose.setOnCheckedChangeListener(new ChildHolderClick(mCache));
				child_choose.setChecked(mCache.groupCheckBox.isChecked());
				convertView.setTag(childHolder);
				ApplicationInfo ai=null;
				try {
					ai = pm.getApplicationInfo(
							mCache.group_packagename, 0);
				} catch (NameNotFoundException e) {}
					// Falls back to the stored group_packagename when no installed application
					// matches it.
					final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : mCache.group_packagename);
					childHolder.child_desc.setText(applicationName);
					childHolder.child_advice.setText(package_advice1);
					childHolder.child_avatar.setImageDrawable(mCache.group_packageicon);
					String sz=FileSizeUtil.formatFileSize(mCache.group_cache_size);
					childHolder.child_size.setText(sz);
					mCache.groupCheckBox=child_choose;
			}
			return convertView;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		private class ChildHolderClick implements OnCheckedChangeListener {
			private CacheInfo mc;
			public ChildHolderClick(CacheInfo m)
			{
				mc=m;
			}
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// After binding, mc.groupCheckBox is the same box that fired, so this call just
				// keeps it as it is. The group status, the button label and both lists are then
				// refreshed.
				mc.groupCheckBox.setChecked(isChecked);
				setGroupItemCheckedState(mc);
				mHandler.sendEmptyMessage(CLEAR_CACHE_CHANGED);
				adapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}	
		}
		/**
		 * Recomputes the group status from the entries' checkboxes. For example, 3 entries with 2
		 * checked give status 2, all 3 checked give 1, and none checked give 3. An empty or
		 * missing list gives 3.
		 */
		private void setGroupItemCheckedState(CacheInfo groupItem) {
			List<CacheInfo> childrenItems = mAllCaches.get(groupItem.group_packageid);
	        if (childrenItems == null || childrenItems.isEmpty()) {
	        	groupList.get(groupItem.group_packageid).
            	setCheckStatus(3);
	            return;
	        }
	        int checkedCount = 0;
	        for (CacheInfo childrenItem : childrenItems) {
	            if (childrenItem.groupCheckBox.isChecked()) {
	                checkedCount++;
	            }
	        }
	        int state;
	        if (checkedCount == 0) {
	            state=3;
	        } else if (checkedCount == childrenItems.size()) {
	            state=1;
	        } else {	            
	            state=2;
	        }
	        groupList.get(groupItem.group_packageid).
	            	setCheckStatus(state);
	    }
	}
	public class CustExpListview extends ExpandableListView
	{
		int intGroupPosition, intChildPosition, intGroupid;
		public CustExpListview(android.content.Context context) {
			super(context);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// cap the nested list height so it can sit inside the outer list
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(500,
					MeasureSpec.AT_MOST));
		}
	}
	/**
	 * Scans the external per-app data folders in the background. It keeps each result in mTmpLists
	 * and adds it to the shared lists only in onPostExecute on the UI thread.
	 */
	private class ProcessAsync extends AsyncTask<Void, Object, Object> {
		private int mGroupID;
		private List<CacheInfo> mCacheInfoLists,mAlreadInstalledLists;
		private HashMap<String, CacheInfo> mTmpLists;
		private Exception exp=null;
		private long total_cc=0;
		@Override
		protected void onPreExecute() {
			mGroupID=0;
			mCacheInfoLists=mAllCaches.get(mGroupID);
			mAlreadInstalledLists=mAllCaches.get(2);
			mTmpLists=new HashMap<String, CacheInfo>();
		}
		@Override
		protected Object doInBackground(Void... params) {
			// With no external cache dir, which happens when external storage is unavailable, the
			// scan returns early and onPostExecute still reports completion.
			if(getExternalCacheDir()==null)
			{
				return 0;
			}
			mPackageHash=new HashMap<String, ApplicationInfo>();
			DBManager dbManager = new DBManager(ctx);
			SQLiteDatabase mdb = dbManager.getInstance();
			String mSelfCachedir=getExternalCacheDir().getParent();
			// Goes up two levels from this app's external cache dir. For example,
			// /storage/emulated/0/Android/data/com.x/cache gives
			// /storage/emulated/0/Android/data/com.x, and cutting at the last slash leaves
			// /storage/emulated/0/Android/data, whose subfolders are listed.
			String mCachedir=mSelfCachedir.substring(0, mSelfCachedir.lastIndexOf('/'));
			File sub_files[] = new File(mCachedir).listFiles();
			
			if(sub_files!=null)
			{
        for (File packageDir : sub_files) 
        {
              if (packageDir.canRead() && packageDir.isDirectory()) 
              {
            	  String fname=packageDir.getName();
            	  ArrayList<String> mPaths =Utils.fetchAllPaths(mdb,fname);
            	  ApplicationInfo ap=null;
            	  mGroupID=0;
            	  try {
								ap=pm.getApplicationInfo(fname, 0);
							} catch (NameNotFoundException e) {
								Log.w(TAG, e+"");
								exp=e;
							}
            	  // When no installed package has the folder's name, the folder is marked as group
            	  // 1 and the lookup falls back to mPackageHash. A folder with no match in either
            	  // place is skipped.
            	  if(ap==null){
            		  mGroupID=1;
            		  ap=mPackageHash.get(fname);
            	  }  
            	  if(ap!=null)
            	  {
            		  List<String> dir_path=new ArrayList<String>();
            		  long cachesz=FileSizeUtil.getFileFolderSize(packageDir,dir_path);
            		  total_cc+=cachesz;
            		  Bitmap bm = ThumbnailUtils.extractThumbnail(ApkEngine.drawIcon(pm.getApplicationIcon(ap)), 100, 100);
            		  BitmapDrawable bd=new BitmapDrawable(bm);
            		  CacheInfo m=null;
										if (cachesz <= 0) 
										{
											m = CacheInfo.getInstance(ctx,
													empty_folder, empty_folder_icon);
											// An empty folder's size is estimated as 4 KB for each
											// item in the list that the size helper was given. For
											// example, 3 items give 3 * 1024 * 4 = 12288 bytes.
											long tmpcs = dir_path.size() * 1024 * 4;
											m.addChildCache(fname,
													tmpcs, bd, packageDir.getPath());
            			  }else if(mGroupID!=1)
            			  {
            				  // For an installed package, each stored path is resolved against the
            				  // data folder. Only paths that exist add a child. When none exist, m
            				  // stays null and the folder is not recorded.
            				  for(int i=0;i<mPaths.size();i++)
            				  {
    	              		  String cacheP=packageDir.getParent()+"/"+mPaths.get(i);
    	              		  File cachedir=new File(cacheP);
    	              		  if(cachedir.exists())
    	              		  {
	    							m = CacheInfo.getInstance(ctx, fname, bd);
	    							m.addChildCache(fname,FileSizeUtil.getFileFolderSize(new File(cacheP)), bd, cacheP);
	    						  }
    	              		}
            			  }else{
            				  m=CacheInfo.getInstance(ctx, fname, bd);
            			  }
										if (m != null) 
										{
											// The keys decide the grouping. All empty folders
											// share the empty_folder key, and all group-1 folders
											// share alreadyinstalled_cache. A later put under a
											// key replaces the earlier value, so the map holds one
											// entry per key.
											if (cachesz <= 0) 
											{
												mTmpLists.put(empty_folder, m);
											}else if (mGroupID != 1)
											{
												mTmpLists.put(fname, m);
											} else 
											{
												mTmpLists.put(alreadyinstalled_cache,m);
											}
											publishProgress(m);
            		  }
            	  }
              }
        }
      }
		 return total_cc ;
		}
		@Override
		protected void onPostExecute(Object result) {
			for (String key : mTmpLists.keySet()) {
				// Entries under alreadyinstalled_cache go to group 2, and all others go to group
				// 0.
				if(key.equals(alreadyinstalled_cache))
				{
					mAlreadInstalledLists.add(mTmpLists.get(key));
				}else{
					mCacheInfoLists.add(mTmpLists.get(key));
				}
			}
			// This message marks done flag 1, not 0.
			mHandler.sendEmptyMessage(CACHE_INIT_FINISHED);	
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			CacheInfo mCache=(CacheInfo) values[0];
			String scan_now=String.format(getResources().getString(R.string.quick_cc_scaning), mCache.group_packagename);
			progress_tx.setText(scan_now);
			header_img.setImageDrawable(mCache.group_packageicon);
		}
	}
	/**
	 * Walks external storage for .apk files that are not installed, and adds one group 2 entry for
	 * each file name on the UI thread after the walk ends.
	 */
	private class AlreadyinstalledAsync extends AsyncTask<Void, Object, Object>{
		private int groupID;
		private List<CacheInfo> mCacheInfoLists;
		private HashMap<String, CacheInfo> mTmpLists;
		@Override
		protected void onPreExecute() {
			groupID=2;
			mCacheInfoLists=mAllCaches.get(groupID);	
			mTmpLists=new HashMap<String, CacheInfo>();
		}
		@Override
		protected Object doInBackground(Void... params) {
		File mRoot=new File(Environment.getExternalStorageDirectory().getPath());
		getAllFiles(mRoot);
		return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			System.out.println("travse over sd");
			for (String key : mTmpLists.keySet()) {
					mCacheInfoLists.add(mTmpLists.get(key));
			}
			mHandler.sendEmptyMessage(ALREADYINSTALLED_INIT_FINISHED);			
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);			
		}
		private void getAllFiles(File root)
		{
				// Recurses through every readable folder. listFiles returns null for a folder it
				// cannot read, and that folder is skipped.
				File[] files=root.listFiles();
				if (files != null)
				{
					for(File f:files)
					{
						if(f.isDirectory())
						{
							getAllFiles(f);
						}else{
							if(f.getPath().endsWith(".apk"))
							{
								if(!isApkInstalled(f.getPath()))
								{
									CacheInfo m=CacheInfo.getInstance(ctx,f.getName(), alreadyinstalled_icon);
									m.addChildCache(f.getName(),
											f.length(), null, f.getAbsolutePath());
									// Keyed by file name alone, so two archives with the same name
									// in different folders leave only the one found last.
									mTmpLists.put(f.getName(), m);
									System.out.println("is not installed1111");
								} else 
								{
									System.out.println("is installed22222");
								}
							}
						}
					}
				}
		  }
	}
	@Override
	public View getPinnedHeader() {
		// Returning null supplies no pinned header view, so updatePinnedHeader has nothing to
		// update.
		return null;
	}
	@Override
	public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
	}
	@Override
	public boolean giveUpTouchEvent(MotionEvent event) {
		boolean result=false;
		// Gives the touch to the sticky layout only when the list sits at its very top, meaning
		// the first position is visible and its top is not scrolled above the edge. An empty list
		// has no first child, so the list keeps the touch.
		if(expandableListView.getFirstVisiblePosition()==0){
			View view=expandableListView.getChildAt(0);
			if(view!=null&&view.getTop()>=0){
				result= true;
			}
		}
		return result;
	}
}
