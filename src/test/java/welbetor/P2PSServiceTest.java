/*
 * Tests drive a Robolectric-created P2PSService through its clients, P2PSMgr and P2PSPlayer,
 * against a local HTTP server made fresh for each test. setUp starts the server on a free port and
 * registers the service so that bindService hands over its binder. Each manager, player and
 * service a test makes is recorded in _closers; tearDown releases players and closes managers
 * before it destroys any service, then stops the server. Helpers serve fixed responses, record
 * Referer headers, wait by moving the main looper's clock, and act as the native player by reading
 * the play port's playlist and segments.
 */
package welbetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class P2PSServiceTest {
    private Application _app;
    private HttpServer _server;
    private String _root;
    /**
     * Referer headers seen by the server's handler threads, so the list is synchronized; requests
     * without one add nothing, which lets a test assert the exact list.
     */
    private final List<String> _referers = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Everything to shut down after the test, in creation order; tearDown goes over it twice so
     * every player and manager is closed before any service is destroyed.
     */
    private final List<Object> _closers = new ArrayList<>();

    /** A local source: path → (status, content type, body). */
    private void serve(String path, final int status, final String type, final byte[] body) {
        // HttpServer picks a context by path prefix, so a request with a query, such as
        // /poll.sjs?id=1 or /listLives?uid=1, reaches the handler served for its path.
        _server.createContext(path, ex -> {
            String ref = ex.getRequestHeaders().getFirst("Referer");
            if (ref != null)
                _referers.add(ref);
            ex.getResponseHeaders().set("Content-Type", type);
            // HttpServer takes -1 as "no body" and 0 as a chunked body of unknown length, so an
            // empty body has to be sent as -1.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Repeatable bytes: byte i is (i * 7 + seed) cut to 8 bits, so bytes(3, 5) gives 5, 12, 19,
     * and different seeds keep bodies apart.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7 + seed);
        return b;
    }

    /**
     * The native player's part: it reads the play port's playlist it is given and plays a live one from its third
     * segment before the end, as HLS players do. It reads the first segment it plays at once and each later one when
     * its playback reaches it, into relayed; its duration is the playlist's, and a live one does not end.
     */
    static void nativePlayerReads(P2PSPlayer p, ByteArrayOutputStream relayed) {
        // The provider is asked for each data source the shadow MediaPlayer is given; only the
        // play port's live.m3u8 gets media info, any other source gets null.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The port is looked up on every call, so it is the one the player's service holds
            // when the source is set.
            String local = "http://127.0.0.1:" + ((P2PSService.Remote) p.getService()).port();
            if (!ds.equals(DataSource.toDataSource(local + "/live.m3u8")))
                return null;
            try {
                String playlist = new String(get(local + "/live.m3u8"), StandardCharsets.UTF_8);
                List<String> segments = new ArrayList<>();
                List<Integer> starts = new ArrayList<>();
                int t = 0;
                int duration = 0;
                for (String ln : playlist.split("\n")) {
                    if (ln.startsWith("#EXTINF:"))
                        duration = (int) (Double.parseDouble(ln.substring(8, ln.indexOf(','))) * 1000);
                    else if (!ln.isEmpty() && !ln.startsWith("#")) {
                        // A segment line is appended to the local root as it stands, so only a
                        // line that begins with "/" makes a usable URL.
                        segments.add(local + ln);
                        starts.add(t);
                        // starts holds each segment's start time on the playlist: two 2.0 s
                        // segments give starts 0 and 2000 and a total t of 4000, the duration the
                        // VOD test expects.
                        t += duration;
                    }
                }
                // A playlist without #EXT-X-ENDLIST counts as live.
                boolean live = !playlist.contains("#EXT-X-ENDLIST");
                // A live playlist of 5 segments starts at index 2, the third before the end; one
                // with 2 segments starts at 0, and a VOD one always starts at 0.
                int from = live ? Math.max(0, segments.size() - 3) : 0;
                // A live stream gets Integer.MAX_VALUE as its duration, so its playback never
                // reaches an end.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live ? Integer.MAX_VALUE : t, 0);
                // Only the first event for a segment writes it, so relayed holds each segment once
                // however many times the events are posted.
                Set<String> read = new HashSet<>(); // a second start() of the player posts its events again
                // The first segment played is read before the media info is returned, so its bytes
                // are in relayed by the time the player prepares.
                relayed.write(get(segments.get(from)));
                for (int i = from + 1; i < segments.size(); i++) {
                    String segment = segments.get(i);
                    // Offsets are measured from the first segment played: in the VOD test seg1 is
                    // read at 2000 - 0 = 2000 ms of playback.
                    info.scheduleEventAtOffset(starts.get(i) - starts.get(from), (mp, smp) -> {
                        try {
                            if (read.add(segment))
                                relayed.write(get(segment));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                return info;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // For a status of 400 or more the error stream is read; it can be null, which yields an
        // empty array.
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null)
                in.transferTo(bo);
            return bo.toByteArray();
        }
    }

    /**
     * Gives up after 20 s through fail; each pass moves the main looper's clock on by 100 ms so
     * delayed posts run, then sleeps 10 ms so background threads can move.
     */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * The host's part: the service is created as Android would, and its binder is what bindService delivers for
     * welbetor.P2PSService. As on Android, unbinding does not report a disconnection (that is for a service that died).
     */
    private P2PSService registerService() {
        // setupService creates the service and runs its onCreate, as starting it on a device
        // would.
        P2PSService svc = Robolectric.setupService(P2PSService.class);
        ComponentName name = new ComponentName(_app, P2PSService.class);
        // The binder the service returns from onBind is handed to every bindService call for this
        // component name.
        shadowOf(_app).setComponentNameAndServiceForBindService(name, svc.onBind(new Intent(_app, P2PSService.class)));
        shadowOf(_app).setUnbindServiceCallsOnServiceDisconnected(false);
        _closers.add(svc);
        return svc;
    }

    private P2PSMgr readyManager() throws InterruptedException {
        P2PSMgr mgr = new P2PSMgr(_app);
        // A one-element array, so the listener lambda can set the flag that waitFor polls.
        final boolean[] ready = {false};
        mgr.setOnServiceReadyListener(() -> ready[0] = true);
        waitFor("service ready", () -> ready[0]);
        _closers.add(mgr);
        return mgr;
    }

    private P2PSPlayer player(boolean traditional) {
        P2PSPlayer p = new P2PSPlayer(_app);
        // The tests set true for the MediaPlayer path, as playSessionPreparesOnTheMediaPlayerPath
        // does, and false for the other path of failingSourceSurfacesThroughError.
        p.traditionalMode = traditional;
        _closers.add(p);
        return p;
    }

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back into _root just after start.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.start();
        _root = "http://127.0.0.1:" + _server.getAddress().getPort();
        registerService();
    }

    @After
    public void tearDown() {
        // Players and managers go first so that nothing still uses a service when its onDestroy
        // runs in the second pass.
        for (Object o : _closers) {
            if (o instanceof P2PSPlayer)
                ((P2PSPlayer) o).release();
            else if (o instanceof P2PSMgr)
                ((P2PSMgr) o).close();
        }
        for (Object o : _closers) {
            if (o instanceof P2PSService)
                ((P2PSService) o).onDestroy();
        }
        _server.stop(0);
    }

    /** J18: the service comes up for P2PSMgr, and its proxy port relays a request with the VMS referer. */
    @Test
    public void serviceReadyAndProxyPortRelays() throws Exception {
        byte[] list = "{\"channels\":[1,2]}".getBytes(StandardCharsets.UTF_8);
        serve("/listLives", 200, "application/json", list);
        P2PSMgr mgr = readyManager();
        assertTrue(mgr.ready());
        mgr.setVMSReferer("http://app.example/");
        int port = mgr.getProxyPort();
        assertTrue(port > 0);

        // The source URL is encoded so its own "?uid=1" stays inside the url parameter instead of
        // becoming a parameter of the proxy.
        String url = "http://127.0.0.1:" + port + "/p2pproxy?url=" + URLEncoder.encode(_root + "/listLives?uid=1", "UTF-8")
            + "&streamer=" + URLEncoder.encode("rtmfp://127.0.0.1/", "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("application/json", c.getContentType());
        assertArrayEquals(list, c.getInputStream().readAllBytes());
        // Exactly one Referer reached the source, the one given through setVMSReferer.
        assertEquals(Collections.singletonList("http://app.example/"), _referers);

        // an unknown path of the source is relayed as it is
        url = "http://127.0.0.1:" + port + "/p2pproxy?url=" + URLEncoder.encode(_root + "/missing", "UTF-8");
        // The source's 404 comes back as the proxy's own status rather than as an error of the
        // proxy.
        assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    /** J18 / J8 / J14: whole-file, ranged and RTMFP reads give the source's bytes and header, each to its caller once. */
    @Test
    public void readsReturnTheSourceBytesAndHeader() throws Exception {
        final byte[] body = bytes(50000, 3);
        serve("/poll.sjs", 200, "application/octet-stream", body);
        P2PSMgr mgr = readyManager();

        final AtomicReference<Object[]> file = new AtomicReference<>();
        // A path is joined to the _root host here; the next read passes a full URL instead. In the
        // callback err is false on success.
        mgr.readHttpRtmfpFile(_root, null, "/poll.sjs?id=1", true, (err, nf, data) -> file.set(new Object[]{err, data}));
        waitFor("file read", () -> file.get() != null);
        assertEquals(false, file.get()[0]);
        assertArrayEquals(body, (byte[]) file.get()[1]);

        file.set(null);
        mgr.readHttpRtmfpFile(_root, null, _root + "/nothing-here", true, (err, nf, data) -> file.set(new Object[]{err, data}));
        waitFor("failed read", () -> file.get() != null);
        assertEquals(true, file.get()[0]);
        assertNull(file.get()[1]);

        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        final Object[] header = new Object[3];
        final AtomicReference<Boolean> end = new AtomicReference<>();
        // Collects the header fields and every chunk; got is locked in onProgress because the
        // chunks may come from another thread than the one reading it after the end.
        mgr.readHttpRanges(_root, _root + "/poll.sjs", null, null, new Interfaces.OnHttpProgressResponse() {
            public boolean onResponseHeader(int code, Headers headers, long len, int rangeStart, String type) {
                header[0] = code;
                header[1] = len;
                header[2] = headers.get("content-type");
                return true;
            }
            public boolean onProgress(byte[] data, int n) {
                synchronized (got) {
                    got.write(data, 0, n);
                }
                return true;
            }
            public void onResponseEnd(boolean completed) {
                end.set(completed);
            }
        });
        waitFor("ranged read", () -> end.get() != null);
        assertEquals(200, header[0]);
        assertEquals((long) body.length, header[1]);
        assertEquals("application/octet-stream", header[2]);
        assertTrue(end.get());
        assertArrayEquals(body, got.toByteArray());

        // the speed test's RTMFP read reads rtmfp://host:port/stone over HTTP and measures the bytes it read
        serve("/stone", 200, "application/octet-stream", body);
        final AtomicReference<Long> rtmfp = new AtomicReference<>();
        long start = System.nanoTime();
        new b00li.util.EnvironmentTesting().readServerRtmfp(_root.replace("http:", "rtmfp:"), "/stone", mgr, new b00li.util.EnvironmentTesting.OnServerHTTPProtocalCallBack() {
            public void onSuccess(byte[] b, long speed) {
                rtmfp.set(speed);
            }
            public void onFailed(int code, String reason) {
                fail("RTMFP read failed: " + code + " " + reason);
            }
        });
        waitFor("rtmfp result", () -> rtmfp.get() != null);
        // bytes per ms, at least the whole body over the whole wait
        assertTrue(rtmfp.get() >= body.length * 1000000L / (System.nanoTime() - start));

        // a read answered on the service's thread, then the service dies (the host reports it): the data came once, no error after it
        final List<Boolean> errors = Collections.synchronizedList(new ArrayList<Boolean>());
        // The callback records only err, so a second report after the disconnection would show up
        // as a second entry.
        mgr.readHttpRtmfpFile(_root, null, "/poll.sjs?id=2", false, (err, nf, data) -> errors.add(err));
        waitFor("read on the service's thread", () -> !errors.isEmpty());
        // Disconnection is announced by hand to every bound connection, as the host does when a
        // service dies, since unbinding was set not to report it.
        for (ServiceConnection c : shadowOf(_app).getBoundServiceConnections())
            c.onServiceDisconnected(new ComponentName(_app, P2PSService.class));
        assertEquals(Collections.singletonList(false), errors);
    }

    /** J18: a download is created, listed with its progress, finished with the source's bytes on disk. */
    @Test
    public void downloadIsCreatedListedAndFinished() throws Exception {
        byte[] body = bytes(300000, 5);
        serve("/movie.ts", 200, "video/mp2t", body);
        P2PSMgr mgr = readyManager();
        // Downloads are allowed before any is created.
        mgr.allowDownload(P2PSMgr.ALLOW_DOWNLOAD_ALL, true);
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        final List<String> finished = new ArrayList<>();
        final List<String> created = new ArrayList<>();
        final List<String> failed = new ArrayList<>();
        // Progress is reported from outside the test thread while waitFor polls, so that list is
        // synchronized.
        mgr.setOnFileDownloadProgressListener((vsid, p) -> progress.add(p));
        mgr.setOnFileDownloadFinishedListener(finished::add);

        // The extra JSON read back later has an event_id key that the JSON given here lacks.
        assertTrue(mgr.createDownload("vs1", _root + "/movie.ts", "{\"vid\":\"v1\",\"playPath\":\"/rec/1\"}", 0,
            P2PSMgr.DOWNLOAD_TYPE_NORMAL, created::add, failed::add));
        waitFor("download finished", () -> !finished.isEmpty());
        assertEquals(Collections.singletonList("vs1"), created);
        assertEquals(Collections.singletonList("vs1"), finished);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // More than two reports show the progress came in steps, not only at the end.
        assertTrue(progress.size() > 2);

        List<P2PSMgr.P2PSFileInfo> files = new ArrayList<>();
        assertTrue(mgr.getFiles(files));
        assertEquals(1, files.size());
        P2PSMgr.P2PSFileInfo f = files.get(0);
        assertEquals("vs1", f.vsid);
        assertEquals("v1", f.vid);
        assertEquals(100, f.percent);
        assertEquals(body.length, f.onDiskSize);
        assertTrue(new org.json.JSONObject(f.extra).has("event_id"));
        // The downloaded file is stored under the file's root, named by its vsid.
        assertArrayEquals(body, java.nio.file.Files.readAllBytes(new java.io.File(f.root, "vs1").toPath()));

        // the same vsid again is refused through onFailed
        assertFalse(mgr.createDownload("vs1", _root + "/movie.ts", "", 0, P2PSMgr.DOWNLOAD_TYPE_NORMAL, created::add, failed::add));
        // createDownload returns false at once, and onFailed still receives the vsid.
        waitFor("refusal", () -> !failed.isEmpty());
        assertEquals("vs1", failed.get(0));
        assertTrue(mgr.removeFileByID("vs1"));
        assertFalse(mgr.existsFile("vs1"));
    }

    /** J4 / J5: on the MediaPlayer path the player prepares from the play port, which relays the source. */
    @Test
    public void playSessionPreparesOnTheMediaPlayerPath() throws Exception {
        byte[] seg0 = bytes(4000, 1);
        // 0x47 is the MPEG-TS sync byte, so each segment begins as a transport stream packet does.
        seg0[0] = 0x47;
        byte[] seg1 = bytes(3000, 2);
        seg1[0] = 0x47;
        // A VOD playlist of two 2.0 s segments with #EXT-X-ENDLIST, so the native player reads
        // from seg0 and reports 4000 ms.
        serve("/vod/index.m3u8", 200, "application/vnd.apple.mpegurl",
            ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        serve("/vod/seg0.ts", 200, "video/mp2t", seg0);
        serve("/vod/seg1.ts", 200, "video/mp2t", seg1);

        final P2PSPlayer p = player(true);
        final AtomicInteger prepared = new AtomicInteger();
        p.setOnPreparedListener(prepared::incrementAndGet);
        final ByteArrayOutputStream relayed = new ByteArrayOutputStream();
        nativePlayerReads(p, relayed);
        p.addFile(_root + "/vod/index.m3u8", "rtmfp://127.0.0.1/", "{\"referer\":\"http://app.example/\"}", 0, -1, -1, 0);
        p.resume();
        ShadowLooper.idleMainLooper();
        SurfaceHolder holder = p.getSurfaceView().getHolder();
        // The test calls each registered callback itself, so the player is told that its surface
        // exists.
        for (SurfaceHolder.Callback cb : shadowOf(p.getSurfaceView()).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(holder);
        waitFor("prepared", () -> prepared.get() > 0);

        assertTrue(p.ready());
        assertFalse(p.isLive());
        assertEquals(4000, p.duration());
        // seg1 is read by the event scheduled at 2000 ms, which the 100 ms looper steps in waitFor
        // reach after about 20 passes.
        waitFor("second segment played", () -> relayed.size() == seg0.length + seg1.length);
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        source.write(seg0);
        source.write(seg1);
        assertArrayEquals(source.toByteArray(), relayed.toByteArray());
        assertTrue(_referers.contains("http://app.example/"));
    }

    /** J4: a source that fails reaches the app through error(), on both paths. */
    @Test
    public void failingSourceSurfacesThroughError() throws Exception {
        serve("/gone.m3u8", 404, "text/plain", "no".getBytes(StandardCharsets.UTF_8));
        serve("/page.json", 200, "application/json", "{\"url\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        // The cases are a 404 playlist, a JSON page asked for as live, and a raw file with no
        // context on the server, which therefore answers 404.
        String[][] cases = {{"true", _root + "/gone.m3u8"}, {"true", _root + "/page.json?type=live"}, {"false", _root + "/raw/nothing.mp4"}};
        for (String[] c : cases) {
            P2PSPlayer p = player(Boolean.parseBoolean(c[0]));
            final List<String> errors = new ArrayList<>();
            p.setOnPlayError((e, msg) -> errors.add(c[1]));
            p.addFile(c[1], "", "{}", 0, -1, -1, 0);
            p.resume();
            waitFor("error of " + c[1], () -> !errors.isEmpty());
            // Each error comes without a data provider being created for that source.
            assertFalse(c[1], p.dataProviderCreated());
            assertNotNull(errors.get(0));
            p.release();
        }
    }
}
