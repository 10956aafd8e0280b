package b00li.tv;

/**
 * One viewing-history row as plain data, the form it takes in change sets and cloud lists. pos and
 * duration are in ms, watchTime is a unix time in seconds.
 */
public class ViewingHistoryItem {
    public String id;
    public String name;
    public String channelId;
    public String channelName;
    public int pos;
    public int duration;
    public int no;
    public boolean ended;
    public long watchTime;

    public ViewingHistoryItem() {
    }

    @Override
    public String toString() {
        return "ViewingHistoryItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", pos=" + pos +
                ", duration=" + duration +
                ", no=" + no +
                ", ended=" + ended +
                ", watchTime=" + watchTime +
                '}';
    }
}
