/*
 * Produces RTP timestamps: the first call gives 0 and each call advances by step. After resume()
 * or a gap over 250 ms, the timestamp jumps forward to the frames elapsed since the first call,
 * and it never moves back.
 */
package com.lorlatec;

final class AudioRtpClock {
    private final int rate, step;
    private long origin, last, next;
    private boolean started, resume;

    AudioRtpClock(int rate, int step) { this.rate = rate; this.step = step; }

    void resume() { resume = true; }

    int next(long now) {
        if (!started) { started = true; origin = now; next = 0; }
        else if (resume || now - last > 250_000_000L) {
            long elapsed = Math.max(0, now - origin);
            next = Math.max(next, elapsed / 1_000_000_000L * rate
                + elapsed % 1_000_000_000L * rate / 1_000_000_000L);
        }
        resume = false; last = now;
        // The cast keeps the low 32 bits, so the timestamp wraps as the long keeps growing.
        int value = (int) next; next += step; return value;
    }
}
