/*
 * Builds a code-made Android screen for browsing an anime catalog, opening a title's card, and
 * listing recently watched and favorite titles. Network calls to Catalog run on a three-thread
 * pool, and each result is posted back to the main-looper handler, where all fields are read and
 * written. Two counters, loadGeneration for catalog pages and generation for the title card and
 * its alternate voices, are captured when a request starts; a posted result is applied only if its
 * counter still matches. Watch progress and favorites are JSON strings in SharedPreferences, under
 * keys that start with "recent/" and "favorite/".
 */
package app.prinero;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Every callback from the request pool comes back through this handler, so the fields below
     * are only changed on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newFixedThreadPool(3);
    private SharedPreferences prefs;
    private LinearLayout body;
    private StudioFrame studioFrame;
    TextureVideo video;
    private GlassBar glassBar;
    private LinearLayout list;
    private ScrollView scroll;

    private final List<Catalog.Title> titles = new ArrayList<>();
    private Palette palette = Palette.GRAPHITE;

    private String screen = "catalog";
    private String query = "";
    private boolean loaded;
    private boolean more;
    private int page;
    /**
     * Raised by each fetchPage call; a catalog response whose captured value no longer matches is
     * discarded.
     */
    private int loadGeneration;
    /**
     * Raised by openRelease and goHome; guards both the release response and the alternate-voice
     * response started for it.
     */
    private int generation;
    /**
     * Saved by openRelease when leaving the catalog and set to 0 by a new search.
     */
    private int catalogScroll;
    private boolean busy;
    private Catalog.Release release;
    private Catalog.Episode episode;
    private String pendingLinkTitle;
    /**
     * When true, fetchPage sends an empty genre query whatever filters are set; a new search
     * clears it.
     */
    private boolean linkSearchUnfiltered;
    private String voice = "AniLiberty";
    /**
     * Empty until fetchAlternate succeeds for the current title, and emptied again by every
     * openRelease.
     */
    private Map<String, LinkedHashMap<Integer, String>> alternates = Collections.emptyMap();
    private boolean alternatePending;
    private boolean alternateError;
    /**
     * A non-empty value makes resolvePendingVoice only refresh the voice display instead of
     * starting playback.
     */
    private String playUrl = "";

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
}
