package com.lorlatec;

/** Converts pointer edges into single-pointer touch actions.
 * DOWN is sent immediately on press; UP follows the release. Movement is
 * emitted only after a small anti-jitter slop. A release without any movement
 * is sent at the press position. */
final class AaTouchGesture {
    /**
     * Squared slop: movement within 8 pixels of the press point is treated as jitter.
     */
    private static final long SLOP_SQUARED = 64L;

    interface Target { boolean send(int x, int y, int action); }

    private boolean down;
    private boolean dragging;
    private int startX;
    private int startY;
    private int lastX;
    private int lastY;
    private long began;

    boolean active() { return down; }
    boolean dragging() { return dragging; }
    long durationMs() { return down ? Math.max(0L, (System.nanoTime() - began) / 1_000_000L) : 0L; }

    /** Returns false when nothing was sent or the target rejected the input;
     * the state is left untouched in that case. */
    boolean accept(boolean pressedNow, int x, int y, Target target) {
        if (pressedNow && !down) {
            if (!target.send(x, y, 0)) return false; // down
            down = true;
            dragging = false;
            lastX = startX = x;
            lastY = startY = y;
            began = System.nanoTime();
            return true;
        }
        if (!down) return false;
        if (pressedNow) {
            // Widens to long so that squaring large coordinate differences cannot overflow int.
            long dx = (long) x - startX;
            long dy = (long) y - startY;
            if (!dragging && dx * dx + dy * dy <= SLOP_SQUARED) return false;
            // Once dragging, repeated identical positions send nothing.
            if (x == lastX && y == lastY) return false;
            if (!target.send(x, y, 2)) return false; // move
            dragging = true;
            lastX = x;
            lastY = y;
            return true;
        }
        // After a drag, UP goes to the last sent move position, not the raw release point.
        int releaseX = dragging ? lastX : startX;
        int releaseY = dragging ? lastY : startY;
        if (!target.send(releaseX, releaseY, 1)) return false; // up
        down = false;
        return true;
    }
}
