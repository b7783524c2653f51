/*
 * Turns the car's Wi-Fi parameters into an SSID, security type, channel and a passphrase held as
 * bytes so that close can wipe them. parse fetches each parameter through
 * Iap2Authentication.parameter, strips trailing NULs, checks the SSID length and one-byte security
 * and channel, then zeroes the raw passphrase copy.
 */
package com.lorlatec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The car's Wi-Fi settings from AccessoryWiFiConfigurationInformation (0x5703): parameter 0 SSID,
 * 1 passphrase (UTF-8, NUL-terminated), 2 security type, 3 channel. Security types: 0 none, 1 WEP,
 * 2 WPA/WPA2 personal.
 */
public final class Iap2WifiConfiguration {
    public final String ssid;
    public final int security;
    private final int channel;
    private byte[] passphrase;

    private Iap2WifiConfiguration(String ssid, byte[] passphrase, int security, int channel) {
        this.ssid = ssid; this.passphrase = passphrase; this.security = security; this.channel = channel;
    }

    public static Iap2WifiConfiguration parse(byte[] params) throws IOException {
        // The SSID length is checked after its NULs are stripped, so a value of only NULs ends up
        // empty and is rejected.
        byte[] ssid = text(Iap2Authentication.parameter(params, 0)), security = Iap2Authentication.parameter(params, 2), channel = Iap2Authentication.parameter(params, 3);
        if (ssid == null || ssid.length < 1 || ssid.length > 32) throw new IOException("Wi-Fi SSID must be 1-32 bytes");
        if ((security != null && security.length != 1) || (channel != null && channel.length != 1)) throw new IOException("Invalid Wi-Fi security/channel parameter");
        // A missing passphrase, or one of only NULs, becomes empty, and summary then reports it as
        // absent.
        byte[] raw = Iap2Authentication.parameter(params, 1), passphrase = raw == null ? new byte[0] : text(raw);
        if (raw != null) Arrays.fill(raw, (byte) 0);
        // An absent security or channel parameter defaults to 0.
        return new Iap2WifiConfiguration(new String(ssid, StandardCharsets.UTF_8), passphrase, security == null ? 0 : security[0] & 255, channel == null ? 0 : channel[0] & 255);
    }

    /** The value without its NUL terminator. */
    private static byte[] text(byte[] value) {
        if (value == null) return null;
        // For example {'a', 0, 0} has end step from 3 down to 1, leaving "a".
        int end = value.length; while (end > 0 && value[end - 1] == 0) end--;
        return Arrays.copyOf(value, end);
    }

    /**
     * Shares the lock with close, so the passphrase is never read while it is being wiped.
     */
    public synchronized String password() { return new String(passphrase, StandardCharsets.UTF_8); }

    public String summary() {
        return String.format(Locale.ROOT, "SSID=\"%s\", security=%d, channel=%d, passphrase %s", ssid, security, channel, passphrase.length > 0 ? "received" : "absent");
    }

    /** Wipes the passphrase; password() is empty afterwards. */
    public synchronized void close() { Arrays.fill(passphrase, (byte) 0); passphrase = new byte[0]; }
}
