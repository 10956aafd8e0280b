/*
 * Audio output details kept under the app session's "audio" key. Each field is an optional child
 * attached by defineProperty, so the JSON keys follow declaration order.
 */
package b00li.analytics;

class GrabAudioInfo extends GrabObject {
    final GrabBoolean exists = (GrabBoolean) defineProperty("exists", new GrabBoolean(false));
    final GrabNumber channels = (GrabNumber) defineProperty("channels", new GrabNumber(false));
    final GrabNumber samplerate = (GrabNumber) defineProperty("samplerate", new GrabNumber(false));
    final GrabNumber bits = (GrabNumber) defineProperty("bits", new GrabNumber(false));
    final GrabNumber volume = (GrabNumber) defineProperty("volume", new GrabNumber(false));
    // 0 speaker, 1 wired headset, 2 Bluetooth A2DP
    final GrabNumber state = (GrabNumber) defineProperty("state", new GrabNumber(false));
    final GrabString name = (GrabString) defineProperty("name", new GrabString(false));

    /**
     * Field initializers run after super(false), so the children attach once the map they go into
     * exists.
     */
    GrabAudioInfo() {
        super(false);
    }
}
