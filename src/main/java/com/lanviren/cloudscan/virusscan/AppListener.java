/*
 * Keeps the app's APK table in step with package broadcasts. On an install it builds an Apk record
 * for the new package and inserts it through DBManager; on a removal it deletes the rows for that
 * package name. Each new record starts with every status flag false, so it reads as unprocessed,
 * not uploaded and not a virus.
 */
package com.lanviren.cloudscan.virusscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lanviren.dh.myapplication.app.Apk;
import com.lanviren.dh.myapplication.app.ApkEngine;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.Util;

import java.io.ByteArrayOutputStream;

public class AppListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        DBManager dbm = new DBManager(ctx);
        PackageManager pm = ctx.getPackageManager();
        // Both actions carry the package name as the scheme-specific part of a package: URI, so
        // package:com.example.app yields com.example.app.
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            try {
                String packageName = intent.getData().getSchemeSpecificPart();
                // Flags 0 asks for no extra metadata. The sourceDir read below is the installed
                // APK path, and the values from Util.Md5 and Util.Sha1 for it become apk_md5 and
                // apk_sha1.
                ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
                String fname = app.sourceDir;
                String md5 = Util.Md5(fname);
                String sha1 = Util.Sha1(fname);
                Apk apk = new Apk();
                apk.apk_md5 = md5;
                apk.apk_sha1 = sha1;
                apk.apk_path = fname;
                apk.package_name = app.packageName;
                apk.processed = false;
                apk.uploaded = false;
                apk.is_virus = false;
                apk.is_extern = false;
                apk.description = "x";
                apk.apk_name = (String) pm.getApplicationLabel(app);
                // The icon Drawable is turned into a Bitmap by ApkEngine.drawIcon and stored as
                // JPEG bytes at quality 100, so the record holds it as a byte array.
                Drawable d = pm.getApplicationIcon(app);
                Bitmap bitmap = ApkEngine.drawIcon(d);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                apk.apk_icon = stream.toByteArray();
                dbm.insertApk(apk);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            dbm.deleteApkByPackage(packageName);
        }
    }
}
