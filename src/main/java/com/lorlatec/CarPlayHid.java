/*
 * Turns HID report descriptors into per-device field layouts, then decodes incoming reports
 * against those layouts and forwards key, rotary, directional and touch input to a Target.
 * configure must run first: it parses each descriptor with parse and stores the resulting Device
 * under its uuid, and command later looks that Device up to slice each report. read extracts one
 * field's bits, and command compares each value with the value the field held in the previous
 * report, so Field and Device carry state between reports. Both public methods are synchronized on
 * the instance, which guards the shared device map and the report counter.
 */
package com.lorlatec;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Decodes HID reports from registered devices and forwards them as input events. */
public final class CarPlayHid {
    /**
     * Receives decoded input as a type, a code and two values, and its boolean result is ORed into
     * whether a report counted as handled. command uses type 0 for touch actions with coordinates,
     * 1 for rotary steps, 2 for directional nudges and 3 for key press and release.
     */
    public interface Target {
        boolean input(int type, int code, int value, int flags);
    }

    private final Target target;
    private final Consumer<String> log;
    /**
     * Keyed by uuid string; a repeated uuid replaces the earlier Device and does not grow the map
     * toward the 16-device cap.
     */
    private final Map<String, Device> devices = new HashMap<>();
    /**
     * Counts accepted reports across all devices, used only to throttle the summary log.
     */
    private int reports;

    public CarPlayHid(Target target, Consumer<String> log) {
        this.target = target;
        this.log = log;
    }

    /** Registers up to 16 devices from their HID report descriptors. */
    public synchronized void configure(Map<?, ?> args) {
        Object raw = args.get("hidDevices");
        if (!(raw instanceof List<?>)) {
            log.accept("BMW HID: список устройств отсутствует.");
            return;
        }
        for (Object element : (List<?>) raw) {
            // Non-map entries are skipped, and once 16 devices are held every remaining entry is
            // skipped rather than ending the loop.
            if (!(element instanceof Map<?, ?>) || devices.size() >= 16) continue;
            Map<?, ?> map = (Map<?, ?>) element;
            Object uuid = map.get("uuid");
            Object descriptor = map.get("hidDescriptor");
            // The descriptor may arrive under either key; hidDescriptor wins when both are
            // present.
            if (descriptor == null) descriptor = map.get("descriptor");
            if (!(uuid instanceof String) || !(descriptor instanceof byte[])) continue;
            try {
                Device device = parse((byte[]) descriptor);
                devices.put((String) uuid, device);
                for (Field field : device.fields) {
                    log.accept(String.format(Locale.ROOT,
                            "BMW HID field: report=%d; page=0x%X; usage=0x%X; bits=%d; min=%d; max=%d; flags=%d",
                            field.id, field.page, field.usage, field.size, field.min, field.max, field.flags));
                }
                log.accept("BMW HID: устройство зарегистрировано; полей=" + device.fields.size()
                        + ", отчётов=" + device.bits.size());
            } catch (IOException e) {
                log.accept("BMW HID: описание отклонено: " + e.getMessage());
            }
        }
    }

    /**
     * Walks the short items of a HID report descriptor, tracking global state (page, logical
     * bounds, report size, count and ID) and local usages, and turns each variable data main item
     * with tag 8 into Field entries with bit offsets. Device.bits holds the running bit length per
     * report ID, so successive items with the same ID are packed one after another. Limits of 4096
     * bytes, 8 push levels, 512 fields, 8192 bits per report and 16 report IDs make an oversized
     * descriptor throw IOException.
     */
    static Device parse(byte[] data) throws IOException {
        if (data.length > 4096) throw new IOException("descriptor size");
        Device device = new Device();
        List<Integer> usages = new ArrayList<>();
        int usagePage = 0, logicalMin = 0, logicalMax = 0, reportSize = 0, reportCount = 0, reportId = 0;
        int usageMin = -1, usageMax = -1;
        ArrayDeque<int[]> stack = new ArrayDeque<>();

        for (int i = 0; i < data.length; ) {
            int prefix = data[i++] & 0xff;
            if (prefix == 0xfe) throw new IOException("long item unsupported");
            // The low two prefix bits give the data size, and code 3 means four bytes, so a prefix
            // of 0x27 carries 4 data bytes.
            int bytes = prefix & 3;
            if (bytes == 3) bytes = 4;
            if (i + bytes > data.length) throw new IOException("truncated item");
            int value = 0;
            // Little-endian: the data bytes 0x34 then 0x12 give 0x1234.
            for (int n = 0; n < bytes; n++) value |= (data[i++] & 0xff) << (8 * n);
            // Sign-extended form, used for logical bounds only.
            int signed = value;
            if (bytes > 0 && bytes < 4) {
                int shift = 32 - bytes * 8;
                // For one data byte the shift is 24, so 0xFF becomes -1 in signed while value
                // stays 255.
                signed = (value << shift) >> shift;
            }
            int tag = prefix >> 4;
            int type = (prefix >> 2) & 3;
            if (type == 1) {
                switch (tag) {
                    case 0 -> usagePage = value;
                    case 1 -> logicalMin = signed;
                    // The max is sign-extended only when the min is already negative: min 0 with a
                    // one-byte max 0xFF gives 255, while min -127 with max 0x81 gives -127.
                    case 2 -> logicalMax = logicalMin < 0 ? signed : value;
                    case 7 -> reportSize = value;
                    case 8 -> {
                        if (value < 1 || value > 255) throw new IOException("report ID");
                        reportId = value;
                    }
                    case 9 -> reportCount = value;
                    case 10 -> {
                        if (stack.size() >= 8) throw new IOException("global stack");
                        // Push saves the six globals in this order, and pop below restores them by
                        // index, so the two orders must match.
                        stack.push(new int[]{usagePage, logicalMin, logicalMax, reportSize, reportCount, reportId});
                    }
                    case 11 -> {
                        if (stack.isEmpty()) throw new IOException("global pop");
                        int[] g = stack.pop();
                        usagePage = g[0]; logicalMin = g[1]; logicalMax = g[2];
                        reportSize = g[3]; reportCount = g[4]; reportId = g[5];
                    }
                    default -> { }
                }
            } else if (type == 2) {
                // Each local usage is kept in order; a four-byte usage can carry its own page in
                // the high 16 bits, which is applied when fields are built.
                if (tag == 0) usages.add(value);
                if (tag == 1) usageMin = value;
                if (tag == 2) usageMax = value;
            } else if (type == 0 && tag == 8) {
                if (reportSize < 0 || reportSize > 32 || reportCount < 0 || reportCount > 512
                        || device.fields.size() + reportCount > 512) throw new IOException("report field limit");
                // Fields of this item start where the previous item with the same report ID ended;
                // size 8 and count 2 after 8 existing bits give offsets 8 and 16 and an end of 24.
                int offset = device.bits.getOrDefault(reportId, 0);
                int end = offset + reportSize * reportCount;
                if (end > 8192) throw new IOException("report bits");
                for (int n = 0; n < reportCount; n++) {
                    // Explicit usages are taken first, then the usage min/max range, else 0; with
                    // min 0x30, max 0x31 and count 3 the usages are 0x30, 0x31 and 0.
                    int usage = n < usages.size() ? usages.get(n)
                            : usageMin >= 0 && usageMin + n <= usageMax ? usageMin + n : 0;
                    // Only data items (bit 0 clear) that are variable (bit 1 set) with a nonzero
                    // size become fields; other items still take up bits through end.
                    if ((value & 1) == 0 && (value & 2) != 0 && reportSize > 0) { // data, variable
                        Field field = new Field();
                        field.id = reportId;
                        field.offset = offset + n * reportSize;
                        field.size = reportSize;
                        field.page = usage > 0xffff ? usage >>> 16 : usagePage;
                        field.usage = usage & 0xffff;
                        field.min = logicalMin;
                        field.max = logicalMax;
                        field.flags = value;
                        device.fields.add(field);
                    }
                }
                // The bit length is recorded even when no field was produced, so padding items
                // keep later offsets correct.
                device.bits.put(reportId, end);
                if (device.bits.size() > 16) throw new IOException("report count");
                // Local usage state resets after every main item, as the branch below also does
                // for the other main items.
                usages.clear();
                usageMin = usageMax = -1;
            } else if (type == 0) {
                usages.clear();
                usageMin = usageMax = -1;
            }
        }
        return device;
    }

    /**
     * Copies field.size bits, least significant first, starting field.offset bits past byte base;
     * offset 3 and size 2 read bits 3 and 4 of that byte. When the logical minimum is negative the
     * top bit is sign-extended, so a 4-bit 0xF becomes -1; otherwise the value stays unsigned.
     */
    static int read(byte[] data, int base, Field field) {
        long value = 0;
        for (int bit = 0; bit < field.size; bit++) {
            int index = field.offset + bit;
            if (((data[base + index / 8] >>> (index % 8)) & 1) != 0) value |= 1L << bit;
        }
        if (field.min < 0 && (value & (1L << (field.size - 1))) != 0) value |= -1L << field.size;
        return (int) value;
    }

    static final class Device {
        List<Field> fields = new ArrayList<>();
        /**
         * Maps report ID to total bit length; key 0 means items were declared without a report ID.
         */
        Map<Integer, Integer> bits = new HashMap<>();
        final AaTouchGesture gesture = new AaTouchGesture();
        /**
         * Contact state and last scaled position carried between reports; the coordinates stay -1
         * until an absolute axis has been read.
         */
        boolean touching;
        int x = -1, y = -1;
    }

    static final class Field {
        /**
         * last holds the value from the previous report, starting at 0, so edges and deltas are
         * measured against it.
         */
        int id, offset, size, page, usage, min, max, flags, last;
    }

    /** Decodes one HID report and forwards its input to the target; returns an HTTP-style status. */
    public synchronized int command(Map<?, ?> args) {
        // Arguments may be nested under params or given at the top level.
        Map<?, ?> params = args.get("params") instanceof Map<?, ?> ? (Map<?, ?>) args.get("params") : args;
        Object uuid = params.get("uuid");
        Object rawReport = params.get("hidReport");
        Device device = devices.get(uuid);
        // An unknown uuid gives 501 and a malformed report gives 400; both return before any state
        // changes.
        if (device == null) return 501;
        if (!(rawReport instanceof byte[])) return 400;
        byte[] data = (byte[]) rawReport;
        if (data.length == 0 || data.length > 1025) return 400;
        // If any item used report ID 0 the reports carry no ID byte; otherwise the first byte
        // selects the ID and fields are read from byte 1 on.
        boolean unnumbered = device.bits.containsKey(0);
        int offset = unnumbered ? 0 : 1;
        int id = unnumbered ? 0 : data[0] & 0xff;
        Integer bits = device.bits.get(id);
        // The length must match exactly: 20 bits need (20 + 7) / 8 = 3 bytes after any ID byte.
        if (bits == null || data.length - offset != (bits + 7) / 8) return 400;

        boolean handled = false;
        boolean touch = device.touching;
        boolean touch_seen = false;
        int x = device.x, y = device.y;
        for (Field field : device.fields) {
            if (field.id != id) continue;
            int value = read(data, offset, field);
            int previous = field.last;
            field.last = value;
            // Either of these usages sets the contact state; a later matching field in the same
            // report overrides an earlier one.
            if (field.page == 0x0d && (field.usage == 0x42 || field.usage == 0x33)) {
                touch_seen = true;
                touch = value != 0;
            }
            if (field.page == 0x01 && (field.usage == 0x30 || field.usage == 0x31)) {
                // Signed or relative axes become directional nudges: a relative field fires on
                // every nonzero value, an absolute one only when its value changes.
                if (field.min < 0 || (field.flags & 4) != 0) {
                    if (value != 0 && (value != previous || (field.flags & 4) != 0)) {
                        int code = field.usage == 0x30 ? (value < 0 ? 21 : 22) : value < 0 ? 19 : 20;
                        handled |= target.input(2, code, 0, 0);
                    }
                } else if (field.max > field.min) {
                    // Absolute axes scale into 0..1279 for usage 0x30 and 0..479 otherwise; with
                    // min 0 and max 4095, value 2048 gives 2048 * 1279 / 4095 = 639.
                    long scaled = (long) (value - field.min) * (field.usage == 0x30 ? 1279 : 479)
                            / (field.max - field.min);
                    int clipped = (int) Math.max(0, Math.min(field.usage == 0x30 ? 1279 : 479, scaled));
                    if (field.usage == 0x30) x = clipped; else y = clipped;
                }
            }
            if (field.page == 0x01 && (field.usage == 0x38 || field.usage == 0x37)) {
                // Relative fields give their delta directly, absolute ones the change since the
                // last report, so 10 then 13 yields 3 steps of +1, capped at 16 per field.
                int delta = (field.flags & 4) != 0 ? value : value - previous;
                for (int step = 0, n = Math.min(16, Math.abs(delta)); step < n; step++) {
                    handled |= target.input(1, delta < 0 ? -1 : 1, 0, 0);
                }
            }
            // Key codes are sent only when the value changes, with 1 for press and 0 for release.
            if (value != previous) {
                int code = 0;
                if (field.page == 0x09 && field.usage == 0x01) code = 23;
                if (field.page == 0x01 && field.usage == 0x40) code = 23;
                if (field.page == 0x0c && field.usage == 0x41) code = 23;
                if (field.page == 0x0c) {
                    if (field.usage == 0x00b5) code = 87;
                    else if (field.usage == 0x00b6) code = 88;
                    else if (field.usage == 0x00cd) code = 85;
                    else if (field.usage == 0x0223) code = 3;
                    else if (field.usage == 0x0224) code = 4;
                }
                if (field.page == 0x07) { // HID keyboard usages, not Android key codes.
                    if (field.usage == 0x28) code = 23;
                    else if (field.usage == 0x29) code = 4;
                    else if (field.usage == 0x50) code = 21;
                    else if (field.usage == 0x51) code = 20;
                    else if (field.usage == 0x4f) code = 22;
                    else if (field.usage == 0x52) code = 19;
                }
                if (code != 0) {
                    boolean sent = target.input(3, code, value != 0 ? 1 : 0, 0);
                    handled |= sent;
                    log.accept("BMW HID key: code=" + code + "; pressed=" + (value != 0) + "; AA=" + sent);
                }
            }
        }
        device.x = x;
        device.y = y;
        // The gesture runs only once both coordinates are known and this report had a contact
        // field.
        if (x >= 0 && y >= 0 && touch_seen) {
            // Gesture state is read before accept so the log can describe the gesture that this
            // report ends.
            boolean before = device.gesture.active();
            long held_before = device.gesture.durationMs();
            boolean swiped_before = device.gesture.dragging();
            boolean sent = device.gesture.accept(touch, x, y,
                    (touchX, touchY, action) -> target.input(0, action, touchX, touchY));
            handled |= sent;
            if (touch != before) {
                // A release is logged as a swipe if the gesture was dragging before it, otherwise
                // as a tap.
                String kind = touch ? "press" : swiped_before ? "swipe" : "tap";
                log.accept("BMW HID touch: pressed=" + touch + "; x=" + x + "; y=" + y
                        + "; gesture=" + kind + "; duration-ms=" + held_before + "; AA=" + sent);
            }
            // touching is taken from the gesture rather than from touch, and reports without a
            // contact field leave it unchanged.
            device.touching = device.gesture.active();
        }
        reports++;
        // Logs the first report and then every hundredth.
        if (reports == 1 || reports % 100 == 0) {
            log.accept("BMW HID: отчётов=" + reports + "; последняя команда передана AA=" + handled);
        }
        // A known device with a correctly sized report returns 200 even when nothing was
        // forwarded.
        return 200;
    }
}
