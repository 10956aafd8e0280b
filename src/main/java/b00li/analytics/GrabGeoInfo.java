/*
 * Location details under the app session's "geo" key, each field an optional child in declaration
 * order. pt is a GrabArray, so the point goes in as two pushed numbers, longitude first.
 */
package b00li.analytics;

class GrabGeoInfo extends GrabObject {
    final GrabBoolean exists = (GrabBoolean) defineProperty("exists", new GrabBoolean(false));
    final GrabString tz = (GrabString) defineProperty("tz", new GrabString(false));
    final GrabString country = (GrabString) defineProperty("country", new GrabString(false));
    final GrabString state = (GrabString) defineProperty("state", new GrabString(false));
    final GrabString city = (GrabString) defineProperty("city", new GrabString(false));
    // longitude, latitude
    final GrabArray pt = (GrabArray) defineProperty("pt", new GrabArray(false));

    GrabGeoInfo() {
        super(false);
    }
}
