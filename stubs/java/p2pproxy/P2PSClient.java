/*
 * Stand-in for the outside native P2P streaming engine (p2pproxy), not part of the app: one stream's demuxed frames
 * for the app's raw player. The engine fetched and demuxed the stream itself; this stand-in reads it with
 * android.media.MediaExtractor (one extractor per track, first video and first audio track), on its own thread, into
 * a queue that getRaw drains without blocking.
 */
package p2pproxy;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class P2PSClient {
    private static final String TAG = "P2PSClient";
    /** The reader waits while this much is queued. */
    private static final int MAX_QUEUED_BYTES = 8 * 1024 * 1024;
    private static final int DEFAULT_SAMPLE_SIZE = 512 * 1024;

    /**
     * One frame: type 0 video, 1 audio, 8 end of stream. data holds size bytes of the compressed sample, format is
     * its track's format (codec, size, csd).
     */
    public static class DataItem {
        public int type;
        public byte[] data;
        public int size;
        public long ptsUs;
        public boolean keyFrame;
        public MediaFormat format;
    }

    private final String _url;
    private final Map<String, String> _headers;
    private final LinkedList<DataItem> _queue = new LinkedList<>();
    private final LinkedList<DataItem> _pool = new LinkedList<>();
    private int _queuedBytes;
    private Thread _thread;
    private volatile boolean _quit;
    private volatile boolean _ready;
    private volatile boolean _done;
    private volatile String _error;
    private volatile long _seekUs = -1;
    private volatile long _durationUs;
    private volatile long _lastData;

    public P2PSClient(String url, Map<String, String> headers) {
        _url = url;
        _headers = headers;
    }

    public void start() {
        _thread = new Thread("P2PSClient") {
            @Override
            public void run() {
                read();
            }
        };
        _thread.start();
    }

    /** The tracks are known and frames can be pulled. */
    public boolean ready() {
        return _ready;
    }

    /** No more frames will come: the end was pulled, or the source failed. */
    public boolean stopped() {
        synchronized (_queue) {
            return _done && _queue.isEmpty();
        }
    }

    /** Why the source failed, or null. */
    public String error() {
        return _error;
    }

    /** A source with no duration is live. */
    public boolean live() {
        return _ready && _durationUs <= 0;
    }

    public long durationUs() {
        return _durationUs;
    }

    /** Epoch ms of the last frame read, 0 before any. */
    public long lastDataTime() {
        return _lastData;
    }

    /**
     * Appends the frames read so far, up to about maxBytes of data (-1: all); at least one when any is there.
     */
    public void getRaw(List<DataItem> out, int maxBytes) {
        synchronized (_queue) {
            int taken = 0;
            while (!_queue.isEmpty()) {
                DataItem it = _queue.getFirst();
                if (maxBytes >= 0 && taken > 0 && taken + it.size > maxBytes)
                    break;
                _queue.removeFirst();
                _queuedBytes -= it.size;
                taken += it.size;
                out.add(it);
            }
        }
    }

    /** Takes a frame back for reuse. */
    public void releaseDataItem(DataItem item) {
        if (item == null)
            return;
        synchronized (_pool) {
            if (_pool.size() < 64)
                _pool.add(item);
        }
    }

    /** Restarts reading at the key frame at or before ms; queued frames are dropped. */
    public void seek(int ms) {
        synchronized (_queue) {
            for (DataItem it : _queue)
                releaseDataItem(it);
            _queue.clear();
            _queuedBytes = 0;
            _seekUs = ms * 1000L;
            _done = false;
        }
        if (_thread != null)
            _thread.interrupt();
    }

    public void close() {
        _quit = true;
        if (_thread != null) {
            _thread.interrupt();
            try {
                _thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private DataItem obtain(int size) {
        DataItem it = null;
        synchronized (_pool) {
            if (!_pool.isEmpty())
                it = _pool.removeFirst();
        }
        if (it == null)
            it = new DataItem();
        if (it.data == null || it.data.length < size)
            it.data = new byte[size];
        it.size = size;
        it.ptsUs = 0;
        it.keyFrame = false;
        it.format = null;
        return it;
    }

    private void push(DataItem it) {
        synchronized (_queue) {
            _queue.add(it);
            _queuedBytes += it.size;
        }
        _lastData = System.currentTimeMillis();
    }

    private void read() {
        List<MediaExtractor> extractors = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<MediaFormat> formats = new ArrayList<>();
        List<ByteBuffer> buffers = new ArrayList<>();
        try {
            MediaExtractor probe = new MediaExtractor();
            probe.setDataSource(_url, _headers);
            int vTrack = -1;
            int aTrack = -1;
            for (int i = 0; i < probe.getTrackCount(); i++) {
                String mime = probe.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null)
                    continue;
                if (vTrack < 0 && mime.startsWith("video/"))
                    vTrack = i;
                else if (aTrack < 0 && mime.startsWith("audio/"))
                    aTrack = i;
            }
            probe.release();
            if (vTrack < 0 && aTrack < 0)
                throw new Exception("no audio or video track in " + _url);
            int[] tracks = {vTrack, aTrack};
            for (int t = 0; t < 2; t++) {
                if (tracks[t] < 0)
                    continue;
                MediaExtractor e = new MediaExtractor();
                e.setDataSource(_url, _headers);
                e.selectTrack(tracks[t]);
                MediaFormat f = e.getTrackFormat(tracks[t]);
                if (f.containsKey(MediaFormat.KEY_DURATION))
                    _durationUs = Math.max(_durationUs, f.getLong(MediaFormat.KEY_DURATION));
                int max = f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_SAMPLE_SIZE;
                extractors.add(e);
                types.add(t);
                formats.add(f);
                buffers.add(ByteBuffer.allocate(max));
            }
        } catch (Throwable e) {
            Log.e(TAG, "open " + _url + ": " + e);
            _error = e.getMessage() == null ? e.toString() : e.getMessage();
            _done = true;
            for (MediaExtractor x : extractors)
                x.release();
            return;
        }
        _ready = true;
        int n = extractors.size();
        boolean[] ended = new boolean[n];
        int[] counts = new int[n];
        try {
            while (!_quit) {
                long seek = _seekUs;
                if (seek >= 0) {
                    _seekUs = -1;
                    for (int i = 0; i < n; i++) {
                        extractors.get(i).seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        ended[i] = false;
                    }
                }
                if (_done || _queuedBytes > MAX_QUEUED_BYTES) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // woken by seek or close
                    }
                    continue;
                }
                // the track whose next sample comes first
                int pick = -1;
                long pickTime = 0;
                for (int i = 0; i < n; i++) {
                    if (ended[i])
                        continue;
                    long t = extractors.get(i).getSampleTime();
                    if (pick < 0 || t < pickTime || (t == pickTime && counts[i] < counts[pick])) {
                        pick = i;
                        pickTime = t;
                    }
                }
                if (pick < 0) {
                    DataItem eos = obtain(0);
                    eos.type = 8;
                    synchronized (_queue) {
                        if (_seekUs < 0) {
                            push(eos);
                            _done = true;
                        }
                    }
                    continue;
                }
                MediaExtractor e = extractors.get(pick);
                ByteBuffer buf = buffers.get(pick);
                buf.clear();
                int size = e.readSampleData(buf, 0);
                if (size < 0) {
                    ended[pick] = true;
                    continue;
                }
                DataItem it = obtain(size);
                buf.position(0);
                buf.get(it.data, 0, size);
                it.type = types.get(pick);
                it.ptsUs = e.getSampleTime();
                it.keyFrame = (e.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                it.format = formats.get(pick);
                counts[pick]++;
                if (!e.advance())
                    ended[pick] = true;
                synchronized (_queue) {
                    if (_seekUs < 0)
                        push(it);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "read " + _url + ": " + e);
            _error = e.getMessage() == null ? e.toString() : e.getMessage();
            _done = true;
        } finally {
            for (MediaExtractor x : extractors)
                x.release();
        }
    }
}
