/*
 * Records the submit time of each AAC presentation time and hands it back once, when the matching
 * encoded frame comes out. Entries leave the map when they are taken, and the map is capped at 512
 * entries. All methods share one monitor, so put and take may run on different threads.
 */
package com.lorlatec;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** Bounded map from AAC presentation time to submit time, with a near match of one microsecond. */
final class AudioPtsTracker {
    private final NavigableMap<Long, Long> submitted = new TreeMap<>();

    /**
     * When the map grows past 512, TreeMap.pollFirstEntry drops the smallest presentation time,
     * not the oldest insert. A reused pts overwrites the earlier submit time.
     */
    synchronized void put(long ptsUs, long monoNs) {
        submitted.put(ptsUs, monoNs);
        while (submitted.size() > 512) submitted.pollFirstEntry();
    }

    /**
     * Returns -1 when the pts was never stored, was already taken or was evicted.
     */
    synchronized long take(long ptsUs) {
        Long value = submitted.remove(ptsUs);
        return value == null ? -1L : value;
    }

    /**
     * Tries an exact match first, then a neighbour no more than 1 µs away. offsetUs is the
     * requested pts minus the stored key. For example, with key 200 stored and 201 requested, the
     * result is that entry's nanos with offset 1. If 99 and 101 are both stored and 100 is
     * requested, both neighbours are close, so the method returns -1 and removes nothing.
     */
    synchronized Match takeMatch(long ptsUs) {
        Long exact = submitted.remove(ptsUs);
        if (exact != null) return new Match(exact, 0L);
        // A negative pts gets only exact matching.
        if (ptsUs < 0L) return new Match(-1L, 0L);
        Map.Entry<Long, Long> before = submitted.floorEntry(ptsUs);
        Map.Entry<Long, Long> after = submitted.ceilingEntry(ptsUs);
        boolean beforeClose = before != null && before.getKey() >= 0L && ptsUs - before.getKey() <= 1L;
        boolean afterClose = after != null && after.getKey() - ptsUs <= 1L;
        if (beforeClose == afterClose) return new Match(-1L, 0L);
        Map.Entry<Long, Long> nearest = beforeClose ? before : after;
        submitted.remove(nearest.getKey());
        return new Match(nearest.getValue(), ptsUs - nearest.getKey());
    }

    synchronized void clear() { submitted.clear(); }

    static final class Match {
        final long nanos;
        final long offsetUs;
        Match(long nanos, long offsetUs) { this.nanos = nanos; this.offsetUs = offsetUs; }
    }
}
