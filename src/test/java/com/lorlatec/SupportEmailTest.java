/*
 * Checks that mailto percent-encodes subject and body as UTF-8, with spaces as %20 and reserved
 * characters escaped.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SupportEmailTest {
    @Test public void subjectAndBodyArePercentEncodedUtf8WithSpacesAsPercent20() {
        assertEquals("mailto:support@mail.example?subject=NBT%20Bridge%20%D0%BE%D1%82%D0%B7%D1%8B%D0%B2"
                + "&body=a%2Bb%26c%3Dd%0Av%3A%200.69", SupportEmail.mailto("NBT Bridge отзыв", "a+b&c=d\nv: 0.69"));
    }
}
