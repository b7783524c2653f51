package com.lorlatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS 1.2 context of the local head unit: its RSA key and self-signed certificate (CN
 * Google-Android-Reference, resource aa-head-unit.pem) as identity. The peer is the phone's own
 * Android Auto server on 127.0.0.1, so its certificate is taken as it comes.
 */
final class AaLocalTls {
    static SSLContext context() throws Exception {
        String pem;
        try (InputStream in = AaLocalTls.class.getResourceAsStream("aa-head-unit.pem")) {
            if (in == null) throw new IOException("AA head unit identity missing");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) bytes.write(chunk, 0, n);
            pem = bytes.toString(StandardCharsets.US_ASCII.name());
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(block(pem, "PRIVATE KEY")));
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(block(pem, "CERTIFICATE")));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType()); store.load(null, null);
        store.setKeyEntry("head-unit", key, new char[0], new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, new char[0]);
        TrustManager local = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.2"); context.init(keys.getKeyManagers(), new TrustManager[]{local}, null);
        return context;
    }

    private static byte[] block(String pem, String label) throws IOException {
        int begin = pem.indexOf("-----BEGIN " + label + "-----"), end = pem.indexOf("-----END " + label + "-----");
        if (begin < 0 || end < begin) throw new IOException("AA head unit identity: no " + label);
        return Base64.getMimeDecoder().decode(pem.substring(begin + label.length() + 16, end));
    }
}
