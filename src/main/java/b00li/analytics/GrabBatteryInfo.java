/*
 * Battery state kept under the app session's "bat" key, as optional children whose JSON keys
 * follow declaration order.
 */
package b00li.analytics;

class GrabBatteryInfo extends GrabObject {
    final GrabBoolean exists = (GrabBoolean) defineProperty("exists", new GrabBoolean(false));
    final GrabBoolean charging = (GrabBoolean) defineProperty("charging", new GrabBoolean(false));
    final GrabBoolean powerSave = (GrabBoolean) defineProperty("powerSave", new GrabBoolean(false));
    // percent
    final GrabNumber level = (GrabNumber) defineProperty("level", new GrabNumber(false));

    GrabBatteryInfo() {
        super(false);
    }
}
