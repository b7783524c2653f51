/*
 * Measures audio content and continuity at three points: S16LE PCM blocks, encoded access units
 * with their PTS, and outgoing RTP packets. Each feeder updates the current Window and also keeps
 * carry-over state that spans windows: previous hashes, last samples, the trailing zero run, last
 * PTS, and the last sequence, timestamp and nonce. snapshot() stamps the running totals and output
 * rate onto the Window, hands it out and starts a fresh one. configure must set a positive rate
 * and samplesPerAu before codec and wire record anything, while pcm needs no configuration. A
 * change of the generation argument restarts codec and wire continuity.
 */
package com.lorlatec;

import java.util.Locale;
import java.util.zip.CRC32;

/* Content and continuity measurements for the audio path; snapshots are published through AudioDiagnostics. */
final class AudioIntegrity {
    /** Counters for one reporting window. */
    static final class Window { /* total* fields are filled at publication; all others are per window */
        long pcmTotal, codecTotal, wireTotal;
        int sourceRate = 48_000, outputRate;
        long blocks, frames, samples, zeros, squares, peak, zeroBlocks, repeatedPcm, boundary, zeroRun;
        long aus, auBytes, auMin, auMax, repeatedAu, ptsGap, ptsBack, ptsError;
        long wire, seqBreak, stampBreak, nonceBreak, malformed;
        long repairCount, repairAgeMax;

        String text() {
            // RMS is taken over all channels' samples and shown as dBFS against 32768; for
            // example, an RMS of 3276.8 prints -20.0. All-zero input prints "silence" instead of
            // negative infinity.
            double rms = samples == 0 ? 0 : Math.sqrt((double) squares / samples);
            String rmsText = samples == 0 ? "n/a" : rms == 0 ? "silence"
                    : String.format(Locale.ROOT, "%.1f", 20 * Math.log10(rms / 32768));
            return "audio-samples-total={pcm=" + pcmTotal + ",codec=" + codecTotal + ",wire=" + wireTotal + "}"
                    + "; audio-sample-rates={source=" + sourceRate + ",output=" + outputRate + "}"
                    + "; pcm-content={blocks=" + blocks + ",frames=" + frames + ",rms-dbfs=" + rmsText
                    + ",peak=" + peak + ",zero-samples=" + zeros + ",samples=" + samples
                    + ",zero-blocks=" + zeroBlocks + ",repeat-blocks=" + repeatedPcm
                    + ",zero-run-frames-max=" + zeroRun + ",boundary-step-max=" + boundary + "}"
                    + "; codec-content={au=" + aus + ",bytes=" + auBytes + ",size-min=" + auMin
                    + ",size-max=" + auMax + ",repeat-au=" + repeatedAu + ",pts-gap=" + ptsGap
                    + ",pts-back=" + ptsBack + ",pts-error-us-max=" + ptsError + "}"
                    + "; wire-continuity={n=" + wire + ",seq-break=" + seqBreak + ",stamp-break=" + stampBreak
                    + ",nonce-break=" + nonceBreak + ",malformed=" + malformed + "}"
                    + "; repair-age={n=" + repairCount + ",max-ms="
                    + String.format(Locale.ROOT, "%.1f", repairAgeMax / 1_000_000.0) + "}";
        }
    }

    /**
     * snapshot replaces the Window rather than clearing it, so a published Window is never changed
     * afterwards.
     */
    private Window w = new Window();
    private long pcmTotal, codecTotal, wireTotal;
    /**
     * The -1 generations never equal a real generation, so the first codec or wire call always
     * treats continuity as new.
     */
    private int rate, step, codecGen = -1, wireGen = -1;
    private boolean havePcm, haveAu, havePts, haveWire;
    private long pcmHash, auHash, lastPts, zeroRun;
    private int pcmLength, auLength;
    private int lastChannels;
    private final int[] lastSample = new int[2];
    private int lastSeq; private long lastStamp, lastNonce;

    synchronized void configure(int outputRate, int samplesPerAu) { rate = outputRate; step = samplesPerAu; }
    /**
     * rate and step survive reset, so a stream change needs no new configure call.
     */
    synchronized void reset() {
        w = new Window(); pcmTotal = codecTotal = wireTotal = 0; havePcm = haveAu = havePts = haveWire = false;
        wireGen = codecGen = -1; zeroRun = 0;
    }

    /** S16LE boundary-step is relative to each channel's previous accepted sample. */
    void pcm(byte[] data, int channelCount) {
        // Only mono or stereo blocks of whole frames are measured; a 6-byte stereo block (1.5
        // frames), for example, is ignored entirely and counted nowhere.
        if (channelCount < 1 || channelCount > 2 || data.length == 0 || data.length % (channelCount * 2) != 0) return;
        int[] first = new int[2], last = new int[2];
        // current stays true while the block still begins with zero frames, leading counts those
        // frames, and run tracks the zero run currently open.
        boolean current = true; long zeroFrames = 0, leading = 0, run = 0, runMax = 0, zeros = 0, squares = 0, peak = 0;
        int frameBytes = channelCount * 2;
        for (int offset = 0; offset < data.length; offset += frameBytes) {
            boolean frameZero = true;
            for (int channel = 0; channel < channelCount; channel++) {
                // The low byte is masked and the high byte is sign-extended by the shift, and the
                // short cast yields a signed sample; bytes 0x00,0x80 give -32768.
                int at = offset + channel * 2, value = (short) ((data[at] & 0xff) | (data[at + 1] << 8));
                if (offset == 0) first[channel] = value;
                last[channel] = value;
                // abs(-32768) is 32768, so a full-scale negative sample gives the largest possible
                // peak.
                squares += (long) value * value; peak = Math.max(peak, Math.abs(value));
                if (value == 0) zeros++; else frameZero = false;
            }
            if (frameZero) { zeroFrames++; run++; if (current) leading++; runMax = Math.max(runMax, run); }
            else { run = 0; current = false; }
        }
        /* CRCs serve as equality tests for repeated blocks. */
        CRC32 crc = new CRC32(); crc.update(data); long hash = crc.getValue(); long frames = data.length / frameBytes;
        synchronized (this) {
            w.blocks++; w.frames += frames; pcmTotal += frames; w.samples += data.length / 2; w.zeros += zeros;
            w.squares += squares; w.peak = Math.max(w.peak, peak);
            if (zeroFrames == frames) w.zeroBlocks++;
            // A repeat needs the same length and CRC as the immediately preceding block only.
            if (havePcm && pcmLength == data.length && pcmHash == hash) w.repeatedPcm++;
            // The boundary step is measured only when the channel count matches the previous
            // block, since lastSample holds per-channel values.
            if (havePcm && lastChannels == channelCount) for (int c = 0; c < channelCount; c++) w.boundary = Math.max(w.boundary, Math.abs(first[c] - lastSample[c]));
            // A zero run can span blocks. The carried trailing run plus this block's leading zeros
            // is a candidate; for example, 30 carried frames plus 10 leading frames gives 40. The
            // carry then grows by the whole block if it was all zero, or becomes this block's
            // trailing run. It is not cleared by snapshot, so runs also span windows.
            w.zeroRun = Math.max(w.zeroRun, Math.max(runMax, zeroRun + leading)); zeroRun = current ? zeroRun + frames : run;
            havePcm = true; pcmLength = data.length; pcmHash = hash; lastChannels = channelCount;
            System.arraycopy(last, 0, lastSample, 0, channelCount);
        }
    }

    synchronized void codec(byte[] au, long ptsMicros, int generation) {
        // Until configure sets both values, access units are dropped without being counted.
        if (rate <= 0 || step <= 0) return;
        // A new generation drops PTS and hash continuity, so its first unit is never a repeat or a
        // gap.
        if (codecGen != generation) { codecGen = generation; havePts = haveAu = false; }
        // The first unit of each window seeds auMin, because a fresh Window starts at zero.
        w.aus++; codecTotal += step; w.auBytes += au.length; w.auMin = w.aus == 1 ? au.length : Math.min(w.auMin, au.length); w.auMax = Math.max(w.auMax, au.length);
        CRC32 crc = new CRC32(); crc.update(au); long hash = crc.getValue();
        if (haveAu && auLength == au.length && auHash == hash) w.repeatedAu++;
        haveAu = true; auHash = hash; auLength = au.length;
        if (havePts) {
            // The expected step is step*1e6/rate µs with integer division; 1024 samples at 48000
            // Hz give 21333, so a delta of 21334 has error 1 and stays within the 2 µs tolerance.
            // Non-increasing deltas count as going back rather than as gaps, but their error still
            // counts.
            long delta = ptsMicros - lastPts, error = Math.abs(delta - step * 1_000_000L / rate);
            if (delta <= 0) w.ptsBack++; else if (error > 2) w.ptsGap++;
            w.ptsError = Math.max(w.ptsError, error);
        }
        lastPts = ptsMicros; havePts = true;
    }

    synchronized void wire(byte[] packet, int generation) {
        if (rate <= 0 || step <= 0) return;
        // Packets under 36 bytes, or whose top two bits are not the RTP version-2 pattern, count
        // as malformed and leave the continuity state untouched.
        if (packet.length < 36 || (packet[0] & 0xc0) != 0x80) { w.malformed++; return; }
        /* RTP sequence (2..3), timestamp (4..7) and little-endian nonce (last eight bytes) are checked at their wrap domains. */
        int seq = (packet[2] & 0xff) * 256 + (packet[3] & 0xff); long stamp = 0, nonce = 0;
        // The timestamp is read big-endian, as RTP header fields are.
        for (int i = 4; i < 8; i++) stamp = (stamp << 8) | (packet[i] & 0xffL);
        for (int i = 0; i < 8; i++) nonce |= (packet[packet.length - 8 + i] & 0xffL) << (i * 8);
        w.wire++; wireTotal += step;
        if (wireGen != generation) { wireGen = generation; haveWire = false; }
        if (haveWire) {
            // Masking to 16 bits makes the wrap from 65535 to 0 count as a step of 1. The
            // timestamp uses a 32-bit mask and must advance by exactly step, while the nonce is
            // compared without any wrap.
            if (((seq - lastSeq) & 0xffff) != 1) w.seqBreak++;
            if (((stamp - lastStamp) & 0xffffffffL) != step) w.stampBreak++;
            if (nonce != lastNonce + 1) w.nonceBreak++;
        }
        haveWire = true; lastSeq = seq; lastStamp = stamp; lastNonce = nonce;
    }

    /**
     * Negative ages count as zero toward the maximum.
     */
    synchronized void repairAge(long nanos) { w.repairCount++; w.repairAgeMax = Math.max(w.repairAgeMax, Math.max(0, nanos)); }

    synchronized Window snapshot() {
        // The totals run from reset(), not from the last snapshot, and are copied only when the
        // Window is published.
        w.pcmTotal = pcmTotal; w.codecTotal = codecTotal; w.wireTotal = wireTotal; w.outputRate = rate;
        Window out = w; w = new Window(); return out;
    }
}
