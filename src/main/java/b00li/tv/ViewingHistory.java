package b00li.tv;

/**
 * A viewing-history row held by ViewingHistoryManager. _index is its position, newest first, which
 * the manager keeps up to date while the row is cached (-1 for a row read by id).
 */
public class ViewingHistory {
    String _id;
    String _name;
    String _channelId;
    String _channelName;
    int _pos;
    int _duration;
    boolean _ended;
    int _no;
    long _watchTime;
    int _index;

    public ViewingHistory(String id, String name, String channelId, String channelName, int pos, int duration,
                          boolean ended, int no, long watchTime, int index) {
        _id = id;
        _name = name;
        _channelId = channelId;
        _channelName = channelName;
        _pos = pos;
        _duration = duration;
        _ended = ended;
        _no = no;
        _watchTime = watchTime;
        _index = index;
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

    /**
     * Milliseconds.
     */
    public int getPosition() {
        return _pos;
    }

    /**
     * Milliseconds.
     */
    public int getDuration() {
        return _duration;
    }

    public boolean getEnded() {
        return _ended;
    }

    public int getNo() {
        return _no;
    }

    /**
     * Unix time in seconds.
     */
    public long getWatchTime() {
        return _watchTime;
    }

    public int getIndex() {
        return _index;
    }
}
