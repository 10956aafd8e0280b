/*
 * Builds a snapshot of the running app and device into a GrabAPPSession: app version, OS, CPU,
 * memory, storage, screen, Wi-Fi, IP and proxy, cellular, time zone and geolocation, battery,
 * audio, Bluetooth and decoder MIME types. fill is the entry point. It writes the plain device
 * fields itself, then passes the session to seven probes (getWiFi, getNet, getCell, getGeo,
 * getBat, getAudio, getBt), and each probe fills its own sub-object. Each of those seven calls has
 * its own catch, so a failing probe does not stop the ones after it. Density and font scale come
 * from statics that initDensity may have cached, and otherwise from the context. The geo fields
 * arrive later, through a listener.
 */
package b00li.analytics;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import b00li.listener.IListener1;
import b00li.util.BackgroundTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabAppSessionFiller {

	/**
	 * Sentinel returned by getNumberOfCPUCores and getDataEnabled when a value cannot be read;
	 * callers compare against it rather than against zero.
	 */
	final static int DEVICEINFO_UNKNOWN = -1;

	/**
	 * Both stay zero until initDensity runs; fill treats zero as "not cached" and reads the
	 * context's metrics instead.
	 */
	private static int densityDpi;
	private static float fontScale;

	/**
	 * Matches "cpu" followed only by digits, e.g. cpu0 or cpu12, and rejects siblings such as
	 * cpufreq; a bare "cpu" also passes because the digit loop runs zero times.
	 */
	private static FileFilter CPU_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			//Check if filename is "cpu", followed only by digits
			String path = pathname.getName();

			if (path.startsWith("cpu")) {
				for (int i = 3; i < path.length(); i++) {
					if (path.charAt(i) < '0' || path.charAt(i) > '9') {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Steps from the package lookup to the screen size have no guard, so an exception there ends
	 * the whole call; a missing package is only logged and leaves app.ver unset.
	 */
	static void fill(GrabAPPSession sess,Context ctx)
	{
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			sess.app.ver.setValue(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		sess.device.os.setValue("android");
		sess.device.osv.setValue(Build.VERSION.RELEASE);
		sess.device.lang.setValue(Locale.getDefault().getLanguage());

		Runtime runtime =  Runtime.getRuntime();

		int cpuCouts = getNumberOfCPUCores();
		// A count of zero or the -1 sentinel falls back to the JVM's processor count.
		cpuCouts = cpuCouts > 0?cpuCouts:runtime.availableProcessors();
		sess.device.cpu.setValue(cpuCouts);
		sess.device.model.setValue(android.os.Build.MODEL);
		sess.device.memSize.setValue(getMemSize(ctx));
		sess.device.cpuHZ.setValue(getCPUMaxFreqGHz());

		// Reported true whenever the sysfs entry for eth0 exists, whatever its link state.
		File eth = new File("/sys/class/net/eth0");
		sess.device.eth.setValue(eth.exists());

		sess.device.diskSize.setValue(getDiskSize());
		sess.device.diskFree.setValue(getDiskFree());

		// A non-zero value cached by initDensity takes precedence over the context's current
		// metrics; the same rule applies to fontScale below.
		if(densityDpi != 0)
			sess.device.density.setValue(densityDpi);
		else
			sess.device.density.setValue(getSystemDensity(ctx));

		if(fontScale !=0)
			sess.device.fontScale.setValue(fontScale);
		else
			sess.device.fontScale.setValue(getFontScale(ctx));

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		sess.device.screenWidth.setValue(metrics.widthPixels);
		sess.device.screenHeight.setValue(metrics.heightPixels);

		// Each probe gets its own catch on Throwable, so a failure keeps the fields already
		// written and the later probes still run.
		try
		{
			getWiFi(ctx,sess);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			getNet(ctx,sess);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			getCell(ctx,sess);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}


		try
		{
			getGeo(ctx,sess);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			getBat(ctx,sess);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			getAudio(ctx,sess);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}

		try
		{
			getBt(ctx,sess);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}

		// The codec lists are not guarded; because TreeSet returns them sorted and without
		// duplicates, each MIME type is pushed once, in order.
		Set<String> videoCodecs = getSupportedVideoCodecList();
		for(String codec:videoCodecs)
		{
			sess.device.videoCodecs.push(codec);
		}

		Set<String> audioCodecs = getSupportedAudioCodecList();
		for(String codec:audioCodecs)
		{
			sess.device.audioCodecs.push(codec);
		}
	}

	static double getMemSize(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// Total RAM in GB to one decimal. The two integer divisions truncate to whole MB first:
		// 4,000,000,000 bytes → 3,906,250 KB → 3814 MB → 3.7246 → round(37.246)=37 → 3.7.
		return Math.round(memoryInfo.totalMem / 1024 / 1024 / 1024.0 * 10) / (double) 10;
	}

	protected static int getNumberOfCPUCores() {
		int cores;
		try {
			// listFiles returns null when the directory cannot be listed; the NullPointerException
			// catch maps that case to the sentinel, as the SecurityException catch does.
			cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
		} catch (SecurityException e) {
			cores = DEVICEINFO_UNKNOWN;
		} catch (NullPointerException e) {
			cores = DEVICEINFO_UNKNOWN;
		}
		return cores;
	}

	/**
	 * Returns the highest max frequency in GHz to one decimal, or 0.1 when nothing is readable. It
	 * checks only cpu0..cpu7 in sysfs, and it falls back to the "cpu MHz" line of /proc/cpuinfo
	 * only if none of those gave a number.
	 */
	protected static double getCPUMaxFreqGHz() {
		float maxFreq = -1;
		try {
			for (int i = 0; i < 8; i++) {

				String filename = "/sys/devices/system/cpu/" + "cpu" + i + "/cpufreq/" + "cpuinfo_max_freq";
				File cpuInfoMaxFreqFile = new File(filename);
				if (cpuInfoMaxFreqFile.exists()) {
					// One read into 128 bytes is enough for a single kHz figure; the digit scan
					// below stops at the trailing newline.
					byte[] buffer = new byte[128];
					FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
					try {
						stream.read(buffer);

						int endIndex = 0;
						//Trim the first number out of the byte buffer.
						while (buffer[endIndex] >= '0' && buffer[endIndex] <= '9' && endIndex < buffer.length) {
							endIndex++;
						}
						// Keeps the leading digits, e.g. "1804800\n" → "1804800"; an empty or
						// non-numeric prefix makes parseInt throw, and the catch just skips that
						// core.
						String str = new String(buffer, 0, endIndex);
						// the file holds kHz
						float freqBound = Integer.parseInt(str) / 1000.0f / 1000.0f;

						if (freqBound > maxFreq)
							maxFreq = freqBound;

					} catch (NumberFormatException e) {
						//Fall through and use /proc/cpuinfo.
					} finally {
						stream.close();
					}
				}
			}

			// The -1 start value survives only if no sysfs file produced a number.
			if (maxFreq == -1) {
				FileInputStream stream = new FileInputStream("/proc/cpuinfo");
				try {
					int freqBound = parseFileForValue("cpu MHz", stream);

					if(freqBound != -1)
					{
						// The value is in MHz, e.g. 1800 → 1.8 GHz.
						float freqGHz = freqBound / 1000.0f;
						if(freqGHz > maxFreq)
						{
							maxFreq = freqGHz;
						}
					}

				} finally {
					stream.close();
				}
			}
		} catch (IOException e) {
			// Any I/O error, including a file that vanishes between exists() and opening, discards
			// partial results so the 0.1 default is returned.
			maxFreq = -1;
		}
		if(maxFreq == -1)
			return 0.1;
		// Example: 2,265,600 kHz → 2.2656 GHz → round(22.656)=23 → 2.3.
		return Math.round(maxFreq*10)/((double)10);
	}

	/**
	 * Reads the stream in one read sized by available(), finds the first occurrence of the label,
	 * and parses the text between the next colon and that line's newline as is. It returns -1 if
	 * the label, colon or newline is missing or that text is not an integer.
	 */
	private static int parseFileForValue(String textToMatch, FileInputStream stream) {
		try {
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			int statusIndex;
			String content = new String(buffer);
			statusIndex = content.indexOf(textToMatch);
			if (statusIndex != -1) {
				int colonIndex = content.indexOf(":", statusIndex + textToMatch.length());
				if(colonIndex != -1) {
					int lineEnd = content.indexOf("\n", colonIndex);
					if(lineEnd != -1) content = content.substring(colonIndex + 1, lineEnd);
					else return -1;
					return Integer.parseInt(content);
				} else return -1;
			}
		} catch (IOException e) {

		} catch (NumberFormatException e) {

		}
		return -1;
	}

	private static int extractValue(byte[] buffer, int index) {
		while (index < buffer.length && buffer[index] != '\n') {
			if (buffer[index] >= '0' && buffer[index] <= '9') {
				int start = index;
				index++;
				while (index < buffer.length && buffer[index] >= '0' && buffer[index] <= '9') {
					index++;
				}
				String str = new String(buffer, 0, start, index - start);
				return Integer.parseInt(str);
			}
			index++;
		}
		return -1;
	}

	protected static boolean isExternalCardMount() {
		// 得到外置SD卡的装载状态
		String sDcardStatus = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; other states, such as a read-only mount, count as not
		// mounted, and the disk sizes below then read 0.
		if (android.os.Environment.MEDIA_MOUNTED.equals(sDcardStatus)) {
			return true;
		}
		return false;
	}

	/**
	 * Total external storage in GB to one decimal. Example: 4096-byte blocks × 15,000,000 →
	 * 61,440,000,000 bytes → 57.22 GB → round(572.2)=572 → 57.2.
	 */
	protected static double getDiskSize() {
		if (isExternalCardMount()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			double blockSize = stat.getBlockSize();
			double totalBlocks = stat.getBlockCount();
			return (float) Math.round(blockSize*(totalBlocks/1024)/1024/1024*10)/10.0;
		} else
			return 0;
	}

	/**
	 * Free space available to the app in GB to two decimals. Example: 2,000,000 free blocks × 4096
	 * → 7.629 GB → round(762.9)=763 → 7.63.
	 */
	protected static double getDiskFree() {
		if (isExternalCardMount()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			double blockSize = stat.getBlockSizeLong();
			double availableBlocks = stat.getAvailableBlocksLong();
			return Math.round(availableBlocks*blockSize/1024/1024/1024*100)/100.0;
		} else {
			return 0;
		}
	}

	/**
	 * Saves the system density and font scale.
	 */
	public static void initDensity(Context ctx) {
		// Reads the system-wide metrics rather than the context's; the font scale is
		// scaledDensity/density, e.g. 3.3/3.0 = 1.1. It must run before fill for the cached values
		// to be used.
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		densityDpi = dm.densityDpi;
		fontScale = dm.scaledDensity / dm.density;
	}

	protected static int getSystemDensity(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	protected static float getFontScale(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// The same ratio as initDensity, taken from the context's resources; equal densities give
		// 1.0.
		return metrics.scaledDensity / metrics.density;
	}

	/**
	 * Returns true once the telephony fields are read, and false when TelephonyManager is absent
	 * or anything throws.
	 */
	private static boolean getCell(Context ctx,GrabAPPSession sess) {
		GrabCellInfo cell = sess.cell;

		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				cell.exists.setValue(false);
				return false;
			} else {
				cell.exists.setValue(true);
				cell.roaming.setValue(telephonyManager.isNetworkRoaming());
				int dataState = getDataEnabled(ctx);
				// When the data state is unknown, cell.data and device.cell are both left unset
				// rather than written as false.
				if (dataState != DEVICEINFO_UNKNOWN) {
					cell.data.setValue(dataState==1);
					sess.device.cell.setValue(dataState==1);
				}

				int networkType = telephonyManager.getNetworkType();
				cell.type.setValue(getNetworkClass(networkType));

				String operator = telephonyManager.getSimOperatorName();
				// An empty operator name leaves provider unset.
				if (operator != null && !operator.isEmpty()) cell.provider.setValue(operator);
			}

			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns 1 or 0 for mobile data on or off, or the sentinel. It tries two methods looked up by
	 * name through reflection, first on ConnectivityManager and then on TelephonyManager. A
	 * missing method, a denied call or a null manager is logged and passes control to the next
	 * attempt.
	 */
	private static int getDataEnabled(Context ctx) {
		try {
			final ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Method method = manager.getClass().getMethod("getMobileDataEnabled");
			final Boolean isEnabled = (Boolean) method.invoke(manager);
			return isEnabled ? 1 : 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			final Method method = manager.getClass().getMethod("getDataEnabled");
			final Boolean isEnabled = (Boolean) method.invoke(manager);
			return isEnabled ? 1 : 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return DEVICEINFO_UNKNOWN;
	}

	private static String  getNetworkClass(int networkType) {
		// Cases fall through to a shared return per generation; any type not listed,
		// NETWORK_TYPE_UNKNOWN included, maps to "un".
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				// 移动联通2g网络
			case TelephonyManager.NETWORK_TYPE_EDGE:
				// 移动联通2g网络
			case TelephonyManager.NETWORK_TYPE_CDMA:
				// 电信2g网络
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				// 电信2g网络
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2g";
			case TelephonyManager.NETWORK_TYPE_UMTS:
				// 移动联通3g网络
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				// 电信3g网络
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				// 电信3g网络
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				// 移动联通3g网络
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				// 移动联通3g网络
			case TelephonyManager.NETWORK_TYPE_HSPA:
				// 移动联通3g网络
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				// 电信3g网络
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				// 电信3g网络
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				// 移动联通3g网络
				return "3g";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4g";

			default:
				return "un";

		}
	}

	/**
	 * device.wifi and wifi.exists both follow whether WifiManager is available. connected is taken
	 * only from getConnectionInfo returning non-null, and the SSID, BSSID and speed are set only
	 * in that case.
	 */
	private static void getWiFi(Context ctx,GrabAPPSession sess) {
		GrabWiFiInfo wifi = sess.wifi;
		try
		{
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			if(wm == null) {
				sess.device.wifi.setValue(false);
				wifi.exists.setValue(false);
				return;
			}
			sess.device.wifi.setValue(true);
			wifi.exists.setValue(true);
			wifi.enabled.setValue(wm.isWifiEnabled());


			WifiInfo wi = wm.getConnectionInfo();
			boolean connected = wi != null;
			wifi.connected.setValue(connected);
			if (!connected) return;

			String ssid = wi.getSSID();
			// Drops the first and last characters, the quotes Android puts around a UTF-8 SSID,
			// e.g. "\"Home\"" → Home; a value shorter than two characters is kept as is.
			if (ssid != null && ssid.length() >= 2) ssid = ssid.substring(1, ssid.length() - 1);
			wifi.SSID.setValue(ssid);
			wifi.BSSID.setValue(wi.getBSSID());
			// Link speed as WifiInfo reports it, in Mbps.
			wifi.speed.setValue(wi.getLinkSpeed());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private static void getNet(Context ctx,GrabAPPSession sess) {
		GrabNetInfo net = sess.net;

		ConnectivityManager cm =
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			// The first pass takes the first non-loopback IPv4 address on an interface that is up,
			// not loopback and has addresses. found ends the outer loop and break ends the inner
			// one.
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			boolean found = false;
			while (en.hasMoreElements() && !found) {

				NetworkInterface ni = en.nextElement();

				if (!ni.isUp() || ni.getInterfaceAddresses().size() == 0 || ni.isLoopback()) continue;


				Enumeration<java.net.InetAddress> enumIpAddr = ni.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						net.localIP.setValue(inetAddress.getHostAddress().toString());
						found = true;
						break;
					}
				}
			}
		} catch (SocketException ex) {
		}

		// The second pass runs only when localIP still reports no value; it repeats the scan for
		// IPv6.
		if(!net.localIP.getHasValue()) {
			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				boolean found = false;
				while (en.hasMoreElements() && !found) {

					NetworkInterface ni = en.nextElement();

					if (!ni.isUp() || ni.getInterfaceAddresses().size() == 0 || ni.isLoopback()) continue;


					Enumeration<java.net.InetAddress> enumIpAddr = ni.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
							net.localIP.setValue(inetAddress.getHostAddress().toString());
							found = true;
							break;
						}
					}
				}
			} catch (SocketException ex) {
			}
		}

		// On API 23+ the default proxy comes from ConnectivityManager; older releases read the
		// proxy host through android.net.Proxy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			net.proxy.setValue(cm.getDefaultProxy() != null);
		}
		else net.proxy.setValue(Proxy.getHost(ctx) != null);

		try
		{
			boolean hasVpn = false;
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// Every interface is scanned without stopping early; vpn is set true if any interface
			// that is up is named tun0 or ppp0. A SocketException leaves vpn unset.
			while (en.hasMoreElements()) {

				NetworkInterface ni = en.nextElement();

				if (!ni.isUp() || ni.getInterfaceAddresses().size() == 0 || ni.isLoopback()) continue;
				if ("tun0".equals(ni.getName()) || "ppp0".equals(ni.getName())) {
					hasVpn = true;
				}

			}

			net.vpn.setValue(hasVpn);
		} catch (SocketException ex) {
		}
	}

	private static void getGeo(Context ctx,GrabAPPSession sess) {
		GrabGeoInfo geo = sess.geo;
		TimeZone tz = TimeZone.getDefault();
		// The time zone ID, e.g. "Europe/Paris", is set right away; the other geo fields are set
		// only in the listener below.
		geo.tz.setValue(tz.getID());

		BackgroundTask.execute(new BackgroundTask.RunnableWithResult<JSONObject>() {
			@Override
			public JSONObject run() {

				// run asks a public IP-geolocation service for JSON and returns it only when
				// "status" is "success". It returns null on no response, on a parse error, or when
				// the key is missing, since getString throws.
				GrabHttp.HttpResult res = GrabHttp.httpGET("http://ip-api.com/json/");
				if (res != null && res.result != null)
				{
					JSONObject json = null;
					boolean success;
					try {
						json = new JSONObject(res.result);
						success = "success".equals(json.getString("status"));
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					if (!success) return null;
					return json;
				}
				return null;
			}
		}, new IListener1<JSONObject>() {
			@Override
			public void onListen(JSONObject json) {
				// A null result leaves geo.exists and every other field untouched.
				if (json == null) return;

				GrabGeoInfo geo = sess.geo;
				geo.exists.setValue(true);
				geo.country.setValue(json.optString("country",""));
				geo.state.setValue(json.optString("regionName",""));
				geo.city.setValue(json.optString("city",""));

				// optDouble gives NaN for a missing or non-numeric key. The point is replaced only
				// when both values are present, and it is stored longitude first as [lng, lat].
				double lat = json.optDouble("lat");
				double lng =  json.optDouble("lon");
				if (!Double.isNaN(lat) && !Double.isNaN(lng))
				{
					geo.pt.clear();
					geo.pt.push(lng);
					geo.pt.push(lat);
				}

				// optString without a default returns "" for a missing key, so isp and as are
				// always written here.
				sess.net.isp.setValue(json.optString("isp"));
				sess.net.as.setValue(json.optString("as"));

			}
		});
	}

	static void getBat(Context ctx,GrabAPPSession sess)
	{
		// Passing a null receiver returns the last sticky battery broadcast without registering
		// anything; when the battery is not present, only exists is written.
		Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		boolean exists = battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT,false);
		if (!exists)
		{
			sess.bat.exists.setValue(false);
			return;
		}

		sess.bat.exists.setValue(true);

		int chagerType = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
		// Any non-zero plugged source, whether AC, USB or wireless, counts as charging.
		sess.bat.charging.setValue(chagerType != 0);

		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

		// The level is a percentage of the reported scale, e.g. level 37 of scale 50 → 74.
		sess.bat.level.setValue(Math.round(level*100.0/scale));

		sess.bat.exists.setValue(true);

		PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		sess.bat.powerSave.setValue(powerManager.isPowerSaveMode());
	}

	/**
	 * Output details are read only on API 23+ and only for the first output device. Each array is
	 * reduced to its maximum, and an empty array gives 0.
	 */
	static void getAudio(Context ctx,GrabAPPSession sess)
	{
		GrabAudioInfo audio = sess.audio;

		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if (am == null)
		{
			audio.exists.setValue(false);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			AudioDeviceInfo[] physicalDevices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			if (physicalDevices != null && physicalDevices.length != 0) {
				int[] channelCounts = physicalDevices[0].getChannelCounts();
				int maxChannels = 0;
				for (int i = 0; i < channelCounts.length; i++){
					if (channelCounts[i] > maxChannels) maxChannels = channelCounts[i];
				}
				audio.channels.setValue(maxChannels);

				String name = "" + physicalDevices[0].getProductName();
				audio.name.setValue(name);

				int sampleRate = 0;
				int[] sampleRates = physicalDevices[0].getSampleRates();
				for (int i = 0; i < sampleRates.length; i++){
					if (sampleRates[i] > sampleRate) sampleRate = sampleRates[i];
				}
				audio.samplerate.setValue(sampleRate);

				int bits = 0;
				int[] encodings = physicalDevices[0].getEncodings();
				for (int i = 0; i < encodings.length; i++){
					int encodingBits = 0;
					// The bit depth ranks PCM 8, 16 and float as 8, 16 and 32. The compressed
					// passthrough encodings rank as 1024, above any PCM value, and unlisted
					// encodings rank 0.
					switch (encodings[i]) {
						case AudioFormat.ENCODING_PCM_16BIT:
							encodingBits = 16;
							break;
						case AudioFormat.ENCODING_PCM_8BIT:
							encodingBits = 8;
							break;
						case AudioFormat.ENCODING_PCM_FLOAT:
							encodingBits = 32;
							break;
						case AudioFormat.ENCODING_AC3:
						case AudioFormat.ENCODING_E_AC3:
						case AudioFormat.ENCODING_DTS:
						case AudioFormat.ENCODING_DTS_HD:
						case AudioFormat.ENCODING_IEC61937:
							encodingBits = 1024;
					}
					if (encodingBits > bits) bits = encodingBits;
				}

				audio.bits.setValue(bits);
			}
		}
		// Integer percentage of the music stream's maximum, e.g. 7 of 15 → 700/15 = 46, capped at
		// 100.
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)*100/am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if(volume>100) volume = 100;
		audio.volume.setValue(volume);




		// A2DP is checked first, so Bluetooth output (2) wins over a wired headset (1); 0 means
		// neither.
		if (am.isBluetoothA2dpOn()) {
			audio.state.setValue(2);
		}
		else if (am.isWiredHeadsetOn()) {
			audio.state.setValue(1);
		}
		else {
			audio.state.setValue(0);
		}
	}

	/**
	 * connected becomes false when the adapter is off and true if any of the A2DP, HEADSET or
	 * HEALTH profiles is connected. exists is set last, so a throw before that leaves it unset.
	 */
	private static void getBt(Context ctx,GrabAPPSession sess)
	{
		GrabBlueThooth bt = sess.bt;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null)
		{
			bt.exists.setValue(false);
			return;
		}
		else
		{
			try
			{
				if (!adapter.isEnabled()) bt.connected.setValue(false);

				String name = adapter.getName();
				if (name != null && !name.isEmpty()) bt.name.setValue(name);

				int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
				if (a2dp == BluetoothProfile.STATE_CONNECTED) bt.connected.setValue(true);

				int headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
				if (headset == BluetoothProfile.STATE_CONNECTED) bt.connected.setValue(true);

				int health = adapter.getProfileConnectionState(BluetoothProfile.HEALTH);
				if (health == BluetoothProfile.STATE_CONNECTED) bt.connected.setValue(true);

				bt.exists.setValue(true);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}



	/**
	 * Collects the MIME types starting with "video/" from every decoder, skipping encoders; the
	 * TreeSet merges duplicates, so two decoders that handle video/avc yield one entry.
	 */
	private static Set<String> getSupportedVideoCodecList() {
		Set<String> result = new TreeSet<String>();
		MediaCodecInfo[] mediaCodecInfos =
				new MediaCodecList(
						MediaCodecList.ALL_CODECS
				).getCodecInfos();

		for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
			if (mediaCodecInfo.isEncoder()) {
				continue;
			}

			String[] supportedTypes = mediaCodecInfo.getSupportedTypes();

			String allSupportedTypes = "";
			for (int j = 0;
				 supportedTypes != null && j < supportedTypes.length;
				 j++) {
				allSupportedTypes += supportedTypes[j];
				allSupportedTypes += (j == supportedTypes.length - 1)?"":",";
			}
			String codecName = mediaCodecInfo.getName();
			if (supportedTypes == null || supportedTypes.length == 0)
				continue;
			for (int j = 0; j < supportedTypes.length; j++) {
				if (supportedTypes[j].startsWith("video/")) {
					result.add(supportedTypes[j]);
				}
			}
		}
		return result;
	}

	/**
	 * The same scan as the video list, keeping decoder types that start with "audio/".
	 */
	private static Set<String> getSupportedAudioCodecList() {
		Set<String> result = new TreeSet<String>();
		MediaCodecInfo[] mediaCodecInfos =
				new MediaCodecList(
						MediaCodecList.ALL_CODECS
				).getCodecInfos();

		for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
			if (mediaCodecInfo.isEncoder()) {
				continue;
			}

			String[] supportedTypes = mediaCodecInfo.getSupportedTypes();

			String allSupportedTypes = "";
			for (int j = 0;
				 supportedTypes != null && j < supportedTypes.length;
				 j++) {
				allSupportedTypes += supportedTypes[j];
				allSupportedTypes += (j == supportedTypes.length - 1)?"":",";
			}
			String codecName = mediaCodecInfo.getName();
			if (supportedTypes == null || supportedTypes.length == 0)
				continue;
			for (int j = 0; j < supportedTypes.length; j++) {
				if (supportedTypes[j].startsWith("audio/")) {
					result.add(supportedTypes[j]);
				}
			}
		}
		return result;
	}
}
