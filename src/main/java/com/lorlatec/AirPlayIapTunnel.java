/*
 * Bridges an Iap2Session to an AirPlay channel. receive buffers the first incoming bytes until
 * they begin with 0xFF followed by 0x55 or 0x5A, then feeds them and every later packet to the
 * session. Commands the session emits go through enqueue into a bounded queue, which the caller
 * drains with poll, and tick drives the session once it has started. Public methods synchronize on
 * the tunnel. A session IOException or the session finishing calls disable, which closes the
 * session, drops queued output and makes receive, tick and poll inert; close does the same without
 * logging and also clears the probe buffer.
 */
package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public final class AirPlayIapTunnel implements AutoCloseable {
    private final Consumer<String> log;
    private final Iap2Session engine;
    private final ArrayDeque<byte[]> outgoing = new ArrayDeque<>();
    private final ByteArrayOutputStream probe = new ByteArrayOutputStream();
    /**
     * started turns true once a valid prefix is seen. disabled is set only by disable and closed
     * only by close, and either one stops all processing.
     */
    private boolean closed, started, disabled;
    /**
     * queuedBytes is the total length of the commands in outgoing; enqueue, poll and both clears
     * keep it in step.
     */
    private int received, detects, sent, queuedBytes;

    public AirPlayIapTunnel(UUID car, Consumer<String> log, long now) {
        this.log = log;
        engine = Iap2Session.overAirPlay(this::enqueue, msg -> this.log.accept("Туннель: " + msg),
                new SecureRandom().nextInt(256), now, car);
    }

    public synchronized void power(Function<byte[], byte[]> provider) {
        engine.power(provider);
    }

    private void enqueue(byte[] command) throws IOException {
        // The queue holds at most 16 commands and 65536 bytes in total. Going past either limit
        // throws IOException instead of dropping data silently.
        if (outgoing.size() >= 16 || queuedBytes + command.length > 65536)
            throw new IOException("iAP command queue limit");
        // Queues a copy, so later changes to the session's array cannot alter the queued bytes.
        outgoing.add(command.clone()); queuedBytes += command.length;
    }

    public synchronized void receive(byte[] data, long now) {
        if (closed || disabled) return;
        received++;
        // DETECT matches are counted for every packet, including those after start, independently
        // of the parsing below.
        if (Arrays.equals(data, Iap2Session.DETECT)) {
            detects++;
            log.accept("iAP over AirPlay: точное совпадение DETECT; получено=" + detects + ".");
        }
        try {
            if (!started) {
                // Before start, buffered input is capped at 8192 bytes; going past the cap
                // disables the tunnel instead of growing the buffer.
                if (probe.size() + data.length > 8192) {
                    disable("initial packet limit");
                    return;
                }
                probe.write(data);
                byte[] prefix = probe.toByteArray();
                // A single buffered byte cannot be checked yet, so the code waits for the next
                // packet.
                if (prefix.length < 2) return;
                boolean iapStart = (prefix[0] == (byte) 0xff)
                    && (prefix[1] == (byte) 0x55 || prefix[1] == (byte) 0x5a);
                if (!iapStart) {
                    log.accept("iAP over AirPlay: начальные данные не распознаны как detect/link; размер="
                        + prefix.length + ". Содержимое скрыто.");
                    // An unrecognised prefix is discarded whole, so the next packet is tested from
                    // scratch. For example, FF 00 … is dropped, and a later FF 55 … starts the
                    // session.
                    probe.reset();
                    return;
                }
                started = true;
                probe.reset();
                // The whole buffered prefix, including earlier short chunks, is fed once; later
                // packets go to the session directly.
                engine.feed(prefix, prefix.length, now);
            } else engine.feed(data, data.length, now);
            if (engine.isDone()) disable("unsupported control stage; no application success claimed");
        } catch (IOException error) { disable(error.getMessage()); }
    }

    public synchronized void tick(long now) {
        if (closed || disabled || !started) return;
        try {
            engine.tick(now);
            if (engine.isDone()) disable("control stage ended");
        } catch (IOException error) { disable(error.getMessage()); }
    }

    /**
     * Returns null when the queue is empty or the tunnel is stopped.
     */
    public synchronized byte[] poll() {
        if (closed || disabled) return null;
        byte[] value = outgoing.poll();
        if (value != null) queuedBytes -= value.length;
        return value;
    }

    /**
     * The caller reports each delivered response here; summary shows the count as "HTTP TX 200".
     */
    public synchronized void sent() { sent++; }

    public synchronized void disable(String reason) {
        if (closed || disabled) return;
        disabled = true;
        engine.close();
        outgoing.clear(); queuedBytes = 0;
        log.accept("iAP over AirPlay: обработка остановлена (" + reason
            + "). Видеотест продолжается без заявления об успешном iAP-согласовании.");
    }

    public synchronized String summary() {
        return "iAP tunnel: пакетов RX=" + received
            + ", exact detect=" + detects + ", HTTP TX 200=" + sent
            + ", disabled=" + disabled;
    }

    @Override public synchronized void close() {
        closed = true;
        engine.close();
        outgoing.clear(); queuedBytes = 0; probe.reset();
    }
}
