/*
 * Media details are optional children of one object, attached in declaration order so that the
 * JSON keys follow it.
 */
package b00li.analytics;

/**
 * What is played: the url and name it was opened with, then the stream's details once it loads.
 */
public class GrabVideoMeta extends GrabObject {
    public final GrabString url = (GrabString) defineProperty("url", new GrabString(false));
    public final GrabString name = (GrabString) defineProperty("name", new GrabString(false));
    public final GrabNumber duration = (GrabNumber) defineProperty("duration", new GrabNumber(false));
    public final GrabString vid = (GrabString) defineProperty("vid", new GrabString(false));
    public final GrabString vsid = (GrabString) defineProperty("vsid", new GrabString(false));
    public final GrabBoolean live = (GrabBoolean) defineProperty("live", new GrabBoolean(false));
    public final GrabNumber width = (GrabNumber) defineProperty("width", new GrabNumber(false));
    public final GrabNumber height = (GrabNumber) defineProperty("height", new GrabNumber(false));

    /**
     * The constructor is package-private, so only code in this package creates the meta; callers
     * elsewhere set its public fields.
     */
    GrabVideoMeta() {
        super(false);
    }
}
