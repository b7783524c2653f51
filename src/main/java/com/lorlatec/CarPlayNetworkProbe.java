/*
 * Finds the AirPlay TCP service on one chosen Android Network, probes each candidate's /info
 * through AirPlayBootstrap, and turns the first endpoint that answers into a pairing and session
 * run. Candidates come from three places: NSD resolution, an IPv4 endpoint cached after an earlier
 * success, and, 4 seconds after start, the default gateway on port 7000. All of them pass through
 * query, which checks the address against the network's prefixes and paces attempts with
 * EndpointAttempts. One scheduled thread enforces the 60-second search, the 45-second pairing and,
 * outside live mode, the 10-minute session limits, and each limit ends in close(). Sockets opened
 * here are bound to the chosen Network and tracked, so close() can break blocked I/O and then log
 * a counter summary.
 */
package com.lorlatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * CarPlay over IP: discover AirPlay in the selected Wi-Fi network, then perform time-limited
 * pairing and start the session. Requests are bound to the BMW Network object rather than
 * the mobile network.
 */
public final class CarPlayNetworkProbe implements AutoCloseable {
    private final Context appContext;
    private final Consumer<String> log;
    private final String endpointKey;
    private final String phoneMac;
    private final String phoneModel;
    private final CarPlayPairing.Store pairingStore;
    private final SharedPreferences endpointPrefs;
    private final NsdManager nsd;
    private final ConnectivityManager connectivity;
    private final Network network;
    /**
     * One thread runs every deadline, the gateway probe and the /info retries. shutdownNow in
     * close() discards whatever is still pending, and a retry scheduled after that is rejected.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Two workers, so at most two /info probes run at once. The probe that wins then keeps its
     * worker for the whole pairing and session.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Each socket made by open() and openDatagram() is registered here so close() can close it
     * from another thread. The concurrent sets let each socket's own close() remove it while
     * close() is iterating.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<DatagramSocket> datagrams = ConcurrentHashMap.newKeySet();
    /**
     * seenServices, pending, resolving and discovered are guarded by the pending lock, because NSD
     * callbacks and workers reach them from different threads.
     */
    private final Set<String> seenServices = new HashSet<>();
    private final Queue<NsdServiceInfo> pending = new ArrayDeque<>();
    private final EndpointAttempts attempts = new EndpointAttempts();
    /**
     * Set once, through compareAndSet, when the first endpoint answers /info. After that, query()
     * and queued probes stop early and no second pairing begins.
     */
    private final AtomicBoolean pairingStarted = new AtomicBoolean();
    /**
     * Read by a worker only after pairing, so liveAndroidAuto() should be called before start().
     */
    private boolean liveMode;
    private NsdManager.DiscoveryListener discovery;
    private boolean resolving;
    private volatile boolean closed;
    private ScheduledFuture<?> pairingDeadline;
    /**
     * connected and answered are guarded by this, while discovered is guarded by the pending lock.
     */
    private int discovered;
    private int connected;
    private int answered;
    /**
     * Volatile because close() and summary() read these from other threads. initialSetupAccepted
     * keeps the setup result even after activeSession is cleared for a retry.
     */
    private volatile boolean pairingCompleted;
    private volatile boolean initialSetupAccepted;
    private volatile CarPlaySession activeSession;
    private volatile AaBmwBridge liveBridge;

    public CarPlayNetworkProbe(Context context, Network network, String endpointKey,
                               String deviceUuid, String phoneMac, Consumer<String> log) {
        this.appContext = context.getApplicationContext();
        // If this comes out null, the session later derives a MAC from the pairing identity
        // instead.
        this.phoneMac = MacAddress.normalize(phoneMac);
        this.phoneModel = Build.MANUFACTURER + " " + Build.MODEL;
        this.log = log;
        // The store logs through emit, so its lines are also silenced once the probe is closed.
        this.pairingStore = new CarPlayPairingStore(context, endpointKey, deviceUuid, this::emit);
        // Holds the last endpoint that answered /info, as "ipv4:port" under endpointKey.
        this.endpointPrefs = context.getSharedPreferences("carplay-endpoints", Context.MODE_PRIVATE);
        this.endpointKey = endpointKey;
        this.nsd = context.getSystemService(NsdManager.class);
        this.connectivity = context.getSystemService(ConnectivityManager.class);
        this.network = network;
    }

    /** Enables forwarding the session's live video to the Android Auto bridge. */
    public CarPlayNetworkProbe liveAndroidAuto() {
        liveMode = true;
        return this;
    }

    public boolean isClosed() {
        return closed;
    }

    public void start() {
        vpnDiagnostics();
        emit("Сетевой этап: поиск AirPlay в Wi-Fi BMW; поиск до 60 секунд, затем отдельные 45 секунд на pairing. Запросы идут через выбранную Network, не через мобильную сеть.");
        // At the 60-second search limit, a probe that has not started pairing closes. Once pairing
        // has started, only NSD is stopped, because the 45-second pairing deadline now governs.
        timer.schedule(() -> {
            // Locking on this keeps the pairingStarted check and close() from interleaving with
            // the worker that sets pairingStarted under the same lock.
            synchronized (this) {
                if (!pairingStarted.get()) { emit("Поиск endpoint завершён по лимиту 60 секунд."); close(); }
                else { stopDiscovery(); emit("Время поиска завершено; pairing или начальная сессия используют отдельный лимит."); }
            }
        }, 60, TimeUnit.SECONDS);
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) {
                // Discovery may report that it started after close(); stopping it here keeps the
                // listener from feeding a closed probe.
                if (closed) stopDiscovery(); else emit("NSD: поиск _airplay._tcp запущен в сети BMW.");
            }
            @Override public void onServiceFound(NsdServiceInfo info) {
                synchronized (pending) {
                    // Services are deduplicated by name plus type and capped at 8. A ninth
                    // distinct service, or a repeated announcement of one already seen, is dropped
                    // without being counted.
                    if (closed || seenServices.size() >= 8 ||
                            !seenServices.add(info.getServiceName() + info.getServiceType())) return;
                    pending.add(info);
                    discovered++;
                }
                // Called outside the lock. resolveNext takes the lock again and starts a resolve
                // only if none is running.
                resolveNext();
            }
            @Override public void onServiceLost(NsdServiceInfo serviceInfo) {
                emit("NSD: AirPlay-сервис исчез из выбранной сети.");
            }
            @Override public void onDiscoveryStopped(String serviceType) {}
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                emit("NSD: поиск не запущен, код=" + errorCode);
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
        };
        try {
            // On API 33+ discovery is tied to the chosen network, and Runnable::run runs each
            // callback directly on the thread that dispatches it.
            if (Build.VERSION.SDK_INT >= 33) {
                nsd.discoverServices("_airplay._tcp.", NsdManager.PROTOCOL_DNS_SD, network,
                        Runnable::run, discovery);
            } else nsd.discoverServices("_airplay._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (RuntimeException e) {
            emit("NSD: запуск недоступен (" + e.getClass().getSimpleName() + ").");
        }
        // The cached endpoint is probed at once, alongside NSD, so a known host does not wait for
        // discovery.
        String cached = endpointPrefs.getString(endpointKey, null);
        if (cached != null) {
            try {
                String[] parts = cached.split(":");
                if (parts.length == 2 && parts[0].matches("[0-9.]+")) {
                    query(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]),
                            "previous successful /info");
                }
            } catch (Exception e) { emit("Кэш endpoint пропущен; используется NSD."); }
        }
        // The gateway fallback waits 4 seconds so NSD or the cache can answer first.
        timer.schedule(this::gatewayProbe, 4, TimeUnit.SECONDS);
    }

    /**
     * Resolves one queued service at a time. Each outcome clears resolving and pulls the next
     * entry: success, failure, or a resolveService call that throws.
     */
    private void resolveNext() {
        NsdServiceInfo service;
        synchronized (pending) {
            if (closed || resolving || pending.isEmpty()) return;
            resolving = true;
            service = pending.remove();
        }
        try {
            nsd.resolveService(service, new NsdManager.ResolveListener() {
                private void next() {
                    synchronized (pending) { resolving = false; }
                    resolveNext();
                }
                @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                    emit("NSD: адрес сервиса не определён, код=" + error);
                    next();
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    try {
                        // Early returns still reach the finally below, which frees the resolve
                        // slot.
                        if (closed) return;
                        // Drops services resolved on another network. Before API 33 there is no
                        // network to compare, so every result passes.
                        if (Build.VERSION.SDK_INT >= 33 && info.getNetwork() != null
                                && !network.equals(info.getNetwork())) {
                            emit("NSD: сервис другой сети пропущен.");
                            return;
                        }
                        List<InetAddress> addresses = new ArrayList<>();
                        // getHostAddresses lists all addresses on API 34+. Otherwise, or when that
                        // list is empty, the single getHost address is used.
                        if (Build.VERSION.SDK_INT >= 34) addresses.addAll(info.getHostAddresses());
                        if (addresses.isEmpty() && info.getHost() != null) addresses.add(info.getHost());
                        addresses.sort((a, b) -> Boolean.compare(!(a instanceof Inet4Address),
                                !(b instanceof Inet4Address)));
                        for (String key : new String[]{"features", "srcvers", "model"}) {
                            byte[] value = info.getAttributes().get(key);
                            if (value != null) emit("NSD TXT " + key + "=" + safeText(value));
                        }
                        // Only the first two sorted addresses are probed, so one service costs at
                        // most two endpoints.
                        for (int i = 0; i < Math.min(2, addresses.size()); i++) {
                            InetAddress address = addresses.get(i);
                            emit("NSD: AirPlay endpoint=" + address.getHostAddress() + ":" + info.getPort());
                            query(address, info.getPort(), "NSD");
                        }
                    } finally { next(); }
                }
            });
        } catch (RuntimeException e) {
            emit("NSD: resolve недоступен (" + e.getClass().getSimpleName() + ").");
            // No listener callback will arrive, so the slot is cleared here before moving on to
            // the next service.
            synchronized (pending) { resolving = false; }
            resolveNext();
        }
    }

    /**
     * Makes TXT values fit for logging. It decodes at most 128 bytes as UTF-8, turns every
     * character that is not a letter, digit, space or one of ._,:/+- into '?', and keeps 80
     * characters, so "a\nb" becomes "a?b".
     */
    private static String safeText(byte[] value) {
        String text = new String(value, 0, Math.min(128, value.length), StandardCharsets.UTF_8)
                .replaceAll("[^\\p{L}\\p{N} ._,:/+-]", "?");
        return text.substring(0, Math.min(80, text.length()));
    }

    private void gatewayProbe() {
        // Skipped after close, or once any endpoint has answered /info.
        synchronized (this) { if (closed || answered > 0) return; }
        LinkProperties link = connectivity.getLinkProperties(network);
        if (link == null) {
            emit("Gateway: сведения выбранной сети недоступны.");
            return;
        }
        boolean tried = false;
        // Only default routes that carry a gateway become candidates. Each one is checked by
        // rejection() the same way as the NSD results.
        for (RouteInfo route : link.getRoutes()) {
            if (route.isDefaultRoute() && route.getGateway() != null) {
                InetAddress gateway = route.getGateway();
                String rejection = rejection(gateway);
                if (rejection != null) {
                    emit("Gateway " + gateway.getHostAddress() + ":7000 пропущен: " + rejection +
                            "; локальные prefixes=" + link.getLinkAddresses());
                    continue;
                }
                // A link-local IPv6 gateway needs a scope to be reachable, so one without a scope
                // id is rebuilt with the link's interface attached.
                if (gateway instanceof Inet6Address && gateway.isLinkLocalAddress()
                        && ((Inet6Address) gateway).getScopeId() == 0) {
                    try {
                        NetworkInterface iface = NetworkInterface.getByName(link.getInterfaceName());
                        if (iface == null) { emit("Gateway IPv6: интерфейс не определён."); continue; }
                        gateway = Inet6Address.getByAddress(null, gateway.getAddress(), iface);
                    } catch (IOException e) { emit("Gateway IPv6: scope недоступен."); continue; }
                }
                tried = true;
                emit("Пока нет успешного /info. Диагностическая гипотеза: шлюз " +
                        gateway.getHostAddress() + ":7000; это не обнаруженный CarPlay-сервис.");
                // The fixed port 7000 is probed because no service was discovered at this address.
                query(gateway, 7000, "gateway fallback");
            }
        }
        // Nothing beyond declared gateways is guessed or scanned.
        if (!tried) emit("Gateway: пригодный локальный шлюз не объявлен; адрес BMW не угадывается, подсеть не сканируется.");
    }

    /** Accept only a concrete non-local address within Android's selected LinkProperties. */
    private String rejection(InetAddress address) {
        if (address == null) return "missing address";
        if (address.isAnyLocalAddress()) return "unspecified address";
        if (address.isLoopbackAddress() || address.isMulticastAddress()) return "loopback/multicast address";
        LinkProperties link = connectivity.getLinkProperties(network);
        if (link == null) return "Network LinkProperties unavailable";
        // The phone's own address is refused even though it lies inside the prefix.
        for (LinkAddress local : link.getLinkAddresses()) if (local.getAddress().equals(address)) {
            return "phone's own address";
        }
        for (LinkAddress local : link.getLinkAddresses()) {
            // Prefix length 0 is skipped so that it cannot admit every address. The first matching
            // prefix accepts.
            if (local.getPrefixLength() > 0 && TcpConnector.sameSubnet(local.getAddress(), address, local.getPrefixLength())) return null;
        }
        return "outside selected Wi-Fi prefixes";
    }

    private boolean allowed(InetAddress address) { return rejection(address) == null; }

    private void query(InetAddress host, int port, String source) {
        // After close or once pairing has begun, every new probe ends here, including scheduled
        // retries.
        if (closed || pairingStarted.get()) return;
        if (port < 1 || port > 65535 || !allowed(host)) {
            emit("Endpoint " + (host == null ? "null" : host.getHostAddress()) + ":" + port +
                    " пропущен: " + rejection(host));
            return;
        }
        String endpoint = host.getHostAddress() + ":" + port;
        // Uses monotonic milliseconds for pacing. begin returns the attempt number shown as n/5; 0
        // means EndpointAttempts refused this attempt, so nothing is queued.
        int attempt = attempts.begin(endpoint, TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
        if (attempt == 0) return;
        // If close() has shut the workers down, execute is rejected and the probe is dropped
        // silently.
        try {
        workers.execute(() -> {
            // Rechecked on the worker, because pairing may have started while this task was
            // waiting. finish still records the attempt as ended and not retryable.
            if (closed || pairingStarted.get()) { attempts.finish(endpoint, false, 0); return; }
            emit("Сетевая проба " + source + ": " + endpoint + "; попытка " + attempt + "/5");
            AirPlayBootstrap.InfoResult result = AirPlayBootstrap.infoResult(
                    () -> open(host, port),
                    line -> emit("Endpoint " + endpoint + ": " + line),
                    () -> closed || pairingStarted.get());
            // finish returns the retry delay in milliseconds, or a negative value when no retry is
            // allowed.
            long retryDelay = attempts.finish(
                    endpoint, result.retryable,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
            if (!result.success) {
                if (retryDelay < 0 || closed || pairingStarted.get()) return;
                emit("Endpoint " + endpoint + ": временная ошибка /info; повтор через " +
                        (retryDelay / 1000) + " с в пределах общего лимита поиска.");
                try {
                    // The retry re-enters query, so every guard and the attempt count apply again.
                    timer.schedule(() -> query(host, port, "повтор /info"),
                            retryDelay, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException ignored) {
                    // Close() won the race; no second socket is created.
                }
                return;
            }
            // Once answered is above zero, gatewayProbe skips.
            synchronized (this) { answered++; }
            // pairingStarted stays false on older devices, so other endpoints can still be probed
            // until the search limit.
            if (Build.VERSION.SDK_INT < 33) {
                emit("Сетевая криптография этой версии требует Android 13+.");
                return;
            }
            synchronized (this) {
                // compareAndSet under the lock, together with the closed check, makes exactly one
                // worker the pairing owner. Every other worker returns.
                if (closed || !pairingStarted.compareAndSet(false, true)) return;
                // Cancelled in the pairing callback once pairing completes.
                pairingDeadline = timer.schedule(() -> {
                    emit("Pairing остановлено по лимиту 45 секунд.");
                    close();
                }, 45, TimeUnit.SECONDS);
            }
            // Only IPv4 is cached, which matches the dotted-digit check in start(). The lock and
            // the closed check prevent a write after close().
            if (host instanceof Inet4Address) {
                synchronized (this) {
                    if (closed) return;
                    endpointPrefs.edit().putString(endpointKey, host.getHostAddress() + ":" + port).apply();
                }
            }
            // No further endpoint is needed now, so discovery and the queue are cleared.
            stopDiscovery();
            synchronized (pending) { pending.clear(); }
            emit("Pairing: отдельный лимит 45 секунд начат после /info. Другие endpoint не создают параллельные пары.");
            // Whatever the outcome, the finally below closes the whole probe.
            try {
                // Runs pairing plus session at most twice. A normal return breaks the loop, only
                // the refused-event-port case below retries, and everything else is rethrown.
                for (int sessionAttempt = 0; ; sessionAttempt++) {
                try {
                // The callback receives the socket, transport and shared secret produced by
                // pairing, and runs the session on them.
                new CarPlayPairing(() -> open(host, port), pairingStore, this::emit, () -> closed,
                        (stableSocket, transport, sharedSecret, identity) -> {
                    synchronized (this) {
                        // Throwing here ends the run if close() happened in the meantime.
                        if (closed) throw new IOException("Probe stopped");
                        pairingCompleted = true;
                        // cancel(false) does not interrupt the deadline task if it is already
                        // running.
                        if (pairingDeadline != null) pairingDeadline.cancel(false);
                        // Diagnostic sessions, those not in live mode, are capped at 10 minutes;
                        // live sessions run until something else closes the probe.
                        if (!liveMode) timer.schedule(() -> {
                            emit("Диагностическая сессия остановлена по лимиту 10 минут.");
                            close();
                        }, 10, TimeUnit.MINUTES);
                    }
                    String bluetoothMac = phoneMac;
                    if (bluetoothMac == null) {
                        // Derive a stable, locally administered MAC from the identity's public key.
                        byte[] publicKey = identity.keys.getPublic().getEncoded();
                        // The leading 02 sets the locally administered bit and clears the
                        // multicast bit. The remaining five octets are the last five bytes of the
                        // encoded public key, so a key ending 0A 0B 0C 0D 0E gives
                        // 02:0A:0B:0C:0D:0E, the same on every run for that identity.
                        bluetoothMac = String.format(Locale.ROOT, "02:%02X:%02X:%02X:%02X:%02X",
                                publicKey[publicKey.length - 5] & 0xff, publicKey[publicKey.length - 4] & 0xff,
                                publicKey[publicKey.length - 3] & 0xff, publicKey[publicKey.length - 2] & 0xff,
                                publicKey[publicKey.length - 1] & 0xff);
                        emit("SETUP: Bluetooth MAC не сохранён; используется постоянный " +
                                "локальный идентификатор приложения, не аппаратный адрес.");
                    }
                    CarPlaySession session = new CarPlaySession(
                            new CarPlaySession.PeerIo() {
                                // Extra TCP channels go to the same host on ports the session
                                // picks, through open(), so they are bound to the network and
                                // tracked.
                                @Override public Socket tcp(int peerPort) throws IOException {
                                    return open(host, peerPort);
                                }
                                @Override public DatagramSocket udp() throws IOException {
                                    // UDP binds to the paired connection's local address, so
                                    // datagrams leave from the same interface address.
                                    return openDatagram(stableSocket.getLocalAddress());
                                }
                            }, bluetoothMac, phoneModel, this::emit, () -> closed)
                            .iapIdentity(identity.id);
                    // The bridge is stored in a field so that close() and the retry path can close
                    // it.
                    if (liveMode) session.liveVideo(liveBridge = new AaBmwBridge(this::emit, appContext));
                    activeSession = session;
                    // The finally records setupAccepted even if run throws and activeSession is
                    // cleared later.
                    try { session.run(stableSocket, transport, sharedSecret); }
                    finally { initialSetupAccepted = session.setupAccepted; }
                }).run();
                break;
                } catch (Exception sessionError) {
                    // Retries only on the first try, when SETUP was accepted but the event
                    // connection failed before RECORD. The error must be a ConnectException whose
                    // message contains ECONNREFUSED, or "connection refused" in any letter case.
                    boolean firstEventRefused = sessionAttempt == 0 && !closed
                            && sessionError instanceof ConnectException
                            && activeSession != null && activeSession.setupAccepted
                            && !activeSession.eventsConnected && !activeSession.recordAccepted
                            && sessionError.getMessage() != null
                            && (sessionError.getMessage().contains("ECONNREFUSED") ||
                                sessionError.getMessage().toLowerCase(Locale.ROOT).contains("connection refused"));
                    // Any other failure, including a second failure of this kind, goes to the
                    // outer handler.
                    if (!firstEventRefused) throw sessionError;
                    emit("BMW: первый eventPort отклонён. Один повтор Pair-Verify/SETUP внутри текущего подключения через 1500 мс; Wi-Fi и пара сохраняются.");
                    // Clears the failed try's session and bridge. If close() interrupts the
                    // worker, the sleep throws and ends the loop.
                    activeSession = null;
                    if (liveBridge != null) { liveBridge.close(); liveBridge = null; }
                    Thread.sleep(1_500);
                }
                }
            } catch (Exception e) {
                // StageFailure is not passed to PairingDiagnostics.report. The stage label depends
                // on whether pairing completed.
                if (!closed && !(e instanceof PairingDiagnostics.StageFailure)) {
                    PairingDiagnostics.report(
                        pairingCompleted ? "session-bootstrap" : "network-pairing", e, this::emit);
                }
                // Exceptions other than IOException are logged with a fixed crypto/storage text
                // instead of their message.
                if (!closed) emit((pairingCompleted ? "Начальная сессия остановлена: " : "Pairing остановлено: ") +
                    e.getClass().getSimpleName() + (e instanceof IOException ? "; " + e.getMessage() :
                    "; криптография или защищённое хранилище недоступны"));
            } finally { close(); }
        });
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Only reports whether any network has the VPN transport; it changes nothing.
     */
    private void vpnDiagnostics() {
        boolean vpn = false;
        for (Network candidate : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                vpn = true;
            }
        }
        emit("Сеть BMW: network=" + network + "; VPN обнаружен=" + vpn +
                "; TCP/UDP привязаны к Wi-Fi. Если VPN блокирует локальную сеть, исключите NBT Bridge в настройках VPN; приложение не изменяет VPN.");
    }

    /** Force all receive and connect I/O through the selected BMW Network object. */
    private Socket open(InetAddress address, int port) throws IOException {
        // Both checks run for every connection, session channels included. A closed probe, or an
        // address that is no longer inside the network's prefixes, gets no new socket.
        if (closed || !allowed(address)) throw new IOException("Network probe stopped or changed");
        // The subclass removes itself from sockets whenever it is closed, whoever closes it.
        Socket socket = new Socket() {
            @Override public synchronized void close() throws IOException {
                try { super.close(); } finally { sockets.remove(this); }
            }
        };
        sockets.add(socket);
        try {
            // Binding before connect sends the connection over the chosen network rather than the
            // default one.
            network.bindSocket(socket);
            // Rechecked after registering, because close() may have run between the first check
            // and add and missed this socket.
            if (closed) throw new IOException("Probe stopped");
            // Five-second connect and read timeouts bound every blocking step.
            socket.connect(new InetSocketAddress(address, port), 5_000);
            socket.setSoTimeout(5_000);
            synchronized (this) { connected++; }
            emit("TCP выбранной сети: " + socket.getLocalAddress().getHostAddress() +
                    ":" + socket.getLocalPort() + " → " + address.getHostAddress() + ":" + port);
            return socket;
        } catch (IOException | RuntimeException e) {
            emit("BMW TCP: соединение через Wi-Fi не выполнено; type=" +
                    e.getClass().getSimpleName() + ". При активном VPN проверьте разрешение " +
                    "локальной сети и исключение NBT Bridge.");
            // The failed socket is unregistered and closed before the original exception is
            // rethrown.
            sockets.remove(socket);
            try { socket.close(); } catch (IOException ignored) { }
            throw e;
        }
    }

    private DatagramSocket openDatagram(InetAddress address) throws IOException {
        if (closed) throw new IOException("Probe stopped");
        // Created unbound (null address) so it can be tied to the network before taking a local
        // address. The override unregisters it on close.
        DatagramSocket socket = new DatagramSocket((SocketAddress) null) {
            @Override public void close() { super.close(); datagrams.remove(this); }
        };
        datagrams.add(socket);
        try {
            network.bindSocket(socket);
            // Port 0 takes an ephemeral port on the given local address.
            socket.bind(new InetSocketAddress(address, 0));
            if (closed) throw new IOException("Probe stopped");
            return socket;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * discovered is read under the pending lock and the rest under this. Session flags read false
     * when activeSession is null, for example before pairing or after a retry reset.
     */
    private String summary() {
        int endpoints = attempts.endpoints();
        int services;
        synchronized (pending) { services = discovered; }
        synchronized (this) {
            return "Сетевой итог: сервисов=" + services + ", проверено endpoint=" + endpoints +
                    ", попыток /info=" + attempts.attempts() + ", TCP соединений=" + connected +
                    ", ответов /info 200=" + answered +
                    ". зашифрованный /info подтверждён=" + pairingCompleted + "; initial SETUP=" +
                    (initialSetupAccepted || (activeSession != null && activeSession.setupAccepted)) +
                    "; video SETUP=" + (activeSession != null && activeSession.videoSetupAccepted) +
                    ", RECORD=" + (activeSession != null && activeSession.recordAccepted) +
                    "; changeModes принят=" + (activeSession != null && activeSession.modeCommandAccepted) +
                    ". Показ и звук проверяются на BMW; подробности согласования аудио — выше в журнале.";
        }
    }

    /**
     * Suppressed after close, which is why close() writes its summary through log directly.
     */
    private void emit(String line) { if (!closed) log.accept(line); }

    /**
     * Failures to stop are ignored, so stopping again from the timer, the pairing path and close()
     * does not throw.
     */
    private void stopDiscovery() {
        if (discovery != null) try { nsd.stopServiceDiscovery(discovery); }
        catch (RuntimeException ignored) { }
    }

    /**
     * The flag is flipped under the lock, which makes close() run once and orders it against the
     * block that starts pairing.
     */
    @Override public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        // A local copy, so the same session is stopped, closed and awaited.
        CarPlaySession activeSession = this.activeSession;
        // The session is stopped and briefly awaited before the summary, so the summary shows its
        // final flags.
        if (activeSession != null) activeSession.requestStop();
        if (liveBridge != null) liveBridge.close();
        if (activeSession != null) activeSession.awaitStopped(700);
        log.accept(summary());
        stopDiscovery();
        synchronized (pending) { pending.clear(); }
        // Closing the sockets unblocks worker I/O. shutdownNow then interrupts the workers and
        // discards queued timer tasks.
        for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) { }
        sockets.clear();
        for (DatagramSocket socket : datagrams) socket.close();
        datagrams.clear();
        workers.shutdownNow();
        timer.shutdownNow();
    }
}
