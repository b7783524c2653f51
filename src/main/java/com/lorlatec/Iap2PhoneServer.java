package com.lorlatec;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The phone's iAP2 service over Bluetooth RFCOMM. It listens under the iAP2 service record, accepts
 * only the chosen BMW and runs an Iap2Session on that link: feed from a reader thread, tick every
 * 100 ms, both under the session's lock. The link stays open after the Wi-Fi handoff until the car
 * or close ends it; in persistent mode the server then accepts again, otherwise it ends (onEnded).
 */
public final class Iap2PhoneServer implements AutoCloseable {
    /** The iAP2 service that the car looks up on the phone. */
    static final UUID SERVICE = UUID.fromString("00000000-deca-fade-deca-deafdecacafe");

    private final Consumer<String> log;
    private final Runnable onEnded, onListening;
    private final UUID deviceUuid;
    private final Consumer<Iap2WifiConfiguration> onWifi;
    private volatile Runnable onConnection;
    private volatile boolean closed;
    private BluetoothServerSocket server;
    private BluetoothSocket link;
    private Thread thread, reader;

    public Iap2PhoneServer(Consumer<String> log, Runnable onEnded, UUID deviceUuid, Consumer<Iap2WifiConfiguration> onWifi, Runnable onListening) {
        this.log = log; this.onEnded = onEnded; this.deviceUuid = deviceUuid; this.onWifi = onWifi; this.onListening = onListening;
    }

    /** After each link the server accepts again; onConnection runs for every accepted BMW. */
    public Iap2PhoneServer persistent(Runnable onConnection) { this.onConnection = onConnection; return this; }

    /** Starts listening on its own thread and returns at once. */
    public synchronized void start(BluetoothAdapter adapter, String bmwAddress) {
        if (closed || thread != null) return;
        thread = new Thread(() -> run(adapter, bmwAddress), "iAP2 server");
        thread.start();
    }

    private void run(BluetoothAdapter adapter, String bmwAddress) {
        try {
            BluetoothServerSocket listening = adapter.listenUsingRfcommWithServiceRecord("iAP2", SERVICE);
            synchronized (this) { if (closed) { quietly(listening); return; } server = listening; }
            log.accept("iAP2: Bluetooth-сервис телефона слушает; ожидаем подключение BMW.");
            onListening.run();
            while (!closed) {
                BluetoothSocket socket = listening.accept();
                String address = socket.getRemoteDevice().getAddress();
                if (!address.equalsIgnoreCase(bmwAddress)) {
                    log.accept("iAP2: подключение другого устройства (" + address + ") отклонено.");
                    quietly(socket);
                    continue;
                }
                Runnable connected = onConnection;
                if (connected != null) connected.run();
                serve(socket);
                if (connected == null) break;
            }
        } catch (IOException | RuntimeException e) {
            if (!closed) log.accept("iAP2: Bluetooth-сервис телефона остановлен: " + e.getMessage());
        } finally {
            boolean ended = !closed;
            close();
            if (ended) onEnded.run();
        }
    }

    private void serve(BluetoothSocket socket) {
        synchronized (this) { if (closed) { quietly(socket); return; } link = socket; }
        log.accept("iAP2: BMW подключилась к сервису телефона.");
        Thread reading = null;
        try {
            InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream();
            Iap2Session session = new Iap2Session(bytes -> { out.write(bytes); out.flush(); }, log, new SecureRandom().nextInt(256), now(), deviceUuid, onWifi);
            IOException[] failure = new IOException[1];
            reading = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) > 0;) synchronized (session) { session.feed(buffer, n, now()); }
                } catch (IOException e) { failure[0] = e; }
            }, "iAP2 reader");
            synchronized (this) { reader = reading; }
            reading.start();
            try {
                while (!closed && reading.isAlive()) {
                    synchronized (session) { if (session.isDone()) break; session.tick(now()); }
                    Thread.sleep(100);
                }
            } finally { synchronized (session) { session.close(); } }
            if (!closed) log.accept("iAP2: канал BMW закрыт" + (failure[0] != null ? ": " + failure[0].getMessage() : "."));
        } catch (IOException e) {
            if (!closed) log.accept("iAP2: канал BMW прерван: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            quietly(socket);
            if (reading != null) reading.interrupt();
            synchronized (this) { link = null; reader = null; }
        }
    }

    private static long now() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()); }

    private static void quietly(Closeable closeable) {
        if (closeable != null) try { closeable.close(); } catch (IOException ignored) { }
    }

    /** Stops listening and ends the link; idempotent. */
    @Override public void close() {
        BluetoothServerSocket listening; BluetoothSocket current; Thread main, reading;
        synchronized (this) {
            if (closed) return;
            closed = true; listening = server; current = link; main = thread; reading = reader;
        }
        quietly(listening); quietly(current);
        // Interrupts also wake an accept or a read that the socket's close leaves blocked.
        if (main != null && main != Thread.currentThread()) main.interrupt();
        if (reading != null) reading.interrupt();
    }
}
