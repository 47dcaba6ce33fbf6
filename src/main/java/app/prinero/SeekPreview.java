/*
 * The frame preview over the seek bar: a second, silent MediaPlayer on the episode's source, driven
 * on the preview thread's looper. show moves the card and seeks the preview, and rapid calls
 * collapse into the latest one; the placeholder hides once a frame has reached the texture.
 * close releases the player and drops any pending work.
 */
package app.prinero;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Player, surface, prepared and pending are changed only by tasks on worker, and MediaPlayer sends
 * its prepared callback to the looper of the thread that created it, so setup, seeks and release
 * run one at a time. A surface comes either from the texture at construction or later through
 * onSurfaceTextureAvailable, and a seek waits until preparation ends.
 */
final class SeekPreview implements TextureView.SurfaceTextureListener {
    /**
     * Tags seek tasks so removeCallbacksAndMessages(SEEK) drops only those, leaving setup and
     * release tasks queued.
     */
    private static final Object SEEK = new Object();
    private final MainActivity activity;
    private final FrameLayout card;
    private final TextView placeholder, label;
    private final Handler worker;
    private MediaPlayer player;
    private Surface surface;
    private boolean prepared, closed;
    /**
     * Newest requested position in milliseconds; -1 means none yet, so finishing preparation
     * before any show call seeks nowhere.
     */
    private int pending = -1;

    SeekPreview(MainActivity activity, String source, FrameLayout card, TextureView texture,
            TextView placeholder, TextView label, Looper looper) {
        this.activity = activity;
        this.card = card;
        this.placeholder = placeholder;
        this.label = label;
        worker = new Handler(looper);
        texture.setSurfaceTextureListener(this);
        SurfaceTexture available = texture.getSurfaceTexture();
        worker.post(() -> {
            MediaPlayer media = new MediaPlayer();
            player = media;
            try {
                media.setVolume(0f, 0f);
                media.setOnPreparedListener(mp -> {
                    // Ignores a player that release has already dropped.
                    if (player != mp) return;
                    prepared = true;
                    // Applies the position that show asked for while the player was still
                    // preparing.
                    if (pending >= 0) seek(pending);
                });
                // Returning true marks the error as handled, so no completion callback follows.
                media.setOnErrorListener((mp, what, extra) -> true);
                // A texture ready before the listener was set gets no availability callback, so it
                // is attached here.
                if (available != null) attach(available);
                media.setDataSource(source);
                media.prepareAsync();
            } catch (Exception ignored) {
                release();
            }
        });
    }

    void show(int ms, String text, float left) {
        card.setX(left);
        label.setText(text);
        // Only the newest position is kept: earlier seeks still queued are dropped.
        worker.removeCallbacksAndMessages(SEEK);
        worker.postAtTime(() -> {
            pending = ms;
            if (prepared) seek(ms);
        }, SEEK, android.os.SystemClock.uptimeMillis());
    }

    private void seek(int ms) {
        try {
            player.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        } catch (RuntimeException ignored) {}
    }

    void close() {
        closed = true;
        // Queued setup and seeks are dropped first, so none of them runs after release.
        worker.removeCallbacksAndMessages(null);
        worker.post(this::release);
    }

    private void release() {
        if (player != null) player.release();
        player = null;
        prepared = false;
        if (surface != null) surface.release();
        surface = null;
    }

    private void attach(SurfaceTexture texture) {
        surface = new Surface(texture);
        // With no player yet, the setup task attaches this surface later.
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        worker.post(() -> attach(texture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        worker.post(this::release);
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        activity.ui.post(() -> {
            if (!closed) placeholder.setVisibility(View.GONE);
        });
    }
}
