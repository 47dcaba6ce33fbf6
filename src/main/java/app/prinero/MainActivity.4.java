/*
 * Hosts episode playback. openEpisode resets the per-episode state, picks a voice from saved
 * preferences, local media and the available streams, may start a background lookup of a studio
 * link, then calls buildPlayer to rebuild the screen and startPreferred to begin playback.
 * Background work runs on the request pool and hands its results back through the main-thread
 * handler, where acceptStudio drops any result that arrives after the episode or screen has
 * changed. Dragging the seek bar shows a frame preview card run on its own HandlerThread, and
 * clearSeekPreview tears the card down when the drag ends.
 */
package app.prinero;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Background tasks post their results through this main-looper handler so that all view and
     * state changes happen on the UI thread; the delayed hide of the controls is scheduled and
     * cancelled here too.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Up to three background requests run at once; fetchStudio submits its network lookup here.
     */
    private final ExecutorService requests = Executors.newFixedThreadPool(3);

    private SharedPreferences prefs;
    private LinearLayout root, body, playerInfo, webInfo;
    private TextView status;
    private Palette palette = Palette.GRAPHITE;
    private Catalog.Release release;
    private Catalog.Episode episode;
    /**
     * openEpisode sets this to "player", and acceptStudio checks it so a late studio result is
     * dropped once the user has left the player.
     */
    private String screen = "catalog";

    TextureVideo video;
    FrameLayout stage;
    private VideoViewport viewport;
    private FrameLayout videoLayer, controls, touchShield, previewCard;
    private ImageButton playButton, lockButton, fullscreenButton;
    private SeekBar seek;
    private TextView time, total, openingInline, openingChip, compare,
            gestureFeedback, playerQuality;
    private SeekPreview seekPreview;
    private HandlerThread previewThread;
    private StudioFrame studioFrame;
    private KadrKodik.Session kodikSession;
    boolean ready, controlsLocked;
    private boolean full, alternatePending, dragging, ended,
            original, keepWeb, manualOpeningSkipped, autoOpeningHandled, studioPending, studioError;
    /**
     * Voice names double as selection keys: "Моё видео" means the locally resolved file in ownUrl,
     * and "Студийная Банда" means the link in studioUrl.
     */
    private String voice = "AniLiberty", playUrl = "", ownUrl = "", studioUrl = "";
    /**
     * seekTarget of -1 means no pending seek; openEpisode resets it to -1 along with the resume
     * values.
     */
    private int resumeAt, lastSaved, seekTarget = -1;
    /**
     * Reused buffers for getLocationInWindow, so a drag does not allocate new arrays on every
     * progress event.
     */
    private final int[] previewStageLocation = new int[2], previewSeekLocation = new int[2];

    /** Hides the overlay controls while playback runs and nothing is being touched. */
    final Runnable hideFullscreenControls = () -> {
        boolean playing = playing();
        // The runnable can fire long after it was posted, so it checks focus, drag, vertical
        // gesture, playback and visibility again at run time instead of hiding blindly.
        if (hasWindowFocus() && !dragging && !verticalGesture && playing
                && controls.getVisibility() == View.VISIBLE) fadeControls();
    };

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
        // The title with id -4058 defaults to AnimeVost rather than AniLiberty, and it is also the
        // only title that triggers the studio lookup below.
        String fallback = release.title.id == -4058 ? "AnimeVost" : "AniLiberty";
        String remembered = prefs.getString("voice/" + release.title.id, fallback);
        voice = KadrFriends.preferred(this, release.title.id, value.number, remembered);
        String localPath = prefs.getString("media/" + positionKey(value), "");
        ownUrl = KadrFriends.local(this, release.title.id, value.number, localPath);
        // The local file wins only if a path resolved to a non-empty URL and the per-episode
        // "use/" flag is set.
        boolean preferLocal = !ownUrl.isEmpty() && prefs.getBoolean("use/" + positionKey(episode), false);
        keepWeb = false; kodikSession = null; studioPending = release.title.id == -4058;
        studioUrl = value.number; studioError = false;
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
}
