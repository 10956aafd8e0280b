package b00li.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** The device's Wi-Fi MAC and CPU serial, parts of the hardware print. */
public class WIFIMac {

	public interface IOnGetMac {
		void onGetMac(String mac);
	}

	// The result is cached in a static for the process, including "", so an empty result is
	// never retried.
	private static String _wifiMac;

	/**
	 * Calls cb on h with the Wi-Fi MAC, never null ("" if there is none). Up to 50 attempts, 100 ms
	 * apart on h, which is about 5 s at worst. Wi-Fi is switched on if it is off.
	 */
	public static void getMac(final IOnGetMac cb, Context ctx, final Handler h) {
		final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		h.post(new Runnable() {
			private int _tries = 0;

			@Override
			public void run() {
				if (_wifiMac != null) {
					cb.onGetMac(_wifiMac);
					return;
				}
				if (wifiManager == null) {
					_wifiMac = "";
					cb.onGetMac(_wifiMac);
					return;
				}

				String wifiMacStr = "";
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}

				// A connection info with a MAC (even "") ends the attempts; no info or a null MAC
				// is tried again 100 ms later.
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					wifiMacStr = wifiInfo.getMacAddress();
				}

				if ((wifiInfo == null || wifiMacStr == null) && ++_tries < 50) {
					h.postDelayed(this, 100);
					return;
				}

				if (wifiMacStr == null) wifiMacStr = "";
				_wifiMac = wifiMacStr;
				cb.onGetMac(_wifiMac);
			}
		});
	}

	public static String getCPUID() {
		// cat /proc/cpuinfo | grep Serial
		try {
			StringBuffer fileData = new StringBuffer(1024 * 2);
			BufferedReader reader = new BufferedReader(
					new FileReader("/proc/cpuinfo"));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();

			String content = fileData.toString();

			// "Serial\t: 0000abcd\n" yields "0000abcd". The label must follow a newline, and a
			// value without a trailing newline gives "".
			String label = "\nSerial";
			int i1 = content.indexOf(label);
			if (i1 == -1) return "";
			i1 += label.length();

			label = ":";
			i1 = content.indexOf(label, i1);
			if (i1 == -1) return "";
			i1 += 1;

			label = "\n";
			int i2 = content.indexOf(label, i1);
			if (i2 == -1) return "";

			String id = content.substring(i1, i2).trim();
			Log.v("CPUID", id);
			return id;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return "";
	}
}
