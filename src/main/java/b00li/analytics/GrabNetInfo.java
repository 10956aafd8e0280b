/*
 * Network identity under the app session's "net" key: local address, isp, as, and proxy and VPN
 * flags, each an optional child in declaration order.
 */
package b00li.analytics;

class GrabNetInfo extends GrabObject {
    final GrabString localIP = (GrabString) defineProperty("localIP", new GrabString(false));
    final GrabString isp = (GrabString) defineProperty("isp", new GrabString(false));
    final GrabString as = (GrabString) defineProperty("as", new GrabString(false));
    final GrabBoolean proxy = (GrabBoolean) defineProperty("proxy", new GrabBoolean(false));
    final GrabBoolean vpn = (GrabBoolean) defineProperty("vpn", new GrabBoolean(false));

    GrabNetInfo() {
        super(false);
    }
}
