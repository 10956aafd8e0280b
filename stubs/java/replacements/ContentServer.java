package replacements;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside content (video) server, not part of the app: the channel list and programme guide
 * (/api?action=listLives), the play paths, thumbnails (any *.jpg: one plain placeholder image) and the speed-test file
 * /stone. Channels and their day schedules come from stubs/data/channels.json; each schedule is repeated over the days
 * around today in the file's time zone, so the guide always holds past, current and future programmes. Programmes that
 * have ended on a recording channel get a recording path /query/&lt;id&gt;.
 * The play paths serve HLS playlists of the media file a channel names (stubs/data/clip.ts, a 2 s MPEG-TS clip: a
 * solid-colour 320x180 H.264 picture and AAC silence), made with Debian's ffmpeg 5.1:
 *   ffmpeg -f lavfi -i color=c=0x1f4e79:s=320x180:r=25:d=2 -f lavfi -i anullsrc=r=44100:cl=mono -t 2
 *     -c:v libx264 -profile:v baseline -preset veryslow -crf 35 -g 50 -pix_fmt yuv420p -c:a aac -b:a 32k
 *     -fflags +bitexact -flags +bitexact -map_metadata -1 -f mpegts clip.ts
 */
public final class ContentServer {
    static final File DATA = new File("stubs/data/channels.json");
    static final File THUMBNAIL = new File("stubs/data/thumbnail.jpg");
    static final int STONE_SIZE = 1 << 20;
    static final int SEGMENT_SECONDS = 2;
    /** The live playlists' window, in segments. */
    static final int LIVE_WINDOW = 30;

    private ContentServer() {}

    public static void start() {
        try {
            LocalServer.serve("/api", ContentServer::api);
            LocalServer.serve("/live/", ContentServer::media);
            LocalServer.serve("/query/", ContentServer::media);
            LocalServer.serve("/stone", ContentServer::stone);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject data() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
    }

    /** listLives: every channel (no EPG) with no_epg=1, or the one channel vid= names with its EPG in record_epg. */
    static void api(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = LocalServer.params(ex.getRequestURI().getRawQuery());
        try {
            if (!"listLives".equals(LocalServer.first(q, "action"))) {
                LocalServer.replyJson(ex, 200, new JSONObject().put("code", "BAD_REQUEST").put("msg", "unknown action").toString());
                return;
            }
            JSONObject data = data();
            String vid = LocalServer.first(q, "vid");
            String pageSize = LocalServer.first(q, "page_size");
            int limit = pageSize == null ? Integer.MAX_VALUE : Integer.parseInt(pageSize);
            List<JSONObject> channels = new ArrayList<>();
            JSONArray all = data.getJSONArray("channels");
            for (int i = 0; i < all.length(); i++) channels.add(all.getJSONObject(i));
            channels.sort(Comparator.comparingInt(c -> c.optInt("no")));
            long now = System.currentTimeMillis() / 1000;
            JSONArray result = new JSONArray();
            for (JSONObject c : channels) {
                if (result.length() >= limit) break;
                if (vid != null && !vid.equals(c.getString("id"))) continue;
                JSONObject out = new JSONObject();
                for (String key : new String[] {"id", "no", "name", "tags", "timeshift", "playpath", "movie_level"}) {
                    out.put(key, c.get(key));
                }
                if (vid != null) out.put("record_epg", epg(data, c, now).toString());
                result.put(out);
            }
            LocalServer.replyJson(ex, 200, new JSONObject().put("code", "OK").put("msg", "").put("result", result).toString());
        } catch (JSONException | RuntimeException e) {
            LocalServer.replyJson(ex, 500, "{\"code\":\"SERVER\",\"msg\":\"bad channel data\"}");
        }
    }

    /** The channel's schedule laid over the days around today, sorted by time. */
    static JSONArray epg(JSONObject data, JSONObject channel, long now) throws JSONException {
        long tz = data.getLong("tz_offset");
        long today = Math.floorDiv(now + tz, 86400L) * 86400L - tz;
        JSONArray schedule = channel.getJSONArray("schedule");
        List<long[]> starts = new ArrayList<>();
        for (int d = -data.getInt("days_before"); d <= data.getInt("days_after"); d++) {
            for (int i = 0; i < schedule.length(); i++) {
                String[] hm = schedule.getJSONArray(i).getString(0).split(":");
                starts.add(new long[] {today + d * 86400L + Long.parseLong(hm[0]) * 3600 + Long.parseLong(hm[1]) * 60, i});
            }
        }
        starts.sort(Comparator.comparingLong(s -> s[0]));
        JSONArray epg = new JSONArray();
        for (int k = 0; k < starts.size(); k++) {
            long time = starts.get(k)[0];
            boolean ended = k + 1 < starts.size() && starts.get(k + 1)[0] <= now;
            String path = channel.optBoolean("record") && ended ? "/query/" + recordingId(channel.getString("id"), time) : "";
            epg.put(new JSONObject()
                    .put("title", schedule.getJSONArray((int) starts.get(k)[1]).getString(1))
                    .put("time", time)
                    .put("path", path));
        }
        return epg;
    }

    /** 32 bytes from the channel and start time, base64 with '-' and '_' as the app's path decoding expects. */
    static String recordingId(String channelId, long time) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((channelId + "/" + time).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Play paths (&lt;path&gt;.json?type=live|vod), their segments (&lt;path&gt;/&lt;n&gt;.ts) and thumbnails
     * (&lt;path&gt;.jpg). A play path is answered with an HLS playlist whose segments are the media file (a 2 s
     * MPEG-TS clip) the channel's "media" names in the data file: for a recording, as many as its programme's length
     * calls for, with an end; for a live channel, a sliding window numbered by the clock, whose segments carry their
     * times when the channel is marked for time-shift. A recording takes its channel's media; with none, 404.
     */
    static void media(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith(".jpg")) {
            LocalServer.reply(ex, 200, "image/jpeg", Files.readAllBytes(THUMBNAIL.toPath()));
            return;
        }
        boolean playlist = path.endsWith(".json");
        String item = playlist ? path.substring(0, path.length() - ".json".length())
                : path.endsWith(".ts") ? path.substring(0, path.lastIndexOf('/')) : path;
        String name = item.substring(item.lastIndexOf('/') + 1);
        try {
            JSONObject data = data();
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject c = channels.getJSONObject(i);
                String media = c.optString("media", null);
                boolean live = item.equals(c.getString("playpath"));
                long length = live || !item.startsWith("/query/") ? 0 : recordingLength(item, data, c);
                if (media == null || !live && length == 0) continue;
                if (!playlist) {
                    LocalServer.reply(ex, 200, "video/mp2t", Files.readAllBytes(new File(DATA.getParentFile(), media).toPath()));
                    return;
                }
                StringBuilder pl = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
                long first = live ? System.currentTimeMillis() / 1000 / SEGMENT_SECONDS - LIVE_WINDOW + 1 : 0;
                long end = live ? first + LIVE_WINDOW : length / SEGMENT_SECONDS;
                pl.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
                for (long n = first; n < end; n++) {
                    if (n > first) pl.append("#EXT-X-DISCONTINUITY\n");
                    if (live && c.optBoolean("timeshift")) {
                        pl.append("#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochSecond(n * SEGMENT_SECONDS)).append('\n');
                    }
                    pl.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(name).append('/').append(n).append(".ts\n");
                }
                if (!live) pl.append("#EXT-X-ENDLIST\n");
                LocalServer.reply(ex, 200, "application/vnd.apple.mpegurl", pl.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            LocalServer.replyJson(ex, 404, "{\"code\":\"NOTFOUND\",\"msg\":\"no media for " + path + "\"}");
        } catch (JSONException e) {
            LocalServer.replyJson(ex, 500, "{\"code\":\"SERVER\",\"msg\":\"bad channel data\"}");
        }
    }

    /** The length in seconds of the recorded programme whose path is item on channel, 0 when it is none of its. */
    static long recordingLength(String item, JSONObject data, JSONObject channel) throws JSONException {
        JSONArray epg = epg(data, channel, System.currentTimeMillis() / 1000);
        for (int i = 0; i + 1 < epg.length(); i++) {
            if (item.equals(epg.getJSONObject(i).getString("path"))) {
                return epg.getJSONObject(i + 1).getLong("time") - epg.getJSONObject(i).getLong("time");
            }
        }
        return 0;
    }

    /** The speed-test file: STONE_SIZE bytes. */
    static void stone(HttpExchange ex) throws IOException {
        byte[] body = new byte[STONE_SIZE];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        LocalServer.reply(ex, 200, "application/octet-stream", body);
    }
}
