/*
 * Runs the main TV screen: a full-screen PlayerView, a left menu made of a navigation bar and a
 * swappable fragment area, a splash while the app context finishes its startup jobs, and a login
 * dialog when no customer account exists. Keys reach dispatchKeyEvent first, which handles digit
 * channel entry, the menu key and D-pad control of the player while the menu is hidden, and then
 * onKeyDown, which hands them to the current fragment while the menu shows. Touch on the player is
 * sorted into taps, vertical swipes that change brightness or volume, and horizontal swipes that
 * step playback. Delayed work such as menu auto-hide, digit timeouts and focus logging goes
 * through one MainHandler. Listeners registered on AppContext services are tracked by id fields,
 * where -1 means none, and removed in onDestroy.
 */
package com.prilelix;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import b00li.analytics.Grab;
import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.tv.Channel;
import b00li.tv.ChannelCategory;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.tv.TVUMLicense;
import b00li.tv.ViewingHistory;
import b00li.update.Update;
import b00li.util.Logger;
import b00li.util.ResetableTime;

import com.prilelix.view.BaseFragment;
import com.prilelix.view.ChannelEPGFragment;
import com.prilelix.view.CollectedRecordFragment;
import com.prilelix.view.HistoryFragment;
import com.prilelix.view.NavigationBar;
import com.prilelix.view.PlayerView;
import com.prilelix.view.PurchaseFragment;
import com.prilelix.view.RegisterLoginDialog;
import com.prilelix.view.ReservedPromptView;
import com.prilelix.view.SettingsFragment;
import com.prilelix.widget.AlertWidget;
import com.prilelix.widget.SplashView;
import com.ellaro.R;

import java.lang.ref.WeakReference;
import java.util.Date;

public class MainUI extends Activity {
    static final String         TAG              = "MainUI";
    /**
     * A message code for the handler, not a delay; the delay itself is _autoHiddenMenuTime. It
     * must differ from the other codes handled in _handlerMessage (10000, 1234, 1235).
     */
    private final static int    MENU_HIDE_DELAY  = 10001;
    private ConstraintLayout    _ctlyLeft;
    private ConstraintLayout    _ctlyContainer;

    /**
     * Gesture state for processTouchEvent: 0 means undecided (treated as a tap on release), 1 a
     * vertical swipe for brightness or volume, 3 a horizontal swipe for stepping.
     */
    private int                 _lastPlayerAction;
    private int                 _lastPlayerDownX;
    private int                 _lastPlayerDownY;
    /**
     * Set on ACTION_DOWN and required before a move is classified into a gesture.
     */
    private boolean             _lastPlayerDown;

    private ProgressBar         _volumeBar, _luminanceBar;
    private TextView            _volumeText, _luminanceText;
    private View                _volumeInfo, _luminanceInfo;
    private View                _volumeImage;
    private View                _volumeMuteInfo;
    /**
     * Each listener id stays -1 until registration returns a real id. The -1 check keeps a second
     * registration from happening and keeps onDestroy from removing one that was never added.
     */
    private int                 _progressListenerId = -1;
    private int                 _reservedListenerId = -1;           //预约节目通知监听
    private int                 _channelsUpdatedListenerId = -1;
    private AlertWidget         _timeAlert;
    /**
     * Time of the last back press that showed the "press again" toast; 0 means none yet.
     */
    private long                _backStartAt;
    /**
     * Read from a dimension in _setupPlayer. Besides the menu width it sets the edge zones for
     * touch gestures, so it stays 0 until the player is set up.
     */
    private int                 _menuWidth;
    private FragmentManager     _fragmentManager;
    private FragmentTransaction _fragmentTransaction;
    private ChannelEPGFragment  _channelEPGFragment;
    /**
     * The fragment last passed to switchFragment. Code elsewhere compares it by identity with the
     * fragment fields to learn which page is open.
     */
    private BaseFragment        _currentFragment;
    private HistoryFragment     _historyFragment;
    private CollectedRecordFragment _favoriteFragment;
    private PurchaseFragment    _purchaseFragment;
    private SettingsFragment    _settingsFragment;
    /**
     * Public code that routes a handler message to _getFocusView.
     */
    public final static int     msgGetFocusView = 10000;            //调试View中使用
    private final int           msgDigitalKeys = 1234;
    private final int           msgHideDigitalKeys = 1235;         //隐藏输入的快速键
    private ReservedPromptView  rpv_view;
    private NavigationBar       _navigationBar;
    private PlayerView          _player;
    private SplashView          _splashView;
    private int                 _licenseChangeId = -1;
    private TextView            _digitalTextView;                 //显示输入的快速键
    /**
     * Digits typed on the remote, at most three before they are submitted as a channel number.
     */
    private StringBuilder       _digitalKeys = new StringBuilder();
    /**
     * Milliseconds the menu stays open with no key before it hides itself.
     */
    private int                 _autoHiddenMenuTime = 8 * 1000;
    private RegisterLoginDialog _loginDialog;
    private MainHandler         _handler;
    private AppContext          _appCtx;
    /**
     * Height of the strip at the bottom of the player where a tap only shows the controller and
     * never toggles the menu.
     */
    private int                 _playerBottomHeight;
    /**
     * Set by _setupPlayer so that its body runs once, whichever startup path calls it first.
     */
    private boolean             _playerHasSetup;
    /**
     * Volume fraction from 0 to 1 set by the last swipe step; -1 means no swipe yet, so the system
     * volume is read instead.
     */
    private float               _currentVolume = -1;
    /**
     * Fades the volume or brightness panel from opaque to clear; its end callback hides both
     * panels.
     */
    private AlphaAnimation      _hideAnimation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppContext is fetched from the application before anything else, since almost every
        // later step in this method uses _appCtx.
        _appCtx = ((PrileLixApplication)getApplication()).initApp(this);
        super.onCreate(savedInstanceState);
        // Starts an analytics session that onDestroy ends with appQuit.
        Grab.getInstance().beginAppSession();
        setContentView(R.layout.activity_sugoi_tv);
        _ctlyLeft = (ConstraintLayout) findViewById(R.id.ctly_left);
        _ctlyContainer = (ConstraintLayout) findViewById(R.id.ctly_container);
        _fragmentManager = getFragmentManager();
        _navigationBar =  findViewById(R.id.nvb_nav);
        _navigationBar.setupActivity(this);
        _splashView = (SplashView) findViewById(R.id.sv_first);
        // The splash shows the same job progress that later decides when the player is set up.
        _splashView.setJobProgess(_appCtx.jobProgress());
        rpv_view = (ReservedPromptView) findViewById(R.id.rpv_view);
        _digitalTextView = (TextView) findViewById(R.id.digital_keys);
        // The handler must exist before _initViewEvent, because switchFragment posts a sync
        // runnable to it when the EPG fragment is shown.
        _handler = new MainHandler(this);
        _initViewEvent();
        if (_channelsUpdatedListenerId == -1) {
            //频道更新监听
            _channelsUpdatedListenerId = _appCtx.liveManager().addChannelsUpdatedListener(
                    new IListener4<b00li.tv.Error, Boolean, Boolean, Boolean>() {
                        @Override
                        public void onListen(b00li.tv.Error err, Boolean updating, Boolean fromCache, Boolean changed) {
                            // Categories are rebuilt only after an update has finished and
                            // reported a change. Updates still in progress, or ones that changed
                            // nothing, leave the navigation bar as it is.
                            if (!updating && changed) {
                                _initNavigatorCategory(_appCtx.liveManager());
                            }
                        }
                    });
        }
        // Fills the categories once now with whatever channels the live manager already holds.
        _initNavigatorCategory(_appCtx.liveManager());
        _player = (PlayerView) findViewById(R.id.player);
        // Startup jobs report progress up to 100. Until then the player waits on a progress
        // listener; if they are already done it is set up at once.
        if (_appCtx.jobProgress().getProgress() != 100) {
            //准备数据(账户等)完成后，即可播放视频
            _progressListenerId = _appCtx.jobProgress().addProgressListener(new IListener4<Integer, Integer, String, b00li.tv.Error>() {
                @Override
                public void onListen(Integer jobId, Integer progress, String text, b00li.tv.Error err) {
                    // The id check, and the reset to -1 right after, make this block run only once
                    // even if 100 is reported again.
                    if (progress == 100 && _progressListenerId != -1) {
                        _appCtx.jobProgress().removeProgressListener(_progressListenerId);
                        _progressListenerId = -1;
                        if (_splashView != null) {
                            ((ViewGroup)(_splashView.getParent())).removeView(_splashView);
                            _splashView = null;
                            getWindow().setBackgroundDrawable(null);
                        }
                        // Both setup methods guard against a second run, so it is harmless that
                        // either this listener or the else branch may call them.
                        _setupPlayer();
                        _setupLogin();
                    }
                }
            });
        } else {
            _setupPlayer();
            _setupLogin();

        }
        //需要登录
        TVUMLicense.AccountInfo accountInfo = _appCtx.license().getCurrentAccountInfo();

        // With no account, or one without customer info, the login dialog opens 100 ms after
        // startup.
        if (accountInfo == null || !accountInfo.hasCustomerInfo()) {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRegisterLogin();
                    // Once showModal returns the account is read again; if it still lacks customer
                    // info, the activity finishes.
                    _loginDialog.showModal();
                    TVUMLicense.AccountInfo accountInfo = _appCtx.license().getCurrentAccountInfo();
                    if (accountInfo != null && accountInfo.hasCustomerInfo()) {
                        return;
                    }
                    finish();    //取消登录，程序退出
                }
            }, 100);      //启动后，延迟100ms，弹出登录框
        }
        // The app context starts only after the listeners above are in place.
        _appCtx.start();
        _getFocusView();
        _initVolume();
        Logger.log(Log.VERBOSE, "MainUi onCreate excute this:" + this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(Log.VERBOSE, "MainUi onStart excute this:" + this);
        // Registered once per activity and removed in onDestroy, so returning from the background
        // does not add duplicates.
        if (_reservedListenerId == -1) {
            _reservedListenerId = _appCtx.collectedPrograms().addReservedProgramNotifyListener(new IListener1<ReservedProgram>() {
                @Override
                public void onListen(ReservedProgram program) {
                    if( rpv_view == null)
                        return;
                    // New button handlers are set for each notification. Cancel returns focus to
                    // the view saved in _ctlyLeft's tag while the menu shows; Play does the same
                    // and then plays the program's channel.
                    rpv_view.setEventHandle(new ReservedPromptView.EventCallBack() {
                        @Override
                        public void onCancel() {
                            if (_menuShowing()) {
                                View view = (View) _ctlyLeft.getTag();
                                if (view != null) {
                                    view.requestFocus();
                                }
                            }
                        }

                        @Override
                        public void onPlay(ReservedProgram program) {
                            if (_menuShowing()) {
                                View view = (View) _ctlyLeft.getTag();
                                if (view != null) {
                                    view.requestFocus();
                                }
                            }
                            // The channel is looked up by id and name, and the result goes
                            // straight to playLive.
                            Channel channel = _appCtx.liveManager().findChannel(program.getChannelId(), program.getChannelName());
                            _player.playLive(channel);
                        }
                    });

                    //计算它开始时间与时区的时间差
                    rpv_view.setReservedProgram(program, _appCtx.liveManager().getTZOffset());
                    //设置返回焦点的View

                    View view = getCurrentFocus();
                    // The focused view is saved in _ctlyLeft's tag unless it is one of the
                    // prompt's own buttons, so the tag keeps pointing at a view that will still be
                    // there when focus is restored.
                    if (view != null && view.getId() != R.id.btn_prompt_watch && view.getId() != R.id.btn_prompt_cancel) {
                        Logger.log(Log.VERBOSE, "onStart setTag view width:" + view.getWidth() + ",height:" + view.getHeight()
                                + ",marginLeft:" + view.getLeft() + ",viewId=0x" + Integer.toHexString(view.getId()));
                        _ctlyLeft.setTag(view);
                    }
                    // The program is marked as notified before the prompt is shown.
                    program.setNotified();  //将预约的节目标记成已通知状态
                    rpv_view.showPrompt();  //弹出预约提示框
                }
            });
        }
    }

    private void _setupPlayer() {
        if (_playerHasSetup) return;
        _playerHasSetup = true;
        // These dimensions feed processTouchEvent and processToggleMenu, which only run on player
        // touches that this method wires up further down.
        _playerBottomHeight = getResources().getDimensionPixelOffset(R.dimen.player_header_ctly_height);
        _menuWidth = getResources().getDimensionPixelOffset(R.dimen.fragment_purchase_container_width);
        // Playback changes inside the player are passed to the EPG fragment, if it exists, so its
        // list tracks what is playing.
        _player.addPlayLiveListener(new IListener1<Channel>() {
            @Override
            public void onListen(Channel channel) {
                if (_channelEPGFragment != null) {
                    _channelEPGFragment.onPlayChannel(channel);
                }
            }
        });
        _player.addPlayRecordedProgramListener(new IListener1<RecordedProgram>() {
            @Override
            public void onListen(RecordedProgram record) {
                if (_channelEPGFragment != null) {
                    _channelEPGFragment.onPlayRecorded(record);
                }
            }
        });
        // The first callback opens the login dialog and the second switches the menu to the
        // purchase page.
        _player.setup(_appCtx, new Runnable() {
            @Override
            public void run() {
                showRegisterLogin();
            }
        }, new Runnable() {
            @Override
            public void run() {
                _showSubscription();
            }
        });
        // Returning true consumes every touch so that the later ACTION_MOVE and ACTION_UP events
        // of the gesture reach processTouchEvent.
        _player.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                processTouchEvent(event);
                return true;
            }
        });
    }

    private void _setupLogin() {
        // A non -1 id means the license listener is already registered.
        if (_licenseChangeId != -1) return;
        //注册/登录/变更
        _licenseChangeId = _appCtx.license().addLicenseUpdateListener(new IListener() {
            @Override
            public void onListen() {
                TVUMLicense.AccountInfo info = _appCtx.license().getCurrentAccountInfo();
                if (info == null || info.isEmpty()) {
                    showRegisterLogin();
                }
                ResetableTime serverTime = _appCtx.license().getServerTime();
                if(  !( serverTime == null || _navigationBar == null) ) {
                    if (serverTime.isValid()) {
                        _navigationBar.startUpdateTime(_appCtx.license().getServerTime());
                    }
                }
            }
        });
        // The clock starts now with the current server time, without waiting for the first update.
        _navigationBar.startUpdateTime(_appCtx.license().getServerTime());
    }

    /**
     * Returns false when the activity has no window; otherwise true only if a dialog exists and is
     * showing.
     */
    public boolean loginDialogShown() {
        if (getWindow() == null) return false;
        return _loginDialog != null && _loginDialog.isShowing();
    }

    /**
     * A new dialog is built only when none is showing, so repeated calls while it is open do
     * nothing.
     */
    public void showRegisterLogin() {
        if (getWindow() == null) return;
        if (!loginDialogShown()) {
            _loginDialog = new RegisterLoginDialog(this, _appCtx);
            _loginDialog.show();
        }
    }

    /**
     * True only while the menu is visible and the EPG page is the current fragment.
     */
    public boolean isChannelEPGShown() {
        if (!_menuShowing()) return false;
        return _currentFragment == _channelEPGFragment;
    }

    /**
     * Used as the player's subscription callback: it opens the purchase page in the menu.
     */
    public void _showSubscription() {
        switchFragment(_purchaseFragment);
    }

    /**
     * Forwards a locale change to each fragment that is currently added; fragments not added are
     * skipped.
     */
    public void onLanguageChange() {
        if (_channelEPGFragment != null && _channelEPGFragment.isAdded()) {
            _channelEPGFragment.onLocalChange();
        }
        if (_favoriteFragment != null && _favoriteFragment.isAdded()) {
            _favoriteFragment.onLocalChange();
        }
        if (_historyFragment != null && _historyFragment.isAdded()) {
            _historyFragment.onLocalChange();
        }
        if (_purchaseFragment != null && _purchaseFragment.isAdded()) {
            _purchaseFragment.onLocalChange();
        }
        if (_settingsFragment != null && _settingsFragment.isAdded()) {
            _settingsFragment.onLocalChange();
        }
    }
    /**
     * Saves leftView as the view to focus when the menu opens next, and focuses it now if the menu
     * is already open; null is ignored.
     */
    public void setCurrentFocusView(View leftView) {
        if (leftView != null) {
            _ctlyLeft.setTag(leftView);
            if (_menuShowing()) {
                leftView.requestFocus();
            }
        }
    }

    /**
     * The menu counts as shown only when the left panel is VISIBLE; hiding sets INVISIBLE, not
     * GONE.
     */
    private boolean _menuShowing() {
        if (_ctlyLeft != null) {
            return _ctlyLeft.getVisibility() == View.VISIBLE;
        }
        return false;
    }
    public void switchMenu() {
        if (_menuShowing()) {
            _showMenu(false);
        } else {
            _showMenu(true);
        }
    }
    private void _showMenu(boolean show) {
        // A shown menu hides by itself once no key has come for _autoHiddenMenuTime.
        _handler.removeMessages(MENU_HIDE_DELAY);
        if (show)
            _handler.sendEmptyMessageDelayed(MENU_HIDE_DELAY, _autoHiddenMenuTime);
        if (_ctlyLeft != null) {
            if (!show) {
                if (_ctlyLeft.getVisibility() == View.VISIBLE) {
                    Log.v(TAG, "hide menu");
                    // 记录输入焦点以便恢复
                    View view = getCurrentFocus();
                    // The current focus is saved in the panel's tag, skipping the reserved
                    // prompt's buttons, so reopening the menu returns focus there.
                    if (view != null && view.getId() != R.id.btn_prompt_watch && view.getId() != R.id.btn_prompt_cancel) {
                        Logger.log(Log.VERBOSE, "setTag view width:" + view.getWidth() + ",height:" + view.getHeight()
                                + ",marginLeft:" + view.getLeft() + ",viewId=0x" + Integer.toHexString(view.getId()));
                        _ctlyLeft.setTag(view);
                    }
                    // Playback paused by showMenuAndPause resumes when the menu closes.
                    if (_player.pausing()) {
                        _player.resume();
                    }
                }
                // Visibility is set, and the controller shown, even when the menu was already
                // hidden.
                _ctlyLeft.setVisibility(View.INVISIBLE);
                _player.showController();
            } else {
                if (_ctlyLeft.getVisibility() != View.VISIBLE) {
                    _ctlyLeft.setVisibility(View.VISIBLE);
                    Log.v(TAG, "show menu");
                    // The saved view from the tag is used for focus, or the navigation bar if
                    // nothing was saved.
                    View focus = (View) _ctlyLeft.getTag();
                    if (focus == null) {
                        focus = _navigationBar;
                    }
                    // On the EPG page the fragment moves focus to the playing item itself, so the
                    // saved view is not used.
                    if (_channelEPGFragment == _currentFragment) {
                        _channelEPGFragment.syncToCurrentPlay();
                    } else {
                        final View finalFocus = focus;
                        // Posted so the request runs after the visibility change; if the saved
                        // view refuses focus, the navigation bar takes it.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!finalFocus.requestFocus()) {
                                    _navigationBar.requestFocus();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public void doPlay(Channel channel) {
        if (_player != null) {
            int res = _player.playLive(channel);
            // The menu closes only when the player reports playResultSame.
            if (res == PlayerView.playResultSame) {
                _showMenu(false);
            }
        }
    }

    /**
     * A channel the live manager cannot find is ignored; nothing plays and the menu stays as it
     * is.
     */
    public void doPlay(String channelId, String channelName) {
        if (_player != null && _appCtx != null) {
            Channel channel = _appCtx.liveManager().findChannel(channelId, channelName);
            if (channel != null) {
                doPlay(channel);
            }
        }
    }

    /**
     * Same pattern as the live overload: a recorded program is played, and the menu closes only on
     * playResultSame.
     */
    public void doPlay(RecordedProgram record) {
        if (_player != null) {
            int res = _player.playRecordedProgram(record);
            if (res == PlayerView.playResultSame) {
                _showMenu(false);
            }
        }
    }

    public void doPlay(FavoriteProgram favorite) {
        if (_player != null) {
            int res = _player.playCollected(favorite);
            if (res == PlayerView.playResultSame) {
                _showMenu(false);
            }
        }
    }

    public void doPlay(ViewingHistory history) {
        if (_player != null) {
            int res = _player.playViewingHistory(history);
            if (res == PlayerView.playResultSame) {
                _showMenu(false);
            }
        }
    }

    /**
     * Returns the same object as getAppCtx.
     */
    public AppContext getAppContext() {
        return _appCtx;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs after dispatchKeyEvent passes a key on. Back is handled in this order: close the
     * reserved prompt, then the menu, then the double-press exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( KeyEvent.KEYCODE_BACK == keyCode ) {
            if (rpv_view.isShown()) {
                rpv_view.setVisibility(View.GONE);
                return true;
            }
            if (_menuShowing()) {
                if (_currentFragment == _channelEPGFragment) {
                    // On the EPG page a back press may only move the list back to what is playing;
                    // the menu hides only when syncToCurrentPlay returns false.
                    if (_channelEPGFragment.syncToCurrentPlay() ) {
                        return true;
                    }
                }
                _showMenu(false);
                return true;
            } else {
                // Example: a first press at time t stores t and shows the toast; a second at
                // t+1500 ms is under 2000 and finishes; one at t+2500 ms stores the new time and
                // shows the toast again. The non-zero check keeps the very first press from
                // counting.
                if ((System.currentTimeMillis() - _backStartAt) < 2 * 1000 && _backStartAt != 0) {
                    finish();
                } else {
                    _backStartAt = System.currentTimeMillis();
                    _appCtx.toast(R.string.twice_back_quit, false);
                }
            }
            return  true;
        } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {            //向右的快捷键
            // If the current fragment does not hold focus, right moves focus into it and its
            // answer decides whether the key is consumed.
            if (_currentFragment != null && !_currentFragment.isCurrentFocused()) {
                return _currentFragment.onFirstFocus();
            }
        }

        if( _menuShowing()) {
            //监听左侧菜单焦点，若左侧菜单中nav item Selected则传递KEYCODE_DPAD_RIGHT给上面函数处理
            if( KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                // With a navigation item focused, right restores the fragment's saved view state.
                if (_navigationBar.isNavigatorItemFocus()) {
                    /*恢复之前的焦点,并不要捕捉快捷键*/
                    return _currentFragment.onRestoreViewState();
                }
            }
            // While the menu shows, every other key goes to the current fragment and its result is
            // returned in place of the default handling.
            return _currentFragment.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: keys 1 and 2 show "12" and start a one-second wait; a third key 5 makes "125" and
     * submits at once.
     */
    private void _handleDigitalKey(int key) {
        _digitalKeys.appendCodePoint('0' + key);
        _digitalTextView.setVisibility(View.VISIBLE);
        _digitalTextView.setText(_digitalKeys.toString());
        // Three digits submit at once; fewer cancel both pending timers and start the one-second
        // wait again.
        if (_digitalKeys.length() >= 3) {
            _handleMsgDigitalKeys();
        } else {
            _handler.removeMessages(msgDigitalKeys);
            _handler.removeMessages(msgHideDigitalKeys);
            _handler.sendEmptyMessageDelayed(msgDigitalKeys, 1000);
        }
    }

    /**
     * Submits the typed digits as a 1-based channel number. For example, "7" becomes index 6 and
     * plays if fewer than seven channels do not exist, while "0" gives -1 and plays nothing. The
     * buffer is cleared either way, and the display hides after 3 s.
     */
    private void _handleMsgDigitalKeys() {
        _handler.removeMessages(msgDigitalKeys);
        _handler.removeMessages(msgHideDigitalKeys);
        String sKeys = _digitalKeys.toString();
        // An empty buffer returns after both timers are cleared, so nothing further is scheduled.
        if (sKeys.isEmpty()) return;
        int channels = _appCtx.liveManager().getChannelCount();
        // The buffer never holds more than three digits, so parseInt cannot overflow here.
        int index = Integer.parseInt(sKeys) -1;
        if (index >= 0 && index < channels) {       //数字在频道范围内
            _player.playLive(_appCtx.liveManager().getChannel(index));
        }
        //清空快捷键
        _digitalKeys = new StringBuilder();
        _handler.sendEmptyMessageDelayed(msgHideDigitalKeys, 3000);
    }

    private void _handleHideDigitalKeys() {
        _digitalTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Any key event, down or up, restarts the auto-hide timer while the menu is open.
        if (_menuShowing())
            _showMenu(true);
        // Digits count only on key down, only while the login dialog is closed, and never when an
        // EditText has focus, so typing into fields still works.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && event.getAction() == KeyEvent.ACTION_DOWN && !loginDialogShown()) {
            if (!(getCurrentFocus() instanceof EditText)) {
                _handleDigitalKey(keyCode - KeyEvent.KEYCODE_0);
                return true;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (_digitalKeys != null && _digitalKeys.length() != 0) {
                _handleMsgDigitalKeys();
                return true;
            }
        }
        switch (event.getKeyCode()) {
            // The menu toggle is posted and runs only on key down, but both down and up are
            // consumed.
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchMenu();
                        }
                    });
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With the menu hidden and no login dialog, these keys go to the player and are
                // consumed. With the menu shown they fall through to the default dispatch and so
                // reach onKeyDown.
                if (!_menuShowing() && !loginDialogShown()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        _player.onKeyDown(keyCode, event);
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            // Center or Enter opens the menu, pausing first where showMenuAndPause
                            // allows it.
                            showMenuAndPause();
                        } else {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                // Up and down change channel, with down passing true. When
                                // playNextChannel returns false the menu opens.
                                if (!_player.playNextChannel(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                                    _showMenu(true);
                                }
                            }
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        _player.onKeyUp(keyCode, event);
                    }
                    return true;
                }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only non-live content, or live in time-shift mode, pauses; plain live playback and an idle
     * player keep running while the menu opens.
     */
    private void showMenuAndPause() {
        int playingType = _player.getPlayingType();
        if (playingType != PlayerView.ptNone && (playingType != PlayerView.ptLive || _player.inTimeShiftMode())) {
            _player.pause();
            _player.showController();
        }
        _showMenu(true);
    }

    /**
     * The fragment replaces whatever is in the container, and _currentFragment changes at once.
     * Because commit runs later, the EPG sync is posted rather than called directly.
     */
    public void switchFragment(BaseFragment fragment) {
        if (_fragmentManager != null) {
            _fragmentTransaction = _fragmentManager.beginTransaction();
            _fragmentTransaction.replace(R.id.ctly_container, fragment);
            _fragmentTransaction.commit();
            _currentFragment = fragment;
            if( fragment == _channelEPGFragment) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _channelEPGFragment.syncToCurrentPlay();
                    }
                });
            }
        } else {
            Logger.log(Log.ERROR, "Activity must initialize FragmentTransaction");
        }
    }

    public AppContext getAppCtx() {
        return _appCtx;
    }

    /**
     * Touches that no view consumes only bring up the player controller.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_player == null) {
            return super.onTouchEvent(event);
        }
        _player.showController();
        return super.onTouchEvent(event);
    }

    private void processTouchEvent(MotionEvent event) {
        if (_player == null) return;

        int x = (int)event.getX();
        int y = (int)event.getY();
        // A press records the starting point and resets the gesture to undecided, then waits for
        // moves.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _lastPlayerDownX = x;
            _lastPlayerDownY = y;
            _lastPlayerDown = true;
            _lastPlayerAction = 0;      //initialize as toggle controller
            return;
        }
        if (_lastPlayerDown && event.getAction() == MotionEvent.ACTION_MOVE) {
            if (_lastPlayerAction == 0) {         // not decided a action
                int xOff = Math.abs(x - _lastPlayerDownX);
                int yOff = Math.abs(y - _lastPlayerDownY);
                // The gesture is chosen once either axis passes 50 px, with a zero offset replaced
                // by 1 to avoid dividing by zero. For example, x 10 and y 60 gives a ratio of 6, a
                // vertical swipe; x 80 and y 20 gives 0.25, a horizontal one; x 60 and y 60 gives
                // 1 and stays undecided.
                if (xOff > 50 || yOff > 50) {       //move > 50 pixels
                    float offY = yOff == 0 ? 1 : yOff;
                    float offX = xOff == 0 ? 1 : xOff;
                    float ratio = offY / offX;
                    if (ratio > 2) {
                        _lastPlayerAction = 1;    //adjust luminance or volume
                    } else if (ratio < 0.5) {
                        _lastPlayerAction = 3;    //fast forward or backtype
                    }
                       // The origin moves to the current point whether or not a gesture was
                       // chosen, so an undecided swipe is tested again from here.
                       _lastPlayerDownX = x;
                       _lastPlayerDownY = y;
                }
            }
        }
        // A positive yOff means the finger moved up. A swipe within _menuWidth of the left edge
        // changes brightness, one near the right edge changes volume, and one in the middle does
        // nothing. Resetting the origin Y after each step keeps the changes incremental.
        if (event.getAction() == MotionEvent.ACTION_MOVE && _lastPlayerAction == 1) {
            int yOff = _lastPlayerDownY - y;
            if (_lastPlayerDownX < _menuWidth) {  //in portait adjust luminance
                _updateLuminance(yOff);
                _lastPlayerDownY = y;
            } else if (_lastPlayerDownX > getResources().getDisplayMetrics().widthPixels - _menuWidth) {   // in portait adjust volume
                _updateVolume(yOff);
                _lastPlayerDownY = y;
            }
        }
        // Releasing with no gesture is a tap. A horizontal swipe with the menu hidden steps
        // forward if it ended right of the point where it was classified, and backward otherwise.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (_lastPlayerAction == 0) {
                processToggleMenu(event);
            } else if (_lastPlayerAction == 3 && !_menuShowing()) {
                int xOff = x - _lastPlayerDownX;
                _player.fastStep(xOff > 0);
            }
        }
    }

    /**
     * Finds the brightness and volume panels and hides them. The one fade animation is shared by
     * both panels.
     */
    private void _initVolume() {
        _luminanceInfo= findViewById(R.id.luminanceInfo);
        _luminanceBar = (ProgressBar)_luminanceInfo.findViewById(R.id.luminance_progress);
        _luminanceInfo.setVisibility(View.INVISIBLE);
        _luminanceText= (TextView) _luminanceInfo.findViewById(R.id.luminance_progress_text);
        _volumeInfo   = findViewById(R.id.volumeInfo);
        _volumeInfo.setVisibility(View.INVISIBLE);
        _volumeText   = (TextView) _volumeInfo.findViewById(R.id.volume_progress_text);
        _volumeImage  = _volumeInfo.findViewById(R.id.volume_image);
        _volumeMuteInfo= _volumeInfo.findViewById(R.id.volumeMuteInfo);
        _volumeMuteInfo.setVisibility(View.INVISIBLE);
        _volumeBar     = (ProgressBar)_volumeInfo.findViewById(R.id.volume_progress);
        _hideAnimation = new AlphaAnimation(1f, 0f);
        _hideAnimation.setDuration(1000);
        _hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _hideAllInfo(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Clears any animation on both panels and hides them. Cancelling the fade is optional because
     * the fade's own end callback also calls this method.
     */
    private void _hideAllInfo(boolean cancelAnimation) {
        _luminanceInfo.setAnimation(null);
        _volumeInfo.setAnimation(null);
        if (cancelAnimation) {
            _hideAnimation.cancel();
        }
        _luminanceInfo.setVisibility(View.INVISIBLE);
        _volumeInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns a swipe of off pixels into a volume change measured as a fraction of the bar height.
     * For example, with a bar of 300 px and off = 60, a level of 0.5 becomes 0.7; with a maximum
     * of 15 that sets volume 10 and shows 10.
     */
    private void _updateVolume(int off) {
        AudioManager ams = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = ams.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentVolume;
        // During a drag the cached fraction is used rather than the integer system volume, so
        // small steps that truncate to the same level still add up.
        if (_currentVolume >= 0 && off != 0) {
            currentVolume = _currentVolume;
        } else {
            currentVolume = (float)ams.getStreamVolume(AudioManager.STREAM_MUSIC ) / max;
        }
        float pct = (float)off / (float)_volumeBar.getHeight();
        currentVolume += pct;
        // Values under 0.01 snap to 0, which counts as mute below; anything above 1 is clamped to
        // 1.
        if (currentVolume < 0.01f) currentVolume = 0;
        if (currentVolume > 1) currentVolume = 1;
        int newVolume = (int)(currentVolume * max);

        try {
            // If the audio service throws a SecurityException it is printed, and the panel still
            // shows the new value.
            ams.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        } catch (SecurityException se) {
            se.printStackTrace();
        }

        _hideAllInfo(false);
        _currentVolume = currentVolume;
        // The bar always uses a 0 to 15 scale, whatever the stream's real maximum is.
        _volumeBar.setProgress((int)(currentVolume * 15));
        _volumeText.setText("" + _volumeBar.getProgress());
        if (currentVolume == 0) {
            _volumeMuteInfo.setVisibility(View.VISIBLE);
            _volumeImage.setVisibility(View.INVISIBLE);
        } else {
            _volumeImage.setVisibility(View.VISIBLE);
            _volumeMuteInfo.setVisibility(View.INVISIBLE);
        }
        _volumeInfo.setVisibility(View.VISIBLE);
        _volumeInfo.startAnimation(_hideAnimation);
    }

    /**
     * Changes this window's brightness by off as a fraction of the bar height. If the window has
     * no value of its own (0 or less), it starts from the system setting, 0 to 255, divided by
     * 255. For example, 128 gives 0.502; off = 30 on a 300 px bar adds 0.1, giving 0.602 and
     * progress 9.
     */
    private void _updateLuminance( int off) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        float pct = (float)off / (float)_luminanceBar.getHeight();
        float currentLuminance = lp.screenBrightness;
        if (currentLuminance <= 0) {
            currentLuminance = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) / 255f;
        }
        currentLuminance += pct;
        // The floor is 0.01, not 0, since a value of 0 or less would be read as "not set" on the
        // next step and replaced by the system setting.
        if (currentLuminance < 0.01f) currentLuminance = 0.01f;
        if (currentLuminance > 1) currentLuminance = 1;
        lp.screenBrightness = currentLuminance;

        _luminanceBar.setProgress((int)(currentLuminance * 15));
        _hideAllInfo(false);
        _luminanceText.setText("" + _luminanceBar.getProgress());
        _luminanceInfo.setVisibility(View.VISIBLE);
        // The edited attributes take effect only once they are set back on the window.
        window.setAttributes(lp);
        _luminanceInfo.startAnimation(_hideAnimation);
    }

    /**
     * Uses raw screen coordinates. Taps in the bottom strip only show the controller. Example with
     * a 1920 px player and a 600 px menu: while hidden, a tap at x 200 (under 300) or x 1700 (over
     * 1620) opens the menu, and a tap at x 900 shows the controller; while shown, only a tap past
     * 1620 closes it.
     */
    private void processToggleMenu(MotionEvent event) {
        boolean shown = _menuShowing();
        if (event.getRawY() < _player.getHeight() - _playerBottomHeight) {
            if (shown) {
                if (event.getRawX() > _player.getWidth() - _menuWidth / 2) {
                    _showMenu(false);
                    return;
                }
            } else {
                if ((event.getRawX() < _menuWidth / 2 || event.getRawX() > _player.getWidth() - _menuWidth / 2)) {
                    _showMenu(true);
                    return;
                }
            }
        }
        _player.showController();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Routes each handler message code to its action; unknown codes are ignored.
     */
    private void _handlerMessage(Message msg) {
        switch (msg.what) {
            case msgDigitalKeys:
                _handleMsgDigitalKeys();
                break;
            case msgHideDigitalKeys:
                _handleHideDigitalKeys();
                break;
            case MENU_HIDE_DELAY:
                _showMenu(false);
                break;
            case msgGetFocusView:
                _getFocusView();
                break;
        }
    }

    /**
     * Creates each of the five menu pages once and reuses them for the life of the activity. It
     * then wires clicks from the EPG list and the navigation bar, and shows the EPG page first.
     */
    private void _initViewEvent() {
        _channelEPGFragment  = new ChannelEPGFragment();
        _favoriteFragment    = new CollectedRecordFragment();
        _historyFragment     = new HistoryFragment();
        _purchaseFragment    = new PurchaseFragment();
        _settingsFragment    = new SettingsFragment();

        _channelEPGFragment.setOnChannelItemClickListener(new ChannelEPGFragment.OnChannelItemClickListener() {
            //点击频道时，播放，完成后显示播放器底部菜单
            @Override
            public void onItemClick(Channel item) {
                // A channel click plays it; the menu closes only on playResultSame.
                int result = _player.playLive(item);
                if (result == PlayerView.playResultSame) {
                    _showMenu(false);
                }
            }
        });
        _channelEPGFragment.setOnEPGItemClickListener(new ChannelEPGFragment.OnEPGItemClickListener() {
            @Override
            public void onItemClick(RecordedProgram item) {
                int result = _player.playRecordedProgram(item);
                if (result == PlayerView.playResultSame) {
                    _showMenu(false);
                }
            }
        });

        _navigationBar.setOnNavItemClickListener(new NavigationBar.OnCategoryItemClickEvent() {
            @Override
            public void onClick(final ChannelCategory channelCategory) {
                // A category click moves to the EPG page if needed. selectCategory is posted so it
                // runs after the sync that switchFragment posts, since the handler runs posts in
                // order.
                if (_currentFragment != _channelEPGFragment) {
                    switchFragment(_channelEPGFragment);
                }
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _channelEPGFragment.selectCategory(channelCategory);
                    }
                });
            }
        });

        switchFragment(_channelEPGFragment);
        _navigationBar.setOnFavoriteItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_currentFragment != _favoriteFragment) {
                    switchFragment(_favoriteFragment);
                }
                // Each click tells the fragment which navigation item to return focus to, even
                // when the page was already open.
                _currentFragment.setLeftFocusView(_navigationBar.getFavoriteItemView());
            }
        });

        _navigationBar.setOnHistoryItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_currentFragment != _historyFragment) {
                    switchFragment(_historyFragment);
                }
                _currentFragment.setLeftFocusView(_navigationBar.getHistoryItemView());
            }
        });

        _navigationBar.setOnVIPItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_currentFragment != _purchaseFragment) {
                    switchFragment(_purchaseFragment);
                }
            }
        });

        _navigationBar.setOnSettingsItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_currentFragment != _settingsFragment) {
                    switchFragment(_settingsFragment);
                }
            }
        });

        // Starting a diagnosis from settings pauses playback only if something is playing.
        _settingsFragment.onBeginDiagnose = new Runnable() {
            @Override
            public void run() {
                if (_player != null && _player.playing()) {
                    _player.pause();
                }
            }
        };
    }

    private void _initNavigatorCategory(LiveManager liveManager) {
        if (_navigationBar == null) return;
        _navigationBar.setDataSource(liveManager, -1, -1);
    }

    /**
     * Checks the navigation item for the channel's category, but only while the EPG page is
     * current and both arguments exist.
     */
    public void selectionNavCategory(Channel channel) {
        if (channel == null || _navigationBar==null || _channelEPGFragment != _currentFragment) {
            return;
        }
        int index = channel.getChannelCategoryIndex();
        //选中的Item
        _navigationBar.checkNavItem(index);
    }

    /*设置category navi item 的焦点*/
    public void setNavCategoryFocus() {
        if (_navigationBar != null) {
            _navigationBar.restoreActivateItemFocus();
        }
    }

    /**
     * Logs the focused view 500 ms from now, and only logs it; msgGetFocusView messages still
     * queued are dropped first.
     */
    private void _getFocusView() {
        _handler.removeMessages(msgGetFocusView);

        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getCurrentFocus();
                if (view != null) {
                    Logger.log(Log.VERBOSE, "focus view width:" + view.getWidth() + ",height:" + view.getHeight()
                            + ",marginLeft:" + view.getLeft() + ",viewId=0x" + Integer.toHexString(view.getId()));
                } else {
                    Logger.log(Log.VERBOSE, "current focus view is null");
                }
            }
        }, 500);
    }

    /*当应用失去焦点时暂停，在请求过程中得到焦点（如等待登录）继续播放*/
    private boolean _paused = false;

    @Override
    protected void onPause() {
        // Pausing clears every queued message and runnable, including the menu and digit timers, a
        // login prompt not yet run and the update check.
        _paused = true;
        _appCtx.pause();
        if (_player != null) {
            _player.pause();
        }

        _handler.removeCallbacksAndMessages(null);
        super.onPause();

        Logger.log(Log.VERBOSE, "MainUi onPause excute this:");
    }

    // 取得App所有者的签名字符串。
    private String getPackageSignature() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < pi.signatures.length; i++) {
                builder.append(pi.signatures[i].hashCode()).append(',');
            }
            return builder.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        _appCtx.resume();
        // Coming back from a pause with a token refreshes the license first. The player resumes
        // whether the refresh succeeds or fails, and at once without a token.
        if (_paused) {
            _paused = false;
            TVUMLicense.AccountInfo info = _appCtx.license().getCurrentAccountInfo();
            if (info != null && info.hasCustomerTokenInfo()) {
                _appCtx.license().updateCurrentLicenseInfo(new TVUMLicense.IOnLogin() {
                    @Override
                    public void onError(String errCode, String errMsg) {
                        _appCtx.toast("Update License Error! code=" + errCode + ", msg=" + errMsg, true);
                        if (_player != null && _player.pausing()) {
                            _player.resume();
                        }
                    }

                    @Override
                    public void onLogin(TVUMLicense.AccountInfo accountInfo) {
                        if (_player != null && _player.pausing()) {
                            _player.resume();
                        }
                    }
                });
            } else if (_player != null && _player.pausing()) {
                _player.resume();
            }
        } else {
            // Without a prior pause the player resumes directly.
            if (_player != null) _player.resume();
        }

        Logger.log(Log.VERBOSE, "MainUi onResume excute this:");

        // The update check runs 5 s after resuming; pausing before then drops it.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _processUpdate();
            }
        }, 5 * 1000);
        checkTime();
    }

    /**
     * True when the device clock is past a fixed millisecond cutoff; any earlier time is treated
     * as an unset clock.
     */
    private static boolean isValidDateTime() {
        Date date = new Date();
        return !(date.getTime() <= 1627835308000L);
    }

    /**
     * A valid clock hides any alert already shown. Otherwise it checks again after 5 s and shows
     * an alert whose click opens the system date settings; that alert is built once and reused.
     */
    private void checkTime() {
        if (isValidDateTime()) {
            if (_timeAlert != null) {
                _timeAlert.hide();
            }
            return;
        }
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isValidDateTime()) return;
                if (_timeAlert == null) {
                    _timeAlert = new AlertWidget(MainUI.this, R.string.invalid_datetime, R.string.invalid_datetime_desc);
                    _timeAlert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                        }
                    });
                }
                _timeAlert.show();
            }
        }, 5000);
    }

    /**
     * No update means nothing is done. A downloaded, forced update shows a non-cancelable alert
     * that installs on click. A downloaded, optional update asks through the player and installs
     * if the answer is true. An update not yet downloaded starts the download unless the network
     * is marked expensive.
     */
    private void _processUpdate() {
        final Update upd = _appCtx.update();
        if (upd.needUpdate()) {
            if (upd.getReady()) {
                if (upd.needForceUpdate()) {
                    _appCtx.toast(R.string.app_update_msg, true);
                    AlertWidget alertWidget = new AlertWidget(this, R.string.update_title, R.string.update_content);
                    alertWidget.setCancelable(false);
                    alertWidget.setCanceledOnTouchOutside(false);
                    alertWidget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            upd.checkAndInstallUpdate();
                        }
                    });
                    alertWidget.show();
                    return;
                }
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The boolean from _ask decides whether to install.
                        if (_player._ask(R.string.update_title, R.string.update_content, 0, true)) {
                            upd.checkAndInstallUpdate();
                        }
                    }
                });
                return;
            }
            if (_appCtx.isExpensiveNetwork()) {
                return;
            }
            upd.start();
        }
    }

    @Override
    protected void onStop() {
        // Playback stops fully here, not just pauses; the player is only released in onDestroy.
        super.onStop();
        if (_player != null) {
            _player.stop();
        }
        _getFocusView();

        Logger.log(Log.VERBOSE, "MainUi onStop excute this:" + this);
    }

    @Override
    protected void onDestroy() {
        // Each listener registered above is removed by its id and the id reset to -1. The player
        // is released last, just before the framework's own teardown.
        _appCtx.getChildLock().clearValidateSession();      //解锁
        _handler.removeCallbacksAndMessages(null);
        if (_progressListenerId != -1) {
            _appCtx.jobProgress().removeProgressListener(_progressListenerId);
            _progressListenerId = -1;
        }
        if (_licenseChangeId != -1) {
            _appCtx.license().removeLicenseUpdateListener(_licenseChangeId);
            _licenseChangeId = -1;
        }
        if (_reservedListenerId != -1) {
            _appCtx.collectedPrograms().removeReservedProgramNotifyListener(_reservedListenerId);
            _reservedListenerId = -1;
        }
        Grab.getInstance().appQuit();
        if (_channelsUpdatedListenerId != -1) {
            _appCtx.liveManager().removeChannelsUpdatedListener(_channelsUpdatedListenerId);
            _channelsUpdatedListenerId = -1;
        }

        Logger.log(Log.VERBOSE, "MainUi onDestroy excute this:" + this);
        if (_player != null) _player.release();
        super.onDestroy();
    }

    /**
     * Holds the activity through a WeakReference and forwards every message to _handlerMessage.
     * Runnables posted with post or postDelayed run on their own and do not pass through
     * handleMessage.
     */
    public class MainHandler extends Handler {
        private final WeakReference<MainUI> _ctx;
        public MainHandler(MainUI ctx) {
            _ctx = new WeakReference<>(ctx);
        }
        @Override
        public void handleMessage(Message msg) {
            _ctx.get()._handlerMessage(msg);
        }
    }
}
