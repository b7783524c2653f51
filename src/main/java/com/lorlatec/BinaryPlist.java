/*
 * Parses a bounded binary property list into null, Boolean, BigInteger, Float or Double, byte[],
 * String, List and LinkedHashMap values. read builds a single-use instance: the constructor checks
 * the header and 32-byte trailer and loads the offset table, then object resolves the root,
 * recursing over references. That recursion shares a per-id cache, a per-id visiting flag and one
 * visit counter, which together bound depth, total work and cycles. infoSummary reads a plist and
 * renders selected dictionary fields as one sanitized text line.
 */
package com.lorlatec;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BinaryPlist {
    private final byte[] data;
    /**
     * Start of the offset table; every object must lie between the 8-byte header and this
     * position.
     */
    private final int table;
    private final int refs;
    private final int[] offsets;
    /**
     * Parsed value per object id, so a non-null object reached by several references is parsed
     * only once.
     */
    private final Object[] cache;
    /**
     * True while an id's value is being built; reaching that id again means a reference cycle.
     */
    private final boolean[] visiting;
    private final int rootId;
    /**
     * Counts every call to object, cache hits included, across the whole read.
     */
    private int visits;

    private BinaryPlist(byte[] input) throws IOException {
        data = input;
        if (data.length < 40 || data.length > 1_048_576 || !Arrays.equals(Arrays.copyOf(data, 8), "bplist00".getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Not a bounded binary plist");
        }
        // The 32-byte trailer holds offset size, ref size, object count, root id and offset table position.
        int trailer = data.length - 32;
        int offsetSize = data[trailer + 6] & 0xff;
        refs = data[trailer + 7] & 0xff;
        long count = number(trailer + 8, 8, data.length);
        long root = number(trailer + 16, 8, data.length);
        long tableOffset = number(trailer + 24, 8, data.length);
        // Capping count at 4096 keeps offsetSize * count small; the last test makes the offset
        // table end at or before the trailer.
        if (count < 1 || count > 4096 || root < 0 || root >= count || tableOffset < 8 || tableOffset > trailer || offsetSize < 1 || offsetSize > 8 || refs < 1 || refs > 4 || offsetSize * count > trailer - tableOffset) {
            throw new IOException("Invalid plist trailer");
        }
        table = (int) tableOffset;
        offsets = new int[(int) count];
        cache = new Object[offsets.length];
        visiting = new boolean[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            long offset = number(table + i * offsetSize, offsetSize, trailer);
            // Offsets must point past the header and before the table, so object data never
            // overlaps the table or trailer.
            if (offset < 8 || offset >= table) throw new IOException("Invalid plist offset");
            offsets[i] = (int) offset;
        }
        rootId = (int) root;
    }

    public static Object read(byte[] data) throws IOException {
        BinaryPlist plist = new BinaryPlist(data);
        return plist.object(plist.rootId, 0);
    }

    // Reads a big-endian unsigned integer of the given width that must end at or before limit.
    private long number(int offset, int width, int limit) throws IOException {
        if (width < 1 || width > 8 || offset < 0 || offset > limit - width) throw new IOException("Plist integer bounds");
        long value = 0;
        for (int i = 0; i < width; i++) {
            int byteValue = data[offset + i] & 0xff;
            // Checked before multiplying, so a value at or above 2^63 throws instead of wrapping;
            // e.g. bytes 01 02 give 258.
            if (value > (Long.MAX_VALUE - byteValue) / 256) throw new IOException("Plist integer overflow");
            value = value * 256 + byteValue;
        }
        return value;
    }

    private int ref(int offset) throws IOException {
        long value = number(offset, refs, table);
        if (value >= offsets.length) throw new IOException("Plist reference range");
        return (int) value;
    }

    private void range(int offset, long length) throws IOException {
        if (length < 0 || offset < 8 || offset > table || length > table - offset) throw new IOException("Plist object bounds");
    }

    private Object object(int id, int depth) throws IOException {
        // Nesting deeper than 16 levels below the root throws, and the visit budget bounds total
        // work, including repeated references to cached objects.
        if (depth > 16 || ++visits > 16_384) throw new IOException("Plist nesting/reference budget");
        if (visiting[id]) throw new IOException("Cyclic plist");
        if (cache[id] != null) return cache[id];
        visiting[id] = true;
        int offset = offsets[id];
        // The high nibble of the marker is the type, the low nibble the size or length; e.g. 0x11
        // is a 2-byte integer.
        int marker = data[offset++] & 0xff;
        int type = marker >> 4;
        int info = marker & 0xf;
        Object value;
        if (type == 0) {
            if (marker == 0) value = null;
            else if (marker == 8) value = false;
            else if (marker == 9) value = true;
            else throw new IOException("Unsupported plist simple object");
        } else if (type == 1) {
            int bytes = 1 << info;
            if (bytes > 16) throw new IOException("Plist integer size");
            range(offset, bytes);
            byte[] raw = Arrays.copyOfRange(data, offset, offset + bytes);
            // Widths under 8 bytes are read as unsigned, 8 and 16 bytes as signed two's
            // complement; info above 4 would exceed 16 bytes and throws.
            value = bytes < 8 ? new BigInteger(1, raw) : new BigInteger(raw);
        } else if (type == 2 || type == 3) {
            // Type 3 always uses an 8-byte double; type 2 takes 2^info bytes, and ByteBuffer reads
            // big-endian, with 4 bytes giving a Float.
            int bytes = type == 3 ? 8 : 1 << info;
            if (bytes != 4 && bytes != 8) throw new IOException("Plist real size");
            range(offset, bytes);
            ByteBuffer boxed = ByteBuffer.wrap(data, offset, bytes);
            value = bytes == 4 ? boxed.getFloat() : boxed.getDouble();
        } else {
            // A length nibble of 15 means the length follows as an integer object.
            if (info == 15) {
                range(offset, 1);
                int lengthType = data[offset++] & 0xff;
                if (lengthType >> 4 != 1 || (lengthType & 0xf) > 2) throw new IOException("Plist extended length");
                // The length integer must be 1, 2 or 4 bytes wide (marker 0x10 to 0x12); e.g. 5F
                // 10 20 is an ASCII string of 32 characters.
                int width = 1 << (lengthType & 0xf); info = (int) number(offset, width, table); offset += width;
            }
            // A 4-byte length above Integer.MAX_VALUE turns negative in the cast and fails here.
            if (info < 0 || info > 1_048_576) throw new IOException("Plist collection length");
            if (type == 4) {
                range(offset, info); value = Arrays.copyOfRange(data, offset, offset + info);
            } else if (type == 5 || type == 6) {
                int bytes = info * (type == 6 ? 2 : 1);
                range(offset, bytes);
                try {
                    // REPORT makes malformed or unmappable input throw instead of being replaced.
                    value = (type == 6 ? StandardCharsets.UTF_16BE : StandardCharsets.US_ASCII).newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(data, offset, bytes)).toString();
                } catch (CharacterCodingException exception) { throw new IOException("Plist string encoding"); }
            } else if (type == 10) {
                if (info > 4096) throw new IOException("Plist array limit");
                range(offset, (long) info * refs);
                List<Object> list = new ArrayList<>(); value = list;
                for (int i = 0; i < info; i++) list.add(object(ref(offset + i * refs), depth + 1));
            } else if (type == 13) {
                if (info > 4096) throw new IOException("Plist dictionary limit");
                range(offset, (long) info * refs * 2);
                // All key refs come first, followed by all value refs.
                LinkedHashMap<String, Object> map = new LinkedHashMap<>(); value = map;
                for (int i = 0; i < info; i++) {
                    Object key = object(ref(offset + i * refs), depth + 1);
                    if (!(key instanceof String) || map.containsKey(key)) throw new IOException("Plist dictionary key");
                    // With info 2 and 1-byte refs, keys sit at offset and offset+1 and values at
                    // offset+2 and offset+3; keys must be distinct strings.
                    map.put((String) key, object(ref(offset + info * refs + i * refs), depth + 1));
                }
            } else throw new IOException("Unsupported plist object type " + type);
        }
        // Clearing visiting once the value is complete lets later references hit the cache instead
        // of being reported as a cycle.
        visiting[id] = false; cache[id] = value; return value;
    }

    /**
     * Requires a dictionary root; missing keys and values of other types are skipped, and
     * collections are reported only by size, e.g. "/info plist: fields=3; model=X; displays
     * count=1".
     */
    public static String infoSummary(byte[] data) throws IOException {
        Object root = read(data);
        if (!(root instanceof Map)) throw new IOException("Info plist is not a dictionary");
        Map<?, ?> map = (Map<?, ?>) root;
        StringBuilder result = new StringBuilder("/info plist: fields=").append(map.size());
        for (String key : new String[]{"model", "manufacturer", "sourceVersion", "srcvers", "features", "statusFlags", "protocolVersion", "vv"}) {
            Object value = map.get(key);
            if (value instanceof Number || value instanceof Boolean) result.append("; ").append(key).append('=').append(value);
            else if (value instanceof String) {
                // Any character other than letters, digits, space and . _ : / + - becomes ?, and
                // the result is cut to at most 80 characters.
                String safe = ((String) value).replaceAll("[^\\p{L}\\p{N} ._:/+-]", "?");
                result.append("; ").append(key).append('=').append(safe.substring(0, Math.min(80, safe.length())));
            }
        }
        for (String key : new String[]{"displays", "audioFormats", "audioLatencies", "supportedFormats", "supportedStreams"}) {
            Object value = map.get(key);
            if (value instanceof Collection<?>) result.append("; ").append(key).append(" count=").append(((Collection<?>) value).size());
        }
        return result.toString();
    }
}
