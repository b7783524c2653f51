/*
 * Serializes a tree of maps, lists, strings, byte arrays, booleans and integers into the binary
 * property list format. write makes a fresh writer for each call, because the node list and the
 * cycle set are instance state used by a single encode. add walks the input depth first and
 * appends one node per value, so a parent's ref is smaller than its children's and the root is ref
 * 0. encode then writes the nodes in that order, followed by the offset table and the trailer. A
 * value reached twice without forming a cycle is written twice.
 */
package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlistWriter {
    /**
     * One object to be written; refs holds the child object numbers for a map or list and stays
     * null otherwise.
     */
    private static final class Node {
        Object value;
        int[] refs;
        Node(Object value) {
            this.value = value;
        }
    }

    private final List<Node> nodes = new ArrayList<>();
    /**
     * Identity-based set of the containers on the current recursion path, so a container that
     * holds itself is rejected while equal but distinct containers are accepted.
     */
    private final Set<Object> visiting =
        Collections.newSetFromMap(new IdentityHashMap<>());

    private int add(Object value, int depth) throws java.io.IOException {
        // Nesting deeper than 16 fails, and so do more than 4096 objects; the 4096 cap also keeps
        // every ref within the two-byte refs that encode writes.
        if (depth > 16
                || nodes.size() >= 4096) {
            throw new java.io.IOException("Plist write budget");
        }
        int ref = nodes.size();
        Node node = new Node(value);
        nodes.add(node);
        if (value instanceof Map || value instanceof List) {
            if (!visiting.add(value)) {
                throw new java.io.IOException("Cyclic plist input");
            }
            int refIndex = 0;
            if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;
                if (map.size() > 1024) {
                    throw new java.io.IOException("Plist dictionary limit");
                }
                // All key refs come first, then all value refs; with three entries, entry 1's key
                // ref goes to index 1 and its value ref to index 4.
                node.refs = new int[map.size() * 2];
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (!(entry.getKey() instanceof String)) {
                        throw new java.io.IOException("Plist key type");
                    }
                    node.refs[refIndex] = add(entry.getKey(), depth + 1);
                    node.refs[map.size() + refIndex] =
                        add(entry.getValue(), depth + 1);
                    refIndex++;
                }
            } else {
                List<?> list = (List<?>) value;
                if (list.size() > 1024) {
                    throw new java.io.IOException("Plist list limit");
                }
                node.refs = new int[list.size()];
                for (Object item : list) {
                    node.refs[refIndex++] = add(item, depth + 1);
                }
            }
            // Removed after the children are added, so the same container may appear again as a
            // sibling.
            visiting.remove(value);
        } else if (value instanceof String) {
            if (((String) value).length() > 65536) {
                throw new java.io.IOException("Plist string limit");
            }
        } else if (value instanceof byte[]) {
            if (((byte[]) value).length > 1048576) {
                throw new java.io.IOException("Plist data limit");
            }
        } else if (!(value instanceof Boolean) && !(value instanceof Integer)
                && !(value instanceof Long)) {
            throw new java.io.IOException("Unsupported plist write type");
        }
        return ref;
    }

    /**
     * A count below 15 fits in the marker's low nibble; a larger count sets the nibble to 0x0f and
     * follows it with a four-byte integer object. For a length of 20 and tag 0x50 the bytes are
     * 0x5f, 0x12, then 00 00 00 14.
     */
    private static void length(
        DataOutputStream out, int tag, int length) throws java.io.IOException {
        if (length < 15) {
            out.writeByte(tag | length);
            return;
        }
        out.writeByte(tag | 0x0f);
        out.writeByte(0x12);
        out.writeInt(length);
    }

    public static byte[] write(Object root) throws java.io.IOException {
        return new PlistWriter().encode(root);
    }

    private byte[] encode(Object root) throws java.io.IOException {
        add(root, 0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeBytes("bplist00");
        int[] offsets = new int[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            offsets[i] = body.size();
            Node node = nodes.get(i);
            Object value = node.value;
            if (value instanceof Map || value instanceof List) {
                // A map's marker counts entries, while its refs array holds twice as many entries.
                int size = value instanceof Map
                    ? ((Map<?, ?>) value).size() : node.refs.length;
                length(out, value instanceof Map ? 0xd0 : 0xa0, size);
                for (int ref : node.refs) {
                    out.writeShort(ref);
                }
            } else if (value instanceof Boolean) {
                out.writeByte(((Boolean) value) ? 0x09 : 0x08);
            } else if (value instanceof Number) {
                // Every integer is written as an eight-byte big-endian integer object, whatever
                // its size.
                out.writeByte(0x13); out.writeLong(((Number) value).longValue());
            } else if (value instanceof byte[]) {
                byte[] data = (byte[]) value;
                length(out, 0x40, data.length); out.write(data);
            } else {
                String text = (String) value;
                // A string whose chars are all 0x7f or below uses the one-byte form; any other
                // char switches the whole string to UTF-16BE, whose count of chars equals its
                // number of two-byte units.
                boolean ascii = true;
                for (int j = 0; j < text.length(); j++) {
                    if (text.charAt(j) > 0x7f) { ascii = false; break; }
                }
                length(out, ascii ? 0x50 : 0x60, text.length());
                out.write(text.getBytes(ascii
                    ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16BE));
            }
            if (body.size() > 1048000) {
                throw new java.io.IOException("Plist output limit");
            }
        }
        int tableOffset = body.size();
        for (int offset : offsets) {
            out.writeInt(offset);
        }
        // Trailer: six unused bytes, offset size 4, ref size 2, the object count, top object 0 and
        // the start of the offset table.
        out.write(new byte[6]);
        out.writeByte(4);
        out.writeByte(2);
        out.writeLong(nodes.size());
        out.writeLong(0);
        out.writeLong(tableOffset);
        if (body.size() > 1048576) {
            throw new java.io.IOException("Plist output limit");
        }
        return body.toByteArray();
    }
}
