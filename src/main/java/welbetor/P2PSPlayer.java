/*
 * Plays a stream supplied by a bound background service (IP2PSRemote) inside a FrameLayout that
 * owns a SurfaceView, a status label, a debug label and optional loading, pausing and controller
 * views. In the default mode a MediaPlayer is built once the surface exists and the service
 * reports ready, and it reads the service's local HTTP stream; in raw mode the service draws
 * straight into the surface and this view only hands it the Surface. A Handler tick every 100 ms
 * drives position updates, deferred prepared and seek-complete events, player re-creation,
 * end-of-stream detection, the service error check and the status text. The play list is held
 * locally, mirrored to the service on each change and replayed in full whenever a new service
 * connection arrives. Restarts run closePlayer then createPlayer, with _needSeekToOldPos and
 * _oldPos carrying the position across the gap.
 */
package welbetor;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import p2pproxy.FileTimeInfo;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnVideoSizeChangedListener;

public class P2PSPlayer extends FrameLayout {
    /**
     * Message codes for _handler. msgTimer reschedules itself every 100 ms, msgRestart closes the
     * player and resumes, msgHideStatus ends the transient status display, and
     * msgInvalidateDebugKey resets the volume-key sequence.
     */
    static final int msgRestart = 1000;
    static final int msgHideStatus = 1001;
    static final int msgTimer = 1002;
    static final int msgInvalidateDebugKey = 1003;

    /**
     * Contract for a controller view. Both setControllerView overloads refuse views that do not
     * implement it, and every notification here casts _controllerView to this type, so whatever is
     * stored there has to implement it.
     */
    public interface IController {
        void attachPlayer(P2PSPlayer player);
        void detachPlayer();
        void playSourceChanged();
        void statusChanged();
        void showController();
        void hideController();
        void updatePosition(int pos, int duration);
    } 
    
    /**
     * When true, the next createPlayer asks the service to seek to _oldPos before playback starts,
     * so a rebuilt player continues from the saved point. createPlayer clears it after that one
     * use, and innerSeek and stop clear it too.
     */
    private boolean _needSeekToOldPos = false;
    /**
     * Last stream position read on a timer tick while ready. A -1 from currentPositionInner is not
     * stored, so the previous value is kept.
     */
    private int _currentPos = 0;
    private int _oldPos = 0;
    /**
     * Player position seen on the previous end-of-stream check. It is reset to -2 whenever the
     * service is not stopped, so the first check after a stop records a position instead of
     * counting. _samePosCount counts consecutive checks that saw the same position.
     */
    private int _lastCheckPos = -2;
    private int _samePosCount = 0;
    private CharSequence _lastErrorMsg;
    /**
     * Requested play state: set by resume and seeks, cleared by pause, stop and end-of-stream.
     * playing() combines it with the service and player state.
     */
    private boolean _playing = false;
    /**
     * Loading flag from the last status update. updateStatusText notifies the controller only when
     * the flag changes.
     */
    private boolean _lastLoading = false;
    /**
     * Set when a MediaPlayer reaches onPrepared. closePlayer calls stop() only when it is true,
     * and stop and onError reset it.
     */
    private boolean _everReady = false;
    /**
     * True when the service renders itself (raw mode) instead of feeding a local MediaPlayer.
     * afterDataProviderCreated reads it from the service, and most methods branch on it.
     */
    private boolean _usingRaw = false;
    // for debug
    private int _activePlayerCount = 0;

    /**
     * _enableDebugMsg controls whether the timer fills the debug label. _enableDebugKey lets
     * onKeyDown run the volume-key sequence that toggles it.
     */
    private boolean _enableDebugMsg = false;
    private boolean _enableDebugKey = false;
    /**
     * Length of the current alternating volume up/down sequence. Going over 10 toggles the debug
     * label, and msgInvalidateDebugKey resets it 2 seconds after the last key. _debugKeyStateDown
     * records that the last key was volume up.
     */
    private int _debugKeyCount = 0;
    private boolean _debugKeyStateDown = false;

    /**
     * User pause. onPrepared checks it, so a player that finishes preparing while paused is paused
     * at once.
     */
    private boolean _pausing = false;
    private boolean _seeking = false;
    private boolean _preparing = false;
    /**
     * Raw mode only: set by a 100 percent buffering update from the service. A lower percentage
     * does not clear it; only a successful seek or a new connection does. ready() returns it in
     * raw mode.
     */
    private boolean _rawBufferFinish = false; // for raw mode
    /**
     * True for 3 seconds after showStatusText. While false, updateStatusText blanks the status
     * label but still updates the loading view.
     */
    private boolean _showingStatus = false;
    /**
     * Set when end-of-stream is detected. closePlayer and innerSeek clear it.
     */
    private boolean _ended = false;
    /**
     * Cached in onPrepared from inTimeShiftMode() == 1. It picks the live status label.
     */
    private boolean _timeShift = false;
    /**
     * Set when the service process disconnects. The next raw-mode createPlayer re-adds the
     * SurfaceView to get a fresh surface instead of handing over the current one.
     */
    private boolean _recoverFromCrash = false;

    /**
     * Binder proxy to the service, null while unbound. It is set only in onServiceConnected and
     * cleared in closeService. Calls on it can throw RemoteException, which the methods here log
     * and turn into a default value.
     */
    private IP2PSRemote _dataProvider;

    /**
     * Message of the last exception caught in pause, resume or a seek. Each of those calls empties
     * it first, and it forms the first line of the debug label.
     */
    private String _lastErrMsg = "";
    
    /**
     * Connection of the current binding. closeService takes and clears it before unbinding.
     */
    private ServiceConnection _svcConn;

    /**
     * Formats the time code shown in the status label as a clock time.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss");

    /**
     * Created in init with no Looper argument, so it runs on the thread that built the view. The
     * binder callbacks post onto it before touching views or fields.
     */
    private Handler _handler;
    
    // SurfaceView
    private SurfaceView _sf;
    /**
     * _holder is the SurfaceView's holder, renewed whenever the SurfaceView is re-added.
     * _surfaceOK is set by surfaceCreated and cleared by surfaceDestroyed and by crash recovery,
     * and createPlayer does nothing while it is false.
     */
    private SurfaceHolder _holder;
    private boolean _surfaceOK = false;

    // MediaPlayer
    private MediaPlayer _player;

    // Events
    private Interfaces.OnErrorListener _onPlayError = null;
    private Interfaces.OnPreparedListener _onPrepared;
    private Interfaces.OnCompletionListener _onComplete;
    private Interfaces.OnSeekCompleteListener _onSeekComplete;
    private Interfaces.OnVideoSizeChangedListener _onVideoSizeChanged;
    private Interfaces.OnBufferingUpdateListener _onBufferingUpdate;
    /**
     * Turns drags on the debug label into vertical moves of that label.
     */
    private GestureDetector _gesture;
    
    // Play list
    private List<PlayItem> _items = new ArrayList<>();
    
    /**
     * useTS and usePadding are chosen by setupPlayPolicy and read in createPlayer to pick the
     * local stream path: a TS path (padded or plain) when useTS is true, the m3u8 path otherwise.
     */
    public boolean useTS = false;
    public boolean usePadding = false;
    /**
     * When set, checkEOF treats the service buffering after it has stopped as the end of the
     * stream, without waiting for the position to stall.
     */
    public boolean bufferEmptyToEnd = false;
    /**
     * When set, afterDataProviderCreated passes the string "tsserver" to beginPlay; otherwise it
     * passes null.
     */
    public boolean traditionalMode = false;
    /**
     * Whether a hardware decoder for video/avc was found in init. setupPlayPolicy forces
     * traditionalMode when it is false.
     */
    private boolean _hasHardAVC = false;
    private String _codecList;
    
    /**
     * When false, key events go to the base class but are always reported as unhandled.
     */
    public boolean handleKey = false;
    
    /**
     * The three optional child views. Their setters add them to this layout; the second
     * setControllerView overload adds nothing.
     */
    protected View _controllerView;
    protected View _loadingView;
    protected View _pausingView;

    /**
     * Ensures the prepared listener fires once per stop cycle. Both MediaPlayer.onPrepared and the
     * timer tick can fire it, and only stop resets the flag.
     */
    private boolean _onPreparedCalled = false;
    /**
     * Starts true so no seek-complete event fires before a seek. innerSeek clears it, and the next
     * tick where ready() holds fires the event and sets it again.
     */
    private boolean _onSeekCompleteCalled = true;
    
    /**
     * Latch so a service error is reported only once. It is cleared when a new connection is set
     * up.
     */
    private boolean _errorFired;
    /**
     * Labels created in init and never null afterwards. _statusText shows the transient status and
     * times; _debugText shows the debug message.
     */
    private TextView _statusText;
    private TextView _debugText;

    /**
     * Local copy of the arguments given to addFile. afterDataProviderCreated re-adds each item to
     * a new service connection, so the list survives rebinding.
     */
    class PlayItem {
        public String url;
        public int start;
        public int duration;
        public int type;
        public String streamer;
        public String opts;
        
        public PlayItem(String url, String streamer, String opts, int start, int duration, int type) {
            this.url = url;
            this.start = start;
            this.duration = duration;
            this.type = type;
            this.streamer = streamer;
            this.opts = opts;
        }
    }

    /**
     * Service status text, or an empty string when unbound or the call fails. The timer appends it
     * to the debug label.
     */
    public String getStatus() {
        try {
            if (_dataProvider != null)
                return _dataProvider.getStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * False when unbound or the call fails, so a missing service is not reported as no signal.
     */
    public boolean noSignal() {
        try {
            if (_dataProvider != null)
                return _dataProvider.noSignal();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Index -1 appends; 0 through size inserts, where size also appends. For example, with 2
     * items, index 2 appends, index 3 returns false, and the service is not called. The local list
     * changes even if the remote call fails, so the item is still sent on the next connection.
     */
    public boolean addFile(
        String url, String streamer, String opts, int start, int duration, int index, int type
        ) 
    {
        if (index == -1 || (index >= 0 && index <= _items.size())) {
            PlayItem item = new PlayItem(url, streamer, opts, start, duration, type);
            if (index == -1)
                _items.add(item);
            else
                _items.add(index, item);
            
            // The same index goes to the service, so its list is meant to stay aligned with
            // _items.
            if (_dataProvider != null) {
                try {
                    _dataProvider.addFile(url, streamer, opts, start, duration, index, type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            // Each list change tells the controller, so it can refresh what it shows about the
            // source.
            if (_controllerView != null)
                ((P2PSPlayer.IController)_controllerView).playSourceChanged();
            
            return true;
        }
        return false;
    }
    
    /**
     * Counts the local list, which is available even without a service.
     */
    public int fileCount() {
        return _items.size();
    }
    
    /**
     * Empties the local list and the service's list. Nothing is replayed on the next connection.
     */
    public void clear() {
        _items.clear();

        if (_dataProvider != null) {
            try {
                _dataProvider.clear();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        if (_controllerView != null)
            ((P2PSPlayer.IController)_controllerView).playSourceChanged();
    }
    
    /**
     * Valid indexes are 0 through size - 1; anything else returns false and leaves the service
     * untouched.
     */
    public boolean removeFile(int index) {
        if (index >=0 && index < _items.size()) {
            _items.remove(index);
            
            if (_dataProvider != null) {
                try {
                    _dataProvider.removeFile(index);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            if (_controllerView != null)
                ((P2PSPlayer.IController)_controllerView).playSourceChanged();

            return true;
        }
        return false;
    }

    /**
     * False for an out-of-range index, a missing service or a failed remote call.
     */
    public boolean fileReady(int index) {
        if (index >=0 && index < _items.size()) {
            if (_dataProvider != null) {
                try {
                    return _dataProvider.fileReady(index);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    
    /**
     * True only while bound. Most query methods return defaults when this is false.
     */
    public boolean dataProviderCreated() {
        return _dataProvider != null;
    }
    
    /**
     * Returns the raw proxy, or null while unbound. Calls made through it bypass this view's state
     * tracking.
     */
    public IP2PSRemote getService() {
        return _dataProvider;
    }
    
    public void setOnPlayError(Interfaces.OnErrorListener listener) {
        _onPlayError = listener;
    }
    public void setOnPreparedListener(Interfaces.OnPreparedListener l) { _onPrepared = l; }
    public void setOnCompletionListener(Interfaces.OnCompletionListener l) { _onComplete = l; }
    public void setOnSeekCompleteListener(Interfaces.OnSeekCompleteListener l) { _onSeekComplete = l; }
    public void setOnVideoSizeChangedListener(Interfaces.OnVideoSizeChangedListener l) { _onVideoSizeChanged = l; }
    public void setOnBufferingUpdateListener(Interfaces.OnBufferingUpdateListener l) { _onBufferingUpdate = l; }

    /**
     * False when unbound or the remote call fails.
     */
    public boolean isLive() {
        if (!dataProviderCreated())
            return false;
        
        try {
            return _dataProvider.isLive();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * The service reports an int. inTimeShiftMode is true only for 1, while hasTimeShiftMode is
     * true for any nonzero value, so a value of 2 makes the second true and the first false.
     */
    public boolean inTimeShiftMode() {
        if (!dataProviderCreated())
            return false;
        
        try {
            return _dataProvider.inTimeShiftMode() == 1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public boolean hasTimeShiftMode() {
        if (!dataProviderCreated())
            return false;
        
        try {
            return _dataProvider.inTimeShiftMode() != 0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * The flags, status text and pausing view change before the player calls, so the pause shows
     * even when nothing can be paused yet. A MediaPlayer that is still preparing is not touched
     * here; onPrepared pauses it because _pausing is set.
     */
    public void pause() {
        _lastErrMsg = "";
        _playing = false;
        _pausing = true;
        showStatusText();
        if (_controllerView != null)
            ((P2PSPlayer.IController)_controllerView).statusChanged();
        if (_pausingView != null)  {
            _pausingView.setVisibility(VISIBLE);
            _pausingView.requestLayout();
        }

        // In raw mode only the service is paused, since there is no local MediaPlayer.
        if (_usingRaw) {
            if (_dataProvider != null) {
                try {
                    _dataProvider.pause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (_player != null && !_preparing) {
            // The MediaPlayer is paused first and the service second. An IllegalStateException
            // from the player skips the service call and is kept in _lastErrMsg for the debug
            // label.
            try {
                _player.pause();
                try {
                    _dataProvider.pause();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    _lastErrMsg = e.getMessage();
                }
            } catch (IllegalStateException e) {
                _lastErrMsg = e.getMessage();
            }
        }
    }

    /**
     * Clears the pause and requests play. It also starts playback after stop, because stop leaves
     * _dataProvider null and this then rebinds.
     */
    public void resume() {
        _lastErrMsg = "";
        _playing = true;
        _pausing = false;
        showStatusText();
        if (_controllerView != null)
            ((P2PSPlayer.IController)_controllerView).statusChanged();
        if (_pausingView != null) 
            _pausingView.setVisibility(INVISIBLE);
        
        // Without a service, playback starts once the new connection is made. _playing is already
        // set, and afterDataProviderCreated calls play on that basis.
        if (_dataProvider == null) {
            recreateDataProvider();
            return;
        }

        // In default mode nothing starts while preparing or while the service is not ready. The
        // timer's createPlayer then builds a player once the service is ready, since _playing is
        // now true.
        try {
            if (_usingRaw) {
                if (_dataProvider != null) {
                    try {
                        _dataProvider.play();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!_preparing) {
                    // Resumes an existing player only. When _player is null the timer creates one.
                    if (_player != null && _dataProvider.ready()) {
                        _player.start();
                        _dataProvider.play();
                    }
                }
            }
        } catch (Exception e) {
            _lastErrMsg = e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * True only when bound, the service reports ready and, in raw mode, the buffer has reached 100
     * percent or, in default mode, a player exists and is not preparing. A remote failure counts
     * as not ready.
     */
    public boolean ready() {
        if (_player == null && !_usingRaw)
            return false;
        
        if (_dataProvider == null)
            return false;
        
        boolean providerReady = false;
        try {
            providerReady = _dataProvider.ready();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        if (!providerReady)
            return false;
        
        if (_usingRaw)
            return _rawBufferFinish;
        
        return !_preparing;
    }

    /**
     * Plain position seek. It also clears a pause, so playback continues after seeking.
     */
    public void seek(int pos) {
        _pausing = false;
        innerSeek(pos, 0, false, false, false);
    }
    
    /**
     * Like seek, but the realtime flag routes innerSeek to the service's key-frame seek.
     */
    public void seekToKeyFrame(int pos) {
        _pausing = false;
        innerSeek(pos, 0, true, false, false);
    }

    /**
     * A dt of 0 falls through to the position path with pos 0. For example, seekByTimeCode(0,
     * true, ...) becomes seekToKeyFrame(0) on the service, and with realtime false it becomes
     * seek(0).
     */
    public void seekByTimeCode(double dt, boolean realtime, boolean live, boolean init) {
        _pausing = false;
        innerSeek(0, dt, realtime, live, init);
    }
    
    /**
     * Null when unbound or the remote call fails.
     */
    public FileTimeInfo getFileTimeInfo(int index) {
        if (!dataProviderCreated())
            return null;
        
        try {
            return _dataProvider.getFileTimeInfo(index);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Tears down the local player, marks play as requested, asks the service to reposition, then
     * builds a new player. If the service refuses the seek, the method returns with the player
     * closed and _playing set, and the timer's createPlayer later rebuilds the player wherever the
     * service currently is.
     */
    private void innerSeek(int pos, double dt, boolean realtime, boolean live, boolean init) {
        Log.v("P2PSPlayer", "seek: " + pos);
        _lastErrMsg = "";
        if (!dataProviderCreated())
            return;
        

        // The old MediaPlayer is released before the service moves, and is built again below only
        // if the seek succeeds.
        if (!_usingRaw)
            closePlayer();

        _ended = false;
        _playing = true;
        _pausing = false;
        // Cleared so createPlayer does not seek the service again to a stale saved position; the
        // service is repositioned right here.
        _needSeekToOldPos = false;
        // Records the target as the saved position. While ready and not plain live, each later
        // tick overwrites it with the current position.
        _oldPos = pos;
        // The seek-complete event is deferred to the first timer tick where ready() holds.
        _onSeekCompleteCalled = false;
        
        if (_controllerView != null) 
            ((P2PSPlayer.IController)_controllerView).statusChanged();
        
        if (_pausingView != null)
            _pausingView.setVisibility(INVISIBLE);
        
        try {
            if (dt != 0) {
                if (_dataProvider.seekByTimeCode(dt, realtime, live, init)) {
                    _rawBufferFinish = false;
                } else {
                    return;
                }
            } else {
                if (realtime) {
                    if (_dataProvider.seekToKeyFrame(pos))
                        _rawBufferFinish = false;
                    else
                        return;
                } else {
                    if (_dataProvider.seek(pos))
                        _rawBufferFinish = false;
                    else
                        return;
                }
            }
            // Default mode asks the service to play here; createPlayer calls play again before
            // setting the data source.
            if (!_usingRaw)
                _dataProvider.play();
        } catch (Exception e) {
            e.printStackTrace();
             return;
        }
        
        // createPlayer returns early unless the surface exists and the service is ready. In that
        // case the timer retries it every 100 ms.
        try {
            if (!_usingRaw) {
                closePlayer();
                createPlayer();
            }
            showStatusText();
        } catch (Exception e) {
            _lastErrMsg = e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * 0 when unbound or the remote call fails.
     */
    public int duration() { 
        if (!dataProviderCreated())
            return 0;
        
        try {
            return _dataProvider.duration();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * The service maps a player time to a time code, which setTimeText treats as epoch
     * milliseconds. In raw mode the service's raw time is used, and -1 means no position. In
     * default mode the MediaPlayer position is used. 0 means no value, and setTimeText then omits
     * the time line.
     */
    public double getTimeCode() {
        if (!dataProviderCreated())
            return 0;
        
        if (_usingRaw) {
            try {
                int rawMs = _dataProvider.getRawTime();
                if (rawMs == -1)
                    return 0; // no position
                
                return _dataProvider.getOutSidePlayerTimeCode(rawMs);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return 0;
        }
        
        if (_player != null && !_preparing) {
            int pos;
            try { 
                pos = _player.getCurrentPosition();
            } catch (Exception e) {
                return 0;
            }
            
            try {
                return _dataProvider.getOutSidePlayerTimeCode(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        return 0; // no valid position
    }
    
    /**
     * Returns -1 when the position is unknown: no service, raw time -1, no player, still
     * preparing, or a failed mapping. Other negative raw times are clamped, so -5 maps as 0. In
     * default mode a player exception leaves pos at 0, so position 0 is mapped instead of
     * returning -1.
     */
    private int currentPositionInner() {
        if (!dataProviderCreated())
            return -1;

        if (_usingRaw) {
            try {
                int rawMs = _dataProvider.getRawTime();
                if (rawMs == -1)
                    return -1;

                if (rawMs < 0)
                    rawMs = 0;

                return _dataProvider.getOutSidePlayerStreamTime(rawMs);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return -1;
        }

        if (_player != null && !_preparing) {
            int pos = 0;
            try { 
                pos = _player.getCurrentPosition();
            } catch (Throwable ex) {
            }
            
            try {
                if (pos < 0)
                    pos = 0;

                return _dataProvider.getOutSidePlayerStreamTime(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return -1;
    }
    
    /**
     * Public form that reports an unknown position as 0.
     */
    public int currentPosition() {
        int pos = currentPositionInner();
        if (pos == -1)
            return 0;
        return pos;
    }
    
    /**
     * Needs a service, a player in default mode, and _playing. In raw mode it is also false while
     * the service is buffering. If that remote call fails, it falls back to _playing.
     */
    public boolean playing() {
        if (_dataProvider == null)
            return false;

        if (_player == null && !_usingRaw)
            return false;

        if (!_playing)
            return false;

        if (_usingRaw) {
            try {
                return !_dataProvider.rawBufferring();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return _playing;
    }
    
    /**
     * Returns the user pause flag only; a stalled or preparing player does not count as paused.
     */
    public boolean pausing() {
        return _pausing;
    }

    /**
     * Refreshes the text right away so the label matches the current state.
     */
    public void enableStatusText(boolean enabled) {
        if (enabled)
            _statusText.setVisibility(View.VISIBLE);
        else
            _statusText.setVisibility(View.INVISIBLE);
        updateStatusText();
    }
    
    /**
     * Switching from off to on installs fresh layout params, which resets any top margin left by
     * drags or volume keys.
     */
    public void enableDebugText(boolean enabled) {
        if (enabled != _enableDebugMsg) {
            if (enabled) {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                 
                _debugText.setLayoutParams(param);
            }
        }
        
        _enableDebugMsg = enabled;
        if (enabled) {
            _debugText.setVisibility(View.VISIBLE);
        }
        else
            _debugText.setVisibility(View.INVISIBLE);
    }
        
    public void enableDebugKey(boolean enabled) {
        _enableDebugKey = enabled;
    }
    
    /**
     * closeService closes the player and unbinds. removeCallbacksAndMessages(null) drops the timer
     * and any pending restart, hide or debug-key messages, so no ticks run until a new connection
     * restarts the timer. The play list is kept, so a later resume rebinds and replays it.
     */
    public void stop() {
        if (_player != null)
            Log.v("P2PSPlayer", "Stop current player: " + _player.hashCode() + ", playercount=" + _activePlayerCount);
        else
            Log.v("P2PSPlayer", "Stop no player");

        closeService();
        
        _playing = false;
        _preparing = false;
        _seeking = false;
        _pausing = false;
        _needSeekToOldPos = false;
        _currentPos = 0;
        _oldPos = 0;
        _videoWidth = 0;
        _videoHeight = 0;
        _everReady = false;
        _onPreparedCalled = false;
        _onSeekCompleteCalled = true;
        _lastLoading = false;
        // Without this, a queued msgRestart would call resume and rebind right after the stop.
        _handler.removeCallbacksAndMessages(null);

        if (_controllerView != null)
            ((P2PSPlayer.IController)_controllerView).statusChanged();

        if (_pausingView != null)
            _pausingView.setVisibility(INVISIBLE);

        if (_loadingView != null)
            _loadingView.setVisibility(INVISIBLE);
    }
    
    /**
     * Detaching and re-adding the SurfaceView destroys and recreates its surface, which runs
     * surfaceDestroyed (closePlayer) and surfaceCreated (createPlayer). Index 0 keeps it below the
     * other children, and the saved params keep the aspect-ratio size and margins.
     */
    public void clearScreen() {
        FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams)_sf.getLayoutParams();
        removeView(_sf);
        addView(_sf, 0);
        _sf.setLayoutParams(cur);
        _holder = _sf.getHolder();
    }

    /**
     * Null when unbound or when the lookup throws.
     */
    public P2PSMgr.P2PSFileInfo getCurrentFileInfo() {
        IP2PSRemote svc = _dataProvider;
        if (svc == null) {
            Log.e("P2PSService", "Service is not init");
            return null;
        }
        
        try {
            return P2PSMgr.getFileInfo(svc, svc.getCurrentPlayVsid());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean ended() {
        return _ended;
    }
    
    /**
     * Same as stop, so the view can be played again later through resume.
     */
    public void release() {
        stop();
    }
    
    /**
     * Passing the current view does nothing; null removes the current one. A width or height of 0
     * means wrap content, and the view is centred. updateStatusText controls its visibility
     * afterwards.
     */
    public void setLoadingView(View view, int width, int height) {
        if (view == _loadingView)
            return;
        
        if (_loadingView != null)
            removeView(_loadingView);
        
        _loadingView = view;
        
        if (view != null) {
            if (width == 0) width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (height == 0) height = ViewGroup.LayoutParams.WRAP_CONTENT;
            
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.gravity = Gravity.CENTER;
            addView(_loadingView);
            _loadingView.setLayoutParams(param);
            _loadingView.requestLayout();
        }
    }

    /**
     * Same placement rules as the loading view. Visibility is set at once from _pausing, so a view
     * added during a pause shows immediately.
     */
    public void setPausingView(View view, int width, int height) {
        if (view == _pausingView)
            return;
        
        if (_pausingView != null)
            removeView(_pausingView);
        
        _pausingView = view;
        
        if (view != null) {
            if (width == 0) width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (height == 0) height = ViewGroup.LayoutParams.WRAP_CONTENT;
            
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            param.gravity = Gravity.CENTER;
            addView(_pausingView);
            _pausingView.setLayoutParams(param);
            _pausingView.requestLayout();
            
            if (_pausing)
                _pausingView.setVisibility(VISIBLE);
            else
                _pausingView.setVisibility(INVISIBLE);
        }
    }
    
    /**
     * The old controller is detached and removed before the new view is checked, so passing null
     * or a view that does not implement IController leaves no controller. offset becomes a bottom
     * or top margin depending on bottom. attachPlayer is called last, once the view is in the
     * layout.
     */
    public void setControllerView(View view, int width, int height, int offset, boolean bottom) {
        if (view == _controllerView)
            return;
        
        if (_controllerView != null) {
            ((P2PSPlayer.IController)_controllerView).detachPlayer();
            removeView(_controllerView);
            _controllerView = null;
        }
        
        if (!(view instanceof P2PSPlayer.IController))
            return;
        
        _controllerView = view;
        
        if (view != null) {
            if (width == 0) width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (height == 0) height = ViewGroup.LayoutParams.WRAP_CONTENT;
            
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
            if (bottom) {
                param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                param.bottomMargin = offset;
            }
            else {
                param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                param.topMargin = offset;
            }
            addView(_controllerView);
            _controllerView.setLayoutParams(param);
            _controllerView.setVisibility(View.VISIBLE);
            // make sure visible
            _controllerView.requestLayout();
            
            // init controller
            ((P2PSPlayer.IController)_controllerView).attachPlayer(this);
        }
    }
    
    /**
     * Unlike the other overload, this checks the view first, so an invalid view leaves the old
     * controller attached. It also neither adds the new view nor removes the old one from the
     * layout; the caller places it.
     */
    public void setControllerView(View view) {
        if (view == _controllerView)
            return;
        
        if (!(view instanceof P2PSPlayer.IController))
            return;
        
        if (_controllerView != null) {
            ((P2PSPlayer.IController)_controllerView).detachPlayer();
            _controllerView = null;
        }
        
        _controllerView = view;
        
        // init controller
        ((P2PSPlayer.IController)_controllerView).attachPlayer(this);
    }
    
    /**
     * Does nothing without a controller.
     */
    public void showController(boolean visible) {
        if (_controllerView != null) {
            P2PSPlayer.IController c = (P2PSPlayer.IController)_controllerView;
            if (visible)
                c.showController();
            else
                c.hideController();
        }
    }
    
    public SurfaceView getSurfaceView() {
        return _sf;
    }
    
    /**
     * 0 fills the whole view. A negative value uses the video's own width to height ratio, and a
     * positive value forces that ratio. Changing it refits the surface at the current size.
     */
    private double _aspectRatio;
    public void setDisplayAspectRatio(double ratio) {
        if (_aspectRatio != ratio) {
            _aspectRatio = ratio;
            _updateAspect(-1, -1);
        }
    }
    public double getDisplayAspectRatio() {
        return _aspectRatio;
    }
    
    /**
     * Last video size reported by the MediaPlayer or the service. stop zeroes both, which makes a
     * negative aspect ratio fill the view until a new size arrives.
     */
    private int _videoWidth;
    private int _videoHeight;
    public int getVideoWidth() {
        return _videoWidth;
    }
    public int getVideoHeight() {
        return _videoHeight;
    }

    /**
     * A w of -1 means use the view's current size. The surface is fitted inside and centred by
     * margins. For example, a 1920x1080 view at ratio 4:3 gives nr = 1920 / (1080 * 1.333) = 1.333
     * > 1, so the surface is 1440x1080 with 240 px side margins. A 1000x1000 view at 16:9 gives nr
     * = 0.5625, so the surface is 1000x562 with 219 px top and bottom margins.
     */
    private void _updateAspect(int w, int h) {
        if (_sf == null)
            return;
        
        if (w == -1) {
            w = getWidth();
            h = getHeight();
        }
        
        double ar = _aspectRatio;
        // A zero-size view, before layout for example, makes the surface fill its parent instead
        // of dividing by zero.
        if (w == 0 || h == 0)
            ar = 0;
        if (ar < 0) {
            if (_videoWidth != 0 && _videoHeight != 0)
                ar = (double)_videoWidth / (double)_videoHeight;
            else
                ar = 0;
        }
        
        if (ar == 0) {
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            _sf.setLayoutParams(param);
        }
        else {
            int nw, nh;
            double nr;
            nr = (double)w;
            nr /= ((double)h * ar);
            
            if (nr > 1.0) {
                nw = (int)((double)h * ar);
                nh = h;
            }
            else {
                nw = w;
                nh = (int)((double)w / ar);
            }

            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(nw, nh);
            int mh = (h - nh) / 2;
            if (mh < 0) mh = 0;
            int mw = (w - nw) / 2;
            if (mw < 0) mw = 0;
            param.setMargins(mw, mh, mw, mh);
            _sf.setLayoutParams(param);
        }
    }
    /**
     * Refits with the new size before the base class handles the change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        _updateAspect(w, h);
        super.onSizeChanged(w, h, ow, oh);
    }
    
    /**
     * Probes codecs, builds the children, wires the surface callbacks and the handler, and starts
     * the service. No binding happens here; the first resume finds no service and calls
     * recreateDataProvider.
     */
    private void init() {
        try {
            _hasHardAVC = P2PSMediaPlayer.hasHardwareCodecForType("video/avc");
        } catch (Throwable ex) {
            _hasHardAVC = false;
        }
        try {
            _codecList = P2PSMediaPlayer.getSupportedVideoCodecList(true);
        } catch (Throwable ex) {
            _codecList = "";
        }
        setBackgroundColor(Color.BLACK);
        // Measures to exactly the size the layout params give, so the box from _updateAspect is
        // used as is rather than any size the SurfaceView would choose.
        SurfaceView v = new SurfaceView(getContext()) {
            @Override
            protected void onMeasure (
                int widthMeasureSpec, int heightMeasureSpec
            ) {
                int width = getDefaultSize(0, widthMeasureSpec);
                int height = getDefaultSize(0, heightMeasureSpec);
                setMeasuredDimension(width, height);
            }
        };

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Added first, so it sits below the labels and the views added later.
        addView(v);
        v.setLayoutParams(param);
        
        _debugText = new TextView(getContext());
        _debugText.setVisibility(View.INVISIBLE);
        addView(_debugText);
        FrameLayout.LayoutParams debugTextParam = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        _debugText.setLayoutParams(debugTextParam);
        _debugText.setTextColor(Color.GREEN);
        _debugText.setGravity(Gravity.LEFT);
        _debugText.setTextSize(20.0f);
        
        // Dragging on the visible debug label shifts its top margin by the scroll distance of each
        // move.
        _gesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                if (_debugText.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_debugText.getLayoutParams();
                    lp.topMargin = (int)(lp.topMargin + distanceY);
                    _debugText.setLayoutParams(lp);
                }
                return true;
            }
        });
        
        _debugText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (_gesture != null)
                    _gesture.onTouchEvent(event);
                
                // Returning false lets the label's own touch handling run after the gesture
                // detector sees the event.
                return false;
            }
        });

        _statusText = new TextView(getContext());
        _statusText.setLayoutParams(debugTextParam);
        _statusText.setGravity(Gravity.LEFT);
        _statusText.setTextColor(Color.GREEN);
        _statusText.setTextSize(32.0f);
        _statusText.setFocusable(false);
        addView(_statusText);
        
        
        _sf = v;
        _sf.setFocusable(false);

        _holder = _sf.getHolder();
        // The surface drives the player's lifetime: a new surface builds a player, and a destroyed
        // one releases it.
        _holder.addCallback(new SurfaceHolder.Callback() {          
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
            
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                _surfaceOK = true;
                createPlayer();
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                _surfaceOK = false;
                // Only the first destruction during a pause saves the position, so a later destroy
                // cannot overwrite an already pending resume point.
                if (pausing() && _needSeekToOldPos == false) {
                    // 如果是暂停的，则当surface被销毁后要重新定位
                    _needSeekToOldPos = true;
                    _oldPos = _currentPos;
                }
                // release player
                closePlayer();
            }
        });
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // deprecated
        _player = null;

        // Runs the messages listed at the top of the class. The timer message re-arms itself, so
        // the loop continues until stop or an error or completion handler removes it.
        _handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                case msgHideStatus:
                    _showingStatus = false;
                    updateStatusText();
                    break;
                // Sent by the MediaPlayer error and completion handlers after they drop the timer.
                // resume either restarts the player path or rebinds, and the timer is re-armed 100
                // ms later.
                case msgRestart:
                    {
                        closePlayer();
                        resume();
                        _handler.removeMessages(msgTimer);
                        _handler.sendEmptyMessageDelayed(msgTimer, 100);
                    }
                    break;
                case msgInvalidateDebugKey:
                    _debugKeyCount = 0;
                    _debugKeyStateDown = false;
                    break;
                case msgTimer:
                    onTimer();
                    
                    _handler.removeMessages(msgTimer);
                    _handler.sendEmptyMessageDelayed(msgTimer, 100);
                    break;
                }
            }
        };

        // The service is started as well as bound, so it keeps running after this view unbinds.
        try {
            // fire up background service
            Intent intent = new Intent(getContext(), P2PSService.class);
            getContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each tick refreshes the debug label, then, while ready, the position, controller, resume
     * point and deferred events, then retries createPlayer, checks for the end, checks for errors
     * and redraws the status. All of this runs on the handler's thread.
     */
    private void onTimer() {
        if (_enableDebugMsg) {
            String msg = _lastErrMsg + "\n";
            if (_usingRaw) {
                msg += "RawBufferLength: ";
                if (_dataProvider != null)
                    try {
                        // Integer division, so 2500 is shown as 2.
                        msg += _dataProvider.getRawBufferLength() / 1000;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                else
                    msg += "0";
                msg += "\n";
            }
            msg += getStatus();
            _debugText.setText(msg);
        }
        
        // Every step in this block needs a ready player or raw buffer, so position and events wait
        // until playback is really up.
        if (ready()) {
            // update current position
            int pos = currentPositionInner();
            if (pos != -1)
                _currentPos = pos;

            if (_controllerView != null) {
                // While paused the controller keeps its last position.
                if (!_pausing)
                    ((P2PSPlayer.IController)_controllerView).updatePosition(_currentPos, duration());
            }
            
            // update for live stream
            if (_dataProvider != null) {
                try {
                    // While a non-live or time-shift stream is ready, every tick saves the current
                    // position as the resume point, so a player rebuilt after an error or surface
                    // loss seeks back to it. Plain live clears the flag, so a rebuild starts
                    // wherever the service is.
                    if (!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1) {
                        _needSeekToOldPos = true;
                        _oldPos = _currentPos;
                    } else
                        _needSeekToOldPos = false;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // fire the prepared / seek complete events if not fired yet
            if (!_onPreparedCalled) {
                _onPreparedCalled = true;
                if (_controllerView != null)
                    ((P2PSPlayer.IController)_controllerView).statusChanged();
                if (_onPrepared != null)
                    _onPrepared.onPrepared();
            }
            if (!_onSeekCompleteCalled) {
                _onSeekCompleteCalled = true;
                if (_controllerView != null)
                    ((P2PSPlayer.IController)_controllerView).statusChanged();
                if (_onSeekComplete != null)
                    _onSeekComplete.onSeekComplete();
            }
        }
        
        // This is the retry loop for default mode. createPlayer returns at once if a player
        // exists, play is not requested, a prepare is pending or the service is not ready.
        if (!_usingRaw)
            createPlayer();
        
        // Wrapped so that a failure in the end check does not skip the error check and status
        // update below.
        try {
            checkEOF();
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkError();
        updateStatusText();
    }
    
    /**
     * A service error tears down the whole binding and gives the listener a bare Exception with a
     * null message. _errorFired blocks repeats until the next connection clears it.
     */
    private void checkError() {
        if (_dataProvider != null && !_errorFired) {
            try {
                if (_dataProvider.error()) {
                    _errorFired = true;
                    closeService();
                    callError(new Exception(), null);
                    if (_controllerView != null)
                        ((P2PSPlayer.IController)_controllerView).statusChanged();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only active playback is checked. In raw mode the service reports the end itself. In default
     * mode the end is inferred once the service has stopped: the player position must then stay
     * the same for more than 30 consecutive checks, about 3 seconds at one check per 100 ms tick.
     */
    private void checkEOF() {
        if (_dataProvider == null)
            return;
        
        if (!_playing)
            return;

        if (_pausing)
            return;

        if (_preparing)
            return;
        
        if (_usingRaw) {
            try {
                if (_dataProvider.isEof()) {
                    _playing = false;
                    _ended = true;
                    if (_onComplete != null)
                        _onComplete.onCompletion();

                    if (_controllerView != null)
                        ((P2PSPlayer.IController)_controllerView).statusChanged();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // once the provider has stopped, the stream ends when the position stops moving
            try {
                if (_dataProvider.stopped()) {
                    Log.v("P2PSPlayer", "data provider stop");
                    // Trace: the first check after the stop sees _lastCheckPos -2, records the
                    // position and zeroes the count. Each later equal reading adds one, and the
                    // 31st ends playback.
                    if (_player.getCurrentPosition() == _lastCheckPos) {
                        ++_samePosCount;
                        Log.v("P2PSPlayer", "data provider was stopped, same pos check: " + _samePosCount);
                        if (_samePosCount > 30) {
                            _playing = false;
                            _ended = true;
                            try {
                                _player.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (_onComplete != null)
                                _onComplete.onCompletion();
                            if (_controllerView != null)
                                ((P2PSPlayer.IController)_controllerView).statusChanged();
                        }
                    } else {
                        _lastCheckPos = _player.getCurrentPosition();
                        _samePosCount = 0;
                        // With the service stopped and the position still moving, a buffering
                        // service ends playback at once when the policy asks for it.
                        if (bufferEmptyToEnd) {
                            if (_dataProvider.bufferring()) {
                                _playing = false;
                                _ended = true;
                                try {
                                    _player.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (_onComplete != null)
                                    _onComplete.onCompletion();
                                if (_controllerView != null)
                                    ((P2PSPlayer.IController)_controllerView).statusChanged();
                            }
                        }
                        Log.v("P2PSPlayer", "data provider was stopped, pos: " + _lastCheckPos);
                    }
                } else {
                    // The service is running again, so any stall count is discarded and the next
                    // stop starts counting afresh.
                    _lastCheckPos = -2;
                    _samePosCount = 0;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs once per new connection, on the connection callback. The order is: restart the timer,
     * reset the raw flags, register the size listener, beginPlay, read the raw-mode flag, register
     * the raw buffering listener, replay the list, play if requested, and build the player. In raw
     * mode the player is built before play; in default mode after it.
     */
    private void afterDataProviderCreated() {
        // restart timer
        _handler.removeMessages(msgTimer);
        _handler.sendEmptyMessage(msgTimer);

        _usingRaw = false;
        _rawBufferFinish = false;
        
        try {
            // Binder callbacks arrive off the handler's thread, so the size update is posted to
            // _handler before fields and views are touched.
            _dataProvider.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener.Stub() {
                @Override
                public void onVideoSizeChanged(final int width, final int height) throws RemoteException {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _videoWidth = width;
                            _videoHeight = height;
                            _updateAspect(-1, -1);
                            if (_onVideoSizeChanged != null)
                                _onVideoSizeChanged.onVideoSizeChanged(width, height);
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        try {
            _dataProvider.beginPlay(traditionalMode ? "tsserver" : null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        try {
            // If this call fails, _usingRaw stays false from the reset above and the default
            // MediaPlayer path is used.
            _usingRaw = _dataProvider.usingRaw();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        if (_usingRaw)
        {
            // raw mode
            try {
                _dataProvider.setOnBufferingUpdateListener(new OnBufferingUpdateListener.Stub() {

                    @Override
                    public void onBufferingUpdate(final int percent) throws RemoteException {
                        // Posted like the size callback. Reaching 100 percent sets
                        // _rawBufferFinish, which ready() needs in raw mode.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (percent == 100) {
                                    _rawBufferFinish = true;
                                }
                                if (_onBufferingUpdate != null)
                                    _onBufferingUpdate.onBufferingUpdate(percent);
                            }
                        });
                    }
                    
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        // try add files
        for (int i = 0; i < _items.size(); i++) {
            PlayItem it = _items.get(i);
            try {
                _dataProvider.addFile(it.url, it.streamer, it.opts, it.start, it.duration, -1, it.type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // reset error state and re-create player
        if (_usingRaw) {
            _errorFired = false;
            createPlayer();
        }
        
        // Resumes playback requested before the connection, for example by resume when no service
        // was bound.
        if (_playing)
            try {
                _dataProvider.play();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        if (!_usingRaw) {
            _errorFired = false;
            createPlayer();
        }
    }
    
    /**
     * Does nothing when no error listener is set.
     */
    private void callError(Exception e, String msg) {
        if (_onPlayError != null)
            _onPlayError.onError(e, msg);
    }
    
    /**
     * The player is closed while _dataProvider is still set, so raw mode can detach the surface on
     * the service. The listeners are cleared and endPlay is called before unbinding. Both fields
     * are nulled before unbindService, so nothing in this view uses the old proxy after this
     * point.
     */
    private void closeService() {
        closePlayer();
        if (_dataProvider != null) {
            try {
                _dataProvider.setOnVideoSizeChangedListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            try {
                _dataProvider.setOnBufferingUpdateListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            try {
                _dataProvider.endPlay();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        ServiceConnection svcConn = _svcConn;
        _svcConn = null;
        _dataProvider = null;
        
        if (svcConn != null) {
            try {
                getContext().unbindService(svcConn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true when the bind request is accepted; the proxy arrives later in
     * onServiceConnected. On failure the connection is unbound and dropped and false is returned;
     * callers here ignore the result.
     */
    private boolean recreateDataProvider() {
        closeService();
        
        // fire up background service
        Intent intent = new Intent(getContext(), P2PSService.class);
        try {
            getContext().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        _svcConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Wraps the binder in the generated proxy, then runs the per-connection setup.
                _dataProvider = IP2PSRemote.Stub.asInterface(service);
                afterDataProviderCreated();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // If the service process dies, the position is saved and crash recovery is
                // flagged. Then the view rebinds, and afterDataProviderCreated resumes from
                // _oldPos through the seek-to-old-pos path.
                _oldPos = _currentPos;
                _recoverFromCrash = true;
                closeService();
                recreateDataProvider();
            }
        };
        
        try {
            Intent i = new Intent(getContext(), P2PSService.class);
            if (getContext().bindService(i, _svcConn, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            
            // A refused bind can still leave the connection registered, so it is unbound here,
            // with any error ignored.
            Log.e("P2PSService", "Bind to play failed");
            try {
                getContext().unbindService(_svcConn);
            } catch (Exception e) {
            }
            _svcConn = null;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A player that is still preparing is not stopped or released here; it is only dropped by
     * nulling _player, and its onPrepared later sees mp != _player and releases it. stop() runs
     * only if some player has been prepared since the last reset. The flag resets and
     * setKeepScreenOn(false) run in every case.
     */
    private void closePlayer() {
        if (_usingRaw && dataProviderCreated()) {
            try {
                _dataProvider.setSurface(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (_player != null && !_preparing) {
            if (_everReady) {
                try {
                    _player.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // The surface is detached after reset so the released player no longer holds the
                // display.
                _player.reset();
                _player.setSurface(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                _player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _activePlayerCount--;
        }
        _ended = false;
        _player = null;
        _preparing = false;
        _lastLoading = false;
        if (_controllerView != null)
            ((P2PSPlayer.IController)_controllerView).statusChanged();
        setKeepScreenOn(false);
    }
    
    /**
     * Builds playback only when the surface exists and a service is bound. In raw mode it hands
     * the surface to the service and applies any pending seek. In default mode it builds one
     * MediaPlayer on the service's local stream, but only while play is requested, no prepare is
     * pending and the service is ready.
     */
    private void createPlayer() {
        if (!_surfaceOK)
            return;
        
        if (!dataProviderCreated())
            return;

        if (_usingRaw) {
            // After a crash the SurfaceView is re-added to get a fresh surface, and the method
            // returns. surfaceCreated then calls this again with the flag cleared and passes the
            // new surface.
            if (_recoverFromCrash) {
                _surfaceOK = false;
                _recoverFromCrash = false;
                FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams)_sf.getLayoutParams();
                removeView(_sf);
                addView(_sf, 0);
                _sf.setLayoutParams(cur);
                _holder = _sf.getHolder();
                return;
            }
            
            try {
                Surface surf = _sf.getHolder().getSurface();
                // An invalid surface is only logged; it is still passed to the service.
                if (!surf.isValid())
                    Log.v("P2PSService", "Surface for player is not valid");
                _dataProvider.setSurface(surf);
                setKeepScreenOn(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                // Live streams skip the seek, but the flag is still cleared, so the saved position
                // is not reused.
                if (_needSeekToOldPos) {
                    if (!_dataProvider.isLive()) {
                        Log.v("P2PSPlayer", "Seek to old pos: " + _oldPos);
                        _dataProvider.seek(_oldPos);
                    }
                    _needSeekToOldPos = false;
                } else {
                    Log.v("P2PSPlayer", "No need to seek to old pos: " + _oldPos);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // ensure only create one 
            if (_player != null)
                return;

            // update status text
            showStatusText();

            // Stops after the status text update, so a paused or stopped view shows its state
            // without building a player.
            if (!_playing)
                return;
            
            // ignore if pending
            if (_preparing)
                return;
            
            try {
                if (!_dataProvider.ready())
                    return;
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
    
            // update it for seek
            try {
                // The service is positioned before the player is created, so the new player's
                // stream starts at the saved point.
                if (_needSeekToOldPos) {
                    if (!_dataProvider.isLive()) {
                        Log.v("P2PSPlayer", "Seek to old pos: " + _oldPos);
                        _dataProvider.seek(_oldPos);
                    }
                    _needSeekToOldPos = false;
                } else {
                    Log.v("P2PSPlayer", "No need to seek to old pos: " + _oldPos);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            
            // Set before the player exists, so later ticks and callbacks see a prepare pending and
            // do not build a second player.
            _preparing = true;
            _activePlayerCount++;
            _player = new MediaPlayer();
            _player.setLooping(false);
            _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _player.setDisplay(_holder);
            Log.v("P2PSPlayer", "create player: " + _player.hashCode() + ", playercount=" + _activePlayerCount);
            
            _player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The callback belongs to a player that was replaced or dropped while
                    // preparing, or the service is gone, so that player is stopped and released
                    // instead of started.
                    if (mp != _player || _player == null || _dataProvider == null) {
                        // destroy old player
                        Log.v("P2PSPlayer", "onPrepared close old player: " + mp.hashCode());
                        try {
                            mp.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            mp.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        _activePlayerCount--;
                        return;
                    }
                    Log.v("P2PSPlayer", "onPrepared start current player: " + mp.hashCode());
                    // Starts first, then clears _preparing, so ready() and playing() turn true
                    // only for a started player.
                    _player.start();
                    _preparing = false;
                    _seeking = false;
                    _everReady = true;
                    
                    if (!_onPreparedCalled) {
                        _onPreparedCalled = true;
                        if (_onPrepared != null)
                            _onPrepared.onPrepared();
                    }

                    // A pause requested during preparation takes effect now, after start.
                    if (_pausing)
                        pause();

                    if (_dataProvider != null) {
                        try {
                            _timeShift = _dataProvider.inTimeShiftMode() == 1;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        _timeShift = false;

                    updateStatusText();
                    if (_controllerView != null)
                        ((P2PSPlayer.IController)_controllerView).statusChanged();
                }
            });
            
            _player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                    // Errors from a replaced player only release it and leave the current one
                    // alone.
                    if (mp != _player) {
                        Log.v("P2PSPlayer", "onError release old player: " + mp.hashCode() + ", playercount=" + _activePlayerCount);
                        try {
                            mp.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        _activePlayerCount--;
                        return false;
                    }

                    // Saves the resume point for non-live or time-shift streams, so the restart
                    // seeks back; plain live restarts without a seek.
                    if (_dataProvider != null) {
                        try {
                            if (!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1)
                            {
                                _needSeekToOldPos = true;
                                _oldPos = _currentPos;
                            } else {
                                _needSeekToOldPos = false;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // restart the player
                    _preparing = false;
                    _everReady = false;
                    Log.v("P2PSPlayer", "onError " + what + "," + extra + " close current player: " + _player.hashCode() + ", playercount=" + _activePlayerCount);
                    closePlayer();
                    _handler.removeMessages(msgTimer);
                    _handler.sendEmptyMessage(msgRestart);                        
                    return false;
                }
            });
            
            // A stale player is only released. If the service has stopped, the player is left as
            // is and checkEOF decides when the stream has ended. Otherwise the player is rebuilt
            // through msgRestart.
            _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    if (mp != _player) {
                        mp.release();
                        return;
                    }

                    _preparing = false;

                    if (_dataProvider != null) {
                        try {
                            if (_dataProvider.stopped())
                                return;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Only the flag is set; _oldPos keeps the value saved on the last
                            // ready tick.
                            if (!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1)
                                _needSeekToOldPos = true;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    closePlayer();

                    // restart
                    _handler.removeMessages(msgTimer);
                    _handler.removeMessages(msgRestart);
                    _handler.sendEmptyMessage(msgRestart);
                }
            });
            
            // Called on the thread the MediaPlayer delivers events on, then the surface is
            // refitted to the new video ratio.
            _player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(final MediaPlayer mp, final int w, final int h) {
                    _videoWidth = w;
                    _videoHeight = h;
                    _updateAspect(-1, -1);
                    if (_onVideoSizeChanged != null)
                        _onVideoSizeChanged.onVideoSizeChanged(w, h);
                }
            });
            
            _player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (_onBufferingUpdate != null)
                        _onBufferingUpdate.onBufferingUpdate(percent);
                }
            });
             
            // The player reads the service over local loopback on the service's port. With port
            // 8080, for example, useTS and usePadding give the path /livep.ts, useTS alone gives
            // /live.ts, and neither gives /live.m3u8.
            try {
                // pick the local stream url according to the box policy
                String baseUrl = "http://127.0.0.1:" + Integer.toString(_dataProvider.port());
                String fileUrl;
                if (useTS) {
                    if (usePadding)
                        fileUrl = baseUrl + "/livep.ts";
                    else
                        fileUrl = baseUrl + "/live.ts";
                } else
                    fileUrl = baseUrl + "/live.m3u8";
                
                _dataProvider.play();

                Log.v("P2PSPlayer", "Using url: " + fileUrl);
                _player.setDataSource(fileUrl);

                // Preparation runs asynchronously; onPrepared or onError ends it.
                _player.prepareAsync();
            } catch (Exception e) {
                // _preparing is cleared first so closePlayer releases the new player instead of
                // leaving it for onPrepared.
                _preparing = false;
                closePlayer();
                e.printStackTrace();
                return;
            }
            setKeepScreenOn(true);
        }
    }
    
    /**
     * Left-pads with zeros to at least the given number of digits, so (7, 2) gives "07" and longer
     * numbers such as 123 stay unchanged.
     */
    private static String ToTextN(int n, int digits) {
        String r = Integer.toString(n);
        while (r.length() < digits)
            r = "0" + r;
        return r;
    }

    /**
     * Milliseconds to hh:mm:ss with truncated seconds. For example, 3725000 gives 3725 s, which is
     * 01:02:05. Hours do not wrap, so 100 hours prints as 100.
     */
    private static String ToHHMMSS(int ms) {
        int sec = ms / 1000;
        int h = sec / 3600;
        int m = sec / 60 % 60;
        int s = sec % 60;
        return ToTextN(h, 2) + ":" + ToTextN(m, 2) + ":" + ToTextN(s, 2);     
    }
    
    /**
     * Shows the status label for 3 seconds. Each call restarts the countdown, because the pending
     * hide message is removed before a new one is sent.
     */
    private void showStatusText() {
        _showingStatus = true;
        updateStatusText();
        _handler.removeMessages(msgHideStatus);
        _handler.sendEmptyMessageDelayed(msgHideStatus, 3000);
    }
    
    /**
     * In default mode this is true while seeking, or when play is requested but playing() is false
     * and the view is neither paused nor ended. In raw mode the service's buffering flag replaces
     * that result whenever a service is bound and the call succeeds.
     */
    public boolean isBufferring() {
        boolean ret = _seeking ||
                     !(playing() || _pausing || _ended || !_playing);
        
        if (_usingRaw && _dataProvider != null) {
            try {
                ret = _dataProvider.rawBufferring();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        return ret;
    }
    
    /**
     * The label is chosen by priority: seeking, playing (live, time shift, ended or on demand),
     * paused, ended, loading when play is requested, otherwise empty. loading is true only in the
     * seeking and loading branches, and in raw mode the service's buffering flag replaces it.
     */
    private void updateStatusText() {
        String statusText;

        boolean loading = true;

        if (_seeking)
            statusText = "定位";
        else
            if (playing()) {
                if (isLive()) {
                    if (_timeShift)
                        statusText = "回看";
                    else
                        statusText = "直播";
                } else {
                    if (_ended)
                        statusText = "结束";
                    else
                        statusText = "点播";
                }
                loading = false;
            }
            else
                if (_pausing) {
                    statusText = "暂停";
                    loading = false;
                }
                else
                    if (_ended) {
                        statusText = "结束";
                        loading = false;
                    }
                    else {
                        if (_playing) {
                            statusText = "加载";
                        } else {
                            statusText = "";
                            loading = false;
                        }
                    }

        if (_usingRaw && _dataProvider != null) {
            try {
                loading = _dataProvider.rawBufferring();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        // Only an actual change notifies the controller, because this runs on every tick.
        if (_lastLoading != loading) {
            _lastLoading = loading;
            if (_controllerView != null)
                ((P2PSPlayer.IController)_controllerView).statusChanged();
        }
                
        if (_loadingView != null) {
            if (loading)
                _loadingView.setVisibility(VISIBLE);
            else
                _loadingView.setVisibility(INVISIBLE);
        }

        // The loading view is updated above even while the label text is hidden.
        if (!_showingStatus)
            _statusText.setText("");
        else
            setTimeText(statusText);
    }
    
    /**
     * Adds position and duration for non-live streams, and the clock time when getTimeCode returns
     * a nonzero value. The trailing spaces and newlines end each line.
     */
    private void setTimeText(String statusText) {
        statusText += "    \n";
        if (!isLive()) {
            statusText += ToHHMMSS(currentPosition()) + " / " + ToHHMMSS(duration());
            statusText += "    \n";
        }
        
        double tc = getTimeCode();
        if (tc != 0) {
            Date dt = new Date();
            dt.setTime((long)tc);
            statusText += "时间: ";
            statusText += _sdf.format(dt);
            statusText += "    \n";
        }
        
        _statusText.setText(statusText);
    }
    
    /**
     * While debug keys are enabled, volume up followed by volume down counts up. Two ups in a row
     * or a down without an up resets the count, and each press restarts a 2 second window. Trace:
     * Up 1, Down 2, and so on, up to the sixth Up at 11, which passes 10 and toggles the debug
     * label. Each press also moves a shown label 50 px, and the key still goes on to the handling
     * below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (_enableDebugKey) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (_enableDebugMsg) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_debugText.getLayoutParams();
                        lp.topMargin -= 50;
                        _debugText.setLayoutParams(lp);
                    }
                    if (_debugKeyStateDown) {
                        _debugKeyCount = 0;
                        _debugKeyStateDown = false;
                    }
                    else {
                        _debugKeyStateDown = true;
                        ++_debugKeyCount;
                    }
                } else
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (_enableDebugMsg) {
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_debugText.getLayoutParams();
                            lp.topMargin += 50;
                            _debugText.setLayoutParams(lp);
                        }
                        if (_debugKeyStateDown) {
                            ++_debugKeyCount;
                            _debugKeyStateDown = false;
                        }
                        else {
                            _debugKeyStateDown = false;
                            _debugKeyCount = 0;
                        }
                    }
                
                if (_debugKeyCount > 10) {
                    _debugKeyStateDown = false;
                    _debugKeyCount = 0;
                    if (_enableDebugMsg)
                        enableDebugText(false);
                    else
                        enableDebugText(true);
                }
                
                _handler.removeMessages(msgInvalidateDebugKey);
                _handler.sendEmptyMessageDelayed(msgInvalidateDebugKey, 2000);
            }
        }
        
        // The base class still sees the key, but false is returned whatever it does.
        if (!handleKey) {
            super.onKeyDown(keyCode, event);
            return false;
        }

        // Centre or enter toggles pause, and pausing also shows the controller.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (!pausing()) {
                pause();
                showController(true);
            }
            else {
                resume();
            }
        }

        if (_controllerView != null) {
            return _controllerView.onKeyDown(keyCode, event);
        }
        
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors onKeyDown's forwarding, without the debug or pause handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!handleKey) {
            super.onKeyUp(keyCode, event);
            return false;
        }
        
        if (_controllerView != null) {
            return _controllerView.onKeyUp(keyCode, event);
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Per-hardware playback settings. name is matched as a prefix of the hardware string from
     * getBoxType, and separate TS flags apply to live and on-demand playback.
     */
    private static class AndroidBoxPolicy {
        public String name;
        public boolean vodUseTS;
        public boolean liveUseTS;
        public boolean padding;
        public boolean bufferEmptyToEnd;
        public boolean traditionalMode;
        
        public AndroidBoxPolicy(String name, boolean vodTS, boolean liveTS, boolean padding, boolean bufferEmptyToEnd, boolean traditionalMode) {
            this.name = name;
            vodUseTS = vodTS;
            liveUseTS = liveTS;
            this.padding = padding;
            this.bufferEmptyToEnd = bufferEmptyToEnd;
            this.traditionalMode = traditionalMode;
        }
    };
    
    /**
     * The first entry whose name prefixes the hardware string wins, so order matters. Columns:
     * name, on-demand TS, live TS, padding, buffer-empty-to-end, traditional mode.
     */
    private static AndroidBoxPolicy[] gAndroidBoxPolicy = {
            new AndroidBoxPolicy("godbox" , true, false,  true, false, false),
            new AndroidBoxPolicy("Amlogic", true,  true,  true,   true, true),
            new AndroidBoxPolicy("bigfish", true,  true,  true,   true, false),
            new AndroidBoxPolicy("sun8i", false, false,  false,   true, true),
    };
    
    /**
     * Sets the fields that createPlayer and afterDataProviderCreated read, so calls made after
     * those points only affect later players or connections. On Android O and later, entry 1 is
     * replaced in the static table, which affects every instance. Without a match the defaults
     * remain: no TS, padding on, and traditional mode only when no hardware AVC decoder exists.
     */
    public void setupPlayPolicy(boolean isLive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           gAndroidBoxPolicy[1] = new AndroidBoxPolicy("Amlogic", false,  false,  false,   true, true);
        }
        
        useTS = false;
        
        usePadding = true;
        bufferEmptyToEnd = false;
        traditionalMode = false;

        try {
            if (!_hasHardAVC)
                traditionalMode = true;
        } catch (Throwable e) {
            traditionalMode = true;
        }
        
        String type = getBoxType();
        int sz = gAndroidBoxPolicy.length;
        int i = 0;
        for (i = 0; i < sz; i++) {
            if (type.startsWith(gAndroidBoxPolicy[i].name))
                break;
        }
        
        if (i >= sz)
            return;
        
        usePadding = gAndroidBoxPolicy[i].padding;
        bufferEmptyToEnd = gAndroidBoxPolicy[i].bufferEmptyToEnd;
        // An entry can turn traditional mode on but never off, so a missing hardware decoder still
        // forces it.
        if (gAndroidBoxPolicy[i].traditionalMode)
            traditionalMode = true;
        
        // Example: a match on entry 1 before Android O with isLive true gives useTS, usePadding,
        // bufferEmptyToEnd and traditionalMode all true.
        if (isLive) {
            if (gAndroidBoxPolicy[i].liveUseTS)
                useTS = true;
            else
                useTS = false;
        } else {
            if (gAndroidBoxPolicy[i].vodUseTS)
                useTS = true;
            else
                useTS = false;
        }
    }
    
    /**
     * Returns the text after "Hardware\t: " up to the end of that line. 11 is that prefix's
     * length: 8 letters, a tab, a colon and a space. An empty string is returned when the line or
     * its line break is missing, and that matches no policy entry.
     */
    public static String getBoxType() {
        String cpuinfo = readFileAsString("/proc/cpuinfo");
        int hardwareIndex = cpuinfo.indexOf("Hardware\t: ");
        if (hardwareIndex == -1)
            return "";

        int endlIndex = cpuinfo.indexOf("\n", hardwareIndex);
        if (endlIndex == -1)
            return "";

        return cpuinfo.substring(hardwareIndex + 11, endlIndex);
    }
    
    /**
     * True in television UI mode. Otherwise the presence of an eth0 network interface decides, and
     * a failed check returns false.
     */
    public static boolean isTVBox(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            File f = new File("/sys/class/net/eth0");
            return f.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when there is no active network, on ethernet or Wi-Fi, or when the query throws. Any
     * other network type, mobile for example, returns true.
     */
    public boolean isExpensiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null)
                return false;

            int netType = info.getType();
            if (netType == ConnectivityManager.TYPE_ETHERNET || netType == ConnectivityManager.TYPE_WIFI)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads in the file at the given path
     * @param filePath file string location
     * @return string of the contents of the file
     */
    private static String readFileAsString(String filePath) {
        // Uses a single read of at most 65536 bytes, so content past the first read is not
        // returned. A failed open or read, or an empty file, yields an empty string.
        String fileContent = "";
        File file = new File(filePath);
        FileInputStream inStream = null;

        try {
            inStream = new FileInputStream(file);
            byte[] data = new byte[65536];
            int bytesRead = inStream.read(data);

            if (bytesRead > 0)
                fileContent = new String(data, 0, bytesRead, "UTF-8");
        } catch(IOException ioe) {
            return "";
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileContent;
    }
    
    /**
     * Computed once in init; an empty string if the codec query threw.
     */
    public String getSupportedVideoCodecList() {
        return _codecList;
    }

    /**
     * Both constructors run init, which starts the service but does not bind it; binding waits for
     * the first resume.
     */
    public P2PSPlayer(Context context) {
        super(context);
        init();
    }

    public P2PSPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

}
