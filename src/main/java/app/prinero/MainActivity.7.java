/*
 * Runs the player screen's source, voice, upscaling, opening-skip and transport controls, playing
 * through either a TextureVideo backed by a MediaPlayer or a StudioFrame. Position, duration and
 * playing state come from studioFrame when it is set and from the video otherwise, and a pending
 * seekTarget overrides the reported position. Sheet choices are written to SharedPreferences under
 * keys built from positionKey(episode) or the release id, then startPreferred or startStream
 * rebuild playback. refreshPlayer copies the derived state into the seek bar, labels, play button
 * and opening buttons, and checkOutput watches processed output for frames that stop arriving.
 */
package app.prinero;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Collections;
import java.util.Map;

public final class MainActivity extends Activity {
    private boolean active;
    private boolean alternateError;
    private boolean alternatePending;
    private boolean autoOpeningHandled;
    private TextView compare;
    private FrameLayout controls;
    boolean controlsLocked;
    private boolean dragging;
    private boolean ended;
    private Catalog.Episode episode;
    private int generation;
    private boolean keepWeb;
    private KadrKodik.Session kodikSession;
    /**
     * Playback position at which frame watching of monitored last started; checkOutput measures
     * elapsed playback from it.
     */
    private int lastFramePosition;
    private boolean manualOpeningSkipped;
    /**
     * Video whose frames are being watched; setting it to null makes the next checkOutput call
     * start a fresh baseline.
     */
    private TextureVideo monitored;
    private TextView openingChip;
    private TextView openingInline;
    private String pendingFileKey;
    private ImageButton playButton;
    private boolean playWhenReady;
    private SharedPreferences prefs;
    private MediaPlayer preparedMedia;
    private int quality;
    boolean ready;
    private Catalog.Release release;
    private int resumeAt;
    private SeekBar seek;
    private TextView status;
    private boolean studioError;
    private StudioFrame studioFrame;
    private boolean studioPending;
    private TextView time;
    private TextView total;
    private int upscaleHeight;
    TextureVideo video;
    private Palette palette = Palette.GRAPHITE;
    private String ownUrl = "";
    private String studioUrl = "";
    private String screen = "catalog";
    private String voice = "AniLiberty";
    /**
     * -1 means no seek is pending; any other value is reported by positionMs instead of the player
     * position.
     */
    private int seekTarget = -1;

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
}
