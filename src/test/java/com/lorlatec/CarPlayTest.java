/*
 * Runs the phone's pairing, session and stream against BmwCarPlayReceiver over loopback. pair()
 * opens a socket to the receiver's port and runs CarPlayPairing with a pairing store and the
 * shared log. When a continuation is given, it receives the socket, transport, shared key and
 * identity after verification, and runs a CarPlaySession on them. running() does this on its own
 * thread so the test thread can drive the receiver and poll its counters with await(). The
 * remaining tests cover refused pairings, a failed event channel, audio format selection and the
 * sealed wire format of the video stream.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * CarPlay pairing, session and screen stream against the car's stand-in. Robolectric's Conscrypt
 * has X25519 key agreement but no key generator, so the keys would come from two providers: off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = AvcCodecShadow.class)
public class CarPlayTest {
    /**
     * The car address every store is keyed by; CarPlayPairingStore.reset clears the stored pair
     * through the same value.
     */
    private static final String BMW = "AA:BB:CC:DD:EE:01";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 builds a new test instance per method, so each test pairs as a fresh phone id.
     */
    private final String phone = UUID.randomUUID().toString();
    /**
     * Copy-on-write because pairing and session threads append while the test thread scans the log
     * in logged().
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    /**
     * Each call builds a new store over the same context, so a pair saved by one pair() call is
     * seen by the next store().
     */
    private CarPlayPairingStore store() { return new CarPlayPairingStore(context, BMW, phone, log::add); }

    private void pair(BmwCarPlayReceiver car, CarPlayPairing.Store store, CarPlayPairing.Continuation next) throws Exception {
        // Cleared so logged() sees only this handshake, as the reuse checks after a second pair()
        // rely on.
        log.clear();
        new CarPlayPairing(() -> new Socket(LOOPBACK, car.port()), store, log::add, () -> false, next).run();
    }

    private boolean logged(String text) { return log.stream().anyMatch(line -> line.contains(text)); }

    /**
     * Opens TCP and UDP on loopback, so the ports the session is told to use reach the receiver.
     * UDP binds an ephemeral port.
     */
    private static final CarPlaySession.PeerIo IO = new CarPlaySession.PeerIo() {
        @Override public Socket tcp(int port) throws IOException { return new Socket(LOOPBACK, port); }
        @Override public DatagramSocket udp() throws IOException { return new DatagramSocket(0, LOOPBACK); }
    };

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, then fails with an AssertionError that names the wait.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
        }
    }

    /** Runs pair() with next on its own thread; the returned reference receives what it throws. */
    private AtomicReference<Exception> running(BmwCarPlayReceiver car, CarPlayPairing.Continuation next, List<Thread> threads) {
        AtomicReference<Exception> ended = new AtomicReference<>();
        // An exception from pair() lands in ended. A normal return leaves it null.
        Thread thread = new Thread(() -> { try { pair(car, store(), next); } catch (Exception e) { ended.set(e); } });
        thread.start(); threads.add(thread);
        return ended;
    }

    /** The AA stand-in listens on 127.0.0.1:5277, the port that AaReceiver's public constructor fixes. */
    @Test public void pairsAndCarriesAndroidAutoToTheCarThenReusesThePairUntilReset() throws Exception {
        // Set on the pairing thread inside the continuation and read on the test thread, hence the
        // atomic references.
        AtomicReference<CarPlaySession> session = new AtomicReference<>();
        AtomicReference<AaBmwBridge> bridge = new AtomicReference<>();
        List<Thread> threads = new ArrayList<>();
        // Resources close before the finally block runs, so the joins there happen after both
        // servers are closed.
        try (BmwCarPlayReceiver car = new BmwCarPlayReceiver(LOOPBACK);
             AaHeadUnitServer androidAuto = new AaHeadUnitServer(AaHeadUnitServer.PORT).frames(150, 20).awaitInputs(6).start()) {
            AtomicReference<Exception> ended = running(car, (socket, transport, shared, identity) -> {
                bridge.set(new AaBmwBridge(log::add, context));
                // The session carries the identity id from this pairing, and the bridge supplies
                // its live video.
                session.set(new CarPlaySession(IO, "02:11:22:33:44:55", "Robolectric", log::add, () -> false)
                        .iapIdentity(identity.id).liveVideo(bridge.get()));
                session.get().run(socket, transport, shared);
            }, threads);
            await("video and audio at the car", () -> car.videoFrames.get() > 3 && car.audioPackets.get() > 3);
            // Exactly one video configuration was sent for the whole stream.
            assertTrue(car.recordAccepted && car.videoConfigs.get() == 1);
            assertTrue(logged("Pair-Setup M6") && logged("Pair-Verify M4"));
            // Press, then release, at the same point. The head-unit server records each as x, y
            // and action, 0 for the press and 1 for the release.
            assertEquals(200, car.touch(640, 240, true));
            assertEquals(200, car.touch(640, 240, false));
            await("touch at Android Auto", () -> androidAuto.touches().size() == 2);
            assertArrayEquals(new int[]{640, 240, 0}, androidAuto.touches().get(0));
            assertArrayEquals(new int[]{640, 240, 1}, androidAuto.touches().get(1));
            // The car's iDrive reports: a step left, the push button pressed and released, Back pressed.
            for (int status : new int[]{car.knob(-1), car.key(BmwCarPlayReceiver.PUSH, true), car.key(BmwCarPlayReceiver.PUSH, false),
                    car.key(BmwCarPlayReceiver.BACK, true)}) assertEquals(200, status);
            await("keys at Android Auto", () -> androidAuto.keys().size() == 4);
            // 23 and 4 are Android's KEYCODE_DPAD_CENTER and KEYCODE_BACK. Each key event comes
            // through as its own entry.
            assertEquals(Arrays.asList("rotary 65536 -1", "key 23 1", "key 23 0", "key 4 1"), androidAuto.keys());
            // Sensor batches: the receiver's first, the car's night mode and driving status, then the switch to day.
            assertEquals(200, car.nightMode(false));
            await("night mode at Android Auto", () -> androidAuto.count(1, 0x8003) == 4);
            assertEquals(Arrays.asList(1L, 1L, 0L), androidAuto.nightModes());
            // StartPowerUpdates asking for parameters 5 and 6 is answered with charging and 57.00 % alone.
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // Each reply entry is a two-byte length that counts itself and the two-byte id, then
            // the value. 0,5,0,5,1 carries the one-byte charging flag. 0,6,0,6,0x16,0x44 carries
            // 0x1644 = 5700 hundredths, which is 57.00 %.
            assertArrayEquals(new byte[]{0, 5, 0, 5, 1, 0, 6, 0, 6, 0x16, 0x44}, bridge.get().power(new byte[]{0, 4, 0, 5, 0, 4, 0, 6}));
            // Stopping makes the session's run end with the exception the pairing thread saved,
            // whose message is checked after the join.
            session.get().requestStop();
            threads.get(0).join(10_000);
            assertEquals("Session stopped", ended.get().getMessage());
            // The receiver recorded no failure of its own during the whole session.
            assertNull(car.failure);

            pair(car, store(), null);
            // The stored pair is reused: verification runs and setup is never requested.
            assertTrue(logged("Pair-Verify M4") && !logged("/pair-setup"));
            // Removes the stored pair for this car address, so the following store() has no peer
            // and pairing runs setup again.
            CarPlayPairingStore.reset(context, BMW);
            assertNull(store().peer());
            pair(car, store(), null);
            assertTrue(logged("Pair-Setup M6") && logged("Pair-Verify M4"));
        } finally { for (Thread thread : threads) thread.join(5000); }
    }

    @Test public void wrongSetUpCodeIsRefusedAndNothingIsStored() throws Exception {
        // This receiver's setup code is 1234. It refuses the exchange at M4 with error 2, and the
        // store stays empty.
        try (BmwCarPlayReceiver car = new BmwCarPlayReceiver(LOOPBACK, 0, "BMW-NBT-EVO-1", "1234")) {
            IOException refused = assertThrows(IOException.class, () -> pair(car, store(), null));
            assertEquals("Peer pairing error=2 at M4", refused.getMessage());
            assertNull(store().peer());
        }
    }

    @Test public void carWithAnotherIdThanTheStoredPairIsRefused() throws Exception {
        try (BmwCarPlayReceiver car = new BmwCarPlayReceiver(LOOPBACK);
             BmwCarPlayReceiver other = new BmwCarPlayReceiver(LOOPBACK, 0, "BMW-NBT-EVO-2", "3939")) {
            // The pair saved here belongs to car. The second receiver presents a different id at
            // verification, so the stored pair is refused and kept unchanged.
            pair(car, store(), null);
            IOException refused = assertThrows(IOException.class, () -> pair(other, store(), null));
            assertEquals("Pair-Verify peer identity mismatch", refused.getMessage());
            assertEquals(car.id, store().peer().id);
        }
    }
    @Test public void sessionFailsWhenTheCarClosesTheEventChannel() throws Exception {
        AtomicReference<CarPlaySession> session = new AtomicReference<>();
        List<Thread> threads = new ArrayList<>();
        try (BmwCarPlayReceiver car = new BmwCarPlayReceiver(LOOPBACK)) {
            AtomicReference<Exception> ended = running(car, (socket, transport, shared, identity) -> {
                session.set(new CarPlaySession(IO, "02:11:22:33:44:55", "Robolectric", log::add, () -> false, 20_000));
                session.get().run(socket, transport, shared);
            }, threads);
            // A 200 answer shows the event channel is up before the receiver closes it.
            assertEquals(200, car.nightMode(false));
            car.closeEvents();
            threads.get(0).join(10_000);
            assertEquals("Session auxiliary channel failed", ended.get().getMessage());
            // The session got past setup, but the receiver never accepted a record before the
            // channel failed.
            assertTrue(session.get().setupAccepted && !car.recordAccepted);
        } finally { for (Thread thread : threads) thread.join(5000); }
    }

    @Test public void aacStreamIsOfferedOnlyTheTestProfilesRateAndItsLatency() throws Exception {
        // both offers two format flags. only48 offers only the second one and names the media
        // audio type.
        Map<String, Object> both = new HashMap<>(), only48 = new HashMap<>();
        both.put("type", 102); both.put("audioOutputFormats", 0x400000 | 0x800000);
        only48.put("type", 102); only48.put("audioType", "media"); only48.put("audioOutputFormats", 0x800000);
        Map<String, Object> info = Collections.singletonMap("audioFormats", Collections.singletonList(both));
        Map<String, Object> info48 = Collections.singletonMap("audioFormats", Collections.singletonList(only48));
        AudioTestProfile profile = new AudioTestProfile(300, 48_000);
        // Without a profile, select picks 0x800000 from both. With AudioTestProfile.DEFAULT it
        // picks 0x400000, and it finds nothing in only48.
        assertEquals(0x800000, CarPlayAudio.select(info, 102).get("format"));
        assertEquals(0x400000, CarPlayAudio.select(info, 102, AudioTestProfile.DEFAULT).get("format"));
        assertNull(CarPlayAudio.select(info48, 102, AudioTestProfile.DEFAULT));
        assertEquals(0x800000, CarPlayAudio.select(info48, 102, profile).get("format"));
        try (CarPlayAudio aac = new CarPlayAudio(IO, new byte[32], 7, 102, 0x800000, "media", log::add);
             CarPlayAudio pcm = new CarPlayAudio(IO, new byte[32], 8, 100, log::add)) {
            // The profile's 300 ms shows in the first stream's description. The second stream
            // still reports 100 ms, though the profile was applied to it too.
            aac.testProfile(profile, 7); pcm.testProfile(profile, 8);
            assertEquals(300, aac.description(7).get("audioLatencyMs"));
            assertEquals(100, pcm.description(8).get("audioLatencyMs"));
        }
    }

    @Test public void wireSealsConfigFramesAndKeepAlivesUnderTheStreamKey() throws Exception {
        // A 32-byte shared secret whose first byte is 7, a short configuration record and one
        // four-byte length-prefixed unit.
        byte[] shared = new byte[32], avcC = {1, 100, 0, 31, -1}, frame = {0, 0, 0, 2, 0x65, 1};
        shared[0] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TestVideo.Wire wire = new TestVideo.Wire(shared, 42)) {
            wire.configure(out, new TestVideo(1280, 480, 30, avcC));
            wire.frame(out, frame, 0x1234L);
            wire.keepAlive(out);
        }
        // The stream key comes from HKDF with the Wire's 42 appended to the salt text, so the test
        // can open what Wire sealed.
        byte[] key = PairingCrypto.hkdf("DataStream-Salt42", shared, "DataStream-Output-Encryption-Key");
        ByteBuffer in = ByteBuffer.wrap(out.toByteArray());
        byte[][] plain = new byte[3][];
        int[] opcodes = new int[3];
        // Each message is a 128-byte header followed by its sealed body. The header holds the body
        // length as a little-endian int at 0, the opcode at 4 and the timestamp at 8. The nonce
        // counts messages from 0.
        for (int i = 0; i < 3; i++) {
            byte[] header = new byte[128];
            in.get(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            byte[] body = new byte[fields.getInt(0)];
            in.get(body);
            opcodes[i] = fields.getShort(4);
            // The whole header is passed as associated data to open the body.
            plain[i] = PairingCrypto.aead(false, key, HapTransport.nonce(i), header, body);
            // Only the product of the floats at 56 and 60 is checked, so either order of width and
            // height passes.
            if (i == 0) assertEquals(1280f * 480f, fields.getFloat(56) * fields.getFloat(60), 0f);
            if (i == 1) assertEquals(0x1234L, fields.getLong(8));
        }
        assertFalse(in.hasRemaining());
        // Opcode 1 carries the configuration, 0 the frame and 2 the keep-alive, whose body is
        // empty.
        assertArrayEquals(new int[]{1, 0, 2}, opcodes);
        assertArrayEquals(avcC, plain[0]);
        assertArrayEquals(frame, plain[1]);
        assertEquals(0, plain[2].length);
        // The header is authenticated: a changed timestamp makes the body fail to open.
        byte[] first = Arrays.copyOf(out.toByteArray(), 128 + avcC.length + 16);
        first[8] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> PairingCrypto.aead(false, key, HapTransport.nonce(0),
                Arrays.copyOf(first, 128), Arrays.copyOfRange(first, 128, first.length)));
    }
}
