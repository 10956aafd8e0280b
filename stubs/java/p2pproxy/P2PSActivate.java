/*
 * Stand-in for the outside native P2P engine's activation client (p2pproxy), not part of the app. Activation is a
 * licence check against the maker's servers, which cannot be had: this client never activates. Its status is
 * "notfound", it allocates no server and holds no account data; getMac reads the real network interface.
 */
package p2pproxy;

import android.content.Context;

import java.net.NetworkInterface;
import java.net.SocketException;

public class P2PSActivate {
    private final Context _ctx;
    private final String _authUrls;
    private final String _crtPath;
    private byte[] _state = new byte[0];

    public P2PSActivate(Context ctx, String authUrls, String crtPath) {
        _ctx = ctx;
        _authUrls = authUrls;
        _crtPath = crtPath;
    }

    /**
     * The MAC of the interface as lower-case colon hex ("00:11:22:33:44:55"), or null when the interface is missing
     * or has no hardware address.
     */
    public static String getMac(String ifName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(ifName);
            if (ni == null)
                return null;
            byte[] mac = ni.getHardwareAddress();
            if (mac == null || mac.length == 0)
                return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                if (i > 0)
                    sb.append(':');
                sb.append(String.format("%02x", mac[i] & 0xff));
            }
            return sb.toString();
        } catch (SocketException e) {
            return null;
        }
    }

    public void setActivateState(byte[] state) {
        _state = state == null ? new byte[0] : state;
    }

    public byte[] getActivateState() {
        return _state;
    }

    /** The activation never succeeds. */
    public String activateStatus() {
        return "notfound";
    }

    public String getUID() {
        return "";
    }

    public String getExtra(String key) {
        return "";
    }

    public String allocServer(String kind, boolean flag) {
        return "";
    }

    public String getBalancers() {
        return "";
    }

    public long getExpiredTime() {
        return 0;
    }

    public long getCreateTime() {
        return 0;
    }

    public long getServerTime() {
        return 0;
    }

    public void close() {
    }
}
