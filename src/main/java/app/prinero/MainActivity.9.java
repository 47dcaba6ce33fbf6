/*
 * Holds the app's single-activity state and builds every screen and control in code, coloured from
 * the current palette. The fields track the screen and tab, the search query, catalog paging, the
 * open release and episode, and playback. Room, interest and cloud code reach that state through
 * the small package-visible methods. An incoming link intent resets the catalog and starts a
 * search, and the first page that comes back may open a release directly. Choosing a quality goes
 * from pickQuality to the dialog, then qualityApply, then startStream. Sheet builds the bottom
 * dialogs used over the player.
 */
package app.prinero;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * Screen keys for the bottom navigation; index i lines up with TAB_ICONS[i] and with the
     * listener built for that tab, and homeTab is matched against these strings.
     */
    private static final String[] TABS = {"catalog", "history", "favorites", "settings", "friends"};
    private static final int[] TAB_ICONS = {R.drawable.ic_catalog, R.drawable.ic_history,
            R.drawable.ic_favorites, R.drawable.ic_settings, app.prinero.winter.R.drawable.ic_friends};
    private SharedPreferences prefs;
    private LinearLayout root;
    private ScrollView scroll;
    private LinearLayout body;
    private LinearLayout list;
    private int slideFrom = -1;

    private String screen = "catalog";
    private String homeTab = "catalog";
    private String query = "";
    private String voice = "AniLiberty";
    private String pendingLinkTitle;
    private boolean linkSearchUnfiltered;
    private int catalogScroll;
    boolean ready;
    private boolean playWhenReady;
    private int quality;
    private Catalog.Release release;
    private Catalog.Episode episode;
    private KadrKodik.Session kodikSession;
    private boolean active;
    boolean controlsLocked;
    private boolean ended;
    /**
     * receiveKadrLink increments this whenever it throws away the current catalog state.
     */
    private int generation;
    private boolean loaded;
    private boolean more;
    private int page;
    private TextView playerQuality;
    private int resumeAt;
    private StudioFrame studioFrame;
    private String studioUrl = "";
    TextureVideo video;
    final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Catalog.Title> titles = new ArrayList<>();
    private Palette palette = Palette.GRAPHITE;

    /**
     * Controls fade only when the window has focus, no seek drag or vertical gesture is running,
     * playback is running and the controls are still visible. Sheet.show removes this callback, so
     * an open sheet keeps the controls up.
     */
    final Runnable hideFullscreenControls = () -> {
        boolean playing = playing();
        if (hasWindowFocus() && !dragging && !verticalGesture && playing
                && controls.getVisibility() == View.VISIBLE) fadeControls();
    };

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

    private void mountWatched(int viewMode) {
        KadrWatched.mount(this, body, viewMode, chromeStyle());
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
        String fallback = titleId == -4058 ? "AnimeVost" : "AniLiberty";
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
