/*
 * Converts an H.264 Annex B stream for length-prefixed storage: split cuts it into NAL units at
 * start codes, frame re-emits them with 4-byte lengths minus SPS and PPS, and config packs those
 * parameter sets into a decoder configuration record.
 */
package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AvcUnits {
    // Length of the Annex B start code at offset (4 or 3), or 0 if none.
    static int start(byte[] data, int offset) {
        // Tested before the three-byte form so that 00 00 00 01 is reported as length 4.
        if (offset + 3 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 1) return 4;
        if (offset + 2 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1) return 3;
        return 0;
    }

    /**
     * Returns units without their start codes, e.g. 00 00 00 01 67 AA 00 00 01 68 BB gives [67 AA]
     * and [68 BB]; bytes before the first start code are skipped.
     */
    static List<byte[]> split(byte[] data) throws IOException {
        if (data.length > 4 * 1024 * 1024) throw new IOException("AVC budget");
        List<byte[]> units = new ArrayList<>();
        int offset = 0;
        while (offset < data.length && start(data, offset) == 0) offset++;
        if (offset == data.length) throw new IOException("AVC Annex B required");
        while (offset < data.length) {
            int code = start(data, offset); if (code == 0) throw new IOException("AVC delimiter");
            int begin = offset + code; offset = begin;
            while (offset < data.length && start(data, offset) == 0) offset++;
            if (offset <= begin) throw new IOException("AVC empty unit");
            units.add(Arrays.copyOfRange(data, begin, offset));
            if (units.size() > 1024) throw new IOException("AVC unit count");
        }
        return units;
    }

    // Converts Annex B to length-prefixed units, dropping SPS (7) and PPS (8).
    static byte[] frame(byte[] annexB) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        for (byte[] unit : split(annexB)) {
            // The NAL type is the low five bits of the first byte; split never yields an empty
            // unit, so unit[0] exists.
            int kind = unit[0] & 0x1f;
            if (kind == 7 || kind == 8) continue;
            stream.writeInt(unit.length); stream.write(unit);
        }
        return output.toByteArray();
    }

    // Builds an AVC decoder configuration record from one SPS and one PPS.
    static byte[] config(byte[] sps, byte[] pps) throws IOException {
        if (sps == null || pps == null || sps.length < 4 || sps.length > 65535 || pps.length > 65535) throw new IOException("AVC parameters missing");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        // Profile, compatibility and level come from SPS bytes 1 to 3, hence the 4-byte minimum;
        // 0xff declares 4-byte lengths, matching frame, and 0xe1 declares one SPS.
        stream.write(new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1});
        // Lengths are written as 16 bits, hence the 65535 caps; the single byte 1 is the PPS
        // count.
        stream.writeShort(sps.length); stream.write(sps); stream.writeByte(1); stream.writeShort(pps.length); stream.write(pps);
        return output.toByteArray();
    }
}
