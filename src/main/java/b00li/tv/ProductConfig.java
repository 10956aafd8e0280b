/*
 * Holds the server hosts, owner ids and site links for a product, filled from a JSON object.
 * _initData reads each key with an empty-string default, so no field is ever null and a missing
 * key becomes empty. Each host is a pair: getters return the first element when called with true
 * and the second otherwise. When a specific host key is absent, both elements fall back to the
 * shared vms_host and vms_rtmfp_host pair. empty() and equals() look at all eighteen fields, so a
 * default-constructed instance counts as empty.
 */
package b00li.tv;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductConfig
{
    /**
     * Index 0 holds the value returned for domainOnly true and index 1 the value for false; the
     * three arrays below use the same layout.
     */
    private String[] _channelListHost = new String[2];
    private String[] _livePlayHost = new String[2];
    private String[] _recordPlayHost = new String[2];
    private String[] _vodPlayHost = new String[2];
    private String _liveOwnerId = "";
    private String _liveCid = "";
    private String _vodOwnerId = "";
    private String _vodCid = "";
    private String _referer = "";
    private String _website = "";
    private String _websiteName = "";
    private String _priceLink = "";
    private String _purchaseLink = "";
    private String _epgDays = "";

    /**
     * Sets every field to the empty string, so empty() returns true and no getter returns null.
     */
    public ProductConfig()
    {
        _channelListHost[0] = "";
        _channelListHost[1] = "";
        _livePlayHost[0] = "";
        _livePlayHost[1] = "";
        _recordPlayHost[0] = "";
        _recordPlayHost[1] = "";
        _vodPlayHost[0] = "";
        _vodPlayHost[1] = "";
        _referer = "";
        _website = "";
        _websiteName = "";
        _priceLink = "";
        _purchaseLink = "";
        _epgDays = "";
    }

    /**
     * Throws JSONException when the text is not a JSON object; otherwise it behaves like the
     * JSONObject constructor.
     */
    public ProductConfig(String jsonConfig) throws JSONException
    {
        _initData(new JSONObject(jsonConfig));
    }

    public ProductConfig(JSONObject root)
    {
        _initData(root);
    }

    /**
     * Overwrites every field, so a second call replaces the whole configuration rather than
     * merging into it.
     */
    public void _initData(JSONObject root)
    {
        String vms_host = root.optString("vms_host", "");
        String vms_rtmfp_host = root.optString("vms_rtmfp_host", "");
        String vms_uid = root.optString("vms_uid", "");

        // A specific host replaces both halves of the pair. With vms_channel_list_host set, the
        // second element comes only from vms_channel_list_rtmfp_host and does not fall back to
        // vms_rtmfp_host. Example: {vms_host:h, vms_rtmfp_host:r, vms_live_host:L} gives channel
        // list (h, r) and live (L, "").
        _channelListHost[0] = root.optString("vms_channel_list_host", "");
        if (_channelListHost[0].isEmpty()) {
            _channelListHost[0] = vms_host;
            _channelListHost[1] = vms_rtmfp_host;
        } else {
            _channelListHost[1] = root.optString("vms_channel_list_rtmfp_host", "");
        }

        _livePlayHost[0] = root.optString("vms_live_host", "");
        if (_livePlayHost[0].isEmpty()) {
            _livePlayHost[0] = vms_host;
            _livePlayHost[1] = vms_rtmfp_host;
        } else {
            _livePlayHost[1] = root.optString("vms_live_rtmfp_host", "");
        }
        // Owner ids fall back to the shared vms_uid, but the cid values have no fallback and stay
        // empty when absent.
        _liveOwnerId = root.optString("vms_live_uid", "");
        if (_liveOwnerId.isEmpty()) {
            _liveOwnerId = vms_uid;
        }
        _liveCid = root.optString("vms_live_cid", "");

        _vodPlayHost[0] = root.optString("vms_vod_host", "");
        if (_vodPlayHost[0].isEmpty()) {
            _vodPlayHost[0] = vms_host;
            _vodPlayHost[1] = vms_rtmfp_host;
        } else {
            // Two keys are accepted for the vod secondary host; vms_vod_rtmfp_host wins when both
            // are present.
            _vodPlayHost[1] = root.optString("vms_vod_rtmfp_host", "");
            if (_vodPlayHost[1].isEmpty()) {
                _vodPlayHost[1] = root.optString("vms_vod_rtmfp", "");
            }
        }
        _vodOwnerId = root.optString("vms_vod_uid", "");
        if (_vodOwnerId.isEmpty()) {
            _vodOwnerId = vms_uid;
        }
        _vodCid = root.optString("vms_vod_cid", "");

        // Must run after the vod block, because a missing record host copies the already resolved
        // vod pair, including its fallbacks.
        _recordPlayHost[0] = root.optString("vms_record_host", "");
        if (_recordPlayHost[0].isEmpty()) {
            _recordPlayHost[0] = _vodPlayHost[0];
            _recordPlayHost[1] = _vodPlayHost[1];
        } else {
            _recordPlayHost[1] = root.optString("vms_record_rtmfp_host", "");
        }

        _referer = root.optString("vms_referer", "");

        _website = root.optString("website", "");

        _websiteName = root.optString("websiteName", "");

        _priceLink = root.optString("priceLink", "");

        _purchaseLink = root.optString("purchaseLink", "");

        _epgDays = root.optString("epg_days", "");
    }

    /**
     * Returns the first element when domainOnly is true and the second otherwise, and either may
     * be empty; the other host getters follow the same rule.
     */
    public String getChannelListHost(boolean domainOnly)
    {
        if (domainOnly) {
            return _channelListHost[0];
        } else {
            return _channelListHost[1];
        }
    }

    public String getLivePlayHost(boolean domainOnly)
    {
        if (domainOnly) {
            return _livePlayHost[0];
        } else {
            return _livePlayHost[1];
        }
    }

    public String getRecordPlayHost(boolean domainOnly)
    {
        if (domainOnly) {
            return _recordPlayHost[0];
        } else {
            return _recordPlayHost[1];
        }
    }

    public String getVodPlayHost(boolean domainOnly)
    {
        if (domainOnly) {
            return _vodPlayHost[0];
        } else {
            return _vodPlayHost[1];
        }
    }

    public String getLiveOwnerId()
    {
        return _liveOwnerId;
    }

    public String getLiveCid()
    {
        return _liveCid;
    }

    public String getVodOwnerId()
    {
        return _vodOwnerId;
    }

    public String getVodCid()
    {
        return _vodCid;
    }

    public String getReferer()
    {
        return _referer;
    }

    /**
     * Compares all eighteen fields by string content, including those that have no getter; other
     * must not be null.
     */
    public boolean equals(ProductConfig other)
    {
        return (_channelListHost[0].equals(other._channelListHost[0])
                && _channelListHost[1].equals(other._channelListHost[1])
                && _livePlayHost[0].equals(other._livePlayHost[0])
                && _livePlayHost[1].equals(other._livePlayHost[1])
                && _recordPlayHost[0].equals(other._recordPlayHost[0])
                && _recordPlayHost[1].equals(other._recordPlayHost[1])
                && _vodPlayHost[0].equals(other._vodPlayHost[0])
                && _vodPlayHost[1].equals(other._vodPlayHost[1])
                && _liveOwnerId.equals(other._liveOwnerId)
                && _liveCid.equals(other._liveCid)
                && _vodOwnerId.equals(other._vodOwnerId)
                && _vodCid.equals(other._vodCid)
                && _referer.equals(other._referer)
                && _website.equals(other._website)
                && _websiteName.equals(other._websiteName)
                && _priceLink.equals(other._priceLink)
                && _purchaseLink.equals(other._purchaseLink)
                && _epgDays.equals(other._epgDays)
                );
    }

    /**
     * True only when every field is empty. This is the state the no-argument constructor leaves,
     * and also what a JSON object with none of the read keys produces.
     */
    public boolean empty()
    {
        return (_channelListHost[0].isEmpty()
                && _channelListHost[1].isEmpty()
                && _livePlayHost[0].isEmpty()
                && _livePlayHost[1].isEmpty()
                && _recordPlayHost[0].isEmpty()
                && _recordPlayHost[1].isEmpty()
                && _vodPlayHost[0].isEmpty()
                && _vodPlayHost[1].isEmpty()
                && _liveOwnerId.isEmpty()
                && _liveCid.isEmpty()
                && _vodOwnerId.isEmpty()
                && _vodCid.isEmpty()
                && _referer.isEmpty()
                && _website.isEmpty()
                && _websiteName.isEmpty()
                && _priceLink.isEmpty()
                && _purchaseLink.isEmpty()
                && _epgDays.isEmpty()
        );
    }

    public String getWebsite()
    {
        return _website;
    }

    public String getWebsiteName()
    {
        return _websiteName;
    }

    public String getPriceLink()
    {
        return _priceLink;
    }

    public String getPurchaseLink()
    {
        return _purchaseLink;
    }

    public String getEPGDays()
    {
        return _epgDays;
    }
}
