/*
 * Runs the quick-clean flow from end to end under Robolectric. The home screen starts the scan
 * screen. The scan adds up system caches, app cache folders and stray APK files. The clean screen
 * deletes whatever stays ticked. setUp builds the same world before each test: one installed
 * package, its cache file, the folder left by a removed package and an APK under Download. It also
 * keeps the intent the home screen fires. Each test replays that intent through scan() and reads
 * the results back as the text shown on screen.
 */
package com.lanviren.cloudscan.quick_cc;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanviren.cloudscan.ActCC;
import com.lanviren.cloudscan.MainActivity;
import com.lanviren.cloudscan.R;
import com.lanviren.dh.myapplication.app.ScanTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static com.lanviren.dh.myapplication.app.ScanTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuickCCTest.AndroidDataCacheDir.class)
public class QuickCCTest {
    /** App cache folders where Android puts them, <external>/Android/data/<package>/cache. */
    @Implements(Environment.class)
    public static class AndroidDataCacheDir extends ShadowEnvironment {
        /**
         * Replaces the platform method that finds per-package external cache folders. Because it
         * calls mkdirs, every lookup also creates the folder on disk, including one for the app's
         * own package.
         */
        @Implementation
        protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
            dir.mkdirs();
            return new File[] {dir};
        }
    }

    private Application app;
    /**
     * data is the external Android/data folder, weiboCache is the installed package's cache
     * folder, and strayApk is the file under Download; tests check these on disk after cleaning.
     */
    private File data, weiboCache, strayApk;
    private Intent quickClean;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CacheInfo.clearCache(); // the groups live in a static map, as in a fresh process
        // the home screen copies the path list into the databases folder and opens quick clean
        ScanTestSupport.freshDatabase();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.quick_clean).performClick();
        // The intent is kept rather than started, and scan() builds Quick_CC from it, so the scan
        // screen gets exactly what the home screen sent.
        quickClean = shadowOf(home).getNextStartedActivity();

        PackageManager pm = app.getPackageManager();
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        weibo.applicationInfo = new ApplicationInfo();
        weibo.applicationInfo.packageName = "com.sina.weibo";
        weibo.applicationInfo.nonLocalizedLabel = "Weibo";
        weibo.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats("com.sina.weibo");
        stats.cacheSize = 3000;
        shadowOf(pm).addPackage(weibo, stats);
        // The app's own package is listed with an empty PackageStats, so its system cache adds
        // nothing; only the Weibo entry's 3000 counts.
        shadowOf(pm).addPackage(pm.getPackageInfo(app.getPackageName(), 0), new PackageStats(app.getPackageName()));

        File ext = Environment.getExternalStorageDirectory();
        data = new File(ext, "Android/data");
        weiboCache = new File(data, "com.sina.weibo/cache");
        write(new File(weiboCache, "img.tmp"), 5000);
        // leftovers of a removed app: skipped, and must not make later folders skip their caches
        write(new File(data, "com.removed.app/files/x"), 100);
        strayApk = new File(ext, "Download/old.apk");
        write(strayApk, 7000);
    }

    /**
     * Creates any missing parent folders, then writes size zero bytes, replacing a file that is
     * already there, so the file's length equals size.
     */
    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
    }

    /**
     * Polls until the button label starts with "Clean up", the point at which the scan has posted
     * its total.
     */
    private Quick_CC scan() throws Exception {
        final Quick_CC act = Robolectric.buildActivity(Quick_CC.class, quickClean).setup().get();
        final Button btn = (Button) act.findViewById(R.id.button1);
        waitUntil(() -> btn.getText().toString().startsWith("Clean up"));
        return act;
    }

    @Test
    public void scanFillsGroupsAndUncheckingAGroupChangesTheTotal() throws Exception {
        Quick_CC act = scan();
        // group 0: system cache 3000 + weibo cache folder 5000 + own empty folder (2 dirs * 4 KB); group 2: the apk
        assertEquals("Junk found: 22.65KB", ((TextView) act.findViewById(R.id.scan_progress)).getText().toString());
        // Both the progress line and the button show 3000 + 5000 + 8192 + 7000 = 23192 bytes, and
        // 23192 / 1024 = 22.648, shown as 22.65KB.
        Button btn = (Button) act.findViewById(R.id.button1);
        assertEquals("Clean up 22.65KB", btn.getText().toString());
        PinnedHeaderExpandableListView list = (PinnedHeaderExpandableListView) act.findViewById(R.id.expandablelist);
        // an entry's header opens its cache paths
        ExpandableListView paths = (ExpandableListView) list.getChildAt(1);
        // The cast shows that row 1 of the outer list is itself a nested ExpandableListView of the
        // entry's paths, so clicking its item 0 expands that inner group.
        paths.performItemClick(paths.getChildAt(0), 0, 0);
        assertTrue(paths.isGroupExpanded(0));
        // fold the cache group, then untick the installer packages group (the apk)
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Advances the main looper clock by 100 ms so that tasks delayed up to then run before row
        // 2 is fetched.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        list.getChildAt(2).findViewById(R.id.checkBox1).performClick();
        shadowOf(getMainLooper()).idle();
        // Unticking the APK group removes its 7000 bytes: 23192 - 7000 = 16192 bytes, and 16192 /
        // 1024 = 15.81KB.
        assertEquals("Clean up 15.81KB", btn.getText().toString());
    }

    @Test
    public void clearDeletesTheChosenFilesShowsTheTotalAndGoesHome() throws Exception {
        Quick_CC scan = scan();
        // untick the Weibo entry: its cache folder stays
        ((CheckBox) findRow(scan.getWindow().getDecorView(), "Weibo").findViewById(R.id.child_choose)).performClick();
        shadowOf(getMainLooper()).idle();
        scan.findViewById(R.id.button1).performClick();
        // The clean button is checked through the activity it starts, and the test then builds
        // QuickCCAct from that same intent so the deletion runs with its extras.
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(QuickCCAct.class.getName(), next.getComponent().getClassName());

        QuickCCAct act = Robolectric.buildActivity(QuickCCAct.class, next).setup().get();
        final Button back = (Button) act.findViewById(R.id.button1);
        // The back button becoming visible is this test's signal that cleaning has finished, so
        // the file checks below run after it.
        waitUntil(() -> back.getVisibility() == View.VISIBLE);
        assertTrue(new File(weiboCache, "img.tmp").exists());
        assertFalse(strayApk.exists());
        // The app's whole package folder under Android/data is gone, not just its cache subfolder.
        assertFalse(new File(data, app.getPackageName()).exists());
        // system cache 3000 + apk 7000 + empty folder 8192
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        ((ActCC) act.findViewById(R.id.already_cc)).draw(canvas);
        // 18192 / 1024 = 17.77KB. The total is painted by ActCC rather than held in a TextView, so
        // it is read as the first text drawn on the canvas.
        assertEquals("Cleaned 17.77KB in total", shadowOf(canvas).getDrawnTextEvent(0).text);

        back.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text equals text exactly and
     * returns that TextView's grandparent as the row. It returns null when nothing matches, and
     * the caller would then fail with a NullPointerException.
     */
    private static View findRow(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (View) v.getParent().getParent();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View row = findRow(((ViewGroup) v).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }
}
