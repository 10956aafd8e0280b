package b00li.tv;

/**
 * A favourite programme as plain data, the form it takes in change sets and cloud lists.
 * programTime is a unix time in seconds.
 */
public class FavoriteProgramItem {
    public String id;
    public String name;
    public String dupVid;
    public String channelId;
    public String channelName;
    public long programTime;

    public FavoriteProgramItem() {
    }
}
