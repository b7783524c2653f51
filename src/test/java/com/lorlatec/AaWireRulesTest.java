/*
 * Covers the wire layer: AaProto field encoding and lookup, AaFraming's single-frame read, and its
 * per-channel reassembly of fragments. Flags 11 mark a whole message, 9 a first fragment, 8 a
 * middle one and 10 the last one. Only first fragments carry a total length, which bounds the
 * joined body.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import org.junit.Test;

public class AaWireRulesTest {
    @Test public void protoVarintsKeepNegativesTakeTheLastRepeatAndSkipOtherWireTypes() throws IOException {
        byte[] negative = new AaProto().number(1, -1).bytes();
        // -1 is written as a 10-byte varint after a 1-byte tag, 11 bytes in all, and reads back as
        // -1.
        assertEquals(11, negative.length);
        assertEquals(-1, AaProto.number(negative, 1, 0));
        // When a field repeats, the last value (300) wins.
        assertEquals(300, AaProto.number(new AaProto().number(2, 7).number(2, 300).bytes(), 2, 0));
        // Field 1 is fixed64 (tag 0x09), field 2 fixed32 (0x15), field 3 length-delimited holding
        // 0x18 5, and field 4 the varint 42.
        byte[] mixed = {0x09, 1, 2, 3, 4, 5, 6, 7, 8, 0x15, 1, 2, 3, 4, 0x1a, 2, 0x18, 5, 0x20, 42};
        assertEquals(42, AaProto.number(mixed, 4, -1));
        // Field 3 is not a varint, so the default -1 comes back and the embedded 0x18 5 is not
        // taken as field 3.
        assertEquals(-1, AaProto.number(mixed, 3, -1));
        assertEquals(9, AaProto.number(new AaProto().text(1, "ы").data(2, new byte[]{8, 1}).number(3, 9).bytes(), 3, 0));
        // A declared length of 5 with 1 byte left, wire type 3 (tag 0x0b) and a varint cut off
        // after 0x80 all throw.
        assertThrows(IOException.class, () -> AaProto.number(new byte[]{0x1a, 5, 1}, 1, 0));
        assertThrows(IOException.class, () -> AaProto.number(new byte[]{0x0b}, 1, 0));
        assertThrows(IOException.class, () -> AaProto.number(new byte[]{0x08, (byte) 0x80}, 1, 0));
    }

    @Test public void framesCarryTheTotalOnFirstFragmentsAndReadNoFurther() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AaFraming.write(out, 2, 0x0b, AaFraming.message(0x8004, new byte[]{8, 1}));
        // A raw first fragment: channel 5, flags 9, body length 1, total 3, body 7.
        out.write(new byte[]{5, 9, 0, 1, 0, 0, 0, 3, 7});
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        AaFraming.Frame whole = AaFraming.read(in);
        assertEquals(2, whole.channel); assertEquals(0x0b, whole.flags); assertEquals(0x8004, AaFraming.type(whole.body));
        // Exactly 9 bytes remain, so reading the first frame took nothing beyond its own end.
        assertEquals(9, in.available());
        AaFraming.Frame first = AaFraming.read(in);
        assertEquals(3, first.total); assertArrayEquals(new byte[]{7}, first.body);
        // The stream is empty after the two frames, so a third read throws EOFException.
        assertThrows(EOFException.class, () -> AaFraming.read(in));
    }

    @Test public void reassemblyJoinsFragmentsPerChannelAndRefusesStraysSecondFirstsAndOverruns() throws IOException {
        AaFraming fragments = new AaFraming();
        // Channel 2 starts with total 5; the middle fragment adds 3 and the last adds 4 and 5,
        // returning all 5 bytes, while a whole frame on channel 4 comes back at once.
        assertNull(fragments.accept(new AaFraming.Frame(2, 9, 5, null), new byte[]{1, 2}));
        assertArrayEquals(new byte[]{9}, fragments.accept(new AaFraming.Frame(4, 11, 0, null), new byte[]{9}));
        assertNull(fragments.accept(new AaFraming.Frame(2, 8, 0, null), new byte[]{3}));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, fragments.accept(new AaFraming.Frame(2, 10, 0, null), new byte[]{4, 5}));
        // With no open message on channel 2, a middle or last fragment is refused.
        assertThrows(IOException.class, () -> fragments.accept(new AaFraming.Frame(2, 8, 0, null), new byte[]{1}));
        assertThrows(IOException.class, () -> fragments.accept(new AaFraming.Frame(2, 10, 0, null), new byte[]{1}));
        fragments.accept(new AaFraming.Frame(3, 9, 4, null), new byte[]{1});
        // A second first fragment while channel 3 is still open is refused.
        assertThrows(IOException.class, () -> fragments.accept(new AaFraming.Frame(3, 9, 4, null), new byte[]{1}));
        fragments.accept(new AaFraming.Frame(5, 9, 2, null), new byte[]{1});
        // 1 + 2 bytes exceed channel 5's declared total of 2.
        assertThrows(IOException.class, () -> fragments.accept(new AaFraming.Frame(5, 10, 0, null), new byte[]{2, 3}));
        assertThrows(IOException.class, () -> fragments.accept(new AaFraming.Frame(6, 9, AaFraming.LIMIT + 1, null), new byte[]{1}));
    }
}
