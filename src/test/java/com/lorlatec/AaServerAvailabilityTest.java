/*
 * Checks AaServerAvailability.check on a loopback port: LISTENING while a ServerSocket holds it,
 * and NOT_LISTENING once try-with-resources has closed that socket and the same port number is
 * probed again.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

public class AaServerAvailabilityTest {
    @Test public void portInUseListensAndFreedPortDoesNot() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
            assertEquals(AaServerAvailability.Status.LISTENING, AaServerAvailability.check(port));
        }
        assertEquals(AaServerAvailability.Status.NOT_LISTENING, AaServerAvailability.check(port));
    }
}
