package com.lorlatec;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The link's file-transfer and external-accessory sessions beside the control session. The phone
 * takes no files and runs no accessory protocol of its own: datagrams are checked and logged, and
 * data of an external-accessory session that was never started is answered by stopping it.
 */
public final class Iap2AuxSessions {
    public interface Sender { void send(int session, byte[] payload) throws IOException; }

    private final int controlSession;
    private final Sender send;
    private final Consumer<String> log;
    private final Set<Integer> started = new HashSet<>();

    public Iap2AuxSessions(int controlSession, Sender send, Consumer<String> log) {
        this.controlSession = controlSession; this.send = send; this.log = log;
    }

    /** A file-transfer datagram: transfer id, datagram type, data. */
    public void file(int session, byte[] datagram, int version) throws IOException {
        if (datagram.length < 2) throw new IOException("File transfer datagram too short");
        log.accept(String.format(Locale.ROOT, "iAP2: файловая сессия %d (v%d): передача %d, тип 0x%02X, %d байт; файлы BMW не принимаются.",
                session, version, datagram[0] & 255, datagram[1] & 255, datagram.length - 2));
    }

    /** An external-accessory datagram: u16 protocol session id, data. */
    public void external(byte[] datagram) throws IOException {
        if (datagram.length < 2) throw new IOException("External accessory datagram too short");
        int id = Iap2Session.readU16(datagram, 0);
        if (started.contains(id)) { log.accept("iAP2: EA-сессия " + id + ": " + (datagram.length - 2) + " байт; протокол приложения не реализован."); return; }
        log.accept("iAP2: данные незапущенной EA-сессии " + id + "; сессия останавливается.");
        send.send(controlSession, controlMessage(0xEA01, Iap2Authentication.parameterBytes(new byte[] {datagram[0], datagram[1]})));
    }

    /** StartExternalAccessoryProtocolSession (0xEA00: 0 protocol, 1 session id) or Stop (0xEA01: 0 session id). */
    public void externalControl(int messageId, byte[] params) throws IOException {
        byte[] id = Iap2Authentication.parameter(params, messageId == 0xEA00 ? 1 : 0);
        if (id == null || id.length != 2) throw new IOException("External accessory session id missing");
        int session = Iap2Session.readU16(id, 0);
        if (messageId == 0xEA00) started.add(session); else started.remove(session);
        log.accept(String.format(Locale.ROOT, "iAP2: EA-сессия %d %s.", session, messageId == 0xEA00 ? "открыта" : "закрыта"));
    }

    /** A control-session message: 40 40, u16 length (6 + parameters), u16 message id, parameters. */
    public static byte[] controlMessage(int id, byte[] params) {
        byte[] out = new byte[6 + params.length];
        out[0] = 0x40; out[1] = 0x40; out[2] = (byte) (out.length >> 8); out[3] = (byte) out.length; out[4] = (byte) (id >> 8); out[5] = (byte) id;
        System.arraycopy(params, 0, out, 6, params.length);
        return out;
    }
}
