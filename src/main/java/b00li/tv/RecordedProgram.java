/*
 * Represents one entry of a channel's recorded schedule, built from a JSON object either by
 * streaming JsonReader or by org.json. Each entry sits in the channel's _programs list at position
 * _index. Navigation and the current() test walk that list and skip date-separator entries. Play,
 * streamer and thumbnail URLs join the record host pair from the channel's ProductConfig with the
 * entry's path. The id comes from the path's /query/ segment, which is Base64-decoded and its
 * second half hex-encoded.
 */
package b00li.tv;

import android.util.Base64;
import android.util.JsonReader;

import b00li.util.JsonReaderUtil;

import java.io.IOException;

import org.json.JSONObject;

public class RecordedProgram implements Comparable<RecordedProgram> {

    /**
     * Uppercase hex digits, indexed by a 4-bit value in bin2hex_u.
     */
    static final char[] HEX_CHARS_U = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    Channel _channel;
    String _channelId;
    String _channelName;
    String _name;
    String _id;
    long _startTime;
    long _duration;
    String _playPath;
    int _hour;
    int _min;
    int _index;
    int _dateIndex;

    boolean _isSeperator;

    public RecordedProgram(RecordedProgram rhs) {
        _channel = rhs._channel ;
        _name = rhs._name;
        _id = rhs._id;
        _startTime = rhs._startTime ;
        _duration = rhs._duration;
        _playPath = rhs._playPath;
        _hour = rhs._hour;
        _min = rhs._min;
        _index = rhs._index;
        _dateIndex = rhs._dateIndex;
        _isSeperator = rhs._isSeperator;
        _channelId = rhs._channelId;
        _channelName = rhs._channelName;
    }

    /**
     * Clears the channel link and returns this for chaining. current(), future(), getNext(),
     * getPre() and the URL getters of a recorded entry all go through the channel.
     */
    public RecordedProgram disAssociate()
    {
        _channel = null;
        return this;
    }

    /**
     * Expects the reader to sit inside the object, after beginObject, and reads to its last name
     * without closing it. Unknown keys are skipped, and a missing time leaves the start at 0.
     */
    public RecordedProgram (Channel channel, int index, JsonReader reader) throws IOException
    {
        _channel = channel;
        _channelName = channel.getName();
        _channelId = channel.getId();

        _index = index;

        _name = "";
        _playPath = "";
        while(reader.hasNext()) {

            switch (reader.nextName()) {
                case "title":
                    _name = JsonReaderUtil.optString(reader);
                    break;

                case "path":
                    _playPath = JsonReaderUtil.optString(reader);
                    break;

                case "time":
                    _startTime = JsonReaderUtil.optLong(reader);
                    break;
                case "date_sep":
                    _isSeperator = JsonReaderUtil.optBoolean(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        // An entry without a path is not recorded and gets an empty id.
        if (! _playPath.isEmpty()) {
            _id = decodeVideoId(_playPath);
        }
        else
            _id = "";
    }

    public RecordedProgram (Channel channel, int index, JSONObject jo)
    {
        _channel = channel;
        _channelName = channel.getName();
        _channelId = channel.getId();

        _index = index;

        // Missing keys give an empty string, false or 0, the same defaults as the streaming
        // constructor.
        _name = jo.optString("title");
        _startTime = jo.optLong("time");
        _playPath = jo.optString("path");
        _isSeperator = jo.optBoolean("date_sep");
        if (! _playPath.isEmpty()) {
            _id = decodeVideoId(_playPath);
        }
        else
            _id = "";
    }

    public long getDuration() {
        return _duration;
    }

    public Channel getChannel() {
        return _channel;
    }

    public String getChannelId() {
        return _channelId;
    }

    public String getChannelName() {
        return _channelName;
    }

    public String getName() {
        return _name;
    }

    public long getProgramTime() {
        return _startTime ;
    }

    public int getHour () {
        return _hour;
    }

    public int getMin () {
        return _min;
    }

    public boolean recorded() {
        return !_playPath.isEmpty();
    }

    /**
     * An entry is current from its own start up to, but not including, the start of the next
     * non-separator entry; the last one stays current once started. Example: with starts 100 and
     * 200 and now 150, the first is current and the second is not.
     */
    public boolean current() {
        long now = _channel.getLiveManager().getCurrentTime();

        if (now < _startTime)
            return false;
        else {
            RecordedProgram next = getNext();
            if (next == null)
                return true;
            else
                return now < next._startTime;
        }
    }

    public boolean future() {
        long now = _channel.getLiveManager().getCurrentTime();
        return now < _startTime;
    }

    public boolean seperator() {
        return _isSeperator;
    }

    public String getId() {
        return _id;
    }

    /**
     * Joins the first record host element, the path and a .json suffix; an entry without a path
     * returns its empty path.
     */
    public String getPlayUrl() {
        return recorded() ?
                _channel.getLiveManager().getProductConfig().getRecordPlayHost(true) + _playPath +
                        ".json?type=vod" : _playPath;
    }

    public String getPlayPath() {
        return _playPath;
    }

    /**
     * Uses the second element of the record host pair, whereas getPlayUrl and getLogoUrl use the
     * first.
     */
    public String getStreamer() {
        return recorded() ? _channel.getLiveManager().getProductConfig().getRecordPlayHost(false) : _playPath ;
    }

    public String getLogoUrl() {

        return (recorded() ?
                (_channel.getLiveManager().getProductConfig().getRecordPlayHost(true) + _playPath +
                        ".jpg?type=vod&thumbnail=thumbnail_small.jpg") : _playPath);
    }

    public int getDateIndex() {
        return _dateIndex;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * Scans forward from _index, so _index must match the entry's place in _programs; separators
     * are skipped and null means none follows.
     */
    public RecordedProgram getNext() {
        int size =  _channel._programs.size();
        int index = _index;
        while (++index < size) {
            RecordedProgram program =  _channel._programs.get(index);
            if (! program.seperator())
                return program;
        }
        return null;
    }

    public RecordedProgram getPre() {
        int index = _index;
        while (--index >= 0) {
            RecordedProgram program =  _channel._programs.get(index);
            if (! program.seperator())
                return program;
        }
        return null;
    }

    static String bin2hex_u(byte[] data, int off, int len) {
        StringBuffer s = new StringBuffer();

        // Bytes are signed, but masking each nibble with 0x0F keeps the digits right: byte 0xFF
        // gives v = -1, v >>> 4 masked is 15 and v masked is 15, so "FF".
        for (int i = off; i < off + len; i++) {
            int v = data[i];
            s.append(HEX_CHARS_U[(v >>> 4) & 0x0F])
                    .append(HEX_CHARS_U[v & 0x0F]);
        }

        return s.toString();
    }

    static String decodeVideoId(String playPath) {
        String videoId = "";

        // Takes the segment after /query/ up to the next slash or the end, so a/query/xyz/b yields
        // xyz.
        int idIndex = playPath.indexOf("/query/");

        if (idIndex != -1) {
            idIndex += 7;

            String vid;
            int nextSlashIndex = playPath.indexOf("/", idIndex);

            if (nextSlashIndex == -1)
                vid = playPath.substring(idIndex);
            else {
                vid = playPath.substring(idIndex, nextSlashIndex);
            }

            // Maps the URL-safe Base64 characters back to the standard alphabet before decoding.
            vid = vid.replace("_", "/").replace("-", "+");
            try {
                byte[] decoded = Base64.decode(vid, Base64.DEFAULT);
                // Only a 32-byte result yields an id, built from bytes 16 to 31 as 32 uppercase
                // hex digits; any other length or a decode error leaves the id empty.
                if (decoded.length == 32) {
                    videoId = bin2hex_u(decoded, 16, 16);
                }
            } catch (Throwable ex) {
                // undecodable id: fall back to empty
            }
        }

        return videoId;
    }

    /**
     * Orders by start time; at equal times separators come first so a date header sits above its
     * first program, and otherwise names decide.
     */
    @Override
    public int compareTo(RecordedProgram rhs) {
        if (_startTime < rhs._startTime)
            return -1;
        else
        if (_startTime > rhs._startTime)
            return 1;
        else {
            // time is equal, make seperator on top
            if (_isSeperator != rhs._isSeperator)
                return _isSeperator ? -1 : 1;
            else
                return _name.compareTo(rhs._name);
        }
    }


}
