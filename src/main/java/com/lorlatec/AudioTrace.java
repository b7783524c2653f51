/*
 * Collects the records of one audio send session so that a time window can be exported as CSV
 * files and one JSON summary. Frames, repair requests, control datagrams and events go into
 * bounded deques, each trimmed by count and by RETAIN, measured back from the newest entry's own
 * timestamp. Separate startup lists keep the first items and are never trimmed. After frame()
 * creates a Frame, the sender calls queued, started, and then sent or failed on it. snapshot()
 * gathers one generation's window, and Snapshot.files() renders it.
 */
package com.lorlatec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** In-memory transmitted-audio correlation for one capture window. */
final class AudioTrace {
    /**
     * The column order must match Frame.row exactly. The rtp, anchor and startup files all share
     * this header.
     */
    static final String FRAME_HEADER = "generation,ordinal,aac_pts_us,assigned_seq,assigned_rtp_timestamp,aac_bytes,rate,spf,"
            + "submitted_ns,ready_ns,emit_ns,queued_ns,send_start_ns,send_end_ns,send_start_ntp_hex,send_end_ntp_hex,"
            + "wire_seq,wire_rtp_timestamp,wire_bytes,state\n";
    /**
     * RETAIN is 10 s in nanoseconds. Every trim compares it against the entry just added, not
     * against the current time.
     */
    static final long RETAIN = 10_000_000_000L;

    /**
     * One phone timing exchange. The three NTP fields are written as 16-digit hex and the others
     * in decimal.
     */
    static final class Sample {
        final long received, stamped, start, end, bmwTx, phoneRx, phoneTx;
        Sample(long received, long stamped, long start, long end, long bmwTx, long phoneRx, long phoneTx) {
            this.received = received; this.stamped = stamped; this.start = start; this.end = end;
            this.bmwTx = bmwTx; this.phoneRx = phoneRx; this.phoneTx = phoneTx;
        }
        String row() { return received + "," + stamped + "," + start + "," + end + ","
                + hex(bmwTx) + "," + hex(phoneRx) + "," + hex(phoneTx) + "\n"; }
    }

    static final class Clock {
        final long base;
        private final ArrayDeque<Sample> samples = new ArrayDeque<>();
        private final ArrayList<Sample> startup = new ArrayList<>();
        private Sample previous;
        private boolean hasFirst;
        private long firstAt;

        Clock(long base) { this.base = base; }
        /**
         * Samples are trimmed at 128 entries or RETAIN. The last evicted sample is kept in
         * previous, so a window that starts before the oldest retained sample still gets its
         * preceding sample. startup keeps at most 32 samples received within 15 s of the first
         * one.
         */
        synchronized void record(long received, long stamped, long start, long end, long bmwTx, long phoneRx, long phoneTx) {
            Sample sample = new Sample(received, stamped, start, end, bmwTx, phoneRx, phoneTx);
            samples.addLast(sample);
            if (!hasFirst) { hasFirst = true; firstAt = received; }
            if (startup.size() < 32 && received - firstAt <= 15_000_000_000L) startup.add(sample);
            while (!samples.isEmpty() && (samples.size() > 128 || received - samples.peekFirst().received > RETAIN)) {
                previous = samples.removeFirst();
            }
        }
        synchronized List<Sample> startup() { return new ArrayList<>(startup); }
        /**
         * Returns the samples with received inside [start, end], inclusive, preceded by the latest
         * sample before start. That earlier sample comes from the deque, or from previous when the
         * deque has none.
         */
        synchronized List<Sample> snapshot(long start, long end) {
            ArrayList<Sample> rows = new ArrayList<>();
            Sample lastBefore = previous;
            for (Sample sample : samples) {
                if (sample.received < start) { lastBefore = sample; continue; }
                if (sample.received > end) continue;
                rows.add(sample);
            }
            // The guard drops previous when it does not lie before start. This happens, for
            // example, when a sample evicted by count falls inside the window.
            if (lastBefore != null && lastBefore.received < start) rows.add(0, lastBefore);
            return rows;
        }
    }

    /**
     * Final fields are fixed at emit time. The send-side fields stay -1 until they are reached,
     * and state moves from created to queued, then sending, then sent, or to a failure label.
     */
    static final class Frame {
        final int generation; final long ordinal, pts, rtp, submitted, ready, emitted; final int seq, bytes, rate, step;
        long queued = -1, start = -1, end = -1, wireSeq = -1, wireRtp = -1, wireBytes = -1;
        volatile RtpTimingAudit.Entry audit;
        String state = "created";
        Frame(int generation, long ordinal, long pts, int seq, long rtp, int bytes, int rate, int step, long submitted, long ready, long emitted) {
            // Masking brings the values to RTP widths so they compare directly with the wire
            // fields parsed in sent. For example, seq 65537 is stored as 1 and rtp -1 as
            // 4294967295.
            this.generation = generation; this.ordinal = ordinal; this.pts = pts; this.seq = seq & 0xffff; this.rtp = rtp & 0xffffffffL;
            this.bytes = bytes; this.rate = rate; this.step = step; this.submitted = submitted; this.ready = ready; this.emitted = emitted;
        }
        synchronized void queued(long nanos) { queued = nanos; state = "queued"; }
        synchronized void started(long nanos) { start = nanos; state = "sending"; }
        /**
         * Reads big-endian bytes 2–3 as the sequence and bytes 4–7 as the timestamp, so the packet
         * needs at least 8 bytes. For example, bytes 0x01 0x02 at offsets 2–3 give wireSeq 258.
         */
        synchronized void sent(long start, long end, byte[] packet) {
            this.start = start; this.end = end; wireBytes = packet.length; wireSeq = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
            long actual = 0; for (int i = 4; i < 8; i++) actual = (actual << 8) | (packet[i] & 0xffL); wireRtp = actual; state = "sent";
        }
        synchronized void failed(String value, long end) { this.end = end; state = value; }
        /**
         * Start and end also appear as hex of ntp(time - base). When a time is still -1, its hex
         * column is left empty.
         */
        synchronized String row(long base) { return generation + "," + ordinal + "," + pts + "," + seq + "," + rtp + "," + bytes + "," + rate + ","
                + step + "," + submitted + "," + ready + "," + emitted + "," + queued + ","
                + start + "," + end + "," + (start < 0 ? "" : hex(ntp(start - base))) + "," + (end < 0 ? "" : hex(ntp(end - base))) + ","
                + wireSeq + "," + wireRtp + "," + wireBytes + "," + state + "\n"; }
    }

    static final class Repair {
        final int first, count, seq, generation; final long received, start, end, ordinal, original; final boolean found;
        /**
         * When frame is null, generation, ordinal and original are all -1. original is the frame's
         * send end, read once here.
         */
        Repair(int first, int count, int seq, Frame frame, long received, long start, long end, boolean found) {
            this.first = first; this.count = count; this.seq = seq; this.received = received; this.start = start; this.end = end; this.found = found;
            generation = frame == null ? -1 : frame.generation; ordinal = frame == null ? -1 : frame.ordinal;
            if (frame == null) original = -1; else synchronized (frame) { original = frame.end; }
        }
        String row() { return generation + "," + ordinal + "," + first + "," + count + "," + seq + "," + received + "," + original + "," + start + "," + end + "," + found + "\n"; }
    }

    static final class Control {
        final long at; final int type, seq, size, valid;
        /**
         * type is byte 1 and seq is bytes 2–3, big-endian. Each is -1 when the datagram is too
         * short, so a 2-byte datagram gets a type but seq -1.
         */
        Control(long at, int type, int seq, int size, boolean valid) { this.at = at; this.type = type; this.seq = seq; this.size = size; this.valid = valid ? 1 : 0; }
        String row() { return at + "," + type + "," + seq + "," + size + "," + valid + "\n"; }
    }

    static final class Event {
        final String kind, detail; final long at; final int generation;
        Event(String kind, long at, int generation, String detail) {
            this.kind = kind; this.at = at; this.generation = generation; this.detail = detail;
        }
        String row() {
            // Inside detail, quotes are doubled and newlines become spaces, which keeps each event
            // on one CSV row as a single quoted field. kind is written unquoted.
            return at + "," + kind + "," + generation + ",\"" + detail.replace("\"", "\"\"").replace('\n', ' ') + "\"\n";
        }
    }

    static final class Snapshot {
        final List<Frame> frames = new ArrayList<>(), anchors = new ArrayList<>(), startup = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
        Map<String, Object> profile = new LinkedHashMap<>();
        final List<Repair> repairs = new ArrayList<>(); final List<Control> controls = new ArrayList<>();
        List<Sample> timing = Collections.emptyList();
        List<Sample> startupTiming = Collections.emptyList();
        long base; boolean clockPresent;
        /**
         * Returns file names mapped to their text, in insertion order. Each CSV starts with its
         * header, so an empty snapshot yields header-only files plus the profile JSON.
         */
        Map<String, String> files() {
            LinkedHashMap<String, String> files = new LinkedHashMap<>();
            StringBuilder rtp = new StringBuilder(FRAME_HEADER);
            StringBuilder anchor = new StringBuilder(FRAME_HEADER);
            StringBuilder repairCsv = new StringBuilder("generation,ordinal,request_first,request_count,seq,request_received_ns,original_send_end_ns,repair_send_start_ns,repair_send_end_ns,found\n");
            StringBuilder carplay = new StringBuilder("phone_received_ns,phone_reply_stamp_ns,phone_send_start_ns,phone_send_end_ns,bmw_tx_ntp_hex,phone_rx_ntp_hex,phone_tx_ntp_hex\n");
            for (Frame frame : frames) rtp.append(frame.row(base));
            for (Frame frame : anchors) anchor.append(frame.row(base));
            for (Repair repair : repairs) repairCsv.append(repair.row());
            for (Sample sample : timing) carplay.append(sample.row());
            files.put("rtp.csv", rtp.toString()); files.put("rtp-anchors.csv", anchor.toString());
            files.put("repairs.csv", repairCsv.toString()); files.put("carplay-timing.csv", carplay.toString());
            StringBuilder audio = new StringBuilder("mono_ns,type_byte,control_sequence,datagram_bytes,valid_d5_request\n");
            for (Control packet : controls) audio.append(packet.row());
            files.put("audio-control.csv", audio.toString());
            StringBuilder startRtp = new StringBuilder(FRAME_HEADER), startTiming = new StringBuilder(
                    "phone_received_ns,phone_reply_stamp_ns,phone_send_start_ns,phone_send_end_ns,bmw_tx_ntp_hex,phone_rx_ntp_hex,phone_tx_ntp_hex\n");
            StringBuilder audit = new StringBuilder(RtpTimingAudit.HEADER), eventCsv = new StringBuilder("mono_ns,event,generation,detail\n");
            for (Frame frame : startup) startRtp.append(frame.row(base));
            // Only frames that audit() reached get a row, and those rows are rendered with the
            // same base as the frame times.
            for (Frame frame : frames) if (frame.audit != null) audit.append(frame.audit.row(base));
            for (Sample sample : startupTiming) startTiming.append(sample.row());
            for (Event event : events) eventCsv.append(event.row());
            files.put("startup-rtp.csv", startRtp.toString()); files.put("startup-timing.csv", startTiming.toString());
            files.put("clock-audit.csv", audit.toString()); files.put("audio-events.csv", eventCsv.toString());
            files.put("audio-session.json", json(profile) + "\n");
            return files;
        }
    }

    static String json(Object value) {
        if (value == null) return "null"; if (value instanceof Number || value instanceof Boolean) return value.toString();
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{'); boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(','); first = false;
                out.append(json(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        String text = String.valueOf(value); out.append('"');
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == '\\' || ch == '"') out.append('\\').append(ch); else if (ch < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch)); else out.append(ch);
        }
        return out.append('"').toString();
    }

    /**
     * The first frame ever recorded. It is never replaced, and it is added as an anchor to every
     * snapshot.
     */
    private Frame first;
    /**
     * Holds the first frame of each generation. Past 16 generations the eldest insertion is
     * evicted, and a generation seen again after eviction gets a new anchor.
     */
    private final LinkedHashMap<Integer, Frame> anchors = new LinkedHashMap<Integer, Frame>() {
        protected boolean removeEldestEntry(Map.Entry<Integer, Frame> entry) { return size() > 16; }
    };
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private final ArrayDeque<Repair> repairs = new ArrayDeque<>();
    private final ArrayDeque<Control> controls = new ArrayDeque<>();
    private final ArrayList<Frame> startup = new ArrayList<>();
    private final ArrayDeque<Event> events = new ArrayDeque<>();
    /**
     * Membership is measured from configuredAt, which stays 0 until configure runs.
     */
    private final ArrayList<Event> startupEvents = new ArrayList<>();
    private final RtpTimingAudit clockAudit = new RtpTimingAudit();
    private int selectedRate, selectedFormat, streamType;
    private AudioTestProfile profile = AudioTestProfile.DEFAULT;
    private Map<String, Object> setupRequest = Collections.emptyMap();
    private Map<String, Object> setupReply = Collections.emptyMap();
    private boolean configured, responseSeen;
    private long configuredAt;
    /**
     * volatile because it is assigned outside the monitor. snapshot reads it once into a local, so
     * one Clock serves the whole export.
     */
    volatile Clock clock;

    /**
     * Startup keeps up to 512 frames emitted within RETAIN of the first frame. The main deque
     * holds 2048 frames. For example, a frame emitted 11 s after the head evicts that head even
     * when the count is low.
     */
    synchronized Frame frame(int generation, long ordinal, long pts, int seq, long rtp, int bytes, int rate, int step, long submitted, long ready, long emitted) {
        Frame frame = new Frame(generation, ordinal, pts, seq, rtp, bytes, rate, step, submitted, ready, emitted);
        if (first == null) first = frame; if (!anchors.containsKey(generation)) anchors.put(generation, frame); frames.addLast(frame);
        if (startup.size() < 512 && emitted - first.emitted <= RETAIN) startup.add(frame);
        while (!frames.isEmpty() && (frames.size() > 2048 || emitted - frames.peekFirst().emitted > RETAIN)) frames.removeFirst();
        return frame;
    }

    synchronized void audit(Frame frame, long monoNs, long ptsRtp, boolean reset) {
        // The entry returned by clockAudit is attached to the frame, which is how it reaches
        // clock-audit.csv.
        frame.audit = clockAudit.record(frame.generation, frame.pts, frame.rate, frame.step, ptsRtp, monoNs, frame.emitted, reset);
    }

    synchronized String clockSummary() {
        return "audio-clock-audit={checks=" + clockAudit.checked + ",pts-rtp-errors=" + clockAudit.errors
                + ",wall-resyncs=" + clockAudit.resyncs + ",rate=" + selectedRate
                + ",requested-latency-ms=" + profile.latencyMs + "}; BMW playback position unknown";
    }

    /**
     * configuredAt marks the start of the startup-event window. The nested event call re-enters
     * the same monitor, which Java allows.
     */
    void configure(AudioTestProfile profile, int rate, int format, int type, Map<?, ?> settings) {
        synchronized (this) {
            this.profile = profile; selectedRate = rate; selectedFormat = format; streamType = type;
            setupRequest = AudioTestProfile.safeSetup(settings); configured = true; configuredAt = System.nanoTime();
            event("audio_setup_requested", configuredAt, -1, profile.label());
        }
    }
    void accepted(Map<?, ?> settings) {
        synchronized (this) {
            // The reply is filtered the same way as the request. latency_echo records only whether
            // the reply carried audioLatencyMs.
            setupReply = AudioTestProfile.safeSetup(settings); responseSeen = true;
            event("audio_setup_http200", System.nanoTime(), -1, "latency_echo="
                    + (setupReply.containsKey("audioLatencyMs") ? setupReply.get("audioLatencyMs") : "not_returned"));
        }
    }

    synchronized void event(String kind, long at, int generation, String detail) {
        // The deque keeps the newest 128 events. startupEvents keeps up to 64 events from the
        // first RETAIN after configure.
        Event value = new Event(kind, at, generation, detail); events.addLast(value);
        while (events.size() > 128) events.removeFirst();
        if (startupEvents.size() < 64 && at - configuredAt <= RETAIN) startupEvents.add(value);
    }

    synchronized void control(long at, byte[] data, int size, boolean valid) {
        // Trims at 512 datagrams or RETAIN from the newest datagram's time.
        controls.addLast(new Control(at, size > 1 ? data[1] & 0xff : -1, size > 3 ? ((data[2] & 0xff) << 8) | (data[3] & 0xff) : -1, size, valid)); while (!controls.isEmpty() && (controls.size() > 512 || at - controls.peekFirst().at > RETAIN)) controls.removeFirst();
    }

    synchronized void repair(int first, int count, int seq, Frame frame, long received, long start, long end, boolean found) {
        repairs.addLast(new Repair(first, count, seq, frame, received, start, end, found)); while (!repairs.isEmpty() && (repairs.size() > 512 || received - repairs.peekFirst().received > RETAIN)) repairs.removeFirst();
    }

    /**
     * Windows are inclusive at both ends. Frames are added by reference, so send updates made
     * after the snapshot still show in its rows.
     */
    synchronized Snapshot snapshot(long start, long end, int generation, Set<Long> ptsUs) {
        Snapshot snapshot = new Snapshot(); snapshot.startup.addAll(startup);
        snapshot.events.addAll(startupEvents);
        // Event has no equals override, so contains compares references. A startup event that is
        // still in the deque is therefore listed once.
        for (Event event : events) if (!snapshot.events.contains(event)) snapshot.events.add(event);
        snapshot.profile.put("profile_tag", profile.label()); snapshot.profile.put("configured", configured);
        snapshot.profile.put("requested_latency_ms", profile.latencyMs); snapshot.profile.put("preferred_aac_rate", profile.aacRate);
        snapshot.profile.put("selected_rate", selectedRate); snapshot.profile.put("selected_format", selectedFormat);
        snapshot.profile.put("stream_type", streamType); snapshot.profile.put("video_target_fps", profile.videoFps);
        snapshot.profile.put("video_compatible", profile.compatibleVideo); snapshot.profile.put("setup_request", setupRequest);
        snapshot.profile.put("setup_reply", setupReply); snapshot.profile.put("setup_http200_observed", responseSeen);
        snapshot.profile.put("latency_echo_status", setupReply.containsKey("audioLatencyMs") ? "returned_value_only" : "not_returned");
        // null is written as JSON null.
        snapshot.profile.put("receiver_buffer_ms", null); snapshot.profile.put("start_hold_ms", AudioTestProfile.START_HOLD_MS);
        snapshot.profile.put("clock_convention", MediaClock.CONVENTION);
        snapshot.profile.put("clock_checks_total", clockAudit.checked);
        snapshot.profile.put("clock_pts_rtp_errors", clockAudit.errors);
        snapshot.profile.put("clock_wall_resyncs", clockAudit.resyncs);
        snapshot.profile.put("clock_claim", "sender arithmetic only; BMW playback position unknown");
        // A frame qualifies by its generation and either its emit time or a requested pts. The
        // first frame is always an anchor, and the generation anchor is added only when it is a
        // different frame. Repairs and controls are filtered by the window alone.
        for (Frame frame : frames) if (frame.generation == generation && ((frame.emitted >= start && frame.emitted <= end) || ptsUs.contains(frame.pts))) snapshot.frames.add(frame); if (first != null) snapshot.anchors.add(first); Frame anchor = anchors.get(generation); if (anchor != null && anchor != first) snapshot.anchors.add(anchor); for (Repair repair : repairs) if (repair.received >= start && repair.received <= end) snapshot.repairs.add(repair); for (Control control : controls) if (control.at >= start && control.at <= end) snapshot.controls.add(control);
        // Without a Clock, clockPresent stays false, base stays 0, and the timing files hold only
        // their headers.
        Clock value = clock; if (value != null) { snapshot.clockPresent = true; snapshot.base = value.base; snapshot.timing = value.snapshot(start, end); snapshot.startupTiming = value.startup(); snapshot.profile.put("carplay_clock_base_ns", value.base); }
        return snapshot;
    }

    static long ntp(long monoNs) { return MediaClock.ntp(monoNs); }
    /**
     * Always 16 zero-padded hex digits. A negative value prints its two's-complement bits, and 255
     * prints as 00000000000000ff.
     */
    static String hex(long value) { return String.format(Locale.ROOT, "%016x", value); }
}
