package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback, opening skip, voices, quality, player settings, next episode and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class PlayerTest {
    private static final String STEEL = "Стальной рассвет", STEEL_ID = "9014";

    private static void near(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 1500);
    }

    private static void playing(Device device, String episode) {
        device.waitFor("episode " + episode, () -> device.activity.roomPlaying()
                && episode.equals(device.activity.roomIdentity().episode));
    }

    /** One finger on the video at fractions of its size, as the stage's touch listener gets it. */
    private static void touch(View stage, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x * stage.getWidth(), y * stage.getHeight(), 0);
        shadowOf(stage).getOnTouchListener().onTouch(stage, event);
        event.recycle();
    }

    @Test
    public void episodePlaysSeeksSavesAndResumes() throws Exception {
        Device device = Device.start(null);
        device.play(STEEL, "Серия 1  ·  Глава 1");
        device.tap("Пауза");
        assertFalse(device.player().isPlaying());
        device.tap("Воспроизвести");
        assertTrue(device.player().isPlaying());
        int before = device.activity.roomPosition();
        device.tap("Вперёд на 10 секунд");
        near(before + 10_000, device.activity.roomPosition());
        device.tap("Назад на 10 секунд");
        near(before, device.activity.roomPosition());

        View stage = (View) device.view(VideoViewport.class).getParent();
        long t = SystemClock.uptimeMillis();
        for (long tap : new long[]{t, t + 150}) {
            touch(stage, tap, tap, MotionEvent.ACTION_DOWN, .9f, .5f);
            touch(stage, tap, tap + 50, MotionEvent.ACTION_UP, .9f, .5f);
        }
        near(before + 10_000, device.activity.roomPosition());
        assertNotNull("a double tap on the right skips ahead", device.find("+10 с"));
        t += 1_000;
        touch(stage, t, t, MotionEvent.ACTION_DOWN, .2f, .8f);
        touch(stage, t, t + 50, MotionEvent.ACTION_MOVE, .2f, .2f);
        touch(stage, t, t + 100, MotionEvent.ACTION_UP, .2f, .2f);
        assertNotNull("a swipe up on the left brightens", device.find("Яркость  100%"));
        assertEquals(1f, device.activity.getWindow().getAttributes().screenBrightness, 0f);

        SeekBar seek = (SeekBar) device.find("Позиция воспроизведения");
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(600_000);
        drag.onProgressChanged(seek, 600_000, true);
        assertNotNull("a frame preview shows while dragging", device.find("Загрузка кадра…"));
        assertTrue(device.texts().contains("10:00"));
        drag.onStopTrackingTouch(seek);
        assertNull(device.find("Загрузка кадра…"));
        near(600_000, device.activity.roomPosition());

        device.tap("На весь экран");
        assertNotNull(device.find("Выйти из полноэкранного режима"));
        device.tap("Выйти из полноэкранного режима");
        device.tap("Заблокировать управление");
        assertTrue(device.activity.controlsLocked);
        device.tap("Показать замочек");
        device.tap("Разблокировать управление");
        assertFalse(device.activity.controlsLocked);

        device.playTo(605_000);
        device.tap("Пауза");
        int saved = device.activity.roomPosition();
        device.activity.onBackPressed();
        device.waitForText("▶  Продолжить");
        JSONObject progress = new JSONObject(device.prefs().getString("episode/" + STEEL_ID + "/1", "{}"));
        near(saved, progress.getInt("position"));
        assertEquals("1", new JSONObject(device.prefs().getString("recent/" + STEEL_ID, "{}")).getString("episode"));
        device.tap("▶  Продолжить");
        device.waitFor("playback", () -> device.activity.roomPlaying());
        near(saved, device.activity.roomPosition());
    }

    @Test
    public void failedStreamOffersRetry() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Device device = Device.start(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        device.waitForText("Показать ещё");
        device.tap(STEEL);
        device.tap("Серия 1  ·  Глава 1");
        device.waitForText("Видео не загрузилось. Повторить");
        Device.decodes(Device.EPISODE_MS);
        device.tap("Видео не загрузилось. Повторить");
        device.waitFor("playback", () -> device.activity.roomPlaying());
    }

    @Test
    public void openingIsSkippedByMarkersOrByNinetySeconds() {
        Device device = Device.start(null);
        device.play(STEEL, "Серия 1  ·  Глава 1");
        device.activity.roomSeek(40_000);
        device.waitFor("the automatic skip", () -> device.activity.roomPosition() >= 121_000);
        device.activity.onBackPressed();
        device.waitForText("▶  Продолжить");

        device.prefs().edit().putBoolean("autoOpening", false).commit();
        device.tap("Серия 2  ·  Глава 2");
        device.waitFor("playback", () -> device.activity.roomPlaying());
        device.activity.roomSeek(40_000);
        device.playTo(41_000);
        assertTrue(device.activity.roomPosition() < 100_000);
        device.tap("Пропустить опенинг");
        near(122_000, device.activity.roomPosition());

        device.activity.onBackPressed();
        device.activity.onBackPressed();
        device.play("Лунная библиотека", "Серия 1  ·  Глава 1");
        device.tap("Опенинг +90 с");
        near(90_000, device.activity.roomPosition());
        assertNull("the jump is offered once", device.find("Опенинг +90 с"));
    }

    @Test
    public void voicesAreListedChosenAndKeptPerTitle() {
        Device device = Device.start(null);
        device.play("Город ветров", "Серия 1  ·  Глава 1");
        device.tap("Озвучка");
        device.waitForText("AnimeVost");
        assertNotNull(device.find("AniLiberty"));
        device.tap("AnimeVost");
        device.waitFor("the AnimeVost stream", () -> device.activity.roomPlaying()
                && device.player() != null);
        assertEquals("AnimeVost", device.prefs().getString("voice/9007", ""));

        device.tap("Озвучка");
        device.tap("Прямая ссылка");
        device.type("https://…", "http://example.org/video.mp4");
        device.tap("Открыть в Кадре");
        assertEquals("Нужна прямая HTTPS-ссылка", ShadowToast.getTextOfLatestToast());
        device.tap("Озвучка");
        device.tap("Прямая ссылка");
        device.type("https://…", "https://api.animevost.org/video/own/1.mp4");
        device.tap("Открыть в Кадре");
        device.waitFor("own video", () -> device.activity.roomPlaying());
        assertTrue(device.prefs().getBoolean("use/episode/9007/1", false));
        assertEquals("https://api.animevost.org/video/own/1.mp4", device.prefs().getString("media/episode/9007/1", ""));
    }

    @Test
    public void qualityListsHeightsHighestFirstAndRestartsInPlace() {
        Device device = Device.start(null);
        device.play(STEEL, "Серия 1  ·  Глава 1");
        device.activity.roomSeek(200_000);
        device.playTo(201_000);
        device.tap("720p");
        device.waitForText("Качество видео");
        java.util.List<String> texts = device.texts();
        assertTrue(texts.contains("✓  720p") && texts.indexOf("✓  720p") < texts.indexOf("480p"));
        device.tap("480p");
        device.waitFor("the 480p stream", () -> device.activity.roomPlaying());
        near(201_000, device.activity.roomPosition());
        assertEquals(480, device.prefs().getInt("quality", 0));
        assertNotNull(device.find("480p"));
    }

    @Test
    public void playerSettingsApplyAtOnceAndAreKept() {
        Device device = Device.start(null);
        device.play(STEEL, "Серия 1  ·  Глава 1");
        device.tap("Настройки видео");
        device.waitForText("Плеер Кадра");
        device.tap("Автопропуск опенинга");
        assertFalse(device.prefs().getBoolean("autoOpening", true));
        device.tap("Настройки видео");
        device.tap("Жесты плеера");
        assertFalse(device.prefs().getBoolean("playerGestures", true));
        device.tap("Настройки видео");
        device.tap("Растянуть на весь экран");
        assertTrue(device.prefs().getBoolean("stretch", false));
        device.tap("Настройки видео");
        device.tap("Anime4K");
        device.tap("1920 × 1080 · ниже нагрузка");
        assertEquals(1080, device.prefs().getInt("outputHeight", 0));
        device.tap("Настройки видео");
        assertNotNull("the CNN renderer is not there", device.find("GPU недоступен · обычное масштабирование"));
        device.tap("Совместимый вывод");
        assertTrue(device.prefs().getBoolean("directDisplay", false));
        device.waitFor("playback after the new output", () -> device.activity.roomPlaying());
    }

    @Test
    public void nextEpisodeIsOfferedOrOpensByItselfAndTheLastOneEnds() {
        Device device = Device.start(null);
        device.play(STEEL, "Серия 1  ·  Глава 1");
        device.tap("Следующая серия");
        playing(device, "2");
        device.tap("Предыдущая серия");
        playing(device, "1");
        device.activity.roomSeek(Device.EPISODE_MS - 2_000);
        device.waitForText("Следующая серия ›");
        device.tap("Следующая серия ›");
        playing(device, "2");

        device.activity.getSharedPreferences("kadrPlayback", 0).edit().putBoolean("autoNext", true).commit();
        device.activity.roomSeek(Device.EPISODE_MS - 2_000);
        playing(device, "3");
        device.tap("Следующая серия");
        playing(device, "4");
        device.activity.roomSeek(Device.EPISODE_MS - 2_000);

        device.waitForText("Серия просмотрена");
    }

    @Test
    public void recreatingTheActivityReopensTheTitleAndEpisode() {
        Device device = Device.start(null);
        device.play(STEEL, "Серия 2  ·  Глава 2");
        device.controller.recreate();
        device.activity = device.controller.get();
        playing(device, "2");
        assertEquals(Integer.parseInt(STEEL_ID), device.activity.roomIdentity().titleId);
    }

    private static int saved(Device device) {
        try {
            return new JSONObject(device.prefs().getString("episode/-4058/1", "{}")).optInt("position");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Plays the Kodik page's part: the state its video element reports to the next poll. */
    private static void page(Device device, StudioFrame frame, double seconds) {
        org.robolectric.shadows.ShadowWebView web = shadowOf(frame);
        device.waitFor("a poll of the page", () -> String.valueOf(web.getLastEvaluatedJavascript()).contains("return {t:"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"t\":" + seconds + ",\"d\":1440,\"p\":true,\"e\":false}");
        device.waitFor("the answer", () -> true);
    }

    @Test
    public void kodikPageSavesProgressAndHandsOverToKadrsPlayer() throws Exception {
        Device device = Device.start(null);
        device.waitForText("Показать ещё");
        device.type("Название аниме", "Клевер");
        device.tap("Найти");
        device.tap("Клевер: второй сезон");
        device.tap("Серия 1");
        device.waitFor("playback and the studio lookup", () -> device.activity.roomPlaying()
                && !(Boolean) org.robolectric.util.ReflectionHelpers.getField(device.activity, "studioPending"));
        device.activity.roomSeek(52_000);
        device.waitFor("the saved position", () -> saved(device) >= 52_000);
        device.tap("Озвучка");
        device.tap("Студийная Банда");
        StudioFrame frame = device.view(StudioFrame.class);
        String page = shadowOf(frame).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://kodikplayer.com/seria/77001/"));

        page(device, frame, 0);
        assertTrue("the page's report before its seek to the resume point is not saved", saved(device) >= 52_000);
        page(device, frame, 30);
        device.waitFor("progress", () -> saved(device) == 30_000);

        String stream = "https://cdn.kodik.example/s/26289/1/720.mp4:hls:manifest.m3u8";
        shadowOf(frame).getWebViewClient().onLoadResource(frame, "https://kodikplayer.com/assets/player.js");
        shadowOf(frame).getWebViewClient().onLoadResource(frame, stream);
        page(device, frame, 35);
        device.waitFor("Kadr's player", () -> device.activity.roomPlaying() && device.view(StudioFrame.class) == null);
        assertEquals("Студийная Банда · открыт плеер Кадра", ShadowToast.getTextOfLatestToast());
        near(35_000, device.activity.roomPosition());
        device.waitFor("the master playlist's heights", () -> ((KadrKodik.Session) org.robolectric.util.ReflectionHelpers
                .getField(device.activity, "kodikSession")).options().size() == 3);

        device.tap("720p");
        device.waitForText("1080p");
        assertNotNull("the master playlist's heights are offered", device.find("480p"));
        device.tap("Выбрать качество в Kodik");
        device.waitFor("the Kodik page again", () -> device.view(StudioFrame.class) != null);
    }
}
