/*
 * Hardware, system, screen and codec details of the device, kept under the app session's "device"
 * key. Each field is an optional child attached by defineProperty in declaration order, which sets
 * the JSON key order; a child counts toward the object's changed and has-value counters only once
 * it changes or holds a value.
 */
package b00li.analytics;

class GrabDeviceInfo extends GrabObject {
    final GrabString os = (GrabString) defineProperty("os", new GrabString(false));
    final GrabString osv = (GrabString) defineProperty("osv", new GrabString(false));
    final GrabString lang = (GrabString) defineProperty("lang", new GrabString(false));
    final GrabNumber cpu = (GrabNumber) defineProperty("cpu", new GrabNumber(false));
    final GrabString model = (GrabString) defineProperty("model", new GrabString(false));
    final GrabNumber memSize = (GrabNumber) defineProperty("memSize", new GrabNumber(false));
    final GrabNumber cpuHZ = (GrabNumber) defineProperty("cpuHZ", new GrabNumber(false));
    final GrabBoolean eth = (GrabBoolean) defineProperty("eth", new GrabBoolean(false));
    final GrabNumber diskSize = (GrabNumber) defineProperty("diskSize", new GrabNumber(false));
    final GrabNumber diskFree = (GrabNumber) defineProperty("diskFree", new GrabNumber(false));
    final GrabNumber density = (GrabNumber) defineProperty("density", new GrabNumber(false));
    final GrabNumber fontScale = (GrabNumber) defineProperty("fontScale", new GrabNumber(false));
    final GrabNumber screenWidth = (GrabNumber) defineProperty("screenWidth", new GrabNumber(false));
    final GrabNumber screenHeight = (GrabNumber) defineProperty("screenHeight", new GrabNumber(false));
    /**
     * cell and wifi here are only flags; the details live in the session's separate cell and wifi
     * objects.
     */
    final GrabBoolean cell = (GrabBoolean) defineProperty("cell", new GrabBoolean(false));
    final GrabBoolean wifi = (GrabBoolean) defineProperty("wifi", new GrabBoolean(false));
    /**
     * push(String) wraps each codec name in an optional GrabString and counts it; clear() detaches
     * the names and takes those counts back.
     */
    final GrabArray videoCodecs = (GrabArray) defineProperty("videoCodecs", new GrabArray(false));
    final GrabArray audioCodecs = (GrabArray) defineProperty("audioCodecs", new GrabArray(false));

    GrabDeviceInfo() {
        super(false);
    }
}
