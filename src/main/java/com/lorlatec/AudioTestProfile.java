/*
 * Holds one audio and video test setting and forces each field onto a supported value. It builds a
 * label for file and event names and filters setup dictionaries down to plain values for
 * recording. AudioTrace reads these fields when it writes its session summary.
 */
package com.lorlatec;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Audio and video test settings, limited to the supported values. */
final class AudioTestProfile {
    static final long START_HOLD_MS = 80L;
    /**
     * DEFAULT gives the label "aac44100-latency1000-video30-high".
     */
    static final AudioTestProfile DEFAULT = new AudioTestProfile(1000, 44_100);

    final int latencyMs;
    final int aacRate;
    final int videoFps;
    final boolean compatibleVideo;

    /**
     * Defaults to 30 fps and the non-compatible video mode.
     */
    AudioTestProfile(int latency, int aacRate) {
        this(latency, aacRate, 30, false);
    }

    AudioTestProfile(int latency, int aacRate, int fps, boolean compatible) {
        // Any other value falls back to the default. For example, latency 500 becomes 1000, rate
        // 32000 becomes 44100 and fps 24 becomes 30.
        this.latencyMs = latency == 100 || latency == 300 || latency == 1000 ? latency : 1000;
        this.aacRate = aacRate == 48_000 ? 48_000 : 44_100;
        this.videoFps = fps == 15 ? 15 : 30;
        this.compatibleVideo = compatible;
    }

    int aacFormat() {
        // Chooses between two format constants by rate alone. Because the constructor leaves only
        // two possible rates, anything other than 44100 must be 48000.
        return aacRate == 44_100 ? 0x00400000 : 0x00800000;
    }

    String label() {
        return "aac" + aacRate + "-latency" + latencyMs + "-video" + videoFps
                + "-" + (compatibleVideo ? "compatible" : "high");
    }

    /** Copies at most 48 plainly named, non-secret entries with numeric, boolean or audio-type values. */
    static Map<String, Object> safeSetup(Map<?, ?> values) {
        // A LinkedHashMap keeps the entries in the source map's iteration order.
        LinkedHashMap<String, Object> safe = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            // The cap of 48 counts kept entries, not inspected ones. Once 48 have passed the
            // filters, the loop stops.
            if (safe.size() >= 48) break;
            String key = String.valueOf(entry.getKey());
            String lower = key.toLowerCase(Locale.ROOT);
            Object value = entry.getValue();
            // A key must be one letter followed by at most 60 letters or digits. Keys with
            // underscores, dots or other symbols are skipped.
            if (!key.matches("[A-Za-z][A-Za-z0-9]{0,60}")) continue;
            // The match is a case-insensitive substring test. For example, "authMode",
            // "tokenCount" and "MonkeyLevel" are all dropped.
            if (lower.matches(".*(key|nonce|salt|password|auth|token|cert|signature|secret).*")) continue;
            // Because && binds tighter than ||, the audioType clause is tested as a group. NaN and
            // infinite numbers are rejected, and String values are kept only under audioType and
            // only for the five listed words.
            if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                    || value instanceof Boolean
                    || key.equals("audioType") && value instanceof String
                    && ((String) value).matches("media|default|telephony|speechRecognition|alert")) {
                safe.put(key, value);
            }
        }
        return safe;
    }
}
