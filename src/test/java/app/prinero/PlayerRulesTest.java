package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

/** The rules playback rests on: direct streams, HLS variants, qualities, the lock, episode ids and kadr links. */
public class PlayerRulesTest {
    @Test
    public void directStreamsAreHttpsPlaylistsOrMp4() {
        assertTrue(StreamCandidate.accepts("https://cdn.kodik.example/s/1/720.mp4:hls:manifest.m3u8"));
        assertTrue(StreamCandidate.accepts("https://host.example/a/video.MP4?token=1"));
        assertFalse("a player page", StreamCandidate.accepts("https://kodikplayer.com/seria/1/ab/720p"));
        assertFalse(StreamCandidate.accepts("http://host.example/a.m3u8"));
        assertFalse(StreamCandidate.accepts("https://host.example/a.m3u8.html"));
        assertFalse(StreamCandidate.accepts("not a url at all"));
        assertFalse(StreamCandidate.accepts(null));
    }

    @Test
    public void aProbedStreamMatchesOnlyTheSameLength() {
        assertTrue(StreamCandidate.matches(1_440_000, 1_441_000));
        assertFalse(StreamCandidate.matches(1_440_000, 1_380_000));
        assertFalse("an unknown length never matches", StreamCandidate.matches(0, 0));
        assertFalse(StreamCandidate.matches(1_440_000, -1));
    }

    @Test
    public void masterPlaylistsGiveOnlyPlainSameHostVariantsInRange() {
        URI source = URI.create("https://cdn.kodik.example/s/1/720.mp4:hls:manifest.m3u8");
        String text = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1920x1080\n1080.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720,AUDIO=\"a\"\n720a.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=160x90\n90.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=854x480\nhttps://other.example/480.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=640x360\n360.mp4\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\n#EXT-X-MEDIA:TYPE=VIDEO\n720b.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\n720.m3u8\n";
        assertEquals(Map.of(1080, "https://cdn.kodik.example/s/1/1080.m3u8", 720, "https://cdn.kodik.example/s/1/720.m3u8"),
                KadrKodik.parse(source, text));
        assertTrue("without the header", KadrKodik.parse(source, text.substring(8)).isEmpty());
        assertTrue("an http source", KadrKodik.parse(URI.create("http://cdn.kodik.example/a.m3u8"), text).isEmpty());
    }

    @Test
    public void qualitiesAndTheLock() {
        Map<Integer, String> options = new LinkedHashMap<>();
        for (int height : new int[]{720, 1080, 0, 5000}) options.put(height, "https://x.example/" + height + ".m3u8");
        options.put(480, " ");
        assertEquals(List.of(1080, 720), KadrPlayerUi.qualities(options));

        KadrPlayerUi.LockModel lock = new KadrPlayerUi.LockModel();
        assertFalse("a tap reveals nothing while unlocked", lock.reveal());
        lock.change(true);
        assertFalse("locking starts with the button hidden", lock.shown());
        assertTrue(lock.reveal());
        assertTrue(lock.shown());
        lock.change(false);
        assertFalse(lock.shown());
    }

    @Test
    public void episodeIdsAreCanonicalAndTiedToTheirSource() {
        assertEquals("10", KadrId.canonical("10.00"));
        assertEquals("1.5", KadrId.canonical("01.50"));
        for (String bad : new String[]{"0", "-1", "1e2", "123456", null}) assertEquals(bad, "", KadrId.canonical(bad));

        assertTrue(new KadrId(9007, "2", "AniLiberty").usable());
        assertFalse("AniLiberty has no negative ids", new KadrId(-2100, "2", "AniLiberty").usable());
        assertTrue(new KadrId(-2100, "2", "AnimeVost").usable());
        assertTrue(new KadrId(-4058, "1", KadrId.KODIK_SOURCE).usable());
        assertFalse(new KadrId(9007, "1", KadrId.KODIK_SOURCE).usable());
        assertFalse(new KadrId(9007, "x", "AniLiberty").usable());

        assertEquals(KadrId.KODIK_SOURCE, KadrId.nativeSource(-4058, "Студийная Банда", new Object()));
        assertEquals("Студийная Банда", KadrId.nativeSource(-4058, "Студийная Банда", null));
        assertEquals(150_000L, KadrId.expected(30_000, true, 1_000, 200_000));
        assertEquals("paused", 30_000L, KadrId.expected(30_000, false, 1_000, 200_000));
        assertEquals("a clock behind the resume", 30_000L, KadrId.expected(30_000, true, 5_000, 1_000));
    }

    @Test
    public void kadrLinksCarryOneCleanTitle() throws Exception {
        assertEquals("Сад механизмов", KadrLink.parse("kadr://open?title=%20%D0%A1%D0%B0%D0%B4%20%20%D0%BC%D0%B5%D1%85%D0%B0%D0%BD%D0%B8%D0%B7%D0%BC%D0%BE%D0%B2"));
        for (String bad : new String[]{"kadr://other?title=A", "kadr://open?title=A#x", "kadr://open/x?title=A",
                "kadr://open?title=javascript%3Aalert(1)", "kadr://open?title=https%3A%2F%2Fx.example",
                "kadr://open?title=A%07B", "kadr://open?title=--", "kadr://open?title=" + "a".repeat(121), null}) {
            assertNull(bad, KadrLink.parse(bad));
        }

        Catalog.Title garden = new Catalog.Title(new JSONObject("{\"id\":9035,\"name\":{\"main\":\"Сад  механизмов\"}}"));
        Catalog.Title other = new Catalog.Title(new JSONObject("{\"id\":9036,\"name\":{\"main\":\"сад механизмов\"}}"));
        Catalog.Title unrelated = new Catalog.Title(new JSONObject("{\"id\":9042,\"name\":{\"main\":\"Кухня\"}}"));
        assertEquals(9035, KadrLink.definite("Сад механизмов", List.of(garden, unrelated, garden), false));
        assertEquals("two titles under one name", 0, KadrLink.definite("Сад механизмов", List.of(garden, other), false));
        assertEquals("a loose title", 0, KadrLink.definite("Сад механизмов", List.of(garden), true));
    }
}
