/*
 * Tests the Wi-Fi screen together with its background WifiService, the password store
 * WifiBufferManager, WifiAdmin's scan list and the content provider, all under Robolectric. setUp
 * fixes five scan results: Lab and Home are WPA2, Office is WEP, and Cafe and CMCC are open.
 * network() plays the system's part by setting the current connection and sending a broadcast.
 * start() builds the activity and then the service it asked for, so tests drive both. lines(),
 * click() and confirm() read the list and answer dialogs the way a user would.
 */
package com.lanviren.cloudscan.wifi;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanviren.cloudscan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"),
                scan("Lab", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]"),
                scan("Cafe", "00:00:00:00:00:03", "[ESS]"),
                scan("Office", "00:00:00:00:00:04", "[WEP][ESS]"),
                scan("CMCC", "00:00:00:00:00:05", "[ESS]")));
    }

    /**
     * Every result gets signal level -50 and frequency 2412 MHz, so the entries differ only in
     * SSID, BSSID and capabilities string.
     */
    private static ScanResult scan(String ssid, String bssid, String caps) {
        return ShadowScanResult.newInstance(ssid, bssid, caps, -50, 2412);
    }

    /** What the system reports: the current network (or none) and the broadcast that tells of it. */
    private void network(String ssid, String bssid, boolean connected, String action) {
        // WifiInfo and the TYPE_WIFI NetworkInfo are set together so any read of either agrees;
        // the tests pass "" and null as the SSID and BSSID when there is no network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected));
        broadcast(new Intent(action));
    }

    /**
     * Idling after each send makes receivers, and anything they post, run before the caller looks
     * at views.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** WifiActivity as it starts, with the WifiService it starts. */
    private WifiActivity start() {
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        // The activity only records a start request, so the test takes that intent and creates
        // WifiService itself, calling onStartCommand with flags 0 and start id 1.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(WifiService.class, service).create().startCommand(0, 1);
        return activity;
    }

    /**
     * Reads each data row's title and info by asking the adapter for a fresh view. The adapter
     * includes list headers, so positions are shifted by the header count and the loop stops
     * before the footers. LinkedHashMap keeps display order, and a repeated title would keep only
     * its last info line.
     */
    private static Map<String, String> lines(WifiActivity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.wifiList)).getRefreshableView();
        Map<String, String> lines = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
            lines.put(((TextView) row.findViewById(R.id.wifi_title)).getText().toString(),
                    ((TextView) row.findViewById(R.id.wifi_info)).getText().toString());
        }
        return lines;
    }

    private static void click(WifiActivity activity, String ssid) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.wifiList)).getRefreshableView();
        // The position comes from the order in lines(). An SSID that is not listed gives -1, which
        // clicks a position before the first data row.
        int index = Arrays.asList(lines(activity).keySet().toArray()).indexOf(ssid);
        list.performItemClick(null, index + list.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog confirm(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        // The dialog's custom view is either the password EditText itself or a layout that
        // contains wifiPass, and both shapes are handled.
        EditText input = view instanceof EditText ? (EditText) view : (EditText) view.findViewById(R.id.wifiPass);
        input.setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static int visibility(WifiActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void wifiOffShowsOpenButtonThenScanFillsTheList() {
        wifi.setWifiEnabled(false);
        // Office's BSSID already has a stored password before the activity starts, which the
        // Office row's share-password text reflects below.
        WifiBufferManager.getInstance(app).updateUserInput("00:00:00:00:00:04", "office", 1);
        WifiActivity activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.wifi_open));
        assertEquals(View.GONE, visibility(activity, R.id.wifiList));

        // The click must turn Wi-Fi on through WifiManager; the state-change and scan broadcasts
        // that follow come from the test, not the system.
        activity.findViewById(R.id.wifi_open).performClick();
        assertTrue(wifi.isWifiEnabled());
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        network("Home", "00:00:00:00:00:01", true, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        assertEquals(View.GONE, visibility(activity, R.id.wifi_open));
        assertEquals(View.VISIBLE, visibility(activity, R.id.cur_wificonnect));
        assertEquals("Home", ((TextView) activity.findViewById(R.id.wifi_curr_ssid)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.curr_share));
        Map<String, String> lines = lines(activity);
        // The connected network Home appears on the current line and is left out of the list; the
        // other four keep scan order.
        assertEquals(Arrays.asList("Lab", "Cafe", "Office", "CMCC"), Arrays.asList(lines.keySet().toArray()));
        assertEquals(app.getString(R.string.wifi_need_password), lines.get("Lab"));
        assertEquals(app.getString(R.string.wifi_no_password), lines.get("Cafe"));
        assertEquals(app.getString(R.string.wifi_share_password), lines.get("Office"));
        // CMCC shows the first operator name instead of a password note.
        assertEquals(app.getResources().getStringArray(R.array.operator_name)[0], lines.get("CMCC"));
    }

    @Test
    public void passwordIsAskedSavedOnConnectAndAskedAgainWhenWrong() {
        WifiActivity activity = start();
        // With no current network, Lab is in the list and clicking it asks for a password.
        network("", null, false, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        click(activity, "Lab");
        AlertDialog first = confirm("wrong");
        // Confirming adds Lab's configuration at once, before the system reports any result.
        assertTrue(configured("Lab"));

        Intent error = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        error.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        error.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
        // An authentication error removes Lab's configuration and shows a new password dialog, not
        // a progress dialog, so the user can try again.
        broadcast(error);
        assertFalse(configured("Lab"));
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        confirm("right");
        // Once the connectivity broadcast reports Lab connected, the second password is kept under
        // Lab's BSSID, not marked as the user's own share, and the connection is logged once in
        // LoggedWifi.
        network("Lab", "00:00:00:00:00:02", true, ConnectivityManager.CONNECTIVITY_ACTION);
        WifiBufferManager store = WifiBufferManager.getInstance(app);
        assertEquals("right", store.getWifiPassword("00:00:00:00:00:02"));
        assertFalse(store.isMyshare("00:00:00:00:00:02"));
        assertEquals("Lab", ((TextView) activity.findViewById(R.id.wifi_curr_ssid)).getText().toString());
        Cursor logged = app.getContentResolver().query(Provider.LoggedWifi.CONTENT_URI, null, "ssid=?",
                new String[] {"Lab"}, null);
        assertEquals(1, logged.getCount());
        logged.close();
    }

    /**
     * WifiConfiguration stores SSIDs wrapped in double quotes, so the name is quoted before
     * comparing.
     */
    private boolean configured(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sharingMarksMyShareAndDisconnectClearsTheCurrentLine() {
        WifiActivity activity = start();
        network("Home", "00:00:00:00:00:01", true, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        activity.findViewById(R.id.curr_share).performClick();
        confirm("homepw");
        // The share takes effect after a connectivity broadcast for the same network; the screen
        // then shows the my-share mark and hides the share button.
        network("Home", "00:00:00:00:00:01", true, ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(WifiBufferManager.getInstance(app).isMyshare("00:00:00:00:00:01"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.wifi_myshare));
        assertEquals(View.GONE, visibility(activity, R.id.curr_share));

        activity.findViewById(R.id.curr_disconn).performClick();
        ShadowLooper.idleMainLooper();
        // After the disconnect click the test reports no network; only then do the current line
        // hiding and Home returning to the list get checked.
        network("", null, false, ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(View.GONE, visibility(activity, R.id.cur_wificonnect));
        assertTrue(lines(activity).containsKey("Home"));
    }

    @Test
    public void shareConfirmedAfterTheNetworkChangedDoesNotCrashAndTheServiceRepliesWithTheCurrentNetwork() {
        WifiActivity activity = start();
        network("Home", "00:00:00:00:00:01", true, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        activity.findViewById(R.id.curr_share).performClick();
        // The share dialog is opened first, and the network state changes before it is confirmed.
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(WifiServiceConstant.NETWORKSTATECHANGE));
        // runOneTask runs just the next queued main-looper task, instead of draining the queue as
        // idle does.
        shadowOf(Looper.getMainLooper()).runOneTask();
        confirm("homepw");
        // Confirming after the change must not crash and must not record Home as the user's share.
        assertFalse(WifiBufferManager.getInstance(app).isMyshare("00:00:00:00:00:01"));

        Intent ask = new Intent(WifiServiceConstant.INFORMATION);
        ask.putExtra("cmd", WifiServiceConstant.CURRENT);
        broadcast(ask);
        // The service answers with a broadcast, so its reply is the last intent the application
        // sent, with the network under "current" in the "value" bundle.
        Intent reply = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(WifiServiceConstant.WIFICURRENT, reply.getAction());
        assertEquals("Home", ((WifiServiceItem) reply.getBundleExtra("value").getParcelable("current")).SSID);
    }

    @Test
    public void aRowUriReadsThatRowAlone() {
        // Two identical rows go into each table and the second row's URI is kept, so a query that
        // ignored the id would return two rows or the wrong id.
        ContentValues values = new ContentValues();
        values.put("SSID", "Home");
        app.getContentResolver().insert(Provider.OfflineWifi.CONTENT_URI, values);
        Uri offline = app.getContentResolver().insert(Provider.OfflineWifi.CONTENT_URI, values);
        values.clear();
        values.put("ssid", "Home");
        app.getContentResolver().insert(Provider.LoggedWifi.CONTENT_URI, values);
        Uri logged = app.getContentResolver().insert(Provider.LoggedWifi.CONTENT_URI, values);
        for (Uri row : Arrays.asList(offline, logged)) {
            Cursor cursor = app.getContentResolver().query(row, new String[] {"id"}, null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(ContentUris.parseId(row), cursor.getLong(0));
            assertEquals(1, cursor.getCount());
            cursor.close();
        }
    }

    @Test
    public void wifiAdminBuildsItsListFromTheSameScans() {
        WifiBufferManager.getInstance(app).updateUserInput("00:00:00:00:00:01", "homepw", 0);
        network("Home", "00:00:00:00:00:01", true, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Clearing the static instance makes getInstance build a new WifiAdmin against this test's
        // scans and stored passwords.
        WifiAdmin.instance = null;
        WifiAdmin admin = WifiAdmin.getInstance(app);
        admin.startScanNew();
        assertEquals("Home", admin.getCurrent().item.SSID);
        assertTrue(admin.getCurrent().isMyShared);
        // Home is current and left out, so four of the five scans remain; Lab is index 0 and CMCC,
        // last in scan order, is index 3.
        assertEquals(4, admin.getList().size());
        assertTrue(admin.getList().get(3).isOperator);
        assertFalse(admin.getList().get(0).isShared);
    }

    @Test
    public void sharedNetworkJoinsWithTheLatestStoredPasswordWithoutAsking() {
        // Two passwords go in for Office, "old" then "office", and the later one is expected
        // below. With 1 as the last argument isMyshare stays false, and an unknown BSSID is
        // unavailable with "" as its password.
        WifiBufferManager store = WifiBufferManager.getInstance(app);
        store.updateUserInput("00:00:00:00:00:04", "old", 0);
        store.updateUserInput("00:00:00:00:00:04", "office", 1);
        assertFalse(store.isMyshare("00:00:00:00:00:04"));
        assertFalse(store.isAvailable("00:00:00:00:00:09"));
        assertEquals("", store.getWifiPassword("00:00:00:00:00:09"));

        WifiActivity activity = start();
        network("", null, false, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        click(activity, "Office");
        // A stored password skips the prompt and goes straight to a progress dialog. The
        // configuration puts the latest password, quoted as WifiConfiguration expects for an ASCII
        // WEP key, in key slot 0.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Office\"", config.SSID);
        assertEquals("\"office\"", config.wepKeys[0]);
    }
}
