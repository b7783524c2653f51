/*
 * Parses an identification parameter payload into the message IDs the accessory declares it sends
 * (type 6 records) and receives (type 7), plus whether a type 24 wireless component record is
 * present. parse walks the records once and builds a snapshot. The allows methods and summary then
 * answer capability questions from that snapshot, and treat a list that was never declared as
 * permitting everything.
 */
package com.lorlatec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Capability message lists and wireless component declared in the IAP2
 * identification parameters. Wi-Fi tuple messages are 0x5702/0x5703.
 */
public final class Iap2AccessoryInfo {
    /**
     * Set only when a type 6 record was seen; when false the sent set is empty and checks against
     * it are skipped rather than failing.
     */
    public final boolean hasSentList;
    public final boolean hasReceivedList;
    public final boolean wirelessComponent;
    private final Set<Integer> sent;
    private final Set<Integer> received;

    private Iap2AccessoryInfo(final boolean sentList, final boolean receivedList,
                              final boolean wireless,
                              final Set<Integer> sent, final Set<Integer> received) {
        hasSentList = sentList;
        hasReceivedList = receivedList;
        wirelessComponent = wireless;
        this.sent = sent;
        this.received = received;
    }

    /**
     * Both directions must allow it: 22274, which summary labels 0x5702, must be in the received
     * list and 22275 in the sent list. Each check passes when its list was never declared, so with
     * neither list present the result is true.
     */
    public boolean allowsWifiRequest() {
        return (!hasReceivedList || received.contains(22274))
                && (!hasSentList || sent.contains(22275));
    }

    public boolean allowsDeviceUuid() {
        return !hasReceivedList || received.contains(19980);
    }

    public String summary() {
        return "Wi-Fi request 0x5702=" + cap(hasReceivedList, received, 22274)
                + ", response 0x5703=" + cap(hasSentList, sent, 22275)
                + ", DeviceUUID=" + cap(hasReceivedList, received, 19980)
                + ", wireless component=" + wirelessComponent;
    }

    /**
     * Exact BMW→телефон and телефон→BMW IAP2 message-ID inventory.
     */
    public String messageLists() {
        return "BMW→телефон=" + format(sent) + "; телефон→BMW=" + format(received);
    }

    /**
     * Sorts a copy of the IDs and writes each as four uppercase hex digits, comma separated, so
     * {22275, 22274} becomes 5702,5703 and an empty set gives an empty string.
     */
    private static String format(final Set<Integer> ids) {
        final List<Integer> ordered = new ArrayList<>(ids);
        Collections.sort(ordered);
        final StringBuilder out = new StringBuilder();
        for (final int id : ordered) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(String.format(Locale.ROOT, "%04X", id));
        }
        return out.toString();
    }

    private static String cap(final boolean listed, final Set<Integer> ids, final int id) {
        return listed ? String.valueOf(ids.contains(id)) : "не объявлено";
    }

    /**
     * Each record is a big-endian 16-bit length that counts its 4-byte header, then a 16-bit type
     * and the body. The loop steps by that length and skips types other than 6, 7 and 24.
     */
    public static Iap2AccessoryInfo parse(final byte[] payload) throws IOException {
        Iap2Session.validateParameters(payload);
        final Set<Integer> sent = new HashSet<>();
        final Set<Integer> received = new HashSet<>();
        boolean hasSent = false;
        boolean hasReceived = false;
        boolean wireless = false;
        for (int at = 0; at < payload.length;) {
            final int length = u16(payload, at);
            final int type = u16(payload, at + 2);
            if (type == 6 || type == 7) {
                // Message IDs are two bytes each, so the body must be even; a 10-byte record holds
                // three IDs.
                if ((length - 4) % 2 != 0) {
                    throw new IOException("Odd capability message list");
                }
                // A second list for the same direction is an error, not a merge; repeated IDs
                // inside one list collapse in the set.
                if (type == 6 ? hasSent : hasReceived) {
                    throw new IOException("Duplicate capability list");
                }
                if (type == 6) {
                    hasSent = true;
                } else {
                    hasReceived = true;
                }
                final Set<Integer> target = type == 6 ? sent : received;
                for (int i = at + 4; i < at + length; i += 2) {
                    target.add(u16(payload, i));
                }
            }
            if (type == 24) {
                // The wireless component body is itself a parameter block and goes through the
                // same validation as the whole payload before the flag is set.
                Iap2Session.validateParameters(Arrays.copyOfRange(payload, at + 4, at + length));
                wireless = true;
            }
            at += length;
        }
        return new Iap2AccessoryInfo(hasSent, hasReceived, wireless, sent, received);
    }

    /**
     * Big-endian: bytes 0x57 0x02 give 22274.
     */
    private static int u16(final byte[] data, final int at) {
        return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
    }
}
