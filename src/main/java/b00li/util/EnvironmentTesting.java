/*
 * Runs network diagnostics and reports each outcome through a caller's callback, posted on
 * _handler so it arrives on the thread that built this object. checkInternet probes three sites
 * one after another with RxJava, and checkServerStatus hands a domain to NetWork. readServerRtmfp
 * and readServerHttp time a download through P2PSMgr, with SpeedTestCtx counting bytes and elapsed
 * time. destroy stops NetWork and silences _handler, so it must be the last call.
 */
package b00li.util;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import welbetor.Headers;
import welbetor.Interfaces;
import welbetor.P2PSMgr;

/**
 * 诊断工具类
 */
public class EnvironmentTesting {

    private boolean _destroyed;
    // Checks still running at destroy post their results later: the handler drops them.
    private Handler _handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (!_destroyed)
                super.dispatchMessage(msg);
        }
    };
    private NetWork _netWork = new NetWork();

    //诊断用户网络是否连通,多域名轮询检测
    public void checkInternet(final OnDiagnoseInternetCallBack onDiagnoseInternetCallBack) {
        InternetObservable observable = new InternetObservable();
        // concat subscribes to each check only after the previous one completes, so the sites are
        // probed in order and all three run even after one succeeds. onNext and onComplete arrive
        // on the main thread.
        Observable<Result> concat = Observable.concat(
                observable.check("http://www.baidu.com"),
                observable.check("http://www.google.com"),
                observable.check("http://www.bing.com"));
        concat.subscribe(new InternetObServer(){
            @Override
            public void onSubscribe(Disposable d) {
                Logger.log(Log.VERBOSE,"onSubscribe d:"+d);
            }

            @Override
            public void onNext(final Result result) {
                // Every result is kept so that onComplete can build the failure message.
                list.add(result);
                if (result.connected) {
                    // _callbacked makes onSuccess fire once, at the first connected result, so
                    // later connected results and onComplete skip their callbacks.
                    if (onDiagnoseInternetCallBack != null && !_callbacked) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDiagnoseInternetCallBack.onSuccess();
                            }
                        });
                        _callbacked = true;
                    }
                }
                Logger.log(Log.VERBOSE,"onNext result:"+result);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged, and after onError onComplete does not run. The callback
                // then gets neither onSuccess nor onFailed, unless onNext already sent one.
                Logger.log(Log.VERBOSE,"onError ");
            }

            @Override
            public void onComplete() {
                Logger.log(Log.VERBOSE,"onComplete  list length:"+list.size()+",_callbacked:"+_callbacked);
                //判断网络连通, 如果网络连通, 就直接返回结果
                boolean netSuccess = false;
                StringBuffer message = new StringBuffer();
                // The loop stops at the first connected result, so only failures before it add to
                // message. When nothing connected, message holds one entry per site in probe order
                // with no separator. A site that answers 500 adds "ERROR Code:500,msg:null", since
                // message is set only when the request threw.
                for (Result result : list) {
                    if (!result.connected) {
                        message.append("ERROR Code:" + result.code + ",msg:" + result.message);
                        continue;
                    }
                    netSuccess = true;
                    break;
                }
                // Success is normally reported from onNext already, so this branch usually finds
                // _callbacked set and just returns.
                if (netSuccess) {
                    if (onDiagnoseInternetCallBack != null && !_callbacked) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDiagnoseInternetCallBack.onSuccess();
                            }
                        });
                        _callbacked = true;
                    }
                    return;
                }
                //所有地址都未连通, 回调失败
                if (onDiagnoseInternetCallBack != null && !_callbacked) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDiagnoseInternetCallBack.onFailed(message.toString());
                        }
                    });
                    _callbacked = true;
                }
            }
        });
    }

    //诊断用户到服务器的连通性
    public void checkServerStatus(String domain, final OnDiagnoseServerCallBack onDiagnoseServerCallBack) {
        try {
            // The NetWork result arrives in onChangStatu and is forwarded through _handler. An
            // exception thrown while starting the check becomes onFailed(-1, "", message) instead.
            _netWork.checkDomain(domain, new NetWork.NetWorkState() {
                @Override
                public void onChangStatu(final NetWork.Result result) {
                    if (result.connected) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDiagnoseServerCallBack.onSuccess();
                            }
                        });
                        return;
                    }
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDiagnoseServerCallBack.onFailed(result.code, result.host, result.message);
                        }
                    });
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onDiagnoseServerCallBack.onFailed(-1, "", e.getMessage());
                }
            });
        }
    }

    //诊断RTMFP通信
    public void readServerRtmfp(final String domain, String rtmfpPath, P2PSMgr mgr, final OnServerHTTPProtocalCallBack cb){
        // Unlike the other failures, this onFailed(401, "") is called directly on the caller's
        // thread rather than posted, so the _destroyed check does not apply to it.
        if(mgr==null || !mgr.ready()){
            cb.onFailed(401, "");
            return;
        }
        final SpeedTestCtx ctx=new SpeedTestCtx(cb, _handler);
        // The header callback accepts only status 200. Any other code ends the test with 402 and a
        // message that carries the code and contentType, and the callback returns false.
        mgr.readRtmfpRanges(domain, domain + rtmfpPath, null, null, 255, new Interfaces.OnHttpProgressResponse() {
            @Override
            public boolean onResponseHeader(int code, Headers headers, long contentLength, int contentRangeStart, String contentType) {
                if(code!=HttpURLConnection.HTTP_OK){
                    ctx.end(402, "Invalid response code: " + code + ",errMsg=" + contentType);
                    return false;
                }
                return true;
            }

            @Override
            public boolean onProgress(byte[] data, int dataLength) {
                ctx.add(dataLength);
                // Once more than 30000 ms have passed, the test ends as a success, with speed
                // measured over the bytes read so far.
                if(ctx.elapse() > 30000){
                    ctx.end(0, "");
                    return false;
                }
                return true;
            }

            @Override
            public void onResponseEnd(boolean completed) {
                // completed is not consulted, so an incomplete response is also reported as
                // success. If an earlier end already ran, SpeedTestCtx ignores this one, and a 402
                // is not overwritten.
                ctx.end(0, "");
            }
        });
    }

    //诊断HTTP通信
    public void readServerHttp(final String domain, String httpPath, P2PSMgr mgr, final OnServerHTTPProtocalCallBack cb){
        if(mgr==null || !mgr.ready()){
            cb.onFailed(401, "");
            return;
        }
        final SpeedTestCtx ctx=new SpeedTestCtx(cb, _handler);
        // This follows the same flow as readServerRtmfp: a 200 check, a 30 s cutoff and one end
        // per test.
        mgr.readHttpRanges(domain, domain + httpPath, null, null, new Interfaces.OnHttpProgressResponse() {
            @Override
            public boolean onResponseHeader(int code, Headers headers, long contentLength, int contentRangeStart, String contentType) {
                if(code!=HttpURLConnection.HTTP_OK){
                    ctx.end(402, "Invalid response code: " + code + ",errMsg=" + contentType);
                    return false;
                }
                return true;
            }

            @Override
            public boolean onProgress(byte[] data, int dataLength) {
                ctx.add(dataLength);
                if(ctx.elapse() > 30000){
                    ctx.end(0, "");
                    return false;
                }
                return true;
            }

            @Override
            public void onResponseEnd(boolean completed) {
                ctx.end(0, "");
            }
        });
    }

    public void destroy(){
        if(_netWork!=null)
            _netWork.destroy();
        // This drops every pending post, and _destroyed every later one, so results not yet
        // delivered are never delivered after destroy.
        _destroyed = true;
        _handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the timing and byte count for one speed test, shared between the P2PSMgr callbacks and
     * the result posted on the handler. The ended flag makes end act only once.
     */
    static class SpeedTestCtx{
        long startTime;
        long endTime;
        long size;
        boolean ended;
        OnServerHTTPProtocalCallBack cb;
        Handler handler;
        SpeedTestCtx(OnServerHTTPProtocalCallBack cb, Handler handler){
            this.startTime=System.nanoTime();
            this.cb=cb;
            this.handler=handler;
        }
        void add(int len){
            this.size+=len;
        }
        long elapse(){
            // Converts elapsed nanoseconds to milliseconds, so 2,500,000,000 ns gives 2500.
            return (System.nanoTime() - this.startTime) / 1000000l;
        }
        void end(final int code, final String msg){
            if(this.ended)
                return;
            this.ended=true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(code != 0)
                        cb.onFailed(code, msg);
                    else{
                        // endTime is taken when the post runs on the handler thread, so any wait
                        // in the handler's queue counts toward the duration.
                        endTime=System.nanoTime();
                        // The speed is in bytes per millisecond: size times 10^6 over nanoseconds.
                        // For 3,000,000 bytes in 2,000,000,000 ns that is 3,000,000 × 1,000,000 /
                        // 2,000,000,000 = 1500.
                        long speed = (size * 1000000l / (endTime - startTime));
                        // The byte array passed here is always null; only the speed is reported.
                        cb.onSuccess(null, speed);
                    }
                }
            });
        }
    }

    public interface OnDiagnoseInternetCallBack {
        public void onSuccess();

        public void onFailed(String reason);
    }

    public interface OnDiagnoseServerCallBack {
        public void onSuccess();

        public void onFailed(int code, String host, String reason);
    }

    public interface OnServerHTTPProtocalCallBack {
        public void onSuccess(byte b[], long speed);

        public void onFailed(int code, String reason);
    }

    /**
     * Holds one probe's outcome. connected is true only for status 200, and code is the HTTP
     * status, or 404 when the request threw.
     */
    public static class Result{
        public Result(){}
        public Result(boolean connected,int code){
            this.connected = connected;
            this.code = code;
        }
        public Result(boolean connected,int code,String message){
            this.connected = connected;
            this.code = code;
            this.message = message;
        }
        /**
         * 指定地址的网络连通情况
         */
        public boolean connected;
        /**
         * HttpCode 或者其他情况的异常码<br>
         * 如果是body为{@link HttpURLConnection#HTTP_OK}<br>
         * 如果是网络异常,则为指定的错误码,如{@link HttpURLConnection#HTTP_NOT_FOUND}
         */
        public int code;
        public String message;

        @Override
        public String toString() {
            // JSONObject.put drops a null message, so the key is left out. If put fails, "{}" is
            // returned.
            JSONObject json = new JSONObject();
            try {
                json.put("connected", connected);
                json.put("code", code);
                json.put("message", message);
                return json.toString();
            }catch (JSONException e){
                return "{}";
            }
        }
    }

    public class InternetObservable {
        /**
        * 在IO线程检测指定地址, 结果在主线程发出
        * @param host
        */
        public Observable<Result> check (final String host) {
            return Observable.create(new ObservableOnSubscribe<Result>() {
                @Override
                public void subscribe(ObservableEmitter<Result> emitter) throws Exception {
                    // A subscriber that has already disposed gets nothing, and the blocking probe
                    // is skipped.
                    if(!emitter.isDisposed()){
                        emitter.onNext(checkDomain(host));
                        emitter.onComplete();
                    }
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * 检测域名的联通情况
         *
         * @param domain
         */
        public Result checkDomain(String domain) {
            Result result = new Result();
            // A null domain falls back to the first address that checkInternet probes.
            if (domain == null) domain = "http://www.baidu.com";
            HttpURLConnection conn = null;
            int code;
            try {
                conn = (HttpURLConnection) new URL(domain).openConnection();
                conn.setRequestProperty("User-Agent",
                        "Android Application:" + Build.VERSION.SDK_INT);
                conn.setRequestProperty("Connection", "close");
                // Only the connection step is limited to 10 seconds; no read timeout is set.
                conn.setConnectTimeout(10000);
                conn.connect();
                code = conn.getResponseCode();
                // Any status other than 200 counts as unconnected, with the status kept as code
                // and message left null.
                if (code == HttpURLConnection.HTTP_OK) {
                    result.code = code;
                    result.connected = true;
                } else {
                    result.code = code;
                    result.connected = false;
                }
            } catch (MalformedURLException e) {
                result.code = HttpURLConnection.HTTP_NOT_FOUND;
                result.connected = false;
                result.message = domain;
            } catch (Exception e) {
                result.code = HttpURLConnection.HTTP_NOT_FOUND;
                result.connected = false;
                result.message = domain;
            }finally {
                if (conn != null) {
                    try {
                        // For error statuses getInputStream throws, which lands in the inner
                        // catch; the connection is disconnected either way.
                        if (conn.getInputStream() != null)
                            conn.getInputStream().close();
                    } catch (Exception e) {
                        Logger.log(Log.VERBOSE, "Close InputStream failed");
                    }
                    conn.disconnect();
                }
            }
            return result;
        }
    }

    /**
     * A no-op Observer that also carries the state checkInternet's subclass needs: the results
     * seen so far and whether the callback has fired. After observeOn, all reads and writes of
     * that state happen on the main thread.
     */
    public static class InternetObServer implements Observer<Result>{
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(Result result) {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onComplete() {
        }

        public boolean _callbacked = false;
        public List<Result> list = new ArrayList<>();
    }
}
