/*
 * Finds other resolutions of the current HLS stream by downloading master playlists and mapping
 * each height to a variant URL. scan seeds a Session with the current quality and URL, queues up
 * to four same-host .m3u8 URIs, and hands fetching to one background thread. There, read downloads
 * each playlist and parse extracts height-to-URL pairs. The largest result that covers the current
 * stream is merged over the seed and published on the UI thread. allowed, hls and sameOrigin
 * filter every URI that enters or leaves.
 */
package app.prinero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class KadrKodik {
    static final class Session {
        /**
         * The map is replaced, never mutated, once background work finishes, so options() returns
         * either the seed map or the merged one.
         */
        Map<Integer, String> variants = new LinkedHashMap<>();
        Session(int quality, String direct) {
            // An out-of-range quality or a rejected URL leaves the seed map empty rather than
            // failing.
            if (quality > 0 && quality <= 4320 && KadrKodik.allowed(direct) != null) {
                variants.put(quality, direct);
            }
        }
        Map<Integer, String> options() { return variants; }
    }

    /**
     * The byte cap applies to both the download in read and the text length in parse.
     */
    private static final int LIMIT = 192 * 1024;
    /**
     * A single thread runs every scan's fetches one after another, so scans never overlap.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Only the height (group 2) is used. The comma anchors stop a match inside a longer attribute
     * name.
     */
    private static final Pattern RES =
        Pattern.compile("(?:^|,)RESOLUTION=(\\d{1,5})x(\\d{1,5})(?=,|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Variants that reference an audio, video or subtitle group are skipped by parse.
     */
    private static final Pattern ALT =
        Pattern.compile("(?:^|,)(?:AUDIO|VIDEO|SUBTITLES)=", Pattern.CASE_INSENSITIVE);

    /**
     * Returns at once. The returned Session may be updated later on the UI thread, after which
     * kodikChoicesChanged is called.
     */
    static Session scan(MainActivity owner, String direct, int current, List<String> seen) {
        Session out = new Session(current, direct);
        URI start = allowed(direct);
        if (start == null) return out;
        LinkedHashSet<URI> queue = new LinkedHashSet<>();
        // The start URL is fetched only when its path ends in .m3u8; otherwise only the seen URLs
        // are tried.
        if (hls(start)) queue.add(start);
        if (seen != null) for (String item : seen) {
            URI u = allowed(item);
            if (u != null && hls(u) && sameOrigin(u, start))
                queue.add(u);
            // The size check runs after each add and the set drops duplicates, so at most four
            // distinct URIs are queued.
            if (queue.size() >= 4) break;
        }
        if (queue.isEmpty()) return out;
        // The copy keeps the seed entry first; later puts from found overwrite it when the height
        // is the same.
        Map<Integer, String> merged = new LinkedHashMap<>(out.variants);
        EXEC.execute(() -> {
            Map<Integer, String> found = new LinkedHashMap<>();
            for (URI u : queue) {
                // Stops before each fetch once the activity is gone.
                if (owner.isDestroyed()) return;
                try {
                    String text = read(u);
                    Map<Integer, String> part = parse(u, text);
                    // A playlist counts only if it is the start URL or lists it as a variant. For
                    // example, a master listing 1080, 720 and 480, with start being the 720 URL,
                    // qualifies with size 3.
                    if (u.equals(start) || part.containsValue(start.toString())) {
                        // Берём самый полный плейлист, относящийся к текущему потоку.
                        if (part.size() > found.size()) found = part;
                    }
                } catch (Exception ignored) {}
            }
            // With nothing found, the UI is never touched and the seed stays as it is.
            if (found.isEmpty()) return;
            for (Map.Entry<Integer, String> e : found.entrySet())
                merged.put(e.getKey(), e.getValue());
            owner.runOnUiThread(() -> {
                if (owner.isDestroyed()) return;
                // Swapping the map and notifying both happen on the UI thread, so the listener
                // sees the merged map.
                out.variants = merged;
                owner.kodikChoicesChanged(out);
            });
        });
        return out;
    }

    private static String read(URI uri) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(uri.toString()).openConnection();
        c.setRequestMethod("GET");
        // Redirects are not followed; a 3xx status fails the check below and that URI is skipped.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(3000);
        c.setReadTimeout(3800);
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("Unavailable");
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check comes before the write, so the buffer never passes LIMIT. At 190
                    // KiB, a further 4 KiB chunk aborts the read.
                    if (out.size() + n > LIMIT) throw new IOException("Playlist too large");
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    /**
     * Always returns a map, empty for invalid input. Keys are heights and values are absolute
     * child URLs.
     */
    static Map<Integer, String> parse(URI source, String text) {
        LinkedHashMap<Integer, String> out = new LinkedHashMap<>();
        if (source == null || allowed(source.toString()) == null
            || text == null || text.length() > LIMIT) return out;
        // The BOM is stripped first because the header line must equal #EXTM3U exactly after
        // trimming.
        String[] lines = text.replace("\uFEFF", "").split("\\r?\\n");
        if (lines.length == 0 || !"#EXTM3U".equals(lines[0].trim())) return out;
        // Holds the height from the last STREAM-INF tag until its URI line arrives; 0 means no
        // pending variant.
        int pending = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String attrs = line.substring("#EXT-X-STREAM-INF:".length());
                Matcher alt = ALT.matcher(attrs);
                Matcher res = RES.matcher(attrs);
                // RESOLUTION=1280x720 gives 720, but the same line with an AUDIO= attribute gives
                // 0.
                pending = !alt.find() && res.find()
                    ? Integer.parseInt(res.group(2)) : 0;
            } else if (line.startsWith("#EXT")) {
                // Any other tag between STREAM-INF and the URI cancels the pending height.
                pending = 0;
            } else if (!line.isEmpty() && line.charAt(0) != '#') {
                // Heights outside 144 to 4320 are ignored, though the URI line still resets
                // pending below.
                if (pending >= 144 && pending <= 4320) {
                    try {
                        URI child = allowed(
                            source.resolve(line).normalize().toString());
                        if (child != null && hls(child) && sameOrigin(source, child))
                            out.putIfAbsent(pending, child.toString());
                    } catch (RuntimeException ignored) {}
                }
                pending = 0;
            }
        }
        return out;
    }

    private static boolean sameOrigin(URI a, URI b) {
        // Compares hosts only, ignoring case. Callers pass URIs already accepted by allowed, so
        // hosts are non-null and the port is the default.
        return a.getHost().equalsIgnoreCase(b.getHost());
    }

    private static boolean hls(URI uri) {
        // getPath excludes the query, so ".m3u8?token" style URLs still match.
        return uri.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }

    private static URI allowed(String raw) {
        try {
            if (raw == null || raw.length() > 4096) return null;
            URI u = URI.create(raw);
            String host = u.getHost(), path = u.getPath();
            // The host pattern requires a dotted name ending in at least two letters, which
            // rejects numeric IPv4 hosts, single-label names and names ending in .local.
            if (!"https".equalsIgnoreCase(u.getScheme()) || host == null || path == null
                || !host.matches("(?i)[a-z0-9.-]+[.][a-z]{2,}")
                || host.toLowerCase(Locale.ROOT).endsWith(".local")
                || u.getRawUserInfo() != null || u.getRawFragment() != null) return null;
            // Допускается только стандартный порт HTTPS.
            return u.getPort() == -1 || u.getPort() == 443 ? u : null;
        } catch (RuntimeException ignored) { return null; }
    }
}
