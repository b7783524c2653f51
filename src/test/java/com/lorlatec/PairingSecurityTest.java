/*
 * Tests encrypted record framing and Ed25519 signing. The sealed helper writes plaintext through a
 * HapTransport output stream and returns the bytes it produced. The opened helper wraps those
 * bytes for reading, with KEY in the other key slot, so anything sealed by one helper can be read
 * by the other. The record tests check sizes, length byte order, and failures on tampering or
 * truncation. The signature tests use a random key pair and a fixed seed whose signature and
 * public key are known.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SignatureException;
import java.util.Arrays;
import org.junit.Test;

/** HAP encrypted record framing and Ed25519 signatures. */
public class PairingSecurityTest {
    private static final byte[] KEY = new byte[32];
    static { for (int i = 0; i < 32; i++) KEY[i] = (byte) (i + 1); }

    private static byte[] sealed(byte[] plain) throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The input stream is never read here. Flush runs before the wire bytes are taken so that
        // the last, partial record is written as well.
        OutputStream out = new HapTransport(new ByteArrayInputStream(new byte[0]), wire, new byte[32], KEY).output();
        out.write(plain);
        out.flush();
        return wire.toByteArray();
    }

    private static InputStream opened(byte[] wire) {
        return new HapTransport(new ByteArrayInputStream(wire), new ByteArrayOutputStream(), KEY, new byte[32]).input();
    }

    @Test public void recordsCarryAtMost1024BytesAndReadBackInOrder() throws IOException {
        // The nonce for counter 1 is four zero bytes followed by the counter, low byte first, for
        // 12 bytes in total.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, HapTransport.nonce(1));
        byte[] plain = new byte[2500];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
        byte[] wire = sealed(plain);
        // The 2500 bytes split into records of 1024, 1024 and 452, and each record adds a 2-byte
        // length and a 16-byte tag. The first length, 1024, is 0x0400 stored low byte first, which
        // gives bytes 0 and 4.
        assertEquals(2500 + 3 * (2 + 16), wire.length);
        assertEquals(0, wire[0]);
        assertEquals(4, wire[1]);
        InputStream in = opened(wire);
        byte[] back = new byte[2600];
        int total = 0;
        // The buffer is larger than the plaintext, so the loop ends when read returns -1 at end of
        // stream, not when the buffer is full.
        for (int n; (n = in.read(back, total, back.length - total)) > 0;) total += n;
        assertEquals(2500, total);
        assertArrayEquals(plain, Arrays.copyOf(back, total));
    }

    @Test public void tamperedRecordFailsAndLatches() throws IOException {
        byte[] wire = sealed(new byte[]{1, 2, 3});
        byte[] tampered = wire.clone();
        // Byte 3 lies past the 2-byte length, so flipping it corrupts sealed content and
        // authentication must fail.
        tampered[3] ^= 1;
        InputStream in = opened(tampered);
        assertThrows(IOException.class, in::read);
        // The second read must also fail, which shows that the stream stays failed after a bad
        // record.
        assertThrows(IOException.class, in::read);
        // Dropping the final byte leaves a short record, which is reported as end of stream.
        assertThrows(EOFException.class, () -> opened(Arrays.copyOf(wire, wire.length - 1)).read());
        // Length bytes 1 and 4, read low byte first, give 1025, one more than a record may carry.
        assertEquals("Encrypted record size", assertThrows(IOException.class, () -> opened(new byte[]{1, 4}).read()).getMessage());
    }

    @Test public void signatureVerifiesAndTamperingIsRefused() throws GeneralSecurityException {
        KeyPair pair = SoftwareEd25519.generate();
        byte[] raw = PairingCrypto.raw(pair.getPublic(), true);
        byte[] message = "M5 proof".getBytes();
        byte[] signature = SoftwareEd25519.sign(pair.getPrivate(), message);
        SoftwareEd25519.verify(raw, message, signature);
        // Flipping one bit of a valid signature must make verification fail.
        signature[10] ^= 1;
        assertThrows(SignatureException.class, () -> SoftwareEd25519.verify(raw, message, signature));
        // A signature one byte short of 64 is refused as a SignatureException.
        assertThrows(SignatureException.class, () -> SoftwareEd25519.verify(raw, message, Arrays.copyOf(signature, 63)));
    }

    @Test public void rfc8032VectorAndKeyEncodings() throws GeneralSecurityException {
        byte[] seed = PairingCrypto.hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
        // The seed is joined after a fixed header before decodePrivate, and the message is empty.
        byte[] signature = SoftwareEd25519.sign(SoftwareEd25519.decodePrivate(PairingCrypto.cat(PairingCrypto.hex("302e020100300506032b657004220420"), seed)), new byte[0]);
        assertArrayEquals(PairingCrypto.hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"), signature);
        byte[] publicRaw = PairingCrypto.hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
        SoftwareEd25519.verify(publicRaw, new byte[0], signature);
        // Decoding a public key's encoded form and encoding it again must give the same bytes.
        assertArrayEquals(SoftwareEd25519.publicKey(publicRaw).getEncoded(), SoftwareEd25519.decodePublic(SoftwareEd25519.publicKey(publicRaw).getEncoded()).getEncoded());
        // An encoding cut to 43 bytes must be refused.
        assertThrows(GeneralSecurityException.class, () -> SoftwareEd25519.decodePublic(Arrays.copyOf(SoftwareEd25519.publicKey(publicRaw).getEncoded(), 43)));
        byte[] identity = new byte[32];
        identity[0] = 1;
        // A 32-byte encoding with only its first byte set is refused by publicKey.
        assertThrows(GeneralSecurityException.class, () -> SoftwareEd25519.publicKey(identity));
    }
}
