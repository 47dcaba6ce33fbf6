/*
 * A TextureView that owns one MediaPlayer. setVideoURI prepares at once; the picture is attached
 * when the view's surface becomes available, so playback never waits for it. The size of the video
 * drives heightPx and aspect, and every frame that reaches the view is counted for consumeFrame.
 *
 * Stand-in: the Anime4K CNN path needs the GPU shader renderer, which is not rebuilt here. With no
 * GPU renderer, availableCNN() and processed() report false, and the player takes its own plain
 * scaling path ("GPU недоступен · обычное масштабирование").
 */
package app.prinero;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

final class TextureVideo extends TextureView implements TextureView.SurfaceTextureListener {
    private final boolean direct;
    private MediaPlayer player;
    private Surface surface;
    private MediaPlayer.OnPreparedListener prepared;
    private MediaPlayer.OnErrorListener error;
    private MediaPlayer.OnCompletionListener completion;
    private Runnable sizeChanged, beforeSurfaceRelease;
    private int videoWidth, videoHeight, frames, consumed;
    private boolean cnn;

    TextureVideo(Context context, boolean direct) {
        super(context);
        this.direct = direct;
        setSurfaceTextureListener(this);
    }

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { prepared = listener; }
    void setOnErrorListener(MediaPlayer.OnErrorListener listener) { error = listener; }
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) { completion = listener; }
    void setSizeChanged(Runnable action) { sizeChanged = action; }
    void setBeforeSurfaceRelease(Runnable action) { beforeSurfaceRelease = action; }

    void setVideoURI(Uri uri) {
        stopPlayback();
        MediaPlayer media = new MediaPlayer();
        player = media;
        media.setOnPreparedListener(mp -> {
            if (player != mp) return;
            size(mp.getVideoWidth(), mp.getVideoHeight());
            if (prepared != null) prepared.onPrepared(mp);
        });
        media.setOnErrorListener((mp, what, extra) -> player != mp || error == null || error.onError(mp, what, extra));
        media.setOnCompletionListener(mp -> {
            if (player == mp && completion != null) completion.onCompletion(mp);
        });
        media.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (player == mp) size(width, height);
        });
        try {
            if (surface != null) media.setSurface(surface);
            media.setDataSource(getContext(), uri);
            media.prepareAsync();
        } catch (Exception failed) {
            post(() -> {
                if (player == media && error != null) error.onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            });
        }
    }

    private void size(int width, int height) {
        if (width == videoWidth && height == videoHeight) return;
        videoWidth = width;
        videoHeight = height;
        if (sizeChanged != null) sizeChanged.run();
    }

    void start() { if (player != null) player.start(); }
    void pause() { if (player != null) player.pause(); }
    boolean isPlaying() { return player != null && player.isPlaying(); }
    int getDuration() { return player == null ? 0 : player.getDuration(); }
    int getCurrentPosition() { return player == null ? 0 : player.getCurrentPosition(); }

    void stopPlayback() {
        MediaPlayer media = player;
        player = null;
        if (media != null) media.release();
    }

    int heightPx() { return videoHeight; }

    double aspect() { return videoWidth > 0 && videoHeight > 0 ? (double) videoWidth / videoHeight : 16 / 9d; }

    /** True when a frame reached the view since the last call. */
    boolean consumeFrame() {
        boolean fresh = frames != consumed;
        consumed = frames;
        return fresh;
    }

    /**
     * Takes the picture settings; the strength only matters to the CNN renderer, and with no GPU
     * renderer nothing changes on screen.
     */
    void configure(boolean cnn, int sharpness) {
        this.cnn = cnn && !direct;
    }

    boolean availableCNN() { return false; }

    boolean processed() { return availableCNN() && cnn; }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (beforeSurfaceRelease != null) beforeSurfaceRelease.run();
        stopPlayback();
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) { frames++; }
}
