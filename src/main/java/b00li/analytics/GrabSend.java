/*
 * Represents one snapshot of a session's changed data, which can be stored as JSON and submitted
 * as signed form parameters. Building a snapshot from a session serializes only the changed parts;
 * when there is something to send, it also clears the session's events and change marks, so the
 * next snapshot starts fresh. A snapshot read back from JSON restores the same fields.
 * makeSubmitParams fills in time0 on first use and signs the fields with an MD5 over a fixed
 * concatenation that includes the secret.
 */
package b00li.analytics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabSend {
    double _time0; //0 means current time will be filled automatically
    String _sessionId;
    String _type;
    String _stat;
    long _index;
    boolean _stored = false;
    boolean _removed = false;

    /**
     * When serialization yields null, _stat stays null, getValid reports the snapshot as invalid,
     * and the session is left untouched.
     */
    GrabSend(long index, GrabSession session) throws JSONException {
        _time0 = 0;
        _sessionId = session.sessionId;
        _type = session.sessionType;

        _stat = GrabJSON.toJSONString("", session, true);
        if (_stat == null) {
            return;
        }

        // The session is reset only after its changes have been captured in _stat.
        session.events.clear();
        session.useTimeDelta.setValue(0);
        session.resetChanged();
        _index = index;
    }

    GrabSend(JSONObject jsonObj) throws JSONException {
        // time0 is optional in the stored form and defaults to 0; getString and getLong throw if
        // any of the other fields is missing.
        _time0 = jsonObj.optDouble("time0", 0);
        _sessionId = jsonObj.getString("sessionId");
        _type = jsonObj.getString("type");
        _stat = jsonObj.getString("stat");
        _index = jsonObj.getLong("index");
    }

    boolean getValid() {
        return (_stat != null);
    }

    JSONObject toJSON() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put("time0", _time0);
        retVal.put("sessionId", _sessionId);
        retVal.put("type", _type);
        retVal.put("stat", _stat);
        retVal.put("index", _index);
        return retVal;
    }

    Map<String, String> makeSubmitParams(String appId, String secret) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        Map<String, String> res = new HashMap<>();

        // time0 is fixed on the first submit attempt and kept for later retries, while time is
        // taken afresh on every call.
        if (_time0 == 0) {
            _time0 = new Date().getTime();
        }

        res.put("appId", appId.toUpperCase());
        res.put("time0", "" + ((long)_time0));
        res.put("time", "" + new Date().getTime());
        res.put("sessionId", _sessionId);
        res.put("type", _type);
        res.put("stat", _stat);

        // The signature input is, in order: upper-cased appId, time0, time, upper-cased sessionId,
        // type, secret, then stat.
        String md5Data = appId.toUpperCase() + res.get("time0") + res.get("time") + _sessionId.toUpperCase() + _type + secret + res.get("stat");
        res.put("sig", MD5(md5Data));

        return res;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte yields two upper-case hex digits, high nibble first; e.g. byte -1 gives v=255,
     * which becomes the digits F and F.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String MD5(String toMD5) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        m.update(toMD5.getBytes("utf-8"));
        return bytesToHex(m.digest());
    }
}
