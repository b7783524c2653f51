/*
 * Probes an AirPlay-style receiver over sockets supplied by a Connector. infoResult sends GET
 * /info with a fixed binary plist body, checks the reply's CSeq and status line, and logs a parsed
 * summary. run calls info first and, only if that succeeds and nothing is cancelled, opens a
 * second socket to send one Pair-Setup TLV8 request and summarize the reply. Every outcome goes to
 * the log consumer, and failures are labelled by errorKind from the exception's message text and
 * type. The cancelled supplier is polled around each exchange, so a cancelled probe logs no
 * failure and /info is not reported as a success.
 */
package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class AirPlayBootstrap {
    /**
     * Called once per exchange; the caller closes the returned socket through try-with-resources
     * when that exchange ends, so each call has to yield a fresh connection.
     */
    public interface Connector { Socket open() throws IOException; }

    /**
     * Request body for GET /info, sent as is with the binary plist content type.
     */
    static final byte[] EMPTY_PLIST = {
        98,112,108,105,115,116,48,48,-48,8,0,0,0,0,0,0,
        1,1,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,9
    };

    /**
     * The split stops at three parts, so a reason phrase with spaces stays whole in parts[2]. Only
     * RTSP/1.0, HTTP/1.1 or HTTP/1.0 followed by a code from 100 to 599 passes. For example,
     * "RTSP/1.0 200 OK" gives 200, while "RTSP/1.0 20" or "ICY 200 OK" throws IOException.
     */
    public static int status(String line) throws IOException {
        String[] parts = line.split(" ", 3);
        if (parts.length < 2 || (!parts[0].equals("RTSP/1.0") && !parts[0].equals("HTTP/1.1")
                && !parts[0].equals("HTTP/1.0")) || !parts[1].matches("[1-5][0-9][0-9]"))
            throw new IOException("Invalid RTSP/HTTP response status");
        return Integer.parseInt(parts[1]);
    }

    /**
     * Returns without touching the pair-setup path when /info fails or cancellation is set after
     * it.
     */
    public static void run(Connector connector, Consumer<String> log, BooleanSupplier cancelled) {
        if (!info(connector, log, cancelled) || cancelled.getAsBoolean()) return;
        try (Socket pair = connector.open()) {
            // The sequence number 1 passed here is the only CSeq value verify accepts in the
            // reply.
            Rtsp.request(pair.getOutputStream(), "POST", "/pair-setup", 1,
                "application/pairing+tlv8", new byte[] {0,1,0,6,1,1}, true);
            log.accept("Pair-Setup: отправлен один диагностический M1; полная пара не создаётся.");
            Rtsp.Frame response = Rtsp.read(pair.getInputStream());
            int status = verify(response);
            log.accept("/pair-setup: status=" + status + "; body=" + response.body.length + " bytes");
            // Only a 200 body is parsed as TLV; if parsing fails, the IOException is logged by the
            // catch below in the same way as a network error.
            if (status == 200) log.accept(pairSummary(response.body));
        } catch (IOException | RuntimeException error) {
            // After cancellation, any failure is swallowed without logging.
            if (!cancelled.getAsBoolean()) log.accept("Pair-Setup: обмен не завершён ("
                + error.getClass().getSimpleName() + ", " + errorKind(error) + ").");
        }
    }

    public static boolean info(Connector connector, Consumer<String> log, BooleanSupplier cancelled) {
        return infoResult(connector, log, cancelled).success;
    }

    /**
     * retryable is set only for socket, timeout or EOF failures that were not cancelled and not a
     * permission denial; no path sets success and retryable together.
     */
    public static final class InfoResult {
        public final boolean success, retryable;
        private InfoResult(boolean success, boolean retryable) {
            this.success = success; this.retryable = retryable;
        }
    }

    /**
     * When the peer answers with a non-200 status or an unparseable plist, the result is (false,
     * false): the exchange itself worked, so a retry is not suggested.
     */
    public static InfoResult infoResult(Connector connector, Consumer<String> log, BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) return new InfoResult(false, false);
        try (Socket socket = connector.open()) {
            Rtsp.request(socket.getOutputStream(), "GET", "/info", 1,
                "application/x-apple-binary-plist", EMPTY_PLIST, false);
            Rtsp.Frame response = Rtsp.read(socket.getInputStream());
            int status = verify(response);
            log.accept("/info: status=" + status + "; body=" + response.body.length + " bytes");
            if (status != 200) return new InfoResult(false, false);
            try { log.accept(BinaryPlist.infoSummary(response.body)); }
            catch (IOException error) {
                log.accept("/info: plist не разобран: " + error.getMessage());
                return new InfoResult(false, false);
            }
            // Success is withdrawn if cancellation arrived while the exchange was running.
            return new InfoResult(!cancelled.getAsBoolean(), false);
        } catch (IOException | RuntimeException error) {
            String kind = errorKind(error);
            boolean stale = cancelled.getAsBoolean();
            if (!stale) log.accept("/info: обмен не завершён ("
                + error.getClass().getSimpleName() + ", " + kind + ").");
            // ConnectException is a SocketException, so a refused connection counts as retryable.
            // A message containing "permission denied" does not, because the permission check
            // below excludes it.
            boolean networkFailure = error instanceof SocketException
                || error instanceof SocketTimeoutException
                || error instanceof EOFException;
            boolean retryable = !stale && networkFailure && !kind.equals("network-permission-denied");
            return new InfoResult(false, retryable);
        }
    }

    /**
     * A reply without a "cseq" header is accepted; only a value other than "1" is rejected. The
     * status line is checked after the CSeq.
     */
    private static int verify(Rtsp.Frame response) throws IOException {
        if (response.headers.containsKey("cseq")
                && !response.headers.get("cseq").equals("1"))
            throw new IOException("Response CSeq mismatch");
        return status(response.line);
    }

    /**
     * Message phrases are tested first and in this order, so a timeout whose message mentions
     * "connection refused" is labelled connection-refused. The type checks apply only when no
     * phrase matches, and a null message gives "no-details" even for a timeout.
     */
    private static String errorKind(Exception error) {
        String message = error.getMessage();
        if (message == null) return "no-details";
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("eperm") || lower.contains("permission denied")
                || lower.contains("operation not permitted")) return "network-permission-denied";
        if (lower.contains("econnrefused") || lower.contains("connection refused"))
            return "connection-refused";
        if (lower.contains("enetunreach") || lower.contains("network is unreachable"))
            return "network-unreachable";
        if (lower.contains("ehostunreach") || lower.contains("no route to host"))
            return "host-unreachable";
        if (lower.contains("eaddrnotavail") || lower.contains("cannot assign requested address"))
            return "address-unavailable";
        if (error instanceof SocketTimeoutException) return "timeout";
        if (error instanceof ConnectException) return "connect-failed";
        if (error instanceof EOFException) return "peer-closed";
        return "protocol-or-network-error";
    }

    /**
     * Limits: input over 8192 bytes, more than 64 TLV items, a header with fewer than two bytes
     * left, or a value running past the end each throw IOException.
     */
    public static String pairSummary(byte[] data) throws IOException {
        if (data.length > 8192) throw new IOException("Pair-Setup TLV limit");
        Map<Integer, ByteArrayOutputStream> fields = new HashMap<>();
        int offset = 0, values = 0, last = -1, lastLength = -1;
        while (offset < data.length) {
            if (offset + 2 > data.length || ++values > 64)
                throw new IOException("Invalid pairing TLV");
            // Type and length are read as unsigned bytes, so each length is between 0 and 255.
            int type = data[offset++] & 0xff, length = data[offset++] & 0xff;
            if (length > data.length - offset) throw new IOException("Truncated pairing TLV");
            // A repeated type is only allowed as the continuation of a full 255-byte fragment
            if (fields.containsKey(type) && (type != last || lastLength != 255))
                throw new IOException("Duplicate pairing TLV");
            // For example, a 300-byte value arrives as type 3 with length 255 and then type 3 with
            // length 45; both pieces are appended to one buffer. A third type-3 item after the
            // 45-byte piece would be rejected.
            fields.computeIfAbsent(type, ignored -> new ByteArrayOutputStream())
                .write(data, offset, length);
            offset += length;
            last = type; lastLength = length;
        }
        // The state field (0x06) must be exactly one byte. When an error field (0x07) is present,
        // its one byte is reported and the state value is not checked.
        byte[] state = field(fields, 0x06), error = field(fields, 0x07);
        if (state.length != 1) throw new IOException("Missing pairing state");
        if (error.length > 0) {
            if (error.length != 1) throw new IOException("Invalid pairing error");
            return "Pair-Setup: state=" + (state[0] & 0xff)
                + "; error=" + (error[0] & 0xff) + "; аутентификация не завершена.";
        }
        // Without an error, the state must be 2, and both the salt (0x02) and the public key
        // (0x03) must be non-empty. Only their lengths are reported.
        if ((state[0] & 0xff) != 2) throw new IOException("Unexpected pairing state");
        int salt = field(fields, 0x02).length, key = field(fields, 0x03).length;
        if (salt == 0 || key == 0) throw new IOException("M2 missing salt/public key");
        return "Pair-Setup M2: salt=" + salt + " bytes; public key=" + key
            + " bytes. M3–M6 и Pair-Verify ещё не реализованы.";
    }

    /**
     * An absent type yields an empty array, so callers test the length alone.
     */
    private static byte[] field(Map<Integer, ByteArrayOutputStream> fields, int type) {
        return fields.containsKey(type) ? fields.get(type).toByteArray() : new byte[0];
    }
}
