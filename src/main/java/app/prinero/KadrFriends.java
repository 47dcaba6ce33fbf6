/*
 * Implements the friends feature on a remote document store using Firestore-style REST JSON. Each
 * signed-in account gets a permanent numeric ID, allocated through a shared counter. Friendships
 * are link documents keyed by the sorted ID pair, and watch-room invites live in a per-recipient
 * inbox. All network work runs on one background executor through work(), which checks the session
 * uid before and after the request, so a result for an account that has since signed out is
 * dropped. page() builds the Friends screen and hands polling to KadrFriendsPoll. A chosen invite
 * waits in pending/pendingUid until the matching episode opens and joinPending() uses it.
 */
package app.prinero;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KadrFriends {
    /**
     * Prefix that turns a relative path such as /kadrFriendLinks/a.b into a full document name
     * inside commit writes; reads and deletes pass the relative path to KadrCloud.socialRequest
     * unchanged.
     */
    private static final String DB = "projects/kadr-b84e3/databases/(default)/documents";
    /**
     * Optional prefix removed from pasted text in the add-friend dialog before the ID is
     * validated.
     */
    private static final String CODE = "ID Кадра: ";
    /**
     * A single thread runs every request, so allocation retries, list polls and writes never
     * overlap each other.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    /**
     * Maps a session uid to its allocated player number; an entry is stored only after the number
     * has been read or committed, so its presence means the number is final.
     */
    private static final ConcurrentHashMap<String, String> NUMBERS = new ConcurrentHashMap<>();
    /**
     * Maps a session uid to the elapsedRealtime of the last preload attempt, so preload() tries at
     * most once per minute per uid.
     */
    private static final ConcurrentHashMap<String, Long> ATTEMPTS = new ConcurrentHashMap<>();
    /**
     * Invite the user chose from the list but has not joined yet; selected() and joinPending() use
     * it only while pendingUid equals the current session.
     */
    static Invite pending;
    static String pendingUid = "";

    private KadrFriends() {}

    /**
     * Network step run on the executor with a fresh room token; the value it returns is handed to
     * the success callback of work().
     */
    interface Operation<T> { T run(String token) throws Exception; }

    /**
     * Friendship document as seen from one account: peer is the other member, requester is who
     * created it, status is for example pending or accepted, and rev is the server updateTime used
     * later as a write precondition.
     */
    static final class Link {
        final String peer;
        final String path;
        final String requester;
        final String status;
        final String rev;

        /**
         * Throws when neither member equals own or the pair is invalid. Example: own 100005 with
         * members [100002, 100005] gives peer 100002 and path /kadrFriendLinks/100002.100005.
         */
        Link(JSONObject row, String own) throws Exception {
            var fields = row.getJSONObject("fields");
            var values = fields.getJSONObject("members").getJSONObject("arrayValue")
                    .getJSONArray("values");
            var first = values.getJSONObject(0).getString("stringValue");
            var second = values.getJSONObject(1).getString("stringValue");
            peer = first.equals(own) ? second : second.equals(own) ? first : "";
            // The path is rebuilt with pair() rather than taken from the document name, so a
            // document whose members fail validation is rejected.
            if (pair(own, peer).isEmpty()) throw new JSONException("pair");
            path = "/kadrFriendLinks/" + pair(own, peer);
            requester = field(fields, "requester");
            status = field(fields, "status");
            rev = row.getString("updateTime");
        }
    }

    /**
     * Inbox document addressed to own: the sender is the last segment of the document name, room
     * must be a 32-character lowercase hex id, and expires is in epoch milliseconds.
     */
    static final class Invite {
        final String room;
        final String from;
        final String path;
        final KadrId id;
        final long expires;

        Invite(JSONObject row, String own) throws Exception {
            var fields = row.getJSONObject("fields");
            room = field(fields, "roomId");
            from = tail(row.getString("name"));
            if (!room.matches("[a-f0-9]{32}") || !uid(from)) throw new JSONException("invite");
            path = "/kadrInvites/" + own + "/inbox/" + from;
            id = new KadrId(fields.getJSONObject("titleId").getInt("integerValue"),
                    field(fields, "episode"), field(fields, "source"));
            // Rejects invites whose title reference KadrId reports as unusable.
            if (!id.usable()) throw new JSONException("title");
            expires = Instant.parse(fields.getJSONObject("expiresAt").getString("timestampValue"))
                    .toEpochMilli();
        }
    }

    /**
     * Fills NUMBERS in the background for the signed-in uid. The check, then putIfAbsent or
     * replace on ATTEMPTS, lets only one caller per minute schedule a request even when several
     * threads call at once. Failures are ignored, and the next call after the window tries again.
     */
    static void preload(Context context) {
        var uid = KadrCloud.sessionUid(context);
        if (uid.isEmpty() || NUMBERS.containsKey(uid)) return;
        var now = SystemClock.elapsedRealtime();
        var previous = ATTEMPTS.get(uid);
        if (previous != null && now - previous < 60_000L) return;
        if (previous == null ? ATTEMPTS.putIfAbsent(uid, now) != null
                : !ATTEMPTS.replace(uid, previous, now)) return;
        NET.submit(() -> {
            try {
                // Checked again on the executor because the session may have changed while the
                // task waited in the queue.
                if (uid.equals(KadrCloud.sessionUid(context))) {
                    ensureNumber(KadrCloud.roomToken(context, uid), uid);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * A missing document arrives as FileNotFoundException and is returned as null, which callers
     * read as does-not-exist.
     */
    private static JSONObject get(String token, String path) throws Exception {
        try {
            return KadrCloud.socialRequest("GET", path, null, token);
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    /**
     * Builds one update write guarded by a currentDocument precondition; unlike write(), it sets
     * no server timestamp.
     */
    private static JSONObject allocationWrite(String path, JSONObject fields,
            JSONObject precondition) throws Exception {
        return typed("update", typed("name", DB + path).put("fields", fields))
                .put("currentDocument", precondition);
    }

    /**
     * Returns the uid's permanent number, allocating one if needed. Each attempt reads the uid
     * mapping, then the counter, and commits three writes together: the counter bump, guarded by
     * its updateTime (or by non-existence for the very first ID), and the uid mapping and
     * number-owner entry, both guarded by non-existence. Any commit error counts as a conflict and
     * leads to a fresh read. That read also picks up a number committed meanwhile by this uid
     * elsewhere.
     */
    private static String ensureNumber(String token, String uid) throws Exception {
        var cached = NUMBERS.get(uid);
        if (cached != null) return cached;
        var link = "/kadrPlayerIds/" + uid;
        var created = typed("exists", false);
        // Optimistic allocation: the commit fails when the counter changed meanwhile, then retries.
        for (int attempt = 0; attempt < 5; attempt++) {
            var stored = get(token, link);
            if (stored != null) {
                var number = stored.getJSONObject("fields").getJSONObject("number")
                        .getString("integerValue");
                if (!uid(number)) throw new JSONException("number");
                NUMBERS.put(uid, number);
                return number;
            }
            var counter = get(token, "/kadrSocialCounters/playerIds");
            // A missing counter counts as 99999, so the first number allocated is 100000, the
            // smallest value uid() accepts.
            var current = counter == null ? 99999L : counter.getJSONObject("fields")
                    .getJSONObject("value").getLong("integerValue");
            var next = current + 1L;
            // Keeps numbers at six to ten digits that fit in an int; past Integer.MAX_VALUE,
            // allocation fails at once instead of retrying.
            if (next < 100_000L || next > Integer.MAX_VALUE) throw new JSONException("counter");
            var guard = counter == null ? created : typed("updateTime",
                    counter.getString("updateTime"));
            var writes = new JSONArray()
                    .put(allocationWrite("/kadrSocialCounters/playerIds",
                            typed("value", integerValue(next)), guard))
                    .put(allocationWrite(link, typed("number", integerValue(next)), created))
                    .put(allocationWrite("/kadrNumberOwners/" + next,
                            typed("uid", stringValue(uid)), created));
            try {
                req(token, ":commit", typed("writes", writes));
                var number = Long.toString(next);
                NUMBERS.put(uid, number);
                return number;
            } catch (Exception conflict) {
                // Backoff grows with the attempt: attempt 0 waits 60–129 ms, attempt 4 waits
                // 380–449 ms.
                Thread.sleep(60L + attempt * 80L + new SecureRandom().nextInt(70));
            }
        }
        // Reached after five failed commits during which the mapping never appeared.
        throw new IOException("Allocation unavailable");
    }

    /**
     * Valid IDs are six to ten digits with no leading zero; applied to player numbers, peers and
     * invite senders.
     */
    private static boolean uid(String value) {
        return value != null && value.matches("[1-9][0-9]{5,9}");
    }

    /**
     * Canonical link key: the two IDs are ordered by string comparison and joined with a dot, so
     * both accounts address the same document. It is empty for invalid or identical IDs. String
     * order matches numeric order only for equal lengths (1000000 sorts before 999999), but both
     * sides use the same rule.
     */
    static String pair(String a, String b) {
        if (!uid(a) || !uid(b) || a.equals(b)) return "";
        return a.compareTo(b) < 0 ? a + "." + b : b + "." + a;
    }

    /**
     * One-key JSON object; every nested typed wrapper in requests is built from it.
     */
    static JSONObject typed(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    private static JSONObject stringValue(String value) throws JSONException {
        return typed("stringValue", value);
    }

    private static JSONObject integerValue(long value) throws JSONException {
        // Integers are sent as decimal strings inside integerValue, matching how they are read
        // back in ensureNumber.
        return typed("integerValue", Long.toString(value));
    }

    /**
     * Throws JSONException when the field is missing or is not a string value, which makes the
     * Link and Invite constructors reject the document.
     */
    private static String field(JSONObject fields, String name) throws JSONException {
        return fields.getJSONObject(name).getString("stringValue");
    }

    /**
     * Returns the last path segment; with no slash, lastIndexOf gives -1 and the whole string
     * comes back.
     */
    private static String tail(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String label(String uid) {
        return "ID " + uid;
    }

    /**
     * Runs observation on the executor and posts either success or failure to the UI thread. The
     * session is compared with me before starting and again on the UI thread, and a destroyed
     * activity gets no callback. If the session changed before starting, neither callback runs.
     * Token errors also lead to failure.
     */
    static <T> void work(MainActivity activity, String me, Operation<T> observation,
            Consumer<T> success, Runnable failure) {
        NET.submit(() -> {
            try {
                if (!me.equals(KadrCloud.sessionUid(activity))) return;
                var token = KadrCloud.roomToken(activity, me);
                var value = observation.run(token);
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed() && me.equals(KadrCloud.sessionUid(activity))) {
                        success.accept(value);
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed() && me.equals(KadrCloud.sessionUid(activity))) {
                        failure.run();
                    }
                });
            }
        });
    }

    private static JSONObject req(String token, String method, JSONObject body) throws Exception {
        return KadrCloud.socialRequest("POST", method, body, token);
    }

    /**
     * Runs a structuredQuery on collection through the given method path, optionally limited to
     * documents whose members array contains the given value. Entries of the reply's rows array
     * that have no document are skipped, so the result may be shorter than max.
     */
    static List<JSONObject> list(String token, String method, String collection,
            int max, String contains) throws Exception {
        var query = typed("from", new JSONArray().put(typed("collectionId", collection)))
                .put("limit", max);
        if (contains != null) {
            query.put("where", typed("fieldFilter", typed("field", typed("fieldPath", "members"))
                    .put("op", "ARRAY_CONTAINS").put("value", stringValue(contains))));
        }
        var rows = req(token, method, typed("structuredQuery", query)).getJSONArray("rows");
        var result = new ArrayList<JSONObject>();
        for (int i = 0; i < rows.length(); i++) {
            var document = rows.getJSONObject(i).optJSONObject("document");
            if (document != null) result.add(document);
        }
        return result;
    }

    /**
     * Commits one update that also sets the stamp field to the server request time. A precondition
     * turns it into a create-only or compare-and-set write; null writes unconditionally, as
     * invites do.
     */
    static void write(String token, String path, JSONObject fields, String stamp,
            JSONObject precondition) throws Exception {
        var write = typed("update", typed("name", DB + path).put("fields", fields))
                .put("updateTransforms", new JSONArray().put(typed("fieldPath", stamp)
                        .put("setToServerValue", "REQUEST_TIME")));
        if (precondition != null) write.put("currentDocument", precondition);
        req(token, ":commit", typed("writes", new JSONArray().put(write)));
    }

    static void remove(String token, String path) throws Exception {
        KadrCloud.socialRequest("DELETE", path, null, token);
    }

    private static void clipboard(MainActivity activity, String text) {
        var clipboard = activity.getSystemService(ClipboardManager.class);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("ID «Кадра»", text));
        toast(activity, "ID скопирован.");
    }

    static void toast(MainActivity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fields for a link document: members are in pair() order and requester is one. Both IDs must
     * be valid and distinct; otherwise pair() returns an empty string, the split gives one
     * element, and members[1] throws.
     */
    static JSONObject relation(String one, String two, String status) throws Exception {
        var members = pair(one, two).split("[.]");
        return typed("members", typed("arrayValue", typed("values", new JSONArray()
                .put(stringValue(members[0])).put(stringValue(members[1])))))
                .put("requester", stringValue(one))
                .put("status", stringValue(status));
    }

    /**
     * Loads up to 50 links that contain uid; a single malformed document throws from the Link
     * constructor and fails the whole load.
     */
    static List<Link> links(String token, String uid) throws Exception {
        var result = new ArrayList<Link>();
        for (var document : list(token, ":runQuery", "kadrFriendLinks", 50, uid)) {
            result.add(new Link(document, uid));
        }
        return result;
    }

    /**
     * Builds the Friends page. Without a session it shows sign-in. Without a cached number it
     * starts allocation, refreshing on success and offering retry on failure. Otherwise it shows
     * the ID with copy and add-friend actions, then an empty box that KadrFriendsPoll fills and
     * keeps refreshing.
     */
    static void page(MainActivity activity, LinearLayout root, int[] theme) {
        var skin = new KadrAccountSkin(activity, theme);
        skin.text(root, "Друзья", 23, true);
        var uid = KadrCloud.sessionUid(activity);
        if (uid.isEmpty()) {
            skin.text(root, "Войди в аккаунт «Кадра», чтобы добавлять друзей.", 14, false);
            KadrCloud.entry(activity, root, theme);
            return;
        }
        var own = NUMBERS.get(uid);
        if (own == null) {
            skin.text(root, "Получаем твой постоянный ID…", 14, false);
            work(activity, uid, token -> ensureNumber(token, uid),
                    ignored -> { if (root.isAttachedToWindow()) activity.roomFriendsRefresh(); },
                    () -> {
            // The page may have been rebuilt while allocation ran; only a still-attached view gets
            // the retry button.
            if (root.isAttachedToWindow()) {
                skin.button(root, "Повторить", false, activity::roomFriendsRefresh);
            }
        });
            return;
        }
        skin.text(root, "Твой ID: " + own, 17, true);
        skin.button(root, "Скопировать мой ID", false,
                () -> clipboard(activity, own));
        skin.button(root, "Добавить друга по ID", true, () -> skin.show("Новый друг",
                "Попроси друга скопировать ID во вкладке «Друзья».",
                (layout, dialog) -> {
                    var input = skin.field(layout, "ID друга");
                    skin.button(layout, "Отправить заявку", true, () -> {
                        var code = input.getText().toString().trim();
                        if (code.startsWith(CODE)) {
                            code = code.substring(CODE.length()).trim();
                        }
                        // pair() rejects both malformed IDs and the user's own ID, so one error
                        // message covers both cases.
                        var path = pair(own, code);
                        if (path.isEmpty()) {
                            input.setError("Проверь ID друга");
                            return;
                        }
                        dialog.dismiss();
                        // Effectively final copy of code so the lambda can capture it.
                        var peer = code;
                        work(activity, uid, token -> {
                                // Create-only write: it fails if a link already exists in either
                                // direction, because both directions share the same pair path.
                                write(token, "/kadrFriendLinks/" + path,
                                        relation(own, peer, "pending"), "updatedAt",
                                        typed("exists", false));
                                return true;
                            }, ignored -> {
                                toast(activity, "Заявка отправлена.");
                                activity.roomFriendsRefresh();
                            }, () -> toast(activity,
                                    "Не удалось отправить заявку. Проверь ID или обнови список."));
                    });
                }));
        skin.button(root, "Обновить", false, activity::roomFriendsRefresh);
        var box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        root.addView(box);
        skin.text(box, "Загрузка…", 14, false);
        // Single-element array shared with the poller; it holds the last drawn signature so an
        // unchanged list is not redrawn.
        final String[] previous = {""};
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs the first poll at once; later polls are posted on handler by the poller itself.
        new KadrFriendsPoll(own, activity, root, previous, box, skin, handler, uid).run();
    }

    static String displaySource(String value) {
        // Maps one stored source key to a readable label; any other value is shown as it is.
        return "KodikStudioBand".equals(value) ? "Kodik · «Студийная Банда»" : value;
    }

    /**
     * Dialog for inviting an accepted friend to roomId. It loads the user's number and links, then
     * shows one button per accepted link. Pressing a button writes an invite into that friend's
     * inbox under the user's own number, replacing any earlier invite sent from this account.
     */
    static void selectFriend(MainActivity activity, KadrAccountSkin skin,
            String roomId, long expires, KadrId currentId) {
        var uid = KadrCloud.sessionUid(activity);
        skin.show("Пригласить друга", "Пригласить можно только друга, который принял заявку.",
                (layout, dialog) -> {
                    var status = skin.text(layout, "Загрузка…", 13, false);
                    work(activity, uid, token -> {
                        var own = ensureNumber(token, uid);
                        return new AbstractMap.SimpleImmutableEntry<>(own, links(token, own));
                    }, state -> {
                        if (!dialog.isShowing()) return;
                        status.setText("Кому отправить приглашение?");
                        boolean any = false;
                        for (var link : state.getValue()) {
                            if (!"accepted".equals(link.status)) continue;
                            any = true;
                            skin.button(layout, label(link.peer), true, () -> {
                                dialog.dismiss();
                                work(activity, uid, token -> {
                                    // An invite lasts at most ten minutes and never outlives the
                                    // room: a room expiring in 4 minutes gives a 4-minute invite,
                                    // and an already expired room makes the send fail.
                                    var until = Math.min(expires, System.currentTimeMillis() + 600_000L);
                                    if (until <= System.currentTimeMillis()) throw new IllegalStateException();
                                    var fields = typed("roomId", stringValue(roomId))
                                            .put("titleId", integerValue(currentId.titleId))
                                            .put("episode", stringValue(currentId.episode))
                                            .put("source", stringValue(currentId.source))
                                            .put("expiresAt", typed("timestampValue",
                                                    Instant.ofEpochMilli(until).toString()));
                                    write(token, "/kadrInvites/" + link.peer + "/inbox/"
                                            + state.getKey(), fields, "createdAt", null);
                                    return true;
                                }, ignored -> toast(activity, "Приглашение отправлено."),
                                        () -> toast(activity, "Не удалось пригласить. Проверь комнату и не отправляй повторно сразу."));
                            });
                        }
                        if (!any) skin.text(layout, "В списке пока нет подтверждённых друзей.", 13, false);
                    }, () -> { if (dialog.isShowing()) skin.text(layout,
                            "Не удалось загрузить друзей.", 13, false); });
                });
    }

    /**
     * Returns the pending invite only when it belongs to this session, has not expired, and
     * matches the title and the canonical episode.
     */
    private static Invite selected(MainActivity activity, int titleId, String episode) {
        var invite = KadrFriends.pending;
        return invite == null || !pendingUid.equals(KadrCloud.sessionUid(activity))
                || System.currentTimeMillis() >= invite.expires
                || invite.id.titleId != titleId
                || !invite.id.episode.equals(KadrId.canonical(episode)) ? null : invite;
    }

    /**
     * While a matching invite is pending, returns its source, turning the one known key into its
     * display name.
     */
    static String preferred(MainActivity activity, int titleId, String episode, String fallback) {
        var invite = selected(activity, titleId, episode);
        return invite == null ? fallback : "KodikStudioBand".equals(invite.id.source)
                ? "Студийная Банда" : invite.id.source;
    }

    /**
     * Returns an empty string while a matching invite is pending, otherwise fallback.
     */
    static String local(MainActivity activity, int titleId, String episode, String fallback) {
        return selected(activity, titleId, episode) == null ? fallback : "";
    }

    /**
     * Adds the join button only when the pending invite equals the whole currentId. Pressing it
     * clears pending before opening the room, so each invite is used at most once.
     */
    static void joinPending(MainActivity activity, KadrAccountSkin skin,
            LinearLayout root, Dialog sheet, KadrId currentId) {
        var invite = pending;
        if (invite == null || !pendingUid.equals(KadrCloud.sessionUid(activity))
                || System.currentTimeMillis() >= invite.expires
                || !currentId.equals(invite.id)) return;
        skin.button(root, "Войти по приглашению", true, () -> {
            pending = null;
            pendingUid = "";
            sheet.dismiss();
            KadrRoom.open(activity, currentId, invite.room, false);
        });
    }
}
