/*
 * Checks MyService's two jobs against a fresh database. First, it reacts to package install and
 * removal broadcasts by storing, flagging or deleting rows in apks_table. Second, it runs a timed
 * pass that, once the main looper has moved on six hours with Wi-Fi connected, uploads stored
 * files to the stub server and records the verdicts. Rows are read back through DBManager, keyed
 * by Util.Md5 of the file path.
 */
package com.lanviren.cloudscan.virusscan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.lanviren.dh.myapplication.app.Apk;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.ScanTestSupport;
import com.lanviren.dh.myapplication.app.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    Application app;
    DBManager mgr;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.freshDatabase();
        mgr = new DBManager(app);
    }

    /**
     * The package: data URI is the form that package add and remove intents carry. Idling the main
     * looper makes the receivers run before the test asserts.
     */
    private void broadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installWatcherStoresNewAppsWarnsOnListedOnesAndDropsRemovedOnes() throws Exception {
        File bad = ScanTestSupport.install(app, "com.example.bad", "sample on the local virus list");
        File good = ScanTestSupport.install(app, "com.example.good", "clean app");
        // Only the bad sample goes on the local virus list, so the good one must be stored as
        // clean and must start no activity.
        ScanTestSupport.virusList(app, bad);
        Robolectric.buildService(MyService.class).create();

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.good");
        assertFalse(mgr.query("apks_table", Util.Md5(good.getPath())).is_virus);
        assertNull(shadowOf(app).getNextStartedActivity());

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.bad");
        Apk row = mgr.query("apks_table", Util.Md5(bad.getPath()));
        assertTrue(row.is_virus);
        assertEquals("com.example.bad", row.package_name);
        Intent warning = shadowOf(app).getNextStartedActivity();
        // A listed package sets is_virus and also opens testDlg, which carries the appname extra,
        // here "bad".
        assertEquals(testDlg.class.getName(), warning.getComponent().getClassName());
        assertEquals("bad", warning.getStringExtra("appname"));

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.bad");
        // A removal broadcast deletes the row outright rather than just flagging it.
        assertNull(mgr.query("apks_table", Util.Md5(bad.getPath())));
    }

    /**
     * Writes content to a cache file named after content.hashCode() plus ".apk". It inserts a row
     * holding the file's MD5, SHA-1, path and a package name built from the same hash code, and
     * returns the Apk so tests can look it up by apk_md5.
     */
    private Apk stored(String content) throws Exception {
        File f = ScanTestSupport.write(new File(app.getCacheDir(), content.hashCode() + ".apk"), content);
        Apk a = new Apk();
        a.apk_md5 = Util.Md5(f.getPath());
        a.apk_sha1 = Util.Sha1(f.getPath());
        a.apk_path = f.getPath();
        a.package_name = "com.example." + content.hashCode();
        mgr.insertApk(a);
        return a;
    }

    /**
     * Sets the TYPE_WIFI network info to the given state, marked available, which the timed pass
     * reads before uploading.
     */
    private void wifi(NetworkInfo.State state) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                        true, state));
    }

    @Test
    public void sixHourlyPassOnWifiUploadsFilesAndMarksCloudVerdicts() throws Exception {
        StubServer.start();
        Apk cloudBad = stored("sample listed bad by the cloud"); // in stubs/data/cloudscan.txt
        Apk unseen = stored("sample the cloud has not seen");
        Robolectric.buildService(MyService.class).create();

        wifi(NetworkInfo.State.DISCONNECTED);
        // With Wi-Fi disconnected, advancing six hours must leave the row unuploaded. The 200 ms
        // sleep gives any background work time to write before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        Thread.sleep(200);
        assertFalse(mgr.query("apks_table", unseen.apk_md5).uploaded);

        wifi(NetworkInfo.State.CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        // Polls the row every 20 ms, at most 250 times (about five seconds), until the cloud
        // verdict for cloudBad's sample lands.
        for (int t = 0; t < 250 && !mgr.query("apks_table", cloudBad.apk_md5).is_virus; t++) {
            Thread.sleep(20);
        }
        Apk bad = mgr.query("apks_table", cloudBad.apk_md5);
        assertTrue(bad.is_virus && bad.uploaded && bad.processed);
        Apk clean = mgr.query("apks_table", unseen.apk_md5);
        // A file the cloud has not seen is still uploaded but keeps is_virus false.
        assertTrue(clean.uploaded);
        assertFalse(clean.is_virus);
    }
}
