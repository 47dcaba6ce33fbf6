/*
 * Builds a recommendation panel that suggests catalog titles sharing genres with the user's
 * favorite and recently viewed titles. Seeds come from "favorite/" and "recent/" entries of the
 * viewing preferences, and their genre tags come from a per-id tag cache that remember fills, or
 * else from matching catalog titles. rank turns the seeds into a weighted genre profile, subtracts
 * penalties for dismissed titles and scores every other title. mount draws a Rail at once;
 * fetchMore then loads up to three browse pages on one background thread and redraws every waiting
 * rail on the UI thread. All rails share the static catalog, catalogAt, loading and waiters
 * fields.
 */
package app.prinero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KadrInterests {
    /**
     * MAX_VISIBLE caps the rows drawn and is also the match count at which fetchMore stops
     * fetching; MAX_SEEDS caps the distinct seeds used for the profile and the cached tag lists
     * loaded per rail.
     */
    private static final int MAX_VISIBLE = 4, MAX_SEEDS = 24;
    /**
     * TTL is 15 minutes, how long a fetched catalog is reused before another fetch; DAY turns a
     * millisecond age into whole days.
     */
    private static final long TTL = 15L * 60_000L, DAY = 86_400_000L;
    /**
     * A single thread runs catalog fetches off the UI thread, one after another.
     */
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor();
    /**
     * Rails waiting for the fetch in flight; weak references let a discarded rail be collected,
     * and the list is cleared after each fetch completes.
     */
    private static final List<WeakReference<Rail>> waiters = new ArrayList<>();
    /**
     * Shared catalog from the last fetch; it is replaced only by a non-empty result, so a failed
     * fetch keeps the previous titles.
     */
    private static List<Catalog.Title> catalog = new ArrayList<>();
    /**
     * Set when a fetch completes even if it returned nothing, so an empty result also waits out
     * TTL before a retry; 0 means no fetch has finished yet.
     */
    private static long catalogAt = 0;
    /**
     * True while a fetch is running, so later rails only join waiters instead of starting another.
     */
    private static boolean loading = false;

    /**
     * Reads "genres" and then "genre", each either as an array of objects or strings or as a
     * delimited string; the LinkedHashSet keeps first-seen order and drops exact repeats, so
     * "Драма, Комедия/Драма" yields [Драма, Комедия].
     */
    static String[] tags(JSONObject source) {
        Set<String> result = new LinkedHashSet<>();
        if (source == null) return new String[0];
        for (String key : new String[] {"genres", "genre"}) {
            JSONArray values = source.optJSONArray(key);
            // Only the first 36 array elements are read.
            if (values != null) for (int i = 0; i < Math.min(36, values.length()); i++) {
                JSONObject value = values.optJSONObject(i);
                // Object elements give their "name", falling back to "title"; plain elements are
                // read as strings.
                addTag(result, value != null ? value.optString("name", value.optString("title", "")) : values.optString(i, ""));
            } else {
                String value = source.optString(key, "");
                // Strings of 1500 characters or more, or starting with "{", are skipped rather
                // than split.
                if (value.length() < 1500 && !value.startsWith("{"))
                    for (String tag : value.split("[,;/|]")) addTag(result, tag);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Strips anything shaped like an HTML tag, trims and collapses whitespace, then rejects empty
     * tags, tags over 60 characters and the literal "null" in any case.
     */
    private static void addTag(Set<String> target, String value) {
        String tag = value.replaceAll("<[^>]+>", "").trim().replaceAll("\\s+", " ");
        if (!tag.isEmpty() && tag.length() <= 60 && !tag.equalsIgnoreCase("null")) target.add(tag);
    }

    /**
     * Cache mapping a title id as a string to a JSON array of its genre tags.
     */
    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences("kadrInterestGenres", Context.MODE_PRIVATE);
    }

    /**
     * Stores a title's tags so a later Rail can find genres for a seed even when that title is
     * missing from the catalog.
     */
    static void remember(Context context, Catalog.Title title) {
        if (title == null || title.interestTags == null || title.interestTags.length == 0 || title.id == 0) return;
        SharedPreferences preferences = cache(context);
        String key = String.valueOf(title.id), value = new JSONArray(Arrays.asList(title.interestTags)).toString();
        // An identical stored value returns without writing.
        if (value.equals(preferences.getString(key, null))) return;
        SharedPreferences.Editor editor = preferences.edit();
        // Cache is full: evict up to 40 entries that no favorite or recent title still refers to
        if (preferences.getAll().size() >= 400 && !preferences.contains(key)) {
            // Eviction only runs when a new key would join 400 or more entries; replacing an
            // existing key never evicts, and which stale keys go depends on HashSet iteration
            // order.
            Set<String> removable = new HashSet<>(preferences.getAll().keySet());
            for (String savedKey : KadrCloud.viewing(context).getAll().keySet())
                if (savedKey.startsWith("favorite/") || savedKey.startsWith("recent/"))
                    removable.remove(savedKey.substring(savedKey.indexOf('/') + 1));
            int removed = 0;
            for (String stale : removable) {
                // The post-increment check lets exactly 40 removals happen before the loop stops.
                if (removed++ >= 40) break;
                editor.remove(stale);
            }
        }
        // Evictions and the new entry are committed together in one apply.
        editor.putString(key, value).apply();
    }

    /**
     * Dismissed titles keyed by id, each value a JSON object with the title's name and tags.
     */
    private static SharedPreferences feedback(Context context) {
        return context.getSharedPreferences("kadrRecommendationFeedback", Context.MODE_PRIVATE);
    }

    /**
     * A JSONException is swallowed, in which case nothing is recorded.
     */
    private static void hide(Context context, Catalog.Title title) {
        try {
            JSONObject value = new JSONObject().put("name", title.name).put("tags",
                    new JSONArray(Arrays.asList(title.interestTags)));
            feedback(context).edit().putString(String.valueOf(title.id), value.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Entries whose value is not a string, does not parse, or whose key is not an integer are
     * skipped; tags are capped at 36 and a missing "tags" array gives none.
     */
    private static Map<Integer, Dismissal> dismissed(Context context) {
        Map<Integer, Dismissal> result = new HashMap<>();
        for (Map.Entry<String, ?> item : feedback(context).getAll().entrySet()) {
            if (!(item.getValue() instanceof String)) continue;
            try {
                JSONObject value = new JSONObject((String) item.getValue());
                JSONArray array = value.optJSONArray("tags");
                String[] tags = new String[array == null ? 0 : Math.min(array.length(), 36)];
                for (int i = 0; i < tags.length; i++) tags[i] = array.optString(i, "");
                result.put(Integer.parseInt(item.getKey()), new Dismissal(value.optString("name"), tags));
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Keeps favorite and recent entries with a non-zero id, sorted favorites first and then newest
     * "updated"; one title can appear both ways, and rank counts its id once.
     */
    private static List<Seed> seeds(Context context) {
        List<Seed> result = new ArrayList<>();
        for (Map.Entry<String, ?> item : KadrCloud.viewing(context).getAll().entrySet()) {
            boolean favorite = item.getKey().startsWith("favorite/");
            if (!(item.getValue() instanceof String) || (!favorite && !item.getKey().startsWith("recent/"))) continue;
            try {
                JSONObject value = new JSONObject((String) item.getValue());
                int id = value.optInt("id");
                if (id != 0) result.add(new Seed(id, value.optString("name"), value.optLong("updated"), favorite));
            } catch (Exception ignored) {}
        }
        result.sort((first, second) -> {
            int byFavorite = Boolean.compare(second.favorite, first.favorite);
            return byFavorite != 0 ? byFavorite : Long.compare(second.updated, first.updated);
        });
        return result;
    }

    private static String normalize(String value) {
        // Lowercases with the root locale, folds ё to е and turns every run of non-letters and
        // non-digits into one space, so "Sci-Fi!" becomes "sci fi"; null gives "".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    static List<Hit> rank(List<Seed> seeds, List<Catalog.Title> catalog, Map<Integer, String[]> saved, long now) {
        return rank(seeds, catalog, saved, Collections.emptyMap(), now);
    }

    static List<Hit> rank(List<Seed> seeds, List<Catalog.Title> catalog, Map<Integer, String[]> saved,
                          Map<Integer, Dismissal> dismissals, long now) {
        Map<Integer, Catalog.Title> byId = new LinkedHashMap<>();
        Map<String, Catalog.Title> byName = new LinkedHashMap<>();
        List<Hit> result = new ArrayList<>();
        // The first title for an id wins; draw lists the rail's own titles before the shared
        // catalog, so those take precedence.
        for (Catalog.Title title : catalog) if (title != null && title.id != 0 && title.name != null && !title.name.trim().isEmpty()) {
            byId.putIfAbsent(title.id, title);
            // The name index holds only titles with tags, as a fallback for seeds whose id has no
            // tagged catalog entry.
            if (title.interestTags != null && title.interestTags.length > 0) byName.putIfAbsent(normalize(title.name), title);
        }
        // Titles matching a seed by id or by normalized name are never recommended.
        Set<Integer> watched = new HashSet<>();
        Set<String> watchedNames = new HashSet<>();
        for (Seed seed : seeds) {
            watched.add(seed.id);
            String key = normalize(seed.name);
            if (!key.isEmpty()) watchedNames.add(key);
        }
        // Genre weights from seeds: favorites count more, older views fade out
        Map<String, Double> profile = new HashMap<>();
        Set<Integer> used = new HashSet<>();
        for (Seed seed : seeds) {
            // Stops after 24 distinct seeds; since seeds arrive sorted, favorites and the newest
            // views are the ones used.
            if (used.size() >= MAX_SEEDS) break;
            if (!used.add(seed.id)) continue;
            Catalog.Title source = byId.get(seed.id);
            if (source == null || source.interestTags == null || source.interestTags.length == 0)
                source = byName.get(normalize(seed.name));
            // Cached tags take priority over the catalog's tags for the same seed.
            String[] genres = saved.get(seed.id);
            if (genres == null || genres.length == 0) genres = source == null ? null : source.interestTags;
            if (genres == null) continue;
            // A future "updated" clamps to age 0, and the integer division gives whole days.
            long age = Math.max(0, now - seed.updated) / DAY;
            // A favorite viewed 90 days ago with 4 genres adds 5.0 / (1 + 90/45) / √4 ≈ 0.83 to
            // each genre; age is capped at 180 days, so decay never goes below a fifth of the
            // fresh weight.
            double weight = (seed.favorite ? 5.0 : 2.5) / (1 + Math.min(age, 180) / 45.0)
                    / Math.sqrt(Math.max(1, genres.length));
            Set<String> seedTags = new HashSet<>();
            for (String tag : genres) {
                String key = normalize(tag);
                // Each normalized genre counts once per seed, even if spelled several ways.
                if (!key.isEmpty() && seedTags.add(key)) profile.put(key, profile.getOrDefault(key, 0.0) + weight);
            }
        }
        // Penalties for genres of dismissed titles, capped per genre
        Map<String, Double> rejections = new HashMap<>();
        Set<String> rejectedNames = new HashSet<>();
        for (Dismissal dismissal : dismissals.values()) {
            String key = normalize(dismissal.name);
            // A dismissal whose non-empty normalized name was already seen is skipped; empty names
            // are never deduplicated.
            if (!key.isEmpty() && !rejectedNames.add(key)) continue;
            Set<String> dismissedTags = new HashSet<>();
            for (String tag : dismissal.tags) {
                tag = normalize(tag);
                if (!tag.isEmpty()) dismissedTags.add(tag);
            }
            // Four tags give 0.22 / √4 = 0.11 each; the 0.45 cap means a genre keeps at least 55%
            // of its profile weight however many dismissals share it.
            double penalty = 0.22 / Math.sqrt(Math.max(1, dismissedTags.size()));
            for (String tag : dismissedTags) rejections.put(tag,
                    Math.min(0.45, rejections.getOrDefault(tag, 0.0) + penalty));
        }
        for (Catalog.Title title : byId.values()) {
            String name = normalize(title.name);
            // Skips watched titles, titles dismissed by id or by name, and titles without tags.
            if (watched.contains(title.id) || watchedNames.contains(name) || title.interestTags == null
                    || dismissals.containsKey(title.id) || rejectedNames.contains(name)) continue;
            double score = 0;
            Set<String> seen = new HashSet<>();
            String matched = null;
            double best = 0;
            for (String tag : title.interestTags) {
                String key = normalize(tag);
                // Repeated normalized tags count once; an empty normalized tag also enters seen
                // and so counts toward the divisor below.
                if (!seen.add(key)) continue;
                double amount = profile.getOrDefault(key, 0.0) * (1 - rejections.getOrDefault(key, 0.0));
                score += amount;
                // matched keeps the original spelling of the strongest tag for display, and a
                // title with no positive-weight tag produces no hit.
                if (amount > best) {
                    best = amount;
                    matched = tag;
                }
            }
            // Dividing by √ of distinct tags keeps titles from winning on genre count alone: tags
            // summing to 1.2 over 4 distinct tags score 0.6.
            if (matched != null) result.add(new Hit(title, matched, score / Math.sqrt(Math.max(1, seen.size()))));
        }
        result.sort((first, second) -> Double.compare(second.score, first.score));
        Set<String> returned = new HashSet<>();
        // After the descending sort, later hits with an already returned normalized name are
        // dropped, so one title under several ids appears once at its best score.
        result.removeIf(hit -> !returned.add(normalize(hit.title.name)));
        return result;
    }

    static void mount(MainActivity host, LinearLayout parent, List<Catalog.Title> titles, int[] theme) {
        // The titles are copied so later changes to the caller's list do not reach the rail; the
        // first draw uses them plus whatever catalog is already cached.
        Rail rail = new Rail(host, theme, new ArrayList<>(titles), seeds(host));
        parent.addView(rail, new LinearLayout.LayoutParams(-1, -2));
        rail.draw();
        fetchMore(rail);
    }

    private static void fetchMore(Rail rail) {
        MainActivity host = rail.host;
        // No fetch happens without seeds, once enough matches exist, or while the cached catalog
        // is within TTL.
        if (rail.seeds.isEmpty() || rail.matchCount >= MAX_VISIBLE
                || (catalogAt != 0 && System.currentTimeMillis() - catalogAt <= TTL)) return;
        // The rail joins waiters before the loading check, so a fetch already in flight redraws it
        // too.
        waiters.add(new WeakReference<>(rail));
        if (loading) return;
        loading = true;
        THREAD.execute(() -> {
            List<Catalog.Title> incoming = new ArrayList<>();
            // Pages 1 to 3 are browsed with an empty query; a failing page is skipped and the
            // others are still collected.
            for (int page = 1; page <= 3; page++) try {
                Catalog.Page result = Catalog.browse("", page);
                if (result != null && result.titles != null) incoming.addAll(result.titles);
            } catch (Exception ignored) {}
            // Shared state is updated and waiting rails redrawn on the UI thread of the activity
            // whose rail started the fetch.
            host.runOnUiThread(() -> {
                if (!incoming.isEmpty()) catalog = incoming;
                catalogAt = System.currentTimeMillis();
                loading = false;
                for (WeakReference<Rail> reference : waiters) {
                    Rail waiting = reference.get();
                    // Only rails still attached to a parent and window are redrawn.
                    if (waiting != null && waiting.getParent() != null && waiting.isAttachedToWindow()) waiting.draw();
                }
                waiters.clear();
            });
        });
    }

    static final class Seed {
        final int id; final String name; final long updated; final boolean favorite;
        Seed(int id, String name, long updated, boolean favorite) { this.id = id; this.name = name; this.updated = updated; this.favorite = favorite; }
    }

    static final class Hit {
        final Catalog.Title title; final String matched; final double score;
        Hit(Catalog.Title title, String matched, double score) { this.title = title; this.matched = matched; this.score = score; }
    }

    static final class Dismissal {
        final String name; final String[] tags;
        Dismissal(String name, String[] tags) { this.name = name; this.tags = tags; }
    }

    /**
     * A themed vertical panel; visible holds the titles given at mount, seeds and cached tags are
     * read once at construction, matchCount from the last draw steers fetchMore, and lastHidden
     * drives the undo notice.
     */
    static final class Rail extends LinearLayout {
        final MainActivity host;
        final int[] theme;
        final List<Catalog.Title> visible;
        final List<Seed> seeds;
        final Map<Integer, String[]> saved = new HashMap<>();
        int matchCount;
        Catalog.Title lastHidden;

        Rail(MainActivity activity, int[] colors, List<Catalog.Title> baseTitles, List<Seed> watchHistory) {
            super(activity);
            host = activity; theme = colors; visible = baseTitles; seeds = watchHistory;
            setOrientation(VERTICAL); setPadding(dp(13), dp(12), dp(13), dp(12));
            setBackground(KadrNav.round(KadrNav.mix(colors[1], colors[4], .11f), colors[0], colors[5],
                    dp(1), KadrNav.alpha(colors[4], 86)));
            SharedPreferences cached = cache(activity);
            for (Seed seed : seeds) {
                // At most MAX_SEEDS tag lists are loaded in seed order; seeds without cached tags
                // do not count toward the cap.
                if (saved.size() >= MAX_SEEDS) break;
                String raw = cached.getString(String.valueOf(seed.id), null);
                if (raw == null) continue;
                try {
                    JSONArray array = new JSONArray(raw);
                    String[] tags = new String[Math.min(array.length(), 36)];
                    for (int i = 0; i < tags.length; i++) tags[i] = array.optString(i, "");
                    saved.put(seed.id, tags);
                } catch (Exception ignored) {}
            }
        }

        /**
         * Converts dp to pixels through KadrNav.
         */
        int dp(int value) { return KadrNav.dp(host, value); }

        TextView text(String value, int size, int color, boolean strong) {
            TextView view = new TextView(host);
            view.setText(value); view.setTextSize(size); view.setTextColor(color);
            if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            return view;
        }

        /**
         * Builds a clickable label with a 48dp minimum touch target and a ripple, announced to
         * accessibility services as a Button on API 28 and later.
         */
        TextView action(String label, Runnable run) {
            TextView view = text(label, 12, theme[2], true);
            view.setGravity(Gravity.CENTER); view.setMinHeight(dp(48)); view.setMinWidth(dp(48));
            view.setPadding(dp(7), 0, dp(7), 0);
            view.setBackground(new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(KadrNav.alpha(theme[4], 52)),
                    KadrNav.round(KadrNav.mix(theme[1], theme[4], .16f), theme[1], dp(10), 0, 0), null));
            view.setFocusable(true); view.setOnClickListener(ignored -> run.run());
            if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host,
                                                                         android.view.accessibility.AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
            return view;
        }

        void draw() {
            // Each call rebuilds the panel from scratch, ranking the rail's titles plus the shared
            // catalog against dismissals read fresh from preferences.
            List<Catalog.Title> source = new ArrayList<>(visible);
            source.addAll(catalog);
            Map<Integer, Dismissal> hidden = dismissed(host);
            List<Hit> hits = rank(seeds, source, saved, hidden, System.currentTimeMillis());
            // matchCount counts every hit, not only the MAX_VISIBLE rows drawn.
            matchCount = hits.size();
            removeAllViews();
            TextView title = text("На основе ваших интересов", 18, theme[2], true);
            if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
            addView(title);
            // The message reflects three states: no seeds, no genre matches, or matches found.
            TextView explanation = text(seeds.isEmpty()
                            ? "Посмотри серию или добавь тайтл в избранное, чтобы появились рекомендации."
                            : hits.isEmpty()
                            ? "Пока нет совпадений по жанрам. Подборка обновится по мере просмотров."
                            : "Похожие жанры из истории просмотров и избранного.",
                    13, theme[3], false);
            explanation.setPadding(0, dp(4), 0, dp(5));
            addView(explanation);
            if (lastHidden != null) {
                // The title is captured locally because the undo handler clears lastHidden before
                // redrawing.
                Catalog.Title undo = lastHidden;
                LinearLayout notice = new LinearLayout(host);
                notice.setGravity(Gravity.CENTER_VERTICAL);
                TextView noticeText = text("Скрыто: " + undo.name, 12, theme[3], false);
                noticeText.setMaxLines(2); noticeText.setEllipsize(TextUtils.TruncateAt.END);
                noticeText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                notice.addView(noticeText, new LinearLayout.LayoutParams(0, -2, 1));
                notice.addView(action("Отменить", () -> {
                    feedback(host).edit().remove(String.valueOf(undo.id)).apply();
                    // Removing the dismissal restores the title's ranking; fetchMore only fetches
                    // if matches are still short and the catalog is stale.
                    lastHidden = null; draw(); fetchMore(this);
                }));
                addView(notice);
            }
            for (int i = 0; i < Math.min(hits.size(), MAX_VISIBLE); i++) {
                Hit hit = hits.get(i);
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(7), dp(5), dp(7), dp(5));
                // Tapping the row opens the title through the host activity.
                row.setFocusable(true); row.setOnClickListener(ignored -> host.interestOpen(hit.title.id));
                row.setBackground(new android.graphics.drawable.RippleDrawable(
                        android.content.res.ColorStateList.valueOf(KadrNav.alpha(theme[4], 40)),
                        KadrNav.round(theme[1], theme[1], Math.min(theme[5], dp(14)), 0, 0), null));
                LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
                rowLayout.topMargin = dp(5); addView(row, rowLayout);
                ImageView poster = host.interestPoster(hit.title.poster);
                // The poster is hidden from accessibility; the row text carries the title name.
                poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(poster, new LinearLayout.LayoutParams(dp(36), dp(48)));
                LinearLayout labels = new LinearLayout(host); labels.setOrientation(VERTICAL);
                labels.setPadding(dp(10), 0, 0, 0);
                TextView heading = text(hit.title.name, 14, theme[2], true);
                heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(heading); labels.addView(text(hit.matched, 12, theme[3], false));
                row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
                TextView reject = action("Не\nинтересно", () -> {
                    // Records the dismissal, keeps it for the undo notice and redraws so the row
                    // disappears and the next hit moves up.
                    hide(host, hit.title); lastHidden = hit.title; draw(); fetchMore(this);
                });
                // The content description adds the title name so each reject button is
                // distinguishable to screen readers.
                reject.setContentDescription("Не интересно: " + hit.title.name);
                LinearLayout.LayoutParams rejectLayout = new LinearLayout.LayoutParams(-2, -2);
                rejectLayout.leftMargin = dp(5); row.addView(reject, rejectLayout);
            }
            // The restore button appears only while at least one dismissal is stored.
            if (!hidden.isEmpty()) {
                TextView restore = action("Вернуть скрытые", () -> new AlertDialog.Builder(host)
                        .setTitle("Вернуть скрытые рекомендации?")
                        .setMessage("Скрытые тайтлы снова смогут появляться в подборке. История просмотров и избранное не изменятся.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Вернуть", (ignored, choice) -> {
                            // After confirmation the whole feedback store is cleared; viewing
                            // history and the tag cache stay untouched.
                            feedback(host).edit().clear().apply();
                            lastHidden = null; draw(); fetchMore(this);
                        }).show());
                LinearLayout.LayoutParams restoreLayout = new LinearLayout.LayoutParams(-2, -2);
                restoreLayout.gravity = Gravity.END; restoreLayout.topMargin = dp(6);
                addView(restore, restoreLayout);
            }
        }
    }
}
