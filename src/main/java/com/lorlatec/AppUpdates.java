/*
 * The app's own updates: the Extras row "App updates" (settings(): the server address, which
 * AdBanner reads too, and a check now) and the check after start-up (resume(), at most every six
 * hours; pause()). The server describes its newest version at {server}/api/v1/update as
 * {"version_code", "version_name", "size", "sha256", "file_path"}. A newer version than the installed
 * one is offered, downloaded with the size and SHA-256 checks AdBanner applies to its media, and
 * handed to the system installer in a PackageInstaller session.
 */
package com.lorlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.LongConsumer;

import org.json.JSONObject;

final class AppUpdates {
    private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    private static final String STATUS = "com.lorlatec.UPDATE_STATUS";
    private final Activity activity;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Bumped on every check, download, cancel and pause; background work compares against it.
    private volatile int generation;
    private AlertDialog dialog;
    private boolean listening;

    AppUpdates(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /** Checks quietly unless the last successful check is less than six hours old. */
    void resume() {
        if (System.currentTimeMillis() - prefs.getLong("checked_at", 0) >= CHECK_INTERVAL_MS) check(false);
    }

    void pause() {
        generation++;
        show(null);
    }

    void settings() {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint(tr(R.string.ui_093));
        field.setText(server());
        show(new AlertDialog.Builder(activity).setTitle(tr(R.string.ui_092)).setView(field)
                .setPositiveButton(tr(R.string.ui_095), (d, w) -> save(field))
                .setNeutralButton(tr(R.string.ui_094), (d, w) -> { save(field); check(true); })
                .setNegativeButton(tr(R.string.ui_038), null).create());
    }

    private void save(EditText field) {
        String value = field.getText().toString().trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        prefs.edit().putString("server", value).apply();
    }

    private String server() { return prefs.getString("server", AppServer.BASE_URL); }

    /** A manual check reports every outcome; the quiet one only offers a newer version. */
    private void check(boolean manual) {
        String server = server();
        int token = ++generation;
        new Thread(() -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                fetch(server + "/api/v1/update", 32768, body, token, null);
                JSONObject update = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                long size = update.getLong("size");
                String sha256 = update.getString("sha256"), path = update.getString("file_path");
                if (size <= 0 || !sha256.matches("[a-f0-9]{64}") || !path.startsWith("/")) throw new IOException();
                boolean newer = update.getLong("version_code") > activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                handler.post(() -> {
                    if (!alive(token)) return;
                    prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply();
                    if (newer) {
                        show(new AlertDialog.Builder(activity).setTitle(tr(R.string.ui_092))
                                .setMessage(String.format(tr(R.string.ui_096), update.optString("version_name")))
                                .setPositiveButton(tr(R.string.ui_097), (d, w) -> download(server + path, size, sha256))
                                .setNegativeButton(tr(R.string.ui_038), null).create());
                    } else if (manual) message(tr(R.string.ui_098));
                });
            } catch (Exception failed) {
                handler.post(() -> { if (manual && alive(token)) message(tr(R.string.ui_099)); });
            }
        }, "app-update-check").start();
    }

    private void download(String url, long size, String sha256) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            message(tr(R.string.ui_113));
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
            }
            return;
        }
        int token = ++generation;
        boolean english = UiLanguage.code(activity).equals("en");
        AlertDialog progress = new AlertDialog.Builder(activity).setTitle(tr(R.string.ui_107))
                .setMessage(DownloadProgress.size(0, size, english)).setCancelable(false)
                .setNegativeButton(tr(R.string.ui_082), (d, w) -> generation++).create();
        show(progress);
        File file = new File(activity.getCacheDir(), "nbt-update.apk");
        new Thread(() -> {
            try {
                String hash;
                try (OutputStream out = new FileOutputStream(file)) {
                    hash = fetch(url, size, out, token, read -> handler.post(() -> {
                        if (dialog == progress) progress.setMessage(DownloadProgress.size(read, size, english));
                    }));
                }
                // As in AdBanner, the file must have exactly the declared size and SHA-256.
                if (file.length() != size || !hash.equals(sha256) || generation != token) throw new IOException();
                install(file);
                handler.post(() -> { if (dialog == progress) show(null); });
            } catch (Exception failed) {
                handler.post(() -> { if (alive(token)) message(tr(R.string.ui_110)); });
            } finally {
                file.delete();
            }
        }, "app-update-download").start();
    }

    /** GETs url into out, at most limit bytes, and returns the SHA-256 of the body as lowercase hex. */
    private String fetch(String url, long limit, OutputStream out, int token, LongConsumer progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(4000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long read = 0, shown = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    read += n;
                    if (read > limit || generation != token) throw new IOException();
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    if (progress != null && SystemClock.uptimeMillis() - shown >= 250) {
                        shown = SystemClock.uptimeMillis();
                        progress.accept(read);
                    }
                }
            }
            return Iap2Trust.hex(digest.digest());
        } finally { connection.disconnect(); }
    }

    /** The installer reports through STATUS: first, as a rule, that the user must confirm. */
    private void install(File file) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (OutputStream out = session.openWrite("nbt-bridge.apk", 0, file.length())) {
                Files.copy(file.toPath(), out);
                session.fsync(out);
            }
            Context app = activity.getApplicationContext();
            synchronized (this) {
                if (!listening) app.registerReceiver(status, new IntentFilter(STATUS), Context.RECEIVER_NOT_EXPORTED);
                listening = true;
            }
            // Mutable so that the installer can add its status extras; explicit as Android 14 requires.
            session.commit(PendingIntent.getBroadcast(app, id, new Intent(STATUS).setPackage(app.getPackageName()),
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        } catch (IOException | RuntimeException failed) {
            installer.abandonSession(id);
            throw failed;
        }
    }

    private final BroadcastReceiver status = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The typed form needs API 33; the app runs from API 31.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            synchronized (AppUpdates.this) {
                context.unregisterReceiver(this);
                listening = false;
            }
            String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (result != PackageInstaller.STATUS_SUCCESS && !activity.isFinishing() && !activity.isDestroyed()) {
                message(tr(R.string.ui_110) + (detail == null ? "" : "\n\n" + detail));
            }
        }
    };

    private boolean alive(int token) {
        return generation == token && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void message(String text) {
        show(new AlertDialog.Builder(activity).setTitle(tr(R.string.ui_092)).setMessage(text)
                .setPositiveButton(tr(R.string.ui_038), null).create());
    }

    /** Replaces the dialog on screen, if any, with next (null: none). */
    private void show(AlertDialog next) {
        if (dialog != null) dialog.dismiss();
        dialog = next;
        if (next != null) next.show();
    }

    private String tr(int id) { return UiLanguage.text(activity, id); }
}
