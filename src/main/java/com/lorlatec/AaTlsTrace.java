/*
 * Traces a TLS handshake carried in AAP frames and turns each step into a line for the supplied
 * log consumer. start() should come first so elapsed times have a base; until then elapsed()
 * reports 0. Engine states, wrap/unwrap outcomes, sent records and frame reads then update shared
 * counters and the last state and result, and complete() or failure() and then summary() close the
 * trace, so one instance follows one handshake.
 */
package com.lorlatec;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

final class AaTlsTrace {
    private final Consumer<String> log;
    private String state = "not-started";
    private String result = "not-started";
    private int tx;
    private int txFrames;
    private int rx;
    private int rxFrames;
    private int operations;
    private long started;

    AaTlsTrace(Consumer<String> log) { this.log = log; }
    void start() { started = System.nanoTime(); result = "in-progress"; }

    /**
     * Logs only when the handshake status text changes, so a loop that keeps reporting the same
     * status produces one line.
     */
    void state(SSLEngineResult.HandshakeStatus status) {
        String text = status.toString();
        if (!state.equals(text)) { state = text; log.accept("AA TLS state=" + state + "; elapsed=" + elapsed() + " мс"); }
    }

    /**
     * Counts every engine call but logs only the first 256, which bounds log volume if wrap/unwrap
     * spins.
     */
    void operation(String name, SSLEngineResult outcome) {
        operations++;
        if (operations <= 256) {
            log.accept("AA TLS " + name + ": status=" + outcome.getStatus()
                    + "; next=" + outcome.getHandshakeStatus()
                    + "; consumed=" + outcome.bytesConsumed()
                    + "; produced=" + outcome.bytesProduced());
        }
    }

    void sent(byte[] record) {
        // Adds 6 bytes for each frame on top of the record, so TX is a with-header total, as the
        // progress() wording says.
        tx += record.length + 6;
        txFrames++;
        log.accept("AA TLS TX: frame=" + txFrames
                + "; payload=" + record.length
                + "; " + progress()
                + "; first-record=" + (record.length > 0 ? record[0] & 0xff : -1)
                + (txFrames == 1 && record.length > 5 && (record[0] & 0xff) == 22 && (record[5] & 0xff) == 1
                    ? "; ClientHello отправлен" : ""));
    }

    AaFraming.Frame read(InputStream input) throws IOException {
        int before = rx;
        log.accept("AA TLS RX: ожидание AAP-пакета; state=" + state + "; " + progress());
        // Counts bytes as they pass, so a failed read can still report how much of the packet
        // arrived, as rx - before.
        FilterInputStream counting = new FilterInputStream(input) {
            @Override public int read() throws IOException { int value = super.read(); if (value >= 0) rx++; return value; }
            @Override public int read(byte[] destination, int offset, int length) throws IOException {
                int count = super.read(destination, offset, length);
                if (count > 0) rx += count;
                return count;
            }
        };
        try {
            AaFraming.Frame frame = AaFraming.read(counting);
            rxFrames++;
            log.accept("AA TLS RX: frame=" + rxFrames
                    + "; channel=" + frame.channel
                    + "; flags=0x" + Integer.toHexString(frame.flags)
                    + "; body=" + frame.body.length
                    + "; type=" + (frame.body.length >= 2 ? AaFraming.type(frame.body) : -1)
                    + "; " + progress());
            return frame;
        } catch (IOException failure) {
            // The failure class is stored in result before rethrowing, so a later failure() call
            // keeps it.
            String errorClass = failure instanceof EOFException ? "peer-closed"
                    : failure instanceof SocketTimeoutException ? "read-timeout" : "read-error";
            result = errorClass;
            log.accept("AA TLS RX failure=" + errorClass + "; packet bytes=" + (rx - before)
                    + "; " + progress() + "; state=" + state);
            throw failure;
        }
    }

    void complete(SSLSession session) {
        result = "handshake-complete";
        log.accept("AA TLS: handshake завершён; protocol=" + session.getProtocol()
                + "; cipher=" + session.getCipherSuite());
    }

    void failure(Exception failure, boolean cancelled) {
        // Cancellation always wins; otherwise a result already set, such as read-timeout, is kept,
        // and only an unset one becomes tls-error or local-error.
        if (cancelled) result = "cancelled";
        else if (result.equals("in-progress") || result.equals("not-started")) {
            result = failure instanceof SSLException ? "tls-error" : "local-error";
        }
        log.accept("AA TLS failure: result=" + result + "; exception=" + failure.getClass().getSimpleName()
                + "; state=" + state + "; " + progress());
    }

    void summary() {
        log.accept("AA TLS итог: result=" + result + "; state=" + state + "; " + progress()
                + "; TX frames=" + txFrames + "; RX frames=" + rxFrames + "; elapsed=" + elapsed()
                + " мс. Содержимое TLS скрыто; причина закрытия телефоном без его журнала неизвестна.");
    }

    private String progress() { return "TX=" + tx + ", RX=" + rx + " bytes (AAP с заголовками)"; }
    private long elapsed() { return started == 0 ? 0L : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started); }
}
