/*
 * Stand-in for the outside native P2P streaming engine (p2pproxy), not part of the app: one stream's demuxed frames
 * for the app's raw player. The engine fetched and demuxed the stream itself; so does this stand-in, on its own
 * thread: it reads the source (an HLS playlist of MPEG-TS segments, or one MPEG-TS file) with the engine stand-in's
 * source reader (P2PSManager.Source), demuxes each MPEG-TS with jcodec (H.264 access units, AAC frames from their ADTS
 * headers), places each segment's frames at the segment's start in the playlist, and queues them for getRaw, which
 * drains without blocking. A live playlist is read again for the segments it adds; the source is its engine's, which
 * keeps a timed live playlist's time-shift window as the relay does.
 */
package p2pproxy;

import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mps.MPEGDemuxer;
import org.jcodec.containers.mps.MPSDemuxer;
import org.jcodec.containers.mps.MPSUtils;
import org.jcodec.containers.mps.MTSDemuxer;

public class P2PSClient {
    private static final String TAG = "P2PSClient";
    /** The reader waits while this much is queued. */
    private static final int MAX_QUEUED_BYTES = 8 * 1024 * 1024;
    /** A live playlist is read again this often while it has no new segment, ms. */
    private static final long RELOAD_TIME = 1000;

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

    private final P2PSManager _engine = new P2PSManager();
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
    /** Per track (video, audio): the codec data of its format, and the format. */
    private final ByteBuffer[][] _csd = new ByteBuffer[2][];
    private final MediaFormat[] _formats = new MediaFormat[2];
    private long _lastAudioUs = -1;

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

    /** The time-shift mode of the source, as the engine gives it: 0 none, 1 behind live, 2 at live. */
    public int shiftMode() {
        return _engine.sourceShiftMode();
    }

    /** The time-shift window, or null. */
    public FileTimeInfo timeWindow() {
        return _engine.sourceTimeWindow();
    }

    /** Epoch ms of the first segment read since the open or the last seek, 0 when the source has no times. */
    public long startTime() {
        return _engine.sourceStartTime();
    }

    /**
     * Moves a timed live source to the time code tc (epoch ms) as the engine does: reading restarts three segments
     * before the live edge it puts back (the segment holding tc), or at live near the window's end.
     */
    public boolean seekTime(double tc) {
        if (!_engine.seekSourceTime(tc))
            return false;
        seek(0);
        return true;
    }

    /** Restarts reading at the key frame at or before ms (a live source: at its live edge); queued frames are dropped. */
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

    /** Queues the frames unless a seek came since they were read. */
    private void push(List<DataItem> items) {
        synchronized (_queue) {
            if (_seekUs >= 0)
                return;
            for (DataItem it : items) {
                _queue.add(it);
                _queuedBytes += it.size;
            }
        }
        _lastData = System.currentTimeMillis();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // woken by seek or close
        }
    }

    private static long us(P2PSManager.Segment g) {
        return (long) (g.duration * 1000000);
    }

    private void read() {
        P2PSManager.Source src = _engine.new Source(_url, _headers.get("Referer"), false);
        try {
            src.probe();
            _engine._source = src;
            if (src.error != null)
                throw new IOException(src.error);
            if (!src.hls) {
                // one MPEG-TS file: a single segment of unknown length
                P2PSManager.Segment g = new P2PSManager.Segment();
                g.uri = _url;
                src.segs.add(g);
            }
            _durationUs = src.live ? 0 : (long) (src.totalDuration() * 1000000);
            // live: three segments from the end of the window
            int next = src.live ? Math.max(0, src.segs.size() - 3) : 0;
            long startUs = 0;
            long fromUs = -1;
            while (!_quit) {
                long seek = _seekUs;
                if (seek >= 0) {
                    _seekUs = -1;
                    next = 0;
                    startUs = 0;
                    if (src.live) {
                        // a time seek: three segments before the live edge the engine put back
                        synchronized (src) {
                            next = Math.max(0, src.listed()[1] - 3);
                            src.startTime = 0;
                        }
                    } else {
                        while (next < src.segs.size() - 1 && startUs + us(src.segs.get(next)) <= seek)
                            startUs += us(src.segs.get(next++));
                    }
                    fromUs = seek;
                    _lastAudioUs = -1;
                }
                if (_done || _queuedBytes > MAX_QUEUED_BYTES) {
                    sleep(10);
                    continue;
                }
                if (next < src.segs.size()) {
                    P2PSManager.Segment g = src.segs.get(next++);
                    src.relaying(g.uri);
                    List<DataItem> frames = demux(src.fetch(g.uri), startUs, fromUs);
                    if (frames.isEmpty() && !_ready)
                        throw new IOException("no audio or video track in " + g.uri);
                    startUs += us(g);
                    fromUs = -1;
                    if (!src.hls && !frames.isEmpty())
                        _durationUs = frames.get(frames.size() - 1).ptsUs;
                    push(frames);
                    _ready = true;
                } else if (src.live) {
                    // the next segment is the one after the last read, once the playlist has it
                    String last = next > 0 ? src.segs.get(next - 1).uri : "";
                    sleep(RELOAD_TIME);
                    src.parsePlaylist(src.fetchText(src.playlistUrl));
                    next = 0;
                    for (int i = 0; i < src.segs.size(); i++) {
                        if (src.segs.get(i).uri.equals(last))
                            next = i + 1;
                    }
                } else {
                    DataItem eos = obtain(0);
                    eos.type = 8;
                    synchronized (_queue) {
                        if (_seekUs < 0) {
                            push(Collections.singletonList(eos));
                            _done = true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "read " + _url + ": " + e);
            _error = e.getMessage() == null ? e.toString() : e.getMessage();
            _done = true;
        }
    }

    /**
     * One MPEG-TS segment's video and audio frames in time order, placed from startUs on. After a seek to fromUs,
     * each track starts at its last key frame at or before fromUs.
     */
    private List<DataItem> demux(byte[] ts, long startUs, long fromUs) throws IOException {
        List<List<DataItem>> tracks = new ArrayList<>();
        long base = Long.MAX_VALUE;
        MTSDemuxer mts = new MTSDemuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(ts)));
        for (int pid : mts.getPrograms()) {
            for (MPEGDemuxer.MPEGDemuxerTrack t : new MPSDemuxer(mts.getProgram(pid)).getTracks()) {
                int type = t instanceof MPSDemuxer.AACTrack ? 1 : MPSUtils.videoStream(t.getSid()) ? 0 : -1;
                List<DataItem> frames = new ArrayList<>();
                Packet p;
                while (type >= 0 && (p = t.nextFrame()) != null) {
                    DataItem it = type == 0 ? videoFrame(p.getData()) : audioFrame(p.getData());
                    it.ptsUs = p.getPts() * 1000000 / p.getTimescale();
                    base = Math.min(base, it.ptsUs);
                    if (it.format != null)
                        frames.add(it);
                    else
                        releaseDataItem(it);
                }
                tracks.add(frames);
            }
        }
        for (List<DataItem> frames : tracks) {
            int from = 0;
            for (int i = 0; i < frames.size(); i++) {
                DataItem it = frames.get(i);
                it.ptsUs += startUs - base;
                if (it.type == 1) {
                    // audio has no reordering: a frame overlapping the previous segment's last one goes just after it
                    it.ptsUs = Math.max(it.ptsUs, _lastAudioUs + 1);
                    _lastAudioUs = it.ptsUs;
                }
                if (it.keyFrame && it.ptsUs <= fromUs)
                    from = i;
            }
            for (DataItem it : frames.subList(0, from))
                releaseDataItem(it);
            frames.subList(0, from).clear();
        }
        // merged in time order: always the track whose next frame comes first
        List<DataItem> out = new ArrayList<>();
        int[] next = new int[tracks.size()];
        while (true) {
            int pick = -1;
            for (int i = 0; i < tracks.size(); i++) {
                if (next[i] < tracks.get(i).size()
                    && (pick < 0 || tracks.get(i).get(next[i]).ptsUs < tracks.get(pick).get(next[pick]).ptsUs))
                    pick = i;
            }
            if (pick < 0)
                return out;
            out.add(tracks.get(pick).get(next[pick]++));
        }
    }

    /** An H.264 access unit; a key frame's SPS and PPS give the video format. */
    private DataItem videoFrame(ByteBuffer au) {
        DataItem it = obtain(au.remaining());
        au.duplicate().get(it.data, 0, it.size);
        it.type = 0;
        ByteBuffer[] csd = new ByteBuffer[2];
        for (ByteBuffer nal : H264Utils.splitFrame(au.duplicate())) {
            NALUnitType type = NALUnit.read(nal.duplicate()).type;
            if (type == NALUnitType.IDR_SLICE)
                it.keyFrame = true;
            else if (type == NALUnitType.SPS || type == NALUnitType.PPS)
                csd[type == NALUnitType.SPS ? 0 : 1] = annexB(nal);
        }
        if (it.keyFrame && csd[0] != null && csd[1] != null) {
            ByteBuffer sps = csd[0].duplicate();
            sps.position(5); // after the start code and the NAL header
            Size size = H264Utils.getPicSize(H264Utils.readSPS(sps));
            format(0, MediaFormat.createVideoFormat("video/avc", size.getWidth(), size.getHeight()), csd);
        }
        it.format = _formats[0];
        return it;
    }

    /** An AAC frame without its ADTS header, which gives the audio format. */
    private DataItem audioFrame(ByteBuffer adts) {
        ADTSParser.Header h = ADTSParser.read(adts.duplicate());
        ByteBuffer raw = adts.duplicate();
        raw.position(raw.position() + (h.getCrcAbsent() == 1 ? 7 : 9));
        DataItem it = obtain(raw.remaining());
        raw.get(it.data, 0, it.size);
        it.type = 1;
        it.keyFrame = true;
        ByteBuffer[] csd = {ADTSParser.adtsToStreamInfo(h)};
        it.format = format(1, MediaFormat.createAudioFormat("audio/mp4a-latm", h.getSampleRate(), h.getChanConfig()), csd);
        return it;
    }

    private static ByteBuffer annexB(ByteBuffer nal) {
        ByteBuffer b = ByteBuffer.allocate(4 + nal.remaining());
        b.putInt(1).put(nal.duplicate()).flip();
        return b;
    }

    /** The track's format: the one it has while its codec data stays the same, else f with the new codec data. */
    private MediaFormat format(int type, MediaFormat f, ByteBuffer[] csd) {
        if (!Arrays.equals(csd, _csd[type])) {
            for (int i = 0; i < csd.length; i++)
                f.setByteBuffer("csd-" + i, csd[i].duplicate());
            _csd[type] = csd;
            _formats[type] = f;
        }
        return _formats[type];
    }
}
