package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Builds and reads the protobuf-style messages of the Android Auto protocol (varints and length-delimited fields). */
final class AaProto {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A varint field; negative values take ten bytes, as two's complement. */
    AaProto number(int field, long value) { varint((long) field << 3); varint(value); return this; }
    AaProto data(int field, byte[] value) { varint((long) field << 3 | 2); varint(value.length); out.write(value, 0, value.length); return this; }
    AaProto text(int field, String value) { return data(field, value.getBytes(StandardCharsets.UTF_8)); }
    byte[] bytes() { return out.toByteArray(); }
    private void varint(long value) { while ((value & ~0x7fL) != 0) { out.write((int) (value & 0x7f) | 0x80); value >>>= 7; } out.write((int) value); }

    /** The last varint value of field in msg, or fallback when it has none; wire types 0, 1, 2 and 5 are skipped over. */
    static long number(byte[] msg, int field, long fallback) throws IOException {
        int[] at = {0}; long result = fallback;
        while (at[0] < msg.length) {
            long key = varint(msg, at); int wire = (int) (key & 7);
            if (wire == 0) { long value = varint(msg, at); if (key >>> 3 == field) result = value; continue; }
            long skip = wire == 1 ? 8 : wire == 5 ? 4 : wire == 2 ? varint(msg, at) : -1;
            if (skip < 0 || skip > msg.length - at[0]) throw new IOException("AA proto field " + (key >>> 3) + " wire type " + wire);
            at[0] += (int) skip;
        }
        return result;
    }
    private static long varint(byte[] msg, int[] at) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            if (at[0] >= msg.length) throw new IOException("AA proto truncated");
            int b = msg[at[0]++] & 0xff; value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("AA proto varint too long");
    }
}
