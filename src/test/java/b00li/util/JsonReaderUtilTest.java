/*
 * Reads one JSON object field by field and checks that each JsonReaderUtil opt call consumes
 * exactly one value of any type. When the type does not fit, the call returns a default, so the
 * following nextName still lines up.
 */
package b00li.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonReaderUtilTest {
    @Test
    public void eachValueIsConsumedAndOddOnesGiveTheDefault() throws Exception {
        JsonReader r = new JsonReader(new StringReader(
                "{\"tags\":null,\"no\":12,\"name\":7,\"epg\":[{\"a\":1},2],\"level\":\"x\",\"time\":1505800000123,"
                        + "\"timeshift\":true,\"free\":\"yes\",\"list\":[]}"));
        r.beginObject();
        assertEquals("tags", r.nextName());
        assertEquals("", JsonReaderUtil.optString(r)); // null: Channel splits it at once
        assertEquals("no", r.nextName());
        assertEquals(12, JsonReaderUtil.optInt(r));
        assertEquals("name", r.nextName());
        assertEquals("7", JsonReaderUtil.optString(r));
        assertEquals("epg", r.nextName());
        // The array, nested object included, is skipped whole and gives the empty string.
        assertEquals("", JsonReaderUtil.optString(r));
        assertEquals("level", r.nextName());
        assertEquals(0, JsonReaderUtil.optInt(r));
        assertEquals("time", r.nextName());
        // This value exceeds the int range, so it needs the long reader.
        assertEquals(1505800000123L, JsonReaderUtil.optLong(r));
        assertEquals("timeshift", r.nextName());
        assertTrue(JsonReaderUtil.optBoolean(r));
        assertEquals("free", r.nextName());
        // The string yes reads as false.
        assertFalse(JsonReaderUtil.optBoolean(r));
        assertEquals("list", r.nextName());
        r.beginArray();
        assertEquals("", JsonReaderUtil.optString(r)); // missing: nothing there to read
        // endArray succeeds only because the call above consumed nothing at the array's end.
        r.endArray();
        r.endObject();
    }
}
