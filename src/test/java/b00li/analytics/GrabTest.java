/*
 * Drives the Grab analytics client against a local stats server under Robolectric. Each test
 * starts from a stopped client, initializes it with the config values and begins an app session.
 * It then polls the server until the expected number of accepted deltas or refused posts appears.
 * The first test checks the signed full post and then a delta holding only the changed account and
 * the heartbeat's use time. The second checks that a post refused for a wrong key is sent again
 * after the client restarts with the right key.
 */
package b00li.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.ellaro.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import replacements.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class GrabTest {
    private Context _ctx;
    private Resources _rs;

    @Before
    public void setUp() throws Exception {
        // Stopping before as well as after clears any instance a previous test left, so initialize
        // builds a new one.
        stopGrab();
        _ctx = RuntimeEnvironment.getApplication();
        _rs = _ctx.getResources();
        StatsServer.start();
    }

    @After
    public void tearDown() {
        stopGrab();
    }

    // Grab keeps one instance per process: stopping it and dropping it is how a test starts the app afresh.
    private static void stopGrab() {
        if (Grab._singleInstance != null)
            Grab._singleInstance.shutdown();
        Grab._singleInstance = null;
    }

    // as AppContext does, with the settings of config.xml
    private Grab initialize(String statKey) {
        return Grab.initialize(_ctx, _rs.getString(R.string.stat_url), _rs.getString(R.string.app_id), statKey,
                _rs.getString(R.string.stat_redistribution), 6L * 3600);
    }

    // The send queue's worker rests 10 s when it finds nothing to do, so a post may wait that long.
    private static void await(Callable<Boolean> done) throws Exception {
        // 25 seconds leaves room for one 10-second rest of the worker plus the post itself.
        long end = System.currentTimeMillis() + 25000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static Set<String> keys(JSONObject obj) {
        Set<String> keys = new HashSet<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); )
            keys.add(it.next());
        return keys;
    }

    @Test
    public void appSessionIsPostedSignedAndThenOnlyWhatChanged() throws Exception {
        Grab grab = initialize(_rs.getString(R.string.stat_key));
        grab.beginAppSession();
        final String id = Grab.getInstance().getAppSession().sessionId;
        await(() -> StatsServer.deltas(id).size() == 1);
        JSONObject begun = StatsServer.stat(id);
        // The device id is a 32-character string in the first, full post.
        assertEquals(32, begun.getString("deviceId").length());
        assertEquals(_rs.getString(R.string.app_id), begun.getJSONObject("app").getString("id"));
        assertEquals("android", begun.getJSONObject("device").getString("os"));

        // the account logs on (AppContext), then the heartbeat posts
        Grab.getInstance().getAppSession().accountId.setValue("C100");
        // Advancing the main looper by 30 seconds fires the heartbeat, which is why the delta
        // reports a use time of 30000.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        await(() -> StatsServer.deltas(id).size() == 2);

        JSONObject delta = new JSONObject(StatsServer.deltas(id).get(1));
        // The delta holds exactly these two keys. Unchanged fields such as deviceId are left out,
        // yet the server's merged stat still has them.
        assertEquals(new HashSet<>(Arrays.asList("accountId", "useTimeDelta")), keys(delta));
        assertEquals("C100", delta.getString("accountId"));
        assertEquals(30000, delta.getDouble("useTimeDelta"), 0);
        JSONObject merged = StatsServer.stat(id);
        assertEquals("C100", merged.getString("accountId"));
        assertEquals(begun.getString("deviceId"), merged.getString("deviceId"));
        assertEquals(0, StatsServer.refused(id));
    }

    @Test
    public void refusedPostStaysQueuedAndIsSentAfterRestart() throws Exception {
        // signed with a key the server does not hold: refused, so it stays in the queue
        Grab grab = initialize(_rs.getString(R.string.stat_key) + "-other");
        grab.beginAppSession();
        final String id = grab.getAppSession().sessionId;
        await(() -> StatsServer.refused(id) == 1);
        assertEquals(0, StatsServer.deltas(id).size());

        // Restarting with the right key, without beginning a new session, still delivers the
        // queued post under the same session id.
        stopGrab();
        initialize(_rs.getString(R.string.stat_key));
        await(() -> StatsServer.deltas(id).size() == 1);
        assertEquals("android", StatsServer.stat(id).getJSONObject("device").getString("os"));
    }
}
