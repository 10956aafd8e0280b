package welbetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.SurfaceHolder;

import b00li.tv.Channel;
import b00li.tv.LiveManager;
import b00li.tv.LiveManagerTest;
import b00li.tv.RecordedProgram;
import b00li.util.BackgroundTask;
import b00li.util.ResetableTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import replacements.ContentServer;

/**
 * J4 / J5 behind the gate: the play URLs the app builds from LiveManager's channels (loaded from the content
 * replacement through the P2PS proxy, as AppContext wires it) played by P2PSPlayer as PlayerView.playLive and
 * playRecordedProgram do after their licence check, on the MediaPlayer path ("play.hardware" on).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayContentUrlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application _app;
    private P2PSService _svc;
    private P2PSMgr _mgr;
    private LiveManager _lm;
    private final List<P2PSPlayer> _players = new ArrayList<>();
    private final ByteArrayOutputStream _relayed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        BackgroundTask.setup(100);
        ContentServer.start();
        // the host's part, as in P2PSServiceTest: bindService delivers the service's binder
        _svc = Robolectric.setupService(P2PSService.class);
        shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, P2PSService.class),
            _svc.onBind(new Intent(_app, P2PSService.class)));
        shadowOf(_app).setUnbindServiceCallsOnServiceDisconnected(false);
        _mgr = new P2PSMgr(_app, false, false);
        final boolean[] ready = {false};
        _mgr.setOnServiceReadyListener(() -> ready[0] = true);
        LiveManagerTest.waitFor(() -> ready[0]);

        _lm = new LiveManager(tmp.getRoot().getPath(), 32400, new ResetableTime(), true);
        _lm.setProxyPort(_mgr.getProxyPort());
        _lm.start(LiveManagerTest.productConfig());
        LiveManagerTest.waitFor(() -> _lm.getChannelCount() > 0);
    }

    @After
    public void tearDown() {
        for (P2PSPlayer p : _players)
            p.release();
        _lm.destroy();
        _mgr.close();
        _svc.onDestroy();
    }

    /** Waits while the clock advances (the player polls its service on a 100 ms timer). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A player set up as PlayerView sets itself up, with the hardware-decoding setting on. */
    private P2PSPlayer player() {
        final P2PSPlayer p = new P2PSPlayer(_app);
        p.setupPlayPolicy(true);
        p.traditionalMode = true;
        _players.add(p);
        P2PSServiceTest.nativePlayerReads(p, _relayed);
        return p;
    }

    /** PlayerView's options: the referer (none in this config), buffer length and codecs, and the recording's extra. */
    private static String options(P2PSPlayer p, Channel channel, RecordedProgram program) throws Exception {
        JSONObject o = new JSONObject();
        if (program != null) {
            o.put("extra", new JSONObject().put("playPath", program.getPlayPath()).put("chanelId", channel.getId())
                .put("channelName", channel.getName()).put("vid", program.getId()).toString());
        }
        o.put("buffer_length", 30 * 1000);
        o.put("video_codecs", p.getSupportedVideoCodecList());
        return o.toString();
    }

    private static void surfaceCreated(P2PSPlayer p) {
        SurfaceHolder holder = p.getSurfaceView().getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(p.getSurfaceView()).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(holder);
    }

    /** Plays url as PlayerView does and waits until the player is prepared and ready. */
    private P2PSPlayer playUntilReady(String url, String streamer, Channel channel, RecordedProgram program) throws Exception {
        P2PSPlayer p = player();
        final int[] prepared = {0};
        final List<String> errors = new ArrayList<>();
        p.setOnPreparedListener(() -> prepared[0]++);
        p.setOnPlayError((e, msg) -> errors.add(msg));
        p.addFile(url, streamer, options(p, channel, program), 0, -1, -1, 0);
        p.resume();
        ShadowLooper.idleMainLooper();
        surfaceCreated(p);
        waitFor(() -> prepared[0] > 0 || !errors.isEmpty());
        assertEquals(new ArrayList<String>(), errors);
        assertTrue(p.ready());
        return p;
    }

    @Test
    public void liveChannelAndRecordingPlayFromTheAppsUrls() throws Exception {
        byte[] clip = Files.readAllBytes(new File("stubs/data/clip.ts").toPath());

        // J4: the first channel's live play URL
        Channel channel = _lm.getChannel(0);
        P2PSPlayer live = playUntilReady(channel.getPlayUrl(), channel.getStreamer(), channel, null);
        assertTrue(live.isLive());
        assertArrayEquals(clip, _relayed.toByteArray());
        live.release();

        // J5: a recorded programme of that channel, from its EPG
        final boolean[] epg = {false};
        _lm.addEPGUpdatedListener((e, loading, id, updated) -> epg[0] |= !loading && e.ok());
        _lm.loadChannelEPG(0);
        LiveManagerTest.waitFor(() -> epg[0]);
        channel = _lm.getChannel(0); // the channel as updated with its EPG
        RecordedProgram rec = channel.currentProgram().getPre();
        assertTrue(rec.recorded());
        assertTrue(rec.getPlayUrl(), rec.getPlayUrl().endsWith(".json?type=vod"));
        _relayed.reset();
        P2PSPlayer vod = playUntilReady(rec.getPlayUrl(), rec.getStreamer(), channel, rec);
        assertFalse(vod.isLive());
        assertArrayEquals(clip, _relayed.toByteArray());
    }

    /** J4: a channel whose stream the server does not have (its play path answers 404) reaches the error path. */
    @Test
    public void channelWithoutStreamReachesTheErrorPath() throws Exception {
        Channel channel = _lm.findChannel("Shop Channel");
        assertNotNull(channel);
        P2PSPlayer p = player();
        final List<String> errors = new ArrayList<>();
        p.setOnPlayError((e, msg) -> errors.add(msg));
        p.addFile(channel.getPlayUrl(), channel.getStreamer(), options(p, channel, null), 0, -1, -1, 0);
        p.resume();
        waitFor(() -> !errors.isEmpty());
        assertFalse(p.ready());
        assertFalse(p.dataProviderCreated());
    }
}
