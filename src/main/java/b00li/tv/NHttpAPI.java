/*
 * Sends GET and POST requests over HttpURLConnection and hands the parsed JSON reply, or an Error,
 * to an IListener2 callback. Each public apiGet, restGet, apiPost and restPost overload builds a
 * Request from the URL plus encoded query, an optional backup URL, the instance headers and, for
 * posts, a Content-Type. It then takes a copy of the pending retry setting, clears it, and calls
 * _sendGetReq or _sendPostReq. Those wrap the request in an HttpAsyncTask that submitTask hands to
 * BackgroundTask. doInBackground runs httpReq against the main URL and then the backup URL, and
 * onPostExecute turns the HttpResult into an error or a success, which is resent while retries
 * remain.
 */
package b00li.tv;

import android.util.Log;

import b00li.listener.IListener1;
import b00li.listener.IListener2;
import b00li.util.BackgroundTask;

import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NHttpAPI {
    /**
     * One outgoing call as the send path sees it. Retries resend the same instance, so its method,
     * URLs and headers are shared by every attempt.
     */
    static class Request {
        String method;
        String url;
        /**
         * Backup URL, tried only when the main URL yields no HTTP status code at all. Null or
         * empty means there is no fallback.
         */
        String bakUrl;
        /**
         * Per-request headers: the instance headers copied in by _addHeaders, then any
         * Content-Type the post builders set afterwards.
         */
        HashMap<String,String> headers = new HashMap<>();
        /**
         * When true, a 200 reply with a JSON body counts as success as it stands; when false, the
         * body's "code" field must also be "OK".
         */
        boolean restAPI;
        void setHeader(String name, String val) {
            this.headers.put(name, val);
        }
    }

    /**
     * Default headers copied into every request built after they are set; requests already built
     * keep their own copy.
     */
    HashMap<String,String> _headers = new HashMap<>();
    /**
     * A null or empty value deletes the header instead of storing it, so no request ever sends an
     * empty header value.
     */
    public void setHeader(String name, String val) {
        if (val == null || val.isEmpty()) {
            _headers.remove(name);
        } else {
            _headers.put(name, val);
        }
    }

    /**
     * Retry budget for one call: retryCount is how many extra attempts remain after the first one
     * fails.
     */
    static class RetryContext {
        int retryCount;
        int delay;

        RetryContext() {
            this.reset();
        }
        /**
         * Back to no retries, with delay at 5000.
         */
        void reset() {
            this.retryCount = 0;
            this.delay = 5 * 1000;
        }
        /**
         * True while at least one more attempt may be made.
         */
        boolean valid() {
            return this.retryCount > 0;
        }
        /**
         * Spends one retry and returns the same object, so one context is counted down across all
         * attempts of a call.
         */
        RetryContext dec() {
            --this.retryCount;
            return this;
        }
        /**
         * Copy with the same count and delay, so counting down the copy leaves the original alone.
         */
        RetryContext dup() {
            RetryContext copy = new RetryContext();
            copy.retryCount = this.retryCount;
            copy.delay = this.delay;
            return copy;
        }
    }

    /**
     * Pending retry setting, consumed by the next request only: every public send method copies it
     * and then resets it to zero retries.
     */
    RetryContext _retryCtx = new RetryContext();
    /**
     * Applies to the next call only. Example: setRetry(2, d) and then apiGet allows up to 3
     * attempts, while a later apiGet gets 1 attempt unless setRetry is called again.
     */
    public void setRetry(int retry, int delay) {
        _retryCtx.retryCount = retry;
        _retryCtx.delay = delay;
    }
    
    /**
     * GET with params encoded and added to the URL. A null params throws, because encodingParams
     * calls entries() on it.
     */
    public void apiGet(String url, Multimap<String,String> params, IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        
        // The copy is taken before the reset, so this call keeps the configured retries while the
        // shared setting goes back to zero for the next caller.
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retry, cb);
    }
    /**
     * The same query is appended to both URLs, so the fallback request carries the same
     * parameters.
     */
    public void apiGet(String url, String bakUrl, Multimap<String,String> params, IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        String query = encodingParams(params);
        req.url = joinUrlQuery(url, query);
        // An empty or null bakUrl leaves req.bakUrl null, so doInBackground never tries a
        // fallback.
        if (bakUrl != null && !bakUrl.isEmpty()) {
            req.bakUrl = joinUrlQuery(bakUrl, query);
        }
        _addHeaders(req);

        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();

        _sendGetReq(req, retry, cb);
    }
    /**
     * GET to the URL as given, with no query added.
     */
    public void apiGet(String url, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        _addHeaders(req);

        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retry, cb);
    }
    /**
     * bakUrl is stored as given; an empty string is skipped later by the isEmpty test in
     * doInBackground.
     */
    public void apiGet(String url, String bakUrl, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        req.bakUrl = bakUrl;
        _addHeaders(req);

        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retry, cb);
    }

    /**
     * The restGet overloads match apiGet but set restAPI, so success does not depend on a "code"
     * field in the reply.
     */
    public void restGet(String url, Multimap<String,String> params, IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);

        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retry, cb);
    }
    public void restGet(String url, String bakUrl, Multimap<String,String> params, IListener2<Error, JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        String query = encodingParams(params);
        req.url = joinUrlQuery(url, query);
        if (bakUrl != null && !bakUrl.isEmpty()) {
            req.bakUrl = joinUrlQuery(bakUrl, query);
        }
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retry, cb);
    }
    public void restGet(String url, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retry, cb);
    }
    public void restGet(String url, String bakUrl, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        req.bakUrl = bakUrl;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        _sendGetReq(req, retry, cb);
    }

    /**
     * UTF-8 bytes of v; null only if the platform lacks UTF-8.
     */
    static byte[] getBytes(String v) {
        try {
            return v.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    /**
     * Form post: params go to the URL query and postData becomes the form-encoded body.
     */
    public void apiPost(String url, Multimap<String,String> params, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        // Set after _addHeaders, so this Content-Type replaces any Content-Type stored with
        // setHeader.
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[] data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    public void apiPost(String url, String bakUrl, Multimap<String,String> params, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        String query = encodingParams(params);
        req.url = joinUrlQuery(url, query);
        if (bakUrl != null && !bakUrl.isEmpty()) {
            req.bakUrl = joinUrlQuery(bakUrl, query);
        }
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[] data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    public void apiPost(String url, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[]data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    public void apiPost(String url, String bakUrl, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        req.bakUrl = bakUrl;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[]data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    /**
     * JSON post: the body is data.toString(), for example a JSONObject's text, sent as
     * application/json. A null data throws before anything is sent.
     */
    public void apiPost(String url, Object data, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] body = getBytes(data.toString());
        _sendPostReq(req, body, retry, cb);
    }
    public void apiPost(String url, String bakUrl, Object data, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = url;
        req.bakUrl = bakUrl;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] body = getBytes(data.toString());
        _sendPostReq(req, body, retry, cb);
    }
    /**
     * JSON body plus URL query parameters.
     */
    public void apiPost(String url, Multimap<String, String> params, Object postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] data = getBytes(postData.toString());
        _sendPostReq(req, data, retry, cb);
    }
    public void apiPost(String url, String bakUrl, Multimap<String, String> params, Object postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        String query = encodingParams(params);
        req.url = joinUrlQuery(url, query);
        if (bakUrl != null && !bakUrl.isEmpty()) {
            req.bakUrl = joinUrlQuery(bakUrl, query);
        }
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] data = getBytes(postData.toString());
        _sendPostReq(req, data, retry, cb);
    }

    /**
     * The restPost overloads mirror apiPost with restAPI set, so a 200 reply with JSON succeeds
     * without the "code" check.
     */
    public void restPost(String url, Multimap<String,String> params, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = joinUrlQuery(url, encodingParams(params));
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[] data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    public void restPost(String url, String bakUrl, Multimap<String,String> params, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        String query = encodingParams(params);
        req.url = joinUrlQuery(url, query);
        if (bakUrl != null && !bakUrl.isEmpty()) {
            req.bakUrl = joinUrlQuery(bakUrl, query);
        }
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[] data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    public void restPost(String url, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[]data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    public void restPost(String url, String bakUrl, Multimap<String, String> postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        req.bakUrl = bakUrl;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        byte[]data = getBytes(encodingParams(postData));
        _sendPostReq(req, data, retry, cb);
    }
    public void restPost(String url, Object data, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] body = getBytes(data.toString());
        _sendPostReq(req, body, retry, cb);
    }
    public void restPost(String url, String bakUrl, Object data, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.restAPI = true;
        req.url = url;
        req.bakUrl = bakUrl;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] body = getBytes(data.toString());
        _sendPostReq(req, body, retry, cb);
    }
    /**
     * Here restAPI is set after the URL is built; the order has no effect, since the flag is read
     * only when the reply arrives.
     */
    public void restPost(String url, Multimap<String, String> params, Object postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        req.url = joinUrlQuery(url, encodingParams(params));
        req.restAPI=true;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] data = getBytes(postData.toString());
        _sendPostReq(req, data, retry, cb);
    }
    public void restPost(String url, String bakUrl, Multimap<String, String> params, Object postData, IListener2<Error,JSONObject> cb) {
        Request req = new Request();
        String query = encodingParams(params);
        req.url = joinUrlQuery(url, query);
        if (bakUrl != null && !bakUrl.isEmpty()) {
            req.bakUrl = joinUrlQuery(bakUrl, query);
        }
        req.restAPI=true;
        _addHeaders(req);
        RetryContext retry = _retryCtx.dup();
        _retryCtx.reset();
        req.setHeader("Content-Type", "application/json");
        byte[] data = getBytes(postData.toString());
        _sendPostReq(req, data, retry, cb);
    }

    /**
     * Joins every key/value pair as key=value with '&', URL-encoding both sides. Duplicate keys
     * repeat, so {a:[1,2]} gives "a=1&a=2", and an empty multimap gives "".
     */
    static String encodingParams(Multimap<String, String>params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String,String> entry : params.entries()) {
            if (query.length() != 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey()));
            query.append('=');
            query.append(URLEncoder.encode(entry.getValue()));
        }
        return query.toString();
    }
    static String joinUrlQuery(String url, String query) {
        if (query!= null && !query.isEmpty()) {
            if (url.indexOf("?") == -1) {
                url += '?';
            } else {
                // A URL that already ends in '?' or '&' needs no extra separator.
                char lastChar = url.charAt(url.length() - 1);
                if (lastChar != '&' && lastChar != '?') {
                    url += '&';
                }
            }
            url+= query;
        }
        return url;
    }
    /**
     * Copies the instance headers into the request; a header of the same name already on the
     * request is overwritten.
     */
    void _addHeaders(Request req) {
        if (!_headers.isEmpty()) {
            for (Map.Entry<String, String> entry : _headers.entrySet()) {
                req.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Outcome of one HTTP attempt, read by onPostExecute.
     */
    static class HttpResult {
        public JSONObject result = null;
        /**
         * -1 means no HTTP response code was obtained; otherwise it holds the server's status even
         * when reading the body failed.
         */
        public  int statusCode = -1;
        /**
         * Message of the exception caught during the attempt, passed into the Error that
         * onPostExecute builds.
         */
        public String exception;

        public HttpResult() {}
    }

    /**
     * Every attempt logs the URL and goes through submitTask; the callback below decides whether
     * to resend or report.
     */
    void _sendGetReq(Request req, final RetryContext retry, final IListener2<Error,JSONObject> cb) {
        req.method = "GET";
        Log.v("nhttpAPI", "get request: " + req.url);
        HttpAsyncTask task = new HttpAsyncTask(req, null, new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error e, JSONObject jsonObject) {
                Log.v("nhttpAPI", "request return: " + req.url);
                // Any Error is retried while the budget lasts, including network failures, non-200
                // statuses and a non-"OK" code. With retryCount 1, a first failure resends once
                // and the second result goes to cb whatever it is.
                if (e != null && retry.valid()) {
                    retry.dec();
                    _sendGetReq(req, retry, cb);
                } else {
                    cb.onListen(e, jsonObject);
                }
            }
        });
        submitTask(task);
    }
    /**
     * Hands doInBackground to BackgroundTask and passes the HttpResult it returns to
     * onPostExecute.
     */
    void submitTask(final HttpAsyncTask task) {
        BackgroundTask.execute(new BackgroundTask.RunnableWithResult<HttpResult>() {
            @Override
            public HttpResult run() {
                return task.doInBackground();
            }
        }, new IListener1<HttpResult>() {
            @Override
            public void onListen(HttpResult httpResult) {
                task.onPostExecute(httpResult);
            }
        });
    }
    /**
     * Resends the same body bytes on each retry; a null or empty body makes httpReq send no
     * output.
     */
    void _sendPostReq(Request req, byte[] data,  final RetryContext retry, final IListener2<Error,JSONObject> cb) {
        req.method = "POST";
        Log.v(this.getClass().getSimpleName(), "post: " + req.url);
        HttpAsyncTask task = new HttpAsyncTask(req, data, new IListener2<Error, JSONObject>() {
            @Override
            public void onListen(Error e, JSONObject jsonObject) {
                Log.v(this.getClass().getSimpleName(), "post returns: "+req.url);
                if (e != null && retry.valid()) {
                    retry.dec();
                    _sendPostReq(req, data, retry,cb);
                } else {
                    cb.onListen(e, jsonObject);
                }
            }
        });
        submitTask(task);
    }
    /**
     * Carries one request, its body and the callback from the background send to the result
     * handling.
     */
    static class HttpAsyncTask {
        private IListener2<Error,JSONObject> cb;
        private Request req;
        private byte[]data;
        HttpAsyncTask(Request req, byte[] data, IListener2<Error,JSONObject> cb) {
            this.req = req;
            this.data = data;
            this.cb = cb;
        }
        /**
         * The main URL is tried first.
         */
        protected HttpResult doInBackground(Void ... args) {
            HttpResult result = httpReq(req, req.url, data);
            // No response from the main URL: fall back to the backup URL
            if (result.statusCode == -1 && req.bakUrl != null && !req.bakUrl.isEmpty()) {
                result = httpReq(req, req.bakUrl, data);
            }
            return result;
        }
        /**
         * Checks run in order, and the first match decides the error. Example: status 500 gives a
         * "SERVER" error; status 200 with a body that is not valid JSON also gives "SERVER",
         * because result stays null.
         */
        protected void onPostExecute(HttpResult result) {
            if (cb == null) {
                return;
            }
            // No status at all, even after the backup URL, is reported as a "NETWORK" error.
            if (result.statusCode == -1) {
                cb.onListen(new Error("NETWORK", result.exception), null);
                return;
            }
            if (result.statusCode != HttpURLConnection.HTTP_OK) {
                cb.onListen(new Error("SERVER", result.exception), null);
                return;
            }

            if (result.result == null) {
                cb.onListen(new Error("SERVER", result.exception), null);
                return;
            }
            // REST calls end here with the parsed object.
            if (req.restAPI) {
                cb.onListen(null, result.result);
                return;
            }
            // optString gives "" when a field is absent, so a reply without "code" fails as
            // Error("", msg). The JSON is still passed to cb, so callers can read the server's
            // error body.
            String code = result.result.optString("code");
            String msg = result.result.optString("msg");
            if (!"OK".equals(code)) {
                cb.onListen(new Error(code, msg), result.result);
            } else {
                cb.onListen(null, result.result);
            }
        }
    }

    /**
     * One attempt against url using req's method and headers. It always returns an HttpResult
     * instead of throwing; failures go into exception and statusCode.
     */
    static HttpResult httpReq(Request req,  String url, byte[] data) {
        URLConnection url_connection = null;
        InputStream input_stream = null;
        OutputStream out_stream = null;

        HttpResult result = new HttpResult();

        // A single pass: break leaves it after a successful parse, and an exception leaves it
        // through the catch.
        do {
            try {
                url_connection = new URL(url).openConnection();

                // Non-HTTP schemes are rejected with an IOException, which leaves statusCode at -1
                // and so counts as a network failure.
                if (url_connection instanceof HttpURLConnection) {
                    HttpURLConnection connection = (HttpURLConnection) url_connection;
                    connection.setRequestMethod(req.method);
                    // Only the connect phase has a 20-second limit here.
                    connection.setConnectTimeout(20000);

                    for (Map.Entry<String,String> header : req.headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    // Output is enabled only when there is a body to write, which must be decided
                    // before connect().
                    connection.setDoOutput(data != null && data.length != 0);
                    connection.connect();

                    if (data != null && data.length != 0) {
                        out_stream = url_connection.getOutputStream();
                        out_stream.write(data);
                        out_stream.flush();
                        out_stream.close();
                    }

                    input_stream = url_connection.getInputStream();

                    // Lines are joined without their line breaks; this is harmless for JSON, whose
                    // line breaks are whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input_stream));
                    StringBuffer buf = new StringBuffer();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                    }
                    // A body that is not a JSON object throws here, so result stays null while the
                    // status code is still recorded in finally.
                    result.result = new JSONObject(buf.toString());
                    break;
                } else {
                    throw new IOException("Not supported connection type");
                }
            } catch (Exception e) {
                result.exception = e.getMessage();
                e.printStackTrace();
            } finally {
                // The status is read in finally, so error replies such as 404, whose
                // getInputStream throws, still report their code. If no response exists,
                // getResponseCode throws, the exception is ignored and the code stays -1.
                try {
                    if (url_connection != null && url_connection instanceof HttpURLConnection) {
                        result.statusCode = ((HttpURLConnection)url_connection).getResponseCode();
                    }
                } catch (Exception e) {

                }
                // The streams are closed in finally so that a failed attempt also releases them.
                if (input_stream != null) {
                    try {
                        input_stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (out_stream != null) {
                    try {
                        out_stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } while(false);

        return result;
    }
}
