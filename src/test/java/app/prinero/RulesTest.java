package app.prinero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the account's stores that need Android: which records follow the account, how a status is set. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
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

    @Test
    public void aNewStatusAlwaysOutdatesThePreviousOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long future = System.currentTimeMillis() + 86_400_000L;
        context.getSharedPreferences("kadrWatchStatusGuest", 0).edit()
                .putString("9007", "{\"s\":\"want\",\"t\":" + future + "}").commit();
        assertTrue(KadrStatuses.set(context, 9007, "watching"));
        assertEquals("watching", KadrStatuses.get(context, 9007));
        JSONObject stored = new JSONObject(context.getSharedPreferences("kadrWatchStatusGuest", 0).getString("9007", ""));
        assertEquals("a clock behind the last mark", future + 1, stored.getLong("t"));

        assertFalse(KadrStatuses.set(context, 9007, "finished"));
        assertFalse(KadrStatuses.set(context, 0, "done"));
        assertEquals("none", KadrStatuses.get(context, 9014));
    }
}
