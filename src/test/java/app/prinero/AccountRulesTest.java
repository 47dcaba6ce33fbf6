/*
 * Unit tests of the account rules, each calling static helpers with JSON or numbers built in the
 * test and no device. Status maps are parsed, packed and merged; a sync agenda is driven through a
 * timeline of millisecond stamps to check waits and backoff; friend pair ids, link documents and
 * invites are checked in the document store's typed-field form; an update manifest is checked for
 * strict types and versions before a download is copied against its hash and length;
 * recommendations are ranked from seeds, saved genres and dismissals at a fixed clock.
 */
package app.prinero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of statuses, sync timing, friends, updates and recommendations. */
public class AccountRulesTest {
    /**
     * A 32-character lowercase hex room id; the invite test upper-cases it and expects the Invite
     * constructor to reject it.
     */
    private static final String ROOM = "0123456789abcdef0123456789abcdef";

    @Test
    public void statusPayloadsAreWholeAndTheLaterMarkWins() throws Exception {
        // A negative id such as "-4058" is a valid key, as the pack check below confirms.
        Map<String, KadrStatuses.Mark> parsed = KadrStatuses.parse("{\"12\":{\"s\":\"done\",\"t\":100},\"-4058\":{\"s\":\"want\",\"t\":5}}");
        // Keys come out in string order: "-4058" precedes "12" because '-' sorts before '1'.
        assertEquals("{\"-4058\":{\"s\":\"want\",\"t\":5},\"12\":{\"s\":\"done\",\"t\":100}}", KadrStatuses.pack(parsed));
        // Each payload differs from a valid one in a single respect: an unknown state, a
        // fractional time, a zero time, a key with a leading zero, or a key of ten digits, which
        // is beyond the int range.
        for (String bad : new String[]{"{\"12\":{\"s\":\"finished\",\"t\":100}}", "{\"12\":{\"s\":\"done\",\"t\":1.5}}",
                "{\"12\":{\"s\":\"done\",\"t\":0}}", "{\"012\":{\"s\":\"done\",\"t\":100}}", "{\"9999999999\":{\"s\":\"done\",\"t\":100}}"}) {
            assertThrows(bad, Exception.class, () -> KadrStatuses.parse(bad));
        }

        // Against the parsed map, "12" has the same time (100) with another state, "-4058" has an
        // older time (1 against 5), and "7" exists only here, so it must be carried into the
        // result.
        Map<String, KadrStatuses.Mark> remote = Map.of("12", new KadrStatuses.Mark("want", 100),
                "-4058", new KadrStatuses.Mark("done", 1), "7", new KadrStatuses.Mark("dropped", 3));
        Map<String, KadrStatuses.Mark> merged = KadrStatuses.merge(parsed, remote);
        assertEquals("equal times: the larger state", "want", merged.get("12").state);
        assertEquals("the later mark", "want", merged.get("-4058").state);
        assertEquals("dropped", merged.get("7").state);
    }

    @Test
    public void automaticSyncWaitsAndBacksOff() {
        // The agenda is given explicit millisecond stamps, so every due time below can be checked
        // exactly.
        KadrAutoSync.Agenda agenda = new KadrAutoSync.Agenda();
        agenda.changed();
        // Before any start() the first run is due at once, so due() is zero or in the past.
        assertTrue("the first run goes at once", agenda.due() <= 0);
        agenda.start(10_000);
        assertFalse(agenda.pending());
        agenda.changed();
        // With the start at 10 000, a change is due at 32 000, which is 22 s after the start.
        assertEquals("a write waits for the write interval", 32_000, agenda.due());
        agenda.flush();
        // flush() brings the same pending write forward to 12 500, which is 2.5 s after the start.
        assertEquals(12_500, agenda.due());

        agenda.start(20_000);
        // A round that ended at 21 000 with a failure must leave both the dirty and the pull flags
        // set, so the work is retried.
        agenda.finish(21_000, false, true);
        assertTrue("a failed write is kept", agenda.dirty && agenda.pull);
        // Waits are measured from 21 000; the first comes from the failure above and six more
        // follow from further failures.
        List<Long> waits = new ArrayList<>(List.of(agenda.due() - 21_000));
        for (int i = 0; i < 6; i++) {
            agenda.finish(21_000, false, false);
            waits.add(agenda.due() - 21_000);
        }
        // Each failure doubles the wait from 6 s until it is capped at 120 s: 6, 12, 24, 48 and 96
        // s, then 120 s twice.
        assertEquals(List.of(6_000L, 12_000L, 24_000L, 48_000L, 96_000L, 120_000L, 120_000L), waits);
        agenda.finish(30_000, true, false);
        // A successful round clears the retry time to 0.
        assertEquals(0L, agenda.nextRetry);
    }

    /**
     * Wraps a value in the typed-field object that the document store uses, for example
     * {"stringValue": "100002"}.
     */
    private static JSONObject value(String type, Object value) throws JSONException {
        return KadrFriends.typed(type, value);
    }

    /**
     * Builds an invite document as the store's REST interface returns it: a resource name under
     * the inbox, plus typed fields for room, title, episode, source and expiry.
     */
    private static JSONObject invite(String room, int title, String source) throws JSONException {
        return new JSONObject().put("name", "projects/p/databases/(default)/documents/kadrInvites/100001/inbox/100002")
                .put("fields", new JSONObject().put("roomId", value("stringValue", room))
                        .put("titleId", value("integerValue", String.valueOf(title)))
                        .put("episode", value("stringValue", "2")).put("source", value("stringValue", source))
                        .put("expiresAt", value("timestampValue", "2026-12-18T14:00:00Z")));
    }

    @Test
    public void friendDocumentsNeedValidIds() throws Exception {
        // The pair id joins the two ids lower first, whatever the order of the arguments.
        assertEquals("100000.200000", KadrFriends.pair("200000", "100000"));
        // The comparison is on strings, so "1000000" sorts before "999999" even though it is the
        // larger number.
        assertEquals("string order", "1000000.999999", KadrFriends.pair("999999", "1000000"));
        // An id paired with itself, an id with a leading zero, or a five-digit id gives an empty
        // pair id.
        for (String[] bad : new String[][]{{"100000", "100000"}, {"012345", "100000"}, {"12345", "100000"}}) {
            assertEquals("", KadrFriends.pair(bad[0], bad[1]));
        }

        // A pending link between 100002 and 100005, requested by 100002, with its members held in
        // an arrayValue of typed strings.
        JSONObject link = new JSONObject().put("updateTime", "2026-12-18T13:00:00Z").put("fields", new JSONObject()
                .put("members", value("arrayValue", value("values", new JSONArray()
                        .put(value("stringValue", "100002")).put(value("stringValue", "100005")))))
                .put("requester", value("stringValue", "100002")).put("status", value("stringValue", "pending")));
        assertEquals("/kadrFriendLinks/100002.100005", new KadrFriends.Link(link, "100005").path);
        // A viewer who is not one of the two members cannot build a Link.
        assertThrows("not a member", JSONException.class, () -> new KadrFriends.Link(link, "100009"));

        // The expiry is the timestampValue converted to epoch milliseconds.
        assertEquals(Instant.parse("2026-12-18T14:00:00Z").toEpochMilli(),
                new KadrFriends.Invite(invite(ROOM, 9007, "AniLiberty"), "100001").expires);
        assertThrows("a room id that is not hex", JSONException.class,
                () -> new KadrFriends.Invite(invite(ROOM.toUpperCase(), 9007, "AniLiberty"), "100001"));
        // A negative title id is refused in an invite.
        assertThrows("an unusable title", JSONException.class,
                () -> new KadrFriends.Invite(invite(ROOM, -9007, "AniLiberty"), "100001"));
    }

    /**
     * Schema and versionCode are taken as Object, so the tests can pass a number or a string and
     * check that only numbers are accepted.
     */
    private static String manifest(Object schema, String version, Object code, String download, String sha) throws JSONException {
        return new JSONObject().put("schema", schema).put("android", new JSONObject().put("version", version)
                .put("versionCode", code).put("download", download).put("sha256", sha)).toString();
    }

    @Test
    public void onlyANewerSignedReleaseIsOffered() throws Exception {
        // A 64-character uppercase hex digest; the accepted release is expected to hold it in
        // lowercase.
        String sha = "AB".repeat(32), url = "https://releases.example/downloads/Kadr-Android-1.10.0.apk";
        // 1.10.0 against an installed 1.9.5 passes because the parts are compared as numbers, 10 >
        // 9; as strings "1.10.0" would sort lower.
        KadrUpdates.Release release = KadrUpdates.check(manifest(1, "1.10.0", 2, url, sha), "1.9.5", 1);
        assertEquals("numeric version order", "1.10.0", release.version);
        assertEquals("ab".repeat(32), release.sha256);
        assertNull("an older version", KadrUpdates.check(manifest(1, "1.10.0", 2, url, sha), "1.10.1", 1));
        assertNull("the same code", KadrUpdates.check(manifest(1, "1.10.0", 1, url, sha), "1.9.5", 1));
        // The same manifest with versionCode given as the string "2" is refused, even though its
        // value is newer.
        assertNull("a code as text", KadrUpdates.check(manifest(1, "1.10.0", "2", url, sha), "1.9.5", 1));
        assertNull("another URL", KadrUpdates.check(manifest(1, "1.10.0", 2, url.replace("releases", "mirror"), sha), "1.9.5", 1));
        assertNull("a short hash", KadrUpdates.check(manifest(1, "1.10.0", 2, url, "ab"), "1.9.5", 1));
        assertNull("a schema as text", KadrUpdates.check(manifest("1", "1.10.0", 2, url, sha), "1.9.5", 1));
        assertNull("a leading zero", KadrUpdates.check(manifest(1, "1.010.0", 2, url.replace("1.10.0", "1.010.0"), sha), "1.9.5", 1));

        // The expected hash is computed here as lowercase hex of SHA-256 over four bytes.
        byte[] apk = "kadr".getBytes(StandardCharsets.UTF_8);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(KadrUpdates.verifiedCopy(new ByteArrayInputStream(apk), out, hash.toString(), apk.length));
        assertArrayEquals(apk, out.toByteArray());
        // A declared length of 5 against 4 actual bytes fails even with the right hash.
        assertFalse("another length", KadrUpdates.verifiedCopy(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), hash.toString(), 5));
        // Here -1 is passed as the length, so the failure comes from the hash alone; the empty
        // stream below fails the same way.
        assertFalse("another hash", KadrUpdates.verifiedCopy(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), "0".repeat(64), -1));
        assertFalse("nothing", KadrUpdates.verifiedCopy(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), hash.toString(), -1));
    }

    /**
     * A minimal catalogue title: an id, a main name and one genre.
     */
    private static Catalog.Title title(int id, String name, String genre) throws JSONException {
        return new Catalog.Title(new JSONObject().put("id", id).put("name", new JSONObject().put("main", name))
                .put("genres", new JSONArray().put(genre)));
    }

    /**
     * The hit titles' names in ranked order, so a whole ranking can be compared at once.
     */
    private static List<String> names(List<KadrInterests.Hit> hits) {
        List<String> out = new ArrayList<>();
        for (KadrInterests.Hit hit : hits) out.add(hit.title.name);
        return out;
    }

    @Test
    public void recommendationsFollowFavouritesFirstAndSkipWhatIsSeenOrDismissed() throws Exception {
        // Genres are read from objects' name or title with markup stripped, from plain strings,
        // and from the genre field split on ';' and '|'; the string "null" is dropped and "Драма",
        // which appears three times, is kept once.
        assertArrayEquals(new String[]{"Драма", "Комедия", "Меха", "Спорт"}, KadrInterests.tags(new JSONObject(
                "{\"genres\":[{\"name\":\"Драма\"},{\"title\":\"<b>Комедия</b>\"},\"Драма\",\"null\"],\"genre\":\"Меха; Спорт|Драма\"}")));

        // The clock is fixed at day 1000 in milliseconds, and both seeds were watched at that same
        // instant.
        long now = 1_000L * 86_400_000L;
        List<KadrInterests.Seed> seeds = List.of(new KadrInterests.Seed(1, "Один", now, true),
                new KadrInterests.Seed(2, "Два", now, false));
        Map<Integer, String[]> saved = Map.of(1, new String[]{"Драма"}, 2, new String[]{"Комедия"});
        // Title 5 differs from title 3 only in the case of its name, and title 6 shares its name
        // with seed 1; neither appears in the expected ranking.
        List<Catalog.Title> catalog = List.of(title(4, "Четыре", "Комедия"), title(3, "Три", "Драма"),
                title(5, "три", "Драма"), title(6, "Один", "Драма"), title(7, "Семь", "Драма"));
        List<KadrInterests.Hit> hits = KadrInterests.rank(seeds, catalog, saved, Map.of(), now);
        // The drama titles, the genre of the favourite seed 1, rank above the comedy of the
        // non-favourite seed 2.
        assertEquals(List.of("Три", "Семь", "Четыре"), names(hits));

        List<KadrInterests.Hit> after = KadrInterests.rank(seeds, catalog, saved,
                Map.of(3, new KadrInterests.Dismissal("Три", new String[]{"Драма"})), now);
        assertEquals(List.of("Семь", "Четыре"), names(after));
        // Семь was second before the dismissal and is first after it, yet its score is lower than
        // before, because the dismissed title's genre is drama.
        assertTrue("a dismissal weighs its genres down", after.get(0).score < hits.get(1).score);
    }
}
