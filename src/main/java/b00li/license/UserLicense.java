/*
 * Drives licence activation through a P2PSActivate. The constructor reads the cached state from
 * SharedPreferences and copies a CA certificate from assets into the app data directory. It then
 * builds the activator from a '|'-joined list of auth URLs carrying a hardware hash, the app
 * version, ids and the app name, restores the cached activation state, and starts a one-second
 * poll on a Handler. Polls persist changed state as Base64 and map the activator's status string
 * to an AUTHR_RESULT code, which is delivered to the IUserLicense listener on the handler's
 * thread. Host, UID and time getters delegate to whichever activator createActivater last built.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import b00li.util.MD5Util;
import b00li.util.WIFIMac;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import p2pproxy.P2PSActivate;

public class UserLicense {
    private Context _app;
    private SharedPreferences _sharedPreferences;
    private SharedPreferences.Editor _editor;
    private Handler _handler;
    private P2PSActivate _activater;
    private String[] _authUrls;
    private String _packageName;
    private int _appVersion;
    private int _appHashCode;
    private String _appLicName;
    private String _userInfoStr;
    private IUserLicense _userIntf;
    /**
     * Counts the nested Looper.loop calls in getWIFIAddress; the posted runnables throw only while
     * this is nonzero.
     */
    private volatile int _looping = 0;

    /**
     * A static cache shared by all instances; once a lookup completes it is non-null and is reused
     * without probing Wi-Fi again.
     */
    private static String _wifiMac;

    public static interface IUserLicense {
        public void onUserInfoLoaded(int result);
    }

    public void setUserLicenseInterface(IUserLicense intf) {
        this._userIntf = intf;
    }

    public static final String TAG = "UserLicense ";

    // 授权成功
    public static final int AUTHR_RESULT_OK = 0;

    // 授权账号不存在
    public static final int AUTHR_RESULT_NOT_FOUND = 1007;

    // 授权期过
    public static final int AUTHR_RESULT_EXPIRED = 1008;

    // 授权被禁用
    public static final int AUTHR_RESULT_DISABLED = 1009;

    // 硬件mac不匹配
    public static final int AUTHR_RESULT_BADHARDWARE = 1010;

    // 授权时用户不存在
    public static final int AUTHR_RESULT_CUSTOMER_NOT_FOUND = 1011;

    // 授权编号不存在
    public static final int AUTHR_RESULT_NO_NOT_FOUND = 1012;

    // 未授权该产品
    public static final int AUTHR_RESULT_PRODUCT_MISMATCH = 1013;

    // 服务器错误
    public static final int AUTHR_RESULT_SERVERERROR = 1014;

    // 网络错误
    public static final int AUTHR_RESULT_NETWORK_ERROR = 1015;

    /**
     * The certificate path is passed to P2PSActivate, so copyCrtFile and createActivater must
     * agree on it.
     */
    protected String getCrtPath() {
        return _app.getApplicationInfo().dataDir + "/ca.crt";
    }

    /**
     * Overwrites the file on every construction, streaming it in 4 KB chunks until read returns
     * -1. Errors are printed, and construction continues.
     */
    private void copyCrtFile() {
        InputStream in = null;
        FileOutputStream fout = null;
        try {
            in = _app.getAssets().open("ca.crt");
            fout = new FileOutputStream(getCrtPath());
            byte[] buf = new byte[4096];
            while (true) {
                int read = in.read(buf);
                if (read == -1) break;
                fout.write(buf, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) fout.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public UserLicense(Context app, String[] authUrls, String licName) {
        _appLicName = licName;
        _app = app;
        _authUrls = authUrls;
        // The preferences file is named by TAG, including its trailing space, so changing TAG
        // orphans the cached userInfo and uid.
        _sharedPreferences = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        _editor = _sharedPreferences.edit();
        _userInfoStr = _sharedPreferences.getString("userInfo", null);

        // This is the uid that validateUserInfo saved on an earlier run. Here it is sent as the
        // id, whereas activateWithUID sends it as cid.
        String cid = _sharedPreferences.getString("uid", null);
        // Binds to the constructing thread's Looper; the poll loop, the listener callbacks and the
        // waits in getWIFIAddress all run on that thread.
        _handler = new Handler();

        try {
            // If the lookup throws, _appHashCode stays 0 and _packageName stays null, and these
            // enter the hardware hash as the text "0null".
            PackageInfo pack = _app.getPackageManager().getPackageInfo(_app.getPackageName(), PackageManager.GET_SIGNATURES);
            _appHashCode = pack.signatures[0].hashCode();
            _packageName = _app.getPackageName();
            _appVersion = pack.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must run before createActivater, which hands the certificate path to the activator.
        copyCrtFile();

        createActivater(cid, null);

        // Restores the last persisted activation state so the activator starts from it before any
        // server reply.
        if (_userInfoStr != null && !_userInfoStr.equals(""))
            _activater.setActivateState(decryptBASE64(_userInfoStr));

        // force makes the listener receive a result on startup even when the state matches the
        // cache.
        loadUserInfo(true);
        _startLoaderLoop();
    }

    /**
     * Rebuilds the activator with the trimmed UID as id and the saved uid as cid; a null or blank
     * UID omits the id parameter.
     */
    public void activateWithUID(String UID) {
        if (_activater != null) {
            _activater.close();
            _activater = null;
        }
        if (UID == null) UID = "";
        UID = UID.trim();

        String cid = _sharedPreferences.getString("uid", null);
        createActivater(UID, cid);
    }

    public String getExtra(String key) {
        return _activater.getExtra(key);
    }

    public String getChannelHost() {
        return _activater.allocServer("channel", true);
    }

    public String getLiveVideoHost() {
        return _activater.allocServer("live", true);
    }

    public String getVodHost() {
        return _activater.allocServer("vod", true);
    }

    public String getBalancers() {
        return _activater.getBalancers();
    }

    public String getUID() {
        return _activater.getUID();
    }

    public String activateStatus() {
        return _activater.activateStatus();
    }

    public long getExpiredTime() {
        return _activater.getExpiredTime();
    }

    public long getCreateTime() {
        return _activater.getCreateTime();
    }

    public long getServerTime() {
        return _activater.getServerTime();
    }

    public String getUserMac() {
        String v = P2PSActivate.getMac("eth0");
        if (v == null) v = "";
        // Concatenates the signature hash, package name, Wi-Fi MAC, CPU id and eth0 MAC, in that
        // order, and keeps the first 16 characters of the MD5Util.MD5 result.
        v = MD5Util.MD5(_appHashCode + _packageName + getWIFIAddress() + getCPUID() + v).substring(0, 16);
        return v;
    }

    public void pause() {
        // Removes every pending runnable, including listener notifications already posted by
        // validateUserInfo.
        _handler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        // Each call starts another self-reposting chain, so it should only follow pause.
        _startLoaderLoop();
    }

    public void close() {
        if (_activater != null) _activater.close();
        _activater = null;
        _handler.removeCallbacksAndMessages(null);
    }

    private void _startLoaderLoop() {
        // The runnable reposts itself after each run, which gives a one-second poll until the
        // handler's callbacks are removed.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUserInfo(false);
                _startLoaderLoop();
            }
        }, 1000);
    }

    private void loadUserInfo(boolean force) {
        String status = _activater.activateStatus();
        // "notload" means no answer yet; nothing is cached or reported.
        if (status.equals("notload")) return;

        Log.v("UserLicense", "status=" + status);

        // These error statuses are reported on every poll, and the state is not compared or
        // persisted.
        if (status.equals("internal") || status.equals("badparam") || status.equals("ec_customer_not_found") ||
                status.equals("ec_no_not_found") || status.equals("ec_product_mismatch")) {
            validateUserInfo();
            return;
        }

        String tmpState = encryptBASE64(_activater.getActivateState());
        // Only a changed state, or a forced load, is persisted and reported; both sides use the
        // same Base64 flags, so equal bytes give equal strings.
        if (_userInfoStr == null || !tmpState.equals(_userInfoStr) || force) {
            Log.v("UserLicense", "User state changed, status=" + status);
            _userInfoStr = tmpState;
            _editor.putString("userInfo", _userInfoStr);
            _editor.commit();
            validateUserInfo();
        }
    }

    private void createActivater(String userID, String cacheUID) {
        if (_activater != null) {
            _activater.close();
            _activater = null;
        }

        String userMacStr = getUserMac();
        String authUrl = "";
        // With URLs "a" and "b", hash h, version 5, no ids and a null licence name, authUrl
        // becomes "a&hardware=h&ver=5|b&hardware=h&ver=5".
        for (int i = 0; i < _authUrls.length; i++) {
            if (authUrl.length() != 0) authUrl += "|";
            authUrl += _authUrls[i];
            authUrl += "&hardware=" + userMacStr + "&ver=" + _appVersion;
            if (userID != null && userID.length() != 0)
                authUrl += "&id=" + userID;
            if (cacheUID != null && cacheUID.length() != 0)
                authUrl += "&cid=" + cacheUID;
            if (_appLicName != null) authUrl += "&app_name=" + _appLicName;
        }
        Log.v("UserLicense", "Send: " + authUrl);

        try {
            // If the constructor throws, _activater stays null after the old one was closed.
            _activater = new P2PSActivate(_app, authUrl, getCrtPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int validateUserInfo() {
        String status = _activater.activateStatus();
        final int result;

        // Persisting the uid lets the next construction or activateWithUID send it to the server.
        String uid = getUID();
        if (uid != null && !uid.equals("")) {
            _editor.putString("uid", uid);
            _editor.commit();
        }

        // "badparam" and "internal" both map to SERVERERROR, unknown statuses give -1, and
        // NETWORK_ERROR is never produced here.
        if (status.equals("ok")) result = AUTHR_RESULT_OK;
        else if (status.equals("badparam")) result = AUTHR_RESULT_SERVERERROR;
        else if (status.equals("notfound")) result = AUTHR_RESULT_NOT_FOUND;
        else if (status.equals("internal")) result = AUTHR_RESULT_SERVERERROR;
        else if (status.equals("expired")) result = AUTHR_RESULT_EXPIRED;
        else if (status.equals("disabled")) result = AUTHR_RESULT_DISABLED;
        else if (status.equals("badhardware")) result = AUTHR_RESULT_BADHARDWARE;
        else if (status.equals("ec_product_mismatch")) result = AUTHR_RESULT_PRODUCT_MISMATCH;
        else if (status.equals("ec_customer_not_found")) result = AUTHR_RESULT_CUSTOMER_NOT_FOUND;
        else if (status.equals("ec_no_not_found")) result = AUTHR_RESULT_NO_NOT_FOUND;
        else result = -1;

        // Posting defers the listener until after the caller returns, and runs it on the handler's
        // thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_userIntf != null) _userIntf.onUserInfoLoaded(result);
            }
        });

        return result;
    }

    /**
     * Plain Base64 decoding with DEFAULT flags; no cipher is involved.
     */
    protected static byte[] decryptBASE64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * DEFAULT flags add padding and line breaks, which the cached string keeps.
     */
    protected static String encryptBASE64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private String getWIFIAddress() {
        if (_wifiMac != null) return _wifiMac;

        WifiManager wifiManager = (WifiManager) _app.getSystemService(Context.WIFI_SERVICE);
        String wifiMacStr = "";
        if (wifiManager == null) {
            _wifiMac = "";
            return "";
        }

        // Makes up to 50 attempts, switching Wi-Fi on if it is off. Between attempts it runs
        // Looper.loop on the current thread until a runnable posted 100 ms later throws, and the
        // exception is caught. Each wait therefore lasts about 100 ms while other queued messages
        // are still dispatched.
        for (int i = 0; i < 50; i++) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiMacStr = wifiInfo.getMacAddress();
                // Any non-null MAC, even an empty one, ends the attempts.
                if (wifiMacStr != null) break;
            }

            if (wifiMacStr != null && !wifiMacStr.equals("")) break;

            // Run the main looper for a while; the posted runnable throws to leave it
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_looping != 0) {
                        throw new RuntimeException("Quit loop");
                    }
                }
            }, 100);

            _looping++;
            try {
                _app.getMainLooper();
                Looper.loop();
            } catch (Exception e) {
            }
            _looping--;
        }

        // Messages dispatched by the nested loops may have completed another lookup that already
        // set the cache; that value is returned instead.
        if (_wifiMac != null) return _wifiMac;

        // Storing "" rather than null keeps the cache set, so a device without a Wi-Fi MAC is not
        // probed again.
        if (wifiMacStr == null) wifiMacStr = "";
        _wifiMac = wifiMacStr;
        return _wifiMac;
    }

    private String getCPUID() {
        return WIFIMac.getCPUID();
    }

    /**
     * Returns the whole sysfs file, including any trailing newline, or "" when reading fails.
     */
    private String getEthAddress() {
        try {
            StringBuffer fileData = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(
                    new FileReader("/sys/class/net/eth0/address"));
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            reader.close();
            return fileData.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
