/*
 * Builds and owns the app's shared services in the constructor: settings, child lock, the P2P
 * service manager, the license, local and cloud managers for programs, channels and history, the
 * live TV manager, analytics and the update checker. start() waits for the P2P service to become
 * ready and then runs _doStart(), which wires the license, live manager and job-progress listeners
 * together. pause(), resume() and destroy() then stop, restart or release those services, guarded
 * by the _destroy, _started, _paused and _realStarted flags. It also offers network and device
 * checks, browser launching and a single reused custom toast.
 */
package com.prilelix;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import b00li.analytics.Grab;
import b00li.bug.BugReport;
import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.tv.ChildLock;
import b00li.tv.CloudChannelManager;
import b00li.tv.CloudHistoryManager;
import b00li.tv.CloudVodManager;
import b00li.tv.CollectedChannelManager;
import b00li.tv.CollectedProgramManager;
import b00li.tv.JobProgress;
import b00li.tv.LanguageText;
import b00li.tv.LiveManager;
import b00li.tv.ProductConfig;
import b00li.tv.TVUMLicense;
import b00li.tv.ViewingHistoryManager;
import b00li.update.Update;
import b00li.util.BackgroundTask;
import b00li.util.LocaleManager;
import b00li.util.Logger;
import b00li.util.ResetableTime;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.ellaro.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import welbetor.Interfaces;
import welbetor.P2PSMgr;

public class AppContext {
	private Context																			_ctx;
	private boolean																			_destroy;
	/**
	 * Set by the first start(); later calls only begin a new analytics session.
	 */
	private boolean																			_started;
	/**
	 * Read by _doStart() and its listeners, so live playback or notifications started while paused
	 * are stopped again or not begun.
	 */
	private boolean																			_paused;
	private Update																			_upd;
	private String																			_home;
	private SGSettings																		_settings;
	private ChildLock																		_childLock;
	private P2PSMgr																			_p2psManager;
	private TVUMLicense																		_license;
	/**
	 * The most recent toast; timers compare against it to learn whether a newer toast has replaced
	 * theirs.
	 */
	private	Toast																			_toast;
	private	ViewGroup																		_toastView;
	private ProductConfig																	_defaultProductConfig;
	/**
	 * Cached config built from the current account; cleared on every license update and whenever
	 * no account info exists, then rebuilt lazily by getProductConfig().
	 */
	private ProductConfig																	_currentProductConfig;
	private	ResetableTime																	_serverTime;
	private	CollectedProgramManager															_collectedPrograms;
	private	CloudVodManager
			_cloudVods;
	private	CollectedChannelManager															_collectedChannels;
	private	CloudChannelManager
			_cloudChannels;
	private	ViewingHistoryManager															_viewingHistory;
	private CloudHistoryManager																_cloudHistory;
	private	JobProgress																		_jobProgress;
	private	int																				_timeZoneOffset;
	private	LiveManager																		_liveManager;
	private	Grab																			_grab;
	private boolean																			_realStarted;			//realstart只在第一次真始化时间执行，resume也不会执行

	
	
	/**
	 * Construction order matters: settings must exist before applyLanguage() and ChildLock read
	 * them, the license must exist before its server time is shared with the managers, and each
	 * local manager is built before the cloud manager that wraps it.
	 */
	AppContext(Context context) {
		BackgroundTask.setup(100);
		_ctx = context;
		BugReport.initBugReport(context);
		
		_initImageLoader(context);
		
		Resources rs = context.getResources();
		
		_home = context.getApplicationInfo().dataDir;
		Logger.log(Log.VERBOSE, "data dir:" + _home);
		
		_settings = new SGSettings(context);
		// Re-applies the locale whenever the "app.lang" setting changes, so a language switch
		// takes effect without a restart.
		_settings.addUpdateListener(new IListener1<String>() {
			@Override
			public void onListen(String key) {
				if (key.equals("app.lang")) {
					applyLanguage(_ctx);
				}
			}
		});
		_childLock = new ChildLock(_settings);
		
		applyLanguage(_ctx);
		
		_p2psManager = new P2PSMgr(context, false, false);
		
		// Only the first entry of the server array is used, for the license and for all three
		// cloud managers.
		String[] lsServers = rs.getStringArray(R.array.user_license_servers);
		String regFile = rs.getString(R.string.user_license_register);
		
		_license = new TVUMLicense(context, _p2psManager, lsServers[0], rs.getString(R.string.app_id), regFile);
		_defaultProductConfig = new ProductConfig();
		
		// This one ResetableTime instance is shared by collected programs, viewing history and the
		// live manager, and destroy() releases it once for all of them.
		_serverTime = _license.getServerTime();

		_collectedPrograms = new CollectedProgramManager(_home, _serverTime);
		
		_cloudVods = new CloudVodManager(lsServers[0], _collectedPrograms);
		
		_collectedChannels = new CollectedChannelManager(_home);
		_cloudChannels = new CloudChannelManager(lsServers[0], _collectedChannels);
		
		_viewingHistory = new ViewingHistoryManager(_home, _serverTime);
		_cloudHistory = new CloudHistoryManager(lsServers[0], _viewingHistory);
		
		_jobProgress = new JobProgress();
		_timeZoneOffset = rs.getInteger(R.integer.app_timezone_offset);
		_liveManager = new LiveManager(_home, _timeZoneOffset, _serverTime, true);
		_grab = Grab.initialize(context, rs.getString(R.string.stat_url), rs.getString(R.string.app_id), rs.getString(R.string.stat_key), rs.getString(R.string.stat_redistribution), 6L * 3600);
		_grab.setupANR(false);
		
		// Job 0 is started here and finished in _doStart(); job 1 is started and finished by the
		// live manager's channel-updated listener.
		_jobProgress.addJob(rs.getString(R.string.job_loading_downloaded_videos), 20);
		_jobProgress.addJob(rs.getString(R.string.job_loading_channel_list), 50, false);
		_jobProgress.jobStart(0);
		
		// Must run after the license is built, because it reads the license's last customer id.
		_initUpdate();
	}
	
	
	/**
	 * Any value other than "ja", including null, selects English text.
	 */
	public	void	applyLanguage(Context context) {
		String	lang = _settings.getString("app.lang");
		LocaleManager.setNewLocale(context, lang);
		if ("ja".equals(lang)) {
			LanguageText.setCurrentLanguage("Japanese");
		}
		else {
			LanguageText.setCurrentLanguage("English");
		}
	}
	
	
	/**
	 * Starts all three cloud managers with the account's customer id and access token when token
	 * info exists, otherwise with empty strings. It runs at the end of _doStart() and again after
	 * every license update.
	 */
	void	_updateCloudLicense() {
		TVUMLicense.AccountInfo	ai = _license.getCurrentAccountInfo();
		if (ai != null && ai.hasCustomerTokenInfo()) {
			_cloudChannels.start(ai.cid, ai.cid_access_token);
			_cloudHistory.start(ai.cid, ai.cid_access_token);
			_cloudVods.start(ai.cid, ai.cid_access_token);
		}
		else {
			_cloudChannels.start("", "");
			_cloudHistory.start("", "");
			_cloudVods.start("", "");
		}
	}
	
	
	/**
	 * Returns true only for an active network that is neither Ethernet nor Wi-Fi, such as mobile
	 * data. No active network or an exception gives false.
	 */
	public boolean	isExpensiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null ;
		try {
			ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return	false ;
			}
			int	type = ni.getType();
			if (type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_WIFI) {
				return	false;
			}
			return	true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return	false ;
	
	}

	
	/**
	 * Tries three checks in order, and the first success wins: television UI mode, an existing
	 * /sys/class/net/eth0, then an active Ethernet network. A failing check falls through to the
	 * next one.
	 */
	public boolean	isTVBox() {
		try {
			UiModeManager uiModeManager = (UiModeManager) _ctx.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				return true;
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		
		try {
			File eth0 = new File("/sys/class/net/eth0");
			if (eth0.exists()) {
				return true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null ;
		try {
			ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return	false ;
			}
			int	type = ni.getType();
			if (type == ConnectivityManager.TYPE_ETHERNET) {
				return	true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return	false;
	}
	
	
	private	void	_initUpdate() {
		Resources rs = getContext().getResources();
		String updateURL = rs.getString(R.string.app_update_url);
		String cid = _license.getLastCid();
		if (cid != null) {
			// The id is joined with "&", so the configured update URL must already carry a query
			// string.
			updateURL += "&cid=" + URLEncoder.encode(cid);
		}
		_upd = Update.getUpdate(getContext(), updateURL);
		// On an expensive network the Update object is still created but never started, so
		// update() returns an idle checker.
		if (!isExpensiveNetwork()) {
			_upd.start();
		}
	}
	
	
	/**
	 * Configures the image loader singleton once for the whole app.
	 */
	private	void	_initImageLoader(Context context) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
		Logger.log(Log.VERBOSE, "dir:" + cacheDir);

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		LruDiskCache diskCache = null;
		try {
			// The cap is in bytes, 512000000, about 512 MB. A failure here is only printed and
			// leaves diskCache null.
			diskCache = new LruDiskCache(cacheDir, new Md5FileNameGenerator(), 512000000L);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Three low-priority threads share a 2 MB memory cache (2 * 1024 * 1024). LIFO order loads
		// the most recently requested image first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(800, 600)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(2 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCache(diskCache)
				.defaultDisplayImageOptions(defaultOptions)
				.imageDownloader(new BaseImageDownloader(context, 10 * 1000, 30 * 1000)) // connectTimeout (10 s), readTimeout (30 s)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
	
	public	String	getHomeRoot() {
		return	_home ;
	}
	
	
	public	int		getTimeZoneOffset() {
		return	_timeZoneOffset;
	}
	
	
	/**
	 * The analytics session begins on every call, before the _started guard.
	 */
	public void start() {
		_grab.beginAppSession();
		if (_started) {
			return	;
		}
		_started = true;
		// When the P2P service is not ready, _doStart() waits for the ready callback and is
		// skipped if destroy() ran meanwhile. Either way the listener is then replaced by one that
		// only refreshes the live manager's proxy port on later ready events.
		if (_p2psManager.ready() == false) {
			_p2psManager.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
				@Override
				public void onServiceReady() {
					if (!_destroy) {
						_doStart();
					}
					_p2psManager.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
						@Override
						public void onServiceReady() {
							_liveManager.setProxyPort(_p2psManager.getProxyPort());
						}
					});
				}
			});
		}
		else {
			_doStart();
			_p2psManager.setOnServiceReadyListener(new Interfaces.OnServiceReadyListener() {
				@Override
				public void onServiceReady() {
					_liveManager.setProxyPort(_p2psManager.getProxyPort());
				}
			});
		}
	}
	

	/**
	 * Called from pause() so cloud changes are pushed before the app goes to the background.
	 */
	public void flushCloud() {
		_cloudChannels.flush();
		_cloudHistory.flush();
		_cloudVods.flush();
	}
	
	private	void	_doStart() {
		_realStarted = true;
		// Marks job 0 (downloaded videos) finished, which lets the combined progress advance.
		_jobProgress.jobFinish(0, new b00li.tv.Error());
		_liveManager.setProxyPort(_p2psManager.getProxyPort());
		TVUMLicense.AccountInfo	ai = _license.getCurrentAccountInfo();
		// Live TV starts only for an account with customer info, and it is stopped right away if
		// the app was paused before the P2P service became ready.
		if (ai != null && ai.hasCustomerInfo()) {
			Grab.getInstance().getAppSession().accountId.setValue(ai.cid);
			_liveManager.start(getProductConfig());
		}
		if (_paused) {
			_liveManager.stop();
		}
		
		_liveManager.addChannelsUpdatedListener(new IListener4<b00li.tv.Error, Boolean, Boolean, Boolean>() {
			@Override
			public void onListen(b00li.tv.Error err, Boolean updating, Boolean fromCache, Boolean changed) {
				if (updating) {
					_jobProgress.jobStart(1);
				}
				else {
					_jobProgress.jobFinish(1, err);
				}
			}
		});
		// Automatic license updates run only while the app is not paused; resume() turns them on
		// later.
		_license.startAutoLicenseUpdate(!_paused);
		_license.addLicenseUpdateListener(new IListener() {
			@Override
			public void onListen() {
				// Clearing the cache makes getProductConfig() rebuild the config from the new
				// account info.
				_currentProductConfig = null;
				TVUMLicense.AccountInfo	ai = _license.getCurrentAccountInfo();
				if (ai != null && ai.hasCustomerInfo()) {
					Grab.getInstance().getAppSession().accountId.setValue(ai.cid);
					_liveManager.start(getProductConfig());
					if (ai.hasCustomerTokenInfo()) {
						_p2psManager.setVMSCrossToken(ai.cid_access_token);
					}
					_p2psManager.setVMSReferer(getProductConfig().getReferer());
				}
				if (_paused) {
					_liveManager.stop();
				}
				_updateCloudLicense();
			}
		});
		_updateCloudLicense();
		// Notifications for collected programs begin once all jobs reach 100 and the app is not
		// paused; resume() covers the case where 100 was reached while paused.
		_jobProgress.addProgressListener(new IListener4<Integer, Integer, String, b00li.tv.Error>() {
			@Override
			public void onListen(Integer id, Integer progress, String text, b00li.tv.Error err) {
				if (progress == 100 && !_paused) {
					_collectedPrograms.startNotify();
				}
			}
		});
	}

	
	public JobProgress jobProgress() {
		return _jobProgress;
	}

	
	public P2PSMgr p2psManager() {
		return	_p2psManager;
	}

	
	public SGSettings settings() {
		return _settings;
	}

	
	public TVUMLicense license() {
		return _license;
	}

	
	public Update update() {
		return _upd;
	}

	
	/**
	 * Returns the default config when there is no account info. Otherwise it builds the config
	 * once from the account info on top of the default and reuses it until a license update clears
	 * it.
	 */
	public ProductConfig getProductConfig() {
		TVUMLicense.AccountInfo	ai = _license.getCurrentAccountInfo();
		if (ai == null) {
			_currentProductConfig = null;
			return	_defaultProductConfig;
		}
		if (_currentProductConfig == null) {
			_currentProductConfig = ai.toProductConfig(_defaultProductConfig);
		}
		return	_currentProductConfig;
	}

	
	public LiveManager liveManager() {
		return _liveManager;
	}

	
	public CollectedChannelManager collectedChannels() {
		return _collectedChannels;
	}
	
	
	public	CloudChannelManager cloudChannels() {
		return _cloudChannels;
	}
	
	
	public CollectedProgramManager collectedPrograms() {
		return _collectedPrograms;
	}

	
	public CloudVodManager cloudVods() {
		return _cloudVods;
	}

	
	public ViewingHistoryManager viewingHistory() {
		return _viewingHistory;
	}
	

	public ResetableTime serverTime() {
		return _serverTime;
	}

	
	public void openURLBrowers(String url) {
		
		Intent gotoUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			// NEW_TASK is needed because _ctx is a plain Context, not necessarily an Activity.
			// When no app can handle the URL, a long toast is shown.
			gotoUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_ctx.startActivity(gotoUrlIntent);
		}
		catch(Exception e) {
			toast(R.string.no_browser, true);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Unlike the String overload, a failure here is only printed and no toast appears.
	 */
	public void openURLBrowers(int strid) {
		Resources rs = _ctx.getResources();
		String url = rs.getString(strid);
		Intent gotoUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			gotoUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_ctx.startActivity(gotoUrlIntent);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Does nothing after destroy(). Otherwise it stops live playback, single play, license
	 * auto-updates, job progress and notifications, then flushes the cloud managers.
	 */
	public void pause() {
		if (_destroy) {
			return	;
		}
		_grab.appPause();
		_paused = true;
		_liveManager.stop();
		_license.stopSinglePlay();
		_license.startAutoLicenseUpdate(false);
		_jobProgress.pause();
		_collectedPrograms.stopNotify();
		_grab.appPause();
		flushCloud();
	}
	
	
	public void resume() {
		if (_destroy) {
			return	;
		}
		_grab.appReusme();
		_paused = false;
		// License updates and the live manager resume only after _doStart() has run, so a resume
		// before the P2P service is ready does not start them early.
		if (_realStarted) {
			_license.startAutoLicenseUpdate(true);
		}
		if (_realStarted) {
			_liveManager.resume();
		}
		_jobProgress.resume();
		if (_jobProgress.getProgress() == 100) {
			_collectedPrograms.startNotify();
		}
		
		_grab.appReusme();
	}
	
	/**
	 * Safe to call twice, because the flag makes later calls return at once. The P2P manager is
	 * closed last, after every service that uses it.
	 */
	public void	destroy() {
		if (_destroy) {
			return;
		}
		_destroy = true;
		_grab.appQuit();
		_childLock.destroy();
		_cloudHistory.destroy();
		_cloudVods.destroy();
		_cloudChannels.destroy();
		_liveManager.destroy();
		_license.destroy();
		_serverTime.destroy();
		_jobProgress.destroy();
		_collectedPrograms.destroy();
		_grab.shutdown();
		_p2psManager.close();
	}
	
	
	public Context getContext() {
		return _ctx;
	
	}
	
	
	public ChildLock getChildLock() {
		return _childLock;
	}
	
	
	/**
	 * All overloads reach the three-argument toast(). A duration of 0 selects the standard short
	 * or long length.
	 */
	public void toast(int strid, int duration) {
		toast(_ctx.getResources().getString(strid), false, duration);
	}
	
	
	public void toast(int strid, boolean longToast) {
		toast(_ctx.getResources().getString(strid), longToast, 0);
	}
	
	
	public void toast(String string, int duration) {
		toast(string, false, duration);
	}
	
	
	public void toast(String string, boolean longToast) {
		toast(string, longToast, 0);
	}
	

	/**
	 * Each call cancels the previous toast and creates a new Toast, but reuses the inflated
	 * layout, whose first child must be the TextView.
	 */
	public void toast(String string, boolean longToast, int duration) {
		try {
			if (_toast != null) {
				_toast.cancel();
			}
			_toast = new Toast(_ctx);
			if (_toastView == null) {
				LayoutInflater inflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_toastView = (ViewGroup) inflater.inflate(R.layout.activity_toast_custom_view, null);
			}
			_toast.setView(_toastView);
			TextView tv = (TextView) _toastView.getChildAt(0);
			if (tv != null) {
				tv.setText(string);
			}
			// A nonzero duration is in milliseconds. For example, 3500 gives ticks at about 3500,
			// 2500, 1500 and 500 ms remaining, each re-showing the toast, and then a cancel.
			if (duration == 0) {
				if (longToast) {
					_toast.setDuration(Toast.LENGTH_LONG);
				}
				else {
					_toast.setDuration(Toast.LENGTH_SHORT);
				}
			}
			else {
				// keep re-showing the toast every second until the requested duration has passed, while
				// no newer toast has replaced it
				final Toast toast = _toast;
				CountDownTimer timer = new CountDownTimer(duration, 1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						if (_toast == toast) toast.show();
					}
					
					@Override
					public void onFinish() {
						if (_toast == toast) toast.cancel();
					}
				};
				timer.start();
			}
	
			_toast.setGravity(Gravity.CENTER, 0, 0);
			_toast.show();
		}
		catch(Throwable e) {
			// showing the toast failed; drop the cached toast and view
			_toastView = null;
			_toast = null;
		}
	}
}
