package replacements;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside licence and account server, not part of the app. It holds no accounts, customers or
 * registration codes, so it refuses every request: logon, regsn and register, refresh, chargesn, chpwd, fgpass, poll,
 * product_config and the single-play check (/single.sjs) each answer HTTP 200 with a code the app translates
 * (TVUMLicense.translateError) and no account data.
 */
public final class LicenceServer {
    /** Path and the code it refuses with: AUTH for credentials and tokens, NOTFOUND for codes and accounts it lacks. */
    static final String[][] REFUSALS = {
            {"/logon.sjs", "AUTH", "invalid customer id, account or password"},
            {"/regsn.sjs", "NOTFOUND", "no such registration code"},
            {"/register.sjs", "NOTFOUND", "no such product"},
            {"/refresh.sjs", "AUTH", "invalid refresh token"},
            {"/chargesn.sjs", "NOTFOUND", "no such renewal code"},
            {"/chpwd.sjs", "AUTH", "invalid customer id, account or password"},
            {"/fgpass.sjs", "NOTFOUND", "no such account"},
            {"/poll.sjs", "NOTFOUND", "no such request"},
            {"/product_config.sjs", "NOTFOUND", "no such product"},
            {"/single.sjs", "AUTH", "invalid access token"},
    };

    private LicenceServer() {}

    public static void start() {
        try {
            for (String[] refusal : REFUSALS) {
                LocalServer.serve(refusal[0], ex -> refuse(ex, refusal[1], refusal[2]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void refuse(HttpExchange ex, String code, String msg) throws IOException {
        LocalServer.body(ex);
        try {
            LocalServer.replyJson(ex, 200, new JSONObject().put("code", code).put("msg", msg).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
