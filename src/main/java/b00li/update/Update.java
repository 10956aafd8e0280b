/*
 * Checks a remote JSON descriptor for a newer build of the running app, downloads that build's APK
 * into the app's files directory and launches the system installer. The constructor reads the
 * installed version, splits a "primary|alternate" URL pair, loads the descriptor cached in
 * <package>.json and starts a one-shot background check. start() runs a polling thread through
 * download(), which fetches the descriptor and then calls getInstaller() to resume and MD5-verify
 * the APK. It sets _ready and posts the new descriptor and the IUpdate callback through a Handler
 * bound to the constructing thread. checkAndInstallUpdate() ties this together: it installs when
 * ready and otherwise starts downloading.
 */
package b00li.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.FileProvider;

import b00li.listener.IListener1;
import b00li.util.BackgroundTask;
import b00li.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {
	/**
	 * Created lazily by getUpdate; stays null if construction throws, so a later call tries again.
	 */
	private static Update gGlobalUpdate;
	private Context _app;
	private String _packageName;
	private int _currentVersionCode;
	private String _currentVersionName;
	private String _downloadPath;
	private IUpdate _onUpdate;
	private Handler _handler;
	private Thread _downloadThread;
	private String _appInfoUrl;
	private String _appInfoUrlBak;
	private AppInfo _newAppInfo;
	private boolean _downloading;
	/**
	 * Pause between polls in download(), default 1000*60*5 = 300000 ms.
	 */
	private int _retryTime = 1000 * 60 * 5;
	/**
	 * Set only when the APK on disk matches the descriptor's MD5 hash; install() refuses to run
	 * without it.
	 */
	private boolean _ready = false;
	
	public static class AppInfo {
		public String name;
		public int versionCode;
		public String versionName;
		public String fileHash;
		public String installerUrl;
		public long fileSize;
		public boolean forceUpdate;
		public String whatsNew;
		/**
		 * Raw descriptor text, kept so saveAppInfo writes back exactly what was received.
		 */
		public String json;
	}
	public int getCurrentVersionCode(){
		return _currentVersionCode;
	}
	public String getCurrentVersionName(){
		return _currentVersionName;
	}
	public AppInfo getNewAppInfo(){
		return _newAppInfo;
	}
	/**
	 * False until a cached or remote descriptor has been loaded.
	 */
	public boolean needUpdate() {
		return _newAppInfo != null && _currentVersionCode < _newAppInfo.versionCode;
	}
	public boolean needForceUpdate() {
		if(!needUpdate()) return false;
		return _newAppInfo.forceUpdate;
	}
	public Update(Context context, String appInfoUrls) throws PackageManager.NameNotFoundException {
		_app = context;
		_downloadPath = context.getFilesDir().getAbsolutePath();
		_packageName = context.getApplicationInfo().packageName;
		PackageInfo pInfo = _app.getPackageManager().getPackageInfo(_packageName, PackageManager.GET_SIGNATURES);
		_currentVersionCode = pInfo.versionCode;
		_currentVersionName = pInfo.versionName;
		
		// "primary|alternate" url pair
		String primary;
		String alternate;
		// Only the first "|" splits: "x|y|z" gives primary "x" and alternate "y|z"; without "|"
		// there is no alternate.
		int idx = appInfoUrls.indexOf("|");
		if(idx != -1) {
			primary = appInfoUrls.substring(0, idx);
			alternate = appInfoUrls.substring(idx + 1);
		}
		else {
			primary = appInfoUrls;
			alternate =null;
		}
		_appInfoUrl = primary;
		_appInfoUrlBak = alternate;
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one.
		_handler = new Handler();
		// The cached descriptor from an earlier run lets needUpdate answer before the network
		// check returns.
		_newAppInfo = getLocalAppInfo();
		// check for update
		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<AppInfo>() {
			@Override
			public AppInfo run() {
				AppInfo appInfo = getAppInfo(_appInfoUrl);
				// The alternate is tried only when the primary yields nothing and the alternate is
				// non-empty.
				if(appInfo == null && _appInfoUrlBak != null && !_appInfoUrlBak.isEmpty())
					appInfo = getAppInfo(_appInfoUrlBak);
				if(appInfo != null) {
					// May mark an APK left by an earlier download as ready; only its hash is
					// compared, not its version.
					_validateLocalFile(appInfo);
				}
				return appInfo;
			}
		}, new IListener1<AppInfo>(){
			@Override
			public void onListen(AppInfo appInfo) {
				if(appInfo == null) return;
				// Only a strictly newer versionCode replaces and persists the known descriptor.
				if(_newAppInfo == null || appInfo.versionCode > _newAppInfo.versionCode) {
					_newAppInfo = appInfo;
					saveAppInfo(appInfo);
				}
			}
		});
	}
	
	private void _validateLocalFile(AppInfo appInfo) {
		File apkFile = new File(_downloadPath, _packageName + ".apk");
		if(apkFile.exists()) {
			if(appInfo.fileHash.equals(MD5Util.getFileMD5String(apkFile))) {
				_ready = true;
			}
		}
	}
	public interface IUpdate {
		void onNeedUpdate(int currentVersionCode, String currentVersionName, int newVersionCode, String newVersionName, String whatsNew, boolean forceUpdate);
	}
	/**
	 * The context and URLs are used only by the first successful call; later arguments are
	 * ignored.
	 */
	public static Update getUpdate(Context context, String appInfoUrl) {
		if(gGlobalUpdate == null) {
			try {
				gGlobalUpdate = new Update(context, appInfoUrl);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return gGlobalUpdate;
	}
	public void setOnUpdate(IUpdate onUpdate) {
		_onUpdate = onUpdate;
	}
	public void setRetryTime(int milliseconds) {
		_retryTime = milliseconds;
	}
	public void stop() {
		if (_downloadThread==null) 
			return;
		try {
			_downloadThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the field also ends download() and the read loop in getInstaller, whose
		// conditions compare against it, even if the interrupt is missed.
		_downloadThread = null;
	}
	
	public void start(){
		// Only one download thread runs at a time; a second call while one exists does nothing.
		if (_downloadThread != null)
			return;
		_downloadThread = new Thread() {
			@Override
			public void run() {
				download(this);
			}
		};
		_downloadThread.start();
		
	}
	public boolean getReady() {
		return _ready;
	}
	public String getWhatsNew() {
		if(_newAppInfo != null)
			return _newAppInfo.whatsNew;
		return "";
	}
	/**
	 * Returns true once the installer activity is started, not when installation finishes.
	 */
	public boolean install() {
		if(!_ready) return false;
		try {
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			File file = new File(_downloadPath, _packageName + ".apk");
			file.setExecutable(true, false);
			file.setReadable(true, false);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// From Android N a content Uri from a FileProvider with authority
				// "<package>.provider" is required; older versions use a file Uri.
				Uri apkUri = FileProvider.getUriForFile(_app, _packageName + ".provider", file);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else {
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			_app.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns 0 when no newer version is known, 1 when install was launched, 2 when a download is
	 * running or was just started. Example: installed 10, known 12, not ready, not downloading →
	 * start(), returns 2.
	 */
	public int checkAndInstallUpdate() {
		if(_newAppInfo != null && _currentVersionCode < _newAppInfo.versionCode) {
			if(_ready) {
				install();
				return 1;
			}
			else if(_downloading) {
				return 2;
			}
			start();
			return 2;
		}
		return 0;
	}
	private void download(Thread thread) {
		while(thread == _downloadThread) {
			AppInfo appInfo = getAppInfo(_appInfoUrl);
			if(appInfo == null && _appInfoUrlBak != null && !_appInfoUrlBak.isEmpty())
				appInfo = getAppInfo(_appInfoUrlBak);
			// No descriptor, or one not newer than the installed version, means sleep and poll
			// again.
			if(appInfo == null || appInfo.versionCode <= _currentVersionCode) {
				try {
					Thread.sleep(_retryTime);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			
			final AppInfo info = appInfo;
			// Posted so _newAppInfo and the cached file are updated on the handler thread.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if(_newAppInfo == null || info.versionCode > _newAppInfo.versionCode) {
						_newAppInfo = info;
						saveAppInfo(info);
					}
				}
			});
			
			// Held true for the length of getInstaller so checkAndInstallUpdate reports 2 instead
			// of starting another download.
			_downloading = true;
			if(getInstaller(appInfo, thread)) {
				_ready = true;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if(_onUpdate != null) {
							_onUpdate.onNeedUpdate(_currentVersionCode, _currentVersionName, info.versionCode, info.versionName, info.whatsNew, info.forceUpdate);
						}
					}
				});
			}
			else {
				_ready = false;
			}
			_downloading = false;
			// whether the download succeeded or failed, check again after retry time
			try {
				Thread.sleep(_retryTime);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	/**
	 * verCode, hashCode, installer and fileSize are required, and a missing one throws
	 * JSONException, which callers turn into null. The rest default to false or "". The hash is
	 * lower-cased before comparison.
	 */
	private AppInfo paseAppInfo(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		
		AppInfo appInfo = new AppInfo();
		appInfo.versionCode = Integer.parseInt(json.getString("verCode"));
		appInfo.fileHash = json.getString("hashCode").toLowerCase();
		appInfo.installerUrl = json.getString("installer");
		appInfo.fileSize = json.getLong("fileSize");
		appInfo.forceUpdate = json.optBoolean("forceUpdate");
		appInfo.versionName = json.optString("versionName");
		appInfo.name = json.optString("name");
		appInfo.whatsNew = json.optString("whatsNew");
		appInfo.json = text;
		return appInfo;
	}
	/**
	 * Any failure (bad URL, HTTP error, unparsable body) returns null, which callers treat as no
	 * update.
	 */
	private AppInfo getAppInfo(String url) {
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)u.openConnection();
			try {
				InputStream is = conn.getInputStream();
				InputStreamReader reader = new InputStreamReader(is, "utf8");
				char[] data = new char[1024];
				StringBuilder text = new StringBuilder();
				int rc;
				while(true) {
					rc = reader.read(data);
					if(rc == -1) break;
					text.append(data, 0, rc);
				}
				return paseAppInfo(text.toString());
			}
			finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Reads the file saveAppInfo writes; returns null if it is absent, unreadable or unparsable.
	 */
	private AppInfo getLocalAppInfo() {
		File file = new File(_downloadPath, _packageName + ".json");
		if(!file.exists()) return null;
		if(!file.isFile()) return null;
		if(!file.canRead()) return null;
		
		try {
			FileInputStream is = new FileInputStream(file);
			try {
				InputStreamReader reader = new InputStreamReader(is, "utf8");
				char[] data = new char[1024];
				StringBuilder text = new StringBuilder();
				int rc;
				while(true) {
					rc = reader.read(data);
					if(rc == -1) break;
					text.append(data, 0, rc);
				}
				return paseAppInfo(text.toString());
			}
			finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Overwrites the cached descriptor; returns false on any write error.
	 */
	private boolean saveAppInfo(AppInfo appInfo) {
		File appInfoFile = new File(_downloadPath, _packageName + ".json");
		try {
			FileOutputStream fos = new FileOutputStream(appInfoFile);
			try {
				fos.write(appInfo.json.getBytes(Charset.forName("utf8")));
			} finally {
				fos.close();
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private boolean getInstaller(AppInfo appInfo, Thread thread) {
		File installerFile = new File(_downloadPath, _packageName + ".apk");
		AppInfo localAppInfo = getLocalAppInfo();
		// A cached descriptor that differs in size, version or hash means the partial APK belongs
		// to another build, so it is discarded before resuming.
		if(localAppInfo == null || appInfo.fileSize != localAppInfo.fileSize || appInfo.versionCode != localAppInfo.versionCode || !appInfo.fileHash.equals(localAppInfo.fileHash))
		{
			installerFile.delete();
		}
		// Saved before downloading so that a later attempt recognizes the partial file as
		// resumable.
		saveAppInfo(appInfo);
		RandomAccessFile fos = null;
		HttpURLConnection conn = null;
		try {
			fos = new RandomAccessFile(installerFile, "rw");
			// check exists file
			long size = fos.length();
			// A file longer than expected cannot be a prefix of the installer, so the download
			// restarts from zero.
			if(size > appInfo.fileSize) {
				fos.close();
				fos = null;
				installerFile.delete();
				fos = new RandomAccessFile(installerFile, "rw");
				size = 0;
			}
			if(size < appInfo.fileSize) {
				// resume download from the current file size
				URL installer = new URL(appInfo.installerUrl);
				conn = (HttpURLConnection)installer.openConnection();
				// Asks for the remainder only; example: 4096 bytes on disk gives "bytes=4096-".
				conn.addRequestProperty("Range", "bytes=" + size + "-");
				InputStream is = conn.getInputStream();
				// On 206 the data is appended at the end. On any other status the stream is
				// written from offset 0, which a full 200 body overwrites.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					fos.seek(size);
				}
				byte[] data = new byte[1024];
				int rc;
				while(true) {
					rc = is.read(data);
					// Stopping mid-stream leaves the partial file in place for the next resume.
					if(rc == -1 || thread != _downloadThread) break;
					fos.write(data, 0, rc);
				}
				// A short file returns false but is kept, so the next poll resumes from its
				// length.
				if(fos.length() != appInfo.fileSize)
					return false;
			}
			fos.close();
			fos = null;
			if(conn != null) {
				conn.disconnect();
				conn = null;
			}
			
			// World-readable and owner-only writable, so the installer can read the file.
			installerFile.setReadable(true, false);
			installerFile.setWritable(false, false);
			installerFile.setWritable(true, true);
			installerFile.setExecutable(true, false);
		
			String md5 = MD5Util.getFileMD5String(installerFile);
			// The hash covers fresh and resumed downloads alike; on mismatch the file is deleted
			// so the next attempt starts from zero.
			if(md5 == null || !md5.equals(appInfo.fileHash)) {
				installerFile.delete();
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			// Closes the file and connection left open by an early return or exception.
			try {
				if(fos != null) {
					fos.close();
				}
				if(conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
