/*
 * Runs the streaming engine as a bound Android service, and serves one playlist-driven play
 * session, asynchronous HTTP range reads and a persistent download cache through the Remote
 * binder. Most binder methods lock the service object while they touch session or file state;
 * reads and downloads run on threads of their own, and a main-looper Handler re-runs download
 * scheduling every 30 s. Play opens the current item lazily. In raw mode it builds a P2PSClient
 * that a P2PSMediaPlayer decodes onto the stored Surface; in "tsserver" mode the engine opens the
 * source itself. The download list is rewritten to files.json under the cache root after each
 * change to an entry.
 */
package welbetor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p2pproxy.FileTimeInfo;
import p2pproxy.P2PSClient;
import p2pproxy.P2PSManager;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpProgressResponse;
import welbetor.aidl.OnHttpResponse;
import welbetor.aidl.OnVideoSizeChangedListener;

/**
 * The P2P service P2PSMgr and P2PSPlayer bind. It hosts the streaming engine (p2pproxy), one play session (played by
 * the caller's MediaPlayer through the engine's local play port, or, in raw mode, decoded here by P2PSMediaPlayer),
 * the HTTP reads the app makes through the engine, and the download cache.
 */
public class P2PSService extends Service {
    private static final String TAG = "P2PSService";
    /** Below this much free space the cache is too small, bytes. */
    private static final long MIN_CACHE_SPACE = 100L * 1024 * 1024;
    /** A live source that gave nothing for this long has no signal, ms. */
    private static final long NO_SIGNAL_TIME = 5000;
    /** Waiting downloads are looked at this often, for a network that became allowed, ms. */
    private static final long SCHEDULE_PERIOD = 30000;

    /**
     * Started in onCreate and closed in onDestroy; it supplies the play port, every outgoing
     * connection and, in tsserver mode, the played source.
     */
    private final P2PSManager _engine = new P2PSManager();
    /**
     * Every client gets this same binder from onBind.
     */
    private final Remote _binder = new Remote();
    /**
     * Main-looper handler, set in onCreate; it runs the periodic schedule and the delayed retries
     * of failed downloads.
     */
    private Handler _handler;
    /**
     * Re-posts itself after each run, so the single post in onCreate repeats every SCHEDULE_PERIOD
     * until onDestroy removes it.
     */
    private final Runnable _schedule = new Runnable() {
        @Override
        public void run() {
            scheduleDownloads();
            _handler.postDelayed(this, SCHEDULE_PERIOD);
        }
    };

    // service settings
    private volatile boolean _background;
    /**
     * Set under the lock in onDestroy; scheduleDownloads and keepDownloading check it, so no
     * download starts afterwards and running ones stop at their next chunk.
     */
    private volatile boolean _destroyed;
    /**
     * Download events reach the listeners only while this is true; startPullEvents and
     * stopPullEvents toggle it.
     */
    private volatile boolean _pullEvents;
    /**
     * Stored by setAllowP2P and reported by getAllowP2P.
     */
    private volatile boolean _allowP2P = true;
    private volatile boolean _allowRtmfpGet = true;

    // play session
    private boolean _sessionOpen;
    /**
     * True for the "tsserver" mode, where the engine relays to the caller's player; false for raw
     * mode, decoded in this service.
     */
    private boolean _traditional;
    private final List<PlayItem> _items = new ArrayList<>();
    /**
     * Index into _items; removals can leave it past the end, which is why currentItem checks the
     * range.
     */
    private int _current;
    /**
     * Whether openCurrent has run for the current item; closeSource clears it, so the next play
     * opens the item again.
     */
    private boolean _opened;
    /**
     * Fallback base for live time codes when the source reports no start time.
     */
    private long _playStartTime;
    /**
     * Raw mode only; openCurrent sets it, so it is non-null whenever _opened is true and
     * _traditional is false.
     */
    private P2PSClient _client;
    /**
     * Created in play together with _rawHandler and cleared with it in closeSource; rawHandler
     * drops messages when its own instance is no longer the stored one.
     */
    private P2PSMediaPlayer _mediaPlayer;
    private Handler _rawHandler;
    /**
     * Kept so a player created by a later play gets the last surface set.
     */
    private Surface _surface;
    private OnBufferingUpdateListener _onBufferingUpdate;
    private OnVideoSizeChangedListener _onVideoSizeChanged;

    // downloads
    private boolean _storage;
    /**
     * Chosen by enableLocalStorage and holds files.json; null until storage is first enabled, and
     * a successful enable leaves it set whenever _storage is true.
     */
    private File _root;
    /**
     * Extra roots from addCacheRoot; bestRoot chooses among these and _root.
     */
    private final List<File> _cacheRoots = new ArrayList<>();
    /**
     * Keyed by vsid in insertion order, so scheduling and files.json follow creation order. A
     * download thread notices removal or re-creation of its entry because the map then returns a
     * different object.
     */
    private final Map<String, FileEntry> _files = new LinkedHashMap<>();
    /**
     * Upper bound on downloads running at once that scheduleDownloads enforces when starting new
     * ones.
     */
    private int _maxDownloads = 2;
    private int _allowDownload = P2PSMgr.ALLOW_DOWNLOAD_WIFI;
    private boolean _allowDownloadBackground = true;
    private OnFileListChangedListener _onFileListChanged;
    private OnFileDownloadProgressListener _onFileDownloadProgress;
    private OnFileDownloadFinishedListener _onFileDownloadFinished;

    /**
     * One playlist entry as given to addFile; openCurrent reads url and the opts "referer",
     * getCurrentPlayVsid reads the opts "vsid".
     */
    static class PlayItem {
        String url;
        String streamer;
        JSONObject opts;
        int start;
        int duration;
        int type;
    }

    /**
     * One cached download. downloadPolicy drives scheduling now; savedPolicy is what saveFiles
     * writes, so a policy set without persist is lost when the list is reloaded. running is set
     * under the lock by scheduleDownloads and cleared by the download thread.
     */
    static class FileEntry {
        String vsid;
        String vid;
        String url;
        String name;
        String extra;
        int downloadPolicy;
        int savedPolicy;
        long onDiskSize;
        long totalFileSize;
        /**
         * Stays at most 99 while bytes arrive; only a finished download sets 100.
         */
        int percent;
        File root;
        long useTime;
        volatile boolean running;
    }

    /**
     * A failed engine start is only logged; the service still binds and schedules downloads.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        _handler = new Handler(Looper.getMainLooper());
        try {
            _engine.start();
        } catch (IOException e) {
            Log.e(TAG, "engine relay failed to start", e);
        }
        // The first periodic run comes 30 s after creation; settings changes through the binder
        // trigger earlier runs.
        _handler.postDelayed(_schedule, SCHEDULE_PERIOD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onDestroy() {
        // Removed first so no periodic run starts while the service shuts down.
        _handler.removeCallbacks(_schedule);
        // _destroyed is set under the same lock scheduleDownloads and keepDownloading take, so
        // nothing new starts and running downloads stop after this block.
        synchronized (this) {
            _destroyed = true;
            closeSession();
        }
        // The engine closes only after the session has closed its client, player and engine
        // source.
        _engine.close();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- play session

    private PlayItem currentItem() {
        // Null when the playlist is empty or _current points past its end.
        return _current >= 0 && _current < _items.size() ? _items.get(_current) : null;
    }

    private static boolean isLiveUrl(String url) {
        return url != null && url.contains("type=live");
    }

    /** Stops whatever plays the current item. */
    private void closeSource() {
        // Player and handler are dropped together, so anything the old player still posts fails
        // rawHandler's identity check.
        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
            _mediaPlayer = null;
            _rawHandler = null;
        }
        if (_client != null) {
            _client.close();
            _client = null;
        }
        // The engine's own source is closed in either mode.
        _engine.closeSource();
        _opened = false;
    }

    /**
     * Leaves no session: play does nothing until beginPlay opens a new one.
     */
    private void closeSession() {
        closeSource();
        _items.clear();
        _current = 0;
        _sessionOpen = false;
    }

    /**
     * Records the start time, then opens by mode. Raw mode builds a P2PSClient on the engine's VMS
     * URL for the item, sending a Referer taken from the item's opts or else the engine's default,
     * and none when both are empty. Tsserver mode lets the engine open the URL, told whether it is
     * live by the URL test.
     */
    private void openCurrent() {
        PlayItem it = currentItem();
        if (it == null)
            return;
        String referer = it.opts.optString("referer", "");
        _playStartTime = System.currentTimeMillis();
        if (!_traditional) {
            Map<String, String> headers = new HashMap<>();
            String ref = referer.isEmpty() ? _engine.getReferer() : referer;
            if (!ref.isEmpty())
                headers.put("Referer", ref);
            _client = new P2PSClient(_engine.vmsUrl(it.url), headers);
            _client.start();
        } else {
            _engine.openSource(it.url, referer, isLiveUrl(it.url));
        }
        _opened = true;
    }

    /** Maps the raw player's messages to the session's listeners; messages of a replaced player are dropped. */
    private Handler rawHandler() {
        // A new Handler per player; the check below compares it with _rawHandler, so only the
        // current player's messages get through.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                OnBufferingUpdateListener buf;
                OnVideoSizeChangedListener size;
                P2PSMediaPlayer mp;
                // Player and listeners are read under the lock, and the remote calls below run
                // after it is released.
                synchronized (P2PSService.this) {
                    if (_mediaPlayer == null || _rawHandler != this)
                        return;
                    mp = _mediaPlayer;
                    buf = _onBufferingUpdate;
                    size = _onVideoSizeChanged;
                }
                try {
                    switch (msg.what) {
                    // Width and height are read from the player when the message is handled, not
                    // carried in the message.
                    case P2PSMediaPlayer.MSG_VIDEO_SIZE:
                        if (size != null)
                            size.onVideoSizeChanged(mp.getWidth(), mp.getHeight());
                        break;
                    case 101: // buffering, arg1 = queued frames
                        if (buf != null)
                            buf.onBufferingUpdate(msg.arg1);
                        break;
                    case 103: // buffering finished
                        if (buf != null)
                            buf.onBufferingUpdate(100);
                        break;
                    }
                } catch (RemoteException e) {
                    // A dead or failing client just loses this event.
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Two lines: mode and position, then the source state. Example: raw mode, second of three
     * items, a ready on-demand source of 90 000 000 µs and 1 500 000 µs buffered give "raw
     * 2/3\nvod 90000 ms, buffer 1500 ms".
     */
    private String status() {
        PlayItem it = currentItem();
        if (!_sessionOpen || it == null)
            return "idle";
        String s = (_traditional ? "tsserver" : "raw") + " " + (_current + 1) + "/" + _items.size() + "\n";
        if (!_opened)
            return s + "not started";
        if (_traditional)
            return s + _engine.sourceStatus();
        if (_client.error() != null)
            return s + "error: " + _client.error();
        // durationUs is in microseconds, so dividing by 1000 gives milliseconds.
        s += _client.ready() ? (live() ? "live" : "vod " + _client.durationUs() / 1000 + " ms") : "opening";
        if (_mediaPlayer != null)
            s += ", buffer " + _mediaPlayer.getBufferLength() / 1000 + " ms" + (_mediaPlayer.bufferring() ? ", buffering" : "");
        return s;
    }

    /**
     * Tsserver mode asks the engine once its source is ready; otherwise the current URL is tested,
     * and no current item counts as not live.
     */
    private boolean live() {
        if (_traditional && _engine.sourceReady())
            return _engine.sourceLive();
        return isLiveUrl(currentItem() == null ? null : currentItem().url);
    }

    // ---------------------------------------------------------------- HTTP reads

    private static String absolute(String root, String pathOrUrl) {
        if (pathOrUrl != null && (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")))
            return pathOrUrl;
        return (root == null ? "" : root) + (pathOrUrl == null ? "" : pathOrUrl);
    }

    /**
     * Runs on its own thread. Only a 2xx status yields a body; another status or an IOException
     * reports errorOccur with null data. notFoundByRTMFPGet is false in both calls.
     */
    private void readFile(String url, String method, OnHttpResponse cb) {
        byte[] body = null;
        try {
            HttpURLConnection c = _engine.connect(url, method, null, false);
            try {
                if (c.getResponseCode() / 100 == 2)
                    body = P2PSManager.readAll(c.getInputStream());
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "read " + url + ": " + e);
        }
        try {
            if (body != null)
                cb.onData(false, false, body);
            else
                cb.onData(true, false, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own thread. Failing to connect or send is reported as code -1 with the exception
     * text in the content-type argument, followed by onResponseEnd(false).
     */
    private void readRanges(String url, Headers headers, Range[] ranges, OnHttpProgressResponse cb) {
        boolean completed = false;
        try {
            HttpURLConnection c;
            try {
                c = _engine.connect(url, null, null, false);
                if (headers != null) {
                    for (int i = 0; i < headers.size(); i++)
                        c.setRequestProperty(headers.name(i), headers.value(i));
                }
                // All ranges go into one header, each as the Range prints itself, joined with
                // commas after "bytes=".
                if (ranges != null && ranges.length > 0) {
                    StringBuilder sb = new StringBuilder("bytes=");
                    for (int i = 0; i < ranges.length; i++)
                        sb.append(i == 0 ? "" : ",").append(ranges[i]);
                    c.setRequestProperty("Range", sb.toString());
                }
                // Forces the request here, so connection failures land in the catch above rather
                // than below.
                c.getResponseCode();
            } catch (IOException e) {
                cb.onResponseHeader(-1, null, -1, -1, e.toString());
                cb.onResponseEnd(false);
                return;
            }
            try {
                int code = c.getResponseCode();
                Headers rh = new Headers();
                // The status line comes with a null key and is skipped; a header with several
                // values is added once per value.
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() == null)
                        continue;
                    for (String v : h.getValue())
                        rh.add(h.getKey(), v);
                }
                int rangeStart = 0;
                String cr = c.getHeaderField("Content-Range");
                // For "bytes 100-199/1000" the dash is at index 9, so the start is substring(6, 9)
                // = "100"; dash > 6 requires at least one character before it.
                if (cr != null && cr.startsWith("bytes ")) {
                    int dash = cr.indexOf('-');
                    if (dash > 6)
                        rangeStart = Integer.parseInt(cr.substring(6, dash).trim());
                }
                if (cb.onResponseHeader(code, rh, c.getContentLengthLong(), rangeStart, c.getContentType())) {
                    // Error statuses read the error stream, so the body of, say, a 404 still
                    // reaches onProgress.
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    byte[] buf = new byte[16384];
                    int n;
                    // Set before the loop: reaching end of stream leaves it true, while a false
                    // from onProgress or an IOException clears it.
                    completed = true;
                    while (in != null && (n = in.read(buf)) > 0) {
                        // Each chunk is a fresh copy because buf is reused on the next read.
                        byte[] chunk = new byte[n];
                        System.arraycopy(buf, 0, chunk, 0, n);
                        if (!cb.onProgress(chunk, n)) {
                            completed = false;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "read " + url + ": " + e);
                completed = false;
            } finally {
                c.disconnect();
            }
            // Also reached when onResponseHeader returned false, then with completed false.
            cb.onResponseEnd(completed);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new thread per call; nothing pools or bounds them.
     */
    private static void async(String name, Runnable r) {
        new Thread(r, name).start();
    }

    // ---------------------------------------------------------------- downloads

    private boolean isCurrentAllowDownload() {
        // ALL and DENY decide at once; any other setting, the default WIFI included, allows only a
        // connected Wi-Fi or Ethernet network.
        if (_allowDownload == P2PSMgr.ALLOW_DOWNLOAD_ALL)
            return true;
        if (_allowDownload == P2PSMgr.ALLOW_DOWNLOAD_DENY)
            return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unfinished entries with policy NORMAL or ASAP; entries with any other policy are never
     * started.
     */
    private static boolean wanted(FileEntry f) {
        return f.percent < 100 && (f.downloadPolicy == P2PSMgr.DOWNLOAD_TYPE_NORMAL || f.downloadPolicy == P2PSMgr.DOWNLOAD_TYPE_ASAP);
    }

    /** Starts waiting downloads, ASAP ones first, up to the maximum, while downloads are allowed now. */
    private void scheduleDownloads() {
        // Entries are chosen under the lock and their threads started after it is released.
        List<FileEntry> start = new ArrayList<>();
        synchronized (this) {
            if (_destroyed || !_storage || !isCurrentAllowDownload() || (_background && !_allowDownloadBackground))
                return;
            int running = 0;
            for (FileEntry f : _files.values()) {
                if (f.running)
                    running++;
            }
            // ASAP entries get the free slots first, then NORMAL ones. Example: maximum 2 with one
            // running, an ASAP entry A and NORMAL B and C waiting: A starts, the count reaches 2,
            // B and C wait.
            for (int pass = 0; pass < 2; pass++) {
                int policy = pass == 0 ? P2PSMgr.DOWNLOAD_TYPE_ASAP : P2PSMgr.DOWNLOAD_TYPE_NORMAL;
                for (FileEntry f : _files.values()) {
                    if (running >= _maxDownloads)
                        break;
                    if (!f.running && wanted(f) && f.downloadPolicy == policy) {
                        // Marked under the lock, so a concurrent scheduling run cannot start the
                        // same entry twice.
                        f.running = true;
                        running++;
                        start.add(f);
                    }
                }
            }
        }
        for (final FileEntry f : start) {
            async("P2PSDownload", new Runnable() {
                @Override
                public void run() {
                    download(f);
                }
            });
        }
    }

    /**
     * Checked before each chunk. Removal or re-creation of the entry, a policy that is no longer
     * wanted, storage turned off, a disallowed network or a background rule all stop the download
     * and keep the partial file for a later resume.
     */
    private synchronized boolean keepDownloading(FileEntry f) {
        return !_destroyed && _files.get(f.vsid) == f && wanted(f) && _storage && isCurrentAllowDownload() && (!_background || _allowDownloadBackground);
    }

    private static File fileOf(FileEntry f) {
        // The vsid with every character outside A-Z, a-z, 0-9, '.', '_' and '-' turned into '_',
        // so "a/b c" becomes "a_b_c".
        return new File(f.root, f.vsid.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * Resumes from the length of any partial file by asking for the rest with a Range header.
     */
    private void download(FileEntry f) {
        File file = fileOf(f);
        boolean retry = false;
        try {
            long offset = file.exists() ? file.length() : 0;
            HttpURLConnection c = _engine.connect(f.url, null, null, false);
            if (offset > 0)
                c.setRequestProperty("Range", "bytes=" + offset + "-");
            try {
                int code = c.getResponseCode();
                // 200 means the whole file is coming, so writing restarts at 0 and setLength below
                // truncates the old partial data.
                if (code == 200) {
                    offset = 0;
                } else if (code != 206) {
                    throw new IOException("HTTP " + code);
                }
                long len = c.getContentLengthLong();
                synchronized (this) {
                    // An unknown length (-1) leaves the total at 0, and percent then stays 0 until
                    // completion. Example: offset 1 000 000 with a 206 of length 3 000 000 gives a
                    // total of 4 000 000.
                    f.totalFileSize = len < 0 ? 0 : offset + len;
                    f.onDiskSize = offset;
                }
                InputStream in = c.getInputStream();
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                try {
                    // Drops any bytes past offset before appending.
                    out.setLength(offset);
                    out.seek(offset);
                    byte[] buf = new byte[16384];
                    int n;
                    int lastPercent = -1;
                    while (true) {
                        // Returning here skips the completion step; the outer finally clears
                        // running, saves the list and schedules again at once.
                        if (!keepDownloading(f))
                            return;
                        n = in.read(buf);
                        if (n <= 0)
                            break;
                        out.write(buf, 0, n);
                        int percent;
                        synchronized (this) {
                            f.onDiskSize += n;
                            // Example: 2 500 000 of 4 000 000 bytes gives 62; the cap of 99 keeps
                            // 100 for completion.
                            f.percent = f.totalFileSize > 0 ? (int) Math.min(99, f.onDiskSize * 100 / f.totalFileSize) : 0;
                            percent = f.percent;
                        }
                        // Progress fires only when the percent value changes.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            fireProgress(f.vsid, percent);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                c.disconnect();
            }
            // Completion is recorded only if the entry is still the listed one for its vsid; the
            // total becomes the bytes actually written.
            synchronized (this) {
                if (_files.get(f.vsid) != f)
                    return;
                f.totalFileSize = f.onDiskSize;
                f.percent = 100;
                f.useTime = System.currentTimeMillis();
                saveFiles();
            }
            fireProgress(f.vsid, 100);
            fireFinished(f.vsid);
            fireListChanged(f.vsid);
        } catch (IOException e) {
            Log.e(TAG, "download " + f.vsid + ": " + e);
            // Failed downloads are scheduled again after 10 s instead of at once.
            retry = true;
        } finally {
            // Cleared before the lock is taken, so a scheduling run after this point can start the
            // entry again.
            f.running = false;
            synchronized (this) {
                // removeFileByID skips deleting the file of a running entry, so the file of an
                // entry removed or replaced meanwhile is deleted here.
                if (_files.get(f.vsid) != f)
                    file.delete();
                else
                    saveFiles();
            }
            if (retry) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleDownloads();
                    }
                }, 10000);
            } else {
                scheduleDownloads();
            }
        }
    }

    /**
     * The descriptive JSON for one entry; forDownload, forPlay and live are fixed values and the
     * URL goes under "urls".
     */
    private JSONObject fileJson(FileEntry f) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("vsid", f.vsid);
        o.put("vid", f.vid);
        o.put("downloadPolicy", f.downloadPolicy);
        o.put("extra", f.extra);
        o.put("forDownload", true);
        o.put("forPlay", false);
        o.put("live", false);
        o.put("onDiskSize", f.onDiskSize);
        o.put("percent", f.percent);
        o.put("root", f.root.getAbsolutePath());
        o.put("useTime", f.useTime);
        o.put("totalFileSize", f.totalFileSize);
        o.put("urls", f.url);
        o.put("name", f.name);
        return o;
    }

    private File indexFile() {
        return new File(_root, "files.json");
    }

    /** Writes the file list (with the saved download policy) to the cache root. Caller holds the lock. */
    private void saveFiles() {
        if (_root == null)
            return;
        try {
            JSONArray a = new JSONArray();
            for (FileEntry f : _files.values()) {
                JSONObject o = fileJson(f);
                o.put("downloadPolicy", f.savedPolicy);
                a.put(o);
            }
            FileOutputStream out = new FileOutputStream(indexFile());
            try {
                out.write(a.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "save file list: " + e);
        }
    }

    /** Reads the file list kept in the cache root. Caller holds the lock. */
    private void loadFiles() {
        // Cleared first, so a missing index gives an empty list, and a parse error keeps the
        // entries read before it.
        _files.clear();
        File idx = indexFile();
        if (!idx.exists())
            return;
        try {
            InputStream in = new java.io.FileInputStream(idx);
            String text;
            try {
                text = new String(P2PSManager.readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            JSONArray a = new JSONArray(text);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                FileEntry f = new FileEntry();
                f.vsid = o.getString("vsid");
                f.vid = o.getString("vid");
                f.url = o.getString("urls");
                f.name = o.optString("name", "");
                f.extra = o.getString("extra");
                // Both policies start from the saved value.
                f.downloadPolicy = f.savedPolicy = o.getInt("downloadPolicy");
                f.percent = o.getInt("percent");
                f.totalFileSize = o.getLong("totalFileSize");
                f.useTime = o.getLong("useTime");
                f.root = new File(o.getString("root"));
                File file = fileOf(f);
                // The size comes from the file itself, so a partial download resumes from its real
                // length.
                f.onDiskSize = file.exists() ? file.length() : 0;
                _files.put(f.vsid, f);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "load file list: " + e);
        }
    }

    /** The cache root with the most free space. */
    private File bestRoot() {
        // Starts from _root, so storage must have been enabled; on equal free space the earlier
        // root is kept.
        File best = _root;
        for (File r : _cacheRoots) {
            if (r.getUsableSpace() > best.getUsableSpace())
                best = r;
        }
        return best;
    }

    /**
     * Called on whichever thread changed the list, and only while events are pulled; a
     * RemoteException is logged and dropped.
     */
    private void fireListChanged(String vsid) {
        OnFileListChangedListener l = _onFileListChanged;
        if (!_pullEvents || l == null)
            return;
        try {
            l.onChanged(vsid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void fireProgress(String vsid, int percent) {
        OnFileDownloadProgressListener l = _onFileDownloadProgress;
        if (!_pullEvents || l == null)
            return;
        try {
            l.onProgress(vsid, percent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void fireFinished(String vsid) {
        OnFileDownloadFinishedListener l = _onFileDownloadFinished;
        if (!_pullEvents || l == null)
            return;
        try {
            l.onDownloadFinished(vsid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- binder

    class Remote extends IP2PSRemote.Stub {
        // service level

        @Override
        public boolean enableLocalStorage(boolean enable, boolean inApp) {
            // Disabling keeps the root and the list. Enabling uses internal or external app
            // storage, falls back to internal when external storage is missing, creates "p2ps"
            // there, and reloads the list only when the root changes.
            synchronized (P2PSService.this) {
                _storage = enable;
                if (!enable)
                    return true;
                File base = inApp ? getFilesDir() : getExternalFilesDir(null);
                if (base == null)
                    base = getFilesDir();
                File root = new File(base, "p2ps");
                if (!root.isDirectory() && !root.mkdirs()) {
                    _storage = false;
                    return false;
                }
                if (!root.equals(_root)) {
                    _root = root;
                    loadFiles();
                }
            }
            // Runs after the lock is released; scheduleDownloads takes it itself.
            scheduleDownloads();
            return true;
        }

        @Override
        public void setBackground(boolean background) {
            // Volatile, so no lock; scheduling applies the background rule at once.
            _background = background;
            scheduleDownloads();
        }

        @Override
        public void startPullEvents() {
            _pullEvents = true;
        }

        @Override
        public void stopPullEvents() {
            _pullEvents = false;
        }

        @Override
        public int getProxyPort() {
            return _engine.port();
        }

        @Override
        public void setVMSCrossToken(String token) {
            _engine.setCrossToken(token);
        }

        @Override
        public void setVMSReferer(String referer) {
            _engine.setReferer(referer);
        }

        @Override
        public void setAllowP2P(boolean allow) {
            _allowP2P = allow;
        }

        @Override
        public boolean getAllowP2P() {
            return _allowP2P;
        }

        @Override
        public void setAllowRtmfpGet(boolean allow) {
            _allowRtmfpGet = allow;
        }

        @Override
        public void readHttpRtmfpFile(String root, final String method, String pathOrUrl, final OnHttpResponse response) {
            // The URL is resolved on the binder thread and read on a new thread.
            final String url = absolute(root, pathOrUrl);
            async("P2PSReadFile", new Runnable() {
                @Override
                public void run() {
                    readFile(url, method, response);
                }
            });
        }

        @Override
        public void readHttpRanges(String root, String urlOrPath, final Headers headers, final Range[] ranges, final OnHttpProgressResponse response) {
            final String url = absolute(root, urlOrPath);
            async("P2PSReadRanges", new Runnable() {
                @Override
                public void run() {
                    readRanges(url, headers, ranges, response);
                }
            });
        }

        /**
         * The engine has no RTMFP: an rtmfp://host[:port]/path URL (urlOrPath, or root plus a path) is read as
         * http://host[:port]/path, like readHttpRanges. timeoutMs is not used.
         */
        @Override
        public void readRtmfpRanges(String root, String urlOrPath, final Headers headers, final Range[] ranges, int timeoutMs, final OnHttpProgressResponse response) {
            String u = urlOrPath != null && urlOrPath.startsWith("rtmfp://") ? urlOrPath : absolute(root, urlOrPath);
            final String url = u.startsWith("rtmfp://") ? "http://" + u.substring("rtmfp://".length()) : u;
            async("P2PSReadRtmfp", new Runnable() {
                @Override
                public void run() {
                    readRanges(url, headers, ranges, response);
                }
            });
        }

        // downloads and files

        @Override
        public boolean createDownload(String vsid, String url, String extra, int policy, int downloadPolicy, OnFileDownloadCreatedListener createdListener, OnFileDownloadFailedListener failedListener) throws RemoteException {
            // Fails, through the failed listener, when storage is off, the vsid is null, empty or
            // already listed, or the URL is not http(s). extra is parsed as JSON for "vid" and
            // "name", and text that is not JSON leaves both empty. The entry goes to the root with
            // the most free space; a RemoteException from the listeners reaches the caller.
            boolean ok;
            synchronized (P2PSService.this) {
                ok = _storage && vsid != null && !vsid.isEmpty() && !_files.containsKey(vsid)
                    && url != null && (url.startsWith("http://") || url.startsWith("https://"));
                if (ok) {
                    FileEntry f = new FileEntry();
                    f.vsid = vsid;
                    f.url = url;
                    f.extra = extra == null ? "" : extra;
                    JSONObject x;
                    try {
                        x = new JSONObject(f.extra);
                    } catch (JSONException e) {
                        x = new JSONObject();
                    }
                    f.vid = x.optString("vid", "");
                    f.name = x.optString("name", "");
                    f.downloadPolicy = f.savedPolicy = downloadPolicy;
                    f.root = bestRoot();
                    f.useTime = System.currentTimeMillis();
                    _files.put(vsid, f);
                    saveFiles();
                }
            }
            if (!ok) {
                if (failedListener != null)
                    failedListener.onFailed(vsid == null ? "" : vsid);
                return false;
            }
            if (createdListener != null)
                createdListener.onCreated(vsid);
            fireListChanged(vsid);
            scheduleDownloads();
            return true;
        }

        /**
         * Returns {"files":[...]} with the current policies, which can differ from the saved ones,
         * or "" if building the JSON fails.
         */
        @Override
        public String getFiles() {
            synchronized (P2PSService.this) {
                try {
                    JSONArray a = new JSONArray();
                    for (FileEntry f : _files.values())
                        a.put(fileJson(f));
                    JSONObject r = new JSONObject();
                    r.put("files", a);
                    return r.toString();
                } catch (JSONException e) {
                    return "";
                }
            }
        }

        @Override
        public String getFileInfo(String vsid) {
            synchronized (P2PSService.this) {
                FileEntry f = _files.get(vsid);
                if (f == null)
                    return "";
                try {
                    return fileJson(f).toString();
                } catch (JSONException e) {
                    return "";
                }
            }
        }

        @Override
        public boolean existsFile(String vsid) {
            synchronized (P2PSService.this) {
                return _files.containsKey(vsid);
            }
        }

        /**
         * A running entry's file is deleted by its download thread, which notices the removal
         * before its next chunk.
         */
        @Override
        public boolean removeFileByID(String vsid) {
            FileEntry f;
            synchronized (P2PSService.this) {
                f = _files.remove(vsid);
                if (f == null)
                    return false;
                if (!f.running)
                    fileOf(f).delete();
                saveFiles();
            }
            fireListChanged(vsid);
            return true;
        }

        @Override
        public boolean setDownloadType(String vsid, int type, boolean persist) {
            synchronized (P2PSService.this) {
                FileEntry f = _files.get(vsid);
                if (f == null)
                    return false;
                f.downloadPolicy = type;
                if (persist) {
                    f.savedPolicy = type;
                    saveFiles();
                }
            }
            fireListChanged(vsid);
            scheduleDownloads();
            return true;
        }

        @Override
        public void setMaxDownload(int max) {
            synchronized (P2PSService.this) {
                // Lowering the maximum stops no running download; it only limits new starts.
                _maxDownloads = max;
            }
            scheduleDownloads();
        }

        @Override
        public int getMaxDownloads() {
            return _maxDownloads;
        }

        @Override
        public void allowDownload(int type, boolean background) {
            synchronized (P2PSService.this) {
                _allowDownload = type;
                _allowDownloadBackground = background;
            }
            scheduleDownloads();
        }

        @Override
        public int getAllowDownload() {
            return _allowDownload;
        }

        @Override
        public boolean getAllowDownloadBackground() {
            return _allowDownloadBackground;
        }

        @Override
        public boolean isCurrentAllowDownload() {
            return P2PSService.this.isCurrentAllowDownload();
        }

        @Override
        public boolean cacheSpaceTooSmall() {
            synchronized (P2PSService.this) {
                // False until storage has been enabled; otherwise judged by the root with the most
                // free space.
                return _storage && _root != null && bestRoot().getUsableSpace() < MIN_CACHE_SPACE;
            }
        }

        @Override
        public boolean addCacheRoot(String root, boolean flag) {
            // Creates the directory if needed and fails only when that is impossible.
            File r = new File(root);
            if (!r.isDirectory() && !r.mkdirs())
                return false;
            synchronized (P2PSService.this) {
                if (!_cacheRoots.contains(r))
                    _cacheRoots.add(r);
            }
            return true;
        }

        @Override
        public boolean removeCacheRoot(String root, boolean flag) {
            synchronized (P2PSService.this) {
                // File equality compares paths, so the same string removes the root added with it.
                return _cacheRoots.remove(new File(root));
            }
        }

        @Override
        public String getCacheRoots() {
            synchronized (P2PSService.this) {
                JSONArray a = new JSONArray();
                if (_root != null)
                    a.put(_root.getAbsolutePath());
                for (File r : _cacheRoots)
                    a.put(r.getAbsolutePath());
                return a.toString();
            }
        }

        @Override
        public void setOnFileListChangedListener(OnFileListChangedListener listener) {
            _onFileListChanged = listener;
        }

        @Override
        public void setOnFileDownloadProgressListener(OnFileDownloadProgressListener listener) {
            _onFileDownloadProgress = listener;
        }

        @Override
        public void setOnFileDownloadFinishedListener(OnFileDownloadFinishedListener listener) {
            _onFileDownloadFinished = listener;
        }

        // play session

        @Override
        public boolean beginPlay(String mode) {
            // Drops any previous session with its playlist; "tsserver" selects the engine-relay
            // mode and any other value raw mode.
            synchronized (P2PSService.this) {
                closeSession();
                _traditional = "tsserver".equals(mode);
                _sessionOpen = true;
                return true;
            }
        }

        @Override
        public boolean usingRaw() {
            synchronized (P2PSService.this) {
                return _sessionOpen && !_traditional;
            }
        }

        @Override
        public void endPlay() {
            synchronized (P2PSService.this) {
                closeSession();
            }
        }

        @Override
        public boolean addFile(String url, String streamer, String opts, int start, int duration, int index, int type) {
            synchronized (P2PSService.this) {
                // -1 appends; 0 up to the list size inserts at that index.
                if (index != -1 && (index < 0 || index > _items.size()))
                    return false;
                PlayItem it = new PlayItem();
                it.url = url;
                it.streamer = streamer;
                try {
                    it.opts = new JSONObject(opts == null || opts.isEmpty() ? "{}" : opts);
                } catch (JSONException e) {
                    it.opts = new JSONObject();
                }
                it.start = start;
                it.duration = duration;
                it.type = type;
                if (index == -1)
                    _items.add(it);
                else {
                    _items.add(index, it);
                    // Keeps _current on the same item. Example: [A, B] with current 1, inserting X
                    // at 0 gives [X, A, B] and current 2; the first item of an empty list leaves
                    // current at 0.
                    if (index <= _current && _items.size() > 1)
                        _current++;
                }
                return true;
            }
        }

        @Override
        public boolean removeFile(int index) {
            synchronized (P2PSService.this) {
                if (index < 0 || index >= _items.size())
                    return false;
                // Removing the current item closes its source, and _current then points at the
                // following item or past the end; removing an earlier item shifts it down by one.
                _items.remove(index);
                if (index == _current)
                    closeSource();
                else if (index < _current)
                    _current--;
                return true;
            }
        }

        @Override
        public void clear() {
            synchronized (P2PSService.this) {
                // Unlike endPlay, the session stays open, so addFile and play can continue.
                closeSource();
                _items.clear();
                _current = 0;
            }
        }

        @Override
        public int fileCount() {
            synchronized (P2PSService.this) {
                return _items.size();
            }
        }

        @Override
        public boolean fileReady(int index) {
            synchronized (P2PSService.this) {
                // Only the current item can be ready.
                return index == _current && _opened && ready();
            }
        }

        /**
         * Opens the current item if needed. In raw mode the first play builds and starts the
         * player on the current client, surface and a fresh handler, and later plays resume it; in
         * tsserver mode the caller's player plays, so only the source is opened.
         */
        @Override
        public void play() {
            synchronized (P2PSService.this) {
                if (!_sessionOpen || currentItem() == null)
                    return;
                if (!_opened)
                    openCurrent();
                if (!_traditional) {
                    if (_mediaPlayer == null) {
                        _rawHandler = rawHandler();
                        _mediaPlayer = new P2PSMediaPlayer(P2PSService.this, _client, _surface, _rawHandler);
                        _mediaPlayer.start();
                    } else {
                        _mediaPlayer.resume();
                    }
                }
            }
        }

        @Override
        public void pause() {
            synchronized (P2PSService.this) {
                if (_mediaPlayer != null)
                    _mediaPlayer.pause();
            }
        }

        @Override
        public boolean ready() {
            synchronized (P2PSService.this) {
                if (!_opened)
                    return false;
                // _client is set whenever _opened is true in raw mode.
                return _traditional ? _engine.sourceReady() : _client.ready();
            }
        }

        @Override
        public boolean error() {
            synchronized (P2PSService.this) {
                if (!_opened)
                    return false;
                return _traditional ? _engine.sourceError() : _client.error() != null;
            }
        }

        @Override
        public boolean stopped() {
            synchronized (P2PSService.this) {
                if (!_opened)
                    return false;
                return _traditional ? _engine.sourceStopped() : _client.stopped();
            }
        }

        /**
         * The engine has nothing more for the player: not ready yet, or everything relayed.
         */
        @Override
        public boolean bufferring() {
            synchronized (P2PSService.this) {
                if (!_opened)
                    return false;
                // Raw mode reports the player's state, and false while no player exists.
                if (!_traditional)
                    return _mediaPlayer != null && _mediaPlayer.bufferring();
                return !_engine.sourceReady() || _engine.sourceStopped();
            }
        }

        @Override
        public boolean isEof() {
            synchronized (P2PSService.this) {
                return _mediaPlayer != null && _mediaPlayer.eof();
            }
        }

        @Override
        public boolean rawBufferring() {
            synchronized (P2PSService.this) {
                // Unlike bufferring, true while no player exists.
                return _mediaPlayer == null || _mediaPlayer.bufferring();
            }
        }

        @Override
        public int getRawTime() {
            synchronized (P2PSService.this) {
                if (_mediaPlayer == null)
                    return -1;
                return (int) (_mediaPlayer.getTime() / 1000);
            }
        }

        @Override
        public long getRawBufferLength() {
            synchronized (P2PSService.this) {
                return _mediaPlayer == null ? 0 : _mediaPlayer.getBufferLength();
            }
        }

        @Override
        public boolean isLive() {
            synchronized (P2PSService.this) {
                return live();
            }
        }

        /**
         * The engine keeps the time-shift window of a live source whose segments have times (the raw client's source
         * too): 0 none, 1 playing behind live, 2 at live.
         */
        @Override
        public int inTimeShiftMode() {
            synchronized (P2PSService.this) {
                return !_opened ? 0 : _traditional ? _engine.sourceShiftMode() : _client.shiftMode();
            }
        }

        @Override
        public FileTimeInfo getFileTimeInfo(int index) {
            synchronized (P2PSService.this) {
                if (!_opened || index != _current)
                    return null;
                return _traditional ? _engine.sourceTimeWindow() : _client.timeWindow();
            }
        }

        @Override
        public boolean seekByTimeCode(double timeCode, boolean realtime, boolean live, boolean init) {
            synchronized (P2PSService.this) {
                if (!_opened)
                    return false;
                // Tsserver mode returns the engine's result; raw mode seeks the client and, when
                // it accepts, calls start on the player again.
                if (_traditional)
                    return _engine.seekSourceTime(timeCode);
                if (!_client.seekTime(timeCode))
                    return false;
                if (_mediaPlayer != null)
                    _mediaPlayer.start();
                return true;
            }
        }

        @Override
        public boolean noSignal() {
            synchronized (P2PSService.this) {
                if (!_opened || !live())
                    return false;
                long last = _traditional ? _engine.sourceLastDataTime() : _client.lastDataTime();
                // A last time of 0 means no data yet and does not count. Example: live, last data
                // 6 s ago, which exceeds 5 s, gives true.
                return last != 0 && System.currentTimeMillis() - last > NO_SIGNAL_TIME;
            }
        }

        @Override
        public String getStatus() {
            synchronized (P2PSService.this) {
                return status();
            }
        }

        @Override
        public int duration() {
            synchronized (P2PSService.this) {
                if (!_opened)
                    return 0;
                // Tsserver mode reports the engine's value; raw mode converts the client's
                // microseconds to milliseconds.
                return _traditional ? _engine.sourceDuration() : (int) (_client.durationUs() / 1000);
            }
        }

        /**
         * The caller's MediaPlayer starts at 0 after each seek; the relayed stream then starts at the engine's base.
         */
        @Override
        public int getOutSidePlayerStreamTime(int time) {
            synchronized (P2PSService.this) {
                // Example: engine base 30000 and player time 5000 give 35000; raw mode returns the
                // time unchanged.
                return _traditional ? _engine.sourceBaseTime() + time : time;
            }
        }

        /**
         * Live only: the time of the position, counted from the time of the first segment the engine relayed when the
         * source's segments have times, else from the session start.
         */
        @Override
        public double getOutSidePlayerTimeCode(int time) {
            synchronized (P2PSService.this) {
                if (!_opened || !live())
                    return 0;
                long start = _traditional ? _engine.sourceStartTime() : _client.startTime();
                // Example: raw live source with startTime 0 gives the play start time in
                // milliseconds plus the player time.
                return (start != 0 ? start : _playStartTime) + getOutSidePlayerStreamTime(time);
            }
        }

        @Override
        public boolean seek(int position) {
            synchronized (P2PSService.this) {
                // Live sources refuse position seeks and use seekByTimeCode instead.
                if (!_opened || live())
                    return false;
                if (_traditional)
                    return _engine.seekSource(position);
                // A raw seek needs a ready client; after it the player's start is called again.
                if (!_client.ready())
                    return false;
                _client.seek(position);
                if (_mediaPlayer != null)
                    _mediaPlayer.start();
                return true;
            }
        }

        @Override
        public boolean seekToKeyFrame(int position) {
            // Same path as seek; no separate key-frame handling here.
            return seek(position);
        }

        @Override
        public void setSurface(Surface surface) {
            synchronized (P2PSService.this) {
                // Stored even with no player, so the next player created by play uses it.
                _surface = surface;
                if (_mediaPlayer != null)
                    _mediaPlayer.setSurface(surface);
            }
        }

        @Override
        public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
            synchronized (P2PSService.this) {
                _onVideoSizeChanged = listener;
            }
        }

        @Override
        public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
            synchronized (P2PSService.this) {
                _onBufferingUpdate = listener;
            }
        }

        @Override
        public int port() {
            return _engine.port();
        }

        @Override
        public String getCurrentPlayVsid() {
            synchronized (P2PSService.this) {
                PlayItem it = currentItem();
                // The "vsid" of the current item's opts, or "" when there is no current item or no
                // such key.
                return it == null ? "" : it.opts.optString("vsid", "");
            }
        }

        @Override
        public String getSupportedVideoCodecList() {
            return P2PSMediaPlayer.getSupportedVideoCodecList(true);
        }
    }
}
