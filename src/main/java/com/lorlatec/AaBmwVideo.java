/*
 * Transcodes an incoming H.264 stream into 1280×480 H.264 frames on a worker thread that the
 * constructor starts. Callers push units through unit, and the worker decodes them at 1280×720,
 * copies a 1280×480 window of each decoded image into an encoder input image, and publishes the
 * encoded frames with their arrival time to an output queue that pollFrame reads. configuration
 * blocks until the encoder has produced SPS and PPS. Caller threads and the worker share only the
 * volatile flags, the failure and the configuration. A worker exception is stored in failure and
 * rethrown from every caller method.
 */
package com.lorlatec;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class AaBmwVideo implements AaReceiver.Video, LiveVideo {
    private static final int W = 1280;
    private static final int H = 480;
    private final String traceId = UUID.randomUUID().toString();
    private final int targetFps = 30;
    private final Consumer<String> log;
    private final AaVideoQueue input = new AaVideoQueue();
    private final BmwFrameQueue output = new BmwFrameQueue();
    private final VideoEncoderPolicy policy;
    private final Thread worker;
    /**
     * Maps each presentation time in microseconds to the unit's arrival time. An entry is added
     * when a unit is queued to the decoder and removed when that frame is skipped or published.
     * More than 128 outstanding entries stops the worker.
     */
    private final TreeMap<Long, Long> received = new TreeMap<>();
    /**
     * Arrival time of the first unit, with 0 meaning not yet set; presentation times are measured
     * from it.
     */
    private long origin;
    /**
     * Last presentation time handed to the decoder, used to keep timestamps strictly increasing so
     * keys in received never collide.
     */
    private long lastPts = -1;
    private long frames, skipped;
    /**
     * Volatile because close and requestKeyFrame write these on caller threads while the worker
     * loop reads them.
     */
    private volatile boolean closed, keyFrameWanted;
    private volatile Exception failure;
    private volatile byte[] configuration;

    AaBmwVideo(Consumer<String> log) {
        this.log = log;
        policy = new VideoEncoderPolicy(false);
        worker = new Thread(this::run, "NBT-AA-BMW-Video");
        worker.start();
    }

    /**
     * Only enqueues the unit, so decoding happens later on the worker. The keyFrame argument is
     * not used here.
     */
    @Override public void unit(byte[] data, long captureMicros, boolean keyFrame) throws Exception {
        if (failure != null) throw failure;
        if (closed) throw new IOException("BMW video stopped");
        input.offer(data, captureMicros);
    }

    @Override public byte[] configuration() throws Exception {
        // Polls every 10 ms for up to 20 s and surfaces any worker failure while waiting. The
        // clone keeps callers from altering the shared array.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (configuration == null) {
            check();
            if (System.nanoTime() > deadline) throw new IOException("BMW live video config timeout");
            Thread.sleep(10);
        }
        return configuration.clone();
    }

    @Override public byte[] poll() throws Exception {
        // Same as pollFrame but drops the arrival time.
        Frame frame = pollFrame();
        return frame == null ? null : frame.data;
    }

    @Override public Frame pollFrame() throws Exception {
        check();
        return output.poll();
    }

    private void check() throws Exception {
        if (failure != null) throw failure;
        if (closed) throw new IOException("BMW live video closed");
    }

    private static byte[] data(ByteBuffer buffer) {
        // Copies the bytes between position and limit and advances the buffer's position to its
        // limit.
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    private void run() {
        MediaCodec encoder = null;
        MediaCodec decoder = null;
        VideoFramePacer pacer;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] sps = null, pps = null;
        long fpsAt, fpsFrames = 0;
        AaVideoQueue.Unit pending = null;
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
            int profile = configure(encoder);
            encoder.start();
            // The decoder expects 1280×720 input; COLOR_FormatYUV420Flexible lets getOutputImage
            // return planar YUV for letterbox.
            MediaFormat decoderFormat = MediaFormat.createVideoFormat("video/avc", W, 720);
            decoderFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            decoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createDecoderByType("video/avc");
            decoder.configure(decoderFormat, null, null, 0);
            decoder.start();
            log.accept("BMW live: декодер=" + decoder.getName() + "; encoder=" + encoder.getName()
                    + "; 1280×720 → рабочая область 1280×480; marginHeight=240; без растяжения; кодировщик ограничен "
                    + targetFps + " FPS после декодирования; H264 reference-кадры сохранены; profile="
                    + VideoEncoderPolicy.name(profile) + "; bitrate=" + policy.bitRate() / 1_000_000
                    + " Mbit/s; gop-s=" + policy.iFrameInterval() + "; compatible=" + policy.compatible + ".");
            pacer = new VideoFramePacer(targetFps);
            fpsAt = System.nanoTime();
            while (!closed) {
                // A unit stays in pending while the decoder has no free input buffer, so it is
                // retried next loop instead of being lost.
                if (pending == null) pending = input.poll(5);
                if (pending != null) {
                    int in = decoder.dequeueInputBuffer(0);
                    if (in >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(in);
                        if (buffer == null || buffer.capacity() < pending.bytes.length)
                            throw new IOException("BMW decoder input capacity");
                        buffer.clear();
                        buffer.put(pending.bytes);
                        if (origin == 0) origin = pending.at;
                        // Microseconds since origin. For example, origin 1_000_000_000 and at
                        // 1_033_000_000 give 33_000. If the division gives a value not above
                        // lastPts, lastPts + 1 is used instead.
                        long pts = Math.max(lastPts + 1, (pending.at - origin) / 1_000);
                        lastPts = pts;
                        received.put(pts, pending.at);
                        if (received.size() > 128) throw new IOException("BMW decoder backlog limit");
                        decoder.queueInputBuffer(in, 0, pending.bytes.length, pts, 0);
                        pending = null;
                    }
                }
                // Draining at most 8 outputs per pass keeps the loop returning to feed input and
                // to service key-frame requests.
                for (int drained = 0; drained < 8; drained++) {
                    int out = decoder.dequeueOutputBuffer(info, 0);
                    if (out < 0) break;
                    Image source = null;
                    try {
                        Long at = received.get(info.presentationTimeUs);
                        if (at == null) throw new IOException("BMW decoder timestamp mismatch");
                        // at is compared with System.nanoTime, so latency counts from arrival
                        // through decoding. Above 1500 ms the whole stream stops with an error.
                        long decodeBeforeEncodeNs = System.nanoTime() - at;
                        if (decodeBeforeEncodeNs > TimeUnit.MILLISECONDS.toNanos(1500))
                            throw new IOException("BMW video latency over 1500ms before encode");
                        // Frames more than 250 ms late or rejected by the pacer are dropped and
                        // their timestamps forgotten. The continue still runs the finally block,
                        // which releases the decoder buffer.
                        if (decodeBeforeEncodeNs > TimeUnit.MILLISECONDS.toNanos(250)
                                || !pacer.accept(info.presentationTimeUs)) {
                            received.remove(info.presentationTimeUs);
                            skipped++;
                            continue;
                        }
                        long decoderFinishedAt = System.nanoTime();
                        long encoderCpuStarted = Debug.threadCpuTimeNanos();
                        // The image has to be read before releaseOutputBuffer in the finally block
                        // hands the buffer back.
                        source = decoder.getOutputImage(out);
                        if (source == null) throw new IOException("BMW decoder YUV unavailable");
                        // Waits up to 10 ms (10_000 µs). An encoder that stays busy ends the
                        // stream rather than stalling the decoder.
                        int ready = encoder.dequeueInputBuffer(10_000);
                        if (ready < 0) throw new IOException("BMW encoder input busy");
                        Image target = encoder.getInputImage(ready);
                        try {
                            if (target == null) throw new IOException("BMW encoder YUV unavailable");
                            letterbox(source, target);
                        } finally {
                            if (target != null) target.close();
                        }
                        // The length is the size of one YUV 4:2:0 frame, 1280 × 480 × 3 / 2 =
                        // 921_600 bytes. Reusing the decoder's timestamp lets the encoded output
                        // be matched back to received.
                        encoder.queueInputBuffer(ready, 0, W * H * 3 / 2,
                                info.presentationTimeUs, 0);
                        long encodeQueuedAt = System.nanoTime();
                        PerformanceTrace.INSTANCE.record("video-work", encodeQueuedAt, traceId, 0, info.presentationTimeUs,
                                at, decoderFinishedAt, encodeQueuedAt, Debug.threadCpuTimeNanos() - encoderCpuStarted,
                                input.size(), output.size(), targetFps);
                    } finally {
                        if (source != null) source.close();
                        decoder.releaseOutputBuffer(out, false);
                    }
                }
                if (keyFrameWanted) {
                    // The flag is cleared before the request, so a call made meanwhile is not lost
                    // and will trigger another request on the next pass.
                    keyFrameWanted = false;
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    encoder.setParameters(params);
                }
                for (int drained = 0; drained < 8; drained++) {
                    int out = encoder.dequeueOutputBuffer(info, 0);
                    // On a format change, codec-specific data is split into NAL units. The low
                    // five bits of the first byte are the H.264 NAL type: 7 is SPS and 8 is PPS.
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = encoder.getOutputFormat();
                        for (String key : new String[]{"csd-0", "csd-1"}) {
                            ByteBuffer buffer = format.getByteBuffer(key);
                            if (buffer == null) continue;
                            for (byte[] nal : AvcUnits.split(data(buffer.duplicate()))) {
                                if ((nal[0] & 0x1f) == 7) sps = nal;
                                if ((nal[0] & 0x1f) == 8) pps = nal;
                            }
                        }
                        // This replaces any earlier configuration, so the latest format change
                        // wins.
                        if (sps != null && pps != null) configuration = AvcUnits.config(sps, pps);
                        continue;
                    }
                    if (out < 0) break;
                    try {
                        ByteBuffer buffer = encoder.getOutputBuffer(out);
                        if (buffer == null) throw new IOException("BMW encoder output unavailable");
                        // Limits the view to this buffer's valid region before copying.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        byte[] au = data(buffer);
                        // Empty units are skipped; the finally block still releases the buffer.
                        if (au.length == 0) continue;
                        for (byte[] nal : AvcUnits.split(au)) {
                            if ((nal[0] & 0x1f) == 7) sps = nal;
                            if ((nal[0] & 0x1f) == 8) pps = nal;
                        }
                        // Parameter sets found in band only fill the configuration when no
                        // format-change data has set it yet.
                        if (configuration == null && sps != null && pps != null) configuration = AvcUnits.config(sps, pps);
                        byte[] frame = AvcUnits.frame(au);
                        if (frame.length <= 0) continue;
                        // Frames still go out in order, since every published frame removes its
                        // own entry here.
                        Long frameReceivedAt = received.remove(info.presentationTimeUs);
                        if (frameReceivedAt == null) throw new IOException("BMW encoder timestamp mismatch");
                        output.publish(new Frame(frame, frameReceivedAt));
                        long queuedAt = System.nanoTime();
                        PerformanceTrace.INSTANCE.record("video-work", queuedAt, traceId, 1, info.presentationTimeUs,
                                frameReceivedAt, -1, queuedAt, -1, input.size(), output.size(), targetFps);
                        frames++;
                        fpsFrames++;
                        // Logs on the first frame and on every 75th. For example, 75 frames in 2.5
                        // s report 30.0 fps. The window then restarts.
                        if ((frames == 1 || frames % 75 == 0)) {
                            long now = System.nanoTime();
                            double fps = fpsFrames * 1_000_000_000d / Math.max(1, now - fpsAt);
                            log.accept("BMW latency: encoded=" + frames + "; receive-to-encode="
                                    + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - frameReceivedAt) + " ms; input="
                                    + input.size() + "; output=" + output.size() + "; skipped decoded=" + skipped
                                    + "; actual-fps-window=" + String.format(Locale.ROOT, "%.1f", fps)
                                    + "; target=" + targetFps + "; trace-id=" + traceId);
                            fpsAt = now;
                            fpsFrames = 0;
                        }
                    } finally {
                        encoder.releaseOutputBuffer(out, false);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interruption, for example from close, is treated as a normal stop: failure stays
            // null, so callers get the closed IOException.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            failure = e;
            log.accept("BMW live: остановка " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Setting closed here lets caller threads notice that the worker ended. stop errors
            // are ignored so that release still runs for both codecs.
            closed = true;
            if (decoder != null) {
                try { decoder.stop(); } catch (Exception ignored) {}
                decoder.release();
            }
            if (encoder != null) {
                try { encoder.stop(); } catch (Exception ignored) {}
                encoder.release();
            }
            input.close();
            output.close();
        }
    }

    /**
     * Gathers the profiles the codec advertises, then tries the policy's profiles in order and
     * returns the first one the encoder accepts. Baseline is always tried; other profiles are
     * tried only if advertised and are given level 3.2. After a rejected configure, reset returns
     * the codec to a state where configure can be called again. If every profile fails, the last
     * error is chained into the IOException.
     */
    private int configure(MediaCodec encoder) throws IOException {
        Set<Integer> supported = new HashSet<>();
        try {
            MediaCodecInfo.CodecCapabilities caps = encoder.getCodecInfo()
                    .getCapabilitiesForType("video/avc");
            for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) supported.add(level.profile);
        } catch (RuntimeException ignored) {
            // Unknown capabilities: only Baseline is tried.
        }
        RuntimeException last = null;
        for (int profile : policy.profiles()) {
            if (profile != MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                    && !supported.contains(profile)) continue;
            MediaFormat format = MediaFormat.createVideoFormat("video/avc",
                    W, H);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, policy.bitRate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, targetFps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, policy.iFrameInterval());
            // Asks the encoder for no B-frames.
            format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            if (profile != MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                return profile;
            } catch (RuntimeException e) {
                last = e;
                log.accept("BMW live: профиль " + VideoEncoderPolicy.name(profile)
                        + " не принят кодировщиком (" + e.getClass().getSimpleName() + "); пробуем следующий.");
                encoder.reset();
            }
        }
        throw new IOException("BMW encoder rejected all H.264 profiles", last);
    }

    @Override public void requestKeyFrame() {
        // Only sets the flag when the policy accepts a request at this time; the worker issues it
        // on its next pass.
        if (policy.keyFrame(System.nanoTime())) keyFrameWanted = true;
    }

    /** Copies a 1280×480 window of the decoded frame into the encoder image. */
    static void letterbox(Image source, Image target) throws IOException {
        Rect crop = source.getCropRect();
        // The row to start from is chosen by YuvViewport.top from the crop size and its top edge.
        int y = YuvViewport.top(crop.width(), crop.height(), crop.top);
        // Chroma planes are half size, so an odd crop.left would make crop.left / 2 point at the
        // wrong column; such input is rejected.
        if (source.getPlanes().length != 3 || target.getPlanes().length != 3 || crop.left % 2 != 0)
            throw new IOException("BMW YUV planes/crop");
        for (int p = 0; p < 3; p++) {
            // The luma plane copies 1280×480 starting at (left, y). The chroma planes copy 640×240
            // starting at (left / 2, y / 2).
            int subsampling = p == 0 ? 1 : 2;
            Image.Plane s = source.getPlanes()[p], t = target.getPlanes()[p];
            YuvViewport.plane(s.getBuffer(), s.getRowStride(), s.getPixelStride(), crop.left / subsampling, y / subsampling,
                    t.getBuffer(), t.getRowStride(), t.getPixelStride(), W / subsampling,
                    H / subsampling);
        }
    }

    @Override public void close() {
        // Closing both queues and interrupting the worker wakes it from a blocking poll; the
        // worker's finally block then stops and releases the codecs.
        closed = true;
        input.close();
        output.close();
        worker.interrupt();
    }
}
