/*
 * Keeps a device's license session with a remote server. Each request URL is built from a primary
 * root and an optional backup root. A background task runs the HTTP call, and a reply whose code
 * is "OK" is handed to a JSON callback. The login, registration, refresh and charge calls all go
 * through sendRequestAndFetchLoginState, which parses the reply into an AccountInfo. saveAccount
 * stores that in SharedPreferences together with an MD5 integrity value tied to the device id, and
 * getCurrentAccountInfo reads it back through a cache. A Handler created on the constructing
 * thread drives the license auto-refresh loop and the single-play check loop, and posts update
 * notifications; destroy stops both loops.
 */
package b00li.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener2;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.BackgroundTask;
import b00li.util.MD5Util;
import b00li.util.ResetableTime;
import b00li.util.WIFIMac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p2pproxy.P2PSActivate;

import welbetor.Interfaces;
import welbetor.P2PSMgr;

public class TVUMLicense {
	/**
	 * One licensed product of an account. toJSON and fromJSON use the same keys, so a stored entry
	 * reads back unchanged.
	 */
	public static class ProductInfo {
		public String cid;
		public long createTime;
		public long expireTime;
		public boolean trial;
		public long leftTime;
		public boolean enabled;
		public String pid;
		public String productName;

		public JSONObject toJSON() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("cid", cid);
			obj.put("create_time", createTime);
			obj.put("expire", expireTime);
			obj.put("trial", trial);
			obj.put("left_time", leftTime);
			obj.put("enabled", enabled);
			obj.put("pid", pid);
			obj.put("product_name", productName);
			return obj;
		}

		/**
		 * Every key is required, so a missing key throws JSONException. trial and enabled may
		 * arrive either as JSON booleans or as integers. getBoolean throws on a number, so the
		 * fallback reads an int, and any nonzero value counts as true.
		 */
		static public ProductInfo fromJSON(JSONObject ji) throws JSONException {
			ProductInfo pi = new ProductInfo();
			pi.cid = ji.getString("cid");
			pi.createTime = ji.getLong("create_time");
			pi.expireTime = ji.getLong("expire");
			try {
				pi.trial = ji.getBoolean("trial");
			} catch (Throwable t1) {
				pi.trial = ji.getInt("trial") != 0;
			}
			pi.leftTime = ji.getLong("left_time");
			try {
				pi.enabled = ji.getBoolean("enabled");
			} catch (Throwable t2) {
				pi.enabled = ji.getInt("enabled") != 0;
			}
			pi.pid = ji.getString("pid");
			pi.productName = ji.getString("product_name");
			return pi;
		}
	}

	/**
	 * Holds two token pairs: one for the account (a login name) and one for the customer id (cid).
	 * It also holds that cid's product_config and product list, and the server time in seconds.
	 */
	public static class AccountInfo {
		public String account;
		public String cid;
		public String account_access_token;
		public String account_refresh_token;
		public String cid_access_token;
		public String cid_refresh_token;
		public JSONObject product_config;
		public ProductInfo products[];
		public long serverTime;
		public boolean confirmed;

		/**
		 * Compares account names only when both sides hold full account info, and compares cids
		 * only when both hold full customer info. If exactly one side has full account info, the
		 * result is false. Example: this has account "a" and cid "X"; ci has account "a" but no
		 * customer info. The inner have_account ^ have_customer2 test is then true, so the result
		 * is false. A null ci also gives false.
		 */
		public boolean isTheSameAccountAndCustomer(AccountInfo ci) {
			if (ci == null)
				return false;
			boolean have_account = hasAccountInfo();
			boolean have_customer = hasCustomerInfo();
			boolean have_account2 = ci.hasAccountInfo();
			boolean have_customer2 = ci.hasCustomerInfo();
			if (have_account && have_account2) {
				if (!ci.account.equals(account))
					return false;
				if (have_customer && have_customer2) {
					if (!ci.cid.equals(cid))
						return false;
				} else if (have_account ^ have_customer2) {
					return false;
				}
			} else if (have_account ^ have_account2) {
				return false;
			} else {
				if (have_customer && have_customer2) {
					if (!ci.cid.equals(cid))
						return false;
				} else if (have_account ^ have_customer2) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Merges ci into this object in place. It returns false and changes nothing when both
		 * sides name different accounts. Fields absent from ci keep their old values. confirmed
		 * can be turned on by a merge but never turned off.
		 */
		public boolean updateAccountInfo(AccountInfo ci) {
			if (account != null && ci.account != null && !account.equals(ci.account))
				return false;
			if (ci.account != null) {
				account = ci.account;
				if (ci.account_access_token != null)
					account_access_token = ci.account_access_token;
				if (ci.account_refresh_token != null)
					account_refresh_token = ci.account_refresh_token;
			}
			// When ci carries a cid, both cid tokens and product_config are replaced, even if ci's
			// values are null. A non-null product_config in ci is then applied again below.
			if (ci.cid != null) {
				cid = ci.cid;
				cid_access_token = ci.cid_access_token;
				cid_refresh_token = ci.cid_refresh_token;
				product_config = ci.product_config;
			}
			if (ci.product_config != null)
				product_config = ci.product_config;
			if (ci.products != null)
				products = ci.products;
			if (ci.serverTime != 0)
				serverTime = ci.serverTime;
			if (ci.confirmed)
				confirmed = ci.confirmed;
			return true;
		}

		/**
		 * Returns the product entry whose cid matches this cid. Returns null without full customer
		 * info, with no products, or with no match.
		 */
		public ProductInfo getCurrentProduct() {
			if (!hasCustomerInfo())
				return null;
			if (products == null || products.length == 0)
				return null;
			for (int i = 0; i < products.length; i++)
				if (cid.equals(products[i].cid))
					return products[i];
			return null;
		}

		/**
		 * Full account info needs the name and both account tokens.
		 */
		public boolean hasAccountInfo() {
			return account != null && account_refresh_token != null && account_access_token != null;
		}

		/**
		 * Full customer info needs cid, product_config and the refresh token, but not the access
		 * token; hasCustomerTokenInfo adds that check.
		 */
		public boolean hasCustomerInfo() {
			return cid != null && product_config != null && cid_refresh_token != null;
		}

		public boolean hasCustomerTokenInfo() {
			if (!hasCustomerInfo())
				return false;
			return cid_access_token != null && cid_refresh_token != null;
		}

		/**
		 * Empty means both account and cid are null or zero-length. Tokens are not consulted.
		 */
		public boolean isEmpty() {
			if (account != null && !account.isEmpty()) {
				return false;
			} else if (cid != null && !cid.isEmpty()) {
				return false;
			}
			return true;
		}

		/**
		 * Produces the layout that fromJSON reads with refresh false. org.json drops a key put
		 * with a null value, so unset fields are simply absent. products and server_time are
		 * written only when set.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("account", account);
			obj.put("cid", cid);
			obj.put("account_access_token", account_access_token);
			obj.put("account_refresh_token", account_refresh_token);
			obj.put("cid_access_token", cid_access_token);
			obj.put("cid_refresh_token", cid_refresh_token);
			obj.put("product_config", product_config);
			if (products != null) {
				JSONArray products_obj = new JSONArray();
				for (int i = 0; i < products.length; i++) {
					products_obj.put(products[i].toJSON());
				}
				obj.put("products", products_obj);
			}
			if (serverTime != 0) {
				obj.put("server_time", serverTime);
			}
			obj.put("confirmed", confirmed);
			return obj;
		}

		/**
		 * Uses the stored product_config only if it parses into a non-empty ProductConfig;
		 * otherwise returns defaultConfig unchanged.
		 */
		public ProductConfig toProductConfig(ProductConfig defaultConfig) {
			if (product_config != null) {
				ProductConfig config = new ProductConfig(product_config);
				if (!config.empty()) {
					return config;
				}
			}
			return defaultConfig;
		}

		/**
		 * Reads one of two layouts. With refresh true, it reads a server reply: a single
		 * access_token/refresh_token pair goes to the account fields when the reply has no cid,
		 * and to the cid fields when it has one. In that layout product_config is a string holding
		 * JSON, and an empty string leaves the field null. With refresh false, it reads the stored
		 * layout written by toJSON.
		 */
		static public AccountInfo fromJSON(JSONObject obj, boolean refresh) throws JSONException {
			AccountInfo ai = new AccountInfo();
			ai.account = obj.optString("account", null);
			ai.cid = obj.optString("cid", null);
			if (refresh) {
				if (ai.cid == null) {
					ai.account_access_token = obj.optString("access_token", null);
					ai.account_refresh_token = obj.optString("refresh_token", null);
				} else {
					ai.cid_access_token = obj.optString("access_token", null);
					ai.cid_refresh_token = obj.optString("refresh_token", null);
				}
				String sc = obj.optString("product_config", null);
				if (sc != null && !sc.equals("")) {
					ai.product_config = new JSONObject(sc);
				}
			} else {
				ai.account_access_token = obj.optString("account_access_token", null);
				ai.account_refresh_token = obj.optString("account_refresh_token", null);
				ai.cid_access_token = obj.optString("cid_access_token", null);
				ai.cid_refresh_token = obj.optString("cid_refresh_token", null);
				ai.product_config = obj.optJSONObject("product_config");
			}
			// Both layouts parse products the same way. One malformed entry makes the whole call
			// throw.
			JSONArray products_obj = obj.optJSONArray("products");
			if (products_obj != null) {
				ai.products = new ProductInfo[products_obj.length()];
				for (int i = 0; i < ai.products.length; i++)
					ai.products[i] = ProductInfo.fromJSON(products_obj.getJSONObject(i));
			}
			// server_time is in seconds; the code elsewhere multiplies it by 1000 before resetting
			// _serverTime.
			ai.serverTime = obj.optLong("server_time", 0);
			ai.confirmed = obj.optBoolean("confirmed", false);
			return ai;
		}
	}

	/**
	 * A clock reset from server replies; the reset values are in milliseconds.
	 */
	private ResetableTime _serverTime;
	private P2PSMgr _mgr;
	private AccountInfo _cachedAccountInfo;
	/**
	 * Starts true so the first getCurrentAccountInfo call reads SharedPreferences instead of
	 * returning the empty cache.
	 */
	private boolean _accountInfoChanged = true;
	/**
	 * A 32-character id persisted in the "UserLicense" preferences. It is sent with requests and
	 * salts the integrity hash.
	 */
	private String _deviceId;
	public static final String UA_PHONE = "android-phone";
	public static final String UA_BOX = "android-tvbox";
	/**
	 * When non-null, appended to the single-play query as ua=.
	 */
	private String _ua;

	public String getUA() {
		return _ua;
	}

	public void setUA(String ua) {
		_ua = ua;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		_message = message;
	}

	/**
	 * Filled from product_config's vms_marquee_text whenever a login-state reply carries it.
	 */
	private String _message;

	public TVUMLicense(Context ctx, P2PSMgr mgr, String rootUrl, String appID) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_SIGNATURES);
			_appHashCode = pi.signatures[0].hashCode();
			_packageName = ctx.getPackageName();
			_appVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		_ctx = ctx;
		_mgr = mgr;
		_appId = appID;
		int ix = rootUrl.indexOf("|");
		if (ix != -1) {
			_rootUrl = rootUrl.substring(0, ix);
			_rootBakUrl = rootUrl.substring(ix + 1);
		} else {
			_rootUrl = rootUrl;
			_rootBakUrl = null;
		}
		_rootReg = _rootUrl;
		_rootBakReg = _rootBakUrl;

		_sp = ctx.getSharedPreferences("UserLicense", 0);
		_deviceId = _sp.getString("device_id", "");
		_serverTime = new ResetableTime();
		// A dashless UUID is 32 hex characters, so a stored id that passed this check is kept
		// across runs. Anything else is regenerated and committed.
		if (_deviceId == null || _deviceId.length() != 32) {
			_deviceId = UUID.randomUUID().toString().replaceAll("-", "");
			_sp.edit().putString("device_id", _deviceId).commit();
		}
		AccountInfo ai = getCurrentAccountInfo();
		if (ai != null) {
			// Seeds the clock from the stored serverTime when the clock reads below a fixed floor
			// or behind the stored value. Example: stored 1600000000 s resets the clock to
			// 1600000000000 ms if it currently reads less.
			if (ai.serverTime != 0) {
				if (_serverTime.getTime() < 1505800000000L
						|| _serverTime.getTime() < ai.serverTime * 1000L) {
					_serverTime.reset(ai.serverTime * 1000L);
				}
			}
		}
		// Handler(Callback) binds to the constructing thread's Looper. Timer messages and every
		// posted callback run on that thread, so the constructor must run on a thread that has a
		// Looper.
		_handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				_handleMsg(msg);
				return true;
			}
		});
	}

	/**
	 * Replaces only the registration roots, using the same "primary|backup" split. A null or empty
	 * rootUrl2 keeps the main roots for registration.
	 */
	public TVUMLicense(Context context, P2PSMgr mgr, String rootUrl, String appId, String rootUrl2) {
		this(context, mgr, rootUrl, appId);
		if (rootUrl2 != null && !"".equals(rootUrl2)) {
			String rootUrl_Reg;
			String rootUrlBak_Reg;
			int ix_Reg = rootUrl2.indexOf("|");
			if (ix_Reg != -1) {
				rootUrl_Reg = rootUrl2.substring(0, ix_Reg);
				rootUrlBak_Reg = rootUrl2.substring(ix_Reg + 1);
			} else {
				rootUrl_Reg = rootUrl2;
				rootUrlBak_Reg = null;
			}
			_rootReg = rootUrl_Reg;
			_rootBakReg = rootUrlBak_Reg;
		}
	}

	public interface IOnLicenseUpdate {
		public void onLicenseUpdate();

		public void onServerTimeUpdate(long server_time_sec);
	}

	/**
	 * A single callback slot, notified alongside _licenseUpdateListeners on saves, logouts and
	 * server-time changes.
	 */
	private IOnLicenseUpdate _onLicenseUpdate;

	public void setOnLicenseUpdate(IOnLicenseUpdate oplu) {
		_onLicenseUpdate = oplu;
	}

	/**
	 * Called with no arguments after every saveAccount and logout, through a Runnable posted to
	 * _handler.
	 */
	private ListenerHelper _licenseUpdateListeners = new ListenerHelper();

	public int addLicenseUpdateListener(IListener l) {
		return _licenseUpdateListeners.addHandler(l);
	}

	public boolean removeLicenseUpdateListener(int id) {
		return _licenseUpdateListeners.removeHandler(id);
	}

	/**
	 * Each listener receives the negation of the "own" flag in the server's single-play reply.
	 */
	private ListenerHelper1<Boolean> _singlePlayListeners = new ListenerHelper1<Boolean>();

	public int addSinglePlayListener(IListener1<Boolean> l) {
		return _singlePlayListeners.addHandler(l);
	}

	public boolean removeSinglePlayListener(int id) {
		return _singlePlayListeners.removeHandler(id);
	}

	/**
	 * _autoUpdatingLicense is true while a refresh request is in flight. _autoUpdateLicense
	 * records whether the periodic loop is wanted.
	 */
	private boolean _autoUpdatingLicense = false;
	private boolean _autoUpdateLicense = false;

	/**
	 * Does nothing when the requested state is already set. Every change clears the pending timer.
	 * Starting checks at once unless a refresh is already in flight; that refresh reschedules the
	 * loop itself when it finishes.
	 */
	public void startAutoLicenseUpdate(boolean start) {
		if (_autoUpdateLicense != start) {
			_autoUpdateLicense = start;
			_handler.removeMessages(MSG_UPDATE_LICENSE);
			if (start) {
				if (!_autoUpdatingLicense) {
					_autoCheckLicense();
				}
			}
		}
	}

	/**
	 * Ticks every 60 s, but calls the server only when needRefreshLicense reports that the last
	 * refresh is more than ten minutes old. Otherwise it just arms the next tick.
	 */
	private void _autoCheckLicense() {
		if (!_autoUpdatingLicense) {
			if (needRefreshLicense()) {
				_autoUpdatingLicense = true;
				updateCurrentLicenseInfo(new IOnLogin() {
					@Override
					public void onLogin(AccountInfo ai) {
						afterUpdate();
					}

					@Override
					public void onError(String errCode, String msg) {
						afterUpdate();
					}

					// The in-flight flag is cleared before rescheduling, so the next
					// MSG_UPDATE_LICENSE tick is not skipped. The timer is armed only while the
					// loop is still enabled.
					private void afterUpdate() {
						_autoUpdatingLicense = false;
						_handler.removeMessages(MSG_UPDATE_LICENSE);
						if (_autoUpdateLicense)
							_handler.sendEmptyMessageDelayed(MSG_UPDATE_LICENSE, 60000);
					}
				});
			} else {
				_handler.removeMessages(MSG_UPDATE_LICENSE);
				if (_autoUpdateLicense)
					_handler.sendEmptyMessageDelayed(MSG_UPDATE_LICENSE, 60000);
			}
		}
	}

	private String _rootUrl;
	private String _rootBakUrl;
	private String _rootReg;
	private String _rootBakReg;
	private SharedPreferences _sp;
	private Context _ctx;
	private String _appId;

	public ResetableTime getServerTime() {
		return _serverTime;
	}

	public String getDeviceId() {
		return _deviceId;
	}

	/**
	 * Both clocks are recorded: the wall clock can be changed by the user, while nanoTime is
	 * monotonic.
	 */
	private long _licenseRefreshTimeMS;
	private long _licenseRefreshTimeNS;

	/**
	 * Returns true if no refresh was ever recorded, or if either clock has moved more than ten
	 * minutes (600e9 ns or 600000 ms) since. Math.abs means a wall clock set back by more than ten
	 * minutes also forces a refresh.
	 */
	public boolean needRefreshLicense() {
		long time_ns = System.nanoTime();
		long time_ms = System.currentTimeMillis();
		if (_licenseRefreshTimeMS == 0 || _licenseRefreshTimeNS == 0) {
			return true;
		} else if (Math.abs(time_ns - _licenseRefreshTimeNS) > 600000000000L) {
			return true;
		} else if (Math.abs(time_ms - _licenseRefreshTimeMS) > 600000) {
			return true;
		}
		return false;
	}

	/**
	 * Called on login, registration, refresh and save, which pushes the next automatic refresh
	 * about ten minutes out.
	 */
	private void _updateRefreshTime() {
		_licenseRefreshTimeNS = System.nanoTime();
		_licenseRefreshTimeMS = System.currentTimeMillis();
	}

	private static final int MSG_CHECK_SINGLE = 1001;
	private static final int MSG_UPDATE_LICENSE = 1002;
	private Handler _handler;

	private void _handleMsg(Message msg) {
		switch (msg.what) {
		case MSG_CHECK_SINGLE:
			_checkSingle();
			break;
		case MSG_UPDATE_LICENSE:
			_autoCheckLicense();
			break;
		}
	}

	private interface IOnJSON {
		void onJSON(JSONObject results);

		void onError(String errorCode, String reason);
	}

	/**
	 * Issues a GET to the main root, with the backup root as fallback.
	 */
	private void readNetworkJSON(String path, final IOnJSON cb) {
		String[] url = makeRequestUrl(path);
		getNetworkJSON(url[0], url[1], cb);
	}

	/**
	 * Maps a raw body to a callback. A null or empty body gives a SERVER I/O error, and unparsable
	 * JSON gives an unknown-response error. Otherwise the JSON's code must be "OK", and a missing
	 * code counts as "ERROR". Example: {"code":"AUTH","msg":"bad"} gives onError("AUTH", "bad").
	 */
	static private void _handleJSON(byte bb[], IOnJSON cb) {
		if (bb == null || bb.length == 0) {
			cb.onError("SERVER", "SERVER I/O ERROR");
			return;
		}
		JSONObject results = null;
		try {
			String text;
			text = new String(bb, "UTF8");
			results = new JSONObject(text);
		} catch (Throwable e) {
			e.printStackTrace();
			cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
			return;
		}
		String code = results.optString("code", "ERROR");
		if (code == null)
			code = "ERROR";
		String msg = results.optString("msg", "UNKNOWN ERROR");
		if (msg == null)
			msg = "UNKNOWN ERROR";
		if (!code.equals("OK")) {
			cb.onError(code, msg);
			return;
		}
		cb.onJSON(results);
	}

	/**
	 * A statusCode of -1 means no HTTP status was obtained, for example when the connection
	 * failed.
	 */
	static class HttpResult {
		public String result = null;
		public int statusCode = -1;
	}

	/**
	 * Runs synchronously and blocks until the whole response is read. Only a non-null params map
	 * turns the request into a form-encoded body with UTF-8 keys and values; GET passes null.
	 * Exceptions are printed and swallowed, so the caller learns of failure only through the
	 * result fields. Only a 20 s connect timeout is set.
	 */
	static HttpResult httpRequest(String method, String url, Map<String, String> params) {
		URLConnection con = null;
		HttpResult ret = new HttpResult();
		OutputStream os = null;
		InputStream is = null;
		try {
			con = new URL(url).openConnection();
			if (con instanceof HttpURLConnection) {
				HttpURLConnection hcon = (HttpURLConnection) con;
				hcon.setRequestMethod(method);
				hcon.setConnectTimeout(20000);
			} else {
				throw new IOException("Not supported connection type");
			}
			if (params != null)
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setDoOutput(params != null);
			con.connect();
			if (params != null) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (sb.length() != 0)
						sb.append('&');
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
					sb.append('=');
					sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
				os = con.getOutputStream();
				os.write(sb.toString().getBytes("UTF-8"));
				os.flush();
				os.close();
			}
			is = con.getInputStream();
			// Lines are joined without separators, and the stream is decoded with the platform
			// default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer strBuffer = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			ret.result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The status is read in finally so it is set whether or not the body read
				// succeeded.
				if (con != null && (con instanceof HttpURLConnection)) {
					ret.statusCode = ((HttpURLConnection) con).getResponseCode();
				}
			} catch (Exception e) {
			}
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
					os = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * The backup URL is tried only when the primary produced no status at all (-1), not when it
	 * returned an HTTP error code. Example: the primary is unreachable and the backup answers 500,
	 * so the callback gets onError("SERVER", "") because the error body was not read.
	 */
	private static void requestNetworkJSON(final String method, final String url, final String bakUrl,
			final Map<String, String> params, final IOnJSON cb) {
		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<HttpResult>() {
			@Override
			public HttpResult run() {
				HttpResult result = httpRequest(method, url, params);
				if (result.statusCode == -1) {
					if (bakUrl != null && !bakUrl.isEmpty()) {
						result = httpRequest(method, bakUrl, params);
					}
				}
				return result;
			}
		}, new IListener1<HttpResult>() {
			@Override
			public void onListen(HttpResult result) {
				if (result.statusCode == -1) {
					if (result.result == null) {
						result.result = "";
					}
					cb.onError("NETWORK", result.result);
				} else if (result.statusCode != 200) {
					if (result.result == null) {
						result.result = "";
					}
					cb.onError("SERVER", result.result);
				} else {
					// A 200 body is turned back into bytes so it can share _handleJSON's parsing
					// and code check.
					byte[] content = null;
					if (result.result != null) {
						try {
							content = result.result.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					_handleJSON(content, cb);
				}
			}
		});
	}

	private static void postNetworkJSON(String url, String bakUrl, final Map<String, String> params,
			final IOnJSON cb) {
		requestNetworkJSON("POST", url, bakUrl, params, cb);
	}

	private static void getNetworkJSON(String url, String bakUrl, final IOnJSON cb) {
		requestNetworkJSON("GET", url, bakUrl, null, cb);
	}

	/**
	 * A server-issued poll id. lifeTime returns the seconds left, using integer division of the
	 * elapsed nanoTime. Example: maxAge 300 and 120.7 s elapsed give 300 - 120 = 180. The value
	 * goes negative once the id has expired.
	 */
	public static class Qid {
		private String _qid;
		private int _maxAge;
		private long _createTime;

		protected Qid(String qid, int maxAge) {
			_qid = qid;
			_maxAge = maxAge;
			_createTime = System.nanoTime();
		}

		public String getQid() {
			return _qid;
		}

		public int lifeTime() {
			return (int) (_maxAge - (System.nanoTime() - _createTime) / 1000000000);
		}
	}

	public interface IOnQid {
		void onError(String errCode, String msg);

		void onQid(Qid qid);
	}

	/**
	 * A reply without a non-empty id, or without a maxAge, is reported as a SERVER error instead
	 * of a Qid.
	 */
	public void allocateRegisterQid(final IOnQid cb) {
		readNetworkJSON("/poll.sjs?req=reg", new IOnJSON() {
			@Override
			public void onError(String errCode, String msg) {
				cb.onError(errCode, msg);
			}

			@Override
			public void onJSON(JSONObject results) {
				String qid = results.optString("id", "");
				int maxAge = results.optInt("maxAge", -1);
				if (maxAge == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				cb.onQid(new Qid(qid, maxAge));
			}
		});
	}

	/**
	 * Same reply validation as allocateRegisterQid; only the req value in the path differs.
	 */
	public void allocatePurchaseQid(final IOnQid cb) {
		readNetworkJSON("/poll.sjs?req=purchase", new IOnJSON() {
			@Override
			public void onError(String errCode, String msg) {
				cb.onError(errCode, msg);
			}

			@Override
			public void onJSON(JSONObject results) {
				String qid = results.optString("id", "");
				int maxAge = results.optInt("maxAge", -1);
				if (maxAge == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				cb.onQid(new Qid(qid, maxAge));
			}
		});
	}

	/**
	 * Same reply validation as allocateRegisterQid, with req=login.
	 */
	public void allocateLoginQid(final IOnQid cb) {
		readNetworkJSON("/poll.sjs?req=login", new IOnJSON() {
			@Override
			public void onError(String errCode, String msg) {
				cb.onError(errCode, msg);
			}

			@Override
			public void onJSON(JSONObject results) {
				String qid = results.optString("id", "");
				int maxAge = results.optInt("maxAge", -1);
				if (maxAge == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				cb.onQid(new Qid(qid, maxAge));
			}
		});
	}

	/**
	 * Compared against PollInformation.type as returned by the server.
	 */
	static public final int QID_TYPE_REG = 0x63726567;
	static public final int QID_TYPE_PURCHASE = 0x63707572;
	static public final int QID_TYPE_LOGIN = 0x636c6f67;
	/**
	 * The two highest int values mark terminal poll states; pollQid sets end for both.
	 */
	static public final int QID_STATUS_DONE = 0x7fffffff;
	static public final int QID_STATUS_ERROR = 0x7ffffffe;

	static public class PollInformation {
		public String id;
		public int maxAge;
		public int status;
		public JSONObject state;
		public int type;
		public boolean end;
	}

	public interface IOnPoll {
		void onError(String errCode, String msg);

		void onPoll(PollInformation pi);
	}

	/**
	 * The qid is appended to the path as given. Unlike allocation, maxAge is not required here and
	 * may stay -1. Status and type must both be present.
	 */
	public void pollQid(String qid, final IOnPoll cb) {
		readNetworkJSON("/poll.sjs?qid=" + qid, new IOnJSON() {
			@Override
			public void onError(String errCode, String msg) {
				cb.onError(errCode, msg);
			}

			@Override
			public void onJSON(JSONObject results) {
				String qid = results.optString("id", "");
				int maxAge = results.optInt("maxAge", -1);
				int type = results.optInt("type", -1);
				int status = results.optInt("status", -1);
				JSONObject state = results.optJSONObject("state");
				if (status == -1 || type == -1 || qid == null || qid.equals("")) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE ERROR");
					return;
				}
				// Example: status 0x7fffffff or 0x7ffffffe gives end true, while a progress value
				// such as 5 gives false.
				boolean end = status >= QID_STATUS_ERROR;
				PollInformation pi = new PollInformation();
				pi.id = qid;
				pi.maxAge = maxAge;
				pi.status = status;
				pi.state = state;
				pi.type = type;
				pi.end = end;
				cb.onPoll(pi);
			}
		});
	}

	public interface IOnAPIResult {
		void onSuccess(JSONObject json);

		void onError(String errCode, String msg);
	}

	/**
	 * Consulted only by loginToProduct, and only when the account has more than one product.
	 */
	public interface IOnChooseProduct {
		/**
		 * Return the cid that you have chosen, or empty string
		 */
		String onChooseProduct(AccountInfo ai);
	}

	public interface IOnLogin {
		void onLogin(AccountInfo ai);

		void onError(String errCode, String msg);
	}

	public interface IOnHardwarePrint {
		void onHardwarePrint(String hardwareMD5);
	}

	public interface IOnSinglePlay {

		void onSinglePlay(boolean bSinglePlay);
	}

	/**
	 * Sent to the single-play server as own= and replaced by the "own" flag of each OK reply.
	 */
	private boolean _ownPlay;
	private IOnSinglePlay _singlePlayCB;

	public void setOnSinglePlay(IOnSinglePlay cb) {
		_singlePlayCB = cb;
	}

	private long _checkSingleCount;
	/**
	 * _checkSingleRunning allows at most one single-play request at a time. _enableCheckSingle
	 * gates callbacks and rescheduling, including for a request already in flight.
	 */
	private boolean _checkSingleRunning;
	private boolean _enableCheckSingle;

	/**
	 * Passing true clears the stored own flag before the immediate check.
	 */
	public void startSinglePlay(boolean ownPlay) {
		_enableCheckSingle = true;
		_checkSingleCount++;
		if (ownPlay) {
			_ownPlay = false;
		}
		_checkSingle();
	}

	/**
	 * Clears the pending timer. A request already in flight still completes, but it neither
	 * notifies nor reschedules because the enable flag is off.
	 */
	public void stopSinglePlay() {
		_enableCheckSingle = false;
		_checkSingleCount++;
		_ownPlay = false;
		_handler.removeMessages(MSG_CHECK_SINGLE);
	}

	private void _checkSingle() {
		if (_checkSingleRunning)
			return;
		_handler.removeMessages(MSG_CHECK_SINGLE);
		if (!_enableCheckSingle)
			return;

		AccountInfo ai = getCurrentAccountInfo();
		if (ai == null || ai.product_config == null || ai.cid_access_token == null) {
			_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
			return;
		}
		String url = ai.product_config.optString("single");
		if (url == null || url.equals("") || url.equals("null")) {
			_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
			return;
		}
		if (url.indexOf("?") == -1)
			url = url + "?";
		url = url + "&own=" + _ownPlay + "&access_token=" + URLEncoder.encode(ai.cid_access_token);
		if (_ua != null) {
			url = url + "&ua=" + _ua;
		}
		String host;
		try {
			URI uri = new URI(url);
			host = new URI(uri.getScheme(), "//" + uri.getAuthority(), null).toString();
		} catch (Throwable e) {
			e.printStackTrace();
			_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
			return;
		}
		_checkSingleRunning = true;
		_mgr.readHttpRtmfpFile(host, null, url, true, new Interfaces.OnHttpResponse() {
			@Override
			public void onData(boolean err, boolean isjson, byte[] bb) {
				// The running flag is cleared first so a later MSG_CHECK_SINGLE can start a new
				// request.
				_checkSingleRunning = false;
				boolean bError = err;
				if (!bError) {
					try {
						boolean own;
						JSONObject jo = new JSONObject(new String(bb, "UTF8"));
						// A reply whose code is not "OK" changes nothing and is not counted as an
						// error, so the next check follows in 60 s.
						if (jo.getString("code").equals("OK")) {
							own = jo.getBoolean("own");
							_ownPlay = own;
							if (_singlePlayCB != null && _enableCheckSingle) {
								_singlePlayCB.onSinglePlay(!own);
							}
							if (_enableCheckSingle) {
								_singlePlayListeners.call(!own);
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
						bError = true;
					}
				}
				_handler.removeMessages(MSG_CHECK_SINGLE);
				if (_enableCheckSingle) {
					// A transport or parse failure retries after 10 s; any other reply waits 60 s.
					if (bError) {
						_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 10000);
					} else {
						_handler.sendEmptyMessageDelayed(MSG_CHECK_SINGLE, 60000);
					}
				}
			}
		});
	}

	/**
	 * When the reply asks for logout, the stored session is cleared before the caller's onSuccess
	 * runs.
	 */
	private void sendRequestAndGetResult(String url, final IOnAPIResult cb) {
		readNetworkJSON(url, new IOnJSON() {
			@Override
			public void onError(String errCode, String msg) {
				cb.onError(errCode, msg);
			}

			@Override
			public void onJSON(JSONObject results) {
				if (results.optBoolean("request_logout", false)) {
					logout();
					cb.onSuccess(results);
				} else {
					cb.onSuccess(results);
				}
			}
		});
	}

	private void sendRequestAndFetchLoginState(String path, final IOnLogin login) {
		sendRequestAndFetchLoginState(false, path, login);
	}

	private void sendRegRequestAndFetchLoginState(String path, final IOnLogin login) {
		sendRequestAndFetchLoginState(true, path, login);
	}

	/**
	 * isReg selects the registration roots, otherwise the main roots. A request_logout reply
	 * clears the session and reports REQUEST_LOGOUT instead of an AccountInfo. Replies are parsed
	 * in the refresh layout. A non-zero server_time resets the clock from seconds to milliseconds
	 * and notifies through the handler. The result is passed on without being saved.
	 */
	private void sendRequestAndFetchLoginState(final boolean isReg, String path, final IOnLogin cb) {
		String[] url;
		if (isReg) {
			url = makeRegUrl(path);
		} else {
			url = makeRequestUrl(path);
		}
		getNetworkJSON(url[0], url[1], new IOnJSON() {
			@Override
			public void onError(String errCode, String msg) {
				cb.onError(errCode, msg);
			}

			@Override
			public void onJSON(JSONObject results) {
				AccountInfo ai;
				try {
					if (results.optBoolean("request_logout", false)) {
						logout();
						cb.onError("REQUEST_LOGOUT", "");
						return;
					}
					ai = AccountInfo.fromJSON(results, true);
				} catch (Throwable e) {
					cb.onError("SERVER", "UNKNOWN SERVER RESPONSE");
					return;
				}
				final long server_time = results.optLong("server_time", 0);
				if (server_time != 0) {
					_serverTime.reset(server_time * 1000);
					_handler.post(new Runnable() {
						@Override
						public void run() {
							if (_onLicenseUpdate != null) {
								_onLicenseUpdate.onServerTimeUpdate(server_time);
							}
						}
					});
				}
				try {
					if (ai != null && ai.product_config != null && ai.product_config.has("vms_marquee_text")) {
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
	 * A config that parses empty is reported as a SERVER error. On success the callback receives a
	 * no-argument Error together with the config.
	 */
	public void loadDefaultProductConfig(String productId, final IListener2<Error, ProductConfig> cb) {
		sendRequestAndGetResult("/product_config.sjs?appId=" + _appId + "&pid=" + productId, new IOnAPIResult() {
			@Override
			public void onSuccess(JSONObject json) {
				ProductConfig pc = new ProductConfig(json);
				if (pc.empty()) {
					cb.onListen(new Error("SERVER", "Invalid server response"), null);
					return;
				}
				cb.onListen(new Error(), pc);
			}

			@Override
			public void onError(String errCode, String msg) {
				cb.onListen(new Error(errCode, msg), null);
			}
		});
	}

	public void login(String account, String password, String qid, final IOnLogin login) {
		// Clears any stored session and notifies listeners before sending, and restarts the
		// ten-minute refresh window.
		logout();
		_updateRefreshTime();
		if (password == null)
			password = "";
		if (account == null)
			account = "";
		// The account and password are URL-encoded; the app id, device id and qid are appended as
		// given.
		String url = "/logon.sjs?from_app=1&account=" + URLEncoder.encode(account);
		url += "&password=";
		url += URLEncoder.encode(password);
		url += "&app_id=";
		url += _appId;
		url += "&device_id=";
		url += _deviceId;
		if (qid != null && !qid.equals("")) {
			url += "&qid=";
			url += qid;
		}
		sendRequestAndFetchLoginState(url, login);
	}

	/**
	 * First logs in at account level, then chooses a product and refreshes for that cid. The
	 * cid-level reply is merged into the account-level result, and the merged object goes to cb
	 * without being saved by this method.
	 */
	public void loginToProduct(String account, String password, final IOnChooseProduct ocp, final IOnLogin cb) {
		login(account, password, "", new IOnLogin() {
			@Override
			public void onError(String errCode, String msg) {

				cb.onError(errCode, msg);

			}

			@Override
			public void onLogin(final AccountInfo aTotal) {
				if (aTotal.products == null || aTotal.products.length == 0) {

					cb.onError("NO_PRODUCT", "There is no product for this account");

				} else {
					String cid = "";
					String pid = "";
					// Example: with products A and B, a chooser returning B's cid selects B and
					// B's pid. A chooser answer that matches no product, or a single-product
					// account, falls back to products[0].
					if (aTotal.products.length > 1 && ocp != null) {
						cid = ocp.onChooseProduct(aTotal);
						if (cid != null && !cid.isEmpty()) {
							for (int i = 0; i < aTotal.products.length; i++) {
								if (cid.equals(aTotal.products[i].cid)) {
									pid = aTotal.products[i].pid;
								}
							}
						}
					}
					if (pid.isEmpty()) {
						cid = aTotal.products[0].cid;
						pid = aTotal.products[0].pid;
					}
					refreshAccount(aTotal, cid, pid, new IOnLogin() {
						@Override
						public void onError(String errCode, String msg) {
							cb.onError(errCode, msg);
						}

						@Override
						public void onLogin(AccountInfo ai) {
							aTotal.updateAccountInfo(ai);
							cb.onLogin(aTotal);
						}
					});
				}
			}
		});
	}

	/**
	 * Like login, but identifies by cid and also sends a hardware print and the app version code.
	 */
	public void loginByCid(String cid, String password, String hardware, String qid, final IOnLogin login) {
		logout();
		_updateRefreshTime();
		if (password == null)
			password = "";
		if (hardware == null)
			hardware = "";
		if (cid == null)
			cid = "";
		String url = "/logon.sjs?from_app=1&cid=" + URLEncoder.encode(cid);
		url += "&password=";
		url += URLEncoder.encode(password);
		url += "&hardware=";
		url += URLEncoder.encode(hardware);
		url += "&app_id=";
		url += _appId;
		url += "&device_id=";
		url += _deviceId;
		if (qid != null && !qid.equals("")) {
			url += "&qid=";
			url += qid;
		}
		url += "&ver=" + _appVersion;
		sendRequestAndFetchLoginState(url, login);
	}

	/**
	 * Sends the same logon request as loginByCid, but without logout, a refresh-window reset,
	 * hardware or qid, so the stored session is left as it is.
	 */
	public void validatePasswordByCid(String cid, String password, final IOnLogin login) {
		if (password == null)
			password = "";
		if (cid == null)
			cid = "";
		String url = "/logon.sjs?from_app=1&cid=" + URLEncoder.encode(cid);
		url += "&password=";
		url += URLEncoder.encode(password);
		url += "&app_id=";
		url += _appId;
		url += "&device_id=";
		url += _deviceId;
		url += "&ver=" + _appVersion;
		sendRequestAndFetchLoginState(url, login);
	}

	/**
	 * Needs full stored customer info. Without it the error is posted to the handler, so cb always
	 * fires asynchronously, as on the network path.
	 */
	public void chargeCid(String sn, IOnLogin cb) {
		AccountInfo currentAccountInfo = getCurrentAccountInfo();
		if (currentAccountInfo == null || !currentAccountInfo.hasCustomerInfo()) {
			final IOnLogin c = cb;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					c.onError("NO_ACCOUNT_INFO", "Does not have account info");
				}
			});
			return;
		}
		if (sn == null)
			sn = "";
		String url = "/chargesn.sjs?cid=" + URLEncoder.encode(currentAccountInfo.cid);
		url += "&no=";
		url += URLEncoder.encode(sn);
		url += "&app_id=";
		url += _appId;
		url += "&device_id=";
		url += _deviceId;
		sendRequestAndFetchLoginState(url, cb);
	}

	/**
	 * Clears the session first and sends to the registration roots.
	 */
	public void registerByNo(String sn, String password, final IOnLogin login) {
		logout();
		_updateRefreshTime();
		if (password == null)
			password = "";
		if (sn == null)
			sn = "";
		String url = "/regsn.sjs?no=" + URLEncoder.encode(sn);
		url += "&password=";
		url += URLEncoder.encode(password);
		url += "&app_id=";
		url += _appId;
		url += "&device_id=";
		url += _deviceId;
		sendRequestAndFetchLoginState(true, url, login);
	}

	/**
	 * The pid, cid and qid are appended as given; no=0 is sent as a fixed value.
	 */
	public void registerCid(String pid, String cid, String password, String qid, final IOnLogin login) {
		logout();
		_updateRefreshTime();
		String url = "/regsn.sjs?no=0&password=";
		if (password == null) {
			password = "";
		}
		url += URLEncoder.encode(password);
		url += "&app_id=";
		url += _appId;
		url += "&device_id=";
		url += _deviceId;
		url += "&product_id=" + pid;
		url += "&rid=" + cid;
		if (qid != null && !qid.isEmpty()) {
			url += "&qid=" + qid;
		}
		sendRequestAndFetchLoginState(true, url, login);
	}

	/**
	 * The productId and vRid are appended as given, and the request goes to the registration
	 * roots.
	 */
	public void registerAccount(String account, String password, String vRid, String productId, String qid,
			final IOnLogin login) {
		logout();
		_updateRefreshTime();
		if (password == null)
			password = "";
		if (account == null)
			account = "";
		String url = "/register.sjs?from_app=1&account=" + URLEncoder.encode(account);
		url += "&password=";
		url += URLEncoder.encode(password);
		url += "&app_id=";
		url += _appId;
		url += "&product_id=";
		url += productId;
		url += "&device_id=";
		url += _deviceId;
		url += "&rid=";
		url += vRid;
		if (qid != null && !qid.equals("")) {
			url += "&qid=";
			url += qid;
		}
		sendRegRequestAndFetchLoginState(url, login);
	}

	/**
	 * Picks the refresh token to send. With no cid, it uses the account token when full account
	 * info exists and sends no cid; otherwise it uses the cid token with ai.cid. With a cid, it
	 * uses the cid token only when ai has matching customer info and no account info, and
	 * otherwise the account token. product_id is sent only when no cid is sent. Example: account
	 * info present, cid "" and pid "P" give the account token plus product_id=P.
	 */
	public void refreshAccount(AccountInfo ai, String cid, String pid, IOnLogin cb) {
		if (ai == null || (!ai.hasAccountInfo() && !ai.hasCustomerInfo())) {
			final IOnLogin c = cb;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					c.onError("NO_ACCOUNT_INFO", "Does not have account info");
				}
			});
			return;
		}
		_updateRefreshTime();
		String refresh_token = null;
		if (cid == null || cid.equals("")) {
			if (ai.hasAccountInfo()) {
				refresh_token = ai.account_refresh_token;
				cid = null;
			} else {
				refresh_token = ai.cid_refresh_token;
				cid = ai.cid;
			}
		} else {
			if (ai.hasCustomerInfo() && cid.equals(ai.cid) && !ai.hasAccountInfo()) {
				refresh_token = ai.cid_refresh_token;
			} else if (ai.hasAccountInfo()) {
				refresh_token = ai.account_refresh_token;
			} else {
				final IOnLogin c = cb;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						c.onError("NO_ACCOUNT_INFO", "Does not have current account info");
					}
				});
				return;
			}
		}
		// Every early failure is posted to the handler rather than called directly, keeping the
		// callback asynchronous.
		if (refresh_token == null || refresh_token.equals("")) {
			final IOnLogin c = cb;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					c.onError("NO_ACCOUNT_INFO", "Does not have current account info");
				}
			});
			return;
		}
		String url;
		url = "/refresh.sjs?refresh_token=" + URLEncoder.encode(refresh_token);
		if (cid != null) {
			url += "&cid=";
			url += cid;
		}
		url += "&device_id=";
		url += _deviceId;
		url += "&app_id=";
		url += _appId;
		if (pid != null && cid == null) {
			url += "&product_id=";
			url += pid;
		}
		url += "&ver=" + _appVersion;
		sendRequestAndFetchLoginState(url, cb);
	}

	/**
	 * Re-reads only after a save or logout has set the flag. The stored JSON must hash, together
	 * with the device id, to the stored integrity value. A mismatch, an empty entry or any parse
	 * failure yields null, and that null stays cached until the next change.
	 */
	public AccountInfo getCurrentAccountInfo() {
		try {
			if (!_accountInfoChanged)
				return _cachedAccountInfo;
			_accountInfoChanged = false;
			_cachedAccountInfo = null;
			String str = _sp.getString("AccountInfo", "");
			if (str == null || str.equals(""))
				return null;
			String md5_check = _sp.getString("AccountInfoIntegrity", "");
			if (md5_check == null || md5_check.isEmpty())
				return null;
			String md5_2 = MD5Util.MD5(str + _deviceId);
			if (!md5_2.equals(md5_check))
				return null;
			_cachedAccountInfo = AccountInfo.fromJSON(new JSONObject(str), false);
			return _cachedAccountInfo;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Survives logout, which removes only the AccountInfo entry.
	 */
	public String getLastAccount() {
		return _sp.getString("LastAccount", null);
	}

	/**
	 * Falls back to the uid key in the separate "UserLicense " preference file, whose name ends in
	 * a space.
	 */
	public String getLastCid() {

		String lastCid = _sp.getString("LastCid", null);
		if (lastCid == null) {
			lastCid = getOldVersionCid();
		}
		return lastCid;
	}

	public String getOldVersionCid() {
		String cid = _ctx.getSharedPreferences("UserLicense ", 0).getString("uid", null);
		return cid;
	}

	/**
	 * Rejects info that has neither full account info nor full customer info. The integrity value
	 * is computed from exactly the string written, so getCurrentAccountInfo can verify it later.
	 * Listeners are notified through the handler after the cache is marked stale.
	 */
	public boolean saveAccount(AccountInfo info) {
		if (info == null)
			return false;
		if (!info.hasCustomerInfo() && !info.hasAccountInfo())
			return false;
		String str = null;
		try {
			str = info.toJSON().toString();
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		_updateRefreshTime();
		_sp.edit().putString("AccountInfo", str).commit();
		String md5 = MD5Util.MD5(str + _deviceId);
		_sp.edit().putString("AccountInfoIntegrity", md5).commit();
		if (info.account != null)
			_sp.edit().putString("LastAccount", info.account).commit();
		if (info.cid != null)
			_sp.edit().putString("LastCid", info.cid).commit();
		_accountInfoChanged = true;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_onLicenseUpdate != null) {
					_onLicenseUpdate.onLicenseUpdate();
				}
				_licenseUpdateListeners.call();
			}
		});
		return true;
	}

	/**
	 * Refreshes the stored session and saves it only if the stored identity is still the same when
	 * the reply arrives. A logout or another login in between makes getCurrentAccountInfo return
	 * something different, so the result is ACCOUNT_CHANGED and nothing is written. With no stored
	 * info, the error is posted and the clock is reset to local time.
	 */
	public void updateCurrentLicenseInfo(final IOnLogin cb) {
		final AccountInfo ai = getCurrentAccountInfo();
		if (ai == null || (!ai.hasCustomerInfo() && !ai.hasAccountInfo())) {
			final IOnLogin c = cb;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					c.onError("NO_ACCOUNT_INFO", "Does not have account info");
					long now = new Date().getTime();
					_serverTime.reset(now);
					if (_onLicenseUpdate != null) {
						_onLicenseUpdate.onServerTimeUpdate(now / 1000);
					}
				}
			});
			return;
		}
		// The account token is refreshed first. When a cid is known, a second refresh then updates
		// the cid tokens, and each reply is merged into ai.
		if (ai.hasAccountInfo()) {
			refreshAccount(ai, null, null, new IOnLogin() {
				@Override
				public void onError(String errCode, String msg) {
					// NOTFOUND or AUTH from the first refresh clears the stored session before
					// reporting.
					if (errCode.equals("NOTFOUND") || errCode.equals("AUTH")) {
						logout();
					}
					cb.onError(errCode, msg);
				}

				@Override
				public void onLogin(AccountInfo aNew) {
					ai.updateAccountInfo(aNew);
					if (ai.cid != null) {
						refreshAccount(ai, ai.cid, null, new IOnLogin() {
							@Override
							public void onError(String errCode, String msg) {
								cb.onError(errCode, msg);
							}

							@Override
							public void onLogin(AccountInfo aNew) {
								ai.updateAccountInfo(aNew);
								AccountInfo c = getCurrentAccountInfo();
								if (!ai.isTheSameAccountAndCustomer(c)) {
									cb.onError("ACCOUNT_CHANGED", "Account info is changed");
								} else {
									saveAccount(ai);
									cb.onLogin(ai);
								}
							}
						});
					} else {
						AccountInfo c = getCurrentAccountInfo();
						if (!ai.isTheSameAccountAndCustomer(c)) {
							cb.onError("ACCOUNT_CHANGED", "Account info is changed");
						} else {
							saveAccount(ai);
							cb.onLogin(ai);
						}
					}
				}
			});
		} else {
			// The customer-only path does a single cid-token refresh.
			refreshAccount(ai, ai.cid, null, new IOnLogin() {
				@Override
				public void onError(String errCode, String msg) {
					if (errCode.equals("NOTFOUND") || errCode.equals("AUTH")) {
						logout();
					}
					cb.onError(errCode, msg);
				}

				@Override
				public void onLogin(AccountInfo aNew) {
					ai.updateAccountInfo(aNew);
					AccountInfo c = getCurrentAccountInfo();
					if (!ai.isTheSameAccountAndCustomer(c)) {
						cb.onError("ACCOUNT_CHANGED", "Account info is changed");
					} else {
						saveAccount(ai);
						cb.onLogin(ai);
					}
				}
			});
		}
	}

	/**
	 * Waits for the asynchronous hardware print and appends it to the query before sending.
	 */
	public void changePasswordForCid(String cid, String oldPassword, String newPassword, final IOnAPIResult cb) {
		if (cid == null)
			cid = "";
		String webU = "/chpwd.sjs?cid=" + URLEncoder.encode(cid);
		if (oldPassword != null)
			webU += "&password=" + URLEncoder.encode(oldPassword);
		if (newPassword != null)
			webU += "&new_password=" + URLEncoder.encode(newPassword);
		final String webU2 = webU;
		getHardwarePrint(new IOnHardwarePrint() {
			@Override
			public void onHardwarePrint(String hardwarePrint) {
				String wwu = webU2;
				wwu += "&hardware=" + hardwarePrint;
				sendRequestAndGetResult(wwu, cb);
			}
		});
	}

	/**
	 * Unlike the cid variant, no hardware print is sent.
	 */
	public void changePasswordForAccount(String account, String oldPassword, String newPassword, final IOnAPIResult cb) {
		if (account == null)
			account = "";
		String webU = "/chpwd.sjs?account=" + URLEncoder.encode(account);
		if (oldPassword != null) {
			webU += "&password=" + URLEncoder.encode(oldPassword);
		}
		if (newPassword != null) {
			webU += "&new_password=" + URLEncoder.encode(newPassword);
		}
		sendRequestAndGetResult(webU, cb);
	}

	/**
	 * Returns the primary URL and the backup URL, with the backup left null when there is no
	 * backup root; a null backup skips the retry in requestNetworkJSON.
	 */
	private String[] makeRequestUrl(String path) {
		String[] ret = new String[2];
		ret[0] = _rootUrl + path;
		if (_rootBakUrl != null && !_rootBakUrl.isEmpty()) {
			ret[1] = _rootBakUrl + path;
		}
		return ret;
	}

	private String[] makeRegUrl(String path) {
		String[] ret = new String[2];
		ret[0] = _rootReg + path;
		if (_rootBakReg != null && !_rootBakReg.isEmpty()) {
			ret[1] = _rootBakReg + path;
		}
		return ret;
	}

	/**
	 * Requests a password reset link for the given account.
	 */
	public void requestPasswordResetLink(String account, final IOnAPIResult cb) {
		// Sends the account as a POST form body to the main roots instead of in the query string.
		String[] url = makeRequestUrl("/fgpass.sjs");
		Map<String, String> params = new TreeMap<String, String>();
		params.put("account", account);
		postNetworkJSON(url[0], url[1], params, new IOnJSON() {
			@Override
			public void onError(String errCode, String msg) {
				cb.onError(errCode, msg);
			}

			@Override
			public void onJSON(JSONObject results) {
				cb.onSuccess(results);
			}
		});
	}

	/**
	 * Stops single-play checks, removes only the stored AccountInfo and marks the cache stale.
	 * Putting null through the editor removes the legacy uid key. Listeners are notified later
	 * through the handler.
	 */
	public void logout() {
		stopSinglePlay();
		_sp.edit().remove("AccountInfo").commit();
		_accountInfoChanged = true;
		_ctx.getSharedPreferences("UserLicense ", 0).edit().putString("uid", null).commit();
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_onLicenseUpdate != null) {
					_onLicenseUpdate.onLicenseUpdate();
				}
				_licenseUpdateListeners.call();
			}
		});
	}

	/**
	 * Returns the first 16 characters of the MD5 of the APK signature hash,
	 * package name, WiFi MAC, CPU ID and ethernet MAC.
	 */
	public void getHardwarePrint(final IOnHardwarePrint cb) {
		// A missing eth0 MAC becomes an empty string. The Wi-Fi MAC is fetched asynchronously, and
		// the hash input is a plain concatenation with no separators.
		String macEth0 = P2PSActivate.getMac("eth0");
		final String realMacEth0 = macEth0 == null ? "" : macEth0;
		WIFIMac.getMac(new WIFIMac.IOnGetMac() {
			@Override
			public void onGetMac(String wifiMac) {
				String md5 = MD5Util.MD5(_appHashCode + _packageName + wifiMac + WIFIMac.getCPUID() + realMacEth0);
				md5 = md5.substring(0, 16);
				cb.onHardwarePrint(md5);
			}
		}, _ctx, _handler);
	}

	/**
	 * Filled from the package's signing info in the constructor; they stay at their defaults if
	 * that lookup failed.
	 */
	private int _appHashCode;
	private String _packageName;
	private int _appVersion;

	/**
	 * Removes every queued message and Runnable, so notifications already posted but not yet run
	 * are dropped. It also stops both loops and clears the callback slots.
	 */
	public void destroy() {
		stopSinglePlay();
		_handler.removeCallbacksAndMessages(null);
		startAutoLicenseUpdate(false);
		_licenseUpdateListeners.removeHandler(-1);
		_singlePlayListeners.removeHandler(-1);
		_onLicenseUpdate = null;
		_singlePlayCB = null;
	}

	static public boolean validateAccount(String account) {
		if (account == null)
			return false;
		if (account.isEmpty())
			return false;
		if (account.length() > 64)
			return false;
		Pattern p = Pattern.compile("^([^@]+)@[a-zA-Z\\-0-9]+(\\.[a-zA-Z\\-0-9]+){1,5}$");
		Matcher m = p.matcher(account);
		return m.matches();
	}

	/**
	 * Unknown codes map to an empty string, and a null code throws NullPointerException.
	 */
	static public String translateError(String errCode) {
		if (errCode.equals("AUTH")) {
			return "Invalid account or password.";
		} else if (errCode.equals("NOTFOUND")) {
			return "The account does not exist.";
		} else if (errCode.equals("BANED")) {
			return "You have tried too many times, please tried later.";
		} else if (errCode.equals("NETWORK")) {
			return "Can't contact the server, please check your network.";
		} else if (errCode.equals("SERVER")) {
			return "The server has problem, please contact the vendor.";
		} else if (errCode.equals("DUP")) {
			return "The account has been registered, please login.";
		} else if (errCode.equals("NO_ACCOUNT_INFO")) {
			return "Please login first.";
		}
		return "";
	}

	/**
	 * Example: "ABCD123456789" (four letters, nine digits) passes; "ABC1234567890" fails the
	 * pattern.
	 */
	public static boolean validateCid(String cid) {
		if (cid == null)
			return false;
		if (cid.length() != 13)
			return false;
		Pattern p = Pattern.compile("^[A-Za-z]{4}[0-9]{9}$");
		Matcher m = p.matcher(cid);
		if (m == null)
			return false;
		return m.matches();
	}

	/**
	 * Example: "123456789" passes; "012345678" fails because the first digit must be 1 to 9.
	 */
	public static boolean validateSN(String sn) {
		if (sn == null)
			return false;
		if (sn.length() != 9)
			return false;
		Pattern p = Pattern.compile("^[1-9][0-9]{8}$");
		Matcher m = p.matcher(sn);
		return m.matches();
	}
}
