/*
 * Gives each audio packet a send deadline in nanoseconds from a running frame count, with the
 * first deadline set 60 ms after the first call.
 */
package com.lorlatec;

final class AudioPacketPacer {
    private final int rate, samples;
    private long origin, frames;
    private boolean started;

    AudioPacketPacer(int rate, int samples) {
        if (rate <= 0 || samples <= 0) throw new IllegalArgumentException();
        this.rate = rate; this.samples = samples;
    }

    /**
     * The next deadline call re-anchors the schedule.
     */
    void reset() { started = false; frames = 0; }

    long deadline(long now) {
        if (!started) {
            // The schedule starts 60 ms ahead of the first packet
            origin = now + 60_000_000L;
            frames = 0; started = true;
        }
        // Whole seconds and the remainder are scaled separately so that frames times 1e9 cannot
        // overflow. For example, with rate 44100 and 35200 frames, the deadline is origin +
        // 798,185,941 ns.
        long when = origin + frames / rate * 1_000_000_000L
            + frames % rate * 1_000_000_000L / rate;
        // A packet more than 60 ms late re-anchors the schedule 60 ms ahead instead of bursting to
        // catch up.
        if (now - when > 60_000_000L) { origin = now + 60_000_000L; frames = 0; when = origin; }
        frames += samples;
        return when;
    }
}
