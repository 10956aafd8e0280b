package b00li.util;

import android.os.SystemClock;

import b00li.listener.IListener1;
import b00li.listener.ListenerHelper1;

/** The server clock: starts at the device time, counts on from each reset, and tells its listeners how far it jumped. */
public class ResetableTime {
    private long _base;
    private long _elapsedAtBase;
    private boolean _valid;
    private final ListenerHelper1<Long> _resetListeners = new ListenerHelper1<>();

    public ResetableTime() {
        _base = System.currentTimeMillis();
        _elapsedAtBase = SystemClock.elapsedRealtime();
    }

    /** Milliseconds. */
    public long getTime() {
        return _base + SystemClock.elapsedRealtime() - _elapsedAtBase;
    }

    public void reset(long ms) {
        long delta = ms - getTime();
        _base = ms;
        _elapsedAtBase = SystemClock.elapsedRealtime();
        _valid = true;
        _resetListeners.call(delta);
    }

    public boolean isValid() {
        return _valid;
    }

    /** The listener gets the jump of each reset in ms. */
    public int addTimeResetListener(IListener1<Long> l) {
        return _resetListeners.addHandler(l);
    }

    public void removeTimeResetListener(int id) {
        _resetListeners.removeHandler(id);
    }

    public void destroy() {
        _resetListeners.removeHandler(-1);
    }
}
