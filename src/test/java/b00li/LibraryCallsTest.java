package b00li;

import static b00li.tv.LiveManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import b00li.analytics.GrabJSON;
import b00li.analytics.GrabObject;
import b00li.analytics.JSON2Grab;
import b00li.movie.ChildLock;
import b00li.util.NetWork;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import replacements.ContentServer;

/** J20: library calls that nothing in the app uses still do their work. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void movieChildLockJsonToGrabAndJsonFromServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ChildLock lock = new ChildLock(ctx, 0);
        assertFalse(lock.getShowChildLock());
        lock.setPassword("1234");
        assertTrue(new ChildLock(ctx, 0).hasPassword());
        assertFalse(lock.validatePassword("0000", true));
        assertTrue(lock.validatePassword("1234", true));
        assertTrue(lock.getShowChildLock());

        GrabObject grab = new GrabObject(false);
        JSON2Grab.JSONConvert(new JSONObject("{\"name\":\"x\",\"list\":[1,\"y\"],\"sub\":{\"ok\":true}}"), grab);
        assertEquals("{\"name\":\"x\",\"list\":[1,\"y\"],\"sub\":{\"ok\":true}}",
                GrabJSON.toJSONObject("", grab, false).toString().replace("1.0", "1"));

        ContentServer.start();
        String[] body = new String[1];
        new NetWork().getJSONFromServer("http://127.0.0.1:18600/api?action=listLives&no_epg=1", new NetWork.IDataCallBack() {
            @Override
            public void onData(String data) {
                body[0] = data;
            }

            @Override
            public void onError(Exception exception) {
                body[0] = exception.toString();
            }
        });
        waitFor(() -> body[0] != null);
        assertEquals("OK", new JSONObject(body[0]).getString("code"));
    }
}
