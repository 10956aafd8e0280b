/*
 * Wraps one P2PSMgr file record as a download entry. The constructor and updateFromInfo copy the
 * video id, vsid, name, finished state and pause policy out of the record, while the size and
 * percent getters read straight from the held record. updateFromInfo is meant to be fed each fresh
 * record in turn: it compares the new record with the held one to report whether anything visible
 * changed, and it keeps a smoothed download speed from how much the on-disk size grew between
 * samples. The status queries combine the pending, failed and finished flags, and dump logs the
 * resulting label.
 */
package b00li.tv;

import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import welbetor.P2PSMgr;

public class Download {

    boolean _pending;
    boolean _failed;
    boolean _finished;
    boolean _pauzing;
    boolean _inFinishQueue;
    String _name = "";
    String _eventId = "";
    String _failedCode = "";
    String _failedMsg = "";
    int _index;
    int _speed;
    String _videoId = "";
    String _vsid = "";
    String _playPath = "";
    P2PSMgr.P2PSFileInfo _info;
    DownloadManager _mgr;
    long _updateTime;
    long _updateSize;
    JSONObject _extra = new JSONObject();

    Download(DownloadManager mgr, P2PSMgr.P2PSFileInfo info) {
        _mgr = mgr;
        _videoId = info.vid;
        _vsid = info.vsid;
        // A record counts as finished only at exactly 100 percent. A finished record also starts
        // out marked as in the finish queue.
        _finished = (info.percent == 100);
        _inFinishQueue = _finished;
        _info = info;
        _name = info.name;
        // Both this constructor and updateFromInfo read the pause policy the same way.
        _pauzing = (info.downloadPolicy == P2PSMgr.DOWNLOAD_TYPE_PAUSE);

        // If info.extra does not parse, the assignment never happens. _extra then keeps its
        // initial empty object and _playPath stays "".
        try {
            _extra = new JSONObject(info.extra);
            _playPath = _extra.optString("playPath");
        } catch (JSONException e) {
            if (_extra == null) {
                _extra = new JSONObject();
            }
        }
    }

    public String getVideoId() {
        return _videoId;
    }

    public String getVSID() {
        return _vsid;
    }

    public String getName() {
        return _name;
    }


    public boolean pending() {
        return _pending;
    }

    public boolean failed() {
        return _failed;
    }

    public boolean downloading() {
        if (_vsid.isEmpty()) {
            return false;
        } else {
            return false;
        }
    }

    public boolean pauzing() {
        return _pauzing;
    }

    /**
     * A pending entry is always waiting and a failed one never is. Otherwise the entry is waiting
     * whenever downloading() is false.
     */
    public boolean waiting() {
        return _pending ? true : (_failed ? false : !downloading());
    }

    public boolean finished() {
        return _finished;
    }


    public String getFailedCode() {
        return _failedCode;
    }

    public String getFailedMsg() {
        return _failedMsg;
    }

    public int getIndex() {
        return _index;
    }


    public int getDownloadSpeed() {
        return _speed;
    }

    /**
     * Returns -1 when there is no record, so callers can tell an unknown size from a real total.
     * getOnDiskSize returns 0 in the same case.
     */
    public long getSize() {
        if (_info == null) {
            return -1;
        } else {
            return _info.totalFileSize;
        }
    }

    public long getOnDiskSize() {
        if (_info == null) {
            return 0;
        } else {
            return _info.onDiskSize;
        }
    }


    public int getDownloadPercent() {
        if (_info == null) {
            return 0;
        } else {
            return _info.percent;
        }
    }


    public String getPlayPath() {
        return _playPath;
    }

    /**
     * If the record has no root directory, the remote thumbnail is used with a
     * thumbnail=thumbnail.jpg parameter appended. If it has a root, a local root/thumbnail.jpg is
     * preferred when that file exists.
     */
    public String getThumbnailUrl() {
        if (_info == null) {
            return "";
        } else if (_info.root.isEmpty()) {
            return _info.thumbnail + "&thumbnail=thumbnail.jpg";
        } else {
            String localThumbnail = _info.root + "/thumbnail.jpg";
            if (new File(localThumbnail).exists()) {
                return localThumbnail;
            } else {
                return _info.thumbnail + "&thumbnail=thumbnail.jpg";
            }
        }
    }


    public P2PSMgr.P2PSFileInfo getInfo() {
        return _info;
    }

    public void dump() {
        String status;
        // The checks run in order, so pending outranks failed, failed outranks finished, and so
        // on; only the first matching label is logged.
        if (pending()) {
            status = "PENDING";
        } else if (failed()) {
            status = "FAILED [" + _failedCode + "," + _failedMsg + "]";
        } else if (finished()) {
            status = "FINISHED";
        } else if (downloading()) {
            status = "DOWNLOADING";
        } else {
            status = "WAITING";
        }

        Log.v("Download", "Index: " + _index + "\tName: " + _name + "\tStatus: " + status + "\n");
    }


    /**
     * This reads _info before replacing it, so it relies on the constructor having set a record.
     * It returns true when on-disk size, total size, percent or download policy differ from the
     * held record.
     */
    boolean updateFromInfo(P2PSMgr.P2PSFileInfo info) {
        boolean updated =
                (info.onDiskSize != _info.onDiskSize)
                || (info.totalFileSize != _info.totalFileSize)
                || (info.percent != _info.percent)
                || (info.downloadPolicy != _info.downloadPolicy)
        ;



        long now = System.currentTimeMillis();

        // The first sample, or one where the held record had a total size of 0, only sets the
        // baseline and computes no speed.
        if (_updateTime == 0 || _info.totalFileSize == 0) {
            _updateTime = now;
        } else if (now - _updateTime >= 800) {
            // samples closer than 800 ms keep the previous timestamp and size
            if (now - _updateTime < 5000) {
                // The speed is size growth per millisecond. For example, 400000 more bytes after
                // 1000 ms gives 400.
                int speed = (int) ((info.onDiskSize - _updateSize) / (now - _updateTime));

                // This is a running average that gives the new sample a quarter of the weight.
                // With a previous _speed of 800 and a sample of 400, the result is 600 + 100 =
                // 700.
                _speed = (_speed * 3 / 4) + (speed / 4);

                _updateTime = now;
            } else {
                _updateTime = now;
            }
        }

        // The baseline's size moves with its time.
        if (_updateTime == now) {
            _updateSize = info.onDiskSize;
        }

        _info = info;
        _videoId = info.vid;
        _vsid = info.vsid;
        _finished = (info.percent == 100);

        _name = info.name;
        _pauzing = (info.downloadPolicy == P2PSMgr.DOWNLOAD_TYPE_PAUSE);


        return updated;
    }
}
