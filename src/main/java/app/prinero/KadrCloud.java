/*
 * The «Кадр» account and its cloud copy. A session (uid, e-mail, ID token and refresh token) comes
 * from the sign-in service and is kept in the kadrCloud preferences. socialRequest and roomRequest
 * speak Firestore-style REST to the document store for the friends and room databases. viewing
 * picks the preferences every screen reads: the device's own store while signed out and for the
 * first account that signed in here, a store of its own for any other account. One sync reads the
 * account's sync document, merges records, removals and watch statuses with the local ones, writes
 * the result back under an updateTime precondition and stores it locally. entry builds the account
 * block of Settings and of the signed-out Friends page.
 */
package app.prinero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class KadrCloud {
    private static final String STORE = "https://firestore.googleapis.com/v1/";
    /**
     * The databases KadrFriends.DB and KadrRoom.write name.
     */
    private static final String SOCIAL = "projects/kadr-b84e3/databases/(default)/documents";
    private static final String ROOMS = "projects/your-project-id/databases/(default)/documents";
    private static final String SIGN_IN = "https://identitytoolkit.googleapis.com/v1/accounts:";
    private static final String TOKEN = "https://securetoken.googleapis.com/v1/token";
    /**
     * The device's own store, which the first account that signs in here shares.
     */
    private static final String DEVICE = "kadr";
    private static final String SESSION = "kadrCloud";
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static volatile boolean manual;

    private KadrCloud() {}

    private static SharedPreferences session(Context context) {
        return context.getApplicationContext().getSharedPreferences(SESSION, Context.MODE_PRIVATE);
    }

    static String sessionUid(Context context) {
        return session(context).getString("uid", "");
    }

    static String historyOwner(Context context) {
        return session(context).getString("historyOwner", "");
    }

    static SharedPreferences viewing(Context context) {
        String uid = sessionUid(context);
        return context.getApplicationContext().getSharedPreferences(
                uid.isEmpty() || uid.equals(historyOwner(context)) ? DEVICE : DEVICE + "_" + uid,
                Context.MODE_PRIVATE);
    }

    /**
     * Progress, recent and favourite records follow the account; links to files on this device
     * (media/, use/) and the design, filter and player settings stay here.
     */
    static boolean isSyncKey(String key) {
        return key != null && (key.startsWith("recent/") || key.startsWith("favorite/")
                || key.startsWith("episode/"));
    }

    static boolean autoEnabled(Context context) {
        return !sessionUid(context).isEmpty() && session(context).getBoolean("auto", true);
    }

    static boolean manualBusy() {
        return manual;
    }

    /**
     * The session's ID token, renewed through the sign-in service a minute before it expires.
     */
    static String roomToken(Context context, String uid) throws Exception {
        SharedPreferences session = session(context);
        if (uid.isEmpty() || !uid.equals(sessionUid(context))) throw new IOException("Session changed");
        if (System.currentTimeMillis() < session.getLong("expires", 0L) - 60_000L) {
            return session.getString("token", "");
        }
        JSONObject fresh = post(TOKEN, "grant_type=refresh_token&refresh_token="
                + java.net.URLEncoder.encode(session.getString("refresh", ""), "UTF-8"),
                "application/x-www-form-urlencoded");
        if (!uid.equals(fresh.optString("user_id")) || !uid.equals(sessionUid(context))) {
            throw new IOException("Session changed");
        }
        String token = fresh.getString("id_token");
        session.edit().putString("token", token)
                .putString("refresh", fresh.optString("refresh_token", session.getString("refresh", "")))
                .putLong("expires", System.currentTimeMillis() + fresh.optLong("expires_in", 3600L) * 1000L)
                .commit();
        return token;
    }

    static JSONObject socialRequest(String method, String path, JSONObject body, String token) throws Exception {
        return request(method, SOCIAL + path, body, token, false);
    }

    static JSONObject roomRequest(String method, String path, JSONObject body, String token) throws Exception {
        return request(method, ROOMS + path, body, token, true);
    }

    /**
     * An array reply (runQuery) comes back as {"rows": array}; with stamp the reply's Date header is
     * added as _kadrHttpDate.
     */
    private static JSONObject request(String method, String path, JSONObject body, String token,
            boolean stamp) throws Exception {
        HttpURLConnection connection = Catalog.open(STORE + path);
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            String reply = send(connection, method, body == null ? null : body.toString(),
                    "application/json; charset=utf-8");
            Object value = new JSONTokener(reply).nextValue();
            JSONObject result = value instanceof JSONArray ? new JSONObject().put("rows", value) : (JSONObject) value;
            if (stamp) result.put("_kadrHttpDate", connection.getHeaderFieldDate("Date", 0L));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject post(String url, String body, String type) throws Exception {
        HttpURLConnection connection = Catalog.open(url);
        try {
            return new JSONObject(send(connection, "POST", body, type));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the body, if any, and reads the reply. A 404 throws FileNotFoundException, any other
     * failure IOException.
     */
    private static String send(HttpURLConnection connection, String method, String body, String type)
            throws IOException {
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            connection.setRequestProperty("Content-Type", type);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code == 404) throw new FileNotFoundException(connection.getURL().getPath());
        if (code != 200) throw new IOException("HTTP " + code);
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                if (out.size() > 4_000_000) throw new IOException("Response too large");
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Signs in, or creates the account, and keeps the session; the first account on this device
     * becomes the owner of the device's store.
     */
    private static void signIn(Context context, String email, String password, boolean create) throws Exception {
        JSONObject reply = post(SIGN_IN + (create ? "signUp" : "signInWithPassword"),
                new JSONObject().put("email", email).put("password", password)
                        .put("returnSecureToken", true).toString(), "application/json");
        String uid = reply.getString("localId");
        SharedPreferences.Editor editor = session(context).edit().putString("uid", uid)
                .putString("email", reply.optString("email", email))
                .putString("token", reply.getString("idToken"))
                .putString("refresh", reply.optString("refreshToken"))
                .putLong("expires", System.currentTimeMillis() + reply.optLong("expiresIn", 3600L) * 1000L);
        if (historyOwner(context).isEmpty()) editor.putString("historyOwner", uid);
        editor.commit();
    }

    static void entry(MainActivity activity, LinearLayout root, int[] theme) {
        KadrAccountSkin skin = new KadrAccountSkin(activity, theme);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        draw(activity, skin, box);
    }

    private static void draw(MainActivity activity, KadrAccountSkin skin, LinearLayout box) {
        box.removeAllViews();
        skin.text(box, "Аккаунт «Кадра»", 17, true);
        Runnable changed = () -> {
            draw(activity, skin, box);
            KadrAutoSync.settingsChanged();
            activity.roomFriendsRefresh();
        };
        String uid = sessionUid(activity);
        if (uid.isEmpty()) {
            skin.text(box, "Войди, чтобы история, избранное и статусы были на всех устройствах.", 13, false);
            EditText email = skin.field(box, "E-mail");
            EditText password = skin.field(box, "Пароль");
            password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            for (boolean create : new boolean[]{false, true}) {
                skin.button(box, create ? "Создать аккаунт" : "Войти", !create, () -> {
                    String mail = email.getText().toString().trim(), secret = password.getText().toString();
                    if (mail.isEmpty()) { email.setError("Введи e-mail"); return; }
                    if (secret.isEmpty()) { password.setError("Введи пароль"); return; }
                    NET.execute(() -> {
                        boolean ok;
                        try { signIn(activity, mail, secret, create); ok = true; } catch (Exception failed) { ok = false; }
                        boolean done = ok;
                        UI.post(() -> {
                            if (activity.isDestroyed()) return;
                            if (!done) {
                                Toast.makeText(activity, create ? "Не удалось создать аккаунт."
                                        : "Не удалось войти. Проверь e-mail и пароль.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            KadrFriends.preload(activity);
                            changed.run();
                        });
                    });
                });
            }
            return;
        }
        skin.text(box, session(activity).getString("email", ""), 14, false);
        boolean auto = autoEnabled(activity);
        skin.button(box, auto ? "Автосинхронизация: включена" : "Автосинхронизация: выключена", auto, () -> {
            session(activity).edit().putBoolean("auto", !auto).commit();
            changed.run();
        });
        skin.button(box, "Синхронизировать сейчас", false, () -> {
            if (manual) return;
            manual = true;
            NET.execute(() -> {
                boolean ok = sync(activity.getApplicationContext(), uid);
                UI.post(() -> {
                    manual = false;
                    if (activity.isDestroyed()) return;
                    Toast.makeText(activity, ok ? "Синхронизировано." : "Не удалось синхронизировать.",
                            Toast.LENGTH_SHORT).show();
                });
            });
        });
        skin.button(box, "Выйти", false, () -> {
            session(activity).edit().remove("uid").remove("email").remove("token").remove("refresh")
                    .remove("expires").commit();
            changed.run();
        });
    }

    static void runAutomatic(Context context, Consumer<Boolean> done) {
        String uid = sessionUid(context);
        NET.execute(() -> {
            boolean ok = !uid.isEmpty() && sync(context, uid);
            UI.post(() -> done.accept(ok));
        });
    }

    /**
     * One round: read the sync document, merge, write it back under its updateTime (reading again
     * after a conflict), then store the merged records and statuses locally.
     */
    private static boolean sync(Context context, String uid) {
        String path = "/kadrSync/" + uid;
        SharedPreferences known = context.getSharedPreferences("kadrCloudSync_" + uid, Context.MODE_PRIVATE);
        try {
            for (int attempt = 0; attempt < 3; attempt++) {
                String token = roomToken(context, uid);
                JSONObject remote;
                try { remote = socialRequest("GET", path, null, token); } catch (FileNotFoundException none) { remote = null; }
                JSONObject fields = remote == null ? new JSONObject() : remote.optJSONObject("fields");
                JSONObject records = json(fields, "records"), removed = json(fields, "removed");
                SharedPreferences store = viewing(context);
                Map<String, ?> local = store.getAll();
                long now = System.currentTimeMillis();
                // A key this device had at the last sync and no longer has was removed here since
                // then, so its removal time is now, even over an earlier removal of the same key.
                JSONArray last = new JSONArray(known.getString("keys", "[]"));
                for (int i = 0; i < last.length(); i++) {
                    String key = last.getString(i);
                    if (!local.containsKey(key)) removed.put(key, now);
                }
                JSONObject merged = new JSONObject();
                for (Map.Entry<String, ?> entry : local.entrySet()) {
                    if (isSyncKey(entry.getKey()) && entry.getValue() instanceof String) {
                        merged.put(entry.getKey(), entry.getValue());
                    }
                }
                for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!merged.has(key) || updated(records.getString(key)) > updated(merged.getString(key))) {
                        merged.put(key, records.getString(key));
                    }
                }
                // A removal stands until the key is saved again later than it.
                for (Iterator<String> keys = removed.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (merged.has(key) && updated(merged.getString(key)) <= removed.getLong(key)) merged.remove(key);
                }
                Map<String, KadrStatuses.Mark> statuses = KadrStatuses.snapshot(context, uid);
                String remoteStatuses = string(fields, "statuses");
                if (!remoteStatuses.isEmpty()) statuses = KadrStatuses.merge(statuses, KadrStatuses.parse(remoteStatuses));
                JSONObject write = KadrFriends.typed("update", KadrFriends.typed("name", SOCIAL + path)
                        .put("fields", new JSONObject()
                                .put("records", KadrFriends.typed("stringValue", merged.toString()))
                                .put("removed", KadrFriends.typed("stringValue", removed.toString()))
                                .put("statuses", KadrFriends.typed("stringValue", KadrStatuses.pack(statuses)))))
                        .put("currentDocument", remote == null ? KadrFriends.typed("exists", false)
                                : KadrFriends.typed("updateTime", remote.getString("updateTime")));
                try {
                    socialRequest("POST", ":commit", KadrFriends.typed("writes", new JSONArray().put(write)), token);
                } catch (IOException conflict) {
                    continue;
                }
                Map<String, KadrStatuses.Mark> agreed = statuses;
                UI.post(() -> store(context, uid, store, local, merged, agreed, known));
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Runs on the main thread, so the records are written between remoteApply(true) and
     * remoteApply(false) and the change listener does not count them as local edits; then the
     * statuses are applied and the screen redrawn. A session that changed meanwhile keeps its own,
     * and so does a key edited here since the round read it: the next round sends that edit.
     */
    private static void store(Context context, String uid, SharedPreferences store, Map<String, ?> read,
            JSONObject merged, Map<String, KadrStatuses.Mark> statuses, SharedPreferences known) {
        if (!uid.equals(sessionUid(context)) || store != viewing(context)) return;
        KadrAutoSync.remoteApply(true);
        try {
            Map<String, ?> local = store.getAll();
            SharedPreferences.Editor editor = store.edit();
            for (String key : local.keySet()) {
                if (isSyncKey(key) && !merged.has(key) && Objects.equals(local.get(key), read.get(key))) editor.remove(key);
            }
            for (Iterator<String> it = merged.keys(); it.hasNext(); ) {
                String key = it.next();
                if (Objects.equals(local.get(key), read.get(key))) editor.putString(key, merged.optString(key));
            }
            editor.commit();
        } finally {
            KadrAutoSync.remoteApply(false);
        }
        // The keys now held, so the next round can tell which of them were removed here.
        JSONArray keys = merged.names();
        known.edit().putString("keys", keys == null ? "[]" : keys.toString()).commit();
        try {
            KadrStatuses.apply(context, uid, statuses);
        } catch (Exception ignored) {
        }
        KadrAutoSync.refreshScreen();
        KadrWatched.refresh();
    }

    private static long updated(String record) {
        try { return new JSONObject(record).optLong("updated"); } catch (Exception bad) { return 0L; }
    }

    private static String string(JSONObject fields, String name) {
        JSONObject value = fields == null ? null : fields.optJSONObject(name);
        return value == null ? "" : value.optString("stringValue", "");
    }

    private static JSONObject json(JSONObject fields, String name) throws Exception {
        String value = string(fields, name);
        return value.isEmpty() ? new JSONObject() : new JSONObject(value);
    }
}
