package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, each run through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<BmwSessionService> service;

    @Before public void noAdServer() {
        app.getSharedPreferences("app-updates", 0).edit().putString("server", "http://127.0.0.1:1").commit();
        shadowOf(adapter).setEnabled(true);
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (BmwSessionService.running) service.destroy();
    }

    /** Starts the launcher's activity and lets the startup cover's 2.5 s pass. */
    /** Launches with the guide already seen, past the startup cover. */
    MainActivity home() {
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("guide_seen_v1", true).commit();
        launch();
        idle(2500);
        return activity;
    }

    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The first shown view that matches, topmost window first; null if none. */
    static View find(Predicate<View> match) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View v = find(windows.getRootView(names[i]), match);
            if (v != null) return v;
        }
        return null;
    }

    static View find(View view, Predicate<View> match) {
        if (view.isShown() && match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View v = find(((ViewGroup) view).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    static View find(String text) { return find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())); }

    static String textStarting(String prefix) {
        View v = find(w -> w instanceof TextView && ((TextView) w).getText().toString().startsWith(prefix));
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The last shown view with exactly this text. */
    static View last(String text) {
        View[] found = new View[1];
        find(v -> { if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found[0] = v; return false; });
        return found[0];
    }

    /** Waits for the system's permission prompt, grants what it asks as the user would and returns that. */
    List<String> allow() throws InterruptedException {
        ShadowActivity screen = shadowOf(activity);
        await(() -> screen.peekNextStartedActivityForResult() != null);
        Intent prompt = screen.getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(asked);
        screen.receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        idle(0);
        return Arrays.asList(asked);
    }

    static void click(String text) {
        View v = find(text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post their results), at most 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(condition.getAsBoolean());
    }

    /** Takes Android Auto's port 5277 (fixed in the app) as its head-unit server would; null when something already listens there. */
    static ServerSocket aaServer() throws IOException {
        try { return new ServerSocket(5277, 1, InetAddress.getLoopbackAddress()); } catch (BindException taken) { return null; }
    }

    /** With every permission granted, Android Auto's server up and the phone discoverable, presses control and runs the service that the screen starts. */
    void startSession(String control) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        try (ServerSocket aa = aaServer()) {
            click(control);
            await(() -> shadowOf(app).peekNextStartedService() != null);
        }
        runService(shadowOf(app).getNextStartedService());
    }

    void runService(Intent intent) {
        service = Robolectric.buildService(BmwSessionService.class, intent).create().startCommand(0, 1);
        idle(0);
    }

    /** The screen asked the system to stop the service: the system does so. */
    void stopped() {
        assertEquals(BmwSessionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("bmw-session", 0).getBoolean("requested", true));
        service.destroy();
        idle(1000);
    }

    String journal() throws IOException { return new JournalStore(app.getFilesDir()).tail(1 << 16); }

    BluetoothDevice bonded(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> all = new LinkedHashSet<>(adapter.getBondedDevices());
        all.add(device);
        shadowOf(adapter).setBondedDevices(all);
        return device;
    }

    @Test public void chooseBmwListsBmwFirstSearchesStoresTheChoiceAndIsRefusedWhileASessionRuns() throws Exception {
        bonded("Headphones", "11:22:33:44:55:66");
        BluetoothDevice bmw = bonded("BMW 12345", "00:1B:DC:12:34:56");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        home();
        click("Choose BMW");
        ListView list = (ListView) find(v -> v instanceof ListView);
        assertEquals("BMW 12345\n00:1B:DC:12:34:56 · paired", list.getItemAtPosition(0));
        assertEquals(2, list.getCount());
        click("Search for devices");
        BluetoothDevice other = adapter.getRemoteDevice("22:33:44:55:66:77");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle(0);
        assertEquals("Unnamed device\n22:33:44:55:66:77 · not paired", list.getItemAtPosition(2));
        int position = list.getItemAtPosition(0).toString().startsWith("BMW") ? 0 : 1;
        list.performItemClick(null, position, position);
        idle(0);
        assertEquals(bmw.getAddress(), activity.getPreferences(0).getString("bmw_bt", null));
        assertNotNull(find("BMW 12345"));
        assertNotNull(find("Bluetooth · paired"));
        startSession("Connection standby");
        click("Choose BMW");
        assertTrue(journal().endsWith("Сначала остановите соединение и ожидание перед сменой BMW.\n"));
    }

    @Test public void readinessRowsFollowThePhoneAndEachButtonSendsItsIntent() throws Exception {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(77);
        NetworkCapabilities tunnel = ShadowNetworkCapabilities.newInstance();
        shadowOf(tunnel).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).addNetwork(vpn, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(vpn, tunnel);
        home();
        AaServerCheck.sessionStarted();
        try {
            click("Check readiness");
            await(() -> find("Readiness check") != null);
        } finally { AaServerCheck.sessionEnded(); }
        assertNotNull(find("Off: turn Wi-Fi on"));
        assertNotNull(find("Nearby devices permission missing"));
        assertNotNull(find("On: may block the BMW network"));
        assertNotNull(find("Session with BMW running"));
        ShadowActivity screen = shadowOf(activity);
        click("Wi-Fi settings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, screen.getNextStartedActivity().getAction());
        click("VPN settings");
        assertEquals(Settings.ACTION_VPN_SETTINGS, screen.getNextStartedActivity().getAction());
        click("Android Auto settings");
        assertEquals("package:" + AaSettings.PACKAGE, screen.getNextStartedActivity().getDataString());
        click("Allow Bluetooth");
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, screen.getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test public void connectPassesServerSheetChooserPermissionGatesAndDiscoverabilityToTheConnectingService() throws Exception {
        bonded("BMW 12345", "00:1B:DC:12:34:56");
        home();
        View primary = last("Choose BMW");
        primary.performClick();
        await(() -> find("Start the Android Auto server") != null);
        click("×");
        try (ServerSocket aa = aaServer()) {
            primary.performClick();
            assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), allow());
            primary.performClick();
            await(() -> find(v -> v instanceof ListView) != null);
            ((ListView) find(v -> v instanceof ListView)).performItemClick(null, 0, 0);
            idle(0);
            click("Connect Android Auto");
            assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), allow());
            click("Connect Android Auto");
            assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_ADVERTISE), allow());
            assertEquals(Arrays.asList(Manifest.permission.NEARBY_WIFI_DEVICES), allow());
            ShadowActivity screen = shadowOf(activity);
            await(() -> screen.peekNextStartedActivityForResult() != null);
        }
        ShadowActivity.IntentForResult discoverable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        shadowOf(activity).receiveResult(discoverable.intent, 120, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new HashSet<>(Arrays.asList("bmw", "mac", "live", "connect")), started.getExtras().keySet());
        assertEquals("00:1B:DC:12:34:56", started.getStringExtra("bmw"));
        assertTrue(started.getBooleanExtra("connect", false));
        runService(started);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40);
        assertEquals("BMW is connecting…", shown.extras.getString(Notification.EXTRA_TEXT));
        idle(1000);
        assertNotNull(find("Connecting"));
        assertNotNull(find("Stop attempt"));
    }

    @Test public void standbyStopAndTheServiceRestoredAfterTheProcessEnds() throws Exception {
        bonded("BMW 12345", "00:1B:DC:12:34:56");
        app.getSharedPreferences("MainActivity", 0).edit().putString("bmw_bt", "00:1B:DC:12:34:56").commit();
        home();
        startSession("Connection standby");
        idle(1000);
        assertTrue(((Switch) find("Connection standby")).isChecked());
        assertNotNull(find("Waiting for BMW"));
        controller.pause().stop().destroy();
        service.destroy();
        service = Robolectric.buildService(BmwSessionService.class).create();
        service.get().onStartCommand(null, 0, 1);
        assertTrue(BmwSessionService.running && BmwSessionService.needsMicUpgrade);
        assertTrue(journal().contains("BMW: служба восстановлена системой после завершения процесса"));
        home();
        Intent upgrade = shadowOf(app).getNextStartedService();
        assertTrue(upgrade.getBooleanExtra("live", false));
        service.withIntent(upgrade).startCommand(0, 2);
        assertFalse(BmwSessionService.needsMicUpgrade);
        click("Connection standby");
        stopped();
        assertNotNull(find("Ready to connect"));
        startSession("Connect Android Auto");
        idle(1000);
        click("Stop attempt");
        stopped();
        startSession("Connection standby");
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40).actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app.getSharedPreferences("bmw-session", 0).getBoolean("requested", true));
    }

    @Test public void startShowsCoverThenGuideThenHomeAndRestoresTheJournal() {
        launch();
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover.isShowing());
        assertNotNull(find("NBT BRIDGE"));
        idle(2500);
        assertFalse(cover.isShowing());
        assertNotNull(find("Prepare your phone"));
        for (int i = 0; i < 4; i++) click("Next →");
        click("Reconnect →");
        assertNotNull(find("Check readiness"));
        click("Next →");
        click("Back");
        assertNotNull(find("Check readiness"));
        click("Next →");
        click("Next →");
        click("Done");
        assertTrue(activity.getPreferences(0).getBoolean("guide_seen_v1", false));
        assertNotNull(find("No BMW chosen"));
        controller.pause().stop().destroy();
        launch();
        idle(2500);
        assertEquals(null, find("Prepare your phone"));
        click("More");
        click("Journal");
        String journal = textStarting("Latest events:");
        assertTrue(journal.contains("--- Новый запуск: предыдущий журнал восстановлен"));
        assertTrue(journal.indexOf("Android 15") < journal.indexOf("--- Новый запуск"));
    }
}
