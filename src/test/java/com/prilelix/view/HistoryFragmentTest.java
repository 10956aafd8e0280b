package com.prilelix.view;

import static com.prilelix.view.Screens.CID;
import static com.prilelix.view.Screens.box;
import static com.prilelix.view.Screens.click;
import static com.prilelix.view.Screens.item;
import static com.prilelix.view.Screens.listed;
import static com.prilelix.view.Screens.longPress;
import static com.prilelix.view.Screens.open;
import static com.prilelix.view.Screens.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ProgressBar;
import b00li.tv.ViewingHistory;
import b00li.tv.ViewingHistoryManager;
import com.ellaro.R;
import com.prilelix.MainUI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** J12 behind the gate: the history screen (left menu) lists the customer's viewing history from its manager, with
 *  the watched share, and its buttons pick and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@LooperMode(LooperMode.Mode.LEGACY)
public class HistoryFragmentTest {
    @Test
    public void listsTheHistoryAndDeletesThePicked() throws Exception {
        MainUI ui = Screens.start();
        ViewingHistoryManager history = ui.getAppContext().viewingHistory();
        history.start(CID);
        // as the player saves them: position and duration in ms
        history.addViewingHistory("P1", "Morning Report", "c1001", "Harbour News", 30000, 120000, false, -1);
        history.addViewingHistory("P2", "Cup Final", "c2001", "Coast Sports", 90000, 120000, false, -1);

        // in the manager's order (newest first): title, channel, duration, and the watched share
        View screen = open(ui, R.id.ctly_his);
        ViewingHistory newest = history.getViewingHistory(0), older = history.getViewingHistory(1);
        assertEquals(asList(newest.getName(), newest.getChannelName(), "00:02:00", older.getName(), older.getChannelName(),
                "00:02:00"), listed(screen, R.id.glv_history));
        assertEquals(newest.getPosition() / 1200, progress(item(screen, R.id.glv_history, 0)));
        assertEquals(older.getPosition() / 1200, progress(item(screen, R.id.glv_history, 1)));
        assertEquals("2", text(screen, R.id.tv_total));

        // a long press picks one; Clear drops the pick; a click picks the other; Delete removes it
        longPress(item(screen, R.id.glv_history, 0));
        click(screen.findViewById(R.id.btn_history_empty));
        click(item(screen, R.id.glv_history, 1));
        click(screen.findViewById(R.id.btn_history_del));
        assertEquals(asList(newest.getName(), newest.getChannelName(), "00:02:00"), listed(screen, R.id.glv_history));
        assertEquals("1", text(screen, R.id.tv_total));
        assertNull(history.getViewingHistory(older.getId()));

        // a long press picks one and ticks its box; unticking the box drops the pick, so Delete keeps it
        longPress(item(screen, R.id.glv_history, 0));
        click(box(screen, R.id.glv_history, 0));
        click(screen.findViewById(R.id.btn_history_del));
        assertEquals(asList(newest.getName(), newest.getChannelName(), "00:02:00"), listed(screen, R.id.glv_history));
        assertNotNull(history.getViewingHistory(newest.getId()));
    }

    static int progress(View item) {
        return ((ProgressBar) item.findViewById(R.id.pb_progress)).getProgress();
    }
}
