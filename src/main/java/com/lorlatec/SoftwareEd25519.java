/*
 * Generates, wraps, unwraps and checks Ed25519 keys, and signs with them, using the Bouncy Castle
 * RFC 8032 primitives. Each key is held in its encoded form: a fixed prefix followed by the 32 raw
 * bytes. decode accepts only that exact layout. sign recovers the seed from getEncoded on each
 * call and wipes its working copies afterwards.
 */
package com.lorlatec;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;

/** RFC 8032 Ed25519 in normal Java, with RFC 8410 key wrappers. */
final class SoftwareEd25519 {
    /**
     * Fixed prefix placed before a raw 32-byte public key to form its encoding, and required by
     * decodePublic.
     */
    private static final byte[] PUBLIC_PREFIX =
        PairingCrypto.hex("302a300506032b6570032100");
    private static final byte[] PRIVATE_PREFIX =
        PairingCrypto.hex("302e020100300506032b657004220420");

    /**
     * The local seed buffer is wiped in finally whether or not the key pair is built.
     */
    static KeyPair generate() {
        byte[] seed = new byte[32];
        byte[] publicKey = new byte[32];
        try {
            Ed25519.generatePrivateKey(new SecureRandom(), seed);
            Ed25519.generatePublicKey(seed, 0, publicKey, 0);
            return new KeyPair(new Public(publicKey), new Private(seed));
        } finally {
            PairingCrypto.wipe(seed);
        }
    }

    static PublicKey publicKey(byte[] raw) throws GeneralSecurityException {
        // Full validation rejects bytes that are not a valid curve point, as well as any length
        // other than 32.
        if (raw.length != 32 || !Ed25519.validatePublicKeyFull(raw, 0)) {
            throw new java.security.InvalidKeyException(
                "Invalid Ed25519 public key");
        }
        return new Public(raw);
    }

    static PublicKey decodePublic(byte[] encoded) throws GeneralSecurityException {
        return publicKey(decode(encoded, PUBLIC_PREFIX));
    }

    static PrivateKey decodePrivate(byte[] encoded) throws GeneralSecurityException {
        // The seed is not checked beyond its encoding; the decoded copy is wiped once the key is
        // built.
        byte[] seed = decode(encoded, PRIVATE_PREFIX);
        try { return new Private(seed); } finally { PairingCrypto.wipe(seed); }
    }

    private static byte[] decode(byte[] encoded, byte[] prefix)
            throws GeneralSecurityException {
        // Input must be exactly the prefix plus 32 bytes, with a byte-for-byte equal prefix; null,
        // short, long or differently prefixed input throws InvalidKeyException.
        if (encoded == null || encoded.length != prefix.length + 32
                || !Arrays.equals(prefix, Arrays.copyOf(encoded, prefix.length))) {
            throw new java.security.InvalidKeyException(
                "Unsupported RFC8410 key encoding");
        }
        return Arrays.copyOfRange(encoded, prefix.length, encoded.length);
    }

    static byte[] sign(PrivateKey key, byte[] message)
            throws GeneralSecurityException {
        // Accepts any PrivateKey whose getEncoded carries the exact private prefix; decode rejects
        // any other encoding.
        byte[] encoded = key.getEncoded();
        byte[] seed = null;
        try {
            seed = decode(encoded, PRIVATE_PREFIX);
            byte[] signature = new byte[64];
            Ed25519.sign(seed, 0, message, 0, message.length, signature, 0);
            return signature;
        } finally {
            PairingCrypto.wipe(seed);
            PairingCrypto.wipe(encoded);
        }
    }

    static void verify(byte[] publicKey, byte[] message, byte[] signature)
            throws GeneralSecurityException {
        // A wrong length, an invalid public key and a bad signature all raise the same
        // SignatureException.
        if (publicKey.length != 32 || signature.length != 64
                || !Ed25519.validatePublicKeyFull(publicKey, 0)
                || !Ed25519.verify(signature, 0, publicKey, 0,
                    message, 0, message.length)) {
            throw new SignatureException("Peer signature mismatch");
        }
    }

    private static final class Public implements PublicKey {
        private final byte[] encoded;
        Public(byte[] raw) { encoded = PairingCrypto.cat(PUBLIC_PREFIX, raw); }
        @Override public String getAlgorithm() { return "Ed25519"; }
        @Override public String getFormat() { return "X.509"; }
        /**
         * Returns a copy, so callers such as sign can wipe what they receive without changing the
         * key.
         */
        @Override public byte[] getEncoded() { return encoded.clone(); }
    }

    private static final class Private implements PrivateKey {
        private final byte[] encoded;
        Private(byte[] raw) { encoded = PairingCrypto.cat(PRIVATE_PREFIX, raw); }
        @Override public String getAlgorithm() { return "Ed25519"; }
        @Override public String getFormat() { return "PKCS#8"; }
        @Override public byte[] getEncoded() { return encoded.clone(); }
    }
}
