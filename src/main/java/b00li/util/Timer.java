package b00li.util;

import android.os.Handler;
import android.os.Looper;

/** A timer on the creating thread's Looper that calls onTimeout() every interval between start() and stop(). */
public class Timer {
    private final Handler _handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private long _interval;
    private boolean _singleShot;
    private boolean _active;

    private final Runnable _tick = new Runnable() {
        @Override
        public void run() {
            if (_singleShot) {
                _active = false;
            } else {
                _handler.postDelayed(this, _interval);
            }
            onTimeout();
        }
    };

    public Timer() {
        this(1000);
    }

    public Timer(long interval) {
        _interval = interval;
    }

    protected void onTimeout() {
    }

    public void setInterval(long interval) {
        _interval = interval;
    }

    public void setSingleShot(boolean singleShot) {
        _singleShot = singleShot;
    }

    public boolean isActive() {
        return _active;
    }

    /** Does nothing while the timer is already active. */
    public void start() {
        if (_active)
            return;
        _active = true;
        _handler.postDelayed(_tick, _interval);
    }

    public void stop() {
        _active = false;
        _handler.removeCallbacks(_tick);
    }

    public void restart() {
        stop();
        start();
    }
}
