package b00li.analytics;

/**
 * The app session: who uses the app on what device and network, and what happens in the app.
 * Each transition pushes an event, so the next post has something to send.
 */
public class GrabAPPSession extends GrabSession {
    public final GrabString accountId = (GrabString) defineProperty("accountId", new GrabString(false));
    final GrabDeviceInfo device = (GrabDeviceInfo) defineProperty("device", new GrabDeviceInfo());
    final GrabWiFiInfo wifi = (GrabWiFiInfo) defineProperty("wifi", new GrabWiFiInfo());
    final GrabNetInfo net = (GrabNetInfo) defineProperty("net", new GrabNetInfo());
    final GrabCellInfo cell = (GrabCellInfo) defineProperty("cell", new GrabCellInfo());
    final GrabGeoInfo geo = (GrabGeoInfo) defineProperty("geo", new GrabGeoInfo());
    final GrabBatteryInfo bat = (GrabBatteryInfo) defineProperty("bat", new GrabBatteryInfo());
    final GrabAudioInfo audio = (GrabAudioInfo) defineProperty("audio", new GrabAudioInfo());
    final GrabBlueThooth bt = (GrabBlueThooth) defineProperty("bt", new GrabBlueThooth());

    GrabAPPSession() {
        super("app");
    }

    /**
     * The event joins the session only when the caller finishes it.
     */
    public GrabAppUseEvent appUse(String name) {
        return new GrabAppUseEvent(this, name);
    }

    void appPause() {
        events.push(new GrabAppEvent("pause"));
    }

    void appResume() {
        events.push(new GrabAppEvent("resume"));
    }

    /**
     * name is "EXCEPTION" or "ANR"; info is the stack trace.
     */
    void appCrash(String name, String info) {
        GrabAppEvent event = new GrabAppEvent("crash");
        event.entity.setValue(name);
        event.extra.setValue("info", info);
        events.push(event);
    }
}
