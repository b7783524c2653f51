/*
 * Turns loosely typed night-mode input into a Boolean, keeps the latest value, and yields a 0 or 1
 * to report only when a subscriber exists and the value differs from the last one reported. update
 * and subscribe both go through report, which returns -1 when there is nothing new to send. batch
 * wraps a reported value in bytes built with AaProto.
 */
package com.lorlatec;

import java.util.Map;

final class NightMode {
    private Boolean night;
    private boolean subscribed;
    private int reported = -1;

    /**
     * A map's "nightMode" entry wins when it is boolean-like; otherwise exactly one boolean-like
     * value among all fields is accepted, so {a: true, b: 0} gives null because two fields match.
     */
    static Boolean parse(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (!(value instanceof Map)) return null;
        Map<?, ?> fields = (Map<?, ?>) value;
        Boolean exact = asBoolean(fields.get("nightMode"));
        if (exact != null) return exact;

        Boolean inferred = null;
        int matches = 0;
        for (Object field : fields.values()) {
            Boolean parsed = asBoolean(field);
            if (parsed == null) continue;
            inferred = parsed;
            matches++;
        }
        return matches == 1 ? inferred : null;
    }

    private static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            // longValue truncates, so 1.5 counts as 1 and reads as true; any other number such as
            // 2 gives null.
            if (number == 0 || number == 1) return number == 1;
        }
        return null;
    }

    static int value(Boolean night) {
        // Only an explicit FALSE maps to 0, so a null state reports as 1.
        return Boolean.FALSE.equals(night) ? 0 : 1;
    }

    static byte[] batch(int value) {
        return new AaProto().data(10, new AaProto().number(1, value).bytes()).bytes();
    }

    synchronized int update(Boolean night) {
        // Unparsed input leaves the stored value untouched and sends nothing.
        if (night == null) return -1;
        this.night = night;
        return subscribed ? report() : -1;
    }

    synchronized int subscribe() {
        subscribed = true;
        // Clearing the last reported value makes a fresh subscriber always receive the current
        // state, even if it matches an earlier report.
        reported = -1;
        return report();
    }

    private int report() {
        int value = value(night);
        if (value == reported) return -1;
        reported = value;
        return value;
    }
}
