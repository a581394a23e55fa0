/*
 * Tests the ad-platform screens: ADSafeActivity with its list file and result list,
 * ADScanActivity, which scans the installed apps, and ADDetailActivity for a single app. Two
 * shadows take the host's place. The DexFile shadow returns the class names registered for each
 * apk path, and the RootManager shadow records each command and reports root only when a test sets
 * it. Each test installs four fake packages first. Lines of adplatforms.txt in the files directory
 * pair a platform name with its hosts and a package, and the scan reports apps that have classes
 * under those packages. State held statically in the shadows, ADScanResult and Globals carries
 * across activities, which is why setup resets the shadow fields.
 */
package com.lanviren.cloudscan.adblock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanviren.cloudscan.Globals;
import com.lanviren.cloudscan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import dalvik.system.DexFile;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ADSafeActivityTest.ShadowDexFile.class, ADSafeActivityTest.ShadowRootManager.class},
        instrumentedPackages = "com.lanviren.cloudscan.adblock.RootManager")
public class ADSafeActivityTest {
    /**
     * Host stand-in: Robolectric can't open an app's classes.dex with the platform's DexFile, so
     * this shadow gives the class names of each installed test app by its apk path.
     */
    @Implements(DexFile.class)
    public static class ShadowDexFile {
        /**
         * Keyed by apk path, as install registers it; a path with no entry makes the constructor
         * throw IOException, as an unreadable dex would.
         */
        static final Map<String, List<String>> CLASSES = new HashMap<String, List<String>>();
        /** When a test sets it, each dex waits for it to open, so the scan is still running. */
        static CountDownLatch GATE;
        /**
         * The path this shadow was built for; entries uses it to look up the class names.
         */
        private String path;

        @Implementation
        protected void __constructor__(String fileName) throws IOException, InterruptedException {
            // The wait happens in the dex constructor, so a gated scan stops before it reads any
            // class of the first app.
            if (GATE != null) {
                GATE.await();
            }
            if (!CLASSES.containsKey(fileName)) {
                throw new IOException("no dex: " + fileName);
            }
            path = fileName;
        }

        @Implementation
        protected Enumeration<String> entries() {
            // Returns the names in the order they were given to install.
            return Collections.enumeration(CLASSES.get(path));
        }
    }

    /**
     * Host stand-in: no su is run. The host gives the app no root shell (as an unrooted phone) unless
     * a test sets ROOT; the commands the app sends are kept in COMMANDS.
     */
    @Implements(RootManager.class)
    public static class ShadowRootManager {
        static boolean ROOT;
        /**
         * Shared by every call and every test; setup clears it so each test sees only its own
         * commands.
         */
        static final List<String> COMMANDS = new ArrayList<String>();

        @Implementation
        protected static boolean RootCommand(String command) {
            // Every command is recorded, including those sent when ROOT is false.
            COMMANDS.add(command);
            return ROOT;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() throws Exception {
        StubServer.start();
        // Static shadow state outlives a test, so it is reset before the packages are installed.
        ShadowRootManager.ROOT = false;
        ShadowRootManager.COMMANDS.clear();
        ShadowDexFile.GATE = null;
        // Besides its own Main, the game app carries classes of two platforms, com.google.ads and
        // com.inmobi.
        install("com.example.game", "Game", "/data/app/game.apk", "com.example.game.Main",
                "com.google.ads.AdView", "com.google.ads.AdRequest", "com.inmobi.ads.InMobiBanner");
        install("com.example.reader", "Reader", "/data/app/reader.apk", "com.baidu.mobads.AdView");
        // Notes has only its own class, so it is scanned but not counted as an ad app.
        install("com.example.notes", "Notes", "/data/app/notes.apk", "com.example.notes.Main");
        // outside /data/: not scanned
        install("com.example.system", "System", "/system/app/system.apk", "com.inmobi.ads.InMobiBanner");
    }

    // Registers the package with the shadow package manager and its class names with the DexFile
    // shadow under the same apk path; the shared path is how the scan finds the names.
    private void install(String name, String label, String apk, String... classes) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = name;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = apk;
        shadowOf(context.getPackageManager()).installPackage(pi);
        ShadowDexFile.CLASSES.put(apk, Arrays.asList(classes));
    }

    // Each round runs the main looper and then sleeps 20 ms, giving background threads time to
    // post results between rounds.
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String listFile() throws IOException {
        // Reads the whole list file as UTF-8; it throws if the file does not exist yet.
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "adplatforms.txt").toPath()), "UTF-8");
    }

    /** Presses the scan button, runs ADScanActivity to its end and hands its result back. */
    private ADScanActivity scan(ADSafeActivity safe) throws InterruptedException {
        safe.findViewById(R.id.ad_scan).performClick();
        // The safe screen starts the scan for a result, and the test builds the scan activity from
        // that intent.
        ShadowActivity.IntentForResult started = shadowOf(safe).getNextStartedActivityForResult();
        ADScanActivity scan = Robolectric.buildActivity(ADScanActivity.class, started.intent).setup().get();
        // Allows up to 250 rounds, roughly five seconds, for the scan to finish by itself.
        for (int i = 0; i < 250 && !scan.isFinishing(); i++) {
            idle(1);
        }
        assertTrue(scan.isFinishing());
        // Hands the scan's result code and intent back as the host would, so ADSafeActivity
        // updates its counts and list.
        shadowOf(safe).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return scan;
    }

    @Test
    public void firstStartCopiesAndReadsTheListAndAStaleListIsRefreshedFromTheServer() throws Exception {
        ADSafeActivity safe = Robolectric.buildActivity(ADSafeActivity.class).setup().get();
        // The first start copies the bundled list; its first line pairs AdMob with two hosts and
        // com.google.ads, and four entries are parsed.
        assertTrue(listFile().startsWith("AdMob googleads.g.doubleclick.net,pagead2.googlesyndication.com com.google.ads\n"));
        assertEquals(4, ADScanResult.getMjson().length());
        assertEquals("0 apps scanned", text(safe, R.id.tv_total));
        assertEquals("0 apps with ad platforms", text(safe, R.id.tv_ad_count));

        File list = new File(context.getFilesDir(), "adplatforms.txt");
        // Backdating the file by two days makes the next start treat it as stale and fetch a new
        // list from the server.
        list.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        Robolectric.buildActivity(ADSafeActivity.class).setup();
        // The refresh runs in the background, so up to 400 rounds wait for the new Flurry line to
        // appear.
        for (int i = 0; i < 400 && !listFile().contains("Flurry"); i++) {
            idle(1);
        }
        assertTrue(listFile().contains("AdMobPlayServices googleads.g.doubleclick.net com.google.android.gms.ads\n"));
        assertTrue(listFile().contains("Flurry ads.flurry.com com.flurry.android.ads\n"));
        // After the refresh the file has six lines, and a later start parses all six into
        // getMjson.
        assertEquals(6, listFile().split("\n").length);
        Robolectric.buildActivity(ADSafeActivity.class).setup();
        assertEquals(6, ADScanResult.getMjson().length());
    }

    @Test
    public void aFailedRefreshKeepsTheList() throws Exception {
        Robolectric.buildActivity(ADSafeActivity.class).setup();
        String copied = listFile();
        new File(context.getFilesDir(), "adplatforms.txt").setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        // With the server stopped the refresh fails; finally restarts the server even if the build
        // throws.
        StubServer.stop();
        try {
            Robolectric.buildActivity(ADSafeActivity.class).setup();
            idle(25);
        } finally {
            StubServer.start();
        }
        // The failed fetch leaves the file unchanged and the parsed count at 4.
        assertEquals(copied, listFile());
        assertEquals(4, ADScanResult.getMjson().length());
    }

    @Test
    public void scanFindsTheAppsWithAdPlatformsAndReturnsThem() throws Exception {
        ADSafeActivity safe = Robolectric.buildActivity(ADSafeActivity.class).setup().get();
        ADScanActivity scan = scan(safe);
        // game, reader and notes are scanned; the app under /system is not
        assertEquals("3", text(scan, R.id.adscan_scan_count));
        // Two of the three scanned apps have ad classes: game and reader.
        assertEquals("2", text(scan, R.id.adscan_ad_count));

        // The total counts every installed package, including the /system one, while the scan
        // screen counted only the three under /data/.
        int installed = context.getPackageManager().getInstalledPackages(0).size();
        assertEquals(installed + " apps scanned", text(safe, R.id.tv_total));
        assertEquals("2 apps with ad platforms", text(safe, R.id.tv_ad_count));
        ListView list = safe.findViewById(R.id.ad_list);
        assertEquals(2, list.getAdapter().getCount());
        TextView game = list.getAdapter().getView(0, null, list).findViewById(R.id.app_info);
        // One app's platform names are joined with commas, in list order.
        assertEquals("Ad platforms: AdMob,InMobi", game.getText().toString());
        // The matched packages come in this order: game's two, then reader's one.
        assertEquals(Arrays.asList("com.google.ads", "com.inmobi", "com.baidu.mobads"), ADScanResult.getAllads());
    }

    @Test
    public void blockAllSavesEveryAppAndTheDetailScreenTogglesOne() throws Exception {
        ADSafeActivity safe = Robolectric.buildActivity(ADSafeActivity.class).setup().get();
        scan(safe);
        // Without root, blocking does nothing: nothing is saved and the first result stays
        // unblocked.
        safe.findViewById(R.id.ad_clear).performClick();
        assertFalse(context.getSharedPreferences("last_scanads", Context.MODE_PRIVATE).contains("com.example.game"));
        assertFalse(Globals.getInstance().getAllscanreslt().get(0).isIsblocked());
        ShadowRootManager.ROOT = true;
        safe.findViewById(R.id.ad_clear).performClick();
        // With root, each ad app is saved under its package name, with its platform packages
        // joined by commas.
        Map<String, ?> saved = context.getSharedPreferences("last_scanads", Context.MODE_PRIVATE).getAll();
        assertEquals("com.google.ads,com.inmobi", saved.get("com.example.game"));
        assertEquals("com.baidu.mobads", saved.get("com.example.reader"));
        for (ADScanResult r : Globals.getInstance().getAllscanreslt()) {
            assertTrue(r.isIsblocked());
        }
        ListView list = safe.findViewById(R.id.ad_list);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.app_info);
        // A blocked row shows Ads blocked in place of its platform names.
        assertEquals("Ads blocked", row.getText().toString());

        // Tapping row 0 opens the detail screen for the game app.
        shadowOf(list).performItemClick(0);
        ADDetailActivity detail = Robolectric.buildActivity(ADDetailActivity.class,
                shadowOf(safe).getNextStartedActivity()).setup().get();
        assertEquals("Game", text(detail, R.id.app_title));
        assertEquals("2 ad platforms", text(detail, R.id.ad_info));
        ExpandableListView platforms = detail.findViewById(R.id.ad_detail_list);
        // The platform names are the children of group 2 in the detail list.
        assertEquals("AdMob", platforms.getExpandableListAdapter().getChild(2, 0));
        assertEquals("InMobi", platforms.getExpandableListAdapter().getChild(2, 1));
        Button block = detail.findViewById(R.id.btn_ad_block);
        assertEquals("Unblock ads", block.getText().toString());

        // Unblocking removes the saved entry and clears the flag; blocking again restores the same
        // saved value.
        block.performClick();
        assertEquals("Block ads", block.getText().toString());
        assertFalse(context.getSharedPreferences("last_scanads", Context.MODE_PRIVATE).contains("com.example.game"));
        assertFalse(Globals.getInstance().getAllscanreslt().get(0).isIsblocked());
        block.performClick();
        assertEquals("com.google.ads,com.inmobi",
                context.getSharedPreferences("last_scanads", Context.MODE_PRIVATE).getString("com.example.game", null));
    }

    @Test
    public void blockAllWithARootShellRedirectsEachHostOfTheirPlatformsToLocalhost() throws Exception {
        ShadowRootManager.ROOT = true;
        ADSafeActivity safe = Robolectric.buildActivity(ADSafeActivity.class).setup().get();
        scan(safe);
        safe.findViewById(R.id.ad_clear).performClick();
        // One remount comes first, then one hosts line per host of each matched platform, in
        // platform order; notes matches nothing, so only the hosts of game's and reader's
        // platforms appear.
        assertEquals(Arrays.asList("mount -o remount,rw /system",
                "echo '127.0.0.1 googleads.g.doubleclick.net' >> /etc/hosts",
                "echo '127.0.0.1 pagead2.googlesyndication.com' >> /etc/hosts",
                "echo '127.0.0.1 i.w.inmobi.com' >> /etc/hosts",
                "echo '127.0.0.1 mobads.baidu.com' >> /etc/hosts"), ShadowRootManager.COMMANDS);
    }

    @Test
    public void blockedAppsComeBackOnRestartAndStayBlockedThroughARescan() throws Exception {
        ShadowRootManager.ROOT = true;
        ADSafeActivity safe = Robolectric.buildActivity(ADSafeActivity.class).setup().get();
        scan(safe);
        safe.findViewById(R.id.ad_clear).performClick();

        // A new instance reads the saved blocks back without scanning and shows the same counts.
        safe = Robolectric.buildActivity(ADSafeActivity.class).setup().get();
        int installed = context.getPackageManager().getInstalledPackages(0).size();
        assertEquals(installed + " apps scanned", text(safe, R.id.tv_total));
        assertEquals("2 apps with ad platforms", text(safe, R.id.tv_ad_count));
        assertEquals(2, ((ListView) safe.findViewById(R.id.ad_list)).getAdapter().getCount());

        // A rescan keeps both apps blocked, as the saved preferences have them.
        scan(safe);
        assertEquals(2, Globals.getInstance().getAllscanreslt().size());
        for (ADScanResult r : Globals.getInstance().getAllscanreslt()) {
            assertTrue(r.getPinfo().packageName, r.isIsblocked());
        }
    }

    @Test
    public void detailOpenedBeforeAnyListShowsNotBlocked() throws Exception {
        // Clears the Globals singleton by reflection, so the detail screen opens with no scan
        // results at all.
        Field instance = Globals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Intent open = new Intent(context, ADDetailActivity.class).putExtra("packageName", "com.example.game")
                .putStringArrayListExtra("adDetail", new ArrayList<String>(Arrays.asList("AdMob")));
        ADDetailActivity detail = Robolectric.buildActivity(ADDetailActivity.class, open).setup().get();
        // With no results to consult, the button offers to block.
        assertEquals("Block ads", text(detail, R.id.btn_ad_block));
    }

    @Test
    public void cancelEndsTheScanWithTheResultsHandedBack() throws Exception {
        Robolectric.buildActivity(ADSafeActivity.class).setup();
        // The gate holds the scan at its first dex, so the cancel lands mid-scan.
        ShadowDexFile.GATE = new CountDownLatch(1);
        // Starting from an empty list of matched packages means any later addition would show.
        ADScanResult.setAllads(new ArrayList<String>());
        ADScanActivity scan = Robolectric.buildActivity(ADScanActivity.class).setup().get();
        // Cancel finishes the activity at once, without waiting for the gated scan.
        scan.findViewById(R.id.btn_cancle).performClick();
        assertTrue(scan.isFinishing());
        // Releasing the gate lets the scan thread go on after the activity has finished; 50 idle
        // rounds give it time to add anything before the check.
        ShadowDexFile.GATE.countDown();
        idle(50);
        assertTrue(ADScanResult.getAllads().isEmpty());
    }
}
