/*
 * Runs HTTP requests on background threads and reports results through callbacks on the thread
 * that started each request. checkDomain and getJSONFromServer each start a WorkDetect thread and
 * keep it in listWork. In status mode, a thread reports as a Result whether the URL answered with
 * HTTP 200. In data mode, it reads the body and passes it on as text. Each thread posts its
 * outcome to its own Handler, whose procMsg picks the callback, and destroy interrupts every
 * thread still listed.
 */
package b00li.util;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetWork {
    private static final String TAG = "NetWork";
    /**
     * Holds only the most recently started thread; listWork holds all of them.
     */
    private WorkDetect detect = null;
    private List<WorkDetect> listWork = new ArrayList<WorkDetect>();

    public void checkDomain(String domain, NetWorkState workStateCallBack) {
        detect = new WorkDetect(domain, workStateCallBack);
        detect.start();
        listWork.add(detect);
    }

    public void getJSONFromServer(String domain, IDataCallBack iDataCallBack) {
        detect = new WorkDetect(domain, iDataCallBack);
        detect.start();
        listWork.add(detect);
    }

    public interface IDataCallBack {
        void onData(String data);
        void onError(Exception exception);
    }

    /**
     * Messages a thread has already sent to its handler are not removed here, so their callbacks
     * can still run.
     */
    public void destroy() {
        if (listWork != null) {
            Iterator<WorkDetect> iter = listWork.iterator();
            while (iter.hasNext()) {
                WorkDetect detect = iter.next();
                detect.interrupt();
                iter.remove();
            }
        }
    }

    public static class Result {
        public boolean connected;
        public int code;
        public String host;
        public String message;

        public Result() {
        }

        public Result(boolean connected, int code) {
            this.connected = connected;
            this.code = code;
        }

        public Result(boolean connected, int code, String message) {
            this.connected = connected;
            this.code = code;
            this.message = message;
        }

        public Result(boolean connected, int code, String message, String host) {
            this.connected = connected;
            this.code = code;
            this.message = message;
            this.host = host;
        }
    }

    /**
     * Receives connected, code and host; excuteCallBak always leaves message null.
     */
    public interface NetWorkState {
        void onChangStatu(Result data);
    }

    /**
     * The constructor chosen decides the mode through _readResponse, and only that mode's callback
     * is set. Each constructor builds a Handler, so it must run on a thread with a Looper, and
     * results are delivered on that thread.
     */
    public class WorkDetect extends Thread {
        private NetWorkState _workStateCallBack;
        private IDataCallBack _iDataCallBack;
        private String _domain;
        private Handler _handler;
        private boolean _readResponse;
        private HttpURLConnection httpURLConnection;
        /**
         * what codes sent from run to procMsg; the first two serve status mode and the last two
         * data mode.
         */
        private static final int CONNECTED_SERVER_SUCCESS = 1001;
        private static final int CONNECTED_SERVER_FAILED = 1002;
        private static final int ON_DATA_SUCCESS = 1003;
        private static final int ON_DATA_FAILED = 1004;

        public WorkDetect(String domain, NetWorkState callback) {
            _workStateCallBack = callback;
            _domain = domain;
            _readResponse = false;

            _handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    procMsg(msg);
                }
            };
        }

        public WorkDetect(String domain, IDataCallBack callback) {
            _iDataCallBack = callback;
            _domain = domain;
            _readResponse = true;

            _handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    procMsg(msg);
                }
            };
        }

        /**
         * Runs on the Handler's thread, never on this worker thread.
         */
        private void procMsg(Message msg) {
            switch (msg.what) {
            case CONNECTED_SERVER_SUCCESS:
                excuteCallBak(true, msg.arg1, (String) msg.obj);
                break;

            case CONNECTED_SERVER_FAILED:
                excuteCallBak(false, msg.arg1, (String) msg.obj);
                break;

            case ON_DATA_SUCCESS:
                if (_iDataCallBack != null) {
                    _iDataCallBack.onData((String) msg.obj);
                }
                break;

            case ON_DATA_FAILED:
                // obj is the exception when the request failed before a response code came.
                if (_iDataCallBack != null)
                    _iDataCallBack.onError(msg.obj instanceof Exception ? (Exception) msg.obj : new Exception("HTTP response code:" + msg.arg1));
                break;

            }
        }

        /**
         * responseCode is 1 when the request failed before any status came back.
         */
        private void excuteCallBak(boolean result, int responseCode, String host) {
            if (_workStateCallBack != null)
                _workStateCallBack.onChangStatu(new Result(result, responseCode, null, host));
        }

        @Override
        public void run() {
            String host = "";
            InputStream inputStream = null;
            InputStreamReader reader = null;

            try {
                String response = new String();

                // A null domain falls back to a fixed default URL.
                if (_domain == null)
                    _domain = "http://www.baidu.com";

                URL url = new URL(_domain);
                // host becomes the resolved IP text; if resolution throws, it stays empty in the
                // failure message.
                host = InetAddress.getByName(url.getHost()).getHostAddress();
                Logger.log(Log.VERBOSE, "domain:" + url.getHost() + ",resolve ip:" + host);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("User-Agent", "Android Application:" + Build.VERSION.SDK_INT);
                httpURLConnection.setRequestProperty("Connection", "close");
                httpURLConnection.setConnectTimeout(1000 * 30);
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                Message msg = new Message();

                // In data mode, obj carries the host string rather than an exception, so procMsg
                // builds one. A 404, for example, reaches onError as "HTTP response code:404".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (_readResponse) {
                        msg.what = ON_DATA_FAILED;
                        msg.arg1 = responseCode;
                        msg.obj = host;

                        _handler.sendMessage(msg);
                    } else {
                        msg.obj = host;
                        msg.what = CONNECTED_SERVER_FAILED;
                        msg.arg1 = responseCode;

                        _handler.sendMessage(msg);
                    }
                    return;
                }

                if (!_readResponse) {
                    msg.what = CONNECTED_SERVER_SUCCESS;
                    msg.obj = host;
                    msg.arg1 = responseCode;

                    _handler.sendMessage(msg);
                } else {
                    inputStream = httpURLConnection.getInputStream();

                    // The body is decoded as UTF-8 and appended in chunks of up to 1024 chars
                    // until read returns -1.
                    reader = new InputStreamReader(inputStream, "utf8");
                    char[] buf = new char[1024];
                    int length = 0;

                    while ((length = reader.read(buf)) != -1)
                        response = response.concat(new String(buf, 0, length));

                    msg.what = ON_DATA_SUCCESS;
                    msg.obj = response;

                    _handler.sendMessage(msg);
                }
            } catch (MalformedURLException e) {
                Log.v(TAG, "checked Network Internet Failed,MalformedURLException");
                if (_readResponse)
                    _handler.sendMessage(_handler.obtainMessage(ON_DATA_FAILED, e));
                else
                    _handler.sendMessage(_handler.obtainMessage(CONNECTED_SERVER_FAILED, 1, 0, host));

                e.printStackTrace();
            } catch (Exception e) {
                Log.v(TAG, "checked Network Internet Failed");
                if (_readResponse)
                    _handler.sendMessage(_handler.obtainMessage(ON_DATA_FAILED, e));
                else
                    _handler.sendMessage(_handler.obtainMessage(CONNECTED_SERVER_FAILED, 1, 0, host));

                e.printStackTrace();
            } finally {
                // Runs only once a connection was opened. A failure while closing is logged and
                // disconnect still runs. Setting the interrupt flag affects only this thread,
                // which ends right after.
                if (httpURLConnection != null) {
                    try {
                        if (httpURLConnection.getInputStream() != null)
                            httpURLConnection.getInputStream().close();

                        if (reader != null)
                            reader.close();

                        if (inputStream != null)
                            inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Close InputStream failed");
                    }
                    httpURLConnection.disconnect();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
