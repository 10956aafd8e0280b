package replacements;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in host for the app's outside servers (not part of the app): one HTTP server on 127.0.0.1:18600, the address
 * the app's settings (res/values) point at. Each replacement in this package serves its own paths on it.
 */
public final class LocalServer {
    public static final int PORT = 18600;
    public static final String ROOT = "http://127.0.0.1:" + PORT;

    private LocalServer() {}

    /** Serves path (and everything below it) with handler, starting the server on first use. The server is kept in
     *  the JVM's properties, so that test sandboxes with class loaders of their own share the one port. */
    public static void serve(String path, HttpHandler handler) throws IOException {
        HttpServer server;
        synchronized (System.getProperties()) {
            server = (HttpServer) System.getProperties().get(LocalServer.class.getName());
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                System.getProperties().put(LocalServer.class.getName(), server);
            }
        }
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException notThere) {
            // first time this path is served
        }
        server.createContext(path, handler);
    }

    /** The query string's and (for a form post) the body's parameters, each name with all its values. */
    public static Map<String, List<String>> params(String query) {
        Map<String, List<String>> out = new HashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    public static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void replyJson(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
