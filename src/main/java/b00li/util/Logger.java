/*
 * Sends messages to the Android log under one shared tag at the level the caller gives, unless
 * debug output is off.
 */
package b00li.util;

import android.util.Log;

public class Logger {
    public static String TAG = "TVApplication";
    /**
     * Set only here, so every call reaches the log.
     */
    private static boolean _debug = true;

    public static void setTag(String TAG) {
        Logger.TAG = TAG;
    }

    /*
     *VERBOSE = 2;
     DEBUG = 3;  对于调试问题比较有用的一些log信息
     INFO = 4;  正常用户行为信息
     WARN = 5;  处理问题的级别比较低，但是可能会导致不符合程序的行为
     ERROR = 6;
    */
    public static void log(int level, String msg) {
        if (!_debug) {
            return;
        }
        switch (level) {
        case Log.INFO:
            Log.i(TAG, msg);
            break;
        case Log.DEBUG:
            Log.d(TAG, msg);
            break;
        case Log.ERROR:
            Log.e(TAG, msg);
            break;
        case Log.WARN:
            Log.w(TAG, msg);
            break;
        case Log.VERBOSE:
            Log.v(TAG, msg);
            break;
        // Any number that is not a known level is logged as an error.
        default:
            Log.e(TAG, msg);
            break;
        }
    }
}
