/*
 * Runs the one-tap clean and shows how many bytes it freed. onCreate builds the view, then
 * initData reads the scan results from Globals, finds the system-cache group and, through
 * clearCache, counts that group's bytes and asks the package manager to free storage. Only after
 * that does ClearcacheProcess delete the files of the other chosen groups in the background. Both
 * steps add into mtotalalreadycc, so the displayed total covers the system cache plus the deleted
 * files. The button shown at the end opens MainActivity.
 */
package com.lanviren.cloudscan.quick_cc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lanviren.cloudscan.ActCC;
import com.lanviren.cloudscan.FileSizeUtil;
import com.lanviren.cloudscan.Globals;
import com.lanviren.cloudscan.MainActivity;
import com.lanviren.cloudscan.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class QuickCCAct extends Activity {

	private String TAG = "QuickCCAct";

	private ActCC malreadycc;

	private Button mbtn;

	private Context ctx;


	private ArrayList<List<CacheInfo>> mAllCaches = null;// 需要一个分组的集合，直接获得初始化完毕的集合
															// 这样就可以用一个包名，直接获取
															// 内容
	private String sys_cache;
	private Handler mHandler;

	private PackageManager pm;
	private long mtotalalreadycc = 0L;

	private ArrayList<List<CacheInfo>> mtotalcc;

	private CacheInfo msyscache = null;

	private long syscachetmp = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_act);
		ctx = this;

		initView();
		initData();
		new ClearcacheProcess().execute();
	}

	private void initView() {

		malreadycc = (ActCC) findViewById(R.id.already_cc);
		mbtn=(Button) findViewById(R.id.button1);
		mbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(QuickCCAct.this, MainActivity.class);
				startActivity(intent);
			}
			
		});
	}

	private void initData() {
		pm = ctx.getPackageManager();// 获取包名管理器
		
		mtotalcc = Globals.getInstance().getQuickCaches();// 所有垃圾的数量
		
		syscachetmp=Globals.getInstance().getQuickCC();


		mAllCaches = Globals.getInstance().getQuickCaches();
		// Only the first list is searched. The match uses the localized system-cache label, which
		// CacheInfoProvider uses as that group's package name.
		for (CacheInfo mc : mAllCaches.get(0)) {
			if (mc.group_packagename.equals(ctx.getResources().getString(
					R.string.group_package_sys_cache))) {
				msyscache = mc;
				break;
			}
		}

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					break;

				}
			}
		};
		sys_cache = ctx.getResources().getString(
				R.string.group_package_sys_cache);
		// Runs on the main thread before the background task starts, so the system-cache bytes are
		// already in the total when the first progress update appears.
		clearCache();
	}

	private long getDataPartitionSize() {
		File tmpFile = Environment.getDataDirectory();// 得到一个路径、
		long l;
		if (tmpFile == null) {
			l = 0L;
		} else {
			String strDataDirectoryPath = tmpFile.getPath();// 得到具体值
			StatFs localStatFs = new StatFs(strDataDirectoryPath);// 系统将磁盘划分成几大块
			// The cast widens before multiplying, so large partitions stay correct: 4096-byte
			// blocks times 3,000,000 blocks gives 12,288,000,000, which is beyond int range.
			l = (long) localStatFs.getBlockSize() * localStatFs.getBlockCount();
		}
		return l;
	}

	private class ClearcacheProcess extends AsyncTask<Object, Object, Object> {
		ProgressDialog myDialog = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// Reads lists 0 to 2, so mAllCaches must hold at least three lists.
			for (int i = 0; i <= 2; i++) {
				List<CacheInfo> mlc = mAllCaches.get(i);
				for (CacheInfo mc : mlc) {
					if (mc.group_packagechoose) {// 快速清理时选中
						if (mc.groupCheckBox.isChecked()) {
							// The system-cache group is skipped here because clearCache already
							// counted it and freed it through the package manager.
							if (!mc.group_packagename.equals(sys_cache)) {
								for (CacheInfo.ChildCacheInfo mcc : mc
										.getChilds()) {
									System.out.println("mcc.child_path=="
											+ mcc.child_path);
									File mf = new File(mcc.child_path);
									if (mf.exists())
										FileSizeUtil.delete(mf);
									// Added whether or not the file existed, so the total reflects
									// the scanned sizes rather than bytes confirmed deleted.
									mtotalalreadycc += mcc.child_size;
									publishProgress(mtotalalreadycc);

								}
							}
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			System.out.println("onProgressUpdate==");
			// values[0] is the running total so far, not the size of one entry.
			String convertsz = FileSizeUtil.formatFileSize((Long) values[0]);
			String alreadcc=String.format(ctx.getResources().getString(
					R.string.act_already_clear),convertsz);
			malreadycc.setVal(alreadcc);
		}

		@Override
		protected void onPostExecute(Object result) {
			mbtn.setVisibility(View.VISIBLE);

			malreadycc.setTotalCC(FileSizeUtil.formatFileSize(mtotalalreadycc));
			malreadycc.setFinish();

		}

	}


	private void clearCache() {

		if (msyscache == null)
			return;

		// Sums child sizes by index up to child_total, which addChildCache keeps equal to the list
		// size.
		for (int i = 0; i < msyscache.child_total; i++) {	
			mtotalalreadycc += msyscache.getChilds().get(i).child_size;
		}

		try {
			// 请求释放几乎全部存储空间，促使系统清理所有应用缓存
			Method freeStorageAndNotify = pm.getClass().getMethod(
					"freeStorageAndNotify", long.class,
					IPackageDataObserver.class);
			long freeStorageSize = getDataPartitionSize();
			// The observer's callback does nothing, so success or failure is not reported. Errors
			// from the reflective lookup or call are only logged.
			freeStorageAndNotify.invoke(pm, freeStorageSize - 1, new IPackageDataObserver.Stub() {

						@Override
						public void onRemoveCompleted(String packageName,boolean succeeded) throws RemoteException {

						}
					});
		} catch (Exception e) {
			Log.e(TAG, e + "");
		}
	}


}
