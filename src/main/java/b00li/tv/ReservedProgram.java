/*
 * A program reservation that registers itself in the manager's lookup maps, keyed by channel id
 * and by channel name. It keeps those maps in step when its channel id or name changes, and stores
 * a notified flag alongside the parent's JSON.
 */
package b00li.tv;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservedProgram extends FavoriteProgram {

    boolean _notified;
    boolean _notifiedThisRun;

    ReservedProgram(CollectedProgramManager mgr,
                    String name,
                    String channelId,
                    String channelName,
                    long programTime,
                    int index) {

        super(mgr, "", name, channelId,channelName, programTime, index, true);

        // A put replaces any earlier reservation held under the same channel id or name.
        _mgr._reservedByChannelId.put(_channelId, this);
        _mgr._reservedByChannelName.put(_channelName, this);


    }

    ReservedProgram(CollectedProgramManager mgr, JSONObject jo, int index) {
        super(mgr, jo, index, true);
        _notified = jo.optBoolean("notified");

        _mgr._reservedByChannelId.put(_channelId, this);
        _mgr._reservedByChannelName.put(_channelName, this);

    }

    @Override
    JSONObject toJSON() {
        JSONObject jo = super.toJSON();
        try {
            jo.put("notified", _notified);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jo;
    }

    @Override
    void drop() {
        // The two-argument remove drops an entry only while it still maps to this object, so a
        // newer reservation on the same channel stays in place.
        _mgr._reservedByChannelId.remove(_channelId, this);
        _mgr._reservedByChannelName.remove(_channelName, this);

    }

    public boolean isNotified() {
        return _notified;
    }

    /**
     * Saves only on the first change from false to true; later calls do nothing.
     */
    public void setNotified() {
        if (!_notified) {
            _notified = true;
            _mgr._saveReserved();
        }

    }

    public boolean nearToPlay() {
        long timeNow = _mgr.getCurrentTime();

        // Open window of 60 time units on either side of the program time: for a time of 1000 and
        // whole-number times, it is true from 941 through 1059.
        return timeNow > _programTime - 60L && timeNow < _programTime + 60L ;
    }

    @Override
    boolean _updateChannelId(String channelId) {

        // The old key is read before super changes the field, and the maps are left untouched when
        // super reports no change.
        String oldChannelId = _channelId;

        if (! super._updateChannelId(channelId))
            return false;

        _mgr._reservedByChannelId.remove(oldChannelId, this);
        _mgr._reservedByChannelId.put(channelId, this);

        return true;
    }

    @Override
    boolean _updateChannelName(String channelName) {

        String oldChannelName = _channelName;

        if (! super._updateChannelName(channelName) )
            return false;

        _mgr._reservedByChannelName.remove(oldChannelName, this);
        _mgr._reservedByChannelName.put(channelName, this);

        return true;
    }

}
