package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Android Auto transport frames: channel, flags, u16 BE body length, a u32 BE message total on a
 * first fragment ((flags & 3) == 1), then the body. Flags: 1 first, 2 last (3 whole, 0 middle),
 * 4 control on a service channel, 8 encrypted. A message is a u16 BE type and its payload. An
 * instance reassembles fragmented messages per channel.
 */
final class AaFraming {
    static final class Frame {
        final int channel, flags, total; final byte[] body;
        Frame(int channel, int flags, int total, byte[] body) { this.channel = channel; this.flags = flags; this.total = total; this.body = body; }
    }
    /** Largest reassembled message; a video key frame stays well below it. */
    static final int LIMIT = 4 * 1024 * 1024;
    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    private final Map<Integer, Integer> totals = new HashMap<>();

    /** Reads exactly one frame and nothing after it; EOFException when the stream ends. */
    static Frame read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int channel = data.readUnsignedByte(), flags = data.readUnsignedByte(), length = data.readUnsignedShort();
        int total = (flags & 3) == 1 ? data.readInt() : 0;
        byte[] body = new byte[length]; data.readFully(body);
        return new Frame(channel, flags, total, body);
    }

    /** Writes one frame with no total (whole, middle or last) in a single write. */
    static void write(OutputStream out, int channel, int flags, byte[] body) throws IOException {
        if (body.length > 0xffff) throw new IOException("AA frame too large: " + body.length);
        byte[] frame = new byte[body.length + 4];
        frame[0] = (byte) channel; frame[1] = (byte) flags; frame[2] = (byte) (body.length >> 8); frame[3] = (byte) body.length;
        System.arraycopy(body, 0, frame, 4, body.length); out.write(frame); out.flush();
    }

    static byte[] message(int type, byte[] body) {
        byte[] message = new byte[body.length + 2];
        message[0] = (byte) (type >> 8); message[1] = (byte) type; System.arraycopy(body, 0, message, 2, body.length);
        return message;
    }

    static int type(byte[] message) { return (message[0] & 0xff) << 8 | message[1] & 0xff; }

    /** Returns the whole message once its last fragment is in, else null; plain is the frame's decrypted body. */
    byte[] accept(Frame frame, byte[] plain) throws IOException {
        int kind = frame.flags & 3; Integer channel = frame.channel;
        if (kind == 3) return plain;
        ByteArrayOutputStream message = partial.get(channel);
        if (kind == 1) {
            if (message != null) throw new IOException("AA second first fragment on channel " + channel);
            if (frame.total < 0 || frame.total > LIMIT) throw new IOException("AA fragmented message size " + frame.total);
            partial.put(channel, message = new ByteArrayOutputStream()); totals.put(channel, frame.total);
        } else if (message == null) throw new IOException("AA fragment without first on channel " + channel);
        if (message.size() + plain.length > totals.get(channel)) throw new IOException("AA fragments exceed total on channel " + channel);
        message.write(plain, 0, plain.length);
        if (kind != 2) return null;
        partial.remove(channel); totals.remove(channel);
        return message.toByteArray();
    }
}
