package replacements;

import android.app.ActivityThread;

import com.ellaro.R;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside stats server (not part of the app), at /stat on LocalServer. It takes the app's form posts
 * (appId, time0, time, sessionId, type, stat, sig), checks sig = upper-case hex MD5 of
 * appId + time0 + time + SESSIONID + type + key + stat with the stat key the app is given (its R.string.stat_key),
 * merges each accepted stat delta into that session's stat and answers 200. A bad or missing signature gets 403, which
 * the app retries later; a post it can't read gets 400.
 * Merging: objects merge key by key, "events" arrays are appended (each post carries only new events), "useTimeDelta"
 * is added up, anything else replaces what was there.
 */
public final class StatsServer {
    private static String key;
    private static final Map<String, JSONObject> stats = new HashMap<>();
    private static final Map<String, List<String>> deltas = new HashMap<>();
    private static final Map<String, Integer> refused = new HashMap<>();

    private StatsServer() {}

    /** Serves /stat, checking signatures with the stat key of the running app's resources. */
    public static synchronized void start() throws IOException {
        key = ActivityThread.currentApplication().getString(R.string.stat_key);
        LocalServer.serve("/stat", StatsServer::handle);
    }

    /** The session's stat merged from every accepted post, or null if none came. */
    public static synchronized JSONObject stat(String sessionId) {
        JSONObject merged = stats.get(sessionId);
        try {
            return merged == null ? null : new JSONObject(merged.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stat texts of the session's accepted posts, in the order they came. */
    public static synchronized List<String> deltas(String sessionId) {
        List<String> list = deltas.get(sessionId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** How many of the session's posts were refused for their signature. */
    public static synchronized int refused(String sessionId) {
        Integer n = refused.get(sessionId);
        return n == null ? 0 : n;
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            LocalServer.reply(ex, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, List<String>> params = LocalServer.params(new String(LocalServer.body(ex), StandardCharsets.UTF_8));
        String appId = LocalServer.first(params, "appId");
        String time0 = LocalServer.first(params, "time0");
        String time = LocalServer.first(params, "time");
        String sessionId = LocalServer.first(params, "sessionId");
        String type = LocalServer.first(params, "type");
        String stat = LocalServer.first(params, "stat");
        String sig = LocalServer.first(params, "sig");
        if (appId == null || time0 == null || time == null || sessionId == null || type == null || stat == null) {
            LocalServer.reply(ex, 400, "text/plain", new byte[0]);
            return;
        }
        LocalServer.reply(ex, accept(appId, time0, time, sessionId, type, stat, sig), "text/plain", new byte[0]);
    }

    private static synchronized int accept(String appId, String time0, String time, String sessionId, String type,
            String stat, String sig) {
        String expected = md5(appId + time0 + time + sessionId.toUpperCase() + type + key + stat);
        if (!expected.equals(sig)) {
            refused.merge(sessionId, 1, Integer::sum);
            return 403;
        }
        JSONObject delta;
        try {
            delta = new JSONObject(stat);
            JSONObject merged = stats.get(sessionId);
            if (merged == null) {
                merged = new JSONObject();
                stats.put(sessionId, merged);
            }
            merge(merged, delta);
        } catch (JSONException e) {
            return 400;
        }
        deltas.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(stat);
        return 200;
    }

    private static void merge(JSONObject into, JSONObject delta) throws JSONException {
        for (Iterator<String> it = delta.keys(); it.hasNext(); ) {
            String name = it.next();
            Object value = delta.get(name);
            Object old = into.opt(name);
            if (value instanceof JSONObject && old instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) value);
            } else if ("events".equals(name) && value instanceof JSONArray && old instanceof JSONArray) {
                JSONArray events = (JSONArray) value;
                for (int i = 0; i < events.length(); i++)
                    ((JSONArray) old).put(events.get(i));
            } else if ("useTimeDelta".equals(name) && value instanceof Number && old instanceof Number) {
                into.put(name, ((Number) old).doubleValue() + ((Number) value).doubleValue());
            } else {
                into.put(name, value);
            }
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02X", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
