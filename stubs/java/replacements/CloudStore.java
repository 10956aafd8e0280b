package replacements;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside cloud store of favourites and viewing history, not part of the app: /tvum with
 * action=listLive/syncLive (favourite channels), listVod/syncVod (favourite programmes) and
 * listPlayRecord/syncPlayRecord (history). It keeps, per bearer token and list, the entries it is sent keyed by vid:
 * a sync upserts "updates" and deletes "removals", a list returns them all. No token, no data (code AUTH). Kept in
 * memory while the process runs.
 */
public final class CloudStore {
    private static final Map<String, Map<String, LinkedHashMap<String, JSONObject>>> lists = new HashMap<>();

    private CloudStore() {}

    public static void start() {
        try {
            LocalServer.serve("/tvum", CloudStore::tvum);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void tvum(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = LocalServer.params(ex.getRequestURI().getRawQuery());
        String action = LocalServer.first(q, "action");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()).trim() : "";
        byte[] body = LocalServer.body(ex);
        try {
            JSONObject reply = new JSONObject();
            if (token.isEmpty()) {
                reply.put("code", "AUTH").put("msg", "no access token");
            } else if (action != null && action.startsWith("list") && listKey(action) != null) {
                JSONArray items = new JSONArray();
                synchronized (lists) {
                    for (JSONObject item : list(token, listKey(action)).values()) items.put(item);
                }
                // favourite programmes are listed under "records", the other lists under "data"
                reply.put("code", "OK").put(action.equals("listVod") ? "records" : "data", items);
            } else if (action != null && action.startsWith("sync") && listKey(action) != null) {
                JSONObject sync = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray updates = sync.optJSONArray("updates");
                JSONArray removals = sync.optJSONArray("removals");
                synchronized (lists) {
                    LinkedHashMap<String, JSONObject> list = list(token, listKey(action));
                    for (int i = 0; updates != null && i < updates.length(); i++) {
                        JSONObject item = updates.getJSONObject(i);
                        list.put(item.getString("vid"), item);
                    }
                    for (int i = 0; removals != null && i < removals.length(); i++) list.remove(removals.getString(i));
                }
                reply.put("code", "OK");
            } else {
                reply.put("code", "BAD_REQUEST").put("msg", "unknown action " + action);
            }
            LocalServer.replyJson(ex, 200, reply.toString());
        } catch (JSONException e) {
            LocalServer.replyJson(ex, 200, "{\"code\":\"BAD_FORMAT\",\"msg\":\"invalid sync body\"}");
        }
    }

    /** "Live", "Vod" or "PlayRecord" for the list the action works on, or null. */
    private static String listKey(String action) {
        String key = action.substring(4);
        return key.equals("Live") || key.equals("Vod") || key.equals("PlayRecord") ? key : null;
    }

    private static LinkedHashMap<String, JSONObject> list(String token, String key) {
        return lists.computeIfAbsent(token, t -> new HashMap<>()).computeIfAbsent(key, k -> new LinkedHashMap<>());
    }
}
