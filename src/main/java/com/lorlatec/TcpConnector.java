/*
 * Opens a TCP socket to a target after the caller's binder attaches it to a network, with one
 * fallback when that binding fails with EPERM. Each socket created is added to the caller's
 * registry; on any failure the current socket is removed and closed before the exception is
 * rethrown. sameSubnet compares two addresses over a prefix length.
 */
package com.lorlatec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Binds a socket through the binder before connecting. When binding fails
 * with EPERM and the guard allows it, retries once with a fresh socket bound
 * to the given local address, checking the guard again before connecting.
 */
public final class TcpConnector {
    public interface Binder {
        void bind(Socket socket) throws IOException;
    }

    public interface Guard {
        boolean allowed();
    }

    public static Socket connect(
        InetAddress target,
        int port,
        InetAddress declaredLocal,
        Binder binder,
        Guard guard,
        Set<Socket> registry,
        Consumer<String> log,
        int timeoutMs
    ) throws IOException {
        Socket socket = new Socket();
        // Registered before binding, so the socket is tracked for the whole attempt.
        registry.add(socket);
        try {
            try {
                binder.bind(socket);
            } catch (SocketException e) {
                // The fallback runs only when the message mentions EPERM and the guard allows it;
                // any other failure is rethrown here and cleaned up by the outer catch.
                if (e.getMessage() == null || !e.getMessage().contains("EPERM")
                        || !guard.allowed()) {
                    throw e;
                }
                registry.remove(socket);
                socket.close();
                socket = new Socket();
                registry.add(socket);
                // Port 0 lets the system choose the local port.
                socket.bind(new InetSocketAddress(declaredLocal, 0));
                log.accept("Android отказал в привязке к сети (EPERM). "
                    + "Повтор через активный Wi-Fi с локальным адресом "
                    + declaredLocal.getHostAddress() + ".");
                // The guard is checked again after the new bind, and a false result aborts before
                // connecting.
                if (!guard.allowed()) throw new IOException("Wi-Fi изменился перед повтором");
            }
            socket.connect(new InetSocketAddress(target, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            return socket;
        } catch (IOException | RuntimeException e) {
            // socket refers to whichever socket is current, so a failure after the fallback closes
            // the replacement.
            registry.remove(socket);
            try { socket.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    public static boolean sameSubnet(
        InetAddress first, InetAddress second, int prefix
    ) {
        byte[] a = first.getAddress();
        byte[] b = second.getAddress();
        if (a.length != b.length || prefix < 0 || prefix > a.length * 8) {
            return false;
        }
        for (int i = 0; i < prefix; i++) {
            int byteIndex = i / 8;
            int mask = 1 << (7 - (i % 8));
            if (((a[byteIndex] ^ b[byteIndex]) & mask) != 0) {
                return false;
            }
        }
        return true;
    }
}
