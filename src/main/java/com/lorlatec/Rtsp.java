/*
 * Reads and writes RTSP-style text frames over byte streams, with fixed size limits. read collects
 * header bytes up to a blank line, parses them into a Frame, then reads exactly Content-Length
 * body bytes. The request overloads build an outgoing request with a fixed header set. response
 * writes a reply with no body and an optional echoed CSeq. tlvSummary renders a type-length-value
 * buffer as text.
 */
package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Bounded RTSP frame reader and writer. */
public final class Rtsp {
    /**
     * Holds the first line, the header names lowercased in arrival order, and a body that is empty
     * rather than null when no length is given.
     */
    public static final class Frame {
        public String line;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
    }

    public static Frame read(InputStream in) throws IOException {
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        int match = 0;
        byte[] mark = {13, 10, 13, 10};
        while (match < 4) {
            int b = in.read();
            if (b < 0) throw new EOFException("Incomplete headers");
            headerBytes.write(b);
            if (headerBytes.size() > 16_384) throw new IOException("Header limit");
            // match counts how much of CR LF CR LF has been seen. A CR that breaks the sequence
            // restarts the count at 1 because it may begin a new terminator, so CR LF CR CR LF CR
            // LF still ends on its last byte.
            match = b == mark[match] ? match + 1 : (b == 13 ? 1 : 0);
        }
        // ISO-8859-1 maps each byte to one char, so no header byte sequence can fail to decode.
        String text = new String(headerBytes.toByteArray(), StandardCharsets.ISO_8859_1);
        String[] lines = text.split("\r\n");
        Frame f = new Frame();
        f.line = lines[0];
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            // Lines with no colon, or with a colon first, are skipped.
            if (c > 0) {
                String key = lines[i].substring(0, c).toLowerCase(Locale.ROOT);
                String value = lines[i].substring(c + 1).trim();
                // Names are compared after lowercasing, so Content-Length and content-length count
                // as duplicates.
                if (f.headers.put(key, value) != null) throw new IOException("Duplicate header");
            }
        }
        if (f.headers.containsKey("transfer-encoding")) {
            throw new IOException("Transfer encoding unsupported");
        }
        int length;
        try { length = Integer.parseInt(f.headers.getOrDefault("content-length", "0")); }
        catch (NumberFormatException e) { throw new IOException("Invalid length"); }
        // With no Content-Length there is no body; a negative length or one over 1 MiB is rejected
        // before the buffer is allocated.
        if (length < 0 || length > 1_048_576) throw new IOException("Body limit");
        f.body = new byte[length];
        int offset = 0;
        while (offset < length) {
            // read may return fewer bytes than requested, so the loop continues until the body is
            // full.
            int n = in.read(f.body, offset, length - offset);
            if (n < 0) throw new EOFException("Incomplete body");
            offset += n;
        }
        return f;
    }

    public static void request(
        OutputStream out,
        String method,
        String uri,
        int cseq,
        String type,
        byte[] body,
        boolean hkp
    ) throws IOException {
        request(out, method, uri, cseq, type, body, hkp, Collections.emptyMap());
    }

    public static void request(
        OutputStream out, String method, String uri, int cseq, String type,
        byte[] body, boolean hkp, Map<String, String> extraHeaders
    ) throws IOException {
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
            // Names must be 1 to 40 letters or hyphens and values 1 to 256 printable ASCII chars,
            // so neither can carry a CR or LF into the header block.
            if (!h.getKey().matches("[A-Za-z-]{1,40}") || h.getValue() == null
                    || !h.getValue().matches("[\\x20-\\x7e]{1,256}")) {
                throw new IOException("Invalid outgoing RTSP header");
            }
            // Only the Session header may be added here.
            if (!h.getKey().equals("Session")) {
                throw new IOException("Unsupported outgoing RTSP header");
            }
            headers.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        // Content-Length comes from body.length; the extra headers follow the fixed ones, and a
        // blank line ends the block.
        String headersStart =
            method + " " + uri + " RTSP/1.0\r\n"
                + "CSeq: " + cseq + "\r\n"
                + "User-Agent: AirPlay/566.25.21\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + (hkp ? "X-Apple-HKP: 2\r\n" : "")
                + headers + "\r\n";
        out.write(headersStart.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    public static void response(OutputStream out, String version, String cseq, int code)
            throws IOException {
        // Echo the request's protocol version; only RTSP/1.0 and HTTP/1.1 are accepted.
        if (!version.equals("RTSP/1.0") && !version.equals("HTTP/1.1")) {
            throw new IOException("Event protocol unsupported");
        }
        // A null cseq leaves out the CSeq line; otherwise it must be 1 to 10 digits.
        if (cseq != null && !cseq.matches("[0-9]{1,10}")) {
            throw new IOException("Invalid event CSeq");
        }
        // Any code other than 200, 400 or 404 gets the reason Not Implemented.
        String reason = code == 200
            ? "OK" : (code == 400 ? "Bad Request" : (code == 404
                ? "Not Found" : "Not Implemented"));
        out.write((version + " " + code + " " + reason + "\r\n"
            + (cseq == null ? "" : "CSeq: " + cseq + "\r\n")
            + "Content-Length: 0\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Summary of TLV items; a value is shown only for one-byte items of type 6 or 7. */
    public static String tlvSummary(byte[] data) throws IOException {
        StringBuilder out = new StringBuilder();
        int offset = 0;
        while (offset < data.length) {
            // Each item is a one-byte type and a one-byte length from 0 to 255, followed by that
            // many value bytes. Input 06 01 03 yields "type=6 length=1 value=3; ", and empty input
            // yields an empty string.
            if (offset + 2 > data.length) throw new IOException("Incomplete TLV");
            int type = data[offset++] & 0xff;
            int length = data[offset++] & 0xff;
            // Checked before the value is read, so a truncated item fails instead of reading past
            // the end.
            if (offset + length > data.length) throw new IOException("Truncated TLV");
            out.append("type=").append(type).append(" length=").append(length);
            if ((type == 6 || type == 7) && length == 1) {
                out.append(" value=").append(data[offset] & 0xff);
            }
            out.append("; ");
            offset += length;
        }
        return out.toString();
    }
}
