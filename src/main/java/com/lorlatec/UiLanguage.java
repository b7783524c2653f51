/*
 * The interface language chosen in the side menu: "ru" or "en", kept apart from the system locale.
 * Russian texts live in values/, English in values-en/.
 */
package com.lorlatec;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class UiLanguage {
    /** English for the session service's Russian status texts (uiDetail and its notification). */
    private static final Map<String, String> ENGLISH = new HashMap<>();
    static {
        ENGLISH.put("Ожидание подключения из BMW", "Waiting for the BMW to connect");
        ENGLISH.put("Устанавливаем связь с автомобилем", "Connecting to the car");
        ENGLISH.put("Подтвердите подключение Wi-Fi на телефоне", "Confirm the Wi-Fi connection on the phone");
        ENGLISH.put("Wi-Fi BMW подключён. Запускаем Android Auto", "BMW Wi-Fi connected. Starting Android Auto");
        ENGLISH.put("Передача Android Auto в BMW запущена", "Android Auto is running on the BMW");
        ENGLISH.put("Ожидание подключения из меню BMW", "Waiting for a connection from the BMW menu");
        ENGLISH.put("BMW подключается…", "BMW is connecting…");
        ENGLISH.put("Android Auto · сессия BMW запускается", "Android Auto · BMW session starting");
    }

    private UiLanguage() {}

    /** The stored choice; before any choice, "ru" on a Russian system and "en" otherwise. */
    static String code(Context context) {
        String system = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        return prefs(context).getString("code", "ru".equals(system) ? "ru" : "en");
    }

    /** Stores the choice and tells the app's own receivers (the session service redraws its notification). */
    static void select(Context context, String code) {
        prefs(context).edit().putString("code", code).apply();
        context.sendBroadcast(new Intent("com.lorlatec.UI_LANGUAGE_CHANGED").setPackage(context.getPackageName()));
    }

    /** The string in the chosen language, whatever the system locale. */
    static String text(Context context, int id) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(code(context)));
        return context.createConfigurationContext(configuration).getString(id);
    }

    static String translate(Context context, String text) {
        return "en".equals(code(context)) ? ENGLISH.getOrDefault(text, text) : text;
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ui-language", Context.MODE_PRIVATE);
    }
}
