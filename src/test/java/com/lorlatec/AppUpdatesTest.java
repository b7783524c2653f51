/*
 * Runs AppUpdates against a local AppServerStub offering version 70 ("0.70") as a 200,000-byte
 * package. The flow goes from offer to a failed download, then to a second check that succeeds,
 * and last to a check against the installed version. Before the first download is accepted, the
 * server's bytes are swapped for others of the same size; the download then ends with message
 * ui_110 and opens no installer session. A new check from the settings dialog offers 0.70 again,
 * and accepting it leads to exactly one installer session. When the server reports 69, the check
 * shows ui_098.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private AppServerStub server;
    private Activity activity;

    @Before public void start() throws Exception {
        // Every byte is 7, so the later replacement with 8s keeps the size and changes only the
        // content.
        byte[] apk = new byte[200_000];
        Arrays.fill(apk, (byte) 7);
        server = new AppServerStub(70, "0.70", apk);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The updater finds the stub through the "server" key in "app-updates"; commit stores it
        // before AppUpdates is built.
        activity.getSharedPreferences("app-updates", 0).edit().putString("server", server.address()).commit();
        // Grants permission to request installs, so nothing but the download itself can block the
        // installer session.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void stop() { server.stop(); }

    @Test public void newerVersionIsOfferedVerifiedAndHandedToTheInstaller() throws Exception {
        AppUpdates updates = new AppUpdates(activity);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        updates.resume();
        AlertDialog offer = shown(UiLanguage.text(activity, R.string.ui_096).replace("%1$s", "0.70"));
        byte[] replaced = new byte[200_000];
        Arrays.fill(replaced, (byte) 8);
        server.update(70, "0.70", replaced); // same size, other bytes than the description names
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(UiLanguage.text(activity, R.string.ui_110));
        // The failed download must leave the package installer without sessions.
        assertTrue(installer.getAllSessions().isEmpty());

        updates.settings();
        // The neutral button of the settings dialog starts a new update check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shown(UiLanguage.text(activity, R.string.ui_096).replace("%1$s", "0.70")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs in the background, so the main looper is idled up to 250 times while
        // waiting for the session.
        for (int i = 0; i < 250 && installer.getAllSessions().isEmpty(); i++) idle();
        assertEquals(1, installer.getAllSessions().size());

        server.update(69, "0.69", replaced); // the installed version code
        updates.settings();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shown(UiLanguage.text(activity, R.string.ui_098));
    }

    /**
     * Idles up to 250 times, 20 ms apart, until the latest AlertDialog is showing with exactly
     * this message; fail throws, so the final return null is never reached.
     */
    private static AlertDialog shown(String message) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) return dialog;
        }
        fail("no dialog: " + message);
        return null;
    }

    private static void idle() throws InterruptedException {
        // Runs what is queued on the main looper, then sleeps to give background threads time to
        // post more work.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
