/*
 * Bounded, thread-safe FIFO that carries video units from callers of offer to a consumer in poll,
 * capped by unit count and total bytes. Overload fails the offer with an IOException instead of
 * blocking or dropping. close rejects later offers, discards pending units and wakes waiting
 * pollers, which then return null.
 */
package com.lorlatec;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

final class AaVideoQueue {
    static final class Unit {
        final byte[] bytes;
        final long source;
        final long at = System.nanoTime();

        Unit(byte[] bytes, long source) {
            this.bytes = bytes;
            this.source = source;
        }
    }

    private final ArrayDeque<Unit> queue = new ArrayDeque<>();
    private final int limit;
    private final long byteLimit;
    private long bytes;
    private int peak;
    private boolean closed;

    AaVideoQueue() {
        this(96, 16 * 1024 * 1024);
    }

    AaVideoQueue(int limit, long byteLimit) {
        this.limit = limit;
        this.byteLimit = byteLimit;
    }

    /**
     * Rejects a single unit over 4 MiB, a full queue, or a unit that would push the byte total
     * past byteLimit; notifyAll wakes pollers blocked in poll.
     */
    synchronized void offer(byte[] data, long source) throws IOException {
        if (closed) throw new IOException("BMW video ingress closed");
        if (data.length > 4 * 1024 * 1024 || queue.size() >= limit
                || bytes + data.length > byteLimit) {
            throw new IOException("BMW video sustained overload: ingress="
                    + queue.size() + "; bytes=" + bytes);
        }
        queue.addLast(new Unit(data, source));
        bytes += data.length;
        peak = Math.max(peak, queue.size());
        notifyAll();
    }

    Unit poll(long timeoutMillis) throws InterruptedException {
        synchronized (this) {
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            // The loop absorbs early or spurious wakeups; after close the queue has been cleared,
            // so pollFirst yields null.
            while (queue.isEmpty() && !closed) {
                long wait = deadline - System.nanoTime();
                if (wait <= 0) return null;
                TimeUnit.NANOSECONDS.timedWait(this, wait);
            }
            Unit unit = queue.pollFirst();
            if (unit != null) bytes -= unit.bytes.length;
            return unit;
        }
    }

    synchronized int size() { return queue.size(); }

    /**
     * Returns the high-water mark since the previous call and restarts it from the current depth
     * rather than zero.
     */
    synchronized int takePeak() {
        int value = peak;
        peak = queue.size();
        return value;
    }

    synchronized long bytes() { return bytes; }

    synchronized void close() {
        closed = true;
        queue.clear();
        bytes = 0;
        notifyAll();
    }
}
