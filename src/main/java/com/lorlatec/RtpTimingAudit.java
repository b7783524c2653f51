/*
 * Audits whether RTP tick counts stay in step with presentation timestamps and counts points that
 * drift. record anchors on the first call, on a generation change or on a resync, then compares
 * ticks elapsed since the anchor with ticks expected from the elapsed pts at the given rate. The
 * counters are plain fields with no locking, so calls must come from one thread or be guarded by
 * the caller. Entry derives age, wall time and lead and formats a row in HEADER's column order.
 */
package com.lorlatec;

final class RtpTimingAudit {
    static final String HEADER = "generation,pts_us,rate,spf,unwrapped_rtp_ticks,rtp_origin_ns,emit_ns,"
            + "rtp_age_ns,wall_elapsed_ns,rtp_lead_ns,anchor_pts_us,anchor_rtp_ticks,"
            + "pts_to_rtp_error_ticks,segment_reset,wall_clock_resync,emit_ntp_hex,rtp_clock_ntp_hex\n";

    long checked;
    long errors;
    long resyncs;
    private int generation = -1;
    private boolean started;
    private long anchorPts;
    private long anchorTicks;

    Entry record(int generation, long pts, int rate, int spf, long rtpTicks,
                 long rtpOriginNs, long emitNanos, boolean resync) {
        // A reset row always has error 0, because the anchor is the point itself.
        boolean reset = !started || generation != this.generation || resync;
        if (reset) {
            started = true;
            this.generation = generation;
            anchorPts = pts;
            anchorTicks = rtpTicks;
        }

        // pts is in microseconds: at rate 48000, a pts 20,000 µs past the anchor expects 960
        // ticks; 961 actual ticks give error 1, 963 give error 3.
        long expectedTicks = Math.round((pts - anchorPts) * (rate / 1_000_000.0));
        long pointError = rtpTicks - anchorTicks - expectedTicks;
        checked++;
        // A difference of one tick is tolerated as rounding; in the example above only the error
        // of 3 is counted.
        if (Math.abs(pointError) > 1) errors++;
        if (resync) resyncs++;

        return new Entry(generation, pts, rate, spf, rtpTicks, rtpOriginNs, emitNanos,
                anchorPts, anchorTicks, pointError, reset, resync);
    }

    static final class Entry {
        final int gen;
        final long pts;
        final int rate;
        final int spf;
        final long ticks;
        final long origin;
        final long emit;
        final long anchorPts;
        final long anchorTicks;
        final long error;
        final boolean reset;
        final boolean resync;
        final long age;
        final long wall;
        final long lead;

        Entry(int gen, long pts, int rate, int spf, long ticks, long origin, long emit,
              long anchorPts, long anchorTicks, long error, boolean reset, boolean resync) {
            this.gen = gen;
            this.pts = pts;
            this.rate = rate;
            this.spf = spf;
            this.ticks = ticks;
            this.origin = origin;
            this.emit = emit;
            this.anchorPts = anchorPts;
            this.anchorTicks = anchorTicks;
            this.error = error;
            this.reset = reset;
            this.resync = resync;
            // age is the tick count converted by MediaClock.samplesNanos, wall is time from origin
            // to emit, and lead is positive when the RTP timeline is ahead of the elapsed wall
            // time.
            age = MediaClock.samplesNanos(ticks, rate);
            wall = emit - origin;
            lead = age - wall;
        }

        /**
         * clockOffset is subtracted from both instants before they are passed to MediaClock.ntp,
         * so the two hex columns share one time base.
         */
        String row(long clockOffset) {
            return gen + "," + pts + "," + rate + "," + spf + "," + ticks + ","
                    + origin + "," + emit + "," + age + "," + wall + "," + lead + ","
                    + anchorPts + "," + anchorTicks + "," + error + "," + reset + ","
                    + resync + "," + AudioTrace.hex(MediaClock.ntp(emit - clockOffset)) + ","
                    + AudioTrace.hex(MediaClock.ntp(origin + age - clockOffset)) + "\n";
        }
    }
}
