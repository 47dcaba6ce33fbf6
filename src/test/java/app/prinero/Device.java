/*
 * Plays the device around MainActivity under Robolectric, as the launcher and a user would: a
 * validated network, the decoder's media info for the stand-in's streams, the main looper turned
 * while the app's worker threads answer, and taps on what the screen shows.
 */
package app.prinero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Holds one activity controller and its activity; static helpers reset and prepare process-wide
 * state before a start, and instance helpers search the activity's window and any showing dialogs,
 * driving the main looper between steps.
 */
final class Device {
    /** Every stand-in episode runs 24 minutes, as the device's decoder would report. */
    static final int EPISODE_MS = 24 * 60_000;
    /**
     * Kept so a test can run the rest of the lifecycle itself, as HomeTest does with pause, stop
     * and destroy before starting a second Device.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Static state, network capabilities and decoder info are all set before setup(), so whatever
     * the activity reads while it is created, started and resumed already sees them.
     */
    static Device start(String link) {
        fresh();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever network the shadow reports as active, so the
        // app sees it as having internet access and as validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
        decodes(EPISODE_MS);
        Device device = new Device();
        // A null link gives the plain launcher intent; any other string becomes an ACTION_VIEW
        // intent carrying the parsed URI.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        device.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        device.activity = device.controller.get();
        return device;
    }

    /** Each test is a new process: the app's static state starts over. */
    static void fresh() {
        // Fields are set by name through reflection, so renaming any of them in the app classes
        // makes this throw at the start of every test.
        ReflectionHelpers.setStaticField(KadrAutoSync.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(KadrRoom.class, "current", null);
        ReflectionHelpers.setStaticField(KadrUpdates.class, "checking", false);
        ReflectionHelpers.setStaticField(KadrUpdates.class, "downloading", false);
        ReflectionHelpers.setStaticField(KadrUpdates.class, "retryAt", 0L);
        ReflectionHelpers.setStaticField(KadrUpdates.class, "current", null);
        ReflectionHelpers.setStaticField(KadrInterests.class, "catalogAt", 0L);
        ReflectionHelpers.setStaticField(KadrInterests.class, "loading", false);
        // Set directly because the field is reachable from this package; the two maps below are
        // cleared in place rather than replaced.
        KadrFriends.pending = null;
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(KadrFriends.class, "NUMBERS")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(KadrFriends.class, "ATTEMPTS")).clear();
    }

    /** The decoder prepares every stream at once with this length. */
    static void decodes(int durationMs) {
        // The provider ignores its source, so every URL gets the same length, and the second
        // argument of 0 is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Every stream decodes as a 1280x720 picture.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Written onto private fields of the shadow by name, because the create listener runs
            // before the app can ask for the video size.
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
        });
    }

    /** Turns the main looper, letting the clock run, until the condition holds. */
    void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, separate from the looper's clock: each pass advances
        // the looper by 50 ms and sleeps 20 ms for real so worker threads can answer. Twenty
        // seconds therefore allow at most about 1000 passes, roughly 50 s of looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // The failure message lists every visible text, so a timeout shows what the screen
            // held instead.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + "; screen: " + texts());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Once the condition holds, one more idle runs whatever is already due, so callers act on
        // a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
    }

    /** The roots on screen: the activity and any dialog still showing, topmost last. */
    List<View> roots() {
        // The decor view comes first, then each dialog that is still showing, in the order
        // ShadowDialog lists them.
        List<View> out = new ArrayList<>();
        out.add(activity.getWindow().getDecorView());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) out.add(dialog.getWindow().getDecorView());
        return out;
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts come out in depth-first order, which is what HomeTest relies on when it compares
        // indexOf positions to check what sits above what.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The topmost visible view whose text or description contains text. */
    View find(String text) {
        List<View> roots = roots();
        // Scanning from the last root means a showing dialog is searched before the activity
        // beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // EditText is left out so typed input never matches. Labels match anywhere in their text,
        // but descriptions only by prefix: "Не интересно: " finds a view described as "Не
        // интересно: " followed by a title.
        CharSequence label = view instanceof TextView && !(view instanceof android.widget.EditText) ? ((TextView) view).getText() : null;
        CharSequence description = view.getContentDescription();
        if (label != null && label.toString().contains(text) || description != null && description.toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view showing text, or the nearest clickable parent of it. */
    void tap(String text) {
        // Waiting first turns a missing label into a timeout that lists the screen, rather than a
        // null dereference below.
        waitForText(text);
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Idling after the click runs the work the click posted before the next step looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String hint, String value) {
        waitFor("field " + hint, () -> field(hint) != null);
        // No looper idle follows, so listeners posted by the text change run only at the next wait
        // or tap.
        field(hint).setText(value);
    }

    /**
     * Unlike find, roots are searched bottom-first and visibility is not checked.
     */
    TextView field(String hint) {
        for (View root : roots()) {
            TextView found = field(root, hint);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView field(View view, String hint) {
        // A view with no hint compares as the string "null".
        if (view instanceof android.widget.EditText && hint.equals(String.valueOf(((TextView) view).getHint()))) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    void screenshot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws if the window has not been
        // measured and either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** Opens a title from the catalogue and one of its episodes, and waits until it plays. */
    void play(String title, String episodeRow) {
        // The catalogue must have loaded before a title can be tapped.
        waitForText("Показать ещё");
        tap(title);
        tap(episodeRow);
        waitFor("playback", () -> activity.roomPlaying());
    }

    /** Lets playback run until the position reaches ms. */
    void playTo(int ms) {
        // The position can only move while waitFor keeps advancing the looper clock.
        waitFor("position " + ms, () -> activity.roomPosition() >= ms);
    }

    /** The first view of that type on screen. */
    <T extends View> T view(Class<T> type) {
        for (View root : roots()) {
            T found = view(root, type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The root itself is checked first, then children depth-first, with no visibility check.
     */
    private static <T extends View> T view(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = view(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    android.content.SharedPreferences prefs() {
        // Reads the same preferences the app writes through KadrCloud.viewing, so tests can assert
        // on stored settings.
        return KadrCloud.viewing(activity);
    }

    /** Runs the steps while both AniLiberty hosts answer 503. */
    static void catalogueDown(Runnable steps) throws Exception {
        stub("aniliberty.top", "/admin/catalogue-down", true);
        try {
            steps.run();
        } finally {
            stub("aniliberty.top", "/admin/catalogue-down", false);
        }
    }

    /** Flips one of the stand-in's switches (see stubs/Server.java). */
    static void stub(String host, String path, boolean on) throws Exception {
        // Sends "1" or "0" in a POST to the path on the named host; any status other than 200
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write((on ? "1" : "0").getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) throw new AssertionError("stub " + path);
    }

    /** The player that the open episode's TextureVideo drives. */
    MediaPlayer player() {
        // Read from a private field of activity.video by name.
        return ReflectionHelpers.getField(activity.video, "player");
    }

    static DataSource source(String url) {
        // Wraps the URL in the key type ShadowMediaPlayer uses to look up media info.
        return DataSource.toDataSource(url);
    }
}
