/*
 * Serialises a pairing identity and an optional peer to a versioned DataOutputStream layout, and
 * parses that layout back with size limits on every field. seal() and open() wrap the bytes in
 * AES-GCM, binding them to an id string through the AAD. decode() checks that the stored private
 * key signs data its public key accepts before it returns the record.
 */
package com.lorlatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Versioned binary record of the identity and optional peer, including full X.509/PKCS#8 key encodings. */
public final class PairingRecord {
    public final CarPlayPairing.Identity identity; public final CarPlayPairing.Peer peer;
    public PairingRecord(CarPlayPairing.Identity identity,CarPlayPairing.Peer peer){this.identity=identity;this.peer=peer;}
    /**
     * Layout: int 1, UTF id, length-prefixed public encoding, length-prefixed private encoding, a
     * boolean flag, then, only if the flag is true, the UTF peer id and length-prefixed peer key.
     * A null private encoding throws instead of writing.
     */
    public byte[] encode()throws IOException{ByteArrayOutputStream b=new ByteArrayOutputStream();try(DataOutputStream d=new DataOutputStream(b)){d.writeInt(1);d.writeUTF(identity.id);blob(d,identity.keys.getPublic().getEncoded());blob(d,identity.keys.getPrivate().getEncoded());d.writeBoolean(peer!=null);if(peer!=null){d.writeUTF(peer.id);blob(d,peer.key);}}return b.toByteArray();}
    /**
     * Rejects input over 4096 bytes, a version other than 1, or an id that differs from
     * controllerId. The sign-then-verify round trip on a fixed challenge throws if the decoded
     * private and public keys do not belong together. The peer key must be exactly 32 bytes, and
     * any unread trailing bytes are an error. The decoded private-key bytes are wiped even if
     * parsing fails.
     */
    public static PairingRecord decode(byte[] data,String controllerId)throws Exception{ if(data.length>4096)throw new IOException("Pairing record size"); try(DataInputStream d=new DataInputStream(new ByteArrayInputStream(data))){ if(d.readInt()!=1)throw new IOException("Pairing storage version"); String id=d.readUTF(); if(!id.equals(controllerId))throw new IOException("Pairing controller UUID changed"); PublicKey pub=SoftwareEd25519.decodePublic(blob(d,128)); byte[] p=blob(d,512); PrivateKey priv; try{priv=SoftwareEd25519.decodePrivate(p);}finally{PairingCrypto.wipe(p);} byte[] challenge=PairingCrypto.bytes("Pairing record integrity");PairingCrypto.verify(PairingCrypto.raw(pub,true),challenge,PairingCrypto.sign(priv,challenge)); CarPlayPairing.Peer peer; if(d.readBoolean()){String peerId=d.readUTF(); byte[] peerKey=blob(d,32); if(peerKey.length!=32)throw new IOException("Stored peer key size"); peer=new CarPlayPairing.Peer(CarPlayPairing.identifier(PairingCrypto.bytes(peerId)),peerKey);}else peer=null; if(d.available()!=0)throw new IOException("Pairing storage trailing data"); return new PairingRecord(new CarPlayPairing.Identity(id,new KeyPair(pub,priv)),peer);} }
    /**
     * Length prefix must be from 1 to limit; a short stream makes readFully throw EOFException.
     */
    private static byte[] blob(DataInputStream d,int limit)throws IOException{int n=d.readInt();if(n<1||n>limit)throw new IOException("Pairing storage field size");byte[] b=new byte[n];d.readFully(b);return b;}
    private static void blob(DataOutputStream d,byte[] b)throws IOException{if(b==null)throw new IOException("Private key cannot be encoded");d.writeInt(b.length);d.write(b);}
    /**
     * Output is IV (12 bytes) followed by ciphertext and tag. The IV is the one the cipher
     * generated on init, and the id is authenticated as AAD.
     */
    public static byte[] seal(SecretKey key,String id,byte[] plain)throws GeneralSecurityException{Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.ENCRYPT_MODE,key);c.updateAAD(PairingCrypto.bytes(id));byte[] ct=c.doFinal(plain);byte[] iv=c.getIV();if(iv.length!=12)throw new GeneralSecurityException("GCM IV size");return PairingCrypto.cat(iv,ct);}
    /**
     * 28 is the minimum: a 12-byte IV plus a 16-byte tag over an empty plaintext. A wrong key,
     * wrong id or altered byte fails tag verification.
     */
    public static byte[] open(SecretKey key,String id,byte[] sealed)throws GeneralSecurityException,IOException{if(sealed.length<28||sealed.length>8192)throw new IOException("Encrypted pairing record size");Cipher c=Cipher.getInstance("AES/GCM/NoPadding");c.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,Arrays.copyOf(sealed,12)));c.updateAAD(PairingCrypto.bytes(id));return c.doFinal(sealed,12,sealed.length-12);}
}
