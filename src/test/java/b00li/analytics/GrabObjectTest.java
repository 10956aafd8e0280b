/*
 * Checks the analytics property tree built from grab objects. The tests cover three rules:
 * defining a key twice replaces the property and resets its marks; the changed and has-value marks
 * pass through nested objects and arrays, and a snapshot clears them; JSON nulls are dropped on
 * import. Sessions are built in memory and turned to JSON through GrabJSON or GrabSend, and
 * org.json parses the text back for the assertions.
 */
package b00li.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GrabObjectTest {
    @Test
    public void redefiningAKeyReplacesItsProperty() throws Exception {
        GrabAPPSession sess = new GrabAPPSession();
        // as SettingsFragment's diagnosis: step 1 defines "internet", fails, and defines it again
        GrabAppUseEvent event = sess.appUse("diagnose");
        event.extra.defineProperty("internet", new GrabString(false));
        event.extra.setValue("internet", "step 1 failed");
        GrabString second = (GrabString) event.extra.defineProperty("internet", new GrabString(false));
        // Right after the second define, the extra object reports neither a value nor a change, so
        // the earlier failed text no longer counts.
        assertFalse(event.extra.getHasValue());
        assertFalse(event.extra.getChanged());
        event.extra.setValue("internet", "OK");
        assertSame(second, event.extra.getValues().get("internet"));
        event.finish();

        JSONArray events = new JSONObject(GrabJSON.toJSONString("", sess, true)).getJSONArray("events");
        JSONObject extra = events.getJSONObject(0).getJSONObject("extra");
        // Exactly one key survives in the event's extra, holding the value set on the second
        // property.
        assertEquals(1, extra.length());
        assertEquals("OK", extra.getString("internet"));
    }

    @Test
    public void changedAndHasValueCountThroughObjectsAndArrays() throws Exception {
        GrabAPPSession sess = new GrabAPPSession();
        sess.deviceId.setValue("D");
        sess.device.videoCodecs.push("video/avc");
        sess.geo.pt.push(139.5);
        sess.geo.pt.push(35.5);
        JSONObject first = new JSONObject(new GrabSend(0, sess)._stat);
        assertEquals("video/avc", first.getJSONObject("device").getJSONArray("videoCodecs").getString(0));
        // the snapshot cleared every change mark down through the arrays: nothing is left to send
        assertFalse(sess.getChanged());
        assertNull(new GrabSend(0, sess)._stat);

        // one change deep down, and an event: only they are sent
        sess.geo.pt.clear();
        sess.geo.pt.push(1.5);
        sess.geo.pt.push(2.5);
        sess.appPause();
        JSONObject second = new JSONObject(new GrabSend(0, sess)._stat);
        // Only geo and events are sent, giving two top-level keys, and geo holds only pt.
        assertEquals(2, second.length());
        assertEquals(1, second.getJSONObject("geo").length());
        assertEquals(2.5, second.getJSONObject("geo").getJSONArray("pt").getDouble(1), 0);
        assertEquals("pause", second.getJSONArray("events").getJSONObject(0).getString("type"));
        // Sending the snapshot also empties the session's event list.
        assertTrue(sess.events.getValues().isEmpty());

        // clearing takes back what the elements held, up to the containers above
        sess.geo.pt.clear();
        assertFalse(sess.geo.getHasValue());
        // The session still has values from deviceId and the codec list, so emptying geo's only
        // array clears geo but not the session.
        assertTrue(sess.getHasValue());
    }

    @Test
    public void jsonNullsAreLeftOut() throws Exception {
        GrabObject grab = new GrabObject(false);
        // A null inside the array is dropped too: [1,null,"y"] comes back as [1,"y"].
        JSON2Grab.JSONConvert(new JSONObject("{\"a\":null,\"list\":[1,null,\"y\"],\"b\":\"x\"}"), grab);
        assertFalse(grab.getValues().containsKey("a"));
        assertEquals("{\"list\":[1,\"y\"],\"b\":\"x\"}", GrabJSON.toJSONObject("", grab, false).toString().replace("1.0", "1"));
    }
}
