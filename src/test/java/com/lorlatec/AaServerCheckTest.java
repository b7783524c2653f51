/*
 * Steps AaServerCheck's static state through several sessions. The result is ACTIVE while any
 * started session has not ended, even when another one ended with a version response. Once all
 * have ended, it reports what the last session learned: UNAVAILABLE after sessionFailed and
 * AVAILABLE after versionResponded.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AaServerCheckTest {
    @Test public void activeWhileAnySessionRunsThenWhatTheLastSessionLearned() {
        AaServerCheck.sessionStarted();
        assertEquals(AaServerCheck.Result.ACTIVE, AaServerCheck.check());
        AaServerCheck.sessionFailed(); AaServerCheck.sessionEnded();
        assertEquals(AaServerCheck.Result.UNAVAILABLE, AaServerCheck.check());
        AaServerCheck.sessionStarted(); AaServerCheck.sessionStarted(); AaServerCheck.versionResponded(); AaServerCheck.sessionEnded();
        assertEquals(AaServerCheck.Result.ACTIVE, AaServerCheck.check());
        AaServerCheck.sessionEnded(); AaServerCheck.sessionEnded();
        assertEquals(AaServerCheck.Result.AVAILABLE, AaServerCheck.check());
        // A session that neither failed nor got a version response leaves the earlier AVAILABLE
        // result in place.
        AaServerCheck.sessionStarted(); AaServerCheck.sessionEnded();
        assertEquals(AaServerCheck.Result.AVAILABLE, AaServerCheck.check());
    }
}
