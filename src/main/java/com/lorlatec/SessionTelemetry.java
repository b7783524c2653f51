/*
 * Samples process and device health every 250 ms on a daemon thread and records each sample into
 * the system lane of PerformanceTrace, while a heartbeat posted to the main looper shows whether
 * the main thread keeps running. The constructor starts both loops and close stops them. Power and
 * connectivity queries run at most once a second and are cached in fields that every sample reads;
 * only the executor thread touches those fields, while heartbeat and closed are volatile because
 * other threads write or read them.
 */
package com.lorlatec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

final class SessionTelemetry implements AutoCloseable {
    private final Context context;
    private final Supplier<Network> bmwNetwork;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "NBT-System-Diagnostics");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;
    /**
     * The latest main-thread time in nanoTime units, recorded raw so a reader can subtract it from
     * mono_ns to see how long the main thread has been stalled.
     */
    private volatile long heartbeat = System.nanoTime();
    private long previous;
    /**
     * Zero means the slow queries have never run, forcing them on the first sample.
     */
    private long slowAt;
    private int thermal = -1;
    private int interactive = -1;
    private int present = -1;
    /**
     * -999 marks an unknown signal level; the other cached fields use -1 for unknown.
     */
    private int rssi = -999;
    private int tx = -1;
    private int rx = -1;
    private int freq = -1;
    private int vpn = -1;
    private final Runnable beat = new Runnable() {
        @Override public void run() {
            // Stops reposting once closed; close also removes any pending post.
            if (closed) return;
            heartbeat = System.nanoTime();
            main.postDelayed(this, 250);
        }
    };

    SessionTelemetry(Context context, Supplier<Network> bmwNetwork) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        this.context = context.getApplicationContext();
        this.bmwNetwork = bmwNetwork;
        main.post(beat);
        // With a fixed delay the next run starts 250 ms after the previous one ends, so a slow
        // sample widens the gap seen in sample_gap_ns.
        executor.scheduleWithFixedDelay(this::sample, 0, 250, TimeUnit.MILLISECONDS);
    }

    private long runtime(String key) {
        try {
            String value = Debug.getRuntimeStat(key);
            // A missing or unparsable stat becomes -1, matching the other unknown markers.
            return value == null ? -1 : Long.parseLong(value);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private void sample() {
        if (closed) return;
        long started = System.nanoTime();
        try {
            // With samples every 250 ms, this block runs on the first sample and then on roughly
            // every fourth.
            if (started - slowAt >= 1_000_000_000L || slowAt == 0L) {
                slowAt = started;
                try {
                    PowerManager power = context.getSystemService(PowerManager.class);
                    if (power != null) {
                        thermal = power.getCurrentThermalStatus();
                        interactive = power.isInteractive() ? 1 : 0;
                    }
                } catch (RuntimeException ignored) {
                    thermal = -1;
                    interactive = -1;
                }
                // Clearing before querying means values from a network that has since gone never
                // survive into later samples.
                present = -1;
                rssi = -999;
                tx = -1;
                rx = -1;
                freq = -1;
                vpn = -1;
                ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
                if (connectivity != null) {
                    try {
                        Network network = bmwNetwork.get();
                        NetworkCapabilities capabilities = network == null
                                ? null : connectivity.getNetworkCapabilities(network);
                        // 0 means the supplier returned null or the network has no Wi-Fi
                        // transport; -1 is kept for a failed query.
                        present = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 0;
                        if (present == 1 && capabilities.getTransportInfo() instanceof WifiInfo) {
                            WifiInfo wifi = (WifiInfo) capabilities.getTransportInfo();
                            rssi = wifi.getRssi();
                            tx = wifi.getTxLinkSpeedMbps();
                            rx = wifi.getRxLinkSpeedMbps();
                            freq = wifi.getFrequency();
                        }
                    } catch (RuntimeException ignored) {
                        present = -1;
                    }
                    try {
                        // VPN is reported if any network has VPN transport, not only the supplied
                        // one.
                        vpn = 0;
                        for (Network network : connectivity.getAllNetworks()) {
                            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                            if (capabilities != null
                                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                vpn = 1;
                            }
                        }
                    } catch (RuntimeException ignored) {
                        vpn = -1;
                    }
                }
            }

            Runtime runtime = Runtime.getRuntime();
            long processCpu = android.os.Process.getElapsedCpuTime();
            long heapUsed = runtime.totalMemory() - runtime.freeMemory();
            long nativeHeap = Debug.getNativeHeapAllocatedSize();
            long gcCount = runtime("art.gc.gc-count");
            long gcTime = runtime("art.gc.gc-time");
            long blockingGcCount = runtime("art.gc.blocking-gc-count");
            long blockingGcTime = runtime("art.gc.blocking-gc-time");
            // Arguments after the owner follow the SYSTEM header order exactly. The final cost is
            // taken while the arguments are evaluated, before record runs, so it covers the
            // sampling work but not the recording.
            PerformanceTrace.INSTANCE.record(PerformanceTrace.SYSTEM, started, "process",
                    System.currentTimeMillis(), previous == 0L ? -1L : started - previous, heartbeat,
                    processCpu, heapUsed, nativeHeap, gcCount, gcTime, blockingGcCount, blockingGcTime,
                    thermal, interactive, present, rssi, tx, rx, freq, vpn,
                    System.nanoTime() - started);
        } catch (RuntimeException ignored) {
            // Sampling failures are ignored.
        } finally {
            // Set even when sampling fails, so the next gap is measured from the last attempt; the
            // first sample reports a gap of -1.
            previous = started;
        }
    }

    @Override
    public void close() {
        closed = true;
        main.removeCallbacks(beat);
        // shutdownNow interrupts a running sample; the closed check stops any that still starts.
        executor.shutdownNow();
    }
}
