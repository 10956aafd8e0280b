package replacements;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's update server (not part of the app), on LocalServer:
 * GET /update/info.json?app=APP answers stubs/data/update/APP.json with "installer" turned into the URL of the named
 * file and "fileSize" and "hashCode" (lower-case MD5) computed from that file; GET /update/files/NAME serves the file
 * from stubs/data/update, honouring "Range: bytes=start-[end]" with 206. It keeps the Range of each file request.
 */
public final class UpdateServer {
    public static final String INFO_PATH = "/update/info.json";
    public static final String FILES_PATH = "/update/files/";
    private static final File DIR = new File("stubs/data/update");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final List<String> ranges = new ArrayList<>();

    private UpdateServer() {}

    public static void start() throws IOException {
        LocalServer.serve(INFO_PATH, UpdateServer::info);
        LocalServer.serve(FILES_PATH, UpdateServer::file);
    }

    /** The Range header of each file request so far, in order ("" for none). */
    public static synchronized List<String> ranges() {
        return new ArrayList<>(ranges);
    }

    private static void info(HttpExchange ex) throws IOException {
        String app = LocalServer.first(LocalServer.params(ex.getRequestURI().getRawQuery()), "app");
        File given = app == null ? null : dataFile(app + ".json");
        if (given == null) {
            LocalServer.replyJson(ex, 404, "{}");
            return;
        }
        try {
            JSONObject info = new JSONObject(new String(Files.readAllBytes(given.toPath()), "UTF-8"));
            String name = info.getString("installer");
            File installer = dataFile(name);
            if (installer == null) {
                LocalServer.replyJson(ex, 404, "{}");
                return;
            }
            byte[] bytes = Files.readAllBytes(installer.toPath());
            info.put("installer", LocalServer.ROOT + FILES_PATH + name);
            info.put("fileSize", bytes.length);
            info.put("hashCode", md5(bytes));
            LocalServer.replyJson(ex, 200, info.toString());
        } catch (JSONException e) {
            LocalServer.replyJson(ex, 500, "{}");
        }
    }

    private static void file(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (UpdateServer.class) {
            ranges.add(range == null ? "" : range);
        }
        File f = dataFile(ex.getRequestURI().getPath().substring(FILES_PATH.length()));
        if (f == null) {
            LocalServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            LocalServer.reply(ex, 200, "application/vnd.android.package-archive", bytes);
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
        if (start >= bytes.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            LocalServer.reply(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        LocalServer.reply(ex, 206, "application/vnd.android.package-archive",
                Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
    }

    /** A plain file of stubs/data/update by its name, or null. */
    private static File dataFile(String name) {
        File f = new File(DIR, name);
        return name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile() ? null : f;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
