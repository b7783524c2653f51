/*
 * The live source behind the car's session: Android Auto on this phone, met as its head unit. The
 * constructor starts an AaReceiver in BMW mode on its own thread with an AaBmwVideo, which turns
 * Android Auto's 1280×720 picture into the car's 1280×480 stream; the video calls go to it. The
 * receiver's PCM goes to the sink the session hands to audio(); the car's touch, rotary and key
 * input goes back to Android Auto; the phone's microphone (16 kHz mono, AudioRecord) serves Android
 * Auto's microphone channel. The car's night mode and driving restriction reach Android Auto on the
 * sensor channel once it has subscribed: first the current state, then each change.
 */
package com.lorlatec;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.BatteryManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

final class AaBmwBridge implements LiveVideo {
    private final Context context;
    private final AaBmwVideo video;
    private final AaReceiver receiver;
    private final NightMode night = new NightMode();
    private final DrivingStatus driving = new DrivingStatus();
    private volatile PcmSink sink;
    private boolean subscribed;

    AaBmwBridge(Consumer<String> log, Context context) {
        this.context = context;
        video = new AaBmwVideo(log);
        receiver = new AaReceiver(log, video, new AaReceiver.Audio() {
            public void pcm(int channel, byte[] pcm) { PcmSink current = sink; if (current != null) current.pcm(channel, pcm); }
            public void start(int channel, int session) { PcmSink current = sink; if (current != null) current.start(channel, session); }
            public void stop(int channel) { PcmSink current = sink; if (current != null) current.stop(channel); }
        }, new Microphone()).bmwVideo();
        new Thread(receiver::run, "NBT-AA-BMW-Receiver").start();
    }

    @Override public byte[] configuration() throws Exception { return video.configuration(); }
    @Override public byte[] poll() throws Exception { return video.poll(); }
    /** The session's video loop calls this all the time, so it also sends the sensor state once Android Auto can take it. */
    @Override public Frame pollFrame() throws Exception { sensors(); return video.pollFrame(); }
    @Override public void requestKeyFrame() { video.requestKeyFrame(); }
    @Override public void audio(PcmSink sink) { this.sink = sink; }

    /** Type 0 touch (code = action, value = x, flags = y), 1 rotate, 2 key tap, 3 key state. */
    @Override public boolean input(int type, int code, int value, int flags) {
        if (type == 0) return receiver.touch(value, flags, code);
        if (type == 1) return receiver.rotate(code);
        if (type == 2) return receiver.key(code);
        return type == 3 && receiver.keyState(code, value != 0);
    }

    private synchronized void sensors() {
        if (!subscribed) subscribed = receiver.sensor(NightMode.batch(night.subscribe()))
                && receiver.sensor(DrivingStatus.batch(driving.subscribe()));
    }
    @Override public synchronized void nightMode(Boolean value) {
        int state = night.update(value);
        if (subscribed && state >= 0) receiver.sensor(NightMode.batch(state));
    }
    @Override public synchronized void drivingRestricted(Boolean limited) {
        int state = driving.update(limited);
        if (subscribed && state >= 0) receiver.sensor(DrivingStatus.batch(state));
    }

    /**
     * Answers the car's StartPowerUpdates with the battery parameters it asked for: 4 external
     * charger connected, 5 charging state (0 off, 1 charging, 2 charged), 6 level in hundredths of
     * a percent.
     */
    @Override public byte[] power(byte[] request) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int status = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int level = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int hundredths = scale > 0 ? level * 10_000 / scale : 0;
        ByteArrayOutputStream update = new ByteArrayOutputStream();
        try {
            if (Iap2Authentication.parameter(request, 4) != null) update.write(Iap2Authentication.parameterBytes(4, (byte) (plugged != 0 ? 1 : 0)));
            if (Iap2Authentication.parameter(request, 5) != null) update.write(Iap2Authentication.parameterBytes(5, (byte) (status
                    == BatteryManager.BATTERY_STATUS_FULL ? 2 : status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0)));
            if (Iap2Authentication.parameter(request, 6) != null) update.write(Iap2Authentication.parameterBytes(6, (byte) (hundredths >> 8), (byte) hundredths));
        } catch (IOException malformed) { return new byte[0]; }
        return update.toByteArray();
    }

    /** A MediaCodec encoder (AAC-LC or Opus) for one audio stream, fed 16-bit little-endian PCM. */
    @Override public AudioEncoder encoder(String mime, int rate, int channels) throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mime.equals(MediaFormat.MIMETYPE_AUDIO_OPUS) ? 64_000 * channels : 128_000 * channels);
        if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        MediaCodec codec = MediaCodec.createEncoderByType(mime);
        try { codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); codec.start(); }
        catch (RuntimeException failed) { codec.release(); throw failed; }
        return new AudioEncoder() {
            private long frames; private boolean closed;
            public List<byte[]> encode(byte[] pcm) throws Exception {
                int input = codec.dequeueInputBuffer(10_000);
                if (input < 0) throw new IOException("Audio encoder input unavailable");
                ByteBuffer buffer = codec.getInputBuffer(input);
                buffer.clear(); buffer.put(pcm);
                codec.queueInputBuffer(input, 0, pcm.length, frames * 1_000_000L / rate, 0);
                frames += pcm.length / 2 / channels;
                List<byte[]> payloads = new ArrayList<>();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (int output; (output = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                    if (output < 0) continue;
                    ByteBuffer data = codec.getOutputBuffer(output);
                    // Codec-specific data is the stream's configuration, not an access unit.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && data != null) {
                        byte[] unit = new byte[info.size];
                        data.position(info.offset); data.get(unit); payloads.add(unit);
                    }
                    codec.releaseOutputBuffer(output, false);
                }
                return payloads;
            }
            public void reset() { codec.flush(); frames = 0; }
            public synchronized void close() { if (closed) return; closed = true; codec.stop(); codec.release(); }
        };
    }

    @Override public void close() { receiver.close(); video.close(); }

    /** The phone's microphone as Android Auto asks for it: 16 kHz, mono, 16-bit, 20 ms a poll. */
    private static final class Microphone implements AaReceiver.Microphone {
        private final byte[] buffer = new byte[640];
        private AudioRecord record;

        @Override public synchronized void open() throws Exception {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16_000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 6400);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) { close(); throw new IOException("Microphone unavailable"); }
            record.startRecording();
        }
        @Override public synchronized byte[] poll() {
            int read = record == null ? 0 : record.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
            return read < 2 ? null : Arrays.copyOf(buffer, read & ~1);
        }
        @Override public synchronized void close() {
            if (record == null) return;
            if (record.getState() == AudioRecord.STATE_INITIALIZED) record.stop();
            record.release(); record = null;
        }
    }
}
