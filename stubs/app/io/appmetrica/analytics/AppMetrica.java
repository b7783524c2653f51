/*
 * Stand-in for the AppMetrica analytics SDK (io.appmetrica.analytics), which this build cannot have.
 * It keeps the configuration it is activated with and reports nothing anywhere.
 */
package io.appmetrica.analytics;

import android.content.Context;

public final class AppMetrica {
    private static volatile AppMetricaConfig activeConfig;

    private AppMetrica() {}

    public static void activate(Context context, AppMetricaConfig config) {
        activeConfig = config;
    }
}
