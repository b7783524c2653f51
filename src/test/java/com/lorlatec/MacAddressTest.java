/*
 * Checks MacAddress. normalize trims, uppercases and accepts colon, dash or no separators, and
 * gives null for placeholders and malformed input. parseRoot prefers a valid SETTING line,
 * otherwise takes the first valid ADAPTER, and returns the address with its source label.
 */
package com.lorlatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MacAddressTest {
    @Test public void normalizeRefusesPlaceholdersAndMalformedInput() {
        assertEquals("AA:BB:CC:0D:EE:FF", MacAddress.normalize(" aa-bb-cc-0d-ee-ff "));
        assertEquals("AA:BB:CC:0D:EE:FF", MacAddress.normalize("aabbcc0deeff"));
        // null results for each: null and "null", empty, the 02:00 and all-zero placeholders,
        // all-ff, five groups, a non-hex digit, mixed separators, and three-digit groups.
        for (String bad : new String[] {null, "null", "", "02:00:00:00:00:00", "00:00:00:00:00:00",
                "ff:ff:ff:ff:ff:ff", "AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE:FG", "AA:BB-CC:DD:EE:FF", "AAB:BCC:DDE:EFF"}) {
            assertNull(bad, MacAddress.normalize(bad));
        }
    }

    @Test public void parseRootPrefersTheSettingAndSkipsPlaceholders() {
        assertArrayEquals(new String[] {"11:22:33:44:55:66", "bt_config.conf (root)"},
                MacAddress.parseRoot("SETTING=null\nADAPTER=02:00:00:00:00:00\nADAPTER=11:22:33:44:55:66"));
        assertEquals("AA:BB:CC:DD:EE:01", MacAddress.parseRoot("SETTING=aa:bb:cc:dd:ee:01\nADAPTER=11:22:33:44:55:66\n")[0]);
        // An empty SETTING and no ADAPTER give null.
        assertNull(MacAddress.parseRoot("SETTING=\n"));
    }
}
