/*
 * Runs a shared-watching room: the host's player position and play state go into one Firestore
 * document, and guests poll that document and follow it. install adds the menu button and status
 * banner. menu checks sign-in and playback, then open creates the single static current room and
 * calls tick. tick samples the player on the main thread and hands one round trip to the NET
 * executor; hosts commit and then read back, while guests only read. finish runs on the main
 * thread, applies or rejects the fetched State and schedules the next tick through then; leave
 * stops the loop and, for a host, deletes the document.
 */
package app.prinero;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Firestore-комната «Кадра».**/
final class KadrRoom {
    private static final String DB = "projects/your-project-id/databases/(default)/documents";
    /**
     * Initial room lifetime of 90 minutes. The host writes it as expiresAt, and every accepted
     * State copies expiresAt back into expires.
     */
    private static final long LEASE = 90 * 60_000L;
    /**
     * Twelve hours in milliseconds. It caps the sampled position in tick and bounds positionMs
     * when a State is parsed.
     */
    private static final int LIMIT = 12 * 60 * 60_000;

    /**
     * A single thread runs every request in submission order, so a host's DELETE from leave runs
     * only after any commit or read already queued.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Held weakly so this static field does not keep the banner view alive after its activity is
     * gone.
     */
    private static WeakReference<TextView> banner = new WeakReference<>(null);
    /**
     * At most one room exists per process. open refuses while this is set, and tick, then and
     * finish compare it with this so a room that has left stops by itself.
     */
    private static KadrRoom current;

    private final MainActivity activity;
    private final String uid;
    private final String code;
    private final KadrId identity;
    private final boolean host;
    /**
     * Kept as one instance so removeCallbacks can remove exactly this room's posted tick.
     */
    private final Runnable step = this::tick;
    private long expires;
    /**
     * True while a round trip is outstanding; tick returns early, so each room has only one
     * request in flight.
     */
    private boolean busy;
    /**
     * Set only around the seeks and toggles the room performs itself. guard reports true for a
     * guest only outside these windows.
     */
    private boolean applying;
    /**
     * Volatile because leave sets it on the main thread and the NET task reads it between
     * requests.
     */
    private volatile boolean cancelled;
    /**
     * elapsedRealtime of the guest's last seek, used to keep seeks at least 1700 ms apart.
     */
    private long lastSeek;
    /**
     * Last accepted State. It stays null until the first successful fetch, which sets the banner
     * text and the host's create-or-update precondition.
     */
    private State confirmed;
    /**
     * Consecutive failed round trips, reset to 0 on any success.
     */
    private int failures;
    /**
     * Position, play state and elapsedRealtime at the last success, from which the host predicts
     * where an untouched player should be.
     */
    private int lastPosition;
    private boolean lastPlaying;
    private long lastAt;

    private KadrRoom() { throw new AssertionError(); }

    private KadrRoom(MainActivity activity, String uid, String code, KadrId id, boolean host) {
        this.activity = activity; this.uid = uid; this.code = code; this.identity = id; this.host = host;
        // Hosts write this lease on their first commit; guests replace it with the host's
        // expiresAt on their first fetch.
        expires = System.currentTimeMillis() + LEASE;
    }

    /**
     * 16 random bytes rendered as 32 lowercase hex digits, the exact shape the join field accepts;
     * "& 255" keeps negative bytes from formatting as wide values.
     */
    private static String newCode() {
        byte[] raw = new byte[16]; RNG.nextBytes(raw);
        StringBuilder out = new StringBuilder(32);
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    static void install(MainActivity activity, LinearLayout room, int[] colors) {
        KadrAccountSkin skin = new KadrAccountSkin(activity, colors);
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
        room.addView(row, new LinearLayout.LayoutParams(-1, -2));
        skin.button(row, "Смотреть вместе", false, () -> menu(activity, skin));
        banner = new WeakReference<>(skin.text(row, "", 12, false));
        redraw();
    }

    /**
     * Message precedence: no confirmed state yet, then failures pending, then the host or guest
     * role.
     */
    private static void redraw() {
        TextView visible = banner.get();
        if (visible == null) return;
        boolean show = current != null;
        visible.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) visible.setText(current.confirmed == null ? "Подключение к комнате…" :
                current.failures > 0 ? "Переподключение…" :
                        current.host ? "Комната открыта · вы ведущий" : "Комната открыта · управляет ведущий");
    }

    private static void menu(MainActivity activity, KadrAccountSkin skin) {
        KadrRoom live = current;
        // A live room owned by this activity gets the room controls instead of the create/join
        // sheet.
        if (live != null && live.activity == activity) {
            skin.show("Совместный просмотр", live.host
                            ? "Другу нужно открыть ту же серию и озвучку."
                            : "Воспроизведением управляет ведущий.",
                    (body, sheet) -> {
                // Code and invite appear only once the host has a confirmed document, so a guest
                // cannot be sent to a room that was never created.
                if (live.host && live.confirmed != null) {
                    TextView value = skin.text(body, live.code, 13, true);
                    value.setTextIsSelectable(true);
                    skin.button(body, "Пригласить друга", true, () -> {
                        sheet.dismiss();
                        KadrFriends.selectFriend(activity, skin, live.code, live.expires,
                                live.identity);
                    });
                    skin.button(body, "Скопировать код", false, () -> {
                        ClipboardManager board = activity.getSystemService(ClipboardManager.class);
                        if (board != null)
                            board.setPrimaryClip(ClipData.newPlainText("Код комнаты Кадр", live.code));
                        toast(activity, "Код скопирован.");
                    });
                }
                skin.button(body,
                        live.host ? "Закрыть комнату" : "Выйти из комнаты",
                        false, () -> {
                    sheet.dismiss();
                    leave(activity);
                });
                skin.button(body, "Назад", false, sheet::dismiss);
            });
            return;
        }
        // An empty session uid stops the flow here, just as open refuses it.
        if (KadrCloud.sessionUid(activity).isEmpty()) {
            toast(activity, "Войди в аккаунт «Кадра», чтобы смотреть вместе.");
            return;
        }
        KadrId id = activity.roomIdentity();
        if (id == null || !id.usable() || !activity.roomReady()) {
            toast(activity, "Запусти серию во встроенном плеере: AniLiberty, AnimeVost или Kodik с доступным потоком.");
            return;
        }
        skin.show("Совместный просмотр", "Откройте одну серию и одну озвучку. Управляет ведущий.",
                (body, sheet) -> {
                    KadrFriends.joinPending(activity, skin, body, sheet, id);
                    skin.button(body, "Создать комнату", true, () -> {
                        sheet.dismiss();
                        open(activity, id, newCode(), true);
                    });
                    EditText join = skin.field(body, "Код комнаты");
                    join.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    join.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                    skin.button(body, "Войти по коду", false, () -> {
                        // Trimming and lowercasing let a pasted code with spaces or capitals
                        // match; the 40-character filter leaves room for that whitespace.
                        String value = join.getText().toString().trim().toLowerCase(Locale.ROOT);
                        if (!value.matches("[0-9a-f]{32}")) {
                            join.setError("Вставь полный код комнаты");
                            return;
                        }
                        sheet.dismiss();
                        open(activity, id, value, false);
                    });
                    skin.button(body, "Назад", false, sheet::dismiss);
                });
    }

    /**
     * Rechecks identity, player readiness, sign-in and the absence of a room at call time, and
     * silently does nothing if any check fails; on success the first tick runs at once.
     */
    static void open(MainActivity activity, KadrId id, String code, boolean host) {
        String uid = KadrCloud.sessionUid(activity);
        if (!id.equals(activity.roomIdentity()) || !activity.roomReady() || uid.isEmpty() || current != null) return;
        current = new KadrRoom(activity, uid, code, id, host);
        redraw();
        current.tick();
    }

    static boolean guard(MainActivity activity) {
        KadrRoom live = current;
        return live != null && live.activity == activity && !live.host && !live.applying;
    }

    static boolean active(MainActivity activity) { return current != null && current.activity == activity; }

    /**
     * cancelled is set before callbacks are removed so an in-flight NET task stops before its next
     * request. Clearing current makes its pending finish return early. The host's DELETE ignores
     * every error.
     */
    static void leave(MainActivity activity) {
        KadrRoom live = current;
        if (live == null || live.activity != activity) return;
        live.cancelled = true;
        UI.removeCallbacks(live.step);
        current = null;
        redraw();
        if (live.host) NET.submit(() -> {
            try {
                KadrCloud.roomRequest("DELETE", live.path(), null, KadrCloud.roomToken(activity, live.uid));
            } catch (Exception ignored) {
            }
        });
    }

    private static void toast(MainActivity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private String path() { return "/kadrRooms/" + code; }

    private static JSONObject typed(String type, Object value) throws JSONException {
        return new JSONObject().put(type, value);
    }

    private static JSONObject integerValue(long value) throws JSONException {
        // Integer values are sent as decimal strings, as Firestore's REST format encodes int64.
        return typed("integerValue", Long.toString(value));
    }

    /**
     * Builds a commit that replaces the whole document. When before is null the precondition is
     * exists=false, so a colliding code fails instead of overwriting. Otherwise the precondition
     * requires updateTime to equal before.version, so the write fails if the document changed
     * since it was read. updatedAt is set by the server at request time, and revision becomes
     * before.revision + 1, or 0 on creation.
     */
    private JSONObject write(int position, boolean playing, State before) throws JSONException {
        JSONObject fields = new JSONObject()
                .put("schema", integerValue(1))
                .put("hostUid", typed("stringValue", uid))
                .put("titleId", integerValue(identity.titleId))
                .put("episode", typed("stringValue", identity.episode))
                .put("source", typed("stringValue", identity.source))
                .put("positionMs", integerValue(position))
                .put("playing", typed("booleanValue", playing))
                .put("revision", integerValue(before == null ? 0 : before.revision + 1))
                .put("expiresAt", typed("timestampValue", Instant.ofEpochMilli(expires).toString()));
        JSONArray writes = new JSONArray();
        JSONObject update = new JSONObject().put("update", typed("name",
                "projects/your-project-id/databases/(default)/documents" + path()).put("fields", fields));
        JSONObject precondition = before == null
                ? typed("exists", false)
                : typed("updateTime", before.version);
        return typed("writes", writes.put(update
                .put("currentDocument", precondition)
                .put("updateTransforms", new JSONArray().put(typed("fieldPath", "updatedAt")
                        .put("setToServerValue", "REQUEST_TIME")))));
    }

    /**
     * Reposts only while still current, so a room that has left is never rescheduled.
     */
    private void then(long delay) {
        UI.removeCallbacks(step);
        if (current == this) UI.postDelayed(step, delay);
    }

    private void tick() {
        if (current != this || busy) return;
        if (activity.isDestroyed() || !uid.equals(KadrCloud.sessionUid(activity)) || !identity.equals(activity.roomIdentity())) {
            leave(activity);
            return;
        }
        // Expiry applies only after a confirmed fetch, because before that expires is just the
        // local lease.
        if (host && confirmed != null && System.currentTimeMillis() >= expires) {
            leave(activity);
            toast(activity, "Время комнаты истекло.");
            return;
        }
        boolean firstFetch = confirmed == null;
        // Hosts wait for a ready player without sending anything; guests keep polling.
        if (host && !activity.roomReady()) { then(650); return; }
        long now = SystemClock.elapsedRealtime();
        // Clamped to 0..LIMIT so the read-back State does not fail its own range check.
        int position = Math.min(LIMIT, Math.max(0, activity.roomPosition()));
        boolean playing = activity.roomPlaying();
        // Hosts skip writes that add nothing. Example: last write at 10000 ms while playing, now
        // 650 ms later, so expected is 10650; a reported 10700 differs by 50 < 1650 and nothing is
        // sent. A jump to 30000 does write, but not within 700 ms of the last write. The 45 s
        // bound forces a periodic write even with no change.
        if (host && !firstFetch && failures == 0) {
            long expected = lastPosition + (lastPlaying ? now - lastAt : 0L);
            if (playing == lastPlaying && Math.abs(expected - position) < 1650
                    && now - lastAt < 45_000L) { then(650); return; }
            if (now - lastAt < 700) { then(500); return; }
        }
        busy = true;
        // Captured on the main thread because confirmed is not read from NET.
        State before = confirmed;
        // After a failure the host cannot tell whether its commit landed, so its stored version
        // may be stale and it rereads the document first.
        boolean reconcile = host && failures > 0;
        NET.submit(() -> {
            State base = before;
            State latest = null;
            Exception problem = null;
            try {
                if (cancelled) return;
                String token = KadrCloud.roomToken(activity, uid);
                if (cancelled) return;
                if (host) {
                    if (reconcile) {
                        try {
                            // A missing document is tolerated only when none was ever confirmed,
                            // so creation can still go ahead; a confirmed room that vanished is an
                            // error.
                            base = new State(KadrCloud.roomRequest("GET", path(), null, token));
                        } catch (FileNotFoundException missing) {
                            if (base != null) throw missing;
                        }
                        // A document now owned by another uid or showing another episode is
                        // treated like a missing one.
                        if (base != null && (!uid.equals(base.hostUid)
                                || !identity.equals(base.identity)))
                            throw new FileNotFoundException("room");
                    }
                    KadrCloud.roomRequest("POST", ":commit", write(position, playing, base), token);
                }
                // Every round trip ends with a read. For the host it confirms the write and
                // supplies the updateTime for the next precondition.
                latest = new State(KadrCloud.roomRequest("GET", path(), null, token));
            } catch (Exception error) {
                problem = error;
            }
            State result = latest;
            Exception error = problem;
            UI.post(() -> finish(result, error, position, playing, now));
        });
    }

    private void finish(State latest, Exception problem, int position, boolean playing, long now) {
        busy = false;
        if (current != this) return;
        if (!uid.equals(KadrCloud.sessionUid(activity)) || !identity.equals(activity.roomIdentity())) {
            leave(activity);
            return;
        }
        if (problem != null) {
            failures++;
            // Retries wait 3 s, 6 s and then 9 s, and a fourth consecutive failure ends the room.
            // A guest gives up on the first FileNotFoundException, which a missing room or bad
            // code produces.
            if (failures < 4 && (host || !(problem instanceof FileNotFoundException))) {
                redraw();
                then(Math.min(12_000L, failures * 3_000L));
                return;
            }
            // A guest that was following a room and is still playing is paused before leaving.
            if (!host && confirmed != null && activity.roomReady() && activity.roomPlaying()) {
                applying = true;
                try { activity.roomToggle(); } finally { applying = false; }
            }
            leave(activity);
            toast(activity, host ? "Не удалось связаться с комнатой." :
                    "Комната закрыта, недоступна или код неверный.");
            return;
        }
        if (!identity.equals(latest.identity)) {
            leave(activity);
            toast(activity, "Выбери ту же серию и озвучку, что у ведущего.");
            return;
        }
        // The server time from _kadrHttpDate is preferred, so the comparison with server-stamped
        // updatedAt does not depend on the device clock.
        long officialClock = latest.serverNow > 0 ? latest.serverNow : System.currentTimeMillis();
        // The host writes at least every 45 s while healthy, so more than 110 s without an update
        // is taken as the host being gone.
        if (!host && officialClock - latest.updated > 110_000L) {
            if (activity.roomReady() && activity.roomPlaying()) {
                applying = true;
                try { activity.roomToggle(); } finally { applying = false; }
            }
            leave(activity);
            toast(activity, "Ведущий отключился от комнаты.");
            return;
        }
        if (!host && uid.equals(latest.hostUid)) {
            leave(activity);
            toast(activity, "Используй другой аккаунт, чтобы войти как гость.");
            return;
        }
        boolean firstUsable = confirmed == null;
        confirmed = latest;
        expires = latest.expiry;
        failures = 0;
        lastPosition = position;
        lastPlaying = playing;
        lastAt = now;
        redraw();
        if (firstUsable) {
            toast(activity, host ? "Комната создана. Нажми «Смотреть вместе», чтобы скопировать код." :
                    "Ты в комнате.");
        }
        // Guests sync only with a ready player and a focused window.
        if (!host && activity.roomReady() && activity.hasWindowFocus()) {
            int duration = activity.roomDuration();
            long elapsed = SystemClock.elapsedRealtime();
            // KadrId.expected is given the stored position, play state, updatedAt and the server
            // clock.
            long expected = KadrId.expected(latest.position, latest.playing,
                    latest.updated, latest.serverNow > 0 ? latest.serverNow : System.currentTimeMillis());
            // Clamped into 0..duration-250. Example: duration 1,440,000 and expected 1,500,000
            // give target 1,439,750. A duration of 0 gives target 0, but the seek below then
            // requires duration > 0.
            int target = (int) Math.min(Math.max(0, duration - 250L), expected);
            applying = true;
            try {
                // Seeks on the first sync, or when drift exceeds 1800 ms while playing or 600 ms
                // while paused, never within 1700 ms of the last seek. Example: target 60000 and
                // player at 58000 while playing is a drift of 2000, so it seeks.
                if (duration > 0 && (firstUsable ||
                        Math.abs(target - activity.roomPosition()) > (latest.playing ? 1800 : 600))
                        && elapsed - lastSeek > 1700) {
                    activity.roomSeek(target);
                    lastSeek = elapsed;
                }
                // Play only while the host plays and the projected position is more than 250 ms
                // before the end.
                boolean want = latest.playing && duration > 0 && expected < duration - 250L;
                if (want != activity.roomPlaying()) activity.roomToggle();
            } finally {
                applying = false;
            }
        }
        // Hosts sample every 650 ms; guests poll every 3.2 s.
        then(host ? 650 : 3_200);
    }

    /**
     * Parsed Firestore room document. Any missing field, schema other than 1 or out-of-range value
     * throws, and tick counts that as a failed round trip.
     */
    private static final class State {
        final KadrId identity;
        final int position;
        final boolean playing;
        final long revision;
        final long updated;
        final long expiry;
        final long serverNow;
        final String version;
        final String hostUid;

        State(JSONObject document) throws Exception {
            JSONObject fields = document.getJSONObject("fields");
            int schema = fields.getJSONObject("schema").getInt("integerValue");
            if (schema != 1) throw new JSONException("schema");
            identity = new KadrId(
                    fields.getJSONObject("titleId").getInt("integerValue"),
                    fields.getJSONObject("episode").getString("stringValue"),
                    fields.getJSONObject("source").getString("stringValue"));
            position = fields.getJSONObject("positionMs").getInt("integerValue");
            playing = fields.getJSONObject("playing").getBoolean("booleanValue");
            revision = fields.getJSONObject("revision").getLong("integerValue");
            updated = Instant.parse(fields.getJSONObject("updatedAt")
                    .getString("timestampValue")).toEpochMilli();
            expiry = Instant.parse(fields.getJSONObject("expiresAt")
                    .getString("timestampValue")).toEpochMilli();
            // Absent means 0, which finish treats as a signal to use the local clock.
            serverNow = document.optLong("_kadrHttpDate", 0L);
            // Kept verbatim as the updateTime precondition of the host's next commit.
            version = document.getString("updateTime");
            hostUid = fields.getJSONObject("hostUid").getString("stringValue");
            if (!identity.usable() || position < 0 || position > LIMIT || revision < 0
                    || updated > expiry) throw new JSONException("state");
        }
    }
}
