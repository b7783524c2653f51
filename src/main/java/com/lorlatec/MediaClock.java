/*
 * Converts monotonic nanosecond counts to relative NTP 32.32 fixed point, and audio sample counts
 * to nanoseconds, with zero as the time base.
 */
package com.lorlatec;

final class MediaClock {
    static final String CONVENTION =
            "System.nanoTime; base_ns=0; relative NTP32.32; no wall-clock epoch";
    static final long BASE_NS = 0L;

    static long ntp(long nanos) {
        final long seconds = Math.floorDiv(nanos, 1_000_000_000L);
        // 1_500_000_000 ns gives seconds 1 and fraction 2^31, so the result is 0x180000000.
        final long fraction = (Math.floorMod(nanos, 1_000_000_000L) << 32) / 1_000_000_000L;
        return (seconds << 32) | fraction;
    }

    // Split so that samples * 1e9 does not overflow for large sample counts. The
    // remainder operand is always below the sample rate, so the second product stays bounded.
    static long samplesNanos(final long samples, final int rate) {
        return samples / rate * 1_000_000_000L
                + samples % rate * 1_000_000_000L / rate;
    }
}
