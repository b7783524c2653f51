/*
 * Drives MainActivity through Robolectric as a launcher starts it, with the main looper paused so
 * tests advance time with idle(). find searches every shown window from the topmost down, and
 * click climbs to a clickable ancestor, clicks and runs what that posted. await pumps the looper
 * while worker threads run in real time. Permission prompts are answered through allow().
 * startSession grants permissions, holds AaHeadUnitServer's port during the click, and builds
 * BmwSessionService from the intent the screen started. Each test covers one job of the screen:
 * startup and guide, device choice, readiness, connecting, standby and restore, menu, extras,
 * saving the journal and navigation.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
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
import java.util.UUID;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, each run through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * controller and activity are set by launch(), service by runService(), and silentServer only
     * by the startup test. close() tears down whichever exist.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<BmwSessionService> service;
    ServerSocket silentServer;

    @Before public void noAdServer() {
        // Points update and ad requests at a loopback port, so no test reaches a network host.
        app.getSharedPreferences("app-updates", 0).edit().putString("server", "http://127.0.0.1:1").commit();
        shadowOf(adapter).setEnabled(true);
    }

    @After public void close() throws IOException {
        // Null when a test never launched. The activity ends in lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        if (BmwSessionService.running) service.destroy();
        if (silentServer != null) silentServer.close();
    }

    /** Launches with the guide already seen, past the startup cover's 2.5 s. */
    MainActivity home() {
        // Activity.getPreferences uses the activity's class name as the file name, so this is the
        // flag the startup test reads back through getPreferences.
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("guide_seen_v1", true).commit();
        launch();
        // Advances past the cover so the home page is showing.
        idle(2500);
        return activity;
    }

    /** Starts the activity as the launcher does. */
    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due by then.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The first shown view that matches, topmost window first; null if none. */
    static View find(Predicate<View> match) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The last root is the most recently added window, so dialogs and sheets are searched
        // before the activity beneath them.
        for (int i = names.length - 1; i >= 0; i--) {
            View v = find(windows.getRootView(names[i]), match);
            if (v != null) return v;
        }
        return null;
    }

    static View find(View view, Predicate<View> match) {
        // Hidden views never match. A view is tested before its children.
        if (view.isShown() && match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View v = find(((ViewGroup) view).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    static View find(String text) { return find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())); }

    static String textContaining(String part) {
        View v = find(w -> w instanceof TextView && ((TextView) w).getText().toString().contains(part));
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The last shown view with exactly this text. */
    static View last(String text) {
        View[] found = new View[1];
        // The predicate always returns false, so every shown view is visited and found keeps the
        // final match. That is the last match in the lowest window.
        find(v -> { if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) found[0] = v; return false; });
        return found[0];
    }

    /** Waits for the system's permission prompt, grants what it asks as the user would and returns that. */
    List<String> allow() throws InterruptedException {
        ShadowActivity screen = shadowOf(activity);
        // The permission request arrives as a startActivityForResult.
        await(() -> screen.peekNextStartedActivityForResult() != null);
        Intent prompt = screen.getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(asked);
        // new int[asked.length] is all zeros, that is, PERMISSION_GRANTED for every asked
        // permission.
        screen.receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        // Runs the screen's reaction to the result before returning.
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
        // Up to 500 rounds. Each advances looper time by 10 ms and sleeps 10 ms, so results posted
        // from workers get run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) { idle(10); Thread.sleep(10); }
        assertTrue(condition.getAsBoolean());
    }

    /** Takes Android Auto's port 5277 (fixed in the app) as its head-unit server would; null when something already listens there. */
    static ServerSocket aaServer() throws IOException {
        // Loopback only, backlog 1. A BindException returns null, and try-with-resources skips
        // closing a null resource.
        try { return new ServerSocket(AaHeadUnitServer.PORT, 1, InetAddress.getLoopbackAddress()); } catch (BindException taken) { return null; }
    }

    /** With every permission granted, Android Auto's server up and the phone discoverable, presses control and runs the service that the screen starts. */
    Intent startSession(String control) throws Exception {
        // Every permission the flows ask for is granted ahead of time, so no prompt interrupts the
        // click.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.RECORD_AUDIO);
        // Already discoverable, so the screen does not ask for it, unlike the connect test.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        try (ServerSocket aa = aaServer()) {
            // The port is held only while the screen reacts to the click and starts the service.
            click(control);
            await(() -> shadowOf(app).peekNextStartedService() != null);
        }
        Intent started = shadowOf(app).getNextStartedService();
        runService(started);
        return started;
    }

    void runService(Intent intent) {
        // Creates the service and delivers the intent as start id 1.
        service = Robolectric.buildService(BmwSessionService.class, intent).create().startCommand(0, 1);
        idle(0);
    }

    /** The screen asked the system to stop the service: the system does so. */
    void stopped() {
        // The screen asked for a stop and marked the session not requested. Robolectric leaves the
        // service alive, so the test destroys it.
        assertEquals(BmwSessionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("bmw-session", 0).getBoolean("requested", true));
        service.destroy();
        idle(1000);
    }

    /** Opens the side menu and picks an entry; the entry's action follows the drawer's close. */
    static void menu(String entry) {
        click("☰");
        // After the entry is clicked, 180 ms of looper time lets the drawer close and the entry's
        // action run.
        click(entry);
        idle(180);
    }

    String notificationText() {
        // The session notification uses id 40.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40).extras.getString(Notification.EXTRA_TEXT);
    }

    /** An app that opens links of this scheme is installed. */
    void handles(String scheme) {
        ComponentName viewer = new ComponentName("com.example." + scheme, "Viewer");
        // mailto links are sent with ACTION_SENDTO, others viewed with ACTION_VIEW.
        // CATEGORY_DEFAULT lets implicit intents resolve to the viewer.
        IntentFilter filter = new IntentFilter(scheme.equals("mailto") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * A new store on the app's files directory reads what the app wrote, up to 65 536 characters.
     */
    String journal() throws IOException { return new JournalStore(app.getFilesDir()).tail(1 << 16); }

    BluetoothDevice bonded(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        // Keeps earlier bonded devices, so a test can bond several.
        Set<BluetoothDevice> all = new LinkedHashSet<>(adapter.getBondedDevices());
        all.add(device);
        shadowOf(adapter).setBondedDevices(all);
        return device;
    }

    /** The user's BMW, bonded and chosen on an earlier run. */
    void chosen() {
        bonded("BMW 12345", "00:1B:DC:12:34:56");
        // The same preference the chooser writes, as if the car had been chosen on an earlier run.
        app.getSharedPreferences("MainActivity", 0).edit().putString("bmw_bt", "00:1B:DC:12:34:56").commit();
    }

    @Test public void startShowsCoverThenGuideThenHomeAndRestoresTheJournal() throws IOException {
        // The server takes the ad request and never answers, so only the startup window's timeout closes the cover.
        silentServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The socket accepts connections but is never read, so only the startup window's timeout
        // can close the cover.
        app.getSharedPreferences("app-updates", 0).edit().putString("server", "http://127.0.0.1:" + silentServer.getLocalPort()).commit();
        launch();
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover.isShowing());
        assertNotNull(find("NBT BRIDGE"));
        idle(2500);
        assertFalse(cover.isShowing());
        assertNotNull(find("Prepare your phone"));
        // Four pages forward, then a detour to the readiness page. Back from the next page returns
        // to it.
        for (int i = 0; i < 4; i++) click("Next →");
        click("Reconnect →");
        assertNotNull(find("Check readiness"));
        click("Next →");
        click("Back");
        assertNotNull(find("Check readiness"));
        click("Next →");
        click("Next →");
        click("Done");
        // Done records the guide as seen, so the relaunch below skips it.
        assertTrue(activity.getPreferences(0).getBoolean("guide_seen_v1", false));
        assertNotNull(find("No BMW chosen"));
        controller.pause().stop().destroy();
        launch();
        idle(2500);
        assertEquals(null, find("Prepare your phone"));
        click("More");
        click("Journal");
        String journal = textContaining("Latest events:");
        // The restored journal keeps the first run's lines ahead of the restore marker.
        assertTrue(journal.contains("--- Новый запуск: предыдущий журнал восстановлен"));
        assertTrue(journal.indexOf("Android 15") < journal.indexOf("--- Новый запуск"));
    }

    @Test public void aJournalTheDiskRefusesStaysInMemoryAcrossResume() {
        // journal.txt made a directory cannot be written, yet the journal page still shows lines
        // kept in memory.
        new java.io.File(app.getFilesDir(), "journal.txt").mkdirs();
        home();
        click("More");
        click("Journal");
        assertTrue(textContaining("Latest events:").contains("Android 15"));
    }

    @Test public void chooseBmwListsBmwFirstSearchesStoresTheChoiceAndIsRefusedWhileASessionRuns() throws Exception {
        bonded("Headphones", "11:22:33:44:55:66");
        BluetoothDevice bmw = bonded("BMW 12345", "00:1B:DC:12:34:56");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        home();
        click("Choose BMW");
        ListView list = (ListView) find(v -> v instanceof ListView);
        // The car row comes first, though its device was bonded second.
        assertEquals("BMW 12345\n00:1B:DC:12:34:56 · paired", list.getItemAtPosition(0));
        assertEquals(2, list.getCount());
        click("Search for devices");
        BluetoothDevice other = adapter.getRemoteDevice("22:33:44:55:66:77");
        // An ACTION_FOUND broadcast for an unbonded device adds a third row.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle(0);
        assertEquals("Unnamed device\n22:33:44:55:66:77 · not paired", list.getItemAtPosition(2));
        // Picks whichever of the first two rows is the car's, so the click does not depend on row
        // order.
        int position = list.getItemAtPosition(0).toString().startsWith("BMW") ? 0 : 1;
        list.performItemClick(null, position, position);
        idle(0);
        assertEquals(bmw.getAddress(), activity.getPreferences(0).getString("bmw_bt", null));
        assertNotNull(find("BMW 12345"));
        assertNotNull(find("Bluetooth · paired"));
        startSession("Connection standby");
        click("Choose BMW");
        // With standby running, choosing another car is refused and only logged.
        assertTrue(journal().endsWith("Сначала остановите соединение и ожидание перед сменой BMW.\n"));
    }

    @Test public void readinessRowsFollowThePhoneAndEachButtonSendsItsIntent() throws Exception {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(77);
        NetworkCapabilities tunnel = ShadowNetworkCapabilities.newInstance();
        shadowOf(tunnel).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // A connected VPN network for the readiness check to find.
        shadowOf(connectivity).addNetwork(vpn, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(vpn, tunnel);
        home();
        // Marks a session as running during the check. The finally block clears it, so later tests
        // are not affected.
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
        // The Bluetooth permission request lists BLUETOOTH_CONNECT at index 1.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, screen.getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test public void connectPassesServerSheetChooserPermissionGatesAndDiscoverabilityToTheConnectingService() throws Exception {
        bonded("BMW 12345", "00:1B:DC:12:34:56");
        home();
        // The last match is taken because that text appears more than once on the page.
        View primary = last("Choose BMW");
        primary.performClick();
        // With no server on the port, the press opens the server sheet instead of starting
        // anything.
        await(() -> find("Start the Android Auto server") != null);
        click("×");
        try (ServerSocket aa = aaServer()) {
            primary.performClick();
            // Each press moves one gate further: the scan and connect prompt, then the chooser,
            // then the first row.
            assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), allow());
            primary.performClick();
            await(() -> find(v -> v instanceof ListView) != null);
            ((ListView) find(v -> v instanceof ListView)).performItemClick(null, 0, 0);
            idle(0);
            click("Connect Android Auto");
            assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), allow());
            click("Connect Android Auto");
            // After audio, two prompts follow in turn: advertise, then nearby Wi-Fi devices, and
            // after them the discoverability request.
            assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_ADVERTISE), allow());
            assertEquals(Arrays.asList(Manifest.permission.NEARBY_WIFI_DEVICES), allow());
            ShadowActivity screen = shadowOf(activity);
            await(() -> screen.peekNextStartedActivityForResult() != null);
        }
        ShadowActivity.IntentForResult discoverable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        // ACTION_REQUEST_DISCOVERABLE reports the granted duration in seconds as its result code,
        // here 120.
        shadowOf(activity).receiveResult(discoverable.intent, 120, null);
        Intent started = shadowOf(app).getNextStartedService();
        // The service gets exactly four extras. connect set to true marks a connect attempt rather
        // than standby.
        assertEquals(new HashSet<>(Arrays.asList("bmw", "mac", "live", "connect")), started.getExtras().keySet());
        assertEquals("00:1B:DC:12:34:56", started.getStringExtra("bmw"));
        assertTrue(started.getBooleanExtra("connect", false));
        runService(started);
        assertEquals("BMW is connecting…", notificationText());
        idle(1000);
        assertNotNull(find("Connecting"));
        assertNotNull(find("Stop attempt"));
    }

    @Test public void standbyStopAndTheServiceRestoredAfterTheProcessEnds() throws Exception {
        chosen();
        home();
        startSession("Connection standby");
        idle(1000);
        assertTrue(((Switch) find("Connection standby")).isChecked());
        assertNotNull(find("Waiting for BMW"));
        controller.pause().stop().destroy();
        service.destroy();
        // Rebuilt without an intent, and started with a null intent, as the system restarts a
        // sticky service after the process ends.
        service = Robolectric.buildService(BmwSessionService.class).create();
        service.get().onStartCommand(null, 0, 1);
        assertTrue(BmwSessionService.running && BmwSessionService.needsMicUpgrade);
        assertTrue(journal().contains("BMW: служба восстановлена системой после завершения процесса"));
        home();
        // On launch, the screen starts the service again with live set, and delivering that clears
        // needsMicUpgrade.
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
        // The notification's first action goes through a service start, delivered as start id 2.
        // The service stops itself and clears the requested flag.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(40).actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app.getSharedPreferences("bmw-session", 0).getBoolean("requested", true));
    }

    @Test public void sideMenuLanguageGuideAndSupport() throws Exception {
        chosen();
        home();
        startSession("Connection standby");
        menu("Language · English");
        // Item 0 switches to Russian and item 1 back to English. The notification text follows
        // each switch.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        assertNotNull(find("Ждём BMW"));
        assertEquals("Ожидание подключения из BMW", notificationText());
        menu("Язык · Русский");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(0);
        assertNotNull(find("Waiting for BMW"));
        assertEquals("Waiting for the BMW to connect", notificationText());
        menu("Connection guide");
        View scroll = (View) find("Prepare your phone").getParent().getParent();
        // Down at x 300, move, then up at x 100: a 200 px leftward swipe that turns the guide
        // page.
        for (int action : new int[]{0, 2, 1}) scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, action == 0 ? 300 : 100, 100, 0));
        assertNotNull(find("Enable the Android Auto server"));
        click("×");
        ShadowActivity screen = shadowOf(activity);
        // From here, startActivity throws when no activity resolves the intent, so the support
        // links first fall back to the notice.
        shadowOf(app).checkActivities(true);
        menu("Support");
        click("Message us on Telegram");
        assertNotNull(find("Neither Telegram nor a browser is available. Please email us."));
        click("Close");
        handles("https");
        click("Message us on Telegram");
        assertEquals("https://t.me/example_support_bot", screen.getNextStartedActivity().getDataString());
        // With both handlers installed, the tg link is chosen over https.
        handles("tg");
        click("Message us on Telegram");
        assertEquals("tg://resolve?domain=example_support_bot", screen.getNextStartedActivity().getDataString());
        click("Email us");
        // With no mailto handler, the email dialog offers copying the address instead.
        click("Copy address");
        assertEquals("support@mail.example", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Address copied", ShadowToast.getTextOfLatestToast());
        handles("mailto");
        click("Email us");
        assertTrue(screen.getNextStartedActivity().getDataString().startsWith("mailto:support@mail.example?subject=NBT%20Bridge"));
    }

    @Test public void extrasResetPairingBackgroundNetworkAndReconnect() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(78);
        NetworkCapabilities radio = ShadowNetworkCapabilities.newInstance();
        shadowOf(radio).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(wifi, radio);
        // A connected Wi-Fi network on wlan0 for the network details page.
        shadowOf(connectivity).setLinkProperties(wifi, link);
        home();
        click("More");
        click("Reset network pairing");
        click("Reset");
        // With no car chosen, reset only logs a message.
        assertTrue(journal().endsWith("Сначала выберите BMW, для которой нужно сбросить сетевую пару.\n"));
        ShadowActivity screen = shadowOf(activity);
        click("Background and battery settings");
        click("Battery");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, screen.getNextStartedActivity().getAction());
        click("Background and battery settings");
        click("App settings");
        assertEquals("package:com.lorlatec", screen.getNextStartedActivity().getDataString());
        click("Network details");
        assertNotNull(textContaining("Wi-Fi\nInterface: wlan0"));
        click("Close");
        controller.pause().stop().destroy();
        chosen();
        AndroidKeyStoreProvider.install();
        // Creating the identity stores an entry keyed by the car address, which the later reset
        // removes.
        new CarPlayPairingStore(app, "00:1B:DC:12:34:56", UUID.randomUUID().toString()).identity();
        assertTrue(app.getSharedPreferences("carplay-pairing", 0).contains("bmw.00:1B:DC:12:34:56"));
        home();
        click("More");
        click("Reset network pairing");
        click("Reset");
        assertFalse(app.getSharedPreferences("carplay-pairing", 0).contains("bmw.00:1B:DC:12:34:56"));
        // After the reset, Reconnect starts the service in connect mode.
        assertTrue(startSession("Reconnect BMW").getBooleanExtra("connect", false));
    }

    @Test public void journalSavedToThePickersFileAndACancelledPickerLeavesNothing() throws Exception {
        home();
        click("More");
        click("Journal");
        ShadowActivity screen = shadowOf(activity);
        click("Save TXT");
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        screen.receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled picker leaves no nbt-journal- temporary file in the cache.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("nbt-journal-")).length);
        click("Save TXT");
        // Read right after the press, so later journal lines are excluded from the comparison.
        String pressed = journal();
        Uri document = Uri.parse("content://com.example.documents/document/1");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, file);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
        // The temporary file disappears once the copy to the chosen document is done.
        await(() -> app.getCacheDir().list((dir, name) -> name.startsWith("nbt-journal-")).length == 0);
        assertEquals(pressed, file.toString("UTF-8"));
        // The saved file includes the cancel logged by the first attempt.
        assertTrue(pressed.contains("  Android 15") && pressed.endsWith("  Сохранение TXT отменено.\n"));
    }

    @Test public void backGoesJournalExtrasHomeAndRotationKeepsPageAndJournal() throws Exception {
        home();
        click("More");
        click("Journal");
        String before = textContaining("Latest events:");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance survives the configuration change, so the activity handles it without
        // being recreated.
        assertEquals(activity, controller.get());
        assertNotNull(find("Save TXT"));
        assertTrue(textContaining("Latest events:").startsWith(before));
        assertNotNull(textContaining("Экран: конфигурация изменена"));
        click("‹ More");
        assertNotNull(find("Network details"));
        click("‹ Home");
        assertNotNull(find("Check readiness"));
        activity.onBackPressed();
        // Back from home finishes the activity.
        assertTrue(activity.isFinishing());
    }

}
