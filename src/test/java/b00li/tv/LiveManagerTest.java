/*
 * Loads the channel list and one channel's EPG from the content server through LiveManager, and
 * checks how the EPG is split into days in the app's time zone, how programmes link to each other,
 * and that a second manager over the same folder shows the cached list first. waitFor is also
 * imported by other test classes. Listeners store each event as an array so the tests can wait for
 * the last one and read its fields.
 */
package b00li.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import b00li.listener.IListener4;
import b00li.util.BackgroundTask;
import b00li.util.ResetableTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacements.ContentServer;

/** J3: the channel list and a channel's EPG from the content replacement, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class LiveManagerTest {
    /**
     * Time-zone offset in seconds, nine hours ahead of UTC; checkEpg adds it to a date's start
     * before testing for midnight.
     */
    static final int TZ = 32400;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        BackgroundTask.setup(100); // as AppContext does
        ContentServer.start();
    }

    /** The config as TVUMLicense.AccountInfo.toProductConfig builds it from an account's product_config. */
    public static ProductConfig productConfig() throws Exception {
        // The hosts point at the content server started in setUp.
        return new ProductConfig(new JSONObject("{\"vms_host\":\"http://127.0.0.1:18600\","
                + "\"vms_rtmfp_host\":\"rtmfp://127.0.0.1:18600\",\"vms_uid\":\"u1\",\"vms_live_cid\":\"live\"}"));
    }

    /**
     * Polls done for up to 15 seconds, running the main looper's pending tasks every 10 ms so
     * posted callbacks are delivered; if done is still false at the deadline, the assertion fails
     * with timed out.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void loadsChannelsAndEpgSplitIntoDaysAndReusesTheCache() throws Exception {
        String home = tmp.getRoot().getPath();
        LiveManager lm = new LiveManager(home, TZ, new ResetableTime(), true);
        List<Object[]> channelEvents = new ArrayList<>();
        // Each event is stored as error, loading, from cache, changed.
        lm.addChannelsUpdatedListener((IListener4<Error, Boolean, Boolean, Boolean>) (e, loading, cache, changed) ->
                channelEvents.add(new Object[] {e, loading, cache, changed}));
        lm.start(productConfig());
        waitFor(() -> lm.getChannelCount() > 0);
        Object[] last = channelEvents.get(channelEvents.size() - 1);
        assertTrue(((Error) last[0]).ok());
        // The last event must come from the server, not the cache: the home folder is empty when
        // lm starts.
        assertEquals(false, last[2]);

        // sorted by category in first-seen order, uncategorised last, then by number
        assertEquals(6, lm.getChannelCount());
        // The category count includes the undefined category, which sits last at index 3.
        assertEquals(4, lm.getChannelCategoryCount());
        assertEquals("News", lm.getChannelCategory(0).getName());
        assertEquals(2, lm.getChannelCategory(0).getCount());
        assertEquals("Sports", lm.getChannelCategory(1).getName());
        assertTrue(lm.getChannelCategory(3).isUndefined());
        assertEquals("Harbour News", lm.getChannel(0).getName());
        assertTrue(lm.getChannel(0).isFree());
        assertTrue(lm.findChannel("Late Cinema").isRestrict());
        assertEquals("http://127.0.0.1:18600/live/harbour-news.json?type=live", lm.getChannel(0).getPlayUrl());

        // one channel's EPG, as the guide loads it when the channel is selected
        List<Object[]> epgEvents = new ArrayList<>();
        lm.addEPGUpdatedListener((IListener4<Error, Boolean, String, Boolean>) (e, loading, id, updated) ->
                epgEvents.add(new Object[] {e, loading, id, updated}));
        lm.loadChannelEPG(0);
        // Waits for the latest EPG event to be one with loading false, which ends the load.
        waitFor(() -> !epgEvents.isEmpty() && !(Boolean) epgEvents.get(epgEvents.size() - 1)[1]);
        Object[] epg = epgEvents.get(epgEvents.size() - 1);
        assertTrue(((Error) epg[0]).ok());
        assertEquals("c1001", epg[2]);
        assertEquals(true, epg[3]);

        Channel c = lm.getChannel(0);
        assertEquals(4, c.getEPGDateCount()); // two days before today, today, one after
        checkEpg(c, lm.getCurrentTime(), TZ);

        // the periodic EPG scan asks first for the channels tried longest ago: the never-tried ones before channel 0
        List<Channel> due = new ArrayList<>();
        for (int i = 0; i < lm.getChannelCount(); i++) due.add(lm.getChannel(i));
        // NeedLoadChannelSorter puts channels with try time 0 first and c, the channel just
        // loaded, last.
        Collections.sort(due, new LiveManager.NeedLoadChannelSorter());
        assertEquals(0, due.get(0).getTryServerTime());
        assertEquals(c, due.get(due.size() - 1));

        // the next start shows the cached list and EPG before the server answers
        LiveManager again = new LiveManager(home, TZ, new ResetableTime(), true);
        List<Object[]> cachedEvents = new ArrayList<>();
        again.addChannelsUpdatedListener((IListener4<Error, Boolean, Boolean, Boolean>) (e, loading, cache, changed) -> {
            // Only events with loading false and cache true are kept, with the channel count and
            // date count read at that moment, before a later server answer can change them.
            if (!loading && cache) cachedEvents.add(new Object[] {e, again.getChannelCount(), again.getChannel(0).getEPGDateCount()});
        });
        // again is built over lm's home, so it can read what lm cached.
        again.start(productConfig());
        waitFor(() -> !cachedEvents.isEmpty());
        assertTrue(((Error) cachedEvents.get(0)[0]).ok());
        assertEquals(6, cachedEvents.get(0)[1]);
        assertEquals(4, cachedEvents.get(0)[2]);
        lm.destroy();
        again.destroy();
    }

    /** A zone 13 hours ahead (New Zealand's summer time, Tonga) has its guide split at its own midnights too. */
    @Test
    public void theGuideOfAZoneThirteenHoursAheadIsSplitIntoDays() throws Exception {
        // An offset of 13 * 3600 seconds; checkEpg then requires each day to start where start +
        // 46800 is a multiple of 86400.
        LiveManager lm = new LiveManager(tmp.getRoot().getPath(), 13 * 3600, new ResetableTime(), true);
        lm.start(productConfig());
        waitFor(() -> lm.getChannelCount() > 0);
        lm.loadChannelEPG(0);
        waitFor(() -> lm.getChannel(0).getEPGDateCount() > 0);
        checkEpg(lm.getChannel(0), lm.getCurrentTime(), 13 * 3600);
        lm.destroy();
    }

    /** Days each starting at midnight in the app's zone tz; ended programmes recorded. */
    static void checkEpg(Channel c, long now, int tz) {
        // Each date's start plus tz must be a multiple of 86400, and the next date must start
        // 86400 seconds later; with tz 32400, a day starts at 15:00 UTC of the day before.
        for (int d = 0; d < c.getEPGDateCount(); d++) {
            EPGDate date = c.getEPGDate(d);
            assertEquals(0, (date.getStartTime() + tz) % 86400);
            if (d > 0) assertEquals(86400, date.getStartTime() - c.getEPGDate(d - 1).getStartTime());
            // The date's first row is a separator carrying the date's start as its time.
            RecordedProgram sep = c.getProgram(date.getStartProgramIdx());
            assertTrue(sep.seperator());
            assertEquals(date.getStartTime(), sep.getProgramTime());
            assertEquals(0, sep.compareTo(sep));
        }
        checkDurations(c);
        // now is the manager's current time, so the current programme is judged on the same clock
        // that marked it current.
        RecordedProgram current = c.currentProgram();
        assertNotNull(current);
        assertTrue(current.current());
        assertTrue(current.getProgramTime() <= now && now < current.getNext().getProgramTime());
        assertFalse(current.recorded());
        assertTrue(current.getPre().recorded());
        assertEquals(32, current.getPre().getId().length());
        assertTrue(current.getNext().future());
        assertFalse(current.getNext().recorded());
    }

    /** Each programme but the last lasts until the next one starts. */
    static void checkDurations(Channel c) {
        // Separators are skipped, so a programme's duration is compared with the start of the next
        // real programme even across a day boundary; the last programme is never checked.
        RecordedProgram last = null;
        for (int i = 0; i < c.getProgramCount(); i++) {
            RecordedProgram p = c.getProgram(i);
            if (p.seperator()) continue;
            if (last != null) assertEquals(p.getProgramTime() - last.getProgramTime(), last.getDuration());
            last = p;
        }
    }

    /** Without date separators, each programme's index is its place in the list, and the dates start at theirs. */
    @Test
    public void withoutSeparatorsEachProgrammeKeepsItsPlace() throws Exception {
        // The last argument false builds the manager without separator rows, unlike the other
        // tests.
        LiveManager lm = new LiveManager(tmp.getRoot().getPath(), TZ, new ResetableTime(), false);
        lm.start(productConfig());
        waitFor(() -> lm.getChannelCount() > 0);
        List<Boolean> loading = new ArrayList<>();
        lm.addEPGUpdatedListener((IListener4<Error, Boolean, String, Boolean>) (e, busy, id, updated) -> loading.add(busy));
        lm.loadChannelEPG(0);
        waitFor(() -> !loading.isEmpty() && !loading.get(loading.size() - 1));

        Channel c = lm.getChannel(0);
        assertEquals(4, c.getEPGDateCount());
        for (int i = 0; i < c.getProgramCount(); i++) {
            assertFalse(c.getProgram(i).seperator());
            assertEquals(i, c.getProgram(i).getIndex());
        }
        for (int d = 0; d < 4; d++) {
            RecordedProgram first = c.getProgram(c.getEPGDate(d).getStartProgramIdx());
            // Each date's start index points at a programme whose date index is d; where it has a
            // predecessor, pre.next must lead back to it.
            assertEquals(d, first.getDateIndex());
            assertEquals(first, first.getPre() == null ? first : first.getPre().getNext());
        }
        checkDurations(c);
        long now = lm.getCurrentTime();
        // Without separators the current programme is still found by its time span.
        RecordedProgram current = c.currentProgram();
        assertTrue(current.getProgramTime() <= now && now < current.getNext().getProgramTime());
        lm.destroy();
    }
}
