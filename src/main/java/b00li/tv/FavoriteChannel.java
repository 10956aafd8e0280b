package b00li.tv;

/**
 * A favourite channel. _index is its position in CollectedChannelManager's list, which keeps it up
 * to date.
 */
public class FavoriteChannel {
    String _id;
    String _name;
    int _index;

    public FavoriteChannel(String id, String name, int index) {
        _id = id;
        _name = name;
        _index = index;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public int getIndex() {
        return _index;
    }
}
