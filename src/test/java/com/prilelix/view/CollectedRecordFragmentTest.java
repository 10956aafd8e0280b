package com.prilelix.view;

import static com.prilelix.view.Screens.CID;
import static com.prilelix.view.Screens.box;
import static com.prilelix.view.Screens.click;
import static com.prilelix.view.Screens.item;
import static com.prilelix.view.Screens.longPress;
import static com.prilelix.view.Screens.open;
import static com.prilelix.view.Screens.page;
import static com.prilelix.view.Screens.text;
import static com.prilelix.view.Screens.listed;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import b00li.widget.GeneralListView;
import com.ellaro.R;
import com.prilelix.AppContext;
import com.prilelix.MainUI;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** J9, J10 behind the gate: the favourites screen (left menu) lists the customer's favourite channels and recordings
 *  from their managers, and its buttons pick and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@LooperMode(LooperMode.Mode.LEGACY)
public class CollectedRecordFragmentTest {
    @Test
    public void listsFavouriteChannelsAndRecordingsAndDeletesThePicked() throws Exception {
        MainUI ui = Screens.start();
        AppContext ctx = ui.getAppContext();
        ctx.collectedChannels().start(CID);
        ctx.collectedPrograms().start(CID);
        // as the EPG's long press adds them
        ctx.collectedChannels().addFavorChannel("c1001", "Harbour News");
        ctx.collectedChannels().addFavorChannel("c2001", "Coast Sports");
        long time = System.currentTimeMillis() / 1000 - 7200;
        ctx.collectedPrograms().addFavorProgram("P1", "Morning Report", "c1001", "Harbour News", time);
        ctx.collectedPrograms().addFavorProgram("P2", "Cup Final", "c2001", "Coast Sports", time + 3600);

        View screen = open(ui, R.id.ctly_favorite);
        assertEquals(asList("Harbour News", "Coast Sports"), listed(screen, R.id.glv_channels));
        assertEquals("2", text(screen, R.id.tv_total));
        // a long press picks one; Clear drops the pick; a click picks the other; Delete removes it
        longPress(item(screen, R.id.glv_channels, 0));
        click(screen.findViewById(R.id.btn_favorite_empty));
        click(item(screen, R.id.glv_channels, 1));
        click(screen.findViewById(R.id.btn_favorite_del));
        assertEquals(asList("Harbour News"), listed(screen, R.id.glv_channels));
        assertEquals("1", text(screen, R.id.tv_total));
        assertNull(ctx.collectedChannels().findFavorChannelById("c2001"));
        // a long press picks one and ticks its box; unticking the box drops the pick, so Delete keeps it
        longPress(item(screen, R.id.glv_channels, 0));
        click(box(screen, R.id.glv_channels, 0));
        click(screen.findViewById(R.id.btn_favorite_del));
        assertEquals(asList("Harbour News"), listed(screen, R.id.glv_channels));
        // while picking, the list stays as it is when the cloud sync empties the favourites; its box still answers
        longPress(item(screen, R.id.glv_channels, 0));
        ctx.collectedChannels().resetChannels(Collections.emptyList());
        click(box(screen, R.id.glv_channels, 0));
        click(screen.findViewById(R.id.btn_favorite_cancel));
        assertEquals(asList(), listed(screen, R.id.glv_channels));

        // the recordings tab: newest first, with their channels
        page(screen, R.id.collect_pager, 1);
        assertEquals(asList("Cup Final", "Coast Sports", "Morning Report", "Harbour News"),
                listed(screen, R.id.glv_videos));
        assertEquals("2", text(screen, R.id.tv_total));
        longPress(item(screen, R.id.glv_videos, 0));
        click(screen.findViewById(R.id.btn_recored_del));
        assertEquals(asList("Morning Report", "Harbour News"), listed(screen, R.id.glv_videos));
        assertNull(ctx.collectedPrograms().getFavorProgram("P2"));
        longPress(item(screen, R.id.glv_videos, 0));
        click(box(screen, R.id.glv_videos, 0));
        click(screen.findViewById(R.id.btn_recored_del));
        assertEquals(asList("Morning Report", "Harbour News"), listed(screen, R.id.glv_videos));
    }

    /** A grid of the favourites' kind (four columns) with a margin at its bottom gives it to each item of its last row. */
    @Test
    public void aGridsBottomMarginGoesToItsWholeLastRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GeneralListView grid = new GeneralListView(activity);
        grid.setOrientation(0, 4, 30);
        grid.setViewAndData(R.layout.favorite_channel_item_layout, new GeneralListView.IDataList() {
            @Override
            public int getCount() {
                return 10;
            }

            @Override
            public void fillView(View view, int position, int type) {
            }

            @Override
            public Object getItem(int position) {
                return position;
            }
        });
        activity.setContentView(grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 960, 2000);
        for (int i = 0; i < 10; i++)
            assertEquals("item " + i, i >= 8 ? 30 : 0, grid.getLayoutManager().getBottomDecorationHeight(grid.getItemView(i)));
    }
}
