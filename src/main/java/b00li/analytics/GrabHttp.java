/*
 * Sends one blocking HTTP request and packs the response body and status code into an HttpResult.
 * httpGET issues a plain GET, while httpPOST sends a map as a URL-encoded UTF-8 form body. Both
 * follow the same path: open the connection, configure it and connect, read the body line by line,
 * then fetch the status code and close streams in a finally block. When the server answers with an
 * error status, the error stream is read instead, so result can hold an error body next to a
 * non-2xx code. Most failures are swallowed, leaving the fields at their defaults.
 */
package b00li.analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class GrabHttp
{
    /**
     * Outcome holder: result stays null when no body could be read, and statusCode stays -1 when
     * no response code could be obtained.
     */
    public static class HttpResult
    {
        public String result = null;
        public int statusCode = -1;
    }

    public static HttpResult httpGET(String urlStr)
    {
        HttpResult result = new HttpResult();
        URLConnection con = null;
        InputStream stream = null;

        // A malformed URL or a failure to open returns at once with both fields at their defaults,
        // before any status lookup.
        try {
            con = new URL(urlStr).openConnection();
        } catch (Exception fe) {
            fe.printStackTrace();
            return result;
        }
        try {
            // Only HTTP and HTTPS connections pass; any other scheme lands in the catch, and
            // because the instanceof check in finally also fails, statusCode stays -1.
            if (!(con instanceof HttpURLConnection)) {
                throw new IOException("Not supported connection type");
            }

            HttpURLConnection httpcon = (HttpURLConnection) con;
            httpcon.setRequestMethod("GET");
            // Only the connect phase is bounded here, at 20000 ms; no read timeout is set in this
            // method.
            httpcon.setConnectTimeout(20000);
            httpcon.connect();

            // getInputStream throws for 4xx and 5xx responses, so the error stream is read to get
            // the server's error body; the original exception is rethrown only when there is no
            // error stream.
            try {
                stream = httpcon.getInputStream();
            } catch (IOException ioe) {
                stream = httpcon.getErrorStream();
                if (stream == null) {
                    throw ioe;
                }
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));

            String line;
            StringBuffer jsonString = new StringBuffer();

            // readLine strips line terminators, so a multi-line body is joined without newlines,
            // e.g. "a\nb" becomes "ab".
            while ((line = br.readLine()) != null) {
                jsonString.append(line);
            }
            result.result = jsonString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The status is read in finally so that it is set even when reading the body failed;
            // if getResponseCode itself fails, the failure is ignored and statusCode stays -1.
            try {
                if (con != null && con instanceof HttpURLConnection) {
                    result.statusCode = ((HttpURLConnection)con).getResponseCode();
                }
            } catch (Exception e) {
                //Ignore
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Unlike httpGET, this method catches only IOException, so a runtime exception escapes to the
     * caller, e.g. the NullPointerException URLEncoder throws for a null key or value in params.
     */
    public static HttpResult httpPOST(String url, Map<String, String> params) throws IOException
    {
        HttpResult result = new HttpResult();
        URLConnection con = null;
        OutputStream os = null;
        InputStream stream = null;

        try {
            con = new URL(url).openConnection();
        } catch (IOException fe) {
            return result;
        }
        try {
            if (!(con instanceof HttpURLConnection)) {
                throw new IOException("Not supported connection type");
            }

            HttpURLConnection httpcon = (HttpURLConnection) con;
            httpcon.setRequestMethod("POST");
            httpcon.setDoOutput(true);
            httpcon.setConnectTimeout(20000);
            httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            httpcon.setRequestProperty("Connection", "Keep-Alive");
            httpcon.connect();

            StringBuilder urlParam = new StringBuilder();

            // Entries are joined as key=value pairs separated by '&', with each side URL-encoded,
            // e.g. {a: "x y", b: "1"} gives a=x+y&b=1; the map's iteration order decides the field
            // order.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (urlParam.length() != 0) {
                    urlParam.append('&');
                }
                urlParam.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                urlParam.append('=');
                urlParam.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            // os is set to null after it is closed so that the finally block does not close it a
            // second time.
            os = con.getOutputStream();
            os.write(urlParam.toString().getBytes("UTF-8"));
            os.flush();
            os.close();
            os = null;

            try {
                stream = httpcon.getInputStream();
            } catch (IOException ioe) {
                stream = httpcon.getErrorStream();
                if (stream == null) {
                    throw ioe;
                }
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));

            String line;
            StringBuffer jsonString = new StringBuffer();

            while ((line = br.readLine()) != null) {
                jsonString.append(line);
            }
            result.result = jsonString.toString();
        } catch (IOException ioe) {
            //Ignore, the partial result is returned
        } finally {
            try {
                if (con != null && con instanceof HttpURLConnection) {
                    result.statusCode = ((HttpURLConnection)con).getResponseCode();
                }
            } catch (Exception e) {
                //Ignore
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    //Ignore
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    //Ignore
                }
            }
        }

        return result;
    }
}
