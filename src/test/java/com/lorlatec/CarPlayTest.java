package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * CarPlay pairing, session and screen stream against the car's stand-in. Robolectric's Conscrypt
 * has X25519 key agreement but no key generator, so the keys would come from two providers: off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CarPlayTest {
    private static final String BMW = "AA:BB:CC:DD:EE:01";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final Context context = RuntimeEnvironment.getApplication();
    private final String phone = UUID.randomUUID().toString();
    private final List<String> log = new CopyOnWriteArrayList<>();

    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    private CarPlayPairingStore store() { return new CarPlayPairingStore(context, BMW, phone, log::add); }

    private void pair(BmwCarPlayReceiver car, CarPlayPairing.Store store, CarPlayPairing.Continuation next) throws Exception {
        log.clear();
        new CarPlayPairing(() -> new Socket(LOOPBACK, car.port()), store, log::add, () -> false, next).run();
    }

    private boolean logged(String text) { return log.stream().anyMatch(line -> line.contains(text)); }

    @Test public void pairsOnceThenVerifiesTheStoredPairUntilReset() throws Exception {
        try (BmwCarPlayReceiver car = new BmwCarPlayReceiver(LOOPBACK)) {
            pair(car, store(), null);
            assertTrue(logged("Pair-Setup M6") && logged("Pair-Verify M4"));
            assertEquals(car.id, store().peer().id);
            pair(car, store(), null);
            assertTrue(logged("Pair-Verify M4") && !logged("/pair-setup"));
            CarPlayPairingStore.reset(context, BMW);
            assertNull(store().peer());
            pair(car, store(), null);
            assertTrue(logged("Pair-Setup M6") && logged("Pair-Verify M4"));
            assertNull(car.failure);
        }
    }

    @Test public void wrongSetUpCodeIsRefusedAndNothingIsStored() throws Exception {
        try (BmwCarPlayReceiver car = new BmwCarPlayReceiver(LOOPBACK, 0, "BMW-NBT-EVO-1", "1234")) {
            IOException refused = assertThrows(IOException.class, () -> pair(car, store(), null));
            assertEquals("Peer pairing error=2 at M4", refused.getMessage());
            assertNull(store().peer());
        }
    }

    @Test public void carWithAnotherIdThanTheStoredPairIsRefused() throws Exception {
        try (BmwCarPlayReceiver car = new BmwCarPlayReceiver(LOOPBACK);
             BmwCarPlayReceiver other = new BmwCarPlayReceiver(LOOPBACK, 0, "BMW-NBT-EVO-2", "3939")) {
            pair(car, store(), null);
            IOException refused = assertThrows(IOException.class, () -> pair(other, store(), null));
            assertEquals("Pair-Verify peer identity mismatch", refused.getMessage());
            assertEquals(car.id, store().peer().id);
        }
    }
    @Test public void wireSealsConfigFramesAndKeepAlivesUnderTheStreamKey() throws Exception {
        byte[] shared = new byte[32], avcC = {1, 100, 0, 31, -1}, frame = {0, 0, 0, 2, 0x65, 1};
        shared[0] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TestVideo.Wire wire = new TestVideo.Wire(shared, 42)) {
            wire.configure(out, new TestVideo(1280, 480, 30, avcC));
            wire.frame(out, frame, 0x1234L);
            wire.keepAlive(out);
        }
        byte[] key = PairingCrypto.hkdf("DataStream-Salt42", shared, "DataStream-Output-Encryption-Key");
        ByteBuffer in = ByteBuffer.wrap(out.toByteArray());
        byte[][] plain = new byte[3][];
        int[] opcodes = new int[3];
        for (int i = 0; i < 3; i++) {
            byte[] header = new byte[128];
            in.get(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            byte[] body = new byte[fields.getInt(0)];
            in.get(body);
            opcodes[i] = fields.getShort(4);
            plain[i] = PairingCrypto.aead(false, key, HapTransport.counter(i), header, body);
            if (i == 0) assertEquals(1280f * 480f, fields.getFloat(56) * fields.getFloat(60), 0f);
            if (i == 1) assertEquals(0x1234L, fields.getLong(8));
        }
        assertFalse(in.hasRemaining());
        assertArrayEquals(new int[]{1, 0, 2}, opcodes);
        assertArrayEquals(avcC, plain[0]);
        assertArrayEquals(frame, plain[1]);
        assertEquals(0, plain[2].length);
        // The header is authenticated: a changed timestamp makes the body fail to open.
        byte[] first = Arrays.copyOf(out.toByteArray(), 128 + avcC.length + 16);
        first[8] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> PairingCrypto.aead(false, key, HapTransport.counter(0),
                Arrays.copyOf(first, 128), Arrays.copyOfRange(first, 128, first.length)));
    }
}
