/*
 * The mailto: address for the support mail, with subject and body percent-encoded as UTF-8.
 */
package com.lorlatec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class SupportEmail {
    static final String ADDRESS = "support@mail.example";

    private SupportEmail() {}

    static String mailto(String subject, String body) {
        return "mailto:" + ADDRESS + "?subject=" + encode(subject) + "&body=" + encode(body);
    }

    /**
     * URLEncoder writes spaces as '+', which mail apps show literally in a mailto: URI. The
     * charset-name form is used because the Charset form needs API 33 and the app runs from 31.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
