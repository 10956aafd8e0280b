/*
 * Syncs a customer's favorite programs with a remote service in the same way as the channel and
 * history managers. Changes reported by CollectedProgramManager collect in _changedPrograms and go
 * out as one POST of updates and removals, one request at a time through _saving. On a customer
 * change, start flushes under the old token, resets _maxCount and cancels retries. _reloadCloud
 * then fetches the stored list, retrying every 5 seconds on error, and _loadFromCloud replaces the
 * local programs inside a programs transaction.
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

public class CloudVodManager {
  private NHttpAPI _nhttpAPI = new NHttpAPI();
  private CollectedProgramManager.ChangedPrograms _changedPrograms = new CollectedProgramManager.ChangedPrograms();
  /**
   * Listener handle; -1 means none is registered, so start registers only once and destroy skips
   * the removal.
   */
  private int _changedEventsHd = -1;
  private boolean _saving = false;
  private String _customerId = "";
  private String _accessToken = "";
  private CollectedProgramManager _manager;
  /**
   * Limit from the "max" field of the last list reply; 0 until one loads and again after a
   * customer change.
   */
  private int _maxCount = 0;
  private Handler _handler = new Handler();
  private String _serverUrl;
  private String _serverBakUrl;

  final private static int RETRY_DELAY = 5000;
  final private static int MAX_RETRY_COUNT = 3;

  public CloudVodManager(String serverUrl, CollectedProgramManager manager) {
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
    if (_changedEventsHd != -1) {
      _manager.removeProgramsChangedListener(_changedEventsHd);
      _changedEventsHd = -1;
    }

    _handler.removeCallbacksAndMessages(null);
  }

  public void start(String customerId, String accessToken) {
    Log.v("CloudVodManager", "start: " + _serverUrl);

    if (customerId == null) {
      customerId = "";
    }

    if (accessToken == null) {
      accessToken = "";
    }

    if (_changedEventsHd == -1) {
      _changedEventsHd = _manager.addProgramsChangedListener(new IListener1<CollectedProgramManager.ChangedPrograms>() {
        @Override
        public void onListen(CollectedProgramManager.ChangedPrograms changes) {
          for (ChangedData<String, FavoriteProgramItem> changed : changes) {
            _changedPrograms.put(changed);
          }

          _saveToCloudIfNeeded();
        }
      });
    }

    // Compared before the fields are overwritten, so the flush below sends queued changes with the
    // previous customer's token.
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
    if (!_changedPrograms.isEmpty()) {
      _saveToCloud();
    }

    // _saveToCloud returns without clearing when the token is empty, so this clear drops those
    // changes instead of carrying them over.
    _changedPrograms.clear();
  }

  public int getMaxCount() {
    return _maxCount;
  }

  private void _saveToCloudIfNeeded() {
    // Holds back while a POST is pending; its callback calls back here, so changes queued
    // meanwhile go out as the next batch.
    if (_saving) {
      return;
    }

    _saveToCloud();
  }

  private void _saveToCloud() {
    if (_changedPrograms.isEmpty() || _accessToken.isEmpty()) {
      return;
    }

    // Copied so the header carries the token that was current when this batch was built.
    final String accessToken = _accessToken;

    _saving = true;

    Multimap<String, String> params = ArrayListMultimap.create();
    params.put("controller", "tvum_favorite");
    params.put("action", "syncVod");

    JSONObject sync = new JSONObject();
    JSONArray removes = new JSONArray();
    JSONArray updates = new JSONArray();

    try {
      for (ChangedData<String, FavoriteProgramItem> changed : _changedPrograms) {
        // A delete sends only its key under "removals"; any other change type sends the full entry
        // under "updates". A key with no entries is left out.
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

    // Cleared before the request, so later changes start a fresh batch; a failed request is only
    // logged and its batch is not queued again.
    _changedPrograms.clear();

    _nhttpAPI.setHeader("Authorization", "Bearer " + accessToken);
    _nhttpAPI.setRetry(MAX_RETRY_COUNT, RETRY_DELAY);

    String[] serverUrls = makeServerUrl("/tvum");

    _nhttpAPI.apiPost(serverUrls[0], serverUrls[1], params, sync, new IListener2<Error, JSONObject>() {
      @Override
      public void onListen(Error error, JSONObject reply) {
        _saving = false;

        if (error != null) {
          Log.e("CloudVodManager", "Failed to sync the favorite live Programs: " + error);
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

    String[] serverUrls = makeServerUrl("/tvum?controller=tvum_favorite&action=listVod");

    _nhttpAPI.apiGet(serverUrls[0], serverUrls[1], new IListener2<Error, JSONObject>() {
      @Override
      public void onListen(Error error, JSONObject json) {
        // Logged before the customer check, so stale replies show up in the log too.
        Log.v("CloudVodManager", "load returns");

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
    final ArrayList<FavoriteProgramItem> programs = new ArrayList<FavoriteProgramItem>();
    // Read before the list check, so even an empty reply updates the limit.
    _maxCount = reply.optInt("max", 0);
    // This reply carries its entries under "records", where the channel list uses "data".
    final JSONArray array = reply.optJSONArray("records");

    // An empty or missing list still clears the local programs, but without the transaction used
    // below.
    if (array == null || array.length() == 0) {
      _manager.resetPrograms(programs);
      return;
    }

    programs.ensureCapacity(array.length());

    for (int i = 0; i < array.length(); i++) {
      final FavoriteProgramItem program = _fromJSON(array.optJSONObject(i));

      // A slot that is not an object is skipped.
      if (program == null) {
        continue;
      }

      programs.add(program);
    }

    _manager.beginProgramsTransaction();
    _manager.resetPrograms(programs);
    _manager.commitProgramsTransaction();
  }

  /**
   * programTime travels as "liveTime"; _fromJSON maps it back to the same field.
   */
  private void _toJSON(JSONObject entry, ChangedData<String, FavoriteProgramItem> changed) throws JSONException {
    entry.put("vid", changed.getData().id);
    entry.put("name", changed.getData().name);
    entry.put("channelId", changed.getData().channelId);
    entry.put("channelName", changed.getData().channelName);
    entry.put("liveTime", changed.getData().programTime);
    entry.put("dupVid", changed.getData().dupVid);
  }

  private FavoriteProgramItem _fromJSON(JSONObject entry) {
    if (entry == null) {
      return null;
    }

    FavoriteProgramItem program = new FavoriteProgramItem();

    program.id = entry.optString("vid", "");
    program.name = entry.optString("name", "");
    // "dupVid" and "liveTime" come back as _toJSON sent them. Missing fields become "" or 0.
    program.dupVid = entry.optString("dupVid", "");
    program.channelId = entry.optString("channelId", "");
    program.channelName = entry.optString("channelName", "");
    program.programTime = entry.optLong("liveTime", 0l);

    return program;
  }
}
