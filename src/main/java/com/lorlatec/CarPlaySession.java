/*
 * Runs one streaming session over a control channel that is already encrypted, sending SETUP,
 * info, stream SETUP, RECORD, command, feedback and TEARDOWN requests in a fixed CSeq order
 * through `request`. `run` owns the control loop. It starts up to three background loops on a
 * shared executor: `timingLoop` answers the peer's UDP timing requests, `eventsLoop` answers
 * encrypted event commands, and `videoLoop` pushes frames. The loops share the `closing`,
 * `videoRunning` and `backgroundFailure` flags and the counters. A background loop that fails
 * stores its exception, and the control loop's next `active()` check turns it into an IOException.
 * Whatever the outcome, `run` releases sockets, streams and threads, logs a summary and only then
 * rethrows the first failure.
 */
package com.lorlatec;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** CarPlay session after Pair-Verify: initial SETUP, events, audio, video, feedback and cleanup. */
public final class CarPlaySession {
    /**
     * Supplies every socket to the peer: `tcp(port)` is used for the event and video channels and
     * is handed to the audio streams, and `udp()` is used for the timing and keep-alive sockets.
     */
    public interface PeerIo { Socket tcp(int port) throws IOException; DatagramSocket udp() throws IOException; }

    private final PeerIo io;
    private final String deviceId;
    private final String model;
    private final Consumer<String> log;
    private final BooleanSupplier stopped;
    /**
     * Observation length in milliseconds; zero means the main loop runs until a stop or failure,
     * with no built-in end.
     */
    private long observeMs;
    private UUID iapIdentity;
    private AirPlayIapTunnel iapTunnel;
    private LiveVideo liveVideo;
    /**
     * Gate for `videoLoop` and for accepting `requestUI` or `forceKeyFrame` events; it is cleared
     * before the video socket is closed, so write errors caused by shutdown are not reported as
     * failures.
     */
    private final AtomicBoolean videoRunning = new AtomicBoolean();
    private final AtomicInteger videoFrames = new AtomicInteger();
    private final long clockStart = 0L;
    /**
     * Shared between `timingLoop`, which records each timing exchange, and the audio streams,
     * which receive it through `traceClock`.
     */
    private final AudioTrace.Clock audioTimingTrace = new AudioTrace.Clock(clockStart);
    private TestVideo.Source videoSource;
    /**
     * Written on the runner thread and read at call time by the PCM sink on other threads; a slot
     * set back to null silently drops data for that type.
     */
    private CarPlayAudio mediaAudio;
    private CarPlayAudio systemAudio;
    // CSeq for the cleanup TEARDOWN: one past the last request sent.
    private int cleanupSeq = 5;
    /**
     * Counted down at the end of `run`, after cleanup, so `awaitStopped` waits for sockets and
     * threads to be released; a `run` stopped before it opens anything counts it down at once.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile Thread runner;
    /**
     * Set by `requestStop` and again during cleanup; every loop polls it through `done()`.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * Holds only the first background failure, so a later failure from another loop never replaces
     * the cause that `active()` reports.
     */
    private final AtomicReference<Exception> backgroundFailure = new AtomicReference<>();

    /**
     * Package-private so tests can choose the observation length; the public constructor fixes it
     * at 60000 ms.
     */
    CarPlaySession(PeerIo io, String deviceId, String model, Consumer<String> log,
            BooleanSupplier stopped, long observeMs) {
        this.io = io; this.deviceId = deviceId; this.model = model;
        this.log = log; this.stopped = stopped; this.observeMs = observeMs;
    }

    /**
     * Only raises a flag: the runner notices it at its next `active()` check, and the background
     * loops at their next `done()` check.
     */
    public void requestStop() { closing.set(true); }

    public void awaitStopped(long timeoutMillis) {
        // Returns at once on the runner thread, because `finished` is counted down only when `run`
        // itself finishes; waiting there would simply use up the whole timeout.
        if (Thread.currentThread() == runner) return;
        try { finished.await(timeoutMillis, TimeUnit.MILLISECONDS); }
        catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
    }

    public CarPlaySession(PeerIo io, String deviceId, String model,
            Consumer<String> log, BooleanSupplier stopped) {
        this(io, deviceId, model, log, stopped, 60000L);
    }

    public CarPlaySession iapIdentity(String identity) {
        // Parsed eagerly, so a malformed identity fails here with `UUID.fromString`'s
        // IllegalArgumentException rather than during the session.
        iapIdentity = UUID.fromString(identity); return this;
    }

    public CarPlaySession liveVideo(LiveVideo liveVideo) {
        // A live source turns an untouched 60000 ms default into 0 (run until stopped); a
        // non-default observation length chosen earlier is kept.
        this.liveVideo = liveVideo; if (observeMs == 60000L) observeMs = 0; return this;
    }

    public CarPlaySession video(TestVideo.Source source) {
        videoSource = source; return this;
    }
    /**
     * Progress flags read from other threads; each is set only after the matching request has
     * returned status 200.
     */
    public volatile boolean setupAccepted; public volatile boolean eventsConnected;
    public volatile boolean modeCommandAccepted; public volatile boolean videoSetupAccepted;
    public volatile boolean recordAccepted;

    /**
     * True once a stop was requested, the external stop supplier reports true, or the current
     * thread is interrupted.
     */
    private boolean done() { return closing.get() || stopped.getAsBoolean() || Thread.currentThread().isInterrupted(); }
    /**
     * Called before and after each control request, so a stop or a failed background loop ends the
     * session at the next exchange instead of waiting for the observation limit.
     */
    private void active() throws IOException {
        if (done()) throw new IOException("Session stopped");
        Exception failed = backgroundFailure.get();
        if (failed != null) throw new IOException("Session auxiliary channel failed", failed);
    }

    private void failed(String owner, Exception error) {
        // The failure is ignored once the session is already stopping, because closed sockets then
        // throw as part of the normal shutdown, and only the first reported failure is kept and
        // logged.
        if (done() || !backgroundFailure.compareAndSet(null, error)) return;
        log.accept(owner + ": канал остановлен (" + error.getClass().getSimpleName() + ").");
    }

    private static Map<?, ?> dictionary(byte[] body) throws IOException {
        Object value = BinaryPlist.read(body);
        // Every session body must decode to a dictionary; any other plist root is treated as a
        // protocol error.
        if (!(value instanceof Map)) throw new IOException("Session response is not a dictionary");
        return (Map<?, ?>) value;
    }
    /**
     * Reads a port number from a response dictionary, returning 0 only when an optional key is
     * absent.
     */
    static int port(Map<?, ?> response, String key, boolean required) throws IOException {
        Object value = response.get(key);
        if (value == null && !required) return 0;
        // A missing required key also lands here, since null is none of the accepted number types,
        // so it raises "Invalid session port" rather than a range error.
        if (!(value instanceof BigInteger) && !(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("Invalid session port: " + key);
        }
        // Going through BigInteger handles all three integer types alike and cannot overflow:
        // 70000 passes the type check and then fails the 1 to 65535 range check, and 0 or a
        // negative value fails as well.
        BigInteger port = new BigInteger(value.toString());
        if (port.signum() <= 0 || port.compareTo(BigInteger.valueOf(65535L)) > 0) {
            throw new IOException("Session port range: " + key);
        }
        return port.intValue();
    }
    /**
     * Builds the body of the first SETUP; `timingPort` is the local UDP port the peer must send
     * its timing requests to.
     */
    static byte[] initial(String deviceId, String model, int timingPort) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        // The same device identifier is sent as both the device ID and the MAC address value.
        values.put("deviceID", deviceId); values.put("macAddress", deviceId);
        values.put("name", "NBT Bridge"); values.put("model", model);
        values.put("osName", "Android"); values.put("osBuildVersion", "LorlaTec-0.27");
        values.put("sourceVersion", "566.25.21");
        // Both UUIDs are new for every call and sent in upper case, so each session has its own
        // identifiers.
        values.put("sessionUUID", UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        values.put("sessionCorrelationUUID", UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        values.put("timingPort", timingPort); values.put("statsCollectionEnabled", false);
        values.put("keepAliveLowPower", true); values.put("isScreenMirroringSession", false);
        values.put("features", java.util.Collections.emptyList());
        return PlistWriter.write(values);
    }

    private Rtsp.Frame request(HapTransport tx, String method, String target,
            int cseq, byte[] body, Map<String, String> headers) throws Exception {
        return request(tx, method, target, cseq, body, headers, false);
    }

    /**
     * Sends one request and reads one response on the control channel, in strict alternation;
     * callers must not interleave requests.
     */
    private Rtsp.Frame request(HapTransport tx, String method, String target,
            int cseq, byte[] body, Map<String, String> headers, boolean allowUnsupported)
            throws Exception {
        long started = System.nanoTime();
        // Updated before sending, so even when this request fails the cleanup TEARDOWN uses a CSeq
        // one past the last one tried.
        cleanupSeq = cseq + 1;
        active();
        Rtsp.request(tx.output(), method, target, cseq,
                "application/x-apple-binary-plist", body, false, headers);
        Rtsp.Frame response = Rtsp.read(tx.input());
        active();
        int status = AirPlayBootstrap.status(response.line);
        // The reply must echo the same CSeq; a mismatch means request and response are out of
        // step, and the session is abandoned.
        if (!String.valueOf(cseq).equals(response.headers.get("cseq"))) throw new IOException("Session CSeq mismatch");
        log.accept("Сессия: " + method + " " + target + ": status=" + status
                + "; body=" + response.body.length + " bytes; elapsed="
                + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) + " ms");
        // With `allowUnsupported`, statuses 400, 404, 422 and 501 come back to the caller instead
        // of throwing, so the caller must check the status itself; every other non-200 status
        // always throws.
        if (status != 200 && !(allowUnsupported && (status == 400 || status == 404
                || status == 422 || status == 501))) {
            throw new IOException(method + " " + target + " rejected: status=" + status);
        }
        return response;
    }

    /**
     * Opens the event channel, retrying only "connection refused" failures, because the peer may
     * not yet be listening right after it accepts SETUP.
     */
    private Socket openEvents(int port) throws Exception {
        final int[] delays = {150, 350, 700, 1000, 1500};
        for (int attempt = 0; ; attempt++) {
            active();
            try { return io.tcp(port); }
            catch (ConnectException refused) {
                String message = refused.getMessage();
                // Five retries at most: attempts 0 to 4 sleep 150, 350, 700, 1000 and 1500 ms
                // (3700 ms in all), and a sixth refusal fails the `attempt < delays.length` test
                // and is rethrown, as is any refusal whose message does not match.
                boolean retryable = message != null
                        && (message.contains("ECONNREFUSED") || message.toLowerCase(Locale.ROOT)
                        .contains("connection refused"))
                        && attempt < delays.length;
                if (!retryable) throw refused;
                log.accept("Events TCP: BMW ещё не принимает порт; повтор "
                        + (attempt + 1) + "/" + delays.length + " через "
                        + delays[attempt] + " мс.");
                Thread.sleep(delays[attempt]);
            }
        }
    }

    /** Runs the session until the observation limit, a stop or a failure, then releases everything. */
    public void run(Socket tcp, HapTransport tx, byte[] shared) throws Exception {
        // Checked before the thread is recorded and before any resource is opened, so a session
        // stopped in advance opens nothing, and only releases a waiting `awaitStopped`.
        try { active(); } catch (IOException stopped) { finished.countDown(); throw stopped; }
        runner = Thread.currentThread();
        Map<String, String> sessionHeaders = Collections.emptyMap();
        // Three threads, one for each of the timing, events and video loops; a fourth task would
        // wait for a free thread.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        DatagramSocket timingServer = null, keepAliveSocket = null; TestVideo.Wire videoWire = null;
        Socket videoSocket = null, eventSocket = null; HapTransport eventChannel = null;
        Throwable failure = null;
        try {
            // The timing socket and its loop start before SETUP, because SETUP advertises this
            // socket's port and the peer may send timing requests right after it.
            DatagramSocket timingSocket = io.udp();
            timingServer = timingSocket;
            // A 1 s receive timeout lets `timingLoop` recheck `done()` regularly; the 10 s timeout
            // bounds every control response.
            timingSocket.setSoTimeout(1000); tcp.setSoTimeout(10000);
            InetAddress peer = tcp.getInetAddress();
            executor.execute(() -> timingLoop(timingSocket, peer));
            log.accept("Сессия: отправляем начальный SETUP без медиапотоков; timingPort="
                    + timingSocket.getLocalPort());
            long setupStarted = System.nanoTime();
            byte[] setup = initial(deviceId, model, timingSocket.getLocalPort());
            // The first SETUP always uses CSeq 4 and GET /info uses 5; later requests continue
            // from 6.
            Rtsp.Frame response = request(tx, "SETUP", "/setup", 4, setup, java.util.Collections.emptyMap());
            Map<?, ?> values = dictionary(response.body);
            StringBuilder portBreakdown = new StringBuilder("SETUP: поля портов");
            // Logs how each port field arrived (number, missing or non-numeric) before `port`
            // validates it, so a rejection can be traced.
            for (String key : new String[]{"eventPort", "timingPort", "keepAlivePort"}) {
                Object value = values.get(key);
                portBreakdown.append("; ").append(key).append('=')
                        .append(value instanceof Number ? value : value == null ? "missing" : "non-numeric");
            }
            log.accept(portBreakdown.toString());
            int eventPort = port(values, "eventPort", true);
            int remoteTiming = port(values, "timingPort", true);
            // The keep-alive port is optional; 0 disables the UDP keep-alives below.
            int keepAlivePort = port(values, "keepAlivePort", false);
            setupAccepted = true;
            log.accept("Сессия: начальный SETUP принят; eventPort=" + eventPort
                    + ", timingPort=" + remoteTiming + ", keepAlivePort=" + keepAlivePort
                    + ". Видео и аудио ещё не согласованы.");
            // When the peer returns a Session header, every later request carries it back;
            // otherwise no session header is sent.
            String sessionValue = response.headers.get("session");
            sessionHeaders = sessionValue == null
                    ? java.util.Collections.emptyMap()
                    : java.util.Collections.singletonMap("Session", sessionValue);

            eventSocket = openEvents(eventPort);
            // Without an observation limit, event reads never time out; otherwise they may block
            // up to 10 s longer than the observation.
            eventSocket.setSoTimeout(observeMs == 0
                    ? 0 : (int) observeMs + 10000);
            // Separate write and read keys are derived from the pairing secret with fixed labels;
            // both buffers are wiped even when building the transport throws.
            byte[] eventsWriteKey = PairingCrypto.hkdf("Events-Salt", shared, "Events-Write-Encryption-Key");
            byte[] eventsReadKey = PairingCrypto.hkdf("Events-Salt", shared, "Events-Read-Encryption-Key");
            HapTransport eventsTransport;
            try {
                eventsTransport = new HapTransport(eventSocket.getInputStream(), eventSocket.getOutputStream(),
                        eventsWriteKey, eventsReadKey);
            } finally {
                PairingCrypto.wipe(eventsWriteKey); PairingCrypto.wipe(eventsReadKey);
            }
            eventChannel = eventsTransport;
            // Created before the events thread starts, so `eventsLoop` sees the tunnel when it
            // forwards the first iAP message.
            iapTunnel = new AirPlayIapTunnel(iapIdentity, log,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
            if (liveVideo != null) iapTunnel.power(liveVideo::power);
            executor.execute(() -> eventsLoop(eventsTransport));
            // Set once the events loop has been handed to the executor; it does not prove that any
            // event was received.
            eventsConnected = true;
            log.accept("Сессия: TCP событий подключён, Events AEAD включён. Приём зашифрованных событий ещё требуется подтвердить.");

            // CSeq 5; an empty dictionary is sent as the body, and the reply is the info
            // dictionary that drives the display, audio and input choices below.
            Rtsp.Frame info = request(tx, "GET", "/info", 5,
                    PlistWriter.write(java.util.Collections.emptyMap()), sessionHeaders);
            log.accept("После SETUP: " + BinaryPlist.infoSummary(info.body));
            Map<?, ?> infoMap = dictionary(info.body);
            Object displays = infoMap.get("displays");
            vehicleDiagnostics(infoMap, log);
            // Initial driving restriction and night mode come from the info reply; later
            // `setLimitedUI` and `setNightMode` events update them in `eventsLoop`.
            if (liveVideo != null) {
                liveVideo.drivingRestricted(DrivingStatus.limitedUi(infoMap.get("limitedUI")));
                liveVideo.nightMode(NightMode.parse(infoMap.get("nightMode")));
            }
            if (liveVideo != null) {
                // `hid` is volatile because it is set here on the runner thread and read by
                // `eventsLoop` on another thread.
                hid = new CarPlayHid(liveVideo::input, log);
                hid.configure(infoMap);
            }
            if (displays instanceof List) {
                // Only the first four display entries are logged; entries without numeric width
                // and height are skipped.
                for (int i = 0; i < Math.min(4, ((List<?>) displays).size()); i++) {
                    Object item = ((List<?>) displays).get(i);
                    if (!(item instanceof Map)) continue;
                    Object width = ((Map<?, ?>) item).get("widthPixels");
                    Object height = ((Map<?, ?>) item).get("heightPixels");
                    if (width instanceof Number && height instanceof Number) {
                        log.accept("Экран BMW #" + i + ": " + width + "×" + height + " пикселей.");
                    }
                }
            }
            if (keepAlivePort != 0) {
                keepAliveSocket = io.udp();
                // Connected once, so each keep-alive datagram in the main loop can be sent with no
                // address.
                keepAliveSocket.connect(peer, keepAlivePort);
            }

            int cseq = 6;
            long audioClockStarted = 0L;
            if (liveVideo != null) {
                CarPlayAudio.diagnostics(infoMap, log);
                AudioTestProfile audioProfile = liveVideo.audioTestProfile();
                log.accept("BMW audio test profile: " + audioProfile.label()
                        + "; clock=System.nanoTime; base_ns=0; relative NTP32.32; "
                        + "no wall-clock epoch; settings fixed for this connection.");
                // The first slot asks for type 102 when the info reply offers it and falls back to
                // 100 otherwise; the second slot is always 101.
                int[] audioTypes = {CarPlayAudio.select(infoMap, 102) != null ? 102 : 100, 101};
                for (int slot = 0; slot < audioTypes.length; slot++) {
                    int type = audioTypes[slot];
                    Map<String, Object> audio = CarPlayAudio.select(infoMap, type, audioProfile);
                    // A type with no matching format is skipped rather than replaced, and the
                    // video setup goes on without it.
                    if (audio == null) {
                        log.accept(type == 102
                                ? "BMW audio: запрошенный AAC " + audioProfile.aacRate
                                + " Hz не объявлен BMW; другой AAC-режим автоматически не подставляется. Выберите поддерживаемую частоту."
                                : "BMW audio: нет поддерживаемого формата; type=" + type);
                        continue;
                    }
                    // Random non-negative ID, forced to be nonzero; the reply check below accepts
                    // an echoed "0" as well as this exact value.
                    long streamId = new SecureRandom().nextLong() & Long.MAX_VALUE;
                    if (streamId == 0) streamId = 1L;
                    int typedReceiverFormat = (Integer) audio.get("format");
                    LiveVideo.AudioEncoder encoder = null;
                    // Only non-raw formats need an encoder; a missing or failing encoder skips
                    // this slot without failing the session.
                    if (!CarPlayAudio.mime(typedReceiverFormat).equals("audio/raw")) {
                        try {
                            encoder = liveVideo.encoder(
                                    CarPlayAudio.mime(typedReceiverFormat),
                                    CarPlayAudio.rate(typedReceiverFormat),
                                    CarPlayAudio.channels(typedReceiverFormat));
                        } catch (Exception unavailable) {
                            log.accept("BMW audio: кодировщик недоступен; type="
                                    + type + "; reason="
                                    + unavailable.getClass().getSimpleName());
                            continue;
                        }
                        if (encoder == null) {
                            log.accept("BMW audio: кодировщик отсутствует; type="
                                    + type);
                            continue;
                        }
                    }
                    CarPlayAudio created;
                    try {
                        created = new CarPlayAudio(io, shared, streamId,
                                type, typedReceiverFormat,
                                (String) audio.get("audioType"), log, encoder);
                    } catch (Exception unsupported) {
                        // The encoder is closed here only when construction fails; on success it
                        // is handed to the stream.
                        if (encoder != null) encoder.close();
                        throw unsupported;
                    }
                    created.traceClock(audioTimingTrace);
                    created.testProfile(audioProfile, streamId);
                    log.accept("BMW audio SETUP request: "
                            + AudioDiagnostics.fields(created.description(streamId)));
                    // Stored before its SETUP is sent, so if that request throws, cleanup still
                    // closes the stream.
                    if (type == 101) systemAudio = created; else mediaAudio = created;
                    // Sent with `allowUnsupported`, so a rejected audio stream is dropped below
                    // instead of ending the session.
                    Rtsp.Frame audioResponse = request(tx, "SETUP", "/",
                            cseq++, PlistWriter.write(Collections.singletonMap(
                                    "streams", Collections.singletonList(
                                            created.description(streamId)))),
                            sessionHeaders, true);
                    if (AirPlayBootstrap.status(audioResponse.line) == 200) {
                        Object streamsValue = dictionary(audioResponse.body).get("streams");
                        // A 200 reply must hold exactly one stream dictionary; anything else is a
                        // protocol error and ends the session.
                        if (!(streamsValue instanceof List)
                                || ((List<?>) streamsValue).size() != 1
                                || !(((List<?>) streamsValue).get(0) instanceof Map)) {
                            throw new IOException("Audio SETUP response");
                        }
                        Map<?, ?> reply = (Map<?, ?>) ((List<?>) streamsValue).get(0);
                        Object echoedLatency = reply.get("audioLatencyMs");
                        log.accept("BMW audio latency negotiation: requested-ms="
                                + (type == 102 ? audioProfile.latencyMs : 100)
                                + "; echoed-ms="
                                + (echoedLatency instanceof Number
                                ? echoedLatency : "not-returned")
                                + "; HTTP200 confirms SETUP, not receiver buffer occupancy.");
                        Object replyId = reply.get("streamConnectionID");
                        // An absent ID or "0" is accepted; any other value must equal the ID we
                        // sent.
                        if (replyId != null && !"0".equals(replyId.toString())
                                && !String.valueOf(streamId).equals(replyId.toString())) {
                            throw new IOException("Audio stream ID mismatch");
                        }
                        created.start(peer, reply);
                        // Only the first started stream sets this time; it feeds the
                        // setup-to-audio figure in the timeline log.
                        if (audioClockStarted == 0) audioClockStarted = System.nanoTime();
                    } else {
                        created.close();
                        if (type == 101) systemAudio = null; else mediaAudio = null;
                        log.accept("BMW audio: SETUP отклонён; видео продолжает подключение.");
                    }
                }
                liveVideo.audio(new LiveVideo.PcmSink() {
                    // Type 4 goes to the media stream and every other type to the system stream;
                    // the fields are read on every call, so a stream cleared after a rejected
                    // SETUP receives nothing.
                    private CarPlayAudio sink(int type) { return type == 4 ? mediaAudio : systemAudio; }
                    public void pcm(int type, byte[] data) {
                        CarPlayAudio current = sink(type); if (current != null) current.pcm(data);
                    }
                    public void source(int type, long rtpTime, long nanoTime) {
                        CarPlayAudio current = sink(type); if (current != null) current.source(rtpTime, nanoTime);
                    }
                    public void start(int type, int id) {
                        CarPlayAudio current = sink(type); if (current != null) current.startStream(id);
                    }
                    public void stop(int type) {
                        CarPlayAudio current = sink(type); if (current != null) current.stopStream();
                    }
                });
            }

            if (videoSource != null || liveVideo != null) {
                // A live source always uses a 1280×480, 30 frames per second configuration; a test
                // clip uses the clip's own size.
                TestVideo testClip = liveVideo == null
                        ? new TestVideo(videoSource.open())
                        : new TestVideo(1280, 480, 30, liveVideo.configuration());
                // Throws when no display matches the clip size with a usable UUID, which ends the
                // session before any video request is sent.
                Map<?, ?> screen = screen(infoMap, testClip.width, testClip.height);
                String uuidValue = (String) screen.get("uuid");
                long streamId = new SecureRandom().nextLong() & Long.MAX_VALUE;
                if (streamId == 0) streamId = 1L;
                Map<String, Object> stream = new LinkedHashMap<>();
                stream.put("type", 110); stream.put("streamConnectionID", streamId);
                stream.put("latencyMs", 100);
                stream.put("uuid", uuidValue);
                log.accept("Видео: SETUP type=110, " + testClip.width + "×" + testClip.height
                        + ", " + testClip.fps + " кадра/с; H.264, source="
                        + (liveVideo == null ? "test-clip" : "live-android-auto")
                        + ". Аудио согласуется отдельным SETUP.");
                // Sent without `allowUnsupported`, so any non-200 status fails the session; a
                // failed video setup is fatal, unlike audio.
                Rtsp.Frame videoResponse = request(tx, "SETUP", "/", cseq++,
                        PlistWriter.write(java.util.Collections.singletonMap(
                                "streams", java.util.Collections.singletonList(stream))), sessionHeaders);
                Map<?, ?> videoMap = dictionary(videoResponse.body);
                Object streams = videoMap.get("streams");
                if (!(streams instanceof List) || ((List<?>) streams).size() != 1 || !(((List<?>) streams).get(0) instanceof Map)) {
                    throw new IOException("Video SETUP streams missing");
                }
                Map<?, ?> video = (Map<?, ?>) ((List<?>) streams).get(0);
                // The echoed stream must keep the type we requested; the ID check then accepts
                // absent, "0" or our exact value.
                if (!"110".equals(String.valueOf(video.get("type")))) throw new IOException("Video SETUP type mismatch");
                if (video.containsKey("streamConnectionID")) {
                    String replyId = String.valueOf(video.get("streamConnectionID"));
                    if (!"0".equals(replyId) && !String.valueOf(streamId).equals(replyId)) {
                        throw new IOException("Video SETUP stream ID mismatch");
                    }
                }
                int dataPort = port(video, "dataPort", true);
                videoSetupAccepted = true;
                log.accept("Видео: SETUP принят; dataPort=" + dataPort);
                // The data connection is opened and the wire configured before RECORD, so frames
                // can be sent as soon as RECORD succeeds.
                videoSocket = io.tcp(dataPort);
                videoSocket.setTcpNoDelay(true);
                videoWire = new TestVideo.Wire(shared, streamId);
                videoWire.configure(videoSocket.getOutputStream(), testClip);
                request(tx, "RECORD", "/", cseq++, new byte[0], sessionHeaders);
                recordAccepted = true;
                long recordAt = System.nanoTime();
                // -1 means no audio stream was started; otherwise it is the milliseconds from the
                // first SETUP to the first audio start.
                long audioDelayMs = audioClockStarted == 0 ? -1 : (audioClockStarted - setupStarted) / 1_000_000L;
                log.accept("BMW timeline: setup-to-audio-setup-ms=" + audioDelayMs
                        + "; setup-to-record-ms="
                        + (recordAt - setupStarted) / 1_000_000L
                        + "; mono-ms=" + recordAt / 1_000_000L);
                // Set before the loop is submitted, because `videoLoop` exits at once while the
                // flag is false.
                videoRunning.set(true);
                Socket videoOut = videoSocket; TestVideo.Wire liveWire = videoWire;
                executor.execute(() -> videoLoop(videoOut, liveWire, testClip));
                // The combined form also asks for resource 2 whenever a media audio stream exists;
                // the status is checked here instead of throwing.
                Rtsp.Frame modeResponse = request(tx, "POST", "/command", cseq++,
                        screenModes(mediaAudio != null), sessionHeaders, true);
                int modeStatus = AirPlayBootstrap.status(modeResponse.line);
                // With media audio, a rejected combined request is retried as a plain resource request.
                if (mediaAudio != null && modeStatus == 422) {
                    log.accept("Ресурсы BMW: начальный changeModes отклонён; пробуем отдельный запрос экрана и аудио.");
                    modeResponse = request(tx, "POST", "/command", cseq++, resourceModes(), sessionHeaders, true);
                    modeStatus = AirPlayBootstrap.status(modeResponse.line);
                }
                // Accepted when the 200 reply has an empty body or a dictionary whose status is
                // "0"; a body that cannot be parsed leaves the flag false without ending the
                // session.
                if (modeStatus == 200) {
                    try {
                        modeCommandAccepted = modeResponse.body.length == 0
                                ? true : "0".equals(String.valueOf(dictionary(modeResponse.body).get("status")));
                    } catch (IOException malformed) {
                        log.accept("Экран: ответ changeModes не разобран; ресурс не считается подтверждённым.");
                    }
                }
                log.accept("Экран: changeModes HTTP=" + modeStatus
                        + ", принят=" + modeCommandAccepted
                        + ". Передача продолжается; показ изображения требует подтверждения на BMW.");
                log.accept("Видео: RECORD принят, кадры отправляются. Показ изображения необходимо подтвердить на экране BMW.");
            }

            // With `observeMs` at 0 the loop has no end time and can only leave through an
            // exception, so the orderly TEARDOWN below is reached only when a limit is set.
            long observationEnd = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(observeMs);
            long keepAliveAt = 0, nextStatus = 0;
            while (observeMs == 0 || System.nanoTime() < observationEnd) {
                active();
                long now = System.nanoTime();
                AirPlayIapTunnel iap = iapTunnel;
                // Each pass forwards at most four queued iAP frames, one POST /command each, so a
                // busy tunnel cannot starve the feedback requests.
                iap.tick(TimeUnit.NANOSECONDS.toMillis(now));
                for (int offered = 0; offered < 4; offered++) {
                    byte[] iapFrame = iap.poll();
                    if (iapFrame == null) break;
                    Map<String, Object> event = new LinkedHashMap<>();
                    event.put("type", "iAPSendMessage");
                    event.put("params", Collections.singletonMap("data", iapFrame));
                    Rtsp.Frame iapResponse = request(tx, "POST",
                            "/command", cseq++, PlistWriter.write(event),
                            sessionHeaders, true);
                    int iapStatus = AirPlayBootstrap.status(iapResponse.line);
                    // Any non-200 reply disables the tunnel for the rest of the session and stops
                    // draining it in this pass.
                    if (iapStatus != 200) {
                        iap.disable("HTTP status=" + iapStatus);
                        break;
                    }
                    iap.sent();
                    log.accept("iAP over AirPlay: ответ " + iapFrame.length
                            + " байт отправлен; HTTP=200. Подтверждение link "
                            + "проверяется отдельно.");
                }
                // Runs about once a second: a keep-alive at most every 10 s, then a feedback POST
                // that must return 200 or the session fails.
                if (now >= nextStatus) {
                    if (keepAliveSocket != null && now >= keepAliveAt) {
                        byte[] keepAlive = new byte[4]; new SecureRandom().nextBytes(keepAlive);
                        keepAliveSocket.send(new DatagramPacket(keepAlive, keepAlive.length));
                        pings.incrementAndGet(); keepAliveAt = now + TimeUnit.SECONDS.toNanos(10);
                    }
                    request(tx, "POST", "/feedback", cseq++, new byte[0], sessionHeaders);
                    // Every tenth feedback (about every 10 s) logs a timing health snapshot, when
                    // one is available.
                    if (++feedbacks % 10 == 0) {
                        String timingHealth = timingStats.snapshot(System.nanoTime());
                        if (timingHealth != null) log.accept(timingHealth);
                    }
                    nextStatus = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
                }
                // The 10 ms sleep sets how quickly stops, iAP frames and due feedbacks are
                // noticed.
                Thread.sleep(10);
            }
            // Video stops before TEARDOWN, and closing its socket ends a blocked write; since
            // `videoRunning` is already false, `videoLoop` does not report the resulting error.
            videoRunning.set(false);
            if (videoSocket != null) try { videoSocket.close(); } catch (IOException ignored) {}
            active();
            // Marked before the request, so a TEARDOWN that fails here is not sent again during
            // cleanup.
            teardownSent = true;
            request(tx, "TEARDOWN", "/", cseq++,
                    PlistWriter.write(java.util.Collections.emptyMap()), sessionHeaders);
            log.accept("Сессия: лимит наблюдения завершён; TEARDOWN принят. Передача теста завершена.");
        } catch (Throwable error) { failure = error; }

        // Cleanup TEARDOWN is sent only when SETUP succeeded, no TEARDOWN went out and the control
        // socket is still open; a 400 ms read timeout keeps a silent peer from holding up
        // shutdown, and any error is only logged.
        if (setupAccepted && !teardownSent && !tcp.isClosed()) {
            try { tcp.setSoTimeout(400); Rtsp.request(tx.output(), "TEARDOWN", "/", cleanupSeq, "application/x-apple-binary-plist",
                    PlistWriter.write(java.util.Collections.emptyMap()), false, sessionHeaders);
                teardownSent = true; Rtsp.Frame stop = Rtsp.read(tx.input());
                log.accept("Очистка BMW: TEARDOWN status=" + AirPlayBootstrap.status(stop.line));
            } catch (Exception stopFailure) {
                log.accept("Очистка BMW: TEARDOWN не подтверждён: " + stopFailure.getClass().getSimpleName());
            }
        }
        // Streams close first; then `closing` makes every `done()` check true and the sockets
        // close, which unblocks threads waiting in receive or read before the executor is
        // interrupted.
        if (liveVideo != null) liveVideo.close();
        if (mediaAudio != null) mediaAudio.close();
        if (systemAudio != null) systemAudio.close();
        closing.set(true);
        videoRunning.set(false);
        if (videoSocket != null) try { videoSocket.close(); } catch (IOException ignored) {}
        if (timingServer != null) timingServer.close();
        if (eventSocket != null) try { eventSocket.close(); } catch (IOException ignored) {}
        if (keepAliveSocket != null) keepAliveSocket.close();
        executor.shutdownNow();
        // Waits at most 1.5 s for the loops; a loop still running after that does not delay the
        // rest of cleanup.
        try { executor.awaitTermination(1500, TimeUnit.MILLISECONDS); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        // The tunnel summary is logged before closing, while its state still exists.
        if (iapTunnel != null) { log.accept(iapTunnel.summary()); iapTunnel.close(); }
        if (eventChannel != null) eventChannel.close();
        if (videoWire != null) videoWire.close();
        // `feedbacks` is a plain int because only the runner thread changes and reads it; the
        // other counters are atomic because background loops update them.
        log.accept("Итог сессии: SETUP=" + setupAccepted + ", event TCP=" + eventsConnected
                + ", событий AEAD=" + decodedEvents.get() + ", ответов events=" + events.get()
                + ", iAP пакетов принято=" + iapPackets.get()
                + ", timing ответов=" + timings.get()
                + ", keepalive отправлено=" + pings.get()
                + ", feedback 200=" + feedbacks
                + "; changeModes принят=" + modeCommandAccepted
                + "; video SETUP=" + videoSetupAccepted + ", RECORD=" + recordAccepted
                + ", кадров отправлено=" + videoFrames.get()
                + ". Аудио и управление проверяются пользователем в BMW.");
        // Released only after every resource above is closed and the summary is logged; the
        // original failure, if any, is rethrown after this.
        finished.countDown();
        if (failure != null) throw rethrow(failure);
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is never checked at run time, so the original throwable passes
        // through with its own type and stack trace.
        throw (T) thrown;
    }

    private final AtomicInteger decodedEvents = new AtomicInteger();
    private final AtomicInteger iapPackets = new AtomicInteger();
    private final AtomicInteger events = new AtomicInteger();
    private final AtomicInteger timings = new AtomicInteger();
    private final AtomicInteger pings = new AtomicInteger();
    // Filled from the peer's timing requests.
    private final TimingDiagnostics timingStats = new TimingDiagnostics();
    /**
     * Counts feedback replies with status 200, since a non-200 feedback throws before the
     * increment.
     */
    private int feedbacks;

    /** Builds the 32-byte timing reply: echoes the request's transmit time, then receive and transmit times. */
    static byte[] timingReply(byte[] request, long receivedNanos, long transmittedNanos)
            throws IOException {
        // Accepts only 32-byte requests whose first four bytes match the fixed header pattern;
        // anything else throws, and `timingLoop` then skips the packet.
        if (request.length != 32 || (request[0] & 0xC0) != 0x80 || (request[1] & 0xFF) != 0xD2
                || request[2] != 0 || request[3] != 0x07) throw new IOException("Invalid timing request");
        byte[] reply = new byte[32];
        reply[0] = (byte) 0x80; reply[1] = (byte) 0xD3; reply[3] = 0x07;
        // Bytes 24 to 31 of the request (its transmit time) are copied unchanged to bytes 8 to 15
        // of the reply, so the peer can match the reply to its request and measure the round trip.
        System.arraycopy(request, 24, reply, 8, 8);
        ByteBuffer values = ByteBuffer.wrap(reply);
        values.putLong(16, ntp(receivedNanos)); values.putLong(24, ntp(transmittedNanos));
        return reply;
    }

    private static long ntp(long nanos) {
        return MediaClock.ntp(nanos);
    }

    /**
     * Answers timing requests until the session stops; only the peer's own address is served, and
     * a receive timeout just rechecks `done()`.
     */
    private void timingLoop(DatagramSocket socket, InetAddress peer) {
        int replies = 0; long windowStart = System.nanoTime();
        while (!done()) try {
            DatagramPacket packet = new DatagramPacket(new byte[256], 256); socket.receive(packet);
            long now = System.nanoTime();
            // Packets from other addresses or of any length but 32 bytes are dropped before they
            // count against the rate limit.
            if (!peer.equals(packet.getAddress()) || packet.getLength() != 32) continue;
            // The window restarts when more than a second has passed since it began; for example,
            // 150 requests within one second get 100 replies and 50 are dropped.
            if (now - windowStart > TimeUnit.SECONDS.toNanos(1)) { windowStart = now; replies = 0; }
            // At most 100 replies per second.
            if (++replies > 100) continue;
            // `now` is the receive time and `answered` the transmit time written into the reply;
            // `transmitted` and `sent` bracket the actual send, so the trace can show how far the
            // stated time is from the real one.
            long answered = System.nanoTime();
            byte[] timing;
            try {
                timing = timingReply(Arrays.copyOf(packet.getData(), packet.getLength()), now, answered);
            } catch (IOException invalid) { continue; }
            long transmitted = System.nanoTime();
            socket.send(new DatagramPacket(timing, timing.length, packet.getSocketAddress()));
            long sent = System.nanoTime();
            ByteBuffer requestTimes = ByteBuffer.wrap(packet.getData());
            ByteBuffer replyTimes = ByteBuffer.wrap(timing);
            audioTimingTrace.record(now, answered, transmitted, sent,
                    requestTimes.getLong(24), replyTimes.getLong(16), replyTimes.getLong(24));
            timingStats.request(now, answered, TimingDiagnostics.ntpNanos(packet.getData(), 24));
            // The first three requests are logged raw; the count is read before the increment
            // below, so the log numbers run 1 to 3.
            if (timings.get() < 3) log.accept("BMW timing request raw #" + (timings.get() + 1)
                    + ": " + TimingDiagnostics.hex(packet.getData(), 32));
            if (timings.incrementAndGet() == 1)
                log.accept("Сессия: первый timing-запрос BMW обработан.");
        } catch (SocketTimeoutException ignored) {}
        catch (Exception stopped) { failed("Timing", stopped); return; }
    }

    /**
     * Single-resource form, used when no media audio stream exists.
     */
    static byte[] screenModes() throws IOException { return screenModes(false); }

    /** Builds the initial changeModes command for resource 1, or for resources 1 and 2. */
    static byte[] screenModes(boolean withAudio) throws IOException {
        Map<String, Object> screenResource = new LinkedHashMap<>();
        screenResource.put("resourceID", 1); screenResource.put("transferType", 1);
        screenResource.put("transferPriority", 100);
        screenResource.put("takeConstraint", 100); screenResource.put("borrowConstraint", 100);
        // A mutable list, so the audio resource can be appended when requested.
        java.util.List<Map<String, Object>> resources = new java.util.ArrayList<>(Collections.singletonList(screenResource));
        java.util.List<Map<String, Object>> appStates = new java.util.ArrayList<>();
        // App states 2 and 3 are sent as false, and app state 1 carries a speech mode of -1.
        for (int id : new int[]{2, 3}) {
            Map<String, Object> appState = new LinkedHashMap<>();
            appState.put("appStateID", id); appState.put("state", false); appStates.add(appState);
        }
        Map<String, Object> speech = new LinkedHashMap<>();
        speech.put("appStateID", 1); speech.put("speechMode", -1); appStates.add(speech);
        Map<String, Object> permanent = new LinkedHashMap<>();
        permanent.put("resourceID", 1); permanent.put("permanentEntity", 1);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("appStates", appStates);
        params.put("resources", resources);
        params.put("initialPermanentEntity", Collections.singletonList(permanent));
        params.put("reasonStr", "initial");
        if (withAudio) {
            // Copied from the screen entry, so changing the resource ID does not alter resource 1;
            // only the ID differs between the two.
            Map<String, Object> audioResource = new LinkedHashMap<>(screenResource);
            audioResource.put("resourceID", 2);
            resources.add(audioResource);
            Map<String, Object> audioEntity = new LinkedHashMap<>(permanent);
            audioEntity.put("resourceID", 2);
            params.put("initialPermanentEntity", java.util.Arrays.asList(permanent, audioEntity));
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", "changeModes"); request.put("params", params);
        return PlistWriter.write(request);
    }

    /** Builds a changeModes command requesting resources 1 and 2. */
    static byte[] resourceModes() throws IOException {
        java.util.List<Map<String, Object>> resources = new java.util.ArrayList<>();
        for (int id : new int[]{1, 2}) {
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("resourceID", id); resource.put("transferType", 1);
            // Priority 500 here, against 100 in the initial form; this is the fallback body sent
            // after the combined request returns 422.
            resource.put("transferPriority", 500);
            resource.put("takeConstraint", 100); resource.put("borrowConstraint", 100);
            resources.add(resource);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("resources", resources); params.put("reasonStr", "user projection");
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", "changeModes"); request.put("params", params);
        return PlistWriter.write(request);
    }

    /**
     * Returns the first display entry whose size matches exactly and whose UUID is a non-empty
     * string of at most 128 characters.
     */
    static Map<?, ?> screen(Map<?, ?> info, int expectedWidth, int expectedHeight) throws IOException {
        Object displays = info.get("displays");
        if (!(displays instanceof List)) throw new IOException("Video display list missing");
        for (Object displayValue : (List<?>) displays) {
            if (!(displayValue instanceof Map)) continue;
            Map<?, ?> display = (Map<?, ?>) displayValue;
            Object width = display.get("widthPixels"), height = display.get("heightPixels");
            Object uuid = display.get("uuid");
            // Sizes are compared as text, so integer types of any width match, but a
            // floating-point 1280.0 would not match 1280.
            if (width instanceof Number && height instanceof Number
                    && String.valueOf(width).equals(String.valueOf(expectedWidth))
                    && String.valueOf(height).equals(String.valueOf(expectedHeight))
                    && uuid instanceof String && ((String) uuid).length() > 0
                    && ((String) uuid).length() <= 128) return display;
        }
        throw new IOException("No compatible 1280x480 display/UUID; video not started");
    }

    private boolean teardownSent;
    private volatile CarPlayHid hid;

    private void videoLoop(Socket socket, TestVideo.Wire wire, TestVideo testClip) {
        // The live path sends frames as they arrive; while no frame is ready it sends a keep-alive
        // and polls again.
        if (liveVideo != null) {
            try {
                while (!done() && videoRunning.get()) {
                    LiveVideo.Frame frame = liveVideo.pollFrame();
                    if (frame == null) { wire.keepAlive(socket.getOutputStream()); continue; }
                    long writeStarted = System.nanoTime();
                    long ageNanos = writeStarted - frame.receivedNanos;
                    // A frame more than 2000 ms old fails the video channel instead of being sent
                    // late; through `failed`, that ends the whole session.
                    if (ageNanos > TimeUnit.MILLISECONDS.toNanos(2000))
                            throw new IOException("BMW frame age exceeded 2000ms before send");
                    wire.frame(socket.getOutputStream(), frame.data,
                            timestamp(Math.max(0, frame.receivedNanos)));
                    long writeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - writeStarted);
                    int sent = videoFrames.incrementAndGet();
                    // Logs the first frame and every 75th frame after it, giving the frame's age
                    // and the socket write time.
                    if (sent == 1 || sent % 75 == 0) {
                        log.accept("BMW latency: sent=" + sent + "; receive-to-send="
                                + TimeUnit.NANOSECONDS.toMillis(ageNanos)
                                + " ms; socket-write=" + writeMs + " ms; показ требует подтверждения.");
                    }
                }
            } catch (Exception stopped) { if (videoRunning.get()) failed("Live video", stopped); }
            return;
        }
        long next = System.nanoTime();
        long lastKeepAlive = next;
        int frame = 0;
        try {
            while (!done() && videoRunning.get()) {
                long now = System.nanoTime();
                if (now < next) {
                    // Sleeps in steps of 1 to 50 ms, so `done()` and `videoRunning` are checked at
                    // least every 50 ms while waiting.
                    Thread.sleep(Math.min(50, Math.max(1, TimeUnit.NANOSECONDS.toMillis(next - now))));
                    continue;
                }
                // Clip frames repeat in order: frame counter k sends entry k modulo the clip size.
                wire.frame(socket.getOutputStream(), testClip.frames.get(frame++ % testClip.frames.size()), timestamp(now));
                int sent = videoFrames.incrementAndGet();
                if (sent == 1 || sent % 20 == 0) {
                    log.accept("Видео: отправлено кадров=" + sent
                            + "; это счётчик передачи, не подтверждение показа BMW.");
                }
                // At most one keep-alive per second of sent frames.
                if (now - lastKeepAlive >= TimeUnit.SECONDS.toNanos(1)) {
                    wire.keepAlive(socket.getOutputStream()); lastKeepAlive = now;
                }
                // The next send is measured from this send's actual time: at 30 frames per second
                // that is now plus 33,333,333 ns, so a late send shifts later frames back instead
                // of causing a burst.
                next = now + TimeUnit.SECONDS.toNanos(1) / testClip.fps;
            }
        } catch (Exception stopped) { if (videoRunning.get()) failed("Video", stopped); }
    }

    static long timestamp(long nanos) {
        return MediaClock.ntp(nanos);
    }

    // Diagnostic only.
    static void vehicleDiagnostics(Map<?, ?> info, Consumer<String> logger) {
        Object limited = info.get("limitedUI");
        logger.accept("BMW vehicle diagnostics: limitedUI="
                + ((limited instanceof Boolean || limited instanceof Number) ? limited : "unknown")
                + "; UI restrictions do not confirm Park gear.");
        Object value = info.get("vehicleInformation");
        if (!(value instanceof Map)) {
            logger.accept("BMW vehicle diagnostics: vehicleInformation absent; no confirmed gear, speed or parking brake source.");
            return;
        }
        Map<?, ?> vehicle = (Map<?, ?>) value;
        for (String key : new String[]{"gear", "speed", "parkingBrake"}) {
            Object item = vehicle.get(key);
            logger.accept("BMW vehicle diagnostics: " + key + "="
                    + ((item instanceof Boolean || item instanceof Number) ? item : "unknown"));
        }
    }

    static int eventStatus(Rtsp.Frame event, Consumer<String> logger) throws IOException {
        return eventStatus(event, logger, false);
    }

    /**
     * Works out the status for one event without throwing on bad input: a malformed request line,
     * body, type or params gives 400, and a path other than /command gives 404.
     */
    static int eventStatus(Rtsp.Frame event, Consumer<String> logger,
            boolean videoRunning) throws IOException {
        String[] requestLine = event.line.split(" ");
        if (requestLine.length != 3 || !requestLine[0].equals("POST")) return 400;
        if (!requestLine[1].equals("/command")) return 404;
        Map<?, ?> body;
        try { body = dictionary(event.body); } catch (IOException malformed) { return 400; }
        Object type = body.get("type");
        if (!(type instanceof String)) return 400;
        // Only mode, night-mode and limited-UI changes are always accepted; `requestUI` and
        // `forceKeyFrame` are accepted only while video runs, and other known commands get 501.
        boolean accepted = type.equals("modesChanged") || type.equals("setNightMode")
                || type.equals("setLimitedUI") || videoRunning && (type.equals("requestUI")
                || type.equals("forceKeyFrame"));
        if (body.containsKey("params") && !(body.get("params") instanceof Map)) return 400;
        if (type.equals("setLimitedUI")) {
            Object parameters = body.get("params");
            Object limited = parameters instanceof Map ? ((Map<?, ?>) parameters).get("limitedUI") : null;
            logger.accept("BMW vehicle diagnostics: setLimitedUI=" + ((limited instanceof Boolean || limited instanceof Number) ? limited : "unknown") + "; parking state remains unconfirmed.");
        }
        if (type.equals("iAPSendMessage")) {
            Object parameters = body.get("params");
            Object value = parameters instanceof Map ? ((Map<?, ?>) parameters).get("data") : null;
            // iAP messages need a byte array payload of 1 to 65536 bytes and get 200 at once,
            // without the check against the known command list below.
            if (!(value instanceof byte[])) return 400;
            byte[] data = (byte[]) value;
            if (data.length < 1 || data.length > 65536) return 400;
            // A message ID is read only when the payload has at least six bytes and starts with
            // two 0x40 bytes; for example, 40 40 00 00 12 34 prints as "0x1234". The payload
            // itself is never logged.
            String iapType = data.length < 6 || (data[0] & 0xFF) != 0x40
                    || (data[1] & 0xFF) != 0x40 ? "не определён"
                    : String.format(Locale.ROOT, "0x%04X",
                            ((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
            logger.accept("iAPSendMessage: диагностически принято " + data.length
                    + " байт; message=" + iapType
                    + "; ответ=200 означает приём оболочки; link-пакет передаётся отдельному"
                    + " iAP обработчику. Данные скрыты.");
            return 200;
        }
        Set<String> known = new HashSet<>(Arrays.asList("modesChanged","setNightMode","setLimitedUI",
                "requestUI","requestSiri","disableBluetooth","duckAudio","unduckAudio",
                "forceKeyFrame","hidSendReport","hidSetInputMode","iAPSendMessage","changeModes"));
        // Unknown types are logged only by a generic phrase, and params are never printed.
        logger.accept("Событие BMW: " + (known.contains(type) ? type
                : "неизвестная команда") + "; ответ=" + (accepted ? 200 : 501)
                + ". Содержимое params скрыто.");
        return accepted ? 200 : 501;
    }
    /**
     * Reads and answers events one at a time on the encrypted event channel, capped at one million
     * events for a session.
     */
    private void eventsLoop(HapTransport transport) {
        try {
            for (int i = 0; i < 1_000_000 && !done(); i++) {
                Rtsp.Frame event = Rtsp.read(transport.input());
                decodedEvents.incrementAndGet();
                String cseq = event.headers.get("cseq");
                log.accept("Events: AEAD проверен; CSeq=" + (cseq == null ? "missing"
                        : cseq.matches("[0-9]{1,10}") ? "numeric" : "invalid"));
                // A body that is not a dictionary throws here and ends the event loop through
                // `failed`, before `eventStatus` could answer it with 400.
                Map<?, ?> parsedEvent = dictionary(event.body);
                // Restriction, night-mode and key-frame events act on the live source before the
                // reply is sent, whatever status the reply carries.
                if (liveVideo != null && "setLimitedUI"
                        .equals(parsedEvent.get("type"))) {
                    liveVideo.drivingRestricted(DrivingStatus.limitedUi(
                            parsedEvent.get("params")));
                }
                if (liveVideo != null && "setNightMode"
                        .equals(parsedEvent.get("type"))) {
                    Object rawNight = parsedEvent.get("params");
                    Boolean night = NightMode.parse(rawNight);
                    log.accept("BMW night mode event: "
                            + (rawNight instanceof Map
                            ? AudioDiagnostics.fields((Map<?, ?>) rawNight) : "{}")
                            + "; parsed=" + (night == null ? "unknown"
                            : night ? "night" : "day"));
                    liveVideo.nightMode(night);
                }
                if (liveVideo != null && VideoEncoderPolicy.needsKeyFrame(parsedEvent.get("type"))) {
                    liveVideo.requestKeyFrame();
                }
                // With an input handler present, `hidSendReport` gets its status from that
                // handler; every other event goes through `eventStatus`.
                int status = ("hidSendReport".equals(parsedEvent.get("type")) && hid != null)
                        ? hid.command(parsedEvent) : eventStatus(event, log, videoRunning.get());
                String[] eventLine = event.line.split(" ");
                if (eventLine.length != 3) throw new IOException("Event request line");
                // The reply uses the third token of the request line as its protocol version and
                // echoes the CSeq, even when it is missing.
                Rtsp.response(transport.output(), eventLine[2], cseq, status);
                events.incrementAndGet();
                // Only an accepted iAP message is counted and passed to the tunnel, stamped with
                // the current monotonic time in milliseconds.
                if (status == 200) {
                    Map<?, ?> message = dictionary(event.body);
                    if ("iAPSendMessage".equals(message.get("type"))) {
                        iapPackets.incrementAndGet();
                        Object params = message.get("params");
                        AirPlayIapTunnel tunnel = iapTunnel;
                        if (tunnel != null && params instanceof Map) {
                            tunnel.receive((byte[]) ((Map<?, ?>) params).get("data"),
                                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
                        }
                    }
                }
            }
            // Reaching the event cap while the session is still active is treated as a failure, so
            // the main loop's next `active()` ends the session.
            if (!done()) throw new IOException("Event count limit");
        } catch (Exception stopped) { failed("Events", stopped); }
    }
}
