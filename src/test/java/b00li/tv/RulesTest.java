/*
 * Tests three rules apart from any server: EPG days in a Channel built straight from JSON split at
 * local midnight, history stays newest first as rows move or go, and the child lock password is
 * kept in the settings but unlocks only one session.
 */
package b00li.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import org.robolectric.RuntimeEnvironment;

import b00li.settings.AppSettings;
import b00li.util.ResetableTime;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the EPG, history and child-lock jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a channel with separators whose record_epg field is a JSON array written as a string,
     * one programme per time, each titled p plus its time.
     */
    Channel channel(int tzOffset, long... times) throws Exception {
        LiveManager lm = new LiveManager(tmp.newFolder().getPath(), tzOffset, new ResetableTime(), true);
        JSONArray epg = new JSONArray();
        for (long t : times) epg.put(new JSONObject().put("title", "p" + t).put("time", t).put("path", ""));
        String json = new JSONObject().put("id", "c1").put("name", "C").put("record_epg", epg.toString()).toString();
        return new Channel(lm, 0, false, 0, "", new JsonReader(new StringReader(json)));
    }

    @Test
    public void epgDaysSplitAtMidnightOfTheAppTimeZone() throws Exception {
        // 2024-03-09 14:30 and 15:30 UTC: 23:30 on Saturday the 9th and 00:30 on Sunday the 10th in UTC+9
        long before = 1710000000L - 1710000000L % 86400 + 14 * 3600 + 1800;
        long after = before + 3600;
        Channel tokyo = channel(32400, before, after);
        assertEquals(2, tokyo.getEPGDateCount());
        EPGDate sunday = tokyo.getEPGDate(1);
        // after - 1800 is the local midnight just before after, so the second day starts there.
        assertEquals(after - 1800, sunday.getStartTime());
        // The second day is day 0 here, and the UTC channel below puts the same instants on day 6.
        assertEquals(0, sunday.getDayInWeek());
        assertEquals(2, sunday.getMonth());
        assertEquals(10, sunday.getDate());
        // separator rows open each day, so the second programme sits after the second separator
        assertEquals(4, tokyo.getProgramCount());
        RecordedProgram second = tokyo.getProgram(sunday.getStartProgramIdx() + 1);
        assertEquals(after, second.getProgramTime());
        assertEquals(1, second.getDateIndex());
        assertEquals(0, second.getHour());
        assertEquals(30, second.getMin());
        // Row 1, the first programme, lasts until the second starts, 3600 seconds, though a
        // separator lies between them.
        assertEquals(3600, tokyo.getProgram(1).getDuration());

        // With offset 0 both times fall at 14:30 and 15:30 on the same day, so there is a single
        // date.
        Channel utc = channel(0, before, after);
        assertEquals(1, utc.getEPGDateCount());
        assertEquals(6, utc.getEPGDate(0).getDayInWeek());
    }

    @Test
    public void historyIsListedNewestFirstAcrossTheCacheWindow() throws Exception {
        ViewingHistoryManager vhm = new ViewingHistoryManager(tmp.newFolder().getPath(), new ResetableTime());
        vhm.start("ABCD123456789");
        long now = System.currentTimeMillis() / 1000;
        List<ViewingHistoryItem> items = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            ViewingHistoryItem item = new ViewingHistoryItem();
            item.id = "v" + i;
            item.name = item.channelId = item.channelName = "";
            // Ten seconds apart and all in the past, so v0 is newest and each row i sits at index
            // i.
            item.watchTime = now - 1000 - i * 10;
            items.add(item);
        }
        vhm.beginTransaction();
        vhm.resetViewHistory(items);
        vhm.commit();
        assertEquals(400, vhm.getViewingHistoryCount());
        assertEquals("v0", vhm.getViewingHistory(0).getId());
        assertEquals("v350", vhm.getViewingHistory(350).getId());
        assertEquals("v399", vhm.getViewingHistory(399).getId());
        assertEquals(null, vhm.getViewingHistory(400));

        // watching an old row again moves it to the front, in the cache and in the table
        vhm.getViewingHistory(5);
        // Re-adding v7 moves it to index 0 and pushes v0 to v6 down by one, while v8 and later
        // keep their places; the count stays 400.
        vhm.addViewingHistory("v7", "again", "", "", 1000, 2000, false, -1);
        assertEquals(400, vhm.getViewingHistoryCount());
        assertEquals("v7", vhm.getViewingHistory(0).getId());
        assertEquals("v0", vhm.getViewingHistory(1).getId());
        assertEquals("v8", vhm.getViewingHistory(8).getId());
        // Removing v0 from index 1 moves each later row up one, so v399 goes from 399 to 398.
        vhm.removeViewingHistory("v0");
        assertEquals("v1", vhm.getViewingHistory(1).getId());
        assertEquals("v399", vhm.getViewingHistory(398).getId());
        vhm.destroy();
    }

    @Test
    public void childLockIsRequiredUntilThePasswordUnlocksTheSession() {
        // The lock reads and writes its password through the AppSettings named settings.
        ChildLock lock = new ChildLock(new AppSettings(RuntimeEnvironment.getApplication(), "settings"));
        assertFalse(lock.requireChildLock());
        // Saving a non-empty password turns the lock on; a wrong try leaves it on, and the right
        // one unlocks it for this lock's session until clearValidateSession.
        lock.saveChildLockPassword("1234");
        assertTrue(lock.requireChildLock());
        assertFalse(lock.validateChildLock("12345"));
        assertTrue(lock.requireChildLock());
        assertTrue(lock.validateChildLock("1234"));
        assertFalse(lock.requireChildLock());
        lock.clearValidateSession();
        assertTrue(lock.requireChildLock());
        // kept in the settings: a new lock over the same settings asks for it too
        assertTrue(new ChildLock(new AppSettings(RuntimeEnvironment.getApplication(), "settings")).requireChildLock());
        lock.saveChildLockPassword("");
        assertFalse(lock.requireChildLock());
    }
}
