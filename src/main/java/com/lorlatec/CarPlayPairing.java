/*
 * Pairs this controller with an accessory using TLV8 bodies sent as RTSP-style POSTs. run first
 * loads or creates the long-term identity and self-checks its signing key. It then either performs
 * a fresh Pair-Setup or reuses the peer held by the Store, and finally runs Pair-Verify on a new
 * connection. Pair-Setup turns an SRP secret into HKDF keys that encrypt and sign the swap of
 * long-term identifiers and keys. Pair-Verify proves both long-term keys over an ephemeral XDH
 * agreement, then reuses the socket under HapTransport for an encrypted GET /info before
 * optionally handing everything to a Continuation.
 */
package com.lorlatec;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** CarPlay HAP pairing: SRP-3072 Pair-Setup, stored keys, Pair-Verify and an encrypted /info check. */
public final class CarPlayPairing {
    /**
     * stopped is polled by active() to cancel pairing; continuation may be null, in which case
     * verification ends after the /info check.
     */
    private final AirPlayBootstrap.Connector connector; private final Store store; private final Consumer<String> log; private final BooleanSupplier stopped; private final Continuation continuation;

    /**
     * run treats a null peer() as "not yet paired" and triggers Pair-Setup, saving the result
     * afterwards.
     */
    public interface Store { Identity identity() throws Exception; Peer peer() throws Exception; void save(Peer peer) throws Exception; }
    public interface Continuation { void run(Socket socket, HapTransport transport, byte[] sharedSecret, Identity identity) throws Exception; }
    /**
     * Passes a null continuation, so the pairing stops after the encrypted /info request succeeds.
     */
    public CarPlayPairing(AirPlayBootstrap.Connector connector, Store store, Consumer<String> log, BooleanSupplier stopped) { this(connector, store, log, stopped, null); }
    public CarPlayPairing(AirPlayBootstrap.Connector connector, Store store, Consumer<String> log, BooleanSupplier stopped, Continuation continuation) { this.connector = connector; this.store = store; this.log = log; this.stopped = stopped; this.continuation = continuation; }

    /**
     * Called before each request and after each blocking read, so a stop flag or thread interrupt
     * surfaces as IOException at the next step; a read that is already blocked is not cut short by
     * it.
     */
    private void active() throws IOException { if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new IOException("Pairing cancelled"); }
    /**
     * Sends one request and reads one frame, expected being the state number of the reply; for
     * expected 4 the log reads "M3 sent, waiting for M4". A non-200 status or a mismatched CSeq
     * aborts before the body reaches PairingTlv.state.
     */
    private Map<Integer, byte[]> exchange(Socket socket, String path, int sequence, int expected, byte[] body) throws Exception {
        active(); Rtsp.request(socket.getOutputStream(), "POST", path, sequence, "application/pairing+tlv8", body, true);
        log.accept(path + ": M" + (expected - 1) + " отправлен; ждём M" + expected);
        Rtsp.Frame response = Rtsp.read(socket.getInputStream()); active(); int status = AirPlayBootstrap.status(response.line);
        log.accept(path + ": M" + expected + " status=" + status + "; body=" + response.body.length + " bytes");
        // The check applies only when the reply carries a cseq header; for example, sending
        // sequence 2 and receiving cseq "1" fails.
        if (response.headers.containsKey("cseq") && !response.headers.get("cseq").equals(String.valueOf(sequence))) throw new IOException("Pairing CSeq mismatch");
        if (status != 200) throw new IOException(path + " HTTP/RTSP status=" + status);
        return PairingTlv.state(response.body, expected);
    }

    public void run() throws Exception {
        active(); Identity identity = PairingDiagnostics.call("identity-load-or-create", log, store::identity);
        byte[] check = PairingCrypto.bytes("NBT Bridge pairing key check");
        // A sign-then-verify round trip on a fixed message confirms the private and public halves
        // belong together before any network traffic.
        PairingDiagnostics.call("identity-sign-verify", log, () -> { PairingCrypto.verify(PairingCrypto.raw(identity.keys.getPublic(), true), check, PairingCrypto.sign(identity.keys.getPrivate(), check)); return null; });
        Peer peer = store.peer();
        // The pair is saved only after setup returns, which requires the accessory's signature to
        // verify; a cancellation after setup prevents saving.
        if (peer == null) { peer = setup(identity); active(); store.save(peer); log.accept("Pair-Setup M6: подпись BMW проверена; пара сохранена в зашифрованном хранилище. Это ещё не медиасессия."); }
        else log.accept("Найдена сохранённая сетевая пара BMW; выполняется Pair-Verify без повторного Pair-Setup.");
        verifyConnection(identity, peer);
    }

    private Peer setup(Identity identity) throws Exception {
        // Declared before the socket block so the outer finally can wipe both secrets whichever
        // step fails.
        byte[] encryptionKey = null, shared = null;
        try (Socket socket = connector.open()) {
            // M1 carries state 1 plus a method field (tag 0) holding a single zero byte.
            Map<Integer, byte[]> m2 = exchange(socket, "/pair-setup", 1, 2, PairingTlv.message(1, PairingTlv.field(0, new byte[] {0})));
            // A 3072-bit SRP public value is 3072 / 8 = 384 bytes, which is the size requested
            // alongside a 16-byte salt.
            byte[] salt = PairingTlv.need(m2, 2, 16), accessoryPublic = PairingTlv.need(m2, 3, 384);
            log.accept("Pair-Setup M2: SRP-3072/SHA-512; одна попытка с кодом CarPlay 3939, без перебора.");
            // The Srp object is closed when this block ends; only the shared secret returned by
            // verify outlives it.
            try (PairingCrypto.Srp srp = new PairingCrypto.Srp(salt, accessoryPublic)) {
                Map<Integer, byte[]> m4 = exchange(socket, "/pair-setup", 2, 4, PairingTlv.message(3, PairingTlv.field(3, srp.aPublic), PairingTlv.field(4, srp.proof)));
                // A tag 5 field in M4 asks for a further setup stage, which is rejected.
                if (m4.containsKey(5)) throw new IOException("Additional MFi Pair-Setup extension not implemented");
                // The 64-byte accessory proof matches the SHA-512 output size; verify yields the
                // session secret used for every later key.
                shared = srp.verify(PairingTlv.need(m4, 4, 64)); log.accept("Pair-Setup M4: SRP-доказательство BMW проверено.");
            }
            encryptionKey = PairingCrypto.hkdf("Pair-Setup-Encrypt-Salt", shared, "Pair-Setup-Encrypt-Info");
            byte[] publicKey = PairingCrypto.raw(identity.keys.getPublic(), true), id = PairingCrypto.bytes(identity.id);
            byte[] signKey = PairingCrypto.hkdf("Pair-Setup-Controller-Sign-Salt", shared, "Pair-Setup-Controller-Sign-Info");
            // The controller signs signKey || id || publicKey; the derived sign key is wiped as
            // soon as the signature exists.
            byte[] signature = PairingCrypto.sign(identity.keys.getPrivate(), PairingCrypto.cat(signKey, id, publicKey)); PairingCrypto.wipe(signKey);
            byte[] m5; byte[] plainM5 = PairingCrypto.cat(PairingTlv.field(1, id), PairingTlv.field(3, publicKey), PairingTlv.field(10, signature));
            // The plaintext is wiped whether or not encryption throws.
            try { m5 = PairingCrypto.aead(true, encryptionKey, PairingCrypto.nonce("PS-Msg05"), new byte[0], plainM5); } finally { PairingCrypto.wipe(plainM5); }
            Map<Integer, byte[]> m6 = exchange(socket, "/pair-setup", 3, 6, PairingTlv.message(5, PairingTlv.field(5, m5)));
            byte[] plainM6 = PairingCrypto.aead(false, encryptionKey, PairingCrypto.nonce("PS-Msg06"), new byte[0], PairingTlv.need(m6, 5, -1));
            // The accessory's long-term key must be 32 bytes and its signature 64 bytes.
            try { Map<Integer, byte[]> in = PairingTlv.decode(plainM6); byte[] deviceId = PairingTlv.need(in, 1, -1), deviceKey = PairingTlv.need(in, 3, 32), deviceSig = PairingTlv.need(in, 10, 64);
                // The identifier is validated before the signature check, so a malformed
                // identifier fails early.
                String peerId = identifier(deviceId);
                byte[] deviceSignKey = PairingCrypto.hkdf("Pair-Setup-Accessory-Sign-Salt", shared, "Pair-Setup-Accessory-Sign-Info");
                // The accessory signs with its own announced key over material mixed with the
                // SRP-derived key, which binds that key to this setup session.
                try { PairingCrypto.verify(deviceKey, PairingCrypto.cat(deviceSignKey, deviceId, deviceKey), deviceSig); } finally { PairingCrypto.wipe(deviceSignKey); }
                // Peer copies the key array, so wiping or reusing deviceKey later cannot alter the
                // stored peer.
                return new Peer(peerId, deviceKey);
            } finally { PairingCrypto.wipe(plainM6); }
        } finally { PairingCrypto.wipe(encryptionKey); PairingCrypto.wipe(shared); }
    }

    private void verifyConnection(Identity identity, Peer peer) throws Exception {
        byte[] encryptionKey = null, shared = null;
        try (Socket socket = connector.open()) {
            // A fresh ephemeral key pair is generated per connection, so each verify produces a
            // new shared secret.
            KeyPair ephemeral = PairingCrypto.generate("XDH"); byte[] controllerX = PairingCrypto.raw(ephemeral.getPublic(), false);
            Map<Integer, byte[]> m2 = exchange(socket, "/pair-verify", 1, 2, PairingTlv.message(1, PairingTlv.field(3, controllerX)));
            byte[] accessoryX = PairingTlv.need(m2, 3, 32); shared = PairingCrypto.agree(ephemeral.getPrivate(), accessoryX);
            encryptionKey = PairingCrypto.hkdf("Pair-Verify-Encrypt-Salt", shared, "Pair-Verify-Encrypt-Info");
            byte[] plain = PairingCrypto.aead(false, encryptionKey, PairingCrypto.nonce("PV-Msg02"), new byte[0], PairingTlv.need(m2, 5, -1));
            // Compares the decrypted identifier with the stored peer id using
            // MessageDigest.isEqual.
            try { Map<Integer, byte[]> in = PairingTlv.decode(plain); byte[] id = PairingTlv.need(in, 1, -1); if (!MessageDigest.isEqual(PairingCrypto.bytes(peer.id), id)) throw new IOException("Pair-Verify peer identity mismatch");
                // The accessory signs accessoryX || id || controllerX, while the controller below
                // signs the reverse order, controllerX || id || accessoryX.
                PairingCrypto.verify(peer.key, PairingCrypto.cat(accessoryX, id, controllerX), PairingTlv.need(in, 10, 64)); }
            finally { PairingCrypto.wipe(plain); }
            log.accept("Pair-Verify M2: идентификатор и подпись BMW совпали с сохранённой парой.");
            byte[] signature = PairingCrypto.sign(identity.keys.getPrivate(), PairingCrypto.cat(controllerX, PairingCrypto.bytes(identity.id), accessoryX));
            byte[] plainM3 = PairingCrypto.cat(PairingTlv.field(1, PairingCrypto.bytes(identity.id)), PairingTlv.field(10, signature));
            byte[] m3; try { m3 = PairingCrypto.aead(true, encryptionKey, PairingCrypto.nonce("PV-Msg03"), new byte[0], plainM3); } finally { PairingCrypto.wipe(plainM3); }
            // The M4 reply is checked only by exchange (status, CSeq and state); its fields are
            // not otherwise used.
            exchange(socket, "/pair-verify", 2, 4, PairingTlv.message(3, PairingTlv.field(5, m3)));
            log.accept("Pair-Verify M4 принят. Проверяем зашифрованный управляющий канал.");
            // The transport is keyed with the raw XDH secret rather than the Pair-Verify
            // encryption key, and it wraps the same socket streams.
            try (HapTransport hap = new HapTransport(socket.getInputStream(), socket.getOutputStream(), shared)) {
                // CSeq 3 continues the numbering after the two Pair-Verify requests.
                Rtsp.request(hap.output(), "GET", "/info", 3, "application/x-apple-binary-plist", AirPlayBootstrap.EMPTY_PLIST, false);
                Rtsp.Frame info = Rtsp.read(hap.input()); active(); int status = AirPlayBootstrap.status(info.line);
                if (info.headers.containsKey("cseq") && !info.headers.get("cseq").equals("3")) throw new IOException("Encrypted /info CSeq mismatch");
                log.accept("Зашифрованный /info: status=" + status + "; body=" + info.body.length + " bytes; AEAD проверен.");
                if (status != 200) throw new IOException("Encrypted /info not accepted");
                // A body that BinaryPlist cannot parse is only logged; a 200 status alone counts
                // as acceptance.
                try { log.accept(BinaryPlist.infoSummary(info.body)); } catch (IOException ignored) { log.accept("Зашифрованный /info: формат тела не разобран."); }
                log.accept("Сетевая аутентификация и зашифрованный запрос подтверждены.");
                // The continuation runs inside the try blocks, so the socket and transport close,
                // and shared is wiped, as soon as it returns; it must copy anything it needs
                // afterwards.
                if (continuation != null) { active(); continuation.run(socket, hap, shared, identity); }
                else log.accept("Диагностическая проверка завершена без SETUP/RECORD.");
            }
        } finally { PairingCrypto.wipe(encryptionKey); PairingCrypto.wipe(shared); }
    }
    /**
     * Accepts 1 to 128 bytes of strict UTF-8 with no ISO control characters; for example, the
     * bytes of "AB\n" are rejected for the newline.
     */
    static String identifier(byte[] raw) throws IOException { if (raw.length < 1 || raw.length > 128) throw new IOException("Pairing identifier length");
        try { String id = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString(); for (int i = 0; i < id.length(); i++) if (Character.isISOControl(id.charAt(i))) throw new IOException("Pairing identifier controls"); return id; }
        catch (CharacterCodingException e) { throw new IOException("Pairing identifier encoding"); } }

    /**
     * Holds the given KeyPair by reference; no copy is made.
     */
    public static final class Identity { public final String id; public final KeyPair keys; public Identity(String id, KeyPair keys) { this.id = id; this.keys = keys; } }
    /**
     * The key is cloned on construction, but the public array field is still mutable by holders of
     * the Peer.
     */
    public static final class Peer { public final String id; public final byte[] key; public Peer(String id, byte[] key) { this.id = id; this.key = key.clone(); } }
}
