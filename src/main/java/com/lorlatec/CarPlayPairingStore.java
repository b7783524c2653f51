/*
 * Keeps one encrypted record per paired address in private SharedPreferences, holding the
 * phone-generated Ed25519 identity and, once saved, the peer's 32-byte key. Records are encoded by
 * PairingRecord, sealed with a single Android Keystore AES-GCM key and stored as Base64.
 * identity(), peer() and save() load lazily, and they create and persist a fresh identity when no
 * record exists. Every access runs under one class-wide lock, and a per-record epoch counter lets
 * reset() make existing instances refuse further reads and writes. selfTest() exercises the same
 * primitives on throwaway data.
 */
package com.lorlatec;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Durable, encrypted identity storage. The Ed25519 identity is generated on the
 * phone and the stored record is protected by an Android Keystore AES-GCM key.
 */
public final class CarPlayPairingStore implements CarPlayPairing.Store {
  /**
   * Static so that all instances and reset() serialize on the same monitor; load() and write()
   * read EPOCHS without locking of their own and rely on callers already holding it.
   */
  private static final Object LOCK = new Object();
  /**
   * One Keystore key seals every record, and records are told apart only by the recordId label
   * passed to seal and open.
   */
  private static final String KEY_ALIAS = "LorlaTec-CarPlay-Pairing-v1";
  /**
   * In-memory reset counters keyed by recordId that start at 0 in each process, so invalidation
   * reaches only instances created in the same process before the reset.
   */
  private static final Map<String, Long> EPOCHS = new HashMap<>();

  private final SharedPreferences prefs;
  private final Consumer<String> log;
  /**
   * Preference key built from bmw exactly as given, while reset() builds its key from
   * MacAddress.normalize(bmw), so both reach the same record only when bmw is already in
   * normalized form.
   */
  private final String recordId;
  private final String controllerId;
  private final long epoch;
  private CarPlayPairing.Identity identity;
  private CarPlayPairing.Peer peer;
  /**
   * Set only after a successful load or first write; a failed decrypt or decode leaves it false,
   * so the next call tries again from storage.
   */
  private boolean loaded;

  public CarPlayPairingStore(Context context, String bmw, String uuid) {
    this(context, bmw, uuid, line -> {});
  }

  public CarPlayPairingStore(
      Context context, String bmw, String uuid, Consumer<String> log) {
    this.log = log;
    prefs = context.getSharedPreferences("carplay-pairing", Context.MODE_PRIVATE);
    recordId = "bmw." + bmw;
    // UUID.fromString rejects a malformed uuid with an IllegalArgumentException, and the round
    // trip plus upper-casing gives one canonical spelling for the controller id.
    controllerId =
        UUID.fromString(uuid).toString().toUpperCase(Locale.ROOT);
    // Captures the current reset count: an instance built before a reset is refused afterwards,
    // while one built after it works normally.
    synchronized (LOCK) { epoch = EPOCHS.getOrDefault(recordId, 0L); }
  }

  public static void reset(Context context, String bmw) throws IOException {
    String address = MacAddress.normalize(bmw);
    // A null result from normalize is treated as no address having been selected.
    if (address == null) throw new IOException("Select BMW before pairing reset");
    String record = "bmw." + address;
    synchronized (LOCK) {
      // The epoch rises before either removal, so existing instances for this address are already
      // invalidated even when a commit below fails.
      EPOCHS.put(record, EPOCHS.getOrDefault(record, 0L) + 1);
      if (!context.getSharedPreferences("carplay-pairing", Context.MODE_PRIVATE)
          .edit().remove(record).commit()) {
        throw new IOException("Pairing reset could not be saved");
      }
      // The endpoint cache is keyed by the bare normalized address, without the "bmw." prefix used
      // for pairing records.
      if (!context.getSharedPreferences("carplay-endpoints", Context.MODE_PRIVATE)
          .edit().remove(address).commit()) {
        throw new IOException("Pairing removed but endpoint cache reset failed");
      }
    }
  }

  /** Locally exercises the pairing primitives; the stored BMW pairing is untouched. */
  public void selfTest() throws Exception {
    synchronized (LOCK) {
      // Throwaway key pair that is never stored; it is reused below to check that an encoded and
      // sealed record reproduces the same public key.
      KeyPair identity = PairingDiagnostics.call("selftest-ed25519-generate", log,
          () -> PairingCrypto.generate("Ed25519", log));
      PairingDiagnostics.call("selftest-ed25519-sign-verify", log, () -> {
        byte[] sample = PairingCrypto.bytes("NBT Bridge local self-test");
        PairingCrypto.verify(
            PairingCrypto.raw(identity.getPublic(), true),
            sample,
            PairingCrypto.sign(identity.getPrivate(), sample));
        return null;
      });
      // Two independent XDH pairs must derive the same secret from each other's raw public keys,
      // and both secrets are wiped whether or not they match.
      PairingDiagnostics.call("selftest-x25519", log, () -> {
        KeyPair left = PairingCrypto.generate("XDH");
        KeyPair right = PairingCrypto.generate("XDH");
        byte[] first = PairingCrypto.agree(left.getPrivate(),
            PairingCrypto.raw(right.getPublic(), false));
        byte[] second = PairingCrypto.agree(right.getPrivate(),
            PairingCrypto.raw(left.getPublic(), false));
        try {
          if (!MessageDigest.isEqual(first, second)) {
            throw new GeneralSecurityException("X25519 mismatch");
          }
        } finally {
          PairingCrypto.wipe(first);
          PairingCrypto.wipe(second);
        }
        return null;
      });
      // A random key and nonce drive one encrypt-then-decrypt round trip with empty associated
      // data, and the result must equal the input byte for byte.
      PairingDiagnostics.call("selftest-chacha20-poly1305", log, () -> {
        byte[] aeadKey = new byte[32];
        byte[] nonce = new byte[12];
        byte[] sample = PairingCrypto.bytes("self-test");
        new SecureRandom().nextBytes(aeadKey);
        new SecureRandom().nextBytes(nonce);
        byte[] ciphertext = null;
        byte[] roundTrip = null;
        try {
          ciphertext = PairingCrypto.aead(true, aeadKey, nonce, new byte[0], sample);
          roundTrip = PairingCrypto.aead(
              false, aeadKey, nonce, new byte[0], ciphertext);
          if (!Arrays.equals(sample, roundTrip)) {
            throw new GeneralSecurityException("AEAD mismatch");
          }
        } finally {
          PairingCrypto.wipe(aeadKey);
          PairingCrypto.wipe(roundTrip);
        }
        return null;
      });
      // Uses the real Keystore key, creating it on first use, but seals under the label
      // "self-test" and never writes preferences, so the stored pairing record is left as it was.
      SecretKey key = key();
      byte[] encoded = PairingDiagnostics.call(
          "selftest-record-encode", log,
          () -> new PairingRecord(new CarPlayPairing.Identity(controllerId, identity), null)
              .encode());
      try {
        byte[] sealed = PairingDiagnostics.call(
            "selftest-keystore-aes-encrypt", log,
            () -> PairingRecord.seal(key, "self-test", encoded));
        byte[] opened = PairingDiagnostics.call(
            "selftest-keystore-aes-decrypt", log,
            () -> PairingRecord.open(key, "self-test", sealed));
        try {
          PairingDiagnostics.call("selftest-ed25519-record-reload", log, () -> {
            // Decoding the opened bytes must rebuild an identity whose encoded public key matches
            // the throwaway pair.
            PairingRecord record = PairingRecord.decode(opened, controllerId);
            if (!MessageDigest.isEqual(identity.getPublic().getEncoded(),
                record.identity.keys.getPublic().getEncoded())) {
              throw new GeneralSecurityException("Stored identity mismatch");
            }
            return null;
          });
        } finally {
          PairingCrypto.wipe(opened);
        }
      } finally {
        PairingCrypto.wipe(encoded);
      }
      log.accept("Самопроверка телефона завершена: Ed25519, X25519, ChaCha20-Poly1305 "
          + "и Android Keystore AES-GCM работают. Пара BMW не изменялась.");
    }
  }

  /**
   * Returns the Keystore AES key under KEY_ALIAS, generating a 256-bit GCM key without padding the
   * first time, with each step run under its own PairingDiagnostics.call label.
   */
  private SecretKey key() throws Exception {
    KeyStore store = PairingDiagnostics.call("keystore-load", log, () -> {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      return keyStore;
    });
    if (PairingDiagnostics.call("keystore-entry-check", log,
        () -> store.containsAlias(KEY_ALIAS))) {
      return PairingDiagnostics.call("keystore-key-fetch", log, () -> {
        // An alias that exists but yields no key raises an IOException instead of generating a
        // replacement, since a new key could not open records sealed with the old one.
        SecretKey key = (SecretKey) store.getKey(KEY_ALIAS, null);
        if (key == null) throw new IOException("Keystore key missing");
        return key;
      });
    }
    KeyGenerator generator = PairingDiagnostics.call(
        "keystore-aes-generator", log,
        () -> KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"));
    PairingDiagnostics.call("keystore-aes-init", log, () -> {
      generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      return null;
    });
    return PairingDiagnostics.call("keystore-aes-generate", log, generator::generateKey);
  }

  private void load() throws Exception {
    // Checked before the loaded flag, so even an already-loaded instance fails once reset() has
    // bumped the epoch.
    if (epoch != EPOCHS.getOrDefault(recordId, 0L)) {
      throw new IOException("Pairing store invalidated by reset");
    }
    if (loaded) return;
    String encoded = prefs.getString(recordId, null);
    // With no record stored, a new identity is generated and written at once with a null peer, so
    // later instances for this address load the same identity instead of creating another.
    if (encoded == null) {
      identity = new CarPlayPairing.Identity(controllerId,
          PairingDiagnostics.call("identity-ed25519-generate", log,
              () -> PairingCrypto.generate("Ed25519", log)));
      write();
      loaded = true;
      return;
    }
    // Steps run in order: Base64 decode, key fetch, open under recordId, then decode against
    // controllerId; any failure propagates and leaves the instance unloaded.
    byte[] sealed = PairingDiagnostics.call("record-base64", log,
        () -> Base64.decode(encoded, Base64.NO_WRAP));
    SecretKey key = key();
    byte[] plain = PairingDiagnostics.call("record-decrypt", log,
        () -> PairingRecord.open(key, recordId, sealed));
    try {
      PairingRecord record = PairingDiagnostics.call(
          "record-decode-identity", log,
          () -> PairingRecord.decode(plain, controllerId));
      identity = record.identity;
      peer = record.peer;
      loaded = true;
    } finally {
      // The decrypted plaintext is wiped whether decoding succeeds or throws.
      PairingCrypto.wipe(plain);
    }
  }

  /**
   * Serializes identity and the current peer, seals them under recordId and commits synchronously,
   * turning a false commit() into an IOException; callers must hold LOCK.
   */
  private void write() throws Exception {
    if (epoch != EPOCHS.getOrDefault(recordId, 0L)) {
      throw new IOException("Pairing store invalidated by reset");
    }
    byte[] plain = PairingDiagnostics.call("record-encode", log,
        () -> new PairingRecord(identity, peer).encode());
    try {
      SecretKey key = key();
      byte[] sealed = PairingDiagnostics.call("record-encrypt", log,
          () -> PairingRecord.seal(key, recordId, plain));
      PairingDiagnostics.call("record-commit", log, () -> {
        if (!prefs.edit().putString(recordId,
            Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()) {
          throw new IOException("Pairing storage write failed");
        }
        return null;
      });
    } finally {
      // The plaintext is wiped even when sealing or committing fails.
      PairingCrypto.wipe(plain);
    }
  }

  /**
   * The first call may create and persist a new identity; later calls return the cached one until
   * a reset makes this instance throw.
   */
  @Override public CarPlayPairing.Identity identity() throws Exception {
    synchronized (LOCK) { load(); return identity; }
  }

  /**
   * Null until save() has stored a peer key for this address.
   */
  @Override public CarPlayPairing.Peer peer() throws Exception {
    synchronized (LOCK) { load(); return peer; }
  }

  @Override public void save(CarPlayPairing.Peer next) throws Exception {
    synchronized (LOCK) {
      load();
      // Only a 32-byte key is accepted, checked after load so a missing record still gets its
      // identity created first.
      if (next.key.length != 32) throw new IOException("Peer key size");
      // Once a peer is stored, a new value must carry the same id and an identical key, so
      // re-saving the same peer succeeds and any change is refused.
      if (peer != null && (!peer.id.equals(next.id)
          || !MessageDigest.isEqual(peer.key, next.key))) {
        throw new IOException("Stored BMW pairing key changed; refusing overwrite");
      }
      // If the write fails, the previous peer is restored so memory keeps matching what is stored.
      CarPlayPairing.Peer old = peer;
      peer = next;
      try {
        write();
      } catch (Exception e) {
        peer = old;
        throw e;
      }
    }
  }
}
