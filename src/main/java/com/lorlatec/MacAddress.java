/*
 * Bluetooth address spelling: one upper-case colon form, or null for anything that is not a real
 * adapter address (Android's 02:00:00:00:00:00 placeholder, all zeros, broadcast, malformed).
 */
package com.lorlatec;

import java.util.Locale;

final class MacAddress {
    private MacAddress() {}

    /** "AA:BB:CC:DD:EE:FF", from ':' or '-' separated or bare hex; null when unusable. */
    static String normalize(String value) {
        if (value == null) return null;
        String hex = value.trim().replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
        if (!hex.matches("[0-9A-F]{12}") || hex.equals("020000000000") || hex.equals("000000000000")
                || hex.equals("FFFFFFFFFFFF")) return null;
        String separators = value.trim().replaceAll("[0-9A-Fa-f]", "");
        if (!separators.isEmpty() && !separators.matches(":{5}|-{5}")) return null;
        StringBuilder out = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) out.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        return out.toString();
    }

    /**
     * Reads BluetoothMacResolver's root script output: the SETTING= value first, else the first
     * usable ADAPTER= value. Returns {address, source} or null.
     */
    static String[] parseRoot(String output) {
        if (output == null) return null;
        String adapter = null;
        for (String line : output.split("\r?\n")) {
            if (line.startsWith("SETTING=")) {
                String address = normalize(line.substring(8));
                if (address != null) return new String[] {address, "Settings.Secure (root)"};
            } else if (line.startsWith("ADAPTER=") && adapter == null) {
                adapter = normalize(line.substring(8));
            }
        }
        return adapter == null ? null : new String[] {adapter, "bt_config.conf (root)"};
    }
}
