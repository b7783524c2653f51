package com.lorlatec;

import android.app.Application;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

/** AppMetrica is initialised once for the whole process, without location tracking. */
public final class BridgeApplication extends Application {
    /**
     * Runs once per process before any activity or service starts, so activation happens once.
     */
    @Override public void onCreate() {
        super.onCreate();
        AppMetrica.activate(this,
                AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                        .withLocationTracking(false)
                        .build());
    }
}
