/*
 * Stand-in for the phone's Android Auto app as AaReceiver meets it: the head-unit server on local
 * TCP 127.0.0.1:5277 (PORT) or another port (0 takes a free one). For each connection it plays
 * Android Auto's side: answers the version request (1.7, status 0); is the TLS 1.2 server, each
 * flight a plain type-3 message on channel 0 with flags 3 (its certificate is the head unit's own
 * from AaLocalTls, since any will do); reads AuthComplete; asks for service discovery and reads
 * the reply; opens channels 1-6; binds input; subscribes to the night-mode sensor; sets up H.264
 * video and media (ch 4, 48 kHz stereo) and system (ch 5, 16 kHz mono) PCM; asks for audio focus
 * and pings; opens the microphone; sends codec config, then H.264 frames (over 16 KB as first,
 * middle and last fragments) with 10 ms of PCM on each audio channel per frame; closes the
 * microphone; waits for the input events it was told to expect; and shuts the projection down.
 * A reader thread decrypts all that the app sends and counts it by channel and type; touches, keys,
 * rotary steps and night-mode values are decoded and microphone packets acknowledged. Plain API: new
 * AaHeadUnitServer(port), frames(), awaitInputs(), start(), the counters, report(), stop().
 */
package com.lorlatec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

public final class AaHeadUnitServer implements AutoCloseable {
    public static final int PORT = 5277;
    private static final int FRAGMENT = 16 * 1024, VIDEO = 2, MEDIA = 4, SYSTEM = 5, MIC = 6;
    private final ServerSocket server;
    private final Map<String, Integer> counts = new TreeMap<>();
    private final List<int[]> touches = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private final List<Long> nightModes = new ArrayList<>();
    private volatile boolean stopped; private volatile Socket socket; private volatile String failure;
    private Thread thread; private int frames = 300, frameMs = 33, inputs;
    private SSLEngine engine; private OutputStream out; private long micSession, micAcked;

    public AaHeadUnitServer(int port) throws IOException {
        server = new ServerSocket(); server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port));
    }
    public int port() { return server.getLocalPort(); }
    /** Video frames per session (300 unless set) and the pause after each (33 ms). */
    public AaHeadUnitServer frames(int count, int intervalMs) { frames = count; frameMs = intervalMs; return this; }
    /** Before the shutdown, waits up to 10 s until this many input events have come in. */
    public AaHeadUnitServer awaitInputs(int count) { inputs = count; return this; }
    /** Serves one connection after another on its own thread until stop(). */
    public AaHeadUnitServer start() { thread = new Thread(this::serve, "AA-head-unit-stand-in"); thread.setDaemon(true); thread.start(); return this; }

    /** Messages the app sent on channel with type, in the current or last session. */
    public synchronized int count(int channel, int type) { return counts.getOrDefault(channel + ":" + type, 0); }
    public int videoAcks() { return count(VIDEO, 0x8004); }
    public int audioAcks(int channel) { return count(channel, 0x8004); }
    public int microphonePackets() { return count(MIC, 0); }
    public synchronized int sessions() { return counts.getOrDefault("sessions", 0); }
    /** Touches as {x, y, action}, in order. */
    public synchronized List<int[]> touches() { return new ArrayList<>(touches); }
    /** Key and rotary events as "key CODE 1|0" (pressed or released) and "rotary CODE STEPS", in order. */
    public synchronized List<String> keys() { return new ArrayList<>(keys); }
    /** The night-mode values (1 night, 0 day) of the sensor batches, in order. */
    public synchronized List<Long> nightModes() { return new ArrayList<>(nightModes); }
    public synchronized String report() {
        List<String> points = new ArrayList<>();
        for (int[] touch : touches) points.add(touch[0] + "," + touch[1] + " action " + touch[2]);
        return "AA stand-in: " + counts + "; touches=" + points + "; keys=" + keys + "; night modes=" + nightModes + "; failure=" + failure;
    }

    @Override public void close() { stop(); }
    public void stop() {
        stopped = true;
        try { server.close(); Socket current = socket; if (current != null) current.close(); if (thread != null) thread.join(3000); }
        catch (IOException | InterruptedException ignored) {}
    }

    private void serve() {
        while (!stopped) {
            try (Socket accepted = server.accept()) { socket = accepted; session(accepted); }
            catch (Exception e) { if (!stopped) failure = e.toString(); }
        }
    }

    private void session(Socket connection) throws Exception {
        synchronized (this) { counts.clear(); touches.clear(); keys.clear(); nightModes.clear(); failure = null; }
        connection.setSoTimeout(15_000); connection.setTcpNoDelay(true);
        InputStream in = connection.getInputStream(); out = connection.getOutputStream(); micSession = micAcked = 0;
        AaFraming.Frame request = AaFraming.read(in);
        if (request.channel != 0 || AaFraming.type(request.body) != 1) throw new IOException("AA stand-in: no version request");
        frame(0, 3, AaFraming.message(2, new byte[]{0, 1, 0, 7, 0, 0}), 0);
        engine = AaLocalTls.context().createSSLEngine(); engine.setUseClientMode(false); engine.setNeedClientAuth(true);
        engine.setEnabledProtocols(new String[]{"TLSv1.2"});
        handshake(in);
        if (AaFraming.type(AaFraming.read(in).body) != 4) throw new IOException("AA stand-in: no AuthComplete");
        connection.setSoTimeout(0);
        Thread reader = new Thread(() -> read(in), "AA-head-unit-reader"); reader.setDaemon(true); reader.start();
        try { play(); } finally { connection.close(); reader.join(3000); }
        synchronized (this) { counts.merge("sessions", 1, Integer::sum); }
    }

    private void play() throws Exception {
        send(0, 5, new AaProto().text(1, "Android Auto stand-in").bytes(), false); await(0, 6, 1, 5000);
        for (int channel = 1; channel <= 6; channel++) send(channel, 7, new AaProto().number(1, 0).number(2, channel).bytes(), true);
        for (int channel = 1; channel <= 6; channel++) await(channel, 8, 1, 5000);
        send(3, 0x8002, new AaProto().number(1, 3).bytes(), false);
        send(1, 0x8001, new AaProto().number(1, 10).bytes(), false);
        send(VIDEO, 0x8000, new AaProto().number(1, 3).bytes(), false);
        send(VIDEO, 0x8001, new AaProto().number(1, 1).number(2, 0).bytes(), false);
        for (int channel : new int[]{MEDIA, SYSTEM}) {
            send(channel, 0x8000, new AaProto().number(1, 1).bytes(), false);
            send(channel, 0x8001, new AaProto().number(1, channel).number(2, 0).bytes(), false);
        }
        send(0, 18, new AaProto().number(1, 1).bytes(), false);
        send(0, 11, new AaProto().number(1, System.nanoTime() / 1000).bytes(), false);
        send(MIC, 0x8005, new AaProto().number(1, 1).number(4, 4).bytes(), false);
        byte[] sps = AvcCodecShadow.sps(1280, 720);
        send(VIDEO, 1, ByteBuffer.allocate(sps.length + AvcCodecShadow.PPS.length).put(sps).put(AvcCodecShadow.PPS).array(), false);
        for (int i = 0; i < frames && !stopped; i++) {
            send(VIDEO, 0, timed(unit(i)), false);
            send(MEDIA, 0, timed(pcm(480 * 2, i)), false);
            send(SYSTEM, 0, timed(pcm(160, i)), false);
            acknowledgeMicrophone();
            Thread.sleep(frameMs);
        }
        send(MIC, 0x8005, new AaProto().number(1, 0).bytes(), false);
        await(3, 0x8001, inputs, 10_000);
        send(0, 15, new AaProto().number(1, 1).bytes(), false); await(0, 16, 1, 5000);
    }

    /** An H.264 access unit: an IDR of 40 000 bytes every 30 frames, else a 3 000-byte slice; bytes never 0. */
    private static byte[] unit(int index) {
        byte[] unit = new byte[index % 30 == 0 ? 40_000 : 3_000];
        unit[3] = 1; unit[4] = (byte) (index % 30 == 0 ? 0x65 : 0x41);
        for (int i = 5; i < unit.length; i++) unit[i] = (byte) ((index * 7 + i) % 251 + 1);
        return unit;
    }
    private static byte[] pcm(int samples, int index) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) pcm.putShort((short) ((index * samples + i) * 97));
        return pcm.array();
    }
    private static byte[] timed(byte[] data) { return ByteBuffer.allocate(data.length + 8).putLong(System.nanoTime() / 1000).put(data).array(); }

    private void acknowledgeMicrophone() throws Exception {
        long packets = microphonePackets();
        if (packets > micAcked) send(MIC, 0x8004, new AaProto().number(1, micSession).number(2, packets - micAcked).bytes(), false);
        micAcked = packets;
    }

    private synchronized void await(int channel, int type, int count, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (count(channel, type) < count && !stopped) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new IOException("AA stand-in: no " + channel + ":" + type + " from the app");
            wait(Math.min(left, 50));
        }
    }

    private void handshake(InputStream in) throws Exception {
        engine.beginHandshake(); ByteBuffer received = ByteBuffer.allocate(0);
        for (int round = 0; round < 256; round++) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.FINISHED || status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) return;
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) { for (Runnable task; (task = engine.getDelegatedTask()) != null; ) task.run(); continue; }
            if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                ByteBuffer wire = ByteBuffer.allocate(65535); engine.wrap(ByteBuffer.allocate(0), wire); wire.flip();
                if (wire.hasRemaining()) frame(0, 3, AaFraming.message(3, Arrays.copyOf(wire.array(), wire.limit())), 0);
                continue;
            }
            if (engine.unwrap(received, ByteBuffer.allocate(65536)).getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) continue;
            AaFraming.Frame frame = AaFraming.read(in);
            if (frame.channel != 0 || AaFraming.type(frame.body) != 3) throw new IOException("AA stand-in: expected TLS, got " + AaFraming.type(frame.body));
            received = ByteBuffer.allocate(received.remaining() + frame.body.length - 2).put(received).put(frame.body, 2, frame.body.length - 2).flip();
        }
        throw new IOException("AA stand-in: TLS handshake rounds");
    }

    /** Sends one message, encrypted, split into fragments of at most 16 KB; control marks it with flag 4. */
    private void send(int channel, int type, byte[] body, boolean control) throws Exception {
        byte[] message = AaFraming.message(type, body);
        for (int at = 0; at < message.length; at += FRAGMENT) {
            int end = Math.min(message.length, at + FRAGMENT);
            ByteBuffer plain = ByteBuffer.wrap(message, at, end - at), wire = ByteBuffer.allocate(65535);
            while (plain.hasRemaining()) if (engine.wrap(plain, wire).bytesConsumed() == 0) throw new IOException("AA stand-in: TLS closed");
            wire.flip();
            frame(channel, 8 | (control ? 4 : 0) | (at == 0 ? 1 : 0) | (end == message.length ? 2 : 0), Arrays.copyOf(wire.array(), wire.limit()), message.length);
        }
    }
    private void frame(int channel, int flags, byte[] body, int total) throws IOException {
        boolean first = (flags & 3) == 1;
        ByteBuffer frame = ByteBuffer.allocate(body.length + (first ? 8 : 4)).put((byte) channel).put((byte) flags).putShort((short) body.length);
        if (first) frame.putInt(total);
        out.write(frame.put(body).array()); out.flush();
    }

    private void read(InputStream in) {
        AaFraming fragments = new AaFraming();
        try {
            while (true) {
                AaFraming.Frame frame = AaFraming.read(in);
                if ((frame.flags & 8) == 0) throw new IOException("AA stand-in: plain frame after TLS");
                ByteBuffer wire = ByteBuffer.wrap(frame.body), plain = ByteBuffer.allocate(131072);
                while (wire.hasRemaining()) if (engine.unwrap(wire, plain).bytesConsumed() == 0) throw new IOException("AA stand-in: TLS record");
                byte[] message = fragments.accept(frame, Arrays.copyOf(plain.array(), plain.position()));
                if (message != null) received(frame.channel, AaFraming.type(message), Arrays.copyOfRange(message, 2, message.length));
            }
        } catch (EOFException | SocketException ended) {
        } catch (Exception e) { if (!stopped) failure = e.toString(); }
    }

    private synchronized void received(int channel, int type, byte[] payload) throws IOException {
        if (channel == 3 && type == 0x8001) {
            byte[] touch = field(payload, 3), point = touch == null ? null : field(touch, 1);
            if (point != null) touches.add(new int[]{(int) AaProto.number(point, 1, -1), (int) AaProto.number(point, 2, -1), (int) AaProto.number(touch, 3, -1)});
            byte[] key = field(payload, 4), rotary = field(payload, 6);
            if (key != null && (key = field(key, 1)) != null) keys.add("key " + AaProto.number(key, 1, -1) + " " + AaProto.number(key, 2, -1));
            if (rotary != null && (rotary = field(rotary, 1)) != null) keys.add("rotary " + AaProto.number(rotary, 1, -1) + " " + AaProto.number(rotary, 2, 0));
        }
        byte[] night = channel == 1 && type == 0x8003 ? field(payload, 10) : null;
        if (night != null) nightModes.add(AaProto.number(night, 1, -1));
        if (channel == MIC && type == 0x8006) micSession = AaProto.number(payload, 2, 0);
        counts.merge(channel + ":" + type, 1, Integer::sum); notifyAll();
    }

    /** The last length-delimited value of field in msg, or null. */
    private static byte[] field(byte[] msg, int field) {
        byte[] found = null; ByteBuffer in = ByteBuffer.wrap(msg);
        while (in.hasRemaining()) {
            long key = varint(in); int wire = (int) key & 7;
            if (wire == 0) { varint(in); continue; }
            int length = wire == 2 ? (int) varint(in) : wire == 1 ? 8 : 4;
            byte[] value = new byte[length]; in.get(value);
            if (wire == 2 && key >>> 3 == field) found = value;
        }
        return found;
    }
    private static long varint(ByteBuffer in) { long value = 0; for (int shift = 0; ; shift += 7) { int b = in.get() & 0xff; value |= (long) (b & 0x7f) << shift; if (b < 0x80) return value; } }
}
