package com.lorlatec;

/**
 * Lets at most fps frames a second through, judged by presentation time: frames keep to a grid of
 * 1/fps steps, may come a quarter step early, and after a gap the grid restarts at the frame.
 */
final class VideoFramePacer {
    private static final long SECOND = 1_000_000L, EARLY = SECOND / 4;
    private final int fps;
    /** Next due time in microseconds × fps; Long.MIN_VALUE before the first frame. */
    private long due = Long.MIN_VALUE;

    VideoFramePacer(int fps) { this.fps = fps; }

    boolean accept(long ptsUs) {
        long at = ptsUs * fps;
        if (due != Long.MIN_VALUE && at < due - EARLY) return false;
        due = (due != Long.MIN_VALUE && at - due <= SECOND ? due : at) + SECOND;
        return true;
    }
}
