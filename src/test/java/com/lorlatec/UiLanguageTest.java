/*
 * Checks that UiLanguage.select switches the active language. Text lookups and status-string
 * translation must follow the choice, and a broadcast with the change action must go to the
 * application's own package.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiLanguageTest {
    @Test public void switchingLanguageChangesStringsAndStatusTexts() {
        Application app = RuntimeEnvironment.getApplication();
        UiLanguage.select(app, "en");
        assertEquals("en", UiLanguage.code(app));
        assertEquals("Stop", UiLanguage.text(app, R.string.ui_101));
        // With English selected, translate turns a Russian status string into its English form.
        assertEquals("BMW is connecting…", UiLanguage.translate(app, "BMW подключается…"));
        UiLanguage.select(app, "ru");
        assertEquals("Остановить", UiLanguage.text(app, R.string.ui_101));
        // With Russian selected, the same string comes back unchanged.
        assertEquals("BMW подключается…", UiLanguage.translate(app, "BMW подключается…"));
        // Index 1 is the second broadcast Robolectric recorded.
        Intent sent = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.lorlatec.UI_LANGUAGE_CHANGED", sent.getAction());
        // The broadcast is limited to the application's own package.
        assertEquals(app.getPackageName(), sent.getPackage());
    }
}
