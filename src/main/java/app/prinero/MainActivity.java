/*
 * Builds the whole interface in code inside one root column and swaps home screens (catalog,
 * history, favorites, settings, friends) by rebuilding the body on each change. Playback runs
 * either in a StudioFrame or in the native TextureVideo. One repeating tick on the main-thread
 * handler polls whichever player is active and saves progress. While the studio frame plays, a
 * short-lived MediaPlayer probe checks its next stream candidate and hands playback to the native
 * player when the durations match. Requests and images run on separate pools of three and four
 * threads, and posters sit in a size-bounded LRU cache.
 */
package app.prinero;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final int PAD = 18;
    private static final String OWN = "Моё видео";
    /**
     * TABS, TAB_LABELS and TAB_ICONS are matched by index, and selectTab uses the same index to
     * record the tab being left in slideFrom.
     */
    private static final String[] TABS = {"catalog", "history", "favorites", "settings", "friends"};
    private static final String[] TAB_LABELS = {
        "Каталог", "История", "Избранное", "Настройки", "Друзья"};
    private static final int[] TAB_ICONS = {
        R.drawable.ic_catalog, R.drawable.ic_history, R.drawable.ic_favorites,
        R.drawable.ic_settings, app.prinero.winter.R.drawable.ic_friends};
    private static final String[] ACCENT_NAMES = {
        "Из темы", "Лаванда", "Мята", "Персик", "Лёд", "Роза"};
    /**
     * ACCENTS pairs by index with ACCENT_NAMES, and entry 0 means the theme colour. accent() reads
     * only indices 1 to length-1, so a stored 0 or an out-of-range value falls back to
     * palette.accent.
     */
    private static final int[] ACCENTS = {
        0, 0xFFCFACFF, 0xFF9AEBC8, 0xFFFFBC9B, 0xFF9EDFFF, 0xFFFFAAC7};
    private static final String[] GENRES = {
        "Боевые искусства","Вампиры","Гарем","Демоны","Детектив","Дзёсей","Драма",
        "Игры","Исекай","Исторический","Киберпанк","Комедия","Магия","Меха",
        "Мистика","Музыка","Пародия","Повседневность","Приключения","Психологическое",
        "Романтика","Сверхъестественное","Сёдзе","Сёдзе-ай","Сейнен","Сёнен","Спорт",
        "Супер сила","Триллер","Ужасы","Фантастика","Фэнтези","Школа","Экшен","Этти"};
    /**
     * GENRE_IDS pairs with GENRES by position, as FORMAT_CODES does with FORMATS and SORT_CODES
     * with SORT_NAMES, so reordering one array without its partner mislabels the filter; the first
     * format and sort entries map to an empty code.
     */
    private static final String[] GENRE_IDS = {
        "15","24","32","16","25","33","8","17","34","26","30","1","18","2","9","19","36","10",
        "27","3","11","28","20","31","5","4","12","21","6","13","22","29","7","14","23"};
    private static final String[] FORMATS = {
        "Любой формат","ТВ","Фильм","OVA","ONA","WEB","Спецвыпуск","OAD","Дорама"};
    private static final String[] FORMAT_CODES = {
        "","TV","MOVIE","OVA","ONA","WEB","SPECIAL","OAD","DORAMA"};
    private static final String[] SORT_NAMES = {
        "По обновлению","По рейтингу","Сначала новые","Сначала старые"};
    private static final String[] SORT_CODES = {
        "","RATING_DESC","YEAR_DESC","YEAR_ASC"};
    private static final String[] LEVELS = {"Мягкая", "Обычная", "Высокая"};

    private SharedPreferences prefs;
    final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newFixedThreadPool(3);
    private final ExecutorService images = Executors.newFixedThreadPool(4);
    /**
     * The budget is 12 MiB counted in bitmap bytes through sizeOf. A 300x450 ARGB_8888 poster
     * takes 540,000 bytes, so about 23 such posters fit before the oldest is evicted.
     */
    private final LruCache<String, Bitmap> posters =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
            };
    private final List<Catalog.Title> titles = new ArrayList<>();

    private LinearLayout root, body, list;
    private ScrollView scroll;
    FrameLayout stage;
    private FrameLayout controls, videoLayer, touchShield, previewCard;
    private GlassBar glassBar;
    private SeekPreview seekPreview;
    private final int[] previewStageLocation = new int[2];
    private final int[] previewSeekLocation = new int[2];
    TextureVideo video;
    private TextureVideo monitored;
    private VideoViewport viewport;
    private StudioFrame studioFrame;
    private KadrKodik.Session kodikSession;
    private MediaPlayer preparedMedia;
    private SeekBar seek;
    private TextView time, total, status, playerQuality, openingInline, openingChip,
            gestureFeedback, compare, voiceButton;
    private ImageButton playButton, fullscreenButton, lockButton;
    private TextView pictureButton;
    private LinearLayout playerInfo, webInfo;
    private String screen = "catalog", homeTab = "catalog", query = "";
    private String voice = "AniLiberty";
    private String playUrl = "", studioUrl = "";
    private String pendingFileKey, pendingLinkTitle;
    private Map<String, LinkedHashMap<Integer, String>> alternates = Collections.emptyMap();
    private Catalog.Release release;
    private Catalog.Episode episode;
    /**
     * slideFrom starts at -1, so the first screen built has no source tab to slide from.
     */
    private int page, quality, generation, loadGeneration, resumeAt, lastSaved, slideFrom = -1,
            catalogScroll, seekTarget = -1, lastFramePosition;
    private long lastSavedAt;
    private boolean active, loaded, more, busy, full, original, stretch, studioPending,
            keepWeb, autoOpeningHandled, manualOpeningSkipped, studioError, alternatePending,
            alternateError, ended, dragging, playWhenReady, pausedByActivity, restartOnResume,
            linkSearchUnfiltered;
    boolean ready, controlsLocked, verticalGesture;
    private String ownUrl = "";
    private HandlerThread previewThread;
    private MediaPlayer probe;
    private int sharpness, upscaleHeight;
    private Palette palette = Palette.GRAPHITE;

    /**
     * Guarded against null because the views are rebuilt for each screen.
     */
    private final Runnable hideGestureFeedback = () -> {
        if (gestureFeedback != null) gestureFeedback.setVisibility(View.GONE);
    };

    /**
     * Ends the original-picture comparison: it hides the label, clears original and reapplies the
     * picture settings. When playback is paused it shows the controls again so they stay
     * reachable.
     */
    private final Runnable endComparison = () -> {
        if (compare != null) compare.setVisibility(View.GONE);
        if (original) {
            original = false;
            updatePicture();
        }
        if (controls != null && !playing()) showFullscreenControls();
    };

    /**
     * Also runs as the 12-second probe timeout, so the null check lets a second call do nothing.
     */
    private final Runnable stopProbe = () -> {
        if (probe != null) {
            probe.release();
            probe = null;
        }
    };

    // Polls the studio frame or the native player twice a second and saves progress.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (studioFrame != null) {
                StudioFrame frame = studioFrame;
                // poll answers through a callback, and the captured frame lets a reply that
                // arrives after studioFrame was replaced be dropped.
                frame.poll(() -> {
                    if (frame != studioFrame) return;
                    updateOpeningButton();
                    tryNative(frame);
                    // Saves only when the position has moved at least 2 s since the last save or
                    // the finished state differs from ended. For example, position 14,500 with
                    // lastSaved 12,000 triggers a save.
                    if (frame == studioFrame && frame.hasProgress
                            && (Math.abs(frame.position - lastSaved) >= 2000 || frame.finished != ended)) {
                        savePosition();
                    }
                });
            } else if (ready && video != null) {
                maybeSkipOpening();
                int position = video.getCurrentPosition();
                // checkOutput can clear ready, and in that case the rest of this tick is skipped
                // and the next one is simply scheduled.
                checkOutput(position);
                if (!ready) {
                    ui.postDelayed(this, 500);
                    return;
                }
                refreshPlayer();
                // Native progress is saved after at least 1 s of movement and 2.5 s since the
                // previous save, and never once the episode has ended.
                if (!ended && Math.abs(position - lastSaved) >= 1000
                        && SystemClock.elapsedRealtime() - lastSavedAt >= 2500) savePosition();
            }
            // Always reschedules, so the single ui.post in onCreate keeps this loop running for
            // the activity's life.
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Fades the controls only while playing with window focus, with no seek drag or vertical
     * gesture in progress, and only if they are currently visible.
     */
    final Runnable hideFullscreenControls = () -> {
        boolean playing = playing();
        if (hasWindowFocus() && !dragging && !verticalGesture && playing
                && controls.getVisibility() == View.VISIBLE) fadeControls();
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = KadrCloud.viewing(this);
        // When outputHeight is absent, the boolean upscale/1080 key gives 1080 or 0.
        upscaleHeight = prefs.getInt("outputHeight", prefs.getBoolean("upscale/1080", false) ? 1080 : 0);
        sharpness = prefs.getInt("sharpness", 2);
        stretch = prefs.getBoolean("stretch", false);
        palette = Palette.read(prefs.getString("appearance", Palette.WINTER.name()));
        themeWindow();
        setContentView(createRoot());
        // With saved state the intent is not read again, because the short-circuit skips
        // receiveKadrLink. Home and page 1 load on recreate or whenever the intent was not taken
        // as a Kadr link.
        if (state != null || !receiveKadrLink(getIntent())) {
            showHome();
            fetchPage(1);
        }
        ui.post(tick);
        // Release id 0 means no release was open; otherwise the release and episode are reopened
        // after recreation.
        if (state != null && state.getInt("release") != 0) {
            openRelease(state.getInt("release"), state.getString("episode", ""));
        }
    }

    private LinearLayout createRoot() {
        root = column();
        root.setBackgroundColor(palette.bg);
        return root;
    }

    /**
     * Drops the old glass bar, prepares the slide transition from slideFrom, then adds a fresh
     * scroll and body column.
     */
    private void reset() {
        glassBar = null;
        KadrNav.prepare(root, slideFrom);
        winterBackground();
        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        body = column();
        body.setPadding(dp(PAD), dp(12), dp(PAD), dp(24));
        scroll.addView(body);
        // Full width, zero height with weight 1, so the scroll fills whatever height the root has
        // left.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private void showHome() {
        screen = homeTab;
        reset();
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView mark = chip("▶", true, null);
        fitLabel(mark, 18);
        bar.addView(mark, new LinearLayout.LayoutParams(dp(43), dp(43)));
        TextView logo = text("КАДР", 29, palette.ink, true);
        logo.setLetterSpacing(.14f);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(-2, -2);
        logoLp.leftMargin = dp(12);
        bar.addView(logo, logoLp);
        body.addView(bar);
        gap(body, 20);
        if (screen.equals("catalog")) {
            showSearch();
            // The continue-watching strip appears only when there is no search text and no active
            // filter.
            if (query.isEmpty() && filterQuery().isEmpty()) showContinue(true);
            list = column();
            body.addView(list);
            renderCatalog();
        } else if (screen.equals("settings")) {
            showSettings();
        } else {
            heading(body, screen.equals("history") ? "История просмотра" : "Избранное");
            if (screen.equals("history")) {
                showContinue(false);
            } else if ("friends".equals(screen)) {
                KadrFriends.page(this, body, chromeStyle());
            } else {
                showFavorites();
            }
        }
        addHomeNavigation();
    }

    private static void slideIn(View page, int from, int to, FrameLayout root) {
        page.setAlpha(.25f);
        page.setScaleX(.77f);
        // Offset is tab distance times the container width. Moving from index 0 to 2 starts the
        // page two widths to the left, and it slides right into place.
        page.setTranslationX((from - to) * root.getWidth());
        page.animate().alpha(1).scaleX(1).translationX(0).setDuration(230)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    private static void refreshBackdrop(GlassBar bar, View root, int left, int top, int right, int bottom) {
        bar.updateBackdrop();
    }

    private void selectTab(int position) {
        String next = TABS[position];
        // Selecting the current tab does nothing, so the screen is not rebuilt.
        if (next.equals(homeTab)) return;
        // The catalog scroll offset is remembered before its view is replaced.
        if (screen.equals("catalog")) catalogScroll = scroll.getScrollY();
        for (int i = 0; i < TABS.length; i++) if (TABS[i].equals(homeTab)) slideFrom = i;
        homeTab = next;
        showHome();
        // Entering the catalog fetches page 1 only if nothing has loaded yet and no request is
        // running.
        if (next.equals("catalog") && !loaded && !busy) fetchPage(1);
    }

    private int accent() {
        int custom = prefs.getInt("designAccent", 0);
        // For example, designAccent 2 gives 0xFF9AEBC8, while 0 or 6 gives palette.accent.
        return custom > 0 && custom < ACCENTS.length ? ACCENTS[custom] : palette.accent;
    }

    /**
     * designCorners 0 caps the radius at 5 dp, 2 scales it by 1.6, and any other value keeps it. A
     * base of 14 gives 5, 22 or 14 dp.
     */
    private int corner(int base) {
        int shape = prefs.getInt("designCorners", 1);
        if (shape == 0) return dp(Math.min(base, 5));
        if (shape == 2) return dp(Math.round(base * 1.6f));
        return dp(base);
    }

    private boolean motionEnabled() {
        // Motion needs both the designMotion preference set to 1 and animators enabled on the
        // device.
        return prefs.getInt("designMotion", 1) == 1
                && ValueAnimator.areAnimatorsEnabled();
    }

    private void refreshDesign() {
        // The scroll offset is kept across the rebuild and posted to the new ScrollView, so
        // scrollTo runs after that view is laid out.
        int y = scroll.getScrollY();
        themeWindow();
        showHome();
        ScrollView view = scroll;
        view.post(() -> view.scrollTo(0, y));
    }

    // Probes the studio player's next stream candidate and switches to the native player when it matches.
    private void tryNative(StudioFrame frame) {
        // Probes only while the activity is active, the web player is not pinned, no probe is
        // running, and the frame reports progress and is unfinished. Streams shorter than a minute
        // are never probed.
        if (keepWeb || probe != null || !active || !frame.hasProgress || frame.finished
                || frame.duration < 60_000) return;
        String url = frame.nextCandidate();
        if (url == null) return;
        MediaPlayer candidate = new MediaPlayer();
        // probe is set before the listeners run so they can ignore a player that is no longer
        // current. The 12 s timeout releases it if it never prepares.
        probe = candidate;
        ui.removeCallbacks(stopProbe);
        ui.postDelayed(stopProbe, 12_000);
        try {
            candidate.setOnErrorListener((player, what, extra) -> {
                if (probe == player) stopProbe.run();
                return true;
            });
            candidate.setOnPreparedListener(player -> {
                if (probe != player) return;
                boolean ok = false;
                int height = 0;
                try {
                    height = player.getVideoHeight();
                    // Height can be 0 at this point, so the track list is checked for a video
                    // track as a fallback.
                    boolean video = height > 0;
                    if (!video) for (MediaPlayer.TrackInfo track :
                            player.getTrackInfo()) if (track.getTrackType()
                            == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) video = true;
                    // StreamCandidate.matches receives the frame's duration and the probed
                    // stream's duration.
                    ok = video && StreamCandidate.matches(frame.duration, player.getDuration());
                } catch (RuntimeException ignored) {}
                // The probe is released whether or not it matched, before any switch.
                stopProbe.run();
                // State is re-checked because preparation is asynchronous and the frame may have
                // finished or been replaced meanwhile.
                if (!ok || !active || keepWeb || frame != studioFrame || frame.finished) return;
                // Progress is saved before the frame pauses; the native stream then starts at
                // resumeAt and plays only if the frame was playing.
                savePosition();
                boolean wasPlaying = frame.playing;
                frame.pausePlayback();
                // The probed video height becomes the quality handed to KadrKodik.scan along with
                // the frame's quality sources.
                quality = height;
                kodikSession = KadrKodik.scan(this, url, quality, frame.qualitySources());
                startStream(url, resumeAt, wasPlaying);
                Toast.makeText(this, "Студийная Банда · открыт плеер Кадра",
                        Toast.LENGTH_SHORT).show();
            });
            candidate.setDataSource(url);
            candidate.prepareAsync();
        } catch (Exception ignored) {
            stopProbe.run();
        }
    }
}
