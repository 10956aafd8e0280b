package welbetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import b00li.tv.Channel;
import b00li.tv.LiveManager;
import b00li.tv.LiveManagerTest;
import b00li.tv.RecordedProgram;
import b00li.tv.ViewingHistory;
import b00li.tv.ViewingHistoryManager;
import b00li.util.BackgroundTask;
import b00li.util.ResetableTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import p2pproxy.FileTimeInfo;
import p2pproxy.P2PSManager;
import replacements.ContentServer;

/**
 * J4 / J5 / J6 / J7 behind the gate: the play URLs the app builds from LiveManager's channels (loaded from the content
 * replacement through the P2PS proxy, as AppContext wires it) played by P2PSPlayer as PlayerView.playLive and
 * playRecordedProgram do after their licence check, on the MediaPlayer path ("play.hardware" on) unless a test says.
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
    /** The decoding-method setting ("play.hardware"): on, the MediaPlayer path; off, the raw path. */
    private boolean _hardware = true;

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
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A player set up as PlayerView sets itself up, with the decoding-method setting. */
    private P2PSPlayer player() {
        final P2PSPlayer p = new P2PSPlayer(_app);
        p.setupPlayPolicy(true);
        p.traditionalMode = _hardware;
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

    /** The host makes (or takes away) the player's surface, as when the app shows (or leaves) the screen. */
    private static void surface(P2PSPlayer p, boolean created) {
        SurfaceHolder holder = p.getSurfaceView().getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(p.getSurfaceView()).getFakeSurfaceHolder().getCallbacks()) {
            if (created)
                cb.surfaceCreated(holder);
            else
                cb.surfaceDestroyed(holder);
        }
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
        if (_hardware) // Robolectric's surface holder has no Surface to give the raw path
            surface(p, true);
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
        channel = withGuide(0);
        RecordedProgram rec = channel.currentProgram().getPre();
        assertTrue(rec.recorded());
        assertTrue(rec.getPlayUrl(), rec.getPlayUrl().endsWith(".json?type=vod"));
        _relayed.reset();
        P2PSPlayer vod = playUntilReady(rec.getPlayUrl(), rec.getStreamer(), channel, rec);
        assertFalse(vod.isLive());
        assertArrayEquals(clip, _relayed.toByteArray());
    }

    /** The channel at index as updated with its EPG, once that is loaded. */
    private Channel withGuide(int index) throws Exception {
        final boolean[] epg = {false};
        _lm.addEPGUpdatedListener((e, loading, id, updated) -> epg[0] |= !loading && e.ok());
        _lm.loadChannelEPG(index);
        LiveManagerTest.waitFor(() -> epg[0]);
        return _lm.getChannel(index);
    }

    /**
     * J5: two recordings in a row, played as PlayerView plays them after its licence check. The first is as long as its
     * programme, a seek lands where it asks, the history row PlayerView saves from it is one it offers to resume, paused
     * while its surface goes and comes back it goes on from where it was paused, it ends once with no new player after
     * it, and the next recording then plays as PlayerView._handlePlayEof finds it.
     */
    @Test
    public void recordingsHaveTheirLengthResumeAndEndOnceThenTheNextPlays() throws Exception {
        Channel channel = withGuide(0);
        RecordedProgram second = channel.currentProgram().getPre();
        RecordedProgram first = second.getPre();
        assertTrue(first.recorded() && second.recorded());
        int length = (int) first.getDuration() * 1000;
        P2PSPlayer p = playUntilReady(first.getPlayUrl(), first.getStreamer(), channel, first);
        assertEquals(length, p.duration());

        p.seek(length / 2);
        waitFor(p::ready);
        int at = p.currentPosition();
        assertTrue(at + " of " + length, Math.abs(at - length / 2) < 2000);
        ViewingHistoryManager history = new ViewingHistoryManager(tmp.getRoot().getPath(), new ResetableTime());
        history.start("TESTCUSTOMER1");
        history.addViewingHistory(first.getId(), first.getName(), channel.getId(), channel.getName(), p.currentPosition(), p.duration(), p.ended(), -1);
        ViewingHistory saved = history.getViewingHistory(first.getId());
        assertEquals(length, saved.getDuration());
        assertTrue(!saved.getEnded() && saved.getPosition() >= at && saved.getPosition() > 10000);

        // Center pauses it after a while, the app leaves and comes back (the surface goes and comes), Center plays on
        waitFor(() -> p.currentPosition() > at + 6000);
        p.pause();
        int paused = p.currentPosition();
        surface(p, false);
        surface(p, true);
        p.resume();
        waitFor(p::ready);
        assertTrue(p.currentPosition() + " for " + paused, Math.abs(p.currentPosition() - paused) < 2000);

        // played to its end: one completion, and no new player reads the stream after it
        final int[] completions = {0};
        p.setOnCompletionListener(() -> completions[0]++);
        p.seek(length - 4000);
        waitFor(p::ended);
        int relayed = _relayed.size();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, completions[0]);
        assertTrue(p.ended());
        assertEquals(relayed, _relayed.size());

        RecordedProgram next = channel.getProgram(first.getId()).getNext();
        assertEquals(second.getId(), next.getId());
        p.clear(); // and stop(), as PlayerView.clear does
        p.stop();
        p.addFile(next.getPlayUrl(), next.getStreamer(), options(p, channel, next), 0, -1, -1, 0);
        p.resume();
        waitFor(p::ready);
        assertEquals(second.getDuration() * 1000, p.duration());
    }

    /** The host's decoder: room for the clip's frames; it counts the frames it is given since it was configured. */
    private static ShadowMediaCodec.CodecConfig decoder(AtomicInteger frames, int pcmBytes) {
        return new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (in.hasRemaining()) {
                    frames.incrementAndGet();
                    out.put(new byte[pcmBytes]);
                }
                in.position(in.limit());
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                frames.set(0);
            }
        });
    }

    /**
     * J6: with software decoding a live channel and a recording play through P2PSMediaPlayer on the raw path: ready
     * (there, buffering has reached 100), the video size from the stream, the live one live; the recording, sought to
     * its last segment, has every frame of the clip decoded by the host's decoders up to its end.
     */
    @Test
    public void softwareDecodingPlaysALiveChannelAndARecordingToItsEnd() throws Exception {
        final AtomicInteger video = new AtomicInteger();
        final AtomicInteger audio = new AtomicInteger();
        ShadowMediaCodec.addDecoder("video/avc", decoder(video, 0));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", decoder(audio, 2048)); // 1024 mono 16-bit samples a frame
        final AtomicInteger pcm = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
        _hardware = false;

        Channel channel = _lm.getChannel(0);
        P2PSPlayer live = playUntilReady(channel.getPlayUrl(), channel.getStreamer(), channel, null);
        assertTrue(live.isLive());
        waitFor(() -> live.getVideoWidth() != 0);
        assertEquals(320, live.getVideoWidth());
        assertEquals(180, live.getVideoHeight());
        waitFor(() -> video.get() >= 50 && audio.get() >= 88 && pcm.get() > 0);
        live.release();

        RecordedProgram rec = withGuide(0).currentProgram().getPre();
        P2PSPlayer vod = playUntilReady(rec.getPlayUrl(), rec.getStreamer(), channel, rec);
        assertFalse(vod.isLive());
        assertEquals(rec.getDuration() * 1000, vod.duration());
        final boolean[] ended = {false};
        vod.setOnCompletionListener(() -> ended[0] = true);
        vod.seek(vod.duration() - 2000);
        waitFor(() -> ended[0]);
        assertEquals(50, video.get());
        assertEquals(88, audio.get());
    }

    /**
     * J6: a 5.1 programme's audio, whose format the host's AudioTrack refuses, does not stop the sound player: the
     * stereo audio after it is played.
     */
    @Test
    public void soundPlaysOnAfterAFormatTheHostRefuses() throws Exception {
        final AtomicInteger pcm = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
        SoundPlayer sound = new SoundPlayer(null, P2PSManager.getAudioOutputLatency(AudioManager.STREAM_MUSIC));
        sound.rebuild(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 6));
        sound.postBuffer(new SoundPlayerBuffer(new byte[12 * 1024], 0));
        sound.rebuild(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2));
        sound.postBuffer(new SoundPlayerBuffer(new byte[4096], 128000));
        waitFor(() -> pcm.get() == 4096);
        sound.release();
    }

    /**
     * J7 time-shift on a live channel marked for it, played as PlayerView.playLive plays it after its check, with each
     * decoding method: the window grows with the clock, Left's seek (PlayerView._applySeek: the window's start plus the
     * slider, 15 s back) plays behind live from that time (with software decoding, frames keep reaching the host's
     * decoders), and a seek to the window's end is live again. A channel not marked has none.
     */
    @Test
    public void aTimeShiftChannelSeeksBackInItsWindowAndForwardToLive() throws Exception {
        final AtomicInteger video = new AtomicInteger();
        ShadowMediaCodec.addDecoder("video/avc", decoder(video, 0));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", decoder(new AtomicInteger(), 2048));
        for (boolean hardware : new boolean[] {true, false}) {
            _hardware = hardware;
            Channel channel = _lm.findChannel("Harbour News");
            P2PSPlayer p = playUntilReady(channel.getPlayUrl(), channel.getStreamer(), channel, null);
            assertTrue(p.hasTimeShiftMode());
            assertFalse(p.inTimeShiftMode());
            FileTimeInfo window = p.getFileTimeInfo(0);
            double live = p.getTimeCode();
            assertTrue(window.oldestTimeCode + 15000 < live && live < window.latestTimeCode);
            waitFor(() -> p.getFileTimeInfo(0).latestTimeCode > window.latestTimeCode);

            p.seekByTimeCode(live - 15000, false, false, true);
            video.set(0);
            waitFor(p::ready);
            assertTrue(p.inTimeShiftMode());
            double shifted = p.getTimeCode();
            assertTrue(shifted + " for " + (live - 15000), Math.abs(shifted - (live - 15000)) < 2000);
            if (!hardware)
                waitFor(() -> video.get() > 50);

            p.seekByTimeCode(p.getFileTimeInfo(0).latestTimeCode, false, false, true);
            waitFor(p::ready);
            assertFalse(p.inTimeShiftMode());
            assertTrue(p.hasTimeShiftMode());
            assertTrue(p.getTimeCode() > live);
            p.release();

            Channel plain = _lm.findChannel("City Weather");
            P2PSPlayer q = playUntilReady(plain.getPlayUrl(), plain.getStreamer(), plain, null);
            assertTrue(q.isLive());
            assertFalse(q.hasTimeShiftMode());
            assertNull(q.getFileTimeInfo(0));
            q.release();
        }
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
