/*
 * Stand-in for the BMW head unit's iAP2 accessory over Bluetooth (the car itself cannot be had
 * here). It runs over Robolectric's Bluetooth shadows: a bonded device named like "BMW 12345"
 * connects into the RFCOMM socket that the app listens on (register BmwIap2Car.Adapter as a shadow
 * so that socket is found) and plays the accessory: detect, SYN with its link parameters, ACKs,
 * certificate (0xAA01) and challenge signature (0xAA03) from its own test CA, made at run time and
 * handed to the app's trust check as its anchor, identification (0x1D01) listing 0x5702, 0x5703
 * and 0x4E0C, and the Wi-Fi configuration (0x5703) from its settings. It records the DeviceUUID
 * it receives.
 */
package com.lorlatec;

import static com.lorlatec.Iap2Authentication.parameter;
import static com.lorlatec.Iap2Authentication.parameterBytes;
import static com.lorlatec.Iap2AuxSessions.controlMessage;
import static com.lorlatec.Iap2Session.DETECT;
import static com.lorlatec.Iap2Session.frame;
import static com.lorlatec.Iap2Session.readU16;
import static com.lorlatec.PairingCrypto.cat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BmwIap2Car implements AutoCloseable {
    /** Link version 1, 4 outstanding, 65535-byte packets, 1500 ms x 30 retransmissions, 73 ms x 3 cumulative ACKs; control session 10 v1, file transfer 11 v1. */
    static final byte[] LINK = {1, 4, (byte) 0xFF, (byte) 0xFF, 0x05, (byte) 0xDC, 0, 73, 30, 3, 10, 0, 1, 11, 1, 1};

    /** Shadow of BluetoothAdapter that remembers each RFCOMM socket the app listens on, by service UUID. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        static final Map<UUID, BluetoothServerSocket> LISTENING = new ConcurrentHashMap<>();

        @Implementation @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            LISTENING.put(uuid, socket);
            return socket;
        }
    }

    public final BluetoothDevice device;
    private final String name;
    final Authority authority;
    private final List<X509Certificate> anchors;
    private final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    private volatile String ssid = "BMW 12345", passphrase = "";
    private volatile int security = 2;
    private volatile UUID deviceUuid;
    private Thread thread;

    /** A bonded device with this name and address on the adapter; build it before the app listens. */
    public BmwIap2Car(BluetoothAdapter adapter, String name, String address) throws GeneralSecurityException, IOException {
        device = adapter.getRemoteDevice(address); this.name = name;
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name); shadow.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices()); bonded.add(device);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        Adapter.LISTENING.remove(Iap2PhoneServer.SERVICE);
        authority = new Authority();
        anchors = Collections.singletonList(authority.ca);
    }

    public BmwIap2Car ssid(String value) { ssid = value; return this; }
    public BmwIap2Car passphrase(String value) { passphrase = value; return this; }
    /** iAP2 security type: 0 none, 1 WEP, 2 WPA/WPA2. */
    public BmwIap2Car security(int value) { security = value; return this; }

    /** Trusts this car's CA in the app, waits up to 10 s for the app's iAP2 socket and connects into it. */
    public synchronized void start() throws IOException, InterruptedException {
        if (thread != null) return;
        Iap2Trust.testAnchors = anchors;
        BluetoothServerSocket server;
        for (long end = System.currentTimeMillis() + 10_000; (server = Adapter.LISTENING.get(Iap2PhoneServer.SERVICE)) == null; Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new IOException("The phone does not listen for iAP2");
        ShadowBluetoothServerSocket listening = Shadow.extract(server);
        ShadowBluetoothSocket socket = Shadow.extract(listening.deviceConnected(device));
        InputStream in = socket.getOutputStreamSink(); OutputStream out = socket.getInputStreamFeeder();
        thread = new Thread(() -> run(in, out), "BMW iAP2 accessory");
        thread.start();
    }

    /** Hangs up: the app reads the end of the link. */
    public synchronized void stop() throws InterruptedException {
        if (thread == null) return;
        thread.interrupt(); thread.join(5000); thread = null;
    }

    @Override public void close() throws InterruptedException {
        stop();
        if (Iap2Trust.testAnchors == anchors) Iap2Trust.testAnchors = null;
    }

    /** The DeviceUUID the phone sent (0x4E0C), or null. */
    public UUID deviceUuid() { return deviceUuid; }

    /** The control message ids received from the phone, in order. */
    public List<Integer> received() { synchronized (received) { return new ArrayList<>(received); } }

    private void run(InputStream in, OutputStream out) {
        try {
            send(out, DETECT);
            if (!Arrays.equals(read(in, 6), DETECT)) throw new IOException("No iAP2 detect from the phone");
            int seq = new SecureRandom().nextInt(256), phoneSeq = -1, control = -1;
            send(out, frame(0x80, seq, 0, 0, LINK));
            while (true) {
                byte[] head = read(in, 9);
                if (head[0] != (byte) 0xFF || head[1] != 0x5A || sum(head, 0, 9) != 0) throw new IOException("Bad iAP2 frame header");
                int length = readU16(head, 2), flags = head[4] & 255, peer = head[5] & 255, session = head[7] & 255;
                byte[] body = length > 9 ? read(in, length - 9) : new byte[1], payload = Arrays.copyOf(body, body.length - 1);
                if (sum(body, 0, body.length) != 0) throw new IOException("Bad iAP2 payload checksum");
                if (flags == 0xC0) { // the phone's proposal: take it
                    control = Iap2LinkParameters.parse(payload).controlId;
                    phoneSeq = peer;
                    send(out, frame(0x40, seq, peer, 0, new byte[0]));
                    continue;
                }
                if (payload.length == 0) continue;
                send(out, frame(0x40, seq, peer, 0, new byte[0]));
                if (peer == phoneSeq || session != control) continue;
                phoneSeq = peer;
                for (int at = 0; at + 6 <= payload.length; at += readU16(payload, at + 2)) {
                    int id = readU16(payload, at + 4);
                    received.add(id);
                    byte[] reply = answer(id, Arrays.copyOfRange(payload, at + 6, at + readU16(payload, at + 2)));
                    if (reply != null) { seq = (seq + 1) & 255; send(out, frame(0x40, seq, phoneSeq, control, reply)); }
                }
            }
        } catch (IOException | GeneralSecurityException ignored) {
            // The phone hung up, or stop interrupted the read.
        } finally {
            try { out.close(); } catch (IOException ignored) { }
        }
    }

    private byte[] answer(int id, byte[] params) throws IOException, GeneralSecurityException {
        switch (id) {
            case 0xAA00: return controlMessage(0xAA01, parameterBytes(0, authority.leaf.getEncoded()));
            case 0xAA02: return controlMessage(0xAA03, parameterBytes(0, authority.sign(parameter(params, 0))));
            case 0x1D00: return controlMessage(0x1D01, cat(parameterBytes(0, text(name)), parameterBytes(6, ids(0x5703)),
                    parameterBytes(7, ids(0x5702, 0x4E0C)), parameterBytes(24, parameterBytes(0, ids(1)))));
            case 0x4E0C: deviceUuid = UUID.fromString(new String(parameter(params, 0), StandardCharsets.US_ASCII).replace("\0", "")); return null;
            case 0x5702: return controlMessage(0x5703, cat(parameterBytes(0, text(ssid)), parameterBytes(1, text(passphrase)), parameterBytes(2, new byte[] {(byte) security}), parameterBytes(3, new byte[] {36})));
            default: return null;
        }
    }

    static byte[] text(String value) { return (value + "\0").getBytes(StandardCharsets.UTF_8); }

    private static byte[] ids(int... ids) {
        byte[] out = new byte[ids.length * 2];
        for (int i = 0; i < ids.length; i++) { out[2 * i] = (byte) (ids[i] >> 8); out[2 * i + 1] = (byte) ids[i]; }
        return out;
    }

    /** Flushed at once: a pipe's reader otherwise wakes only once a second. */
    private static void send(OutputStream out, byte[] bytes) throws IOException { out.write(bytes); out.flush(); }

    private static int sum(byte[] b, int from, int to) { int s = 0; for (int i = from; i < to; i++) s += b[i] & 255; return s & 255; }

    private static byte[] read(InputStream in, int count) throws IOException {
        byte[] out = new byte[count];
        for (int at = 0, n; at < count; at += n) if ((n = in.read(out, at, count - at)) < 0) throw new IOException("Link closed");
        return out;
    }

    /** A test accessory CA and one leaf under it (CN=IPA_<serial>), both ECDSA P-256, made at run time. */
    static final class Authority {
        final X509Certificate ca, leaf;
        private final PrivateKey leafKey;

        Authority() throws GeneralSecurityException, IOException {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair root = generator.generateKeyPair(), accessory = generator.generateKeyPair();
            X500Name caName = new X500Name("CN=Test Accessory CA,O=NBT Bridge tests");
            ca = certificate(caName, caName, root.getPublic(), root.getPrivate(), true);
            leaf = certificate(caName, new X500Name("CN=IPA_" + new BigInteger(40, new SecureRandom()).toString(16).toUpperCase()), accessory.getPublic(), root.getPrivate(), false);
            leafKey = accessory.getPrivate();
        }

        /** What the car's authentication coprocessor answers: ECDSA P-256 over SHA-256 of the challenge, raw r||s. */
        byte[] sign(byte[] challenge) throws GeneralSecurityException {
            Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
            signer.initSign(leafKey); signer.update(challenge);
            return signer.sign();
        }

        private static X509Certificate certificate(X500Name issuer, X500Name subject, PublicKey key, PrivateKey signer, boolean authority)
                throws GeneralSecurityException, IOException {
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(new BigInteger(63, new SecureRandom()))); tbs.setSignature(algorithm);
            tbs.setIssuer(issuer); tbs.setSubject(subject); tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
            tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86_400_000L)));
            tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365 * 86_400_000L)));
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            if (authority) extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(authority ? KeyUsage.keyCertSign : KeyUsage.digitalSignature));
            tbs.setExtensions(extensions.generate());
            TBSCertificate body = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(signer); signature.update(body.getEncoded());
            byte[] der = new DERSequence(new ASN1Encodable[] {body, algorithm, new DERBitString(signature.sign())}).getEncoded();
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
    }
}
