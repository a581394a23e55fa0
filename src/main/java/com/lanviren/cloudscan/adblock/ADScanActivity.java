/*
 * Scans installed apps for known ad SDKs by reading each app's dex class names on a worker thread
 * and matching them against the package prefixes in ADScanResult's shared JSON table. The worker
 * reports to the main-thread Handler by message code: 1 carries "appIndex,prefix,prefix..." for an
 * app with matches, 2 reports progress for each scanned app, and 3 marks the end. The Handler
 * turns each code-1 message into an ADScanResult, copies the blocked flag from the previous scan
 * kept in Globals, and appends the result to the list adapter. Cancel or the end of the scan
 * stores the new list back into Globals and finishes with result code 20.
 */
package com.lanviren.cloudscan.adblock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanviren.cloudscan.Globals;
import com.lanviren.cloudscan.R;

import dalvik.system.DexFile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ADScanActivity extends Activity 
	implements View.OnClickListener {

	private static final String TAG = "ADScanActivity";
	
	private ProgressBar scanProgressBar;
	private TextView adscanApkName, adscanScanCount, adscanAppCount,
	adScanADCount;
	private Button btnCancel;
	private ListView adScanListView;
	private ADScanListAdapter adScanListAdapter;
	/**
	 * Backing list for the adapter. Only the Handler appends to it, so it changes on the main
	 * thread alone.
	 */
	private List<ADScanResult> adScanAppList = new ArrayList<ADScanResult>();
	private ImageView appIcon;
	private Thread appProcessThread;
	private List<PackageInfo> _appList;
	private List<ADScanResult> oldScanAppList;
	private PackageManager pm;
	/**
	 * Distinct ad prefixes found across all apps in this scan, published to ADScanResult when the
	 * scan ends.
	 */
	ArrayList<String> blockads = new ArrayList<String>();
	/**
	 * Read once when the activity is constructed, so a later setMjson replaces the static field
	 * but not this reference.
	 */
	private JSONArray mjsona = ADScanResult.getMjson();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adscan);
		
		pm = this.getPackageManager();
	
		adScanListAdapter = new ADScanListAdapter(this);
        _appList = getPackageManager().getInstalledPackages(0); // 获取全部应用
        initView();
   
		// Results of the previous scan, read before the worker starts so the Handler can carry
		// each app's blocked flag over by package name.
		oldScanAppList = Globals.getInstance().getAllscanreslt();
        
        appProcessThread = new Thread(new MyThread());
        appProcessThread.start();
	}
		
	private void initView() {
		appIcon = (ImageView) findViewById(R.id.app_icon);
		
		scanProgressBar = (ProgressBar) findViewById(R.id.adscan_progressbar);
		scanProgressBar.setMax(_appList.size());
		scanProgressBar.setProgress(0);
		
		adScanListView = (ListView) findViewById(R.id.ad_scan_list);
		if (adScanListAdapter == null) {
			adScanListAdapter = new ADScanListAdapter(this);
		}
		adScanListView.setAdapter(adScanListAdapter);
		adScanADCount = (TextView) findViewById(R.id.adscan_ad_count);
		adscanApkName = (TextView) findViewById(R.id.adscan_apk_name);
		adscanScanCount = (TextView) findViewById(R.id.adscan_scan_count);
		adscanAppCount = (TextView) findViewById(R.id.adscan_app_count);
		adscanAppCount.setText("/" + _appList.size());
		btnCancel = (Button) findViewById(R.id.btn_cancle);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancle) {
			returnToParent();
		}
	}
		
	protected void returnToParent() {
		Intent data = new Intent();
		// The extra reports the count of all installed packages, not just the ones that were
		// scanned.
		data.putExtra("appCount", _appList.size());
		// Saving the list here lets the next scan read these entries, blocked flags included, as
		// oldScanAppList.
		Globals.getInstance().setAllscanreslt(adScanAppList);
        setResult(20, data);
		finish();
	}

	/**
	 * Created on the main thread, so messages are handled there and may touch views; the worker
	 * thread only posts to it.
	 */
	public Handler hander = new Handler(){
        public void handleMessage(Message msg) {  
        	if (msg.what == 1) {
	             String mobj = (String) msg.obj;
	             // sp[0] is the app's index in _appList and the rest are matched prefixes. For
	             // "5,com.a,com.b", com.a and com.b are added to blockads unless already present.
	             String[] sp = mobj.split(",");
	             for (int i=1; i < sp.length; i ++) {
	            	 int j = 0;
	            	 for (j=0;j<blockads.size();j++) {
	            		 if (blockads.get(j).equals(sp[i])) {
	            			 break;
	            		 }
	            	 }
	            	 if (j >= blockads.size()) {
	            		 blockads.add(sp[i]);
	            	 }
	             }
	             PackageInfo pi=_appList.get(Integer.valueOf(sp[0]));
	             ADScanResult ad=new ADScanResult();
	             ad.setAppicon(pi.applicationInfo.loadIcon(pm));
	             ad.setAppname((String)pi.applicationInfo.loadLabel(pm));
	             // Keeps only the prefix list, e.g. "com.a,com.b", which getAdnames later maps to
	             // display names.
	             ad.setAdplats(mobj.substring(mobj.indexOf(",")+1));
	             ad.setPinfo(pi);
	             
	             // 检查该应用是否需要屏蔽广告
	             if (oldScanAppList != null) {
	            	 // The first entry with the same package name wins; apps new to this scan keep
	            	 // the default false.
	            	 for (ADScanResult s:oldScanAppList) {
	            		 if (s.getPinfo().packageName.equals(
	            			 pi.packageName)) {
	            			 ad.setIsblocked(s.isIsblocked());
	            			 break;
	            		 }
	            	 }
	             }
	             adScanListAdapter.addItem(ad);      
	             // The count is of apps with ads, not of scanned apps. Scrolling to the last row
	             // keeps the newest result in view.
	             int scanCount=adScanListAdapter.getCount();  
	             adScanADCount.setText(scanCount+"");  
	             adScanListView.smoothScrollToPosition(scanCount-1);
        	} else if (msg.what == 2) {
        		// Only sp[0] is used here, to show which app was just scanned; msg.arg1 is the
        		// running scan count.
        		String[] sp = ((String)msg.obj).split(",");
        		PackageInfo pi=_appList.get(Integer.valueOf(sp[0]));
        		appIcon.setImageDrawable(pi.applicationInfo.loadIcon(pm));
        		adscanApkName.setText(pi.applicationInfo.loadLabel(pm));
        		adscanScanCount.setText(msg.arg1 + "");
        		scanProgressBar.setProgress(msg.arg1);
        	} else if (msg.what == 3) {
        		// Publishes the distinct prefixes into ADScanResult's static list, then returns
        		// the same way Cancel does.
        		ADScanResult.setAllads(blockads);
        		returnToParent();
        	} else {
        		super.handleMessage(msg);  
        	}
         }  
    };
   
	public class MyThread implements Runnable {  
	    @Override  
	    public void run() {  
        	boolean foundads = false;
	    	// Counts scanned apps starting at 1. Apps skipped by the path check or by an exception
	    	// do not advance it.
	    	int i = 1;
	        
	        for (PackageInfo packageInfo: _appList) {  
	        	// Cancel has already handed the results back; the scan stops without a second end.
	        	if (isFinishing()) {
	        		return;
	        	}
	        	foundads = false;
	        	try {
	        		String path = pm.getApplicationInfo(packageInfo.packageName, 0).sourceDir;
	        		// Apps whose APK lies outside /data/ are skipped without any progress message.
	        		if(!path.startsWith("/data/")) {
	        			continue;
	        		}
	        		String label = (String)packageInfo.applicationInfo.loadLabel(pm);
	        		// The index into _appList that the Handler uses to look the package up again;
	        		// matched prefixes are appended after it.
	        		String foundstr = String.valueOf(_appList.indexOf(packageInfo));
	        		DexFile dexFile = new DexFile(path); 
		            Enumeration<String> entries = dexFile.entries();  //获取classes.dex中所有的类
		            while (entries.hasMoreElements()) {  
	                	String className = entries.nextElement();  
	                	//检查类名是否可能是第三方广告插件类名
	                	for (int mjl = 0; mjl < mjsona.length(); mjl ++) {
	                		String adp = mjsona.getJSONObject(mjl).getString("packagename");
	                		if  (className.startsWith(adp)) {
	                			// Appends each prefix once. With foundstr "5,com.a", the probe
	                			// text "5,com.a," already contains ",com.a,", so further com.a
	                			// classes add nothing. The commas on both sides stop "com.a" from
	                			// matching inside "com.ab".
	                			if ((foundstr + ",").indexOf("," + adp + ",") < 0) {
	                				foundstr += ","+mjsona.getJSONObject(mjl).getString("packagename");
	                				foundads = true;
	                			}
	                		}
	                	}
		            }
		            dexFile.close();
		            
		            if (foundads) {  
	                    Message msg=Message.obtain();  
	                    msg.what=1;  
	                    msg.obj = foundstr;  
	                    hander.sendMessage(msg);
		            }
		            
	                // Progress is sent for every scanned app, with or without matches, after any
	                // code-1 message, so the list updates first.
	                Message msg=Message.obtain();  
                    msg.what=2;
                    msg.obj = foundstr;  
                    msg.arg1 = i;
                    hander.sendMessage(msg);
                    i++;
	            }
	        	catch (Exception e) {  
		            Log.e(TAG,"exception:"+e);
		        }
	        }
	        // Sent once the loop ends normally; the cancel return above skips it.
	        Message msg=Message.obtain();  
            msg.what=3;  
            hander.sendMessage(msg);
        }  
	}
	
	public final class ViewHolder{
		public TextView app_title;
		public TextView app_info;
		public ImageView app_icon;
   }
	
	
	/**
	 * Adapter over the activity's adScanAppList. addItem must run on the main thread because it
	 * notifies the ListView.
	 */
	public class ADScanListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public ADScanListAdapter(Context context){
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return adScanAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {          
			ViewHolder holder = null; 
	         
	        // Rows are recycled. A new view stores its child views in a ViewHolder tag, so reused
	        // views skip the lookups.
	        if(convertView==null){  
	            holder=new ViewHolder();  
	            convertView=mInflater.inflate(R.layout.ad_list_item, null);    
	            holder.app_title = (TextView)convertView.findViewById(R.id.app_title);  
	            holder.app_info = (TextView)convertView.findViewById(R.id.app_info);
	            holder.app_icon = (ImageView)convertView.findViewById(R.id.app_icon);  
	              
	            convertView.setTag(holder);   
	        }else{  
	            holder=(ViewHolder)convertView.getTag();  
	        }  
	         
			ADScanResult appInfo = adScanAppList.get(position);
			if(appInfo != null) {
				holder.app_title.setText(appInfo.getAppname());
				String adnames = getAdnames(appInfo.getAdplats());
				holder.app_info.setText(String.format(getResources().getString(R.string.AD_found_platforms), adnames));
				holder.app_icon.setImageDrawable( appInfo.getAppicon());
			}

	        return convertView;  
		}
		
		public void addItem(ADScanResult pi){
			adScanAppList.add(pi);
			notifyDataSetChanged();
		}
		
		/**
		 * 广告名称字符串（最多两个）
		 */
		private String getAdnames(String adplats) {
			// Maps each prefix to the first table entry with an equal packagename and joins their
			// adname values with commas. Prefixes missing from the table are skipped without
			// counting, so "com.a,com.x,com.b" with com.x unknown gives "NameA,NameB".
			int k = 0;
			String ret = "";
			int ret_cnt = 0;
			
			String[] ads = adplats.split(",");
			for (String adName: ads) {
				k = 0;
				while (k < mjsona.length()){
					try {
						if (mjsona.getJSONObject(k).getString("packagename").equals(adName)) {
							if (ret != "") {
								ret += ",";
							}
							ret += mjsona.getJSONObject(k).getString("adname");
							ret_cnt ++;
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					k++;
				}
					
				if (ret_cnt >= 2) {
					break;
				}
			}
			return ret;
		}
	}
}
