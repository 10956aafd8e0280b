/*
 * Client for an account and license service: it logs in, registers, charges, refreshes tokens and
 * polls short-lived request ids over HTTP through P2PSMgr.readHttpRtmfpFile, parsing the JSON
 * replies into AccountInfo and ProductInfo. Every request goes through readNetworkJSON, which
 * turns any reply whose "code" is not "OK" into onError, so higher layers only see successful
 * JSON. The login, register, charge and refresh requests hand the parsed AccountInfo to the caller
 * without storing it; saveAccount persists it in the "UserLicense" SharedPreferences, and
 * getCurrentAccountInfo serves one parsed copy until a save, logout or unloadCache marks it stale.
 * A Handler bound to the constructing thread delivers listener notifications and early errors, and
 * drives a periodic single-play check against a URL taken from the product config.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import b00li.util.MD5Util;
import b00li.util.ResetableTime;
import b00li.util.WIFIMac;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p2pproxy.P2PSActivate;

import welbetor.Interfaces;
import welbetor.P2PSMgr;

public class UserLicense2
{
    /**
     * Request-type codes that can be compared with PollInformation.type, which pollQid fills with
     * the server's integer type.
     */
    public static final int QID_TYPE_PURCHASE = 0x63707572;
    public static final int QID_TYPE_REG      = 0x63726567;
    public static final int QID_TYPE_LOGIN    = 0x636c6f67;
    
    /**
     * The two terminal poll statuses; as they are the two largest int values, pollQid can mark a
     * poll as ended with a single status >= 0x7ffffffe test.
     */
    public static final int QID_STATUS_ERROR  = 0x7ffffffe;
    public static final int QID_STATUS_DONE   = 0x7fffffff;
    
    private P2PSMgr _mgr;
    private String _appId;
    private String _deviceId;
    /**
     * _rootReg starts equal to _rootUrl and is only replaced by the five-argument constructor;
     * registerAccount is the only request sent to it.
     */
    private String _rootUrl, _rootReg;
    private Handler _handler;
    private String _packageName;
    /**
     * Hash of the first signing certificate, mixed into the hardware print; it stays 0, with
     * _packageName null and _appVersion 0, if the package lookup fails.
     */
    private int _appHashCode;
    private int _appVersion;
    private Context _ctx;
    
    private String _ua;
    /**
     * Overwritten from the "vms_marquee_text" entry of product_config whenever a login-state reply
     * carries it.
     */
    private String _message;

    public String getUA(){ return _ua; }
    public void setUA(String ua){ _ua = ua; }

    public String getMessage(){ return _message; }
    public void setMessage(String msg){ _message = msg; }


    private SharedPreferences _sp;
    
    /**
     * Starts true so the first getCurrentAccountInfo call parses the stored JSON; saveAccount,
     * logout and unloadCache set it again to force a re-read.
     */
    private boolean _accountInfoChanged = true;
    private AccountInfo _cachedAccountInfo;
    
    /**
     * Reads the package identity, loads or creates the device id, seeds the server clock from the
     * stored account and builds the Handler. Handler(Callback) binds to the calling thread's
     * Looper, so this must run on a thread that has one, and every posted callback later runs on
     * that thread.
     */
    public UserLicense2(Context ctx, P2PSMgr mgr, String rootUrl, String appId)
    {
        try
        {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signature.hashCode is derived from the certificate bytes, so the value stays the
            // same for a given signing key.
            _appHashCode = pi.signatures[0].hashCode();
            _packageName = ctx.getPackageName();
            _appVersion = pi.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        _ctx = ctx;
        _mgr = mgr;
        _rootUrl = rootUrl;
        _rootReg = rootUrl;
        _appId = appId;
        _sp = ctx.getSharedPreferences("UserLicense", Context.MODE_PRIVATE);
        _deviceId = _sp.getString("device_id", "");
        _serverTime = new ResetableTime();
        // A UUID with its dashes removed is 32 hex characters, so a stored value of any other
        // length is treated as absent and replaced; commit writes it synchronously so the new id
        // is on disk before construction continues.
        if(_deviceId == null || _deviceId.length() != 32)
        {
            _deviceId = UUID.randomUUID().toString();
            _deviceId = _deviceId.replaceAll("-", "");
            _sp.edit().putString("device_id", _deviceId).commit();
        }
        // This call also clears _accountInfoChanged and caches the parsed stored account for later
        // reads.
        AccountInfo cachedAccountInfo = getCurrentAccountInfo();
        if(cachedAccountInfo != null && cachedAccountInfo.serverTime != 0)
        {
            // AccountInfo.serverTime is in seconds and the clock works in milliseconds, hence the
            // * 1000. The clock is reset when it reads below the fixed millisecond bound or behind
            // the stored server time, e.g. a stored 1600000000 s resets a clock reading anything
            // earlier than 1600000000000 ms.
            if(_serverTime.getTime() < 1505800000000l || _serverTime.getTime() < cachedAccountInfo.serverTime * 1000)
                _serverTime.reset(cachedAccountInfo.serverTime * 1000);
        }
        // Every MSG_CHECK_SINGLE message is routed to _checkSingle; messages with other what
        // values are consumed and ignored.
        _handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg)
            {
                _handleMsg(msg);
                return true;
            }
        });
    }
    
    /**
     * Same as the four-argument constructor, but a non-empty rootReg sends registerAccount
     * requests to a different server root; null or "" keeps rootUrl.
     */
    public UserLicense2(Context ctx, P2PSMgr mgr, String rootUrl, String appId, String rootReg)
    {
        this(ctx, mgr, rootUrl, appId);
        if(rootReg != null && !"".equals(rootReg))
            _rootReg = rootReg;
    }
    
    private IOnLicenseUpdate _onLicenseUpdate;
    public void setOnLicenseUpdate(IOnLicenseUpdate onLicenseUpdate)
    {
        _onLicenseUpdate = onLicenseUpdate;
    }
    
    /**
     * The shared clock that each reply's server_time resets; callers get the same instance, so
     * later resets are visible to them.
     */
    public ResetableTime getServerTime()
    {
        return _serverTime;
    }
    private ResetableTime _serverTime;
    
    public String getDeviceId()
    {
        return _deviceId;
    }
    
    // The license needs a refresh when the last one is older than 10 minutes.
    private long _licenseRefreshTimeMS = 0, _licenseRefreshTimeNS = 0;
    /**
     * Both clocks are checked: 600000000000 ns and 600000 ms are each ten minutes, and Math.abs
     * makes a wall clock moved backwards count as expired too. Returns true until a login,
     * register, refresh or saveAccount has stamped the time.
     */
    public boolean needRefreshLicense()
    {
        long nt = System.nanoTime();
        long mt = System.currentTimeMillis();
        if(_licenseRefreshTimeMS == 0 || _licenseRefreshTimeNS == 0)
            return true;
        else if(Math.abs(nt - _licenseRefreshTimeNS) > 600000000000l)
            return true;
        else if(Math.abs(mt - _licenseRefreshTimeMS) > 600000)
            return true;
        return false;
    }
    
    /**
     * Stamped when a request starts rather than when its reply arrives, so even a failed request
     * defers the next refresh by ten minutes.
     */
    private void _updateRefreshTime()
    {
        _licenseRefreshTimeNS = System.nanoTime();
        _licenseRefreshTimeMS = System.currentTimeMillis();
    }
    
    private void _handleMsg(Message msg)
    {
        switch(msg.what)
        {
        case MSG_CHECK_SINGLE:
            _checkSingle();
            break;
        default:
            break;
        }
    }
    
    /**
     * Single funnel for service requests: a transport failure gives code "NETWORK", an empty body
     * gives "SERVER", and a parsed reply whose "code" is not "OK" is passed on with its own code
     * and "msg". Only a reply with code "OK" reaches onJSON, so callers never check the code
     * again.
     */
    private void readNetworkJSON(String root, String path, final IOnJSON cb)
    {
        _mgr.readHttpRtmfpFile(root, null, path, true, new Interfaces.OnHttpResponse()
        {
            @Override
            public void onData(boolean isError, boolean cache, byte[] buffer)
            {
                if(isError)
                {
                    cb.onError("NETWORK", "NETWORK I/O ERROR");
                    return;
                }
                else if(buffer == null || buffer.length == 0)
                {
                    cb.onError("SERVER", "SERVER I/O ERROR");
                    return;
                }
                
                JSONObject json;
                try
                {
                    // Any Throwable from decoding or parsing, including a body that is not a JSON
                    // object, ends in the generic SERVER error.
                    String all = new String(buffer, "UTF8");
                    json = new JSONObject(all);
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                    cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                    return;
                }
                // A missing "code" becomes "ERROR", so a reply without it is reported as an error
                // rather than accepted.
                String code = json.optString("code", "ERROR");
                if(code == null)
                    code = "ERROR";
                String errMsg = json.optString("msg", "UNKNOWN ERROR");
                if(errMsg == null)
                    errMsg = "UNKNOWN ERROR";
                if(!code.equals("OK"))
                {
                    cb.onError(code, errMsg);
                    return;
                }
                cb.onJSON(json);
            }
            
        });
    }
    
    /**
     * Asks for a registration request id; the reply must carry a non-empty "id" and a "maxAge",
     * where the -1 default stands for a missing value. The Qid timestamps itself on arrival, so
     * lifeTime counts down from then.
     */
    public void allocateRegisterQid(final IOnQid cb)
    {
        readNetworkJSON(_rootUrl, "/poll.sjs?req=reg", new IOnJSON()
        {
            @Override
            public void onError(String code, String msg)
            {
                cb.onError(code, msg);
            }
            
            @Override
            public void onJSON(JSONObject json)
            {
                String qid = json.optString("id", "");
                int maxAge = json.optInt("maxAge", -1);
                if(maxAge == -1 || qid == null || qid.equals(""))
                {
                    cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                    return;
                }
                cb.onQid(new Qid(qid, maxAge));
            }
        });
    }

    /**
     * Same exchange as allocateRegisterQid, with req=purchase.
     */
    public void allocatePurchaseQid(final IOnQid cb)
    {
        readNetworkJSON(_rootUrl, "/poll.sjs?req=purchase", new IOnJSON()
        {
            @Override
            public void onError(String code, String msg)
            {
                cb.onError(code, msg);
            }

            @Override
            public void onJSON(JSONObject json)
            {
                String qid = json.optString("id", "");
                int maxAge = json.optInt("maxAge", -1);
                if(maxAge == -1 || qid == null || qid.equals(""))
                {
                    cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                    return;
                }
                cb.onQid(new Qid(qid, maxAge));
            }
        });
    }
    
    /**
     * Same exchange as allocateRegisterQid, with req=login.
     */
    public void allocateLoginQid(final IOnQid cb)
    {
        readNetworkJSON(_rootUrl, "/poll.sjs?req=login", new IOnJSON()
        {
            @Override
            public void onError(String code, String msg)
            {
                cb.onError(code, msg);
            }
            
            @Override
            public void onJSON(JSONObject json)
            {
                String qid = json.optString("id", "");
                int maxAge = json.optInt("maxAge", -1);
                if(maxAge == -1 || qid == null || qid.equals(""))
                {
                    cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                    return;
                }
                cb.onQid(new Qid(qid, maxAge));
            }
        });
    }
    
    /**
     * Polls the state of a qid. The poll has ended when status is QID_STATUS_ERROR or QID_STATUS_DONE.
     */
    public void pollQid(String qid, final IOnPoll cb)
    {
        // The qid is appended to the path as given, without URL encoding. "type" and "status" must
        // be present, while "state" is optional and may be null in the result.
        readNetworkJSON(_rootUrl, "/poll.sjs?qid=" + qid, new IOnJSON()
        {
            @Override
            public void onError(String code, String msg)
            {
                cb.onError(code, msg);
            }
            
            @Override
            public void onJSON(JSONObject json)
            {
                String qid = json.optString("id", "");
                int maxAge = json.optInt("maxAge", -1);
                int type = json.optInt("type", -1);
                int status = json.optInt("status", -1);
                JSONObject state = json.optJSONObject("state");
                if(status == -1 || type == -1 || qid == null || qid.equals(""))
                {
                    cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
                    return;
                }
                // Example: status 0x7fffffff or 0x7ffffffe gives end = true; any lower status,
                // e.g. 3, leaves end false, meaning the request has not ended yet.
                boolean isEnd = (status >= 0x7ffffffe);
                PollInformation pi = new PollInformation();
                pi.id = qid;
                pi.maxAge = maxAge;
                pi.status = status;
                pi.state = state;
                pi.type = type;
                pi.end = isEnd;
                cb.onPoll(pi);
            }
        });
    }
    
    /**
     * Used for calls whose reply is not an account: a "request_logout" flag first clears the
     * stored account, and the JSON is delivered to onSuccess either way.
     */
    private void sendRequestAndGetResult(String requrl, final IOnAPIResult cb)
    {
        readNetworkJSON(_rootUrl, requrl, new IOnJSON()
        {
            @Override
            public void onError(String code, String msg)
            {
                cb.onError(code, msg);
            }
            
            @Override
            public void onJSON(JSONObject json)
            {
                if(json.optBoolean("request_logout", false))
                {
                    logout();
                    cb.onSuccess(json);
                    return;
                }
                cb.onSuccess(json);
            }
        });
    }
    
    /**
     * Login-state requests default to _rootUrl; only registerAccount uses the _rootReg variant.
     */
    private void sendRequestAndFetchLoginState(String requrl, final IOnLogin cb)
    {
        sendRequestAndFetchLoginState(_rootUrl, requrl, cb);
    }
    
    private void sendRegRequestAndFetchLoginState(String requrl, final IOnLogin cb)
    {
        sendRequestAndFetchLoginState(_rootReg, requrl, cb);
    }
    
    /**
     * Shared reply handling for login, register, charge and refresh: the JSON is parsed with
     * fromJSON(json, true) and handed to onLogin without being saved, so the caller decides
     * whether to call saveAccount. A "request_logout" flag instead logs out and reports
     * REQUEST_LOGOUT; a parse failure, including a malformed product entry or product_config,
     * reports SERVER.
     */
    private void sendRequestAndFetchLoginState(String root, String requrl, final IOnLogin cb)
    {
        readNetworkJSON(root, requrl, new IOnJSON()
        {
            @Override
            public void onError(String code, String msg)
            {
                cb.onError(code, msg);
            }
            
            @Override
            public void onJSON(JSONObject json)
            {
                AccountInfo ai;
                try
                {
                    if(json.optBoolean("request_logout", false))
                    {
                        logout();
                        cb.onError("REQUEST_LOGOUT", "");
                        return;
                    }
                    ai = AccountInfo.fromJSON(json, true);
                }
                catch(Throwable e)
                {
                    cb.onError("SERVER", "UNKNOWN SERVER RESPONSE");
                    return;
                }
                // server_time is in seconds; the clock is reset right away in milliseconds, while
                // the listener gets the seconds value later on the Handler thread.
                final long svTime = json.optLong("server_time", 0);
                if(svTime != 0)
                {
                	_serverTime.reset(svTime * 1000);
                	_handler.post(new Runnable() {
						@Override
						public void run()
						{
							if(_onLicenseUpdate != null)
			                {
								_onLicenseUpdate.onServerTimeUpdate(svTime);
			                }
						}
					});
                }
                try {
                    // The marquee text is optional; when present it overwrites _message, and an
                    // earlier message is kept when the entry is absent.
                    if(ai!=null && ai.product_config!=null && ai.product_config.has("vms_marquee_text"))
                    {
                        _message = ai.product_config.getString("vms_marquee_text");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                cb.onLogin(ai);
            }
        });
    }
    
    /**
     * Logs in with an account and password.
     * @param qid appended to the request if not empty.
     */
    public void login(String account, String password, String qid, final IOnLogin cb)
    {
        // Logging out first removes the stored account and stops the single-play check before the
        // request goes out, so a failed login leaves no account stored.
        logout();
        _updateRefreshTime();

        if(password == null)
            password = "";
        if(account == null)
            account = "";
        // Account and password are URL-encoded, while the app and device ids are appended as they
        // are; null inputs become empty strings so encode never sees null.
        String url = "/logon.sjs?from_app=1&account=" + URLEncoder.encode(account);
        url += "&password=" + URLEncoder.encode(password);
        url += "&app_id=" + _appId;
        url += "&device_id=" + _deviceId;
        if(qid != null && !qid.equals(""))
            url += "&qid=" + qid;
        sendRequestAndFetchLoginState(url, cb);
    }
    
    /**
     * Like login, but identifies by cid and also sends the caller-supplied hardware print and the
     * app versionCode as ver.
     */
    public void loginByCid(String cid, String password, String hardwarePrint, String qid, final IOnLogin cb)
    {
        logout();
        _updateRefreshTime();
        
        if(password == null)
            password = "";
        if(hardwarePrint == null)
            hardwarePrint = "";
        if(cid == null)
            cid = "";
        String url = "/logon.sjs?from_app=1&cid=" + URLEncoder.encode(cid);
        url += "&password=" + URLEncoder.encode(password);
        url += "&hardware=" + URLEncoder.encode(hardwarePrint);
        url += "&app_id=" + _appId;
        url += "&device_id=" + _deviceId;
        if(qid != null && !qid.equals(""))
            url += "&qid=" + qid;
        url += "&ver=" + _appVersion;
        sendRequestAndFetchLoginState(url, cb);
    }

    /**
     * Charges the current cid by an activation card number.
     */
    public void chargeCid(String sn, final IOnLogin cb)
    {
        // Needs stored customer info (cid plus product_config). Unlike the login calls it keeps
        // the current session and does not stamp the refresh time; the early error is posted to
        // the Handler, so onError never runs inside this call.
        AccountInfo info = getCurrentAccountInfo();
        if(info == null || !info.hasCustomerInfo())
        {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError("NO_ACCOUNT_INFO", "Does not have account info");
                }
            });
            return;
        }
        if(sn == null)
            sn = "";
        String url = "/chargesn.sjs?cid=" + URLEncoder.encode(info.cid);
        url += "&no=" + URLEncoder.encode(sn);
        url += "&app_id=" + _appId;
        url += "&device_id=" + _deviceId;
        sendRequestAndFetchLoginState(url, cb);
    }
    
    /**
     * Registers with a card number after logging out; a null number is sent as an empty value.
     */
    public void registerByNo(String no, String password, final IOnLogin cb)
    {
        logout();
        _updateRefreshTime();
        
        if(password == null)
            password = "";
        String url = "/regsn.sjs?no=" + URLEncoder.encode(no == null ? "" : no);
        url += "&password=" + URLEncoder.encode(password);
        url += "&app_id=" + _appId;
        url += "&device_id=" + _deviceId;
        
        sendRequestAndFetchLoginState(url, cb);
    }
    
    /**
     * Registration without a card number: no=0 is sent together with the product id and rid, which
     * are appended unencoded, plus an optional qid.
     */
    public void registerCid(String productId, String rid, String password, String qid, final IOnLogin cb)
    {
        logout();
        _updateRefreshTime();
        
        if(password == null)
            password = "";
        String url = "/regsn.sjs?no=0";
        url += "&password=" + URLEncoder.encode(password);
        url += "&app_id=" + _appId;
        url += "&device_id=" + _deviceId;
        url += "&product_id=" + productId;
        url += "&rid=" + rid;
        if(qid != null && !qid.isEmpty())
            url += "&qid=" + qid;
        
        sendRequestAndFetchLoginState(url, cb);
    }
    
    /**
     * Creates an account on _rootReg and returns its login state as login does, after logging out
     * first.
     */
    public void registerAccount(String account, String password, String rid, String productId, String qid, final IOnLogin cb)
    {
        logout();
        _updateRefreshTime();
        
        if(password == null)
            password = "";
        String url = "/register.sjs?from_app=1&account=" + URLEncoder.encode(account == null ? "" : account);
        url += "&password=" + URLEncoder.encode(password);
        url += "&app_id=" + _appId;
        url += "&product_id=" + productId;
        url += "&device_id=" + _deviceId;
        url += "&rid=" + rid;
        if(qid != null && !qid.equals(""))
            url += "&qid=" + qid;
        
        sendRegRequestAndFetchLoginState(url, cb);
    }
    
    /**
     * Refresh the account info and get the latest license.
     * <br>Params:<br>
     * <i>info</i>: The account info.
     * <i>cid</i>: the cid whose license should be refreshed, or null to refresh by the account.<br>
     * <i>productId</i>: sent only when no cid is used.
     *
     * @see AccountInfo
     */
    public void refreshAccount(AccountInfo info, String cid, String productId, final IOnLogin cb)
    {
        // Needs either account info or customer info; otherwise the error is posted to the Handler
        // and nothing is sent.
        if(info == null || (!info.hasAccountInfo() && !info.hasCustomerInfo()))
        {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError("NO_ACCOUNT_INFO", "Does not have account info");
                }
            });
            return;
        }
        _updateRefreshTime();
        String rtoken = "";
        // Token choice with a cid: when info has account info, the account refresh token is used
        // and the cid is still sent, e.g. refreshing cid "c1" of account "a" sends a's token plus
        // cid=c1. Only customer-only info whose cid matches uses the cid token; customer-only info
        // with another cid is rejected.
        if(cid != null && !cid.equals(""))
        {
            if(info.hasCustomerInfo() && cid.equals(info.cid) && !info.hasAccountInfo())
            {
                rtoken = info.cid_refresh_token;
            }
            else if(info.hasAccountInfo())
            {
                // info has account info.
                rtoken = info.account_refresh_token;
            }
            else
            {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError("NO_ACCOUNT_INFO", "Does not have current account info");
                    }
                });
                return;
            }
        }
        else if(info.hasAccountInfo())
        {
            // get refresh_token by account info.
            rtoken = info.account_refresh_token;
            // Clearing cid means no cid parameter is sent, which in turn allows productId to be
            // sent below.
            cid = null;
        }
        else
        {
            // get refresh_token by customer info.
            cid = info.cid;
            // With only customer info the stored cid is used although none was passed, so
            // productId is never sent on this path.
            rtoken = info.cid_refresh_token;
        }
        // A chosen token that is null or empty, e.g. customer info stored without a cid refresh
        // token, ends with the same posted error.
        if(rtoken == null || rtoken.equals(""))
        {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError("NO_ACCOUNT_INFO", "Does not have current account info");
                }
            });
            return;
        }
        // Only the refresh token is URL-encoded; cid, ids and the version are appended as they
        // are.
        String url = "/refresh.sjs?refresh_token=" + URLEncoder.encode(rtoken);
        if(cid != null)
            url += "&cid=" + cid;
        url += "&device_id=" + _deviceId;
        url += "&app_id=" + _appId;
        if(productId != null && cid == null)
            url += "&product_id=" + productId;
        url += "&ver=" + _appVersion;
        sendRequestAndFetchLoginState(url, cb);
    }
    
    /**
     * Drops the parsed copy so the next getCurrentAccountInfo re-reads and re-parses the
     * preferences.
     */
    public void unloadCache()
    {
        _accountInfoChanged = true;
        _cachedAccountInfo = null;
    }
    
    /**
     * Returns the same cached instance on every call until the flag is set again, so changes made
     * to the returned object are seen by later callers. The flag is cleared before parsing, so a
     * missing or unparsable entry caches null until the next save, logout or unloadCache.
     */
    public AccountInfo getCurrentAccountInfo()
    {
        try
        {
            if(!_accountInfoChanged)
                return _cachedAccountInfo;
            _accountInfoChanged = false;
            _cachedAccountInfo = null;
            String saved = _sp.getString("AccountInfo", "");
            if(saved == null || saved.equals(""))
                return null;
            JSONObject json = new JSONObject(saved);
            _cachedAccountInfo = AccountInfo.fromJSON(json, false);
            return _cachedAccountInfo;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public String getLastAccount()
    {
        return _sp.getString("LastAccount", null);
    }

    /**
     * Falls back to the "uid" entry of a second preferences file named "UserLicense " with a
     * trailing space, which is a different file from the one held in _sp.
     */
    public String getLastCid()
    {
        String v = _sp.getString("LastCid", null);
        if(v != null)
            return v;
        return _ctx.getSharedPreferences("UserLicense ", Context.MODE_PRIVATE).getString("uid", null);
    }

    /**
     * Reads only that second file's "uid", which logout clears.
     */
    public String getOldVersionCid()
    {
        return _ctx.getSharedPreferences("UserLicense ", Context.MODE_PRIVATE).getString("uid", null);
    }

    /**
     * Rejects info with neither account nor customer info and returns false if toJSON throws.
     * LastAccount and LastCid are only overwritten with non-null values, and logout does not
     * remove them, so getLastAccount and getLastCid keep returning earlier values.
     */
    public boolean saveAccount(AccountInfo ai)
    {
        if(ai == null)
            return false;
        if(!ai.hasCustomerInfo() && !ai.hasAccountInfo())
            return false;
        String json;
        try
        {
            json = ai.toJSON().toString();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return false;
        }
        _updateRefreshTime();
        _sp.edit().putString("AccountInfo", json).commit();
        if(ai.account != null)
            _sp.edit().putString("LastAccount", ai.account).commit();
        if(ai.cid != null)
            _sp.edit().putString("LastCid", ai.cid).commit();
        // Marks the cache stale so the next read parses the JSON just written; the listener is
        // notified later on the Handler thread.
        _accountInfoChanged = true;
        _handler.post(new Runnable() {
			@Override
			public void run()
			{
				if(_onLicenseUpdate != null)
                {
                    _onLicenseUpdate.onLicenseUpdate();
                }
			}
		});
        return true;
    }
    
    /**
     * Will change account info if success.
     */
    public void updateCurrentLicenseInfo(final IOnLogin cb)
    {
        // ai is the cached instance itself, so each updateAccountInfo below changes it in place
        // before anything is saved.
        final AccountInfo ai = getCurrentAccountInfo();
        if(ai == null || (!ai.hasAccountInfo() && !ai.hasCustomerInfo()))
        {
            // With nothing to refresh, onError is called first, then the device's wall clock
            // becomes the server time and the listener gets it in seconds.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError("NO_ACCOUNT_INFO", "Does not have account info");
                    long serverTime = (new Date()).getTime();
                    _serverTime.reset(serverTime);
                    if(_onLicenseUpdate != null)
                    {
                        _onLicenseUpdate.onServerTimeUpdate(serverTime / 1000);
                    }
                }
            });
            return;
        }
        // Account path: refresh by account and merge, then, if a cid is known, refresh that cid
        // and merge again; refreshAccount uses the account token for that second call because ai
        // has account info.
        if(ai.hasAccountInfo()){
            refreshAccount(ai, null, null, new IOnLogin() {
                @Override
                public void onError(String code, String msg) {
                    cb.onError(code, msg);
                }

                @Override
                public void onLogin(AccountInfo ai2) {
                    ai.updateAccountInfo(ai2);
                    if (ai.cid != null) {
                        refreshAccount(ai, ai.cid, null, new IOnLogin() {
                            @Override
                            public void onError(String code, String msg) {
                                cb.onError(code, msg);
                            }

                            @Override
                            public void onLogin(AccountInfo ai3) {
                                ai.updateAccountInfo(ai3);
                                AccountInfo cached = getCurrentAccountInfo();
                                // Compares the merged info with what is stored now; after a
                                // logout, or when the stored account or cid no longer matches, the
                                // result is reported as ACCOUNT_CHANGED instead of saved. When
                                // nothing was reloaded, cached is the same object as ai and the
                                // test passes.
                                if (!ai.isTheSameAccountAndCustomer(cached)) {
                                    // account info changed.
                                    cb.onError("ACCOUNT_CHANGED", "Account info is changed");
                                    return;
                                }
                                saveAccount(ai);
                                cb.onLogin(ai);
                            }
                        });
                    } else {
                        AccountInfo cached = getCurrentAccountInfo();
                        if (!ai.isTheSameAccountAndCustomer(cached)) {
                            // account info changed.
                            cb.onError("ACCOUNT_CHANGED", "Account info is changed");
                            return;
                        }
                        saveAccount(ai);
                        cb.onLogin(ai);
                    }
                }
            });
        }else{
            // Customer-only path: a single refresh with the cid token, then the same
            // compare-and-save step.
            refreshAccount(ai, ai.cid, null, new IOnLogin() {
                @Override
                public void onError(String code, String msg) {
                    cb.onError(code, msg);
                }

                @Override
                public void onLogin(AccountInfo ai2) {
                    ai.updateAccountInfo(ai2);
                    AccountInfo cached = getCurrentAccountInfo();
                    if (!ai.isTheSameAccountAndCustomer(cached)) {
                        // account info changed.
                        cb.onError("ACCOUNT_CHANGED", "Account info is changed");
                        return;
                    }
                    saveAccount(ai);
                    cb.onLogin(ai);
                }
            });
        }
    }

    /**
     * The product_id argument is sent as the cid parameter. The request waits for
     * getHardwarePrint, so it only leaves after the Wi-Fi MAC lookup calls back, and the print is
     * appended unencoded; a null password is omitted from the query rather than sent empty.
     */
    public void changePasswordForCid(String product_id, String old_pass, String new_pass, final IOnAPIResult cb){
        String url = "/chpwd.sjs?cid=" + URLEncoder.encode(product_id == null ? "" : product_id);
        if(old_pass != null)
            url += "&password=" + URLEncoder.encode(old_pass);
        if(new_pass != null)
            url += "&new_password=" + URLEncoder.encode(new_pass);
        final String f_url = url;
        getHardwarePrint(new IOnHardwarePrint() {
            @Override
            public void onHardwarePrint(String hardwarePrint) {
                String p_url = f_url + "&hardware=" + hardwarePrint;
                sendRequestAndGetResult(p_url, cb);
            }
        });
    }

    /**
     * Same query as the cid variant but keyed by account and without a hardware print; the reply
     * still goes through the request_logout handling of sendRequestAndGetResult.
     */
    public void changePasswordForAccount(String account, String old_pass, String new_pass, final IOnAPIResult cb){
        String url = "/chpwd.sjs?account=" + URLEncoder.encode(account == null ? "" : account);
        if(old_pass != null)
            url += "&password=" + URLEncoder.encode(old_pass);
        if(new_pass != null)
            url += "&new_password=" + URLEncoder.encode(new_pass);
        final String f_url = url;
        sendRequestAndGetResult(f_url, cb);
    }


    /**
     * Stops the single-play check, removes the stored account, marks the cache stale and clears
     * "uid" in the second preferences file; the refresh stamps, LastAccount and LastCid are left
     * as they are, and the listener is notified on the Handler thread.
     */
    public void logout()
    {
    	stopSinglePlay();
        _sp.edit().remove("AccountInfo").commit();
    	_accountInfoChanged = true;
    	_ctx.getSharedPreferences("UserLicense ", Context.MODE_PRIVATE).edit().putString("uid", null).commit();
    	_handler.post(new Runnable() {
			@Override
			public void run()
			{
				if(_onLicenseUpdate != null)
				{
					_onLicenseUpdate.onLicenseUpdate();
				}
			}
		});
    }
    
    /**
     * Builds a device print from the signing-certificate hash, package name, Wi-Fi MAC, CPU id and
     * eth0 MAC, concatenated in that order and passed through MD5Util.MD5, keeping the first 16
     * characters. Any change to an input or to the order changes the print; the result arrives
     * through WIFIMac's callback, which is handed _handler.
     */
    public void getHardwarePrint(final IOnHardwarePrint cb)
    {
        String mac = P2PSActivate.getMac("eth0");
        if(mac == null)
            mac = "";
        final String fmac = mac;
        WIFIMac.getMac(new WIFIMac.IOnGetMac()
        {
            @Override
            public void onGetMac(String mac)
            {
                String cmac = WIFIMac.getCPUID();
                // _appHashCode is an int, but adding _packageName turns the whole expression into
                // string concatenation, e.g. 12345 + "a.b" gives "12345a.b".
                String dd = MD5Util.MD5(_appHashCode + _packageName + mac + cmac + fmac);
                String fp = dd.substring(0, 16);
                cb.onHardwarePrint(fp);
            }
            
        }, _ctx, _handler);
    }
    
    /**
     * Single-play state: _checkSingleRunning keeps at most one check request outstanding,
     * _enableCheckSingle gates rescheduling and the callback, and _ownPlay holds the server's last
     * "own" answer and is sent with the next check.
     */
    private IOnSinglePlay _singlePlayCB;
    private boolean _checkSingleRunning;
    private boolean _enableCheckSingle;
    private boolean _ownPlay;
    private static final int MSG_CHECK_SINGLE = 1001;
    public void setOnSinglePlay(IOnSinglePlay cb)
    {
        _singlePlayCB = cb;
    }
    
    private long _checkSingleCount;
    /**
     * Enables the periodic check and runs one at once; own = true resets _ownPlay to false before
     * that request, own = false keeps the last answer.
     */
    public void startSinglePlay(boolean own)
    {
        _enableCheckSingle = true;
        _checkSingleCount ++;
        if(own)
            _ownPlay = false;
        _checkSingle();
    }
    
    /**
     * Disables the check and drops any queued one; a request already in flight still completes and
     * clears _checkSingleRunning, but neither calls back nor reschedules because the flag is now
     * off.
     */
    public void stopSinglePlay()
    {
        _enableCheckSingle = false;
        _checkSingleCount ++;
        _ownPlay = false;
        _handler.removeMessages(MSG_CHECK_SINGLE);
    }

    
    /**
     * Each run removes any queued message first so at most one stays pending. With no
     * product_config, no cid access token or no "single" URL, it only retries in 60000 ms.
     */
    private void _checkSingle()
    {
        if(_checkSingleRunning)
            return;
        _handler.removeMessages(MSG_CHECK_SINGLE);
        if(!_enableCheckSingle)
            return;
        AccountInfo ai = getCurrentAccountInfo();
        if(ai == null || ai.product_config == null || ai.cid_access_token == null)
        {
            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
            return;
        }
        // The "single" entry must already hold a query string, since the parameters are appended
        // with '&'; the UA is appended unencoded.
        String url = ai.product_config.optString("single");
        if(url == null || url.equals(""))
        {
            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
            return;
        }
        url += "&own=" + _ownPlay + "&access_token=" + URLEncoder.encode(ai.cid_access_token);
        if(_ua != null){
            url += "&ua=" + _ua;
        }
        String root;
        try
        {
            URI uri = new URI(url);
            URI root2 = new URI(uri.getScheme(), "//" + uri.getAuthority(), null);
            root = root2.toString();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
            return;
        }
        // Set before sending and cleared first thing in the reply, so any call in between returns
        // early without scheduling.
        _checkSingleRunning = true;
        _mgr.readHttpRtmfpFile(root, null, url, true, new Interfaces.OnHttpResponse()
        {
            @Override
            public void onData(boolean isError, boolean cache, byte[] buffer)
            {
                _checkSingleRunning = false;
                if(!isError)
                {
                    try
                    {
                        JSONObject json = new JSONObject(new String(buffer, "UTF8"));
                        String code = json.getString("code");
                        // Only a reply with code "OK" updates _ownPlay and notifies, and the
                        // listener gets the negation of "own"; any other code still counts as
                        // success for scheduling.
                        if(code.equals("OK"))
                        {
                            boolean own = json.getBoolean("own");
                            _ownPlay = own;
                            if(_singlePlayCB != null && _enableCheckSingle)
                                _singlePlayCB.onSinglePlay(!own);
                        }
                    }
                    catch(Throwable e)
                    {
                        e.printStackTrace();
                        // A missing field, a null body or bad JSON is treated like a network
                        // error, which shortens the next retry to 10000 ms instead of 60000 ms.
                        isError = true;
                    }
                }
                _handler.removeMessages(MSG_CHECK_SINGLE);
                if(_enableCheckSingle)
                {
                    if(isError)
                        _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 10000);
                    else
                        _handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
                }
            }
        });
    }
    
    /**
     * After stopping the check, clears every pending message and posted runnable, including
     * listener notifications not yet delivered.
     */
    public void destroy()
    {
        stopSinglePlay();
        _handler.removeCallbacksAndMessages(null);
    }
    
    public static interface IOnSinglePlay
    {
        /**
         * Receives the negation of the server's "own" flag from each successful check.
         */
        public void onSinglePlay(boolean ownNotifyClose);
    }

    /**
     * Result of sendRequestAndGetResult: the reply JSON on code "OK", otherwise the code and
     * message from readNetworkJSON.
     */
    public static interface IOnAPIResult
    {

        public void onSuccess(JSONObject options);
        public void onError(String code, String msg);
    }
    
    /**
     * Notifications posted to the Handler thread: onLicenseUpdate after saveAccount and logout,
     * onServerTimeUpdate with the new server time in seconds.
     */
    public static interface IOnLicenseUpdate
    {
        public void onLicenseUpdate();
        public void onServerTimeUpdate(long st);
    }
    
    /**
     * Internal result of readNetworkJSON; onJSON only receives replies whose "code" was "OK".
     */
    private static interface IOnJSON
    {
        public void onError(String errorCode, String errorMessage);
        public void onJSON(JSONObject json);
    }
    
    public static interface IOnQid
    {
        public void onError(String errorCode, String errorMessage);
        public void onQid(Qid qid);
    }
    
    /**
     * Request id with the server's maxAge, counted in seconds by lifeTime and timed from
     * construction on the monotonic nanoTime clock.
     */
    public static class Qid
    {
        protected Qid(String id, int maxAge)
        {
            _qid = id;
            _maxAge = maxAge;
            _createTime = System.nanoTime();
        }
        
        private String _qid;
        private int _maxAge;
        private long _createTime;
        
        public String getQid()
        {
            return _qid;
        }
        
        public int lifeTime()
        {
            long nt = System.nanoTime();
            // Elapsed whole seconds, truncated: with maxAge 120 and 30.7 s since creation,
            // lifetime is 30 and the method returns 90; the result goes negative once maxAge has
            // passed.
            int lifetime = (int)((nt - _createTime) / 1000000000);
            return _maxAge - lifetime;
        }
    }
    
    /**
     * Raw fields of one poll reply; end is true for either terminal status, and maxAge stays -1
     * and state null when the reply omits them.
     */
    public static class PollInformation
    {
        public String id;
        public int maxAge;
        public int type;
        public int status;
        public JSONObject state;
        public boolean end;
    }
    
    public static interface IOnPoll
    {
        public void onError(String errorCode, String errorMessage);
        public void onPoll(PollInformation pi);
    }
    
    /**
     * Result of the login, register, charge and refresh calls; onError may be posted to the
     * Handler or come from the network reply.
     */
    public static interface IOnLogin
    {
        public void onError(String errorCode, String errorMessage);
        public void onLogin(AccountInfo ai);
    }
    
    /**
     * Merged view of an account session and a customer (cid) session, each with its own access and
     * refresh tokens; either half may be absent. The same object is written to preferences with
     * toJSON and read back with fromJSON(json, false).
     */
    public static class AccountInfo
    {
        public String account, cid;
        public JSONObject product_config;
        public ProductInfo[] products;
        public long serverTime;//服务器时间(s).
        public boolean confirmed;
        
        
        public String account_access_token, account_refresh_token;
        public String cid_access_token, cid_refresh_token;

        /**
         * Compares identity only, never tokens: account names must match when both have account
         * info, and cids must match when both have customer info, while one side having a half the
         * other lacks gives false. For example, both with account "a" but only one with customer
         * info gives false; neither side having either half gives true. Customer info also needs
         * product_config, so a bare cid counts as absent.
         */
        public boolean isTheSameAccountAndCustomer(AccountInfo other)
        {
            if(other == null)
                return false;
            boolean hasA = hasAccountInfo();
            boolean otherHasA = other.hasAccountInfo();
            boolean hasC = hasCustomerInfo();
            boolean otherHasC = other.hasCustomerInfo();
            if(hasA && otherHasA)
            {
                if(!other.account.equals(account))
                    return false;
                if(hasC && otherHasC)
                {
                    if(!other.cid.equals(cid))
                        return false;
                }
                // It's negative if only one of them has customer ID.
                else if(hasC ^ otherHasC)
                    return false;
            }
            // Negative if only one of them has account info.
            else if(otherHasA ^ hasA)
                return false;
            // should have the only one customer id without any account info.
            else if(hasC && otherHasC)
            {
                if(!other.cid.equals(cid))
                    return false;
            }
            else if(hasC ^ otherHasC)
                return false;
            return true;
        }
        
        /**
         * Update it when you request the AccountInfo from server.<br>
         * Returns false without changing anything if both have an account and the accounts differ.<br>
         * Fields that are null (or 0/false) in the given AccountInfo are kept, except the cid tokens,
         * which are replaced together with the cid.
         */
        public boolean updateAccountInfo(AccountInfo ai)
        {
            // Only an account clash blocks the merge; a different cid is accepted and replaces the
            // current one.
            if(account != null && ai.account != null && !account.equals(ai.account))
                return false;
            if(ai.account != null)
            {
                account = ai.account;
                if(ai.account_access_token != null)
                    account_access_token = ai.account_access_token;
                if(ai.account_refresh_token != null)
                    account_refresh_token = ai.account_refresh_token;
            }
            // When the reply names a cid, its tokens and product_config are all taken even if
            // null, while an account-only reply keeps the stored cid tokens.
            if(ai.cid != null)
            {
                cid = ai.cid;
                cid_access_token = ai.cid_access_token;
                cid_refresh_token = ai.cid_refresh_token;
                product_config = ai.product_config;
            }
            if(ai.product_config != null)
            {
                product_config = ai.product_config;
            }

            if(ai.products != null)
            {
                products = ai.products;
            }
            if(ai.serverTime != 0)
            {
                serverTime = ai.serverTime;
            }
            // confirmed can only turn true through a merge, never back to false.
            if(ai.confirmed)
            {
                confirmed = ai.confirmed;
            }

            return true;
        }
        
        /**
         * Finds the product whose cid equals this info's cid; returns null without customer info,
         * with no products or with no match.
         */
        public ProductInfo getCurrentProduct()
        {
            if(!hasCustomerInfo())
                return null;
            if(products == null || products.length == 0)
                return null;
            for(int i=0; i<products.length; ++i)
            {
                if(cid.equals(products[i].cid))
                    return products[i];
            }
            return null;
        }
        
        /**
         * All three fields are required, so an account name without both tokens counts as no
         * account info.
         */
        public boolean hasAccountInfo()
        {
            return account != null && account_refresh_token != null && account_access_token != null;
        }
        
        public boolean hasCustomerInfo()
        {
            return cid != null && product_config != null;
        }

        public boolean hasCustomerTokenInfo()
        {
            if(!hasCustomerInfo())
                return false;
            return cid_access_token != null && cid_refresh_token != null;
        }
        
        /**
         * Null fields are left out, since org.json's put with a null value removes the key, and
         * serverTime 0 is also omitted, so fromJSON's defaults restore them on reading.
         */
        public JSONObject toJSON() throws JSONException
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", account);
            jsonObject.put("cid", cid);
            jsonObject.put("account_access_token", account_access_token);
            jsonObject.put("account_refresh_token", account_refresh_token);
            jsonObject.put("cid_access_token", cid_access_token);
            jsonObject.put("cid_refresh_token", cid_refresh_token);
            jsonObject.put("product_config", product_config);

            if(products != null)
            {
                JSONArray jsonArray = new JSONArray();
                for(int i=0; i<products.length; ++i)
                {
                    ProductInfo pi = products[i];
                    jsonArray.put(pi.toJSON());
                }
                jsonObject.put("products", jsonArray);
            }

            if(serverTime != 0)
            {
                jsonObject.put("server_time", serverTime);
            }
            jsonObject.put("confirmed", confirmed);
            return jsonObject;
        }
        
        /**
         * fromServer: the server sends the tokens as 'access_token' and 'refresh_token', which belong to the cid
         * if one is given and to the account otherwise; 'product_config' is then a JSON string.<br>
         * Otherwise the stored format written by toJSON() is read.
         */
        public static AccountInfo fromJSON(JSONObject json, boolean fromServer) throws JSONException
        {
            // The products array is parsed the same way in both modes, and a product missing a
            // required key makes the whole call throw.
            AccountInfo ai = new AccountInfo();
            ai.account = json.optString("account", null);
            ai.cid = json.optString("cid", null);
            if(fromServer)
            {
                // A server reply carries a single token pair: a reply with cid "c1" fills
                // cid_access_token and cid_refresh_token and leaves the account tokens null, even
                // if the reply also names an account.
                if(ai.cid == null)
                {
                    ai.account_access_token = json.optString("access_token", null);
                    ai.account_refresh_token = json.optString("refresh_token", null);
                }
                else
                {
                    ai.cid_access_token = json.optString("access_token", null);
                    ai.cid_refresh_token = json.optString("refresh_token", null);
                }
                // From the server, product_config arrives as a JSON string that is parsed here; an
                // empty string leaves it null and an invalid one throws.
                String config = json.optString("product_config", null);
                if(config != null && !config.equals(""))
                {
                    ai.product_config = new JSONObject(config);
                }
            }
            else
            {
                ai.account_access_token = json.optString("account_access_token", null);
                ai.account_refresh_token = json.optString("account_refresh_token", null);
                ai.cid_access_token = json.optString("cid_access_token", null);
                ai.cid_refresh_token = json.optString("cid_refresh_token", null);
                // The stored format holds product_config as a nested object, as toJSON writes it.
                ai.product_config = json.optJSONObject("product_config");
            }

            JSONArray ja = json.optJSONArray("products");
            if(ja != null)
            {
                int count = ja.length();
                ai.products = new ProductInfo[count];
                for(int i=0; i<count; ++i)
                {
                    JSONObject prod = ja.getJSONObject(i);
                    ai.products[i] = ProductInfo.fromJSON(prod);
                }
            }
            ai.serverTime = json.optLong("server_time", 0);
            ai.confirmed = json.optBoolean("confirmed", false);

            return ai;
        }

    }
    
    /**
     * One product entry of an account; the JSON key for expireTime is "expire", and toJSON and
     * fromJSON use the same keys so stored entries round-trip.
     */
    public static class ProductInfo
    {
        public String cid;
        public String productName;
        public String pid;
        public long createTime;
        public long expireTime;
        public boolean trial;
        public long leftTime;
        public boolean enabled;
        
        public JSONObject toJSON() throws JSONException
        {
            JSONObject jso = new JSONObject();
            jso.put("cid", cid);
            jso.put("create_time", createTime);
            jso.put("expire", expireTime);
            jso.put("trial", trial);
            jso.put("left_time", leftTime);
            jso.put("enabled", enabled);
            jso.put("pid", pid);
            jso.put("product_name", productName);
            return jso;
        }
        
        public static ProductInfo fromJSON(JSONObject jsonObj) throws JSONException
        {
            ProductInfo pi = new ProductInfo();
            // cid, create_time, expire, left_time, pid and product_name are required; getString
            // and getLong throw when they are missing.
            pi.cid = jsonObj.getString("cid");
            pi.createTime = jsonObj.getLong("create_time");
            pi.expireTime = jsonObj.getLong("expire");
            // trial and enabled accept either a boolean or an integer, 0 meaning false and any
            // other number true; if neither reading works, the exception propagates to the caller.
            try
            {
                pi.trial = jsonObj.getBoolean("trial");
            }
            catch(Throwable e)
            {
                pi.trial = jsonObj.getInt("trial") == 0 ? false : true;
            }
            pi.leftTime = jsonObj.getLong("left_time");
            try
            {
                pi.enabled = jsonObj.getBoolean("enabled");
            }
            catch(Throwable e)
            {
                pi.enabled = jsonObj.getInt("enabled") == 0 ? false : true;
            }
            pi.pid = jsonObj.getString("pid");
            pi.productName = jsonObj.getString("product_name");
            return pi;
        }
    }
    
    /**
     * Receives the 16-character print built by getHardwarePrint.
     */
    public static interface IOnHardwarePrint
    {
        public void onHardwarePrint(String mac);
    }

    /**
     * Values for setUA; _checkSingle appends the current UA, unencoded, as the ua parameter.
     */
    public static final String UA_PHONE = "android-phone";
    public static final String UA_BOX = "android-tvbox";
}
