/*
 * Loads anime titles, episode lists and stream links from the AniLiberty API (with a mirror
 * fallback), the AnimeVost API and the animeLib endpoint, and turns their JSON into Title,
 * Episode, Release and Page objects. browse and release are the entry points. browse pages the
 * AniLiberty catalog and, on the first page of an unfiltered search of three or more characters,
 * merges in AnimeVost hits. release picks the source by the sign of the id, since AnimeVost titles
 * carry negative ids. alternate and studioPlayer find extra streams for an already loaded title,
 * and every request goes through open and fetch, which parse the JSON.
 */
package app.prinero;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Catalog {
    static final String HOME = "https://aniliberty.top";
    static final String VOST = "AnimeVost", LIBRIA = "AniLiberty";
    private static final String MIRROR = "https://anilibria.top", VOST_API = "https://api.animevost.org/v1";
    static final int CLOVER_SEASON_TWO = -4058;
    static final String STUDIO = "Студийная Банда";

    /**
     * Every string field is empty rather than null, because str and https return "" for missing or
     * rejected values, so callers can test isEmpty.
     */
    static final class Title {
        final int id, year;
        final String name, english, alt, poster, description, type, rating;
        final String[] interestTags;
        /**
         * Reads the AniLiberty shape, where names, poster, type and age rating sit in nested
         * objects; a missing nested object gives empty strings through str.
         */
        Title(JSONObject v) {
            interestTags = KadrInterests.tags(v);
            id = v.optInt("id"); year = v.optInt("year");
            JSONObject n = v.optJSONObject("name");
            name = str(n, "main"); alt = str(n, "alternative"); english = str(n, "english");
            String src = str(v.optJSONObject("poster"), "src");
            // A root-relative poster path such as /storage/x.jpg becomes HOME plus that path; an
            // absolute URL is kept only if it already uses https, otherwise the poster is empty.
            poster = src.isEmpty() ? "" : src.startsWith("/") ? HOME + src : https(src);
            description = str(v, "description");
            type = str(v.optJSONObject("type"), "description");
            rating = str(v.optJSONObject("age_rating"), "label");
        }
        // AnimeVost titles are stored with negative ids to keep them apart from AniLiberty ones.
        Title(JSONObject v, int vostId) {
            interestTags = KadrInterests.tags(v);
            // release relies on this sign to pick the AnimeVost path, so the stored id must stay
            // the negated one.
            id = -vostId; year = v.optInt("year");
            // The first slash-separated part of the combined title is the main name and the
            // second, if any, the English one.
            String[] names = vostNames(v);
            name = names[0].trim();
            english = names.length > 1 ? names[1].trim() : "";
            alt = "";
            poster = https(str(v, "urlImagePreview"));
            // Break tags become newlines before every other tag is stripped, so line breaks
            // survive as plain text.
            description = str(v, "description").replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
            type = str(v, "type");
            rating = "";
        }
        /**
         * Joins the known parts with a spaced middle dot, e.g. year 2020, type TV and rating 16+
         * give "2020  ·  TV  ·  16+"; a zero year or empty field is left out, and nothing known
         * gives "".
         */
        String meta() {
            ArrayList<String> parts = new ArrayList<>();
            if (year > 0) parts.add(Integer.toString(year));
            if (!type.isEmpty()) parts.add(type);
            if (!rating.isEmpty()) parts.add(rating);
            return String.join("  ·  ", parts);
        }
    }

    /**
     * number is the normalized string from ordinal and doubles as the sort key; libria and vost
     * map a frame height to an https stream URL.
     */
    static final class Episode {
        final String number, name;
        final int openingStartMs, openingEndMs;
        final LinkedHashMap<Integer, String> libria = new LinkedHashMap<>(), vost;
        /**
         * AniLiberty episode: the opening markers become milliseconds and the hls links fill
         * libria, while vost stays empty.
         */
        Episode(JSONObject v) {
            JSONObject opening = v.optJSONObject("opening");
            openingStartMs = marker(opening, "start"); openingEndMs = marker(opening, "stop");
            number = ordinal(str(v, "ordinal")); name = str(v, "name"); vost = new LinkedHashMap<>();
            // Going from highest to lowest keeps the LinkedHashMap ordered best first; missing or
            // non-https links are skipped because https returns "".
            for (int q : new int[]{1080, 720, 480}) {
                String url = https(str(v, "hls_" + q));
                if (!url.isEmpty()) libria.put(q, url);
            }
        }
        /**
         * AnimeVost episode: no opening markers (-1) and no name, with streams already built by
         * vostPlaylist.
         */
        Episode(String number, LinkedHashMap<Integer, String> vost) {
            openingStartMs = openingEndMs = -1; this.number = number; this.name = ""; this.vost = vost;
        }
        // Converts a marker in seconds to milliseconds, -1 when missing or out of range.
        private static int marker(JSONObject opening, String key) {
            if (opening == null || opening.isNull(key)) return -1;
            double seconds = opening.optDouble(key, -1);
            // The upper bound keeps seconds times 1000 within int range; e.g. 85.4 seconds gives
            // 85400, while NaN, negatives or anything above about 2147483 seconds give -1.
            return !Double.isFinite(seconds) || seconds < 0 || seconds > Integer.MAX_VALUE / 1000.0 ? -1 : (int) Math.round(seconds * 1000);
        }
    }

    static final class Release {
        final Title title; final List<Episode> episodes = new ArrayList<>();
        Release(JSONObject v) {
            // A missing episodes array leaves the list empty rather than failing.
            title = new Title(v); JSONArray eps = v.optJSONArray("episodes"); if (eps == null) return;
            for (int i = 0; i < eps.length(); i++) {
                JSONObject o = eps.optJSONObject(i); if (o == null) continue; Episode e = new Episode(o);
                // Episodes whose ordinal is invalid are dropped here, so every kept number parses
                // as a double in the sort below.
                if (!e.number.isEmpty()) episodes.add(e);
            }
            // Numeric order puts 2 before 10 and 5.5 between 5 and 6, which string order would
            // not.
            episodes.sort((a, b) -> Double.compare(Double.parseDouble(a.number), Double.parseDouble(b.number)));
        }
        Release(Title title, Map<String, LinkedHashMap<Integer, String>> vost) {
            this.title = title; vost.forEach((n, q) -> episodes.add(new Episode(n, q)));
            // vostPlaylist only produces keys that passed ordinal or the literal OVA, so OVA is
            // mapped to infinity and sorts last while every other key parses.
            episodes.sort(Comparator.comparingDouble(e -> e.number.equals("OVA") ? Double.POSITIVE_INFINITY : Double.parseDouble(e.number)));
        }
    }

    /**
     * One page of catalog results; more tells the caller whether another page can be requested.
     */
    static final class Page {
        final List<Title> titles = new ArrayList<>(); final boolean more;
        Page(JSONObject root, int page) {
            JSONArray data = root.optJSONArray("data");
            if (data != null) for (int i = 0; i < data.length(); i++) {
                // Entries without a positive id are skipped, which also keeps AniLiberty titles
                // apart from the negative AnimeVost ids.
                JSONObject o = data.optJSONObject(i); if (o != null && o.optInt("id") > 0) titles.add(new Title(o));
            }
            JSONObject p = root.optJSONObject("meta") == null ? null : root.optJSONObject("meta").optJSONObject("pagination");
            // more is true while the requested page is below total_pages, e.g. page 2 of 5; a
            // missing pagination block ends paging.
            more = p != null && page < p.optInt("total_pages");
        }
    }

    static Page browse(String query, int page) throws Exception { return browse(query, page, ""); }

    /**
     * filters is appended verbatim after the page number, so it must already be URL-encoded and
     * start with its own separator.
     */
    static Page browse(String query, int page, String filters) throws Exception {
        String path = "/anime/catalog/releases?limit=24&page=" + page + filters;
        // f%5Bsearch%5D is the percent-encoded form of f[search].
        if (!query.isEmpty()) path += "&f%5Bsearch%5D=" + enc(query);
        // Filtered searches, later pages and queries under three characters make a single
        // AniLiberty request whose errors propagate.
        if (!filters.isEmpty() || query.length() < 3 || page != 1)
            return new Page((JSONObject) libria(path), page);
        // First page of a plain search also merges AnimeVost results; fails only if both sources fail.
        Page out; Exception firstError = null;
        try { out = new Page((JSONObject) libria(path), page); }
        catch (Exception error) { out = new Page(new JSONObject(), page); firstError = error; }
        // seen is out.titles itself, so additions and the sort below change the returned page in
        // place.
        List<Title> seen = out.titles;
        // Any AnimeVost failure is swallowed unless AniLiberty also failed, in which case the
        // saved AniLiberty error is rethrown.
        try {
            JSONArray result = vostData("/search", "name=" + enc(query));
            for (int i = 0; i < result.length(); i++) {
                JSONObject r = result.optJSONObject(i);
                if (r == null || r.optInt("id") <= 0) continue;
                Title candidate = new Title(r, r.optInt("id"));
                // A candidate is added only if its names match the query and no title already
                // listed scores as the same show by matchScore, so one anime is not listed twice.
                if (searchRank(candidate, query) > 0 &&
                        seen.stream().noneMatch(title -> matchScore(title, r) > 0))
                    seen.add(candidate);
            }
        } catch (Exception ignored) { if (firstError != null) throw firstError; }
        // Stable sort by descending searchRank: exact matches (3) first, then prefixes (2),
        // substrings (1) and non-matches (0), with equal ranks keeping AniLiberty titles ahead of
        // appended AnimeVost ones.
        seen.sort(Comparator.comparingInt((Title title) -> searchRank(title, query)).reversed());
        return out;
    }

    /**
     * Negative ids search /info for the exact AnimeVost id and fetch its playlist; positive ids go
     * to AniLiberty with the mirror fallback.
     */
    static Release release(int id) throws Exception {
        if (id < 0) {
            int vostId = -id; JSONArray result = vostData("/info", "id=" + vostId);
            for (int i = 0; i < result.length(); i++) {
                JSONObject r = result.optJSONObject(i);
                if (r != null && r.optInt("id") == vostId)
                    return new Release(new Title(r, vostId), vostPlaylist(vostId));
            }
            // Reached when /info has no entry with that id, including an empty data array.
            throw new IOException("Release unavailable");
        }
        return new Release((JSONObject) libria("/anime/releases/" + id));
    }

    /**
     * Later duplicates of a number overwrite earlier ones, and a missing data array gives an empty
     * map.
     */
    static Map<String, Integer> studioEpisodes() throws Exception {
        JSONArray result = animeLib("/episodes?anime_id=26289").optJSONArray("data");
        Map<String, Integer> out = new LinkedHashMap<>();
        if (result == null) return out;
        for (int i = 0; i < result.length(); i++) {
            JSONObject episode = result.optJSONObject(i);
            if (episode != null && episode.optInt("id") > 0) out.put(str(episode, "number"), episode.optInt("id"));
        }
        return out;
    }

    // Prefers a directly playable stream; otherwise falls back to the last matching Kodik player page.
    static String studioPlayer(int episodeId) throws Exception {
        JSONObject root = animeLib("/episodes/" + episodeId);
        JSONObject data = root.optJSONObject("data");
        JSONArray players = data == null ? null : data.optJSONArray("players");
        // An empty string tells the caller no usable player was found.
        String studio = ""; if (players == null) return studio;
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            // Players from any other team, or without a team, are skipped.
            if (player == null || !STUDIO.equals(str(player.optJSONObject("team"), "name"))) continue;
            // Protocol-relative links get an https scheme so StreamCandidate.accepts and the
            // pattern below see a full URL.
            String source = str(player, "src"); if (source.startsWith("//")) source = "https:" + source;
            if (StreamCandidate.accepts(source)) return source;
            // Each matching player page overwrites the previous one, so the last in array order is
            // returned when no direct stream is accepted.
            if (source.matches("https://kodikplayer\\.com/seria/[0-9]+/[a-f0-9]+/[0-9]+p")) studio = source;
        }
        return studio;
    }

    /**
     * The response must be a JSON object, or the cast throws ClassCastException.
     */
    private static JSONObject animeLib(String path) throws Exception {
        java.net.HttpURLConnection connection = open("https://api.cdnlibs.org/api" + path);
        connection.setRequestProperty("Site-Id", "5");
        connection.setRequestProperty("Referer", "https://v5.animelib.org/");
        return (JSONObject) fetch(connection, null);
    }

    // Looks up the single best AnimeVost match; an ambiguous tie yields nothing.
    static Map<String, LinkedHashMap<Integer, String>> alternate(Title title) throws Exception {
        LinkedHashMap<String, LinkedHashMap<Integer, String>> result = new LinkedHashMap<>();
        // alt is searched when present, otherwise the main name; names under three characters are
        // not searched at all.
        String name = title.alt.isEmpty() ? title.name : title.alt;
        if (name.length() < 3) return result;
        JSONArray data = vostData("/search", "name=" + enc(name));
        // bestScore starts at 0, so only a candidate scoring above zero can win, and a tie counts
        // only at the current best score.
        int best = 0, bestScore = 0; boolean tie = false;
        for (int i = 0; i < data.length(); i++) {
            JSONObject candidate = data.optJSONObject(i); if (candidate == null) continue;
            int score = matchScore(title, candidate);
            // A higher score clears any earlier tie; e.g. scores 4, 6, 6 leave best at the first 6
            // with tie true, so nothing is returned.
            if (score > bestScore) { best = candidate.optInt("id"); bestScore = score; tie = false; }
            else if (score > 0 && score == bestScore) tie = true;
        }
        return best > 0 && !tie ? vostPlaylist(best) : result;
    }
    private static JSONArray vostData(String path, String query) throws Exception {
        JSONObject root = (JSONObject) fetch(VOST_API + path, query);
        // A missing data array counts as no results rather than an error.
        JSONArray data = root.optJSONArray("data"); return data == null ? new JSONArray() : data;
    }
    private static Map<String, LinkedHashMap<Integer, String>> vostPlaylist(int vostId) throws Exception {
        Map<String, LinkedHashMap<Integer, String>> result = new LinkedHashMap<>();
        // The playlist reply is cast to a JSON array, so an object reply throws
        // ClassCastException.
        JSONArray entries = (JSONArray) fetch(VOST_API + "/playlist", "id=" + vostId);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i); if (entry == null) continue;
            String label = str(entry, "name").trim();
            // The first word of the label is the number, e.g. "12 x" gives 12 and "3,5" gives 3.5;
            // a non-numeric word gives "".
            String number = ordinal(label.split(" ", 2)[0]);
            // An OVA label sets a number that would otherwise be empty, so the entry is kept.
            if (label.equalsIgnoreCase("ОВА") || label.equalsIgnoreCase("OVA")) number = "OVA";
            LinkedHashMap<Integer, String> qualities = new LinkedHashMap<>();
            addVost(qualities, 1080, str(entry, "fullhd")); addVost(qualities, 720, str(entry, "hd"));
            addVost(qualities, 480, str(entry, "std"));
            // Duplicate numbers overwrite earlier entries; labels without a number and entries
            // without any https stream are dropped.
            if (!number.isEmpty() && !qualities.isEmpty()) result.put(number, qualities);
        }
        return result;
    }
    private static void addVost(Map<Integer, String> qualities, int height, String source) {
        String https = https(source.replaceFirst("^http://", "https://"));
        if (!https.isEmpty()) qualities.put(height, https);
    }
    /**
     * A known, differing year rules a candidate out; otherwise each normalized candidate name adds
     * 4 for an equal main or English name and 2 for an equal alt. E.g. "A / B" with A as the main
     * name and B as the English one scores 8.
     */
    private static int matchScore(Title title, JSONObject candidate) {
        int candidateYear = candidate.optInt("year");
        if (title.year > 0 && candidateYear > 0 && title.year != candidateYear) return 0;
        int score = 0;
        for (String candidateName : vostNames(candidate)) {
            String normalizedCandidate = normalized(candidateName);
            if (normalizedCandidate.isEmpty()) continue;
            if (normalizedCandidate.equals(normalized(title.name))) score += 4;
            if (normalizedCandidate.equals(normalized(title.english))) score += 4;
            if (normalizedCandidate.equals(normalized(title.alt))) score += 2;
        }
        return score;
    }
    private static String[] vostNames(JSONObject value) {
        // Text from the first " [" on is dropped and the rest split on spaced slashes, e.g. "Name
        // / English [1-12]" gives Name and English.
        return str(value, "title").split(" \\[", 2)[0].split("\\s+/\\s+");
    }
    /**
     * Best rank over name, English and alt: 3 for an exact normalized match (returned at once), 2
     * for a prefix, 1 for a substring, and 0 otherwise or when the query normalizes to nothing.
     */
    private static int searchRank(Title title, String query) {
        String needle = normalized(query); if (needle.isEmpty()) return 0;
        int result = 0;
        for (String raw : new String[]{title.name, title.english, title.alt}) {
            String value = normalized(raw);
            if (value.equals(needle)) return 3;
            if (value.startsWith(needle)) result = Math.max(result, 2);
            else if (value.contains(needle)) result = Math.max(result, 1);
        }
        return result;
    }
    private static String normalized(String value) {
        // Lower-cases, folds ё into е and removes everything but letters and digits, so
        // "Fate/Zero" and "fate zero" both give "fatezero".
        return value.toLowerCase(java.util.Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]+", "");
    }
    private static String ordinal(String value) {
        // Only digits with an optional dot or comma fraction pass; "5,50" becomes "5.50" and
        // "12.0" becomes "12", while "5.5" stays as is.
        if (!value.matches("[0-9]+([.,][0-9]+)?")) return "";
        return value.replace(',', '.').replaceFirst("\\.0+$", "");
    }
    /**
     * Maps a null object, a missing key or a JSON null to "".
     */
    static String str(JSONObject object, String key) { return object == null || object.isNull(key) ? "" : object.optString(key, ""); }
    /**
     * Only https URLs pass; http and relative values become "".
     */
    private static String https(String value) { return value.startsWith("https://") ? value : ""; }
    private static Object libria(String path) throws Exception {
        // Any failure on HOME, including a non-200 status, retries the same path once on the
        // mirror, and the mirror's error is the one that propagates.
        try { return fetch(HOME + "/api/v1" + path, null); } catch (Exception ignored) { return fetch(MIRROR + "/api/v1" + path, null); }
    }
    /**
     * Form-encodes with UTF-8, so spaces become +.
     */
    private static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }

    /**
     * A non-null form turns the request into a POST; the AnimeVost calls pass their parameters
     * this way.
     */
    private static Object fetch(String url, String form) throws Exception { return fetch(open(url), form); }

    // Sends a form as POST when given, and parses the JSON response.
    private static Object fetch(java.net.HttpURLConnection connection, String form) throws Exception {
        try {
            connection.setRequestProperty("Accept", "application/json");
            // The method and doOutput must be set before getOutputStream, and the body written
            // before getResponseCode, which sends the request.
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                try (java.io.OutputStream body = connection.getOutputStream()) {
                    body.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, which lets libria fall back to the
            // mirror.
            if (code != 200) throw new IOException("HTTP " + code);
            try (java.io.InputStream stream = connection.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    // Reading fails once more than 8,000,000 bytes have arrived, bounding memory
                    // for one response.
                    if (output.size() > 8_000_000) throw new IOException("Response too large");
                }
                String body = new String(output.toByteArray(), StandardCharsets.UTF_8);
                // nextValue yields a JSONObject or JSONArray here, so each caller casts to the
                // shape it expects.
                return new JSONTokener(body).nextValue();
            }
        } finally { connection.disconnect(); }
    }

    static java.net.HttpURLConnection open(String url) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
        // Connecting waits up to 7.5 s and each read up to 10 s; every request carries the app's
        // User-Agent.
        connection.setConnectTimeout(7500); connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "Kadr/0.1 (Android)");
        return connection;
    }
}
