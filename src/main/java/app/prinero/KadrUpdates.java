/*
 * Checks a JSON manifest for a newer release and, on request, saves the verified APK to Downloads
 * without installing it. resumed runs a check on a single-thread executor, and check validates the
 * manifest against the installed version. The result is posted back to the main thread into shared
 * static state (current, checking, downloading, retryAt), which the banner reads. mount must run
 * first to attach a Banner, and render only updates the banner the weak reference still holds. A
 * tap calls start, which opens a browser below API 29 and otherwise downloads through MediaStore,
 * checking size and SHA-256 before publishing.
 */
package app.prinero;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Manual updater: it downloads and verifies the APK but never installs it. */
final class KadrUpdates {
    private static final String ROOT = "https://releases.example";
    private static final String MANIFEST = ROOT + "/updates.json";
    /**
     * Cap of 16 KiB, enforced on the declared length, on the bytes read in fetchManifest and again
     * on the string length in check.
     */
    private static final int MANIFEST_LIMIT = 16 * 1024;
    /**
     * 40 MiB (41,943,040 bytes), checked against the declared Content-Length in download and
     * against the bytes actually streamed in verifiedCopy.
     */
    private static final long APK_LIMIT = 40L * 1024L * 1024L;
    /**
     * Wait 15 minutes before the next check after a completed check, even one that found no
     * update.
     */
    private static final long NORMAL_INTERVAL = 15L * 60L * 1000L;
    /**
     * Retry one minute after a check that threw while reading the version or fetching the
     * manifest.
     */
    private static final long FAIL_INTERVAL = 60_000L;
    private static final int INK = 0xFF291916;
    private static final int CORAL = 0xFFFF9788;

    /**
     * Built only by check, so url is always the derived download URL and sha256 is always 64
     * lowercase hex characters.
     */
    static final class Release {
        final String version; final long code; final String url, sha256;
        private Release(String version, long code, String url, String sha256) {
            this.version = version; this.code = code; this.url = url; this.sha256 = sha256;
        }
        /**
         * Version 1.4.2 gives Kadr-Android-1.4.2.apk, the same name check requires at the end of
         * the download URL.
         */
        String file() { return "Kadr-Android-" + version + ".apk"; }
    }

    /**
     * One worker thread, so a check and a download never run at the same time and tasks run in
     * submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Written by the calling thread and by main-thread posts, never by the executor; they block
     * overlapping checks and repeated downloads.
     */
    private static boolean checking, downloading;
    private static long retryAt;
    private static Release current;
    /**
     * Weak, so a banner from a destroyed activity can be collected; only the most recent mount is
     * tracked.
     */
    private static WeakReference<Banner> mounted = new WeakReference<>(null);

    static void resumed(Activity activity) {
        Context context = activity.getApplicationContext();
        // Going offline hides the banner at once and leaves retryAt alone, so a check can run as
        // soon as the device is back online.
        if (!online(context)) { current = null; render(); return; }
        // retryAt starts at 0, so the first call while online always starts a check.
        if (checking || SystemClock.elapsedRealtime() < retryAt) return;
        checking = true;
        IO.execute(() -> {
            Release found = null; boolean ok = false;
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                long installed = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
                // ok stays true when check returns null, because check swallows its own errors. A
                // malformed manifest therefore waits the normal 15 minutes; only version lookup or
                // network failures use the one-minute retry.
                found = check(fetchManifest(), info.versionName, installed); ok = true;
            } catch (Exception ignored) {}
            boolean done = ok; Release value = found;
            // All shared state is changed on the main thread, the same thread the banner renders
            // on.
            new Handler(Looper.getMainLooper()).post(() -> {
                checking = false;
                retryAt = SystemClock.elapsedRealtime() + (done ? NORMAL_INTERVAL : FAIL_INTERVAL);
                // Connectivity is checked again because it may have dropped while the fetch was
                // running.
                current = online(context) ? value : null; render();
            });
        });
    }

    /**
     * Returns a Release only when schema is 1, the version string and versionCode are both newer
     * than installed, the download URL matches the derived one and the hash is 64 hex digits; any
     * other input or exception gives null.
     */
    static Release check(String json, String version, long code) {
        try {
            if (json == null || json.length() > MANIFEST_LIMIT || code <= 0) return null;
            JSONObject root = new JSONObject(json), android = root.optJSONObject("android");
            // strictInt accepts only Integer or Long, so a schema of 1.0 or "1" is rejected.
            if (strictInt(root.opt("schema")) != 1 || android == null ||
                !(android.opt("version") instanceof String) ||
                !(android.opt("download") instanceof String) ||
                !(android.opt("sha256") instanceof String)) return null;
            int[] latest = version(android.optString("version")), installed = version(version);
            if (latest == null || installed == null) return null;
            int order = 0;
            // Compares parts from left to right and stops at the first difference, e.g. latest
            // 1.10.0 against installed 1.9.5 gives 0, then 10 against 9, so order is 1. Both
            // arrays always have three parts.
            for (int i = 0; i < latest.length && order == 0; i++) order = Integer.compare(latest[i], installed[i]);
            // A missing or non-integer versionCode gives -1, which always fails latestCode > code
            // because code was required to be positive.
            long latestCode = strictInt(android.opt("versionCode"));
            // The download field must equal this URL built from the version, so a manifest that
            // points anywhere else is rejected.
            String expected = ROOT + "/downloads/Kadr-Android-" + android.optString("version") + ".apk";
            String sha = android.optString("sha256");
            return order > 0 && latestCode > code && latestCode <= 2_100_000_000L &&
                expected.equals(android.optString("download")) &&
                sha.matches("[a-fA-F0-9]{64}")
                ? new Release(android.optString("version"), latestCode, expected, sha.toLowerCase(Locale.ROOT)) : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Any other type, including Double, String or null, maps to -1.
     */
    private static long strictInt(Object value) {
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1L;
    }

    private static int[] version(String value) {
        // Requires exactly three dot-separated parts of at most six digits with no leading zeros,
        // so parseInt cannot overflow. Inputs such as 1.02.3, 1.2 or 1.2.3-beta return null.
        if (value == null || !value.matches("(0|[1-9][0-9]{0,5})(\\.(0|[1-9][0-9]{0,5})){2}")) return null;
        String[] parts = value.split("\\.");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    /**
     * Counts as online only with a validated internet-capable active network; any exception counts
     * as offline.
     */
    private static boolean online(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) { return false; }
    }

    private static HttpsURLConnection request(String url, String accept) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 status check in the callers.
        c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        c.setConnectTimeout(7000); c.setReadTimeout(12000);
        c.setRequestProperty("Accept", accept); return c;
    }

    private static String fetchManifest() throws Exception {
        HttpsURLConnection c = request(MANIFEST, "application/json");
        try {
            // Parameters are dropped, e.g. "application/json; charset=utf-8" becomes
            // "application/json".
            String type = c.getContentType(), media = type == null ? "" : type.split(";", 2)[0].trim();
            // An unknown length (-1) passes here; the read loop below still enforces the limit.
            if (c.getResponseCode() != 200 || !"application/json".equalsIgnoreCase(media) ||
                c.getContentLengthLong() > MANIFEST_LIMIT) throw new IOException("Invalid update response");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never holds more than MANIFEST_LIMIT
                    // bytes.
                    if (out.size() + read > MANIFEST_LIMIT) throw new IOException();
                    out.write(buffer, 0, read);
                }
                // Always decoded as UTF-8, whatever charset the header declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    /**
     * Inserts the banner as the host's first child and makes it the render target, replacing any
     * earlier banner.
     */
    static void mount(Activity root, LinearLayout host) {
        Banner banner = new Banner(root);
        mounted = new WeakReference<>(banner);
        host.addView(banner, 0, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.render();
    }
    /**
     * Does nothing when no banner is mounted or it has been collected.
     */
    private static void render() { Banner b = mounted.get(); if (b != null) b.render(); }

    /**
     * Visible only while a release is known and the device is online.
     */
    private static final class Banner extends LinearLayout {
        final Activity host; final Button action; final TextView version;
        Banner(Activity context) {
            super(context); host = context; setOrientation(VERTICAL);
            setPadding(dp(12), dp(3), dp(12), dp(10));
            setBackground(KadrNav.round(CORAL, 0xFFEF8276, dp(16), 0, 0));
            action = new Button(context); action.setAllCaps(false); action.setTextSize(15);
            action.setTextColor(INK); action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            action.setMinHeight(dp(48)); action.setElevation(0); action.setStateListAnimator(null);
            action.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22291916),
                KadrNav.round(0x26FFFFFF, 0x0DFFFFFF, dp(13), 0, 0), null));
            LayoutParams actionLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionLp.topMargin = dp(6);
            addView(action, actionLp);
            // Reads current at click time, so a tap after the release is cleared does nothing.
            action.setOnClickListener(c -> { Release r = current; if (r != null) start(host, r); });
            version = new TextView(context); version.setTextColor(INK); version.setTextSize(13);
            version.setPadding(dp(3), dp(7), dp(3), 0); addView(version);
        }
        int dp(int value) { return KadrNav.dp(host, value); }
        void render() {
            boolean show = current != null && online(host);
            setVisibility(show ? VISIBLE : GONE); if (!show) return;
            // The button is disabled during a download; start also checks downloading, in case a
            // click arrives first.
            action.setText(downloading ? "Скачиваем обновление…" : "Доступно новое обновление");
            action.setEnabled(!downloading);
            action.setContentDescription("Скачать обновление " + current.version);
            version.setText("Версия " + current.version);
        }
    }

    private static void start(Activity activity, Release release) {
        if (downloading || !online(activity)) return;
        // Below API 29 it only hands the URL to a browser, so neither size nor hash is checked on
        // this path.
        if (Build.VERSION.SDK_INT < 29) {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.url))
                .addCategory(Intent.CATEGORY_BROWSABLE)); }
            catch (Exception ignored) { Toast.makeText(activity, "Не удалось открыть ссылку на APK.", Toast.LENGTH_LONG).show(); }
            return;
        }
        // Set before the task is queued, so further taps are ignored until the main-thread post
        // clears it.
        downloading = true; render();
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            boolean ok = false; try { download(app, release); ok = true; } catch (Exception ignored) {}
            boolean done = ok;
            // Uses the application context for the toast because the activity may be gone by now.
            new Handler(Looper.getMainLooper()).post(() -> { downloading = false; render();
                Toast.makeText(app, done ? "APK сохранён в «Загрузки». Для установки открой файл вручную." :
                    "Не удалось скачать и проверить APK. Попробуй позже.", Toast.LENGTH_LONG).show(); });
        });
    }

    /**
     * Streams the APK into a pending Downloads entry, publishes it only after verifiedCopy passes,
     * and deletes the entry on any failure after insertion.
     */
    private static void download(Context context, Release release) throws Exception {
        HttpsURLConnection c = request(release.url, "application/vnd.android.package-archive, application/octet-stream");
        Uri item = null; ContentResolver resolver = context.getContentResolver();
        try {
            if (c.getResponseCode() != 200) throw new IOException("Unexpected APK HTTP status");
            String raw = c.getContentType(), media = raw == null ? "" : raw.split(";", 2)[0].trim();
            if (!("application/vnd.android.package-archive".equalsIgnoreCase(media) ||
                "application/octet-stream".equalsIgnoreCase(media))) throw new IOException("Unexpected APK type");
            long length = c.getContentLengthLong();
            // Zero is rejected; -1 (unknown) passes and is handed to verifiedCopy, which then
            // skips the exact-length check.
            if (length > APK_LIMIT || length == 0) throw new IOException("Unexpected APK length");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, release.file());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
            // The entry stays pending, and so hidden from other apps, until the copy is verified.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            item = resolver.insert(Uri.parse("content://media/external_primary/downloads"), values);
            if (item == null) throw new IOException();
            // The streams close before IS_PENDING is cleared, so the file is complete when it is
            // published.
            try (InputStream in = c.getInputStream(); OutputStream out = resolver.openOutputStream(item, "w")) {
                if (out == null || !verifiedCopy(in, out, release.sha256, length)) throw new IOException("APK verification failed");
            }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (resolver.update(item, values, null, null) != 1) throw new IOException();
            // Published successfully; keep the file.
            item = null;
        } finally {
            // A non-null item here means a failure after insertion; the partial entry is removed,
            // and a delete error is ignored so the original exception propagates.
            if (item != null) { try { resolver.delete(item, null, null); } catch (Exception ignored) {} }
            c.disconnect();
        }
    }

    /** Copies the stream while counting and hashing it; true only if the size and SHA-256 match. */
    static boolean verifiedCopy(InputStream in, OutputStream out, String expectedSha, long expectedLength)
        throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192]; long written = 0; int read;
        while ((read = in.read(buffer)) != -1) {
            written += read;
            // Stops past 40 MiB even if the length header was missing; bytes already written are
            // removed by download's cleanup.
            if (written > APK_LIMIT) throw new IOException("APK too large");
            digest.update(buffer, 0, read); out.write(buffer, 0, read);
        }
        // An empty stream always fails; a negative expectedLength skips only the length
        // comparison.
        if (written == 0 || expectedLength >= 0 && written != expectedLength) return false;
        // The digest is rendered in lowercase hex, so expectedSha must be lowercase too, which
        // check guarantees.
        final char[] hex = "0123456789abcdef".toCharArray();
        StringBuilder actual = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // E.g. byte 0xA7 (-89) becomes v = 167, which appends 'a' then '7'.
            int v = b & 0xFF; actual.append(hex[v >> 4]).append(hex[v & 0x0F]);
        }
        return actual.toString().equals(expectedSha);
    }
}
