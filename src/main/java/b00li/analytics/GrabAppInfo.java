package b00li.analytics;

/**
 * The app that reports: its id, the redistribution it came from and its version.
 */
public class GrabAppInfo extends GrabObject {
    public final GrabString id = (GrabString) defineProperty("id", new GrabString(false));
    public final GrabString from = (GrabString) defineProperty("from", new GrabString(false));
    public final GrabString ver = (GrabString) defineProperty("ver", new GrabString(false));

    GrabAppInfo() {
        super(false);
    }
}
