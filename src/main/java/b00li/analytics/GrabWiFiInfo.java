/*
 * Wi-Fi state under the app session's "wifi" key, each field an optional child in declaration
 * order.
 */
package b00li.analytics;

class GrabWiFiInfo extends GrabObject {
    final GrabBoolean exists = (GrabBoolean) defineProperty("exists", new GrabBoolean(false));
    final GrabBoolean enabled = (GrabBoolean) defineProperty("enabled", new GrabBoolean(false));
    final GrabBoolean connected = (GrabBoolean) defineProperty("connected", new GrabBoolean(false));
    /**
     * SSID and BSSID keep their upper-case names as JSON keys, since the key is the string given
     * to defineProperty.
     */
    final GrabString SSID = (GrabString) defineProperty("SSID", new GrabString(false));
    final GrabString BSSID = (GrabString) defineProperty("BSSID", new GrabString(false));
    final GrabNumber speed = (GrabNumber) defineProperty("speed", new GrabNumber(false));

    GrabWiFiInfo() {
        super(false);
    }
}
