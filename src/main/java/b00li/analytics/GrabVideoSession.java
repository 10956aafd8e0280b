/*
 * Records a video playback session on top of GrabSession, turning player callbacks into event
 * objects pushed onto the inherited events list. Load, seek and rebuffer are pending events, held
 * in fields until a matching finish call pushes them with fin true. Starting another action, or a
 * pause, resume, end or error, first flushes every pending event with fin false through
 * submitPendingEvents. The load event exists from construction, and reportTimeInfo keeps the
 * highest play time and tc seen. The begin, pause, resume, end and error calls do nothing once
 * getEnded is true.
 */
package b00li.analytics;

import java.util.Date;

public class GrabVideoSession extends GrabSession {
    public final GrabNumber maxTime = (GrabNumber) defineProperty("maxTime", new GrabNumber(false));
    public final GrabNumber maxTC = (GrabNumber) defineProperty("maxTC", new GrabNumber(false));
    public final GrabVideoMeta meta = (GrabVideoMeta) defineProperty("meta", new GrabVideoMeta());
    public final GrabPlayerInfo player = (GrabPlayerInfo) defineProperty("player", new GrabPlayerInfo());
    /**
     * Set by reportNoSignal and copied as noSignal true onto load, seek and rebuffer events when
     * they are pushed; it is never written as false on an event.
     */
    boolean _noSignal;
    GrabVideoCommonEvent _loadEvent = new GrabVideoCommonEvent("load");
    GrabVideoCommonEvent _rebufferEvent;
    GrabVideoCommonEvent _seekEvent;

    GrabVideoSession() {
        super("video");
    }

    @Override
    void endSession() {
        // Runs before the flush so that the ended check inside submitPendingEvents sees the state
        // this call leaves, which decides whether flushed events get exit set.
        super.endSession();
        submitPendingEvents();
    }

    public void setPendingEventStatus(String status) {
        // Only the first pending event, in load, seek, rebuffer order, gets the status; for
        // example, if a rebuffer starts while the load event is still open, the load event is the
        // one updated.
        if (!getEnded())
            if (_loadEvent != null)
                _loadEvent.status.setValue(status);
            else if (_seekEvent != null)
                _seekEvent.status.setValue(status);
            else if (_rebufferEvent != null)
                _rebufferEvent.status.setValue(status);
    }

    /**
     * Closes each pending event that had no matching finish: fin is false, exit is true if the
     * session has ended, and loadTime is the current epoch milliseconds minus the event's time
     * value (time 1000 and now 1750 give 750). Each field is set to null after the push, so this
     * path pushes an event at most once.
     */
    private void submitPendingEvents() {
        boolean ended = (getEnded());
        if (_loadEvent != null) {
            _loadEvent.fin.setValue(false);
            if (ended)
                _loadEvent.exit.setValue(true);
            double now = (new Date()).getTime();
            _loadEvent.loadTime.setValue(now - _loadEvent.time.getValue());
            if (this._noSignal)
                _loadEvent.noSignal.setValue(true);
            this.events.push(_loadEvent);
            _loadEvent = null;
        }
        if (_seekEvent != null) {
            _seekEvent.fin.setValue(false);
            if (ended)
                _seekEvent.exit.setValue(true);
            double now = (new Date()).getTime();
            _seekEvent.loadTime.setValue(now - this._seekEvent.time.getValue());
            if (this._noSignal)
                _seekEvent.noSignal.setValue(true);
            this.events.push(_seekEvent);
            _seekEvent = null;
        }
        if (_rebufferEvent != null) {
            _rebufferEvent.fin.setValue(false);
            if (ended)
                _rebufferEvent.exit.setValue(true);
            double now = (new Date()).getTime();
            _rebufferEvent.loadTime.setValue(now - this._rebufferEvent.time.getValue());
            if (this._noSignal)
                _rebufferEvent.noSignal.setValue(true);
            this.events.push(_rebufferEvent);
            _rebufferEvent = null;
        }
    }

    public void increaseUseTime(long blockTime) {
        // Adds blockTime to the running delta; for example, 300 on top of 1200 gives 1500.
        double time = blockTime + this.useTimeDelta.getValue();
        this.useTimeDelta.setValue(time);
    }

    /**
     * Pushes the load event as finished, storing tc as playTime and ts as tc; a null status keeps
     * any status set earlier through setPendingEventStatus.
     */
    public void finishLoad(long tc, double ts, String status) {
        if (_loadEvent == null)
            return;
        _loadEvent.fin.setValue(true);
        double now = (new Date()).getTime();
        _loadEvent.loadTime.setValue(now - this._loadEvent.time.getValue());
        if (this._noSignal)
            _loadEvent.noSignal.setValue(true);
        _loadEvent.playTime.setValue(tc);
        _loadEvent.tc.setValue(ts);
        if (status != null)
            _loadEvent.status.setValue(status);
        this.events.push(_loadEvent);
        _loadEvent = null;
    }

    /**
     * Unlike finishLoad, this writes status even when it is null, and always writes errcode and
     * msg.
     */
    public void errorLoad(String err, String msg, String status) {
        if (_loadEvent == null)
            return;
        _loadEvent.fin.setValue(false);
        double now = (new Date()).getTime();
        _loadEvent.loadTime.setValue(now - this._loadEvent.time.getValue());
        _loadEvent.errcode.setValue(err);
        _loadEvent.msg.setValue(msg);
        _loadEvent.status.setValue(status);
        if (this._noSignal)
            _loadEvent.noSignal.setValue(true);
        this.events.push(_loadEvent);
        _loadEvent = null;
    }

    /**
     * Keeps running maxima: the first report sets each field and later reports can only raise it;
     * for example, maxTime 40 followed by tc 25 leaves 40.
     */
    public void reportTimeInfo(long tc, double ts) {
        if (getEnded())
            return;
        if (this.maxTime.getHasValue()) {
            if (this.maxTime.getValue() < tc)
                this.maxTime.setValue(tc);
        } else {
            this.maxTime.setValue(tc);
        }
        if (this.maxTC.getHasValue()) {
            if (this.maxTC.getValue() < ts)
                this.maxTC.setValue(ts);
        } else {
            this.maxTC.setValue(ts);
        }
    }

    public void reportNoSignal(boolean value) {
        _noSignal = value;
    }

    public void beginSeek(long tc, long ts) {
        if (getEnded())
            return;
        // Flushes any open load, seek or rebuffer, including an earlier seek, before the new seek
        // event replaces the field.
        submitPendingEvents();
        reportTimeInfo(tc, ts);
        _seekEvent = new GrabVideoCommonEvent("seek");
        _seekEvent.playTime.setValue(tc);
        _seekEvent.tc.setValue(ts);
    }

    /**
     * Does nothing unless beginSeek opened a seek that has not been flushed since.
     */
    public void endSeek() {
        if (_seekEvent == null)
            return;
        _seekEvent.fin.setValue(true);
        double now = (new Date()).getTime();
        _seekEvent.loadTime.setValue(now - this._seekEvent.time.getValue());
        if (this._noSignal)
            _seekEvent.noSignal.setValue(true);
        this.events.push(_seekEvent);
        _seekEvent = null;
    }

    public void beginRebuffer(long tc, double ts, String status) {
        if (getEnded())
            return;
        // A repeated call while a rebuffer is open keeps the same event, leaves its time field
        // untouched and only refreshes position and status; other pending events are flushed only
        // when no rebuffer is open.
        if (_rebufferEvent == null)
            submitPendingEvents();
        reportTimeInfo(tc, ts);
        if (_rebufferEvent == null)
            _rebufferEvent = new GrabVideoCommonEvent("buffer");
        _rebufferEvent.playTime.setValue(tc);
        _rebufferEvent.tc.setValue(ts);
        if (status != null)
            _rebufferEvent.status.setValue(status);
    }

    public void endRebuffer() {
        if (_rebufferEvent == null)
            return;
        _rebufferEvent.fin.setValue(true);
        double now = (new Date()).getTime();
        _rebufferEvent.loadTime.setValue(now - this._rebufferEvent.time.getValue());
        if (this._noSignal)
            _rebufferEvent.noSignal.setValue(true);
        this.events.push(_rebufferEvent);
        _rebufferEvent = null;
    }

    /**
     * Pause, resume and end share this shape: flush pending events, update the maxima, then push a
     * one-off event that is never kept as pending.
     */
    public void pauseEvent(long tc, double ts) {
        if (getEnded())
            return;
        submitPendingEvents();
        reportTimeInfo(tc, ts);
        GrabVideoEvent event = new GrabVideoEvent("pause");
        event.playTime.setValue(tc);
        event.tc.setValue(ts);
        this.events.push(event);
    }

    public void resumeEvent(long tc, double ts) {
        if (getEnded())
            return;
        submitPendingEvents();
        reportTimeInfo(tc, ts);
        GrabVideoEvent event = new GrabVideoEvent("resume");
        event.playTime.setValue(tc);
        event.tc.setValue(ts);
        this.events.push(event);
    }

    public void playEndEvent(long tc, double ts) {
        if (getEnded())
            return;
        submitPendingEvents();
        reportTimeInfo(tc, ts);
        GrabVideoEvent event = new GrabVideoEvent("end");
        event.playTime.setValue(tc);
        event.tc.setValue(ts);
        this.events.push(event);
    }

    /**
     * A null code, msg or status leaves that field unset on the error event.
     */
    public void playErrEvent(long tc, long ts, String code, String msg, String status) {
        if (getEnded())
            return;
        submitPendingEvents();
        GrabVideoPlayErrEvent event = new GrabVideoPlayErrEvent();
        reportTimeInfo(tc, ts);
        event.playTime.setValue(tc);
        event.tc.setValue(ts);
        if (code != null)
            event.errcode.setValue(code);
        if (msg != null)
            event.msg.setValue(msg);
        if (status != null)
            event.status.setValue(status);
        this.events.push(event);
    }
}
