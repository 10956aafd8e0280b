package replacements;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the outside price link (the URL a product config gives as priceLink), not part of the app. It serves
 * the VIP plans from the data file stubs/data/vip-prices.json, which ships beside it, at /vip/prices.json on
 * LocalServer, in the form com.prilelix.model.VIPInfo reads: {"plans": [{"name", "price", "originalPrice",
 * "discount"}], "discountPoster", "trialMsg", "vipMsg"}, each text a {language: text} object or a plain value.
 * It only lists prices: nothing here takes a payment or changes an account, so buying stays unpaid.
 */
public final class PriceServer {
    public static final String PATH = "/vip/prices.json";
    /** The price link to give the app. */
    public static final String URL = LocalServer.ROOT + PATH;
    static final Path DATA = Paths.get("stubs", "data", "vip-prices.json");

    private PriceServer() {}

    public static void start() {
        try {
            LocalServer.serve(PATH, PriceServer::handle);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file as it is now, for GET; anything else is 405. */
    static void handle(HttpExchange ex) throws IOException {
        LocalServer.body(ex);
        if (!"GET".equals(ex.getRequestMethod())) {
            LocalServer.reply(ex, 405, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        LocalServer.reply(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(DATA));
    }
}
