/*
 * Passes encoded video frames from a producer to a consumer through a fixed-size buffer, holding
 * four frames with a 1.5 s publish limit by default. publish repeats a timed offer in short slices
 * so it notices close between tries, and throws IOException when its deadline passes or the queue
 * is closed. poll waits up to 250 ms and returns null if nothing arrives. close marks the queue
 * closed and drops any buffered frames.
 */
package com.lorlatec;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Bounded queue of encoded frames; publish waits up to waitMillis for free space. */
final class BmwFrameQueue {
    private final ArrayBlockingQueue<LiveVideo.Frame> queue;
    private final long waitMillis;
    /**
     * Volatile so a close on one thread is seen by a publisher looping on another without locking.
     */
    private volatile boolean closed;

    BmwFrameQueue() { this(4, 1500L); }

    BmwFrameQueue(int capacity, long waitMillis) {
        queue = new ArrayBlockingQueue<>(capacity);
        this.waitMillis = waitMillis;
    }

    void publish(LiveVideo.Frame frame) throws IOException, InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis);
        while (true) {
            if (closed) throw new IOException("BMW encoded frame queue closed");
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L)
                throw new IOException("BMW encoded frame queue blocked for " + waitMillis + "ms");
            // Caps each wait at 100 ms; with the default 1500 ms limit that is up to 15 slices
            // before the timeout exception.
            long slice = Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(100L));
            if (queue.offer(frame, slice, TimeUnit.NANOSECONDS)) {
                // close can run while the offer succeeds; removing the frame that was just added
                // keeps a closed queue empty.
                if (closed) {
                    queue.remove(frame);
                    throw new IOException("BMW encoded frame queue closed");
                }
                return;
            }
        }
    }

    LiveVideo.Frame poll() throws InterruptedException {
        return queue.poll(250L, TimeUnit.MILLISECONDS);
    }

    int size() { return queue.size(); }

    void close() {
        closed = true;
        queue.clear();
    }
}
