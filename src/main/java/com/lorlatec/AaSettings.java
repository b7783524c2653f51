/*
 * Opens Android Auto's own screen (where its settings and developer menu are), or else its page in
 * the system's app settings.
 */
package com.lorlatec;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class AaSettings {
    static final String PACKAGE = "com.google.android.projection.gearhead";

    private AaSettings() {}

    /** False when neither could be started; never throws. */
    static boolean open(Activity activity) {
        try {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE);
            if (launch != null) {
                activity.startActivity(launch);
                return true;
            }
        } catch (RuntimeException ignored) {
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + PACKAGE)));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
