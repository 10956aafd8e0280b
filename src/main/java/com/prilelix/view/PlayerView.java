/*
 * Plays live channels, recorded programs, downloaded items and vid-addressed recordings through
 * the inherited P2P player, and drives the header/footer overlay, EPG labels and seek slider
 * around them. setup must run before any play call, because it builds the view holder, stores the
 * app context and registers listeners on the channel list, EPG, settings and license. Each play
 * method first passes the license check, which also clears current playback. It then builds a JSON
 * option string, creates a stats bridge, hands the file to the player, resumes, fills the labels
 * and notifies listeners. Player callbacks (prepared, error, completion, seek-complete, periodic
 * position) feed the slider, viewing history and auto-advance. _playingType is the state most
 * paths branch on, and release undoes every registration.
 */
package com.prilelix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import b00li.analytics_adaptors.p2psplayer.GrabP2PSPlayerBridge;
import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.listener.ListenerHelper1;
import b00li.tv.Channel;
import b00li.tv.CollectedProgramManager;
import b00li.tv.Download;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.ProductConfig;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.tv.TVUMLicense;
import b00li.tv.ViewingHistory;
import b00li.util.Logger;
import b00li.util.Timer;
import b00li.util.ViewUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prilelix.AppContext;
import com.prilelix.widget.AlertWidget;
import com.prilelix.widget.AskWidget;
import com.prilelix.widget.ChildLockWidget;
import com.ellaro.R;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import p2pproxy.FileTimeInfo;

import welbetor.Interfaces;
import welbetor.P2PSPlayer;

/**
 * 播放器界面
 */
public class PlayerView extends P2PSPlayer implements P2PSPlayer.IController {

  /**
   * Set in setup and nulled in release; almost every method dereferences it, so they may run only
   * between those two calls.
   */
  private AppContext _appCtx;
  /**
   * True once the channel list holds channels, so the automatic start of the last live channel
   * happens at most once per setup.
   */
  private boolean _channelListLoaded;
  /**
   * Listener ids below use -1 for "not registered"; the guards in setup skip re-registration, and
   * release removes each one and resets it to -1.
   */
  private int _channelListChangedId = -1;
  private int _curEPGChangedId = -1;
  private int _settingsChangeId = -1;
  private int _singlePlayHandlerId = -1;
  private int _licenseChangeHandlerId = -1;
  /**
   * Id and name of the live channel last started, persisted under play.liveid / play.livename and
   * used with findChannel to locate it again after list changes or a restart.
   */
  private String _lastPlayLiveId = "";
  private String _lastPlayLiveName = "";
  /**
   * Identity of the recorded program or vid in play, read by viewing history, the resume prompt
   * and auto-advance at end of stream.
   */
  private String _lastPlayRecordedChannelId = "";
  private String _lastPlayRecordedChannelName = "";
  private String _lastPlayRecordedId = "";
  private String _lastPlayRecordedName = "";
  private long _lastPlayRecordedTime;
  /**
   * Identity of the downloaded item in play; the VSID decides whether a repeat request is the same
   * item, the video id keys its viewing history.
   */
  private String _lastPlayDownloadVid;
  private String _lastPlayDownloadVsid;
  private String _lastPlayDownloadName;
  /**
   * Passed to startSinglePlay on each passing license check, then cleared, so only the first play
   * and the first play after a multi-session stop request a forced session.
   */
  private boolean _singleForcePlay = true;
  /**
   * Set when another session took over, so a license update does not restart the last live channel
   * by itself.
   */
  private boolean _multiPlayStop = false;
  private Handler _dispatcher = new Handler();
  private ListenerHelper1<Channel> _playLiveListeners = new ListenerHelper1<>();
  private ListenerHelper1<RecordedProgram> _playRecordedProgramListeners = new ListenerHelper1<>();
  private ListenerHelper1<Download> _playDownloadedListeners = new ListenerHelper1<>();
  private UI _ui;
  /**
   * Single-shot 5000 ms timer that hides the overlay; showControllBar restarts it on each show.
   */
  private Timer _timerDelayHide;
  private Handler _handler = new Handler();
  /**
   * One of the pt* constants; ptNone means nothing is loaded and disables the slider, the overlay
   * and history saving.
   */
  private int _playingType;
  private boolean _touching;
  /**
   * True between a D-pad seek press and the delayed seek, so periodic position updates do not pull
   * the slider back while the user is still stepping.
   */
  private boolean _preSeeking = false;
  /**
   * Time of the last accepted seek key; repeats arriving within 20 ms of it are swallowed without
   * moving the slider.
   */
  private long _lastFFKeyTime = 0;
  /**
   * Holds the delayed live start and the delayed key seek; the license check, _onClear and every
   * seek key clear it so a stale action never fires after a newer one.
   */
  private Handler _delayPlayHandler = new Handler();
  private boolean _seekable;
  /**
   * True while the resume-position prompt is up; _savePlayHistory returns early so the history
   * entry is not rewritten during the question.
   */
  private boolean _askingSeek = false;
  private int _lastPlayHistoryPos;
  /**
   * Calendar in the app's fixed time zone, used to format live time-shift positions and vid start
   * times.
   */
  private Calendar _tzCal;
  private Runnable _loginRequired;
  private Runnable _makeSubscription;
  /**
   * Keeps more than one subscription prompt from being queued when several play attempts fail in a
   * row.
   */
  private boolean _askingMakeSubscription;
  /**
   * Only consulted for recorded playback at end of stream; playRecordedProgram sets it, the
   * collected, history and vid paths turn it off.
   */
  private boolean _autoNext;
  /**
   * Bounds of the live time-shift window in milliseconds of timecode; 0 means no window has been
   * received since the last clear.
   */
  private double _minTC;
  private double _maxTC;
  /**
   * Statistics bridge for the current item, recreated on each play and stopped and dropped by
   * clear and release.
   */
  private GrabP2PSPlayerBridge _playStat;

  /**
   * Return codes of the play methods; the license-failure paths return a literal -1, which equals
   * playResultFailed.
   */
  public static final int playResultFailed = -1;
  public static final int playResultOK     = 1;
  public static final int playResultSame   = 0;

  /**
   * Values of _playingType.
   */
  public static final int ptNone       = 0;
  public static final int ptLive       = 1;
  public static final int ptRecorded   = 2;
  public static final int ptDownloaded = 3;

  /**
   * Substrings that mark a program name as age-restricted, listed in ASCII and full-width forms
   * with and without the hyphen because maybeRestric matches them literally.
   */
  static String[] restrictNames = new String[] {
      "R-15",
      "R-18",
      "PG-12",
      "R15",
      "R18",
      "PG12",
      "Ｒ－１５",
      "Ｒ－１８",
      "ＰＧ－１２",
      "Ｒ１５",
      "Ｒ１８",
      "ＰＧ１２"
  };

  /**
   * View references looked up once in setup from this view's own layout, so findViewById is not
   * repeated on each update.
   */
  static class UI {
    TextView labelNo;       ///< 频道号标签
    TextView labelName;     ///< 频道名标签
    View topFrame;          ///< 上面的控制框
    View controlFrame;      ///< 下面的控制框
    TextView labelType;     ///< 节目标签
    TextView labelDuration; ///< 节目总长标签
    TextView labelCurrentTime; ///< 当前时间标签
    ImageView lbLogo;          ///< 当前频道的图标
    TextView labelEPGPreTime;  ///< 前个节目播放时间标签
    TextView labelEPGPre;      ///< 前个节目节名
    TextView labelEPGCurrentTime;
    TextView labelEPGCurrent;  ///< 当时播放的节目节名
    TextView labelEPGNextTime; ///< 后个节目播放时间标签
    TextView labelEPGNext;     ///< 后个节目节名
    ProgressBar sliderProgress; ///< 进度条
    View sliderThumb;           ///< 进度块
    CheckBox btnBigPlay;        ///< 大的播放按钮

    /**
     * Each lookup searches this view's children by id; a view missing from the layout leaves its
     * field null.
     */
    UI(View parent) {
      labelNo = parent.findViewById(R.id.tv_no);
      labelName = parent.findViewById(R.id.tv_name);
      topFrame = parent.findViewById(R.id.ctly_header);
      controlFrame = parent.findViewById(R.id.ctly_footer);
      labelType = parent.findViewById(R.id.tv_type);
      labelDuration = parent.findViewById(R.id.tv_endTime);
      labelCurrentTime = parent.findViewById(R.id.tv_startTime);
      lbLogo = parent.findViewById(R.id.iv_channel_logo);
      labelEPGPreTime = parent.findViewById(R.id.tv_time);
      labelEPGPre = parent.findViewById(R.id.epg1);
      labelEPGCurrentTime = parent.findViewById(R.id.tv_time2);
      labelEPGCurrent = parent.findViewById(R.id.epg2);
      labelEPGNextTime = parent.findViewById(R.id.tv_time3);
      labelEPGNext = parent.findViewById(R.id.epg3);
      sliderProgress = parent.findViewById(R.id.pb_progress);
      sliderThumb = parent.findViewById(R.id.tv_thumb);
      btnBigPlay = parent.findViewById(R.id.big_play);
    }
  }

  /**
   * Both constructors funnel into init; the rest of the wiring waits for setup, which needs the
   * app context.
   */
  public PlayerView(Context context) {
    super(context);
    init();
  }
  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Creates the auto-hide timer and sets the display defaults shared by both constructors.
   */
  private void init() {
    _timerDelayHide = new Timer() {
      protected void onTimeout() {
        hideControlBar();
      }
    };
    _timerDelayHide.setInterval(5000);
    _timerDelayHide.setSingleShot(true);

    setFocusable(false);
    enableStatusText(false);
    setDisplayAspectRatio(-1);
  }

  /**
   * 设置相关数据及回调
   * @param appCtx
   */
  public void setup(AppContext appCtx, Runnable loginRequired, Runnable subReg) {
    setFocusable(false);

    // The resource holds the offset in seconds and SimpleTimeZone takes milliseconds, so 3600
    // becomes 3,600,000 ms, i.e. one hour ahead of UTC.
    _tzCal = Calendar.getInstance(new SimpleTimeZone(getResources().
        getInteger(R.integer.app_timezone_offset) * 1000, ""));

    _ui = new UI(this);
    _appCtx = appCtx;
    _loginRequired = loginRequired;
    _makeSubscription = subReg;
    // A fresh handler here means release's removeCallbacksAndMessages applies to callbacks posted
    // from this setup on.
    _dispatcher = new Handler();

    _lastPlayLiveId = appCtx.settings().getString("play.liveid");
    _lastPlayLiveName = appCtx.settings().getString("play.livename");

    // If channels are already loaded, starting the last live channel is posted rather than called,
    // so it runs after setup has finished wiring listeners and callbacks.
    _channelListLoaded = appCtx.liveManager().getChannelCount() != 0;
    if (_channelListLoaded)
      _dispatcher.post(new Runnable() {
        @Override
        public void run() {
          _playLastLive();
        }
      });

    if (_channelListChangedId == -1) {
      _channelListChangedId = appCtx.liveManager().addChannelsUpdatedListener(
        new IListener4<b00li.tv.Error, Boolean, Boolean, Boolean>() {
        @Override
        public void onListen(b00li.tv.Error error, Boolean busy, Boolean fromCache, Boolean changed) {
          // Updates still in progress or failed are ignored; only a finished successful update
          // counts.
          if (!busy && error.ok()) {
            // The first loaded list triggers the delayed start of the last live channel and
            // returns, skipping the existence check for this update.
            if (!_channelListLoaded) {
              _channelListLoaded = true;
              _dispatcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                  _playLastLive();
                }
              }, 500);
              return;
            }
            // For later lists that actually changed, the channel now playing may have vanished;
            // _checkCurrentLiveExists falls back to another one.
            if (changed) {
              _checkCurrentLiveExists();
            }
          }
        }
      });
    }

    if (_curEPGChangedId == -1) {
      _curEPGChangedId = appCtx.liveManager().addEPGCurrentProgramChangedListener(
        new IListener1<String>() {
        @Override
        public void onListen(String channelId) {
          // EPG labels are refreshed only when the changed channel is the live channel on screen;
          // recorded or downloaded playback keeps its labels.
          if (_playingType == ptLive && _lastPlayLiveId.equals(channelId)) {
            Channel channel = _appCtx.liveManager().getChannel(channelId);
            _updateCurrentProgram(channel, null);
          }
        }
      });
    }

    if (_settingsChangeId == -1) {
      _settingsChangeId = appCtx.settings().addUpdateListener(new IListener1<String>() {
        @Override
        public void onListen(String key) {
          // Only the hardware-decoding key matters; when playing, stop and resume reopen the
          // stream after traditionalMode changes.
          if (key.equals("play.hardware")) {
            traditionalMode = _appCtx.settings().getBoolean("play.hardware");
            if (playing()) {
              stop();
              resume();
            }
          }
        }
      });
    }

    // 处理是否退出重新登录
    if (_licenseChangeHandlerId == -1) {
      // Re-checks the license without stopping playback; a valid license with nothing playing and
      // no multi-session stop restarts the last live channel, an invalid one clears the player.
      _licenseChangeHandlerId = appCtx.license().addLicenseUpdateListener(new IListener() {
        @Override
        public void onListen() {
          boolean has = _checkLicense(null, null, true);
          if (has && _playingType == ptNone && !_multiPlayStop)
            _playLastLive();
          else if (!has)
            clear();
        }
      });
    }

    setupPlayPolicy(true);
    traditionalMode = appCtx.settings().getBoolean("play.hardware");

    // _onPlayReady runs first so duration, slider range and the resume prompt are settled before
    // the overlay appears.
    setOnPreparedListener(new Interfaces.OnPreparedListener() {
      @Override
      public void onPrepared() {
        _onPlayReady();
        showControllBar();
      }
    });

    // Reports the failure to the stats bridge before _handleLoadError clears it, since clear stops
    // and drops the bridge.
    setOnPlayError(new Interfaces.OnErrorListener() {
      @Override
      public void onError(Exception ex, String msg) {
        if (_playStat != null)
          _playStat.loadFailed("EXCEPTION", ex != null ? ex.getMessage() : msg);
        _handleLoadError();
      }
    });
    setOnCompletionListener(new Interfaces.OnCompletionListener() {
      @Override
      public void onCompletion() {
        _handlePlayEof();
      }
    });
    // After a live seek the type label shows whether playback is now behind the live edge
    // (time-shift) or back at live.
    setOnSeekCompleteListener(new Interfaces.OnSeekCompleteListener() {
      @Override
      public void onSeekComplete() {
        if (_playStat != null)
          _playStat.seekComplete();
        if (_playingType == ptLive) {
          if (inTimeShiftMode())
            _ui.labelType.setText(R.string.play_type_timeshift);
          else
            _ui.labelType.setText(R.string.play_type_live);
        }
      }
    });
    setOnBufferingUpdateListener(new Interfaces.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(int percent) {
        if (_playStat != null)
          _playStat.bufferring(percent);
      }
    });

    // A true value means another session forced this one off; false is ignored.
    _singlePlayHandlerId = appCtx.license().addSinglePlayListener(new IListener1<Boolean>() {
      @Override
      public void onListen(Boolean forced) {
        if (forced)
          _handleMultiPlay();
      }
    });

    setControllerView(this);
    // Touches on the thumb seek only when the finger is lifted; _handleSliderTouch tracks the
    // movement in between.
    _ui.sliderThumb.setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent e) {
        _handleSliderTouch(e, true);
        return true;
      }
    });
    // Touches on the track seek at once on press, then keep updating the display while dragging.
    _ui.sliderProgress.setOnTouchListener(new OnTouchListener() {
      public boolean onTouch(View v, MotionEvent e) {
        _handleSliderTouch(e, false);
        return true;
      }
    });
    // Toggles between pause and resume from the current state, not from the checkbox state.
    _ui.btnBigPlay.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (playing())
          pause();
        else
          resume();
      }
    });
  }

  /**
   * 单步快进或快退
   */
  public void fastStep(boolean forward) {
    // Besides resetting the slider when idle, this path returns early when the slider range is 0
    // or the item is not seekable.
    if (_playingType == ptNone) {
      _ui.sliderProgress.setProgress(0);
      return;
    }

    if (_ui.sliderProgress.getMax() == 0)
      return;
    if (!_seekable)
      return;

    // Steps 15000 ms on the slider and clamps to its range, e.g. progress 5000 backward gives
    // -10000, clamped to 0; the seek is applied at once, unlike the 400 ms delay of the D-pad
    // path.
    int pos = _ui.sliderProgress.getProgress();
    if (forward) {
      pos += 15 * 1000;
      if (pos > _ui.sliderProgress.getMax())
        pos = _ui.sliderProgress.getMax();
    }
    else {
      pos -= 15 * 1000;
      if (pos < 0)
        pos = 0;
    }
    _updateProgress(pos);

    showController();
    _applySeek();
  }

  /**
   * The view is its own controller (setControllerView(this) in setup), so attaching and detaching
   * have nothing to do.
   */
  @Override
  public void attachPlayer(P2PSPlayer player) {
  }

  @Override
  public void detachPlayer() {
  }

  @Override
  public void showController() {
    showControllBar();
  }

  @Override
  public void hideController() {
    hideControlBar();
  }

  /**
   * Checked while paused, so the big button shows the paused state.
   */
  @Override
  public void statusChanged() {
    _ui.btnBigPlay.setChecked(pausing());
  }

  @Override
  public void playSourceChanged() {
  }

  /**
   * Down and up events both go to _handleFF, which branches on the event action.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return _handleFF(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return _handleFF(keyCode, event);
  }

  @Override
  public void pause() {
    // Every pause, from keys, the big button or callers, is reported to the stats bridge.
    super.pause();
    if (_playStat != null)
      _playStat.pause();
  }

  @Override
  public void resume() {
    // A finished recorded or downloaded item is rewound to 0 so resuming replays it; live streams
    // are never rewound.
    if (_playingType != ptLive && _playingType != ptNone && ended())
      seek(0);
    super.resume();
    if (_playStat != null)
      _playStat.resume();
  }

  /**
   * 处理快进退按键
   * @param keyCode
   * @param keyEvent
   */
  private boolean _handleFF(int keyCode, KeyEvent keyEvent) {
    // Wall-clock milliseconds used only for the 20 ms repeat filter below.
    long currTime = System.currentTimeMillis();

    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
      // A seek key always shows the overlay, but returns false when seeking is not possible so the
      // key can be handled elsewhere.
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        showController();
        if (!_seekable)
          return false;
        // Cancels the pending delayed seek, so a burst of presses ends in a single seek once the
        // keys go quiet.
        _delayPlayHandler.removeCallbacksAndMessages(null);
        if (currTime - _lastFFKeyTime > 20) {
          _lastFFKeyTime = currTime;
          // Only moves the slider here, e.g. progress 40000 becomes 25000; the player is not
          // touched until key-up plus 400 ms.
          int pos = _ui.sliderProgress.getProgress();
          pos -= 15 * 1000;
          if (pos < 0)
            pos = 0;
          _updateProgress(pos);
          _preSeeking = true;
        }
        return true;
      }

      if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        showController();
        if (!_seekable)
          return false;
        _delayPlayHandler.removeCallbacksAndMessages(null);
        if (currTime - _lastFFKeyTime > 20) {
          _lastFFKeyTime = currTime;
          int pos = _ui.sliderProgress.getProgress();
          pos += 15 * 1000;
          if (pos > _ui.sliderProgress.getMax())
            pos = _ui.sliderProgress.getMax();
          _updateProgress(pos);
        }
        _preSeeking = true;
        return true;
      }

      // PLAY_PAUSE pauses when playing; when already paused it fails this test and falls into the
      // resume branch below.
      if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !pausing())) {
        pause();
        showController();
      }
      else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
        resume();
        showController();
      }
    }
    else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
      // Key-up schedules the actual seek 400 ms later; another press before then cancels it, so
      // three quick presses of left apply one 45 s step back.
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        showController();
        if (_preSeeking) {
          _delayPlayHandler.removeCallbacksAndMessages(null);
          _delayPlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              _preSeeking = false;
              _applySeek();
            }
          }, 400);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * 使seek在Player上生效
   */
  private void _applySeek() {
    // Seeks before the player is ready are dropped; the slider keeps its value until the next
    // position update.
    if (!ready())
      return;

    // For live the slider holds an offset into the time-shift window, so the absolute timecode is
    // _minTC plus it, e.g. 1,000,000 + 60,000 = 1,060,000.
    if (_playingType == ptLive) {
      double tzTC = _minTC + _ui.sliderProgress.getProgress();
      if (_playStat != null)
        _playStat.seek(_ui.sliderProgress.getProgress(), (long)(tzTC));
      seekByTimeCode(tzTC, false, false, true);
    }
    else {
      // For recorded and downloaded items the slider value is the media position in milliseconds.
      Log.v("PlayerView", "apply seek: " + _ui.sliderProgress.getProgress());
      if (_playStat != null)
        _playStat.seek(_ui.sliderProgress.getProgress(), 0);
      seek(_ui.sliderProgress.getProgress());
    }
  }

  /**
   * 从播放器定期取到的播放进度值
   * @param position
   * @param duration
   */
  @Override
  public void updatePosition(int position, int duration) {
    // For live the player's own position and duration are replaced by values computed from the
    // time-shift window of file 0.
    if (_playingType == ptLive) {
      double tc = getTimeCode();
      FileTimeInfo ti = getFileTimeInfo(0);

      // Without window info or a positive timecode nothing changes, so _minTC/_maxTC keep their
      // last valid values.
      if (ti == null || tc <= 0) {
        return;
      }

      double min = ti.oldestTimeCode;
      double max = ti.latestTimeCode;

      // E.g. oldest 1,000,000, latest 1,600,000 and current 1,540,000 give a duration of 600,000
      // and a position of 540,000.
      duration = (int)(max - min);
      position = (int)(tc - min);

      if (position < 0 || duration <= 0)
        return;

      _minTC = min;
      _maxTC = max;

      // The slider is enabled and ranged only when the stream offers time shift; otherwise it
      // stays disabled from _onClear.
      if (hasTimeShiftMode()) {
        _enableSlider(true);
        _ui.sliderProgress.setMax(duration);
      }
      // Skipped while the user drags or steps with keys, so the slider is not pulled back under
      // them.
      if (!_touching && !_preSeeking)
        _updateProgress(position);
    }
    else if (_playingType == ptRecorded || _playingType == ptDownloaded) {
      if (!_touching && !_preSeeking)
        _updateProgress(position);
      // Called on every update; _savePlayHistory itself throttles to one write per 30 s of
      // movement.
      _savePlayHistory(false);
    }
  }

  private void _handleSliderTouch(MotionEvent event, boolean isThumb) {
    // The touching flag is tracked before the early returns, so the overlay's hide timer is
    // deferred even when the touch cannot seek.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
      _touching = true;
    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
      _touching = false;

    // Live without time shift, or before any window has arrived, cannot be scrubbed.
    if (_playingType == ptNone || (_playingType == ptLive && (!hasTimeShiftMode() || _maxTC == 0)))
      return;

    if (!ready())
      return;

    int[] loc = new int[2];
    _ui.sliderProgress.getLocationInWindow(loc);
    int pgLeft = loc[0];
    int pgWidth = _ui.sliderProgress.getWidth();
    // Converts the raw screen X into an offset inside the track, clamped to its width.
    int x = (int)event.getRawX();
    x -= pgLeft;
    if (x < 0)
      x = 0;
    if (x > pgWidth)
      x = pgWidth;

    // Maps pixels to slider units through a long, since e.g. 800 px * 7,200,000 ms would overflow
    // int; x 200 of width 800 with max 600,000 gives 150,000.
    int val = (int)((long) x * _ui.sliderProgress.getMax() / pgWidth);
    _updateProgress(val);

    // The track seeks on press and the thumb on release; all other moves only update the display.
    if (event.getAction() == MotionEvent.ACTION_DOWN && !isThumb || event.getAction() == MotionEvent.ACTION_UP && isThumb) {
      _applySeek();
    }
  }

  /**
   * The thumb is hidden, not removed, so the layout does not shift when the slider turns off.
   */
  private void _enableSlider(boolean enabled) {
    _ui.sliderProgress.setEnabled(enabled);
    if (enabled)
      _ui.sliderThumb.setVisibility(View.VISIBLE);
    else
      _ui.sliderThumb.setVisibility(View.INVISIBLE);
  }

  private void _updateProgress(int position) {
    // Idle only resets the bar; the time label and thumb position are left as they are.
    if (_playingType == ptNone) {
      _ui.sliderProgress.setProgress(0);
      return;
    }

    int sec = position / 1000;
    String s;
    // Live with a known window shows the wall-clock time of that point in the app time zone, as
    // hours, minutes and seconds.
    if (_playingType == ptLive && _minTC != 0) {
      _tzCal.setTimeInMillis((long)(_minTC + position));
      s = ViewUtil.toTextN(_tzCal.get(Calendar.HOUR_OF_DAY), 2) + ":";
      s += ViewUtil.toTextN(_tzCal.get(Calendar.MINUTE), 2) + ":";
      s += ViewUtil.toTextN(_tzCal.get(Calendar.SECOND), 2);
      _ui.labelCurrentTime.setText(s);
    }
    else if (_playingType == ptLive && _minTC == 0) {
      _ui.labelCurrentTime.setText("N/A");
    }
    else {
      s = ViewUtil.toTextN(sec / 60, 2) + ":";
      s += ViewUtil.toTextN(sec % 60, 2);
      _ui.labelCurrentTime.setText(s);
    }

    _ui.sliderProgress.setProgress(position);

    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) _ui.sliderProgress.getLayoutParams();
    ConstraintLayout.LayoutParams lpThumb = (ConstraintLayout.LayoutParams) _ui.sliderThumb.getLayoutParams();

    // The thumb travels the track width minus its own width, e.g. track 820 and thumb 20 give 800
    // px; position 150,000 of 600,000 puts it 200 px past the track's left margin.
    int maxPos = _ui.sliderProgress.getWidth() - _ui.sliderThumb.getWidth();
    int toSet = (int) (maxPos * (long) position / _ui.sliderProgress.getMax());
    if (toSet > maxPos) toSet = maxPos;
    lpThumb.leftMargin = lp.leftMargin + toSet;
    _ui.sliderThumb.setLayoutParams(lpThumb);
  }

  public void hideControlBar() {
    // While a touch or key seek is in progress the hide is postponed by another full timer period.
    if (_touching || _preSeeking) {
      _timerDelayHide.restart();
      return;
    }
    Log.v(getClass().getSimpleName(), "hideControlBar");
    _timerDelayHide.stop();
    _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    _ui.controlFrame.setVisibility(View.INVISIBLE);
    _ui.topFrame.setVisibility(View.INVISIBLE);
  }

  public void showControllBar() {
    // Stop then start restarts the 5 s countdown on every show; when idle the timer stays stopped
    // and nothing is shown.
    _timerDelayHide.stop();
    if (_playingType == ptNone)
      return;
    Log.v(getClass().getSimpleName(), "showControllBar");
    _timerDelayHide.start();

    // The big play button stays hidden for live at the live edge and shows for time-shift and for
    // on-demand items.
    if (_playingType == ptLive && !inTimeShiftMode())
      _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    else
      _ui.btnBigPlay.setVisibility(View.VISIBLE);
    _ui.controlFrame.setVisibility(View.VISIBLE);
    _ui.topFrame.setVisibility(View.VISIBLE);
  }

  /**
   * 当前播放的类型
   * @return
   */
  public int getPlayingType() {
    return _playingType;
  }

  /**
   * Returned ids are passed to the matching remove method; handlers are called after each
   * successful start of that kind.
   */
  public int addPlayLiveListener(IListener1<Channel> listener) {
    return _playLiveListeners.addHandler(listener);
  }

  public boolean removePlayLiveListener(int id) {
    return _playLiveListeners.removeHandler(id);
  }

  public int addPlayRecordedProgramListener(IListener1<RecordedProgram> listener) {
    return _playRecordedProgramListeners.addHandler(listener);
  }

  public boolean removePlayRecordedProgramListener(int id) {
    return _playRecordedProgramListeners.removeHandler(id);
  }

  public int addPlayDownloadedListener(IListener1<Download> listener) {
    return _playDownloadedListeners.addHandler(listener);
  }

  public boolean removePlayDownloadedListener(int id) {
    return _playDownloadedListeners.removeHandler(id);
  }

  /**
   * Releasing here unregisters this view from the app managers when it leaves the window.
   */
  @Override
  public void onDetachedFromWindow() {
    release();
    super.onDetachedFromWindow();
  }

  /**
   * 播放直播通道
   * @param channel
   */
  public int playLive(Channel channel) {
    return playLive(channel, false);
  }

  /**
   * 播放直播通道
   * @param channel
   * @param sleep
   */
  public int playLive(Channel channel, boolean sleep) {

    // A request for the live channel already on screen returns playResultSame without restarting
    // the stream.
    if (_playingType == ptLive && _lastPlayLiveId.equals(channel.getId()))
      return playResultSame;

    // The check clears current playback unless it returns early, so a refused channel still leaves
    // the player stopped.
    if (!_checkLicense(channel))
      return -1;

    // Only warns on a metered network; playback goes ahead.
    if (_appCtx.isExpensiveNetwork())
      _appCtx.toast(R.string.play_using_mobile_traffics, true);

    ProductConfig appConfig = _appCtx.getProductConfig();
    JSONObject extraInfo = new JSONObject();

    // The referer option is added only when the product config defines one.
    if (!appConfig.getReferer().isEmpty()) {
      try {
        extraInfo.put("referer", appConfig.getReferer());
      }
      catch (JSONException e) {}
    }

    final String url = channel.getPlayUrl();
    String streamer = channel.getStreamer();

    final String finalUrl;
    TVUMLicense.AccountInfo ai = _appCtx.license().getCurrentAccountInfo();
    // The token is URL-encoded and appended with "&", so the play URL is expected to already carry
    // a query string.
    if (ai != null && !ai.isEmpty() && ai.cid_access_token != null && !ai.cid_access_token.isEmpty()) {
      finalUrl = url + "&__cross_domain_user=" + URLEncoder.encode(ai.cid_access_token);
    }
    else
      finalUrl = url;
    // State is set before the possibly deferred start so the logo callback and the EPG listener
    // already see the new channel.
    _playingType = ptLive;
    _lastPlayLiveId = channel.getId();
    _lastPlayLiveName = channel.getName();
    final String streamerFinal = streamer;
    try {
      extraInfo.put("buffer_length", 30 * 1000); // 30seconds
      extraInfo.put("video_codecs", getSupportedVideoCodecList());
    }
    catch (JSONException ex) {}

    final JSONObject optionFinal = extraInfo;
    // the access token is not written to the log
    Logger.log(Log.VERBOSE, "url:" + url + ",streamer:" + streamerFinal + ",opt:" + optionFinal.toString());
    final Channel channelFinal = channel;
    // Loads the logo asynchronously and applies it only if this channel is still the live one,
    // then creates the stats bridge, queues the file and starts it.
    Runnable code = new Runnable() {
      @Override
      public void run() {
        ImageLoader.getInstance().loadImage(channelFinal.getLogoUrl() , new ImageLoadingListener()  {
          @Override
          public void onLoadingStarted(String imageUri, View view) {

          }
          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

          }
          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (_lastPlayLiveId.equals(channelFinal.getId()) && _playingType == ptLive)
              PlayerView.this._setLogoImage(loadedImage);
          }
          @Override
          public void onLoadingCancelled(String imageUri, View view) {

          }
        });
        _playStat = new GrabP2PSPlayerBridge(finalUrl, channelFinal.getName(), PlayerView.this);
        addFile(finalUrl, streamerFinal, optionFinal.toString(), 0, -1, -1, 0);
        PlayerView.this.resume();
      }
    };
    // The placeholder goes first, since without sleep a logo already in the memory cache is set
    // at once by the load below. With sleep, the stream starts 500 ms later. Any later play or
    // clear cancels it through _delayPlayHandler.
    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    if (sleep)
      _delayPlayHandler.postDelayed(code, 500);
    else
      code.run();

    // Channel numbers are shown one-based, so index 0 appears as 1, formatted by toTextN with
    // width 2.
    _ui.labelNo.setText(ViewUtil.toTextN(channel.getIndex() + 1, 2));
    _ui.labelName.setText(channel.getName());
    _updateCurrentProgram(channel, null);
    _ui.labelType.setText(R.string.play_type_live);
    _ui.labelDuration.setText(R.string.play_type_live);
    _ui.labelCurrentTime.setText("--:--:--");
    _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    // Persisted so _playLastLive can resume this channel after the next setup.
    _appCtx.settings().putString("play.liveid", channel.getId());
    _appCtx.settings().putString("play.livename", channel.getName());

    showControllBar();
    // Listeners are notified at once, even when sleep has deferred the actual stream start by 500
    // ms.
    _playLiveListeners.call(channel);
    return playResultOK;
  }

  private void _setLogoImage(Bitmap bitmap) {
    _ui.lbLogo.setImageBitmap(bitmap);
  }

  /// 播放录播节目
  public int playRecordedProgram(RecordedProgram program) {
    // An empty URL or an unknown channel fails before the license check, so the current playback
    // keeps running in those cases.
    String url = program.getPlayUrl();
    if (url.isEmpty())
      return playResultFailed;

    String channelId = program.getChannelId();
    Channel channel = _appCtx.liveManager().getChannel(channelId);
    if (channel == null)
      return playResultFailed;

    // Repeating the recorded program already in play returns playResultSame.
    if (_playingType == ptRecorded && _lastPlayRecordedId.equals(program.getId()))
      return playResultSame;

    // The program name is passed so restriction markers in it can trigger the child lock.
    if (!_checkLicense(channel, program.getName(), false))
      return -1;

    ProductConfig appConfig = _appCtx.getProductConfig();
    JSONObject extraInfo = new JSONObject();

    if (!appConfig.getReferer().isEmpty()) {
      try {
        extraInfo.put("referer", appConfig.getReferer());
      }
      catch (JSONException e) {}
    }

    String streamer = program.getStreamer();

    final String finalUrl;
    TVUMLicense.AccountInfo ai = _appCtx.license().getCurrentAccountInfo();
    if (ai != null && !ai.isEmpty() && ai.cid_access_token != null && !ai.cid_access_token.isEmpty()) {
      finalUrl = url + "&__cross_domain_user=" + URLEncoder.encode(ai.cid_access_token);
    }
    else
      finalUrl = url;

    _playingType = ptRecorded;
    try {
      // Playback metadata travels as a nested JSON string under "extra", alongside the buffer
      // length and supported codec list.
      JSONObject ext = new JSONObject();
      ext.put("playPath", program.getPlayPath());
      ext.put("chanelId", channel.getId());
      ext.put("channelName", channel.getName());
      ext.put("vid", program.getId());
      extraInfo.put("extra", ext.toString());
      extraInfo.put("buffer_length", 30 * 1000); // 30seconds
      extraInfo.put("video_codecs", getSupportedVideoCodecList());
    }
    catch (JSONException ex) {}

    _playStat = new GrabP2PSPlayerBridge(finalUrl, program.getName(), this);
    addFile(finalUrl, streamer, extraInfo.toString(), 0, -1, -1, 0);
    resume();

    // The given program, not the channel's current one, fills the EPG labels with its neighbours.
    _updateCurrentProgram(channel, program);
    _ui.labelNo.setText(ViewUtil.toTextN(channel.getIndex() + 1, 2));
    _ui.labelName.setText(channel.getName());
    _ui.labelType.setText(R.string.play_type_recorded);
    _ui.labelDuration.setText("--:--");
    _ui.labelCurrentTime.setText("00:00");
    // Saved after playback starts; viewing history, the resume prompt and end-of-stream
    // auto-advance all read these fields.
    _lastPlayRecordedChannelId = channel.getId();
    _lastPlayRecordedChannelName = channel.getName();
    _lastPlayRecordedId = program.getId();
    _lastPlayRecordedName = program.getName();
    _lastPlayRecordedTime = program.getProgramTime();

    final String recordedId = _lastPlayRecordedId;
    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    ImageLoader.getInstance().loadImage(program.getLogoUrl() , new ImageLoadingListener()  {
      @Override
      public void onLoadingStarted(String imageUri, View view) {

      }
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

      }
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The logo is applied only if this program is still the recorded item in play when the
        // image arrives.
        if (_lastPlayRecordedId.equals(recordedId) && _playingType == ptRecorded)
          _setLogoImage(loadedImage);
      }
      @Override
      public void onLoadingCancelled(String imageUri, View view) {

      }
    });
    showControllBar();
    // Enables auto-advance to the next recorded program at end of stream; collected and history
    // callers turn it back off afterwards.
    _autoNext = true;

    _playRecordedProgramListeners.call(program);
    return playResultOK;
  }

  /// 播放已下载的节目
  public int playDownloaded(Download download) {
    // Repeating the downloaded item already in play, compared by VSID, returns playResultSame.
    if (_playingType == ptDownloaded && _lastPlayDownloadVsid.equals(download.getVSID()))
      return playResultSame;

    if (!_checkLicense(null, download.getName(), false))
      return -1;

    ProductConfig appConfig = _appCtx.getProductConfig();
    JSONObject extraInfo = new JSONObject();

    if (!appConfig.getReferer().isEmpty()) {
      try {
        extraInfo.put("referer", appConfig.getReferer());
      }
      catch (JSONException e) {}
    }

    // Stream host and URL come from the record play host, giving host + playPath +
    // ".json?type=vod", so the token parameter joins with "&".
    final String streamer = appConfig.getRecordPlayHost(false);
    final String url = appConfig.getRecordPlayHost(true) + download.getPlayPath() +".json?type=vod";

    final String finalUrl;
    TVUMLicense.AccountInfo ai = _appCtx.license().getCurrentAccountInfo();
    if (ai != null && !ai.isEmpty() && ai.cid_access_token != null && !ai.cid_access_token.isEmpty()) {
      finalUrl = url + "&__cross_domain_user=" + URLEncoder.encode(ai.cid_access_token);
    }
    else
      finalUrl = url;

    _playingType = ptDownloaded;
    try {
      JSONObject ext = new JSONObject();
      ext.put("playPath", download.getPlayPath());
      ext.put("vid", download.getVideoId());
      extraInfo.put("extra", ext.toString());
      extraInfo.put("vsid", download.getVSID());
      extraInfo.put("play_cache", "1");
      extraInfo.put("buffer_length", 30 * 1000); // 30seconds
      extraInfo.put("video_codecs", getSupportedVideoCodecList());
    }
    catch (JSONException ex) {}

    _playStat = new GrabP2PSPlayerBridge(finalUrl, download.getName(), this);
    addFile(finalUrl, streamer, extraInfo.toString(), 0, -1, -1, 0);
    resume();

    // Downloads have no channel, so all EPG labels are blanked first and the item name then goes
    // into the current-program label.
    _updateCurrentProgram(null, null);
    _ui.labelNo.setText("");
    _ui.labelName.setText("");
    _ui.labelEPGCurrent.setText(download.getName());
    _ui.labelCurrentTime.setText("");
    _ui.labelType.setText(R.string.play_type_downloaded);
    _ui.labelDuration.setText("--:--");
    _ui.labelCurrentTime.setText("00:00");
    _lastPlayDownloadVid = download.getVideoId();
    _lastPlayDownloadVsid = download.getVSID();
    _lastPlayDownloadName = download.getName();

    final String downloadVid = _lastPlayDownloadVid;
    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    ImageLoader.getInstance().loadImage(download.getThumbnailUrl() , new ImageLoadingListener()  {
      @Override
      public void onLoadingStarted(String imageUri, View view) {

      }
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

      }
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Matched by video id so a late thumbnail from an earlier download is not shown.
        if (_lastPlayDownloadVid.equals(downloadVid) && _playingType == ptDownloaded)
          PlayerView.this._setLogoImage(loadedImage);
      }
      @Override
      public void onLoadingCancelled(String imageUri, View view) {

      }
    });
    showControllBar();
    _playDownloadedListeners.call(download);
    return playResultOK;
  }

  public int playCollected(FavoriteProgram program) {
    Log.v(getClass().getSimpleName(), "playCollected: " + program);
    // Tries in order: the program by id in its channel, a recorded program with the same time and
    // name, live for a reserved program, then the duplicate vid.
    Channel channel = _appCtx.liveManager().findChannel(program.getChannelId(), program.getChannelName());
    if (channel != null) {
      RecordedProgram rp = channel.getProgram(program.getId());
      if (rp != null) {
        int rval = playRecordedProgram(rp);
        // Auto-advance is turned off after the call so collected items stop at their end.
        _autoNext = false;
        return rval;
      }
      rp = channel.findProgram(program.getProgramTime(), program.getName());
      if (rp != null && rp.recorded()) {
        int rval = playRecordedProgram(rp);
        _autoNext = false;
        return rval;
      }
      if (program instanceof ReservedProgram) {
        return playLive(channel);
      }
    }
    // When no channel match applies, the duplicate vid is the last way to play; the channel,
    // possibly null, is still passed for labels.
    String vid = program.getDupVid();
    if (vid == null || vid.isEmpty()) {
      _showError(R.string.failed_to_play_collected);
      return playResultFailed;
    }
    return playByVid(vid, program.getName(), program.getProgramTime(), channel);
  }

  public int playByVid(String vid, String name, long timecode, Channel channel) {
    // Builds the vod query URL from the vid on the record play host, the same form as
    // playDownloaded.
    String url = "/query/" + vid;
    url = _appCtx.liveManager().getProductConfig().getRecordPlayHost(true) + url + ".json?type=vod";

    if (url.isEmpty())
      return playResultFailed;

    // Vid playback shares the recorded state, so a vid equal to the current recorded id returns
    // playResultSame.
    if (_playingType == ptRecorded && _lastPlayRecordedId.equals(vid))
      return playResultSame;

    if (!_checkLicense(channel, name, false))
      return -1;

    ProductConfig appConfig = _appCtx.getProductConfig();
    JSONObject extraInfo = new JSONObject();

    if (!appConfig.getReferer().isEmpty()) {
      try {
        extraInfo.put("referer", appConfig.getReferer());
      }
      catch (JSONException e) {}
    }

    String streamer = appConfig.getRecordPlayHost(false);

    TVUMLicense.AccountInfo ai = _appCtx.license().getCurrentAccountInfo();
    if (ai != null && !ai.isEmpty() && ai.cid_access_token != null && !ai.cid_access_token.isEmpty()) {
      url += "&__cross_domain_user=" + URLEncoder.encode(ai.cid_access_token);
    }

    _playingType = ptRecorded;
    // A null channel leaves the channel id and name empty in both the extra metadata and the
    // history fields.
    String channelId = "", channelName = "";
    if (channel != null) {
      channelId = channel.getId();
      channelName = channel.getName();
    }
    try {
      JSONObject ext = new JSONObject();
      ext.put("playPath", "/query/" + vid);
      ext.put("chanelId", channelId);
      ext.put("channelName", channelName);
      ext.put("vid", vid);
      extraInfo.put("extra", ext.toString());
      extraInfo.put("buffer_length", 30 * 1000); // 30seconds
      extraInfo.put("video_codecs", getSupportedVideoCodecList());
    }
    catch (JSONException ex) {}

    _playStat = new GrabP2PSPlayerBridge(url, name, this);
    addFile(url, streamer, extraInfo.toString(), 0, -1, -1, 0);
    resume();

    _updateCurrentProgram(channel, null);
    if (channel != null) {
      _ui.labelNo.setText(ViewUtil.toTextN(channel.getIndex() + 1, 2));
      _ui.labelName.setText(channelName);
    }
    else {
      _ui.labelNo.setText("");
      _ui.labelName.setText("");
    }
    _ui.labelType.setText(R.string.play_type_recorded);
    _ui.labelDuration.setText("--:--");
    _ui.labelCurrentTime.setText("00:00");
    _ui.labelEPGCurrent.setText(name);
    // The timecode is in seconds here, hence the factor 1000, and is shown as hours and minutes in
    // the app time zone.
    _tzCal.setTimeInMillis(1000L * timecode);
    String s = ViewUtil.toTextN(_tzCal.get(Calendar.HOUR_OF_DAY), 2) + ":";
    s += ViewUtil.toTextN(_tzCal.get(Calendar.MINUTE), 2);
    _ui.labelEPGCurrentTime.setText(s);
    _ui.labelEPGNext.setText("");
    _ui.labelEPGPre.setText("");
    _ui.labelEPGPreTime.setText("");
    _ui.labelEPGNextTime.setText("");
    _lastPlayRecordedChannelId = channelId;
    _lastPlayRecordedChannelName = channelName;
    _lastPlayRecordedId = vid;
    _lastPlayRecordedName = name;
    _lastPlayRecordedTime = timecode;

    final String vidFinal = vid;
    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    // The thumbnail comes from the same query path with a thumbnail parameter.
    url = appConfig.getRecordPlayHost(true) + "/query/" + vid + ".jpg?type=vod&thumbnail=thumbnail_small.jpg";
    ImageLoader.getInstance().loadImage(url , new ImageLoadingListener()  {
      @Override
      public void onLoadingStarted(String imageUri, View view) {

      }
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

      }
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Applied only if this vid is still the recorded item in play.
        if (_lastPlayRecordedId.equals(vidFinal) && _playingType == ptRecorded)
          _setLogoImage(loadedImage);
      }
      @Override
      public void onLoadingCancelled(String imageUri, View view) {

      }
    });

    showControllBar();
    // Vid playback never auto-advances, since there may be no channel program list to follow.
    _autoNext = false;
    return playResultOK;
  }

  public int playViewingHistory(ViewingHistory viewingHistory) {
    Channel channel = null;

    // An empty channel id means a download-style entry with no channel to look up.
    if (!viewingHistory.getChannelId().isEmpty())
      channel = _appCtx.liveManager().findChannel(viewingHistory.getChannelId(), viewingHistory.getChannelName());
    // The license check runs before the lookups, so the current playback is cleared even when no
    // playable match is found.
    if (!_checkLicense(channel, viewingHistory.getName(), false))
      return -1;

    // 可以找到对应的录播频道的，则直接当作录播来处理
    if (channel != null) {
      // A matching program in the channel's list is played as a normal recorded program, without
      // auto-advance.
      RecordedProgram rp = channel.getProgram(viewingHistory.getId());
      if (rp != null) {
        int rval = playRecordedProgram(rp);
        _autoNext = false;
        return rval;
      }
    }

    // 尝试播放收藏中找到的，确保可播
    CollectedProgramManager cpm = _appCtx.collectedPrograms();
    // Next the collected list by id, then any collected entry whose duplicate vid equals the
    // history id; playCollected decides how each plays.
    FavoriteProgram fp = cpm.getFavorProgram(viewingHistory.getId());
    if (fp != null)
      return playCollected(fp);

    // 还找不到，那一律在收藏列表中查，直接给 dupvid 相同的
    int cc = cpm.getFavorProgramCount();
    for (int i = 0; i < cc; i++) {
      fp = cpm.getFavorProgram(i);
      if (viewingHistory.getId().equals(fp.getDupVid()))
        return playCollected(fp);
    }

    _showError(R.string.failed_to_play_history);
    return playResultFailed;
  }

  /// 是否支持调整进度
  private boolean _isSeekable() {
    // Seekable means something loaded and ready, and for live only when the stream offers time
    // shift.
    if (_playingType == ptNone)
      return false;
    if (!ready())
      return false;
    if (_playingType == ptLive && !hasTimeShiftMode())
      return false;
    return true;
  }

  private void _onPlayReady() {
    // Unchecked means playing, matching statusChanged.
    _ui.btnBigPlay.setChecked(false);
    _seekable = _isSeekable();

    if (_playStat != null)
      _playStat.loadOK();

    // try to restore last play position
    if (_playingType == ptRecorded || _playingType == ptDownloaded) {
      int dur = duration();
      ViewingHistory vh = null;
      boolean canSeek = false;

      if (_playingType == ptRecorded)
        vh = _appCtx.viewingHistory().getViewingHistory(_lastPlayRecordedId);
      else
        vh = _appCtx.viewingHistory().getViewingHistory(_lastPlayDownloadVid);

      // The prompt appears only for unfinished history past 10,000 ms; it blocks until answered or
      // timed out, and a timeout counts as no.
      if (vh != null && !vh.getEnded() && vh.getPosition() > 10000) {
        _askingSeek = true;
        canSeek = _ask(R.string.play_last_position_title, R.string.play_last_position, 10,false);
        _askingSeek = false;
      }
      if (canSeek) {
        int pos = vh.getPosition();

        if (_playStat != null)
          _playStat.seek(pos, 0);
        if (_playingType == ptDownloaded) // 本地的播放调用seekToKeyFrame，其它的则seek
          seekToKeyFrame(pos);
        else
          seek(pos);
      }
      // Forced save so a fresh entry exists at once, whatever the 30 s throttle says.
      _savePlayHistory(true);

      // Duration in minutes and seconds, e.g. 5,430,000 ms gives 90 and 30.
      int sec = dur / 1000;
      _ui.labelDuration.setText(ViewUtil.toTextN(sec / 60, 2) + ":" + ViewUtil.toTextN(sec % 60, 2));
      _enableSlider(true);
      _ui.sliderProgress.setMax(dur);
      _updateProgress(0);
    }
  }

  private void _savePlayHistory(boolean force) {
    // Skipped while the resume prompt is open.
    if (_askingSeek)
      return;
    int pos = currentPosition();
    // Throttled by movement, not time: last saved 60,000 and now 85,000 is skipped, 95,000 is
    // written. Seeking backward counts too because of abs.
    if (Math.abs(pos - _lastPlayHistoryPos) < 30000 && !force)
      return;
    _lastPlayHistoryPos = pos;
    int dur = duration();
    // No duration yet means nothing is stored, though the compared position has already been
    // updated.
    if (dur == 0)
      return;
    if (_playingType == ptRecorded) {
      _appCtx.viewingHistory().addViewingHistory(_lastPlayRecordedId, _lastPlayRecordedName,
          _lastPlayRecordedChannelId, _lastPlayRecordedChannelName, pos, dur, ended(), -1);
    }
    else if (_playingType == ptDownloaded) {
      // Downloads are stored with empty channel id and name.
      _appCtx.viewingHistory().addViewingHistory(_lastPlayDownloadVid, _lastPlayDownloadName,
          "", "", pos, dur, ended(), -1);
    }
  }

  private void _handleLoadError() {
    _showError(R.string.failed_to_load_video);
    clear();
  }

  /**
   * The one-element array lets the click handlers set the answer; reading it right after showModal
   * relies on showModal returning only once the dialog is dismissed, and anything but OK leaves
   * false.
   */
  public boolean _ask(int titleRes, int textRes, int timeout, boolean cancelable) {
    final boolean[] ret = new boolean[]{ false };
    final AskWidget asker = new AskWidget(getContext(), timeout, cancelable);
    asker.setTitle(titleRes);
    asker.setContent(textRes);
    asker.setOKHandler(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ret[0] = true;
        asker.dismiss();
      }
    });
    asker.setCancelHandler(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ret[0] = false;
        asker.dismiss();
      }
    });
    asker.showModal();
    return ret[0];
  }

  private void _handlePlayEof() {
    // The item is marked ended in history (forced save) and the big button shows the play state.
    if (_playStat != null)
      _playStat.playEnd();
    _savePlayHistory(true);
    _ui.btnBigPlay.setChecked(true);

    // Auto-advance walks forward from the finished program: past programs that were not recorded
    // are skipped, the first recorded one plays, and reaching the current or a future program, or
    // the list end, switches to live.
    if (_autoNext && _playingType == ptRecorded) {
      LiveManager lm = _appCtx.liveManager();
      Channel channel = lm.findChannel(_lastPlayRecordedChannelId, _lastPlayRecordedChannelName);
      if (channel != null) {
        RecordedProgram rp = channel.getProgram(_lastPlayRecordedId);
        // If the finished program is no longer in the channel's list, live is the fallback.
        if (rp == null) {
          playLive(channel);
          return;
        }
        for (;;) {
          rp = rp.getNext();
          if (rp == null) {
            playLive(channel);
            return;
          }
          if (rp.recorded())
            break;
          if (rp.current() || rp.future()) {
            playLive(channel);
            return;
          }
        }
        playRecordedProgram(rp);
      }
    }
  }

  private boolean maybeRestric(String name) {
    // Plain substring test against each marker, e.g. "Movie (R15)" matches "R15"; a null name is
    // never restricted.
    if (name == null)
      return false;

    for (int i = 0; i < restrictNames.length; i++) {
      if (name.contains(restrictNames[i]))
        return true;
    }
    return false;
  }

  /**
   * Live overload: no explicit name, so the channel's current program name is used for the
   * restriction test.
   */
  private boolean _checkLicense(Channel channel) {
    return _checkLicense(channel, null, false);
  }

  /**
   * 检查是否可以播放，不能播放的则可能弹出对话框询问，这里是同步的
   * @param channel
   * @param name 名称，一般不需要传进来，频道节目名为空时会自动从频道中取
   * @param try_others 只是检查，不终止当前的播放
   */
  private boolean _checkLicense(Channel channel, String name, boolean try_others) {
    // A real play attempt cancels delayed actions and clears the player before any check, so every
    // later failure leaves nothing playing.
    if (!try_others) {
      _delayPlayHandler.removeCallbacksAndMessages(null);
      clear();
    }

    TVUMLicense.AccountInfo ai = _appCtx.license().getCurrentAccountInfo();
    // Without an account holding customer info the login callback runs and play is refused.
    if (ai != null && ai.hasCustomerInfo()) {
      boolean valid;
      TVUMLicense.ProductInfo pi = ai.getCurrentProduct();
      valid = pi != null && pi.leftTime > 0 && pi.enabled;

      // An unconfirmed trial also requires login, even when the product is still valid.
      if (pi != null && pi.trial && !ai.confirmed) {
        if (_loginRequired != null)
          _loginRequired.run();
        return false;
      }

      // The subscription question is posted because _ask blocks; the method returns false at once,
      // and a second failure while the question is open does not queue another one.
      if (!valid) {
        if (_askingMakeSubscription)
          return false;
        _handler.post(new Runnable() {
          @Override
          public void run() {
            _askingMakeSubscription = true;
            if (_ask(R.string.play_need_subscription_title, R.string.play_need_subscription, 10, true)) {
              if (_makeSubscription != null)
                _makeSubscription.run();
            }
            _askingMakeSubscription = false;
          }
        });
        return false;
      }

      // The license-listener path stops here, before the child lock and single-play session, both
      // of which belong to an actual play.
      if (try_others)
        return valid;

      // Live calls pass no name, so the current program's name is used for the restriction test.
      if (name == null && channel != null) {
        RecordedProgram rp = channel.currentProgram();
        if (rp != null)
          name = rp.getName();
      }

      // A restricted channel or a marked program name shows the child-lock dialog when the lock is
      // required, and refuses this play.
      if ((channel != null && channel.isRestrict()) || maybeRestric(name)) {
        if (_appCtx.getChildLock().requireChildLock()) {
          new ChildLockWidget(getContext(), _appCtx).show();
          return false;
        }
      }

      _multiPlayStop = false;
      // Opens the single-play session, forcing it only on the first play or after a multi-session
      // stop, then lowers the force flag.
      _appCtx.license().startSinglePlay(_singleForcePlay);
      _singleForcePlay = false;
      return valid;
    }
    else {
      if (_loginRequired != null)
        _loginRequired.run();
      return false;
    }
  }

  private void _handleMultiPlay() {
    // Stops playback, then both a toast and an alert tell the user; the flags make the next play
    // force its session while blocking automatic restarts.
    clear();

    _showError(R.string.multiple_play_session);
    AlertWidget asker = new AlertWidget(getContext(), R.string.warning, R.string.multiple_play_session);
    asker.show();
    _singleForcePlay = true;
    _multiPlayStop = true;
  }

  private void _showError(int resId) {
    _appCtx.toast(resId, true);
  }

  private void _onClear() {
    // _playingType is set to ptNone before _updateProgress(0), which makes that call only zero the
    // bar.
    hideControlBar();
    _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    _ui.btnBigPlay.setChecked(false);
    _playingType = ptNone;
    _preSeeking = false;
    _touching = false;
    _seekable = false;
    _updateProgress(0);
    _enableSlider(false);
    _minTC = 0.;
    _maxTC = 0;
    // Ends the single-play session opened by the license check.
    _appCtx.license().stopSinglePlay();
    _lastPlayHistoryPos = 0;
    _delayPlayHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void release() {
    // Stats are stopped before the base release so the bridge never outlives the player.
    if (_playStat != null) {
      _playStat.stop();
      _playStat = null;
    }

    super.release();

    _dispatcher.removeCallbacksAndMessages(null);
    _playDownloadedListeners.removeHandler(-1);
    _playLiveListeners.removeHandler(-1);
    _playRecordedProgramListeners.removeHandler(-1);

    // A null context means setup never ran or release already ran, so there are no registrations
    // to undo.
    if (_appCtx == null)
      return;

    LiveManager lm = _appCtx.liveManager();

    // Each registration is removed and its id reset, so a later setup would register again.
    if (_channelListChangedId != -1) {
      lm.removeChannelsUpdatedListener(_channelListChangedId);
      _channelListChangedId = -1;
    }
    if (_curEPGChangedId != -1) {
      lm.removeEPGCurrentProgramChangedListener(_curEPGChangedId);
      _curEPGChangedId = -1;
    }
    if (_settingsChangeId != -1) {
      _appCtx.settings().removeUpdateListener(_settingsChangeId);
      _settingsChangeId = -1;
    }
    if (_singlePlayHandlerId != -1) {
      _appCtx.license().removeSinglePlayListener(_singlePlayHandlerId);
      _singlePlayHandlerId = -1;
    }
    if (_licenseChangeHandlerId != -1) {
      _appCtx.license().removeLicenseUpdateListener(_licenseChangeHandlerId);
      _licenseChangeHandlerId = -1;
    }
    _appCtx = null;
  }

  @Override
  public void clear() {
    // Order matters: stats first, then base clear and stop, then _onClear resets the overlay and
    // local state.
    if (_playStat != null) {
      _playStat.stop();
      _playStat = null;
    }

    super.clear();
    stop();
    _onClear();
  }

  /**
   * 播放上一次的直播频道
   */
  private void _playLastLive() {
    // Runs only when idle and not on a metered network, so it never interrupts playback nor starts
    // mobile data use unasked.
    if (_playingType != ptNone)
      return;
    if (_appCtx.isExpensiveNetwork())
      return;
    LiveManager lm = _appCtx.liveManager();
    Channel channel = null;

    // Channel choice: the saved id or name first, else the first free channel, else channel 0;
    // e.g. saved channel gone and list [pay, free, free] picks index 1.
    if (!_lastPlayLiveName.isEmpty() || !_lastPlayLiveId.isEmpty())
      channel = lm.findChannel(_lastPlayLiveId, _lastPlayLiveName);

    if (channel == null) {
      int cc = lm.getChannelCount();
      for (int i = 0; i < cc; i++) {
        Channel c = lm.getChannel(i);
        if (c.isFree()) {
          channel = c;
          break;
        }
      }
    }

    if (channel == null && lm.getChannelCount() != 0)
      channel = lm.getChannel(0);

    if (channel != null)
      playLive(channel);
  }

  private void _checkCurrentLiveExists() {
    if (_playingType != ptLive)
      return;
    // If the live channel disappeared after a list change, playback switches to the fallback
    // choice of _playLastLive.
    if (_appCtx.liveManager().findChannel(_lastPlayLiveId, _lastPlayLiveName) == null) {
      clear();
      _playLastLive();
    }
  }

  /**
   * 格式化节目播放的时间到如"12:00"
   */
  private String formatProgramTime(RecordedProgram program) {
    // Hour and minute come from the program itself, not from _tzCal.
    return ViewUtil.toTextN(program.getHour(), 2) + ":" + ViewUtil.toTextN(program.getMin(), 2);
  }

  private void _updateCurrentProgram(Channel channel, RecordedProgram program) {
    // Without an explicit program the channel's current one is used; if either is still missing
    // all six EPG labels are blanked, as in playDownloaded.
    if (program == null && channel != null)
      program = channel.currentProgram();

    if (program == null || channel == null) {
      _ui.labelEPGCurrent.setText("");
      _ui.labelEPGCurrentTime.setText("");
      _ui.labelEPGPre.setText("");
      _ui.labelEPGPreTime.setText("");
      _ui.labelEPGNext.setText("");
      _ui.labelEPGNextTime.setText("");
      return;
    }

    _ui.labelEPGCurrentTime.setText(formatProgramTime(program));
    _ui.labelEPGCurrent.setText(program.getName());

    // Neighbours come from the program's own links, so the labels show its previous and next
    // entries, blanked at either end of the list.
    RecordedProgram pre = program.getPre();
    if (pre != null) {
      _ui.labelEPGPreTime.setText(formatProgramTime(pre));
      _ui.labelEPGPre.setText(pre.getName());
    }
    else {
      _ui.labelEPGPreTime.setText("");
      _ui.labelEPGPre.setText("");
    }

    RecordedProgram next = program.getNext();
    if (next != null) {
      _ui.labelEPGNextTime.setText(formatProgramTime(next));
      _ui.labelEPGNext.setText(next.getName());
    }
    else {
      _ui.labelEPGNextTime.setText("");
      _ui.labelEPGNext.setText("");
    }
  }

  /**
   * 播放下一个通道
   * @param slideRight 是否向右滑 true为下一个，false为上一个
   * return bool 如果已经到底了，不处理，返回false
   */
  public boolean  playNextChannel(boolean slideRight) {
    if (_playingType != ptLive) {
      return false;
    }
    if (_lastPlayLiveId == null ||_lastPlayLiveId.isEmpty()) {
      return false;
    }
    Channel nextChannel;
    Channel channel = _appCtx.liveManager().getChannel(_lastPlayLiveId);
    if (channel == null) {
      return false;
    }
    // Index wraps at both ends: stepping left from 0 gives length - 1 and right from the last
    // gives 0, e.g. index 9 of 10 goes to 0.
    int currentIndex = channel.getIndex();

    int length = _appCtx.liveManager().getChannelCount();
    if (slideRight) {
      currentIndex++;
    }
    else {
      currentIndex--;
    }
    if (currentIndex < 0) {
      currentIndex = length -1;
    }
    else if (currentIndex >= length) {
      currentIndex = 0;
    }
    nextChannel = _appCtx.liveManager().getChannel(currentIndex);
    if (nextChannel == null) {
      return false;
    }
    // The next channel starts immediately, without the 500 ms deferral.
    playLive(nextChannel, false);
    return true;
  }
}
