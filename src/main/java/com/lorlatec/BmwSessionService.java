/*
 * Runs as a foreground service that keeps the phone listening for a chosen head-unit Bluetooth
 * address. It does this through an Iap2PhoneServer; when that server hands over Wi-Fi credentials,
 * the service requests a local Wi-Fi network without internet and, once the link has addresses,
 * starts a CarPlayNetworkProbe. Server, network and probe callbacks are posted onto one
 * main-thread handler. Each one checks the destroyed flag and whether its server or network
 * callback is still the current one, so replaced objects cannot act. A generation counter, a
 * 120-second handshake timeout and a 2-second monitor decide when to fall back to returnToStandby.
 * That method tears down Bluetooth, Wi-Fi and locks and re-arms the listener. The "bmw-session"
 * preferences let a sticky system restart rebuild the last start request.
 */
package com.lorlatec;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Foreground service that keeps the phone waiting for the BMW head unit, answers its Bluetooth
 * events and, once iAP2 delivers Wi-Fi settings, joins that network and starts the session probe.
 * After a failure it returns to waiting until the car connects again.
 */
public final class BmwSessionService extends Service {
    /**
     * Action of the broadcasts sent by record; the timestamped journal line travels in the "line"
     * extra.
     */
    public static final String EVENT = "com.lorlatec.SESSION_EVENT";
    /**
     * Set once a start carrying a Bluetooth address is accepted and cleared in onDestroy; while
     * set, further start commands only refresh the foreground state.
     */
    public static volatile boolean running;
    /**
     * True when the system restarted the service in live mode, because that restart runs without
     * the microphone foreground type; a later start from the app resets it to false.
     */
    public static volatile boolean needsMicUpgrade;
    /**
     * Values set in this class are "ready", "waiting", "connecting" and "active"; static and
     * volatile so other components can read them without binding.
     */
    public static volatile String uiState = "ready";
    public static volatile String uiDetail = "";

    /**
     * Callbacks from other threads post their work here, so the service fields below are changed
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivity;
    private BluetoothAdapter adapter;
    /**
     * Identity of the current network request; each callback compares itself with this field, so a
     * released request is ignored.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;
    /**
     * Current listener; callbacks of an older server compare it with their own instance and stop
     * when it differs.
     */
    private Iap2PhoneServer phoneServer;
    /**
     * Non-null once Wi-Fi has local addresses and the probe started; this suppresses the handshake
     * timeout and blocks a second Wi-Fi handoff.
     */
    private CarPlayNetworkProbe networkProbe;
    private Runnable afterDiscoverable;
    private BmwBluetoothConnector bmwConnector;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wake;
    /**
     * Address string from the "bmw" extra; a start without it stops the service.
     */
    private String selectedBluetooth;
    private String detectedMac;
    /**
     * Network reported by onAvailable; link-property events for any other network are ignored.
     */
    private Network requestedWifi;
    /**
     * Incremented by handshaking and by returnToStandby; a timeout only fires if the token it
     * captured still equals this value.
     */
    private long generation;
    /**
     * Set in onDestroy and reset on a fresh start; posted work checks it first.
     */
    private boolean destroyed;
    // Periodically returns to standby once the network session has closed.
    private final Runnable monitor = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            // returnToStandby clears networkProbe through releaseWifi, so a closed probe triggers
            // standby once, not on every tick.
            if (networkProbe != null && networkProbe.isClosed()) {
                returnToStandby("сетевая сессия завершена");
            }
            handler.postDelayed(this, 2_000);
        }
    };
    /**
     * True for the 2 seconds between a teardown and its re-arm; standby requests in that window
     * are dropped.
     */
    private boolean rearming;
    /**
     * Taken from the "live" extra with default true; it adds the microphone foreground type and
     * switches the probe into liveAndroidAuto.
     */
    private boolean liveBmwMode;

    /** Clears the persisted start request and stops the service. */
    public static void stop(Context context) {
        // Clearing "requested" first means a later sticky restart with a null intent stops instead
        // of restoring the session.
        context.getSharedPreferences("bmw-session", MODE_PRIVATE)
                .edit().putBoolean("requested", false).apply();
        context.stopService(new Intent(context, BmwSessionService.class));
    }

    /**
     * The isHeld checks make repeated calls harmless, so handshaking and returnToStandby may call
     * this any number of times without stacking acquisitions; both locks stay null until
     * onStartCommand creates them.
     */
    private void locks(boolean held) {
        if (wake != null) {
            if (held && !wake.isHeld()) wake.acquire();
            else if (!held && wake.isHeld()) wake.release();
        }
        if (wifiLock != null) {
            if (held && !wifiLock.isHeld()) wifiLock.acquire();
            else if (!held && wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Reposts under id 40, the id given to startForeground, so this replaces the ongoing
     * foreground notification's text; the text passes through UiLanguage.translate.
     */
    private void notification(String text) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Request codes 0 and 1 match those built in onStartCommand, so FLAG_UPDATE_CURRENT
        // updates the same PendingIntents; the stop intent comes back to onStartCommand with
        // action "stop".
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, BmwSessionService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notifications.notify(40, new Notification.Builder(this, "bmw-session")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("NBT Bridge · BMW")
                .setContentText(UiLanguage.translate(this, text))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null,
                        UiLanguage.text(this, R.string.ui_101), stop).build())
                .build());
    }

    @Override public void onCreate() {
        super.onCreate();
        connectivity = getSystemService(ConnectivityManager.class);
        // The receiver is registered before any start and removed only in onDestroy; bond and
        // profile events that arrive before a connector exists are ignored.
        adapter = getSystemService(BluetoothManager.class).getAdapter();
        IntentFilter eventFilter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
        eventFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        eventFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        eventFilter.addAction("com.lorlatec.UI_LANGUAGE_CHANGED");
        // RECEIVER_NOT_EXPORTED keeps the language action limited to this app, while the protected
        // system Bluetooth broadcasts are still delivered.
        registerReceiver(bluetoothEvents, eventFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Tears everything down at once, then after 2 seconds re-arms with startPhoneServer(false), so
     * the phone waits for the car rather than dialing out. If re-arming throws, the catch calls
     * this method again, giving a new attempt every 2 seconds. With Bluetooth off it stays idle
     * with rearming cleared until the STATE_ON broadcast calls it again.
     */
    private void returnToStandby(String reason) {
        if (destroyed || rearming) return;
        // Set before teardown, so standby requests raised while the server and Wi-Fi are closing
        // are dropped rather than queuing another re-arm.
        rearming = true;
        uiState = "waiting";
        uiDetail = "Ожидание подключения из BMW";
        // Invalidates the pending connection timeout of the finished attempt.
        generation++;
        record("BMW: " + reason + "; возвращаемся к ожиданию команды из NBT, пара сохранена.");
        stopBluetooth();
        releaseWifi();
        // Do not keep the radio or process pinned while the car is not actively using the link.
        locks(false);
        notification("Ожидание подключения из меню BMW");
        // Re-register the Bluetooth listener after a short delay.
        handler.postDelayed(() -> {
            if (destroyed) return;
            // Cleared before startPhoneServer so that a failure can schedule its own retry through
            // the recursive call.
            rearming = false;
            try {
                if (adapter == null || !adapter.isEnabled()) {
                    record("BMW: Bluetooth выключен; ожидание возобновится после включения.");
                    return;
                }
                startPhoneServer(false);
            } catch (RuntimeException retry) {
                record("BMW: повтор регистрации не удался: " + retry.getClass().getSimpleName());
                returnToStandby("повтор регистрации Bluetooth");
            }
        }, 2_000);
    }

    /**
     * Example: handshaking raises generation to 5 and its timer holds token 5. If returnToStandby
     * runs meanwhile, generation becomes 6 and that timer does nothing; a later handshaking uses 7
     * with its own 120-second timer.
     */
    private void handshaking() {
        if (destroyed) return;
        uiState = "connecting";
        uiDetail = "Устанавливаем связь с автомобилем";
        locks(true);
        notification("BMW подключается…");
        // Times out this attempt unless a newer one supersedes it or the network probe has started.
        final long token = ++generation;
        handler.postDelayed(() -> {
            // Once the probe exists, the monitor and Wi-Fi loss handling decide when the session
            // ends.
            if (destroyed || token != generation || networkProbe != null) return;
            returnToStandby("истекло время подключения");
        }, 120_000);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart after the process was killed delivers a null intent.
        final boolean fromSystem = intent == null;
        SharedPreferences preferences = getSharedPreferences("bmw-session", MODE_PRIVATE);
        // Sent by the notification's stop action.
        if (intent != null && "stop".equals(intent.getAction())) {
            preferences.edit().putBoolean("requested", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (fromSystem) {
            // A null START_STICKY intent has no extras; restore them only if a start was requested.
            if (!preferences.getBoolean("requested", false)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // The rebuilt request always uses live=true and connect=false, so a restored service
            // only waits for the car; fromSystem keeps the microphone type off.
            intent = new Intent(this, BmwSessionService.class)
                    .putExtra("bmw", preferences.getString("bmw", null))
                    .putExtra("mac", preferences.getString("mac", null))
                    .putExtra("live", true)
                    .putExtra("connect", false);
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with this id only updates its name, so doing it
        // on every start is harmless.
        NotificationChannel channel = new NotificationChannel("bmw-session",
                UiLanguage.text(this, R.string.ui_102), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, BmwSessionService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        liveBmwMode = intent.getBooleanExtra("live", true);
        int foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        // After a system restart stay connected-device only; the microphone type is added
        // only for starts from the app.
        if (liveBmwMode && !fromSystem) {
            foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        // Runs before the running check so a duplicate start can change the foreground type, for
        // example adding the microphone when the app is opened after a system restart.
        startForeground(40, new Notification.Builder(this, "bmw-session")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("NBT Bridge · BMW")
                .setContentText(UiLanguage.text(this, R.string.ui_100))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null,
                        UiLanguage.text(this, R.string.ui_101), stop).build())
                .build(), foregroundType);
        // Example: a system restart in live mode gives true; the next start from the app gives
        // false and adds the microphone type while running stays true.
        needsMicUpgrade = fromSystem && liveBmwMode;

        if (running) {
            // Duplicate start after moving to foreground. Do not recreate Bluetooth
            // listeners, locks, or the monitor while the existing session is still alive.
            record("BMW: foreground-режим обновлён без перезапуска соединения.");
            return START_STICKY;
        }

        // detectedMac may be null; it is stored and passed to the probe as is.
        selectedBluetooth = intent.getStringExtra("bmw");
        detectedMac = intent.getStringExtra("mac");
        if (selectedBluetooth == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Persisted so that a sticky restart can rebuild these extras.
        preferences.edit()
                .putBoolean("requested", true)
                .putString("bmw", selectedBluetooth)
                .putString("mac", detectedMac)
                .apply();
        if (fromSystem) {
            record("BMW: служба восстановлена системой после завершения процесса; возвращаемся в ожидание. Для голосового ввода откройте приложение один раз.");
        }
        running = true;
        destroyed = false;
        uiState = "waiting";
        uiDetail = "Ожидание подключения из BMW";
        // Created here but not acquired; handshaking acquires them and returnToStandby releases
        // them.
        wake = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorlaTec:session");
        wifiLock = getSystemService(WifiManager.class)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LorlaTec:stream");
        record("BMW: постоянное ожидание включено; после обрыва достаточно команды подключения из NBT.");
        notification("Ожидание подключения из меню BMW");

        // The running guard above means only one monitor loop is scheduled per session.
        handler.postDelayed(monitor, 2_000);
        try {
            // connect=false means "arm and wait"; it is not merely a delayed handshake.
            final boolean immediate = intent.getBooleanExtra("connect", true);
            // handshaking runs before startPhoneServer so the 120-second timeout also covers the
            // immediate connect attempt.
            if (immediate) handshaking();
            startPhoneServer(immediate);
        } catch (Exception e) {
            record("BMW: запуск слушателя не удался: " + e.getClass().getSimpleName());
            returnToStandby("слушатель недоступен");
        }
        return START_STICKY;
    }

    /**
     * Replaces any previous session with a single new listener. It closes the probe, Bluetooth and
     * Wi-Fi, then loads or creates the persistent iAP2 device UUID. The server is constructed
     * with, in order: a detail logger, a closed handler, the UUID, a credentials handler, a
     * handler that starts BmwBluetoothConnector only for immediate connects, plus a persistent
     * handler.
     */
    private void startPhoneServer(boolean connectImmediately) {
        // Resolved before the teardown, so a malformed address throws while the existing state is
        // still intact.
        BluetoothDevice bmw = adapter.getRemoteDevice(selectedBluetooth);
        stopProbe();
        stopBluetooth();
        releaseWifi();
        adapter.cancelDiscovery();
        SharedPreferences preferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
        UUID deviceUuid;
        try {
            // A missing value makes fromString throw NullPointerException and a malformed one
            // throws IllegalArgumentException; both are caught, so the first run generates and
            // stores a UUID that CarPlayNetworkProbe later reads from the same preferences.
            deviceUuid = UUID.fromString(preferences.getString("iap2_device_uuid", null));
        } catch (Exception ignored) {
            deviceUuid = UUID.randomUUID();
            preferences.edit().putString("iap2_device_uuid", deviceUuid.toString()).apply();
        }
        status("Wi-Fi: ожидаем настройки от BMW после аутентификации");
        // The one-element array lets the lambdas refer to the server created in this very
        // expression, so each can check that it is still the current server.
        final Iap2PhoneServer[] holder = new Iap2PhoneServer[1];
        Iap2PhoneServer current = new Iap2PhoneServer(
                detail -> handler.post(() -> {
                    if (destroyed || phoneServer != holder[0]) return;
                    record(detail);
                }),
                () -> handler.post(() -> {
                    if (destroyed || phoneServer != holder[0]) return;
                    phoneServer = null;
                    returnToStandby("слушатель Bluetooth завершился");
                }),
                deviceUuid,
                credentials -> handler.post(() -> {
                    // Credentials are closed on every path, including stale and skipped handoffs.
                    if (destroyed || phoneServer != holder[0]) {
                        credentials.close();
                        return;
                    }
                    // Skip a repeated Wi-Fi handoff while a session is already running.
                    CarPlayNetworkProbe activeProbe = networkProbe;
                    if (activeProbe != null && !activeProbe.isClosed()) {
                        record("BMW: активная сессия уже есть; повторный Wi-Fi handoff пропущен.");
                        credentials.close();
                        return;
                    }
                    // Starts a fresh 120-second timeout that now covers the Wi-Fi request and the
                    // wait for addresses.
                    handshaking();
                    try {
                        if (!wifiPermissionGranted()) {
                            throw new SecurityException("Wi-Fi permission revoked");
                        }
                        // Example: credentials.security 2 becomes 0, a WPA2 passphrase; any other
                        // value becomes 2, which connectWifi treats as an open network with no
                        // passphrase. The SSID is not hidden, and the probe starts once the link
                        // has addresses.
                        connectWifi(credentials.ssid, credentials.password(),
                                credentials.security == 2 ? 0 : 2,
                                false, true);
                    } catch (RuntimeException e) {
                        record("Подключение по настройкам iAP2 не запущено: "
                                + e.getClass().getSimpleName() + ". Проверьте разрешение Wi-Fi и повторите пробу.");
                        status("Wi-Fi: запрос подключения не запущен");
                        returnToStandby("Wi-Fi handoff не выполнен");
                        return;
                    } finally {
                        credentials.close();
                    }
                }),
                () -> handler.post(() -> {
                    if (destroyed || phoneServer != holder[0]) return;
                    // In the re-arm path connectImmediately is false, so no outgoing connector is
                    // started and the phone only waits.
                    if (!connectImmediately) return;
                    bmwConnector = new BmwBluetoothConnector(BmwSessionService.this, adapter, bmw,
                            handler, this::record);
                    bmwConnector.start();
                })).persistent(() -> handler.post(() -> {
                    if (destroyed || phoneServer != holder[0]) return;
                    // Starts a handshake timeout unless a probe is already running.
                    if (networkProbe == null) handshaking();
                }));
        // Assigned before start so that the first posted callback already passes the identity
        // check.
        holder[0] = current;
        phoneServer = current;
        current.start(adapter, bmw.getAddress());
        status("BMW: подготовка входящего сервиса телефона");
    }

    /**
     * Status lines go through record, where some prefixes, such as the Wi-Fi confirmation line,
     * also update uiState.
     */
    private void status(String text) {
        record(text);
    }

    private boolean wifiPermissionGranted() {
        // Wi-Fi network requests need NEARBY_WIFI_DEVICES from API 33 and fine location before it.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.NEARBY_WIFI_DEVICES
                : Manifest.permission.ACCESS_FINE_LOCATION;
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * After phoneServer is nulled, the server's posted closed callback fails its identity check,
     * so a deliberate close does not trigger another standby.
     */
    private void stopBluetooth() {
        afterDiscoverable = null;
        if (bmwConnector != null) {
            bmwConnector.close();
            bmwConnector = null;
        }
        if (phoneServer != null) {
            phoneServer.close();
            phoneServer = null;
        }
    }


    private void stopProbe() {
        if (networkProbe != null) {
            networkProbe.close();
            networkProbe = null;
        }
    }

    /**
     * Logs whether any VPN is active and validates the SSID. Builds a specifier request for a
     * Wi-Fi network that is not a VPN and does not need internet, replaces any earlier request,
     * and asks with a 60-second timeout. After the timeout onUnavailable fires and returns to
     * standby.
     */
    private void connectWifi(String ssid, String password, int security, boolean hidden,
            boolean startProbe) {
        Network[] networks = connectivity.getAllNetworks();
        boolean vpnPresent = false;
        for (Network network : networks) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                vpnPresent = true;
            }
        }
        record("BMW Wi-Fi request: VPN обнаружен=" + vpnPresent
                + "; запрашивается физический Wi-Fi без интернета. Если VPN запрещает LAN/обход туннеля, добавьте NBT Bridge в исключения VPN.");
        // The limit is 32 bytes in UTF-8, not 32 characters: 11 Cyrillic letters take 22 bytes and
        // pass, 17 take 34 and fail.
        if (ssid.isEmpty() || ssid.getBytes(StandardCharsets.UTF_8).length > 32) {
            throw new IllegalArgumentException("SSID");
        }
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setIsHiddenSsid(hidden);
        // 0 = WPA2, 1 = WPA3; any other value requests an open network.
        if (security == 0) builder.setWpa2Passphrase(password);
        else if (security == 1) builder.setWpa3Passphrase(password);
        // Dropping INTERNET lets a car network without internet satisfy the request; NOT_VPN asks
        // for the physical network rather than a tunnel.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(builder.build())
                .build();
        // Also stops any probe and unregisters the previous callback before the new one becomes
        // current.
        releaseWifi();
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                handler.post(() -> {
                    if (destroyed || wifiCallback != this) return;
                    requestedWifi = network;
                    status(startProbe
                            ? "Wi-Fi BMW: подключён по настройкам iAP2. CarPlay ещё не запущен"
                            : "Wi-Fi: выбранная сеть подключена");
                    record(startProbe
                            ? "Wi-Fi BMW подключён по настройкам iAP2. После получения локальных адресов начнётся сетевая проба; CarPlay ещё не запущен."
                            : "Wi-Fi подключён по ручному запросу приложения. Это подтверждает сеть, но не CarPlay.");
                    refreshStopButton();
                });
            }

            @Override public void onLinkPropertiesChanged(Network network,
                    LinkProperties properties) {
                // Built on the callback thread from the properties given, before the hop to the
                // handler.
                String linkSummary = "Wi-Fi: интерфейс=" + properties.getInterfaceName()
                        + "; локальные адреса=" + properties.getLinkAddresses();
                handler.post(() -> {
                    if (destroyed || wifiCallback != this || !network.equals(requestedWifi)) return;
                    record(linkSummary);
                    // Start the session probe once the BMW network has local addresses.
                    if (startProbe && networkProbe == null && !properties.getLinkAddresses().isEmpty()) {
                        networkProbe = new CarPlayNetworkProbe(BmwSessionService.this,
                                network, selectedBluetooth, getSharedPreferences("MainActivity",
                                        MODE_PRIVATE).getString("iap2_device_uuid", null), detectedMac,
                                detail -> {
                                    // The probe's logger may run on other threads; on the main
                                    // thread it records directly, otherwise it posts. In both
                                    // cases lines from a probe whose Wi-Fi was released are
                                    // dropped.
                                    if (Looper.myLooper() == Looper.getMainLooper()) {
                                        if (!destroyed && wifiCallback == this) record(detail);
                                    } else handler.post(() -> {
                                        if (!destroyed && wifiCallback == this) record(detail);
                                    });
                                });
                        // Must be set before start so the probe begins in live mode.
                        if (liveBmwMode) networkProbe.liveAndroidAuto();
                        networkProbe.start();
                        notification("Android Auto · сессия BMW запускается");
                    }
                });
            }

            @Override public void onLost(Network network) {
                handler.post(() -> {
                    if (!destroyed && wifiCallback == this
                            && (requestedWifi == null || network.equals(requestedWifi))) {
                        returnToStandby("соединение Wi-Fi потеряно");
                    }
                });
            }

            @Override public void onBlockedStatusChanged(Network network, boolean blocked) {
                handler.post(() -> {
                    if (!destroyed && wifiCallback == this) {
                        record("BMW Wi-Fi: системная блокировка сети=" + blocked
                                + ". Если включён VPN, исключения задаются в VPN-приложении.");
                    }
                });
            }

            @Override public void onUnavailable() {
                handler.post(() -> {
                    if (!destroyed && wifiCallback == this) {
                        returnToStandby("Wi-Fi недоступен или запрос отклонён");
                        status("Wi-Fi: подключение отклонено или истекло время ожидания");
                        record("Wi-Fi недоступен: проверьте сеть, пароль и подтверждение Android. Автоматический переход на Bluetooth не выполнялся.");
                    }
                });
            }
        };
        refreshStopButton();
        try {
            // If no matching network appears within 60000 ms, onUnavailable is called. A
            // synchronous failure releases the half-set callback and is rethrown so the
            // credentials handler returns to standby.
            connectivity.requestNetwork(request, wifiCallback, 60_000);
            status("Wi-Fi: ожидается подтверждение Android (до 60 секунд)");
            record((startProbe
                    ? "По настройкам iAP2 запрошено локальное Wi-Fi соединение."
                    : "Запрошено локальное Wi-Fi соединение.")
                    + " Подтвердите системный диалог. Интернет от BMW не требуется.");
        } catch (RuntimeException requestError) {
            releaseWifi();
            status("Wi-Fi: запрос не запущен");
            throw requestError;
        }
    }

    /**
     * Clears the field before unregistering, so events already posted by the old callback fail
     * their identity check. Stopping the probe first means no session outlives its network.
     */
    private void releaseWifi() {
        stopProbe();
        ConnectivityManager.NetworkCallback callback = wifiCallback;
        wifiCallback = null;
        requestedWifi = null;
        if (callback != null) {
            try {
                // Throws IllegalArgumentException for a callback that was never registered, for
                // example when requestNetwork itself failed; that case is ignored.
                connectivity.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        refreshStopButton();
    }

    private void refreshStopButton() {
    }

    private final BroadcastReceiver bluetoothEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorlatec.UI_LANGUAGE_CHANGED".equals(intent.getAction())) {
                // Redraw the notification in the newly selected UI language.
                if (running) notification(uiDetail);
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra is read as STATE_OFF, which also sends the service to standby.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Re-arms only when no listener exists, through the normal 2-second standby path.
                if (state == BluetoothAdapter.STATE_ON && phoneServer == null) {
                    returnToStandby("Bluetooth включён");
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    returnToStandby("Bluetooth выключен");
                }
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond and A2DP events matter only while an outgoing connector exists, which happens
            // only in immediate-connect mode.
            if (device == null || bmwConnector == null) return;
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                bmwConnector.bondState(device, intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            } else {
                bmwConnector.profileState(device, intent.getIntExtra(
                        BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
            }
        }
    };

    /**
     * Updates uiState from known line prefixes, stamps the line with HH:mm:ss, appends it to the
     * journal and broadcasts it. A journal write failure is only logged, and the broadcast is
     * still sent.
     */
    private void record(String line) {
        if (line.startsWith("Wi-Fi: ожидается подтверждение")) {
            uiState = "connecting";
            uiDetail = "Подтвердите подключение Wi-Fi на телефоне";
        } else if (line.startsWith("Wi-Fi BMW: подключён")) {
            uiState = "connecting";
            uiDetail = "Wi-Fi BMW подключён. Запускаем Android Auto";
        } else if (line.startsWith("Видео: RECORD принят")) {
            uiState = "active";
            uiDetail = "Передача Android Auto в BMW запущена";
        }
        String timed = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + "  "
                + line + "\n";
        try {
            new JournalStore(getFilesDir()).append(timed);
        } catch (IOException exception) {
            Log.e("LorlaTec", "Journal write failed", exception);
        }
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(new Intent(EVENT).setPackage(getPackageName()).putExtra("line", timed));
    }

    @Override public void onDestroy() {
        // Set first so that callbacks posted during teardown return early.
        destroyed = true;
        running = false;
        needsMicUpgrade = false;
        uiState = "ready";
        uiDetail = "";
        stopBluetooth();
        releaseWifi();
        // Removes the monitor, any pending timeouts and any pending re-arm in one call.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(bluetoothEvents);
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (wake != null && wake.isHeld()) wake.release();
        // Still possible after teardown because record needs only the context, the files directory
        // and sendBroadcast.
        record("BMW: фоновая служба остановлена.");
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Used only as a started service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
