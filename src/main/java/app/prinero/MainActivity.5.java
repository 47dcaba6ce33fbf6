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
package app.prinero;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Main-thread handler; the error listener uses it to defer a switch to the studio frame until
     * the current callback has returned.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private Palette palette = Palette.GRAPHITE;
    private FrameLayout videoLayer;
    TextureVideo video;
    private StudioFrame studioFrame;
    /**
     * The MediaPlayer handed to the prepared callback; cleared when the surface is about to
     * release it, so it is only set while ready is true.
     */
    private MediaPlayer preparedMedia;
    private LinearLayout playerInfo;
    private Catalog.Release release;
    private String ownUrl = "";
    private String studioUrl = "";
    private String voice = "AniLiberty";
    private int quality;
    private Catalog.Episode episode;
    private boolean active;
    /**
     * True only between the prepared callback and a surface release or error; completion events
     * and position saving on error depend on it.
     */
    boolean ready;
    private boolean restartOnResume;
    /**
     * Set when preparation finishes while the activity is inactive but playback was wanted,
     * marking a start that was held back.
     */
    private boolean pausedByActivity;
    private boolean keepWeb;
    private boolean ended;
    private String playUrl = "";
    private TextView voiceButton;
    private TextView pictureButton;
    /**
     * Zero means no upscaling, which forces direct display in useDirectDisplay whatever the
     * preference says.
     */
    private int upscaleHeight;
    private boolean playWhenReady;
    /**
     * Position to resume from, in the same units as surface.getDuration(); the prepared callback
     * clamps it against that duration.
     */
    private int resumeAt;
    private SeekBar seek;
    private ImageButton playButton;
    private TextView time;
    /**
     * -1 means no seek is in flight; the seek-complete listener and every new stream reset it.
     */
    private int seekTarget = -1;
    /**
     * Only changes which message is shown when the current voice has no sources.
     */
    private boolean alternatePending;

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

}
