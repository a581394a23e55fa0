/*
 * Collects per-application cache sizes into the shared system-cache group record. The constructor
 * loads that group's label and icon, scales the icon to a 100x100 thumbnail and fetches the record
 * through CacheInfo.getInstance. initCacheInfos lists installed packages, stores their count and
 * queries the hidden getPackageSizeInfo for each one. Each callback adds the app's cache when it
 * is nonzero, keyed by its source directory. The done counter tells the Handler when all queries
 * have ended.
 */
package com.lanviren.cloudscan.quick_cc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.RemoteException;

import com.lanviren.cloudscan.R;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheInfoProvider {
	private CacheInfo mcacheInfos;
	/**
	 * Number of packages in the current scan; compared with done to detect the last finished
	 * query.
	 */
	private int size = 0;
	/** Packages whose size query has ended, by its callback or by an error. */
	private AtomicInteger done = new AtomicInteger();
	private Handler handler = null;
	private String sysCache;// 系统缓存分组名
	private Drawable sysCache_icon;
	private PackageManager packageManager;

	public CacheInfoProvider(Handler handler, Context context) {
		sysCache = context.getResources().getString(
				R.string.group_package_sys_cache);
		sysCache_icon = context.getResources().getDrawable(
				R.drawable.system_cache);
		// The cast assumes the resource is a BitmapDrawable; any other drawable type throws here.
		Bitmap bm = ThumbnailUtils
				.extractThumbnail(
						((BitmapDrawable) sysCache_icon).getBitmap(), 100, 100);
		sysCache_icon = new BitmapDrawable(bm);
		packageManager = context.getPackageManager();
		this.handler = handler;
		mcacheInfos = CacheInfo.getInstance(context,sysCache, sysCache_icon);
	}

	public void initCacheInfos() {
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		// Assigned before any query starts, because the callbacks compare done against it.
		size = packageInfos.size();
		for (int i = 0; i < size; i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			initDataSize(packageInfo);
		}
	}

	private void initDataSize(PackageInfo packageInfo) {
		try {
			final String packageName = packageInfo.packageName;// 包名

			final ApplicationInfo applicationInfo = packageInfo.applicationInfo;

			final String name = applicationInfo.loadLabel(packageManager)
					.toString();// 程序名字
			final Drawable icon = applicationInfo.loadIcon(packageManager);// 程序图标

			// getPackageSizeInfo 为隐藏接口，需通过反射调用
			Method method = PackageManager.class.getMethod(
					"getPackageSizeInfo",
					new Class[] { String.class, IPackageStatsObserver.class });
			method.invoke(packageManager, new Object[] { packageName,
					new IPackageStatsObserver.Stub() {

						@Override
						public void onGetStatsCompleted(PackageStats pStats,
								boolean succeeded) throws RemoteException {

							// Apps with zero cache are not added but are still counted toward done
							// below.
							long cacheSize = pStats.cacheSize;// 获取缓存内容的大小
							if (cacheSize > 0) {// 有大于0的缓存内容的时候，加到集合中
								// sourceDir becomes the child's path, so CacheInfo.equals treats
								// two packages sharing a sourceDir as one entry and keeps the
								// first.
								mcacheInfos.addChildCache(name, cacheSize,
										icon, applicationInfo.sourceDir);
							}

							// SYSCACHE_INIT_FINISHED is sent once every package's query has ended,
							// whatever the order of the callbacks. An empty list never sends it.
							if (done.incrementAndGet() == size) {
								handler.sendEmptyMessage(Quick_CC.SYSCACHE_INIT_FINISHED);
							}

						}
					} });

		} catch (Exception e) {
			// A package whose label, icon or reflective call fails still counts as ended, so the
			// finish message can still fire.
			e.printStackTrace();
			if (done.incrementAndGet() == size) {
				handler.sendEmptyMessage(Quick_CC.SYSCACHE_INIT_FINISHED);
			}
		}

	}

	public CacheInfo getCacheInfos() {
		return mcacheInfos;
	}
}
