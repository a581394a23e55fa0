/*
 * Tests the virus-scan splash, home and history screens, with a fresh database and the stub server
 * for each test. The test plays the host's part: Robolectric only records started services, so the
 * test runs the DetectService the screens ask for by hand. The tests cover the first-run splash
 * prescan and how later starts skip it, where each home button leads, quick scans that store each
 * run in history, and deleting a flagged file from the history list.
 */
package com.lanviren.cloudscan;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetor.beauty.FragmentMain;
import com.lanviren.cloudscan.adblock.ADSafeActivity;
import com.lanviren.cloudscan.quick_cc.Quick_CC;
import com.lanviren.cloudscan.virusscan.Globals;
import com.lanviren.cloudscan.virusscan.HistoryReport;
import com.lanviren.cloudscan.virusscan.MyService;
import com.lanviren.cloudscan.virusscan.splash.SplashActivity;
import com.lanviren.cloudscan.wifi.WifiActivity;
import com.lanviren.dh.myapplication.app.Apk;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.DetectService;
import com.lanviren.dh.myapplication.app.SCResult;
import com.lanviren.dh.myapplication.app.ScanTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static com.lanviren.dh.myapplication.app.ScanTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This reset runs before each test, so the history sizes asserted below count only that
        // test's scans.
        ScanTestSupport.freshDatabase();
        StubServer.start();
    }

    /** Taps a scan button and does the host's part: runs the DetectService the home screen started. */
    private TextView scan(MainActivity home, int button) throws Exception {
        home.findViewById(button).performClick();
        // The click sets the check flag in Globals, and the flag is cleared once the result shows,
        // as the assertions on either side of the wait confirm.
        assertTrue(Globals.getInstance().getCheck());
        Intent detect;
        // Skips other services the home screen started, such as MyService, until it reaches the
        // DetectService intent.
        do {
            detect = shadowOf(home).getNextStartedService();
        } while (!DetectService.class.getName().equals(detect.getComponent().getClassName()));
        Robolectric.buildService(DetectService.class, detect).create().startCommand(0, 1);
        final TextView result = (TextView) home.findViewById(R.id.scan_result);
        // The result text appears asynchronously, so the helper polls until the text starts with
        // its final wording.
        waitUntil(() -> result.getText().toString().startsWith("Viruses found"));
        assertFalse(Globals.getInstance().getCheck());
        return result;
    }

    @Test
    public void splashPreScansOnFirstRunOpensHomeAndLaterGoesStraightHome() throws Exception {
        ScanTestSupport.install(app, "com.example.notes", "notes app");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The splash writes this local list file during setup, before any scan runs.
        assertTrue(new File(app.getFilesDir(), "troj_lsts.db").exists());
        // On first run the splash asks for a prescan by starting DetectService; the test runs it
        // and waits for the init_over flag in first_pref.
        Robolectric.buildService(DetectService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> app.getSharedPreferences("first_pref", 0).getBoolean("init_over", false));
        boolean stored = false;
        for (Apk a : new DBManager(app).queryall("apks_table")) {
            // Any row named notes sets the flag, and |= keeps it set across the remaining rows.
            stored |= "notes".equals(a.apk_name);
        }
        assertTrue(stored);
        // The splash opens home after a delay, and idling three seconds of looper time reaches it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getDatabasePath(Constants.pkgPathsDb).exists());
        // Buttons and screens pair up by index; each click's started activity must match the
        // screen at the same index.
        int[] buttons = {R.id.quick_clean, R.id.ad_safe, R.id.wifi, R.id.history, R.id.images};
        Class<?>[] screens = {Quick_CC.class, ADSafeActivity.class, WifiActivity.class, HistoryReport.class, FragmentMain.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Once init_over is set, a second splash starts no service and goes straight to home.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(again).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickScanShowsProgressAndCountAndStoresEachScanInHistory() throws Exception {
        File bad = ScanTestSupport.install(app, "com.example.bad", "sample on the local virus list");
        ScanTestSupport.install(app, "com.example.clean", "clean app");
        // Only the bad apk is put on the local virus list, so the quick scan finds 1 of the 2
        // installed apps.
        ScanTestSupport.virusList(app, bad);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Viruses found: 1", scan(home, R.id.quick_scan).getText().toString());
        ProgressBar progress = (ProgressBar) home.findViewById(R.id.scan_progress);
        // At least the two installed apps are scanned; the bar ends full and the icon gallery
        // holds one entry per scanned step.
        assertTrue(progress.getMax() >= 2);
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(progress.getMax(), ((Gallery) home.findViewById(R.id.scan_icons)).getAdapter().getCount());
        Map<Long, ArrayList<SCResult>> history = new DBManager(app).queryAllRes();
        assertEquals(1, history.size());
        // Each scan is stored as one history entry keyed by a Long; the first entry's first result
        // names the infected package.
        assertEquals("com.example.bad", history.values().iterator().next().get(0).package_name);

        shadowOf(app.getPackageManager()).deletePackage("com.example.bad");
        Thread.sleep(5);
        assertEquals("Viruses found: 0", scan(home, R.id.quick_scan).getText().toString());
        history = new DBManager(app).queryAllRes();
        assertEquals(2, history.size());
        // With the bad app deleted, the rescan adds a second entry, and the entry read first
        // reports virus_total 0.
        assertEquals(0, history.values().iterator().next().get(0).virus_total);
    }

    @Test
    public void historyListsScansNewestFirstAndDeletesAFlaggedFile() throws Exception {
        // With no history yet, the screen has no expandable list view at all.
        assertNull(Robolectric.buildActivity(HistoryReport.class).setup().get().findViewById(R.id.lvExp));

        // This file sits in external Download rather than being an installed app. Only the
        // complete scan reaches it, which is why the quick scan after it reports 0.
        File game = ScanTestSupport.write(new File(Environment.getExternalStorageDirectory(), "Download/game.apk"),
                "sample on the local virus list");
        ScanTestSupport.virusList(app, game);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Viruses found: 1", scan(home, R.id.complete_scan).getText().toString());
        Thread.sleep(5);
        assertEquals("Viruses found: 0", scan(home, R.id.quick_scan).getText().toString());

        HistoryReport report = Robolectric.buildActivity(HistoryReport.class).setup().get();
        ExpandableListView list = (ExpandableListView) report.findViewById(R.id.lvExp);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Groups run newest first: group 0 is the later quick scan, with no results, and group 1
        // is the complete scan holding game.apk.
        assertEquals(2, adapter.getGroupCount());
        assertEquals(0, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        list.expandGroup(1);
        View child = adapter.getChildView(1, 0, true, null, list);
        assertEquals("game.apk", ((TextView) child.findViewById(R.id.lblListItem)).getText().toString());
        // Clicking the child at its flat position opens a confirm dialog, and its positive button
        // deletes the file.
        list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(game.exists());
        assertEquals("Deleted", ((TextView) child.findViewById(R.id.lblListItemAction)).getText().toString());
        assertEquals(1, new DBManager(app).queryHistoryRes(game.getPath(), 1));
    }
}
