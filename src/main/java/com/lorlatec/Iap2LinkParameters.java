package com.lorlatec;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * iAP2 link synchronisation parameters, the payload of SYN and SYN/ACK: version, maximum
 * outstanding packets, u16 maximum packet length, u16 retransmission timeout (ms), u16 cumulative
 * ACK timeout (ms), maximum retransmissions, maximum cumulative ACKs, then one (id, type, version)
 * triple per session. Types: 0 control, 1 file transfer, 2 external accessory; exactly one control.
 */
public final class Iap2LinkParameters {
    final int version, outstanding, maximum, retryMs, ackMs, maxRetries, maxAcks, controlId, controlVersion;
    private final byte[] sessions;

    private Iap2LinkParameters(int version, int outstanding, int maximum, int retryMs, int ackMs, int maxRetries, int maxAcks, byte[] sessions) {
        this.version = version; this.outstanding = outstanding; this.maximum = maximum; this.retryMs = retryMs;
        this.ackMs = ackMs; this.maxRetries = maxRetries; this.maxAcks = maxAcks; this.sessions = sessions;
        int id = -1, controlV = -1;
        for (int i = 0; i < sessions.length; i += 3) if (sessions[i + 1] == 0) { id = sessions[i] & 255; controlV = sessions[i + 2] & 255; }
        controlId = id; controlVersion = controlV;
    }

    public static Iap2LinkParameters parse(byte[] p) throws IOException {
        if (p.length < 13 || (p.length - 10) % 3 != 0) throw new IOException("Invalid link parameter length " + p.length);
        byte[] sessions = Arrays.copyOfRange(p, 10, p.length);
        Set<Integer> ids = new HashSet<>(); int controls = 0;
        for (int i = 0; i < sessions.length; i += 3) {
            if (!ids.add(sessions[i] & 255)) throw new IOException("Duplicate iAP2 session id " + (sessions[i] & 255));
            int type = sessions[i + 1] & 255;
            if (type > 2) throw new IOException("Unknown iAP2 session type " + type);
            if (type == 0) controls++;
        }
        if (controls != 1) throw new IOException("Link parameters need exactly one control session, got " + controls);
        return new Iap2LinkParameters(p[0] & 255, p[1] & 255, Iap2Session.readU16(p, 2), Iap2Session.readU16(p, 4), Iap2Session.readU16(p, 6), p[8] & 255, p[9] & 255, sessions);
    }

    /**
     * The phone's answer to these parameters: one outstanding packet, packets of at most 4096 bytes,
     * the same sessions and versions. Over Bluetooth every packet is ACKed at once, so no cumulative
     * ACKs; over a network transport ACKs ride in reply frames, so the car's cumulative ACKs stay.
     */
    public Iap2LinkParameters phoneProposal(boolean networkTransport) {
        return new Iap2LinkParameters(version, 1, Math.min(maximum, 4096), retryMs, ackMs, maxRetries, networkTransport ? maxAcks : 0, sessions);
    }

    public boolean sameNegotiated(Iap2LinkParameters other) { return Arrays.equals(encode(), other.encode()); }

    public byte[] encode() {
        byte[] out = Arrays.copyOf(new byte[] {(byte) version, (byte) outstanding, (byte) (maximum >> 8), (byte) maximum, (byte) (retryMs >> 8), (byte) retryMs,
                (byte) (ackMs >> 8), (byte) ackMs, (byte) maxRetries, (byte) maxAcks}, 10 + sessions.length);
        System.arraycopy(sessions, 0, out, 10, sessions.length);
        return out;
    }

    /** 0 control, 1 file transfer, 2 external accessory, -1 for a session that was not negotiated. */
    public int typeOf(int session) { int i = find(session); return i < 0 ? -1 : sessions[i + 1] & 255; }
    public int versionOf(int session) { int i = find(session); return i < 0 ? -1 : sessions[i + 2] & 255; }
    private int find(int session) { for (int i = 0; i < sessions.length; i += 3) if ((sessions[i] & 255) == session) return i; return -1; }

    public String summary() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < sessions.length; i += 3)
            list.append(list.length() == 0 ? "" : ", ").append(sessions[i] & 255).append(':').append(new String[] {"control", "file", "EA"}[sessions[i + 1]]).append(" v").append(sessions[i + 2] & 255);
        return String.format(Locale.ROOT, "v%d, outstanding=%d, packet=%d, retransmit=%d ms x %d, cumulative ACK=%d ms x %d, sessions [%s]",
                version, outstanding, maximum, retryMs, maxRetries, ackMs, maxAcks, list);
    }
}
