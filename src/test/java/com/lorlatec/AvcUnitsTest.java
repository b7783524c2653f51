/*
 * Checks AvcUnits on hand-built byte arrays. split cuts a start-code-delimited stream into units
 * and refuses malformed or oversized input. frame turns such a stream into length-prefixed units.
 * config builds a configuration record from two units.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import org.junit.Test;

public class AvcUnitsTest {
    /**
     * Narrows each int to its low byte, so bytes above 127, such as 0xaa, can be written unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test public void frameDropsParameterSetsAndPrefixesLengths() throws IOException {
        byte[] annexB = bytes(9, 0, 0, 0, 1, 0x67, 0xaa, 0, 0, 1, 0x68, 0xbb, 0, 0, 0, 1, 0x65, 1, 2, 0, 0, 1, 0x41, 3);
        // Traced: the 9 before the first start code is dropped, and so are the 0x67 and 0x68
        // units. 0x65 1 2 gets the big-endian length 0,0,0,3, and 0x41 3 gets 0,0,0,2, whether its
        // start code had three bytes or four.
        assertArrayEquals(bytes(0, 0, 0, 3, 0x65, 1, 2, 0, 0, 0, 2, 0x41, 3), AvcUnits.frame(annexB));
    }

    @Test public void splitRefusesMissingStartCodeEmptyUnitsAndTooManyUnits() throws IOException {
        assertThrows(IOException.class, () -> AvcUnits.split(bytes(0x65, 1, 2)));
        // An empty unit between two start codes is refused, and so is a start code with nothing
        // after it.
        assertThrows(IOException.class, () -> AvcUnits.split(bytes(0, 0, 1, 0, 0, 1, 0x65)));
        assertThrows(IOException.class, () -> AvcUnits.split(bytes(0, 0, 1, 0x65, 0, 0, 1)));
        byte[] many = new byte[1025 * 4];
        // Each four-byte group is 0,0,1,0x41, a three-byte start code plus a one-byte unit. 1024
        // groups split into 1024 units, and one more is refused.
        for (int i = 0; i < many.length; i += 4) { many[i + 2] = 1; many[i + 3] = 0x41; }
        assertEquals(1024, AvcUnits.split(java.util.Arrays.copyOf(many, 1024 * 4)).size());
        assertThrows(IOException.class, () -> AvcUnits.split(many));
    }

    @Test public void configRecordCarriesProfileAndBothParameterSets() throws IOException {
        // The expected record is the byte 1, bytes 1 to 3 of the first unit, 0xff and 0xe1, then
        // that unit behind a two-byte length, then the byte 1 and the second unit behind its
        // two-byte length.
        assertArrayEquals(bytes(1, 0x64, 0, 0x28, 0xff, 0xe1, 0, 4, 0x67, 0x64, 0, 0x28, 1, 0, 2, 0x68, 0xee),
                AvcUnits.config(bytes(0x67, 0x64, 0, 0x28), bytes(0x68, 0xee)));
        assertThrows(IOException.class, () -> AvcUnits.config(bytes(0x67, 0x64, 0), bytes(0x68)));
    }
}
