/*
 * Keeps a customer's favorite live channels in step with a remote service. start registers one
 * listener on the CollectedChannelManager. Its change batches queue in _changedChannels, and
 * _saveToCloud pushes them as one POST of updates and removals, with at most one request in flight
 * through the _saving flag. When the customer id changes, pending changes are flushed under the
 * old token and scheduled retries are dropped. _reloadCloud then fetches the stored list, retrying
 * every 5 seconds on error, and _loadFromCloud replaces the local channels; destroy removes the
 * listener and any scheduled retry.
 */
package b00li.tv;

import android.os.Handler;
import android.util.Log;

import b00li.listener.IListener1;
import b00li.listener.IListener2;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudChannelManager {
  private NHttpAPI _nhttpAPI = new NHttpAPI();
  private CollectedChannelManager.ChangedChannels _changedChannels = new CollectedChannelManager.ChangedChannels();
  /**
   * Listener handle from the manager; -1 means none is registered, which lets start register only
   * once and destroy skip the removal.
   */
  private int _changedEventsHd = -1;
  private String _customerId = "";
  private String _accessToken = "";
  private CollectedChannelManager _manager;
  /**
   * True while a sync POST awaits its reply; the reply callback clears it and then sends whatever
   * queued in the meantime.
   */
  private boolean _saving;
  /**
   * Limit read from the "max" field of the last list reply; 0 until one loads and again after a
   * customer change.
   */
  private int _maxCount = 0;
  private Handler _handler = new Handler();
  private String _serverUrl;
  private String _serverBakUrl;

  final private static int RETRY_DELAY = 5000;
  final private static int MAX_RETRY_COUNT = 3;

  public CloudChannelManager(String serverUrl, CollectedChannelManager manager) {
    _manager = manager;
    _changedEventsHd = -1;
    _saving = false;
    _maxCount = 0;

    // Format: "primaryUrl|backupUrl", the backup part is optional.
    int pos = serverUrl.indexOf("|");
    // Only the first "|" splits, so "A|B" gives primary "A" and backup "B"; without one the backup
    // stays null.
    String serverBakUrl = null;
    if (pos != -1) {
      serverBakUrl = serverUrl.substring(pos + 1);
      serverUrl = serverUrl.substring(0, pos);
    }

    _serverUrl = serverUrl;
    _serverBakUrl = serverBakUrl;
  }

  public void destroy() {
    if (_changedEventsHd != -1) {
      _manager.removeChannelsChangedListener(_changedEventsHd);
      _changedEventsHd = -1;
    }

    _handler.removeCallbacksAndMessages(null);
  }

  public void start(String customerId, String accessToken) {
    if (customerId == null) {
      customerId = "";
    }

    if (accessToken == null) {
      accessToken = "";
    }

    if (_changedEventsHd == -1) {
      _changedEventsHd = _manager.addChannelsChangedListener(new IListener1<CollectedChannelManager.ChangedChannels>() {
        @Override
        public void onListen(CollectedChannelManager.ChangedChannels changes) {
          for (ChangedData<String, FavoriteChannel> changed : changes) {
            _changedChannels.put(changed);
          }

          _saveToCloudIfNeeded();
        }
      });
    }

    // Compared before the fields are overwritten, so the flush below still sends queued changes
    // with the previous customer's token.
    boolean needsUpdate = !_customerId.equals(customerId);

    if (needsUpdate) {
      flush();
    }

    _customerId = customerId;
    _accessToken = accessToken;

    _manager.start(_customerId);

    if (needsUpdate) {
      _maxCount = 0;
      // Cancels reload retries scheduled for the previous customer so they cannot load into the
      // new one.
      _handler.removeCallbacksAndMessages(null);
    }

    // An empty id means there is no customer, so nothing is fetched.
    if (needsUpdate && !_customerId.isEmpty()) {
      _reloadCloud();
    }
  }

  public void flush() {
    if (!_changedChannels.isEmpty()) {
      _saveToCloud();
    }

    // _saveToCloud returns without clearing when the token is empty, so this clear is what drops
    // those changes instead of carrying them over to the next customer.
    _changedChannels.clear();
  }

  public int getMaxCount() {
    return _maxCount;
  }

  private void _saveToCloudIfNeeded() {
    // Holds back while a POST is pending; that POST's callback calls back here, so changes queued
    // meanwhile go out as the next batch.
    if (_saving) {
      return;
    }

    _saveToCloud();
  }

  private void _saveToCloud() {
    if (_changedChannels.isEmpty() || _accessToken.isEmpty()) {
      return;
    }

    _saving = true;

    Multimap<String, String> params = ArrayListMultimap.create();
    params.put("controller", "tvum_favorite");
    params.put("action", "syncLive");

    JSONObject sync = new JSONObject();
    JSONArray removes = new JSONArray();
    JSONArray updates = new JSONArray();

    try {
      for (ChangedData<String, FavoriteChannel> changed : _changedChannels) {
        // A delete sends only its key under "removals"; any other change type sends vid and name
        // under "updates". A key with no entries is left out of the body.
        if (changed.getChangedType() == ChangedData.changedTypeDelete) {
          removes.put(changed.getKey());
        } else {
          JSONObject update = new JSONObject();
          _toJSON(update, changed);
          updates.put(update);
        }
      }

      if (updates.length() != 0) {
        sync.put("updates", updates);
      }

      if (removes.length() != 0) {
        sync.put("removals", removes);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Cleared before the request, so changes arriving during it start a fresh batch; a failed
    // request is only logged and its batch is not queued again.
    _changedChannels.clear();

    _nhttpAPI.setHeader("Authorization", "Bearer " + _accessToken);
    _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);

    String[] serverUrl = makeServerUrl("/tvum");

    _nhttpAPI.apiPost(serverUrl[0], serverUrl[1], params, sync, new IListener2<Error, JSONObject>() {
      @Override
      public void onListen(Error error, JSONObject reply) {
        _saving = false;

        if (error != null) {
          Log.e("CloudChannelManager", "Failed to sync the favorite live channels: " + error);
        }

        _saveToCloudIfNeeded();
      }
    });
  }


  /**
   * Returns {primary + path, backup + path}; the second slot is null when no backup URL was given,
   * and both go to NHttpAPI.
   */
  private String[] makeServerUrl(String path) {
    String[] urls = new String[2];

    urls[0] = _serverUrl + path;

    if (_serverBakUrl != null && !_serverBakUrl.isEmpty()) {
      urls[1] = _serverBakUrl + path;
    }

    return urls;
  }

  private void _reloadCloud() {
    // Captured so that a reply arriving after start switched customers is dropped instead of
    // loading into the wrong account.
    final String customerId = _customerId;

    _nhttpAPI.setHeader("Authorization", "Bearer " + _accessToken);
    _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);

    String[] serverUrl = makeServerUrl("/tvum?controller=tvum_favorite&action=listLive");

    _nhttpAPI.apiGet(serverUrl[0], serverUrl[1], new IListener2<Error, JSONObject>() {
      @Override
      public void onListen(Error error, JSONObject json) {
        if (!customerId.equals(_customerId)) {
          // Not the one.
          return;
        }

        if (error != null) {
          // Schedule retry.
          _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              _reloadCloud();
            }
          }, RETRY_DELAY);

          return;
        }

        _loadFromCloud(json);
      }
    });
  }

  private void _loadFromCloud(JSONObject reply) {
    final ArrayList<FavoriteChannel> channels = new ArrayList<FavoriteChannel>();
    // Read before the data check, so even an empty reply updates the limit.
    _maxCount = reply.optInt("max", 0);
    final JSONArray array = reply.optJSONArray("data");

    // An empty or missing list still clears the local channels, but without the begin/commit pair
    // used below.
    if (array == null || array.length() == 0) {
      _manager.resetChannels(channels);
      return;
    }

    channels.ensureCapacity(array.length());

    for (int i = 0; i < array.length(); i++) {
      final FavoriteChannel channel = _fromJSON(array.optJSONObject(i));

      // Null means the array slot was not an object, and it is skipped; fields missing inside an
      // object become empty strings in _fromJSON.
      if (channel == null) {
        continue;
      }

      channels.add(channel);
    }

    _manager.beginTransaction();
    _manager.resetChannels(channels);
    _manager.commit();
  }

  private void _toJSON(JSONObject entry, ChangedData<String, FavoriteChannel> changed) throws JSONException {
    entry.put("vid", changed.getData().getId());
    entry.put("name", changed.getData().getName());
  }

  private FavoriteChannel _fromJSON(JSONObject entry) {
    if (entry == null) {
      return null;
    }

    return new FavoriteChannel(entry.optString("vid", ""), entry.optString("name", ""), 0);
  }
}
