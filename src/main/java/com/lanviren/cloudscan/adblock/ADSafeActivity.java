/*
 * Shows apps found to carry ad platforms and blocks those platforms by appending their ad hosts to
 * /etc/hosts through root commands. On creation the ad platform list is loaded from a private file
 * of "adname adurl packagename" lines into a JSON array, which is shared with ADScanResult. A
 * background thread may refresh that file from a server. The list is rebuilt from the
 * "last_scanads" preferences, which map each blocked package to its platform string. New scan
 * results arrive from ADScanActivity through onActivityResult.
 */
package com.lanviren.cloudscan.adblock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanviren.cloudscan.Globals;
import com.lanviren.cloudscan.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ADSafeActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	private static final String TAG = "ADSafeActivity";
	private static final String SHAREDPREFERENCES_NAME = "last_scanads";
	
	/**
	 * Used by initView to turn stored package names back into icons, labels and PackageInfo.
	 */
	private PackageManager pm;
	
	private Button adScan;
	private Button adClear;
	private TextView tvADCount;
	private TextView tvTotal;
	
	private ADListAdapter adListAdapter;
	/**
	 * Backing list of the adapter, and the list onItemClick indexes by position; only addAllItem
	 * replaces its contents.
	 */
	private List<ADScanResult> appList = new ArrayList<ADScanResult>();
	private SharedPreferences preferences;
	/**
	 * Snapshot of the preferences taken once in initView; entries that adBlock writes later are
	 * not reflected here until the activity is created again.
	 */
	private Map<String, String> oldallblocks;
	private ListView adListView;

	/**
	 * Filled once by readConf and shared with ADScanResult; entries have the keys adname, adurl
	 * and packagename.
	 */
	private JSONArray mjsona = new JSONArray();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adsafe);
		pm = getPackageManager();
		// The asset copy happens before readConf so the first launch has a list to read, and it
		// leaves the file fresh, so getConf then skips its download for a day.
		File mf = new File(getFilesDir(),"adplatforms.txt");
		if(!mf.exists()) {
			copyToFiles();
		}
		readConf();
		// The network fetch runs off the UI thread. It only rewrites the file, so a new list is
		// used from the next readConf, not by this activity.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getConf();
			}
		}).start();
		initView();
		
	}

	
	private void copyToFiles() {
        try {
            String filePath = "adplatforms.txt";
            // Streams the bundled asset into the files directory in 1 KB chunks; any failure is
            // only printed, leaving the file partial or missing.
            InputStream is = getAssets().open(new File(filePath).getPath());
            File file = new File( getFilesDir(), filePath );
            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream( file );
            byte[] buf = new byte[1024];
            int len;
            while( ( len = is.read( buf ) ) != -1 ) {
                if( len != 0 ) {
                    os.write( buf, 0, len );
                    continue;
                }
                // A read that returns zero bytes falls back to reading one byte, so the loop still
                // advances or stops at end of stream.
                len = is.read();
                if( len < 0 ) {
                    break;
                }
                os.write( len );
            }
            os.close();
            is.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows so block states changed elsewhere in the shared results show up on return.
		adListAdapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the first scan result for the package and maps its comma-separated platform
	 * packages to ad names. Names come out in config order, not adplats order: for "b,a" with
	 * config rows a then b, the result is [A, B].
	 */
	private ArrayList<String> getaddetails(String packagename) {
		ArrayList<String> ret = new ArrayList<String>();
		List<ADScanResult> mads = Globals.getInstance().getAllscanreslt();
		JSONArray mjson = ADScanResult.getMjson();
		for(ADScanResult s : mads) {
			if(s.getPinfo().packageName.equals(packagename)) {
				if(s.getAdplats() == null)
					continue;
				// A string whose first comma is at index 0, or with no comma, is compared whole
				// against each packagename.
				if(s.getAdplats().indexOf(",") > 0) {
					String[] sp = s.getAdplats().split(",");
					for(int i = 0;i < mjson.length();i++) {
						for(String tmpsp : sp) {
							try {
								if(tmpsp.equals(mjson.getJSONObject(i).getString("packagename")))
									ret.add(mjson.getJSONObject(i).getString("adname"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
				for(int i = 0;i < mjson.length();i++) {
					try {
						if(s.getAdplats().equals(mjson.getJSONObject(i).getString("packagename")))
							ret.add(mjson.getJSONObject(i).getString("adname"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	private void readConf() {
		FileInputStream fin;
		try {
			fin = openFileInput("adplatforms.txt");
			// available() is taken as the whole file size, so the file is read in one call.
			int length = fin.available();   
			byte [] buffer = new byte[length];   
			fin.read(buffer);       
			String res = EncodingUtils.getString(buffer, "UTF-8");
			// each line: "<adname> <adurl> <packagename>"
			String[] lines =res.split("\n");
			// A line with fewer than three space-separated fields throws, which ends the loop
			// through the outer catch and skips setMjson, leaving the lines read so far only in
			// mjsona.
			for(int i = 0;i < lines.length;i++) {
				JSONObject j = new JSONObject();
				j.put("adname", lines[i].split(" ")[0]);
	        	j.put("adurl",lines[i].split(" ")[1]);
	        	j.put("packagename",lines[i].split(" ")[2]);
	        	mjsona.put(j);
			}
			fin.close();   
			ADScanResult.setMjson(mjsona);
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
	
	private void getConf() {
		File mf = new File(getFilesDir(), "adplatforms.txt");
		// refresh the ad platform list at most once a day
		if(mf.exists() && ((System.currentTimeMillis() - mf.lastModified()) < DateUtils.DAY_IN_MILLIS))
			return;
		// Connection setup waits up to 3 seconds and each socket read up to 5 seconds.
		int timeoutConnection = 3000;  
		HttpParams httpParameters = new BasicHttpParams(); 
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
		int timeoutSocket = 5000;  
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
		HttpClient client = new DefaultHttpClient(httpParameters);  
		
		String query_url = "http://adconf.example/service/Myads";

		HttpGet req = new HttpGet(String.format("%s", query_url));
		req.setHeader("Content-Type", "application/json");

		try {
			HttpResponse resp = client.execute(req);  
			String content = inputStream2String(resp.getEntity().getContent());
			// The body must be a JSON array; any other value fails the cast and is only logged,
			// leaving the old file untouched.
			JSONArray json = (JSONArray) new JSONTokener(content).nextValue();
			// The file is truncated here before entries are written, so a failure mid-loop leaves
			// a partial list.
			FileOutputStream outStream = openFileOutput("adplatforms.txt", Context.MODE_PRIVATE);
	        for(int i = 0; i < json.length(); i++) {
	        	// Entries missing any of the three keys are dropped, keeping every written line in
	        	// the three-field form readConf expects.
	        	if(json.getJSONObject(i).has("adname")&&json.getJSONObject(i).has("adurl")&&json.getJSONObject(i).has("packagename")) {
		        	outStream.write(json.getJSONObject(i).get("adname").toString().getBytes());
		        	outStream.write(' ');
		        	outStream.write(json.getJSONObject(i).get("adurl").toString().getBytes());
		        	outStream.write(' ');
		        	outStream.write(json.getJSONObject(i).get("packagename").toString().getBytes());
		        	outStream.write('\n');
	        	}
	        }
	        outStream.close();
		} catch (Exception e) {
			Log.d(TAG, "exception:" + e);
			e.printStackTrace();
		}
		  
	}
	
	private String inputStream2String(InputStream inputStream) {
	    StringBuffer buffer = new StringBuffer();
	    BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream,"utf-8"));
			String line = "";
		    // readLine strips line breaks, so lines are joined with no separator; this suits a
		    // JSON body.
		    while ((line = reader.readLine()) != null) {
		        buffer.append(line);
		    }
		} catch (IOException e) {
			Log.d(TAG, "e111:" + e);
			e.printStackTrace();
		}
		return buffer.toString();
	}
	
	private void initView() {
		adListView = (ListView)findViewById(R.id.ad_list);
		adScan = (Button)findViewById(R.id.ad_scan);
		adScan.setOnClickListener(this);
		adClear = (Button)findViewById(R.id.ad_clear);
		adClear.setOnClickListener(this);
		if(adListAdapter==null){
			adListAdapter = new ADListAdapter(ADSafeActivity.this);
		}
		if(appList==null){
			appList = new ArrayList<ADScanResult>();
		}
		adListView.setAdapter(adListAdapter);
		adListView.setOnItemClickListener(this);
		tvTotal = (TextView)findViewById(R.id.tv_total);
		tvADCount = (TextView)findViewById(R.id.tv_ad_count);
		preferences = this.getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// Besides package entries, the preferences hold the long "totalxx", the installed-package
		// count written by onActivityResult.
		oldallblocks = (Map<String, String>) preferences.getAll();
		tvTotal.setText(String.format(this.getResources().getString(R.string.AD_Scan_Total_APP),
				preferences.getLong("totalxx", 0)));
		// One is subtracted for the "totalxx" entry, so the count covers only package keys.
		tvADCount.setText(Html.fromHtml(getString(R.string.AD_Scan_Contain_Adware,oldallblocks.size() > 0 ? oldallblocks.size() - 1 : 0 )));
		List<ADScanResult> tmpList = new ArrayList<ADScanResult>();
		ArrayList<String> tmpads = new ArrayList<String>();
		for(String k : oldallblocks.keySet()) {
			ADScanResult s = new ADScanResult();
			try {
				// Keys with no installed package throw NameNotFoundException and are skipped, so
				// uninstalled apps drop out of the list.
				PackageInfo tmppi = pm.getPackageInfo(k, 0);
				s.setIsblocked(true);
				s.setAppicon(tmppi.applicationInfo.loadIcon(pm));
				s.setAppname((String)tmppi.applicationInfo.loadLabel(pm));
				s.setPinfo(tmppi);
				String[] sp = oldallblocks.get(k).split(",");
				s.setAdplats(oldallblocks.get(k));
				// Collects every platform after the first in the stored string into tmpads without
				// duplicates, by linear search; "x,a,b" and "y,b,c" give [a, b, c].
				for(int i = 1;i<sp.length;i++) {
					int j;
					for(j = 0;j < tmpads.size() && !tmpads.get(j).equals(sp[i]);j++)
						continue;
					if(j>=tmpads.size())
						tmpads.add(sp[i]);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			tmpList.add(s);
		}
		// The deduplicated platform list and the rebuilt results are published before the adapter
		// is filled, since adBlock and getaddetails read them from these shared places.
		ADScanResult.setAllads(tmpads);
		Globals.getInstance().setAllscanreslt(tmpList);
		adListAdapter.addAllItem(tmpList);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ad_scan) {
			Intent intent = new Intent(this,ADScanActivity.class);
			// Request code 100; onActivityResult only checks the result code.
			startActivityForResult(intent, 100);
		} else if(v.getId() == R.id.ad_clear) {
			adBlock();
			adListAdapter.notifyDataSetChanged();
		}
	
	}
	
	/**
	 * Marks every unblocked scan result as blocked, stores its platforms under its package name,
	 * then writes host entries for platforms not already blocked. Returns false only when /system
	 * cannot be remounted writable.
	 */
	private boolean adBlock() {

		ArrayList<String> allads = ADScanResult.getAllads();
		List<ADScanResult> _appList = Globals.getInstance().getAllscanreslt();
		boolean allblocked = true;
		boolean cmdres = RootManager.RootCommand("mount -o remount,rw /system");
		// without a writable /system nothing is blocked, so no app is marked
		if(!cmdres) {
			return cmdres;
		}
		for(ADScanResult s : _appList) {
			if(!s.isIsblocked()) {
				s.setIsblocked(true);
				allblocked = false;
				preferences.edit().putString(s.getPinfo().packageName, s.getAdplats()).commit();
			}
		}
		// When every result was already blocked, nothing new is written to the hosts file.
		if(allblocked)
			return true;
		String cmd1;
		for(String b : allads) {
			boolean found = false;
			for(String old : oldallblocks.keySet()) {
				// A platform already named in a stored value, at any index past the first, is
				// treated as blocked and skipped so its hosts are not appended twice.
				if(oldallblocks.get(old) instanceof String && oldallblocks.get(old).indexOf(b) > 0) {
					found = true;
					break;
				}
			}
			if(found)
				continue;
			// redirect each ad host of this platform to localhost in /etc/hosts
			for(int i =0;i < mjsona.length();i++) {
				try {
					if(mjsona.getJSONObject(i).getString("packagename").equals(b)) {
						String adurls = mjsona.getJSONObject(i).getString("adurl");
						// Several comma-separated hosts give one entry each; the break stops after
						// the first config row whose packagename matches.
						if(adurls.indexOf(",") > 0) {
							String[] adurl = adurls.split(",");
							for(String a : adurl) {
								if(!isHostEntry(a))
									continue;
								// Each single quote becomes the sequence quote, backslash, quote,
								// quote, so the host stays one literal argument inside the quoted
								// echo text.
								cmd1 = "echo '127.0.0.1 " + a.replace("'", "'\\''") + "' >> /etc/hosts";
								RootManager.RootCommand(cmd1);
							}
							break;
						} else {
							// A single host must be longer than two characters and pass
							// isHostEntry.
							if(adurls.length() > 2 && isHostEntry(adurls)) {
								cmd1 = "echo '127.0.0.1 " + adurls.replace("'", "'\\''") + "' >> /etc/hosts";
								RootManager.RootCommand(cmd1);
							}
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
		
	}
	
	// a hosts entry is a single token without whitespace or control characters
	private static boolean isHostEntry(String a) {
		if(a == null || a.length() == 0)
			return false;
		for(int k = 0; k < a.length(); k++) {
			char c = a.charAt(k);
			// Rejects space, every char at or below it, DEL and any other whitespace or control
			// char, so each host stays one token on its own line.
			if(c <= ' ' || c == 127 || Character.isWhitespace(c) || Character.isISOControl(c))
				return false;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 20 means the scan finished; the results are read from Globals, and the
		// extras must carry "appCount".
		if(20 == resultCode){
			List<ADScanResult> _appList = Globals.getInstance().getAllscanreslt();
			adListAdapter.addAllItem(_appList);
			int appCount = data.getExtras().getInt("appCount");
			tvTotal.setText(String.format(this.getResources().getString(R.string.AD_Scan_Total_APP),appCount));
			tvADCount.setText(Html.fromHtml(getString(R.string.AD_Scan_Contain_Adware,_appList.size())));
			// Stores the installed-package count for the total shown by initView on the next
			// launch.
			preferences.edit().putLong("totalxx", getPackageManager().getInstalledPackages(0).size()).commit();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes appList, which addAllItem keeps in the same order the adapter
		// shows.
		ADScanResult adScanResult = appList.get(position);
		String packageName = adScanResult.getPinfo().packageName;
		Intent intent = new Intent(ADSafeActivity.this,ADDetailActivity.class);
		ArrayList<String> adDetail = this.getaddetails(packageName);
		intent.putStringArrayListExtra("adDetail", adDetail);
		intent.putExtra("packageName", packageName);
		startActivity(intent);
	}
	
	public class ADListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		public ADListAdapter(Context context){
			this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView and its ViewHolder tag so each row's child views are looked up only
		 * when the row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				
				holder = new ViewHolder();  
				convertView = mInflater.inflate(R.layout.ad_list_item, null);
				holder.app_title = (TextView)convertView.findViewById(R.id.app_title);
				holder.app_info = (TextView)convertView.findViewById(R.id.app_info);
				holder.app_icon = (ImageView)convertView.findViewById(R.id.app_icon);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			ADScanResult appInfo = appList.get(position);
			if(appInfo!=null){
				holder.app_title.setText(appInfo.getAppname());
				// Blocked apps show a fixed label; others list up to two matching platform names.
				if(appInfo.isIsblocked()) {
					holder.app_info.setText(Html.fromHtml(getResources().getString(R.string.AD_blocked)));
				}else {
					String adnames = getAdnames(appInfo.getAdplats());
					holder.app_info.setText(String.format(getResources().getString(R.string.AD_found_platforms), adnames));
				}
				holder.app_icon.setImageDrawable(appInfo.getAppicon());
			}
			return convertView;
		}
		// names of at most two matching ad platforms, comma separated
		private String getAdnames(String adplats) {
			String ret = "";
			int ret_cnt = 0;
			for(String a : adplats.split(",")) {
				for(int i = 0;i<mjsona.length();i++) {
					try {
						if(mjsona.getJSONObject(i).getString("packagename").equals(a)) {
							if(ret != "")
								ret +=",";
							ret +=mjsona.getJSONObject(i).getString("adname");
							ret_cnt++;
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(ret_cnt >= 2)
					break;
			}
			return ret;
		}
		/**
		 * Copies the list into appList rather than keeping a reference, so later edits to the
		 * caller's list do not change the rows until the next call.
		 */
		public void addAllItem(List<ADScanResult> adApp){
			appList.clear();
			appList.addAll(adApp);
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Caches a row's child views; app_check is not set by getView.
	 */
	public final class ViewHolder{
		public TextView app_title;
		public ImageView app_icon;
		public TextView app_info;
		public CheckBox app_check;
	}
}
