/*
 * Aggregates timing of periodic requests that carry a remote NTP timestamp: gaps between requests,
 * reply delay, and remote clock drift tracked through ClockSlope. request feeds data under the
 * object's lock. snapshot formats a summary and starts a new window, clearing only the windowed
 * count and maxima; the total, reset and zero-stamp counters and the ClockSlope data persist
 * across windows.
 */
package com.lorlatec;

import java.util.Locale;

final class TimingDiagnostics {
    private final ClockSlope bmw = new ClockSlope();
    private long total;
    private long windowStart = -1;
    private long count;
    private long maxInterval;
    private long maxReply;
    private boolean hasBmw;
    private long lastBmw;
    private long lastLocal;
    private long ignored;
    private long resets;
    private boolean hasLast;
    private long last;

    /**
     * Reads eight big-endian bytes, 32-bit seconds then a 32-bit binary fraction: fraction
     * 0x80000000 gives 500,000,000 ns. Both products stay below 2^63, so the sum cannot overflow.
     */
    static long ntpNanos(byte[] packet, int offset) {
        long seconds = 0, fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = seconds << 8 | packet[offset + i] & 0xffL;
            fraction = fraction << 8 | packet[offset + 4 + i] & 0xffL;
        }
        return seconds * 1_000_000_000L + (fraction * 1_000_000_000L >>> 32);
    }

    synchronized void request(long monotonicNanos, long ackEnd, long bmwNanos) {
        if (windowStart < 0) windowStart = monotonicNanos;
        if (hasLast) maxInterval = Math.max(maxInterval, monotonicNanos - last);
        last = monotonicNanos;
        hasLast = true;
        maxReply = Math.max(maxReply, ackEnd - monotonicNanos);
        count++;
        total++;
        // A zero stamp still counts toward intervals and reply time but is kept out of the slope.
        if (bmwNanos == 0) {
            ignored++;
            return;
        }
        // If remote elapsed time differs from local elapsed time by over a second, the remote
        // clock is treated as jumped and the slope restarts: local 2 s against remote 3.5 s
        // differs by 1.5 s and resets.
        if (hasBmw && Math.abs(bmwNanos - lastBmw - (monotonicNanos - lastLocal)) > 1_000_000_000L) {
            bmw.reset();
            resets++;
        }
        bmw.add(monotonicNanos, bmwNanos);
        lastBmw = bmwNanos;
        lastLocal = monotonicNanos;
        hasBmw = true;
    }

    /**
     * Groups output into eight-byte blocks separated by spaces; length must not exceed
     * data.length.
     */
    static String hex(byte[] data, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0 && i % 8 == 0) text.append(' ');
            text.append(String.format(Locale.ROOT, "%02x", data[i] & 0xff));
        }
        return text.toString();
    }

    String snapshot(long monotonicNanos) {
        synchronized (this) {
            // Returns null until the first request has arrived.
            if (total == 0) return null;
            String summary = "BMW timing summary: window-ms=" + ms(windowStart < 0 ? 0 : monotonicNanos - windowStart)
                    + "; n=" + count + "; total=" + total + "; interval-max-ms=" + ms(maxInterval)
                    + "; reply-max-ms=" + ms(maxReply)
                    + "; bmw-clock-ppm=" + ClockSlope.text(bmw.ppm())
                    + "; span-s=" + String.format(Locale.ROOT, "%.0f", bmw.spanSeconds())
                    + "; clock-resets=" + resets + "; zero-stamps=" + ignored;
            // hasLast is kept, so the first interval of the next window is measured from the last
            // request of this one.
            maxInterval = maxReply = count = 0;
            windowStart = monotonicNanos;
            return summary;
        }
    }

    private static String ms(long nanos) { return String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0); }
}
