/*
 * Sends RTP audio from a background thread over the connected data socket and answers retransmit
 * requests on the control socket. offer queues packets tagged with the current epoch. sendLoop
 * sends them and keeps the last 256 by sequence number, while controlLoop parses 8-byte requests
 * and resends stored packets behind a 4-byte header. clear bumps the epoch so packets already
 * queued are skipped. Shared state is guarded by the object lock, and closed is volatile so both
 * loops notice shutdown.
 */
package com.lorlatec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class AudioTransport implements AutoCloseable {
    private static final class Wire {
        /**
         * epoch records the clear generation when the packet was offered.
         */
        final byte[] bytes; final int epoch;
        Wire(byte[] bytes, int epoch) { this.bytes = bytes; this.epoch = epoch; }
    }

    private final DatagramSocket data, control;
    private final ArrayBlockingQueue<Wire> pending = new ArrayBlockingQueue<>(128);
    /**
     * Insertion order is kept, so once a 257th entry is added the oldest is evicted. Re-putting a
     * sequence number after wraparound replaces its value but keeps its old position.
     */
    private final LinkedHashMap<Integer, byte[]> history = new LinkedHashMap<Integer, byte[]>(256, 0.75f, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) { return size() > 256; }
    };
    private final Consumer<String> log;
    private Thread sender, receiver;
    /**
     * replySeq counts repair packets; only its low 16 bits are written into each header.
     */
    private int epoch, replySeq;
    private long sent, overflow, requests, resent, missing;
    private volatile boolean closed;

    AudioTransport(DatagramSocket data, DatagramSocket control, Consumer<String> log) {
        this.data = data; this.control = control; this.log = log;
    }

    void start() throws SocketException {
        data.setSendBufferSize(256 * 1024);
        // The 500 ms timeout lets controlLoop wake up and check closed regularly.
        control.setSoTimeout(500);
        sender = new Thread(this::sendLoop, "NBT-Audio-Wire"); sender.start();
        // Repairs are sent without an address, so the control thread starts only when the control
        // socket is connected.
        if (control.isConnected()) {
            receiver = new Thread(this::controlLoop, "NBT-Audio-Control"); receiver.start();
        }
    }

    synchronized void clear() { epoch++; pending.clear(); history.clear(); }

    synchronized void offer(byte[] packet) throws IOException {
        if (closed) throw new IOException("Audio transport closed");
        // The offer does not block: when all 128 slots are full, the packet is counted and refused
        // with an IOException.
        if (!pending.offer(new Wire(packet, epoch))) {
            overflow++; throw new IOException("Audio wire queue overflow");
        }
    }

    private void sendLoop() {
        try {
            while (!closed) {
                Wire wire = pending.poll(500, TimeUnit.MILLISECONDS);
                if (wire == null) continue;
                synchronized (this) {
                    if (closed) return;
                    // Packets queued before the last clear are dropped here.
                    if (wire.epoch != epoch) continue;
                    byte[] rtp = wire.bytes;
                    // Reads the RTP sequence number from bytes 2–3 as an unsigned big-endian
                    // value.
                    int seq = ByteBuffer.wrap(rtp).getShort(2) & 0xffff;
                    history.put(seq, rtp);
                    data.send(new DatagramPacket(rtp, rtp.length)); sent++;
                    if (sent == 1 || sent % 1000 == 0)
                        log.accept("BMW audio wire: sent=" + sent + "; queued=" + pending.size()
                            + "; overflow=" + overflow + "; retransmit-requests=" + requests
                            + "; resent=" + resent + "; history-miss=" + missing);
                }
            }
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        catch (Exception error) {
            if (!closed) log.accept("BMW audio wire stopped: " + error.getClass().getSimpleName());
            // Any send failure closes the whole transport, which also stops the control thread.
            close();
        }
    }

    /**
     * Expects exactly 8 bytes starting 0x80 0xD5. Bytes 2–3 are ignored; bytes 4–5 give the first
     * sequence and bytes 6–7 the count, which must be 1–128. For example, 80 D5 ?? ?? 00 64 00 03
     * yields {100, 3}.
     */
    static int[] request(byte[] packet) {
        if (packet.length != 8 || (packet[0] & 0xff) != 0x80 || (packet[1] & 0xff) != 0xd5) return null;
        int sequence = ((packet[4] & 0xff) << 8) | (packet[5] & 0xff);
        int count = ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
        return count >= 1 && count <= 128 ? new int[] {sequence, count} : null;
    }

    private void controlLoop() {
        long window = 0; int resends = 0;
        while (!closed) {
            try {
                DatagramPacket received = new DatagramPacket(new byte[64], 64);
                control.receive(received);
                int[] request = request(Arrays.copyOf(received.getData(), received.getLength()));
                if (request == null) continue;
                long now = System.nanoTime();
                // Allows up to 256 resent packets per window of about one second; a request that
                // would exceed this is dropped entirely.
                if (now - window > 1_000_000_000L) { window = now; resends = 0; }
                if (resends + request[1] > 256) continue; // ignore retransmit storms
                resends += request[1];
                synchronized (this) {
                    requests++;
                    for (int i = 0; i < request[1]; i++) {
                        // Sequence numbers wrap, so a request for 65535 with count 2 looks up
                        // 65535 and then 0.
                        byte[] old = history.get((request[0] + i) & 0xffff);
                        if (old == null) { missing++; continue; }
                        // Each repair is 0x80 0xD6, a 16-bit repair sequence, and then the
                        // original packet unchanged.
                        byte[] repair = new byte[4 + old.length];
                        ByteBuffer.wrap(repair).put((byte) 0x80).put((byte) 0xd6)
                            .putShort((short) replySeq++).put(old);
                        control.send(new DatagramPacket(repair, repair.length)); resent++;
                    }
                    log.accept("BMW audio repair: requests=" + requests + "; resent=" + resent
                        + "; history-miss=" + missing);
                }
            } catch (SocketTimeoutException ignored) {
            } catch (Exception error) {
                if (!closed) log.accept("BMW audio control stopped: " + error.getClass().getSimpleName());
                break;
            }
        }
    }

    @Override public void close() {
        closed = true; data.close(); control.close();
        if (sender != null) sender.interrupt();
        if (receiver != null) receiver.interrupt();
        // Bumps the epoch and empties the queue and history after the sockets are closed.
        clear();
    }
}
