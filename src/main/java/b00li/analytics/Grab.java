/*
 * Collects app-usage analytics through a single shared instance that builds app and video sessions
 * and hands changed sessions to a GrabSendQueue. The same instance also serves as that queue's
 * file storage and HTTP transport. While an app session exists, a Handler heartbeat reposts it
 * every 30 seconds. A default uncaught-exception handler and an optional watchdog thread write
 * crashes and main-thread stalls into the current app session. Callers must call initialize before
 * getInstance, then drive the session with beginAppSession/getAppSession, appPause/appReusme and
 * appQuit, and finally call shutdown to close the queue and stop the watchdog.
 */
package b00li.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;

/**
 * As SendQueueIo it gives the queue a directory under the app's data dir plus a primary/backup
 * POST transport; as Handler.Callback it runs the heartbeat.
 */
public class Grab implements GrabSendQueue.SendQueueIo, Handler.Callback {
    static final String QUEUE_NAME = "grab_send_queue";
    static final int MSG_APP_POST_HEART_BEAT = 101;
    /**
     * Thirty seconds in milliseconds; each heartbeat also writes this value into the session's
     * useTimeDelta.
     */
    static final int APP_POST_DELAY = 30 * 1000;
    static Grab _singleInstance;

    private Context _appCtx;

    private String _url;
    private String _bakUrl;
    /**
     * The URL that last answered after a fallback; only ever set to _bakUrl, and null means send
     * starts with _url.
     */
    private String _currentUrl;

    private String _from;
    private String _deviceId;

    private GrabSendQueue _queue;
    /**
     * Null when the directory can't be created or used; then every file method does nothing and
     * readFile returns "".
     */
    private String _localQueueDir;
    private String _oomPath;

    private GrabAPPSession _appSess;
    /**
     * In seconds, while getSessionAge is in milliseconds and is divided by 1000 before comparing.
     */
    private long _maxAppSessionAge;
    private Handler _handler;
    private boolean _appPaused;
    private Thread _anrThread;
    private Thread _mainThread;
    private boolean _crashOnANR;
    /**
     * Volatile because the watchdog thread sets it and a runnable on the handler's thread clears
     * it.
     */
    private volatile boolean _anrStarting;

    public static Grab getInstance() {
        if (_singleInstance == null)
            throw new RuntimeException("Grab.initialize is not called");
        return _singleInstance;
    }

    /**
     * Later calls return the existing instance and ignore all their arguments.
     */
    public static Grab initialize(Context context, String url, String appId, String appSecret, String from, long maxAppSessionAgeSec) {
        if (_singleInstance != null)
            return _singleInstance;
        _singleInstance = new Grab(context, url, appId, appSecret, from, maxAppSessionAgeSec);
        return _singleInstance;
    }

    private Grab(Context context, String url, String appId, String appSecret, String from, long maxAppSessionAgeSec) {
        GrabAppSessionFiller.initDensity(context);

        _maxAppSessionAge = maxAppSessionAgeSec;
        _appCtx = context;
        // "main|backup": everything after the first '|' is the backup url
        int idx = url.indexOf("|");
        // Example: "a|b|c" gives _url "a" and _bakUrl "b|c".
        if (idx != -1) {
            _url = url.substring(0, idx);
            _bakUrl = url.substring(idx + 1);
        } else {
            _url = url;
        }
        _from = from;
        // Handler(Callback) binds to the constructing thread's Looper and throws if that thread
        // has none.
        _handler = new Handler(this);
        _loadDeviceId();

        File dir = new File(_appCtx.getApplicationInfo().dataDir + "/" + QUEUE_NAME);
        _oomPath = _appCtx.getApplicationInfo().dataDir + "/" + "oom.hprof";
        _localQueueDir = dir.getAbsolutePath();
        if (!dir.exists()) {
            Log.v("Grab", "Creating stat queue dir: " + dir.getAbsolutePath());
            if (!dir.mkdir()) {
                Log.e("Grab", "Error to create stat queue dir: " + dir.getAbsolutePath());
                _localQueueDir = null;
            }
        } else if ((!dir.canRead()) || (!dir.canWrite()) || (!dir.isDirectory())) {
            Log.e("Grab", "Stat queue dir can't write: " + dir.getAbsolutePath());
            _localQueueDir = null;
        }
        // The queue receives this object as its IO, so the directory checks above decide whether
        // it can persist anything.
        _queue = new GrabSendQueue(this, appId, appSecret);
        setupCrashHandler();
    }

    /**
     * Ends any current session first so it is posted as ended, and clears pending heartbeats so
     * exactly one gets scheduled afterwards.
     */
    public void beginAppSession() {
        if (_appSess != null) {
            try {
                endSession(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // endSession only nulls _appSess for a session not yet ended; this also drops one that
            // was already ended.
            _appSess = null;
        }
        _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        GrabAPPSession sess = new GrabAPPSession();
        sess.deviceId.setValue(_deviceId);
        sess.app.id.setValue(_queue.getAppId());
        if (_from != null)
            sess.app.from.setValue(_from);
        GrabAppSessionFiller.fill(sess, _appCtx);
        _appSess = sess;
        // Post failures are only logged; the heartbeat is scheduled regardless.
        try {
            post(_appSess);
        } catch (Exception e) {
            e.printStackTrace();
        }
        _handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
    }

    /**
     * Returns the current session while it is younger than the limit, otherwise starts a new one
     * carrying the old accountId. Example: limit 1800 s, age 1,900,000 ms → 1900 ≥ 1800 → new
     * session. A null session also starts a new one.
     */
    public GrabAPPSession getAppSession() {
        String accountId = null;
        if (_appSess != null) {
            long age = _appSess.getSessionAge() / 1000;
            if (age < _maxAppSessionAge)
                return _appSess;
            if (_appSess.accountId.getHasValue())
                accountId = _appSess.accountId.getValue();
        }
        beginAppSession();
        if (accountId != null)
            _appSess.accountId.setValue(accountId);
        return _appSess;
    }

    public void post(GrabSession sess) throws JSONException {
        // Unchanged sessions are skipped, so repeated posts without edits send nothing.
        if (!sess.getChanged())
            return;
        _queue.post(sess);
    }

    public void endSession(GrabSession sess) throws JSONException {
        // Already-ended sessions are ignored so a session is never ended and posted twice.
        if (sess == null || sess.getEnded())
            return;
        // Clearing _appSess before ending it stops the heartbeat from reposting it.
        if (sess == _appSess) {
            _appSess = null;
            _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        }
        sess.endSession();
        post(sess);
    }

    /**
     * The returned video session is not tracked here; the caller posts and ends it through post
     * and endSession.
     */
    public GrabVideoSession beginVideoSession(String videoUrl, String videoName) {
        GrabVideoSession videoSess = new GrabVideoSession();
        videoSess.deviceId.setValue(_deviceId);
        videoSess.app.id.setValue(_queue.getAppId());
        if (_from != null)
            videoSess.app.from.setValue(_from);
        videoSess.meta.url.setValue(videoUrl);
        if (videoName != null) {
            videoSess.meta.name.setValue(videoName);
        }
        GrabVideoSessionFiller.fill(videoSess, _appCtx);
        return videoSess;
    }

    public void appPause() {
        // Set even without a session so a later appReusme still resumes.
        _appPaused = true;

        if (_appSess != null) {
            try {
                _appSess.appPause();
                post(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        }
    }

    public void appReusme() {
        // This may start a fresh session and schedule its heartbeat; if the app was not paused the
        // method stops there.
        getAppSession();    // app session maybe timeout after long time appPause
        if (!_appPaused)
            return;
        _appPaused = false;
        if (_appSess != null) {
            try {
                _appSess.appResume();
                post(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        _handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
    }

    public void appQuit() {
        // Reset so the next appReusme does not call appResume on a session started later.
        _appPaused = false;
        if (_appSess != null) {
            try {
                endSession(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _appSess = null;
        }
        _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
    }

    public void shutdown() {
        _queue.close();
        if (_anrThread != null)
            _anrThread.interrupt();
        // A null token removes the heartbeat and any watchdog runnables still queued.
        // _singleInstance is kept, so a later initialize returns this same instance.
        _handler.removeCallbacksAndMessages(null);
    }


    /**
     * Called from the crash handler; it records the crash and ends and posts the session.
     */
    void appCrash(String name, String info) {
        if (_appSess != null) {
            _appSess.appCrash(name, info);
            try {
                endSession(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called on the thread the handler runs on, because that thread's stack is captured
     * while the watchdog pings the handler. A second call only updates _crashOnANR.
     */
    public Grab setupANR(boolean crashOnANR) {
        _crashOnANR = crashOnANR;
        if (_anrThread != null)
            return this;
        _mainThread = Thread.currentThread();
        _anrThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Each round raises the flag and queues a clearing runnable at the front; if
                    // the handler's thread hasn't run it within 5.5 s, the round counts as a
                    // stall.
                    _anrStarting = true;
                    _handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            _anrStarting = false;
                        }
                    });
                    try {
                        Thread.sleep(5500);
                    } catch (InterruptedException ex) {
                        // shutdown interrupts the sleep, which ends the loop.
                        break;
                    }
                    if (_anrStarting) {
                        RuntimeException exception = new RuntimeException("ANR on main thread");
                        exception.setStackTrace(_mainThread.getStackTrace());
                        // Thrown on the watchdog thread, so it reaches the default uncaught
                        // handler (the one installed below unless replaced) and the watchdog
                        // stops.
                        if (_crashOnANR)
                            throw exception;
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        exception.printStackTrace(pw);
                        String sStackTrace = sw.toString();
                        // The stall is recorded but the session is neither ended nor posted here;
                        // a stall lasting several rounds is recorded once per round.
                        if (_appSess != null) {
                            _appSess.appCrash("ANR", sStackTrace);
                        }
                    }
                }
            }
        });
        _anrThread.start();
        return this;
    }

    void setupCrashHandler() {
        // Captured before installing the new handler so it can still be chained to.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler newHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    try {
                        Debug.dumpHprofData(_oomPath);
                    } catch (IOException ex) {
                    }
                }
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString();
                // Recorded before chaining, because the previous handler commonly terminates the
                // process.
                appCrash("EXCEPTION", sStackTrace);

                if (oldHandler != null)
                    oldHandler.uncaughtException(t, e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(newHandler);
    }

    /**
     * Uses a single read of at most 65536 bytes; a missing or empty file yields "".
     */
    private static String readFileAsString(String path) throws IOException {
        File file = new File(path);
        FileInputStream fin = null;
        String ret = "";
        try {
            if (file.exists()) {
                fin = new FileInputStream(file);
                byte[] buf = new byte[65536];
                int bytesRead;
                bytesRead = fin.read(buf);
                if (bytesRead > 0) {
                    ret = new String(buf, 0, bytesRead, "UTF-8");
                }
            }
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public String readFile(String name) throws IOException {
        if (_localQueueDir == null)
            return "";
        return readFileAsString(_localQueueDir + "/" + name);
    }

    @Override
    public void saveFile(String name, String content) throws IOException {
        if (_localQueueDir == null)
            return;
        String path = _localQueueDir + "/" + name;

        // FileOutputStream replaces any existing file with the same name.
        FileOutputStream fos = new FileOutputStream(path);
        try {
            fos.write(content.getBytes(Charset.forName("UTF-8")));
        } finally {
            fos.close();
        }
    }

    @Override
    public void removeFile(String name) {
        if (_localQueueDir == null)
            return;
        File file = new File(_localQueueDir + "/" + name);
        try {
            // A failed delete is ignored; the queue gets no signal.
            file.delete();
        } catch (Exception e) {
        }
    }

    @Override
    public void clear() {
        if (_localQueueDir == null)
            return;
        File dir = new File(_localQueueDir);
        File[] files = dir.listFiles();
        if (files == null)
            return;
        if (files.length == 0)
            return;
        for (int i = 0; i < files.length; i++) {
            try {
                files[i].delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps only ".stat" files whose numeric prefix lies in [startTime, beforeTime) and deletes
     * other ".stat" files. The prefix ends at the first dot: "123.4.stat" → 123. With a range of
     * 1000 to 1700, "1700.stat" is deleted because the upper bound is exclusive. Non-numeric
     * prefixes are kept.
     */
    @Override
    public void clear(long startTime, long beforeTime) {
        if (_localQueueDir == null)
            return;
        File dir = new File(_localQueueDir);
        File[] files = dir.listFiles();
        if (files == null)
            return;
        if (files.length == 0)
            return;
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (!name.endsWith(".stat"))
                continue;
            int idx = name.indexOf(".");
            if (idx == -1)
                continue;
            try {
                String timeStr = name.substring(0, idx);
                long createTime = Long.parseLong(timeStr);
                if (createTime >= startTime && createTime < beforeTime)
                    continue;
                files[i].delete();
            } catch (NumberFormatException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tries the sticky URL first, then the primary, then the backup; statusCode -1 means no
     * response. Example: the primary fails and the backup answers, so later sends start at the
     * backup; if it fails, it is dropped and the primary is tried again in the same call. Status
     * 100–400 is accepted; 404 throws IOException with the body.
     */
    @Override
    public void send(Map<String, String> params) throws IOException {
        GrabHttp.HttpResult httpResult = null;

        if (_currentUrl != null) {
            GrabHttp.HttpResult result = GrabHttp.httpPOST(_currentUrl, params);
            if (result.statusCode == -1)
                _currentUrl = null;
            else
                httpResult = result;
        }
        if (httpResult == null) {
            GrabHttp.HttpResult result = GrabHttp.httpPOST(_url, params);
            if (result.statusCode == -1) {
                if (_bakUrl != null && !_bakUrl.isEmpty()) {
                    result = GrabHttp.httpPOST(_bakUrl, params);
                    if (result.statusCode != -1)
                        _currentUrl = _bakUrl;
                }
            }
            httpResult = result;
        }
        if (httpResult.statusCode < 100 || httpResult.statusCode > 400) {
            throw new IOException(httpResult.result == null ? "Unknown" : httpResult.result);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_APP_POST_HEART_BEAT:
                // Reposts only while a session exists but always reschedules, so ticks continue
                // until appPause, appQuit, endSession or shutdown removes them.
                if (_appSess != null) {
                    getAppSession();    // may create new session if age is too long.
                    try {
                        // getAppSession may have replaced _appSess, in which case the new session
                        // gets the delta and the post.
                        _appSess.useTimeDelta.setValue(APP_POST_DELAY);
                        post(_appSess);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
                _handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
                break;
        }
        return false;
    }

    /**
     * A stored id is reused only if it has 32 characters; otherwise a new one is generated and
     * saved synchronously with commit.
     */
    private void _loadDeviceId() {
        SharedPreferences prefs = _appCtx.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null || deviceId.length() != 32) {
            deviceId = GrabDeviceId.generateDeviceId(_appCtx);
            prefs.edit().putString("deviceId", deviceId).commit();
        }
        _deviceId = deviceId;
    }
}
