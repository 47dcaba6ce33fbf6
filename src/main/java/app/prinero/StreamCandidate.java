/*
 * Tells a stream that MediaPlayer plays directly from a web player page, and whether a probed
 * stream is the same video the page is playing.
 */
package app.prinero;

import java.net.URI;
import java.util.Locale;

final class StreamCandidate {
    /**
     * Durations within 1.5 s count as the same video; containers and players round the length
     * differently.
     */
    private static final int TOLERANCE = 1500;

    private StreamCandidate() {}

    /**
     * An https URL whose path ends in .m3u8 or .mp4; a query is allowed, so
     * https://host/a/720.mp4:hls:manifest.m3u8?t=1 passes, while a player page or http does not.
     */
    static boolean accepts(String url) {
        try {
            if (url == null) return false;
            URI uri = URI.create(url);
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || path == null) return false;
            path = path.toLowerCase(Locale.ROOT);
            return path.endsWith(".m3u8") || path.endsWith(".mp4");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean matches(int frameMs, int probedMs) {
        return frameMs > 0 && probedMs > 0 && Math.abs(frameMs - probedMs) <= TOLERANCE;
    }
}
