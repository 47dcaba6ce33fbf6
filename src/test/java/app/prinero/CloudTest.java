/*
 * Robolectric end-to-end tests of account sync, watch status, friends and watching together, run
 * against the identity service and the document store over HTTP. Every account uses a fresh random
 * e-mail, so repeated runs never collide. wipe() clears the stored preferences between devices, so
 * sign-in is the only way state can cross from one device to another. For the room tests, the host
 * is played by the test itself: it signs up through the identity REST endpoint and commits room
 * documents directly, while the guest's activity is expected to follow them.
 */
package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Watch status, account and sync, friends and watch together, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class CloudTest {
    /**
     * Eight hex characters taken from a random UUID make each address unique.
     */
    private static String email(String who) {
        return who + "-" + UUID.randomUUID().toString().substring(0, 8) + "@kadr.test";
    }

    private static void signIn(Device device, String email, boolean create) {
        device.tap("Настройки");
        device.type("E-mail", email);
        device.type("Пароль", "secret-123");
        device.tap(create ? "Создать аккаунт" : "Войти");
        // "Выйти" appears only once the session exists, which makes it the ready signal for both
        // creating an account and signing in.
        device.waitForText("Выйти");
    }

    private static void signOut(Device device) {
        device.tap("Настройки");
        device.tap("Выйти");
        device.waitForText("Создать аккаунт");
    }

    private static void syncNow(Device device) {
        // The toast is reset first, so a success toast left over from an earlier sync cannot
        // satisfy the wait.
        ShadowToast.reset();
        device.tap("Синхронизировать сейчас");
        device.waitFor("the sync", () -> "Синхронизировано.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new device: nothing of the app's stored state is left. */
    private static void wipe() {
        // Every preferences file is cleared through its own name, which is the file name without
        // ".xml", so a started Device sees the state of a new install.
        Context context = RuntimeEnvironment.getApplication();
        java.io.File[] files = new java.io.File(context.getDataDir(), "shared_prefs").listFiles();
        for (java.io.File file : files) {
            context.getSharedPreferences(file.getName().replaceFirst("\\.xml$", ""), 0).edit().clear().commit();
        }
    }

    @Test
    public void historyAndFavouritesReachAnotherDeviceOnTheSameAccount() throws Exception {
        String account = email("sync");
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        signIn(device, account, true);
        assertNotNull(device.find("Автосинхронизация: включена"));
        device.tap("Каталог");
        device.play("Город ветров", "Серия 2  ·  Глава 2");
        // Seeking to 300 000 and playing to 301 000 leaves saved progress of at least 300 000 ms,
        // which the second device checks below.
        device.activity.roomSeek(300_000);
        device.playTo(301_000);
        device.tap("Пауза");
        device.activity.onBackPressed();
        device.tap("☆ В избранное");
        device.activity.onBackPressed();
        device.tap("Настройки");
        syncNow(device);
        // Starred, unstarred, starred again and unstarred again, with a sync after each step.
        for (String star : new String[]{"☆ В избранное", "★ В избранном", "☆ В избранное", "★ В избранном"}) {
            device.tap("Каталог");
            device.tap("Небесная почта");
            device.tap(star);
            device.activity.onBackPressed();
            device.tap("Настройки");
            syncNow(device);
        }
        device.tap("Избранное");
        device.waitForText("Город ветров");
        // After four taps the favourite ends removed, and it must stay removed despite the earlier
        // syncs that carried it.
        assertNull("a favourite removed a second time stays removed", device.find("Небесная почта"));
        device.controller.pause().stop().destroy();

        // The wipe makes the next start a new install, so what follows can only come from the
        // account.
        wipe();
        Device second = Device.start(null);
        second.waitForText("Показать ещё");
        assertNull(second.find("Продолжить просмотр"));
        signIn(second, account, false);
        second.tap("Избранное");
        second.waitForText("Город ветров");
        assertNull("a favourite removed on the first device stays removed", second.find("Небесная почта"));
        // The progress key is built from the title id and the episode number: title 9007, episode
        // 2.
        JSONObject progress = new JSONObject(second.prefs().getString("episode/9007/2", "{}"));
        assertTrue(progress.getInt("position") >= 300_000);

        second.tap("Настройки");
        second.tap("Автосинхронизация: включена");
        assertFalse(KadrCloud.autoEnabled(second.activity));
        signOut(second);
        // After sign-out the stored uid is empty.
        assertEquals("", KadrCloud.sessionUid(second.activity));
    }

    @Test
    public void aRemovalMadeWhileASyncIsUnderwayIsKept() throws Exception {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        signIn(device, email("race"), true);
        // Automatic sync is switched off, so the only rounds that run are the ones this test
        // starts.
        device.tap("Автосинхронизация: включена");
        // The favourite is written straight into preferences with an old update time of 1.
        device.prefs().edit().putString("favorite/9007", "{\"id\":9007,\"updated\":1}").commit();
        syncNow(device);

        device.tap("Синхронизировать сейчас");
        long end = System.currentTimeMillis() + 20_000;
        // The loop waits until the main looper has work queued, meaning the round's answer is
        // arriving, and fails after 20 s.
        while (org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
            assertTrue("the round's answer", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The favourite is removed between the round's read and its answer being applied.
        device.prefs().edit().remove("favorite/9007").commit();
        device.waitFor("the round's answer", () -> !KadrCloud.manualBusy());
        // The answer from the older round must not bring the favourite back.
        assertFalse("the answer of a round read before the removal", device.prefs().contains("favorite/9007"));
        syncNow(device);
        assertFalse("the next round sends the removal", device.prefs().contains("favorite/9007"));
    }

    @Test
    public void watchStatusSurvivesARestartAndFollowsItsAccount() {
        String owner = email("status"), other = email("other");
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        signIn(device, owner, true);
        device.tap("Каталог");
        device.tap("Стальной рассвет");
        device.tap("Отметить статус просмотра");
        device.tap("Смотрю");
        device.waitForText("Статус: Смотрю");
        device.controller.pause().stop().destroy();

        // No wipe happens, so the new device keeps the stored session and the status set before
        // the restart.
        Device again = Device.start(null);
        again.waitForText("Показать ещё");
        again.tap("Стальной рассвет");
        again.waitForText("Статус: Смотрю");
        again.activity.onBackPressed();
        signOut(again);
        signIn(again, other, true);
        again.tap("Каталог");
        again.tap("Стальной рассвет");
        again.waitForText("Отметить статус просмотра");
        // Another account does not see the first account's status.
        assertNull(again.find("Статус: Смотрю"));
    }

    private static String ownId(Device device) {
        device.tap("Друзья");
        device.waitFor("the permanent ID", () -> device.find("Твой ID: ") != null);
        // The id is whatever follows the "Твой ID: " prefix.
        return ((android.widget.TextView) device.find("Твой ID: ")).getText().toString().substring("Твой ID: ".length());
    }

    @Test
    public void friendRequestsAreSentAcceptedAndInvitesOpenOrAreDeclined() {
        String first = email("ann"), second = email("bob");
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.tap("Друзья");
        device.waitForText("Войди в аккаунт «Кадра», чтобы добавлять друзей.");
        // The first five visible texts are checked to confirm that the favourites heading does not
        // appear.
        assertFalse("the Friends page has no favourites heading", device.texts().subList(0, 5).contains("Избранное"));
        signIn(device, first, true);
        String annId = ownId(device);
        device.tap("Скопировать мой ID");
        ClipboardManager clipboard = device.activity.getSystemService(ClipboardManager.class);
        assertEquals(annId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        signOut(device);

        signIn(device, second, true);
        String bobId = ownId(device);
        device.tap("Добавить друга по ID");
        // A five-digit id is refused, and the device's own id is refused next.
        device.type("ID друга", "12345");
        device.tap("Отправить заявку");
        assertEquals("Проверь ID друга", String.valueOf(device.field("ID друга").getError()));
        device.type("ID друга", bobId);
        device.tap("Отправить заявку");
        assertEquals("Проверь ID друга", String.valueOf(device.field("ID друга").getError()));
        // An id with surrounding label text is accepted.
        device.type("ID друга", "ID Кадра: " + annId);
        device.tap("Отправить заявку");
        device.waitFor("the request", () -> "Заявка отправлена.".equals(ShadowToast.getTextOfLatestToast()));
        device.waitForText("ID " + annId + " · заявка отправлена");
        signOut(device);

        signIn(device, first, false);
        device.tap("Друзья");
        device.waitForText("ID " + bobId + " · входящая заявка");
        device.tap("Принять заявку");
        device.waitForText("Удалить из друзей");
        signOut(device);

        signIn(device, second, false);
        device.tap("Каталог");
        device.play("Стальной рассвет", "Серия 1  ·  Глава 1");
        device.tap("Смотреть вместе");
        device.tap("Создать комнату");
        device.waitForText("Комната открыта · вы ведущий");
        device.tap("Смотреть вместе");
        device.tap("Пригласить друга");
        device.tap("ID " + annId);
        device.waitFor("the invite", () -> "Приглашение отправлено.".equals(ShadowToast.getTextOfLatestToast()));
        device.tap("Смотреть вместе");
        device.tap("Закрыть комнату");
        device.activity.onBackPressed();
        device.activity.onBackPressed();
        signOut(device);

        signIn(device, first, false);
        device.tap("Друзья");
        device.waitForText("Приглашение · ID " + bobId + " · серия 1 · AniLiberty");
        device.tap("Открыть тайтл и принять");
        // Accepting the invite opens the title and plays episode 1, which matches the episode
        // named in the invite.
        device.waitFor("the episode", () -> device.activity.roomPlaying()
                && "1".equals(device.activity.roomIdentity().episode));
        device.tap("Смотреть вместе");
        device.waitForText("Войти по приглашению");
        device.find("Назад").performClick();
        device.activity.onBackPressed();
        device.activity.onBackPressed();
        device.tap("Друзья");
        device.waitForText("Приглашение · ID " + bobId);
        device.tap("Отклонить");
        // Declining removes the invite from the list.
        device.waitFor("the invite gone", () -> device.find("Приглашение · ") == null);
    }

    // ---- The host's device, played by the test through the document store ----

    private static JSONObject call(String url, JSONObject body, String token) throws Exception {
        // Posts a JSON body with an optional bearer token, expects HTTP 200 and parses the
        // response body as JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Commits a complete room document as the host: title 9014, episode 1, the given position and
     * playing state, revision 0 and an expiry one hour ahead. The update time is set from the
     * server's request time.
     */
    private static void hostWrites(JSONObject host, String code, int position, boolean playing) throws Exception {
        String db = "projects/your-project-id/databases/(default)/documents";
        JSONObject fields = new JSONObject()
                .put("schema", new JSONObject().put("integerValue", "1"))
                .put("hostUid", new JSONObject().put("stringValue", host.getString("localId")))
                .put("titleId", new JSONObject().put("integerValue", "9014"))
                .put("episode", new JSONObject().put("stringValue", "1"))
                .put("source", new JSONObject().put("stringValue", "AniLiberty"))
                .put("positionMs", new JSONObject().put("integerValue", Integer.toString(position)))
                .put("playing", new JSONObject().put("booleanValue", playing))
                .put("revision", new JSONObject().put("integerValue", "0"))
                .put("expiresAt", new JSONObject().put("timestampValue", Instant.now().plusSeconds(3600).toString()));
        JSONObject write = new JSONObject().put("update", new JSONObject().put("name", db + "/kadrRooms/" + code).put("fields", fields))
                .put("updateTransforms", new JSONArray().put(new JSONObject().put("fieldPath", "updatedAt").put("setToServerValue", "REQUEST_TIME")));
        // The host's idToken authorises the commit.
        call("https://firestore.googleapis.com/v1/" + db + ":commit", new JSONObject().put("writes", new JSONArray().put(write)), host.getString("idToken"));
    }

    @Test
    public void guestJoinsARoomByCodeAndFollowsTheHost() throws Exception {
        // The sign-up response supplies the localId, used as hostUid, and the idToken, used for
        // the commits.
        JSONObject host = call("https://identitytoolkit.googleapis.com/v1/accounts:signUp",
                new JSONObject().put("email", email("host")).put("password", "secret-123").put("returnSecureToken", true), null);
        // The room code is a random UUID with its dashes removed, which gives 32 lowercase hex
        // characters.
        String code = UUID.randomUUID().toString().replace("-", "");
        hostWrites(host, code, 300_000, true);

        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        signIn(device, email("guest"), true);
        device.tap("Каталог");
        device.play("Стальной рассвет", "Серия 1  ·  Глава 1");
        device.controller.windowFocusChanged(true);
        device.tap("Смотреть вместе");
        // A short code gets a field error and no join is attempted.
        device.type("Код комнаты", "12ab");
        device.tap("Войти по коду");
        assertEquals("Вставь полный код комнаты", String.valueOf(device.field("Код комнаты").getError()));
        // The full code is accepted even when it is padded with spaces and upper-cased.
        device.type("Код комнаты", " " + code.toUpperCase() + " ");
        device.tap("Войти по коду");
        device.waitForText("Комната открыта · управляет ведущий");
        // The guest's position reaches the host's 300 000 ms, and playback follows the host's
        // playing flag.
        device.waitFor("the host's position", () -> device.activity.roomPosition() >= 300_000);
        assertTrue(device.activity.roomPlaying());

        // The host pauses at 600 000 ms; the guest must stop and come within 1 s of that position.
        hostWrites(host, code, 600_000, false);
        device.waitFor("the host's pause", () -> !device.activity.roomPlaying()
                && Math.abs(device.activity.roomPosition() - 600_000) < 1000);

        device.tap("Смотреть вместе");
        device.tap("Выйти из комнаты");
        // After leaving, no room is active for the activity.
        assertFalse(KadrRoom.active(device.activity));
    }
}
