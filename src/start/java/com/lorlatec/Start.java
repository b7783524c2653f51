/*
 * The start, not a test: NBT Bridge under Robolectric with every stand-in, run by ./start inside a
 * network namespace of its own. It starts the phone's Android Auto (AaHeadUnitServer on
 * 127.0.0.1:5277), the app's server (AppServerStub, set as the "server" preference), the car
 * (BmwIap2Car as the bonded "BMW 12345", which connects whenever the app listens for iAP2; its
 * Wi-Fi network, with the phone's address, prefix and a default route via the car; its
 * BmwCarPlayReceiver on the car's address, port 7000), the codec and keystore stand-ins, and then
 * the app as the launcher does. It plays the phone's user from typed or scripted commands (HELP),
 * and the phone's system: it keeps the main looper going in step with real time, grants the
 * permissions the app asks for, accepts the discoverability and Wi-Fi prompts (the car's network is
 * then one of the phone's), runs the service the app starts and shows its notification, answers the
 * document picker with a file under target/start, has bonded headphones and a speaker nearby for the
 * app's Bluetooth search, lets the app install apps when it opens that setting, and is the system
 * installer (Installer) that asks the user to confirm an update and installs it.
 */
package com.lorlatec;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Robolectric applies the three listed shadow classes to the framework classes they implement. The
 * qualifiers give a portrait phone screen of 411×891 dp at xhdpi. Conscrypt is switched off.
 * Native graphics mode makes Bitmap and Canvas really draw, which the PNG files written by shot
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = {AvcCodecShadow.class, BmwIap2Car.Adapter.class, Start.Installer.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    // This is printed once at launch and again for any unknown first word. It lists the same
    // words, in the same order, as the switch in command and the one in drive.
    static final String HELP = "Commands: tap TEXT | type TEXT | back | rotate | shot [NAME] | screen | journal [LINES [TEXT]] | report"
            + " | car touch X Y | car knob STEPS | car key push|back | car night on|off | notification [ACTION] | offer CODE"
            + " | androidauto off|on | wait SECONDS | quit";
    // The input thread adds lines here and the loop in run takes them out. A blocking queue lets
    // the two threads hand lines over without any locking of their own.
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    // This set compares by identity, so each permission request and each network callback is
    // answered exactly once, even if equals would call two of them the same; add returns false the
    // second time one is seen.
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final File out = new File("target/start");
    private Application app;
    private BluetoothAdapter adapter;
    private ConnectivityManager connectivity;
    private ActivityController<MainActivity> main;
    private ServiceController<BmwSessionService> service;
    private BmwIap2Car car;
    private BmwCarPlayReceiver airPlay;
    private AaHeadUnitServer androidAuto;
    private AppServerStub server;
    private Network wifi;
    private LinkProperties link;
    private BluetoothDevice nearby;
    private Installer installing;
    // This is volatile because the car-connection daemon thread reads it while the main loop sets
    // it.
    private volatile boolean quit;
    private boolean landscape, joined;
    // This holds the System.nanoTime value of the previous pump, so each pump moves the main
    // looper forward by exactly the real time that has passed since then.
    private long clock;
    // This is the start id handed to each startCommand. It counts up from 1, one for every start
    // intent the service receives.
    private int starts;

    /** ./start runs this with the script file, if any, as its argument (a property: Robolectric loads this class anew). */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.script", args[0]);
        // Only the run method is executed, under RobolectricTestRunner, so the Android environment
        // and the configured shadows are in place before run begins.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        // Failure traces go to stderr. The process then exits with 0 when the run succeeded and 1
        // when it did not, which lets ./start report the outcome.
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        out.mkdirs();
        AndroidKeyStoreProvider.install();
        String[] phone = System.getProperty("start.phone", "10.77.0.2/24").split("/");
        InetAddress carAddress = InetAddress.getByName(System.getProperty("start.car", "10.77.0.1"));
        androidAuto();
        // It offers the installed version, so no update is proposed until `offer`.
        server = new AppServerStub(69, "0.69", new byte[1]);
        server.start();
        // commit writes the preference synchronously, so the server address is already stored
        // before MainActivity is built further down.
        app.getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit().putString("server", server.address()).commit();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headphones are bonded from the start. The kitchen speaker is not bonded and is only
        // reported while the app runs a Bluetooth discovery, in pump.
        BluetoothDevice headphones = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(headphones).setName("Headphones");
        shadowOf(headphones).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(headphones)));
        nearby = adapter.getRemoteDevice("00:1A:7D:DA:71:14");
        shadowOf(nearby).setName("Kitchen speaker");
        car = new BmwIap2Car(adapter, "BMW 12345", "00:1B:DC:12:34:56").ssid("BMW 12345").passphrase("nbt-start-wifi");
        airPlay = new BmwCarPlayReceiver(carAddress, 7000, "BMW-NBT-EVO-1", "3939");
        // Its link and Wi-Fi capability are registered below, but pump only adds the network
        // itself once the app asks for Wi-Fi.
        wifi = ShadowNetwork.newInstance(77);
        link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(phone[0]), Integer.parseInt(phone[1])));
        // A null destination prefix makes this a default route, so traffic to any address goes
        // through the car's address on wlan0.
        link.addRoute(new RouteInfo((IpPrefix) null, carAddress, "wlan0"));
        connectivity = app.getSystemService(ConnectivityManager.class);
        // Robolectric's own Wi-Fi network has no link: the phone's Wi-Fi is the car's, once joined.
        for (Network other : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(other);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) shadowOf(connectivity).removeNetwork(other);
        }
        shadowOf(connectivity).setNetworkCapabilities(wifi, new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        shadowOf(connectivity).setLinkProperties(wifi, link);
        // Both threads are daemons, so neither one keeps the JVM alive after the run ends;
        // System.exit in main ends the process in any case.
        daemon(this::carConnects, "BMW Bluetooth");
        daemon(this::read, "start input");
        // setup takes the activity through create, start and resume until it is visible, the way a
        // launcher start would.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        // The clock starts after setup, so the first pump only advances the looper by the time
        // that has passed since launch.
        clock = System.nanoTime();
        System.out.println(HELP);
        try {
            while (!quit) {
                // pump runs on every turn. Because poll waits at most 20 ms, the looper and the
                // simulated system keep running about 50 times a second even when no command
                // arrives.
                pump();
                String line = commands.poll(20, TimeUnit.MILLISECONDS);
                // Blank lines and lines starting with # are skipped, which lets a script carry its
                // own comments.
                if (line == null || (line = line.trim()).isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // A failing command only prints its message after "!"; the loop then goes on with
                // the next line.
                try { command(line); } catch (Exception e) { System.out.println("! " + e.getMessage()); }
            }
        } finally {
            quit = true;
            if (service != null) service.destroy();
            if (!main.get().isDestroyed()) main.pause().stop().destroy();
            shadowMainLooper().idle();
            car.close(); airPlay.close(); if (androidAuto != null) androidAuto.stop(); server.stop();
        }
    }

    // The androidauto on command also calls this. The field stays null while the server is off,
    // and report and the off case both check for that.
    private void androidAuto() throws IOException { androidAuto = new AaHeadUnitServer(AaHeadUnitServer.PORT).frames(Integer.MAX_VALUE, 10).start(); }

    private static void daemon(Runnable task, String name) { Thread thread = new Thread(task, name); thread.setDaemon(true); thread.start(); }

    private void read() {
        String script = System.getProperty("start.script");
        try (BufferedReader in = script == null ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(script))) {
            // Each line of the script, or of standard input, is queued in order as soon as it is
            // read.
            for (String line; (line = in.readLine()) != null; ) commands.add(line);
        } catch (IOException e) { System.out.println("! " + e); }
        // quit is queued even after a read error, so the run always ends once input runs out.
        commands.add("quit");
    }

    /** The car connects whenever the app listens anew for iAP2, as it does when it finds its phone. */
    private void carConnects() {
        BluetoothServerSocket last = null;
        while (!quit) {
            try {
                // Each time the app listens again, the adapter records a new socket object, so
                // comparing identity with the previous one detects a fresh listen.
                BluetoothServerSocket listening = BmwIap2Car.Adapter.LISTENING.get(Iap2PhoneServer.SERVICE);
                // The car is stopped and started once per new socket and then polled every 100 ms.
                // An error is printed and the loop simply goes on.
                if (listening != null && listening != last) { last = listening; car.stop(); car.start(); }
                Thread.sleep(100);
            } catch (Exception e) { System.out.println("! car: " + e); }
        }
    }

    private void command(String line) throws Exception {
        // For example, "Tap  Connect now" gives word "tap" and rest "Connect now". The line is
        // already trimmed and starts with the word, so cutting off the word's length removes
        // exactly that word.
        String word = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT), rest = line.substring(word.length()).trim();
        switch (word) {
            case "tap": tap(rest); break;
            case "type": type(rest); break;
            case "back":
                ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "rotate":
                landscape = !landscape;
                // Adding "+land" or "+port" changes only the orientation qualifier.
                // configurationChange then hands the new configuration to the activity.
                RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
                main.configurationChange();
                break;
            case "shot":
                shot(new File(out, (rest.isEmpty() ? "screen-" + System.currentTimeMillis() : rest) + ".png"));
                break;
            case "screen":
                // Views that a tap can reach are printed in brackets, and line breaks inside a
                // text are printed as spaces.
                for (View view : views()) if (!texts(view).isEmpty()) System.out.println((control(view) != null ? "  [" + String.join(" | ", texts(view)) + "]" : "  " + String.join(" | ", texts(view))).replace('\n', ' '));
                break;
            case "journal":
                // The line count defaults to 20. An optional filter text follows it, for example
                // "journal 5 iAP2" prints the last five entries that contain "iAP2".
                String[] words = rest.isEmpty() ? new String[] {"20"} : rest.split("\\s+", 2);
                List<String> lines = new ArrayList<>();
                for (String entry : new JournalStore(app.getFilesDir()).tail(1 << 20).split("\n")) if (words.length == 1 || entry.contains(words[1])) lines.add(entry);
                // The start of the sublist is clamped at 0, so asking for more lines than exist
                // prints all of them.
                for (String entry : lines.subList(Math.max(0, lines.size() - Integer.parseInt(words[0])), lines.size())) System.out.println("  " + entry);
                break;
            case "report":
                System.out.println("  car Bluetooth: DeviceUUID=" + car.deviceUuid() + "; iAP2 messages from the phone=" + car.received().size());
                System.out.println("  car AirPlay: RECORD=" + airPlay.recordAccepted + "; video configs=" + airPlay.videoConfigs + ", frames=" + airPlay.videoFrames
                        + ", keep-alives=" + airPlay.videoKeepAlives + "; audio packets=" + airPlay.audioPackets + "; timing replies=" + airPlay.timingReplies + ", keep-alives=" + airPlay.keepAlives + ", feedback=" + airPlay.feedbacks + "; commands=" + airPlay.commands + "; failure=" + airPlay.failure);
                System.out.println("  " + (androidAuto == null ? "Android Auto's head-unit server is off" : androidAuto.report()));
                System.out.println("  service: " + BmwSessionService.uiState + (service == null ? " (not running)" : " (running)") + "; " + BmwSessionService.uiDetail);
                break;
            case "car":
                // Car input only makes sense during a running session, so every car subcommand is
                // refused unless the service reports the state "active".
                if (!"active".equals(BmwSessionService.uiState)) throw new IllegalStateException("no session runs");
                System.out.println("  the phone answered " + drive(rest.split("\\s+")));
                break;
            case "notification":
                boolean sent = false;
                for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    List<String> actions = new ArrayList<>();
                    for (Notification.Action action : posted.actions == null ? new Notification.Action[0] : posted.actions) {
                        actions.add(action.title.toString());
                        // Only the first action whose title matches, ignoring case, is sent,
                        // searching across every posted notification.
                        if (!sent && action.title.toString().equalsIgnoreCase(rest)) { action.actionIntent.send(); sent = true; }
                    }
                    // With no argument each notification is listed with its title, its text and
                    // its action titles.
                    if (rest.isEmpty()) System.out.println("  " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                            + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + String.join(" | ", actions) + "]");
                }
                if (!rest.isEmpty() && !sent) throw new IllegalArgumentException("no notification action reads \"" + rest + "\"");
                break;
            case "offer":
                int code = Integer.parseInt(rest);
                byte[] apk = new byte[300_000];
                // The package is 300,000 pseudo-random bytes seeded with the code, so the same
                // code always gives the same bytes and the same SHA-256; for example "offer 70"
                // offers version name "0.70".
                new Random(code).nextBytes(apk);
                server.update(code, "0." + code, apk);
                System.out.println("  the app's server offers version " + code + ": " + apk.length + " bytes, SHA-256 " + AppServerStub.sha256(apk));
                break;
            case "androidauto":
                if (!rest.equals("on") && !rest.equals("off")) throw new IllegalArgumentException("androidauto off|on");
                // Turning off a server that is already off, or on one that is already on, does
                // nothing.
                if (androidAuto != null && rest.equals("off")) { androidAuto.stop(); androidAuto = null; }
                if (androidAuto == null && rest.equals("on")) androidAuto();
                break;
            case "wait":
                // For example "wait 1.5" sets a deadline 1.5e9 ns ahead and pumps every 20 ms
                // until it has passed.
                for (long end = System.nanoTime() + (long) (Double.parseDouble(rest) * 1e9); System.nanoTime() < end; Thread.sleep(20)) pump();
                break;
            case "quit": quit = true; break;
            default: System.out.println(HELP);
        }
    }

    /** What the car's driver does on the car's touch screen and iDrive; returns the phone's HID status. */
    private int drive(String[] words) throws Exception {
        switch (words[0]) {
            case "touch":
                // The release is sent only when the press returned 200, so the first status other
                // than 200 is what gets returned.
                int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]), pressed = airPlay.touch(x, y, true);
                return pressed != 200 ? pressed : airPlay.touch(x, y, false);
            case "knob": return airPlay.knob(Integer.parseInt(words[1]));
            case "key":
                // 0 marks an unknown key word; the two key constants are taken to be nonzero.
                int button = words[1].equals("push") ? BmwCarPlayReceiver.PUSH : words[1].equals("back") ? BmwCarPlayReceiver.BACK : 0;
                if (button == 0) throw new IllegalArgumentException("car key push|back");
                int down = airPlay.key(button, true);
                return down != 200 ? down : airPlay.key(button, false);
            // Any word other than "on" turns night mode off.
            case "night": return airPlay.nightMode(words[1].equals("on"));
            default: throw new IllegalArgumentException("car touch X Y | car knob STEPS | car key push|back | car night on|off");
        }
    }

    /** What the phone's system does in between: time, permissions, prompts, pickers, the service, Wi-Fi. */
    private void pump() throws IntentSender.SendIntentException {
        long now = System.nanoTime();
        // Timers the app posts on the main looper therefore fire at about their real wall-clock
        // times.
        shadowMainLooper().idleFor(Duration.ofNanos(now - clock));
        clock = now;
        MainActivity activity = main.get();
        // The teardown is driven here, once, so that isDestroyed becomes true and the shutdown
        // code in run does not destroy the activity a second time.
        if (activity.isFinishing() && !activity.isDestroyed()) { main.pause().stop().destroy(); System.out.println("system: the app's screen closed"); }
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        if (asked != null && answered.add(asked)) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            System.out.println("system: granted " + String.join(", ", asked.requestedPermissions));
            // The result array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
            // permission asked for is reported to the app as granted.
            screen.internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.requestedPermissions.length]));
        }
        // Every activity started for a result is answered. Plain starts are then cleared so they
        // do not pile up between pumps.
        for (ShadowActivity.IntentForResult started; (started = screen.getNextStartedActivityForResult()) != null; ) answer(activity, started.intent);
        screen.clearNextStartedActivities();
        for (Installer committed; (committed = Installer.COMMITTED.poll()) != null; ) {
            installing = committed;
            System.out.println("system: the installer asks the user to confirm the update");
            // The installer reports STATUS_PENDING_USER_ACTION with a confirm intent. When the app
            // starts that intent for a result, answer completes the install; only the most
            // recently committed session is kept.
            status(committed.status, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        }
        // A discovery finishes within one pump: the speaker is reported as found, then discovery
        // is cancelled and announced as finished.
        if (adapter.isDiscovering()) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby).putExtra(BluetoothDevice.EXTRA_NAME, nearby.getName()));
            adapter.cancelDiscovery();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            System.out.println("system: Bluetooth discovery found " + nearby.getName());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The service is built from the first start intent only; after that, every intent,
            // including the first, is delivered as a start command with the next id.
            if (service == null) service = Robolectric.buildService(BmwSessionService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++starts);
        }
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) { service.destroy(); service = null; }
        // The callbacks are copied first because they may register or unregister callbacks while
        // they are being called.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (!answered.add(callback)) continue;
            System.out.println("system: Wi-Fi prompt accepted; joined the car's network");
            // The network is added before onAvailable, so the app can already find it by the time
            // it is told about it, and the link with its route comes right after.
            shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            joined = true;
            callback.onAvailable(wifi);
            callback.onLinkPropertiesChanged(wifi, link);
        }
        // The phone leaves the car's network once no request holds it.
        if (joined && shadowOf(connectivity).getNetworkCallbacks().isEmpty()) { shadowOf(connectivity).removeNetwork(wifi); joined = false; }
    }

    private void answer(Activity activity, Intent intent) throws IntentSender.SendIntentException {
        if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(intent.getAction())) {
            shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            System.out.println("system: discoverability prompt accepted");
            // The result code is the duration the app asked for, 120 if it asked for none, which
            // is how a discoverability result reports success.
            shadowOf(activity).receiveResult(intent, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120), null);
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
            File file = new File(out, intent.getStringExtra(Intent.EXTRA_TITLE));
            Uri uri = Uri.fromFile(file);
            // Whatever the app writes to this uri goes straight into the file under target/start.
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            System.out.println("system: document picker answered with " + file);
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            // The permission is granted without any activity result, since that settings screen
            // returns nothing to the app.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            System.out.println("system: the user allowed NBT Bridge to install apps");
        } else if ("android.content.pm.action.CONFIRM_INSTALL".equals(intent.getAction()) && installing != null) {
            // These are all the bytes the app wrote into the session, whatever names and offsets
            // it used.
            byte[] apk = installing.received.toByteArray();
            System.out.println("system: the user confirmed the update; installed " + apk.length + " bytes, SHA-256 " + AppServerStub.sha256(apk));
            status(installing.status, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            // Clearing the session here means a second confirmation without a new commit gets
            // reported as unanswered.
            installing = null;
        } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) System.out.println("system: " + intent + " opened; nothing here answers it");
    }

    // The result is sent with code 0, no completion callback and no handler.
    private void status(IntentSender receiver, Intent result) throws IntentSender.SendIntentException { receiver.sendIntent(app, 0, result, null, null); }

    /** The phone's system installer: keeps what the app writes into a session and, on commit, waits for the user. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        /**
         * This is static because Robolectric creates the shadow instances itself. commit adds to
         * the queue from the app's side, and pump drains it on the test thread.
         */
        static final BlockingQueue<Installer> COMMITTED = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        IntentSender status;

        /**
         * Every stream name gets the same buffer, and offset and length are ignored, so several
         * writes in one session are joined in the order they were made.
         */
        @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) { return received; }

        @Implementation @Override protected void commit(IntentSender status) { this.status = status; COMMITTED.add(this); }
    }

    /** Every window on screen, placed by its gravity, dimming behind those that ask for it. */
    private void shot(File file) throws IOException {
        DisplayMetrics size = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            if (!root.isShown()) continue;
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) root.getLayoutParams();
            // For example a dimAmount of 0.6 paints 60 percent black over everything drawn so far,
            // that is, over the windows beneath this one.
            if ((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(window.dimAmount, 0f, 0f, 0f));
            Rect at = new Rect();
            // The window's measured size is placed inside the full screen rectangle by its
            // gravity, then moved by its x and y offsets.
            Gravity.apply(window.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), window.x, window.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream png = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); }
        System.out.println("saved " + file);
    }

    /** The windows from the bottom up: by type (the activity's below its dialogs), then as they were added. */
    private static List<View> windows() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // The sort keeps equal elements in their order, so windows of the same type stay in the
        // order they were added.
        roots.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return roots;
    }

    /** The views shown in the top window, in drawing order. */
    private static List<View> views() {
        List<View> roots = windows(), found = new ArrayList<>();
        // Windows are searched from the top down, and the first one that has any shown view wins.
        for (int i = roots.size() - 1; i >= 0 && found.isEmpty(); i--) collect(roots.get(i), found);
        if (found.isEmpty()) throw new IllegalStateException("no window on screen");
        return found;
    }

    private static void collect(View view, List<View> found) {
        // A hidden view is left out together with its whole subtree.
        if (!view.isShown()) return;
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    /** Its text, hint and content description, those it has. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Each text is trimmed, and empty texts and repeats are dropped, so a button showing "OK"
        // with the description "OK" yields only one entry.
        for (CharSequence text : new CharSequence[] {view instanceof TextView ? ((TextView) view).getText() : null,
                view instanceof TextView ? ((TextView) view).getHint() : null, view.getContentDescription()})
            if (text != null && text.toString().trim().length() > 0 && !texts.contains(text.toString().trim())) texts.add(text.toString().trim());
        return texts;
    }

    /** The view that a tap on this one reaches: itself or a clickable ancestor, an item of a list, or a field. */
    private static View control(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null)
            if (at instanceof EditText || at.getParent() instanceof AdapterView || at.isClickable() && at.isEnabled()) return at;
        return null;
    }

    private static void tap(String wanted) {
        String lower = wanted.toLowerCase(Locale.ROOT);
        View hit = null;
        // An exact match, ignoring case, anywhere on screen is preferred. Only when there is none
        // does a substring match count, so "tap wi" can reach "Wi-Fi".
        for (View view : views()) for (String text : texts(view)) if (hit == null && text.equalsIgnoreCase(wanted)) hit = control(view);
        for (View view : views()) for (String text : texts(view)) if (hit == null && text.toLowerCase(Locale.ROOT).contains(lower)) hit = control(view);
        if (hit == null) throw new IllegalArgumentException("no control on screen reads \"" + wanted + "\"");
        // A field only receives focus, so that the next type command writes into it.
        if (hit instanceof EditText) hit.requestFocus();
        else if (hit.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) hit.getParent();
            int position = list.getPositionForView(hit);
            // A list item is clicked through its list, with its position and id, which is what the
            // list's item click listener receives.
            list.performItemClick(hit, position, list.getItemIdAtPosition(position));
        } else hit.performClick();
    }

    private static void type(String text) {
        EditText field = null;
        // The first field found is kept unless a later one has focus, for example after a tap on
        // it.
        for (View view : views()) if (view instanceof EditText && (field == null || view.isFocused())) field = (EditText) view;
        if (field == null) throw new IllegalStateException("no text field on screen");
        // setText replaces the field's whole content rather than adding to it.
        field.setText(text);
    }
}
