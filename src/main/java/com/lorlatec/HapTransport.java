/*
 * Wraps a pair of byte streams in encrypted records, each a 2-byte little-endian plaintext length,
 * used as associated data, followed by the AEAD output of 1 to 1024 plaintext bytes plus a 16-byte
 * tag. Read and write use separate keys, derived by HKDF from one shared secret, and separate
 * counters from 0 that form each record's nonce. input() and output() share this object's state,
 * and any I/O or authentication error latches failed so no later record is handled with counters
 * out of step. close() wipes keys and buffered plaintext but leaves the underlying streams open.
 */
package com.lorlatec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/** HAP Control encrypted record framing. */
public final class HapTransport implements AutoCloseable {
  private final InputStream wireIn;
  private final OutputStream wireOut;
  /**
   * Both keys are copies, so wiping them on close never touches the caller's arrays.
   */
  private final byte[] readKey;
  private final byte[] writeKey;
  private long readCounter;
  private long writeCounter;
  private byte[] buffered = new byte[0];
  private int position;
  private boolean failed;
  private boolean closed;

  HapTransport(InputStream input, OutputStream output, byte[] read, byte[] write) {
    wireIn = input;
    wireOut = output;
    readKey = read.clone();
    writeKey = write.clone();
  }

  public HapTransport(
      InputStream input, OutputStream output, byte[] sharedSecret)
      throws GeneralSecurityException {
    // Both directions use the same salt and secret and differ only in the info label, so one
    // side's write key equals the other's read key only when the peer swaps the labels.
    this(input, output,
        PairingCrypto.hkdf("Control-Salt", sharedSecret, "Control-Read-Encryption-Key"),
        PairingCrypto.hkdf("Control-Salt", sharedSecret, "Control-Write-Encryption-Key"));
  }

  /**
   * Bytes 0 to 3 stay zero and the counter fills bytes 4 to 11, least significant first; counter 1
   * gives 00 00 00 00 01 00 00 00 00 00 00 00.
   */
  static byte[] nonce(long value) {
    byte[] nonce = new byte[12];
    for (int i = 0; i < 8; ++i) nonce[4 + i] = (byte) (value >>> (8 * i));
    return nonce;
  }

  private void active() throws IOException {
    if (closed || failed) throw new IOException("Encrypted transport closed");
  }

  /**
   * Loops because one read may return fewer bytes than asked, and end of stream in the middle of a
   * record raises EOFException.
   */
  private byte[] readFully(int length) throws IOException {
    byte[] data = new byte[length];
    for (int offset = 0; offset < length;) {
      int read = wireIn.read(data, offset, length - offset);
      if (read < 0) throw new EOFException("Truncated encrypted record");
      offset += read;
    }
    return data;
  }

  public InputStream input() {
    return new InputStream() {
      @Override public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xFF;
      }

      @Override public int read(byte[] target, int offset, int length)
          throws IOException {
        if (offset < 0 || length < 0 || offset > target.length - length) {
          throw new IndexOutOfBoundsException();
        }
        if (length == 0) return 0;
        active();
        // A new record is decoded only after every byte of the previous one has been handed out.
        if (position == buffered.length) {
          try {
            int low = wireIn.read();
            // End of stream exactly at a record boundary is the only case that returns -1.
            if (low < 0) return -1;
            int high = wireIn.read();
            if (high < 0) throw new EOFException("Truncated encrypted length");
            // The low byte comes first, so bytes 0x00, 0x04 mean 1024 plaintext bytes and 1040
            // bytes are read.
            int cipherLength = (low | (high << 8)) + 16;
            if (cipherLength - 16 < 1 || cipherLength - 16 > 1024) {
              throw new IOException("Encrypted record size");
            }
            // Stops before the counter could wrap and repeat a nonce under the same key.
            if (readCounter == Long.MAX_VALUE) {
              throw new IOException("Encrypted counter limit");
            }
            byte[] aad = new byte[] {(byte) low, (byte) high};
            // The previous plaintext is wiped before it is replaced.
            PairingCrypto.wipe(buffered);
            buffered = PairingCrypto.aead(
                false, readKey, nonce(readCounter++), aad, readFully(cipherLength));
            position = 0;
          } catch (GeneralSecurityException e) {
            // Latching failed makes every later read or write throw, since the read counter has
            // already moved past this record.
            failed = true;
            throw new IOException("Encrypted record authentication failed", e);
          } catch (IOException e) {
            failed = true;
            throw e;
          }
        }
        // Returns at most the rest of the current record, so one call may yield fewer bytes than
        // requested.
        int count = Math.min(length, buffered.length - position);
        System.arraycopy(buffered, position, target, offset, count);
        position += count;
        return count;
      }
    };
  }

  public OutputStream output() {
    return new OutputStream() {
      @Override public void write(int value) throws IOException {
        write(new byte[] {(byte) value});
      }

      @Override public void write(byte[] source, int offset, int length)
          throws IOException {
        if (offset < 0 || length < 0 || offset > source.length - length) {
          throw new IndexOutOfBoundsException();
        }
        active();
        for (int written = 0; written < length;) {
          try {
            // Input is split into records of at most 1024 bytes, so 2500 bytes become 1024, 1024
            // and 452, and a zero-length write sends nothing.
            int count = Math.min(1024, length - written);
            if (writeCounter == Long.MAX_VALUE) {
              throw new IOException("Encrypted counter limit");
            }
            // The same little-endian length header the reader expects, also authenticated as
            // associated data.
            byte[] aad = new byte[] {(byte) count, (byte) (count >> 8)};
            byte[] ciphertext = PairingCrypto.aead(
                true, writeKey, nonce(writeCounter++), aad,
                Arrays.copyOfRange(source, offset + written, offset + written + count));
            // Header and ciphertext are written back to back with nothing between them, matching
            // the reader's framing.
            wireOut.write(aad); wireOut.write(ciphertext); written += count;
          } catch (GeneralSecurityException e) {
            failed = true;
            throw new IOException("Encrypted record encryption failed", e);
          } catch (IOException e) {
            failed = true;
            throw e;
          }
        }
      }

      @Override public void flush() throws IOException {
        active();
        wireOut.flush();
      }
    };
  }

  /**
   * wireIn and wireOut are not closed; later reads and writes fail through active().
   */
  @Override public void close() {
    closed = true;
    PairingCrypto.wipe(readKey);
    PairingCrypto.wipe(writeKey);
    PairingCrypto.wipe(buffered);
  }
}
