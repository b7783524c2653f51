package com.lorlatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Bounded frame transport for the iAP2 link.  It answers the BMW detect sequence,
 * negotiates link parameters, confirms the final proposal with an ACK, runs control-session
 * identification and certificate authentication, and can request the accessory's
 * Wi-Fi configuration, which is then handed to the supplied consumer.
 */
public final class Iap2Session {

    public static final byte[] DETECT = {
            (byte) 0xFF, 0x55, 0x02, 0x00, (byte) 0xEE, 0x10
    };

    public interface Writer { void write(byte[] data) throws IOException; }

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream control = new ByteArrayOutputStream();
    private final Writer writer;
    private final Consumer<String> log;
    private final Iap2Authentication authentication;
    private final UUID deviceUuid;
    private final Consumer<Iap2WifiConfiguration> wifi;
    private int state;
    private Iap2LinkParameters peerProposal;
    private Iap2LinkParameters localProposal;
    private int peerSeq;
    private int seq;
    private int handshakePeerSeq;
    private int handshakeSeq;
    private int negotiationRounds;
    private Iap2AuxSessions auxiliary;
    private byte[] pending;
    private byte[] initialSyn;
    private byte[] synReply;
    private byte[] lastPeerCounter;
    private long sentAt;
    private int retries;
    private int retryMs = 1500;
    private int maxRetries = 3;
    private final ArrayDeque<Outgoing> outgoing = new ArrayDeque<>();
    private int peerMax;
    private int session;
    private int controlVersion;
    private long phaseAt;
    private boolean identified;
    private boolean authenticated;
    private boolean networkTransport;
    private Function<byte[], byte[]> power;
    private byte[] powerRequest;
    private long nextPower;
    private long writtenFrames;
    private Iap2AccessoryInfo accessory;
    private boolean done;

    static final int WAIT_DETECT = 0;
    static final int WAIT_SYN = 1;
    static final int NEGOTIATING = 2;
    static final int IDENTIFYING = 3;
    static final int IDENTIFIED = 4;
    static final int AWAIT_CERTIFICATE = 5;
    static final int AWAIT_AUTH_RESPONSE = 6;
    static final int AUTHENTICATED = 7;
    static final int AWAIT_DEVICE_UUID_ACK = 8;
    static final int AWAIT_WIFI = 9;
    static final int WIFI_RECEIVED = 10;
    static final int IDLE = 11;
    static final int NETWORK_READY = 12;

    public Iap2Session(Writer writer, Consumer<String> log, int seq, long phaseAt) {
        this(writer, log, seq, phaseAt, new Iap2Authentication());
    }

    Iap2Session(Writer writer, Consumer<String> log, int seq, long phaseAt, Iap2Authentication authentication) {
        this(writer, log, seq, phaseAt, authentication, null, null);
    }

    public Iap2Session(Writer writer, Consumer<String> log, int seq, long phaseAt, UUID deviceUuid, Consumer<Iap2WifiConfiguration> wifi) {
        this(writer, log, seq, phaseAt, new Iap2Authentication(), deviceUuid, wifi);
    }

    Iap2Session(Writer output, Consumer<String> log, int seq, long phaseAt, Iap2Authentication authenticationState, UUID deviceUuid, Consumer<Iap2WifiConfiguration> wifi) {
        this.writer = bytes -> { output.write(bytes); writtenFrames++; };
        this.log = log;
        this.seq = seq & 255;
        this.phaseAt = phaseAt;
        this.authentication = authenticationState;
        this.deviceUuid = deviceUuid;
        this.wifi = wifi;
    }

    /** Session over a network transport, where link ACKs may travel inside reply frames. */
    public static Iap2Session overAirPlay(Writer writer, Consumer<String> log, int seq, long phaseAt, UUID deviceUuid) {
        Iap2Session session = new Iap2Session(writer, log, seq, phaseAt, new Iap2Authentication(), deviceUuid, null);
        session.networkTransport = true;
        return session;
    }

    public Iap2Session power(Function<byte[], byte[]> provider) { this.power = provider; return this; }
    private void publishPower(long now) throws IOException {
        if (powerRequest == null || power == null) return;
        byte[] update = power.apply(powerRequest.clone());
        validateParameters(update);
        if (update.length > 0) sendControl(0xAE01, update, now);
        nextPower = now + 60_000;
    }


    public boolean isDone() { return done; }
    public void close() { authentication.clear(); done = true; outgoing.clear(); pending = null; input.reset(); control.reset(); }

    public static byte[] frame(int flags, int seq, int ack, int session, byte[] payload) throws IOException {
        int length = (payload.length == 0 ? 0 : payload.length + 1) + 9;
        if (length > 4096) throw new IOException("iAP2 frame too large");
        byte[] out = new byte[length];
        out[0] = (byte) 0xFF; out[1] = 0x5A;
        out[2] = (byte) (length >> 8); out[3] = (byte) length;
        out[4] = (byte) flags; out[5] = (byte) seq; out[6] = (byte) ack; out[7] = (byte) session;
        out[8] = checksum(out, 0, 8);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, out, 9, payload.length);
            out[length - 1] = checksum(out, 9, length - 1);
        }
        return out;
    }

    private static byte checksum(byte[] bytes, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) sum += bytes[i] & 255;
        return (byte) -sum;
    }
    static int readU16(byte[] bytes, int offset) { return ((bytes[offset] & 255) << 8) | (bytes[offset + 1] & 255); }

    public void feed(byte[] data, int count, long now) throws IOException {
        if (done) return;
        if (count < 0 || count > data.length || input.size() + count > 8192) throw new IOException("iAP2 input limit");
        input.write(data, 0, count); byte[] bytes = input.toByteArray(); int offset = 0;
        while (!done && bytes.length - offset >= 2) {
            if (bytes[offset] == (byte) 0xFF && bytes[offset + 1] == 0x55) {
                if (bytes.length - offset < DETECT.length) break;
                for (int i = 0; i < DETECT.length; i++) if (bytes[offset + i] != DETECT[i]) throw new IOException("Unknown iAP detect");
                offset += DETECT.length;
                if (state == WAIT_DETECT) {
                    writer.write(DETECT.clone()); state = WAIT_SYN; phaseAt = now;
                    log.accept("iAP2: detect BMW получен, ответ телефона отправлен.");
                } else if (state == WAIT_SYN) writer.write(DETECT.clone());
                continue;
            }
            if (bytes[offset] != (byte) 0xFF || bytes[offset + 1] != 0x5A) throw new IOException("Unexpected Bluetooth bytes before iAP2 frame");
            if (bytes.length - offset < 4) break;
            int length = readU16(bytes, offset + 2);
            if (length < 9 || length > 4096) throw new IOException("Invalid iAP2 length");
            if (bytes.length - offset < length) break;
            byte[] frame = Arrays.copyOfRange(bytes, offset, offset + length); offset += length;
            if (checksum(frame, 0, 9) != 0 || (length > 9 && checksum(frame, 9, length) != 0)) throw new IOException("Invalid iAP2 checksum");
            receive(frame, now);
        }
        input.reset(); if (!done) input.write(bytes, offset, bytes.length - offset);
    }

    private void receive(byte[] frame, long now) throws IOException {
        int flags = frame[4] & 255, peerSequence = frame[5] & 255, acknowledgement = frame[6] & 255, channel = frame[7] & 255;
        byte[] payload = frame.length > 9 ? Arrays.copyOfRange(frame, 9, frame.length - 1) : new byte[0];
        log.accept(String.format(Locale.ROOT, "iAP2 RX: flags=0x%02X, seq=%d, ack=%d, session=%d, payload=%d.", flags, peerSequence, acknowledgement, channel, payload.length));
        if ((flags & 0x10) != 0) throw new IOException("BMW reset iAP2 link");
        if (flags == 0x80) {
            if (state == NEGOTIATING && Arrays.equals(frame, initialSyn)) { writer.write(synReply); return; }
            if (state != WAIT_SYN || channel != 0) throw new IOException("SYN outside detect phase");
            initialSyn = frame.clone();
            peerProposal = Iap2LinkParameters.parse(payload);
            log.accept("iAP2: BMW предлагает: " + peerProposal.summary());
            localProposal = peerProposal.phoneProposal(networkTransport); peerSeq = peerSequence; handshakePeerSeq = peerSeq; handshakeSeq = seq; negotiationRounds = 1;
            state = NEGOTIATING; phaseAt = now; offer(now);
        } else if (flags == 0xC0) {
            if (lastPeerCounter != null && Arrays.equals(frame, lastPeerCounter)) {
                writer.write(synReply);
                log.accept("iAP2: повтор встречного предложения BMW; прежний SYN/ACK повторён без нового control-запроса.");
                return;
            }
            if (state != NEGOTIATING || channel != 0 || acknowledgement != handshakeSeq || peerSequence != ((peerSeq + 1) & 255)) throw new IOException("Invalid negotiation SYN/ACK sequence/acknowledgement");
            Iap2LinkParameters counter = Iap2LinkParameters.parse(payload);
            log.accept("iAP2: встречное предложение BMW: " + counter.summary());
            if (localProposal.sameNegotiated(counter)) log.accept("iAP2: согласуемые поля совпадают; подтверждаем предложением и ждём ACK BMW.");
            else log.accept("iAP2: согласуемые поля различаются; control session ещё НЕ запущена.");
            if (networkTransport && localProposal.sameNegotiated(counter)) {
                peerProposal = counter; peerSeq = peerSequence; peerMax = counter.maximum; session = localProposal.controlId; controlVersion = localProposal.controlVersion;
                pending = null; retries = 0; lastPeerCounter = frame.clone(); synReply = frame(0x40, seq, peerSeq, 0, new byte[0]);
                writer.write(synReply); log.accept("iAP2 over AirPlay: совпавший SYN/ACK BMW подтверждён финальным ACK; повторное встречное предложение не отправляется."); beginControl(now); return;
            }
            if (++negotiationRounds > 4) throw new IOException("Negotiation limit: BMW не подтвердил последнее предложение; предложенный набор/версии сессий не согласованы. Предложение BMW: " + counter.summary());
            peerProposal = counter; localProposal = counter.phoneProposal(networkTransport); peerSeq = peerSequence; handshakePeerSeq = peerSeq; lastPeerCounter = frame.clone(); pending = null; seq = (seq + 1) & 255; handshakeSeq = seq; offer(now);
        } else if (flags == 0x40) {
            if (state < NEGOTIATING) throw new IOException("ACK before SYN");
            if (state == NEGOTIATING) {
                if (channel != 0 || payload.length != 0 || peerSequence != peerSeq || acknowledgement != handshakeSeq) {
                    log.accept("iAP2: ACK не подтверждает последнее предложение; продолжаем ожидание.");
                    return;
                }
                pending = null; retries = 0;
                peerMax = peerProposal.maximum; session = localProposal.controlId; controlVersion = localProposal.controlVersion;
                log.accept("iAP2: BMW явно подтвердил последнее предложение ACK. Согласованы: " + localProposal.summary()); beginControl(now); return;
            }
            if (pending != null && acknowledgement == seq) { pending = null; retries = 0; }
            if (payload.length == 0) { return; }
            if (state < IDENTIFYING) throw new IOException("Session data before handshake ACK");
            if (peerSequence == peerSeq) { sendAck(); return; }
            if (peerSequence != ((peerSeq + 1) & 255)) { sendAck(); log.accept("iAP2: пакет вне очереди, ожидаем повтор."); return; }
            int sessionType = localProposal.typeOf(channel);
            if (sessionType < 0) throw new IOException("Unnegotiated session " + channel);
            peerSeq = peerSequence; long baseline = writtenFrames; if (!networkTransport) sendAck();
            if (sessionType == 1) { auxiliary.file(channel, payload, localProposal.versionOf(channel)); pump(now); ackIfNeeded(baseline); return; }
            if (sessionType == 2) { auxiliary.external(payload); pump(now); ackIfNeeded(baseline); return; }
            if (control.size() + payload.length > 8192) throw new IOException("Control message limit");
            control.write(payload, 0, payload.length); byte[] messages = control.toByteArray(); int messageOffset = 0;
            while (!done && messages.length - messageOffset >= 6) {
                if (messages[messageOffset] != 0x40 || messages[messageOffset + 1] != 0x40) throw new IOException("Invalid control header");
                int length = readU16(messages, messageOffset + 2);
                if (length < 6 || length > 8192) throw new IOException("Control length");
                if (messages.length - messageOffset < length) break;
                int messageId = readU16(messages, messageOffset + 4);
                byte[] parameters = Arrays.copyOfRange(messages, messageOffset + 6, messageOffset + length);
                validateParameters(parameters);
                messageOffset += length;
                log.accept(String.format(Locale.ROOT, "iAP2: сообщение BMW 0x%04X; параметры %d байт.", messageId, parameters.length));
                if (messageId == 0xEA00 || messageId == 0xEA01) { auxiliary.externalControl(messageId, parameters); pump(now); }
                else if (messageId == 0x1D01 && state == IDENTIFYING) {
                    if (pending != null) throw new IOException("Identification arrived without request ACK");
                    accessory = Iap2AccessoryInfo.parse(parameters);
                    log.accept("iAP2: возможности BMW: " + accessory.summary());
                    log.accept("iAP2: списки сообщений: " + accessory.messageLists());
                    identified = true; state = IDENTIFIED; phaseAt = now; sendControl(0x1D02, now);
                    log.accept("iAP2: идентификация BMW получена и подтверждена; ожидаем ACK.");
                } else if (messageId == 0xAA01 && state == AWAIT_CERTIFICATE) {
                    try {
                        byte[] challenge = authentication.certificate(parameters);
                        log.accept("iAP2: сертификат BMW подписан доверенным УЦ аксессуаров; срок сертификата не проверяется.");
                        state = AWAIT_AUTH_RESPONSE; phaseAt = now;
                        sendControl(0xAA02, Iap2Authentication.parameterBytes(challenge), now);
                        Arrays.fill(challenge, (byte) 0);
                        log.accept("iAP2: отправлен свежий случайный challenge (20 байт). Ожидаем подпись BMW.");
                    } catch (IOException e) { authentication.clear(); log.accept("iAP2: сертификат отклонён: " + e.getMessage()); done = true; }
                } else if (messageId == 0xAA03 && state == AWAIT_AUTH_RESPONSE) {
                    try {
                        authentication.response(parameters); authenticated = true; state = AUTHENTICATED; phaseAt = now; sendControl(0xAA05, now);
                        log.accept("iAP2: подпись свежего challenge проверена по сертификату BMW. Отправлен AuthenticationSucceeded; это ещё не CarPlay.");
                    } catch (IOException e) { authentication.clear(); log.accept("iAP2: аутентификация отклонена: " + e.getMessage()); done = true; }
                } else if (messageId == 0x5703 && state == AWAIT_WIFI && authenticated && identified) {
                    Iap2WifiConfiguration credentials = Iap2WifiConfiguration.parse(parameters); state = WIFI_RECEIVED; phaseAt = now;
                    log.accept("iAP2: актуальные настройки Wi-Fi получены от BMW: " + credentials.summary());
                    try { wifi.accept(credentials); } catch (RuntimeException e) { credentials.close(); throw new IOException("Wi-Fi handoff failed"); }
                    log.accept("iAP2: настройки переданы Android. Bluetooth-канал остаётся открытым до завершения пробы; CarPlay ещё не запущен.");
                } else if (messageId == 0x5703 && state == WIFI_RECEIVED) {
                    log.accept("iAP2: повтор конфигурации Wi-Fi; новый запрос Android не создаётся.");
                } else if (state == IDLE && (messageId == 0x4C00 || messageId == 0x4C02 || messageId == 0x4C03 || messageId == 0x4C05
                        || messageId == 0x4C07 || messageId == 0x4C08 || messageId == 0x4C09 || messageId == 0x5000 || messageId == 0x5002
                        || messageId == 0x5003 || messageId == 0x6800 || messageId == 0x6802 || messageId == 0x6803)) {
                    log.accept("iAP2: уведомление обычного канала принято на link-уровне; медиасервис этой пробы не реализован.");
                } else if (state == NETWORK_READY && (messageId == 0xAE00 || messageId == 0xAE02)) {
                    validateParameters(parameters);
                    powerRequest = messageId == 0xAE00 ? parameters.clone() : null;
                    if (messageId == 0xAE00) publishPower(now);
                    log.accept("iAP2: обновление подписки на питание; provider=" + (power != null) + "; туннель сохранён.");
                } else if (messageId == 0xAA04) { authentication.clear(); log.accept("iAP2: BMW сообщил AuthenticationFailed."); done = true; }
                else {
                    authentication.clear();
                    log.accept("iAP2: неподдерживаемый этап; остановка без имитации успеха.");
                    done = true;
                }
            }
            control.reset();
            if (!done) { control.write(messages, messageOffset, messages.length - messageOffset); ackIfNeeded(baseline); }
        } else throw new IOException("Unsupported link flags " + flags);
    }

    private void offer(long now) throws IOException {
        retryMs = localProposal.retryMs; maxRetries = localProposal.maxRetries;
        synReply = frame(0xC0, seq, peerSeq, 0, localProposal.encode()); sendPending(synReply, now);
        log.accept("iAP2 TX SYN/ACK, раунд " + negotiationRounds + ", seq=" + seq + ", ack=" + peerSeq + ": " + localProposal.summary() + ". Ждём явного ACK BMW.");
    }

    private void beginControl(long now) throws IOException {
        auxiliary = new Iap2AuxSessions(session, this::enqueue, log);
        state = controlVersion == 1 ? AWAIT_CERTIFICATE : IDENTIFYING;
        phaseAt = now;
        if (controlVersion == 1) { log.accept("iAP2: канал v1 согласован. Запрашиваем сертификат BMW до идентификации."); sendControl(0xAA00, now); }
        else { log.accept("iAP2: канал v2 согласован. Запрашиваем идентификацию BMW."); sendControl(0x1D00, now); }
    }


    public static void validateParameters(byte[] parameters) throws IOException {
        int offset = 0;
        while (offset < parameters.length) {
            if (parameters.length - offset < 4) throw new IOException("Truncated control parameter");
            int length = readU16(parameters, offset);
            if (length < 4 || length > parameters.length - offset) throw new IOException("Invalid control parameter");
            offset += length;
        }
    }

    private void ackIfNeeded(long baseline) throws IOException {
        // Over a network transport a separate ACK is sent only when no reply frame carried it.
        if (!networkTransport) return;
        if (writtenFrames == baseline) sendAck();
        else log.accept("iAP2 over AirPlay: link ACK включён в ответный пакет; отдельный ACK не требуется.");
    }

    private void sendAck() throws IOException { writer.write(frame(0x40, seq, peerSeq, 0, new byte[0])); }

    private void sendPending(byte[] frame, long now) throws IOException {
        pending = frame; sentAt = now; retries = 0; writer.write(frame);
    }

    private void enqueue(int channel, byte[] payload) throws IOException {
        if (outgoing.size() >= 16 || payload.length + 10 > peerMax) throw new IOException("Outgoing session queue/size limit");
        outgoing.add(new Outgoing(channel, payload));
    }

    private void pump(long now) throws IOException {
        if (pending == null && !outgoing.isEmpty()) {
            Outgoing item = outgoing.remove(); seq = (seq + 1) & 255; sendPending(frame(0x40, seq, peerSeq, item.session, item.data), now);
        }
    }

    private void sendControl(int messageId, long now) throws IOException { sendControl(messageId, new byte[0], now); }
    private void sendControl(int messageId, byte[] parameters, long now) throws IOException {
        enqueue(session, Iap2AuxSessions.controlMessage(messageId, parameters)); pump(now);
    }

    private void afterIdentification(long now) throws IOException {
        authentication.clear();
        if (networkTransport) {
            state = NETWORK_READY; phaseAt = now;
            if (deviceUuid != null && accessory.allowsDeviceUuid()) {
                sendControl(0x4E0C, Iap2Authentication.parameterBytes((deviceUuid.toString().toUpperCase(Locale.ROOT)+"\u0000").getBytes(StandardCharsets.US_ASCII)), now);
            }
            log.accept("iAP2 over AirPlay: идентификация и проверка BMW завершены; Wi-Fi повторно не запрашивается. Дальнейшие сервисы пока ограничены.");
            return;
        }
        if (wifi != null && deviceUuid != null) {
            // Without DeviceUUID support in the accessory profile, go straight on to the Wi-Fi step.
            if (!accessory.allowsDeviceUuid()) { afterUuid(now); return; }
            byte[] uuid = (deviceUuid.toString().toUpperCase(Locale.ROOT) + "\u0000").getBytes(StandardCharsets.US_ASCII);
            state = AWAIT_DEVICE_UUID_ACK; phaseAt = now;
            sendControl(0x4E0C, Iap2Authentication.parameterBytes(uuid), now);
            log.accept("iAP2: отправлен собственный постоянный DeviceUUID приложения; ожидаем ACK BMW.");
        } else { done = true; log.accept("iAP2: аутентификация по сертификату и идентификация завершены. Wi-Fi handoff не запрошен."); }
    }


    private void afterUuid(long now) throws IOException {
        if (accessory.allowsWifiRequest()) requestWifi(now);
        else { state = IDLE; phaseAt = now; log.accept("iAP2: обычный канал BMW без Wi-Fi/CarPlay сохранён. DeviceUUID обработан; ждём отдельное CarPlay-подключение. Версия Control не подменяется."); }
    }

    private void requestWifi(long now) throws IOException {
        state = AWAIT_WIFI; phaseAt = now;
        sendControl(0x5702, now);
        log.accept("iAP2: запрошены актуальные настройки Wi-Fi BMW (0x5702); ожидаем 0x5703.");
    }

    public void tick(long now) throws IOException {
        if (done) return;
        if (pending != null && now - sentAt >= retryMs) {
            if (retries >= maxRetries) throw new IOException("iAP2 ACK retry limit");
            writer.write(pending); sentAt = now; retries++; log.accept("iAP2: повтор неподтверждённого пакета " + retries);
        }
        if (state == AUTHENTICATED && pending == null && outgoing.isEmpty()) {
            if (!identified) {
                state = IDENTIFYING; phaseAt = now;
                sendControl(0x1D00, now);
                log.accept("iAP2: аутентификация BMW подтверждена ACK; запрашиваем идентификацию.");
            } else afterIdentification(now);
        }
        if (state == IDENTIFIED && authenticated && pending == null && outgoing.isEmpty()) afterIdentification(now);
        if (state == IDENTIFIED && !authenticated && pending == null && outgoing.isEmpty()) {
            state = AWAIT_CERTIFICATE; phaseAt = now; sendControl(0xAA00, now);
            log.accept("iAP2: запрос сертификата BMW. Ответы из эталона не воспроизводятся.");
        }
        if (state == AWAIT_DEVICE_UUID_ACK && pending == null && outgoing.isEmpty()) afterUuid(now);
        if (state == NETWORK_READY && powerRequest != null && power != null && now >= nextPower && outgoing.size() < 8) publishPower(now);
        if (state >= IDENTIFYING) pump(now);
        if (!done && state != WIFI_RECEIVED && state != IDLE && state != NETWORK_READY && now - phaseAt > 20_000) throw new IOException("iAP2 phase timeout, stage=" + state);
    }

    private static final class Outgoing { final int session; final byte[] data; Outgoing(int session, byte[] data) { this.session = session; this.data = data.clone(); } }
}
