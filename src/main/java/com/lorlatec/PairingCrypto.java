/*
 * Implements the client side of an SRP-6a exchange, plus the hashing, key-derivation, AEAD, X25519
 * agreement and Ed25519 signing helpers that the other pairing classes build on. The static
 * helpers are stateless, and each call gets its own MessageDigest, Mac, Cipher or KeyAgreement.
 * Srp computes every value in its constructor: its public value, the session key and the client
 * proof. Callers read the public value and the proof, check the server's reply with verify(), and
 * then close() to wipe the key. Group values are fixed-width, unsigned and big-endian.
 */
package com.lorlatec;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** HomeKit/CarPlay SRP-6a с H() (SHA-512), не HKDF(), как multiplier. */
public final class PairingCrypto {
    /**
     * Group modulus; pad() widens values to 384 bytes, Srp requires the server value to be exactly
     * that long and below N.
     */
    static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(5);

    static byte[] bytes(String s){ return s.getBytes(StandardCharsets.UTF_8); }
    static byte[] cat(byte[]... p){ int n=0; for(byte[] x:p) n+=x.length; byte[] r=new byte[n]; int o=0; for(byte[] x:p){System.arraycopy(x,0,r,o,x.length);o+=x.length;} return r; }
    static byte[] hash(byte[]... p) throws GeneralSecurityException { MessageDigest d=MessageDigest.getInstance("SHA-512"); for(byte[] x:p)d.update(x); return d.digest(); }
    /**
     * toByteArray adds a leading zero sign byte when the top bit is set, so 255 gives {0x00,0xFF},
     * which becomes {0xFF}; zero stays as the single byte {0x00}.
     */
    static byte[] minimal(BigInteger value){ byte[] b=value.toByteArray(); return (b.length>1&&b[0]==0)?Arrays.copyOfRange(b,1,b.length):b; }
    /**
     * Left-pads the unsigned value with zeros to 384 bytes, so G becomes 383 zero bytes followed
     * by 0x05; anything longer than 384 bytes is rejected.
     */
    static byte[] pad(BigInteger value){ byte[] b=minimal(value); if(b.length>384)throw new IllegalArgumentException("SRP size"); byte[] r=new byte[384]; System.arraycopy(b,0,r,384-b.length,b.length); return r; }
    /**
     * Extract uses the salt string as the HMAC-SHA512 key over ikm. Expand computes only the first
     * block, HMAC(prk, info || 0x01), and truncates its 64 bytes to 32. The intermediate key is
     * wiped even if the second HMAC throws.
     */
    static byte[] hkdf(String salt, byte[] ikm, String info) throws GeneralSecurityException { Mac m=Mac.getInstance("HmacSHA512"); m.init(new SecretKeySpec(bytes(salt),"HmacSHA512")); byte[] p=m.doFinal(ikm); try{m.init(new SecretKeySpec(p,"HmacSHA512"));return Arrays.copyOf(m.doFinal(cat(bytes(info),new byte[]{1})),32);}finally{wipe(p);} }
    /**
     * Builds a 12-byte nonce: four zero bytes, then the first eight UTF-8 bytes of value. Longer
     * strings are cut off, and shorter ones make arraycopy throw.
     */
    static byte[] nonce(String value){ byte[] n=new byte[12]; System.arraycopy(bytes(value),0,n,4,8); return n; }
    /**
     * Tries one transformation name and falls back to the other when the provider lacks it.
     * Decryption throws if the Poly1305 tag does not match. AAD is added only when non-empty, so
     * an empty array means no AAD.
     */
    static byte[] aead(boolean encrypt,byte[] key,byte[] nonce,byte[] aad,byte[] data)throws GeneralSecurityException{ Cipher c; try{c=Cipher.getInstance("ChaCha20-Poly1305");}catch(GeneralSecurityException ignored){c=Cipher.getInstance("ChaCha20/Poly1305/NoPadding");} c.init(encrypt?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE,new SecretKeySpec(key,"ChaCha20"),new IvParameterSpec(nonce)); if(aad.length>0)c.updateAAD(aad); return c.doFinal(data); }
    static KeyPair generate(String algorithm)throws GeneralSecurityException { return generate(algorithm,message->{}); }
    /**
     * Providers are tried in installed preference order, skipping any whose name starts with
     * AndroidKeyStore. The first one that supports the algorithm is logged before it generates, so
     * a generation failure still shows which provider was chosen.
     */
    static KeyPair generate(String algorithm,Consumer<String>log)throws GeneralSecurityException { /* Ed25519 создаётся программно; провайдеры AndroidKeyStore пропускаются, выбранный provider выводится в диагностику. */
        if("Ed25519".equals(algorithm)){log.accept("Криптография: generator=Ed25519; provider=BC-lightweight-1.83 (software)");return SoftwareEd25519.generate();}
        for(Provider p:Security.getProviders()){if(p.getName().startsWith("AndroidKeyStore"))continue;try{KeyPairGenerator g=KeyPairGenerator.getInstance(algorithm,p);log.accept("Криптография: generator="+algorithm+"; provider="+p.getName());return g.generateKeyPair();}catch(NoSuchAlgorithmException ignored){}}
        throw new NoSuchAlgorithmException("No software key generator for "+algorithm);
    }
    /**
     * Accepts only a 44-byte encoding whose first 12 bytes match the fixed prefix for the chosen
     * curve, and returns the last 32 bytes as the raw key.
     */
    static byte[] raw(PublicKey key,boolean ed)throws GeneralSecurityException { byte[] e=key.getEncoded(); byte[] prefix=hex(ed?"302a300506032b6570032100":"302a300506032b656e032100"); if(e==null||e.length!=44||!Arrays.equals(prefix,Arrays.copyOf(e,12)))throw new GeneralSecurityException("Unsupported key encoding"); return Arrays.copyOfRange(e,12,44); }
    /**
     * Inverse of raw() for X25519: it prepends the same 12-byte prefix and parses the result.
     * Ed25519 keys go through SoftwareEd25519 instead.
     */
    static PublicKey publicKey(byte[] raw,boolean ed)throws GeneralSecurityException { if(raw.length!=32)throw new GeneralSecurityException("Public key length"); if(ed)return SoftwareEd25519.publicKey(raw); return KeyFactory.getInstance("XDH").generatePublic(new X509EncodedKeySpec(cat(hex("302a300506032b656e032100"),raw))); }
    static byte[] sign(PrivateKey key,byte[] data)throws GeneralSecurityException { return SoftwareEd25519.sign(key,data); }
    static void verify(byte[] publicRaw,byte[] data,byte[] signature)throws GeneralSecurityException { SoftwareEd25519.verify(publicRaw,data,signature); }
    /**
     * ORing every byte into z leaves it zero only when the whole secret is zero bytes, and such a
     * secret is rejected rather than returned.
     */
    static byte[] agree(PrivateKey key,byte[] peerRaw)throws GeneralSecurityException { KeyAgreement a=KeyAgreement.getInstance("XDH"); a.init(key); a.doPhase(publicKey(peerRaw,false),true); byte[] s=a.generateSecret(); int z=0; for(byte b:s)z|=b; if(z==0)throw new GeneralSecurityException("Zero X25519 shared secret"); return s; }
    static void wipe(byte[] b){ if(b!=null)Arrays.fill(b,(byte)0); }
    /**
     * Reads two hex digits per byte; an odd trailing digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    static byte[] hex(String value){byte[] r=new byte[value.length()/2];for(int i=0;i<r.length;i++)r[i]=(byte)Integer.parseInt(value.substring(i*2,i*2+2),16);return r;}

    /**
     * Holds one SRP session. aPublic and proof are fixed after construction, the random exponent
     * is cleared before the constructor returns, and sessionKey lives until close().
     */
    public static final class Srp implements AutoCloseable { final byte[] aPublic; final byte[] proof; private byte[] sessionKey; private BigInteger secret;
        public Srp(byte[] salt,byte[] b) throws GeneralSecurityException, IOException { this(salt,b,new SecureRandom()); }
        /**
         * Steps: a is 64 random bytes, A = pad(g^a mod N), u = H(A, B) with B exactly as received,
         * k = H(pad(N), pad(g)), x = H(salt, H(fixed identity string)), S = (B − k·g^x)^(a + u·x)
         * mod N, K = H(minimal(S)). The proof is H(H(N) xor H(g), H("Pair-Setup"), salt, A, B, K),
         * with A and B in minimal form and g as the single byte 5. A zero B, u or base is
         * rejected.
         */
        Srp(byte[] salt,byte[] b,SecureRandom r)throws GeneralSecurityException,IOException{ if(salt.length!=16||b.length!=384)throw new IOException("Unsupported SRP salt/group length"); BigInteger B=new BigInteger(1,b); if(B.signum()==0||B.compareTo(N)>=0)throw new IOException("Invalid SRP server public key"); byte[] ra=new byte[64]; r.nextBytes(ra); secret=new BigInteger(1,ra); wipe(ra); if(secret.signum()==0)throw new IOException("Invalid SRP random secret"); aPublic=pad(G.modPow(secret,N)); BigInteger u=new BigInteger(1,hash(aPublic,b)); if(u.signum()==0)throw new IOException("Invalid SRP scrambling parameter"); BigInteger k=new BigInteger(1,hash(pad(N),pad(G))); BigInteger x=new BigInteger(1,hash(salt,hash(bytes("Pair-Setup:3939")))); BigInteger base=B.subtract(k.multiply(G.modPow(x,N))).mod(N); if(base.signum()==0)throw new IOException("Invalid SRP base"); byte[] s=minimal(base.modPow(secret.add(u.multiply(x)),N)); sessionKey=hash(s); wipe(s);secret=null; byte[] hn=hash(pad(N)),hg=hash(new byte[]{5}); for(int i=0;i<hn.length;i++)hn[i]^=hg[i]; proof=hash(hn,hash(bytes("Pair-Setup")),salt,minimal(new BigInteger(1,aPublic)),minimal(B),sessionKey); }
        /**
         * The expected server proof is H(A, M1, K), compared in constant time. A clone is returned
         * so that close() wiping sessionKey leaves the caller's copy intact.
         */
        public byte[] verify(byte[] m2) throws GeneralSecurityException, IOException { if(sessionKey==null)throw new IOException("SRP already closed"); if(m2.length!=64||!MessageDigest.isEqual(hash(aPublic,proof,sessionKey),m2))throw new IOException("SRP M4 server proof mismatch"); return sessionKey.clone(); }
        /**
         * Safe to call repeatedly, since wipe ignores null; after it, verify() fails with "SRP
         * already closed".
         */
        @Override public void close(){wipe(sessionKey);sessionKey=null;secret=null;}
    }
}
