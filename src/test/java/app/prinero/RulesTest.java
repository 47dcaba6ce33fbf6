package app.prinero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the player and the sync rest on: which streams play directly, which records follow the account. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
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
    public void onlyWatchRecordsFollowTheAccount() {
        assertTrue(KadrCloud.isSyncKey("recent/9007"));
        assertTrue(KadrCloud.isSyncKey("favorite/9007"));
        assertTrue(KadrCloud.isSyncKey("episode/9007/2"));
        assertFalse("a link to a file on this device", KadrCloud.isSyncKey("media/episode/9007/2"));
        assertFalse(KadrCloud.isSyncKey("use/episode/9007/2"));
        assertFalse(KadrCloud.isSyncKey("designAccent"));
        assertFalse(KadrCloud.isSyncKey(null));
    }
}
