/*
 * Wraps a bound Android service behind a plain Java API for managing cached and downloading media
 * files and reading data over HTTP or RTMFP. The constructor calls init, which starts and binds
 * the service; once the binder interface arrives, the stored storage flags are sent, listeners are
 * registered and the ready listener fires. Each public call checks the interface first and returns
 * a neutral default (false, 0, null) or reports an error when it is absent. Service events are
 * reposted to a Handler, so app listeners run on the thread that built the manager. On disconnect
 * or bind failure, init is retried after a delay, and pending create-download and file-read
 * callbacks are failed.
 */
package welbetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpProgressResponse;
import welbetor.aidl.OnHttpResponse;

public class P2PSMgr {

    /**
     * Values for the opt argument of allowDownload; getAllowDownload returns 0, equal to
     * ALLOW_DOWNLOAD_DENY, when the service is not bound or the call fails.
     */
    public static final int ALLOW_DOWNLOAD_DENY = 0;
    public static final int ALLOW_DOWNLOAD_WIFI = 1;
    public static final int ALLOW_DOWNLOAD_ALL = 2;

    /**
     * Values for downloadPolicy in createDownload and setDownloadType, and what
     * P2PSFileInfo.downloadPolicy holds.
     */
    public static final int DOWNLOAD_TYPE_NONE = 0;
    public static final int DOWNLOAD_TYPE_PAUSE = 1;
    public static final int DOWNLOAD_TYPE_NORMAL = 2;
    public static final int DOWNLOAD_TYPE_ASAP = 3;

    /**
     * Used to start, bind and unbind the service; it must outlive the binding, since close unbinds
     * through it.
     */
    private Context _appCtx;
    /**
     * Non-null only between onServiceConnected and a disconnect or close; every public call tests
     * it to decide whether the service is usable.
     */
    private IP2PSRemote _intf;
    /**
     * Created with new Handler() in the constructor, so the constructing thread must have a
     * Looper; all posted callbacks and retries run on that thread.
     */
    private Handler _handler;
    /**
     * Non-null while a bind is requested or active; init treats a non-null value as a bind already
     * in progress and does nothing.
     */
    private ServiceConnection _svcConn;
    /**
     * Fired once per successful connection, including each reconnect after a crash; setting it
     * after the service is already ready does not fire it, so check ready() too.
     */
    private Interfaces.OnServiceReadyListener _onServiceReady;
    /**
     * The three listener fields are read only when a posted event runs, so they may be set or
     * replaced at any time; a null listener makes that event be dropped.
     */
    private Interfaces.OnFileListChangedListener _onFileListChanged;
    private Interfaces.OnFileDownloadFinishedListener _onFileDownloadFinished;
    private Interfaces.OnFileDownloadProgressListener _onFileDownloadProgress;
    /**
     * Both storage flags are resent to the service on every connection through enableLocalStorage,
     * so a reconnect keeps the same settings.
     */
    private boolean _enableLocalStorage;
    private boolean _inAppStorage;
    /**
     * Pending create-download callbacks keyed by the generated event id; guarded by
     * synchronized(this) and swapped for a new map when cancelled.
     */
    private Map<String, OnCreateDownload> _downloadCallbacks = new HashMap<>();
    /**
     * Outstanding readHttpRtmfpFile callbacks with the number of reads each one still waits for;
     * keys are matched by the callback's equals and hashCode, and access is guarded by
     * synchronized(this).
     */
    private Map<Interfaces.OnHttpResponse, ReferenceCount> _readFileCB = new HashMap<>();

    /**
     * Enables local storage, keeps it outside app storage, and begins binding at once; ready()
     * stays false until the connection callback runs.
     */
    public P2PSMgr(final Context ctx) {
        this._appCtx = ctx;
        this._handler = new Handler();
        this._enableLocalStorage = true;
        this._inAppStorage = false;
        this.init();
    }

    /**
     * Same as the one-argument constructor, but the caller chooses both storage flags passed to
     * enableLocalStorage on each connection.
     */
    public P2PSMgr(final Context ctx, boolean enablelocal, boolean inapp) {
        this._appCtx = ctx;
        this._handler = new Handler();
        this._enableLocalStorage = enablelocal;
        this._inAppStorage = inapp;
        this.init();
    }

    /**
     * Idempotent while connected or binding: the two guards below make repeated retries harmless.
     * Retries scheduled here call back into init after 5000 ms (bad interface or service crash) or
     * 2000 ms (bindService returned false).
     */
    private void init() {
        if (this._intf != null) {
            Log.e("P2PSService", "Service is already there");
            return;
        }
        if (this._svcConn != null) {
            Log.e("P2PSService", "Service is binding");
            return;
        }
        Log.v("P2PSService", "Initializing P2PService for download");
        // start service and bind
        final Intent myServiceIntent = new Intent(this._appCtx, P2PSService.class);
        try {
            // Starting the service as well as binding keeps it running beyond this binding; a
            // failure here is only logged and binding is still attempted.
            this._appCtx.startService(myServiceIntent);
        } catch(Throwable e) {
            Log.e("P2PSService", "Fail to startService", e);
        }
        // Created before bindService so the guard on _svcConn blocks a second init while this bind
        // is pending.
        this._svcConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    // Only after this assignment succeeds does ready() return true and the public
                    // methods start reaching the service.
                    _intf = IP2PSRemote.Stub.asInterface(service);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("P2PSService", "Failed to bind to service interface, restart in 5s");
                    // close clears _svcConn and _intf, so the delayed init passes both guards and
                    // binds again from scratch.
                    close();
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            init();
                        }
                    }, 5000);
                    return;
                }
                try {
                    // Each setup call below has its own try block, so a RemoteException in one is
                    // printed and the following steps still run.
                    _intf.enableLocalStorage(_enableLocalStorage, _inAppStorage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    // Marks the service as used in the foreground; close sends true when the
                    // manager is released.
                    _intf.setBackground(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // listen to callbacks
                try {
                    // The service calls these stubs on a binder thread; each reposts to _handler
                    // so app listeners run on the handler thread in event order.
                    _intf.setOnFileListChangedListener(new OnFileListChangedListener.Stub() {
                        @Override
                        public void onChanged(final String vsid) throws RemoteException {
                            // Reads _onFileListChanged when the runnable runs, not when the event
                            // arrives, so a listener set or cleared meanwhile decides delivery.
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_onFileListChanged != null) {
                                        _onFileListChanged.onChanged(vsid);
                                    }
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    _intf.setOnFileDownloadProgressListener(new OnFileDownloadProgressListener.Stub() {
                        @Override
                        public void onProgress(final String vsid, final int percent) throws RemoteException {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_onFileDownloadProgress != null) {
                                        _onFileDownloadProgress.onProgress(vsid, percent);
                                    }
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    _intf.setOnFileDownloadFinishedListener(new OnFileDownloadFinishedListener.Stub() {
                        @Override
                        public void onDownloadFinished(final String vsid) throws RemoteException {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_onFileDownloadFinished != null) {
                                        _onFileDownloadFinished.onDownloadFinished(vsid);
                                    }
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    // Requested only after the three listeners above are registered, and before
                    // the ready listener is notified.
                    _intf.startPullEvents();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Runs on the thread that delivers onServiceConnected, which is the main thread on
                // Android, after all setup calls have been attempted.
                if (_onServiceReady != null) {
                    _onServiceReady.onServiceReady();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Both fields are cleared before the retry so the delayed init passes its guards;
                // public calls return defaults until reconnection.
                _intf = null;
                _svcConn = null;
                // Pending create-download callbacks receive onFailed with an empty vsid, and
                // pending read callbacks receive an error, on the current thread rather than via
                // _handler.
                cancelAllCreateDownloadCallback();
                cancelAllReadFileCB();
                Log.e("P2PSService", "Service crash, restart in 5s");
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                }, 5000);
            }
        };
        try {
            // bind service, retry in 2s on failure
            Intent bindIntent = new Intent(this._appCtx, P2PSService.class);
            // A false return means no connection will come, so the connection object is released
            // and init is tried again after 2000 ms.
            if (!this._appCtx.bindService(bindIntent, this._svcConn, Context.BIND_AUTO_CREATE)) {
                Log.e("P2PSService", "Bind to manager failed");
                try {
                    this._appCtx.unbindService(this._svcConn);
                } catch(Exception e) {
                    Log.e("P2PSService", "unbind to manager failed", e);
                }
                this._svcConn = null;
                this._handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one file JSON object into r. Required fields use get*, so a missing or mistyped one
     * throws JSONException and the caller reports failure; optional fields fall back to 0 or "".
     * streams stays null when the key is absent, and becomes an empty array for an empty list.
     */
    private static void fillFileInfo(JSONObject f, P2PSFileInfo r) throws JSONException {
        r.vsid = f.getString("vsid");
        r.vid = f.getString("vid");
        r.downloadPolicy = f.getInt("downloadPolicy");
        r.extra = f.getString("extra");
        r.forDownload = f.getBoolean("forDownload");
        r.forPlay = f.getBoolean("forPlay");
        r.live = f.getBoolean("live");
        r.onDiskSize = f.getLong("onDiskSize");
        r.percent = f.getInt("percent");
        r.root = f.getString("root");
        r.useTime = f.getLong("useTime");
        // optional fields
        r.totalFileSize = f.optLong("totalFileSize", 0);
        // From here on the fields use opt* defaults, so a reply without them still parses, for
        // example a missing duration yields 0.
        r.duration = f.optInt("duration", 0);
        r.pformat = f.optInt("pformat", 0);
        r.format = f.optInt("format", 0);
        r.urls = f.optString("urls", "");
        r.streamers = f.optString("streamers", "");
        r.name = f.optString("name", "");
        r.tags = f.optString("tags", "");
        r.description = f.optString("description", "");
        r.page = f.optString("page", "");
        r.fromType = f.optString("fromType", "");
        r.thumbnail = f.optString("thumbnail", "");
        r.captions = f.optString("captions", "");
        r.movieLevelName = f.optString("movieLevelName", "");
        r.movieLevel = f.optInt("movieLevel", 0);
        r.rate = f.optInt("rate", 0);
        r.rateCount = f.optInt("rateCount", 0);
        // try parse streams field
        JSONArray streams = f.optJSONArray("streams");
        // Each entry must be a JSON object or getJSONObject throws; within an entry every field is
        // optional with 0 or "" defaults.
        if (streams != null) {
            int c = streams.length();
            r.streams = new P2PFileSubStreamInfo[c];
            for (int i = 0; i < c; ++i) {
                P2PFileSubStreamInfo s = new P2PFileSubStreamInfo();
                JSONObject stream = streams.getJSONObject(i);
                s.vsid = stream.optString("vsid", "");
                s.definition = stream.optString("definition", "");
                s.lang = stream.optString("lang", "");
                s.format = stream.optString("format", "");
                s.videoCodec = stream.optString("videoCodec", "");
                s.audioCodec = stream.optString("audioCodec", "");
                s.externalLink = stream.optString("externalLink", "");
                s.width = stream.optInt("width", 0);
                s.height = stream.optInt("height", 0);
                s.dataRate = stream.optInt("dataRate", 0);
                s.fps = stream.optInt("fps", 0);
                r.streams[i] = s;
            }
        }
    }

    /**
     * Returns a random version 4 UUID as its 36-character text form, used as the event_id that
     * ties a createDownload call to its pending callbacks.
     */
    private static String createEventId() {
        // create uuid here
        return UUID.randomUUID().toString();
    }

    /**
     * True only while a binder interface is held; it can turn false at any time when the service
     * disconnects.
     */
    public boolean ready() {
        return this._intf != null;
    }

    /**
     * Only stores the listener; see the field for when it fires.
     */
    public void setOnServiceReadyListener(final Interfaces.OnServiceReadyListener cb) {
        this._onServiceReady = cb;
    }

    /**
     * Fills files from the service's JSON reply, whose top level must hold a "files" array.
     * Returns false when not bound, on a remote error, on a null or empty reply, or on a parse
     * error.
     */
    public boolean getFiles(List<P2PSFileInfo> files) {
        // Cleared first, so early false returns leave the list empty; on a parse error, entries
        // added before the failing one stay in the list.
        files.clear();
        if (this._intf == null) {
            return false;
        }
        String resp;
        try {
            resp = this._intf.getFiles();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        if (resp == null || resp.equals("")) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(resp);
            JSONArray list = json.getJSONArray("files");
            // A single malformed entry stops parsing through JSONException, so the whole call
            // returns false.
            for (int i = 0; i < list.length(); ++i) {
                JSONObject f = list.getJSONObject(i);
                P2PSFileInfo r = new P2PSFileInfo();
                fillFileInfo(f, r);
                files.add(r);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when not bound, on a remote error, on an empty reply or on a parse error;
     * otherwise the reply is parsed as one file object through fillFileInfo.
     */
    public P2PSFileInfo getFileInfo(final String vsid) {
        if (this._intf == null) {
            return null;
        }
        String resp;
        try {
            resp = this._intf.getFileInfo(vsid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        if (resp == null || resp.equals("")) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(resp);
            P2PSFileInfo info = new P2PSFileInfo();
            fillFileInfo(json, info);
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same parsing as the instance version but with a caller-supplied interface, so code holding
     * an IP2PSRemote can read one file without a manager.
     */
    public static P2PSFileInfo getFileInfo(IP2PSRemote intf, final String vsid) {
        if (intf == null) {
            return null;
        }
        String resp;
        try {
            resp = intf.getFileInfo(vsid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        if (resp == null || resp.equals("")) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(resp);
            P2PSFileInfo info = new P2PSFileInfo();
            fillFileInfo(json, info);
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the listener only; it takes effect for events that arrive after this call, since the
     * field is read at delivery time.
     */
    public void setOnFileListChangedListener(Interfaces.OnFileListChangedListener cb) {
        this._onFileListChanged = cb;
    }

    public void setOnFileDownloadProgressListener(Interfaces.OnFileDownloadProgressListener cb) {
        this._onFileDownloadProgress = cb;
    }

    public void setOnFileDownloadFinishedListener(Interfaces.OnFileDownloadFinishedListener cb) {
        this._onFileDownloadFinished = cb;
    }

    /**
     * Returns false both when the file is absent and when the service is not bound or the call
     * fails, so false alone does not prove absence.
     */
    public boolean existsFile(final String vsid) {
        if (this._intf == null) {
            return false;
        }
        try {
            return this._intf.existsFile(vsid);
        } catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean removeFileByID(final String vsid) {
        if (this._intf == null) {
            return false;
        }
        try {
            return this._intf.removeFileByID(vsid);
        } catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when not bound or on error, which cannot be told apart from the service
     * reporting enough space.
     */
    public boolean cacheSpaceTooSmall() {
        if (this._intf == null) {
            return false;
        }
        try {
            return this._intf.cacheSpaceTooSmall();
        } catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Silently does nothing when not bound; the value is not stored, so it is not resent after a
     * reconnect.
     */
    public void setMaxDownload(int max) {
        if (this._intf == null) {
            return;
        }
        try {
            this._intf.setMaxDownload(max);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getMaxDownloads() {
        if (this._intf == null) {
            return 0;
        }
        try {
            return this._intf.getMaxDownloads();
        } catch(RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * opt takes an ALLOW_DOWNLOAD_* value and bgOn sets the background-download flag; ignored when
     * not bound and not resent after a reconnect.
     */
    public void allowDownload(int opt, boolean bgOn) {
        if (this._intf == null) {
            return;
        }
        try {
            this._intf.allowDownload(opt, bgOn);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's ALLOW_DOWNLOAD_* value, or 0 when not bound or on a remote error.
     */
    public int getAllowDownload() {
        if (this._intf == null) {
            return 0;
        }
        try {
            return this._intf.getAllowDownload();
        } catch(RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns false when not bound or on a remote error.
     */
    public boolean getAllowDownloadBackground() {
        if (this._intf == null) {
            return false;
        }
        try {
            return this._intf.getAllowDownloadBackground();
        } catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isCurrentAllowDownload() {
        if (this._intf == null) {
            return false;
        }
        try {
            return this._intf.isCurrentAllowDownload();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up and removes the pending entry under the lock, then invokes it outside the lock on
     * the calling thread, so each event id is answered at most once.
     */
    private void sendCreateDownloadCallback(String evtID, String vsid, boolean succ) {
        if (evtID == null) {
            return;
        }
        OnCreateDownload cb;
        // Get and remove happen in one locked block, so two callers with the same evtID cannot
        // both deliver.
        synchronized(this) {
            cb = this._downloadCallbacks.get(evtID);
            if (cb == null) {
                return;
            }
            this._downloadCallbacks.remove(evtID);
        }
        // succ picks the listener: true calls onCreated, false calls onFailed, each only when set.
        if (succ) {
            // callback onCreate
            if (cb.onCreate != null) {
                cb.onCreate.onCreated(vsid);
            }
        } else {
            // callback onFailed
            if (cb.onFailed != null) {
                cb.onFailed.onFailed(vsid);
            }
        }
    }

    /**
     * Drops the pending entry without invoking it; a null or unknown id is a no-op.
     */
    private void removeCreateDownloadCallback(String evtID) {
        if (evtID == null) {
            return;
        }
        synchronized(this) {
            this._downloadCallbacks.remove(evtID);
        }
    }

    /**
     * Fails every pending create-download request with an empty vsid on the calling thread;
     * onCreate is never called here.
     */
    private void cancelAllCreateDownloadCallback() {
        Map<String, OnCreateDownload> cbs;
        // The map is swapped under the lock and iterated outside it, so listeners run without
        // holding the lock and concurrent registrations go into the new map.
        synchronized(this) {
            cbs = this._downloadCallbacks;
            this._downloadCallbacks = new HashMap<>();
        }
        if (cbs != null) {
            for (OnCreateDownload cb : cbs.values()) {
                if (cb.onFailed != null) {
                    cb.onFailed.onFailed("");
                }
            }
        }
    }

    /**
     * Sends onData(true, false, null) once per distinct callback, regardless of its count; a
     * callback registered for three reads gets one call.
     */
    private void cancelAllReadFileCB() {
        Map<Interfaces.OnHttpResponse, ReferenceCount> cbs;
        synchronized (this) {
            cbs = this._readFileCB;
            this._readFileCB = new HashMap<>();
        }
        if (cbs != null) {
            // After the swap, later _removeReadFileCB calls for these callbacks find nothing and
            // return without effect.
            for (Interfaces.OnHttpResponse cb : cbs.keySet()) {
                cb.onData(true, false, null);
            }
        }
    }

    /**
     * Holds both listeners of one createDownload call so a disconnect or close can fail them
     * through onFailed.
     */
    static class OnCreateDownload {
        Interfaces.OnFileDownloadCreatedListener onCreate;
        Interfaces.OnFileDownloadFailedListener onFailed;
    }

    /**
     * Builds an extra JSON carrying a fresh event_id, registers the listeners under that id, and
     * asks the service to create the download. Listeners run on the handler thread when the
     * service answers or when the call cannot be made. Returns the service's result, or false when
     * not bound or on a remote error.
     */
    public boolean createDownload(final String vsid, String url, String extra, int policy, int downloadPolicy, final Interfaces.OnFileDownloadCreatedListener onCreate, final Interfaces.OnFileDownloadFailedListener onFailed) {
        JSONObject json;
        // An empty or null extra yields a JSON object holding only event_id.
        if (extra == null || extra.equals("")) {
            json = new JSONObject();
            try {
                json.put("event_id", createEventId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A non-JSON extra is replaced by an empty object, so its text is not sent; a JSON
            // extra keeps its keys, with any existing event_id overwritten.
            json = null;
            try {
                json = new JSONObject(extra);
            } catch (Exception e) {
                // ignore
            }
            if (json == null) {
                // not a json
                json = new JSONObject();
            }
            try {
                json.put("event_id", createEventId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The id read back here is the one just put; it keys _downloadCallbacks and is captured by
        // both stubs below.
        final String evtID = json.optString("event_id", "");
        // When not bound, onFailed is posted with an empty vsid and nothing is registered.
        if (this._intf == null) {
            Log.e("P2PSService", "Service is not init");
            if (onFailed != null) {
                this._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFailed.onFailed("");
                    }
                });
            }
            return false;
        }
        try {
            // Registered before the remote call, so a disconnect or close during the call fails
            // these listeners through cancelAllCreateDownloadCallback.
            if (onCreate != null || onFailed != null) {
                synchronized (this) {
                    OnCreateDownload pending = new OnCreateDownload();
                    pending.onCreate = onCreate;
                    pending.onFailed = onFailed;
                    this._downloadCallbacks.put(evtID, pending);
                }
            }
            // The stubs below are called on a binder thread; each removes the pending entry first,
            // then posts the app listener to _handler.
            return this._intf.createDownload(vsid, url, json.toString(), policy, downloadPolicy, new OnFileDownloadCreatedListener.Stub() {
                @Override
                public void onCreated(final String vsid) throws RemoteException {
                    Log.v("P2PSService", "Download was created: " + vsid);
                    // Removing the entry before posting means a later disconnect cannot also fail
                    // this already answered request.
                    removeCreateDownloadCallback(evtID);
                    if (onCreate == null) {
                        return;
                    }
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCreate.onCreated(vsid);
                        }
                    });
                }
            }, new OnFileDownloadFailedListener.Stub() {
                @Override
                public void onFailed(final String vsid) throws RemoteException {
                    Log.e("P2PSService", "Download was failed: " + vsid);
                    // Same removal as in onCreated, so only one of created, failed or cancelled
                    // reaches the app for a given event id.
                    removeCreateDownloadCallback(evtID);
                    if (onFailed == null) {
                        return;
                    }
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailed.onFailed(vsid);
                        }
                    });
                }
            });
        } catch(RemoteException e) {
            e.printStackTrace();
            // The entry is removed before posting onFailed with an empty vsid, so the request is
            // failed exactly once.
            removeCreateDownloadCallback(evtID);
            Log.e("P2PSService", "Service exception: " + e.getMessage());
            if (onFailed != null) {
                this._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFailed.onFailed("");
                    }
                });
            }
            return false;
        }
    }

    /**
     * Returns false when not bound or on error; otherwise the service's result for this vsid.
     */
    public boolean setDownloadType(final String vsid, int downloadPolicy, boolean persistDownloadPolicy) {
        if (this._intf == null) {
            return false;
        }
        try {
            return this._intf.setDownloadType(vsid, downloadPolicy, persistDownloadPolicy);
        } catch(RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts outstanding reads sharing one callback object; not synchronized itself, so it is used
     * only under the manager's lock.
     */
    static class ReferenceCount {
        int count;
        ReferenceCount(int count) {
            this.count = count;
        }
        void inc() {
            this.count += 1;
        }
        int dec() {
            this.count -= 1;
            return this.count;
        }
    }

    /**
     * Decrements the callback's count and drops it at zero, for example from 2 to 1 keeps the
     * entry and from 1 to 0 removes it; an unknown callback is ignored.
     */
    private void _removeReadFileCB(Interfaces.OnHttpResponse callback) {
        synchronized(this) {
            ReferenceCount r = this._readFileCB.get(callback);
            if (r == null) {
                return;
            }
            // Removal only at exactly zero keeps a callback reused by concurrent reads registered
            // until its last reply.
            if (r.dec() == 0) {
                this._readFileCB.remove(callback);
            }
        }
    }

    /**
     * callback must be non-null. When the service is not ready, the error is posted to _handler
     * and nothing is counted. With callbackInMainThread false, data is delivered on the binder
     * thread; with it true, on the handler thread. The reference is dropped just before delivery.
     */
    public void readHttpRtmfpFile(final String root, final String method, final String pathOrUrl, final boolean callbackInMainThread, final Interfaces.OnHttpResponse callback) {
        // The error here is posted, so it reaches the callback after this method returns, on the
        // handler thread.
        if (this._intf == null) {
            this._handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onData(true, false, null);
                }
            });
            return;
        }
        // Counting by callback lets one callback object serve several reads at once, each adding
        // one.
        synchronized(this) {
            if (this._readFileCB.containsKey(callback)) {
                this._readFileCB.get(callback).inc();
            } else {
                this._readFileCB.put(callback, new ReferenceCount(1));
            }
        }
        try {
            this._intf.readHttpRtmfpFile(root, method, pathOrUrl, new OnHttpResponse.Stub() {
                @Override
                public void onData(final boolean errorOccur, final boolean notFoundByRTMFPGet, final byte[] pbData) throws RemoteException {
                    // The data array from the binder is passed through unchanged; a null pbData
                    // can reach the callback, as in the error paths.
                    if (!callbackInMainThread) {
                        _removeReadFileCB(callback);
                        callback.onData(errorOccur, notFoundByRTMFPGet, pbData);
                        return;
                    }
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _removeReadFileCB(callback);
                            callback.onData(errorOccur, notFoundByRTMFPGet, pbData);
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            // A remote failure is reported like other errors: posted to the handler, with the
            // count dropped just before delivery.
            this._handler.post(new Runnable() {
                @Override
                public void run() {
                    _removeReadFileCB(callback);
                    callback.onData(true, false, null);
                }
            });
        }
    }

    /**
     * Sends setBackground(true), unregisters the three service listeners, stops event pulling,
     * unbinds, and fails pending create-download callbacks. Unbinding does not stop a service
     * started with startService, so the service itself keeps running.
     */
    public void close() {
        Log.v("P2PSService", "Closing P2PSMgr");
        if (this._intf != null) {
            try {
                // Each unregister step has its own try block so a failure in one does not skip the
                // others.
                this._intf.setBackground(true);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
            try {
                this._intf.setOnFileListChangedListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                this._intf.setOnFileDownloadProgressListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                this._intf.setOnFileDownloadFinishedListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                // Stopped after the listeners are cleared, mirroring the setup order in
                // onServiceConnected.
                this._intf.stopPullEvents();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Clearing _svcConn lets a later init bind again; a failing unbind is printed and does not
        // stop the cleanup.
        if (this._svcConn != null) {
            try {
                this._appCtx.unbindService(this._svcConn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this._svcConn = null;
        }
        // Set null even when the unregister calls failed, so ready() is false after close.
        this._intf = null;
        this.cancelAllCreateDownloadCallback();
    }

    /**
     * Returns 0 when not bound or on a remote error.
     */
    public int getProxyPort() {
        if (this._intf == null) {
            return 0;
        }
        try {
            return this._intf.getProxyPort();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns true when the remote call went through, not a value from the service; false when not
     * bound or on a remote error.
     */
    public boolean setAllowP2P(boolean value) {
        if (this._intf == null) {
            return false;
        }
        try {
            this._intf.setAllowP2P(value);
            // setAllowP2P on the interface returns nothing here, so success means only that no
            // RemoteException was thrown.
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean getAllowP2P() {
        if (this._intf == null) {
            return false;
        }
        try {
            return this._intf.getAllowP2P();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setAllowRtmfpGet(boolean value) {
        if (this._intf == null) {
            return;
        }
        try {
            this._intf.setAllowRtmfpGet(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards ranged reads to the service; the callbacks run directly on binder threads and their
     * boolean results go back to the service unchanged.
     */
    public void readHttpRanges(final String root, final String urlOrPath, final Headers requestedHeaders, final Range[] ranges, final Interfaces.OnHttpProgressResponse callback) {
        if (this._intf == null) {
            this._handler.post(new Runnable() {
                @Override
                public void run() {
                    // Code -1 with null headers and -1 sizes marks a local failure; here it is
                    // posted to the handler, unlike the RemoteException path below.
                    callback.onResponseHeader(-1, null, -1, -1, "Service not ready");
                }
            });
            return;
        }
        try {
            this._intf.readHttpRanges(root, urlOrPath, requestedHeaders, ranges, new OnHttpProgressResponse.Stub() {
                @Override
                public boolean onResponseHeader(int code, Headers rheaders, long contentLength, int contentRangeStart, String contentType) throws RemoteException {
                    // The boolean returned here is what the service receives from this callback.
                    return callback.onResponseHeader(code, rheaders, contentLength, contentRangeStart, contentType);
                }

                @Override
                public boolean onProgress(byte[] data, int dataLength) throws RemoteException {
                    return callback.onProgress(data, dataLength);
                }

                @Override
                public void onResponseEnd(final boolean completed) throws RemoteException {
                    callback.onResponseEnd(completed);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            // Delivered synchronously on the calling thread with the exception message as
            // contentType; onResponseEnd is not called on this path.
            callback.onResponseHeader(-1, null, -1, -1, e.getMessage());
        }
    }

    /**
     * Same forwarding and error reporting as readHttpRanges, with requestTimeoutMS passed to the
     * service for the RTMFP read.
     */
    public void readRtmfpRanges(final String root, final String urlOrPath, final Headers requestedHeaders, final Range[] ranges, final int requestTimeoutMS, final Interfaces.OnHttpProgressResponse callback) {
        if (this._intf == null) {
            this._handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponseHeader(-1, null, -1, -1, "Service not ready");
                }
            });
            return;
        }
        try {
            this._intf.readRtmfpRanges(root, urlOrPath, requestedHeaders, ranges, requestTimeoutMS, new OnHttpProgressResponse.Stub() {
                @Override
                public boolean onResponseHeader(int code, Headers rheaders, long contentLength, int contentRangeStart, String contentType) throws RemoteException {
                    return callback.onResponseHeader(code, rheaders, contentLength, contentRangeStart, contentType);
                }

                @Override
                public boolean onProgress(byte[] data, int dataLength) throws RemoteException {
                    return callback.onProgress(data, dataLength);
                }

                @Override
                public void onResponseEnd(final boolean completed) throws RemoteException {
                    callback.onResponseEnd(completed);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            callback.onResponseHeader(-1, null, -1, -1, e.getMessage());
        }
    }

    /**
     * Ignored when not bound; the token is not kept, so it is not resent after a reconnect.
     */
    public void setVMSCrossToken(final String token) {
        if (this._intf == null) {
            return;
        }
        try {
            this._intf.setVMSCrossToken(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setVMSReferer(final String referer) {
        if (this._intf == null) {
            return;
        }
        try {
            this._intf.setVMSReferer(referer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled by fillFileInfo from the service's JSON; fields without a trailing comment are
     * optional and hold 0 or "" when missing from the reply.
     */
    public static class P2PSFileInfo {
        public String vsid;
        public String vid;
        public long onDiskSize;        // downloaded bytes
        public String root;            // base directory of vsid
        public long useTime;           // last use time
        public int percent;            // percent downloaded
        public String extra;           // info from user
        public boolean forDownload;    // should cache, or just play
        public boolean forPlay;        // for play, or just download
        public boolean live;           // is live stream
        public int downloadPolicy;     // DOWNLOAD_TYPE_

        // optional fields
        public long totalFileSize;
        public int duration;
        public int pformat;
        public int format;
        public String urls;
        public String streamers;
        public String name;
        public String tags;
        public String description;
        public String page;
        public String fromType;
        public String thumbnail;
        public String captions;
        public String movieLevelName;
        public int movieLevel;
        public int rate;
        public int rateCount;

        public P2PFileSubStreamInfo[] streams;
    }

    /**
     * One entry of the optional streams array; every field defaults to "" or 0 when missing from
     * its JSON object.
     */
    public static class P2PFileSubStreamInfo {
        public String vsid;
        public String definition;
        public String lang;
        public String format;
        public String videoCodec;
        public String audioCodec;
        public String externalLink;
        public int width;
        public int height;
        public int dataRate;
        public int fps;
    }
}
