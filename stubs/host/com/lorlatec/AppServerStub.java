/*
 * Stand-in for the app's own server (AppServer.BASE_URL; the app reads the address from pref file
 * "app-updates", key "server"). A small HTTP server on 127.0.0.1 at an ephemeral port serving:
 *   GET /api/v1/ads             {"slots": {"launch": ad, "header": ad}}, each ad a direct image
 *                               placement that passes AdPolicy.mediaAllowed (expires 120 s after
 *                               the request);
 *   GET /api/v1/ads/media/<id>  the placeholder image that both ads name (a solid-colour PNG);
 *   GET /api/v1/update          {"version_code", "version_name", "size", "sha256", "file_path"};
 *   GET /api/v1/update/file     the update file.
 * Sizes and SHA-256 are computed from the bytes served at the time of each request.
 */
package com.lorlatec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import javax.imageio.ImageIO;

public final class AppServerStub {
    private final HttpServer server;
    private final byte[] image;
    private final String imageHash;
    private long versionCode;
    private String versionName;
    private byte[] update;

    /** Serves versionCode/versionName with the given file as the newest app version. */
    public AppServerStub(long versionCode, String versionName, byte[] file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BufferedImage placeholder = new BufferedImage(640, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 640; x++) placeholder.setRGB(x, y, 0xF97316);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(placeholder, "png", png);
        image = png.toByteArray();
        imageHash = sha256(image);
        update(versionCode, versionName, file);
        server.createContext("/api/v1/", this::handle);
    }

    /** Replaces the offered version; a description fetched before stays as it was. */
    public synchronized void update(long versionCode, String versionName, byte[] file) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        update = file.clone();
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    /** "http://127.0.0.1:port", the value for the "server" preference. */
    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String media = "/api/v1/ads/media/" + imageHash.substring(0, 32);
        byte[] body;
        String type = "application/json";
        synchronized (this) {
            if (!"GET".equals(exchange.getRequestMethod())) body = null;
            else if (path.equals("/api/v1/ads")) {
                body = ("{\"slots\": {\"launch\": " + ad(media) + ", \"header\": " + ad(media) + "}}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(media)) {
                body = image;
                type = "image/png";
            } else if (path.equals("/api/v1/update")) {
                body = String.format(Locale.ROOT, "{\"version_code\": %d, \"version_name\": \"%s\", \"size\": %d, \"sha256\": \"%s\", "
                        + "\"file_path\": \"/api/v1/update/file\"}", versionCode, versionName, update.length, sha256(update))
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/v1/update/file")) {
                body = update;
                type = "application/vnd.android.package-archive";
            } else body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private String ad(String media) {
        return String.format(Locale.ROOT, "{\"enabled\": true, \"provider\": \"direct\", \"kind\": \"image\", \"expires_at\": %d, "
                + "\"size\": %d, \"media_path\": \"%s\", \"sha256\": \"%s\", \"target_url\": \"https://advertiser.example/\", "
                + "\"advertiser\": \"NbtBridgeDemo\", \"erid\": \"StandIn0001\"}",
                System.currentTimeMillis() / 1000 + 120, image.length, media, imageHash);
    }

    static String sha256(byte[] data) {
        try {
            return Iap2Trust.hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
