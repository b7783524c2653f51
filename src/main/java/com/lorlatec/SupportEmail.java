/*
 * The mailto: address for the support mail, with subject and body percent-encoded as UTF-8.
 */
package com.lorlatec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class SupportEmail {
    static final String ADDRESS = "support@mail.example";

    private SupportEmail() {}

    static String mailto(String subject, String body) {
        return "mailto:" + ADDRESS + "?subject=" + encode(subject) + "&body=" + encode(body);
    }

    /** URLEncoder writes spaces as '+', which mail apps show literally in a mailto: URI. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
