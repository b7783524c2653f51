/*
 * Decides which certificate in an accessory's bundle identifies it. select screens every
 * certificate (X.509 only, no duplicates, at most four) and skips CA certificates. For each
 * remaining leaf it checks critical extensions, then asks signedByAccessoryCa whether the leaf has
 * the expected CN form, a late enough notBefore and a signature from one of the anchors. Signature
 * checking first uses the platform verifier. For ECDSA P-256 certificates that the platform
 * rejects, it re-encodes the signature through accessoryEcdsaSignature and tries again. The
 * built-in anchors are parsed from the embedded DER once, on the first anchors() call that needs them.
 */
package com.lorlatec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Accessory certificate trust. Accepts exactly one leaf certificate named
 * CN=IPA_<serial>, issued after MIN_NOT_BEFORE and signed by one of the given
 * CA certificates that is allowed to sign certificates.
 */
final class Iap2Trust {
    /**
     * Matched against the RFC 2253 form of the subject, so the CN must be a whole attribute
     * bounded by the string start or a comma. CN=IPA_A1-b,O=X matches; an empty serial, or one
     * containing a space, does not.
     */
    private static final Pattern ACCESSORY_CN =
            Pattern.compile("(?:^|,)CN=IPA_[A-Za-z0-9_-]+(?:,|$)");
    /**
     * Milliseconds since the epoch; the leaf's notBefore must be strictly later, so a certificate
     * starting exactly at this instant is refused.
     */
    private static final long MIN_NOT_BEFORE = 1149033600000L; // 2006-05-31T00:00:00Z
    // Built-in Apple accessory CA certificates, Base64-encoded DER.
    private static final String[] CA_DER = {
        "MIICZjCCAgygAwIBAgIBADAKBggqhkjOPQQDAjCBiTELMAkGA1UEBhMCVVMxEzAR"
        + "BgNVBAoTCkFwcGxlIEluYy4xJjAkBgNVBAsTHUFwcGxlIENlcnRpZmljYXRpb24g"
        + "QXV0aG9yaXR5MT0wOwYDVQQDEzRBcHBsZSBBY2Nlc3NvcmllcyBDZXJ0aWZpY2F0"
        + "aW9uIEF1dGhvcml0eSAtIDAwMDAwMDAyMB4XDTE1MTExODIxMjUzMloXDTQ1MTEx"
        + "ODIxMjUzMlowgYkxCzAJBgNVBAYTAlVTMRMwEQYDVQQKEwpBcHBsZSBJbmMuMSYw"
        + "JAYDVQQLEx1BcHBsZSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTE9MDsGA1UEAxM0"
        + "QXBwbGUgQWNjZXNzb3JpZXMgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgLSAwMDAw"
        + "MDAwMjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABA6biMlynJELowj+bGtwDfZJ"
        + "MYdg5LkOitixQS3uCZ560gzr/ZcjM4/NRApsvV6lwBueBIrUKBdS6Cg1hO19viqj"
        + "YzBhMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMB0GA1UdDgQWBBRY"
        + "SysqbBkqTUXMJFJa7FQaqcilMjAfBgNVHSMEGDAWgBRYSysqbBkqTUXMJFJa7FQa"
        + "qcilMjAKBggqhkjOPQQDAgNIADBFAiAQb9l2cclMwHhtDkPRVlM2WFbth0Cs9sWG"
        + "h/DNphM7UwIhANZFhePjGuF9Itg2wYjBB9lNiC4Iot0TtSquO4Mrsn6z",
        "MIICZjCCAgygAwIBAgIBADAKBggqhkjOPQQDAjCBiTELMAkGA1UEBhMCVVMxEzAR"
        + "BgNVBAoTCkFwcGxlIEluYy4xJjAkBgNVBAsTHUFwcGxlIENlcnRpZmljYXRpb24g"
        + "QXV0aG9yaXR5MT0wOwYDVQQDEzRBcHBsZSBBY2Nlc3NvcmllcyBDZXJ0aWZpY2F0"
        + "aW9uIEF1dGhvcml0eSAtIDAwMDAwMDAwMB4XDTE2MDIyNDAwMTkzM1oXDTQ2MDIy"
        + "NDAwMTkzM1owgYkxCzAJBgNVBAYTAlVTMRMwEQYDVQQKEwpBcHBsZSBJbmMuMSYw"
        + "JAYDVQQLEx1BcHBsZSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTE9MDsGA1UEAxM0"
        + "QXBwbGUgQWNjZXNzb3JpZXMgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgLSAwMDAw"
        + "MDAwMDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABPOpGQv69asqmcBqCH5sIYiI"
        + "PNzgsYARADX1A2uCga1zi3bn1Wt+auT2EHowMsm+dSi6fPcCGRwYaLsv7OwGZvmj"
        + "YzBhMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMB0GA1UdDgQWBBRp"
        + "luNbNiqui7EClB2mE1uybumbMTAfBgNVHSMEGDAWgBRpluNbNiqui7EClB2mE1uy"
        + "bumbMTAKBggqhkjOPQQDAgNIADBFAiB7EWNX/nuj9/IyTQQhj5fb9eh0Pio/GBrM"
        + "5Hq1c2icswIhAOwzyfnowUAQ2Ij3K8Mwj/Ei/2YytGkF+pKctu9sYef6",
        "MIIEPzCCAyegAwIBAgIBDTANBgkqhkiG9w0BAQUFADCBhjELMAkGA1UEBhMCVVMx"
        + "HTAbBgNVBAoTFEFwcGxlIENvbXB1dGVyLCBJbmMuMS0wKwYDVQQLEyRBcHBsZSBD"
        + "b21wdXRlciBDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxKTAnBgNVBAMTIEFwcGxlIFJv"
        + "b3QgQ2VydGlmaWNhdGUgQXV0aG9yaXR5MB4XDTA2MDUxMjIwNTMwOVoXDTIxMDUx"
        + "MjIwNTMwOVowgZIxCzAJBgNVBAYTAlVTMR0wGwYDVQQKExRBcHBsZSBDb21wdXRl"
        + "ciwgSW5jLjEtMCsGA1UECxMkQXBwbGUgQ29tcHV0ZXIgQ2VydGlmaWNhdGUgQXV0"
        + "aG9yaXR5MTUwMwYDVQQDEyxBcHBsZSBpUG9kIEFjY2Vzc29yaWVzIENlcnRpZmlj"
        + "YXRlIEF1dGhvcml0eTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJ8r"
        + "WkMnOht+xLhKNkUOYU+kUdefzSJjCYZQrrLWSe/mvy7XTVYD9U85Job18tmz3xFX"
        + "k1G3OgZjzZuZN7lpjQN/3qO4OGn0QQRA6y+V7BshJelquy6Itg8gifQTOT4pF2nI"
        + "a7zz59plnPmeNAvmYCj7gIAMal7aHY045tRh1WaCfD74MKbhqh6woB5316ftl56j"
        + "/W+haLvFiXXjZUNnThF3QF+hSD+eI7APRWhSC4pzKwE1K6z6mxubokaueAXorLe0"
        + "AdA9WnZPjYmUYZ28oNb5SPEP+YlKzatThk1O9DWLV2RaX1LT9x8XwKKMIWlKKzA/"
        + "DzdW6ONuXOqYcRLwKK0CAwEAAaOBqTCBpjAOBgNVHQ8BAf8EBAMCAYYwDwYDVR0T"
        + "AQH/BAUwAwEB/zAdBgNVHQ4EFgQUyaqEawa4duKWT+cnAtcuO9r3sBgwHwYDVR0j"
        + "BBgwFoAUK9BpR5R2Cf70a40uQKb3R01/CF4wQwYDVR0fBDwwOjA4oDagNIYyaHR0"
        + "cDovL3d3dy5hcHBsZS5jb20vY2VydGlmaWNhdGVhdXRob3JpdHkvcm9vdC5jcmww"
        + "DQYJKoZIhvcNAQEFBQADggEBAMV0en5cdQ7TihyNJiDfH8MEDoEe4hOFt2Tjl11G"
        + "Jx0ImHelw59jhNFmTwroE/bllAewBsVW6wRL0tAdtOG2LTCMYc7CVMWt4kMzHyMh"
        + "y739NX9f7DENA6Y5KFW8I3i0A/gk6w0kt6o6y3wCj9WGlqPnivSPhPdX94yg9a6f"
        + "jzFiT6ezXkvDIKNA+u0TcHerWWWJa/2pkpv7VLElN+B8SY+GPJn0FxE9LkF9AJi0"
        + "GqTsX+fGyeiQAS+180xuTza8fc9WbJvr64vOAuGCoAAKEDMG69Vew2LiuvUlffza"
        + "4Uk9n+mfEtr5fSJ8jxPKBjTXTPZAcXixr+zBZt+urTvMDsA=",
        "MIID/jCCAuagAwIBAgIBFjANBgkqhkiG9w0BAQUFADBiMQswCQYDVQQGEwJVUzET"
        + "MBEGA1UEChMKQXBwbGUgSW5jLjEmMCQGA1UECxMdQXBwbGUgQ2VydGlmaWNhdGlv"
        + "biBBdXRob3JpdHkxFjAUBgNVBAMTDUFwcGxlIFJvb3QgQ0EwHhcNMDcwMjE0MjIx"
        + "ODA4WhcNMjIwMjE0MjIxODA4WjCBgzELMAkGA1UEBhMCVVMxEzARBgNVBAoTCkFw"
        + "cGxlIEluYy4xJjAkBgNVBAsTHUFwcGxlIENlcnRpZmljYXRpb24gQXV0aG9yaXR5"
        + "MTcwNQYDVQQDEy5BcHBsZSBpUG9kIEFjY2Vzc29yaWVzIENlcnRpZmljYXRpb24g"
        + "QXV0aG9yaXR5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAofbK2z1K"
        + "Wj7vdHjxt7Aygh+QxgjfqjvSyw/mNxP4/3H8KIYkNoU/0B2c0JyyXSBB3LDYqIY8"
        + "Qjy+WkjfNHSaYQUNzsglFMgKzb26Ehs7QROOOGUdrB3VOJWdOtB5XGacR0ssuEQ7"
        + "fotoOT5GwbjAhdaE+w6m3TQG2hx42cRjERvPIBXSeu9gQN+64AVFQYIOm3gtKrSU"
        + "tcp5zdu1lQK+VSw2Ia9uObZ2WuxdavPM+pCKFXe7ulwroYf4DnBdIwEIee+r15E4"
        + "gTWzB9R5oiWn95B16+txotDBqwIG+QcIlzXafk1hUXWS9hn13/vJpU6bihQRTBB0"
        + "g68v/LbWa1dGHQIDAQABo4GcMIGZMA4GA1UdDwEB/wQEAwIBhjAPBgNVHRMBAf8E"
        + "BTADAQH/MB0GA1UdDgQWBBT/SxpDmvUZlqsYACthye5AnY7HBDAfBgNVHSMEGDAW"
        + "gBQr0GlHlHYJ/vRrjS5ApvdHTX8IXjA2BgNVHR8ELzAtMCugKaAnhiVodHRwOi8v"
        + "d3d3LmFwcGxlLmNvbS9hcHBsZWNhL3Jvb3QuY3JsMA0GCSqGSIb3DQEBBQUAA4IB"
        + "AQCetK89t2HgZMOGJ9I/6eQIUHeigQmMfbfQVFLe/o1I8obBF+UaXSkg04HK7sij"
        + "YbOQn3Po48i8pxK0jC2q9TknGfX7+RR7OrR4GppMlus2x/615xR+bE+oIrojgvDO"
        + "+gl7ig1aYSF0esrCymvCY0B3IyuPoClc6638zNxaQkIuyE+0kNJu/E+KDqi3g1xc"
        + "EgIVF6hlfVooK2lfdp4v4J7sQVeXxQ+aoHC4LI9tgLVG7OhYsARAPMNiigq3qVtY"
        + "fep7jP/3+L/SwZV2BdddFk3xHn2ygRDoR3QS8eZgP+NvtqTG4Qiz5H2Y8fvQQrJZ"
        + "Jhf7cmsFqayUv4gKCe/SpSWu"
    };

    /**
     * Returns the single CA-signed leaf or throws. Every rule failure, including an untrusted
     * leaf, is an IOException, while digest or encoding failures surface as
     * GeneralSecurityException.
     */
    static Accepted select(final Collection<? extends Certificate> chain,
                           final Collection<X509Certificate> anchors)
            throws GeneralSecurityException, IOException {
        // An empty bundle, or one with five or more certificates, is refused before any
        // certificate is examined.
        if (chain.isEmpty() || chain.size() > 4) {
            throw new IOException("Certificate count limit");
        }
        final Set<String> fingerprints = new HashSet<>();
        Accepted selected = null;
        String lastLeaf = "none";
        int leafCandidates = 0;
        for (final Certificate item : chain) {
            if (!(item instanceof X509Certificate)) {
                throw new IOException("Unsupported certificate container");
            }
            final X509Certificate certificate = (X509Certificate) item;
            // Duplicates are found by the SHA-256 of the full DER encoding. This runs before the
            // CA skip, so a CA certificate sent twice also fails the bundle.
            final String fingerprint = hex(MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getEncoded()));
            if (!fingerprints.add(fingerprint)) {
                throw new IOException("Duplicate accessory certificate");
            }
            // Do not reject the whole certificate bundle because an intermediate
            // or root uses an extension unknown to this JVM. The accepted leaf
            // below must be independently CA-signed, identity-bound, and have
            // no unknown critical extension.
            if (certificate.getBasicConstraints() != -1) {
                // getBasicConstraints returns -1 only for non-CA certificates, so every CA
                // certificate is passed over here without extension, CN or signature checks and
                // never counts as a leaf.
                continue;
            }
            // Every critical extension on a leaf must be one of the three tolerated OIDs. Any
            // other one, known to the JVM or not, rejects the whole bundle, even when that leaf
            // would never have been trusted.
            final Set<String> critical = certificate.getCriticalExtensionOIDs();
            if (critical != null) {
                final Set<String> unknownCritical = new HashSet<>(critical);
                // These leaf extensions may be critical; they do not change
                // the identity, CA-signature, or key-usage checks.
                unknownCritical.remove("2.5.29.15"); // keyUsage
                unknownCritical.remove("2.5.29.19"); // basicConstraints
                // Apple MFi v3 capabilities extension; it has no effect on
                // CA verification below.
                unknownCritical.remove("1.2.840.113635.100.6.36");
                if (!unknownCritical.isEmpty()) {
                    throw new IOException("Unsupported critical accessory certificate extension");
                }
            }
            // getExtensionValue returns the DER OCTET STRING wrapper, so a valid value is tag 4,
            // length byte 34 and 34 content bytes, 36 bytes in all. An absent extension is
            // allowed.
            final byte[] mfi3 = certificate.getExtensionValue("1.2.840.113635.100.6.36");
            if (mfi3 != null && (mfi3.length != 36 || mfi3[0] != 4 || mfi3[1] != 34)) {
                throw new IOException("Malformed MFi v3 capabilities");
            }
            // Counted before the signature check, so unsigned leaves still make the bundle
            // ambiguous at the end.
            leafCandidates++;
            // The CN is identity, not a substitute for the certificate
            // signature under an accepted CA.
            if (signedByAccessoryCa(certificate, anchors)) {
                // Key usage bit 0 is digitalSignature. A certificate without a key usage extension
                // passes; one that has the extension must have that bit set.
                final boolean[] usage = certificate.getKeyUsage();
                if (usage != null && (usage.length == 0 || !usage[0])) {
                    throw new IOException("Certificate cannot sign");
                }
                // A second CA-signed leaf fails at once instead of one being picked.
                if (selected != null) {
                    throw new IOException("Ambiguous accessory certificate");
                }
                selected = new Accepted(certificate, "apple-iap-ca");
            }
            // Records the last leaf seen, signed or not, so the untrusted error can name it. It
            // stays none when the bundle holds only CA certificates.
            lastLeaf = fingerprint;
        }
        // Trust is checked before the leaf count. A bundle with a CA-signed leaf plus an unsigned
        // leaf fails with the ambiguity message, while a bundle with only unsigned leaves fails as
        // untrusted.
        if (selected == null) {
            throw new IOException("Untrusted accessory certificate; leaf-sha256=" + lastLeaf);
        }
        if (leafCandidates != 1) {
            throw new IOException("Ambiguous accessory certificate bundle");
        }
        return selected;
    }

    /**
     * The identity and notBefore checks run before any anchor is tried, so a wrong CN or an old
     * notBefore is rejected without any signature work.
     */
    private static boolean signedByAccessoryCa(final X509Certificate certificate,
                                               final Collection<X509Certificate> anchors) {
        if (!ACCESSORY_CN.matcher(certificate.getSubjectX500Principal().getName()).find()
                || certificate.getNotBefore().getTime() <= MIN_NOT_BEFORE) {
            return false;
        }
        // An anchor is tried only if its subject equals the leaf's issuer and it is a CA. When
        // several anchors match, each gets a turn until one verifies.
        for (final X509Certificate anchor : anchors) {
            if (!certificate.getIssuerX500Principal().equals(anchor.getSubjectX500Principal())
                    || anchor.getBasicConstraints() < 0) {
                continue;
            }
            final boolean[] usage = anchor.getKeyUsage();
            // Bit 5 is keyCertSign. An anchor with no key usage extension is accepted; one whose
            // array is too short or lacks the bit is skipped.
            if (usage != null && (usage.length <= 5 || !usage[5])) {
                continue;
            }
            try {
                // On the standard path, any verification failure falls through to the ECDSA
                // fallback rather than ending the check.
                certificate.verify(anchor.getPublicKey());
                return true;
            } catch (final GeneralSecurityException ignored) {
                // Some accessory certificates carry a P-256 ECDSA signature with
                // nonstandard sign padding that Java rejects, so verify this
                // case explicitly before rejecting it.
                try {
                    // Only ecdsa-with-SHA256 signatures under an EC anchor key on a 256-bit field
                    // reach the fallback. Any exception inside it is swallowed, and the loop moves
                    // on to the next anchor.
                    if ("1.2.840.10045.4.3.2".equals(certificate.getSigAlgOID())
                            && anchor.getPublicKey() instanceof ECPublicKey) {
                        final ECPublicKey publicKey = (ECPublicKey) anchor.getPublicKey();
                        if (publicKey.getParams().getCurve().getField().getFieldSize() != 256) {
                            continue;
                        }
                        // The signature is rebuilt from the certificate's raw signature bytes and
                        // the anchor curve's order, then checked over the TBS bytes with
                        // SHA256withECDSA, the algorithm that OID names.
                        final byte[] signature = accessoryEcdsaSignature(
                                certificate.getSignature(), publicKey.getParams().getOrder());
                        final Signature verifier = Signature.getInstance("SHA256withECDSA");
                        verifier.initVerify(publicKey);
                        verifier.update(certificate.getTBSCertificate());
                        if (verifier.verify(signature)) {
                            return true;
                        }
                    }
                } catch (final GeneralSecurityException | IOException ignored2) {
                }
            }
        }
        // Reached when no anchor matched or every verification failed, including fallback errors.
        return false;
    }

    /**
     * Extract r and s from an ASN.1 ECDSA signature in which at least one
     * scalar is a 32-octet INTEGER with the high bit set, i.e. missing its
     * sign-padding zero. Signatures without that quirk, length ambiguities,
     * nonminimal leading zeroes and trailing bytes are rejected.
     */
    private static byte[] accessoryEcdsaSignature(final byte[] der, final BigInteger order)
            throws IOException {
        // The outer SEQUENCE must use a one-byte length equal to the rest of the array, so a
        // 70-byte signature starts 30 44. Two 33-byte INTEGERs take 2 + 35 + 35 = 72 bytes, and
        // two 1-byte INTEGERs take the minimum of 8.
        if (der.length < 8 || der.length > 72 || der[0] != 0x30
                || (der[1] & 0xff) != der.length - 2) {
            throw new IOException("Invalid accessory ECDSA certificate signature");
        }
        // A fixed r||s buffer: r fills bytes 0 to 31 and s bytes 32 to 63, each right-aligned.
        final byte[] raw = new byte[64];
        int position = 2;
        boolean signPaddingQuirk = false;
        for (int component = 0; component < 2; component++) {
            if (position + 2 > der.length || der[position++] != 2) {
                throw new IOException("Invalid ECDSA INTEGER");
            }
            // Only short-form lengths from 1 to 33 are read; a long-form length byte such as 0x81
            // is above 33 and fails.
            int length = der[position++] & 0xff;
            if (length < 1 || length > 33 || position + length > der.length) {
                throw new IOException("Invalid ECDSA INTEGER size");
            }
            final int first = der[position] & 0xff;
            // A set high bit makes the INTEGER read as negative. It is accepted only at exactly 32
            // bytes, an unpadded 256-bit scalar, and it marks the quirk.
            if ((der[position] & 0x80) != 0) {
                if (length != 32) {
                    throw new IOException("Invalid negative ECDSA scalar");
                }
                signPaddingQuirk = true;
            }
            // A leading zero is allowed only as sign padding before a byte with its high bit set.
            // It is dropped, so a properly padded 33-byte INTEGER becomes a 32-byte scalar.
            if (first == 0 && length > 1) {
                if ((der[position + 1] & 0x80) == 0) {
                    throw new IOException("Nonminimal ECDSA scalar");
                }
                position++;
                length--;
            }
            final int scalarLength = length;
            // Reject P-521 and every other curve with a wider scalar. This is
            // deliberately not a general lax-DER decoder.
            if (scalarLength > 32) {
                throw new IOException("Oversized ECDSA scalar");
            }
            // Right-aligns the scalar in its half: an s of 31 bytes lands at offset 32 + 32 - 31 =
            // 33, leaving byte 32 zero.
            final int offset = component * 32 + 32 - scalarLength;
            System.arraycopy(der, position, raw, offset, scalarLength);
            position += scalarLength;
        }
        // Trailing bytes fail, and so does a signature with no unpadded scalar, since only the
        // quirky form gets this second attempt.
        if (position != der.length || !signPaddingQuirk) {
            throw new IOException("No accessory sign-padding quirk");
        }
        // The 64-byte r||s and the curve order go to Iap2Authentication.ecdsaDer, and its result
        // is the signature the fallback verifier checks.
        return Iap2Authentication.ecdsaDer(raw, order);
    }

    /**
     * Lowercase, two digits per byte, so a SHA-256 digest yields 64 characters.
     */
    static String hex(final byte[] value) {
        final StringBuilder out = new StringBuilder();
        for (final byte b : value) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * A test head unit's own CA, set only by its stand-in (tests and the start); while set it
     * stands in place of the built-in anchors.
     */
    static volatile List<X509Certificate> testAnchors;

    /**
     * Returns the unmodifiable built-in list, or testAnchors while set; the first call that needs
     * the built-in list initializes the holder class, which parses the embedded certificates.
     */
    static List<X509Certificate> anchors() {
        final List<X509Certificate> test = testAnchors;
        return test != null ? test : Builtin.ANCHORS;
    }

    /**
     * Pairs the selected leaf with a mode label; select only ever assigns one label.
     */
    static final class Accepted {
        final X509Certificate leaf;
        final String mode;
        Accepted(final X509Certificate leafCertificate, final String anchorMode) {
            leaf = leafCertificate;
            mode = anchorMode;
        }
    }

    private static final class Builtin {
        /**
         * Loaded when Builtin is first initialized, which the first anchors() call causes, and
         * shared by every later call.
         */
        static final List<X509Certificate> ANCHORS = load();
        private static List<X509Certificate> load() {
            try {
                final CertificateFactory factory = CertificateFactory.getInstance("X.509");
                final List<X509Certificate> loaded = new ArrayList<>();
                for (final String encoded : Iap2Trust.CA_DER) {
                    // Entries are decoded in array order, so the anchor list keeps that order, and
                    // signedByAccessoryCa tries anchors in it.
                    loaded.add((X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(Base64.getDecoder().decode(encoded))));
                }
                return Collections.unmodifiableList(loaded);
            } catch (final CertificateException impossible) {
                // A certificate that fails to parse fails class initialization. Later anchors()
                // calls then fail too, instead of returning a partial list.
                throw new ExceptionInInitializerError(impossible);
            }
        }
    }
}
