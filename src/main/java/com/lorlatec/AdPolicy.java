/*
 * Holds static predicates that decide whether a direct ad descriptor or its media entry may be
 * used. They check each field's presence, length and format, require HTTPS links, and require an
 * expiry inside a short window after now.
 */
package com.lorlatec;

import java.net.URI;

/** Guards for untrusted direct-ad descriptors. */
final class AdPolicy {
    /**
     * Accepts only a parseable URI with scheme exactly lowercase https, a host and no user-info;
     * any parse error yields false.
     */
    static boolean https(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (Exception malformed) {
            return false;
        }
    }

    /**
     * Expiry must be after now and at most one day (86,400 s) ahead; ref must be 4 to 200 ASCII
     * letters or digits.
     */
    static boolean allowed(boolean active, String delivery, String title,
                           String rating, String mileage, String ref,
                           String destination, long expiresAt, long nowSeconds) {
        return active && "direct".equals(delivery) && title != null
                && !title.trim().isEmpty() && title.length() <= 100
                && rating != null && rating.length() <= 300
                && mileage != null && !mileage.trim().isEmpty()
                && mileage.length() <= 200
                && ref != null && ref.matches("[A-Za-z0-9]{4,200}")
                && https(destination) && expiresAt > nowSeconds
                && expiresAt - nowSeconds <= 86_400L;
    }

    static boolean mediaAllowed(boolean active, String delivery, long expiresAt,
                                long nowSeconds, long size, String path,
                                String sha256, String url, String advertiser,
                                String erid, String type) {
        // Media expiry must fall within the next 180 s. Size is capped at 8 MiB for image and 30
        // MiB otherwise, and any type other than image or video fails the last check.
        return active && "direct".equals(delivery) && expiresAt > nowSeconds
                && expiresAt - nowSeconds <= 180L && size > 0
                && size <= ("image".equals(type) ? 8L : 30L) * 1_048_576L
                && path != null && path.matches("/api/v1/ads/media/[a-f0-9]{32}")
                && sha256 != null && sha256.matches("[a-f0-9]{64}") && url != null
                && url.length() <= 2048 && https(url) && advertiser != null
                && !advertiser.trim().isEmpty() && advertiser.length() <= 200
                && erid != null && erid.matches("[A-Za-z0-9]{4,200}")
                && ("image".equals(type) || "video".equals(type));
    }
}
