/*
 * Performs the opening AAP version exchange on a socket. It sends a fixed version request, resends
 * it while nothing has arrived, then reads exactly one response packet and checks its header, type
 * and length. run() loops between sending and timed reads, splitting socket timeouts between the
 * per-attempt wait and the overall Timing deadline. The rx, tx, attempts and declared counters and
 * outcome are shared by run(), the failure helpers and summary(), so an instance serves one run,
 * and every exit logs summary() from the finally block.
 */
package com.lorlatec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Runs the first AAP exchange: version request -> version response. */
public final class AaVersionExchange {
    /**
     * IOException whose reason field carries the short outcome label, e.g. no-response or
     * invalid-header, apart from the message.
     */
    public static final class Failure extends IOException {
        public final String reason;
        Failure(String reason, String detail) { super("AA version " + reason + ": " + detail); this.reason = reason; }
    }

    public static final class Timing {
        final int attempts; final int waitMs; final int totalMs;
        public Timing(int attempts, int waitMs, int totalMs) {
            // Allows 1 to 3 attempts, a positive per-attempt wait no longer than the total, and a
            // total of at most 15 s.
            if (attempts < 1 || attempts > 3 || waitMs < 1 || totalMs < waitMs || totalMs > 15_000)
                throw new IllegalArgumentException("AA version timing");
            this.attempts = attempts; this.waitMs = waitMs; this.totalMs = totalMs;
        }
    }

    /** Channel 0, flags 0x03, body length 6, type 1 (version request), version 1.2. */
    static final byte[] REQUEST = new byte[] { 0, 3, 0, 6, 0, 1, 0, 1, 0, 2 };
    /**
     * Sends at about 0, 3 and 6 s; after the third wait times out, reading continues until the 12
     * s deadline.
     */
    static final Timing DEFAULT = new Timing(3, 3000, 12_000);
    private static final int MAX_BODY = 4096;

    private final Consumer<String> log;
    private final BooleanSupplier cancelled;
    private final Timing timing;
    /**
     * declared stays -1 until the 4-byte header is read, then holds the body length.
     */
    private int rx, tx, attempts, declared = -1;
    private long started;
    private String outcome = "not-started";

    AaVersionExchange(Consumer<String> log, BooleanSupplier cancelled, Timing timing) {
        this.log = log; this.cancelled = cancelled; this.timing = timing;
    }
    public AaVersionExchange(Consumer<String> log, BooleanSupplier cancelled) {
        this(log, cancelled, DEFAULT);
    }

    /** Returns the channel 0, flags 0x03 version response (type 2); its payload is never logged. */
    public AaFraming.Frame run(Socket socket) throws IOException {
        started = System.nanoTime();
        outcome = "waiting";
        // Sized for the header plus the largest accepted body, so no accepted packet can overrun
        // it.
        byte[] packet = new byte[4 + MAX_BODY];
        long deadline = started + TimeUnit.MILLISECONDS.toNanos(timing.totalMs);
        long nextAttempt = 0;
        boolean typeChecked = false, partialLogged = false;
        try {
            InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream();
            while (!cancelled.getAsBoolean()) {
                long now = System.nanoTime();
                if (now >= deadline) throw failIncomplete();
                // Requests go out only while no response byte has arrived; the first one is sent
                // at once.
                if (rx == 0 && (attempts == 0 || now >= nextAttempt)) {
                    if (attempts >= timing.attempts) throw failIncomplete();
                    out.write(REQUEST); out.flush(); attempts++; tx += REQUEST.length;
                    nextAttempt = Math.min(deadline,
                            System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timing.waitMs));
                    log.accept("AA version TX: попытка " + attempts + "/" + timing.attempts
                            + "; bytes=" + REQUEST.length
                            + "; frame=00 03 00 06 00 01 00 01 00 02; version=1.2.");
                }
                // Before any response byte, a read waits only until the next resend; after that it
                // waits up to the overall deadline.
                long deadlineForRead = rx == 0 ? nextAttempt : deadline;
                long sliceMs = TimeUnit.NANOSECONDS.toMillis(Math.max(0L, deadlineForRead - System.nanoTime()));
                // The +1 keeps millisecond truncation from ending the read early, and the floor of
                // 1 avoids 0, which setSoTimeout treats as no timeout; e.g. 2.4 ms left gives
                // slice 2 and timeout 3 ms.
                socket.setSoTimeout((int) Math.max(1, Math.min(timing.totalMs, sliceMs + 1)));
                // Asks only for the bytes left in the current packet, so nothing after the
                // response is consumed.
                int want = declared < 0 ? 4 : declared + 4;
                int count;
                try { count = in.read(packet, rx, want - rx); }
                catch (SocketTimeoutException ignored) {
                    if (cancelled.getAsBoolean()) throw fail("cancelled", "проба остановлена");
                    // A timeout after part of a packet ends the run as partial-header or
                    // partial-body; only an empty wait leads to a resend.
                    if (rx != 0) throw failIncomplete();
                    log.accept("AA version: ответ не начался; RX=0, попытка " + attempts
                            + "/" + timing.attempts + ".");
                    if (System.nanoTime() >= deadline) throw failIncomplete();
                    // Forces an immediate resend on the next loop pass; after the last attempt the
                    // read waits out the rest of the overall deadline for a late response.
                    nextAttempt = attempts < timing.attempts ? System.nanoTime() : deadline; continue;
                }
                if (count < 0) throw fail(rx == 0 ? "peer-closed-empty" : "peer-closed-partial", progress());
                if (count == 0) continue;
                if (rx == 0) log.accept("AA version: первые байты ответа через " + elapsed()
                        + " мс; новые запросы версии больше не отправляются.");
                rx += count;
                // Parses the header once, as soon as its 4 bytes are present, with the body length
                // big-endian in bytes 2 and 3.
                if (rx >= 4 && declared < 0) {
                    int channel = packet[0]&255, flags = packet[1]&255;
                    declared = ((packet[2]&255) << 8) | (packet[3]&255);
                    log.accept("AA version RX header: channel=" + channel + ", flags=0x"
                            + Integer.toHexString(flags) + ", body=" + declared
                            + " bytes; header=" + hex(packet, 4) + ".");
                    if (channel != 0 || flags != 0x03) throw fail("invalid-header", progress());
                    // Body length must be 8 to 4096 bytes, which also keeps it inside packet.
                    if (declared < 8 || declared > MAX_BODY) throw fail("invalid-header", progress());
                }
                // Checks the 16-bit type as soon as bytes 4 and 5 arrive, so a wrong message fails
                // before its body is awaited.
                if (rx >= 6 && !typeChecked) {
                    int type = ((packet[4]&255) << 8) | (packet[5]&255);
                    log.accept("AA version RX: type=0x" + Integer.toHexString(type)
                            + "; prefix=" + hex(packet, 6) + "; " + progress());
                    if (type != 2) throw fail("unexpected-message", "type=0x" + Integer.toHexString(type) + "; " + progress());
                    typeChecked = true;
                }
                // Complete only when exactly the header plus the declared body has been read.
                if (declared >= 0 && rx == declared + 4) {
                    AaFraming.Frame response = new AaFraming.Frame(packet[0]&255,
                            packet[1]&255, 0, Arrays.copyOfRange(packet, 4, rx));
                    validate(response); outcome = "response-received";
                    log.accept("AA version: полный ответ принят; " + progress()
                            + "; elapsed=" + elapsed() + " мс; extra bytes=" + (declared-8)
                            + " (содержимое скрыто).");
                    return response;
                }
                // The partial-response note is logged once per run.
                if (!partialLogged) {
                    log.accept("AA version: ответ неполный; " + progress()
                            + ". Продолжаем чтение того же пакета до общего лимита "
                            + timing.totalMs + " мс.");
                    partialLogged = true;
                }
            }
            // Reached only when the loop condition sees cancellation.
            throw fail("cancelled", "проба остановлена");
        } catch (IOException failure) {
            // fail() has already set outcome for its own failures; only other I/O errors, still
            // marked waiting, are labelled here.
            if (outcome.equals("waiting")) outcome = cancelled.getAsBoolean() ? "cancelled" : "io-error";
            throw failure;
        } finally { log.accept(summary()); }
    }

    static void validate(AaFraming.Frame response) throws IOException {
        if (response.channel != 0 || response.flags != 0x03 || response.body.length < 8
                || response.body.length > MAX_BODY || AaFraming.type(response.body) != 2)
            throw new Failure("invalid-response", "channel/flags/type/length");
    }

    private Failure fail(String result, String detail) { outcome = result; return new Failure(result, detail); }
    /**
     * Classifies by progress: nothing read, fewer than 4 header bytes, or a header with an
     * incomplete body.
     */
    private Failure failIncomplete() { return fail(rx == 0 ? "no-response" : rx < 4 ? "partial-header" : "partial-body", progress()); }
    private String progress() { return "RX=" + rx + "/" + (declared < 0 ? "4 (header)" : declared + 4)
            + ", TX=" + tx + ", attempts=" + attempts; }
    private long elapsed() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started); }
    public String summary() { return "AA version итог: result=" + outcome + "; " + progress()
            + "; elapsed=" + (started == 0 ? 0 : elapsed()) + " мс."; }
    private static String hex(byte[] source, int count) {
        // Writes the first count bytes as uppercase hex pairs separated by spaces.
        StringBuilder out = new StringBuilder(); String alphabet="0123456789ABCDEF";
        for (int i=0;i<count;i++){ if(i>0)out.append(' '); out.append(alphabet.charAt((source[i]&255)>>>4))
            .append(alphabet.charAt(source[i]&15)); } return out.toString();
    }
}
