/*
 * Turns player callbacks into events on an analytics video session. The constructor opens the
 * session. loadOK fills the session metadata from the player's file info and starts a one-second
 * heartbeat on a Handler. Pause, resume, seek, buffering and play-end callbacks record events only
 * after loadOK has set _initialized. stop ends the session and cancels the heartbeat. The shared
 * _seeking and _buffering flags drop buffering reports during a seek or pause, and they make sure
 * each begun rebuffer is ended only once.
 */
package b00li.analytics_adaptors.p2psplayer;

import android.os.Handler;
import android.os.Message;

import b00li.analytics.Grab;
import b00li.analytics.GrabVideoMeta;
import b00li.analytics.GrabVideoSession;

import welbetor.P2PSMgr;
import welbetor.P2PSPlayer;

public class GrabP2PSPlayerBridge implements Handler.Callback{
    private P2PSPlayer _player;
    private boolean _initialized;
    private boolean _seeking;
    private boolean _buffering;
    /**
     * Wall-clock time in ms when a rebuffer last carried the full player status; it limits status
     * attachment to once per 30 s.
     */
    private long _lastBufferStatusTime;
    static final int MSG_PLAY_TIME_HEART_BEAT = 100;
    static final int HEART_BEAT_INTERVAL = 1000;
    private GrabVideoSession _session;
    private Handler _handler;

    /**
     * Posts the current session state; any Throwable is printed and swallowed so that an analytics
     * failure never reaches the player callback.
     */
    private void save(){
        try {
            Grab.getInstance().post(_session);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public GrabP2PSPlayerBridge(String videoUrl, String videoName, P2PSPlayer player) {
        this._player = player;
        this._session = Grab.getInstance().beginVideoSession(videoUrl,videoName);
    }
    public void loadOK() {
        // A Handler built without a Looper binds to the calling thread's Looper, so loadOK must
        // run on a Looper thread, and heartbeats arrive on that same thread.
        this._handler = new Handler(this);
        this._handler.sendEmptyMessageDelayed(MSG_PLAY_TIME_HEART_BEAT, HEART_BEAT_INTERVAL);

        this._initialized = true;
        this._session.finishLoad(this._player.currentPosition(), this._player.getTimeCode(), this._player.getStatus());

        // Every branch below ends in exactly one save, so the session is posted once however much
        // metadata the player supplies.
        P2PSMgr.P2PSFileInfo fileInfo = this._player.getCurrentFileInfo();
        if (fileInfo == null) {
            save();
        } else {
            GrabVideoMeta meta = this._session.meta;

            meta.name.setValue(fileInfo.name);
            meta.duration.setValue(fileInfo.duration);
            meta.vid.setValue(fileInfo.vid);
            meta.vsid.setValue(fileInfo.vsid);
            meta.live.setValue(fileInfo.live);

            if (fileInfo.streams == null) {
                save();
            } else {
                // The scan does not stop at the first match, so if several streams share the
                // file's vsid, the last one supplies width and height; with no match they stay
                // unset.
                P2PSMgr.P2PFileSubStreamInfo streamInfo = null;
                for (int i = 0; i < fileInfo.streams.length; i++) {
                    if (fileInfo.streams[i].vsid.equals(fileInfo.vsid)) {
                        streamInfo = fileInfo.streams[i];
                    }
                }
                if (streamInfo == null) {
                    save();
                } else {
                    meta.width.setValue(streamInfo.width);
                    meta.height.setValue(streamInfo.height);
                    save();
                }
            }
        }
    }

    public void loadFailed(String errorCode,String errorMessage) {
        // Unlike the other event methods, this does not require loadOK to have run, so a load that
        // never succeeded still closes its session.
        this._session.errorLoad(errorCode, errorMessage, this._player.getStatus());
        try{
            Grab.getInstance().endSession(this._session);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void bufferring(int percent) {
        if (this._initialized) {

            // Buffering reported while seeking or paused is not counted as a rebuffer.
            if ((this._seeking) || (this._player.pausing())) {
                return;
            }
            if (percent < 100) {
                if (!this._buffering) {
                    this._buffering = true;
                    long now = System.currentTimeMillis();
                    // With _lastBufferStatusTime still 0, the first rebuffer passes the test and
                    // carries the player status; a second rebuffer 10 s later fails the test and
                    // passes null instead.
                    if (now - this._lastBufferStatusTime > 30000L) {
                        this._lastBufferStatusTime = now;
                        this._session.beginRebuffer(this._player.currentPosition(), this._player.getTimeCode(), this._player.getStatus());
                    } else {
                        this._session.beginRebuffer(this._player.currentPosition(), this._player.getTimeCode(), null);
                    }
                }
            } else if (this._buffering) {
                // Reaching 100 percent ends a rebuffer only when one is open, so repeated 100
                // reports call endRebuffer at most once.
                this._buffering = false;
                this._session.endRebuffer();
            }
        }
    }

    public void pause() {
        if (!this._initialized) {
            return;
        }
        // Clears both flags without ending any seek or rebuffer already open on the session.
        this._seeking = false;
        this._buffering = false;
        this._session.pauseEvent(this._player.currentPosition(), this._player.getTimeCode());
        save();
    }

    public void resume() {
        if (!this._initialized) return;
        this._seeking = false;
        this._buffering = false;
        this._session.resumeEvent(this._player.currentPosition(), this._player.getTimeCode());
        save();
    }

    public void seek(int position,long newTimeCode) {
        if (!this._initialized) return;
        this._seeking = true;
        this._buffering = false;
        // Nothing is posted yet; the session is saved when seekComplete closes the seek.
        this._session.beginSeek(position, newTimeCode);
    }

    public void seekComplete() {
        if (!this._initialized) return;
        // A completion without a preceding seek is ignored, so endSeek is never called unpaired.
        if (!this._seeking) return;
        this._seeking = false;
        this._buffering = false;
        this._session.endSeek();
        save();
    }

    public void playEnd() {
        if (!this._initialized) return;
        this._seeking = false;
        this._buffering = false;
        this._session.playEndEvent(this._player.currentPosition(), this._player.getTimeCode());
        save();
    }

    public void stop() {
        // Clearing _initialized first makes any heartbeat or callback that still arrives return
        // before touching the ended session.
        this._initialized = false;
        this._seeking = false;
        this._buffering = false;
        try {
            this._session.setPendingEventStatus(this._player.getStatus());
            Grab.getInstance().endSession(this._session);
        }catch (Throwable e){
            e.printStackTrace();
        }
        if (this._handler != null) {
            // A null token removes every pending message, which stops the heartbeat.
            this._handler.removeCallbacksAndMessages(null);
            this._handler = null;
        }
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_PLAY_TIME_HEART_BEAT) {
            if (this._handler != null) {
                // Dropping queued copies before rescheduling keeps at most one heartbeat pending,
                // and the rescheduling happens even when reporting is skipped below.
                this._handler.removeCallbacksAndMessages(null);
                this._handler.sendEmptyMessageDelayed(MSG_PLAY_TIME_HEART_BEAT, HEART_BEAT_INTERVAL);
            }
            if (!this._initialized) return false;
            this._session.reportTimeInfo(this._player.currentPosition(), this._player.getTimeCode());
            this._session.reportNoSignal(this._player.noSignal());

            // A tick counts as media use only when the player is playing, not paused, not
            // buffering, not ended and ready.
            boolean isUsingMedia = true;
            if (this._player.pausing()) isUsingMedia = false;
            if (!this._player.playing()) isUsingMedia = false;
            if (this._player.isBufferring()) isUsingMedia = false;
            if (this._player.ended()) isUsingMedia = false;
            if (!this._player.ready()) isUsingMedia = false;

            if (isUsingMedia) {
                // Adds one heartbeat interval (1000 ms) per qualifying tick.
                this._session.increaseUseTime(1000L);
            }
            // The session is posted once the use-time delta exceeds 30000; counting from zero,
            // that happens on the 31st qualifying tick, since 30 ticks give exactly 30000.
            if (this._session.useTimeDelta.getValue() > 30000.0D) {
                save();
            }
        }
        // Returning false lets the Handler's own handleMessage run as well; the plain Handler
        // built in loadOK does nothing there.
        return false;
    }

}
