/*
 * Mobile network state under the app session's "cell" key: presence, roaming, data, type and
 * provider, each an optional child attached in declaration order.
 */
package b00li.analytics;

class GrabCellInfo extends GrabObject {
    final GrabBoolean exists = (GrabBoolean) defineProperty("exists", new GrabBoolean(false));
    final GrabBoolean roaming = (GrabBoolean) defineProperty("roaming", new GrabBoolean(false));
    final GrabBoolean data = (GrabBoolean) defineProperty("data", new GrabBoolean(false));
    final GrabString type = (GrabString) defineProperty("type", new GrabString(false));
    final GrabString provider = (GrabString) defineProperty("provider", new GrabString(false));

    GrabCellInfo() {
        super(false);
    }
}
