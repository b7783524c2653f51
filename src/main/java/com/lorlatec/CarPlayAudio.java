/*
 * Sends one audio stream to the peer as encrypted RTP over UDP. Callers build it, optionally call
 * testProfile and traceClock, put description into the SETUP reply, then call start, which
 * connects the sockets and launches a worker thread. pcm() queues PCM blocks tagged with the
 * current generation; the worker resamples them, cuts fixed-size packets, optionally encodes,
 * encrypts and hands each to an AudioTransport. startStream and stopStream bump the generation so
 * queued or in-flight blocks from the previous run are discarded, while seq, the nonce counter and
 * the RTP clock object persist. close(), or the worker ending, releases the sockets and wipes the
 * key.
 */
package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Sends one CarPlay audio stream as AEAD-encrypted RTP over UDP.
 *
 * <p>Queued PCM is resampled to the negotiated format, optionally encoded, and paced by an RTP clock
 * that keeps running across pause/resume; the key and nonce counter are never reset.
 */
public final class CarPlayAudio implements AutoCloseable {
    /**
     * Upper bound for one pcm() call; larger blocks are ignored without being counted as dropped.
     */
    private static final int MAX_SOURCE_BYTES = 65_536;
    /**
     * A block older than this when the worker takes it is counted as dropped and skipped, so a
     * backlog cannot add latency.
     */
    private static final long STALE_NS = TimeUnit.MILLISECONDS.toNanos(250);

    private final int type;
    private final int format;
    private final int rate;
    private final int channels;
    private final int samples;
    private final int frameBytes;
    private final String audioType;
    private final DatagramSocket data;
    private final DatagramSocket control;
    private final byte[] key;
    private final Consumer<String> log;
    private final LiveVideo.AudioEncoder encoder;
    /**
     * Holds at most 24 blocks; pcm() evicts the oldest instead of blocking the caller.
     */
    private final ArrayBlockingQueue<Block> queue = new ArrayBlockingQueue<>(24);
    private volatile boolean paused;
    /**
     * Incremented by every startStream and stopStream; each Block keeps the value current when it
     * was queued, and the worker discards blocks whose value no longer matches.
     */
    private volatile int generation;
    private volatile boolean closed;
    private AudioTransport transport;
    private Thread worker;
    // Packet counter for the AEAD nonce; only the worker thread advances it.
    private long counter;
    /**
     * seq, timestamp and packets are written only by the worker thread.
     */
    private int seq;
    private int timestamp;
    private int packets;
    private final AtomicInteger dropped = new AtomicInteger();
    private final AudioTrace trace = new AudioTrace();
    private final AudioDiagnostics diagnostics = new AudioDiagnostics(System.nanoTime());
    private AudioTestProfile profile = AudioTestProfile.DEFAULT;

    public CarPlayAudio(CarPlaySession.PeerIo io, byte[] seed, long connection, int streamType, Consumer<String> log) throws Exception {
        // Type 100 defaults to format 32768 in the "media" category, other types to format 16,
        // which rate() and channels() map to 16000 Hz mono.
        this(io, seed, connection, streamType, streamType == 100 ? 32_768 : 16, streamType == 100 ? "media" : "default", log);
    }

    public CarPlayAudio(CarPlaySession.PeerIo io, byte[] seed, long connection, int streamType,
                        int selectedFormat, String selectedAudioType, Consumer<String> log) throws Exception {
        this(io, seed, connection, streamType, selectedFormat, selectedAudioType, log, null);
    }

    public CarPlayAudio(CarPlaySession.PeerIo io, byte[] seed, long connection, int streamType,
                        int selectedFormat, String selectedAudioType, Consumer<String> log,
                        LiveVideo.AudioEncoder encoder) throws Exception {
        type = streamType;
        format = selectedFormat;
        audioType = selectedAudioType;
        rate = rate(selectedFormat);
        channels = channels(selectedFormat);
        // Type 101 input is mono PCM16 (2 bytes per frame), other types stereo (4 bytes); this
        // matches the converter's source channels in run(), and pcm() rejects lengths that are not
        // a multiple of it.
        frameBytes = streamType == 101 ? 2 : 4;
        this.encoder = encoder;
        // Samples per packet: 1024 for AAC, 20 ms for Opus (rate / 50, so 960 at 48000 Hz, 480 at
        // 24000, 320 at 16000), otherwise 352.
        samples = mime(selectedFormat).equals("audio/mp4a-latm")
                ? 1024 : mime(selectedFormat).equals("audio/opus") ? rate / 50 : 352;
        this.log = log;
        data = io.udp();
        // If the second socket or the key derivation fails, the sockets already opened are closed
        // before rethrowing; control is assigned after the try because a final field cannot be set
        // inside it and again on failure.
        DatagramSocket controlSocket = null;
        try {
            controlSocket = io.udp();
            key = PairingCrypto.hkdf("DataStream-Salt" + connection, seed, "DataStream-Output-Encryption-Key");
        } catch (Exception e) {
            data.close();
            if (controlSocket != null) controlSocket.close();
            throw e;
        }
        control = controlSocket;
    }

    /** Shares the session's timing exchanges with this stream's trace. */
    public void traceClock(AudioTrace.Clock clock) { trace.clock = clock; }

    /** Sets the test profile: its latency goes into a type 102 description, and the trace records the setup. */
    public void testProfile(AudioTestProfile testProfile, long connection) {
        profile = testProfile;
        // description is built after profile is set, so the trace records the profile's latency
        // for type 102.
        trace.configure(testProfile, rate, format, type, description(connection));
    }

    /** Records the phone's RTP time against its local clock. */
    public void source(long rtpTime, long nanoTime) { diagnostics.source(rtpTime, nanoTime); }

    /** Stream entry for the SETUP reply. */
    public Map<String, Object> description(long connection) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("type", type);
        value.put("streamConnectionID", connection);
        value.put("audioFormat", format);
        value.put("audioType", audioType);
        // Only type 102 takes its latency from the test profile, which is DEFAULT until
        // testProfile is called; other types report 100 ms.
        value.put("audioLatencyMs", type == 102 ? profile.latencyMs : 100);
        value.put("input", false);
        value.put("controlPort", control.getLocalPort());
        value.put("spf", samples);
        value.put("supportsRTPPacketRedundancy", false);
        value.put("supportsHighAccuracyTimestamps", false);
        return value;
    }

    public static Map<String, Object> select(Map<?, ?> accepted, int streamType) {
        return select(accepted, streamType, null);
    }

    /** Picks one advertised audio format accepted by this sender; type 102 is offered only the profile's AAC format. */
    public static Map<String, Object> select(Map<?, ?> accepted, int streamType, AudioTestProfile profile) {
        Object formats = accepted.get("audioFormats");
        // A missing or non-list format entry gives null, the same result as no match.
        if (!(formats instanceof List)) return null;
        /*
         * The preferred audio category is tried first, then "default"; within each category the formats
         * are tried in the listed order. A descriptor without an audio type matches any category.
         */
        String preferredType = streamType == 101 ? "default" : "media";
        String[] audioTypeOrder = {preferredType, "default"};
        // Loop order is category, then format, then descriptor, so an earlier format beats a later
        // one only within the same category. Type 102 without a profile tries two AAC formats;
        // types other than 100 and 102 try the formats mime() maps to Opus first. Example: type
        // 100 and a descriptor {type 100, audioOutputFormats 34816, audioType "media"} give format
        // 32768, because 34816 = 32768 | 2048 and 32768 is tried first.
        for (String selectedAudioType : audioTypeOrder) for (int selected : streamType == 102
                ? profile != null ? new int[]{profile.aacFormat()} : new int[]{8_388_608, 4_194_304}
                : streamType == 100
                ? new int[]{32_768, 2_048}
                : new int[]{1_073_741_824, 536_870_912, 268_435_456, 16, 32_768, 2_048}) for (Object item : (List<?>) formats) {
            if (!(item instanceof Map)) continue;
            Map<?, ?> descriptor = (Map<?, ?>) item;
            Object descriptorType = descriptor.get("type");
            Object rates = descriptor.get("audioOutputFormats");
            Object advertisedType = descriptor.get("audioType");
            if (!(descriptorType instanceof Number) || ((Number) descriptorType).intValue() != streamType
                    || !(rates instanceof Number)
                    || (((Number) rates).longValue() & selected) == 0) continue;
            if (advertisedType != null
                    && !selectedAudioType.equalsIgnoreCase(advertisedType.toString())) continue;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("format", selected);
            // A descriptor without a category is reported under the preferred category.
            result.put("audioType", advertisedType == null ? preferredType : selectedAudioType);
            return result;
        }
        return null;
    }

    public static String mime(int format) {
        if (format == 4_194_304 || format == 8_388_608) return "audio/mp4a-latm";
        if (format == 268_435_456 || format == 536_870_912 || format == 1_073_741_824) return "audio/opus";
        return "audio/raw";
    }

    public static boolean supported(Map<?, ?> accepted, int streamType) {
        // No profile is passed, so for type 102 this checks the two default AAC formats, not the
        // profile's.
        return select(accepted, streamType) != null;
    }

    /** Logs at most 16 advertised audio format descriptors. */
    public static void diagnostics(Map<?, ?> accepted, Consumer<String> log) {
        Object formats = accepted.get("audioFormats");
        if (!(formats instanceof List)) return;
        int remaining = 16;
        for (Object item : (List<?>) formats) {
            // The budget counts every list item, including non-map items that are skipped.
            if (remaining-- <= 0) return;
            if (!(item instanceof Map)) continue;
            Map<?, ?> descriptor = (Map<?, ?>) item;
            Object audioType = descriptor.get("audioType");
            // A category is logged only if it is 1 to 24 ASCII letters; anything else appears as
            // "unspecified".
            String safeType = audioType instanceof String && audioType.toString().matches("[a-zA-Z]{1,24}")
                    ? audioType.toString() : "unspecified";
            log.accept("BMW audio capability: type=" + (descriptor.get("type") instanceof Number ? descriptor.get("type") : "missing")
                    + "; category=" + safeType + "; output=" + (descriptor.get("audioOutputFormats") instanceof Number
                    ? descriptor.get("audioOutputFormats") : "missing"));
        }
    }

    public void start(InetAddress peer, Map<?, ?> accepted) throws Exception {
        // Comparing string forms lets an Integer, Long or string "100" in the reply match; a
        // missing type becomes "null" and fails.
        if (!String.valueOf(type).equals(String.valueOf(accepted.get("type")))) {
            throw new IOException("Audio stream type mismatch");
        }
        data.connect(peer, CarPlaySession.port(accepted, "dataPort", true));
        int controlPort = CarPlaySession.port(accepted, "controlPort", false);
        // A control port of 0 leaves the control socket unconnected.
        if (controlPort != 0) control.connect(peer, controlPort);
        // The transport must exist before the worker starts, since the worker offers every packet
        // to it.
        transport = new AudioTransport(data, control, log);
        transport.start();
        worker = new Thread(this::run, "NBT-BMW-Audio-" + type);
        worker.start();
        log.accept("BMW audio: SETUP \u043f\u0440\u0438\u043d\u044f\u0442; type=" + type + "; format="
                + mime(format) + " / " + rate + " Hz / " + channels + " ch / " + audioType
                + "; RTP AEAD \u0432\u043a\u043b\u044e\u0447\u0451\u043d.");
    }

    public synchronized void startStream(int target) {
        // Bumping the generation invalidates blocks still queued or being packetised by the
        // worker; target is used only in the log.
        generation++;
        queue.clear();
        AudioTransport current = transport;
        if (current != null) {
            current.clear();
        }
        paused = false;
        log.accept("BMW audio: возобновление AA; type=" + type + "; session=" + target
                + "; RTP clock сохраняет паузу, ключ и nonce не сбрасываются.");
    }

    public synchronized void stopStream() {
        // paused is set first so later pcm() calls are rejected; both methods share the monitor
        // with pcm(), so no block with the old generation can be queued in between.
        paused = true;
        generation++;
        queue.clear();
        AudioTransport current = transport;
        if (current != null) {
            current.clear();
        }
        log.accept("BMW audio: пауза AA; type=" + type + "; очередь PCM очищена.");
    }

    /**
     * Queues PCM16LE without blocking; when the queue is full the oldest block is dropped.
     */
    public synchronized void pcm(byte[] pcm) {
        // Rejected input is ignored silently: closed or paused stream, empty or oversized blocks,
        // or a partial frame.
        if (closed || paused || pcm.length == 0 || pcm.length > MAX_SOURCE_BYTES
                || pcm.length % frameBytes != 0) return;
        // Only pcm() adds and it holds the monitor, so after evicting one block the second offer
        // succeeds; for example, with 24 blocks queued the oldest is removed, dropped goes up by
        // one and the new block is added.
        if (!queue.offer(new Block(pcm, generation))) {
            queue.poll();
            dropped.incrementAndGet();
            queue.offer(new Block(pcm, generation));
        }
    }

    static byte[] packet(byte[] key, int type, int seq, int timestamp, long counter, byte[] payload) throws Exception {
        byte[] header = new byte[12];
        // First byte 0x80 is RTP version 2; the stream type goes in the payload-type byte (100 to
        // 102 leave the marker bit clear), then sequence, timestamp and a zero SSRC.
        ByteBuffer.wrap(header).put((byte) 0x80).put((byte) type).putShort((short) seq).putInt(timestamp).putInt(0);
        // AAD covers the RTP timestamp and SSRC; the last 8 nonce bytes trail the packet.
        byte[] nonce = HapTransport.nonce(counter);
        byte[] aad = Arrays.copyOfRange(header, 4, 12);
        byte[] encrypted = PairingCrypto.aead(true, key, nonce, aad, payload);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(header);
        output.write(encrypted);
        output.write(nonce, 4, 8);
        return output.toByteArray();
    }

    private void run() {
        final int samplesPerPacket = samples;
        try {
            // Size of one packet of converted PCM: 960 samples × 1 channel × 2 bytes = 1920 for
            // Opus at 48000 Hz; 352 × 2 × 2 = 1408 for raw stereo.
            int pcmBytes = samplesPerPacket * channels * 2;
            byte[] chunk = new byte[pcmBytes];
            int chunkBytes = 0;
            // Source format is 16000 Hz mono for type 101 and 48000 Hz stereo otherwise, matching
            // frameBytes.
            Converter converter = new Converter(type == 101 ? 16_000 : 48_000, rate,
                    type == 101 ? 1 : 2, channels);
            int activeGeneration = generation;
            AudioRtpClock rtpClock = new AudioRtpClock(rate, samplesPerPacket);
            long lastSentNanos = 0;
            while (!closed) {
                // The timed poll makes the loop recheck closed at least every 250 ms.
                Block block = queue.poll(250, TimeUnit.MILLISECONDS);
                // Blocks from an older generation are dropped here without counting them.
                if (block == null || block.generation != generation) continue;
                // The first block of a new generation resets the resampler, the partial chunk and
                // the encoder; the RTP clock is resumed rather than recreated, so timestamps
                // continue after the pause.
                if (activeGeneration != block.generation) {
                    activeGeneration = block.generation;
                    converter = new Converter(type == 101 ? 16_000 : 48_000, rate,
                            type == 101 ? 1 : 2, channels);
                    rtpClock.resume();
                    chunkBytes = 0;
                    if (encoder != null) encoder.reset();
                }
                // block.at is taken when pcm() builds the block, so this measures time spent in
                // the queue.
                if (System.nanoTime() - block.at > STALE_NS) {
                    dropped.incrementAndGet();
                    continue;
                }
                byte[] converted = converter.convert(block.bytes);
                int position = 0;
                while (position < converted.length && !closed) {
                    // Fills chunk across block boundaries; bytes left over stay in chunk for the
                    // next block.
                    int copied = Math.min(pcmBytes - chunkBytes, converted.length - position);
                    System.arraycopy(converted, position, chunk, chunkBytes, copied);
                    chunkBytes += copied;
                    position += copied;
                    if (chunkBytes != pcmBytes) continue;
                    chunkBytes = 0;
                    // The counter feeds the nonce and is never reset; the exception ends the
                    // worker through the catch below.
                    if (counter == Long.MAX_VALUE) {
                        throw new IOException("Audio nonce exhausted");
                    }
                    List<byte[]> payloads;
                    if (encoder == null) {
                        // chunk is reused for the next packet, which is safe because packet()
                        // encrypts it synchronously before the copy loop writes again.
                        payloads = Collections.singletonList(chunk);
                    } else {
                        // The chunk holds big-endian PCM16; the encoder takes little-endian samples.
                        byte[] encoderPcm = chunk.clone();
                        for (int i = 0; i < encoderPcm.length; i += 2) {
                            byte value = encoderPcm[i];
                            encoderPcm[i] = encoderPcm[i + 1];
                            encoderPcm[i + 1] = value;
                        }
                        payloads = encoder.encode(encoderPcm);
                    }
                    for (byte[] packet : payloads) {
                        // Checked again per payload because stopStream or startStream may have run
                        // while encoding.
                        if (closed || paused || block.generation != generation) break;
                        if (packet.length < 1 || packet.length > 1440) {
                            throw new IOException("Encoded RTP payload size=" + packet.length);
                        }
                        long emitStarted = System.nanoTime();
                        long nowNanos = System.nanoTime();
                        if (lastSentNanos != 0) {
                            long gapNanos = nowNanos - lastSentNanos;
                            // The gap threshold is two packet durations, but at least 40 ms: 1024
                            // samples at 44100 Hz give about 46 ms, 960 at 48000 Hz give 40 ms.
                            long normalGapNanos = Math.max(40_000_000L,
                                    samplesPerPacket * 2_000_000_000L / rate);
                            if (gapNanos > normalGapNanos) {
                                log.accept("BMW audio gap: type=" + type + "; gap-ms="
                                        + TimeUnit.NANOSECONDS.toMillis(gapNanos)
                                        + "; queued=" + queue.size() + "; dropped=" + dropped
                                        + "; generation=" + generation
                                        + "; pacing-late-ms="
                                        + TimeUnit.NANOSECONDS.toMillis(Math.max(0, nowNanos - emitStarted)));
                            }
                        }
                        timestamp = rtpClock.next(nowNanos);
                        // seq and counter advance even if the packet is then discarded below.
                        byte[] encrypted = packet(key, type, seq++, timestamp, counter++, packet);
                        // Holding the monitor keeps the generation check and the offer atomic with
                        // startStream and stopStream, which clear the transport.
                        synchronized (this) {
                            if (!paused && block.generation == generation) {
                                transport.offer(encrypted);
                            }
                        }
                        packets++;
                        // Logs the first packet and every 1000th.
                        if (packets == 1 || packets % 1000 == 0) {
                            log.accept("BMW audio RTP: type=" + type + "; codec=" + mime(format)
                                    + "; packets=" + packets + "; dropped=" + dropped
                                    + "; воспроизведение проверяется в BMW.");
                        }
                        lastSentNanos = nowNanos;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interruption comes from close(); restoring the flag lets the finally block run
            // normally.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // When close() caused the failure by closing the sockets, no message is logged.
            if (!closed) log.accept("BMW audio: канал остановлен: " + e.getClass().getSimpleName());
        } finally {
            // Mirrors close() so resources are released even when the worker stops on its own;
            // close() may repeat these steps afterwards.
            closed = true;
            AudioTransport current = transport;
            if (current != null) current.close();
            data.close();
            control.close();
            PairingCrypto.wipe(key);
            queue.clear();
            if (encoder != null) encoder.close();
        }
    }

    @Override
    public void close() {
        // closed is set before the sockets are closed so the worker treats the resulting exception
        // as shutdown; the join waits at most one second.
        closed = true;
        AudioTransport current = transport;
        if (current != null) current.close();
        data.close();
        control.close();
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        PairingCrypto.wipe(key);
        queue.clear();
        if (encoder != null) encoder.close();
    }

    public static int channels(int format) {
        // Format 16 and values from 268435456 up are mono; every other value is stereo, e.g. 32768
        // gives 2.
        return format != 16 && format < 268_435_456 ? 2 : 1;
    }

    public static int rate(int format) {
        // Any format not listed here, including 32768, runs at 48000 Hz.
        if (format == 2_048 || format == 4_194_304) return 44_100;
        if (format == 16 || format == 268_435_456) return 16_000;
        return format == 536_870_912 ? 24_000 : 48_000;
    }

    private static final class Block {
        final byte[] bytes;
        final int generation;
        final long at = System.nanoTime();

        Block(byte[] bytes, int generation) {
            // Copied so the caller may reuse its buffer after pcm() returns.
            this.bytes = bytes.clone();
            this.generation = generation;
        }
    }

    static final class Converter {
        private final int sourceRate;
        private final int targetRate;
        private final int sourceChannels;
        private final int targetChannels;
        /**
         * index counts source frames consumed and next is the scaled position of the next output
         * sample; both persist across convert calls, so one Converter must only be fed one
         * continuous stream.
         */
        private long index;
        private long next;
        private int lastL;
        private int lastR;
        private boolean started;

        Converter(int sourceRate, int targetRate, int sourceChannels, int targetChannels) {
            this.sourceRate = sourceRate;
            this.targetRate = targetRate;
            this.sourceChannels = sourceChannels;
            this.targetChannels = targetChannels;
        }

        /** Converts PCM16LE input to big-endian PCM16 at the target rate and channel count. */
        byte[] convert(byte[] input) {
            // Same rate and channels: only the byte order is swapped.
            if (sourceRate == targetRate && sourceChannels == targetChannels) {
                byte[] direct = input.clone();
                for (int j = 0; j < direct.length; j += 2) {
                    byte value = direct[j];
                    direct[j] = direct[j + 1];
                    direct[j + 1] = value;
                }
                return direct;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int i = 0; i < input.length; i += sourceChannels * 2) {
                // Reads a little-endian sample; the short cast sign-extends it.
                int left = (short) ((input[i] & 255) | (input[i + 1] << 8));
                int right = sourceChannels == 2 ? (short) ((input[i + 2] & 255)
                        | (input[i + 3] << 8)) : left;
                // The first frame seeds the previous sample so output does not ramp up from zero.
                if (!started) {
                    lastL = left;
                    lastR = right;
                    started = true;
                }
                // Linear interpolation between the previous and the current source frame.
                while (next <= index * targetRate) {
                    // Output sample k is emitted while k × sourceRate ≤ index × targetRate, and
                    // elapsed (clamped to 0..targetRate) places it between frames index−1 and
                    // index. Example 48000→44100: frame 0 gives the sample itself, frame 1 emits
                    // nothing, frame 2 emits at elapsed 48000 − 44100 = 3900, i.e. 3900/44100 of
                    // the way from frame 1.
                    long elapsed = Math.max(0, Math.min(targetRate, next - (index - 1) * targetRate));
                    int outL = lastL + (int) ((left - lastL) * elapsed / targetRate);
                    int outR = lastR + (int) ((right - lastR) * elapsed / targetRate);
                    // High byte first makes the output big-endian; write keeps only the low 8 bits
                    // of each value.
                    output.write(outL >> 8);
                    output.write(outL);
                    // A mono target takes only the left channel of a stereo source.
                    if (targetChannels == 2) {
                        output.write(outR >> 8);
                        output.write(outR);
                    }
                    next += sourceRate;
                }
                lastL = left;
                lastR = right;
                index++;
            }
            return output.toByteArray();
        }
    }

}
