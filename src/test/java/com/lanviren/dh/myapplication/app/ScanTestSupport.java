package com.lanviren.dh.myapplication.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the scan tests share: a fresh database, the virus list in files/, apps with given apk bytes. */
public class ScanTestSupport {
    /** DBManager and DBHelper keep the connection in statics, which outlive Robolectric's app of one test. */
    public static void freshDatabase() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DBHelper) instance.get(null)).close();
        }
        for (Field f : new Field[] {DBManager.class.getDeclaredField("helper"),
                DBManager.class.getDeclaredField("db"), DBHelper.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Unzips the asset into files/ as SplashActivity does; each sample's md5+sha1 is added to bw. */
    public static void virusList(Context ctx, File... samples) throws Exception {
        ZipInputStream zip = new ZipInputStream(ctx.getAssets().open("assetstroj_lsts.db.zip"));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), e.getName()));
            byte[] buf = new byte[4096];
            for (int n; (n = zip.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            out.close();
        }
        zip.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getFilesDir() + "/troj_lsts.db", null, 0);
        for (File f : samples) {
            ContentValues cv = new ContentValues();
            cv.put("sha", Util.Md5(f.getPath()) + Util.Sha1(f.getPath()));
            cv.put("desc", "Trojan.Test." + f.getName());
            db.insert("bw", null, cv);
        }
        db.close();
    }

    /** Runs the main looper until done holds (background work posts its results there), then checks it. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    public static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** Installs package name whose apk holds content. */
    public static File install(Context ctx, String name, String content) throws Exception {
        File apk = write(new File(ctx.getCacheDir(), name + ".apk"), content);
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
        shadowOf(ctx.getPackageManager()).installPackage(info);
        return apk;
    }
}
