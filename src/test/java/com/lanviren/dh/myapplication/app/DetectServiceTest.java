/*
 * Robolectric tests that drive DetectService through the same start intent the home screen sends,
 * handing it a Messenger over a main-looper Handler that copies each reply into a list. setUp
 * resets the database statics, writes one local sample and adds its hashes to the virus list, then
 * starts the stub server, so each test begins with one known local virus and a reachable cloud.
 * scan pumps the main looper until a final reply arrives, and find picks one Apk out of the nested
 * result map. The tests cover the pre-scan list, quick scans with stored verdicts, repeated scans
 * on one service, and a complete scan with the cloud stopped.
 */
package com.lanviren.dh.myapplication.app;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetectServiceTest {
    /**
     * An app installed with exactly these bytes has the md5+sha1 that the cloud lists as bad, so
     * only a cloud query can flag it.
     */
    static final String CLOUD_BAD = "sample listed bad by the cloud"; // in stubs/data/cloudscan.txt
    Application app;
    File local;
    /**
     * Filled on the main looper by handler and cleared at the start of each scan, so it holds only
     * the current scan's replies.
     */
    final List<Message> replies = new ArrayList<Message>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles the delivered message after handleMessage returns, so a copy is
            // kept rather than msg itself.
            replies.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.freshDatabase();
        local = ScanTestSupport.write(new File(app.getCacheDir(), "local.bin"), "sample on the local virus list");
        // Adds local's md5+sha1 to the bw table with the description "Trojan.Test.local.bin",
        // which the quick scan test expects back.
        ScanTestSupport.virusList(app, local);
        StubServer.start();
    }

    /** Runs DetectService as the home screen does and returns the last reply (what 3, 255, or 0 for a pre-scan). */
    private Message scan(int type) throws Exception {
        return scan(Robolectric.buildService(DetectService.class).create(), type);
    }

    /**
     * Taking the controller lets a test run several scans on one service instance.
     */
    private Message scan(ServiceController<DetectService> service, int type) throws Exception {
        replies.clear();
        Intent i = new Intent(app, DetectService.class).setAction("com.lanviren.dh.myapplication.app.action.FOO")
                .putExtra("com.lanviren.dh.myapplication.app.extra.PARAM1", new Messenger(handler))
                .putExtra("com.lanviren.dh.myapplication.app.extra.PARAM2", type);
        service.withIntent(i).startCommand(0, 1);
        // The service replies from background work through the Messenger, and idle() delivers the
        // queued replies; 500 rounds with 20 ms sleeps allow about ten seconds.
        for (int t = 0; t < 500; t++) {
            shadowOf(Looper.getMainLooper()).idle();
            // -1 means no reply has arrived yet.
            int what = replies.isEmpty() ? -1 : replies.get(replies.size() - 1).what;
            // For a pre-scan (type 3) the list, what 0, is the last reply; for other types the
            // list comes first and scanning goes on, so what 0 must not end the wait there.
            if (what == 3 || what == 255 || (type == 3 && what == 0)) {
                return replies.get(replies.size() - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply");
    }

    private static Apk find(Object result, String group, String name) {
        // The result maps a group ("installed" or "extern") to lists of Apk under keys this search
        // ignores. A group that is absent makes get return null and the loop throw.
        for (ArrayList<Apk> al : ((Map<String, Map<String, ArrayList<Apk>>>) result).get(group).values()) {
            for (Apk a : al) {
                // apk_name follows the label that install sets, the part after the last dot, so
                // "com.example.notes" is found as "notes".
                if (name.equals(a.apk_name)) {
                    return a;
                }
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void preScanListsInstalledAppsForApksTable() throws Exception {
        ScanTestSupport.install(app, "com.example.notes", "notes app");
        Message m = scan(3);
        // A pre-scan sends exactly one reply, the list itself.
        assertEquals(1, replies.size());
        new DBManager(app).addApksTable((Map<String, Map<String, ArrayList<Apk>>>) m.obj);
        Map<String, Apk> rows = new DBManager(app).queryAllApks("apks_table");
        Apk notes = find(m.obj, "installed", "notes");
        assertEquals("com.example.notes", rows.get(notes.getMd5Sha1()).package_name);
        assertTrue(rows.get(notes.getMd5Sha1()).apk_icon.length > 0);

        // a cloud verdict stored since (as MyService does) stays when a later list, uploaded since, is saved
        notes.is_virus = true;
        new DBManager(app).updateVirus(notes);
        notes.is_virus = false;
        notes.uploaded = true;
        // This save carries is_virus false, and the next line checks that the stored true verdict
        // survived it.
        new DBManager(app).addApksTable((Map<String, Map<String, ArrayList<Apk>>>) m.obj);
        assertTrue(new DBManager(app).query("apks_table", notes.apk_md5).is_virus);
    }

    @Test
    public void quickScanFlagsLocalAndCloudVirusesAndReusesStoredVerdicts() throws Exception {
        ScanTestSupport.install(app, "com.example.local", "sample on the local virus list");
        ScanTestSupport.install(app, "com.example.cloud", CLOUD_BAD);
        ScanTestSupport.install(app, "com.example.clean", "clean app");
        Message m = scan(1);
        assertEquals(3, m.what);
        // arg2 carries the virus count: the local and the cloud samples make 2, and the clean app
        // adds nothing.
        assertEquals(2, m.arg2);
        assertEquals("Trojan.Test.local.bin", find(m.obj, "installed", "local").description);
        assertTrue(find(m.obj, "installed", "cloud").is_virus);
        assertFalse(find(m.obj, "installed", "clean").is_virus);
        // 1 list + 4 progress messages (three installed apps plus the app under test) + 1 result =
        // 6.
        assertEquals(6, replies.size()); // the list (what 0), a progress (what 5) per app (the scanner too), the result

        // the home screen stores the result; the next scan takes stored verdicts even when the list lost the entry
        new DBManager(app).addApksTable((Map<String, Map<String, ArrayList<Apk>>>) m.obj);
        // With no samples the list is rebuilt from the asset alone, dropping local's row, so the
        // count of 2 below can only come from apks_table.
        ScanTestSupport.virusList(app);
        m = scan(1);
        assertEquals(2, m.arg2);
        assertTrue(find(m.obj, "installed", "local").is_virus);
    }

    @Test
    public void aSecondScanOnTheSameServiceCountsItsOwnViruses() throws Exception {
        ScanTestSupport.install(app, "com.example.local", "sample on the local virus list");
        ServiceController<DetectService> service = Robolectric.buildService(DetectService.class).create();
        assertEquals(1, scan(service, 1).arg2);
        // A count carried over from the first scan would give 2 here.
        assertEquals(1, scan(service, 1).arg2);
    }

    @Test
    public void completeScanFindsExternApksAndGivesLocalResultWhenCloudIsDown() throws Exception {
        ScanTestSupport.install(app, "com.example.cloud", CLOUD_BAD);
        // These bytes equal local.bin's, so the file's md5+sha1 match the entry that setUp put in
        // the virus list.
        ScanTestSupport.write(new File(Environment.getExternalStorageDirectory(), "Download/game.apk"),
                "sample on the local virus list");
        StubServer.stop();
        Message m;
        try {
            m = scan(2);
        } finally {
            // Restarting in finally keeps the server running even when scan throws.
            StubServer.start();
        }
        assertEquals(3, m.what);
        // Only the external file counts: with the cloud stopped, the cloud-only sample keeps
        // is_virus false.
        assertEquals(1, m.arg2);
        Apk extern = find(m.obj, "extern", "game.apk");
        assertTrue(extern.is_extern && extern.is_virus);
        assertFalse(find(m.obj, "installed", "cloud").is_virus);
    }
}
