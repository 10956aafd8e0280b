/*
 * Mirrors a customer's viewing history to a remote service with the same listener, queue and
 * one-request-at-a-time flow as the favorites sync. Changes from ViewingHistoryManager collect in
 * _changedHistory, and _saveToCloud posts them as updates and removals. A lone update of the same
 * video within 60 seconds of the last one sent is not posted; it is deferred through _deferredSave
 * instead. On a customer change, start flushes under the old token and clears scheduled work.
 * _reloadCloud then fetches the stored history, retrying every 5 seconds, and _loadFromCloud
 * replaces the local list.
 */
package b00li.tv;

import android.os.Handler;
import android.util.Log;

import b00li.listener.IListener1;
import b00li.listener.IListener2;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudHistoryManager {
  private NHttpAPI _nhttpAPI = new NHttpAPI();
  private ViewingHistoryManager.ChangedViewingHistoryItems _changedHistory = new ViewingHistoryManager.ChangedViewingHistoryItems();
  private int _changedEventsHd = -1;
  private boolean _saving = false;
  private String _customerId = "";
  private String _accessToken = "";
  /**
   * Video id and send time, in seconds, of the last single-update batch; empty and 0 after flush
   * or after any other kind of batch, which turns the throttle off.
   */
  private String _lastUpdateVid = "";
  private long _lastUpdateVidAt = 0l;
  private ViewingHistoryManager _manager;
  private Handler _dispatcher = new Handler();
  private String _serverUrl;
  private String _serverBakUrl;
  /**
   * Kept as one instance so a new deferral can cancel the previous one with removeCallbacks
   * without touching reload retries.
   */
  private Runnable _deferredSave = new Runnable() {
    @Override
    public void run() {
      _saveToCloudIfNeeded();
    }
  };

  final private static int RETRY_DELAY = 5000;
  final private static int MAX_RETRY_COUNT = 3;

  /**
   * Throttle window for a repeated single update; each deferral waits half of it.
   */
  final private static int MIN_SINGLE_REPORT_TIME = 60; // Seconds.

  public CloudHistoryManager(String serverUrl, ViewingHistoryManager manager) {
    _manager = manager;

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
    // Drops pending reload retries and any deferred save, so a throttled update still queued is
    // not sent after destroy.
    _dispatcher.removeCallbacksAndMessages(null);

    if (_changedEventsHd != -1) {
      _manager.removeHistoryChangedListener(_changedEventsHd);
      _changedEventsHd = -1;
    }
  }

  public void start(String customerId, String accessToken) {
    if (customerId == null) {
      customerId = "";
    }

    if (accessToken == null) {
      accessToken = "";
    }

    Log.v(getClass().getSimpleName(), "start");

    if (_changedEventsHd == -1) {
      _changedEventsHd = _manager.addHistoryChangedListener(new IListener1<ViewingHistoryManager.ChangedViewingHistoryItems>() {
        @Override
        public void onListen(ViewingHistoryManager.ChangedViewingHistoryItems changes) {
          for (ChangedData<String, ViewingHistoryItem> changed : changes) {
            _changedHistory.put(changed);
            Log.v("CloudHistoryManager", "history updates: " + changed.getData());
          }

          _saveToCloudIfNeeded();
        }
      });
    }

    // Checked before the fields change so that flush sends pending history with the previous
    // customer's token.
    final boolean needsUpdate = !_customerId.equals(customerId);

    if (needsUpdate) {
      flush();
      // Runs after flush and cancels the previous customer's reload retries and deferred save.
      _dispatcher.removeCallbacksAndMessages(null);
    }

    _customerId = customerId;
    _accessToken = accessToken;

    _manager.start(_customerId);

    // An empty id means there is no customer, so nothing is fetched.
    if (needsUpdate && !_customerId.isEmpty()) {
      _reloadCloud();
    }
  }

  public void flush() {
    // Clearing the throttle state first makes a single pending update go out now instead of being
    // deferred again.
    _lastUpdateVid = "";
    _lastUpdateVidAt = 0l;

    if (!_changedHistory.isEmpty()) {
      _saveToCloud();
    }

    // Also drops changes left behind when the token was empty, since _saveToCloud returns early
    // without clearing them.
    _changedHistory.clear();
  }

  private void _saveToCloudIfNeeded() {
    // Holds back while a POST is pending; the POST's callback and the deferred runnable both come
    // back through here.
    if (_saving) {
      return;
    }

    _saveToCloud();
  }

  private void _saveToCloud() {
    if (_changedHistory.isEmpty() || _accessToken.isEmpty()) {
      return;
    }

    // Copied so the header carries the token that was current when this batch was built.
    final String accessToken = _accessToken;

    _saving = true;

    Multimap<String, String> params = ArrayListMultimap.create();
    params.put("controller", "tvum_favorite");
    params.put("action", "syncPlayRecord");

    JSONObject sync = new JSONObject();
    JSONArray removes = new JSONArray();
    JSONArray updates = new JSONArray();

    try {
      // changeCount counts both removals and updates. The throttle applies only when the batch holds exactly
      // one change and that change is an update.
      int changeCount = 0;
      String lastUpdateVid = "";

      for (ChangedData<String, ViewingHistoryItem> changed : _changedHistory) {
        if (changed.getChangedType() == ChangedData.changedTypeDelete) {
          removes.put(changed.getKey());
        } else {
          JSONObject update = new JSONObject();
          _toJSON(update, changed);
          updates.put(update);
          lastUpdateVid = changed.getData().id;
        }

        changeCount++;
      }

      // Worked case: vid X is sent at t=100 s and updated again at t=120. Since 20 < 60, it is
      // deferred 30 s; at 150, 50 < 60 defers again; at 180, 80 >= 60 sends it and records 180. A
      // deferral never moves _lastUpdateVidAt, so the wait ends at the first 30 s tick after the
      // window closes.
      if (changeCount == 1 && !lastUpdateVid.isEmpty()) {
        // If there are less than a defined seconds since last update, defer the update.
        long now = (new Date()).getTime() / 1000;

        // Math.abs measures the gap either way, so a clock moved back by less than 60 s also
        // counts as inside the window.
        if (lastUpdateVid.equals(_lastUpdateVid) && (Math.abs(now - _lastUpdateVidAt) < MIN_SINGLE_REPORT_TIME)) {
          // Cancel.
          _saving = false;

          // Replaces a deferred save still pending; a scheduled reload retry stays. The deferred
          // change stays in _changedHistory because the method returns before the clear below.
          _dispatcher.removeCallbacks(_deferredSave);
          // 60 * 500 = 30000 ms, half the window; the runnable goes through _saveToCloudIfNeeded,
          // so it still waits if a POST is in flight then.
          _dispatcher.postDelayed(_deferredSave, MIN_SINGLE_REPORT_TIME * 500l);

          return;
        } else {
          _lastUpdateVid = lastUpdateVid;
          _lastUpdateVidAt = now;
        }
      } else {
        // A batch of several changes or a lone removal resets the throttle, so the next single
        // update is sent at once.
        _lastUpdateVid = "";
        _lastUpdateVidAt = 0l;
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

    // Reached only when the batch was not deferred; a failed POST is logged and its batch is not
    // queued again.
    _changedHistory.clear();

    _nhttpAPI.setHeader("Authorization", "Bearer " + accessToken);
    _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);

    String[] serverUrls = makeServerUrl("/tvum");

    _nhttpAPI.apiPost(serverUrls[0], serverUrls[1], params, sync, new IListener2<Error, JSONObject>() {
      @Override
      public void onListen(Error error, JSONObject reply) {
        _saving = false;

        if (error != null) {
          Log.e("CloudHistoryManager", "Failed to sync the play record: " + error);
        }

        _saveToCloudIfNeeded();
      }
    });
  }

  /**
   * Returns {primary + path, backup + path}; the second slot is null when no backup URL was given.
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
    // Captured so that a reply arriving after start switched customers is dropped.
    final String customerId = _customerId;

    _nhttpAPI.setHeader("Authorization", "Bearer " + _accessToken);
    _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);

    String[] serverUrls = makeServerUrl("/tvum?controller=tvum_favorite&action=listPlayRecord");

    _nhttpAPI.apiGet(serverUrls[0], serverUrls[1], new IListener2<Error, JSONObject>() {
      @Override
      public void onListen(Error error, JSONObject json) {
        if (!customerId.equals(_customerId)) {
          // Not the one.
          return;
        }

        if (error != null) {
          // Schedule retry.
          _dispatcher.postDelayed(new Runnable() {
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
    final ArrayList<ViewingHistoryItem> histories = new ArrayList<>();
    final JSONArray array = reply.optJSONArray("data");

    // An empty or missing list still clears the local history, but without the transaction used
    // below.
    if (array == null || array.length() == 0) {
      _manager.resetViewHistory(histories);
      return;
    }

    histories.ensureCapacity(array.length());

    for (int i = 0; i < array.length(); i++) {
      final ViewingHistoryItem item = _fromJSON(array.optJSONObject(i));

      // A slot that is not an object is skipped.
      if (item == null) {
        continue;
      }

      histories.add(item);
    }

    _manager.beginTransaction();
    _manager.resetViewHistory(histories);
    _manager.commit();
  }

  /**
   * watchTime travels as "playAt"; _fromJSON reads the same keys back into the same fields.
   */
  private void _toJSON(JSONObject entry, ChangedData<String, ViewingHistoryItem> changed) throws JSONException {
    entry.put("vid", changed.getData().id);
    entry.put("name", changed.getData().name);
    entry.put("channelId", changed.getData().channelId);
    entry.put("channelName", changed.getData().channelName);
    entry.put("duration", changed.getData().duration);
    entry.put("pos", changed.getData().pos);
    entry.put("no", changed.getData().no);
    entry.put("playAt", changed.getData().watchTime);
    entry.put("ended", changed.getData().ended);
  }

  private ViewingHistoryItem _fromJSON(JSONObject entry) {
    if (entry == null) {
      return null;
    }

    // Missing fields default to "", 0 or false, so a bare object still yields an item.
    ViewingHistoryItem item = new ViewingHistoryItem();

    item.id = entry.optString("vid", "");
    item.name = entry.optString("name", "");
    item.channelId = entry.optString("channelId", "");
    item.channelName = entry.optString("channelName", "");
    item.duration = entry.optInt("duration", 0);
    item.pos = entry.optInt("pos", 0);
    item.no = entry.optInt("no", 0);
    item.ended = entry.optBoolean("ended", false);
    item.watchTime = entry.optLong("playAt", 0l);

    return item;
  }
}
