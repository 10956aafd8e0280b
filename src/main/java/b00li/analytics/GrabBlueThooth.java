/*
 * Bluetooth presence, connection and device name under the app session's "bt" key, each an
 * optional child.
 */
package b00li.analytics;

class GrabBlueThooth extends GrabObject {
    final GrabBoolean exists = (GrabBoolean) defineProperty("exists", new GrabBoolean(false));
    final GrabBoolean connected = (GrabBoolean) defineProperty("connected", new GrabBoolean(false));
    final GrabString name = (GrabString) defineProperty("name", new GrabString(false));

    GrabBlueThooth() {
        super(false);
    }
}
