/*
 * Tests three wire formats. For pairing TLV8 it checks fragmenting and joining values, plus
 * refusal of repeated types, truncated input, the wrong state and peer error fields. For RTSP it
 * writes frames and reads them back one at a time, then checks that duplicate headers, short
 * bodies and unsafe outgoing headers are refused. For binary plists it round-trips a nested map
 * through PlistWriter and BinaryPlist and rejects cyclic or damaged input.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** Pairing TLV8, RTSP framing and binary plists. */
public class WireFormatsTest {
    /**
     * ISO-8859-1 maps each character to one byte, so these strings become raw bytes.
     */
    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    @Test public void tlvSplitsLongValuesAndJoinsThemBack() throws IOException {
        byte[] value = new byte[384];
        for (int i = 0; i < value.length; i++) value[i] = (byte) i;
        // A 384-byte value is split into fragments of 255 and 129 bytes with a 2-byte header each,
        // giving 388. The state field adds 3 bytes and the empty field adds 2.
        byte[] message = PairingTlv.message(3, PairingTlv.field(9, value), PairingTlv.field(1, new byte[0]));
        assertEquals(3 + 388 + 2, message.length);
        // Bytes 0 to 2 hold the state field and byte 3 holds type 9, so byte 4 is the first
        // fragment's length, 255.
        assertEquals((byte) 255, message[4]);
        // The state call checks that the message's state is 3 and returns the joined fields.
        Map<Integer, byte[]> tlv = PairingTlv.state(message, 3);
        assertArrayEquals(value, PairingTlv.need(tlv, 9, 384));
        // A length of -1 is accepted here for the empty field. A wrong explicit length, such as
        // 383, throws.
        assertEquals(0, PairingTlv.need(tlv, 1, -1).length);
        assertThrows(IOException.class, () -> PairingTlv.need(tlv, 9, 383));
    }

    @Test public void tlvRefusesRepeatsTruncationWrongStateAndPeerErrors() throws IOException {
        // Type 1 appears again after a type 2 field, so its second entry is not a continuation and
        // is refused as a repeat.
        assertThrows(IOException.class, () -> PairingTlv.decode(new byte[]{1, 1, 5, 2, 0, 1, 1, 6}));
        // The field declares 3 bytes but only 1 follows.
        assertThrows(IOException.class, () -> PairingTlv.decode(new byte[]{1, 3, 5}));
        // The message carries state 2, but state 4 is expected.
        assertThrows(IOException.class, () -> PairingTlv.state(PairingTlv.message(2), 4));
        // A field of type 7 is reported as a peer error, and its value appears as error=2 in the
        // message.
        IOException peer = assertThrows(IOException.class, () -> PairingTlv.state(PairingTlv.message(4, PairingTlv.field(7, new byte[]{2})), 4));
        assertTrue(peer.getMessage().contains("error=2"));
    }

    @Test public void rtspRequestsReadBackOneFrameAtATime() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // This request passes true and one extra Session header. Its frame is the one read back
        // carrying x-apple-hkp 2.
        Rtsp.request(wire, "SETUP", "rtsp://10.0.0.2/1", 7, "application/x-apple-binary-plist", ascii("abc"), true, Collections.singletonMap("Session", "1"));
        Rtsp.request(wire, "RECORD", "rtsp://10.0.0.2/1", 8, "text/plain", new byte[0], false);
        ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());
        // Read headers are keyed by lower-case name, so CSeq and Session come back as cseq and
        // session.
        Rtsp.Frame setup = Rtsp.read(in);
        assertEquals("SETUP rtsp://10.0.0.2/1 RTSP/1.0", setup.line);
        assertEquals("7", setup.headers.get("cseq"));
        assertEquals("2", setup.headers.get("x-apple-hkp"));
        assertEquals("1", setup.headers.get("session"));
        assertArrayEquals(ascii("abc"), setup.body);
        Rtsp.Frame record = Rtsp.read(in);
        assertEquals("8", record.headers.get("cseq"));
        assertEquals(0, record.body.length);
        // Once both frames are consumed, the empty stream gives EOFException rather than a parse
        // error.
        assertThrows(EOFException.class, () -> Rtsp.read(in));
    }

    @Test public void rtspRefusesDuplicateHeadersShortBodiesAndUnsafeOutgoingHeaders() {
        // CSeq and cseq count as the same header, so the second one is a duplicate.
        assertThrows(IOException.class, () -> Rtsp.read(new ByteArrayInputStream(ascii("GET / RTSP/1.0\r\nCSeq: 1\r\ncseq: 2\r\n\r\n"))));
        // Content-Length promises 4 body bytes, but only 2 remain.
        assertThrows(EOFException.class, () -> Rtsp.read(new ByteArrayInputStream(ascii("GET / RTSP/1.0\r\nContent-Length: 4\r\n\r\nab"))));
        // A CR LF inside an extra header value would start a new header line, so it is refused.
        assertThrows(IOException.class, () -> Rtsp.request(new ByteArrayOutputStream(), "GET", "/", 1, "t", new byte[0], false, Collections.singletonMap("Session", "1\r\nX: y")));
        // The Host header is refused when it is passed as an extra header.
        assertThrows(IOException.class, () -> Rtsp.request(new ByteArrayOutputStream(), "GET", "/", 1, "t", new byte[0], false, Collections.singletonMap("Host", "car")));
    }

    @Test public void rtspResponseEchoesVersionAndNamesOnlyKnownCodes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rtsp.response(out, "HTTP/1.1", null, 501);
        // The response echoes the given version, adds the reason phrase for 501, and always sends
        // Content-Length 0 with no body.
        assertEquals("HTTP/1.1 501 Not Implemented\r\nContent-Length: 0\r\n\r\n", out.toString("US-ASCII"));
        // A version other than RTSP or HTTP, here SIP/2.0, is refused.
        assertThrows(IOException.class, () -> Rtsp.response(new ByteArrayOutputStream(), "SIP/2.0", "1", 200));
    }

    @Test public void plistRoundTripKeepsEveryWrittenType() throws IOException {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("flag", false);
        inner.put("data", new byte[]{1, 2, 3});
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < 20; i++) list.add(i);
        // A LinkedHashMap keeps insertion order, so the key order read back can be compared as a
        // list.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("name", "a string longer than fifteen");
        root.put("title", "Ключ");
        // The integer does not fit in 32 bits and is negative.
        root.put("big", -5_000_000_000L);
        root.put("yes", true);
        root.put("list", list);
        root.put("inner", inner);
        Map<?, ?> back = (Map<?, ?>) BinaryPlist.read(PlistWriter.write(root));
        assertEquals(Arrays.asList("name", "title", "big", "yes", "list", "inner"), new ArrayList<>(back.keySet()));
        assertEquals("a string longer than fifteen", back.get("name"));
        assertEquals("Ключ", back.get("title"));
        // Integers read back as BigInteger, both this one and the list entries.
        assertEquals(BigInteger.valueOf(-5_000_000_000L), back.get("big"));
        assertEquals(true, back.get("yes"));
        assertEquals(20, ((List<?>) back.get("list")).size());
        assertEquals(BigInteger.valueOf(19), ((List<?>) back.get("list")).get(19));
        Map<?, ?> innerBack = (Map<?, ?>) back.get("inner");
        assertEquals(false, innerBack.get("flag"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) innerBack.get("data"));
    }

    @Test public void plistRefusesCyclesAndDamagedInput() throws IOException {
        List<Object> self = new ArrayList<>();
        self.add(self);
        // PlistWriter must spot the self-reference instead of recursing without end.
        assertEquals("Cyclic plist input", assertThrows(IOException.class, () -> PlistWriter.write(self)).getMessage());
        // One array (marker a1) whose only element is itself: offset size 1, ref size 1.
        byte[] cyclic = new byte[43];
        System.arraycopy(ascii("bplist00"), 0, cyclic, 0, 8);
        cyclic[8] = (byte) 0xa1; cyclic[10] = 8;
        cyclic[11 + 6] = 1; cyclic[11 + 7] = 1; cyclic[11 + 15] = 1; cyclic[11 + 31] = 10;
        // The reader must detect that the object refers to itself and fail with its own message.
        IOException cycle = assertThrows(IOException.class, () -> BinaryPlist.read(cyclic));
        assertEquals("Cyclic plist", cycle.getMessage());
        byte[] good = PlistWriter.write(Collections.singletonMap("k", "v"));
        byte[] badTable = good.clone();
        // The final byte of a valid plist is rewritten to the length minus 33, one byte before the
        // last 32, and the reader must refuse the damaged input.
        badTable[badTable.length - 1] = (byte) (badTable.length - 33);
        assertThrows(IOException.class, () -> BinaryPlist.read(badTable));
    }
}
