package b00li.analytics;

import java.util.Date;

/**
 * Something that happened in the app session, stamped with the time it began (epoch ms).
 */
public class GrabAppEvent extends GrabObject {
    final GrabString type = (GrabString) defineProperty("type", new GrabString(false));
    public final GrabString entity = (GrabString) defineProperty("entity", new GrabString(false));
    public final GrabObject extra = (GrabObject) defineProperty("extra", new GrabObject(false));
    public final GrabNumber time = (GrabNumber) defineProperty("time", new GrabNumber(false));
    public final GrabNumber duration = (GrabNumber) defineProperty("duration", new GrabNumber(false));

    GrabAppEvent(String type) {
        super(false);
        this.type.setValue(type);
        this.time.setValue(new Date().getTime());
    }
}
