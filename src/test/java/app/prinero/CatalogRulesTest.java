/*
 * Unit tests of Catalog's JSON parsing and of its ordering and voice matching. Titles and episodes
 * are built from literal JSON to check poster and stream filtering, text cleanup and millisecond
 * markers. Releases are built from ordinal lists and from a map of episode numbers to check their
 * order. The alternate-voice lookup and a release fetch are called directly.
 */
package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

/** Catalog's parsing, ordering and voice matching, the last against the stand-in AnimeVost. */
public class CatalogRulesTest {
    /**
     * The release's episode numbers in the order the release holds them.
     */
    private static List<String> numbers(Catalog.Release release) {
        List<String> out = new ArrayList<>();
        for (Catalog.Episode episode : release.episodes) out.add(episode.number);
        return out;
    }

    @Test
    public void titlesAndEpisodesKeepOnlyHttpsAndValidMarkers() throws Exception {
        Catalog.Title title = new Catalog.Title(new JSONObject("{\"id\":5,\"year\":2020,\"name\":{\"main\":\"Имя\"},"
                + "\"poster\":{\"src\":\"/storage/p.png\"},\"type\":{\"description\":\"ТВ\"},\"age_rating\":{\"label\":\"16+\"}}"));
        // A relative poster path is made absolute on the catalogue's https origin; the http poster
        // below gives an empty string.
        assertEquals("https://aniliberty.top/storage/p.png", title.poster);
        assertEquals("2020  ·  ТВ  ·  16+", title.meta());
        assertEquals("an http poster", "", new Catalog.Title(new JSONObject("{\"poster\":{\"src\":\"http://x.example/p.png\"}}")).poster);

        // The two-argument constructor negates the given id, takes the English name after " / "
        // without the bracketed episode range, turns <br/> into a newline and strips other tags.
        Catalog.Title vost = new Catalog.Title(new JSONObject("{\"title\":\"Имя / Name [1-12]\",\"description\":\"a<br/>b <i>c</i>\"}"), 7);
        assertEquals(-7, vost.id);
        assertEquals("Name", vost.english);
        assertEquals("a\nb c", vost.description);

        Catalog.Episode episode = new Catalog.Episode(new JSONObject("{\"ordinal\":12.0,\"opening\":{\"start\":85.4,\"stop\":3000000},"
                + "\"hls_1080\":\"http://x.example/1.m3u8\",\"hls_720\":\"https://x.example/7.m3u8\"}"));
        assertEquals("12", episode.number);
        // 85.4 s becomes 85 400 ms.
        assertEquals(85_400, episode.openingStartMs);
        // A stop of 3 000 000 s is 3 000 000 000 ms, which exceeds Integer.MAX_VALUE (2 147 483
        // 647), so the end marker is -1.
        assertEquals("a marker past the int range", -1, episode.openingEndMs);
        // Only the https stream survives, and it is keyed by its height, 720.
        assertEquals(List.of(720), new ArrayList<>(episode.libria.keySet()));
    }

    @Test
    public void episodesSortByNumberWithOvaLast() throws Exception {
        Catalog.Release release = new Catalog.Release(new JSONObject(
                "{\"id\":1,\"episodes\":[{\"ordinal\":10},{\"ordinal\":2},{\"ordinal\":\"5,5\"},{\"ordinal\":\"x\"}]}"));
        // "5,5" is read with a comma as the decimal point, "x" is dropped, and the rest sort
        // numerically, so 10 comes after 5.5.
        assertEquals(List.of("2", "5.5", "10"), numbers(release));

        Map<String, LinkedHashMap<Integer, String>> vost = new LinkedHashMap<>();
        // The numbers are inserted as OVA, 10, 2 to show that the release reorders them: numeric
        // first, then non-numeric.
        for (String number : new String[]{"OVA", "10", "2"}) vost.put(number, new LinkedHashMap<>(Map.of(720, "https://x.example/a.mp4")));
        assertEquals(List.of("2", "10", "OVA"), numbers(new Catalog.Release(release.title, vost)));
    }

    @Test
    public void theAlternateVoiceNeedsOneClearWinnerAndAnUnknownReleaseFails() throws Exception {
        String names = "\"name\":{\"main\":\"Город ветров\",\"english\":\"City of Lights\",\"alternative\":\"Город\"}";
        Catalog.Title anyYear = new Catalog.Title(new JSONObject("{\"id\":1," + names + "}"));
        // Without a year, two candidate titles score the same, so no single match is chosen and
        // the result is empty.
        assertTrue("two AnimeVost titles score alike", Catalog.alternate(anyYear).isEmpty());
        Catalog.Title known = new Catalog.Title(new JSONObject("{\"id\":1,\"year\":2015," + names + "}"));
        // With the year set, one candidate wins, and its six entries are returned.
        assertEquals("a differing year rules the other out", 6, Catalog.alternate(known).size());

        // A negative id refers to the alternate source, and an id that does not exist there throws
        // with this message.
        IOException missing = assertThrows(IOException.class, () -> Catalog.release(-9999));
        assertEquals("Release unavailable", missing.getMessage());
    }
}
