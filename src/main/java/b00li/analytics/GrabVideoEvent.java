package b00li.analytics;

import java.util.Date;

/**
 * Something that happened in a video session: when (epoch ms), where in the media (playTime) and
 * at which time code (tc).
 */
class GrabVideoEvent extends GrabObject {
    final GrabString type = (GrabString) defineProperty("type", new GrabString(false));
    final GrabNumber time = (GrabNumber) defineProperty("time", new GrabNumber(false));
    final GrabNumber playTime = (GrabNumber) defineProperty("playTime", new GrabNumber(false));
    final GrabNumber tc = (GrabNumber) defineProperty("tc", new GrabNumber(false));

    GrabVideoEvent(String type) {
        super(false);
        this.type.setValue(type);
        this.time.setValue(new Date().getTime());
    }
}
