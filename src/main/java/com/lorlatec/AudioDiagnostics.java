/*
 * Collects audio-pipeline counters under the object's monitor and publishes them as a Snapshot
 * that formats into one key=value summary line. Producers report events as they happen through
 * pcm, encoded or inputSubmitted, outputReady, readySent, sent, drop, overflow, repair, rtp and
 * source. A reporter calls snapshot(now) on a schedule; it copies each window's values and then
 * clears them through clear() and the nested snapshot methods. stream() starts a new generation:
 * it resets every counter, both clock slopes and the first-sends capture. The stage "last"
 * timestamps and the slopes survive snapshot() and are reset only there. The first 21 sends of a
 * generation build a one-time intervals line, which takeStartup hands out once.
 */
package com.lorlatec;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

final class AudioDiagnostics {
    /** Content and continuity counters for the audio path, reported alongside the stage counters. */
    final AudioIntegrity integrity = new AudioIntegrity();

    /** Times below are nanoseconds; the summary line prints them as milliseconds. */
    static final class Snapshot {

        double rtpPpm = Double.NaN, sourcePpm = Double.NaN; /* NaN means no usable samples yet */

        /* [count, max-ns, p95-ns, sample-overflow]; p95 covers the retained samples only. */
        long[] submitReady, readySend;
        AudioIntegrity.Window integrity;
        long ptsUnmatched, ptsRounded;


        /* [stage-events, largest-gap-ns, histogram[<=5,<=15,<=25,<=50,<=100,>100 ms]].
           Gaps are approximate stage cadence, not whole-pipeline dropout detectors. */
        long[] pcm, codec, udp;

        /* Free-running idle age captured at summary time; -1 means the stage has not emitted yet. */
        long pcmAge, codecAge, udpAge;
        long pcmFrames, calls, empty, maxBatch, maxEncode, maxPcmLock; /* lock ns */
        long maxPcmWait, maxWireWait, maxSend; /* queue wait ns */
        long pcmQueue, wireQueue, dropped, overflow, requests, resent, missing;
        boolean active, hasLead;
        int generation;
        long elapsed, leadMin, leadMax; /* ns */

        /** Stable parser-friendly key order; an idle age of {@code -1} means no event has arrived for that stage. */
        String line(int type, int sampleRate) {
            // sampleRate must be positive, because it divides pcmFrames with integer truncation;
            // for example, 48000 frames at 48000 Hz print pcm-audio-ms=1000. The integrity section
            // is appended only when a Window was attached.
            return "BMW audio summary: type=" + type + "; gen=" + generation + "; active=" + active
                    + "; window-ms=" + ms(elapsed) + "; pcm=" + stage(pcm, pcmAge) + "; pcm-audio-ms=" + (pcmFrames * 1000L / sampleRate)
                    + "; codec=" + stage(codec, codecAge) + "; codec-calls=" + calls + "; empty=" + empty
                    + "; batch-max=" + maxBatch + "; encode-max-ms=" + ms(maxEncode)
                    + "; submit-ready=" + latency(submitReady) + "; ready-send=" + latency(readySend)
                    + "; pts-rounded=" + ptsRounded + "; pts-unmatched=" + ptsUnmatched + "; udp=" + stage(udp, udpAge)
                    + "; pcm-q-max=" + pcmQueue
                    + "; pcm-wait-max-ms=" + ms(maxPcmWait) + "; wire-q-max=" + wireQueue
                    + "; wire-wait-max-ms=" + ms(maxWireWait) + "; send-max-ms=" + ms(maxSend)
                    + "; dropped=" + dropped + "; overflow=" + overflow
                    + "; repair=" + requests + "/" + resent + "/" + missing
                    + "; rtp-lead-ms=" + (hasLead ? "{min=" + ms(leadMin) + ",max=" + ms(leadMax) + "}" : "{}")
                    + "; rtp-ppm=" + ClockSlope.text(rtpPpm)
                    + "; aa-src-ppm=" + ClockSlope.text(sourcePpm)
                    + "; pcm-lock-max-ms=" + ms(maxPcmLock)
                    + (integrity == null ? "" : "; " + integrity.text());
        }

        /** n, max, p95 of the retained samples, and the number of samples that did not fit. */
        private static String latency(long[] v) {
            // v follows the Latencies.snapshot layout [count, max, p95, overflow].
            return "{n=" + v[0] + ",max-ms=" + ms(v[1])
                    + ",p95-ms=" + ms(v[2]) + ",sample-overflow=" + v[3] + "}";
        }

        /** A compact stage cadence summary. */
        private static String stage(long[] histogram, long age) {
            // copyOfRange(2, 8) takes exactly the six histogram buckets, and an idle age of -1 is
            // printed as a bare -1 rather than being converted to milliseconds.
            return "{n=" + histogram[0] + ",gap-max-ms=" + ms(histogram[1])
                    + ",idle-ms=" + (age < 0 ? -1 : ms(age))
                    + ",hist=" + Arrays.toString(Arrays.copyOfRange(histogram, 2, 8)) + "}";
        }

        /**
         * Locale.ROOT keeps the decimal point a dot on every platform; for example, 1_234_567 ns
         * prints as "1.2".
         */
        private static String ms(long nanos) { return String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0); }
    }

    /** Fixed storage bounds retained samples at 4 KiB; further samples are only counted. */
    static final class Latencies {
        /**
         * 512 longs of 8 bytes each give the 4 KiB bound, and samples past that only raise
         * overflow, although max still sees them.
         */
        final long[] values = new long[512];
        int count;
        long overflow, max;

        void add(long value) {
            // Negative durations are clamped to zero, so they can never lower max or skew the
            // percentile.
            value = Math.max(0, value);
            max = Math.max(max, value);
            if (count < values.length) values[count++] = value; else overflow++;
        }

        long[] snapshot() {
            /* Sorts a copy so the retained samples stay untouched. */
            long[] sample = Arrays.copyOf(values, count);
            Arrays.sort(sample);
            // The p95 index is ceil(count*0.95)-1 into the sorted copy. With count=10 it is
            // ceil(9.5)-1=9, the largest sample, and with count=1 it is 0.
            long[] out = new long[]{count, max, count == 0 ? 0 : sample[(int) Math.ceil(count * .95) - 1], overflow};
            // Reading also clears the window, so snapshot() doubles as the way to discard pending
            // samples, as stream() does.
            count = 0; overflow = 0; max = 0; return out;
        }
    }

    /** Event cadence counters for one pipeline stage. */
    static final class Stage {
        /**
         * There is one bucket per gap range, in the order printed by Snapshot.stage.
         */
        final long[] hist = new long[6];
        long count, maxGap, last;
        boolean hasLast;

        /**
         * The first event after reset only records its time, so a gap exists only between two
         * events. A 12 ms gap, for example, lands in bucket 1.
         */
        void event(long nanos) {
            if (hasLast) {
                // A timestamp older than the previous one yields a zero gap and counts in the <=5
                // ms bucket.
                long gap = Math.max(0, nanos - last);
                maxGap = Math.max(maxGap, gap);
                /* Upper-inclusive buckets: <=5, <=15, <=25, <=50, <=100 ms and above. */
                hist[gap <= 5_000_000 ? 0 : gap <= 15_000_000 ? 1 : gap <= 25_000_000 ? 2 : gap <= 50_000_000 ? 3
                        : gap <= 100_000_000 ? 4 : 5]++;
            }
            last = nanos;
            hasLast = true;
            count++;
        }

        long[] snapshot() {
            long[] out = new long[8];
            out[0] = count; out[1] = maxGap;
            System.arraycopy(hist, 0, out, 2, hist.length);
            // last and hasLast are kept on purpose, so the first gap of the next window is
            // measured from this window's final event and the idle age keeps running.
            count = 0; maxGap = 0; Arrays.fill(hist, 0); return out;
        }

        /**
         * Clearing hasLast means the first event of a new stream adds no gap spanning the old
         * stream.
         */
        void reset() { snapshot(); hasLast = false; }
    }

    private final Latencies submitReady = new Latencies(), readySend = new Latencies();
    private long ptsUnmatched, ptsRounded;
    private final Stage pcm = new Stage(), codec = new Stage(), udp = new Stage();
    private final ClockSlope rtpSlope = new ClockSlope(), sourceSlope = new ClockSlope();
    private long pcmFrames, calls, empty, maxBatch, maxEncode, maxPcmLock;
    private long maxPcmWait, maxWireWait, maxSend, pcmQueue, wireQueue, dropped, overflow, requests, resent, missing;
    private boolean active, dirty, hasLead;
    private int generation, startupCount;
    /**
     * Twenty-one send timestamps give the twenty differences printed in the first-sends line.
     */
    private final long[] startup = new long[21]; /* one startup row contains 20 visible intervals */
    private String startupLine;
    private long leadMin, leadMax, lastReport;

    AudioDiagnostics(long now) { lastReport = now; }

    synchronized void stream(boolean initialized, int generation, long now) {
        // The Latencies snapshots are called only to discard their samples, and each Stage reset
        // drops its last time so no gap crosses generations.
        pcm.reset(); codec.reset(); udp.reset(); integrity.reset(); submitReady.snapshot(); readySend.snapshot();
        ptsUnmatched = ptsRounded = 0;
        // Setting lastReport here makes the first window's elapsed time start at the stream
        // change; dirty forces that window to be published even if nothing else happens.
        clear(); active = initialized; this.generation = generation; dirty = true; lastReport = now;
        rtpSlope.reset(); sourceSlope.reset(); startupCount = 0;
    }

    /** Records a paired RTP/local timestamp sample and tracks the range of the RTP lead. */
    synchronized void rtp(long rtp, long timestamp, long lead) {
        rtpSlope.add(rtp, timestamp);
        // The first lead of a window seeds both ends; clear() drops hasLead, so the reported range
        // is per window.
        if (!hasLead) { leadMax = leadMin = lead; hasLead = true; }
        else { leadMin = Math.min(leadMin, lead); leadMax = Math.max(leadMax, lead); }
    }

    synchronized void source(long rtp, long sourceClock) { sourceSlope.add(rtp, sourceClock); }
    synchronized void pcmLock(long nanos) { maxPcmLock = Math.max(maxPcmLock, nanos); }

    /** Returns the startup line once, then clears it. */
    synchronized String takeStartup() {
        String result = startupLine;
        startupLine = null;
        return result;
    }

    /** Formats up to 16 entries with plain-letter keys and simple scalar values; others are skipped. */
    static String fields(Map<?, ?> values) {
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (count >= 16) break;
            Object key = entry.getKey(), value = entry.getValue();
            if (!(key instanceof String) || !((String) key).matches("[A-Za-z]{1,40}")) continue;
            String printed = value instanceof Number || value instanceof Boolean ? String.valueOf(value)
                    : value instanceof String && ((String) value).matches("[A-Za-z0-9._-]{1,32}") ? (String) value : null;
            if (printed == null) continue;
            // The post-increment puts a separator before every printed entry except the first.
            if (count++ > 0) out.append(", ");
            out.append(key).append('=').append(printed);
        }
        return out.length() == 0 ? "{}" : "{" + out + "}";
    }

    synchronized void pcm(long nanos, int frames, int queued) {
        // A PCM event marks the diagnostics active even when stream() was called with
        // initialized=false, so later windows keep reporting.
        if (!active) { active = true; dirty = true; } pcm.event(nanos); pcmFrames += frames;
        pcmQueue = Math.max(pcmQueue, queued);
    }

    synchronized void encoded(long nanos, int frames, long encodeTime) {
        // A zero-frame call counts as empty. Each frame adds a codec event at the same instant, so
        // frames=3 adds three events and two zero gaps in the <=5 ms bucket.
        calls++; if (frames == 0) empty++; maxBatch = Math.max(maxBatch, frames); maxEncode = Math.max(maxEncode, encodeTime);
        for (int i = 0; i < frames; i++) codec.event(nanos);
        dirty = true;
    }

    /** Counts one codec input submission and its duration. */
    synchronized void inputSubmitted(long encodeTime) {
        calls++;
        maxEncode = Math.max(maxEncode, encodeTime);
        dirty = true;
    }

    /**
     * The two-argument form passes roundedQueue=0, so it never counts a rounded PTS.
     */
    void outputReady(long output, long submitted) { synchronized (this) { outputReady(output, submitted, 0); } }

    /** Tracks submit→ready only when the caller supplies a matching submit time (submitted >= 0). */
    synchronized void outputReady(long output, long submitted, long roundedQueue) {
        // Rounding is counted only for outputs matched to a submit time.
        if (submitted >= 0 && roundedQueue != 0) ptsRounded++;
        // Each ready output is one codec event and guarantees a batch maximum of at least 1.
        codec.event(output); maxBatch = Math.max(maxBatch, 1);
        // A ready time earlier than its submit time is clamped to zero inside Latencies.add.
        if (submitted >= 0) submitReady.add(output - submitted);
        else ptsUnmatched++;
        dirty = true;
    }

    synchronized void readySent(long wait) { readySend.add(wait); dirty = true; }

    synchronized void pcmWait(long wait) { maxPcmWait = Math.max(maxPcmWait, wait); }

    synchronized void wireQueued(int queued) { wireQueue = Math.max(wireQueue, queued); }

    synchronized void sent(long nanos, long wait, long send) {
        udp.event(nanos); maxWireWait = Math.max(maxWireWait, wait); maxSend = Math.max(maxSend, send); dirty = true;
        // Capture stops after 21 sends and restarts only when stream() sets startupCount back to
        // zero.
        if (startupCount < startup.length) {
            startup[startupCount++] = nanos;
            if (startupCount == startup.length) {

                StringBuilder out = new StringBuilder("BMW audio first sends: gen=").append(generation)
                        .append("; intervals-ms=[");
                for (int i = 1; i < startup.length; i++) {
                    if (i > 1) out.append(", ");
                    out.append(String.format(Locale.ROOT, "%.1f", (startup[i] - startup[i - 1]) / 1_000_000.0));
                }
                // The line is built exactly once per generation, and takeStartup returns null
                // before this point and after the first read.
                startupLine = out.append(']').toString();
            }
        }
    }

    synchronized void drop() { dropped++; dirty = true; }
    synchronized void overflow() { overflow++; dirty = true; }
    /**
     * requests counts calls; resent adds the packets sent again and missing the requested ones
     * that could not be sent.
     */
    synchronized void repair(int requested, int sent) { requests++; resent += sent; missing += requested - sent; dirty = true; }

    /**
     * An age of -1 marks a stage that has never emitted since its last reset.
     */
    private static long age(Stage stage, long now) { return stage.hasLast ? Math.max(0, now - stage.last) : -1; }

    /** Returns null when there is neither activity nor unreported counter state to publish. */
    Snapshot snapshot(long now) {
        synchronized (this) {
            // An idle window still moves lastReport forward, so the next published elapsed time
            // does not span the quiet period.
            if (!active && !dirty) { lastReport = now; return null; }
            Snapshot out = new Snapshot();
            out.integrity = integrity.snapshot();
            out.submitReady = submitReady.snapshot();
            out.readySend = readySend.snapshot();
            out.ptsUnmatched = ptsUnmatched;
            out.ptsRounded = ptsRounded;
            ptsRounded = ptsUnmatched = 0;
            // Ages are read from the free-running last timestamps, which the following stage
            // snapshots leave untouched.
            out.pcmAge = age(pcm, now); out.codecAge = age(codec, now); out.udpAge = age(udp, now);
            out.pcm = pcm.snapshot(); out.codec = codec.snapshot(); out.udp = udp.snapshot();
            out.pcmFrames = pcmFrames; out.calls = calls; out.empty = empty; out.maxBatch = maxBatch;
            out.maxEncode = maxEncode; out.maxPcmWait = maxPcmWait; out.maxWireWait = maxWireWait;
            out.maxSend = maxSend; out.pcmQueue = pcmQueue; out.wireQueue = wireQueue; out.dropped = dropped;
            out.overflow = overflow; out.requests = requests; out.resent = resent; out.missing = missing;
            // clear() leaves active set, so an active stream is published every window, even one
            // with no events.
            out.generation = generation; out.active = active; out.elapsed = Math.max(0, now - lastReport);
            out.hasLead = hasLead; out.leadMin = leadMin; out.leadMax = leadMax; out.maxPcmLock = maxPcmLock;
            // The slopes are read without being reset, so their ppm estimates build up across
            // windows until the next stream().
            out.rtpPpm = rtpSlope.ppm(); out.sourcePpm = sourceSlope.ppm();
            lastReport = now; clear(); return out;
        }
    }

    /**
     * Only scalar window counters, dirty and hasLead are cleared here; stages, latencies, PTS
     * counters, generation, active and the startup capture are handled by the callers.
     */
    private void clear() {
        missing = resent = requests = overflow = dropped = wireQueue = pcmQueue = 0;
        maxSend = maxWireWait = maxPcmWait = maxEncode = maxBatch = empty = calls = pcmFrames = 0;
        dirty = false; hasLead = false; maxPcmLock = 0;
    }
}
