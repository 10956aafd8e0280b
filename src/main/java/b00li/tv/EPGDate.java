package b00li.tv;

/**
 * One day of a channel's programme list, starting at _startTime (unix seconds of the day's start in
 * the app's time zone) with the programme at _startProgramIdx.
 */
public class EPGDate {
    Channel _channel;
    long _startTime;
    int _dayInWeek;
    int _month;
    int _date;
    int _startProgramIdx;
    int _index;

    /**
     * dayInWeek is 0 for Sunday, month is 0 to 11 and date is the day of the month.
     */
    public EPGDate(Channel channel, long startTime, int dayInWeek, int month, int date, int startProgramIdx, int index) {
        _channel = channel;
        _startTime = startTime;
        _dayInWeek = dayInWeek;
        _month = month;
        _date = date;
        _startProgramIdx = startProgramIdx;
        _index = index;
    }

    /**
     * Copies field by field, and the copy shares the same Channel reference.
     */
    public EPGDate(EPGDate rhs) {
        _channel = rhs._channel;
        _startTime = rhs._startTime;
        _dayInWeek = rhs._dayInWeek;
        _month = rhs._month;
        _date = rhs._date;
        _startProgramIdx = rhs._startProgramIdx;
        _index = rhs._index;
    }

    /**
     * Drops the channel reference, so a copy kept by the UI does not hold a replaced channel alive.
     */
    public EPGDate disAssociate() {
        _channel = null;
        return this;
    }

    public long getStartTime() {
        return _startTime;
    }

    public int getDayInWeek() {
        return _dayInWeek;
    }

    public int getMonth() {
        return _month;
    }

    public int getDate() {
        return _date;
    }

    public int getStartProgramIdx() {
        return _startProgramIdx;
    }
}
