package com.lorlatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

/**
 * The car's side of iAP2 authentication: its certificate (0xAA01) must carry one accessory leaf
 * that Iap2Trust accepts under the anchors, and its answer (0xAA03) must be the leaf key's
 * signature over the fresh 20-byte challenge (0xAA02): RSA PKCS#1 v1.5 with SHA-1, or ECDSA P-256
 * with SHA-256 as raw r||s.
 */
public final class Iap2Authentication {
    private final List<X509Certificate> anchors;
    private final SecureRandom random = new SecureRandom();
    private PublicKey key;
    private byte[] challenge;

    public Iap2Authentication() { anchors = Iap2Trust.anchors(); }

    /** Checks the certificate (parameter 0, X.509 or PKCS#7) and returns a copy of a new challenge. */
    public synchronized byte[] certificate(byte[] params) throws IOException {
        clear();
        byte[] data = parameter(params, 0);
        if (data == null) throw new IOException("No certificate data");
        try {
            key = Iap2Trust.select(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)), anchors).leaf.getPublicKey();
        } catch (GeneralSecurityException e) { throw new IOException("Certificate check failed: " + e.getMessage(), e); }
        challenge = new byte[20]; random.nextBytes(challenge);
        return challenge.clone();
    }

    /** Verifies parameter 0 as the leaf key's signature over the outstanding challenge, which is spent either way. */
    public synchronized void response(byte[] params) throws IOException {
        if (key == null || challenge == null) throw new IOException("No challenge outstanding");
        byte[] signature = parameter(params, 0), signed = challenge;
        challenge = null;
        try {
            if (signature == null) throw new IOException("No signature");
            Signature verifier;
            if (key instanceof ECPublicKey && ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() == 256) {
                signature = ecdsaDer(signature, ((ECPublicKey) key).getParams().getOrder());
                verifier = Signature.getInstance("SHA256withECDSA");
            } else if (key instanceof RSAPublicKey) verifier = Signature.getInstance("SHA1withRSA");
            else throw new IOException("Unsupported accessory key " + key.getAlgorithm());
            verifier.initVerify(key); verifier.update(signed);
            if (!verifier.verify(signature)) throw new IOException("Challenge signature does not verify");
        } catch (GeneralSecurityException e) { throw new IOException("Signature check failed: " + e.getMessage(), e);
        } finally { Arrays.fill(signed, (byte) 0); }
    }

    public synchronized void clear() {
        if (challenge != null) Arrays.fill(challenge, (byte) 0);
        challenge = null; key = null;
    }

    /** One control parameter with id 0. */
    public static byte[] parameterBytes(byte[] v) { return parameterBytes(0, v); }

    /** One control parameter: u16 length (value + 4), u16 id, value. */
    static byte[] parameterBytes(int id, byte... v) {
        byte[] out = new byte[v.length + 4];
        out[0] = (byte) (out.length >> 8); out[1] = (byte) out.length; out[2] = (byte) (id >> 8); out[3] = (byte) id;
        System.arraycopy(v, 0, out, 4, v.length);
        return out;
    }

    /** The value of the first control parameter with this id, or null. */
    static byte[] parameter(byte[] params, int id) throws IOException {
        Iap2Session.validateParameters(params);
        for (int at = 0, length; at < params.length; at += length) {
            length = Iap2Session.readU16(params, at);
            if (Iap2Session.readU16(params, at + 2) == id) return Arrays.copyOfRange(params, at + 4, at + length);
        }
        return null;
    }

    /** DER SEQUENCE {INTEGER r, INTEGER s} of a raw 64-byte ECDSA r||s; each scalar must lie in [1, order). */
    static byte[] ecdsaDer(byte[] raw64, BigInteger order) throws IOException {
        if (raw64.length != 64) throw new IOException("ECDSA signature must be 64 bytes");
        byte[] r = new BigInteger(1, Arrays.copyOf(raw64, 32)).toByteArray(), s = new BigInteger(1, Arrays.copyOfRange(raw64, 32, 64)).toByteArray();
        for (byte[] scalar : new byte[][] {r, s}) {
            BigInteger value = new BigInteger(scalar);
            if (value.signum() == 0 || value.compareTo(order) >= 0) throw new IOException("ECDSA scalar out of range");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30); out.write(4 + r.length + s.length);
        out.write(2); out.write(r.length); out.write(r, 0, r.length);
        out.write(2); out.write(s.length); out.write(s, 0, s.length);
        return out.toByteArray();
    }
}
