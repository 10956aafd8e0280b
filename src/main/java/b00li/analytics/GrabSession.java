package b00li.analytics;

import java.util.Date;
import java.util.UUID;

/**
 * The root of one session's stat tree. sessionId and sessionType go with each post beside the
 * stat, so they are plain strings and not properties.
 */
public class GrabSession extends GrabObject {
    public final String sessionId;
    public final String sessionType;

    public final GrabString deviceId = (GrabString) defineProperty("deviceId", new GrabString(false));
    public final GrabAppInfo app = (GrabAppInfo) defineProperty("app", new GrabAppInfo());
    public final GrabArray events = (GrabArray) defineProperty("events", new GrabArray(false));
    public final GrabNumber useTimeDelta = (GrabNumber) defineProperty("useTimeDelta", new GrabNumber(false));
    // Set when the session ends, so that the end itself is a change that the last post carries.
    final GrabNumber endTime = (GrabNumber) defineProperty("endTime", new GrabNumber(false));

    private final long _beginTime;
    private volatile boolean _ended;

    GrabSession(String sessionType) {
        super(false);
        this.sessionId = UUID.randomUUID().toString().replace("-", "");
        this.sessionType = sessionType;
        _beginTime = new Date().getTime();
    }

    public boolean getEnded() {
        return _ended;
    }

    void endSession() {
        if (_ended)
            return;
        _ended = true;
        endTime.setValue(new Date().getTime());
    }

    /**
     * Milliseconds since the session was created.
     */
    public long getSessionAge() {
        return new Date().getTime() - _beginTime;
    }
}
