package com.lorlatec;

import java.util.List;

/**
 * Live source for the car's session: encoded 1280×480 video, and optionally the car's power,
 * driving, night-mode and input events, audio encoders and PCM from the phone.
 */
public interface LiveVideo extends AutoCloseable {
    /** One encoded frame (length-prefixed NAL units) with the System.nanoTime of its arrival. */
    final class Frame {
        final byte[] data; final long receivedNanos;
        Frame(byte[] data, long receivedNanos) { this.data = data; this.receivedNanos = receivedNanos; }
    }
    /** Receives PCM by Android Auto channel type (4 media, 5 system) and the stream's timing. */
    interface PcmSink {
        void pcm(int type, byte[] data); void source(int type, long rtpTime, long nanoTime);
        void start(int type, int id); void stop(int type);
    }
    /** Encodes 16-bit little-endian PCM into the payloads of one audio stream. */
    interface AudioEncoder extends AutoCloseable {
        List<byte[]> encode(byte[] pcm16le) throws Exception; void reset() throws Exception; @Override void close();
    }

    /** AVC decoder configuration record; waits until the encoder has one. */
    byte[] configuration() throws Exception;
    byte[] poll() throws Exception;
    /** The next frame, or null when none is ready yet. */
    Frame pollFrame() throws Exception;
    void requestKeyFrame();
    @Override void close();

    /** Answers the car's power-update request with iAP2 parameters; empty sends nothing. */
    default byte[] power(byte[] request) { return new byte[0]; }
    default void drivingRestricted(Boolean limited) {}
    default void nightMode(Boolean night) {}
    /** Input from the car: type 0 touch, 1 rotate, 2 key, 3 key state; false when not delivered. */
    default boolean input(int type, int code, int value, int flags) { return false; }
    default AudioTestProfile audioTestProfile() { return AudioTestProfile.DEFAULT; }
    /** An encoder for mime at rate and channels, or null when this source has none. */
    default AudioEncoder encoder(String mime, int rate, int channels) throws Exception { return null; }
    default void audio(PcmSink sink) {}
}
