/*
 * Drives the player screen's picture, voice label, touch gestures and settings sheets. Every
 * picture-affecting choice (sharpness, stretch, directDisplay, comparison) is stored in prefs or a
 * field and then pushed to viewport and video through updatePicture. One main-looper Handler runs
 * every timed hide: the comparison toggle after 15 s, gesture feedback after 850 ms, and the
 * controls fade. Touches on both stage and controls go through one GestureDetector. It turns
 * double taps into ±10 s skips and vertical swipes into brightness or volume changes, chosen by
 * which half of the surface the finger went down on.
 */
package app.prinero;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    private static final String[] LEVELS;

    private SharedPreferences prefs;
    /**
     * Every delayed runnable here runs on the UI thread, and each removeCallbacks before
     * postDelayed keeps at most one pending copy of each runnable.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    private VideoViewport viewport;
    TextureVideo video;

    private TextView pictureButton, voiceButton, compare;
    private FrameLayout controls;
    FrameLayout stage;
    boolean controlsLocked;
    boolean ready;
    boolean verticalGesture;
    private Catalog.Episode episode;
    private int quality;
    private int upscaleHeight;
    private int sharpness;
    private boolean original;
    private boolean stretch;
    private StudioFrame studioFrame;
    private KadrKodik.Session kodikSession;
    private boolean studioPending;
    private boolean keepWeb;
    private boolean alternatePending;
    /**
     * updatePicture and refreshVoice return early until screen equals "player".
     */
    private String screen = "catalog";
    private String voice = "AniLiberty";

    /**
     * Closes the comparison window: it hides the toggle, goes back to the processed picture if the
     * original was showing, and brings the controls back when paused, since showComparison hid
     * them.
     */
    private final Runnable endComparison = () -> {
        if (compare != null) compare.setVisibility(View.GONE);
        if (original) { original = false; updatePicture(); }
        if (controls != null && !playing()) showFullscreenControls();
    };

    /**
     * Fades only while playing with window focus and no drag or vertical swipe in progress;
     * installGestures removes this callback when a swipe starts.
     */
    final Runnable hideFullscreenControls = () -> {
        boolean playing = playing();
        if (hasWindowFocus() && !dragging && !verticalGesture && playing
                && controls.getVisibility() == View.VISIBLE) fadeControls();
    };

    /**
     * Comparison needs the CNN path and a source below upscaleHeight: a 720p source with
     * upscaleHeight 1080 passes, while a 1080p source gets the toast and forces original back off.
     */
    private void showComparison() {
        if (video == null || !video.availableCNN() || video.heightPx() >= upscaleHeight) {
            compare.setVisibility(View.GONE);
            original = false;
            updatePicture();
            Toast.makeText(this, "Увеличение для этого видео не применяется", Toast.LENGTH_SHORT).show();
            return;
        }
        compare.setText(original ? "Оригинал   ·   Включить CNN" : "Показать без Anime4K");
        compare.setVisibility(View.VISIBLE);
        // Removing first restarts the 15-second window when comparison is reopened, instead of
        // leaving an older timer to close it early.
        ui.removeCallbacks(endComparison);
        ui.postDelayed(endComparison, 15000);
        controls.setVisibility(View.GONE);
    }

    private void updateBadge() {
        if (pictureButton == null) return;
        int height = video == null ? 0 : video.heightPx();
        // Precedence: studioFrame gives a fixed label, then an active upscale shows the target
        // height, then the source height, and an unknown height of 0 gives a generic label; a
        // processed 720p source at 1080 reads "↑ 1080p", and with original toggled it reads
        // "720p".
        String text = studioFrame != null ? "Kodik"
                : video != null && !useDirectDisplay() && video.processed() && !original ? "↑ " + upscaleHeight + "p"
                : height <= 0 ? "Видео" : height + "p";
        // Skips setText when the badge text is unchanged.
        if (!text.contentEquals(pictureButton.getText())) pictureButton.setText(text);
        pictureButton.setContentDescription("Настройки видео, " + text);
    }

    private void updatePicture() {
        if (!screen.equals("player") || viewport == null) return;
        int height = video == null ? 0 : video.heightPx();
        // displayNative is 0 in direct mode or with no video, otherwise the larger of source and
        // target, so a 1440p source with upscaleHeight 1080 is still laid out at 1440; aspect
        // falls back to 16/9 without video.
        int displayNative = video == null || useDirectDisplay() ? 0 : Math.max(height, upscaleHeight);
        viewport.configure(displayNative, stretch, video == null ? 16 / 9d : video.aspect());
        // The CNN path is on only when not direct, not showing original and the target exceeds the
        // source; upscaleHeight 0 never exceeds a positive height, so it turns upscaling off.
        if (video != null) video.configure(!useDirectDisplay() && !original && upscaleHeight > height, sharpness);
    }

    /**
     * Keyed by episode number; consulted only for the alternate voice when episode.vost is empty.
     */
    private Map<String, LinkedHashMap<Integer, String>> alternates = Collections.emptyMap();

    private Map<Integer, String> streams(String voice) {
        // An empty map means nothing to play: no episode or the own-file voice always give empty,
        // the studio voice gives empty while studioFrame is open or without kodikSession, and any
        // unmatched voice falls back to episode.libria.
        if (episode == null || "Моё видео".equals(voice)) return Collections.emptyMap();
        if (voice.equals("AnimeVost")) {
            if (!episode.vost.isEmpty()) return episode.vost;
            Map<Integer, String> found = alternates.get(episode.number);
            return found == null ? Collections.emptyMap() : found;
        }
        if (voice.equals("Студийная Банда")) return studioFrame != null || kodikSession == null
                ? Collections.emptyMap() : kodikSession.options();
        return episode.libria;
    }

    private String studioUrl = "";

    private void refreshVoice() {
        refreshQualityButton();
        if (!screen.equals("player") || episode == null || voiceButton == null) return;
        voiceButton.setText(voice);
        updateBadge();
        voiceButton.setContentDescription("Озвучка " + voice);
        // The unavailable message appears only when nothing is playing or framed, the voice has no
        // streams, and no alternate or studio lookup is still pending that could supply one.
        if (video == null && studioFrame == null && streams(voice).isEmpty()
                && !alternatePending && !studioPending) {
            playerStatus("Видео для этой серии недоступно.", null);
        }
    }

    private void pickSharpness() {
        Sheet sheet = new Sheet("Сила Anime4K");
        for (int index = 0; index < LEVELS.length; index++) {
            // Copied into a final local so each row's lambda captures its own index.
            final int value = index;
            sheet.add(LEVELS[index], index == 2 ? "Может подчеркнуть шум и следы сжатия" : "",
                    index == sharpness, () -> {
                        sharpness = value;
                        prefs.edit().putInt("sharpness", value).apply();
                        updatePicture();
                        showComparison();
                    });
        }
        sheet.show();
    }

    private TextView gestureFeedback;
    private final Runnable hideGestureFeedback = () -> {
        if (gestureFeedback != null) gestureFeedback.setVisibility(View.GONE);
    };

    final void feedback(String text) {
        // Each call restarts the 850 ms timer, so continuous swipe updates keep the label up until
        // the finger stops.
        if (controlsLocked || gestureFeedback == null) return;
        gestureFeedback.setText(text);
        gestureFeedback.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideGestureFeedback);
        ui.postDelayed(hideGestureFeedback, 850);
    }

    private void installGestures() {
        FrameLayout surface = stage;
        AudioManager audio = getSystemService(AudioManager.class);
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            private boolean brightness;
            private float startBrightness;
            private int startVolume;

            // Left half of the surface controls brightness, right half controls volume.
            @Override public boolean onDown(MotionEvent event) {
                brightness = event.getX() < surface.getWidth() * .5f;
                startBrightness = getWindow().getAttributes().screenBrightness;
                // A negative screenBrightness means the window follows the system value, so the
                // system setting (0–255, default 128 ≈ 0.5) becomes the swipe's starting point.
                if (startBrightness < 0) startBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                startVolume = audio == null ? 0 : audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (!controlsLocked && surface == stage && video != null) surface.performClick();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (controlsLocked || surface != stage || !ready) return false;
                // Math.max guards against a zero width; taps in the 0.4–0.6 band act as a click,
                // while on a 1000 px surface a tap at x=300 gives ratio 0.3 and skips back 10 000
                // ms.
                float ratio = event.getX() / Math.max(1, surface.getWidth());
                if (!(ratio < .4f || ratio > .6f)) { surface.performClick(); return true; }
                int seconds = ratio < .4f ? -10_000 : 10_000;
                skip(seconds);
                feedback(seconds < 0 ? "−10 с" : "+10 с");
                return true;
            }
            @Override public boolean onScroll(MotionEvent first, MotionEvent current,
                                              float distanceX, float distanceY) {
                if (first == null || surface != stage || video == null) return false;
                float deltaY = first.getY() - current.getY();
                // A swipe locks in only after 18 dp of vertical travel that is more than 1.3× the
                // horizontal travel: dy 40, dx 35 fails because 40 ≤ 45.5. Once verticalGesture is
                // set this test is skipped.
                if (!verticalGesture && (Math.abs(deltaY) < dp(18)
                        || Math.abs(deltaY) <= Math.abs(current.getX() - first.getX()) * 1.3f)) return false;
                verticalGesture = true;
                ui.removeCallbacks(hideFullscreenControls);
                // fraction is total displacement from the down point over the range, applied to
                // the start values, so the result is absolute: on a 1000 px surface the range is
                // 700 and a 350 px drag up adds 0.5.
                float range = Math.max(dp(110), surface.getHeight() * .7f);
                float fraction = deltaY / range;
                if (brightness) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // Clamped to 0.02–1 so a swipe down cannot set zero brightness.
                    params.screenBrightness = Math.max(.02f, Math.min(1f, startBrightness + fraction));
                    getWindow().setAttributes(params);
                    feedback("Яркость  " + Math.round(params.screenBrightness * 100) + "%");
                } else if (audio != null && !audio.isVolumeFixed()) {
                    int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Start 5 of max 15 with fraction 0.5 gives 5 + round(7.5) = 13, clamped to
                    // 0..maximum.
                    int volume = Math.max(0, Math.min(maximum,
                            startVolume + Math.round(fraction * maximum)));
                    if (volume != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    }
                    feedback("Громкость  " + Math.round(volume * 100f / Math.max(1, maximum)) + "%");
                }
                return true;
            }
        });
        detector.setIsLongpressEnabled(false);
        View.OnTouchListener touch = (view, event) -> {
            // Returning false when locked, in studio mode or with gestures off leaves the touch to
            // the views' normal handling.
            if (controlsLocked || studioFrame != null || !prefs.getBoolean("playerGestures", true)) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Each new touch starts as a possible tap until onScroll proves it vertical.
                verticalGesture = false;
            }
            detector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // The fade callback was removed when the swipe began, so visible controls are
                // shown again once it ends.
                if (verticalGesture && controls.getVisibility() == View.VISIBLE) showFullscreenControls();
                verticalGesture = false;
            }
            return true;
        };
        // The same listener on the controls overlay keeps gestures working while controls cover
        // the stage.
        controls.setOnTouchListener(touch);
        surface.setOnTouchListener(touch);
    }

    private void settingsMenu() {
        // Runs the end step immediately so the comparison is closed and original reset before the
        // sheet reads any state.
        ui.removeCallbacks(endComparison);
        endComparison.run();
        Sheet sheet = new Sheet(studioFrame == null ? "Плеер Кадра" : "Плеер Kodik");
        boolean skip = prefs.getBoolean("autoOpening", true);
        sheet.add("Автопропуск опенинга", skip ? "Включён · по таймкодам AniLiberty" : "Выключен",
                skip, () -> prefs.edit().putBoolean("autoOpening", !skip).apply());
        if (studioFrame == null) {
            boolean gestures = prefs.getBoolean("playerGestures", true);
            sheet.add("Жесты плеера", gestures
                            ? "Двойной тап ±10 с · свайп слева для яркости, справа для громкости"
                            : "Выключены",
                    gestures, () -> prefs.edit().putBoolean("playerGestures", !gestures).apply());
        }

        int height = video == null ? 0 : video.heightPx();
        // Subtitle order: compatible mode, off (0), source already at or above target, CNN
        // unavailable, else "source → target" with the processing state.
        String upscale = prefs.getBoolean("directDisplay", false) ? "Отключён в совместимом режиме"
                : upscaleHeight == 0 ? "Выключен"
                : height >= upscaleHeight ? "Исходные " + height + "p"
                : video != null && !video.availableCNN() ? "GPU недоступен · обычное масштабирование"
                : (height > 0 ? height + "p → " : "") + upscaleHeight + "p · "
                + (video != null && video.processed() ? "Кадр обработан CNN" : "Ожидание кадра CNN");
        if (video != null) {
            boolean direct = prefs.getBoolean("directDisplay", false);
            sheet.add("Совместимый вывод", direct
                            ? "Включён · Anime4K отключён"
                            : "Включи, если слышен звук, но экран чёрный",
                    direct, () -> { prefs.edit().putBoolean("directDisplay", !direct).apply(); restartDisplay(); });
        }
        // Shown only for the studio voice with a non-empty studioUrl that StreamCandidate.accepts
        // rejects; both rows save the position before startStudio runs again.
        if (voice.equals("Студийная Банда") && !studioUrl.isEmpty() && !StreamCandidate.accepts(studioUrl)) {
            if (studioFrame == null) sheet.add("Открыть в Kodik",
                    "Если есть проблемы с прямым потоком", false, () -> {
                        savePosition();
                        keepWeb = true;
                        startStudio();
                    });
            else sheet.add("Автопереход в Кадр",
                    "При наличии прямого потока после запуска серии",
                    !keepWeb, () -> { savePosition(); keepWeb = !keepWeb; startStudio(); });
        }
        if (studioFrame == null) sheet.add("Anime4K", upscale, false, this::pickUpscale); else
            message(sheet.rows, "Для Anime4K выбери прямой поток или свой файл в меню озвучки.");
        // Strength and comparison rows appear under the same conditions showComparison checks,
        // plus non-direct output.
        if (video != null && !useDirectDisplay() && upscaleHeight > height && video.availableCNN()) {
            sheet.add("Сила Anime4K", LEVELS[sharpness], false, this::pickSharpness);
            sheet.add("Сравнить до и после",
                    "На 15 секунд появится кнопка переключения фильтра",
                    false, this::showComparison);
        }
        sheet.add("Растянуть на весь экран", stretch
                        ? "Включено · нажми для возврата"
                        : "Заполняет экран с изменением пропорций", stretch,
                () -> { stretch = !stretch; prefs.edit().putBoolean("stretch", stretch).apply(); updatePicture(); });
        // The quality row appears only when the current voice resolves to a non-empty stream map.
        if (!streams(voice).isEmpty())
            sheet.add("Качество источника", quality + "p", false, this::pickQuality);
        sheet.show();
    }
}
