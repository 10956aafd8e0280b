/*
 * Describes a named channel category by the index of its first channel, its channel count, an
 * undefined flag and its own position; categories sort by name through compareTo.
 */
package b00li.tv;

public class ChannelCategory implements Comparable<ChannelCategory> {
    String _name;
    int _channelStartIndex;
    int _count;
    boolean _undefined;
    int _index;

    public int compareTo(ChannelCategory other) {
        // Names compare case-sensitively with String.compareTo, so uppercase ASCII names sort
        // before lowercase ones.
        return this._name.compareTo(other._name);
    }

    public ChannelCategory(String name, int channelStartIndex, int count, boolean undefined, int index) {
        this._name = name;
        this._channelStartIndex = channelStartIndex;
        this._count = count;
        this._undefined = undefined;
        this._index = index;
    }

    public String getName() {
        return this._name;
    }

    public int getChannelStartIndex() {
        return this._channelStartIndex;
    }

    public int getCount() {
        return this._count;
    }

    public boolean isUndefined() {
        return this._undefined;
    }

    public int getIndex() {
        return this._index;
    }
}
