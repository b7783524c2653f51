/*
 * Picks video encoder settings and throttles key-frame requests. The compatible flag selects a
 * Baseline-only profile list, 4,000,000 bit/s and an I-frame interval of 1; otherwise profiles are
 * tried in the order High, Main, Baseline with BITRATE and an interval of 3.
 */
package com.lorlatec;

final class VideoEncoderPolicy {
    static final int BASELINE = 1;
    static final int MAIN = 2;
    static final int HIGH = 8;
    static final int LEVEL_31 = 512;
    static final int BITRATE = 6_000_000;

    final boolean compatible;
    /**
     * Half of MIN_VALUE keeps now - lastKeyFrame from overflowing, so the first request always
     * passes.
     */
    private long lastKeyFrame = Long.MIN_VALUE / 2;
    private long requests;
    private long sent;

    VideoEncoderPolicy(boolean compatible) {
        this.compatible = compatible;
    }

    int[] profiles() {
        return compatible
                ? new int[] { BASELINE }
                : new int[] { HIGH, MAIN, BASELINE };
    }

    int bitRate() {
        return compatible ? 4_000_000 : BITRATE;
    }

    int iFrameInterval() { return compatible ? 1 : 3; }

    static String name(int profile) {
        if (profile == HIGH) return "High";
        if (profile == MAIN) return "Main";
        if (profile == BASELINE) return "Baseline";
        return "profile-" + profile;
    }

    static boolean needsKeyFrame(Object command) {
        return "forceKeyFrame".equals(command) || "requestUI".equals(command)
                || "modesChanged".equals(command) || "changeModes".equals(command);
    }

    boolean keyFrame(long now) {
        synchronized (this) {
            requests++;
            // The 500 ms window runs from the last key frame sent, not the last request: requests
            // at 0, 0.3 s and 0.6 s send the first and third.
            if (now - lastKeyFrame < 500_000_000L) return false;
            lastKeyFrame = now;
            sent++;
            return true;
        }
    }

    /**
     * Requests counts every call to keyFrame, sent only those that passed the throttle.
     */
    synchronized String summary() {
        return "key-frame requests=" + requests + ", sent=" + sent;
    }
}
