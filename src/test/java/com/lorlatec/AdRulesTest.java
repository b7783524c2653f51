/*
 * Checks AdPolicy.mediaAllowed, StartupAdWindow and DownloadProgress.size with fixed inputs and no
 * Android runtime. The media helper pins every argument but expiry, size, path, URL, erid and
 * type, so each case changes one of these against a base that passes. NOW is in seconds, as the
 * expiry cases show.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of AdPolicy.mediaAllowed, StartupAdWindow and DownloadProgress. */
public class AdRulesTest {
    private static final long NOW = 1_700_000_000L;
    /**
     * 32 hex characters after the media prefix; SHA is 64 hex characters.
     */
    private static final String PATH = "/api/v1/ads/media/0123456789abcdef0123456789abcdef";
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static boolean media(long expiresAt, long size, String path, String url, String erid, String type) {
        // The first two arguments are fixed at true and "direct"; the last test in this group
        // changes "direct" to "network".
        return AdPolicy.mediaAllowed(true, "direct", expiresAt, NOW, size, path, SHA, url, "Advertiser", erid, type);
    }

    @Test public void mediaExpiresWithinThreeMinutes() {
        // Expiry must lie after NOW and at most 180 s ahead: NOW + 180 passes, while NOW + 181 and
        // NOW itself fail.
        assertTrue(media(NOW + 180, 1, PATH, "https://ads.example/x", "erid1", "image"));
        assertFalse(media(NOW + 181, 1, PATH, "https://ads.example/x", "erid1", "image"));
        assertFalse(media(NOW, 1, PATH, "https://ads.example/x", "erid1", "image"));
    }

    @Test public void mediaSizeCapDependsOnType() {
        long mib = 1_048_576L;
        // Images may be up to 8 MiB inclusive; video may exceed 8 MiB but not 30 MiB + 1, and a
        // size of 0 fails for any type.
        assertTrue(media(NOW + 60, 8 * mib, PATH, "https://ads.example/x", "erid1", "image"));
        assertFalse(media(NOW + 60, 8 * mib + 1, PATH, "https://ads.example/x", "erid1", "image"));
        assertTrue(media(NOW + 60, 8 * mib + 1, PATH, "https://ads.example/x", "erid1", "video"));
        assertFalse(media(NOW + 60, 30 * mib + 1, PATH, "https://ads.example/x", "erid1", "video"));
        assertFalse(media(NOW + 60, 0, PATH, "https://ads.example/x", "erid1", "image"));
    }

    @Test public void mediaRefusesUnknownTypeForeignPathAndUnsafeUrl() {
        // Refused in turn: type "audio", a path with "..", plain http, a URL with user info, an
        // erid with a hyphen, and mode "network".
        assertFalse(media(NOW + 60, 1, PATH, "https://ads.example/x", "erid1", "audio"));
        assertFalse(media(NOW + 60, 1, "/api/v1/ads/media/../../secret", "https://ads.example/x", "erid1", "image"));
        assertFalse(media(NOW + 60, 1, PATH, "http://ads.example/x", "erid1", "image"));
        assertFalse(media(NOW + 60, 1, PATH, "https://user@ads.example/x", "erid1", "image"));
        assertFalse(media(NOW + 60, 1, PATH, "https://ads.example/x", "erid-1", "image"));
        assertFalse(AdPolicy.mediaAllowed(true, "network", NOW + 60, NOW, 1, PATH, SHA, "https://ads.example/x", "Advertiser", "erid1", "image"));
    }

    @Test public void startupWindowClosesAfterItsTimeOrOnClose() {
        StartupAdWindow window = new StartupAdWindow(1000);
        // Opened at 1000, the window allows showing until 3499 and not at 3500, so it lasts 2500
        // ms; close ends it at once.
        assertTrue(window.canShow(3499));
        assertFalse(window.canShow(3500));
        window.close();
        assertFalse(window.canShow(1000));
    }

    @Test public void downloadSizeIsLocalisedAndNeverNegative() {
        // Sizes are in units of 1,000,000 bytes with one decimal: 12,345,678 gives 12.3. English
        // uses a point, the other language a comma and its own unit, and -5 is shown as 0.
        assertEquals("1.5 / 2.0 MB", DownloadProgress.size(1_500_000, 2_000_000, true));
        assertEquals("0,0 / 12,3 МБ", DownloadProgress.size(-5, 12_345_678, false));
    }
}
