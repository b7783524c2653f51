/*
 * Whether Android Auto's head-unit server listens on its local port, found by trying to bind the
 * port ourselves rather than connecting, so the server sees no trial connection.
 */
package com.lorlatec;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

final class AaServerAvailability {
    enum Status { LISTENING, NOT_LISTENING, UNKNOWN }

    private AaServerAvailability() {}

    static Status check(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return Status.NOT_LISTENING;
        } catch (BindException inUse) {
            return Status.LISTENING;
        } catch (IOException | RuntimeException other) {
            return Status.UNKNOWN;
        }
    }
}
