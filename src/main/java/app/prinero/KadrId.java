/*
 * Builds a value key for a watched episode from a title id, a normalized episode number and a
 * source, with equality and hashing so it can key maps. Static helpers normalize episode text,
 * remap one row source to KODIK_SOURCE and estimate a live playback position.
 */
package app.prinero;

import java.math.BigDecimal;
import java.util.Objects;

final class KadrId {
    static final int KODIK_TITLE = -4058;
    static final String KODIK_SOURCE = "KodikStudioBand";
    final int titleId;
    final String episode;
    final String source;

    static String nativeSource(int titleId, String rowSource, Object token) {
        // Remapping needs all three: the special title, that exact row label and a non-null token.
        return titleId == KODIK_TITLE && "Студийная Банда".equals(rowSource) && token != null
                ? KODIK_SOURCE : rowSource;
    }

    KadrId(int titleId, String episode, String source) {
        this.titleId = titleId;
        this.episode = canonical(episode);
        this.source = source;
    }

    static String canonical(String value) {
        // Accepts 1 to 5 digits with an optional 1 to 4 digit fraction. Example: "10.00" becomes
        // "10", "01.50" becomes "1.5", and "0", "-1" and "1e2" all become "".
        if (value == null || !value.matches("[0-9]{1,5}([.][0-9]{1,4})?")) {
            return "";
        }
        BigDecimal number = new BigDecimal(value);
        return number.signum() <= 0 ? "" : number.stripTrailingZeros().toPlainString();
    }

    boolean usable() {
        return titleId != 0 && !episode.isEmpty()
                && ((titleId > 0 && "AniLiberty".equals(source))
                || "AnimeVost".equals(source)
                || titleId == KODIK_TITLE && KODIK_SOURCE.equals(source));
    }

    static long expected(int saved, boolean playing, long resumed, long absoluteNow) {
        // Adds the time since resume only while playing, clamped to 0 to 120000. Example: saved
        // 30000, resumed 1000 and now 200000 gives 150000.
        return saved + (playing ? Math.max(0L, Math.min(120_000L, absoluteNow - resumed)) : 0L);
    }

    @Override
    public boolean equals(Object value) {
        if (!(value instanceof KadrId)) {
            return false;
        }
        KadrId other = (KadrId) value;
        // episode is never null because canonical() never returns null; source may be null.
        return titleId == other.titleId && episode.equals(other.episode)
                && Objects.equals(source, other.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(titleId, episode, source);
    }
}
