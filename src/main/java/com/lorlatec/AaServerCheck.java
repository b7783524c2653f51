package com.lorlatec;

/**
 * What the app knows of the phone's Android Auto head-unit server, from AaReceiver's sessions
 * alone (no trial connection): ACTIVE while a session runs; after it AVAILABLE when the phone
 * answered the version exchange, UNAVAILABLE when the session failed before; UNKNOWN before any.
 */
final class AaServerCheck {
    enum Result { UNKNOWN, AVAILABLE, ACTIVE, UNAVAILABLE }
    private static int running;
    private static Result last = Result.UNKNOWN;

    static synchronized Result check() { return running > 0 ? Result.ACTIVE : last; }
    static synchronized void sessionStarted() { running++; }
    static synchronized void versionResponded() { last = Result.AVAILABLE; }
    static synchronized void sessionFailed() { last = Result.UNAVAILABLE; }
    static synchronized void sessionEnded() { if (running > 0) running--; }
}
