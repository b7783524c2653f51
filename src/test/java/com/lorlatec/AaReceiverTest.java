/*
 * Runs AaReceiver against sockets on the loopback address and checks a whole session, a rejected
 * version and the retry timing of the version exchange. The first test collects every video unit,
 * sums PCM bytes per channel and records AaServerCheck's result from inside the unit callback, so
 * the shared static status is checked both during and after a session. The second test answers the
 * version request from a bare ServerSocket with a twelve-byte reply that the receiver logs as a
 * rejected version. The last two run AaVersionExchange directly on a connected socket pair with
 * short Timing values.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class AaReceiverTest {
    /**
     * Synchronized because the session thread and the callbacks append while the test thread reads
     * it; the joined log is the failure message when the session hangs.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Test public void bmwSessionCarriesVideoPcmAndTouchFromVersionToShutdown() throws Exception {
        List<byte[]> units = Collections.synchronizedList(new ArrayList<>());
        List<AaServerCheck.Result> during = Collections.synchronizedList(new ArrayList<>());
        int[] pcm = new int[6];
        // The counts asserted below (31 video acks, 31 × 1920 and 31 × 320 PCM bytes, 31 audio
        // acks per channel) all follow the 31 given to frames.
        try (AaHeadUnitServer phone = new AaHeadUnitServer(0).frames(31, 5).awaitInputs(1).start()) {
            // Each unit is stored together with the AaServerCheck result at that moment, so the
            // test can later require ACTIVE for every unit delivered mid-session.
            AaReceiver receiver = new AaReceiver(log::add, (unit, at, key) -> { units.add(unit); during.add(AaServerCheck.check()); },
                    phone.port(), null, (channel, data) -> { synchronized (pcm) { pcm[channel] += data.length; } }, new AaReceiver.Microphone() {
                        // Every poll hands over 320 zero bytes; the phone must receive at least 4
                        // microphone packets from this.
                        public void open() {} public byte[] poll() { return new byte[320]; } public void close() {}
                    }).bmwVideo();
            // The session runs on its own thread so that this thread can keep calling touch while
            // it is live.
            Thread session = new Thread(receiver::run); session.start();
            long deadline = System.currentTimeMillis() + 10_000;
            while (!receiver.touch(640, 700, 0) && System.currentTimeMillis() < deadline) Thread.sleep(5);
            session.join(20_000);
            // A thread still alive after 20 s means the session never shut down; the receiver's
            // log becomes the failure message.
            assertFalse(String.join("\n", log), session.isAlive());
            while (phone.sessions() == 0 && System.currentTimeMillis() < deadline + 15_000) Thread.sleep(5); // the stand-in counts a session once it has closed it
            assertEquals(phone.report(), 1, phone.sessions());
            // 32 units are one unit whose byte 4 is 0x67 followed by 31 frames of 40,000 bytes
            // each.
            assertEquals(32, units.size());
            assertEquals(0x67, units.get(0)[4]);
            assertEquals(40_000, units.get(1).length);
            assertEquals(31, phone.videoAcks());
            assertEquals(31 * 1920, pcm[4]); assertEquals(31 * 320, pcm[5]);
            assertEquals(31, phone.audioAcks(4)); assertEquals(31, phone.audioAcks(5));
            assertArrayEquals(new int[]{640, 479, 0}, phone.touches().get(0));
            assertEquals(1, phone.count(0, 16));
            assertTrue(phone.report(), phone.microphonePackets() >= 4);
            assertTrue(during.stream().allMatch(AaServerCheck.Result.ACTIVE::equals));
            // After the session ends with a version response, the shared status drops from ACTIVE
            // to AVAILABLE.
            assertEquals(AaServerCheck.Result.AVAILABLE, AaServerCheck.check());
        }
    }

    @Test public void rejectedVersionEndsBeforeTlsAndMarksTheServerUnavailable() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread phone = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The 10-byte version request is read before the reply is written, so the
                    // reply answers it rather than arriving early.
                    InputStream in = socket.getInputStream(); in.readNBytes(10);
                    socket.getOutputStream().write(new byte[]{0, 3, 0, 8, 0, 2, 0, 2, 0, 0, 0, 0});
                    // Blocks until the receiver closes its end, keeping the socket open while the
                    // rejection is handled.
                    in.read();
                } catch (Exception ignored) {}
            });
            phone.start();
            new AaReceiver(log::add, (unit, at, key) -> {}, server.getLocalPort(), null).bmwVideo().run();
            phone.join(5000);
        }
        // The stop line names the stage, and no "AA TLS:" line may follow, so the session ends
        // before TLS starts.
        assertTrue(log.contains("AA: остановка; stage=version; IOException: AA version rejected"));
        assertFalse(log.stream().anyMatch(line -> line.startsWith("AA TLS:")));
        assertEquals(AaServerCheck.Result.UNAVAILABLE, AaServerCheck.check());
    }

    @Test public void versionExchangeRetriesThenReportsNoResponse() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort()); Socket phone = server.accept()) {
            AaVersionExchange exchange = new AaVersionExchange(log::add, () -> false, new AaVersionExchange.Timing(2, 50, 200));
            // The phone never answers, so both attempts time out and the failure reason is
            // "no-response".
            AaVersionExchange.Failure failure = org.junit.Assert.assertThrows(AaVersionExchange.Failure.class, () -> exchange.run(client));
            assertEquals("no-response", failure.reason);
            byte[] sent = phone.getInputStream().readNBytes(20);
            // Bytes 10 to 19 equal REQUEST, which shows the request was written a second time
            // before the exchange gave up.
            assertArrayEquals(AaVersionExchange.REQUEST, java.util.Arrays.copyOfRange(sent, 10, 20));
        }
    }

    @Test public void versionResponseAfterTheLastRetryWaitIsStillTaken() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort()); Socket phone = server.accept()) {
            Thread late = new Thread(() -> {
                try {
                    phone.getInputStream().readNBytes(20);
                    // The reply comes 250 ms after both requests have been read, after the last
                    // retry wait, and run must still return it as a type-2 message.
                    Thread.sleep(250);
                    phone.getOutputStream().write(new byte[]{0, 3, 0, 8, 0, 2, 0, 1, 0, 2, 0, 0});
                } catch (Exception ignored) {}
            });
            late.start();
            assertEquals(2, AaFraming.type(new AaVersionExchange(log::add, () -> false, new AaVersionExchange.Timing(2, 100, 1000)).run(client).body));
        }
    }
}
