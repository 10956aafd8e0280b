/*
 * Holds one collected or reserved program, keyed by id, name, channel and program time. Each
 * non-reserved instance registers itself in its manager's channel-id and channel-name maps when
 * constructed. drop and the _updateChannel* methods keep those maps in step when it is removed or
 * its channel changes. toJSON and the JSONObject constructor round-trip the persisted fields, and
 * toItem and the FavoriteProgramItem constructor copy the same fields to and from an item.
 */
package b00li.tv;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteProgram implements Comparable<FavoriteProgram> {
    CollectedProgramManager _mgr;
    int _index;
    String _id;
    String _name;
    String _dupVid;
    String _channelId;
    String _channelName;
    long _programTime;
    boolean _isReserved;

    /**
     * Registering under both keys means a later program on the same channel takes over that map
     * slot.
     */
    public FavoriteProgram(CollectedProgramManager mgr, String id, String name, String channelId, String channelName, long programTime, int index, boolean isReserved) {
        _mgr = mgr;
        _id = id;
        _name = name;
        _channelId = channelId;
        _channelName = channelName;
        _programTime = programTime;
        _index = index;
        _isReserved = isReserved;
        if (!isReserved) {
            mgr._programsByChannelId.put(_channelId, this);
            _mgr._programsByChannelName.put(_channelName, this);
        }
    }
    /**
     * Missing keys come back as "" for strings and 0 for programTime. The index and reserved flag
     * are not stored in the JSON, so the caller supplies them.
     */
    public FavoriteProgram(CollectedProgramManager mgr, JSONObject jo, int index, boolean isReserved) {
        _mgr = mgr;
        _index = index;
        _id = jo.optString("id");
        _name = jo.optString("name");
        _channelId = jo.optString("channelId");
        _channelName = jo.optString("channelName");
        _programTime = jo.optLong("programTime");
        _dupVid = jo.optString("dupVid");
        _isReserved = isReserved;
        if (!isReserved) {
            _mgr._programsByChannelId.put(_channelId, this);
            _mgr._programsByChannelName.put(_channelName, this);
        }
    }
    /**
     * Programs built from an item are always non-reserved and always registered. _index is left at
     * its default of 0.
     */
    public FavoriteProgram(CollectedProgramManager mgr, FavoriteProgramItem inItem) {
        _mgr = mgr;
        _isReserved = false;
        _id = inItem.id;
        _name = inItem.name;
        _channelId = inItem.channelId;
        _channelName = inItem.channelName;
        _programTime = inItem.programTime;
        _dupVid = inItem.dupVid;
        if (!_isReserved) {
            _mgr._programsByChannelId.put(_channelId, this);
            _mgr._programsByChannelName.put(_channelName, this);
        }
    }

    /**
     * Only the six data fields are written; index and reserved state are not. A put failure is
     * printed and the partly filled object is still returned.
     */
    JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", _id);
            jo.put("name", _name);
            jo.put("channelId", _channelId);
            jo.put("channelName", _channelName);
            jo.put("programTime", _programTime);
            jo.put("dupVid", _dupVid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public String toString() {
        return "FavoriteProgram{" +
                "_index=" + _index +
                ", _id='" + _id + '\'' +
                ", _name='" + _name + '\'' +
                ", _dupVid='" + _dupVid + '\'' +
                ", _channelId='" + _channelId + '\'' +
                ", _channelName='" + _channelName + '\'' +
                ", _programTime=" + _programTime +
                ", _isReserved=" + _isReserved +
                '}';
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getChannelId() {
        return _channelId;
    }

    public String getChannelName() {
        return _channelName;
    }

    public long getProgramTime() {
        return _programTime;
    }

    public String getDupVid() {
        return _dupVid;
    }

    public int getIndex() {
        return _index;
    }

    void toItem(FavoriteProgramItem outItem) {
        outItem.id = _id;
        outItem.name = _name;
        outItem.dupVid = _dupVid;
        outItem.channelId = _channelId;
        outItem.channelName = _channelName;
        outItem.programTime = _programTime;
    }

    /**
     * Uses remove(key, value), so an entry is removed only while it still maps to this program. A
     * newer program registered under the same channel is left in place.
     */
    void drop() {
        if (!_isReserved) {
            _mgr._programsByChannelId.remove(_channelId, this);
            _mgr._programsByChannelName.remove(_channelName, this);
        }
    }

    /**
     * Returns true only when the id actually changes. A non-reserved program is re-keyed by
     * removing the old id mapping before it stores the new one. Reserved programs only change the
     * field, since they were never registered.
     */
    boolean _updateChannelId(String channelId) {
        if (_channelId.equals(channelId)) {
            return false;
        } else if (_isReserved) {
            _channelId = channelId;
            return true;
        } else {
            _mgr._programsByChannelId.remove(_channelId, this);
            _channelId = channelId;
            _mgr._programsByChannelId.put(_channelId, this);
            return true;
        }
    }

    /**
     * Follows the same rules as _updateChannelId, but for the channel-name map.
     */
    boolean _updateChannelName(String channelName) {
        if (_channelName.equals(channelName)) {
            return false;
        } else if (_isReserved) {
            _channelName = channelName;
            return true;
        } else {
            _mgr._programsByChannelName.remove(_channelName, this);
            _channelName = channelName;
            _mgr._programsByChannelName.put(_channelName, this);
            return true;
        }
    }

    @Override
    public int compareTo(FavoriteProgram another) {
        if (another._id.equals(_id)) {
            return Long.compare(_programTime, another._programTime);
        } else {
            return Long.compare(_programTime, another._programTime);
        }
    }
}
