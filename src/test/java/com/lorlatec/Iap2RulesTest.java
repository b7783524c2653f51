/*
 * Checks iAP2 rules one piece at a time with no transport. It covers parsing and proposing link
 * parameters, the counter-proposal rounds, trust and signature checks on the car's certificate,
 * DER encoding of ECDSA signatures, Wi-Fi settings, external-accessory sessions and the phase
 * timeout. Iap2Session is driven by feeding whole frames at a chosen clock time and reading the
 * frames it hands to its sender. Iap2Trust.testAnchors is static and is reset in a finally block,
 * so the other tests see the normal anchors.
 */
package com.lorlatec;

import static com.lorlatec.BmwIap2Car.text;
import static com.lorlatec.Iap2Authentication.parameterBytes;
import static com.lorlatec.Iap2Session.frame;
import static com.lorlatec.PairingCrypto.cat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** iAP2 rules: link parameters and their negotiation, the car's certificate and signature, Wi-Fi settings, external-accessory sessions, phase timeout. */
public class Iap2RulesTest {
    private static final byte[] NO_PAYLOAD = new byte[0];

    /**
     * Feeds all bytes at clock time 0.
     */
    private static void feed(Iap2Session session, byte[] bytes) throws IOException { session.feed(bytes, bytes.length, 0); }
    /**
     * Strips the 9-byte header and the final byte, leaving the payload.
     */
    private static byte[] payload(byte[] frame) { return Arrays.copyOfRange(frame, 9, frame.length - 1); }

    @Test public void linkParametersRoundTripAndRefuseMalformedSessionLists() throws IOException {
        // After a 10-byte head come 3-byte session entries: id, type and version. LINK gives
        // session 10 type 0, read as the control session, and session 11 type 1 version 1.
        Iap2LinkParameters link = Iap2LinkParameters.parse(BmwIap2Car.LINK);
        assertArrayEquals(BmwIap2Car.LINK, link.encode());
        assertEquals(65535, link.maximum); assertEquals(1500, link.retryMs); assertEquals(30, link.maxRetries);
        assertEquals(10, link.controlId); assertEquals(1, link.controlVersion);
        assertEquals(1, link.typeOf(11)); assertEquals(1, link.versionOf(11)); assertEquals(-1, link.typeOf(12));
        // The phone keeps one packet in flight, at most 4096 bytes, and ACKs every packet over Bluetooth.
        assertArrayEquals(new byte[] {1, 1, 0x10, 0, 0x05, (byte) 0xDC, 0, 73, 30, 0, 10, 0, 1, 11, 1, 1}, link.phoneProposal(false).encode());
        // With true, only byte 9, the one before the first session entry, is checked; it becomes
        // 3.
        assertEquals(3, link.phoneProposal(true).encode()[9]);
        byte[] head = Arrays.copyOf(BmwIap2Car.LINK, 10);
        // Refused in turn: no session of type 0, two sessions of type 0, id 10 twice, type 3, a
        // list cut short at 15 bytes, and no sessions at all.
        assertThrows(IOException.class, () -> Iap2LinkParameters.parse(cat(head, new byte[] {11, 1, 1})));
        assertThrows(IOException.class, () -> Iap2LinkParameters.parse(cat(head, new byte[] {10, 0, 1, 11, 0, 1})));
        assertThrows(IOException.class, () -> Iap2LinkParameters.parse(cat(head, new byte[] {10, 0, 1, 10, 1, 1})));
        assertThrows(IOException.class, () -> Iap2LinkParameters.parse(cat(head, new byte[] {10, 0, 1, 11, 3, 1})));
        assertThrows(IOException.class, () -> Iap2LinkParameters.parse(Arrays.copyOf(BmwIap2Car.LINK, 15)));
        assertThrows(IOException.class, () -> Iap2LinkParameters.parse(head));
    }

    @Test public void counterProposalsAreAnsweredFromTheCarsLatestOfferUpToFourRounds() throws IOException {
        List<byte[]> sent = new ArrayList<>();
        // The third argument is the phone's first sequence number: its offer goes out as 100, the
        // answer as 101 and the first control frame as 102.
        Iap2Session session = new Iap2Session(sent::add, line -> { }, 100, 0);
        feed(session, Iap2Session.DETECT);
        feed(session, frame(0x80, 7, 0, 0, BmwIap2Car.LINK));
        byte[] offer = sent.get(sent.size() - 1);
        // Byte 4 is the control byte, 5 the sequence and 6 the acknowledged sequence. The offer at
        // 100 acknowledges the car's 7.
        assertEquals(0xC0, offer[4] & 255); assertEquals(100, offer[5] & 255); assertEquals(7, offer[6] & 255);
        // The car counters with 512-byte packets and control session 20 at version 2.
        byte[] counter = frame(0xC0, 8, 100, 0, new byte[] {1, 2, 2, 0, 0x05, (byte) 0xDC, 0, 73, 30, 3, 20, 0, 2});
        feed(session, counter);
        byte[] second = sent.get(sent.size() - 1);
        assertEquals(101, second[5] & 255); assertEquals(8, second[6] & 255);
        // The answer takes the car's packet size and session list, but keeps its own values at
        // bytes 1 and 9.
        assertArrayEquals(new byte[] {1, 1, 2, 0, 0x05, (byte) 0xDC, 0, 73, 30, 0, 20, 0, 2}, payload(second));
        feed(session, counter);
        // The same counter again gets the same frame back, with no new sequence number.
        assertArrayEquals(second, sent.get(sent.size() - 1));
        // The car's ACK of that offer opens its control session; version 2 asks for identification first.
        feed(session, frame(0x40, 8, 101, 0, NO_PAYLOAD));
        byte[] first = sent.get(sent.size() - 1);
        // Byte 7 is the session id, so the first control frame goes to the car's session 20 with
        // sequence 102.
        assertEquals(20, first[7]); assertEquals(102, first[5] & 255);
        assertArrayEquals(Iap2AuxSessions.controlMessage(0x1D00, NO_PAYLOAD), payload(first));

        Iap2Session stubborn = new Iap2Session(bytes -> { }, line -> { }, 100, 0);
        feed(stubborn, Iap2Session.DETECT);
        feed(stubborn, frame(0x80, 7, 0, 0, BmwIap2Car.LINK));
        // Three counters with sequences 8 to 10 are answered. Each differs at byte 5, so none is a
        // repeat.
        for (int round = 0; round < 3; round++) feed(stubborn, frame(0xC0, 8 + round, 100 + round, 0, new byte[] {1, 2, 2, 0, 0, (byte) (100 + round), 0, 73, 30, 3, 20, 0, 2}));
        // The fourth counter exceeds the limit and ends negotiation with an IOException.
        IOException limit = assertThrows(IOException.class, () -> feed(stubborn, frame(0xC0, 11, 103, 0, BmwIap2Car.LINK)));
        assertTrue(limit.getMessage().startsWith("Negotiation limit"));
    }

    @Test public void certificateMustComeFromAnAnchoredCaAndTheSignatureMustCoverTheChallenge() throws Exception {
        BmwIap2Car.Authority car = new BmwIap2Car.Authority(), stranger = new BmwIap2Car.Authority();
        Iap2Trust.testAnchors = Collections.singletonList(car.ca);
        try {
            Iap2Authentication authentication = new Iap2Authentication();
            // A leaf from an unanchored authority is refused before any challenge is issued.
            IOException untrusted = assertThrows(IOException.class, () -> authentication.certificate(Iap2Authentication.parameterBytes(stranger.leaf.getEncoded())));
            assertTrue(untrusted.getMessage().contains("Untrusted accessory certificate"));
            byte[] challenge = authentication.certificate(Iap2Authentication.parameterBytes(car.leaf.getEncoded()));
            assertEquals(20, challenge.length);
            assertThrows(IOException.class, () -> authentication.response(Iap2Authentication.parameterBytes(stranger.sign(challenge))));
            // A new certificate issues a new challenge, so a signature over the earlier one is
            // refused.
            authentication.certificate(Iap2Authentication.parameterBytes(car.leaf.getEncoded()));
            assertThrows(IOException.class, () -> authentication.response(Iap2Authentication.parameterBytes(car.sign(challenge))));
            byte[] last = authentication.certificate(Iap2Authentication.parameterBytes(car.leaf.getEncoded()));
            authentication.response(Iap2Authentication.parameterBytes(car.sign(last)));
            // A challenge answers once; the same signature a second time is refused.
            assertThrows(IOException.class, () -> authentication.response(Iap2Authentication.parameterBytes(car.sign(last))));
        } finally { Iap2Trust.testAnchors = null; }
    }

    @Test public void ecdsaDerPadsHighScalarsTrimsLeadingZerosAndRefusesOutOfRange() throws IOException {
        BigInteger order = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
        byte[] raw = new byte[64];
        // r begins with 0x80 and ends with 1; s is 5. The expected DER pads r with a zero byte, so
        // 0x21 = 33, and trims s to one byte. The sequence length is 0x26 = 38, that is 35 plus 3.
        raw[0] = (byte) 0x80; raw[31] = 1; raw[63] = 5;
        assertArrayEquals(cat(new byte[] {0x30, 0x26, 2, 0x21, 0}, Arrays.copyOf(raw, 32), new byte[] {2, 1, 5}), Iap2Authentication.ecdsaDer(raw, order));
        byte[] zero = raw.clone(); zero[63] = 0;
        // Refused: s of zero, r above the order passed in, and input that is not 64 bytes.
        assertThrows(IOException.class, () -> Iap2Authentication.ecdsaDer(zero, order));
        byte[] large = raw.clone(); Arrays.fill(large, 0, 32, (byte) 0xFF);
        assertThrows(IOException.class, () -> Iap2Authentication.ecdsaDer(large, order));
        assertThrows(IOException.class, () -> Iap2Authentication.ecdsaDer(Arrays.copyOf(raw, 63), order));
    }

    @Test public void wifiConfigurationNeedsAnSsidOfOneTo32Bytes() {
        // Parameter 1 alone, with no parameter 0, is refused. An SSID of 0 or 33 bytes is refused
        // too.
        byte[] passphrase = parameterBytes(1, text("s3cret-pass"));
        assertThrows(IOException.class, () -> Iap2WifiConfiguration.parse(passphrase));
        assertThrows(IOException.class, () -> Iap2WifiConfiguration.parse(cat(parameterBytes(0, text("")), passphrase)));
        assertThrows(IOException.class, () -> Iap2WifiConfiguration.parse(cat(parameterBytes(0, text("B".repeat(33))), passphrase)));
    }

    @Test public void externalAccessoryDataIsStoppedUnlessItsSessionWasStarted() throws IOException {
        List<byte[]> sent = new ArrayList<>();
        Iap2AuxSessions aux = new Iap2AuxSessions(10, (session, payload) -> sent.add(cat(new byte[] {(byte) session}, payload)), line -> { });
        // The data starts with session id 0,5. The expected reply is a stop for that id on control
        // session 10.
        byte[] data = {0, 5, 1, 2, 3}, stop = cat(new byte[] {10}, Iap2AuxSessions.controlMessage(0xEA01, parameterBytes(0, (byte) 0, (byte) 5)));
        aux.external(data);
        assertEquals(1, sent.size()); assertArrayEquals(stop, sent.get(0));
        // After the car starts session 5, its data is accepted silently. After the car stops it,
        // data draws a stop again.
        aux.externalControl(0xEA00, cat(parameterBytes(0, (byte) 1), parameterBytes(1, (byte) 0, (byte) 5)));
        aux.external(data);
        assertEquals(1, sent.size());
        aux.externalControl(0xEA01, parameterBytes(0, (byte) 0, (byte) 5));
        aux.external(data);
        assertEquals(2, sent.size()); assertArrayEquals(stop, sent.get(1));
    }

    @Test public void aStalledPhaseTimesOutAfter20Seconds() throws IOException {
        Iap2Session session = new Iap2Session(bytes -> { }, line -> { }, 0, 0);
        // The phase starts at 5 000 ms. 25 000 ms is exactly 20 s later and passes; 1 ms more
        // throws.
        session.feed(Iap2Session.DETECT, 6, 5_000);
        session.tick(25_000);
        IOException timeout = assertThrows(IOException.class, () -> session.tick(25_001));
        assertTrue(timeout.getMessage().startsWith("iAP2 phase timeout"));
    }
}
