/*
 * The screen stream's source and framing. A TestVideo holds the AVC configuration record, the size,
 * the frame rate and length-prefixed frames; it is built either from an Annex-B clip (SPS/PPS and
 * access units, size read from the SPS) or from a live source's configuration. Wire writes the
 * stream: each message is a 128-byte header (u32 LE body size, u16 LE opcode 0 frame / 1 config /
 * 2 keep-alive, u64 LE NTP timestamp; a config also carries the size as float LE at 56 and 60)
 * followed by a ChaCha20-Poly1305 body keyed for the stream connection, with the header as AAD.
 */
package com.lorlatec;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Screen stream configuration and frames, and the encrypted wire that carries them. */
public final class TestVideo {
    /** Supplies an Annex-B H.264 clip. */
    public interface Source { byte[] open() throws Exception; }

    final int width;
    final int height;
    final int fps;
    final byte[] avcC;
    final List<byte[]> frames = new ArrayList<>();

    public TestVideo(int width, int height, int fps, byte[] avcC) {
        this.width = width; this.height = height; this.fps = fps; this.avcC = avcC;
    }

    /** Splits the clip into access units; a new one starts at a delimiter or at a first slice. */
    public TestVideo(byte[] clip) throws IOException {
        byte[] sps = null, pps = null;
        List<byte[]> unit = new ArrayList<>();
        boolean slice = false;
        for (byte[] nal : AvcUnits.split(clip)) {
            int kind = nal[0] & 0x1f;
            if (kind == 7 && sps == null) sps = nal;
            if (kind == 8 && pps == null) pps = nal;
            boolean vcl = kind == 1 || kind == 5;
            // first_mb_in_slice is ue(v): a leading 1 bit means 0, the first slice of a picture.
            if (slice && (kind == 9 || vcl && nal.length > 1 && (nal[1] & 0x80) != 0)) { frame(unit); unit.clear(); slice = false; }
            unit.add(nal); slice |= vcl;
        }
        if (slice) frame(unit);
        if (frames.isEmpty()) throw new IOException("Test clip has no frames");
        avcC = AvcUnits.config(sps, pps);
        int[] size = size(sps);
        width = size[0]; height = size[1]; fps = 30;
    }

    private void frame(List<byte[]> nals) throws IOException {
        java.io.ByteArrayOutputStream annexB = new java.io.ByteArrayOutputStream();
        for (byte[] nal : nals) { annexB.write(new byte[]{0, 0, 0, 1}); annexB.write(nal); }
        byte[] frame = AvcUnits.frame(annexB.toByteArray());
        if (frame.length > 0) frames.add(frame);
    }

    /** Width and height of the cropped picture that an SPS describes. */
    static int[] size(byte[] sps) throws IOException {
        Bits bits = new Bits(sps);
        int profile = bits.read(8); bits.read(16); bits.ue();
        int chroma = 1;
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138
                || profile == 139 || profile == 134 || profile == 135) {
            chroma = bits.ue(); if (chroma == 3) bits.read(1);
            bits.ue(); bits.ue(); bits.read(1);
            if (bits.read(1) == 1) for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                if (bits.read(1) == 0) continue;
                for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                    next = (last + bits.se() + 256) % 256; if (next != 0) last = next;
                }
            }
        }
        bits.ue();
        int order = bits.ue();
        if (order == 0) bits.ue();
        else if (order == 1) { bits.read(1); bits.se(); bits.se(); for (int n = bits.ue(); n > 0; n--) bits.se(); }
        bits.ue(); bits.read(1);
        int widthMbs = bits.ue() + 1, heightUnits = bits.ue() + 1, frameOnly = bits.read(1);
        if (frameOnly == 0) bits.read(1);
        bits.read(1);
        int left = 0, right = 0, top = 0, bottom = 0;
        if (bits.read(1) == 1) { left = bits.ue(); right = bits.ue(); top = bits.ue(); bottom = bits.ue(); }
        int cropX = chroma == 0 || chroma == 3 ? 1 : 2, cropY = (chroma == 1 ? 2 : 1) * (2 - frameOnly);
        return new int[]{widthMbs * 16 - cropX * (left + right),
                (2 - frameOnly) * heightUnits * 16 - cropY * (top + bottom)};
    }

    /** Exp-Golomb reader over an RBSP, skipping emulation prevention bytes. */
    private static final class Bits {
        private final byte[] data; private int bit = 8, zeros;
        Bits(byte[] nal) { data = nal; }
        int read(int count) throws IOException {
            int value = 0;
            for (int i = 0; i < count; i++) {
                if (bit >= data.length * 8) throw new IOException("SPS truncated");
                int b = data[bit / 8] & 0xff;
                if (bit % 8 == 0) {
                    if (zeros >= 2 && b == 3) { bit += 8; zeros = 0; i--; continue; }
                    zeros = b == 0 ? zeros + 1 : 0;
                }
                value = value << 1 | (b >> (7 - bit % 8)) & 1; bit++;
            }
            return value;
        }
        int ue() throws IOException {
            int leading = 0;
            while (read(1) == 0) if (++leading > 31) throw new IOException("SPS code");
            return (1 << leading) - 1 + read(leading);
        }
        int se() throws IOException { int code = ue(); return (code & 1) != 0 ? (code + 1) / 2 : -(code / 2); }
    }

    /** Writes the screen stream: one encrypted message per call, nonces counted from zero. */
    static final class Wire implements AutoCloseable {
        private final byte[] key;
        private long counter;

        Wire(byte[] sharedSecret, long streamConnectionId) throws Exception {
            key = PairingCrypto.hkdf("DataStream-Salt" + streamConnectionId, sharedSecret,
                    "DataStream-Output-Encryption-Key");
        }

        synchronized void configure(OutputStream out, TestVideo video) throws Exception {
            ByteBuffer header = header(1, video.avcC.length, MediaClock.ntp(System.nanoTime()));
            header.putFloat(56, video.width).putFloat(60, video.height);
            send(out, header, video.avcC);
        }

        synchronized void frame(OutputStream out, byte[] avccFrame, long ntp) throws Exception {
            send(out, header(0, avccFrame.length, ntp), avccFrame);
        }

        synchronized void keepAlive(OutputStream out) throws Exception {
            send(out, header(2, 0, MediaClock.ntp(System.nanoTime())), new byte[0]);
        }

        private static ByteBuffer header(int opcode, int plain, long ntp) {
            return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0, plain + 16).putShort(4, (short) opcode).putLong(8, ntp);
        }

        private void send(OutputStream out, ByteBuffer header, byte[] body) throws Exception {
            if (counter == Long.MAX_VALUE) throw new IOException("Video nonce exhausted");
            byte[] aad = header.array();
            out.write(PairingCrypto.cat(aad, PairingCrypto.aead(true, key, HapTransport.nonce(counter++), aad, body)));
            out.flush();
        }

        @Override public synchronized void close() { PairingCrypto.wipe(key); }
    }
}
