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
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int PAD = 18;
    private static final String OWN = "Моё видео";
    /**
     * TABS, TAB_LABELS and TAB_ICONS are matched by index, and selectTab uses the same index to
     * record the tab being left in slideFrom.
     *
     * Screen keys for the bottom navigation; index i lines up with TAB_ICONS[i] and with the
     * listener built for that tab, and homeTab is matched against these strings.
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
     *
     * ACCENTS is indexed in step with ACCENT_NAMES in designChoices; index 0 never reads it and
     * takes the palette's own accent instead.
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
     *
     * GENRE_IDS runs parallel to GENRES: the ids are what get stored and sent, and the names are
     * what get shown.
     */
    private static final String[] GENRE_IDS = {
        "15","24","32","16","25","33","8","17","34","26","30","1","18","2","9","19","36","10",
        "27","3","11","28","20","31","5","4","12","21","6","13","22","29","7","14","23"};
    private static final String[] FORMATS = {
        "Любой формат","ТВ","Фильм","OVA","ONA","WEB","Спецвыпуск","OAD","Дорама"};
    /**
     * FORMAT_CODES and SORT_CODES run parallel to FORMATS and SORT_NAMES; index 0 of each is
     * treated as "no filter" and is never sent.
     */
    private static final String[] FORMAT_CODES = {
        "","TV","MOVIE","OVA","ONA","WEB","SPECIAL","OAD","DORAMA"};
    private static final String[] SORT_NAMES = {
        "По обновлению","По рейтингу","Сначала новые","Сначала старые"};
    private static final String[] SORT_CODES = {
        "","RATING_DESC","YEAR_DESC","YEAR_ASC"};
    private static final String[] LEVELS = {"Мягкая", "Обычная", "Высокая"};

    private SharedPreferences prefs;
    /**
     * Every callback from the request pool comes back through this handler, so the fields below
     * are only changed on the main thread.
     *
     * Background tasks post their results through this main-looper handler so that all view and
     * state changes happen on the UI thread; the delayed hide of the controls is scheduled and
     * cancelled here too.
     *
     * Main-thread handler; the error listener uses it to defer a switch to the studio frame until
     * the current callback has returned.
     *
     * Every delayed runnable here runs on the UI thread, and each removeCallbacks before
     * postDelayed keeps at most one pending copy of each runnable.
     *
     * Worker threads post results back through this main-thread handler, and onDestroy removes all
     * of its pending callbacks and messages.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Up to three background requests run at once; fetchStudio submits its network lookup here.
     */
    private final ExecutorService requests = Executors.newFixedThreadPool(3);
    /**
     * Poster downloads run on these four threads; shutdownNow in onDestroy interrupts any still in
     * flight.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(4);
    /**
     * The budget is 12 MiB counted in bitmap bytes through sizeOf. A 300x450 ARGB_8888 poster
     * takes 540,000 bytes, so about 23 such posters fit before the oldest is evicted.
     *
     * The budget is counted in bytes because sizeOf returns getByteCount. A 500x750 ARGB_8888
     * poster takes 1,500,000 bytes, so about eight of them fit in 12,582,912 before the least
     * recently used one is evicted.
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
    /**
     * Reused buffers for getLocationInWindow, so a drag does not allocate new arrays on every
     * progress event.
     */
    private final int[] previewStageLocation = new int[2];
    /**
     * Reused buffers for getLocationInWindow, so a drag does not allocate new arrays on every
     * progress event.
     */
    private final int[] previewSeekLocation = new int[2];
    TextureVideo video;
    /**
     * Video whose frames are being watched; setting it to null makes the next checkOutput call
     * start a fresh baseline.
     */
    private TextureVideo monitored;
    private VideoViewport viewport;
    private StudioFrame studioFrame;
    private KadrKodik.Session kodikSession;
    /**
     * The MediaPlayer handed to the prepared callback; cleared when the surface is about to
     * release it, so it is only set while ready is true.
     */
    private MediaPlayer preparedMedia;
    private SeekBar seek;
    private TextView time, total, status, playerQuality, openingInline, openingChip,
            gestureFeedback, compare, voiceButton;
    private ImageButton playButton, fullscreenButton, lockButton;
    private TextView pictureButton;
    private LinearLayout playerInfo, webInfo;
    /**
     * openEpisode sets this to "player", and acceptStudio checks it so a late studio result is
     * dropped once the user has left the player.
     *
     * updatePicture and refreshVoice return early until screen equals "player".
     *
     * Holds "catalog", "detail", "player" or another home tab; onBackPressed and fitPlayer branch
     * on this value.
     */
    private String screen = "catalog", homeTab = "catalog", query = "";
    /**
     * Voice names double as selection keys: "Моё видео" means the locally resolved file in ownUrl,
     * and "Студийная Банда" means the link in studioUrl.
     */
    private String voice = "AniLiberty";
    /**
     * A non-empty value makes resolvePendingVoice only refresh the voice display instead of
     * starting playback.
     *
     * Voice names double as selection keys: "Моё видео" means the locally resolved file in ownUrl,
     * and "Студийная Банда" means the link in studioUrl.
     *
     * An empty value means there is no stream to rebuild, so onResume only restarts playback when
     * this is non-empty.
     */
    private String playUrl = "", studioUrl = "";
    private String pendingFileKey, pendingLinkTitle;
    /**
     * Empty until fetchAlternate succeeds for the current title, and emptied again by every
     * openRelease.
     *
     * Keyed by episode number; consulted only for the alternate voice when episode.vost is empty.
     */
    private Map<String, LinkedHashMap<Integer, String>> alternates = Collections.emptyMap();
    private Catalog.Release release;
    private Catalog.Episode episode;
    /**
     * slideFrom starts at -1, so the first screen built has no source tab to slide from.
     *
     * Raised by each fetchPage call; a catalog response whose captured value no longer matches is
     * discarded.
     *
     * Raised by openRelease and goHome; guards both the release response and the alternate-voice
     * response started for it.
     *
     * receiveKadrLink increments this whenever it throws away the current catalog state.
     *
     * Saved by openRelease when leaving the catalog and set to 0 by a new search.
     *
     * seekTarget of -1 means no pending seek; openEpisode resets it to -1 along with the resume
     * values.
     *
     * Position to resume from, in the same units as surface.getDuration(); the prepared callback
     * clamps it against that duration.
     *
     * Zero once an episode has ended, so a rebuilt stream starts from the beginning.
     *
     * -1 means no seek is in flight; the seek-complete listener and every new stream reset it.
     *
     * -1 means no seek is pending; any other value is reported by positionMs instead of the player
     * position.
     *
     * -1 means no seek is pending; otherwise savePosition stores this target instead of the
     * player's current position.
     *
     * Playback position at which frame watching of monitored last started; checkOutput measures
     * elapsed playback from it.
     */
    private int page, quality, generation, loadGeneration, resumeAt, lastSaved, slideFrom = -1,
            catalogScroll, seekTarget = -1, lastFramePosition;
    private long lastSavedAt;
    /**
     * When true, fetchPage sends an empty genre query whatever filters are set; a new search
     * clears it.
     *
     * Set when preparation finishes while the activity is inactive but playback was wanted,
     * marking a start that was held back.
     *
     * Marks a pause made by onPause rather than by the user, so onResume only restarts playback
     * that was actually running.
     *
     * Only changes which message is shown when the current voice has no sources.
     *
     * Set by onStop after it tears the player down, so that onResume knows to rebuild the stream
     * from playUrl.
     */
    private boolean active, loaded, more, busy, full, original, stretch, studioPending,
            keepWeb, autoOpeningHandled, manualOpeningSkipped, studioError, alternatePending,
            alternateError, ended, dragging, playWhenReady, pausedByActivity, restartOnResume,
            linkSearchUnfiltered;
    /**
     * True only between the prepared callback and a surface release or error; completion events
     * and position saving on error depend on it.
     */
    boolean ready, controlsLocked, verticalGesture;
    /**
     * Voice names double as selection keys: "Моё видео" means the locally resolved file in ownUrl,
     * and "Студийная Банда" means the link in studioUrl.
     */
    private String ownUrl = "";
    private HandlerThread previewThread;
    private MediaPlayer probe;
    /**
     * Zero means no upscaling, which forces direct display in useDirectDisplay whatever the
     * preference says.
     */
    private int sharpness, upscaleHeight;
    private Palette palette = Palette.GRAPHITE;
    /**
     * Guarded against null because the views are rebuilt for each screen.
     *
     * Posted with a delay to hide feedback later, and also run directly when the feedback must
     * disappear at once.
     */
    private final Runnable hideGestureFeedback = () -> {
        if (gestureFeedback != null) gestureFeedback.setVisibility(View.GONE);
    };
    /**
     * Ends the original-picture comparison: it hides the label, clears original and reapplies the
     * picture settings. When playback is paused it shows the controls again so they stay
     * reachable.
     *
     * Closes the comparison window: it hides the toggle, goes back to the processed picture if the
     * original was showing, and brings the controls back when paused, since showComparison hid
     * them.
     *
     * Hides the comparison label and switches the picture back to the processed view when original
     * was on. If playback is paused, it brings the controls back.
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
     *
     * Clearing the field after release makes repeated runs do nothing.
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
     *
     *  Hides the overlay controls while playback runs and nothing is being touched.
     *
     * Fades only while playing with window focus and no drag or vertical swipe in progress;
     * installGestures removes this callback when a swipe starts.
     *
     * Fades only when the window has focus, no drag or vertical gesture is in progress, playback
     * is running and the controls are visible, so paused playback keeps its controls on screen.
     *
     * Controls fade only when the window has focus, no seek drag or vertical gesture is running,
     * playback is running and the controls are still visible. Sheet.show removes this callback, so
     * an open sheet keeps the controls up.
     */
    final Runnable hideFullscreenControls = () -> {
        boolean playing = playing();
        // The runnable can fire long after it was posted, so it checks focus, drag, vertical
        // gesture, playback and visibility again at run time instead of hiding blindly.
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
        if (palette == Palette.WINTER) WinterBackground.badge(bar);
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
            if (!"friends".equals(screen)) heading(body, screen.equals("history") ? "История просмотра" : "Избранное");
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

    /*
     * Builds the app's settings and catalogue-filter screens by hand out of views, with every choice
     * saved to SharedPreferences under fixed keys. The design settings go through designChoices, which
     * lays out tappable chips in a grid, stores the tapped index through a callback and then calls
     * refreshDesign. The filter dialog edits local copies of the stored genre set, format, sort and
     * year, and writes them back only on apply. filterLabel and filterQuery later read those same keys
     * to build a readable summary and URL query parameters. The palette field holds the active theme
     * and supplies colors to every builder.
     */

    /**
     * Adds a titled grid of chips to body with one chip per label and the chip at index selected
     * marked current. A tap on any other chip passes its index to accept and then calls
     * refreshDesign. When colors is true, each chip also gets a round color swatch.
     */
    private void designChoices(String title, String[] labels, int selected, IntConsumer accept, boolean colors) {
        gap(body, 16);
        body.addView(text(title, 17, palette.ink, true));
        // Three columns only when the screen is at least 360dp wide and the font scale is at most
        // 1.2, otherwise two. For example, 7 labels in 3 columns give rows of 3, 3 and 1.
        int columns = getResources().getConfiguration().screenWidthDp >= 360
                && getResources().getConfiguration().fontScale <= 1.2f ? 3 : 2;
        for (int first = 0; first < labels.length; first += columns) {
            gap(body, 7);
            LinearLayout row = line();
            body.addView(row);
            // The last row may be short, and its chips still share the full row width through
            // weight 1.
            int visible = Math.min(columns, labels.length - first);
            for (int offset = 0; offset < visible; offset++) {
                int index = first + offset;
                boolean current = index == selected;
                TextView choice = chip(labels[index], current, () -> {
                    // Tapping the chip that is already current does nothing, so no preference is
                    // rewritten and no redraw happens.
                    if (index == selected) return;
                    accept.accept(index);
                    refreshDesign();
                });
                choice.setSelected(current);
                choice.setPadding(dp(6), 0, dp(6), 0);
                if (colors) {
                    // The ring is drawn in the background color on the current swatch and in the
                    // muted color on the others, so it marks the selection.
                    int swatch = index == 0 ? palette.accent : ACCENTS[index];
                    GradientDrawable dot = new GradientDrawable();
                    dot.setShape(GradientDrawable.OVAL);
                    dot.setColor(swatch);
                    dot.setStroke(dp(2), current ? palette.bg : palette.muted);
                    dot.setBounds(0, 0, dp(15), dp(15));
                    choice.setCompoundDrawables(dot, null, null, null);
                    choice.setCompoundDrawablePadding(dp(3));
                }
                LinearLayout.LayoutParams slotParams =
                        new LinearLayout.LayoutParams(0, dp(44), 1f);
                // Only chips after the first in a row get a left margin, which keeps the row flush
                // with both edges.
                if (offset > 0) slotParams.leftMargin = dp(6);
                row.addView(choice, slotParams);
            }
        }
    }

    /**
     * Stores the tapped index as an int under key; fallback is both the index shown when nothing
     * is stored and, in effect, the default.
     */
    private void choicePreference(String title, String key, String[] labels, int fallback) {
        designChoices(title, labels, prefs.getInt(key, fallback),
                value -> prefs.edit().putInt(key, value).apply(), false);
    }

    /**
     * Rebuilds the settings page into body: a live preview card first, then the theme, accent and
     * per-option grids, then a reset chip.
     */
    private void showSettings() {
        mountUpdates();
        LinearLayout page = body;
        heading(page, "Оформление");
        KadrCloud.entry(this, page, chromeStyle());
        KadrNext.settings(this, body, chromeStyle());
        LinearLayout preview = column();
        preview.setBackground(glass(palette.panel, 23, withAlpha(accent(), 90)));
        preview.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout previewLine = line();
        ImageView tray = new ImageView(this);
        tray.setImageResource(R.drawable.ic_play);
        tray.setColorFilter(palette.bg);
        tray.setBackground(shape(accent(), 22));
        tray.setPadding(dp(10), dp(10), dp(10), dp(10));
        previewLine.addView(tray, square(44));
        LinearLayout labels = column();
        labels.setPadding(dp(12), 0, 0, 0);
        labels.addView(text("Предпросмотр", 17, palette.ink, true));
        // The stored accent index is clamped into the ACCENT_NAMES range before lookup, so a
        // stored 9 with five names shows the fifth name and a negative value shows the first.
        labels.addView(text(palette.label + "  ·  " + ACCENT_NAMES[Math.max(0,
                        Math.min(ACCENT_NAMES.length - 1, prefs.getInt("designAccent", 0)))],
                12, palette.muted, false));
        previewLine.addView(labels);
        preview.addView(previewLine);
        gap(preview, 12);
        ProgressBar progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setProgress(58);
        progress.setProgressTintList(ColorStateList.valueOf(accent()));
        preview.addView(progress, new LinearLayout.LayoutParams(-1, dp(5)));
        body.addView(preview);
        Palette[] themes = Palette.values();
        String[] themeLabels = new String[themes.length];
        for (int index = 0; index < themes.length; index++) themeLabels[index] = themes[index].label;
        // The theme is saved by enum name under "appearance", and the grid's selected index is the
        // palette's ordinal, so labels and values follow the declaration order of Palette.
        designChoices("Тема", themeLabels, palette.ordinal(), value -> {
            palette = themes[value];
            prefs.edit().putString("appearance", palette.name()).apply();
        }, false);
        designChoices("Цвет акцента", ACCENT_NAMES, prefs.getInt("designAccent", 0),
                value -> prefs.edit().putInt("designAccent", value).apply(), true);
        choicePreference("Углы кнопок и карточек", "designCorners", new String[]
                {"Строгие", "Мягкие", "Круглые"}, 1);
        choicePreference("Нижняя панель", "designGlass", new String[]
                {"Матовая", "Стекло", "Прозрачная"}, 1);
        choicePreference("Подписи вкладок", "designLabels", new String[]
                {"Только иконки", "С подписями"}, 1);
        choicePreference("Анимации интерфейса", "designMotion", new String[]
                {"Выключены", "Включены"}, 1);
        // The snow option appears only while the winter palette is active, though its stored value
        // remains after switching away.
        if (palette == Palette.WINTER) choicePreference("Снег", "winterSnow",
                new String[]{"Выключен", "Включён"}, 1);
        gap(body, 22);
        body.addView(chip("Сбросить оформление", false, () -> {
            // Reset sets the in-memory palette to WINTER and removes every design key, so each
            // choicePreference grid falls back to its default of 1.
            palette = Palette.WINTER;
            prefs.edit().remove("appearance").remove("designAccent").remove("designCorners")
                    .remove("designGlass").remove("designLabels").remove("designMotion")
                    .remove("winterSnow").apply();
            refreshDesign();
        }), new LinearLayout.LayoutParams(-1, dp(46)));
    }

    /**
     * Colors the system status and navigation bars with the palette background.
     */
    private void themeWindow() {
        getWindow().setStatusBarColor(palette.bg);
        getWindow().setNavigationBarColor(palette.bg);
    }

    /**
     * Builds a comma-separated summary of the stored filters, with genres in GENRES order and not
     * set order. For example, two genres, format 2, year "2020" and sort 0 give "G1, G2,
     * FORMATS[2], 2020", and with no filters it returns an empty string.
     */
    private String filterLabel() {
        ArrayList<String> parts = new ArrayList<>();
        Set<String> selected = prefs.getStringSet("filterGenres", java.util.Collections.emptySet());
        for (int index = 0; index < GENRES.length; index++) if (selected.contains(GENRE_IDS[index])) parts.add(GENRES[index]);
        int format = prefs.getInt("filterFormat", 0);
        int sort = prefs.getInt("filterSort", 0);
        if (format > 0) parts.add(FORMATS[format]);
        String year = prefs.getString("filterYear", "");
        if (!year.isEmpty()) parts.add(year);
        if (sort > 0) parts.add(SORT_NAMES[sort]);
        return String.join(", ", parts);
    }

    /**
     * Builds query parameters that each begin with "&", so the result is meant to be appended
     * after an existing parameter; it is empty when no filter is set. The brackets are
     * percent-encoded as %5B and %5D.
     */
    private String filterQuery() {
        StringBuilder query = new StringBuilder();
        // A TreeSet sorts the genre ids, so the same selection always gives the same query string
        // whatever order the stored set iterates in.
        String genres = String.join(",", new java.util.TreeSet<>(
                prefs.getStringSet("filterGenres", java.util.Collections.emptySet())));
        String year = prefs.getString("filterYear", "");
        if (!genres.isEmpty()) query.append("&f%5Bgenres%5D=").append(genres);
        // One year is sent as both the start and the end of the range, which limits results to
        // that single year.
        if (!year.isEmpty())
            query.append("&f%5Byears%5D%5Bfrom_year%5D=").append(year)
                    .append("&f%5Byears%5D%5Bto_year%5D=").append(year);
        int format = prefs.getInt("filterFormat", 0);
        int sort = prefs.getInt("filterSort", 0);
        if (format > 0) query.append("&f%5Btypes%5D=").append(FORMAT_CODES[format]);
        if (sort > 0) query.append("&f%5Bsorting%5D=").append(SORT_CODES[sort]);
        return query.toString();
    }

    /** Styles a filter pill for its active or inactive state. */
    private void filterPill(TextView pill, boolean active) {
        // Active pills get accent text on the tint background with an accent border; inactive
        // pills get ink text on the panel with a faint ink border.
        pill.setSelected(active);
        pill.setTextColor(active ? accent() : palette.ink);
        pill.setBackground(glass(active ? palette.tint : palette.panel, 18,
                active ? accent() : withAlpha(palette.ink, 30)));
    }

    /**
     * Lays out option chips in rows of the given column count; tapping a chip reports it and
     * restyles every chip of the grid.
     */
    private void filterGrid(LinearLayout parent, String[] labels, int columns,
                            IntPredicate active, IntConsumer select) {
        // The array is filled as the loop runs. The click lambdas read it only when tapped, after
        // every slot is set.
        TextView[] choices = new TextView[labels.length];
        LinearLayout row = null;
        for (int index = 0; index < labels.length; index++) {
            // A new row starts at every multiple of columns, so row is never null when the first
            // pill is added.
            if (index % columns == 0) {
                row = line();
                gap(parent, 6);
                parent.addView(row);
            }
            int choice = index;
            TextView pill = chip(labels[index], false, () -> {
                select.accept(choice);
                // After select runs, every pill is restyled from active. For single-choice grids
                // this is what clears the previously chosen pill.
                for (int item = 0; item < choices.length; item++)
                    filterPill(choices[item], active.test(item));
            });
            choices[index] = pill;
            pill.setPadding(dp(6), 0, dp(6), 0);
            filterPill(pill, active.test(index));
            LinearLayout.LayoutParams slot =
                    new LinearLayout.LayoutParams(0, dp(44), 1f);
            if (index % columns != 0) slot.leftMargin = dp(6);
            row.addView(pill, slot);
        }
    }

    /** Shows the catalogue filter sheet with a genre tab and a parameters tab. */
    private void editFilters(Runnable applied) {
        // The stored set is copied because a set returned by getStringSet must not be changed.
        // Edits go to the copy and stay unsaved until apply.
        Set<String> stored = prefs.getStringSet("filterGenres", java.util.Collections.emptySet());
        java.util.Set<String> genres = new java.util.HashSet<>(stored);
        // Format and sort sit in a one-element-per-value array so the grid lambdas can change
        // them.
        int[] selected = {prefs.getInt("filterFormat", 0), prefs.getInt("filterSort", 0)};
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        LinearLayout layout = column();
        layout.setBackground(glass(palette.bg, 25, withAlpha(palette.ink, 38)));
        layout.setPadding(dp(16), dp(12), dp(16), dp(14));
        LinearLayout top = line();
        top.addView(text("Фильтры", 23, palette.ink, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView closeFilters = chip("×", false, dialog::dismiss);
        closeFilters.setContentDescription("Закрыть фильтры");
        fitLabel(closeFilters, 22);
        top.addView(closeFilters, square(44));
        layout.addView(top);
        layout.addView(text("Каталог AniLiberty", 13, palette.muted, false));
        gap(layout, 12);
        LinearLayout tabs = line();
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabs.setBackground(shape(palette.panel, 18));
        // The genre tab starts with empty text because updateGenreTab fills it in before the
        // dialog is shown.
        TextView genreTab = chip("", false, null);
        TextView paramsTab = chip("Параметры", false, null);
        tabs.addView(genreTab, new LinearLayout.LayoutParams(0, dp(44), 1f));
        tabs.addView(paramsTab, new LinearLayout.LayoutParams(0, dp(44), 1f));
        layout.addView(tabs);
        ScrollView pane = new ScrollView(this);
        LinearLayout content = column();
        LinearLayout genrePane = column();
        LinearLayout paramsPane = column();
        content.addView(genrePane);
        content.addView(paramsPane);
        pane.addView(content);
        layout.addView(pane, new LinearLayout.LayoutParams(-1, 0, 1f));

        gap(genrePane, 10);
        /* Three columns on wide screens with a normal font scale, two otherwise. */
        int genreColumns = getResources().getConfiguration().screenWidthDp >= 460
                && getResources().getConfiguration().fontScale <= 1.15f ? 3 : 2;
        // The genre tab label shows the live count of selected genres, for example "Жанры · 3", or
        // no count when none are selected.
        Runnable updateGenreTab = () -> genreTab.setText(
                genres.isEmpty() ? "Жанры" : "Жанры · " + genres.size());
        updateGenreTab.run();
        filterGrid(genrePane, GENRES, genreColumns,
                index -> genres.contains(GENRE_IDS[index]),
                index -> {
                    // Toggles the id: remove returns false when the id was absent, and only then
                    // is it added.
                    if (!genres.remove(GENRE_IDS[index])) genres.add(GENRE_IDS[index]);
                    updateGenreTab.run();
                });
        gap(paramsPane, 14);
        paramsPane.addView(text("Формат", 16, palette.ink, true));
        // The format grid reuses the genre column count, while sorting always uses two columns.
        filterGrid(paramsPane, FORMATS, genreColumns, index -> selected[0] == index,
                index -> selected[0] = index);
        gap(paramsPane, 14);
        paramsPane.addView(text("Сортировка", 16, palette.ink, true));
        filterGrid(paramsPane, SORT_NAMES, 2, index -> selected[1] == index,
                index -> selected[1] = index);
        gap(paramsPane, 14);
        paramsPane.addView(text("Год выхода", 16, palette.ink, true));
        gap(paramsPane, 6);
        EditText year = new EditText(this);
        year.setSingleLine(true);
        year.setTextSize(15);
        year.setInputType(InputType.TYPE_CLASS_NUMBER);
        year.setBackground(shape(palette.panel, 15));
        year.setPadding(dp(14), 0, dp(10), 0);
        year.setTextColor(palette.ink);
        year.setHintTextColor(palette.muted);
        year.setHint("Любой год");
        year.setText(prefs.getString("filterYear", ""));
        paramsPane.addView(year, new LinearLayout.LayoutParams(-1, dp(46)));

        // Switches between the two panes and restyles the tabs. Moving to genres hides the
        // keyboard and clears the year focus so the keyboard does not stay over the grid. Both
        // directions scroll back to the top.
        java.util.function.Consumer<Boolean> showGenres = showing -> {
            genrePane.setVisibility(showing ? View.VISIBLE : View.GONE);
            paramsPane.setVisibility(showing ? View.GONE : View.VISIBLE);
            filterPill(genreTab, showing);
            filterPill(paramsTab, !showing);
            if (showing) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(year.getWindowToken(), 0);
                year.clearFocus();
            }
            pane.scrollTo(0, 0);
        };
        genreTab.setOnClickListener(item -> showGenres.accept(true));
        paramsTab.setOnClickListener(item -> showGenres.accept(false));

        gap(layout, 12);
        LinearLayout actions = line();
        // Reset removes all four filter keys and calls applied at once, without needing Apply.
        actions.addView(chip("Сбросить", false, () -> {
            prefs.edit().remove("filterGenres").remove("filterYear").remove("filterFormat")
                    .remove("filterSort").apply();
            dialog.dismiss();
            applied.run();
        }), new LinearLayout.LayoutParams(0, dp(48), 1f));
        TextView apply = chip("Применить", true, () -> {
            String entered = year.getText().toString().trim();
            // An empty year is allowed. Otherwise it must be four digits starting with 1 or 2, so
            // "2023" passes and "23" or "3000" is rejected. The params pane is shown first so the
            // error is visible.
            if (!entered.isEmpty() && !entered.matches("[1-2][0-9]{3}")) {
                showGenres.accept(false);
                year.setError("Введи год из четырёх цифр");
                year.requestFocus();
                return;
            }
            // The genres are saved as a fresh copy, and all four values are written in one edit
            // before applied is called.
            prefs.edit().putStringSet("filterGenres", new java.util.HashSet<>(genres))
                    .putInt("filterFormat", selected[0]).putInt("filterSort", selected[1])
                    .putString("filterYear", entered).apply();
            dialog.dismiss();
            applied.run();
        });
        LinearLayout.LayoutParams applyParams =
                new LinearLayout.LayoutParams(0, dp(48), 1.45f);
        applyParams.leftMargin = dp(8);
        actions.addView(apply, applyParams);
        layout.addView(actions);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // A transparent window background lets the rounded layout background show without a
        // rectangular frame.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        // Adjust-resize shrinks the sheet when the keyboard opens, and always-hidden keeps the
        // keyboard closed when the dialog appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setDimAmount(.58f);
        dialog.show();
        // The size is set after show. Width is the smaller of 552dp and the root width, and height
        // is the smaller of 650dp and 91% of the root height; for example, at density 3 with a
        // 2000px root, 1950 versus 1820 gives 1820.
        window.setLayout(Math.min(dp(552), root.getWidth()), Math.min(dp(650), (int) (root.getHeight() * .91f)));
        // The dialog always opens on the genre tab, which also sets the first pane visibility and
        // tab styling.
        showGenres.accept(true);
    }

    /*
     * Builds a code-made Android screen for browsing an anime catalog, opening a title's card, and
     * listing recently watched and favorite titles. Network calls to Catalog run on a three-thread
     * pool, and each result is posted back to the main-looper handler, where all fields are read and
     * written. Two counters, loadGeneration for catalog pages and generation for the title card and
     * its alternate voices, are captured when a request starts; a posted result is applied only if its
     * counter still matches. Watch progress and favorites are JSON strings in SharedPreferences, under
     * keys that start with "recent/" and "favorite/".
     */

    private void showSearch() {
        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText input = new EditText(this);
        input.setTextColor(palette.ink);
        input.setHintTextColor(palette.muted);
        input.setHint("Название аниме");
        input.setText(query);
        input.setTextSize(15);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(false);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(dp(14), 0, dp(8), 0);
        input.setBackground(shape(palette.panel, 12));
        searchRow.addView(input, new LinearLayout.LayoutParams(0, dp(49), 1));
        // The same runnable serves the keyboard search action, the "Найти" chip, the filter editor
        // and the clear chip. Paging state is cleared before showHome so the home screen renders
        // an empty list, then fetchPage(1) sets busy and shows the loading text.
        Runnable search = () -> {
            String next = input.getText().toString().trim();
            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.clearFocus();
            catalogScroll = 0;
            pendingLinkTitle = null;
            linkSearchUnfiltered = false;
            query = next;
            titles.clear();
            loaded = false;
            more = false;
            page = 0;
            showHome();
            fetchPage(1);
        };
        input.setOnEditorActionListener((view, action, event) -> {
            // Returning false for other IME actions leaves them to the default handling.
            if (action != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            search.run();
            return true;
        });
        TextView button = chip("Найти", true, search);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(dp(81), dp(49));
        buttonLayout.leftMargin = dp(8);
        searchRow.addView(button, buttonLayout);
        // Making body focusable and focusing it keeps initial focus off the text field.
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        body.addView(searchRow);
        gap(body, 8);
        String active = filterLabel();
        TextView filtersButton = chip(active.isEmpty() ? "Фильтры" : "Фильтры · " + active, !active.isEmpty(),
                () -> editFilters(search));
        body.addView(filtersButton, new LinearLayout.LayoutParams(-1, dp(44)));
        // The clear chip appears only while a query is active; it empties the field and reruns
        // search, so query becomes "".
        if (!query.isEmpty()) {
            TextView clearButton = chip("Сбросить поиск", false, () -> {
                input.setText("");
                search.run();
            });
            gap(body, 8);
            body.addView(clearButton, new LinearLayout.LayoutParams(-2, dp(40)));
        }
        gap(body, 18);
    }

    private void fetchPage(int number) {
        // The query and genre string are captured now, so edits made while the request runs don't
        // change what this request asks for.
        int request = ++loadGeneration;
        String currentQuery = query;
        String genreQuery = filterQuery();
        if (linkSearchUnfiltered) {
            genreQuery = "";
        }
        String activeGenres = genreQuery;
        busy = true;
        // On the catalog screen the list is redrawn at once so the "Загрузка…" footer shows while
        // busy.
        if (screen.equals("catalog")) {
            renderCatalog();
        }
        requests.execute(() -> {
            try {
                Catalog.Page result = Catalog.browse(currentQuery, number, activeGenres);
                ui.post(() -> {
                    // Results of a superseded request are dropped.
                    if (request != loadGeneration || isDestroyed()) {
                        return;
                    }
                    // Page 1 replaces the list; later pages append, skipping ids already present,
                    // so if page 2 returns id 5 that page 1 already had, it is not added twice.
                    if (number == 1) {
                        titles.clear();
                    }
                    for (Catalog.Title title : result.titles) {
                        if (titles.stream().noneMatch(known -> known.id == title.id)) {
                            titles.add(title);
                        }
                    }
                    // page advances only on success, so "Показать ещё" asks for page + 1 of the
                    // last page that loaded.
                    page = number;
                    loaded = true;
                    busy = false;
                    more = result.more;
                    // resolveKadrLink gets the first chance at the result; when it returns true
                    // the catalog is not redrawn here.
                    if (!resolveKadrLink(result) && screen.equals("catalog")) {
                        renderCatalog();
                    }
                });
            } catch (Exception exception) {
                ui.post(() -> {
                    if (request != loadGeneration || isDestroyed()) {
                        return;
                    }
                    // busy is cleared even off the catalog screen; the error text and retry chip
                    // only appear on it, and the retry asks for the same page number.
                    busy = false;
                    if (!screen.equals("catalog")) {
                        return;
                    }
                    renderCatalog();
                    message(list, "Каталог недоступен. Проверь подключение.");
                    list.addView(chip("Повторить", true, () -> fetchPage(number)));
                });
            }
        });
    }

    /**
     * Redraws the whole list from titles, two cards per row, then one footer chosen by priority:
     * loading, then nothing found, then the "show more" chip.
     */
    private void renderCatalog() {
        list.removeAllViews();
        interestRail();
        heading(list, query.isEmpty() ? "Каталог" : "Результаты поиска");
        for (int index = 0; index < titles.size(); index += 2) {
            LinearLayout row = new LinearLayout(this);
            // An odd count fills the last slot with an empty View so the lone card keeps half the
            // width; 5 titles give rows (0,1), (2,3), (4,blank), with 7 dp on each inner side
            // making a 14 dp gutter.
            for (int column = index; column < index + 2; column++) {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -1, 1);
                layout.leftMargin = column == index ? 0 : dp(7);
                layout.rightMargin = column == index ? dp(7) : 0;
                row.addView(column < titles.size() ? card(titles.get(column)) : new View(this), layout);
            }
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
            gap(list, 13);
        }
        if (busy) {
            message(list, "Загрузка…");
        } else if (loaded && titles.isEmpty()) {
            message(list, "По этому запросу ничего не найдено.");
        } else if (more) {
            list.addView(chip("Показать ещё", false, () -> fetchPage(page + 1)), new LinearLayout.LayoutParams(-1, dp(48)));
        }
        // glassBar may still be null, so the backdrop refresh is skipped then.
        if (glassBar != null) {
            glassBar.updateBackdrop();
        }
    }

    private View card(Catalog.Title title) {
        LinearLayout item = column();
        item.setBackground(shape(palette.panel, 17));
        item.setClipToOutline(true);
        // Screen width in dp minus 36 and 14; on a 411 dp screen this is 361, giving a poster
        // height of round(361 × 0.67) = 242 dp, while on an 800 dp screen 750 × 0.67 rounds to 503
        // and is capped at 300.
        int contentWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) - 36 - 14;
        int imageHeight = Math.min(300, Math.round(contentWidth * 0.67F));
        item.addView(poster(title.poster), new LinearLayout.LayoutParams(-1, dp(imageHeight)));
        TextView name = text(title.name, 15, palette.ink, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(11), dp(9), dp(11), 0);
        item.addView(name);
        TextView details = text(title.meta(), 11, palette.muted, false);
        details.setSingleLine(true);
        details.setEllipsize(TextUtils.TruncateAt.END);
        details.setPadding(dp(11), dp(5), dp(11), dp(11));
        item.addView(details);
        // An empty episode number means openRelease only shows the card and opens no episode.
        item.setOnClickListener(view -> openRelease(title.id, ""));
        return item;
    }

    /**
     * A missing key reads as "", which fails to parse, so missing and malformed records both yield
     * an empty object and callers fall back on opt* defaults.
     */
    private JSONObject object(String key) {
        try {
            return new JSONObject(prefs.getString(key, ""));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Scans every stored key for the prefix, drops records whose "id" is 0 or absent, and sorts
     * the rest newest first by "updated", with a missing time counting as 0.
     */
    private List<JSONObject> records(String prefix) {
        ArrayList<JSONObject> found = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            JSONObject record = object(key);
            if (record.optInt("id") != 0) {
                found.add(record);
            }
        }
        found.sort((left, right) -> Long.compare(right.optLong("updated"), left.optLong("updated")));
        return found;
    }

    private void showContinue(boolean preview) {
        List<JSONObject> records = records("recent/");
        // With nothing stored, the preview adds nothing at all, while the full list shows a hint.
        if (records.isEmpty()) {
            if (!preview) {
                message(body, "Здесь появятся просмотренные серии.");
            }
            return;
        }
        if (preview) {
            heading(body, "Продолжить просмотр");
        }
        // The preview shows only the newest record; the full view shows all of them.
        for (JSONObject record : records.subList(0, preview ? 1 : records.size())) {
            String number = record.optString("episode");
            String progress = "Серия " + number + "  ·  " + format(record.optInt("position"));
            // A finished episode replaces the position text with the "watched" label.
            if (record.optBoolean("ended")) {
                progress = "Серия " + number + " просмотрена";
            }
            // Passing the stored episode number makes openRelease open that episode once the
            // release loads.
            recordRow(record, progress, () -> openRelease(record.optInt("id"), number));
        }
        if (preview) {
            gap(body, 10);
        }
    }

    private void showFavorites() {
        List<JSONObject> records = records("favorite/");
        // After the hint the loop simply runs zero times.
        if (records.isEmpty()) {
            message(body, "Добавь аниме в избранное из карточки сериала.");
        }
        for (JSONObject record : records) {
            recordRow(record, record.optString("meta"), () -> openRelease(record.optInt("id"), ""));
        }
    }

    private void recordRow(JSONObject record, String meta, Runnable open) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClipToOutline(true);
        row.setBackground(shape(palette.panel, 15));
        row.addView(poster(record.optString("poster")), new LinearLayout.LayoutParams(dp(65), dp(85)));
        LinearLayout textColumn = column();
        textColumn.setPadding(dp(13), dp(8), dp(12), dp(8));
        TextView name = text(record.optString("name"), 15, palette.ink, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(name);
        gap(textColumn, 4);
        textColumn.addView(text(meta, 12, palette.muted, false));
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
        row.setOnClickListener(view -> open.run());
        // Rows go into body, not list, so they belong to the home or saved screens rather than the
        // catalog grid.
        body.addView(row);
        gap(body, 9);
    }

    /**
     * Leaves the current screen for the title card: the catalog scroll is saved first, playback is
     * stopped, per-title state is cleared, and generation is raised so late results from an
     * earlier title are ignored.
     */
    private void openRelease(int id, String episodeNumber) {
        if (screen.equals("catalog")) {
            catalogScroll = scroll.getScrollY();
        }
        stopPlayer();
        screen = "detail";
        release = null;
        episode = null;
        alternates = Collections.emptyMap();
        alternatePending = false;
        alternateError = false;
        int request = ++generation;
        reset();
        header(body, "Карточка аниме", this::goHome);
        message(body, "Загрузка аниме…");
        requests.execute(() -> {
            try {
                Catalog.Release result = Catalog.release(id);
                // A response for a different id is turned into an error, so the failure screen and
                // retry chip are shown instead.
                if (result.title.id != id) {
                    throw new IllegalStateException();
                }
                ui.post(() -> {
                    if (request != generation || isDestroyed()) {
                        return;
                    }
                    release = result;
                    showDetail();
                    // Alternate voices are looked up only for positive ids, using the same request
                    // number so they are dropped if the user leaves.
                    if (id > 0) {
                        fetchAlternate(request);
                    }
                    // The episode is opened after showDetail has built the card; an empty or
                    // unknown number leaves just the card.
                    Catalog.Episode found = findEpisode(episodeNumber);
                    if (found != null) {
                        openEpisode(found);
                    }
                });
            } catch (Exception exception) {
                ui.post(() -> {
                    if (request != generation || isDestroyed()) {
                        return;
                    }
                    reset();
                    header(body, "Карточка аниме", this::goHome);
                    message(body, "Не удалось загрузить аниме.");
                    body.addView(chip("Повторить", true, () -> openRelease(id, episodeNumber)));
                });
            }
        });
    }

    /**
     * Returns the first episode whose number string equals the given one exactly, or null when no
     * release is loaded or the number is empty.
     */
    private Catalog.Episode findEpisode(String number) {
        if (release == null || number.isEmpty()) {
            return null;
        }
        for (Catalog.Episode item : release.episodes) {
            if (number.equals(item.number)) {
                return item;
            }
        }
        return null;
    }

    private void fetchAlternate(int request) {
        Catalog.Title title = release.title;
        // Marks the lookup pending and refreshes the voice display before the request starts, so
        // the pending state is visible at once.
        alternatePending = true;
        alternateError = false;
        refreshVoice();
        requests.execute(() -> {
            try {
                Map<String, LinkedHashMap<Integer, String>> found = Catalog.alternate(title);
                ui.post(() -> {
                    if (request != generation || isDestroyed()) {
                        return;
                    }
                    alternates = found;
                    alternatePending = false;
                    resolvePendingVoice();
                });
            } catch (Exception exception) {
                ui.post(() -> {
                    if (request != generation || isDestroyed()) {
                        return;
                    }
                    // A failure leaves alternates as it was and sets the error flag; success and
                    // failure both end in resolvePendingVoice.
                    alternatePending = false;
                    alternateError = true;
                    resolvePendingVoice();
                });
            }
        });
    }

    private void resolvePendingVoice() {
        // Auto-start happens only when an episode is open, no player view or studio frame exists,
        // the voice is not "Студийная Банда" and no playUrl is set; otherwise only the voice
        // display is refreshed.
        if (episode == null || video != null || studioFrame != null || voice.equals("Студийная Банда") || !playUrl.isEmpty()) {
            refreshVoice();
            return;
        }
        // If the chosen voice has no streams, AniLiberty is used when it has any, otherwise
        // AnimeVost, which is not checked for streams here.
        if (streams(voice).isEmpty()) {
            voice = streams("AniLiberty").isEmpty() ? "AnimeVost" : "AniLiberty";
        }
        startPreferred();
    }

    private void goHome() {
        // Raising generation first makes pending release and alternate responses be dropped once
        // the home screen is shown.
        generation++;
        stopPlayer();
        release = null;
        episode = null;
        showHome();
    }

    private void showDetail() {
        screen = "detail";
        episode = null;
        reset();
        header(body, "Карточка аниме", this::goHome);
        Catalog.Title title = release.title;
        FrameLayout cover = new FrameLayout(this);
        cover.setBackground(shape(palette.tint, 19));
        cover.setClipToOutline(true);
        cover.addView(poster(title.poster), new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        // The scrim fades the page background from alpha 0 through 55 to 245 down the cover, so
        // the title text at the bottom sits on the solid end.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{withAlpha(palette.bg, 0), withAlpha(palette.bg, 55), withAlpha(palette.bg, 245)}));
        cover.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout overlay = column();
        overlay.setPadding(dp(16), dp(15), dp(16), dp(17));
        overlay.addView(text(title.meta(), 13, accent(), true));
        gap(overlay, 5);
        overlay.addView(text(title.name, 26, palette.ink, true));
        cover.addView(overlay, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        body.addView(cover, new LinearLayout.LayoutParams(-1, dp(280)));
        gap(body, 14);
        // The main button targets the episode stored under "recent/<id>" when it still exists,
        // otherwise the first episode; it is left out when the release has none.
        JSONObject recent = object("recent/" + title.id);
        Catalog.Episode remembered = findEpisode(recent.optString("episode"));
        Catalog.Episode selected = release.episodes.isEmpty() ? null : release.episodes.get(0);
        if (remembered != null) {
            selected = remembered;
        }
        LinearLayout actions = new LinearLayout(this);
        if (selected != null) {
            Catalog.Episode target = selected;
            TextView watch = chip(remembered == null ? "▶  Смотреть" : "▶  Продолжить", true, () -> openEpisode(target));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(49), 1);
            layout.rightMargin = dp(8);
            actions.addView(watch, layout);
        }
        String favoriteKey = "favorite/" + title.id;
        // The chip's label follows whether the favorite key exists, and each tap flips both the
        // stored record and the label.
        TextView favorite = chip(prefs.contains(favoriteKey) ? "★ В избранном" : "☆ В избранное", false, null);
        favorite.setOnClickListener(view -> {
            if (prefs.contains(favoriteKey)) {
                prefs.edit().remove(favoriteKey).apply();
                favorite.setText("☆ В избранное");
            } else {
                SharedPreferences.Editor values = prefs.edit();
                // Interests are recorded only when a title is added, not when it is removed.
                KadrInterests.remember(this, title);
                values.putString(favoriteKey, titleRecord(title).toString()).apply();
                favorite.setText("★ В избранном");
            }
        });
        actions.addView(favorite, new LinearLayout.LayoutParams(-2, dp(49)));
        body.addView(actions);
        mountWatched(title.id);
        if (!title.description.isEmpty()) {
            gap(body, 18);
            TextView summary = text(title.description, 14, palette.muted, false);
            summary.setLineSpacing(dp(3), 1);
            body.addView(summary);
        }
        gap(body, 22);
        heading(body, "Серии");
        if (release.episodes.isEmpty()) {
            message(body, "Серии пока недоступны.");
        }
        for (Catalog.Episode item : release.episodes) {
            // Each episode's progress is read from its own key; "ended" wins over a stored
            // position, and a position of 0 shows no status.
            JSONObject progress = object(positionKey(item));
            boolean ended = progress.optBoolean("ended");
            String status = ended ? "Просмотрено" : progress.optInt("position") > 0
                    ? "Продолжить с " + format(progress.optInt("position")) : "";
            episodeRow("Серия " + item.number + (item.name.isEmpty() ? "" : "  ·  " + item.name), status,
                    () -> openEpisode(item));
        }
    }

    /*
     * Hosts episode playback. openEpisode resets the per-episode state, picks a voice from saved
     * preferences, local media and the available streams, may start a background lookup of a studio
     * link, then calls buildPlayer to rebuild the screen and startPreferred to begin playback.
     * Background work runs on the request pool and hands its results back through the main-thread
     * handler, where acceptStudio drops any result that arrives after the episode or screen has
     * changed. Dragging the seek bar shows a frame preview card run on its own HandlerThread, and
     * clearSeekPreview tears the card down when the drag ends.
     */

    /**
     * Adds one tappable episode card to body, followed by a 7dp gap; an empty voices string leaves
     * out the second line, so the card shows only the number.
     */
    private void episodeRow(String number, String voices, Runnable action) {
        LinearLayout row = column();
        row.setPadding(dp(13), dp(11), dp(13), dp(11));
        row.setBackground(shape(palette.panel, 11));
        row.addView(text(number, 14, palette.ink, true));
        if (!voices.isEmpty()) {
            gap(row, 3);
            row.addView(text(voices, 12, accent(), false));
        }
        row.setOnClickListener(v -> action.run());
        body.addView(row);
        gap(body, 7);
    }

    /**
     * The order matters: old playback stops first, episode-scoped flags are reset, the voice is
     * chosen, and only then is the player built and started.
     */
    private void openEpisode(Catalog.Episode value) {
        stopPlayer();
        controlsLocked = false;
        episode = value; manualOpeningSkipped = false; autoOpeningHandled = false; screen = "player";
        String key = positionKey(episode); JSONObject saved = object(key);
        // A stored "ended" flag restarts the episode from 0; otherwise optInt gives the saved
        // position, or 0 when there is none.
        resumeAt = saved.optBoolean("ended") ? 0 : saved.optInt("position");
        lastSaved = resumeAt; ended = false; seekTarget = -1;
        // The title CLOVER_SEASON_TWO defaults to AnimeVost rather than AniLiberty, and it is also
        // the only title that triggers the studio lookup below.
        String fallback = release.title.id == Catalog.CLOVER_SEASON_TWO ? "AnimeVost" : "AniLiberty";
        String remembered = prefs.getString("voice/" + release.title.id, fallback);
        voice = KadrFriends.preferred(this, release.title.id, value.number, remembered);
        String localPath = prefs.getString("media/" + positionKey(value), "");
        ownUrl = KadrFriends.local(this, release.title.id, value.number, localPath);
        // The local file wins only if a path resolved to a non-empty URL and the per-episode
        // "use/" flag is set.
        boolean preferLocal = !ownUrl.isEmpty() && prefs.getBoolean("use/" + positionKey(episode), false);
        keepWeb = false; kodikSession = null; studioPending = release.title.id == Catalog.CLOVER_SEASON_TWO;
        studioUrl = ""; studioError = false;
        if (studioPending) fetchStudio(value);
        // If the chosen voice has no streams, and neither an alternate nor a pending studio link
        // is expected for it, fall back. AniLiberty is used when it has streams or when AnimeVost
        // has none either. For example, AniLiberty empty and AnimeVost non-empty gives AnimeVost.
        if (streams(voice).isEmpty() && !alternatePending
                && !(studioPending && voice.equals("Студийная Банда")))
            voice = !streams("AniLiberty").isEmpty() || streams("AnimeVost").isEmpty()
                    ? "AniLiberty" : "AnimeVost";
        if (preferLocal) voice = "Моё видео";
        // buildPlayer must run first, because starting playback writes into the views it creates.
        buildPlayer(); startPreferred();
    }

    /**
     * Looks up the studio link off the main thread and always reports back through acceptStudio,
     * with the failed flag set to true only when the lookup throws.
     */
    private void fetchStudio(Catalog.Episode value) {
        studioPending = true; studioError = false;
        requests.execute(() -> {
            try {
                // An episode missing from the studio map gives an empty link but is not counted as
                // a failure.
                Integer message = Catalog.studioEpisodes().get(value.number);
                String link = message == null ? "" : Catalog.studioPlayer(message);
                ui.post(() -> acceptStudio(value, link, false));
            } catch (Exception ignore) { ui.post(() -> acceptStudio(value, "", true)); }
        });
    }

    /**
     * Value is compared by identity, so a result for an episode that has since been replaced, even
     * by an equal one, is ignored, as is one arriving after leaving the player or after
     * destruction.
     */
    private void acceptStudio(Catalog.Episode value, String link, boolean failed) {
        if (value != episode || !screen.equals("player") || isDestroyed()) return;
        studioPending = false; studioError = failed; studioUrl = link;
        // Playback for the studio voice was waiting on this result, so it starts now, falling back
        // to AnimeVost when no link was found; in every other case only the voice display is
        // refreshed.
        if (voice.equals("Студийная Банда") && studioFrame == null) {
            if (studioUrl.isEmpty()) voice = "AnimeVost";
            startPreferred();
        } else refreshVoice();
    }

    private void buildPlayer() {
        LinearLayout page = root;
        page.removeAllViews();
        page.setBackgroundColor(palette.bg);
        dragging = false;
        // Stage children are stacked in the order they are added, ending with touchShield over the
        // controls and lockButton over the shield, so the lock button stays tappable while the
        // shield blocks everything else.
        stage = new FrameLayout(this); stage.setBackgroundColor(Color.BLACK);
        viewport = new VideoViewport(this);
        videoLayer = new FrameLayout(this); videoLayer.setBackgroundColor(Color.BLACK);
        viewport.addView(videoLayer, new ViewGroup.LayoutParams(-1, -1));
        stage.addView(viewport, new FrameLayout.LayoutParams(-1, -1));
        status = text("", 13, palette.ink, false);
        status.setPadding(dp(12), dp(8), dp(12), dp(8));
        status.setBackground(shape(withAlpha(palette.panel, 228), 12));
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        statusLayout.setMargins(dp(20), 0, dp(20), 0);
        stage.addView(status, statusLayout);
        // The chip flips between the original and the processed picture, then re-renders and
        // updates its own label.
        compare = chip("", true, () -> { original = !original; updatePicture(); showComparison(); });
        compare.setVisibility(View.GONE);
        stage.addView(compare, new FrameLayout.LayoutParams(dp(226), dp(46), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        page.addView(stage, new LinearLayout.LayoutParams(-1, screenPlayerHeight()));

        controls = new FrameLayout(this);
        controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xb8000000, 0x25000000, 0x25000000, 0xcd000000 }));
        controls.setOnClickListener(v -> toggleFullscreenControls());
        stage.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = line();
        // Back leaves fullscreen first and closes the episode only from the normal layout.
        top.addView(overlayIcon(R.drawable.ic_back, "Назад", () -> {
            if (full) setFull(false); else closeEpisode();
        }), square(46));
        TextView number = text("Серия " + episode.number, 14, Color.WHITE, true);
        number.setMaxLines(1); number.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(number, new LinearLayout.LayoutParams(0, -2, 1));
        openingInline = openingButton(); top.addView(openingInline, new LinearLayout.LayoutParams(-2, dp(42)));
        top.addView(overlayIcon(R.drawable.ic_mic, "Озвучка", this::pickVoice), square(46));
        top.addView(overlayIcon(R.drawable.ic_gear, "Настройки видео", this::settingsMenu), square(46));
        playerQuality = KadrPlayerUi.qualityButton(this, top, chromeStyle());
        controls.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout centre = line(); centre.setGravity(Gravity.CENTER);
        centre.addView(overlayIcon(R.drawable.ic_rewind, "Назад на 10 секунд", () -> skip(-10000)), square(52));
        playButton = overlayIcon(R.drawable.ic_play, "Воспроизвести", this::togglePlay);
        playButton.setBackground(glass(0xedffffff, 32, 0x66ffffff));
        playButton.setColorFilter(0xff101217); playButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playButton.setPadding(dp(11), dp(11), dp(11), dp(11));
        LinearLayout.LayoutParams playLayout = square(56); playLayout.setMargins(dp(20), 0, dp(20), 0);
        centre.addView(playButton, playLayout);
        centre.addView(overlayIcon(R.drawable.ic_forward, "Вперёд на 10 секунд", () -> skip(10000)), square(52));
        controls.addView(centre, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        LinearLayout bottom = line(); time = clockLabel(); total = clockLabel();
        // The clock starts at the resume position, while the total stays "--:--" until a duration
        // is known.
        time.setText(format(resumeAt)); total.setText("--:--");
        bottom.addView(time, new LinearLayout.LayoutParams(dp(46), dp(40)));
        seek = new SeekBar(this); seek.setContentDescription("Позиция воспроизведения");
        seek.setProgressTintList(ColorStateList.valueOf(accent()));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x66ffffff));
        seek.setThumbTintList(ColorStateList.valueOf(accent())); seek.setPadding(dp(9), 0, dp(9), 0);
        // The bar starts disabled, so the listener below does nothing until it is turned on again.
        seek.setEnabled(false);
        bottom.addView(seek, new LinearLayout.LayoutParams(0, dp(46), 1)); bottom.addView(total, new LinearLayout.LayoutParams(dp(46), dp(40)));
        fullscreenButton = overlayIcon(R.drawable.ic_fullscreen, "На весь экран", () -> setFull(!full));
        bottom.addView(fullscreenButton, square(46));
        controls.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        openingChip = openingButton();
        FrameLayout.LayoutParams openingLayout = new FrameLayout.LayoutParams(-2, dp(44), Gravity.BOTTOM | Gravity.END);
        openingLayout.setMargins(dp(8), 0, dp(12), dp(46));
        stage.addView(openingChip, openingLayout);
        // Raises status and compare above the controls and the opening chip, and moves status to
        // the bottom 47dp up, just clearing the 46dp bottom bar.
        status.bringToFront(); compare.bringToFront(); statusLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        statusLayout.bottomMargin = dp(47); status.setLayoutParams(statusLayout);
        ScrollView details = new ScrollView(this); details.setTag("player-details");
        details.setVerticalScrollBarEnabled(false);
        playerInfo = column();
        playerInfo.setPadding(dp(18), dp(19), dp(18), dp(40));
        GradientDrawable details_bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { withAlpha(palette.tint, 110), Color.TRANSPARENT });
        details_bg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        playerInfo.setBackground(details_bg);
        webInfo = line();
        webInfo.addView(icon(R.drawable.ic_back, "К описанию", false, this::closeEpisode), square(44));
        TextView kodik = text("Kodik  ·  без Anime4K", 12, palette.muted, true);
        fitLabel(kodik, 12);
        webInfo.addView(kodik, new LinearLayout.LayoutParams(0, dp(44), 1));
        webInfo.addView(icon(R.drawable.ic_fullscreen, "На весь экран, выход кнопкой Назад", false,
                () -> setFull(true)), square(44));
        webInfo.setPadding(0, 0, 0, dp(14));
        playerInfo.addView(webInfo); addWatchDetails();
        details.addView(playerInfo);
        // A zero height with weight 1 lets the details scroll area take whatever height remains
        // under the stage.
        root.addView(details, new LinearLayout.LayoutParams(-1, 0, 1));
        stage.setOnClickListener(v -> toggleFullscreenControls());
        gestureFeedback = text("", 14, Color.WHITE, true); gestureFeedback.setGravity(Gravity.CENTER);
        gestureFeedback.setPadding(dp(14), dp(7), dp(14), dp(7));
        gestureFeedback.setBackground(shape(0xde16171b, 16)); gestureFeedback.setVisibility(View.GONE);
        stage.addView(gestureFeedback, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // The clickable shield takes the touches meant for the layers below it and is hidden from
        // accessibility, so only the lock button is announced.
        touchShield = new FrameLayout(this); touchShield.setClickable(true);
        touchShield.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(touchShield, new FrameLayout.LayoutParams(-1, -1));
        lockButton = overlayIcon(R.drawable.ic_lock_open, "Заблокировать управление", this::toggleLock);
        lockButton.setBackground(shape(0xb51c1e23, 24));
        FrameLayout.LayoutParams lockLayout = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER_VERTICAL | Gravity.END);
        lockLayout.rightMargin = dp(8);
        stage.addView(lockButton, lockLayout);
        KadrPlayerUi.lockWire(touchShield, lockButton);
        // Gestures, sizing and the voice label need the views built above, so they come last.
        installGestures(); fitPlayer(); refreshVoice();
        // Starting a drag cancels the pending hide so the controls stay visible. Releasing removes
        // the preview, seeks, saves the position and shows the controls again. Only user-driven
        // progress changes rewrite the clock, so progress updates made from code leave it alone.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) {
                dragging = true; ui.removeCallbacks(hideFullscreenControls);
                showSeekPreview(bar.getProgress());
            }
            @Override public void onStopTrackingTouch(SeekBar bar) { dragging = false;
                clearSeekPreview(); seekTo(bar.getProgress()); savePosition(); showFullscreenControls(); }
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user) {
                    time.setText(format(value));
                    if (dragging) showSeekPreview(value);
                }
            }
        });
        KadrRoom.install(this, playerInfo, chromeStyle());
    }

    /**
     * Shows nothing while locked, before playback is ready, without a URL, or before the bar has a
     * positive max, which also keeps the ratio below free of a division by zero.
     */
    private void showSeekPreview(int value) {
        if (!dragging || controlsLocked || !ready || video == null || playUrl.isEmpty()
                || seek.getMax() <= 0) return;
        // The card is 184dp wide in fullscreen and 132dp otherwise, capped to the stage width
        // minus 12dp. On a stage 140dp wide outside fullscreen that gives min(132, 128) = 128dp.
        int width = Math.min(dp(full ? 184 : 132), stage.getWidth() - dp(12));
        if (width <= 0) return;
        if (seekPreview == null) {
            previewCard = new FrameLayout(this); previewCard.setBackground(shape(0xff16171c, 12));
            previewCard.setClipToOutline(true); previewCard.setElevation(dp(6));
            TextureView texture = new TextureView(this);
            // The frame area is 16:9, so a 132dp card has a frame about 74dp tall and a 24dp label
            // strip below it.
            previewCard.addView(texture, new FrameLayout.LayoutParams(-1, width * 9 / 16));
            TextView placeholder = text("Загрузка кадра…", 12, Color.WHITE, false);
            placeholder.setGravity(Gravity.CENTER); placeholder.setBackgroundColor(0xff202128);
            previewCard.addView(placeholder, new FrameLayout.LayoutParams(-1, width * 9 / 16));
            TextView labelView = clockLabel(); previewCard.addView(labelView,
                    new FrameLayout.LayoutParams(-1, dp(24), Gravity.BOTTOM));
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, width * 9 / 16 + dp(24), Gravity.BOTTOM | Gravity.LEFT);
            layout.bottomMargin = dp(full ? 57 : 48); stage.addView(previewCard, layout);
            // With AniLiberty the preview decodes the episode's libria entry keyed 480 when there
            // is one; otherwise it uses the current playUrl.
            String source = "AniLiberty".equals(voice) && episode != null
                    && episode.libria.containsKey(480) ? episode.libria.get(480) : playUrl;
            // The preview thread is created once and reused by every later preview.
            if (previewThread == null) { previewThread = new HandlerThread("Kadr seek preview"); previewThread.start(); }
            seekPreview = new SeekPreview(this, source, previewCard, texture, placeholder,
                    labelView, previewThread.getLooper());
        }
        stage.getLocationInWindow(previewStageLocation); seek.getLocationInWindow(previewSeekLocation);
        float ratio = (float) value / seek.getMax();
        // In right-to-left layouts the bar fills from the right, so the ratio is mirrored.
        if (seek.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ratio = 1f - ratio;
        // Thumb x relative to the stage is the bar's offset from the stage, plus its left padding,
        // plus the track width times the ratio.
        float thumb = previewSeekLocation[0] - previewStageLocation[0] + seek.getPaddingLeft()
                + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * ratio;
        // Centres the card on the thumb but keeps a 6dp edge on both sides. In pixels at density 1
        // with a stage 360 wide, width 132 and thumb 20: min(222, -46) = -46, so the max with 6
        // gives 6.
        float left = Math.max(dp(6), Math.min(stage.getWidth() - width - dp(6), thumb - width / 2f));
        seekPreview.show(value, format(value), left);
    }

    /**
     * Both references are cleared, so the next drag builds a new card and a new SeekPreview for
     * the source that is current then.
     */
    private void clearSeekPreview() {
        if (seekPreview != null) { seekPreview.close(); seekPreview = null; }
        if (previewCard != null) {
            ViewGroup parent = (ViewGroup) previewCard.getParent();
            if (parent != null) parent.removeView(previewCard);
            previewCard = null;
        }
    }

    /*
     * Runs an episode player screen: it picks a stream for the chosen voice and quality, hosts either
     * a fresh TextureVideo or a StudioFrame inside videoLayer, and builds the details panel below it.
     * startPreferred chooses the source. startStream tears down the old surface, resets ready, ended,
     * seekTarget and playWhenReady, then loads the new URI. restartDisplay reuses startStream to
     * rebuild the surface at the saved position. Every playback listener compares the surface it
     * captured with the current video field, so late callbacks from a replaced surface change nothing.
     * addWatchDetails fills playerInfo with the title, a favorite toggle, voice and picture selectors,
     * an episode strip and navigation, using small view factories such as line, glass, selector and
     * icon.
     */

    /**
     * Checks run in a fixed order: the own-video voice with a URL, then the studio voice, then the
     * voice's quality map. The first match starts playback and returns.
     */
    private void startPreferred() {
        if ("Моё видео".equals(voice) && !ownUrl.isEmpty()) {
            quality = 0;
            startStream(ownUrl, resumeAt);
            return;
        }
        // The studio voice has three outcomes: a URL that StreamCandidate accepts plays directly,
        // any other non-empty URL opens the web frame, and an empty URL only shows a waiting
        // status.
        if (voice.equals("Студийная Банда")) {
            if (StreamCandidate.accepts(studioUrl)) {
                quality = 0;
                startStream(studioUrl, resumeAt);
            } else if (!studioUrl.isEmpty()) {
                startStudio();
            } else {
                playerStatus("Проверяем озвучку Студийной Банды…", null);
            }
            return;
        }
        Map<Integer, String> sources = streams(voice);
        // With no sources, quality resets to 0 and no surface is created; the voice button is
        // still refreshed so it shows the current voice.
        if (sources.isEmpty()) {
            quality = 0;
            refreshVoice();
            playerStatus(alternatePending
                            ? "Проверка доступных озвучек…"
                            : "Видео для этой серии недоступно.",
                    null);
            return;
        }
        // Quality defaults to 1080 when nothing is saved. If the saved value is missing from the
        // map, the map's first key in iteration order is used, e.g. saved 1080 with keys {720,
        // 480} in that order gives 720.
        int saved = prefs.getInt("quality", 1080);
        quality = sources.containsKey(saved)
                ? saved : sources.keySet().iterator().next();
        startStream(sources.get(quality), resumeAt);
    }

    private boolean useDirectDisplay() {
        // Direct display is used when there is no upscale target or the user turned it on in
        // preferences.
        return upscaleHeight == 0
                || prefs.getBoolean("directDisplay", false);
    }

    private void restartDisplay() {
        if (video == null || playUrl.isEmpty()) return;
        // When prepared, the real playing state decides whether to resume; before preparation the
        // pending playWhenReady intent is kept, so a rebuild during loading does not lose
        // auto-play.
        boolean resume = ready ? playing() : playWhenReady;
        // savePosition runs before resumeAt is read as an argument on the next line.
        savePosition();
        startStream(playUrl, resumeAt, resume);
    }

    private void startStream(String url, int position) {
        startStream(url, position, true);
    }

    private void startStream(String url, int position, boolean resume) {
        // The old surface is removed before video is reassigned, so its listeners fail the
        // identity check from here on.
        tearDownVideo();
        fitPlayer();
        restartOnResume = false;
        playUrl = url;
        resumeAt = position;
        seekTarget = -1;
        ended = false;
        pausedByActivity = false;
        playWhenReady = resume;
        // Seeking stays off until the prepared callback reports a positive duration.
        seek.setEnabled(false);
        time.setText(format(position));
        playerStatus("Загрузка видео…", null);
        // The final local surface is what every listener below compares against video to detect
        // replacement.
        TextureVideo surface = new TextureVideo(this, useDirectDisplay());
        video = surface;
        surface.setContentDescription("Видео");
        surface.setClickable(false);
        surface.setSizeChanged(this::updatePicture);
        // Callbacks from a surface that has since been replaced are ignored.
        surface.setBeforeSurfaceRelease(() -> {
            if (surface != video) return;
            savePosition();
            ready = false;
            preparedMedia = null;
            seek.setEnabled(false);
        });
        // Both -1 values are MATCH_PARENT, so the surface fills the layer.
        videoLayer.addView(surface, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        surface.setOnPreparedListener(media -> {
            if (surface != video) return;
            ready = true;
            preparedMedia = media;
            media.setOnSeekCompleteListener(complete -> {
                if (surface != video) return;
                seekTarget = -1;
                refreshPlayer();
            });
            // Only buffering start and end change the status; returning false leaves the info
            // event unconsumed.
            media.setOnInfoListener((first, what, extra) -> {
                if (surface != video) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    playerStatus("Буферизация…", null);
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    playerStatus("", null);
                }
                return false;
            });
            // Clamping keeps the resume point at least 1000 before the end, e.g. resumeAt
            // 1,500,000 with duration 1,440,000 seeks to 1,439,000. A zero duration gives max(0,
            // -1000) = 0.
            if (resumeAt > 0) seekTo(Math.min(resumeAt,
                    Math.max(0, surface.getDuration() - 1000)));
            // Playback starts only if the stream has not ended, the activity is active and
            // playback was wanted. Otherwise pausedByActivity records whether a start was held
            // back.
            if (!ended && active && playWhenReady) surface.start();
            else pausedByActivity = !ended && playWhenReady;
            seek.setEnabled(surface.getDuration() > 0);
            playerStatus("", null);
            refreshPlayer();
            showFullscreenControls();
        });
        // Returning true marks every error as handled, including stale ones from replaced
        // surfaces.
        surface.setOnErrorListener((first, what, extra) -> {
            if (surface != video) return true;
            // A studio-voice failure whose URL is not a direct stream counts as a startup failure
            // and falls back to the web frame instead of showing a retry.
            boolean startup = voice.equals("Студийная Банда")
                    && !studioUrl.isEmpty()
                    && !StreamCandidate.accepts(studioUrl);
            if (startup) {
                savePosition();
                keepWeb = true;
                // The switch is posted and rechecks that this surface is still current, since
                // another stream may have started in the meantime.
                ui.post(() -> {
                    if (video == surface) startStudio();
                });
                return true;
            }
            // Position is saved only if the player had prepared.
            if (ready) savePosition();
            ready = false;
            seek.setEnabled(false);
            playButton.setImageResource(R.drawable.ic_play);
            playerStatus("Видео не загрузилось. Повторить",
                    () -> startStream(url, resumeAt));
            showFullscreenControls();
            return true;
        });
        surface.setOnCompletionListener(media -> {
            // Completion is ignored until preparation, and clearing playWhenReady stops a later
            // rebuild from auto-playing the finished episode.
            if (surface != video || !ready) return;
            ended = true;
            playWhenReady = false;
            seekTarget = -1;
            savePosition();
            refreshPlayer();
            offerNextAtCompletion();
            showFullscreenControls();
        });
        refreshVoice();
        updatePicture();
        // The URI is set last, after every listener is attached, so no early callback is missed.
        surface.setVideoURI(Uri.parse(playUrl));
    }

    /**
     * Clearing playUrl makes restartDisplay a no-op while the web frame is shown.
     */
    private void startStudio() {
        tearDownVideo();
        playUrl = "";
        restartOnResume = false;
        ended = false;
        studioFrame = new StudioFrame(this, studioUrl, resumeAt);
        videoLayer.addView(studioFrame, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        fitPlayer();
        updatePicture();
        playerStatus("", null);
        refreshVoice();
        showFullscreenControls();
    }

    private LinearLayout line() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private LinearLayout.LayoutParams square(int side) {
        return new LinearLayout.LayoutParams(dp(side), dp(side));
    }

    /**
     * Builds a top-left to bottom-right gradient from a lighter fill to the fill itself. Each RGB
     * channel is raised by 12 and capped at 255, e.g. 0xFF202428 starts at 0xFF2C3034, and the
     * stroke is at least one pixel.
     */
    private GradientDrawable glass(int fill, int radius, int stroke) {
        GradientDrawable value = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{
                Color.argb(Color.alpha(fill),
                        Math.min(255, Color.red(fill) + 12),
                        Math.min(255, Color.green(fill) + 12),
                        Math.min(255, Color.blue(fill) + 12)), fill});
        value.setCornerRadius(corner(radius));
        value.setStroke(Math.max(1, dp(1)), stroke);
        return value;
    }

    private TextView clockLabel() {
        TextView label = text("", 12, Color.WHITE, true);
        fitLabel(label, 12);
        return label;
    }

    private ImageButton overlayIcon(int resource, String label,
            Runnable action) {
        ImageButton button = icon(resource, label, false, action);
        button.setColorFilter(Color.WHITE);
        button.setBackground(null);
        button.setPadding(dp(7), dp(7), dp(7), dp(7));
        return button;
    }

    /**
     * The chip is added to row with the given weight across its width. Only chips after the first
     * get a left margin, so the row starts flush.
     */
    private TextView selector(String label, int iconResource,
            Runnable action, float weight, LinearLayout row) {
        TextView value = chip(label, false, action);
        value.setBackground(glass(withAlpha(palette.panel, 220), 18,
                withAlpha(palette.ink, 32)));
        value.setCompoundDrawablesWithIntrinsicBounds(
                iconResource, 0, R.drawable.ic_down, 0);
        value.setCompoundDrawableTintList(ColorStateList.valueOf(accent()));
        value.setCompoundDrawablePadding(dp(5));
        value.setPadding(dp(10), 0, dp(7), 0);
        fitLabel(value, 14);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(52), weight);
        if (row.getChildCount() > 0) params.leftMargin = dp(9);
        row.addView(value, params);
        return value;
    }

    private void addWatchDetails() {
        Catalog.Title title = release.title;
        // index is -1 if the episode is not in the list; hasNext and the previous button both
        // guard against that.
        int index = release.episodes.indexOf(episode);
        LinearLayout top = line();
        ImageView poster = poster(title.poster);
        poster.setBackground(shape(palette.tint, 13));
        poster.setClipToOutline(true);
        LinearLayout.LayoutParams posterParams =
                new LinearLayout.LayoutParams(dp(67), dp(94));
        posterParams.rightMargin = dp(15);
        top.addView(poster, posterParams);
        LinearLayout labels = column();
        TextView badge = text("СЕРИЯ " + episode.number, 11, accent(), true);
        badge.setLetterSpacing(0.12f);
        labels.addView(badge);
        gap(labels, 5);
        TextView name = text(title.name, 22, palette.ink, true);
        name.setMaxLines(3);
        name.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(name);
        String meta = title.meta();
        if (!meta.isEmpty()) {
            gap(labels, 4);
            labels.addView(text(meta, 13, palette.muted, false));
        }
        top.addView(labels, new LinearLayout.LayoutParams(
                0, -2, 1));
        // Favorite state is just whether this key exists in prefs; its value is the stored title
        // record.
        String key = "favorite/" + title.id;
        ImageButton save = icon(R.drawable.ic_favorites,
                "Избранное", false, () -> {});
        // Re-reads prefs each time, so the icon, tint and description always match the stored
        // state after a click.
        Runnable refresh = () -> {
            boolean saved = prefs.contains(key);
            save.setImageResource(saved
                    ? R.drawable.ic_saved : R.drawable.ic_favorites);
            save.setColorFilter(saved ? accent() : palette.ink);
            save.setContentDescription(saved
                    ? "Убрать из избранного"
                    : "Добавить в избранное");
        };
        refresh.run();
        save.setOnClickListener(view -> {
            if (prefs.contains(key)) {
                prefs.edit().remove(key).apply();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                KadrInterests.remember(this, title);
                editor.putString(key, titleRecord(title).toString()).apply();
            }
            refresh.run();
        });
        LinearLayout.LayoutParams saveParams = square(44);
        saveParams.leftMargin = dp(6);
        top.addView(save, saveParams);
        playerInfo.addView(top);
        if (!episode.name.isEmpty()) {
            gap(playerInfo, 13);
            playerInfo.addView(text(episode.name, 15, palette.ink, true));
        }
        gap(playerInfo, 19);
        LinearLayout selectors = line();
        voiceButton = selector(voice, R.drawable.ic_mic,
                this::pickVoice, 1.32f, selectors);
        pictureButton = selector("Видео", R.drawable.ic_tune,
                this::settingsMenu, 1, selectors);
        playerInfo.addView(selectors);

        gap(playerInfo, 23);
        LinearLayout labelsRow = line();
        labelsRow.addView(text("Серии", 19, palette.ink, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView all = chip("Все серии  ›", false, this::closeEpisode);
        all.setBackground(null);
        all.setTextColor(accent());
        all.setPadding(dp(8), 0, 0, 0);
        labelsRow.addView(all, new LinearLayout.LayoutParams(-2, dp(40)));
        playerInfo.addView(labelsRow);
        gap(playerInfo, 6);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout cards = line();
        for (Catalog.Episode item : release.episodes) {
            boolean current = item == episode;
            // Each card reads the saved position record of its own episode to mark finished ones
            // as watched and muted.
            JSONObject saved =
                    object(positionKey(item));
            TextView card = chip(item.number, current,
                    () -> {
                        if (item != episode) openEpisode(item);
                    });
            card.setBackground(glass(
                    current ? accent() : palette.panel, 16,
                    withAlpha(palette.ink, 25)));
            card.setSelected(current);
            card.setContentDescription("Серия " + item.number
                    + (current ? ", текущая"
                    : saved.optBoolean("ended")
                    ? ", просмотрена" : ""));
            fitLabel(card, 16);
            if (!current && saved.optBoolean("ended")) {
                card.setTextColor(palette.muted);
            }
            LinearLayout.LayoutParams item_params =
                    new LinearLayout.LayoutParams(dp(52), dp(48));
            item_params.rightMargin = dp(8);
            cards.addView(card, item_params);
        }
        strip.addView(cards);
        playerInfo.addView(strip);
        // Posted because the strip has no width before layout. Cards repeat every 60 dp (52 wide
        // plus 8 margin), so this centers the current card, e.g. index 5 in a 360 dp strip gives
        // 300 - 154 = 146 dp.
        strip.post(() -> strip.scrollTo(Math.max(0, index * dp(60)
                - (strip.getWidth() - dp(52)) / 2), 0));

        gap(playerInfo, 18);
        LinearLayout nav = line();
        if (index > 0) {
            ImageButton previous = icon(R.drawable.ic_previous,
                    "Предыдущая серия", false, () ->
                            openEpisode(release.episodes.get(index - 1)));
            LinearLayout.LayoutParams previousParams = square(52);
            previousParams.rightMargin = dp(10);
            nav.addView(previous, previousParams);
        }
        // A next episode exists only if the current one was found and is not last.
        boolean hasNext = index >= 0 && index + 1 < release.episodes.size();
        TextView mainButton = chip(hasNext ? "Следующая серия"
                : "К списку серий", true, () -> {
            if (hasNext) {
                // nextAvailable may return null, in which case the button falls through to closing
                // the episode.
                Catalog.Episode next = nextAvailable();
                if (next != null) {
                    openEpisode(next);
                    return;
                }
            }
            closeEpisode();
        });
        mainButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                hasNext ? R.drawable.ic_next : R.drawable.ic_down, 0);
        mainButton.setCompoundDrawableTintList(
                ColorStateList.valueOf(palette.bg));
        mainButton.setPadding(dp(34), 0, dp(14), 0);
        fitLabel(mainButton, 15);
        nav.addView(mainButton, new LinearLayout.LayoutParams(
                0, dp(52), 1));
        playerInfo.addView(nav);

        if (!title.description.isEmpty()) {
            gap(playerInfo, 25);
            playerInfo.addView(text("О тайтле", 18, palette.ink, true));
            gap(playerInfo, 9);
            TextView summary = text(title.description, 14, palette.muted,
                    false);
            summary.setLineSpacing(dp(4), 1);
            summary.setMaxLines(4);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            playerInfo.addView(summary);
            TextView more = chip("Подробнее", false, null);
            more.setBackground(null);
            more.setTextColor(accent());
            more.setPadding(0, 0, dp(10), 0);
            more.setOnClickListener(view -> {
                // The toggle decides by the current line limit: 4 means collapsed, so it expands
                // to unlimited lines, and any other value collapses back to 4.
                boolean expanded = summary.getMaxLines() == 4;
                summary.setMaxLines(expanded
                        ? Integer.MAX_VALUE : 4);
                more.setText(expanded ? "Свернуть" : "Подробнее");
            });
            playerInfo.addView(more, new LinearLayout.LayoutParams(
                    -2, dp(42)));
            // Hide the toggle when the description already fits.
            summary.post(() -> {
                // The check looks only at the last laid-out line, which carries the ellipsis when
                // text is cut; a missing layout leaves the toggle visible.
                Layout layout = summary.getLayout();
                if (layout != null && layout.getLineCount() > 0
                        && layout.getEllipsisCount(
                        layout.getLineCount() - 1) == 0) {
                    more.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * filled selects an accent background with a background-colored icon; otherwise the icon uses
     * ink on a faint ink shape. action must be non-null, since the click listener calls it
     * directly.
     */
    private ImageButton icon(int resource, String label, boolean filled,
            Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(resource);
        button.setColorFilter(filled ? palette.bg : palette.ink);
        button.setBackground(shape(filled ? accent() : withAlpha(
                palette.ink, 24), 26));
        button.setContentDescription(label);
        button.setTooltipText(label);
        animatePress(button);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /*
     * Drives the player screen's picture, voice label, touch gestures and settings sheets. Every
     * picture-affecting choice (sharpness, stretch, directDisplay, comparison) is stored in prefs or a
     * field and then pushed to viewport and video through updatePicture. One main-looper Handler runs
     * every timed hide: the comparison toggle after 15 s, gesture feedback after 850 ms, and the
     * controls fade. Touches on both stage and controls go through one GestureDetector. It turns
     * double taps into ±10 s skips and vertical swipes into brightness or volume changes, chosen by
     * which half of the surface the finger went down on.
     */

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

    /*
     * Runs the player screen's source, voice, upscaling, opening-skip and transport controls, playing
     * through either a TextureVideo backed by a MediaPlayer or a StudioFrame. Position, duration and
     * playing state come from studioFrame when it is set and from the video otherwise, and a pending
     * seekTarget overrides the reported position. Sheet choices are written to SharedPreferences under
     * keys built from positionKey(episode) or the release id, then startPreferred or startStream
     * rebuild playback. refreshPlayer copies the derived state into the seek bar, labels, play button
     * and opening buttons, and checkOutput watches processed output for frames that stop arriving.
     */

    private void pickUpscale() {
        Sheet sheet = new Sheet("Anime4K");
        // Height 0 means upscaling is off; the other values are output heights.
        for (int height : new int[]{0, 1080, 1440}) {
            sheet.add(height == 0 ? "Выключен" : height + "p",
                    height == 0 ? "Обычное масштабирование"
                    : height == 1080 ? "1920 × 1080 · ниже нагрузка"
                    : "2560 × 1440 · выше нагрузка",
                    height == upscaleHeight, () -> {
                        // Captured before the change so it can be compared with the display mode
                        // after the new preferences apply.
                        boolean direct = useDirectDisplay();
                        upscaleHeight = height;
                        if (height > 0) {
                            // Choosing a height clears directDisplay, so processed output is tried
                            // again even after checkOutput forced the fallback.
                            prefs.edit().putBoolean("directDisplay", false).apply();
                        }
                        prefs.edit().putInt("outputHeight", height).apply();
                        // Switching between direct and processed output needs a new display surface.
                        if (direct != useDirectDisplay()) {
                            restartDisplay();
                            return;
                        }
                        updatePicture();
                        if (height > 0) {
                            showComparison();
                        }
                    });
        }
        message(sheet.rows, "Anime4K CNN x2 S от example_author · MIT. Нейросеть обрабатывает кадры на телефоне. Если высота исходника уже достаточна, обработка пропускается. При пропусках кадров отключи Anime4K.");
        sheet.show();
    }

    private void pickVoice() {
        Sheet sheet = new Sheet("Озвучка");
        int available = 0;
        for (String name : new String[]{"Студийная Банда", "AniLiberty", "AnimeVost"}) {
            boolean studio = name.equals("Студийная Банда");
            // Other options are listed only when streams(name) has entries, which also keeps
            // Collections.max from running on an empty key set, where it would throw.
            if (studio ? !studioUrl.isEmpty() : !streams(name).isEmpty()) {
                available++;
                String detail = studio
                        ? "Кадр при наличии потока · иначе Kodik"
                        : "Кадр · Anime4K · до " + Collections.max(streams(name).keySet()) + "p";
                sheet.add(name, (voice.equals(name) ? "Выбрано   ·   " : "") + detail,
                        voice.equals(name), () -> {
                            // Re-selecting the current voice keeps playback untouched.
                            if (voice.equals(name)) {
                                return;
                            }
                            // The position is saved before the voice changes so it is stored for
                            // the source that was playing.
                            savePosition();
                            voice = name;
                            keepWeb = false;
                            kodikSession = null;
                            // Clearing the use/ flag stops the episode's saved own media from
                            // being preferred, and the voice is remembered per release title.
                            prefs.edit().putBoolean("use/" + positionKey(episode), false)
                                    .putString("voice/" + release.title.id, voice).apply();
                            startPreferred();
                            refreshVoice();
                        });
            }
        }
        if (!ownUrl.isEmpty()) {
            sheet.add("Моё видео", "Кадр · Anime4K", "Моё видео".equals(voice), () -> useMedia(ownUrl));
        }
        sheet.add("Открыть файл серии", "Видео с телефона · Anime4K", false, () -> {
            // Remembered so a picker result is ignored if the user has moved to another episode by
            // the time it returns.
            pendingFileKey = positionKey(episode);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("video/*");
            try {
                startActivityForResult(intent, 42);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Нет приложения для выбора файлов", Toast.LENGTH_SHORT).show();
            }
        });
        sheet.add("Прямая ссылка", "HTTPS · MP4 или HLS для этой серии", false, this::enterMedia);
        // While either lookup is pending, a row reopens this sheet to show new results; the empty
        // message appears only when nothing is pending and nothing was listed.
        if (!alternatePending && !studioPending) {
            if (available == 0) {
                message(sheet.rows, "Для серии пока нет доступных озвучек.");
            }
        } else {
            sheet.add("Обновить список", "Ищем другие озвучки…", false, this::pickVoice);
        }
        if (alternateError) {
            sheet.add("Проверить AnimeVost", "Повторить запрос", false, () -> fetchAlternate(generation));
        }
        if (studioError) {
            sheet.add("Проверить Студийную Банду", "Повторить запрос", false, () -> fetchStudio(episode));
        }
        sheet.show();
    }

    /**
     * Saves the position, stores the URL for this episode and sets its use/ flag so startPreferred
     * picks this media now and on later visits.
     */
    private void useMedia(String url) {
        savePosition();
        ownUrl = url;
        voice = "Моё видео";
        prefs.edit().putString("media/" + positionKey(episode), url)
                .putBoolean("use/" + positionKey(episode), true).apply();
        startPreferred();
    }

    private void enterMedia() {
        Sheet sheet = new Sheet("Видео серии");
        EditText input = new EditText(this);
        input.setTextColor(palette.ink);
        input.setHintTextColor(palette.muted);
        input.setHint("https://…");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        sheet.rows.addView(input);
        message(sheet.rows, "Ссылка сохранится на телефоне для этой серии. Нужен адрес видео, а не страницы плеера.");
        sheet.add("Открыть в Кадре", "", false, () -> {
            String url = input.getText().toString().trim();
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null) {
                useMedia(url);
            } else {
                Toast.makeText(this, "Нужна прямая HTTPS-ссылка", Toast.LENGTH_SHORT).show();
            }
        });
        sheet.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 42 is the request code of the episode file picker.
        if (requestCode != 42 || resultCode != RESULT_OK || intent == null || episode == null
                || !positionKey(episode).equals(pendingFileKey) || !"player".equals(screen)) {
            return;
        }
        Uri data = intent.getData();
        // Only content URIs are used; any other scheme is ignored without a message.
        if (data != null && "content".equals(data.getScheme())) {
            try {
                getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // The provider may not offer persistable access; the link still works for now.
            }
            useMedia(data.toString());
        }
    }

    private void chooseQuality(int quality, Map<Integer, String> streams) {
        // Re-picking the current quality does nothing; otherwise the stream for the new quality
        // restarts at resumeAt.
        if (quality == this.quality) {
            return;
        }
        savePosition();
        this.quality = quality;
        prefs.edit().putInt("quality", this.quality).apply();
        startStream(streams.get(this.quality), resumeAt);
    }

    private int durationMs() {
        // Clamped at zero, so callers can treat 0 as "duration unknown" and disable seeking.
        return Math.max(0, studioFrame != null ? studioFrame.duration
                : ready && video != null ? video.getDuration() : 0);
    }

    private int positionMs() {
        if (studioFrame != null) {
            return studioFrame.position;
        }
        // A pending seek wins, then the live position once ready, then resumeAt before the player
        // is prepared.
        return seekTarget >= 0 ? seekTarget : ready && video != null ? video.getCurrentPosition() : resumeAt;
    }

    private boolean playing() {
        return studioFrame != null ? studioFrame.playing
                : ready && video != null && video.isPlaying() && !ended;
    }

    final void skip(int amount) {
        // With no known duration skipping is ignored; otherwise the target is clamped, e.g.
        // position 20 000 with amount -30 000 seeks to 0.
        if (durationMs() <= 0) {
            return;
        }
        seekTo(Math.max(0, Math.min(durationMs(), positionMs() + amount)));
        savePosition();
        refreshPlayer();
        showFullscreenControls();
    }

    private TextView openingButton() {
        TextView button = chip("Пропустить опенинг", true, this::skipOpening);
        button.setVisibility(View.GONE);
        return button;
    }

    private boolean hasOpeningMarkers() {
        // Markers count only for one voice and only when the end lies after the start and before
        // the duration, e.g. 60 000–150 000 in a 1 440 000 ms episode.
        return episode != null
                && "AniLiberty".equals(voice)
                && episode.openingStartMs >= 0
                && episode.openingEndMs > episode.openingStartMs
                && episode.openingEndMs < durationMs();
    }

    private boolean canSkipOpening() {
        // A StudioFrame must have reported progress, since its position is meaningless before
        // that.
        if (episode == null || ended || !(ready || studioFrame != null && studioFrame.hasProgress)) {
            return false;
        }
        int position = positionMs();
        if (hasOpeningMarkers()) {
            return position >= episode.openingStartMs && position < episode.openingEndMs;
        }
        // Without markers a manual +90 s jump is offered once, within the first five minutes.
        return !manualOpeningSkipped && position >= 0 && position < 300_000
                && position + 90_000L < durationMs();
    }

    private void updateOpeningButton() {
        if (openingChip == null || openingInline == null) {
            return;
        }
        boolean known = hasOpeningMarkers();
        boolean available = !controlsLocked && canSkipOpening() && !dragging
                && compare.getVisibility() != View.VISIBLE;
        // The inline button is used only for TextureVideo playback while the controls are visible;
        // otherwise the floating chip is the candidate.
        boolean inline = studioFrame == null && controls.getVisibility() == View.VISIBLE;
        String label = known ? "Пропустить опенинг" : "Опенинг +90 с";
        // Without markers the floating chip is always hidden for TextureVideo and hidden for
        // StudioFrame after 8 s of playback.
        boolean late = !known && (studioFrame == null || studioFrame.playing && positionMs() >= 8_000);
        setOpeningVisible(openingInline, label, available && inline);
        setOpeningVisible(openingChip, label, available && !inline && !late);
    }

    private void setOpeningVisible(TextView button, String text, boolean visible) {
        // The text is only set when it differs, avoiding a needless relayout on every refresh.
        if (visible && !text.contentEquals(button.getText())) {
            button.setText(text);
        }
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void maybeSkipOpening() {
        // Automatic skipping runs at most once until autoOpeningHandled is reset, only with known
        // markers and a live playing state, and defaults to on.
        if (autoOpeningHandled || !active || dragging || seekTarget >= 0 || !playing()
                || !prefs.getBoolean("autoOpening", true) || !hasOpeningMarkers() || !canSkipOpening()) {
            return;
        }
        autoOpeningHandled = true;
        skipOpening();
        feedback("Опенинг пропущен");
    }

    private void skipOpening() {
        if (!canSkipOpening()) {
            return;
        }
        boolean known = hasOpeningMarkers();
        // With markers the jump lands on the opening end; without them it is 90 s ahead of the
        // current position.
        int target = known ? episode.openingEndMs : positionMs() + 90_000;
        if (known) {
            autoOpeningHandled = true;
        } else {
            manualOpeningSkipped = true;
        }
        // StudioFrame needs its own seek because seekTo returns early when a StudioFrame is
        // active.
        if (studioFrame != null) {
            studioFrame.seekPlayback(target);
        } else {
            seekTo(target);
        }
        savePosition();
        updateOpeningButton();
    }

    private void togglePlay() {
        // A true result from KadrRoom.guard blocks local control.
        if (KadrRoom.guard(this)) {
            return;
        }
        if (studioFrame != null || !ready || video == null) {
            return;
        }
        // After the end, play restarts from zero and clears the status text.
        if (ended) {
            playWhenReady = true;
            ended = false;
            seekTo(0);
            playerStatus("", null);
            video.start();
        } else if (video.isPlaying()) {
            playWhenReady = false;
            video.pause();
            savePosition();
            // Pausing saves the position and flushes sync so the paused point is recorded at once.
            KadrAutoSync.flushFromPlayer(this);
        } else {
            playWhenReady = true;
            video.start();
        }
        refreshPlayer();
        showFullscreenControls();
    }

    private void seekTo(int milliseconds) {
        if (KadrRoom.guard(this)) {
            return;
        }
        if (studioFrame != null || video == null || !ready) {
            return;
        }
        ended = false;
        // Until the seek completes, positionMs reports this target, and checkOutput pauses frame
        // watching while it is set.
        seekTarget = milliseconds;
        resumeAt = milliseconds;
        monitored = null;
        // SEEK_CLOSEST lands on the exact frame rather than the nearest sync frame.
        preparedMedia.seekTo(milliseconds, MediaPlayer.SEEK_CLOSEST);
    }

    private void checkOutput(int position) {
        // Watching is reset whenever frames are not expected to flow: direct output, inactive,
        // paused, dragging or seeking.
        if (video == null || useDirectDisplay() || !active || !playing() || dragging || seekTarget >= 0) {
            monitored = null;
            return;
        }
        // Example with a baseline of 10 000: no new frame at 14 000 keeps waiting, at 17 000
        // triggers the fallback; a backwards move or a gap over 15 000 resets the baseline.
        if (video == monitored && !video.consumeFrame() && position >= lastFramePosition
                && position - lastFramePosition <= 15_000) {
            if (position - lastFramePosition < 6_500) {
                return;
            }
            // Playback advances but no frames reach the processed output: fall back to direct display.
            monitored = null;
            prefs.edit().putBoolean("directDisplay", true).apply();
            Toast.makeText(this, "Кадры не поступают. Включён совместимый вывод без Anime4K.", Toast.LENGTH_LONG).show();
            restartDisplay();
            return;
        }
        monitored = video;
        lastFramePosition = position;
    }

    private void refreshPlayer() {
        updateOpeningButton();
        int duration = durationMs();
        int position = positionMs();
        seek.setEnabled(duration > 0);
        // While the user drags, the bar and labels are left alone so the thumb does not jump back.
        if (!dragging) {
            seek.setMax(duration);
            seek.setProgress(position);
            time.setText(format(position));
            total.setText(format(duration));
        }
        updateBadge();
        boolean playing = playing();
        playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        playButton.setContentDescription(playing ? "Пауза" : "Воспроизвести");
    }

    private void playerStatus(String text, Runnable retry) {
        status.setText(text);
        // Hidden when controls are locked or the text is empty; a retry action makes the status
        // tappable and focusable.
        status.setVisibility(!controlsLocked && !text.isEmpty() ? View.VISIBLE : View.GONE);
        status.setOnClickListener(retry == null ? null : view -> retry.run());
        status.setClickable(retry != null);
        status.setFocusable(retry != null);
    }

    /*
     * Builds the whole interface in code and runs a video player screen inside one Activity. It tracks
     * playback state in shared fields such as screen, full, controlsLocked, ready and seekTarget, and
     * these fields steer layout, back navigation and lifecycle handling. Resume positions are stored
     * in SharedPreferences as JSON, and savePosition must run before tearDownVideo because teardown
     * discards the player it reads from. Fullscreen, control locking and auto-hiding controls all end
     * in fitPlayer or showFullscreenControls. Posters load on a background pool into a byte-sized LRU
     * cache.
     */

    /**
     * The position comes from the studio frame when one exists, which returns early if it has no
     * progress yet. Otherwise it comes from a ready video: the duration when ended, the pending
     * seek target, or the current position. For example, with seekTarget 90000 and a current
     * position of 30000, it saves 90000. Nothing is written when neither source applies.
     */
    private void savePosition() {
        if (episode == null || release == null) return;
        int position = 0;
        if (studioFrame != null) {
            if (!studioFrame.hasProgress) return;
            ended = studioFrame.finished;
            position = studioFrame.position;
        } else if (video != null && ready) {
            if (ended) position = Math.max(0, video.getDuration());
            else if (seekTarget >= 0) position = seekTarget;
            else position = Math.max(0, video.getCurrentPosition());
        } else {
            return;
        }
        // A finished episode resets resumeAt to 0, while lastSaved and lastSavedAt keep the value
        // actually stored and the time it was stored.
        resumeAt = ended ? 0 : position;
        lastSaved = position;
        lastSavedAt = SystemClock.elapsedRealtime();
        KadrInterests.remember(this, release.title);
        JSONObject value = titleRecord(release.title);
        // The checked JSONException is rethrown unchecked, so callers need no handler.
        try {
            value.put("episode", episode.number);
            value.put("position", position);
            value.put("ended", ended);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        // The same JSON goes under the per-episode key and under "recent/<title id>", so the most
        // recently watched episode of a title overwrites the recent entry; apply writes
        // asynchronously.
        prefs.edit().putString(positionKey(episode), value.toString())
                .putString("recent/" + release.title.id, value.toString())
                .apply();
    }

    /**
     * Collects the title fields plus an "updated" stamp in wall-clock milliseconds, so records can
     * be compared by recency.
     */
    private static JSONObject titleRecord(Catalog.Title title) {
        JSONObject value = new JSONObject();
        try {
            value.put("id", title.id);
            value.put("name", title.name);
            value.put("poster", title.poster);
            value.put("meta", title.meta());
            value.put("updated", System.currentTimeMillis());
            return value;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The key uses the title id of the current release, not the episode's own, so release must be
     * non-null. For example, title id 42 and episode "7" give "episode/42/7".
     */
    private String positionKey(Catalog.Episode episode) {
        return "episode/" + release.title.id + "/" + episode.number;
    }

    /**
     * Resets gesture, comparison, probe and opening-chip state and removes the player views. Each
     * callback is removed from the handler before it is run directly, so a delayed copy cannot
     * fire later. It neither saves the position nor clears playUrl, which lets onStop use it and
     * still restart afterwards.
     */
    private void tearDownVideo() {
        clearSeekPreview();
        dragging = false;
        verticalGesture = false;
        ui.removeCallbacks(hideGestureFeedback);
        hideGestureFeedback.run();
        monitored = null;
        ui.removeCallbacks(endComparison);
        original = false;
        if (compare != null) compare.setVisibility(View.GONE);
        ready = false;
        if (openingChip != null) openingChip.setVisibility(View.GONE);
        if (openingInline != null) openingInline.setVisibility(View.GONE);
        preparedMedia = null;
        ui.removeCallbacks(stopProbe);
        stopProbe.run();
        if (studioFrame != null) {
            videoLayer.removeView(studioFrame);
            studioFrame.destroy();
            studioFrame = null;
        }
        // The field is cleared before stopPlayback, so code reading video no longer sees the
        // player being stopped.
        TextureVideo old = video;
        video = null;
        if (old != null) {
            old.stopPlayback();

            videoLayer.removeView(old);
        }
    }

    /**
     * The order matters here: savePosition reads video and studioFrame, and tearDownVideo nulls
     * them. Clearing playUrl and restartOnResume afterwards stops onResume from rebuilding the
     * stream.
     */
    private void stopPlayer() {
        KadrRoom.leave(this);
        ui.removeCallbacks(hideFullscreenControls);
        savePosition();
        tearDownVideo();
        playUrl = "";
        restartOnResume = false;
        seekTarget = -1;
    }

    /**
     * Drops any window brightness override before leaving the player, then returns to the detail
     * screen in portrait.
     */
    private void closeEpisode() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attrs);
        stopPlayer();
        KadrAutoSync.flushFromPlayer(this);
        if (full) setFull(false);
        showDetail();
    }

    /**
     * Gives a 16:9 height from the display width; for example, 1080 px wide gives 1080*9/16 =
     * 607.5, truncated to 607.
     */
    private int screenPlayerHeight() {
        return (int) (getResources().getDisplayMetrics().widthPixels * 9f / 16f);
    }

    /**
     * Saves the position first, then adjusts cutout mode: ALWAYS on API 30+, SHORT_EDGES on 28–29,
     * and DEFAULT when leaving fullscreen. It also stops decor fitting on API 30+, switches
     * between sensor landscape and portrait, and relays out the player.
     */
    private void setFull(boolean value) {
        savePosition();
        full = value;
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = value ? (Build.VERSION.SDK_INT >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(attrs);
        }
        if (Build.VERSION.SDK_INT >= 30)
            getWindow().setDecorFitsSystemWindows(!value);
        updateSystemBars();
        setRequestedOrientation(value ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        fitPlayer();
    }

    /**
     * On API 30+, bars hidden in fullscreen reappear briefly on a swipe; older versions get the
     * same effect from the deprecated immersive-sticky flags. It returns quietly if no insets
     * controller exists.
     */
    @SuppressWarnings("deprecation")
    private void updateSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            controller.setSystemBarsBehavior(full ? WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE : WindowInsetsController.BEHAVIOR_DEFAULT);
            if (full)
                controller.hide(WindowInsets.Type.systemBars());
            else controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Locking cancels any seek preview, drag, comparison and gesture feedback, so nothing
     * half-finished stays on screen under the shield. The new state is announced for
     * accessibility.
     */
    private void toggleLock() {
        controlsLocked = !controlsLocked;
        KadrPlayerUi.lockChanged(touchShield, controlsLocked);
        if (controlsLocked) {
            clearSeekPreview();
            dragging = false;
            ui.removeCallbacks(endComparison);
            endComparison.run();
            ui.removeCallbacks(hideGestureFeedback);
            hideGestureFeedback.run();
            verticalGesture = false;
        }
        fitPlayer();
        lockButton.announceForAccessibility(controlsLocked ? "Управление заблокировано" : "Управление разблокировано");
    }

    /**
     * Does nothing outside the player screen. In fullscreen or while locked, the stage gets height
     * 0 and weight 1 to fill the remaining space; otherwise it gets a fixed 16:9 height with
     * weight 0. The method ends by showing the controls, which restarts the hide timer.
     */
    private void fitPlayer() {
        if (!screen.equals("player")) return;
        webInfo.setVisibility(studioFrame != null ? View.VISIBLE : View.GONE);
        controls.setPadding(dp(full ? 36 : 9), dp(full ? 9 : 2), dp(full ? 36 : 9), dp(full ? 9 : 2));
        View details = root.findViewWithTag("player-details");
        if (details != null)
            details.setVisibility(!full && !controlsLocked ? View.VISIBLE : View.GONE);
        touchShield.setVisibility(controlsLocked ? View.VISIBLE : View.GONE);
        // While locked, the viewport and its children are hidden from accessibility services,
        // leaving only the shield reachable.
        viewport.setImportantForAccessibility(controlsLocked ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        lockButton.setImageResource(controlsLocked ? R.drawable.ic_lock_closed : R.drawable.ic_lock_open);
        String lockText = controlsLocked ? "Разблокировать управление" : "Заблокировать управление";
        lockButton.setContentDescription(lockText);
        lockButton.setTooltipText(lockText);
        // The status line also stays hidden when it has no text.
        status.setVisibility(controlsLocked || status.length() == 0 ? View.GONE : View.VISIBLE);
        boolean landscape = full || controlsLocked;
        stage.setLayoutParams(new LinearLayout.LayoutParams(-1, landscape ? 0 : screenPlayerHeight(), landscape ? 1 : 0));

        fullscreenButton.setImageResource(full ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen);
        String nextMode = full ? "Выйти из полноэкранного режима" : "На весь экран";
        fullscreenButton.setContentDescription(nextMode);
        fullscreenButton.setTooltipText(nextMode);
        showFullscreenControls();
    }

    /**
     * Also hides the lock button unless the controls are locked or a studio frame is shown. The
     * captured local makes the end action hide the same view that was animated. When
     * motionEnabled() is false, the view disappears at once without animating.
     */
    private void fadeControls() {
        if (!controlsLocked && studioFrame == null) lockButton.setVisibility(View.GONE);
        FrameLayout controls = this.controls;
        controls.animate().cancel();
        if (!motionEnabled()) {
            controls.setVisibility(View.GONE);
            return;
        }
        controls.animate().alpha(0f).setDuration(180)
                .withEndAction(() -> controls.setVisibility(View.GONE)).start();
    }

    /**
     * When locked, it keeps the controls hidden, syncs the shield and returns without scheduling a
     * hide. Otherwise the controls show unless a studio frame or the comparison label is visible,
     * and the lock button is hidden only in the comparison case. The fade-in starts from 0 only if
     * the controls were hidden; a partly faded view continues from its current alpha. The
     * auto-hide is rescheduled 3000 ms later.
     */
    private void showFullscreenControls() {
        if (controlsLocked) {
            controls.animate().cancel();
            controls.setVisibility(View.GONE);
            KadrPlayerUi.lockSync(touchShield);
            updateOpeningButton();
            return;
        }
        boolean studio = studioFrame != null;
        boolean showControls = !controlsLocked && !studio && compare.getVisibility() != View.VISIBLE;
        lockButton.setVisibility(!controlsLocked && !studio && !showControls ? View.GONE : View.VISIBLE);
        controls.animate().cancel();
        if (!motionEnabled()) controls.setAlpha(1f);
        if (showControls && motionEnabled() && (controls.getVisibility() != View.VISIBLE || controls.getAlpha() < 1f)) {
            if (controls.getVisibility() != View.VISIBLE) controls.setAlpha(0f);
            controls.animate().alpha(1f).setDuration(160).start();
        }
        controls.setVisibility(showControls ? View.VISIBLE : View.GONE);
        updateOpeningButton();
        ui.removeCallbacks(hideFullscreenControls);
        ui.postDelayed(hideFullscreenControls, 3000);
    }

    /**
     * Tap handling: it is ignored for a studio frame. A visible comparison is ended and the
     * controls shown; otherwise the controls are toggled.
     */
    private void toggleFullscreenControls() {
        if (studioFrame != null) return;
        if (compare.getVisibility() == View.VISIBLE) {
            ui.removeCallbacks(endComparison);
            endComparison.run();
            showFullscreenControls();
            return;
        }
        if (controls.getVisibility() == View.VISIBLE) fadeControls();
        else showFullscreenControls();
    }

    /**
     * Regaining focus in fullscreen re-hides the system bars and shows the controls again.
     */
    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus && full) {
            updateSystemBars();
            showFullscreenControls();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        fitPlayer();
    }

    /**
     * Back first unlocks, then leaves fullscreen, then closes the episode. From the detail screen
     * it goes home, other tabs fall back to the catalog, and only the catalog uses the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if ("player".equals(screen) && controlsLocked) {
            toggleLock();
            return;
        }
        if (screen.equals("player")) {
            if (full) setFull(false);
            else closeEpisode();
        } else if (screen.equals("detail")) goHome();
        else if (!screen.equals("catalog")) {
            homeTab = "catalog";
            showHome();
        } else super.onBackPressed();
    }

    /**
     * Saves the position and pauses both player kinds. The video is marked pausedByActivity only
     * if it was playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearSeekPreview();
        dragging = false;
        active = false;
        savePosition();
        KadrAutoSync.paused(MainActivity.this);
        if (studioFrame != null) studioFrame.pausePlayback();
        if (ready && video != null && video.isPlaying()) {
            pausedByActivity = true;
            video.pause();
        }
    }

    /**
     * Releases a player that has not ended but keeps playUrl and resumeAt, so onResume can rebuild
     * the stream.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (video != null && !ended && (ready || pausedByActivity)) {
            tearDownVideo();
            restartOnResume = true;
        }
    }

    /**
     * A torn-down stream is rebuilt at resumeAt, and the pausedByActivity flag is passed along;
     * otherwise a player paused here simply starts again. The flag is always cleared afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();
        KadrAutoSync.resumed(this);
        active = true;
        if (restartOnResume && !playUrl.isEmpty()) startStream(playUrl, resumeAt, pausedByActivity);
        else if (ready && video != null && pausedByActivity) {
            video.start();
        }
        pausedByActivity = false;
    }

    /**
     * Saves the position first, then stores only the release id and the episode number.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        savePosition();
        if (release != null) {
            state.putInt("release", release.title.id);
            if (episode != null)
                state.putString("episode", episode.number);
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Clearing every pending handler callback after stopPlayer keeps any posted runnable from
     * touching views after destruction.
     */
    @Override
    protected void onDestroy() {
        clearSeekPreview();
        if (previewThread != null) previewThread.quitSafely();
        stopPlayer();
        ui.removeCallbacksAndMessages(null);
        requests.shutdownNow();
        images.shutdownNow();
        KadrAutoSync.destroyed(MainActivity.this);
        super.onDestroy();
    }

    /**
     * Adds a row with a back chip and a muted title, followed by a 12 dp gap.
     */
    private void header(LinearLayout layout, String title, Runnable back) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView backButton = chip("\u2039", false, back);
        fitLabel(backButton, 24);
        backButton.setContentDescription("Назад");
        row.addView(backButton, new LinearLayout.LayoutParams(dp(44), dp(43)));
        TextView label = text(title, 15, palette.muted, true);
        label.setPadding(dp(10), 0, 0, 0);
        row.addView(label);
        layout.addView(row);
        gap(layout, 12);
    }

    /**
     * Always returns the view at once with a gradient placeholder. An empty URL stops there, and a
     * cached bitmap is set synchronously. On a miss, the download runs on the images pool, the
     * decoded bitmap is cached, and the UI update is skipped if the activity is destroyed. The
     * cache is checked only before starting, so parallel requests for the same URL each download.
     */
    private ImageView poster(String url) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{palette.tint, palette.panel}));
        if (url.isEmpty()) return view;
        Bitmap cached = posters.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
        } else {
            images.execute(() -> {
                HttpURLConnection connection = null;
                try {
                    connection = Catalog.open(url);
                    try (InputStream input = connection.getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        // A stream that cannot be decoded returns null; nothing is cached and the
                        // placeholder stays.
                        if (bitmap == null) return;
                        posters.put(url, bitmap);
                        ui.post(() -> {
                            if (isDestroyed()) return;
                            view.setImageBitmap(bitmap);
                            // The glass bar is told to refresh its backdrop after a new image
                            // appears.
                            if (glassBar != null) glassBar.updateBackdrop();
                        });
                    }
                } catch (Exception ignored) {
                    // A failed download keeps the gradient placeholder.
                } finally {
                    // Disconnects on both success and failure.
                    if (connection != null) connection.disconnect();
                }
            });
        }
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private void gap(LinearLayout layout, int height) {
        // A spacer 1 px wide with the requested height in dp.
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    private void heading(LinearLayout layout, String value) {
        layout.addView(text(value, 22, palette.ink, true));
        gap(layout, 10);
    }

    private void message(LinearLayout layout, String value) {
        TextView text = text(value, 14, palette.muted, false);
        text.setPadding(0, dp(7), 0, dp(13));
        layout.addView(text);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        // The size is in sp, the default unit of setTextSize.
        text.setTextSize(sp);
        text.setTextColor(color);
        if (bold)
            text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return text;
    }

    /**
     * Limits the label to one ellipsized line and auto-sizes it in 1 px steps. The lower bound is
     * 9 dp; the upper bound is maxsp converted to pixels, but never below 10 dp. At density 3 and
     * font scale 1, maxsp 13 gives a range of 27–39 px.
     */
    private void fitLabel(TextView text, int maxsp) {
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(1);
        text.setHorizontallyScrolling(false);
        text.setIncludeFontPadding(false);
        text.setEllipsize(TextUtils.TruncateAt.END);
        int maxPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxsp, getResources().getDisplayMetrics()));
        text.setAutoSizeTextTypeUniformWithConfiguration(dp(9), Math.max(dp(10), maxPx), 1, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * An active chip draws its text in the background colour; only a chip with an action becomes
     * focusable, press-animated and clickable.
     */
    private TextView chip(String value, boolean active, Runnable action) {
        TextView view = text(value, 13, active ? palette.bg : palette.ink, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(11), dp(7), dp(11), dp(7));
        fitLabel(view, 13);
        styleChip(view, active);
        if (action != null) {
            view.setFocusable(true);
            animatePress(view);
            view.setOnClickListener(unused -> action.run());
        }
        return view;
    }

    /*
     * Holds the app's single-activity state and builds every screen and control in code, coloured from
     * the current palette. The fields track the screen and tab, the search query, catalog paging, the
     * open release and episode, and playback. Room, interest and cloud code reach that state through
     * the small package-visible methods. An incoming link intent resets the catalog and starts a
     * search, and the first page that comes back may open a release directly. Choosing a quality goes
     * from pickQuality to the dialog, then qualityApply, then startStream. Sheet builds the bottom
     * dialogs used over the player.
     */

    /**
     * An active chip gets an accent fill, bg-coloured text and a bg ripple. An inactive one gets a
     * panel fill, a 1dp ink stroke at alpha 25 and an accent ripple.
     */
    private void styleChip(TextView view, boolean active) {
        view.setTextColor(active ? palette.bg : palette.ink);
        GradientDrawable shape = shape(active ? accent() : palette.panel, 24);
        if (!active) shape.setStroke(dp(1), withAlpha(palette.ink, 25));
        ColorStateList ripple = ColorStateList.valueOf(withAlpha(
                active ? palette.bg : accent(), 38));
        view.setBackground(new RippleDrawable(ripple, shape, null));
    }

    /**
     * The listener always returns false, so the view's own click and ripple handling still runs.
     * When motion is off it does nothing and leaves the scale alone.
     */
    private void animatePress(View button) {
        button.setOnTouchListener((view, event) -> {
            if (!motionEnabled()) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(100).start();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1f).scaleY(1f).setDuration(170)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
            return false;
        });
    }

    /**
     * Replaces only the alpha byte, and alpha is expected to be 0..255. For example,
     * withAlpha(0xFF112233, 38) gives 0x26112233.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00ffffff);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(corner(radius));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, dp(16) = 42 and dp(1) = round(2.625) = 3.
     */
    final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Whole seconds only, with negative input clamped to 0. 59999 gives "0:59", 75000 gives
     * "1:15", and 3725000 (3725 s) gives "1:02:05".
     */
    private static String format(int totalMs) {
        int seconds = Math.max(0, totalMs / 1000);
        if (seconds < 3600) return String.format(Locale.ROOT, "%d:%02d",
                seconds / 60, seconds % 60);
        return String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Each tab gets a listener that calls selectTab with its index. If homeTab matches no key,
     * selection falls back to tab 0. The catalog scroll is restored through post so it runs after
     * the new layout is in place.
     */
    private void addHomeNavigation() {
        ScrollView scroll = this.scroll;
        View.OnClickListener[] listeners = new View.OnClickListener[TAB_LABELS.length];
        int selected = 0;
        for (int i = 0; i < listeners.length; i++) {
            int tab = i;
            listeners[i] = view -> selectTab(tab);
            if (TABS[i].equals(homeTab)) selected = i;
        }
        KadrNav.mount(root, scroll, body, chromeStyle(), TAB_LABELS, TAB_ICONS,
                listeners, selected);
        slideFrom = -1;
        if (screen.equals("catalog"))
            scroll.post(() -> scroll.scrollTo(0, catalogScroll));
    }

    /**
     * Consumers read this array by position: bg, panel, ink, muted, accent, corner(29), the glass
     * flag, the labels flag (both default 1) and motion as 1 or 0. Keep that order when adding
     * entries.
     */
    private int[] chromeStyle() {
        return new int[]{palette.bg, palette.panel, palette.ink, palette.muted,
                accent(), corner(29), prefs.getInt("designGlass", 1),
                prefs.getInt("designLabels", 1), motionEnabled() ? 1 : 0};
    }

    /**
     * The rail appears only when both the search query and the filter query are empty.
     */
    private void interestRail() {
        if (query.isEmpty() && filterQuery().isEmpty())
            KadrInterests.mount(this, list, titles, chromeStyle());
    }

    /**
     * True only on the player screen with that one voice, no studio frame showing, and a non-empty
     * studioUrl that StreamCandidate does not accept.
     */
    private boolean kodikQualityAvailable() {
        return "Студийная Банда".equals(voice) && "player".equals(screen)
                && studioFrame == null && studioUrl != null && !studioUrl.isEmpty()
                && !StreamCandidate.accepts(studioUrl);
    }

    /**
     * Any runtime or linkage failure from the update UI is swallowed, so the rest of the body
     * still builds.
     */
    private void mountUpdates() {
        try {
            KadrUpdates.mount(this, body);
            KadrUpdates.resumed(this);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private void mountWatched(int animeId) {
        KadrWatched.mount(this, body, animeId, chromeStyle());
    }

    private Catalog.Episode nextAvailable() {
        if (release != null) return (Catalog.Episode) KadrNext.next(release.episodes, episode);
        return null;
    }

    /**
     * Does nothing while a room is active. With no next episode the status shows without an
     * action. Otherwise the action is always shown, but it auto-runs only when KadrNext is enabled
     * and nativeNext accepts the saved per-title voice. It is posted to ui rather than run inline.
     */
    private void offerNextAtCompletion() {
        if (KadrRoom.active(this)) return;
        Catalog.Episode next = nextAvailable();
        if (next == null) {
            playerStatus("Серия просмотрена", null);
            return;
        }
        Runnable go = KadrNext.action(this, episode, video);
        playerStatus("Следующая серия ›", go);
        if (!KadrNext.enabled(this)) return;
        int titleId = release.title.id;
        // One title id uses a different default voice from all others when no per-title voice is
        // saved.
        String fallback = titleId == Catalog.CLOVER_SEASON_TWO ? "AnimeVost" : "AniLiberty";
        String current = prefs.getString("voice/" + titleId, fallback);
        if (KadrNext.nativeNext(current, next.libria, next.vost)) ui.post(go);
    }

    private void pickQuality() {
        if (controlsLocked) return;
        KadrPlayerUi.qualityDialog(this, streams(voice), quality, chromeStyle(),
                kodikQualityAvailable());
    }

    /**
     * Returns false when the intent carries no title, leaving everything untouched. Otherwise it
     * stops playback, clears release, episode, paging and scroll, and sets the link as both query
     * and pendingLinkTitle. showHome runs before fetchPage(1), so page 1 fills a freshly built
     * home.
     */
    private boolean receiveKadrLink(Intent intent) {
        String target = KadrLink.title(intent);
        if (target == null) return false;
        stopPlayer();
        generation++;
        query = target;
        pendingLinkTitle = target;
        homeTab = "catalog";
        titles.clear();
        release = null;
        episode = null;
        catalogScroll = 0;
        page = 0;
        loaded = false;
        more = false;
        linkSearchUnfiltered = true;
        showHome();
        fetchPage(1);
        return true;
    }

    private void refreshQualityButton() {
        if (playerQuality != null)
            KadrPlayerUi.qualitySync(playerQuality, streams(voice), quality, kodikQualityAvailable());
    }

    /**
     * pendingLinkTitle is cleared before any check, so only the first page response after a link
     * can open a release. If the user has left the catalog or changed the query, the link is
     * dropped. definite returning 0 means no single match, and the list simply stays as it is.
     */
    private boolean resolveKadrLink(Catalog.Page found) {
        if (pendingLinkTitle == null) return false;
        String target = pendingLinkTitle;
        pendingLinkTitle = null;
        if (!"catalog".equals(screen) || !target.equals(query)) return false;
        int id = KadrLink.definite(target, found.titles, found.more);
        if (id == 0) return false;
        openRelease(id, "");
        return true;
    }

    /**
     * Snow needs the winter palette and winterSnow (default 1); animation also needs motion
     * enabled.
     */
    private void winterBackground() {
        boolean winter = palette == Palette.WINTER;
        WinterBackground.apply(root, winter, palette.bg,
                winter && prefs.getInt("winterSnow", 1) == 1, winter && motionEnabled());
    }

    /**
     * Only swaps the preferences reference without redrawing; cloudRefreshUi redraws history and
     * favorites afterwards.
     */
    final void cloudBindViewing(SharedPreferences store) {
        prefs = store;
    }

    final void cloudRefreshUi() {
        if ("history".equals(screen) || "favorites".equals(screen)) refreshDesign();
    }

    final void interestOpen(int titleId) {
        openRelease(titleId, "");
    }

    final ImageView interestPoster(String url) {
        return poster(url);
    }

    /**
     * Null without an episode, a release or its title, or while a studio frame is showing. The
     * source is derived from the title, the current voice and the session.
     */
    final KadrId roomIdentity() {
        if (episode == null || release == null || release.title == null
                || studioFrame != null) return null;
        int titleId = release.title.id;
        String number = episode.number;
        String source = KadrId.nativeSource(titleId, voice, kodikSession);
        return new KadrId(titleId, number, source);
    }

    /**
     * These thin wrappers let room code read and drive the player without touching private
     * members.
     */
    final int roomPosition() {
        return positionMs();
    }

    final int roomDuration() {
        return durationMs();
    }

    final boolean roomReady() {
        return ready;
    }

    final boolean roomPlaying() {
        return playing();
    }

    final void roomToggle() {
        togglePlay();
    }

    final void roomSeek(int ms) {
        seekTo(ms);
    }

    final void roomOpenInvite(int titleId, String episodeRef) {
        openRelease(titleId, episodeRef);
    }

    final void roomFriendsRefresh() {
        if ("friends".equals(screen)) showHome();
    }

    /**
     * Ignores sessions that are no longer current, so a late load cannot repaint the button for a
     * different stream.
     */
    final void kodikChoicesChanged(KadrKodik.Session loaded) {
        if (kodikSession == loaded) refreshQualityButton();
    }

    /**
     * Every guard compares against live state by identity: the activity must be active, the
     * episode ended and the screen still the player. The episode and video must be the same
     * instances, with no studio frame. A delayed callback from an earlier episode therefore cannot
     * skip ahead.
     */
    final void nextIfCurrent(Object currentEpisode, Object currentVideo) {
        if (!active || !ended || !"player".equals(screen) || episode != currentEpisode)
            return;
        if (video == null || video != currentVideo || studioFrame != null) return;
        Catalog.Episode next = nextAvailable();
        if (next != null) openEpisode(next);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        receiveKadrLink(intent);
    }

    final void openKodikQuality() {
        if (controlsLocked || !kodikQualityAvailable()) return;
        showKodikQuality();
    }

    /**
     * Kodik lists its qualities only in its own page, so the position is saved and the web player
     * comes back and stays, as the settings sheet's "Открыть в Kodik" row does.
     */
    private void showKodikQuality() {
        savePosition();
        keepWeb = true;
        startStudio();
    }

    final void qualityClick() {
        pickQuality();
    }

    /**
     * Rejected when locked or unchanged. It also requires the current URL for newQuality to equal
     * the one the dialog offered, so a dialog left open across a stream change does nothing.
     * Resume follows live playback once ready, else the pending playWhenReady. savePosition runs
     * before the switch, and resumeAt is passed as the start position.
     */
    final void qualityApply(int newQuality, Map<Integer, String> selected) {
        if (controlsLocked || newQuality == quality) return;
        String next = streams(voice).get(Integer.valueOf(newQuality));
        if (next == null || !next.equals(selected.get(Integer.valueOf(newQuality))))
            return;
        boolean resume = ready ? playing() : playWhenReady;
        savePosition();
        quality = newQuality;
        prefs.edit().putInt("quality", newQuality).apply();
        refreshQualityButton();
        startStream(next, resumeAt, resume);
    }

    /**
     * Bottom-sheet dialog: construct it with a title, call add for each choice, then show.
     */
    private final class Sheet {
        final Dialog box = new Dialog(MainActivity.this);
        final LinearLayout rows = column();

        Sheet(String title) {
            // Must run before setContentView, which comes at the end of the constructor.
            box.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.setBackground(shape(palette.bg, 26));
            rows.setPadding(dp(16), dp(10), dp(16), dp(24));
            View handle = new View(MainActivity.this);
            handle.setBackground(shape(withAlpha(palette.ink, 75), 3));
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                    dp(38), dp(4));
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            handleParams.bottomMargin = dp(10);
            rows.addView(handle, handleParams);
            LinearLayout header = new LinearLayout(MainActivity.this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(text(title, 20, palette.ink, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView close = chip("×", false, box::dismiss);
            fitLabel(close, 22);
            close.setContentDescription("Закрыть");
            header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
            rows.addView(header);
            scroll.addView(rows);
            box.setContentView(scroll);
            box.setCanceledOnTouchOutside(true);
            // Dismissal brings the player controls back, the counterpart to show cancelling their
            // hide timer.
            box.setOnDismissListener(ignored -> {
                if (screen.equals("player")) showFullscreenControls();
            });
        }

        /**
         * subtitle must not be null; an empty one skips the second line. A selected row gets an
         * accent-tinted fill (alpha 32), an accent stroke and a check mark; others get the panel
         * fill, a faint ink stroke and a chevron. A tap dismisses the sheet first, then runs the
         * action.
         */
        void add(String title, String subtitle, boolean selected, Runnable action) {
            gap(rows, 10);
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(64));
            row.setPadding(dp(16), dp(13), dp(14), dp(13));
            GradientDrawable shape = shape(selected
                    ? withAlpha(accent(), 32) : palette.panel, 18);
            shape.setStroke(dp(1), selected ? accent()
                    : withAlpha(palette.ink, 24));
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(
                    withAlpha(accent(), 50)), shape, null));
            LinearLayout info = column();
            info.addView(text(title, 16, selected ? accent() : palette.ink, true));
            if (!subtitle.isEmpty()) {
                gap(info, 4);
                info.addView(text(subtitle, 13, palette.muted, false));
            }
            row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView mark = text(selected ? "✓" : "›", 21,
                    selected ? palette.bg : palette.ink, true);
            mark.setGravity(Gravity.CENTER);
            fitLabel(mark, 21);
            mark.setBackground(shape(selected
                    ? accent() : withAlpha(palette.ink, 20), 18));
            row.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
            row.setSelected(selected);
            row.setFocusable(true);
            animatePress(row);
            row.setOnClickListener(ignored -> {
                box.dismiss();
                action.run();
            });
            rows.addView(row);
        }

        void show() {
            /* Шторка всплывает поверх плеера — пока она открыта, панель
                управления не прячется по таймеру. */
            ui.removeCallbacks(hideFullscreenControls);
            Window window = box.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0.60f);
            box.show();
            // Width is capped at 540dp or the screen width, whichever is smaller. At density 2.625
            // on a 1080px screen, dp(540) = 1418, so the sheet is 1080px wide.
            window.setLayout(Math.min(dp(540), getResources()
                    .getDisplayMetrics().widthPixels), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
