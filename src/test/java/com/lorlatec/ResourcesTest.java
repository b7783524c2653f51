/*
 * Checks that the same string resources resolve to Russian or English text depending on the locale
 * of a derived context.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void stringsComeFromBothLanguagesThroughRJava() {
        Context app = RuntimeEnvironment.getApplication();
        // The configuration is copied so that the application's own configuration is left
        // unchanged.
        Configuration ru = new Configuration(app.getResources().getConfiguration());
        ru.setLocale(new Locale("ru"));
        // The English configuration is built from the Russian one, so the two differ only in
        // locale.
        Configuration en = new Configuration(ru);
        en.setLocale(Locale.ENGLISH);
        // Each assertion reads the string through a context built for one locale, rather than
        // through the application context.
        assertEquals("Подключить Android Auto", app.createConfigurationContext(ru).getString(R.string.ui_031));
        assertEquals("Connect Android Auto", app.createConfigurationContext(en).getString(R.string.ui_031));
        // Suffixes joined to the device address keep their leading space.
        assertEquals(" · paired", app.createConfigurationContext(en).getString(R.string.ui_059));
    }
}
