/*
 * Builds the app's settings and catalogue-filter screens by hand out of views, with every choice
 * saved to SharedPreferences under fixed keys. The design settings go through designChoices, which
 * lays out tappable chips in a grid, stores the tapped index through a callback and then calls
 * refreshDesign. The filter dialog edits local copies of the stored genre set, format, sort and
 * year, and writes them back only on apply. filterLabel and filterQuery later read those same keys
 * to build a readable summary and URL query parameters. The palette field holds the active theme
 * and supplies colors to every builder.
 */
package app.prinero;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

public final class MainActivity extends Activity {
    /**
     * ACCENTS is indexed in step with ACCENT_NAMES in designChoices; index 0 never reads it and
     * takes the palette's own accent instead.
     */
    private static final int[] ACCENTS;
    private static final String[] GENRES;
    /**
     * GENRE_IDS runs parallel to GENRES: the ids are what get stored and sent, and the names are
     * what get shown.
     */
    private static final String[] GENRE_IDS;
    private static final String[] FORMATS;
    /**
     * FORMAT_CODES and SORT_CODES run parallel to FORMATS and SORT_NAMES; index 0 of each is
     * treated as "no filter" and is never sent.
     */
    private static final String[] FORMAT_CODES;
    private static final String[] SORT_NAMES;
    private static final String[] SORT_CODES;
    private LinearLayout root;
    private LinearLayout body;
    private SharedPreferences prefs;
    private Palette palette = Palette.GRAPHITE;

    /**
     * Adds a titled grid of chips to body with one chip per label and the chip at index selected
     * marked current. A tap on any other chip passes its index to accept and then calls
     * refreshDesign. When colors is true, each chip also gets a round color swatch.
     */
    private void designChoices(String title, String[] labels, int selected, IntConsumer accept, boolean colors) {
        gap(body, 16);
        body.addView(text(title, 17, palette.ink, true));
        // Three columns only when the screen is at least 360dp wide and the font scale is at most
        // 1.2, otherwise two. For example, 7 labels in 3 columns give rows of 3, 3 and 1.
        int columns = getResources().getConfiguration().screenWidthDp >= 360
                && getResources().getConfiguration().fontScale <= 1.2f ? 3 : 2;
        for (int first = 0; first < labels.length; first += columns) {
            gap(body, 7);
            LinearLayout row = line();
            body.addView(row);
            // The last row may be short, and its chips still share the full row width through
            // weight 1.
            int visible = Math.min(columns, labels.length - first);
            for (int offset = 0; offset < visible; offset++) {
                int index = first + offset;
                boolean current = index == selected;
                TextView choice = chip(labels[index], current, () -> {
                    // Tapping the chip that is already current does nothing, so no preference is
                    // rewritten and no redraw happens.
                    if (index == selected) return;
                    accept.accept(index);
                    refreshDesign();
                });
                choice.setSelected(current);
                choice.setPadding(dp(6), 0, dp(6), 0);
                if (colors) {
                    // The ring is drawn in the background color on the current swatch and in the
                    // muted color on the others, so it marks the selection.
                    int swatch = index == 0 ? palette.accent : ACCENTS[index];
                    GradientDrawable dot = new GradientDrawable();
                    dot.setShape(GradientDrawable.OVAL);
                    dot.setColor(swatch);
                    dot.setStroke(dp(2), current ? palette.bg : palette.muted);
                    dot.setBounds(0, 0, dp(15), dp(15));
                    choice.setCompoundDrawables(dot, null, null, null);
                    choice.setCompoundDrawablePadding(dp(3));
                }
                LinearLayout.LayoutParams slotParams =
                        new LinearLayout.LayoutParams(0, dp(44), 1f);
                // Only chips after the first in a row get a left margin, which keeps the row flush
                // with both edges.
                if (offset > 0) slotParams.leftMargin = dp(6);
                row.addView(choice, slotParams);
            }
        }
    }

    /**
     * Stores the tapped index as an int under key; fallback is both the index shown when nothing
     * is stored and, in effect, the default.
     */
    private void choicePreference(String title, String key, String[] labels, int fallback) {
        designChoices(title, labels, prefs.getInt(key, fallback),
                value -> prefs.edit().putInt(key, value).apply(), false);
    }

    /**
     * Rebuilds the settings page into body: a live preview card first, then the theme, accent and
     * per-option grids, then a reset chip.
     */
    private void showSettings() {
        mountUpdates();
        LinearLayout page = body;
        heading(page, "Оформление");
        KadrCloud.entry(this, page, chromeStyle());
        KadrNext.settings(this, body, chromeStyle());
        LinearLayout preview = column();
        preview.setBackground(glass(palette.panel, 23, withAlpha(accent(), 90)));
        preview.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout previewLine = line();
        ImageView tray = new ImageView(this);
        tray.setImageResource(R.drawable.ic_play);
        tray.setColorFilter(palette.bg);
        tray.setBackground(shape(accent(), 22));
        tray.setPadding(dp(10), dp(10), dp(10), dp(10));
        previewLine.addView(tray, square(44));
        LinearLayout labels = column();
        labels.setPadding(dp(12), 0, 0, 0);
        labels.addView(text("Предпросмотр", 17, palette.ink, true));
        // The stored accent index is clamped into the ACCENT_NAMES range before lookup, so a
        // stored 9 with five names shows the fifth name and a negative value shows the first.
        labels.addView(text(palette.label + "  ·  " + ACCENT_NAMES[Math.max(0,
                        Math.min(ACCENT_NAMES.length - 1, prefs.getInt("designAccent", 0)))],
                12, palette.muted, false));
        previewLine.addView(labels);
        preview.addView(previewLine);
        gap(preview, 12);
        ProgressBar progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setProgress(58);
        progress.setProgressTintList(ColorStateList.valueOf(accent()));
        preview.addView(progress, new LinearLayout.LayoutParams(-1, dp(5)));
        body.addView(preview);
        Palette[] themes = Palette.values();
        String[] themeLabels = new String[themes.length];
        for (int index = 0; index < themes.length; index++) themeLabels[index] = themes[index].label;
        // The theme is saved by enum name under "appearance", and the grid's selected index is the
        // palette's ordinal, so labels and values follow the declaration order of Palette.
        designChoices("Тема", themeLabels, palette.ordinal(), value -> {
            palette = themes[value];
            prefs.edit().putString("appearance", palette.name()).apply();
        }, false);
        designChoices("Цвет акцента", ACCENT_NAMES, prefs.getInt("designAccent", 0),
                value -> prefs.edit().putInt("designAccent", value).apply(), true);
        choicePreference("Углы кнопок и карточек", "designCorners", new String[]
                {"Строгие", "Мягкие", "Круглые"}, 1);
        choicePreference("Нижняя панель", "designGlass", new String[]
                {"Матовая", "Стекло", "Прозрачная"}, 1);
        choicePreference("Подписи вкладок", "designLabels", new String[]
                {"Только иконки", "С подписями"}, 1);
        choicePreference("Анимации интерфейса", "designMotion", new String[]
                {"Выключены", "Включены"}, 1);
        // The snow option appears only while the winter palette is active, though its stored value
        // remains after switching away.
        if (palette == Palette.WINTER) choicePreference("Снег", "winterSnow",
                new String[]{"Выключен", "Включён"}, 1);
        gap(body, 22);
        body.addView(chip("Сбросить оформление", false, () -> {
            // Reset sets the in-memory palette to WINTER and removes every design key, so each
            // choicePreference grid falls back to its default of 1.
            palette = Palette.WINTER;
            prefs.edit().remove("appearance").remove("designAccent").remove("designCorners")
                    .remove("designGlass").remove("designLabels").remove("designMotion")
                    .remove("winterSnow").apply();
            refreshDesign();
        }), new LinearLayout.LayoutParams(-1, dp(46)));
    }

    /**
     * Colors the system status and navigation bars with the palette background.
     */
    private void themeWindow() {
        getWindow().setStatusBarColor(palette.bg);
        getWindow().setNavigationBarColor(palette.bg);
    }

    /**
     * Builds a comma-separated summary of the stored filters, with genres in GENRES order and not
     * set order. For example, two genres, format 2, year "2020" and sort 0 give "G1, G2,
     * FORMATS[2], 2020", and with no filters it returns an empty string.
     */
    private String filterLabel() {
        ArrayList<String> parts = new ArrayList<>();
        Set<String> selected = prefs.getStringSet("filterGenres", java.util.Collections.emptySet());
        for (int index = 0; index < GENRES.length; index++) if (selected.contains(GENRE_IDS[index])) parts.add(GENRES[index]);
        int format = prefs.getInt("filterFormat", 0);
        int sort = prefs.getInt("filterSort", 0);
        if (format > 0) parts.add(FORMATS[format]);
        String year = prefs.getString("filterYear", "");
        if (!year.isEmpty()) parts.add(year);
        if (sort > 0) parts.add(SORT_NAMES[sort]);
        return String.join(", ", parts);
    }

    /**
     * Builds query parameters that each begin with "&", so the result is meant to be appended
     * after an existing parameter; it is empty when no filter is set. The brackets are
     * percent-encoded as %5B and %5D.
     */
    private String filterQuery() {
        StringBuilder query = new StringBuilder();
        // A TreeSet sorts the genre ids, so the same selection always gives the same query string
        // whatever order the stored set iterates in.
        String genres = String.join(",", new java.util.TreeSet<>(
                prefs.getStringSet("filterGenres", java.util.Collections.emptySet())));
        String year = prefs.getString("filterYear", "");
        if (!genres.isEmpty()) query.append("&f%5Bgenres%5D=").append(genres);
        // One year is sent as both the start and the end of the range, which limits results to
        // that single year.
        if (!year.isEmpty())
            query.append("&f%5Byears%5D%5Bfrom_year%5D=").append(year)
                    .append("&f%5Byears%5D%5Bto_year%5D=").append(year);
        int format = prefs.getInt("filterFormat", 0);
        int sort = prefs.getInt("filterSort", 0);
        if (format > 0) query.append("&f%5Btypes%5D=").append(FORMAT_CODES[format]);
        if (sort > 0) query.append("&f%5Bsorting%5D=").append(SORT_CODES[sort]);
        return query.toString();
    }

    /** Styles a filter pill for its active or inactive state. */
    private void filterPill(TextView pill, boolean active) {
        // Active pills get accent text on the tint background with an accent border; inactive
        // pills get ink text on the panel with a faint ink border.
        pill.setSelected(active);
        pill.setTextColor(active ? accent() : palette.ink);
        pill.setBackground(glass(active ? palette.tint : palette.panel, 18,
                active ? accent() : withAlpha(palette.ink, 30)));
    }

    /**
     * Lays out option chips in rows of the given column count; tapping a chip reports it and
     * restyles every chip of the grid.
     */
    private void filterGrid(LinearLayout parent, String[] labels, int columns,
                            IntPredicate active, IntConsumer select) {
        // The array is filled as the loop runs. The click lambdas read it only when tapped, after
        // every slot is set.
        TextView[] choices = new TextView[labels.length];
        LinearLayout row = null;
        for (int index = 0; index < labels.length; index++) {
            // A new row starts at every multiple of columns, so row is never null when the first
            // pill is added.
            if (index % columns == 0) {
                row = line();
                gap(parent, 6);
                parent.addView(row);
            }
            int choice = index;
            TextView pill = chip(labels[index], false, () -> {
                select.accept(choice);
                // After select runs, every pill is restyled from active. For single-choice grids
                // this is what clears the previously chosen pill.
                for (int item = 0; item < choices.length; item++)
                    filterPill(choices[item], active.test(item));
            });
            choices[index] = pill;
            pill.setPadding(dp(6), 0, dp(6), 0);
            filterPill(pill, active.test(index));
            LinearLayout.LayoutParams slot =
                    new LinearLayout.LayoutParams(0, dp(44), 1f);
            if (index % columns != 0) slot.leftMargin = dp(6);
            row.addView(pill, slot);
        }
    }

    /** Shows the catalogue filter sheet with a genre tab and a parameters tab. */
    private void editFilters(Runnable applied) {
        // The stored set is copied because a set returned by getStringSet must not be changed.
        // Edits go to the copy and stay unsaved until apply.
        Set<String> stored = prefs.getStringSet("filterGenres", java.util.Collections.emptySet());
        java.util.Set<String> genres = new java.util.HashSet<>(stored);
        // Format and sort sit in a one-element-per-value array so the grid lambdas can change
        // them.
        int[] selected = {prefs.getInt("filterFormat", 0), prefs.getInt("filterSort", 0)};
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        LinearLayout layout = column();
        layout.setBackground(glass(palette.bg, 25, withAlpha(palette.ink, 38)));
        layout.setPadding(dp(16), dp(12), dp(16), dp(14));
        LinearLayout top = line();
        top.addView(text("Фильтры", 23, palette.ink, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView closeFilters = chip("×", false, dialog::dismiss);
        closeFilters.setContentDescription("Закрыть фильтры");
        fitLabel(closeFilters, 22);
        top.addView(closeFilters, square(44));
        layout.addView(top);
        layout.addView(text("Каталог AniLiberty", 13, palette.muted, false));
        gap(layout, 12);
        LinearLayout tabs = line();
        tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        tabs.setBackground(shape(palette.panel, 18));
        // The genre tab starts with empty text because updateGenreTab fills it in before the
        // dialog is shown.
        TextView genreTab = chip("", false, null);
        TextView paramsTab = chip("Параметры", false, null);
        tabs.addView(genreTab, new LinearLayout.LayoutParams(0, dp(44), 1f));
        tabs.addView(paramsTab, new LinearLayout.LayoutParams(0, dp(44), 1f));
        layout.addView(tabs);
        ScrollView pane = new ScrollView(this);
        LinearLayout content = column();
        LinearLayout genrePane = column();
        LinearLayout paramsPane = column();
        content.addView(genrePane);
        content.addView(paramsPane);
        pane.addView(content);
        layout.addView(pane, new LinearLayout.LayoutParams(-1, 0, 1f));

        gap(genrePane, 10);
        /* Three columns on wide screens with a normal font scale, two otherwise. */
        int genreColumns = getResources().getConfiguration().screenWidthDp >= 460
                && getResources().getConfiguration().fontScale <= 1.15f ? 3 : 2;
        // The genre tab label shows the live count of selected genres, for example "Жанры · 3", or
        // no count when none are selected.
        Runnable updateGenreTab = () -> genreTab.setText(
                genres.isEmpty() ? "Жанры" : "Жанры · " + genres.size());
        updateGenreTab.run();
        filterGrid(genrePane, GENRES, genreColumns,
                index -> genres.contains(GENRE_IDS[index]),
                index -> {
                    // Toggles the id: remove returns false when the id was absent, and only then
                    // is it added.
                    if (!genres.remove(GENRE_IDS[index])) genres.add(GENRE_IDS[index]);
                    updateGenreTab.run();
                });
        gap(paramsPane, 14);
        paramsPane.addView(text("Формат", 16, palette.ink, true));
        // The format grid reuses the genre column count, while sorting always uses two columns.
        filterGrid(paramsPane, FORMATS, genreColumns, index -> selected[0] == index,
                index -> selected[0] = index);
        gap(paramsPane, 14);
        paramsPane.addView(text("Сортировка", 16, palette.ink, true));
        filterGrid(paramsPane, SORT_NAMES, 2, index -> selected[1] == index,
                index -> selected[1] = index);
        gap(paramsPane, 14);
        paramsPane.addView(text("Год выхода", 16, palette.ink, true));
        gap(paramsPane, 6);
        EditText year = new EditText(this);
        year.setSingleLine(true);
        year.setTextSize(15);
        year.setInputType(InputType.TYPE_CLASS_NUMBER);
        year.setBackground(shape(palette.panel, 15));
        year.setPadding(dp(14), 0, dp(10), 0);
        year.setTextColor(palette.ink);
        year.setHintTextColor(palette.muted);
        year.setHint("Любой год");
        year.setText(prefs.getString("filterYear", ""));
        paramsPane.addView(year, new LinearLayout.LayoutParams(-1, dp(46)));

        // Switches between the two panes and restyles the tabs. Moving to genres hides the
        // keyboard and clears the year focus so the keyboard does not stay over the grid. Both
        // directions scroll back to the top.
        java.util.function.Consumer<Boolean> showGenres = showing -> {
            genrePane.setVisibility(showing ? View.VISIBLE : View.GONE);
            paramsPane.setVisibility(showing ? View.GONE : View.VISIBLE);
            filterPill(genreTab, showing);
            filterPill(paramsTab, !showing);
            if (showing) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(year.getWindowToken(), 0);
                year.clearFocus();
            }
            pane.scrollTo(0, 0);
        };
        genreTab.setOnClickListener(item -> showGenres.accept(true));
        paramsTab.setOnClickListener(item -> showGenres.accept(false));

        gap(layout, 12);
        LinearLayout actions = line();
        // Reset removes all four filter keys and calls applied at once, without needing Apply.
        actions.addView(chip("Сбросить", false, () -> {
            prefs.edit().remove("filterGenres").remove("filterYear").remove("filterFormat")
                    .remove("filterSort").apply();
            dialog.dismiss();
            applied.run();
        }), new LinearLayout.LayoutParams(0, dp(48), 1f));
        TextView apply = chip("Применить", true, () -> {
            String entered = year.getText().toString().trim();
            // An empty year is allowed. Otherwise it must be four digits starting with 1 or 2, so
            // "2023" passes and "23" or "3000" is rejected. The params pane is shown first so the
            // error is visible.
            if (!entered.isEmpty() && !entered.matches("[1-2][0-9]{3}")) {
                showGenres.accept(false);
                year.setError("Введи год из четырёх цифр");
                year.requestFocus();
                return;
            }
            // The genres are saved as a fresh copy, and all four values are written in one edit
            // before applied is called.
            prefs.edit().putStringSet("filterGenres", new java.util.HashSet<>(genres))
                    .putInt("filterFormat", selected[0]).putInt("filterSort", selected[1])
                    .putString("filterYear", entered).apply();
            dialog.dismiss();
            applied.run();
        });
        LinearLayout.LayoutParams applyParams =
                new LinearLayout.LayoutParams(0, dp(48), 1.45f);
        applyParams.leftMargin = dp(8);
        actions.addView(apply, applyParams);
        layout.addView(actions);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // A transparent window background lets the rounded layout background show without a
        // rectangular frame.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        // Adjust-resize shrinks the sheet when the keyboard opens, and always-hidden keeps the
        // keyboard closed when the dialog appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setDimAmount(.58f);
        dialog.show();
        // The size is set after show. Width is the smaller of 552dp and the root width, and height
        // is the smaller of 650dp and 91% of the root height; for example, at density 3 with a
        // 2000px root, 1950 versus 1820 gives 1820.
        window.setLayout(Math.min(dp(552), root.getWidth()), Math.min(dp(650), (int) (root.getHeight() * .91f)));
        // The dialog always opens on the genre tab, which also sets the first pane visibility and
        // tab styling.
        showGenres.accept(true);
    }

}
