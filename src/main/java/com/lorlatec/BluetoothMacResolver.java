/*
 * Looks up the phone's Bluetooth adapter address on a background thread. It tries the adapter API
 * first, then the secure setting, and only if both give nothing it runs a shell script under su.
 * resolve queues each lookup on one worker thread, so requests run one at a time and the callback
 * runs on that thread. close sets the shared closed flag, kills any running su process and stops
 * the worker, after which a lookup in progress skips its callback.
 */
package com.lorlatec;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Resolves the Bluetooth adapter address, falling back to a root shell script when Android hides it. */
public final class BluetoothMacResolver implements AutoCloseable {
    /**
     * Prints one SETTING= line, then scans each readable config file with whitespace trimmed,
     * tracking whether it is inside the [Adapter] section. The break only leaves the current
     * file's loop, so each readable file can add its own ADAPTER= line.
     */
    private static final String ROOT_SCRIPT =
            "v=$(settings get secure bluetooth_address 2>/dev/null); printf 'SETTING=%s\\n' \"$v\"; "
                    + "trim() { t=$1; t=${t#\"${t%%[![:space:]]*}\"}; t=${t%\"${t##*[![:space:]]}\"}; }; "
                    + "for f in /data/misc/apexdata/com.android.btservices/bt_config.conf "
                    + "/data/misc/bluedroid/bt_config.conf /data/misc/bluetooth/bt_config.conf; do "
                    + "if [ -r \"$f\" ]; then a=0; "
                    + "while IFS= read -r line || [ -n \"$line\" ]; do trim \"$line\"; "
                    + "case \"$t\" in '[Adapter]') a=1;; '['*) a=0;; *=*) "
                    + "if [ \"$a\" = 1 ]; then entry=$t; trim \"${entry%%=*}\"; if [ \"$t\" = Address ]; "
                    + "then trim \"${entry#*=}\"; printf 'ADAPTER=%s\\n' \"$t\"; break; fi; fi;; esac; "
                    + "done < \"$f\"; fi; done";

    /**
     * A null address means failure: source is then empty and message holds user-facing text. On
     * success message is empty.
     */
    public static final class Result {
        public final String address;
        /** Which system interface returned the value. */
        public final String source;
        public final String message;

        Result(String address, String source, String message) {
            this.address = address;
            this.source = source;
            this.message = message;
        }
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so that close, called from another thread, sees the running su process and can kill
     * it.
     */
    private volatile Process process;
    private volatile boolean closed;

    public BluetoothMacResolver(Context context, BluetoothAdapter adapter) {
        this.context = context.getApplicationContext();
        this.adapter = adapter;
    }

    /**
     * After close the request is dropped and the callback is never called. closed is checked again
     * between steps, so a close during a lookup suppresses the root attempt and the callback.
     */
    public void resolve(Consumer<Result> callback) {
        if (closed) return;
        executor.execute(() -> {
            Result result = local();
            if (result.address == null && !closed) result = root();
            if (!closed) callback.accept(result);
        });
    }

    /**
     * Exceptions from either source are swallowed so that the next source is still tried.
     */
    private Result local() {
        try {
            if (adapter != null) {
                String value = MacAddress.normalize(adapter.getAddress());
                if (value != null) return new Result(value, "BluetoothAdapter API", "");
            }
        } catch (Exception ignored) {
        }
        try {
            String value = MacAddress.normalize(Settings.Secure.getString(
                    context.getContentResolver(), "bluetooth_address"));
            if (value != null) return new Result(value, "Settings.Secure", "");
        } catch (Exception ignored) {
        }
        return new Result(null, "", "Android скрыл Bluetooth MAC.");
    }

    private Result root() {
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            process = new ProcessBuilder("su", "-c", ROOT_SCRIPT).redirectErrorStream(true).start();
            // A close that ran before this field was set could not destroy the process, so it is
            // stopped here.
            if (closed) {
                process.destroy();
                return new Result(null, "", "Определение отменено.");
            }
            InputStream in = process.getInputStream();
            // Output is drained on its own thread so the script cannot block on a full pipe while
            // waitFor waits. Passing 8192 bytes aborts reading, and output.get then rethrows the
            // failure wrapped, landing in the generic catch.
            Future<String> output = reader.submit(() -> {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (bytes.size() + read > 8192) throw new IOException("Output limit");
                    bytes.write(buffer, 0, read);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            });
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                output.cancel(true);
                return new Result(null, "",
                        "Root не ответил за 30 секунд. Разрешите доступ в менеджере root и повторите.");
            }
            // Waits at most 2 seconds more for the reader after exit. A result counts only if
            // parsing succeeded and su exited with 0.
            String[] parsed = MacAddress.parseRoot(output.get(2, TimeUnit.SECONDS));
            if (parsed != null && process.exitValue() == 0) {
                return new Result(parsed[0], parsed[1], "");
            }
            return new Result(null, "", "Настоящий MAC не найден. Проверьте root и включите Bluetooth; можно ввести адрес вручную.");
        } catch (IOException ignored) {
            return new Result(null, "", "Root недоступен. Введите Bluetooth MAC телефона вручную.");
        } catch (Exception ignored) {
            return new Result(null, "", "Не удалось прочитать Bluetooth MAC. Проверьте root или введите адрес вручную.");
        } finally {
            // Streams are closed and the field cleared so that close no longer targets a finished
            // process. shutdownNow interrupts a read that is still blocked.
            if (process != null) {
                process.destroy();
                try { process.getInputStream().close(); } catch (IOException ignored) {}
                try { process.getErrorStream().close(); } catch (IOException ignored) {}
                try { process.getOutputStream().close(); } catch (IOException ignored) {}
            }
            process = null;
            reader.shutdownNow();
        }
    }

    @Override
    public void close() {
        // Set first so that a running lookup sees it. shutdownNow then interrupts the worker,
        // which can make waitFor throw.
        closed = true;
        Process active = process;
        if (active != null) active.destroyForcibly();
        executor.shutdownNow();
    }
}
