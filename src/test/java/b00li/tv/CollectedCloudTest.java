/*
 * Runs the favourite-channel, favourite-programme and viewing-history managers against files in
 * temporary folders and against the cloud store over HTTP. Managers builds one home's set, each
 * local manager paired with a cloud manager that lists and stores its rows, and its start waits
 * until all three local managers have reported an update. cloudCount queries the store directly so
 * the tests can wait for a sync to land. The tests cover saving and reloading, separate files per
 * customer, retries of cloud lists refused without a token, and a history longer than its cached
 * window.
 */
package b00li.tv;

import static b00li.tv.LiveManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import b00li.util.BackgroundTask;
import b00li.util.ResetableTime;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import replacements.CloudStore;

/**
 * J9, J10, J12 behind the licence gate: a favourite channel, a favourite programme and a history row go to file
 * and to the cloud store, and come back into fresh managers, wired as AppContext wires them.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectedCloudTest {
    static final String SERVER = "http://127.0.0.1:18600";
    static final String CID = "ABCD123456789";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // BackgroundTask is set up before any manager is built, and the cloud store is started
        // before any cloud manager asks it for data.
        BackgroundTask.setup(100); // as AppContext does
        CloudStore.start();
    }

    /** One home's managers, built and joined as AppContext does. */
    static class Managers {
        final ResetableTime rt = new ResetableTime();
        final CollectedProgramManager programs;
        final CloudVodManager cloudVods;
        final CollectedChannelManager channels;
        final CloudChannelManager cloudChannels;
        final ViewingHistoryManager history;
        final CloudHistoryManager cloudHistory;
        /**
         * Bit mask of the local managers that have reported an update: 1 channels, 2 history, 4
         * programmes.
         */
        int reloaded;

        Managers(String home) {
            programs = new CollectedProgramManager(home, rt);
            // Each cloud manager is built over the local manager whose rows it syncs, so the local
            // one must exist first.
            cloudVods = new CloudVodManager(SERVER, programs);
            channels = new CollectedChannelManager(home);
            cloudChannels = new CloudChannelManager(SERVER, channels);
            history = new ViewingHistoryManager(home, rt);
            cloudHistory = new CloudHistoryManager(SERVER, history);
        }

        /** Starts the cloud managers for the customer and waits until each has listed its cloud data. */
        void start(String token) throws InterruptedException {
            cloudChannels.start(CID, token);
            cloudHistory.start(CID, token);
            cloudVods.start(CID, token);
            // The listeners are added after the cloud managers start, so the wait counts only
            // updates reported from here on; 7 is 1 | 2 | 4, every manager at least once.
            channels.addFavorChannelsUpdateListener(() -> reloaded |= 1);
            history.addViewingHistoryUpdateListener(() -> reloaded |= 2);
            programs.addFavorProgramUpdateListener(() -> reloaded |= 4);
            waitFor(() -> reloaded == 7);
        }
    }

    static int cloudCount(String action, String list, String token) throws Exception {
        // Asks the store for a list action with the token as bearer credential and returns the
        // length of the array under list; an HTTP error status or a missing key throws, which the
        // callers' wait loops treat as not yet.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/tvum?controller=tvum_favorite&action=" + action).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(list).length();
        }
    }

    @Test
    public void favouritesAndHistorySaveReloadAndRoundTripTheCloud() throws Exception {
        // A token unique to this run, so the store's counts only see rows added under it.
        String token = "token-" + System.nanoTime();
        String home = tmp.newFolder().getPath();
        // Seconds, two hours before now; the 32-character id below serves both the favourite
        // programme and the history row.
        long programTime = System.currentTimeMillis() / 1000 - 7200;
        String pid = "0123456789ABCDEF0123456789ABCDEF";

        Managers m = new Managers(home);
        m.start(token);
        m.channels.addFavorChannel("c1001", "Harbour News");
        m.programs.addFavorProgram(pid, "Morning Report", "c1001", "Harbour News", programTime);
        // Position 125000 of duration 7200000, not ended, number -1; the reload and the cloud
        // round trip below check each of these back.
        m.history.addViewingHistory(pid, "Morning Report", "c1001", "Harbour News", 125000, 7200000, false, -1);

        // saved: fresh managers reload them from the files
        CollectedChannelManager channels = new CollectedChannelManager(home);
        // Managers built over the same home with no cloud manager can only find what the first set
        // wrote to its files.
        channels.start(CID);
        assertEquals("Harbour News", channels.findFavorChannelById("c1001").getName());
        CollectedProgramManager programs = new CollectedProgramManager(home, new ResetableTime());
        programs.start(CID);
        assertEquals(programTime, programs.getFavorProgram(pid).getProgramTime());
        ViewingHistoryManager history = new ViewingHistoryManager(home, new ResetableTime());
        history.start(CID);
        assertEquals(1, history.getViewingHistoryCount());
        assertEquals(125000, history.getViewingHistory(0).getPosition());

        // synced: the cloud store holds each one for the token
        waitFor(() -> {
            // Syncing runs in the background, so the wait polls the store until each of the three
            // lists holds one row for the token.
            try {
                return cloudCount("listLive", "data", token) == 1 && cloudCount("listVod", "records", token) == 1
                        && cloudCount("listPlayRecord", "data", token) == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // listed back into a fresh home's managers
        Managers fresh = new Managers(tmp.newFolder().getPath());
        // A new, empty home with the same token: the three rows can only come from the cloud
        // lists.
        fresh.start(token);
        assertEquals(1, fresh.channels.getFavorChannelsCount());
        assertEquals("Harbour News", fresh.channels.getFavorChannel(0).getName());
        FavoriteProgram fp = fresh.programs.getFavorProgram(pid);
        assertEquals("Morning Report", fp.getName());
        assertEquals("c1001", fp.getChannelId());
        assertEquals(programTime, fp.getProgramTime());
        assertEquals(1, fresh.history.getViewingHistoryCount());
        ViewingHistory vh = fresh.history.getViewingHistory(0);
        assertEquals(pid, vh.getId());
        assertEquals(125000, vh.getPosition());
        assertEquals(7200000, vh.getDuration());
        assertEquals(-1, vh.getNo());
        assertFalse(vh.getEnded());

        history.destroy();
        fresh.history.destroy();

        // a removal reaches the store too
        m.channels.removeFavorChannel("c1001");
        // Removing the channel locally must also delete it in the store, so the live list falls
        // back to zero rows.
        waitFor(() -> {
            try {
                return cloudCount("listLive", "data", token) == 0;
            } catch (Exception e) {
                return false;
            }
        });
        m.history.destroy();
    }

    /** Another customer on the device starts with its own favourite channels, and theirs are saved apart. */
    @Test
    public void anotherCustomerKeepsItsOwnFavouriteChannels() throws Exception {
        String home = tmp.newFolder().getPath();
        String other = "EFGH987654321";
        // start switches the manager to a customer: the second call loads that customer's
        // favourites, here none, and the add after it is saved for that customer.
        CollectedChannelManager channels = new CollectedChannelManager(home);
        channels.start(CID);
        channels.addFavorChannel("c1001", "Harbour News");
        channels.start(other);
        assertEquals(0, channels.getFavorChannelsCount());
        channels.addFavorChannel("c2001", "Coast Sports");

        // A new manager over the same home finds each customer's channel again, so the two lists
        // were saved apart.
        CollectedChannelManager again = new CollectedChannelManager(home);
        again.start(other);
        assertEquals(1, again.getFavorChannelsCount());
        assertEquals("c2001", again.getFavorChannel(0).getId());
        again.start(CID);
        assertEquals(1, again.getFavorChannelsCount());
        assertEquals("c1001", again.getFavorChannel(0).getId());
    }

    /**
     * A cloud list refused for want of a token is retried for its customer: logging out drops the retry, and a
     * repeated progress report, deferred, leaves it to list the cloud once the token has come.
     */
    @Test
    public void aRefusedCloudListIsRetriedForItsCustomerOnly() throws Exception {
        // A pending retry shows up as a main-looper task scheduled later than now.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String token = "token-" + System.nanoTime();
        Managers other = new Managers(tmp.newFolder().getPath());
        other.start(token);
        // The other home puts one history row into the store under token, so a later cloud list
        // for that token has a row to bring back.
        other.history.addViewingHistory("0123456789ABCDEF0123456789ABCDEF", "Morning Report", "c1001", "Harbour News",
                125000, 7200000, false, -1);
        waitFor(() -> {
            try {
                return cloudCount("listPlayRecord", "data", token) == 1;
            } catch (Exception e) {
                return false;
            }
        });

        Managers m = new Managers(tmp.newFolder().getPath());
        // True while a delayed task sits on the main looper, such as the retry scheduled after a
        // refused list.
        BooleanSupplier retryPending = () -> looper.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
        for (BiConsumer<String, String> start : List.<BiConsumer<String, String>>of(m.cloudVods::start,
                m.cloudChannels::start, m.cloudHistory::start)) {
            // For each cloud manager in turn, an empty token gets the list refused and a retry
            // scheduled; starting again with an empty customer drops it, so after the looper runs
            // nothing is left pending.
            start.accept(CID, "");
            waitFor(retryPending);
            start.accept("", "");
            looper.idle();
            assertFalse(retryPending.getAsBoolean());
        }

        m.cloudHistory.start(CID, "");
        waitFor(retryPending);
        m.cloudHistory.start(CID, token);
        String pid = "FEDCBA9876543210FEDCBA9876543210";
        m.history.addViewingHistory(pid, "Cup Final", "c2001", "Coast Sports", 30000, 7200000, false, -1);
        // The second report for the same id only moves the position, from 30000 to 60000; the wait
        // below needs a task scheduled at least 30 seconds ahead.
        m.history.addViewingHistory(pid, "Cup Final", "c2001", "Coast Sports", 60000, 7200000, false, -1);
        waitFor(() -> looper.getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 30000);
        // Advancing the clock 5 seconds runs the tasks due by then, such as the retry, but not the
        // one 30 seconds or more ahead; the retry's list adds the other home's row to the local
        // one, making two.
        looper.idleFor(Duration.ofMillis(5000));
        waitFor(() -> m.history.getViewingHistoryCount() == 2);
        // Position 125000 is the value the other home stored, so this row came from the cloud.
        assertEquals(125000, m.history.getViewingHistory("0123456789ABCDEF0123456789ABCDEF").getPosition());
        other.history.destroy();
        m.history.destroy();
    }

    /**
     * A history longer than the cached window, as the cloud list resets it: removing a row before the window moves the
     * rows after it up, and a revalidation walks past a row with no channel and corrects the rest.
     */
    @Test
    public void aLongHistoryKeepsItsRowsInPlace() throws Exception {
        // 400 rows, so the reads and the revalidation reach rows on both sides of the cached
        // window.
        ViewingHistoryManager history = new ViewingHistoryManager(tmp.newFolder().getPath(), new ResetableTime());
        history.start(CID);
        List<ViewingHistoryItem> items = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            ViewingHistoryItem item = new ViewingHistoryItem();
            // Ids are i as 32 hex digits and watch times fall by one per row, so item i sits at
            // index i.
            item.id = String.format("%032X", i);
            item.name = "Programme " + i;
            item.channelId = "c1001";
            item.channelName = "Harbour News";
            item.duration = 7200000;
            item.no = -1;
            item.watchTime = 1700000000L - i; // newest first
            items.add(item);
        }
        history.beginTransaction();
        history.resetViewHistory(items);
        history.commit();

        assertEquals(items.get(399).id, history.getViewingHistory(399).getId());
        // Removing the newest row shifts every later row up by one: items[300], once at index 300,
        // is now at 299.
        history.removeViewingHistory(items.get(0).id);
        assertEquals(399, history.getViewingHistoryCount());
        assertEquals(items.get(300).id, history.getViewingHistory(299).getId());

        // A row with a null channel id and name, which the revalidation must walk past.
        history.addViewingHistory("0123456789ABCDEF0123456789ABCDEF", "Home video", null, null, 0, 60000, false, -1);
        // The callback renames Harbour News on each row it is given and returns true for every
        // row; item 399 is checked as well as item 1, so the renaming must reach the far end of
        // the list.
        history.revalidateViewingHistory((info, no, watchTime) -> {
            if ("Harbour News".equals(info.channelName)) info.channelName = "Harbour News HD";
            return true;
        });
        assertEquals("Harbour News HD", history.getViewingHistory(items.get(1).id).getChannelName());
        assertEquals("Harbour News HD", history.getViewingHistory(items.get(399).id).getChannelName());
        history.destroy();
    }
}
