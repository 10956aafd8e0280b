package com.prilelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static b00li.tv.LiveManagerTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import b00li.tv.Channel;
import b00li.tv.CollectedProgramManager;
import b00li.tv.LiveManager;
import b00li.tv.LiveManagerTest;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.util.ResetableTime;
import b00li.widget.GeneralListView;
import com.ellaro.R;
import com.prilelix.view.ChannelEPGFragment;
import com.prilelix.view.FragmentTabsLayout;
import com.prilelix.view.NavigationBar;
import com.prilelix.view.PlayerView;
import com.sun.net.httpserver.HttpExchange;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import replacements.ContentServer;
import replacements.LocalServer;
import welbetor.PlayContentUrlsTest;

/** Issue 9: the joins between existing parts, through MainUI behind the licence gate (J11, J3, J7, J13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@LooperMode(LooperMode.Mode.LEGACY)
public class JoinsTest {
    static final String CID = "TESTCUSTOMER1";

    /** MainUI past the gate: the channel list from the content replacement and a customer's collections. The start-up
     *  login (at 100 ms) comes first: under the legacy looper its modal loop returns at once, as a cancel makes it return
     *  on a device, and the finish() that follows is not carried out by Robolectric. */
    private MainUI start() throws Exception {
        Host.prepare();
        MainUI ui = Robolectric.buildActivity(MainUI.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AppContext ctx = ui.getAppContext();
        ctx.liveManager().start(LiveManagerTest.productConfig());
        waitFor(() -> ctx.jobProgress().getProgress() == 100);
        waitFor(() -> Show.texts(ui.findViewById(R.id.glv_channels)).contains("Harbour News"));
        ctx.collectedPrograms().start(CID);
        return ui;
    }

    private static void press(MainUI ui, int keyCode) {
        ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The user closes the login the licence check asked for. */
    private static void closeLogin(MainUI ui) {
        assertTrue(ui.loginDialogShown());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertFalse(ui.loginDialogShown());
    }

    /** The device's part: frames drawn for ms, which runs the pager's scroll. */
    private static void drawFrames(MainUI ui, int ms) {
        View root = ui.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    @Test
    public void aLongPressOnAFutureProgrammeReservesItListsItPromptsOnceAndWatchPlaysItsChannel() throws Exception {
        MainUI ui = start();
        AppContext ctx = ui.getAppContext();
        LiveManager lm = ctx.liveManager();
        List<ReservedProgram> told = new ArrayList<>();
        ctx.collectedPrograms().addReservedProgramNotifyListener(told::add);

        // the guide of Harbour News (a click plays it, and without an account the licence check asks for a login)
        GeneralListView channels = ui.findViewById(R.id.glv_channels);
        channels.getItemView(0).performClick();
        waitFor(() -> lm.getChannel(0).getEPGDateCount() > 0);
        Channel channel = lm.getChannel(0);
        waitFor(() -> Show.texts(ui.findViewById(R.id.glv_epgs)).contains(channel.currentProgram().getName()));
        closeLogin(ui);

        RecordedProgram next = channel.currentProgram().getNext();
        while (next.seperator()) next = next.getNext();
        assertTrue(next.future());
        GeneralListView epgs = ui.findViewById(R.id.glv_epgs);
        View row = epgs.getItemView(next.getIndex());
        assertNotNull(row);
        assertTrue(row.performLongClick());
        assertEquals(1, ctx.collectedPrograms().getReservedProgramCount());
        ReservedProgram reserved = ctx.collectedPrograms().getReservedProgram(0);
        assertEquals(next.getName(), reserved.getName());
        assertEquals("c1001", reserved.getChannelId());
        assertEquals("Harbour News", reserved.getChannelName());
        assertEquals(next.getProgramTime(), reserved.getProgramTime());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_schedule).getVisibility());
        assertEquals(Collections.singletonList(ui.getString(R.string.fragment_channel_item_reserved_success)),
                Show.texts(ShadowToast.getLatestToast().getView()));

        // listed on the third tab of the favourites
        ((NavigationBar) ui.findViewById(R.id.nvb_nav)).getFavoriteItemView().performClick();
        ShadowLooper.idleMainLooper();
        FragmentTabsLayout tabs = ui.findViewById(R.id.tbls_content);
        assertEquals(3, tabs.getTabCount());
        assertEquals(ui.getString(R.string.fragment_favorite_tab_title_reserved_vod_text), tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        drawFrames(ui, 1000);
        List<String> listed = Show.texts(ui.findViewById(R.id.glv_reserveds));
        assertTrue(listed.toString(), listed.contains(next.getName()));
        assertTrue(listed.toString(), listed.contains("Harbour News"));

        // when it starts (the server time reaches it) the prompt shows it once
        View prompt = ui.findViewById(R.id.rpv_view);
        assertFalse(prompt.isShown());
        ctx.serverTime().reset(next.getProgramTime() * 1000 - 30000);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, told.size());
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(List.of("Harbour News", String.format("%02d:%02d %s", next.getHour(), next.getMin(), next.getName())),
                Show.texts(prompt).subList(1, 3));

        // Watch plays its channel: PlayerView.playLive's licence check asks for a login
        assertFalse(ui.loginDialogShown());
        ui.findViewById(R.id.btn_prompt_watch).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertTrue(ui.loginDialogShown());

        // the next scans (every 10 s) do not announce it again
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertEquals(1, told.size());
        assertEquals(1, ctx.collectedPrograms().getReservedProgramCount());

        // nor does a restart: a fresh manager on the same home reads it back as notified
        ResetableTime rt = new ResetableTime();
        rt.reset(ctx.serverTime().getTime());
        CollectedProgramManager again = new CollectedProgramManager(ui.getApplicationInfo().dataDir, rt);
        again.start(CID);
        assertEquals(1, again.getReservedProgramCount());
        assertTrue(again.getReservedProgram(0).isNotified());
        List<ReservedProgram> toldAgain = new ArrayList<>();
        again.addReservedProgramNotifyListener(toldAgain::add);
        again.startNotify();
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertEquals(Collections.emptyList(), toldAgain);
        again.destroy();
    }

    @Test
    public void selectingAChannelLoadsThatChannelsGuide() throws Exception {
        MainUI ui = start();
        LiveManager lm = ui.getAppContext().liveManager();
        // the requests reaching the content replacement, each with its vid (none for the channel list)
        List<String> vids = Collections.synchronizedList(new ArrayList<>());
        Method api = ContentServer.class.getDeclaredMethod("api", HttpExchange.class);
        api.setAccessible(true);
        LocalServer.serve("/api", ex -> {
            String vid = LocalServer.first(LocalServer.params(ex.getRequestURI().getRawQuery()), "vid");
            if (vid != null) vids.add(vid);
            try {
                api.invoke(null, ex);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        // City Weather, the second in the list with number 2 (a loaded guide comes in a new Channel)
        assertEquals("City Weather", lm.getChannel(1).getName());
        assertEquals(0, lm.getChannel(1).getEPGDateCount());
        ((GeneralListView) ui.findViewById(R.id.glv_channels)).getItemView(1).performClick();
        waitFor(() -> lm.getChannel(1).getEPGDateCount() > 0);
        waitFor(() -> Show.texts(ui.findViewById(R.id.glv_epgs)).contains("Midday Forecast"));
        assertEquals(Collections.singletonList("c1002"), vids);
        ContentServer.start(); // its own handler again

        // a selection with focus at the current day's date row (a title, which takes no focus) stands
        Channel weather = lm.getChannel(1);
        int dateRow = weather.getEPGDate(weather.currentProgram().getDateIndex()).getStartProgramIdx();
        GeneralListView epgs = ui.findViewById(R.id.glv_epgs);
        epgs.setSelection(dateRow, false);
        ShadowLooper.idleMainLooper();
        assertNotNull(epgs.findViewHolderForLayoutPosition(dateRow));
        epgs.setSelection(dateRow, true);
        ShadowLooper.idleMainLooper();
        assertEquals(dateRow, epgs.getLastSelectIndex());

        // a channel played, then one of its recordings (the player tells the guide so once its licence check has
        // passed); the guide left for the history and opened again on a category shows the recording's channel's
        // programmes at once, not only after its delayed fill (250 ms on, which the held clock never reaches)
        ChannelEPGFragment guide = (ChannelEPGFragment) ui.getFragmentManager().findFragmentById(R.id.ctly_container);
        guide.onPlayChannel(lm.getChannel(0));
        waitFor(() -> lm.getChannel(0).getEPGDateCount() > 0);
        RecordedProgram recording = lm.getChannel(0).currentProgram().getPre();
        while (recording.seperator()) recording = recording.getPre();
        assertTrue(recording.recorded() && !recording.getId().isEmpty());
        guide.onPlayRecorded(recording);
        ShadowLooper.idleMainLooper();
        ui.findViewById(R.id.ctly_his).performClick();
        ShadowLooper.idleMainLooper();
        ((GeneralListView) ui.findViewById(R.id.glv_navs)).getItemView(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Show.texts(ui.findViewById(R.id.glv_epgs)).contains(recording.getName()));
    }

    @Test
    public void thePlayPauseKeyPausesAndResumesThePlayer() throws Exception {
        MainUI ui = start();
        PlayerView player = ui.findViewById(R.id.player);
        // a local source (a playlist of two segments) played by the player itself on the MediaPlayer path, which
        // the decoding setting "hardware" chooses; the device's parts (the surface, what the native player finds in
        // the stream) as in P2PSServiceTest
        byte[] segment = new byte[4000];
        segment[0] = 0x47;
        LocalServer.serve("/joins/", ex -> LocalServer.reply(ex, 200, "video/mp2t", ex.getRequestURI().getPath().endsWith(".m3u8")
                ? "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes() : segment));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ui.getAppContext().settings().putBoolean("play.hardware", true);
        player.clear(); // as playLive starts a stream
        player.addFile(LocalServer.ROOT + "/joins/index.m3u8", "", "{}", 0, -1, -1, 0);
        player.resume();
        ShadowLooper.idleMainLooper();
        SurfaceView surface = player.getSurfaceView();
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(surface.getHolder());
        PlayContentUrlsTest.waitFor(player::playing);

        // with the menu hidden the key goes to the player: the position stands while paused and runs on after
        press(ui, KeyEvent.KEYCODE_MENU);
        assertFalse(ui.findViewById(R.id.ctly_left).isShown());
        CheckBox bigPlay = player.findViewById(R.id.big_play);
        press(ui, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.pausing());
        assertFalse(player.playing());
        assertTrue(bigPlay.isChecked());
        int at = player.currentPosition();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(at, player.currentPosition());
        press(ui, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.pausing());
        assertTrue(player.playing());
        assertFalse(bigPlay.isChecked());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(player.currentPosition() >= at + 2000);
        player.release();
    }

    /** A finger drawn straight up (dy < 0) or down over the player from (x, y), in moves of 10 px. */
    private static void drag(View player, int x, int y, int dy) {
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int d = 10; d <= Math.abs(dy); d += 10)
            player.dispatchTouchEvent(MotionEvent.obtain(0, d, MotionEvent.ACTION_MOVE, x, y + Integer.signum(dy) * d, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(0, Math.abs(dy), MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void aDragUpOrDownTheRightEdgeSetsTheVolumeAndShowsIt() throws Exception {
        MainUI ui = start();
        View player = ui.findViewById(R.id.player), info = ui.findViewById(R.id.volumeInfo);
        AudioManager audio = (AudioManager) ui.getSystemService(Context.AUDIO_SERVICE);
        int x = ui.getResources().getDisplayMetrics().widthPixels - 20, before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // up: louder, and the overlay shows the level (of 15, the stream's steps here too) with the speaker until its
        // fade (held with the looper, which would run the whole fade at once) has run
        ShadowLooper.pauseMainLooper();
        drag(player, x, 400, -150);
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(level > before);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(Collections.singletonList(String.valueOf(level)), Show.texts(info));
        assertEquals(View.VISIBLE, info.findViewById(R.id.volume_image).getVisibility());
        ShadowLooper.unPauseMainLooper();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, info.getVisibility());
        // down to the bottom: silent, and the overlay shows the mute sign
        ShadowLooper.pauseMainLooper();
        drag(player, x, 100, 400);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.volumeMuteInfo).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.volume_image).getVisibility());
        ShadowLooper.unPauseMainLooper();
    }

    @Test
    public void theMenuHidesAfterItsDelayAndNotWhileKeysKeepComing() throws Exception {
        MainUI ui = start();
        View menu = ui.findViewById(R.id.ctly_left);
        press(ui, KeyEvent.KEYCODE_MENU);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        press(ui, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, menu.getVisibility());
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, menu.getVisibility());
            press(ui, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        ShadowLooper.idleMainLooper(7900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }
}
