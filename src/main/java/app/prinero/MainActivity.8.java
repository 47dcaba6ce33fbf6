/*
 * Builds the whole interface in code and runs a video player screen inside one Activity. It tracks
 * playback state in shared fields such as screen, full, controlsLocked, ready and seekTarget, and
 * these fields steer layout, back navigation and lifecycle handling. Resume positions are stored
 * in SharedPreferences as JSON, and savePosition must run before tearDownVideo because teardown
 * discards the player it reads from. Fullscreen, control locking and auto-hiding controls all end
 * in fitPlayer or showFullscreenControls. Posters load on a background pool into a byte-sized LRU
 * cache.
 */
package app.prinero;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Worker threads post results back through this main-thread handler, and onDestroy removes all
     * of its pending callbacks and messages.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    private final ExecutorService requests = Executors.newFixedThreadPool(3);

    /**
     * Poster downloads run on these four threads; shutdownNow in onDestroy interrupts any still in
     * flight.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(4);

    /**
     * The budget is counted in bytes because sizeOf returns getByteCount. A 500x750 ARGB_8888
     * poster takes 1,500,000 bytes, so about eight of them fit in 12,582,912 before the least
     * recently used one is evicted.
     */
    private final LruCache<String, Bitmap> posters = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private SharedPreferences prefs;

    private LinearLayout root;

    private FrameLayout videoLayer;

    TextureVideo video;

    private StudioFrame studioFrame;

    private TextView status;

    private LinearLayout webInfo;

    private GlassBar glassBar;

    private VideoViewport viewport;

    FrameLayout stage;

    private FrameLayout controls;

    private TextView compare;

    private TextView openingChip;

    private ImageButton fullscreenButton;

    private ImageButton lockButton;

    private FrameLayout touchShield;

    private boolean full;

    private boolean active;

    private TextView openingInline;

    private MediaPlayer preparedMedia;

    private HandlerThread previewThread;

    /**
     * Holds "catalog", "detail", "player" or another home tab; onBackPressed and fitPlayer branch
     * on this value.
     */
    private String screen = "catalog";

    private String homeTab = "catalog";

    private TextureVideo monitored;

    private Catalog.Release release;

    private Catalog.Episode episode;

    /**
     * An empty value means there is no stream to rebuild, so onResume only restarts playback when
     * this is non-empty.
     */
    private String playUrl = "";

    /**
     * Set by onStop after it tears the player down, so that onResume knows to rebuild the stream
     * from playUrl.
     */
    private boolean restartOnResume;

    /**
     * Marks a pause made by onPause rather than by the user, so onResume only restarts playback
     * that was actually running.
     */
    private boolean pausedByActivity;

    /**
     * Zero once an episode has ended, so a rebuilt stream starts from the beginning.
     */
    private int resumeAt;

    private int lastSaved;

    private long lastSavedAt;

    /**
     * -1 means no seek is pending; otherwise savePosition stores this target instead of the
     * player's current position.
     */
    private int seekTarget = -1;

    private boolean ended;

    boolean ready;

    private boolean dragging;

    private boolean original;

    boolean controlsLocked;

    boolean verticalGesture;

    private Palette palette = Palette.GRAPHITE;


    /**
     * Posted with a delay to hide feedback later, and also run directly when the feedback must
     * disappear at once.
     */
    private final Runnable hideGestureFeedback = () -> {
        if (gestureFeedback != null) gestureFeedback.setVisibility(View.GONE);
    };

    /**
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
     * Clearing the field after release makes repeated runs do nothing.
     */
    private final Runnable stopProbe = () -> {
        if (probe != null) {
            probe.release();
            probe = null;
        }
    };

    /**
     * Fades only when the window has focus, no drag or vertical gesture is in progress, playback
     * is running and the controls are visible, so paused playback keeps its controls on screen.
     */
    final Runnable hideFullscreenControls = () -> {
        boolean playing = playing();
        if (hasWindowFocus() && !dragging && !verticalGesture && playing && controls.getVisibility() == View.VISIBLE)
            fadeControls();
    };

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
}
