/*
 * Keeps short rolling windows of timing samples in three lanes (system, audio, video) and renders
 * them as CSV text. record appends to a lane's deque and trims it by count and age. files copies
 * the matching events while holding the lock, then builds the text outside it so writers are not
 * blocked during formatting. INSTANCE is the shared recorder; record and the copy step both lock
 * on it.
 */
package com.lorlatec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PerformanceTrace {
    static final PerformanceTrace INSTANCE = new PerformanceTrace();
    /**
     * Ten seconds in nanoseconds; events older than this, measured from the timestamp just
     * recorded, are dropped.
     */
    static final long RETAIN = 10_000_000_000L;
    static final String SYSTEM = "system";
    static final String AUDIO = "audio-work";
    static final String VIDEO = "video-work";
    /**
     * Insertion order fixes both the set of valid lane names and the order of the returned files.
     * Each header's columns after owner must match the values passed to record in count and order,
     * which record does not check.
     */
    private static final Map<String, String> HEADERS = new LinkedHashMap<>();
    private final Map<String, ArrayDeque<Event>> windows = new LinkedHashMap<>();
    static {
        HEADERS.put(SYSTEM, "mono_ns,owner,wall_ms,sample_gap_ns,main_heartbeat_ns,process_cpu_ms,"
                + "heap_used_bytes,native_heap_bytes,gc_count,gc_time_ms,blocking_gc_count,blocking_gc_time_ms,"
                + "thermal_status,interactive,bmw_wifi_present,rssi_dbm,tx_link_mbps,rx_link_mbps,frequency_mhz,"
                + "vpn_present,sample_cost_ns\n");
        HEADERS.put(AUDIO, "mono_ns,owner,stage,generation,pts_us,start_ns,end_ns,thread_cpu_ns,bytes\n");
        HEADERS.put(VIDEO, "mono_ns,owner,stage,pts_us,received_ns,start_ns,end_ns,thread_cpu_ns,"
                + "input_queue,output_queue,target_fps\n");
    }
    synchronized void record(String stream, long monotonicNanos, String owner, long... values) {
        if (!HEADERS.containsKey(stream)) throw new IllegalArgumentException("trace lane");
        ArrayDeque<Event> events = windows.get(stream);
        if (events == null) windows.put(stream, events = new ArrayDeque<>());
        events.addLast(new Event(monotonicNanos, owner, values));
        // The system lane keeps at most 128 events, the others 2,048; the age limit applies in
        // addition, so whichever cuts first wins.
        int maximumEvents = SYSTEM.equals(stream) ? 128 : 2_048;
        while (!events.isEmpty() && (events.size() > maximumEvents || monotonicNanos - events.peekFirst().at > RETAIN)) {
            events.removeFirst();
        }
    }

    Map<String, String> files(long startNanos, long endNanos, String audioOwner) {
        Map<String, List<Event>> selected = new LinkedHashMap<>();
        synchronized (this) {
            for (String stream : HEADERS.keySet()) {
                List<Event> events = new ArrayList<>();
                ArrayDeque<Event> history = windows.get(stream);
                if (history != null) for (Event event : history) {
                    // Both bounds are inclusive.
                    if (event.at < startNanos || event.at > endNanos) continue;
                    // Only the audio lane is filtered by owner; with a null audioOwner no audio
                    // event matches and that file holds just its header.
                    if (AUDIO.equals(stream) && !event.owner.equals(audioOwner)) continue;
                    events.add(event);
                }
                selected.put(stream, events);
            }
        }

        Map<String, String> built = new LinkedHashMap<>();
        for (Map.Entry<String, String> header : HEADERS.entrySet()) {
            StringBuilder body = new StringBuilder(header.getValue());
            for (Event event : selected.get(header.getKey())) {
                // The owner is always quoted with inner quotes doubled, as CSV requires, while
                // numeric values are written bare.
                body.append(event.at).append(",\"").append(event.owner.replace("\"", "\"\"")).append('"');
                for (long value : event.values) body.append(',').append(value);
                body.append('\n');
            }
            // Every lane yields a file named after it, even when no events were selected.
            built.put(header.getKey() + ".csv", body.toString());
        }
        return built;
    }

    static final class Event {
        final long at;
        final String owner;
        final long[] values;

        Event(long at, String owner, long[] values) {
            this.at = at;
            this.owner = owner;
            // Cloning keeps later changes to the caller's array out of stored events.
            this.values = values.clone();
        }
    }
}
