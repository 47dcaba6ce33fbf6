/*
 * The Kodik web player for the Студийная Банда voice. The page is loaded with JavaScript on; poll
 * reads the page's video element (position, duration, playing, ended) into the public fields, and
 * the first report of a duration seeks to resumeAt and starts playing; hasProgress is set from the
 * report after that one, so the page's 0 s before the seek is never saved. Every stream URL the
 * page loads that StreamCandidate accepts is kept, so the activity can probe it and move playback
 * to its own player.
 */
package app.prinero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
final class StudioFrame extends WebView {
    private static final String VIDEO = "var v=document.querySelector('video');";
    private static final String STATE = "(function(){" + VIDEO + "if(!v)return null;"
            + "return {t:v.currentTime,d:v.duration,p:!v.paused&&!v.ended,e:v.ended};})()";

    boolean hasProgress, playing, finished;
    int position, duration;
    private final int resumeAt;
    private boolean started, destroyed;
    private final List<String> seen = new ArrayList<>();
    private int handed;

    @SuppressLint("SetJavaScriptEnabled")
    StudioFrame(Context context, String url, int resumeAt) {
        super(context);
        this.resumeAt = resumeAt;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new WebViewClient() {
            @Override public void onLoadResource(WebView view, String resource) {
                candidate(resource);
            }
        });
        loadUrl(url);
    }

    private void candidate(String url) {
        synchronized (seen) {
            if (StreamCandidate.accepts(url) && !seen.contains(url)) seen.add(url);
        }
    }

    /** Asks the page for its state; done runs on the main thread once the fields are updated. */
    void poll(Runnable done) {
        if (destroyed) return;
        evaluateJavascript(STATE, value -> {
            if (destroyed) return;
            try {
                if (value == null || "null".equals(value)) return;
                JSONObject state = new JSONObject(value);
                double seconds = state.optDouble("t", -1), length = state.optDouble("d", -1);
                if (seconds < 0) return;
                position = (int) Math.round(seconds * 1000);
                duration = Double.isFinite(length) && length > 0 ? (int) Math.round(length * 1000) : 0;
                playing = state.optBoolean("p");
                finished = state.optBoolean("e");
                // Progress counts from the report after the seek to resumeAt was sent.
                hasProgress = started;
                if (!started && duration > 0) {
                    started = true;
                    run((resumeAt > 0 ? "v.currentTime=" + resumeAt / 1000.0 + ";" : "") + "v.play();");
                }
            } catch (Exception ignored) {
                return;
            }
            done.run();
        });
    }

    /** The next accepted stream the page loaded that was not handed out before, else null. */
    String nextCandidate() {
        synchronized (seen) {
            return handed < seen.size() ? seen.get(handed++) : null;
        }
    }

    List<String> qualitySources() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    void pausePlayback() {
        run("v.pause();");
    }

    void seekPlayback(int ms) {
        run("v.currentTime=" + ms / 1000.0 + ";");
    }

    private void run(String command) {
        if (!destroyed) evaluateJavascript("(function(){" + VIDEO + "if(v){" + command + "}})()", null);
    }

    @Override
    public void destroy() {
        destroyed = true;
        stopLoading();
        super.destroy();
    }
}
