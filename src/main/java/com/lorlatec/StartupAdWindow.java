package com.lorlatec;

/** One-shot window after startup during which an ad may be shown. */
final class StartupAdWindow {
    static final long WINDOW_MS = 2_500L;
    private final long deadline;
    private boolean closed;

    /**
     * Open for times before start + 2500 ms: start 1000 allows 3499 but not 3500. close() is
     * permanent.
     */
    StartupAdWindow(long timeMs) {
        deadline = timeMs + WINDOW_MS;
    }

    boolean canShow(long timeMs) {
        return !closed && timeMs < deadline;
    }

    void close() {
        closed = true;
    }
}
